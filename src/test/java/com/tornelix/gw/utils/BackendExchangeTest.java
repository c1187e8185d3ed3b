package com.tornelix.gw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ride.model.ApiResponse;
import app.ride.model.BookingRecord;
import app.ride.model.CancelRequest;
import app.ride.model.Customer;
import app.ride.model.EntryList;
import app.ride.model.ExtraItem;
import app.ride.model.GeoPoint;
import app.ride.model.LegComponent;
import app.ride.model.LineItem;
import app.ride.model.LocationRecord;
import app.ride.model.PageLayout;
import app.ride.model.PlaceInfo;
import app.ride.model.Reservation;
import app.ride.model.ScheduleEntry;
import app.ride.model.Segment;
import app.ride.model.ServiceOption;
import app.ride.model.ServiceOptions;
import app.ride.model.Trip;
import app.ride.model.Vehicle;
import app.ride.model.Alert;

import com.tornelix.gw.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;

/**
 * Requests built by SoapRequestBuilder, sent by ApiUrls to the stub backend and read back by
 * XmlResponseParser into the classes the app casts them to.
 */
public class BackendExchangeTest extends AppTestBase {

    private static ApiResponse exchange(String envelope, String result) {
        return XmlResponseParser.getInstance().parseResponse(ApiUrls.getInstance().encodeRequest(envelope), result);
    }

    private static ServiceOptions login(String email, String password) {
        Vehicle login = new Vehicle();
        login.setLicensePlate("KEY");
        login.setMake(email);
        login.setModel(password);
        login.setCategory("device-7");
        return (ServiceOptions) exchange(SoapRequestBuilder.userLoginWithEmailAddressCheckProfile2Xml(login),
                "UserLoginWithEmailAddressCheckProfile2Result");
    }

    @Test
    public void newUserRegistersAndSignsIn() {
        Trip user = new Trip();
        user.setTripId("KEY");
        user.setRemarks("Ann");
        user.setVehicleModel("Lee");
        user.setBrand("ann@example.com");
        user.setTripName("Secret12");
        user.setColor("212-555-0101");
        user.setZone(new PageLayout());
        ApiResponse registered = exchange(SoapRequestBuilder.userLoginAsNewUserCheckProfileXml(user),
                "UserLoginAsNewUserCheckProfile2Result");
        assertEquals(999, registered.getStatusCode());

        ServiceOptions session = login("ann@example.com", "Secret12");
        assertEquals(999, session.getStatusCode());
        PlaceInfo profileRequest = new PlaceInfo();
        profileRequest.setName("KEY");
        profileRequest.setCode(session.getCategoryName());
        LegComponent profile = (LegComponent) exchange(SoapRequestBuilder.getUserInfoXml(profileRequest), "GetUserInfo2Result");
        assertEquals(999, profile.getStatusCode());
        assertEquals("Ann", profile.getLeg().getFirstName());

        assertEquals(-600, login("ann@example.com", "wrong").getStatusCode());
    }

    @Test
    public void bookedRideIsActiveUntilCancelled() {
        String token = login("demo@example.com", "Demo1234").getCategoryName();
        BookingRecord booking = new BookingRecord();
        booking.setApiKey("KEY");
        booking.setCustomerId(token);
        booking.setReservation(ride(40.7484, -73.9857, 40.6413, -73.7781));
        Customer booked = (Customer) exchange(SoapRequestBuilder.bookRideXml(booking), "BookRideResult");
        assertEquals(999, booked.getStatusCode());

        assertTrue(rides(token, 0).contains(booked.getName()));
        CancelRequest cancel = new CancelRequest();
        cancel.setApiKey("KEY");
        cancel.setSessionToken(token);
        cancel.setProviderResNo(booked.getName());
        assertEquals(999, exchange(SoapRequestBuilder.cancelRideXml(cancel), "CancelRideResult").getStatusCode());
        assertTrue(!rides(token, 0).contains(booked.getName()));
        assertTrue(rides(token, 1).contains(booked.getName()));
    }

    @Test
    public void rateDependsOnTheRoute() {
        String token = login("demo@example.com", "Demo1234").getCategoryName();
        double shortRide = rate(token, ride(40.7484, -73.9857, 40.7527, -73.9772));
        double longRide = rate(token, ride(40.7484, -73.9857, 40.6413, -73.7781));
        assertTrue(shortRide > 0);
        assertTrue(longRide > shortRide);
    }

    @Test
    public void unreachableServerOrUnreadableAnswerGivesStatusMinusOne() {
        String backend = System.getProperty("mylimo.backend");
        System.setProperty("mylimo.backend", "http://localhost:1/iRideServer.asmx");
        try {
            ApiResponse reply = exchange(SoapRequestBuilder.userLogoutXml("KEY", "TOKEN"), "GetRateResult");
            assertTrue(reply instanceof LineItem);
            assertEquals(-1, reply.getStatusCode());
        } finally {
            System.setProperty("mylimo.backend", backend);
        }
        assertEquals(-1, XmlResponseParser.getInstance().parseResponse("<unclosed", "GetRidesListResult").getStatusCode());
    }

    private static Reservation ride(double fromLat, double fromLng, double toLat, double toLng) {
        Reservation ride = new Reservation();
        ride.setPickupDateTime(new Date(System.currentTimeMillis() + 3 * 86400000L));
        ride.setVehicleTypeRequested("SED");
        ride.setPickup(place(fromLat, fromLng));
        ride.setDropoff(place(toLat, toLng));
        ride.setLocations(new ArrayList<LocationRecord>());
        ride.setExtraFields(new ArrayList<ExtraItem>());
        ride.setNumberOfPassengers(1);
        return ride;
    }

    private static LocationRecord place(double lat, double lng) {
        LocationRecord place = new LocationRecord();
        place.setCity("New York");
        place.setCoordinate(new GeoPoint(lat, lng));
        return place;
    }

    private static String rides(String token, int type) {
        Alert request = new Alert();
        request.setTitle("KEY");
        request.setMessage(token);
        request.setLevel(type);
        request.setAction(new Segment());
        StringBuilder codes = new StringBuilder();
        for (ScheduleEntry e : ((EntryList) exchange(SoapRequestBuilder.getRidesListXml(request), "GetRidesListResult")).getEntries()) {
            codes.append(e.getCode()).append(' ');
        }
        return codes.toString();
    }

    private static double rate(String token, Reservation ride) {
        ServiceOption request = new ServiceOption();
        request.setName("KEY");
        request.setDescription(token);
        request.setProvider(ride);
        LineItem rate = (LineItem) exchange(SoapRequestBuilder.getRateXml(request), "GetRateResult");
        assertEquals(999, rate.getStatusCode());
        return rate.getUnitPrice();
    }
}
