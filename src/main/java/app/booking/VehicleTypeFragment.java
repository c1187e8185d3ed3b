/*
 * Lists vehicle types for the caller to choose from and returns the choice through the host
 * activity's result. onCreateView inflates a two-list layout. onActivityCreated then reads the
 * vehicle id, rate input and ETA items from the intent, builds a new AppUtils.airlineStore, fills
 * it from rated vehicles or the session's vehicle types, and adds an optional shuttle/share row to
 * the second list. Tapping a vehicle finishes with its name under VEHICLE_ID, while tapping the
 * shuttle row opens a dialog whose adult, child and bag counts are returned alongside the name.
 * The store lives in AppUtils, so the vehicle click handler reads items from that global.
 */
package app.booking;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapters.AirlineStore;
import app.adapters.ShuttleOptionAdapter;
import app.ride.model.Destination;
import app.ride.model.Record;
import app.ride.model.ServiceOption;
import app.ride.model.ShuttleRequest;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

import java.util.ArrayList;

public class VehicleTypeFragment extends Fragment {
		
	private String vehicleId = null;
	/**
	 * Passenger counts for the shuttle row and dialog come from this value's provider; it stays
	 * null when the GetRateInput extra is missing or is not a ServiceOption.
	 */
	private ServiceOption rateInput = null;
	private SessionManager appData = null;
	private ArrayList<Destination> etaItems;
	private ArrayList<Record> vehicles = null;
	ListView vehicleList = null;
	ListView shuttleList = null;
	private View rootView = null;
	ShuttleOptionAdapter shareAdapter;
	private TextView emptyText = null;

	
	// -------------------- PUBLIC INNER CLASSES ------------------------

	public interface VehicleOptionsListener {
		public void onSave(String vehicleId, int adults, int bags, int children);
		public void onCancel();
	}

	// -------------------------- EVENT LISTENERS ------------------------------


