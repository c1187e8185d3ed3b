/*
 * Fills a list with one row per Record, showing a title, label, passenger and bag counts, a rate
 * line, optional hourly details, a matching ETA and a decoded image. Callers build it with the
 * selected id, a ServiceOption and a list of Destination entries, then feed rows in through
 * addOption. getView binds each row through a VehicleTypeHolder cached on the recycled view. What
 * a row shows depends on the price display mode read from SessionManager on every bind, the
 * provider's show-hourly flag, AppUtils.isLoaded, and whether the row's name equals the selected
 * id.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ride.model.Destination;
import app.ride.model.Record;
import app.ride.model.ServiceOption;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

import java.util.ArrayList;

public class AirlineStore extends BaseAdapter{
	private ArrayList<Record> options =null;
	private LayoutInflater inflater = null;
	/**
	 * Compared against each Record's getName() in getView to show the selected-row marker; null
	 * marks no row, because String.equals(null) is false.
	 */
	private String selectedId = null;
	private ServiceOption sessionState = null;
	Context context = null;
	/**
	 * Kept by reference and scanned on every bind to find the row's ETA, so later changes to this
	 * list show on the next redraw.
	 */
	ArrayList<Destination> etas;
	public AirlineStore(Context ctx, String airlineId, ServiceOption sessionState, ArrayList<Destination> etas){
		options = new ArrayList<Record>();
		this.context = ctx;
		this.sessionState = sessionState;
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ctx.getSharedPreferences("PREFS_FILE"+ctx.getString(R.string.app_name), Context.MODE_PRIVATE);
		this.selectedId = airlineId;
		this.etas = etas;
	}
	/**
	 * Appends one row and asks the list to redraw; call order is display order.
	 */
	public void addOption(Record option){
		this.options.add(option);
		notifyDataSetChanged();
	}
	public void clear(){
		this.options.clear();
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
		// Row position doubles as the id, so an id belongs to a slot rather than to a Record.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VehicleTypeHolder viewHolder;

		// A new row inflates the layout once and caches its child views in a holder set as the
		// tag; a recycled row reads them back. Every view touched below therefore carries the
		// previous row's state unless it is set again here.
		if(convertView==null){
			viewHolder = new VehicleTypeHolder();
			convertView = inflater.inflate(R.layout.item_vehicle_type, null);
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
			viewHolder.descriptionView = (TextView) convertView.findViewById(R.id.tvDescription);
			viewHolder.maxPassengersView = (TextView) convertView.findViewById(R.id.tvMaxPassengers);
			viewHolder.maxBagsView = (TextView) convertView.findViewById(R.id.tvMaxBags);
			viewHolder.minHoursView = (TextView) convertView.findViewById(R.id.tvMinHours);
			viewHolder.hourlyRateView = (TextView) convertView.findViewById(R.id.tvHourlyRate);
			viewHolder.rateView = (TextView) convertView.findViewById(R.id.tvRate);
			viewHolder.etaView = (TextView) convertView.findViewById(R.id.tvVehicleEta);
			viewHolder.vehicleView = (ImageView) convertView.findViewById(R.id.ivVehicle);
			viewHolder.bagsLogoView = (ImageView) convertView.findViewById(R.id.ivBagsLogo);
			viewHolder.passengersLogoView = (ImageView) convertView.findViewById(R.id.ivPassengersLogo);
			LinearLayout parentLayout = (LinearLayout) convertView.findViewById(R.id.llMain);
			viewHolder.vehicleRateLayout = (LinearLayout) convertView.findViewById(R.id.llVehicleRate);
			viewHolder.hourlyRateLayout = (LinearLayout) convertView.findViewById(R.id.llHourlyRate);
			viewHolder.passengersAndBagsLayout = (LinearLayout) convertView.findViewById(R.id.llMaxPassengersAndBags);
			viewHolder.rateProgressBar = (ProgressBar) convertView.findViewById(R.id.pbGetRateProgressBar);
			viewHolder.activatedView = (View) convertView.findViewById(R.id.vActivated);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (VehicleTypeHolder)convertView.getTag();
		}
		Record option = options.get(position);
		// Cleared first because a recycled row may still hold another record's ETA.
		viewHolder.etaView.setText("");
		if(etas != null && !etas.isEmpty())
		{
			// Each Destination whose getPhone() equals the record's code or name writes the ETA;
			// if several match, the last one wins. The same text is stored on the record's tag
			// field.
			for(Destination d : etas){
				if(option.getCode().equals(d.getPhone()) || option.getName().equals(d.getPhone()))
				{
					viewHolder.etaView.setVisibility(View.VISIBLE);
					viewHolder.etaView.setText("ETA " + d.label);
					option.tag = "ETA " + d.label;
				}
			}
		}
		// While AppUtils.isLoaded is true and the caption is still empty, the row shows a gray
		// "Getting rate..." placeholder with a spinner; otherwise the caption is shown and the
		// spinner hidden.
		if(AppUtils.isLoaded && option.caption.isEmpty())
		{
			viewHolder.vehicleRateLayout.setVisibility(View.VISIBLE);
			viewHolder.rateView.setText("Getting rate...");
			viewHolder.rateProgressBar.setVisibility(View.VISIBLE);
			viewHolder.rateView.setTextColor(context.getResources().getColor(R.color.gray));
		}
		else
		{
			viewHolder.rateView.setText(option.caption);
			viewHolder.rateProgressBar.setVisibility(View.GONE);
			// A caption of "n/a" keeps whatever text color the view already has; any other caption
			// turns green.
			if(!option.caption.equals("n/a")) {
				viewHolder.rateView.setTextColor(context.getResources().getColor(R.color.green));
			}
			viewHolder.vehicleRateLayout.setVisibility(View.VISIBLE);
		}
		// Any mode other than 3 hides the hourly and passenger/bag layouts; mode 3 fills the
		// hourly fields per row, and mode 2 also hides the rate line further down.
		int SSOType = SessionManager.getInstance(context).getPriceDisplayMode();
		if(SSOType == 3)
		{
			// An empty header or the zero placeholder " 0.00/hr" hides the hourly view instead of
			// showing it; the footer below does the same for empty text or "0 hour minimum".
			if(!option.header.isEmpty() && !option.header.equals(" 0.00/hr"))
			{
				viewHolder.hourlyRateView.setText(option.header);
				viewHolder.hourlyRateView.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.hourlyRateView.setText("");
				viewHolder.hourlyRateView.setVisibility(View.GONE);
			}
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
		// Runs after the mode-3 block and can override it. The hourly views show when the provider
		// flag is 1, or when caption and header are both empty once trimmed and stripped of "n/a"
		// and "0.00/hr". For example, caption "n/a" with header " 0.00/hr" both reduce to "", so
		// the views become visible. Otherwise mode 0 or a provider flag of 0 hides them.
		if((sessionState.getProvider().getShowHourlyRate()==1) || (option.caption.trim().replace("n/a", "").replace("0.00/hr", "").isEmpty() 
										&& option.header.trim().replace("n/a", "").replace("0.00/hr", "").isEmpty())) {
			viewHolder.hourlyRateLayout.setVisibility(View.VISIBLE);
			viewHolder.hourlyRateView.setVisibility(View.VISIBLE);
			viewHolder.minHoursView.setVisibility(View.VISIBLE);
		}else if(SSOType == 0 || sessionState.getProvider().getShowHourlyRate()== 0) {
			viewHolder.hourlyRateLayout.setVisibility(View.GONE);
			viewHolder.hourlyRateView.setVisibility(View.GONE);
			viewHolder.minHoursView.setVisibility(View.GONE);
		}

		// Applied last, so mode 2 hides the rate line even though the caption branch above made it
		// visible.
		if(SSOType == 2)
		{
			viewHolder.vehicleRateLayout.setVisibility(View.GONE);
		}
		
		// A null or empty code leaves the title view untouched.
		if(option.getCode() != null && !option.getCode().isEmpty())
		{
			viewHolder.titleView.setVisibility(View.VISIBLE);
			viewHolder.titleView.setText(option.getCode());
		}
		if(option.getLabel() != null && !option.getLabel().isEmpty())
		{
			viewHolder.descriptionView.setVisibility(View.VISIBLE);
			viewHolder.descriptionView.setText(option.getLabel());
		}
		else
		{
			viewHolder.descriptionView.setVisibility(View.GONE);
		}
		// version is shown as the passenger count and priority as the bag count; a value of 1 or
		// less hides both the icon and the number.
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

		// Image bytes are decoded on every bind. Bytes that fail to decode leave the view as it
		// was; null or empty bytes hide it with INVISIBLE, which keeps its space.
		byte[] b = option.data;
		if (b!=null && b.length!=0) {
            Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
            if(bmp!=null){
            	bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), false );
            	viewHolder.vehicleView.setVisibility(View.VISIBLE);
            	viewHolder.vehicleView.setImageBitmap(bmp);
            }
        }else{
        	viewHolder.vehicleView.setVisibility(View.INVISIBLE);
        }
		// The marker uses INVISIBLE rather than GONE, so selected and unselected rows take the
		// same space.
		if(options.get(position).getName().equals(this.selectedId))
		{
			viewHolder.activatedView.setVisibility(View.VISIBLE);
		}else{
			viewHolder.activatedView.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	
	/**
	 * Caches one row's child views so findViewById runs only when a row is first inflated.
	 */
	public class VehicleTypeHolder {
		public TextView titleView; //name
		public TextView descriptionView; //caption
		public TextView maxPassengersView; //max passengers
		public TextView maxBagsView; //max bags
		public TextView rateView; //rate
		public TextView etaView; //eta
		public TextView hourlyRateView; // hourly rate
		public TextView minHoursView; // hours minimum
		public ImageView passengersLogoView; //passenger icon
		public ImageView bagsLogoView; //bags icon
		public View activatedView; //selection color
		public ImageView vehicleView; //preview
		public LinearLayout vehicleRateLayout; //rate layout
		public LinearLayout hourlyRateLayout; //hourly rate layout
		public LinearLayout passengersAndBagsLayout; // max passengers & bags layout
		public ProgressBar rateProgressBar; //progressbar to show getting rate
	}
}
