/*
 * Handles the button of the generic biometric error dialog by leaving the splash flow for the
 * login screen.
 */
package app.booking;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.mylimo.R;

class BiometricErrorClickListener implements DialogInterface.OnClickListener {

    final BiometricErrorRunnable biometricErrorRunnable;

    BiometricErrorClickListener(BiometricErrorRunnable n) {
        biometricErrorRunnable = n;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is never read, so any button does the same thing. SplashFragment is
        // reached by walking back through the runnable, the callback, the login check and the
        // timer task.
        biometricErrorRunnable.biometricCallback.loginCheckRunnable.timerTask.fragment.getActivity().getSharedPreferences("PREFS_FILE" + biometricErrorRunnable.biometricCallback.loginCheckRunnable.timerTask.fragment.getString(R.string.app_name), Context.MODE_PRIVATE);
        biometricErrorRunnable.biometricCallback.loginCheckRunnable.timerTask.fragment.getActivity().startActivity(new Intent(biometricErrorRunnable.biometricCallback.loginCheckRunnable.timerTask.fragment.getActivity(), LoginActivity.class));
        // Finishing the host activity after startActivity leaves LoginActivity as the screen on
        // top.
        biometricErrorRunnable.biometricCallback.loginCheckRunnable.timerTask.fragment.getActivity().finish();
    }
}
