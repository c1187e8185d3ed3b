package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.ride.model.LocationRecord;

import com.tornelix.gw.activity.AirportsAirlinesActivity;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.EditLocationActivity;
import com.tornelix.gw.activity.MyFavoriteLocationsActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.activity.SettingsActivity;
import com.tornelix.gw.structs.Airline;
import com.tornelix.gw.structs.Place;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.mylimo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The airport and airline pickers, from the pickup screen and from a favorite location. */
public class AirportPickerTest extends AppTestBase {

    private BookRideActivity booking;

    /** Signs in near Madison Square Garden, which syncs the airports and airlines. */
    @Before
    public void signInNearMadisonSquareGarden() {
        deviceAt(40.7506, -73.9935);
        prefs().edit().putBoolean("USER_ASKED_BIOMETRY_QUESTION", true).apply();
        booking = signIn("demo@example.com", "Demo1234", BookRideActivity.class);
    }

    @After
    public void leave() {
        leaveTheApp();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The codes (airports) or names (airlines) the picker lists, in order. */
    private static String listed(Activity picker) {
        ListView list = picker.findViewById(R.id.lvAirportAirlines);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            shown.append(shown.length() == 0 ? "" : ", ").append(item instanceof Place ? ((Place) item).getCode() : ((Airline) item).getName());
        }
        return shown.toString();
    }

    private static void pick(Activity picker, int position) {
        ((ListView) picker.findViewById(R.id.lvAirportAirlines)).performItemClick(null, position, position);
    }

    @Test
    public void pickupAirportAndAirline() {
        click(booking, R.id.llPickupLocation);
        PickupDropoffLocationActivity pickup = nextActivity(PickupDropoffLocationActivity.class);
        click(pickup, R.id.btnAirport);
        AirportsAirlinesActivity airports = nextActivity(AirportsAirlinesActivity.class);
        assertEquals("Pickup Airport", airports.getTitle().toString());
        assertEquals("LGA, EWR, JFK, BOS, ORD, ATL, MIA, DFW, LAX, SFO", listed(airports));
        click(airports, R.id.btnByCity);
        assertEquals("ATL, BOS, ORD, DFW, LAX, MIA, JFK, LGA, EWR, SFO", listed(airports));
        pick(airports, 6);
        returnResult(airports, pickup);
        assertEquals("JFK - John F. Kennedy International Airport", text(pickup, R.id.tvLocation));
        click(pickup, R.id.btnAirline);
        AirportsAirlinesActivity airlines = nextActivity(AirportsAirlinesActivity.class);
        assertEquals("Air Canada, Alaska Airlines, American Airlines, Delta Air Lines, Frontier Airlines, Hawaiian Airlines, "
                + "JetBlue Airways, Southwest Airlines, Spirit Airlines, United Airlines", listed(airlines));
        pick(airlines, 3);
        returnResult(airlines, pickup);
        assertEquals("Delta Air Lines (DL)", text(pickup, R.id.btnAirline));
        type(pickup, R.id.etFlightNumber, "404");
        click(pickup, R.id.btnDone);
        returnResult(pickup, booking);
        assertEquals("JFK, Delta Air Lines Flt# 404", text(booking, R.id.tvPickupLocationData));
    }

    /** With no airports cached the picker loads them; one left before they arrive stays closed. */
    @Test
    public void airportPickerLoadsTheAirports() {
        click(booking, R.id.llPickupLocation);
        PickupDropoffLocationActivity pickup = nextActivity(PickupDropoffLocationActivity.class);
        AppUtils.allAirports.clear();
        click(pickup, R.id.btnAirport);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(nextActivity(AirportsAirlinesActivity.class));
        finishCalls();
        AppUtils.allAirports.clear();
        click(pickup, R.id.btnAirport);
        AirportsAirlinesActivity airports = nextActivity(AirportsAirlinesActivity.class);
        finishCalls();
        assertEquals("LGA, EWR, JFK, BOS, ORD, ATL, MIA, DFW, LAX, SFO", listed(airports));
    }

    @Test
    public void favoriteAirportIsSaved() {
        SettingsActivity settings = fromMenu(booking, 6, SettingsActivity.class);
        ListView rows = settings.findViewById(R.id.my_info_list);
        rows.getAdapter().getView(2, null, rows).performClick();
        MyFavoriteLocationsActivity favorites = nextActivity(MyFavoriteLocationsActivity.class);
        shadowOf(favorites).clickMenuItem(R.id.menu_add_location);
        EditLocationActivity edit = nextActivity(EditLocationActivity.class);
        type(edit, R.id.etLabel, "Home airport");
        click(edit, R.id.btnAirport);
        AirportsAirlinesActivity airports = nextActivity(AirportsAirlinesActivity.class);
        assertEquals("Favorite Pickup Location", airports.getTitle().toString());
        pick(airports, 1);
        returnResult(airports, edit);
        assertEquals("EWR - Newark Liberty International Airport", text(edit, R.id.tvLocation));
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        waitUntil("the saved location", edit::isFinishing);
        returnResult(edit, favorites);
        ListView saved = favorites.findViewById(android.R.id.list);
        waitUntil("the list", () -> saved.getAdapter() != null && saved.getAdapter().getCount() == 2);
        LocationRecord added = (LocationRecord) saved.getAdapter().getItem(1);
        assertEquals("Home airport EWR", added.getLocationLabel() + " " + added.getAirportCode());
    }

    @Test
    public void airportPickerAsksForACode() {
        click(booking, R.id.llPickupLocation);
        PickupDropoffLocationActivity pickup = nextActivity(PickupDropoffLocationActivity.class);
        click(pickup, R.id.btnAirport);
        AirportsAirlinesActivity airports = nextActivity(AirportsAirlinesActivity.class);
        click(airports, R.id.btnDone);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals("Enter an airport name or code", message.getText().toString());
    }
}
