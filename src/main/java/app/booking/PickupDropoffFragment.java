package app.booking;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapters.CallbackTextWatcher;
import app.adapters.LocationAdapter;
import app.adapters.NearbyAirportAdapter;
import app.adapters.PlaceAutocompleteAdapter;
import app.adapters.RecentLocationAdapter;
import app.config.AppConstants;
import app.ride.model.AlternateLocationsComponent;
import app.ride.model.ApiResponse;
import app.ride.model.GeoPoint;
import app.ride.model.LocationListComponent;
import app.ride.model.LocationRecord;
import app.ride.model.SearchRequest;

import com.tornelix.gw.activity.AirportsAirlinesActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.structs.Place;
import com.tornelix.gw.structs.Stop;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.mylimo.R;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Pickup, dropoff and stop entry. The location comes from a typed address (Google suggestions),
 * a recent or saved location, a nearby airport, the airport picker or a contact; Done returns it
 * with the extras the booking screens read back for requests 1001, 1002 and 1003.
 */
public class PickupDropoffFragment extends Fragment implements CallbackTextWatcher.TextEntryListener {

    // Suggestions of the last lookup, published by PlaceAutocompleteAdapter
    public static ArrayList<JSONObject> cachedJsonResults = new ArrayList<JSONObject>();

    private View rootView = null;
    private AutoCompleteTextView addressField = null;
    private TextView locationText = null;
    private LinearLayout flightLayout = null;
    private Button airlineButton = null;
    private EditText flightNumberField = null;
    private EditText meetPointField = null;
    private EditText notesField = null;

    private LocationRecord location = null; // the location being edited, returned on Done
    private List<LocationRecord> recentLocations = new ArrayList<LocationRecord>();
    private List<LocationRecord> savedLocations = new ArrayList<LocationRecord>();
    private ListView recentList = null;
    private ListView savedList = null;
    private ListView airportList = null;

    private int mapType = 1100; // 1100 pickup, 1101 dropoff, 1003 stop
    private int screenType = 4000; // the host: 4000 booking, 4001 rate lookup, 4002 ride details
    private int stopId = -1;
    private boolean shuttleShare = false;
    private Calendar pickupDateTime = null;
    private String sessionToken = "";
    // Set when the address field was typed in and its text is not resolved yet
    private boolean addressChanged = false;

    // Postal address of a picked contact (request 1000)
    private MyMapActivity.TripDetailsCallback contactCallback = new MyMapActivity.TripDetailsCallback() {
        @Override
        public void onTripDetails(String id, String city, String street, String postalCode, String country, String state) {
            String text = LocationEntry.contactAddress(street, city, state, postalCode, country);
            addressField.setText(text, false);
            geocode(text, false);
        }
    };

    // Airport (request 2102) or airline (request 2103) from AirportsAirlinesActivity
    private MyMapActivity.PlaceCallback airportCallback = new MyMapActivity.PlaceCallback() {
        @Override
        public void onPlaceResolved(String name, String code, GeoPoint coordinate) {
            setLocation(LocationEntry.airport(name, code, coordinate));
        }

        @Override
        public void onRouteResolved(String airlineCode, String airlineName) {
            location.setAirlineCode(airlineCode);
            location.setTerminal(airlineName);
            airlineButton.setText(AppUtils.formatNameWithCode(airlineName, airlineCode));
        }
    };

    private RideServiceClient.ResultCallback recentCallback = response -> {
        if (getActivity() == null) return;
        if (response.getStatusCode() == 999 && response instanceof AlternateLocationsComponent
                && ((AlternateLocationsComponent) response).getAlternateLocations() != null) {
            recentLocations = ((AlternateLocationsComponent) response).getAlternateLocations();
            // The recent list shows each location as a Stop: airports with their Place, others by
            // their address
            List<Stop> stops = new ArrayList<Stop>();
            for (LocationRecord record : recentLocations) {
                Stop stop = new Stop();
                stop.name = describe(record);
                if (record.getGeoType() == 1) {
                    stop.place = new Place();
                    stop.place.setCode(record.getAirportCode());
                    stop.place.setName(record.getAirportName());
                }
                stops.add(stop);
            }
            recentList.setAdapter(new RecentLocationAdapter(getActivity(), stops, null));
        }
    };

