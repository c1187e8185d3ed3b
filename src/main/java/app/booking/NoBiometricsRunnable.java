/*
 * Used when BiometricPrompt reports ERROR_NO_BIOMETRICS: posts a dialog on the UI thread asking
 * the user to enrol, and its button leads to login through NoBiometricsClickListener.
 */
package app.booking;

import com.tornelix.gw.utils.AppUtils;

class NoBiometricsRunnable implements Runnable {

    final BiometricCallback biometricCallback;

    NoBiometricsRunnable(BiometricCallback b) {
        biometricCallback = b;
    }

    @Override
    public void run() {
        AppUtils.showMessageDialog(biometricCallback.loginCheckRunnable.timerTask.fragment.getActivity(), "Login Error", "No Biometrics enrolled. Go to your device Settings and register for Face or Touch ID to use this feature.", new NoBiometricsClickListener(this));

    }

}
