/*
 * Runs on the UI thread after a recognised biometric, and logs in with the session token and PIN
 * held by the callback.
 */
package app.booking;

class BiometricSuccessRunnable implements Runnable {

    final BiometricCallback biometricCallback;

    BiometricSuccessRunnable(BiometricCallback b) {
        biometricCallback = b;
    }

    @Override
    public void run() {
        biometricCallback.loginCheckRunnable.timerTask.fragment.requestLogin(biometricCallback.sessionToken, biometricCallback.pin);
    }
}
