/*
 * Handles the Login Screen button of the generic biometric error dialog by starting LoginActivity
 * from the fragment's activity and then finishing that activity.
 */
package app.booking;

import android.content.DialogInterface;
import android.content.Intent;

import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.mylimo.R;

class BiometricErrorLoginListener implements DialogInterface.OnClickListener {

    final AutoLoginBiometricErrorRunnable errorRunnable;

    BiometricErrorLoginListener(AutoLoginBiometricErrorRunnable errorRunnable) {
        this.errorRunnable = errorRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        errorRunnable.callback.listener.fragment.getActivity().getSharedPreferences("PREFS_FILE" + errorRunnable.callback.listener.fragment.getString(R.string.app_name), 0);
        errorRunnable.callback.listener.fragment.getActivity().startActivity(new Intent(errorRunnable.callback.listener.fragment.getActivity(), LoginActivity.class));
        // Finishing after the start keeps back from returning to the auto-login screen.
        errorRunnable.callback.listener.fragment.getActivity().finish();

    }
}
