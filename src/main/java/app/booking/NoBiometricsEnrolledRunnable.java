/*
 * Shown on the UI thread when the prompt reports no enrolled biometrics; the single-button dialog
 * offers no retry, and its button goes through NoBiometricsLoginListener to LoginActivity.
 */
package app.booking;

import com.tornelix.gw.utils.AppUtils;

class NoBiometricsEnrolledRunnable implements Runnable {

    final AutoLoginBiometricCallback callback;

    NoBiometricsEnrolledRunnable(AutoLoginBiometricCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {

        AppUtils.showMessageDialog(callback.listener.fragment.getActivity(), "Login Error", "No Biometrics enrolled. Go to your device Settings and register for " +
                "Face or Touch ID to use this feature.", new NoBiometricsLoginListener(this));
    }
}
