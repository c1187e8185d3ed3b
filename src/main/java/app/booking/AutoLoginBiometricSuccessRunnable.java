/*
 * Runs on the UI thread after a recognised biometric, logging in with the reference number and PIN
 * captured when the prompt was built.
 */
package app.booking;

class AutoLoginBiometricSuccessRunnable implements Runnable {

    final AutoLoginBiometricCallback callback;

    AutoLoginBiometricSuccessRunnable(AutoLoginBiometricCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {

        callback.listener.fragment.startAutoLogin(callback.referenceNumber, callback.pin);
    }
}
