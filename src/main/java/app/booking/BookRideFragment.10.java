package app.booking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import app.ride.model.AlternateLocationsComponent;
import app.ride.model.BookingRecord;
import app.ride.model.ExtraItem;
import app.ride.model.GeoPoint;
import app.ride.model.LocationRecord;
import app.ride.model.PageLayout;
import app.ride.model.Record;
import app.ride.model.Reservation;
import app.ride.model.ServiceOption;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.structs.Survey;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RouteParser;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements OnMapReadyCallback {
	private TextView passengerNameText = null;
	private GoogleMap googleMap;
	private Marker currentMarker;
	Marker carMarker;
	Polyline routeLine;
	SessionManager session = null;
	Location lastLocation;
	String customerId = null;
	private String serviceType = null;
    private LinearLayout confirmContainer = null;
    private TextView dropoffText = null;
    private TextView durationText = null;
    private LocationRecord pickupLocation = null;
	private LocationRecord dropoffLocation = null;
	private GregorianCalendar pickupTime = null;
	private ArrayList<Record> vehicleTypes = null;
	private List<LocationRecord> stops = null;
	public ArrayList<ExtraItem> rideFields = null;
	private DrawerLayout drawerLayout;
	public EditText authorizedWaitInput = null;
	public Switch authorizedWaitSwitch = null;
	public String note = "";
	PageLayout pageLayout;
	public int passengerMode = 0;
	private boolean durationMode = false;
	ArrayList<Marker> stopMarkers = new ArrayList<Marker>();
	private RelativeLayout contentLayout = null;
	private TextView healthSurveyText = null;
	LinearLayout dropoffLayout2;
	boolean busy = false;
	int passengerCount = 1;
	String duration ="";
	private String lastError = "";
	int adults = 1;
	int childCount = 0;
	int bags = 0;
	boolean isShuttleOrShare = false;
	String calendarEventId = "";
	ArrayList<Object> pendingItems = new ArrayList<Object>();
	public BookingRecord buildBookingRequest() {
        BookingRecord bookingRequest = new BookingRecord();
		bookingRequest.setApiKey("YOUR_API_KEY");
		bookingRequest.setCustomerId(customerId);
        Reservation s = new Reservation();
		// The first word of the trimmed name is the first name and the second word is the last
		// name. For "Ann Lee Smith" that gives "Ann" and "Lee". A one-word name throws on index 1,
		// which is caught, so no last name is set.
		s.setFirstName(passengerNameText.getText().toString().trim().split(" ")[0]);
		try {
			s.setLastName(passengerNameText.getText().toString().trim().split(" ")[1]);
		} catch (Exception e2) {
			AppUtils.logException(e2);
		}
		// Shuttle or shared rides are always sent with service type "1", whatever type is
		// selected.
		s.setServiceType(isShuttleOrShare ? "1" : serviceType);
		s.setPickupDate(pickupTime.getTime()); // Date + Time, Ride Pickup Time
        s.setPickupLocation(pickupLocation);
		s.setDropoffLocation(dropoffLocation);
		s.setStops(stops);
        s.setTotal(pageLayout.getTotal());
        s.setX(pageLayout.getX());
        s.setY(pageLayout.getY());
        s.setSubtitle(pageLayout.getSubtitle());
        s.setTitle(pageLayout.getTitle());
        s.setStatus("0");
        s.setSize(pageLayout.getSize());
        s.setRideFields(rideFields);
		s.setPassengerCount(passengerCount);
        s.setHint(pageLayout.getHint());
		s.setAdults(adults);
		s.setChildCount(childCount);
		s.setBags(bags);
		s.setShuttleOrShare(isShuttleOrShare);
		if (!calendarEventId.isEmpty()) {
			// The value is expected as two comma-separated parts. Only the digits of each part are
			// kept and each must parse as an int, so text without a comma throws here.
			String[] split =  calendarEventId.split(",");
			String id = split[0].replaceAll("\\D", "");
			String calendarId = split[1].replaceAll("\\D", "");
			Integer.parseInt(id);
			Integer.parseInt(calendarId);
		}
		// The route summary list is used only when it has exactly three entries: index 0 is the
		// text drawn on the route label, and indexes 1 and 2 are integer distance and duration.
		// Any other size leaves both route values unset.
		if (pendingItems != null && pendingItems.size() == 3) {
			s.setRouteDistance((Integer) pendingItems.get(1));
			s.setRouteDuration((Integer) pendingItems.get(2));
		}
		try {
			if (session.isLoggedIn()) {
				s.setNote(note);
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		// The wait value is read only while the field is on screen and not empty. Non-numeric text
		// throws out of this method.
		if (authorizedWaitInput.isShown()) {
			if (!authorizedWaitInput.getText().toString().equals(""))
				s.setAuthorizedWait(Integer.valueOf(authorizedWaitInput.getText().toString()));
		}
		if(authorizedWaitSwitch.isShown()){
			s.setAuthorizedWaitEnabled(authorizedWaitSwitch.isChecked());
		}
		s.setPassengerMode(passengerMode);
		if (AppUtils.currentProfile != null) {
			s.setProfileId(AppUtils.currentProfile.getProfileId());
		}
		try {
			if (durationMode) {
				s.setHourly(1);
				s.setDurationMode(1);
				// Duration is "hours:minutes", so "02:30" becomes 2 * 60 + 30 = 150 minutes. A
				// malformed or empty value throws and is caught, and the minutes are then never
				// set in hourly mode.
				int min = Integer.parseInt(duration.split(":")[0]) * 60;
				min += Integer.parseInt(duration.split(":")[1]);
				s.setDurationMinutes(min);
			} else {
				s.setDurationMinutes(0);
				s.setHourly(0);
				s.setDurationMode(0);
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		s.setLastError(lastError);
		bookingRequest.setReservation(s);
		return bookingRequest;
	}

    @Override
    public void o0() {
		super.o0();
		try {
			// The refresh timer is cancelled and cleared so it cannot fire after this point.
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer = null;
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		// Records on shared state that booking has closed and resets the shared ride search before
		// the vehicle types are stored.
		AppUtils.bookingClosed = true;
		AppUtils.rideSearch = new AlternateLocationsComponent();
		AppUtils.storeVehicleTypes(vehicleTypes);
	}

	public void geocodeCurrentLocation(final MyMapActivity.RideSelectionCallback callback) {
		new AsyncTask<Void, Void, List<Address>>() {
			private String addressText = "";

			@Override
			protected List<Address> doInBackground(Void... params) {

				List<Address> addressList = null;
				Geocoder geocoder;
				try {
					// If the first context cannot be used to build the geocoder, it falls back to
					// the second.
					geocoder = new Geocoder(n());
				} catch (Exception e) {
					AppUtils.logException(e);
					geocoder = new Geocoder(u());
				}
				try {
					/*
					 * Return 1 address.
					 */
					if(lastLocation!=null) {
						addressList = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
						// When the platform geocoder returns nothing, a second address lookup is
						// tried. Any failure leaves the list null, and then no callback is made.
						if (addressList == null || addressList.size() == 0) {
							addressList = AppUtils.lookupAddresses(lastLocation.getLatitude(), lastLocation.getLongitude(), "", 0);
						}
					}
				} catch (Exception ignore) {
				}

				return addressList;
			}

			@Override
			public void onPostExecute(List<Address> addressList) {
				Address address = null;
				GeoPoint point = new GeoPoint();
				LocationRecord location = AppUtils.createLocationRecord();
				if (addressList != null && addressList.size() > 0) {
					address = addressList.get(0);
					LatLng p = new LatLng(address.getLatitude(), address.getLongitude());
					point.setLatitude(p.b);
					point.setLongitude(p.c);
				}
				if (callback != null && address != null) {
					// When the street or street number is missing but a feature name exists, the
					// feature name is used as the street so the formatted address is not blank.
					if ((address.getThoroughfare() == null && address.getFeatureName() != null)
							|| (address.getSubThoroughfare() == null && address.getFeatureName() != null)) {
						address.setThoroughfare(address.getFeatureName());
					}
					addressText = AppUtils.formatAddress(address);
					AppUtils.fillLocation(location, address);
					try {
						if (addressText.trim().equals("")) {
							// Built by hand only when the formatter returns blank text. Missing
							// parts appear as "null" in the text.
							addressText = address.getSubThoroughfare() + " " + address.getThoroughfare() + ", "
									+ address.getLocality() + ", " + address.getAdminArea() + " "
									+ address.getPostalCode() + " " + address.getCountryCode();
						}
					} catch (Exception ignore) {}
					callback.onLocationResolved(location, addressText, point);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public GregorianCalendar buildPickupTime(int y, int m, int d, int h, int mn) {
		GregorianCalendar pickuptime = new GregorianCalendar();
		// Clearing first zeroes the seconds and milliseconds that a new calendar takes from the
		// current time.
		pickuptime.clear();
		pickuptime.set(y, m, d, h, mn);
		// The pickup is moved later by the session lead time plus 5 minutes. With a lead of 30, a
		// 10:00 selection becomes 10:35. The month is passed to Calendar unchanged, so it must
		// already be 0-based.
		pickuptime.add(Calendar.MINUTE, session.getLeadMinutes() + 5);
		return pickuptime;
	}
	public GregorianCalendar buildScheduledTime(int year, int month, int day, int hour, int minute, int ampm) {
		GregorianCalendar result = new GregorianCalendar();
		result.clear();
		result.set(Calendar.YEAR, year);
		// The month argument is 1-based, while Calendar months are 0-based.
		result.set(Calendar.MONTH, month - 1);
		result.set(Calendar.DAY_OF_MONTH, day);
		// did we select AM or PM?
		if (ampm == Calendar.PM) {
			if (hour != 12) {
				hour += 12;
			}
		} else {
			if (hour == 12) {
				hour = 0;
			}
		}
		result.set(Calendar.HOUR_OF_DAY, hour);
		result.set(Calendar.MINUTE, minute);
		return result;
	}

	@Override
	public String toString() {
		return "BookRideFragment";
	}
	public ServiceOption buildQuoteRequest() {
        ServiceOption serviceOption = new ServiceOption();
		serviceOption.setApiKey("YOUR_API_KEY");
		serviceOption.setCustomerId(customerId);
        Reservation reservationRequest = new Reservation();
		reservationRequest.setServiceType(serviceType);
		// A quote is priced for an immediate pickup, not for the chosen pickup time.
		reservationRequest.setPickupDate(new Date()); // ride time will be ASAP
		reservationRequest.setPickupLocation(pickupLocation);
		reservationRequest.setDropoffLocation(dropoffLocation);
		reservationRequest.setStops(stops);
		reservationRequest.setAdults(adults);
		reservationRequest.setChildCount(childCount);
		reservationRequest.setBags(bags);
		reservationRequest.setShuttleOrShare(isShuttleOrShare);
		if(durationMode) {
			reservationRequest.setDurationMode(1);
			int min = 0;
			// Unlike the booking request, an empty duration is allowed here and gives 0 minutes.
			if (!duration.isEmpty()) {
				min += Integer.parseInt(duration.split(":")[0]) * 60;
				min += Integer.parseInt(duration.split(":")[1]);
			}
			reservationRequest.setDurationMinutes(min);
		} else {
			reservationRequest.setDurationMinutes(0);
			reservationRequest.setDurationMode(0);
		}
		if (pendingItems != null && pendingItems.size() == 3) {
			reservationRequest.setRouteDistance((Integer) pendingItems.get(1));
			reservationRequest.setRouteDuration((Integer) pendingItems.get(2));
		}
		// The summary is updated every time a quote request is built.
		updateSummary();
		serviceOption.setReservation(reservationRequest);
		return serviceOption;
	}

	@Override
	public boolean x0(MenuItem item)
	{

		switch(item.getItemId()) {
			case android.R.id.home:  // Pressed the ActionBar Hamburger menu button
				if (!drawerLayout.C(Gravity.START)) {
					// Show Navigation Drawer
					drawerLayout.H(Gravity.START);
				} else {
					// Hide Navigation Drawer
					drawerLayout.f();
				}
				return true;
			case R.id.menu_bookRide:
				saveReservation();
				break;
		}
		return super.x0(item);
	}
	Timer refreshTimer;
	private class ParseRoutesTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

		// Parsing the data in non-ui thread
		@Override
		protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
			List<List<HashMap<String, String>>> routes = null;

			try {
				JSONObject jObject = new JSONObject(jsonData[0]);
				RouteParser parser = new RouteParser();
				routes = parser.parseRoutes(jObject);
				// This runs on a background thread and replaces the summary list and label text
				// that the request builders read.
				pendingItems =  parser.parseSummary(jObject);
				calendarEventId = (String) pendingItems.get(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return routes;
		}

		// Executes in UI thread, after the parsing process
		@Override
		protected void onPostExecute(List<List<HashMap<String, String>>> result) {
			PolylineOptions lineOptions = null;
			// The previous route line is removed before redrawing, so only one line is shown at a
			// time.
			if (routeLine != null) {
				routeLine.a();
			}
			// Traversing through all the routes
			for (int i = 0; result != null && i < result.size(); i++) {
				ArrayList<LatLng> points = new ArrayList<LatLng>();
				lineOptions = new PolylineOptions();

				// Fetching i-th route
				List<HashMap<String, String>> path = result.get(i);

				// Fetching all the points in i-th route
				for (int j = 0; j < path.size(); j++) {
					HashMap<String, String> point = path.get(j);

					double lat = Double.parseDouble(point.get("lat"));
					double lng = Double.parseDouble(point.get("lng"));
					LatLng position = new LatLng(lat, lng);
					points.add(position);
				}

				// Adding all the points in the route to LineOptions
				lineOptions.d(points);
				lineOptions.z(10);
				lineOptions.f(Color.BLUE);
				// The car label sits on the middle point of each route, for example index 3 of 7
				// points. The previous label is removed first, so only the last route keeps one.
				LatLng middlePoint = points.get(points.size() / 2);
				if (carMarker != null) {
					carMarker.d();
				}
				carMarker = googleMap.addMarker(
						new MarkerOptions()
								.position(middlePoint)
								.icon(BitmapDescriptorFactory.fromBitmap(drawStopLabel(R.drawable.map_overlay, calendarEventId)))
								.G(10)
				);
			}
			// Drawing polyline in the Google Map for the i-th route
			if(lineOptions != null) {
				routeLine = googleMap.addPolyline(lineOptions);
			}
			fitMapToMarkers(false);
		}
	}
	private class FetchDataTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// A failed download returns an empty string. Parsing that fails in the next task,
			// which is caught, and it yields no routes.
			String data = "";
			try {
				data = AppUtils.downloadUrl(params[0]);
				Log.d("Background Task data", data);
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			new ParseRoutesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
		}
	}
	public class SurveyQuestionAdapter extends BaseAdapter {

		Context context;
		Survey questions;
		public ArrayList<Integer> answers;
		LayoutInflater inflater;
		Button submitButton;
		boolean editable = false;
		public SurveyQuestionAdapter(Context context, Survey questions, Button submitButton, boolean editable) {
			this.context = this.context;
			this.questions = questions;
			this.submitButton = submitButton;
			this.answers = new ArrayList<Integer>();
			for (int i = 0; i < questions.questions.size(); i++) {
				// -999 marks an unanswered question. It never equals an expected answer of 1 or 0,
				// so the submit button stays hidden until every question is answered.
				this.answers.add(-999);
			}
			this.editable = editable;
			inflater = LayoutInflater.from(context);
		}

		private void updateSubmitButton() {
			int counter = 0;
			for(int i = 0; i < questions.questions.size(); i++) {
				if(questions.questions.get(i).expected == 2){ // any answer
					counter++;
					break;
				}
				else if(questions.questions.get(i).expected == answers.get(i)) {
					counter++;
				}
			}
			// Submit is shown only when the count reaches the number of questions.
			if(counter == questions.questions.size()){
				submitButton.setVisibility(View.VISIBLE);
			}
			else {
				submitButton.setVisibility(View.GONE);
			}
		}
		@Override
		public int getCount() {
			return questions.questions.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on each call, and convertView is never reused.
			View vi = inflater.inflate(R.layout.health_survey_questions_item, null);
			TextView question = vi.findViewById(R.id.question);
			RadioButton yes = vi.findViewById(R.id.yes);
			RadioButton no = vi.findViewById(R.id.no);
			RadioGroup rbAnswers = vi.findViewById(R.id.rgAnswers);
			if(editable){
				rbAnswers.setVisibility(View.VISIBLE);
				// Both buttons record their value only when checked, but the button state is
				// re-evaluated on every change.
				yes.setOnCheckedChangeListener((buttonView, isChecked) -> {
					if(isChecked){
						answers.set(position, 1);
					}
					updateSubmitButton();
				});
				no.setOnCheckedChangeListener((buttonView, isChecked) -> {
					if(isChecked){
						answers.set(position, 0);
					}
					updateSubmitButton();
				});
			}
			else{
				rbAnswers.setVisibility(View.GONE);
			}
			question.setText((position + 1) + ". " + questions.questions.get(position).text);
			return vi;
		}
	}
	public interface AnswerListener {
		void onAnswerChosen(View view, Record answer);
	}
}
