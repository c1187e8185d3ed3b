package app.booking;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import app.adapters.VehicleTypeAdapter;
import app.config.PaymentTypeLookup;
import app.ride.model.AddressInfo;
import app.ride.model.ApiResponse;
import app.ride.model.Booking;
import app.ride.model.Destination;
import app.ride.model.DisplayOption;
import app.ride.model.Driver;
import app.ride.model.ExtraItem;
import app.ride.model.LinkInfo;
import app.ride.model.LocationRecord;
import app.ride.model.PageLayout;
import app.ride.model.Record;
import app.ride.model.ServiceOption;
import com.tornelix.gw.activity.ChangePasswordActivity;
import com.tornelix.gw.structs.Survey;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Timer;

@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements com.google.android.gms.maps.e_2 {
    private TextView passengerNameText = null;

    SessionManager session = null;
    RideServiceClient apiClient = null;
    String customerId = null;

    private AddressInfo bookingOptions = null;

    private LinearLayout bookRideTimeLayout = null;
    private TextView bookRideTimeText = null;
    private ImageView asapIcon = null;
    LinearLayout stopsContainer;
    LinearLayout dropoffLayout2;

    private String serviceType = null;
    TextView capacityText = null;
    private TextView couponLabel = null;

    private TextView pickupText = null;
    private LinearLayout fareLayout = null;
    private LinearLayout dropoffLayout = null;
    private TextView dropoffText = null;
    private TextView distanceLabel = null;

    private LocationRecord pickupLocation = null;
    private LocationRecord dropoffLocation = null;
    private GregorianCalendar pickupTime = null;

    private ArrayList<Record> vehicleTypes = null;
    private ArrayList<PageLayout> paymentCards = null;

    public Booking bookingDraft = null;
    public ArrayList<Driver> extraItems = null;

    public ArrayList<ExtraItem> rideFields = null;


    public int scheduleMode = 0;
    public String note = "";
    PageLayout pageLayout;
    ArrayList<DisplayOption> paymentMethods = null;
    int maxPassengers = 99;
    ArrayList<SpannableString> fareLines = null;
    private ArrayAdapter<SpannableString> summaryAdapter = null;
    public int passengerMode = 0;
    private Record selectedVehicle;
    private boolean durationMode = false;
    LinearLayout estimateLayout = null;

    String notesText = "";
    ListView listView = null;
    private ArrayList<Destination> etaItems;

    private int listSelection = 0;
    TextView cardLabel;
    TextView notesView;
    TextView otherLabel;
    private Survey routeInfo;

    private RelativeLayout contentLayout = null;
    private TextView healthSurveyText = null;
    boolean busy = false;

    int passengerCount = 1;

    boolean autoAdvance = true;
    String duration = "";

    Timer timer;
    Location lastLocation;
    private com.google.android.gms.maps.model.e_2 primaryMarker;
    com.google.android.gms.maps.model.e_2 secondaryMarker;

    int mode = 1;
    int adults = 1;
    int childCount = 0;
    int bags = 0;
    boolean isShuttleOrShare = false;

    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            dimOverlay.setVisibility(View.GONE);
        }
    };

    View dimOverlay;

    String couponCode = "";

    /**
     * Callback that receives a row view and the vehicle type it shows.
     */
    public interface AnswerListener {
        void onAnswerChosen(View v, Record vi);
    }

    /**
     * Shows a centred modal popup with the vehicle's capacity, bag count, image and description,
     * and dims the screen behind it until it is dismissed.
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

        // Counts of 1 or less are hidden, so the icon only appears when there is something beyond
        // a single seat or bag to show.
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
        // A null or empty image hides the view but keeps its space; bytes that fail to decode
        // leave the view as it was.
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
        popupWindow.showAtLocation(v, Gravity.CENTER, 0, n().getWindow().getAttributes().height / 6);
        // The listener hides the dim overlay on any dismissal, including touches outside.
        popupWindow.setOnDismissListener(dismissListener);
        dimOverlay.setVisibility(View.VISIBLE);
    }

    String calendarEventId = "";

    protected void setScheduleText(String value) {
        bookRideTimeText.setText(value);
    }

    /**
     * Refreshes the ride request for the pickup point and asks for a quote once a pickup address
     * is set, skipping when the value equals the booking's contact name.
     */
    protected void setDropoffText(String value) {
        dropoffText.setText(value);

        try {
            sendRideRequest(pickupLocation.getCoordinate());
        } catch (Exception e) {
            AppUtils.ignoreError(e);
        }
        if (!pickupText.getText().toString().trim().isEmpty()) {
            if (!value.equals(session.getBooking().getContactName())) {
                requestQuote(true, true);
            }
        }

    }

    protected void setPassengersText(int cardopt) {
        capacityText.setText(AppUtils.getCardTypeName(cardopt) + maskCardNumber(pageLayout.getTitle()));
    }

    /**
     * Builds the request first, then does nothing when either end has geo type -1. The isAirport
     * flag is not read.
     */
    protected void requestQuote(boolean showProgress, boolean isAirport) {

        ServiceOption tagValue = buildQuoteRequest();
        if ((pickupLocation.getGeoType() == -1) || (dropoffLocation.getGeoType() == -1))
            return;
        if (showProgress) {
            apiClient.getRates(n(), tagValue, new RideServiceClient.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    AppUtils.airportStore.clearVehicleTypes();
                    AppUtils.airportStore.addVehicleType(selectedVehicle);
                }
            });
        } else {
            apiClient.getRate(n(), rateListener, tagValue);
        }
    }

    /**
     * Requests a quote only when the dropoff text is non-empty after the blank string is removed.
     */
    protected void setPickupText(String value) {
        pickupText.setText(value);
        try {
            sendRideRequest(pickupLocation.getCoordinate());
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        if (!dropoffText.getText().toString().replace(N(R.string.blank), "").isEmpty()) {
            requestQuote(true, false);
        }
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public void d0(Bundle bundle) {
        super.d0(bundle);
        q1(false);
        n().setTitle(R.string.book_ride);
        this.bindCallbacks();

        // Empty string when no token is stored; the same value is then passed as the customer id
        // to both service calls below.
        this.customerId = n()
                .getSharedPreferences("PREFS_FILE" + N(R.string.app_name), 0)
                .getString("SESSION_TOKEN", "");

        this.paymentCards = new ArrayList<>();

        if (AppUtils.isLoggedIn) {
            startActivity(new Intent(n(), ChangePasswordActivity.class));
        }

        // Both service calls here are asynchronous; their callbacks may run after the rest of this
        // method, so nothing below can rely on their results.
        this.apiClient.fetchUserPaymentMethods(n(), savedPaymentsCallback, "YOUR_CLIENT_KEY", customerId, true);

        LinkInfo linkInfo = new LinkInfo();
        linkInfo.setName("YOUR_CLIENT_KEY");
        linkInfo.setTotal(AppUtils.selectedTripIndex);
        linkInfo.setUrl(customerId);

        this.apiClient.getUpcomingRideDetail(n(), upcomingCallback, linkInfo, "YOUR_CLIENT_KEY", customerId);

        Calendar calendar = Calendar.getInstance();
        // Pickup defaults to the current minute, so an unscheduled booking shows "now" until the
        // user picks a time.
        this.pickupTime = buildPickupTime(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));

        setScheduleText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(pickupTime.getTime()));
        this.bookingOptions = this.session.getAddressInfo();
        passengerNameText.setText(this.bookingOptions.getCityName() + " " + this.bookingOptions.getStateCode());
        couponCode = this.bookingOptions.getCityName() + ";" + this.bookingOptions.getStateCode();
        this.pageLayout = new PageLayout();
        pageLayout.setPaymentTypeId(PaymentTypeLookup.getCreditCardId(n()));
        pageLayout.setPageIndex(0);
        pageLayout.setEnabled(false);
        pageLayout.setCardType(AppUtils.getCardTypeCode("AmericanExpress"));
        pageLayout.setTitle("");
        pageLayout.setSubtitle("");
        pageLayout.setY(0);
        pageLayout.setX(0);
        pageLayout.setHint("");

        String categoryValue = session.getVehicleType();
        vehicleTypes = session.getVehicleTypes();

        try {
            // Failures here are swallowed so a missing or malformed vehicle list does not stop the
            // screen from loading.
            AppUtils.clearAirportData(vehicleTypes);
        } catch (Exception e) {
        }
        this.serviceType = categoryValue;

        // An empty or null stored type falls back to the first vehicle's name; an empty list
        // throws and leaves serviceType as the stored value.
        try {
            if (categoryValue == null || categoryValue.isEmpty())
                this.serviceType = this.vehicleTypes.get(0).getName();
        } catch (Exception e) {
        }
        String displayCategory = null;
        selectedVehicle = AppUtils.findAirportOption(vehicleTypes, this.serviceType);
        // A blank Record stands in when no match is found, so later reads of version, getCode()
        // and getName() do not hit null.
        if (selectedVehicle == null)
            selectedVehicle = new Record();
        // A version of 0 keeps the default cap of 99 passengers.
        if (selectedVehicle.version != 0) {
            maxPassengers = selectedVehicle.version;
        }
        displayCategory = AppUtils.findNameByCode(vehicleTypes, this.serviceType);
        this.pickupLocation = AppUtils.createEmptySavedAddress();
        this.dropoffLocation = AppUtils.createEmptySavedAddress();

        try {
            this.scheduleMode = session.getScheduleMode();
        } catch (Exception e) {
            this.scheduleMode = 0;
        }

        // Mode 1 fixes the time to now: the time row stops responding to taps and the text gets an
        // "(ASAP)" suffix.
        if (scheduleMode == 1) {
            bookRideTimeLayout.setOnClickListener(null);
            asapIcon.setVisibility(View.GONE);
            bookRideTimeText.setText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(pickupTime.getTime()) + " (ASAP)");
        }

        try {
            int rideMode = session.getRateMode();
            // Rate mode picks the fare label. Mode 2 sets no label and, just below, hides the fare
            // and dropoff rows; mode 3 also shows the estimate layout.
            switch (rideMode) {
                case 0:
                    distanceLabel.setText(getResources().getString(R.string.estimated_rate));
                    updateSummary();
                    break;
                case 1:
                    distanceLabel.setText(getResources().getString(R.string.estimated_total));
                    updateSummary();
                    break;
                case 2:
                    break;
                case 3:
                    distanceLabel.setText(getResources().getString(R.string.estimated_total));
                    estimateLayout.setVisibility(View.VISIBLE);
                    updateSummary();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        if (this.session.getRateMode() == 2) {
            this.fareLayout.setVisibility(View.GONE);
            this.dropoffLayout.setVisibility(View.GONE);
        }
        try {
            // Null extras throw inside this block; the outer catch logs and skips all
            // intent-driven overrides, keeping the defaults set above.
            Intent intent = n().getIntent();
            Bundle extras = intent.getExtras();
            try {
                extras.containsKey("isRideOnDemand");
            } catch (Exception ex) {
                AppUtils.logError(ex);
            }
            String addressText = extras.getString("addressString");

            try {
                this.pickupLocation = (LocationRecord) extras.get("pickupLocation");
            } catch (Exception e) {
                this.pickupLocation = parseAddress(addressText);
            }
            // This read replaces the one just above; when it throws, pickup is rebuilt from the
            // address text instead.
            try {
                this.pickupLocation = (LocationRecord) extras.getSerializable("pickupLocation");
            } catch (Exception e) {
                this.pickupLocation = parseAddress(addressText);
            }

            if (addressText != null) {
                pickupText.setText(addressText);
            }
            String addressDropof = extras.getString("addressDropoffString");

            // The dropoff is replaced only when the extra is present, so an absent key keeps the
            // empty address made earlier.
            try {
                if (extras.get("dropoffLocation") != null)
                    this.dropoffLocation = (LocationRecord) extras.get("dropoffLocation");
            } catch (Exception e) {
                if (dropoffLocation != null)
                    this.dropoffLocation = parseAddress(addressDropof);
            }

            // A missing flag reads as false, so adults, children and bags stay at 1, 0 and 0.
            boolean shared = extras.getBoolean("Shuttle/Share");
            if (shared) {
                isShuttleOrShare = true;
                adults = extras.getInt("ADULTS");
                childCount = extras.getInt("CHILDREN");
                bags = extras.getInt("BAGS");
            }

            if (addressDropof != null) {
                dropoffText.setText(addressDropof);
            }

            try {
                String vehicleType = extras.getString("vehicleType");
                this.serviceType = AppUtils.findCodeByName(vehicleTypes, vehicleType);
                // Reference comparison: this holds only when the lookup returns the same string
                // instance, otherwise the code found (even an empty one) is kept.
                if (this.serviceType == "")
                    this.serviceType = vehicleType;
                selectedVehicle = AppUtils.findAirportOption(vehicleTypes, this.serviceType);
                if (selectedVehicle == null)
                    selectedVehicle = new Record();
                if (selectedVehicle.version != 0) {
                    maxPassengers = selectedVehicle.version;
                }
                displayCategory = AppUtils.findNameByCode(vehicleTypes, this.serviceType);
            } catch (Exception e) {
                AppUtils.logError(e);
            }
            this.note = extras.getString("vehicleNum");
            try {
                if (extras.containsKey("listVehicleEtaItems")) {
                    etaItems = (ArrayList<Destination>) extras.getSerializable("listVehicleEtaItems");
                    if (etaItems != null && !etaItems.isEmpty()) {
                        // Only the first ETA whose phone field matches the selected vehicle's code
                        // or name adjusts the pickup time.
                        for (Destination eta : etaItems) {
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
        // The adapter is shared through AppUtils; requestQuote's rate callback later clears and
        // refills this same instance.
        AppUtils.airportStore = new VehicleTypeAdapter(n(), new AnswerListener() {
            @Override
            public void onAnswerChosen(View v, Record vi) {
                showVehiclePopup(v, vi);
            }
        }, displayCategory, buildQuoteRequest(), etaItems);
        // Runs before setSelection so listSelection points at the current vehicle's row.
        findSelectedIndex();
        listView.setAdapter(AppUtils.airportStore);
        listView.setOnItemClickListener(itemClickListener);
        listView.setBackgroundColor(getResources().getColor(R.color.very_light_gray));
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.gray)));
        listView.setDividerHeight(1);
        listView.setSelection(listSelection);
        AppUtils.airportStore.selectedVehicleId = displayCategory;
        AppUtils.airportStore.notifyDataSetChanged();
        bookingDraft = session.getBooking();

        try {
            couponLabel.setText(bookingDraft.couponText);
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
        if (bookingDraft.getSequence() != 0) {
            cardLabel.setVisibility(View.VISIBLE);
            String passengers = N(R.string.number_of_passengers);
            cardLabel.setText(passengers + " (" + passengerCount + ")");
        } else {
            cardLabel.setVisibility(View.GONE);
        }

        // addAll runs before the null check below, so a null list throws here rather than being
        // skipped.
        extraItems.addAll(session.getDrivers());
        if (extraItems != null && !extraItems.isEmpty()) {
            otherLabel.setText(n().getResources().getString(R.string.other));
            // Reference comparison with "": a non-null empty string from another source still
            // counts as present and is used.
            notesText = (bookingDraft.getNotes() != null && bookingDraft.getNotes() != "" ?
                    bookingDraft.getNotes() : N(R.string.provider_field)) + " (";
        }

        rideFields.clear();
        for (Driver fieldInfo : this.extraItems) {
            notesText += fieldInfo.getFirstName() + ", ";
            addStopFromRoute(fieldInfo);
        }
        // After the loop the text ends in ", " and this closes it, e.g. "Provider (Ann, Bob, ), ".
        if (!notesText.isEmpty())
            notesText += "), ";
        if (session.getBooking().getEtaMinutes() == 1)
            notesText += "Notes";
        notesView.setText(notesText);

        this.paymentMethods.addAll(session.getDisplayOptions());
        showRideDetails();
        // Lower priority sorts first, so index 0 below is the highest-ranked method and supplies
        // the default payment type.
        Collections.sort(paymentMethods, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return Float.compare(Integer.valueOf(((DisplayOption) lhs).getPriority()),
                        Integer.valueOf(((DisplayOption) rhs).getPriority()));
            }
        });
        // With no display options the default payment type set earlier is kept.
        try {
            this.pageLayout.setPaymentTypeId(this.paymentMethods.get(0).getQuantity());
        } catch (IndexOutOfBoundsException ex) {
            AppUtils.logError(ex);
        }
        updateStepViews(mode);

        // Builds the passenger picker: the user first, then "New Passenger", then each saved trip
        // passenger in black.
        if (AppUtils.selectedTripIndex == 1) {
            passengerMode = 2;
            int selfColor, clientColor;
            fareLines = new ArrayList<SpannableString>();

            selfColor = Color.parseColor("#236B8E");
            clientColor = Color.parseColor("#8B3A3A");

            String str = this.session.getAddressInfo().getCityName() + " " + this.session.getAddressInfo().getStateCode() + " " + "(Self)";
            SpannableString self1 = new SpannableString(str);
            self1.setSpan(new ForegroundColorSpan(selfColor), 0, str.length(), 0);
            SpannableString client1 = new SpannableString("New Passenger");
            client1.setSpan(new ForegroundColorSpan(clientColor), 0, "New Passenger".length(), 0);

            fareLines.add(self1);
            fareLines.add(client1);

            // Stays 0 when the trip list is empty, and otherwise ends as the last trip index.
            int clidx = 0;
            int blackColor = 0;
            if (AppUtils.tripList != null && AppUtils.tripList.size() > 0) {

                blackColor = getResources().getColor(R.color.black);

                for (int i = 0; i < AppUtils.tripList.size(); i++) {
                    String str2 = AppUtils.tripList.get(i).getFirstName() + " " + AppUtils.tripList.get(i).getLastName();
                    SpannableString cst = new SpannableString(str2);
                    cst.setSpan(new ForegroundColorSpan(blackColor), 0, str2.length(), 0);
                    fareLines.add(cst);
                    clidx = i;
                }
            }
            final int lastClient = clidx;

            summaryAdapter = new ArrayAdapter<SpannableString>(n(), android.R.layout.simple_list_item_1, fareLines) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view.findViewById(android.R.id.text1);

                    // With 3 saved passengers lastClient is 2, so rows 3 and 4 get the blue and
                    // red colours, and row 0 is forced to black. These are not the rows that hold
                    // "(Self)" and "New Passenger".
                    if (position == lastClient + 1) {
                        tv.setTextColor(Color.parseColor("#236B8E"));
                    }
                    if (position == lastClient + 2) {
                        tv.setTextColor(Color.parseColor("#8B3A3A"));
                    }
                    if (position == 0) {
                        tv.setTextColor(Color.BLACK);
                    }
                    return view;
                }
            };
        }

        try {
            if (bookingDraft.getServiceType().getMode() == 1 &&
                    bookingDraft.getServiceType().getAccount() != null &&
                    !bookingDraft.getServiceType().getAccount().isEmpty() &&
                    bookingDraft.getServiceType().getToken() != null) {
                bookingDraft.getServiceType().getToken().isEmpty();
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        try {
            routeInfo = bookingDraft.getLocation();
            // A survey is shown only when passScore is non-zero; a score of 0 opens it at once,
            // otherwise a banner reopens it on tap.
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
                    // The banner text stays unchanged when the intro is empty.
                    if (!routeInfo.introText.isEmpty()) {
                        healthSurveyText.setText(routeInfo.title + " - " + routeInfo.introText);
                    }
                }
            }

        } catch (Exception e) {
            AppUtils.logError(e);
        }

    }

    /**
     * Downloads the URL in the background and hands the text, or "" on failure, to the route
     * parser on the thread pool.
     */
    private class FetchDataTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String data = "";
            try {
                data = AppUtils.downloadUrl(urls[0]);
                Log.d("Background Task data", data);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ParseRoutesTask parrouteTask = new ParseRoutesTask();
            //Invokes the thread for parsing the JSON data
            parrouteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    }
}
