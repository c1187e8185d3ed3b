/*
 * Shows the timeout dialog on the UI thread; Try Again goes to BiometricRetryListener, which taps
 * the message view again, and Login Screen to BiometricNoEntryLoginListener.
 */
package app.booking;

import com.tornelix.gw.utils.AppUtils;

class BiometricNoEntryRunnable implements Runnable {

    final AutoLoginBiometricCallback callback;

    BiometricNoEntryRunnable(AutoLoginBiometricCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {

        AppUtils.showDialogWithButtons(callback.listener.fragment.getActivity(), "Login Error", "No Biometric entry was detected.", "Try Again",
                "Login Screen", new BiometricRetryListener(this), new BiometricNoEntryLoginListener(this));
    }
}
