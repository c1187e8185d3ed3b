package app.booking;

import com.tornelix.gw.utils.AppUtils;

/**
 * Covers every biometric error other than Cancel, timeout and no enrolment.
 */
class BiometricErrorRunnable implements Runnable {

    final BiometricCallback callback;

    BiometricErrorRunnable(BiometricCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {

        AppUtils.showDialogWithButtons(callback.listener.fragment.n(), "Login Error", "Error with Biometrics.", "Try Again",
                "Login Screen", new BiometricErrorRetryListener(this), new BiometricErrorLoginListener(this));
    }
}
