package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tornelix.gw.activity.AutoLoginActivity;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.activity.SplashScreenAlphaAnimActivity;
import com.tornelix.gw.activity.StartActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.Store;

/** Signing in at launch, with biometrics, with e-mail and password, and again after signing out. */
public class SignInTest extends AppTestBase {

    @Test
    public void refusedSavedSessionShowsErrorAndOpensSignIn() {
        prefs().edit().putString("SESSION_TOKEN", "5e2b90").putString("REFERENCE_NUMBER", "5e2b90")
                .putInt("SIGN_IN_METHOD", 1).putBoolean("CAN_LOGIN_WIHOUT_PIN", true).apply();
        Robolectric.buildActivity(StartActivity.class).setup();
        nextActivity(SplashScreenAlphaAnimActivity.class);
        waitForDialogText("Sorry, automatic login failed.");
        clickDialogButton("OK");
        nextActivity(LoginActivity.class);
    }

    @Test
    public void biometricSignInAtLaunch() {
        signInWithBiometrics();
        Robolectric.buildActivity(StartActivity.class).setup();
        nextActivity(SplashScreenAlphaAnimActivity.class);
        waitUntil("the biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("Alex Demo", signedInUser(nextActivity(BookRideActivity.class)));
    }

    @Test
    public void biometricSignInOnTheAutoLoginScreenAfterAnError() {
        AutoLoginActivity autoLogin = signOut(signInWithBiometrics());
        click(autoLogin, R.id.tvAutoLoginMessage);
        waitUntil("the biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts.");
        waitForDialogText("Error with Biometrics.");
        clickDialogButton("Try Again");
        waitUntil("the biometric prompt again", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("Alex Demo", signedInUser(nextActivity(BookRideActivity.class)));
    }

    @Test
    public void biometricsNotEnrolledLeadToSignInScreen() {
        AutoLoginActivity autoLogin = signOut(signInWithBiometrics());
        click(autoLogin, R.id.tvAutoLoginMessage);
        waitUntil("the biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "No fingerprints enrolled.");
        waitForDialogText("No Biometrics enrolled.");
        clickDialogButton("OK");
        nextActivity(LoginActivity.class);

        Robolectric.buildActivity(StartActivity.class).setup();
        nextActivity(SplashScreenAlphaAnimActivity.class);
        waitUntil("the biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "No fingerprints enrolled.");
        waitForDialogText("No Biometrics enrolled.");
        clickDialogButton("OK");
        nextActivity(LoginActivity.class);
    }

    @Test
    public void emailSignInOnANewDeviceAsksForTheMailedCode() {
        signIn("demo@example.com", "Demo1234", BookRideActivity.class);
        prefs().edit().putString("UUID", "9a7e3c1d5b2f4a60").apply();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etEmailUser, "demo@example.com");
        type(login, R.id.etPasswordUser, "Demo1234");
        click(login, R.id.btnSignIn);
        waitForDialogText("A verification code has been emailed");
        enterCode("000000");
        waitForDialogText("The verification code is not correct.");
        List<Store.Mail> outbox = server.backend().outbox();
        Store.Mail mail = outbox.get(outbox.size() - 1);
        assertEquals("demo@example.com", mail.to());
        Matcher code = Pattern.compile("\\d{6}").matcher(mail.body());
        assertTrue(code.find());
        enterCode(code.group());
        assertEquals("Alex Demo", signedInUser(nextActivity(BookRideActivity.class)));
    }

    @Test
    public void signInWithoutProfileWithTheCompanyCreatesOne() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etEmailUser, "sam@example.com");
        type(login, R.id.etPasswordUser, "2468");
        click(login, R.id.btnSignIn);
        clickDialogButton("Create Profile");
        clickDialogButton("No");
        assertEquals("Sam Rider", signedInUser(nextActivity(BookRideActivity.class)));
        // The backend keeps the profile: the next sign-in asks no more.
        signIn("sam@example.com", "2468", BookRideActivity.class);
    }

    @Test
    public void signInErrorsAreShown() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etPasswordUser, "Demo1234");
        click(login, R.id.btnSignIn);
        waitForDialogText("Please enter a valid email address.");
        clickDialogButton("OK");
        type(login, R.id.etEmailUser, "demo@example.com");
        type(login, R.id.etPasswordUser, "Demo9999");
        click(login, R.id.btnSignIn);
        waitForDialogText("Email Address and/or Passcode are invalid.");
    }

    @Test
    public void signOutThenSignInAgainWithThePin() {
        AutoLoginActivity autoLogin = signOut(signIn("demo@example.com", "Demo1234", BookRideActivity.class));
        click(autoLogin, R.id.tvAutoLoginMessage);
        assertEquals("Alex Demo", signedInUser(nextActivity(BookRideActivity.class)));
    }

    @Test
    public void firstSignInFillsTheStore() {
        AppUtils.companyInfo = null; // as on a fresh install
        BookRideActivity booking = signIn("demo@example.com", "Demo1234", BookRideActivity.class);
        SessionManager store = SessionManager.getInstance(booking);
        waitUntil("the store to fill", () -> AppUtils.companyInfo != null && !AppUtils.companyInfo.description.isEmpty()
                && !store.getAirlines().isEmpty() && !store.getAirports().isEmpty() && prefs().contains("MEET_POINTS"));
        assertTrue(AppUtils.companyInfo.description.startsWith("Demo Limousine Service"));
        assertTrue(prefs().getString("SELECTED_ACCOUNT_ENTIITY", "").contains("Demo Limousine Service"));
        assertEquals("American Airlines", store.getAirlines().get(0).getName());
        assertEquals("JFK", store.getAirports().get(0).getCode());
        assertTrue(prefs().getString("MEET_POINTS", "").contains("Curbside at arrivals"));
    }

    /** Signs in answering yes to biometric sign-in. */
    private static BookRideActivity signInWithBiometrics() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etEmailUser, "demo@example.com");
        type(login, R.id.etPasswordUser, "Demo1234");
        ((CheckBox) login.findViewById(R.id.cbAutoLoginCheckbox)).setChecked(true);
        click(login, R.id.btnSignIn);
        clickDialogButton("Yes");
        return nextActivity(BookRideActivity.class);
    }

    private static AutoLoginActivity signOut(Activity screen) {
        openDrawerItem(screen, 9);
        return nextActivity(AutoLoginActivity.class);
    }

    /** Types the code into the verification dialog and confirms it. */
    private static void enterCode(String code) {
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(code);
        clickDialogButton("Ok");
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
