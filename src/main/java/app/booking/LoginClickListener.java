/*
 * Chooses, on each tap of the auto-login message, how to sign in from values saved in preferences.
 * With biometry allowed and sign-in method 2 or 3 it opens a biometric prompt whose callback
 * carries the stored reference number and PIN; otherwise method 1 or the PIN-free flag logs in at
 * once, and anything else goes to LoginActivity.
 */
package app.booking;

import android.content.SharedPreferences;
import android.view.View;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.tornelix.mylimo.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class LoginClickListener implements View.OnClickListener {

    final AutoLoginFragment fragment;

    LoginClickListener(AutoLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {

        SharedPreferences prefs = fragment.getActivity().getSharedPreferences("PREFS_FILE" + fragment.getString(R.string.app_name), 0);

        String referenceNumber = prefs.getString("REFERENCE_NUMBER", "");

        String pin = prefs.getString("PIN", "");

        boolean canLoginWithoutPin = prefs.getBoolean("CAN_LOGIN_WIHOUT_PIN", false);

        int accountLinkType = prefs.getInt("SIGN_IN_METHOD", 0);

        // Biometry is checked first, so when it applies the PIN-free flag is ignored; biometry
        // with method 1 falls through to the direct login.
        if (prefs.getBoolean("CAN_LOGIN_WITH_BIOMETRY", false) && (accountLinkType == 2 || accountLinkType == 3)) { //trigger fingerprint here

            // Prompt callbacks run on this background thread, so AutoLoginBiometricCallback posts
            // UI work to the main thread.
            ExecutorService newExecutor = Executors.newSingleThreadExecutor();
            FragmentActivity activity = fragment.getActivity();

            final BiometricPrompt myBiometricPrompt = new BiometricPrompt(activity, newExecutor, new AutoLoginBiometricCallback(this, referenceNumber, pin));
            final BiometricPrompt.PromptInfo.Builder promptInfo = new BiometricPrompt.PromptInfo.Builder();

            promptInfo.setTitle("Biometric Authentication");
            promptInfo.setSubtitle("Biometric ID for \"" + fragment.getResources().getString(R.string.app_name) + "\"");
            promptInfo.setDescription("Sign in to manage your rides.");
            // A negative button text is required when no device credential is allowed; pressing
            // Cancel ends in ERROR_NEGATIVE_BUTTON, which the callback skips.
            promptInfo.setNegativeButtonText("Cancel");

            myBiometricPrompt.authenticate(promptInfo.build());

        } else if ((accountLinkType == 1 || canLoginWithoutPin)) {

            fragment.startAutoLogin(referenceNumber, pin);
        } else
            fragment.redirectToLogin();
    }
}
