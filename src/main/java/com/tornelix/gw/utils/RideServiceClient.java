/*
 * Sends each ride-service call as a SOAP request and hands the parsed reply back to the caller on
 * the main thread. Each public method starts an AsyncTask on the shared thread pool. It may show a
 * progress dialog in onPreExecute, then builds XML with SoapRequestBuilder in doInBackground, runs
 * it through requestEncoder.encodeRequest and passes it to transport.parseResponse with the name
 * of the expected result element, and finally dismisses the dialog and calls the ResultCallback in
 * onPostExecute. Several calls run a second request in the same background task when the first
 * returns status 999, the value the code treats as success. Results are also written into shared
 * state: the SessionManager cache, SharedPreferences, and static fields and adapters on AppUtils.
 * Two nested tasks sort the airport list by distance and by city once it arrives.
 */
package com.tornelix.gw.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

import app.adapters.AirlineStore;
import app.ride.model.AccountInfo;
import app.ride.model.AddressInfo;
import app.ride.model.AddressLookupRequest;
import app.ride.model.Alert;
import app.ride.model.ApiResponse;
import app.ride.model.BookingRecord;
import app.ride.model.BookingSummary;
import app.ride.model.CancelRequest;
import app.ride.model.Charge;
import app.ride.model.ChargeResponse;
import app.ride.model.ExtraComponent;
import app.ride.model.EntityRequest;
import app.ride.model.GeoPoint;
import app.ride.model.LegComponent;
import app.ride.model.LineItem;
import app.ride.model.LineItem2;
import app.ride.model.LinkInfo;
import app.ride.model.LinkItem;
import app.ride.model.LocationInfo;
import app.ride.model.LocationRequest2;
import app.ride.model.NameParts;
import app.ride.model.OptionComponent;
import app.ride.model.Passenger;
import app.ride.model.PinRequest;
import app.ride.model.PlaceInfo;
import app.ride.model.ProductComponent;
import app.ride.model.Quote;
import app.ride.model.RateRequest;
import app.ride.model.RateSelection;
import app.ride.model.Record;
import app.ride.model.RideDetailsRequest;
import app.ride.model.RideRequest;
import app.ride.model.RideStatusRequest;
import app.ride.model.RouteInfo;
import app.ride.model.SearchRequest;
import app.ride.model.ServiceOption;
import app.ride.model.ServiceOptions;
import app.ride.model.SessionInfo;
import app.ride.model.SessionRequest;
import app.ride.model.SupplementComponent;
import app.ride.model.Trip;
import app.ride.model.Trip2;
import app.ride.model.TripSegment;
import app.ride.model.Traveler;
import app.ride.model.VehicleTypeItem;
import app.ride.model.Vehicle;
import app.ride.model.Waypoint;
import app.ride.model.Contact;
import app.ride.model.BookingHolder;

import com.google.gson.Gson;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.structs.Place;
import com.tornelix.mylimo.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * The suppressed checks match what follows: each anonymous AsyncTask below is an inner class
 * holding the Context it was given until it finishes, and getRates builds log tags longer than the
 * platform's usual limit by adding a vehicle code to a fixed prefix.
 */
@SuppressLint({"StaticFieldLeak", "LongLogTag"})
public class RideServiceClient
{
    // Receives the parsed reply of one request. Every call this class makes to it happens inside
    // an onPostExecute, so on the main thread. The concrete type of the argument depends on the
    // result element that was parsed, and callers cast it to the subclass they expect.
    public interface ResultCallback
    {
        /**
         * The argument may carry any status, not only 999, except where a method says otherwise.
         * getEntity only calls back on 999, and getRates passes an empty LineItem.
         */
        void onResult(ApiResponse result);
    }

    // Created in the static block when the class loads, so getInstance never returns null and
    // every caller shares the same localStore, transport and requestEncoder.
    private static RideServiceClient instance;
    // Stays null until the first method that needs it builds it from the Context it received:
    // refreshSession, updateUserInfo, the login methods, getRegistrationRequirements or
    // getUserInfo. The same SessionManager is then reused for every later call, whatever Context
    // those calls pass.
    private SessionManager localStore = null;
    // Sends an encoded request and parses the reply. The second argument to parseResponse names
    // the result element, and the casts in the callers show that the returned ApiResponse subclass
    // follows from that name: GetEntityResult yields a ProductComponent, for example, and
    // GetUserInfo2Result a LegComponent.
    private XmlResponseParser transport;
    // Turns the XML text from SoapRequestBuilder into the form that transport.parseResponse sends.
    // Every request in this class goes through encodeRequest before parsing.
    private ApiUrls requestEncoder;

    // Private, so the static instance is the only object of this class. Both collaborators are
    // fetched as their own shared instances.
    private RideServiceClient()
    {
        transport = XmlResponseParser.getInstance();
        requestEncoder = ApiUrls.getInstance();
    }

    static
    {
        instance = new RideServiceClient();
    }

    public static RideServiceClient getInstance()
    {
        return instance;
    }

    // Runs the session-info request synchronously on the calling thread. It does network work, so
    // it must only run off the main thread, as it does from refreshSessionAsync and the login
    // tasks. On status 999 the reply is cast to BookingHolder and its booking is saved to
    // localStore. Any other status leaves the cache as it was and reports nothing to the caller.
    // The first two lines let it run even when no earlier call has built localStore or
    // requestEncoder.
    private void refreshSession(Context context, String str, String sessionCode)
    {
        if (localStore == null) localStore = SessionManager.getInstance(context);
        if (requestEncoder == null) requestEncoder = ApiUrls.getInstance();

        final String soapRequestBody = SoapRequestBuilder.getSessionProviderInfoForTokenXml(str, sessionCode);
        final String encoded = requestEncoder.encodeRequest(soapRequestBody);
        // The reply is read from the GetSessionProviderInfoForTokenResult element. The cast below
        // depends on a 999 reply to that element being a BookingHolder.
        ApiResponse response = transport.parseResponse(encoded, "GetSessionProviderInfoForTokenResult");
        if (response.getStatusCode() == 999)
        {
            //save to local storage
            localStore.saveBooking(((BookingHolder) response).getBooking());
        }
    }


