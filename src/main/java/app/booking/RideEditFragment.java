package app.booking;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapters.PaymentMethodAdapter;
import app.config.AppConstants;
import app.ride.model.ExtraItem;
import app.ride.model.DisplayOption;
import app.ride.model.Booking;
import app.ride.model.Pricing;
import app.ride.model.Driver;
import app.ride.model.PageLayout;
import app.ride.model.Record;
import app.ride.model.LocationRecord;
import com.tornelix.gw.activity.GetRideFinalActionsActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.RideReviewActivity;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class RideEditFragment extends Fragment {
    static String reservationNumber = "";
 static String lastRideStatus = "";
 public static Button bookButton;
 private View contentView = null;
    com.google.android.gms.location.b_2 locationClient;
    com.google.android.gms.maps.model.h routeLine;
    com.google.android.gms.maps.model.e_2 pickupMarker, endMarker;
    com.google.android.gms.maps.model.e_2 dropoffMarker, dropMarker;
    private com.google.android.gms.maps.c_2 mapPrimary,mapSecondary;

    private SessionManager session = null;
 private RideServiceClient rideService = null;
 private String customerName = null;
 private LinearLayout contentTopLayout = null;
 private LinearLayout contentBottomLayout = null;
    LinearLayout otherFieldsEdit;

    TextView otherLabelView;
    TextView dropoffText;
LinearLayout dropRow;
LinearLayout dateLayout;

 public int insertIndex;
 private DateTimePickerDialog dateTimePicker = null;
 private static List<LocationRecord> stops;
    LinearLayout confirmLayout;
    private Record selectedVehicle;

 private Button confirmButton = null;
 private Button cancelButton = null;
 private Button submitButton = null;
 private Button cancelRideButton = null;
 RadioButton hourlyEditRadio;
 RadioButton fixedRadioView;
 TextView hourlyLabelView;
 RadioButton hourlyRadioView;
 private boolean isOneWay = true;
 private AlertDialog alertDialog = null;
    TextView hourlyLabelEdit;
    RadioButton fixedRadioEdit;

 private PageLayout fare  = null;
 private TextView fareText = null;
 private TextView distanceText= null;
 private TextView passengerCountHintEdit = null;
 private TextView fareLabel = null;
 private TextView otherHintEdit = null;


 private TextView baseFareText = null;
 private TextView bookRideTimeView = null;
 private TextView distanceView = null;
    TextView noteText;

  private TextView extraText= null;
    private TextView promoText= null;
    private TextView discountText= null;

    TextView extraLabel;

    private TextView notesView= null;

  private TextView extraLayoutLabel = null;
  private LinearLayout extrasLayout = null;

  private TextView nameText = null;
  private TextView dateText = null;
  private TextView emailText = null;
  private TextView addressText = null;
  private TextView cityText = null;

  private TextView dropoffLocationView = null;
  private TextView estimateEdit = null;
  private TextView durationText2 = null;
  private TextView estimateView = null;
  private TextView additionalInfoEdit = null;
  private TextView additionalInfoView = null;
  private TextView finalCostText = null;
  private TextView rateTitleView = null;
    private static ArrayList<TextView> rateLabels;


    private LinearLayout headerLayout = null;
    private LinearLayout bodyLayout = null;
    private LinearLayout extraLayout2 = null;

  private LinearLayout pickupLocationLayoutEdit = null;
  private LinearLayout dropoffLocationLayoutEdit = null;
  private RelativeLayout durationContainer = null;
  private LinearLayout skRadioLayoutEdit = null;
  private LinearLayout passengersLayoutEdit = null;
  private LinearLayout contactLayout = null;

    private LinearLayout rateViewLayout = null;
    private LinearLayout chargesInfoViewLayout = null;
    private LinearLayout chargesInfoViewRoot = null;
    private LinearLayout additionalInfoLayout = null;
    private LinearLayout attachLayout = null;

    private ImageView headerImage = null;
    private RelativeLayout actionsLayout = null;
    private TextView actionTitleView = null;
    private TextView actionMessageView = null;

  private String currentRideStatus = null;

    private PaymentMethodAdapter rideModel=null;
 private TextView extraFeeText = null;
 private RelativeLayout extraFeeContainer = null;
 private int lastClickedId = 0;
 private LocationRecord pickupStop=null;
 private LocationRecord dropoffStop=null;
 private GregorianCalendar pickupTime = null;
 private ScrollView editScroll = null;
    private ScrollView viewScroll = null;
 private LinearLayout stopsContainer = null;
 private Button actionButton = null;
 ArrayList<com.google.android.gms.maps.model.e_2> mapMarkers = new ArrayList<com.google.android.gms.maps.model.e_2>();
 private ArrayList<Record> rateList = null;
    String labelText="";
    boolean hasLocationPermission = false;
    Location lastLocation;
    String coordinates="";
    int  selectionSource=0;
    boolean isRouteDrawn = false;
    private String notes="";

    private View.OnClickListener finalActionsListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), GetRideFinalActionsActivity.class);
                    // The reservation number is static, so it is shared by every instance of this
                    // fragment and holds whatever was last assigned.
                    intent.putExtra("RES_NO", reservationNumber);
                    startActivity(intent);
                }
            };



    private View.OnClickListener reviewClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), RideReviewActivity.class));
                }
            };

    String durationText="";
    private View.OnClickListener hourlyClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    // The two radios are set by hand, so they stay mutually exclusive even if they
                    // are not in one RadioGroup.
                    fixedRadioEdit.setChecked(false);
                    hourlyEditRadio.setChecked(true);
                    // The flag is set before the popup opens so the popup's handling sees hourly
                    // mode already chosen.
                    hourlySelected=true;
                    showHourlyPopup(v);
                }
            };

    ArrayList<DisplayOption> cardTypes = new ArrayList<DisplayOption>();
    public Booking passengerInfo=null;
    public ArrayList<Driver> optionList=null;
    public ArrayList<ExtraItem> extraList=null;
    private int passengerCount2=0;
