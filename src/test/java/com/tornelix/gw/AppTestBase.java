package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.CreatorImpl;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.tornelix.gw.activity.AirportsAirlinesActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.activity.SettingsActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.mylimo.R;

import app.ride.model.ScheduleEntry;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stub.StubServer;

/**
 * Runs the app under Robolectric against a stub server of its own (one per test class, on a free
 * port). AsyncTask work runs on real threads, so the tests idle the main looper until the result
 * they wait for shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestBase.PlayServices.class, AppTestBase.FusedLocation.class, AppTestBase.DeviceGeocoder.class,
        AppTestBase.PlainTabHost.class, AppTestBase.PlainTabSpec.class, AppTestBase.NoSdkSandbox.class, AppTestBase.OneLocationService.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.location"})
public abstract class AppTestBase {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = StubServer.start(0);
        System.setProperty("mylimo.backend", "http://localhost:" + server.port() + "/iRideServer.asmx");
        System.setProperty("mylimo.google", "http://localhost:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The device has Google Play services. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }

        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minimumVersion) {
            return ConnectionResult.SUCCESS;
        }

        /** The Play services package's code is the app's own: it holds the map renderer's stand-in (CreatorImpl). */
        @Implementation
        protected static Context getRemoteContext(Context context) {
            return context.getApplicationContext();
        }
    }

    /** The fused location provider answers with the device's fix (deviceAt), or with none. */
    @Implements(FusedLocationProviderClient.class)
    public static class FusedLocation {
        @Implementation
        protected Task<Location> getLastLocation() {
            return Tasks.forResult(((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }
    }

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

    /**
     * The device has one location service: each context's LocationManager knows the last fix given
     * to the application's (Robolectric keeps one per context).
     */
    @Implements(LocationManager.class)
    public static class OneLocationService extends ShadowLocationManager {
        @Implementation
        @Override
        protected Location getLastKnownLocation(String provider) {
            return ((OneLocationService) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))).fix(provider);
        }

        private Location fix(String provider) {
            return super.getLastKnownLocation(provider);
        }
    }

    /**
     * The device's geocoder has no backend: a lookup by position or by name answers at once with no
     * address (Robolectric's own answers by position only, and one by name waits out its timeout).
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
            listener.onGeocode(new ArrayList<>());
        }

        @Implementation
        protected void getFromLocationName(String name, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
                double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
            listener.onGeocode(new ArrayList<>());
        }
    }

    /** The device's last GPS fix. */
    protected static void deviceAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The device has an id and grants the permissions the app asks for. */
    @Before
    public void prepareDevice() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5d1f0a7c2b9e4e31");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Each test is a fresh start of the app: the statics that outlive an Application (the client's
     * session store, the shared vehicle list, the passenger chosen, the device's last position) are reset.
     */
    @Before
    public void freshApp() {
        ReflectionHelpers.setField(RideServiceClient.getInstance(), "localStore", null);
        AppUtils.airlineStore = null;
        AppUtils.currentTrip = null;
        AppUtils.currentProfile = null;
        AppUtils.lastLocation = null;
    }

    /**
     * The app ends with the test: once its server calls have ended, its screens are destroyed,
     * which stops their timers (the booking screen polls the device's location until it has a fix).
     */
    @After
    public void endTheApp() {
        finishCalls();
        for (Stage stage : Stage.values()) {
            if (stage == Stage.DESTROYED) continue;
            for (Activity screen : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (!screen.isDestroyed()) InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
            }
        }
    }

    /** The test's server calls end in it, not in the next test's app. */
    public void finishCalls() {
        ThreadPoolExecutor calls = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        do {
            waitUntil("the server calls", () -> calls.getActiveCount() == 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } while (calls.getActiveCount() > 0);
    }

    /** Idles the main looper until the condition holds; fails after 20 seconds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app to start an activity, checks its type and runs it. */
    protected static <T extends Activity> T nextActivity(Class<T> expected) {
        Intent[] next = new Intent[1];
        waitUntil("an activity to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(next[0].getComponent());
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    protected static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences("PREFS_FILE" + app.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The visible texts in a view, each followed by a space. */
    protected static String texts(View view) {
        if (view instanceof TextView) return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " " : "";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog with a button of that text and clicks the button. */
    protected static void clickDialogButton(String text) {
        Button[] button = new Button[1];
        waitUntil("a dialog button " + text, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && (button[0] = findButton(dialog.getWindow().getDecorView(), text)) != null;
        });
        button[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog showing a text that contains the one given. */
    protected static void waitForDialogText(String text) {
        waitUntil("a dialog saying " + text, () -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> dialog.isShowing() && hasText(dialog.getWindow().getDecorView(), text)));
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the drawer item of that menu id (AppUtils.onNavMenuItemClick: 6 settings, 9 sign out). */
    protected static void openDrawerItem(Activity screen, int menuId) {
        ListView menu = screen.findViewById(R.id.lst_menu_items);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((AppUtils.NavMenuItem) menu.getAdapter().getItem(i)).menuId == menuId) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no drawer item " + menuId);
    }

    /** The user the drawer's sign-out item names. */
    protected static String signedInUser(Activity screen) {
        ListView menu = screen.findViewById(R.id.lst_menu_items);
        return ((AppUtils.NavMenuItem) menu.getAdapter().getItem(menu.getAdapter().getCount() - 1)).subtitle;
    }

    /** Taps the drawer item with that menu id (AppUtils.buildNavMenu) and runs the screen it opens. */
    protected static <T extends Activity> T fromMenu(Activity activity, int menuId, Class<T> screen) {
        openDrawerItem(activity, menuId);
        return nextActivity(screen);
    }

    /** Taps ride resNo in a rides list and runs the ride details screen once it shows that ride. */
    protected static RideDetailsActivity openRide(Activity list, String resNo) {
        ListView rides = list.findViewById(R.id.lvRides);
        waitUntil("ride " + resNo + " in the list", () -> rideIds(rides).contains(resNo));
        rides.performItemClick(null, rideIds(rides).indexOf(resNo), 0);
        RideDetailsActivity details = nextActivity(RideDetailsActivity.class);
        waitUntil("the details of ride " + resNo, () -> details.getTitle().toString().endsWith(resNo));
        return details;
    }

    /** The reservation numbers a rides list shows, top to bottom. */
    protected static List<String> rideIds(ListView rides) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rides.getCount(); i++) ids.add(((ScheduleEntry) rides.getItemAtPosition(i)).getCode());
        return ids;
    }

    /** Taps a row of the settings screen and runs the screen it opens. */
    protected static <T extends Activity> T openSetting(SettingsActivity settings, int row, Class<T> screen) {
        ListView rows = settings.findViewById(R.id.my_info_list);
        rows.getAdapter().getView(row, null, rows).performClick();
        return nextActivity(screen);
    }

    /** What the app has put on a map: the map of the renderer's stand-in behind it. */
    protected static CreatorImpl.Map drawnOn(GoogleMap map) {
        return (CreatorImpl.Map) ((CreatorImpl.Delegate) Proxy.getInvocationHandler(ReflectionHelpers.getField(map, "zzg"))).target;
    }

    /** The titles of the stop markers the map shows, in the order they were drawn. */
    protected static List<String> stopsShownOn(GoogleMap map) {
        return drawnOn(map).markers.stream().filter(m -> !m.removed && String.valueOf(m.title).startsWith("Stop")).map(m -> m.title).collect(Collectors.toList());
    }

    /** The message of the alert dialog shown last. */
    protected static String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The user leaves the app: the screens still open pause, which stops their timers. */
    protected static void leaveTheApp() {
        for (Activity screen : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        }
    }

    /** Hands the result of a closed screen to the screen that opened it, as a copy like Android's. */
    protected static void returnResult(Activity finished, Activity caller) {
        waitUntil("the screen to close", finished::isFinishing);
        Intent result = shadowOf(finished).getResultIntent();
        if (result != null) {
            Parcel parcel = Parcel.obtain();
            result.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            result = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
        }
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the airport whose code is searched for. */
    protected static void chooseAirport(PickupDropoffLocationActivity screen, String code) {
        click(screen, R.id.btnAirport);
        AirportsAirlinesActivity airports = nextActivity(AirportsAirlinesActivity.class);
        waitUntil("the airports", () -> ((ListView) airports.findViewById(R.id.lvAirportAirlines)).getAdapter().getCount() > 0);
        type(airports, R.id.etSearch, code);
        click(airports, R.id.btnDone);
        returnResult(airports, screen);
    }

    /** Picks the airline whose code is searched for and types the flight number. */
    protected static void chooseFlight(PickupDropoffLocationActivity screen, String airline, String flight) {
        click(screen, R.id.btnAirline);
        AirportsAirlinesActivity airlines = nextActivity(AirportsAirlinesActivity.class);
        type(airlines, R.id.etSearch, airline);
        click(airlines, R.id.btnDone);
        returnResult(airlines, screen);
        type(screen, R.id.etFlightNumber, flight);
    }

    /**
     * Signs in on the sign-in screen ("Sign in automatically" checked), declining biometric sign-in
     * when asked; returns the screen the app opens after it.
     */
    protected static <T extends Activity> T signIn(String email, String password, Class<T> landing) {
        boolean asked = prefs().getBoolean("USER_ASKED_BIOMETRY_QUESTION", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etEmailUser, email);
        type(login, R.id.etPasswordUser, password);
        ((CheckBox) login.findViewById(R.id.cbAutoLoginCheckbox)).setChecked(true);
        click(login, R.id.btnSignIn);
        if (!asked) clickDialogButton("No");
        return nextActivity(landing);
    }
}
