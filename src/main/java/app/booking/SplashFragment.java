/*
 * Shows the splash logo, then after a delay runs the login check chain, which calls back into
 * requestLogin or redirectToLogin. A successful login reply is stored in loginResult and in
 * preferences. checkPermissions then reaches navigateNext, either directly or through the
 * permission result. navigateNext restores the selected account, starts background sync requests
 * chosen by SessionManager flags, and replaces this activity with the next screen. Every step
 * shares the preferences file named "PREFS_FILE" plus the app name.
 */
package app.booking;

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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.config.AppConstants;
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

import java.util.Timer;
import java.util.TimerTask;

public class SplashFragment extends Fragment {

    private View splashView = null;

    private ImageView logoView = null;
    private Animation logoAnimation = null;
    /**
     * Set only by loginCallback on success. navigateNext reads its getCategoryName() as the
     * session token, so navigateNext must run after a successful login.
     */
    ServiceOptions loginResult;


    private RideServiceClient requestManager = null;
    private SessionManager settings = null;

    private TimerTask launchTask = new LaunchTimerTask(this);
    /**
     * Handles the device-ID login reply. Status 999 counts as success, and any other status shows
     * an error dialog that leads back to LoginActivity.
     */
    private RideServiceClient.ResultCallback loginCallback = new RideServiceClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {

            if (response.getStatusCode() == 999) {

                // A 999 reply that is not a ServiceOptions, or a false AppUtils.checkPlayServices,
                // ends here with no navigation.
                if (response instanceof ServiceOptions) {
                    if (AppUtils.checkPlayServices(getActivity())) {
                        AppUtils.selectedAirportCode = getActivity().getPackageName();


                        loginResult = (ServiceOptions) response;

                        SharedPreferences settings = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
                        // getCategoryName() becomes the new SESSION_TOKEN, replacing the token the
                        // login check read.
                        String bearerToken = loginResult.getCategoryName();
                        settings.edit().putString("SESSION_TOKEN", bearerToken).apply();
                        String ref = settings.getString("REFERENCE_NUMBER", "");
                        // REFERENCE_NUMBER is written only while it is empty, so the first
                        // successful login fixes it and later replies leave it unchanged.
                        if (ref.isEmpty()) {
                            settings.edit().putString("REFERENCE_NUMBER", loginResult.getCategoryName()).apply();
                        }
                        // Copies reply fields into AppUtils statics before the navigation menu is
                        // built and permissions are checked.
                        AppUtils.selectedTripIndex = loginResult.getSeatLimit();
                        AppUtils.currentAddressText = loginResult.getDescription();
                        AppUtils.tripList = loginResult.getVehicleOptions();


                        AppUtils.buildNavMenu(getActivity());
                        checkPermissions();
                    }
                }
            } else {

                AppUtils.showMessageDialog(getActivity(), "Error", "Sorry, automatic login failed.\n" + response.getMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent loginIntent = new Intent(getActivity(),
                                LoginActivity.class);
                        getActivity().startActivity(loginIntent);
                        getActivity().finish();
                    }
                });
            }
        }
    };

    /**
     * Fills AppUtils.companyInfo from the saved JSON only while companyInfo is null. Gson parses
     * an empty saved string to null, and any exception is logged and swallowed.
     */
    private void loadAccount() {
        try {
            if (AppUtils.companyInfo == null) {
                String companyName = getActivity().getResources().getString(R.string.app_name);
                SharedPreferences settings = getActivity().getSharedPreferences("PREFS_FILE" + companyName, Context.MODE_PRIVATE);
                String saved = settings.getString("SELECTED_ACCOUNT_ENTIITY", "");
                AppUtils.companyInfo = new Gson().fromJson(saved, Attachment.class);
            }
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Callers pass the saved session token as ref and the saved PIN as phone, so the PIN travels
     * in the phone-number field. The reply goes to loginCallback.
     */
    final void requestLogin(String ref, String phone) {

        Contact account = new Contact();
        account.setFullName("YOUR_API_KEY");
        account.setAge(4);
        account.setEmail(AppUtils.getUuid(getActivity()));
        account.setPhoneNumber(phone);
        account.setAddressLine(AppUtils.getAppVersionName(getActivity()));
        account.setPostcode(getResources().getString(R.string.PROVIDER_ID));
        SharedPreferences settings = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
        // ref is only the default. When the REFERENCE_NUMBER key is absent, as on a first run, ref
        // is sent; after loginCallback stores a value, the stored value is sent instead.
        account.setCompany(settings.getString("REFERENCE_NUMBER", ref));
        account.setLoyaltyTier(AppUtils.loginMode);
        requestManager.loginWithDeviceIdCheckProfile(getActivity(), loginCallback, account);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is not checked. Any denied entry shows the permission error, and an
        // empty grantResults array leaves all_granted true, so it proceeds to navigateNext.
        boolean all_granted = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                all_granted = false;
                break;
            }
        }
        if (all_granted) {
            navigateNext();
        } else {
            showPermissionError();
        }
    }

    void checkPermissions() {

        boolean permissionsAcquired =
                hasPermissions(getActivity(), AppConstants.permissions);
        if (!permissionsAcquired) {
            // Uses request code 1, and the answer comes back through onRequestPermissionsResult.
            requestPermissions(AppConstants.permissions, 1);
        } else {
            navigateNext();
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // logoAnimation is loaded in onActivityCreated, which the fragment lifecycle runs before
        // onResume.
        logoView.startAnimation(logoAnimation);

    }


    void navigateNext() {
        try {
            // A failure while restoring the account goes to AppUtils.ignoreError, so the sync
            // steps and navigation still run.
            restoreSavedAccount();
        } catch (Exception e) {
            AppUtils.ignoreError(e);
        }
        if (settings.getProfileSyncFlag() == 1) {
            sendAccountInfo(getActivity(), "YOUR_API_KEY", loginResult.getCategoryName());
        }
        // Settings sync flag 1 sends a status update. Flag 0 instead starts two tasks on the
        // shared thread pool, each given AppUtils.loadAirports, and any other value does neither.
        if (settings.getSettingsSyncFlag() == 1) {
            sendStatusUpdate(getActivity(), "YOUR_API_KEY", loginResult.getCategoryName());
        } else if (settings.getSettingsSyncFlag() == 0) {
            requestManager.new NearbyStopsTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppUtils.loadAirports(getActivity()));
            requestManager.new SortByNameTask(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppUtils.loadAirports(getActivity()));
        }
        if (settings.getSessionSyncFlag() == 1) {
            sendSessionUpdate(getActivity(), "YOUR_API_KEY", loginResult.getCategoryName());
        }

        // The FindACar_OnLaunch boolean resource chooses the next screen, and both branches finish
        // this activity.
        if (getResources().getBoolean(R.bool.FindACar_OnLaunch)) {
            getActivity().startActivity(new Intent(getActivity(),
                    FindACarActivity.class));
            getActivity().finish();
        } else {
            getActivity().startActivity(new Intent(getActivity(),
                    BookRideActivity.class));
            getActivity().finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets up the shared client and session manager that navigateNext and the send methods
        // use, before the timer can fire.
        requestManager = RideServiceClient.getInstance();
        settings = SessionManager.getInstance(getActivity());

        logoView.setVisibility(View.VISIBLE);
        logoView.setImageResource(R.drawable.provider_splash);
        logoAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.show_logo);

        // Runs launchTask once after 3000 ms on the Timer's own thread, which is why
        // LaunchTimerTask posts to the UI thread.
        new Timer().schedule(launchTask, 3000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // logoView is assigned here and must exist before onActivityCreated makes it visible.
        super.onCreate(savedInstanceState);
        splashView = inflater.inflate(R.layout.splash_screen, null);
        logoView = splashView.findViewById(R.id.ivLogo);
        return splashView;
    }


    /**
     * Reads AppUtils.companyInfo.title, so companyInfo must be non-null, and sends nothing for an
     * empty token. On any reply the callback calls loadAccount, which only reparses the saved JSON
     * while companyInfo is null.
     */
    public void refreshAccount(Context context, String sessionToken) {
        EntityRequest accountRequest = new EntityRequest();
        accountRequest.setApiKey("YOUR_API_KEY");
        accountRequest.setSessionToken(sessionToken);
        accountRequest.setEntityId(AppUtils.companyInfo.title);
        if (!sessionToken.equals("")) {

            final RideServiceClient.ResultCallback acctCallback = new RideServiceClient.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    loadAccount();
                }
            };
            RideServiceClient requestManager = RideServiceClient.getInstance();
            requestManager.getEntity(context, accountRequest, acctCallback);
        }

    }

    public void sendSessionUpdate(Context context, String apiKey, String sessionToken) {
        SessionRequest request = new SessionRequest();
        request.setApiKey("YOUR_API_KEY");
        request.setSessionToken(sessionToken);
        // The meet-points request is made only for a non-empty token, and no result callback is
        // registered here.
        if (!sessionToken.equals("")) {
            requestManager.getMeetPointsList(getActivity(), apiKey, sessionToken, request);
        }

    }

    public void redirectToLogin() {
        Intent loginAgain = new Intent(getActivity(),
                LoginActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing LoginActivity in the
        // task, and finish then closes the splash activity.
        loginAgain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(loginAgain);

        getActivity().finish();
    }

    /**
     * Returns false at the first permission not granted. A null context, a null array or an empty
     * array all count as granted.
     */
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

    public void sendAccountInfo(Context context, String apiKey, String sessionToken) {
        PinRequest accountRequest = new PinRequest();
        accountRequest.setApiKey("YOUR_API_KEY");
        accountRequest.setSessionToken(sessionToken);
        // The account request goes through getAirlinesList only when the token is non-empty.
        if (!sessionToken.equals("")) {
            requestManager.getAirlinesList(getActivity(), apiKey, sessionToken, accountRequest);
        }
    }


    public void sendStatusUpdate(Context context, String apiKey, String sessionToken) {
        LocationRequest2 request = new LocationRequest2();
        request.setApiKey("YOUR_API_KEY");
        request.setSessionToken(sessionToken);
        // Same empty-token guard, and the airports request passes a null callback.
        if (!sessionToken.equals("")) {
            requestManager.getAirportsList(getActivity(), request, null);
        }
    }

    public void showPermissionError() {
        // Any dialog button calls redirectToLogin.
        AppUtils.showMessageDialog(getActivity(), "Permissions Error", "Please go to Settings to review and accept the required permissions. Once accepted, please login again.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                redirectToLogin();
            }
        });
    }

    /**
     * Reconciles the account saved under SELECTED_ACCOUNT_ENTIITY with AppUtils.companyInfo. The
     * result is either adopting the saved account, refreshing it from the server, or writing the
     * current account over the saved one.
     */
    public void restoreSavedAccount() {
        String companyName = getActivity().getResources().getString(R.string.app_name);
        SharedPreferences settings = getActivity().getSharedPreferences("PREFS_FILE" + companyName, Context.MODE_PRIVATE);
        Gson parser = new Gson();
        Attachment savedAccount = parser.fromJson(settings.getString("SELECTED_ACCOUNT_ENTIITY", ""), Attachment.class);
        String currentAccount = parser.toJson(AppUtils.companyInfo);
        if (savedAccount != null && savedAccount.data != null) {
            // When AppUtils.companyInfo is null the saved account is taken directly; otherwise its
            // date and checked are compared.
            if (AppUtils.companyInfo == null || (!savedAccount.date.before(AppUtils.companyInfo.date) && AppUtils.companyInfo.checked)) {
                // For example, with equal dates and a checked current account, before() is false,
                // so the saved account is adopted without a write. With an earlier saved date, the
                // code falls through and the current JSON overwrites the saved entry.
                AppUtils.companyInfo = savedAccount;
                return;
            }
        } else if (AppUtils.companyInfo.data == null && AppUtils.companyInfo.checked) {
            // Reached when nothing usable is saved and the current account is checked but has no
            // data. It fetches the account again with the saved token instead of writing.
            String bearerToken = settings.getString("SESSION_TOKEN", "");
            refreshAccount(getActivity(), bearerToken);
            return;
        }
        // Fallthrough case, taken for example when the current account is unchecked or newer than
        // the saved one.
        settings.edit().putString("SELECTED_ACCOUNT_ENTIITY", currentAccount).apply();
    }


}
