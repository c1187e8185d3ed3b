package app.booking;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.text.SpannableString;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import app.ride.model.ApiResponse;
import app.ride.model.BookingRecord;
import app.ride.model.Customer;
import app.ride.model.Destination;
import app.ride.model.DisplayOption;
import app.ride.model.ExtraItem;
import app.ride.model.GeoPoint;
import app.ride.model.LocationRecord;
import app.ride.model.PageLayout;
import app.ride.model.Record;
import app.ride.model.ServiceOption;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.PaymentInfoActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.structs.Place;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements OnMapReadyCallback {
    PageLayout paymentInfo;
    BookingRecord bookingRequest;
    private Record selectedVehicle;
    private ArrayList<Destination> vehicleEtaItems;
    Customer reservationInfo;
    Location lastLocation;
    private GoogleMap googleMap;
    Marker pickupMarker;
    Marker dropoffMarker;
    LinearLayout stopFooterView;
    private DateTimePickerDialog dateTimePicker = null;
    SessionManager sessionManager = null;
    RideServiceClient rideServiceClient = null;
    String customerId = null;
    private String selectedVehicleId = null;
    TextView paymentMethodText = null;
    private LinearLayout stopsContainer = null;
    private LocationRecord pickupLocation = null;
    private LocationRecord dropoffLocation = null;
    private GregorianCalendar scheduledTime = null;
    private ArrayList<Record> vehicleTypes = null;
    private LinearLayout contentLayout = null;
    private List<LocationRecord> stops = null;
    public ArrayList<ExtraItem> rideFields = null;
    ArrayList<DisplayOption> paymentMethods = null;
    int vehicleVersion = 99;
    ArrayList<SpannableString> spannableItems = null;
    ArrayList<Marker> stopMarkers = new ArrayList<Marker>();
    ListView listView = null;
    private RelativeLayout rootLayout = null;
    boolean isLoaded = false;
    ArrayList<Object> mapTargets = new ArrayList<Object>();

    private View.OnClickListener vehicleTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(n(), VehicleTypeActivity.class);
            intent.putExtra("VEHICLE_ID", selectedVehicleId);
            ServiceOption rateInput = buildQuoteRequest();
            // The ETA list is passed only when it has entries, so the vehicle screen gets no extra
            // for a null or empty list.
            if (vehicleEtaItems != null && !vehicleEtaItems.isEmpty()) intent.putExtra("listVehicleEtaItems", vehicleEtaItems);
            intent.putExtra("GetRateInput", rateInput);
            // Request code 2105 marks the result as coming from the vehicle type screen; the same
            // code is used for the list item click below.
            n().startActivityForResult(intent, 2105);
        }
    };

    AdapterView.OnItemClickListener vehicleItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                                long id) {
            Intent intent = new Intent(n(), VehicleTypeActivity.class);
            intent.putExtra("VEHICLE_ID", selectedVehicleId);
            ServiceOption rateInput = buildQuoteRequest();
            if (vehicleEtaItems != null && !vehicleEtaItems.isEmpty()) intent.putExtra("listVehicleEtaItems", vehicleEtaItems);
            intent.putExtra("GetRateInput", rateInput);
            n().startActivityForResult(intent, 2105);
        }
    };

    private View.OnClickListener paymentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent paymentInfoIntent = new Intent();
            paymentInfoIntent.setClass(n(), PaymentInfoActivity.class);
            paymentInfoIntent.putExtra("CREDIT_CARD_EXP_MONTH",
                    paymentInfo.getX());
            paymentInfoIntent.putExtra("CREDIT_CARD_EXP_YEAR",
                    paymentInfo.getY());
            paymentInfoIntent.putExtra("CREDIT_CARD_HOLDER_NAME",
                    paymentInfo.getSubtitle());
            paymentInfoIntent.putExtra("CREDIT_CARD_NUMBER",
                    paymentInfo.getTitle());
            paymentInfoIntent.putExtra("CREDIT_CARD_TYPE",
                    paymentInfo.getSize());
            paymentInfoIntent.putExtra("PAYMENT_METHOD_ID",
                    paymentInfo.getPageIndex());
            paymentInfoIntent.putExtra("PAYMENT_METHOD_TYPE",
                    paymentInfo.getTotal());
            paymentInfoIntent.putExtra("CREDIT_CARD_POSTAL_CODE",
                    paymentInfo.getHint());
            // Request code 2104 marks the result as coming from the payment screen.
            n().startActivityForResult(paymentInfoIntent, 2104);
        }
    };

    private DialogInterface.OnClickListener dateTimeConfirmListener =

            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                                "MMM dd, yyyy hh:mm a");
                        // The picked date and time become a calendar before formatting, so the
                        // same instant is shown and later sent in the booking.
                        scheduledTime =
                                buildScheduledTime(dateTimePicker.getYear(), dateTimePicker.getMonth(),
                                        dateTimePicker.getDay(), dateTimePicker.getHour(), dateTimePicker.getMinute(),
                                        dateTimePicker.getAmPmTag());
                        setScheduleText(dateFormatter.format(scheduledTime.getTime()));

                        // dateTimePicker was already used above, so this check never skips a
                        // dismiss that could run; a failed dismiss is ignored.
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
    private MyMapActivity.BookingCallback locationChangeListener = new MyMapActivity.BookingCallback() {
        @Override
        public void onBookingUpdated(int geofenceOption, String landMark,
                                     String streetName, String buildingNumber, String city, String state, String postalCode, String airportName, String airportCode, String airlineCode, String
                                             terminalName, String flightNumber, String meetGreetPoint, String terminalInstructions, GeoPoint geoPoint, String countryCode, Date terminalTime) {
            // Marker drawing sits in its own try so that a missing map or point cannot stop the
            // pickup record and label from being updated below.
            try {
                if (pickupMarker != null)
                    pickupMarker.d();
                MarkerOptions options = new MarkerOptions();
                options.F("Pickup");
                options.v(AppUtils.getMarkerIcon(5000));
                LatLng vertex = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                options.position(vertex);
                pickupMarker = googleMap.addMarker(options);
                fitMapToMarkers(true);
            } catch (Exception e) {
                AppUtils.logError(e);
            }

            // Kept apart from the branch below so a failure to set the country code is logged and
            // the address is still filled in.
            try {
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

                // The caller's landMark is replaced by the formatted address, so the label shows
                // the full address rather than only the landmark name.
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

                landMark = Place.buildDisplayName(n(),
                        pickupLocation.getAirportName(),
                        pickupLocation.getAirportCode(),
                        pickupLocation.getAirlineCode(),
                        pickupLocation.getTerminal(),
                        pickupLocation.getFlightNumber());
            }
            setPickupText(landMark);
        }

        @Override
        public void onBookingConfirmed(int geofenceOption, String landmark, String streetName, String buildingNumber, String city, String state, String postalCode, String airportName, String
                airportCode, String airlineCode, String terminal, String flightNumber, String meetGreetPoint, String terminalInstructions, GeoPoint geoPoint, String countryCode, Date terminalTime) {
            try {
                if (dropoffMarker != null)
                    dropoffMarker.d();
                // 3 means the current location, which gets no marker
                if (geofenceOption != 3) {
                    MarkerOptions options = new MarkerOptions();
                    options.F("Dropoff");
                    options.v(AppUtils.getMarkerIcon(5001));
                    LatLng vertex = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                    options.position(vertex);
                    dropoffMarker = googleMap.addMarker(options);
                    fitMapToMarkers(true);
                }
            } catch (Exception e) {
                AppUtils.logError(e);
            }

            // For the current location the stored dropoff keeps its previous address fields and
            // coordinate; only the geo type becomes 3.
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

                    landmark = Place.buildDisplayName(n(),
                            dropoffLocation.getAirportName(),
                            dropoffLocation.getAirportCode(),
                            dropoffLocation.getAirlineCode(),
                            dropoffLocation.getTerminal(),
                            dropoffLocation.getFlightNumber());
                }
            } else {
                dropoffLocation.setGeoType(3);
                landmark = sessionManager.getCurrentLocation().getLabel();
            }
            setDropoffText(landmark);

            // mode only moves forward here: a dropoff choice raises it to 4 but never lowers a
            // step that is already past 4.
            if (4 > mode) {
                mode = 4;
                updateStepViews(mode);
            }
        }

        @Override
        public void onBookingCancelled(int geofenceOption, String landmark,
                                       String streetName, String buildingNumber, String city, String state, String postalCode, String airportName, String airportCode, String
                                               airlineCode, String terminal, String flightNumber, int stopNumberEdit, String meetGreetPoint, String terminalInstructions, GeoPoint geoPoint, String countryCode) {
            // stopNumberEdit is one-based; the stop list and stop markers are zero-based, so stop
            // 1 maps to index 0.
            int stopNumber = stopNumberEdit - 1;
            try {
                // Only a marker that exists at this index is removed; for a new stop, or one whose
                // earlier choice was the current location, the index may be past the end of the
                // list.
                if (stopMarkers.size() > stopNumber && stopMarkers.get(stopNumber) != null) {
                    stopMarkers.get(stopNumber).d();
                    // Removing shifts every later stop marker down by one, and the new marker is
                    // appended at the end, so after edits the order of stopMarkers need not follow
                    // the order of stops.
                    stopMarkers.remove(stopNumber);
                }
                if (geofenceOption != 3) {
                    MarkerOptions options = new MarkerOptions();
                    options.E(String.valueOf(stopNumber));
                    options.v(AppUtils.getMarkerIcon(5004));
                    // The title uses the zero-based index, so the first stop's marker reads "Stop
                    // 0" while the callback reported stop 1.
                    options.F("Stop " + stopNumber);
                    options.position(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()));
                    stopMarkers.add(googleMap.addMarker(options));
                }
                fitMapToMarkers(true);
            } catch (Exception e) {
                AppUtils.logError(e);
            }

            // The current location (3) leaves the stop's address fields as they were; only the geo
            // type changes and the label comes from the session's current location.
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

                    landmark = Place.buildDisplayName(n(),
                            stops.get(stopNumber).getAirportName(),
                            stops.get(stopNumber).getAirportCode(),
                            stops.get(stopNumber).getAirlineCode(),
                            stops.get(stopNumber).getTerminal(),
                            stops.get(stopNumber).getFlightNumber());
                }
            } else {
                stops.get(stopNumber).setGeoType(3);
                landmark = sessionManager.getCurrentLocation().getLabel();
            }
            setStopAddress(landmark, stopNumber);
        }
    };

    int mode = 1;
    private PaymentDialogFragment.PaymentInfoCallback paymentListener = new PaymentDialogFragment.PaymentInfoCallback() {
        @Override
        public void onPaymentInfoSaved(int id, int number, int type, boolean update, String name, String method, int expYear, int termTime, String postalCode) {
            paymentInfo.setTotal(id);
            paymentInfo.setPageIndex(number);
            paymentInfo.setEnabled(update);
            paymentInfo.setSize(type);
            paymentInfo.setTitle(name);
            paymentInfo.setSubtitle(method);
            paymentInfo.setY(expYear);
            paymentInfo.setX(termTime);
            paymentInfo.setHint(postalCode);

            // Payment options are matched on quantity against the saved payment id; every matching
            // option updates the label, so the last match wins.
            for (DisplayOption option : paymentMethods) {
                if (option.getQuantity() == paymentInfo.getTotal()) {
                    paymentMethodText.setText(option.getCode());

                    // Only options that are enabled also update the passengers text from the saved
                    // card type.
                    if (option.isEnabled())
                        setPassengersText(paymentInfo.getSize());
                }
            }
        }
    };

    int adultCount = 1;
    int childCount = 0;
    int luggageCount = 0;
    boolean isShuttleOrShare = false;

    private ProviderDialogFragment.VehicleOptionsListener providerSelectionListener =

            new ProviderDialogFragment.VehicleOptionsListener() {
                @Override
                public void onCancel() {
                    // Cancelling the provider dialog still asks for a fresh rate with the current
                    // quote request.
                    rideServiceClient.getRate(n(), rateListener, buildQuoteRequest());
                }

                @Override
                public void onSave(String vehicleType, int adult, int child,
                                   int luggage) {
                    AppUtils.airportStore.selectedVehicleId = vehicleType;
                    AppUtils.airportStore.notifyDataSetChanged();

                    boolean changed = false;

                    // Any change in passenger or luggage counts forces a new quote even when the
                    // vehicle type stays the same.
                    if (adult != adultCount || child != childCount || luggage != luggageCount) {
                        changed = true;
                        adultCount = adult;
                        childCount = child;
                        luggageCount = luggage;
                    }

                    try {
                        // If selectedVehicleId is still null, equals throws; the catch still
                        // records the new vehicle, but no quote is requested on that first pick.
                        if (!selectedVehicleId.equals(vehicleType) || changed) {
                            selectedVehicleId = vehicleType;
                            requestQuote(false, false);
                        }
                    } catch (Exception e) {
                        selectedVehicleId = vehicleType;
                    }

                    try {
                        // If no matching option is found, the exception is swallowed and
                        // selectedVehicle keeps its previous value; a version of 0 never replaces
                        // vehicleVersion.
                        selectedVehicle =
                                AppUtils.findAirportOption(vehicleTypes, selectedVehicleId);
                        if (selectedVehicle.version != 0)
                            vehicleVersion = selectedVehicle.version;
                    } catch (Exception e) {
                    }

                    // "Shuttle/Share" skips reloading the vehicle types from the session and only
                    // sets the flag.
                    if (!vehicleType.equals("Shuttle/Share")) {
                        isShuttleOrShare = false;
                        vehicleTypes = sessionManager.getVehicleTypes();
                        AppUtils.findNameByCode(vehicleTypes, selectedVehicleId);
                    } else
                        isShuttleOrShare = true;

                    applyPaymentMethod(selectedVehicle);

                    if (vehicleEtaItems != null && !vehicleEtaItems.isEmpty()) {
                        for (Destination temp : vehicleEtaItems) {
                            // An ETA entry matches when its phone field equals either the
                            // vehicle's code or its name; only the first match adjusts the pickup
                            // time.
                            if (!selectedVehicle.getCode().equals(temp.getPhone()) && !selectedVehicle.getName().equals(temp.getPhone())) continue;
                            adjustPickupTime(temp);
                            break;
                        }
                    }
                    updateSummary();
                }
            };

    private ProviderRideFieldActivity.RideFieldListener rideFieldCallback = new ProviderRideFieldActivity.RideFieldListener() {
        @Override
        public void onFieldsSelected(ArrayList<ExtraItem> items) {
            // The list is refilled in place, so anything holding the same list sees the new
            // fields; a null list here would throw.
            rideFields.clear();
            rideFields.addAll(items);
        }
    };

    private RideServiceClient.ResultCallback bookingCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse data) {
            // 999 and 998 mean the ride was booked
            if (data.getCode() == 999
                    || data.getCode() == 998) {
                reservationInfo = (Customer) data;
                showConfirmationPopup(contentLayout);
            } else if (data.getCode() == -300) {
                // the requested time is taken; offer the time the server suggests
                final Customer customer = (Customer) data;
                String message = "Error booking ride.";

                // If either time is missing, the generic message above is shown instead.
                try {
                    message = "The requested pickup time of\n"
                            + scheduledTime.getTime().toLocaleString()
                            + "\n is not available.  Do you want to book for \n"
                            + customer.getCreatedDate().toLocaleString()
                            + "\n instead?";
                } catch (Exception ex) { /* do nothing */ }

                AppUtils.showOkCancelDialog(
                        n(),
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

                                rideServiceClient.bookRide(n(),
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
                // A null or blank server message falls back to a generic error text.
                if (data.getMessage() == null || data.getMessage().trim().length() == 0)
                    AppUtils.showMessageDialog(n(), N(R.string.new_res), "An error occured", null);
                else {
                    // A message containing the two characters backslash and "#" opens a call
                    // dialog with the session's phone number instead of showing the text.
                    if (data.getMessage().contains("\\#"))
                        AppUtils.showCallDialog(n(),
                                sessionManager.getPhoneNumber(), sessionManager.getDisplayName());
                    else
                        AppUtils.showMessageDialog(n(), N(R.string.new_res), data.getMessage(), null);
                }
            }
        }
    };

    boolean refreshPending = false;
    boolean updatePending = false;

    public View.OnClickListener bookButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The order matters: the old stop row is removed before stop rows are added and then
            // refreshed.
            removeStop();
            addStopRows();
            refreshStops();
        }
    };
}
