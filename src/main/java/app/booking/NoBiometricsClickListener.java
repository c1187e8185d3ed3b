/*
 * Handles the button of the no-enrolment dialog by opening LoginActivity and finishing the splash
 * activity.
 */
package app.booking;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.mylimo.R;

class NoBiometricsClickListener implements DialogInterface.OnClickListener {

    final NoBiometricsRunnable noBiometricsRunnable;

    NoBiometricsClickListener(NoBiometricsRunnable n) {
        noBiometricsRunnable = n;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The pressed button is ignored, so every button gives the same result. SplashFragment is
        // reached back through the runnable, the callback, the login check and the timer task.
        noBiometricsRunnable.biometricCallback.loginCheckRunnable.timerTask.fragment.getActivity().getSharedPreferences("PREFS_FILE" + noBiometricsRunnable.biometricCallback.loginCheckRunnable.timerTask.fragment.getString(R.string.app_name), Context.MODE_PRIVATE);
        noBiometricsRunnable.biometricCallback.loginCheckRunnable.timerTask.fragment.getActivity().startActivity(new Intent(noBiometricsRunnable.biometricCallback.loginCheckRunnable.timerTask.fragment.getActivity(), LoginActivity.class));
        noBiometricsRunnable.biometricCallback.loginCheckRunnable.timerTask.fragment.getActivity().finish();
    }
}
