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

        // Retry goes through a long click on the message view, not through the tap handler.
        noEntryRunnable.callback.listener.fragment.messageView.performLongClick();
    }
}
