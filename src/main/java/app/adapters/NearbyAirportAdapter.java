/*
 * Lists Place entries as rows with an airport icon and a "code - name" line, reusing row views
 * through a LocationHolder tag. The list comes from the constructor, and nothing here adds to it;
 * the one-argument form starts empty.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornelix.gw.structs.Place;
import com.tornelix.mylimo.R;

import java.util.ArrayList;
import java.util.List;

public class NearbyAirportAdapter extends BaseAdapter {
	private List<Place> locations =null;
	private LayoutInflater inflater = null;
	Context context;
	public NearbyAirportAdapter(Context ctx){
		locations = new ArrayList<Place>();
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		context = ctx;
	}
	/**
	 * A null list is replaced by an empty one, so getCount and getView always have a list to read.
	 */
	public NearbyAirportAdapter(Context context, List<Place> locations){
	    super();
	    if( locations == null ){
	    	locations = new ArrayList<Place>();
	    }
	    this.context = context;
	    this.locations = locations;
	    
	    inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public Place getItem(int location) {
		return this.locations.get(location); // get from existing Entries
	}
	@Override
	public int getCount() {
		return this.locations.size();
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LocationHolder viewHolder;

		// First use inflates the row and caches its views on the tag; recycled rows read the
		// holder back.
		if(convertView==null){
			viewHolder = new LocationHolder();
			convertView = inflater.inflate(R.layout.item_recent_location, null);
			viewHolder.labelView = (TextView) convertView.findViewById(R.id.tvLabelLocation);
			viewHolder.detailsView = (TextView) convertView.findViewById(R.id.tvLocationDetails);
			viewHolder.logoView = (ImageView) convertView.findViewById(R.id.ivLocationLogo);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (LocationHolder)convertView.getTag();
		}
		
		// The icon and the hidden label are set on every bind, so recycled rows differ only in
		// their text.
		viewHolder.logoView.setImageDrawable(context.getResources().getDrawable(R.drawable.location_airport_icon));
		viewHolder.labelView.setVisibility(View.GONE);
		
		String title = locations.get(position).getCode()!=""?locations.get(position).getCode():"";
		// For example, code "ABC" and name "Central" give "ABC - Central".
		title += " - "+locations.get(position).getName();
		viewHolder.detailsView.setText(title);
		
		if (viewHolder.detailsView.getText().toString().trim() == "") {
			viewHolder.detailsView.setText("blank");
		}
		return convertView;
	}
	public void setFilter(String txt){
	}
	/**
	 * Holds one row's child views so lookups happen only on inflation.
	 */
	public class LocationHolder {
		public TextView labelView; // label
		public TextView detailsView; // details
		public ImageView logoView;
	}
}
