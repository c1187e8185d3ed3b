/*
 * Lists ScheduleEntry items as ride rows showing status, code, a from/to pair, and the date and
 * time taken from getDate(). Rows arrive one by one through addRide. getView reuses child views
 * through a RideHolder tag and colors the status text from the entry's getCount() value.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.ride.model.ScheduleEntry;

import com.tornelix.mylimo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RideAdapter extends BaseAdapter{
	private ArrayList<ScheduleEntry> rides =null;
	private LayoutInflater inflater = null;
	public RideAdapter(Context ctx){
		rides = new ArrayList<ScheduleEntry>();
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * Appends one ride and asks the list to redraw; call order is display order.
	 */
	public void addRide(ScheduleEntry option){
		this.rides.add(option);
		notifyDataSetChanged();
	}
	public void clear(){
		this.rides.clear();
	}
	@Override
	public ScheduleEntry getItem(int location) {
		return this.rides.get(location); // get from existing Entries
	}
	@Override
	public int getCount() {
		return this.rides.size();
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * The lint suppression covers the formatters below, which are built without an explicit Locale
	 * and so follow the device default.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RideHolder viewHolder;
		ScheduleEntry ride = rides.get(position);

		// First use inflates the row and caches its six text views on the tag; recycled rows read
		// them back.
		if(convertView==null){
			viewHolder = new RideHolder();
			convertView = inflater.inflate(R.layout.item_my_rides, null);
			viewHolder.statusView = (TextView) convertView.findViewById(R.id.tvRideStatus);
			viewHolder.rideIdView = (TextView) convertView.findViewById(R.id.tvRideId);
			viewHolder.cityFromView = (TextView) convertView.findViewById(R.id.tvCityFrom);
			viewHolder.cityToView = (TextView) convertView.findViewById(R.id.tvCityTo);
			viewHolder.dateView = (TextView) convertView.findViewById(R.id.tvRideDate);
			viewHolder.timeView = (TextView) convertView.findViewById(R.id.tvRideTime);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (RideHolder)convertView.getTag();
		}
		// status text color depends on the ride status code
		if (ride.getCount() == 11 || ride.getCount() == 200) {
			// Codes 11 and 200 show red, the eight codes in the next branch orange, and 220 the
			// app's dark blue.
			viewHolder.statusView.setTextColor(Color.parseColor("#FF0000"));
		} else if (ride.getCount() == 10 || ride.getCount() == 12
				|| ride.getCount() == 13 || ride.getCount() == 15
				|| ride.getCount() == 16 || ride.getCount() == 40
				|| ride.getCount() == 60 || ride.getCount() == 210) {
			viewHolder.statusView.setTextColor(Color.parseColor("#FFA500"));
		} else if (ride.getCount() == 220) {
			viewHolder.statusView.setTextColor(convertView.getResources().getColor(
					R.color.dark_blue));
		} else {
			// Any code not listed above, including unknown ones, falls through to green.
			viewHolder.statusView.setTextColor(Color.parseColor("#228B22"));
		}
		// getTime() fills the "from" view and getLabel() the "to" view, prefixed by a right arrow.
		viewHolder.cityFromView.setText(ride.getTime());
		viewHolder.cityToView.setText("\u2192 " + ride.getLabel());
		viewHolder.statusView.setText(ride.getStatus());
		viewHolder.rideIdView.setText(ride.getCode());
		String date, time;
		Date dt = ride.getDate();
		// A null date leaves both views empty. Otherwise the date shows as a short month name, a
		// two-digit day and the full year, and the time on a 12-hour clock, so 14:07 gives "02:07
		// PM".
		date = dt==null?"":new SimpleDateFormat("MMM dd, yyyy").format(dt);
		time = dt==null?"":new SimpleDateFormat("hh:mm a").format(dt);
		viewHolder.dateView.setText(date);
		viewHolder.timeView.setText(time);
		return convertView;
	}

	/**
	 * Holds one row's text views so lookups happen only on inflation.
	 */
	public class RideHolder {
		public TextView statusView; // status
		public TextView rideIdView; // id
		public TextView cityFromView; // from
		public TextView cityToView; // to
		public TextView dateView; // date
		public TextView timeView; // time
	}
}
