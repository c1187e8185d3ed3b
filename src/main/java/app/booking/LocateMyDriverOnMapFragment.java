/*
 * Shows one booked ride's driver details and live position on an embedded map tab, and keeps them
 * current by polling. onActivityCreated picks a path. If the launching intent carries a
 * reservation number, rideListCallback looks that ride up. If not, refreshCallback picks the first
 * active ride from the rides list. The chosen ride's status goes to trackCallback, which fills the
 * detail rows, draws the route through MyMapActivity and reschedules TrackTask at the interval the
 * server sends. While no ride is active, PollTask keeps asking for the rides list, and the
 * lifecycle methods cancel and recreate the timers.
 */
package app.booking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.ride.model.Alert;
import app.ride.model.ApiResponse;
import app.ride.model.EntryList;
import app.ride.model.RideStatusRequest;
import app.ride.model.ScheduleEntry;
import app.ride.model.Segment;
import app.ride.model.Trip3;

import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.mylimo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Depends on onCreateView running before onActivityCreated, because the date format, the layouts
 * and activityManager used there are all created in onCreateView.
 */
public class LocateMyDriverOnMapFragment extends Fragment
{

    private DrawerLayout drawerLayout;
    private ImageView menuLogo;
    LinearLayout menuLogoLayout;
    ListView menuList;
    /**
     * Milliseconds between polls. It starts at one minute, and trackCallback replaces it with the
     * server's interval in seconds times 1000, never below 15000.
     */
    private int pollPeriod = 60000;
    /**
     * Delay before the first timed poll; trackCallback always sets it to the same value as
     * pollPeriod.
     */
    private int initialDelay = 60000;
    /**
     * Shared client set in onActivityCreated; every rides-list and status request in this class
     * goes through it.
     */
    private RideServiceClient requestManager = null;
    /**
     * Read from shared preferences under SESSION_TOKEN, or empty if absent, and sent with every
     * request.
     */
    private String sessionToken = "";
    private TabHost tabHost = null;
    /**
     * Hosts MyMapActivity inside the tab host; each fragment lifecycle event is forwarded to it so
     * the map activity follows the fragment.
     */
    private LocalActivityManager activityManager = null;
    private MyMapActivity mapActivity = null;
    private View rootView = null;
    /**
     * The ride being shown. trackCallback reads its code, time and label, so it must be set before
     * the first status response is handled.
     */
    private ScheduleEntry selectedRide = null;
    private TextView resNoView = null;
    private TextView vehicleNoView = null;
    private TextView driverNoView = null;
    private TextView phoneNoView = null;
    private TextView etaView = null;
    /**
     * Timer that fires TrackTask. It stays null until a ride has been chosen, and onResume
     * restarts tracking only when it is non-null.
     */
    private Timer refreshTimer = null;
    /**
     * Reservation number that TrackTask sends. It comes from the intent extra, or from the active
     * ride found by refreshCallback.
     */
    private String resNo = "";
    private RelativeLayout etaRow = null;
    /**
     * True until the first "driver not available" or "no active rides" dialog appears. Clearing it
     * means each of those dialogs shows at most once per fragment instance.
     */
    private boolean notAvailableShown = true;
    private RelativeLayout rideInfoLayout = null;
    private RelativeLayout noRidesLayout = null;
    /**
     * Timer that fires PollTask while no ride is active. refreshCallback sets it back to null once
     * a ride is found.
     */
    private Timer noRidesTimer = null;
    /**
     * Taken from the RES_NO intent extra. When non-empty it selects the rideListCallback path, and
     * the home button then finishes the activity instead of toggling the drawer.
     */
    private String initialResNo = "";
    /**
     * When true, the home button opens MyActiveRidesActivity before finishing.
     */
    private boolean fromBookRide = false;
    private TrackTask trackTask = null;
    private RelativeLayout phoneRow = null;
    private RelativeLayout errorLayout = null;
    private TextView errorView = null;
    /**
     * Built in onActivityCreated with today's date and the date 90 days later. It is attached to
     * rides-list requests only when AppUtils.selectedTripIndex is 1; otherwise an empty Segment is
     * sent.
     */
    public Segment dateRange = null;
    public String fromDate = "";
    public String toDate = "";
    /**
     * Created in onCreateView with the pattern yyyy-MM-dd, so onActivityCreated can format dates
     * with it.
     */
    SimpleDateFormat dateFormat = null;
    public Calendar calendar = null;

