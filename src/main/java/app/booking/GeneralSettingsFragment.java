/*
 * Settings screen where the user edits their profile and picks a sign-in method. onCreate asks the
 * ride service for the profile, and loadListener fills the fields built in onCreateView, so that
 * response must arrive after the view exists. The chosen sign-in method is kept as an int tag on
 * signInMethodText, set by the load callback and the popup's Done button. The Save menu item runs
 * saveSettings, which validates the fields, writes login flags to shared preferences and sends the
 * update; saveListener then stores the remaining preferences and closes the activity.
 */
package app.booking;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.ride.model.ApiResponse;
import app.ride.model.AddressInfo;
import app.ride.model.GeoPoint;
import app.ride.model.LegComponent;
import app.ride.model.PlaceInfo;
import app.ride.model.TripSegment;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

public class GeneralSettingsFragment extends androidx.fragment.app.Fragment {

	/**
	 * Opened in onCreate on the file "PREFS_FILE" plus the app name; both callbacks reopen that
	 * same file.
	 */
	SharedPreferences preferences;
	/**
	 * Made visible while the sign-in popup is open and hidden again by popupDismissListener.
	 */
	View popupMaskView;
    private RideServiceClient requestHelper = null;
    /**
     * Read from SESSION_TOKEN with an empty default; sent as the code or label of both requests
     * and stored as REFERENCE_NUMBER by some sign-in methods.
     */
    private String sessionToken = "";
    
    private View rootView = null;
    private EditText firstNameInput = null;

    private LinearLayout signInMethodLayout = null;
    private LinearLayout signInMethodRow = null;
    private TextView signInMethodText = null;

    private EditText lastNameInput = null;
    private EditText phoneInput = null;
    private EditText altPhoneInput = null;
    private TextView emailText = null;
    /**
     * Stays null until a successful load; saveSettings returns early while it is null.
     */
    private AddressInfo userInfo = null;
    /**
     * Set from CAN_LOGIN_WIHOUT_PIN when loading but never read when saving; the login flags come
     * from the sign-in method tag instead.
     */
    private Switch autoLoginSwitch = null;
    /**
     * Read at save time into both userInfo's active flag and the request's active flag.
     */
    private Switch showRecentLocationsSwitch = null;



    /**
     * Checks run in a fixed order (first, last, phone, email) and stop at the first empty one, so
     * only one dialog appears per save. altPhone is accepted but never checked, so an empty
     * alternate phone passes. The caller trims every value, so a field holding only spaces counts
     * as empty.
     */
    private boolean validateInputs(String first, String last, String phone, String altPhone, String email) {
		
		if (first.length() == 0) {	
			
		   	 AppUtils.showMessageDialog(getActivity(), "Settings"
		   			 ,getString(R.string.enter_first_name)
		   			 ,null
		   	 );
		   	return false;
		}
		
		
		if (last.length() == 0) {	
			
		   	 AppUtils.showMessageDialog(getActivity(), "Settings"
		   			 ,getString(R.string.enter_last_name)
		   			 ,null
		   	 );
		   	return false;
		}
		
		
		if (phone.length() == 0) {	
			
		   	 AppUtils.showMessageDialog(getActivity(), "Settings"
		   			 ,getString(R.string.enter_phone_number)
		   			 ,null
		   	 );
		   	return false;
		}
		
		
		if (email.length() == 0) {	
			
		   	 AppUtils.showMessageDialog(getActivity(), "Settings"
		   			 ,getString(R.string.enter_email)
		   			 ,null
		   	 );
		   	return false;
		}
		
		return true;
	}
	

