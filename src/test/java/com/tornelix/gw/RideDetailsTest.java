package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.MyPastRidesActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.gw.components.NumberPicker;
import com.tornelix.mylimo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import stub.Store;

/** A ride's details: shown, changed and saved, its receipt e-mailed. */
public class RideDetailsTest extends AppTestBase {

    private static final String DEMO = "demo@example.com";

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String day(int days, String pattern) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    private static MyActiveRidesActivity activeRides() {
        return fromMenu(signIn(DEMO, "Demo1234", BookRideActivity.class), 1, MyActiveRidesActivity.class);
    }

    /** The list reloaded after the ride screen closed: the row of the ride. */
    private static View reloadedRow(MyActiveRidesActivity list, RideDetailsActivity details, String resNo) {
        returnResult(details, list);
        ListView rides = list.findViewById(R.id.lvRides);
        waitUntil("the reloaded list", () -> rideIds(rides).contains(resNo));
        return rides.getAdapter().getView(rideIds(rides).indexOf(resNo), null, rides);
    }

    @Test
    public void detailsShowTheRide() {
        String resNo = server.backend().addRide(DEMO, 4, 18, "Metropolitan Museum of Art", "Newark Liberty International Airport", "Limousine");
        RideDetailsActivity details = openRide(activeRides(), resNo);
        assertEquals("Edit Ride #" + resNo, details.getTitle().toString());
        assertEquals("Confirmed", text(details, R.id.tvResStatusEdit));
        assertEquals(day(4, "MMM dd, yyyy") + " 06:00 PM", text(details, R.id.tvBookRideTimeEdit));
        assertEquals("Alex Demo", text(details, R.id.tvPassengerNameEdit));
        assertEquals("Metropolitan Museum of Art, 1000 5th Avenue, New York, NY, 10028", text(details, R.id.tvPickupLocationEdit));
        assertEquals("Newark Liberty International Airport, 3 Brewster Road, Newark, NJ, 07114", text(details, R.id.tvDropoffLocationEdit));
        assertEquals("Limousine", text(details, R.id.tvVehicleTypeDataEdit));
        assertEquals("Visa ***1111", text(details, R.id.tvPaymentMethodEdit));
        assertTrue(text(details, R.id.tvRateEdit).startsWith("USD $"));
        assertEquals("Stretch Limousine", text(details, R.id.tvAdditionalInformation2Edit));
    }

    /** The shuttle is none of the vehicle types: the passenger limit stays the ride's vehicle's. */
    @Test
    public void shuttleKeepsThePassengerLimit() {
        String resNo = server.backend().addRide(DEMO, 4, 18, "Metropolitan Museum of Art", "Newark Liberty International Airport", "Limousine");
        RideDetailsActivity details = openRide(activeRides(), resNo);
        click(details, R.id.llVehicleTypeEdit);
        VehicleTypeActivity types = nextActivity(VehicleTypeActivity.class);
        ListView shuttle = types.findViewById(R.id.lvShuttleShareOptions);
        shadowOf(shuttle).populateItems();
        shuttle.performItemClick(shuttle.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).performClick();
        returnResult(types, details);
        click(details, R.id.llPassengerNameEdit);
        assertEquals("Number of Passengers for Limousine must be from 1 to 8",
                ((TextView) latestPopup().getContentView().findViewById(R.id.tvNOPHint)).getText().toString());
    }

    @Test
    public void changedPickupTimeIsSaved() {
        String resNo = server.backend().addRide(DEMO, 5, 9, "Rockefeller Center", "LaGuardia Airport", "Sedan");
        MyActiveRidesActivity list = activeRides();
        RideDetailsActivity details = openRide(list, resNo);
        click(details, R.id.llPickupDateEdit);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.hour)).setCurrent(11);
        picker.findViewById(R.id.btnPickupTimePopupDone).performClick();
        assertEquals(day(5, "MMM dd, yyyy") + " 11:00 AM", text(details, R.id.tvBookRideTimeEdit));
        // and the pickup at an airport, with its airline and flight
        click(details, R.id.llPickupLocationEdit);
        PickupDropoffLocationActivity pickup = nextActivity(PickupDropoffLocationActivity.class);
        chooseAirport(pickup, "JFK");
        chooseFlight(pickup, "DL", "403");
        click(pickup, R.id.btnDone);
        returnResult(pickup, details);

        shadowOf(details).clickMenuItem(R.id.menu_save);
        waitForDialogText("The changes to your ride are saved.");
        View row = reloadedRow(list, details, resNo);
        assertEquals("11:00 AM", ((TextView) row.findViewById(R.id.tvRideTime)).getText().toString());
        assertEquals("JFK, Delta Air Lines Flt# 403", text(openRide(list, resNo), R.id.tvPickupLocationEdit));
    }

    @Test
    public void unavailablePickupTimeOffersTheEarliestOne() {
        String resNo = server.backend().addRide(DEMO, 6, 9, "Yankee Stadium", "John F. Kennedy International Airport", "SUV");
        MyActiveRidesActivity list = activeRides();
        RideDetailsActivity details = openRide(list, resNo);
        click(details, R.id.llPickupDateEdit);
        Dialog picker = ShadowDialog.getLatestDialog();
        String now = day(0, "MMM dd, yyyy hh:mm a");
        picker.findViewById(R.id.btnNow).performClick();
        picker.findViewById(R.id.btnPickupTimePopupDone).performClick();
        String chosen = text(details, R.id.tvBookRideTimeEdit);
        assertTrue(chosen, chosen.equals(now) || chosen.equals(day(0, "MMM dd, yyyy hh:mm a")));

        shadowOf(details).clickMenuItem(R.id.menu_save);
        waitForDialogText("is not available.  Do you want to book for");
        clickDialogButton("OK");
        waitForDialogText("The changes to your ride are saved.");
        View row = reloadedRow(list, details, resNo);
        // The earliest time is within the hour, when the driver is on the way.
        assertEquals("Driver En Route", ((TextView) row.findViewById(R.id.tvRideStatus)).getText().toString());
    }

    @Test
    public void receiptOfACompletedRideIsMailed() {
        String resNo = server.backend().addRide(DEMO, -2, 7, "Barclays Center", "John F. Kennedy International Airport", "Van");
        MyPastRidesActivity past = fromMenu(signIn(DEMO, "Demo1234", BookRideActivity.class), 2, MyPastRidesActivity.class);
        RideDetailsActivity details = openRide(past, resNo);
        click(details, R.id.btnReceipt);
        waitForDialogText("The receipt was sent to your email.");
        Store.Mail mail = server.backend().outbox().get(server.backend().outbox().size() - 1);
        assertEquals(DEMO, mail.to());
        assertEquals("Receipt for ride #" + resNo, mail.subject());
        assertTrue(mail.body().contains("Dropoff: 1 JFK Access Road, Queens, NY 11430"));
    }

    @Test
    public void receiptBeforeTheRideIsRefused() {
        String resNo = server.backend().addRide(DEMO, 2, 12, "Hoboken Terminal", "Madison Square Garden", "Sedan");
        RideDetailsActivity details = openRide(activeRides(), resNo);
        click(details, R.id.btnReceipt);
        waitForDialogText("A receipt is available once ride #" + resNo + " is completed.");
        assertTrue(server.backend().outbox().stream().noneMatch(mail -> mail.subject().contains(resNo)));
    }
}
