/*
 * Static helper hub for the ride-booking app, holding app-wide mutable state in public static
 * fields: current booking, trips, airports, drawer menu and login flags. Alongside that state it
 * groups helpers for validation (PIN, e-mail, Luhn and per-brand card rules), text formatting of
 * names, addresses and travellers, dialogs, toasts and the keyboard, and parsing of bundled
 * airline and airport XML. The drawer works as one flow: buildNavMenu fills navMenuItems from
 * SessionManager settings and companyInfo, NavMenuAdapter draws them and highlights
 * selectedMenuItem, and onNavMenuItemClick maps a tapped position back to the item's fixed menuId
 * to start a screen. Calls to Google Maps web services (autocomplete, geocoding, distance matrix)
 * are blocking HttpURLConnection reads that must run off the main thread. Most failures are sent
 * to logError and turned into empty or default results rather than thrown.
 */
package com.tornelix.gw.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Address;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.biometric.BiometricManager;
import androidx.drawerlayout.widget.DrawerLayout;

import app.adapters.AirlineStore;
import app.adapters.VehicleTypeAdapter;
import app.config.AppConstants;
import app.config.CardTypeCodes;
import app.ride.model.AlternateLocationsComponent;
import app.ride.model.BookingDetails;
import app.ride.model.Booking;
import app.ride.model.CodeLabel;
import app.ride.model.ContactDetails;
import app.ride.model.GeoPoint;
import app.ride.model.LineItem;
import app.ride.model.LocationRecord;
import app.ride.model.PageLayout;
import app.ride.model.Record;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tornelix.gw.activity.AutoLoginActivity;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.FindACarActivity;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.MyPastRidesActivity;
import com.tornelix.gw.activity.MyRateActivity;
import com.tornelix.gw.activity.SettingsActivity;
import com.tornelix.gw.structs.Airline;
import com.tornelix.gw.structs.Attachment;
import com.tornelix.gw.structs.Place;
import com.tornelix.mylimo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All members are static, so a value set on one screen is read directly by the next, and it lasts
 * only as long as the process.
 */
public class AppUtils {

	/**
	 * Last toast built by showToast; when the same text is shown again this object is shown again
	 * instead of a new one being built.
	 */
	public static Toast toast = null;

	/**
	 * menuId (0-6) of the drawer entry last opened through onNavMenuItemClick; NavMenuAdapter
	 * paints the row with that menuId in the selected colour.
	 */
	public static int selectedMenuItem;
	public static int selectedTab;
	public static VehicleTypeAdapter vehicleTypeAdapter = null;
	public static AirlineStore airlineStore = null;
	public static List<LocationRecord> savedAddresses = null;
	
	
	public static BookingDetails currentProfile = null;
	public static PageLayout currentBooking = null;
	public static ArrayList<PageLayout> bookings =  null;
	
	public static String currentAddressText;
	/**
	 * Replaced with a fresh instance on every drawer tap, so search state does not carry over
	 * between screens opened from the menu.
	 */
	public static AlternateLocationsComponent rideSearch = new AlternateLocationsComponent();
	
	public static ArrayList<LineItem> vehicleRates = null;
	public static ArrayList<Record> ratedVehicles= null;
	public static List<Place> allAirports = new ArrayList<Place>();
	/**
	 * getFilteredAirports hands out this list itself, so changes made through it are seen by every
	 * reader.
	 */
	public static List<Place> filteredAirports = new ArrayList<Place>();
	
	/**
	 * Last known device position; when set, getPlacePredictions adds it as the location bias for
	 * autocomplete.
	 */
	public static LatLng lastLocation = null;
	public static int loginMode = 0;
	
	public static boolean loggedInAsGuest = false;
	public static boolean isOfflineMode = false;
	public static boolean canLoginWithoutPin = false;
	public static boolean isLoaded = false;
	public static ContactDetails currentTrip = null;
	/**
	 * Text of the last toast showToast built, compared against the next message to decide whether
	 * to rebuild.
	 */
	private static String lastToastMessage;
	public static String locateMyDriverTitle = "Locate My Driver";
	
	public static ArrayList<ContactDetails> tripList = new ArrayList<>();
	public static int selectedTripIndex = 0;

	public static boolean isLoggedIn = false;
	
	/**
	 * Company data: checked and data drive the drawer logo in loadCompanyLogo, while mimeType and
	 * description feed the Contact Us and About subtitles in buildNavMenu.
	 */
	public static com.tornelix.gw.structs.Attachment companyInfo = null;
	/**
	 * Set back to true on every drawer tap in onNavMenuItemClick.
	 */
	public static boolean reloadNavMenu = true;
	// The app's package name, set at sign-in; the settings rows resolve their icons in it.
	public static String selectedAirportCode = "";

	/**
	 * Shared formatter for card expiry text: two-digit month, a slash with a space on each side,
	 * then a four-digit year.
	 */
	public static SimpleDateFormat cardExpiryFormat = new SimpleDateFormat("MM / yyyy");

