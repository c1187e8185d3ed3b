package app.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.config.AppConstants;
import app.config.PaymentTypeLookup;
import app.ride.model.AccountInfo;
import app.ride.model.EntityRequest;
import app.ride.model.ApiResponse;
import app.ride.model.LocationRequest2;
import app.ride.model.PageLayout;
import app.ride.model.PinRequest;
import app.ride.model.RouteInfo;
import app.ride.model.ServiceOptions;
import app.ride.model.SessionRequest;
import app.ride.model.Trip;
import app.ride.model.Trip2;
import app.ride.model.TripSegment;
import app.ride.model.Vehicle;

import com.google.gson.Gson;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.FindACarActivity;
import com.tornelix.gw.activity.ResetPasswordActivity;
import com.tornelix.gw.activity.TermsAndConditionsActivity;
import com.tornelix.gw.components.ClearableEditText;
import com.tornelix.gw.structs.Attachment;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

import java.util.ArrayList;
import java.util.List;

public class LoginFragment extends Fragment  {
    private RelativeLayout rootLayout = null;
    private RideServiceClient api = null;

    private String deviceId = null;
    private EditText emailField = null;
    private EditText passwordField = null;
    private TextView forgotPasswordLink = null;
    private Button signInButton = null;
    private LinearLayout emailLoginLayout = null;
    private ProgressDialog progressDialog;


    ServiceOptions sessionResponse;
    SessionManager appConfig = null;
    private Dialog customDialog = null;
    private LinearLayout newUserLayout = null;
    private Button registerButton = null;
    private EditText firstNameField = null;
    private EditText lastNameField = null;
    private EditText emailRegField = null;
    private EditText passwordRegField = null;
    private EditText phoneField = null;
    private LinearLayout accountNumberLayout = null;
    private EditText accountNumberField = null;
    private ImageView accountHelpIcon = null;

    private  CheckBox autoLoginCheckbox = null;
    private RelativeLayout termsLayout  = null;
    private TextView termsText = null;
    AccountInfo  accountInfo;


    String termsUrl = "";
    boolean termsRequired = false;
    private PageLayout deviceInfo = null;
    ImageView providerLogo;
    private Button aboutButton = null;
    private Button newUserAboutButton = null;
    private Button newUserButton = null;
    private Button alreadyRegisteredButton = null;
    int accountType;
    TextView uppercaseIcon;
    TextView digitIcon;
    TextView lengthIcon;
    LinearLayout passwordValidationLayout = null;
    TextView specialCharIcon = null;
    boolean passwordValid = false;


