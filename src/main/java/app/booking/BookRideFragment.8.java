package app.booking;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import app.config.AppConstants;
import app.config.PaymentTypeLookup;
import app.ride.model.ApiResponse;
import app.ride.model.BookingDetails;
import app.ride.model.Customer;
import app.ride.model.Driver;
import app.ride.model.DisplayOption;
import app.ride.model.ExtraItem;
import app.ride.model.LocationRecord;
import app.ride.model.PageLayout;
import app.ride.model.Record;
import app.ride.model.StatusResponse;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.mylimo.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;

@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements OnMapReadyCallback {

	RideServiceClient apiClient = null;
	private String serviceType = null;
	private List<LocationRecord> stops = null;
	private ArrayList<TextView> hintViews = null;
	LinearLayout stopsContainer;
	public int pickupIndex;
	TextView capacityText = null;
	private TextView pickupText = null;
	private TextView dropoffText = null;
	private LocationRecord pickupLocation = null;
	private LocationRecord dropoffLocation = null;
	private GregorianCalendar pickupTime = null;
	PageLayout currentPage;
	private ArrayList<Record> vehicleTypes = null;
	private ArrayList<PageLayout> paymentCards = null;
	private TextView passengerNameText = null;
	public ArrayList<Driver> extraItems = null;
	public ArrayList<ExtraItem> rideFields = null;
	private boolean durationMode = false;
	private RelativeLayout elapsedLayout = null;
	private RelativeLayout contentLayout = null;
	ArrayList<DisplayOption> paymentMethods = null;
	ArrayList<SpannableString> fareLines = null;
	private GoogleMap googleMap;
	Marker pickupMarker;
	Marker dropoffMarker;
	boolean busy = false;
	boolean autoAdvance = true;
	String duration = "";
	String couponCode = "";
	private int flowStep = 0;
	boolean isShuttleOrShare = false;
	Timer refreshTimer;
	Customer reservationInfo;
	boolean confirmed = false;
	boolean cancelled = false;
	String calendarEventId = "";

	private RideServiceClient.ResponseListener responseListener = new RideServiceClient.ResponseListener() {
		@Override
		public void onResponse(ApiResponse response) {
			// Responses can arrive after the fragment is detached, when getActivity() is null;
			// touching the activity then would throw, so those responses are dropped.
			if (BookRideFragment.this.getActivity() == null) {
				return;
			}
			// Only code 999 responses of type StatusResponse are matched; every other response
			// falls through with no effect.
			if (response.getCode() == 999 && response instanceof StatusResponse) {
				StatusResponse statusResponse = (StatusResponse) response;
			}
		}
	};

	/**
	 * Converts duration "H:MM" into minutes and stores the result in flowStep, capped at 1440 (one
	 * day). For example "2:30" gives 150, and "30:00" gives 1800, which is stored as 1440. An
	 * empty duration counts as 0 minutes. A value with no colon or a non-numeric part throws from
	 * split or parseInt.
	 */
	protected void parseTimeToMinutes() {
		int hours = 0;
		int mins = 0;
		if (!duration.isEmpty()) {
			hours = Integer.parseInt(duration.split(":")[0]);
			mins = Integer.parseInt(duration.split(":")[1]);
		}
		int totalMinutes = (60 * hours) + mins;

		// flowStep is written only when the computed total differs from it, so repeated calls with
		// an unchanged duration leave it as is.
		if (flowStep != totalMinutes) {

			// Cap at one day
			if (totalMinutes > 60 * 24) {
				flowStep = 60 * 24;
			} else {
				flowStep = totalMinutes;
			}
		}
	}

	/**
	 * id is an index into hintViews, which addStopRows fills in stop order. An id outside that
	 * list throws.
	 */
	protected void setStopAddress(String addr, int id) {
		TextView hint = new TextView(getActivity());
		// The TextView built on the line above is discarded; only the view already held in
		// hintViews is updated.
		hint = hintViews.get(id); // get the previously added text view to the linear layout
		hint.setText(addr);

		// A quote is requested only when both the pickup and the dropoff text are non-empty after
		// the R.string.blank placeholder is removed, so a placeholder alone never triggers a
		// request.
		if (pickupText.getText().toString().replace(getString(R.string.blank), "").isEmpty() == false
				&& dropoffText.getText().toString().replace(getString(R.string.blank), "").isEmpty() == false) {
			requestQuote(true, false);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Returning from the calendar event
		if (requestCode == 1111) {
			cancelled = false;
			Intent intent = null;
			Log.e("Calendar Event", "Calendar Event return");
			if (confirmed) {
				// Do nothing here
			} else {
				// reservationInfo must be set before this result arrives, otherwise this line
				// throws. An active reservation opens the driver tracking screen keyed by its
				// name, and any other reservation opens the active rides list. The host activity
				// is finished in both cases.
				if (reservationInfo.isActive()) {
					intent = new Intent(getActivity(),
							LocateMyDriverOnMapActivity.class);
					intent.putExtra("RES_NO", reservationInfo.getName());
					intent.putExtra("FromBookRide", true);
				} else {
					intent = new Intent(getActivity(),
							MyActiveRidesActivity.class);
				}

				startActivity(intent);
				getActivity().finish();
			}

		}
	}

	/**
	 * Opens the location picker for one of three sources. The pickup and dropoff rows use request
	 * codes 1001 and 1002. The add-stop icon and an existing stop row both use 1003, so the
	 * TYPE_MAP and STOP_ID extras must carry the difference. For an existing stop, index is
	 * 1-based.
	 */
	public void startLocationEditor(int id, int index, TextView sender) {

		Intent pickupDropoffIntent = null;
		Intent stopIntent = null;

		if (id == R.id.llPickupLocation) {

			pickupDropoffIntent = new Intent();
			pickupDropoffIntent.setClass(getActivity(),
					PickupDropoffLocationActivity.class);
			pickupDropoffIntent.putExtra("TYPE_MAP", 1100); // Pickup
			pickupDropoffIntent.putExtra("LANDMARK_NAME_ON_MAP",
					pickupLocation.getLandmarkName());
			pickupDropoffIntent.putExtra("TYPE_ADDRESS_ON_MAP",
					pickupLocation.getAddressType());
			pickupDropoffIntent.putExtra("STREET_ON_MAP",
					pickupLocation.getStreet());
			pickupDropoffIntent.putExtra("BUILDING_NUMBER_ON_MAP",
					pickupLocation.getBuildingNumber());
			pickupDropoffIntent.putExtra("CITY_ON_MAP",
					pickupLocation.getCity());
			pickupDropoffIntent.putExtra("STATE_ON_MAP",
					pickupLocation.getState());
			pickupDropoffIntent.putExtra("POSTAL_CODE_ON_MAP",
					pickupLocation.getPostalCode());
			pickupDropoffIntent.putExtra("AIRPORT_NAME_ON_MAP",
					pickupLocation.getAirportName());
			pickupDropoffIntent.putExtra("AIRPORT_CODE_ON_MAP",
					pickupLocation.getAirportCode());
			pickupDropoffIntent.putExtra("AIRLINE_CODE_ON_MAP", pickupLocation.getAirlineCode());
			pickupDropoffIntent.putExtra("AIRLINE_NAME_ON_MAP", pickupLocation.getAirlineName());
			pickupDropoffIntent.putExtra("FLIGHT_NUMBER_ON_MAP",
					pickupLocation.getFlightNumber());
			pickupDropoffIntent.putExtra("NOTES", pickupLocation.getNotes());
			pickupDropoffIntent.putExtra("MEET_POINT", pickupLocation.getMeetPoint());
			pickupDropoffIntent.putExtra("TYPE_SCREEN", 4000);
			pickupDropoffIntent.putExtra("COORDINATE",	pickupLocation.getCoordinate());
			// The extra key contains a slash, so the receiving screen must read it with exactly
			// this string.
			pickupDropoffIntent.putExtra("Shuttle/Share", this.isShuttleOrShare);
			pickupDropoffIntent.putExtra("COUNTRY_CODE",pickupLocation.getCountryCode());
			pickupDropoffIntent.putExtra("PICKUP_DATE_TIME", pickupTime);

			getActivity().startActivityForResult(pickupDropoffIntent, 1001);

		} else if (id == R.id.llDropoffLocation) {

			pickupDropoffIntent = new Intent();
			pickupDropoffIntent.setClass(getActivity(),
					PickupDropoffLocationActivity.class);
			pickupDropoffIntent.putExtra("TYPE_MAP", 1101); // Dropoff
			pickupDropoffIntent.putExtra("LANDMARK_NAME_ON_MAP",
					dropoffLocation.getLandmarkName());
			pickupDropoffIntent.putExtra("TYPE_ADDRESS_ON_MAP",
					dropoffLocation.getAddressType());
			pickupDropoffIntent.putExtra("STREET_ON_MAP",
					dropoffLocation.getStreet());
			pickupDropoffIntent.putExtra("BUILDING_NUMBER_ON_MAP",
					dropoffLocation.getBuildingNumber());
			pickupDropoffIntent.putExtra("CITY_ON_MAP",
					dropoffLocation.getCity());
			pickupDropoffIntent.putExtra("STATE_ON_MAP",
					dropoffLocation.getState());
			pickupDropoffIntent.putExtra("POSTAL_CODE_ON_MAP",
					dropoffLocation.getPostalCode());
			pickupDropoffIntent.putExtra("AIRPORT_NAME_ON_MAP",
					dropoffLocation.getAirportName());
			pickupDropoffIntent.putExtra("AIRPORT_CODE_ON_MAP",
					dropoffLocation.getAirportCode());
			pickupDropoffIntent.putExtra("AIRLINE_CODE_ON_MAP",
					dropoffLocation.getAirlineCode());
			pickupDropoffIntent.putExtra("AIRLINE_NAME_ON_MAP",
					dropoffLocation.getAirlineName());
			pickupDropoffIntent.putExtra("FLIGHT_NUMBER_ON_MAP",
					dropoffLocation.getFlightNumber());
			pickupDropoffIntent.putExtra("NOTES",
					dropoffLocation.getNotes());
			pickupDropoffIntent.putExtra("MEET_POINT",
					dropoffLocation.getMeetPoint());
			pickupDropoffIntent.putExtra("TYPE_SCREEN", 4000);
			pickupDropoffIntent.putExtra("COORDINATE",	dropoffLocation.getCoordinate());
			pickupDropoffIntent.putExtra("Shuttle/Share", this.isShuttleOrShare);
			pickupDropoffIntent.putExtra("COUNTRY_CODE",	dropoffLocation.getCountryCode());
			pickupDropoffIntent.putExtra("PICKUP_DATE_TIME", pickupTime);

			getActivity().startActivityForResult(pickupDropoffIntent, 1002);

		} else if (id == R.id.ivAddStop) {

			stopIntent = new Intent();
			stopIntent.setClass(getActivity(),
					PickupDropoffLocationActivity.class);
			stopIntent.putExtra("TYPE_MAP", 1003); // Stop
			stopIntent.putExtra("LANDMARK_NAME_ON_MAP", "");
			// -1 is passed as the address type for a new stop that has no saved location yet.
			stopIntent.putExtra("TYPE_ADDRESS_ON_MAP", -1);
			stopIntent.putExtra("STREET_ON_MAP", "");
			stopIntent.putExtra("BUILDING_NUMBER_ON_MAP", "");
			stopIntent.putExtra("CITY_ON_MAP", "");
			stopIntent.putExtra("STATE_ON_MAP", "");
			stopIntent.putExtra("POSTAL_CODE_ON_MAP", "");
			stopIntent.putExtra("AIRPORT_NAME_ON_MAP", "");
			stopIntent.putExtra("AIRPORT_CODE_ON_MAP", "");
			stopIntent.putExtra("AIRLINE_CODE_ON_MAP", "");
			stopIntent.putExtra("AIRLINE_NAME_ON_MAP", "");
			stopIntent.putExtra("FLIGHT_NUMBER_ON_MAP", "");
			stopIntent.putExtra("TYPE_SCREEN", 4000);
			stopIntent.putExtra("NOTES", "");
			stopIntent.putExtra("MEET_POINT",  "");
			stopIntent.putExtra("COUNTRY_CODE",  "");
			stopIntent.putExtra("PICKUP_DATE_TIME", pickupTime);

			getActivity()
					.startActivityForResult(stopIntent,	1003);

		} else {

			// id is reused here as a 0-based index into stops, so index 1 maps to stops.get(0). An
			// index of 0 or past the end of stops throws.
			id = (index - 1);

			stopIntent = new Intent();
			stopIntent.setClass(getActivity(),
					PickupDropoffLocationActivity.class);
			stopIntent.putExtra("TYPE_MAP", 1003); // Stops
			stopIntent.putExtra("TYPE_ADDRESS_ON_MAP",
					stops.get(id).getAddressType());
			stopIntent.putExtra("LANDMARK_NAME_ON_MAP",
					stops.get(id).getLandmarkName());
			stopIntent.putExtra("STREET_ON_MAP",
					stops.get(id).getStreet());
			stopIntent.putExtra("BUILDING_NUMBER_ON_MAP",
					stops.get(id).getBuildingNumber());
			stopIntent.putExtra("CITY_ON_MAP", stops
					.get(id).getCity());
			stopIntent.putExtra("STATE_ON_MAP", stops
					.get(id).getState());
			stopIntent.putExtra("POSTAL_CODE_ON_MAP",
					stops.get(id).getPostalCode());
			stopIntent.putExtra("AIRPORT_NAME_ON_MAP",
					stops.get(id).getAirportName());
			stopIntent.putExtra("AIRPORT_CODE_ON_MAP",
					stops.get(id).getAirportCode());
			stopIntent.putExtra("AIRLINE_CODE_ON_MAP",
					stops.get(id).getAirlineCode());
			stopIntent.putExtra("AIRLINE_NAME_ON_MAP",
					stops.get(id).getAirlineName());
			stopIntent.putExtra("FLIGHT_NUMBER_ON_MAP",
					stops.get(id).getFlightNumber());
			stopIntent.putExtra("TYPE_SCREEN", 4000);
			// STOP_ID is read from a shared static that addStopRows overwrites on every pass. It
			// holds the index of the last stop row built, not necessarily the row that was tapped.
			stopIntent.putExtra("STOP_ID", AppConstants.pendingRequestCode);
			stopIntent.putExtra("NOTES", stops.get(id).getNotes());
			stopIntent.putExtra("MEET_POINT", stops.get(id).getMeetPoint());
			stopIntent.putExtra("COORDINATE", stops.get(id).getCoordinate());
			stopIntent.putExtra("COUNTRY_CODE", stops.get(id).getCountryCode());
			stopIntent.putExtra("PICKUP_DATE_TIME", pickupTime);

			getActivity()
					.startActivityForResult(stopIntent,	1003);
		}
	}

	/**
	 * Builds one clickable row per stop. Each row is inserted just after pickupIndex, so stop i
	 * lands at child position pickupIndex + 1 + i, and the stops stay in order directly below the
	 * pickup row. Calling this twice without removing the old rows duplicates them and also
	 * appends extra entries to hintViews.
	 */
	public void addStopRows() {
		if (stops.size() > 0) {
			for (int i = 0; i < stops.size(); i++) {

				LinearLayout.LayoutParams paramLL = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				paramLL.setMargins(0, 1, 0, 0);

				LinearLayout stopMainLayout = new LinearLayout(getActivity());
				stopMainLayout.setLayoutParams(paramLL);
				stopMainLayout.setMinimumHeight(40);
				stopMainLayout
						.setBackgroundResource(R.drawable.white_button_press);
				stopMainLayout.setOrientation(LinearLayout.HORIZONTAL);
				// The row and all of its inner views share id i, so findViewById cannot tell them
				// apart. The click listener can use the id to get the stop position.
				stopMainLayout.setId(i);
				stopMainLayout.setPadding(5, 6, 0, 6);
				stopMainLayout.setBaselineAligned(true);
				stopMainLayout.setOnClickListener(stopClickListener);

				LinearLayout.LayoutParams paramVH = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				paramVH.weight = 1.0f;

				LinearLayout textLayout = new LinearLayout(getActivity());
				textLayout.setLayoutParams(paramVH);
				textLayout.setOrientation(LinearLayout.VERTICAL);
				textLayout.setId(i);

				LinearLayout.LayoutParams textviewLAyoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				textviewLAyoutParams.setMargins(5, 4, 16, 0);

				TextView tv1 = new TextView(getActivity());
				tv1.setLayoutParams(textviewLAyoutParams);
				tv1.setGravity(Gravity.CENTER_VERTICAL);
				tv1.setText("Stop #" + (i + 1));
				tv1.setTextAppearance(getActivity(), R.style.StopStyle);
				tv1.setTextColor(Color.parseColor("#333333"));
				tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(R.dimen.default_text_size));
				tv1.setId(i);

				textLayout.addView(tv1);

				TextView tv2 = new TextView(getActivity());
				tv2.setLayoutParams(textviewLAyoutParams);
				tv2.setGravity(Gravity.CENTER_VERTICAL);
				tv2.setTextColor(getResources().getColor(R.color.purple));
				tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(R.dimen.text_size_location_data));
				tv2.setId(i);

				textLayout.addView(tv2);

				LinearLayout.LayoutParams pARROWLayout = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				pARROWLayout.gravity = Gravity.CENTER_VERTICAL;
				pARROWLayout.weight = 0.0f;

				ImageView ivArrow = new ImageView(getActivity());
				ivArrow.setLayoutParams(pARROWLayout);
				int padding = 45;
				// The right padding on the arrow depends on the screen size bucket. Value 4 is the
				// xlarge bucket, which gets the smallest padding.
				switch (getResources().getConfiguration().screenLayout
						& Configuration.SCREENLAYOUT_SIZE_MASK) {
				case Configuration.SCREENLAYOUT_SIZE_SMALL:
					padding = 68;
					break;
				case Configuration.SCREENLAYOUT_SIZE_NORMAL:
					padding = 68;
					break;
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
					padding = 45;
					break;
				case 4:
					padding = 23;
					break;
				default:
					padding = 68;
					break;

				}
				ivArrow.setPadding(0, 7, padding, 7);
				ivArrow.setImageResource(R.drawable.arrow);
				ivArrow.setBaselineAlignBottom(true);

				stopMainLayout.addView(textLayout);
				stopMainLayout.addView(ivArrow);

				// After the loop finishes, this holds the last index built, which is stops.size()
				// - 1.
				AppConstants.pendingRequestCode = i;
				// The order of hintViews must match the order of stops, because setStopAddress
				// looks up rows by this position.
				hintViews.add(tv2);
				stopsContainer.addView(stopMainLayout, pickupIndex + 1 + i);
			}
		}

	}

	/**
	 * The container starts hidden and becomes visible only when some item allows the total of the
	 * selected payment card. An item whose totals string is null allows every selection. The match
	 * is a substring test, so a total of 1 also matches a totals string such as "12". A total of 0
	 * never makes the container visible.
	 */
	public void updateStopVisibility(LinearLayout stopContainer) {

		// Start by hiding the container
		stopContainer.setVisibility(View.GONE);

		// Reset to blank out the ride fields
		if (extraItems.size() > 0) {

			// rideFields is cleared first so that addStopFromRoute refills it from the current
			// extraItems without keeping stale entries.
			rideFields.clear();

			for (Driver stop : extraItems) {
				addStopFromRoute(stop);
				String sTotal = stop.getTotals();

				// Show the container when the item allows the current selection
				if (currentPage.getTotal() != 0 ) {
					if (sTotal == null
							|| sTotal.contains(String
									.valueOf(currentPage.getTotal()))) {
						stopContainer.setVisibility(View.VISIBLE);
					}
				}
			}

		} else {
			stopContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;

		this.googleMap.i(15);
		this.googleMap.j(0);
		this.googleMap.f().c(false);

		checkLocationPermission();
		updateMyLocation();

		requestLocationUpdate();

        try {
            // The old marker is removed before a new one is added, so a repeated map-ready
            // callback does not leave duplicate pickup markers. Any failure is logged instead of
            // being thrown, so a bad coordinate cannot stop the dropoff marker from being drawn.
            if(pickupMarker!=null) pickupMarker.d();
            if(pickupLocation.getCoordinate()!=null){
            pickupMarker =
                    this.googleMap.addMarker(new MarkerOptions()
                    .F("Pickup")
                    .v(AppUtils.getMarkerIcon(5000))

                    .position(new LatLng(
                            pickupLocation.getCoordinate().getLatitude(), pickupLocation.getCoordinate().getLongitude())));
            }
        }catch (Exception ex){AppUtils.logError(ex);}

        try {
            if(dropoffMarker!=null) dropoffMarker.d();
            if(dropoffLocation.getCoordinate()!=null){
                dropoffMarker =
                        this.googleMap.addMarker(new MarkerOptions()
                                .F("Dropoff")
                                .v(AppUtils.getMarkerIcon(5001))

                                .position(new LatLng(
                                        dropoffLocation.getCoordinate().getLatitude(), dropoffLocation.getCoordinate().getLongitude())));
            }
        }catch (Exception ex){AppUtils.logError(ex);}
	}

	/**
	 * The order of steps matters here. currentPage must be chosen from the cards before the
	 * payment label is set. If no card is marked selected, currentPage keeps its earlier value,
	 * and the loop below throws if that value is null.
	 */
	protected void bindRideDetails(BookingDetails result) {

		passengerNameText.setText(
				result.getPassenger().getFirstName() +
				" " +
				result.getPassenger().getLastName());

		// couponCode stores the first and last name joined by ";", for example "Ann;Lee".
		couponCode = result.getPassenger().getFirstName() + ";" + result.getPassenger().getLastName();

		paymentCards = result.getPaymentCards();

		extraItems.clear();
		extraItems.addAll(result.getExtraItems());

		for (Driver stop : extraItems) {
			addStopFromRoute(stop);
		}

		AppUtils.findNameByCode(vehicleTypes, serviceType);

		if (paymentCards.isEmpty() == false) {
			for (PageLayout pl : paymentCards) {
				if (pl.isSelected()) {
					currentPage = pl;
					break;
				}
			}
		}

		paymentMethods.clear();
		paymentMethods.addAll(result.getPaymentMethods());

		// sort payment methods in ascending order
		Collections.sort(paymentMethods, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				DisplayOption first = (DisplayOption) lhs;
				DisplayOption second = (DisplayOption) rhs;

				return Float
						.compare(first.getSortOrder(), second.getSortOrder());
			}
		});

		AppUtils.currentProfile.setPaymentMethods(paymentMethods);

		// Every matching method writes the label in turn, so when several methods share the card's
		// total, the last one in sort order wins.
		for (DisplayOption dp : paymentMethods) {
			if (dp.getTotal() == currentPage.getTotal()) {

				if (dp.hasOwnName()) {
					// The name comparison ignores case. Only a method named "Credit Card" shows
					// the card type together with the masked card title.
					if (dp.getName().equalsIgnoreCase("Credit Card")) {
						capacityText.setText(
								AppUtils.getCardTypeName(currentPage.getSize())
										+ maskCardNumber(currentPage.getTitle()));
					} else {
						capacityText.setText(dp.getName());
					}
				} else {
					capacityText.setText(PaymentTypeLookup
							.getPaymentTypeName(getActivity(), currentPage.getTotal()));
				}

			}
		}
	}
}
