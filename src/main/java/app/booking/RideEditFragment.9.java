package app.booking;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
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

import app.config.PaymentTypeLookup;
import app.ride.model.BookingDetails;
import app.ride.model.ContactDetails;
import app.ride.model.DisplayOption;
import app.ride.model.Driver;
import app.ride.model.ExtraItem;
import app.ride.model.LocationRecord;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.tornelix.gw.activity.RideReviewActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.mylimo.R;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class RideEditFragment extends Fragment {

    /**
     * Static, so it is shared by every instance of this fragment. onCreateView replaces it with a
     * new empty list each time a view is created.
     */
    private static List<LocationRecord> stops;
    /**
     * Static like stops, and also replaced with a new empty list in onCreateView. Any labels
     * collected earlier are dropped when the view is rebuilt.
     */
    private static ArrayList<TextView> rateLabels;
    /**
     * Public and static, so other code reaches the button through the class. It points at the
     * button from the most recently created view.
     */
    public static Button bookButton;
    private GoogleMap mapPrimary;
    private GoogleMap mapSecondary;
    com.google.android.gms.location.b_2 locationClient;
    LinearLayout otherFieldsEdit;
    LinearLayout dropRow;
    TextView otherLabelView;
    TextView otherLabelEdit;
    LinearLayout dateLayout;
    public int insertIndex;
    RadioButton fixedRadioEdit;
    LinearLayout confirmLayout;
    TextView hourlyLabelEdit;
    TextView noteText;
    TextView pointToPointLabelView;
    RadioButton hourlyEditRadio;
    RadioButton fixedRadioView;
    TextView hourlyLabelView;
    RadioButton hourlyRadioView;
    private View contentView = null;
    private ScrollView editScroll = null;
    private ScrollView viewScroll = null;
    private LinearLayout stopsContainer = null;
    private LinearLayout altPanel = null;
    private LinearLayout chargesInfoViewLayout = null;
    private LinearLayout additionalInfoLayout = null;
    private RelativeLayout actionsLayout = null;
    private LocationRecord pickupStop = null;
    private Button confirmButton = null;
    private Button cancelButton = null;
    private Button submitButton = null;
    private Button cancelRideButton = null;
    private TextView fareText = null;
    private TextView distanceText = null;
    private TextView durationText3 = null;
    private TextView passengerCountHintEdit = null;
    private TextView nameLabelView = null;
    private TextView passengerCountHintView = null;
    private TextView otherHintView = null;
    private TextView otherHintEdit = null;
    private TextView baseFareText = null;
    private TextView bookRideTimeView = null;
    private TextView fareLabel = null;
    private TextView extraLabel = null;
    private TextView promoText = null;
    private TextView discountText = null;
    private TextView notesView = null;
    private LinearLayout extrasLayout = null;
    private TextView nameText = null;
    private TextView dropoffText = null;
    private TextView cityText = null;
    private TextView addressText = null;
    private TextView dropoffLocationEdit = null;
    private TextView dropoffLocationView = null;
    private TextView finalCostText = null;
    private TextView estimateView = null;
    private TextView additionalInfoEdit = null;
    private TextView additionalInfoView = null;
    private TextView rateTitleEdit = null;
    private TextView rateTitleView = null;
    private LinearLayout pickupDateEditLayout = null;
    private LinearLayout bodyLayout = null;
    private LinearLayout extraLayout2 = null;
    private LinearLayout pickupLocationLayoutEdit = null;
    private LinearLayout dropoffLocationLayoutEdit = null;
    private LinearLayout contactLayout = null;
    private LinearLayout rateViewLayout = null;
    private LinearLayout chargesInfoViewRoot = null;
    private LinearLayout bottomLayout = null;
    private LinearLayout chargesInfoEditRoot = null;
    private ImageView addStopButton = null;
    /**
     * Filled with addAll in onCreateView and never cleared there. Each view creation on the same
     * instance appends the card types again.
     */
    ArrayList<DisplayOption> cardTypes = new ArrayList<DisplayOption>();
    public ArrayList<Driver> optionList = null;
    public ArrayList<ExtraItem> extraList = null;
    public EditText authorizedWaitInput = null;
    public Switch authorizedWaitSwitch = null;
    public LinearLayout authorizedWaitLayout = null;
    public LinearLayout etaToPickupEditLayout = null;
    public TextView etaToPickupEdit = null;
    public LinearLayout confirmBar = null;
    public TextView etaToPickupView = null;
    public TextView authorizedWaitTitle = null;
    public ImageView iconView = null;
    public ImageView addIcon = null;
    public Switch altSwitch = null;
    public TextView authorizedWaitDataView = null;
    public LinearLayout authorizedWaitLayoutView = null;
    public TextView altNameView = null;
    public ImageView altAddIcon = null;
    public View authorizedWaitDivider = null;
    private LinearLayout pickupLocationViewLayout = null;
    private LinearLayout vehicleTypeViewLayout = null;
    public View altDivider = null;
    ArrayList<DisplayOption> extraStops = null;
    public LinearLayout passengerNameEditLayout = null;
    public LinearLayout midBar = null;
    public LinearLayout bottomBar = null;
    /**
     * True while the hourly option is chosen. The hourly row sets it, and the point-to-point row
     * clears it only when it is currently true.
     */
    private boolean hourlySelected = false;
    private TextView overlayText = null;
    private RelativeLayout durationContainer = null;
    private TextView durationText2 = null;
    private TextView extraFeeText = null;
    private RelativeLayout extraFeeContainer = null;
    private Button actionButton = null;

    private View.OnClickListener reviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Intent intent = new Intent(n(), RideReviewActivity.class);

            startActivity(intent);
        }
    };


    /**
     * The radios and the flag are updated before the popup opens, so the popup runs with the
     * hourly state already applied.
     */
    private View.OnClickListener hourlyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            fixedRadioEdit.setChecked(false);
            hourlyEditRadio.setChecked(true);
            hourlySelected = true;
            showHourlyPopup(view);

        }
    };

    private View.OnClickListener pickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The dialog is rebuilt from pickupTime on every click, so it always opens on the
            // current pickup time.
            dateTimePicker = createDatePickerDialog(pickupTime);
            dateTimePicker.show();
        }
    };

    private View.OnClickListener clearInputListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Clear the input and show the 0 to 999 hint
            authorizedWaitInput.setText("");
            // The hint states the accepted range for the authorized wait value.
            authorizedWaitInput.setHint("0 to 999");
        }
    };

    private View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The dialog title comes from the hosting activity's title and the body from
            // passengerInfo.
            AppUtils.showMessageDialog(n(), n().getTitle().toString(), passengerInfo.getDescription(), null);
        }
    };

    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            showHourlyPopup(view);
        }
    };

    private View.OnClickListener cancelRideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The same click listener serves as the cancel-ride action, with this fixed dialog
            // title.
            showCancelDialog("Cancel Ride");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.j0(savedInstanceState);

        cardTypes.addAll(PaymentTypeLookup.getCardTypes(n()));

        // Inflated without a parent, so the view is not attached here. Attaching the returned view
        // is left to the fragment framework.
        contentView = inflater.inflate(R.layout.change_ride, null);
        AppUtils.prepareLayout(contentView, n());

        AppUtils.configureLayout(contentView, n());

        // Creates fresh shared contact and booking holders on every view creation. Anything stored
        // in them by an earlier screen is discarded.
        AppUtils.contactDetails = new ContactDetails();
        AppUtils.bookingDetails = new BookingDetails();

        com.google.android.gms.location.f.c_2.a(n(), null);
        com.google.android.gms.location.f.c_2.b(n(), null);

        locationClient = com.google.android.gms.location.e_2.a(n());


        ((SupportMapFragment) t().findFragmentById(R.id.mapEdit)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Handle the Google Map when it's loaded and ready for interaction


                mapPrimary = googleMap;

                // Adjust map settings
                mapPrimary.i(100.0f);
                mapPrimary.j(0.0f);
                mapPrimary.f().c(false);

                requestLocationPermission();
                disableMyLocation();

                // Runs only after the map object has been stored, so the camera move acts on a
                // ready map.
                moveCameraToCurrentLocation(mapPrimary);
            }
        });

        ((SupportMapFragment) t().findFragmentById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Handle the Google Map when it's loaded and ready for interaction


                mapSecondary = googleMap;

                // Adjust map settings
                mapSecondary.i(100.0f);
                mapSecondary.j(0.0f);
                mapSecondary.f().c(false);


                requestLocationPermission();
                disableMyLocation();

                moveCameraToCurrentLocation(mapSecondary);
            }
        });

        editScroll = contentView.findViewById(R.id.svEditRideInfo);

        // Edit-mode views are looked up inside stopsContainer, and view-mode views inside
        // altPanel. Both panels reuse similar ids, so the scope decides which copy is found.
        stopsContainer = editScroll.findViewById(R.id.llEditRideInfo);

        // By its id, this field holds the reservation status text in edit mode.
        fareText = stopsContainer.findViewById(R.id.tvResStatusEdit);

        baseFareText = stopsContainer.findViewById(R.id.tvBookRideTimeEdit);


        pickupDateEditLayout = stopsContainer.findViewById(R.id.llPickupDateEdit);
        pickupDateEditLayout.setOnClickListener(pickerClickListener);

        fareLabel = stopsContainer.findViewById(R.id.tvVehicleTypeDataEdit);
        extraLabel = stopsContainer.findViewById(R.id.tvShuttleShareDataEdit);

        bodyLayout = stopsContainer.findViewById(R.id.llVehicleTypeEdit);


        dropoffText = stopsContainer.findViewById(R.id.tvPaymentMethodEdit);


        extraLayout2 = stopsContainer.findViewById(R.id.llPaymentMethodEdit);
        extraLayout2.setOnClickListener(paymentClickListener);

        cityText = stopsContainer.findViewById(R.id.tvPickupLocationEdit);

        pickupLocationLayoutEdit = stopsContainer.findViewById(R.id.llPickupLocationEdit);
        pickupLocationLayoutEdit.setOnClickListener(pickupLocationClickListener);

        dropoffLocationEdit = stopsContainer.findViewById(R.id.tvDropoffLocationEdit);

        dropoffLocationLayoutEdit = stopsContainer.findViewById(R.id.llDropoffLocationEdit);
        // Both the pickup and dropoff rows share one listener. The listener can tell them apart
        // only through the clicked view.
        dropoffLocationLayoutEdit.setOnClickListener(pickupLocationClickListener);

        contactLayout = contentView.findViewById(R.id.llDropoffLocationView);

        bottomLayout = contentView.findViewById(R.id.llRatesEdit);


        chargesInfoEditRoot = contentView.findViewById(R.id.llChargesInfoEdit);
        rateViewLayout = contentView.findViewById(R.id.llRateView);
        chargesInfoViewRoot = contentView.findViewById(R.id.llChargesInfoView);


        // Uses the same id as chargesInfoEditRoot, so both fields refer to one layout.
        additionalInfoLayout = contentView.findViewById(R.id.llChargesInfoEdit);


        passengerNameEditLayout = contentView.findViewById(R.id.llPassengerNameEdit);

        LinearLayout passengerNameViewLayout = contentView.findViewById(R.id.llPassengerNameView);


        midBar = contentView.findViewById(R.id.llTripTypeEdit);
        // Tapping the trip-type row reopens the hourly popup without changing the selection state.
        midBar.setOnClickListener(refreshClickListener);

        bottomBar = contentView.findViewById(R.id.llTripTypeView);

        otherLabelEdit = contentView.findViewById(R.id.tvOtherLabelEdit);
        otherLabelView = contentView.findViewById(R.id.tvOtherLabelView);

        otherFieldsEdit = contentView.findViewById(R.id.llOtherFieldsEdit);
        // The edit and view rows both open the same popup, with the clicked row passed in.
        otherFieldsEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOtherFieldsPopup(view);
            }
        });

        dropRow = contentView.findViewById(R.id.llOtherFieldsView);
        dropRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOtherFieldsPopup(view);
            }
        });


        dateLayout = contentView.findViewById(R.id.llPointToPointEdit);
        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when switching away from hourly, so repeated taps on point-to-point do
                // nothing. The flag is cleared before updateSummary and refreshRideData run, so
                // both see the point-to-point state.
                if (hourlySelected) {
                    hourlySelected = false;
                    updateSummary();
                    fixedRadioEdit.setChecked(true);
                    hourlyEditRadio.setChecked(false);
                    // Resets the hourly label to its default text once hourly is no longer chosen.
                    hourlyLabelEdit.setText("Hourly");
                    refreshRideData(true, false);
                }
            }
        });

        fixedRadioEdit = contentView.findViewById(R.id.rbPointToPointEdit);

        confirmLayout = contentView.findViewById(R.id.llHourlyEdit);
        confirmLayout.setOnClickListener(hourlyClickListener);

        hourlyLabelEdit = contentView.findViewById(R.id.tvHourlyEdit);
        noteText = contentView.findViewById(R.id.tvPointToPointRadioLabelEdit);

        pointToPointLabelView = contentView.findViewById(R.id.tvPointToPointRadioLabelView);

        hourlyEditRadio = contentView.findViewById(R.id.rbHourlyEdit);

        LinearLayout pointToPointViewLayout = contentView.findViewById(R.id.llPointToPointView);
        fixedRadioView = contentView.findViewById(R.id.rbPointToPointView);
        LinearLayout hourlyViewLayout = contentView.findViewById(R.id.llHourlyView);
        hourlyLabelView = contentView.findViewById(R.id.tvHourlyView);
        hourlyRadioView = contentView.findViewById(R.id.rbHourlyView);

        LinearLayout pickupDateLayout = contentView.findViewById(R.id.llPickupDateEdit);

        LinearLayout paymentMethodEditLayout = contentView.findViewById(R.id.llPaymentMethodEdit);


        addStopButton = contentView.findViewById(R.id.ivAddStop);
        addStopButton.setOnClickListener(addStopClickListener);


        finalCostText = stopsContainer.findViewById(R.id.tvRateEdit);
        additionalInfoEdit = stopsContainer.findViewById(R.id.tvAdditionalInformation2Edit);
        rateTitleEdit = stopsContainer.findViewById(R.id.tvRateTitleEdit);


        viewScroll = contentView.findViewById(R.id.svViewRideInfo);
        altPanel = viewScroll.findViewById(R.id.llViewRideInfo);

        pickupLocationViewLayout = altPanel.findViewById(R.id.llPickupLocationView);
        distanceText = altPanel.findViewById(R.id.tvResStatusView);
        // Despite the field name, this holds the passenger name text of the edit panel.
        durationText3 = stopsContainer.findViewById(R.id.tvPassengerNameEdit);
        passengerCountHintEdit = stopsContainer.findViewById(R.id.tvNumberOfPassengersHintEdit);
        otherHintEdit = stopsContainer.findViewById(R.id.tvOtherHintEdit);

        nameLabelView = altPanel.findViewById(R.id.tvPassengerNameView);
        passengerCountHintView = altPanel.findViewById(R.id.tvNumberOfPassengersHintView);
        otherHintView = altPanel.findViewById(R.id.tvOtherHintView);
        bookRideTimeView = altPanel.findViewById(R.id.tvBookRideTimeView);
        promoText = altPanel.findViewById(R.id.tvVehicleTypesView);
        discountText = altPanel.findViewById(R.id.tvShuttleShareDataView);
        nameText = altPanel.findViewById(R.id.tvPaymentMethodView);
        extrasLayout = altPanel.findViewById(R.id.llVehicleNoView);
        notesView = altPanel.findViewById(R.id.tvVehicleNoView);
        addressText = altPanel.findViewById(R.id.tvPickupLocationView);
        dropoffLocationView = altPanel.findViewById(R.id.tvDropoffLocationView);
        estimateView = altPanel.findViewById(R.id.tvRateView);
        additionalInfoView = altPanel.findViewById(R.id.tvAdditionalInformation2View);
        rateTitleView = altPanel.findViewById(R.id.tvRateTitleView);

        LinearLayout pickupDateViewLayout = altPanel.findViewById(R.id.llPickupDateView);


        chargesInfoViewLayout = altPanel.findViewById(R.id.llChargesInfoView);


        actionsLayout = contentView.findViewById(R.id.rlControlButton);
        cancelButton = actionsLayout.findViewById(R.id.btnReceipt);
        cancelButton.setOnClickListener(estimateClickListener);
        submitButton = actionsLayout.findViewById(R.id.btnLocateMyDriver);
        submitButton.setOnClickListener(locateDriverClickListener);

        // The button text is taken from the shared AppUtils value, not from the layout.
        submitButton.setText(AppUtils.locateDriverText);

        cancelRideButton = actionsLayout.findViewById(R.id.btnCancelRide);
        cancelRideButton.setOnClickListener(cancelRideClickListener);

        confirmButton = actionsLayout.findViewById(R.id.btnGetRate);
        confirmButton.setOnClickListener(bookClickListener);

        // The shared lists are reset here, before any listener can add to them for this view.
        stops = new ArrayList<>();

        rateLabels = new ArrayList<>();


        // Reassigns the static button to this view's instance. Holders of the class field now see
        // the newest view's button.
        bookButton = actionsLayout.findViewById(R.id.btn);
        bookButton.setOnClickListener(refreshClickListener2);
        optionList = new ArrayList<Driver>();


        authorizedWaitLayout = stopsContainer.findViewById(R.id.llAuthorizedWaitTime);

        etaToPickupEditLayout = stopsContainer.findViewById(R.id.llEtaToPickupEdit);

        etaToPickupEdit = stopsContainer.findViewById(R.id.tvETAToPickup);

        confirmBar = altPanel.findViewById(R.id.llEtaToPickupViewView);

        etaToPickupView = altPanel.findViewById(R.id.tvETAToPickupView);

        authorizedWaitTitle = stopsContainer.findViewById(R.id.tvAuthorizedWaitTimeTitle);

        authorizedWaitInput = stopsContainer.findViewById(R.id.etAuthorizedWaitTimeDataInteger);

        iconView = stopsContainer.findViewById(R.id.ivXIcon);
        iconView.setOnClickListener(clearInputListener);

        addIcon = stopsContainer.findViewById(R.id.ivInfoIcon);
        addIcon.setOnClickListener(helpClickListener);

        authorizedWaitSwitch = stopsContainer.findViewById(R.id.switchAuthorizedWaitTimeData);

        authorizedWaitDivider = stopsContainer.findViewById(R.id.vAuthorizedWaitDivider);

        authorizedWaitLayoutView = altPanel.findViewById(R.id.llAuthorizedWaitTimeView);

        altNameView = altPanel.findViewById(R.id.tvAuthorizedWaitTimeTitleView);

        authorizedWaitDataView = altPanel.findViewById(R.id.tvAuthorizedWaitTimeDataIntegerView);

        altAddIcon = altPanel.findViewById(R.id.ivInfoIconView);
        altAddIcon.setOnClickListener(helpClickListener);

        altSwitch = altPanel.findViewById(R.id.switchAuthorizedWaitTimeDataView);

        altDivider = altPanel.findViewById(R.id.vAuthorizedWaitDividerView);


        // Index of the pickup location row within the edit layout
        insertIndex = stopsContainer.indexOfChild(pickupLocationLayoutEdit);

        extraList = new ArrayList<ExtraItem>();

        vehicleTypeViewLayout = altPanel.findViewById(R.id.llVehicleTypeView);


        extraStops = new ArrayList<DisplayOption>();


        /* PASSENGER NAME */

        passengerNameEditLayout = stopsContainer.findViewById(R.id.llPassengerNameEdit);
        passengerNameEditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPassengerNamePopup(view);

            }
        });



        overlayText = contentView.findViewById(R.id.tvRateRideDescriptionEdit);

        durationContainer = contentView.findViewById(R.id.rlMinimumTimeEdit);
        durationText2 = contentView.findViewById(R.id.tvMinimumTimeEdit);
        extraFeeText = contentView.findViewById(R.id.tvRatePerHourPriceEdit);
        extraFeeContainer = contentView.findViewById(R.id.rlRatePerHourEdit);

        actionButton = contentView.findViewById(R.id.btnReviewRide);
        // The review screen is opened with no extras, so it gets nothing from this fragment
        // through the intent.
        actionButton.setOnClickListener(reviewClickListener);





        return contentView;
    }
}
