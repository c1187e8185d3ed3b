package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.tornelix.gw.activity.AirportsAirlinesActivity;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.EditLocationActivity;
import com.tornelix.gw.activity.MyFavoriteLocationsActivity;
import com.tornelix.gw.activity.SettingsActivity;
import com.tornelix.mylimo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class FavoriteLocationsTest extends AppTestBase {

    /** The contacts app's data table as the picker's result URI reads it: one postal address. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "data4", "data7", "data8", "data9", "data10"});
            c.addRow(new Object[]{uri.getLastPathSegment(), "89 East 42nd Street", "New York", "NY", "10017", "US"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private MyFavoriteLocationsActivity openFavorites() {
        BookRideActivity booking = signIn("demo@example.com", "Demo1234", BookRideActivity.class);
        openDrawerItem(booking, 6);
        MyFavoriteLocationsActivity favorites = openSetting(nextActivity(SettingsActivity.class), 2, MyFavoriteLocationsActivity.class);
        waitUntil("the saved locations", () -> !shown(favorites).isEmpty());
        return favorites;
    }

    /** The rows of the list as "label: details". */
    private static List<String> shown(Activity favorites) {
        ListView list = favorites.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tvLabelLocation)).getText() + ": " + ((TextView) row.findViewById(R.id.tvLocationDetails)).getText());
        }
        return rows;
    }

    private static int row(Activity favorites, String label) {
        List<String> rows = shown(favorites);
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).startsWith(label + ":")) return i;
        throw new AssertionError("no row " + label + " in " + rows);
    }

    private static void save(EditLocationActivity edit, MyFavoriteLocationsActivity favorites) {
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        waitUntil("the location to be saved", edit::isFinishing);
        returnResult(edit, favorites);
    }

    @Test
    public void addEditDelete() {
        MyFavoriteLocationsActivity favorites = openFavorites();
        shadowOf(favorites).clickMenuItem(R.id.menu_add_location);
        EditLocationActivity add = nextActivity(EditLocationActivity.class);
        type(add, R.id.etLabel, "Home");
        type(add, R.id.etAddress, "Empire State Building");
        save(add, favorites);
        waitUntil("the new location", () -> shown(favorites).contains("Home: 350 5th Avenue, New York, NY 10118"));

        ListView list = favorites.findViewById(android.R.id.list);
        list.performItemClick(null, row(favorites, "Home"), 0);
        EditLocationActivity edit = nextActivity(EditLocationActivity.class);
        assertEquals("Home", ((TextView) edit.findViewById(R.id.etLabel)).getText().toString());
        type(edit, R.id.etLabel, "Gym");
        save(edit, favorites);
        waitUntil("the renamed location", () -> shown(favorites).contains("Gym: 350 5th Avenue, New York, NY 10118"));
        assertTrue(shown(favorites).stream().noneMatch(r -> r.startsWith("Home:")));

        list.getOnItemLongClickListener().onItemLongClick(list, null, row(favorites, "Gym"), 0);
        clickDialogButton("OK");
        waitUntil("the location to go", () -> shown(favorites).stream().noneMatch(r -> r.startsWith("Gym:")));
    }

    @Test
    public void addressOfAContact() {
        MyFavoriteLocationsActivity favorites = openFavorites();
        shadowOf(favorites).clickMenuItem(R.id.menu_add_location);
        EditLocationActivity add = nextActivity(EditLocationActivity.class);
        type(add, R.id.etLabel, "Aunt");
        click(add, R.id.btnContacts);
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, pick.getData());
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7")));
        waitUntil("the contact's address", () -> ((TextView) add.findViewById(R.id.tvLocation)).getText().toString().equals("89 East 42nd Street, New York, NY 10017"));
        save(add, favorites);
        waitUntil("the new location", () -> shown(favorites).contains("Aunt: 89 East 42nd Street, New York, NY 10017"));
    }

    @Test
    public void airport() {
        MyFavoriteLocationsActivity favorites = openFavorites();
        shadowOf(favorites).clickMenuItem(R.id.menu_add_location);
        EditLocationActivity add = nextActivity(EditLocationActivity.class);
        type(add, R.id.etLabel, "Flights");
        click(add, R.id.btnAirport);
        AirportsAirlinesActivity airports = nextActivity(AirportsAirlinesActivity.class);
        type(airports, R.id.etSearch, "JFK");
        click(airports, R.id.btnDone);
        returnResult(airports, add);
        assertEquals("JFK - John F. Kennedy International Airport", ((TextView) add.findViewById(R.id.tvLocation)).getText().toString());
        save(add, favorites);
        waitUntil("the new location", () -> shown(favorites).contains("Flights: JFK - John F. Kennedy International Airport"));
    }

    @Test
    public void labelAndAddressAreNeeded() {
        MyFavoriteLocationsActivity favorites = openFavorites();
        shadowOf(favorites).clickMenuItem(R.id.menu_add_location);
        EditLocationActivity add = nextActivity(EditLocationActivity.class);
        type(add, R.id.etAddress, "Empire State Building");
        shadowOf(add).clickMenuItem(R.id.menu_save);
        assertEquals("Please enter a name for this location.", dialogMessage());
        type(add, R.id.etLabel, "Nowhere");
        type(add, R.id.etAddress, "1 Nowhere Lane");
        shadowOf(add).clickMenuItem(R.id.menu_save);
        waitUntil("the address to be looked up", () -> dialogMessage().equals("Please enter the location."));
        assertFalse(add.isFinishing());
    }
}
