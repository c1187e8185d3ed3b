/*
 * Lets the user pick either an airport or an airline, depending on an intent extra, and returns
 * the choice to the host activity as its result. onCreateView inflates the layout and stores the
 * list, search field, buttons and caption in fields. onActivityCreated, which the lifecycle calls
 * afterwards, reads the extras, builds the adapter for the chosen mode and fills it. Airports come
 * from lists cached in AppUtils or, when those are empty, from a background task that is polled
 * every 500 ms. Airlines come from the session or a local load. Tapping a row, or pressing Done
 * with a typed code, sets RESULT_OK and finishes the activity.
 */
package app.booking;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapters.AirlineAdapter;
import app.adapters.AirportAdapter;

import com.tornelix.gw.structs.Airline;
import com.tornelix.gw.structs.Place;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AirportAirlineFragment extends Fragment {


    private View rootView = null;
    private ListView listView = null;
    private EditText searchField = null;
    private ArrayList<Airline> airlines = null;
    private AirportAdapter airportAdapter = null;
    private AirlineAdapter airlineAdapter = null;
    /**
     * 2100 selects airport mode and any other value selects airline mode. The click listeners and
     * onActivityCreated all branch on this value, and only the adapter for the active mode is ever
     * created.
     */
    private int pickerType = 2100;

    private String airportCode = null;
    private String airlineCode = null;
    /**
     * 1100, 1101 and 1102 choose the screen title; any other value leaves the title empty.
     */
    private int mapType = 1100;

    private Button doneButton = null;
    private Button cityButton = null;
    private Button distanceButton = null;

    SessionManager manager = null;
    private LinearLayout controlLayout = null;
    private TextView caption = null;
    /**
     * When true, airports come from the company route extras instead of the AppUtils lists, so no
     * background load is started.
     */
    private boolean shuttleOrShare = false;

    /**
     * Reads the session's airlines when the profile sync flag is 1 and loads them through AppUtils
     * otherwise. It sorts them with ByNameComparator before adding them, so the adapter shows them
     * in that order.
     */
    private void fillAirlines(AirlineAdapter airlineAdapter){
        if(manager.getProfileSyncFlag() == 1) airlines = manager.getAirlines();
        else{
            airlines = AppUtils.loadAirlines(getActivity());
        }

        Collections.sort(airlines, new ByNameComparator());
        for(Airline airline : airlines){
            airlineAdapter.addAirline(airline);
        }
    }

    /**
     * The tapped position is read from whichever adapter matches pickerType, which is the one
     * attached to the list.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(pickerType == 2100){
                returnAirport(airportAdapter.getItem(position));
            }
            else{
                returnAirline(airlineAdapter.getItem(position));
            }
        }
    };

    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops here when the field is empty; validateInput has already shown the dialog.
            if(!validateInput()) return;
            // The filters set in onCreateView limit this to at most three upper-case characters,
            // so findByCode receives a code such as "ABC".
            String code = searchField.getText().toString();
            if(pickerType == 2100){
                returnAirport(airportAdapter.findByCode(code));
            }else{
                returnAirline(airlineAdapter.findByCode(code));
            }
        }
    };

    /**
     * Puts the code and name under the keys the caller reads, then finishes the activity so the
     * picker closes.
     */
    private void returnAirline(Airline airline) {
        Intent intent = new Intent();
        intent.putExtra("AIRLINE_CODE_ON_MAP", airline.getCode());
        intent.putExtra("AIRLINE_NAME_ON_MAP", airline.getName());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void returnAirport(Place airport){
        Intent intent = new Intent();
        intent.putExtra("AIRPORT_NAME_ON_MAP", airport.getName());
        intent.putExtra("AIRPORT_CODE_ON_MAP", airport.getCode());
        // COORDINATE is added only when the place has a schedule, so a caller may get a result
        // without it.
        if(airport.getSchedule() != null){
            intent.putExtra("COORDINATE", airport.getSchedule());
        }
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * byDistance picks AppUtils.allAirports, otherwise AppUtils.filteredAirports. A non-empty list
     * is copied straight into the adapter; an empty one starts a task and a poll. Rows are added
     * to the field adapter, not the parameter.
     */
    public void loadAirports(AirportAdapter airportAdapter, boolean byDistance){
        if(!shuttleOrShare) {
            if (byDistance) {
                List<Place> places = AppUtils.allAirports;
                if (places != null && !places.isEmpty())
                    for (Place place : AppUtils.allAirports) {
                        this.airportAdapter.addAirport(place);
                    }
                else {
                    // NearbyStopsTask runs on the thread pool with the list from
                    // AppUtils.loadAirports. The poll below checks AppUtils.allAirports rather
                    // than the task's return value.
                    final AsyncTask<List<Place>, Void, List<Place>> load = RideServiceClient.getInstance().new NearbyStopsTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppUtils.loadAirports(getActivity()));
                    // Reload the tab once the download has ended, if it brought airports and the
                    // screen is still open; until then look again every 500 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // performClick re-enters the distance tab listener, which clears the
                            // adapter and calls this method again; the list is now non-empty, so
                            // the direct branch runs. If the task ends with an empty list, no
                            // click follows and the list stays empty.
                            if (load.getStatus() != AsyncTask.Status.FINISHED) new Handler().postDelayed(this, 500);
                            else if (isAdded() && !AppUtils.allAirports.isEmpty()) distanceButton.performClick();
                        }
                    }, 500);
                }
            } else {
                // The by-city tab follows the same flow, using filteredAirports and
                // SortByNameTask.
                List<Place> places = AppUtils.filteredAirports;

                if (places != null && !places.isEmpty())
                    for (Place place : AppUtils.filteredAirports) {
                        this.airportAdapter.addAirport(place);
                    }
                else {
                    final AsyncTask<List<Place>, Void, List<Place>> load = RideServiceClient.getInstance().new SortByNameTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                           AppUtils.loadAirports(getActivity()));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // isAdded prevents a click on a fragment that has already been
                            // detached once the task ends.
                            if (load.getStatus() != AsyncTask.Status.FINISHED) new Handler().postDelayed(this, 500);
                            else if (isAdded() && !AppUtils.filteredAirports.isEmpty()) cityButton.performClick();
                        }
                    }, 500);
                }
            }
        }else{//Shuttle
            // Shuttle or share mode lists the route extras from the company settings
            // synchronously, with no download.
            for(Place place : manager.getCompanySettings().getRoute().getExtras()){
                this.airportAdapter.addAirport(place);
            }
        }
        // In the background-load branches this runs before any data arrives, so the list stays
        // empty until the reload click.
        this.airportAdapter.notifyDataSetChanged();
    }

    /**
     * Checks only that the field is not empty; whether the code exists is left to findByCode. The
     * dialog title names the active mode.
     */
    public boolean validateInput() {
        boolean result = true;
        String message = "";
        if(!searchField.getText().toString().equals("")) result = true;
        else{
            if(pickerType == 2100) {
                message = getString(R.string.enter_airport_code);
                AppUtils.showMessageDialog(getActivity(), "Choose Airport", message, null);
            }else{
                message = getString(R.string.enter_airline_code);
                AppUtils.showMessageDialog(getActivity(), "Choose Airline", message, null);
            }
            result = false;
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        manager = SessionManager.getInstance(getActivity());

        // The launching intent must carry extras. The defaults 2100, false and 1100 apply only to
        // missing keys.
        pickerType = getActivity().getIntent().getExtras().getInt("TYPE_AIRPORTS_OR_AIRLINES", 2100);
        shuttleOrShare = getActivity().getIntent().getExtras().getBoolean("Shuttle/Share", false);
        mapType = getActivity().getIntent().getExtras().getInt("TYPE_MAP", 1100);
        String title = "";
        if(pickerType == 2100){
            airportCode = getActivity().getIntent().getExtras().getString("AIRPORT_CODE_ON_MAP");
            airportAdapter = new AirportAdapter(getActivity(), airportCode);

            // Each tab turns itself white with grey text and gives the other tab the tab
            // background drawable with white text. It then clears the adapter and reloads in its
            // own order.
            distanceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    distanceButton.setBackgroundColor(getResources().getColor(R.color.white));
                    distanceButton.setTextColor(Color.parseColor("#787878"));
                    cityButton.setBackgroundResource(R.drawable.tabs_location_type_background);
                    cityButton.setTextColor(Color.parseColor("#ffffff"));
                    airportAdapter.clear();
                    loadAirports(airportAdapter, true);
                }
            });

            cityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cityButton.setBackgroundColor(getResources().getColor(R.color.white));
                    cityButton.setTextColor(Color.parseColor("#787878"));
                    distanceButton.setBackgroundResource(R.drawable.tabs_location_type_background);
                    distanceButton.setTextColor(Color.parseColor("#ffffff"));
                    airportAdapter.clear();
                    loadAirports(airportAdapter, false);
                }
            });

            // Selects the distance tab by default, which runs the first load before the adapter is
            // attached to the list below.
            distanceButton.performClick();

            listView.setAdapter(airportAdapter);
            switch (mapType){
                case 1100:
                    title = getString(R.string.pickup_airport);
                    break;
                case 1101:
                    title = getString(R.string.dropoff_airport);
                    break;
                case 1102:
                    title = getString(R.string.favorite_location_pickup);
                    break;
            }
            // Pre-fills the field with the code passed in, so Done can return the current airport
            // unchanged.
            searchField.setText(airportCode);
        }
        else{
            airlineCode = getActivity().getIntent().getExtras().getString("AIRLINE_CODE_ON_MAP");
            // Airline mode has no distance or city tabs, so the control layout is hidden and the
            // caption is replaced.
            controlLayout.setVisibility(View.GONE);
            caption.setText(getResources().getString(R.string.select_from_airline_list));
            airlineAdapter = new AirlineAdapter(getActivity(), airlineCode);

            fillAirlines(airlineAdapter);

            listView.setAdapter(airlineAdapter);
            switch (mapType){
                case 1100:
                    title = getString(R.string.pickup_airline);
                    break;
                case 1101:
                    title = getString(R.string.dropoff_airline);
                    break;
                case 1102:
                    title = getString(R.string.favorite_location_dropoff);
                    break;
            }
            searchField.setText(airlineCode);
        }
        // The title is empty when mapType matches none of the cases.
        getActivity().setTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent; the fragment manager attaches the returned view.
        rootView = inflater.inflate(R.layout.airports_airlines_list, null);
        listView = (ListView)rootView.findViewById(R.id.lvAirportAirlines);
        listView.setOnItemClickListener(itemClickListener);

        searchField = (EditText) rootView.findViewById(R.id.etSearch);
        // Input is forced to upper case and cut to three characters, the length of the codes that
        // findByCode looks up.
        searchField.setFilters(new InputFilter[] { new InputFilter.AllCaps(),  new InputFilter.LengthFilter(3) });
        doneButton = (Button)rootView.findViewById(R.id.btnDone);
        doneButton.setOnClickListener(doneClickListener);

        cityButton = (Button) rootView.findViewById(R.id.btnByCity);
        distanceButton = (Button) rootView.findViewById(R.id.btnByDistance);

        controlLayout = (LinearLayout) rootView.findViewById(R.id.llControlChooseLocation);
        caption = (TextView)rootView.findViewById(R.id.tvCaption);

        return rootView;
    }

    @Override
    public String toString() {
        // Returns a fixed name instead of the default class-and-hash string.
        return "AirportsAirlinesFragment";
    }
}
