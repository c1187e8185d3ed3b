/*
 * Closes the biometric timeout dialog by opening LoginActivity and finishing the activity that
 * hosts SplashFragment.
 */
package app.booking;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.mylimo.R;

class NoEntryClickListener implements DialogInterface.OnClickListener {

    final NoEntryRunnable noEntryRunnable;

    NoEntryClickListener(NoEntryRunnable n) {
        noEntryRunnable = n;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        noEntryRunnable.biometricCallback.loginCheckRunnable.timerTask.fragment.getActivity().getSharedPreferences("PREFS_FILE" + noEntryRunnable.biometricCallback.loginCheckRunnable.timerTask.fragment.getString(R.string.app_name), Context.MODE_PRIVATE);
        noEntryRunnable.biometricCallback.loginCheckRunnable.timerTask.fragment.getActivity().startActivity(new Intent(noEntryRunnable.biometricCallback.loginCheckRunnable.timerTask.fragment.getActivity(), LoginActivity.class));
        // The which argument is never read, so any dialog button leaves through this same path.
        noEntryRunnable.biometricCallback.loginCheckRunnable.timerTask.fragment.getActivity().finish();
    }
}
