package app.booking;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapters.CallbackTextWatcher;
import app.adapters.PlaceAutocompleteAdapter;
import app.ride.model.ApiResponse;
import app.ride.model.GeoPoint;
import app.ride.model.LocationRecord;
import app.ride.model.Passenger;

import com.tornelix.gw.activity.AirportsAirlinesActivity;
import com.tornelix.gw.activity.EditLocationActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.mylimo.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Adds or edits one favorite location: its label and an address (typed with Google suggestions,
 * or from a contact) or an airport. Save sends it with UpdateUserLocation3 under the label it had.
 */
public class EditLocationFragment extends Fragment implements CallbackTextWatcher.TextEntryListener {

    // Suggestions of the last lookup, published by PlaceAutocompleteAdapter
    public static ArrayList<JSONObject> autocompleteResults = new ArrayList<JSONObject>();

    private View rootView = null;
    private EditText labelField = null;
    private AutoCompleteTextView addressField = null;
    private TextView locationText = null;
    private LocationRecord location = null; // the location as it will be saved
    private String oldLabel = ""; // the label the location had, empty for a new one
    private String sessionToken = "";
    // Set when the address field was typed in and its text is not resolved yet
    private boolean addressChanged = false;

    // Postal address of a picked contact (request 1000)
    private MyMapActivity.TripDetailsCallback contactListener = new MyMapActivity.TripDetailsCallback() {
        @Override
        public void onTripDetails(String id, String city, String street, String postalCode, String country, String state) {
            String text = LocationEntry.contactAddress(street, city, state, postalCode, country);
            addressField.setText(text, false);
            geocode(text, false);
        }
    };

    // Airport chosen in AirportsAirlinesActivity (request 2102)
    private MyMapActivity.PlaceCallback airportListener = new MyMapActivity.PlaceCallback() {
        @Override
        public void onPlaceResolved(String name, String code, GeoPoint coordinate) {
            setLocation(LocationEntry.airport(name, code, coordinate));
        }

        @Override
        public void onRouteResolved(String airlineCode, String airlineName) {
        }
    };

    /**
     * Geocodes a typed or picked address text; with saveAfter the location is saved once found.
     */
    private void geocode(String text, final boolean saveAfter) {
        new LocationEntry.GeocodeTask(this, R.string.enter_location) {
            @Override
            void onFound(LocationRecord location) {
                setLocation(location);
                if (saveAfter) saveLocation();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text);
    }

    private void setLocation(LocationRecord record) {
        location = record;
        addressChanged = false;
        if (record.getGeoType() == 1)
            locationText.setText(record.getAirportCode() + " - " + record.getAirportName());
        else
            locationText.setText(AppUtils.formatFullAddress(record.getLandmarkName(), record.getBuildingNumber(),
                    record.getStreetName(), record.getCity(), record.getStateProvince(), record.getPostalCode()));
    }

    private RideServiceClient.ResultCallback saveCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if (getActivity() == null) return;
            if (response.getStatusCode() == 999) {
                Intent result = new Intent();
                result.putExtra("update_data", true);
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
            } else {
                AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), response.getMessage(), null);
            }
        }
    };

    private void saveLocation() {
        String label = labelField.getText().toString().trim();
        if (label.isEmpty()) {
            AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_location_label), null);
            return;
        }
        String typed = addressField.getText().toString().trim();
        if (addressChanged && !typed.isEmpty()) {
            geocode(typed, true);
            return;
        }
        if (location.getGeoType() == -1) {
            AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_location), null);
            return;
        }
        location.setLocationLabel(label);
        Passenger request = new Passenger();
        request.setName("2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E");
        request.setPhone(sessionToken);
        request.setEmail(oldLabel);
        request.setAddress(location);
        RideServiceClient.getInstance().updateUserLocation(getActivity(), saveCallback, request,
                "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E", sessionToken);
    }

    // Typing in the address field leaves its text to be resolved on Save
    @Override
    public void onTextEntered(EditText editText, String text) {
        addressChanged = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        sessionToken = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0)
                .getString("SESSION_TOKEN", "");

        // FavoriteLocationsFragment passes the location to edit; a new one starts empty
        LocationRecord passed = (LocationRecord) getActivity().getIntent().getSerializableExtra("LOCATION");
        if (passed != null) {
            oldLabel = passed.getLocationLabel();
            labelField.setText(oldLabel);
            setLocation(passed);
            getActivity().setTitle(R.string.edit_location);
        } else {
            setLocation(AppUtils.createEmptySavedAddress());
            getActivity().setTitle(R.string.add_location);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            saveLocation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((EditLocationActivity) getActivity()).setPlaceListener(contactListener);
        ((EditLocationActivity) getActivity()).setLocationListener(airportListener);

        rootView = inflater.inflate(R.layout.edit_location, null);
        labelField = (EditText) rootView.findViewById(R.id.etLabel);
        locationText = (TextView) rootView.findViewById(R.id.tvLocation);
        addressField = (AutoCompleteTextView) rootView.findViewById(R.id.etAddress);
        addressField.setAdapter(new PlaceAutocompleteAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line));
        addressField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String description = addressField.getText().toString();
                try {
                    description = autocompleteResults.get(position).getString("description");
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
                geocode(description, false);
            }
        });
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
                Intent intent = new Intent(getActivity(), AirportsAirlinesActivity.class);
                intent.putExtra("TYPE_AIRPORTS_OR_AIRLINES", 2100);
                intent.putExtra("TYPE_MAP", 1102);
                intent.putExtra("AIRPORT_CODE_ON_MAP", location.getAirportCode());
                getActivity().startActivityForResult(intent, 2102);
            }
        });
        return rootView;
    }

    @Override
    public String toString() {
        return "EditLocationFragment";
    }
}
