/*
 * Shows the generic biometric error dialog on the UI thread; Try Again goes to
 * BiometricErrorRetryListener and Login Screen to BiometricErrorLoginListener, both reaching the
 * fragment through this Runnable.
 */
package app.booking;

import com.tornelix.gw.utils.AppUtils;

class AutoLoginBiometricErrorRunnable implements Runnable {

    final AutoLoginBiometricCallback callback;

    AutoLoginBiometricErrorRunnable(AutoLoginBiometricCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {

        AppUtils.showDialogWithButtons(callback.listener.fragment.getActivity(), "Login Error", "Error with Biometrics.", "Try Again",
                "Login Screen", new BiometricErrorRetryListener(this), new BiometricErrorLoginListener(this));
    }
}
