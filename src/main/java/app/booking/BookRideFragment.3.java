package app.booking;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import app.config.AppConstants;
import app.ride.model.ApiResponse;
import app.ride.model.Booking;
import app.ride.model.Destination;
import app.ride.model.DisplayOption;
import app.ride.model.ExtraItem;
import app.ride.model.LegComponent;
import app.ride.model.LineItem;
import app.ride.model.LocationRecord;
import app.ride.model.Record;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class BookRideFragment  extends Fragment  implements com.google.android.gms.maps.e_2 {


	public static Button bookButton;
	TextView totalLabel;
	private Record selectedVehicle;
	public int stopsBaseIndex;
	Location lastLocation;
	LinearLayout bottomLayout;
	LinearLayout stopsContainer;
	LinearLayout dropoffLayout2;
	private DateTimePickerDialog dateDialog = null;

	SessionManager session = null;
	String customerId = null;

	private TextView bookRideTimeText = null;
	private Button confirmButton = null;
	private TextView pickupText = null;
	private LinearLayout bookLayout = null;
	private LinearLayout fareLayout = null;
	private LinearLayout dropoffLayout = null;
	private TextView dropoffLabel = null;
	private TextView distanceLabel = null;
	private TextView durationLabel = null;
	private TextView durationText = null;
	private LocationRecord pickupLocation = null;
	private LocationRecord dropoffLocation = null;
	private GregorianCalendar pickupTime = null;
	private ArrayList<Record> vehicleTypes = null;
	private int pickupIndex = 0;
	private LinearLayout mainLayout = null;
	private int etaMinutes = 0;
	private List<LocationRecord> stops = null;
	private ArrayList<TextView> hintViews = null;
	
	public Booking bookingDraft = null;
	public LinearLayout authorizedWaitLayout = null;
	public TextView authorizedWaitTitle = null;
	public ImageView closeIcon = null;
	public ImageView driverIcon = null;
	public EditText authorizedWaitInput = null;
	public Switch authorizedWaitSwitch = null;
	public View authorizedWaitDivider = null;
	ArrayList<DisplayOption> paymentMethods = null;
	private ScrollView scrollView = null;
	private boolean durationMode = false;
	private RelativeLayout durationLayout = null;
	private TextView durationValue = null;
	private RelativeLayout elapsedLayout = null;
	private TextView elapsedValue = null;
	ListView listView = null;
	TextView emptyText = null;
	boolean autoFocus = true;
	boolean busy = false;
	String duration="";
	int mode = 1;

	private ProviderRideFieldActivity.RideFieldListener rideFieldCallback = new ProviderRideFieldActivity.RideFieldListener() {
		@Override
		public void onFieldsSelected(ArrayList<ExtraItem> list) {

			rideFields.clear();
			rideFields.addAll(list);
		}
	};

	private View.OnClickListener locationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View layout) {


			pickupIndex = layout.getId();
			if (AppUtils.isLocationDisabled(getActivity())) {
				AppUtils.showOkCancelDialog(getActivity(),
						getString(R.string.confirm_about_location_settings),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								getActivity().startActivity(new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								startLocationEditor(pickupIndex, etaMinutes, bookRideTimeText);
							}
						});
			}else {
				startLocationEditor(pickupIndex, etaMinutes, bookRideTimeText);
			}
		}
	};

	private View.OnClickListener activeRidesListener = new View.OnClickListener() {
		@Override
		public void onClick(View layout) {

			getActivity().startActivity(new Intent(getActivity(), MyActiveRidesActivity.class));

		}
	};
	private View.OnClickListener stopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View layout) {


			pickupIndex = layout.getId();
			// Stop rows use a request code one higher than their view id, so row 0 maps to code 1;
			// this leaves room for the pickup editor to use a different code.
			AppConstants.pendingRequestCode = pickupIndex+1;
			if(AppUtils.isLocationDisabled(getActivity())){
				  AppUtils.showOkCancelDialog(getActivity(), getString(R.string.confirm_about_location_settings),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								getActivity().startActivity(new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								startLocationEditor(pickupIndex, AppConstants.pendingRequestCode, bookRideTimeText);
							}
						});
			  }else {
				  startLocationEditor(pickupIndex, AppConstants.pendingRequestCode, bookRideTimeText);
			  }
		}
	};

	private View.OnClickListener addStopListener = new View.OnClickListener() {
		@Override
		public void onClick(View layout) {

			// Stops are numbered from one. With two stops already in the list, the new stop gets
			// number 3, and its views get id 2, which is its index in stops.
			etaMinutes = stops.size();
			pickupIndex = layout.getId();

			etaMinutes++;

			// A placeholder is added first so stops.size() matches the number of rows; the
			// location editor later fills this entry in by index.
			stops.add(AppUtils.createEmptySavedAddress());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 1, 0, 0);
			LinearLayout layout3 = new LinearLayout(getActivity());
			layout3.setLayoutParams(params);
			layout3.setMinimumHeight(48);
			layout3.setBackgroundResource(R.drawable.white_button_press);
			layout3.setOrientation(LinearLayout.HORIZONTAL);
			// Every view in the row shares the id etaMinutes - 1. stopClickListener reads
			// layout.getId() as the stop index, so these ids must stay equal to the list position.
			layout3.setId(etaMinutes - 1);
			layout3.setPadding(5, 6, 0, 6);
			layout3.setBaselineAligned(true);
			layout3.setOnClickListener(stopClickListener);

			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params2.weight = 1;
			LinearLayout infoLayout = new LinearLayout(getActivity());
			infoLayout.setLayoutParams(params2);
			infoLayout.setOrientation(LinearLayout.VERTICAL);
			infoLayout.setId(etaMinutes - 1);

			LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params3.setMargins(5, 4, 16, 0);
			TextView text3 = new TextView(getActivity());
			text3.setLayoutParams(params3);
			text3.setGravity(Gravity.CENTER_VERTICAL);
			text3.setText("Stop #" + etaMinutes);
			text3.setTextAppearance(getActivity(), R.style.StopStyle);
			text3.setTextColor(Color.parseColor("#333333"));
			text3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
			text3.setId(etaMinutes - 1);

			infoLayout.addView(text3);
			// text3 is reused for the second line. From here on it refers to the address text, and
			// that view is the one stored in hintViews and passed to the editor.
			text3 = new TextView(getActivity());
			text3.setLayoutParams(params3);
			text3.setGravity(Gravity.CENTER_VERTICAL);
			text3.setTextColor(getResources().getColor(R.color.purple));
			text3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_location_data));
			text3.setId(etaMinutes - 1);

			infoLayout.addView(text3);

			LinearLayout.LayoutParams paramsArrow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsArrow.gravity = Gravity.CENTER_VERTICAL;
			paramsArrow.weight = 0;
			ImageView arrowButton = new ImageView(getActivity());
			arrowButton.setLayoutParams(paramsArrow);
			// right padding of the arrow depends on the screen size class
			int leftMarign = 68;
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				leftMarign = 45;
			}
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				leftMarign = 23;
			}
			arrowButton.setPadding(0, 7, leftMarign, 7);
			arrowButton.setImageResource(R.drawable.arrow);
			arrowButton.setId(etaMinutes - 1);
			arrowButton.setBaselineAlignBottom(true);

			layout3.addView(infoLayout);
			layout3.addView(arrowButton);
			// This is stored before the editor opens so that the result can be routed back to this
			// stop's number.
			AppConstants.pendingRequestCode = etaMinutes;
			hintViews.add(text3);
			// Rows are inserted after stopsBaseIndex. With stopsBaseIndex 2 and the first stop
			// (etaMinutes 1), the row lands at child index 3, so stops stay in order below the
			// fixed rows.
			stopsContainer.addView(layout3, stopsBaseIndex + etaMinutes);
			if (AppUtils.isLocationDisabled(getActivity())) {
				AppUtils.showOkCancelDialog(getActivity(),
						getString(R.string.confirm_about_location_settings),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								getActivity().startActivity(new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// When the settings prompt is dismissed, the editor gets
								// bookRideTimeText instead of the new stop's address view.
								startLocationEditor(pickupIndex, etaMinutes, bookRideTimeText);
							}
						});
			}else {
				startLocationEditor(pickupIndex, etaMinutes, text3);
			}
		}
	};

	private RideServiceClient.ResultCallback rateListener = new RideServiceClient.ResultCallback() {
		@Override
		public void onResult(ApiResponse response) {
			// Status 999 and -100 both take this branch whenever the response is a LineItem;
			// otherwise the method returns with nothing shown.
			if(response.getStatus()==999||response.getStatus()==-100){
				if(!(response instanceof LineItem))
					return;
				totalLabel.setVisibility(View.VISIBLE);
				scrollView.smoothScrollTo(0, fareLayout.getBottom());

				LineItem rate = (LineItem) response;
				// The pattern puts the rate label and the symbol for the device locale's currency
				// in front of two fixed decimals. For example, label "Est" and price 42.5 display
				// as "Est $42.50" in a US locale.
				DecimalFormat formatter = new DecimalFormat(rate.getLabel() + " " + Currency.getInstance(Locale.getDefault()).getSymbol()
						+ "0.00");

				// Mode 1 and mode 3 show the unit price as a total, while mode 0 shows the value
				// from getTax() as the rate. A value of exactly 0 shows "n/a" instead of a price.
				switch (session.getMode()) {
				case 1:
					distanceLabel.setText(getResources().getString(R.string.estimated_total));
					double price = rate.getUnitPrice();
					if (price == 0) {
						dropoffLabel.setText("n/a");
					} else {
						dropoffLabel.setText(formatter.format(price));
					}
					break;

				case 0:
					distanceLabel.setText(getResources().getString(R.string.estimated_rate));
					double hourlyRate = rate.getTax();
					if (hourlyRate == 0) {
						dropoffLabel.setText("n/a");
					} else {
						dropoffLabel.setText(formatter.format(hourlyRate));
					}

					break;
				case 3:
					distanceLabel.setText(getResources().getString(R.string.estimated_total));
					
					double total = rate.getUnitPrice();
					if (total == 0) {
						dropoffLabel.setText("n/a");
					} else {
						dropoffLabel.setText(formatter.format(total));
					}
					if (durationMode) {
						durationLayout.setVisibility(View.VISIBLE);
						durationValue.setText(formatter.format(rate.getFee()));
						elapsedLayout.setVisibility(View.VISIBLE);
						
						// The quantity is in minutes. 135 becomes "2 hours 15 mins" and 60 becomes
						// "1 hours". With 0, the text is empty.
						int minutes = rate.getQuantity();
						int hours = minutes / 60;
						minutes = minutes % 60;
						
						String durationText = hours > 0 ? hours + " hours" : "";
						durationText += minutes > 0 ? " " + minutes + " mins" : "";
						elapsedValue.setText(durationText);
					} else {
						durationLayout.setVisibility(View.GONE);
						elapsedLayout.setVisibility(View.GONE);
					}
					break;

				default:
					break;
				}
				// A null currency skips the caption update entirely, while an empty string hides
				// it.
				if(rate.getCurrency()==null)
					return;
				if(rate.getCurrency().equals("")){
					durationText.setVisibility(View.GONE);
				} else {
					durationText.setText(rate.getCurrency());
				}
				
				
			}else if(response.getStatus()==-1000){ 
				dropoffLabel.setText(getString(R.string.estimated_rate_not_available));
			}else if(response.getStatus()==-100){ 
				LineItem rate= (LineItem)response;
				// The == "" test compares references, so an empty description that is not the
				// interned literal falls through to setText with an empty string.
				if(rate.getDescription()==null||rate.getDescription()==""){
					dropoffLabel.setText(getString(R.string.estimated_rate_not_available));
				}else {
					dropoffLabel.setText(rate.getDescription());
				}
				totalLabel.setVisibility(View.VISIBLE);
			}else{
				if(response!=null&&response.getMessage()!=null&&!response.getMessage().equals("")){
					dropoffLabel.setText(response.getMessage());
				} else {
					dropoffLabel.setText(getResources().getString(R.string.rate_not_available));
				}
			}
			
		}
	};

	String bookedAddressStr = "";
	ArrayList<Object> pendingItems = new ArrayList<Object>();

	private RideServiceClient.ResultCallback stopsCallback = new RideServiceClient.ResultCallback() {
		@Override
		public void onResult(ApiResponse result) {
			if(getActivity()==null)
				return;
			// Only successful LegComponent results are cast here; any other result is ignored.
			if(result.getStatus()==999&&result instanceof LegComponent){
				LegComponent stop = (LegComponent)result;
				
			}
			
		}		 
	 };

	/**
	 * Each call casts getActivity(), so this fragment must be hosted by BookRideActivity.
	 */
	private void registerActivityListeners() {
		((BookRideActivity) getActivity()).setMapListener(mapListener);
		((BookRideActivity) getActivity()).setResultListener(resultListener);
		((BookRideActivity) getActivity()).setSelectionListener(selectionListener);
		((BookRideActivity) getActivity()).setPaymentMethodListener(paymentMethodListener);
		((BookRideActivity) getActivity()).setRideFieldListener(rideFieldCallback);
	}

	/**
	 * Each step sets its own views and listeners. Steps 1, 3 and 4 are handled; any other step
	 * does nothing.
	 */
	private void updateStepViews(int step) {
		switch (step) {
		case 1:
			if(bookingDraft.displayMode == 1) {
				listView.setVisibility(View.GONE);
				String msg2 = bookingDraft.emptyMessage;
				if (msg2 != null && !msg2.isEmpty())
					emptyText.setText(bookingDraft.emptyMessage);
				emptyText.setVisibility(View.VISIBLE);
			}
			break;
		case 3:
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// mode only moves forward: step 4 is applied once, and later taps do nothing
					// because mode is no longer below 4.
					if(4 > mode) {
						mode = 4;
						updateStepViews(4);
					}

				}
			});
			break;
		case 4:
			bottomLayout.setVisibility(View.VISIBLE);
			bookLayout.setVisibility(View.VISIBLE);
			stopsContainer.setVisibility(View.VISIBLE);
			confirmButton.setText(getActivity().getResources().getString(R.string.reserve));
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					saveReservation();
				}
			});
			// In list display mode (displayMode 1), step 1 hides the list behind the empty
			// message, and step 4 brings the list back with the first item selected.
			listView.setOnItemClickListener(vehicleItemClickListener);
			if(bookingDraft.displayMode == 1) {
				listView.setVisibility(View.VISIBLE);
				emptyText.setVisibility(View.GONE);
				listView.setSelection(0);
			}
			break;

		default:
			break;
		}
	}

	 private void setupTimePickers(NumberPicker hoursPicker, NumberPicker minutesPicker) {
		 // hours 0-23, minutes in quarter-hour steps
		 hoursPicker.setMinValue(0);
		 hoursPicker.setMaxValue(23);
		 hoursPicker.setWrapSelectorWheel(false);
		// The minute picker stores an index from 0 to 3, and each index is 15 minutes. A saved
		// "2:30" sets hours to 2 and index 30/15 = 2. Minutes that are not multiples of 15 are
		// rounded down.
		String[] values={"0","15","30","45"};
		minutesPicker.setMinValue(0);
		 minutesPicker.setMaxValue(3);
		 minutesPicker.setDisplayedValues(values);
		 minutesPicker.setWrapSelectorWheel(false);
		 
		 
		 if(!duration.isEmpty()){
			
			 
			 // duration must be in the form "H:M" with integers; anything else throws
			 // NumberFormatException or ArrayIndexOutOfBoundsException.
			 int  hours = Integer.parseInt(duration.split(":")[0]);
			 int  minutes = Integer.parseInt(duration.split(":")[1]);
			 
			 hoursPicker.setValue(hours);
			 minutesPicker.setValue(minutes /15);
			 
		 }
		 

	    }

	private void adjustPickupTime(Destination destination) {
	
		// The earliest pickup is now plus destination.distance, taken as whole minutes. Any
		// fraction is truncated.
		GregorianCalendar adjusted = new GregorianCalendar();
		adjusted.setTime(new Date());
		adjusted.add(Calendar.MINUTE, (int)destination.distance);
		
		// Seconds and milliseconds are cleared on both times so the comparison is made to the
		// minute only.
		adjusted.set(Calendar.SECOND, 0);
		adjusted.set(Calendar.MILLISECOND, 0);
		
		
		pickupTime.set(Calendar.SECOND, 0);
		pickupTime.set(Calendar.MILLISECOND, 0);
		if(adjusted.getTime().after(pickupTime.getTime())){
			SimpleDateFormat fmt1 = new SimpleDateFormat("MMM dd, yyyy 'at' hh:mm a");
			 SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
			 // The explanation dialog is skipped while autoFocus is still true. autoFocus is then
			 // set to false, so the first automatic adjustment happens silently and later ones
			 // show the dialog.
			 if(!autoFocus){
			 AppUtils.showMessageDialog(getActivity(), "New Res", "Pickup Time was changed from "+fmt1.format(pickupTime.getTime())+
							" to " + fmt1.format(adjusted.getTime())+" because the ETA for "
							+AppUtils.findNameByCode(vehicleTypes, destination.getPhone())+" is "+destination.label+".", null);
			 }
			 autoFocus = false;
			pickupTime.setTime(adjusted.getTime());
			
			setScheduleText(formatter.format(pickupTime.getTime()));
		}
		
		
	}

	private void showAuthorizedWaitPanel() {
		hasFormFields();
		if (hasAuthorizedWait()) {
			authorizedWaitLayout.setVisibility(View.VISIBLE);
			authorizedWaitDivider.setVisibility(View.VISIBLE);
			// move the panel below the row that matches the booking's extra-stop setting
			if (bookingDraft.getExtraStops() == 2) {
				mainLayout.removeView(authorizedWaitLayout);
				mainLayout.removeView(authorizedWaitDivider);
				mainLayout.addView(authorizedWaitLayout, mainLayout.indexOfChild(dropoffLayout2) + 1);
				mainLayout.addView(authorizedWaitDivider, mainLayout.indexOfChild(dropoffLayout2) + 1);
			}
			if (bookingDraft.getExtraStops() == 3) {
				mainLayout.removeView(authorizedWaitLayout);
				mainLayout.removeView(authorizedWaitDivider);
				mainLayout.addView(authorizedWaitLayout, mainLayout.indexOfChild(bookLayout) + 1);
				mainLayout.addView(authorizedWaitDivider, mainLayout.indexOfChild(bookLayout) + 1);
			}
			if (bookingDraft.getAuthorizedWaitLabel() != null && !bookingDraft.getAuthorizedWaitLabel().isEmpty()) {
				authorizedWaitTitle.setText(bookingDraft.getAuthorizedWaitLabel());
			}
			if (bookingDraft.getAuthorizedWaitIcon() != null && !bookingDraft.getAuthorizedWaitIcon().isEmpty()) {
				driverIcon.setVisibility(View.VISIBLE);
			}
			// Input type 1 shows a text field with a clear icon, and input type 0 shows a switch.
			// Any other value leaves both hidden.
			if (bookingDraft.getAuthorizedWaitInputType() == 1) {
				authorizedWaitInput.setVisibility(View.VISIBLE);
				closeIcon.setVisibility(View.VISIBLE);
			}
			if (bookingDraft.getAuthorizedWaitInputType() == 0) {
				authorizedWaitSwitch.setVisibility(View.VISIBLE);
			}
		}
	}

	// summary line: "vehicle  |  duration or time  |  pickup to dropoff"
	private void updateSummary() {
		String vehicleText = selectedVehicle.getName() + "  |  ";
		String timeText;
		if (durationMode) {
			updateDurationView();
			int hours = 0;
			int minutes;
			// An empty duration is treated as 0:00, which shows as " 0 hours".
			if (!duration.isEmpty()) {
				hours = Integer.parseInt(duration.split(":")[0]);
				minutes = Integer.parseInt(duration.split(":")[1]);
			} else {
				minutes = 0;
			}
			String lengthText = (hours > 0 ? hours + " hours " : "") + (minutes > 0 ? minutes + " mins" : "");
			timeText = lengthText.trim().length() > 0 ? lengthText + "  |  " : " 0 hours  |  ";
		} else {
			timeText = bookingDraft.pickupTimeText + "  |  ";
		}
		String route;
		if (pickupLocation != null && pickupLocation.getAddress() != null
				&& (!pickupLocation.getAddress().isEmpty() || !pickupLocation.getPlaceName().isEmpty())) {
			route = (pickupLocation.getLocationType() == 1 ? pickupLocation.getPlaceName() : pickupLocation.getAddress()) + " to ";
		} else {
			route = "blank to ";
		}
		if (dropoffLocation != null && dropoffLocation.getAddress() != null
				&& (!dropoffLocation.getAddress().isEmpty() || !dropoffLocation.getPlaceName().isEmpty())) {
			route = route + (dropoffLocation.getLocationType() == 1 ? dropoffLocation.getPlaceName() : dropoffLocation.getAddress());
		} else {
			route = route + "blank";
		}
		durationLabel.setText(vehicleText + timeText + route);
	}

	private void selectVehicle(Record vehicle) {
		// The name is assigned before clear() and add(); changing this order could affect the
		// result depending on what clear() resets.
		AppUtils.vehicleSelection.name = vehicle.getName();
		AppUtils.vehicleSelection.clear();
		AppUtils.vehicleSelection.add(vehicle);
	}
}
