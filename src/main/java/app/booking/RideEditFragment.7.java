package app.booking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import app.config.PaymentTypeLookup;
import app.ride.model.Booking;
import app.ride.model.ContactDetails;
import app.ride.model.DisplayOption;
import app.ride.model.Driver;
import app.ride.model.ExtraItem;
import app.ride.model.LocationRecord;
import app.ride.model.PageLayout;
import app.ride.model.Pricing;
import app.ride.model.Quote;
import app.ride.model.Record;
import app.ride.model.Reservation;
import app.ride.model.ServiceOption;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class RideEditFragment  extends Fragment{
    ArrayList<DisplayOption> extraStops = null;
    private SessionManager session = null;
    private String customerName = null;
    private String currentRideStatus = null;
    static String reservationNumber = "";
    static String savedText = "";
    private GregorianCalendar pickupTime = null;
    private LocationRecord pickupStop = null;
    private LocationRecord dropoffStop = null;

    private static List<LocationRecord> stops;
    com.google.android.gms.maps.model.e_2 mapOverlay;

    private PageLayout fare = null;
    private boolean isOneWay = true;

    private TextView fareLabel = null;
    private TextView distanceView = null;
    private TextView dateText = null;
    private TextView finalCostText = null;
    private  TextView rateTitleView = null;
    private LinearLayout contactLayout = null;
    private LinearLayout attachLayout = null;

    public Booking passengerInfo = null;

    public ArrayList<Driver> optionList = null;
    public ArrayList<ExtraItem> extraList = null;
    public EditText authorizedWaitInput = null;
    public Switch authorizedWaitSwitch = null;
    public LinearLayout authorizedWaitLayout = null;

    public Switch altSwitch = null;
    public TextView authorizedWaitDataView = null;
    TextView hourlyLabelEdit;
    RadioButton fixedRadioEdit;
    RadioButton hourlyEditRadio;
    public int bookingMode = 0;
    private boolean hourlySelected = false;
    private ArrayList<Record> rateList = null;
    boolean hasLocationPermission = false;
    String coordinates = "";
    private String notes = "";
    public int insertIndex;
    String durationText = "";
    int passengerCount = 1;
    int adultCount = 1;
    int childSeatCount = 0;
    int durationOffset = 0;
    boolean isLoading = false;
    TextView extraLabel;
    ArrayList<Object> extraItems = new ArrayList<>();

    private class FetchDataTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... data) {
            String downloadData = "";
            try {
                // If the download fails, the exception is only logged and an empty string is
                // returned. onPostExecute still hands that empty result to the route parser.
                downloadData = AppUtils.downloadUrl(data[0]);
                Log.d("Background Task data", downloadData);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return downloadData;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Parsing runs on the shared thread pool rather than the serial executor, so it does
            // not wait behind other AsyncTasks.
            new ParseRouteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    }

    /**
     * Opens the location editor for the tapped row. Pickup returns with request code 1001, dropoff
     * with 1002, and both adding a stop and editing a stop use 1003. The stop rows pass their own
     * view id, so any id not matched below is read as a stop position.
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
            // A new stop starts with every address field blank and a geo type of -1. Only the
            // pickup time is carried over.
            Intent intent2 = new Intent();
            intent2.setClass(getActivity(), PickupDropoffLocationActivity.class);
            intent2.putExtra("TYPE_MAP", 1003);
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

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating. For
        // example, 10dp at density 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26. At density
        // 2.0 it gives 20.5, which becomes 20.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    //Get final price & quote price
    public String[] getPriceTexts(Pricing price) {
        int paxIndex = session.getPriceDisplayMode();
        // Index 1 always holds the description. Index 0 stays empty when a price is available, not
        // final, and the display mode is anything other than 0, 1 or 3.
        String[] prices = {"", price.getDescription()};
        // The currency code and symbol become a literal prefix, and "0.00" forces two decimals. A
        // total of 12.5 therefore formats as the prefix followed by 12.50.
        String pattern = price.getCurrencyCode() + " " + price.getCurrencySymbol() + "0.00";
        DecimalFormat locFormatter = new DecimalFormat(pattern);

        // Exactly one of the four availability/final combinations below applies. Only the
        // available branches change the on-screen titles.
        if (price.isPriceAvailable() && price.isFinal()) {
            //Show Final Cost
            finalCostText.setText(getString(R.string.final_cost));
            rateTitleView.setText(getString(R.string.final_cost));
            prices[0] = String.valueOf(locFormatter.format(price.getTotal()));
        }
        if (price.isPriceAvailable() && !price.isFinal()) {
            // Mode 0 shows the quote but leaves the title labels as they were. Modes 1 and 3 show
            // the total and switch the titles to the estimated-total text.
            switch (paxIndex) {
                case 0:
                    //Show Quote
                    prices[0] = String.valueOf(locFormatter.format(price.getQuote()));
                    break;
                case 1:
                case 3:
                    //Show Total
                    finalCostText.setText(getString(R.string.estimated_total));
                    rateTitleView.setText(getString(R.string.estimated_total));
                    prices[0] = String.valueOf(locFormatter.format(price.getTotal()));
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
        Quote request = new Quote();
        request.setApiKey("YOUR_API_KEY");
        request.setCustomerName(customerName);
        request.setReservationNumber(reservationNumber);
        Reservation reservation = new Reservation();
        // coordinates must be "latitude;longitude". With the default empty string, split yields a
        // single element, so reading index 1 throws ArrayIndexOutOfBoundsException before the
        // request is built.
        reservation.setLatitude(coordinates.split(";")[0]);
        reservation.setLongitude( coordinates.split(";")[1]);
        String status = currentRideStatus;
        // While loading is set, the ride status sent is forced to "1" whatever the session holds.
        if (isLoading)
            status = "1";
        reservation.setRideStatus(status);
        reservation.setPickupDate(pickupTime.getTime());
        reservation.setPickupLocation(pickupStop);
        reservation.setDropoffLocation(dropoffStop);
        reservation.setPaymentType(fare.getPaymentType());
        reservation.setCardNumber(fare.getCardNumber());
        reservation.setExpiryMonth(fare.getExpiryMonth());
        reservation.setExpiryYear(fare.getExpiryYear());
        reservation.setCvv(fare.getCvv());
        reservation.setSaveCard("0");
        reservation.setCardHolderName(fare.getCardHolderName());
        reservation.setStops(stops);
        reservation.setExtras(extraList);
        reservation.setPassengerCount(passengerCount);
        reservation.setNotes(notes);
        reservation.setBillingZip(fare.getBillingZip());
        reservation.setAdultCount(adultCount);
        reservation.setChildSeatCount(childSeatCount);
        reservation.setDurationOffset(durationOffset);
        reservation.setLoading(isLoading);

        // The extras list is only read when it has exactly three entries. Index 0 is never sent,
        // and entries 1 and 2 must be Integers or the cast throws ClassCastException.
        if (extraItems != null && extraItems.size() == 3) {
            reservation.setSecondExtra((Integer) extraItems.get(1));
            reservation.setThirdExtra((Integer) extraItems.get(2));
        }

        // Round trips and one-way rides read the authorized wait from different widgets. A value
        // is only sent when its widget is currently shown. Empty text leaves the wait unset.
        // Non-numeric text throws NumberFormatException here, outside the try block below.
        if (!isOneWay) {
            if (authorizedWaitInput.isShown()) {
                if (!authorizedWaitInput.getText().toString().equals(""))
                    reservation.setAuthorizedWait(Integer.valueOf(authorizedWaitInput.getText().toString()));
            }
            if (authorizedWaitSwitch.isShown()) {
                reservation.setAuthorizedWaitEnabled(authorizedWaitSwitch.isChecked());
            }
        } else {
            if (authorizedWaitDataView.isShown()) {
                if (!authorizedWaitDataView.getText().toString().equals(""))
                    reservation.setAuthorizedWait(Integer.valueOf(authorizedWaitDataView.getText().toString()));
            }
            if (altSwitch.isShown()) {
                reservation.setAuthorizedWaitEnabled(altSwitch.isChecked());
            }
        }

        reservation.setBookingMode(bookingMode);

        ContactDetails contact = AppUtils.currentTrip;
        if (contact != null) {
            reservation.setContactId(contact.getId());
        }

        // Only the duration handling is guarded. If parsing fails after the hourly flags are set,
        // the error is logged and the reservation goes out with those flags but no duration
        // minutes.
        try {
            if (hourlySelected) {
                reservation.setHourlyBooking(1);
                reservation.setHourly(1);
                int dur = 0;

                // durationText is "hours:minutes"
                if (!durationText.isEmpty()) {
                    // For example, "2:30" gives 60 × 2 + 30 = 150 minutes. Text without a colon
                    // throws and is caught below.
                    dur += (60 * Integer.parseInt(durationText.split(":")[0]));
                    dur += Integer.parseInt(durationText.split(":")[1]);
                }
                reservation.setDurationMinutes(dur);
            } else {
                reservation.setDurationMinutes(0);
                reservation.setHourlyBooking(0);
                reservation.setHourly(0);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        request.setReservation(reservation);
        return request;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The flag is cleared first, so any request code other than 1001, or a denied or empty
        // result, leaves it false. disableMyLocation runs in every case.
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
     * month is one-based and converted for Calendar. An ampm value of 1 means PM; anything else is
     * treated as AM. Worked cases: 12 PM stays 12, 12 AM becomes 0, and 3 PM becomes 15.
     */
    public GregorianCalendar createDateTime(int year, int month, int date, int hour, int minute, int ampm) {
        GregorianCalendar myCal = new GregorianCalendar();
        // clear() zeroes the seconds and milliseconds, so two calls with the same arguments
        // produce equal calendars.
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
        ServiceOption quote = new ServiceOption();
        quote.setApiKey("YOUR_API_KEY");
        quote.setCustomerName(customerName);
        Reservation reservation = new Reservation();
        reservation.setRideStatus(currentRideStatus);

        // The quote is priced at the current time, not at the selected pickupTime.
        reservation.setPickupDate(new Date());
        reservation.setPickupLocation(pickupStop);
        reservation.setDropoffLocation(dropoffStop);
        reservation.setStops(stops);
        reservation.setAdultCount(adultCount);
        reservation.setChildSeatCount(childSeatCount);
        reservation.setDurationOffset(durationOffset);
        reservation.setLoading(isLoading);

        if (hourlySelected) {
            reservation.setHourly(1);
            int dur = 0;
            // durationText is "hours:minutes"
            if (!durationText.isEmpty()) {
                // Plain assignment here matches the += in buildBookingRequest because dur starts
                // at 0. Without hourly mode, duration is forced to 0.
                dur = (60 * Integer.parseInt(durationText.split(":")[0]));
                dur += Integer.parseInt(durationText.split(":")[1]);
            }
            reservation.setDurationMinutes(dur);
        } else {
            reservation.setDurationMinutes(0);
            reservation.setHourly(0);
        }

        // The same three-entry rule as in the booking request applies here.
        if (extraItems != null && extraItems.size() == 3) {
            reservation.setSecondExtra((Integer) extraItems.get(1));
            reservation.setThirdExtra((Integer) extraItems.get(2));
        }

        // The summary is refreshed every time a quote request is built, before the reservation is
        // attached.
        updateSummary();
        quote.setReservation(reservation);
        return quote;
    }

    /**
     * Keeps only the last four characters behind " ***". For example, "4111111111111111" becomes "
     * ***1111". Input shorter than four characters makes substring throw; the error is logged and
     * the input is returned unmasked. Null input is also returned as is.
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
        currentRideStatus = session.getRideStatus();
        String vehicleName;
        // The list is cleared and refilled in place rather than replaced, so anything already
        // holding this list instance sees the new drivers.
        optionList.clear();
        optionList.addAll(session.getDrivers());
        rateList = new ArrayList<>();
        rateList = session.getRateList();
        vehicleName = AppUtils.findNameByCode(rateList, currentRideStatus);

        // If no rate matches the current status, the generic vehicle-types label is shown instead.
        if (vehicleName.equals("")) {
            vehicleName = getString(R.string.vehicle_types);
        }

        distanceView.setText(vehicleName);

        extraStops.clear();
        extraStops.addAll(session.getDisplayOptions());
        // Display options are ordered by ascending sort order. Float.compare keeps the ordering
        // consistent even for NaN or -0.0 values.
        Collections.sort(extraStops, new Comparator<DisplayOption>() {
            @Override
            public int compare(DisplayOption o1, DisplayOption o2) {
                return Float.compare(o1.getSortOrder(), o2.getSortOrder());
            }
        });

        try {
            // A failed payment-type lookup is only logged and leaves the previous text in place.
            dateText.setText(PaymentTypeLookup.getPaymentTypeName(getActivity(), fare.getPaymentType()));
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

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
                // Only acts when switching away from hourly, so tapping point-to-point while
                // already in that mode changes nothing.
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

        // Replays the current mode through the click handlers so the popup radios and picker
        // visibility match hourlySelected. When point-to-point is active this click does nothing,
        // and the pickers keep the layout's default visibility.
        if (hourlySelected)
            llHourly.performClick();
        else
            llPointToPoint.performClick();

        btnPopupDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hourlySelected) {
                    // The minute picker's value is used as an index into its displayed values, so
                    // its range must match the indices of that array.
                    String minStr = npMins.getDisplayedValues()[npMins.getValue()];
                    // A minute value of "0" is stored as "00", so durationText always parses as
                    // hours:minutes; for example, 2 hours and 0 minutes gives "2:00". Label
                    // examples: 2h 0m shows "Hourly (2h)", 0h 15m shows "Hourly (15m)", and 1h 30m
                    // shows "Hourly (1h 30m)".
                    durationText = npHours.getValue() + ":" + (minStr.equals("0") ? "00" : minStr);
                    String hourText = npHours.getValue() > 0 ? npHours.getValue() + "h" : "";
                    String minsText = minStr.equals("0") ? "" : " " + minStr + "m";
                    if (hourText.isEmpty()) {
                        // With no hour part, the leading space before the minutes is dropped.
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
                // The ride data is refreshed after every Done tap, including when point-to-point
                // is chosen.
                refreshRideData(true, false);
            }
        });

        // show the popup window
        popupWindow.setFocusable(focusable);
        int[] pos = new int[2];
        anchorView.getLocationOnScreen(pos);
        // Places the popup horizontally centred, with its top at the anchor's bottom edge: the
        // anchor's screen y plus its height.
        popupWindow.showAtLocation(anchorView, Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, (pos[1] + anchorView.getHeight()));
    }
}
