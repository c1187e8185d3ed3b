/*
 * Reacts to a pick in the delete dialog's payment method list by storing the picked position and
 * showing an OK/Cancel confirmation. The OK handler later reads that position together with the
 * fragment's methodIds to delete the method.
 */
package app.booking;

import android.content.DialogInterface;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.mylimo.R;

class PaymentDeleteListener implements DialogInterface.OnClickListener {

    final PaymentMethodsFragment fragment;
    int selectedIndex;

    PaymentDeleteListener(PaymentMethodsFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(final DialogInterface dialog, int whichButton) {

        // For a single-choice list, whichButton is the tapped item's position, for example 2 for
        // the third label, which lines up with methodIds.
        selectedIndex = whichButton;
        AppUtils.showOkCancelDialog(fragment.getActivity(),
                fragment.getString(R.string.delete_payment_confirmation),
                new DeleteConfirmListener(this, dialog),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //User pressed cancel
                        dialog.cancel();
                    }
                });
    }
}
