package app.booking;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.adapters.PaymentMethodAdapter;
import app.config.AppConstants;
import app.ride.model.ExtraItem;
import app.ride.model.DisplayOption;
import app.ride.model.Booking;
import app.ride.model.Pricing;
import app.ride.model.Driver;
import app.ride.model.PageLayout;
import app.ride.model.Record;
import app.ride.model.LocationRecord;
import app.config.PaymentTypeLookup;
import app.ride.model.ApiResponse;
import app.ride.model.BookingDetails;
import app.ride.model.ContactDetails;
import app.ride.model.FareOption;
import app.ride.model.GeoPoint;
import app.ride.model.LineItem;
import app.ride.model.LinkItem;
import app.ride.model.PricingHolder;
import app.ride.model.Quote;
import app.ride.model.Reservation;
import app.ride.model.RideRequest;
import app.ride.model.Schedule;
import app.ride.model.ServiceOption;
import app.ride.model.Traveler;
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
import com.tornelix.gw.activity.GetRideFinalActionsActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.RideReviewActivity;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.PaymentInfoActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.gw.structs.Place;
import com.tornelix.gw.utils.MySpinner;
import com.tornelix.gw.utils.RideServiceClient.ResultCallback;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import org.json.JSONObject;

/**
 * The screen builds SimpleDateFormat instances with the pattern "MMM dd, yyyy hh:mm a" and the
 * default locale, which is the case the suppressed lint check reports; pickup times are shown and
 * re-shown in that one format.
 */
@SuppressLint("SimpleDateFormat")
public class RideEditFragment extends Fragment {
    /**
     * Static and shared across instances; the final-actions intent and the screen title both read
     * whatever value was stored last.
     * Static like lastRideStatus; it is overwritten from the intent extra each time the fragment
     * is created.
     */
    static String reservationNumber = "";
 /**
  * Filled from the USER_EMAIL intent extra in onActivityCreated, whatever its name suggests; the
  * receipt request sends it as the link item's description.
  */
 static String lastRideStatus = "";
 /**
  * Public and static, so it refers to the button of the most recently created view. A click runs
  * refreshStopsClick, which drops the stop at AppConstants.selectedStopNumber and rebuilds the
  * stop rows and markers from the shorter list.
  */
 public static Button refreshStopsButton;
 /**
  * Root of the inflated change_ride layout. It is kept so showOtherFieldsPopup can centre its
  * popup on the whole screen instead of on the row that was clicked.
  */
 private View contentView = null;
    /**
     * Created in onCreateView. moveCameraToCurrentLocation asks it for the device's last known
     * position, and only does so once location permission is held.
     */
    FusedLocationProviderClient locationClient;
    /**
     * Route drawn by ParseRouteTask. It is removed before a new route is added, so only the latest
     * route stays on the map.
     */
    Polyline routeLine;
    /**
     * pickupMarker is replaced whenever the pickup changes. endMarker serves two roles: the
     * current-location marker placed when a map loads, and the labelled midpoint marker of the
     * route. Each assignment replaces the reference, and the route task removes whichever marker
     * is current before adding its own.
     */
    Marker pickupMarker, endMarker;
    /**
     * dropoffMarker follows the dropoff location and, together with pickupMarker, must exist
     * before a route is fetched. dropMarker adds to the camera bounds only when it is set.
     */
    Marker dropoffMarker, dropMarker;
    /**
     * mapPrimary comes from the edit layout's map fragment and mapSecondary from the view
     * layout's. Markers, routes and zoom-to-fit moves go to mapSecondary when isOneWay is true and
     * to mapPrimary otherwise. Either field stays null until its map finishes loading.
     */
    private GoogleMap mapPrimary,mapSecondary;

    /**
     * SessionManager singleton assigned in onActivityCreated. It supplies the vehicle types,
     * drivers, pay-with options, company settings and price display mode used across the screen,
     * so nothing here can read it before that callback has run.
     */
    private SessionManager session = null;
 /**
  * Shared RideServiceClient. Most calls pass a ResultCallback that runs when the reply arrives;
  * the per-vehicle rate refresh passes null and gets no reply handling.
  */
 private RideServiceClient rideService = null;
 /**
  * Holds the SESSION_TOKEN value from shared preferences, whatever its name suggests. It is sent
  * as the session token or label in the details, quote, booking, receipt, linked-profile and
  * cancel requests.
  */
 private String customerName = null;
 private LinearLayout contentTopLayout = null;
 private LinearLayout contentBottomLayout = null;
    /**
     * Edit-layout row that opens the other-fields popup. When the company setting getExtraStops()
     * is 2, showRideViews moves the authorized wait row so it sits directly below this row.
     */
    LinearLayout otherFieldsEdit;

    /**
     * Label of the view-layout other-fields row; set to the "other" string when provider options
     * exist.
     */
    TextView otherLabelView;
/**
 * View-layout other-fields row. It opens the same popup as otherFieldsEdit and, in read-only mode
 * with getExtraStops() equal to 2, anchors the authorized wait row.
 */
LinearLayout dropRow;
/**
 * Point-to-point row of the edit layout. Its click handler in onCreateView switches hourly pricing
 * off and asks for new rates, but only when hourly was selected.
 */
LinearLayout dateLayout;

 /**
  * Child index of the pickup location row in stopsContainer, taken in onCreateView. Stop rows sit
  * right after it: with the pickup row at index 4, stop #1 goes to 5 and stop #2 to 6, and
  * clearPassengerViews removes that same run of children.
  */
 public int insertIndex; // view index
 /**
  * Rebuilt from pickupTime on each click of the pickup date row; dateConfirmListener reads the
  * chosen year, month, day, hour, minute and AM/PM tag back from it.
  */
 private DateTimePickerDialog dateTimePicker = null;
 /**
  * Shared by every instance of this fragment because it is static; onBookingCancelled indexes it
  * with stopIndex - 1, so it must hold an entry for each stop before a stop callback arrives.
  * Static, so the stop list is shared by every instance of this fragment and survives a new one
  * being created; the callback replaces it on each successful load.
  * Static, so it is shared by every instance of this fragment. onCreateView replaces it with a
  * new empty list each time a view is created.
  */
 private static List<LocationRecord> stops;
    /**
     * Hourly row of the edit layout. Its click marks hourly as selected before opening the hourly
     * popup.
     */
    LinearLayout confirmLayout;
    /**
     * Vehicle whose version field is the upper passenger limit used in validateBooking and in the
     * passenger popup hint. onActivityCreated replaces a null lookup result with an empty Record,
     * so later reads of version do not fail on a missing vehicle.
     */
    private Record selectedVehicle;

 /**
  * Bound to btnGetRate; runs bookClickListener to request a rate. Hidden in read-only mode and
  * when the price display mode is 2.
  */
 private Button confirmButton = null;
 /**
  * Bound to btnReceipt whatever its name suggests. A click sends a receipt request, and the button
  * is shown when the ride reply's getNightRate() flag is set.
  */
 private Button cancelButton = null;
 /**
  * Bound to btnLocateMyDriver and labelled from AppUtils.locateMyDriverTitle. A click opens the
  * driver map for the stored reservation; its visibility depends on the reply's getTollIncluded()
  * flag.
  */
 private Button submitButton = null;
 /**
  * Bound to btnCancelRide; opens the cancel confirmation dialog. In read-only mode it is shown
  * only when the reply's getSurgeApplied() flag is set.
  */
 private Button cancelRideButton = null;
 /**
  * hourlyEditRadio and fixedRadioEdit are the edit-layout pair, hourlyRadioView and fixedRadioView
  * the view-layout pair. Wherever one of a pair is checked, the code unchecks the other and sets
  * hourlySelected to match.
  */
 RadioButton hourlyEditRadio;
 RadioButton fixedRadioView;
 TextView hourlyLabelView;
 RadioButton hourlyRadioView;
 /**
  * true selects the read-only layout and mapSecondary, false the editable layout and mapPrimary.
  * It starts true and is set from the negated getPromoApplied() flag of the ride reply, so
  * anything that runs before that reply uses the read-only views.
  */
 private boolean isOneWay = true;
 /**
  * Dialog built by showCancelConfirmation to report the result of a cancel request.
  */
 private AlertDialog alertDialog = null;
    TextView hourlyLabelEdit;
    RadioButton fixedRadioEdit;

 /**
  * Payment state of the ride: method type and id, card type, number, holder, expiry and postal
  * code. It starts as an empty card entry, is rebuilt from the ride reply, is edited by
  * paymentChangedListener and populateFromRide, and is read by validateBooking and
  * buildBookingRequest.
  */
 private PageLayout fare  = null;
 /**
  * Ride status text of the edit layout. rideListener colours it by status code and shows the full
  * trip label.
  */
 private TextView fareText = null;
 /**
  * Ride status text of the view layout. rideListener shows the trip label with its parenthesised
  * parts removed and colours it like fareText.
  */
 private TextView distanceText= null;
 /**
  * Passenger-count hint of the edit layout, shown as "<label> (n)" only when the company setting
  * getSequence() is non-zero.
  */
 private TextView passengerCountHintEdit = null;
 /**
  * Other-fields summary of the edit layout, filled with ruleText in onActivityCreated.
  */
 private TextView otherHintEdit = null;


 /**
  * Pickup date and time text of the edit layout; setPickupText writes here when isOneWay is false.
  */
 private TextView baseFareText = null;
 /**
  * Pickup date and time text of the view layout; setPickupText writes here when isOneWay is true.
  */
 private TextView bookRideTimeView = null;
 /**
  * Vehicle name of the edit layout. updateSummary uses it as the first part of the summary line,
  * and validateBooking rejects the save while it is empty.
  */
 private TextView distanceView = null;
    /**
     * Point-to-point radio label of the edit layout, set from the company's pointToPointLabel.
     */
    TextView noteText;

  /**
   * Edit-layout line with adults, children and bags, visible only for a Shuttle/Share ride.
   */
  private TextView extraText= null;
    /**
     * Vehicle name of the view layout, or the route's service type for a Shuttle/Share ride.
     */
    private TextView promoText= null;
    /**
     * View-layout traveler line, shown only for a Shuttle/Share ride.
     */
    private TextView discountText= null;


    /**
     * Shows the reply's getPromoCode() value inside the llVehicleNoView row.
     */
    private TextView notesView= null;

  private TextView extraLayoutLabel = null;
  /**
   * The llVehicleNoView row of the view layout; visible only when the reply's getPromoCode() is
   * non-empty.
   */
  private LinearLayout extrasLayout = null;

  /**
   * Payment method text of the view layout.
   */
  private TextView nameText = null;
  /**
   * Payment method text of the edit layout; the payment handlers usually write it and nameText
   * together.
   */
  private TextView dateText = null;
  /**
   * Pickup location text of the view layout, written by setDropoffTimeText.
   */
  private TextView addressText = null;
  /**
   * Pickup location text of the edit layout. setDropoffText checks it for a value other than the
   * blank placeholder before asking for new rates.
   */
  private TextView cityText = null;

  /**
   * Dropoff location text of the view layout.
   */
  private TextView dropoffLocationView = null;
  /**
   * Rate or estimate text of the edit layout, written by rideListener from the ride reply and by
   * rateResultListener from each new rate reply.
   */
  private TextView estimateEdit = null;
  /**
   * Hourly minimum time text, shown only for hourly rides in price display mode 3.
   */
  private TextView durationText2 = null;
  /**
   * Rate text of the view layout; rideListener skips it when the price is not available, leaving
   * its earlier text.
   */
  private TextView estimateView = null;
  /**
   * Additional charge text of the edit layout; rideListener and rateResultListener write "Not
   * Available" or "No Additional Information" and hide its row when there is none.
   */
  private TextView additionalInfoEdit = null;
  private TextView additionalInfoView = null;
  /**
   * Rate title of the view layout; getPriceTexts switches it between the final cost and estimated
   * total strings.
   */
  private TextView rateTitleView = null;
    /**
     * Static list holding the address TextView of each stop row, index-aligned with stops.
     * addStopRows, addStopViews and the add-stop click append to it, clearPassengerViews empties
     * it, and onCreateView replaces it with a new list.
     */
    private static ArrayList<TextView> rateLabels;


    private LinearLayout headerLayout = null;
    /**
     * Vehicle type row of the edit layout. Its click opens the vehicle type screen, and
     * showRideViews hides it when the company setting getHideExtras() is 1.
     */
    private LinearLayout bodyLayout = null;
    /**
     * Payment method row of the edit layout; its click opens the payment screen.
     */
    private LinearLayout extraLayout2 = null;

  /**
   * Pickup row of the edit layout. It shares pickupLocationClickListener with the dropoff row, and
   * the row's view id decides which branch openLocationEditor takes.
   */
  private LinearLayout pickupLocationLayoutEdit = null;
  /**
   * Dropoff row of the edit layout; when getExtraStops() is 3, the authorized wait row is placed
   * right after it.
   */
  private LinearLayout dropoffLocationLayoutEdit = null;
  /**
   * Container of the hourly minimum time line, shown only when hourly is selected in price display
   * mode 3.
   */
  private RelativeLayout durationContainer = null;
  private LinearLayout skRadioLayoutEdit = null;
  private LinearLayout passengersLayoutEdit = null;
  /**
   * Dropoff row of the view layout; in read-only mode with getExtraStops() equal to 3, the
   * authorized wait row is placed right after it.
   */
  private LinearLayout contactLayout = null;

    /**
     * Rate block of the view layout; onActivityCreated hides it together with the other rate
     * blocks when the price display mode is 2.
     */
    private LinearLayout rateViewLayout = null;
    /**
     * View-layout charges row, hidden when the ride reply has no additional information.
     */
    private LinearLayout chargesInfoViewLayout = null;
    private LinearLayout chargesInfoViewRoot = null;
    /**
     * Bound to the same llChargesInfoEdit view as chargesInfoEditRoot, so hiding one hides the
     * other; hidden when a reply has no additional information.
     */
    private LinearLayout additionalInfoLayout = null;

    private ImageView headerImage = null;
    /**
     * Bottom button bar holding the receipt, locate, cancel, rate and refresh buttons; it is made
     * visible whenever the code shows one of them.
     */
    private RelativeLayout actionsLayout = null;
    private TextView actionTitleView = null;
    private TextView actionMessageView = null;

  /**
   * Holds the selected vehicle type id, whatever its name suggests. It comes from the session
   * default, then from the reply's getFareBasis(), then from vehicle selections, and is sent as
   * the requested vehicle type in both request builders.
   */
  private String currentRideStatus = null;

 /**
  * Hourly rate line of the edit layout, shown with its container only for hourly rides in price
  * display mode 3.
  */
 private TextView extraFeeText = null;
 private RelativeLayout extraFeeContainer = null;
 /**
  * Id of the row last clicked to edit a location. It is kept in a field because the
  * location-settings dialog opens the editor later, from its own callback.
  */
 private int lastClickedId = 0;
 /**
  * Pickup and dropoff locations being edited. Both start as empty saved addresses and are then
  * replaced by objects from the ride reply, which the location callbacks change in place;
  * validation rejects a geo type of -1.
  */
 private LocationRecord pickupStop=null;
 private LocationRecord dropoffStop=null;
 /**
  * Pickup date and time. Set to the current moment in onActivityCreated, then to the reply's quote
  * date, the date picker's choice or a server-suggested time; sent with the booking and passed to
  * the location editor.
  */
 private GregorianCalendar pickupTime = null;
 /**
  * Scroll view of the edit layout, shown when isOneWay is false; rate replies scroll it to the
  * bottom so the new estimate is visible.
  */
 private ScrollView editScroll = null;
    /**
     * Scroll view of the read-only layout, shown when isOneWay is true.
     */
    private ScrollView viewScroll = null;
 /**
  * Vertical container of the edit layout's rows; stop rows are inserted into it right after the
  * pickup row.
  */
 private LinearLayout stopsContainer = null;
 /**
  * Bound to btnReviewRide. It starts by opening the review screen; when the reply's getQuoted() is
  * set, rideListener shows it and switches it to the final-actions screen.
  */
 private Button actionButton = null;
 /**
  * Stop markers on the active map, in the order they were added. zoomToFit includes each one, and
  * the route URL is built from them.
  */
 ArrayList<Marker> mapMarkers = new ArrayList<Marker>();
 /**
  * Vehicle types from the session, used to look up display names and passenger limits by vehicle
  * id.
  */
 private ArrayList<Record> rateList = null;
    String labelText="";
    /**
     * Set by the permission check and by the permission result. It decides whether the current
     * location is read and how disableMyLocation treats the map.
     */
    boolean hasLocationPermission = false;
    /**
     * Last device location read in moveCameraToCurrentLocation; cleared when permission is
     * missing.
     */
    Location lastLocation;
    // passenger first and last name, separated by ';'
    String passengerName="";
    /**
     * Spinner position last chosen in the passenger popup, restored when the popup opens again: 0
     * is the signed-in user, 1 a new passenger, and 2 upward a linked profile at tripList index
     * position - 2.
     */
    int  selectionSource=0;
    /**
     * Set on the first profile selection. Until then PassengerAdapter shows the ride's own
     * passenger name in place of the first entry.
     */
    boolean isRouteDrawn = false;
    /**
     * General notes. Filled from the reply's getInvoiceNumber(), edited in the other-fields popup
     * and sent as the user comments of the booking.
     */
    private String notes="";

    /**
     * Opens the final actions screen for the stored reservation number; rideListener attaches it
     * to actionButton when the ride reply is quoted.
     */
    private View.OnClickListener finalActionsListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), GetRideFinalActionsActivity.class);
                    intent.putExtra("RES_NO", reservationNumber);
                    startActivity(intent);
                }
            };

    /**
     * Default listener of actionButton; opens the review screen for the stored reservation number.
     */
    private View.OnClickListener reviewClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), RideReviewActivity.class).putExtra("RES_NO", reservationNumber));
                }
            };

    /**
     * Hourly duration as "hours:minutes", for example "2:30" or "0:45". Several methods split it
     * on ':' and parse both parts, so it must stay either empty or in that form.
     */
    String durationText="";
    /**
     * Checks hourly before the popup opens, so the popup's own setup treats hourly as the current
     * choice and shows the pickers.
     */
    private View.OnClickListener hourlyClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    fixedRadioEdit.setChecked(false);
                    hourlyEditRadio.setChecked(true);
                    hourlySelected=true;
                    showHourlyPopup(v);
                }
            };

    /**
     * Payment types from PaymentTypeLookup, appended in onCreateView. rideListener uses them to
     * find a display name for a non-card payment type by matching getQuantity().
     */
    ArrayList<DisplayOption> cardTypes = new ArrayList<DisplayOption>();
    /**
     * Company settings from the session. They decide the authorized wait row, the passenger count
     * field, hidden extras and several labels. Assigned in onActivityCreated, so the listeners
     * that read it rely on that having run.
     */
    public Booking passengerInfo=null;
    /**
     * Required provider fields as Driver items from the session or a linked profile.
     * validateBooking requires a filled value in extraList for each available one, and
     * onActivityCreated lists their names in ruleText.
     */
    public ArrayList<Driver> optionList=null;
    /**
     * Values of the provider fields. Replaced by the ride reply's extras, refilled in place by
     * rideFieldListener and sent with the booking.
     */
    public ArrayList<ExtraItem> extraList=null;
    /**
     * Authorized wait minutes from the reply's getBaseFare2(), shown in the wait field of the
     * active layout.
     */
    private int passengerCount2=0;
/**
 * Authorized wait controls of the edit layout: a number field or a switch, chosen by the company's
 * input type. buildBookingRequest reads only the control that is shown.
 */
public EditText authorizedWaitInput = null;
public Switch authorizedWaitSwitch = null;
    public LinearLayout authorizedWaitLayout = null;

    /**
     * ETA row of the edit layout, shown with its text when the reply's getVehicleClass() is not
     * blank.
     */
    public LinearLayout etaToPickupEditLayout = null;
    public TextView etaToPickupEdit = null;
    /**
     * ETA row of the view layout, shown when the reply's getVehicleClass() is not blank.
     */
    public LinearLayout confirmBar = null;


/**
 * ETA text of the view layout, filled from the reply's getVehicleClass().
 */
public TextView etaToPickupView = null;
/**
 * Title of the authorized wait row in the edit layout, replaced by the company label when one is
 * set.
 */
public TextView authorizedWaitTitle = null;
/**
 * Clear icon of the wait field; together with the info icon below it belongs to the edit layout
 * and is shown only for numeric wait input.
 */
public ImageView iconView = null;
public ImageView addIcon = null;
    /**
     * Authorized wait switch of the view layout; buildBookingRequest reads it in read-only mode
     * when it is shown.
     */
    public Switch altSwitch = null;
 /**
  * Authorized wait minutes of the view layout; buildBookingRequest parses its text when shown.
  */
 public TextView authorizedWaitDataView = null;

/**
 * View-layout counterparts of the authorized wait row: its layout, title, info icon and divider,
 * moved and shown by showRideViews.
 */
public LinearLayout authorizedWaitLayoutView  = null;
public TextView altNameView  = null;
public ImageView altAddIcon = null;
public View altDivider = null;

/**
 * Edit-layout divider that moves together with the authorized wait row.
 */
