package app.config;

import android.Manifest;

public class AppConstants {
	public static String placesApiKey = "";
	public static String distanceMatrixApiKey = "";
	public static String geocodingApiKey = "";

    public static String apiKey = "YOUR_GOOGLE_API_KEY";

    /**
     * Runtime permissions requested together: phone calls and location.
     */
    public static final String[] permissions = {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * The 1-based number of the stop being added, edited or removed; 0 until one is set.
     */
    public static int selectedStopNumber = 0;

    /**
     * Address of the booking backend: this machine unless the system property mylimo.backend
     * names another.
     */
    public static String backendUrl() {
        return System.getProperty("mylimo.backend", "http://localhost:8089/iRideServer.asmx");
    }

    /**
     * Base address of the Google web services (geocode, autocomplete, directions, distance
     * matrix): this machine unless the system property mylimo.google names another.
     */
    public static String googleUrl() {
        return System.getProperty("mylimo.google", "http://localhost:8089");
    }
}