	private AdapterView.OnItemClickListener vehicleClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes the global store, which is this list's adapter, so the tapped
			// row is the vehicle returned.
			Record vehicle = AppUtils.airlineStore.getItem(position);
			Intent intent = new Intent();
			intent.putExtra("VEHICLE_ID", vehicle.getName());
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	};

	private AdapterView.OnItemClickListener shareClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Record vehicle = shareAdapter.getItem(position);
			showShareOptions(vehicle);
		}
	};

	// -------------------------- PRIVATE METHODS ------------------------------

	private void populateVehicleList() {
		// pick the vehicle source by the typeOfService flag
		if (appData.getCompanySettings().typeOfService == 1) {
			// With typeOfService 1 the rows come from AppUtils.ratedVehicles; otherwise they come
			// from the copy of the session vehicle types made in onActivityCreated.
			for (Record vehicle : AppUtils.ratedVehicles) {
				AppUtils.airlineStore.addOption(vehicle);
			}
		} else {
			for (Record vehicle : vehicles) {
				AppUtils.airlineStore.addOption(vehicle);
			}
		}
	}

	private void showShareOptions(final Record vehicleName) {

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_shuttleshare_options);
		dialog.setCanceledOnTouchOutside(false);

		final Spinner adultsSpinner, bagsSpinner, childrenSpinner;

		// The arrays cover 1 to 10 adults, 0 to 10 bags and 0 to 9 children. The adult array
		// starts at 1, hence the a-1 selection below, while bags and children select their count
		// directly; for example, 3 adults, 2 bags and 0 children select indexes 2, 2 and 0.
		final Integer[] adults = new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		final Integer[] bags = new Integer[] { 0,1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		final Integer[] children = new Integer[] { 0,1, 2, 3, 4, 5, 6, 7, 8, 9};

		final ArrayAdapter<Integer> adultAdapter = new ArrayAdapter<Integer>(getActivity(), R.layout.spinner_white_item, adults);
		final ArrayAdapter<Integer> bagsAdapter = new ArrayAdapter<Integer>(getActivity(), R.layout.spinner_white_item, bags);
		final ArrayAdapter<Integer> childrenAdapter = new ArrayAdapter<Integer>(getActivity(), R.layout.spinner_white_item, children);

		dialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		int a = rateInput.getProvider().getNumberOfAdults();
		int c = rateInput.getProvider().getNumberOfChildren();
		int b = rateInput.getProvider().getNumberOfBags();

		adultsSpinner = (Spinner)dialog.findViewById(R.id.spinnerAdults);
		adultsSpinner.setAdapter(adultAdapter);
		adultsSpinner.setSelection(a-1);

		bagsSpinner = (Spinner)dialog.findViewById(R.id.spinnerBags);
		bagsSpinner.setAdapter(bagsAdapter);
		bagsSpinner.setSelection(b);

		childrenSpinner = (Spinner)dialog.findViewById(R.id.spinnerChildren);
		childrenSpinner.setAdapter(childrenAdapter);
		childrenSpinner.setSelection(c);

		Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});

		Button btnSave = (Button)dialog.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("VEHICLE_ID", vehicleName.getName());
				// Each count is the Integer shown in its spinner rather than its position, so the
				// caller receives the actual numbers.
				intent.putExtra("ADULTS", (Integer) adultsSpinner.getSelectedItem());
				intent.putExtra("CHILDREN", (Integer) childrenSpinner.getSelectedItem());
				intent.putExtra("BAGS", (Integer) bagsSpinner.getSelectedItem());
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		});

		dialog.show();
	}

	public void loadShuttleShare() {
		try {
			ShuttleRequest shuttleRequest = appData.getCompanySettings().getRoute();
			// The shuttle/share row appears only when the company route reports a nonzero
			// passenger count; otherwise the second list is left as the layout defines it.
			if (shuttleRequest.getPassengerCount() != 0) {
				shuttleList.setVisibility(View.VISIBLE);

				shareAdapter = new ShuttleOptionAdapter(getActivity(), vehicleId);

				Record shareOption = new Record();
				shareOption.setName("Shuttle/Share");
				shareOption.setCode(shuttleRequest.getServiceType());
				int adults = rateInput.getProvider().getNumberOfAdults();
				int children = rateInput.getProvider().getNumberOfChildren();
				int bags = rateInput.getProvider().getNumberOfBags();

				// Builds a label such as "2 Adults , 1 Child " for 2 adults, 1 child and 0 bags. A
				// zero child or bag count adds nothing, and a count of 1 uses the singular word.
				String info = adults + (adults > 1 ? " Adults " : " Adult ");

				if (children > 0)
					info = info + ", " + children + (children > 1 ? " Children " : " Child ");

				if (bags > 0)
					info = info + ", " + bags + (bags > 1 ? " Bags " : " Bag ");

				shareOption.setLabel(info);

				shareAdapter.addOption(shareOption);
				shuttleList.setAdapter(shareAdapter);
				shuttleList.setOnItemClickListener(shareClickListener);
				shuttleList.setBackgroundColor(getResources().getColor(R.color.very_light_gray));
				shuttleList.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
				shuttleList.setDividerHeight(3);
			}
		} catch (Exception e) {
			// Any exception, such as one from a missing route or a null rate input, is logged and
			// stops the building of the shuttle row.
			AppUtils.logError(e);
		}
	}

	// -------------------------- OVERRIDDEN METHODS  ------------------------

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		RideServiceClient.getInstance();
		appData = SessionManager.getInstance(getActivity());
		vehicles = new ArrayList<Record>();
		vehicles.addAll(appData.getVehicleTypes());

		// attempt to get services info from incoming intent
		vehicleId = getActivity().getIntent().getExtras().getString("VEHICLE_ID");
		try {
			rateInput = (ServiceOption)getActivity().getIntent().getExtras().get("GetRateInput");	
		} catch (Exception e1) {
		}

		try {
			etaItems = (ArrayList<Destination>)getActivity().getIntent().getExtras().get("listVehicleEtaItems");	
		} catch (Exception e1) {
			AppUtils.logError(e1);
		}

		// With typeOfService 1, the empty view (shown when the store has no rows) becomes a retry
		// control that finishes the activity with result code -100.
		if (appData.getCompanySettings().typeOfService == 1) {
			emptyText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					getActivity().setResult(-100);
					getActivity().finish();
				}
			});
			emptyText.setText("Rate not available for this vehicle type.\n\nThe pickup or dropoff location may not be in our service area.\n\nOr, tap this row to retry the rate lookup.");
		}


		// The store must exist before populateVehicleList adds to it, and it replaces any previous
		// store held in AppUtils.
		AppUtils.airlineStore = new AirlineStore(getActivity(), vehicleId, rateInput, etaItems);

		populateVehicleList();
		loadShuttleShare();
		vehicleList.setAdapter(AppUtils.airlineStore);
		vehicleList.setOnItemClickListener(vehicleClickListener);
		vehicleList.setBackgroundColor(getResources().getColor(R.color.list_lightblue_background));
		vehicleList.setDivider(new ColorDrawable(getResources().getColor(R.color.list_lightblue_background)));
		vehicleList.setDividerHeight(20);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = inflater.inflate(R.layout.list_view_2_sections, null);
		// vehicleList uses the platform list id and shows emptyText when its adapter is empty;
		// these views must exist before onActivityCreated, which Android calls after this method.
		vehicleList = (ListView)rootView.findViewById(android.R.id.list);
		shuttleList = (ListView)rootView.findViewById(R.id.lvShuttleShareOptions);
		emptyText = (TextView)rootView.findViewById(R.id.emptyResults);
		vehicleList.setEmptyView(emptyText);

		AppUtils.setupHideKeyboardOnTouch(rootView, getActivity());
		AppUtils.hideRestrictedMenuItems(rootView, getActivity());
		
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public String toString() {
		return "VehicleTypeFragment";
	}

}