public View authorizedWaitDivider  = null;

    /**
     * Passenger row of the edit layout; its click opens the passenger popup.
     */
    public LinearLayout passengerNameEditLayout = null;
    /**
     * midBar is the trip type row of the edit layout and opens the hourly popup; both bars are
     * shown in price display mode 3.
     */
    public LinearLayout midBar = null;
    public LinearLayout bottomBar = null;

    /**
     * One-line trip summary written by updateSummary.
     */
    private TextView overlayText = null;
   /**
    * Pay-with options sorted by ascending priority. paymentChangedListener matches them to the
    * chosen payment type for its display name.
    */
   ArrayList<DisplayOption> extraStops = null;
    /**
     * Passenger limits. maxPassengers is replaced by a vehicle's non-zero version and is the
     * figure quoted in the validation messages.
     */
    int minPassengers=1;int maxPassengers=99;
    /**
     * Spinner entries built by buildPassengerList: the user, a new passenger, then each linked
     * profile.
     */
    ArrayList<SpannableString> labelList=null;
    /**
     * true when the ride is priced by the hour. It drives the radios, the summary and the pricing
     * fields of both request builders.
     */
    private boolean hourlySelected = false;
    private PassengerAdapter passengerAdapter=null;
    /**
     * passengerCount is the number sent with the booking. dateChanged gates the rate refreshes in
     * the location setters; it is set once a dropoff has been shown in the edit layout or the
     * traveler counts change.
     */
    int passengerCount=1;boolean dateChanged=false;
    /**
     * Adults and children from the reply's getQuantity() and getMinimumCharge(), sent with both
     * requests and shown for Shuttle/Share rides.
     */
    int adultCount=1;
    int childSeatCount=0;
    /**
     * Passenger source sent with the booking: 2 for the user, 3 for a new passenger, 1 for a
     * linked profile.
     */
    public int bookingMode=0;
    /**
     * true until the first profile selection. It limits the spinner preselection in the passenger
     * popup and the payment reset in populateFromRide to that first pass.
     */
    boolean isFirstLoad=true;
   /**
    * Sent as the number of bags; taken from the reply's getFareMultiplier() or from the vehicle
    * screen.
    */
   int durationOffset=0;
    /**
     * Shuttle/Share flag. When true the booking sends "1" as the vehicle type and the layouts show
     * the route's service type and the traveler counts.
     */
    boolean isLoading= false;
    private boolean isRideActive;

    /**
     * Opens a fresh date-time dialog seeded with the current pickupTime.
     */
    private View.OnClickListener pickerClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    dateTimePicker = createDatePickerDialog(pickupTime);
                    dateTimePicker.show();
                }
            };

    /**
     * Opens the provider field screen with request code 2106, passing the read-only flag and, when
     * present, the current values; the result comes back through rideFieldListener.
     */
    private View.OnClickListener providerFieldListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ProviderRideFieldActivity.class);
                    intent.putExtra("title", passengerInfo.getNotes());
                    Bundle args= new Bundle();
                    args.putSerializable("isOnlyViewRide", isOneWay);
                    args.putSerializable("isFromBookRide", false);
                    // The list is attached only when non-empty, so the screen gets no prfList
                    // extra for a ride without values.
                    if(!extraList.isEmpty()) {
                        args.putSerializable("prfList", extraList);
                    }
                    intent.putExtras(args);
                    getActivity().startActivityForResult(intent, 2106);
                }
            };

    /**
     * Clears the authorized wait field and shows the 0 to 999 hint.
     */
    private View.OnClickListener clearInputListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                  authorizedWaitInput.setText("");
                  authorizedWaitInput.setHint("0 to 999");
                }
            };

    /**
     * Shows the company contact name from the settings in a message dialog titled with the
     * activity's title.
     */
    private View.OnClickListener helpClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), passengerInfo.getContactName(), null);
                }
            };
    /**
     * Opens the hourly popup from the trip type row without changing the current selection.
     */
    private View.OnClickListener refreshClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                       showHourlyPopup(v);
                }
            };

    // Appends an empty stop row to the stops list and opens the location editor for it.
    private View.OnClickListener addStopClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    // pos is the new stop's zero-based index and count its number: with two stops,
                    // pos is 2 and the row reads "Stop #3".
                    int pos=stops.size();
                    lastClickedId = v.getId();
                    int count=pos+1;
                    // The empty address is added before the editor opens, so a later stop update
                    // finds an entry at index count - 1.
                    stops.add(AppUtils.createEmptySavedAddress());
                    LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    itemLayoutParams.setMargins(0, 1,0, 0);
                    LinearLayout itemLayout = new LinearLayout(RideEditFragment.this.getActivity());
                    itemLayout.setLayoutParams(itemLayoutParams);
                    itemLayout.setMinimumHeight(48);
                    itemLayout.setBackgroundResource(R.drawable.white_button_press);
                    itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                    // Row id equals the stop index; vehicleSelectClickListener turns it into stop
                    // number id + 1 when the row is clicked.
                    itemLayout.setId(pos);
                    itemLayout.setPadding(5, 6, 0, 6);
                    itemLayout.setBaselineAligned(true);
                    itemLayout.setOnClickListener(vehicleSelectClickListener);

                    LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    labelLayoutParams.weight=1;
                    LinearLayout labelLayout = new LinearLayout(RideEditFragment.this.getActivity());
                    labelLayout.setLayoutParams(labelLayoutParams);
                    labelLayout.setOrientation(LinearLayout.VERTICAL);
                    labelLayout.setId(pos);

                    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    labelParams.setMargins(0, 4,16, 0);
                    TextView labelView = new TextView(RideEditFragment.this.getActivity());
                    labelView.setLayoutParams(labelParams);
                    labelView.setGravity(Gravity.CENTER_VERTICAL);
                    labelView.setText("Stop #"+count);
                    labelView.setTextAppearance(getActivity(), R.style.StopStyle);
                    labelView.setTextColor(Color.parseColor("#333333"));
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
                    labelView.setId(pos);
                    labelLayout.addView(labelView);

                    TextView valueView = new TextView(getActivity());
                    valueView.setLayoutParams(labelParams);
                    valueView.setGravity(Gravity.CENTER_VERTICAL);
                    valueView.setTextColor(getResources().getColor(R.color.purple));
                    valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_location_data));
                    valueView.setId(pos);
                    labelLayout.addView(valueView);

                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    imageParams.gravity=Gravity.CENTER_VERTICAL;
                    imageParams.weight=0;
                    ImageView imageView = new ImageView(RideEditFragment.this.getActivity());
                    imageView.setLayoutParams(imageParams);
                    Configuration configuration = RideEditFragment.this.getResources().getConfiguration();
                    int screenLayout = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
                    // Right padding of the arrow depends on the screen size class
                    int screenValue = 68;
                    switch (screenLayout) {
                        case Configuration.SCREENLAYOUT_SIZE_LARGE:
                            screenValue = 45;
                            break;
                        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                            screenValue = 23;
                            break;
                    }
                    imageView.setPadding(0, 7, screenValue, 7);
                    imageView.setImageResource(R.drawable.arrow);
                    imageView.setId(pos);
                    imageView.setBaselineAlignBottom(true);

                    itemLayout.addView(labelLayout);
                    itemLayout.addView(imageView);
                    // Stores the new stop's number in the shared AppConstants field.
                    AppConstants.selectedStopNumber = count;
                    // Appended in the same order as stops, so setStopText(pos) reaches this row's
                    // address view.
                    rateLabels.add(valueView);
                    // Inserted after the pickup row and any earlier stops: with the pickup row at
                    // index 4 and count 3, the row goes to index 7.
                    stopsContainer.addView(itemLayout, insertIndex+count);

                    // When location services are off, one dialog button opens the location
                    // settings screen and the other opens the editor anyway.
                    if(AppUtils.isLocationDisabled(getActivity())){
                        AppUtils.showOkCancelDialog(getActivity(), getString(R.string.confirm_about_location_settings),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        openLocationEditor(lastClickedId);
                                    }
                                });
                    } else {
                        // lastClickedId is the add button's own id here, so openLocationEditor
                        // takes its blank new-stop branch.
                        openLocationEditor(lastClickedId);
                    }
                }
            };

  /**
   * Applies the date-time dialog. The positive button rebuilds pickupTime from the picker fields
   * and shows it; any other button changes nothing.
   */
  private DialogInterface.OnClickListener dateConfirmListener = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
      if ( which == Dialog.BUTTON_POSITIVE ) {
        // createDateTime takes a one-based month and a 12-hour clock with an AM/PM tag and returns
        // a calendar with seconds cleared.
        pickupTime = createDateTime(dateTimePicker.getYear(), dateTimePicker.getMonth(), dateTimePicker.getDay(),
          dateTimePicker.getHour(), dateTimePicker.getMinute(), dateTimePicker.getAmPmTag());
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
        setPickupText(formatter.format(pickupTime.getTime()));
        if(dateTimePicker!=null) dateTimePicker.dismiss();
      }
    }
  };

    ArrayList<Object> extraItems = new ArrayList<Object>();
    // Status 3 means the account's own location, 0 a street address, anything else an airport.
    private MyMapActivity.BookingCallback tripListener = new MyMapActivity.BookingCallback() {
        // Dropoff chosen. The dropoff marker is replaced unless the location is the account's own,
        // the fields are copied into dropoffStop, and the display text is shown.
        @Override
        public void onBookingConfirmed(final int status, String landmarkName, String street, String buildingNumber, String city, String state, String postalCode
                , final String airport, String airportCode, String airlineCode, String terminal, String flightNumber,
                                     String addressLine3, String meetPointCode, GeoPoint coordinate, String countryCode, Date flightTime) {


            try {
                // The old marker goes first so that only one dropoff marker stays on the map.
                if (dropoffMarker != null)
                    dropoffMarker.remove();
                if (status != 3) {
                    if (isOneWay)
                        dropoffMarker = mapSecondary.addMarker(new MarkerOptions().title("Dropoff").icon(
                                AppUtils.getMarkerIcon(5001)).position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude())));
                    else
                        dropoffMarker = mapPrimary.addMarker(new MarkerOptions().title("Dropoff").icon(
                                AppUtils.getMarkerIcon(5001)).position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude())));
                }
                // zoomToFit also starts a new route download once both pickup and dropoff markers
                // exist.
                zoomToFit();
            } catch (Exception e) {
                AppUtils.logError(e);
            }

            String location = "";
            if (status != 3) {
                try {
                    // Kept in its own try so a failure here does not stop the other fields from
                    // being copied.
                    dropoffStop.setCountryCode(countryCode);
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
                // Street address: the airport fields are cleared, so neither the display nor the
                // request keeps data from an earlier airport choice.
                if (status == 0) {
                    dropoffStop.setGeoType(0);
                    dropoffStop.setLandmarkName(landmarkName);
                    dropoffStop.setStreetName(street);
                    dropoffStop.setBuildingNumber(buildingNumber);
                    dropoffStop.setCity(city);
                    dropoffStop.setStateProvince(state);
                    dropoffStop.setPostalCode(postalCode);
                    dropoffStop.setAddressLine3(addressLine3);
                    dropoffStop.setAirportName("");
                    dropoffStop.setAirportCode("");
                    dropoffStop.setAirlineCode("");
                    dropoffStop.setTerminal("");
                    dropoffStop.setFlightNumber("");
                    dropoffStop.setCoordinate(coordinate);
                    location = LocationRecord.formatAddress(dropoffStop.getLandmarkName(),
                            dropoffStop.getBuildingNumber(), dropoffStop.getStreetName(), dropoffStop.getCity(), dropoffStop.getStateProvince(), dropoffStop.getPostalCode());
                } else {
                    // Airport: stored as geo type 1 with the flight details, and the street and
                    // building are cleared.
                    dropoffStop.setGeoType(1);
                    dropoffStop.setAirportName(airport);
                    dropoffStop.setAirportCode(airportCode);
                    dropoffStop.setAirlineCode(airlineCode);
                    dropoffStop.setTerminal(terminal);
                    dropoffStop.setFlightNumber(flightNumber);
                    dropoffStop.setAddressLine3(addressLine3);
                    dropoffStop.setStreetName("");
                    dropoffStop.setBuildingNumber("");
                    dropoffStop.setMeetPointCode(meetPointCode);
                    dropoffStop.setCoordinate(coordinate);
                    dropoffStop.setFlightTime(flightTime);
                    location = Place.buildDisplayName(getActivity(), dropoffStop.getAirportName(), dropoffStop.getAirportCode(),
                            dropoffStop.getAirlineCode(), dropoffStop.getTerminal(), dropoffStop.getFlightNumber());
                }
            } else {
                // For the account's own location only the geo type changes; the other fields keep
                // their earlier values, and the company contact name is shown.
                dropoffStop.setGeoType(3);
                location = session.getCompanySettings().getContactName();
            }


            // In edit mode this may also trigger a rate refresh; see setDropoffText.
            setDropoffText(location);
        }

        // Pickup chosen. Unlike the dropoff and stop handlers, a marker is added for every status,
        // and only two kinds are told apart: status 0 as a street address and any other status as
        // an airport.
        @Override
        public void onBookingUpdated(final int status, String landmarkName, String street, String buildingNumber,
                                    String city, String state, String postalCode, String airport, String airportCode,
                                    String airlineCode, String terminal, String flightNumber, String addressLine3,
                                    String meetPointCode, GeoPoint coordinate, String countryCode, Date flightTime) {

            try {
                if (pickupMarker != null)
                    pickupMarker.remove();

                if (isOneWay)
                    pickupMarker = mapSecondary.addMarker(new MarkerOptions().title("Pickup").icon(
                            AppUtils.getMarkerIcon(5000)).position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude())));
                else
                    pickupMarker = mapPrimary.addMarker(new MarkerOptions().title("Pickup").icon(
                            AppUtils.getMarkerIcon(5000)).position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude())));

                zoomToFit();
            } catch (Exception e) {
                AppUtils.logError(e);
            }
            String location = "";
            try {
                pickupStop.setCountryCode(countryCode);
            } catch (Exception e) {
                AppUtils.logError(e);
            }
            if (status == 0) {
                pickupStop.setGeoType(0);
                pickupStop.setLandmarkName(landmarkName);
                pickupStop.setStreetName(street);
                pickupStop.setBuildingNumber(buildingNumber);
                pickupStop.setCity(city);
                pickupStop.setStateProvince(state);
                pickupStop.setPostalCode(postalCode);
                pickupStop.setAddressLine3(addressLine3);
                pickupStop.setAirportName("");
                pickupStop.setAirportCode("");
                pickupStop.setAirlineCode("");
                pickupStop.setTerminal("");
                pickupStop.setFlightNumber("");
                pickupStop.setCoordinate(coordinate);
                location = LocationRecord.formatAddress(pickupStop.getLandmarkName(), pickupStop.getBuildingNumber(),
                        pickupStop.getStreetName(), pickupStop.getCity(), pickupStop.getStateProvince(), pickupStop.getPostalCode());
            } else {
                pickupStop.setGeoType(1);
                pickupStop.setAirportName(airport);
                pickupStop.setAirportCode(airportCode);
                pickupStop.setAirlineCode(airlineCode);
                pickupStop.setFlightNumber(flightNumber);
                pickupStop.setTerminal(terminal);
                pickupStop.setAddressLine3(addressLine3);
                pickupStop.setStreetName("");
                pickupStop.setBuildingNumber("");
                pickupStop.setMeetPointCode(meetPointCode);
                pickupStop.setCoordinate(coordinate);
                pickupStop.setFlightTime(flightTime);
                location = Place.buildDisplayName(getActivity(), pickupStop.getAirportName(), pickupStop.getAirportCode(),
                        pickupStop.getAirlineCode(), pickupStop.getTerminal(), pickupStop.getFlightNumber());
            }

            // setDropoffTimeText writes the pickup location text and may ask for new rates in edit
            // mode.
            setDropoffTimeText(location);
        }


        // Stop chosen for the one-based stop number stopIndex; its marker is replaced and the
        // fields of stops[stopIndex - 1] are filled.
        @Override
        public void onBookingCancelled(final int status, String landmarkName, String street, String buildingNumber,
                                  String city, String state, String postalCode, String airport, String airportCode,
                                  String airlineCode, String terminal, String flightNumber, final int stopIndex,
                                  String addressLine3, String meetPointCode, GeoPoint coordinate, String countryCode) {
            final int index = stopIndex - 1;
            try {
                // Only an existing marker at that position is removed; the replacement is appended
                // at the end of mapMarkers.
                if (mapMarkers.size() > index && mapMarkers.get(index) != null) {
                    mapMarkers.get(index).remove();
                    mapMarkers.remove(index);
                }
                if (status != 3) {
                    if (isOneWay)
                        mapMarkers.add(mapSecondary.addMarker(new MarkerOptions().snippet(
                                String.valueOf(index)).icon(AppUtils.getMarkerIcon(5004)).title("Stop " + index).position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()))));
                    else
                        mapMarkers.add(mapPrimary.addMarker(new MarkerOptions().snippet(String.valueOf(index)).icon(AppUtils.getMarkerIcon(5004)).title("Stop " + index).position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()))));
                }
                zoomToFit();
            } catch (Exception e) {
                AppUtils.logError(e);
            }

            String location = "";
            if (status != 3) {
                try {
                    stops.get(index).setCountryCode(countryCode);
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
                if (status == 0) {
                    stops.get(index).setGeoType(0);
                    stops.get(index).setLandmarkName(landmarkName);
                    stops.get(index).setStreetName(street);
                    stops.get(index).setBuildingNumber(buildingNumber);
                    stops.get(index).setCity(city);
                    stops.get(index).setStateProvince(state);
                    stops.get(index).setPostalCode(postalCode);
                    stops.get(index).setAddressLine3(addressLine3);
                    stops.get(index).setCoordinate(coordinate);
                    stops.get(index).setAirportName("");
                    stops.get(index).setAirportCode("");
                    stops.get(index).setAirlineCode("");
                    stops.get(index).setTerminal("");
                    stops.get(index).setFlightNumber("");
                    location = LocationRecord.formatAddress(stops.get(index).getLandmarkName(),
                            stops.get(index).getBuildingNumber(), stops.get(index).getStreetName(), stops.get(index).getCity(), stops.get(index).getStateProvince(), stops.get(index).getPostalCode());
                } else {
                    stops.get(index).setGeoType(1);
                    stops.get(index).setAirportName(airport);
                    stops.get(index).setAirportCode(airportCode);
                    stops.get(index).setAirlineCode(airlineCode);
                    stops.get(index).setTerminal(terminal);
                    stops.get(index).setFlightNumber(flightNumber);
                    stops.get(index).setAddressLine3(addressLine3);
                    stops.get(index).setMeetPointCode(meetPointCode);
                    stops.get(index).setCoordinate(coordinate);
                    stops.get(index).setStreetName("");
                    stops.get(index).setBuildingNumber("");
                    location = Place.buildDisplayName(getActivity(), stops.get(index).getAirportName(), stops.get(index).getAirportCode(),
                            stops.get(index).getAirlineCode(), stops.get(index).getTerminal(), stops.get(index).getFlightNumber());
                }
            } else {
                // For the account's own location only the geo type changes and no marker is added.
                stops.get(index).setGeoType(3);
                location = session.getCompanySettings().getContactName();
            }


            // Writes the display text into rateLabels at the same zero-based index as the stop.
            setStopText(location, index);
        }

    };


    // ===========================================================
    // Fields
    // ===========================================================
    private Pricing pricing;
    private TextView durationText3 = null;
    private TextView nameLabelView = null;
    private TextView passengerCountHintView = null;

    /**
     * Handles the ride details reply. Status 999 with a PricingHolder chooses read-only or edit
     * mode and fills the sections from the Pricing object; any other status shows the server
     * message or a generic error, and -1000 also closes the activity.
     */
    private RideServiceClient.ResultCallback rideListener = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if (response.getStatusCode() == 999) {
                // Only a PricingHolder carries ride data; a 999 reply of another type leaves the
                // screen unchanged.
                if (response instanceof PricingHolder) {
                    PricingHolder pricingHolder = (PricingHolder) response;
                    pricing = pricingHolder.getPricing();
                    // Runs before isOneWay and the other flags below are taken from this reply, so
                    // buildPassengerList sees the values left from the previous state, not the new
                    // pricing.
                    buildPassengerList();
                    // Reply flags: isOneWay from the negated getPromoApplied(), isLoading
                    // (Shuttle/Share) from getQuoted2(), and adults, children and bags from three
                    // count getters.
                    isOneWay = !pricing.getPromoApplied();
                    isLoading = pricing.getQuoted2();
                    adultCount = pricing.getQuantity();
                    childSeatCount = pricing.getMinimumCharge();
                    durationOffset = pricing.getFareMultiplier();
                    // A quoted ride shows actionButton and points it at the final actions screen
                    // instead of the review screen.
                    if (pricing.getQuoted()) {
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setOnClickListener(finalActionsListener);
                    }
                    showActionButton();
                    showRideViews();
                    if (pricing.getNightRate()) {
                        cancelButton.setVisibility(View.VISIBLE);
                    }
                    // Read-only mode: the view layout is shown, and only the buttons allowed by
                    // the reply's flags stay visible.
                    if (isOneWay) {
                        getActivity().setTitle("View Ride# " + reservationNumber);
                        viewScroll.setVisibility(View.VISIBLE);
                        editScroll.setVisibility(View.GONE);
                        // selectedTripIndex 1 turns on passenger profiles; loyalty codes 3 and 1
                        // take the passenger name from the currency name and pricing tag getters.
                        if (AppUtils.selectedTripIndex == 1) {
                            switch (pricing.getLoyaltyPoints()) {
                                case 3:
                                    nameLabelView.setText(pricing.getCurrencyName() + " " + pricing.getPricingTag());
                                    passengerName = pricing.getCurrencyName() + ";" + pricing.getPricingTag();
                                    break;
                                case 1:
                                    String contactName = pricing.getCurrencyName() + " " + pricing.getPricingTag();
                                    nameLabelView.setText(contactName);
                                    passengerName = pricing.getCurrencyName() + ";" + pricing.getPricingTag();
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (pricing.getTollIncluded()) {
                            actionsLayout.setVisibility(View.VISIBLE);
                            submitButton.setVisibility(View.VISIBLE);
                        } else {
                            submitButton.setVisibility(View.GONE);
                        }
                        // A non-blank getVehicleClass() is shown in the ETA row of the active
                        // layout.
                        if (pricing.getVehicleClass() != null && !(pricing.getVehicleClass().trim().isEmpty())) {
                            TextView rateView = isOneWay ? etaToPickupView : etaToPickupEdit;
                            if (isOneWay)
                                confirmBar.setVisibility(View.VISIBLE);
                            else
                                etaToPickupEditLayout.setVisibility(View.VISIBLE);
                            rateView.setText(pricing.getVehicleClass());
                        }
                        // The rate and cancel buttons are hidden first and shown again only if the
                        // reply's flags allow it.
                        confirmButton.setVisibility(View.GONE);
                        cancelRideButton.setVisibility(View.GONE);
                        if (pricing.getSurgeApplied()) {
                            actionsLayout.setVisibility(View.VISIBLE);
                            cancelRideButton.setVisibility(View.VISIBLE);
                        }
                        if (pricing.getNightRate()) {
                            actionsLayout.setVisibility(View.VISIBLE);
                            cancelButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Edit mode: the save menu is turned on, the edit layout is shown and the
                        // button bar is visible.
                        getActivity().setTitle("Edit Ride #" + reservationNumber);
                        setHasOptionsMenu(true);
                        viewScroll.setVisibility(View.GONE);
                        editScroll.setVisibility(View.VISIBLE);
                        actionsLayout.setVisibility(View.VISIBLE);
                        if (AppUtils.selectedTripIndex == 1) {
                            switch (pricing.getLoyaltyPoints()) {
                                case 3:
                                    durationText3.setText(pricing.getCurrencyName() + " " + pricing.getPricingTag());
                                    passengerName = pricing.getCurrencyName() + ";" + pricing.getPricingTag();
                                    break;
                                case 1:
                                    // Linked profile case: the pricing name is used only when no
                                    // linked profile's salutation equals the reply's getUnit(); a
                                    // matching profile supplies the name further down.
                                    String tripName = pricing.getUnit();
                                    boolean taxiFound = false;
                                    if (AppUtils.tripList != null) {
                                        for (int i = 0; i < AppUtils.tripList.size(); i++) {
                                            if (AppUtils.tripList.get(i).getSalutation().equals(tripName)) {
                                                taxiFound = true;
                                            }
                                        }
                                    }
                                    if (!taxiFound) {
                                        String taxiName = pricing.getCurrencyName() + " " + pricing.getPricingTag();
                                        durationText3.setText(taxiName);
                                        passengerName = pricing.getCurrencyName() + ";" + pricing.getPricingTag();
                                    }
                                    break;
                                case 0:
                                    String contactName = pricing.getCurrencyName() + " " + pricing.getPricingTag();
                                    durationText3.setText(contactName);
                                    passengerName = pricing.getCurrencyName() + ";" + pricing.getPricingTag();

                                default:
                                    break;
                            }
                        }
                        if (pricing.getTollIncluded()) {
                            submitButton.setVisibility(View.VISIBLE);
                        } else {
                            submitButton.setVisibility(View.GONE);
                        }
                        submitButton.setVisibility(View.VISIBLE);
                        if (pricing.getVehicleClass() != null && !(pricing.getVehicleClass().trim().isEmpty())) {
                            TextView rateView = isOneWay ? etaToPickupView : etaToPickupEdit;
                            if (isOneWay)
                                confirmBar.setVisibility(View.VISIBLE);
                            else
                                etaToPickupEditLayout.setVisibility(View.VISIBLE);
                            rateView.setText(pricing.getVehicleClass());
                        }
                    }
                    // Authorized wait minutes go into the field of the active layout;
                    // showRideViews decides whether that field is visible.
                    passengerCount2 = pricing.getBaseFare2();
                    if (!isOneWay)
                        authorizedWaitInput.setText(Integer.toString(passengerCount2));
                    else
                        authorizedWaitDataView.setText(Integer.toString(passengerCount2));

                    // getFareBasis() holds the ride's vehicle type id.
                    currentRideStatus = pricing.getFareBasis();
                    // The ride's own vehicle sets the passenger limit, as a vehicle chosen later does.
                    Record rideVehicle = AppUtils.findAirportOption(rateList, currentRideStatus);
                    if (rideVehicle != null) {
                        selectedVehicle = rideVehicle;
                        if (rideVehicle.version != 0) maxPassengers = rideVehicle.version;
                    }
                    // Vehicle line: a Shuttle/Share ride shows the route's service type and a
                    // traveler line; otherwise the vehicle name from rateList, or the raw id when
                    // no name is found.
                    if (isOneWay) {
                        String displayText = "";
                        if (isLoading) {
                            displayText = AppUtils.formatTravelers(adultCount, childSeatCount, durationOffset);
                            promoText.setText(session.getCompanySettings().getRoute().getServiceType());
                            discountText.setText(displayText);
                            discountText.setVisibility(View.VISIBLE);
                        } else {
                            displayText = AppUtils.getCodeForName(rateList, currentRideStatus);
                            displayText = displayText == "" ? currentRideStatus : displayText;
                            discountText.setVisibility(View.GONE);
                            promoText.setText(displayText);
                        }
                        if (pricing.getPromoCode() != null && !(pricing.getPromoCode().isEmpty())) {
                            extrasLayout.setVisibility(View.VISIBLE);
                            notesView.setText(pricing.getPromoCode());
                        } else {
                            extrasLayout.setVisibility(View.GONE);
                        }
                    } else {
                        String displayText = "";
                        if (isLoading) {
                            displayText = AppUtils.formatTravelers(adultCount, childSeatCount, durationOffset);
                            distanceView.setText(session.getCompanySettings().getRoute().getServiceType());
                            extraText.setText(displayText);
                            extraText.setVisibility(View.VISIBLE);
                        } else {
                            displayText = AppUtils.getCodeForName(rateList, currentRideStatus);
                            displayText = displayText == "" ? currentRideStatus : displayText;
                            extraText.setVisibility(View.GONE);
                            distanceView.setText(displayText);
                        }

                    }
                    // Card payment: the card fields are copied from the reply and the label shows
                    // the card name with a masked number, for example " ***3456" for a number
                    // ending in 3456.
                    fare = new PageLayout();
                    if (pricing.getTaxAmount() == PaymentTypeLookup.getCreditCardId(getActivity())) {
                        fare.setCreditCardExpMonth(pricing.getHourCount());
                        fare.setCreditCardExpYear(pricing.getDayCount());
                        fare.setCreditCardHolderName(pricing.getRateCard());
                        fare.setCreditCardNumber(pricing.getDistanceBand());
                        fare.setCreditCardType(pricing.getWeekCount());
                        fare.setDefault(true);
                        fare.setPaymentMethodId(PaymentTypeLookup.getCreditCardId(getActivity()));
                        fare.setPaymentMethodType(pricing.getTaxAmount());
                        fare.setCreditCardPostalCode(pricing.getCardHint());
                        if (isOneWay) {
                            nameText.setText(AppUtils.getCardTypeName(fare.getCreditCardType()) + maskLastFour(fare.getCreditCardNumber()));
                        } else {
                            dateText.setText(AppUtils.getCardTypeName(fare.getCreditCardType()) + maskLastFour(fare.getCreditCardNumber()));
                        }
                    } else {
                        // Non-card payment: fare keeps an empty card entry and both labels show
                        // the name of the matching payment type from cardTypes.
                        fare.setCreditCardType(AppUtils.getCardTypeCode("AmericanExpress"));
                        fare.setCreditCardNumber("");
                        fare.setCreditCardHolderName("");
                        fare.setCreditCardExpYear(0);
                        fare.setCreditCardExpMonth(0);
                        fare.setPaymentMethodType(pricing.getTaxAmount());
                        fare.setCreditCardPostalCode("");
                        for (int i = 0; i < cardTypes.size(); i++) {
                            if (fare.getPaymentMethodType() == cardTypes.get(i).getQuantity()) {
                                dateText.setText(cardTypes.get(i).getCode());
                                nameText.setText(cardTypes.get(i).getCode());
                            }
                        }
                    }
                    // If the quote date cannot be set, pickupTime keeps its earlier value and the
                    // date text reads "required".
                    try {
                        pickupTime.setTime(pricing.getQuoteDate());
                        String date = new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(pickupTime.getTime());
                        setPickupText(date);
                    } catch (Exception ex) {
                        AppUtils.logError(ex);
                        setPickupText("required");
                    }
                    // The reply's objects replace the edited locations, stops and extras; the
                    // later callbacks change these objects in place.
                    pickupStop = pricing.getBaseCharge();
                    dropoffStop = pricing.getBookingFee();
                    stops = pricing.getSurcharges();
                    extraList = pricing.getExtras();
                    notes = pricing.getInvoiceNumber();
                    // Markers are redrawn before the texts so the camera and route follow the
                    // loaded locations.
                    redrawMapMarkers();
                    String addr = "";
                    // Pickup text: geo type 0 is formatted as a street address and any other type
                    // as an airport.
                    if (pickupStop.getGeoType() == 0) {
                        addr = LocationRecord.formatAddress(pickupStop.getLandmarkName(), pickupStop.getBuildingNumber(), pickupStop.getStreetName(), pickupStop.getCity(), pickupStop.getStateProvince(), pickupStop.getPostalCode());
                    } else {
                        addr = Place.buildDisplayName(getActivity(), pickupStop.getAirportName(), pickupStop.getAirportCode(), pickupStop.getAirlineCode(), pickupStop.getTerminal(), pickupStop.getFlightNumber());
                    }
                    setDropoffTimeText(addr);
                    // Dropoff text has three cases; any type other than 0 or 1 is set to 3 and
                    // shown as the company contact name.
                    if (dropoffStop.getGeoType() == 0) {
                        addr = LocationRecord.formatAddress(dropoffStop.getLandmarkName(), dropoffStop.getBuildingNumber(), dropoffStop.getStreetName(), dropoffStop.getCity(), dropoffStop.getStateProvince(), dropoffStop.getPostalCode());
                    } else if (dropoffStop.getGeoType() == 1) {
                        addr = Place.buildDisplayName(getActivity(), dropoffStop.getAirportName(), dropoffStop.getAirportCode(), dropoffStop.getAirlineCode(), dropoffStop.getTerminal(), dropoffStop.getFlightNumber());
                    } else {
                        dropoffStop.setGeoType(3);
                        addr = session.getCompanySettings().getContactName();
                    }
                    setDropoffText(addr);
                    // Stop rows are built in the active layout first; both builders append one
                    // address view per stop to rateLabels, so the loop below can fill row i with
                    // stop i.
                    if (stops != null && stops.size() > 0) {
                        if (isOneWay) {
                            addStopRows();
                        } else {
                            addStopViews();
                        }
                        for (int i = 0; i < stops.size(); i++) {
                            if (stops.get(i).getGeoType() == 0) {
                                addr = LocationRecord.formatAddress(stops.get(i).getLandmarkName(), stops.get(i).getBuildingNumber(), stops.get(i).getStreetName(), stops.get(i).getCity(), stops.get(i).getStateProvince(), stops.get(i).getPostalCode());
                            } else if (stops.get(i).getGeoType() == 1) {
                                addr = Place.buildDisplayName(getActivity(), stops.get(i).getAirportName(), stops.get(i).getAirportCode(), stops.get(i).getAirlineCode(), stops.get(i).getTerminal(), stops.get(i).getFlightNumber());
                            } else {
                                addr = session.getCompanySettings().getContactName();
                            }
                            setStopText(addr, i);
                        }
                    }
                    // getBaseFare() is the hourly duration in minutes. 150 gives hours 2 and mins
                    // 30, durationText "2:30" and the label "Hourly (2h 30m)"; 45 gives "0:45" and
                    // "Hourly (45m)".
                    int queuePosition = pricingHolder.getPricing().getBaseFare();
                    int hours = queuePosition / 60;
                    int mins = queuePosition % 60;
                    isRideActive = false;
                    if (isOneWay) {
                        // A non-zero getVatPercent() marks an hourly ride; a duration of zero or
                        // less leaves the hourly label unchanged.
                        if (pricingHolder.getPricing().getVatPercent() != 0) {
                            hourlyRadioView.setChecked(true);
                            fixedRadioView.setChecked(false);
                            queuePosition = pricingHolder.getPricing().getBaseFare();
                            hours = queuePosition / 60;
                            mins = queuePosition % 60;
                            if (queuePosition > 0) {
                                durationText = hours + ":" + (mins == 0 ? "00" : mins);
                                String hoursText = hours > 0 ? hours + "h" : "";
                                String minutesText = mins == 0 ? "" : " " + mins + "m";
                                if (hoursText.isEmpty())
                                    minutesText = minutesText.trim();

                                String labelText = hoursText + "" + mins;
                                if (!labelText.isEmpty()) {
                                    hourlyLabelView.setText("Hourly (" + hoursText + "" + minutesText + ")");
                                } else {
                                    hourlyLabelView.setText("Hourly (" + "0m" + ")");
                                }
                            }
                            hourlySelected = true;
                        } else {
                            fixedRadioView.setChecked(true);
                            hourlyRadioView.setChecked(false);
                            hourlySelected = false;
                        }
                    } else {
                        if (pricingHolder.getPricing().getVatPercent() != 0) {
                            fixedRadioEdit.setChecked(false);
                            hourlyEditRadio.setChecked(true);
                            queuePosition = pricingHolder.getPricing().getBaseFare();
                            hours = queuePosition / 60;
                            mins = queuePosition % 60;
                            if (queuePosition > 0) {
                                durationText = hours + ":" + (mins == 0 ? "00" : mins);
                                String hoursText = hours > 0 ? hours + "h" : "";
                                String minutesText = mins == 0 ? "" : " " + mins + "m";
                                if (hoursText.isEmpty())
                                    minutesText = minutesText.trim();
                                String labelText = hoursText + "" + mins;
                                if (!labelText.isEmpty()) {
                                    hourlyLabelEdit.setText("Hourly (" + hoursText + "" + minutesText + ")");
                                } else {
                                    hourlyLabelEdit.setText("Hourly (" + "0m" + ")");
                                }
                            }
                            hourlySelected = true;
                        } else {
                            fixedRadioEdit.setChecked(true);
                            hourlyEditRadio.setChecked(false);
                            hourlySelected = false;
                        }
                    }
                    // Rebuilt only after the vehicle, duration and locations are set, because the
                    // summary reads all three.
                    updateSummary();
                    // Status text color depends on the ride status code
                    switch (pricing.getRideStatus()) {
                        case 11:
                        case 200:
                            distanceText.setTextColor(Color.parseColor("#FF0000"));
                            fareText.setTextColor(Color.parseColor("#FF0000"));
                            break;
                        case 10:
                        case 12:
                        case 13:
                        case 15:
                        case 16:
                        case 40:
                        case 60:
                        case 210:
                            distanceText.setTextColor(Color.parseColor("#FFA500"));
                            fareText.setTextColor(Color.parseColor("#FFA500"));
                            break;
                        case 220:
                            distanceText.setTextColor(getResources().getColor(R.color.dark_blue));
                            fareText.setTextColor(getResources().getColor(R.color.dark_blue));
                            break;
                        // Any status code not listed above is shown in green.
                        default:
                            distanceText.setTextColor(Color.parseColor("#228B22"));
                            fareText.setTextColor(Color.parseColor("#228B22"));
                            break;
                    }
                    // Looks for the linked profile whose salutation equals getUnit(); the last
                    // match wins, and with no match an empty ContactDetails is kept.
                    ContactDetails selectedTaxi = new ContactDetails();
                    if (pricing.getUnit() != null && !pricing.getUnit().isEmpty()) {
                        for (ContactDetails contact : AppUtils.tripList) {
                            if (contact.getSalutation().equals(pricing.getUnit())) {
                                selectedTaxi = contact;
                            }
                        }
                    }
                    if (isOneWay) {
                        nameLabelView.setText(pricing.getCurrencyName() + " " + pricing.getPricingTag());
                        passengerName = pricing.getCurrencyName() + ";" + pricing.getPricingTag();
                        // Parenthesised parts and one following space are removed for display:
                        // "Booked (web) today" becomes "Booked today".
                        distanceText.setText(pricing.getTripLabel().replaceAll("\\(.*?\\) ?", ""));
                    } else {
                        // Edit mode prefers the matched linked profile's name and otherwise uses
                        // the currency name and pricing tag from the reply.
                        if (selectedTaxi != null && !(selectedTaxi.getLastName() + "" + (selectedTaxi.getLastName())).isEmpty()) {
                            durationText3.setText(selectedTaxi.getFirstName() + " " + selectedTaxi.getLastName());
                            passengerName = selectedTaxi.getFirstName() + ";" + selectedTaxi.getLastName();
                        } else {
                            durationText3.setText(pricing.getCurrencyName() + " " + pricing.getPricingTag());
                            passengerName = pricing.getCurrencyName() + ";" + pricing.getPricingTag();
                        }
                        fareText.setText(pricing.getTripLabel());
                    }
                    // priceTexts[0] is the price line and priceTexts[1] the reply's description,
                    // used as the additional information.
                    String[] priceTexts = getPriceTexts(pricing);
                    if (isOneWay) {
                        try {
                            // The not-available text is not copied, so the layout keeps its
                            // existing rate text in that case.
                            if (!priceTexts[0].equals(getString(R.string.estimated_rate_not_available))) {
                                estimateView.setText(priceTexts[0]);
                            }
                        } catch (NullPointerException npe) {
                            AppUtils.logError(npe);
                        }
                        try {
                            // An empty description hides the charges row; "Not Available" is still
                            // written to the hidden text.
                            if (priceTexts[1] != null && !priceTexts[1].equals("")) {
                                additionalInfoView.setText(priceTexts[1]);
                            } else {
                                chargesInfoViewLayout.setVisibility(View.GONE);
                                additionalInfoView.setText("Not Available");
                            }
                        } catch (NullPointerException npe) {
                            AppUtils.logError(npe);
                            chargesInfoViewLayout.setVisibility(View.GONE);
                        }
                    } else {
                        try {
                            if (!priceTexts[0].equals(getString(R.string.estimated_rate_not_available))) {
                                estimateEdit.setText(priceTexts[0]);
                            }
                        } catch (NullPointerException npe) {
                            AppUtils.logError(npe);
                        }
                        try {
                            if (priceTexts[1] != null && !priceTexts[1].equals("")) {
                                additionalInfoEdit.setText(priceTexts[1]);
                            } else {
                                additionalInfoLayout.setVisibility(View.GONE);
                                additionalInfoEdit.setText("Not Available");
                            }
                        } catch (NullPointerException npe) {
                            AppUtils.logError(npe);
                            additionalInfoLayout.setVisibility(View.GONE);
                            additionalInfoEdit.setText("Not Available");
                        }
                    }
                    // The passenger count is read from getTollCount().
                    try {
                        passengerCount = pricing.getTollCount();
                    } catch (Exception e) {
                        AppUtils.logError(e);
                    }
                    // A non-zero getSequence() turns on the passenger count; the hint then reads,
                    // for example, "<label> (3)" for three passengers.
                    if (passengerInfo.getSequence() != 0) {
                        String passengerHart = getString(R.string.number_of_passengers);
                        if (isOneWay) {
                            passengerCountHintView.setVisibility(View.VISIBLE);
                            passengerCountHintView.setText(passengerHart + " (" + passengerCount + ")");
                        } else {
                            passengerCountHintEdit.setVisibility(View.VISIBLE);
                            passengerCountHintEdit.setText(passengerHart + " (" + passengerCount + ")");
                        }
                    } else {
                        if (isOneWay)
                            passengerCountHintView.setVisibility(View.GONE);
                        else
                            passengerCountHintEdit.setVisibility(View.GONE);
                    }
                }
            } else {
                if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), response.getMessage(), null);
                } else {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), "An error occured", null);
                }
                // -1000 also closes the host activity after the message is shown.
                if (response.getStatusCode() == -1000) {
                    getActivity().finish();
                }
            }
        }
    };

	 	/**
	 	 * Receives the provider field values; the list is refilled in place, so the same list
	 	 * object stays shared with anything that already holds it.
	 	 */
	 	private ProviderRideFieldActivity.RideFieldListener rideFieldListener = new ProviderRideFieldActivity.RideFieldListener() {
	
			@Override
			public void onFieldsSelected(ArrayList<ExtraItem> tags) {
				extraList.clear();
				extraList.addAll(tags);
				
			}};
		
		
		/**
		 * Sends a receipt request with the session token, the reservation number and the
		 * USER_EMAIL value; receiptResultListener shows the outcome.
		 */
		private View.OnClickListener estimateClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				LinkItem linkItem = new LinkItem();
				linkItem.setName("API_SECURITY_KEY_PLACEHOLDER");
				linkItem.setUrl(customerName);
				linkItem.setImageUrl(reservationNumber);
				linkItem.setDescription(lastRideStatus);
				
				rideService.requestRideReceipt(getActivity(), receiptResultListener, linkItem);
			}
			};
		/**
		 * Used by both the pickup and the dropoff rows: the clicked view's id is saved, and
		 * openLocationEditor branches on it.
		 */
		private View.OnClickListener pickupLocationClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				lastClickedId = v.getId();
				// With location services off, one dialog button opens the location settings and
				// the other opens the editor anyway.
				if (AppUtils.isLocationDisabled(getActivity())) {

					AppUtils.showOkCancelDialog(
							getActivity(),
							getString(R.string.confirm_about_location_settings),

					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							getActivity().startActivity(
									new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					},

					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							openLocationEditor(lastClickedId);
						}
					});
				} else {
					openLocationEditor(lastClickedId);
				}
			}
		};
		/**
		 * Used by the edit-layout stop rows, whose id is the zero-based stop index: row 0 becomes
		 * stop number 1, and openLocationEditor(1) edits stops[0].
		 */
		private View.OnClickListener vehicleSelectClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lastClickedId = v.getId();
				// Stored in the shared field, which clearPassengerViews later reads to know which
				// stop to remove.
				AppConstants.selectedStopNumber = lastClickedId + 1;

				if (AppUtils.isLocationDisabled(getActivity())) {

					AppUtils.showOkCancelDialog(
							getActivity(),
							getString(R.string.confirm_about_location_settings),

					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							getActivity().startActivity(
									new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					},

					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							openLocationEditor(AppConstants.selectedStopNumber);
						}
					});
				} else {
					openLocationEditor(AppConstants.selectedStopNumber);
				}
			}
		};
		/**
		 * Opens the cancel confirmation dialog; the cancel request itself is sent only when the
		 * user confirms.
		 */
		private View.OnClickListener cancelRideClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCancelDialog("Cancel Ride"); 
			}
		};
		/**
		 * The order matters: clearPassengerViews uses the current stop count to remove the rows
		 * before it drops the stop, then addStopViews and redrawMarkers rebuild rows and markers
		 * from the shorter list.
		 */
		public View.OnClickListener refreshStopsClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				clearPassengerViews();
				addStopViews();
				redrawMarkers();
			}
		};
		/**
		 * Builds the quote request before validation, so the summary line is refreshed even when a
		 * location is missing; the trip rate and per-vehicle rates are requested only for valid
		 * locations.
		 */
		private View.OnClickListener bookClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final ServiceOption newRequest = buildQuoteRequest();
				
				if (RideEditFragment.this.validateLocations()) {
					
					rideService.getRate(getActivity(), rateResultListener,
							newRequest);

					// Passes no callback, so the per-vehicle rates are requested without any reply
					// handling here.
					rideService.getRates(getActivity(),
							newRequest, null);
				}
			}
		};
		
		/**
		 * Handles the save reply. On success the saved message is shown and the activity finishes
		 * with RESULT_OK; -300 offers another pickup time; other statuses show the server message.
		 */
		private ResultCallback bookingResultListener = new ResultCallback() {

			@Override
			public void onResult(ApiResponse response) {
				// 999 and 998 both mean the changes were accepted
				if (response.getStatusCode() == 999 || response.getStatusCode() == 998) {
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.changes_of_ride_are_saved), null);

					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
					
	            } else if (response.getStatusCode() == -300) {
	            	// Requested pickup time is taken; offer the time the server suggests instead
	            	final Schedule schedule = (Schedule)response;
	            	String message = "Error booking ride.";
	            	// If either date cannot be formatted, the generic "Error booking ride." text
	            	// is kept.
	            	try {
	            	message = "The requested pickup time of\n" + pickupTime.getTime().toLocaleString() +
						"\n is not available.  Do you want to book for \n" + schedule.getScheduledDate().toLocaleString()
						+ "\n instead?";
	            	} catch (Exception e) {
	            		
	            	}
					AppUtils.showOkCancelDialog(getActivity(), message,
							
							
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Accepting overwrites pickupTime and resends the
												// whole booking with this same listener, so another
												// -300 reply can offer yet another time.
												pickupTime.setTime(schedule.getScheduledDate());
												
												setPickupText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(pickupTime.getTime()));
												
												final Quote newRequest = buildBookingRequest();
												
												rideService.changeRide(getActivity(), bookingResultListener, newRequest);
											}
											
										}, 
												
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
													
												
												});
	            	
	              } else {
					if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
						
						// A message containing a backslash followed by '#' shows the company call
						// dialog instead of the message text.
						if (response.getMessage().contains("\\#")) {
							AppUtils.showCallDialog(getActivity(), session.getCompanyName(), session.getCompanyPhone());
						} else {
						AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), response.getMessage(), null);
						}
					}
					else {

						AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), "An error occured", null);
					}

				}
			}

		};
		
		/**
		 * Opens the driver map for the stored reservation; with location services off the user is
		 * first offered the settings screen.
		 */
		public View.OnClickListener locateDriverClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (AppUtils.isLocationDisabled(getActivity())) {

					AppUtils.showOkCancelDialog(
							getActivity(),
							getString(R.string.confirm_about_location_settings),

					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							getActivity().startActivity(
									new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					},

					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							Intent intent = new Intent(getActivity(),
					    			LocateMyDriverOnMapActivity.class);
					    	
					    	 intent.putExtra("RES_NO", reservationNumber);
					    	 
					    	getActivity().startActivity(intent);
						
						}
					});

				} else {

					Intent intent = new Intent(getActivity(),
			    			LocateMyDriverOnMapActivity.class);
			    	
			    	 intent.putExtra("RES_NO", reservationNumber);
			    	 
			    	getActivity().startActivity(intent);
				}

			}
		};
		/**
		 * Handles the cancel reply. On 999 it shows the confirmation, passing the reply's label as
		 * the cancel confirmation number.
		 */
		private ResultCallback fareResultListener = new ResultCallback() {

			@Override
			public void onResult(ApiResponse response) {
				if (response.getStatusCode() == 999) {
					FareOption newObject = (FareOption)response;
					
					showCancelConfirmation(newObject.getRate().getCode(), newObject.getLabel());
					
				} else { 
					if (response.getMessage() != null && response.getMessage().trim().length() != 0)
						AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), response.getMessage(), null);
					else
						AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), "An error occured", null);

				}
			}
			
		};
		
		/**
		 * Handles the receipt reply: success shows the sent-to-email message, anything else the
		 * server message or a generic error.
		 */
		private ResultCallback receiptResultListener = new ResultCallback() {

			@Override
			public void onResult(ApiResponse response) {
				if (response.getStatusCode() == 999) {

					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.send_receipt_to_email), null);
					
				} else { 
					if (response.getMessage() != null && response.getMessage().trim().length() != 0)
						AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), response.getMessage(), null);
					else
						AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), "An error occured", null);

				}
			}
			
		};
		
		
		/**
		 * Handles a single trip rate reply. Only the edit layout shows the result, so read-only
		 * mode returns after scrolling.
		 */
		private ResultCallback rateResultListener = new ResultCallback() {

			@Override
			public void onResult(ApiResponse response) {
				
				if (response.getStatusCode() == 999) {
				
					// A 999 reply of another type carries no rate and is ignored.
					if (!(response instanceof LineItem))
						return;
						

				LineItem newObject = (LineItem)response;
				
				int rideType = session.getPriceDisplayMode();
				DecimalFormat df2;
				
				// Pattern built from the reply label and the default locale's currency symbol:
				// label "USD", symbol "$" and 42.5 give "USD $42.50".
				String formatText =  newObject.getLabel() + " " + Currency.getInstance(Locale.getDefault()).getSymbol() + "0.00";
				df2 = new DecimalFormat(formatText);
				
				editScroll.smoothScrollTo(0, editScroll.getBottom());
				
				if (isOneWay) {
					return;
				}

				editScroll.smoothScrollTo(0, editScroll.getBottom());

				// Price display mode 0 shows the tax as the estimated rate, mode 1 the unit price
				// as the estimated total, and mode 3 the total plus the hourly details.
				if ( rideType == 0 ) {
					double tax = (double)newObject.getTax();

					estimateEdit.setText(getString(R.string.estimated_rate) + ": "
							+ df2.format(tax));
				}
				else if (rideType == 1) {
					  double unitPrice = (double)newObject
							  .getUnitPrice();
					 
					  
					  estimateEdit.setText(getString(R.string.estimated_total) + ": "
							  + df2.format(unitPrice));
					 
				} else if (rideType == 3) {

					midBar.setVisibility(View.VISIBLE);
					bottomBar.setVisibility(View.VISIBLE);

					rateTitleEdit.setText(getResources().getString(R.string.estimated_total));
					double unitPrice = (double)newObject
							  .getUnitPrice();
					estimateEdit.setText(df2.format(unitPrice));
					
						if (hourlySelected) {
							 extraFeeContainer.setVisibility(View.VISIBLE);

									extraFeeText.setText(df2.format(newObject.getFee()));

									durationContainer.setVisibility(View.VISIBLE);
									
						// getQuantity() is the minimum hourly time in minutes: 150 gives "2 hours
						// 30 mins", and 45 gives " 45 mins" with a leading space.
						int totalMinutes = newObject.getQuantity();
						
						int hrs = (totalMinutes / 60);
						int minutes = (totalMinutes % 60);
						
								String hourString = "";
								if (hrs > 0) {
									hourString = hrs + " hours";
								}
								
								if (minutes > 0) hourString += " " + minutes + " mins";

								durationText2.setText(hourString);
									
					}
					else {
						extraFeeContainer.setVisibility(View.GONE);
						durationContainer.setVisibility(View.GONE);
				
					}

				}
				
			// The reply's currency field carries the additional information; null hides that row.
			if (newObject.getCurrency() == null) {
				additionalInfoEdit.setText("No Additional Information");
				additionalInfoLayout.setVisibility(View.GONE);
			}
			else {
				additionalInfoLayout.setVisibility(View.VISIBLE);
				additionalInfoEdit.setText(newObject.getCurrency());
			}
				
				} else if (response.getStatusCode() == -999) {

					if (isOneWay)
						return;
					else
						estimateEdit.setText(getString(R.string.estimated_rate) + ": Not Available");

				}
				
				else if (response.getStatusCode() == -100) {

					if (isOneWay)
						return;
					
						LineItem newObject = (LineItem)response;
						if (newObject.getDescription() == null || newObject.getDescription() == "")
						estimateEdit.setText(getString(R.string.estimated_rate_not_available));
						else
						estimateEdit.setText(getString(R.string.estimated_rate_not_available) + " " + newObject.getDescription()); 

				} else {

					if (isOneWay)
						return;
					else
						estimateEdit.setText(getString(R.string.estimated_rate) + ": " + response.getMessage());

				}
			}
		};
		
		
		/**
		 * Opens the payment screen with request code 2104, passing the current card and payment
		 * fields.
		 */
		private View.OnClickListener paymentClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent newIntent = new Intent();
				newIntent.setClass(getActivity(), PaymentInfoActivity.class);
				newIntent.putExtra("CREDIT_CARD_EXP_MONTH", fare.getCreditCardExpMonth());
				newIntent.putExtra("CREDIT_CARD_EXP_YEAR", fare.getCreditCardExpYear());
				newIntent.putExtra("CREDIT_CARD_HOLDER_NAME",
						fare.getCreditCardHolderName());
				newIntent.putExtra("CREDIT_CARD_NUMBER", fare.getCreditCardNumber());
				newIntent.putExtra("CREDIT_CARD_TYPE", fare.getCreditCardType());
				newIntent.putExtra("PAYMENT_METHOD_ID",
						fare.getPaymentMethodId());
				newIntent.putExtra("PAYMENT_METHOD_TYPE",
						fare.getPaymentMethodType());
				newIntent.putExtra("CREDIT_CARD_POSTAL_CODE", fare.getCreditCardPostalCode());

				getActivity().startActivityForResult(newIntent,

				2104);

			}

		};

		/**
		 * Applies a payment chosen on the payment screen to fare and to the two payment labels.
		 */
		private PaymentInfoFragment2.PaymentInfoCallback paymentChangedListener = new PaymentInfoFragment2.PaymentInfoCallback() {

			@Override
			public void onPaymentInfoSaved(int paymentMethodType, int paymentMethodId,
					int cardType, boolean useCreditCard, String cardNo,
					String creditCardName, int cardYear, int cardMonth, String postalCode) {
				fare.setPaymentMethodType(paymentMethodType);
				fare.setPaymentMethodId(paymentMethodId);
				fare.setDefault(useCreditCard);
				fare.setCreditCardType(cardType);
				fare.setCreditCardNumber(cardNo);
				fare.setCreditCardHolderName(creditCardName);
				fare.setCreditCardExpYear(cardYear);
				fare.setCreditCardExpMonth(cardMonth);
				fare.setCreditCardPostalCode(postalCode);
				
				// The loop labels the matching pay-with option, but the block below writes both
				// labels again, so its text is what remains.
				for (DisplayOption option : extraStops) {
					
					if (option.getQuantity() == fare.getPaymentMethodType()) {
						
						if (option.isEnabled()) {

							if (option.getCode().equalsIgnoreCase("Credit Card")){
								dateText.setText(AppUtils.getCardTypeName(fare.getCreditCardType()) + maskLastFour(fare.getCreditCardNumber()));
								nameText.setText(AppUtils.getCardTypeName(fare.getCreditCardType()) + maskLastFour(fare.getCreditCardNumber()));
							}
							else {
								dateText.setText(option.getCode());
								nameText.setText(option.getCode());
							}
						}
						else {
							dateText.setText(PaymentTypeLookup.getPaymentTypeName(getActivity(), fare.getPaymentMethodType()));
							nameText.setText(PaymentTypeLookup.getPaymentTypeName(getActivity(), fare.getPaymentMethodType()));
						
						}
					}
				}

				// For a card the label is the card name plus the masked number; otherwise the name
				// of the payment type.
				if (fare.getPaymentMethodType() == PaymentTypeLookup.getCreditCardId(getActivity())) {
					updateStopText(fare.getPaymentMethodId());
					dateText.setText(AppUtils.getCardTypeName(fare.getCreditCardType()) + maskLastFour(fare.getCreditCardNumber()));
					nameText.setText(AppUtils.getCardTypeName(fare.getCreditCardType()) + maskLastFour(fare.getCreditCardNumber()));
				}
				else {
					updateStopText(fare.getPaymentMethodType());
					dateText.setText(PaymentTypeLookup.getPaymentTypeName(getActivity(), fare.getPaymentMethodType()));
					nameText.setText(PaymentTypeLookup.getPaymentTypeName(getActivity(), fare.getPaymentMethodType()));
				}
				
			
			}

		};

		/**
		 * Opens the vehicle type screen with request code 2105, passing the current vehicle id and
		 * a quote request; the choice returns through vehicleSelectionListener.
		 */
		private View.OnClickListener vehicleTypeClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent newIntent = new Intent(getActivity(), VehicleTypeActivity.class);
				newIntent.putExtra("VEHICLE_ID", currentRideStatus);
				newIntent.putExtra("GetRateInput", buildQuoteRequest());
				getActivity().startActivityForResult(newIntent, 2105);
			}
		};

    //Views

    private LinearLayout chargesInfoEditRoot = null;

    /**
     * Request code 1001 must match the case in onRequestPermissionsResult, which records the
     * answer and applies it to the map.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),  Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = true;

        } else {
            // Request location permission.
            ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1001);
        }
    }
    /**
     * Moves the given map to the last known location at zoom 15 and marks it with endMarker; when
     * no location is available, the my-location button is turned off.
     */
    private void moveCameraToCurrentLocation(final GoogleMap map) {
        try {
            if (hasLocationPermission) {
                // The listener is bound to the activity, so it is dropped if the activity stops
                // before the location arrives.
                locationClient.getLastLocation().addOnCompleteListener(getActivity(), new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {

                        if (task.isSuccessful()) {

                            lastLocation = (Location) task.getResult();
                            if (lastLocation != null) {
                                // Set the map's camera position to the current location of the device.
                                map.moveCamera(CameraUpdateFactory
                                        .newLatLngZoom(new LatLng(lastLocation.getLatitude(),
                                                lastLocation.getLongitude()), 15F));

                                endMarker = map.addMarker(new MarkerOptions()
                                        .title("Current Location")
                                        .icon(AppUtils.getMarkerIcon(5002))
                                        .position(new LatLng(lastLocation.getLatitude(),
                                                lastLocation.getLongitude())));
                                return;
                            }
                        }
                        Log.d("RideDetailsFragment", "Current location is null. Using defaults.");
                        Log.e("RideDetailsFragment", "Exception: %s", task.getException());
                        map.getUiSettings().setMyLocationButtonEnabled(false);
                    }
                });
            }
        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    /**
     * Each dialog uses the date_dialog layout and reports through dateConfirmListener.
     */
    private DateTimePickerDialog createDatePickerDialog(GregorianCalendar existingDate) {
        DateTimePickerDialog datePicker = new DateTimePickerDialog(getActivity(), existingDate);
        datePicker.setUpDateTime(R.layout.date_dialog, dateConfirmListener);
        return datePicker;
    }

    /** Listener for Vehicle Options Selection*/
    private VehicleTypeFragment.VehicleOptionsListener vehicleSelectionListener =
            new VehicleTypeFragment.VehicleOptionsListener() {

                // Receives the vehicle screen's choice with traveler counts. A change in adults,
                // children or bags sets dateChanged, which also allows later location changes to
                // ask for new rates.
                @Override
                public void onSave(String selection, int adults, int children, int duration) {

                    currentRideStatus = selection;

                    if(adults != adultCount || children != childSeatCount || duration != durationOffset)
                    {
                        adultCount = adults;
                        childSeatCount = children;
                        durationOffset = duration;
                        dateChanged = true;
                    }
                    try{


                    // refreshRideData(false, false) requests only the trip rate, not the
                    // per-vehicle rates.
                    if (!currentRideStatus.equals(selection) || dateChanged)
                    {
                        currentRideStatus = selection;
                        refreshRideData(false, false);
                    }
                    }
                    catch (Exception ex)
                    {
                        currentRideStatus = selection;
                    }


                    //Select the vehicle and take its passenger limit
                    try {

                        // A null lookup throws on the version read and is caught, keeping the
                        // previous vehicle and limit.
                        Record vehicle = AppUtils.findAirportOption(rateList, currentRideStatus);

                        if(vehicle.version!=0)maxPassengers = vehicle.version;
                        selectedVehicle = vehicle;
                    }
                    catch (Exception ex)
                    {
                        //bail
                    }

                    // "Shuttle/Share" is a special selection: it sets isLoading and shows the
                    // route's service type with the traveler line instead of a vehicle name.
                    if(!selection.equals("Shuttle/Share")) {
                        isLoading = false;
                        // rateList is reloaded from the session before the name lookup.
                        rateList = session.getVehicleTypes();
                        String titleText = AppUtils.getCodeForName(rateList, currentRideStatus);

                        //Show the name of the selected vehicle type
                        distanceView.setText(titleText);
                        extraText.setVisibility(View.GONE);

                    }
                    else {
                        isLoading = true;

                        //Shuttle Name
                        distanceView.setText(
                                session.getCompanySettings().getRoute().getServiceType()
                        );

                        extraText.setVisibility(View.VISIBLE);
                        //Adult/Child/Offset text
                        String travelerText = AppUtils.formatTravelers(adultCount,childSeatCount,durationOffset);
                        extraText.setText(travelerText);
                    }

                }
                @Override public void onCancel() {}
            };
    /**
     * Total hourly minutes last seen by parseScheduledTime, capped at 1440.
     */
    private int retryCount = 0;

    /** Click Listener for Profile Selection*/
    private void onProfileSelected(int selection, EditText etFirst, EditText etLast)
    {isRouteDrawn = true;
        // selection 0 uses the signed-in user, 1 starts a blank new passenger, and higher values
        // pick linked profile tripList[selection - 2]; bookingMode records which kind was chosen.
        selectionSource = selection;
        if(selection==0){
            AppUtils.currentTrip = new ContactDetails();
            AppUtils.currentProfile = new BookingDetails();

            bookingMode = 2;
            // The first and last name are joined with ";" and split again. If the first name
            // itself contains ";", the split shifts the parts and data[1] holds only part of the
            // name. An empty last name gives an empty data[1].
            passengerName = session.getUser().getFirstName() + ";" + session.getUser().getLastName();
            String[] data = passengerName.split(";", -1);
            etFirst.setText(data[0]);
            etLast.setText(data[1]);

            // Reloads the default vehicle, drivers, pay-with options and payment label from the
            // session.
            refreshVehicleData();
        }
        else if(selection==1)//new user
        {
            AppUtils.currentTrip = new ContactDetails();
            AppUtils.currentProfile = new BookingDetails();

            bookingMode = 3;
            etFirst.setText("");
            etLast.setText("");

            // On the first load, passengerName keeps its initial value; later selections of a new
            // user clear it.
            if(isFirstLoad == false)passengerName = "";

        }
        else //Linked Account Selection
        {
            bookingMode = 1;
            // Spinner position 3 maps to tripList[1], because positions 0 and 1 are the user and
            // the new passenger.
            AppUtils.currentTrip = AppUtils.tripList.get(selection-2);

            if(AppUtils.currentTrip!=null)
            {
                Log.e("LinkedProfile",AppUtils.currentTrip.getFirstName() + " " +AppUtils.currentTrip.getLastName());
            }

            //request passenger info for populated fields
            Traveler travel = new Traveler();
            travel.setCode("YOUR_API_KEY");
            travel.setLabel(customerName);
            travel.setDetails(AppUtils.currentTrip);


            // The linked profile's details arrive asynchronously; on success they become the
            // current profile and fill the name fields, provider fields and pay-with options.
            rideService.getLinkedProfileDetail(getActivity(), new RideServiceClient.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    if (getActivity() == null) return; // Ensure Activity is still attached

                    if(response.getStatusCode() == 999) {
                        if (response instanceof BookingDetails) {

                            AppUtils.currentProfile = (BookingDetails) response;

                            populateFromRide((BookingDetails) response, etFirst, etLast);

                        }
                    }
                    else if(response.getStatusCode() != -1) {
                        // A status of -1 shows nothing; other failures show the message in a
                        // dialog or a toast.
                        if (response.getMessage() != "" && response.getMessage() != null)
                            AppUtils.showMessageDialog(RideEditFragment.this.getActivity(), "Book Ride", response.getMessage(), null);
                        else AppUtils.showToast(RideEditFragment.this.getActivity(),response.getMessage());
                    }

                }
            }, travel);
        }

        // Cleared after the first selection so that later "new user" selections reset passengerName.
        isFirstLoad = false;
    }


    /**Validate the pickup, dropoff and stop locations*/
    private boolean validateLocations() {
        // Checks pickup, dropoff and each stop in that order and reports only the first one with
        // geo type -1; stop messages use the one-based number, so stops[1] is reported as Stop #2.
        if (pickupStop.getGeoType() == -1) {
            AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_pickup_location), null);
            return false;
        }
        if (dropoffStop.getGeoType() == -1) {
            AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_dropoff_location), null);
            return false;
        }
        for (int s = 0; s < stops.size(); s++) {
            if (stops.get(s).getGeoType() == -1) {
                AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_stop_location) + " for Stop #" + (s + 1), null);
                return false;
            }
        }
        return true;
    }

    /**Validate user input*/
    private boolean validateBooking() {
        // Checks run in a fixed order and the first failure shows its dialog and ends the check:
        // passenger name, vehicle, card data and expiry, pickup, dropoff, stops, authorized wait
        // text, provider fields and finally passenger count.
        boolean rideStatus;

        // The passenger name check reads durationText3, the passenger name text of the edit
        // layout.
        if (durationText3.getText().toString().isEmpty() || durationText3.getText().toString() == null ) {
            AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),getString(R.string.enter_first_name), null);
            rideStatus = false;
        } else if(durationText3.getText().toString().trim().isEmpty()) {
            AppUtils.showMessageDialog(getActivity(),getString(R.string.new_res), getActivity().getString(R.string.enter_passenger_name), null);
            rideStatus = false;
        }

        else if (currentRideStatus == "" || currentRideStatus == null){
            AppUtils.showMessageDialog(getActivity(),getActivity().getTitle().toString(), getString(R.string.enter_vehicle_type), null);
            rideStatus = false;
        }else if(distanceView.getText().toString().equals("") ){
            AppUtils.showMessageDialog(getActivity(),getActivity().getTitle().toString(), "Select a Vehicle Type", null);
            rideStatus = false;

        }
        else if(fare.getPaymentMethodType() == PaymentTypeLookup.getCreditCardId(getActivity()) && (fare.getCreditCardNumber() == "" || fare.getCreditCardNumber() == null))
        {
            AppUtils.showMessageDialog(getActivity(),getActivity().getTitle().toString(), getString(R.string.enter_payment_info), null);
            rideStatus = false;
        }
        else if(fare.getPaymentMethodType() == PaymentTypeLookup.getCreditCardId(getActivity()) && fare.getCreditCardExpYear() < Calendar.getInstance().get(Calendar.YEAR))
        {
            AppUtils.showMessageDialog(getActivity(),getString(R.string.new_res),getString(R.string.credit_card_expired), null);
            rideStatus = false;
        }
        else if(fare.getPaymentMethodType() == PaymentTypeLookup.getCreditCardId(getActivity()) && (fare.getCreditCardExpYear() == Calendar.getInstance().get(Calendar.YEAR) &&
                fare.getCreditCardExpMonth() < Calendar.getInstance().get(Calendar.MONTH)))
        {
            AppUtils.showMessageDialog(getActivity(),getString(R.string.new_res),getString(R.string.credit_card_expired), null);
            rideStatus = false;
        }
        else if(pickupStop.getGeoType() == -1)
        {
            AppUtils.showMessageDialog(getActivity(),getActivity().getTitle().toString(), getString(R.string.enter_pickup_location), null);
            rideStatus = false;

        }
        else if(dropoffStop.getGeoType() == -1)
        {
            AppUtils.showMessageDialog(getActivity(),getActivity().getTitle().toString(), getString(R.string.enter_dropoff_location), null);
            rideStatus = false;

        }


        else

        {
            boolean stopCheck = true;
            for(int s = 0; s < stops.size(); s++) {
                if (stops.get(s).getGeoType() == -1) {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_stop_location) + " for Stop #" + (s + 1), null);
                    stopCheck = false;
                    break;
                }
            }

            if(!stopCheck)rideStatus = false;

        else if(authorizedWaitInput.getText().toString().equals(""))
        {
            AppUtils.showMessageDialog(getActivity(),getActivity().getTitle().toString(), "Enter an Authorized Wait time", null);
            rideStatus = false;
        }


        else

        {
            // Each available provider field needs a value in extraList with the same code and a
            // non-empty name; an empty extraList fails at the first available field.
            boolean driverCheck = true;

            for(Driver customer : optionList) {
                if(customer.getAvailable()==false)continue;

                if(extraList.isEmpty())
                {
                    driverCheck=false;
                    AppUtils.showMessageDialog(getActivity(),getActivity().getTitle().toString(), "Please fill in the required field: " + customer.getFirstName(), null);
                    break;
                }

                for (ExtraItem extra : extraList) {

                    if (customer.getDriverId().equals(extra.getCode()) ) {

                        try {

                            if (extra.getName().equals(""))
                            {
                                AppUtils.showMessageDialog(getActivity(),getActivity().getTitle().toString(), "Please fill in the required field: " + customer.getFirstName(), null);
                                driverCheck = false;
                                break;
                            }

                        } catch (NullPointerException e)
                        {
                            AppUtils.showMessageDialog(getActivity(),getActivity().getTitle().toString(), "Please fill in the required field: " + customer.getFirstName(), null);
                            driverCheck = false;
                            break;

                        }
                    }


            }

                if(driverCheck==false)break;

        }

        if(driverCheck == false)rideStatus = false;

            else
        {
            // Passenger count is checked only when getSequence() is non-zero. A normal vehicle
            // with a non-zero version caps the count at that version, so 5 fails for a version of
            // 4; Shuttle/Share or version 0 uses maxPassengers.
            if(passengerInfo.getSequence() != 0)
            {
                if(!currentRideStatus.equals("Shuttle/Share") && selectedVehicle.version!=0)
                {
                    if(passengerCount==0 || passengerCount < minPassengers || passengerCount> selectedVehicle.version )
                    {
                        AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), "Number of Passengers for " + selectedVehicle.getCode() + " must be from 1 to " + maxPassengers + ".",null);
                        rideStatus = false;
                    }

                    else rideStatus = true;
                }
                else {
                    if (passengerCount == 0 || passengerCount < minPassengers || passengerCount > maxPassengers)
                    {
                        AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), "Number of Passengers for " + selectedVehicle.getCode() + " must be from 1 to " + maxPassengers + ".", null);
                        rideStatus = false;
                    } else rideStatus = true;
                }
            }
            else rideStatus = true;

        } } }

            return rideStatus;
    }

    /**
     * Starts a route download when both pickup and dropoff markers exist. The URL includes the
     * stop markers and the company settings, and FetchDataTask then hands the reply to
     * ParseRouteTask.
     */
    private void fetchRouteData(){

        try {
            if (pickupMarker == null || dropoffMarker == null) return;
            String url = AppUtils.buildDirectionsUrl(
                    pickupMarker.getPosition(),
                    dropoffMarker.getPosition(),
                    mapMarkers,
                    passengerInfo
            );


            // Start downloading the route data
            FetchDataTask fetchData = new FetchDataTask();

            // Runs on the thread pool so the download does not wait behind other AsyncTasks.
            fetchData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }catch (Exception ex)
        {
            AppUtils.logError(ex);
        }

    }

    /**
     * Replaces the pickup and dropoff markers and adds a numbered marker per stop on the active
     * map, then fits the camera. Each part has its own try, so a location without coordinates does
     * not stop the others.
     */
    private void redrawMapMarkers()
    {

        try{
        if(pickupMarker!=null) pickupMarker.remove();

            pickupMarker = isOneWay ? mapSecondary.addMarker(new MarkerOptions()
                    .title("Pickup")
                    .icon(AppUtils.getMarkerIcon(5000))
                    .position(new LatLng(pickupStop.getCoordinate().getLatitude(),
                            pickupStop.getCoordinate().getLongitude())))

                    :
                    mapPrimary.addMarker(new MarkerOptions()
                    .title("Pickup")
                    .icon(AppUtils.getMarkerIcon(5000))
                    .position(new LatLng(pickupStop.getCoordinate().getLatitude(),
                            pickupStop.getCoordinate().getLongitude())));

        }catch (Exception ex){ AppUtils.logError(ex);}

        try{

            if(dropoffMarker!=null) dropoffMarker.remove();

            dropoffMarker = isOneWay ? mapSecondary.addMarker(new MarkerOptions()
                    .title("Dropoff")
                    .icon(AppUtils.getMarkerIcon(5001))
                    .position(new LatLng(dropoffStop.getCoordinate().getLatitude(),
                            dropoffStop.getCoordinate().getLongitude()))) :

                    mapPrimary.addMarker(new MarkerOptions()
                    .title("Dropoff")
                    .icon(AppUtils.getMarkerIcon(5001))
                    .position(new LatLng(dropoffStop.getCoordinate().getLatitude(),
                        dropoffStop.getCoordinate().getLongitude())));

        }catch (Exception ex){AppUtils.logError(ex);}

        try{
        if(isOneWay) {
            // Stop markers are numbered from 1 in title and snippet. They are appended without
            // clearing mapMarkers; redrawMarkers clears it before calling this.
            int stopNum = 1;
            for (LocationRecord x : stops) {

                mapMarkers.add(

                    mapSecondary.addMarker(new MarkerOptions()
                            .snippet(String.valueOf(stopNum))
                            .icon(AppUtils.getMarkerIcon(5004))
                            .title("Stop " + stopNum)
                            .position(new LatLng(x.getCoordinate().getLatitude(), x.getCoordinate().getLongitude()))));

                stopNum++;
            }

        }
        else
        {
            int stopNum = 1;
            for (LocationRecord x : stops) {

                mapMarkers.add(

                    mapPrimary.addMarker(new MarkerOptions()
                            .snippet(String.valueOf(stopNum))
                            .icon(AppUtils.getMarkerIcon(5004))
                            .title("Stop " + stopNum)
                            .position(new LatLng(x.getCoordinate().getLatitude(), x.getCoordinate().getLongitude())))
                  );

                stopNum++;
            }
        }
}catch (Exception ex){AppUtils.logError(ex);}
        zoomToFit();
    }

    /**
     * Hours run from 0 to 23, and minutes are a four-step picker over 0, 15, 30 and 45 whose value
     * is the index. A stored "1:30" selects hour 1 and index 30 / 15 = 2; "1:00" selects index 0.
     */
    private void initTimePickers(NumberPicker hourPicker, NumberPicker minutePicker)
    {
            //Hours

            hourPicker.setMinValue(0);
            hourPicker.setMaxValue(23);
            hourPicker.setWrapSelectorWheel(false);

            //Minutes
            String[] minuteValues = {"0", "15", "30", "45"};
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(minuteValues.length - 1);
            minutePicker.setDisplayedValues(minuteValues);
            minutePicker.setWrapSelectorWheel(false);

            if(!durationText.isEmpty()) {

                int storedHours = Integer.parseInt(durationText.split(":")[0]);
                int storedMinutes = Integer.parseInt(durationText.split(":")[1]);

                hourPicker.setValue(storedHours);
                // Minutes off a quarter are rounded down: "1:50" selects index 3, which shows 45.
                minutePicker.setValue(storedMinutes/15);

            }

    }


    TextView titleText;
    /**
     * Container of the read-only layout; its stop rows go right after pickupLocationViewLayout.
     */
    private LinearLayout altPanel = null;
    /**
     * The llRatesEdit block; hidden in price display mode 2 and when extras are hidden.
     */
    private LinearLayout bottomLayout = null;


    /**
     * Shows and places the authorized wait row of the active layout when the company setting
     * getExtraStops() is non-zero, then hides the vehicle and rate blocks when getHideExtras() is
     * 1.
     */
    private void showRideViews() {
        if (isRideActive()) {
            if (!this.isOneWay) {
                this.authorizedWaitLayout.setVisibility(View.VISIBLE);
                this.authorizedWaitDivider.setVisibility(View.VISIBLE);
            } else {
                this.authorizedWaitLayoutView.setVisibility(View.VISIBLE);
                this.altDivider.setVisibility(View.VISIBLE);
            }
            if (this.passengerInfo.getExtraStops() == 2) {
                if (!this.isOneWay) {
                    this.stopsContainer.removeView(this.authorizedWaitLayout);
                    this.stopsContainer.removeView(this.authorizedWaitDivider);
                    // Both views are inserted at the same index, so the divider ends up above the
                    // row: with the anchor at 7 the row goes to 8 and is then pushed to 9 by the
                    // divider.
                    this.stopsContainer.addView(this.authorizedWaitLayout, this.stopsContainer.indexOfChild(this.otherFieldsEdit) + 1);
                    this.stopsContainer.addView(this.authorizedWaitDivider, this.stopsContainer.indexOfChild(this.otherFieldsEdit) + 1);
                } else {
                    this.altPanel.removeView(this.authorizedWaitLayoutView);
                    this.altPanel.removeView(this.altDivider);
                    this.altPanel.addView(this.authorizedWaitLayoutView, this.altPanel.indexOfChild(this.dropRow) + 1);
                    this.altPanel.addView(this.altDivider, this.altPanel.indexOfChild(this.dropRow) + 1);
                }
            }
            if (this.passengerInfo.getExtraStops() == 3) {
                if (!this.isOneWay) {
                    this.stopsContainer.removeView(this.authorizedWaitLayout);
                    this.stopsContainer.removeView(this.authorizedWaitDivider);
                    this.stopsContainer.addView(this.authorizedWaitLayout, this.stopsContainer.indexOfChild(this.dropoffLocationLayoutEdit) + 1);
                    this.stopsContainer.addView(this.authorizedWaitDivider, this.stopsContainer.indexOfChild(this.dropoffLocationLayoutEdit) + 1);
                } else {
                    this.altPanel.removeView(this.authorizedWaitLayoutView);
                    this.altPanel.removeView(this.altDivider);
                    this.altPanel.addView(this.authorizedWaitLayoutView, this.altPanel.indexOfChild(this.contactLayout) + 1);
                    this.altPanel.addView(this.altDivider, this.altPanel.indexOfChild(this.contactLayout) + 1);
                }
            }
            if (passengerInfo.getAuthorizedWaitLabel() != null && !passengerInfo.getAuthorizedWaitLabel().equals("")) {
                if (!this.isOneWay) {
                    this.authorizedWaitTitle.setText(this.passengerInfo.getAuthorizedWaitLabel());
                } else {
                    this.altNameView.setText(this.passengerInfo.getAuthorizedWaitLabel());
                }
            }
            if (this.passengerInfo.getInfoText() != null && !this.passengerInfo.getInfoText().isEmpty()) {
                if (!this.isOneWay) {
                    this.addIcon.setVisibility(View.VISIBLE);
                } else {
                    this.altAddIcon.setVisibility(View.VISIBLE);
                }
            }
            // Input type 1 shows the minutes field with the stored value; type 0 shows the switch.
            if (this.passengerInfo.getAuthorizedWaitInputType() == 1) {
                if (!this.isOneWay) {
                    this.authorizedWaitInput.setVisibility(View.VISIBLE);
                    this.authorizedWaitInput.setText(Integer.toString(this.passengerCount2));
                    this.iconView.setVisibility(View.VISIBLE);
                } else {
                    this.authorizedWaitDataView.setVisibility(View.VISIBLE);
                    this.authorizedWaitDataView.setText(Integer.toString(this.passengerCount2));
                }
            }
            if (passengerInfo.getAuthorizedWaitInputType() == 0) {
                if (!this.isOneWay) {
                    this.authorizedWaitSwitch.setVisibility(View.VISIBLE);
                } else {
                    this.altSwitch.setVisibility(View.VISIBLE);
                }
            }
        }
        if (passengerInfo.getHideExtras() == 1) {
            bodyLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds "vehicle  |  duration  |  from to to", for example "Sedan  |  2 hours 30 mins  |  ABC
     * to Springfield". A point-to-point ride puts the company's pointToPointSummary in the middle.
     */
    private void updateSummary() {
        String sourceText, infoDetails;
        int hours, minutes = 0;
        String summaryText = "";

        if (this.distanceView.getText().toString().trim().length() > 0)
            summaryText = this.distanceView.getText().toString().trim() + "  |  ";

        if (hourlySelected) {
            parseScheduledTime();
            if (!durationText.isEmpty()) {
                // For "2:30" hours is 2 and minutes 30; "0:00" or an empty duration gives " 0
                // hours  |  ".
                hours = Integer.parseInt(durationText.split(":")[0]);
                minutes = Integer.parseInt(durationText.split(":")[1]);
            } else {
                hours = 0;
            }
            infoDetails = ((hours > 0) ? String.valueOf(hours) + " hours " : "") + ((minutes > 0) ? String.valueOf(minutes) + " mins" : "");
            if (infoDetails.trim().length() > 0) {
                infoDetails = infoDetails + "  |  ";
            } else {
                infoDetails = " 0 hours  |  ";
            }
        } else {
            infoDetails = passengerInfo.pointToPointSummary + "  |  ";
        }
        if (this.pickupStop != null && this.pickupStop.getCity() != null) {
            if (!this.pickupStop.getCity().isEmpty() || !this.pickupStop.getAirportCode().isEmpty()) {
                // An airport (geo type 1) is named by its code and any other type by its city; a
                // location with neither city nor airport code reads "blank".
                sourceText = (this.pickupStop.getGeoType() == 1) ? this.pickupStop.getAirportCode() + " to " : this.pickupStop.getCity() + " to ";
            } else {
                sourceText = "blank to ";
            }
        } else {
            sourceText = "blank to ";
        }
        if (this.dropoffStop != null && this.dropoffStop.getCity() != null) {
            sourceText += ((!this.dropoffStop.getCity().isEmpty() || !this.dropoffStop.getAirportCode().isEmpty()) ? (this.dropoffStop.getGeoType() == 1) ? this.dropoffStop.getAirportCode() : this.dropoffStop.getCity() : "blank");
        } else {
            sourceText += "blank";
        }
        String combinedText = summaryText + infoDetails + sourceText;
        this.overlayText.setText(combinedText);
    }

    /**
     * Builds the passenger spinner entries only when selectedTripIndex is 1. The order, user then
     * new passenger then linked profiles, is the index mapping onProfileSelected relies on.
     */
    private void buildPassengerList() {
        int primaryColor = 0;
        int challengeColor = 0;
        if (AppUtils.selectedTripIndex == 1) {
            bookingMode = 2;
            labelList = new ArrayList<>();
            primaryColor = Color.parseColor("#236B8E");
            challengeColor = Color.parseColor("#8B3A3A");
            String passengerLabel = this.session.getUser().getFirstName() + " " + this.session.getUser().getLastName() + " (Self)";
            SpannableString selfLabel = new SpannableString(passengerLabel);
            selfLabel.setSpan(new ForegroundColorSpan(primaryColor), 0, passengerLabel.length(), 0);
            SpannableString addPassengerLabel = new SpannableString("New Passenger");
            // 13 is the length of "New Passenger", so the colour covers the whole label.
            addPassengerLabel.setSpan(new ForegroundColorSpan(challengeColor), 0, 13, 0);
            labelList.add(selfLabel);
            labelList.add(addPassengerLabel);
            if (AppUtils.tripList != null && AppUtils.tripList.size() > 0) {
                challengeColor = getResources().getColor(R.color.black);
                for (int i = 0; i < AppUtils.tripList.size(); i++) {
                    String itemText = AppUtils.tripList.get(i).getFirstName() + " " + AppUtils.tripList.get(i).getLastName();
                    SpannableString itemLabel = new SpannableString(itemText);
                    itemLabel.setSpan(new ForegroundColorSpan(challengeColor), 0, itemText.length(), 0);
                    labelList.add(itemLabel);
                }
            }
            passengerAdapter = new PassengerAdapter(getActivity(), android.R.layout.simple_list_item_1, labelList);
        }
    }

    /**
     * Read-only mode only: the action button is shown when the company's action button is visible
     * (1) and has a non-empty link, using the company text when one is given.
     */
    private void showActionButton() {
        try {
            if (isOneWay) {
                if (this.passengerInfo.getActionButton().getVisible() == 1 && (this.passengerInfo.getActionButton().getLink() != null && !this.passengerInfo.getActionButton().getLink().isEmpty())) {
                    this.actionsLayout.setVisibility(View.VISIBLE);
                    this.actionButton.setVisibility(View.VISIBLE);
                    if (this.passengerInfo.getActionButton().getText() != null && !this.passengerInfo.getActionButton().getText().isEmpty()) {
                        this.actionButton.setText(this.passengerInfo.getActionButton().getText());
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * A non-zero getExtraStops() means the authorized wait row is in use; missing settings count
     * as false.
     */
    private boolean isRideActive() {
        try {
            return passengerInfo.getExtraStops() != 0 ? true : false;
        } catch (NullPointerException e) {
            AppUtils.logError(e);
            return false;
        }
    }

    /**
     * Shows the passenger count field with the current count unless the company passenger mode is
     * 0; the text view argument is not read.
     */
    private void showCountField(LinearLayout mLayout, TextView mText, EditText mInput) {
        try {
            if (passengerInfo.getPassengerMode() == 0)
                return;
            mLayout.setVisibility(View.VISIBLE);
            mInput.setText(String.valueOf(passengerCount));
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * With permission only the my-location button is hidden; without it the my-location layer is
     * turned off, the stored location dropped and permission requested. A map that has not loaded
     * yet is skipped.
     */
    private void disableMyLocation() {
        try {
            if (isOneWay) {
                if (mapSecondary == null)
                    return;
                if (hasLocationPermission) {
                    mapSecondary.getUiSettings().setMyLocationButtonEnabled(false);
                } else {
                    mapSecondary.setMyLocationEnabled(false);
                    mapSecondary.getUiSettings().setMyLocationButtonEnabled(false);
                    lastLocation = null;
                    requestLocationPermission();
                }
            } else {
                if (mapPrimary == null)
                    return;
                if (hasLocationPermission) {
                    mapPrimary.getUiSettings().setMyLocationButtonEnabled(false);
                } else {
                    mapPrimary.setMyLocationEnabled(false);
                    mapPrimary.getUiSettings().setMyLocationButtonEnabled(false);
                    lastLocation = null;
                    requestLocationPermission();
                }
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    /**
     * Fits the active map's camera to the pickup, dropoff, stop and dropMarker positions with 150
     * px padding. With no marker the bounds build throws and is ignored, so neither the camera nor
     * the route changes.
     */
    private void zoomToFit() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (this.pickupMarker != null) {
            builder.include(this.pickupMarker.getPosition());
        }
        if (this.dropoffMarker != null) {
            builder.include(this.dropoffMarker.getPosition());
        }
        for (Marker marker : mapMarkers) {
            builder.include(marker.getPosition());
        }
        if (this.dropMarker != null) {
            builder.include(this.dropMarker.getPosition());
        }
        try {
            LatLngBounds bounds = builder.build();
            CameraUpdate zoomer = CameraUpdateFactory.newLatLngBounds(bounds, 150);
            // A successful bounds build also restarts the route download, so location changes that
            // call this also redraw the route.
            fetchRouteData();
            try {
                if (isOneWay) {
                    mapSecondary.animateCamera(zoomer);
                } else {
                    mapPrimary.animateCamera(zoomer);
                }
            } catch (Exception e) {
                // Fall back to explicit dimensions when the map has not been laid out yet
                zoomer = CameraUpdateFactory.newLatLngBounds(bounds, 250, 250, 0);
                if (isOneWay) {
                    mapSecondary.animateCamera(zoomer);
                } else {
                    mapPrimary.animateCamera(zoomer);
                }
            }
        } catch (Exception e) {
            AppUtils.ignoreError(e);
        }
    }

    /**
     * Clears the stop markers, redraws all markers and rewrites each stop row's text; used after a
     * stop is removed so the numbering follows the new list.
     */
    private void redrawMarkers() {
        for (Marker currentMarker : this.mapMarkers) {
            currentMarker.remove();
        }
        this.mapMarkers.clear();
        redrawMapMarkers();
        for (int i = 0; i < stops.size(); i++) {
            String address = (stops.get(i).getGeoType() == 0) ? LocationRecord.formatAddress(stops.get(i).getLandmarkName(), stops.get(i).getBuildingNumber(), stops.get(i).getStreetName(), stops.get(i).getCity(), stops.get(i).getStateProvince(),
                    stops.get(i).getPostalCode()) : (stops.get(i).getGeoType() == 1) ? Place.buildDisplayName(getActivity(), stops.get(i).getAirportName(), stops.get(i).getAirportCode(),
                    stops.get(i).getAirlineCode(), stops.get(i).getTerminal(), stops.get(i).getFlightNumber()) : session.getCompanySettings().getContactName();
            setStopText(address, i);
        }
    }

    /**
     * Draws centred text onto a mutable copy of a drawable resource. Text is 11 dp, reduced to 10
     * dp when it is at least the icon width minus 4 px; the baseline drops by -(ascent + descent)
     * / 2 below the centre, for example 11 px for ascent -30 and descent 8.
     */
    private Bitmap createMarkerIcon(int theImage, String theText) {
        Bitmap bm = BitmapFactory.decodeResource(getResources(), theImage).copy(Bitmap.Config.ARGB_8888, true);
        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dpToPx(getContext(), 11));

        Rect textRect = new Rect();
        paint.getTextBounds(theText, 0, theText.length(), textRect);

        Canvas canvas = new Canvas(bm);
        // Shrink the text when it does not fit the icon
        if (textRect.width() >= (canvas.getWidth() - 4))
            paint.setTextSize(dpToPx(getContext(), 10));
        // Two pixels left of centre; the paint is centre-aligned, so this is where the text's
        // middle lands.
        int xPos = (canvas.getWidth() / 2) - 2;
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));
        canvas.drawText(theText, xPos, yPos, paint);
        return bm;
    }

    /**
     * Removes the edit-layout stop rows, which sit right after the pickup row, and empties
     * rateLabels. The count is read before the stop is removed so every existing row goes.
     */
    private void clearPassengerViews() {
        int numStops = stops.size();
        stopsContainer.removeViews(this.insertIndex + 1, numStops);
        rateLabels.clear();
        // Removes the stop at selectedStopNumber - 1; a value outside 1..size throws.
        stops.remove(AppConstants.selectedStopNumber - 1);
    }

    /**
     * Opens the location screen prefilled with one location's fields. The request code tells the
     * results apart: 1001 pickup, 1002 dropoff, 1003 a new or existing stop; an id that is not the
     * pickup, dropoff or add-stop view is taken as a stop number.
     */
    private void openLocationEditor(int viewId) {
        Intent intent;

        if (viewId == R.id.llPickupLocationEdit) {
            intent = new Intent();
            intent.setClass(getActivity(), PickupDropoffLocationActivity.class);
            intent.putExtra("TYPE_MAP", 1100);
            intent.putExtra("TYPE_ADDRESS_ON_MAP", pickupStop.getGeoType());
            intent.putExtra("STREET_ON_MAP", pickupStop.getStreetName());
            intent.putExtra("BUILDING_NUMBER_ON_MAP", pickupStop.getBuildingNumber());
            intent.putExtra("CITY_ON_MAP", pickupStop.getCity());
            intent.putExtra("STATE_ON_MAP", pickupStop.getStateProvince());
            intent.putExtra("POSTAL_CODE_ON_MAP", pickupStop.getPostalCode());
            intent.putExtra("AIRPORT_NAME_ON_MAP", pickupStop.getAirportName());
            intent.putExtra("AIRPORT_CODE_ON_MAP", pickupStop.getAirportCode());
            intent.putExtra("AIRLINE_CODE_ON_MAP", pickupStop.getAirlineCode());
            // The terminal value travels under the AIRLINE_NAME_ON_MAP key.
            intent.putExtra("AIRLINE_NAME_ON_MAP", pickupStop.getTerminal());
            intent.putExtra("FLIGHT_NUMBER_ON_MAP", pickupStop.getFlightNumber());
            intent.putExtra("TYPE_SCREEN", 4002);
            intent.putExtra("NOTES", pickupStop.getAddressLine3());
            intent.putExtra("MEET_POINT", pickupStop.getMeetPointCode());
            intent.putExtra("COUNTRY_CODE", pickupStop.getCountryCode());
            intent.putExtra("COORDINATE", pickupStop.getCoordinate());
            intent.putExtra("PICKUP_DATE_TIME", pickupTime);
            getActivity().startActivityForResult(intent, 1001);
            return;
        } else if (viewId == R.id.llDropoffLocationEdit) {
            intent = new Intent();
            intent.setClass(getActivity(), PickupDropoffLocationActivity.class);
            intent.putExtra("TYPE_MAP", 1101);
            intent.putExtra("TYPE_ADDRESS_ON_MAP", dropoffStop.getGeoType());
            intent.putExtra("STREET_ON_MAP", dropoffStop.getStreetName());
            intent.putExtra("BUILDING_NUMBER_ON_MAP", dropoffStop.getBuildingNumber());
            intent.putExtra("CITY_ON_MAP", dropoffStop.getCity());
            intent.putExtra("STATE_ON_MAP", dropoffStop.getStateProvince());
            intent.putExtra("POSTAL_CODE_ON_MAP", dropoffStop.getPostalCode());
            intent.putExtra("AIRPORT_NAME_ON_MAP", dropoffStop.getAirportName());
            intent.putExtra("AIRPORT_CODE_ON_MAP", dropoffStop.getAirportCode());
            intent.putExtra("AIRLINE_CODE_ON_MAP", dropoffStop.getAirlineCode());
            intent.putExtra("AIRLINE_NAME_ON_MAP", dropoffStop.getTerminal());
            intent.putExtra("FLIGHT_NUMBER_ON_MAP", dropoffStop.getFlightNumber());
            intent.putExtra("TYPE_SCREEN", 4002);
            intent.putExtra("NOTES", dropoffStop.getAddressLine3());
            intent.putExtra("MEET_POINT", dropoffStop.getMeetPointCode());
            intent.putExtra("COUNTRY_CODE", dropoffStop.getCountryCode());
            intent.putExtra("COORDINATE", dropoffStop.getCoordinate());
            intent.putExtra("PICKUP_DATE_TIME", pickupTime);
            getActivity().startActivityForResult(intent, 1002);
            return;
        } else if (viewId == R.id.ivAddStop) {
            Intent intent2 = new Intent();
            intent2.setClass(getActivity(), PickupDropoffLocationActivity.class);
            intent2.putExtra("TYPE_MAP", 1003);
            // A new stop starts with geo type -1 and blank fields, and its COORDINATE extra is an
            // empty string rather than a coordinate object.
            intent2.putExtra("TYPE_ADDRESS_ON_MAP", -1);
            intent2.putExtra("STREET_ON_MAP", "");
            intent2.putExtra("BUILDING_NUMBER_ON_MAP", "");
            intent2.putExtra("CITY_ON_MAP", "");
            intent2.putExtra("STATE_ON_MAP", "");
            intent2.putExtra("POSTAL_CODE_ON_MAP", "");
            intent2.putExtra("AIRPORT_NAME_ON_MAP", "");
            intent2.putExtra("AIRPORT_CODE_ON_MAP", "");
            intent2.putExtra("AIRLINE_CODE_ON_MAP", "");
            intent2.putExtra("AIRLINE_NAME_ON_MAP", "");
            intent2.putExtra("FLIGHT_NUMBER_ON_MAP", "");
            intent2.putExtra("TYPE_SCREEN", 4002);
            intent2.putExtra("NOTES", "");
            intent2.putExtra("MEET_POINT", "");
            intent2.putExtra("COUNTRY_CODE", "");
            intent2.putExtra("COORDINATE", "");
            intent2.putExtra("PICKUP_DATE_TIME", pickupTime);
            getActivity().startActivityForResult(intent2, 1003);
        } else {
            // Any other id refers to an existing stop, one-based
            int stopIndex = viewId - 1;
            // stopIndex must lie within stops, or the first stops.get throws before the screen
            // opens.
            Intent stopIntent = new Intent();
            stopIntent.setClass(getActivity(), PickupDropoffLocationActivity.class);
            stopIntent.putExtra("TYPE_MAP", 1003);
            stopIntent.putExtra("TYPE_ADDRESS_ON_MAP", stops.get(stopIndex).getGeoType());
            stopIntent.putExtra("STREET_ON_MAP", stops.get(stopIndex).getStreetName());
            stopIntent.putExtra("BUILDING_NUMBER_ON_MAP", stops.get(stopIndex).getBuildingNumber());
            stopIntent.putExtra("CITY_ON_MAP", stops.get(stopIndex).getCity());
            stopIntent.putExtra("STATE_ON_MAP", stops.get(stopIndex).getStateProvince());
            stopIntent.putExtra("POSTAL_CODE_ON_MAP", stops.get(stopIndex).getPostalCode());
            stopIntent.putExtra("AIRPORT_NAME_ON_MAP", stops.get(stopIndex).getAirportName());
            stopIntent.putExtra("AIRPORT_CODE_ON_MAP", stops.get(stopIndex).getAirportCode());
            stopIntent.putExtra("AIRLINE_CODE_ON_MAP", stops.get(stopIndex).getAirlineCode());
            stopIntent.putExtra("AIRLINE_NAME_ON_MAP", stops.get(stopIndex).getTerminal());
            stopIntent.putExtra("FLIGHT_NUMBER_ON_MAP", stops.get(stopIndex).getFlightNumber());
            stopIntent.putExtra("NOTES", stops.get(stopIndex).getAddressLine3());
            stopIntent.putExtra("TYPE_SCREEN", 4002);
            stopIntent.putExtra("MEET_POINT", stops.get(stopIndex).getMeetPointCode());
            stopIntent.putExtra("COUNTRY_CODE", stops.get(stopIndex).getCountryCode());
            stopIntent.putExtra("COORDINATE", stops.get(stopIndex).getCoordinate());
            stopIntent.putExtra("PICKUP_DATE_TIME", pickupTime);
            getActivity().startActivityForResult(stopIntent, 1003);
            return;
        }
    }

    /**
     * Rounds to the nearest pixel: 11 dp at density 2.625 is 28.875 + 0.5 = 29.375, truncated to
     * 29.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    //Get final price & quote price
    public String[] getPriceTexts(Pricing price) {
        // Returns the price line and the description. The pattern is currency code, space, symbol
        // and two decimals, so "USD", "$" and 85 give "USD $85.00". Final and available shows the
        // total; available but not final shows the quote in mode 0 or the total in modes 1 and 3;
        // unavailable shows a not-available string.
        int paxIndex = session.getPriceDisplayMode();
        String[] prices = {"", price.getDescription()};
        String pattern = price.getCurrencyCode() + " " + price.getCurrencySymbol() + "0.00";
        DecimalFormat locFormatter = new DecimalFormat(pattern);

        // Besides the text, the rate titles of both layouts are switched here.
        if (price.isPriceAvailable() && price.isFinal()) {
            //Show Final Cost
            rateTitleEdit.setText(getString(R.string.final_cost));
            rateTitleView.setText(getString(R.string.final_cost));
            prices[0] = String.valueOf(locFormatter.format(price.getTotalPrice()));
        }
        // In price display mode 2 an available non-final price leaves the price line empty.
        if (price.isPriceAvailable() && !price.isFinal()) {
            switch (paxIndex) {
                case 0:
                    //Show Quote
                    prices[0] = String.valueOf(locFormatter.format(price.getQuote()));
                    break;
                case 1:
                case 3:
                    //Show Total
                    rateTitleEdit.setText(getString(R.string.estimated_total));
                    rateTitleView.setText(getString(R.string.estimated_total));
                    prices[0] = String.valueOf(locFormatter.format(price.getTotalPrice()));
                    break;
            }
        }
        if (!price.isPriceAvailable() && price.isFinal()) {
            prices[0] = getString(R.string.final_cost_not_available);
        }
        if (!price.isPriceAvailable() && !price.isFinal()) {
            prices[0] = getString(R.string.estimated_rate_not_available);
        }
        return prices;
    }

    //Create booking request
    public Quote buildBookingRequest() {
        // Builds the save request from the current state: reference, session token and reservation
        // number on the Quote, and the ride itself on its Reservation.
        Quote request = new Quote();
        request.setQuoteReference("YOUR_API_KEY");
        request.setQuoteCurrency(customerName);
        request.setQuoteNote(reservationNumber);
        Reservation reservation = new Reservation();
        // passengerName must be "first;last". With the default empty string, split yields a
        // single element, so reading index 1 throws ArrayIndexOutOfBoundsException before the
        // request is built.
        reservation.setPassengerFirstName(passengerName.split(";", -1)[0]);
        reservation.setPassengerLastName( passengerName.split(";", -1)[1]);
        String status = currentRideStatus;
        // A Shuttle/Share ride sends "1" in place of the vehicle id.
        if (isLoading)
            status = "1";
        reservation.setVehicleTypeRequested(status);
        reservation.setPickupDateTime(pickupTime.getTime());
        reservation.setPickup(pickupStop);
        reservation.setDropoff(dropoffStop);
        reservation.setPaymentMethod(fare.getPaymentMethodType());
        reservation.setCreditCardNo(fare.getCreditCardNumber());
        reservation.setCreditCardExpMonth(fare.getCreditCardExpMonth());
        reservation.setCreditCardExpYear(fare.getCreditCardExpYear());
        reservation.setCreditCardType(fare.getCreditCardType());
        // A fixed security code of "0" is sent.
        reservation.setCreditCardSecurityCode("0");
        reservation.setCreditCardHolderName(fare.getCreditCardHolderName());
        reservation.setLocations(stops);
        reservation.setExtraFields(extraList);
        reservation.setNumberOfPassengers(passengerCount);
        reservation.setUserComments(notes);
        reservation.setCreditCardPostalCode(fare.getCreditCardPostalCode());
        reservation.setNumberOfAdults(adultCount);
        reservation.setNumberOfChildren(childSeatCount);
        reservation.setNumberOfBags(durationOffset);
        reservation.setShuttleShareRide(isLoading);

        // Route figures are added only when ParseRouteTask produced exactly three items: the
        // distance in metres at index 1 and the duration in seconds at index 2.
        if (extraItems != null && extraItems.size() == 3) {
            reservation.setRouteEstimateDistanceMeters((Integer) extraItems.get(1));
            reservation.setRouteEstimateDurationSeconds((Integer) extraItems.get(2));
        }

        // Authorized wait comes from whichever control of the active layout is shown; a hidden
        // control adds nothing to the request.
        if (!isOneWay) {
            if (authorizedWaitInput.isShown()) {
                if (!authorizedWaitInput.getText().toString().equals(""))
                    reservation.setAuthorizedWaitMinutes(Integer.valueOf(authorizedWaitInput.getText().toString()));
            }
            if (authorizedWaitSwitch.isShown()) {
                reservation.setAuthorizedWait(authorizedWaitSwitch.isChecked());
            }
        } else {
            if (authorizedWaitDataView.isShown()) {
                if (!authorizedWaitDataView.getText().toString().equals(""))
                    reservation.setAuthorizedWaitMinutes(Integer.valueOf(authorizedWaitDataView.getText().toString()));
            }
            if (altSwitch.isShown()) {
                reservation.setAuthorizedWait(altSwitch.isChecked());
            }
        }

        reservation.setSelectedPassengerMode(bookingMode);

        ContactDetails contact = AppUtils.currentTrip;
        if (contact != null) {
            reservation.setSelectedPassengerProfileId(contact.getSalutation());
        }

        try {
            // Hourly: "2:30" is sent as 150 minutes with pricing method and ride type 1;
            // point-to-point sends 0 for all three.
            if (hourlySelected) {
                reservation.setPricingMethod(1);
                reservation.setRideTypeRequested(1);
                int dur = 0;

                // durationText is "hours:minutes"
                if (!durationText.isEmpty()) {
                    dur += (60 * Integer.parseInt(durationText.split(":")[0]));
                    dur += Integer.parseInt(durationText.split(":")[1]);
                }
                reservation.setHourlyRideMinutesRequested(dur);
            } else {
                reservation.setHourlyRideMinutesRequested(0);
                reservation.setPricingMethod(0);
                reservation.setRideTypeRequested(0);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        request.setQuoteDetails(reservation);
        return request;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reset first, so a denial or any other request code leaves permission off before
        // disableMyLocation runs.
        hasLocationPermission = false;
        switch (requestCode) {
            case 1001: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasLocationPermission = true;
                }
            }
        }
        disableMyLocation();
    }

    /**
     * Builds a calendar from a one-based month and a 12-hour time. ampm 1 is PM: 3 PM becomes 15
     * and 12 PM stays 12; otherwise 12 AM becomes 0. clear() zeroes the seconds and milliseconds.
     */
    public GregorianCalendar createDateTime(int year, int month, int date, int hour, int minute, int ampm) {
        GregorianCalendar myCal = new GregorianCalendar();
        myCal.clear();
        myCal.set(Calendar.YEAR, year);
        myCal.set(Calendar.MONTH, month - 1);
        myCal.set(Calendar.DAY_OF_MONTH, date);

        if (ampm == 1) {
            if (hour != 12)
                hour += 12;
        } else {
            if (hour == 12)
                hour = 0;
        }

        myCal.set(Calendar.HOUR_OF_DAY, hour);
        myCal.set(Calendar.MINUTE, minute);

        return myCal;
    }

    //Create quote request
    public ServiceOption buildQuoteRequest() {
        // Builds the rate request from the current locations, stops, vehicle and traveler counts.
        // The pickup time is the current moment rather than pickupTime, and the hourly minutes are
        // computed as in buildBookingRequest.
        ServiceOption quote = new ServiceOption();
        quote.setName("YOUR_API_KEY");
        quote.setDescription(customerName);
        Reservation reservation = new Reservation();
        reservation.setVehicleTypeRequested(currentRideStatus);

        reservation.setPickupDateTime(new Date());
        reservation.setPickup(pickupStop);
        reservation.setDropoff(dropoffStop);
        reservation.setLocations(stops);
        reservation.setNumberOfAdults(adultCount);
        reservation.setNumberOfChildren(childSeatCount);
        reservation.setNumberOfBags(durationOffset);
        reservation.setShuttleShareRide(isLoading);

        if (hourlySelected) {
            reservation.setRideTypeRequested(1);
            int dur = 0;
            // durationText is "hours:minutes"
            if (!durationText.isEmpty()) {
                dur = (60 * Integer.parseInt(durationText.split(":")[0]));
                dur += Integer.parseInt(durationText.split(":")[1]);
            }
            reservation.setHourlyRideMinutesRequested(dur);
        } else {
            reservation.setHourlyRideMinutesRequested(0);
            reservation.setRideTypeRequested(0);
        }

        if (extraItems != null && extraItems.size() == 3) {
            reservation.setRouteEstimateDistanceMeters((Integer) extraItems.get(1));
            reservation.setRouteEstimateDurationSeconds((Integer) extraItems.get(2));
        }

        // Also refreshes the summary line, so each quote request keeps it in step with the current
        // choices.
        updateSummary();
        quote.setProvider(reservation);
        return quote;
    }

    /**
     * Returns " ***" plus the last four characters; for a null or shorter reference the exception
     * is logged and the reference is returned unchanged.
     */
    public String maskLastFour(String cardReference) {
        String maskedCard = cardReference;
        try {
            maskedCard = " ***" + cardReference.substring(cardReference.length() - 4);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return maskedCard;
    }

    //Update vehicle options info
    protected void refreshVehicleData() {
        // Resets vehicle, drivers and pay-with options from the session. The vehicle name falls
        // back to the generic vehicle types label when the id has no name, and the options are
        // sorted by ascending priority.
        currentRideStatus = session.getDefaultVehicleId();
        String vehicleName;
        optionList.clear();
        optionList.addAll(session.getDrivers());
        rateList = new ArrayList<>();
        rateList = session.getVehicleTypes();
        vehicleName = AppUtils.getCodeForName(rateList, currentRideStatus);

        if (vehicleName.equals("")) {
            vehicleName = getString(R.string.vehicle_types);
        }

        distanceView.setText(vehicleName);

        extraStops.clear();
        extraStops.addAll(session.getPayWithOptions());
        Collections.sort(extraStops, new Comparator<DisplayOption>() {
            @Override
            public int compare(DisplayOption o1, DisplayOption o2) {
                return Float.compare(o1.getPriority(), o2.getPriority());
            }
        });

        try {
            dateText.setText(PaymentTypeLookup.getPaymentTypeName(getActivity(), fare.getPaymentMethodType()));
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Popup for choosing point-to-point or hourly and the hourly length. The row handlers switch
     * hourlySelected, radios and icons together; Done stores the duration and asks for a new trip
     * rate and new per-vehicle rates.
     */
    public void showHourlyPopup(View anchorView) {
        LayoutInflater inflater = getLayoutInflater();
        View popupView = inflater.inflate(R.layout.hourly_time_popup, null);

        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        boolean focusable = true;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

        Button btnPopupDone = (Button) popupView.findViewById(R.id.btnPopupDone);
        LinearLayout llPointToPoint = (LinearLayout) popupView.findViewById(R.id.llPointToPoint);
        LinearLayout llHourly = (LinearLayout) popupView.findViewById(R.id.llHourly);
        LinearLayout llHourlyPickers = (LinearLayout) popupView.findViewById(R.id.llHourlyPickers);
        NumberPicker npHours = (NumberPicker) popupView.findViewById(R.id.npHours);
        NumberPicker npMins = (NumberPicker) popupView.findViewById(R.id.npMins);

        final ImageView ivPointToPoint = (ImageView) popupView.findViewById(R.id.ivPointToPoint);
        final ImageView ivHourly = (ImageView) popupView.findViewById(R.id.ivHourly);
        TextView tvPointToPoint = (TextView) popupView.findViewById(R.id.tvPointToPointPopup);
        tvPointToPoint.setText(passengerInfo.pointToPointLabel);

        llPointToPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hourlySelected) {
                    hourlySelected = false;
                    updateSummary();
                    fixedRadioEdit.setChecked(true);
                    hourlyEditRadio.setChecked(false);
                    ivHourly.setImageResource(R.drawable.white_radio_not_active);
                    ivPointToPoint.setImageResource(R.drawable.white_radio_active);
                    llHourlyPickers.setVisibility(View.INVISIBLE);
                }
            }
        });

        llHourly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hourlySelected = true;
                updateSummary();
                fixedRadioEdit.setChecked(false);
                hourlyEditRadio.setChecked(true);
                ivHourly.setImageResource(R.drawable.white_radio_active);
                ivPointToPoint.setImageResource(R.drawable.white_radio_not_active);
                llHourlyPickers.setVisibility(View.VISIBLE);
            }
        });

        initTimePickers(npHours, npMins);

        // performClick applies the current choice to the icons and the picker visibility.
        if (hourlySelected)
            llHourly.performClick();
        else
            llPointToPoint.performClick();

        btnPopupDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hourlySelected) {
                    String minStr = npMins.getDisplayedValues()[npMins.getValue()];
                    // Done: hours 2 with "15" gives "2:15" and "Hourly (2h 15m)"; hours 0 with
                    // "30" gives "0:30" and "Hourly (30m)"; 0 with "0" gives "Hourly (0m)".
                    durationText = npHours.getValue() + ":" + (minStr.equals("0") ? "00" : minStr);
                    String hourText = npHours.getValue() > 0 ? npHours.getValue() + "h" : "";
                    String minsText = minStr.equals("0") ? "" : " " + minStr + "m";
                    if (hourText.isEmpty()) {
                        minsText = minsText.trim();
                    }
                    String msgPart = hourText + minsText;
                    if (!msgPart.isEmpty()) {
                        hourlyLabelEdit.setText("Hourly (" + hourText + minsText + ")");
                    } else {
                        hourlyLabelEdit.setText("Hourly (0m)");
                    }
                }
                popupWindow.dismiss();
                // Runs for both choices, so closing the popup with Done requests fresh rates.
                refreshRideData(true, false);
            }
        });

        // show the popup window
        popupWindow.setFocusable(focusable);
        int[] pos = new int[2];
        anchorView.getLocationOnScreen(pos);
        popupWindow.showAtLocation(anchorView, Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, (pos[1] + anchorView.getHeight()));
    }

    private PaymentMethodAdapter rateAdapter = null;

    /**
     * Pickup row of the read-only layout; addStopRows inserts the stop rows after it.
     */
    private LinearLayout pickupLocationViewLayout = null;

    /**
     * Built in onActivityCreated from the provider-field title, the option names and an optional
     * "Notes" suffix.
     */
    String ruleText = "";

    /**
     * Popup with the provider field row and the general notes. Notes are saved only on Done; the
     * provider row opens the provider field screen and is shown only when updateOptionsVisibility
     * finds a matching option.
     */
    public void showOtherFieldsPopup(View v){

        // inflate the layout of the popup window
        View popupView = getLayoutInflater().inflate( R.layout.other_fields_popup, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        boolean focusable = true;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);

        Button btnPopupDone = (Button) popupWindow.getContentView().findViewById(R.id.btnPopupDone);
        LinearLayout llProviderField = (LinearLayout) popupWindow.getContentView().findViewById(R.id.llProviderField);
        llProviderField.setOnClickListener(providerFieldListener);
        LinearLayout llGeneralNotesField = (LinearLayout) popupWindow.getContentView().findViewById(R.id.llGeneralNotesField);
        TextView tvProviderFieldTitle = (TextView) popupWindow.getContentView().findViewById(R.id.tvProviderFieldTitle);
        TextView tvTitle = (TextView) popupWindow.getContentView().findViewById(R.id.tvTitle);
        final EditText etGeneralNotes = (EditText) popupWindow.getContentView().findViewById(R.id.etGeneralNotes);
        etGeneralNotes.setText(notes);
        if(this.optionList!=null && !this.optionList.isEmpty()) {
            try {
                otherLabelEdit.setText(getActivity().getResources().getString(R.string.other));
            } catch (Exception ex) {

            }
            try {
                otherLabelView.setText(getActivity().getResources().getString(R.string.other));
            } catch (Exception ex) {

            }
        }

        try {
            // The general notes field is shown only when the company notes mode is 1.
            if(session.getCompanySettings().getGeneralNotesMode() == 1){
                llGeneralNotesField.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        if(passengerInfo.getNotes()!=null && passengerInfo.getNotes()!=""){
            tvProviderFieldTitle.setText(passengerInfo.getNotes());
        }

        updateOptionsVisibility(llProviderField);

        btnPopupDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                notes = etGeneralNotes.getText().toString();
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);

        int[] location = new int[2];

        // Get the View's(the one that was clicked in the Fragment) location
        v.getLocationOnScreen(location);

        popupWindow.showAtLocation( contentView, Gravity.CENTER, 0,
                getActivity().getWindow().getAttributes().height/6);

    }

    /**
     * Popup for the passenger's name, passenger count and profile. Done requires both names, then
     * stores "first;last" in passengerName, sets the display name and reads the count.
     */
    public void showPassengerNamePopup(View v){

        // inflate the layout of the popup window
        View popupView = getLayoutInflater().inflate( R.layout.passenger_name_popup, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

        Button btnPopupDone = (Button) popupWindow.getContentView().findViewById(R.id.btnPopupDone);

        final EditText firstNameEditText = (EditText) popupWindow.getContentView().findViewById(R.id.etPassengerFirstName);
        final EditText lastNameEditText = (EditText) popupWindow.getContentView().findViewById(R.id.etPassengerLastName);
        LinearLayout llBookerProfile =  (LinearLayout) popupWindow.getContentView().findViewById(R.id.llBookerProfile);
        LinearLayout llNumberOfPassengers =  (LinearLayout) popupWindow.getContentView().findViewById(R.id.llNumberOfPassengers);
        TextView tvNumberOfPassengers =  (TextView) popupWindow.getContentView().findViewById(R.id.tvNumberOfPassengers);
        final EditText etNumberOfPassengers =  (EditText) popupWindow.getContentView().findViewById(R.id.etNumberOfPassengers);
        final TextView tvNOPHint = (TextView) popupWindow.getContentView().findViewById(R.id.tvNOPHint);
        etNumberOfPassengers.setText(String.valueOf(passengerCount));

        etNumberOfPassengers.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try{
                    // The hint turns orange when the count lies outside minPassengers to the
                    // vehicle's version, for example 6 with a version of 4; a non-number resets it
                    // to grey.
                    if(s.length()>0 && Integer.parseInt(s.toString())>=minPassengers && Integer.parseInt(s.toString())<=selectedVehicle.version){
                        tvNOPHint.setTextColor(getResources().getColor(R.color.light_gray));
                    }
                    else{
                        tvNOPHint.setTextColor(getResources().getColor(R.color.orange));
                    }
                }
                catch(Exception ex){
                    tvNOPHint.setTextColor(getResources().getColor(R.color.light_gray));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        showCountField(llNumberOfPassengers,tvNumberOfPassengers, etNumberOfPassengers);
        tvNOPHint.setText("Number of Passengers for "+selectedVehicle.getCode()+" must be from 1 to "+selectedVehicle.version);
        MySpinner profileSpinner =  (MySpinner) popupWindow.getContentView().findViewById(R.id.spinnerBookerProfile);
        profileSpinner.setSelected(false);
        profileSpinner.setAdapter(passengerAdapter);
        // Restores the last chosen profile position before the listener is attached.
        profileSpinner.setSelection(selectionSource,false);
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onProfileSelected(position, firstNameEditText, lastNameEditText);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        try {
            // On the first pass the linked profile matching the reply's getUnit() is preselected
            // at position i + 2.
            if(isFirstLoad) {
                for (int i = 0; i < AppUtils.tripList.size(); i++) {
                    if (AppUtils.tripList.get(i).getSalutation().equals(pricing.getUnit())) {
                        profileSpinner.setSelection(i+2);
                    }
                }
            }
        }
        catch(Exception ex){
            AppUtils.logError(ex);
        }

        if(AppUtils.selectedTripIndex ==1 ){
            llBookerProfile.setVisibility(View.VISIBLE);
        }

        // passengerName holds "first;last". Only the first two pieces are read, so
        // text after a second ';' is ignored.
        String []nameParts = passengerName.split(";");
        if(nameParts.length>0) {
            firstNameEditText.setText(nameParts[0]);
        }

        if(nameParts.length>1) {
            lastNameEditText.setText(nameParts[1]);
        }

        btnPopupDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(firstNameEditText.getText().toString().isEmpty()) {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_first_name), null);
                }
                else if(lastNameEditText.getText().toString().isEmpty()) {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_last_name), null);
                }
                else {
                    durationText3.setText(firstNameEditText.getText().toString() + " " + lastNameEditText.getText().toString());
                    passengerName = firstNameEditText.getText().toString() + ";" + lastNameEditText.getText().toString();
                    // Reached only with both names filled. An empty or non-numeric count throws
                    // NumberFormatException here, after passengerName has already been updated.
                    passengerCount = (Integer.parseInt(etNumberOfPassengers.getText().toString()));

                    String numberOfPassengers = getString(R.string.number_of_passengers);
                    if(isOneWay) {
                        passengerCountHintView.setText(numberOfPassengers + " (" + passengerCount + ")");
                    }
                    else {
                        passengerCountHintEdit.setText(numberOfPassengers + " (" + passengerCount + ")");
                    }
                    popupWindow.dismiss();
                }
            }
        });

        popupWindow.setFocusable(true);

        int[] location = new int[2];

        // Get the View's(the one that was clicked in the Fragment) location
        v.getLocationOnScreen(location);

        // Using location, the PopupWindow will be displayed right under anchorView
        popupWindow.showAtLocation( v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                location[1] + v.getHeight());
    }

    /**
     * Writes the pickup date text of the active layout.
     */
    protected void setPickupText(String text){
        if (isOneWay) {
            bookRideTimeView.setText(text);
        }
        else {
            baseFareText.setText(text);
        }
    }

    protected void setDropoffText(String text){
        if (isOneWay) {
            dropoffLocationView.setText(text);
        }
        else {
            dropoffLocationEdit.setText(text);
            // Refreshes only when the pickup field holds more than the blank placeholder and an
            // earlier dropoff was already set. Passes true as the second argument; the pickup setter
            // passes false.
            if(!cityText.getText().toString().replace(getString(R.string.blank), "").isEmpty() && dateChanged){
                refreshRideData(true, true);
            }
            // Set after the check, so the dropoff shown while the ride loads only arms the flag;
            // later dropoff or pickup changes can then ask for new rates.
            dateChanged = true;
        }
    }

    /**
     * Writes the pickup location text, not a time, into the active layout.
     */
    protected void setDropoffTimeText(String text){
        if (isOneWay) {
            addressText.setText(text);
        }
        else {
            cityText.setText(text);
            // Mirrors setDropoffText: a refresh needs a non-blank dropoff field and dateChanged. This
            // setter never sets dateChanged itself.
            if(!dropoffLocationEdit.getText().toString().replace(getString(R.string.blank), "").isEmpty() && dateChanged){
                refreshRideData(true, false);
            }
        }
    }

    /**
     * Writes the payment label, not a stop: the credit card id shows a card name with the masked
     * number, any other id its card type name.
     */
    protected void updateStopText(int stopId){
        if (isOneWay) {
            if(stopId==PaymentTypeLookup.getCreditCardId(getActivity())){
                nameText.setText(AppUtils.getCardTypeName(stopId)+ maskLastFour(fare.getCreditCardNumber()));
            }
            else{
                nameText.setText(AppUtils.getCardTypeName(stopId));
            }
        }
        else {
            if(stopId==PaymentTypeLookup.getCreditCardId(getActivity())){
                // In round-trip mode the card label comes from fare.getSize(), the card type code
                // set in onActivityCreated, rather than from stopId.
                dateText.setText(AppUtils.getCardTypeName(fare.getCreditCardType())+ maskLastFour(fare.getCreditCardNumber()));
            }
            else{
                nameText.setText(AppUtils.getCardTypeName(stopId));
            }
        }
    }

    /**
     * Runs after onCreateView has bound the views. It registers the location, vehicle, payment and
     * provider field callbacks on the host, which must be a RideDetailsActivity, sets defaults,
     * and requests the ride details whose reply lands in rideListener.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.change_ride);

        ((RideDetailsActivity) getActivity()).setAddressCallback(tripListener);
        ((RideDetailsActivity) getActivity()).setBookingCallback(vehicleSelectionListener);
        ((RideDetailsActivity) getActivity()).setPaymentMethodCallback(paymentChangedListener);
        ((RideDetailsActivity) getActivity()).setRideFieldCallback(rideFieldListener);
        this.rideService = RideServiceClient.getInstance();
        this.session = SessionManager.getInstance(getActivity());
        // The session token is read from a preferences file named after the app.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
        this.customerName = sharedPreferences.getString("SESSION_TOKEN", "");

        this.pickupTime = new GregorianCalendar();
        setPickupText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(pickupTime.getTime()));

        this.rateList = session.getVehicleTypes();

        currentRideStatus = session.getDefaultVehicleId();
        try{
            // Without a session default the first vehicle type's name is used; an empty list
            // leaves the id unset.
            if (currentRideStatus == null || currentRideStatus.isEmpty()) {
                currentRideStatus = rateList.get(0).getName();
            }
        }
        catch(Exception ex){

        }
        this.selectedVehicle = AppUtils.findAirportOption(rateList, currentRideStatus);
        if(this.selectedVehicle == null) {
            selectedVehicle = new Record();
        }

        if(selectedVehicle.version != 0) {
            maxPassengers = selectedVehicle.version;
        }


        // The display name falls back to the id, then to the generic vehicle types label.
        String vehicleName= AppUtils.getCodeForName(rateList, currentRideStatus);
        if(vehicleName == ""){
            vehicleName = currentRideStatus;
        }
        if(vehicleName == null || vehicleName.equals("")){
            vehicleName = getString(R.string.vehicle_types);
        }
        distanceView.setText(vehicleName);
        bodyLayout.setOnClickListener(vehicleTypeClickListener);
        this.rateAdapter = new PaymentMethodAdapter(getActivity(), R.layout.item_select_payment_method);
        rateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The default payment is an empty credit card entry until the ride reply replaces it.
        this.fare = new PageLayout();
        this.fare.setPaymentMethodType(PaymentTypeLookup.getCreditCardId(getActivity()));
        this.fare.setPaymentMethodId(0);
        this.fare.setDefault(false);
        this.fare.setCreditCardType(AppUtils.getCardTypeCode("AmericanExpress"));

        this.fare.setCreditCardNumber("");
        this.fare.setCreditCardHolderName("");
        this.fare.setCreditCardExpYear(0);
        this.fare.setCreditCardExpMonth(0);
        this.fare.setCreditCardPostalCode("");

        this.pickupStop = AppUtils.createEmptySavedAddress();
        this.dropoffStop = AppUtils.createEmptySavedAddress();

        // The host intent must carry the RES_NO and USER_EMAIL extras.
        reservationNumber = getActivity().getIntent().getExtras().getString("RES_NO");
        lastRideStatus = getActivity().getIntent().getExtras().getString("USER_EMAIL");
        RideRequest request = new RideRequest();
        request.setApiKey("YOUR_API_KEY");
        request.setSessionToken(this.customerName);
        request.setProviderResNo(reservationNumber);
        extraStops = session.getPayWithOptions();
        passengerInfo = session.getCompanySettings();
        // The reply arrives later in rideListener, which rebuilds most of what is shown.
        this.rideService.getRideDetails(this.getActivity(), rideListener, request);
        // Price display mode 2 hides the rate button and the rate and charges blocks of both
        // layouts.
        if(session.getPriceDisplayMode() == 2){
            confirmButton.setVisibility(View.GONE);
            rateViewLayout.setVisibility(View.GONE);
            chargesInfoViewRoot.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            chargesInfoEditRoot.setVisibility(View.GONE);
        }
        this.optionList.addAll(session.getDrivers());

        if(this.optionList!=null && !this.optionList.isEmpty()) {
            try {
                otherLabelEdit.setText(getActivity().getResources().getString(R.string.other));
            }
            catch(Exception ex){

            }
            try {
                otherLabelView.setText(getActivity().getResources().getString(R.string.other));
            }
            catch(Exception ex){

            }

            if(passengerInfo.getNotes()!=null && passengerInfo.getNotes()!="") {
                ruleText = passengerInfo.getNotes() + " (";
            }
            else {
                ruleText = getString(R.string.provider_field) + " (";
            }

        }
        // ruleText example: notes title "Extras", options A and B and notes mode 1 give "Extras
        // (A, B, ), Notes".
        for(Driver info : this.optionList){
            ruleText = ruleText +info.getFirstName()+", ";
        }
        if(!this.ruleText.isEmpty()) {
            ruleText = ruleText + "), ";
        }

        try {
            noteText.setText(passengerInfo.pointToPointLabel);
            pointToPointLabelView.setText(passengerInfo.pointToPointLabel);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        if (session.getCompanySettings().getGeneralNotesMode() == 1) {
            ruleText = ruleText +  "Notes";
        }
        if (isOneWay) {
            otherHintView.setText(ruleText);
        }
        else {
            otherHintEdit.setText(ruleText);
        }
        // Price display mode 3 shows the trip type bars.
        if(session.getPriceDisplayMode() == 3){
            midBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * index must be below rateLabels.size(); the stop builders create the rows before any text is
     * written.
     */
    public void setStopText(String text, int index){
        new TextView(getActivity());
        rateLabels.get(index).setText(text);
    }

    /**
     * Builds one non-clickable row per stop in the read-only layout, after the pickup row, and
     * appends each address view to rateLabels.
     */
    public void addStopRows(){
        int previousIndex = altPanel.indexOfChild(pickupLocationViewLayout);
        int lastIndex = 0;
        for(int i = 0; i < stops.size(); i++) {
            LinearLayout.LayoutParams llM = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llM.setMargins(0, 1, 0, 0);
            LinearLayout versionLayout = new LinearLayout(getActivity());
            versionLayout.setLayoutParams(llM);
            versionLayout.setBackgroundResource(R.drawable.white_background);
            versionLayout.setMinimumHeight(48);
            versionLayout.setOrientation(LinearLayout.HORIZONTAL);
            versionLayout.setBaselineAligned(true);
            versionLayout.setId(i);
            versionLayout.setPadding(0, 6, 0, 6);
            LinearLayout pickupInLayout = null;
            LinearLayout.LayoutParams pParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            pParam.weight = 1.0f;
            pickupInLayout = new LinearLayout(getActivity());
            pickupInLayout.setLayoutParams(pParam);
            pickupInLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams pettingTag = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pettingTag.setMargins(5, 4, 16, 0);
            TextView padTag = new TextView(getActivity());
            padTag.setLayoutParams(pettingTag);
            padTag.setGravity(Gravity.CENTER_VERTICAL);
            padTag.setText("Stop #"+(i+1));
            padTag.setTextAppearance(getActivity(), R.style.StopStyle);
            padTag.setTextColor(Color.parseColor("#333333"));
            padTag.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            pickupInLayout.addView(padTag);
            TextView versionTag = new TextView(getActivity());
            versionTag.setLayoutParams(pettingTag);
            versionTag.setGravity(Gravity.CENTER_VERTICAL);
            versionTag.setTextColor(getResources().getColor(R.color.purple));
            versionTag.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_location_data));
            versionTag.setId(i);
            pickupInLayout.addView(versionTag);
            versionLayout.addView(pickupInLayout);
            rateLabels.add(versionTag);
            altPanel.addView(versionLayout, previousIndex + 1 + i);
            lastIndex = i;
        }
        // Stores the last stop's number; with three stops this is 3.
        AppConstants.selectedStopNumber = lastIndex + 1;
    }

    /**
     * Adds the save item; it appears only after rideListener calls setHasOptionsMenu(true) in edit
     * mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    TextView otherLabelEdit;
    TextView pointToPointLabelView;
    private TextView otherHintView = null;
    private TextView dropoffLocationEdit = null;
    private TextView rateTitleEdit = null;
    private LinearLayout pickupDateEditLayout = null;
    private ImageView addStopButton = null;
    private LinearLayout vehicleTypeViewLayout = null;

    /**
     * Inflates change_ride, resets the shared trip and profile, starts loading both maps, binds
     * the edit and view layouts and attaches listeners. It also replaces the static stops and
     * rateLabels with new lists, so rows from an earlier view are not reused.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Appended on each view creation.
        cardTypes.addAll(PaymentTypeLookup.getPaymentTypes(getActivity()));

        contentView = inflater.inflate(R.layout.change_ride, null);
        AppUtils.setupHideKeyboardOnTouch(contentView, getActivity());

        AppUtils.hideRestrictedMenuItems(contentView, getActivity());

        AppUtils.currentTrip = new ContactDetails();
        AppUtils.currentProfile = new BookingDetails();

        com.google.android.gms.location.places.Places.getGeoDataClient(getActivity(), null);
        com.google.android.gms.location.places.Places.getPlaceDetectionClient(getActivity(), null);

        // Used later by moveCameraToCurrentLocation.
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());


        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapEdit)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Handle the Google Map when it's loaded and ready for interaction


                mapPrimary = googleMap;

                // Adjust map settings
                mapPrimary.setMaxZoomPreference(100.0f);
                mapPrimary.setMinZoomPreference(0.0f);
                mapPrimary.getUiSettings().setRotateGesturesEnabled(false);

                // Each map load asks for permission and, when it is held, centres on the device.
                requestLocationPermission();
                disableMyLocation();

                moveCameraToCurrentLocation(mapPrimary);
            }
        });

        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Handle the Google Map when it's loaded and ready for interaction


                mapSecondary = googleMap;

                // Adjust map settings
                mapSecondary.setMaxZoomPreference(100.0f);
                mapSecondary.setMinZoomPreference(0.0f);
                mapSecondary.getUiSettings().setRotateGesturesEnabled(false);


                requestLocationPermission();
                disableMyLocation();

                moveCameraToCurrentLocation(mapSecondary);
            }
        });

        editScroll = contentView.findViewById(R.id.svEditRideInfo);

        stopsContainer = editScroll.findViewById(R.id.llEditRideInfo);

        fareText = stopsContainer.findViewById(R.id.tvResStatusEdit);

        baseFareText = stopsContainer.findViewById(R.id.tvBookRideTimeEdit);


        pickupDateEditLayout = stopsContainer.findViewById(R.id.llPickupDateEdit);
        pickupDateEditLayout.setOnClickListener(pickerClickListener);

        distanceView = stopsContainer.findViewById(R.id.tvVehicleTypeDataEdit);
        extraText = stopsContainer.findViewById(R.id.tvShuttleShareDataEdit);

        bodyLayout = stopsContainer.findViewById(R.id.llVehicleTypeEdit);


        dateText = stopsContainer.findViewById(R.id.tvPaymentMethodEdit);


        extraLayout2 = stopsContainer.findViewById(R.id.llPaymentMethodEdit);
        extraLayout2.setOnClickListener(paymentClickListener);

        cityText = stopsContainer.findViewById(R.id.tvPickupLocationEdit);

        pickupLocationLayoutEdit = stopsContainer.findViewById(R.id.llPickupLocationEdit);
        pickupLocationLayoutEdit.setOnClickListener(pickupLocationClickListener);

        dropoffLocationEdit = stopsContainer.findViewById(R.id.tvDropoffLocationEdit);

        dropoffLocationLayoutEdit = stopsContainer.findViewById(R.id.llDropoffLocationEdit);
        // Pickup and dropoff rows share one listener; their ids decide which editor opens.
        dropoffLocationLayoutEdit.setOnClickListener(pickupLocationClickListener);

        contactLayout = contentView.findViewById(R.id.llDropoffLocationView);

        bottomLayout = contentView.findViewById(R.id.llRatesEdit);


        chargesInfoEditRoot = contentView.findViewById(R.id.llChargesInfoEdit);
        rateViewLayout = contentView.findViewById(R.id.llRateView);
        chargesInfoViewRoot = contentView.findViewById(R.id.llChargesInfoView);


        // Bound to the same view as chargesInfoEditRoot.
        additionalInfoLayout = contentView.findViewById(R.id.llChargesInfoEdit);


        passengerNameEditLayout = contentView.findViewById(R.id.llPassengerNameEdit);

        LinearLayout passengerNameViewLayout = contentView.findViewById(R.id.llPassengerNameView);


        midBar = contentView.findViewById(R.id.llTripTypeEdit);
        midBar.setOnClickListener(refreshClickListener);

        bottomBar = contentView.findViewById(R.id.llTripTypeView);

        otherLabelEdit = contentView.findViewById(R.id.tvOtherLabelEdit);
        otherLabelView = contentView.findViewById(R.id.tvOtherLabelView);

        otherFieldsEdit = contentView.findViewById(R.id.llOtherFieldsEdit);
        otherFieldsEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOtherFieldsPopup(view);
            }
        });

        dropRow = contentView.findViewById(R.id.llOtherFieldsView);
        dropRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOtherFieldsPopup(view);
            }
        });


        // Switching from hourly resets the label to "Hourly" and requests new rates; nothing
        // happens when point-to-point is already selected.
        dateLayout = contentView.findViewById(R.id.llPointToPointEdit);
        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hourlySelected) {
                    hourlySelected = false;
                    updateSummary();
                    fixedRadioEdit.setChecked(true);
                    hourlyEditRadio.setChecked(false);
                    hourlyLabelEdit.setText("Hourly");
                    refreshRideData(true, false);
                }
            }
        });

        fixedRadioEdit = contentView.findViewById(R.id.rbPointToPointEdit);

        confirmLayout = contentView.findViewById(R.id.llHourlyEdit);
        confirmLayout.setOnClickListener(hourlyClickListener);

        hourlyLabelEdit = contentView.findViewById(R.id.tvHourlyEdit);
        noteText = contentView.findViewById(R.id.tvPointToPointRadioLabelEdit);

        pointToPointLabelView = contentView.findViewById(R.id.tvPointToPointRadioLabelView);

        hourlyEditRadio = contentView.findViewById(R.id.rbHourlyEdit);

        LinearLayout pointToPointViewLayout = contentView.findViewById(R.id.llPointToPointView);
        fixedRadioView = contentView.findViewById(R.id.rbPointToPointView);
        LinearLayout hourlyViewLayout = contentView.findViewById(R.id.llHourlyView);
        hourlyLabelView = contentView.findViewById(R.id.tvHourlyView);
        hourlyRadioView = contentView.findViewById(R.id.rbHourlyView);

        LinearLayout pickupDateLayout = contentView.findViewById(R.id.llPickupDateEdit);

        LinearLayout paymentMethodEditLayout = contentView.findViewById(R.id.llPaymentMethodEdit);


        addStopButton = contentView.findViewById(R.id.ivAddStop);
        addStopButton.setOnClickListener(addStopClickListener);


        estimateEdit = stopsContainer.findViewById(R.id.tvRateEdit);
        additionalInfoEdit = stopsContainer.findViewById(R.id.tvAdditionalInformation2Edit);
        rateTitleEdit = stopsContainer.findViewById(R.id.tvRateTitleEdit);


        viewScroll = contentView.findViewById(R.id.svViewRideInfo);
        altPanel = viewScroll.findViewById(R.id.llViewRideInfo);

        pickupLocationViewLayout = altPanel.findViewById(R.id.llPickupLocationView);
        distanceText = altPanel.findViewById(R.id.tvResStatusView);
        durationText3 = stopsContainer.findViewById(R.id.tvPassengerNameEdit);
        passengerCountHintEdit = stopsContainer.findViewById(R.id.tvNumberOfPassengersHintEdit);
        otherHintEdit = stopsContainer.findViewById(R.id.tvOtherHintEdit);

        nameLabelView = altPanel.findViewById(R.id.tvPassengerNameView);
        passengerCountHintView = altPanel.findViewById(R.id.tvNumberOfPassengersHintView);
        otherHintView = altPanel.findViewById(R.id.tvOtherHintView);
        bookRideTimeView = altPanel.findViewById(R.id.tvBookRideTimeView);
        promoText = altPanel.findViewById(R.id.tvVehicleTypesView);
        discountText = altPanel.findViewById(R.id.tvShuttleShareDataView);
        nameText = altPanel.findViewById(R.id.tvPaymentMethodView);
        extrasLayout = altPanel.findViewById(R.id.llVehicleNoView);
        notesView = altPanel.findViewById(R.id.tvVehicleNoView);
        addressText = altPanel.findViewById(R.id.tvPickupLocationView);
        dropoffLocationView = altPanel.findViewById(R.id.tvDropoffLocationView);
        estimateView = altPanel.findViewById(R.id.tvRateView);
        additionalInfoView = altPanel.findViewById(R.id.tvAdditionalInformation2View);
        rateTitleView = altPanel.findViewById(R.id.tvRateTitleView);

        LinearLayout pickupDateViewLayout = altPanel.findViewById(R.id.llPickupDateView);


        chargesInfoViewLayout = altPanel.findViewById(R.id.llChargesInfoView);


        actionsLayout = contentView.findViewById(R.id.rlControlButton);
        // The receipt button is stored as cancelButton and the locate button as submitButton.
        cancelButton = actionsLayout.findViewById(R.id.btnReceipt);
        cancelButton.setOnClickListener(estimateClickListener);
        submitButton = actionsLayout.findViewById(R.id.btnLocateMyDriver);
        submitButton.setOnClickListener(locateDriverClickListener);

        submitButton.setText(AppUtils.locateMyDriverTitle);

        cancelRideButton = actionsLayout.findViewById(R.id.btnCancelRide);
        cancelRideButton.setOnClickListener(cancelRideClickListener);

        confirmButton = actionsLayout.findViewById(R.id.btnGetRate);
        confirmButton.setOnClickListener(bookClickListener);

        // Fresh lists for this view; rideListener later replaces stops with the ride's own list.
        stops = new ArrayList<>();

        rateLabels = new ArrayList<>();


        refreshStopsButton = actionsLayout.findViewById(R.id.btn);
        refreshStopsButton.setOnClickListener(refreshStopsClick);
        optionList = new ArrayList<Driver>();


        authorizedWaitLayout = stopsContainer.findViewById(R.id.llAuthorizedWaitTime);

        etaToPickupEditLayout = stopsContainer.findViewById(R.id.llEtaToPickupEdit);

        etaToPickupEdit = stopsContainer.findViewById(R.id.tvETAToPickup);

        confirmBar = altPanel.findViewById(R.id.llEtaToPickupViewView);

        etaToPickupView = altPanel.findViewById(R.id.tvETAToPickupView);

        authorizedWaitTitle = stopsContainer.findViewById(R.id.tvAuthorizedWaitTimeTitle);

        authorizedWaitInput = stopsContainer.findViewById(R.id.etAuthorizedWaitTimeDataInteger);

        iconView = stopsContainer.findViewById(R.id.ivXIcon);
        iconView.setOnClickListener(clearInputListener);

        addIcon = stopsContainer.findViewById(R.id.ivInfoIcon);
        addIcon.setOnClickListener(helpClickListener);

        authorizedWaitSwitch = stopsContainer.findViewById(R.id.switchAuthorizedWaitTimeData);

        authorizedWaitDivider = stopsContainer.findViewById(R.id.vAuthorizedWaitDivider);

        authorizedWaitLayoutView = altPanel.findViewById(R.id.llAuthorizedWaitTimeView);

        altNameView = altPanel.findViewById(R.id.tvAuthorizedWaitTimeTitleView);

        authorizedWaitDataView = altPanel.findViewById(R.id.tvAuthorizedWaitTimeDataIntegerView);

        altAddIcon = altPanel.findViewById(R.id.ivInfoIconView);
        altAddIcon.setOnClickListener(helpClickListener);

        altSwitch = altPanel.findViewById(R.id.switchAuthorizedWaitTimeDataView);

        altDivider = altPanel.findViewById(R.id.vAuthorizedWaitDividerView);


        // Index of the pickup location row within the edit layout
        insertIndex = stopsContainer.indexOfChild(pickupLocationLayoutEdit);

        extraList = new ArrayList<ExtraItem>();

        vehicleTypeViewLayout = altPanel.findViewById(R.id.llVehicleTypeView);


        extraStops = new ArrayList<DisplayOption>();


        /* PASSENGER NAME */

        passengerNameEditLayout = stopsContainer.findViewById(R.id.llPassengerNameEdit);
        passengerNameEditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPassengerNamePopup(view);

            }
        });

        overlayText = contentView.findViewById(R.id.tvRateRideDescriptionEdit);

        durationContainer = contentView.findViewById(R.id.rlMinimumTimeEdit);
        durationText2 = contentView.findViewById(R.id.tvMinimumTimeEdit);
        extraFeeText = contentView.findViewById(R.id.tvRatePerHourPriceEdit);
        extraFeeContainer = contentView.findViewById(R.id.rlRatePerHourEdit);

        // Starts with the review screen; rideListener may switch it to the final actions screen.
        actionButton = contentView.findViewById(R.id.btnReviewRide);
        actionButton.setOnClickListener(reviewClickListener);

        return contentView;
    }

    /**
     * Requests the single trip rate, then, when refreshDetails is true, clears stored per-vehicle
     * rate data and asks for fresh per-vehicle rates without a callback; refreshRates is not read.
     */
    protected void refreshRideData(boolean refreshDetails, boolean refreshRates)
    {
        app.ride.model.ServiceOption serviceOption = buildQuoteRequest();

        // A geo type of -1 marks an unresolved stop; rates are fetched only when both pickup
        // and drop-off are resolved. The details refresh below does not depend on this check.
        if (pickupStop.getGeoType() != -1 && dropoffStop.getGeoType() != -1)
        {
            rideService.getRate(getActivity(),
                          rateResultListener,
                          serviceOption);
        }

        if (refreshDetails)
        {
            com.tornelix.gw.utils.AppUtils.clearAirportData(rateList);
            rideService.getRates(getActivity(), serviceOption, null); // refresh the rate of each vehicle type
        }
    }

    /**
     * Converts durationText to total minutes, for example "2:30" to 150, and stores it in
     * retryCount when it changed, capped at 1440 (24 hours).
     */
    protected void parseScheduledTime()
    {
        int minutes = 0, hours = 0;

        if (!durationText.isEmpty())
        {
            hours = Integer.parseInt(durationText.split(":")[0]) * 60;
            minutes = Integer.parseInt(durationText.split(":")[1]);
        }
        minutes += hours;

        if (retryCount != minutes)
        {
            if (minutes > 24 * 60) minutes = 24 * 60;
            retryCount = minutes;
            String.valueOf(minutes / 60);
            String.valueOf(retryCount % 60);
        }
    }

    /**
     * Fixed tag returned wherever the fragment is printed.
     */
    @Override
    public String toString()
    {
        return "RideDetailsFragment";
    }

    /**
     * Builds one clickable row per stop in the edit layout after the pickup row. Row and address
     * view ids are the zero-based stop index, and the address views are appended to rateLabels in
     * stop order.
     */
    public void addStopViews()
    {
        LinearLayout.LayoutParams lparamsMain, lparamsLabel;
        LinearLayout mainRoot, stopLocRoot;

        TextView stopLabel, stopLocTitle;

        int index = 0, stopViewCount = stops.size();

        while (index < stopViewCount)
        {
            // main layout containing stop number & location
            lparamsMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lparamsMain.setMargins(0, 1, 0, 0);

            mainRoot = new LinearLayout(getActivity());
            mainRoot.setLayoutParams(lparamsMain);
            mainRoot.setBackgroundResource(com.tornelix.mylimo.R.drawable.white_button_press);
            mainRoot.setMinimumHeight(48);
            mainRoot.setOrientation(LinearLayout.HORIZONTAL);
            mainRoot.setBaselineAligned(true);
            mainRoot.setId(index);
            mainRoot.setPadding(5, 6, 0, 6);
            mainRoot.setOnClickListener(vehicleSelectClickListener);

            // layout to hold stop label & location validator
            LinearLayout.LayoutParams lparamsStopLoc = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lparamsStopLoc.weight = 1;
            stopLocRoot = new LinearLayout(getActivity());
            stopLocRoot.setLayoutParams(lparamsStopLoc);
            stopLocRoot.setOrientation(LinearLayout.VERTICAL);

            // stop number label
            lparamsLabel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lparamsLabel.setMargins(5, 4, 16, 0);
            stopLabel = new TextView(getActivity());
            stopLabel.setLayoutParams(lparamsLabel);
            stopLabel.setGravity(Gravity.CENTER_VERTICAL);

            stopLabel.setText("Stop #" + (index + 1));
            stopLabel.setTextAppearance(getActivity(), com.tornelix.mylimo.R.style.StopStyle);
            stopLabel.setTextColor(Color.parseColor("#333333"));
            stopLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.tornelix.mylimo.R.dimen.default_text_size));

            stopLocRoot.addView(stopLabel);

            // stop location validator
            stopLocTitle = new TextView(getActivity());
            stopLocTitle.setLayoutParams(lparamsLabel);
            stopLocTitle.setGravity(Gravity.CENTER_VERTICAL);
            stopLocTitle.setTextColor(getResources().getColor(com.tornelix.mylimo.R.color.purple));
            stopLocTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.tornelix.mylimo.R.dimen.text_size_location_data));
            stopLocTitle.setId(index);

            stopLocRoot.addView(stopLocTitle);

            // right padding of the arrow symbol depends on the screen size
            int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            int i_symbolMarginPercent = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ? 45
                    : screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE ? 23 : 68;

            // add arrow symbol at the end
            LinearLayout.LayoutParams lparamsSymbol = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lparamsSymbol.gravity = Gravity.CENTER_VERTICAL;
            lparamsSymbol.weight = 0;

            ImageView ivArrow = new ImageView(getActivity());
            ivArrow.setLayoutParams(lparamsSymbol);

            ivArrow.setPadding(0, 7, i_symbolMarginPercent, 7);
            ivArrow.setImageResource(com.tornelix.mylimo.R.drawable.arrow);

            ivArrow.setBaselineAlignBottom(true);

            mainRoot.addView(stopLocRoot);
            mainRoot.addView(ivArrow);

            rateLabels.add(stopLocTitle);

            stopsContainer.addView(mainRoot, insertIndex + 1 + index); // add the stop rows below the insert index

            index++;
        }

        app.config.AppConstants.selectedStopNumber = Math.max(index, 1); // the new stop's number
    }

    /**
     * Confirmation dialog for cancelling. Yes sends the cancel request for the stored reservation
     * to fareResultListener and closes the dialog; No only closes it.
     */
    public void showCancelDialog(String bookingNumber)
    {
        // display a dialog asking user to confirm if he want to cancel this ride
        // if yes webservice to be called to cancel it & if no the the dialog  window should be closed
        try
        {
            final Dialog dialog = new Dialog(getActivity(), com.tornelix.mylimo.R.style.Theme_AppCompat_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(com.tornelix.mylimo.R.layout.customdialogview);

            TextView txtVwMessage = dialog.findViewById(com.tornelix.mylimo.R.id.textview_dialog_text);
            txtVwMessage.setText(getActivity().getString(com.tornelix.mylimo.R.string.ask_cancel_the_ride));

            // web-service call
            Button btnContinue = dialog.findViewById(com.tornelix.mylimo.R.id.button_dialog_yes);
            btnContinue.setText(getActivity().getString(com.tornelix.mylimo.R.string.yes_cancel_ride));
            btnContinue.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    app.ride.model.CancelRequest request = new app.ride.model.CancelRequest();
                    request.setApiKey("YOUR_API_KEY");
                    request.setSessionToken(customerName);
                    request.setProviderResNo(reservationNumber);

                    rideService.cancelRide(getActivity(),
                                   fareResultListener,
                                   request); // call service to cancel the booked ride
                    //dismiss the confirmation dialog box
                    try
                    {
                        // Dismisses only while the activity is alive and the dialog is still
                        // showing.
                        if (getActivity().isDestroyed() || dialog == null || !dialog.isShowing()) return;
                        dialog.dismiss();
                    }
                    catch (Exception e)
                    {
                    }
                }
            });

            // dismiss the dialog
            Button btnCancel = dialog.findViewById(com.tornelix.mylimo.R.id.button_dialog_no);
            btnCancel.setText(getActivity().getString(com.tornelix.mylimo.R.string.dont_cancel_ride));
            btnCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        if (getActivity().isDestroyed() || dialog == null || !dialog.isShowing()) return;
                        dialog.dismiss();
                    }
                    catch (Exception e)
                    {
                    }
                }
            });

            dialog.show();
        }
        catch (Exception e)
        {
            com.tornelix.gw.utils.AppUtils.logError(e);
        }
    }

    // menu item click target
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Save: the booking is sent only when validateBooking passes, with the reply going to
        // bookingResultListener; the item counts as handled either way.
        int itemId = item.getItemId();
        if (itemId == com.tornelix.mylimo.R.id.menu_save)
        {
            if(validateBooking())
            {
                app.ride.model.Quote bookRequest = buildBookingRequest();
                rideService.changeRide(getActivity(),
                        bookingResultListener,
                        bookRequest);
            }

            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the cancel result: with a confirmation number the message includes it, otherwise a
     * submitted message. OK finishes the activity with RESULT_OK, and touching outside does not
     * close the dialog.
     */
    public void showCancelConfirmation(String bookingNumber, String cancelConfirmation)
    {
        String m_strMessage = getString(com.tornelix.mylimo.R.string.dialog_ok);
        Spannable spnblText = SpannableString.valueOf("" + m_strMessage);
        spnblText.setSpan(new StyleSpan(Typeface.BOLD), 0, (m_strMessage).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setMessage((cancelConfirmation != null && !cancelConfirmation.isEmpty()) ? "Ride successfully canceled.\n" + "Cancel Confirmation#: " + cancelConfirmation :
                "Your cancellation request has been submitted.");
        alertDialog.setButton(spnblText, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
        alertDialog.show();
        // The button and message views exist only after show(), so they are styled afterwards.
        Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.tornelix.mylimo.R.dimen.text_size_larger));
        TextView txtVwMessage = (TextView) alertDialog.findViewById(android.R.id.message);
        txtVwMessage.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        txtVwMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.tornelix.mylimo.R.dimen.default_text_size));
    }

    /**
     * Shows the provider field row when some option's getTotals() is null or contains the payment
     * type as text; a payment type of 0 leaves it hidden. The match is a substring test, so type 1
     * also matches "12".
     */
    public void updateOptionsVisibility(LinearLayout optionsRoot)
    {
        optionsRoot.setVisibility(View.GONE);

        if (optionList.size() > 0)
        {
            for (Driver driver : optionList)
            {
                String optionPassCount = driver.getTotals();

                if (fare.getPaymentMethodType() != 0)
                {
                    if (null == optionPassCount || optionPassCount.contains(String.valueOf(fare.getPaymentMethodType())))
                    {
                        optionsRoot.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        else
        {
            optionsRoot.setVisibility(View.GONE);
        }
    }

    protected void populateFromRide(final app.ride.model.BookingDetails ride, EditText firstNameField, EditText lastNameField)
    {
        // The two name fields are joined with ";" and split again. If either field contains a ";"
        // the parts shift, and if the joined text ends with ";" names[1] is empty.
        passengerName = ride.getContact().getFirstName() + ";" + ride.getContact().getLastName();

        String[] names = passengerName.split(";", -1);
        firstNameField.setText(names[0]);
        lastNameField.setText(names[1]);

        // The linked profile's services and add-ons replace the required fields and the pay-with
        // options, which are sorted by ascending priority.
        optionList.clear();
        optionList.addAll(ride.getServices());

        extraStops.clear();
        extraStops.addAll(ride.getAddons());

        Collections.sort(extraStops, new Comparator()
        {
            public int compare(Object firstObject, Object secondObject)
            {

                float stopOrder1, stopOrder2;

                stopOrder1 = ((DisplayOption) firstObject).getPriority();
                stopOrder2 = ((DisplayOption) secondObject).getPriority();

                return Float.compare(stopOrder1, stopOrder2);
            }
        });

        com.tornelix.gw.utils.AppUtils.currentProfile.setAddons(extraStops);

        // On the first pass the first add-on becomes the payment type, with a new empty booking as
        // fare.
        if (isFirstLoad)
        {
            dateText.setText(extraStops.get(0).getCode());
            fare = com.tornelix.gw.utils.AppUtils.createEmptyBooking();
            fare.setPaymentMethodType(extraStops.get(0).getQuantity());
            com.tornelix.gw.utils.AppUtils.currentBooking = fare;
        }
    }

    /**
     * Spinner adapter over labelList that keeps the coloured labels in both the closed view and
     * the drop-down.
     */
    public class PassengerAdapter extends ArrayAdapter<SpannableString>
    {
        private ArrayList<SpannableString> items;

        public PassengerAdapter(Context context, int textViewResourceId, ArrayList<SpannableString> objects)
        {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public SpannableString getItem(int arg0)
        {
            return items.get(arg0);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            View myView = super.getDropDownView(position, convertView, parent);

            ((TextView) myView).setText(items.get(position));

            return myView;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View myView = super.getView(position, convertView, parent);
            TextView vwSelectedItem = (TextView) myView;

            vwSelectedItem.setTextColor(Color.BLACK);// to make selected view font black

            // Until a profile is picked, the closed spinner shows the ride's own passenger name at
            // position 0 instead of the "(Self)" label.
            if (!isRouteDrawn && position == 0)
            {
                vwSelectedItem.setText(pricing.getCurrencyName() + " " + pricing.getPricingTag());
            }
            else
            {
                vwSelectedItem.setText(items.get(position));

                if (isRouteDrawn)
                {
                    this.notifyDataSetChanged();
                }
            }

            return myView;
        }
    }

    /**
     * Downloads route JSON off the UI thread and hands it to ParseRouteTask; a failed download
     * passes an empty string, which the parser fails on and logs.
     */
    private class FetchDataTask extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... url)
        {
            // For storing data from web service
            String data = "";

            // Fetching the data from web service
            try
            {
                data = com.tornelix.gw.utils.AppUtils.downloadUrl(url[0]);

                Log.d("Background Task data", data);
            }
            catch (Exception e)
            {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            ParseRouteTask parserTask = new ParseRouteTask();

            // Invokes the thread for parsing the JSON data
            parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    }

    /**
     * Parses routes and route info off the UI thread, then draws the route and a midpoint label on
     * the active map.
     */
    private class ParseRouteTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>>
    {
        String firstStepText = "";

        // Parsing the data in non-ui thread
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData)
        {

            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            try
            {
                jObject = new JSONObject(jsonData[0]);
                Log.d("ParserTask", jsonData[0]);
                com.tornelix.gw.utils.RouteParser parser = new com.tornelix.gw.utils.RouteParser();

                Log.d("ParserTask", parser.toString());

                // Starts parsing data
                routes = parser.parseRoutes(jObject);
                // extraItems is the fragment field read by both request builders: index 0 is the
                // text drawn on the midpoint icon, indexes 1 and 2 the distance and duration
                // figures.
                extraItems = parser.parseRouteInfo(jObject);
                firstStepText = (String) extraItems.get(0);

            }
            catch (Exception e)
            {
                Log.d("ParserTask", e.toString());
                e.printStackTrace();
            }
            return routes;
        }

        // Executes in UI thread, after the parsing process
        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result)
        {
            ArrayList<LatLng> points;
            PolylineOptions polyLineOptions = null;

            // Traversing through all the routes
            if (routeLine != null)
            {
                // The old route is removed even when parsing failed, so a failed parse leaves no
                // route on the map.
                routeLine.remove();
            }
            for (int i = 0; result != null && i < result.size(); i++)
            {
                points = new ArrayList<LatLng>();
                polyLineOptions = new PolylineOptions();

                // Fetching i-th route
                List<HashMap<String, String>> path = result.get(i);

                // Fetching all the points in i-th route
                for (int j = 0; j < path.size(); j++)
                {
                    HashMap<String, String> point = path.get(j);

                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);

                    points.add(position);

                }

                // Adding all the points in the route to LineOptions
                polyLineOptions.addAll(points);
                polyLineOptions.width(10);
                polyLineOptions.color(Color.BLUE);

                // The label sits at the middle point: with 9 points it uses index 4.
                int middleIndex = points.size() / 2;
                LatLng midPoint = points.get(middleIndex);

                if (endMarker != null)
                {
                    endMarker.remove();
                }
                MarkerOptions markerOptions = new MarkerOptions();

                if (isOneWay)
                    endMarker = mapSecondary.addMarker(markerOptions.position(midPoint)
                                                             .icon(BitmapDescriptorFactory.fromBitmap(
                                                                     createMarkerIcon(com.tornelix.mylimo.R.drawable.map_overlay,
                                                                             firstStepText)))
                                                             .zIndex(10));
                else
                    endMarker = mapPrimary.addMarker(markerOptions.position(midPoint)
                                                           .icon(BitmapDescriptorFactory.fromBitmap(
                                                                   createMarkerIcon(com.tornelix.mylimo.R.drawable.map_overlay,
                                                                           firstStepText)))
                                                           .zIndex(10));

            }

            // Drawing polyline in the Google Map
            if (polyLineOptions != null)
            {
                // Only the last route's options are drawn as a line, though each route replaces
                // the midpoint marker.
                if (isOneWay)
                {
                    routeLine = mapSecondary.addPolyline(polyLineOptions);
                }
                else
                {
                    routeLine = mapPrimary.addPolyline(polyLineOptions);
                }

            }
            else
            {
                Log.d("onPostExecute", "without Polylines drawn");
            }
        }
    }
}
