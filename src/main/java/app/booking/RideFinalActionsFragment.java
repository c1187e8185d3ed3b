/*
 * Loads a ride's closing actions from the ride service and lets the rider pick a tip, rate the
 * ride and leave a comment, then sends them back. onCreateView must run first to set the service
 * client and views; onActivityCreated then requests the details, and detailsCallback builds a list
 * of gratuity rows (view type 0) and rating rows (view type 1). The adapter's listeners and the
 * custom-tip popup share the fragment fields baseTotal, selectedGratuity, customGratuity, feeItems
 * and gratuityApplied, and they keep the total row current. Rating and comment changes go straight
 * into reviewRequest, which submitReview completes and posts.
 */
package app.booking;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import app.ride.model.ApiResponse;
import app.ride.model.FlightDetails;
import app.ride.model.Fare;
import app.ride.model.Itinerary;
import app.ride.model.LineItem2;
import app.ride.model.PassengerInfo;
import app.ride.model.RideDetailsRequest;

import com.tornelix.gw.components.ExpandableHeightListView;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RideFinalActionsFragment extends Fragment {

	/**
	 * Set in onCreateView, which runs before onActivityCreated uses it to request the details.
	 */
	private RideServiceClient api = null;
	private View rootView = null;

	private ExpandableHeightListView actionList = null;
	private Button submitButton = null;
	private View popupMask = null;
	/**
	 * The successful details response from detailsCallback; the popup and the custom-tip button
	 * read its gratuity items, title and caption.
	 */
	FlightDetails rideDetails;
	/**
	 * Created in onActivityCreated; the rating bar writes its quantity, the comments box its unit,
	 * and submitReview fills the rest.
	 */
	LineItem2 reviewRequest;

	private String sessionToken = "";
	/**
	 * Stays null until details arrive; formatting before then throws, which several callers catch.
	 */
	DecimalFormat priceFormat;
	/**
	 * Tip-free total: the sum of the fee items named by the total row, or the TotalWithoutTip
	 * value once the custom button is pressed.
	 */
	double baseTotal=0;
	String reservationNumber = "";

	/**
	 * The tip that submitReview sends and that is added to baseTotal for display.
	 */
	double selectedGratuity=0.0;
	/**
	 * Amount edited in the custom-tip popup; it is reset to zero whenever a fixed tip is chosen.
	 */
	double customGratuity=0.0;
	/**
	 * Set once the fee items have been summed into baseTotal, so later rebinds of the total row do
	 * not add them again.
	 */
	boolean gratuityApplied=false;
	/**
	 * Items with no options whose codes appear in the total row's value; their values are summed
	 * into baseTotal.
	 */
	ArrayList<Itinerary> feeItems=new ArrayList<>();

	/**
	 * Renders both row kinds and owns the tip buttons; its click listener and showTotal update the
	 * shared tip fields and the total row.
	 */
	private class ActionAdapter extends BaseAdapter {
		private ArrayList<ListItem> items = null;
		private LayoutInflater inflater = null;
		/**
		 * Holders are kept in fields and overwritten on each bind, so a listener that reads them
		 * sees the latest bound row unless it takes the holder from its view's tag.
		 */
		private GratuityHolder gratuityHolder = null;
		/**
		 * The holder of the total row, remembered so showTotal can rewrite its value without a
		 * rebind.
		 */
		private GratuityHolder lastGratuityHolder = null;
		private RatingHolder ratingHolder = null;
		private View convertView = null;

		/**
		 * Every fixed and custom tip button tracked for clearGratuitySelection.
		 */
		private ArrayList<TextView> gratuityButtons = new ArrayList<TextView>();

		public ActionAdapter(Context context) {
			items = new ArrayList<ListItem>();
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}



		public void setItems(ArrayList<ListItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

        @Override
		public int getViewTypeCount() {
			// Two types match the view types given in detailsCallback: 0 for gratuity rows and 1
			// for rating rows.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).getViewType();
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return bindView(position, convertView, parent, false);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return bindView(position, convertView, parent, true);
		}

		public View bindView(int position, View convertView, ViewGroup parent,
				boolean newStyle) {
			// A recycled view's tag holds the holder created for its view type, so it is reused
			// instead of looking up the children again.
			this.convertView = convertView;

			ListItem listItem = items.get(position);
			int viewType =   getItemViewType(position);

			try {

				if (convertView != null) {

					if (viewType==0){
						gratuityHolder = (GratuityHolder) convertView.getTag();
					}
					else {
						ratingHolder=(RatingHolder) convertView.getTag();
					}


				} else {

					// A fresh GratuityHolder is made even for a rating row; only for type 0 is it
					// filled and stored as the tag.
					gratuityHolder = new GratuityHolder();
					if (viewType==0){
						convertView =inflater
								.inflate(
										R.layout.item_ride_final_gratuity_actions,
										null);

						gratuityHolder.titleLayout = (LinearLayout) convertView
								.findViewById(R.id.llTitleWithValue);

						gratuityHolder.captionText = (TextView) convertView
								.findViewById(R.id.tvCaption);

						gratuityHolder.valueText = (TextView) convertView
								.findViewById(R.id.tvValue);

                        gratuityHolder.buttonsLayout=(LinearLayout)convertView.findViewById(R.id.llGratuityButtons);
                    }
					else{
						ratingHolder=new RatingHolder();
						convertView =inflater
								.inflate(
										R.layout.item_ride_final_rating_actions,
										null);

						ratingHolder.ratingLayout = (LinearLayout) convertView
								.findViewById(R.id.llRatingBar);
						ratingHolder.commentsLayout = (LinearLayout) convertView
								.findViewById(R.id.llComments);
						ratingHolder.commentsEdit = (EditText) convertView
								.findViewById(R.id.etComments);
						ratingHolder.ratingCaption = (TextView) convertView
								.findViewById(R.id.tvRatingBarCaption);
						ratingHolder.clearRatingButton = (ImageButton) convertView
								.findViewById(R.id.btnRatingsBarClear);
						ratingHolder.clearCommentsButton = (ImageButton) convertView
								.findViewById(R.id.btnCommentsClear);
                        // The clear buttons carry their own holder, so their click handlers clear
                        // the right row even after the shared field has moved on.
                        ratingHolder.clearCommentsButton.setTag(ratingHolder);
						ratingHolder.ratingBar=(RatingBar)convertView.findViewById(R.id.rbRatingBar);
                        ratingHolder.clearRatingButton.setTag(ratingHolder);
                        try{
                            Drawable ratingStarsColor=ratingHolder.ratingBar.getProgressDrawable();
                            // Tints the stars gold; a failure here leaves the default look and is
                            // only logged.
                            DrawableCompat.setTint(ratingStarsColor, Color.parseColor("#E6C200"));
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }

					convertView.setTag(viewType == 0 ? gratuityHolder : ratingHolder);
				}

				Itinerary item = null;
				if (viewType == 0) {
                    item = (Itinerary) items.get(position).item;
					// Each gratuity item bound through this holder is recorded once, so a total
					// row can find the items whose codes its value names.
					if (gratuityHolder.items.contains(item) == false) {
						gratuityHolder.items.add(item);
					}
				}

				switch (viewType){
					case 0:
						switch (item.getDisplayType()) {
							// Display types 0 to 3 show a caption row (centre, left, right, or
							// left with a right-hand value); type 4 shows tip buttons instead.
							case 0:
							case 1:
							case 2:
							case 3:
                                gratuityHolder.buttonsLayout.setVisibility(View.GONE);
                                gratuityHolder.titleLayout.setVisibility(View.VISIBLE);
								gratuityHolder.valueText.setVisibility(View.GONE);

								gratuityHolder.captionText.setText(item.getCaption());
								if (item.getCaptionStyle() != null && item.getCaptionStyle().isEmpty() == false) {
									applyStyle(gratuityHolder.captionText, item.getCaptionStyle());
								}

								if (item.getDisplayType() == 0) {
									gratuityHolder.captionText.setGravity(Gravity.CENTER);
								}

								if (item.getDisplayType() == 1) {
									gratuityHolder.captionText.setGravity(Gravity.LEFT);
								}

								if (item.getDisplayType() == 2) {
									gratuityHolder.captionText.setGravity(Gravity.RIGHT);
								}
								if (item.getDisplayType() == 3) {
									gratuityHolder.captionText.setGravity(Gravity.LEFT);
                                    gratuityHolder.valueText.setVisibility(View.VISIBLE);
                                    gratuityHolder.valueText.setGravity(Gravity.RIGHT);

                                    if (item.getValue().contains("+") == false) {
										gratuityHolder.valueText.setText(item.getValue());
									} else {
										// a value containing "+" is a total combined from the listed items
										setGratuityHolder(gratuityHolder);

										for (Itinerary x :gratuityHolder.items) {
											// The value names the items to combine by code, e.g.
											// "Fare+Tax" takes the items with codes Fare and Tax.
											// An item without options is a fee to add; an item
											// with options adds its selected fixed tip (type 0) as
											// selectedGratuity, and the loop stops at the first
											// selected option.
											if (item.getValue().contains(x.getCode())) {
												if (x.getOptions() == null) {
													feeItems.add(x);
												}
												else{
													for (Fare f :x.getOptions()){
														if (f.isSelected()){
															if (f.getType()==0) {
                                                                selectedGratuity = f.getAmount();
                                                            }
                                                            break;
														}
													}
												}
											}
										}

										if (gratuityApplied == false && feeItems != null && feeItems.isEmpty() == false) {
											gratuityApplied = true;
											for (Itinerary x : feeItems) {
												// Currency symbols and grouping commas are stripped
												// before parsing, so "$12.50" adds 12.5 and
												// "$1,200.00" adds 1200.
												baseTotal = baseTotal + Double.parseDouble(x.getValue().replaceAll("[^0-9.\\-]", ""));
                                            }
                                        }
										try{
											// Example: baseTotal 40 and a selected tip of 6 show
											// "$46.00" with the default symbol.
											gratuityHolder.valueText.setText(priceFormat.format(baseTotal + selectedGratuity));
										}catch (Exception e){
											gratuityHolder.valueText.setText("$" + baseTotal + selectedGratuity);
										}
									}
									if (item.getValueStyle() != null && item.getValueStyle().isEmpty() == false) {
										applyStyle(gratuityHolder.valueText, item.getValueStyle());
									}
								}
								break;
							case 4:
								gratuityHolder.buttonsLayout.setVisibility(View.VISIBLE);
								gratuityHolder.titleLayout.setVisibility(View.GONE);
								// Views from an earlier bind are removed so rebinding does not
								// stack duplicate buttons.
								gratuityHolder.buttonsLayout.removeAllViewsInLayout();
								for (Fare fare : item.getOptions()) {

									// Each button gets width 0 and weight 1, so all options share
									// the row evenly; the option it stands for is kept in the tag.
									TextView button = new TextView(getActivity(), null, android.R.style.Holo_ButtonBar);
									button.setTag(fare);
									LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
											0, ViewGroup.LayoutParams.MATCH_PARENT);
									lp.weight = 1;
									button.setLayoutParams(lp);
									button.setGravity(Gravity.CENTER);
									button.setBackground(getResources().getDrawable(android.R.drawable.btn_default));

									// Type 0 is a fixed tip showing its label and, on a second
									// line, its description; any other type becomes the
									// custom-amount button.
									if (fare.getType() == 0) {
										String caption = "";
										if (fare.getLabel() != null && fare.getLabel().isEmpty() == false) {
											caption = " " + fare.getLabel();
										}
										if (fare.getDescription() != null && fare.getDescription().isEmpty() == false) {
											caption = caption + "\n" + fare.getDescription();
										}
										button.setText(caption);
										button.setOnClickListener(gratuityClickListener);

										if (fare.isSelected()) {
											button.setBackground(getResources().getDrawable(R.color.light_green));
										}
									} else {
										String caption = "Custom";
										try {
											// The custom button shows green with its amount once a
											// positive custom tip exists or its option is
											// selected; if priceFormat is still null the plain
											// "Custom" caption stays.
											if (customGratuity > 0 || fare.isSelected() == true) {
												button.setBackground(getResources().getDrawable(R.color.light_green));
												caption = "Custom\n" + priceFormat.format(customGratuity);
											}
										} catch (Exception e) {
										}


										button.setText(caption);
										button.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// Pressing Custom drops any fixed tip from the
												// running total and takes the base from the
												// TotalWithoutTip item, with symbols and commas
												// stripped, before the popup opens.
												selectedGratuity = 0.0;
												for (Itinerary x : rideDetails.getGratuityItems()) {
													if (x.getCode().equals("TotalWithoutTip")) {
														baseTotal = Double.parseDouble(x.getValue().replaceAll("[^0-9.\\-]", ""));
													}
												}
												showGratuityPopup(v);
											}
										});
									}

									gratuityHolder.buttonsLayout.addView(button);

									// The list is capped at this item's option count, so rebinding
									// does not grow it; with three options only the first three
									// buttons made are kept.
									if (gratuityButtons.size() < item.getOptions().size()) {
										gratuityButtons.add(button);
									}
								}
						}
						break;
					case 1:
						PassengerInfo info=(PassengerInfo)(items.get(position).item);
						// The count field picks the rating row's form: 0 shows the star bar with
						// an optional caption, 1 shows the comments box with the label as hint.
						switch (info.getCount()){
							case 0:
								ratingHolder.commentsLayout.setVisibility(View.GONE);
								ratingHolder.ratingLayout.setVisibility(View.VISIBLE);
								if (info.getLabel()!=null && info.getLabel().isEmpty()==false) {
									ratingHolder.ratingCaption.setVisibility(View.VISIBLE);
									ratingHolder.ratingCaption.setText(info.getLabel());
								}else{
									ratingHolder.ratingCaption.setVisibility(View.GONE);
								}

								ratingHolder.clearRatingButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										try{
											ratingHolder=(RatingHolder) v.getTag();
											ratingHolder.ratingBar.setRating(0);
										}catch (Exception e){
											e.printStackTrace();
										}
									}
								});

                                ratingHolder.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                                    @Override
                                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                                        // The rating is truncated to a whole number, so 3.5 stars
                                        // is sent as 3.
                                        reviewRequest.setQuantity((int)rating);
                                    }
                                });
								break;
							case 1:
								ratingHolder.commentsLayout.setVisibility(View.VISIBLE);
								ratingHolder.ratingLayout.setVisibility(View.GONE);
								if (info.getLabel()!=null && info.getLabel().isEmpty()==false){
									ratingHolder.commentsEdit.setHint(info.getLabel());
								}
								ratingHolder.clearCommentsButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										try{
											ratingHolder=(RatingHolder) v.getTag();
											ratingHolder.commentsEdit.setText("");
										}catch (Exception e){
											e.printStackTrace();
										}
									}
								});

								ratingHolder.commentsEdit.addTextChangedListener(new TextWatcher() {
									@Override
									public void beforeTextChanged(CharSequence s, int start, int count, int after) {

									}

									@Override
									public void onTextChanged(CharSequence s, int start, int before, int count) {

									}

									@Override
									public void afterTextChanged(Editable s) {
										// Each edit overwrites the unit, so the request always
										// holds the full current text.
										reviewRequest.setUnit(s.toString());
									}
								});
								break;
						}
				}

			} catch (NullPointerException e) {
			}

			// Any NullPointerException while binding is swallowed and the possibly half-filled
			// view is still returned.
			return convertView;
		}



		/**
		 * Resets every tracked tip button to the default background and unselects its option, then
		 * rebinds so the total row recomputes.
		 */
		public void clearGratuitySelection() {
			for (TextView button : gratuityButtons) {
				button.setBackground(getResources().getDrawable(
						android.R.drawable.btn_default));
				Fare fare = (Fare) button.getTag();
				if (fare.isSelected()) {
					fare.setSelected(false);
					button.setSelected(false);
				}
			}

			((ActionAdapter) actionList.getAdapter()).notifyDataSetChanged();
		}

		/**
		 * Writes a total straight into the remembered total row; it does nothing until that row
		 * has been bound.
		 */
		public void showTotal(double selectedFare){
			if (lastGratuityHolder != null) {
				lastGratuityHolder.valueText.setText(priceFormat.format(selectedFare));
			}
		}

		public void setGratuityHolder(GratuityHolder holder){
			lastGratuityHolder=holder;
		}

		private OnClickListener gratuityClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Choosing a fixed tip discards any custom amount. Example: base 40 and a fixed 6
				// shows 46; the rebind then recomputes the row from the same fields.
				customGratuity=0.0;
				TextView button = (TextView) view;
				Fare fare = (Fare) view.getTag();

				clearGratuitySelection();

				fare.setSelected(true);

				button.setBackground(getResources().getDrawable(R.color.light_green));

				selectedGratuity=fare.getAmount();
				showTotal(baseTotal+selectedGratuity);
				((ActionAdapter) actionList.getAdapter()).notifyDataSetChanged();
			}
		};
	}

	/**
	 * Views of a gratuity row plus the items bound through it, which the total row searches by
	 * code.
	 */
	public class GratuityHolder {
		public LinearLayout titleLayout;
		public TextView captionText;
		public TextView valueText;
		public LinearLayout buttonsLayout;
		public ArrayList<Itinerary>	items=new ArrayList<>();
	}

	public class RatingHolder {
		public TextView ratingCaption;
		public LinearLayout ratingLayout;
		public LinearLayout commentsLayout;
		public EditText commentsEdit;
		public ImageButton clearCommentsButton;
		public ImageButton clearRatingButton;
		public RatingBar ratingBar;
	}

	/**
	 * Pairs a data object with its view type: an Itinerary for type 0 or a PassengerInfo for type
	 * 1.
	 */
	public class ListItem {
		private Object item;
		private int viewType;

		public ListItem(Object item, int viewType) {
			this.item = item;
			this.viewType = viewType;
		}

		public int getViewType() {
			return this.viewType;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.save_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(false);

		// An empty token is used if no session was saved.
		sessionToken = getActivity().getSharedPreferences("PREFS_FILE"+getString(R.string.app_name), 0).getString("SESSION_TOKEN", "");

		// The reservation number comes from the launching intent's RES_NO extra and is null if
		// that extra is absent.
		reservationNumber=getActivity().getIntent().getStringExtra("RES_NO");

		this.reviewRequest=new LineItem2();

		RideDetailsRequest request=new RideDetailsRequest();
		request.setApiKey("YOUR_API_KEY");
		request.setSessionToken(sessionToken);
		request.setProviderResNo(reservationNumber);
		// The reply goes to detailsCallback, which builds the list.
		api.getRideFinalActions(getActivity(), detailsCallback,request, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = RideServiceClient.getInstance();
		SessionManager.getInstance(getActivity());
		// Builds the layout and wires the submit button; the list stays empty until the details
		// reply sets its adapter.
		rootView = inflater.inflate(R.layout.ride_final_actions, null);
		LinearLayout llMain=(LinearLayout)rootView.findViewById(R.id.llMain);

		actionList = (ExpandableHeightListView) rootView.findViewById(R.id.lvRideActionItems);
		submitButton = (Button) rootView.findViewById(R.id.btnSubmit);
		popupMask = rootView.findViewById(R.id.vPopupMask);
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					submitReview();
			}
		});

		return rootView;
	}

	/**
	 * The tip sent is whatever selectedGratuity holds: the last fixed tip, or the saved custom
	 * amount.
	 */
	private void submitReview(){
		reviewRequest.setCode("YOUR_API_KEY");
		reviewRequest.setTitle(getResources().getString(R.string.PROVIDER_ID));
		reviewRequest.setCurrency(sessionToken);
		reviewRequest.setDescription(reservationNumber);
		reviewRequest.setAmount(selectedGratuity);
		api.submitRideFinalActions(getActivity(), submitCallback,reviewRequest,"YOUR_API_KEY",sessionToken);
	}

	private RideServiceClient.ResultCallback detailsCallback = new RideServiceClient.ResultCallback() {
		@Override
		public void onResult(ApiResponse response) {

			// Only status 999 carrying ride details is acted on; any other reply leaves the screen
			// unchanged.
			if (response.getStatusCode() == 999) {
				if (response instanceof FlightDetails) {
					rideDetails = (FlightDetails) response;
					// The pattern prefixes the currency symbol to "0.00", so with "€" the value
					// 12.5 shows as "€12.50"; a null or empty symbol falls back to "$".
					priceFormat = new DecimalFormat((rideDetails.getCurrencySymbol() != null && rideDetails.getCurrencySymbol().equals("") == false ? rideDetails.getCurrencySymbol() : "$") + "0.00");

					try {
						if (rideDetails.getTitle() != null && rideDetails.getTitle().isEmpty() == false) {
							getActivity().setTitle(rideDetails.getTitle());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					try{
						if (rideDetails.getSubmitButtonText() != null && rideDetails.getSubmitButtonText().isEmpty() == false) {
							submitButton.setText(rideDetails.getSubmitButtonText());
						}
					}catch (Exception e){}

					try {
						if (rideDetails.getSubmitButtonStyle() != null && rideDetails.getSubmitButtonStyle().isEmpty() == false) {
							applyStyle(submitButton, rideDetails.getSubmitButtonStyle());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Gratuity rows are added before rating rows, so tip options and totals always
					// come first.
					ArrayList<ListItem> items = new ArrayList<ListItem>();
					try {
						if (rideDetails.getGratuityItems() != null && rideDetails.getGratuityItems().isEmpty() == false) {
							for (Itinerary x : rideDetails.getGratuityItems()) {
								items.add(new ListItem(x, 0));
							}
						}
						if (rideDetails.getRatingItems() != null && rideDetails.getRatingItems().isEmpty() == false) {
							for (PassengerInfo x : rideDetails.getRatingItems()) {
								items.add(new ListItem(x, 1));
							}
						}

						ActionAdapter adapter = new ActionAdapter(getActivity());
						adapter.setItems(items);
						adapter.notifyDataSetChanged();

						actionList.setAdapter(adapter);
						actionList.setExpanded(true);
						actionList.setVisibility(View.VISIBLE);

					} catch (Exception e) {
					}
				}
			}
		}
	};

	private RideServiceClient.ResultCallback submitCallback = new RideServiceClient.ResultCallback() {
		@Override
		public void onResult(ApiResponse response) {
			// Success shows a toast and closes the activity; otherwise the server's message, or a
			// generic one if it is blank, goes in a dialog.
			if (response.getStatusCode() == 999) {
				AppUtils.showToast(getActivity(),"Ride Review Successfully submitted");
                getActivity().finish();
			} else {
				if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
					AppUtils.showMessageDialog(getActivity(), "Ride Review", response.getMessage(), null);
				} else {
					AppUtils.showMessageDialog(getActivity(), "Ride Review", "An error occured", null);
				}
			}
		}
	};

	// style is "background;foreground;bold" ('|' also separates); a color may carry ",alpha"
	private void applyStyle(TextView target, String style) {
		String backColor = "";

		String foreColor = "";

		// Example: "FFFFFF;000000;bold" gives a white background, black bold text.
		String[] items = style.replace("|", ";").split(";");

		try {
			if (items[0].isEmpty() == false) {
				backColor = items[0];
				if (backColor.contains(",")) {
					String[] colorComponents = backColor.split(",");
					try {
						// A ",alpha" suffix scales the fraction by 99 and puts it in front of the
						// colour, so "FF0000,0.5" becomes "49FF0000".
						int alpha = (int) (Double.parseDouble(colorComponents[1]) * 99.0);
						backColor = alpha + colorComponents[0];
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				target.setBackgroundColor(Color.parseColor("#" + backColor));
			} else {
				// An empty first part clears the background to transparent.
				target.setBackgroundColor(Color.TRANSPARENT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The text colour and bold parts are optional; when missing, those properties are left
			// as they are.
			if (items.length > 1 && items[1].isEmpty() == false) {
				foreColor = items[1];
				if (foreColor.contains(",")) {
					String[] colorComponents = foreColor.split(",");
					try {
						int alpha = (int) (Double.parseDouble(colorComponents[1]) * 99.0);
						foreColor = alpha + colorComponents[0];
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				target.setTextColor(Color.parseColor("#" + foreColor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (items.length > 2
					&& items[2].isEmpty() == false
					&& items[2].equalsIgnoreCase("bold")) {
				target.setTypeface(Typeface.DEFAULT_BOLD);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the custom-tip editor for the custom button v, whose tag holds its option. Typing or
	 * stepping changes customGratuity and the shown total, and only Save makes it the selected
	 * tip.
	 */
	public void showGratuityPopup(View v) {
		final Fare fare=(Fare)v.getTag();

		final TextView button = (TextView) v;
		// Two fixed decimals for the edit box, so 7.5 is shown as 7.50.
		final DecimalFormat df = new DecimalFormat("#,###,##0.00");

		View popupView = getLayoutInflater().inflate(
				R.layout.custom_gratuity_popup, null);

		final PopupWindow popup = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);

		final Button btnSave = (Button) popupView.findViewById(R.id.btnSave);
		final Button btnCancel = (Button) popupView
				.findViewById(R.id.btnCancel);
		final ImageButton btnMinus = (ImageButton) popupView
				.findViewById(R.id.btnMinus);
		final ImageButton btnPlus = (ImageButton) popupView
				.findViewById(R.id.btnPlus);
		final TextView tvTitle = (TextView) popupView
				.findViewById(R.id.tvTitle);
		final TextView tvCaption = (TextView) popupView
				.findViewById(R.id.tvGratuityTotalCaption);
		final EditText etAmount = (EditText) popupView
				.findViewById(R.id.etAmount);
		final TextView tvValue = (TextView) popupView
				.findViewById(R.id.tvTotal);

		// Prefills the last custom amount, 0.00 the first time.
		etAmount.setText(df.format(customGratuity));
		etAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try{
					// Rounds the typed amount to two decimals, so
					// "7.256" becomes 7.26. Text that is not a number leaves customGratuity
					// unchanged.
					customGratuity=Math.round(Double.parseDouble(s.toString())*100)/100.0;
					tvValue.setText(priceFormat.format(baseTotal+customGratuity));
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});

		if (rideDetails.getPopupTitle()!=null && rideDetails.getPopupTitle().isEmpty()==false){
			tvTitle.setText(rideDetails.getPopupTitle());
		}
		// The total is baseTotal plus the custom amount; baseTotal was just set by the custom
		// button's handler.
		tvValue.setText(priceFormat.format(baseTotal+customGratuity));
		if (rideDetails.getPopupCaption()!=null && rideDetails.getPopupCaption().isEmpty()==false){
			tvCaption.setText(rideDetails.getPopupCaption());
		}

		// Each press steps a cent; setting the box text runs the watcher, which rounds the amount
		// to two decimals again.
		btnMinus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (customGratuity>0) {
					customGratuity=customGratuity-0.01;
					etAmount.setText(df.format(customGratuity));
					tvValue.setText(priceFormat.format(baseTotal+customGratuity));
				}
			}
		});
		btnPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Increments stop once the amount passes 99.99, so stepping up tops out at about
				// 100.00.
				if (customGratuity<=99.99) {
					customGratuity=customGratuity+0.01;
					etAmount.setText(df.format(customGratuity));
					tvValue.setText(priceFormat.format(baseTotal+customGratuity));
				}
			}
		});
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (etAmount.getText().toString().isEmpty()) {
					AppUtils.showMessageDialog(getActivity(), tvTitle.getText().toString(), "Please enter a value or click Cancel", null);
				} else {
					((ActionAdapter) actionList.getAdapter()).clearGratuitySelection();
					((ActionAdapter) actionList.getAdapter()).showTotal(baseTotal + selectedGratuity);

					// The saved custom amount becomes the tip that is displayed and submitted.
					selectedGratuity = customGratuity;
					fare.setSelected(true);

					button.setText("Custom\n" + priceFormat.format(customGratuity));
					button.setBackground(getResources().getDrawable(R.color.light_green));

					((ActionAdapter) actionList.getAdapter()).notifyDataSetChanged();

					popupMask.setVisibility(View.GONE);

					popup.dismiss();
				}
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupMask.setVisibility(View.GONE);
				popup.dismiss();
			}
		});

		popup.setFocusable(true);
		// However the popup closes, the mask goes and a fixed tip still selected is the gratuity
		// again; after Save no fixed tip is selected.
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				for (Itinerary x : rideDetails.getGratuityItems()) {
					if (x.getOptions() != null) {
						for (Fare f : x.getOptions()) {
							if (f.isSelected() && f.getType() == 0) {
								selectedGratuity = f.getAmount();
							}
						}
					}
				}
				popupMask.setVisibility(View.GONE);
			}
		});

		int[] location = new int[2];
		v.getLocationOnScreen(location);
		// The popup is centred with a vertical offset of a sixth of the window's attribute height.
		popup.showAtLocation(rootView, Gravity.CENTER, 0,
				getActivity().getWindow().getAttributes().height / 6);
		// The mask is shown behind the popup and hidden again when the popup closes.
		popupMask.setVisibility(View.VISIBLE);
	}
}
