package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import app.ride.model.Destination;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Locate my driver, find a car near me and rate lookup, each opened from the drawer. */
@Config(shadows = {DriversAndRatesTest.PlainTabHost.class, DriversAndRatesTest.PlainTabSpec.class,
        DriversAndRatesTest.NoSdkSandbox.class, AppTestBase.OneLocationService.class})
public class DriversAndRatesTest extends AppTestBase {

    /** The framework's TabHost, which starts a tab's activity (Robolectric's shadow only records it). */
    @Implements(TabHost.class)
    public static class PlainTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class PlainTabSpec {
    }

    /** No intent is for an SDK sandbox: the device's answer when LocalActivityManager starts the map activity. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /** What MyMapActivity.showRoute and showVehicleEtas started for the map, held. */
    private final List<AsyncTask<?, ?, ?>> mapWork = new CopyOnWriteArrayList<>();

    /**
     * The map renderer is not here: SupportMapFragment never calls onMapReady, so MyMapActivity has
     * no GoogleMap to draw on. The work showRoute and showVehicleEtas start for it is held; all else runs.
     */
    @Before
    public void holdMapDrawing() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            if (StackWalker.getInstance().walk(frames -> frames.anyMatch(f -> f.getClassName().equals(MyMapActivity.class.getName())
                    && f.getMethodName().matches("showRoute|showVehicleEtas")))) mapWork.add(ReflectionHelpers.getField(task, "this$0"));
            else AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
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

    /** Metres from the driver's position that showRoute got to the pickup. */
    private static float driverToPickup(AsyncTask<?, ?, ?> route) {
        float[] metres = new float[1];
        Location.distanceBetween(ReflectionHelpers.getField(route, "val$latitude"), ReflectionHelpers.getField(route, "val$longitude"),
                40.750504, -73.993439, metres);
        return metres[0];
    }

    @Test
    public void locateMyDriverFollowsTheDriverFromPollToPoll() {
        String resNo = server.backend().seedRide("demo@example.com", 30, "Madison Square Garden", "LaGuardia Airport");
        LocateMyDriverOnMapActivity locate = signInAndOpen(4, LocateMyDriverOnMapActivity.class);
        waitUntil("the driver", () -> mapWork.size() == 1);
        assertEquals(resNo + " (Driver En Route)", text(locate, R.id.tvValueResNo));
        assertTrue(text(locate, R.id.tvValueDriverNo).length() > 0 && text(locate, R.id.tvValuePhoneNo).length() > 0);
        String eta = text(locate, R.id.tvValueEta);
        // The backend asks for a poll every 15 seconds; its driver comes a kilometre closer each time.
        waitUntil("the next poll", () -> mapWork.size() == 2);
        assertTrue(Integer.parseInt(text(locate, R.id.tvValueEta).replace(" min", "")) < Integer.parseInt(eta.replace(" min", "")));
        assertEquals(1000, driverToPickup(mapWork.get(0)) - driverToPickup(mapWork.get(1)), 50);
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
        int searched = mapWork.size();
        waitUntil("the vehicles near me", () -> mapWork.size() > searched);
        List<Destination> vehicles = (List<Destination>) ((Object[]) ReflectionHelpers.getField(
                ReflectionHelpers.getField(mapWork.get(searched), "mWorker"), "mParams"))[0];
        assertTrue(vehicles.size() > 1);
        float[] metres = new float[1];
        for (int i = 0; i < vehicles.size(); i++) {
            assertTrue(i == 0 || vehicles.get(i - 1).distance <= vehicles.get(i).distance);
            Location.distanceBetween(40.7506, -73.9935, vehicles.get(i).getLocation().getLatitude(), vehicles.get(i).getLocation().getLongitude(), metres);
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

    @Test
    public void rateLookupAsksForThePickup() {
        MyRateActivity rate = signInAndOpen(3, MyRateActivity.class);
        shadowOf(rate).clickMenuItem(R.id.menu_getRate);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals("Please enter the pickup location.", message.getText().toString());
    }
}