    // Fetches every saved location for the given credentials, and always shows a dialog. The two
    // strings travel as the task's varargs, so params[0] is apiKey and params[1] is session. Keep
    // that order if the signature changes.
    public void fetchUserLocations(final Context context, final ResultCallback callback, String apiKey, String session) {
        new AsyncTask<String, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(String... params) {
              String requestBody;
              String password = params[0];
              String sessionToken = params[1];

              requestBody = SoapRequestBuilder.getUserLocationsAllXml(password, sessionToken);
              final String encoded = requestEncoder.encodeRequest(requestBody);
              ApiResponse result = transport.parseResponse(encoded, "GetUserLocationsAllResult");
              return result;
            }
            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    // dismiss can throw once the window behind the dialog is gone, for instance
                    // after the activity finished. The error is swallowed so the callback still
                    // runs.
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}

                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{apiKey, session});
    }

    // Same request shape as fetchUserLocations, but for payment methods. When showLoader is false,
    // progressDialog stays null and both dialog steps are skipped, so a quiet refresh shows
    // nothing on screen.
    public void fetchUserPaymentMethods(final Context context, final ResultCallback callback, String apiKey, String session, final boolean showLoader) {
        new AsyncTask<String, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(String... params) {
              final String requestBody = SoapRequestBuilder.getUserPaymentMethodsAllXml(params[0], params[1]);
              final String encoded = requestEncoder.encodeRequest(requestBody);
              ApiResponse result = transport.parseResponse(encoded, "GetUserPaymentMethodsAllResult");
              return result;
            }
            @Override
            protected void onPreExecute() {
              if (showLoader)
                progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (showLoader)
                        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}

                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{apiKey, session});
    }

    // The whole SearchRequest becomes the XML body, so any credentials the server needs must
    // already be set on it. The callback receives the GetUserRecentLocationsResult reply whatever
    // its status.
    public void fetchUserRecentLocations(final Context context, final ResultCallback callback, SearchRequest request) {
        new AsyncTask<SearchRequest, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(SearchRequest... params) {
                final String requestBody = SoapRequestBuilder.getUserRecentLocationsXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "GetUserRecentLocationsResult");
                return result;
            }
            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}

                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // Three strings are passed in the order apiKey, session, category and read back as params[0],
    // params[1] and params[2]. The reply comes from the GetUserRideFieldPickList2Result element.
    public void fetchUserRideFieldPickList(final Context context, final ResultCallback callback, String apiKey, String session, String category) {
        new AsyncTask<String, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(String... params) {
                final String requestBody = SoapRequestBuilder.getUserRideFieldPickListXml(params[0], params[1], params[2]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "GetUserRideFieldPickList2Result");
                return result;
            }
            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}

                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{apiKey, session, category});
    }

    // Shows no dialog and onPreExecute is empty, so repeated calls leave the screen untouched. The
    // reply reaches callback whatever its status, including non-999 replies.
    public void fetchVehiclesNearLocation(final Context context, final ResultCallback callback, LocationInfo request) {
        new AsyncTask<LocationInfo, Void, ApiResponse>()
        {
            @Override
            protected ApiResponse doInBackground(LocationInfo... params) {
                final String requestBody = SoapRequestBuilder.getVehiclesNearLocationXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "GetVehiclesNearLocationResult");
                return result;
            }
            @Override
            protected void onPreExecute() {}
            protected void onPostExecute(ApiResponse result) {
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // Sends a single insert request. Unlike updateUserPaymentMethod, the list is not fetched again
    // on success, so callback receives the InsertUserPaymentMethodResult reply itself.
    public void insertUserPaymentMethod(final Context context, final ResultCallback callback, RateSelection request, String apiKey, String session) {
        new AsyncTask<RateSelection, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(RateSelection... params) {
                final String requestBody = SoapRequestBuilder.insertUserPaymentMethodXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "InsertUserPaymentMethodResult");
                return result;
            }
            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }


    // The request type is written out in full because com.tornelix.gw.structs.Place is imported
    // under the same simple name. This method takes the app.ride.model class.
    public void resetUserPassword(final Context context, final ResultCallback callback, app.ride.model.Place request) {
        new AsyncTask<app.ride.model.Place, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(app.ride.model.Place... params) {
                final String requestBody = SoapRequestBuilder.resetUserPasswordXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "ResetUserPasswordResult");
                return result;
            }
            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}

                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // One round trip: changeRideXml builds the body from the Quote, and callback gets the
    // ChangeRideResult reply whatever its status.
    public void changeRide(final Context context, final ResultCallback callback, Quote request) {
        new AsyncTask<Quote, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(Quote... params) {
                final String requestBody = SoapRequestBuilder.changeRideXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "ChangeRideResult");
                return result;
            }
            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // Builds the confirmation request from the NameParts object and returns the
    // SendEmailConfirmationResult reply unchanged.
    public void sendEmailConfirmation(final Context context, final ResultCallback callback, NameParts request) {
        new AsyncTask<NameParts, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(NameParts... params) {
                final String requestBody = SoapRequestBuilder.sendEmailConfirmationXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "SendEmailConfirmationResult");
                return result;
            }
            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // The receipt request is read from the RequestRideReceipt2Result element. No local state
    // changes, and the callback decides what to show.
    public void requestRideReceipt(final Context context, final ResultCallback callback, LinkItem request) {
        new AsyncTask<LinkItem, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(LinkItem... params) {
                final String requestBody = SoapRequestBuilder.requestRideReceiptXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "RequestRideReceipt2Result");
                return result;
            }
            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // Submits the final ride actions from the LineItem2 request. Here the dialog call is wrapped
    // so that a failure to show it is logged and the request still goes ahead with progressDialog
    // left null.
    public void submitRideFinalActions(final Context context, final ResultCallback callback, LineItem2 request, String apiKey, String session) {
        new AsyncTask<LineItem2, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(LineItem2... params) {
                final String requestBody = SoapRequestBuilder.submitRideFinalActionsXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "SubmitRideFinalActionsResult");
                return result;
            }
            @Override
            protected void onPreExecute() {
                try {
                    progressDialog = AppUtils.showProgressDialog(context);
                } catch (Exception e){
                    AppUtils.logError(e);
                }
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // Unlike most calls, the reply element name ends in Response rather than Result. If the
    // server's element name changes, parseResponse must be given the new one.
    public void submitRideRatings(final Context context, final ResultCallback callback, BookingSummary request, String apiKey, String session) {
        new AsyncTask<BookingSummary, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(BookingSummary... params) {
                final String requestBody = SoapRequestBuilder.rideReviewSubmitRatingsXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "RideReviewSubmitRatingsResponse");
                return result;
            }
            @Override
            protected void onPreExecute() {
                try {
                    progressDialog = AppUtils.showProgressDialog(context);
                } catch (Exception e){
                    AppUtils.logError(e);
                }
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // The reply comes from UpdateUserPassword2Result. Nothing is cached locally, so a new password
    // takes effect only through whatever the callback does next.
    public void updateUserPassword(final Context context, final ResultCallback callback, SessionInfo request) {
        new AsyncTask<SessionInfo, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(SessionInfo... params) {
                final String requestBody = SoapRequestBuilder.updateUserPasswordXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "UpdateUserPassword2Result");
                return result;
            }
            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // Moves refreshSession onto the thread pool and returns at once. There is no callback, so the
    // only visible outcome is the cached booking changing on a 999 reply. str and sessionCode are
    // read inside the anonymous class, which is why they must stay effectively final.
    public void refreshSessionAsync(final Context context, String str, String sessionCode) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... nothing) {
                refreshSession(context, str, sessionCode);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // showDialog controls both creating and dismissing the dialog. When it is false,
    // progressDialog stays null and the dismiss guard skips it.
    public void updateUserInfo(final Context context, final ResultCallback callback, TripSegment request, final boolean showDialog) {
        new AsyncTask<TripSegment, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                if (showDialog)
                    progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(TripSegment... params) {
                // Built here because the save below runs on this background thread and may be the
                // first use of localStore.
                if (localStore == null) localStore = SessionManager.getInstance(context);
                final String requestBody = SoapRequestBuilder.updateUserInfoXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "UpdateUserInfo2Result");
                // On status 999 the profile saved locally is the leg taken from the request, not
                // anything from the reply, so the cache matches what was sent. Any other status
                // leaves the cache untouched.
                if (result.getStatusCode() == 999)
                {
                    localStore.saveProfile(context, params[0].getLeg());
                }
                return result;
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // On status 999 a second request reloads every saved location, and its reply replaces the
    // update reply. Callback therefore receives a GetUserLocationsAllResult reply on success and
    // the UpdateUserLocation3Result reply on failure, and must handle both. apiKey and session are
    // captured for that second request.
    public void updateUserLocation(final Context context, final ResultCallback callback, Passenger request, String apiKey, String session) {
        new AsyncTask<Passenger, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
              progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(Passenger... params) {
              final String requestBody = SoapRequestBuilder.updateUserLocationXml(params[0]);
              final String encoded = requestEncoder.encodeRequest(requestBody);
              ApiResponse result = transport.parseResponse(encoded, "UpdateUserLocation3Result");

              if (result.getStatusCode() == 999) //refresh list
              {
                // Runs on the same background thread right after the update, so the list the
                // caller sees already includes the change.
                final String requestBody2 = SoapRequestBuilder.getUserLocationsAllXml(apiKey, session);
                final String encoded2 = requestEncoder.encodeRequest(requestBody2);
                result = transport.parseResponse(encoded2, "GetUserLocationsAllResult");
              }
              return result;
            }
            protected void onPostExecute(ApiResponse result) {
              try {
                  if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
              } catch (Exception e){}
              callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // Works in two steps like updateUserLocation. After a 999 update, the payment methods are
    // fetched again and that list reply is returned in place of the UpdateUserPaymentMethod2Result
    // reply.
    public void updateUserPaymentMethod(final Context context, final ResultCallback callback, RateSelection request, String apiKey, String session) {
        new AsyncTask<RateSelection, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(RateSelection... params) {
                final String requestBody = SoapRequestBuilder.updateUserPaymentMethodXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "UpdateUserPaymentMethod2Result");

                if (result.getStatusCode() == 999) //refresh list
                {
                    final String requestBody2 =  SoapRequestBuilder.getUserPaymentMethodsAllXml(apiKey, session);
                    final String encoded2 = requestEncoder.encodeRequest(requestBody2);
                    result = transport.parseResponse(encoded2, "GetUserPaymentMethodsAllResult");
                }
                return result;
            }
            protected void onPostExecute(ApiResponse result) {
              try {
                  if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
              } catch (Exception e){}
              callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // The five login methods share one flow after a 999 reply. refreshSession caches the booking,
    // a GetUserInfo2 request loads the profile, the guest flag is stored in AppUtils and in
    // preferences, and the profile is saved. All of this runs in doInBackground, so the callback
    // sees the login reply only after every follow-up step has finished.
    public void loginAsNewUserCheckProfile(final Context context, final ResultCallback callback, Trip request) {
        new AsyncTask<Trip, Void, ApiResponse>() {
            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(Trip... params)
            {
                // Built on the background thread because saveProfile and refreshSession below both
                // need it.
                if (localStore == null) localStore = SessionManager.getInstance(context);

                final String requestBody = SoapRequestBuilder.userLoginAsNewUserCheckProfileXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "UserLoginAsNewUserCheckProfile2Result");
                if (result.getStatusCode() == 999) // success Login Code
                {
                    // A 999 reply to this element is expected to be a ServiceOptions. Its category
                    // name serves as the code for both follow-up requests.
                    ServiceOptions serviceOptionsResponse = ((ServiceOptions) result);
                    // Runs synchronously on this background thread, so the booking is cached
                    // before the profile request starts. The first argument is a fixed string
                    // literal, used again as the profile request's name and in the logout call
                    // inside NearbyStopsTask.
                    refreshSession(context, "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E", serviceOptionsResponse.getCategoryName());

                    final String userNameStr = "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E";
                    final PlaceInfo getUserInfoRequest = new PlaceInfo();
                    getUserInfoRequest.setName(userNameStr);
                    getUserInfoRequest.setCode(serviceOptionsResponse.getCategoryName());
                    // The coordinate is optional. If AppUtils.lastLocation is null the request
                    // goes without it, and an error while building it is logged instead of
                    // stopping the login.
                    try {
                      if (AppUtils.lastLocation != null)
                        getUserInfoRequest.coordinate = new GeoPoint(AppUtils.lastLocation.latitude, AppUtils.lastLocation.longitude);
                    } catch (Exception e){ AppUtils.logError(e); }

                    final String requestBody2 = SoapRequestBuilder.getUserInfoXml(getUserInfoRequest);
                    final String encoded2 = requestEncoder.encodeRequest(requestBody2);
                    // The cast depends on GetUserInfo2Result always parsing to a LegComponent.
                    LegComponent profileInfo = (LegComponent) transport.parseResponse(encoded2, "GetUserInfo2Result");

                    // The guest flag comes from getInstantBooking on the login reply, not from the
                    // profile. It is kept in memory and in the preferences file named "PREFS_FILE"
                    // plus the app_name string. commit writes synchronously, which only blocks
                    // this background thread.
                    AppUtils.loggedInAsGuest = serviceOptionsResponse.getInstantBooking();
                    SharedPreferences sPref = context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE);
                    sPref.edit().putBoolean("loggedInAsGuest", AppUtils.loggedInAsGuest).commit();

                    // Saved without a null check on the leg. getUserInfo, by contrast, skips a
                    // null leg.
                    localStore.saveProfile(context, profileInfo.getLeg());
                }
                return result;
            }
            @Override
            protected void onPostExecute(ApiResponse result) {
              try {
                  if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
              } catch (Exception e){}
              callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // Same login flow as loginAsNewUserCheckProfile. Only the request differs, built from a Trip2,
    // and the reply element, which ends in Response.
    public void loginAsNewUserProfileChoice(final Context context, final ResultCallback callback, Trip2 request) {
        new AsyncTask<Trip2, Void, ApiResponse>() {
            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(Trip2... params)
            {
                // Built here so the follow-up steps after a 999 reply can cache the booking and
                // the profile.
                if (localStore == null) localStore = SessionManager.getInstance(context);


                final String requestBody = SoapRequestBuilder.userLoginAsNewUserProfileChoiceXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "UserLoginAsNewUserProfileChoiceResponse");
                if (result.getStatusCode() == 999) // success Login Code
                {
                    ServiceOptions serviceOptionsResponse = ((ServiceOptions) result);
                    refreshSession(context, "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E", serviceOptionsResponse.getCategoryName());

                    final String userNameStr = "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E";
                    final PlaceInfo getUserInfoRequest = new PlaceInfo();
                    getUserInfoRequest.setName(userNameStr);
                    getUserInfoRequest.setCode(serviceOptionsResponse.getCategoryName());
                    try {
                      if (AppUtils.lastLocation != null)
                        getUserInfoRequest.coordinate = new GeoPoint(AppUtils.lastLocation.latitude, AppUtils.lastLocation.longitude);
                    } catch (Exception e){ AppUtils.logError(e); }

                    final String requestBody2 = SoapRequestBuilder.getUserInfoXml(getUserInfoRequest);
                    final String encoded2 = requestEncoder.encodeRequest(requestBody2);
                    LegComponent profileInfo = (LegComponent) transport.parseResponse(encoded2, "GetUserInfo2Result");

                    AppUtils.loggedInAsGuest = serviceOptionsResponse.getInstantBooking();
                    SharedPreferences sPref = context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE);
                    sPref.edit().putBoolean("loggedInAsGuest", AppUtils.loggedInAsGuest).commit();

                    localStore.saveProfile(context, profileInfo.getLeg());
                }
                return result;
            }
            @Override
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }


    // Device-id login. It sends a Contact and reads UserLoginWithDeviceIdCheckProfileResult, then
    // follows the shared post-login steps on a 999 reply.
    public void loginWithDeviceIdCheckProfile(final Context context, final ResultCallback callback, Contact request) {
        new AsyncTask<Contact, Void, ApiResponse>() {
            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(Contact... params)
            {
                if (localStore == null) localStore = SessionManager.getInstance(context);

                final String requestBody = SoapRequestBuilder.userLoginWithDeviceIdCheckProfileXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "UserLoginWithDeviceIdCheckProfileResult");
                if (result.getStatusCode() == 999) // success Login Code
                {
                    ServiceOptions serviceOptionsResponse = ((ServiceOptions) result);
                    refreshSession(context, "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E", serviceOptionsResponse.getCategoryName());

                    final String userNameStr = "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E";
                    final PlaceInfo getUserInfoRequest = new PlaceInfo();
                    getUserInfoRequest.setName(userNameStr);
                    getUserInfoRequest.setCode(serviceOptionsResponse.getCategoryName());
                    try {
                      if (AppUtils.lastLocation != null)
                        getUserInfoRequest.coordinate = new GeoPoint(AppUtils.lastLocation.latitude, AppUtils.lastLocation.longitude);
                    } catch (Exception e){ AppUtils.logError(e); }

                    final String requestBody2 = SoapRequestBuilder.getUserInfoXml(getUserInfoRequest);
                    final String encoded2 = requestEncoder.encodeRequest(requestBody2);
                    LegComponent profileInfo = (LegComponent) transport.parseResponse(encoded2, "GetUserInfo2Result");

                    AppUtils.loggedInAsGuest = serviceOptionsResponse.getInstantBooking();
                    SharedPreferences sPref = context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE);
                    sPref.edit().putBoolean("loggedInAsGuest", AppUtils.loggedInAsGuest).commit();

                    localStore.saveProfile(context, profileInfo.getLeg());
                }
                return result;
            }
            @Override
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // Differs from loginWithDeviceIdCheckProfile only in the builder method and the reply element,
    // UserLoginWithDeviceIdCheckProfile2Result. The follow-up steps after a 999 reply are the
    // same.
    public void loginWithDeviceIdCheckProfile2(final Context context, final ResultCallback callback, Contact request) {
        new AsyncTask<Contact, Void, ApiResponse>() {
            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(Contact... params)
            {
                if (localStore == null) localStore = SessionManager.getInstance(context);

                final String requestBody = SoapRequestBuilder.userLoginWithDeviceIdCheckProfile2Xml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "UserLoginWithDeviceIdCheckProfile2Result");
                if (result.getStatusCode() == 999) // success Login Code
                {
                    ServiceOptions serviceOptionsResponse = ((ServiceOptions) result);
                    refreshSession(context, "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E", serviceOptionsResponse.getCategoryName());

                    final String userNameStr = "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E";
                    final PlaceInfo getUserInfoRequest = new PlaceInfo();
                    getUserInfoRequest.setName(userNameStr);
                    getUserInfoRequest.setCode(serviceOptionsResponse.getCategoryName());
                    try {
                      if (AppUtils.lastLocation != null)
                        getUserInfoRequest.coordinate = new GeoPoint(AppUtils.lastLocation.latitude, AppUtils.lastLocation.longitude);
                    } catch (Exception e){ AppUtils.logError(e); }

                    final String requestBody2 = SoapRequestBuilder.getUserInfoXml(getUserInfoRequest);
                    final String encoded2 = requestEncoder.encodeRequest(requestBody2);
                    LegComponent profileInfo = (LegComponent) transport.parseResponse(encoded2, "GetUserInfo2Result");

                    AppUtils.loggedInAsGuest = serviceOptionsResponse.getInstantBooking();
                    SharedPreferences sPref = context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE);
                    sPref.edit().putBoolean("loggedInAsGuest", AppUtils.loggedInAsGuest).commit();

                    localStore.saveProfile(context, profileInfo.getLeg());
                }
                return result;
            }
            @Override
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // Email login. It sends a Vehicle request to UserLoginWithEmailAddressCheckProfile2 and, on a
    // 999 reply, runs the same session, profile and guest-flag steps as the other login methods.
    public void loginWithEmailCheckProfile(final Context context, final ResultCallback callback, Vehicle request) {
        new AsyncTask<Vehicle, Void, ApiResponse>() {
            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(Vehicle... params)
            {
                if (localStore == null) localStore = SessionManager.getInstance(context);

                final String requestBody = SoapRequestBuilder.userLoginWithEmailAddressCheckProfile2Xml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "UserLoginWithEmailAddressCheckProfile2Result");
                if (result.getStatusCode() == 999) // success Login Code
                {
                    ServiceOptions serviceOptionsResponse = ((ServiceOptions) result);
                    refreshSession(context, "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E", serviceOptionsResponse.getCategoryName());

                    final String userNameStr = "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E";
                    final PlaceInfo getUserInfoRequest = new PlaceInfo();
                    getUserInfoRequest.setName(userNameStr);
                    getUserInfoRequest.setCode(serviceOptionsResponse.getCategoryName());
                    try {
                      if (AppUtils.lastLocation != null)
                        getUserInfoRequest.coordinate = new GeoPoint(AppUtils.lastLocation.latitude, AppUtils.lastLocation.longitude);
                    } catch (Exception e){ AppUtils.logError(e); }

                    final String requestBody2 = SoapRequestBuilder.getUserInfoXml(getUserInfoRequest);
                    final String encoded2 = requestEncoder.encodeRequest(requestBody2);
                    LegComponent profileInfo = (LegComponent) transport.parseResponse(encoded2, "GetUserInfo2Result");

                    AppUtils.loggedInAsGuest = serviceOptionsResponse.getInstantBooking();
                    SharedPreferences sPref = context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE);
                    sPref.edit().putBoolean("loggedInAsGuest", AppUtils.loggedInAsGuest).commit();

                    localStore.saveProfile(context, profileInfo.getLeg());
                }
                return result;
            }
            @Override
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }


    // Email login with a chosen profile. The request is a RouteInfo, and success is handled
    // exactly as in loginWithEmailCheckProfile.
    public void loginWithEmailProfileChoice(final Context context, final ResultCallback callback, RouteInfo request) {
        new AsyncTask<RouteInfo, Void, ApiResponse>() {
            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(RouteInfo... params)
            {
                if (localStore == null) localStore = SessionManager.getInstance(context);

                final String requestBody = SoapRequestBuilder.userLoginWithEmailAddressProfileChoiceXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "UserLoginWithEmailAddressProfileChoiceResult");
                if (result.getStatusCode() == 999) // success Login Code
                {
                    ServiceOptions serviceOptionsResponse = ((ServiceOptions) result);
                    refreshSession(context, "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E", serviceOptionsResponse.getCategoryName());

                    final String userNameStr = "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E";
                    final PlaceInfo getUserInfoRequest = new PlaceInfo();
                    getUserInfoRequest.setName(userNameStr);
                    getUserInfoRequest.setCode(serviceOptionsResponse.getCategoryName());
                    try {
                      if (AppUtils.lastLocation != null)
                        getUserInfoRequest.coordinate = new GeoPoint(AppUtils.lastLocation.latitude, AppUtils.lastLocation.longitude);
                    } catch (Exception e){ AppUtils.logError(e); }

                    final String requestBody2 = SoapRequestBuilder.getUserInfoXml(getUserInfoRequest);
                    final String encoded2 = requestEncoder.encodeRequest(requestBody2);
                    LegComponent profileInfo = (LegComponent) transport.parseResponse(encoded2, "GetUserInfo2Result");

                    AppUtils.loggedInAsGuest = serviceOptionsResponse.getInstantBooking();
                    SharedPreferences sPref = context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE);
                    sPref.edit().putBoolean("loggedInAsGuest", AppUtils.loggedInAsGuest).commit();

                    localStore.saveProfile(context, profileInfo.getLeg());
                }
                return result;
            }
            @Override
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // deviceId and sessionId are passed as varargs and read as sessionData[0] and sessionData[1].
    // No local session data is cleared here. What follows a logout is up to the callback, as
    // loginCallback in NearbyStopsTask shows.
    public void logout(final Context context, final ResultCallback callback, String deviceId, String sessionId) {
        new AsyncTask<String, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(String... sessionData)
            {
              final String requestBody = SoapRequestBuilder.userLogoutXml(sessionData[0], sessionData[1]);
              final String encoded = requestEncoder.encodeRequest(requestBody);
              ApiResponse result = transport.parseResponse(encoded, "UserLogoutResult");
              return result;
            }
            @Override
            protected void onPreExecute() {
              progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ApiResponse result) {
              try {
                  if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
              } catch (Exception e){}
              callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{deviceId, sessionId});
    }

    // Cancels the ride described by the CancelRequest. The reply goes straight to callback, and no
    // local list or cache is updated.
    public void cancelRide(final Context context, final ResultCallback callback, CancelRequest request) {
        new AsyncTask<CancelRequest, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(CancelRequest... reservationInfo)
            {
                final String requestBody = SoapRequestBuilder.cancelRideXml(reservationInfo[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "CancelRideResult");
                return result;
            }
            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }


    // Deleting works like updateUserLocation. A 999 reply from DeleteUserLocation2Result triggers
    // a fresh GetUserLocationsAllResult request, and its reply is what the callback receives.
    public void deleteUserLocation(final Context context, final ResultCallback callback, AddressLookupRequest request, String apiKey, String session) {
        new AsyncTask<AddressLookupRequest, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
              progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(AddressLookupRequest... params) {
                final String requestBody = SoapRequestBuilder.deleteUserLocationXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "DeleteUserLocation2Result");

                if (result.getStatusCode() == 999) //refresh list
                {
                    final String requestBody2 = SoapRequestBuilder.getUserLocationsAllXml(apiKey, session);
                    final String encoded2 = requestEncoder.encodeRequest(requestBody2);
                    result = transport.parseResponse(encoded2, "GetUserLocationsAllResult");
                }
                return result;
            }
            protected void onPostExecute(ApiResponse addressSearchResponse) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(addressSearchResponse);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // Unlike deleteUserLocation, no list is fetched afterwards. Callback gets the
    // DeleteUserPaymentMethod2Result reply and must reload payment methods itself if it needs
    // them.
    public void deleteUserPaymentMethod(final Context context, final ResultCallback callback, Waypoint request, String apiKey, String session) {
        new AsyncTask<Waypoint, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(Waypoint... params) {
                final String requestBody = SoapRequestBuilder.deleteUserPaymentMethodXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "DeleteUserPaymentMethod2Result");
                return result;
            }
            @Override
            protected void onPreExecute() {
                 progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // The callback runs only on status 999. Any other status dismisses the dialog and reports
    // nothing. On success the product goes into AppUtils.companyInfo and is saved as Gson JSON
    // under the key "SELECTED_ACCOUNT_ENTIITY", spelled that way, so readers must use the same
    // key. apply writes asynchronously.
    public void getEntity(final Context context, EntityRequest request, final ResultCallback callback) {
        new AsyncTask<EntityRequest, Void, ProductComponent>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ProductComponent doInBackground(EntityRequest... params) {
                final String requestBody = SoapRequestBuilder.getEntityXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                // The task's result type is ProductComponent, so the cast happens here on the
                // background thread rather than in onPostExecute.
                ProductComponent response = (ProductComponent) transport.parseResponse(encoded, "GetEntityResult");
                return response;
            }
            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ProductComponent result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                if (result.getStatusCode() == 999)
                {
                    AppUtils.companyInfo = result.product;
                    final SharedPreferences settings = context.getSharedPreferences("PREFS_FILE" + context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                    String json = new Gson().toJson(AppUtils.companyInfo);
                    settings.edit().putString("SELECTED_ACCOUNT_ENTIITY", json).apply();
                    callback.onResult(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // Shows no dialog and takes no callback. On status 999 the list is cached from the background
    // thread. localStore must already exist, because this method does not create it.
    public void getAirlinesList(final Context context, String apiKey, String session, PinRequest request) {
      new AsyncTask<PinRequest, Void, ApiResponse>()
      {
        @Override
        protected ApiResponse doInBackground(PinRequest... params) {
            final String requestBody = SoapRequestBuilder.getAirlinesListXml(params[0]);
            final String encoded = requestEncoder.encodeRequest(requestBody);
            ApiResponse result = transport.parseResponse(encoded, "GetAirlinesListResult");
            if (result.getStatusCode() == 999)
            {
              localStore.saveAirlines((OptionComponent) result);
            }
            return result;
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // Fills AppUtils.vehicleRates, and in batch mode AppUtils.ratedVehicles, with priced rates.
    // Adapters are refreshed as results arrive, and cb is called once everything is done.
    public void getRates(final Context context, final ServiceOption booking, final ResultCallback cb) {
        // onPreExecute resets the shared lists, doInBackground fills them by one of two paths, and
        // onPostExecute clears the loading flag. Batch mode makes one multi-vehicle request and
        // falls back to one request per vehicle on a non-999 reply or any exception. Without batch
        // mode, only the per-vehicle loop runs.
        new AsyncTask<ServiceOption, Void, Void>()
        {
          // Set in onPreExecute on the main thread, and used afterwards by doInBackground for the
          // company settings.
          private SessionManager sessionStorage = null;
          // The vehicle types cached in SessionManager. They are read once in onPreExecute and
          // then walked by both pricing paths on the background thread.
          ArrayList<Record> records = null;

          // requests the rate of each vehicle type one by one
          private void loadRates(ServiceOption b) {
            // Each vehicle costs one GetRate round trip. With n vehicle types there are n
            // sequential requests on this one background thread.
            for (Record vehicle : records)
            {
              // The shared booking's provider is changed before each request, so getRateXml prices
              // this vehicle. After the loop it still holds the last vehicle's name.
              b.getProvider().setVehicleTypeRequested(vehicle.getName());
                // Clears the cached record's header and footer. The text built below goes onto
                // zone, which may be a different object from this record.
                vehicle.header = "";
                vehicle.footer = "";

                final String requestBody3 = SoapRequestBuilder.getRateXml(b);
                final String encoded3 = requestEncoder.encodeRequest(requestBody3);
                // The cast depends on GetRateResult always parsing to a LineItem.
                LineItem response3 = (LineItem) transport.parseResponse(encoded3, "GetRateResult");

                Record zone = response3.discount;
                // When the rate has no attached record, the code falls back to the vehicleTypeAdapter
                // record whose name equals the vehicle name.
                if (zone == null) {
                  for (Record item : AppUtils.vehicleTypeAdapter.getVehicleTypes()) {
                    if (vehicle.getName().equals(item.getName())) {
                      zone = item;
                      break;
                    }
                  }
                }

                // A vehicle with no matching record is skipped and not added to vehicleRates.
                // publishProgress still fires below.
                if (zone != null)
                {
                  // The label and the symbol of the device's default currency become the pattern's
                  // prefix. With label "From" and symbol "$" the pattern is "From $0.00", so a fee
                  // of 85.5 formats as "From $85.50" and the header becomes "From $85.50/hr".
                  DecimalFormat df = new DecimalFormat(response3.getLabel() + " " + Currency.getInstance(Locale.getDefault()).getSymbol() + "0.00");
                  zone.header = df.format(response3.getFee()) + "/hr";
                  // The quantity is divided by 60 to give hours, so 120 reads as a two-hour
                  // minimum.
                  zone.footer = (response3.getQuantity()/60) + " hour minimum";
                  // A unit price of exactly zero shows as "n/a" instead of a formatted zero
                  // amount.
                  zone.caption = response3.getUnitPrice() == 0d ? "n/a" : df.format(response3.getUnitPrice());
                  // Attaching the record to the rate lets anything reading vehicleRates reach the
                  // display text through discount.
                  response3.discount = zone;
                  Log.e("VehicleRates " + zone.getCode(), zone.caption );

                  // vehicleRates is an AppUtils static that the adapters read on the main thread.
                  // It is appended to here on the background thread, and publishProgress then asks
                  // the main thread to redraw.
                  AppUtils.vehicleRates.add(response3);
                }
                // Runs once per vehicle, even for a skipped one, so the adapters refresh as each
                // rate arrives rather than only at the end.
                publishProgress();
              }
          }
          // Runs on the main thread. airlineStore was made non-null in onPreExecute, while
          // vehicleTypeAdapter is checked because it may not exist yet.
          @Override
          protected void onProgressUpdate(Void... a){
            super.onProgressUpdate(a);
            AppUtils.airlineStore.notifyDataSetChanged();
            if (AppUtils.vehicleTypeAdapter != null) AppUtils.vehicleTypeAdapter.notifyDataSetChanged();
          }
          @Override
          protected void onPreExecute()
          {
            // Stays true until onPostExecute resets it, marking a rate load in progress.
            AppUtils.isLoaded = true;
            sessionStorage = SessionManager.getInstance(context);
            records = sessionStorage.getVehicleTypes();
            // Both result lists are replaced with new empty lists instead of being cleared.
            // Anything still holding the old lists keeps the previous results.
            AppUtils.ratedVehicles = new ArrayList<>();
            AppUtils.vehicleRates = new ArrayList<>();
            // Created with an empty list when missing, so onProgressUpdate and onPostExecute can
            // notify it without a check.
            if (AppUtils.airlineStore == null) AppUtils.airlineStore = new AirlineStore(context, "0", booking, new ArrayList<>());
          }

          @Override
          protected Void doInBackground(ServiceOption... params)
          {
            // The same object as the captured booking, passed in as the task's only parameter.
            final ServiceOption booking0 = params[0];
            boolean process = false;
            ChargeResponse response = null;
            // Batch mode applies when either company setting equals 1. Pricing mode 0 with
            // multiVehicleRates 1 still takes the batch path; only when neither is 1 does the else
            // branch set process.
            if (sessionStorage.getCompanySettings().getPricingMode() == 1
            || sessionStorage.getCompanySettings().multiVehicleRates == 1) // load all rates at once
            {
              ArrayList<VehicleTypeItem> vehicleNames = new ArrayList<>();
              // One VehicleTypeItem per cached vehicle type. Each carries the booking's name and
              // provider name and differs only in its description, which holds the vehicle type
              // name.
              for (Record record : records) {
                VehicleTypeItem item = new VehicleTypeItem();
                item.skipString(booking.getName());
                item.setSelected(booking.getProvider().getProviderName());
                item.setDescription(record.getName());
                vehicleNames.add(item);
              }
              // The booking's name and description fields fill the request's apiKey and sessionId.
              RateRequest request = new RateRequest();
              request.apiKey = booking.getName();
              request.sessionId = booking.getDescription();
              request.booking = booking.getProvider();
              request.setVehicleTypes(vehicleNames);

              final String requestBody3 = SoapRequestBuilder.getRateMultipleVehicleTypesXml(request);
              final String encoded3 = requestEncoder.encodeRequest(requestBody3);
              response = (ChargeResponse) transport.parseResponse(encoded3, "GetRateMultipleVehicleTypesResult");

              try
              {
                if (response.getStatusCode() == 999)
                {
                  // Each charge pairs a vehicle name with a LineItem. The display text is built
                  // exactly as in loadRates.
                  for (Charge rate : response.charges)
                  {
                    Record zone = rate.item.discount;
                      // Falls back to the cached record with the same name as the charge. Unlike
                      // loadRates, it searches records rather than the adapter. A charge that
                      // still has no record throws when zone is used, and the catch below turns
                      // that into a full per-vehicle reload.
                      if (zone == null) {
                        for (Record item : records) {
                          if (rate.name.equals(item.getName())) {
                            zone = item;
                            break;
                          }
                        }
                      }
                    DecimalFormat df = new DecimalFormat(rate.item.getLabel() + " " + Currency.getInstance(Locale.getDefault()).getSymbol() + "0.00");
                    zone.header = df.format(rate.item.getFee()) + "/hr";
                    zone.footer = (rate.item.getQuantity()/60) + " hour minimum";
                    zone.caption = rate.item.getUnitPrice() == 0d ? "n/a" : df.format(rate.item.getUnitPrice());
                    rate.item.discount = zone;
                    Log.e("GetRateMultipleVehicleTypesResult VehicleRates " + zone.getCode(), zone.caption );

                    AppUtils.vehicleRates.add(rate.item);
                    // Only the batch path adds to ratedVehicles. The per-vehicle loop fills
                    // vehicleRates only.
                    AppUtils.ratedVehicles.add(zone);
                  }
                  // Published once, after every charge has been added.
                  publishProgress();
                } else
                {
                    // A non-999 batch reply falls back to the per-vehicle requests.
                    loadRates(booking0);
                }
              } catch (Exception e) {
                // Any exception in the batch path throws away partial results from both lists and
                // sets process, so the loop below rebuilds vehicleRates from scratch.
                process = true;
                AppUtils.vehicleRates.clear();
                AppUtils.ratedVehicles.clear();
                AppUtils.logError(e);
              }
            } else
            {
                process = true;
            }
            if (process)
            {
                loadRates(booking0);
            }
            return null;
          }
          @Override
          protected void onPostExecute(final Void result)
          {
            // Clears the loading flag and refreshes both adapters one last time. cb receives a new
            // empty LineItem rather than any rate; the rates are read from AppUtils.vehicleRates
            // and ratedVehicles. cb may be null.
            AppUtils.isLoaded = false;
            AppUtils.airlineStore.notifyDataSetChanged();
            if (AppUtils.vehicleTypeAdapter != null) AppUtils.vehicleTypeAdapter.notifyDataSetChanged();
            if (cb != null) cb.onResult(new LineItem());
          }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, booking);
    }



    // Books the ride from the BookingRecord in a single request. The BookRideResult reply goes to
    // callback whatever its status, and nothing is cached here.
    public void bookRide(final Context context, final ResultCallback callback, BookingRecord request) {
      new AsyncTask<BookingRecord, Void, ApiResponse>()
      {
        private ProgressDialog progressDialog = null;
        @Override
        protected ApiResponse doInBackground(BookingRecord... params)
        {
            final String requestBody = SoapRequestBuilder.bookRideXml(params[0]);
            final String encoded = requestEncoder.encodeRequest(requestBody);
            ApiResponse result = transport.parseResponse(encoded, "BookRideResult");
            return result;
        }
        @Override
        protected void onPreExecute() {
          progressDialog = AppUtils.showProgressDialog(context);
        }
        protected void onPostExecute(ApiResponse response) {
          try {
              if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
          } catch (Exception e) {}
          callback.onResult(response);
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // On status 999 the list is cached and then sorted twice in parallel by the two nested tasks.
    // Any other status stops here with only the dialog dismissed. The sorted results reach the UI
    // through AppUtils.allAirports and AppUtils.filteredAirports.
    public void getAirportsList(final Context context, LocationRequest2 request, final ResultCallback callback) {
        new AsyncTask<LocationRequest2, Void, ApiResponse>()
        {
          private ProgressDialog progressDialog = null;
          @Override
          protected ApiResponse doInBackground(LocationRequest2... params)
          {
            final String requestBody = SoapRequestBuilder.getAirportsListXml(params[0]);
            final String encoded = requestEncoder.encodeRequest(requestBody);
            ApiResponse result = transport.parseResponse(encoded, "GetAirportsListResult");
            return result;
          }
          @Override
          protected void onPreExecute() {
            progressDialog = AppUtils.showProgressDialog(context);
          }
          protected void onPostExecute(ApiResponse airportInfoResponse) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            } catch (Exception e) {}

            if (airportInfoResponse.getStatusCode() == 999) {
                ExtraComponent listInfo = (ExtraComponent) airportInfoResponse;
                // localStore must already exist here, because this method does not create it.
                localStore.saveAirports(listInfo);

                // Both tasks receive the list returned by getExtras, the name task a copy. Each sorts its input in place
                // and then publishes into its own global list.
                NearbyStopsTask stopsFilter = new NearbyStopsTask(context);
                SortByNameTask nameFilter = new SortByNameTask(context);
                // The copy keeps the name sort from reordering the same list that the distance
                // task is sorting at the same time on another pool thread.
                nameFilter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<Place>(listInfo.getExtras()));
                stopsFilter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listInfo.getExtras());
            }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }


    // showDialog controls both creating and dismissing the dialog. The log line only marks that
    // the request has started.
    public void getRideFinalActions(final Context context, final ResultCallback callback, RideDetailsRequest request, final boolean showDialog) {
        new AsyncTask<RideDetailsRequest, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(RideDetailsRequest... params) {
                final String requestBody = SoapRequestBuilder.getRideFinalActionsXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                Log.e("GetRideFinalActionsInput", "Running");
                ApiResponse result = transport.parseResponse(encoded, "GetRideFinalActionsResult");
                return result;
            }
            @Override
            protected void onPreExecute() {
                if (showDialog)
                 progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (showDialog)
                     if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // Fetches the linked profile detail for a Traveler. As with submitRideRatings, the reply
    // element ends in Response.
    public void getLinkedProfileDetail(final Context context, final ResultCallback callback, Traveler request) {
        new AsyncTask<Traveler, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(Traveler... params) {
                final String requestBody = SoapRequestBuilder.getLinkedProfileDetailXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "GetLinkedProfileDetailResponse");
                return result;
            }
            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // Can run without a dialog when showDialog is false, so repeated status checks need not cover
    // the screen. Callback gets the GetActiveRideStatusResult reply whatever its status.
    public void getActiveRideStatus(final Context context, final ResultCallback callback, RideStatusRequest request, final boolean showDialog) {
        new AsyncTask<RideStatusRequest, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(RideStatusRequest... params) {
                final String requestBody = SoapRequestBuilder.getActiveRideStatusXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                Log.e("GetActiveRideStatus", "Running");
                ApiResponse result = transport.parseResponse(encoded, "GetActiveRideStatusResult");
                return result;
            }
            @Override
            protected void onPreExecute() {
                if (showDialog)
                    progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (showDialog)
                     if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // sorts the airports by distance from the last known device location
    public class NearbyStopsTask extends AsyncTask<List<Place>, Void, List<Place>>
    {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute.
         */
        private ProgressDialog progressDialog = null;
        private Context context;
        LocationManager locationManager;
        /**
         * Starts true and only a SecurityException clears it. A device with no last known location
         * keeps it true, so the list is then published unsorted.
         */
        private boolean permissionGranted = true;
        Location lastLocation = null;

        public NearbyStopsTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<Place> doInBackground(List<Place>... params) {
            // Sorted in place, so the list the caller passed, getExtras from getAirportsList, is
            // reordered too.
            List<Place> locations = params[0];

            try {

                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                // Providers are tried in the order fused, GPS, network. Each later one is asked
                // only when the earlier one gave null or a Location equal to an empty one.
                lastLocation = locationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER);

                if (lastLocation == null || lastLocation.equals(new Location(""))) {
                    lastLocation = new Location("");
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }

                if (lastLocation == null || lastLocation.equals(new Location(""))) {
                    lastLocation = new Location("");
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                // Without a usable fix the list is returned in its original order, and no
                // distances are set.
                if (lastLocation == null || lastLocation.equals(new Location("")))
                    return locations;

                for (Place place : locations) {
                    Location target = new Location(LocationManager.FUSED_PROVIDER);
                    target.setLatitude(place.getSchedule().getLatitude());
                    target.setLongitude(place.getSchedule().getLongitude());
                    // distanceTo gives the distance in meters, which is stored on each place for
                    // the sort and for display.
                    float distance = lastLocation.distanceTo(target);

                    place.setDistance(distance);
                }

                // Ascending, so the nearest comes first: a place 1,200 m away sorts before one
                // 5,400 m away.
                Collections.sort(locations, new Comparator<Place>() {
                    @Override
                    public int compare(Place lhs, Place rhs) {
                        return Float.compare(lhs.getDistance(), rhs.getDistance());
                    }
                });
            } catch (SecurityException securityException)
            {
                // getLastKnownLocation throws SecurityException when location permission is
                // missing. The flag sends onPostExecute down the permission-dialog path, and the
                // list is returned as it stood.
                permissionGranted = false;
            }
            return locations;
        }

        /**
         * context must be an Activity, because it is cast and finished after the login screen
         * starts. FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing LoginActivity
         * in the task.
         */
        public void launchLogin()
        {
            final Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            Activity activity = (Activity) context;
                     activity.finish();
        }

        /**
         * Passed to logout from the permission dialog. It opens the login screen only when logout
         * returns 999 and the cached user cannot log in without a PIN. Otherwise nothing happens.
         */
        private ResultCallback loginCallback = new ResultCallback() {
            @Override
            public void onResult(ApiResponse result) {

                if (result.getStatusCode() == 999
                && !localStore.getUser().getCanLoginWithoutPin())
                {
                  final SharedPreferences sPref = context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE);
                  launchLogin();
                }
            }
        };

        @Override
        public void onPostExecute(List<Place> places)
        {
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception e){}

            // On the normal path the places go into allAirports, which onPreExecute emptied,
            // sorted by distance when a fix was found.
            if (permissionGranted)
            {
                AppUtils.allAirports.addAll(places);
            } else
            {
                // without location permission the user is asked to log out and log in again
                final SharedPreferences sPref = context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE);
                // Reads the saved session token from the same preferences file the login methods
                // write to.
                final String sessToken = sPref.getString("SESSION_TOKEN", "");
                AppUtils.showMessageDialog(context, "Permissions Error", "Please go to Settings to review and accept the required permissions. Once accepted, please login again.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // Logs out with the same fixed literal the login methods use and the saved
                      // token. loginCallback then decides whether to return to the login screen.
                      logout(context, loginCallback, "2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E", sessToken);
                    }
                } );
            }
        }
        @Override
        protected void onPreExecute() {
            // Clears allAirports before the background sort, so it stays empty until onPostExecute
            // refills it.
            progressDialog = AppUtils.showProgressDialog(context);
            AppUtils.allAirports.clear();
        }
    }

    // Sorts its own copy of the airport list by city and publishes it into
    // AppUtils.filteredAirports, independently of NearbyStopsTask.
    public class SortByNameTask extends AsyncTask<List<Place>, Void, List<Place>>
    {
        private ProgressDialog progressDialog = null;
        private Context context;

        public SortByNameTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<Place> doInBackground(List<Place>... params) {
            List<Place> list = params[0];
            // The comparison ignores case, so "boston" sorts before "Chicago".
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object a, Object b) {
                    String city01 = ((Place) a).getCity();
                    String city02 = ((Place) b).getCity();
                    return city01.compareToIgnoreCase(city02);
                }
            });
            return list;
        }
        @Override
        public void onPostExecute(List<Place> places)
        {
            // Adds to filteredAirports, which onPreExecute emptied, then dismisses the dialog.
            AppUtils.filteredAirports.addAll(places);
            try {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            } catch (Exception e){}
        }
        @Override
        protected void onPreExecute() {
            progressDialog = AppUtils.showProgressDialog(context);
            // Cleared on the main thread before the sort starts, so the list is empty while the
            // sort runs.
            AppUtils.filteredAirports.clear();
        }
    }

    // Has no callback. This expects localStore to have been set earlier, and the result is cached
    // only on a 999 status.
    public void getMeetPointsList(final Context context, String apiKey, String sessionId, SessionRequest request) {
        new AsyncTask<SessionRequest, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(SessionRequest... params)
            {
                final String requestBody = SoapRequestBuilder.getMeetPointsListXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "GetMeetPointsListResult");
                return result;
            }
            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}

                if (result.getStatusCode() == 999)
                    localStore.saveMeetPoints((SupplementComponent) result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }


    // Prices a single ServiceOption as it stands, without setting the vehicle type that the loop
    // in getRates sets. Callback receives the GetRateResult reply.
    public void getRate(final Context context, final ResultCallback callback, ServiceOption request) {
        new AsyncTask<ServiceOption, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(ServiceOption... params)
            {
                final String requestBody = SoapRequestBuilder.getRateXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "GetRateResult");
                return result;
            }
            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}

                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }


    public void getRegistrationRequirements(final Context context, String apiKey, String sessionToken, final ResultCallback callback)
    {
        // execute is called with no arguments, so doInBackground ignores its varargs and uses the
        // captured apiKey and sessionToken instead.
        new AsyncTask<String, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(String... str)
            {
                // Both fields are rebuilt when missing, so this call works even when it comes
                // first.
                if (localStore == null) localStore = SessionManager.getInstance(context);
                if (requestEncoder == null) requestEncoder = ApiUrls.getInstance();

                final String requestBody = SoapRequestBuilder.getRegistrationRequirementsXml(apiKey, sessionToken);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "GetRegistrationRequirementsResult");
                if (result.getStatusCode() == 999)
                {
                  // On success the account limit goes to AppUtils.selectedTab and the page size to
                  // AppUtils.loginMode.
                  AccountInfo pricingInfoResponse = (AccountInfo) result;
                  AppUtils.selectedTab = pricingInfoResponse.getAccountLimit();
                  AppUtils.loginMode = pricingInfoResponse.getPageSize();
                }
                return result;
            }
            @Override
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
            @Override
            protected void onPreExecute()
            {
                // A failure to show the dialog is logged, and the request still runs.
                try {
                  progressDialog = AppUtils.showProgressDialog(context);
                } catch (Exception e){
                  AppUtils.logError(e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    // Requests the details of one ride. The GetRideDetailsResult reply reaches callback unchanged.
    public void getRideDetails(final Context context, final ResultCallback callback, RideRequest request)
    {
        new AsyncTask<RideRequest, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(RideRequest... params) {
                final String requestBody = SoapRequestBuilder.getRideDetailsXml(params[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "GetRideDetailsResult");
                return result;
            }
            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialog(context);
            }
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    // progressFlag controls both showing and dismissing the dialog. With it false, list reloads
    // happen without one.
    public void getRidesList(final Context context, final ResultCallback callback, Alert request, final boolean progressFlag)
    {
        new AsyncTask<Alert, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(Alert... str)
            {
                final String requestBody = SoapRequestBuilder.getRidesListXml(str[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "GetRidesListResult");
                return result;
            }
            @Override
            protected void onPostExecute(ApiResponse result) {
                try {
                    if (progressFlag)
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(result);
            }
            @Override
            protected void onPreExecute()
            {
                if (progressFlag)
                  progressDialog = AppUtils.showProgressDialog(context);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }



    // The reply comes from GetUpcomingRideDetailResult and goes to callback whatever its status.
    // The request object carries everything the XML needs.
    public void getUpcomingRideDetail(final Context context, final ResultCallback callback, LinkInfo request, String apiKey, String sessionToken)
    {
        new AsyncTask<LinkInfo, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResponse doInBackground(LinkInfo... str)
            {
                final String requestBody = SoapRequestBuilder.getUpcomingRideDetailXml(str[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "GetUpcomingRideDetailResult");
                return result;
            }
            @Override
            protected void onPreExecute()
            {
                progressDialog = AppUtils.showProgressDialog(context);
            }
            @Override
            protected void onPostExecute(ApiResponse CarItemsInfo)
            {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
                callback.onResult(CarItemsInfo);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }




    // Saves the profile only when the reply carries a non-null leg, and does so whatever the
    // status. Here the callback runs before the dialog is dismissed, the reverse of the other
    // methods.
    public void getUserInfo(final Context context, final ResultCallback callback, PlaceInfo request, final boolean showLoader)
    {
        new AsyncTask<PlaceInfo, Void, ApiResponse>()
        {
            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute()
            {
                if (showLoader)
                  progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(PlaceInfo... str)
            {
                // Built on the background thread because saveProfile below may be the first use of
                // localStore.
                if (localStore == null) localStore = SessionManager.getInstance(context);

                final String requestBody = SoapRequestBuilder.getUserInfoXml(str[0]);
                final String encoded = requestEncoder.encodeRequest(requestBody);
                ApiResponse result = transport.parseResponse(encoded, "GetUserInfo2Result");
                // The cast depends on GetUserInfo2Result always parsing to a LegComponent. A null
                // leg leaves the cached profile as it was.
                AddressInfo addr = ((LegComponent) result).getLeg();
                if (addr != null) localStore.saveProfile(context, addr);
                return result;
            }
            @Override
            protected void onPostExecute(ApiResponse result)
            {
                callback.onResult(result);

                try {
                    if (showLoader)
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception e){}
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }
}