    /**
     * Restarts the polling that onPause or onStop cancelled. A cancelled java.util.Timer cannot
     * schedule again and a cancelled TimerTask cannot be rescheduled, so new ones are built each
     * time.
     */
    @Override
    public void onResume()
    {
        // Tracking restarts only if a ride was already being tracked, which is what a non-null
        // refreshTimer means.
        if (refreshTimer != null) {
            if (trackTask != null)
                trackTask.cancel();
            trackTask = new TrackTask();
            refreshTimer = new Timer();
            refreshTimer.schedule(trackTask, initialDelay, pollPeriod);
        }

        if (noRidesTimer != null)
            noRidesTimer.cancel();

        // Because the old rides timer was just cancelled, a replacement is created only when rides
        // polling had been active, and it polls on the current interval.
        if (noRidesTimer != null) {
            noRidesTimer = new Timer();
            noRidesTimer.schedule(new PollTask(), initialDelay, pollPeriod);
        }

        // Lets the embedded map activity resume along with the fragment.
        activityManager.dispatchResume();
        super.onResume();
    }

    /**
     * Stops every pending poll while the fragment is not visible; onResume schedules new ones.
     */
    @Override
    public void onStop()
    {
        activityManager.dispatchStop();
        if (trackTask != null)
            trackTask.cancel();

        if (refreshTimer != null)
            refreshTimer.cancel();

        if (noRidesTimer != null)
            noRidesTimer.cancel();
        super.onStop();
    }

    /**
     * Loads the session token, builds the 90-day date window, reads the intent extras and sends
     * the first rides-list request. The order matters: the token and dateRange must be set before
     * any request is built.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(AppUtils.locateMyDriverTitle);

        requestManager = RideServiceClient.getInstance();
        mapActivity = MyMapActivity.getInstance();
        // Turns off the map's automatic recentering before any route is drawn.
        mapActivity.setAutoRecenter(false);
        setHasOptionsMenu(true);

        // The preferences file name is "PREFS_FILE" with the app name string appended, so it must
        // match wherever the token is saved.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
        sessionToken = sharedPreferences.getString("SESSION_TOKEN", "");

        dateRange = new Segment();
        // Calendar.add on DAY_OF_YEAR rolls into the next month or year as needed; a start on day
        // D gives an end on day D plus 90.
        calendar = Calendar.getInstance();
        this.fromDate = this.dateFormat.format(calendar.getTime());
        calendar.add(Calendar.DAY_OF_YEAR, 90);
        this.toDate = this.dateFormat.format(calendar.getTime());

        // The start date goes in the airline field, the end date in the number field, and the
        // sequence is 1.
        dateRange.setAirline(this.fromDate);
        dateRange.setNumber(this.toDate);
        dateRange.setSequence(1);

        // Check for a res no
        try {
            // getExtras returns null when the intent has no extras. The NullPointerException is
            // then caught, leaving resNo and initialResNo empty and fromBookRide false. A missing
            // RES_NO key yields null, which the check below also handles.
            Bundle extras = getActivity().getIntent().getExtras();
            this.resNo = this.initialResNo = extras.getString("RES_NO");
            this.fromBookRide = extras.getBoolean("FromBookRide", false);
        } catch (NullPointerException e) {
            AppUtils.ignoreError(e);
        }

        // Initialise screen
        if (this.initialResNo == null || this.initialResNo.equals("")) {
            // No reservation number, so refreshCallback will pick the first active ride from the
            // list, or show the no-rides panel.
            final Alert alert = new Alert();
            alert.setTitle("YOUR_APP_KEY");
            alert.setMessage(sessionToken);
            alert.setLevel(0);
            alert.setAction(AppUtils.selectedTripIndex == 1 ? dateRange : new Segment());

            requestManager.getRidesList(getActivity(), refreshCallback, alert, true);
        } else {
            // With a reservation number, the list is only used to find the matching entry, so the
            // ride details panel is shown right away.
            Alert alert = new Alert();
            alert.setTitle("YOUR_APP_KEY");
            alert.setMessage(sessionToken);
            alert.setLevel(0);
            alert.setAction(AppUtils.selectedTripIndex == 1 ? dateRange : new Segment());
            requestManager.getRidesList(getActivity(), rideListCallback, alert, true);

            noRidesLayout.setVisibility(View.GONE);
            rideInfoLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Adds the refresh button, which onOptionsItemSelected handles by asking for the rides
        // list again.
        inflater.inflate(R.menu.refresh_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the layout, finds the detail views, wires the navigation drawer and creates the map
     * tab. The date format and activityManager made here are needed by onActivityCreated and by
     * every lifecycle method.
     */
    @Override
    @SuppressLint("SimpleDateFormat")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppUtils.selectedMenuItem = 4;
        rootView = inflater.inflate(R.layout.locate_my_driver_on_map, null);
        // Must exist before onActivityCreated formats the date window.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        AppUtils.hideRestrictedMenuItems(rootView, getActivity());

