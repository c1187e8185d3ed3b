/*
 * Drives the ride-booking screen: it gathers a pickup, a dropoff and optional stops, a pickup
 * time, the passenger's name and count, a vehicle type, a payment method and provider fields, and
 * shows the trip on a map with markers and a route line. Location choices come back through
 * listener objects handed to the host activity in registerActivityListeners. Each one rewrites a
 * LocationRecord, redraws its marker and calls setPickupText, setDropoffText or setStopAddress,
 * and those in turn call requestQuote once both ends are known. Booking goes through
 * validateReservation, an optional flight warning and survey, then buildBookingRequest and
 * bookRide; bookingCallback opens the confirmation popup, which finally leaves for the driver map
 * or the active rides list. Much state is shared through static fields of AppUtils and
 * AppConstants, such as the vehicle type adapter and the selected stop number, so several methods
 * rely on the order in which others ran before them.
 */
package app.booking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.adapters.VehicleTypeAdapter;
import app.config.AppConstants;
import app.config.PaymentTypeLookup;
import app.ride.model.AddressInfo;
import app.ride.model.AlternateLocationsComponent;
import app.ride.model.ApiResponse;
import app.ride.model.Booking;
import app.ride.model.BookingDetails;
import app.ride.model.BookingRecord;
import app.ride.model.Customer;
import app.ride.model.Destination;
import app.ride.model.DisplayOption;
import app.ride.model.Driver;
import app.ride.model.ExtraItem;
import app.ride.model.FeeComponent;
import app.ride.model.GeoPoint;
import app.ride.model.LegComponent;
import app.ride.model.LineItem;
import app.ride.model.LinkInfo;
import app.ride.model.LocationInfo;
import app.ride.model.LocationRecord;
import app.ride.model.NameParts;
import app.ride.model.PageLayout;
import app.ride.model.PlaceInfo;
import app.ride.model.Pricing;
import app.ride.model.RateComponent;
import app.ride.model.Record;
import app.ride.model.Reservation;
import app.ride.model.ServiceOption;
import app.ride.model.StatusResponse;
import app.ride.model.Summary;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.ChangePasswordActivity;
import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.MyPaymentMethodsActivity;
import com.tornelix.gw.activity.PaymentInfoActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.structs.GeoZone;
import com.tornelix.gw.structs.Place;
import com.tornelix.gw.structs.Survey;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.MySpinner;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.RideServiceClient.ResultCallback;
import com.tornelix.gw.utils.RouteParser;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * SimpleDateFormat is built without a Locale throughout this class, so month names and AM/PM
 * markers follow the device's default locale.
 */
