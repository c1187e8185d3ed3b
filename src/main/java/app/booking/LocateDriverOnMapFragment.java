/*
 * Shows a map of the rider's surroundings, periodically searches for vehicles near the pickup
 * point, and lets the rider open a booking screen for an on-demand ride. Two timers drive it. One
 * asks the hosted map activity to resolve the current location every 30 seconds, and its callback
 * stores the address and coordinates in shared fields. The other builds a location request from
 * those fields every 60 seconds and sends it to the ride service, whose callback shows vehicle
 * ETAs through the map activity. Timer tasks switch to the UI thread before touching views or
 * pickup state, and the lifecycle methods cancel and recreate both timers and forward each event
 * to the activity manager hosting the map tab.
 */
package app.booking;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.ride.model.ApiResponse;
import app.ride.model.FeeComponent;
import app.ride.model.GeoPoint;
import app.ride.model.LocationInfo;
import app.ride.model.LocationRecord;
import app.ride.model.Record;

import com.google.android.gms.maps.model.LatLng;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.ChangePasswordActivity;
import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.mylimo.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class LocateDriverOnMapFragment extends Fragment {
	/**
	 * Timer settings in milliseconds: the vehicle search starts after one second and repeats each
	 * minute, and the location refresh starts at once and repeats every thirty seconds.
	 */
	private int searchPeriodMs=60000;
	private int searchDelayMs=1000;
	private int mapRefreshPeriodMs=30000;
	private int mapRefreshDelayMs=0;
	private RideServiceClient searchService=null;
	/**
	 * Read from shared preferences in onActivityCreated, empty when no token is stored, and sent
	 * with each vehicle search.
	 */
	private String sessionToken="";
	
	private TabHost tabHost=null;
	private LocalActivityManager activityManager=null;
	private MyMapActivity mapActivity=null;
	private View rootView=null;
	private Timer searchTimer=null, mapRefreshTimer=null;
	private TextView messageText=null;
	/**
	 * Updated in place by the location callback and read by each search; a latitude of 0 is taken
	 * as no pickup point yet.
	 */
	private GeoPoint pickupLocation=null;
	/**
	 * The last location record from the map, handed to the booking screen as the pickup extra; it
	 * stays null until the first location callback.
	 */
	private LocationRecord lastLocationResponse=null;
	
	//Bottom message items
	private TextView bottomMessageText=null;
	private Button requestButton=null;
	private ProgressBar bottomProgressBar=null;
	
	//End bottom message items
	
	private boolean firstLocationUpdate=true;
	/**
	 * Passed to the ETA display so it can tell the first search result from later ones; cleared
	 * after the first callback of any status.
	 */
	private boolean firstSearch=true;
	/**
	 * Static, so it is shared across instances of this fragment and outlives a rebuilt view.
	 */
	public static String pickupAddress="";
	private DrawerLayout drawerLayout;
	ListView menuListView;
	LinearLayout menuLogoLayout;
	private ImageView menuLogoImage;
	
	private HorizontalScrollView etaButtonsScrollView;
    private LinearLayout etaButtonsLayout;
    private RelativeLayout requestLayout;

	@Override
    public void onResume() {
    	//Create and start the Timer
    	if(mapRefreshTimer!=null){ //in case any timer was already running
			mapRefreshTimer.cancel();
		}
    	mapRefreshTimer=new Timer();
		mapRefreshTimer.schedule(new MapRefreshTask(), mapRefreshDelayMs, mapRefreshPeriodMs);
		
		if(searchTimer!=null){
			searchTimer.cancel();
		}
		searchTimer = new Timer();
		searchTimer.schedule(new SearchVehiclesTask(), searchDelayMs, searchPeriodMs);
        
		// The hosted map activity receives the same lifecycle events as this fragment.
		activityManager.dispatchResume();
        super.onResume();
    }

	@Override
    public void onStop() {
    	//Stop both timers
    	if(mapRefreshTimer!=null){
			mapRefreshTimer.cancel();
		}
		if(searchTimer!=null){
			searchTimer.cancel();
		}
        activityManager.dispatchStop();
        super.onStop();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.find_a_car));

        setHasOptionsMenu(true);
        
        searchService=RideServiceClient.getInstance();
        
        if(AppUtils.isLoggedIn) {
        	startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
        }
        
        mapActivity=MyMapActivity.getInstance();
        // Auto recentering is turned off here; the camera moves once, on the first location
        // update.
        mapActivity.setAutoRecenter(false);
        
        SharedPreferences preferences = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0);
        sessionToken=preferences.getString("SESSION_TOKEN", "");
        
        pickupLocation=new GeoPoint();
     
        //Start the map refresh timer
        mapRefreshTimer=new Timer();
  		mapRefreshTimer.schedule(new MapRefreshTask(), mapRefreshDelayMs, mapRefreshPeriodMs);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView=inflater.inflate(R.layout.find_a_car, null);
		AppUtils.selectedMenuItem=5; //change the selected item on the nav drawer menu
		
		messageText = (TextView) rootView.findViewById(R.id.tvMessage);
		bottomMessageText = (TextView) rootView.findViewById(R.id.tvBottomMessage);
		bottomProgressBar = (ProgressBar) rootView.findViewById(R.id.bottomProgressBar);

		requestButton = (Button) rootView.findViewById(R.id.btnRequest);
		requestButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) { //request for currently available vehicles
				Intent requestIntent=new Intent(LocateDriverOnMapFragment.this.getActivity(), BookRideActivity.class);
				requestIntent.putExtra("addressString", pickupAddress);
				// Null if the rider taps before the first location callback has arrived.
				requestIntent.putExtra("pickupLocation", lastLocationResponse);
				requestIntent.putExtra("isRideOnDemand", true);
				startActivity(requestIntent);
				}
			});
		
		requestLayout = (RelativeLayout) rootView.findViewById(R.id.rlRequest);
		etaButtonsScrollView = (HorizontalScrollView) rootView.findViewById(R.id.etaButtonsHorizontalScrollView);
		etaButtonsLayout = (LinearLayout) etaButtonsScrollView.findViewById(R.id.hsvLayout1);
		// Cleared so no ETA buttons remain from an earlier view; the layout is then handed to
		// showVehicleEtas with each search result.
		etaButtonsLayout.removeAllViews(); //remove all children from the layout
		
		tabHost=(TabHost)rootView.findViewById(android.R.id.tabhost);
		// Hosts MyMapActivity inside the tab. It must be created and receive dispatchCreate before
		// tabHost.setup uses it, and the lifecycle methods forward events to it.
		activityManager = new LocalActivityManager(getActivity(), true);
		activityManager.dispatchCreate(savedInstanceState);
		tabHost.setup(activityManager);
		
		
		tabHost.addTab(
                tabHost.newTabSpec("map").setIndicator("Map",null)
                    .setContent(
                            new Intent().setClass(
                            		getActivity(), MyMapActivity.class)
                                    ));
		
		
		menuLogoLayout=(LinearLayout)rootView.findViewById(R.id.llMenuLogo);
		menuLogoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), CompanyInfoActivity.class));
				drawerLayout.closeDrawers();
			}
		});
		menuLogoImage=(ImageView)rootView.findViewById(R.id.ivMenuLogo);
		AppUtils.loadCompanyLogo(menuLogoImage);
		
		
		drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
		menuListView = (ListView) rootView.findViewById(R.id.lst_menu_items);
		AppUtils.NavMenuAdapter navAdapter=new AppUtils.NavMenuAdapter(getActivity(), AppUtils.navMenuItems);
		menuListView.setAdapter(navAdapter);
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				AppUtils.onNavMenuItemClick(getActivity(), arg2, drawerLayout);
			}
		});
    
		return rootView;
	}
    
    @Override
	public void onDestroy() {
		if(mapRefreshTimer!=null){
			mapRefreshTimer.cancel();
		}
		if(searchTimer!=null){
			searchTimer.cancel();
		}
		activityManager.dispatchDestroy(getActivity().isFinishing());
		super.onDestroy();
	}

	@Override
	public String toString() {
		return "LocateMyDriverOnMapFragment";
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home){
			// The home button toggles the nav drawer from the start edge.
			if(!drawerLayout.isDrawerOpen(Gravity.START)){
				drawerLayout.openDrawer(Gravity.START);
			} else{
				drawerLayout.closeDrawers();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		if(mapRefreshTimer!=null){
			mapRefreshTimer.cancel();
		}
		if(searchTimer!=null){
			searchTimer.cancel();
		}
		activityManager.dispatchPause(getActivity().isFinishing());
		super.onPause();
	}

	class SearchVehiclesTask extends TimerTask{
		@Override
		public void run() {
			// The task runs on the Timer thread and may fire after the fragment is detached, so it
			// checks for an activity before switching to the UI thread.
			if(getActivity()!=null){
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// If no location callback has filled the pickup point yet, the map's current
					// location is used instead; without either, the rider is told and the search
					// still goes out with the unset point.
					if(pickupLocation.getLatitude()==0){
						if(mapActivity.currentLocation!=null) {
							pickupLocation.setLatitude(mapActivity.currentLocation.getLatitude());
							pickupLocation.setLongitude(mapActivity.currentLocation.getLongitude());
						}else{
							AppUtils.showMessageDialog(getActivity(), getString(R.string.on_demand), "Your current location could not be determined.", null);
							bottomMessageText.setText("Your current location could not be determined.\nNo vehicles can be found.");
						}
					}

					LocationInfo locationInfo = new LocationInfo();
					locationInfo.setName("2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E");
					// The session token travels in the address field of the request.
					locationInfo.setAddress(sessionToken);
					locationInfo.setCoordinate(pickupLocation);
					String types="";
					locationInfo.setType("");
					//Join the record codes, separated by '|'
					Iterator iterator=SessionManager.getInstance(getActivity()).getVehicleTypes().iterator();
					while(iterator.hasNext()){
						types=types + ((Record) iterator.next()).getCode() + "|";
					}
					locationInfo.setType(types);
					
					bottomProgressBar.setVisibility(View.VISIBLE);
					bottomMessageText.setText("Searching for vehicles near your location...");
					// The result comes back through searchCallback.
					searchService.fetchVehiclesNearLocation(getActivity(), searchCallback, locationInfo);
				}
			});
			}
		}
	}
    
	class MapRefreshTask extends TimerTask{
		@Override
		public void run() {
			// The location is resolved through the map activity on the UI thread, and the result
			// arrives in mapLocationListener.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {					
					mapActivity.resolveCurrentLocation(mapLocationListener);
				}
			});
		}
	}
	
	private MyMapActivity.RideSelectionCallback mapLocationListener=new MyMapActivity.RideSelectionCallback() {
		
		@Override
		public void onRideSelected(LocationRecord locationResponse, String newAddress, GeoPoint newLocation) {
			messageText.setText(newAddress);
			pickupAddress=newAddress;
			pickupLocation.setLatitude(newLocation.getLatitude());
			pickupLocation.setLongitude(newLocation.getLongitude());
			lastLocationResponse=locationResponse;
			// On the first fix, the search timer is restarted so the first search, one second
			// later, uses the new pickup point instead of waiting up to a minute; the camera also
			// moves once to the returned coordinate.
			if(firstLocationUpdate){
				if(searchTimer!=null){
					searchTimer.cancel();
				}
				searchTimer=new Timer();
				searchTimer.schedule(new SearchVehiclesTask(), searchDelayMs, searchPeriodMs);
				mapActivity.moveCameraTo(new LatLng(locationResponse.getCoordinate().getLatitude(), locationResponse.getCoordinate().getLongitude()), 5002, false);
				firstLocationUpdate=false;
			}
		}
	};
	
	private RideServiceClient.ResultCallback searchCallback=new RideServiceClient.ResultCallback() {

		@Override
		public void onResult(ApiResponse result) {
			// Status 999 carries a list of vehicles. The selection is reset and the count is
			// phrased: 1 gives "Found 1 vehicle", 3 gives "Found 3 vehicles", and 0 replaces the
			// text with the none-found message.
			if(result.getStatusCode()==999){ //vehicles were found
				if(result instanceof FeeComponent){
					FeeComponent vehicleList = (FeeComponent) result;
					vehicleList.setSelectedVehicles(new ArrayList<>());
					String text="vehicle";
					if(vehicleList.getFees().size()>1) {text="vehicles";}
					String message="Found "+vehicleList.getFees().size()+" "+text+" near you.\nTap a vehicle or 'Request' to book a ride.";
					
					if(vehicleList.getFees().size()==0){
						message="No vehicles found near you currently.";
					}
		        	
		        	//Show (or update) the bottom message
					mapActivity.showVehicleEtas(vehicleList.getFees(), bottomMessageText, message, bottomProgressBar, firstSearch, etaButtonsLayout, requestLayout);
				}
			} else if(result.getStatusCode()==-1){ //error, no vehicles could be found
				if(result instanceof FeeComponent){
					String message="No vehicles found near you currently.";
					FeeComponent vehicleList = (FeeComponent) result;
					//Show (or update) the bottom message
					mapActivity.showVehicleEtas(vehicleList.getFees(), bottomMessageText, message, bottomProgressBar, firstSearch, etaButtonsLayout, requestLayout);
				}
			} else { //unexpected or bad response was received
				// Any other status only changes the text; the progress bar and ETA buttons are
				// left as they were.
				bottomMessageText.setText("No vehicles found near you currently.");
			}
        	
        	// Set after every result, whatever its status.
        	firstSearch=false;
		}

	};

}
