/*
 * Builds a form with one row per field from the stored driver list, lets the user type values or
 * pick them, and returns the collected values to the calling activity on save. onCreateView
 * creates the empty lists and registers resultCallback with the host ProviderRideFieldActivity.
 * onActivityCreated then loads the settings, session token and intent extras, sorts the fields and
 * calls buildFieldViews. A row with a nonzero rating count becomes a read-only pick row, filled
 * either from ProviderRideFieldListActivity through resultCallback or from a spinner that
 * pickCallback fills. Other rows are editable text. On the save menu item, collectValues rebuilds
 * savedValues, validateInputs checks them, and only a passing result is returned with RESULT_OK
 * under "prfList".
 */
package app.booking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ride.model.ApiResponse;
import app.ride.model.Booking;
import app.ride.model.ChargesComponent;
import app.ride.model.Driver;
import app.ride.model.ExtraItem;
import app.ride.model.KeyValue;

import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.ProviderRideFieldListActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProviderRideFieldFragment extends Fragment {

	private RideServiceClient client = null;
	private String sessionToken = null;
	private View rootView = null;
	private SessionManager store = null;
	/**
	 * Field definitions read from the session store. Each Driver stands for one form row, keyed by
	 * getDriverId and ordered by getYearsExperience.
	 */
	private ArrayList<Driver> fieldList = null;
	private LinearLayout fieldContainer = null;
	private Spinner spinner = null;
	private ArrayAdapter<String> spinnerAdapter = null;
	/**
	 * Value views of pick rows, each tagged with its field id. collectValues reads them after the
	 * editable fields.
	 */
	private ArrayList<TextView> tagTextViews = null;
	/**
	 * Editable value views of free-text rows, each tagged with its field id.
	 */
	private ArrayList<EditText> editTexts = null;
	/**
	 * Field values as code/name pairs. The "prfList" extra seeds it to prefill rows, and
	 * collectValues rebuilds it before validation and return.
	 */
	private ArrayList<ExtraItem> savedValues = null;
	private ArrayList<View> allViews = null;
	private ArrayList<KeyValue> pickList = null;
	/**
	 * Row whose click started a pick-list fetch. The spinner listener matches its tag to decide
	 * which value view receives the chosen item.
	 */
	private View lastClickedView = null;

	private boolean viewOnly = false;
	private boolean fromBookRide = false;
	/**
	 * Company settings. A getDiscountAmount of 0 or 1 decides whether icons are shown and whether
	 * text fields are locked.
	 */
	private Booking accessPolicy = null;

	public ProviderRideFieldFragment() {
	}

	@Override
	public String toString() {
		return "ProviderRideFieldFragment";
	}

	/**
	 * Runs two passes over the fields and stops at the first failure with a dialog. First, a field
	 * with getAvailable true needs a non-empty value; then a field with a non-empty
	 * getVehicleModel needs a value matching it as a regular expression. Fields with no matching
	 * savedValues entry are not checked.
	 */
	private boolean validateInputs(){
		for (Driver driver: fieldList) {
			if(driver.getAvailable()){
				String key = driver.getDriverId();
				for(ExtraItem item : savedValues){
					if(item.getCode() == key){
						if(item.getName().equals("")){
							AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
									.toString(), "Please fill in a value for "
									+ driver.getFirstName(), null);
							return false;
						}
					}
				}
			}
		}
		// String.matches must cover the whole value. For example, with the pattern [0-9]+, "12"
		// passes and "12a" fails.
		for (Driver driver1: fieldList) {
			if(driver1.getVehicleModel() != null && !driver1.getVehicleModel().isEmpty()){
				String key = driver1.getDriverId();
				for(ExtraItem item : savedValues){
					if(item.getCode() == key){
						if(!(item.getName().matches(driver1.getVehicleModel()))){
							// The dialog shows getVehiclePlate as its text. If that throws
							// NullPointerException, a generic format message naming the field is
							// shown instead.
							try {
								AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
										.toString(), driver1.getVehiclePlate(), null);
							} catch (NullPointerException e) {
								AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
										.toString(), "Format of "
										+ driver1.getFirstName() +" is not valid", null);
							}
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Appends one horizontal row per field to fieldContainer, in fieldList order. Each row carries
	 * the field id as its tag and getYearsExperience as its view id, which rowClickListener uses
	 * to find the field again. Value views go into allViews and into either tagTextViews or
	 * editTexts. A second call would add every row and view again.
	 */
	private void buildFieldViews() {

		for (final Driver driver : fieldList) {

			final String pattern = driver.getVehicleModel();

			// A nonzero rating count marks a pick row. Its value is a non-editable TextView filled
			// from another screen or the spinner, and the whole row reacts to clicks.
			if(driver.getRatingCount() != 0 ){
				LayoutParams lpwwp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				lpwwp.setMargins(0, 1, 0 ,0);
				LinearLayout llMid = new LinearLayout(getActivity());
				llMid.setLayoutParams(lpwwp);
				llMid.setBackgroundResource(R.drawable.white_background);
				llMid.setOrientation(LinearLayout.HORIZONTAL);
				llMid.setBaselineAligned(true);
				llMid.setTag(driver.getDriverId());
				llMid.setId(driver.getYearsExperience());

				llMid.setOnClickListener(rowClickListener);

				LayoutParams lpwwp3 = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				lpwwp3.weight = 1f;
				lpwwp3.topMargin = 1;

				final LinearLayout innerLayout = new LinearLayout(getActivity());
				innerLayout.setLayoutParams(lpwwp3);
				innerLayout.setBackgroundResource(R.drawable.white_background);
				innerLayout.setOrientation(LinearLayout.VERTICAL);

				LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(16, 4, 16, 2);

				TextView textView = new TextView(getActivity());
				
				// Required fields get a red caption.
				if(driver.getAvailable()){
					textView.setTextColor(getResources().getColor(R.color.red));
				}
				
				textView.setLayoutParams(lp);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setText(driver.getFirstName());
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
						R.dimen.text_size_larger));
				textView.setPadding(0, 0, 0, 15);
				textView.setTypeface(null, Typeface.BOLD);

				innerLayout.addView(textView);

				LayoutParams lp2 = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				lp2.setMargins(16, 4, 16, 2);

				final TextView editText = new TextView(getActivity());
				editText.setLayoutParams(lp2);
				editText.setGravity(Gravity.CENTER_VERTICAL);
				editText.setTextColor(Color.parseColor("#003366"));
				editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
							R.dimen.text_size_location_data));
				editText.setPadding(20, 0, 0, 12);
				editText.setTypeface(null, Typeface.BOLD);
				editText.setHint("optional");
				editText.setTag(driver.getDriverId());
				if(driver.getAvailable()){
					editText.setHint("required");
				}
				// Prefill order: the field's license number first, then any savedValues entry with
				// the same code overrides it, with the last match winning.
				if(driver.getLicenseNumber() != "" && (driver.getLicenseNumber() != null)){
					editText.setText(driver.getLicenseNumber());
				}
				for(ExtraItem obj: savedValues ){
					try {
						// An entry with a null code throws here, and the catch skips it.
						if( (obj.getCode().equals(driver.getDriverId())) && (obj.getName() != null) ){
							editText.setText(obj.getName());
						}
					} catch (NullPointerException e) {
						//The data passed in is null
					}
				}
				allViews.add(editText);
				tagTextViews.add(editText);
				innerLayout.addView(editText);
				llMid.addView(innerLayout);

				LayoutParams lp22 = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp22.gravity = Gravity.CENTER_VERTICAL;
				lp22.weight = 0;
				lp22.rightMargin = 23;

				final ImageView clearText = new ImageView(getActivity());
				clearText.setLayoutParams(lp22);
				clearText.setImageResource(R.drawable.arrow);
				clearText.setBaselineAlignBottom(true);

				// The arrow icon is added only in view-only mode with a discount amount of 0. If
				// reading the policy throws, the icon is added anyway.
				try {
					if(viewOnly && accessPolicy.getDiscountAmount() == 0 ){
						llMid.addView(clearText);
					}
				} catch (Exception e) {
					llMid.addView(clearText);
				}

				fieldContainer.addView(llMid);
			}else{
				LayoutParams lpwwp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				lpwwp.setMargins(0, 1, 0 ,0);
				LinearLayout llMid = new LinearLayout(getActivity());
				llMid.setLayoutParams(lpwwp);
				llMid.setBackgroundResource(R.drawable.white_background);
				llMid.setOrientation(LinearLayout.HORIZONTAL);
				llMid.setBaselineAligned(true);
				llMid.setTag(driver.getDriverId());
				llMid.setId(driver.getYearsExperience());

				LayoutParams lpwwp3 = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				lpwwp3.weight = 1f;
				lpwwp3.topMargin = 1;

				final LinearLayout innerLayout = new LinearLayout(getActivity());
				innerLayout.setLayoutParams(lpwwp3);
				innerLayout.setBackgroundResource(R.drawable.white_background);
				innerLayout.setOrientation(LinearLayout.VERTICAL);

				LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(16, 4, 16, 2);

				TextView textView = new TextView(getActivity());
				
				if(driver.getAvailable()){
					textView.setTextColor(getResources().getColor(R.color.red));
				}
				
				textView.setLayoutParams(lp);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setText(driver.getFirstName());
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));
				textView.setTypeface(null, Typeface.BOLD);

				innerLayout.addView(textView);

				LayoutParams lp2 = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				lp2.setMargins(16, 4, 16, 2);

				final EditText editText = new EditText(getActivity());
				editText.setLayoutParams(lp2);
				editText.setGravity(Gravity.CENTER_VERTICAL);
				editText.setTextColor(Color.parseColor("#003366"));
				editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_location_data));
				editText.setTypeface(null, Typeface.BOLD);
				editText.setHint("optional");
				editText.setTag(driver.getDriverId());
				editText.setBackgroundColor(Color.TRANSPARENT);
				// Locking applies only when the form was not opened from booking. Either view-only
				// mode or a discount amount of 1 disables the field.
				if(!fromBookRide){
					if(viewOnly){
						editText.setEnabled(false);
						editText.setFocusable(false);
					}
					if(accessPolicy.getDiscountAmount() == 1){
						editText.setEnabled(false);
						editText.setFocusable(false);
					}
				}
				// Live format hint: the text turns red when it does not fully match the field's
				// pattern and returns to the normal colour otherwise.
				if(pattern != null){
					editText.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							if(editText.getText().toString() != "" && !editText.getText().toString().matches(pattern)){
								editText.setTextColor(getResources().getColor(R.color.red));
							}else{
								editText.setTextColor(Color.parseColor("#003366"));
							}

						}
					});
				}
				if(driver.getAvailable()){
					editText.setHint("required");
				}
				if(driver.getLicenseNumber() != "" && (driver.getLicenseNumber() != null)){
					editText.setText(driver.getLicenseNumber());
				}
				for(ExtraItem obj: savedValues ){
					try {
						if( (obj.getCode().equals(driver.getDriverId())) && (obj.getName() != null) ){
							editText.setText(obj.getName());
						}
					} catch (NullPointerException e) {
						//The data passed in is null
					}
				}
				allViews.add(editText);
				editTexts.add(editText);
				innerLayout.addView(editText);
				llMid.addView(innerLayout);

				LayoutParams lp22 = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp22.gravity = Gravity.CENTER_VERTICAL;
				lp22.weight = 0;
				lp22.rightMargin = 23;

				final ImageView clearText = new ImageView(getActivity());
				clearText.setLayoutParams(lp22);
				clearText.setImageResource(R.drawable.x_icon);
				// The clear icon starts hidden and shows only if prefill left text in the field.
				// The watcher below keeps it in step after that.
				clearText.setVisibility(View.GONE);
				if(editText.getText().length() != 0 ){
					clearText.setVisibility(View.VISIBLE);
				}
				clearText.setBaselineAlignBottom(true);
				clearText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editText.setText("");
					}
				});
				
				// The clear icon is attached only when the form is editable and the discount
				// amount is 0. The watcher still toggles its visibility either way.
				if(!viewOnly && accessPolicy.getDiscountAmount() == 0){
					llMid.addView(clearText);
				}

				editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

						clearText.setVisibility(View.VISIBLE);
						if(editText.getText().length() == 0){
							clearText.setVisibility(View.GONE);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
				fieldContainer.addView(llMid);
			}
		}
	}
	
	/**
	 * Replaces savedValues with the current text of every value view: free-text fields first, then
	 * pick fields, each with code set to the view tag and name set to its text. It also empties
	 * pickList. It must run before validateInputs, which reads only savedValues.
	 */
	private void collectValues(){
		savedValues.clear();
		pickList.clear();
		ExtraItem item = null;
		for (EditText obj : editTexts) {
			item = new ExtraItem();
			item.setCode(obj.getTag().toString());
			item.setName(obj.getText().toString());
			savedValues.add(item);
		}
		for (TextView obj : tagTextViews) {
			item = new ExtraItem();
			item.setCode(obj.getTag().toString());
			item.setName(obj.getText().toString());
			savedValues.add(item);
		}
	}

	private View.OnClickListener rowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = null;

			// Row ids come from getYearsExperience() and the list is sorted by that value in onActivityCreated,
			// so this lookup assumes those values run 1, 2, 3... in list order. An id of 0 gives
			// index -1 and throws.
			Driver driver =	fieldList.get(v.getId()-1);
			String tagName = driver.getDriverId();
			int displayType = driver.getTripCount();
			// getTripCount chooses how the value is picked. 0 and 1 open
			// ProviderRideFieldListActivity for a result with request code 1357, and only 0 passes
			// a caption for its title. 2 fetches the pick list here and shows it in the spinner
			// through pickCallback. Any other value does nothing.
			switch (displayType) {
			case 0:
				i = new Intent(getActivity(), ProviderRideFieldListActivity.class);
				i.putExtra("display_type", driver.getTripCount());
				i.putExtra("tag_name", driver.getDriverId());
				i.putExtra("caption", driver.getFirstName());
				getActivity().startActivityForResult(i, 1357);

				break;
			case 1:
				i = new Intent(getActivity(), ProviderRideFieldListActivity.class);
				i.putExtra("display_type", driver.getTripCount());
				i.putExtra("tag_name", driver.getDriverId());
				getActivity().startActivityForResult(i, 1357);

				break;
			case 2:
				client.fetchUserRideFieldPickList(getActivity(), pickCallback, "YOUR_CLIENT_KEY" ,
						sessionToken, tagName);
				// Remembered so that the spinner listener in pickCallback knows which row to fill.
				lastClickedView = v;

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Loads the session token, company settings and field list, and applies the intent extras
	 * before building rows, because prefill, locking and icons depend on them.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		SharedPreferences sp = getActivity().getSharedPreferences(
				"PREFS_FILE" +  getString(R.string.app_name),
				Context.MODE_PRIVATE);
		client = RideServiceClient.getInstance();
		store = SessionManager.getInstance(getActivity());
		accessPolicy = store.getCompanySettings();

		sessionToken = sp.getString("SESSION_TOKEN", "");
		setHasOptionsMenu(true);

		fieldList = store.getDrivers();	

		// A missing extras bundle or title extra leaves the activity title unchanged.
		try {
			String title = getActivity().getIntent().getExtras().get("title").toString();
			getActivity().setTitle(title);
		} catch (NullPointerException e) {
		}
		
		Bundle bundle = getActivity().getIntent().getExtras();
		if(getActivity().getIntent().hasExtra("prfList")){
			savedValues = (ArrayList<ExtraItem>) bundle.getSerializable("prfList");
			
		}

		if(getActivity().getIntent().hasExtra("prfPickList")){
			pickList = (ArrayList<KeyValue>) bundle.getSerializable("prfPickList");
		}
		if(getActivity().getIntent().hasExtra("isOnlyViewRide")){
			viewOnly = (Boolean) bundle.getSerializable("isOnlyViewRide");
		}
		if(getActivity().getIntent().hasExtra("isFromBookRide")){
			fromBookRide = (Boolean) bundle.getSerializable("isFromBookRide");
		}

		// Ascending by getYearsExperience; for example, values 3, 1, 2 produce rows in the order
		// 1, 2, 3.
		Collections.sort(fieldList, new Comparator<Driver>() {


			@Override
			public int compare(Driver first, Driver second) {
				return Double.compare(first.getYearsExperience(),
						second.getYearsExperience());
			}
		});
		buildFieldViews();
	}

	/**
	 * resultCallback is registered with the host activity in onCreateView; this override only
	 * delegates.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.save_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Casts the host to ProviderRideFieldActivity, so hosting this fragment in any other activity
	 * throws ClassCastException.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ProviderRideFieldActivity)getActivity()).setResultCallback(resultCallback);		
		((ProviderRideFieldActivity)getActivity()).setResultCallback(resultCallback);
		//get layout for this view
		rootView = inflater.inflate(
				R.layout.provider_fields_layout, null);
		fieldContainer = (LinearLayout)rootView.findViewById(R.id.llPFMain);
		spinner = (Spinner)rootView.findViewById(R.id.spinner1);
		// All lists are created here, so they exist before onActivityCreated fills them. Extras that replace
		// savedValues or pickList swap these instances.
		savedValues = new ArrayList<>();
		allViews = new ArrayList<View>();
		pickList = new ArrayList<>();
		tagTextViews = new ArrayList<>();
		editTexts = new ArrayList<>();
		// Starts as an untagged view rather than null, so the spinner listener matches no row
		// until a pick row is clicked.
		lastClickedView = new View(getActivity());
		// This placeholder Booking is replaced in onActivityCreated by the stored policy.
		accessPolicy = new Booking();

		return rootView;
	}

	/**
	 * Handles the pick-list response for a display-type-2 row. It rebuilds pickList from the
	 * response, shows the values sorted in the spinner and opens the spinner at once. Status 999
	 * with a ChargesComponent adds its charges; status 999 with another response type adds one
	 * empty KeyValue; any other status leaves the list empty.
	 */
	private RideServiceClient.ResultCallback pickCallback = new RideServiceClient.ResultCallback() {
		@Override
		public void onResult(ApiResponse response) {
			ArrayList<String> displayItems = new ArrayList<>();

			if(pickList != null){
				pickList.clear();
			}

			// The fragment may be detached by the time the response arrives, so it stops before
			// touching any views.
			if(getActivity() == null){
				return;
			}

			if(pickList == null){
				pickList = new ArrayList<>();
			}

			if(response.getStatusCode() == 999){
				if(response instanceof ChargesComponent){
					ChargesComponent picks = (ChargesComponent) response;
					if (picks.getCharges().size() > 0) {
						pickList.addAll(picks.getCharges());
					}
				}else{
					KeyValue item = new KeyValue();
					pickList.add(item);
				}
			}
			for (KeyValue item : pickList) {
				displayItems.add(item.getValue());
			}
			Collections.sort(displayItems);
			spinnerAdapter = new ArrayAdapter<String>(getActivity(), 
					android.R.layout.simple_spinner_dropdown_item, displayItems);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(spinnerAdapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// A selection writes the chosen spinner item into the pick view tagged like
					// the clicked row.
					if(lastClickedView != null){
						for (EditText editText : editTexts) {
							if(editText.getTag().equals(lastClickedView.getTag())){
								editText.setText("here");
							}
						}
						for (TextView textView : tagTextViews) {
							if(textView.getTag().equals(lastClickedView.getTag())){
								textView.setText((String) spinner.getSelectedItem());
							}
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			spinner.performClick();
		}
	};

	/**
	 * Receives the value chosen in the list screen and writes it into the pick view whose tag
	 * equals the returned "tag_name", restoring the normal text colour. A cancelled result or a
	 * missing tag changes nothing. If the comparison throws, a dialog reports that the value was
	 * not saved.
	 */
	private ProviderRideFieldActivity.ResultCallback resultCallback = new ProviderRideFieldActivity.ResultCallback() {
		@Override
		public void onResult(int requestCode, int resultCode, Intent data) {
			if (resultCode == Activity.RESULT_OK) {
				String tagName = data.getStringExtra("tag_name");
				if(tagName != null){
					for (TextView textView : tagTextViews) {
						try {
							if(textView.getTag().equals(tagName)){
								textView.setText(data.getStringExtra("value"));
								textView.setTextColor(Color.parseColor("#003366"));
							}
						} catch (NullPointerException e) {
							AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
									.toString(), "Value was not saved", null);
						}
					}
				}				
			}
		}
	};

	/**
	 * Save collects and validates the values. Only on success does it return savedValues as
	 * "prfList" with RESULT_OK and finish. On failure the dialog from validateInputs is shown and
	 * the screen stays open.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_save) {

			collectValues();
			boolean isValidate = validateInputs();
			
			if(isValidate){
				Bundle bundle = new Bundle();
				bundle.putSerializable("prfList", savedValues);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
