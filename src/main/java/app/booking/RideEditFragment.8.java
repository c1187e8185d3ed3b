package app.booking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import app.adapters.PaymentMethodAdapter;
import app.config.AppConstants;
import app.config.PaymentTypeLookup;
import app.ride.model.Booking;
import app.ride.model.DisplayOption;
import app.ride.model.Driver;
import app.ride.model.ExtraItem;
import app.ride.model.LocationRecord;
import app.ride.model.PageLayout;
import app.ride.model.Pricing;
import app.ride.model.Record;
import app.ride.model.RideRequest;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.MySpinner;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class RideEditFragment extends Fragment {

    /**
     * Static, so the value is shared by every instance of this fragment and outlives any single
     * one.
     */
    static String lastRideStatus = "";

    TextView extraLabel;
    TextView noteText;
    TextView dropoffText;
    TextView otherLabelView;
    LinearLayout dropRow;
    /**
     * Static like lastRideStatus; it is overwritten from the intent extra each time the fragment
     * is created.
     */
    static String reservationNumber = "";
    private Pricing bookerProfile;
    private View contentView = null;
    private SessionManager session = null;
    private RideServiceClient rideService = null;
    private String customerName = null;
    private ScrollView editScroll = null;
    private ScrollView viewScroll = null;
    private LinearLayout altPanel = null;
    private String currentRideStatus = null;
    private PaymentMethodAdapter rateAdapter = null;
    private int currentStepIndex = 0;
    private LocationRecord origin = null;
    private LocationRecord destination = null;
    private GregorianCalendar departureTime = null;
    private Button confirmButton = null;
    private boolean isOneWay = true;
    private Record selectedVehicle;
    private PageLayout fare = null;
    private TextView durationText3 = null;
    private TextView passengerCountHintEdit = null;
    private TextView passengerCountHintView = null;
    private TextView fareLabel = null;
    private TextView otherHintEdit = null;
    private TextView baseFareText = null;
    private TextView bookRideTimeView = null;
    private TextView distanceView = null;

    private TextView nameText = null;
    private TextView dateText = null;
    private TextView emailText = null;
    private TextView addressText = null;
    private TextView cityText = null;
    private TextView dropoffLocationView = null;
    private LinearLayout bodyLayout = null;
    private LinearLayout rateViewLayout = null;
    private LinearLayout chargesInfoViewRoot = null;
    private LinearLayout attachLayout = null;
    private LinearLayout chargesInfoEditRoot = null;
    public Booking passengerInfo = null;
    public ArrayList<Driver> optionList = null;
    public LinearLayout authorizedWaitLayout = null;
    private LinearLayout pickupLocationViewLayout = null;
    ArrayList<DisplayOption> extraStops = null;
    /**
     * Lower bound for the passenger-count check in the name popup. The upper bound comes from
     * selectedVehicle.version, not from maxPassengers.
     */
    int minPassengers = 1;
    /**
     * Stays at 99 unless the selected vehicle has a non-zero version.
     */
    int maxPassengers = 99;
    private PassengerAdapter passengerAdapter = null;
    boolean isFirstLoad  = true;
    public LinearLayout midBar = null;
    public LinearLayout bottomBar = null;

    private ArrayList<Record> rateList = null;
    /**
     * Built in d0 from the provider-field title, the option names and an optional "Notes" suffix.
     */
    String ruleText = "";
    // passenger first and last name, separated by ';'
    String coordinates = "";
    /**
     * Spinner position restored when the passenger popup opens. It is passed with animate=false.
     */
    int selectionSource = 0;
    private String notes = "";
    int passengerCount = 1;
    /**
     * In round-trip mode, the first setDropoffText call only sets this flag. Later date or time
     * changes trigger refreshRideData.
     */
    boolean dateChanged = false;

    public void showOtherFieldsPopup(View v){

        // inflate the layout of the popup window
        View popupView = getLayoutInflater().inflate( R.layout.other_fields_popup, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        boolean focusable = true;
        // Focusable so the notes EditText can take keyboard input.
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);

        Button btnPopupDone = (Button) popupWindow.getContentView().findViewById(R.id.btnPopupDone);
        LinearLayout llProviderField = (LinearLayout) popupWindow.getContentView().findViewById(R.id.llProviderField);
        llProviderField.setOnClickListener(providerFieldListener);
        LinearLayout llGeneralNotesField = (LinearLayout) popupWindow.getContentView().findViewById(R.id.llGeneralNotesField);
        TextView tvProviderFieldTitle = (TextView) popupWindow.getContentView().findViewById(R.id.tvProviderFieldTitle);
        TextView tvTitle = (TextView) popupWindow.getContentView().findViewById(R.id.tvTitle);
        final EditText etGeneralNotes = (EditText) popupWindow.getContentView().findViewById(R.id.etGeneralNotes);
        etGeneralNotes.setText(notes);
        // With provider options present, both "other" labels are relabelled. Each label is set in
        // its own try, so a missing one does not skip the other.
        if(this.optionList!=null && !this.optionList.isEmpty()) {
            try {
                dropoffText.setText(n().getResources().getString(R.string.other));
            } catch (Exception ex) {

            }
            try {
                otherLabelView.setText(n().getResources().getString(R.string.other));
            } catch (Exception ex) {

            }
        }

        try {
            // The general-notes field is shown only when the booking flag is exactly 1. Any
            // failure here is logged and the field keeps its layout visibility.
            if(session.getBooking().getGeneralNotesFlag() == 1){
                llGeneralNotesField.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        // The != "" check compares references, not contents.
        if(passengerInfo.getNotes()!=null && passengerInfo.getNotes()!=""){
            tvProviderFieldTitle.setText(passengerInfo.getNotes());
        }

        updateOptionsVisibility(llProviderField);

        btnPopupDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Notes are stored only when Done is pressed. Dismissing the popup any other way
                // drops the edits.
                notes = etGeneralNotes.getText().toString();
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);

        int[] location = new int[2];

        // Get the View's(the one that was clicked in the Fragment) location
        v.getLocationOnScreen(location);

        // Centred on the content view and pushed down by one sixth of the window height. A 1200 px
        // window gives a 200 px offset.
        popupWindow.showAtLocation( contentView, Gravity.CENTER, 0,
                n().getWindow().getAttributes().height/6);

    }

    public void showPassengerNamePopup(View v){

        // inflate the layout of the popup window
        View popupView = getLayoutInflater().inflate( R.layout.passenger_name_popup, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // Created non-focusable. Focus is enabled at 306, before the popup is shown, so the
        // EditTexts can take input.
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
                    // Valid range is minPassengers through the vehicle's version, inclusive. With
                    // version 6, "0" and "7" turn the hint orange.
                    if(s.length()>0 && Integer.parseInt(s.toString())>=minPassengers && Integer.parseInt(s.toString())<=selectedVehicle.version){
                        tvNOPHint.setTextColor(getResources().getColor(R.color.light_gray));
                    }
                    else{
                        // Orange marks an out-of-range or empty count.
                        tvNOPHint.setTextColor(getResources().getColor(R.color.orange));
                    }
                }
                catch(Exception ex){
                    // Text that is not a number or overflows int throws NumberFormatException.
                    // That case falls back to the neutral grey, not orange.
                    tvNOPHint.setTextColor(getResources().getColor(R.color.light_gray));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        showCountField(llNumberOfPassengers,tvNumberOfPassengers, etNumberOfPassengers);
        // The hint always says "from 1", while the check at 218 uses minPassengers.
        tvNOPHint.setText("Number of Passengers for "+selectedVehicle.getCode()+" must be from 1 to "+selectedVehicle.version);
        MySpinner profileSpinner =  (MySpinner) popupWindow.getContentView().findViewById(R.id.spinnerBookerProfile);
        profileSpinner.setSelected(false);
        profileSpinner.setAdapter(passengerAdapter);
        // Restores the previous selection without animation. The trip match below can override it
        // on first load.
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
            // Runs only while isFirstLoad holds. A missing booker profile or trip list lands in
            // the catch and is logged.
            if(isFirstLoad) {
                for (int i = 0; i < AppUtils.tripList.size(); i++) {
                    if (AppUtils.tripList.get(i).getProfileId().equals(bookerProfile.getUnit())) {
                        // Spinner positions are trip-list indexes shifted by two, so the first two
                        // adapter rows come before the trips. The loop does not break, so the last
                        // matching trip wins. A match at index 3 selects row 5.
                        profileSpinner.setSelection(i+2);
                    }
                }
            }
        }
        catch(Exception ex){
            AppUtils.logError(ex);
        }

        // The booker-profile row is shown only when the selected trip index is exactly 1.
        if(AppUtils.selectedTripIndex ==1 ){
            llBookerProfile.setVisibility(View.VISIBLE);
        }

        // coordinates holds "first;last", written at 291. Only the first two pieces are read, so
        // text after a second ';' is ignored.
        String []poavList = coordinates.split(";");
        if(poavList.length>0) {
            firstNameEditText.setText(poavList[0]);
        }

        if(poavList.length>1) {
            lastNameEditText.setText(poavList[1]);
        }

        btnPopupDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // First name is validated before last name, so only one message shows per tap.
                if(firstNameEditText.getText().toString().isEmpty()) {
                    AppUtils.showMessageDialog(n(), n().getTitle().toString(), getString(R.string.enter_first_name), null);
                }
                else if(lastNameEditText.getText().toString().isEmpty()) {
                    AppUtils.showMessageDialog(n(), n().getTitle().toString(), getString(R.string.enter_last_name), null);
                }
                else {
                    durationText3.setText(firstNameEditText.getText().toString() + " " + lastNameEditText.getText().toString());
                    coordinates = firstNameEditText.getText().toString() + ";" + lastNameEditText.getText().toString();
                    // Reached only with both names filled. An empty or non-numeric count throws
                    // NumberFormatException here, after coordinates has already been updated.
                    passengerCount = (Integer.parseInt(etNumberOfPassengers.getText().toString()));

                    String numberOfPassengers = getString(R.string.number_of_passengers);
                    // One-way and round-trip layouts use different hint views; only the one for
                    // the current mode is updated.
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

        // Must be set before showAtLocation to take effect for this showing.
        popupWindow.setFocusable(true);

        int[] location = new int[2];

        // Get the View's(the one that was clicked in the Fragment) location
        v.getLocationOnScreen(location);

        // Using location, the PopupWindow will be displayed right under anchorView
        popupWindow.showAtLocation( v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                location[1] + v.getHeight());
    }

    /**
     * Each setter writes to the one-way or the round-trip view, chosen by isOneWay.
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
            cityText.setText(text);
            // Refreshes only when the time field holds more than the blank placeholder and an
            // earlier date was already set. Passes true as the second argument; the time setter
            // passes false.
            if(!emailText.getText().toString().replace(getString(R.string.blank), "").isEmpty() && dateChanged){
                refreshRideData(true, true);
            }
            dateChanged = true;
        }
    }

    protected void setDropoffTimeText(String text){
        if (isOneWay) {
            addressText.setText(text);
        }
        else {
            emailText.setText(text);
            // Mirrors setDropoffText: a refresh needs a non-blank date field and dateChanged. This
            // setter never sets dateChanged itself.
            if(!cityText.getText().toString().replace(getString(R.string.blank), "").isEmpty() && dateChanged){
                refreshRideData(true, false);
            }
        }
    }

    protected void updateStopText(int stopId){
        if (isOneWay) {
            // Only the credit-card type gets the masked card title appended.
            if(stopId==PaymentTypeLookup.getCreditCardId(n())){
                nameText.setText(AppUtils.getCardTypeName(stopId)+ maskLastFour(fare.getTitle()));
            }
            else{
                nameText.setText(AppUtils.getCardTypeName(stopId));
            }
        }
        else {
            if(stopId==PaymentTypeLookup.getCreditCardId(n())){
                // In round-trip mode the card label comes from fare.getSize(), the card type code
                // set in d0, rather than from stopId.
                dateText.setText(AppUtils.getCardTypeName(fare.getSize())+ maskLastFour(fare.getTitle()));
            }
            else{
                nameText.setText(AppUtils.getCardTypeName(stopId));
            }
        }
    }

    public ArrayList<Object> pManager = new ArrayList<Object>();

    private static List<LocationRecord> stops = null;
    com.google.android.gms.maps.model.h mMarker;
    com.google.android.gms.maps.model.e_2 endMarker;
    private static ArrayList<TextView> rateLabels = null;

    @Override
    public void d0(Bundle savedInstanceState) {
        super.d0(savedInstanceState);
        n().setTitle(R.string.change_ride);

        ((RideDetailsActivity) n()).setTripListener(tripListener);
        ((RideDetailsActivity) n()).setVehicleSelectionListener(vehicleSelectionListener);
        ((RideDetailsActivity) n()).setPaymentChangedListener(paymentChangedListener);
        ((RideDetailsActivity) n()).setRideFieldListener(rideFieldListener);
        this.rideService = RideServiceClient.getInstance();
        this.session = SessionManager.getInstance(n());
        // The preferences file name depends on the app_name string, so changing that string reads
        // a different file.
        SharedPreferences sharedPreferences = n().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
        this.customerName = sharedPreferences.getString("SESSION_TOKEN", "");

        this.departureTime = new GregorianCalendar();
        // Shows the current time as month abbreviation, day, year and a 12-hour clock with AM/PM.
        setPickupText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(departureTime.getTime()));

        this.rateList = session.getRateList();

        currentRideStatus = session.getVehicleType();
        try{
            // Falls back to the first rate's name. A null or empty rate list throws here; the
            // exception is swallowed and the status stays null or empty.
            if (currentRideStatus == null || currentRideStatus.isEmpty()) {
                currentRideStatus = rateList.get(0).getName();
            }
        }
        catch(Exception ex){

        }
        this.selectedVehicle = AppUtils.findAirportOption(rateList, currentRideStatus);
        // A blank Record stands in when no match is found, so later version and code reads do not
        // hit null.
        if(this.selectedVehicle == null) {
            selectedVehicle = new Record();
        }

        // A version of 0 means no limit is known, so the default of 99 is kept.
        if(selectedVehicle.version != 0) {
            maxPassengers = selectedVehicle.version;
        }


        // Name lookup order: the name found by code, then the raw status, then the generic
        // vehicle-types string.
        String vehicleName= AppUtils.findNameByCode(rateList, currentRideStatus);
        if(vehicleName == ""){
            vehicleName = currentRideStatus;
        }
        if(vehicleName == null || vehicleName.equals("")){
            vehicleName = getString(R.string.vehicle_types);
        }
        distanceView.setText(vehicleName);
        bodyLayout.setOnClickListener(vehicleTypeClickListener);
        this.rateAdapter = new PaymentMethodAdapter(n(), android.R.layout.simple_spinner_item);
        rateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.fare = new PageLayout();
        // Default payment is a disabled credit-card entry whose card type code is the one for
        // "AmericanExpress". updateStopText reads these fields.
        this.fare.setTotal(PaymentTypeLookup.getCreditCardId(n()));
        this.fare.setPageIndex(0);
        this.fare.setEnabled(false);
        this.fare.setSize(AppUtils.getCardTypeCode("AmericanExpress"));

        this.fare.setTitle("");
        this.fare.setSubtitle("");
        this.fare.setY(0);
        this.fare.setX(0);
        this.fare.setHint("");

        this.origin = AppUtils.createEmptySavedAddress();
        this.destination = AppUtils.createEmptySavedAddress();

        // Both extras are read without a check. The activity must be started with an extras
        // bundle, or this line throws.
        reservationNumber = n().getIntent().getExtras().getString("RES_NO");
        lastRideStatus = n().getIntent().getExtras().getString("USER_EMAIL");
        RideRequest request = new RideRequest();
        request.setApiKey("YOUR_API_KEY");
        request.setSessionToken(this.customerName);
        request.setReservationNumber(reservationNumber);
        extraStops = session.getExtraStops();
        passengerInfo = session.getBooking();
        // The request is asynchronous; ride data arrives later through rideListener.
        this.rideService.getRideDetails(this.n(), rideListener, request);
        // Ride state 2 hides every editing and charges control.
        if(session.getRideState() == 2){
            confirmButton.setVisibility(View.GONE);
            rateViewLayout.setVisibility(View.GONE);
            chargesInfoViewRoot.setVisibility(View.GONE);
            attachLayout.setVisibility(View.GONE);
            chargesInfoEditRoot.setVisibility(View.GONE);
        }
        this.optionList.addAll(session.getOptionList());

        if(this.optionList!=null && !this.optionList.isEmpty()) {
            try {
                dropoffText.setText(n().getResources().getString(R.string.other));
            }
            catch(Exception ex){

            }
            try {
                otherLabelView.setText(n().getResources().getString(R.string.other));
            }
            catch(Exception ex){

            }

            // The parenthesised option list that follows is opened here. With notes "Airport" and
            // options A and B, the text becomes "Airport (A, B, ), ".
            if(passengerInfo.getNotes()!=null && passengerInfo.getNotes()!="") {
                ruleText = passengerInfo.getNotes() + " (";
            }
            else {
                ruleText = getString(R.string.provider_field) + " (";
            }

        }
        for(Driver info : this.optionList){
            ruleText = ruleText +info.getFirstName()+", ";
        }
        // The closing "), " is appended only when something was written before it.
        if(!this.ruleText.isEmpty()) {
            ruleText = ruleText + "), ";
        }

        try {
            noteText.setText(passengerInfo.label);
            extraLabel.setText(passengerInfo.label);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        // "Notes" is appended only when the general-notes flag is 1, matching when the notes field
        // is shown in the popup.
        if (session.getBooking().getGeneralNotesFlag() == 1) {
            ruleText = ruleText +  "Notes";
        }
        if (isOneWay) {
            fareLabel.setText(ruleText);
        }
        else {
            otherHintEdit.setText(ruleText);
        }
        // Ride state 3 shows the middle and bottom bars.
        if(session.getRideState() == 3){
            midBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    private ProviderRideFieldActivity.RideFieldCallback rideFieldListener = new ProviderRideFieldActivity.RideFieldCallback() {
        @Override
        public void selectionChanged(ArrayList<ExtraItem> list) {
            // Replaces the whole list, not merging, so deselected items are dropped.
            extraList.clear();
            extraList.addAll(list);
        }
    };

    private class FetchDataTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... url) {

            String data = "";

            try {
                // On failure the exception is only logged and an empty string is returned. Route
                // parsing still runs with that empty input.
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

            ParseRouteTask parseResult = new ParseRouteTask();
            // Parsing runs on the shared thread pool rather than the default serial executor, so
            // it does not wait behind other AsyncTasks.
            parseResult.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    }

    public void setStopText(String text, int index){
        new TextView(n());
        // index is a stop position. rateLabels is filled in stop order by addStopRows, so it must
        // run before this.
        rateLabels.get(index).setText(text);
    }

    public void addStopRows(){
        // Stop rows are inserted right after the pickup row, in stop order. With the pickup at
        // position 4 and three stops, they land at 5, 6 and 7.
        int previousIndex = altPanel.indexOfChild(pickupLocationViewLayout);
        int lastIndex = 0;
        for(int i = 0; i < stops.size(); i++) {
            LinearLayout.LayoutParams llM = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llM.setMargins(0, 1, 0, 0);
            LinearLayout versionLayout = new LinearLayout(n());
            versionLayout.setLayoutParams(llM);
            versionLayout.setBackgroundResource(R.drawable.white_background);
            versionLayout.setMinimumHeight(48);
            versionLayout.setOrientation(LinearLayout.HORIZONTAL);
            versionLayout.setBaselineAligned(true);
            // Row and label ids equal the stop index, so they are unique only within one call.
            versionLayout.setId(i);
            versionLayout.setPadding(0, 6, 0, 6);
            LinearLayout pickupInLayout = null;
            LinearLayout.LayoutParams pParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            pParam.weight = 1.0f;
            pickupInLayout = new LinearLayout(n());
            pickupInLayout.setLayoutParams(pParam);
            pickupInLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams pettingTag = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pettingTag.setMargins(5, 4, 16, 0);
            TextView padTag = new TextView(n());
            padTag.setLayoutParams(pettingTag);
            padTag.setGravity(Gravity.CENTER_VERTICAL);
            padTag.setText("Stop #"+(i+1));
            padTag.setTextAppearance(n(), R.style.StopStyle);
            padTag.setTextColor(Color.parseColor("#333333"));
            padTag.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            pickupInLayout.addView(padTag);
            TextView versionTag = new TextView(n());
            versionTag.setLayoutParams(pettingTag);
            versionTag.setGravity(Gravity.CENTER_VERTICAL);
            versionTag.setTextColor(getResources().getColor(R.color.purple));
            versionTag.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_location_data));
            versionTag.setId(i);
            pickupInLayout.addView(versionTag);
            versionLayout.addView(pickupInLayout);
            // The label's position in rateLabels matches its stop index, which is what setStopText
            // relies on.
            rateLabels.add(versionTag);
            altPanel.addView(versionLayout, previousIndex + 1 + i);
            lastIndex = i;
        }
        // Set to the last stop index plus one, which is the stop count: 3 stops give 3. With no
        // stops it is still 1.
        AppConstants.pendingRequestCode = lastIndex + 1;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

}
