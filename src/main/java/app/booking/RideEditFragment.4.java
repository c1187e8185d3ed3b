package app.booking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.config.AppConstants;
import app.config.PaymentTypeLookup;
import app.ride.model.ApiResponse;
import app.ride.model.DisplayOption;
import app.ride.model.ExtraItem;
import app.ride.model.FareOption;
import app.ride.model.LineItem;
import app.ride.model.LinkItem;
import app.ride.model.LocationRecord;
import app.ride.model.PageLayout;
import app.ride.model.Quote;
import app.ride.model.Schedule;
import app.ride.model.ServiceOption;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.PaymentInfoActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.RideServiceClient.ResultCallback;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class RideEditFragment extends Fragment {
	
	
	private static List<LocationRecord> stops;
	private static ArrayList<TextView> rateLabels;
	private com.google.android.gms.maps.c_2 mapPrimary;
	private com.google.android.gms.maps.c_2 mapSecondary;
	com.google.android.gms.maps.model.e_2 endMarker;
	com.google.android.gms.maps.model.h routeLine;

	private SessionManager session = null;
		private RideServiceClient rideService = null;
		private String customerName = null;
		static String reservationNumber=  "", lastRideStatus = "";
		private String currentRideStatus = null;
		private int lastClickedId = 0;
		
		private ScrollView editScroll = null, viewScroll = null; 
		private LinearLayout stopsContainer = null, additionalInfoLayout = null; 
		private GregorianCalendar pickupTime = null;
		private Button submitButton = null;
		private boolean isOneWay = true;
		private PageLayout fare = null;
		public static Button bookButton;
		private TextView nameText = null, dateText = null, estimateEdit = null,  additionalInfoEdit = null, finalCostText = null;
	    private LinearLayout bodyLayout = null, extraLayout2 = null, 
	    		pickupLocationLayoutEdit = null, dropoffLocationLayoutEdit = null,
	    		contactLayout = null;	
		ArrayList<DisplayOption> cardTypes = new ArrayList<DisplayOption>();
		public ArrayList<ExtraItem> extraList = null;
		public LinearLayout authorizedWaitLayout =  null;
		public ImageView addIcon = null; 
		TextView extraLabel;
		ArrayList<DisplayOption> extraStops = null;
		public LinearLayout midBar = null,  bottomBar = null;
		private boolean hourlySelected = false;
		private RelativeLayout durationContainer = null; 
		private TextView durationText2 = null;

		private TextView extraFeeText = null;
		private RelativeLayout extraFeeContainer = null;
		
		ArrayList<com.google.android.gms.maps.model.e_2> mapMarkers = new ArrayList<com.google.android.gms.maps.model.e_2>();
		ArrayList<Object> extraItems = new ArrayList<Object>();
		private class FetchDataTask extends AsyncTask<String, Void, String> {
	        @Override
	        protected String doInBackground(String... uri) {
	            String responseString = "";

	            try {
	                // On any download failure the empty string is passed on and still parsed.
	                responseString = AppUtils.downloadUrl(uri[0]);
	                Log.d("Background Task data", responseString);
	            } catch (Exception e) {
	                Log.d("Background Task", e.toString());
	            }

	            return responseString;            
	        }

	        @Override
	        protected void onPostExecute(String result) {
	            super.onPostExecute(result);
	            
	            ParseRouteTask parseRouteTask = new ParseRouteTask();
	            // Hands the downloaded data to the parsing task on the thread pool
	            parseRouteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
	            
	        }
	    }

	 	private ProviderRideFieldActivity.RideFieldListener rideFieldListener = new ProviderRideFieldActivity.RideFieldListener() {
	
			@Override
			public void onFieldsSelected(ArrayList<ExtraItem> tags) {
				// The list object is reused rather than replaced, so other holders of extraList
				// see the new tags; extraList must not be null here.
				extraList.clear();
				extraList.addAll(tags);
				
			}};
		
		
		private View.OnClickListener estimateClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				LinkItem linkItem = new LinkItem();
				linkItem.setName("API_SECURITY_KEY_PLACEHOLDER");
				linkItem.setUrl(customerName);
				linkItem.setImageUrl(reservationNumber);
				linkItem.setDescription(lastRideStatus);
				
				rideService.requestRideReceipt(n(), receiptResultListener, linkItem);
			}
			};
		private View.OnClickListener pickupLocationClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The clicked id is kept in a field because the dialog callback runs later and has
				// no access to v.
				lastClickedId = v.getId();
				if (AppUtils.isLocationDisabled(n())) {

					AppUtils.showOkCancelDialog(
							n(),
							N(R.string.confirm_about_location_settings),

					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							n().startActivity(
									new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					},

					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							openLocationEditor(lastClickedId);
						}
					});
				} else {
					openLocationEditor(lastClickedId);
				}
			}
		};
		private View.OnClickListener vehicleSelectClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lastClickedId = v.getId();
				// The shared pending request code is the view id plus one; the dialog's positive
				// path and the direct path both read it back, so it must be set before the
				// location check.
				AppConstants.pendingRequestCode = lastClickedId + 1;

				if (AppUtils.isLocationDisabled(n())) {

					AppUtils.showOkCancelDialog(
							n(),
							N(R.string.confirm_about_location_settings),

					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							n().startActivity(
									new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					},

					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							openLocationEditor(AppConstants.pendingRequestCode);
						}
					});
				} else {
					openLocationEditor(AppConstants.pendingRequestCode);
				}
			}
		};
		private View.OnClickListener cancelRideClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCancelDialog("Cancel Ride"); 
			}
		};
		public View.OnClickListener refreshClickListener2 = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				clearPassengerViews();
				addStopViews();
				refreshDetails();
			}
		};
		private View.OnClickListener bookClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final ServiceOption newRequest = buildQuoteRequest();
				
				// The quote request is built before validation, but the two rate calls are sent
				// only when pickup and dropoff pass; getRates is given no listener.
				if (RideEditFragment.this.validatePickupAndDropoff()) {
					
					rideService.getRate(n(), rateResultListener,
							newRequest);

					rideService.getRates(n(),
							newRequest, null);
				}
			}
		};
		
		private ResultCallback bookingResultListener = new ResultCallback() {

			@Override
			public void onResult(ApiResponse response) {
				// 999 and 998 both mean the changes were accepted
				if (response.getStatus() == 999 || response.getStatus() == 998) {
					AppUtils.showMessageDialog(n(), n().getTitle().toString(), N(R.string.changes_of_ride_are_saved), null);

					n().setResult(Activity.RESULT_OK);
					n().finish();
					
	            } else if (response.getStatus() == -300) {
	            	// Requested pickup time is taken; offer the time the server suggests instead
	            	final Schedule schedule = (Schedule)response;
	            	String message = "Error booking ride.";
	            	// If pickupTime or the suggested date is null, the exception is swallowed and
	            	// the generic "Error booking ride." text is shown instead, but the dialog
	            	// still opens.
	            	try {
	            	message = "The requested pickup time of\n" + pickupTime.getTime().toLocaleString() +
						"\n is not available.  Do you want to book for \n" + schedule.getScheduledDate().toLocaleString()
						+ "\n instead?";
	            	} catch (Exception e) {
	            		
	            	}
					AppUtils.showOkCancelDialog(n(), message,
							
							
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Accepting the suggestion overwrites pickupTime
												// before the new booking request is built, so
												// buildBookingRequest reads the server's time, not
												// the one the user first picked.
												pickupTime.setTime(schedule.getScheduledDate());
												
												setPickupText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(pickupTime.getTime()));
												
												final Quote newRequest = buildBookingRequest();
												
												// The retry reuses bookingResultListener, so another
												// -300 reply opens this same dialog again with the
												// next suggested time.
												rideService.changeRide(n(), bookingResultListener, newRequest);
											}
											
										}, 
												
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
													
												
												});
	            	
	              } else {
					if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
						
						// A message containing the two characters backslash and hash switches to
						// the support call dialog instead of showing the text.
						if (response.getMessage().contains("\\#")) {
							AppUtils.showCallDialog(n(), session.getSupportPhone(), session.getSupportName());
						} else {
						AppUtils.showMessageDialog(n(), n().getTitle().toString(), response.getMessage(), null);
						}
					}
					else {

						AppUtils.showMessageDialog(n(), n().getTitle().toString(), "An error occured", null);
					}

				}
			}

		};
		
		public View.OnClickListener locateDriverClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (AppUtils.isLocationDisabled(n())) {

					AppUtils.showOkCancelDialog(
							n(),
							N(R.string.confirm_about_location_settings),

					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							n().startActivity(
									new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					},

					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							Intent intent = new Intent(n(),
					    			LocateMyDriverOnMapActivity.class);
					    	
					    	 intent.putExtra("RES_NO", reservationNumber);
					    	 
					    	n().startActivity(intent);
						
						}
					});

				} else {

					Intent intent = new Intent(n(),
			    			LocateMyDriverOnMapActivity.class);
			    	
			    	 intent.putExtra("RES_NO", reservationNumber);
			    	 
			    	n().startActivity(intent);
				}

			}
		};
		private ResultCallback fareResultListener = new ResultCallback() {

			@Override
			public void onResult(ApiResponse response) {
				if (response.getStatus() == 999) {
					FareOption newObject = (FareOption)response;
					
					showCancelConfirmation(newObject.getRate().getCode(), newObject.getLabel());
					
				} else { 
					if (response.getMessage() != null && response.getMessage().trim().length() != 0)
						AppUtils.showMessageDialog(n(), n().getTitle().toString(), response.getMessage(), null);
					else
						AppUtils.showMessageDialog(n(), n().getTitle().toString(), "An error occured", null);

				}
			}
			
		};
		
		private ResultCallback receiptResultListener = new ResultCallback() {

			@Override
			public void onResult(ApiResponse response) {
				if (response.getStatus() == 999) {

					AppUtils.showMessageDialog(n(), n().getTitle().toString(), N(R.string.send_receipt_to_email), null);
					
				} else { 
					if (response.getMessage() != null && response.getMessage().trim().length() != 0)
						AppUtils.showMessageDialog(n(), n().getTitle().toString(), response.getMessage(), null);
					else
						AppUtils.showMessageDialog(n(), n().getTitle().toString(), "An error occured", null);

				}
			}
			
		};
		
		
		private ResultCallback rateResultListener = new ResultCallback() {

			@Override
			public void onResult(ApiResponse response) {
				
				if (response.getStatus() == 999) {
				
					// A 999 status that is not a LineItem is ignored silently, so no estimate or
					// error is shown.
					if (!(response instanceof LineItem))
						return;
						

				LineItem newObject = (LineItem)response;
				
				int rideType = session.getRideType();
				DecimalFormat df2;
				
				// The label and currency symbol become part of the DecimalFormat pattern, so a
				// label holding pattern characters such as '#', '0' or ';' changes how the number
				// is formatted.
				String formatText =  newObject.getLabel() + " " + Currency.getInstance(Locale.getDefault()).getSymbol() + "0.00";
				df2 = new DecimalFormat(formatText);
				
				editScroll.smoothScrollTo(0, editScroll.getBottom());
				
				// For one-way rides the handler stops after scrolling, so neither the estimate nor
				// the additional information area is updated; the -999, -100 and other branches
				// also return early for one-way.
				if (isOneWay) {
					return;
				}

				editScroll.smoothScrollTo(0, editScroll.getBottom());

				// rideType picks which LineItem field is shown: 0 uses tax, 1 and 3 use unit
				// price; any other value updates only the additional information below.
				if ( rideType == 0 ) {
					double tax = (double)newObject.getTax();

					estimateEdit.setText(N(R.string.estimated_rate) + ": "
							+ df2.format(tax));
				}
				else if (rideType == 1) {
					  double unitPrice = (double)newObject
							  .getUnitPrice();
					 
					  
					  estimateEdit.setText(N(R.string.estimated_total) + ": "
							  + df2.format(unitPrice));
					 
				} else if (rideType == 3) {

					midBar.setVisibility(View.VISIBLE);
					bottomBar.setVisibility(View.VISIBLE);

					finalCostText.setText(H().getString(R.string.estimated_total));
					double unitPrice = (double)newObject
							  .getUnitPrice();
					estimateEdit.setText(df2.format(unitPrice));
					
						if (hourlySelected) {
							 extraFeeContainer.setVisibility(View.VISIBLE);

									extraFeeText.setText(df2.format(newObject.getFee()));

									durationContainer.setVisibility(View.VISIBLE);
									
						// Quantity is taken as minutes; for example 135 gives "2 hours 15 mins",
						// 60 gives "1 hours", and 0 leaves the duration text empty.
						int totalMinutes = newObject.getQuantity();
						
						int hrs = (totalMinutes / 60);
						int minutes = (totalMinutes % 60);
						
								String hourString = "";
								if (hrs > 0) {
									hourString = hrs + " hours";
								}
								
								if (minutes > 0) hourString += " " + minutes + " mins";

								durationText2.setText(hourString);
									
					}
					else {
						extraFeeContainer.setVisibility(View.GONE);
						durationContainer.setVisibility(View.GONE);
				
					}

				}
				
			// The currency field carries the additional information text; null hides the whole
			// section.
			if (newObject.getCurrency() == null) {
				additionalInfoEdit.setText("No Additional Information");
				additionalInfoLayout.setVisibility(View.GONE);
			}
			else {
				additionalInfoLayout.setVisibility(View.VISIBLE);
				additionalInfoEdit.setText(newObject.getCurrency());
			}
				
				} else if (response.getStatus() == -999) {

					if (isOneWay)
						return;
					else
						estimateEdit.setText(N(R.string.estimated_rate) + ": Not Available");

				}
				
				else if (response.getStatus() == -100) {

					if (isOneWay)
						return;
					
						// This cast assumes that a -100 reply is always a LineItem; unlike the 999
						// branch there is no instanceof check.
						LineItem newObject = (LineItem)response;
						// The == "" test compares references, so an empty description built at
						// runtime can still reach the else branch and add a trailing space.
						if (newObject.getDescription() == null || newObject.getDescription() == "")
						estimateEdit.setText(N(R.string.estimated_rate_not_available));
						else
						estimateEdit.setText(N(R.string.estimated_rate_not_available) + " " + newObject.getDescription()); 

				} else {

					if (isOneWay)
						return;
					else
						estimateEdit.setText(N(R.string.estimated_rate) + ": " + response.getMessage());

				}
			}
		};
		
		
		private View.OnClickListener paymentClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent newIntent = new Intent();
				newIntent.setClass(n(), PaymentInfoActivity.class);
				// The extras pair the names with the page layout fields as they stand; the save
				// callback below writes the fields back crossed over, for example card month into
				// Y and year into X, so a round trip does not restore the same keys.
				newIntent.putExtra("CREDIT_CARD_EXP_MONTH", fare.getX());
				newIntent.putExtra("CREDIT_CARD_EXP_YEAR", fare.getY());
				newIntent.putExtra("CREDIT_CARD_HOLDER_NAME",
						fare.getSubtitle());
				newIntent.putExtra("CREDIT_CARD_NUMBER", fare.getTitle());
				newIntent.putExtra("CREDIT_CARD_TYPE", fare.getSize());
				newIntent.putExtra("PAYMENT_METHOD_ID",
						fare.getPageIndex());
				newIntent.putExtra("PAYMENT_METHOD_TYPE",
						fare.getTotal());
				newIntent.putExtra("CREDIT_CARD_POSTAL_CODE", fare.getHint());

				// Request code 2104 marks the payment result in the hosting activity's
				// onActivityResult.
				n().startActivityForResult(newIntent,

				2104);

			}

		};

		private PaymentSettingsFragment.SettingsCallback paymentChangedListener = new PaymentSettingsFragment.SettingsCallback() {

			@Override
			public void onPaymentInfoSaved(int paymentMethodType, int paymentMethodId,
					int cardType, boolean useCreditCard, String postalCode,
					String creditCardName, int cardMonth, int cardYear, String cardNo) {
				fare.setTotal(paymentMethodType);
				fare.setPageIndex(paymentMethodId);
				fare.setEnabled(useCreditCard);
				fare.setSize(cardType);
				fare.setTitle(postalCode);
				fare.setSubtitle(creditCardName);
				fare.setY(cardMonth);
				fare.setX(cardYear);
				fare.setHint(cardNo);
				
				// extraStops must be set before this callback runs, or the loop throws.
				for (DisplayOption option : extraStops) {
					
					if (option.getQuantity() == fare.getTotal()) {
						
						if (option.isEnabled()) {

							if (option.getCode().equalsIgnoreCase("Credit Card")){
								dateText.setText(AppUtils.getCardTypeName(fare.getSize()) + maskLastFour(fare.getTitle()));
								nameText.setText(AppUtils.getCardTypeName(fare.getSize()) + maskLastFour(fare.getTitle()));
							}
							else {
								dateText.setText(option.getCode());
								nameText.setText(option.getCode());
							}
						}
						else {
							dateText.setText(PaymentTypeLookup.getPaymentTypeName(n(), fare.getTotal()));
							nameText.setText(PaymentTypeLookup.getPaymentTypeName(n(), fare.getTotal()));
						
						}
					}
				}

				// This check runs after the loop and sets both texts again, so its result
				// overrides whatever the loop wrote.
				if (fare.getTotal() == PaymentTypeLookup.getCreditCardId(n())) {
					updateStopText(fare.getPageIndex());
					dateText.setText(AppUtils.getCardTypeName(fare.getSize()) + maskLastFour(fare.getTitle()));
					nameText.setText(AppUtils.getCardTypeName(fare.getSize()) + maskLastFour(fare.getTitle()));
				}
				else {
					updateStopText(fare.getTotal());
					dateText.setText(PaymentTypeLookup.getPaymentTypeName(n(), fare.getTotal()));
					nameText.setText(PaymentTypeLookup.getPaymentTypeName(n(), fare.getTotal()));
				}
				
			
			}

		};

		private View.OnClickListener vehicleTypeClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent newIntent = new Intent(n(), VehicleTypeActivity.class);
				newIntent.putExtra("VEHICLE_ID", currentRideStatus);
				newIntent.putExtra("GetRateInput", buildQuoteRequest());
				// Request code 2105 marks the vehicle type result.
				n().startActivityForResult(newIntent, 2105);
			}
		};
	
	
}
