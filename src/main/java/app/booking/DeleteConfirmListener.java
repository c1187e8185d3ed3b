/*
 * Runs when the delete confirmation is accepted: it asks the fragment to delete the payment method
 * whose ID sits at the chosen index, then dismisses the list dialog.
 */
package app.booking;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final PaymentDeleteListener listener;
    final DialogInterface dialog;

    DeleteConfirmListener(PaymentDeleteListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The index comes from the list pick, so methodIds must keep the same order as the
        // dialog's labels.
        listener.fragment.deletePaymentMethod(
                listener.fragment.methodIds.get(listener.selectedIndex));
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }
}
