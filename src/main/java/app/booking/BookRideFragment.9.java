package app.booking;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.ride.model.Booking;
import app.ride.model.DisplayOption;
import app.ride.model.Driver;
import app.ride.model.ExtraItem;
import app.ride.model.LocationRecord;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements OnMapReadyCallback {

    public static Button bookButton;

    private View anchorView = null;
    private TextView passengerNameText = null;
    SessionManager session = null;

    RideServiceClient apiClient = null;

    private LinearLayout bookRideTimeLayout = null;
    private TextView bookRideTimeText = null;
    private String serviceType = null;
    private Button confirmButton = null;
    private LinearLayout couponLayout = null;
    TextView capacityText = null;
    private TextView couponLabel = null;
    private LinearLayout confirmContainer = null;
    private TextView pickupText = null;
    private LinearLayout bookLayout = null;
    private LinearLayout fareLayout = null;
    private LinearLayout rateDisclaimerLayout = null;
    private TextView dropoffText = null;
    private TextView rateText = null;
    private TextView rateTitleText = null;
    private TextView rateDescriptionText = null;
    private TextView rateDisclaimerText = null;
    private ImageView addStopIcon = null;
    private LinearLayout mainLayout = null;
    private LinearLayout driverLayout = null;
    private List<LocationRecord> stops = null;
    private ArrayList<TextView> hintViews = null;

    public Booking bookingDraft = null;
    ImageView actionBarLogo;
    public ArrayList<Driver> extraItems = null;
    public ArrayList<ExtraItem> rideFields = null;
    public LinearLayout authorizedWaitLayout = null;
    public TextView authorizedWaitTitle = null;
    public ImageView closeIcon = null;
    public ImageView driverIcon = null;
    private ImageView asapIcon = null;
    public int pickupIndex;
    public EditText authorizedWaitInput = null;
    public Switch authorizedWaitSwitch = null;
    public View authorizedWaitDivider = null;
    ArrayList<DisplayOption> paymentMethods = null;
    private ArrayAdapter<SpannableString> summaryAdapter = null;

    private ScrollView scrollView = null;

    private boolean durationMode = false;
    private RelativeLayout durationLayout = null;
    private TextView durationValue = null;
    private RelativeLayout elapsedLayout = null;
    private TextView elapsedValue = null;

    com.google.android.gms.location.b_2 locationClient;
    LinearLayout bottomLayout;
    LinearLayout stopsContainer;
    private DrawerLayout drawerLayout;
    View dimOverlay;
    LinearLayout dropoffLayout2;
    LinearLayout estimateLayout = null;
    ListView menuList;
    LinearLayout menuLogoLayout;
    private ImageView menuLogo;
    ImageButton backButton;
    RelativeLayout upcomingTripLayout;
    LinearLayout tripsLabelsLayout;
    TextView upcomingTripLabel;
    TextView nextTripDateTime;
    View upcomingDetails;
    TextView nextTripLocations;
    TextView noUpcomingLabel;
    TextView pickupTimeField;
    TextView totalLabel;
    TextView etaLabel;
    TextView otherLabel;

    private View.OnClickListener clearListener = new View.OnClickListener()
    {

        @Override
        public void onClick(final View v)
        {
            authorizedWaitInput.setText("");

        }
    };

    private View.OnClickListener errorClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(final View v)
        {
            // Shows the booking draft's info message in an info dialog; this relies on
            // bookingDraft being set, which happens in onCreateView before this icon gets its
            // listener.
            AppUtils.showInfoDialog(n(), N(R.string.new_res), bookingDraft.getInfoMessage(), null);
        }
    };

    private View.OnClickListener bookRideTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tap creates a new date picker seeded with the current pickup time and keeps it
            // in dateDialog.
            dateDialog = createDatePicker(pickupTime);
            dateDialog.show();
        }

    };

    private View.OnClickListener cardClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            // Picking hourly unchecks point to point by hand, since the two radio buttons sit in
            // separate layouts, then sets the flag before the popup opens.
            pointToPointRadio.setChecked(false);
            hourlyRadio.setChecked(true);
            durationMode = true;
            showHourlyPopup(v);
        }
    };

    private View.OnClickListener requestPickupListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            // The dropoff row is opened only after the pickup passes validation; mode is set to 2
            // first so the shared location listener handles the click as the dropoff step.
            if(validatePickup()){
                mode = 2;
                bookLayout.performClick();
            }
        }
    };

    public View.OnClickListener bookButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Rebuilds the stop rows: existing rows are removed before new ones are added, then
            // the stop display is refreshed, so rows are not duplicated.
            removeStop();
            addStopRows();
            refreshStops();

        }
    };

    private View.OnClickListener activeRidesListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            n().startActivity(new Intent(n(), MyActiveRidesActivity.class));
        }

    };

    boolean busy = false;
    ListView listView = null;
    TextView emptyText = null;

    LinearLayout cashLayout, cardLayout;
    RadioButton pointToPointRadio, hourlyRadio;
    private RelativeLayout contentLayout = null;
    private TextView healthSurveyText = null;
    TextView cashLabel;
    TextView cardLabel;
    TextView notesView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Runs the base fragment creation step with the saved state before any view is built, so
        // restored state is in place first.
        super.j0(savedInstanceState);

        apiClient = RideServiceClient.getInstance();
        session = SessionManager.getInstance(n());
        // Inflated without a parent, so layout params from the XML root are not applied against a
        // container; the fragment returns this view itself.
        anchorView = inflater.inflate(R.layout.book_ride_workflow, null);
        // Resets the shared menu selection to the first entry each time this screen builds its
        // view, so the drawer reflects the booking screen.
        AppUtils.selectedMenuItem = 0;

        AppUtils.setupHideKeyboardOnTouch(anchorView, n());

        MyMapActivity.getInstance();
        // Assumes the host is an AppCompatActivity with a custom action bar view already set; a
        // different host or a missing custom view fails here with a cast or null error.
        View actionBarLayout = ((AppCompatActivity)n()).getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar) actionBarLayout.getParent();
        // Clears the toolbar's padding and its inset values so the custom action bar view fills
        // the full width.
        parent.setPadding(0,0,0,0);
        parent.H(0, 0);

        listView = anchorView.findViewById(android.R.id.list);
        upcomingTripLayout = anchorView.findViewById(R.id.rlUpcomingTripDetails);
        tripsLabelsLayout = anchorView.findViewById(R.id.llTripsLabels);
        upcomingTripLabel = anchorView.findViewById(R.id.tvUpcomingTripsLabel);
        nextTripDateTime = anchorView.findViewById(R.id.tvNextTripDateTime);
        upcomingDetails = anchorView.findViewById(R.id.vUpcomingTripsDivider);
        nextTripLocations = anchorView.findViewById(R.id.tvNextTripLocations);
        noUpcomingLabel = anchorView.findViewById(R.id.tvNoneUpcomingTrips);
        emptyText = anchorView.findViewById(R.id.tvServiceAreaMessage);

        // The number of upcoming trips doubles as a link to the active rides list.
        pickupTimeField = anchorView.findViewById(R.id.tvNumberOfUpcomingTrips);
        pickupTimeField.setOnClickListener(activeRidesListener);

        menuLogoLayout = anchorView.findViewById(R.id.llMenuLogo);

        menuLogoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(n(), CompanyInfoActivity.class));
                // Closes the drawer after launching company info, so it is not left open on
                // return.
                drawerLayout.f();
            }
        });
        //view data from company
        menuLogo = anchorView.findViewById(R.id.ivMenuLogo);
        AppUtils.loadCompanyLogo(menuLogo);

        /* setting the menu list */
        drawerLayout = anchorView.findViewById(R.id.drawer_layout);
        menuList = anchorView.findViewById(R.id.lst_menu_items);

        // The menu entries come from the shared list in AppUtils, so every screen using this
        // adapter shows the same items.
        AppUtils.NavMenuAdapter navMenuAdapter = new AppUtils.NavMenuAdapter(n(), AppUtils.navMenuItems);
        menuList.setAdapter(navMenuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                AppUtils.onNavMenuItemClick(n(),position, drawerLayout );
            }
        });

        com.google.android.gms.location.f.c_2.a(n(), null);
        com.google.android.gms.location.f.c_2.b(n(), null);
        // The location client is obtained after the location settings calls above; the map
        // callback is registered last and arrives later through onMapReady.
        locationClient = com.google.android.gms.location.e_2.a(n());
        ((SupportMapFragment)t().X(R.id.map)).getMapAsync(this);

        passengerNameText = anchorView.findViewById(R.id.tvPassengerName);

        bookRideTimeLayout = anchorView.findViewById(R.id.llBookRideTime);
        bookRideTimeLayout.setOnClickListener(bookRideTimeClickListener);
        bookRideTimeText  = anchorView.findViewById(R.id.tvBookRideTimeData);
        //ActionBar
        backButton = actionBarLayout.findViewById(R.id.btnMenu);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                    // Toggles the drawer from the start edge: close it if it is open, otherwise
                    // open it.
                    if(drawerLayout.C(Gravity.START)) {
                        drawerLayout.f();
                    } else {
                        drawerLayout.H(Gravity.START);
                    }
            }
        });

        confirmButton = anchorView.findViewById(R.id.btnRequestPickup);
        confirmButton.setOnClickListener(requestPickupListener);

        couponLayout  = anchorView.findViewById(R.id.llPaymentInfo);
        // The payment row and both location rows share listeners defined on this fragment; the
        // pickup and dropoff rows use the same location listener, which must tell them apart by
        // the view it receives.
        couponLayout.setOnClickListener(paymentClickListener);
        capacityText  = anchorView.findViewById(R.id.tvPaymentInfoData);
        couponLabel =  anchorView.findViewById(R.id.tvPointToPointRadioLabel);

        confirmContainer = anchorView.findViewById(R.id.llPickupLocation);
        confirmContainer.setOnClickListener(locationClickListener);
        pickupText= anchorView.findViewById(R.id.tvPickupLocationData);

        bookLayout= anchorView.findViewById(R.id.llDropoffLocation);
        bookLayout.setOnClickListener(locationClickListener);
        dropoffText= anchorView.findViewById(R.id.tvDropoffLocationData);

        fareLayout= anchorView.findViewById(R.id.llRateInfo);

        rateDisclaimerLayout= anchorView.findViewById(R.id.llRateDisclaimer);

        rateText= anchorView.findViewById(R.id.tvRate);
        rateTitleText= anchorView.findViewById(R.id.tvRateTitle);
        rateDescriptionText= anchorView.findViewById(R.id.tvRateRideDescription);
        rateDisclaimerText= anchorView.findViewById(R.id.tvRateDisclaimer);

        addStopIcon = anchorView.findViewById(R.id.ivAddStop);
        addStopIcon.setOnClickListener(addStopListener);

        // Stops and hint views start empty on every view creation, so nothing carries over from an
        // earlier view of this fragment.
        stops = new ArrayList<>();
        hintViews = new ArrayList<>();

        // The book button is held in a static field so other classes can reach it; it points at
        // the view from the most recent onCreateView.
        bookButton = anchorView.findViewById(R.id.btn);
        bookButton.setOnClickListener(bookButtonListener);

        mainLayout = anchorView.findViewById(R.id.llMain);

        driverLayout = anchorView.findViewById(R.id.llPassengerName);
        driverLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                showPassengerPopup(v);
            }
        });

        // A fresh booking draft is created with each view, so a recreated view starts a new
        // booking rather than keeping the previous one.
        bookingDraft = new Booking();
        extraItems = new ArrayList<>();

        authorizedWaitLayout = anchorView.findViewById(R.id.llAuthorizedWaitTime);

        authorizedWaitTitle = anchorView.findViewById(R.id.tvAuthorizedWaitTimeTitle);
        authorizedWaitInput = anchorView.findViewById(R.id.etAuthorizedWaitTimeDataInteger);
        LinearLayout rideInfoLayout = anchorView.findViewById(R.id.llMap);
        closeIcon = anchorView.findViewById(R.id.ivXIcon);
        // The X icon only empties the authorized wait input; the switch state is left as it is.
        closeIcon.setOnClickListener(clearListener);

        driverIcon = anchorView.findViewById(R.id.ivInfoIcon);
        driverIcon.setOnClickListener(errorClickListener);

        authorizedWaitSwitch = anchorView.findViewById(R.id.switchAuthorizedWaitTimeData);
        authorizedWaitDivider =  anchorView.findViewById(R.id.vAuthorizedWaitDivider);
        asapIcon = anchorView.findViewById(R.id.imageView4);
        rideFields = new ArrayList<>();
        paymentMethods = new ArrayList<>();

        scrollView = anchorView.findViewById(R.id.scrollView1);

        durationLayout = anchorView.findViewById(R.id.rlRatePerHour);

        bottomLayout = anchorView.findViewById(R.id.llRideInfo);
        stopsContainer = anchorView.findViewById(R.id.llNewResDetails);
        // Records where the pickup row sits inside the details container, so stop rows can be
        // inserted relative to it. This must run after confirmContainer is assigned above, or the
        // index is -1.
        pickupIndex = stopsContainer.indexOfChild(confirmContainer);

        dimOverlay = anchorView.findViewById(R.id.vPopupMask);

        durationValue =  anchorView.findViewById(R.id.tvRatePerHourPrice);

        elapsedLayout = anchorView.findViewById(R.id.rlMinimumTime);

        contentLayout = anchorView.findViewById(R.id.rlHealthSurveyBanner);
        healthSurveyText = anchorView.findViewById(R.id.tvHealthSurveyBannerText);
        elapsedValue =  anchorView.findViewById(R.id.tvMinimumTime);

        // Find the TextViews by their IDs
        cardLabel =  anchorView.findViewById(R.id.tvNumberOfPassengersHint);
        notesView =  anchorView.findViewById(R.id.tvOtherHint);
        otherLabel = anchorView.findViewById(R.id.tvOtherLabel);

        etaLabel = actionBarLayout.findViewById(R.id.tvProviderPhoneNumber);
        // Shows the provider phone from the session in the action bar; this needs the session
        // provider to be set before the screen opens.
        etaLabel.setText(session.getProvider().getPhoneNumber());
        etaLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call AppUtils to show the dialog
                AppUtils.showCallDialog(n(), session.getProviderPhone(), session.getProviderName());
            }
        });

        actionBarLogo = actionBarLayout.findViewById(R.id.ivActionBarLogo);

        //view data from company
        AppUtils.loadCompanyLogo(actionBarLogo);

        totalLabel = anchorView.findViewById(R.id.tvSeeOtherRates);
        totalLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Other vehicle rates are offered only once the locations pass validation;
                // otherwise the click does nothing.
                if (validateLocations()) {
                    vehicleTypeClickListener.onClick(totalLabel);
                }
            }
        });

        estimateLayout = anchorView.findViewById(R.id.llTripType);
        dropoffLayout2 = anchorView.findViewById(R.id.llOtherFields);

        dropoffLayout2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                showOtherFieldsPopup(v);
            }
        });

        cashLayout = anchorView.findViewById(R.id.llPointToPoint);

        pointToPointRadio = anchorView.findViewById(R.id.rbPointToPoint);

        // Set the radio button's checked state based on durationMode
        if (!durationMode) {
            pointToPointRadio.setChecked(true); // Set to checked if durationMode is false
        }

        cardLayout = anchorView.findViewById(R.id.llHourly);
        cardLayout.setOnClickListener(cardClickListener);

        hourlyRadio = anchorView.findViewById(R.id.rbHourly);
        cashLabel = anchorView.findViewById(R.id.tvHourly); // Label for hourly layout

        // When pointToPoint layout is clicked

        cashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when switching away from hourly mode; a second click on point to point
                // neither refetches nor resets anything.
                if (durationMode) {
                    durationMode = false; // Deactivate duration mode
                    // The summary is rebuilt after the flag changes and before a new quote is
                    // requested, so it reflects point to point mode.
                    updateSummary();
                    pointToPointRadio.setChecked(true); // Explicitly set radio to checked state
                    hourlyRadio.setChecked(false); // Ensure hourlyRadio is unchecked
                    cashLabel.setText("Hourly");
                    // Asks for a new quote for point to point pricing once the mode and radios
                    // have been updated.
                    requestQuote(true, false);
                }
            }
        });

        return anchorView;
    }

}
