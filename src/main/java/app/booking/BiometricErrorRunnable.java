/*
 * Shows the generic login error dialog on the UI thread, for any error code other than timeout, no
 * enrolment or the Cancel button.
 */
package app.booking;

import com.tornelix.gw.utils.AppUtils;

class BiometricErrorRunnable implements Runnable {

    final BiometricCallback biometricCallback;

    BiometricErrorRunnable(BiometricCallback b) {
        biometricCallback = b;
    }

    @Override
    public void run() {
        AppUtils.showMessageDialog(biometricCallback.loginCheckRunnable.timerTask.fragment.getActivity(), "Login Error", "Error with Biometrics.", new BiometricErrorClickListener(this));

    }

}
