package com.tornelix.gw.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tornelix.gw.structs.Airline;
import com.tornelix.gw.structs.Place;
import com.tornelix.mylimo.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.ride.model.AddressInfo;
import app.ride.model.Booking;
import app.ride.model.DisplayOption;
import app.ride.model.Driver;
import app.ride.model.ExtraComponent;
import app.ride.model.GeoPoint;
import app.ride.model.OptionComponent;
import app.ride.model.Record;
import app.ride.model.SupplementComponent;

/**
 * The app-wide store of the session: the provider info (its settings and lists, a Booking), the
 * user's profile, the synced airlines, airports and meet points, and the last device location.
 * All of it is kept as JSON in the app's "PREFS_FILE" + app_name preferences, so it outlives a
 * restart. Before the first login the settings are those of a new Booking.
 */
public class SessionManager implements LocationListener {

    private static SessionManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    private Booking booking;
    private AddressInfo profile;

    private SessionManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE);
        booking = load("PROVIDER_INFO", Booking.class);
        profile = load("USER_PROFILE", AddressInfo.class);
    }

    public static synchronized SessionManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new SessionManager(app);
        return instance;
    }

    private <T> T load(String key, Type type) {
        return gson.fromJson(prefs.getString(key, ""), type);
    }

    private void save(String key, Object value) {
        prefs.edit().putString(key, gson.toJson(value)).apply();
    }

    private static <T> ArrayList<T> copy(List<T> list) {
        return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
    }

    public void saveBooking(Booking booking) {
        this.booking = booking;
        save("PROVIDER_INFO", booking);
    }

    public void saveProfile(Context context, AddressInfo profile) {
        this.profile = profile;
        save("USER_PROFILE", profile);
    }

    public void saveAirlines(OptionComponent airlines) {
        save("AIRLINES", airlines.getOptions());
    }

    public void saveAirports(ExtraComponent airports) {
        save("AIRPORTS", airports.getExtras());
    }

    public void saveMeetPoints(SupplementComponent meetPoints) {
        save("MEET_POINTS", meetPoints.getSupplements());
    }

    /** The provider info saved at login. */
    public Booking getCompanySettings() {
        if (booking == null) booking = new Booking();
        return booking;
    }

    /** The user's profile; the same object on every call, so changes made to it are kept. */
    public AddressInfo getUser() {
        if (profile == null) profile = new AddressInfo();
        return profile;
    }

    public ArrayList<Record> getVehicleTypes() {
        return copy(getCompanySettings().getStops());
    }

    public ArrayList<DisplayOption> getPayWithOptions() {
        return copy(getCompanySettings().getLegs());
    }

    public ArrayList<DisplayOption> getCardTypes() {
        return copy(getCompanySettings().cardTypes);
    }

    /** The provider ride fields. */
    public ArrayList<Driver> getDrivers() {
        return copy(getCompanySettings().providerRideFields);
    }

    public ArrayList<Airline> getAirlines() {
        return copy(this.<List<Airline>>load("AIRLINES", new TypeToken<List<Airline>>() {}.getType()));
    }

    public List<Place> getAirports() {
        return copy(this.<List<Place>>load("AIRPORTS", new TypeToken<List<Place>>() {}.getType()));
    }

    public int getPriceDisplayMode() {
        return getCompanySettings().priceDisplayMode;
    }

    public int getFindACarSetting() {
        return getCompanySettings().findACarSetting;
    }

    public int getLocateMyDriverSetting() {
        return getCompanySettings().locateMyDriverSetting;
    }

    public int getCardValidationMode() {
        return getCompanySettings().cardValidationMode;
    }

    /** 1 when the airlines are loaded from the server after login and read from here. */
    public int getProfileSyncFlag() {
        return getCompanySettings().airlinesSync;
    }

    /** 1 when the airports are loaded from the server after login, 0 when read from the app. */
    public int getSettingsSyncFlag() {
        return getCompanySettings().airportsSync;
    }

    /** 1 when the meet points are loaded from the server after login. */
    public int getSessionSyncFlag() {
        return getCompanySettings().meetPointsSync;
    }

    public String getCompanyName() {
        return getCompanySettings().companyName;
    }

    public String getCompanyPhone() {
        return getCompanySettings().companyPhone;
    }

    public String getDefaultVehicleId() {
        return getCompanySettings().defaultVehicleId;
    }

    public int getDisplayMode() {
        return getCompanySettings().displayMode;
    }

    public int getEtaOffset() {
        return getCompanySettings().etaOffset;
    }

    public int getScheduleMode() {
        return getCompanySettings().scheduleMode;
    }

    public int getLeadMinutes() {
        return getCompanySettings().leadMinutes;
    }

    public void setAccountName(String accountName) {
        getCompanySettings().accountName = accountName;
        save("PROVIDER_INFO", booking);
    }

    /** Starts location updates; each fix is saved for getSavedLocation. */
    public void start() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, 60000, 50, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            AppUtils.logError(e);
        }
    }

    /** Stops the location updates that start() asked for. */
    public void stop() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        save("SAVED_LOCATION", new GeoPoint(location.getLatitude(), location.getLongitude()));
    }

    /** The last location start() received, null when none. */
    public GeoPoint getSavedLocation() {
        return load("SAVED_LOCATION", GeoPoint.class);
    }
}
