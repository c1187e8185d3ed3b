/*
 * Shows saved locations as list rows, each with an optional label, an icon and one line of
 * details. Airport records (geo type 1) show the airport code plus a name. The name comes from the
 * record, or, if the record has none, from a lookup by code in the first non-empty airport list
 * found. Other records show an address built by AppUtils.formatFullAddress. Items come from the
 * constructor list or from add, and each row is rebuilt on every getView through a recycled view
 * holder.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.ride.model.LocationRecord;

import com.tornelix.gw.structs.Place;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends BaseAdapter {
	private List<LocationRecord> items = null;
	Context context;
	private LayoutInflater inflater = null;
	private boolean hideLabel = false;
	public class LocationViewHolder{
		public TextView labelText;
		public TextView detailsText;
		public ImageView logo;
	}
	public LocationAdapter(Context context){

		this.items = new ArrayList<LocationRecord>();
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list show after the
	 * next refresh. A null list becomes an empty one. hideLabel applies to every row for the
	 * adapter's lifetime.
	 */
	public LocationAdapter(Context context, List<LocationRecord> list,boolean hideLabel) {

		this.context = context;
		this.items = list == null ? new ArrayList<LocationRecord>() : list;
		this.hideLabel = hideLabel;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	public void add(LocationRecord item) {

		items.add(item);

		notifyDataSetChanged();

	}
	public void clear(){
		items.clear();
		notifyDataSetChanged();
	}
	@Override
	public LocationRecord getItem(int position) {

		return items.get(position);

	}

	@Override
	public int getCount() {

		return items.size();

	}

	@Override
	public long getItemId(int position) {

		return position;

	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LocationViewHolder viewHolder;

		View v = convertView;

		if (convertView == null){
			viewHolder = new LocationViewHolder();

			v = inflater.inflate(R.layout.item_recent_location, null);

			viewHolder.labelText = (TextView) v.findViewById(R.id.tvLabelLocation);
			viewHolder.detailsText = (TextView) v.findViewById(R.id.tvLocationDetails);
			viewHolder.logo = (ImageView) v.findViewById(R.id.ivLocationLogo);

			v.setTag(viewHolder);
		}
		else{

			viewHolder = (LocationViewHolder) v.getTag();

		}

		// Only this flag decides the label's visibility. Recycled rows stay consistent because the
		// flag never changes after construction.
		if (hideLabel)
			viewHolder.labelText.setVisibility(View.GONE);
		else
			viewHolder.labelText.setText(items.get(position).getLocationLabel());
		// Geo type 1 selects the airport layout, and every other value is treated as an address.
		if (items.get(position).getGeoType() == 1){

			viewHolder.logo.setImageDrawable(context.getResources().getDrawable(R.drawable.location_airport_icon));

			String airportCode = "";

			if (items.get(position).getAirportCode() != ""){

				airportCode = items.get(position).getAirportCode();

			}
			
			// fall back to the other airport lists when the session has none
			List<Place> airports = SessionManager.getInstance(context).getAirports();

			if (airports.isEmpty()){
				
				airports = AppUtils.getFilteredAirports();
				
			}
			
			if (airports.isEmpty()){
				
				airports = AppUtils.loadAirports(context);
				
			}
			
			Place itemAirport;
			
			boolean found = false;
			
			// A blank stored name triggers a linear search of the airport list for the code. A
			// match gives "CODE - Name", and no match gives the code alone.
			if (items.get(position).getAirportName().trim().isEmpty()){
			
				for (int i=0; i < airports.size(); i++){

					itemAirport = (Place)airports.get(i);

					if (itemAirport.getCode().equals(airportCode)){

						viewHolder.detailsText.setText(airportCode + " - " + itemAirport.getName());
						
						found = true;
						
						break;

					}
				}
			
				if (!found){
					
					viewHolder.detailsText.setText(airportCode);

				}
				
			}
			else{
				
				viewHolder.detailsText.setText(airportCode + " - " + items.get(position).getAirportName());

			}

		}
		else{

			viewHolder.logo.setImageDrawable(context.getResources().getDrawable(R.drawable.location_address_icon));
			viewHolder.detailsText.setText(AppUtils.formatFullAddress(items.get(position).getLandmarkName(),items.get(position).getBuildingNumber(),items.get(position).getStreetName(), items.get(position).getCity(), items.get(position).getStateProvince(), items.get(position).getPostalCode()));

		}

		// Any row whose details end up empty or only whitespace shows the literal text "blank", so
		// the line is never left empty.
		if (viewHolder.detailsText.getText().toString().trim().isEmpty()){

			viewHolder.detailsText.setText("blank");

		}

		return v;

	}
	public void onQueryChanged(String query){


	}

}
