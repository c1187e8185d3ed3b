package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import app.booking.BookRideFragment;
import app.ride.model.Reservation;

import com.google.android.gms.maps.internal.CreatorImpl;
import com.google.android.gms.maps.model.LatLng;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.EditPaymentMethodActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.PaymentInfoActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.ProviderRideFieldListActivity;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.mylimo.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.Store;

/** Booking a ride from the drawer's "Book ride" screen, against the stub backend. */
public class BookRideTest extends AppTestBase {

    private BookRideActivity booking;

    @Before
    public void biometricQuestionAnswered() {
        prefs().edit().putBoolean("USER_ASKED_BIOMETRY_QUESTION", true).apply();
    }

    @Test
    public void booksARide() {
        signInAs("demo@example.com", "Demo1234");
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
        chooseAirport(drop, "JFK");
        chooseFlight(drop, "DL", "403");
        click(drop, R.id.btnDone);
        returnResult(drop, booking);
        assertEquals("JFK, Delta Air Lines Flt# 403", text(booking, R.id.tvDropoffLocationData));

        chooseVehicle("SUV");
        assertTrue(text(booking, R.id.tvRateRideDescription).endsWith(" to JFK"));
        // the same day and time next year, and the authorized wait
        click(booking, R.id.llBookRideTime);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((ViewGroup) picker.findViewById(R.id.year)).getChildAt(0).performClick();
        picker.findViewById(R.id.btnPickupTimePopupDone).performClick();
        type(booking, R.id.etAuthorizedWaitTimeDataInteger, "15");

        String resNo = reserve(false);
        MyActiveRidesActivity rides = nextActivity(MyActiveRidesActivity.class);
        ListView list = rides.findViewById(R.id.lvRides);
        waitUntil("the ride in the list", () -> rows(list).contains(resNo));
        assertTrue(rows(list).contains(resNo + " Confirmed " + text(booking, R.id.tvBookRideTimeData) + " 350 5th Avenue, New York, NY 10118 → JFK"));
    }

    @Test
    public void addsAndRemovesStops() {
        signInAs("demo@example.com", "Demo1234");
        PickupDropoffLocationActivity pick = openLocation(R.id.llPickupLocation);
        ListView recent = pick.findViewById(R.id.lvRecent);
        waitUntil("recent locations", () -> recent.getAdapter() != null && recent.getAdapter().getCount() > 0);
        recent.performItemClick(null, 0, 0);
        click(pick, R.id.btnDone);
        returnResult(pick, booking);
        chooseSaved(R.id.llDropoffLocation);
        waitUntil("the direct rate", () -> rate().startsWith("Est $"));
        String direct = rate();
        typeAddress(R.id.ivAddStop, "Barclays Center");
        waitUntil("the rate with the stop", () -> !rate().equals(direct));
        waitUntil("the route through the stop", () -> route().stream()
                .anyMatch(point -> Math.abs(point.latitude - 40.682661) + Math.abs(point.longitude + 73.975225) < 1e-4));
        PickupDropoffLocationActivity airport = openLocation(R.id.ivAddStop);
        chooseAirport(airport, "LGA");
        click(airport, R.id.btnDone);
        returnResult(airport, booking);
        LinearLayout details = booking.findViewById(R.id.llNewResDetails);
        assertEquals("Stop #2 LGA ", texts(details.getChildAt(2)));
        waitUntil("the rate with two stops", () -> !rate().equals(direct));
        String twoStops = rate();

        // The first stop is picked again, then removed: the second stop's marker stays.
        details.getChildAt(1).performClick();
        PickupDropoffLocationActivity again = nextActivity(PickupDropoffLocationActivity.class);
        type(again, R.id.etAddress, "Barclays Center");
        click(again, R.id.btnDone);
        returnResult(again, booking);
        details.getChildAt(1).performClick();
        PickupDropoffLocationActivity stop = nextActivity(PickupDropoffLocationActivity.class);
        click(stop, R.id.btnRemoveStop);
        assertEquals(2, details.getChildCount());
        assertEquals("Stop #1 LGA ", texts(details.getChildAt(1)));
        assertEquals(List.of("Stop 1"), stopsShownOn(ReflectionHelpers.getField(screen(), "googleMap")));
        waitUntil("the rate with one stop", () -> !rate().equals(twoStops));
        finishCalls();
        details.getChildAt(1).performClick();
        click(nextActivity(PickupDropoffLocationActivity.class), R.id.btnRemoveStop);
        waitUntil("the rate without stops", () -> rate().equals(direct));
    }

