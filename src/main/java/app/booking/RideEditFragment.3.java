package app.booking;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.config.PaymentTypeLookup;
import app.ride.model.ApiResponse;
import app.ride.model.Booking;
import app.ride.model.ContactDetails;
import app.ride.model.DisplayOption;
import app.ride.model.ExtraItem;
import app.ride.model.LocationRecord;
import app.ride.model.PageLayout;
import app.ride.model.Pricing;
import app.ride.model.PricingHolder;
import app.ride.model.Record;
import com.tornelix.gw.activity.GetRideFinalActionsActivity;
import com.tornelix.gw.structs.Place;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Class-wide suppression covers the locale-less SimpleDateFormat used to render the pickup date in
 * the ride callback.
 */
@SuppressLint("SimpleDateFormat")
public class RideEditFragment extends Fragment {
    // ===========================================================
    // Fields
    // ===========================================================
    private Pricing pricing;
    private SessionManager session = null;
    private ScrollView editScroll = null;
    private ScrollView viewScroll = null;
    private LinearLayout chargesInfoViewLayout = null;
    private LinearLayout additionalInfoLayout = null;
    private RelativeLayout actionsLayout = null;
    private String currentRideStatus = null;
    private LocationRecord pickupStop = null;
    private LocationRecord dropoffStop = null;
    /**
     * Static, so the stop list is shared by every instance of this fragment and survives a new one
     * being created; the callback replaces it on each successful load.
     */
    private static List<LocationRecord> stops;
    private GregorianCalendar pickupTime = null;
    private Button confirmButton = null;
    private Button cancelButton = null;
    private Button submitButton = null;
    private Button cancelRideButton = null;
    private boolean isOneWay = true;
    private boolean isRideActive;
    private PageLayout pageLayout = null;
    private TextView fareText = null;
    private TextView distanceText = null;
    private TextView durationText3 = null;
    private TextView passengerCountHintEdit = null;
    private TextView nameLabelView = null;
    private TextView passengerCountHintView = null;
    private TextView distanceView = null;
    private TextView extraText = null;
    private TextView promoText = null;
    private TextView discountText = null;
    private TextView notesView = null;
    private LinearLayout extrasLayout = null;
    private TextView nameText = null;
    private TextView dateText = null;
    private TextView estimateEdit = null;
    private TextView estimateView = null;
    private TextView additionalInfoEdit = null;
    private TextView additionalInfoView = null;
    private LinearLayout bodyLayout = null;
    private LinearLayout extraLayout2 = null;
    ArrayList<DisplayOption> cardTypes = new ArrayList<DisplayOption>();
    public Booking passengerInfo = null;
    public ArrayList<ExtraItem> extraList = null;
    /**
     * Static and shared across instances; the final-actions intent and the screen title both read
     * whatever value was stored last.
     */
    static String reservationNumber = "";
    private int passengerCount2 = 0;
    public EditText authorizedWaitInput = null;
    public LinearLayout authorizedWaitLayout = null;
    public LinearLayout etaToPickupEditLayout = null;
    public TextView etaToPickupEdit = null;
    public LinearLayout confirmBar = null;
    public TextView etaToPickupView = null;
    public ImageView iconView = null;
    public TextView authorizedWaitDataView = null;
    private boolean hourlySelected = false;
    private Button actionButton = null;
    ArrayList<com.google.android.gms.maps.model.e_2> mapMarkers = new ArrayList<com.google.android.gms.maps.model.e_2>();
    private ArrayList<Record> records = null;
    public int insertIndex;

    private com.google.android.gms.maps.c_2 mapSecondary;
    private com.google.android.gms.maps.c_2 mapPrimary;

    String pickupText = "";
    String coordinates = "";

    com.google.android.gms.maps.model.h routeLine;
    com.google.android.gms.maps.model.e_2 endMarker;
    LinearLayout dropRow;
    LinearLayout dateLayout;
    RadioButton fixedRadioEdit;
    TextView hourlyLabelEdit;
    TextView extraLabel;
    RadioButton hourlyEditRadio;
    RadioButton fixedRadioView;
    TextView hourlyLabelView;
    RadioButton hourlyRadioView;
    private String notes = "";

