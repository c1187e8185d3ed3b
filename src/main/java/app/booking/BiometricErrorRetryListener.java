package app.booking;

import android.content.DialogInterface;

class BiometricErrorRetryListener implements DialogInterface.OnClickListener {

    final BiometricErrorRunnable errorRunnable;

    BiometricErrorRetryListener(BiometricErrorRunnable errorRunnable) {
        this.errorRunnable = errorRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        try {
            dialog.dismiss();

        } catch (Exception ignored) {
        }

        // Same retry path as the timeout dialog: a long click on the message view.
        errorRunnable.callback.listener.fragment.messageView.performLongClick();
    }
}
