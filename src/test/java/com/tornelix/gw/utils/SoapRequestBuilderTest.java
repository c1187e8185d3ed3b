package com.tornelix.gw.utils;

import static org.junit.Assert.assertEquals;

import app.ride.model.BookingRecord;
import app.ride.model.ExtraItem;
import app.ride.model.GeoPoint;
import app.ride.model.LocationRecord;
import app.ride.model.PageLayout;
import app.ride.model.RateSelection;
import app.ride.model.Reservation;
import app.ride.model.Vehicle;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The request envelopes are well-formed XML and carry the values given, user text included.
 */
public class SoapRequestBuilderTest {

    @Test
    public void loginCarriesCredentialsAndDevice() throws Exception {
        // filled the way LoginFragment fills it
        Vehicle login = new Vehicle();
        login.setLicensePlate("KEY");
        login.setMake("ann@example.com");
        login.setModel("p<a&ss");
        login.setSeatCount(4);
        login.setCategory("device-1");
        login.setFuelType("2.0");
        login.setBodyType("77");

        Element input = parse(SoapRequestBuilder.userLoginWithEmailAddressCheckProfile2Xml(login));

        assertEquals("KEY", text(input, "apiKey"));
        assertEquals("ann@example.com", text(input, "emailAddress"));
        assertEquals("p<a&ss", text(input, "userPassword"));
        assertEquals("4", text(input, "deviceType"));
        assertEquals("device-1", text(input, "deviceId"));
        assertEquals("2.0", text(input, "clientAppVersion"));
        assertEquals("77", text(input, "sessionProviderId"));
    }

    @Test
    public void bookingCarriesPickupStopsAndDropoff() throws Exception {
        Reservation ride = new Reservation();
        ride.setPickupDateTime(new GregorianCalendar(2024, Calendar.MARCH, 5, 15, 7).getTime());
        ride.setPickup(street("Boston", "Main St & 2nd <East>"));
        ride.getPickup().setCoordinate(new GeoPoint(42.36, -71.06));
        LocationRecord airport = new LocationRecord();
        airport.setGeoType(1);
        airport.setAirportCode("JFK");
        airport.setFlightNumber("DL 12");
        ride.setDropoff(airport);
        ride.setLocations(Arrays.asList(street("Quincy", "Elm"), street("Salem", "Oak")));
        ride.setExtraFields(new ArrayList<ExtraItem>());
        ride.setPassengerFirstName("Ann");
        ride.setUserComments("Bags < 3 & a dog");
        ride.setNumberOfAdults(2);
        BookingRecord booking = new BookingRecord();
        booking.setApiKey("KEY");
        booking.setCustomerId("TOKEN");
        booking.setReservation(ride);

        Element input = parse(SoapRequestBuilder.bookRideXml(booking));

        assertEquals("TOKEN", text(input, "sessionToken"));
        assertEquals("2024-03-05T15:07:00", text(input, "pickupDateTimeLocal"));
        Element pickup = child(input, "pickup");
        assertEquals("Boston", text(pickup, "City"));
        assertEquals("Main St & 2nd <East>", text(pickup, "StreetName"));
        assertEquals("42.36", text(pickup, "Latitude"));
        Element dropoff = child(input, "dropoff");
        assertEquals("1", text(dropoff, "LocationGeoType"));
        assertEquals("JFK", text(dropoff, "AirportCode"));
        assertEquals("DL 12", text(dropoff, "FlightNumber"));
        NodeList stops = child(input, "stops").getElementsByTagNameNS("*", "Location");
        assertEquals(2, stops.getLength());
        assertEquals("Quincy", text((Element) stops.item(0), "City"));
        assertEquals("Salem", text((Element) stops.item(1), "City"));
        assertEquals("Ann", text(input, "passengerFirstName"));
        assertEquals("Bags < 3 & a dog", text(input, "userComments"));
        assertEquals("2", text(input, "numberOfAdults"));
    }

    @Test
    public void paymentMethodCarriesCardAndTypeName() throws Exception {
        PageLayout card = new PageLayout();
        card.setPaymentMethodId(12);
        card.setDefault(true);
        card.setPaymentMethodType(1);
        card.setCreditCardNumber("4111111111111111");
        card.setCreditCardHolderName("Ann & Bo <Lee>");
        card.setCreditCardExpMonth(4);
        card.setCreditCardExpYear(2027);
        card.setCreditCardType(3);
        card.setCreditCardPostalCode("A&B <1>");
        RateSelection request = new RateSelection();
        request.setCode("KEY");
        request.setDescription("TOKEN");
        request.setRate(card);

        Element method = child(parse(SoapRequestBuilder.insertUserPaymentMethodXml(request)), "newUserPaymentMethod");

        assertEquals("12", text(method, "PaymentMethodId"));
        assertEquals("true", text(method, "IsDefault"));
        assertEquals("4111111111111111", text(method, "CreditCardNumber"));
        assertEquals("Ann & Bo <Lee>", text(method, "CreditCardHolderName"));
        assertEquals("4", text(method, "CreditCardExpMonth"));
        assertEquals("2027", text(method, "CreditCardExpYear"));
        assertEquals("Visa", text(method, "CreditCardType"));
        assertEquals("A&B <1>", text(method, "CreditCardPostalCode"));
    }

    private static LocationRecord street(String city, String street) {
        LocationRecord location = new LocationRecord();
        location.setCity(city);
        location.setStreetName(street);
        return location;
    }

    /** Parses the envelope and returns the operation's input element inside soap12:Body. */
    private static Element parse(String envelope) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(envelope.getBytes(StandardCharsets.UTF_8)));
        Element body = (Element) doc.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Body").item(0);
        Element operation = (Element) body.getElementsByTagNameNS("TorneLix.iRideServer", "*").item(0);
        return (Element) operation.getElementsByTagNameNS("TorneLix.iRideServer", "*").item(0);
    }

    private static Element child(Element parent, String name) {
        return (Element) parent.getElementsByTagNameNS("*", name).item(0);
    }

    private static String text(Element parent, String name) {
        return child(parent, name).getTextContent();
    }
}
