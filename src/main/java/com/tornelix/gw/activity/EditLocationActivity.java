/*
 * Hosts EditLocationFragment and turns two kinds of successful results into listener calls. For
 * request 1000, it reads the first row behind the returned content URI and passes five of its
 * columns to placeListener. For request 2102, it passes an airport name, code and GeoPoint to
 * locationListener. Other request codes and non-OK results are ignored. The Up button finishes the
 * screen.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.booking.EditLocationFragment;
import app.ride.model.GeoPoint;
import app.ui.DrawerActivity;

import com.tornelix.gw.utils.AppUtils;

public class EditLocationActivity extends DrawerActivity{

	private MyMapActivity.TripDetailsCallback placeListener = null;
	private MyMapActivity.PlaceCallback locationListener = null;

	@Override
	protected Fragment createFragment() {
		return new EditLocationFragment();
	}

	public void setLocationListener(MyMapActivity.PlaceCallback locationListener) {
		this.locationListener =locationListener;
	}

	public void setPlaceListener(MyMapActivity.TripDetailsCallback placeListener) {
		this.placeListener =placeListener;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode==RESULT_OK){
			// Check which request we're responding to
			if (requestCode == 1000) {
				// Get the URI and query the content provider for the picked contact's address

				Cursor cursor = managedQuery(data.getData(), null, null, null, null);
				// Only the first row is used; an empty cursor skips the callback, and a missing
				// column makes getColumnIndexOrThrow throw IllegalArgumentException.
				if (cursor.moveToFirst()) {
					String country = cursor.getString(cursor.getColumnIndexOrThrow("data7"));
					String block = cursor.getString(cursor.getColumnIndexOrThrow("data4"));
					String postalCode = cursor.getString(cursor.getColumnIndexOrThrow("data9"));
					String countryCode = cursor.getString(cursor.getColumnIndexOrThrow("data10"));
					String province = cursor.getString(cursor.getColumnIndexOrThrow("data8"));
					// The first argument is always the empty string, followed by the five column
					// values, any of which may be null, in this fixed order.
					placeListener.onTripDetails("", country, block, postalCode, countryCode, province);
				}

			}
			else if (requestCode == 2102) {
				String name = data.getExtras().getString("AIRPORT_NAME_ON_MAP");
				String id = data.getExtras().getString("AIRPORT_CODE_ON_MAP");

				// Read with the untyped get and then cast, so an extra of another type throws
				// ClassCastException.
				GeoPoint latLong = (GeoPoint) data.getExtras().get("COORDINATE");

				// Must have been registered through setLocationListener beforehand; the call is
				// not null-checked.
				locationListener.onPlaceResolved(name, id, latLong);

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppUtils.setActionBarColor(this, getSupportActionBar());

	}

	@Override
	protected void onDestroy() {
    	super.onDestroy();
	}




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Finishing without setResult returns RESULT_CANCELED to any caller waiting for a
                // result.
                finish();
                return true;
        }
        // Every other menu item is left to the base class.
        return super.onOptionsItemSelected(item);
    }
}
