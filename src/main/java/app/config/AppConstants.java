package app.config;

import android.Manifest;

public class AppConstants {
	public static String defaultPickup = "";
	public static String defaultDropoff = "";
	public static String defaultNote = "";

    public static String apiKey = "YOUR_GOOGLE_API_KEY";

    /**
     * Runtime permissions requested together: phone calls and location.
     */
    public static final String[] permissions = {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Request code of the permission request in progress; 0 until one is set.
     */
    public static int pendingRequestCode = 0;
}
