/*
 * Receives the outcome of the biometric prompt that LoginCheckRunnable starts, and turns it into
 * work on the fragment's activity. Results arrive on the prompt's executor, so each outcome is
 * posted with runOnUiThread. Success starts the saved-token login, while timeout, no enrolment and
 * other errors each show their own dialog that leads to LoginActivity.
 */
package app.booking;

import android.util.Log;

import androidx.biometric.BiometricPrompt;

class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
    /**
     * Back-reference through which the activity and SplashFragment are reached, as
     * loginCheckRunnable.timerTask.fragment.
     */
    final LoginCheckRunnable loginCheckRunnable;
    /**
     * The saved token and PIN read from preferences, passed unchanged to
     * SplashFragment.requestLogin on success.
     */
    final String sessionToken;
    final String pin;

    BiometricCallback(LoginCheckRunnable loginCheckRunnable, String savedBearerToken, String savedPIN) {
        this.loginCheckRunnable = loginCheckRunnable;
        sessionToken = savedBearerToken;
        pin = savedPIN;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        // Pressing the Cancel negative button ends here with no dialog and no navigation.
        if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
            // An unrecoverable error has been encountered and the operation is complete
            // without success.
            Log.d("Biometry", "An unrecoverable error occurred");
            Log.d("Biometry", "" + errorCode + " - " + errString);
            if (errorCode == BiometricPrompt.ERROR_TIMEOUT) {
                loginCheckRunnable.timerTask.fragment.getActivity().runOnUiThread(new NoEntryRunnable(this));
            } else if (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS) {
                loginCheckRunnable.timerTask.fragment.getActivity().runOnUiThread(new NoBiometricsRunnable(this));
            } else {
                loginCheckRunnable.timerTask.fragment.getActivity().runOnUiThread(new BiometricErrorRunnable(this));

            }

        }
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        Log.d("Biometry", "Fingerprint not recognised");
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        Log.d("Biometry", "Fingerprint recognised successfully");
        loginCheckRunnable.timerTask.fragment.getActivity().runOnUiThread(new BiometricSuccessRunnable(this));

    }


}