    /**
     * Opens the final actions screen for the current reservation, passing it under the "RES_NO"
     * extra key.
     */
    private View.OnClickListener finalActionsListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), GetRideFinalActionsActivity.class);
            intent.putExtra("RES_NO", reservationNumber);
            startActivity(intent);
        }
    };

    String durationText = "";
    int passengerCount = 1;
    int adultCount = 1;
    int childSeatCount = 0;
    int durationOffset = 0;
    boolean isLoading = false;
    ArrayList<Object> extraItems = new ArrayList<Object>();

    /**
     * Downloads a route in the background and hands the raw text to ParseRouteTask; an exception
     * is logged and an empty string is passed on, so the parse step must accept empty input.
     */
    private class FetchDataTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... args) {
            String routeString = "";
            try {
                routeString = AppUtils.downloadUrl(args[0]);
                Log.d("Background Task data", routeString);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return routeString;
        }

        @Override
        protected void onPostExecute(String routeString) {
            super.onPostExecute(routeString);
            ParseRouteTask parseRouteTask = new ParseRouteTask();
            // Parsing runs on the thread pool executor rather than the default serial one, so it
            // does not wait behind other AsyncTasks queued in the app.
            parseRouteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, routeString);
        }
    }

    /**
     * Handles the server reply for one ride: 999 is the success code and only a PricingHolder
     * reply fills the screen; any other code shows the server message or a generic error, and
     * -1000 also closes the activity.
     */
    private RideServiceClient.ResultCallback rideListener = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if (response.getStatusCode() == 999) {
                if (response instanceof PricingHolder) {
                    PricingHolder pricingHolder = (PricingHolder) response;
                    pricing = pricingHolder.getPricing();
                    // Runs before isOneWay and the other flags below are taken from this reply, so
                    // onRideLoaded sees the values left from the previous state, not the new
                    // pricing.
                    onRideLoaded();
                    // A ride with no promo applied is shown read-only (view layout); otherwise the
                    // edit layout is used. Every later branch on isOneWay follows this choice.
                    isOneWay = !pricing.getPromoApplied();
                    isLoading = pricing.getQuoted2();
                    adultCount = pricing.getQuantity();
                    childSeatCount = pricing.getMinimumCharge();
                    durationOffset = pricing.getFareMultiplier();
                    if (pricing.getQuoted()) {
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setOnClickListener(finalActionsListener);
                    }
                    // These run before the view/edit branch below, which may change the visibility
                    // of the same buttons afterwards.
                    showActionButton();
                    showRideViews();
                    if (pricing.getNightRate()) {
                        cancelButton.setVisibility(View.VISIBLE);
                    }
                    if (isOneWay) {
                        getActivity().setTitle("View Ride# " + reservationNumber);
                        viewScroll.setVisibility(View.VISIBLE);
                        editScroll.setVisibility(View.GONE);
                        // Names are only filled in here when the trip index is 1; the later
                        // isOneWay block sets nameLabelView again for every read-only ride.
                        if (AppUtils.selectedTripIndex == 1) {
                            switch (pricing.getLoyaltyPoints()) {
                                case 3:
                                    nameLabelView.setText(pricing.getCurrencyName() + " " + pricing.getPricingTag());
                                    coordinates = pricing.getCurrencyName() + ";" + pricing.getPricingTag();
                                    break;
                                case 1:
                                    String contactName = pricing.getCurrencyName() + " " + pricing.getPricingTag();
                                    nameLabelView.setText(contactName);
                                    coordinates = pricing.getCurrencyName() + ";" + pricing.getPricingTag();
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
                        if (pricing.getVehicleClass() != null && !(pricing.getVehicleClass().trim().isEmpty())) {
                            // Inside the read-only branch isOneWay is always true, so
                            // etaToPickupView and the confirm bar are the ones used.
                            TextView rateView = isOneWay ? etaToPickupView : etaToPickupEdit;
                            if (isOneWay)
                                confirmBar.setVisibility(View.VISIBLE);
                            else
                                etaToPickupEditLayout.setVisibility(View.VISIBLE);
                            rateView.setText(pricing.getVehicleClass());
                        }
                        // Both buttons are hidden first, so they are shown only when the surge or
                        // night-rate flag below turns them back on.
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
                        getActivity().setTitle("Edit Ride #" + reservationNumber);
                        // Edit mode: the edit scroll replaces the view scroll and the action bar
                        // is always visible.
                        q1(true);
                        viewScroll.setVisibility(View.GONE);
                        editScroll.setVisibility(View.VISIBLE);
                        actionsLayout.setVisibility(View.VISIBLE);
                        if (AppUtils.selectedTripIndex == 1) {
                            switch (pricing.getLoyaltyPoints()) {
                                case 3:
                                    durationText3.setText(pricing.getCurrencyName() + " " + pricing.getPricingTag());
                                    coordinates = pricing.getCurrencyName() + ";" + pricing.getPricingTag();
                                    break;
                                case 1:
                                    // Case 1 only writes the pricing name when the ride's unit
                                    // matches none of the known trip contacts; with a match the
                                    // later selectedTaxi block supplies the name.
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
                                        coordinates = pricing.getCurrencyName() + ";" + pricing.getPricingTag();
                                    }
                                    break;
                                // Case 0 has no break and falls into default, which only breaks,
                                // so the result is the same as with a break.
                                case 0:
                                    String contactName = pricing.getCurrencyName() + " " + pricing.getPricingTag();
                                    durationText3.setText(contactName);
                                    coordinates = pricing.getCurrencyName() + ";" + pricing.getPricingTag();

                                default:
                                    break;
                            }
                        }
                        if (pricing.getTollIncluded()) {
                            submitButton.setVisibility(View.VISIBLE);
                        } else {
                            submitButton.setVisibility(View.GONE);
                        }
                        // Overrides the toll check just above, so in edit mode the submit button
                        // is always visible.
                        submitButton.setVisibility(View.VISIBLE);
                        if (pricing.getVehicleClass() != null && !(pricing.getVehicleClass().trim().isEmpty())) {
                            // Inside the edit branch isOneWay is always false, so etaToPickupEdit
                            // and its layout are the ones used.
                            TextView rateView = isOneWay ? etaToPickupView : etaToPickupEdit;
                            if (isOneWay)
                                confirmBar.setVisibility(View.VISIBLE);
                            else
                                etaToPickupEditLayout.setVisibility(View.VISIBLE);
                            rateView.setText(pricing.getVehicleClass());
                        }
                    }
                    // The same value goes to the editable input or the read-only text, depending
                    // on the mode.
                    passengerCount2 = pricing.getBaseFare2();
                    if (!isOneWay)
                        authorizedWaitInput.setText(Integer.toString(passengerCount2));
                    else
                        authorizedWaitDataView.setText(Integer.toString(passengerCount2));

                    currentRideStatus = pricing.getFareBasis();
                    if (isOneWay) {
                        String displayText = "";
                        // When the flag is set, the traveller summary comes from the adult, child
                        // seat and offset counts taken above, and the profile display name is
                        // shown as the label.
                        if (isLoading) {
                            displayText = AppUtils.formatTravelers(adultCount, childSeatCount, durationOffset);
                            promoText.setText(session.getSessionData().getProfile().getDisplayName());
                            discountText.setText(displayText);
                            discountText.setVisibility(View.VISIBLE);
                        } else {
                            displayText = AppUtils.findNameByCode(records, currentRideStatus);
                            // Compares by reference, so this fallback only fires when
                            // findNameByCode returns the interned "" literal; any other empty
                            // string is shown as is.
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
                            distanceView.setText(session.getSessionData().getProfile().getDisplayName());
                            extraText.setText(displayText);
                            extraText.setVisibility(View.VISIBLE);
                        } else {
                            displayText = AppUtils.findNameByCode(records, currentRideStatus);
                            displayText = displayText == "" ? currentRideStatus : displayText;
                            extraText.setVisibility(View.GONE);
                            distanceView.setText(displayText);
                        }

                    }
                    pageLayout = new PageLayout();
                    // Only a credit-card payment type copies the card fields from pricing; the
                    // label shows the card type name and the masked last four digits.
                    if (pricing.getTaxAmount() == PaymentTypeLookup.getCreditCardId(getActivity())) {
                        pageLayout.setX(pricing.getHourCount());
                        pageLayout.setY(pricing.getDayCount());
                        pageLayout.setSubtitle(pricing.getRateCard());
                        pageLayout.setTitle(pricing.getDistanceBand());
                        pageLayout.setSize(pricing.getWeekCount());
                        pageLayout.setEnabled(true);
                        pageLayout.setPageIndex(PaymentTypeLookup.getCreditCardId(getActivity()));
                        pageLayout.setTotal(pricing.getTaxAmount());
                        pageLayout.setHint(pricing.getCardHint());
                        if (isOneWay) {
                            nameText.setText(AppUtils.getCardTypeName(pageLayout.getSize()) + maskLastFour(pageLayout.getLabel()));
                        } else {
                            dateText.setText(AppUtils.getCardTypeName(pageLayout.getSize()) + maskLastFour(pageLayout.getLabel()));
                        }
                    } else {
                        // For other payment types the card fields are blanked and the label comes
                        // from the cardTypes entry whose quantity equals the payment type id; if
                        // several match, the last one wins, and if none match, the text is left as
                        // it was.
                        pageLayout.setSize(AppUtils.getCardTypeCode("AmericanExpress"));
                        pageLayout.setTitle("");
                        pageLayout.setSubtitle("");
                        pageLayout.setY(0);
                        pageLayout.setX(0);
                        pageLayout.setTotal(pricing.getTaxAmount());
                        pageLayout.setHint("");
                        for (int i = 0; i < cardTypes.size(); i++) {
                            if (pageLayout.getTotal() == cardTypes.get(i).getQuantity()) {
                                dateText.setText(cardTypes.get(i).getCode());
                                nameText.setText(cardTypes.get(i).getCode());
                            }
                        }
                    }
                    // If the quote date cannot be set or formatted, the error is logged and
                    // "required" is shown instead. Format example: "Mar 05, 2024 09:30 PM".
                    try {
                        pickupTime.setTime(pricing.getQuoteDate());
                        String date = new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(pickupTime.getTime());
                        setPickupDateText(date);
                    } catch (Exception ex) {
                        AppUtils.logError(ex);
                        setPickupDateText("required");
                    }
                    pickupStop = pricing.getBaseCharge();
                    dropoffStop = pricing.getBookingFee();
                    stops = pricing.getSurcharges();
                    extraList = pricing.getExtras();
                    notes = pricing.getInvoiceNumber();
                    // Markers are redrawn only after the pickup, dropoff and stop fields above are
                    // set from this reply.
                    redrawMapMarkers();
                    String addr = "";
                    // Geo type 0 is a street address; the pickup treats every other type as an
                    // airport place.
                    if (pickupStop.getGeoType() == 0) {
                        addr = LocationRecord.formatAddress(pickupStop.getLandmarkName(), pickupStop.getBuildingNumber(), pickupStop.getStreetName(), pickupStop.getCity(), pickupStop.getStateProvince(), pickupStop.getPostalCode());
                    } else {
                        addr = Place.buildDisplayName(getActivity(), pickupStop.getAirportName(), pickupStop.getAirportCode(), pickupStop.getAirlineCode(), pickupStop.getTerminal(), pickupStop.getFlightNumber());
                    }
                    setPickupText(addr);
                    if (dropoffStop.getGeoType() == 0) {
                        addr = LocationRecord.formatAddress(dropoffStop.getLandmarkName(), dropoffStop.getBuildingNumber(), dropoffStop.getStreetName(), dropoffStop.getCity(), dropoffStop.getStateProvince(), dropoffStop.getPostalCode());
                    } else if (dropoffStop.getGeoType() == 1) {
                        addr = Place.buildDisplayName(getActivity(), dropoffStop.getAirportName(), dropoffStop.getAirportCode(), dropoffStop.getAirlineCode(), dropoffStop.getTerminal(), dropoffStop.getFlightNumber());
                    } else {
                        // Any dropoff type other than 0 or 1 is changed to 3 on the record itself,
                        // and the session's display text is shown in its place.
                        dropoffStop.setGeoType(3);
                        addr = session.getSessionData().getDisplayText();
                    }
                    setDropoffText(addr);
                    // The stop rows are built first so that setStopText has a row for each index
                    // 0..size-1.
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
                                addr = session.getSessionData().getDisplayText();
                            }
                            setStopText(addr, i);
                        }
                    }
                    // The base fare is read as minutes. Example: 135 gives hours 2, mins 15,
                    // durationText "2:15" and label "Hourly (2h 15m)"; 45 gives "Hourly (45m)".
                    int queuePosition = pricingHolder.getPricing().getBaseFare();
                    int hours = queuePosition / 60;
                    int mins = queuePosition % 60;
                    // Always reset here; nothing in this callback sets it back to true.
                    isRideActive = false;
                    if (isOneWay) {
                        if (pricingHolder.getPricing().getVatPercent() != 0) {
                            hourlyRadioView.setChecked(true);
                            fixedRadioView.setChecked(false);
                            queuePosition = pricingHolder.getPricing().getBaseFare();
                            hours = queuePosition / 60;
                            mins = queuePosition % 60;
                            if (queuePosition > 0) {
                                // Minutes are not zero-padded: 125 gives "2:5", while an exact
                                // hour gives "2:00".
                                durationText = hours + ":" + (mins == 0 ? "00" : mins);
                                String hoursText = hours > 0 ? hours + "h" : "";
                                String minutesText = mins == 0 ? "" : " " + mins + "m";
                                // With no hours part, the leading space before the minutes is
                                // dropped so the label reads "(45m)".
                                if (hoursText.isEmpty())
                                    minutesText = minutesText.trim();

                                // This always contains the minute number, so it is never empty and
                                // the "0m" branch below cannot be reached; it is also skipped when
                                // the fare is 0, which leaves the old label in place.
                                String labelText = hoursText + "" + mins;
                                if (!labelText.isEmpty()) {
                                    hourlyLabelView.setText("Hourly (" + hoursText + "" + minutesText + ")");
                                } else {
                                    hourlyLabelView.setText("Hourly (" + "0m" + ")");
                                }
                            }
                            // A non-zero VAT percent marks the ride as hourly; zero selects the
                            // fixed rate.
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
                    // Runs after the hourly/fixed choice above, so the summary reflects the
                    // selected mode.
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
                        default:
                            distanceText.setTextColor(Color.parseColor("#228B22"));
                            fareText.setTextColor(Color.parseColor("#228B22"));
                            break;
                    }
                    // Starts as an empty contact, not null, so the null check below is always
                    // true; the last entry in tripList whose salutation equals the unit wins.
                    ContactDetails selectedTaxi = new ContactDetails();
                    if (pricing.getUnit() != null && !pricing.getUnit().isEmpty()) {
                        // Assumes tripList is non-null whenever the unit is set; unlike the check
                        // in the edit branch above, there is no null guard here.
                        for (ContactDetails contact : AppUtils.tripList) {
                            if (contact.getSalutation().equals(pricing.getUnit())) {
                                selectedTaxi = contact;
                            }
                        }
                    }
                    if (isOneWay) {
                        nameLabelView.setText(pricing.getCurrencyName() + " " + pricing.getPricingTag());
                        coordinates = pricing.getCurrencyName() + ";" + pricing.getPricingTag();
                        // In read-only mode any parenthesised text, plus one space after it, is
                        // removed. Example: "Fixed (incl. tax) $50" becomes "Fixed $50".
                        distanceText.setText(pricing.getFixedRate().replaceAll("\\(.*?\\) ?", ""));
                    } else {
                        // Only the last name is tested (twice); a contact with a first name but no
                        // last name falls back to the pricing names.
                        if (selectedTaxi != null && !(selectedTaxi.getLastName() + "" + (selectedTaxi.getLastName())).isEmpty()) {
                            durationText3.setText(selectedTaxi.getFirstName() + " " + selectedTaxi.getLastName());
                            coordinates = selectedTaxi.getFirstName() + ";" + selectedTaxi.getLastName();
                        } else {
                            durationText3.setText(pricing.getCurrencyName() + " " + pricing.getPricingTag());
                            coordinates = pricing.getCurrencyName() + ";" + pricing.getPricingTag();
                        }
                        fareText.setText(pricing.getFixedRate());
                    }
                    String[] priceTexts = getPriceTexts(pricing);
                    if (isOneWay) {
                        try {
                            // The estimate is left unchanged when it equals the "not available"
                            // string; a null array entry is caught and only logged.
                            if (!priceTexts[0].equals(getString(R.string.estimated_rate_not_available))) {
                                estimateView.setText(priceTexts[0]);
                            }
                        } catch (NullPointerException npe) {
                            AppUtils.logError(npe);
                        }
                        try {
                            // An empty or null breakdown hides the whole charges section and sets
                            // "Not Available" in the hidden field.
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
                    // On failure passengerCount keeps its previous value (1 at start), and that
                    // value is shown below.
                    try {
                        passengerCount = pricing.getTollCount();
                    } catch (Exception e) {
                        AppUtils.logError(e);
                    }
                    // The passenger count hint is shown only when the booking's quoted flag is
                    // non-zero, using the layout of the current mode.
                    if (passengerInfo.getQuoted2() != 0) {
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
                // A message made only of whitespace counts as missing, so the generic error is
                // shown instead.
                if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), response.getMessage(), null);
                } else {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), "An error occured", null);
                }
                if (response.getStatusCode() == -1000) {
                    getActivity().finish();
                }
            }
        }
    };
}
