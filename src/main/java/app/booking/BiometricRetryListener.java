package app.booking;

import android.content.DialogInterface;

class BiometricRetryListener implements DialogInterface.OnClickListener {

    final BiometricNoEntryRunnable noEntryRunnable;

    BiometricRetryListener(BiometricNoEntryRunnable noEntryRunnable) {
        this.noEntryRunnable = noEntryRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        try {
            dialog.dismiss();

        } catch (Exception ignored) {
        }

        // Retry taps the message view again, which shows the biometric prompt anew.
        noEntryRunnable.callback.listener.fragment.messageView.performClick();
    }
}
