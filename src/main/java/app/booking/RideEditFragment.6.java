package app.booking;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import app.config.AppConstants;
import app.ride.model.Booking;
import app.ride.model.LocationRecord;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.e_2;
import com.google.android.gms.maps.model.h;
import com.tornelix.gw.structs.Place;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class RideEditFragment extends Fragment {
    static String lastRideStatus = "";
    private static List<LocationRecord> stops;
    private static ArrayList<TextView> rateLabels;
    Location lastLocation;
    private GoogleMap mapPrimary;
    private GoogleMap mapSecondary;
    e_2 pickupMarker;
    e_2 endMarker;
    e_2 dropoffMarker;
    e_2 dropMarker;
    h mapObject;
    LinearLayout otherFieldsEdit;
    LinearLayout dropRow;
    public int insertIndex;
    TextView titleText;
    private SessionManager session = null;
    private LinearLayout stopsContainer = null;
    private LinearLayout altPanel = null;
    private RelativeLayout actionsLayout = null;
    private LocationRecord pickupStop = null;
    private LocationRecord dropoffStop = null;
    private boolean isOneWay = true;
    private TextView distanceText = null;
    private TextView distanceView = null;
    private LinearLayout bodyLayout = null;
    private LinearLayout dropoffLocationLayoutEdit = null;
    private LinearLayout contactLayout = null;
    public Booking passengerInfo = null;
    private int passengerCount2 = 0;
    public EditText authorizedWaitInput = null;
    public Switch authorizedWaitSwitch = null;
    public LinearLayout authorizedWaitLayout = null;
    public TextView authorizedWaitTitle = null;
    public ImageView iconView = null;
    public ImageView addIcon = null;
    public Switch altSwitch = null;
    public TextView authorizedWaitDataView = null;
    public LinearLayout authorizedWaitLayoutView = null;
    public TextView altNameView = null;
    public ImageView altAddIcon = null;
    public View authorizedWaitDivider = null;
    private LinearLayout bottomLayout = null;
    public View altDivider = null;
    ArrayList<SpannableString> labelList = null;
    private PassengerAdapter passengerAdapter = null;
    public int bookingMode = 0;
    private boolean hourlySelected = false;
    private TextView overlayText = null;
    private Button actionButton = null;
    ArrayList<e_2> mapMarkers = new ArrayList<>();
    boolean hasLocationPermission = false;
    String durationText = "";
    int passengerCount = 1;
    private int retryCount = 0;
    ArrayList<Object> extraItems = new ArrayList<>();


    /**
     * isOneWay selects which of the two parallel view sets is touched; each branch only changes
     * views of its own set.
     */
    private void showRideViews() {
        if (isRideActive()) {
            if (!this.isOneWay) {
                this.authorizedWaitLayout.setVisibility(View.VISIBLE);
                this.authorizedWaitDivider.setVisibility(View.VISIBLE);
            } else {
                this.authorizedWaitLayoutView.setVisibility(View.VISIBLE);
                this.altDivider.setVisibility(View.VISIBLE);
            }
            // Status 2 places the wait row after otherFieldsEdit, status 3 after the dropoff row;
            // the same pair of views is moved, so the last matching block decides the final
            // position.
            if (this.passengerInfo.getStatus() == 2) {
                if (!this.isOneWay) {
                    // Removing before re-adding is required because addView throws if the child
                    // already has a parent; it also lets repeated calls move the row instead of
                    // duplicating it.
                    this.stopsContainer.removeView(this.authorizedWaitLayout);
                    this.stopsContainer.removeView(this.authorizedWaitDivider);
                    // Both views are inserted at the same index after otherFieldsEdit, so the
                    // divider added second lands above the layout, giving divider then layout
                    // directly below it.
                    this.stopsContainer.addView(this.authorizedWaitLayout, this.stopsContainer.indexOfChild(this.otherFieldsEdit) + 1);
                    this.stopsContainer.addView(this.authorizedWaitDivider, this.stopsContainer.indexOfChild(this.otherFieldsEdit) + 1);
                } else {
                    this.altPanel.removeView(this.authorizedWaitLayoutView);
                    this.altPanel.removeView(this.altDivider);
                    // Same index trick as the other container: the divider ends up just above the
                    // wait row, both right after dropRow.
                    this.altPanel.addView(this.authorizedWaitLayoutView, this.altPanel.indexOfChild(this.dropRow) + 1);
                    this.altPanel.addView(this.altDivider, this.altPanel.indexOfChild(this.dropRow) + 1);
                }
            }
            if (this.passengerInfo.getStatus() == 3) {
                if (!this.isOneWay) {
                    this.stopsContainer.removeView(this.authorizedWaitLayout);
                    this.stopsContainer.removeView(this.authorizedWaitDivider);
                    this.stopsContainer.addView(this.authorizedWaitLayout, this.stopsContainer.indexOfChild(this.dropoffLocationLayoutEdit) + 1);
                    this.stopsContainer.addView(this.authorizedWaitDivider, this.stopsContainer.indexOfChild(this.dropoffLocationLayoutEdit) + 1);
                } else {
                    this.altPanel.removeView(this.authorizedWaitLayoutView);
                    this.altPanel.removeView(this.altDivider);
                    this.altPanel.addView(this.authorizedWaitLayoutView, this.altPanel.indexOfChild(this.contactLayout) + 1);
                    this.altPanel.addView(this.altDivider, this.altPanel.indexOfChild(this.contactLayout) + 1);
                }
            }
            // An empty label keeps whatever title the layout already shows.
            if (passengerInfo.getWaitLabel() != null && !passengerInfo.getWaitLabel().equals("")) {
                if (!this.isOneWay) {
                    this.authorizedWaitTitle.setText(this.passengerInfo.getWaitLabel());
                } else {
                    this.altNameView.setText(this.passengerInfo.getWaitLabel());
                }
            }
            if (this.passengerInfo.getInfoText() != null && !this.passengerInfo.getInfoText().isEmpty()) {
                if (!this.isOneWay) {
                    this.addIcon.setVisibility(View.VISIBLE);
                } else {
                    this.altAddIcon.setVisibility(View.VISIBLE);
                }
            }
            // Input type 1 shows a numeric field seeded from passengerCount2, type 0 shows a
            // switch; any other value shows neither control.
            if (this.passengerInfo.getWaitInputType() == 1) {
                if (!this.isOneWay) {
                    this.authorizedWaitInput.setVisibility(View.VISIBLE);
                    this.authorizedWaitInput.setText(Integer.toString(this.passengerCount2));
                    this.iconView.setVisibility(View.VISIBLE);
                } else {
                    this.authorizedWaitDataView.setVisibility(View.VISIBLE);
                    this.authorizedWaitDataView.setText(Integer.toString(this.passengerCount2));
                }
            }
            if (passengerInfo.getWaitInputType() == 0) {
                if (!this.isOneWay) {
                    this.authorizedWaitSwitch.setVisibility(View.VISIBLE);
                } else {
                    this.altSwitch.setVisibility(View.VISIBLE);
                }
            }
        }
        // Runs even when the ride is not active, so hidden extras apply to every status.
        if (passengerInfo.getHideExtras() == 1) {
            bodyLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds "distance  |  duration-or-summary  |  pickup to dropoff", for example "12 mi  |  2
     * hours 30 mins  |  Home to Airport".
     */
    private void updateSummary() {
        String sourceText, infoDetails;
        int hours, minutes = 0;
        String summaryText = "";

        if (this.distanceView.getText().toString().trim().length() > 0)
            summaryText = this.distanceView.getText().toString().trim() + "  |  ";

        if (hourlySelected) {
            parseScheduledTime();
            if (!durationText.isEmpty()) {
                // durationText must be "H:M"; a value without a colon or with non-digits throws
                // here, and nothing in this method catches it.
                hours = Integer.parseInt(durationText.split(":")[0]);
                minutes = Integer.parseInt(durationText.split(":")[1]);
            } else {
                hours = 0;
            }
            // Zero parts are dropped, so "0:45" gives "45 mins" and "0:0" gives the fallback " 0
            // hours".
            infoDetails = ((hours > 0) ? String.valueOf(hours) + " hours " : "") + ((minutes > 0) ? String.valueOf(minutes) + " mins" : "");
            if (infoDetails.trim().length() > 0) {
                infoDetails = infoDetails + "  |  ";
            } else {
                infoDetails = " 0 hours  |  ";
            }
        } else {
            infoDetails = passengerInfo.summary + "  |  ";
        }
        if (this.pickupStop != null && this.pickupStop.getAddress() != null) {
            // getName() is called when the address is empty, so a type record with an empty
            // address and a null name throws.
            if (!this.pickupStop.getAddress().isEmpty() || !this.pickupStop.getName().isEmpty()) {
                // Type 1 records are shown by name, all others by address.
                sourceText = (this.pickupStop.getType() == 1) ? this.pickupStop.getName() + " to " : this.pickupStop.getAddress() + " to ";
            } else {
                sourceText = "blank to ";
            }
        } else {
            sourceText = "blank to ";
        }
        if (this.dropoffStop != null && this.dropoffStop.getAddress() != null) {
            // Same rule as the pickup: missing or empty address and name show "blank".
            sourceText += ((!this.dropoffStop.getAddress().isEmpty() || !this.dropoffStop.getName().isEmpty()) ? (this.dropoffStop.getType() == 1) ? this.dropoffStop.getName() : this.dropoffStop.getAddress() : "blank");
        } else {
            sourceText += "blank";
        }
        String combinedText = summaryText + infoDetails + sourceText;
        this.overlayText.setText(combinedText);
    }

    /**
     * Only trip index 1 builds the list; otherwise bookingMode, labelList and passengerAdapter
     * keep their previous values.
     */
    private void buildPassengerList() {
        int primaryColor = 0;
        int challengeColor = 0;
        if (AppUtils.selectedTripIndex == 1) {
            bookingMode = 2;
            labelList = new ArrayList<>();
            primaryColor = Color.parseColor("#236B8E");
            challengeColor = Color.parseColor("#8B3A3A");
            String passengerLabel = this.session.getUser().getFirstName() + " " + this.session.getUser().getLastName() + " (Self)";
            SpannableString selfLabel = new SpannableString(passengerLabel);
            selfLabel.setSpan(new ForegroundColorSpan(primaryColor), 0, passengerLabel.length(), 0);
            SpannableString addPassengerLabel = new SpannableString("New Passenger");
            // 13 is the length of "New Passenger"; changing the text requires changing this end
            // index.
            addPassengerLabel.setSpan(new ForegroundColorSpan(challengeColor), 0, 13, 0);
            // Order matters to the adapter: self first, "New Passenger" second, saved passengers
            // from index 2 on.
            labelList.add(selfLabel);
            labelList.add(addPassengerLabel);
            if (AppUtils.tripList != null && AppUtils.tripList.size() > 0) {
                // Saved passengers are drawn in black, unlike the two fixed entries.
                challengeColor = H().getColor(R.color.black);
                for (int i = 0; i < AppUtils.tripList.size(); i++) {
                    String itemText = AppUtils.tripList.get(i).getFirstName() + " " + AppUtils.tripList.get(i).getLastName();
                    SpannableString itemLabel = new SpannableString(itemText);
                    itemLabel.setSpan(new ForegroundColorSpan(challengeColor), 0, itemText.length(), 0);
                    labelList.add(itemLabel);
                }
            }
            passengerAdapter = new PassengerAdapter(n(), android.R.layout.simple_list_item_1, labelList);
        }
    }

    private void showActionButton() {
        try {
            if (isOneWay) {
                // The button shows only for one-way rides that are visible and have a non-empty
                // link; an empty text keeps the button's default label.
                if (this.passengerInfo.getActionButton().getVisible() == 1 && (this.passengerInfo.getActionButton().getLink() != null && !this.passengerInfo.getActionButton().getLink().isEmpty())) {
                    this.actionsLayout.setVisibility(View.VISIBLE);
                    this.actionButton.setVisibility(View.VISIBLE);
                    if (this.passengerInfo.getActionButton().getText() != null && !this.passengerInfo.getActionButton().getText().isEmpty()) {
                        this.actionButton.setText(this.passengerInfo.getActionButton().getText());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing action button object, is logged and leaves the views
            // unchanged.
            AppUtils.logError(e);
        }
    }

    private boolean isRideActive() {
        try {
            // A null passengerInfo is treated as inactive rather than crashing.
            return passengerInfo.getStatus() != 0 ? true : false;
        } catch (NullPointerException e) {
            AppUtils.logError(e);
            return false;
        }
    }

    private void showCountField(LinearLayout mLayout, TextView mText, EditText mInput) {
        try {
            // Count mode 0 leaves the count row in its current visibility.
            if (passengerInfo.getCountMode() == 0)
                return;
            mLayout.setVisibility(View.VISIBLE);
            mInput.setText(String.valueOf(passengerCount));
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * With permission only the my-location button is turned off; without it the location layer is
     * also disabled, the cached location dropped and permission requested again.
     */
    private void disableMyLocation() {
        try {
            if (isOneWay) {
                if (mapSecondary == null)
                    return;
                if (hasLocationPermission) {
                    mapSecondary.f().b(false);
                } else {
                    mapSecondary.k(false);
                    mapSecondary.f().b(false);
                    lastLocation = null;
                    requestLocationPermission();
                }
            } else {
                if (mapPrimary == null)
                    return;
                if (hasLocationPermission) {
                    mapPrimary.f().b(false);
                } else {
                    mapPrimary.k(false);
                    mapPrimary.f().b(false);
                    lastLocation = null;
                    requestLocationPermission();
                }
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    /**
     * Bounds cover pickup, dropoff, every stop marker and the drop marker; builder.build() throws
     * when none are present, which the outer catch swallows.
     */
    private void zoomToFit() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (this.pickupMarker != null) {
            builder.include(this.pickupMarker.a());
        }
        if (this.dropoffMarker != null) {
            builder.include(this.dropoffMarker.a());
        }
        for (e_2 marker : mapMarkers) {
            builder.include(marker.a());
        }
        if (this.dropMarker != null) {
            builder.include(this.dropMarker.a());
        }
        try {
            LatLngBounds bounds = builder.build();
            // 150 is the padding in pixels around the bounds.
            CameraUpdate zoomer = CameraUpdateFactory.newLatLngBounds(bounds, 150);
            // Route data is requested before the camera moves, so it is fetched even if both
            // camera attempts fail.
            fetchRouteData();
            try {
                if (isOneWay) {
                    mapSecondary.c(zoomer);
                } else {
                    mapPrimary.c(zoomer);
                }
            } catch (Exception e) {
                // Fall back to explicit dimensions when the map has not been laid out yet
                zoomer = CameraUpdateFactory.newLatLngBounds(bounds, 250, 250, 0);
                if (isOneWay) {
                    mapSecondary.c(zoomer);
                } else {
                    mapPrimary.c(zoomer);
                }
            }
        } catch (Exception e) {
            AppUtils.ignoreError(e);
        }
    }

    /**
     * Existing stop markers are removed from the map before the list is cleared, otherwise they
     * would stay drawn with no reference.
     */
    private void redrawMarkers() {
        for (e_2 currentMarker : this.mapMarkers) {
            currentMarker.d();
        }
        this.mapMarkers.clear();
        redrawMapMarkers();
        for (int i = 0; i < stops.size(); i++) {
            // Type 0 builds a postal address, type 1 a place description, any other type uses the
            // session's current place.
            String address = (stops.get(i).getType() == 0) ? LocationRecord.formatAddress(stops.get(i).getTitle(), stops.get(i).getStreet(), stops.get(i).getCity(), stops.get(i).getAddress(), stops.get(i).getState(),
                    stops.get(i).getZip()) : (stops.get(i).getType() == 1) ? Place.describe(n(), stops.get(i).getCode(), stops.get(i).getName(),
                    stops.get(i).getDetail(), stops.get(i).getExtra(), stops.get(i).getNote()) : session.getCurrentPlace().getAddress();
            setStopText(address, i);
        }
    }

    private Bitmap createMarkerIcon(int theImage, String theText) {
        // Decoded resources are immutable, so a mutable ARGB_8888 copy is needed before drawing on
        // it.
        Bitmap bm = BitmapFactory.decodeResource(H(), theImage).copy(Bitmap.Config.ARGB_8888, true);
        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dpToPx(u(), 11));

        Rect textRect = new Rect();
        paint.getTextBounds(theText, 0, theText.length(), textRect);

        Canvas canvas = new Canvas(bm);
        // Shrink the text when it does not fit the icon
        if (textRect.width() >= (canvas.getWidth() - 4))
            paint.setTextSize(dpToPx(u(), 10));
        int xPos = (canvas.getWidth() / 2) - 2;
        // Subtracting half of descent plus ascent centres the glyphs vertically on the baseline.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));
        canvas.drawText(theText, xPos, yPos, paint);
        return bm;
    }

    private void clearPassengerViews() {
        int numStops = stops.size();
        // Removes one view per stop starting just after insertIndex, so the stop rows must follow
        // that index in order.
        stopsContainer.removeViews(this.insertIndex + 1, numStops);
        rateLabels.clear();
        // Removes the stop at pendingRequestCode - 1; a value outside 1..size throws.
        stops.remove(AppConstants.pendingRequestCode - 1);
    }
}
