/*
 * Handles the only button of the no-enrollment dialog: it starts LoginActivity from the fragment's
 * activity and then finishes that activity, so the user continues with the manual login instead of
 * the biometric one.
 */
package app.booking;

import android.content.DialogInterface;
import android.content.Intent;

import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.mylimo.R;

class NoBiometricsLoginListener implements DialogInterface.OnClickListener {

    final NoBiometricsEnrolledRunnable enrolledRunnable;

    NoBiometricsLoginListener(NoBiometricsEnrolledRunnable enrolledRunnable) {
        this.enrolledRunnable = enrolledRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        enrolledRunnable.callback.listener.fragment.getActivity().getSharedPreferences("PREFS_FILE" + enrolledRunnable.callback.listener.fragment.getString(R.string.app_name), 0);
        enrolledRunnable.callback.listener.fragment.getActivity().startActivity(new Intent(enrolledRunnable.callback.listener.fragment.getActivity(), LoginActivity.class));
        enrolledRunnable.callback.listener.fragment.getActivity().finish();
    }
}
