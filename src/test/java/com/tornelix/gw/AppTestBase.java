package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.mylimo.R;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * Runs the app under Robolectric against a stub server of its own (one per test class, on a free
 * port). AsyncTask work runs on real threads, so the tests idle the main looper until the result
 * they wait for shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.PlayServices.class, instrumentedPackages = "com.google.android.gms.common")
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

    /** The device's last GPS fix (with OneLocationService). */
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

    /** Each test runs a new app: the service client, a process-wide singleton, forgets the store of the last one. */
    @Before
    public void freshServiceClient() {
        ReflectionHelpers.setField(RideServiceClient.getInstance(), "localStore", null);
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

    /** Opens the drawer item of that menu id on the screen given; returns the screen it starts. */
    protected static <T extends Activity> T openFromDrawer(Activity screen, int menuId, Class<T> next) {
        ListView menu = screen.findViewById(R.id.lst_menu_items);
        for (int i = 0; i < AppUtils.navMenuItems.size(); i++) {
            if (AppUtils.navMenuItems.get(i).menuId == menuId) menu.performItemClick(null, i, i);
        }
        return nextActivity(next);
    }

    /** The user leaves the app: the screens still open pause, which stops their timers. */
    protected static void leaveTheApp() {
        for (Activity screen : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        }
    }

    /** Hands the result that the finished screen set back to the screen that started it for a result. */
    protected static void deliverResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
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