	/**
	 * Returns a device id cached in the app's private prefs file, the same file onNavMenuItemClick
	 * reads at sign-out. The first call copies ANDROID_ID into it, and every later call returns
	 * the stored copy.
	 */
	public static String getUuid(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences
				("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE);
		String uuid = sharedPrefs.getString("UUID", null);
		if (uuid == null) {
			uuid = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// commit() writes synchronously, so the id is stored before the method returns.
			sharedPrefs.edit().putString("UUID", uuid).commit();
		}
		return uuid;
	}
	/**
	 * Maps the brand id from CardTypeCodes onto the codes used by validateCardNumber and
	 * getCardTypeName (1 AmericanExpress, 2 MasterCard, 3 Visa, 4 Diners, 5 Discover). Any other
	 * id gives 0, which getCardTypeName turns into an empty name.
	 */
	public static int getCardTypeCode(String cardNum){
		int cardTypeCode = 0;
		switch (CardTypeCodes.getCardTypeId(cardNum)) {
		case 1:
			cardTypeCode = 1;
			break;
		case 2:
			cardTypeCode = 2;
			break;
		case 3:
			cardTypeCode = 3;
			break;
		case 4:
			cardTypeCode = 4;
			break;
		case 5:
			cardTypeCode = 5;
			break;
		}
		return cardTypeCode;
	}
	public static String currentAddressFullText;
	
	/**
	 * Finds the first record whose code equals the given text and returns that record's name, or
	 * "" when nothing matches; getCodeForName is the reverse lookup.
	 */
	public static String findCodeByName(ArrayList<Record> airportList, String name){
		String code = "";
		for(Record a: airportList){
			if(a.getCode().equals(name)){
				code = a.getName();
				break;
			}
		}
		return code;
	}

	/**
	 * Returns the code of the first record whose name equals the text exactly (case-sensitive), or
	 * "" if none does.
	 */
	public static String getCodeForName(ArrayList<Record> airportList, String name){
		String code = "";
		for(Record a: airportList){
			if(a.getName().equals(name)){
				code = a.getCode();
				break;
			}
		}
		return code;
	}
	
	/**
	 * Accepts either a code or a display name; the first record matching either one wins, and null
	 * means no match.
	 */
	public static Record findAirportOption(ArrayList<Record> airportList, String text){
		for(Record a: airportList){
			if(a.getCode().equals(text) || a.getName().equals(text))
				return a;
		}
		return null;
	}

	public static String getAppVersionName(Context context) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A failed package lookup falls back to a fixed version string instead of throwing.
			return "1.2";
		}

	}

	/**
	 * Both null and a zero-length sequence count as empty; whitespace alone does not.
	 */
	public static boolean isNullOrEmpty(CharSequence value) {
		if (value == null)
			return true;
		if (value.length() == 0)
			return true;
		return false;
	}
	
	/**
	 * Only the space character is stripped before the length test, so tabs or newlines make the
	 * string non-blank; a null argument throws NullPointerException.
	 */
	public static boolean isBlank(String value){
		return value.replace(" ", "").length() == 0;
	}

	public static boolean isNotEmpty(CharSequence value) {
		return !isNullOrEmpty(value);
	}

	/**
	 * Rejects weak PINs by looking at the first four characters only; the input must hold at least
	 * four, and anything after the fourth is ignored. Once the all-equal test fails, the remaining
	 * tests parse digits, so a non-digit there throws NumberFormatException.
	 */
	public static boolean isValidPin(String pin) {
		boolean valid = true;
		if (pin.charAt(0) == pin.charAt(1) && pin.charAt(0) == pin.charAt(2)
				&& pin.charAt(0) == pin.charAt(3)) {
			// All four digits equal, e.g. 7777.
			valid = false;
		} else if (Integer.parseInt(pin.substring(0, 1) + "1") == Integer
				.parseInt(pin.substring(1, 2))
				&& Integer.parseInt(pin.substring(1, 2) + "1") == Integer
				.parseInt(pin.substring(2, 3))
				&& Integer.parseInt(pin.substring(2, 3) + "1") == Integer
				.parseInt(pin.substring(3))) {
			valid = false;
		} else if (Integer.parseInt(pin.substring(3)) - 1 == Integer
				.parseInt(pin.substring(2, 3))
				&& Integer.parseInt(pin.substring(2, 3)) - 1 == Integer
				.parseInt(pin.substring(1, 2))
				&& Integer.parseInt(pin.substring(1, 2)) - 1 == Integer
				.parseInt(pin.substring(0, 1))) {
			// Reached when each digit is exactly one more than the digit before it, e.g. 1234 or
			// 5678.
			valid = false;
		}
		return valid;
	}

	/**
	 * An empty string fails before the pattern runs; matching uses the platform's EMAIL_ADDRESS
	 * pattern, and a null argument throws.
	 */
	public static boolean isValidEmail(String text) {
		if (text.isEmpty())
			return false;
		return Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}

	/**
	 * Any failure, such as a null action bar, is logged and the bar keeps its current background.
	 */
	public static void setActionBarColor(Context context, ActionBar actionBar) {
		try {
			ColorDrawable cd = new ColorDrawable(context.getResources()
					.getColor(R.color.actionbar_background_color));
			actionBar.setBackgroundDrawable(cd);
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * The window token comes from the focused view, so with nothing focused the call does nothing.
	 */
	public static void hideKeyboard(Activity activity) {
		if (activity != null) {
			InputMethodManager inputManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (activity.getCurrentFocus() != null) {

				inputManager.hideSoftInputFromWindow(
						activity.getCurrentFocus().getWindowToken(), 0);
			}
		}
	}

	/**
	 * Toggles rather than shows, so calling it while the keyboard is already up can hide it.
	 */
	public static void showKeyboard(Activity activity) {
		if (activity != null) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Same effect as hideKeyboard but without null checks: a null activity or no focused view
	 * throws inside the try and is dropped through ignoreError. setupHideKeyboardOnTouch uses this
	 * version.
	 */
	public static void hideKeyboardSafely(Activity activity) {
		try {
			InputMethodManager inputManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), 0);
		} catch (Exception e) {
			ignoreError(e);
		}
	}

	/**
	 * Hides drawer entries the company settings switch off, by the same rules as buildNavMenu:
	 * Find a Car and Locate My Driver stay only when their setting is 1, and Get Rate goes when
	 * the price display mode is 2. Each check has its own try, so one failing lookup does not stop
	 * the other two.
	 */
	public static void hideRestrictedMenuItems(View view, Activity activity){
		try {
			if (SessionManager.getInstance(activity).getFindACarSetting() !=1)
				((NavigationView) view.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_find_a_car).setVisible(false);
		} catch (Exception e) {
			logError(e);
		}
		try {
			if (SessionManager.getInstance(activity).getLocateMyDriverSetting() != 1)
				((NavigationView) view.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_locate_my_driver).setVisible(false);
		} catch (Exception e) {
			logError(e);
		}
		try {
			if (SessionManager.getInstance(activity).getPriceDisplayMode() == 2)
				((NavigationView) view.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_get_rate).setVisible(false);
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * True only when both the GPS and the network provider are off; either one on counts as
	 * location enabled.
	 */
	public static boolean isLocationDisabled(Context context) {
		LocationManager mlocManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = mlocManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = mlocManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		return !gpsEnabled && !networkEnabled;
	}

	/**
	 * Luhn checksum: walking from the rightmost digit, every second digit is doubled and the
	 * digits of each value are summed. Example "18": 8 stays 8, 1 doubles to 2, the sum is 10, so
	 * it passes. A non-digit throws NumberFormatException; an empty string sums to 0 and passes.
	 */
	public static boolean isValidLuhn(String cardNumber) {
		boolean result = true;
		int nSum = 0;
		boolean isSecond = false;
		for (int i = cardNumber.length() - 1; i >= 0; i--) {

			int d = Integer.parseInt(cardNumber.substring(i, i + 1));

			if (isSecond) {
				d = d * 2;
			}

			// d is at most 18, so d / 10 plus d % 10 adds its digits; 7 doubled is 14, which adds
			// 1 + 4 = 5.
			nSum += d / 10;
			nSum += d % 10;

			isSecond = !isSecond;
		}
		if (nSum % 10 == 0) {

		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Fetches a URL with a blocking GET and returns the body with its line breaks removed, because
	 * readLine drops them and lines are appended directly. Any failure while connecting or reading
	 * is logged and yields ""; only a failure while closing in finally escapes as IOException.
	 */
	public static String downloadUrl(String strUrl) throws IOException {
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strUrl);

			// Creating an http connection to communicate with url
			urlConnection = (HttpURLConnection) url.openConnection();

			// Connecting to url
			urlConnection.connect();

			// Reading data from url
			iStream = urlConnection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(
					iStream));

			StringBuffer sb = new StringBuffer();

			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			data = sb.toString();

			// The whole response body goes to the debug log.
			Log.d("downloadUrl", data);

			br.close();

		} catch (Exception e) {
			Log.d("Exception", e.toString());
		} finally {
			if (iStream != null) {
				iStream.close();
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return data;
	}

	/**
	 * Shows the company logo from companyInfo.data, or the bundled default when the logo is not
	 * marked checked or has no bytes. A null companyInfo, or bytes that do not decode, leave the
	 * view as it was.
	 */
	public static void loadCompanyLogo(ImageView imgLogo) {
		try {
			if (AppUtils.companyInfo != null) {
				if (!AppUtils.companyInfo.checked || companyInfo.data == null || companyInfo.data.length==0) {
					imgLogo.setImageResource(R.drawable.imgbglogo);
				} else {
					final BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at the image's own pixel size, so the height steps below act on real
					// pixels rather than density-scaled ones.
					options.inScaled = false; 
					Bitmap bm = BitmapFactory.decodeByteArray(AppUtils.companyInfo.data, 0, AppUtils.companyInfo.data.length, options);
					if(bm != null){
						// Shrinks by a whole factor chosen from the height: a 1000 px tall logo is
						// over 900, so both sides are divided by 3, giving about 333 px. Logos 500
						// px tall or less keep their size.
						if (bm.getHeight() > 2400) {
							bm = Bitmap.createScaledBitmap(bm, bm.getWidth() / 8, bm.getHeight() / 8, false);
						} else if (bm.getHeight() > 2100) {
							bm = Bitmap.createScaledBitmap(bm, bm.getWidth() / 7, bm.getHeight() / 7, false);
						} else if (bm.getHeight() > 1800) {
							bm = Bitmap.createScaledBitmap(bm, bm.getWidth() / 6, bm.getHeight() / 6, false);
						} else if (bm.getHeight() > 1500) {
							bm = Bitmap.createScaledBitmap(bm, bm.getWidth() / 5, bm.getHeight() / 5, false);
						} else if (bm.getHeight() > 1200) {
							bm = Bitmap.createScaledBitmap(bm, bm.getWidth() / 4, bm.getHeight() / 4, false);
						} else if (bm.getHeight() > 900) {
							bm = Bitmap.createScaledBitmap(bm, bm.getWidth() / 3, bm.getHeight() / 3, false);
						} else if (bm.getHeight() > 500) {
							bm = Bitmap.createScaledBitmap(bm, bm.getWidth() / 2, bm.getHeight() / 2, false);
						} else {
							bm = Bitmap.createScaledBitmap(bm, bm.getWidth(), bm.getHeight(), false);
						}
						imgLogo.setImageBitmap(bm);
					}
				}
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Sets the list's height to the sum of every row's measured height, so the list shows all rows
	 * at once without scrolling in its own frame. The adapter must already be set; with none the
	 * method returns at once and the height is unchanged.
	 */
	public static void measureListViewHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		// Built from the list's current width, which is 0 before the list has been laid out.
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
				View.MeasureSpec.UNSPECIFIED);

		View view = null;

		for (int i = 0; i < listAdapter.getCount(); i++) {
			// The previous row view is passed back as convertView, so the adapter may reuse one
			// view for every measurement; none of these views are shown.
			view = listAdapter.getView(i, view, listView);

			if (i == 0)
				view.setLayoutParams(new ViewGroup.LayoutParams(
						desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

			totalHeight += view.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight;
		listView.setLayoutParams(params);
	}
	
	/**
	 * Builds a party summary, e.g. (2, 1, 0) gives "2 Adults , 1 Child ". Adults are always
	 * listed, children and bags only when above zero, and each part keeps its trailing space.
	 */
	public static String formatTravelers(int adultCount, int childrenCount, int bagCount){
		String formattedText = adultCount + (adultCount> 1? " Adults " : " Adult ");
		if(childrenCount > 0)
			formattedText += ", " + childrenCount + ((childrenCount > 1)? " Children " : " Child ");
		if(bagCount > 0)
			formattedText += ", " + bagCount + ((bagCount > 1)? " Bags " : " Bag ");
		return formattedText;
	}
	
	/**
	 * Walks the view tree from view and gives every view except EditText a touch listener that
	 * hides the keyboard; containers both get the listener and are recursed into, so one call on
	 * the root covers the screen. Views added after the call are not covered.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public static void setupHideKeyboardOnTouch(View view, final Activity activity) {
		// Set up touch listener for non-text box views to hide keyboard.
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					AppUtils.hideKeyboardSafely(activity);
					// Returning false leaves the touch unconsumed, so clicks and scrolling still
					// reach the view.
					return false;
				}
			});
		}
		// If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupHideKeyboardOnTouch(innerView,activity);
			}
		}
	}

	/**
	 * Checks a card number against its brand's length, prefix and Luhn rules in that order,
	 * reporting only the first failure. The map holds one entry, verdict to message with "" on
	 * success, or no entry at all for an unknown type, so callers must handle an empty map.
	 */
	public static HashMap<Boolean, String> validateCardNumber(Context context, String cardNumber, int cardTypeCode){
		boolean result = true;
		SessionManager sessionManager = SessionManager.getInstance(context);
		String validationMessage = "";
		HashMap<Boolean, String> validationMap = new HashMap<Boolean, String>();
		// Checks are skipped, leaving {true: ""}, when the validation mode is not 0 and at most
		// four non-asterisk characters remain, e.g. a stored "************1111" leaves "1111". In
		// that case an unknown card type also gets {true: ""}.
		if(sessionManager.getCardValidationMode()==0 || cardNumber.replace("*", "").length() > 4){
			switch (cardTypeCode){
			case 1:
				if(cardNumber.length() != 15){
					result = false;
					validationMessage = "American Express numbers must be 15 digits long.";
				}
				else{
					// The prefix tests use substring and rely on the length check above having
					// passed.
					if(!(cardNumber.substring(0, 2).equals("34") || cardNumber.substring(0, 2).equals("37"))){
						result = false;
						validationMessage = "American Express numbers must begin with 34 or 37.";
					}
					else{
						if(!isValidLuhn(cardNumber)){
							result = false;
							validationMessage = "The American Express number is not valid.";
						}
					}
				}
				break;
			case 2:
				if(cardNumber.length() != 16){
					result = false;
					validationMessage = "MasterCard numbers must be 16 digits long.";
				}
				else{
					if(!cardNumber.substring(0, 1).equals("5")){
						result = false;
						validationMessage = "MasterCard numbers must begin with 5.";
					}
					else{
						if(!isValidLuhn(cardNumber)){
							result = false;
							validationMessage = "The MasterCard number is not valid.";
						}
					}
				}
				break;
			case 3:
				// Visa accepts either 13 or 16 digits; every other brand here has a single allowed
				// length.
				if(!(cardNumber.length() == 16 || cardNumber.length() == 13)){
					result = false;
					validationMessage = "Visa numbers must be 13 or 16 digits long.";
				}
				else{
					if(!cardNumber.substring(0, 1).equals("4")){
						result = false;
						validationMessage = "Visa numbers must begin with 4.";
					}
					else{
						if(!isValidLuhn(cardNumber)){
							result = false;
							validationMessage = "The Visa number is not valid.";
						}
					}
				}
				break;
			case 4:
				if(cardNumber.length() != 14){
					result = false;
					validationMessage = "Diners Club numbers must be 14 digits long.";
				}
				else{
					if(!(cardNumber.substring(0, 2).equals("30") || cardNumber.substring(0, 2).equals("36") || cardNumber.substring(0, 2).equals("38"))){
						result = false;
						validationMessage = "Dienrs Club numbers must begin with 30, 36, or 38.";
					}
					else{
						if(!isValidLuhn(cardNumber)){
							result = false;
							validationMessage = "The Diners Club number is not valid.";
						}
					}
				}
				break;
			case 5:
				if(cardNumber.length() != 16){
					result = false;
					validationMessage = "Discover numbers must be 16 digits long.";
				}
				else{
					// Discover accepts only the four-digit prefix 6011.
					if(!cardNumber.substring(0, 4).equals("6011")){
						result = false;
						validationMessage = "Discover numbers must begin with 6011.";
					}
					else{
						if(!isValidLuhn(cardNumber)){
							result = false;
							validationMessage = "The Discover number is not valid.";
						}
					}
				}
				break;
			default:
				// Unknown card type: no verdict
				return validationMap;
			}
		}
		validationMap.put(result, validationMessage);
		return validationMap;
	}
	
	/**
	 * Rebuilds the shared navMenuItems from scratch. Book, Active and Past rides, Settings and
	 * Sign Out are added with no condition; Get Rate, Locate My Driver and Find a Car follow
	 * SessionManager settings; Contact Us needs a company mimeType or phone. Each item carries a
	 * fixed menuId 0-9, so row positions shift when entries are left out but ids stay the same.
	 */
	public static void buildNavMenu(Context context){
		SessionManager sessionManager = SessionManager.getInstance(context);
		navMenuItems.clear();
		navMenuItems.add(new NavMenuItem(context.getString(R.string.book_ride), "", R.drawable.book_ride, 0));
		navMenuItems.add(new NavMenuItem(context.getString(R.string.active_rides), "", R.drawable.active_rides, 1));
		navMenuItems.add(new NavMenuItem(context.getString(R.string.past_rides), "", R.drawable.past_rides, 2));
		try {
			if (sessionManager.getPriceDisplayMode() != 2)
				navMenuItems.add(new NavMenuItem(context.getString(R.string.get_rate), "", R.drawable.get_rate, 3));
		} catch (Exception e) {
			logError(e);
		}
		try {
			if (sessionManager.getLocateMyDriverSetting() == 1)
				navMenuItems.add(new NavMenuItem(locateMyDriverTitle, "", R.drawable.locate_my_driver, 4));
		} catch (Exception e) {
			logError(e);
		}

		try {
			if (sessionManager.getFindACarSetting()==1)
				navMenuItems.add(new NavMenuItem(context.getString(R.string.find_a_car), "", R.drawable.find_a_car, 5));
		} catch (Exception e) {
			logError(e);
		}
		navMenuItems.add(new NavMenuItem(context.getString(R.string.action_settings), "", R.drawable.settings, 6));

		try {
			// A non-empty companyInfo mimeType is shown as the Contact Us subtitle in place of the
			// stored company phone.
			if (companyInfo != null && !companyInfo.mimeType.isEmpty())
				navMenuItems.add(new NavMenuItem(context.getString(R.string.contact_us), companyInfo.mimeType, R.drawable.contact_us, 7));
			else if (sessionManager.getCompanyPhone() != null)
				navMenuItems.add(new NavMenuItem(context.getString(R.string.contact_us), sessionManager.getCompanyPhone(), R.drawable.contact_us, 7));
		} catch (Exception e) {
			logError(e);
		}

		try {
			if (companyInfo != null && !companyInfo.description.isEmpty())
				navMenuItems.add(new NavMenuItem(context.getString(R.string.about), companyInfo.description, R.drawable.ic_menu_info, 8));
			else
				navMenuItems.add(new NavMenuItem(context.getString(R.string.about), sessionManager.getCompanySettings().getAboutText(), R.drawable.ic_menu_info, 8));
		} catch (Exception e) {
			// A failure above, for example a null description, still adds About, using the about
			// text from the company settings.
			logError(e);
			navMenuItems.add(new NavMenuItem(context.getString(R.string.about), sessionManager.getCompanySettings().getAboutText(), R.drawable.ic_menu_info, 8));
		}

		// The subtitle is the signed-in user's first and last name joined by a space.
		navMenuItems.add(new NavMenuItem(context.getString(R.string.sign_out), sessionManager.getUser().getFirstName() + " " + sessionManager.getUser().getLastName(), R.drawable.ic_sign_out, 9));
	}

	/**
	 * Handles a drawer tap. position indexes navMenuItems, so it must be the list buildNavMenu
	 * built and the drawer shows. The item's menuId picks the action: ids 0-6 also record
	 * selectedMenuItem for highlighting, 7 offers a call, 8 closes the drawer before opening
	 * company info, and 9 routes sign-out.
	 */
	public static void onNavMenuItemClick(Activity activity, final int position, final DrawerLayout drawerLayout) {
		reloadNavMenu = true;
		rideSearch = new AlternateLocationsComponent();
		int selectedIndex = navMenuItems.get(position).menuId;
		if (selectedIndex == 0) {
			selectedMenuItem = 0;
			activity.startActivity(new Intent(activity, BookRideActivity.class));
		}

		if (selectedIndex == 1) {
			selectedMenuItem = 1;
			activity.startActivity(new Intent(activity, MyActiveRidesActivity.class));
		}

		if (selectedIndex == 2) {
			selectedMenuItem = 2;
			activity.startActivity(new Intent(activity, MyPastRidesActivity.class));
		}

		if (selectedIndex == 3) {
			selectedMenuItem = 3;
			activity.startActivity(new Intent(activity,MyRateActivity.class));
		}

		if (selectedIndex == 4) {
			selectedMenuItem = 4;
			activity.startActivity(new Intent(activity,LocateMyDriverOnMapActivity.class));
		}

		if (selectedIndex == 5){
			selectedMenuItem = 5;
			activity.startActivity(new Intent(activity,FindACarActivity.class));
		}

		if (selectedIndex == 6){
			selectedMenuItem = 6;
			activity.startActivity(new Intent(activity,SettingsActivity.class));
		}

		// Contact Us opens no screen, so selectedMenuItem keeps its previous value.
		if (selectedIndex == 7) {
			SessionManager sessionManager = SessionManager.getInstance(activity);
			AppUtils.showCallDialog(activity, sessionManager.getCompanyName(), sessionManager.getCompanyPhone());
		}
		if (selectedIndex == 8) {
			drawerLayout.closeDrawers();
			activity.startActivity(new Intent(activity, CompanyInfoActivity.class));
		}
		// Sign-out goes to AutoLoginActivity when the prefs allow login without a PIN or the
		// stored sign-in method is not 0, and to LoginActivity otherwise; both values come from
		// the same prefs file as getUuid.
		if (selectedIndex == 9) {
			SharedPreferences sharedPreferences = activity.getSharedPreferences
					("PREFS_FILE" + activity.getString(R.string.app_name), Context.MODE_PRIVATE);
			boolean isLoginedWithPin = sharedPreferences.getBoolean("CAN_LOGIN_WIHOUT_PIN", false);
			int authMethodType = sharedPreferences.getInt("SIGN_IN_METHOD", 0);
			if(isLoginedWithPin ||  authMethodType != 0){
				activity.startActivity(new Intent(activity, AutoLoginActivity.class));
			}
			else{
				activity.startActivity(new Intent(activity, LoginActivity.class));
			}
		}
	}
	
	/**
	 * Resets caption, footer and header to "" on every record and reloads the list into whichever
	 * of vehicleTypeAdapter and airlineStore exist. The records are changed in place and the same
	 * objects go into both. A null list just empties them.
	 */
	public static void clearAirportData(ArrayList<Record> airportList) {
		if (vehicleTypeAdapter != null) {
			vehicleTypeAdapter.clearVehicleTypes();
		
			if (airportList != null) {
				for (Record a: airportList) {
					a.caption ="";
					a.footer="";
					a.header = "";
					vehicleTypeAdapter.addVehicleType(a);
				}
			}
		}
		if (airlineStore != null) {
			airlineStore.clear();
		
			if (airportList != null) {
				for (Record a: airportList) {
					a.caption ="";
					a.footer="";
					a.header = "";
					airlineStore.addOption(a);
				}
			}
		}
	}
	
	/**
	 * Shows a dialog anchored at the bottom centre and returns it. The buttons are plain views in
	 * the layout, so the listeners must dismiss the dialog themselves.
	 */
	public static Dialog showAirportNearbyDialog(Context context, String message, android.view.View.OnClickListener yesListener, android.view.View.OnClickListener noListener){
		Dialog d = new Dialog(context);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.dialog_airport_nearby);
		WindowManager.LayoutParams wMLP = d.getWindow().getAttributes();
		wMLP.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		wMLP.x = 0; // x position
		wMLP.y = 0; // y position
		Button yesButton = (Button) d.findViewById(R.id.dialog_btn_switchToAirport);
		yesButton.setOnClickListener(yesListener);
		Button noButton = (Button) d.findViewById(R.id.dialog_btn_keepAsAddress);
		noButton.setOnClickListener(noListener);
		((TextView) d.findViewById(R.id.dialog_airport_msg)).setText(message);
		d.show();
		return d;
	}
	
	/**
	 * Calls the Places Autocomplete web service and returns its raw prediction objects; this
	 * blocks, so run it off the main thread. Any URL, I/O or JSON failure, including a reply
	 * without a predictions array, returns null; a reply with no matches gives an empty list.
	 */
	public static ArrayList<JSONObject> getPlacePredictions(String input) {
		// The class's default key is replaced by the configured one when that is set.
		if (AppConstants.placesApiKey != "" && AppConstants.placesApiKey != null) {
			placesApiKey = AppConstants.placesApiKey;
		}
		HttpURLConnection conn = null;
		ArrayList<JSONObject> resultList = null;
		try {
			StringBuilder jsonResults = new StringBuilder();
			StringBuilder builder = new StringBuilder(
					AppConstants.googleUrl() + "/maps/api/place/autocomplete/json");

			// The 5000-metre radius matters only together with the location bias added below.
			builder.append("?sensor=false&radius=5000&key=" + placesApiKey);

			if (lastLocation != null) {
				builder.append("&location=" + lastLocation.latitude + "," + lastLocation.longitude);
			}

			// The input is URL-encoded so spaces and symbols survive in the query string.
			builder.append("&input=" + URLEncoder.encode(input, "utf8"));
			builder.append("&fields=address_component,formatted_address,geometry,name,types");
			URL url = new URL(builder.toString());
			conn = (HttpURLConnection) url.openConnection();
			InputStreamReader in = new InputStreamReader(
					conn.getInputStream());

			// Load the results into a StringBuilder
			int read;
			// Reads in 1024-char chunks; the reader decodes with the platform default charset.
			char[] buff = new char[1024];
			while ((read = in.read(buff)) != -1) {
				jsonResults.append(buff, 0, read);
			}

			if (conn != null) {
				conn.disconnect();
			}

			JSONObject jsonObj = new JSONObject(jsonResults.toString());

			// Extract the Place descriptions from the results
			JSONArray predictions = jsonObj.getJSONArray("predictions");
			resultList = new ArrayList<JSONObject>(
					predictions.length());
			for (int i = 0; i < predictions.length(); i++) {
				resultList.add(predictions.getJSONObject(i));
			}
			return resultList;
		} catch (MalformedURLException e) {
			AppUtils.logError(e);
		} catch (IOException e) {
			AppUtils.logError(e);
		} catch (JSONException e) {
			AppUtils.logError(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return resultList;
	}
	
	/**
	 * Returns the label of the last entry with the given code, because the loop keeps going after
	 * a match; "" when none match.
	 */
	public static String labelForCode(ArrayList<CodeLabel> codeLabelList, int code) {
		String label = "";
		for (CodeLabel t: codeLabelList) {
			if (t.getCode() == code) {
				label = t.getLabel();
			}
		}
		return label;
	}

	/**
	 * Reverse of the codes from getCardTypeCode; 0 and any unknown code give "".
	 */
	public static String getCardTypeName(int cardType){
		String cardTypeName = "";
		switch (cardType){
		case 0:
			cardTypeName = "";
			break;
		case 1:
			cardTypeName = "AmericanExpress";
			break;
		case 2:
			cardTypeName = "MasterCard";
			break;
		case 3:
			cardTypeName = "Visa";
			break;
		case 4:
			cardTypeName = "Diners";
			break;
		case 5:
			cardTypeName = "Discover";
			break;
		}
		return cardTypeName;
	}
	
	/**
	 * Maps a pin type 5000-5004 to its drawable (pickup, drop-off, current location, vehicle,
	 * stop). Any other value returns null, which callers must handle.
	 */
	public static BitmapDescriptor getMarkerIcon(int serviceType) {
		
		BitmapDescriptor icon = null;
		int iconResId = 0;
		switch (serviceType) {
		case 5000:
			iconResId = R.drawable.map_pin_pickup_green;
			break;
		case 5001:
			iconResId = R.drawable.map_pin_dropoff_red;
			break;
		case 5002:
			iconResId = R.drawable.map_pin_currentlocation_blue;
			break;
		case 5003:
			iconResId = R.drawable.ic_sedan;
			break;
		case 5004:
			iconResId = R.drawable.map_pin_stop_orange;
			break;
		}
		
		if (iconResId != 0) {
			icon = BitmapDescriptorFactory.fromResource(iconResId);
		}
		
		return icon;
		
	}
	
	/**
	 * Two-button dialog with bold labels. Button text sizes and the centred message are applied
	 * after show(), because the buttons and the message view exist only once the dialog has been
	 * shown.
	 */
	public static void showDialogWithButtons(Context context, String title, String message,
			String buttonText1, String buttonText2,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnClickListener listener2) {

		String one = buttonText1;
		String two = buttonText2;
		Spannable s1 = Spannable.Factory
				.getInstance().newSpannable(one);
		Spannable s2 = Spannable.Factory
				.getInstance().newSpannable(two);
		s1.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
				one.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
				two.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		builder.setMessage(message)
				.setPositiveButton(s1, listener)
				.setNegativeButton(s2, listener2);
		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE)
				.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						context.getResources().getDimension(
								R.dimen.text_size_larger));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
				.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						context.getResources().getDimension(
								R.dimen.text_size_larger));
		TextView textView = (TextView) dialog
				.findViewById(android.R.id.message);

		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
				.getResources().getDimension(R.dimen.default_text_size));
	}
	
	/**
	 * OK and add-favourite-locations confirmation; unlike the other dialogs here, the message
	 * keeps its default alignment and size.
	 */
	public static void showConfirmDialog(Context context,
			String masg,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnClickListener listener2) {

		String one = context.getString(
				R.string.dialog_ok);
		String two = context
				.getString(R.string.add_fav_locations);
		Spannable s1 = Spannable.Factory
				.getInstance().newSpannable(
						"" + one);
		Spannable s2 = Spannable.Factory
				.getInstance().newSpannable(
						"" + two);
		s1.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
				one.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
				two.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		builder.setMessage(masg)
				.setPositiveButton(s1, listener)
				.setNegativeButton(s2, listener2);
		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE)
				.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						context.getResources().getDimension(
								R.dimen.text_size_larger));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
				.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						context.getResources().getDimension(
								R.dimen.text_size_larger));
	}

	/**
	 * Same look as showDialogWithButtons, with fixed OK and Cancel labels.
	 */
	public static void showOkCancelDialog(Context context, String message,
			DialogInterface.OnClickListener onOkClickListener,
			DialogInterface.OnClickListener onCancelClickListener) {
		String one = context.getString(R.string.dialog_ok);
		String two = context.getString(R.string.dialog_cancel);
		Spannable s1 = Spannable.Factory.getInstance().newSpannable("" + one);
		Spannable s2 = Spannable.Factory.getInstance().newSpannable("" + two);
		s1.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
				one.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
				two.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message).setPositiveButton(s1, onOkClickListener)
				.setNegativeButton(s2, onCancelClickListener);
		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				context.getResources().getDimension(R.dimen.text_size_larger));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				context.getResources().getDimension(R.dimen.text_size_larger));
		TextView textView = (TextView) dialog
				.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
				.getResources().getDimension(R.dimen.default_text_size));
	}

	/**
	 * Single-button dialog with a bold, centred custom title that cannot be cancelled, so the user
	 * leaves only through OK. A null listener still closes the dialog on OK. Any failure is logged
	 * and no dialog appears.
	 */
	public static void showMessageDialog(Context context, String title, String message,
		final DialogInterface.OnClickListener onClickListener) {

		try {
			String one = context.getString(R.string.dialog_ok);
			Spannable s1 = Spannable.Factory.getInstance().newSpannable("" + one);
			s1.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, one.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			AlertDialog dialog = new AlertDialog.Builder(context).create();

			TextView tv1 = new TextView(context);
			tv1.setText(title);
			tv1.setPadding(10, 10, 10, 10);
			tv1.setGravity(Gravity.CENTER);
			tv1.setTextColor(Color.BLACK);
			tv1.setTypeface(null, Typeface.BOLD);
			tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
					.getResources().getDimension(R.dimen.main_menu_actionbar_title_textsize));
			dialog.setCustomTitle(tv1);

			dialog.setMessage(message);
			dialog.setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, s1, onClickListener);
			dialog.show();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					context.getResources().getDimension(R.dimen.text_size_larger));
			TextView textView = (TextView) dialog.findViewById(android.R.id.message);
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
					.getResources().getDimension(R.dimen.default_text_size));
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Gives "name (suffix)", "(suffix)" when name is null, or just the name when suffix is null;
	 * both null give "".
	 */
	public static String formatNameWithSuffix(String name, String suffix) {
		String formattedName = "";
		if (name != null)
			formattedName += name;
		if (suffix != null)
			formattedName += ((name != null) ? " " : "") + "(" + suffix + ")";
		return formattedName;
	}

	/**
	 * Example ("Main St", "Apt 4", "NY") gives "Main St (Apt 4, NY)". The bracketed part appears
	 * only when line2 or line3 is non-null, and a null line1 leaves a leading space.
	 */
	public static String formatAddressLine(String line1, String line2, String line3) {
		String formattedLine = "";
		if (line1 != null)
			formattedLine += line1;
		if (line2 != null || line3 != null) {
			formattedLine += " (";
			if (line2 != null)
				formattedLine += line2;
			if (line3 != null)
				formattedLine += ((line2 != null) ? ", " : "") + line3;
			formattedLine += ")";
		}
		return formattedLine;
	}
	
	/**
	 * Joins address parts in a fixed order with fixed separators: a comma before dfn, blk and
	 * land, a space before bld and cty. Example: off "Acme", dfn "12", bld "Main St", cty
	 * "Springfield", others null, gives "Acme, 12 Main St Springfield". Null parts count as empty
	 * and are skipped.
	 */
	public static String formatFullAddress(String off, String dfn, String bld, String blk, String land, String cty){
		String formattedAddress = "";
		// When off already contains both dfn and bld it is dropped, so the same text is not
		// printed twice.
		if(off != null && dfn != null && bld != null && (off.contains(dfn) && off.contains(bld))){
			off = "";
		}
		if(off == null){
			off = "";
		}if(dfn == null){
			dfn = "";
		}if(bld == null){
			bld = "";
		}if(blk == null){
			blk = "";
		}if(land == null){
			land = "";
		}if(cty == null){
			cty = "";
		}
		
		formattedAddress += !off.equals("") ? off : "";
		
		formattedAddress += !dfn.equals("") ? ((off.equals("")) ? "" : ", ") + dfn : "";
		
		formattedAddress += !bld.equals("") ? ((off.equals("") && dfn.equals("")) ? "" : " ") + bld : "";
		
		formattedAddress += !blk.equals("") ? ((off.equals("") && dfn.equals("") && bld.equals("")) ? "" : ", ") + blk : "";
		
		formattedAddress += !land.equals("") ? ((off.equals("") && dfn.equals("") && bld.equals("") && blk.equals("")) ? "" : ", ") + land : "";
		
		formattedAddress += cty != "" ? ((off.equals("") && dfn.equals("") && bld.equals("") && blk.equals("") && land.equals("")) ? "" : " ") + cty : "";
		
		return formattedAddress;
	}
	
	/**
	 * Example ("Heathrow", "LHR") gives "Heathrow (LHR)"; an empty name gives "(LHR)", and an
	 * empty code leaves "Heathrow " with its trailing space.
	 */
	public static String formatNameWithCode(String name, String code){
		String formattedName = "";
		if(name != null && !name.equals("")){
			formattedName += name + " ";
		}
		if(code != "" && !code.equals("")){
			formattedName += "(" + code + ")";
		}
		return formattedName;
	}

	/**
	 * Geocodes through the Google Geocoding web service: searchMode 0 looks up lat/lng, any other
	 * value looks up textAddress. It returns at most one Address, built from the first result, or
	 * an empty list when the status is not OK or the JSON lacks a needed field. It blocks, so run
	 * it off the main thread.
	 */
	public static List<Address> geocodeAddresses(double lat, double lng, String textAddress, int searchMode){
		GeoPoint gp = new GeoPoint();
		List<Address> addressList = new ArrayList<Address>();
		Address geoCodedAddress = new Address(Locale.US);

		JSONObject jsonObject = fetchGeocodeJson(searchMode == 0 ? lat + "," + lng : textAddress, searchMode);

		String street = "";
		String streetNumber = "";
		String city = "";
		String state = "";
		String countryCode = "";
		String postalCode = "";
		try {
			// A failed fetch gives an empty object, so getString throws here and the catch returns
			// the empty list.
			if(jsonObject.getString("status").equalsIgnoreCase("OK")){
				JSONArray results = jsonObject.getJSONArray("results");
				JSONArray addressComponents = results.getJSONObject(0).getJSONArray("address_components");
				// Each component is classified by its first type only. Later components overwrite
				// earlier ones, so when both neighborhood and locality appear, city takes
				// whichever comes last in the array.
				for (int i = 0; i < addressComponents.length(); i++) {
					if(((JSONArray)((JSONObject)addressComponents.get(i)).get("types")).getString(0).compareTo("street_number") == 0){
						streetNumber = ((JSONObject)addressComponents.get(i)).getString("short_name");
					}
					if(((JSONArray)((JSONObject)addressComponents.get(i)).get("types")).getString(0).compareTo("route") == 0){
						street = ((JSONObject)addressComponents.get(i)).getString("long_name");
					}
					if(((JSONArray)((JSONObject)addressComponents.get(i)).get("types")).getString(0).compareTo("neighborhood") == 0){
						city = ((JSONObject)addressComponents.get(i)).getString("long_name");
					} else if(((JSONArray)((JSONObject)addressComponents.get(i)).get("types")).getString(0).compareTo("locality") == 0){
						city = ((JSONObject)addressComponents.get(i)).getString("long_name");
					} else if(((JSONArray)((JSONObject)addressComponents.get(i)).get("types")).getString(0).compareTo("sublocality_level_1") == 0){
						city = ((JSONObject)addressComponents.get(i)).getString("long_name");
					}
					if(((JSONArray)((JSONObject)addressComponents.get(i)).get("types")).getString(0).compareTo("administrative_area_level_1") == 0){
						state = ((JSONObject)addressComponents.get(i)).getString("short_name");
					}
					if(((JSONArray)((JSONObject)addressComponents.get(i)).get("types")).getString(0).compareTo("country") == 0){
						countryCode = ((JSONObject)addressComponents.get(i)).getString("short_name");
					}
					if(((JSONArray)((JSONObject)addressComponents.get(i)).get("types")).getString(0).compareTo("postal_code") == 0){
						postalCode = ((JSONObject)addressComponents.get(i)).getString("short_name");
					}
				}
				// Forward lookups take coordinates from the result's geometry; reverse lookups
				// keep the coordinates that were asked about.
				if(searchMode != 0){
					try {
						gp.setLongitude(((JSONObject) results.getJSONObject(0).getJSONObject("geometry").getJSONObject("location")).getDouble("lng"));
						gp.setLatitude(((JSONObject) results.getJSONObject(0).getJSONObject("geometry").getJSONObject("location")).getDouble("lat"));
					} catch (JSONException e) {
						logError(e);
					}
				}else{
					try {
						gp.setLatitude(lat);
						gp.setLongitude(lng);
					} catch (Exception e) {
						logError(e);
					}
				}
				geoCodedAddress.setAdminArea(state);
				geoCodedAddress.setCountryCode(countryCode);
				geoCodedAddress.setLocality(city);
				geoCodedAddress.setPostalCode(postalCode);
				geoCodedAddress.setSubThoroughfare(streetNumber);
				geoCodedAddress.setThoroughfare(street);
				geoCodedAddress.setLatitude(gp.getLatitude());
				geoCodedAddress.setLongitude(gp.getLongitude());
				addressList.add(geoCodedAddress);
			}
		} catch (JSONException e) {
			logError(e);
		}
		return addressList;
	}

	/**
	 * Builds the geocode request, sending input as latlng when hasO_L is 0 and as address
	 * otherwise, and returns the parsed reply. A network or parse failure gives an empty
	 * JSONObject, whose missing status leads geocodeAddresses to return an empty list.
	 */
	protected static JSONObject fetchGeocodeJson(String input, int hasO_L) {
		try {
			input = URLEncoder.encode(input, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			logError(e1);
		}
		String urlString = hasO_L == 0 ?
			AppConstants.googleUrl() + "/maps/api/geocode/json?latlng="
			+ input + "&key=" + AppConstants.geocodingApiKey :
			AppConstants.googleUrl() + "/maps/api/geocode/json?address=" + input
			+ "&key=" + AppConstants.geocodingApiKey;
		StringBuilder jsonResults = new StringBuilder();
		try {
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
			int read;
			// Reads one character at a time after UTF-8 decoding.
			while ((read = in.read()) != -1) {
				jsonResults.append((char) read);
			}
		} catch (Exception e) {
			logError(e);
		}
		// Starts as an empty object so an unparseable body still returns something callers can
		// query.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(jsonResults.toString());
		} catch (JSONException e) {
			logError(e);
		}
		return jsonObject;
	}

	/**
	 * Does nothing; callers pass exceptions here when they are to be dropped without being
	 * reported.
	 */
	public static void ignoreError(Exception e) {

	}

	/**
	 * Queries the Distance Matrix web service for one origin and one destination, departing now.
	 * format 0 returns the road distance, any other value the travel time, taking the
	 * traffic-aware duration when the reply has one. Any failure in the request or parsing leaves
	 * the DistanceResult defaults. It blocks, so run it off the main thread.
	 */
	public static DistanceResult getDistanceInfo(Context context, double lat1, double lng1, double lat2, double lng2, int format) {

		DistanceResult result = new DistanceResult();
		InputStream in = null;
		StringBuilder jsonResults = new StringBuilder();
		// Units follow the company's distance unit (0 imperial, else metric). This is read before
		// the try, so a failing settings lookup throws to the caller instead of returning
		// defaults.
		String unitParameter = "&units=" + (SessionManager.getInstance(context).getCompanySettings().getDistanceUnit() == 0 ? "imperial" : "metric");
		try {
			String urlString = AppConstants.googleUrl() + "/maps/api/distancematrix/json?origins=" + lat1 + "," + lng1 + "&destinations=" + lat2 + "," + lng2 + "&traffic_model=best_guess&departure_time=now"
					+ unitParameter + "&key=" + AppConstants.distanceMatrixApiKey;
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			in = conn.getInputStream();
			jsonResults = new StringBuilder();
			int read;
			while ((read = in.read()) != -1) {
				jsonResults.append((char) read);
			}
		} catch (Exception e) {
		}

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(jsonResults.toString());
			JSONObject resultObject = null;
			try {
				if (format == 0) {
					resultObject = new JSONObject(jsonResults.toString()).getJSONArray("rows").getJSONObject(
							0).getJSONArray("elements").getJSONObject(0).getJSONObject("distance");
				} else {
					resultObject = new JSONObject(jsonResults.toString()).getJSONArray("rows").getJSONObject(
							0).getJSONArray("elements").getJSONObject(0).getJSONObject("duration");
					try {
						// A plain text search decides whether to try the traffic-aware value; if
						// reading it fails, the normal duration set just above stays.
						if(jsonResults.toString().contains("duration_in_traffic")) {
							resultObject = new JSONObject(jsonResults.toString()).getJSONArray("rows").getJSONObject(
									0).getJSONArray("elements").getJSONObject(0).getJSONObject("duration_in_traffic");
						}
					} catch (Exception e) {
						AppUtils.ignoreError(e);
					}
				}
				// For format 0 the value read here is the service's distance figure (metres),
				// stored in valueSeconds as it is.
				result.text = resultObject.get("text").toString();
				result.valueSeconds = Long
						.parseLong(resultObject.get("value").toString());
			} catch (JSONException e) {
			}
		} catch (JSONException e) {
		}
		return result;
	}

	/**
	 * The defaults mean no answer, "n/a" and Long.MAX_VALUE, so a failed lookup compares as the
	 * farthest or slowest.
	 */
	public static class DistanceResult {
		public String text = "n/a";
		public long valueSeconds = Long.MAX_VALUE;
	}

	/**
	 * Draws navMenuItems rows in the drawer. Rows are recycled through convertView, and the row
	 * whose menuId equals selectedMenuItem gets the selected background.
	 */
	public static class NavMenuAdapter extends BaseAdapter {
		Context ctx;
		ArrayList<NavMenuItem> items;

		public NavMenuAdapter(Context context, ArrayList<NavMenuItem> items) {
			this.ctx = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) ctx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.nav_menu_item, null);

			}
			TextView title = (TextView) convertView.findViewById(R.id.title);
			TextView subTitle = (TextView) convertView
					.findViewById(R.id.subTitle);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			RelativeLayout rlMain = (RelativeLayout) convertView.findViewById(R.id.rlMain);
			title.setText(items.get(position).title);
			try {
				// A null subtitle throws here and is handled like an empty one, by hiding the
				// subtitle line.
				if(items.get(position).subtitle.isEmpty()){
					subTitle.setVisibility(View.GONE);
				} else
					subTitle.setText(items.get(position).subtitle);
			} catch (Exception e) {
				subTitle.setVisibility(View.GONE);
			}
			icon.setImageResource(items.get(position).iconResId);
			// Compares menuId rather than position, so the highlight stays on the right row when
			// optional entries are missing.
			if (AppUtils.selectedMenuItem == items.get(position).menuId) {
				rlMain.setBackgroundColor(ctx.getResources().getColor(R.color.nav_menu_selected_item));
			} else {
				rlMain.setBackground(ctx.getResources()
						.getDrawable(R.drawable.nav_item_pressed));
			}
			return convertView;
		}

	}

	/**
	 * One drawer row. menuId is the fixed action id that onNavMenuItemClick switches on,
	 * independent of the row's position.
	 */
	public static class NavMenuItem {
		public String title;
		public String subtitle;
		public int iconResId;
		public int menuId = 0;

		public NavMenuItem(String textTitle, String textSubTitle, int drawable,
				int menuItemId) {
			title = textTitle;
			subtitle = textSubTitle;
			iconResId = drawable;
			menuId = menuItemId;
		}
	}

	/**
	 * Shared drawer model filled by buildNavMenu and read by NavMenuAdapter and
	 * onNavMenuItemClick; a position is only valid until the next rebuild.
	 */
	public static ArrayList<NavMenuItem> navMenuItems = new ArrayList<NavMenuItem>();

	/**
	 * True when the active network is connected or still connecting; whether it actually reaches
	 * the internet is not checked.
	 */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo activeNetworkInfo = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Shows a long, vertically centred toast with the custom layout. Text equal to the last
	 * message reuses the existing toast instead of building a new one, and null text always
	 * rebuilds; the first call always builds, since the saved text starts null.
	 */
	public static void showToast(Context context, String message) {
		if (message == null || !message.equals(lastToastMessage)) {
			lastToastMessage = message;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TextView text = (TextView) inflater.inflate(R.layout.custom_toast_notif, null);
			text.setText(message);
			//noinspection ResourceType
			toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setView(text);
		}
		toast.show();
	}

	/**
	 * Shows a spinner with the please-wait text that the user cannot cancel, so the caller must
	 * dismiss the returned dialog. If showing fails, the error is logged and the dialog is still
	 * returned, unshown.
	 */
	public static ProgressDialog showProgressDialog(Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		try {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(context
					.getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		} catch (Exception e) {
			logError(e);
		}
		return progressDialog;
	}

	/**
	 * Key used by getPlacePredictions, overwritten there when AppConstants.placesApiKey is set.
	 */
	private static String placesApiKey = "YOUR_PLACES_API_KEY";

	/**
	 * True only when Play services are available. A recoverable problem shows the platform's
	 * resolution dialog and still returns false; an unrecoverable one returns false with no
	 * dialog.
	 */
	public static boolean checkPlayServices(Activity activity) {
		final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				return false;
			}
			return false;
		}
		return true;
	}

	/**
	 * Reports the exception to Crashlytics; if reporting itself throws, that is dropped so logging
	 * never breaks the caller.
	 */
	public static void logError(Exception e) {
			try {
				FirebaseCrashlytics.getInstance().recordException(e);
			} catch (Exception ex) {
			}
	}

	/**
	 * True when biometrics can authenticate, or when hardware exists but nothing is enrolled.
	 * False for no hardware, for the literal result 1, and for any other result.
	 */
	public static boolean checkBiometrics(Context context) {
		BiometricManager bm = BiometricManager.from(context);
		switch (bm.canAuthenticate()) {
			case BiometricManager.BIOMETRIC_SUCCESS:
				Log.e("Biometrics", "App can authenticate using biometrics.");
				return true;
			case 1:
				Log.e("Biometrics", "Biometric features are currently unavailable.");
				return false;
			case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
				Log.e("Biometrics", "The user hasn't associated " + "any biometric credentials with their account.");
				return true;
			case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
				Log.e("Biometrics", "No biometric features available on this device.");
				return false;
		}
		return false;
	}

	/**
	 * True on API 23 and later when fingerprint hardware is detected; below API 23, or when the
	 * system returns no manager, false.
	 */
	public static boolean hasFingerprint(Context c) {
		boolean supported = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			FingerprintManager fingerprintManager = (FingerprintManager) c.getSystemService(Context.FINGERPRINT_SERVICE);
			if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
				fingerprintManager.hasEnrolledFingerprints();
				supported = true;
			}
		}
		return supported;
	}

	/**
	 * Asks whether to call the company and, on Yes, dials with ACTION_CALL, which places the call
	 * without a dialer step, so this dialog is the only confirmation. A null or empty number falls
	 * back to the session's company phone.
	 */
	public static void showCallDialog(final Activity activity, final String name, String phoneNebuber) {
		try {
			SessionManager sessionManager = SessionManager.getInstance(activity);
			String phoneNumber = "";
			if(phoneNebuber == null || phoneNebuber.isEmpty()){
				phoneNumber = sessionManager.getCompanyPhone();
			}
			else{
				phoneNumber = phoneNebuber;
			}
			final String phone = phoneNumber;
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						//Yes button clicked
						try {
							Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
							activity.startActivity(callIntent);
						} catch (SecurityException ex) {
							logError(ex);
							AppUtils.showMessageDialog(activity, "Permissions Error","Please go to Settings to review and accept the required permissions in order to call " + name + ".", null);
						}
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						//No button clicked
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Contact Us").setMessage("Do you want to call " + name + " at " + phone + "?").setPositiveButton("Yes", dialogClickListener)
			.setNegativeButton("No", dialogClickListener).show();
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Joins the four slots from getAddressLines with ", ", skipping empty ones, e.g. ["", "1 Main
	 * St", "", ""] gives "1 Main St".
	 */
	public static String formatAddress(Address addr){
		String formattedAddress = "";
		String [] addressLines = getAddressLines(addr);
		addr.getMaxAddressLineIndex();
		for (String ln: addressLines) {
			formattedAddress += ((formattedAddress.isEmpty() || ln.isEmpty()) ? "" : ", ") + ln;
		}
		return formattedAddress;
	}

	/**
	 * Copies street, number, city, state, country, postal code and coordinates from a platform
	 * Address into r and sets geoType 0. Each setter sits in its own try, so one failing field
	 * does not stop the rest.
	 */
	public static void fillLocationFromAddress(LocationRecord r, Address addr){
		try {
			r.setBuildingNumber(addr.getSubThoroughfare());
		} catch (Exception e) {
		}
		try{
			r.setCity(addr.getLocality());
		} catch(Exception ex){

		}
		try {
			GeoPoint geoPoint = new GeoPoint();
			geoPoint.setLatitude(addr.getLatitude());
			geoPoint.setLongitude(addr.getLongitude());
			r.setCoordinate(geoPoint);
		} catch (Exception e) {
		}
		try{
			r.setStateProvince(addr.getAdminArea());
		} catch (Exception e){

		}
		try{
			r.setCountryCode(addr.getCountryCode());
		} catch (Exception e){

		}
		try{
			r.setStreetName(addr.getThoroughfare());
		} catch (Exception e){

		}
		try{
			r.setPostalCode(addr.getPostalCode());
		} catch (Exception e){

		}
		try{
			r.setGeoType(0);
		} catch (Exception e) {

		}
	}

	/**
	 * Spreads up to four address lines into four fixed slots. A single line goes to slot 1, not 0;
	 * with three or four lines a final "USA" becomes "US". With no lines or more than four, every
	 * slot stays "".
	 */
	public static String[] getAddressLines(Address addr){
		String[] addressLines = new String[]{"", "", "", ""};
		// getMaxAddressLineIndex is -1 when the Address has no lines.
		int lineCount = addr.getMaxAddressLineIndex();
		if(lineCount > -1){
			switch (lineCount) {
				case 0:
					addressLines[1] = addr.getAddressLine(0);
					break;
				case 1:
					addressLines[0] = addr.getAddressLine(0);
					addressLines[1] = addr.getAddressLine(1);
					break;
				case 2:
					addressLines[0] = addr.getAddressLine(0);
					addressLines[1] = addr.getAddressLine(1);
					addressLines[2] = addr.getAddressLine(2);
					if (addressLines[2].equals("USA"))
						addressLines[2] = "US";
					break;
				case 3:
					addressLines[0] = addr.getAddressLine(0);
					addressLines[1] = addr.getAddressLine(1);
					addressLines[2] = addr.getAddressLine(2);
					addressLines[3] = addr.getAddressLine(3);
					if (addressLines[3].equals("USA"))
						addressLines[3] = "US";
					break;
			}
		}
		return addressLines;
	}

	/**
	 * Parses the bundled airlines XML: each dict element gives one Airline, with its first string
	 * element as the name and its second as the code. Parse, configuration and I/O errors are
	 * logged and give an empty list.
	 */
	public static ArrayList<Airline> loadAirlines(Context context){
		ArrayList<Airline> airlineList = new ArrayList<>();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(context.getResources().openRawResource(R.raw.airlines));
			Element rootElement = doc.getDocumentElement();
			NodeList dictElements = rootElement.getElementsByTagName("dict");
			for (int i = 0; i < dictElements.getLength(); i++) {
				Element dictElement = (Element)dictElements.item(i);
				String name = "";
				Node nameNode = dictElement.getElementsByTagName("string").item(0);
				// An empty element has no child node, so the default "" is kept.
				if(nameNode.getFirstChild() != null) {
					name = dictElement.getElementsByTagName("string").item(0).getFirstChild().getNodeValue();
				}
				String code = "";
				Node codeNode = dictElement.getElementsByTagName("string").item(1);
				if(codeNode.getFirstChild() != null) {
					code = dictElement.getElementsByTagName("string").item(1).getFirstChild().getNodeValue();
				}
				airlineList.add(new Airline(code, name));
			}
		} catch (SAXException e) {
			logError(e);
		} catch (ParserConfigurationException e) {
			logError(e);
		} catch (IOException e) {
			logError(e);
		}
		return airlineList;
	}
	
	/**
	 * Parses the bundled airports XML, reading each dict's string elements by position (code,
	 * name, country, country code, region, street, postal code) and its first two real elements as
	 * latitude and longitude. Lookups search all descendants of the dict. Parse errors are logged
	 * and give an empty list.
	 */
	public static ArrayList<Place> loadAirports(Context context){
		ArrayList<Place> airportList = new ArrayList<>();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(context.getResources().openRawResource(R.raw.airports));
			Element rootElement = doc.getDocumentElement();
			NodeList dictElements = rootElement.getElementsByTagName("dict");
			for (int i = 0; i < dictElements.getLength(); i++) {
				// A fresh GeoPoint for each airport, so entries never share a coordinate object.
				GeoPoint coord = new GeoPoint();
				Element dictElement = (Element)dictElements.item(i);
				String code = "";
				Node codeNode = dictElement.getElementsByTagName("string").item(0);
				if(codeNode.getFirstChild() != null){
					code = dictElement.getElementsByTagName("string").item(0).getFirstChild().getNodeValue();
				}
				Node latNode = dictElement.getElementsByTagName("real").item(0);
				if(latNode.getFirstChild() != null){
					coord.setLatitude(Double.parseDouble(dictElement.getElementsByTagName("real").item(0).getFirstChild().getNodeValue()));
				}
				Node lngNode = dictElement.getElementsByTagName("real").item(1);
				if(lngNode.getFirstChild() != null){
					coord.setLongitude(Double.parseDouble(dictElement.getElementsByTagName("real").item(1).getFirstChild().getNodeValue()));
				}
				String name = "";
				Node nameNode = dictElement.getElementsByTagName("string").item(1);
				if(nameNode.getFirstChild() != null){
					name = dictElement.getElementsByTagName("string").item(1).getFirstChild().getNodeValue();
				}
				String country = "";
				Node countryNode = dictElement.getElementsByTagName("string").item(2);
				if(countryNode.getFirstChild() != null){
					country = dictElement.getElementsByTagName("string").item(2).getFirstChild().getNodeValue();
				}
				String countryCode = "";
				Node countryCodeNode = dictElement.getElementsByTagName("string").item(3);
				if(countryCodeNode.getFirstChild() != null){
					countryCode = dictElement.getElementsByTagName("string").item(3).getFirstChild().getNodeValue();
				}
				String region = "";
				Node regionNode = dictElement.getElementsByTagName("string").item(4);
				if(regionNode.getFirstChild() != null){
					region = dictElement.getElementsByTagName("string").item(4).getFirstChild().getNodeValue();
				}
				String street = "";
				Node streetNode = dictElement.getElementsByTagName("string").item(5);
				if(streetNode.getFirstChild() != null){
					street = dictElement.getElementsByTagName("string").item(5).getFirstChild().getNodeValue();
				}
				String postalCode = "";
				Node postalCodeNode = dictElement.getElementsByTagName("string").item(6);
				if(postalCodeNode.getFirstChild() != null){
					postalCode = dictElement.getElementsByTagName("string").item(6).getFirstChild().getNodeValue();
				}
				Place p = new Place(code, name, country, countryCode, region, street, postalCode, coord);
				airportList.add(p);
				
			}
		} catch (SAXException e) {
			logError(e);
		} catch (ParserConfigurationException e) {
			logError(e);
		} catch (IOException e) {
			logError(e);
		}
		return airportList;
	}

	/**
	 * Returns the shared list itself, not a copy.
	 */
	public static List<Place> getFilteredAirports() {
		return filteredAirports;
	}

	/**
	 * Builds a Directions web-service URL from origin to destination through the marker positions,
	 * each followed by "|", e.g. two stops give "&waypoints=1.0,2.0|3.0,4.0|". Units follow the
	 * booking's distance unit (0 imperial, else metric), so booking must not be null.
	 */
	public static String buildDirectionsUrl(LatLng origin, LatLng dest, ArrayList<Marker> wayPoints, Booking booking){
		String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
		String str_dest = "&destination=" + dest.latitude + "," + dest.longitude;
		String str_waypoints = "";
		String str_units = "";
		if(wayPoints != null && !wayPoints.isEmpty())
		{
			str_waypoints = "&waypoints=";
			for(Marker m: wayPoints) {
				// A stop that has no marker yet holds null in the list and adds no waypoint.
				if(m != null)
					str_waypoints += m.getPosition().latitude + "," + m.getPosition().longitude + "|";
			}
		}
		str_units = "&units=" + (booking.getDistanceUnit() == 0 ? "imperial" : "metric");
		String key = "&key=" + AppConstants.apiKey;
		// Building the parameters to the web service
		String parameters = str_origin + str_dest + str_waypoints + str_units + key;
		// Output format
		String output = "json";
		// Building the url to the web service
		String url = AppConstants.googleUrl() + "/maps/api/directions/" + output + "?" + parameters;
		return url;
	}

	/**
	 * A blank saved address: every text field is "" rather than null, and geoType -1 sets it apart
	 * from addresses filled by fillLocationFromAddress, which use 0.
	 */
	public static LocationRecord createEmptySavedAddress(){
		LocationRecord record = new LocationRecord();
		record.setLocationLabel("");
		record.setGeoType(-1);
		record.setLandmarkName("");
		record.setRoomNumber("");
		record.setAddressLine2("");
		record.setAddressLine3("");
		record.setAddressLine4("");
		record.setPostalCode("");
		record.setCountryCode("");
		record.setAirportCode("");
		record.setAirportName("");
		record.setAirlineCode("");
		record.setFlightNumber("");
		record.setTrainStationName("");
		record.setTrainNumber("");
		record.setMeetPointCode("");
		record.setStreetName("");
		record.setBuildingNumber("");
		record.setStateProvince("");
		record.setCity("");
		return record;
	}

	/**
	 * A blank payment entry with zero codes, empty card fields, and not marked as default.
	 */
	public static PageLayout createEmptyBooking(){
		PageLayout page = new PageLayout();
		page.setCreditCardExpMonth(0);
		page.setCreditCardExpYear(0);
		page.setCreditCardHolderName("");
		page.setCreditCardNumber("");
		page.setCreditCardType(0);
		page.setCaption("");
		page.setDefault(false);
		page.setPaymentMethodId(0);
		page.setPaymentMethodType(0);
		page.setCreditCardPostalCode("");
		return page;
	}
	
	public static class AuthMethodNames {

		/**
		 * Display name for a sign-in method code; any code other than 0, 1 or 2 gives "".
		 */
		public static String getAuthMethodName(int authMethod){
			switch (authMethod){
				case 1:
					return "Automatic";
				case 2:
					return "Biometric Authentication";
				case 0:
					return "Email Address And Password";
			}
			return "";
		}
	}
}
