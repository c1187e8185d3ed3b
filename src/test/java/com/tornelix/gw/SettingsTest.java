package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.GeneralSettingsActivity;
import com.tornelix.gw.activity.SettingsActivity;
import com.tornelix.mylimo.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

public class SettingsTest extends AppTestBase {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void chooseSignInMethod(Activity a, int radio) {
        click(a, R.id.tvSignInMethod);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(radio).performClick();
        popup.getContentView().findViewById(R.id.btnPopupDone).performClick();
    }

    @Test
    public void generalSettings() {
        ((ShadowFingerprintManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        BookRideActivity booking = signIn("demo@example.com", "Demo1234", BookRideActivity.class);
        openDrawerItem(booking, 6);
        SettingsActivity settings = nextActivity(SettingsActivity.class);
        GeneralSettingsActivity general = openSetting(settings, 0, GeneralSettingsActivity.class);
        waitUntil("the profile", () -> text(general, R.id.etFirstNameInfo).length() > 0);
        assertEquals("demo@example.com", text(general, R.id.tvEmailUserInfo));
        type(general, R.id.etFirstNameInfo, "Dana");
        type(general, R.id.etPhoneInfo, "(917) 555-0100");
        chooseSignInMethod(general, R.id.rbBiometricsId);
        assertEquals("Biometric Authentication", text(general, R.id.tvSignInMethod));
        shadowOf(general).clickMenuItem(R.id.menu_save);
        clickDialogButton("OK");
        assertTrue(general.isFinishing());
        assertTrue(prefs().getBoolean("CAN_LOGIN_WITH_BIOMETRY", false));

        GeneralSettingsActivity again = openSetting(settings, 0, GeneralSettingsActivity.class);
        waitUntil("the profile", () -> text(again, R.id.etFirstNameInfo).equals("Dana"));
        assertEquals("(917) 555-0100", text(again, R.id.etPhoneInfo));
        assertEquals("Biometric Authentication", text(again, R.id.tvSignInMethod));
        chooseSignInMethod(again, R.id.rbEmailAndPassword);
        shadowOf(again).clickMenuItem(R.id.menu_save);
        clickDialogButton("OK");
        assertFalse(prefs().getBoolean("CAN_LOGIN_WITH_BIOMETRY", true));
    }

    @Test
    public void emptyFirstNameIsNotSent() {
        BookRideActivity booking = signIn("demo@example.com", "Demo1234", BookRideActivity.class);
        openDrawerItem(booking, 6);
        GeneralSettingsActivity general = openSetting(nextActivity(SettingsActivity.class), 0, GeneralSettingsActivity.class);
        waitUntil("the profile", () -> text(general, R.id.etFirstNameInfo).length() > 0);
        type(general, R.id.etFirstNameInfo, "  ");
        shadowOf(general).clickMenuItem(R.id.menu_save);
        assertEquals("Please enter the first name.", dialogMessage());
        assertFalse(general.isFinishing());
    }
}
