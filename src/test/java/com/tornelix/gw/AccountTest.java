package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.ChangePasswordActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.activity.ResetPasswordActivity;
import com.tornelix.gw.activity.SettingsActivity;
import com.tornelix.gw.activity.TermsAndConditionsActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.mylimo.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.Store;

/** Registering a new user, and a forgotten or changed password. */
public class AccountTest extends AppTestBase {

    /** These tests change the demo account: each starts with a fresh backend. */
    @Before
    public void freshBackend() throws IOException {
        stopServer();
        startServer();
    }

    @Test
    public void registerNewUserAfterAcceptingTheTerms() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        acceptTerms(controller);
        assertEquals("Terms & Conditions accepted", ((TextView) login.findViewById(R.id.tvTermsAndConditions)).getText().toString());
        fillRegistration(login, "Riley", "Newman", "riley@example.com", "2580");
        click(login, R.id.btnRegister);
        clickDialogButton("No");
        assertEquals("Riley Newman", signedInUser(nextActivity(BookRideActivity.class)));
        signIn("riley@example.com", "2580", BookRideActivity.class);
    }

    @Test
    public void registerWithAnEmailKnownWithoutProfileCreatesTheProfile() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        acceptTerms(controller);
        fillRegistration(login, "Alex", "Demo", "demo@example.com", "2580");
        click(login, R.id.btnRegister);
        waitForDialogText("This Email Address is already registered.");
        clickDialogButton("OK");
        fillRegistration(login, "Sam", "Rider", "sam@example.com", "2468");
        click(login, R.id.btnRegister);
        clickDialogButton("Create Profile");
        clickDialogButton("No");
        assertEquals("Sam Rider", signedInUser(nextActivity(BookRideActivity.class)));
    }

    @Test
    public void forgottenPasswordIsReplacedByAMailedOne() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etEmailUser, "demo@example.com");
        click(login, R.id.tvForgot);
        ResetPasswordActivity reset = nextActivity(ResetPasswordActivity.class);
        assertEquals("demo@example.com", ((TextView) reset.findViewById(R.id.etResetEmail)).getText().toString());
        click(reset, R.id.btnResetPassword);
        waitForDialogText("A temporary password was sent to demo@example.com.");
        clickDialogButton("OK");
        assertTrue(reset.isFinishing());
        Store.Mail mail = lastMail();
        assertEquals("demo@example.com", mail.to());
        Matcher password = Pattern.compile("temporary password is (\\S+)").matcher(mail.body());
        assertTrue(password.find());
        signIn("demo@example.com", password.group(1), BookRideActivity.class);
        // A temporary password must be changed.
        nextActivity(ChangePasswordActivity.class);
    }

    @Test
    public void changedPasswordReplacesTheOldOne() {
        openDrawerItem(signIn("demo@example.com", "Demo1234", BookRideActivity.class), 6);
        SettingsActivity settings = nextActivity(SettingsActivity.class);
        ListView rows = settings.findViewById(R.id.my_info_list);
        rows.getAdapter().getView(1, null, rows).performClick();
        ChangePasswordActivity change = nextActivity(ChangePasswordActivity.class);
        type(change, R.id.etOldPassword, "Demo0000");
        type(change, R.id.etNewPassword, "Better5678");
        click(change, R.id.btnChangePassword);
        waitForDialogText("The current password is not correct.");
        clickDialogButton("OK");
        type(change, R.id.etOldPassword, "Demo1234");
        click(change, R.id.btnChangePassword);
        waitForDialogText("Your password was changed.");
        clickDialogButton("OK");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etEmailUser, "demo@example.com");
        type(login, R.id.etPasswordUser, "Demo1234");
        click(login, R.id.btnSignIn);
        waitForDialogText("Email Address and/or Passcode are invalid.");
        clickDialogButton("OK");
        signIn("demo@example.com", "Better5678", BookRideActivity.class);
    }

    /** Opens the registration form and reads and accepts the terms, which it asks for first. */
    private static void acceptTerms(ActivityController<LoginActivity> controller) {
        AppUtils.isOfflineMode = false; // not accepted yet since the app started
        LoginActivity login = controller.get();
        waitUntil("the terms row", () -> login.findViewById(R.id.llTermsAndConditions).getVisibility() == View.VISIBLE);
        click(login, R.id.btnRegisterNewUser);
        click(login, R.id.btnRegister);
        TermsAndConditionsActivity terms = nextActivity(TermsAndConditionsActivity.class);
        assertTrue(shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl().startsWith("data:text/html,<h3>Terms"));
        waitForDialogText("To register,  you must accept the Terms & Conditions...");
        clickDialogButton("OK");
        click(terms, R.id.btnAccept);
        controller.pause().resume();
    }

    private static void fillRegistration(LoginActivity login, String first, String last, String email, String pin) {
        type(login, R.id.etFirstNameReg, first);
        type(login, R.id.etLastNameReg, last);
        type(login, R.id.etEmailUserReg, email);
        type(login, R.id.etPasswordUserReg, pin);
        type(login, R.id.etPhoneReg, "212-555-0199");
    }

    private static Store.Mail lastMail() {
        List<Store.Mail> outbox = server.backend().outbox();
        return outbox.get(outbox.size() - 1);
    }
}