@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Its click runs refreshStopsClick, which removes the selected stop and rebuilds every stop
     * row from the stops list.
     */
    public static Button refreshStopsButton;
    /**
     * Workflow step read by updateStepViews: 1 at start, 2 after requestPickupListener validates
     * the pickup, and 4 once a dropoff is confirmed. The checks "4 > mode" mean the value only
     * rises and never goes back.
     */
    int mode = 1;
    /**
     * Filled on the worker thread of computeStopEtas with one vehicle type code per entry of
     * vehicleEtaItems, in the same order, so an index in one list finds the matching entry in the
     * other.
     */
    public ArrayList<String> options;
    /**
     * Starts as an empty Booking in onCreateView and is replaced by the company settings in
     * onActivityCreated; its flags decide which panels show (extra stops, passenger mode,
     * sequence, display mode, notes and labels).
     */
    public Booking bookingDraft = null;
    /**
     * Shown only when the draft's authorized wait input type is 1; buildBookingRequest sends its
     * number only while it is on screen.
     */
    public EditText authorizedWaitInput = null;
    public LinearLayout authorizedWaitLayout = null;
    /**
     * Shown when the authorized wait input type is 0; its checked state is sent only while it is
     * on screen.
     */
    public Switch authorizedWaitSwitch = null;
    public View authorizedWaitDivider = null;
    /**
     * Payment options sorted by priority. Each option's getQuantity value is compared with
     * paymentInfo's method type to pick the text of the payment row.
     */
    ArrayList<DisplayOption> paymentMethods = null;
    public ImageView closeIcon = null;
    private ScrollView scrollView = null;
    /**
     * 1 locks the pickup time to the current time: onActivityCreated removes the time row's click
     * listener and adds " (ASAP)" to the text.
     */
    public int scheduleMode = 0;
    /**
     * Set to 2 when AppUtils.selectedTripIndex is 1 and sent as the selected passenger mode of the
     * booking.
     */
    public int passengerMode = 0;

    /**
     * True for an hourly ride. buildQuoteRequest and buildBookingRequest then send pricing method
     * 1 and the minutes held in duration; false sends pricing method 0 and 0 minutes.
     */
    private boolean durationMode = false;

    /**
     * Child index of the pickup row inside stopsContainer, read once in onCreateView. Stop rows
     * are inserted directly after it, so stop i sits at pickupIndex + 1 + i.
     */
    public int pickupIndex;
    /**
     * A geo type of -1 means no pickup was chosen yet; validation and requestQuote both test for
     * it. 0 is a street address and 1 an airport.
     */
    private LocationRecord pickupLocation = null;
    /**
     * Root view inflated in onCreateView; several popups use it as their parent window token.
     */
    private View anchorView = null;
    /**
     * Same geo type rules as pickupLocation, plus type 3, which keeps no address and is shown with
     * the company contact name.
     */
    private LocationRecord dropoffLocation = null;

    //Map related elements
    private GoogleMap googleMap;

    /**
     * Each of these markers is removed before a new one takes its place, so at most one of each
     * kind is on the map.
     */
    private Marker dropoffMarker;
    Marker pickupMarker;
    Marker carMarker;
    Marker driverMarker;

    /**
     * Removed and redrawn each time ParseRoutesTask finishes.
     */
    Polyline routeLine;

    /**
     * Runs requestLocationUpdate every 10 seconds until a location arrives; it is cancelled then
     * and in onDestroy.
     */
    Timer refreshTimer;
    FusedLocationProviderClient locationClient;
    /**
     * Last known device location. It stays null until requestLocationUpdate succeeds, and
     * computeStopEtas and geocodeCurrentLocation skip their work while it is null.
     */
    Location lastLocation;

    LinearLayout dropoffLayout2;
    LinearLayout bottomLayout;
    LinearLayout stopsContainer;
    LinearLayout tripsLabelsLayout;

    /**
     * Server response of a successful booking; its name is shown and passed on as the reservation
     * number, and isActive picks the screen opened afterwards.
     */
    Customer reservationInfo;
    /**
     * The request last sent to bookRide; showConfirmationPopup reads the passenger, time,
     * locations and vehicle from it.
     */
    BookingRecord bookingRequest;

    /**
     * Survey settings taken from the booking draft; passScore 1 makes saveReservation show the
     * questions before submitting.
     */
    private Survey routeInfo;

    private DrawerLayout drawerLayout;

    /**
     * Nearest vehicle per type, sorted by ETA minutes, built by computeStopEtas or passed in
     * through the intent extras; adjustPickupTime uses the entry that matches the selected
     * vehicle.
     */
    private ArrayList<Destination> vehicleEtaItems;

    /**
     * Record of the chosen vehicle type. Its version field is used as the passenger limit and its
     * priority field as the bag count in showVehiclePopup.
     */
    private Record selectedVehicle;
    private ImageView menuLogo;
    /**
     * Index into paymentCards of the card marked default; it stays 0 when no card is.
     */
    private int selectedPaymentIndex = 0;

    /*Fields and objects*/
    private TextView passengerNameText = null;
    SessionManager sessionManager = null;
    /**
     * Shared client used for every server call; each call reports back through a ResultCallback.
     */
    RideServiceClient rideServiceClient = null;
    /**
     * Read from shared preferences in onActivityCreated; it is empty when no value is stored
     * there.
     */
    String customerId = null;
    private AddressInfo bookingOptions = null;
    private LinearLayout bookRideTimeLayout = null;
    private TextView bookRideTimeText = null;
    /**
     * Name of the chosen vehicle type. "Shuttle/Share" switches on the shuttle rules in validation
     * and in buildBookingRequest.
     */
    private String selectedVehicleId = null;
    private Button confirmButton = null;
    private LinearLayout couponLayout = null;
    TextView paymentMethodText = null;
    private TextView couponLabel = null;
    private LinearLayout confirmContainer = null;
    private TextView pickupText = null;
    private LinearLayout bookLayout = null;
    private LinearLayout fareLayout = null;
    private LinearLayout rateDisclaimerLayout = null;
    private TextView dropoffText = null;
    private TextView rateTitleText = null;
    private TextView rateDescriptionText = null;
    private TextView rateText = null;
    private TextView rateDisclaimerText = null;

    private DateTimePickerDialog dateTimePicker = null;
    /**
     * Pickup time. It starts at the current time plus the session lead minutes plus 5, and is
     * changed by the date picker, by adjustPickupTime and by a time the server offers.
     */
    private GregorianCalendar scheduledTime = null;
    /**
     * Vehicle types from the session; several lookups map between the names and codes in this
     * list.
     */
    private ArrayList<Record> vehicleTypes = null;
    /**
     * View id of the last tapped location row; startLocationEditor branches on it to pick pickup,
     * dropoff, a new stop or an existing stop.
     */
    private int selectedViewId = 0;
    /**
     * Saved payment cards; refreshReservationForm and bindRideDetails replace the list, while
     * savedPaymentsCallback appends to it.
     */
    private ArrayList<PageLayout> paymentCards = null;
    private boolean paymentsLoaded = false;
    private ImageView addStopIcon = null;
    private LinearLayout mainLayout = null;
    private LinearLayout driverLayout = null;
    /**
     * Number of stops. It is set from stops.size() before a new stop is added and decreased by
     * removeStop.
     */
    private int stopCount = 0;
    /**
     * One LocationRecord per stop row. Index i matches the row's view id i, hintViews index i and
     * stopMarkers index i.
     */
    private List<LocationRecord> stops = null;
    ListView menuList;
    PageLayout paymentInfo;
    /**
     * Address TextView of each stop row in row order; setStopAddress looks one up by stop index,
     * so this list must be rebuilt together with the rows.
     */
    private ArrayList<TextView> hintViews = null;
    ImageButton backButton;
    ImageView actionBarLogo;
    TextView upcomingTripCountText;
    View dimOverlay;
    TextView upcomingTripLabel;
    TextView nextTripDateTime;
    TextView nextTripLocations;
    TextView noUpcomingLabel;
    View upcomingDetails;
    RelativeLayout upcomingTripLayout;
    LinearLayout pointToPointLayout;
    RadioButton pointToPointRadio;
    LinearLayout hourlyLayout;
    TextView hourlyLabel;
    RadioButton hourlyRadio;
    LinearLayout passengerLayout;
    /**
     * Provider field definitions from the session. The matching values live in rideFields, created
     * for each definition by addStopFromRoute.
     */
    public ArrayList<Driver> extraItems = null;
    /**
     * Filled values of the provider fields. validateReservation matches them to extraItems by code
     * and sends them as the booking's extra fields.
     */
    public ArrayList<ExtraItem> rideFields = null;
    public ImageView driverIcon = null;
    private ImageView asapIcon = null;
    public TextView totalLabel = null;
    public String fareValue = "";
    /**
     * maxPassengers is replaced by the vehicle's version whenever that is nonzero; validation uses
     * both bounds.
     */
    int minPassengers = 1;
    int maxPassengers = 99;
    TextView otherLabel;
    TextView passengerCountLabel;
    TextView notesView;
    boolean autoAdvance = true;
    /**
     * Spinner position shown first when the passenger popup opens.
     */
    int passengerSelection = 0;
    /**
     * Rows of the booker profile spinner: the user as "(Self)", "New Passenger", then one row per
     * client in AppUtils.tripList.
     */
    ArrayList<SpannableString> spannableItems = null;
    private ArrayAdapter<SpannableString> summaryAdapter = null;
    /**
     * Shared by the popups so that any dismissal, including a tap outside, hides the dim overlay.
     */
    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            dimOverlay.setVisibility(View.GONE);
        }
    };
    /**
     * Preferred vehicle number from the "vehicleNum" extra; buildBookingRequest sends it only when
     * the session display mode is 0.
     */
    String note = "";
    private RelativeLayout durationLayout = null;
    private TextView durationValue = null;
    private RelativeLayout elapsedLayout = null;
    private TextView elapsedValue = null;
    /**
     * One entry per stop index, holding null for a stop that has no marker; fitMapToMarkers and
     * the route URL both read it.
     */
    ArrayList<Marker> stopMarkers = new ArrayList<>();
    /**
     * Trip type row, made visible only for price display mode 3.
     */
    LinearLayout estimateLayout = null;
    /**
     * Hint under the "other" row, listing the provider field names and "Notes"; built in
     * onActivityCreated.
     */
    String notesText = "";
    ListView listView = null;
    TextView emptyText = null;
    /**
     * Position of the selected vehicle in the list, found by findSelectedIndex and scrolled to in
     * onActivityCreated.
     */
    private int listSelection = 0;
    private RelativeLayout contentLayout = null;
    private TextView contentText = null;


    /**
     * Handles a profile details response. On 999 with BookingDetails the result is stored in
     * AppUtils.currentProfile and bound to the form; other codes show their message, and -1 shows
     * nothing.
     */
    private RideServiceClient.ResultCallback errorCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            // Responses that arrive after the fragment has left its activity are dropped, since
            // the dialogs below need an activity.
            if (getActivity() == null) {
                return;
            }

            // 999 is the success code used by every callback in this class.
            if (response.getStatusCode() == 999) {
                if (response instanceof BookingDetails) {
                    // AppUtils.currentProfile is assigned before bindRideDetails runs, because
                    // bindRideDetails writes the sorted payment methods into it.
                    BookingDetails details = AppUtils.currentProfile = (BookingDetails) response;

                    bindRideDetails(details);
                }
            } else if (response.getStatusCode() != -1) {
                if (response.getMessage() != null && !response.getMessage().isEmpty()) {
                    AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), response.getMessage(), null);
                } else {
                    AppUtils.showToast(getActivity(), response.getMessage());
                }
            }

        }

    };



    /**
     * Result of fetchVehiclesNearLocation; a nonempty list of nearby vehicles goes to
     * computeStopEtas to work out ETAs per type.
     */
    private RideServiceClient.ResultCallback stopsCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if (response.getStatusCode() == 999 && (response instanceof FeeComponent)) {
                FeeComponent routes = (FeeComponent) response;
                if (routes.getFees() != null && !routes.getFees().isEmpty()) {
                    computeStopEtas(routes.getFees());
                }
            }
        }
    };

    /**
     * Fills the upcoming trip banner and the active ride count, both on the screen and in the
     * navigation menu.
     */
    private RideServiceClient.ResultCallback upcomingCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if (getActivity() == null) {
                return;
            }

            // This call also takes status 0 as success, unlike the other callbacks here.
            if (response.getStatusCode() == 999 || response.getStatusCode() == 0) {
                if (response instanceof Summary) {
                    final Summary result = (Summary) response;

                    Pricing vc = result.getOptions();

                    // A nonempty trip label means there is a next trip to show; without one the
                    // banner is hidden but the count below is still applied.
                    if (vc != null && vc.getTripLabel() != null && !vc.getTripLabel().isEmpty()) {
                        upcomingTripLayout.setVisibility(View.VISIBLE);
                        upcomingTripLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), RideDetailsActivity.class);
                                // The summary's title is passed under "RES_NO" to the ride details
                                // screen.
                                intent.putExtra("RES_NO", result.getTitle());
                                getActivity().startActivity(intent);
                            }
                        });

                        noUpcomingLabel.setVisibility(View.GONE);
                        upcomingDetails.setVisibility(View.VISIBLE);

                        // The format gives text such as "Mar 05 at 3:07 PM" in an English locale.
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd 'at' h:mm a");
                        nextTripDateTime.setText(sdf.format(vc.getQuoteDate()));

                        String pickup = "";
                        // Geo type 0 shows the city; any other type shows the airport code.
                        if (vc.getBaseCharge().getGeoType() == 0) {
                            pickup = vc.getBaseCharge().getCity();
                        } else {
                            pickup = vc.getBaseCharge().getAirportCode();
                        }
                        String dropoff = "";

                        // the shown destination depends on the location type of the trip's end
                        int dropoffType = vc.getBookingFee().getGeoType();

                        // Types 0, 1 and 3 are handled; any other type leaves the dropoff text
                        // empty, giving text such as "Springfield to ".
                        if (dropoffType == 0) {
                            dropoff = vc.getBookingFee().getCity();
                        } else if (dropoffType == 1) {
                            dropoff = vc.getBookingFee().getAirportCode();
                        } else if (dropoffType == 3) {
                            // Type 3 shows the company contact name, as dropoffs of type 3 do
                            // elsewhere in this class.
                            dropoff = sessionManager.getCompanySettings().getContactName();
                        }

                        nextTripLocations.setText(pickup + " to " + dropoff);
                    } else {
                        upcomingTripLayout.setVisibility(View.INVISIBLE);
                        upcomingDetails.setVisibility(View.INVISIBLE);
                    }

                    // The count is applied whether or not a next trip was found above.
                    activeRideCount = result.getCount();

                    // A positive count turns the label into a red link to the active rides screen.
                    if (activeRideCount > 0) {
                        upcomingTripCountText.setVisibility(View.VISIBLE);
                        upcomingTripCountText.setText("(" + activeRideCount + ")");
                        noUpcomingLabel.setVisibility(View.GONE);
                        upcomingTripLabel.setTextColor(getActivity().getResources().getColor(R.color.dark_red));
                        tripsLabelsLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.white_button_press));
                        upcomingTripLabel.setOnClickListener(activeRidesListener);

                        // One ride uses the singular label and more than one the plural.
                        if (activeRideCount > 1) {
                            upcomingTripLabel.setText(getActivity().getResources().getString(R.string.upcoming_trips));
                        } else {
                            upcomingTripLabel.setText(getActivity().getResources().getString(R.string.upcoming_trip));
                        }

                        // The menu entry with id 1 gets the count, so with 3 rides its title
                        // becomes the active_rides string followed by " (3)".
                        for (AppUtils.NavMenuItem item : AppUtils.navMenuItems) {
                            if (item.menuId == 1) {
                                item.title = getResources().getString(R.string.active_rides) + " (" + activeRideCount + ")";
                            }
                        }
                    } else {
                        // A count of 0 restores the plain black label and removes the link.
                        noUpcomingLabel.setVisibility(View.VISIBLE);
                        upcomingTripCountText.setVisibility(View.GONE);

                        upcomingTripLabel.setTextColor(getActivity().getResources().getColor(R.color.black));
                        upcomingTripLabel.setOnClickListener(null);
                        tripsLabelsLayout.setBackground(null);
                        upcomingTripLabel.setText(getActivity().getResources().getString(R.string.upcoming_trip));

                        for (AppUtils.NavMenuItem item : AppUtils.navMenuItems) {
                            if (item.menuId == 1) {
                                item.title = getResources().getString(R.string.active_rides);
                            }
                        }

                    }

                    ((AppUtils.NavMenuAdapter) menuList.getAdapter()).notifyDataSetChanged();

                }

            } else {
                // Any failure code resets the banner and the menu title exactly as a zero count
                // does, then logs the code and message.
                noUpcomingLabel.setVisibility(View.VISIBLE);
                upcomingTripCountText.setVisibility(View.GONE);

                upcomingTripLabel.setTextColor(getActivity().getResources().getColor(R.color.black));
                upcomingTripLabel.setOnClickListener(null);
                tripsLabelsLayout.setBackground(null);
                upcomingTripLabel.setText(getActivity().getResources().getString(R.string.upcoming_trip));

                for (AppUtils.NavMenuItem item : AppUtils.navMenuItems) {
                    if (item.menuId == 1) {
                        item.title = getResources().getString(R.string.active_rides);
                    }
                }
                ((AppUtils.NavMenuAdapter) menuList.getAdapter()).notifyDataSetChanged();
                Log.e("GetUpcomingRideDetail", response != null ? "Failed - " + response.getStatusCode() + " | " + response.getMessage() : "Failed - Result Null");
            }
        }
    };

    /**
     * Kept in a field because the menu title and label are rebuilt from it on each response.
     */
    int activeRideCount = 0;
    String quoteId = "";
    /**
     * Holds the general notes typed in the other-fields popup; buildBookingRequest sends it as the
     * user comments.
     */
    private String lastError = "";


    /**
     * Selects a vehicle straight from the list until step 4 replaces this listener with
     * vehicleItemClickListener.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Record item = AppUtils.vehicleTypeAdapter.getItem(position);
            // The fragment keeps the row's name while the adapter's selection is set to the row's
            // code.
            selectedVehicleId = item.getName();
            AppUtils.vehicleTypeAdapter.selectedVehicleId = item.getCode();

            // A failed lookup is swallowed, so selectedVehicle keeps its previous value.
            try {
                selectedVehicle = AppUtils.findAirportOption(vehicleTypes, selectedVehicleId);

                // A version of 0 leaves maxPassengers as it was.
                if (selectedVehicle.version != 0) {
                    maxPassengers = selectedVehicle.version;
                }
            } catch (Exception e) {

            }

            // The adapter gets the ETAs so rows can show them; the pickup time follows only the
            // ETA of the chosen vehicle.
            if (vehicleEtaItems != null && !vehicleEtaItems.isEmpty()) {
                AppUtils.vehicleTypeAdapter.etas = vehicleEtaItems;

                for (Destination ddmf : vehicleEtaItems) {
                    // The double negation reduces to: the ETA entry's phone field equals either
                    // the vehicle's code or its name.
                    if (!(!selectedVehicle.getCode().equals(ddmf.getPhone()) && !selectedVehicle.getName().equals(ddmf.getPhone()))) {
                        adjustPickupTime(ddmf);
                        break;
                    }
                }
            }


            // Redraws the rows so the new selection and the ETAs show.
            AppUtils.vehicleTypeAdapter.notifyDataSetChanged();
        }
    };
    /**
     * True until adjustPickupTime first moves the pickup time; that first move is silent and later
     * moves show a dialog.
     */
    boolean autoFocus = true;
    /**
     * Set to true once fine location permission is granted; requestLocationUpdate does nothing
     * while it is false.
     */
    boolean busy = false;


    /**
     * Receives the geocoded current location from geocodeCurrentLocation and makes it the pickup.
     */
    private MyMapActivity.RideSelectionCallback pickupListener = new MyMapActivity.RideSelectionCallback() {


        @Override
        public void onRideSelected(LocationRecord data, String address, GeoPoint addr) {
            try {
                // The old marker is removed so only one pickup marker stays on the map.
                if (pickupMarker != null) {
                    pickupMarker.remove();
                }

                GoogleMap map = googleMap;

                MarkerOptions options = new MarkerOptions();
                options.title("Pickup");
                // Same icon code as the other pickup markers in this class.
                options.icon(AppUtils.getMarkerIcon(5000));
                options.position(new LatLng(addr.getLatitude(), addr.getLongitude()));
                pickupMarker = map.addMarker(options);

                // Refits the camera and asks for a new route.
                fitMapToMarkers(true);
            } catch (Exception ex) {
                AppUtils.logError(ex);
            }

            // The location and text are set even when the marker code above failed and was logged.
            pickupLocation = data;
            setPickupText(address);
        }
    };




    /**
     * Set to 0 when the passenger popup's count field is left empty; validation rejects 0 when
     * passenger counts apply.
     */
    int passengerCount = 1;

    private View.OnClickListener clearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clears the authorized wait number; the clear icon shows only with the number input.
            authorizedWaitInput.setText("");
        }
    };

    private View.OnClickListener errorClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The info icon shows the draft's contact name text in a dialog.
            AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), bookingDraft.getContactName(), null);
        }
    };


    /**
     * Opens the date and time picker for the pickup time; confirming it runs
     * dateTimeConfirmListener.
     */
    private View.OnClickListener bookRideTimeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A new picker is built on each tap, seeded with the current scheduledTime.
            dateTimePicker = createDatePicker(scheduledTime);
            dateTimePicker.show();
        }
    };


    /**
     * Opens the provider fields screen with request code 2106. The activity was given
     * rideFieldCallback in registerActivityListeners, and that callback replaces rideFields with
     * the chosen values.
     */
    private View.OnClickListener fieldsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The current payment is handed to the next screen through this static field.
            AppUtils.currentBooking = paymentInfo;

            Intent intent = new Intent(getActivity(), ProviderRideFieldActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("isOnlyViewRide", false);
            bundle.putSerializable("isFromBookRide", true);

            // Current values are passed only when there are any, so with none the screen starts
            // from its own defaults.
            if (!rideFields.isEmpty()) {
                bundle.putSerializable("prfList", rideFields);
            }

            intent.putExtras(bundle);

            // Started from the activity, so request code 2106 reaches the activity's
            // onActivityResult rather than this fragment's.
            getActivity().startActivityForResult(intent, 2106);
        }
    };

    /**
     * Registered with the activity; after the payment methods screen returns OK with
     * "update_data", the saved cards are fetched again.
     */
    private MyPaymentMethodsActivity.ResultCallback paymentResultListener = new MyPaymentMethodsActivity.ResultCallback() {
        @Override
        public void onResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.getBooleanExtra("update_data", false)) {
                    rideServiceClient.fetchUserPaymentMethods(getActivity(), savedPaymentsCallback, "YOUR_API_KEY", customerId, true);
                }
            }
        }
    };

    /**
     * Builds paymentCards from the saved cards, selects the default card and copies its fields
     * into paymentInfo, then updates the payment row's text.
     */
    private RideServiceClient.ResultCallback savedPaymentsCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if (getActivity() == null) {
                return;
            }

            // Cards from each response are appended to any cards already in the list.
            if (paymentCards == null) {
                paymentCards = new ArrayList<PageLayout>();
            }

            if (response.getStatusCode() == 999) {
                // A 999 response that is not a RateComponent adds one empty placeholder card
                // instead.
                if (response instanceof RateComponent) {
                    RateComponent cards = (RateComponent) response;
                    if (cards.getRates().size() > 0) {
                        paymentCards.addAll(cards.getRates());
                    }

                } else {
                    PageLayout pm = AppUtils.createEmptyBooking();
                    paymentCards.add(pm);
                }

                if (paymentCards != null && paymentCards.size() > 0) {
                    // The first card marked default wins; when none is, selectedPaymentIndex keeps
                    // its earlier value, 0 at start.
                    for (int i = 0; i < paymentCards.size(); i++) {
                        if (paymentCards.get(i).isDefault()) {
                            selectedPaymentIndex = i;
                            break;
                        }
                    }

                    paymentsLoaded = true;

                    // paymentInfo is updated field by field in place, so anyone holding the same
                    // reference sees the new selection.
                    paymentInfo.setPaymentMethodType(paymentCards.get(selectedPaymentIndex).getPaymentMethodType());
                    paymentInfo.setPaymentMethodId(paymentCards.get(selectedPaymentIndex).getPaymentMethodId());
                    paymentInfo.setDefault(paymentCards.get(selectedPaymentIndex).isDefault());
                    paymentInfo.setCreditCardType(paymentCards.get(selectedPaymentIndex).getCreditCardType());
                    paymentInfo.setCreditCardNumber(paymentCards.get(selectedPaymentIndex).getCreditCardNumber());
                    paymentInfo.setCreditCardHolderName(paymentCards.get(selectedPaymentIndex).getCreditCardHolderName());
                    paymentInfo.setCreditCardExpYear(paymentCards.get(selectedPaymentIndex).getCreditCardExpYear());
                    paymentInfo.setCreditCardExpMonth(paymentCards.get(selectedPaymentIndex).getCreditCardExpMonth());
                    paymentInfo.setCreditCardPostalCode(paymentCards.get(selectedPaymentIndex).getCreditCardPostalCode());
                }

                // Text rules: an enabled option other than "Credit Card" shows its code; an
                // enabled "Credit Card" shows the card type name and the masked number, such as "
                // ***1234"; a disabled option shows the looked-up type name.
                if (paymentsLoaded) {
                    for (DisplayOption opt : paymentMethods) {
                        if (opt.getQuantity() == paymentInfo.getPaymentMethodType()) {
                            if (opt.isEnabled()) {
                                if (!opt.getCode().equalsIgnoreCase("Credit Card")) {
                                    paymentMethodText.setText(opt.getCode());
                                } else {
                                    paymentMethodText.setText(AppUtils.getCardTypeName(paymentInfo.getCreditCardType()) + maskCardNumber(paymentInfo.getCreditCardNumber()));
                                }
                            } else {
                                paymentMethodText.setText(PaymentTypeLookup.getPaymentTypeName(getActivity(), paymentInfo.getPaymentMethodType()));
                            }
                        }
                    }
                }

            } else {
                // -1 shows nothing here, as in the other callbacks; any other code shows the
                // message or a fixed text.
                if (response.getStatusCode() != -1) {
                    if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
                        AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), response.getMessage(), null);
                    } else {
                        AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), "An error occured", null);

                    }
                }
            }

        }
    };

    /**
     * A tap on the hourly row switches to hourly and opens the popup that sets the duration.
     */
    private View.OnClickListener cardClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            pointToPointRadio.setChecked(false);
            hourlyRadio.setChecked(true);
            durationMode = true;
            showHourlyPopup(v);
        }
    };

    /**
     * Confirm button in step 1: once a pickup is set, it moves to step 2 and taps the dropoff row,
     * which opens the dropoff editor.
     */
    private View.OnClickListener requestPickupListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (validatePickup()) {
                mode = 2;
                bookLayout.performClick();
            }
        }
    };

    /**
     * Opens the list of active rides; bound to the count text and, when rides exist, to the
     * upcoming trip label.
     */
    private View.OnClickListener activeRidesListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getActivity().startActivity(new Intent(getActivity(), MyActiveRidesActivity.class));
        }
    };

    LinearLayout stopFooterView;
    boolean isLoaded = false;
    /**
     * Route info from RouteParser.parseRouteInfo. With exactly three items, item 0 is the route
     * label, item 1 the distance in meters and item 2 the duration in seconds.
     */
    ArrayList<Object> pendingItems = new ArrayList<Object>();

    /**
     * Opens the vehicle type screen with request code 2105, passing the current selection, a quote
     * request for the present trip and the ETAs when known.
     */
    private View.OnClickListener vehicleTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), VehicleTypeActivity.class);
            intent.putExtra("VEHICLE_ID", selectedVehicleId);
            ServiceOption rateInput = buildQuoteRequest();
            if (vehicleEtaItems != null && !vehicleEtaItems.isEmpty()) intent.putExtra("listVehicleEtaItems", vehicleEtaItems);
            intent.putExtra("GetRateInput", rateInput);
            getActivity().startActivityForResult(intent, 2105);
        }
    };

    /**
     * Same as vehicleTypeClickListener; step 4 installs it on the vehicle list.
     */
    AdapterView.OnItemClickListener vehicleItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                                long id) {
            Intent intent = new Intent(getActivity(), VehicleTypeActivity.class);
            intent.putExtra("VEHICLE_ID", selectedVehicleId);
            ServiceOption rateInput = buildQuoteRequest();
            if (vehicleEtaItems != null && !vehicleEtaItems.isEmpty()) intent.putExtra("listVehicleEtaItems", vehicleEtaItems);
            intent.putExtra("GetRateInput", rateInput);
            getActivity().startActivityForResult(intent, 2105);
        }
    };

    /**
     * Opens the payment info screen with the current card details and request code 2104.
     */
    private View.OnClickListener paymentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent paymentInfoIntent = new Intent();
            paymentInfoIntent.setClass(getActivity(), PaymentInfoActivity.class);
            paymentInfoIntent.putExtra("CREDIT_CARD_EXP_MONTH",
                    paymentInfo.getCreditCardExpMonth());
            paymentInfoIntent.putExtra("CREDIT_CARD_EXP_YEAR",
                    paymentInfo.getCreditCardExpYear());
            paymentInfoIntent.putExtra("CREDIT_CARD_HOLDER_NAME",
                    paymentInfo.getCreditCardHolderName());
            paymentInfoIntent.putExtra("CREDIT_CARD_NUMBER",
                    paymentInfo.getCreditCardNumber());
            paymentInfoIntent.putExtra("CREDIT_CARD_TYPE",
                    paymentInfo.getCreditCardType());
            paymentInfoIntent.putExtra("PAYMENT_METHOD_ID",
                    paymentInfo.getPaymentMethodId());
            paymentInfoIntent.putExtra("PAYMENT_METHOD_TYPE",
                    paymentInfo.getPaymentMethodType());
            paymentInfoIntent.putExtra("CREDIT_CARD_POSTAL_CODE",
                    paymentInfo.getCreditCardPostalCode());
            getActivity().startActivityForResult(paymentInfoIntent, 2104);
        }
    };

    /**
     * Only the positive button changes the pickup time; any other button leaves scheduledTime as
     * it was.
     */
    private DialogInterface.OnClickListener dateTimeConfirmListener =

            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                                "MMM dd, yyyy hh:mm a");
                        // buildScheduledTime subtracts 1 from the month, so the picker's month is
                        // taken as 1-based, and its hour as a 12-hour value with an AM/PM tag.
                        scheduledTime =
                                buildScheduledTime(dateTimePicker.getYear(), dateTimePicker.getMonth(),
                                        dateTimePicker.getDay(), dateTimePicker.getHour(), dateTimePicker.getMinute(),
                                        dateTimePicker.getAmPmTag());
                        setScheduleText(dateFormatter.format(scheduledTime.getTime()));

                        if (dateTimePicker != null) {
                            try {
                                dateTimePicker.dismiss();
                            } catch (Exception e) {
                                /* do nothing */
                            }
                        }
                    }
                }
            };

    private int counter = 0;
    /**
     * Registered with the activity as the address listener. onBookingUpdated applies a pickup,
     * onBookingConfirmed a dropoff and onBookingCancelled a stop, each with all address and
     * airport parts as separate arguments.
     */
    private MyMapActivity.BookingCallback locationChangeListener = new MyMapActivity.BookingCallback() {
        @Override
        public void onBookingUpdated(int geofenceOption, String landMark,
                                     String streetName, String buildingNumber, String city, String state, String postalCode, String airportName, String airportCode, String airlineCode, String
                                             terminalName, String flightNumber, String meetGreetPoint, String terminalInstructions, GeoPoint geoPoint, String countryCode, Date terminalTime) {
            try {
                // The old pickup marker is replaced so only one stays on the map.
                if (pickupMarker != null)
                    pickupMarker.remove();
                MarkerOptions options = new MarkerOptions();
                options.title("Pickup");
                options.icon(AppUtils.getMarkerIcon(5000));
                LatLng vertex = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                options.position(vertex);
                pickupMarker = googleMap.addMarker(options);
                // Refits the camera and asks for a new route with the moved pickup.
                fitMapToMarkers(true);
            } catch (Exception e) {
                AppUtils.logError(e);
            }

            try {
                // The country code is set in its own try block, so a null pickupLocation is only
                // logged here.
                pickupLocation.setCountryCode(countryCode);
            } catch (Exception ex) {
                AppUtils.logError(ex);
            }

            // 0 is a street address; anything else is filled in as an airport terminal
            if (geofenceOption == 0) {
                pickupLocation.setGeoType(0);
                pickupLocation.setLandmarkName(landMark);
                pickupLocation.setStreetName(streetName);
                pickupLocation.setBuildingNumber(buildingNumber);
                pickupLocation.setCity(city);
                pickupLocation.setStateProvince(state);
                pickupLocation.setPostalCode(postalCode);
                pickupLocation.setAddressLine3(meetGreetPoint);
                pickupLocation.setCoordinate(geoPoint);

                // Builds the display text from the parts just stored, not from the landMark
                // argument.
                landMark = LocationRecord.formatAddress(pickupLocation.getLandmarkName(), pickupLocation.getBuildingNumber(), pickupLocation.getStreetName(), pickupLocation.getCity(), pickupLocation.getStateProvince(), pickupLocation.getPostalCode());
            } else {
                pickupLocation.setGeoType(1);
                pickupLocation.setAirportName(airportName);
                pickupLocation.setAirportCode(airportCode);
                pickupLocation.setAirlineCode(airlineCode);
                pickupLocation.setTerminal(terminalName);
                pickupLocation.setFlightNumber(flightNumber);
                pickupLocation.setAddressLine3(meetGreetPoint);
                pickupLocation.setMeetPointCode(terminalInstructions);
                pickupLocation.setCoordinate(geoPoint);
                pickupLocation.setFlightTime(terminalTime);

                // Airport display text is built from the airport, airline, terminal and flight
                // parts.
                landMark = Place.buildDisplayName(getActivity(),
                        pickupLocation.getAirportName(),
                        pickupLocation.getAirportCode(),
                        pickupLocation.getAirlineCode(),
                        pickupLocation.getTerminal(),
                        pickupLocation.getFlightNumber());
            }
            // setPickupText asks for nearby vehicles and, when a dropoff is shown, a quote.
            setPickupText(landMark);
        }

        // Applies a chosen dropoff. Option 3 stores no address and shows the company contact name;
        // the first dropoff moves the flow to step 4.
        @Override
        public void onBookingConfirmed(int geofenceOption, String landmark, String streetName, String buildingNumber, String city, String state, String postalCode, String airportName, String
                airportCode, String airlineCode, String terminal, String flightNumber, String meetGreetPoint, String terminalInstructions, GeoPoint geoPoint, String countryCode, Date terminalTime) {
            try {
                // The old dropoff marker is removed even for option 3, which then leaves no
                // dropoff marker.
                if (dropoffMarker != null)
                    dropoffMarker.remove();
                // 3 means the current location, which gets no marker
                if (geofenceOption != 3) {
                    MarkerOptions options = new MarkerOptions();
                    options.title("Dropoff");
                    options.icon(AppUtils.getMarkerIcon(5001));
                    LatLng vertex = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                    options.position(vertex);
                    dropoffMarker = googleMap.addMarker(options);
                    fitMapToMarkers(true);
                }
            } catch (Exception e) {
                AppUtils.logError(e);
            }

            // Address fields are written only for options other than 3.
            if (geofenceOption != 3) {
                try {
                    dropoffLocation.setCountryCode(countryCode);
                } catch (Exception e) {
                    AppUtils.logError(e);
                }

                if (geofenceOption == 0) {
                    dropoffLocation.setGeoType(0);
                    dropoffLocation.setLandmarkName(landmark);
                    dropoffLocation.setStreetName(streetName);
                    dropoffLocation.setBuildingNumber(buildingNumber);
                    dropoffLocation.setCity(city);
                    dropoffLocation.setStateProvince(state);
                    dropoffLocation.setPostalCode(postalCode);
                    dropoffLocation.setAddressLine3(meetGreetPoint);
                    dropoffLocation.setCoordinate(geoPoint);

                    landmark = LocationRecord.formatAddress(dropoffLocation.getLandmarkName(), dropoffLocation.getBuildingNumber(), dropoffLocation.getStreetName(), dropoffLocation.getCity(), dropoffLocation.getStateProvince(), dropoffLocation.getPostalCode());
                } else {
                    dropoffLocation.setGeoType(1);
                    dropoffLocation.setAirportName(airportName);
                    dropoffLocation.setAirportCode(airportCode);
                    dropoffLocation.setAirlineCode(airlineCode);
                    dropoffLocation.setTerminal(terminal);
                    dropoffLocation.setFlightNumber(flightNumber);
                    dropoffLocation.setAddressLine3(meetGreetPoint);
                    dropoffLocation.setMeetPointCode(terminalInstructions);
                    dropoffLocation.setCoordinate(geoPoint);
                    dropoffLocation.setFlightTime(terminalTime);

                    landmark = Place.buildDisplayName(getActivity(),
                            dropoffLocation.getAirportName(),
                            dropoffLocation.getAirportCode(),
                            dropoffLocation.getAirlineCode(),
                            dropoffLocation.getTerminal(),
                            dropoffLocation.getFlightNumber());
                }
            } else {
                // Geo type 3 keeps the address parts from before; only the display uses the
                // contact name.
                dropoffLocation.setGeoType(3);
                landmark = sessionManager.getCompanySettings().getContactName();
            }
            // setDropoffText skips the quote when the text equals the company contact name, which
            // is always the case for option 3.
            setDropoffText(landmark);

            // The first dropoff moves the flow to step 4, which shows the details panel and the
            // reserve button.
            if (4 > mode) {
                mode = 4;
                updateStepViews(mode);
            }
        }

        // Applies a chosen stop; stopNumberEdit counts stops from 1.
        @Override
        public void onBookingCancelled(int geofenceOption, String landmark,
                                       String streetName, String buildingNumber, String city, String state, String postalCode, String airportName, String airportCode, String
                                               airlineCode, String terminal, String flightNumber, int stopNumberEdit, String meetGreetPoint, String terminalInstructions, GeoPoint geoPoint, String countryCode) {
            // For example stopNumberEdit 2 gives index 1, the second entry of stops and
            // stopMarkers.
            int stopNumber = stopNumberEdit - 1;
            try {
                // Only a marker that exists at this index is removed; for a new stop the index may
                // be past the end of the list, and a stop whose earlier choice was the current
                // location holds null.
                if (stopMarkers.size() > stopNumber && stopMarkers.get(stopNumber) != null) {
                    stopMarkers.get(stopNumber).remove();
                    // Its place stays, as null until a new marker takes it, so stopMarkers keeps
                    // the order of stops; earlier stops without a marker hold null too.
                    stopMarkers.set(stopNumber, null);
                }
                if (geofenceOption != 3) {
                    MarkerOptions options = new MarkerOptions();
                    // The snippet and the title carry the 0-based index.
                    options.snippet(String.valueOf(stopNumber));
                    options.icon(AppUtils.getMarkerIcon(5004));
                    options.title("Stop " + stopNumber);
                    options.position(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()));
                    while (stopMarkers.size() <= stopNumber) stopMarkers.add(null);
                    stopMarkers.set(stopNumber, googleMap.addMarker(options));
                }
                // Refits even for option 3, so a marker removed above leaves the camera and route.
                fitMapToMarkers(true);
            } catch (Exception e) {
                AppUtils.logError(e);
            }

            // Address fields are written only for options other than 3, as for the dropoff.
            if (geofenceOption != 3) {
                try {
                    stops.get(stopNumber).setCountryCode(countryCode);
                } catch (Exception e) {
                    AppUtils.logError(e);
                }

                if (geofenceOption == 0) {
                    stops.get(stopNumber).setGeoType(0);
                    stops.get(stopNumber).setLandmarkName(landmark);
                    stops.get(stopNumber).setStreetName(streetName);
                    stops.get(stopNumber).setBuildingNumber(buildingNumber);
                    stops.get(stopNumber).setCity(city);
                    stops.get(stopNumber).setStateProvince(state);
                    stops.get(stopNumber).setPostalCode(postalCode);
                    stops.get(stopNumber).setAddressLine3(meetGreetPoint);
                    stops.get(stopNumber).setCoordinate(geoPoint);

                    landmark = LocationRecord.formatAddress(stops.get(stopNumber).getLandmarkName(), stops.get(stopNumber).getBuildingNumber(), stops.get(stopNumber).getStreetName(), stops.get(stopNumber).getCity(), stops.get(stopNumber).getStateProvince(), stops.get(stopNumber).getPostalCode());
                } else {
                    stops.get(stopNumber).setGeoType(1);
                    stops.get(stopNumber).setAirportName(airportName);
                    stops.get(stopNumber).setAirportCode(airportCode);
                    stops.get(stopNumber).setAirlineCode(airlineCode);
                    stops.get(stopNumber).setTerminal(terminal);
                    stops.get(stopNumber).setFlightNumber(flightNumber);
                    stops.get(stopNumber).setAddressLine3(meetGreetPoint);
                    stops.get(stopNumber).setMeetPointCode(terminalInstructions);
                    stops.get(stopNumber).setCoordinate(geoPoint);

                    landmark = Place.buildDisplayName(getActivity(),
                            stops.get(stopNumber).getAirportName(),
                            stops.get(stopNumber).getAirportCode(),
                            stops.get(stopNumber).getAirlineCode(),
                            stops.get(stopNumber).getTerminal(),
                            stops.get(stopNumber).getFlightNumber());
                }
            } else {
                // Type 3 keeps the old address parts and shows the company contact name.
                stops.get(stopNumber).setGeoType(3);
                landmark = sessionManager.getCompanySettings().getContactName();
            }
            // setStopAddress updates the stop row's text and quotes when pickup and dropoff are
            // both shown.
            setStopAddress(landmark, stopNumber);
        }
    };
    /**
     * Registered with the activity; copies a saved payment into paymentInfo and refreshes the
     * payment row.
     */
    private PaymentInfoFragment2.PaymentInfoCallback paymentListener = new PaymentInfoFragment2.PaymentInfoCallback() {
        @Override
        public void onPaymentInfoSaved(int id, int number, int type, boolean update, String name, String method, int expYear, int termTime, String postalCode) {
            // Values are copied by position: the first argument becomes the method type, the
            // second the method id, the third the card type, name the card number, method the
            // holder name and termTime the expiry month.
            paymentInfo.setPaymentMethodType(id);
            paymentInfo.setPaymentMethodId(number);
            paymentInfo.setDefault(update);
            paymentInfo.setCreditCardType(type);
            paymentInfo.setCreditCardNumber(name);
            paymentInfo.setCreditCardHolderName(method);
            paymentInfo.setCreditCardExpYear(expYear);
            paymentInfo.setCreditCardExpMonth(termTime);
            paymentInfo.setCreditCardPostalCode(postalCode);

            // An enabled matching option has its code replaced at once by the card type and masked
            // number, so the code stays only for a disabled option.
            for (DisplayOption option : paymentMethods) {
                if (option.getQuantity() == paymentInfo.getPaymentMethodType()) {
                    paymentMethodText.setText(option.getCode());

                    if (option.isEnabled())
                        setPassengersText(paymentInfo.getCreditCardType());
                }
            }
        }
    };

    /**
     * Adult, child and bag counts, sent with every quote and booking; changed by the vehicle
     * options screen or the intent extras.
     */
    int adultCount = 1;
    int childCount = 0;
    int luggageCount = 0;
    /**
     * True for the "Shuttle/Share" vehicle; bookings then request vehicle type "1" and carry the
     * shuttle flag.
     */
    boolean isShuttleOrShare = false;

    /**
     * Registered with the activity as the vehicle options listener. Cancel re-quotes the current
     * choice; save applies the chosen type and counts.
     */
    private VehicleTypeFragment.VehicleOptionsListener providerSelectionListener =

            new VehicleTypeFragment.VehicleOptionsListener() {
                @Override
                public void onCancel() {
                    // Only the quote for the current choice is asked again; the selection does not
                    // change.
                    rideServiceClient.getRate(getActivity(), rateListener, buildQuoteRequest());
                }

                @Override
                public void onSave(String vehicleType, int adult, int child,
                                   int luggage) {
                    // The adapter shows the chosen type at once, before any new quote arrives.
                    AppUtils.vehicleTypeAdapter.selectedVehicleId = vehicleType;
                    AppUtils.vehicleTypeAdapter.notifyDataSetChanged();

                    boolean changed = false;

                    // Any changed count counts as a change, so a new quote is asked even when the
                    // type stays the same.
                    if (adult != adultCount || child != childCount || luggage != luggageCount) {
                        changed = true;
                        adultCount = adult;
                        childCount = child;
                        luggageCount = luggage;
                    }

                    try {
                        // A null selectedVehicleId throws here; the catch then just stores the new
                        // type without asking for a quote.
                        if (!selectedVehicleId.equals(vehicleType) || changed) {
                            selectedVehicleId = vehicleType;
                            requestQuote(false, false);
                        }
                    } catch (Exception e) {
                        selectedVehicleId = vehicleType;
                    }

                    Record previous = selectedVehicle;
                    try {
                        // If no matching option is found, the exception is swallowed and
                        // selectedVehicle keeps its previous value; a version of 0 never replaces
                        // maxPassengers.
                        selectedVehicle =
                                AppUtils.findAirportOption(vehicleTypes, selectedVehicleId);
                        if (selectedVehicle.version != 0)
                            maxPassengers = selectedVehicle.version;
                    } catch (Exception e) {
                    }
                    if (selectedVehicle == null) selectedVehicle = previous;

                    // Any type other than "Shuttle/Share" clears the shuttle flag and reloads the
                    // types from the session.
                    if (!vehicleType.equals("Shuttle/Share")) {
                        isShuttleOrShare = false;
                        vehicleTypes = sessionManager.getVehicleTypes();
                        AppUtils.getCodeForName(vehicleTypes, selectedVehicleId);
                    } else
                        isShuttleOrShare = true;

                    // The adapter is reduced to the one chosen vehicle.
                    selectVehicle(selectedVehicle);

                    // The pickup time moves only for the ETA of the chosen vehicle; the first
                    // match in the sorted list is the nearest.
                    if (vehicleEtaItems != null && !vehicleEtaItems.isEmpty()) {
                        for (Destination temp : vehicleEtaItems) {
                            if (!selectedVehicle.getCode().equals(temp.getPhone()) && !selectedVehicle.getName().equals(temp.getPhone())) continue;
                            adjustPickupTime(temp);
                            break;
                        }
                    }
                    // Rewrites the summary line with the new vehicle.
                    updateSummary();
                }
            };

    /**
     * The contents are replaced in place, so every holder of the rideFields reference sees the new
     * values.
     */
    private ProviderRideFieldActivity.RideFieldListener rideFieldCallback = new ProviderRideFieldActivity.RideFieldListener() {
        @Override
        public void onFieldsSelected(ArrayList<ExtraItem> items) {
            rideFields.clear();
            rideFields.addAll(items);
        }
    };

    /**
     * Result of bookRide: success opens the confirmation popup, -300 offers another time, and any
     * other code shows an error or a call dialog.
     */
    private RideServiceClient.ResultCallback bookingCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse data) {
            // 999 and 998 mean the ride was booked
            if (data.getStatusCode() == 999
                    || data.getStatusCode() == 998) {
                // The response is cast to Customer; its name is used as the reservation number.
                reservationInfo = (Customer) data;
                showConfirmationPopup(mainLayout);
            } else if (data.getStatusCode() == -300) {
                // the requested time is taken; offer the time the server suggests
                final Customer customer = (Customer) data;
                String message = "Error booking ride.";

                try {
                    message = "The requested pickup time of\n"
                            + scheduledTime.getTime().toLocaleString()
                            + "\n is not available.  Do you want to book for \n"
                            + customer.getCreatedDate().toLocaleString()
                            + "\n instead?";
                } catch (Exception ex) { /* do nothing */ }

                AppUtils.showOkCancelDialog(
                        getActivity(),
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // user confirm
                                scheduledTime.setTime(customer.getCreatedDate());
                                SimpleDateFormat dateFormatter = new SimpleDateFormat(
                                        "MMM dd, yyyy hh:mm a");
                                setScheduleText(dateFormatter.format(scheduledTime
                                        .getTime()));
                                bookingRequest = buildBookingRequest();

                                rideServiceClient.bookRide(getActivity(),
                                        bookingCallback, bookingRequest);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // user cancelled
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) { /* do nothing */ }
                            }
                        });
            } else {
                // An empty or missing message shows a fixed error text.
                if (data.getMessage() == null || data.getMessage().trim().length() == 0)
                    AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), "An error occured", null);
                else {
                    // A message containing a backslash followed by "#" shows the call dialog with
                    // the company name and phone instead of the message.
                    if (data.getMessage().contains("\\#"))
                        AppUtils.showCallDialog(getActivity(),
                                sessionManager.getCompanyName(), sessionManager.getCompanyPhone());
                    else
                        AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), data.getMessage(), null);
                }
            }
        }
    };

    boolean refreshPending = false;
    boolean updatePending = false;

    /**
     * Removes the stop numbered AppConstants.selectedStopNumber, rebuilds all stop rows from the
     * stops list and refills their texts.
     */
    public View.OnClickListener refreshStopsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // removeStop takes out every stop row and clears hintViews, so addStopRows can rebuild
            // the rows with ids 0 to n-1 in order.
            removeStop();
            // New rows and hintViews are added before refreshStops, which indexes hintViews by
            // stop.
            addStopRows();
            refreshStops();
            // With no stop left, no stop label asks for the quote of the shorter route.
            if (stops.isEmpty()) requestQuote(true, false);
        }
    };

	/**
	 * Title of the authorized wait row, replaced by the draft's label when one is set.
	 */
	public TextView authorizedWaitTitle = null;
	/**
	 * Hourly length as "hours:minutes", for example "2:30", set by the hourly popup's Done button;
	 * empty until then, which several parsers treat as 0.
	 */
	String duration="";

	/**
	 * Handles taps on the pickup and dropoff rows. When location services are off, OK opens the
	 * location settings and cancel opens the location editor anyway.
	 */
	private View.OnClickListener locationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View layout) {


			// The row's view id chooses the pickup or dropoff branch of startLocationEditor.
			selectedViewId = layout.getId();
			if (AppUtils.isLocationDisabled(getActivity())) {
				AppUtils.showOkCancelDialog(getActivity(),
						getString(R.string.confirm_about_location_settings),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								getActivity().startActivity(new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// The index argument is read only in the existing-stop branch, so
								// stopCount has no effect for pickup or dropoff.
								startLocationEditor(selectedViewId, stopCount, bookRideTimeText);
							}
						});
			}else {
				startLocationEditor(selectedViewId, stopCount, bookRideTimeText);
			}
		}
	};
	/**
	 * Handles taps on a stop row, whose view id equals the stop's index in stops.
	 */
	private View.OnClickListener stopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View layout) {


			selectedViewId = layout.getId();
			// Stop numbers are one higher than the row's view id, so row 0 is stop 1.
			AppConstants.selectedStopNumber = selectedViewId+1;
			if(AppUtils.isLocationDisabled(getActivity())){
				  AppUtils.showOkCancelDialog(getActivity(), getString(R.string.confirm_about_location_settings),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								getActivity().startActivity(new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// The stop number counts from 1; startLocationEditor subtracts 1
								// to find the stop.
								startLocationEditor(selectedViewId, AppConstants.selectedStopNumber, bookRideTimeText);
							}
						});
			  }else {
				  startLocationEditor(selectedViewId, AppConstants.selectedStopNumber, bookRideTimeText);
			  }
		}
	};

	/**
	 * Appends a blank stop, builds its row by hand and opens the location editor for it.
	 */
	private View.OnClickListener addStopListener = new View.OnClickListener() {
		@Override
		public void onClick(View layout) {

			// stopCount is synced to the list size before the increment, so with two stops the new
			// row is "Stop #3" with id 2.
			stopCount = stops.size();
			selectedViewId = layout.getId();

			stopCount++;

			// The blank record has geo type -1 until a location is chosen, which validation
			// rejects.
			stops.add(AppUtils.createEmptySavedAddress());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 1, 0, 0);
			LinearLayout layout3 = new LinearLayout(getActivity());
			layout3.setLayoutParams(params);
			// Values here are pixels, since setMinimumHeight and setPadding take pixels.
			layout3.setMinimumHeight(48);
			layout3.setBackgroundResource(R.drawable.white_button_press);
			layout3.setOrientation(LinearLayout.HORIZONTAL);
			// Every view in the row shares the id stopCount - 1. stopClickListener reads
			// layout.getId() as the stop index, so these ids must stay equal to the list position.
			layout3.setId(stopCount - 1);
			layout3.setPadding(5, 6, 0, 6);
			layout3.setBaselineAligned(true);
			layout3.setOnClickListener(stopClickListener);

			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params2.weight = 1;
			LinearLayout infoLayout = new LinearLayout(getActivity());
			infoLayout.setLayoutParams(params2);
			infoLayout.setOrientation(LinearLayout.VERTICAL);
			infoLayout.setId(stopCount - 1);

			LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params3.setMargins(5, 4, 16, 0);
			TextView text3 = new TextView(getActivity());
			text3.setLayoutParams(params3);
			text3.setGravity(Gravity.CENTER_VERTICAL);
			// The row shows the 1-based stop number.
			text3.setText("Stop #" + stopCount);
			text3.setTextAppearance(getActivity(), R.style.StopStyle);
			text3.setTextColor(Color.parseColor("#333333"));
			text3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
			text3.setId(stopCount - 1);

			infoLayout.addView(text3);
			// The second TextView holds the address; it is the view stored in hintViews.
			text3 = new TextView(getActivity());
			text3.setLayoutParams(params3);
			text3.setGravity(Gravity.CENTER_VERTICAL);
			text3.setTextColor(getResources().getColor(R.color.purple));
			text3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_location_data));
			text3.setId(stopCount - 1);

			infoLayout.addView(text3);

			LinearLayout.LayoutParams paramsArrow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsArrow.gravity = Gravity.CENTER_VERTICAL;
			paramsArrow.weight = 0;
			ImageView arrowButton = new ImageView(getActivity());
			arrowButton.setLayoutParams(paramsArrow);
			// right padding of the arrow depends on the screen size class
			int leftMarign = 68;
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				leftMarign = 45;
			}
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				leftMarign = 23;
			}
			// Only the right padding depends on the screen size: 68 by default, 45 on large and 23
			// on extra large screens.
			arrowButton.setPadding(0, 7, leftMarign, 7);
			arrowButton.setImageResource(R.drawable.arrow);
			arrowButton.setId(stopCount - 1);
			arrowButton.setBaselineAlignBottom(true);

			layout3.addView(infoLayout);
			layout3.addView(arrowButton);
			// Later calls to removeStop and startLocationEditor read this number.
			AppConstants.selectedStopNumber = stopCount;
			// Added in the same order as stops, so hintViews index i stays the address of stop i.
			hintViews.add(text3);
			// Rows are inserted after pickupIndex. With pickupIndex 2 and the first stop
			// (stopCount 1), the row lands at child index 3, so stops stay in order below the
			// fixed rows.
			stopsContainer.addView(layout3, pickupIndex + stopCount);
			// The sender argument is not read by startLocationEditor, so both paths open the same
			// editor.
			if (AppUtils.isLocationDisabled(getActivity())) {
				AppUtils.showOkCancelDialog(getActivity(),
						getString(R.string.confirm_about_location_settings),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								getActivity().startActivity(new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								startLocationEditor(selectedViewId, stopCount, bookRideTimeText);
							}
						});
			}else {
				// selectedViewId is the add-stop icon's id, so the editor opens the blank stop
				// form with request code 1003.
				startLocationEditor(selectedViewId, stopCount, text3);
			}
		}
	};

	/**
	 * Shows the result of getRate for the selected vehicle in the fare panel.
	 */
	private RideServiceClient.ResultCallback rateListener = new RideServiceClient.ResultCallback() {
		@Override
		public void onResult(ApiResponse response) {
			// 999, and -100 when it carries a LineItem, are shown as prices here.
			if(response.getStatusCode()==999||response.getStatusCode()==-100){
				if(!(response instanceof LineItem))
					return;
				// Shows the link to other rates and scrolls the fare panel into view.
				totalLabel.setVisibility(View.VISIBLE);
				scrollView.smoothScrollTo(0, fareLayout.getBottom());

				LineItem rate = (LineItem) response;
				// The pattern joins the rate's label, a space, the currency symbol of the default
				// locale and "0.00", so 45.5 is printed with two decimals as 45.50 after that
				// prefix.
				DecimalFormat formatter = new DecimalFormat(rate.getLabel() + " " + Currency.getInstance(Locale.getDefault()).getSymbol()
						+ "0.00");

				// Price display mode 1 shows the unit price as an estimated total, 0 shows the tax
				// field as an estimated rate, 3 shows the total plus hourly details, and 2 hides
				// the fare panel in onActivityCreated.
				switch (sessionManager.getPriceDisplayMode()) {
				case 1:
					rateTitleText.setText(getResources().getString(R.string.estimated_total));
					double price = rate.getUnitPrice();
					// A price of 0 shows "n/a" rather than a zero amount.
					if (price == 0) {
						rateText.setText("n/a");
					} else {
						rateText.setText(formatter.format(price));
					}
					break;

				case 0:
					rateTitleText.setText(getResources().getString(R.string.estimated_rate));
					double hourlyRate = rate.getTax();
					if (hourlyRate == 0) {
						rateText.setText("n/a");
					} else {
						rateText.setText(formatter.format(hourlyRate));
					}

					break;
				case 3:
					rateTitleText.setText(getResources().getString(R.string.estimated_total));
					
					double total = rate.getUnitPrice();
					if (total == 0) {
						rateText.setText("n/a");
					} else {
						rateText.setText(formatter.format(total));
					}
					// Hourly details show only in hourly mode; point-to-point hides both rows.
					if (durationMode) {
						durationLayout.setVisibility(View.VISIBLE);
						// The fee field is shown as the per-hour price.
						durationValue.setText(formatter.format(rate.getFee()));
						elapsedLayout.setVisibility(View.VISIBLE);
						
						// The quantity is the minimum time in minutes: 150 shows "2 hours 30
						// mins", 60 shows "1 hours", and 45 shows " 45 mins" with a leading space.
						int minutes = rate.getQuantity();
						int hours = minutes / 60;
						minutes = minutes % 60;
						
						String durationText = hours > 0 ? hours + " hours" : "";
						durationText += minutes > 0 ? " " + minutes + " mins" : "";
						elapsedValue.setText(durationText);
					} else {
						durationLayout.setVisibility(View.GONE);
						elapsedLayout.setVisibility(View.GONE);
					}
					break;

				default:
					break;
				}
				// The currency field carries the disclaimer text; null leaves the disclaimer as it
				// was and an empty value hides it.
				if(rate.getCurrency()==null)
					return;
				if(rate.getCurrency().equals("")){
					rateDisclaimerText.setVisibility(View.GONE);
				} else {
					rateDisclaimerText.setText(rate.getCurrency());
				}
				
				
			}else if(response.getStatusCode()==-1000){ 
				// -1000 means no estimate is available.
				rateText.setText(getString(R.string.estimated_rate_not_available));
			}else if(response.getStatusCode()==-100){ 
				LineItem rate= (LineItem)response;
				if(rate.getDescription()==null||rate.getDescription()==""){
					rateText.setText(getString(R.string.estimated_rate_not_available));
				}else {
					rateText.setText(rate.getDescription());
				}
				totalLabel.setVisibility(View.VISIBLE);
			}else{
				// Any other code shows the server's message, or a fixed text when there is none.
				if(response!=null&&response.getMessage()!=null&&!response.getMessage().equals("")){
					rateText.setText(response.getMessage());
				} else {
					rateText.setText(getResources().getString(R.string.rate_not_available));
				}
			}
			
		}
	};

	/**
	 * Holds item 0 of the parsed route info, drawn as the car marker's label; buildBookingRequest
	 * splits it on ",".
	 */
	String calendarEventId = "";

	/**
	 * The host must be BookRideActivity; any other activity makes these casts throw
	 * ClassCastException.
	 */
	private void registerActivityListeners() {
		((BookRideActivity) getActivity()).setAddressListener(locationChangeListener);
		((BookRideActivity) getActivity()).setPaymentListener(paymentListener);
		((BookRideActivity) getActivity()).setVehicleOptionsListener(providerSelectionListener);
		((BookRideActivity) getActivity()).setPaymentMethodListener(paymentResultListener);
		((BookRideActivity) getActivity()).setProviderFieldListener(rideFieldCallback);
	}

	/**
	 * Applies a workflow step to the screen. Step 1 only affects the display mode 1 layout, step 3
	 * makes confirm advance to step 4, and step 4 shows the trip details and makes confirm reserve
	 * the ride.
	 */
	private void updateStepViews(int step) {
		switch (step) {
		case 1:
			// Display mode 1 hides the vehicle list until the trip is set and shows a message in
			// its place.
			if(bookingDraft.displayMode == 1) {
				listView.setVisibility(View.GONE);
				String msg2 = bookingDraft.emptyMessage;
				// The layout's own text stays when the draft has no message.
				if (msg2 != null && !msg2.isEmpty())
					emptyText.setText(bookingDraft.emptyMessage);
				emptyText.setVisibility(View.VISIBLE);
			}
			break;
		case 3:
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(4 > mode) {
						mode = 4;
						updateStepViews(4);
					}

				}
			});
			break;
		case 4:
			bottomLayout.setVisibility(View.VISIBLE);
			bookLayout.setVisibility(View.VISIBLE);
			stopsContainer.setVisibility(View.VISIBLE);
			// From here on, the confirm button reserves the ride.
			confirmButton.setText(getActivity().getResources().getString(R.string.reserve));
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					saveReservation();
				}
			});
			// Replaces itemClickListener, so from step 4 on a tap on the vehicle list opens the
			// vehicle type screen instead of selecting the row.
			listView.setOnItemClickListener(vehicleItemClickListener);
			if(bookingDraft.displayMode == 1) {
				listView.setVisibility(View.VISIBLE);
				emptyText.setVisibility(View.GONE);
				listView.setSelection(0);
			}
			break;

		default:
			break;
		}
	}

	 /**
	  * The minute picker holds indices 0 to 3, shown as 0, 15, 30 and 45.
	  */
	 private void setupTimePickers(NumberPicker hoursPicker, NumberPicker minutesPicker) {
		 // hours 0-23, minutes in quarter-hour steps
		 hoursPicker.setMinValue(0);
		 hoursPicker.setMaxValue(23);
		 hoursPicker.setWrapSelectorWheel(false);
		String[] values={"0","15","30","45"};
		minutesPicker.setMinValue(0);
		 minutesPicker.setMaxValue(3);
		 minutesPicker.setDisplayedValues(values);
		 minutesPicker.setWrapSelectorWheel(false);
		 
		 
		 // A stored "2:30" restores hours 2 and minute index 30 / 15 = 2.
		 if(!duration.isEmpty()){
			
			 
			 int  hours = Integer.parseInt(duration.split(":")[0]);
			 int  minutes = Integer.parseInt(duration.split(":")[1]);
			 
			 hoursPicker.setValue(hours);
			 // A minute value that is not a multiple of 15 rounds down, so 40 picks index 2, shown
			 // as 30.
			 minutesPicker.setValue(minutes /15);
			 
		 }
		 

	    }

	/**
	 * Moves the pickup time later when the chosen vehicle cannot arrive in time.
	 * destination.distance holds the ETA in minutes, as set by computeStopEtas.
	 */
	private void adjustPickupTime(Destination destination) {
	
		GregorianCalendar adjusted = new GregorianCalendar();
		adjusted.setTime(new Date());
		// For example at 10:00 with an ETA of 12 minutes, the earliest pickup is 10:12.
		adjusted.add(Calendar.MINUTE, (int)destination.distance);
		
		adjusted.set(Calendar.SECOND, 0);
		adjusted.set(Calendar.MILLISECOND, 0);
		
		
		// Seconds and milliseconds are cleared on both times so they compare at minute precision.
		scheduledTime.set(Calendar.SECOND, 0);
		scheduledTime.set(Calendar.MILLISECOND, 0);
		// Only a later time replaces the pickup; with pickup 10:30 and earliest 10:12 nothing
		// changes, while pickup 10:05 becomes 10:12.
		if(adjusted.getTime().after(scheduledTime.getTime())){
			SimpleDateFormat fmt1 = new SimpleDateFormat("MMM dd, yyyy 'at' hh:mm a");
			 SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
			 if(!autoFocus){
			 // The dialog names the vehicle type by its code and shows the ETA label built by
			 // computeStopEtas.
			 AppUtils.showMessageDialog(getActivity(), "New Res", "Pickup Time was changed from "+fmt1.format(scheduledTime.getTime())+
							" to " + fmt1.format(adjusted.getTime())+" because the ETA for "
							+AppUtils.getCodeForName(vehicleTypes, destination.getPhone())+" is "+destination.label+".", null);
			 }
			 autoFocus = false;
			scheduledTime.setTime(adjusted.getTime());
			
			setScheduleText(formatter.format(scheduledTime.getTime()));
		}
		
		
	}

	/**
	 * Shows the authorized wait panel when the draft's extra-stops setting is nonzero and moves it
	 * under the row that setting names.
	 */
	private void showAuthorizedWaitPanel() {
		hasExtraItems();
		if (hasFareEstimate()) {
			authorizedWaitLayout.setVisibility(View.VISIBLE);
			authorizedWaitDivider.setVisibility(View.VISIBLE);
			// move the panel below the row that matches the booking's extra-stop setting
			if (bookingDraft.getExtraStops() == 2) {
				mainLayout.removeView(authorizedWaitLayout);
				mainLayout.removeView(authorizedWaitDivider);
				// Both views are inserted at the same index, the divider last, so it ends up
				// directly above the panel.
				mainLayout.addView(authorizedWaitLayout, mainLayout.indexOfChild(dropoffLayout2) + 1);
				mainLayout.addView(authorizedWaitDivider, mainLayout.indexOfChild(dropoffLayout2) + 1);
			}
			if (bookingDraft.getExtraStops() == 3) {
				mainLayout.removeView(authorizedWaitLayout);
				mainLayout.removeView(authorizedWaitDivider);
				// Setting 3 places the panel after the dropoff row.
				mainLayout.addView(authorizedWaitLayout, mainLayout.indexOfChild(bookLayout) + 1);
				mainLayout.addView(authorizedWaitDivider, mainLayout.indexOfChild(bookLayout) + 1);
			}
			if (bookingDraft.getAuthorizedWaitLabel() != null && !bookingDraft.getAuthorizedWaitLabel().isEmpty()) {
				authorizedWaitTitle.setText(bookingDraft.getAuthorizedWaitLabel());
			}
			if (bookingDraft.getInfoText() != null && !bookingDraft.getInfoText().isEmpty()) {
				// The info icon appears only when the draft has info text to show.
				driverIcon.setVisibility(View.VISIBLE);
			}
			// Input type 1 shows the number field with its clear icon; type 0 shows the switch.
			if (bookingDraft.getAuthorizedWaitInputType() == 1) {
				authorizedWaitInput.setVisibility(View.VISIBLE);
				closeIcon.setVisibility(View.VISIBLE);
			}
			if (bookingDraft.getAuthorizedWaitInputType() == 0) {
				authorizedWaitSwitch.setVisibility(View.VISIBLE);
			}
		}
	}

	// summary line: "vehicle  |  duration or time  |  pickup to dropoff"
	private void updateSummary() {
		// selectedVehicle must not be null here; onActivityCreated puts a blank Record in its
		// place when the lookup fails.
		String vehicleText = selectedVehicle.getCode() + "  |  ";
		String timeText;
		if (durationMode) {
			// Updates flowStep from duration; the text below parses duration again.
			parseTimeToMinutes();
			int hours = 0;
			int minutes;
			if (!duration.isEmpty()) {
				hours = Integer.parseInt(duration.split(":")[0]);
				minutes = Integer.parseInt(duration.split(":")[1]);
			} else {
				minutes = 0;
			}
			// For "2:30" this gives "2 hours 30 mins", for "0:45" "45 mins", and for "0:00" an
			// empty text.
			String lengthText = (hours > 0 ? hours + " hours " : "") + (minutes > 0 ? minutes + " mins" : "");
			// An empty length shows " 0 hours  |  ".
			timeText = lengthText.trim().length() > 0 ? lengthText + "  |  " : " 0 hours  |  ";
		} else {
			// Point-to-point rides show the draft's fixed summary text.
			timeText = bookingDraft.pointToPointSummary + "  |  ";
		}
		String route;
		// An airport end shows its airport code and any other end its address; an end with neither
		// shows "blank".
		if (pickupLocation != null && pickupLocation.getAddress() != null
				&& (!pickupLocation.getAddress().isEmpty() || !pickupLocation.getAirportCode().isEmpty())) {
			route = (pickupLocation.getGeoType() == 1 ? pickupLocation.getAirportCode() : pickupLocation.getAddress()) + " to ";
		} else {
			route = "blank to ";
		}
		if (dropoffLocation != null && dropoffLocation.getAddress() != null
				&& (!dropoffLocation.getAddress().isEmpty() || !dropoffLocation.getAirportCode().isEmpty())) {
			route = route + (dropoffLocation.getGeoType() == 1 ? dropoffLocation.getAirportCode() : dropoffLocation.getAddress());
		} else {
			route = route + "blank";
		}
		rateDescriptionText.setText(vehicleText + timeText + route);
	}

	/**
	 * Puts the given vehicle alone into the shared adapter.
	 */
	private void selectVehicle(Record vehicle) {
		// The name is assigned before clearVehicleTypes() and addVehicleType(); changing this order
		// could affect the result depending on what clearVehicleTypes() resets.
		AppUtils.vehicleTypeAdapter.selectedVehicleId = vehicle.getName();
		AppUtils.vehicleTypeAdapter.clearVehicleTypes();
		AppUtils.vehicleTypeAdapter.addVehicleType(vehicle);
	}

    /**
     * Current location marker added by requestLocationUpdate.
     */
    private Marker currentMarker;

    private ResultCallback addressCallback = new ResultCallback() {
        @Override
        public void onResult(ApiResponse r) {
            // Results that arrive after getActivity() returns null are dropped.
            if (getActivity() == null) {
                return;
            }
            if (r.getStatusCode() == 999) {
                if (r instanceof LegComponent) {
                    LegComponent parsedAddress = (LegComponent) r;
                }
            }
        }
    };

    /**
     * True when the draft's extra-stops setting is nonzero; a null draft is logged and gives
     * false. It decides whether the authorized wait panel shows.
     */
    private boolean hasFareEstimate() {
        boolean b = false;
        try {
            if (this.bookingDraft.getExtraStops() != 0) {
                b = true;
            }
            return b;
        } catch (NullPointerException e) {
            AppUtils.logError(e);
            return false;
        }
    }

    /**
     * Shows the survey title and intro in a dialog that a tap outside cannot close.
     */
    private void showHealthSurveyAlert(final Survey surv) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.custom_dialog_healthsurveyalert);
        dialog.setCanceledOnTouchOutside(false);
        ((Button) dialog.findViewById(R.id.dialog_btn_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        });
        Button btn_see = (Button) dialog.findViewById(R.id.dialog_btnSeeQuestions);
        // The "see questions" button appears only when the survey is confirmed, and opens the
        // questions without answer buttons.
        if (surv.confirmed) {
            btn_see.setVisibility(View.VISIBLE);
            btn_see.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ignored) {
                    }
                    showSurveyQuestions(confirmContainer, surv, false);
                }
            });
        }
        ((TextView) dialog.findViewById(R.id.dialog_healthsurvey_title)).setText(surv.title);
        TextView msgLbl = (TextView) dialog.findViewById(R.id.dialog_healthsurvey_msg);

        // An empty intro keeps the layout's own text.
        if (!surv.introText.isEmpty()) {
            msgLbl.setText(surv.introText);
        }

        dialog.show();
    }

    /**
     * Full-screen popup listing the survey questions. With cancel true the answer buttons show,
     * and the Done button books the ride.
     */
    private void showSurveyQuestions(View confirmContainer, Survey surv, boolean cancel) {
        final View questionLayout = getLayoutInflater().inflate(R.layout.health_survey_questions_list, null);

        // -1 is MATCH_PARENT for both width and height; the true argument makes the popup
        // focusable.
        final PopupWindow survey = new PopupWindow(questionLayout, -1, -1, true);

        Button btn_cancel = (Button) questionLayout.findViewById(R.id.btnOkCancel);
        Button btn_answer = (Button) questionLayout.findViewById(R.id.btnDone);
        btn_answer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Done submits the booking directly, so it must only be reachable once the answers
                // match; the adapter controls its visibility.
                submitRide();
                dimOverlay.setVisibility(View.GONE);
                try {
                    survey.dismiss();
                } catch (Exception ignored) {
                }
            }
        });
        ListView list = (ListView) questionLayout.findViewById(R.id.lvHealthSurveyQuestions);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dimOverlay.setVisibility(View.GONE);
                try {
                    survey.dismiss();
                } catch (Exception ignored) {
                }
            }
        });
        if (cancel) {
            btn_cancel.setText(getResources().getString(R.string.cancel));
        }
        // The adapter gets the Done button so it can show or hide it as answers change.
        list.setAdapter(new SurveyQuestionAdapter(getActivity(), surv, btn_answer, cancel));
        survey.setFocusable(true);

        int[] location = new int[2];
        confirmContainer.getLocationOnScreen(location);

        // 17 equals Gravity.CENTER, so the popup is centered with a 20 pixel vertical offset.
        survey.showAtLocation(this.anchorView, 17, 0, 20);
        survey.setOnDismissListener(this.dismissListener);
        dimOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the passenger count row only when the draft's passenger mode is nonzero, filled with
     * the current count.
     */
    private void showPassengerCount(final LinearLayout countDisplay, TextView titleLabel, final EditText tril_count) {
        try {
            if (this.bookingDraft.getPassengerMode() == 0) {
                return;
            }
            countDisplay.setVisibility(View.VISIBLE);
            tril_count.setText(String.valueOf(this.passengerCount));
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    // Tries the known address layouts in turn and fills in the parts of the first that matches
    private LocationRecord parseAddress(String address) {
        LocationRecord addressComponent = AppUtils.createEmptySavedAddress();

        // First form: "<number> <street>, <city>, <two letters> <five digits>", giving building,
        // street, city, state and postal code.
        Pattern pattern2 = Pattern.compile("([0-9-/]*) ([a-zA-Z0-9-\\s]*), ([a-zA-Z0-9-\\s]*), ([a-zA-Z]{2}) ([0-9]{5})", Pattern.CASE_INSENSITIVE);
        address = address.trim();
        Matcher match = pattern2.matcher(address);
        String temp;
        // matches() must cover the whole trimmed string, and the first pattern that fits wins, so
        // the order of patterns decides how an address is read.
        if (match.matches()) {
            addressComponent.setBuildingNumber(match.group(1).trim());
            addressComponent.setStreetName(match.group(2).trim());
            addressComponent.setCity(match.group(3).trim());
            addressComponent.setStateProvince(match.group(4).trim());
            temp = match.group(5);
            addressComponent.setPostalCode(temp.trim());

            return addressComponent;
        }

        // Second form ends in ", <two letters>, <text>"; the last part is stored as the country
        // code and no postal code is set.
        pattern2 = Pattern.compile("([0-9-/]*) ([a-zA-Z0-9-\\s]*), ([a-zA-Z0-9-\\s]*), ([a-zA-Z]{2}), ([a-zA-Z0-9-\\s]*)", Pattern.CASE_INSENSITIVE);
        address = address.trim();
        match = pattern2.matcher(address);
        if (match.matches()) {
            addressComponent.setBuildingNumber(match.group(1).trim());
            addressComponent.setStreetName(match.group(2).trim());
            addressComponent.setCity(match.group(3).trim());
            addressComponent.setStateProvince(match.group(4).trim());
            temp = match.group(5);
            addressComponent.setCountryCode(temp.trim());

            return addressComponent;
        }

        // Third form starts with a landmark before the street and ends with the postal code and a
        // two-letter country code.
        pattern2 = Pattern.compile("([a-zA-Z0-9-\\s]*), ([0-9-/]*) ([a-zA-Z0-9-\\s]*), ([a-zA-Z0-9-\\s]*), ([a-zA-Z]{2}) ([0-9]{5}), ([a-zA-Z]{2})", Pattern.CASE_INSENSITIVE);
        address = address.trim();
        match = pattern2.matcher(address);
        if (match.matches()) {
            addressComponent.setLandmarkName(match.group(1).trim());
            addressComponent.setBuildingNumber(match.group(2).trim());
            addressComponent.setStreetName(match.group(3).trim());
            addressComponent.setCity(match.group(4).trim());
            addressComponent.setStateProvince(match.group(5).trim());
            addressComponent.setPostalCode(match.group(6).trim());
            temp = match.group(7);
            addressComponent.setCountryCode(temp.trim());

            return addressComponent;
        }

        // Fourth form is the first form followed by ", <two letters>" as the country code.
        pattern2 = Pattern.compile("([0-9-/]*) ([a-zA-Z0-9-\\s]*), ([a-zA-Z0-9-\\s]*), ([a-zA-Z]{2}) ([0-9]{5}), ([a-zA-Z]{2})", Pattern.CASE_INSENSITIVE);
        address = address.trim();
        match = pattern2.matcher(address);
        if (match.matches()) {
            addressComponent.setBuildingNumber(match.group(1).trim());
            addressComponent.setStreetName(match.group(2).trim());
            addressComponent.setCity(match.group(3).trim());
            addressComponent.setStateProvince(match.group(4).trim());
            addressComponent.setPostalCode(match.group(5).trim());
            temp = match.group(6);
            addressComponent.setCountryCode(temp.trim());

            return addressComponent;
        }

        // Fifth form is the first form with a landmark in front.
        pattern2 = Pattern.compile("([a-zA-Z0-9-\\s]*), ([0-9-/]*) ([a-zA-Z0-9-\\s]*), ([a-zA-Z0-9-\\s]*), ([a-zA-Z]{2}) ([0-9]{5})", Pattern.CASE_INSENSITIVE);
        address = address.trim();
        match = pattern2.matcher(address);
        if (match.matches()) {
            addressComponent.setLandmarkName(match.group(1).trim());
            addressComponent.setBuildingNumber(match.group(2).trim());
            addressComponent.setStreetName(match.group(3).trim());
            addressComponent.setCity(match.group(4).trim());
            addressComponent.setStateProvince(match.group(5).trim());
            temp = match.group(6);
            addressComponent.setPostalCode(temp.trim());

            return addressComponent;
        }

        // Sixth form has no street: "<landmark>, <city>, <two letters> <five digits>".
        pattern2 = Pattern.compile("([a-zA-Z0-9-\\s]*), ([a-zA-Z0-9-\\s]*), ([a-zA-Z]{2}) ([0-9]{5})", Pattern.CASE_INSENSITIVE);
        address = address.trim();
        match = pattern2.matcher(address);
        if (match.matches()) {
            addressComponent.setLandmarkName(match.group(1).trim());
            addressComponent.setCity(match.group(2).trim());
            addressComponent.setStateProvince(match.group(3).trim());
            temp = match.group(4);
            addressComponent.setPostalCode(temp.trim());

            return addressComponent;
        }

        // Last form puts the landmark between the street and the city.
        pattern2 = Pattern.compile("([0-9-/]*) ([a-zA-Z0-9-\\s]*), ([a-zA-Z0-9-\\s]*), ([a-zA-Z0-9-\\s]*), ([a-zA-Z]{2}) ([0-9]{5})", Pattern.CASE_INSENSITIVE);
        address = address.trim();
        match = pattern2.matcher(address);
        if (match.matches()) {
            addressComponent.setBuildingNumber(match.group(1).trim());
            addressComponent.setStreetName(match.group(2).trim());
            addressComponent.setLandmarkName(match.group(3).trim());
            addressComponent.setCity(match.group(4).trim());
            addressComponent.setStateProvince(match.group(5).trim());
            temp = match.group(6);
            addressComponent.setPostalCode(temp.trim());

            return addressComponent;
        }

        // Text that fits no form gives the blank record, whose geo type stays as the factory set
        // it.
        return addressComponent;
    }

    /**
     * Starts at most one timer; it runs requestLocationUpdate at once and then every 10 seconds on
     * the timer's own thread.
     */
    private void startLocationPolling() {
        if (this.refreshTimer == null) {
            this.refreshTimer = new Timer();
            this.refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    requestLocationUpdate();
                }
            }, 0, 10000);
        }
    }

    /**
     * Creates the value entry of one provider field: the mobile number becomes the detail, the
     * license number the value and the driver id the code that validation matches on.
     */
    private void addStopFromRoute(Driver data) {
        ExtraItem ride = new ExtraItem();
        ride.setDetail(data.getMobileNumber());
        ride.setName(data.getLicenseNumber());
        ride.setCode(data.getDriverId());
        this.rideFields.add(ride);
    }

    /**
     * Without permission this turns off the map's location layer and asks for permission again;
     * with permission it only hides the location button until a location arrives.
     */
    private void updateMyLocation() {
        if (this.googleMap == null) {
            return;
        }

        try {
            if (this.busy) {
                this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            } else {
                this.googleMap.setMyLocationEnabled(false);
                this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                this.lastLocation = null;
                // A granted permission sets busy, so the next requestLocationUpdate fetches a
                // location.
                checkLocationPermission();
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    private void fitMapToMarkers(boolean calculateRoute) {
        // The frequency of null equals the list size when every stop entry is null or there are no
        // stops.
        if (pickupMarker == null && dropoffMarker == null && Collections.frequency(stopMarkers, null) == stopMarkers.size() && carMarker == null)
            return;

        // Each marker that exists widens the bounds, so the camera shows them all.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (pickupMarker != null) {
            builder.include(this.pickupMarker.getPosition());
        }
        if (dropoffMarker != null) {
            builder.include(this.dropoffMarker.getPosition());
        }
        for (Marker mark : this.stopMarkers) {
            if (mark != null) builder.include(mark.getPosition());
        }
        if (carMarker != null) {
            builder.include(carMarker.getPosition());
        }

        // build() throws IllegalStateException when no marker was included, hence the return above
        // when there is none of pickup, dropoff, a stop or the car.
        LatLngBounds bounds = builder.build();
        // pass the bounds and map padding to camera
        CameraUpdate cam = CameraUpdateFactory.newLatLngBounds(bounds, 150);
        // Only calls with true start a route request; ParseRoutesTask calls with false, so
        // redrawing a route does not request it again.
        if (calculateRoute) {
            requestRouteDirections();
        }
        googleMap.animateCamera(cam);
    }

    /**
     * Builds a warning for airport ends whose flight time is unknown; an empty flight lookup id in
     * the company settings turns the check off.
     */
    private String buildFlightWarning() {
        if (this.sessionManager.getCompanySettings().getFlightLookupId().isEmpty()) {
            return "";
        }
        String msg = "";
        // Only an airport end (geo type 1) without a flight time adds text.
        if (this.pickupLocation.getGeoType() == 1 && this.pickupLocation.getFlightTime() == null) {
            msg = "Flight time for pickup is unknown.\n" +
                    "Flight info " + this.pickupLocation.getAirlineCode() + "-" + this.pickupLocation.getFlightNumber() + " " + this.pickupLocation.getFlightDate() + " may be invalid.";
        }
        if (this.dropoffLocation.getGeoType() == 1 && this.dropoffLocation.getFlightTime() == null) {
            // Two warnings are separated by a blank line.
            if (!msg.isEmpty()) {
                msg = msg + "\n\n";
            }
            msg = msg + "Flight time for dropoff is unknown.\n" +
                    "Flight info " + this.dropoffLocation.getAirlineCode() + "-" + this.dropoffLocation.getFlightNumber() + " " + this.dropoffLocation.getFlightDate() + " may be invalid.";
        }
        return msg;
    }

    /**
     * Rewrites every stop row's text from the stops list; type 0 shows the address, 1 the airport
     * and any other type the contact name.
     */
    private void refreshStops() {
        for (int i = 0; i < this.stops.size(); i++) {
            String stopText;
            if (this.stops.get(i).getGeoType() == 0) {
                stopText = LocationRecord.formatAddress(
                        this.stops.get(i).getLandmarkName(),
                        this.stops.get(i).getBuildingNumber(),
                        this.stops.get(i).getStreetName(),
                        this.stops.get(i).getCity(),
                        this.stops.get(i).getStateProvince(),
                        this.stops.get(i).getPostalCode()
                );
            } else if (this.stops.get(i).getGeoType() == 1) {
                stopText = Place.buildDisplayName(getActivity(),
                        this.stops.get(i).getAirportName(),
                        this.stops.get(i).getAirportCode(),
                        this.stops.get(i).getAirlineCode(),
                        this.stops.get(i).getTerminal(),
                        this.stops.get(i).getFlightNumber()
                );
            } else {
                stopText = this.sessionManager.getCompanySettings().getContactName();
            }
            // setStopAddress may ask for a quote each time, so n stops can send up to n quote
            // requests.
            setStopAddress(stopText, i);
        }
    }

    /**
     * Removes the stop at AppConstants.selectedStopNumber, counted from 1, together with its
     * marker, and removes every stop row so the caller can rebuild them.
     */
    private void removeStop() {
        int count = this.stops.size();
        // The count is taken before the stop is removed, so every stop row after the pickup row is
        // removed.
        this.stopsContainer.removeViews(this.pickupIndex + 1, count);
        // A stop without a marker holds null in stopMarkers, which is dropped the same way.
        if (this.stopMarkers.size() > AppConstants.selectedStopNumber - 1) {
            if (this.stopMarkers.get(AppConstants.selectedStopNumber - 1) != null) this.stopMarkers.get(AppConstants.selectedStopNumber - 1).remove();
            this.stopMarkers.remove(AppConstants.selectedStopNumber - 1);
        }
        // Refits the camera and asks for a new route without the removed stop.
        fitMapToMarkers(true);
        // hintViews is emptied because all the rows it pointed to were just removed.
        this.hintViews.clear();
        // remove with an int removes by index, so with selectedStopNumber 2 the second stop goes.
        this.stops.remove(AppConstants.selectedStopNumber - 1);
        this.stopCount--;
    }

    /**
     * Asks for vehicles near the given point, for every vehicle type in the session.
     */
    private void sendRideRequest(GeoPoint position) {
        LocationInfo info = new LocationInfo();
        info.setName("YOUR_API_KEY");
        info.setAddress(this.customerId);
        info.setCoordinate(position);
        String types = "";
        info.setType("");
        Iterator iterator = SessionManager.getInstance(getActivity()).getVehicleTypes().iterator();
        while (iterator.hasNext()) {
            // Type names are joined with a trailing separator, for example "A|B|" for types A and
            // B.
            types = types + ((Record) iterator.next()).getName() + "|";
        }
        info.setType(types);
        // The result goes to stopsCallback and from there to computeStopEtas.
        this.rideServiceClient.fetchVehiclesNearLocation(getActivity(), this.stopsCallback, info);
    }

    /**
     * Downloads the directions JSON off the main thread and hands it to ParseRoutesTask.
     */
    private class FetchDataTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {
            String data = "";
            try {
                // A failed download is logged and passes an empty string on, which ParseRoutesTask
                // cannot parse, so no route is drawn.
                data = AppUtils.downloadUrl(url[0]);
                Log.d("Background Task data", data);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Parsing runs on the thread pool too; the polyline is drawn in its onPostExecute.
            new ParseRoutesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    }

    /**
     * Draws a text label centered on a copy of a drawable, for use as a marker icon.
     */
    private Bitmap drawMarkerLabel(int resId, String label) {
        // The decoded bitmap is copied as mutable ARGB_8888 because a Canvas can only draw on a
        // mutable bitmap.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId).copy(Bitmap.Config.ARGB_8888, true);
        Typeface typeface = Typeface.create("Helvetica", Typeface.BOLD);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // -16777216 is 0xFF000000, opaque black.
        paint.setColor(-16777216);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        Context context = getContext();
        paint.setTextSize(dpToPx(context, 11));
        Rect textBounds = new Rect();
        paint.getTextBounds(label, 0, label.length(), textBounds);
        Canvas canvas = new Canvas(bitmap);
        // use a smaller font when the label is too wide for the marker
        if (textBounds.width() >= canvas.getWidth() - 4) {
            paint.setTextSize(dpToPx(context, 10));
        }
        // The baseline is the middle minus half of descent plus ascent, which centers the text
        // vertically; the x is shifted 2 pixels left.
        canvas.drawText(label, canvas.getWidth() / 2 - 2,
                (int) (canvas.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2.0f), paint);
        return bitmap;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 11 dp gives 30.25 + 0.5, which
     * truncates to 30.
     */
    public static int dpToPx(Context c, int dp) {
        float density = c.getResources().getDisplayMetrics().density;
        return (int) ((((float) dp) * density) + 0.5f);
    }

    /**
     * Adds every vehicle type to the shared adapter and records the position of the selected one;
     * with several matches the last one is kept.
     */
    private void findSelectedIndex() {
        int i = 0;
        for (Record r : vehicleTypes) {
            if (r.getName().equals(this.selectedVehicleId)) {
                this.listSelection = i;
            }
            AppUtils.vehicleTypeAdapter.addVehicleType(r);

            i++;
        }
    }

    /**
     * Builds the request from the current form and books it; bookingCallback handles the result.
     */
    private void submitRide() {
        this.bookingRequest = buildBookingRequest();
        this.rideServiceClient.bookRide(getActivity(), this.bookingCallback, this.bookingRequest);
    }

    /**
     * Each call builds a new picker that starts from the given time and confirms through
     * dateTimeConfirmListener.
     */
    private DateTimePickerDialog createDatePicker(GregorianCalendar cal) {
        DateTimePickerDialog picker = new DateTimePickerDialog(getActivity(), cal);
        picker.setUpDateTime(R.layout.date_dialog, this.dateTimeConfirmListener);
        return picker;
    }

    /**
     * Fetches the last known location once permission is granted. On success it stops polling,
     * sends the user's location, geocodes it as the pickup and centers the map there.
     */
    private void requestLocationUpdate() {
        try {
            if (this.busy) {
                this.locationClient.getLastLocation().addOnCompleteListener(getActivity(), new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        if (task.isSuccessful()) {
                            lastLocation = task.getResult();
                            if (lastLocation != null) {
                                try {
                                    if (refreshTimer != null) {
                                        // A location was found, so the polling timer is stopped.
                                        refreshTimer.cancel();
                                        refreshTimer = null;
                                    }
                                } catch (Exception e) {
                                    AppUtils.logError(e);
                                }
                                // The location is kept in AppUtils so other screens can read it.
                                AppUtils.lastLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                                PlaceInfo placeInfo = new PlaceInfo();
                                placeInfo.setName("YOUR_API_KEY");
                                placeInfo.setCode(customerId);
                                try {
                                    if (AppUtils.lastLocation != null) {
                                        placeInfo.coordinate = new GeoPoint(AppUtils.lastLocation.latitude, AppUtils.lastLocation.longitude);
                                    }
                                } catch (Exception e2) {
                                    AppUtils.logError(e2);
                                }
                                rideServiceClient.getUserInfo(getActivity(), addressCallback, placeInfo, false);
                                // The geocoded address becomes the pickup through pickupListener.
                                geocodeCurrentLocation(pickupListener);
                                // Zoom 15 is also the highest zoom that onMapReady allows.
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 15.0f));
                                GoogleMap current = googleMap;
                                MarkerOptions currentLocOpts = new MarkerOptions();
                                currentLocOpts.title("Current Location");
                                currentLocOpts.icon(AppUtils.getMarkerIcon(5002));
                                currentLocOpts.position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                                currentMarker = current.addMarker(currentLocOpts);
                                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                            }
                        } else {
                            Log.d("BookRideFragment", "Current location is null. Using defaults.");
                            Log.e("BookRideFragment", "Exception: %s", task.getException());
                            // On failure the location button stays hidden.
                            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                        }
                        // A null location, from success or failure, starts polling;
                        // startLocationPolling does nothing while a timer exists.
                        if (lastLocation == null) {
                            startLocationPolling();
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    /**
     * A result of 0 is PackageManager.PERMISSION_GRANTED; otherwise permission is requested with
     * code 1001, which onRequestPermissionsResult checks.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == 0) {
            busy = true;
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1001);
        }
    }

	TextView infoText;
	LinearLayout optionsLayout;
	private RelativeLayout overlayLayout = null;
	ListView suggestionList = null;
	private RelativeLayout footerLayout = null;

	/* ===================== Routing ===================== */

	private void requestRouteDirections() {
		// A route needs both a pickup and a dropoff marker; the stop markers are passed to the URL
		// builder too.
		if (pickupMarker == null || dropoffMarker == null) return;

		String directionsUrl = AppUtils.buildDirectionsUrl(pickupMarker.getPosition(), dropoffMarker.getPosition(), stopMarkers, bookingDraft);
		new FetchDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, directionsUrl);
	}

	/**
	 * True when extraItems has entries; a null list is logged and gives false.
	 */
	private boolean hasExtraItems() {
		boolean result = false;
		try {
			result = extraItems.size() > 0;
		} catch (NullPointerException e) {
			AppUtils.logError(e);
		}
		return result;
	}

	// --- Validation ---
	private boolean validateLocations() {
		if (pickupLocation == null || pickupLocation.getGeoType() == -1) {
			AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), getString(R.string.enter_pickup_location), null);
			return false;
		}
		if (dropoffLocation == null || dropoffLocation.getGeoType() == -1) {
			AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), getString(R.string.enter_dropoff_location), null);
			return false;
		}
		for (int i = 0; i < stops.size(); i++) {
			if (stops.get(i).getGeoType() == -1) {
				AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), getString(R.string.enter_stop_location) + " for Stop #" + (i + 1), null);
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks only the pickup; used before the flow moves on to the dropoff.
	 */
	private boolean validatePickup() {
		if (pickupLocation == null || pickupLocation.getGeoType() == -1) {
			AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), getString(R.string.enter_pickup_location), null);
			return false;
		}
		return true;
	}

	/**
	 * Runs the booking checks in order; the first one that fails shows a dialog and returns false,
	 * so later checks are not reached.
	 */
	private boolean validateReservation() {
		if (bookRideTimeText.getText().toString().isEmpty()) {
			AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), "Please specify Pickup Date and Time.", null);
			return false;
		}

		if (passengerNameText.getText().toString().trim().isEmpty()) {
			AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), getActivity().getString(R.string.enter_passenger_name), null);
			return false;
		}

		if (selectedVehicleId == null || selectedVehicleId.equals("")) {
			AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), getString(R.string.new_res), null);
			return false;
		}

		// A "Shuttle/Share" ride needs at least one airport end (geo type 1).
		if (selectedVehicleId.equals("Shuttle/Share") && pickupLocation.getGeoType() != 1 && dropoffLocation.getGeoType() != 1) {
			AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), getString(R.string.warning_shuttleshare_must_be_airport), null);
			return false;
		}
		// The card checks apply only when the payment type is the credit card type; a missing
		// number is reported before the expiry.
		if (paymentInfo.getPaymentMethodType() == PaymentTypeLookup.getCreditCardId(getActivity())) {
			if (paymentInfo.getCreditCardNumber() == null || paymentInfo.getCreditCardNumber().equals("")) {
				AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), getString(R.string.enter_payment_info), null);
				return false;
			} else if (paymentInfo.getCreditCardExpYear() < Calendar.getInstance().get(Calendar.YEAR)) {
				AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), getString(R.string.credit_card_expired), null);
				return false;
			} else if (paymentInfo.getCreditCardExpYear() == Calendar.getInstance().get(Calendar.YEAR)) {
				if (paymentInfo.getCreditCardExpMonth() < Calendar.getInstance().get(Calendar.MONTH)) {
					AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), getString(R.string.credit_card_expired), null);
					return false;
				}
			}
		}

		if (pickupLocation == null || pickupLocation.getGeoType() == -1) {
			AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), getString(R.string.enter_pickup_location), null);
			return false;
		}
		if (dropoffLocation == null || dropoffLocation.getGeoType() == -1) {
			AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), getString(R.string.enter_dropoff_location), null);
			return false;
		}
		for (int i = 0; i < stops.size(); i++) {
			if (stops.get(i).getGeoType() == -1) {
				AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), getString(R.string.enter_stop_location) + " for Stop #" + (i + 1), null);
				return false;
			}
		}

		// A visible authorized wait field must hold a value.
		if (authorizedWaitInput.isShown() && authorizedWaitInput.getText().toString().equals("")) {
			AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), "Enter an Authorized Wait time", null);
			return false;
		}

		// Every provider field whose getAvailable is true must have a value in rideFields with the
		// same code and a non-empty name.
		if (extraItems != null) {
			for (Driver i : extraItems) {
				if (i.getAvailable()) {
					if (rideFields.isEmpty()) {
						AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), "Please fill in the required field: " + i.getFirstName(),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										// Tapping OK opens the other-fields popup so the field can
										// be filled.
										dropoffLayout2.performClick();
									}
								});
						return false;
					} else {
						for (ExtraItem j : rideFields) {
							if (i.getDriverId().equals(j.getCode())) {
								try {
									if (j.getName().equals("")) {
										AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), "Please fill in the required field: " + i.getFirstName(), null);
										return false;
									}
								} catch (NullPointerException e) {
									AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), "Please fill in the required field: " + i.getFirstName(), null);
									return false;
								}
							}
						}
					}
				}
			}
		}

		// Passenger limits apply only when the draft's sequence setting is nonzero; a vehicle
		// version of 0 uses maxPassengers as the upper bound.
		if (bookingDraft.getSequence() != 0 && !selectedVehicleId.equals("Shuttle/Share")) {
			if (selectedVehicle.version == 0) {
				if (passengerCount == 0 || passengerCount < minPassengers || passengerCount > maxPassengers) {
					AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), "Number of Passengers for " + selectedVehicle.getCode() + " must be from 1 to " + maxPassengers + ".", null);
					return false;
				}
			} else {
				if (passengerCount == 0 || passengerCount < minPassengers || passengerCount > selectedVehicle.version) {
					AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), "Number of Passengers for " + selectedVehicle.getCode() + " must be from 1 to " + selectedVehicle.version + ".", null);
					return false;
				}
			}
		}


		// Shuttle rides are checked against maxPassengers.
		if (bookingDraft.getSequence() != 0 && selectedVehicleId.equals("Shuttle/Share") && (passengerCount == 0 || passengerCount < minPassengers || passengerCount > maxPassengers)) {
			AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), "Number of Passengers for " + selectedVehicle.getCode() + " must be from 1 to " + maxPassengers + ".", null);
			return false;
		}
		return true;
	}

	/**
	 * Validates, then shows the flight warning when there is one; Save Anyway checks again and
	 * continues like the path without a warning.
	 */
	public void saveReservation() {
		int timeDiff = 0;
		timeDiff = (int) ((scheduledTime.getTime().getTime() - System.currentTimeMillis()) / 1000 / 60);

		if (!validateReservation()) return;

		String warningMessage = buildFlightWarning();
		if (!warningMessage.isEmpty()) {
			AppUtils.showDialogWithButtons(getActivity(), "New Res", warningMessage,
					"Save Anyway", "Dont Save",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							try {
								dialog.dismiss();
							} catch (Exception e) {
							}

							if (validateReservation()) {
								// passScore 1 shows the survey in answer mode, and its Done button
								// submits; otherwise the ride is submitted at once.
								if (routeInfo != null && routeInfo.passScore == 1) {
									showSurveyQuestions(confirmContainer, routeInfo, true);
								} else {
									submitRide();
								}
							}
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							try {
								dialog.dismiss();
							} catch (Exception e) {
							}
						}
					});
		} else {
			if (routeInfo != null && routeInfo.passScore == 1) {
				showSurveyQuestions(confirmContainer, routeInfo, true);
			} else {
				submitRide();
			}
		}
	}

	@SuppressLint("StaticFieldLeak")
	public void computeStopEtas(List<Destination> destinations) {
		new AsyncTask<List<Destination>, Void, List<GeoZone>>() {
			// Filled on the worker thread; onPostExecute hands it to the fragment.
			private ArrayList<Destination> vehicleEtaItems;

			@Override
			public void onPreExecute() {
			}

			@Override
			protected List<GeoZone> doInBackground(List<Destination>... lists) {
				Geocoder geocoder;
				try {
					// Falls back to getContext when building the Geocoder with the activity
					// throws.
					geocoder = new Geocoder(getActivity());
				} catch (Exception e) {
					AppUtils.logError(e);
					geocoder = new Geocoder(getContext());
				}

				List<Address> fromAddresses = null;
				List<GeoZone> selectableZones = new ArrayList<>();

				try {
					if (lastLocation != null && !(lastLocation.equals(new Location("")))) {
						try {
							if (lastLocation != null)
								fromAddresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
						} catch (Exception e) {
							// When the platform geocoder throws, AppUtils.geocodeAddresses is
							// tried for the same point; an empty result is tried again there too.
							fromAddresses = AppUtils.geocodeAddresses(lastLocation.getLatitude(), lastLocation.getLongitude(), "", 0);
						}
						if (fromAddresses == null || fromAddresses.size() == 0)
							fromAddresses = AppUtils.geocodeAddresses(lastLocation.getLatitude(), lastLocation.getLongitude(), "", 0);

						if (fromAddresses != null && fromAddresses.size() > 0) {
							double lat = fromAddresses.get(0).getLatitude();
							double lng = fromAddresses.get(0).getLongitude();
							// The user's own position is the first zone in the returned list.
							selectableZones.add(new GeoZone(lat, lng, 5002, getResources().getString(R.string.your_location), getResources().getString(R.string.your_location)));
						}

						// Both lists are created only when a location is known, so without one
						// onPostExecute keeps the fragment's old ETA list.
						vehicleEtaItems = new ArrayList<>();
						options = new ArrayList<>();

						if (destinations != null && destinations.size() > 0) {
							int countInsearch = 0;
							for (Destination eachLocation : destinations) {
								// Only the first 15 entries are examined; entries skipped for zero
								// coordinates still count toward the 15.
								if (countInsearch < 15) {
									countInsearch++;
									try {
										// A latitude or longitude of exactly 0 skips the entry.
										if (eachLocation.getLocation().getLatitude() != 0d && eachLocation.getLocation().getLongitude() != 0d) {
											double lat = eachLocation.getLocation().getLatitude();
											double lng = eachLocation.getLocation().getLongitude();

											List<Address> addresses = new ArrayList<>();
											// Entries are grouped by vehicle type code; when no
											// code is found the raw phone field value is used.
											String typeCode = AppUtils.getCodeForName(sessionManager.getVehicleTypes(), eachLocation.getPhone());
											if (typeCode == "") typeCode = eachLocation.getPhone();

											AppUtils.DistanceResult distRes = null;
											// fromAddresses.get(0) throws when no address was
											// found; the catch below then skips this entry.
											distRes = AppUtils.getDistanceInfo(getActivity(), lat, lng, fromAddresses.get(0).getLatitude(), fromAddresses.get(0).getLongitude(), 1);
											String distance = distRes.text;

											selectableZones.add(new GeoZone(lat, lng, 5003, typeCode, eachLocation.getName() + " / ETA: " + distance));

											// Seconds become whole minutes plus the session ETA
											// offset, so 750 seconds with an offset of 3 gives 15.
											long mins = distRes.valueSeconds / 60;
											mins += sessionManager.getEtaOffset();
											// The distance field is reused to hold the ETA in
											// whole minutes.
											eachLocation.distance = (double) (int) mins;

											String eachName = "";
											// The label splits minutes into hours and minutes: 75
											// gives "1 hour 15 mins ", 120 gives "2 hours " and 1
											// gives "1 min ".
											int resultInmin = (int) ((eachLocation.distance) / 60);
											if (resultInmin > 0) {
												eachName += resultInmin;
												if (eachName != "") {
													if (resultInmin > 1)
														eachName += " hours ";
													else
														eachName += " hour ";
												}
											}
											resultInmin = (int) ((eachLocation.distance) % 60);
											if (resultInmin > 0) {
												eachName += resultInmin;
												if (eachName != "") {
													if (resultInmin > 1)
														eachName += " mins ";
													else
														eachName += " min ";
												}
											}
											eachLocation.label = eachName;

											// keep only the closest entry per vehicle type
											if (!options.contains(typeCode)) {
												options.add(typeCode);
												vehicleEtaItems.add(eachLocation);
											} else {
												// options and vehicleEtaItems are kept as parallel lists. A
												// replacement removes and re-appends in both, so the
												// index of a type code still points at its entry.
												Destination lastItem = vehicleEtaItems.get(options.indexOf(typeCode));
												// Only a strictly shorter ETA replaces the kept
												// entry, so ties keep the earlier one.
												if (eachLocation.distance < lastItem.distance) {
													vehicleEtaItems.remove(lastItem);
													vehicleEtaItems.add(eachLocation);
													options.remove(typeCode);
													options.add(typeCode);
												}
											}
										}
									} catch (Exception e) {
									}
								}
							}
							// Ascending ETA, so the first match in later searches is the nearest
							// vehicle.
							Collections.sort(vehicleEtaItems, new Comparator<Destination>() {
								@Override
								public int compare(Destination destination, Destination destination1) {
									return Double.compare(destination.distance, destination1.distance);
								}
							});
						}
					}
				} catch (Exception e) {
					// the zones collected so far are still returned
				}
				return selectableZones;
			}

			@Override
			public void onPostExecute(List<GeoZone> markerList) {
				// Runs on the main thread and copies the worker's list into the fragment's field,
				// which the inner field of the same name hides inside this class.
				if (vehicleEtaItems != null) BookRideFragment.this.vehicleEtaItems = vehicleEtaItems;
				if (vehicleEtaItems != null && !vehicleEtaItems.isEmpty()) {
					if (selectedVehicle != null && selectedVehicle.getCode() != null) {
						AppUtils.vehicleTypeAdapter.etas = vehicleEtaItems;
						for (Destination eachPort : vehicleEtaItems) {
							// The first match in the sorted list is the nearest vehicle of the
							// chosen type.
							if (selectedVehicle.getCode().equals(eachPort.getPhone()) || selectedVehicle.getName().equals(eachPort.getPhone())) {
								adjustPickupTime(eachPort);
								break;
							}
						}
					}
				}
				// Redraws the vehicle rows with their ETAs.
				AppUtils.vehicleTypeAdapter.notifyDataSetChanged();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, destinations);
	}

	/**
	 * Keeps the last four digits behind " ***", so "4111111111111111" becomes " ***1111"; a number
	 * shorter than four characters is returned as it is.
	 */
	public String maskCardNumber(String cardNo) {
		try {
			if (cardNo != "") {
				if (cardNo.length() >= 4) {
					cardNo = " ***" + cardNo.substring(cardNo.length() - 4);
				}
			}
		} catch (Exception ex) {
			// A null number throws inside and is logged, and null is returned.
			AppUtils.logError(ex);
		}
		return cardNo;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// busy is cleared first and set only when code 1001 comes back granted.
		busy = false;
		// location permission request
		if (requestCode == 1001) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				busy = true;
			}
		}
		// Without permission this asks again; with it, only the location button is hidden.
		updateMyLocation();
	}

	/**
	 * Reloads the provider fields, vehicle types, saved cards and payment options from the session
	 * and AppUtils, then refreshes the payment row.
	 */
	protected void refreshReservationForm() {

		extraItems.clear();
		rideFields.clear();
		// rideFields is rebuilt below from the new definitions, so any values already typed are
		// replaced by the defaults.
		extraItems.addAll(sessionManager.getDrivers());

		for (Driver i : extraItems) {
			addStopFromRoute(i);
		}

		vehicleTypes = new ArrayList<>();
		// The empty list above is replaced by the session's list inside the argument expression.
		AppUtils.getCodeForName((vehicleTypes = sessionManager.getVehicleTypes()), selectedVehicleId);

		if (AppUtils.bookings != null) {
			// AppUtils.bookings replaces the card list only when it is set.
			paymentCards = AppUtils.bookings;
		}

		// paymentInfo becomes the first enabled card. If none is enabled, the previous value is
		// kept.
		if (!paymentCards.isEmpty()) {
			for (PageLayout item : paymentCards) {
				if (item.isDefault()) {
					paymentInfo = item;
					break;
				}
			}
		}

		paymentMethods.clear();
		paymentMethods.addAll(sessionManager.getPayWithOptions());

		// Payment options are shown in ascending priority order.
		Collections.sort(paymentMethods, new Comparator() {
			@Override
			public int compare(final Object o1, final Object o2) {
				final DisplayOption f1 = (DisplayOption) o1;
				final DisplayOption f2 = (DisplayOption) o2;

				return Float.compare(f1.getPriority(), f2.getPriority());
			}
		});

		// Same text rules as in savedPaymentsCallback; the continue statements only move on to the
		// next option.
		for (DisplayOption de : paymentMethods) {
			if (de.getQuantity() == paymentInfo.getPaymentMethodType()) {
				if (de.isEnabled()) {
					if (!de.getCode().equalsIgnoreCase("Credit Card")) {
						paymentMethodText.setText(de.getCode());
						continue;
					}
					paymentMethodText.setText(AppUtils.getCardTypeName(paymentInfo.getCreditCardType()) + maskCardNumber(paymentInfo.getCreditCardNumber()));
				} else {
					paymentMethodText.setText(PaymentTypeLookup.getPaymentTypeName(getActivity(), paymentInfo.getPaymentMethodType()));
					continue;
				}
			}
		}

	}

	private LinearLayout					sectionLayout					= null;
	private LinearLayout					detailsLayout					= null;

	/**
	 * Popup that switches between point-to-point and hourly and sets the hourly length; Done
	 * stores the length, labels the hourly row and asks for a new quote.
	 */
	public void showHourlyPopup(final View anchorView)
	{
		// Inflate the hourly popup layout
		LayoutInflater inflater = getLayoutInflater();
		View popupView = inflater.inflate(R.layout.hourly_time_popup, null);

		// Initialize the PopupWindow
		final PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Initialize UI elements
		Button done = (Button) popupView.findViewById(R.id.btnPopupDone);

		LinearLayout pointToPointLayout = (LinearLayout) popupView.findViewById(R.id.llPointToPoint);
		LinearLayout hourlyLayout = (LinearLayout) popupView.findViewById(R.id.llHourly);
		// These pickers belong to the popup, while durationMode and the radio buttons belong to
		// the fragment.
		final LinearLayout hourlyPickers = (LinearLayout) popupView.findViewById(R.id.llHourlyPickers);
		NumberPicker hours = (NumberPicker) popupView.findViewById(R.id.npHours);
		NumberPicker minutes = (NumberPicker) popupView.findViewById(R.id.npMins);

		final ImageView ivPointToPoint = (ImageView) popupView.findViewById(R.id.ivPointToPoint);
		final ImageView ivHourly = (ImageView) popupView.findViewById(R.id.ivHourly);

		final TextView tvPointToPoint = (TextView) popupView.findViewById(R.id.tvPointToPointPopup);
		tvPointToPoint.setText(this.bookingDraft.pointToPointLabel);

		// Set up the toggle buttons for Point-to-Point and Hourly
		pointToPointLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The point-to-point choice does nothing when already in point-to-point mode.
				if (durationMode)
				{
					durationMode = false;
					updateSummary();
					pointToPointRadio.setChecked(true);
					hourlyRadio.setChecked(false);
					ivHourly.setImageResource(R.drawable.white_radio_not_active);
					ivPointToPoint.setImageResource(R.drawable.white_radio_active);
					hourlyPickers.setVisibility(LinearLayout.INVISIBLE); // Hide hourly pickers
				}
			}
		});

		hourlyLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Perform hourly action
				durationMode = true;
				// The summary is rewritten at once, before Done stores a new length.
				updateSummary();
				pointToPointRadio.setChecked(false);
				hourlyRadio.setChecked(true);
				ivHourly.setImageResource(R.drawable.white_radio_active);
				ivPointToPoint.setImageResource(R.drawable.white_radio_not_active);
				hourlyPickers.setVisibility(LinearLayout.VISIBLE); // Show hourly pickers
			}
		});

		// Initialize the number pickers
		setupTimePickers(hours, minutes);

		// Set the initial state for the toggle buttons based on durationMode
		if (durationMode)
		{
			// Runs the hourly handler, which also updates the summary and shows the pickers.
			hourlyLayout.performClick();
		} else
		{
			// In point-to-point mode the handler returns at once, so the pickers keep the
			// visibility set in the layout.
			pointToPointLayout.performClick();
		}

		// Handle Done button click
		done.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (durationMode)
				{
					// The displayed value at the picker's index gives the minutes as text.
					String durMinutes = minutes.getDisplayedValues()[minutes.getValue()];
					// "0" is stored as "00", so 2 hours and 0 minutes gives "2:00" and 1 hour and
					// 15 minutes gives "1:15".
					BookRideFragment.this.duration = hours.getValue() + ":" + (durMinutes.equals("0") ? "00" : durMinutes);

					int hourValue = hours.getValue();
					String hoursText = hourValue > 0 ? hours.getValue() + "h" : "";
					String minutesText = !durMinutes.equals("0") ? " " + durMinutes + "m" : "";
					String summary;

					if (hoursText.isEmpty())
						summary = (minutesText.trim()); // only minutes
					else
						summary = (hoursText + minutesText); // hours and minutes

					// For example 0 hours 45 gives "Hourly (45m)", 2 hours 0 gives "Hourly (2h)"
					// and 0 hours 0 gives "Hourly (0m)".
					hourlyLabel.setText((!summary.isEmpty()) ? "Hourly (" + summary + ")" : "Hourly (0m)");
				}

				dimOverlay.setVisibility(View.GONE);
				try
				{
					popup.dismiss();
				} catch (Exception e)
				{
				}

				// A quote is asked for in either mode once Done is tapped.
				requestQuote(true, false);
			}
		});

		popup.setFocusable(true);

		// Get the location of the anchor view to position the popup below it
		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);
		int xOffset = 0; // Adjust horizontal offset (0 for same horizontal position)
		// With TOP gravity the y offset is measured from the top of the screen, so the popup opens
		// just below the anchor row.
		int yOffset = location[1] + anchorView.getHeight(); // Position below the anchor

		// Show the popup at the top-center of the screen
		popup.showAtLocation(anchorView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, xOffset, yOffset);

		// Hide the dim overlay when the popup is dismissed
		popup.setOnDismissListener(dismissListener);

		dimOverlay.setVisibility(View.VISIBLE);
	}

	/**
	 * Popup for the provider fields row and the general notes field; Done keeps the notes in
	 * lastError, which buildBookingRequest sends as the user comments.
	 */
	public void showOtherFieldsPopup(final View anchorView)
	{
		LayoutInflater inflater = getLayoutInflater();
		View popupView = inflater.inflate(R.layout.other_fields_popup, null);

		PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

		// Find the popup's views
		Button done = (Button) popupView.findViewById(R.id.btnPopupDone);
		LinearLayout llProviderFields = (LinearLayout) popupView.findViewById(R.id.llProviderField);
		llProviderFields.setOnClickListener(fieldsClickListener);
		LinearLayout llGeneralNotesFields = (LinearLayout) popupView.findViewById(R.id.llGeneralNotesField);
		TextView tvTitle = (TextView) popupView.findViewById(R.id.tvProviderFieldTitle);
		TextView tvTitle1 = (TextView) popupView.findViewById(R.id.tvTitle);

		EditText etNotes = ((EditText) popupView.findViewById(R.id.etGeneralNotes));
		// The notes field starts with the text kept from the last Done.
		etNotes.setText(lastError);

		try
		{
			// General notes mode 1 shows the notes field; a failure reading the settings is logged
			// and leaves the field as the layout has it.
			if (sessionManager.getCompanySettings().getGeneralNotesMode() == 1)
			{
				llGeneralNotesFields.setVisibility(LinearLayout.VISIBLE);
			}
		} catch (Exception e)
		{
			AppUtils.logError(e);
		}
		if (extraItems != null && !extraItems.isEmpty())
			tvTitle1.setText(this.getActivity().getResources().getString(R.string.other));

		if (bookingDraft.getNotes() != null && !bookingDraft.getNotes().isEmpty())
			tvTitle.setText(bookingDraft.getNotes());

		// updateStopVisibility refills rideFields from extraItems and then decides whether the
		// provider fields row shows.
		updateStopVisibility(llProviderFields);

		done.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				lastError = etNotes.getText().toString();
				dimOverlay.setVisibility(View.GONE);
				try
				{
					popup.dismiss();
				} catch (Exception e)
				{
				}
			}
		});

		popup.setFocusable(true);

		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);

		// Show the popup centered on the screen
		popup.showAtLocation(this.anchorView, Gravity.CENTER, 0, getActivity().getWindow().getAttributes().height / 6);

		// Hide the dim overlay when the popup is dismissed
		popup.setOnDismissListener(dismissListener);

		dimOverlay.setVisibility(View.VISIBLE);
	}

	/**
	 * Popup to edit the passenger's name, count and, for trip index 1, the booker profile; Done
	 * stores the name and count only when both names are filled in.
	 */
	public void showPassengerPopup(final View anchorView)
	{
		LayoutInflater inflater = getLayoutInflater();
		View popupView = inflater.inflate(R.layout.passenger_name_popup, null);

		final PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		Button done = (Button) popupView.findViewById(R.id.btnPopupDone);
		final EditText etFirstName = (EditText) popupView.findViewById(R.id.etPassengerFirstName);
		final EditText etLastName = (EditText) popupView.findViewById(R.id.etPassengerLastName);
		final LinearLayout llpnc = (LinearLayout) popupView.findViewById(R.id.llBookerProfile);
		final LinearLayout llvt = (LinearLayout) popupView.findViewById(R.id.llNumberOfPassengers);
		final TextView tvvt = (TextView) popupView.findViewById(R.id.tvNumberOfPassengers);
		final EditText etpc = (EditText) popupView.findViewById(R.id.etNumberOfPassengers);
		final TextView vnoph = (TextView) popupView.findViewById(R.id.tvNOPHint);
		// The count field starts with the current passenger count.
		etpc.setText(String.valueOf(passengerCount));
		etpc.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				try
				{
					if (s.length() > 0)
					{
						int value = Integer.parseInt(s.toString());
						// The hint turns orange when the typed count is outside minPassengers to
						// the vehicle's version; text that fails to parse leaves it grey.
						if (value >= minPassengers && value <= selectedVehicle.version)
							vnoph.setTextColor(getResources().getColor(R.color.light_gray));
						else
							vnoph.setTextColor(getResources().getColor(R.color.orange));
					} else
						vnoph.setTextColor(getResources().getColor(R.color.orange));
				} catch (Exception e)
				{
					vnoph.setTextColor(getResources().getColor(R.color.light_gray));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
			}

			@Override
			public void afterTextChanged(Editable arg0)
			{
			}
		});
		// The count row shows only when the draft's passenger mode is nonzero.
		showPassengerCount(llvt, tvvt, etpc);
		vnoph.setText("Number of Passengers for " + selectedVehicle.getCode() + " must be from 1 to " + selectedVehicle.version);

		final MySpinner spinner = (MySpinner) popupView.findViewById(R.id.spinnerBookerProfile);

		// summaryAdapter is built only when AppUtils.selectedTripIndex is 1, the same case that
		// makes the profile row visible below.
		spinner.setAdapter(summaryAdapter);

		spinner.setSelected(false);
		// false applies the stored position without animation.
		spinner.setSelection(passengerSelection, false);
		spinner.setOnItemSelectedListener(new ProfileSpinnerListener(this, etFirstName, etLastName));

		if (AppUtils.selectedTripIndex == 1)
		{
			llpnc.setVisibility(LinearLayout.VISIBLE);
		}

		// passengerName holds "first;last". ";" and the empty string are not split. Any other value
		// must contain a ';', or names[1] is out of range; an empty last name gives an empty
		// names[1].
		if (passengerName.equals(";"))
		{
			etFirstName.setText("");
			etLastName.setText("");
		} else
		{
			String[] names = passengerName.split(";", -1);
			etFirstName.setText(names[0]);
			etLastName.setText(names[1]);
		}

		done.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (etFirstName.getText().toString().isEmpty())
				{
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_first_name), null);
				} else if (etLastName.getText().toString().isEmpty())
				{
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_last_name), null);
				} else
				{
					passengerNameText.setText(etFirstName.getText().toString() + " " + etLastName.getText().toString());
					passengerName = etFirstName.getText().toString() + ";" + etLastName.getText().toString();

					// An empty count gives 0, which validation rejects when passenger counts
					// apply.
					passengerCount = (!etpc.getText().toString().trim().isEmpty()) ? Integer.parseInt(etpc.getText().toString()) : 0;
					passengerCountLabel.setText(getString(R.string.number_of_passengers)+" ("+passengerCount+")");
					dimOverlay.setVisibility(View.GONE);
					try
					{
						popup.dismiss();
					} catch (Exception e)
					{
					}
				}
			}
		});

		popup.setFocusable(true);

		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);
		int xOffset = 0; // Adjust horizontal offset
		int yOffset = location[1] + anchorView.getHeight(); // Position below the anchor

		popup.showAtLocation(anchorView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, xOffset, yOffset);

		popup.setOnDismissListener(dismissListener);

		dimOverlay.setVisibility(View.VISIBLE);
	}

	String								passengerName			= "";

	/**
	 * Shows the booked reservation with options to email a confirmation and add a calendar event;
	 * OK then leaves this screen once no email or calendar step is still pending.
	 */
	public void showConfirmationPopup(final View anchorView)
	{
		LayoutInflater inflater = getLayoutInflater();
		View popupView = inflater.inflate(R.layout.reservation_confirmation_popup, null);

		// The true argument makes the popup focusable, so a tap outside dismisses it.
		final PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

		TextView tvConfirmationNumber = (TextView) popupView.findViewById(R.id.tvConfirmationResNumber);
		TextView tvConfirmationPassengerName = (TextView) popupView.findViewById(R.id.tvConfirmationPassengerName);
		TextView tvConfirmationPickupTime = (TextView) popupView.findViewById(R.id.tvConfirmationPickupTime);
		TextView tvConfirmationPickupLocation = (TextView) popupView.findViewById(R.id.tvConfirmationPickupLocation);
		TextView tvConfirmationDropoffLocation = (TextView) popupView.findViewById(R.id.tvConfirmationDropoffLocation);
		TextView tvConfirmationVehicleType = (TextView) popupView.findViewById(R.id.tvConfirmationVehicleType);

		final CheckBox cbEmailConfirmation = (CheckBox) popupView.findViewById(R.id.cbEmailConfirmation);
		final CheckBox cbAddToCalendar = (CheckBox) popupView.findViewById(R.id.cbAddToCalendar);
		Button ok = (Button) popupView.findViewById(R.id.btnConfirmationOk);

		ok.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dismiss listener is cleared first, so dismissing below does not run this
				// handler again.
				popup.setOnDismissListener(null);
				try
				{
					if (cbEmailConfirmation.isChecked())
					{
						// confirmed stays true until the email result arrives, and that callback
						// then leaves the screen unless the calendar screen is open.
						confirmed = true;

						NameParts np = new NameParts();
						// The four name parts carry the key constant, the customer id, the
						// reservation number and the user's email.
						np.first = "YOUR_API_KEY";
						np.middle = customerId;
						np.last = reservationInfo.getName();
						np.suffix = sessionManager.getUser().getEmailAddress();

						rideServiceClient.sendEmailConfirmation(getActivity(), new RideServiceClient.ResultCallback()
						{

							@Override
							public void onResult(ApiResponse response)
							{
								if (response != null && response.getStatusCode() == 999)
								{
									AppUtils.showToast(getActivity(), "Email confirmation sent");
								} else
								{
									AppUtils.showToast(getActivity(), "Email confirmation failed");
								}
								confirmed = false;
								// When the calendar screen is open, onActivityResult leaves the
								// screen instead.
								if (!cancelled)
								{
									Intent i = null;
									if (reservationInfo.isActive())
									{
										i = new Intent(getActivity(), LocateMyDriverOnMapActivity.class);
										i.putExtra("RES_NO", reservationInfo.getName());
										i.putExtra("FromBookRide", true);
									} else
									{
										i = new Intent(getActivity(), MyActiveRidesActivity.class);
									}
									startActivity(i);
									getActivity().finish();
								}
							}
						}, np);
					}
				} catch (Exception e)
				{
					AppUtils.logError(e);
				}

				try
				{
					if (cbAddToCalendar.isChecked())
					{
						// cancelled stays true until the calendar screen returns with request code
						// 1111.
						cancelled = true;

						// Calculate the duration of the event
						long eventDurationMillis;
						// Ride type 1 uses the hourly minutes times 60 as seconds; others use the
						// route estimate with at least 3600 seconds, so 1200 seconds becomes 3600.
						if (bookingRequest.getStatusMessage().getRideTypeRequested() == 1)
							eventDurationMillis = bookingRequest.getStatusMessage().getHourlyRideMinutesRequested() * 60;
						else
							eventDurationMillis = Math.max(bookingRequest.getStatusMessage().getRouteEstimateDurationSeconds(), (1 * 60 * 60));

						Calendar.getInstance();
						Intent calIntent = new Intent(Intent.ACTION_EDIT);
						calIntent.setType("vnd.android.cursor.item/event");
						calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, bookingRequest.getStatusMessage().getPickupDateTime().getTime());
						calIntent.putExtra(CalendarContract.Events.ALL_DAY, false);
						// The end is the start plus the seconds times 1000, so a 90-minute hourly
						// ride ends 5,400,000 ms after the pickup.
						calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, bookingRequest.getStatusMessage().getPickupDateTime().getTime() + (eventDurationMillis * 1000)); // end time in milliseconds
						calIntent.putExtra(CalendarContract.Events.TITLE, sessionManager.getCompanyName() + " - Res#" + reservationInfo.getName());

						// Started from the fragment, so the result comes back to this fragment's
						// onActivityResult with 1111.
						startActivityForResult(calIntent, 1111);
					}
				} catch (Exception e)
				{
					AppUtils.logError(e);
				}

				dimOverlay.setVisibility(View.GONE);
				try
				{
					popup.dismiss();
				} catch (Exception e)
				{
				}

				// With no email or calendar step pending, the screen is left at once: an active
				// reservation opens the driver map with its number, any other the active rides
				// list.
				if (!cancelled && !confirmed)
				{
					Intent i = null;
					if (reservationInfo.isActive())
					{
						i = new Intent(getActivity(), LocateMyDriverOnMapActivity.class);
						i.putExtra("RES_NO", reservationInfo.getName());
						i.putExtra("FromBookRide", true);
						startActivity(i);
					} else
					{
						i = new Intent(getActivity(), MyActiveRidesActivity.class);
						startActivity(i);
					}
					getActivity().finish();

				}
			}
		});

		// The reservation number from the server response.
		tvConfirmationNumber.setText(reservationInfo.getName());
		tvConfirmationPassengerName.setText(bookingRequest.getStatusMessage().getPassengerFirstName() + " " + bookingRequest.getStatusMessage().getPassengerLastName());
		// The pickup time as sent in the request, in the same format as the pickup time row.
		tvConfirmationPickupTime.setText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(bookingRequest.getStatusMessage().getPickupDateTime()));

		LocationRecord startloc = bookingRequest.getStatusMessage().getPickup();
		// Both ends are shown as street addresses, built from their address parts.
		tvConfirmationPickupLocation.setText(LocationRecord.formatAddress(startloc.getLandmarkName(), startloc.getBuildingNumber(), startloc.getStreetName(), startloc.getCity(), startloc.getStateProvince(), startloc.getPostalCode()));

		LocationRecord endloc = bookingRequest.getStatusMessage().getDropoff();
		tvConfirmationDropoffLocation.setText(LocationRecord.formatAddress(endloc.getLandmarkName(), endloc.getBuildingNumber(), endloc.getStreetName(), endloc.getCity(), endloc.getStateProvince(), endloc.getPostalCode()));

		// The vehicle type is shown by its code looked up from the requested name.
		tvConfirmationVehicleType.setText(AppUtils.getCodeForName(vehicleTypes, bookingRequest.getStatusMessage().getVehicleTypeRequested()));

		popup.setFocusable(true);

		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);

		// Offset down by half of the window's height attribute.
		popup.showAtLocation(anchorView, Gravity.CENTER, 0, this.getActivity().getWindow().getAttributes().height / 2);

		popup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				// Dismissing the popup by tapping outside still runs the OK handler, so the email,
				// calendar and navigation choices apply either way. The OK handler clears this
				// listener before it dismisses the popup, so this runs at most once.
				ok.performClick();
				dimOverlay.setVisibility(View.GONE);
			}
		});

		// The overlay is hidden again by the OK handler or the dismiss listener.
		dimOverlay.setVisibility(View.VISIBLE);
	}

	boolean							confirmed			= false;
	boolean							cancelled			= false;

    private TextView healthSurveyText = null;

    /**
     * Callback that receives a row view and the vehicle type it shows.
     */
    public interface AnswerListener {
        void onAnswerChosen(View v, Record vi);
    }

    /**
     * Popup with a vehicle type's details: the version field as the passenger count and the
     * priority field as the bag count, each shown only when above 1, plus its image and
     * description.
     */
    public void showVehiclePopup(View v, Record vehicle) {

        View popupView = getLayoutInflater().inflate(R.layout.vehicle_info_popup, null);
        PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true); //-1 stands for match_parent, -2 means wrap_content.

        TextView tvMaxPassengers = popupView.findViewById(R.id.tvMaxPassengers);
        TextView tvMaxBags = popupView.findViewById(R.id.tvMaxBags);
        TextView tvDescription = popupView.findViewById(R.id.tvVehicleDescription);
        TextView tvVehicleType = popupView.findViewById(R.id.tvVehicleTypeTitle);
        ImageView ivMaxPassengersIcon = popupView.findViewById(R.id.ivPassengersLogo);
        ImageView ivMaxBagsIcon = popupView.findViewById(R.id.ivBagsLogo);
        ImageView view = popupView.findViewById(R.id.ivVehicle);
        Button btnPopupDone = popupView.findViewById(R.id.btnPopupDone);
        tvVehicleType.setText(vehicle.getCode());

        btnPopupDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    popupWindow.dismiss();
                } catch (Exception e) {

                }
                dimOverlay.setVisibility(View.GONE);
            }
        });

        if (vehicle.version > 1) {
            ivMaxPassengersIcon.setVisibility(View.VISIBLE);
            tvMaxPassengers.setVisibility(View.VISIBLE);
            tvMaxPassengers.setText(String.valueOf(vehicle.version));
        } else {
            ivMaxPassengersIcon.setVisibility(View.GONE);
            tvMaxPassengers.setVisibility(View.GONE);
            tvMaxPassengers.setText("");
        }

        if (vehicle.priority > 1) {
            ivMaxBagsIcon.setVisibility(View.VISIBLE);
            tvMaxBags.setVisibility(View.VISIBLE);
            tvMaxBags.setText(String.valueOf(vehicle.priority));
        } else {
            ivMaxBagsIcon.setVisibility(View.GONE);
            tvMaxBags.setVisibility(View.GONE);
            tvMaxBags.setText("");
        }

        byte[] vehicleType = vehicle.data;
        // The image comes from the record's bytes; a missing image hides the view, while bytes
        // that fail to decode leave it as the layout set it.
        if (vehicleType != null && vehicleType.length != 0) {
            Bitmap bmp = BitmapFactory.decodeByteArray(vehicleType, 0, vehicleType.length);
            if (bmp != null) {
                view.setVisibility(View.VISIBLE);
                view.setImageBitmap(Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), false));
            }
        } else {
            view.setVisibility(View.INVISIBLE);
        }

        tvDescription.setText(vehicle.getLabel());

        // Closes the popup window when touch outside.
        popupWindow.setFocusable(true);

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Shows the popup window.
        popupWindow.showAtLocation(v, Gravity.CENTER, 0, getActivity().getWindow().getAttributes().height / 6);
        popupWindow.setOnDismissListener(dismissListener);
        dimOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Only changes the text; scheduledTime itself is set by the callers.
     */
    protected void setScheduleText(String value) {
        bookRideTimeText.setText(value);
    }

    /**
     * Shows the dropoff text, asks for vehicles near the pickup and, when a pickup is shown, asks
     * for a quote.
     */
    protected void setDropoffText(String value) {
        dropoffText.setText(value);

        try {
            // A null pickup coordinate throws inside sendRideRequest and is passed to
            // AppUtils.ignoreError.
            sendRideRequest(pickupLocation.getCoordinate());
        } catch (Exception e) {
            AppUtils.ignoreError(e);
        }
        if (!pickupText.getText().toString().trim().isEmpty()) {
            // A dropoff shown as the company contact name, as geo type 3 is, gets no quote.
            if (!value.equals(sessionManager.getCompanySettings().getContactName())) {
                requestQuote(true, true);
            }
        }

    }

    /**
     * Sets the payment row to the card type name and the masked number of paymentInfo.
     */
    protected void setPassengersText(int cardopt) {
        paymentMethodText.setText(AppUtils.getCardTypeName(cardopt) + maskCardNumber(paymentInfo.getCreditCardNumber()));
    }

    /**
     * Asks for a quote for the current trip once both ends are chosen. With showProgress the rates
     * for all vehicles are requested and the list is reset to the selected vehicle; otherwise
     * rateListener shows the single rate.
     */
    protected void requestQuote(boolean showProgress, boolean isAirport) {

        // Built before the check below, so the summary line is rewritten even when no quote is
        // sent.
        ServiceOption tagValue = buildQuoteRequest();
        if ((pickupLocation.getGeoType() == -1) || (dropoffLocation.getGeoType() == -1))
            return;
        if (showProgress) {
            rideServiceClient.getRates(getActivity(), tagValue, new RideServiceClient.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    AppUtils.vehicleTypeAdapter.clearVehicleTypes();
                    AppUtils.vehicleTypeAdapter.addVehicleType(selectedVehicle);
                }
            });
        } else {
            rideServiceClient.getRate(getActivity(), rateListener, tagValue);
        }
    }

    /**
     * Shows the pickup text, asks for vehicles near it and, when a dropoff is shown, asks for a
     * quote.
     */
    protected void setPickupText(String value) {
        pickupText.setText(value);
        try {
            sendRideRequest(pickupLocation.getCoordinate());
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        // The blank placeholder string is removed first, so a dropoff row that shows only it
        // counts as empty.
        if (!dropoffText.getText().toString().replace(getString(R.string.blank), "").isEmpty()) {
            requestQuote(true, false);
        }
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        setHasOptionsMenu(false);
        getActivity().setTitle(R.string.book_ride);
        // Registered first, so results from the activity's child screens reach this fragment.
        this.registerActivityListeners();

        // The customer id is stored under "SESSION_TOKEN" in the preferences file named
        // "PREFS_FILE" followed by the app name.
        this.customerId = getActivity()
                .getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0)
                .getString("SESSION_TOKEN", "");

        this.paymentCards = new ArrayList<>();

        // When AppUtils.isLoggedIn is true, the change password screen opens over this one.
        if (AppUtils.isLoggedIn) {
            startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
        }

        // The saved cards arrive later in savedPaymentsCallback, which selects the default card.
        this.rideServiceClient.fetchUserPaymentMethods(getActivity(), savedPaymentsCallback, "YOUR_CLIENT_KEY", customerId, true);

        LinkInfo linkInfo = new LinkInfo();
        linkInfo.setName("YOUR_CLIENT_KEY");
        linkInfo.setTotal(AppUtils.selectedTripIndex);
        linkInfo.setUrl(customerId);

        this.rideServiceClient.getUpcomingRideDetail(getActivity(), upcomingCallback, linkInfo, "YOUR_CLIENT_KEY", customerId);

        Calendar calendar = Calendar.getInstance();
        // The default pickup is now plus the session lead minutes plus 5.
        this.scheduledTime = buildPickupTime(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));

        setScheduleText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(scheduledTime.getTime()));
        this.bookingOptions = this.sessionManager.getUser();
        // The passenger name starts as the signed-in user.
        passengerNameText.setText(this.bookingOptions.getFirstName() + " " + this.bookingOptions.getLastName());
        passengerName = this.bookingOptions.getFirstName() + ";" + this.bookingOptions.getLastName();
        // Default payment before any card loads: the credit card type with an empty card, so
        // validation asks for payment info if nothing else is chosen.
        this.paymentInfo = new PageLayout();
        paymentInfo.setPaymentMethodType(PaymentTypeLookup.getCreditCardId(getActivity()));
        paymentInfo.setPaymentMethodId(0);
        paymentInfo.setDefault(false);
        paymentInfo.setCreditCardType(AppUtils.getCardTypeCode("AmericanExpress"));
        paymentInfo.setCreditCardNumber("");
        paymentInfo.setCreditCardHolderName("");
        paymentInfo.setCreditCardExpYear(0);
        paymentInfo.setCreditCardExpMonth(0);
        paymentInfo.setCreditCardPostalCode("");

        String categoryValue = sessionManager.getDefaultVehicleId();
        vehicleTypes = sessionManager.getVehicleTypes();

        try {
            AppUtils.clearAirportData(vehicleTypes);
        } catch (Exception e) {
        }
        this.selectedVehicleId = categoryValue;

        // An empty or null stored type falls back to the first vehicle's name; an empty list
        // throws and leaves selectedVehicleId as the stored value.
        try {
            if (categoryValue == null || categoryValue.isEmpty())
                this.selectedVehicleId = this.vehicleTypes.get(0).getName();
        } catch (Exception e) {
        }
        String displayCategory = null;
        // A failed lookup leaves a blank Record so later code can read its fields.
        selectedVehicle = AppUtils.findAirportOption(vehicleTypes, this.selectedVehicleId);
        if (selectedVehicle == null)
            selectedVehicle = new Record();
        if (selectedVehicle.version != 0) {
            maxPassengers = selectedVehicle.version;
        }
        displayCategory = AppUtils.getCodeForName(vehicleTypes, this.selectedVehicleId);
        this.pickupLocation = AppUtils.createEmptySavedAddress();
        this.dropoffLocation = AppUtils.createEmptySavedAddress();

        try {
            this.scheduleMode = sessionManager.getScheduleMode();
        } catch (Exception e) {
            this.scheduleMode = 0;
        }

        // Mode 1 removes the time picker and marks the time as ASAP.
        if (scheduleMode == 1) {
            bookRideTimeLayout.setOnClickListener(null);
            asapIcon.setVisibility(View.GONE);
            bookRideTimeText.setText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(scheduledTime.getTime()) + " (ASAP)");
        }

        // The summaries below read the provider's settings
        bookingDraft = sessionManager.getCompanySettings();
        try {
            int rideMode = sessionManager.getPriceDisplayMode();
            switch (rideMode) {
                case 0:
                    rateTitleText.setText(getResources().getString(R.string.estimated_rate));
                    updateSummary();
                    break;
                case 1:
                    rateTitleText.setText(getResources().getString(R.string.estimated_total));
                    updateSummary();
                    break;
                case 2:
                    break;
                case 3:
                    rateTitleText.setText(getResources().getString(R.string.estimated_total));
                    estimateLayout.setVisibility(View.VISIBLE);
                    updateSummary();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        // Mode 2 hides the fare and the disclaimer.
        if (this.sessionManager.getPriceDisplayMode() == 2) {
            this.fareLayout.setVisibility(View.GONE);
            this.rateDisclaimerLayout.setVisibility(View.GONE);
        }
        try {
            Intent intent = getActivity().getIntent();
            // Missing extras make the first getString throw, and the outer catch then skips the
            // whole block.
            Bundle extras = intent.getExtras();
            try {
                extras.containsKey("isRideOnDemand");
            } catch (Exception ex) {
                AppUtils.logError(ex);
            }
            String addressText = extras.getString("addressString");

            try {
                // Both reads below assign pickupLocation, so the second one decides; parseAddress
                // is used only when a cast fails.
                this.pickupLocation = (LocationRecord) extras.get("pickupLocation");
            } catch (Exception e) {
                this.pickupLocation = parseAddress(addressText);
            }
            try {
                this.pickupLocation = (LocationRecord) extras.getSerializable("pickupLocation");
            } catch (Exception e) {
                this.pickupLocation = parseAddress(addressText);
            }

            // The text is shown only when the intent supplies one.
            if (addressText != null) {
                pickupText.setText(addressText);
            }
            String addressDropof = extras.getString("addressDropoffString");

            try {
                // The dropoff is replaced only when the intent carries one; parseAddress is used
                // only when the cast fails.
                if (extras.get("dropoffLocation") != null)
                    this.dropoffLocation = (LocationRecord) extras.get("dropoffLocation");
            } catch (Exception e) {
                if (dropoffLocation != null)
                    this.dropoffLocation = parseAddress(addressDropof);
            }

            boolean shared = extras.getBoolean("Shuttle/Share");
            // A shuttle ride from the intent takes its adult, child and bag counts as well.
            if (shared) {
                isShuttleOrShare = true;
                adultCount = extras.getInt("ADULTS");
                childCount = extras.getInt("CHILDREN");
                luggageCount = extras.getInt("BAGS");
            }

            if (addressDropof != null) {
                dropoffText.setText(addressDropof);
            }

            try {
                String vehicleType = extras.getString("vehicleType");
                // The intent's type name is looked up as a code; when no code is found the raw
                // value is kept.
                this.selectedVehicleId = AppUtils.findCodeByName(vehicleTypes, vehicleType);
                if (this.selectedVehicleId == "")
                    this.selectedVehicleId = vehicleType;
                selectedVehicle = AppUtils.findAirportOption(vehicleTypes, this.selectedVehicleId);
                if (selectedVehicle == null)
                    selectedVehicle = new Record();
                if (selectedVehicle.version != 0) {
                    maxPassengers = selectedVehicle.version;
                }
                displayCategory = AppUtils.getCodeForName(vehicleTypes, this.selectedVehicleId);
            } catch (Exception e) {
                AppUtils.logError(e);
            }
            this.note = extras.getString("vehicleNum");
            try {
                // ETAs passed in from the vehicle screen move the pickup time for the chosen
                // vehicle, as computeStopEtas would.
                if (extras.containsKey("listVehicleEtaItems")) {
                    vehicleEtaItems = (ArrayList<Destination>) extras.getSerializable("listVehicleEtaItems");
                    if (vehicleEtaItems != null && !vehicleEtaItems.isEmpty()) {
                        for (Destination eta : vehicleEtaItems) {
                            if (selectedVehicle.getCode().equals(eta.getPhone()) || selectedVehicle.getName().equals(eta.getPhone())) {
                                adjustPickupTime(eta);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppUtils.logError(e);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        // Replaces the shared adapter; tapping a row's info shows showVehiclePopup for that
        // vehicle.
        AppUtils.vehicleTypeAdapter = new VehicleTypeAdapter(getActivity(), new AnswerListener() {
            @Override
            public void onAnswerChosen(View v, Record vi) {
                showVehiclePopup(v, vi);
            }
        }, displayCategory, buildQuoteRequest(), vehicleEtaItems);
        // Fills the new adapter with every vehicle type and finds the position to scroll to.
        findSelectedIndex();
        listView.setAdapter(AppUtils.vehicleTypeAdapter);
        // Step 4 later replaces this listener with vehicleItemClickListener.
        listView.setOnItemClickListener(itemClickListener);
        listView.setBackgroundColor(getResources().getColor(R.color.very_light_gray));
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.gray)));
        listView.setDividerHeight(1);
        listView.setSelection(listSelection);
        AppUtils.vehicleTypeAdapter.selectedVehicleId = displayCategory;
        AppUtils.vehicleTypeAdapter.notifyDataSetChanged();
        // Read again from the session; the same object source as above.
        bookingDraft = sessionManager.getCompanySettings();

        try {
            couponLabel.setText(bookingDraft.couponText);
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
        // A nonzero sequence shows the passenger count, for example "(1)" after the label.
        if (bookingDraft.getSequence() != 0) {
            passengerCountLabel.setVisibility(View.VISIBLE);
            String passengers = getString(R.string.number_of_passengers);
            passengerCountLabel.setText(passengers + " (" + passengerCount + ")");
        } else {
            passengerCountLabel.setVisibility(View.GONE);
        }

        extraItems.addAll(sessionManager.getDrivers());
        if (extraItems != null && !extraItems.isEmpty()) {
            otherLabel.setText(getActivity().getResources().getString(R.string.other));
            // The hint starts with the draft's notes label or the provider field string, followed
            // by " (".
            notesText = (bookingDraft.getNotes() != null && bookingDraft.getNotes() != "" ?
                    bookingDraft.getNotes() : getString(R.string.provider_field)) + " (";
        }

        rideFields.clear();
        // Each field name is added with ", ", so two fields A and B give "<label> (A, B, ), "
        // before "Notes" when general notes mode is 1.
        for (Driver fieldInfo : this.extraItems) {
            notesText += fieldInfo.getFirstName() + ", ";
            addStopFromRoute(fieldInfo);
        }
        // With no fields the hint stays empty and may hold only "Notes".
        if (!notesText.isEmpty())
            notesText += "), ";
        if (sessionManager.getCompanySettings().getGeneralNotesMode() == 1)
            notesText += "Notes";
        notesView.setText(notesText);

        this.paymentMethods.addAll(sessionManager.getPayWithOptions());
        showAuthorizedWaitPanel();
        // Ascending priority, as in the other sorts of payment options.
        Collections.sort(paymentMethods, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return Float.compare(Integer.valueOf(((DisplayOption) lhs).getPriority()),
                        Integer.valueOf(((DisplayOption) rhs).getPriority()));
            }
        });
        try {
            // The highest-priority option becomes the default payment type; an empty list is
            // logged and keeps the credit card type.
            this.paymentInfo.setPaymentMethodType(this.paymentMethods.get(0).getQuantity());
        } catch (IndexOutOfBoundsException ex) {
            AppUtils.logError(ex);
        }
        // mode is 1 here, so only the step 1 layout is applied.
        updateStepViews(mode);

        // Trip index 1 lets the user book for someone else through the profile spinner in the
        // passenger popup.
        if (AppUtils.selectedTripIndex == 1) {
            passengerMode = 2;
            int selfColor, clientColor;
            spannableItems = new ArrayList<SpannableString>();

            selfColor = Color.parseColor("#236B8E");
            clientColor = Color.parseColor("#8B3A3A");

            String str = this.sessionManager.getUser().getFirstName() + " " + this.sessionManager.getUser().getLastName() + " " + "(Self)";
            SpannableString self1 = new SpannableString(str);
            self1.setSpan(new ForegroundColorSpan(selfColor), 0, str.length(), 0);
            SpannableString client1 = new SpannableString("New Passenger");
            client1.setSpan(new ForegroundColorSpan(clientColor), 0, "New Passenger".length(), 0);

            spannableItems.add(self1);
            spannableItems.add(client1);

            int clidx = 0;
            int blackColor = 0;
            if (AppUtils.tripList != null && AppUtils.tripList.size() > 0) {

                blackColor = getResources().getColor(R.color.black);

                for (int i = 0; i < AppUtils.tripList.size(); i++) {
                    String str2 = AppUtils.tripList.get(i).getFirstName() + " " + AppUtils.tripList.get(i).getLastName();
                    SpannableString cst = new SpannableString(str2);
                    cst.setSpan(new ForegroundColorSpan(blackColor), 0, str2.length(), 0);
                    spannableItems.add(cst);
                    clidx = i;
                }
            }
            final int lastClient = clidx;

            summaryAdapter = new ArrayAdapter<SpannableString>(getActivity(), android.R.layout.simple_list_item_1, spannableItems) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view.findViewById(android.R.id.text1);

                    if (position == lastClient + 1) {
                        tv.setTextColor(Color.parseColor("#236B8E"));
                    }
                    if (position == lastClient + 2) {
                        tv.setTextColor(Color.parseColor("#8B3A3A"));
                    }
                    // The first row is always drawn black.
                    if (position == 0) {
                        tv.setTextColor(Color.BLACK);
                    }
                    return view;
                }
            };
        }

        try {
            if (bookingDraft.getServiceType().getCount() == 1 &&
                    bookingDraft.getServiceType().getCode() != null &&
                    !bookingDraft.getServiceType().getCode().isEmpty() &&
                    bookingDraft.getServiceType().getDescription() != null) {
                bookingDraft.getServiceType().getDescription().isEmpty();
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        try {
            routeInfo = bookingDraft.getLocation();
            // A nonzero passScore turns the survey on; score 0 shows the alert now, and any other
            // score shows a banner that opens it on tap.
            if (routeInfo != null && routeInfo.passScore != 0) {
                if (routeInfo.score == 0) {
                    showHealthSurveyAlert(routeInfo);
                } else {
                    contentLayout.setVisibility(View.VISIBLE);
                    contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showHealthSurveyAlert(routeInfo);
                        }
                    });
                    if (!routeInfo.introText.isEmpty()) {
                        // The banner reads "<title> - <intro>" when there is an intro.
                        healthSurveyText.setText(routeInfo.title + " - " + routeInfo.introText);
                    }
                }
            }

        } catch (Exception e) {
            AppUtils.logError(e);
        }

    }

	/**
	 * Hourly length in minutes, capped at one day by parseTimeToMinutes.
	 */
	private int flowStep = 0;

	private RideServiceClient.ResultCallback responseListener = new RideServiceClient.ResultCallback() {
		@Override
		public void onResult(ApiResponse response) {
			if (BookRideFragment.this.getActivity() == null) {
				return;
			}
			if (response.getStatusCode() == 999 && response instanceof StatusResponse) {
				StatusResponse statusResponse = (StatusResponse) response;
			}
		}
	};

	/**
	 * Converts duration to minutes in flowStep; "2:30" gives 150, an empty duration 0, and more
	 * than 1440 is stored as 1440.
	 */
	protected void parseTimeToMinutes() {
		int hours = 0;
		int mins = 0;
		if (!duration.isEmpty()) {
			hours = Integer.parseInt(duration.split(":")[0]);
			mins = Integer.parseInt(duration.split(":")[1]);
		}
		int totalMinutes = (60 * hours) + mins;

		if (flowStep != totalMinutes) {

			// Cap at one day
			if (totalMinutes > 60 * 24) {
				flowStep = 60 * 24;
			} else {
				flowStep = totalMinutes;
			}
		}
	}

	/**
	 * Sets the address text of the stop row at index id and asks for a quote when pickup and
	 * dropoff are both shown.
	 */
	protected void setStopAddress(String addr, int id) {
		TextView hint = new TextView(getActivity());
		// hintViews must already hold an entry for this index, or get throws
		// IndexOutOfBoundsException.
		hint = hintViews.get(id); // get the previously added text view to the linear layout
		hint.setText(addr);

		if (pickupText.getText().toString().replace(getString(R.string.blank), "").isEmpty() == false
				&& dropoffText.getText().toString().replace(getString(R.string.blank), "").isEmpty() == false) {
			requestQuote(true, false);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Returning from the calendar event
		if (requestCode == 1111) {
			// The calendar step is over; when the email step is still pending, its callback leaves
			// the screen instead.
			cancelled = false;
			Intent intent = null;
			Log.e("Calendar Event", "Calendar Event return");
			if (confirmed) {
				// Do nothing here
			} else {
				// Same exit as the confirmation popup: an active reservation opens the driver map,
				// any other the active rides list.
				if (reservationInfo.isActive()) {
					intent = new Intent(getActivity(),
							LocateMyDriverOnMapActivity.class);
					intent.putExtra("RES_NO", reservationInfo.getName());
					intent.putExtra("FromBookRide", true);
				} else {
					intent = new Intent(getActivity(),
							MyActiveRidesActivity.class);
				}

				startActivity(intent);
				getActivity().finish();
			}

		}
	}

	/**
	 * Opens the location editor with the current values of the chosen row. Pickup uses request
	 * code 1001, dropoff 1002, and a new or existing stop 1003; all results go back to the
	 * activity.
	 */
	public void startLocationEditor(int id, int index, TextView sender) {

		Intent pickupDropoffIntent = null;
		Intent stopIntent = null;

		if (id == R.id.llPickupLocation) {

			pickupDropoffIntent = new Intent();
			pickupDropoffIntent.setClass(getActivity(),
					PickupDropoffLocationActivity.class);
			pickupDropoffIntent.putExtra("TYPE_MAP", 1100); // Pickup
			pickupDropoffIntent.putExtra("LANDMARK_NAME_ON_MAP",
					pickupLocation.getLandmarkName());
			pickupDropoffIntent.putExtra("TYPE_ADDRESS_ON_MAP",
					pickupLocation.getGeoType());
			pickupDropoffIntent.putExtra("STREET_ON_MAP",
					pickupLocation.getStreetName());
			pickupDropoffIntent.putExtra("BUILDING_NUMBER_ON_MAP",
					pickupLocation.getBuildingNumber());
			pickupDropoffIntent.putExtra("CITY_ON_MAP",
					pickupLocation.getCity());
			pickupDropoffIntent.putExtra("STATE_ON_MAP",
					pickupLocation.getStateProvince());
			pickupDropoffIntent.putExtra("POSTAL_CODE_ON_MAP",
					pickupLocation.getPostalCode());
			pickupDropoffIntent.putExtra("AIRPORT_NAME_ON_MAP",
					pickupLocation.getAirportName());
			pickupDropoffIntent.putExtra("AIRPORT_CODE_ON_MAP",
					pickupLocation.getAirportCode());
			pickupDropoffIntent.putExtra("AIRLINE_CODE_ON_MAP", pickupLocation.getAirlineCode());
			pickupDropoffIntent.putExtra("AIRLINE_NAME_ON_MAP", pickupLocation.getTerminal());
			pickupDropoffIntent.putExtra("FLIGHT_NUMBER_ON_MAP",
					pickupLocation.getFlightNumber());
			pickupDropoffIntent.putExtra("NOTES", pickupLocation.getAddressLine3());
			pickupDropoffIntent.putExtra("MEET_POINT", pickupLocation.getMeetPointCode());
			pickupDropoffIntent.putExtra("TYPE_SCREEN", 4000);
			pickupDropoffIntent.putExtra("COORDINATE",	pickupLocation.getCoordinate());
			// The editor is also told whether the ride is a shuttle ride.
			pickupDropoffIntent.putExtra("Shuttle/Share", this.isShuttleOrShare);
			pickupDropoffIntent.putExtra("COUNTRY_CODE",pickupLocation.getCountryCode());
			pickupDropoffIntent.putExtra("PICKUP_DATE_TIME", scheduledTime);

			getActivity().startActivityForResult(pickupDropoffIntent, 1001);

		} else if (id == R.id.llDropoffLocation) {

			pickupDropoffIntent = new Intent();
			pickupDropoffIntent.setClass(getActivity(),
					PickupDropoffLocationActivity.class);
			pickupDropoffIntent.putExtra("TYPE_MAP", 1101); // Dropoff
			pickupDropoffIntent.putExtra("LANDMARK_NAME_ON_MAP",
					dropoffLocation.getLandmarkName());
			pickupDropoffIntent.putExtra("TYPE_ADDRESS_ON_MAP",
					dropoffLocation.getGeoType());
			pickupDropoffIntent.putExtra("STREET_ON_MAP",
					dropoffLocation.getStreetName());
			pickupDropoffIntent.putExtra("BUILDING_NUMBER_ON_MAP",
					dropoffLocation.getBuildingNumber());
			pickupDropoffIntent.putExtra("CITY_ON_MAP",
					dropoffLocation.getCity());
			pickupDropoffIntent.putExtra("STATE_ON_MAP",
					dropoffLocation.getStateProvince());
			pickupDropoffIntent.putExtra("POSTAL_CODE_ON_MAP",
					dropoffLocation.getPostalCode());
			pickupDropoffIntent.putExtra("AIRPORT_NAME_ON_MAP",
					dropoffLocation.getAirportName());
			pickupDropoffIntent.putExtra("AIRPORT_CODE_ON_MAP",
					dropoffLocation.getAirportCode());
			pickupDropoffIntent.putExtra("AIRLINE_CODE_ON_MAP",
					dropoffLocation.getAirlineCode());
			pickupDropoffIntent.putExtra("AIRLINE_NAME_ON_MAP",
					dropoffLocation.getTerminal());
			pickupDropoffIntent.putExtra("FLIGHT_NUMBER_ON_MAP",
					dropoffLocation.getFlightNumber());
			pickupDropoffIntent.putExtra("NOTES",
					dropoffLocation.getAddressLine3());
			pickupDropoffIntent.putExtra("MEET_POINT",
					dropoffLocation.getMeetPointCode());
			pickupDropoffIntent.putExtra("TYPE_SCREEN", 4000);
			pickupDropoffIntent.putExtra("COORDINATE",	dropoffLocation.getCoordinate());
			pickupDropoffIntent.putExtra("Shuttle/Share", this.isShuttleOrShare);
			pickupDropoffIntent.putExtra("COUNTRY_CODE",	dropoffLocation.getCountryCode());
			pickupDropoffIntent.putExtra("PICKUP_DATE_TIME", scheduledTime);

			getActivity().startActivityForResult(pickupDropoffIntent, 1002);

		} else if (id == R.id.ivAddStop) {

			stopIntent = new Intent();
			stopIntent.setClass(getActivity(),
					PickupDropoffLocationActivity.class);
			stopIntent.putExtra("TYPE_MAP", 1003); // Stop
			stopIntent.putExtra("LANDMARK_NAME_ON_MAP", "");
			stopIntent.putExtra("TYPE_ADDRESS_ON_MAP", -1);
			stopIntent.putExtra("STREET_ON_MAP", "");
			stopIntent.putExtra("BUILDING_NUMBER_ON_MAP", "");
			stopIntent.putExtra("CITY_ON_MAP", "");
			stopIntent.putExtra("STATE_ON_MAP", "");
			stopIntent.putExtra("POSTAL_CODE_ON_MAP", "");
			stopIntent.putExtra("AIRPORT_NAME_ON_MAP", "");
			stopIntent.putExtra("AIRPORT_CODE_ON_MAP", "");
			stopIntent.putExtra("AIRLINE_CODE_ON_MAP", "");
			stopIntent.putExtra("AIRLINE_NAME_ON_MAP", "");
			stopIntent.putExtra("FLIGHT_NUMBER_ON_MAP", "");
			stopIntent.putExtra("TYPE_SCREEN", 4000);
			stopIntent.putExtra("NOTES", "");
			stopIntent.putExtra("MEET_POINT",  "");
			stopIntent.putExtra("COUNTRY_CODE",  "");
			stopIntent.putExtra("PICKUP_DATE_TIME", scheduledTime);

			getActivity()
					.startActivityForResult(stopIntent,	1003);

		} else {

			// index counts from 1, so stop number 2 opens stops.get(1).
			id = (index - 1);

			stopIntent = new Intent();
			stopIntent.setClass(getActivity(),
					PickupDropoffLocationActivity.class);
			stopIntent.putExtra("TYPE_MAP", 1003); // Stops
			stopIntent.putExtra("TYPE_ADDRESS_ON_MAP",
					stops.get(id).getGeoType());
			stopIntent.putExtra("LANDMARK_NAME_ON_MAP",
					stops.get(id).getLandmarkName());
			stopIntent.putExtra("STREET_ON_MAP",
					stops.get(id).getStreetName());
			stopIntent.putExtra("BUILDING_NUMBER_ON_MAP",
					stops.get(id).getBuildingNumber());
			stopIntent.putExtra("CITY_ON_MAP", stops
					.get(id).getCity());
			stopIntent.putExtra("STATE_ON_MAP", stops
					.get(id).getStateProvince());
			stopIntent.putExtra("POSTAL_CODE_ON_MAP",
					stops.get(id).getPostalCode());
			stopIntent.putExtra("AIRPORT_NAME_ON_MAP",
					stops.get(id).getAirportName());
			stopIntent.putExtra("AIRPORT_CODE_ON_MAP",
					stops.get(id).getAirportCode());
			stopIntent.putExtra("AIRLINE_CODE_ON_MAP",
					stops.get(id).getAirlineCode());
			stopIntent.putExtra("AIRLINE_NAME_ON_MAP",
					stops.get(id).getTerminal());
			stopIntent.putExtra("FLIGHT_NUMBER_ON_MAP",
					stops.get(id).getFlightNumber());
			stopIntent.putExtra("TYPE_SCREEN", 4000);
			// STOP_ID is read from a shared static that addStopRows overwrites on every pass. It
			// holds the number of the last stop row built, not necessarily the row that was tapped.
			stopIntent.putExtra("STOP_ID", AppConstants.selectedStopNumber);
			stopIntent.putExtra("NOTES", stops.get(id).getAddressLine3());
			stopIntent.putExtra("MEET_POINT", stops.get(id).getMeetPointCode());
			stopIntent.putExtra("COORDINATE", stops.get(id).getCoordinate());
			stopIntent.putExtra("COUNTRY_CODE", stops.get(id).getCountryCode());
			stopIntent.putExtra("PICKUP_DATE_TIME", scheduledTime);

			getActivity()
					.startActivityForResult(stopIntent,	1003);
		}
	}

	/**
	 * Builds one row per stop with view ids 0 to n-1, inserted right after the pickup row;
	 * hintViews must be empty first so its indices match the rows.
	 */
	public void addStopRows() {
		if (stops.size() > 0) {
			for (int i = 0; i < stops.size(); i++) {

				LinearLayout.LayoutParams paramLL = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				paramLL.setMargins(0, 1, 0, 0);

				LinearLayout stopMainLayout = new LinearLayout(getActivity());
				stopMainLayout.setLayoutParams(paramLL);
				stopMainLayout.setMinimumHeight(40);
				stopMainLayout
						.setBackgroundResource(R.drawable.white_button_press);
				stopMainLayout.setOrientation(LinearLayout.HORIZONTAL);
				stopMainLayout.setId(i);
				stopMainLayout.setPadding(5, 6, 0, 6);
				stopMainLayout.setBaselineAligned(true);
				// The row's id is the stop index that stopClickListener reads back.
				stopMainLayout.setOnClickListener(stopClickListener);

				LinearLayout.LayoutParams paramVH = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				paramVH.weight = 1.0f;

				LinearLayout textLayout = new LinearLayout(getActivity());
				textLayout.setLayoutParams(paramVH);
				textLayout.setOrientation(LinearLayout.VERTICAL);
				textLayout.setId(i);

				LinearLayout.LayoutParams textviewLAyoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				textviewLAyoutParams.setMargins(5, 4, 16, 0);

				TextView tv1 = new TextView(getActivity());
				tv1.setLayoutParams(textviewLAyoutParams);
				tv1.setGravity(Gravity.CENTER_VERTICAL);
				tv1.setText("Stop #" + (i + 1));
				tv1.setTextAppearance(getActivity(), R.style.StopStyle);
				tv1.setTextColor(Color.parseColor("#333333"));
				tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(R.dimen.default_text_size));
				tv1.setId(i);

				textLayout.addView(tv1);

				TextView tv2 = new TextView(getActivity());
				tv2.setLayoutParams(textviewLAyoutParams);
				tv2.setGravity(Gravity.CENTER_VERTICAL);
				tv2.setTextColor(getResources().getColor(R.color.purple));
				tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(R.dimen.text_size_location_data));
				tv2.setId(i);

				textLayout.addView(tv2);

				LinearLayout.LayoutParams pARROWLayout = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				pARROWLayout.gravity = Gravity.CENTER_VERTICAL;
				pARROWLayout.weight = 0.0f;

				ImageView ivArrow = new ImageView(getActivity());
				ivArrow.setLayoutParams(pARROWLayout);
				// Right padding of the arrow by screen size: small and normal 68, large 45, size 4
				// (extra large) 23, anything else 68.
				int padding = 45;
				switch (getResources().getConfiguration().screenLayout
						& Configuration.SCREENLAYOUT_SIZE_MASK) {
				case Configuration.SCREENLAYOUT_SIZE_SMALL:
					padding = 68;
					break;
				case Configuration.SCREENLAYOUT_SIZE_NORMAL:
					padding = 68;
					break;
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
					padding = 45;
					break;
				case 4:
					padding = 23;
					break;
				default:
					padding = 68;
					break;

				}
				ivArrow.setPadding(0, 7, padding, 7);
				ivArrow.setImageResource(R.drawable.arrow);
				ivArrow.setBaselineAlignBottom(true);

				stopMainLayout.addView(textLayout);
				stopMainLayout.addView(ivArrow);

				// After the loop finishes, this holds the 1-based number of the last stop built,
				// which is stops.size().
				AppConstants.selectedStopNumber = i + 1;
				hintViews.add(tv2);
				// Row i goes to child pickupIndex + 1 + i, so the stops follow the pickup row in
				// order.
				stopsContainer.addView(stopMainLayout, pickupIndex + 1 + i);
			}
		}

	}

	/**
	 * Rebuilds rideFields from extraItems with their default values, and shows the given container
	 * only when some field allows the current payment type.
	 */
	public void updateStopVisibility(LinearLayout stopContainer) {

		// Start by hiding the container
		stopContainer.setVisibility(View.GONE);

		// Reset to blank out the ride fields
		if (extraItems.size() > 0) {

			rideFields.clear();

			for (Driver stop : extraItems) {
				addStopFromRoute(stop);
				String sTotal = stop.getTotals();

				// Show the container when the item allows the current selection
				if (paymentInfo.getPaymentMethodType() != 0 ) {
					if (sTotal == null
							|| sTotal.contains(String
									.valueOf(paymentInfo.getPaymentMethodType()))) {
						stopContainer.setVisibility(View.VISIBLE);
					}
				}
			}

		} else {
			stopContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;

		this.googleMap.setMaxZoomPreference(15);
		this.googleMap.setMinZoomPreference(0);
		this.googleMap.getUiSettings().setRotateGesturesEnabled(false);

		// A granted permission sets busy first, so requestLocationUpdate below runs.
		checkLocationPermission();
		updateMyLocation();

		requestLocationUpdate();

        try {
            if(pickupMarker!=null) pickupMarker.remove();
            // Only a location with a coordinate gets a marker; the catch logs a null location.
            if(pickupLocation.getCoordinate()!=null){
            pickupMarker =
                    this.googleMap.addMarker(new MarkerOptions()
                    .title("Pickup")
                    .icon(AppUtils.getMarkerIcon(5000))

                    .position(new LatLng(
                            pickupLocation.getCoordinate().getLatitude(), pickupLocation.getCoordinate().getLongitude())));
            }
        }catch (Exception ex){AppUtils.logError(ex);}

        try {
            if(dropoffMarker!=null) dropoffMarker.remove();
            if(dropoffLocation.getCoordinate()!=null){
                dropoffMarker =
                        this.googleMap.addMarker(new MarkerOptions()
                                .title("Dropoff")
                                .icon(AppUtils.getMarkerIcon(5001))

                                .position(new LatLng(
                                        dropoffLocation.getCoordinate().getLatitude(), dropoffLocation.getCoordinate().getLongitude())));
            }
        }catch (Exception ex){AppUtils.logError(ex);}
	}

	/**
	 * The order of steps matters here. paymentInfo must be chosen from the cards before the
	 * payment label is set. If no card is marked selected, paymentInfo keeps its earlier value,
	 * and the loop below throws if that value is null.
	 */
	protected void bindRideDetails(BookingDetails result) {

		// The contact's first and last names fill the passenger row.
		passengerNameText.setText(
				result.getContact().getFirstName() +
				" " +
				result.getContact().getLastName());

		// passengerName stores the first and last name joined by ";", for example "Ann;Lee".
		passengerName = result.getContact().getFirstName() + ";" + result.getContact().getLastName();

		// The card list is replaced by the profile's cards.
		paymentCards = result.getRates();

		extraItems.clear();
		// The profile's services become the provider fields and are given default values below.
		extraItems.addAll(result.getServices());

		for (Driver stop : extraItems) {
			addStopFromRoute(stop);
		}

		AppUtils.getCodeForName(vehicleTypes, selectedVehicleId);

		if (paymentCards.isEmpty() == false) {
			for (PageLayout pl : paymentCards) {
				if (pl.isDefault()) {
					paymentInfo = pl;
					break;
				}
			}
		}

		paymentMethods.clear();
		// The profile's add-ons become the payment options.
		paymentMethods.addAll(result.getAddons());

		// sort payment methods in ascending order
		Collections.sort(paymentMethods, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				DisplayOption first = (DisplayOption) lhs;
				DisplayOption second = (DisplayOption) rhs;

				return Float
						.compare(first.getPriority(), second.getPriority());
			}
		});

		// The shared profile gets the same sorted list object, not a copy.
		AppUtils.currentProfile.setAddons(paymentMethods);

		// Same text rules as in savedPaymentsCallback.
		for (DisplayOption dp : paymentMethods) {
			if (dp.getQuantity() == paymentInfo.getPaymentMethodType()) {

				if (dp.isEnabled()) {
					if (dp.getCode().equalsIgnoreCase("Credit Card")) {
						paymentMethodText.setText(
								AppUtils.getCardTypeName(paymentInfo.getCreditCardType())
										+ maskCardNumber(paymentInfo.getCreditCardNumber()));
					} else {
						paymentMethodText.setText(dp.getCode());
					}
				} else {
					paymentMethodText.setText(PaymentTypeLookup
							.getPaymentTypeName(getActivity(), paymentInfo.getPaymentMethodType()));
				}

			}
		}
	}

    LinearLayout menuLogoLayout;
    TextView etaLabel;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both are shared instances used by every server call and settings read in this class.
        rideServiceClient = RideServiceClient.getInstance();
        sessionManager = SessionManager.getInstance(getActivity());
        // Inflated without a parent; anchorView is also the parent window of several popups.
        anchorView = inflater.inflate(R.layout.book_ride_workflow, null);
        AppUtils.selectedMenuItem = 0;

        AppUtils.setupHideKeyboardOnTouch(anchorView, getActivity());

        MyMapActivity.getInstance();
        // The custom action bar view must already be set on the activity, or getCustomView returns
        // null and this code throws.
        View actionBarLayout = ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar) actionBarLayout.getParent();
        parent.setPadding(0,0,0,0);
        // The toolbar's padding and content insets are removed so the custom view fills its width.
        parent.setContentInsetsAbsolute(0, 0);

        listView = anchorView.findViewById(android.R.id.list);
        upcomingTripLayout = anchorView.findViewById(R.id.rlUpcomingTripDetails);
        tripsLabelsLayout = anchorView.findViewById(R.id.llTripsLabels);
        upcomingTripLabel = anchorView.findViewById(R.id.tvUpcomingTripsLabel);
        nextTripDateTime = anchorView.findViewById(R.id.tvNextTripDateTime);
        upcomingDetails = anchorView.findViewById(R.id.vUpcomingTripsDivider);
        nextTripLocations = anchorView.findViewById(R.id.tvNextTripLocations);
        noUpcomingLabel = anchorView.findViewById(R.id.tvNoneUpcomingTrips);
        emptyText = anchorView.findViewById(R.id.tvServiceAreaMessage);

        upcomingTripCountText = anchorView.findViewById(R.id.tvNumberOfUpcomingTrips);
        upcomingTripCountText.setOnClickListener(activeRidesListener);

        menuLogoLayout = anchorView.findViewById(R.id.llMenuLogo);

        menuLogoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), CompanyInfoActivity.class));
                drawerLayout.closeDrawers();
            }
        });
        //view data from company
        menuLogo = anchorView.findViewById(R.id.ivMenuLogo);
        AppUtils.loadCompanyLogo(menuLogo);

        /* setting the menu list */
        drawerLayout = anchorView.findViewById(R.id.drawer_layout);
        menuList = anchorView.findViewById(R.id.lst_menu_items);

        AppUtils.NavMenuAdapter navMenuAdapter = new AppUtils.NavMenuAdapter(getActivity(), AppUtils.navMenuItems);
        menuList.setAdapter(navMenuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Menu choices are handled by AppUtils, which gets the drawer so it can close it.
                AppUtils.onNavMenuItemClick(getActivity(),position, drawerLayout );
            }
        });

        com.google.android.gms.location.places.Places.getGeoDataClient(getActivity(), null);
        com.google.android.gms.location.places.Places.getPlaceDetectionClient(getActivity(), null);
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        ((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        passengerNameText = anchorView.findViewById(R.id.tvPassengerName);

        bookRideTimeLayout = anchorView.findViewById(R.id.llBookRideTime);
        bookRideTimeLayout.setOnClickListener(bookRideTimeClickListener);
        bookRideTimeText  = anchorView.findViewById(R.id.tvBookRideTimeData);
        //ActionBar
        backButton = actionBarLayout.findViewById(R.id.btnMenu);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                    if(drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawers();
                    } else {
                        drawerLayout.openDrawer(Gravity.START);
                    }
            }
        });

        confirmButton = anchorView.findViewById(R.id.btnRequestPickup);
        confirmButton.setOnClickListener(requestPickupListener);

        couponLayout  = anchorView.findViewById(R.id.llPaymentInfo);
        couponLayout.setOnClickListener(paymentClickListener);
        paymentMethodText  = anchorView.findViewById(R.id.tvPaymentInfoData);
        couponLabel =  anchorView.findViewById(R.id.tvPointToPointRadioLabel);

        // The pickup row; it is also the position used for pickupIndex.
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

        // Stops start empty on every new view.
        stops = new ArrayList<>();
        hintViews = new ArrayList<>();

        // The refresh-stops button is held in a static field so other classes can reach it; it
        // points at the view from the most recent onCreateView.
        refreshStopsButton = anchorView.findViewById(R.id.btn);
        refreshStopsButton.setOnClickListener(refreshStopsClick);

        mainLayout = anchorView.findViewById(R.id.llMain);

        driverLayout = anchorView.findViewById(R.id.llPassengerName);
        driverLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                showPassengerPopup(v);
            }
        });

        // Placeholder until onActivityCreated loads the company settings.
        bookingDraft = new Booking();
        extraItems = new ArrayList<>();

        authorizedWaitLayout = anchorView.findViewById(R.id.llAuthorizedWaitTime);

        authorizedWaitTitle = anchorView.findViewById(R.id.tvAuthorizedWaitTimeTitle);
        authorizedWaitInput = anchorView.findViewById(R.id.etAuthorizedWaitTimeDataInteger);
        LinearLayout rideInfoLayout = anchorView.findViewById(R.id.llMap);
        closeIcon = anchorView.findViewById(R.id.ivXIcon);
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
        // Read after stopsContainer is bound; stop rows are later inserted after this index.
        pickupIndex = stopsContainer.indexOfChild(confirmContainer);

        dimOverlay = anchorView.findViewById(R.id.vPopupMask);

        durationValue =  anchorView.findViewById(R.id.tvRatePerHourPrice);

        elapsedLayout = anchorView.findViewById(R.id.rlMinimumTime);

        contentLayout = anchorView.findViewById(R.id.rlHealthSurveyBanner);
        healthSurveyText = anchorView.findViewById(R.id.tvHealthSurveyBannerText);
        elapsedValue =  anchorView.findViewById(R.id.tvMinimumTime);

        // Find the TextViews by their IDs
        passengerCountLabel =  anchorView.findViewById(R.id.tvNumberOfPassengersHint);
        notesView =  anchorView.findViewById(R.id.tvOtherHint);
        otherLabel = anchorView.findViewById(R.id.tvOtherLabel);

        etaLabel = actionBarLayout.findViewById(R.id.tvProviderPhoneNumber);
        etaLabel.setText(sessionManager.getCompanyPhone());
        etaLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call AppUtils to show the dialog
                AppUtils.showCallDialog(getActivity(), sessionManager.getCompanyName(), sessionManager.getCompanyPhone());
            }
        });

        actionBarLogo = actionBarLayout.findViewById(R.id.ivActionBarLogo);

        //view data from company
        AppUtils.loadCompanyLogo(actionBarLogo);

        totalLabel = anchorView.findViewById(R.id.tvSeeOtherRates);
        totalLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The other rates screen opens only once every location is set.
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

        pointToPointLayout = anchorView.findViewById(R.id.llPointToPoint);

        pointToPointRadio = anchorView.findViewById(R.id.rbPointToPoint);

        // Set the radio button's checked state based on durationMode
        if (!durationMode) {
            pointToPointRadio.setChecked(true); // Set to checked if durationMode is false
        }

        hourlyLayout = anchorView.findViewById(R.id.llHourly);
        hourlyLayout.setOnClickListener(cardClickListener);

        hourlyRadio = anchorView.findViewById(R.id.rbHourly);
        hourlyLabel = anchorView.findViewById(R.id.tvHourly); // Label for hourly layout

        // When pointToPoint layout is clicked

        pointToPointLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (durationMode) {
                    durationMode = false; // Deactivate duration mode
                    updateSummary();
                    pointToPointRadio.setChecked(true); // Explicitly set radio to checked state
                    hourlyRadio.setChecked(false); // Ensure hourlyRadio is unchecked
                    hourlyLabel.setText("Hourly");
                    requestQuote(true, false);
                }
            }
        });

        return anchorView;
    }

	/**
	 * Builds the booking request from the form's current values; the route estimates are included
	 * once a route has been parsed.
	 */
	public BookingRecord buildBookingRequest() {
        BookingRecord bookingRequest = new BookingRecord();
		bookingRequest.setApiKey("YOUR_API_KEY");
		bookingRequest.setCustomerId(customerId);
        Reservation s = new Reservation();
		// The shown name is split on spaces: "Ann Lee" gives Ann and Lee, "Ann Marie Lee" gives
		// Ann and Marie, and a single word leaves the last name unset and logs the error.
		s.setPassengerFirstName(passengerNameText.getText().toString().trim().split(" ")[0]);
		try {
			s.setPassengerLastName(passengerNameText.getText().toString().trim().split(" ")[1]);
		} catch (Exception e2) {
			AppUtils.logError(e2);
		}
		// A shuttle ride requests vehicle type "1" instead of the selected name.
		s.setVehicleTypeRequested(isShuttleOrShare ? "1" : selectedVehicleId);
		// The chosen pickup time, unlike buildQuoteRequest, which always sends the current time.
		s.setPickupDateTime(scheduledTime.getTime()); // Date + Time, Ride Pickup Time
        s.setPickup(pickupLocation);
		s.setDropoff(dropoffLocation);
		s.setLocations(stops);
        s.setPaymentMethod(paymentInfo.getPaymentMethodType());
        s.setCreditCardExpMonth(paymentInfo.getCreditCardExpMonth());
        s.setCreditCardExpYear(paymentInfo.getCreditCardExpYear());
        s.setCreditCardHolderName(paymentInfo.getCreditCardHolderName());
        s.setCreditCardNo(paymentInfo.getCreditCardNumber());
        // The security code is always sent as "0".
        s.setCreditCardSecurityCode("0");
        s.setCreditCardType(paymentInfo.getCreditCardType());
        s.setExtraFields(rideFields);
		s.setNumberOfPassengers(passengerCount);
        s.setCreditCardPostalCode(paymentInfo.getCreditCardPostalCode());
		s.setNumberOfAdults(adultCount);
		s.setNumberOfChildren(childCount);
		s.setNumberOfBags(luggageCount);
		s.setShuttleShareRide(isShuttleOrShare);
		if (!calendarEventId.isEmpty()) {
			String[] split =  calendarEventId.split(",");
			String id = split[0].replaceAll("\\D", "");
			String calendarId = split[1].replaceAll("\\D", "");
			Integer.parseInt(id);
			Integer.parseInt(calendarId);
		}
		// Distance in meters and duration in seconds from the parsed route, when exactly three
		// items were parsed.
		if (pendingItems != null && pendingItems.size() == 3) {
			s.setRouteEstimateDistanceMeters((Integer) pendingItems.get(1));
			s.setRouteEstimateDurationSeconds((Integer) pendingItems.get(2));
		}
		try {
			if (sessionManager.getDisplayMode() == 0) {
				s.setPreferredVehicleNo(note);
			}
		} catch (Exception e) {
			AppUtils.logError(e);
		}
		// The authorized wait minutes are sent only when the field is shown and filled.
		if (authorizedWaitInput.isShown()) {
			if (!authorizedWaitInput.getText().toString().equals(""))
				s.setAuthorizedWaitMinutes(Integer.valueOf(authorizedWaitInput.getText().toString()));
		}
		if(authorizedWaitSwitch.isShown()){
			s.setAuthorizedWait(authorizedWaitSwitch.isChecked());
		}
		s.setSelectedPassengerMode(passengerMode);
		// The profile id is sent whenever a profile is loaded.
		if (AppUtils.currentProfile != null) {
			s.setSelectedPassengerProfileId(AppUtils.currentProfile.getProfileId());
		}
		try {
			if (durationMode) {
				s.setRideTypeRequested(1);
				s.setPricingMethod(1);
				// "2:30" gives 150 minutes; an empty duration throws here and is logged, so the
				// ride type and pricing method stay unset.
				int min = Integer.parseInt(duration.split(":")[0]) * 60;
				min += Integer.parseInt(duration.split(":")[1]);
				s.setHourlyRideMinutesRequested(min);
			} else {
				s.setHourlyRideMinutesRequested(0);
				s.setRideTypeRequested(0);
				s.setPricingMethod(0);
			}
		} catch (Exception e) {
			AppUtils.logError(e);
		}
		// lastError holds the general notes from the other-fields popup.
		s.setUserComments(lastError);
		bookingRequest.setReservation(s);
		return bookingRequest;
	}

    /**
     * Stops the location polling timer so it no longer runs after the fragment is gone.
     */
    @Override
    public void onDestroy() {
		super.onDestroy();
		try {
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer = null;
			}
		} catch (Exception e) {
			AppUtils.logError(e);
		}
		// Flags the nav menu for a reload and resets the shared ride search, as a menu click does,
		// before the vehicle types are put back into the shared lists.
		AppUtils.reloadNavMenu = true;
		AppUtils.rideSearch = new AlternateLocationsComponent();
		AppUtils.clearAirportData(vehicleTypes);
	}

	/**
	 * Geocodes lastLocation on a worker thread and passes the first address to the callback as a
	 * LocationRecord, its display text and its point.
	 */
	public void geocodeCurrentLocation(final MyMapActivity.RideSelectionCallback callback) {
		new AsyncTask<Void, Void, List<Address>>() {
			private String addressText = "";

			@Override
			protected List<Address> doInBackground(Void... params) {

				List<Address> addressList = null;
				Geocoder geocoder;
				try {
					geocoder = new Geocoder(getActivity());
				} catch (Exception e) {
					AppUtils.logError(e);
					geocoder = new Geocoder(getContext());
				}
				try {
					/*
					 * Return 1 address.
					 */
					if(lastLocation!=null) {
						// One address is asked of the platform geocoder; an empty result falls
						// back to AppUtils.geocodeAddresses.
						addressList = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
						if (addressList == null || addressList.size() == 0) {
							addressList = AppUtils.geocodeAddresses(lastLocation.getLatitude(), lastLocation.getLongitude(), "", 0);
						}
					}
				} catch (Exception ignore) {
				}

				return addressList;
			}

			@Override
			public void onPostExecute(List<Address> addressList) {
				Address address = null;
				GeoPoint point = new GeoPoint();
				LocationRecord location = AppUtils.createEmptySavedAddress();
				if (addressList != null && addressList.size() > 0) {
					address = addressList.get(0);
					LatLng p = new LatLng(address.getLatitude(), address.getLongitude());
					point.setLatitude(p.latitude);
					point.setLongitude(p.longitude);
				}
				// Nothing is passed on when no address was found.
				if (callback != null && address != null) {
					// A missing street or house number makes the feature name the street, so the
					// formatted text has something to show.
					if ((address.getThoroughfare() == null && address.getFeatureName() != null)
							|| (address.getSubThoroughfare() == null && address.getFeatureName() != null)) {
						address.setThoroughfare(address.getFeatureName());
					}
					addressText = AppUtils.formatAddress(address);
					AppUtils.fillLocationFromAddress(location, address);
					try {
						// An empty formatted text falls back to the parts joined by hand.
						if (addressText.trim().equals("")) {
							addressText = address.getSubThoroughfare() + " " + address.getThoroughfare() + ", "
									+ address.getLocality() + ", " + address.getAdminArea() + " "
									+ address.getPostalCode() + " " + address.getCountryCode();
						}
					} catch (Exception ignore) {}
					callback.onRideSelected(location, addressText, point);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Builds a time from the given fields with seconds at zero, then adds the session lead minutes
	 * plus 5; 10:00 with a lead of 30 gives 10:35.
	 */
	public GregorianCalendar buildPickupTime(int y, int m, int d, int h, int mn) {
		GregorianCalendar pickuptime = new GregorianCalendar();
		pickuptime.clear();
		pickuptime.set(y, m, d, h, mn);
		pickuptime.add(Calendar.MINUTE, sessionManager.getLeadMinutes() + 5);
		return pickuptime;
	}
	/**
	 * Converts a 1-based month and a 12-hour time with an AM/PM tag into a calendar time: 3 PM
	 * becomes 15, 12 PM stays 12 and 12 AM becomes 0.
	 */
	public GregorianCalendar buildScheduledTime(int year, int month, int day, int hour, int minute, int ampm) {
		GregorianCalendar result = new GregorianCalendar();
		// clear() zeroes seconds and milliseconds, so the time has minute precision.
		result.clear();
		result.set(Calendar.YEAR, year);
		result.set(Calendar.MONTH, month - 1);
		result.set(Calendar.DAY_OF_MONTH, day);
		// did we select AM or PM?
		if (ampm == Calendar.PM) {
			if (hour != 12) {
				hour += 12;
			}
		} else {
			if (hour == 12) {
				hour = 0;
			}
		}
		result.set(Calendar.HOUR_OF_DAY, hour);
		result.set(Calendar.MINUTE, minute);
		return result;
	}

	@Override
	public String toString() {
		return "BookRideFragment";
	}
	/**
	 * Builds a quote request for the current trip with the pickup time set to now, and also
	 * rewrites the summary line.
	 */
	public ServiceOption buildQuoteRequest() {
        ServiceOption serviceOption = new ServiceOption();
		serviceOption.setName("YOUR_API_KEY");
		serviceOption.setDescription(customerId);
        Reservation reservationRequest = new Reservation();
		reservationRequest.setVehicleTypeRequested(selectedVehicleId);
		reservationRequest.setPickupDateTime(new Date()); // ride time will be ASAP
		reservationRequest.setPickup(pickupLocation);
		reservationRequest.setDropoff(dropoffLocation);
		reservationRequest.setLocations(stops);
		reservationRequest.setNumberOfAdults(adultCount);
		reservationRequest.setNumberOfChildren(childCount);
		reservationRequest.setNumberOfBags(luggageCount);
		reservationRequest.setShuttleShareRide(isShuttleOrShare);
		if(durationMode) {
			reservationRequest.setPricingMethod(1);
			int min = 0;
			// An empty duration sends 0 hourly minutes here rather than throwing.
			if (!duration.isEmpty()) {
				min += Integer.parseInt(duration.split(":")[0]) * 60;
				min += Integer.parseInt(duration.split(":")[1]);
			}
			reservationRequest.setHourlyRideMinutesRequested(min);
		} else {
			reservationRequest.setHourlyRideMinutesRequested(0);
			reservationRequest.setPricingMethod(0);
		}
		// Route estimates are added once a route has been parsed.
		if (pendingItems != null && pendingItems.size() == 3) {
			reservationRequest.setRouteEstimateDistanceMeters((Integer) pendingItems.get(1));
			reservationRequest.setRouteEstimateDurationSeconds((Integer) pendingItems.get(2));
		}
		updateSummary();
		serviceOption.setProvider(reservationRequest);
		return serviceOption;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch(item.getItemId()) {
			// The home button opens the navigation drawer, or closes it when it is already open.
			case android.R.id.home:  // Pressed the ActionBar Hamburger menu button
				if (!drawerLayout.isDrawerOpen(Gravity.START)) {
					// Show Navigation Drawer
					drawerLayout.openDrawer(Gravity.START);
				} else {
					// Hide Navigation Drawer
					drawerLayout.closeDrawers();
				}
				return true;
			case R.id.menu_bookRide:
				// The menu's book action runs the same checks and flow as the reserve button.
				saveReservation();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Parses the directions JSON into routes and route info on a worker thread, then draws the
	 * routes and a labelled marker at the middle of each.
	 */
	private class ParseRoutesTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

		// Parsing the data in non-ui thread
		@Override
		protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
			List<List<HashMap<String, String>>> routes = null;

			try {
				JSONObject jObject = new JSONObject(jsonData[0]);
				RouteParser parser = new RouteParser();
				routes = parser.parseRoutes(jObject);
				// pendingItems is replaced here on the worker thread; buildQuoteRequest and
				// buildBookingRequest read it on the main thread.
				pendingItems =  parser.parseRouteInfo(jObject);
				// Item 0 of the route info becomes the label drawn on the car marker.
				calendarEventId = (String) pendingItems.get(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return routes;
		}

		// Executes in UI thread, after the parsing process
		@Override
		protected void onPostExecute(List<List<HashMap<String, String>>> result) {
			PolylineOptions lineOptions = null;
			// The old route is removed even when the new parse produced nothing.
			if (routeLine != null) {
				routeLine.remove();
			}
			// Traversing through all the routes
			for (int i = 0; result != null && i < result.size(); i++) {
				ArrayList<LatLng> points = new ArrayList<LatLng>();
				lineOptions = new PolylineOptions();

				// Fetching i-th route
				List<HashMap<String, String>> path = result.get(i);

				// Fetching all the points in i-th route
				for (int j = 0; j < path.size(); j++) {
					HashMap<String, String> point = path.get(j);

					// Each point holds "lat" and "lng" as strings.
					double lat = Double.parseDouble(point.get("lat"));
					double lng = Double.parseDouble(point.get("lng"));
					LatLng position = new LatLng(lat, lng);
					points.add(position);
				}

				// Adding all the points in the route to LineOptions
				lineOptions.addAll(points);
				lineOptions.width(10);
				lineOptions.color(Color.BLUE);
				// The marker sits at the middle point of the route, index size / 2; with several
				// routes only the last one's marker remains.
				LatLng middlePoint = points.get(points.size() / 2);
				if (carMarker != null) {
					carMarker.remove();
				}
				carMarker = googleMap.addMarker(
						new MarkerOptions()
								.position(middlePoint)
								.icon(BitmapDescriptorFactory.fromBitmap(drawMarkerLabel(R.drawable.map_overlay, calendarEventId)))
								.zIndex(10)
				);
			}
			// Drawing polyline in the Google Map for the i-th route
			if(lineOptions != null) {
				// Only the last route's line options are drawn.
				routeLine = googleMap.addPolyline(lineOptions);
			}
			// false refits the camera, now including the car marker, without asking for the route
			// again.
			fitMapToMarkers(false);
		}
	}
	/**
	 * Lists survey questions with yes and no buttons when editable, and shows the submit button
	 * only when every answer matches the required one.
	 */
	public class SurveyQuestionAdapter extends BaseAdapter {

		Context context;
		Survey questions;
		public ArrayList<Integer> answers;
		LayoutInflater inflater;
		Button submitButton;
		boolean editable = false;
		public SurveyQuestionAdapter(Context context, Survey questions, Button submitButton, boolean editable) {
			this.context = this.context;
			this.questions = questions;
			this.submitButton = submitButton;
			this.answers = new ArrayList<Integer>();
			for (int i = 0; i < questions.questions.size(); i++) {
				// -999 marks a question as not yet answered, which matches no required answer.
				this.answers.add(-999);
			}
			this.editable = editable;
			inflater = LayoutInflater.from(context);
		}

		private void updateSubmitButton() {
			int counter = 0;
			for(int i = 0; i < questions.questions.size(); i++) {
				// Required answers: 2 accepts anything; otherwise the chosen answer must equal it,
				// 1 for yes and 0 for no.
				if(questions.questions.get(i).answer == 2){ // any answer
					counter++;
					continue;
				}
				else if(questions.questions.get(i).answer == answers.get(i)) {
					counter++;
				}
			}
			// All questions must pass for the submit button to show.
			if(counter == questions.questions.size()){
				submitButton.setVisibility(View.VISIBLE);
			}
			else {
				submitButton.setVisibility(View.GONE);
			}
		}
		@Override
		public int getCount() {
			return questions.questions.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, without reusing convertView.
			View vi = inflater.inflate(R.layout.health_survey_questions_item, null);
			TextView question = vi.findViewById(R.id.question);
			RadioButton yes = vi.findViewById(R.id.yes);
			RadioButton no = vi.findViewById(R.id.no);
			RadioGroup rbAnswers = vi.findViewById(R.id.rgAnswers);
			if(editable){
				rbAnswers.setVisibility(View.VISIBLE);
				// Yes stores 1 and no stores 0 for this question, and the submit button is checked
				// again.
				yes.setOnCheckedChangeListener((buttonView, isChecked) -> {
					if(isChecked){
						answers.set(position, 1);
					}
					updateSubmitButton();
				});
				no.setOnCheckedChangeListener((buttonView, isChecked) -> {
					if(isChecked){
						answers.set(position, 0);
					}
					updateSubmitButton();
				});
			}
			else{
				rbAnswers.setVisibility(View.GONE);
			}
			// Questions are numbered from 1.
			question.setText((position + 1) + ". " + questions.questions.get(position).text);
			return vi;
		}
	}

}
