package app.booking;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import app.config.PaymentTypeLookup;
import app.ride.model.AddressInfo;
import app.ride.model.Booking;
import app.ride.model.Destination;
import app.ride.model.DisplayOption;
import app.ride.model.Driver;
import app.ride.model.ExtraItem;
import app.ride.model.LocationRecord;
import app.ride.model.PageLayout;
import app.ride.model.Record;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.structs.GeoZone;
import com.tornelix.gw.structs.Survey;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;

@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements com.google.android.gms.maps.e_2 {

	/* ===================== Fields ===================== */
	SessionManager session = null;
	RideServiceClient apiClient = null;

	// booking model
	public Booking bookingDraft = null;
	private AddressInfo bookingOptions = null;

	// addresses
	private LocationRecord pickupLocation = null;
	private LocationRecord dropoffLocation = null;
	private List<LocationRecord> stops = null;

	// time
	private GregorianCalendar pickupTime = null;

	// form views
	private TextView passengerNameText = null;
	private TextView pickupTimeField = null;
	TextView capacityText = null;
	private LinearLayout confirmContainer = null;
	public EditText authorizedWaitInput = null;
	TextView infoText;
	LinearLayout optionsLayout;
	private RelativeLayout overlayLayout = null;
	ListView suggestionList = null;
	private RelativeLayout footerLayout = null;

	// state
	boolean busy = false; // set when the location permission is granted
	private String serviceType = null;

	// payment
	PageLayout creditCard;
	private ArrayList<PageLayout> paymentCards = null;
	ArrayList<DisplayOption> paymentMethods = null;
	Timer refreshTimer;

	// extra fields
	public ArrayList<Driver> extraItems = null;
	public ArrayList<ExtraItem> rideFields = null;

	// routing / UI
	private Survey routeInfo;
	Location lastLocation;

	LinearLayout dropoffLayout2;

	// caches
	private ArrayList<Record> vehicleTypes = null;

	// simple counters/flags
	int minPassengers = 1;
	int maxPassengers = 99;
	int passengerCount = 1;
	private int rideCount = 0;
	boolean autoAdvance = true;

	// price / ETA helpers
	ArrayList<SpannableString> SpannedItems = null;
	private Record selectedVehicle;
	private ArrayList<Destination> etaItems;
	public ArrayList<String> options;

	// flags
	private boolean durationMode = false;
	String calendarEventId = "";

	// map/markers
	com.google.android.gms.maps.model.e_2 originMarker, dropoffMarker;
	private com.google.android.gms.maps.model.e_2 destinationMarker;
	ArrayList<com.google.android.gms.maps.model.e_2> additionalMarkers = new ArrayList<>();

	/* ===================== Routing ===================== */

	private void requestRouteDirections() {
		// Directions need both an origin and a dropoff marker. Without either, nothing is
		// requested.
		if (originMarker == null || dropoffMarker == null) return;

		String directionsUrl = AppUtils.getDirectionsUrl(originMarker.a(), dropoffMarker.a(), additionalMarkers, bookingDraft);
		new FetchDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, directionsUrl);
	}

	private class FetchDataTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... strings) {
			// On any download failure the empty string is returned and still handed to the parse
			// step.
			String routeData = "";
			try {
				routeData = AppUtils.downloadUrl(strings[0]);
				Log.d("Background Task data", routeData);
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}
			return routeData;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// Parsing is chained here so it starts only after the download has finished.
			new ParseRoutesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s);
		}
	}

	private boolean hasExtraItems() {
		boolean result = false;
		try {
			// A null extraItems list is caught here and reported as false rather than thrown.
			result = extraItems.size() > 0;
		} catch (NullPointerException e) {
			AppUtils.logError(e);
		}
		return result;
	}

	// --- Validation ---
	private boolean validateLocations() {
		// A geo type of -1 marks a location that is not set and is treated the same as null.
		if (pickupLocation == null || pickupLocation.getGeoType() == -1) {
			AppUtils.showMessageDialog(n(), N(R.string.new_res), N(R.string.enter_pickup_location), null);
			return false;
		}
		if (dropoffLocation == null || dropoffLocation.getGeoType() == -1) {
			AppUtils.showMessageDialog(n(), N(R.string.new_res), N(R.string.enter_dropoff_location), null);
			return false;
		}
		for (int i = 0; i < stops.size(); i++) {
			if (stops.get(i).getGeoType() == -1) {
				// Stops are numbered from 1 in the message, so index 0 reads "Stop #1".
				AppUtils.showMessageDialog(n(), N(R.string.new_res), N(R.string.enter_stop_location) + " for Stop #" + (i + 1), null);
				return false;
			}
		}
		return true;
	}

	private boolean validatePickup() {
		if (pickupLocation == null || pickupLocation.getGeoType() == -1) {
			AppUtils.showMessageDialog(n(), N(R.string.new_res), N(R.string.enter_pickup_location), null);
			return false;
		}
		return true;
	}

	private boolean validateReservation() {
		if (pickupTimeField.getText().toString().isEmpty()) {
			AppUtils.showMessageDialog(n(), N(R.string.new_res), "Please specify Pickup Date and Time.", null);
			return false;
		}

		if (passengerNameText.getText().toString().trim().isEmpty()) {
			AppUtils.showMessageDialog(n(), N(R.string.new_res), n().getString(R.string.enter_passenger_name), null);
			return false;
		}

		if (serviceType == null || serviceType.equals("")) {
			AppUtils.showMessageDialog(n(), N(R.string.new_res), N(R.string.new_res), null);
			return false;
		}

		// Shuttle/Share is accepted only when the pickup or the dropoff has geo type 1.
		if (serviceType.equals("Shuttle/Share") && pickupLocation.getGeoType() != 1 && dropoffLocation.getGeoType() != 1) {
			AppUtils.showMessageDialog(n(), N(R.string.new_res), N(R.string.warning_shuttleshare_must_be_airport), null);
			return false;
		}
		// The card checks apply only when the selected payment type id equals the credit card id.
		if (creditCard.getTotal() == PaymentTypeLookup.getCreditCardId(n())) {
			if (creditCard.getTitle() == null || creditCard.getTitle().equals("")) {
				AppUtils.showMessageDialog(n(), N(R.string.new_res), N(R.string.enter_payment_info), null);
				return false;
			} else if (creditCard.getY() < Calendar.getInstance().get(Calendar.YEAR)) {
				AppUtils.showMessageDialog(n(), N(R.string.new_res), N(R.string.credit_card_expired), null);
				return false;
			} else if (creditCard.getY() == Calendar.getInstance().get(Calendar.YEAR)) {
				// Calendar.MONTH is zero-based, so January is 0.
				if (creditCard.getX() < Calendar.getInstance().get(Calendar.MONTH)) {
					AppUtils.showMessageDialog(n(), N(R.string.new_res), N(R.string.credit_card_expired), null);
					return false;
				}
			}
		}

		if (pickupLocation == null || pickupLocation.getGeoType() == -1) {
			AppUtils.showMessageDialog(n(), N(R.string.new_res), N(R.string.enter_pickup_location), null);
			return false;
		}
		if (dropoffLocation == null || dropoffLocation.getGeoType() == -1) {
			AppUtils.showMessageDialog(n(), N(R.string.new_res), N(R.string.enter_dropoff_location), null);
			return false;
		}
		for (int i = 0; i < stops.size(); i++) {
			if (stops.get(i).getGeoType() == -1) {
				AppUtils.showMessageDialog(n(), N(R.string.new_res), N(R.string.enter_stop_location) + " for Stop #" + (i + 1), null);
				return false;
			}
		}

		if (authorizedWaitInput.getText().toString().equals("")) {
			AppUtils.showMessageDialog(n(), N(R.string.new_res), "Enter an Authorized Wait time", null);
			return false;
		}

		if (extraItems != null) {
			for (Driver i : extraItems) {
				if (i.getAvailable()) {
					// Any available extra item with no ride fields at all fails. Tapping the
					// dialog button opens dropoffLayout2 so the fields can be filled.
					if (rideFields.isEmpty()) {
						AppUtils.showMessageDialog(n(), N(R.string.new_res), "Please fill in the required field: " + i.getFirstName(),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dropoffLayout2.performClick();
									}
								});
						return false;
					} else {
						for (ExtraItem j : rideFields) {
							if (i.getDriverId().equals(j.getCode())) {
								try {
									if (j.getName().equals("")) {
										AppUtils.showMessageDialog(n(), N(R.string.new_res), "Please fill in the required field: " + i.getFirstName(), null);
										return false;
									}
								} catch (NullPointerException e) {
									AppUtils.showMessageDialog(n(), N(R.string.new_res), "Please fill in the required field: " + i.getFirstName(), null);
									return false;
								}
							}
						}
					}
				}
			}
		}

		// Passenger limits are checked only when the draft's sequence is nonzero. A vehicle
		// version of 0 falls back to maxPassengers as the cap; otherwise the version is the cap.
		if (bookingDraft.getSequence() != 0 && !serviceType.equals("Shuttle/Share")) {
			if (selectedVehicle.version == 0) {
				if (passengerCount == 0 || passengerCount < minPassengers || passengerCount > maxPassengers) {
					AppUtils.showMessageDialog(n(), N(R.string.new_res), "Number of Passengers for " + selectedVehicle.getCode() + " must be from 1 to " + maxPassengers + ".", null);
					return false;
				}
			} else {
				if (passengerCount == 0 || passengerCount < minPassengers || passengerCount > selectedVehicle.version) {
					AppUtils.showMessageDialog(n(), N(R.string.new_res), "Number of Passengers for " + selectedVehicle.getCode() + " must be from 1 to " + selectedVehicle.version + ".", null);
					return false;
				}
			}
		}


		// Shuttle/Share bookings are always capped by maxPassengers, whatever vehicle is selected.
		if (bookingDraft.getSequence() != 0 && serviceType.equals("Shuttle/Share") && (passengerCount == 0 || passengerCount < minPassengers || passengerCount > maxPassengers)) {
			AppUtils.showMessageDialog(n(), N(R.string.new_res), "Number of Passengers for " + selectedVehicle.getCode() + " must be from 1 to " + maxPassengers + ".", null);
			return false;
		}
		return true;
	}

	/* ===================== UI helpers ===================== */
	private View.OnClickListener activeRidesListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent MyActiveRidesIntent = new Intent(n(), MyActiveRidesActivity.class);
			n().startActivity(MyActiveRidesIntent);
		}
	};

	public void saveReservation() {
		int timeDiff = 0;
		// Minutes from now until pickup, truncated toward zero. For a pickup 90.5 minutes ahead
		// this is 90; a past pickup gives a negative value. It is computed before validation runs.
		timeDiff = (int) ((pickupTime.getTime().getTime() - System.currentTimeMillis()) / 1000 / 60);

		if (!validateReservation()) return;

		String warningMessage = buildFlightWarning();
		if (!warningMessage.isEmpty()) {
			AppUtils.showDialogWithButtons(n(), "New Res", warningMessage,
					"Save Anyway", "Dont Save",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							try {
								dialog.dismiss();
							} catch (Exception e) {
							}

							// Validation runs again when Save Anyway is pressed, so the form is
							// checked as it stands at that moment rather than when the warning
							// opened.
							if (validateReservation()) {
								// A survey with passScore 1 is shown before submitting. Any other
								// survey state, or no survey, submits directly.
								if (routeInfo != null && routeInfo.passScore == 1) {
									showSurveyQuestions(confirmContainer, routeInfo, true);
								} else {
									submitRide();
								}
							}
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							try {
								dialog.dismiss();
							} catch (Exception e) {
							}
						}
					});
		} else {
			if (routeInfo != null && routeInfo.passScore == 1) {
				showSurveyQuestions(confirmContainer, routeInfo, true);
			} else {
				submitRide();
			}
		}
	}

	@SuppressLint("StaticFieldLeak")
	public void computeStopEtas(List<Destination> destinations) {
		new AsyncTask<List<Destination>, Void, List<GeoZone>>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			protected List<GeoZone> doInBackground(List<Destination>... lists) {
				Geocoder geocoder;
				try {
					geocoder = new Geocoder(n());
				} catch (Exception e) {
					AppUtils.logError(e);
					geocoder = new Geocoder(u());
				}

				List<Address> fromAddresses = null;
				List<GeoZone> selectableZones = new ArrayList<>();

				try {
					// A location equal to a fresh Location("") counts as not yet known and skips
					// all geocoding.
					if (lastLocation != null && !(lastLocation.equals(new Location("")))) {
						try {
							if (lastLocation != null)
								fromAddresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
						} catch (Exception e) {
							// If the platform geocoder throws or finds nothing,
							// AppUtils.geocodeAddresses is tried with the same coordinates.
							fromAddresses = AppUtils.geocodeAddresses(lastLocation.getLatitude(), lastLocation.getLongitude(), "", 0);
						}
						if (fromAddresses == null || fromAddresses.size() == 0)
							fromAddresses = AppUtils.geocodeAddresses(lastLocation.getLatitude(), lastLocation.getLongitude(), "", 0);

						if (fromAddresses != null && fromAddresses.size() > 0) {
							double lat = fromAddresses.get(0).getLatitude();
							double lng = fromAddresses.get(0).getLongitude();
							selectableZones.add(new GeoZone(lat, lng, 5002, H().getString(R.string.your_location), H().getString(R.string.your_location)));
						}

						etaItems = new ArrayList<>();
						options = new ArrayList<>();

						if (destinations != null && destinations.size() > 0) {
							int countInsearch = 0;
							for (Destination eachLocation : destinations) {
								// At most the first 15 destinations are processed; the rest are
								// ignored.
								if (countInsearch < 15) {
									countInsearch++;
									try {
										// Entries with a zero latitude or zero longitude are
										// skipped.
										if (eachLocation.a().getLatitude() != 0d && eachLocation.a().getLongitude() != 0d) {
											double lat = eachLocation.a().getLatitude();
											double lng = eachLocation.a().getLongitude();

											List<Address> addresses = new ArrayList<>();
											String typeCode = AppUtils.findNameByCode(session.getVehicleTypes(), eachLocation.getPhone());
											// When no vehicle type name is found for the code, the
											// raw phone value is used as the type key.
											if (typeCode == "") typeCode = eachLocation.getPhone();

											AppUtils.DistanceResult distRes = null;
											distRes = AppUtils.getDistanceInfo(n(), lat, lng, fromAddresses.get(0).getLatitude(), fromAddresses.get(0).getLongitude(), 1);
											String distance = distRes.text;

											selectableZones.add(new GeoZone(lat, lng, 5003, typeCode, eachLocation.getName() + " / ETA: " + distance));

											// ETA in whole minutes plus the session buffer. For
											// example, 1500 s gives 25 min, and a 10 min buffer
											// makes 35, labelled "35 mins ". For 4500 s with no
											// buffer, 75 min is labelled "1 hour 15 mins ".
											long mins = distRes.valueSeconds / 60;
											mins += session.getBufferMinutes();
											eachLocation.distance = (double) (int) mins;

											String eachName = "";
											int resultInmin = (int) ((eachLocation.distance) / 60);
											if (resultInmin > 0) {
												eachName += resultInmin;
												if (eachName != "") {
													if (resultInmin > 1)
														eachName += " hours ";
													else
														eachName += " hour ";
												}
											}
											resultInmin = (int) ((eachLocation.distance) % 60);
											if (resultInmin > 0) {
												eachName += resultInmin;
												if (eachName != "") {
													if (resultInmin > 1)
														eachName += " mins ";
													else
														eachName += " min ";
												}
											}
											eachLocation.label = eachName;

											// keep only the closest entry per vehicle type
											if (!options.contains(typeCode)) {
												options.add(typeCode);
												etaItems.add(eachLocation);
											} else {
												// options and etaItems are kept as parallel lists. A
												// replacement removes and re-appends in both, so the
												// index of a type code still points at its entry.
												Destination lastItem = etaItems.get(options.indexOf(typeCode));
												if (eachLocation.distance < lastItem.distance) {
													etaItems.remove(lastItem);
													etaItems.add(eachLocation);
													options.remove(typeCode);
													options.add(typeCode);
												}
											}
										}
									} catch (Exception e) {
									}
								}
							}
							// Closest first, by the ETA minutes stored in distance.
							Collections.sort(etaItems, new Comparator<Destination>() {
								@Override
								public int compare(Destination destination, Destination destination1) {
									return Double.compare(destination.distance, destination1.distance);
								}
							});
						}
					}
				} catch (Exception e) {
					// the zones collected so far are still returned
				}
				return selectableZones;
			}

			@Override
			public void onPostExecute(List<GeoZone> markerList) {
				if (etaItems != null && !etaItems.isEmpty()) {
					if (selectedVehicle != null && selectedVehicle.getCode() != null) {
						AppUtils.airportStore.items = etaItems;
						for (Destination eachPort : etaItems) {
							// A vehicle matches on either its code or its name. Only the first
							// match in ETA order adjusts the pickup time.
							if (selectedVehicle.getCode().equals(eachPort.getPhone()) || selectedVehicle.getName().equals(eachPort.getPhone())) {
								adjustPickupTime(eachPort);
								break;
							}
						}
					}
				}
				// The shared list is refreshed even when no ETA items were produced.
				AppUtils.airportStore.notifyDataSetChanged();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, destinations);
	}

	public String maskCardNumber(String cardNo) {
		try {
			// For example, "4111111111111111" becomes " ***1111". Values shorter than 4 characters
			// are returned unchanged.
			if (cardNo != "") {
				if (cardNo.length() >= 4) {
					cardNo = " ***" + cardNo.substring(cardNo.length() - 4);
				}
			}
		} catch (Exception ex) {
			AppUtils.logError(ex);
		}
		return cardNo;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// busy stays false unless request 1001 is granted. The location update runs whatever the
		// result.
		busy = false;
		// location permission request
		if (requestCode == 1001) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				busy = true;
			}
		}
		updateMyLocation();
	}

	protected void refreshReservationForm() {

		// Both lists are emptied before refilling so entries from an earlier load are not
		// repeated.
		extraItems.clear();
		rideFields.clear();
		extraItems.addAll(session.getExtraItems());

		for (Driver i : extraItems) {
			// Each extra item passes through addStopFromRoute after the list is rebuilt.
			addStopFromRoute(i);
		}

		vehicleTypes = new ArrayList<>();
		AppUtils.findNameByCode((vehicleTypes = session.getVehicleTypes()), serviceType);

		if (AppUtils.bookings != null) {
			paymentCards = AppUtils.bookings;
		}

		// creditCard becomes the first enabled card. If none is enabled, the previous value is
		// kept.
		if (!paymentCards.isEmpty()) {
			for (PageLayout item : paymentCards) {
				if (item.isEnabled()) {
					creditCard = item;
					break;
				}
			}
		}

		paymentMethods.clear();
		paymentMethods.addAll(session.getPaymentMethods());

		// Payment methods are ordered by ascending priority.
		Collections.sort(paymentMethods, new Comparator() {
			@Override
			public int compare(final Object o1, final Object o2) {
				final DisplayOption f1 = (DisplayOption) o1;
				final DisplayOption f2 = (DisplayOption) o2;

				return Float.compare(f1.getPriority(), f2.getPriority());
			}
		});

		for (DisplayOption de : paymentMethods) {
			// Every method whose quantity matches the card's payment type rewrites the label, so
			// the last match in priority order wins.
			if (de.getQuantity() == creditCard.getTotal()) {
				if (de.isEnabled()) {
					if (!de.getCode().equalsIgnoreCase("Credit Card")) {
						capacityText.setText(de.getCode());
						continue;
					}
					// Only the "Credit Card" method shows the card type with the masked number.
					capacityText.setText(AppUtils.getCardTypeName(creditCard.getSize()) + maskCardNumber(creditCard.getTitle()));
				} else {
					// A disabled matching method shows the payment type name looked up by id.
					capacityText.setText(PaymentTypeLookup.getPaymentTypeName(n(), creditCard.getTotal()));
					continue;
				}
			}
		}

	}
}
