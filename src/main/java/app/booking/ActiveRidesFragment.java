/*
 * Shows the user's upcoming rides in a list beside a navigation drawer, and keeps the drawer's
 * rides entry labelled with the current count. onCreateView inflates the layout and wires up the
 * ride list, the drawer menu and the logo. onActivityCreated then builds the adapter, reads the
 * session token from shared preferences, sets a 90-day date range and calls loadRides. loadRides
 * sends two requests through the shared RideServiceClient. The ride list is answered by
 * ridesCallback, which fills the adapter and retitles the menu entry; the user-info request is
 * answered by userCallback, which stores the email passed on to the details screen. The list
 * reloads when the hosting activity fires its refresh listener, or on resume after a ride was
 * opened.
 */
package app.booking;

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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.ride.model.Alert;
import app.ride.model.ApiResponse;
import app.ride.model.EntryList;
import app.ride.model.GeoPoint;
import app.ride.model.LegComponent;
import app.ride.model.PlaceInfo;
import app.ride.model.ScheduleEntry;
import app.ride.model.Segment;

import app.adapters.RideAdapter;

import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity.RefreshListener;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.AppUtils.NavMenuAdapter;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.RideServiceClient.ResultCallback;
import com.tornelix.mylimo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActiveRidesFragment extends Fragment {

    /**
     * Set in onCreateView and used as the root for every view lookup in this fragment.
     */
    private View rootView = null;
    private ListView ridesList = null;
    private RideAdapter ridesAdapter = null;

    private DrawerLayout drawerLayout;
    ListView menuList;
    LinearLayout logoLayout;
    ImageView logoImage;

    /**
     * Stays empty until the user-info response arrives, so a ride opened before then is passed an
     * empty email.
     */
    private String userEmail = "";

    private RideServiceClient apiClient = null;
    private String sessionToken = null;

    /**
     * Set when a ride's details are opened, so that the next onResume reloads the list once and
     * then clears the flag.
     */
    public boolean pendingRefresh = false;

    public TextView emptyView = null;

    /**
     * Built in onActivityCreated with the start date in the airline field, the end date in the
     * number field and sequence 1; it is sent only when AppUtils.selectedTripIndex is 1.
     */
    public Segment dateFilter = null;
    public String startDate = "";
    public  String endDate = "";
    SimpleDateFormat dateFormat=null;
    public Calendar calendar = null;

    public ActiveRidesFragment() {
        super();
    }

    /**
     * Clears the adapter and redraws it first, so stale rows vanish while the requests are
     * pending. It needs onActivityCreated to have created ridesAdapter and apiClient before the
     * first call.
     */
    private void loadRides() {

        ridesAdapter.clear();
        ridesAdapter.notifyDataSetChanged();

        Alert alert = new Alert();
        alert.setTitle("YOUR_API_KEY");
        alert.setMessage(sessionToken);
        alert.setLevel(0);

        // When the shared trip index is 1 the 90-day filter is sent; any other value sends an
        // empty Segment.
        if(AppUtils.selectedTripIndex ==1)
            alert.setAction(dateFilter);
        else
            alert.setAction(new Segment());

        // The list request's result is delivered to ridesCallback, and the user-info request
        // further down goes to userCallback; the two answers are handled independently.
        apiClient.getRidesList(getActivity(), ridesCallback, alert, true);

        PlaceInfo info = new PlaceInfo();
        info.setName("YOUR_API_KEY");
        info.setCode(sessionToken);

        // The location is optional. With no lastLocation the request goes out without a
        // coordinate, and any exception while building the point is logged while the user-info
        // request still runs.
        try {
            if (AppUtils.lastLocation != null) {
                GeoPoint point = new GeoPoint(AppUtils.lastLocation.latitude, AppUtils.lastLocation.longitude);
                info.coordinate = point;
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        apiClient.getUserInfo(getActivity(), userCallback, info, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads only after returning from a ride's details. A first resume does not load here,
        // because onActivityCreated already does.
        if (pendingRefresh) {
            loadRides();
            pendingRefresh = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.active_rides);
        // The adapter and client must exist before loadRides runs at the end of this method.
        ridesAdapter = new RideAdapter(getActivity());
        ridesList.setAdapter(ridesAdapter);
        apiClient = RideServiceClient.getInstance();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // The preferences file name is "PREFS_FILE" followed by the app name. A missing token
        // comes back as an empty string and is sent as is.
        SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0);
        sessionToken = prefs.getString("SESSION_TOKEN", "");

        ridesList.setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.transparent)));
        // Transparent dividers 25 pixels tall leave a visible gap between ride rows.
        ridesList.setDividerHeight(25);

        // Date range from today to 90 days ahead
        dateFilter = new Segment();
        // The end date is the start date plus 90 days in yyyy-MM-dd form. Calendar.add rolls the
        // month and year, so a start date late in the year gives an end date in the next year.
        calendar = Calendar.getInstance();
        startDate = dateFormat.format(calendar.getTime());
        calendar.add(Calendar.DAY_OF_YEAR, 90);
        endDate = dateFormat.format(calendar.getTime());
        dateFilter.setAirline(startDate);
        dateFilter.setNumber(endDate);
        dateFilter.setSequence(1);

        // The first load runs here rather than in onCreateView, because the adapter, client and
        // date filter are created just above.
        loadRides();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((MyActiveRidesActivity)getActivity()).setRefreshCallback(refreshListener);
        // Records 1 as the selected menu item in the shared AppUtils state, which the drawer code
        // reads.
        AppUtils.selectedMenuItem = 1;

        rootView = inflater.inflate(R.layout.active_past_rides, null);

        ridesList = (ListView)rootView.findViewById(R.id.lvRides);
        ridesList.setOnItemClickListener(itemClickListener);

        emptyView = (TextView)rootView.findViewById(R.id.tvEmpty);

        AppUtils.hideRestrictedMenuItems(rootView, getActivity());

        drawerLayout=(DrawerLayout)rootView.findViewById(R.id.drawer_layout);
        logoLayout = (LinearLayout)rootView.findViewById(R.id.llMenuLogo);
        // Tapping the logo opens the company info screen and closes the drawer.
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CompanyInfoActivity.class);
                startActivity(intent);
                drawerLayout.closeDrawers();
            }
        });

        logoImage = (ImageView)rootView.findViewById(R.id.ivMenuLogo);
        AppUtils.loadCompanyLogo(logoImage);

        drawerLayout=(DrawerLayout)rootView.findViewById(R.id.drawer_layout);
        menuList=(ListView)rootView.findViewById(R.id.lst_menu_items);

        // The drawer lists the shared AppUtils.navMenuItems, so the count title written in
        // ridesCallback shows up here once the adapter is notified.
        NavMenuAdapter menuAdapter=new NavMenuAdapter(getActivity(), AppUtils.navMenuItems);
        menuList.setAdapter(menuAdapter);
        // Drawer item clicks are passed to AppUtils by position, along with the drawer so it can
        // be closed.
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.onNavMenuItemClick(getActivity(), position, drawerLayout);
            }
        });
        return this.rootView;
    }

    @Override
    public String toString() {
        return "ActiveRidesFragment";
    }

    /**
     * Called by the hosting activity to force a fresh load of both the ride list and the user
     * info.
     */
    private RefreshListener refreshListener = new RefreshListener() {
        @Override
        public void onRefresh() {
            loadRides();
        }
    };

    /**
     * Opens the details screen for the tapped ride, passing its code as RES_NO and the stored
     * email. It starts through the activity's startActivityForResult, so the result goes to the
     * activity, and it sets pendingRefresh so the list reloads on return.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ScheduleEntry entry = ridesAdapter.getItem(position);

            Intent intent = new Intent(getActivity(), RideDetailsActivity.class);
            intent.putExtra("RES_NO", entry.getCode());
            intent.putExtra("USER_EMAIL", userEmail);
            pendingRefresh = true;

            getActivity().startActivityForResult(intent, 0);
        }
    };

    //Handlers

    private ResultCallback userCallback = new ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {

            // A response can arrive after the fragment is detached; returning early avoids using a
            // null activity.
            if (getActivity() == null)
                return;

            // Only status 999 with a LegComponent updates the email. A 999 response of any other
            // type is ignored.
            if (response.getStatusCode() == 999) {
                if (response instanceof LegComponent) {
                    LegComponent result = (LegComponent) response;
                    userEmail = result.getLeg().getEmailAddress();
                }
            }
            else {

                // A null or blank server message is replaced by a generic error text.
                if (response.getMessage() == null || response.getMessage().trim().length() == 0)
                    AppUtils.showMessageDialog(getActivity(), "Active Rides", "An error occured", null);
                else
                    AppUtils.showMessageDialog(getActivity(), "Active Rides", response.getMessage(), null);
            }
        }
    };

    private ResultCallback ridesCallback = new ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {

            if (getActivity() == null)
                return;

            // Only a 999 EntryList fills the list; a 999 response of another type changes nothing.
            if (response.getStatusCode() == 999) {
                if (response instanceof EntryList) {
                    EntryList result = (EntryList) response;
                    ridesAdapter.clear();

                    // With no entries the empty view appears and the menu entry with id 1 shows
                    // the plain title without a count.
                    if (result.getEntries().size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);

                        for(AppUtils.NavMenuItem item:AppUtils.navMenuItems)
                        {
                            if(item.menuId == 1)
                                item.title = getResources().getString(R.string.active_rides);
                        }
                    }
                    else {
                        emptyView.setVisibility(View.GONE);
                        // Rows are added in the order the server returned them, and then the list
                        // is redrawn once.
                        for (ScheduleEntry entry : result.getEntries())
                            ridesAdapter.addRide(entry);

                        ridesAdapter.notifyDataSetChanged();

                        for(AppUtils.NavMenuItem item:AppUtils.navMenuItems)
                        {
                            // With three entries the title becomes the active rides string
                            // followed by " (3)".
                            if(item.menuId == 1)
                                item.title = getResources().getString(R.string.active_rides) + " ("+result.getEntries().size()+")";
                        }
                    }

                    // Redraws the drawer so the changed title shows. This relies on menuList
                    // holding the NavMenuAdapter set in onCreateView.
                    NavMenuAdapter adapter = (NavMenuAdapter)menuList.getAdapter();
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                // Any status other than 999 shows the empty view and the no-active-rides dialog,
                // whatever message the server sent.
                emptyView.setVisibility(View.VISIBLE);
                AppUtils.showMessageDialog(getActivity(), "Active Rides", getString(R.string.no_active_rides_found), null);
            }
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button opens the drawer if it is closed and closes it otherwise. Every item is
        // reported as handled.
        if (id == android.R.id.home) {
            if (!drawerLayout.isDrawerOpen(Gravity.START))
                drawerLayout.openDrawer(Gravity.START);
            else
                drawerLayout.closeDrawers();
        }

        return true;
    }
}