    @Test
    public void fareDependsOnRouteAndVehicleType() {
        signInAs("demo@example.com", "Demo1234");
        typeAddress(R.id.llPickupLocation, "Empire State");
        chooseSaved(R.id.llDropoffLocation);
        String sedan = rate();
        chooseVehicle("Van");
        assertTrue(text(booking, R.id.tvRateRideDescription).startsWith("Van  |  "));
        String van = text(booking, R.id.tvRate);
        assertNotEquals(sedan, van);
        typeAddress(R.id.llDropoffLocation, "Yankee Stadium");
        waitUntil("the rate of the new route", () -> rate().startsWith("Est $") && !rate().equals(van));
    }

    @Test
    public void picksUpWhereTheDeviceIs() {
        deviceAt(40.7506, -73.9935);
        signInAs("demo@example.com", "Demo1234");
        waitUntil("the pickup", () -> !text(booking, R.id.tvPickupLocationData).isEmpty());
        assertEquals("4 Pennsylvania Plaza, New York, NY 10001 US", text(booking, R.id.tvPickupLocationData));
    }

    @Test
    public void ratesByTheRouteOnTheMap() {
        signInAs("demo@example.com", "Demo1234");
        typeAddress(R.id.llPickupLocation, "Empire State");
        chooseSaved(R.id.llDropoffLocation);
        waitUntil("the route line", () -> !route().isEmpty());
        assertEquals(new LatLng(40.74844, -73.98566), route().get(0));
        assertEquals(new LatLng(40.75874, -73.97867), route().get(route().size() - 1));
        // The directions stand-in's route from the Empire State Building to Rockefeller Center
        Reservation quote = screen().buildQuoteRequest().getProvider();
        assertEquals(1610, quote.getRouteEstimateDistanceMeters());
        assertEquals(193, quote.getRouteEstimateDurationSeconds());
    }