        // Create the track task
        trackTask = new TrackTask();

        // Initialise the view
        rideInfoLayout = (RelativeLayout) rootView.findViewById(R.id.rlResDriverInfo);
        noRidesLayout = (RelativeLayout) rootView.findViewById(R.id.rlNoActiveRides);
        etaRow = (RelativeLayout) rootView.findViewById(R.id.llEta);
        resNoView = (TextView) rootView.findViewById(R.id.tvValueResNo);
        vehicleNoView = (TextView) rootView.findViewById(R.id.tvValueVehicleNo);
        driverNoView = (TextView) rootView.findViewById(R.id.tvValueDriverNo);
        phoneNoView = (TextView) rootView.findViewById(R.id.tvValuePhoneNo);
        phoneRow = (RelativeLayout) rootView.findViewById(R.id.rlPhoneNoRow);
        errorLayout = (RelativeLayout) rootView.findViewById(R.id.rlErrorMessage);
        errorView = (TextView) rootView.findViewById(R.id.tvErrorMessage);

        menuLogoLayout = (LinearLayout) rootView.findViewById(R.id.llMenuLogo);
        // Tapping the logo opens the company info screen and closes the drawer.
        menuLogoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), CompanyInfoActivity.class);
                startActivity(i);
                drawerLayout.closeDrawers();
            }
        });

        menuLogo = (ImageView) rootView.findViewById(R.id.ivMenuLogo);
        AppUtils.loadCompanyLogo(menuLogo);

        drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
        menuList = (ListView) rootView.findViewById(R.id.lst_menu_items);

        AppUtils.NavMenuAdapter menuAdapter = new AppUtils.NavMenuAdapter(getActivity(), AppUtils.navMenuItems);
        menuList.setAdapter(menuAdapter);
        // Navigation item clicks are handed to AppUtils together with the drawer so it can close
        // it.
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.onNavMenuItemClick(getActivity(), position, drawerLayout);
            }
        });

        etaView = (TextView) rootView.findViewById(R.id.tvValueEta);

        tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        // The manager must receive the saved state and be passed to tabHost.setup before a tab
        // whose content is an Intent can be added.
        activityManager = new LocalActivityManager(getActivity(), true);
        activityManager.dispatchCreate(savedInstanceState);
        tabHost.setup(activityManager);
        // The only tab runs MyMapActivity, which draws the route that trackCallback sends.
        tabHost.addTab(tabHost.newTabSpec("map")
                .setIndicator("Map", null)
                .setContent(new Intent().setClass(getActivity(), MyMapActivity.class)));

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        // Tells the embedded activity whether the host is finishing, then cancels every timer so
        // no task runs after destroy.
        activityManager.dispatchDestroy(getActivity().isFinishing());
        if (trackTask != null)
            trackTask.cancel();

        if (refreshTimer != null)
            refreshTimer.cancel();

        if (noRidesTimer != null)
            noRidesTimer.cancel();

        super.onDestroy();
    }

    @Override
    public String toString()
    {
        return "LocateMyDriverOnMapFragment";
    }

    /**
     * Home acts as back when the screen was opened for a specific reservation, and toggles the
     * drawer otherwise. Refresh repeats the rides-list request through refreshCallback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:

                // Opened for one reservation: go back, first reopening the active rides list if
                // the user came from booking.
                if (initialResNo != null && !initialResNo.isEmpty()) {
                    if (fromBookRide) {
                        Intent i = new Intent(getActivity(), MyActiveRidesActivity.class);
                        startActivity(i);
                    }
                    getActivity().finish();
                } else {

                    if (!drawerLayout.isDrawerOpen(GravityCompat.START))
                        drawerLayout.openDrawer(GravityCompat.START);
                    else
                        drawerLayout.closeDrawers();
                }
                return true;
            case R.id.refresh_menu_button:
                // Repeats the initial no-reservation request, so refreshCallback chooses the first
                // active ride again and resets the timers.
                final Alert alert = new Alert();
                alert.setTitle("YOUR_APP_KEY");
                alert.setMessage(sessionToken);
                alert.setLevel(0);
                alert.setAction(AppUtils.selectedTripIndex == 1 ? dateRange : new Segment());

                requestManager.getRidesList(getActivity(), refreshCallback, alert, true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stops both timers while paused; onResume schedules new ones.
     */
    @Override
    public void onPause()
    {
        if (refreshTimer != null)
            refreshTimer.cancel();

        if (noRidesTimer != null)
            noRidesTimer.cancel();

        activityManager.dispatchPause(getActivity().isFinishing());
        super.onPause();
    }

    //========= Background task

    private RideServiceClient.ResultCallback trackCallback = new RideServiceClient.ResultCallback()
    {
        // Handles a ride-status response. Status 999 fills the details and draws the route. Status
        // -9 fills the details and shows the server message in the error panel without drawing a
        // route. Any other status shows the no-rides dialog once and clears the route.
        @Override
        public void onResult(ApiResponse result)
        {
            // A response can arrive after the fragment has detached; returning early avoids using
            // a null activity and views.
            if (getActivity() == null)
                return; // Don't do anything if the fragment is no longer attached

            if (result.getStatusCode() == 999) {
                if (result instanceof Trip3) {
                    final Trip3 trip = (Trip3) result;
                    final double latitude = trip.getLocation().getLatitude();
                    final double longitude = trip.getLocation().getLongitude();

                    // The server interval is in seconds and is floored at 15. For example, 10
                    // becomes 15 and gives 15000 ms, while 30 gives 30000 ms. Zero or a negative
                    // value keeps the previous interval.
                    if (trip.getColumns() > 0) {

                        if (trip.getColumns() < 15) {
                            trip.setColumns(15);
                        }

                        pollPeriod = trip.getColumns() * 1000;
                        initialDelay = trip.getColumns() * 1000;
                    }

                    // Rebuilds the timer and task so the new interval takes effect; the next poll
                    // comes after initialDelay.
                    if (refreshTimer != null)
                        refreshTimer.cancel();

                    if (trackTask != null)
                        trackTask.cancel();

                    trackTask = new TrackTask();
                    refreshTimer = new Timer();
                    refreshTimer.schedule(trackTask, initialDelay, pollPeriod);

                    // Combines the tracked ride's code with the title from the response.
                    resNoView.setText(AppUtils.formatNameWithSuffix(selectedRide.getCode(), trip.getTitle()));
                    try {
                        // Shows the summary in the vehicle row. With no summary, the row is
                        // blanked only when isVisible() is true and otherwise keeps its earlier
                        // text. On any exception the error is logged and the summary, or an empty
                        // string, is written.
                        if (trip.getSummary() != null && trip.getSummary() != "") {
                            vehicleNoView.setText(trip.getSummary() == null ? "" : trip.getSummary());
                        } else if (trip.isVisible()) {
                            vehicleNoView.setText("");
                        }
                    } catch (Exception e) {
                        AppUtils.logError(e);
                        vehicleNoView.setText(trip.getSummary() == null ? "" : trip.getSummary());
                    }
                    try {
                        // Same pattern for the driver row: the subtitle is formatted with the
                        // origin and destination, and the row is blanked only when isExpanded() is
                        // true.
                        if (trip.getSubtitle() != null && trip.getSubtitle() != "") {
                            driverNoView.setText(AppUtils.formatAddressLine(trip.getSubtitle(), trip.getOrigin(), trip.getDestination()));
                        } else if (trip.isExpanded()) {
                            driverNoView.setText("");
                        }
                    } catch (Exception e) {
                        AppUtils.logError(e);
                        driverNoView.setText(AppUtils.formatAddressLine(trip.getSubtitle(), trip.getOrigin(), trip.getDestination()));
                    }

                    phoneNoView.setText(trip.getAirline() == null ? "" : trip.getAirline());
                    // Tapping the number opens a call dialog with the driver row text and the
                    // number from this response.
                    phoneNoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.showCallDialog(getActivity(), driverNoView.getText().toString(), trip.getAirline());
                        }
                    });

                    // Hides the phone row when there is no number; nothing in this class makes it
                    // visible again.
                    if (phoneNoView.getText().toString().isEmpty())
                        phoneRow.setVisibility(View.GONE);

                    // A flight number of "0" or null counts as no ETA, so "0" shows as empty.
                    String eta = trip.getFlightNumber() != null && !trip.getFlightNumber().equals(String.valueOf(0)) ? trip.getFlightNumber() : "";
                    etaView.setText(eta);

                    // The ETA row is shown once a value arrives and is not hidden again if later
                    // values are blank.
                    if (!etaView.getText().toString().trim().isEmpty())
                        etaRow.setVisibility(View.VISIBLE);

                    // A latitude or longitude of exactly zero counts as no position; the notice
                    // appears only the first time.
                    if (notAvailableShown && (latitude == 0 || longitude == 0)) {
                        AppUtils.showMessageDialog(getActivity(), AppUtils.locateMyDriverTitle, getResources().getString(R.string.driver_not_available), dismissListener);
                        notAvailableShown = false;
                    }

                    // Draws the route from the tracked ride's time and label to the driver's
                    // coordinates, along with the response's rows.
                    mapActivity.showRoute(selectedRide.getTime(), selectedRide.getLabel(), latitude, longitude, trip.getRows());
                }
            } else if (result.getStatusCode() == -9) {
                if (result instanceof Trip3) {
                    final Trip3 trip = (Trip3) result;

                    if (trip.getColumns() > 0) {

                        if (trip.getColumns() < 15) {
                            trip.setColumns(15);
                        }

                        pollPeriod = trip.getColumns() * 1000;
                        initialDelay = trip.getColumns() * 1000;
                    }

                    if (refreshTimer != null)
                        refreshTimer.cancel();
                    if (trackTask != null)
                        trackTask.cancel();

                    trackTask = new TrackTask();
                    refreshTimer = new Timer();
                    refreshTimer.schedule(trackTask, initialDelay, pollPeriod);

                    resNoView.setText(AppUtils.formatNameWithSuffix(selectedRide.getCode(), trip.getTitle()));
                    try {
                        if (trip.getSummary() != null && trip.getSummary() != "") {
                            vehicleNoView.setText(trip.getSummary() == null ? "" : trip.getSummary());
                        } else if (trip.isVisible()) {
                            vehicleNoView.setText("");
                        }
                    } catch (Exception e) {
                        AppUtils.logError(e);
                        vehicleNoView.setText(trip.getSummary() == null ? "" : trip.getSummary());
                    }
                    try {
                        if (trip.getSubtitle() != null && trip.getSubtitle() != "") {
                            driverNoView.setText(AppUtils.formatAddressLine(trip.getSubtitle(), trip.getOrigin(), trip.getDestination()));
                        } else if (trip.isExpanded()) {
                            driverNoView.setText("");
                        }
                    } catch (Exception e) {
                        AppUtils.logError(e);
                        driverNoView.setText(AppUtils.formatAddressLine(trip.getSubtitle(), trip.getOrigin(), trip.getDestination()));
                    }

                    phoneNoView.setText(trip.getAirline() == null ? "" : trip.getAirline());

                    if (phoneNoView.getText().toString().isEmpty())
                        phoneRow.setVisibility(View.GONE);

                    String eta = trip.getFlightNumber() != null && !trip.getFlightNumber().equals(String.valueOf(0)) ? trip.getFlightNumber() : "";
                    etaView.setText(eta);

                    if (!etaView.getText().toString().trim().isEmpty())
                        etaRow.setVisibility(View.VISIBLE);

                    // Shows the server message in the error panel; any failure is only logged so
                    // the rest of the update stands.
                    try {
                        errorLayout.setVisibility(View.VISIBLE);
                        errorView.setText(result.getMessage());
                    } catch (Exception e) {
                        AppUtils.logError(e);
                    }
                }
            } else {
                // Any other status means no trackable ride. The dialog appears at most once, and
                // the route is cleared every time.
                if (notAvailableShown) {
                    AppUtils.showMessageDialog(getActivity(), AppUtils.locateMyDriverTitle, getResources().getString(R.string.no_active_rides_found), dismissListener);
                    notAvailableShown = false;
                }
                mapActivity.setRoute(null);
            }
        }
    };

    /**
     * Ensures rideListCallback retries the rides list at most once when the reservation is not
     * found.
     */
    boolean sessionRequested = false;
    /**
     * Finds the ride matching initialResNo in the rides list, retries once at level 1 if it is
     * missing, then starts tracking it.
     */
    private RideServiceClient.ResultCallback rideListCallback = new RideServiceClient.ResultCallback()
    {
        @Override
        public void onResult(ApiResponse result)
        {
            if (getActivity() == null)
                return; // Don't do anything if the fragment is no longer attached

            if (result.getStatusCode() == 999) {
                if (result instanceof EntryList) {
                    List<ScheduleEntry> entries = ((EntryList) result).getEntries();

                    // Find the selected ride
                    for (ScheduleEntry entry : entries) {
                        // The loop does not stop at a match, so if several entries share the code
                        // the last one is kept.
                        if (entry.getCode().equals(initialResNo))
                        {
                            selectedRide = entry;
                        }
                    }
                }

                // After the single retry, tracking starts only if selectedRide was found, because
                // trackCallback reads selectedRide.
                if (selectedRide == null && !sessionRequested) {
                    // The retry uses level 1 where the first request used level 0, and it comes
                    // back to this same callback.
                    sessionRequested = true;
                    final Alert alert = new Alert();
                    alert.setTitle("YOUR_APP_KEY");
                    alert.setMessage(sessionToken);
                    alert.setLevel(1);
                    alert.setAction(AppUtils.selectedTripIndex == 1 ? dateRange : new Segment());

                    requestManager.getRidesList(getActivity(), rideListCallback, alert, true);
                    return;
                }

                // Still not found after the retry: nothing is tracked and the screen keeps its
                // current content.
                if (selectedRide == null)
                    return;

                // Track by res no
                RideStatusRequest request1 = new RideStatusRequest();
                request1.setApiKey("YOUR_APP_KEY");
                request1.setSessionToken(sessionToken);
                request1.setProviderResNo(initialResNo);

                // Asks for the status at once; the timer scheduled below repeats the request every
                // pollPeriod.
                requestManager.getActiveRideStatus(getActivity(), trackCallback, request1, false);

                if (trackTask != null)
                    trackTask.cancel();

                trackTask = new TrackTask();

                if (trackTask != null)
                    trackTask.cancel();

                trackTask = new TrackTask();
                // On this path refreshTimer is first created here, which is what later lets
                // onResume restart tracking.
                refreshTimer = new Timer();
                refreshTimer.schedule(trackTask, initialDelay, pollPeriod);
            } else {
                // Any non-999 status shows the server message, or a generic error when the message
                // is null or blank.
                if (result.getMessage() == null || result.getMessage().trim().length() == 0) {
                    AppUtils.showMessageDialog(getActivity(), getString(R.string.on_demand), "An error occured", null);
                } else {
                    AppUtils.showMessageDialog(getActivity(), getString(R.string.on_demand), result.getMessage(), null);
                }

            }
        }
    };

    /**
     * Does nothing, so the dialog simply closes.
     */
    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            return;
        }
    };

    /**
     * Handles a rides-list response on the no-reservation path. Finding an active ride switches to
     * tracking it; finding none shows the no-rides panel and keeps polling the list.
     */
    private RideServiceClient.ResultCallback refreshCallback = new RideServiceClient.ResultCallback()
    {
        @Override
        public void onResult(ApiResponse result)
        {
            if (getActivity() == null)
                return; // Don't do anything if the fragment is no longer attached

            if (result.getStatusCode() == 999) {
                if (result instanceof EntryList) {
                    List<ScheduleEntry> entries = ((EntryList) result).getEntries();
                    boolean found = false;

                    // Check ride status
                    for (ScheduleEntry entry : entries) {
                        // The first active entry wins; later active entries are ignored.
                        if (entry.isActive()) {
                            found = true;
                            selectedRide = entry;
                            break;
                        }
                    }

                    // If active rides show status
                    if (found) {
                        noRidesLayout.setVisibility(View.GONE);
                        rideInfoLayout.setVisibility(View.VISIBLE);

                        // TrackTask reads resNo, so updating it here makes the timed polls follow
                        // this ride.
                        resNo = selectedRide.getCode();

                        // Rides-list polling is no longer needed once a ride is tracked.
                        if (noRidesTimer != null) {
                            noRidesTimer.cancel();
                            noRidesTimer = null;
                        }

                        // Track by res no
                        RideStatusRequest request = new RideStatusRequest();
                        request.setApiKey("YOUR_APP_KEY");
                        request.setSessionToken(sessionToken);
                        request.setProviderResNo(resNo);

                        // Asks for the status at once; the timer below repeats it.
                        requestManager.getActiveRideStatus(getActivity(), trackCallback, request, false);

                        if (trackTask != null)
                            trackTask.cancel();

                        trackTask = new TrackTask();

                        refreshTimer = new Timer();
                        refreshTimer.schedule(trackTask, initialDelay, pollPeriod);

                    } else {
                        // No active ride: swap panels, show the dialog once, and replace the rides
                        // timer so the list is checked again every pollPeriod.
                        noRidesLayout.setVisibility(View.VISIBLE);
                        rideInfoLayout.setVisibility(View.GONE);

                        if (notAvailableShown) {
                            AppUtils.showMessageDialog(getActivity(), AppUtils.locateMyDriverTitle, getString(R.string.no_active_rides_found), dismissListener);
                            notAvailableShown = false;
                        }

                        if (noRidesTimer != null)
                            noRidesTimer.cancel();

                        noRidesTimer = new Timer();
                        noRidesTimer.schedule(new PollTask(), initialDelay, pollPeriod);
                    }
                }
            } else {
                if (result.getMessage() == null || result.getMessage().trim().length() == 0) {
                    AppUtils.showMessageDialog(getActivity(), getString(R.string.on_demand), "An error occured", null);
                } else {
                    AppUtils.showMessageDialog(getActivity(), getString(R.string.on_demand), result.getMessage(), null);
                }

            }
        }
    };

    /**
     * Runs on the Timer thread and posts to the UI thread to send a status request for resNo. The
     * response goes to trackCallback, which cancels this task and schedules a new one. Nothing is
     * sent while the fragment is detached.
     */
    class TrackTask extends TimerTask
    {
        @Override
        public void run()
        {
            Activity activity = null;
            if (getActivity() != null) {
                activity = getActivity();
                // The request is built and sent on the UI thread, since the callback updates
                // views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        RideStatusRequest request = new RideStatusRequest();
                        request.setApiKey("YOUR_APP_KEY");
                        request.setSessionToken(sessionToken);
                        request.setProviderResNo(resNo);

                        requestManager.getActiveRideStatus(getActivity(), trackCallback, request, false);
                    }
                });
            } else {
                if (getActivity() != null) {
                    activity = getActivity();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            RideStatusRequest request = new RideStatusRequest();
                            request.setApiKey("YOUR_APP_KEY");
                            request.setSessionToken(sessionToken);
                            request.setProviderResNo(resNo);

                            requestManager.getActiveRideStatus(getActivity(), trackCallback, request, false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on the Timer thread while no ride is active and posts a rides-list request to the UI
     * thread. When refreshCallback finds an active ride, it cancels this polling and starts
     * tracking.
     */
    class PollTask extends TimerTask
    {
        @Override
        public void run()
        {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        Alert alert = new Alert();
                        alert.setTitle("YOUR_APP_KEY");
                        alert.setMessage(sessionToken);
                        alert.setLevel(0);
                        alert.setAction(AppUtils.selectedTripIndex == 1 ? dateRange : new Segment());

                        requestManager.getRidesList(getActivity(), refreshCallback, alert, false);
                    }
                });
            }
        }
    }
}
