package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tornelix.gw.activity.AirportsAirlinesActivity;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.mylimo.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Booking a ride from the drawer's "Book ride" screen, against the stub backend. */
public class BookRideTest extends AppTestBase {

    private BookRideActivity booking;

    @Before
    public void openBooking() throws Exception {
        // Each test runs a new app: the client's session store and the shared vehicle lists are
        // the last app's, and their screens would take the new app's session over
        Field store = RideServiceClient.class.getDeclaredField("localStore");
        store.setAccessible(true);
        store.set(RideServiceClient.getInstance(), null);
        AppUtils.airlineStore = null;
        AppUtils.airportStore = null;
        prefs().edit().putBoolean("USER_ASKED_BIOMETRY_QUESTION", true).apply();
        booking = signIn("demo@example.com", "Demo1234", BookRideActivity.class);
    }

    @Test
    public void booksARide() {
        // pickup: a typed address, picked from the suggestions
        PickupDropoffLocationActivity pick = openLocation(R.id.llPickupLocation);
        AutoCompleteTextView address = pick.findViewById(R.id.etAddress);
        address.setText("Empire State");
        waitUntil("suggestions", () -> address.getAdapter().getCount() > 0);
        address.showDropDown();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(0);
        waitUntil("the address", () -> text(pick, R.id.tvLocation).contains("5th Avenue"));
        click(pick, R.id.btnDone);
        returnResult(pick, booking);

        // dropoff: an airport with its airline and flight
        PickupDropoffLocationActivity drop = openLocation(R.id.llDropoffLocation);
        click(drop, R.id.btnAirport);
        AirportsAirlinesActivity airports = nextActivity(AirportsAirlinesActivity.class);
        waitUntil("the airports", () -> ((ListView) airports.findViewById(R.id.lvAirportAirlines)).getAdapter().getCount() > 0);
        type(airports, R.id.etSearch, "JFK");
        click(airports, R.id.btnDone);
        returnResult(airports, drop);
        click(drop, R.id.btnAirline);
        AirportsAirlinesActivity airlines = nextActivity(AirportsAirlinesActivity.class);
        type(airlines, R.id.etSearch, "DL");
        click(airlines, R.id.btnDone);
        returnResult(airlines, drop);
        type(drop, R.id.etFlightNumber, "403");
        click(drop, R.id.btnDone);
        returnResult(drop, booking);
        assertEquals("JFK, Delta Air Lines Flt# 403", text(booking, R.id.tvDropoffLocationData));

        chooseVehicle("SUV");
        // passengers, the same day and time next year, a note and the authorized wait
        click(booking, R.id.llPassengerName);
        PopupWindow passenger = latestPopup();
        ((TextView) passenger.getContentView().findViewById(R.id.etNumberOfPassengers)).setText("4");
        passenger.getContentView().findViewById(R.id.btnPopupDone).performClick();
        click(booking, R.id.llBookRideTime);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((ViewGroup) picker.findViewById(R.id.year)).getChildAt(0).performClick();
        picker.findViewById(R.id.btnPickupTimePopupDone).performClick();
        click(booking, R.id.llOtherFields);
        PopupWindow other = latestPopup();
        ((TextView) other.getContentView().findViewById(R.id.etGeneralNotes)).setText("Two suitcases");
        other.getContentView().findViewById(R.id.btnPopupDone).performClick();
        type(booking, R.id.etAuthorizedWaitTimeDataInteger, "15");

        String resNo = reserve();
        MyActiveRidesActivity rides = nextActivity(MyActiveRidesActivity.class);
        ListView list = rides.findViewById(R.id.lvRides);
        waitUntil("the ride in the list", () -> rows(list).contains(resNo));
        assertTrue(rows(list).contains(resNo + " Confirmed " + text(booking, R.id.tvBookRideTimeData) + " 350 5th Avenue, New York, NY 10118 → JFK"));
    }

    @Test
    public void addsAndRemovesStops() {
        PickupDropoffLocationActivity pick = openLocation(R.id.llPickupLocation);
        ListView recent = pick.findViewById(R.id.lvRecent);
        waitUntil("recent locations", () -> recent.getAdapter() != null && recent.getAdapter().getCount() > 0);
        recent.performItemClick(null, 0, 0);
        click(pick, R.id.btnDone);
        returnResult(pick, booking);
        chooseSaved(R.id.llDropoffLocation);
        String direct = rate();
        typeAddress(R.id.ivAddStop, "Barclays Center");
        waitUntil("the rate with the stop", () -> !rate().equals(direct));
        typeAddress(R.id.ivAddStop, "Hoboken Terminal");
        LinearLayout details = booking.findViewById(R.id.llNewResDetails);
        assertEquals("Stop #2 1 Hudson Place, Hoboken, NJ, 07030 ", texts(details.getChildAt(2)));
        waitUntil("the rate with two stops", () -> !rate().equals(direct));
        String twoStops = rate();

        details.getChildAt(1).performClick();
        PickupDropoffLocationActivity stop = nextActivity(PickupDropoffLocationActivity.class);
        click(stop, R.id.btnRemoveStop);
        assertEquals(2, details.getChildCount());
        assertEquals("Stop #1 1 Hudson Place, Hoboken, NJ, 07030 ", texts(details.getChildAt(1)));
        waitUntil("the rate with one stop", () -> !rate().equals(twoStops));
    }

