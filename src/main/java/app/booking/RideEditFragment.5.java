package app.booking;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import app.config.PaymentTypeLookup;
import app.ride.model.ApiResponse;
import app.ride.model.BookingDetails;
import app.ride.model.Booking;
import app.ride.model.ContactDetails;
import app.ride.model.Driver;
import app.ride.model.ExtraItem;
import app.ride.model.LocationRecord;
import app.ride.model.PageLayout;
import app.ride.model.Record;
import app.ride.model.Traveler;
import com.google.android.gms.maps.b_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.f_2;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class RideEditFragment extends Fragment {

    private SessionManager session = null;
    private RideServiceClient rideService = null;

    private String customerName = null;

    //Views
    private ScrollView viewScroll = null;
    private LinearLayout stopsContainer = null;
    private LinearLayout chargesInfoViewLayout = null;
    private String currentRideStatus = null;

    private LocationRecord pickupStop = null;
    private LocationRecord dropoffStop = null;
    private static List<LocationRecord> stops;

    private Button submitButton = null;
    private boolean isOneWay = true;

    private PageLayout fare = null;
    private TextView distanceText = null;
    private TextView durationText3 = null;
    private TextView distanceView = null;
    private TextView extraText = null;
    private LinearLayout bodyLayout = null;
    private Record selectedVehicle = null;
    private LinearLayout extraLayout2 = null;

    private LinearLayout dropoffLocationLayoutEdit = null;
    private LinearLayout chargesInfoEditRoot = null;

    public Booking passengerInfo = null;
    public ArrayList<Driver> optionList = null;
    public ArrayList<ExtraItem> extraList = null;

    public EditText authorizedWaitInput = null;
    public LinearLayout authorizedWaitLayout = null;
    public LinearLayout confirmBar = null;
    public TextView etaToPickupView = null;
    public ImageView addIcon = null;
    int minPassengers = 1;
    int maxPassengers = 99;



    private com.google.android.gms.maps.c_2 mapPrimary;
    private com.google.android.gms.maps.c_2 mapSecondary;
    com.google.android.gms.maps.model.e_2 pickupMarker;
    com.google.android.gms.maps.model.e_2 endMarker;
    com.google.android.gms.maps.model.e_2 dropoffMarker;
    com.google.android.gms.maps.model.h routeLine;
    int bookingMode = 0;
    boolean isFirstLoad = true;
    ArrayList<com.google.android.gms.maps.model.e_2> mapMarkers = new ArrayList<>();

    private void requestLocationPermission() {
        if (b.g.d.a_2.a(getActivity().getApplicationContext(),  Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = true;

        } else {
            // Request location permission.
            ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1001);
        }
    }
    private void moveCameraToCurrentLocation(final com.google.android.gms.maps.c_2 map) {
        try {
            if (hasLocationPermission) {
                // Runs only when permission was already granted; otherwise this method does
                // nothing. The SecurityException catch covers a permission that was revoked in the
                // meantime.
                locationClient.m().b(getActivity(), new c.a.a.b.g.d_2() {
                    @Override
                    public void a(c.a.a.b.g.i task) {

                        if (task.m()) {

                            lastLocation = (Location) task.j();
                            if (lastLocation != null) {
                                // Set the map's camera position to the current location of the device.
                                map.g(b_2
                                        .d(new LatLng(lastLocation.getLatitude(),
                                                lastLocation.getLongitude()), 15F));

                                endMarker = map.a(new f_2()
                                        .F("Current Location")
                                        .v(AppUtils.getMarkerIcon(5002))
                                        .D(new LatLng(lastLocation.getLatitude(),
                                                lastLocation.getLongitude())));
                                // Returning here skips the fallback below, which disables the
                                // map's location control when no location is available.
                                return;
                            }
                        }
                        Log.d("RideDetailsFragment", "Current location is null. Using defaults.");
                        Log.e("RideDetailsFragment", "Exception: %s", task.i());
                        map.f().b(false);
                    }
                });
            }
        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    Location lastLocation;
    com.google.android.gms.location.b_2 locationClient;

    boolean hasLocationPermission = false;
    String coordinates = "";

    int selectionSource = 0;
    private DateTimePickerDialog createDatePickerDialog(GregorianCalendar existingDate) {
        DateTimePickerDialog datePicker = new DateTimePickerDialog(getActivity(), existingDate);
        datePicker.setUpDateTime(R.layout.date_dialog, dateConfirmListener);
        return datePicker;
    }

    boolean isRouteDrawn = false;

    String durationText = "";
    int passengerCount = 1;
    boolean dateChanged = false;
    int adultCount = 1;
    int childSeatCount = 0;
    int durationOffset = 0;

    /** Downloads the route data and passes it on to ParseRouteTask */
    private class FetchDataTask extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... url) {
            // If the download fails, the empty string is still passed on to parsing rather than
            // null.
            String data = "";
            try {
                data = AppUtils.downloadUrl(url[0]);
                Log.d("Background Task data", data);

            } catch (Exception e) {
                Log.d("Background Task",e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            ParseRouteTask parseRouteTask = new ParseRouteTask();

            parseRouteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);

        }
    }


    /** Listener for Vehicle Options Selection*/
    boolean isLoading = false;
    private VehicleTypeFragment.VehicleOptionsListener vehicleSelectionListener =
            new VehicleTypeFragment.VehicleOptionsListener() {



                @Override
                public void onSave(String selection, int adults, int children, int duration) {

                    currentRideStatus = selection;

                    // Any change in adults, children or duration marks the ride for a refresh in
                    // the check below.
                    if(adults != adultCount || children != childSeatCount || duration != durationOffset)
                    {
                        adultCount = adults;
                        childSeatCount = children;
                        durationOffset = duration;
                        dateChanged = true;
                    }
                    try{


                    // currentRideStatus was set to selection a few lines above, so this equals
                    // check never differs; only dateChanged decides whether refreshRideData runs.
                    // dateChanged is never reset here, so once set every later save refreshes.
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

                        // If the lookup fails or returns null, the catch leaves selectedVehicle
                        // and maxPassengers unchanged. A version of 0 means no vehicle-specific
                        // limit, so maxPassengers keeps its previous value.
                        selectedVehicle = AppUtils.findAirportOption(rateList, currentRideStatus);

                        if(selectedVehicle.version!=0)maxPassengers = selectedVehicle.version;
                    }
                    catch (Exception ex)
                    {
                        //bail
                    }

                    // Any selection other than "Shuttle/Share" shows the vehicle name; the shuttle
                    // path shows the service name plus a traveler summary instead, and sets
                    // isLoading to true.
                    if(!selection.equals("Shuttle/Share")) {
                        isLoading = false;
                        // rateList is reloaded from the session after the lookup above, so that
                        // lookup used the previous list.
                        rateList = session.getRecords();
                        String titleText = AppUtils.findNameByCode(rateList, currentRideStatus);

                        //Show the name of the selected vehicle type
                        distanceView.setText(titleText);
                        extraText.setVisibility(View.GONE);

                    }
                    else {
                        isLoading = true;

                        //Shuttle Name
                        distanceView.setText(
                                session.getBookingContext().getSelectedService().getName()
                        );

                        extraText.setVisibility(View.VISIBLE);
                        //Adult/Child/Offset text
                        String travelerText = AppUtils.formatTravelers(adultCount,childSeatCount,durationOffset);
                        extraText.setText(travelerText);
                    }

                }
                @Override public void onCancel() {}
            };
    private int retryCount = 0;
    ArrayList<Object> objectList = new ArrayList<>();

    /** Click Listener for Profile Selection*/
    private void onProfileSelected(int selection, EditText etFirst, EditText etLast)
    {isRouteDrawn = true;
        selectionSource = selection;
        if(selection==0){
            AppUtils.currentTrip = new ContactDetails();
            AppUtils.currentProfile = new BookingDetails();

            bookingMode = 2;
            // The first and last name are joined with ";" and split again. If the first name
            // itself contains ";", the split shifts the parts and data[1] holds only part of the
            // name. An empty last name leaves a single element after the split, so data[1] throws.
            coordinates = session.getProfile().getFirstName() + ";" + session.getProfile().getLastName();
            String[] data = coordinates.split(";");
            etFirst.setText(data[0]);
            etLast.setText(data[1]);

            loadOwnProfile();
        }
        else if(selection==1)//new user
        {
            AppUtils.currentTrip = new ContactDetails();
            AppUtils.currentProfile = new BookingDetails();

            bookingMode = 3;
            etFirst.setText("");
            etLast.setText("");

            // On the first load, coordinates keeps its initial value; later selections of a new
            // user clear it.
            if(isFirstLoad == false)coordinates = "";

        }
        else //Linked Account Selection
        {
            bookingMode = 1;
            // Selections 0 and 1 are own profile and new user, so linked accounts start at index 2
            // of tripList. A selection past the list end throws IndexOutOfBoundsException.
            AppUtils.currentTrip = AppUtils.tripList.get(selection-2);

            if(AppUtils.currentTrip!=null)
            {
                Log.e("LinkedProfile",AppUtils.currentTrip.getFirstName() + " " +AppUtils.currentTrip.getLastName());
            }



            //request passenger info for populated fields
            Traveler travel = new Traveler();
            travel.setApiKey("YOUR_API_KEY");
            travel.setCustomerName(customerName);
            travel.setContact(AppUtils.currentTrip);


            rideService.requestPassengerProfile(getActivity(), new RideServiceClient.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    // The callback can arrive after the fragment is detached; without this check
                    // the dialog calls below would get a null Activity.
                    if (getActivity() == null) return; // Ensure Activity is still attached

                    // Status 999 is the success path; only a BookingDetails response is applied.
                    // Status -1 shows nothing; any other status shows the message in a dialog, or
                    // in a toast when it is empty or null.
                    if(response.getStatus() == 999) {
                        if (response instanceof BookingDetails) {

                            AppUtils.currentProfile = (BookingDetails) response;

                            populateFromRide((BookingDetails) response, etFirst, etLast);

                        }
                    }
                    else if(response.getStatus() != -1) {
                        if (response.getMessage() != "" && response.getMessage() != null)
                            AppUtils.showMessageDialog(RideEditFragment.this.getActivity(), "Book Ride", response.getMessage(), null);
                        else AppUtils.showToast(RideEditFragment.this.getActivity(),response.getMessage());
                    }

                }
            }, travel);
        }

        // Cleared after the first selection so that later "new user" selections reset coordinates.
        isFirstLoad = false;
    }

    private ArrayList<Record> rateList = null;

    /**Validate the pickup, dropoff and stop locations*/
    private boolean validateLocations() {
        // A geo type of -1 marks a location that has not been set. Pickup is checked first, then
        // dropoff, then the stops in order; only the first failure is reported.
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
                // Stops are numbered from 1 in the message, matching the marker labels in
                // redrawMapMarkers.
                AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_stop_location) + " for Stop #" + (s + 1), null);
                return false;
            }
        }
        return true;
    }

    /**Validate user input*/
    private boolean validateBooking() {
        boolean rideStatus;

        // Each branch shows one message and stops, so the user sees only the first failed check in
        // this order: name, vehicle, payment, locations, stops, wait time, required fields,
        // passenger count.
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
        else if(fare.getTotal() == PaymentTypeLookup.getCreditCardId(getActivity()) && (fare.getTitle() == "" || fare.getTitle() == null))
        {
            AppUtils.showMessageDialog(getActivity(),getActivity().getTitle().toString(), getString(R.string.enter_payment_info), null);
            rideStatus = false;
        }
        else if(fare.getTotal() == PaymentTypeLookup.getCreditCardId(getActivity()) && fare.getY() < Calendar.getInstance().get(Calendar.YEAR))
        {
            AppUtils.showMessageDialog(getActivity(),getString(R.string.new_res),getString(R.string.credit_card_expired), null);
            rideStatus = false;
        }
        else if(fare.getTotal() == PaymentTypeLookup.getCreditCardId(getActivity()) && (fare.getY() == Calendar.getInstance().get(Calendar.YEAR) &&
                fare.getX() < Calendar.getInstance().get(Calendar.MONTH)))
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
            boolean driverCheck = true;

            // Only available drivers are checked. With an empty extraList, the first available
            // driver fails at once; otherwise each matching extra must have a non-empty name, and
            // a null name is caught as a NullPointerException and treated the same as empty.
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

                // Stops at the first failed driver so only one message is shown.
                if(driverCheck==false)break;

        }

        if(driverCheck == false)rideStatus = false;

            else
        {
            // The passenger count is checked only when getSequence() is not 0. Non-shuttle
            // vehicles with their own limit use selectedVehicle.version as the upper bound; all
            // other cases use maxPassengers.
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

    private void fetchRouteData(){

        try {
            // A route needs both endpoints; until both markers exist no request is sent.
            if (pickupMarker == null || dropoffMarker == null) return;
            String url = AppUtils.buildDirectionsUrl(
                    pickupMarker.a(),
                    dropoffMarker.a(),
                    mapMarkers,
                    passengerInfo
            );


            // Start downloading the route data
            FetchDataTask fetchData = new FetchDataTask();

            // The download runs off the main thread, and onPostExecute then hands the result to
            // ParseRouteTask.
            fetchData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }catch (Exception ex)
        {
            AppUtils.handleError(ex);
        }

    }

    private void redrawMapMarkers()
    {

        try{
        // The old marker is removed before the new one is added, so repeated redraws do not stack
        // pickup markers.
        if(pickupMarker!=null) pickupMarker.d();

            // One-way rides draw on mapSecondary and other rides on mapPrimary. Each block has its
            // own try so a missing pickup does not stop the dropoff and stops from drawing.
            pickupMarker = isOneWay ? mapSecondary.a(new f_2()
                    .F("Pickup")
                    .v(AppUtils.getMarkerIcon(5000))
                    .D(new LatLng(pickupStop.getCoordinate().getLatitude(),
                            pickupStop.getCoordinate().getLongitude())))

                    :
                    mapPrimary.a(new f_2()
                    .F("Pickup")
                    .v(AppUtils.getMarkerIcon(5000))
                    .D(new LatLng(pickupStop.getCoordinate().getLatitude(),
                            pickupStop.getCoordinate().getLongitude())));

        }catch (Exception ex){ AppUtils.logError(ex);}

        try{

            if(dropoffMarker!=null) dropoffMarker.d();

            dropoffMarker = isOneWay ? mapSecondary.a(new f_2()
                    .F("Dropoff")
                    .v(AppUtils.getMarkerIcon(5001))
                    .D(new LatLng(dropoffStop.getCoordinate().getLatitude(),
                            dropoffStop.getCoordinate().getLongitude()))) :

                    mapPrimary.a(new f_2()
                    .F("Dropoff")
                    .v(AppUtils.getMarkerIcon(5001))
                    .D(new LatLng(dropoffStop.getCoordinate().getLatitude(),
                        dropoffStop.getCoordinate().getLongitude())));



        }catch (Exception ex){AppUtils.logError(ex);}

        try{
        if(isOneWay) {
            int stopNum = 1;
            for (LocationRecord x : stops) {

                // Stop markers are added to mapMarkers without removing the earlier ones, so each
                // redraw adds another set of markers to the list and the map. mapMarkers is also
                // passed as waypoints when the route URL is built.
                mapMarkers.add(

                    mapSecondary.a(new f_2()
                            .E(String.valueOf(stopNum))
                            .v(AppUtils.getMarkerIcon(5004))
                            .F("Stop " + stopNum)
                            .D(new LatLng(x.getCoordinate().getLatitude(), x.getCoordinate().getLongitude()))));

                stopNum++;
            }

        }
        else
        {
            int stopNum = 1;
            for (LocationRecord x : stops) {

                mapMarkers.add(

                    mapPrimary.a(new f_2()
                            .E(String.valueOf(stopNum))
                            .v(AppUtils.getMarkerIcon(5004))
                            .F("Stop " + stopNum)
                            .D(new LatLng(x.getCoordinate().getLatitude(), x.getCoordinate().getLongitude())))
                  );

                stopNum++;
            }
        }
}catch (Exception ex){AppUtils.logError(ex);}
        // Runs after all three blocks, even if some markers failed to draw.
        zoomToFit();
    }

    private void initTimePickers(NumberPicker hourPicker, NumberPicker minutePicker)
    {
            //Hours

            hourPicker.setMinValue(0);
            hourPicker.setMaxValue(23);
            hourPicker.setWrapSelectorWheel(false);

            //Minutes
            String[] minuteValues = {"0", "15", "30", "45"};
            // The picker range is the index range of minuteValues; adding a value to the array
            // widens the range through its length.
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(minuteValues.length - 1);
            minutePicker.setDisplayedValues(minuteValues);
            minutePicker.setWrapSelectorWheel(false);

            if(!durationText.isEmpty()) {

                // durationText is read as "H:M" with minutes stored as real values (0, 15, 30,
                // 45); "2:30" gives hour 2 and minute index 30/15 = 2, which shows "30". A string
                // without a colon throws ArrayIndexOutOfBoundsException and a non-numeric part
                // throws NumberFormatException; neither is caught here.
                int storedHours = Integer.parseInt(durationText.split(":")[0]);
                int storedMinutes = Integer.parseInt(durationText.split(":")[1]);

                hourPicker.setValue(storedHours);
                // The minute picker holds indexes 0..3 into minuteValues, not minutes, so the
                // stored minutes are divided by 15. A stored minute such as 50 gives index 3 and
                // shows "45".
                minutePicker.setValue(storedMinutes/15);

            }




    }
}
