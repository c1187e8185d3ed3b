/*
 * Lists Record options as shuttle or share choice rows with a title, an optional label, passenger
 * and bag counts and, in price display mode 3, an hourly rate and minimum hours. The serviceType
 * given at construction does two jobs: labels show only when it is "Shuttle/Share", and the row
 * whose getName() equals it gets the orange highlight. Rows are appended through addOption and
 * bound in getView through a ShuttleOptionHolder cached on the recycled view.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ride.model.Record;

import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

import java.util.ArrayList;

public class ShuttleOptionAdapter extends BaseAdapter{
	private ArrayList<Record> options =null;
	private LayoutInflater inflater = null;
	/**
	 * Must not be null once a row with a label is bound, since getView calls equals on it.
	 */
	private String serviceType = null;
	Context context = null;
	public ShuttleOptionAdapter(Context ctx, String serviceType){
		options = new ArrayList<Record>();
		this.context = ctx;
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ctx.getSharedPreferences("PREFS_FILE"+ctx.getString(R.string.app_name), Context.MODE_PRIVATE);
		this.serviceType = serviceType;
	}
	/**
	 * Appends one option and asks the list to redraw; call order is display order.
	 */
	public void addOption(Record option){
		this.options.add(option);
		notifyDataSetChanged();
	}
	@Override
	public Record getItem(int location) {
		return this.options.get(location); // get from existing Entries
	}
	@Override
	public int getCount() {
		return this.options.size();
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShuttleOptionHolder viewHolder;
		

		// First use inflates the row and caches its views on the tag; recycled rows read them
		// back, so each view set below keeps its old state unless it is set again.
		if(convertView==null){
			viewHolder = new ShuttleOptionHolder();
			convertView = inflater.inflate(R.layout.item_shuttleshare_option, null);
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
			viewHolder.descriptionView = (TextView) convertView.findViewById(R.id.tvDescription);
			viewHolder.maxPassengersView = (TextView) convertView.findViewById(R.id.tvMaxPassengers);
			viewHolder.maxBagsView = (TextView) convertView.findViewById(R.id.tvMaxBags);
			viewHolder.minHoursView = (TextView) convertView.findViewById(R.id.tvMinHours);
			viewHolder.hourlyRateView = (TextView) convertView.findViewById(R.id.tvHourlyRate);
			viewHolder.bagsLogoView = (ImageView) convertView.findViewById(R.id.ivBagsLogo);
			viewHolder.passengersLogoView = (ImageView) convertView.findViewById(R.id.ivPassengersLogo);
			viewHolder.mainLayout = (LinearLayout) convertView.findViewById(R.id.llMain);
			viewHolder.hourlyRateLayout = (LinearLayout) convertView.findViewById(R.id.llHourlyRate);
			viewHolder.passengersAndBagsLayout = (LinearLayout) convertView.findViewById(R.id.llMaxPassengersAndBags);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ShuttleOptionHolder)convertView.getTag();
		}
		Record option = options.get(position);
		// The mode is read on every bind. Only mode 3 fills the hourly fields; any other mode
		// hides the hourly and passenger/bag layouts outright.
		if(SessionManager.getInstance(context).getPriceDisplayMode() == 3)
		{
			// An empty header or the zero placeholder " 0.00/hr" hides the hourly view; the "n/a"
			// text set in that case is not visible.
			if(!option.header.isEmpty() && !option.header.equals(" 0.00/hr"))
			{
				viewHolder.hourlyRateView.setText(option.header);
				viewHolder.hourlyRateView.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.hourlyRateView.setText("n/a");
				viewHolder.hourlyRateView.setVisibility(View.GONE);
			}
			// The minimum-hours line is hidden for empty text or the placeholder "0 hour minimum".
			if(!option.footer.isEmpty() && !option.footer.equals("0 hour minimum"))
			{
				viewHolder.minHoursView.setText(option.footer);
				viewHolder.minHoursView.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.minHoursView.setText("");
				viewHolder.minHoursView.setVisibility(View.GONE);
			}
		}
		else
		{
			
			viewHolder.hourlyRateLayout.setVisibility(View.GONE);
			viewHolder.passengersAndBagsLayout.setVisibility(View.GONE);
		}
		
		// A null or empty code leaves the title view untouched.
		if(option.getCode() != null && !option.getCode().isEmpty())
		{
			viewHolder.titleView.setVisibility(View.VISIBLE);
			viewHolder.titleView.setText(option.getCode());
		}
		// Labels appear only when the adapter was built for "Shuttle/Share"; any other service
		// type hides them even when a record has one.
		if(option.getLabel() != null && !option.getLabel().isEmpty() && serviceType.equals("Shuttle/Share"))
		{
			viewHolder.descriptionView.setVisibility(View.VISIBLE);
			viewHolder.descriptionView.setText(option.getLabel());
		}
		else
		{
			viewHolder.descriptionView.setVisibility(View.GONE);
		}
		// version is shown as the passenger count and priority as the bag count; a value of 1 or
		// less hides both icon and number. For example, version 4 shows "4" by the passenger icon,
		// while version 1 hides both.
		if(option.version>1){
			viewHolder.passengersLogoView.setVisibility(View.VISIBLE);
			viewHolder.maxPassengersView.setVisibility(View.VISIBLE);
			viewHolder.maxPassengersView.setText(String.valueOf(option.version));
		}else{
			viewHolder.passengersLogoView.setVisibility(View.GONE);
			viewHolder.maxPassengersView.setVisibility(View.GONE);
			viewHolder.maxPassengersView.setText("");
		}
		if(option.priority>1){
			viewHolder.bagsLogoView.setVisibility(View.VISIBLE);
			viewHolder.maxBagsView.setVisibility(View.VISIBLE);
			viewHolder.maxBagsView.setText(String.valueOf(option.priority));
		}
		else
		{
			viewHolder.bagsLogoView.setVisibility(View.GONE);
			viewHolder.maxBagsView.setVisibility(View.GONE);
			viewHolder.maxBagsView.setText("");
		}
		// The row whose name equals serviceType gets the orange background and every other row the
		// white one. Setting it on every bind keeps a recycled row from carrying an earlier
		// highlight.
		if(options.get(position).getName().equals(serviceType))
		{
			viewHolder.mainLayout.setBackground(context.getResources().getDrawable(R.drawable.rounded_orange_button_press));
		}
		else
		{
			viewHolder.mainLayout.setBackground(context.getResources().getDrawable(R.drawable.rounded_white_button_press));
		}
		return convertView;
	}
	
	/**
	 * Holds one row's child views so findViewById runs only on inflation.
	 */
	public class ShuttleOptionHolder {
		public TextView titleView; //name
		public TextView descriptionView; //caption
		public TextView maxPassengersView; //max passengers
		public TextView maxBagsView; //max bags
		public TextView hourlyRateView; //hourly rate
		public TextView minHoursView; //hour minimum
		public ImageView passengersLogoView; //passenger icon
		public ImageView bagsLogoView; //bags icon
		public LinearLayout mainLayout; //main layout
		public LinearLayout hourlyRateLayout; //hourly rate layout
		public LinearLayout passengersAndBagsLayout; // max passengers & bags layout
	}
}
