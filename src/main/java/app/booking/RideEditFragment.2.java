package app.booking;

import android.annotation.SuppressLint;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import app.ride.model.Driver;
import app.ride.model.GeoPoint;
import app.ride.model.LocationRecord;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.structs.Place;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.SessionManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class RideEditFragment extends Fragment {


    /**
     * Shared by every instance of this fragment because it is static; onStopUpdated indexes it
     * with stopIndex - 1, so it must hold an entry for each stop before a stop callback arrives.
     */
    private static List<LocationRecord> stops;
    private GoogleMap mapPrimary;
    private GoogleMap mapSecondary;

    private SessionManager session = null;
    private LocationRecord pickupStop = null;
    private LocationRecord dropoffStop = null;
    /**
     * Chooses which map receives new markers: mapSecondary while true, mapPrimary otherwise.
     * Markers added before a change stay on the map that drew them.
     */
    private boolean isOneWay = true;
    private LinearLayout bodyLayout = null;
    Marker pickupMarker;
    Marker endMarker;
    Marker dropoffMarker;
    com.google.android.gms.maps.model.h routeLine;
    public ArrayList<Driver> optionList = null;
    public LinearLayout authorizedWaitLayout = null;
    public ImageView addIcon = null;
    /**
     * Holds stop markers only. Because replacements are appended, position in this list need not
     * match the stop index once stops are edited out of order.
     */
    ArrayList<Marker> mapMarkers = new ArrayList<Marker>();
    TextView extraLabel;
    ArrayList<Object> extraItems = new ArrayList<Object>();
    // Status 3 means the account's own location, 0 a street address, anything else an airport.
    private MyMapActivity.BookingCallback tripListener = new MyMapActivity.BookingCallback() {
        @Override
        public void onDropoffUpdated(final int status, String landmarkName, String street, String buildingNumber, String city, String state, String postalCode
                , final String airport, String airportCode, String airlineCode, String terminal, String flightNumber,
                                     String addressLine3, String meetPointCode, GeoPoint coordinate, String countryCode, Date flightTime) {


            // Marker errors are logged and swallowed so that the stored dropoff record and its
            // label are still updated even when the map is not ready.
            try {
                // The previous dropoff marker is removed first, leaving at most one dropoff
                // marker; under status 3 it is removed and not redrawn.
                if (dropoffMarker != null)
                    dropoffMarker.d();
                if (status != 3) {
                    if (isOneWay)
                        dropoffMarker = mapSecondary.addMarker(new MarkerOptions().F("Dropoff").v(
                                AppUtils.getMarkerIcon(5001)).position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude())));
                    else
                        dropoffMarker = mapPrimary.addMarker(new MarkerOptions().F("Dropoff").v(
                                AppUtils.getMarkerIcon(5001)).position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude())));
                }
                // Refits the camera after every marker change so that a moved or removed marker
                // stays in view.
                zoomToFit();
            } catch (Exception e) {
                AppUtils.logException(e);
            }

            // Starts empty so setDropoffText always gets a non-null string.
            String location = "";
            if (status != 3) {
                // Only the country code write is guarded; a failure here is logged and the
                // remaining fields are still set.
                try {
                    dropoffStop.setCountryCode(countryCode);
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
                if (status == 0) {
                    dropoffStop.setGeoType(0);
                    dropoffStop.setLandmarkName(landmarkName);
                    dropoffStop.setStreetName(street);
                    dropoffStop.setBuildingNumber(buildingNumber);
                    dropoffStop.setCity(city);
                    dropoffStop.setStateProvince(state);
                    dropoffStop.setPostalCode(postalCode);
                    dropoffStop.setAddressLine3(addressLine3);
                    dropoffStop.setAirportName("");
                    dropoffStop.setAirportCode("");
                    dropoffStop.setAirlineCode("");
                    dropoffStop.setTerminal("");
                    dropoffStop.setFlightNumber("");
                    dropoffStop.setCoordinate(coordinate);
                    location = LocationRecord.formatAddress(dropoffStop.getLandmarkName(),
                            dropoffStop.getBuildingNumber(), dropoffStop.getStreetName(), dropoffStop.getCity(), dropoffStop.getStateProvince(), dropoffStop.getPostalCode());
                } else {
                    dropoffStop.setGeoType(1);
                    dropoffStop.setAirportName(airport);
                    dropoffStop.setAirportCode(airportCode);
                    dropoffStop.setAirlineCode(airlineCode);
                    dropoffStop.setTerminal(terminal);
                    dropoffStop.setFlightNumber(flightNumber);
                    dropoffStop.setAddressLine3(addressLine3);
                    dropoffStop.setStreetName("");
                    dropoffStop.setBuildingNumber("");
                    dropoffStop.setMeetPointCode(meetPointCode);
                    dropoffStop.setCoordinate(coordinate);
                    dropoffStop.setFlightTime(flightTime);
                    location = Place.buildDisplayName(n(), dropoffStop.getAirportName(), dropoffStop.getAirportCode(),
                            dropoffStop.getAirlineCode(), dropoffStop.getTerminal(), dropoffStop.getFlightNumber());
                }
            } else {
                dropoffStop.setGeoType(3);
                location = session.getAccount().getAddress();
            }


            setDropoffText(location);
        }

        @Override
        public void onPickupUpdated(final int status, String landmarkName, String street, String buildingNumber,
                                    String city, String state, String postalCode, String airport, String airportCode,
                                    String airlineCode, String terminal, String flightNumber, String addressLine3,
                                    String meetPointCode, GeoPoint coordinate, String countryCode, Date flightTime) {

            // Pickup has no status 3 branch: every update draws a marker and every non-zero status
            // is stored as an airport.
            try {
                // Removing the old pickup marker before adding the new one keeps a single pickup
                // marker on the map.
                if (pickupMarker != null)
                    pickupMarker.d();

                if (isOneWay)
                    pickupMarker = mapSecondary.addMarker(new MarkerOptions().F("Pickup").v(
                            AppUtils.getMarkerIcon(5000)).position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude())));
                else
                    pickupMarker = mapPrimary.addMarker(new MarkerOptions().F("Pickup").v(
                            AppUtils.getMarkerIcon(5000)).position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude())));

                zoomToFit();
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            String location = "";
            try {
                pickupStop.setCountryCode(countryCode);
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            // Status 0 fills the street fields and clears the airport ones; everything else fills
            // the airport fields and clears street name and building number, while landmark, city,
            // state and postal code keep earlier values.
            if (status == 0) {
                pickupStop.setGeoType(0);
                pickupStop.setLandmarkName(landmarkName);
                pickupStop.setStreetName(street);
                pickupStop.setBuildingNumber(buildingNumber);
                pickupStop.setCity(city);
                pickupStop.setStateProvince(state);
                pickupStop.setPostalCode(postalCode);
                pickupStop.setAddressLine3(addressLine3);
                pickupStop.setAirportName("");
                pickupStop.setAirportCode("");
                pickupStop.setAirlineCode("");
                pickupStop.setTerminal("");
                pickupStop.setFlightNumber("");
                pickupStop.setCoordinate(coordinate);
                location = LocationRecord.formatAddress(pickupStop.getLandmarkName(), pickupStop.getBuildingNumber(),
                        pickupStop.getStreetName(), pickupStop.getCity(), pickupStop.getStateProvince(), pickupStop.getPostalCode());
            } else {
                pickupStop.setGeoType(1);
                pickupStop.setAirportName(airport);
                pickupStop.setAirportCode(airportCode);
                pickupStop.setAirlineCode(airlineCode);
                pickupStop.setFlightNumber(flightNumber);
                pickupStop.setTerminal(terminal);
                pickupStop.setAddressLine3(addressLine3);
                pickupStop.setStreetName("");
                pickupStop.setBuildingNumber("");
                pickupStop.setMeetPointCode(meetPointCode);
                pickupStop.setCoordinate(coordinate);
                pickupStop.setFlightTime(flightTime);
                location = Place.buildDisplayName(n(), pickupStop.getAirportName(), pickupStop.getAirportCode(),
                        pickupStop.getAirlineCode(), pickupStop.getTerminal(), pickupStop.getFlightNumber());
            }

            setPickupText(location);
        }


        @Override
        public void onStopUpdated(final int status, String landmarkName, String street, String buildingNumber,
                                  String city, String state, String postalCode, String airport, String airportCode,
                                  String airlineCode, String terminal, String flightNumber, final int stopIndex,
                                  String addressLine3, String meetPointCode, GeoPoint coordinate, String countryCode) {
            // stopIndex arrives one-based; index is the zero-based slot in stops, so stop 1 maps
            // to stops.get(0). The same zero-based number becomes the marker title and snippet, so
            // stop 1 is titled "Stop 0".
            final int index = stopIndex - 1;
            try {
                // Only removes an existing marker when the list is long enough, so the first edit
                // of a stop does nothing here. After the removal the new marker is appended at the
                // end, not reinserted at index; editing stop 1 of three moves its marker to the
                // last slot.
                if (mapMarkers.size() > index && mapMarkers.get(index) != null) {
                    mapMarkers.get(index).d();
                    mapMarkers.remove(index);
                }
                // Status 3 places no marker for the stop, so after that call the old marker is
                // gone and nothing replaces it.
                if (status != 3) {
                    if (isOneWay)
                        mapMarkers.add(mapSecondary.addMarker(new MarkerOptions().E(
                                String.valueOf(index)).v(AppUtils.getMarkerIcon(5004)).F("Stop " + index).position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()))));
                    else
                        mapMarkers.add(mapPrimary.addMarker(new MarkerOptions().E(String.valueOf(index)).v(AppUtils.getMarkerIcon(5004)).F("Stop " + index).position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()))));
                }
                zoomToFit();
            } catch (Exception e) {
                AppUtils.logException(e);
            }

            String location = "";
            // Status 3 skips the country code and field updates and keeps the stop's previous
            // address fields; only the geo type changes and the account address is shown.
            if (status != 3) {
                try {
                    stops.get(index).setCountryCode(countryCode);
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
                // Setting a street address blanks the airport fields so a stop never holds both
                // kinds of data at once; the airport branch below blanks street and building
                // number for the same reason.
                if (status == 0) {
                    stops.get(index).setGeoType(0);
                    stops.get(index).setLandmarkName(landmarkName);
                    stops.get(index).setStreetName(street);
                    stops.get(index).setBuildingNumber(buildingNumber);
                    stops.get(index).setCity(city);
                    stops.get(index).setStateProvince(state);
                    stops.get(index).setPostalCode(postalCode);
                    stops.get(index).setAddressLine3(addressLine3);
                    stops.get(index).setCoordinate(coordinate);
                    stops.get(index).setAirportName("");
                    stops.get(index).setAirportCode("");
                    stops.get(index).setAirlineCode("");
                    stops.get(index).setTerminal("");
                    stops.get(index).setFlightNumber("");
                    location = LocationRecord.formatAddress(stops.get(index).getLandmarkName(),
                            stops.get(index).getBuildingNumber(), stops.get(index).getStreetName(), stops.get(index).getCity(), stops.get(index).getStateProvince(), stops.get(index).getPostalCode());
                } else {
                    stops.get(index).setGeoType(1);
                    stops.get(index).setAirportName(airport);
                    stops.get(index).setAirportCode(airportCode);
                    stops.get(index).setAirlineCode(airlineCode);
                    stops.get(index).setTerminal(terminal);
                    stops.get(index).setFlightNumber(flightNumber);
                    stops.get(index).setAddressLine3(addressLine3);
                    stops.get(index).setMeetPointCode(meetPointCode);
                    stops.get(index).setCoordinate(coordinate);
                    stops.get(index).setStreetName("");
                    stops.get(index).setBuildingNumber("");
                    location = Place.buildDisplayName(n(), stops.get(index).getAirportName(), stops.get(index).getAirportCode(),
                            stops.get(index).getAirlineCode(), stops.get(index).getTerminal(), stops.get(index).getFlightNumber());
                }
            } else {
                stops.get(index).setGeoType(3);
                location = session.getAccount().getAddress();
            }


            setStopText(location, index);
        }

    };

}