	private void saveSettings(){
		
		// Trimming here is what makes whitespace-only input fail validation.
		String first = firstNameInput.getText().toString().trim();
		String last = lastNameInput.getText().toString().trim();
		String phone = phoneInput.getText().toString().trim();
		// The email comes from a TextView that only the load callback fills.
		String email = emailText.getText().toString().trim();
		String altPhone = altPhoneInput.getText().toString().trim();

		
		if (!validateInputs(first, last, phone, altPhone, email)) {return;}

        // Validation runs first, so missing-field dialogs can appear before the profile has
        // loaded; after that, a null userInfo ends the save with no message.
        if (userInfo == null || signInMethodText.getTag() == null) {return;}
        // 0 = email and password, 1 = automatic, 2 and 3 = biometric login
        int signInMethod = (int) signInMethodText.getTag();
        // The tag holds the chosen sign-in method as an int and is only set by the load callback
        // or the popup's Done button; until one of them runs it is null and nothing is saved.
        // Methods 2 and 3 are treated alike, and any other value leaves the stored login flags and
        // AppUtils.canLoginWithoutPin unchanged.
        switch (signInMethod) {
            case 2:
            case 3:
                // Each flag uses its own edit and apply; the key spelling CAN_LOGIN_WIHOUT_PIN
                // must match the reads in loadListener and saveListener.
                preferences.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", true).apply();
                preferences.edit().putBoolean("CAN_LOGIN_WITH_BIOMETRY", true).apply();
                // AppUtils.canLoginWithoutPin is set here because it is sent as the
                // can-login-without-PIN flag on userInfo below; the switch must run before those
                // setters.
                AppUtils.canLoginWithoutPin = true;
                // Methods 1 to 3 store the session token as REFERENCE_NUMBER; method 0 removes it.
                preferences.edit().putString("REFERENCE_NUMBER", sessionToken).apply();
                break;
            case 1:
                preferences.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", true).apply();
                preferences.edit().putBoolean("CAN_LOGIN_WITH_BIOMETRY", false).apply();
                AppUtils.canLoginWithoutPin = true;
                preferences.edit().putString("REFERENCE_NUMBER", sessionToken).apply();
                break;
            case 0:
                preferences.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", false).apply();
                preferences.edit().putBoolean("CAN_LOGIN_WITH_BIOMETRY", false).apply();
                AppUtils.canLoginWithoutPin = false;
                preferences.edit().remove("REFERENCE_NUMBER").apply();
                break;
        }

        // The phone goes in the user phone number and the alternate phone in the device phone
        // number. loadListener reads the same fields back, so both places must change together.
        userInfo.setFirstName(first);
        userInfo.setLastName(last);
        userInfo.setEmailAddress(email);
        userInfo.setUserPhoneNumber(phone);
        userInfo.setDevicePhoneNumber(altPhone);
        userInfo.setCanLoginWithoutPin(AppUtils.canLoginWithoutPin);
        // The same switch value is also set on the request, so both carry one setting.
        userInfo.setActive(showRecentLocationsSwitch.isChecked());

		
		// Wraps the updated userInfo as the request's leg, with the session token as label and the
		// app version name as destination; the origin string is the same constant onCreate sends
		// as the PlaceInfo name.
		TripSegment request = new TripSegment();
		request.setOrigin("2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E");
		request.setLabel(sessionToken);
		request.setLeg(userInfo);
		request.setDestination(AppUtils.getAppVersionName(this.getActivity()));
		request.setActive(showRecentLocationsSwitch.isChecked());
		
		// The update runs asynchronously and its result goes to saveListener, which persists the
		// sign-in method only on success.
		this.requestHelper.updateUserInfo(getActivity(), this.saveListener, request, true);
		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	    setHasOptionsMenu(true);
		getActivity().setTitle(getString(R.string.info_general));		
		
		requestHelper = RideServiceClient.getInstance();

		preferences = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0);
		sessionToken = preferences.getString("SESSION_TOKEN", "");


		PlaceInfo request = new PlaceInfo();
		request.setName("2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E");
		request.setCode(sessionToken);
		// A coordinate is attached only when a last location exists; any exception is logged and
		// the request is still sent without it.
		try{if (AppUtils.lastLocation != null)
		{request.coordinate = new GeoPoint(AppUtils.lastLocation.latitude, AppUtils.lastLocation.longitude);}}
        catch (Exception ex){AppUtils.logError(ex);};

