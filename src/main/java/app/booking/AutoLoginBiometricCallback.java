/*
 * Turns biometric prompt outcomes into main-thread work for one auto-login attempt, holding the
 * listener, reference number and PIN for the Runnables it creates. A recognised biometric starts
 * the fragment's automatic login with those values, while a failed match is only logged because
 * the prompt itself stays open for another try.
 */
package app.booking;

import android.util.Log;

import androidx.biometric.BiometricPrompt;

class AutoLoginBiometricCallback extends BiometricPrompt.AuthenticationCallback {

    final LoginClickListener listener;
    final String referenceNumber;
    final String pin;

    AutoLoginBiometricCallback(LoginClickListener listener, String referenceNumber, String pin) {
        this.listener = listener;
        this.referenceNumber = referenceNumber;
        this.pin = pin;
    }

    /**
     * Cancel on the prompt arrives here as ERROR_NEGATIVE_BUTTON and posts no dialog; every other
     * error code posts one of three dialogs.
     */
    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {

        super.onAuthenticationError(errorCode, errString);

        //Depending on which error code we get, show a custom AlertDialog
        //with a message indicating the error
        if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {

            Log.d("Biometry", "An unrecoverable error occurred");
            Log.d("Biometry", errorCode + " - " + errString);

            // The prompt calls back on a background executor, so each dialog is posted with
            // runOnUiThread.
            if (errorCode == BiometricPrompt.ERROR_TIMEOUT)
                listener.fragment.getActivity().runOnUiThread(new BiometricNoEntryRunnable(this));

            else if (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS)
                listener.fragment.getActivity().runOnUiThread(new NoBiometricsEnrolledRunnable(this));

            else
                listener.fragment.getActivity().runOnUiThread(new AutoLoginBiometricErrorRunnable(this));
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
        listener.fragment.getActivity().runOnUiThread(new AutoLoginBiometricSuccessRunnable(this));
    }
}