public EditText authorizedWaitInput = null;
public Switch authorizedWaitSwitch = null;
    public LinearLayout authorizedWaitLayout = null;

    public LinearLayout etaToPickupEditLayout = null;
    public TextView etaToPickupEdit = null;
    public LinearLayout confirmBar = null;

private Pricing bookerProfile;

public TextView etaToPickupView = null;
public TextView authorizedWaitTitle = null;
public ImageView iconView = null;
public ImageView addIcon = null;
    public Switch altSwitch = null;
 public TextView authorizedWaitDataView = null;

public LinearLayout authorizedWaitLayoutView  = null;
public TextView altNameView  = null;
public ImageView altAddIcon = null;
public View altDivider = null;

public View authorizedWaitDivider  = null;

    public LinearLayout passengerNameEditLayout = null;
    public LinearLayout midBar = null;
    public LinearLayout bottomBar = null;

    private TextView overlayText = null;
   ArrayList<DisplayOption> extraStops = null;
    int minPassengers=1;int maxPassengers=99;
    ArrayList<SpannableString> labelList=null;
    private boolean hourlySelected = false;
    private PassengerAdapter passengerAdapter=null;
    int passengerCount=1;boolean dateChanged=false;
    int adultCount=1;
    int childSeatCount=0;
    public int bookingMode=0;
    boolean isFirstLoad=true;
   int durationOffset=0;
    boolean isLoading= false;
    private boolean isRideActive;

    private View.OnClickListener pickerClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    // A new picker is made on each click, seeded with the current pickupTime, so
                    // it opens on the last confirmed value.
                    dateTimePicker = createDatePickerDialog(pickupTime);
                    dateTimePicker.show();
                }
            };

    private View.OnClickListener providerFieldListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ProviderRideFieldActivity.class);
                    intent.putExtra("title", passengerInfo.getNotes());
                    Bundle args= new Bundle();
                    // The view-only flag sent to the field screen is isOneWay, which starts true.
                    args.putSerializable("isOnlyViewRide", isOneWay);
                    args.putSerializable("isFromBookRide", false);
                    // The list is attached only when it has entries; an empty extraList leaves
                    // "prfList" absent, and a null one throws here.
                    if(!extraList.isEmpty()) {
                        args.putSerializable("prfList", extraList);
                    }
                    intent.putExtras(args);
                    // The result is started from the host activity, so request code 2106 comes
                    // back to the activity's onActivityResult rather than this fragment's.
                    getActivity().startActivityForResult(intent, 2106);
                }
            };



    private View.OnClickListener clearInputListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                  authorizedWaitInput.setText("");
                  // Clearing restores the hint giving the accepted range of 0 to 999.
                  authorizedWaitInput.setHint("0 to 999");
                }
            };

    private View.OnClickListener helpClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    // The contact name is shown as the dialog message, with the activity title as
                    // its heading.
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), passengerInfo.getContactName(), null);
                }
            };
    private View.OnClickListener refreshClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                       showHourlyPopup(v);
                }
            };

    // Appends an empty stop row to the stops list and opens the location editor for it.
    private View.OnClickListener addStopClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    // pos is the list size before the add, so it is the new stop's 0-based index
                    // and doubles as the id of every view in the row; count is the 1-based number
                    // shown to the user.
                    int pos=stops.size();
                    // The clicked view's id is kept in a field because the dialog callbacks below
                    // run later and need it.
                    lastClickedId = v.getId();
                    int count=pos+1;
                    // The empty address is appended before any views are built, so stops grows by
                    // one even if the user later backs out of the editor.
                    stops.add(AppUtils.createEmptySavedAddress());
                    LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    itemLayoutParams.setMargins(0, 1,0, 0);
                    LinearLayout itemLayout = new LinearLayout(RideEditFragment.this.getActivity());
                    itemLayout.setLayoutParams(itemLayoutParams);
                    // Minimum height and padding are raw pixel values, not dp, so rows look
                    // smaller on denser screens.
                    itemLayout.setMinimumHeight(48);
                    itemLayout.setBackgroundResource(R.drawable.white_button_press);
                    itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                    itemLayout.setId(pos);
                    itemLayout.setPadding(5, 6, 0, 6);
                    itemLayout.setBaselineAligned(true);
                    // Every stop row shares one click listener; the row id, equal to the stop
                    // index, is what tells rows apart.
                    itemLayout.setOnClickListener(vehicleSelectClickListener);

                    LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    labelLayoutParams.weight=1;
                    LinearLayout labelLayout = new LinearLayout(RideEditFragment.this.getActivity());
                    labelLayout.setLayoutParams(labelLayoutParams);
                    labelLayout.setOrientation(LinearLayout.VERTICAL);
                    labelLayout.setId(pos);

                    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    labelParams.setMargins(0, 4,16, 0);
                    TextView labelView = new TextView(RideEditFragment.this.getActivity());
                    labelView.setLayoutParams(labelParams);
                    labelView.setGravity(Gravity.CENTER_VERTICAL);
                    labelView.setText("Stop #"+count);
                    labelView.setTextAppearance(getActivity(), R.style.StopStyle);
                    labelView.setTextColor(Color.parseColor("#333333"));
                    // getDimension returns pixels, hence COMPLEX_UNIT_PX, so the dimen resource's
                    // own unit scaling is applied once.
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
                    labelView.setId(pos);
                    labelLayout.addView(labelView);

                    TextView valueView = new TextView(getActivity());
                    valueView.setLayoutParams(labelParams);
                    valueView.setGravity(Gravity.CENTER_VERTICAL);
                    valueView.setTextColor(getResources().getColor(R.color.purple));
                    valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_location_data));
                    valueView.setId(pos);
                    labelLayout.addView(valueView);

                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    imageParams.gravity=Gravity.CENTER_VERTICAL;
                    imageParams.weight=0;
                    ImageView imageView = new ImageView(RideEditFragment.this.getActivity());
                    imageView.setLayoutParams(imageParams);
                    Configuration configuration = RideEditFragment.this.getResources().getConfiguration();
                    int screenLayout = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
                    // Right padding of the arrow depends on the screen size class
                    int screenValue = 68;
                    switch (screenLayout) {
                        case Configuration.SCREENLAYOUT_SIZE_LARGE:
                            // Large screens use 45 px, extra-large 23 px; every other size class,
                            // including undefined, keeps the default of 68.
                            screenValue = 45;
                            break;
                        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                            screenValue = 23;
                            break;
                    }
                    imageView.setPadding(0, 7, screenValue, 7);
                    imageView.setImageResource(R.drawable.arrow);
                    imageView.setId(pos);
                    imageView.setBaselineAlignBottom(true);

                    itemLayout.addView(labelLayout);
                    itemLayout.addView(imageView);
                    // The request code is the 1-based stop number, so a result handler can tell
                    // which stop was edited; the first stop added gets 1.
                    AppConstants.pendingRequestCode = count;
                    // rateLabels gets the value view in the same order stops get entries, so the
                    // two lists stay index-aligned only while every stop is added through this
                    // listener.
                    rateLabels.add(valueView);
                    // Rows go after insertIndex, offset by the stop number: with insertIndex 3 the
                    // first added stop lands at child 4, the second at 5. insertIndex plus count
                    // must not exceed the container's child count or addView throws.
                    stopsContainer.addView(itemLayout, insertIndex+count);

                    if(AppUtils.isLocationDisabled(getActivity())){
                        AppUtils.showOkCancelDialog(getActivity(), getString(R.string.confirm_about_location_settings),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        // Declining the settings prompt still opens the editor for
                                        // the new row; only the positive choice leaves for system
                                        // settings without opening it.
                                        openLocationEditor(lastClickedId);
                                    }
                                });
                    } else {
                        openLocationEditor(lastClickedId);
                    }
                }
            };

  private DialogInterface.OnClickListener dateConfirmListener = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
      // Only the positive button rebuilds pickupTime; negative or neutral leave the previous time
      // unchanged.
      if ( which == Dialog.BUTTON_POSITIVE ) {
        // The values must be read before dismiss, while the picker is still the current dialog
        // instance.
        pickupTime = createDateTime(dateTimePicker.getYear(), dateTimePicker.getMonth(), dateTimePicker.getDay(),
          dateTimePicker.getHour(), dateTimePicker.getMinute(), dateTimePicker.getAmPmTag());
        // Twelve-hour format with AM/PM marker, e.g. "Mar 05, 2024 03:30 PM"; a new formatter per
        // click because SimpleDateFormat is not thread-safe to share.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
        setPickupText(formatter.format(pickupTime.getTime()));
        if(dateTimePicker!=null) dateTimePicker.dismiss();
      }
    }
  };


}
