package app.booking;

import android.app.Activity;
import android.location.Address;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import app.ride.model.GeoPoint;
import app.ride.model.LocationRecord;

import com.tornelix.gw.utils.AppUtils;

import java.util.List;

/**
 * What EditLocationFragment and PickupDropoffFragment share when a location is entered: the text
 * of a picked contact's postal address, an airport picked in AirportsAirlinesActivity, and the
 * geocoding of an address text.
 */
final class LocationEntry {

    private LocationEntry() {
    }

    /**
     * The parts of a contact's postal address joined by ", ", empty parts left out.
     */
    static String contactAddress(String street, String city, String state, String postalCode, String country) {
        String text = "";
        for (String part : new String[]{street, city, state, postalCode, country})
            if (part != null && !part.isEmpty()) text += (text.isEmpty() ? "" : ", ") + part;
        return text;
    }

    static LocationRecord airport(String name, String code, GeoPoint coordinate) {
        LocationRecord airport = AppUtils.createEmptySavedAddress();
        airport.setGeoType(1);
        airport.setAirportName(name);
        airport.setAirportCode(code);
        airport.setCoordinate(coordinate);
        return airport;
    }

    /**
     * Geocodes the address text it is executed with. The first address found goes to onFound as a
     * location; when none is found the fragment's screen shows missingMessage.
     */
    abstract static class GeocodeTask extends AsyncTask<String, Void, List<Address>> {
        private final Fragment fragment;
        private final int missingMessage;

        GeocodeTask(Fragment fragment, int missingMessage) {
            this.fragment = fragment;
            this.missingMessage = missingMessage;
        }

        abstract void onFound(LocationRecord location);

        @Override
        protected List<Address> doInBackground(String... params) {
            return AppUtils.geocodeAddresses(0d, 0d, params[0], 1);
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            Activity activity = fragment.getActivity();
            if (activity == null) return;
            if (addresses == null || addresses.isEmpty()) {
                AppUtils.showMessageDialog(activity, activity.getTitle().toString(), activity.getString(missingMessage), null);
                return;
            }
            LocationRecord found = AppUtils.createEmptySavedAddress();
            AppUtils.fillLocationFromAddress(found, addresses.get(0));
            onFound(found);
        }
    }
}
