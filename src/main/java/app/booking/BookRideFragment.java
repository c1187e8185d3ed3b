package app.booking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.config.PaymentTypeLookup;
import app.ride.model.AddressInfo;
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
import app.ride.model.LocationRecord;
import app.ride.model.PageLayout;
import app.ride.model.Pricing;
import app.ride.model.RateComponent;
import app.ride.model.Record;
import app.ride.model.Summary;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.MyPaymentMethodsActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.structs.Survey;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;

@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements OnMapReadyCallback {

    public static Button bookButton;
    /**
     * mode starts at 1; requestPickupListener sets it to 2 before triggering the book action.
     */
    int mode = 1;
    public ArrayList<String> options;
    public Booking bookingDraft = null;
    public EditText authorizedWaitInput = null;
    public LinearLayout authorizedWaitLayout = null;
    public Switch authorizedWaitSwitch = null;
    public View authorizedWaitDivider = null;
    ArrayList<DisplayOption> paymentMethods = null;
    public ImageView closeIcon = null;
    private ScrollView scrollView = null;
    /**
     * scheduleMode and passengerMode start at 0.
     */
    public int scheduleMode = 0;
    public int passengerMode = 0;

    private boolean durationMode = false;

    public int pickupIndex;
    private LocationRecord pickupLocation = null;
    private View anchorView = null;
    private LocationRecord dropoffLocation = null;

    //Map related elements
    private GoogleMap googleMap;

    private Marker dropoffMarker;
    Marker pickupMarker;
    Marker carMarker;
    Marker driverMarker;

    com.google.android.gms.maps.model.h routeLine;

    Timer refreshTimer;
    com.google.android.gms.location.b_2 locationClient;
    Location lastLocation;

    LinearLayout dropoffLayout2;
    LinearLayout bottomLayout;
    LinearLayout stopsContainer;
    LinearLayout tripsLabelsLayout;

    Customer reservationInfo;
    BookingRecord bookingRecord;

    private Survey routeInfo;

    private DrawerLayout drawerLayout;

    private ArrayList<Destination> etaItems;

    private Record selectedVehicle;
    private ImageView menuLogo;
    private int selectedPaymentIndex = 0;

    /*Fields and objects*/
    private TextView passengerNameText = null;
    SessionManager session = null;
    RideServiceClient apiClient = null;
    String customerId = null;
    private AddressInfo bookingOptions = null;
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
    private LinearLayout dropoffLayout = null;
    private TextView dropoffText = null;
    private TextView distanceLabel = null;
    private TextView durationLabel = null;
    private TextView extraLabel = null;
    private TextView summaryLabel = null;

    private DateTimePickerDialog dateDialog = null;
    private GregorianCalendar pickupTime = null;
    private ArrayList<Record> vehicleTypes = null;
    private int rideCount = 0;
    private ArrayList<PageLayout> paymentCards = null;
    private boolean paymentsLoaded = false;
    private ImageView addStopIcon = null;
    private LinearLayout mainLayout = null;
    private LinearLayout driverLayout = null;
    private int etaMinutes = 0;
    private List<LocationRecord> stops = null;
    ListView menuList;
    PageLayout creditCard;
    private ArrayList<TextView> hintViews = null;
    ImageButton backButton;
    ImageView actionBarLogo;
    TextView pickupTimeField;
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
    public ArrayList<Driver> extraItems = null;
    public ArrayList<ExtraItem> rideFields = null;
    public ImageView driverIcon = null;
    private ImageView asapIcon = null;
    public TextView totalLabel = null;
    public String fareValue = "";
    /**
     * Passenger count is kept within minPassengers..maxPassengers, and maxPassengers may be
     * replaced by the selected vehicle's version.
     */
    int minPassengers = 1;
    int maxPassengers = 99;
    TextView cardLabel;
    TextView cashLabel;
    TextView otherLabel;
    TextView passengerCountLabel;
    TextView notesView;
    boolean autoAdvance = true;
    int pendingRetries = 0;
    ArrayList<SpannableString> fareLines = null;
    private ArrayAdapter<SpannableString> summaryAdapter = null;
    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // The dim overlay is shown while a popup is open and is cleared whenever the popup is
            // dismissed.
            dimOverlay.setVisibility(View.GONE);
        }
    };
    String note = "";
    private RelativeLayout durationLayout = null;
    private TextView durationValue = null;
    private RelativeLayout elapsedLayout = null;
    private TextView elapsedValue = null;
    /**
     * Holds one marker per intermediate stop.
     */
    ArrayList<Marker> stopMarkers = new ArrayList<>();
    LinearLayout estimateLayout = null;
    String notesText = "";
    ListView listView = null;
    TextView emptyText = null;
    private int listSelection = 0;
    private RelativeLayout contentLayout = null;
    private TextView contentText = null;


    private RideServiceClient.ResultCallback errorCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            // Network replies can arrive after the fragment is detached; without an activity there
            // is nothing to show, so the reply is dropped.
            if (getActivity() == null) {
                return;
            }

            // Status 999 marks success in every service callback here, and -1 is never surfaced to
            // the user. Any other status shows a dialog, or a toast when there is no message text.
            if (response.getStatus() == 999) {
                if (response instanceof BookingDetails) {
                    // The profile is also published on AppUtils.currentProfile, so other screens
                    // read the same instance that is applied here.
                    BookingDetails details = AppUtils.currentProfile = (BookingDetails) response;

                    applyBookingDetails(details);
                }
            } else if (response.getStatus() != -1) {
                if (response.getMessage() != null && !response.getMessage().isEmpty()) {
                    AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), response.getMessage(), null);
                } else {
                    AppUtils.showToast(getActivity(), response.getMessage());
                }
            }

        }

    };



    private RideServiceClient.ResultCallback stopsCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            // ETAs for stops are recomputed only on success with at least one fee; otherwise the
            // previously shown ETAs stay untouched.
            if (response.getStatus() == 999 && (response instanceof FeeComponent)) {
                FeeComponent routes = (FeeComponent) response;
                if (routes.getFees() != null && !routes.getFees().isEmpty()) {
                    computeStopEtas(routes.getFees());
                }
            }
        }
    };

    private RideServiceClient.ResultCallback upcomingCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if (getActivity() == null) {
                return;
            }

            // This call treats both 999 and 0 as success, unlike the other callbacks that accept
            // only 999.
            if (response.getStatus() == 999 || response.getStatus() == 0) {
                if (response instanceof Summary) {
                    final Summary result = (Summary) response;

                    Pricing vc = result.getOptions();

                    // The upcoming-trip card appears only when the summary carries a non-empty
                    // fixed rate; otherwise it is hidden but still takes up its space.
                    if (vc != null && vc.getFixedRate() != null && !vc.getFixedRate().isEmpty()) {
                        upcomingTripLayout.setVisibility(View.VISIBLE);
                        upcomingTripLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), RideDetailsActivity.class);
                                // The summary title is passed as the reservation number that the
                                // details screen opens.
                                intent.putExtra("RES_NO", result.getTitle());
                                getActivity().startActivity(intent);
                            }
                        });

                        noUpcomingLabel.setVisibility(View.GONE);
                        upcomingDetails.setVisibility(View.VISIBLE);

                        // Gives text such as "Mar 05 at 3:07 PM", in the device's default locale.
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd 'at' h:mm a");
                        nextTripDateTime.setText(sdf.format(vc.getQuoteDate()));

                        String pickup = "";
                        // Geo type 0 shows the city; every other type shows the airport code.
                        if (vc.getBaseCharge().getGeoType() == 0) {
                            pickup = vc.getBaseCharge().getCity();
                        } else {
                            pickup = vc.getBaseCharge().getAirportCode();
                        }
                        String dropoff = "";

                        // the shown destination depends on the location type of the trip's end
                        int dropoffType = vc.getBookingFee().getGeoType();

                        // Type 3 uses the session's current address. Any type other than 0, 1 or 3
                        // leaves the destination empty, so the line reads "CITY to ".
                        if (dropoffType == 0) {
                            dropoff = vc.getBookingFee().getCity();
                        } else if (dropoffType == 1) {
                            dropoff = vc.getBookingFee().getAirportCode();
                        } else if (dropoffType == 3) {
                            dropoff = session.getCurrentLocation().getAddress();
                        }

                        nextTripLocations.setText(pickup + " to " + dropoff);
                    } else {
                        upcomingTripLayout.setVisibility(View.INVISIBLE);
                        upcomingDetails.setVisibility(View.INVISIBLE);
                    }

                    // The ride count drives the badge, the label wording and the menu title. For
                    // example, 2 gives "(2)", the plural label and "Active Rides (2)".
                    stopCount = result.getCount();

                    if (stopCount > 0) {
                        pickupTimeField.setVisibility(View.VISIBLE);
                        pickupTimeField.setText("(" + stopCount + ")");
                        noUpcomingLabel.setVisibility(View.GONE);
                        upcomingTripLabel.setTextColor(getActivity().getResources().getColor(R.color.dark_red));
                        tripsLabelsLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.white_button_press));
                        upcomingTripLabel.setOnClickListener(activeRidesListener);

                        // The plural string is used only for more than one ride.
                        if (stopCount > 1) {
                            upcomingTripLabel.setText(getActivity().getResources().getString(R.string.upcoming_trips));
                        } else {
                            upcomingTripLabel.setText(getActivity().getResources().getString(R.string.upcoming_trip));
                        }

                        // Only the menu entry with id 1 gets the count. The adapter is notified
                        // afterwards so the drawer redraws the new title.
                        for (AppUtils.NavMenuItem item : AppUtils.navMenuItems) {
                            if (item.menuId == 1) {
                                item.title = getResources().getString(R.string.active_rides) + " (" + stopCount + ")";
                            }
                        }
                    } else {
                        noUpcomingLabel.setVisibility(View.VISIBLE);
                        pickupTimeField.setVisibility(View.GONE);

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
                // A failed request resets the header exactly like a zero count, so a stale count
                // never survives an error.
                noUpcomingLabel.setVisibility(View.VISIBLE);
                pickupTimeField.setVisibility(View.GONE);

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
                // The log line covers both a null reply and a failed status.
                Log.e("GetUpcomingRideDetail", response != null ? "Failed - " + response.getStatus() + " | " + response.getMessage() : "Failed - Result Null");
            }
        }
    };

    int stopCount = 0;
    String quoteId = "";
    private String lastError = "";


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the airport store's own items. The chosen code is recorded on
            // the store before it is told to refresh.
            Record item = AppUtils.airportStore.getItem(position);
            serviceType = item.getName();
            AppUtils.airportStore.selectedCode = item.getCode();

            // If the lookup fails, the previous vehicle and passenger limit are kept. A version of
            // 0 also keeps the current maxPassengers, which starts at 99.
            try {
                selectedVehicle = AppUtils.findAirportOption(vehicleTypes, serviceType);

                if (selectedVehicle.version != 0) {
                    maxPassengers = selectedVehicle.version;
                }
            } catch (Exception e) {

            }

            if (etaItems != null && !etaItems.isEmpty()) {
                AppUtils.airportStore.selectedItems = etaItems;

                for (Destination ddmf : etaItems) {
                    // The condition matches when either the vehicle code or its name equals the
                    // ETA entry's phone field. Only the first match adjusts the pickup time.
                    if (!(!selectedVehicle.getCode().equals(ddmf.getPhone()) && !selectedVehicle.getName().equals(ddmf.getPhone()))) {
                        adjustPickupTime(ddmf);
                        break;
                    }
                }
            }


            AppUtils.airportStore.notifyDataSetChanged();
        }
    };
    boolean autoFocus = true;
    boolean busy = false;


    private MyMapActivity.RideSelectionCallback pickupListener = new MyMapActivity.RideSelectionCallback() {


        @Override
        public void onRideSelected(LocationRecord data, String address, GeoPoint addr) {
            try {
                if (pickupMarker != null) {
                    pickupMarker.d();
                }

                GoogleMap map = googleMap;

                MarkerOptions options = new MarkerOptions();
                options.F("Pickup");
                options.v(AppUtils.getMarkerIcon(5000));
                options.position(new LatLng(addr.getLatitude(), addr.getLongitude()));
                pickupMarker = map.addMarker(options);

                // The camera is refitted after each pickup change so all markers stay in view.
                fitMapToMarkers(true);
            } catch (Exception ex) {
                AppUtils.logError(ex);
            }

            // These run even if marker placement threw, so the chosen pickup is kept when the map
            // is unavailable.
            pickupLocation = data;
            setPickupText(address);
        }
    };




    int passengerCount = 1;

    private View.OnClickListener clearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            authorizedWaitInput.setText("");
        }
    };

    private View.OnClickListener errorClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The dialog body is the draft's contact name.
            AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), bookingDraft.getContactName(), null);
        }
    };


    private View.OnClickListener bookRideTimeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A new picker is built on each tap, seeded with the current pickupTime.
            dateDialog = createDatePicker(pickupTime);
            dateDialog.show();
        }
    };


    private View.OnClickListener fieldsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The selected payment record is shared through AppUtils.currentBooking for the
            // ride-field screen.
            AppUtils.currentBooking = creditCard;

            Intent intent = new Intent(getActivity(), ProviderRideFieldActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("isOnlyViewRide", false);
            bundle.putSerializable("isFromBookRide", true);

            // The list goes into the extras only when it has entries. rideFields must be non-null
            // at this point.
            if (!rideFields.isEmpty()) {
                bundle.putSerializable("prfList", rideFields);
            }

            intent.putExtras(bundle);

            // Request code 2106 lets the hosting activity route the result back.
            getActivity().startActivityForResult(intent, 2106);
        }
    };

    private MyPaymentMethodsActivity.PaymentCallback paymentResultListener = new MyPaymentMethodsActivity.PaymentCallback() {
        @Override
        public void onResult(int requestCode, int resultCode, Intent data) {
            // Payment methods are fetched again only when the screen returns OK and reports
            // "update_data".
            if (resultCode == Activity.RESULT_OK) {
                if (data.getBooleanExtra("update_data", false)) {
                    apiClient.fetchUserPaymentMethods(getActivity(), savedPaymentsCallback, "YOUR_API_KEY", customerId, true);
                }
            }
        }
    };

    private RideServiceClient.ResultCallback savedPaymentsCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if (getActivity() == null) {
                return;
            }

            // The card list is created once and then appended to on each successful fetch, never
            // replaced.
            if (paymentCards == null) {
                paymentCards = new ArrayList<PageLayout>();
            }

            if (response.getStatus() == 999) {
                if (response instanceof RateComponent) {
                    RateComponent cards = (RateComponent) response;
                    if (cards.getRates().size() > 0) {
                        paymentCards.addAll(cards.getRates());
                    }

                } else {
                    // A successful reply of any other type adds an empty placeholder entry, so the
                    // list always has something to select.
                    PageLayout pm = AppUtils.createEmptyBooking();
                    paymentCards.add(pm);
                }

                if (paymentCards != null && paymentCards.size() > 0) {
                    // The first enabled card is selected. If none is enabled, selectedPaymentIndex
                    // keeps its previous value, which is 0 the first time.
                    for (int i = 0; i < paymentCards.size(); i++) {
                        if (paymentCards.get(i).isEnabled()) {
                            selectedPaymentIndex = i;
                            break;
                        }
                    }

                    paymentsLoaded = true;

                    // creditCard is updated field by field in place, so anyone holding the same
                    // reference sees the new selection.
                    creditCard.setTotal(paymentCards.get(selectedPaymentIndex).getTotal());
                    creditCard.setPageIndex(paymentCards.get(selectedPaymentIndex).getPageIndex());
                    creditCard.setEnabled(paymentCards.get(selectedPaymentIndex).isEnabled());
                    creditCard.setSize(paymentCards.get(selectedPaymentIndex).getSize());
                    creditCard.setTitle(paymentCards.get(selectedPaymentIndex).getTitle());
                    creditCard.setSubtitle(paymentCards.get(selectedPaymentIndex).getSubtitle());
                    creditCard.setY(paymentCards.get(selectedPaymentIndex).getY());
                    creditCard.setX(paymentCards.get(selectedPaymentIndex).getX());
                    creditCard.setHint(paymentCards.get(selectedPaymentIndex).getHint());
                }

                // The label comes from the payment method whose quantity equals the card's total.
                // A "Credit Card" entry shows the card type plus the masked number, any other
                // enabled method shows its code, and a disabled method falls back to the type
                // lookup name.
                if (paymentsLoaded) {
                    for (DisplayOption opt : paymentMethods) {
                        if (opt.getQuantity() == creditCard.getTotal()) {
                            if (opt.isEnabled()) {
                                if (!opt.getCode().equalsIgnoreCase("Credit Card")) {
                                    capacityText.setText(opt.getCode());
                                } else {
                                    capacityText.setText(AppUtils.getCardTypeName(creditCard.getSize()) + maskCardNumber(creditCard.getTitle()));
                                }
                            } else {
                                capacityText.setText(PaymentTypeLookup.getPaymentTypeName(getActivity(), creditCard.getTotal()));
                            }
                        }
                    }
                }

            } else {
                // Failures with status -1 stay silent. Other failures show the server text, or a
                // generic message when the text is blank.
                if (response.getStatus() != -1) {
                    if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
                        AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), response.getMessage(), null);
                    } else {
                        AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), "An error occured", null);

                    }
                }
            }

        }
    };

    private View.OnClickListener cardClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Tapping here switches the booking to hourly mode before the duration popup opens.
            pointToPointRadio.setChecked(false);
            hourlyRadio.setChecked(true);
            durationMode = true;
            showHourlyPopup(v);
        }
    };

    private View.OnClickListener requestPickupListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // mode is set to 2 before the programmatic click, so the book layout's handler runs
            // its pickup-request branch.
            if (validatePickup()) {
                mode = 2;
                bookLayout.performClick();
            }
        }
    };

    private View.OnClickListener activeRidesListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getActivity().startActivity(new Intent(getActivity(), MyActiveRidesActivity.class));
        }
    };

}
