package app.booking;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.adapters.RideAdapter;
import app.ride.model.Alert;
import app.ride.model.EntryList;
import app.ride.model.GeoPoint;
import app.ride.model.LegComponent;
import app.ride.model.PlaceInfo;
import app.ride.model.ScheduleEntry;
import app.ride.model.Segment;

import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.MyPastRidesActivity;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.mylimo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * This class implements the UI control logic for the past rides screen. The API calls used
 * to fetch the data from the server are made from this class.
 */
@SuppressLint("SimpleDateFormat")
public class PastRidesFragment extends Fragment {

    private View rootView = null;// The root of the view hierarchy for this screen
    private ListView ridesList = null;
    private RideAdapter adapter = null;
    LinearLayout logoLayout;
    private String userEmail = "";
    ImageView logoImage;
    private RideServiceClient api = null; //Ride service client object reference
    private String sessionToken = null; // The session token that needs to be used for all API calls
    public TextView emptyView = null;//Shown when there are no rides
    public Segment rideFilter = null;//Date range filter for the rides list
    //Two string variables for capturing the start and end dates of the ride
    public String startDate = "";
    public String endDate = "";
    private DrawerLayout drawerLayout;//Drawer layout is the root element in the layout
    ListView menuList;//Menu list represents the contents within the drawer panel
    SimpleDateFormat dateFormat = null;//Date format used for the filter dates
    public Calendar calendar = null;