		// The response arrives in loadListener, which sets userInfo and the sign-in method tag.
		requestHelper.getUserInfo(this.getActivity(), this.loadListener, request, true);

	}

	/**
	 * Shows the sign-in method chooser over a visible mask view and writes the choice back into
	 * the tag and text of signInMethodText when Done is pressed. Does nothing until the tag has
	 * been set.
	 */
	public void showSignInMethodPopup(final View anchorView) {
		// A new popup and new listeners are built on every call, so each opening starts from the
		// current tag.
		View popup = getLayoutInflater().inflate(R.layout.signin_method_popup, null);
		final PopupWindow popupWindow = new PopupWindow(popup, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		final TextView resNumberText = (TextView) popup.findViewById(R.id.tvConfirmationResNumber);
		final RadioButton emailAndPasswordRadio = (RadioButton) popup.findViewById(R.id.rbEmailAndPassword);
		final RadioButton automaticRadio = (RadioButton) popup.findViewById(R.id.rbAutomatic);
		Button doneButton = (Button) popup.findViewById(R.id.btnPopupDone);
		LinearLayout biometricsIdLayout = (LinearLayout) popup.findViewById(R.id.llBiometricsId);
		final RadioButton biometricsRadio = (RadioButton) popup.findViewById(R.id.rbBiometricsId);
		LinearLayout automaticLayout = (LinearLayout) popup.findViewById(R.id.llAutomatic);
		LinearLayout emailPasswordLayout = (LinearLayout) popup .findViewById(R.id.llEmailAddressAndPassword);

		// Each row layout forwards its click to its radio button, so tapping anywhere on a row
		// selects it.
		automaticLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				automaticRadio.performClick();
			}
		});

		emailPasswordLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emailAndPasswordRadio.performClick();
			}
		});

		biometricsIdLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				biometricsRadio.performClick();
			}
		});

		// The radio buttons are kept exclusive by hand: each click checks itself and unchecks the
		// other two.
		emailAndPasswordRadio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emailAndPasswordRadio.setChecked(true);
				automaticRadio.setChecked(false);
				biometricsRadio.setChecked(false);
			}
		});

		automaticRadio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emailAndPasswordRadio.setChecked(false);
				automaticRadio.setChecked(true);
				biometricsRadio.setChecked(false);
			}
		});

		biometricsRadio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emailAndPasswordRadio.setChecked(false);
				automaticRadio.setChecked(false);
				biometricsRadio.setChecked(true);
			}
		});

		if (signInMethodText.getTag() == null) {return;}
		int signInMethod = (int) signInMethodText.getTag();
		// Only 0, 1 and 2 preselect a button; with a tag of 3 none is checked, and if Done is
		// pressed with none checked the tag stays 3.
		switch (signInMethod) {
			case 0:
				emailAndPasswordRadio.performClick();
				break;
			case 1:
				automaticRadio.performClick();
				break;
			case 2:
				biometricsRadio.performClick();
				break;
		}

		// The biometric row is only made visible here, when the device reports a fingerprint
		// sensor or biometrics.
		if (AppUtils.hasFingerprint(getActivity()) || AppUtils.checkBiometrics(getActivity())) {
            biometricsIdLayout.setVisibility(View.VISIBLE);
        }

        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the checked button to 1, 2 or 0, the values saveSettings turns into login
                // flags; automatic is tested first.
                if (automaticRadio.isChecked()) {
                    signInMethodText.setTag(1);
                } else if (biometricsRadio.isChecked()) {
                    signInMethodText.setTag(2);
                } else if (emailAndPasswordRadio.isChecked()) {
                    signInMethodText.setTag(0);
                }
                // Uses the same name lookup as the load callback, so the label always follows the
                // tag.
                signInMethodText.setText(AppUtils.AuthMethodNames.getAuthMethodName((int)signInMethodText.getTag()));
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);

        // Calculate location of the anchor view on screen
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);

        // Display the popup in the center
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, getActivity().getWindow().getAttributes().height / 2);
        // The mask shown next is hidden by this listener however the popup closes, Done included.
        popupWindow.setOnDismissListener(popupDismissListener);
        popupMaskView.setVisibility(View.VISIBLE);
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// save_menu supplies menu_save, which onOptionsItemSelected routes to saveSettings.
		inflater.inflate(R.menu.save_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);		
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

    	super.onActivityCreated(savedInstanceState);
    	// Pan mode keeps the focused field visible by shifting the window instead of resizing it.
    	getActivity().getWindow().setSoftInputMode
    	(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    	rootView= (View) inflater.inflate(R.layout.general_settings, null);
    	firstNameInput = (EditText)rootView.findViewById(R.id.etFirstNameInfo);
        signInMethodLayout = (LinearLayout)rootView.findViewById(R.id.llSignInMethod);
        signInMethodRow = (LinearLayout)rootView.findViewById(R.id.llSignInMethod1);
        signInMethodRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showSignInMethodPopup(signInMethodLayout);
            }
        });
        signInMethodLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                signInMethodRow.performClick();
            }
        });
        signInMethodText = (TextView)rootView.findViewById(R.id.tvSignInMethod);
        signInMethodText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                signInMethodRow.performClick();
            }
        });

        lastNameInput = (EditText)rootView.findViewById(R.id.etLastNameInfo);
    	phoneInput = (EditText)rootView.findViewById(R.id.etPhoneInfo);
    	emailText = (TextView)rootView.findViewById(R.id.tvEmailUserInfo);
        emailText.setEnabled(true);
        emailText.setTextColor(Color.parseColor("#646464"));
        popupMaskView = rootView.findViewById(R.id.vPopupMask);
    	altPhoneInput = (EditText)rootView.findViewById(R.id.etAltPhoneInfo);
        autoLoginSwitch = (Switch)rootView.findViewById(R.id.switchAutoLogin);
        showRecentLocationsSwitch = (Switch)rootView.findViewById(R.id.switchShowRecentLocations);
        RelativeLayout automaticLoginLayout = (RelativeLayout)rootView.findViewById(R.id.rlAutomaticLogin);
        RelativeLayout showResentLocationsLayout = (RelativeLayout)rootView.findViewById(R.id.rlShowRecentLocations);
        AppUtils.setupHideKeyboardOnTouch(rootView, getActivity());
        AppUtils.hideRestrictedMenuItems(rootView, getActivity());

        // Lets a long email address scroll inside its TextView.
        emailText.setMovementMethod(new ScrollingMovementMethod());

        return rootView;
    }
    
	@Override
	public String toString() {

		return "GeneralSettingsFragment";
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only menu_save is handled here; every other item goes to the superclass.
		switch (item.getItemId()) {
		
			case R.id.menu_save:
				this.saveSettings();
				return true;	
			
				
			default:
				return super.onOptionsItemSelected(item);
		
		
		}
	}
    private PopupWindow.OnDismissListener popupDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            popupMaskView.setVisibility(View.GONE);
        }
    };
    /**
     * Only a LegComponent result with status 999 fills the form; any other successful result
     * leaves userInfo null, which blocks saving. The sign-in method comes from the stored
     * SIGN_IN_METHOD, not from the server.
     */
    private RideServiceClient.ResultCallback loadListener = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse result) {

            if (result.getStatusCode() == 999) {

                if (result instanceof LegComponent) {
                    // The local name hides the field, so the field is assigned through
                    // GeneralSettingsFragment.this on the next line.
                    LegComponent userInfo = (LegComponent) result;
                    GeneralSettingsFragment.this.userInfo = userInfo.getLeg();
                    firstNameInput.setText(userInfo.getLeg().getFirstName());
                    lastNameInput.setText(userInfo.getLeg().getLastName());
                    phoneInput.setText(userInfo.getLeg().getUserPhoneNumber());
                    altPhoneInput.setText(userInfo.getLeg().getDevicePhoneNumber());
                    emailText.setText(userInfo.getLeg().getEmailAddress());

                    // Reopens the same preference file as the preferences field.
                    SharedPreferences preferences = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0);
                    boolean canLoginWithoutPin = preferences.getBoolean("CAN_LOGIN_WIHOUT_PIN", false);
                    boolean showRecentLocations = preferences.getBoolean("SHOW_RECENT_LOCATIONS", false);
                    // Defaults to 0 (email and password) when no method has ever been saved.
                    int signInMethod = preferences.getInt("SIGN_IN_METHOD", 0);
                    signInMethodText.setText(AppUtils.AuthMethodNames.getAuthMethodName(signInMethod));
                    // Setting the tag here is what lets saveSettings and the popup proceed, since
                    // both return early while it is null.
                    signInMethodText.setTag(signInMethod);
                    if (canLoginWithoutPin) {
                        autoLoginSwitch.setChecked(true);
                    } else {
                        autoLoginSwitch.setChecked(false);
                    }
                    if (showRecentLocations) {
                        showRecentLocationsSwitch.setChecked(true);
                    } else {
                        showRecentLocationsSwitch.setChecked(false);
                    }
                }

            } else {

                // Shows the server's message when it is not blank, otherwise a generic error.
                if (result.getMessage() != null && result.getMessage().trim().length() != 0) {

                    AppUtils.showMessageDialog(
                            getActivity(),
                            "Settings"
                            , result.getMessage()
                            , null
                    );

                } else {

                    AppUtils.showMessageDialog(
                            getActivity(),
                            "Settings"
                            , "An error occured"
                            , null
                    );

                }

            }
        }
    };
    /**
     * Runs after the update request; a 999 status stores the remaining preferences, and both
     * branches close the activity once the dialog is dismissed.
     */
    private RideServiceClient.ResultCallback saveListener = new RideServiceClient.ResultCallback() {
	    	@Override
	    	public void onResult(ApiResponse result) {
	    		
	    		if(result.getStatusCode() == 999){
	
                    SessionManager sessionManager = SessionManager.getInstance(getActivity());
                    SharedPreferences preferences = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0);
                    // These values are read from SessionManager's user, not from userInfo or the
                    // switches, so the stored flags follow whatever SessionManager holds.
                    AppUtils.canLoginWithoutPin = sessionManager.getUser().getCanLoginWithoutPin();
                    boolean showRecentLocations = sessionManager.getUser().getShowRecentLocations();
                    preferences.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", AppUtils.canLoginWithoutPin).apply();
                    preferences.edit().putBoolean("SHOW_RECENT_LOCATIONS", showRecentLocations).apply();

                    // SIGN_IN_METHOD is written only after a successful save; loadListener reads
                    // it back the next time the screen opens.
                    preferences.edit().putInt("SIGN_IN_METHOD", (int)signInMethodText.getTag()).apply();

					AppUtils.showMessageDialog(
			   	             getActivity(),
			   				 "Settings"
			   				 ,"Settings successfully saved."
			   				 ,new DialogInterface.OnClickListener() {
			   	                     public void onClick(DialogInterface dialog, int which) {
			   	                    	 getActivity().finish();
			   	                    }
			   	             });     	

	    		}else{
	    			
					// On failure the login flags and REFERENCE_NUMBER that saveSettings already
					// wrote remain in preferences.
					AppUtils.showMessageDialog(
			   	             getActivity(),
			   				 "Settings"
			   				 ,"Settings did not save."
			   				 ,new DialogInterface.OnClickListener() {
			   	                     public void onClick(DialogInterface dialog, int which) {
			   	                    	 getActivity().finish();
			   	                    }
			   	             });   	    			
	    			
	    		}
	    	}
	    };
	}
