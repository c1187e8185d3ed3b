/*
 * Runs a fare lookup screen: a map with pickup, dropoff, stop and route markers above rows where
 * the user picks places, a vehicle and a trip type. Tapping a row opens a picker activity through
 * the host activity, and the picked place comes back through callbacks registered on that host,
 * which fill a LocationRecord, move its marker and set its row text. Setting a text calls
 * refreshRate, which builds a request from the shared fields and hands it to RideServiceClient;
 * rateCallback then writes the price into the rate views. Each marker change also refits the
 * camera and downloads a route, whose parsed distance and duration are stored for the next
 * request. onCreateView must run before onActivityCreated, and the map arrives asynchronously in
 * onMapReady.
 */
package app.booking;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.config.AppConstants;
import app.ride.model.ApiResponse;
import app.ride.model.Booking;
import app.ride.model.GeoPoint;
import app.ride.model.LineItem;
import app.ride.model.LocationRecord;
import app.ride.model.Record;
import app.ride.model.Reservation;
import app.ride.model.ServiceOption;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.MyRateActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.gw.structs.Place;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.RouteParser;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback because onCreateView passes this fragment to getMapAsync, so
 * onMapReady is called once the child map fragment has a GoogleMap.
 */
public class RateLookupFragment extends Fragment
		implements OnMapReadyCallback {

	/**
	 * Read from shared preferences in onActivityCreated and sent as the request description by
	 * buildRateRequest; stays empty if no token is stored.
	 */
	private String sessionToken = "";
	/**
	 * Passed to AppUtils.clearAirportData just before each call to getRates in refreshRate.
	 */
	private ArrayList<Record> pendingRequests = null;
	private View rootView = null;
	private SessionManager userSettings = null;

	/**
	 * Vehicle type records from SessionManager; AppUtils.getCodeForName looks up vehicleId in this
	 * list to get the text shown in the vehicle row.
	 */
	private ArrayList<Record> vehicleTypes = null;
	private Button bookRideButton = null;
	private LocationRecord pickupLocation = null;
	private LocationRecord dropoffLocation = null;
	/**
	 * Starts as the default vehicle id from settings and is replaced in onSave; validateRateInputs
	 * rejects an empty id, and buildRateRequest sends it unless shuttleShare is on.
	 */
	private String vehicleId = null;
	private LinearLayout vehicleTypeLayout = null;
	private TextView vehicleTypeText = null;
	private TextView shuttleShareText = null;
	private LinearLayout pickupLayout = null;
	private TextView pickupText = null;
	private TextView pointToPointText = null;
	private LinearLayout dropoffLayout = null;
	private TextView dropoffText = null;
	/**
	 * Id of the last tapped row or button; openLocationPicker compares it with the pickup, dropoff
	 * and add-stop ids, and any other value is read as a 1-based stop number.
	 */
	private int selectedViewId = 0;
	/**
	 * Intermediate stops in trip order; a stop numbered n on screen is at index n - 1 here, and
	 * stopTexts and stopMarkers use the same index.
	 */
	private List<LocationRecord> stops = null;
	/**
	 * Address text view of each stop row, in the same order as stops; setStopText writes into it
	 * by index, and removeLastStop clears it before addStopViews refills it.
	 */
	private ArrayList<TextView> stopTexts = null;
	/**
	 * Number of stops added through addStopClick; used as the new row's ids and "Stop #" label and
	 * lowered by removeLastStop.
	 */
	private int stopCount = 0;
	private ImageView addStopButton = null;
	private LinearLayout ratesLayout = null;
	/**
	 * Replaced by an empty Booking in onCreateView and then by the company settings in
	 * onActivityCreated; supplies the trip type name and code, the total stops check and the
	 * directions URL settings.
	 */
	Booking rateConfig = null;
	/**
	 * True while the hourly trip type is chosen; it changes the request only in price display mode
	 * 3, and also changes the summary line and which rate rows the callback shows.
	 */
	private boolean hourlyMode = false;
	private TextView rideDescriptionText = null;
	private RelativeLayout ratePerHourLayout = null;
	private TextView ratePerHourText = null;
	private RelativeLayout minimumTimeLayout = null;
	private TextView minimumTimeText = null;
	private TextView rateText = null;
	private TextView rateTitleText = null;
	private TextView disclaimerText = null;
	/**
	 * Stop markers indexed like stops; a slot holds null until that stop has been placed on the
	 * map.
	 */
	ArrayList<Marker> stopMarkers = new ArrayList<>();
	/**
	 * Chosen hourly duration as "H:MM", written only by the popup's OK button; empty until then,
	 * and every parser of it treats empty as zero.
	 */
	String hourlyTime = "";
	public LinearLayout tripTypeLayout = null;
	/**
	 * Opens the trip type popup anchored at the tapped row without changing hourlyMode, so the
	 * popup opens on the mode already chosen.
	 */
	private View.OnClickListener tripTypeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openHourlyPopup(v);
		}
	};
	private RideServiceClient rateService = null;
	LinearLayout pointToPointLayout;
	RadioButton pointToPointRadio;
	LinearLayout hourlyLayout;
	TextView hourlyText;
	RadioButton hourlyRadio;
	View popupMask;
	LinearLayout menuLogoLayout;
	private ImageView menuLogo;
	/**
	 * Set true by checkLocationPermission when the permission is already granted and rewritten by
	 * onRequestPermissionsResult; requestCurrentLocation does nothing while it is false.
	 */
	boolean hasLocationPermission = false;


	Location currentLocation;
	private GoogleMap map;
	Marker pickupMarker;
	FusedLocationProviderClient locationClient;
	Marker currentLocationMarker;
	Marker dropoffMarker;
	/**
	 * Label marker drawn at the middle of the route by ParserTask; fitMapBounds includes it in the
	 * camera bounds like the place markers.
	 */
	Marker routeOverlayMarker;
	Polyline polyline;
	private DrawerLayout drawerLayout;


	/**
	 * Switches both radios and hourlyMode to hourly before opening the popup, so the popup's own
	 * hourly row is clicked on open and its pickers are shown.
	 */
	private View.OnClickListener hourlyClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pointToPointRadio.setChecked(false);
			hourlyRadio.setChecked(true);
			hourlyMode = true;
			openHourlyPopup(v);
		}
	};

	/**
	 * Adds one empty stop record, builds a row for it, inserts the row under the pickup row and
	 * the earlier stops, and opens the picker for it.
	 */
	private View.OnClickListener addStopClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tapped view is the add-stop image, so openLocationPicker takes its add-stop
			// branch and sends blank fields for the new, empty stop.
			selectedViewId = v.getId();
			stopCount++;
			stops.add(AppUtils.createEmptySavedAddress());

			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			parms.setMargins(0, 1, 0, 0);

			LinearLayout stopLayout = new LinearLayout(getActivity());
			stopLayout.setLayoutParams(parms);
			stopLayout
					.setBackgroundResource(R.drawable.white_button_press);
			stopLayout.setOrientation(LinearLayout.HORIZONTAL);
			// The row, its inner layout, both texts and the arrow all take the new 1-based stop
			// number as their id; stopClick reads the row's id as the stop number.
			stopLayout.setId(stopCount);
			stopLayout.setPadding(0, 6, 0, 6);
			stopLayout.setBaselineAligned(true);
			stopLayout.setOnClickListener(stopClick);

			LinearLayout.LayoutParams innerParms = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			innerParms.weight = 1;

			LinearLayout textsLayout = new LinearLayout(getActivity());
			textsLayout.setLayoutParams(innerParms);
			textsLayout.setOrientation(LinearLayout.VERTICAL);
			textsLayout.setId(stopCount);

			LinearLayout.LayoutParams innerParms2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			innerParms2.setMargins(5, 4, 16, 0);

			TextView text1 = new TextView(getActivity());
			text1.setLayoutParams(innerParms2);
			text1.setGravity(Gravity.CENTER_VERTICAL);
			// The label uses the new count, so the third stop added reads "Stop #3".
			text1.setText("Stop #" + stopCount);
			text1.setTextAppearance(getActivity(), R.style.StopStyle);
			text1.setTextColor(Color.parseColor("#333333"));
			text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(R.dimen.default_text_size));
			text1.setId(stopCount);

			textsLayout.addView(text1);

			TextView text2 = new TextView(getActivity());
			text2.setLayoutParams(innerParms2);
			text2.setGravity(Gravity.CENTER_VERTICAL);
			text2.setTextColor(getResources().getColor(R.color.purple));
			text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(R.dimen.text_size_location_data));
			text2.setId(stopCount);

			textsLayout.addView(text2);

			innerParms = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			innerParms.gravity = Gravity.CENTER_VERTICAL;
			innerParms.weight = 0;

			ImageView imgView = new ImageView(getActivity());
			imgView.setLayoutParams(innerParms);
			// The arrow's right padding in pixels is 45 on large screens, 23 on extra large
			// screens and 68 on all others.
			imgView.setPadding(
					0,
					7,
					(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ? 45
							: (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ? 23
							: 68, 7);
			imgView.setImageResource(R.drawable.arrow);
			imgView.setId(stopCount);

			imgView.setBaselineAlignBottom(true);

			stopLayout.addView(textsLayout);
			stopLayout.addView(imgView);

			// The selected stop number points at the new stop, so the picker result and a later
			// remove both refer to it.
			AppConstants.selectedStopNumber = stopCount;

			// Appending here keeps the new text at the same index as the new record in stops,
			// which setStopText and updateStopRates rely on.
			stopTexts.add(text2);
			// The row goes stopCount places after the pickup row; with pickup at child 2, the
			// first stop lands at child 3 and the second at child 4, ahead of the dropoff row.
			ratesLayout.addView(stopLayout,
					ratesLayout.indexOfChild(pickupLayout) + stopCount);
			// With location services off, a dialog first offers the system location settings; the
			// first listener opens that screen and the second opens the picker anyway.
			if (AppUtils.isLocationDisabled(getActivity())) {
				AppUtils.showOkCancelDialog(
						getActivity(),
						getString(R.string.confirm_about_location_settings),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
											int which) {
								getActivity().startActivity(new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS));

							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
											int which) {
								openLocationPicker(selectedViewId);
							}
						});
			} else
				openLocationPicker(selectedViewId);
		}
	};

	/**
	 * A stop row's id is its 1-based stop number, which becomes the selected stop number before
	 * the picker opens, so openLocationPicker reads that stop's record at index id - 1.
	 */
	private View.OnClickListener stopClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectedViewId = v.getId();
			AppConstants.selectedStopNumber = selectedViewId;
			if (AppUtils.isLocationDisabled(getActivity())) {
				AppUtils.showOkCancelDialog(
						getActivity(),
						getString(R.string.confirm_about_location_settings),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
											int which) {
								getActivity().startActivity(new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS));

							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
											int which) {
								openLocationPicker(selectedViewId);
							}
						});
			} else
				openLocationPicker(selectedViewId);
		}
	};

	/**
	 * The order matters: removeLastStop clears stopTexts and the stop rows, addStopViews rebuilds
	 * one row and text per remaining stop, and only then can updateStopRates write each stop's
	 * text by index.
	 */
	public View.OnClickListener refreshStopsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			removeLastStop();
			addStopViews();
			updateStopRates();
		}
	};

	/**
	 * Shared by the pickup and dropoff rows; the tapped row's id decides which branch of
	 * openLocationPicker runs.
	 */
	private View.OnClickListener locationFieldClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			selectedViewId = view.getId();

			if (AppUtils.isLocationDisabled(getActivity())) {
				AppUtils.showOkCancelDialog(
						getActivity(),
						getString(R.string.confirm_about_location_settings),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
											int which) {
								getActivity().startActivity(new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS));

							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
											int which) {
								openLocationPicker(selectedViewId);
							}
						});
			} else
				openLocationPicker(selectedViewId);
		}
	};


	/**
	 * Hands the pickup and dropoff records, their shown texts, the vehicle text and the passenger
	 * counts to the booking screen, then finishes the host activity so this screen is closed
	 * behind it.
	 */
	private View.OnClickListener bookRideClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent bookRideIntent = new Intent(getActivity(),
					BookRideActivity.class);
			Bundle b = new Bundle();
			b.putSerializable("pickupLocation", pickupLocation);
			b.putSerializable("dropoffLocation", dropoffLocation);
			bookRideIntent.putExtras(b);

			bookRideIntent.putExtra("addressString", pickupText.getText()
					.toString());
			bookRideIntent.putExtra("addressDropoffString", dropoffText
					.getText().toString());
			bookRideIntent.putExtra("vehicleType", vehicleTypeText.getText()
					.toString());
			bookRideIntent.putExtra("Shuttle/Share", shuttleShare);
			bookRideIntent.putExtra("ADULTS", adults);
			bookRideIntent.putExtra("CHILDREN", children);
			bookRideIntent.putExtra("BAGS", bags);

			startActivity(bookRideIntent);
			getActivity().finish();

		}

	};

	/**
	 * Registered on the host activity in onActivityCreated; in this code onBookingUpdated fills
	 * the pickup, onBookingConfirmed fills the dropoff and onBookingCancelled fills a stop, so go
	 * by the body and not the method name.
	 */
	private MyMapActivity.BookingCallback pickupDropoffCallback = new MyMapActivity.BookingCallback() {
		@Override
		public void onBookingConfirmed(int type, String placeName, String street, String buildingNumber, String city, String state, String postalCode, String airportName, String airportCode, String airlineCode, String airlineName, String flightNumber, String description, String meetPoint, GeoPoint currentLocation, String countryCode, Date flightTime) {

			// Placing the marker has its own try block, so a failure here, such as a null map
			// before onMapReady, is logged and the record and text below are still updated.
			try {
				if (dropoffMarker != null)
					dropoffMarker.remove();
				dropoffMarker = map
						.addMarker(new MarkerOptions()
								.title("Dropoff")
								.icon(AppUtils
										.getMarkerIcon(5001))
								.position(new LatLng(currentLocation.getLatitude(), currentLocation
										.getLongitude())));
				fitMapBounds();
			} catch (Exception e) {
				AppUtils.logError(e);
			}

			try {
				dropoffLocation.setCountryCode(countryCode);
			} catch (Exception e) {
				AppUtils.logError(e);
			}

			String m_dropoffAddress = "";
			// Type 0 fills the street address fields and sets geo type 0; any other type fills the
			// airport fields and sets geo type 1, which later decides how the text is built.
			if (type == 0) {
				dropoffLocation.setGeoType(0);
				dropoffLocation.setLandmarkName(placeName);
				dropoffLocation.setStreetName(street);
				dropoffLocation.setBuildingNumber(buildingNumber);
				dropoffLocation.setCity(city);
				dropoffLocation.setStateProvince(state);
				dropoffLocation.setPostalCode(postalCode);
				dropoffLocation.setAddressLine3(description);
				dropoffLocation.setCoordinate(currentLocation);

				m_dropoffAddress = LocationRecord.formatAddress(
						dropoffLocation.getLandmarkName(), dropoffLocation.getBuildingNumber(),
						dropoffLocation.getStreetName(), dropoffLocation.getCity(),
						dropoffLocation.getStateProvince(), dropoffLocation.getPostalCode());
			} else {
				dropoffLocation.setGeoType(1);
				dropoffLocation.setAirportName(airportName);
				dropoffLocation.setAirportCode(airportCode);
				dropoffLocation.setAirlineCode(airlineCode);
				dropoffLocation.setTerminal(airlineName);
				dropoffLocation.setFlightNumber(flightNumber);
				dropoffLocation.setAddressLine3(description);
				dropoffLocation.setMeetPointCode(meetPoint);
				dropoffLocation.setCoordinate(currentLocation);
				dropoffLocation.setFlightTime(flightTime);

				m_dropoffAddress = Place.buildDisplayName(getActivity(),
						dropoffLocation.getAirportName(), dropoffLocation.getAirportCode(),
						dropoffLocation.getAirlineCode(), dropoffLocation.getTerminal(),
						dropoffLocation.getFlightNumber());
			}
			// setDropoffText shows the address and asks for a new rate only if the pickup row
			// already holds text.
			setDropoffText(m_dropoffAddress);

		}

		@Override
		public void onBookingUpdated(int type, String placeName, String street, String buildingNumber, String city, String state, String postalCode, String airportName, String airportCode, String airlineCode, String airlineName, String flightNumber, String description, String meetPoint, GeoPoint currentLocation, String countryCode, Date flightTime) {


			try {
				if (pickupMarker != null)
					pickupMarker.remove();
				pickupMarker = map
						.addMarker(new MarkerOptions()
								.title("Pickup")
								.icon(AppUtils
										.getMarkerIcon(5000))
								.position(new LatLng(currentLocation.getLatitude(), currentLocation
										.getLongitude())));
				fitMapBounds();
			} catch (Exception e) {
				AppUtils.logError(e);
			}

			try {
				pickupLocation.setCountryCode(countryCode);
			} catch (Exception e) {
				AppUtils.logError(e);
			}

			String m_pickupAddress = "";
			if (type == 0) {
				pickupLocation.setGeoType(0);
				pickupLocation.setLandmarkName(placeName);
				pickupLocation.setStreetName(street);
				pickupLocation.setBuildingNumber(buildingNumber);
				pickupLocation.setCity(city);
				pickupLocation.setStateProvince(state);
				pickupLocation.setPostalCode(postalCode);
				pickupLocation.setAddressLine3(description);
				pickupLocation.setCoordinate(currentLocation);

				m_pickupAddress = LocationRecord.formatAddress(
						pickupLocation.getLandmarkName(), pickupLocation.getBuildingNumber(),
						pickupLocation.getStreetName(), pickupLocation.getCity(),
						pickupLocation.getStateProvince(), pickupLocation.getPostalCode());
			} else {
				pickupLocation.setGeoType(1);
				pickupLocation.setAirportName(airportName);
				pickupLocation.setAirportCode(airportCode);
				pickupLocation.setAirlineCode(airlineCode);
				pickupLocation.setTerminal(airlineName);
				pickupLocation.setFlightNumber(flightNumber);
				pickupLocation.setAddressLine3(description);
				pickupLocation.setMeetPointCode(meetPoint);
				pickupLocation.setCoordinate(currentLocation);
				pickupLocation.setFlightTime(flightTime);

				m_pickupAddress = Place.buildDisplayName(getActivity(),
						pickupLocation.getAirportName(), pickupLocation.getAirportCode(),
						pickupLocation.getAirlineCode(), pickupLocation.getTerminal(),
						pickupLocation.getFlightNumber());
			}
			setPickupText(m_pickupAddress);
		}

		@Override
		public void onBookingCancelled(int type, String placeName, String street, String buildingNumber, String city, String state, String postalCode, String airportName, String airportCode, String airlineCode, String airlineName, String flightNumber, int stopId, String description, String meetPoint, GeoPoint currentLocation, String countryCode) {

			// The incoming stop number is 1-based and becomes the 0-based index used for stops,
			// stopMarkers and stopTexts, so Stop #2 is index 1.
			stopId--;

			try {
				// An existing marker for this stop is removed first, so a stop that is picked
				// again keeps only one marker on the map. The new marker takes the stop's index;
				// earlier stops that have no marker yet hold null there.
				if (stopMarkers.size() > stopId && stopMarkers.get(stopId) != null) {
					stopMarkers.get(stopId).remove();
				}
				while (stopMarkers.size() <= stopId) stopMarkers.add(null);
				stopMarkers
						.set(stopId, map
								.addMarker(new MarkerOptions()
										.snippet(String.valueOf(stopId))
										.icon(AppUtils.getMarkerIcon(5004))
										.title("Stop " + stopId)
										.position(new LatLng(currentLocation.getLatitude(),
												currentLocation.getLongitude()))));
				fitMapBounds();
			} catch (Exception e) {
				AppUtils.logError(e);
			}

			try {
				stops.get(stopId).setCountryCode(countryCode);
			} catch (Exception e) {
				AppUtils.logError(e);
			}

			String m_stopAddress = "";
			if (type == 0) {
				stops.get(stopId).setGeoType(0);
				stops.get(stopId).setLandmarkName(placeName);
				stops.get(stopId).setStreetName(street);
				stops.get(stopId).setBuildingNumber(buildingNumber);
				stops.get(stopId).setCity(city);
				stops.get(stopId).setStateProvince(state);
				stops.get(stopId).setPostalCode(postalCode);
				stops.get(stopId).setAddressLine3(description);
				stops.get(stopId).setCoordinate(currentLocation);

				m_stopAddress = LocationRecord.formatAddress(
						stops.get(stopId).getLandmarkName(), stops.get(stopId).getBuildingNumber(),
						stops.get(stopId).getStreetName(), stops.get(stopId)
								.getCity(), stops.get(stopId).getStateProvince(),
						stops.get(stopId).getPostalCode());
			} else {
				stops.get(stopId).setGeoType(1);
				stops.get(stopId).setAirportName(airportName);
				stops.get(stopId).setAirportCode(airportCode);
				stops.get(stopId).setAirlineCode(airlineCode);
				stops.get(stopId).setTerminal(airlineName);
				stops.get(stopId).setFlightNumber(flightNumber);
				stops.get(stopId).setAddressLine3(description);
				stops.get(stopId).setMeetPointCode(meetPoint);
				stops.get(stopId).setCoordinate(currentLocation);

				m_stopAddress = Place.buildDisplayName(getActivity(), stops
								.get(stopId).getAirportName(),
						stops.get(stopId).getAirportCode(),
						stops.get(stopId).getAirlineCode(),
						stops.get(stopId).getTerminal(),
						stops.get(stopId).getFlightNumber());
			}
			// Writes into stopTexts at the same 0-based index, which may trigger a rate refresh.
			setStopText(m_stopAddress, stopId);
		}
	};

	/**
	 * Runs when RideServiceClient answers getRate; status 999 with a LineItem fills the price
	 * views, while the other statuses shown here each lead to a dialog.
	 */
	private RideServiceClient.ResultCallback rateCallback = new RideServiceClient.ResultCallback() {
		@Override
		public void onResult(ApiResponse response) {
			if (response.getStatusCode() == 999) {
				if (response instanceof LineItem) {
					LineItem rate = (LineItem) response;
					String strRate = rate.getLabel();
					Currency currency = Currency.getInstance(Locale
							.getDefault());
					String cs = currency.getSymbol();
					// The pattern puts the label and the default locale's currency symbol before
					// the number and always prints two decimals; with label "From" and symbol "$",
					// 12.5 shows as "From $12.50".
					DecimalFormat mf = new DecimalFormat(strRate + " " + cs
							+ "0.00");

					// The same display mode that sets the rate title in onActivityCreated picks
					// the field shown: tax for mode 0, unit price for modes 1 and 3; any other
					// mode leaves the rate text as it was.
					switch (userSettings.getPriceDisplayMode()) {

						case 0:
							rateTitleText.setText(getResources().getString(
									R.string.estimated_rate));
							rateText.setText(mf.format(rate.getTax()));
							break;
						case 1:
							rateTitleText.setText(getResources().getString(
									R.string.estimated_total));
							rateText.setText(mf.format(rate.getUnitPrice()));
							break;
						case 3:
							rateTitleText.setText(getResources().getString(
									R.string.estimated_total));
							rateText.setText(mf.format(rate.getUnitPrice()));

							if (hourlyMode) {
								ratePerHourLayout.setVisibility(View.VISIBLE);
								ratePerHourText.setText(String.valueOf(rate
										.getFee()));
								minimumTimeLayout.setVisibility(View.VISIBLE);
								// The quantity is read as minutes; 150 gives "2 hours 30 mins", 60
								// gives "1 hours", 45 gives " 45 mins" with a leading space, and 0
								// gives an empty text.
								int minutes = rate.getQuantity();
								int hours = minutes / 60;
								int mins = minutes % 60;
								String time = (hours > 0 ? hours + " hours"
										: "");
								time += (mins > 0 ? " " + mins + " mins" : "");
								minimumTimeText.setText(time);
							} else {
								ratePerHourLayout.setVisibility(View.GONE);
								minimumTimeLayout.setVisibility(View.GONE);
							}
							break;

					}

					// The currency field is shown as the disclaimer text; an empty value hides the
					// disclaimer view, and a null value leaves it untouched.
					if (rate.getCurrency() != null) {
						String disclaimer = rate.getCurrency();
						if (disclaimer.equals(""))
							disclaimerText.setVisibility(View.GONE);
						else
							disclaimerText.setText(disclaimer);
					}
				}
			} else if (response.getStatusCode() == -1000)
				AppUtils.showMessageDialog(getActivity(), "Get Rate",
						getString(R.string.rate_not_available), null);
			else if (response.getStatusCode() == -100) {
				LineItem tempRate = (LineItem) response;
				if (tempRate.getDescription() != null
						&& !tempRate.getDescription().isEmpty()) {
					new AlertDialog.Builder(getActivity())
							.setTitle("Get Rate")
							.setMessage(tempRate.getDescription())
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();

				} else {
					AppUtils.showMessageDialog(getActivity(), "Get Rate",
							getString(R.string.rate_not_available), null);
				}

			} else {
				// Any other status shows the server message if it has non-blank text, a fixed
				// error text if it is only whitespace, and the not-available text if it is null or
				// empty.
				if (response.getMessage() != null && !response.getMessage().equals(""))
					if (response.getMessage().trim().length() != 0) {
						AppUtils.showMessageDialog(getActivity(), "Get Rate",
								response.getMessage(), null);
					} else
						AppUtils.showMessageDialog(getActivity(), "Get Rate",
								"An error occured", null);
				else
					AppUtils.showMessageDialog(getActivity(), "Get Rate",
							getString(R.string.rate_not_available), null);
			}
		}
	};

	/**
	 * Returns early when there is no pickup, dropoff or route marker and every stop slot is null;
	 * an empty stopMarkers list passes that check because its null count, 0, equals its size.
	 */
	private void fitMapBounds() {

		if (pickupMarker == null && dropoffMarker == null
				&& Collections.frequency(stopMarkers, null) == stopMarkers.size() && routeOverlayMarker == null)
			return;

		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		if (pickupMarker != null)
			builder.include(pickupMarker.getPosition());

		if (dropoffMarker != null)
			builder.include(dropoffMarker.getPosition());

		for (Marker stopM : stopMarkers)
			if (stopM != null) builder.include(stopM.getPosition());

		if (routeOverlayMarker != null) {
			builder.include(routeOverlayMarker.getPosition());
		}

		// Padding of 150 pixels keeps the outermost markers inside the visible area.
		CameraUpdate movement = CameraUpdateFactory.newLatLngBounds(
				builder.build(),
				150); // offset from edges of the map in pixels

		// Called on every refit, so each new pickup, dropoff or stop also downloads a new route;
		// requestRoute itself does nothing until both pickup and dropoff markers exist.
		requestRoute();
		map.animateCamera(movement);
	}

	/**
	 * Rebuilds each stop's text from its record, using the airport name for any geo type other
	 * than 0; each setStopText call can start a rate refresh, so three stops can mean three
	 * refreshes when pickup and dropoff are set.
	 */
	private void updateStopRates() {
		for (int j = 0; j < stops.size(); j++) {

			String m_stopAddress = "";
			if (stops.get(j).getGeoType() != 0) {
				m_stopAddress = Place.buildDisplayName(getActivity(), stops.get(j)
								.getAirportName(), stops.get(j).getAirportCode(),
						stops.get(j).getAirlineCode(), stops.get(j).getTerminal(),
						stops.get(j).getFlightNumber());
			} else {
				m_stopAddress = LocationRecord.formatAddress(
						stops.get(j).getLandmarkName(), stops.get(j)
								.getBuildingNumber(), stops.get(j).getStreetName(),
						stops.get(j).getCity(), stops.get(j)
								.getStateProvince(), stops.get(j).getPostalCode());
			}
			setStopText(m_stopAddress, j);

		}
	}

	/**
	 * Decodes the drawable, copies it into a mutable ARGB_8888 bitmap so the canvas can draw on
	 * it, and writes the text centered in bold at 11dp.
	 */
	private Bitmap createLabelBitmap(int drawableId, String text) {
		Bitmap mMarkerImageRef = BitmapFactory.decodeResource(
				getResources(), drawableId).copy(
				Bitmap.Config.ARGB_8888, true);

		Typeface avenirBlack = Typeface.create("Helvetica", Typeface.BOLD);

		Paint textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.BLACK);
		textPaint.setTypeface(avenirBlack);
		textPaint.setTextAlign(Paint.Align.CENTER);

		Context mtext = getContext();
		textPaint.setTextSize(dpToPx(mtext, 11));

		Rect textRect = new Rect();

		// Measuring at 11dp first gives the width that decides whether the smaller 10dp size is
		// needed.
		textPaint.getTextBounds(text, 0, text.length(), textRect);

		Canvas canvasText = new Canvas(mMarkerImageRef);

		// Shrink the text if it does not fit the overlay
		if (textRect.width() >= (canvasText.getWidth() - 4))
			textPaint.setTextSize(dpToPx(mtext, 10));

		// Centered alignment makes x the text's middle, shifted 2 pixels left; y moves the
		// baseline by half the ascent plus descent, so height 40 with ascent -20 and descent 5
		// gives 20 + 7.5 = 27.5, truncated to 27.
		canvasText.drawText(text, (canvasText.getWidth() / 2) - 2,
				(int) ((canvasText.getHeight() / 2)
						- ((textPaint.descent() + textPaint.ascent()) / 2)),

				textPaint);

		return mMarkerImageRef;
	}

	// Removes all stop rows and drops the stop at the pending request position
	private void removeLastStop() {
		// Stop rows always sit directly after the pickup row, so removing stops.size() children
		// from the next index removes every stop row and leaves the dropoff row in place.
		int stopsNo = stops.size();
		ratesLayout.removeViews(ratesLayout.indexOfChild(pickupLayout) + 1, stopsNo);
		// selectedStopNumber is a 1-based stop number, so selectedStopNumber - 1 is the marker
		// index. The size check skips the marker step when that stop and every later one never
		// got a marker; a stop without one holds null, which is dropped the same way.
		if (stopMarkers.size() > AppConstants.selectedStopNumber - 1) {
			if (stopMarkers.get(AppConstants.selectedStopNumber - 1) != null) stopMarkers.get(AppConstants.selectedStopNumber - 1).remove();
			stopMarkers.remove(AppConstants.selectedStopNumber - 1);
		}

		fitMapBounds();

		stopTexts.clear();
		// The stop removed is the one at the selected stop number, which addStopViews leaves on
		// the last stop and stopClick sets to the tapped stop; the number must be between 1 and
		// stops.size().
		stops.remove(AppConstants.selectedStopNumber - 1);
		stopCount--;

	}

	/**
	 * Multiplies by the screen density and adds 0.5 before truncating to round to the nearest
	 * pixel; 11dp at density 2.625 is 28.875 + 0.5 = 29.375, giving 29.
	 */
	public static int dpToPx(Context mtext, int dp) {
		return (int) ((dp * mtext.getResources().getDisplayMetrics().density) + 0.5f);
	}

	private void requestCurrentLocation() {
		/*
		 * Centers the map on the device location and marks it; the location
		 * may be null.
		 */
		try {
			if (hasLocationPermission) {

				// getLastLocation answers asynchronously, and the activity-bound listener is
				// dropped by the library when that activity stops, so the map is only touched
				// while it is alive.
				Task locationResult = locationClient.getLastLocation();
				locationResult.addOnCompleteListener(getActivity(), new OnCompleteListener() {
					@Override
					public void onComplete(Task task) {
						if (task.isSuccessful()) {
							// Set the map's camera position to the current location of the device.
							currentLocation = (Location) task.getResult();
							if (currentLocation != null) {
								// Zoom 15 frames the device's surroundings; the current-location
								// marker is added only when a location was returned.
								map.moveCamera(CameraUpdateFactory
										.newLatLngZoom(
												new LatLng(currentLocation
														.getLatitude(),
														currentLocation
																.getLongitude()),
												15));
								currentLocationMarker = map
										.addMarker(new MarkerOptions()
												.title("Current Location")
												.icon(AppUtils
														.getMarkerIcon(5002))
												.position(new LatLng(
														currentLocation.getLatitude(),
														currentLocation.getLongitude())));
							}
						} else {
							Log.d("MyRateLookupFragment", "Current location is null. Using defaults.");
							Log.e("MyRateLookupFragment", "Exception: %s", task.getException());
							map.getUiSettings()
									.setMyLocationButtonEnabled(false);
						}
					}
				});
			}
		} catch (SecurityException e) {
			// Covers the case where the permission is revoked between the flag being set and the
			// location call.
			Log.e("Exception: %s", e.getMessage());
		}
	}


	/**
	 * Only sets the flag to true; when the permission is missing it asks with request code 1001
	 * and leaves the flag as it was.
	 */
	private void checkLocationPermission(){
		if (ContextCompat.checkSelfPermission(
				getActivity().getApplicationContext(),
				permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			hasLocationPermission = true;
		else
			ActivityCompat
					.requestPermissions(getActivity(),
							new String[]{permission.ACCESS_FINE_LOCATION},
							1001);

	}

	/**
	 * Runs after onCreateView, whose views it writes into; the host must be a MyRateActivity,
	 * since both callbacks are registered on it by cast.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().setTitle(R.string.rate_lookup);
		((MyRateActivity) getActivity()).setBookingCallback(vehicleSelectedListener);
		((MyRateActivity) getActivity()).setAddressCallback(pickupDropoffCallback);

		rateService = RideServiceClient.getInstance();
		userSettings = SessionManager.getInstance(getActivity());
		rateConfig = userSettings.getCompanySettings();

		// A missing trip type name is ignored so the rest of the setup still runs.
		try {
			pointToPointText.setText(rateConfig.tripTypeName);
		} catch (Exception ex) {
		}

		vehicleTypes = userSettings.getVehicleTypes();
		vehicleId = userSettings.getDefaultVehicleId();

		String mtypeCode = AppUtils.getCodeForName(vehicleTypes, vehicleId);
		vehicleTypeText.setText((mtypeCode.equals("") ? "" : mtypeCode));

		sessionToken = getActivity().getSharedPreferences(
				"PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE)
				.getString("SESSION_TOKEN", "");

		// Fresh records on each run, so places picked earlier do not carry over when the view is
		// created again.
		pickupLocation = AppUtils.createEmptySavedAddress();
		dropoffLocation = AppUtils.createEmptySavedAddress();

		// A company setting of exactly one total stop hides the vehicle type row.
		if (rateConfig.getTotalStops() == 1) {
			vehicleTypeLayout.setVisibility(View.GONE);
		}

		// The rate title depends on the trip type
		try {
			switch (userSettings.getPriceDisplayMode()) {
				case 0:
					rateTitleText.setText(getResources().getString(
							R.string.estimated_rate));
					break;
				case 1:
					rateTitleText.setText(getResources().getString(
							R.string.estimated_total));
					break;
				case 3:
					rateTitleText.setText(getResources().getString(
							R.string.estimated_total));
					hourlyLayout.setVisibility(View.VISIBLE);
					break;
				// Any display mode other than 0, 1 or 3 returns before updateRouteSummary, so the
				// description line is not filled here.
				default:
					return;

			}
			updateRouteSummary();
		} catch (Exception ex) {
			AppUtils.logError(ex);
		}

	}

	/**
	 * Keeps the map, turns off rotation gestures, checks the permission and centers on the device,
	 * then draws pickup and dropoff markers from the current records.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		googleMap.setMaxZoomPreference(100.0F);
		map.setMinZoomPreference(0.0F);
		map.getUiSettings().setRotateGesturesEnabled(false);

		checkLocationPermission();
		updateMyLocationLayer();
		requestCurrentLocation();

		try {
			if (pickupMarker != null)
				pickupMarker.remove();
			// If the pickup record has no coordinate yet, the exception is logged and no pickup
			// marker is drawn; the dropoff below is handled the same way.
			pickupMarker = map
					.addMarker(new MarkerOptions()
							.title("Pickup")
							.icon(AppUtils
									.getMarkerIcon(5000))
							.position(new LatLng(pickupLocation.getCoordinate().getLatitude(),
									pickupLocation.getCoordinate().getLongitude())));
			fitMapBounds();
		} catch (Exception e) {
			AppUtils.logError(e);
		}

		try {
			if (dropoffMarker != null)
				dropoffMarker.remove();
			dropoffMarker = map
					.addMarker(new MarkerOptions()
							.title("Dropoff")
							.icon(AppUtils
									.getMarkerIcon(5001))
							.position(new LatLng(dropoffLocation.getCoordinate().getLatitude(),
									dropoffLocation.getCoordinate().getLongitude())));
			fitMapBounds();
		} catch (Exception e) {
			AppUtils.logError(e);
		}
	}

	/**
	 * The flag is reset first, so a denial, an empty result after a cancel, or any other request
	 * code leaves it false; only code 1001 with the first result granted sets it true.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		hasLocationPermission = false;
		switch (requestCode) {
			case 1001: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					hasLocationPermission = true;

				}
			}
		}
		// With the flag still false, updateMyLocationLayer calls checkLocationPermission, which
		// asks for the permission again.
		updateMyLocationLayer();
	}

	/**
	 * Removes the blank placeholder from the dropoff text before checking it, so a dropoff row
	 * that still shows only the placeholder does not start a rate refresh.
	 */
	protected void setPickupText(String results) {
		pickupText.setText(results);

		String m_dropoff = dropoffText.getText().toString();
		m_dropoff = m_dropoff.replace(getString(R.string.blank), "");
		if (!m_dropoff.isEmpty()) {
			refreshRate(true, false);
		}

	}

	/**
	 * requestCode is the 0-based stop index; the rate is refreshed only when both pickup and
	 * dropoff rows hold text other than the placeholder.
	 */
	protected void setStopText(String results, int requestCode) {
		TextView stopText = new TextView(getActivity());

		stopTexts.get(requestCode).setText(results);

		String m_pickupLoc = pickupText.getText().toString();
		m_pickupLoc = (m_pickupLoc.replace(getString(R.string.blank), ""));
		String m_dropoff = dropoffText.getText().toString();
		m_dropoff = (m_dropoff.replace(getString(R.string.blank), ""));

		if (!m_pickupLoc.isEmpty() && !m_dropoff.isEmpty()) {
			refreshRate(true, false);
		}

	}

	/**
	 * Does nothing until onMapReady has set the map; without the permission it turns the location
	 * layer off, forgets the last location and asks again.
	 */
	private void updateMyLocationLayer() {

		if (map == null)
			return;

		try {
			if (hasLocationPermission) {
				map.getUiSettings()
						.setMyLocationButtonEnabled(false);
			} else {
				map.setMyLocationEnabled(false);
				map.getUiSettings()
						.setMyLocationButtonEnabled(false);
				currentLocation = null;
				checkLocationPermission();
			}
		} catch (SecurityException e) {
			Log.e("Exception: %s", e.getMessage());
		}
	}

	/**
	 * Only called because onCreateView turns on the options menu; the get-rate item is handled in
	 * onOptionsItemSelected.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.get_rate_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Builds the view, looks up every widget and wires their listeners; onActivityCreated and the
	 * click handlers depend on the fields filled here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
							 Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		AppUtils.selectedMenuItem = 3;

		rootView = inflater.inflate(R.layout.rate_lookup, null);
		AppUtils.hideRestrictedMenuItems(rootView, getActivity());
		setHasOptionsMenu(true);

		com.google.android.gms.location.places.Places.getGeoDataClient(getActivity(), null);

		com.google.android.gms.location.places.Places.getPlaceDetectionClient(getActivity(), null);
		// The location client must exist before onMapReady calls requestCurrentLocation, and the
		// map callback is requested right after it.
		locationClient = LocationServices
				.getFusedLocationProviderClient(getActivity());

		((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

		bookRideButton = (Button) rootView.findViewById(R.id.btnBookRide);
		bookRideButton.setOnClickListener(bookRideClick);

		vehicleTypeLayout = (LinearLayout) rootView.findViewById(R.id.llVehicleType);
		vehicleTypeLayout.setOnClickListener(vehicleClick);

		vehicleTypeText = (TextView) vehicleTypeLayout
				.findViewById(R.id.tvVehicleTypeData);
		shuttleShareText = (TextView) vehicleTypeLayout
				.findViewById(R.id.tvShuttleShareData);

		tripTypeLayout = (LinearLayout) rootView.findViewById(R.id.llTripType);
		popupMask = rootView.findViewById(R.id.vPopupMask);
		tripTypeLayout.setOnClickListener(tripTypeClick);

		pointToPointText = (TextView) rootView
				.findViewById(R.id.tvPointToPointRadioButton);

		pickupLayout = (LinearLayout) rootView
				.findViewById(R.id.llPickupLocation);
		pickupLayout.setOnClickListener(locationFieldClick);

		pickupText = (TextView) pickupLayout
				.findViewById(R.id.tvPickupLocationData);

		// Placeholder settings until onActivityCreated loads the company settings, so code reading
		// rateConfig in between sees default values.
		rateConfig = new Booking();
		dropoffLayout = (LinearLayout) rootView
				.findViewById(R.id.llDropoffLocation);
		dropoffLayout.setOnClickListener(locationFieldClick);

		dropoffText = (TextView) dropoffLayout
				.findViewById(R.id.tvDropoffLocationData);

		ratesLayout = (LinearLayout) rootView.findViewById(R.id.llRatesMain);

		addStopButton = (ImageView) rootView.findViewById(R.id.ivAddStop);
		addStopButton.setOnClickListener(addStopClick);

		stops = new ArrayList<LocationRecord>();
		stopTexts = new ArrayList<TextView>();

		// Kept in a static field; refreshRate also passes it as the view to vehicleClick.
		refreshStopsButton = (Button) rootView.findViewById(R.id.btnnn);
		refreshStopsButton.setOnClickListener(refreshStopsClick);

		ImageView iView = (ImageView) rootView.findViewById(R.id.ImageView01);

		hourlyLayout = (LinearLayout) rootView.findViewById(R.id.llHourly);

		rideDescriptionText = (TextView) rootView
				.findViewById(R.id.tvRateRideDescription);
		ratePerHourLayout = (RelativeLayout) rootView
				.findViewById(R.id.rlRatePerHour);
		ratePerHourText = (TextView) rootView
				.findViewById(R.id.tvRatePerHourPrice);
		minimumTimeLayout = (RelativeLayout) rootView
				.findViewById(R.id.rlMinimumTime);
		minimumTimeText = (TextView) rootView.findViewById(R.id.tvMinimumTime);
		rateText = (TextView) rootView.findViewById(R.id.tvRate);
		rateTitleText = (TextView) rootView.findViewById(R.id.tvRateTitle);
		rideDescriptionText = (TextView) rootView
				.findViewById(R.id.tvRateRideDescription);
		disclaimerText = (TextView) rootView
				.findViewById(R.id.tvRateDisclaimer);

		pointToPointLayout = (LinearLayout) rootView
				.findViewById(R.id.llPointToPoint);
		pointToPointRadio = (RadioButton) rootView
				.findViewById(R.id.rbPointToPoint);

		// Starts on point-to-point unless hourly mode is already on.
		if (!hourlyMode)
			pointToPointRadio.setChecked(true);

		// The hourly row gets hourlyClick, which opens the popup in hourly mode.
		hourlyLayout = (LinearLayout) rootView.findViewById(R.id.llHourly);
		hourlyLayout.setOnClickListener(hourlyClick);
		hourlyRadio = (RadioButton) rootView.findViewById(R.id.rbHourly);
		hourlyText = (TextView) rootView
				.findViewById(R.id.tvHourly);

		// Acts only when leaving hourly mode: resets the mode, the summary, both radios and the
		// label, then asks for new rates; a tap while already point-to-point does nothing.
		pointToPointLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hourlyMode) {
					hourlyMode = false;
					updateRouteSummary();
					pointToPointRadio.setChecked(true);
					hourlyRadio.setChecked(false);
					hourlyText.setText("Hourly");
					refreshRate(true, false);
				}
			}
		});

		menuLogoLayout = (LinearLayout) rootView.findViewById(R.id.llMenuLogo);
		// Opens the company info screen and closes the navigation drawer.
		menuLogoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close the menu
				Intent companyInfoIntent = new Intent(getActivity(),
						CompanyInfoActivity.class);
				startActivity(companyInfoIntent);
				drawerLayout.closeDrawers();
			}
		});

		menuLogo = (ImageView) rootView.findViewById(R.id.ivMenuLogo);
		AppUtils.loadCompanyLogo(menuLogo);

		// The drawer is looked up in this fragment's own view; the home menu item opens or closes
		// it.
		drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
		ListView lst_menu_items = (ListView) rootView
				.findViewById(R.id.lst_menu_items);
		AppUtils.NavMenuAdapter menuAdapter = new AppUtils.NavMenuAdapter(
				getActivity(), AppUtils.navMenuItems);
		lst_menu_items.setAdapter(menuAdapter);
		lst_menu_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
									int position, long arg3) {
				AppUtils.onNavMenuItemClick(getActivity(),
						position,
						drawerLayout);
			}
		});

		return rootView;
	}

	/**
	 * Each branch starts the picker through the host activity with a request code, so its result
	 * is delivered to the activity rather than this fragment; the extras carry the record's
	 * current fields.
	 */
	public void openLocationPicker(int pendingCode) {
		int code;

		Intent startIntent = new Intent();

		if (pendingCode == R.id.llPickupLocation) {
			code = 1001;
			startIntent.setClass(getActivity(), PickupDropoffLocationActivity.class);

			// The picker receives the saved pickup fields, its geo type and a screen type, so it
			// can show the current choice.
			startIntent.putExtra("TYPE_MAP",
					1100);
			startIntent.putExtra("TYPE_ADDRESS_ON_MAP",
					pickupLocation.getGeoType());
			startIntent.putExtra("STREET_ON_MAP",
					pickupLocation.getStreetName());
			startIntent.putExtra("BUILDING_NUMBER_ON_MAP",
					pickupLocation.getBuildingNumber());
			startIntent.putExtra("CITY_ON_MAP",
					pickupLocation.getCity());
			startIntent.putExtra("STATE_ON_MAP",
					pickupLocation.getStateProvince());
			startIntent.putExtra("POSTAL_CODE_ON_MAP",
					pickupLocation.getPostalCode());
			startIntent.putExtra("AIRPORT_NAME_ON_MAP",
					pickupLocation.getAirportName());
			startIntent.putExtra("AIRPORT_CODE_ON_MAP",
					pickupLocation.getAirportCode());
			startIntent.putExtra("AIRLINE_CODE_ON_MAP",
					pickupLocation.getAirlineCode());
			startIntent.putExtra("AIRLINE_NAME_ON_MAP",
					pickupLocation.getTerminal());
			startIntent.putExtra("FLIGHT_NUMBER_ON_MAP",
					pickupLocation.getFlightNumber());
			startIntent.putExtra("TYPE_SCREEN",
					4001);


			// Shuttle and passenger values go along with each pickup or dropoff pick.
			startIntent.putExtra("Shuttle/Share", shuttleShare);
			startIntent.putExtra("ADULTS", adults);
			startIntent.putExtra("CHILDREN", children);
			startIntent.putExtra("BAGS", bags);
			startIntent.putExtra("COUNTRY_CODE", pickupLocation.getCountryCode());


			getActivity().startActivityForResult(startIntent, code);

		} else if (pendingCode == R.id.llDropoffLocation) {
			code = 1002;
			startIntent.setClass(getActivity(), PickupDropoffLocationActivity.class);
			startIntent
					.putExtra("TYPE_MAP",
							1101);
			startIntent.putExtra("TYPE_ADDRESS_ON_MAP",
					dropoffLocation.getGeoType());
			startIntent.putExtra("STREET_ON_MAP",
					dropoffLocation.getStreetName());
			startIntent.putExtra("BUILDING_NUMBER_ON_MAP",
					dropoffLocation.getBuildingNumber());
			startIntent.putExtra("CITY_ON_MAP",
					dropoffLocation.getCity());
			startIntent.putExtra("STATE_ON_MAP",
					dropoffLocation.getStateProvince());
			startIntent.putExtra("POSTAL_CODE_ON_MAP",
					dropoffLocation.getPostalCode());
			startIntent.putExtra("AIRPORT_NAME_ON_MAP",
					dropoffLocation.getAirportName());
			startIntent.putExtra("AIRPORT_CODE_ON_MAP",
					dropoffLocation.getAirportCode());
			startIntent.putExtra("AIRLINE_CODE_ON_MAP",
					dropoffLocation.getAirlineCode());
			startIntent.putExtra("AIRLINE_NAME_ON_MAP",
					dropoffLocation.getTerminal());
			startIntent.putExtra("FLIGHT_NUMBER_ON_MAP",
					dropoffLocation.getFlightNumber());
			startIntent.putExtra("TYPE_SCREEN",
					4001);

			startIntent.putExtra("Shuttle/Share", shuttleShare);
			startIntent.putExtra("ADULTS", adults);
			startIntent.putExtra("CHILDREN", children);
			startIntent.putExtra("BAGS", bags);
			startIntent.putExtra("COUNTRY_CODE", dropoffLocation.getCountryCode());

			getActivity().startActivityForResult(startIntent, code);
		} else if (pendingCode == R.id.ivAddStop) {
			code = 1003;
			startIntent.setClass(getActivity(), PickupDropoffLocationActivity.class);
			startIntent.putExtra("TYPE_MAP",
					1003);

			startIntent.putExtra("TYPE_ADDRESS_ON_MAP", -1);
			startIntent.putExtra("STREET_ON_MAP", "");
			startIntent.putExtra("BUILDING_NUMBER_ON_MAP", "");
			startIntent.putExtra("CITY_ON_MAP", "");
			startIntent.putExtra("STATE_ON_MAP", "");
			startIntent.putExtra("POSTAL_CODE_ON_MAP", "");
			startIntent.putExtra("AIRPORT_NAME_ON_MAP", "");
			startIntent.putExtra("AIRPORT_CODE_ON_MAP", "");
			startIntent.putExtra("AIRLINE_CODE_ON_MAP", "");
			startIntent.putExtra("AIRLINE_NAME_ON_MAP", "");
			startIntent.putExtra("FLIGHT_NUMBER_ON_MAP", "");
			startIntent.putExtra("TYPE_SCREEN",
					4001);

			startIntent.putExtra("Shuttle/Share", shuttleShare);
			startIntent.putExtra("ADULTS", adults);
			startIntent.putExtra("CHILDREN", children);
			startIntent.putExtra("BAGS", bags);
			startIntent.putExtra("COUNTRY_CODE", "");
			getActivity().startActivityForResult(startIntent, code);

		} else {
			// Any other id is read as a 1-based stop number; row id 2 reads stops.get(1), and
			// STOP_ID sends 2, the 1-based form that onBookingCancelled turns back into index 1.
			AppConstants.selectedStopNumber = selectedViewId;
			int stopId = AppConstants.selectedStopNumber - 1;
			code = 1003;
			startIntent.setClass(getActivity(), PickupDropoffLocationActivity.class);
			startIntent.putExtra("TYPE_MAP",
					1003);
			startIntent.putExtra("TYPE_ADDRESS_ON_MAP",
					stops.get(stopId).getGeoType());
			startIntent.putExtra("STREET_ON_MAP",
					stops.get(stopId).getStreetName());
			startIntent.putExtra("BUILDING_NUMBER_ON_MAP",
					stops.get(stopId).getBuildingNumber());
			startIntent.putExtra("CITY_ON_MAP",
					stops.get(stopId).getCity());
			startIntent.putExtra("STATE_ON_MAP",
					stops.get(stopId).getStateProvince());
			startIntent.putExtra("POSTAL_CODE_ON_MAP",
					stops.get(stopId).getPostalCode());
			startIntent.putExtra("AIRPORT_NAME_ON_MAP",
					stops.get(stopId).getAirportName());
			startIntent.putExtra("AIRPORT_CODE_ON_MAP",
					stops.get(stopId).getAirportCode());
			startIntent.putExtra("AIRLINE_CODE_ON_MAP",
					stops.get(stopId).getAirlineCode());
			startIntent.putExtra("AIRLINE_NAME_ON_MAP",
					stops.get(stopId).getTerminal());
			startIntent.putExtra("FLIGHT_NUMBER_ON_MAP",
					stops.get(stopId).getFlightNumber());
			startIntent.putExtra("TYPE_SCREEN",
					4001);
			startIntent.putExtra("STOP_ID",
					AppConstants.selectedStopNumber);

			startIntent.putExtra("ADULTS", adults);
			startIntent.putExtra("CHILDREN", children);
			startIntent.putExtra("BAGS", bags);
			startIntent.putExtra("COUNTRY_CODE", stops.get(stopId).getCountryCode());

			getActivity().startActivityForResult(startIntent, code);
		}

	}

	/**
	 * Rebuilds one row per stop in list order, each inserted right after the pickup row and the
	 * rows before it, and appends each address text to stopTexts so its index matches the stop.
	 */
	public void addStopViews() {
		if (stops.size() > 0) {
			for (int j = 0; j < stops.size(); j++) {

				LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				parms.setMargins(0, 1, 0, 0);

				LinearLayout stopLayout = new LinearLayout(getActivity());
				stopLayout.setLayoutParams(parms);
				stopLayout
						.setBackgroundResource(R.drawable.white_button_press);
				stopLayout.setOrientation(LinearLayout.HORIZONTAL);
				// The row id is the 1-based stop number that stopClick reads, so row ids stay in
				// step with stops after one is removed.
				stopLayout.setId(j + 1);
				stopLayout.setPadding(0, 6, 0, 6);
				stopLayout.setBaselineAligned(true);
				stopLayout.setOnClickListener(stopClick);

				LinearLayout.LayoutParams innerParms = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				innerParms.weight = 1;

				LinearLayout textsLayout = new LinearLayout(getActivity());
				textsLayout.setLayoutParams(innerParms);
				textsLayout.setOrientation(LinearLayout.VERTICAL);
				textsLayout.setId(stopCount);

				LinearLayout.LayoutParams innerParms2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				innerParms2.setMargins(5, 4, 16, 0);

				TextView text1 = new TextView(getActivity());
				text1.setLayoutParams(innerParms2);
				text1.setGravity(Gravity.CENTER_VERTICAL);
				text1.setText("Stop #" + (j + 1));
				text1.setTextAppearance(getActivity(), R.style.StopStyle);
				text1.setTextColor(Color.parseColor("#333333"));
				text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(R.dimen.default_text_size));
				text1.setId(stopCount);

				textsLayout.addView(text1);

				TextView text2 = new TextView(getActivity());
				text2.setLayoutParams(innerParms2);
				text2.setGravity(Gravity.CENTER_VERTICAL);
				text2.setTextColor(getResources().getColor(R.color.purple));
				text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(R.dimen.text_size_location_data));
				// The address text's id is its 0-based index, unlike the row and label, which use
				// other values.
				text2.setId(j);

				textsLayout.addView(text2);

				innerParms = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				innerParms.gravity = Gravity.CENTER_VERTICAL;
				innerParms.weight = 0;

				ImageView imgView = new ImageView(getActivity());
				imgView.setLayoutParams(innerParms);
				imgView.setPadding(
						0,
						7,
						(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ? 45
								: (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ? 23
								: 68, 7);
				imgView.setImageResource(R.drawable.arrow);
				imgView.setBaselineAlignBottom(true);

				stopLayout.addView(textsLayout);
				stopLayout.addView(imgView);

				// When the loop ends, the selected stop number holds the last stop's 1-based number.
				AppConstants.selectedStopNumber = j + 1;

				stopTexts.add(text2);
				ratesLayout.addView(stopLayout,
						ratesLayout.indexOfChild(pickupLayout)
								+ j + 1);
			}
		}

	}

	/**
	 * Builds the rate request from the current fields: session token, vehicle, pickup time set to
	 * now, pickup, dropoff, stops and passenger counts.
	 */
	public ServiceOption buildRateRequest() {
		ServiceOption input = new ServiceOption();
		input.setName("YOUR_API_KEY");
		input.setDescription(sessionToken);

		Reservation reservation = new Reservation();
		// A shuttle ride sends the literal "1" in place of vehicleId.
		reservation.setVehicleTypeRequested(shuttleShare ? "1" : vehicleId);
		reservation.setPickupDateTime(new Date());
		reservation.setPickup(pickupLocation);
		reservation.setDropoff(dropoffLocation);
		reservation.setLocations(stops);

		reservation.setNumberOfAdults(adults);
		reservation.setNumberOfChildren(children);
		reservation.setNumberOfBags(bags);
		reservation.setShuttleShareRide(shuttleShare);

		// Duration, ride type and pricing method are set only for trip type 3. Hourly mode sends
		// 1/1 and the minutes, and point-to-point sends zeros.
		if (userSettings.getPriceDisplayMode() == 3) {
			if (hourlyMode) {
				reservation.setRideTypeRequested(1);
				reservation.setPricingMethod(1);
				// hourlyTime is held as "H:MM", so "2:30" becomes 2 * 60 + 30 = 150 minutes. In
				// trip type 3 with hourly mode on, an empty hourlyTime, left when the popup closes
				// without OK, counts as 0 minutes.
				reservation.setHourlyRideMinutesRequested(hourlyTime.isEmpty() ? 0 : Integer.parseInt(hourlyTime.split(":")[0]) * 60
						+ 0 + Integer.parseInt(hourlyTime.split(":")[1]));
			} else {
				reservation.setHourlyRideMinutesRequested(0);
				reservation.setRideTypeRequested(0);
				reservation.setPricingMethod(0);
			}
		}

		// The route info list is read by position: index 0 is the summary text shown on the map,
		// and indexes 1 and 2 go to the route distance and duration. Only a list of exactly three
		// entries is used.
		if (extraRateInfo != null && extraRateInfo.size() == 3)
		{
			reservation.setRouteEstimateDistanceMeters((Integer) extraRateInfo.get(1));
			reservation.setRouteEstimateDurationSeconds((Integer) extraRateInfo.get(2));
		}

		// Every request build also refreshes the description line, so the summary is updated
		// whenever a rate is asked for.
		updateRouteSummary();

		input.setProvider(reservation);

		return input;
	}

	@Override
	public String toString() {
		return "MyRateLookupFragment";
	}

	/**
	 * Get rate builds the request, validates the inputs, then asks for the single rate with
	 * rateCallback and the rates list with no callback; home toggles the drawer and returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_getRate: {

				ServiceOption rateInput = this.buildRateRequest();

				if (validateRateInputs()) {
					rateService.getRate(getActivity(), rateCallback, rateInput);
					rateService.getRates(getActivity(), rateInput, null);
				}

				break;
			}
			case android.R.id.home:
				if (!drawerLayout
						.isDrawerOpen(Gravity.START)) {
					drawerLayout
							.openDrawer(Gravity.START);
				} else {
					drawerLayout.closeDrawers();
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks in order vehicle id, pickup, dropoff, vehicle text and each stop; the first failure
	 * shows its message and returns false, and a thrown exception is logged and reported with an
	 * error dialog.
	 */
	private boolean validateRateInputs() {
		try {
			if (vehicleId.equals("")) {
				AppUtils.showMessageDialog(
						getActivity(),
						"Get Rate",
						getString(R.string.enter_vehicle_type),
						null);
				return false;
			}

			// Geo type -1 marks a place that was never picked; a picked place has 0 or 1.
			if (pickupLocation.getGeoType() == -1) {
				AppUtils.showMessageDialog(
						getActivity(),
						"Get Rate", getString(R.string.enter_pickup_location),
						null);
				return false;
			}

			if (dropoffLocation.getGeoType() == -1) {
				AppUtils.showMessageDialog(
						getActivity(),
						"Get Rate",
						getString(R.string.enter_dropoff_location),
						null);
				return false;
			}

			if (vehicleTypeText.getText().toString().equals("")) {
				AppUtils
						.showMessageDialog(getActivity(),
								"Get Rate", "Select a Vehicle Type",
								null);
				return false;
			}

			// Messages count stops from 1, so an unset stop at index 0 is reported as Stop #1.
			for (int j = 0; j < stops.size(); j++) {
				if (stops.get(j).getGeoType() == -1) {
					AppUtils
							.showMessageDialog(
									getActivity(),
									"Get Rate",
									getString(R.string.enter_stop_location)
											+ " for Stop #" + (j + 1), null);
					return false;
				}
			}
		} catch (Exception ex) {
			AppUtils.logError(ex);
			AppUtils.showMessageDialog(getActivity(),
					"Get Rate", getString(R.string.error_get_rate), null);
		}

		return true;
	}

	/**
	 * Needs both pickup and dropoff markers; AppUtils builds the directions URL from their
	 * positions, the stop markers and rateConfig, and the download runs off the UI thread.
	 */
	private void requestRoute() {
		if (pickupMarker != null && dropoffMarker != null) {
			// Building the route request URL
			String url = AppUtils.buildDirectionsUrl(pickupMarker.getPosition(),
					dropoffMarker.getPosition(), stopMarkers, rateConfig);

			DownloadTask downloadTask = new DownloadTask();

			// Start downloading the route JSON
			downloadTask.execute(url);
		}
	}

	/**
	 * Fetches the route text in the background and hands it to ParserTask; a failed download
	 * returns an empty string.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {

		// Downloading data in non-ui thread
		@Override
		protected String doInBackground(String... url) {

			// For storing data from web service
			String data = "";

			try {
				// Fetching the data from web service
				data = AppUtils.downloadUrl(url[0]);
			} catch (Exception e) {
			}
			// An empty string makes the JSONObject constructor in ParserTask throw, which is
			// logged, leaving null routes, so no route is drawn.
			return data;
		}

		// Executes in UI thread, after the execution of
		// doInBackground()
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			ParserTask parserTask = new ParserTask();

			// The thread pool executor lets parsing run alongside other tasks instead of waiting
			// in the default serial queue.
			parserTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, result);
		}
	}

	/**
	 * Replaced as a whole by each ParserTask parse, then read by buildRateRequest on the UI
	 * thread; before any route has been parsed it is empty and the route fields are left unset.
	 */
	ArrayList<Object> extraRateInfo = new ArrayList<Object>();

	/**
	 * Parses the route JSON and draws the route on the map
	 */
	private class ParserTask extends
			AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
		/**
		 * Text drawn on the route label; stays empty if parsing fails before the route info is
		 * read.
		 */
		String routeSummary = "";

		// Parsing the data in non-ui thread
		@Override
		protected List<List<HashMap<String, String>>> doInBackground(
				String... jsonData) {

			JSONObject jObject;
			List<List<HashMap<String, String>>> routes = null;

			try {
				jObject = new JSONObject(jsonData[0]);
				Log.d("ParserTask", jsonData[0]);
				RouteParser parser = new RouteParser();
				Log.d("ParserTask", parser.toString());

				// Starts parsing data
				routes = parser.parseRoutes(jObject);

				// Parsed after the routes, so if route info has no entries the get(0) throw is
				// caught and the routes parsed above are still drawn with an empty label.
				extraRateInfo = parser.parseRouteInfo(jObject);

				routeSummary = (String) extraRateInfo.get(0);

			} catch (Exception e) {
				Log.d("ParserTask", e.toString());
				e.printStackTrace();
			}
			return routes;
		}

		@Override
		protected void onPostExecute(List<List<HashMap<String, String>>> result) {
			// Removes the previous route line first; each route then replaces the label marker at
			// its middle point, and only the last route's line is drawn.
			ArrayList<LatLng> points = null;
			PolylineOptions lineOptions = null;
			if (polyline != null)
				polyline.remove();

			// Traversing through all the routes
			for (int i = 0; result != null && i < result.size(); i++) {
				points = new ArrayList<LatLng>();
				lineOptions = new PolylineOptions();
				// Fetching i-th route
				List<HashMap<String, String>> path = result.get(i);
				// Fetching all the points in i-th route
				for (int j = 0; j < path.size(); j++) {
					HashMap<String, String> point = path.get(j);
					// Each point map holds its coordinates as strings under "lat" and "lng".
					double lat = Double.parseDouble(point.get("lat"));
					double lng = Double.parseDouble(point.get("lng"));
					LatLng position = new LatLng(lat, lng);
					points.add(position);
				}

				// Adding all the points in the route to LineOptions
				lineOptions.addAll(points);
				lineOptions.width(10);
				lineOptions.color(Color.BLUE);

				// The middle point is at index size / 2, so a route of 7 points puts the label at
				// point 3.
				LatLng midPoint = points.get((int) points.size() / 2);

				if (routeOverlayMarker != null)
					routeOverlayMarker.remove();

				routeOverlayMarker = map
						.addMarker(new MarkerOptions()
								.position(midPoint)
								.icon(BitmapDescriptorFactory
										.fromBitmap(createLabelBitmap(
												R.drawable.map_overlay,
												routeSummary)))
								.zIndex(10));
			}

			// Drawing the last route's polyline on the map
			if (lineOptions != null) {
				polyline = map.addPolyline(lineOptions);
			} else {
				Log.d("onPostExecute", "without Polylines drawn");
			}
		}
	}

	/**
	 * Static, set in onCreateView and used as the view passed to vehicleClick from refreshRate.
	 */
	public static Button refreshStopsButton;

	/**
	 * Builds the request first, which also refreshes the summary; the single rate is asked for
	 * only once pickup and dropoff both have a geo type other than -1, while the rates list is
	 * asked for whenever refreshRates is true.
	 */
	protected void refreshRate(boolean refreshRates, boolean refreshVehicleTypes) {
		ServiceOption rateInput = this.buildRateRequest();

		if (pickupLocation.getGeoType() != -1 && dropoffLocation.getGeoType() != -1) {
			rateService.getRate(getActivity(), rateCallback, rateInput);
		}

		if (refreshRates) {
			AppUtils.clearAirportData(pendingRequests);
			rateService.getRates(getActivity(), rateInput, null);
		}

		if (refreshVehicleTypes) {
			vehicleClick.onClick(refreshStopsButton);
		}
	}

	/**
	 * Same check as setPickupText in the other direction: a rate refresh starts only when the
	 * pickup row already holds text other than the placeholder.
	 */
	protected void setDropoffText(String m_dropoffAddress) {
		dropoffText.setText(m_dropoffAddress);

		String m_pickupLoc = pickupText.getText().toString();
		m_pickupLoc = m_pickupLoc.replace(getString(R.string.blank), "");
		if (!m_pickupLoc.isEmpty()) {
			refreshRate(true, false);
		}
	}

	boolean shuttleShare = false; // Denotes whether the user has chosen Shuttle/Share

	/**
	 * Opens the vehicle type screen with the current vehicle id and a freshly built rate request,
	 * using request code 2105 through the host activity.
	 */
	private View.OnClickListener vehicleClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent vehicleIntent = new Intent(getActivity(),
					VehicleTypeActivity.class);

			vehicleIntent.putExtra("VEHICLE_ID", vehicleId);

			vehicleIntent.putExtra("GetRateInput", buildRateRequest());

			getActivity().startActivityForResult(
					vehicleIntent, 2105);
		}
	};


	/**
	 * Passenger and bag counts, starting at one adult; sent with every pick and rate request and
	 * replaced in onSave.
	 */
	int adults = 1;
	int children = 0;
	int bags = 0;

	/**
	 * Registered on the host activity in onActivityCreated; onSave stores the chosen vehicle and
	 * counts and refreshes the single rate when the vehicle or any count changed.
	 */
	private VehicleTypeFragment.VehicleOptionsListener vehicleSelectedListener = new VehicleTypeFragment.VehicleOptionsListener() {

		@Override
		public void onSave(String vehicleCode, int adults, int children,
						   int bags) {
			String previousVehicleId = vehicleId;
			vehicleId = vehicleCode;

			vehicleTypes = userSettings.getVehicleTypes();

			String mtypeCode = AppUtils.getCodeForName(vehicleTypes,
					vehicleId);

			vehicleTypeText.setText(mtypeCode);

			boolean refreshRate = false;

			// Compared before the fields are overwritten; with the same vehicle and adults going
			// from 1 to 2, a refresh is triggered.
			if (!(adults == RateLookupFragment.this.adults)
					|| !(children == RateLookupFragment.this.children)
					|| !(bags == RateLookupFragment.this.bags))
				refreshRate = true;

			RateLookupFragment.this.adults = adults;
			RateLookupFragment.this.children = children;
			RateLookupFragment.this.bags = bags;
			shuttleShare = vehicleCode.equals("Shuttle/Share");

			// If refreshRate is true this means we got updated
			// adults/children/bags
			// so we will refresh the rate
			if (!vehicleCode.equals(previousVehicleId) || refreshRate)

			{
				vehicleId = vehicleCode;
				refreshRate(false, false);
			}

			if (vehicleCode.equals("Shuttle/Share")) {
				shuttleShare = true;
				// A shuttle choice shows the company route's service type instead of a vehicle
				// code, plus a count line: 2 adults, 1 child and no bags give "2 Adults , 1 Child
				// ".
				vehicleTypeText.setText(userSettings.getCompanySettings().getRoute().getServiceType());

				{

					shuttleShareText.setVisibility(View.VISIBLE);

					String s = "";
					s += adults + (adults > 1 ? " Adults " : " Adult ");

					if (children > 0)
						s += ", " + children
								+ (children > 1 ? " Children " : " Child ");

					if (bags > 0)
						s += ", " + bags + (bags > 1 ? " Bags " : " Bag ");

					shuttleShareText.setText(s);
				}
			} else {
				shuttleShare = false;
				shuttleShareText.setVisibility(View.GONE);
				vehicleTypeText.setText(mtypeCode);
			}
		}

		// Cancelling the vehicle screen changes nothing.
		@Override
		public void onCancel() {

		}
	};

	/**
	 * Last hourly duration in minutes, kept at or below 1440.
	 */
	private int minutesOfDay = 0;

	/**
	 * Converts hourlyTime to minutes and stores it, capped at 1440; "2:30" becomes 150, and the
	 * pickers' highest choice, "23:45", is 1425, under the cap.
	 */
	protected void computeHourlyMinutes() {
		int hours = !hourlyTime.isEmpty() ? Integer.parseInt(hourlyTime
				.split(":")[0]) : 0;
		int mins = !hourlyTime.isEmpty() ? Integer.parseInt(hourlyTime
				.split(":")[1]) : 0;

		int minutesOfDayCurrent = hours * 60 + mins;

		if (minutesOfDay != minutesOfDayCurrent) {
			minutesOfDay = (minutesOfDayCurrent) > 1440 ? 1440
					: minutesOfDayCurrent;
		}
	}

	/**
	 * Hours range 0 to 23 and the minute picker has four positions that show 0, 15, 30 and 45; a
	 * saved "2:30" restores hour 2 and minute position 30 / 15 = 2.
	 */
	private void initTimePickers(final NumberPicker hourPicker,
								 final NumberPicker minuteP) {

		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		hourPicker.setWrapSelectorWheel(false);
		final String[] minuteVals = new String[]{"0", "15", "30", "45"};

		minuteP.setMinValue(0);
		minuteP.setMaxValue((minuteVals.length - 1));
		minuteP.setDisplayedValues(minuteVals);
		minuteP.setWrapSelectorWheel(false);

		if (!hourlyTime.isEmpty()) {
			int hours = Integer.parseInt(hourlyTime.split(":")[0]);
			int mins = Integer.parseInt(hourlyTime.split(":")[1]);

			hourPicker.setValue(hours);
			minuteP.setValue(mins / 15);
		}

	}

	/**
	 * Builds the description line as vehicle, hourly time or trip type code, and "from to to";
	 * vehicle "SEDAN", hourly "2:30", a pickup city and an airport dropoff give "SEDAN  |  2 hours
	 * 30 mins  |  Springfield to" followed by the dropoff's airport code.
	 */
	private void updateRouteSummary() {
		String tripType = vehicleTypeText.getText().toString().trim()
				.length() > 0 ? vehicleTypeText.getText().toString().trim()
				+ "  |  " : "";
		String hourTypeText = "";

		if (userSettings.getPriceDisplayMode() == 3) {
			if (hourlyMode) {
				computeHourlyMinutes();
				int hours = !hourlyTime.isEmpty() ? Integer
						.parseInt(hourlyTime.split(":")[0]) : 0;
				int mins = !hourlyTime.isEmpty() ? Integer
						.parseInt(hourlyTime.split(":")[1]) : 0;

				hourTypeText = (hours > 0 ? hours + " hours " : "")
						+ (mins > 0 ? mins + " mins" : "");

				// A zero duration leaves the text empty, so " 0 hours  |  " is used instead.
				hourTypeText += (hourTypeText.trim().length() > 0 ? "  |  "
						: " 0 hours  |  ");
			} else {
				hourTypeText = rateConfig.tripTypeCode + "  |  ";
			}
		}
		// Since && binds tighter than ||, "blank" is used for a null record, a null city, or a
		// record whose city and airport code are both empty; otherwise geo type 1 shows the
		// airport code and any other type shows the city.
		String locations = (pickupLocation == null
				|| pickupLocation.getCity() == null || pickupLocation
				.getCity()
				.isEmpty() && pickupLocation.getAirportCode()
				.isEmpty()) ? "blank to " : (pickupLocation.getGeoType() == 1 ? pickupLocation
				.getAirportCode() : pickupLocation.getCity()) + " to ";

		locations += dropoffLocation == null
				|| dropoffLocation.getCity() == null || dropoffLocation
				.getCity()
				.isEmpty()
				&& dropoffLocation.getAirportCode().isEmpty() ? "blank"
				: (dropoffLocation.getGeoType() == 1 ? dropoffLocation
				.getAirportCode() : dropoffLocation.getCity());

		rideDescriptionText.setText(tripType + hourTypeText + locations);
	}

	/**
	 * Shows a popup under the anchor with its own point-to-point and hourly rows and hour and
	 * minute pickers; its row clicks change hourlyMode and the screen's radios right away, and
	 * only OK saves the time and asks for new rates.
	 */
	public void openHourlyPopup(View anchor) {
		// Inflate the hourly time popup
		View popupView = getLayoutInflater()
				.inflate(R.layout.hourly_time_popup, null);

		final PopupWindow popup = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		final Button okButton = (Button) popupView
				.findViewById(R.id.btnPopupDone);
		// These locals hide the fields of the same names, so in this method they are the popup's
		// rows, not the screen's.
		final LinearLayout pointToPointLayout = (LinearLayout) popupView
				.findViewById(R.id.llPointToPoint);
		final LinearLayout hourlyLayout = (LinearLayout) popupView
				.findViewById(R.id.llHourly);
		final LinearLayout pickersLayout = (LinearLayout) popupView
				.findViewById(R.id.llHourlyPickers);
		final NumberPicker hourPicker = (NumberPicker) popupView
				.findViewById(R.id.npHours);
		final NumberPicker minuteP = (NumberPicker) popupView
				.findViewById(R.id.npMins);
		final ImageView pointToPointRadioGraphix = (ImageView) popupView
				.findViewById(R.id.ivPointToPoint);
		final ImageView hourlyRadioGraphix = (ImageView) popupView
				.findViewById(R.id.ivHourly);

		TextView tvPointToPoint = (TextView) popupView
				.findViewById(R.id.tvPointToPointPopup);
		tvPointToPoint.setText(rateConfig.tripTypeName);

		pointToPointLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hourlyMode) {
					hourlyMode = false;
					updateRouteSummary();
					pointToPointRadio.setChecked(true);
					hourlyRadio.setChecked(false);
					hourlyRadioGraphix.setImageResource(R.drawable.white_radio_not_active);
					pointToPointRadioGraphix.setImageResource(R.drawable.white_radio_active);
					pickersLayout.setVisibility(View.INVISIBLE);
				}
			}
		});

		hourlyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hourlyMode = true;
				updateRouteSummary();
				pointToPointRadio.setChecked(false);
				hourlyRadio.setChecked(true);
				hourlyRadioGraphix.setImageResource(R.drawable.white_radio_active);
				pointToPointRadioGraphix.setImageResource(R.drawable.white_radio_not_active);
				pickersLayout.setVisibility(View.VISIBLE);
			}
		});

		initTimePickers(hourPicker, minuteP);

		// Clicking the row that matches the current mode sets the popup's radio images and picker
		// visibility to match on open.
		if (hourlyMode)
			hourlyLayout.performClick();
		else
			pointToPointLayout.performClick();


		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hourlyMode) {
					// Reads the label at the chosen minute position; "0" is stored as "00", so
					// hour 2 with position 0 gives "2:00" and with position 2 gives "2:30".
					String minVal = minuteP.getDisplayedValues()[minuteP.getValue()];

					hourlyTime = hourPicker.getValue() + ":" + (minVal.equals("0") ? "00" : minVal);

					String hourTextVal = hourPicker.getValue() > 0 ? hourPicker.getValue() + "h" : "";
					String minTextVal = !minVal.equals("0") ? (" " + minVal + "m") : "";
					if (hourTextVal.isEmpty())
						minVal.trim();

					// Hour 2 with 30 minutes is labeled "Hourly (2h 30m)"; zero hours and zero
					// minutes give "Hourly (0m)".
					String hourlyTextVal = !(hourTextVal + minTextVal).isEmpty()
							? "Hourly (" + hourTextVal + minTextVal + ")" : "Hourly (0m)";

					hourlyText.setText(hourlyTextVal);
				}

				popupMask.setVisibility(View.GONE);
				popup.dismiss();
				refreshRate(true, false);
			}
		});

		popup.setFocusable(true);
		// The mask is hidden however the popup closes; closing without OK leaves hourlyTime
		// unchanged and starts no refresh.
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				popupMask.setVisibility(View.GONE);
			}
		});

		int offsetY;
		final int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);

		// Places the popup just below the anchor: an anchor whose top is at 400 on screen with
		// height 120 puts it at y 520.
		offsetY = loc[1] + anchor.getHeight();

		popup.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
				offsetY);

		// The mask stays visible while the popup is open and is hidden again when it is dismissed.
		popupMask.setVisibility(View.VISIBLE);
	}
}
