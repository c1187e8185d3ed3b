package app.booking;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import app.ride.model.ApiResponse;
import app.ride.model.BookingRecord;
import app.ride.model.Customer;
import app.ride.model.DisplayOption;
import app.ride.model.Booking;
import app.ride.model.Driver;
import app.ride.model.Record;
import app.ride.model.NameParts;
import app.ride.model.LocationRecord;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.MySpinner;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public class BookRideFragment extends Fragment implements com.google.android.gms.maps.e_2 {
	SessionManager							session							= null;
	Customer								reservationInfo;
	RadioButton								hourlyRadio, pointToPointRadio;
	private TextView						passengerNameText				= null;
	TextView								cardLabel;
	TextView								cashLabel;
	LinearLayout							stopsContainer;
	ListView								listView						= null;
	boolean									busy							= false;
	private RelativeLayout					contentLayout					= null;
	private Record							selectedVehicle;
	private ArrayList<Record>				vehicleTypes					= null;
	View									dimOverlay;
	private View							anchorView						= null;
	RideServiceClient						apiClient						= null;
	String									customerId						= null;
	private LinearLayout					sectionLayout					= null;
	private LinearLayout					detailsLayout					= null;
	public Booking							bookingDraft					= null;
	public ArrayList<DisplayOption>			extraItems						= null;
	ArrayList<Driver>						drivers							= null;
	int										minPassengers					= 1;
	int										passengerCount					= 1;

	/**
	 * This shared listener hides the dim overlay however a popup closes, including outside taps.
	 */
	private PopupWindow.OnDismissListener	dismissListener						= new PopupWindow.OnDismissListener()
	{
		@Override
		public void onDismiss()
		{
			dimOverlay.setVisibility(View.GONE);
		}
	};

	public void showHourlyPopup(final View anchorView)
	{
		// Inflate the hourly popup layout
		LayoutInflater inflater = getLayoutInflater();
		View popupView = inflater.inflate(R.layout.hourly_time_popup, null);

		// Initialize the PopupWindow
		final PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Initialize UI elements
		Button done = (Button) popupView.findViewById(R.id.btnPopupDone);

		LinearLayout pointToPointLayout = (LinearLayout) popupView.findViewById(R.id.llPointToPoint);
		LinearLayout hourlyLayout = (LinearLayout) popupView.findViewById(R.id.llHourly);
		final LinearLayout hourlyPickers = (LinearLayout) popupView.findViewById(R.id.llHourlyPickers);
		NumberPicker hours = (NumberPicker) popupView.findViewById(R.id.npHours);
		NumberPicker minutes = (NumberPicker) popupView.findViewById(R.id.npMins);

		final ImageView ivPointToPoint = (ImageView) popupView.findViewById(R.id.ivPointToPoint);
		final ImageView ivHourly = (ImageView) popupView.findViewById(R.id.ivHourly);

		final TextView tvPointToPoint = (TextView) popupView.findViewById(R.id.tvPointToPointPopup);
		tvPointToPoint.setText(this.bookingDraft.pointToPointLabel);

		// Set up the toggle buttons for Point-to-Point and Hourly
		pointToPointLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// This only acts when hourly mode is on, so an extra tap on point-to-point does
				// nothing.
				if (durationMode)
				{
					durationMode = false;
					updateSummary();
					pointToPointRadio.setChecked(true);
					hourlyRadio.setChecked(false);
					ivHourly.setImageResource(R.drawable.white_radio_not_active);
					ivPointToPoint.setImageResource(R.drawable.white_radio_active);
					hourlyPickers.setVisibility(LinearLayout.INVISIBLE); // Hide hourly pickers
				}
			}
		});

		hourlyLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Perform hourly action
				durationMode = true;
				updateSummary();
				pointToPointRadio.setChecked(false);
				hourlyRadio.setChecked(true);
				ivHourly.setImageResource(R.drawable.white_radio_active);
				ivPointToPoint.setImageResource(R.drawable.white_radio_not_active);
				hourlyPickers.setVisibility(LinearLayout.VISIBLE); // Show hourly pickers
			}
		});

		// Initialize the number pickers
		setupTimePickers(hours, minutes);

		// Set the initial state for the toggle buttons based on durationMode
		if (durationMode)
		{
			// performClick is used to reuse the toggle handlers so the radios, icons and picker
			// visibility match durationMode when the popup opens. Both handlers also call
			// updateSummary.
			hourlyLayout.performClick();
		} else
		{
			pointToPointLayout.performClick();
		}

		// Handle Done button click
		done.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (durationMode)
				{
					// The minutes picker shows string values, so the selected index is mapped to
					// its displayed label. A label of "0" becomes "00" so duration always reads as
					// H:MM, e.g. hours 2 and label "0" give "2:00".
					String durMinutes = minutes.getDisplayedValues()[minutes.getValue()];
					BookRideFragment.this.duration = hours.getValue() + ":" + (durMinutes.equals("0") ? "00" : durMinutes);

					int hourValue = hours.getValue();
					String hoursText = hourValue > 0 ? hours.getValue() + "h" : "";
					String minutesText = !durMinutes.equals("0") ? " " + durMinutes + "m" : "";
					String summary;

					// With no whole hours, only the minutes part is shown and its leading space is
					// trimmed. If both parts are empty the label falls back to "Hourly (0m)".
					if (hoursText.isEmpty())
						summary = (minutesText.trim()); // only minutes
					else
						summary = (hoursText + minutesText); // hours and minutes

					cashLabel.setText((!summary.isEmpty()) ? "Hourly (" + summary + ")" : "Hourly (0m)");
				}

				dimOverlay.setVisibility(View.GONE);
				// Any exception from dismiss is ignored, so the quote request below still runs.
				try
				{
					popup.dismiss();
				} catch (Exception e)
				{
				}

				// A new quote is requested on Done in either mode, so switching back to
				// point-to-point also refreshes the price.
				requestQuote(true, false);
			}
		});

		popup.setFocusable(true);

		// Get the location of the anchor view to position the popup below it
		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);
		int xOffset = 0; // Adjust horizontal offset (0 for same horizontal position)
		// yOffset is measured from the top of the screen, which places the popup right under the
		// anchor because the gravity is TOP.
		int yOffset = location[1] + anchorView.getHeight(); // Position below the anchor

		// Show the popup at the top-center of the screen
		popup.showAtLocation(anchorView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, xOffset, yOffset);

		// Hide the dim overlay when the popup is dismissed
		popup.setOnDismissListener(dismissListener);

		// The overlay is shown last, once the popup is on screen. The dismiss listener hides it
		// again.
		dimOverlay.setVisibility(View.VISIBLE);
	}

	private String							lastError				= "";

	public void showOtherFieldsPopup(final View anchorView)
	{
		LayoutInflater inflater = getLayoutInflater();
		View popupView = inflater.inflate(R.layout.other_fields_popup, null);

		PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

		// Find the popup's views
		Button done = (Button) popupView.findViewById(R.id.btnPopupDone);
		LinearLayout llProviderFields = (LinearLayout) popupView.findViewById(R.id.llProviderField);
		llProviderFields.setOnClickListener(fieldsClickListener);
		LinearLayout llGeneralNotesFields = (LinearLayout) popupView.findViewById(R.id.llGeneralNotesField);
		TextView tvTitle = (TextView) popupView.findViewById(R.id.tvProviderFieldTitle);
		TextView tvTitle1 = (TextView) popupView.findViewById(R.id.tvTitle);

		EditText etNotes = ((EditText) popupView.findViewById(R.id.etGeneralNotes));
		etNotes.setText(lastError);

		try
		{
			// General notes are shown only when notes mode is 1. A failure reading the settings is
			// logged and leaves the field in its layout default.
			if (session.getSettings().getGeneralNotesMode() == 1)
			{
				llGeneralNotesFields.setVisibility(LinearLayout.VISIBLE);
			}
		} catch (Exception e)
		{
			AppUtils.logError(e);
		}
		if (extraItems != null && !extraItems.isEmpty())
			tvTitle1.setText(this.getActivity().getResources().getString(R.string.other));

		if (bookingDraft.getNotes() != null && !bookingDraft.getNotes().isEmpty())
			tvTitle.setText(bookingDraft.getNotes());

		updateStopVisibility(llProviderFields);

		done.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The note text is kept in lastError so that reopening the popup shows it again.
				// It is saved only on Done, not on an outside dismiss.
				lastError = etNotes.getText().toString();
				dimOverlay.setVisibility(View.GONE);
				try
				{
					popup.dismiss();
				} catch (Exception e)
				{
				}
			}
		});

		popup.setFocusable(true);

		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);

		// Show the popup centered on the screen
		popup.showAtLocation(this.anchorView, Gravity.CENTER, 0, getActivity().getWindow().getAttributes().height / 6);

		// Hide the dim overlay when the popup is dismissed
		popup.setOnDismissListener(dismissListener);

		dimOverlay.setVisibility(View.VISIBLE);
	}

	int									pendingRetries		= 0;
	String								duration			= "";
	private ArrayAdapter<SpannableString>	summaryAdapter		= null;
	private boolean						durationMode		= false;

	public void showPassengerPopup(final View anchorView)
	{
		LayoutInflater inflater = getLayoutInflater();
		View popupView = inflater.inflate(R.layout.passenger_name_popup, null);

		final PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		Button done = (Button) popupView.findViewById(R.id.btnPopupDone);
		final EditText etFirstName = (EditText) popupView.findViewById(R.id.etPassengerFirstName);
		final EditText etLastName = (EditText) popupView.findViewById(R.id.etPassengerLastName);
		final LinearLayout llpnc = (LinearLayout) popupView.findViewById(R.id.llBookerProfile);
		final LinearLayout llvt = (LinearLayout) popupView.findViewById(R.id.llNumberOfPassengers);
		final TextView tvvt = (TextView) popupView.findViewById(R.id.tvNumberOfPassengers);
		final EditText etpc = (EditText) popupView.findViewById(R.id.etNumberOfPassengers);
		final TextView vnoph = (TextView) popupView.findViewById(R.id.tvNOPHint);
		etpc.setText(String.valueOf(passengerCount));
		etpc.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				try
				{
					if (s.length() > 0)
					{
						int value = Integer.parseInt(s.toString());
						// The hint turns orange when the count is outside minPassengers to the
						// vehicle's version. If parsing fails, for example on a number too large
						// for int, the hint goes back to gray.
						if (value >= minPassengers && value <= selectedVehicle.version)
							vnoph.setTextColor(getResources().getColor(R.color.light_gray));
						else
							vnoph.setTextColor(getResources().getColor(R.color.orange));
					} else
						vnoph.setTextColor(getResources().getColor(R.color.orange));
				} catch (Exception e)
				{
					vnoph.setTextColor(getResources().getColor(R.color.light_gray));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
			}

			@Override
			public void afterTextChanged(Editable arg0)
			{
			}
		});
		showPassengerCount(llvt, tvvt, etpc);
		vnoph.setText("Number of Passengers for " + selectedVehicle.getCode() + " must be from 1 to " + selectedVehicle.version);

		final MySpinner spinner = (MySpinner) popupView.findViewById(R.id.spinnerBookerProfile);

		spinner.setAdapter(summaryAdapter);

		spinner.setSelected(false);
		// The previously chosen profile index is restored. Passing false for animate keeps the
		// selection quiet when the popup opens.
		spinner.setSelection(pendingRetries, false);
		spinner.setOnItemSelectedListener(new ProfileSpinnerListener(this, etFirstName, etLastName));

		// The booker profile row is shown only when the selected trip index is 1.
		if (AppUtils.selectedTripIndex == 1)
		{
			llpnc.setVisibility(LinearLayout.VISIBLE);
		}

		// couponCode holds "first;last". ";" and the empty string are not split. Any other value
		// must contain a ';' with text on both sides, or names[1] is out of range.
		if (couponCode.equals(";"))
		{
			etFirstName.setText("");
			etLastName.setText("");
		} else
		{
			String[] names = couponCode.split(";");
			etFirstName.setText(names[0]);
			etLastName.setText(names[1]);
		}

		done.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (etFirstName.getText().toString().isEmpty())
				{
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_first_name), null);
				} else if (etLastName.getText().toString().isEmpty())
				{
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_last_name), null);
				} else
				{
					passengerNameText.setText(etFirstName.getText().toString() + " " + etLastName.getText().toString());
					couponCode = etFirstName.getText().toString() + ";" + etLastName.getText().toString();

					// A blank field stores 0 passengers. Non-numeric text makes parseInt throw out
					// of this handler. The range shown by the hint is not enforced here.
					passengerCount = (!etpc.getText().toString().trim().isEmpty()) ? Integer.parseInt(etpc.getText().toString()) : 0;
					cardLabel.setText(getString(R.string.number_of_passengers)+" ("+passengerCount+")");
					dimOverlay.setVisibility(View.GONE);
					try
					{
						popup.dismiss();
					} catch (Exception e)
					{
					}
				}
			}
		});

		popup.setFocusable(true);

		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);
		int xOffset = 0; // Adjust horizontal offset
		int yOffset = location[1] + anchorView.getHeight(); // Position below the anchor

		popup.showAtLocation(anchorView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, xOffset, yOffset);

		popup.setOnDismissListener(dismissListener);

		dimOverlay.setVisibility(View.VISIBLE);
	}

	String								couponCode			= "";
	BookingRecord						request;
	int									stopCount			= 0;

	public void showConfirmationPopup(final View anchorView)
	{
		LayoutInflater inflater = getLayoutInflater();
		View popupView = inflater.inflate(R.layout.reservation_confirmation_popup, null);

		final PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

		TextView tvConfirmationNumber = (TextView) popupView.findViewById(R.id.tvConfirmationResNumber);
		TextView tvConfirmationPassengerName = (TextView) popupView.findViewById(R.id.tvConfirmationPassengerName);
		TextView tvConfirmationPickupTime = (TextView) popupView.findViewById(R.id.tvConfirmationPickupTime);
		TextView tvConfirmationPickupLocation = (TextView) popupView.findViewById(R.id.tvConfirmationPickupLocation);
		TextView tvConfirmationDropoffLocation = (TextView) popupView.findViewById(R.id.tvConfirmationDropoffLocation);
		TextView tvConfirmationVehicleType = (TextView) popupView.findViewById(R.id.tvConfirmationVehicleType);

		final CheckBox cbEmailConfirmation = (CheckBox) popupView.findViewById(R.id.cbEmailConfirmation);
		final CheckBox cbAddToCalendar = (CheckBox) popupView.findViewById(R.id.cbAddToCalendar);
		Button ok = (Button) popupView.findViewById(R.id.btnConfirmationOk);

		ok.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					if (cbEmailConfirmation.isChecked())
					{
						confirmed = true;

						NameParts np = new NameParts();
						np.first = "YOUR_API_KEY";
						np.middle = customerId;
						np.last = reservationInfo.getName();
						np.suffix = session.getAccount().getAccountId();

						apiClient.sendEmailConfirmation(getActivity(), new RideServiceClient.ResultCallback()
						{

							@Override
							public void onResult(ApiResponse response)
							{
								if (response != null && response.getCode() == 999)
								{
									AppUtils.showToast(getActivity(), "Email confirmation sent");
								} else
								{
									AppUtils.showToast(getActivity(), "Email confirmation failed");
								}
								// Clearing confirmed first lets this callback navigate on its own.
								// It skips navigation when cancelled shows a calendar edit was
								// started.
								confirmed = false;
								if (!cancelled)
								{
									Intent i = null;
									if (reservationInfo.isActive())
									{
										i = new Intent(getActivity(), LocateMyDriverOnMapActivity.class);
										i.putExtra("RES_NO", reservationInfo.getName());
										i.putExtra("FromBookRide", true);
									} else
									{
										i = new Intent(getActivity(), MyActiveRidesActivity.class);
									}
									startActivity(i);
									getActivity().finish();
								}
							}
						}, np);
					}
				} catch (Exception e)
				{
					AppUtils.logError(e);
				}

				try
				{
					if (cbAddToCalendar.isChecked())
					{
						// Raising cancelled here stops both the email callback and the block below
						// from starting the next screen.
						cancelled = true;

						// Calculate the duration of the event
						long eventDurationMillis;
						// Service level 1 takes getMaxRadius() as minutes and turns it into
						// seconds, e.g. 90 * 60 = 5400. Any other level takes getLegs() as seconds
						// but never less than one hour (3600). Line 492 multiplies by 1000, so the
						// value here must stay in seconds.
						if (request.getStatusMessage().getServiceLevel() == 1)
							eventDurationMillis = request.getStatusMessage().getMaxRadius() * 60;
						else
							eventDurationMillis = Math.max(request.getStatusMessage().getLegs(), (1 * 60 * 60));

						Calendar.getInstance();
						Intent calIntent = new Intent(Intent.ACTION_EDIT);
						calIntent.setType("vnd.android.cursor.item/event");
						calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, request.getStatusMessage().getLocation().getTime());
						calIntent.putExtra(CalendarContract.Events.ALL_DAY, false);
						calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, request.getStatusMessage().getLocation().getTime() + (eventDurationMillis * 1000)); // end time in milliseconds
						calIntent.putExtra(CalendarContract.Events.TITLE, session.getCompanyName() + " - Res#" + reservationInfo.getName());

						startActivityForResult(calIntent, 1111);
					}
				} catch (Exception e)
				{
					AppUtils.logError(e);
				}

				dimOverlay.setVisibility(View.GONE);

				// confirmed and cancelled are set above only when email or calendar work was
				// started. While either flag is set, navigation is left to that path so the next
				// screen is not opened twice.
				if (!cancelled && !confirmed)
				{
					Intent i = null;
					if (reservationInfo.isActive())
					{
						i = new Intent(getActivity(), LocateMyDriverOnMapActivity.class);
						i.putExtra("RES_NO", reservationInfo.getName());
						i.putExtra("FromBookRide", true);
						startActivity(i);
					} else
					{
						i = new Intent(getActivity(), MyActiveRidesActivity.class);
						startActivity(i);
					}
					getActivity().finish();

				}
			}
		});

		tvConfirmationNumber.setText(reservationInfo.getName());
		tvConfirmationPassengerName.setText(request.getStatusMessage().getRouteSummary() + " " + request.getStatusMessage().getEtaMinutes());
		// The pickup time is formatted with a 12-hour clock and an AM/PM marker, e.g. "Mar 05,
		// 2024 03:30 PM".
		tvConfirmationPickupTime.setText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(request.getStatusMessage().getLocation()));

		LocationRecord startloc = request.getStatusMessage().getMapApiKey();
		tvConfirmationPickupLocation.setText(LocationRecord.formatAddress(startloc.getLandmarkName(), startloc.getBuildingNumber(), startloc.getStreetName(), startloc.getCity(), startloc.getStateProvince(), startloc.getPostalCode()));

		LocationRecord endloc = request.getStatusMessage().getServiceName();
		tvConfirmationDropoffLocation.setText(LocationRecord.formatAddress(endloc.getLandmarkName(), endloc.getBuildingNumber(), endloc.getStreetName(), endloc.getCity(), endloc.getStateProvince(), endloc.getPostalCode()));

		tvConfirmationVehicleType.setText(AppUtils.findNameByCode(vehicleTypes, request.getStatusMessage().getNotes()));

		popup.setFocusable(true);

		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);

		// The popup is centered, then pushed down by half the window's layout height.
		popup.showAtLocation(anchorView, Gravity.CENTER, 0, this.getActivity().getWindow().getAttributes().height / 2);

		popup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				// Dismissing the popup by tapping outside still runs the OK handler, so the email,
				// calendar and navigation choices apply either way. The dismiss() calls inside the
				// handlers can get back here again.
				ok.performClick();
				dimOverlay.setVisibility(View.GONE);
			}
		});

		dimOverlay.setVisibility(View.VISIBLE);
	}

	boolean							confirmed			= false;
	boolean							cancelled			= false;
}
