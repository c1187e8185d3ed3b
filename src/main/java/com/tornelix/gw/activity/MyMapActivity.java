/*
 * Shows a Google map of the user's position, a pickup and dropoff route, or nearby vehicles with
 * their ETAs, and passes the addresses it resolves to registered callbacks. onCreate checks
 * location permissions. Once they are granted, either at once or in onRequestPermissionsResult, it
 * builds a GoogleApiClient, requests the map asynchronously and connects; onConnected then starts
 * fused location updates that keep currentLocation fresh. Geocoding runs in AsyncTasks on the
 * thread pool: each tries the platform Geocoder, then AppUtils.geocodeAddresses, and in showRoute
 * an HTTP geocode, and touches the map only in onPostExecute on the UI thread. The markers list
 * mirrors what has been drawn and each display path clears and rebuilds it, while centerLatLng,
 * autoZoom and the static instance are shared by these tasks and timers.
 */
package com.tornelix.gw.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.config.AppConstants;
import app.ride.model.ApiResponse;
import app.ride.model.Destination;
import app.ride.model.GeoPoint;
import app.ride.model.LocationRecord;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tornelix.gw.structs.GeoZone;
import com.tornelix.gw.structs.MapMarker;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own Play services connection and failure listener, fused location listener
 * and map-ready callback; these roles are wired up in buildApiClient, startLocationUpdates and
 * initMap.
 */
public class MyMapActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener, OnMapReadyCallback {

	/**
	 * View of the map fragment, set in setGoogleMap. fetchCurrentAddress returns early while it is
	 * null, but the display methods call invalidate on it directly, so they rely on the map being
	 * ready.
	 */
	private View mapView = null;
	/**
	 * Stays null until the map-ready callback runs setGoogleMap; moveCameraTo tests it to decide
	 * whether to request the map first or move at once.
	 */
	public GoogleMap googleMap = null;
	/**
	 * Set in onCreate to the most recently created activity; every Geocoder here uses it as its
	 * Context, and getInstance returns it.
	 */
	private static MyMapActivity instance = null;
	private HashMap<Marker, MarkerOptions> markerMap = null;
	private ProgressDialog progressDialog = null;
	private AddressCallback addressListener = null;
	/**
	 * Gates the delayed address fetch that dispatchTouchEvent schedules while a network is
	 * available; setAutoRecenter toggles it. The offline recentre path does not check it.
	 */
	private boolean recenterEnabled = true;
	private LocationManager locationManager = null;
	/**
	 * A new Timer is created on each finger release; the paired flag records that a task is
	 * pending, so the next finger press knows it must cancel it.
	 */
	private Timer recenterTimer = null;
	private Timer fallbackRecenterTimer = null;
	private boolean recenterScheduled = false;
	private boolean fallbackScheduled = false;
	/**
	 * Map point treated as the current centre. setGoogleMap, the GPS listener,
	 * resolveCurrentLocation and resolveTripPoints write it, and RecenterTask moves the camera
	 * back to it.
	 */
	private LatLng centerLatLng = null;
	private LocationCallback resultListener = null;
	/**
	 * While true, showLocation recentres the camera on each marker it adds. showRoute and
	 * showVehicleEtas set it to false after fitting the camera, and nothing in this class sets it
	 * back to true.
	 */
	private boolean autoZoom = true;
	private boolean useOffsetCenter = true;
	/**
	 * Record of the markers drawn on the map. It is cleared at the start of each display path
	 * (task onPreExecute, moveCamera, setRoute, showLocationItems) and replayed by zoomToMarkers,
	 * setupInfoWindow and showRoute.
	 */
	private List<MapMarker> markers = new ArrayList<MapMarker>();
	private SessionManager session = null;
	/**
	 * Latest known fix. onConnected, onLocationChanged and fetchLastKnownLocation write it, and it
	 * is saved and restored across activity recreation under LOCATION_KEY.
	 */
	public Location currentLocation = null;
	/**
	 * Rebuilt by each showVehicleEtas run to hold the nearest vehicle of each type name, sorted by
	 * distance; it drives the ETA buttons and is passed to BookRideActivity.
	 */
	public ArrayList<Destination> vehicleEtaItems;
	/**
	 * Set together with vehicleNum when an ETA button is clicked, just before
	 * resolveCurrentLocation runs; rideListener then forwards both as intent extras.
	 */
	public String vehicleType = "";
	public String vehicleNum = "";
	/**
	 * Kept parallel to vehicleEtaItems while vehicles are collected: the index of a type name here
	 * is the index of its chosen vehicle there.
	 */
	public ArrayList<String> etaVehicleNames;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in restoreState.
	 */
	private static final String LOCATION_KEY = "location-key";
	private static final String LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key";

	/**
	 * Created by createLocationRequest inside buildApiClient; startLocationUpdates needs it to
	 * exist.
	 */
	LocationRequest locationRequest;

	/**
	 * Receives the result of fetchCurrentAddress, the address under the map centre. onPostExecute
	 * calls it without a null check, so setAddressListener must run before that task finishes.
	 */
	public interface AddressCallback {
		public void onAddressResolved(String address,
				LocationRecord savedAddress);
	}

	/**
	 * onLocationSelected is fed by the platform GPS listener once it has geocoded a fix;
	 * onRouteSelected is fed by resolveTripPoints.
	 */
	public interface LocationCallback {
		public void onLocationSelected(String address,
				LocationRecord savedAddress);

		public void onRouteSelected(String source, String destination,
				GeoPoint location);

	}

	public interface TripDetailsCallback {

		public void onTripDetails(String id, String reference,
				String startAddress, String endAddress, String tripStartTime,
				String tripDistance);

	}

	public interface BookingCallback {

		public void onBookingConfirmed(int bookingId, String city,
				String state, String zip, String passengerFirstName,
				String passengerLastName, String phone, String email,
				String pickup, String dropoff, String pickupCoords,
				String dropoffCoords, String vehicleType, String notes,
				GeoPoint location, String formatStartDateTime, Date startDate);

		public void onBookingUpdated(int bookingId, String city, String state,
				String zip, String passengerFirstName,
				String passengerLastName, String phone, String email,
				String pickup, String dropoff, String pickupCoords,
				String dropoffCoords, String vehicleType, String notes,
				GeoPoint location, String formatStartDateTime, Date startDate);

		public void onBookingCancelled(int bookingId, String driverName,
				String driverPhone, String driverId, String city, String state,
				String zip, String passengerFirstName,
				String passengerLastName, String phone, String email,
				String pickupCoords, int passengerCount, String dropoffCoords,
				String notes, GeoPoint location, String formatStartDateTime);

	}

	public interface PlaceCallback {

		public void onPlaceResolved(String city, String zip, GeoPoint location);

		public void onRouteResolved(String fromCity, String toCity);

	}

	/**
	 * Formatted time of the last fused location update; it is saved and restored alongside
	 * currentLocation.
	 */
	String lastUpdateTime;

	/**
	 * True while a Play services resolution or error dialog is in progress. It stops
	 * onConnectionFailed from starting a second resolution and stops onRequestPermissionsResult
	 * from building a client. onActivityResult for request 1001 and the error dialog's dismissal
	 * clear it.
	 */
	private boolean resolvingError;

