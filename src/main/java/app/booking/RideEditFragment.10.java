package app.booking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import app.ride.model.DisplayOption;
import app.ride.model.Driver;
import app.ride.model.LocationRecord;
import app.ride.model.PageLayout;
import app.ride.model.Pricing;
import app.ride.model.Record;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class RideEditFragment extends Fragment
{
    private static ArrayList<TextView> rateLabels;
    static String reservationNumber = "";
    private static List<LocationRecord> stops;
    public int insertIndex; // view index
    public static Button bookButton;
    ArrayList<DisplayOption> extraStops = null;
    private com.tornelix.gw.utils.RideServiceClient rideService = null;
    private LinearLayout stopsContainer = null;
    private LocationRecord pickupStop = null;
    private LocationRecord dropoffStop = null;
    private String customerName = null;
    private boolean isOneWay = true;
    private AlertDialog alertDialog = null;
    private PageLayout fare = null;
    private TextView fareText = null;
    private TextView distanceText = null;
    private TextView dateText = null;
    private Pricing bookerProfile;
    private LinearLayout bodyLayout = null;
    private LinearLayout contactLayout = null;

    private LinearLayout chargesInfoEditRoot = null;
    public ArrayList<Driver> optionList = null;
    RadioButton fixedRadioEdit;

    public LinearLayout authorizedWaitLayout = null;
    private GoogleMap mapPrimary, mapSecondary;
    boolean isFirstLoad = true;

    private ArrayList<Record> rateList = null;

    String coordinates = "";
    boolean isRouteDrawn = false;
    Marker dropMarker;
    Marker endMarker;
    Polyline routeLine;

    String durationText = "";
    private int retryCount = 0;

    ArrayList<Object> extraItems = new ArrayList<>();

    protected void refreshRideData(boolean refreshDetails, boolean refreshRates)
    {
        app.ride.model.ServiceOption serviceOption = buildQuoteRequest();

        // A location id of -1 marks an unresolved stop; rates are fetched only when both pickup
        // and drop-off are resolved. The details refresh below does not depend on this check.
        if (pickupStop.getLocationId() != -1 && dropoffStop.getLocationId() != -1)
        {
            rideService.fetchRates(n(),
                          rateResultListener,
                          serviceOption);
        }

        if (refreshDetails)
        {
            // Airport data in rateList is cleared first, so the ride details reload does not leave
            // entries from the previous request behind.
            com.tornelix.gw.utils.AppUtils.clearAirportData(rateList);
            rideService.loadRideDetails(n(), serviceOption, null); // refresh ride details
        }
    }

    protected void parseScheduledTime()
    {
        int minutes = 0, hours = 0;

        if (!durationText.isEmpty())
        {
            // The hours part is converted to minutes right away, so "02:15" gives 120 here and 15
            // below, 135 in total. Both parts must be present and numeric, or the parse throws.
            hours = Integer.parseInt(durationText.split(":")[0]) * 60;
            minutes = Integer.parseInt(durationText.split(":")[1]);
        }
        minutes += hours;

        // Only a changed total is processed; retryCount holds the last accepted total in minutes,
        // not a count of retries.
        if (retryCount != minutes)
        {
            // Caps the total at 24 * 60 = 1440 minutes, one full day; for example "27:30" parses
            // to 1650 and is stored as 1440.
            if (minutes > 24 * 60) minutes = 24 * 60;
            retryCount = minutes;
            String.valueOf(minutes / 60);
            String.valueOf(retryCount % 60);
        }
    }

    @Override
    public String toString()
    {
        return "RideDetailsFragment";
    }

    public void addStopViews()
    {
        LinearLayout.LayoutParams lparamsMain, lparamsLabel;
        LinearLayout mainRoot, stopLocRoot;

        TextView stopLabel, stopLocTitle;

        int index = 0, stopViewCount = stops.size();

        while (index < stopViewCount)
        {
            // main layout containing stop number & location
            lparamsMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lparamsMain.setMargins(0, 1, 0, 0);

            mainRoot = new LinearLayout(n());
            mainRoot.setLayoutParams(lparamsMain);
            mainRoot.setBackgroundResource(com.tornelix.mylimo.R.drawable.white_button_press);
            mainRoot.setMinimumHeight(48);
            mainRoot.setOrientation(LinearLayout.HORIZONTAL);
            mainRoot.setBaselineAligned(true);
            // The row id is the stop's zero-based position in stops, so a click listener can map a
            // tapped row back to its stop.
            mainRoot.setId(index);
            mainRoot.setPadding(5, 6, 0, 6);
            mainRoot.setOnClickListener(vehicleSelectClickListener);

            // layout to hold stop label & location validator
            LinearLayout.LayoutParams lparamsStopLoc = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lparamsStopLoc.weight = 1;
            stopLocRoot = new LinearLayout(n());
            stopLocRoot.setLayoutParams(lparamsStopLoc);
            stopLocRoot.setOrientation(LinearLayout.VERTICAL);

            // stop number label
            lparamsLabel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lparamsLabel.setMargins(5, 4, 16, 0);
            stopLabel = new TextView(n());
            stopLabel.setLayoutParams(lparamsLabel);
            stopLabel.setGravity(Gravity.CENTER_VERTICAL);

            stopLabel.setText("Stop #" + (index + 1));
            stopLabel.setTextAppearance(n(), com.tornelix.mylimo.R.style.StopStyle);
            stopLabel.setTextColor(Color.parseColor("#333333"));
            stopLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.tornelix.mylimo.R.dimen.default_text_size));

            stopLocRoot.addView(stopLabel);

            // stop location validator
            stopLocTitle = new TextView(n());
            stopLocTitle.setLayoutParams(lparamsLabel);
            stopLocTitle.setGravity(Gravity.CENTER_VERTICAL);
            stopLocTitle.setTextColor(getResources().getColor(com.tornelix.mylimo.R.color.purple));
            stopLocTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.tornelix.mylimo.R.dimen.text_size_location_data));
            // The title shares its id with its row; ids repeat across rows, so lookups by id must
            // start from the right row.
            stopLocTitle.setId(index);

            stopLocRoot.addView(stopLocTitle);

            // right padding of the arrow symbol depends on the screen size
            int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            int i_symbolMarginPercent = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ? 45
                    : screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE ? 23 : 68;

            // add arrow symbol at the end
            LinearLayout.LayoutParams lparamsSymbol = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lparamsSymbol.gravity = Gravity.CENTER_VERTICAL;
            lparamsSymbol.weight = 0;

            ImageView ivArrow = new ImageView(n());
            ivArrow.setLayoutParams(lparamsSymbol);

            ivArrow.setPadding(0, 7, i_symbolMarginPercent, 7);
            ivArrow.setImageResource(com.tornelix.mylimo.R.drawable.arrow);

            ivArrow.setBaselineAlignBottom(true);

            mainRoot.addView(stopLocRoot);
            mainRoot.addView(ivArrow);

            // The titles are collected in stop order, so rateLabels.get(i) refers to the same stop
            // as stops.get(i) only while the list begins empty.
            rateLabels.add(stopLocTitle);

            // Each stop row goes directly below the row at insertIndex in stop order: with
            // insertIndex 3, stops land at view positions 4, 5, 6. The insert index must stay
            // within the container's child count.
            stopsContainer.addView(mainRoot, insertIndex + 1 + index); // add the stop rows below the insert index

            index++;
        }

        // Stores the number of stop rows added, but never less than 1, so an empty stop list still
        // yields 1.
        app.config.AppConstants.pendingRequestCode = Math.max(index, 1); // new stop request code
    }

    public void showCancelDialog(String bookingNumber)
    {
        // display a dialog asking user to confirm if he want to cancel this ride
        // if yes webservice to be called to cancel it & if no the the dialog  window should be closed
        try
        {
            final Dialog dialog = new Dialog(n(), com.tornelix.mylimo.R.style.Theme_AppCompat_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(com.tornelix.mylimo.R.layout.customdialogview);

            TextView txtVwMessage = dialog.findViewById(com.tornelix.mylimo.R.id.textview_dialog_text);
            txtVwMessage.setText(n().getString(com.tornelix.mylimo.R.string.ask_cancel_the_ride));

            // web-service call
            Button btnContinue = dialog.findViewById(com.tornelix.mylimo.R.id.button_dialog_yes);
            btnContinue.setText(n().getString(com.tornelix.mylimo.R.string.yes_cancel_ride));
            btnContinue.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    app.ride.model.CancelRequest request = new app.ride.model.CancelRequest();
                    request.setApiKey("YOUR_API_KEY");
                    request.setCustomerName(customerName);
                    request.setReservationNumber(reservationNumber);

                    // The cancel request is sent before the dialog closes. The result is delivered
                    // to fareResultListener, not through this dialog.
                    rideService.cancelRide(n(),
                                   fareResultListener,
                                   request); // call service to cancel the booked ride
                    //dismiss the confirmation dialog box
                    try
                    {
                        // The dialog is dismissed only while the host activity is alive and the
                        // dialog is still showing; dismissing a dialog whose window is gone can
                        // throw, and any such failure is swallowed.
                        if (n().isDestroyed() || dialog == null || !dialog.isShowing()) return;
                        dialog.dismiss();
                    }
                    catch (Exception e)
                    {
                    }
                }
            });

            // dismiss the dialog
            Button btnCancel = dialog.findViewById(com.tornelix.mylimo.R.id.button_dialog_no);
            btnCancel.setText(n().getString(com.tornelix.mylimo.R.string.dont_cancel_ride));
            btnCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        if (n().isDestroyed() || dialog == null || !dialog.isShowing()) return;
                        dialog.dismiss();
                    }
                    catch (Exception e)
                    {
                    }
                }
            });

            dialog.show();
        }
        catch (Exception e)
        {
            com.tornelix.gw.utils.AppUtils.logError(e);
        }
    }

    // menu item click target
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == com.tornelix.mylimo.R.id.menu_save)
        {
            // Nothing is sent unless validation passes, but the menu event counts as handled
            // either way.
            if(validateBooking())
            {
                app.ride.model.Quote bookRequest = buildBookingRequest();
                rideService.saveBooking(n(),
                        bookingResultListener,
                        bookRequest);
            }

            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    public void showCancelConfirmation(String bookingNumber, String cancelConfirmation)
    {
        String m_strMessage = getString(com.tornelix.mylimo.R.string.dialog_ok);
        Spannable spnblText = SpannableString.valueOf("" + m_strMessage);
        spnblText.setSpan(new StyleSpan(Typeface.BOLD), 0, (m_strMessage).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        alertDialog = new AlertDialog.Builder(n()).create();
        // Outside touches are ignored, so the only way out is the button, which finishes the
        // activity with RESULT_OK.
        alertDialog.setCanceledOnTouchOutside(false);
        // A non-empty confirmation number means the cancellation is final; otherwise the text only
        // says the request was submitted.
        alertDialog.setMessage((cancelConfirmation != null && !cancelConfirmation.isEmpty()) ? "Ride successfully canceled.\n" + "Cancel Confirmation#: " + cancelConfirmation :
                "Your cancellation request has been submitted.");
        alertDialog.setButton(spnblText, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                n().setResult(Activity.RESULT_OK);
                n().finish();
            }
        });
        alertDialog.show();
        // The button and message views exist only after show(), so styling them has to come after
        // that call.
        Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.tornelix.mylimo.R.dimen.text_size_larger));
        TextView txtVwMessage = (TextView) alertDialog.findViewById(android.R.id.message);
        txtVwMessage.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        txtVwMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.tornelix.mylimo.R.dimen.default_text_size));
    }

    public void updateOptionsVisibility(LinearLayout optionsRoot)
    {
        optionsRoot.setVisibility(View.GONE);

        // The options root becomes visible if at least one option allows the chosen passenger
        // count; an option with no passenger list allows every count. A count of 0 always leaves
        // it hidden.
        if (optionList.size() > 0)
        {
            for (Driver driver : optionList)
            {
                String optionPassCount = driver.getPassengerCounts();

                if (fare.getPassengerCount() != 0)
                {
                    // This is a substring match on the count text, so a count of 1 also matches a
                    // list such as "10,12".
                    if (null == optionPassCount || optionPassCount.contains(String.valueOf(fare.getPassengerCount())))
                    {
                        optionsRoot.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        else
        {
            optionsRoot.setVisibility(View.GONE);
        }
    }

    protected void populateFromRide(final app.ride.model.BookingDetails ride, EditText txtSpecialInstr, EditText txtReference)
    {
        // The two note fields are joined with ";" and split again. If either field contains a ";"
        // the parts shift, and if the joined text ends with ";" coords[1] is missing and indexing
        // throws.
        coordinates = ride.getNotes().getSpecialInstructions() + ";" + ride.getNotes().getReference();

        String[] coords = coordinates.split(";");
        txtSpecialInstr.setText(coords[0]);
        txtReference.setText(coords[1]);

        optionList.clear();
        optionList.addAll(ride.getOptions());

        extraStops.clear();
        extraStops.addAll(ride.getDisplayOptions());

        // Display options are ordered by ascending sort order before being shared, so index 0
        // below is always the lowest sort order.
        Collections.sort(extraStops, new Comparator()
        {
            public int compare(Object firstObject, Object secondObject)
            {

                float stopOrder1, stopOrder2;

                stopOrder1 = ((DisplayOption) firstObject).getSortOrder();
                stopOrder2 = ((DisplayOption) secondObject).getSortOrder();

                return Float.compare(stopOrder1, stopOrder2);
            }
        });

        com.tornelix.gw.utils.AppUtils.currentProfile.setDisplayOptions(extraStops);

        // On first load only, the first display option becomes the default for a new empty
        // booking, which is also published as the current booking. An empty list throws here.
        if (isFirstLoad)
        {
            dateText.setText(extraStops.get(0).getName());
            fare = com.tornelix.gw.utils.AppUtils.createEmptyBooking();
            fare.setOptionCode(extraStops.get(0).getCode());
            com.tornelix.gw.utils.AppUtils.currentBooking = fare;
        }
    }

    public class PassengerAdapter extends ArrayAdapter<SpannableString>
    {
        private ArrayList<SpannableString> items;

        public PassengerAdapter(Context context, int textViewResourceId, ArrayList<SpannableString> objects)
        {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public SpannableString getItem(int arg0)
        {
            return items.get(arg0);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            View myView = super.getDropDownView(position, convertView, parent);

            ((TextView) myView).setText(items.get(position));

            return myView;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View myView = super.getView(position, convertView, parent);
            TextView vwSelectedItem = (TextView) myView;

            vwSelectedItem.setTextColor(Color.BLACK);// to make selected view font black

            // Before a route is drawn, position 0 shows the booker's full name in place of its
            // item text.
            if (!isRouteDrawn && position == 0)
            {
                vwSelectedItem.setText(bookerProfile.getFirstName() + " " + bookerProfile.getLastName());
            }
            else
            {
                vwSelectedItem.setText(items.get(position));

                if (isRouteDrawn)
                {
                    // Once a route is drawn, every bind of a later row calls notifyDataSetChanged,
                    // which triggers another layout pass.
                    this.notifyDataSetChanged();
                }
            }

            return myView;
        }
    }

    private class FetchDataTask extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... url)
        {
            // For storing data from web service
            String data = "";

            // Fetching the data from web service
            try
            {
                // Any download failure is logged and an empty string is passed on, so the parse
                // step always runs, even on failure.
                data = com.tornelix.gw.utils.AppUtils.downloadUrl(url[0]);

                Log.d("Background Task data", data);
            }
            catch (Exception e)
            {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // Parsing runs on the thread pool executor so it does not wait behind other tasks
            // queued on the default serial executor.
            ParseRouteTask parserTask = new ParseRouteTask();

            // Invokes the thread for parsing the JSON data
            parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    }

    private class ParseRouteTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>>
    {
        String firstStepText = "";

        // Parsing the data in non-ui thread
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData)
        {

            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            try
            {
                jObject = new JSONObject(jsonData[0]);
                Log.d("ParserTask", jsonData[0]);
                com.tornelix.gw.utils.RouteParser parser = new com.tornelix.gw.utils.RouteParser();

                Log.d("ParserTask", parser.toString());

                // Starts parsing data
                routes = parser.parseRoutes(jObject);
                // The first extra is used as the marker label; if it is missing or not a String,
                // the label stays empty and routes parsed before the failure are still returned.
                extraItems = parser.parseExtras(jObject);
                firstStepText = (String) extraItems.get(0);

            }
            catch (Exception e)
            {
                Log.d("ParserTask", e.toString());
                e.printStackTrace();
            }
            return routes;
        }

        // Executes in UI thread, after the parsing process
        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result)
        {
            ArrayList<LatLng> points;
            PolylineOptions polyLineOptions = null;

            // Traversing through all the routes
            if (routeLine != null)
            {
                routeLine.a();
            }
            for (int i = 0; result != null && i < result.size(); i++)
            {
                points = new ArrayList<LatLng>();
                polyLineOptions = new PolylineOptions();

                // Fetching i-th route
                List<HashMap<String, String>> path = result.get(i);

                // Fetching all the points in i-th route
                for (int j = 0; j < path.size(); j++)
                {
                    HashMap<String, String> point = path.get(j);

                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);

                    points.add(position);

                }

                // Adding all the points in the route to LineOptions
                polyLineOptions.addAll(points);
                polyLineOptions.z(10);
                polyLineOptions.f(Color.BLUE);

                // The label marker sits on the middle point of each route, for example index 5 of
                // 11 points. A route with no points throws here.
                int middleIndex = points.size() / 2;
                LatLng midPoint = points.get(middleIndex);

                // Only one label marker is kept; each route replaces the previous one, so only the
                // last route keeps its marker.
                if (endMarker != null)
                {
                    endMarker.d();
                }
                MarkerOptions markerOptions = new MarkerOptions();

                // One-way rides draw on the secondary map and all other rides on the primary map;
                // the polyline below follows the same rule.
                if (isOneWay)
                    endMarker = mapSecondary.addMarker(markerOptions.position(midPoint)
                                                             .icon(BitmapDescriptorFactory.fromBitmap(
                                                                     createMarkerIcon(com.tornelix.mylimo.R.drawable.map_overlay,
                                                                             firstStepText)))
                                                             .G(10));
                else
                    endMarker = mapPrimary.addMarker(markerOptions.position(midPoint)
                                                           .icon(BitmapDescriptorFactory.fromBitmap(
                                                                   createMarkerIcon(com.tornelix.mylimo.R.drawable.map_overlay,
                                                                           firstStepText)))
                                                           .G(10));

            }

            // Drawing polyline in the Google Map
            if (polyLineOptions != null)
            {
                if (isOneWay)
                {
                    routeLine = mapSecondary.addPolyline(polyLineOptions);
                }
                else
                {
                    routeLine = mapPrimary.addPolyline(polyLineOptions);
                }

            }
            else
            {
                // Reached when parsing produced no routes, including a failed download or failed
                // parse.
                Log.d("onPostExecute", "without Polylines drawn");
            }
        }
    }
}
