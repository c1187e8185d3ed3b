/*
 * Decides from saved preferences how the app leaves the splash screen. With no saved session token
 * it opens LoginActivity. Otherwise it shows a biometric prompt, logs in directly through
 * SplashFragment.requestLogin, or calls redirectToLogin. It runs on the UI thread, posted by
 * LaunchTimerTask, and hands biometric results to BiometricCallback.
 */
package app.booking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.mylimo.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class LoginCheckRunnable implements Runnable {

    final LaunchTimerTask timerTask;

    LoginCheckRunnable(LaunchTimerTask l) {
        timerTask = l;
    }

    @Override
    public void run() {
        SharedPreferences settings = timerTask.fragment.getActivity().getSharedPreferences("PREFS_FILE" + timerTask.fragment.getString(R.string.app_name), Context.MODE_PRIVATE);
        String savedBearerToken = settings.getString("SESSION_TOKEN", "");
        String savedPIN = settings.getString("PIN", "");
        boolean savedBioAuth = settings.getBoolean("CAN_LOGIN_WIHOUT_PIN", false);
        // A missing SIGN_IN_METHOD reads as 0, which matches no branch below, so a saved token
        // with no method leads to redirectToLogin.
        int signInMethod = settings.getInt("SIGN_IN_METHOD", 0);
        // AppUtils.canLoginWithoutPin is set from CAN_LOGIN_WIHOUT_PIN, keeping that key's spelling, and
        // it gates sign-in method 1 below.
        AppUtils.canLoginWithoutPin = savedBioAuth;

        if (!savedBearerToken.isEmpty()) {
            // sign-in methods 2 and 3 allow biometric login
            if (settings.getBoolean("CAN_LOGIN_WITH_BIOMETRY", false) && (signInMethod == 2 || signInMethod == 3)) {
                // BiometricPrompt delivers its callbacks on this single-thread executor rather
                // than on the UI thread, which is why BiometricCallback posts its work with
                // runOnUiThread.
                ExecutorService newExecutor = Executors.newSingleThreadExecutor();
                FragmentActivity activity = timerTask.fragment.getActivity();
                final BiometricPrompt myBiometricPrompt = new BiometricPrompt(activity, newExecutor, new BiometricCallback(this, savedBearerToken, savedPIN));
                BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder();
                promptBuilder.setTitle("Biometric Authentication");
                promptBuilder.setSubtitle("Biometric ID for \"" + timerTask.fragment.getResources().getString(R.string.app_name) + "\"");
                promptBuilder.setDescription("Sign in to manage your rides.");
                promptBuilder.setNegativeButtonText("Cancel");
                BiometricPrompt.PromptInfo promptInfo = promptBuilder.build();
                myBiometricPrompt.authenticate(promptInfo);

            } else if (signInMethod == 1 && AppUtils.canLoginWithoutPin) {
                // Reached when biometry is off or the method is not 2 or 3. For example, method 1
                // with CAN_LOGIN_WIHOUT_PIN true logs in at once, while method 3 with biometry off
                // falls through to redirectToLogin.
                timerTask.fragment.requestLogin(savedBearerToken, savedPIN);
            } else {
                timerTask.fragment.redirectToLogin();
            }
        } else {
            // An empty token goes straight to LoginActivity without FLAG_ACTIVITY_CLEAR_TOP,
            // unlike redirectToLogin, and finishes the splash activity.
            Intent loginIntent = new Intent(timerTask.fragment.getActivity(),
                    LoginActivity.class);
            timerTask.fragment.getActivity().startActivity(loginIntent);
            timerTask.fragment.getActivity().finish();
        }
    }
}
