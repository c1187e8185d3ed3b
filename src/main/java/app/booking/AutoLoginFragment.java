/*
 * Drives the automatic login screen. A tap on the message text goes to LoginClickListener, and a
 * login sent by startAutoLogin returns in autoLoginCallback, which saves the session token, fills
 * shared AppUtils state and checks runtime permissions. Once all are granted, navigateAfterLogin
 * reconciles the cached account entity, runs the enabled sync calls and opens FindACarActivity or
 * BookRideActivity, finishing the host activity. A refused permission leads to a logout that may
 * return to LoginActivity.
 */
package app.booking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.config.AppConstants;
import app.ride.model.AccountInfo;
import app.ride.model.EntityRequest;
import app.ride.model.ApiResponse;
import app.ride.model.Contact;
import app.ride.model.LocationRequest2;
import app.ride.model.PinRequest;
import app.ride.model.ServiceOptions;
import app.ride.model.SessionRequest;

import com.google.gson.Gson;

import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.FindACarActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.structs.Attachment;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideServiceClient;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.mylimo.R;

@SuppressLint("SimpleDateFormat")
public class AutoLoginFragment extends Fragment {

    /**
     * Set by autoLoginCallback; navigateAfterLogin reads its category name as the session token,
     * so navigation must not run before a login result arrives.
     */
    ServiceOptions loginResult;

    private View rootView = null;
    /**
     * Package-visible because the retry dialog listeners call performClick on it.
     */
    TextView messageView = null;
    ImageView logoView = null;

    /**
     * Assigned in onActivityCreated together with settings; startAutoLogin and the sync methods
     * dereference them, so they need that callback to have run.
     */
    private RideServiceClient apiClient = null;
    private SessionManager settings = null;