    private RideServiceClient.ResultCallback savedCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if (getActivity() == null) return;
            if (response.getStatusCode() == 999 && response instanceof LocationListComponent
                    && ((LocationListComponent) response).getLocations() != null) {
                savedLocations = ((LocationListComponent) response).getLocations();
                savedList.setAdapter(new LocationAdapter(getActivity(), savedLocations, false));
            }
            // The recent locations are asked for once the saved ones are in
            SearchRequest request = new SearchRequest();
            request.setApiKey("2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E");
            request.setSessionToken(sessionToken);
            RideServiceClient.getInstance().fetchUserRecentLocations(getActivity(), recentCallback, request);
        }
    };

    /**
     * Geocodes a typed or picked address text; with returnAfter the result is handed back as soon
     * as the address is found.
     */
    private void geocode(String text, final boolean returnAfter) {
        new LocationEntry.GeocodeTask(this, missingLocationMessage()) {
            @Override
            void onFound(LocationRecord location) {
                setLocation(location);
                if (returnAfter) returnLocation();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text);
    }

    private int missingLocationMessage() {
        return mapType == 1100 ? R.string.enter_pickup_location : mapType == 1101 ? R.string.enter_dropoff_location : R.string.enter_stop_location;
    }

    private String describe(LocationRecord record) {
        if (record.getGeoType() == 1)
            return record.getAirportCode() + " - " + record.getAirportName();
        return AppUtils.formatFullAddress(record.getLandmarkName(), record.getBuildingNumber(), record.getStreetName(),
                record.getCity(), record.getStateProvince(), record.getPostalCode());
    }

    /**
     * Makes the given record the chosen location; the flight fields show for airports only.
     */
    private void setLocation(LocationRecord record) {
        location = record;
        addressChanged = false;
        locationText.setText(describe(record));
        flightLayout.setVisibility(record.getGeoType() == 1 ? View.VISIBLE : View.GONE);
        airlineButton.setText(AppUtils.isNullOrEmpty(record.getAirlineCode()) ? getString(R.string.choose_airline)
                : AppUtils.formatNameWithCode(record.getTerminal(), record.getAirlineCode()));
        flightNumberField.setText(record.getFlightNumber());
    }

    // Typing in the address field leaves its text to be resolved on Done
    @Override
    public void onTextEntered(EditText editText, String text) {
        addressChanged = true;
    }

    private void openAirportPicker(int pickerType, int requestCode) {
        Intent intent = new Intent(getActivity(), AirportsAirlinesActivity.class);
        intent.putExtra("TYPE_AIRPORTS_OR_AIRLINES", pickerType);
        intent.putExtra("TYPE_MAP", mapType);
        intent.putExtra("Shuttle/Share", shuttleShare);
        intent.putExtra("AIRPORT_CODE_ON_MAP", location.getAirportCode());
        intent.putExtra("AIRLINE_CODE_ON_MAP", location.getAirlineCode());
        getActivity().startActivityForResult(intent, requestCode);
    }

    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String typed = addressField.getText().toString().trim();
            if (addressChanged && !typed.isEmpty()) {
                geocode(typed, true);
            } else if (location.getGeoType() == -1) {
                AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(missingLocationMessage()), null);
            } else {
                returnLocation();
            }
        }
    };

    // Each host removes the stop numbered selectedStopNumber when its stop button is clicked
    private View.OnClickListener removeStopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppConstants.selectedStopNumber = stopId;
            (screenType == 4001 ? RateLookupFragment.refreshStopsButton
                    : screenType == 4002 ? RideEditFragment.refreshStopsButton : BookRideFragment.refreshStopsButton).performClick();
            getActivity().finish();
        }
    };

    /**
     * Hands the chosen location back under the keys BookRideActivity, MyRateActivity and
     * RideDetailsActivity read, and closes the screen.
     */
    private void returnLocation() {
        Intent result = new Intent();
        result.putExtra("TYPE_ADDRESS_ON_MAP", location.getGeoType());
        result.putExtra("LANDMARK_NAME_ON_MAP", location.getLandmarkName());
        result.putExtra("STREET_ON_MAP", location.getStreetName());
        result.putExtra("BUILDING_NUMBER_ON_MAP", location.getBuildingNumber());
        result.putExtra("CITY_ON_MAP", location.getCity());
        result.putExtra("STATE_ON_MAP", location.getStateProvince());
        result.putExtra("POSTAL_CODE_ON_MAP", location.getPostalCode());
        result.putExtra("AIRPORT_NAME_ON_MAP", location.getAirportName());
        result.putExtra("AIRPORT_CODE_ON_MAP", location.getAirportCode());
        result.putExtra("AIRLINE_CODE_ON_MAP", location.getAirlineCode());
        result.putExtra("AIRLINE_NAME_ON_MAP", location.getTerminal());
        result.putExtra("FLIGHT_NUMBER_ON_MAP", flightNumberField.getText().toString());
        result.putExtra("NOTES", notesField.getText().toString());
        result.putExtra("MEET_POINT", meetPointField.getText().toString());
        result.putExtra("COORDINATE", location.getCoordinate());
        result.putExtra("COUNTRY_CODE", location.getCountryCode());
        result.putExtra("STOP_ID", stopId);
        // A flight arriving at a pickup airport lands at the pickup time
        if (mapType == 1100 && location.getGeoType() == 1 && pickupDateTime != null)
            result.putExtra("FLIGHT_TIME_LOCAL", pickupDateTime.getTime());
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle extras = getActivity().getIntent().getExtras();
        mapType = extras.getInt("TYPE_MAP", 1100);
        // A new stop comes without STOP_ID; its host keeps the stop's number in selectedStopNumber
        stopId = extras.getInt("STOP_ID", AppConstants.selectedStopNumber);
        shuttleShare = extras.getBoolean("Shuttle/Share", false);
        screenType = extras.getInt("TYPE_SCREEN", 4000);
        if (mapType == 1003) rootView.findViewById(R.id.btnRemoveStop).setVisibility(View.VISIBLE);
        Serializable pickupTime = extras.getSerializable("PICKUP_DATE_TIME");
        if (pickupTime instanceof Calendar) pickupDateTime = (Calendar) pickupTime;
        getActivity().setTitle(mapType == 1100 ? R.string.pickup_location : mapType == 1101 ? R.string.dropoff_location : R.string.stop_location);

        // The location passed in is the one being edited
        LocationRecord passed = AppUtils.createEmptySavedAddress();
        passed.setGeoType(extras.getInt("TYPE_ADDRESS_ON_MAP", -1));
        passed.setLandmarkName(extras.getString("LANDMARK_NAME_ON_MAP", ""));
        passed.setStreetName(extras.getString("STREET_ON_MAP", ""));
        passed.setBuildingNumber(extras.getString("BUILDING_NUMBER_ON_MAP", ""));
        passed.setCity(extras.getString("CITY_ON_MAP", ""));
        passed.setStateProvince(extras.getString("STATE_ON_MAP", ""));
        passed.setPostalCode(extras.getString("POSTAL_CODE_ON_MAP", ""));
        passed.setAirportName(extras.getString("AIRPORT_NAME_ON_MAP", ""));
        passed.setAirportCode(extras.getString("AIRPORT_CODE_ON_MAP", ""));
        passed.setAirlineCode(extras.getString("AIRLINE_CODE_ON_MAP", ""));
        passed.setTerminal(extras.getString("AIRLINE_NAME_ON_MAP", ""));
        passed.setFlightNumber(extras.getString("FLIGHT_NUMBER_ON_MAP", ""));
        passed.setCountryCode(extras.getString("COUNTRY_CODE", ""));
        // A new stop is sent an empty string here instead of a coordinate
        if (extras.get("COORDINATE") instanceof GeoPoint) passed.setCoordinate((GeoPoint) extras.get("COORDINATE"));
        setLocation(passed);
        notesField.setText(extras.getString("NOTES", ""));
        meetPointField.setText(extras.getString("MEET_POINT", ""));

        // A copy, since the airport tasks refill AppUtils.allAirports in place
        airportList.setAdapter(new NearbyAirportAdapter(getActivity(), new ArrayList<Place>(AppUtils.allAirports)));

        sessionToken = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0)
                .getString("SESSION_TOKEN", "");
        RideServiceClient.getInstance().fetchUserLocations(getActivity(), savedCallback,
                "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E", sessionToken);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((PickupDropoffLocationActivity) getActivity()).setAddressCallback(contactCallback);
        ((PickupDropoffLocationActivity) getActivity()).setAirportCallback(airportCallback);

        rootView = inflater.inflate(R.layout.pickup_dropoff, null);
        addressField = (AutoCompleteTextView) rootView.findViewById(R.id.etAddress);
        addressField.setAdapter(new PlaceAutocompleteAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line));
        addressField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String description = addressField.getText().toString();
                try {
                    description = cachedJsonResults.get(position).getString("description");
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
                geocode(description, false);
            }
        });
        locationText = (TextView) rootView.findViewById(R.id.tvLocation);
        flightLayout = (LinearLayout) rootView.findViewById(R.id.llFlightDetails);
        airlineButton = (Button) rootView.findViewById(R.id.btnAirline);
        flightNumberField = (EditText) rootView.findViewById(R.id.etFlightNumber);
        meetPointField = (EditText) rootView.findViewById(R.id.etMeetPoint);
        notesField = (EditText) rootView.findViewById(R.id.etNotes);
        addressField.addTextChangedListener(new CallbackTextWatcher(addressField, this));

        rootView.findViewById(R.id.btnContacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivityForResult(new Intent(Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI), 1000);
            }
        });
        rootView.findViewById(R.id.btnAirport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAirportPicker(2100, 2102);
            }
        });
        airlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAirportPicker(2101, 2103);
            }
        });
        rootView.findViewById(R.id.btnDone).setOnClickListener(doneClickListener);
        rootView.findViewById(R.id.btnRemoveStop).setOnClickListener(removeStopClickListener);

        recentList = (ListView) rootView.findViewById(R.id.lvRecent);
        recentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setLocation(recentLocations.get(position));
            }
        });
        savedList = (ListView) rootView.findViewById(R.id.lvSaved);
        savedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setLocation(savedLocations.get(position));
            }
        });
        airportList = (ListView) rootView.findViewById(R.id.lvAirports);
        airportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Place airport = (Place) parent.getItemAtPosition(position);
                airportCallback.onPlaceResolved(airport.getName(), airport.getCode(), airport.getSchedule());
            }
        });
        return rootView;
    }

    @Override
    public String toString() {
        return "PickupDropoffFragment";
    }
}