	/**
	 * Platform LocationManager listener that acts once: after its first fix has been geocoded,
	 * onPostExecute unregisters it.
	 */
	private final LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// Reverse geocodes the fix off the UI thread, then moves the camera and reports the
			// address on the UI thread.
			AsyncTask<Location, Void, List<Address>> task = new AsyncTask<Location, Void, List<Address>>() {

				// Written in doInBackground and read in onPostExecute, which runs only after
				// doInBackground returns.
				private String formattedAddress = "";
				private double latitude = 0d;
				private double longitude = 0d;

				// Background
				@Override
				protected List<Address> doInBackground(Location... locations) {
					Geocoder geocoder = new Geocoder(instance);
					List<Address> addresses = null;
					try {

						if (locations[0] != null) {

							latitude = locations[0].getLatitude();
							longitude = locations[0].getLongitude();

							try {

								// The platform geocoder is tried first. If it throws, the AppUtils
								// helper is used instead, and if the result is still null or empty
								// the helper is called again.
								addresses = geocoder.getFromLocation(
										latitude,
										longitude, 1);

							} catch (Exception _ex) {

								addresses = AppUtils
										.geocodeAddresses(
												latitude,
												longitude,
												"",
												0);

							}

							if (addresses == null
									|| addresses.size() == 0) {

								addresses = AppUtils.geocodeAddresses(
										latitude, longitude,
										"", 0);
							}

						}

					} catch (Exception _ex) {

					}

					// Null when the location was null or every lookup failed; onPostExecute then
					// only unregisters the listener.
					return addresses;

				}

				// Post execute
				@Override
				public void onPostExecute(List<Address> addresses) {

					try {

						// Unregistering here makes the first geocoded fix end GPS updates. A
						// SecurityException means the permission was withdrawn, so the permission
						// dialog is shown instead.
						locationManager.removeUpdates(locationListener);

					} catch (SecurityException _ex) {

						showPermissionError();

					}

					if (addresses != null && addresses.size() > 0) {

						Address address = addresses.get(0);
						// Moves to the raw fix coordinates through moveCameraTo, which clears the
						// map and leaves a single marker at zoom 15.
						moveToCoordinates(latitude, longitude,
								5002);

						if (resultListener != null) {

							//Thoroughfare is blank if a landmark is involved, so we use the feature's name
							if ((address.getThoroughfare() == null) && (address.getFeatureName() != null)){

								address.setThoroughfare(address.getFeatureName());

							}

							if ((address.getSubThoroughfare() == null) && (address.getFeatureName() != null)){

								address.setThoroughfare(address.getFeatureName());

							}
							// The formatted text and the filled LocationRecord describe the same
							// Address and are handed to the result listener together.
							formattedAddress = AppUtils.formatAddress(address);

							GeoPoint thisPoint = new GeoPoint();

							thisPoint.setLatitude(latitude);
							thisPoint.setLongitude(longitude);
							LocationRecord savedAddress = AppUtils.createEmptySavedAddress();

							AppUtils.fillLocationFromAddress(savedAddress, address);

							resultListener.onLocationSelected(
									formattedAddress, savedAddress);

						}

						// Uses the geocoded address coordinates, which can differ slightly from
						// the fix. The camera move below then resets the zoom to 10, overriding
						// the zoom 15 that moveCamera set.
						centerLatLng =  new LatLng(address.getLatitude(),
								address.getLongitude());

						googleMap
								.moveCamera(CameraUpdateFactory
										.newLatLngZoom(new LatLng(address
														.getLatitude(),
														address
																.getLongitude()),
												10.0F));

					}

				}

			};

