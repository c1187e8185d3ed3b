package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.internal.CreatorImpl;
import com.google.android.gms.maps.model.LatLng;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.FindACarActivity;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.MyRateActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.mylimo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Locate my driver, find a car near me and rate lookup, each opened from the drawer. */
public class DriversAndRatesTest extends AppTestBase {

    @Before
    public void biometricQuestionAnswered() {
        prefs().edit().putBoolean("USER_ASKED_BIOMETRY_QUESTION", true).apply();
    }

    @After
    public void leave() {
        leaveTheApp();
    }

    /** Signs in and opens the drawer item of that menu id. */
    private static <T extends Activity> T signInAndOpen(int menuId, Class<T> screen) {
        return fromMenu(signIn("demo@example.com", "Demo1234", BookRideActivity.class), menuId, screen);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The map the screen's MyMapActivity draws on, once it has one. */
    private static CreatorImpl.Map map() {
        waitUntil("the map", () -> MyMapActivity.getInstance().googleMap != null);
        return drawnOn(MyMapActivity.getInstance().googleMap);
    }

    /** Where the map shows the driver, or null. */
    private static LatLng driver(CreatorImpl.Map map) {
        return map.markers.stream().filter(m -> !m.removed && m.title.equals("Driver's Location")).map(m -> m.position).reduce((a, b) -> b).orElse(null);
    }

    /** Metres from a point to the pickup, Madison Square Garden. */
    private static float toPickup(LatLng point) {
        float[] metres = new float[1];
        Location.distanceBetween(point.latitude, point.longitude, 40.750504, -73.993439, metres);
        return metres[0];
    }

    @Test
    public void locateMyDriverFollowsTheDriverFromPollToPoll() {
        String resNo = server.backend().seedRide("demo@example.com", 30, "Madison Square Garden", "LaGuardia Airport");
        LocateMyDriverOnMapActivity locate = signInAndOpen(4, LocateMyDriverOnMapActivity.class);
        CreatorImpl.Map map = map();
        waitUntil("the driver", () -> driver(map) != null);
        assertEquals(resNo + " (Driver En Route)", text(locate, R.id.tvValueResNo));
        assertTrue(text(locate, R.id.tvValueDriverNo).length() > 0 && text(locate, R.id.tvValuePhoneNo).length() > 0);
        assertTrue(map.markers.stream().anyMatch(m -> !m.removed && m.title.equals("Pickup") && toPickup(m.position) < 1));
        LatLng first = driver(map);
        String eta = text(locate, R.id.tvValueEta);
        // The backend asks for a poll every 15 seconds; its driver comes a kilometre closer each time.
        waitUntil("the next poll", () -> !first.equals(driver(map)));
        assertTrue(Integer.parseInt(text(locate, R.id.tvValueEta).replace(" min", "")) < Integer.parseInt(eta.replace(" min", "")));
        assertEquals(1000, toPickup(first) - toPickup(driver(map)), 50);
    }

    @Test
    public void locateMyDriverBeforeADriverIsAssigned() {
        signIn("demo@example.com", "Demo1234", BookRideActivity.class);
        // As ride details opens it for the demo account's upcoming ride, two days ahead
        LocateMyDriverOnMapActivity locate = Robolectric.buildActivity(LocateMyDriverOnMapActivity.class,
                new Intent().putExtra("RES_NO", "100002")).setup().get();
        waitUntil("the backend's answer", () -> locate.findViewById(R.id.rlErrorMessage).getVisibility() == View.VISIBLE);
        assertEquals("100002 (Confirmed)", text(locate, R.id.tvValueResNo));
        assertEquals("A driver is assigned 60 minutes before the pickup time.", text(locate, R.id.tvErrorMessage));
    }

    @Test
    public void findACarNearMeThenRequestARide() {
        deviceAt(40.7506, -73.9935);
        FindACarActivity find = signInAndOpen(5, FindACarActivity.class);
        waitUntil("my address", () -> !text(find, R.id.tvMessage).isEmpty());
        assertEquals("4 Pennsylvania Plaza, New York, NY 10001 US", text(find, R.id.tvMessage));
        waitUntil("the vehicles near me", () -> text(find, R.id.tvBottomMessage).startsWith("Found "));
        int found = Integer.parseInt(text(find, R.id.tvBottomMessage).split(" ")[1]);
        Set<LatLng> vehicles = map().markers.stream()
                .filter(m -> !m.removed && Integer.valueOf(R.drawable.ic_sedan).equals(m.icon)).map(m -> m.position).collect(Collectors.toSet());
        assertTrue(found > 1);
        assertEquals(found, vehicles.size());
        float[] metres = new float[1];
        for (LatLng vehicle : vehicles) {
            Location.distanceBetween(40.7506, -73.9935, vehicle.latitude, vehicle.longitude, metres);
            assertTrue(metres[0] < 5000);
        }
        click(find, R.id.btnRequest);
        BookRideActivity booking = nextActivity(BookRideActivity.class);
        assertEquals("4 Pennsylvania Plaza, New York, NY 10001 US", text(booking, R.id.tvPickupLocationData));
    }

    @Test
    public void rateLookupThenBook() {
        MyRateActivity rate = signInAndOpen(3, MyRateActivity.class);
        click(rate, R.id.llPickupLocation);
        PickupDropoffLocationActivity pickup = nextActivity(PickupDropoffLocationActivity.class);
        ListView saved = pickup.findViewById(R.id.lvSaved);
        waitUntil("the saved locations", () -> saved.getAdapter() != null && saved.getAdapter().getCount() > 0);
        saved.performItemClick(null, 0, 0);
        click(pickup, R.id.btnDone);
        returnResult(pickup, rate);
        click(rate, R.id.llDropoffLocation);
        PickupDropoffLocationActivity dropoff = nextActivity(PickupDropoffLocationActivity.class);
        type(dropoff, R.id.etAddress, "Madison Square Garden");
        click(dropoff, R.id.btnDone);
        waitUntil("the dropoff address", dropoff::isFinishing);
        returnResult(dropoff, rate);
        // A new dropoff asks for the rate; so does Get Rate.
        waitUntil("the rate", () -> !text(rate, R.id.tvRate).isEmpty());
        type(rate, R.id.tvRate, "");
        shadowOf(rate).clickMenuItem(R.id.menu_getRate);
        waitUntil("the rate", () -> !text(rate, R.id.tvRate).isEmpty());
        assertTrue(text(rate, R.id.tvRate).matches("Est \\$\\d+\\.\\d\\d"));
        assertEquals("Sedan  |  PtP  |  New York to New York", text(rate, R.id.tvRateRideDescription));
        click(rate, R.id.btnBookRide);
        BookRideActivity booking = nextActivity(BookRideActivity.class);
        assertEquals("Rockefeller Center, 30 Rockefeller Plaza, New York, NY, 10112", text(booking, R.id.tvPickupLocationData));
        assertEquals("4 Pennsylvania Plaza, New York, NY, 10001", text(booking, R.id.tvDropoffLocationData));
    }

    /** Types the place on the location screen that opened and hands it to the rate lookup. */
    private static void pickPlace(MyRateActivity rate, String place) {
        PickupDropoffLocationActivity stop = nextActivity(PickupDropoffLocationActivity.class);
        type(stop, R.id.etAddress, place);
        click(stop, R.id.btnDone);
        waitUntil("the stop's address", stop::isFinishing);
        returnResult(stop, rate);
    }

    @Test
    public void rateLookupRemovesAStop() {
        MyRateActivity rate = signInAndOpen(3, MyRateActivity.class);
        ViewGroup rows = rate.findViewById(R.id.llRatesMain);
        int pickup = rows.indexOfChild(rate.findViewById(R.id.llPickupLocation));
        // Stop 1 is left without a place at first, so stop 2 gets one before it; then stop 1 is
        // picked, picked again and removed: the second stop's marker stays.
        click(rate, R.id.ivAddStop);
        nextActivity(PickupDropoffLocationActivity.class);
        click(rate, R.id.ivAddStop);
        pickPlace(rate, "Madison Square Garden");
        for (int i = 0; i < 2; i++) {
            rows.getChildAt(pickup + 1).performClick();
            pickPlace(rate, "Barclays Center");
        }
        rows.getChildAt(pickup + 1).performClick();
        click(nextActivity(PickupDropoffLocationActivity.class), R.id.btnRemoveStop);
        assertEquals(pickup, rows.indexOfChild(rate.findViewById(R.id.llPickupLocation)));
        assertEquals("Stop #1 4 Pennsylvania Plaza, New York, NY, 10001 ", texts(rows.getChildAt(pickup + 1)));
        assertEquals(List.of("Stop 1"), stopsShownOn(ReflectionHelpers.getField(rate.getSupportFragmentManager().findFragmentById(R.id.flRoot), "map")));
    }

    @Test
    public void rateLookupAsksForThePickup() {
        MyRateActivity rate = signInAndOpen(3, MyRateActivity.class);
        shadowOf(rate).clickMenuItem(R.id.menu_getRate);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals("Please enter the pickup location.", message.getText().toString());
    }
}
