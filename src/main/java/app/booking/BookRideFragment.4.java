package app.booking;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.config.AppConstants;
import app.ride.model.ApiResponse;
import app.ride.model.BookingRecord;
import app.ride.model.Booking;
import app.ride.model.ExtraItem;
import app.ride.model.Driver;
import app.ride.model.GeoPoint;
import app.ride.model.LegComponent;
import app.ride.model.LocationInfo;
import app.ride.model.LocationRecord;
import app.ride.model.PlaceInfo;
import app.ride.model.Record;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.structs.Place;
import com.tornelix.gw.structs.Survey;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.RideServiceClient.ResultCallback;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements OnMapReadyCallback {
    public static Button bookButton;
    private View anchorView = null;

    SessionManager session = null;
    RideServiceClient apiClient = null;
    String customerId = null;
    private String serviceType = null;
    private LinearLayout confirmContainer = null;
    private TextView distanceLabel = null;

    private LocationRecord pickupLocation = null;
    private LocationRecord dropoffLocation = null;
    private ArrayList<Record> vehicleTypes = null;
    private int etaMinutes = 0;
    LinearLayout stopsContainer;
    private GoogleMap googleMap;
    private Marker currentMarker;
    Marker pickupMarker;
    Marker dropoffMarker;
    Marker carMarker;
    private List<LocationRecord> stops = null;
    private ArrayList<TextView> hintViews = null;
    Location lastLocation;
    public int pickupIndex;
    public Booking bookingDraft = null;
    public ArrayList<ExtraItem> rideFields = null;
    int maxPassengers = 99;

    private boolean durationMode = false;
    ArrayList<Marker> stopMarkers = new ArrayList<>();
    private int listSelection = 0;
    private RelativeLayout contentLayout = null;
    boolean busy = false;
    int passengerCount = 1;
    boolean autoAdvance = true;
    BookingRecord request;
    View dimOverlay;
    Timer refreshTimer;
    FusedLocationProviderClient locationClient;

    /**
     * This hides the dim overlay whenever a popup using it is dismissed.
     */
    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            dimOverlay.setVisibility(View.GONE);
        }

    };
    String calendarEventId = "";
    ArrayList<Object> pendingItems = new ArrayList<>();

    public interface AnswerListener {
        void onAnswerChosen(View view, Record answer);
    }

    private ResultCallback addressCallback = new ResultCallback() {
        @Override
        public void onResult(ApiResponse r) {
            // Results that arrive after n() returns null are dropped.
            if (n() == null) {
                return;
            }
            if (r.getRequestCode() == 999) {
                if (r instanceof LegComponent) {
                    LegComponent parsedAddress = (LegComponent) r;
                }
            }
        }
    };

    /**
     * A null draft ends up as false because the NullPointerException is caught and logged. A fare
     * estimate of zero counts as no estimate.
     */
    private boolean hasFareEstimate() {
        boolean b = false;
        try {
            if (this.bookingDraft.getFareEstimate() != 0) {
                b = true;
            }
            return b;
        } catch (NullPointerException e) {
            AppUtils.logError(e);
            return false;
        }
    }

    private void showHealthSurveyAlert(final Survey surv) {
        final Dialog dialog = new Dialog(n());
        dialog.setContentView(R.layout.custom_dialog_healthsurveyalert);
        // A touch outside cannot close the dialog, so the user has to press one of its buttons.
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
        // The question list can only be opened from here when the survey is confirmed.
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

        // An empty intro text leaves the layout's default message in place.
        if (!surv.introText.isEmpty()) {
            msgLbl.setText(surv.introText);
        }

        dialog.show();
    }

    private void showSurveyQuestions(View confirmContainer, Survey surv, boolean cancel) {
        final View questionLayout = A().inflate(R.layout.health_survey_questions_list, null);

        // -1 is MATCH_PARENT for both width and height, and true makes the popup focusable so it
        // takes touch and back input.
        final PopupWindow survey = new PopupWindow(questionLayout, -1, -1, true);

        Button btn_cancel = (Button) questionLayout.findViewById(R.id.btnOkCancel);
        Button btn_answer = (Button) questionLayout.findViewById(R.id.btnDone);
        btn_answer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pressing Done submits the ride straight away, so answering the questions is the
                // last step before booking.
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
            btn_cancel.setText(H().getString(R.string.cancel));
        }
        list.setAdapter(new SurveyQuestionAdapter(n(), surv, btn_answer, cancel));
        survey.setFocusable(true);

        int[] location = new int[2];
        confirmContainer.getLocationOnScreen(location);

        // 17 is Gravity.CENTER, and the popup is shifted 20 px down from the centre.
        survey.showAtLocation(this.anchorView, 17, 0, 20);
        // The shared listener hides the dim overlay however the popup closes, including by back
        // press.
        survey.setOnDismissListener(this.dismissListener);
        dimOverlay.setVisibility(View.VISIBLE);
    }

    private void showPassengerCount(final LinearLayout countDisplay, TextView titleLabel, final EditText tril_count) {
        try {
            // Passenger mode 0 means no count is asked for, and the count display is left as it
            // was.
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

        // The layouts are tried from most to least specific, and the first full match wins, so
        // reordering them changes which parts get filled. For example, "12 Main St, Springfield,
        // IL 62701" matches here and gives building "12", street "Main St", city "Springfield",
        // state "IL" and postal code "62701". If no layout matches, the empty record from
        // createEmptySavedAddress is returned, not null. A null address throws on trim.
        Pattern pattern2 = Pattern.compile("([0-9-/]*) ([a-zA-Z0-9-\\s]*), ([a-zA-Z0-9-\\s]*), ([a-zA-Z]{2}) ([0-9]{5})", Pattern.CASE_INSENSITIVE);
        address = address.trim();
        Matcher match = pattern2.matcher(address);
        String temp;
        if (match.matches()) {
            addressComponent.setBuildingNumber(match.group(1).trim());
            addressComponent.setStreetName(match.group(2).trim());
            addressComponent.setCity(match.group(3).trim());
            addressComponent.setStateProvince(match.group(4).trim());
            temp = match.group(5);
            addressComponent.setPostalCode(temp.trim());

            return addressComponent;
        }

        // Like the first layout, but a comma comes after the two-letter state and the last part
        // goes to the country code. For example, "5 High Rd, Leeds, WY, UK" gives country "UK".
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

        // A leading landmark before the building number, plus a trailing two-letter country after
        // the postal code.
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

        // This is the first layout with a two-letter country code added after the postal code.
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

        // A leading landmark, then the same parts as the first layout. It is checked after the
        // layouts with a trailing country, so those win when both could apply.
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

        // Here there is no building number or street; the first part is kept as the landmark name.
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

        // In this layout the third part is a landmark that comes between the street and the city.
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

        return addressComponent;
    }

    private void startLocationPolling() {
        // This guard keeps only one timer alive. requestLocationUpdate cancels the timer and sets
        // it back to null once a location arrives, so polling can be started again later.
        if (this.refreshTimer == null) {
            this.refreshTimer = new Timer();
            // The first run happens at once and then repeats every 10000 ms on the Timer's own
            // thread, not the main thread.
            this.refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    requestLocationUpdate();
                }
            }, 0, 10000);
        }
    }

    private void addStopFromRoute(Driver data) {
        ExtraItem ride = new ExtraItem();
        ride.setDetail(data.getDetail());
        ride.setName(data.getName());
        ride.setCode(data.getCode());
        this.rideFields.add(ride);
    }

    private void updateMyLocation() {
        if (this.googleMap == null) {
            return;
        }

        try {
            if (this.busy) {
                this.googleMap.f().b(false);
            } else {
                this.googleMap.k(false);
                this.googleMap.f().b(false);
                this.lastLocation = null;
                checkLocationPermission();
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    private void fitMapToMarkers(boolean calculateRoute) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (pickupMarker != null) {
            builder.include(this.pickupMarker.a());
        }
        if (dropoffMarker != null) {
            builder.include(this.dropoffMarker.a());
        }
        for (Marker mark : this.stopMarkers) {
            builder.include(mark.a());
        }
        if (carMarker != null) {
            builder.include(carMarker.a());
        }

        // build() throws IllegalStateException when no marker was included, so at least one of
        // pickup, dropoff, a stop or the car must exist.
        LatLngBounds bounds = builder.build();
        // pass the bounds and map padding to camera
        CameraUpdate cam = CameraUpdateFactory.newLatLngBounds(bounds, 150);
        // The route request is started before the camera move, so it does not wait for the
        // animation.
        if (calculateRoute) {
            requestRouteDirections();
        }
        googleMap.c(cam);
    }

    private String buildFlightWarning() {
        // The flight warning is left out entirely when the company has no flight lookup id.
        if (this.session.getCompany().getFlightLookupId().isEmpty()) {
            return "";
        }
        String msg = "";
        // Location type 1 is a flight entry, and a missing flight time means the lookup did not
        // resolve it.
        if (this.pickupLocation.getLocationType() == 1 && this.pickupLocation.getFlightTime() == null) {
            msg = "Flight time for pickup is unknown.\n" +
                    "Flight info " + this.pickupLocation.getAirlineCode() + "-" + this.pickupLocation.getFlightNumber() + " " + this.pickupLocation.getFlightDate() + " may be invalid.";
        }
        if (this.dropoffLocation.getLocationType() == 1 && this.dropoffLocation.getFlightTime() == null) {
            // When both pickup and dropoff warnings apply, they are separated by a blank line.
            if (!msg.isEmpty()) {
                msg = msg + "\n\n";
            }
            msg = msg + "Flight time for dropoff is unknown.\n" +
                    "Flight info " + this.dropoffLocation.getAirlineCode() + "-" + this.dropoffLocation.getFlightNumber() + " " + this.dropoffLocation.getFlightDate() + " may be invalid.";
        }
        return msg;
    }

    private void refreshStops() {
        for (int i = 0; i < this.stops.size(); i++) {
            String stopText;
            // Type 0 is a street address and type 1 is an airport or flight. Any other type falls
            // back to the company default address.
            if (this.stops.get(i).getLocationType() == 0) {
                stopText = LocationRecord.formatAddress(
                        this.stops.get(i).getLandmarkName(),
                        this.stops.get(i).getBuildingNumber(),
                        this.stops.get(i).getStreetName(),
                        this.stops.get(i).getCity(),
                        this.stops.get(i).getStateProvince(),
                        this.stops.get(i).getPostalCode()
                );
            } else if (this.stops.get(i).getLocationType() == 1) {
                stopText = Place.buildDisplayName(n(),
                        this.stops.get(i).getAirportCode(),
                        this.stops.get(i).getAirlineCode(),
                        this.stops.get(i).getFlightNumber(),
                        this.stops.get(i).getTerminal(),
                        this.stops.get(i).getFlightDate()
                );
            } else {
                stopText = this.session.getCompany().getDefaultAddress();
            }
            // The index i keeps each text in the same position as its stop in the list.
            setStopAddress(stopText, i);
        }
    }

    private void removeStop() {
        int count = this.stops.size();
        // This removes every stop view that follows the pickup view, count of them starting at
        // pickupIndex + 1. refreshStops rebuilds the text for the views that remain.
        this.stopsContainer.removeViews(this.pickupIndex + 1, count);
        if (this.stopMarkers.size() > AppConstants.maxStops - 1 && this.stopMarkers.get(AppConstants.maxStops - 1) != null) {
            this.stopMarkers.get(AppConstants.maxStops - 1).d();
            this.stopMarkers.remove(AppConstants.maxStops - 1);
        }
        fitMapToMarkers(true);
        this.hintViews.clear();
        // This needs stops to hold at least maxStops entries; otherwise remove throws
        // IndexOutOfBoundsException.
        this.stops.remove(AppConstants.maxStops - 1);
        this.etaMinutes--;
    }

    private void sendRideRequest(GeoPoint position) {
        LocationInfo info = new LocationInfo();
        info.setName("YOUR_API_KEY");
        info.setAddress(this.customerId);
        info.setCoordinate(position);
        String types = "";
        info.setType("");
        Iterator iterator = SessionManager.getInstance(n()).getServiceTypes().iterator();
        while (iterator.hasNext()) {
            // Each name is followed by "|", so the string keeps a trailing separator. For example,
            // "Sedan|SUV|". An empty list gives "".
            types = types + ((Record) iterator.next()).getName() + "|";
        }
        info.setType(types);
        this.apiClient.fetchVehiclesNearLocation(n(), this.stopsCallback, info);
    }

    private class FetchDataTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {
            // On failure the empty string is still passed on to ParseRoutesTask, which must accept
            // "".
            String data = "";
            try {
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
            // The thread pool executor is used so the parsing does not queue behind other
            // AsyncTasks on the default serial executor.
            new ParseRoutesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    }

    private Bitmap drawMarkerLabel(int resId, String label) {
        // The decoded resource is copied into a mutable ARGB_8888 bitmap because a Canvas can only
        // draw onto a mutable bitmap.
        Bitmap bitmap = BitmapFactory.decodeResource(H(), resId).copy(Bitmap.Config.ARGB_8888, true);
        Typeface typeface = Typeface.create("Helvetica", Typeface.BOLD);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // This is 0xFF000000, which is opaque black.
        paint.setColor(-16777216);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        Context context = u();
        paint.setTextSize(dpToPx(context, 11));
        Rect textBounds = new Rect();
        paint.getTextBounds(label, 0, label.length(), textBounds);
        Canvas canvas = new Canvas(bitmap);
        // use a smaller font when the label is too wide for the marker
        if (textBounds.width() >= canvas.getWidth() - 4) {
            paint.setTextSize(dpToPx(context, 10));
        }
        // Subtracting half of (descent + ascent) moves the baseline so the text is centred
        // vertically. The x position sits 2 px left of the centre.
        canvas.drawText(label, canvas.getWidth() / 2 - 2,
                (int) (canvas.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2.0f), paint);
        return bitmap;
    }

    public static int dpToPx(Context c, int dp) {
        float density = c.getResources().getDisplayMetrics().density;
        // The 0.5 rounds to the nearest pixel for positive values. For example, 11dp at density
        // 2.0 gives 22.5, which becomes 22 px; at density 1.5 it gives 16.5 + 0.5, which becomes
        // 17 px.
        return (int) ((((float) dp) * density) + 0.5f);
    }

    private void findSelectedIndex() {
        int i = 0;
        for (Record r : vehicleTypes) {
            // If several records share the name, the last match wins. The selection stays
            // unchanged when none match.
            if (r.getName().equals(this.serviceType)) {
                this.listSelection = i;
            }
            // Every record is added on each call, so calling this again adds the same records
            // again.
            AppUtils.airportStore.add(r);

            i++;
        }
    }

    private void submitRide() {
        this.request = buildBookingRequest();
        this.apiClient.bookRide(n(), this.bookingCallback, this.request);
    }

    private DateTimePickerDialog createDatePicker(GregorianCalendar cal) {
        DateTimePickerDialog picker = new DateTimePickerDialog(n(), cal);
        picker.setUpDateTime(R.layout.date_dialog, this.dateTimeConfirmListener);
        return picker;
    }

    private void requestLocationUpdate() {
        try {
            // Nothing is requested until checkLocationPermission has set busy, which it does only
            // when fine location permission is granted.
            if (this.busy) {
                this.locationClient.m().addOnCompleteListener(n(), new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        if (task.m()) {
                            lastLocation = task.j();
                            if (lastLocation != null) {
                                try {
                                    // Polling stops as soon as a non-null location arrives, so the
                                    // marker and camera below are set up once per fix.
                                    if (refreshTimer != null) {
                                        refreshTimer.cancel();
                                        refreshTimer = null;
                                    }
                                } catch (Exception e) {
                                    AppUtils.logError(e);
                                }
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
                                apiClient.getUserInfo(n(), addressCallback, placeInfo, false);
                                geocodeCurrentLocation(pickupListener);
                                googleMap.g(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 15.0f));
                                GoogleMap current = googleMap;
                                MarkerOptions currentLocOpts = new MarkerOptions();
                                currentLocOpts.F("Current Location");
                                currentLocOpts.v(AppUtils.getMarkerIcon(5002));
                                currentLocOpts.position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                                currentMarker = current.addMarker(currentLocOpts);
                                googleMap.f().b(true);
                            }
                        } else {
                            Log.d("BookRideFragment", "Current location is null. Using defaults.");
                            Log.e("BookRideFragment", "Exception: %s", task.i());
                            googleMap.f().b(false);
                        }
                        // This also covers a successful task with no location, so polling keeps
                        // retrying until a fix arrives. The null check in startLocationPolling
                        // stops timers from piling up.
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

    private void checkLocationPermission() {
        // 0 is PackageManager.PERMISSION_GRANTED. If permission is denied, a request is made with
        // code 1001, and busy stays false until a later call finds the permission granted.
        if (ContextCompat.checkSelfPermission(n().getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == 0) {
            busy = true;
        } else {
            ActivityCompat.requestPermissions(n(), new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1001);
        }
    }
}