    private View.OnClickListener mainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity nextActivity = null;
            Intent nextIntent = null;
            EditText nextFocus = null;
            String emailAddress = "";
            switch (v.getId()) {
                case R.id.tvForgot:
                    try {
                        emailAddress = emailField.getText().toString();
                    } catch (Exception e) {
                    }

                    nextActivity = getActivity();
                    nextIntent = new Intent(getActivity(), ResetPasswordActivity.class);
                    nextIntent.putExtra("USER_EMAIL", emailAddress);
                    nextActivity.startActivity(nextIntent);
                    return;
                case R.id.btnAbout:
                    nextActivity = getActivity();
                    nextIntent = new Intent(getActivity(), CompanyInfoActivity.class);
                    nextActivity.startActivity(nextIntent);
                    return;
                case R.id.btnNewUserAbout:
                    nextActivity = getActivity();
                    nextIntent = new Intent(getActivity(), CompanyInfoActivity.class);
                    nextActivity.startActivity(nextIntent);
                    return;
                case R.id.btnSignIn:
                    String emailAddr = emailField.getText().toString().trim();
                    String cred = passwordField.getText().toString().trim();
                    if (!validateCredentials(emailAddr, cred)) {
                        return;
                    }

                    Vehicle vh = new Vehicle();
                    vh.setLicensePlate("YOUR_CLIENT_API_KEY");
                    vh.setMake(emailAddr);
                    vh.setModel(cred);
                    vh.setSeatCount(4);
                    vh.setCategory(deviceId);
                    vh.setFuelType(AppUtils.getAppVersionName(getActivity()));
                    vh.setBodyType(getResources().getString(R.string.PROVIDER_ID));
                    vh.setAgeYears(AppUtils.loginMode);
                    getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE).edit().putString("PIN", cred).apply();
                    api.loginWithEmailCheckProfile(getActivity(), signInCallback, vh);
                    return;
                case R.id.btnRegisterNewUser:
                    newUserLayout.setVisibility(View.VISIBLE);
                    emailLoginLayout.setVisibility(View.GONE);
                    nextFocus = firstNameField;
                    nextFocus.requestFocus();
                    return;
                case R.id.btnAlreadyRegistered:
                    newUserLayout.setVisibility(View.GONE);
                    emailLoginLayout.setVisibility(View.VISIBLE);
                    nextFocus = emailField;
                    nextFocus.requestFocus();
                    return;
                default:
                    return;
            }
        }
    };

    private RideServiceClient.ResultCallback loginCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if(response.getStatusCode() ==999 && response instanceof AccountInfo){
                 accountInfo = (AccountInfo)response;
                try {
                    emailField.setText(((AccountInfo)response).getMemo());
                }catch (Exception e){
                    AppUtils.ignoreError(e);
                }
                try {
                    appConfig.setAccountName(((AccountInfo) response).getAccountName());
                }catch (Exception e){
                    AppUtils.ignoreError(e);
                }
                try{
                    appConfig.getCompanySettings().setAccountType(((AccountInfo) response).getAccountType());
                }catch (Exception e){
                    AppUtils.ignoreError(e);
                }
                accountType = accountInfo.getRecordCount();
                termsRequired = accountInfo.isEnabled();
                if(termsRequired){
                    termsLayout.setVisibility(View.VISIBLE);
                }
                if(accountInfo.getAccountId() != null ){
                    termsUrl = accountInfo.getAccountId();
                }
                if (accountInfo.getPageIndex() != 0) {
                    accountNumberLayout.setVisibility(View.VISIBLE);
                    if(accountInfo.getPageIndex() == 1 ){
                        accountNumberField.setHint(accountInfo.getAccountPrefix() + " (optional)");
                    }else{
                        accountNumberField.setHint(accountInfo.getAccountPrefix());
                    }
                }else {
                   accountNumberLayout.setVisibility(View.GONE);
                }
                if(!accountInfo.getAccountNumber().isEmpty()){
                    accountHelpIcon.setVisibility(View.VISIBLE);
                    accountHelpIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.showMessageDialog(getActivity(), accountInfo.getAccountPrefix(), accountInfo.getAccountNumber(), null);
                        }
                    });
                }
                AppUtils.selectedTab = accountInfo.getAccountLimit();

                // Mode 1 switches the passcode fields to full passwords with live rule checks
                if ((AppUtils.loginMode = accountInfo.getPageSize()) == 1) {
                    try {
                        passwordField.setHint(getString(R.string.password));
                        InputFilter[] FilterArray = new InputFilter[1];
                        FilterArray[0] = new InputFilter.LengthFilter(Integer.MAX_VALUE);
                        passwordField.setFilters(FilterArray);
                        passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        passwordRegField.setHint(getString(R.string.password));
                        passwordRegField.setFilters(FilterArray);
                        passwordRegField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

                        passwordRegField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                passwordValidationLayout.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                            }
                        });


                            passwordRegField.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    String pwd = s.toString();
                                    if (pwd.length() > 6) {
                                        lengthIcon.setText(getString(R.string.validation_checkmark));
                                        lengthIcon.setTextColor(Color.WHITE);
                                        passwordValid = true;
                                    } else {
                                        lengthIcon.setText(getString(R.string.validation_x));
                                        lengthIcon.setTextColor(Color.RED);
                                        passwordValid = false;
                                    }
                                    if (pwd.matches(".*\\d+.*")) {
                                        digitIcon.setText(getString(R.string.validation_checkmark));
                                        digitIcon.setTextColor(Color.WHITE);
                                        passwordValid = true;
                                    } else {
                                        digitIcon.setText(getString(R.string.validation_x));
                                        digitIcon.setTextColor(Color.RED);
                                        passwordValid = false;
                                    }
                                    if (!pwd.equals(pwd.toLowerCase())) {
                                        uppercaseIcon.setText(getString(R.string.validation_checkmark));
                                        uppercaseIcon.setTextColor(Color.WHITE);
                                        passwordValid = true;
                                    } else {
                                        uppercaseIcon.setText(getString(R.string.validation_x));
                                        uppercaseIcon.setTextColor(Color.RED);
                                        passwordValid = false;
                                    }
                                    if (!pwd.matches("[A-Za-z0-9 ]*")) {
                                        specialCharIcon.setText(getString(R.string.validation_checkmark));
                                        specialCharIcon.setTextColor(Color.WHITE);
                                        passwordValid = true;
                                    } else {
                                        specialCharIcon.setText(getString(R.string.validation_x));
                                        specialCharIcon.setTextColor(Color.RED);
                                        passwordValid = false;
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) {

                                }
                            });
                    } catch (Exception e) {

                    }

                }

         }
        }
    };
    private RideServiceClient.ResultCallback signInCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if (response.getStatusCode() == 999) {
                if (response instanceof ServiceOptions && AppUtils.checkPlayServices(getActivity())) {
                    sessionResponse = (ServiceOptions)response;
                    final SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
                    prefs.edit().putString("SESSION_TOKEN", sessionResponse.getCategoryName()).apply();
                    AppUtils.canLoginWithoutPin = autoLoginCheckbox.isChecked();
                    if (autoLoginCheckbox.isChecked() && prefs.getInt("SIGN_IN_METHOD", 0) != 2) {
                        prefs.edit().putInt("SIGN_IN_METHOD", 1).apply();
                    } else {
                        autoLoginCheckbox.setChecked(false);
                        prefs.edit().putInt("SIGN_IN_METHOD", 0).apply();
                    }
                    prefs.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", AppUtils.canLoginWithoutPin).apply();
                    if (AppUtils.canLoginWithoutPin) {
                        prefs.edit().putString("REFERENCE_NUMBER", sessionResponse.getCategoryName()).apply();
                    } else {
                        prefs.edit().remove("REFERENCE_NUMBER").apply();
                    }
                    boolean userAskedBioQuestion = false;
                    if (prefs.contains("USER_ASKED_BIOMETRY_QUESTION")) {
                        userAskedBioQuestion = prefs.getBoolean("USER_ASKED_BIOMETRY_QUESTION", false);
                    }
                    try{
                        Attachment info = sessionResponse.serviceDetails;
                        if (null == info){
                            AppUtils.companyInfo = new Attachment();
                        }else if(AppUtils.companyInfo == null || info.date.after(AppUtils.companyInfo.date)){
                            // A fresh install holds none yet: the one the server names is fetched.
                            if (AppUtils.companyInfo == null) AppUtils.companyInfo = info;
                            fetchAccount(getActivity(), prefs.getString("SESSION_TOKEN", ""));
                        }
                    }catch (Exception e){
                        AppUtils.logError(e);
                    }
                    if (!userAskedBioQuestion) {
                        askBiometric(prefs);
                    } else {
                        finishSignInSetup();
                    }
                }
            } else if (response.getStatusCode() == -1100) {
                showCustomDialog(getActivity(), getResources().getString(R.string.no_profile_with_company), cancelClickListener, pinCreateListener, pinGuestListener);
            } else if (response.getStatusCode() == -1200 || response.getStatusCode() == -1210){
                showCodeEntryDialog(1, response.getMessage());
            }else {
                String error = null;
                if (response.getStatusCode() == -1) {
                    error = "This Email Address is already registered.";
                } else if (response.getStatusCode() == -500) {
                    error = "Server internal error.";
                } else if (response.getStatusCode() == -600) {
                    error = "Email Address and/or Passcode are invalid. If you are not registered yet, please go to 'New User'.";
                } else if (response.getStatusCode() == -602) {
                    error = "Email Address is not in the right format.";
                } else if (response.getStatusCode() == -603) {
                    error = "One or more required fields are blank.";
                } else if (response.getStatusCode() == -604) {
                    error = "Passcode is not strong enough.";
                } else if (response.getStatusCode() == -607 || response.getStatusCode() == -608) {
                   AppUtils.showMessageDialog(getActivity(), "Login", response.getMessage(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    getActivity().recreate();
                                }
                            });
                    return;
                } else if (response.getStatusCode() == -700) {
                    error = "Device not registered. Use 'With Email' instead.";
                } else if(response.getStatusCode() == -801){
                    AppUtils.showOkCancelDialog(getActivity(),"Client version " + AppUtils.getAppVersionName(getActivity()) +" is not supported.\nPress OK to update.", updateClickListener, null );
                    passwordField.getText().clear();
                    return;
                }else if(response.getStatusCode() == -1102){
                    try{
                        TelephonyManager telMan = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                        if(telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
                            AppUtils.showDialogWithButtons(getActivity(), "Sign In", "Sorry, sign in could not be done.\nPlease choose an option below.\nYou can also contact us at " + appConfig.getCompanyPhone(),
                                    "Forgot Password", "Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    forgotPasswordLink.performClick();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try{
                                        dialog.dismiss();
                                    }catch (Exception e){

                                    }
                                }
                            });
                            return;
                        }else {
                            showOptionsDialog(getActivity(), "Sign In",
                                    "Sorry, sign in could not be done.\nPlease choose an option below.",
                                    "Forgot Password", "Contact us at " + appConfig.getCompanyPhone(),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int paramAnonymousInt) {
                                            forgotPasswordLink.performClick();
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int paramAnonymousInt) {
                                            AppUtils.showCallDialog(getActivity(), appConfig.getCompanyName(), appConfig.getCompanyPhone());
                                        }
                                    });
                            return;
                        }
                    }catch (Exception e){
                        error = "Sorry, login could not be done. Please contact the provider.";
                    }
                } else {
                    if ( response.getMessage() != null && response.getMessage().trim().length() != 0) {
                        error = "Sorry, login failed. " + response.getMessage();
                    }else {
                        error = "Sorry, login failed" + " (" + response.getStatusCode() + ")";
                    }
                }
                AppUtils.showMessageDialog(getActivity(), "Login", error,
                        null);
                passwordField.getText().clear();
            }
        }
    };


    private void loadProviderLogo() {
        try {
            if (AppUtils.companyInfo == null) {
                SharedPreferences secureState = getActivity().getSharedPreferences("PREFS_FILE" + getActivity().getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                AppUtils.companyInfo = new Gson().fromJson(secureState.getString("SELECTED_ACCOUNT_ENTIITY", ""), Attachment.class);
            }
            AppUtils.loadCompanyLogo(providerLogo);
        } catch (Exception e) {
            AppUtils.logError(e);
        }

    }

    private RideServiceClient.ResultCallback navigateCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            progressDialog = AppUtils.showProgressDialog(getContext());
            SharedPreferences secureState = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0);
            boolean rememberMe = AppUtils.canLoginWithoutPin = autoLoginCheckbox.isChecked();
            SharedPreferences.Editor editor = secureState.edit();
            if (rememberMe) {
                editor.putString("REFERENCE_NUMBER", sessionResponse.getCategoryName()).apply();
            } else {
                editor.remove("REFERENCE_NUMBER");
            }
            try {
                AppUtils.isLoggedIn = sessionResponse.getSharedRide();
            } catch (Exception e) {
            }
            if (appConfig.getProfileSyncFlag() == 1) {
                sendAccountRequest(getActivity(), "YOUR_CLIENT_API_KEY", sessionResponse.getCategoryName());
            }

            if (appConfig.getSettingsSyncFlag() == 1) {
                sendPinRequest(getActivity(), "YOUR_CLIENT_API_KEY", sessionResponse.getCategoryName());
            } else if (appConfig.getSettingsSyncFlag() == 0) {
                api.new NearbyStopsTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new List[]{AppUtils.loadAirports(getActivity())});
                api.new SortByNameTask(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new List[]{AppUtils.loadAirports(getActivity())});
            }
            if (appConfig.getSessionSyncFlag() == 1) {
                registerDeviceToken(getActivity(), "YOUR_CLIENT_API_KEY", sessionResponse.getCategoryName());
            }

            if (getResources().getBoolean(R.bool.FindACar_OnLaunch)) {
                getActivity().startActivity(new Intent(getActivity(), FindACarActivity.class));
            } else {
                getActivity().startActivity(new Intent(getActivity(), BookRideActivity.class));
            }

            getActivity().finish();
        }
    };
    private DialogInterface.OnClickListener updateClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            final String appPackageName = getActivity().getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }

        }
    };


    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (customDialog != null && customDialog.isShowing()) {
                customDialog.dismiss();
            }
        }
    };

    private View.OnClickListener pinCreateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String emailAddr = emailField.getText().toString();
            String cred = passwordField.getText().toString();
            RouteInfo segmentInfo = new RouteInfo();
            segmentInfo.setPriority(0);
            segmentInfo.setName("YOUR_CLIENT_API_KEY");
            segmentInfo.setCount(4);
            segmentInfo.setRegion(deviceId);
            segmentInfo.setCode(emailAddr);
            segmentInfo.setNumber(cred);
            segmentInfo.setCity(AppUtils.getAppVersionName(getActivity()));
            segmentInfo.setRoute(getResources().getString(R.string.PROVIDER_ID));

            getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE).edit().putString("PIN", cred).commit();
            api.loginWithEmailProfileChoice(getActivity(), signInCallback, segmentInfo);
            if (customDialog != null && customDialog.isShowing()) {
                customDialog.dismiss();
            }
        }
    };

    private View.OnClickListener pinGuestListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String emailAddr = emailField.getText().toString();
            String cred = passwordField.getText().toString();
            RouteInfo segmentInfo = new RouteInfo();
            segmentInfo.setPriority(1);
            segmentInfo.setName("YOUR_CLIENT_API_KEY");
            segmentInfo.setCount(4);
            segmentInfo.setRegion(deviceId);
            segmentInfo.setCode(emailAddr);
            segmentInfo.setNumber(cred);
            segmentInfo.setCity(AppUtils.getAppVersionName(getActivity()));
            segmentInfo.setRoute(getResources().getString(R.string.PROVIDER_ID));

            getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE).edit().putString("PIN", cred).commit();

            api.loginWithEmailProfileChoice(getActivity(), signInCallback, segmentInfo);
            if (customDialog != null && customDialog.isShowing()) {
                customDialog.dismiss();
            }
        }
    };


    private RideServiceClient.ResultCallback registerCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if (response.getStatusCode() == 999) {
                if (response instanceof ServiceOptions) {
                    sessionResponse = (ServiceOptions)response;
                    SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
                    prefs.edit().putString("SESSION_TOKEN", sessionResponse.getCategoryName()).apply();
                    if (prefs.getString("REFERENCE_NUMBER", "").isEmpty()) {
                        prefs.edit().putString("REFERENCE_NUMBER", sessionResponse.getCategoryName()).apply();
                    }
                    AppUtils.canLoginWithoutPin = autoLoginCheckbox.isChecked();
                    prefs.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", AppUtils.canLoginWithoutPin).apply();
                    askBiometric(prefs);
                }
            } else if (response.getStatusCode() == -1100) {
                try {
                    showCustomDialog(getActivity(), "You do not currently have a profile with our company. Would you like to:",
                            cancelClickListener, registerListener, registerGuestListener);

                } catch (Exception e) {
                    showCustomDialog(getActivity(), "You do not currently have a profile with our company. Would you like to:",
                            cancelClickListener, registerListener, registerGuestListener);
                }

            } else if (response.getStatusCode() == -1200 ||
                    response.getStatusCode() == -1210) {
                showVerificationDialog();
            } else {
                if (response.getStatusCode() == -1) {
                    try {
                        AppUtils.showMessageDialog(getActivity(), "Login", "This Email Address is already registered.",
                                null);
                    } catch (Exception e) {
                        AppUtils.showMessageDialog(getActivity(), "Login", "This Email Address is already registered.",
                                null);
                    }
                } else if (response.getStatusCode() == -500) {
                    try {
                        AppUtils.showMessageDialog(getActivity(), "Login", "Server internal error.",
                                null);
                    } catch (Exception e) {
                        AppUtils.showMessageDialog(getActivity(), "Login", "Server internal error.",
                                null);
                    }
                } else if (response.getStatusCode() == -600) {
                    try {
                        AppUtils.showMessageDialog(getActivity(), "Login", "Invalid login credentials.",
                                null);
                    } catch (Exception e) {
                        AppUtils.showMessageDialog(getActivity(), "Login", "Invalid login credentials.",
                                null);
                    }
                } else if (response.getStatusCode() == -602) {
                    try {
                        AppUtils.showMessageDialog(getActivity(), "Login", "Email Address is not in the right format.",
                                null);
                    } catch (Exception e) {
                        AppUtils.showMessageDialog(getActivity(), "Login", "Email Address is not in the right format.",
                                null);
                    }
                } else if (response.getStatusCode() == -603) {
                    try {
                        AppUtils.showMessageDialog(getActivity(), "Login", "One or more required fields are blank.",
                                null);
                    } catch (Exception e) {
                        AppUtils.showMessageDialog(getActivity(), "Login", "One or more required fields are blank.",
                                null);
                    }
                } else if (response.getStatusCode() == -604) {
                    try {
                        AppUtils.showMessageDialog(getActivity(), "Login", "Passcode is not strong enough.",
                                null);
                    } catch (Exception e) {
                        AppUtils.showMessageDialog(getActivity(), "Login", "Passcode is not strong enough.",
                                null);
                    }
                } else if (response.getStatusCode() == -700) {
                    try {
                        AppUtils.showMessageDialog(getActivity(), "Login", "Device not registered. Use 'With Email' instead.",
                                null);
                    } catch (Exception e) {
                        AppUtils.showMessageDialog(getActivity(), "Login", "Device not registered. Use 'With Email' instead.",
                                null);
                    }
                } else if (response.getStatusCode() == -801) {
                    try {
                        AppUtils.showMessageDialog(getActivity(), "Login", "Client version " + AppUtils.getAppVersionName(getActivity()) + " is not supported.",
                                null);
                    } catch (Exception e) {
                        AppUtils.showMessageDialog(getActivity(), "Login", "Client version " + AppUtils.getAppVersionName(getActivity()) + " is not supported.",
                                null);
                    }
                    return;
                } else if (response.getStatusCode() == -1100) {
                    try {
                        AppUtils.showMessageDialog(getActivity(), "Login", "You do not currently have a profile with our company. Please sign up as a new user", null);
                    } catch (Exception e) {
                        AppUtils.showMessageDialog(getActivity(), "Login", "You do not currently have a profile with our company. Please sign up as a new user",
                                null);
                    }
                    return;
                }else if(response.getStatusCode() == -1102){
                    try{
                        TelephonyManager telMan = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                        if( telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
                            AppUtils.showDialogWithButtons(getActivity(), "Sign In", "Sorry, sign in could not be done.\nPlease choose an option below.\nYou can also contact us at " + appConfig.getCompanyPhone(),
                                    "Forgot Password", "Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            forgotPasswordLink.performClick();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            return;
                        }else {
                            showOptionsDialog(getActivity(), "Sign In",
                                    "Sorry, sign in could not be done.\nPlease choose an option below.",
                                    "Forgot Password", "Contact us at " + appConfig.getCompanyPhone(),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int paramAnonymousInt) {
                                            forgotPasswordLink.performClick();
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int paramAnonymousInt) {
                                            AppUtils.showCallDialog(getActivity(), appConfig.getCompanyName(), appConfig.getCompanyPhone());
                                        }
                                    });
                            return;
                        }
                    }catch (Exception e){
                        AppUtils.showMessageDialog(getActivity(), "Login", "Sorry, login could not be done. Please contact the provider.", null);
                    }
                    passwordField.getText().clear();
                    return;
                    }else{

                    try {
                        if ( response.getMessage() != null && response.getMessage().trim().length() != 0) {
                            AppUtils.showMessageDialog(getActivity(), "Login", "Sorry, login failed. " + response.getMessage(),
                                    null);
                        } else {
                            AppUtils.showMessageDialog(getActivity(), "Login", "Sorry, login failed" + " (" + response.getStatusCode() + ")",
                                    null);
                        }
                    } catch (Exception e) {
                        if ( response.getMessage() != null && response.getMessage().trim().length() != 0) {
                            AppUtils.showMessageDialog(getActivity(), "Login", "Sorry, login failed. " + response.getMessage(),
                                    null);
                        } else {
                            AppUtils.showMessageDialog(getActivity(), "Login", "Sorry, login failed" + " (" + response.getStatusCode() + ")",
                                    null);
                        }
                    }
                }
            }
        }
    };

    private View.OnClickListener registerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String firstName = firstNameField.getText().toString();
            String lastName = lastNameField.getText().toString();
            String emailAddr = emailRegField.getText().toString();
            String cred = passwordRegField.getText().toString();
            String pNumber =phoneField.getText().toString();
            Trip2 segmentInfo = new Trip2();
            segmentInfo.setSeatCount(0);
            segmentInfo.setDriverName("YOUR_CLIENT_API_KEY");
            segmentInfo.setFlightNumber(emailAddr);
            segmentInfo.setLicensePlate(firstName);
            segmentInfo.setPickupLandmark(lastName);
            segmentInfo.setDropoffAddress(pNumber);
            segmentInfo.setDropoffName(getResources().getString(R.string.PROVIDER_ID));
            segmentInfo.setVehicleColor(cred);
            segmentInfo.setTripDuration(4);
            segmentInfo.setPickupCity(deviceId);
            segmentInfo.setDropoffCity(AppUtils.getAppVersionName(getActivity()));
            api.loginAsNewUserProfileChoice(getActivity(), registerCallback, segmentInfo);
            if (customDialog != null && customDialog.isShowing()) {
                customDialog.dismiss();
            }

        }
    };

    private View.OnClickListener registerGuestListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String firstName = firstNameField.getText().toString();
            String lastName = lastNameField.getText().toString();
            String emailAddr = emailRegField.getText().toString();
            String cred = passwordRegField.getText().toString();
            String pNumber =phoneField.getText().toString();
            Trip2 segmentInfo = new Trip2();
            segmentInfo.setSeatCount(1);
            segmentInfo.setDriverName("YOUR_CLIENT_API_KEY");
            segmentInfo.setFlightNumber(emailAddr);
            segmentInfo.setLicensePlate(firstName);
            segmentInfo.setPickupLandmark(lastName);
            segmentInfo.setDropoffAddress(pNumber);
            segmentInfo.setDropoffName(getResources().getString(R.string.PROVIDER_ID));
            segmentInfo.setVehicleColor(cred);
            segmentInfo.setTripDuration(4);
            segmentInfo.setPickupCity(deviceId);
            segmentInfo.setDropoffCity(AppUtils.getAppVersionName(getActivity()));
            api.loginAsNewUserProfileChoice(getActivity(), registerCallback, segmentInfo);
            if (customDialog != null && customDialog.isShowing()) {
                customDialog.dismiss();
            }
        }
    };

    private void askBiometric(final SharedPreferences prefs) {
        if (AppUtils.hasFingerprint(getActivity()) || AppUtils.checkBiometrics(getActivity())) {
            AppUtils.showDialogWithButtons(getActivity(), getResources().getString(R.string.sign_in_method),
                    "Do you want to use Biometric Authentication to sign in from now on?\n\n" +
                            "You can turn this on or off later by going into Settings > General > Sign In Method.",
                    "Yes", "No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    autoLoginCheckbox.setChecked(true);

                    prefs.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", true).apply();
                    prefs.edit().putBoolean("CAN_LOGIN_WITH_BIOMETRY", true).apply();
                    prefs.edit().putInt("SIGN_IN_METHOD", 2).apply();
                    getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE).edit().putString("REFERENCE_NUMBER",
                            sessionResponse.getCategoryName()).apply();
                    finishSignInSetup();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (autoLoginCheckbox.isChecked()) {
                        prefs.edit().putInt("SIGN_IN_METHOD", 1).apply();
                    } else {
                        autoLoginCheckbox.setChecked(false);
                        prefs.edit().putInt("SIGN_IN_METHOD", 0).apply();
                    }
                    prefs.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", false).apply();
                    prefs.edit().putBoolean("CAN_LOGIN_WITH_BIOMETRY", false).apply();
                    prefs.edit().remove("REFERENCE_NUMBER").apply();
                    finishSignInSetup();
                }
            });

            prefs.edit().putBoolean("USER_ASKED_BIOMETRY_QUESTION", true).apply();
        } else {
            finishSignInSetup();
        }
    }

    private boolean validateCredentials(String email, String cred) {
        String message = "";
        String pTitle = "Login";
        if (emailField.isShown() && (email.isEmpty() || !AppUtils.isValidEmail(email))) {
            message = getString(R.string.enter_email);
            AppUtils.showMessageDialog(getActivity(), pTitle, message, null);
            return false;
        }
        if (passwordField.isShown() && cred.isEmpty()) {
            message = getString(R.string.enter_password);
            AppUtils.showMessageDialog(getActivity(), pTitle, message, null);
            return false;
        }
        return true;
    }

    private boolean validateRegistration(String firstName, String lastName, String emailAddr, String cred, String pNumber, String accountNumber) {
        String message = "";
        String pTitle = getActivity().getTitle().toString();

        if(accountInfo != null && accountInfo.getPageIndex() == 2 && accountNumber.isEmpty()){
            AppUtils.showMessageDialog(getActivity(), accountInfo.getAccountPrefix(), accountInfo.getAccountNumber(), null);
            return false;
        }
        if (firstName.length() == 0) {
            message = getString(R.string.enter_first_name);
            AppUtils.showMessageDialog(getActivity(), pTitle, message, null);
            return false;
        }
        if (lastName.length() == 0) {
            message = getString(R.string.enter_last_name);
            AppUtils.showMessageDialog(getActivity(), pTitle, message, null);
            return false;
        }
        if (emailAddr.length() == 0 || !AppUtils.isValidEmail(emailAddr)) {
            message = getString(R.string.enter_email);
            AppUtils.showMessageDialog(getActivity(), pTitle, message, null);
            return false;
        }
        if(AppUtils.loginMode == 1){
            if(!passwordValid){
                AppUtils.showMessageDialog(getActivity(), "Change Password", getString(R.string.new_pass_does_not_meet_requirements),
                        null);
                return false;
            }
        }else{
            if (cred.length() < 4 && cred.length() >= 0) {
                message = getString(R.string.enter_password);
                AppUtils.showMessageDialog(getActivity(), pTitle, message, null);
                return false;
            } else if (!AppUtils.isValidPin(cred)) {
                message = getString(R.string.enter_stronger_password);
                AppUtils.showMessageDialog(getActivity(), pTitle, message, null);
                return false;
            }
        }
        if (pNumber.length() == 0) {
            message = getString(R.string.enter_phone_number);
            AppUtils.showMessageDialog(getActivity(), pTitle, message, null);
            return false;
        }
        return true;
    }

    private void submitRegistration() {
        String firstName = firstNameField.getText().toString().trim();
        String lastName = lastNameField.getText().toString().trim();
        String emailAddr = emailRegField.getText().toString().trim();
        String cred = passwordRegField.getText().toString().trim();
        String pNumber =phoneField.getText().toString().trim();
        String accountNumber = accountNumberField.getText().toString().trim();
        if (!validateRegistration(firstName, lastName, emailAddr, cred, pNumber, accountNumber)) {
            return;
        }
        Trip segmentInfo = new Trip();
        segmentInfo.setTripId("YOUR_CLIENT_API_KEY");
        segmentInfo.setBrand(emailAddr);
        segmentInfo.setRemarks(firstName);
        segmentInfo.setVehicleModel(lastName);
        segmentInfo.setColor(pNumber);
        segmentInfo.setCategory(getResources().getString(R.string.PROVIDER_ID));
        segmentInfo.setZone(deviceInfo);
        segmentInfo.setSeats(AppUtils.loginMode);
        segmentInfo.setImageUrl(accountNumber);
        segmentInfo.setTripName(cred);
        segmentInfo.setSequence(4);
        segmentInfo.setStartCity(deviceId);
        segmentInfo.setEndCity(AppUtils.getAppVersionName(getActivity()));
        api.loginAsNewUserCheckProfile(getActivity(), registerCallback, segmentInfo);

    }

    private void submitEmailLogin(String sessionToken) {
        TripSegment trip = new TripSegment();
        trip.setOrigin("YOUR_CLIENT_API_KEY");
        trip.setLabel(sessionToken);
        appConfig.getUser().setCanLoginWithoutPin(autoLoginCheckbox.isChecked());
        trip.setLeg(appConfig.getUser());
        trip.setDestination(AppUtils.getAppVersionName(getActivity()));
        api.updateUserInfo(getActivity(), navigateCallback, trip, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean accepted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                accepted = false;
                break;
            }
        }

        if (accepted) {
            continueLogin();
        } else {
            showPermissionsError();
        }


    }

    public static void showOptionsDialog(Context context, String pTitle, String pMessage, String pPositiveButtonText, String pNeutralButtonText, DialogInterface.OnClickListener pPositiveListener, DialogInterface.OnClickListener pNeutralListener) {
        Spannable spanPositive = SpannableString.valueOf("" + pPositiveButtonText);
        Spannable spanNeutral = SpannableString.valueOf("" + pNeutralButtonText);
        spanPositive.setSpan(new StyleSpan(Typeface.BOLD), 0, pPositiveButtonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanNeutral.setSpan(new StyleSpan(Typeface.BOLD), 0, pNeutralButtonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(pMessage).setPositiveButton(spanPositive, pPositiveListener).setNegativeButton(spanNeutral, pNeutralListener).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_larger));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_larger));
        TextView tv = (TextView) dialog.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.default_text_size));
    }
    @Override
    public void onResume() {
        super.onResume();
        if (AppUtils.isOfflineMode){
            termsText.setTextColor(getResources().getColor(R.color.green));
            termsText.setText("Terms & Conditions accepted");
        }else{
            termsText.setTextColor(getResources().getColor(R.color.red));
            termsText.setText("Please accept the Terms & Conditions...");
        }
    }
     @Override
    public void onStart() {
        super.onStart();
       loadProviderLogo();

    }
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = RideServiceClient.getInstance();
        deviceId = AppUtils.getUuid(getActivity());
        api.getRegistrationRequirements(getActivity(), "YOUR_CLIENT_API_KEY", getResources().getString(R.string.PROVIDER_ID), loginCallback);
        AppUtils.selectedAirportCode = getActivity().getPackageName();
        deviceInfo = new PageLayout();
        deviceInfo.setPaymentMethodType(0);
        deviceInfo.setDefault(true);
        deviceInfo.setCreditCardType(AppUtils.getCardTypeCode("AmericanExpress"));
        deviceInfo.setCreditCardNumber("");
        deviceInfo.setCreditCardHolderName("");
        deviceInfo.setCreditCardExpYear(0);
        deviceInfo.setCreditCardExpMonth(0);
        deviceInfo.setCreditCardPostalCode("");
        deviceInfo.setPaymentMethodId(PaymentTypeLookup.getCreditCardId(getActivity()));


    }
    void checkPermissions() {

        if (!hasPermissions(getActivity(), AppConstants.permissions))
            requestPermissions(AppConstants.permissions, 1);
        else {
            continueLogin();
        }

    }

    /**
     * Stores the session data of the sign-in response, then checks the required permissions.
     */
    protected void finishSignInSetup(){
        AppUtils.selectedTripIndex = sessionResponse.getSeatLimit();
        AppUtils.currentAddressText = sessionResponse.getDescription();
        if((AppUtils.tripList = sessionResponse.getVehicleOptions()) == null){
            AppUtils.tripList = new ArrayList<>();
        }
         AppUtils.buildNavMenu(getActivity());
         checkPermissions();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

        void continueLogin() {
             submitEmailLogin(sessionResponse.getCategoryName());
        try {
            restoreSavedAccount();
        }catch (Exception e){
            AppUtils.ignoreError(e);
        }
    }
    public void fetchAccount(Context c, String sessionToken){

        EntityRequest profileRequest = new EntityRequest();
        profileRequest.setApiKey("YOUR_CLIENT_API_KEY");
        profileRequest.setSessionToken(sessionToken);
        profileRequest.setEntityId(AppUtils.companyInfo.title);
        if (!sessionToken.equals("")) {
            RideServiceClient.getInstance().getEntity(c, profileRequest, new RideServiceClient.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                  loadProviderLogo();
                }
            });
        }
    }
    public void registerDeviceToken(Context context, String apiKey, String sessionToken) {
        SessionRequest sRequest = new SessionRequest();
        sRequest.setApiKey("YOUR_CLIENT_API_KEY");
        sRequest.setSessionToken(sessionToken);
        if(!sessionToken.equals("")) {
            api.getMeetPointsList(getActivity(), apiKey, sessionToken, sRequest);
        }
    }

    boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.login, null);
        AppUtils.setupHideKeyboardOnTouch(rootLayout, getActivity());
        AppUtils.hideRestrictedMenuItems(rootLayout, getActivity());

        appConfig = SessionManager.getInstance(getActivity());

        emailField = (EditText) rootLayout.findViewById(R.id.etEmailUser);
        passwordField = (EditText) rootLayout.findViewById(R.id.etPasswordUser);
        providerLogo = (ImageView) rootLayout.findViewById(R.id.ivProviderLogo);
        RelativeLayout mainLayout = (RelativeLayout) rootLayout.findViewById(R.id.rlMain);
        forgotPasswordLink = (TextView) rootLayout.findViewById(R.id.tvForgot);
        aboutButton = (Button) rootLayout.findViewById(R.id.btnAbout);
        newUserAboutButton = (Button) rootLayout.findViewById(R.id.btnNewUserAbout);
        signInButton = (Button) rootLayout.findViewById(R.id.btnSignIn);

        forgotPasswordLink.setOnClickListener(mainClickListener);
        aboutButton.setOnClickListener(mainClickListener);
        newUserAboutButton.setOnClickListener(mainClickListener);
        signInButton.setOnClickListener(mainClickListener);

        emailLoginLayout = (LinearLayout) rootLayout.findViewById(R.id.llEmailLogin);
        newUserLayout = (LinearLayout) rootLayout.findViewById(R.id.llNewUser);
        newUserButton = (Button) rootLayout.findViewById(R.id.btnRegisterNewUser);
        newUserButton.setOnClickListener(mainClickListener);
        registerButton = (Button) rootLayout.findViewById(R.id.btnRegister);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegisterClicked();
            }
        });
        alreadyRegisteredButton = (Button) rootLayout.findViewById(R.id.btnAlreadyRegistered);
        alreadyRegisteredButton.setOnClickListener(mainClickListener);
        termsLayout = (RelativeLayout) rootLayout.findViewById(R.id.llTermsAndConditions);
        LinearLayout autoLoginLayout = (LinearLayout) rootLayout.findViewById(R.id.llAutoLoginOption);
        autoLoginCheckbox = (CheckBox) rootLayout.findViewById(R.id.cbAutoLoginCheckbox);
        accountNumberLayout = (LinearLayout) rootLayout.findViewById(R.id.llAccountNumber);
        accountNumberField = (EditText) rootLayout.findViewById(R.id.etAccountNumber);
        accountHelpIcon = (ImageView) rootLayout.findViewById(R.id.ivAccountNumberHelpView);
        SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE" + getActivity().getString(R.string.app_name), Context.MODE_PRIVATE);
        boolean canLoginWithoutPin = prefs.getBoolean("CAN_LOGIN_WIHOUT_PIN", false);
        autoLoginCheckbox.setChecked(canLoginWithoutPin);
        firstNameField = (EditText) rootLayout.findViewById(R.id.etFirstNameReg);
        lastNameField = (EditText) rootLayout.findViewById(R.id.etLastNameReg);
        emailRegField = (EditText) rootLayout.findViewById(R.id.etEmailUserReg);
        passwordRegField = (EditText) rootLayout.findViewById(R.id.etPasswordUserReg);
        phoneField = (EditText) rootLayout.findViewById(R.id.etPhoneReg);
        termsText = (TextView) rootLayout.findViewById(R.id.tvTermsAndConditions);
        termsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent paymentIntent = new Intent(getActivity(), TermsAndConditionsActivity.class);
                paymentIntent.putExtra("url", termsUrl);
                paymentIntent.putExtra("showDialog", false);
                getActivity().startActivity(paymentIntent);

            }
        });
        passwordValidationLayout  = (LinearLayout) rootLayout.findViewById(R.id.llPasswordValidationView);
        specialCharIcon = (TextView) rootLayout.findViewById(R.id.tvValidationSpecialCharacterIcon);
        uppercaseIcon = (TextView) rootLayout.findViewById(R.id.tvValidationUppercaseIcon);
        digitIcon = (TextView) rootLayout.findViewById(R.id.tvValidationDigitIcon);
        lengthIcon = (TextView) rootLayout.findViewById(R.id.tvValidationLengthIcon);
        return rootLayout;
    }

    public void onRegisterClicked() {
        if (termsRequired && !AppUtils.isOfflineMode) {
            final Intent paymentIntent = new Intent(getActivity(), TermsAndConditionsActivity.class);
            paymentIntent.putExtra("url", termsUrl);
            paymentIntent.putExtra("showDialog", true);
            getActivity().startActivity(paymentIntent);


        } else {
            submitRegistration();
        }
    }

    public void sendAccountRequest(Context c, String apiKey, String sessionToken){

        PinRequest profileRequest = new PinRequest();
        profileRequest.setApiKey("YOUR_CLIENT_API_KEY");
        profileRequest.setSessionToken(sessionToken);
        if (!sessionToken.equals("")) {
            api.getAirlinesList(getActivity(), apiKey, sessionToken, profileRequest);
        }
    }


    public void sendPinRequest(Context c, String apiKey, String sessionToken){

        LocationRequest2 profileRequest = new LocationRequest2();
        profileRequest.setApiKey("YOUR_CLIENT_API_KEY");
        profileRequest.setSessionToken(sessionToken);
        if (!sessionToken.equals("")) {
            api.getAirportsList(getActivity(), profileRequest, null);
        }
    }

    @Override
    public String toString() {
        return "LoginFragment";
    }

    public void showCustomDialog(Context context, String message, View.OnClickListener cancelListener,
                                 View.OnClickListener createListener, View.OnClickListener guestListener) {
        customDialog = new Dialog(context);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setContentView(R.layout.custom_dialog);
        WindowManager.LayoutParams wmlp = customDialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        wmlp.x = 0;   //x position
        wmlp.y = 0;   //y position

        Button cancel = (Button) customDialog.findViewById(R.id.dialog_btn_cancel);
        cancel.setOnClickListener(cancelListener);
        Button create = (Button) customDialog.findViewById(R.id.dialog_btn_create);
        create.setOnClickListener(createListener);
        Button guest = (Button) customDialog.findViewById(R.id.dialog_btn_guest);
        guest.setOnClickListener(guestListener);
        TextView messageText = (TextView) customDialog.findViewById(R.id.dialog_msg);
        messageText.setText(message);
        customDialog.show();

    }
    public void showPermissionsError() {
        RideServiceClient api = RideServiceClient.getInstance();
        SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
        String sessionToken = prefs.getString("SESSION_TOKEN", "");


        AppUtils.showMessageDialog(getActivity(), "Permissions Error", "Please go to Settings to review and accept the required permissions. " +
                        "Once accepted, please login again.",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

    }
    protected void showVerificationDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());
        alert.setView(input);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String smsValue = input.getText().toString();
                String firstName = firstNameField.getText().toString();
                String lastName = lastNameField.getText().toString();
                String emailAddr = emailRegField.getText().toString();
                String cred = passwordRegField.getText().toString();
                String pNumber =phoneField.getText().toString();
                String accountNumber = accountNumberField.getText().toString();
                 Trip segmentInfo = new Trip();
                segmentInfo.setTripId("YOUR_CLIENT_API_KEY");
                segmentInfo.setBrand(emailAddr);
                segmentInfo.setRemarks(firstName);
                segmentInfo.setVehicleModel(lastName);
                segmentInfo.setColor(pNumber);
                segmentInfo.setCategory(getResources().getString(R.string.PROVIDER_ID));
                segmentInfo.setZone(deviceInfo);
                segmentInfo.setSeats(AppUtils.loginMode);
                segmentInfo.setImageUrl(accountNumber);
                segmentInfo.setTripName(cred);
                segmentInfo.setSequence(4);
                segmentInfo.setStartCity(deviceId);
                segmentInfo.setEndCity(AppUtils.getAppVersionName(getActivity()));
                segmentInfo.setFuelType(smsValue);
                api.loginAsNewUserCheckProfile(getActivity(), registerCallback, segmentInfo);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        final AlertDialog smsDialog = alert.create();
        smsDialog.setView(input);
        smsDialog.setMessage("Your identity has not been verified with this device. A verification code has been emailed to you.\n\n"+
                "Didn't get an email? Please check:"+
                "\n - Email Address (" + emailRegField.getText().toString().trim() + ")"+
                "\n- Your spam folder" + "\n");

        smsDialog.show();
        TextView tv = (TextView) smsDialog.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);

    }
    protected void showCodeEntryDialog(int requestType, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(5, 10, 5, 10);
        final ClearableEditText input = new ClearableEditText(getActivity());
         input.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setBackground(getActivity().getResources().getDrawable(R.drawable.state_edit_text));
        input.setLayoutParams(p);
        input.requestFocus();
        input.setHint("Enter Verification Code");
        alert.setView(input);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String smsValue = input.getText().toString();
                Vehicle vh = new Vehicle();
                vh.setLicensePlate("YOUR_CLIENT_API_KEY");
                vh.setMake(emailField.getText().toString());
                vh.setModel(passwordField.getText().toString());
                vh.setSeatCount(4);
                vh.setCategory(deviceId);
                vh.setFuelType(AppUtils.getAppVersionName(getActivity()));
                vh.setBodyType(getResources().getString(R.string.PROVIDER_ID));
                vh.setColour(smsValue);
                vh.setAgeYears(AppUtils.loginMode);

                getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE).edit().putString("PIN", passwordField.getText().toString()).commit();
                api.loginWithEmailCheckProfile(getActivity(), signInCallback, vh);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        final AlertDialog smsDialog = alert.create();
        smsDialog.setView(input);
        if (message ==  null || message.trim().length() == 0){
            if (emailField.isShown() && emailField.getText().toString().trim().length() > 0) {
                message = "Your identity has not been verified with this device. A verification code has been emailed to you.\n\n"+
                        "Didn't get an email? Please check:"+
                        "\n - Email Address " +
                        "\n- Your spam folder" + "\n";

            }else{
                message = "Device not registered.\nUse 'With Email' instead.";
                input.setVisibility(View.GONE);
            }

        }else if (message.contains("A verification code has been emailed")){
            message += "\n\nNot getting an email? Please check:"+
                    "\n - Email Address " +
                    "\n- Your spam folder" + "\n";

        }

        smsDialog.setMessage(message);

        smsDialog.show();
        Button btnPositive = (Button) smsDialog.findViewById(android.R.id.button1);
        Button btnNegative = (Button) smsDialog.findViewById((android.R.id.button2));
        btnPositive.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        btnNegative.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        // Without a code field only a single OK button is shown
        if (input.getVisibility() == View.GONE){
            btnPositive.setVisibility(View.GONE);
            btnNegative.setText(getResources().getString(R.string.dialog_ok));
        }
         TextView tv = (TextView) smsDialog.findViewById(android.R.id.message);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));
        tv.setGravity(Gravity.CENTER);
    }

    @Override
    public void onStop() {
        AppUtils.hideKeyboard(getActivity());
        super.onStop();
    }

    public void restoreSavedAccount() {
        SharedPreferences secureState = getActivity().getSharedPreferences("PREFS_FILE" + getActivity().getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        Gson gson = new Gson();
        Attachment last = gson.fromJson(secureState.getString("SELECTED_ACCOUNT_ENTIITY", ""), Attachment.class);
        String current = gson.toJson(AppUtils.companyInfo);
        // Keeps the saved account entity unless the current one is newer and checked
        if(last == null || last.data == null) {
            if (AppUtils.companyInfo.data == null && AppUtils.companyInfo.checked) {
                fetchAccount(getActivity(), secureState.getString("SESSION_TOKEN", ""));
            } else {
                secureState.edit().putString("SELECTED_ACCOUNT_ENTIITY", current).apply();
            }
        }else if(last.date.before(AppUtils.companyInfo.date) || !AppUtils.companyInfo.checked) {
            secureState.edit().putString("SELECTED_ACCOUNT_ENTIITY", current).apply();
        }else {
            AppUtils.companyInfo = last;
        }
        loadProviderLogo();
    }

}