    @Test
    public void withoutPickupAsksForIt() {
        signInAs("demo@example.com", "Demo1234");
        click(booking, R.id.btnRequestPickup);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please enter the pickup location."));
        clickDialogButton("OK");
        // nothing was opened
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void tooSoonOffersTheEarliestTime() {
        signInAs("demo@example.com", "Demo1234");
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

    @Test
    public void booksByTheHour() {
        signInAs("demo@example.com", "Demo1234");
        typeAddress(R.id.llPickupLocation, "Empire State");
        chooseSaved(R.id.llDropoffLocation);
        click(booking, R.id.llHourly);
        View hourly = latestPopup().getContentView();
        ((NumberPicker) hourly.findViewById(R.id.npHours)).setValue(3);
        hourly.findViewById(R.id.btnPopupDone).performClick();
        assertEquals("Hourly (3h)", text(booking, R.id.tvHourly));
        // the sedan's 3 hours at $75.00, with the gratuity
        waitUntil("the hourly rate", () -> rate().equals("Est $270.00"));
        type(booking, R.id.etAuthorizedWaitTimeDataInteger, "0");
        String resNo = reserve(true);
        waitUntil("the confirmation e-mail", () -> mail(resNo) != null);
        assertTrue(mail(resNo).body().contains("Estimated fare: $225.00"));
    }

    @Test
    public void booksTheSharedShuttle() {
        signInAs("demo@example.com", "Demo1234");
        typeAddress(R.id.llPickupLocation, "Empire State");
        PickupDropoffLocationActivity drop = openLocation(R.id.llDropoffLocation);
        chooseAirport(drop, "LGA");
        click(drop, R.id.btnDone);
        returnResult(drop, booking);
        VehicleTypeActivity types = openVehicleTypes();
        ListView shuttle = types.findViewById(R.id.lvShuttleShareOptions);
        assertEquals("Shuttle - Share Ride \n", rows(shuttle));
        shuttle.performItemClick(shuttle.getChildAt(0), 0, 0);
        Dialog riders = ShadowDialog.getLatestDialog();
        ((Spinner) riders.findViewById(R.id.spinnerAdults)).setSelection(1);
        ((Spinner) riders.findViewById(R.id.spinnerBags)).setSelection(3);
        riders.findViewById(R.id.btnSave).performClick();
        returnResult(types, booking);
        waitUntil("the shuttle's rate", () -> text(booking, R.id.tvRate).startsWith("Est $"));
        type(booking, R.id.etAuthorizedWaitTimeDataInteger, "0");
        String resNo = reserve(true);
        waitUntil("the confirmation e-mail", () -> mail(resNo) != null);
        assertTrue(mail(resNo).body().contains("\nVehicle: Shuttle - Share Ride\n"));
    }

    @Test
    public void fillsTheProviderRideFields() {
        signInAs("demo@example.com", "Demo1234");
        click(booking, R.id.llOtherFields);
        View other = latestPopup().getContentView();
        ((TextView) other.findViewById(R.id.etGeneralNotes)).setText("Two suitcases");
        other.findViewById(R.id.btnPopupDone).performClick();
        click(booking, R.id.llOtherFields);
        latestPopup().getContentView().findViewById(R.id.llProviderField).performClick();
        ProviderRideFieldActivity fields = nextActivity(ProviderRideFieldActivity.class);
        ViewGroup rows = fields.findViewById(R.id.llPFMain);
        field(rows, "PO").setText("AB 12!");
        shadowOf(fields).clickMenuItem(R.id.menu_save);
        clickDialogButton("OK");
        assertFalse(fields.isFinishing());
        field(rows, "PO").setText("AB-12");
        rows.findViewWithTag("CostCenter").performClick();
        ProviderRideFieldListActivity picks = nextActivity(ProviderRideFieldListActivity.class);
        ListView list = picks.findViewById(android.R.id.list);
        waitUntil("the cost centers", () -> rows(list).equals("Engineering \nFinance \nMarketing \nSales \n"));
        list.performItemClick(list.getChildAt(1), 1, 1);
        returnResult(picks, fields);
        assertEquals("Finance", field(rows, "CostCenter").getText().toString());
        shadowOf(fields).clickMenuItem(R.id.menu_save);
        returnResult(fields, booking);

        typeAddress(R.id.llPickupLocation, "Empire State");
        chooseSaved(R.id.llDropoffLocation);
        type(booking, R.id.etAuthorizedWaitTimeDataInteger, "0");
        // the ride's notes and fields as the backend keeps them, on its details
        RideDetailsActivity details = openBookedRide(reserve(false));
        click(details, R.id.llOtherFieldsEdit);
        assertEquals("Two suitcases", ((TextView) latestPopup().getContentView().findViewById(R.id.etGeneralNotes)).getText().toString());
        latestPopup().getContentView().findViewById(R.id.llProviderField).performClick();
        ViewGroup kept = nextActivity(ProviderRideFieldActivity.class).findViewById(R.id.llPFMain);
        assertEquals("AB-12", field(kept, "PO").getText().toString());
        assertEquals("Finance", field(kept, "CostCenter").getText().toString());
    }

    @Test
    public void paysWithACardAddedOnTheWay() {
        signInAs("jordan@example.com", "Jordan123");
        click(booking, R.id.llPaymentInfo);
        PaymentInfoActivity payment = nextActivity(PaymentInfoActivity.class);
        click(payment, R.id.btnMyPaymentMethods);
        // none saved yet: the dialog offers to add one
        clickDialogButton(payment.getString(R.string.add_fav_locations));
        EditPaymentMethodActivity card = nextActivity(EditPaymentMethodActivity.class);
        click(card, R.id.btnCardTypeMC);
        type(card, R.id.etCardData, "5555555555554444");
        type(card, R.id.etHolderName, "Jordan Lee");
        click(card, R.id.llExpDate);
        Dialog expiry = ShadowDialog.getLatestDialog();
        ((ViewGroup) expiry.findViewById(R.id.year)).getChildAt(0).performClick();
        clickDialogButton("OK");
        shadowOf(card).clickMenuItem(R.id.menu_save);
        returnResult(card, payment);
        clickDialogButton("OK");
        click(payment, R.id.btnMyPaymentMethods);
        dialogList().performItemClick(null, 0, 0);
        shadowOf(payment).clickMenuItem(R.id.menu_done);
        returnResult(payment, booking);
        assertEquals("MasterCard ***4444", text(booking, R.id.tvPaymentInfoData));
        typeAddress(R.id.llPickupLocation, "Empire State");
        typeAddress(R.id.llDropoffLocation, "Madison Square Garden");
        type(booking, R.id.etAuthorizedWaitTimeDataInteger, "0");
        assertEquals("MasterCard ***4444", text(openBookedRide(reserve(false)), R.id.tvPaymentMethodEdit));
    }

    @Test
    public void paysCash() {
        signInAs("demo@example.com", "Demo1234");
        click(booking, R.id.llPaymentInfo);
        PaymentInfoActivity payment = nextActivity(PaymentInfoActivity.class);
        click(payment, R.id.llPaymentMethod);
        clickRow(dialogList(), "Cash ");
        shadowOf(payment).clickMenuItem(R.id.menu_done);
        returnResult(payment, booking);
        assertEquals("Cash", text(booking, R.id.tvPaymentInfoData));
        typeAddress(R.id.llPickupLocation, "Empire State");
        chooseSaved(R.id.llDropoffLocation);
        type(booking, R.id.etAuthorizedWaitTimeDataInteger, "0");
        assertEquals("Cash", text(openBookedRide(reserve(false)), R.id.tvPaymentMethodEdit));
    }

    @Test
    public void emailsTheConfirmation() {
        signInAs("demo@example.com", "Demo1234");
        typeAddress(R.id.llPickupLocation, "Empire State");
        chooseSaved(R.id.llDropoffLocation);
        type(booking, R.id.etAuthorizedWaitTimeDataInteger, "0");
        String resNo = reserve(true);
        nextActivity(MyActiveRidesActivity.class);
        Store.Mail mail = mail(resNo);
        assertEquals("demo@example.com", mail.to());
        assertTrue(mail.body().startsWith("Reservation number: " + resNo + "\n"));
        assertTrue(mail.body().contains("\nDropoff: 30 Rockefeller Plaza, New York, NY 10112\n"));
    }

    @Test
    public void booksForALinkedPassenger() {
        signInAs("jordan@example.com", "Jordan123");
        click(booking, R.id.llPassengerName);
        View passenger = latestPopup().getContentView();
        ((Spinner) passenger.findViewById(R.id.spinnerBookerProfile)).setSelection(2);
        waitUntil("the colleague's profile", () -> "Sam".equals(((TextView) passenger.findViewById(R.id.etPassengerFirstName)).getText().toString()));
        passenger.findViewById(R.id.btnPopupDone).performClick();
        assertEquals("Sam Rivera", text(booking, R.id.tvPassengerName));
        // the colleague's card
        click(booking, R.id.llPaymentInfo);
        PaymentInfoActivity payment = nextActivity(PaymentInfoActivity.class);
        click(payment, R.id.btnMyPaymentMethods);
        dialogList().performItemClick(null, 0, 0);
        shadowOf(payment).clickMenuItem(R.id.menu_done);
        returnResult(payment, booking);
        assertEquals("Visa ***1881", text(booking, R.id.tvPaymentInfoData));
        typeAddress(R.id.llPickupLocation, "Empire State");
        typeAddress(R.id.llDropoffLocation, "Madison Square Garden");
        type(booking, R.id.etAuthorizedWaitTimeDataInteger, "0");
        RideDetailsActivity details = openBookedRide(reserve(false));
        assertEquals("Sam Rivera", text(details, R.id.tvPassengerNameEdit));
        assertEquals("Visa ***1881", text(details, R.id.tvPaymentMethodEdit));
    }

    @Test
    public void opensTheNextUpcomingTrip() {
        signInAs("demo@example.com", "Demo1234");
        waitUntil("the upcoming trip", () -> text(booking, R.id.tvNextTripLocations).length() > 0);
        click(booking, R.id.rlUpcomingTripDetails);
        String resNo = nextActivity(RideDetailsActivity.class).getIntent().getStringExtra("RES_NO");
        // the first of the active rides, by pickup time
        click(booking, R.id.tvNumberOfUpcomingTrips);
        ListView rides = nextActivity(MyActiveRidesActivity.class).findViewById(R.id.lvRides);
        waitUntil("the active rides", () -> rows(rides).startsWith(resNo + " "));
    }

    // ----- steps

    /** Signs in and opens the drawer's "Book ride". */
    private void signInAs(String email, String password) {
        ListView menu = signIn(email, password, BookRideActivity.class).findViewById(R.id.lst_menu_items);
        clickRow(menu, RuntimeEnvironment.getApplication().getString(R.string.book_ride) + " ");
        booking = nextActivity(BookRideActivity.class);
    }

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

    /** Takes the airport of that code from the airport list of the location screen. */
    /** Opens the vehicle types from the vehicle row, once it shows its rate. */
    private VehicleTypeActivity openVehicleTypes() {
        ListView vehicles = booking.findViewById(android.R.id.list);
        waitUntil("the rate", () -> rate().startsWith("Est $"));
        vehicles.performItemClick(vehicles.getChildAt(0), 0, 0);
        return nextActivity(VehicleTypeActivity.class);
    }

    /** Opens the vehicle types and takes the one of that title. */
    private void chooseVehicle(String title) {
        VehicleTypeActivity types = openVehicleTypes();
        clickRow(types.findViewById(android.R.id.list), title + " ");
        returnResult(types, booking);
        waitUntil("the rate of the " + title, () -> text(booking, R.id.tvRate).startsWith("Est $"));
    }

    /**
     * Reserves the ride; returns the reservation number the confirmation shows, after its OK (with
     * the e-mail confirmation asked for or not).
     */
    private String reserve(boolean email) {
        PopupWindow before = latestPopup();
        click(booking, R.id.btnRequestPickup);
        waitUntil("the confirmation", () -> latestPopup() != before && latestPopup().isShowing());
        View confirmation = latestPopup().getContentView();
        String resNo = ((TextView) confirmation.findViewById(R.id.tvConfirmationResNumber)).getText().toString();
        ((CheckBox) confirmation.findViewById(R.id.cbEmailConfirmation)).setChecked(email);
        confirmation.findViewById(R.id.btnConfirmationOk).performClick();
        assertFalse("the confirmation closes with its OK", latestPopup().isShowing());
        return resNo;
    }

    /** Opens the booked ride from the active rides list the booking screen goes to. */
    private static RideDetailsActivity openBookedRide(String resNo) {
        ListView rides = nextActivity(MyActiveRidesActivity.class).findViewById(R.id.lvRides);
        waitUntil("the ride in the list", () -> rows(rides).contains(resNo));
        clickRow(rides, resNo);
        RideDetailsActivity details = nextActivity(RideDetailsActivity.class);
        waitUntil("the ride's details", () -> text(details, R.id.tvPassengerNameEdit).length() > 0);
        return details;
    }

    private BookRideFragment screen() {
        return (BookRideFragment) booking.getSupportFragmentManager().findFragmentById(R.id.flRoot);
    }

    /** The points of the route line on the booking screen's map, none before it has one. */
    private List<LatLng> route() {
        CreatorImpl.Map map = drawnOn(ReflectionHelpers.getField(screen(), "googleMap"));
        return map.polylines.stream().filter(line -> !line.removed).map(line -> line.points).reduce((a, b) -> b).orElse(List.of());
    }

    /** The rate the vehicle row of the booking screen shows. */
    private String rate() {
        ListView vehicles = booking.findViewById(android.R.id.list);
        shadowOf(vehicles).populateItems();
        return vehicles.getChildCount() == 0 ? "" : ((TextView) vehicles.getChildAt(0).findViewById(R.id.tvRate)).getText().toString();
    }

    /** The e-mail the backend sent about the ride, if any. */
    private static Store.Mail mail(String resNo) {
        for (Store.Mail mail : server.backend().outbox()) if (mail.subject().endsWith("#" + resNo)) return mail;
        return null;
    }

    /** The value view of a provider ride field's row. */
    private static TextView field(ViewGroup rows, String tag) {
        return (TextView) ((ViewGroup) ((ViewGroup) rows.findViewWithTag(tag)).getChildAt(0)).getChildAt(1);
    }

    /** The list of the dialog that shows one. */
    private static ListView dialogList() {
        waitUntil("a list dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** The texts of a list's rows, a line each. */
    private static String rows(ListView list) {
        shadowOf(list).populateItems();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) rows.append(texts(list.getChildAt(i))).append('\n');
        return rows.toString();
    }

    /** Clicks the first row of the list whose texts start so. */
    private static void clickRow(ListView list, String start) {
        String[] rows = rows(list).split("\n");
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].startsWith(start)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        fail("no row " + start + " in " + Arrays.toString(rows));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
