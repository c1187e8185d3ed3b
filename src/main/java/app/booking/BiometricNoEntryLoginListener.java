/*
 * Handles the Login Screen button of the timeout dialog, shown when no biometric entry was
 * detected, by starting LoginActivity and then finishing the fragment's activity.
 */
package app.booking;

import android.content.DialogInterface;
import android.content.Intent;

import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.mylimo.R;

class BiometricNoEntryLoginListener implements DialogInterface.OnClickListener {

    final BiometricNoEntryRunnable noEntryRunnable;

    BiometricNoEntryLoginListener(BiometricNoEntryRunnable noEntryRunnable) {
        this.noEntryRunnable = noEntryRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        noEntryRunnable.callback.listener.fragment.getActivity().getSharedPreferences("PREFS_FILE" + noEntryRunnable.callback.listener.fragment.getString(R.string.app_name), 0);
        noEntryRunnable.callback.listener.fragment.getActivity().startActivity(new Intent(noEntryRunnable.callback.listener.fragment.getActivity(), LoginActivity.class));
        // The auto-login activity is closed only after LoginActivity has been started, so back
        // does not lead to it.
        noEntryRunnable.callback.listener.fragment.getActivity().finish();

    }
}
