/*
 * Handles Try Again on the generic biometric error dialog by closing it and tapping the message
 * view again.
 */
package app.booking;

import android.content.DialogInterface;

class BiometricErrorRetryListener implements DialogInterface.OnClickListener {

    final AutoLoginBiometricErrorRunnable errorRunnable;

    BiometricErrorRetryListener(AutoLoginBiometricErrorRunnable errorRunnable) {
        this.errorRunnable = errorRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // A failure to dismiss is ignored so the retry tap still happens.
        try {
            dialog.dismiss();

        } catch (Exception ignored) {
        }

        // Retry taps the message view again, which shows the biometric prompt anew.
        errorRunnable.callback.listener.fragment.messageView.performClick();
    }
}