    @Test
    public void fareDependsOnRouteAndVehicleType() {
        typeAddress(R.id.llPickupLocation, "Empire State");
        chooseSaved(R.id.llDropoffLocation);
        String sedan = rate();
        chooseVehicle("Van");
        String van = text(booking, R.id.tvRate);
        assertNotEquals(sedan, van);
        typeAddress(R.id.llDropoffLocation, "Yankee Stadium");
        waitUntil("the rate of the new route", () -> rate().startsWith("Est $") && !rate().equals(van));
    }

    @Test
    public void withoutPickupAsksForIt() {
        click(booking, R.id.btnRequestPickup);
        clickDialogButton("OK");
        // nothing was opened
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void tooSoonOffersTheEarliestTime() {
        typeAddress(R.id.llPickupLocation, "Empire State");
        chooseSaved(R.id.llDropoffLocation);
        click(booking, R.id.llBookRideTime);
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.btnNow).performClick();
        picker.findViewById(R.id.btnPickupTimePopupDone).performClick();
        type(booking, R.id.etAuthorizedWaitTimeDataInteger, "0");
        String asked = text(booking, R.id.tvBookRideTimeData);
        click(booking, R.id.btnRequestPickup);
        clickDialogButton("OK");
        waitUntil("the confirmation", () -> latestPopup() != null && latestPopup().isShowing());
        String booked = ((TextView) latestPopup().getContentView().findViewById(R.id.tvConfirmationPickupTime)).getText().toString();
        assertNotEquals(asked, booked);
        assertEquals(booked, text(booking, R.id.tvBookRideTimeData));
    }

    // ----- steps

    private PickupDropoffLocationActivity openLocation(int row) {
        click(booking, row);
        return nextActivity(PickupDropoffLocationActivity.class);
    }

    /** Types an address on the location screen of the row and takes what the geocoder finds. */
    private void typeAddress(int row, String address) {
        PickupDropoffLocationActivity screen = openLocation(row);
        type(screen, R.id.etAddress, address);
        click(screen, R.id.btnDone);
        returnResult(screen, booking);
    }

    /** Takes the first saved location on the location screen of the row. */
    private void chooseSaved(int row) {
        PickupDropoffLocationActivity screen = openLocation(row);
        ListView saved = screen.findViewById(R.id.lvSaved);
        waitUntil("saved locations", () -> saved.getAdapter() != null && saved.getAdapter().getCount() > 0);
        saved.performItemClick(null, 0, 0);
        click(screen, R.id.btnDone);
        returnResult(screen, booking);
    }

    /** Opens the vehicle types from the rate row and takes the one of that title. */
    private void chooseVehicle(String title) {
        ListView vehicles = booking.findViewById(android.R.id.list);
        waitUntil("the rate", () -> rate().startsWith("Est $"));
        vehicles.performItemClick(vehicles.getChildAt(0), 0, 0);
        VehicleTypeActivity types = nextActivity(VehicleTypeActivity.class);
        ListView list = types.findViewById(android.R.id.list);
        String[] rows = rows(list).split("\n");
        for (int i = 0; i < rows.length; i++) if (rows[i].startsWith(title + " ")) list.performItemClick(list.getChildAt(i), i, i);
        returnResult(types, booking);
        waitUntil("the rate of the " + title, () -> text(booking, R.id.tvRate).startsWith("Est $"));
    }

    /** Reserves the ride; returns the reservation number the confirmation shows, after its OK. */
    private String reserve() {
        PopupWindow before = latestPopup();
        click(booking, R.id.btnRequestPickup);
        waitUntil("the confirmation", () -> latestPopup() != before && latestPopup().isShowing());
        View confirmation = latestPopup().getContentView();
        String resNo = ((TextView) confirmation.findViewById(R.id.tvConfirmationResNumber)).getText().toString();
        confirmation.findViewById(R.id.btnConfirmationOk).performClick();
        return resNo;
    }

    /** The rate the vehicle row of the booking screen shows. */
    private String rate() {
        ListView vehicles = booking.findViewById(android.R.id.list);
        shadowOf(vehicles).populateItems();
        return vehicles.getChildCount() == 0 ? "" : ((TextView) vehicles.getChildAt(0).findViewById(R.id.tvRate)).getText().toString();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The texts of a list's rows, a line each. */
    private static String rows(ListView list) {
        shadowOf(list).populateItems();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) rows.append(texts(list.getChildAt(i))).append('\n');
        return rows.toString();
    }

    private static String texts(View view) {
        if (view instanceof TextView) return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " " : "";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    /** Hands the result of a closed screen to the screen that opened it. */
    private static void returnResult(Activity from, Activity to) {
        waitUntil("the screen to close", from::isFinishing);
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