			// Runs on the thread pool so this geocode does not queue behind other AsyncTasks.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);

		}

		@Override
		public void onProviderDisabled(String s) {

		}

		@Override
		public void onProviderEnabled(String s) {

		}

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) {

		}

	};
	/**
	 * Used by the ETA buttons: it centres the map on the pickup point, then opens BookRideActivity
	 * with the pickup record, the ETA list, the address text and the chosen vehicle.
	 */
	private RideSelectionCallback rideListener = new RideSelectionCallback() {
		@Override
		public void onRideSelected(LocationRecord savedLocation, String address, GeoPoint location) {
			LatLng pickupLatLng = new LatLng(location.getLatitude(),
					location.getLongitude());

			// append is false, so the map is cleared and jumps to zoom 15 with one marker at the
			// pickup point.
			MyMapActivity.this.moveCameraTo(pickupLatLng,
					5002, false);

			Intent _intent = new Intent(MyMapActivity.this, BookRideActivity.class);
			Bundle _args = new Bundle();
			// putSerializable accepts only Serializable values. vehicleEtaItems is still null if
			// showVehicleEtas has never reached its collection step.
			_args.putSerializable("pickupLocation", savedLocation);
			_args.putSerializable("listVehicleEtaItems", vehicleEtaItems);
			_intent.putExtras(_args);

			_intent.putExtra("addressString", address);
			_intent.putExtra("vehicleType", vehicleType);
			_intent.putExtra("vehicleNum", vehicleNum);
			_intent.putExtra("isRideOnDemand", true);

			startActivity(_intent);
		}
	};

	public interface RideSelectionCallback {
		void onRideSelected(LocationRecord savedLocation, String address, GeoPoint location);
	}

	/**
	 * Returns the activity most recently created, or null before any onCreate has run.
	 */
	public static MyMapActivity getInstance() {

		return instance;

	}

	/**
	 * Fired by recenterTimer on the Timer's own thread. It hops to the UI thread because
	 * fetchCurrentAddress reads view sizes and the map projection.
	 */
	class FetchAddressTask extends TimerTask {

		@Override
		public void run() {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					fetchCurrentAddress();

				}

			});

		}

	}

	// adds a marker and, while auto zoom is on, centres the camera on it
	private void showLocation(LatLng latLng, String title,
			
			String snippet, int markerType, int zIndex) {

		// Each call jumps to the marker at zoom 10, so when several markers are shown in a row the
		// camera ends on the last one.
		if (this.autoZoom == true) {

			final int height = this.getResources().getDisplayMetrics().heightPixels;

			LatLng centerLatLon = null;

			if (height > 325) {

				centerLatLon = new LatLng(latLng.latitude, latLng.longitude);

			} else {

				centerLatLon = new LatLng(latLng.latitude, latLng.longitude);

			}

			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(centerLatLon,
					10.0F);

			googleMap.moveCamera(cameraUpdate);

		}

		// zIndex is passed on as addMarker's icon code; in showRoute this is each GeoZone's
		// getRadius value.
		this.addMarker(latLng, title, snippet, zIndex);

		mapView.invalidate();

	}

	/**
	 * Replaces the markers list with one entry per zone, using getRadius as the icon code. It does
	 * not clear the map, so callers clear googleMap first.
	 */
	private void showLocationItems(List<GeoZone> places) {

		this.markers.clear();

		for (GeoZone place : places) {

			this.addMarker(place.getCenter(), place.getName(),
					
					place.getId(), place.getRadius());

		}

		mapView.invalidate();

	}

	/**
	 * Adds a map marker for every entry in markers and records it in markerMap, then installs an
	 * adapter that draws every info window from one shared inflated layout.
	 */
	private void setupInfoWindow() {

		for (int i = 0; i < this.markers.size(); i++) {

			Marker _marker = googleMap.addMarker(this.markers.get(i)
					.toMarkerOptions());
			this.markerMap.put(_marker, this.markers.get(i)
					.toMarkerOptions());

		}
		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			// A single view is reused for every marker, and getInfoWindow refills its texts on
			// each call.
			private final View infoView = getLayoutInflater().inflate(
					R.layout.custom_map_marker, null);

			@Override
			public View getInfoContents(Marker marker) {
				// Because getInfoWindow returns a view, the map uses that view for the whole
				// window and never asks for contents.
				return null;
			}

			@Override
			public View getInfoWindow(Marker marker) {

				String _title = marker.getTitle();
				String _markerInfo = "";

				TextView txtInfoWindowTitle = (TextView) infoView
						.findViewById(R.id.txtInfoWindowTitle);
				final TextView txtInfoWindowSnippet = (TextView) infoView
						.findViewById(R.id.txtInfoWindowSnippet);
				final ImageView ivInfoWindowBookRide = (ImageView) infoView
						.findViewById(R.id.ivInfoWindowBookRide);



				if (_title != null) {

					if (_title.equalsIgnoreCase("Current location")) {

						txtInfoWindowTitle.setVisibility(View.GONE);
						ivInfoWindowBookRide.setVisibility(View.GONE);

					}

					// Any non-null title is shown prefixed with "Type: ".
					_markerInfo = "Type: " + _title;

				}

				txtInfoWindowTitle.setText(_markerInfo);

				if (marker.getSnippet() != null) {

					// A snippet with exactly one slash shows only the part after it. For example
					// "12 / ETA: 5 mins" from showVehicleEtas becomes " ETA: 5 mins". Any other
					// slash count shows the whole snippet.
					String[] _info = marker.getSnippet().split("/");

					if (_info.length == 2) {

						txtInfoWindowSnippet.setText(_info[1]);

					} else {

						txtInfoWindowSnippet.setText(marker.getSnippet());

					}

				}

				return infoView;

			}

		});
	}

	/**
	 * Fields whose key is absent from the bundle keep their current values. A null bundle, on
	 * first launch, changes nothing.
	 */
	private void restoreState(Bundle savedInstanceState){

		if (savedInstanceState != null) {

			if (savedInstanceState.keySet().contains(LOCATION_KEY)) {

				currentLocation = savedInstanceState
						.getParcelable(LOCATION_KEY);

			}

			if (savedInstanceState.keySet().contains(
					LAST_UPDATED_TIME_STRING_KEY)) {

				lastUpdateTime = savedInstanceState
						.getString(LAST_UPDATED_TIME_STRING_KEY);

			}

		}

	}

	/**
	 * With append true the camera animates to the point and keeps its zoom; otherwise it jumps
	 * there at zoom 15. The clear then removes every earlier overlay and record, so one marker
	 * with empty title and snippet is left.
	 */
	private void moveCamera(LatLng latLng, int markerType, boolean append) {

		LatLng centerLatLon = null;

		final int height = this.getResources().getDisplayMetrics().heightPixels;

		if (height > 325) {

			centerLatLon = new LatLng(latLng.latitude, latLng.longitude);

		} else {

			centerLatLon = new LatLng(latLng.latitude, latLng.longitude);

		}

		if (append) {

			CameraUpdate cameraUpdate = CameraUpdateFactory
					.newLatLng(centerLatLon);
			googleMap.animateCamera(cameraUpdate);

		} else {

			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
					centerLatLon, 15f);
			googleMap.moveCamera(cameraUpdate);

		}

		googleMap.clear();

		this.markers.clear();
		this.addMarker(latLng, "", "", markerType);

		mapView.invalidate();

	}

	/**
	 * Keeps the map, hides the zoom buttons and compass, and sets centerLatLng from a screen
	 * point. For a 480×800 view the point is (240, 600), three quarters down. A view 325 px tall
	 * or less uses 1.7 times the height, e.g. 300 → y 510.
	 */
	private void setGoogleMap(GoogleMap mMap) {

		googleMap = mMap;

		mapView = getSupportFragmentManager()
				.findFragmentById(R.id.map_google).getView();

		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setCompassEnabled(false);

		Projection projection = null;
		Point middleScreenPoint = null;

		if (this.useOffsetCenter == true) {

            if (mapView.getHeight() > 325) {

				projection = googleMap.getProjection();
				middleScreenPoint = new Point(mapView.getWidth() / 2,
						(int) (mapView.getHeight() * 0.75));

            } else {

				projection = googleMap.getProjection();
				middleScreenPoint = new Point(mapView.getWidth() / 2,
						(int) (mapView.getHeight() * 1.7));

            }

		} else {

			projection = googleMap.getProjection();
			middleScreenPoint = new Point(mapView.getWidth() / 2,
					(int) (mapView.getHeight()));

		}

		// The projection reflects the camera as it stands when the map becomes ready.
		centerLatLng = projection.fromScreenLocation(middleScreenPoint);

		mapView.setClickable(true);

	}

	/**
	 * Does nothing when the map already exists; moveCameraTo calls moveCamera directly in that
	 * case. Otherwise the move waits until the map-ready callback has stored the map.
	 */
	private void initMapThenMove(final LatLng latLng, final int markerType,
			final boolean append) {

		if (googleMap == null) {

			((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map_google))
					.getMapAsync(new OnMapReadyCallback() {

						@Override
						public void onMapReady(GoogleMap mMap) {

							MyMapActivity.this.setGoogleMap(mMap);
							MyMapActivity.this.moveCamera(
									latLng, markerType, append);

						}

					});

		}

	}

	/**
	 * Registers this activity's onMapReady; it is skipped when the map is already set.
	 */
	private void initMap() {

		if (googleMap == null) {

			((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map_google))
					.getMapAsync(this);

		}

	}

	/* Creates a dialog for an error message */
	private void showErrorDialog(int errorCode) {

		// Create a fragment for the error dialog
		ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
		// Pass the error that should be displayed
		Bundle args = new Bundle();

		// Read back under the same key by ErrorDialogFragment.onCreateDialog.
		args.putInt("dialog_error", errorCode);
		dialogFragment.setArguments(args);
		dialogFragment.show(getFragmentManager(), "errordialog");

	}

	/**
	 * Handles the logout started from the permission dialog. Status 999 sends the user to
	 * LoginActivity unless the session user may log in without a PIN.
	 */
	private RideServiceClient.ResultCallback apiCallback = new RideServiceClient.ResultCallback() {
		@Override
		public void onResult(ApiResponse result) {

			if (result.getStatusCode() == 999) {

				if (!session.getUser().getCanLoginWithoutPin()){
					getSharedPreferences("PREFS_FILE" + getString(R.string.app_name),0);

					navigateToLogin();
				}

			}

			return;

		}

	};
	
	/**
	 * CLEAR_TOP drops activities above an existing LoginActivity, and finish removes this map from
	 * the back stack.
	 */
	public void navigateToLogin() {
		
		Intent _intent = new Intent(this, LoginActivity.class);
		_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(_intent);
		finish();
		
	}

	/**
	 * Reads the stored session token when the dialog is built. Pressing the button logs out
	 * through apiCallback, which may then open the login screen.
	 */
	public void showPermissionError() {

		final RideServiceClient client = RideServiceClient.getInstance();
		final String token = getSharedPreferences("PREFS_FILE" + getString(R.string.app_name),0).getString("SESSION_TOKEN", "");

		AppUtils.showMessageDialog(this, "Permissions Error", "Please go to Settings to review and accept the required permissions. Once accepted, please login again.", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				client.logout(MyMapActivity.this, apiCallback, "YOUR_CLIENT_APP_ID", token);

			}

		});

	}

	// Trigger new location updates at interval
	protected void startLocationUpdates() {

		// Needs a connected apiClient and an existing locationRequest. A SecurityException shows
		// the permission dialog; any other failure is ignored, and updates simply do not start.
		try {

			LocationServices.FusedLocationApi
					.requestLocationUpdates(apiClient,
							locationRequest,
							this);

		} catch(SecurityException  _ex){

			showPermissionError();

		} catch (Exception _ex){

		}

	}

	/**
	 * The guard covers a client that was never built, which happens before permission is granted,
	 * or one that is not connected.
	 */
	protected void stopLocationUpdates() {

		if ((apiClient != null) && apiClient.isConnected()) {

			LocationServices.FusedLocationApi
					.removeLocationUpdates(apiClient,
							this);

		}

	}

	/**
	 * Jumps to zoom 15 at latLng without changing markers.
	 */
	public void zoomToPoint(LatLng latLng, int height) {

		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
				latLng, 15.0F);

		googleMap.moveCamera(cameraUpdate);

	}

	/**
	 * Draws the marker, then records a MapMarker with the same title, snippet, icon and position;
	 * the icon code also serves as its z index. The map must already exist.
	 */
	public void addMarker(LatLng latLng, String title,
			String snippet, int icon) {

		MarkerOptions options = new MarkerOptions();
		BitmapDescriptor bitmap = AppUtils.getMarkerIcon(icon);

		options.icon(bitmap);
		options.snippet(snippet);
		options.title(title);
		options.position(latLng);

		googleMap.addMarker(options);

		MapMarker thisMarker = new MapMarker();

		thisMarker.setTitle(title);
		thisMarker.setSnippet(snippet);
		thisMarker.setIcon(bitmap);
		thisMarker.setZIndex(icon);
		thisMarker.setLatitude(latLng.latitude);
		thisMarker.setLongitude(latLng.longitude);
		thisMarker.loadFrom(options);
		this.markers.add(thisMarker);

	}

	/**
	 * Builds a GoogleApiClient with the LocationServices API.
	 */
	protected synchronized void buildApiClient() {

		// Each call replaces apiClient and builds a fresh locationRequest. checkLocationPermission
		// and onRequestPermissionsResult both call it, so every successful check builds a new
		// client.
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
		builder.addConnectionCallbacks(this);
		builder.addOnConnectionFailedListener(this);
		builder.addApi(LocationServices.API);
		apiClient = builder.build();

		createLocationRequest();

	}

	/**
	 * Unregisters the platform GPS listener; if permission was withdrawn, the permission dialog is
	 * shown instead.
	 */
	public void removeGpsUpdates() {

		try {

			locationManager.removeUpdates(locationListener);

		} catch (SecurityException _ex){

			showPermissionError();

		}

	}

	public GoogleApiClient apiClient;
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult does not check it.
	 */
	final static int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

	/**
	 * Either asks for the missing permissions, and onRequestPermissionsResult finishes the setup,
	 * or sets up at once. The order is build the client (which also creates the request), request
	 * the map, then connect.
	 */
	void checkLocationPermission() {

		if (!hasPermissions(this, AppConstants.permissions)) {

			ActivityCompat.requestPermissions(this,
			AppConstants.permissions, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

			//Android is asking for permission, so the actual map building will happen in onRequestPermissionsResult() below. Do nothing here.

		} else {

			//Not asking for permission, so just draw the map now.
			buildApiClient();
			initMap();
			apiClient.connect();

		}

	}


	/**
	 * Requests fused updates every 30 s and accepts them as often as every 15 s.
	 */
	protected void createLocationRequest() {

		locationRequest = new LocationRequest();

		// desired interval for active location updates
		locationRequest.setInterval(30000L);

		// fastest interval for active location updates
		locationRequest.setFastestInterval(15000L);

		locationRequest.setPriority(100);

	}

	/**
	 * Sees every touch before child views and always passes it on. A finger release schedules a
	 * task for 1 s later, and a new press before then cancels it, so the task runs only after the
	 * map rests for a second. The network is checked on each event, so a press and release can
	 * take different branches.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// finger released
		if (ev.getAction() ==  MotionEvent.ACTION_UP && this.recenterEnabled && AppUtils.isNetworkAvailable(this) == true) {

			recenterTimer = new Timer();
			recenterTimer.schedule(new FetchAddressTask(), 1000);
			recenterScheduled = true;

		}

		// finger pressed
		if (ev.getAction() ==   MotionEvent.ACTION_DOWN && this.recenterEnabled && AppUtils.isNetworkAvailable(this) == true) {

			if (recenterScheduled == true){
				recenterTimer.cancel();
				recenterScheduled = false;

			}

		}

		// finger released
		if (ev.getAction() == MotionEvent.ACTION_UP
				&& AppUtils.isNetworkAvailable(this) == false) {

			fallbackRecenterTimer = new Timer();
			fallbackRecenterTimer.schedule(new RecenterTask(), 1000);
			fallbackScheduled = true;

		}

		// finger pressed
		if (ev.getAction() == MotionEvent.ACTION_DOWN
				&& AppUtils.isNetworkAvailable(this) == false) {

			if (fallbackScheduled == true){
				fallbackRecenterTimer.cancel();
				fallbackScheduled = false;

			}

		}

		return super.dispatchTouchEvent(ev);

	}

	/**
	 * On the UI thread, moves the camera back to centerLatLng at the current zoom; this is the
	 * path used when there is no network to geocode.
	 */
	class RecenterTask extends TimerTask {

		@Override
		public void run() {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					CameraUpdate cameraUpdate = CameraUpdateFactory
							.newLatLng(centerLatLng);
					googleMap.moveCamera(cameraUpdate);

				}

			});

		}

	}


	/**
	 * Tries fused location, then the GPS and network providers' last fixes, then the session's
	 * saved location. The saved location uses the address argument as its provider name. It
	 * returns true unless something throws, for example a SecurityException, in which case
	 * currentLocation may be partly updated. It is called from worker threads.
	 */
	protected boolean fetchLastKnownLocation(String address){

		try {

			// Resetting to null means the fused lookup below always runs.
			currentLocation = null;

			Location nullLocation = new Location("");

			if ((currentLocation == null) || currentLocation.equals(nullLocation)){

				currentLocation = new Location("");
				currentLocation = LocationServices.FusedLocationApi
						.getLastLocation(apiClient);

			}

			if ((currentLocation == null) || currentLocation.equals(nullLocation)){

				currentLocation = new Location("");

				currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			}

			if ((currentLocation == null) || currentLocation.equals(nullLocation)){

				currentLocation = new Location("");

				currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			}

			if (((currentLocation == null) || currentLocation.equals(nullLocation)) && (session.getSavedLocation() != null)) {

				currentLocation = new Location(address);

				currentLocation.setLatitude(session.getSavedLocation()
						.getLatitude());
				currentLocation.setLongitude(session.getSavedLocation()
						.getLongitude());

			}

			return true;

		} catch (Exception _ex){

			return false;

		}

	}

	/**
	 * onPreExecute, on the UI thread, turns the middle of the map view into a coordinate; a
	 * 480×800 view gives (240, 400). doInBackground reverse geocodes that point, and onPostExecute
	 * passes the result to addressListener.
	 */
	public void fetchCurrentAddress() {

		if (mapView == null) {

			return;

		}

		AsyncTask<Void, Void, LocationRecord> task = new AsyncTask<Void, Void, LocationRecord>() {

			Geocoder geocoder = new Geocoder(instance);
			private String formattedAddress = "";
			// View sizes are captured when the task is built, on the calling thread.
			private final int screenWidth = mapView.getWidth();
			private final int screenHeight = mapView.getHeight();
			// This field shadows the activity's centerLatLng, so this task never changes the
			// shared centre.
			LatLng centerLatLng = null;

			@Override
			protected void onPreExecute() {

				Projection projection = null;
				Point middleScreenPoint = null;

				if (useOffsetCenter == true) {

					if (screenHeight > 325) {

						projection = googleMap.getProjection();
						middleScreenPoint = new Point(screenWidth / 2,
								(int) (screenHeight * 0.5));

					} else {

						projection = googleMap.getProjection();
						middleScreenPoint = new Point(screenWidth / 2,
								(int) (screenHeight * 0.5));

					}

				} else {

					projection = googleMap.getProjection();
					middleScreenPoint = new Point(screenWidth / 2, (int) ((screenHeight / 2)));

				}

				centerLatLng = projection.fromScreenLocation(middleScreenPoint);

			}

			// Background
			@Override
			protected LocationRecord doInBackground(Void... params) {

				List<Address> addresses = null;
				Address address = null;

				try {

					try {

						addresses = geocoder.getFromLocation(
								centerLatLng.latitude, centerLatLng.longitude, 1);

					} catch (Exception _ex) {

						addresses = AppUtils.geocodeAddresses(
								centerLatLng.latitude, centerLatLng.longitude, "",
								0);

					}

					if (addresses == null || addresses.size() == 0) {

						addresses = AppUtils.geocodeAddresses(
								centerLatLng.latitude, centerLatLng.longitude, "", 0);

					}

					if (addresses != null && addresses.size() > 0) {

						address = addresses.get(0);

						try {

							//Thoroughfare is blank if a landmark is involved, so we use the feature's name
							if ((address.getThoroughfare() == null) && (address.getFeatureName() != null)){

								address.setThoroughfare(address.getFeatureName());

							}

							if ((address.getSubThoroughfare() == null) && (address.getFeatureName() != null)){

								address.setThoroughfare(address.getFeatureName());

							}

							// If the formatter yields only blanks, the text is built by hand as
							// subThoroughfare thoroughfare, locality, admin area postal code
							// country code.
							formattedAddress = AppUtils.formatAddress(address);

							if (formattedAddress.trim().equals("")){

								formattedAddress = address.getSubThoroughfare() + " "
										+ address.getThoroughfare() + ", "
										+ address.getLocality() + ", "
										+ address.getAdminArea() + " "
										+ address.getPostalCode() + " "
										+ address.getCountryCode();

							}

						} catch (Exception _ex){

						}

					}

				} catch (Exception _ex) {

				}

				// A record is always returned; it is filled from null when no address was found.
				LocationRecord savedAddress = AppUtils.createEmptySavedAddress();

				AppUtils.fillLocationFromAddress(savedAddress, address);

				return savedAddress;

			}

			// Post execute
			@Override
			public void onPostExecute(LocationRecord savedAddress) {

				// Called without a null check, so setAddressListener must have run before the task
				// finishes.
				addressListener.onAddressResolved(formattedAddress,
						savedAddress);

			}

		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Makes sure a fix exists, reverse geocodes it, and on the UI thread builds a LocationRecord
	 * and calls the callback with the address's coordinates. If fetchLastKnownLocation threw, the
	 * permission dialog is shown; if no address was found, the callback is not called.
	 */
	public void resolveCurrentLocation(RideSelectionCallback callback) {

		AsyncTask<Void, Void, List<Address>> task = new AsyncTask<Void, Void, List<Address>>() {

			private String formattedAddress = "";

			boolean resolved = true;

			// Background
			@Override
			protected List<Address> doInBackground(Void... params) {

				List<Address> addresses = null;

                Geocoder geocoder = new Geocoder(instance);

                if ((currentLocation == null) || currentLocation.equals(new Location(""))){

					// formattedAddress is still empty here, so a saved-location fallback gets an
					// empty provider name.
					resolved = MyMapActivity.this
							.fetchLastKnownLocation(formattedAddress);

				}

				if (resolved) {

					try {

						if (currentLocation != null) {

                            addresses = geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);


                            if (addresses == null || addresses.size() == 0) {

                                addresses = AppUtils.geocodeAddresses(currentLocation.getLatitude(), currentLocation.getLongitude(), "", 0);

                            }


						}

					} catch (Exception _ex) {

					}

				}

				return addresses;

			}

			// Post execute
			@Override
			public void onPostExecute(List<Address> addresses) {

				if (resolved) {

					Address address = null;
					LatLng latLng = null;
					GeoPoint result = new GeoPoint();
					LocationRecord savedAddress = AppUtils.createEmptySavedAddress();

					if (addresses != null && addresses.size() > 0) {

						address = addresses.get(0);
						latLng = new LatLng(
								address.getLatitude(),
								address.getLongitude());

						// The shared centre and AppUtils.lastLocation take the geocoded address's
						// coordinates, not the raw fix.
						centerLatLng = latLng;

						result.setLatitude(latLng.latitude);
						result.setLongitude(latLng.longitude);
						AppUtils.lastLocation = latLng;

					}

					if (callback != null && address != null) {

						//Thoroughfare is blank if a landmark is involved, so we use the feature's name
						if ((address.getThoroughfare() == null) && (address.getFeatureName() != null)){

							address.setThoroughfare(address.getFeatureName());

						}

						if ((address.getSubThoroughfare() == null) && (address.getFeatureName() != null)){

							address.setThoroughfare(address.getFeatureName());

						}

						//get a formatted address
						formattedAddress = AppUtils.formatAddress(address);
						AppUtils.fillLocationFromAddress(savedAddress, address);

						try {

							if (formattedAddress.trim().equals("")){

								formattedAddress = address.getSubThoroughfare() + " "
										+ address.getThoroughfare() + ", "
										+ address.getLocality() + ", "
										+ address.getAdminArea() + " "
										+ address.getPostalCode() + " "
										+ address.getCountryCode();

							}

						} catch (Exception _ex){

						}

						// result holds the address coordinates, and formattedAddress falls back to
						// the hand-built form when the formatter yields blanks.
						callback.onRideSelected(savedAddress,
								formattedAddress, result);

					}

				} else {

					showPermissionError();

				}

			}

		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Calls the geocode web service for the address, reads the whole body and takes the first
	 * result's geometry.location. It never returns null: on a network or parse failure the
	 * GeoPoint is returned as constructed.
	 */
	public GeoPoint geocodeViaHttp(String address) {

		// The address to be geocoded
		String url = AppConstants.googleUrl() + "/maps/api/geocode/json?address="
				+ URLEncoder.encode(address) + "&sensor=false";

		HttpURLConnection conn = null;
		StringBuilder jsonResults = new StringBuilder();
		GeoPoint result = new GeoPoint();
		try {
			// Create a URL object holding our url
			URL myUrl = new URL(url);
			// Create a connection
			conn = (HttpURLConnection) myUrl.openConnection();
			InputStream ins = conn.getInputStream();

			// Read the response character by character
			int c;
			while ((c = ins.read()) != -1)

				jsonResults.append((char) c);

		} catch (Exception _ex) {

		}

		// Create a JSON object hierarchy from the results
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj = new JSONObject(jsonResults.toString());

			// Longitude is set before latitude. If "results" is empty, getJSONObject(0) throws a
			// JSONException and neither is set.
			result.setLongitude((Double) ((JSONObject) (((JSONArray) jsonObj
					.get("results")).getJSONObject(0).getJSONObject("geometry")
					.getJSONObject("location"))).getDouble("lng"));

			result.setLatitude((Double) ((JSONObject) (((JSONArray) jsonObj
					.get("results")).getJSONObject(0).getJSONObject("geometry")
					.getJSONObject("location"))).getDouble("lat"));

		} catch (JSONException e) {

		}

		return result;

	}

	/**
	 * Reached through initMap; it only stores and configures the map and does not move the camera.
	 */
	@Override
	public void onMapReady(GoogleMap mMap) {

		this.setGoogleMap(mMap);

	}

	/**
	 * True only when every listed permission is granted. A null context, a null array or an empty
	 * array also gives true.
	 */
	boolean hasPermissions(Context context, String... permissions) {

		if (context != null && permissions != null) {

			for (String permission : permissions) {

				if (ContextCompat
						.checkSelfPermission(
								context,
								permission) != PackageManager.PERMISSION_GRANTED) {

					return false;

				}

			}

		}

		return true;

	}

	/**
	 * There are three cases: a resolution already running is left alone; a resolvable error starts
	 * its resolution screen; anything else shows the Play services error dialog. In the last two
	 * cases resolvingError is set.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {

		// Already attempting to resolve an error.
		if (this.resolvingError) {

			return;

		// the error has a resolution
		} else if (result.hasResolution()) {

			try {

				resolvingError = true;

				// Request code 1001 must match the check in onActivityResult and the code used by
				// ErrorDialogFragment.
				result.startResolutionForResult(this,
						1001);

			} catch (IntentSender.SendIntentException e) {

				// There was an error with the resolution intent. Try again.
				apiClient.connect();

			}

			//no solution
		} else {

			// The flag stays set until the dialog is dismissed, which calls clearResolvingError.
			showErrorDialog(result.getErrorCode());
			this.resolvingError = true;

		}

	}

	public void clearResolvingError(){

		resolvingError = false;

	}


	@Override
	public void onConnectionSuspended(int cause) {

	}

	/**
	 * Geocodes source and destination in the background, with airport shorthand normalised. It
	 * adds the current position and, when latitude and longitude are not both zero, the driver
	 * position with a travel-time text. Then it draws everything and fits the camera. This int
	 * vehicleType shadows the String field.
	 */
	public void showRoute(String source, String destination,
						  double latitude, double longitude, int vehicleType) {

		AsyncTask<String, Void, List<GeoZone>> task = new AsyncTask<String, Void, List<GeoZone>>() {

			@Override
			protected List<GeoZone> doInBackground(String... params) {

				List<Address> startAddress = null;
				List<Address> endAddress = null;

				Geocoder geocoder = new Geocoder(instance);
				List<GeoZone> locations = null;
				GeoPoint startLatLng = new GeoPoint();
				GeoPoint destLatLng = new GeoPoint();
				GeoPoint driverLatLng = new GeoPoint();
				String theAddress;

				try {

					locations = new ArrayList<GeoZone>();
					// If the query is null, trim throws and the outer catch returns the empty
					// list.
					theAddress = normalizeAirportQuery(params[0]);

					try {

						startAddress = geocoder.getFromLocationName(theAddress, 1);

					} catch (Exception _ex) {

						// The AppUtils helper is called with zero coordinates and the query text,
						// with 1 as its last argument.
						startAddress = AppUtils.geocodeAddresses(0d, 0d, theAddress, 1);

					}

				} catch (Exception _ex) {

					return locations;

				}

				try {

					if (startAddress == null || startAddress.size() == 0) {

						startAddress = AppUtils
								.geocodeAddresses(0d, 0d, theAddress, 1);

					}

				} catch (Exception _ex) {

				}

				try {

					if (startAddress != null && startAddress.size() > 0) {

						startLatLng.setLatitude(startAddress.get(0)
								.getLatitude());
						startLatLng.setLongitude(startAddress.get(0)
								.getLongitude());

						locations.add(new GeoZone(startLatLng
								.getLatitude(), startLatLng
								.getLongitude(),
								5000, "Pickup", theAddress));

					} else {

						// When both geocoders come back empty, this falls back to the HTTP
						// geocoder with the raw query, which that method encodes itself.
						startLatLng = MyMapActivity.this.geocodeViaHttp(params[0]);

						if (startLatLng != null) {

							locations.add(new GeoZone(startLatLng
									.getLatitude(),
									startLatLng.getLongitude(),
									5000, "Pickup", theAddress));

						}

					}

					theAddress = normalizeAirportQuery(params[1]);

					try {

						endAddress = geocoder.getFromLocationName(theAddress, 1);

					} catch (Exception _ex) {

						endAddress = AppUtils.geocodeAddresses(0d, 0d, theAddress, 1);

					}

					try {

						if (endAddress == null || endAddress.size() == 0) {

							endAddress = AppUtils
									.geocodeAddresses(0d, 0d, theAddress, 1);

						}

					} catch (Exception _ex) {

					}

					if (endAddress != null && endAddress.size() > 0) {

						destLatLng.setLatitude(endAddress.get(0).getLatitude());
						destLatLng.setLongitude(endAddress.get(0).getLongitude());

						locations.add(new GeoZone(destLatLng.getLatitude(), destLatLng
								.getLongitude(), 5001,
								"Dropoff", theAddress));

					} else {

						GeoPoint toMapCoords = MyMapActivity.this.geocodeViaHttp(params[1]);

						if (toMapCoords != null) {

							locations.add(new GeoZone(toMapCoords.getLatitude(),
									toMapCoords.getLongitude(),
									5001, "Dropoff", theAddress));

						}

					}

					// Refreshes the fix only when none is held; this runs on the worker thread.
					if ((currentLocation == null) || currentLocation.equals(new Location(""))){

						MyMapActivity.this.fetchLastKnownLocation("");

					}

					if (currentLocation != null) {

						locations.add(new GeoZone(currentLocation
								.getLatitude(), currentLocation
								.getLongitude(),
								5002, MyMapActivity.this
								.getResources()
								.getString(
										R.string.your_location), ""));

					}

					// The driver entry reuses the pickup coordinates as the travel-time target.
					// For example, distance text "12 mins" becomes "About 12 mins from Pick-Up".
					if (latitude != 0d || longitude != 0d) {

						if (startAddress != null && startAddress.size() > 0) {

							driverLatLng
									.setLatitude(latitude);
							driverLatLng
									.setLongitude(longitude);

							Address startAddr = startAddress.get(0);

							AppUtils.DistanceResult theDistanceResult = AppUtils.getDistanceInfo(MyMapActivity.this, latitude, longitude, startAddr.getLatitude(), startAddr.getLongitude(), 0);

							String duration = "About " + theDistanceResult.text + " from Pick-Up";
							locations.add(new GeoZone(latitude,
									longitude,
									5003,
									"Driver's Location", duration));

						} else {

							if (startLatLng != null) {

								String duration = "";

								AppUtils.DistanceResult theDistanceResult = AppUtils.getDistanceInfo(MyMapActivity.this, latitude, longitude, startLatLng.getLatitude(), startLatLng.getLongitude(), 0);

								duration = "About " + theDistanceResult.text + " from Pick-Up";

								locations.add(new GeoZone(latitude,
										longitude,
										5003,
										"Driver's Location", duration));

							} else {

								locations.add(new GeoZone(latitude,
										longitude,
										5003,
										"Driver's Location", ""));

							}

						}

					}

				} catch (Exception _ex) {

				}

				return locations;

			}

			// Matches the whole trimmed text: letters, optional spaces, then a parenthesised run
			// of letters, hyphens, dots or spaces. For example "LAX (Los Angeles)" becomes "LAX
			// airport". Text with digits before the parentheses, such as "123 Main (Apt)", is
			// returned unchanged.
			public String normalizeAirportQuery(String theAddress) {

				Pattern p = Pattern.compile("([a-zA-Z]+)\\s*\\(([a-zA-Z-.\\s]+)\\)", Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(theAddress.trim());

				if (m.matches()) {
					theAddress = m.group(1).trim() + " airport";
				}

				return theAddress;

			}

			// Post execute
			@Override
			public void onPostExecute(List<GeoZone> locations) {

				// showLocation records each zone, and moves the camera to each one while autoZoom
				// is still true. The loop below then adds every recorded marker and builds bounds
				// that leave out the Dropoff marker unless vehicleType is 30 or 35.
				googleMap.clear();


				for (GeoZone location : locations) {

					MyMapActivity.this
							.showLocation(location.getCenter(), location.getName(),
									
									location.getId(), 5, location.getRadius());

				}

				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				CameraUpdate cu = null;

				for (int i = 0; i < markers.size(); i++) {

					googleMap.addMarker(markers.get(i).toMarkerOptions());

					if (markers
							.get(i).getTitle()
							.equalsIgnoreCase("Dropoff")) {

						if (vehicleType == 30
								|| vehicleType == 35) {

							builder.include(markers.get(i)
									.toMarkerOptions().getPosition());

						}

					} else {

						builder.include(markers.get(i)
								.toMarkerOptions().getPosition());

					}

				}

				try {

					// Fits the bounds with 60 px padding. build throws when nothing was included,
					// and the catch then leaves the camera where showLocation put it.
					cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 60);

					googleMap.moveCamera(cu);

				} catch (Exception _ex) {

				}

				autoZoom = false;

			}

			@Override
			public void onPreExecute() {
				// Clears the record on the UI thread before the background work starts.
				markers.clear();
			}

		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source,
				destination);

	}

	/**
	 * Puts the given points in place of the route shown; null just clears the map.
	 */
	public void setRoute(List<GeoZone> route) {

		markers.clear();
		if (googleMap != null) googleMap.clear();
		// showLocationItems clears the record again and rebuilds it from the route.
		if (route != null) showLocationItems(route);

	}


	/**
	 * The worker resolves the current position and builds one zone per vehicle according to the
	 * session display mode: 0 shows the vehicle number, 1 shows nothing, other values compute an
	 * ETA. For ETAs it also picks the nearest vehicle of each type. onPostExecute draws the zones,
	 * installs the info windows, rebuilds the ETA buttons and can zoom to fit.
	 */
	@SuppressLint("StaticFieldLeak")
	public void showVehicleEtas(List<Destination> vehicles, TextView counter, String counterText, ProgressBar progress, boolean zoomMarkers, LinearLayout llVehicleEta, RelativeLayout llVehicleEtaContainer) {

		AsyncTask<List<Destination>, Void, List<GeoZone>> task = new AsyncTask<List<Destination>, Void, List<GeoZone>>() {

			@Override
			protected List<GeoZone> doInBackground(List<Destination>... params) {

				Geocoder geocoder = new Geocoder(instance);
				List<GeoZone> locations = null;
				List<Address> currentAddressList = null;

				try {

					locations = new ArrayList<GeoZone>();

					if ((currentLocation == null) || currentLocation.equals(new Location(""))){

						MyMapActivity.this.fetchLastKnownLocation("");

					}

					try {

						if (currentLocation != null) {

                            currentAddressList = geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);

						}

					} catch (Exception _ex) {

                        // If currentLocation is null this throws, and the outer catch returns the
                        // list built so far.
                        currentAddressList = AppUtils.geocodeAddresses(currentLocation.getLatitude(), currentLocation.getLongitude(), "", 0);

					}

					if ((currentAddressList == null || currentAddressList.size() == 0) && currentLocation != null) {

                        currentAddressList = AppUtils.geocodeAddresses(currentLocation.getLatitude(), currentLocation.getLongitude(), "", 0);

					}

					if (currentAddressList != null && currentAddressList.size() > 0) {

						double currentLat = currentAddressList.get(0).getLatitude();
						double currentLng = currentAddressList.get(0).getLongitude();

						int typeCode = 5002;
						locations.add(new GeoZone(currentLat, currentLng,
								typeCode, MyMapActivity.this.getResources()
								.getString(
										R.string.your_location), MyMapActivity.this.getResources()
								.getString(
										R.string.your_location)));

					}

					// Both lists are replaced on each run, so buttons show only this run's
					// vehicles.
					vehicleEtaItems = new ArrayList<Destination>();
					etaVehicleNames = new ArrayList<String>();

					if (params[0] != null && params[0].size() > 0) {
						for (Destination currentVehicle : params[0]) {

							try {
								// A vehicle with latitude or longitude exactly 0 is skipped.
								if (currentVehicle.getLocation().getLatitude() != 0 && currentVehicle.getLocation().getLongitude() != 0) {

									String infoWindowMsg = "";
									String name = "";

									double cabLat = 0;
									double cabLng = 0;

									cabLat = currentVehicle.getLocation().getLatitude();
									cabLng = currentVehicle.getLocation().getLongitude();

									// getPhone supplies the vehicle type name used as the marker
									// title and the grouping key.
									name = currentVehicle.getPhone();

									String airportName = AppUtils.getCodeForName(session.getVehicleTypes(), name);
									if (airportName == "") airportName = name;


									if (session.getDisplayMode() == 0) {
										//Display vehicle ID
										locations.add(new GeoZone(cabLat,
												cabLng,
												5003,
												airportName, "Vehicle # " + currentVehicle.getName()));
									} else {
										if (session.getDisplayMode() == 1) {
											//Display empty
											locations.add(new GeoZone(cabLat,
													cabLng,
													5003,
													airportName, ""));
										} else {
											//display the Estimated time of arrival on the map
											AppUtils.DistanceResult theDistanceResult = AppUtils.getDistanceInfo(MyMapActivity.this, cabLat, cabLng, currentAddressList.get(0).getLatitude(), currentAddressList.get(0).getLongitude(), 1);

											infoWindowMsg = theDistanceResult.text;

											// travel time in minutes plus the configured offset
											currentVehicle.distance = (int) (theDistanceResult.valueSeconds / 60L) + session.getEtaOffset();

											String time = "";
											// For example, 4500 s of travel gives 75 min; with an
											// offset of 5 that is 80, so fhrs is 1 and the label
											// becomes "1 hour ".
											int fhrs = (int) (currentVehicle.distance / 60.0);

											String strHr = Integer.toString(fhrs);


											if (fhrs > 0) {

												if (fhrs > 1) {
													time = time + strHr + " hours ";
												} else {
													time = time + strHr + " hour ";
												}
											}

											// Continuing the example, 80 % 60 gives 20, so the
											// label becomes "1 hour 20 mins ". A total of 0 leaves
											// the label empty, and the button then reads "ETA ".
											int mins = (int) (currentVehicle.distance % 60.0);

											String strMin = Integer.toString(mins);

											if (mins > 0) {
												if (mins > 1) {
													time = time + strMin + " mins ";
												} else {
													time = time + strMin + " min ";
												}
											}


											currentVehicle.label = time;


											infoWindowMsg = currentVehicle.getName() + " / ETA: " + theDistanceResult.text;
											locations.add(new GeoZone(cabLat,
													cabLng,
													5003,
													airportName, infoWindowMsg));

											// keep only the closest vehicle of each type
											if (!etaVehicleNames.contains(airportName)) {
												etaVehicleNames.add(airportName);
												vehicleEtaItems.add(currentVehicle);
											} else {
												// A closer vehicle replaces the stored one, and both
												// lists drop the old entry and append the new one at
												// the end, so their indexes still line up.
												Destination copyCurrentVehicle = vehicleEtaItems.get(etaVehicleNames.indexOf(airportName));
												if (currentVehicle.distance < copyCurrentVehicle.distance) {
													vehicleEtaItems.remove(copyCurrentVehicle);
													vehicleEtaItems.add(currentVehicle);
													etaVehicleNames.remove(airportName);
													etaVehicleNames.add(airportName);
												}
											}

										}
									}

								}

							} catch (Exception _ex) {

							}

						}

						// Orders the buttons by computed minutes, nearest first.
						Collections.sort(vehicleEtaItems, new Comparator<Destination>() {
							@Override
							public int compare(Destination counter1, Destination counter2) {
								return Double.compare(counter1.distance, counter2.distance);
							}
						});
					}

				} catch (Exception _ex) {

				}


				return locations;

			}
			// Post execute
			@Override
			public void onPostExecute(List<GeoZone> locations) {

				// The map is cleared before the markers are re-added; setupInfoWindow then draws
				// every recorded marker and attaches the adapter.
				googleMap.clear();
				MyMapActivity.this.showLocationItems(locations);
				MyMapActivity.this.setupInfoWindow();

				populateEtaButtons();

				if (zoomMarkers) {

					MyMapActivity.this.zoomToMarkers();

				}

				autoZoom = false;

				try {

					// Any exception here, including one from a null view, is ignored so the
					// progress view is still handled.
					counter.setText(counterText);

				} catch (Exception _ex) {

				}

				try {

					progress.setVisibility(View.GONE);

				} catch (Exception _ex) {

				}

			}

			// Builds one button per kept vehicle. A click stores that vehicle's name and type,
			// then resolveCurrentLocation with rideListener opens the booking screen. The
			// container is hidden when buttons exist and shown when there are none.
			private void populateEtaButtons() {
				llVehicleEta.removeAllViews();
				if(vehicleEtaItems.isEmpty() == false) {
					for (final Destination destination : vehicleEtaItems) {
						View info = ((LayoutInflater) MyMapActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
								.inflate(R.layout.vehicleetabuttonitem, null);
						LinearLayout button = (LinearLayout) info.findViewById(R.id.llVehicleEtaButtonItem);
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								vehicleNum = destination.getName();
								vehicleType = destination.getPhone();
								MyMapActivity.this.resolveCurrentLocation(rideListener);
							}
						});
						TextView tvVehicleType = (TextView) info.findViewById(R.id.tvVehicleType);
						TextView tvEta = (TextView) info.findViewById(R.id.tvEta);

						tvVehicleType.setText(destination.getPhone());
						tvEta.setText("ETA " + destination.label);

						// Margins and padding are in raw pixels.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
						params.setMargins(10, 0, 10, 0);
						button.setLayoutParams(params);
						button.setPadding(10, 0, 10, 0);

						llVehicleEta.addView(button);
					}

					llVehicleEtaContainer.setVisibility(View.GONE);
				}
				else
				{
					llVehicleEtaContainer.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPreExecute() {

				markers.clear();

			}

		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vehicles);

	}

	/**
	 * Shows the Play services error dialog for the code stored by showErrorDialog.
	 */
	public static class ErrorDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Get the error code and retrieve the appropriate dialog
			int errorCode = this.getArguments().getInt("dialog_error");
			// Request code 1001 routes the dialog's result to onActivityResult.
			return GooglePlayServicesUtil.getErrorDialog(
					errorCode, this.getActivity(),
					1001);

		}

		/**
		 * Lets onConnectionFailed try again later; the cast requires the host activity to be a
		 * MyMapActivity.
		 */
		@Override
		public void onDismiss(DialogInterface dialog) {
			((MyMapActivity) getActivity()).clearResolvingError();
		}
	}

	/**
	 * Answers the resolution started in onConnectionFailed. It clears the flag for any result and
	 * reconnects only on RESULT_OK when the client is neither connected nor connecting.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 1001) {

			this.resolvingError = false;

			if (resultCode == RESULT_OK) {
				// Make sure the app is not already connected or attempting to connect
                if (!apiClient.isConnecting() && !apiClient.isConnected()) {

								apiClient.connect();

                }

			}

		}

	}

	/**
	 * The progress dialog is created here, dismissed at once if showing, and kept for
	 * resolveTripPoints. The permission check runs before resolvingError is restored, so at that
	 * point the flag still holds its default false.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.google_map_layout);

		instance = this;

		this.session = SessionManager.getInstance(this);
		this.markerMap = new HashMap<Marker, MarkerOptions>();
		this.progressDialog = AppUtils.showProgressDialog(instance);

		if (this.progressDialog != null) {

			try {

				if (this.progressDialog.isShowing()) {

					this.progressDialog.dismiss();

				}

			} catch (Exception _ex) {

			}

		}

		checkLocationPermission();

		// Runs after checkLocationPermission, so a restored location replaces whatever the check
		// had set.
		restoreState(savedInstanceState);

		this.resolvingError = false;
		this.resolvingError = savedInstanceState != null
				&& savedInstanceState.getBoolean("resolving_error", false);

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		new Handler();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Fused updates only keep the fix, AppUtils.lastLocation and the timestamp current; the map is
	 * not moved.
	 */
	@Override
	public void onLocationChanged(Location location) {

		if (location != null) {

			this.currentLocation = location;
            AppUtils.lastLocation = new LatLng(location.getLatitude(), location.getLongitude());

			this.lastUpdateTime = DateFormat.getTimeInstance().format(new Date());

		}

	}

	@Override
	protected void onPause() {

		super.onPause();

		// Paired with onResume, which restarts updates if the client is still connected.
		stopLocationUpdates();

	}

	/**
	 * Setup continues only when every result is granted. An empty results array, as when the
	 * request is interrupted, also counts as granted. Setup is skipped while a resolution is in
	 * progress.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {

		boolean wasGranted = true;

		for (int code : grantResults) {
			if (code != PackageManager.PERMISSION_GRANTED) {
				wasGranted = false;
				break;
			}
		}

		if (wasGranted) {

			if (!resolvingError) {
				//Permissions granted. Draw the map.
				buildApiClient();
				initMap();
				apiClient.connect();

			}

		} else {

			showPermissionError();

		}

	}

	@Override
	public void onResume() {

		super.onResume();

        // If the client is not built yet, or is neither connected nor connecting, this goes back
        // through the permission check. The check may build a new client each time.
        if ((apiClient != null) && apiClient.isConnected()){

			// A connected client only needs its location updates restarted after
			// stopLocationUpdates ran in onPause.
			startLocationUpdates();

		} else if ((apiClient == null) || !apiClient.isConnecting()) {

			checkLocationPermission();

		}

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		// currentLocation and lastUpdateTime may be null here; restoreState reads them back only
		// if their keys are present.
		savedInstanceState.putParcelable(LOCATION_KEY, currentLocation);

		savedInstanceState.putString(LAST_UPDATED_TIME_STRING_KEY,
				lastUpdateTime);

		savedInstanceState.putBoolean("resolving_error", this.resolvingError);

		super.onSaveInstanceState(savedInstanceState);

	}

	@Override
	protected void onStart() {

		super.onStart();

	}

	@Override
	protected void onStop() {

		// The client is disconnected only if it was built. If permission was never granted,
		// apiClient is still null when onStop runs.
		if (apiClient != null) {

			apiClient.disconnect();

		}

		super.onStop();

	}

	/**
	 * Uses latLng when it is given and not (0,0); otherwise it geocodes the pickup text with "
	 * airport" appended. It then moves the map there with a marker, updates centerLatLng and
	 * reports both queries plus the point to resultListener.
	 */
	public void resolveTripPoints(String source, String destination, final int markerType, GeoPoint latLng){

		AsyncTask<String, Void, LatLng> task = new AsyncTask<String, Void, LatLng>() {

			private String pickupQuery = null;
			private String destinationQuery = null;

			@Override
			protected LatLng doInBackground(String... params) {

				pickupQuery = params[0];
				destinationQuery = params[1];

				LatLng result = null;

				Geocoder geocoder = new Geocoder(instance);

				String theAddress = "";

				LatLng empty = new LatLng(0,0);
				LatLng startLatLng = empty;
				List<Address> startAddress = null;

				if (latLng != null){

					startLatLng = new LatLng(latLng.getLatitude(), latLng.getLongitude());

				}

				// For example, latLng (0,0) counts as missing, so the pickup text is geocoded
				// instead.
				if ((latLng == null) || startLatLng.equals(new LatLng(0,0))){

					try {

						theAddress = pickupQuery + " airport";

						try {

							startAddress = geocoder.getFromLocationName(theAddress, 1);

						} catch (Exception _ex) {

							startAddress = AppUtils.geocodeAddresses(0d, 0d, theAddress, 1);

						}

						if (startAddress == null || startAddress.size() == 0) {

							startAddress = AppUtils.geocodeAddresses(0d, 0d, theAddress, 1);

						}

						if (startAddress != null && startAddress.size() > 0) {

							double startLat = startAddress.get(0).getLatitude();
							double startLng = startAddress.get(0).getLongitude();

							startLatLng = new LatLng(startLat, startLng);

							result = startLatLng;

						}

					} catch (Exception _ex) {

					}

				} else {

					startLatLng = new LatLng(latLng.getLatitude(), latLng.getLongitude());
					result = startLatLng;

				}

				return result;

			}



			// Post execute
			@Override
			public void onPostExecute(LatLng result) {

				try {

					if (progressDialog != null) {

						if (progressDialog.isShowing()) {

							progressDialog.dismiss();

						}

					}

				} catch (Exception _ex){

				}

				// If nothing was resolved, the listener still receives this GeoPoint as
				// constructed.
				GeoPoint thisPoint = new GeoPoint();

				//need to move the map here
				if (result != null){

					moveCameraTo(result, markerType, false);

					centerLatLng = new LatLng(result.latitude, result.longitude);
					thisPoint.setLatitude(result.latitude);
					thisPoint.setLongitude(result.longitude);

				}

				if (resultListener != null) {

					resultListener.onRouteSelected(pickupQuery, destinationQuery, thisPoint);

				}

			}

			@Override
			public void onPreExecute() {
				// Uses the dialog created in onCreate; onPostExecute dismisses it.
				progressDialog.show();
			}

		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source, destination);

	}

	// turn the recenter behavior on or off
	public void setAutoRecenter(boolean enabled) {

		// Invalidating the view only redraws it; the new value takes effect on the next touch.
		this.recenterEnabled = enabled;

		if (mapView != null) {

			mapView.invalidate();

		}

	}

	public void refreshCurrentLocation() {

		fetchCurrentAddress();

	}

	public void setAddressListener(AddressCallback listener) {

		this.addressListener = listener;

	}

	public void setResultListener(LocationCallback listener) {

		this.resultListener = listener;

	}

	/**
	 * Always calls with append false, so the map is cleared and jumps to zoom 15 with one marker.
	 */
	public void moveToCoordinates(double currentLatitude,
								  double currentLongitude, final int status) {

		LatLng latLng = new LatLng(currentLatitude, currentLongitude);
		this.moveCameraTo(latLng, status, false);

	}

	/**
	 * With more than one marker, it re-adds each one and animates to their bounds with 120 px
	 * padding. With one marker or none, it re-adds any that exist and only animates the zoom to 14
	 * around the current centre.
	 */
	protected void zoomToMarkers() {

		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		if (markers.size() > 1) {

			CameraUpdate cu = null;

			for (int i = 0; i < markers.size(); i++) {

				googleMap.addMarker(markers.get(i).toMarkerOptions());
				builder.include(markers.get(i).toMarkerOptions().getPosition());

			}

			try {

				cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 120);
				googleMap.animateCamera(cu);

			} catch (Exception _ex) {

			}

		} else {

			for (int i = 0; i < markers.size(); i++) {

				googleMap.addMarker(markers.get(i).toMarkerOptions());

			}

			CameraUpdate cu = null;
			cu = CameraUpdateFactory.zoomTo(14);
			googleMap.animateCamera(cu);

		}

	}

	/**
	 * The last fused location may be null here. The SecurityException path shows the permission
	 * dialog, and updates are not started.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		try {
			// Read the last known location, then start location updates.
			currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

			startLocationUpdates();

		} catch (SecurityException _ex){

			showPermissionError();

		}

	}

	/**
	 * Sends the move through initMapThenMove when the map is not ready yet, so that moveCamera
	 * runs once the map exists.
	 */
	public void moveCameraTo (LatLng location, int i, boolean shouldAppend) {

		if (googleMap == null){

			initMapThenMove(location, i, shouldAppend);

		} else {

			moveCamera(location, i, shouldAppend);

		}

	}

}