    private RideServiceClient.ResultCallback initCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse result) {

            if (result.getStatusCode() == 999) {

                if (result instanceof AccountInfo) {

                    AccountInfo info = (AccountInfo) result;

                }
            }
        }
    };

    /**
     * Handles the reply to startAutoLogin. Status 999 continues only for a ServiceOptions result
     * that also passes checkPlayServices; any other status shows the server message in a dialog
     * that leads to LoginActivity.
     */
    private RideServiceClient.ResultCallback autoLoginCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse result) {

            if (result.getStatusCode() == 999) {

                if (result instanceof ServiceOptions && AppUtils.checkPlayServices(getActivity())) {

                    AppUtils.selectedAirportCode = getActivity().getPackageName();

                    loginResult = (ServiceOptions) result;

                    SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE" + AutoLoginFragment.this.getString(R.string.app_name), 0);

                    // commit writes synchronously, so the token is stored before
                    // showPermissionsError reads it back.
                    prefs.edit().putString("SESSION_TOKEN", loginResult.getCategoryName()).commit();

                    // An existing reference number is kept; only when none is stored does the
                    // category name take its place for later logins.
                    if (prefs.getString("REFERENCE_NUMBER", "").isEmpty())
                        prefs.edit().putString("REFERENCE_NUMBER", loginResult.getCategoryName()).apply();

                    AppUtils.selectedTripIndex = loginResult.getSeatLimit();
                    AppUtils.currentAddressText = loginResult.getDescription();
                    AppUtils.tripList = loginResult.getVehicleOptions();

                    AppUtils.buildNavMenu(getActivity());

                    requestPermissionsIfNeeded();

                }
            } else {

                AppUtils.showMessageDialog(getActivity(), "Error", "Sorry, automatic login failed." + "\n" + result.getMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE" + AutoLoginFragment.this.getString(R.string.app_name), 0);
                        getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                        getActivity().finish();
                    }
                });
            }
        }
    };

    /**
     * Result of the logout sent from the permissions error dialog: on status 999 it returns to
     * LoginActivity only when the stored user may not log in without a PIN, otherwise this screen
     * stays.
     */
    private RideServiceClient.ResultCallback permissionRetryCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse result) {

            if (result.getStatusCode() == 999) {

                if (!settings.getUser().getCanLoginWithoutPin()) {

                    getActivity().getSharedPreferences("PREFS_FILE" + AutoLoginFragment.this.getString(R.string.app_name), 0);
                    redirectToLogin();
                }
            }

        }
    };

    /**
     * One refusal shows the permissions error and stops. An empty grantResults array, which
     * Android delivers when the request is interrupted, passes the loop and navigates.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Verify that each required permission has been granted, otherwise show the permissions error.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                showPermissionsError();
                return;
            }
        }

        navigateAfterLogin();
    }

    /**
     * Asks for all of AppConstants.permissions under request code 1 when any one is missing; the
     * answer arrives in onRequestPermissionsResult.
     */
    void requestPermissionsIfNeeded() {

        if (!hasPermissions(getActivity(), AppConstants.permissions)) {

            requestPermissions(AppConstants.permissions, 1);
        } else
            navigateAfterLogin();  // Otherwise, A-OK!
    }

    @Override
    public void onStart() {

        super.onStart();

        loadSelectedAccount();

    }

    void navigateAfterLogin() {

        // A failure while reconciling the cached account is ignored so navigation still proceeds.
        try {
            refreshSelectedAccount();

        } catch (Exception e) {
            AppUtils.ignoreError(e);
        }

        // Each sync runs only when its flag equals 1; a settings flag of 0 starts the local
        // airport tasks instead, and any other value runs neither branch.
        if (settings.getProfileSyncFlag() == 1)
            syncProfile(getActivity(), "YOUR_API_KEY", loginResult.getCategoryName());

        if (settings.getSettingsSyncFlag() == 1) {

            syncSettings(getActivity(), "YOUR_API_KEY", loginResult.getCategoryName());

        } else if (settings.getSettingsSyncFlag() == 0) {

            // Both tasks run in parallel on the thread pool, each with the result of its own
            // loadAirports call.
            apiClient.new NearbyStopsTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppUtils.loadAirports(getActivity()));
            apiClient.new SortByNameTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppUtils.loadAirports(getActivity()));
        }

        if (settings.getSessionSyncFlag() == 1)
            sendSessionUpdate(getActivity(), "YOUR_API_KEY", loginResult.getCategoryName());

        // A boolean resource picks the first screen; finishing afterwards keeps back from
        // returning here.
        if (getResources().getBoolean(R.bool.FindACar_OnLaunch))
            getActivity().startActivity(new Intent(getActivity(), FindACarActivity.class));
        else
            getActivity().startActivity(new Intent(getActivity(), BookRideActivity.class));

        getActivity().finish();
    }

    /**
     * Fetches the entity named by companyInfo's title and reloads the account on any reply,
     * whatever its status. companyInfo and sessionToken must be non-null, and an empty token sends
     * nothing.
     */
    public void refreshAccount(Context ctx, final String sessionToken) {

        EntityRequest tAuth = new EntityRequest();

        tAuth.setApiKey("YOUR_API_KEY");
        tAuth.setSessionToken(sessionToken);
        tAuth.setEntityId(AppUtils.companyInfo.title);

        if (!sessionToken.equals(""))
            RideServiceClient.getInstance().getEntity(ctx, tAuth, new RideServiceClient.ResultCallback() {

                @Override
                public void onResult(ApiResponse result) {

                    loadSelectedAccount();
                }
            });
    }

    /**
     * Sends a SessionRequest through getMeetPointsList unless the token is empty;
     * navigateAfterLogin passes the same string it uses as API key as sessionID.
     */
    public void sendSessionUpdate(Context ctx, String sessionID, String sessionToken) {

        SessionRequest tRequest = new SessionRequest();
        tRequest.setApiKey("YOUR_API_KEY");
        tRequest.setSessionToken(sessionToken);

        if (!sessionToken.equals(""))
            apiClient.getMeetPointsList(getActivity(), sessionID, sessionToken, tRequest);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing LoginActivity in the task;
     * finish then ends the host activity.
     */
    public void redirectToLogin() {

        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        getActivity().startActivity(intent);
        getActivity().finish();
    }

    /**
     * Returns false at the first permission not granted; a null context, a null array or an empty
     * array returns true, so nothing is requested.
     */
    boolean hasPermissions(Context ctx, String... permissions) {
        if (ctx != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same shape as sendSessionUpdate, sending a PinRequest through getAirlinesList.
     */
    public void syncProfile(Context ctx, String sessionID, String sessionToken) {

        PinRequest tAirports = new PinRequest();
        tAirports.setApiKey("YOUR_API_KEY");
        tAirports.setSessionToken(sessionToken);

        if (!sessionToken.equals(""))
            apiClient.getAirlinesList(getActivity(), sessionID, sessionToken, tAirports);
    }

    /**
     * Sends a LocationRequest2 through getAirportsList with a null callback unless the token is
     * empty.
     */
    public void syncSettings(Context ctx, String sessionID, String sessionToken) {

        LocationRequest2 request = new LocationRequest2();

        request.setApiKey("YOUR_API_KEY");
        request.setSessionToken(sessionToken);

        if (!sessionToken.equals(""))
            apiClient.getAirportsList(getActivity(), request, null);
    }

    /**
     * The saved token is read before the dialog opens, so the logout sent from its button uses it
     * and reports to permissionRetryCallback.
     */
    public void showPermissionsError() {

        final RideServiceClient service = RideServiceClient.getInstance();

        final String sessionToken = getActivity().getSharedPreferences("PREFS_FILE" + AutoLoginFragment.this.getString(R.string.app_name), 0).getString("SESSION_TOKEN", "");

        AppUtils.showMessageDialog(getActivity(), "Permissions Error", "Please go to Settings to review and accept the required permissions. Once accepted, please login again.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                service.logout(getActivity(), permissionRetryCallback, "YOUR_API_KEY", sessionToken);
            }
        });
    }

    /**
     * Restores companyInfo from preferences only when it is null, so an in-memory entity takes
     * precedence. Any exception, such as from malformed saved JSON, is logged and skips the logo.
     */
    private void loadSelectedAccount() {

        try {

            if (AppUtils.companyInfo == null) {

                //retrieve selected account here
                SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE" + getActivity().getResources().getString(R.string.app_name), 0);

                Gson gson = new Gson();

                AppUtils.companyInfo = gson.fromJson(prefs.getString("SELECTED_ACCOUNT_ENTIITY", ""), Attachment.class);
            }

            // load logo
            AppUtils.loadCompanyLogo(logoView);

        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Reconciles the in-memory companyInfo with the saved copy, then reloads. companyInfo must be
     * non-null because it is serialised and its date, checked and data fields are read.
     */
    public void refreshSelectedAccount() {

        //refresh account information if it exists here
        SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE" + getActivity().getResources().getString(R.string.app_name), 0);
        Gson gson = new Gson();

        Attachment savedEntity = gson.fromJson(prefs.getString("SELECTED_ACCOUNT_ENTIITY", ""), Attachment.class);

        String newEntity = gson.toJson(AppUtils.companyInfo);

        // With saved data present, the in-memory entity is written over it when the saved date is
        // earlier or the in-memory one is not checked. Example: a saved date later than a checked
        // in-memory entity makes the saved copy replace it.
        if (savedEntity != null && savedEntity.data != null) {
            //so there was valid saved data here

            if (savedEntity.date.before(AppUtils.companyInfo.date) || !AppUtils.companyInfo.checked) //current one is more up to date
                prefs.edit().putString("SELECTED_ACCOUNT_ENTIITY", newEntity).apply();
            else
                AppUtils.companyInfo = savedEntity;
        } else {

            // Without saved data, a checked entity lacking data is fetched again with the saved
            // session token; any other case saves the current entity.
            if (AppUtils.companyInfo.data == null && AppUtils.companyInfo.checked)
                refreshAccount(getActivity(), prefs.getString("SESSION_TOKEN", ""));
            else
                prefs.edit().putString("SELECTED_ACCOUNT_ENTIITY", newEntity).apply();
        }

        loadSelectedAccount();
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        //initialise core components
        apiClient = RideServiceClient.getInstance();
        settings = SessionManager.getInstance(getActivity());

        apiClient.getRegistrationRequirements(getActivity(), "YOUR_API_KEY", getResources().getString(R.string.PROVIDER_ID), initCallback);

        AppUtils.selectedAirportCode = getActivity().getPackageName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        rootView = inflater.inflate(R.layout.auto_login, null);

        logoView = rootView.findViewById(R.id.ivBackgroundLogo);

        messageView = rootView.findViewById(R.id.tvAutoLoginMessage);

        // Taps on the message, including performClick from the retry dialogs, all reach this
        // listener.
        messageView.setOnClickListener(new LoginClickListener(this));

        return rootView;
    }

    /**
     * Packs the login into a Contact: email carries the device UUID, phone number the PIN, address
     * line the app version, postcode the provider id, and company the stored reference number or
     * the passed one when none is stored.
     */
    final void startAutoLogin(String referenceNumber, String pin) {

        Contact tContact = new Contact(); //send contact object

        tContact.setFullName("YOUR_API_KEY");
        tContact.setAge(4);
        tContact.setEmail(AppUtils.getUuid(getActivity()));

        tContact.setPhoneNumber(pin);
        tContact.setAddressLine(AppUtils.getAppVersionName(getActivity())); // send app version here
        tContact.setPostcode(getResources().getString(R.string.PROVIDER_ID));
        tContact.setCompany(getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0).getString("REFERENCE_NUMBER", referenceNumber));
        tContact.setLoyaltyTier(AppUtils.loginMode);

        apiClient.loginWithDeviceIdCheckProfile(getActivity(), autoLoginCallback, tContact);
    }

}
