/*
 * Shows saved payment entries in a spinner-style list, one row per PageLayout with a radio icon,
 * the payment type name, the card expiry and a masked card number. addPayment collects the rows
 * and tracks which one is selected. getView and getDropDownView both go through bindView and
 * differ only in the layout size given to the type text. The holder and the view being returned
 * live in fields, so each bindView call overwrites them.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.PaymentTypeLookup;
import app.ride.model.PageLayout;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.mylimo.R;

import java.util.ArrayList;

public class PaymentMethodAdapter extends ArrayAdapter<PageLayout> {

	private LayoutInflater inflater = null;
	/**
	 * Starts at 0, so the first row shows as selected until a default payment is added.
	 */
	private int selectedIndex;

	/**
	 * Shared by all rows; holds whichever row was bound last.
	 */
	private PaymentHolder holder = null;

	/**
	 * The rows actually shown: getItem and getCount read this list, not the ArrayAdapter's own.
	 */
	private ArrayList<PageLayout> payments = null;
	private View currentView = null;
	/**
	 * Rows are inflated from this resource here, not by ArrayAdapter.
	 */
	private int layoutRes = 0;

	public PaymentMethodAdapter(Context context, int res)
	{
		super(context, res);
		this.payments = new ArrayList<PageLayout>();
		this.inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutRes = res;
	}
	/**
	 * The last default payment added becomes selectedIndex. For example, adding non-default, default,
	 * default leaves index 2.
	 */
	public void addPayment(PageLayout payment)
	{
		this.payments.add(payment);
		if(payment.isDefault()){
			selectedIndex = this.payments.size()-1;
		}
		notifyDataSetChanged();
	}
	public View bindView(int position,View convertView, ViewGroup parent,boolean dropdown){
		this.currentView = convertView;

		// A NullPointerException anywhere in binding, such as from a child view the layout lacks,
		// is swallowed and the partly bound view is still returned.
		try{
			if(convertView==null){
				holder = new PaymentHolder();
				this.currentView = this.inflater.inflate(this.layoutRes, null);

				holder.paymentTypeView = (TextView) this.currentView.findViewById(R.id.tvPaymentType);
				holder.paymentDetailsView = (TextView) this.currentView.findViewById(R.id.tvPaymentTypeDetails);
				holder.expDateView = (TextView) this.currentView.findViewById(R.id.tvExpDate);
				holder.radioView = (ImageView) this.currentView.findViewById(R.id.ivRadio);
				this.currentView.setTag(holder);
			}else{
				holder = (PaymentHolder)convertView.getTag();
			}
			// Only the row at selectedIndex gets the active radio image; every other row is reset
			// to inactive, which matters for recycled views.
			if(selectedIndex == position)
				holder.radioView.setImageResource(R.drawable.radio_active);
			else
				holder.radioView.setImageResource(R.drawable.radio_not_active);

			LinearLayout.LayoutParams p;
			// getView passes true and gets MATCH_PARENT in both directions; getDropDownView passes
			// false and gets wrap-content width with a raw height of 48 pixels.
			if(dropdown)
				p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			else
				p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 48);
			holder.paymentTypeView.setLayoutParams(p);
			// Concatenating with "" turns the looked-up name into text; a null name shows as
			// "null".
			holder.paymentTypeView.setText(""+PaymentTypeLookup.getPaymentTypeName(this.getContext(), getItem(position).getPaymentMethodType()));
			// Shows the expiry month and year in parentheses. For example, 4 and 27 give "(4/27)".
			holder.expDateView.setText("("+getItem(position).getCreditCardExpMonth()+"/"+getItem(position).getCreditCardExpYear()+")");
			// A card number shorter than four characters throws here. The catch then shows only the card
			// type name and " ***". For example, number "ABCDEFGH" gives the card type name then "
			// ***EFGH".
			try{
				// card type followed by the last four characters of the number
				holder.paymentDetailsView.setText(AppUtils.getCardTypeName(getItem(position).getCreditCardType())	
						+" ***"+getItem(position).getCreditCardNumber().charAt(getItem(position).getCreditCardNumber().length()-4)
						+getItem(position).getCreditCardNumber().charAt(getItem(position).getCreditCardNumber().length()-3)
						+getItem(position).getCreditCardNumber().charAt(getItem(position).getCreditCardNumber().length()-2)
						+getItem(position).getCreditCardNumber().charAt(getItem(position).getCreditCardNumber().length()-1));
			}catch(Exception ex)
			{
				try{
					holder.paymentDetailsView.setText(AppUtils.getCardTypeName(getItem(position).getCreditCardType()) +" ***");
				}catch(NullPointerException ex2){}
			}
		}catch(NullPointerException ex){

		}
		// Returns the newly inflated view, or the passed-in view when one was recycled.
		return this.currentView;
	}
	@Override
	public PageLayout getItem(int location) {
		return this.payments.get(location); 
	}
	@Override
	public int getCount() {
		return payments.size();
	}
	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		return bindView(position, convertView, parent,false);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent,true);
	}
	public class PaymentHolder{
		public TextView paymentTypeView; //name
		public TextView paymentDetailsView; //caption
		public ImageView radioView; //selection radio
		public TextView expDateView; //ex date
	}
}
