package app.booking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.config.PaymentTypeLookup;
import app.ride.model.DisplayOption;

import com.tornelix.mylimo.R;

import java.util.ArrayList;

/**
 * Lists the "pay with" options and reports the one picked. The argument "position" marks the
 * option currently chosen.
 */
public class PaymentMethodDialog extends DialogFragment {

	public interface PaymentMethodListener {
		void onPaymentMethodSelected(int id, int type, String name, boolean isCreditCard);
	}

	private PaymentMethodListener listener;

	public PaymentMethodDialog() {
	}

	public PaymentMethodDialog(PaymentMethodListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ArrayList<DisplayOption> options = PaymentTypeLookup.getPaymentTypes(getActivity());
		String[] names = new String[options.size()];
		for (int i = 0; i < options.size(); i++) {
			names[i] = options.get(i).getCode();
		}
		int position = getArguments() != null ? getArguments().getInt("position", 0) : 0;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.select_payment_method);
		builder.setSingleChoiceItems(names, position, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The option's quantity is its payment type id, which also serves as the method id.
				DisplayOption option = options.get(which);
				// A dialog that the system recreated has no listener.
				if (listener != null) {
					listener.onPaymentMethodSelected(option.getQuantity(), option.getQuantity(), option.getCode(),
							option.getQuantity() == PaymentTypeLookup.getCreditCardId(getActivity()));
				}
				dismiss();
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, null);
		return builder.create();
	}
}
