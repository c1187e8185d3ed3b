package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.MyPastRidesActivity;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.mylimo.R;

import org.junit.Test;

import java.util.List;

/** The active and past rides lists, and cancelling a ride. */
public class RidesTest extends AppTestBase {

    private static final String DEMO = "demo@example.com";

    private static String rowText(ListView rides, String resNo, int id) {
        View row = rides.getAdapter().getView(rideIds(rides).indexOf(resNo), null, rides);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void activeAndPastRidesAreListedFromTheMenu() {
        String tomorrow = server.backend().addRide(DEMO, 1, 14, "Madison Square Garden", "Yankee Stadium", "Van");
        String nextWeek = server.backend().addRide(DEMO, 7, 8, "Barclays Center", "Hoboken Terminal", "Limousine");
        String lastMonth = server.backend().addRide(DEMO, -30, 20, "Yankee Stadium", "Rockefeller Center", "Sedan");
        BookRideActivity booking = signIn(DEMO, "Demo1234", BookRideActivity.class);

        MyActiveRidesActivity active = fromMenu(booking, 1, MyActiveRidesActivity.class);
        ListView activeRides = active.findViewById(R.id.lvRides);
        waitUntil("the active rides", () -> rideIds(activeRides).contains(nextWeek));
        List<String> ids = rideIds(activeRides);
        assertTrue(ids.indexOf(tomorrow) < ids.indexOf("100002") && ids.indexOf("100002") < ids.indexOf(nextWeek));
        assertEquals("Confirmed", rowText(activeRides, tomorrow, R.id.tvRideStatus));
        assertEquals("4 Pennsylvania Plaza, New York, NY 10001", rowText(activeRides, tomorrow, R.id.tvCityFrom));
        assertEquals("\u2192 1 East 161st Street, Bronx, NY 10451", rowText(activeRides, tomorrow, R.id.tvCityTo));
        assertEquals("02:00 PM", rowText(activeRides, tomorrow, R.id.tvRideTime));
        assertEquals(active.getString(R.string.active_rides) + " (" + ids.size() + ")", AppUtils.navMenuItems.get(1).title);

        MyPastRidesActivity past = fromMenu(active, 2, MyPastRidesActivity.class);
        ListView pastRides = past.findViewById(R.id.lvRides);
        waitUntil("the past rides", () -> rideIds(pastRides).contains(lastMonth));
        assertTrue(rideIds(pastRides).indexOf("100001") < rideIds(pastRides).indexOf(lastMonth));
        assertEquals("Completed", rowText(pastRides, lastMonth, R.id.tvRideStatus));
        assertEquals("08:00 PM", rowText(pastRides, lastMonth, R.id.tvRideTime));
    }

    @Test
    public void cancelledRideLeavesTheActiveList() {
        String resNo = server.backend().addRide(DEMO, 3, 10, "Hoboken Terminal", "Grand Central Terminal", "SUV");
        MyActiveRidesActivity active = fromMenu(signIn(DEMO, "Demo1234", BookRideActivity.class), 1, MyActiveRidesActivity.class);
        RideDetailsActivity details = openRide(active, resNo);

        click(details, R.id.btnCancelRide);
        clickDialogButton("Yes, cancel the ride");
        waitForDialogText("Cancel Confirmation#: CX" + resNo);
        clickDialogButton("OK");
        returnResult(details, active);
        ListView rides = active.findViewById(R.id.lvRides);
        waitUntil("the reloaded list", () -> rideIds(rides).contains("100002"));
        assertTrue(!rideIds(rides).contains(resNo));

        MyPastRidesActivity past = fromMenu(active, 2, MyPastRidesActivity.class);
        ListView pastRides = past.findViewById(R.id.lvRides);
        waitUntil("the cancelled ride among the past rides", () -> rideIds(pastRides).contains(resNo));
        assertEquals("Cancelled", rowText(pastRides, resNo, R.id.tvRideStatus));
    }

    @Test
    public void expiredSessionShowsTheServerMessage() {
        BookRideActivity booking = signIn(DEMO, "Demo1234", BookRideActivity.class);
        prefs().edit().putString("SESSION_TOKEN", "ended").apply();
        MyActiveRidesActivity active = fromMenu(booking, 1, MyActiveRidesActivity.class);
        waitForDialogText("Your session is no longer valid. Please sign in again.");
        waitForDialogText(active.getString(R.string.no_active_rides_found));
        assertEquals(View.VISIBLE, active.findViewById(R.id.tvEmpty).getVisibility());
    }
}
