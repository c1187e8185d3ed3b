/*
 * Used when the biometric prompt reports ERROR_TIMEOUT: a dialog on the UI thread whose button
 * leads to login through NoEntryClickListener.
 */
package app.booking;

import com.tornelix.gw.utils.AppUtils;

class NoEntryRunnable implements Runnable {

    final BiometricCallback biometricCallback;

    NoEntryRunnable(BiometricCallback b) {
        biometricCallback = b;
    }

    @Override
    public void run() {
        AppUtils.showMessageDialog(biometricCallback.loginCheckRunnable.timerTask.fragment.getActivity(), "Login Error", "No Biometric entry was detected.", new NoEntryClickListener(this));

    }

}