    /**
     * Clears the adapter first, then requests both the rides and the user profile. The email from
     * the profile is needed for the detail screen.
     */
    private void loadRides() {

        adapter.clear();
        adapter.notifyDataSetChanged();

        // Alert is being used to define the filter parameters to use for getting the ride list
        Alert ridesFilter = new Alert();
        ridesFilter.setTitle("2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E");
        ridesFilter.setMessage(sessionToken);
        ridesFilter.setLevel(1);

        //The date range filter is applied only if the selected trip index is 1
        if (AppUtils.selectedTripIndex == 1) {
            ridesFilter.setAction(rideFilter);
        } else {
            //Otherwise an empty filter is used
            ridesFilter.setAction(new Segment());
        }

        api.getRidesList(getActivity(), ridesCallback, ridesFilter, true);

        PlaceInfo place = new PlaceInfo();
        place.setName("2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E");
        place.setCode(sessionToken);

        try {
            //Send the last known location if there is one
            if (AppUtils.lastLocation != null) {
                // The location is optional: the profile request is sent either way, and any
                // failure while reading the location is only logged.
                place.coordinate = new GeoPoint(AppUtils.lastLocation.latitude, AppUtils.lastLocation.longitude);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        api.getUserInfo(getActivity(), profileCallback, place, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        //Set adapter for the rides list
        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.past_rides);
        adapter = new RideAdapter(getActivity());
        ridesList.setAdapter(adapter);
        api = RideServiceClient.getInstance();

        //Get session token
        SharedPreferences sessionInfo = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0);
        // If no token is stored, the requests go out with an empty string.
        sessionToken = sessionInfo.getString("SESSION_TOKEN", "");

        //Set the date format to year-month-day
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        //Create new Segment object called ride filter. This will help to segment the data as per start and em date
        rideFilter = new Segment();

        //To get the current date
        calendar = Calendar.getInstance();

        //Set the end date as the current date in the reqd format
        endDate = dateFormat.format(calendar.getTime());
        //Calender instance helps to reduce the date. It is being reduced by 90 days so that
        //history can be displayed for the past 90 days
        calendar.add(Calendar.DAY_OF_YEAR, -90);
        //Start date is now set to 90 days lesser than the current date in the reqd format
        startDate = dateFormat.format(calendar.getTime());
        //Set the start and end date variables in the rideFilter class instance
        rideFilter.setAirline(startDate);
        rideFilter.setNumber(endDate);
        rideFilter.setSequence(1);

        // Set transparent color divider.
        ridesList.setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.transparent)));
        ridesList.setDividerHeight(25);

        loadRides();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MyPastRidesActivity) getActivity())
                .setRefreshCallback(refreshListener);

        rootView = inflater.inflate(R.layout.active_past_rides, null);
        AppUtils.hideRestrictedMenuItems(rootView, getActivity());

        ridesList = rootView.findViewById(R.id.lvRides);
        ridesList.setOnItemClickListener(rideClickListener);
        emptyView = rootView.findViewById(R.id.tvEmpty);
        logoLayout = rootView.findViewById(R.id.llMenuLogo);
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CompanyInfoActivity.class);
                startActivity(intent);
                // Closes the drawer after opening the company screen.
                drawerLayout.closeDrawers();
            }
        });

        logoImage = rootView.findViewById(R.id.ivMenuLogo);
        AppUtils.loadCompanyLogo(logoImage);
        drawerLayout = rootView.findViewById(R.id.drawer_layout);
        menuList = rootView.findViewById(R.id.lst_menu_items);

        AppUtils.NavMenuAdapter navMenuAdapter = new AppUtils.NavMenuAdapter(getActivity(),
                AppUtils.navMenuItems);
        menuList.setAdapter(navMenuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                AppUtils.onNavMenuItemClick(getActivity(), position, drawerLayout);
            }
        });

        return rootView;
    }


    @Override
    public String toString() {
        return "PastRidesFragment";
    }

    //This is required in order to hook up the Left drawer
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        //The following is required in order to get the drawer open
        switch (menuItem.getItemId()) {
            case android.R.id.home:

                // Toggles the drawer: opens it if closed, closes it if open.
                if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.openDrawer(Gravity.START);
                } else {
                    drawerLayout.closeDrawers();
                }

                return true;
        }

        // Every menu item is reported as handled, so nothing falls through to the default
        // handling.
        return true;
    }


    //Called by the activity when the rides list has to be reloaded
    private MyPastRidesActivity.RefreshListener refreshListener = new MyPastRidesActivity.RefreshListener() {
        @Override
        public void onRefresh() {

            loadRides();
        }
    };

    //On clicking on a particular ride box, the details of that ride are displayed
    private AdapterView.OnItemClickListener rideClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            ScheduleEntry ride = adapter.getItem(position);

            Intent intent = new Intent(getActivity(), RideDetailsActivity.class);
            intent.putExtra("RES_NO", ride.getCode());
            // The email is empty until profileCallback has finished; a tap before that sends an
            // empty string.
            intent.putExtra("USER_EMAIL", userEmail);
            getActivity().startActivityForResult(intent, 0);
        }
    };

    private RideServiceClient.ResultCallback ridesCallback = response -> {

        if (getActivity() == null) {
            return;
        }

        if (response.getStatusCode() == 999) {

            // A successful response of any other type is ignored, and the empty view stays as it
            // is.
            if (!(response instanceof EntryList)) {
                return;
            }
            EntryList list = (EntryList) response;

            if (list.getEntries().size() != 0) {

                emptyView.setVisibility(View.GONE);
                for (ScheduleEntry entry : list.getEntries()) {
                    adapter.addRide(entry);
                }
                adapter.notifyDataSetChanged();
                return;
            }
        }
        //There are no past rides to show
        emptyView.setVisibility(View.VISIBLE);

    };

    private RideServiceClient.ResultCallback profileCallback = response -> {

        if (getActivity() == null) {
            return;
        }


        if (response.getStatusCode() == 999) {
            if (response instanceof LegComponent) {
                LegComponent profile = (LegComponent) response;
                // Only the email is kept from the profile; it is sent with the ride detail
                // request.
                userEmail = profile.getLeg().getEmailAddress();
            }
        } else {
            if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
                AppUtils.showMessageDialog(getActivity(), "Past Rides", response.getMessage(), null);
            } else {
                AppUtils.showMessageDialog(getActivity(), "Past Rides", "An error occured", null);
            }
        }
    };
}
