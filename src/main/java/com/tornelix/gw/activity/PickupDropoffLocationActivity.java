/*
 * Screen for choosing pickup or drop-off details on DrawerActivity, supplying a
 * PickupDropoffFragment. For RESULT_OK results it reads a picked contact's postal address from the
 * contacts provider and passes it to a TripDetailsCallback. It also forwards a chosen airport or
 * airline to a MyMapActivity.PlaceCallback. Both listeners are set through setters and are called
 * without a null check, so they must be in place before the matching result arrives.
 */
package com.tornelix.gw.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.ui.DrawerActivity;
import app.booking.PickupDropoffFragment;
import app.ride.model.GeoPoint;

import com.tornelix.gw.activity.MyMapActivity.TripDetailsCallback;
import com.tornelix.gw.utils.AppUtils;

public class PickupDropoffLocationActivity extends DrawerActivity {
    
    private TripDetailsCallback addressCallback = null;
    /**
     * Serves both request codes 2102 and 2103.
     */
    private MyMapActivity.PlaceCallback airportCallback = null;  
    
    public void setAirportCallback(MyMapActivity.PlaceCallback callback){
        this.airportCallback = callback;
    }
    
    public void setAddressCallback(TripDetailsCallback callback){
        this.addressCallback = callback;
    }
    
    @Override
    protected Fragment createFragment() {
        return new PickupDropoffFragment();
    }
    
    @Override
   	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
   		super.onActivityResult(requestCode, resultCode, intent);
   		
   		if (resultCode == Activity.RESULT_OK) {
   			
			String street = "";
			String state = "";
			String city = "";
			String zipcode = "";
			String country = "";
			String airportName = "";
			String airportCode = "";
			Uri contactData;
			Cursor cursor = null;
			
			String airlineCode = "";
			String airlineName = "";
   			
   			switch (requestCode) {
   				// postal address of a picked contact
   				case 1000:
		            contactData = intent.getData();
		            // The returned Uri is queried with no projection, selection or sort order, so
		            // all columns come back. managedQuery ties the cursor to this activity's
		            // lifecycle, which is why it is not closed here.
		            cursor = managedQuery(contactData, null, null, null, null);
		            // Only the first row is read, and an empty result produces no callback.
		            // getColumnIndexOrThrow throws IllegalArgumentException if a postal column is
		            // missing from the cursor.
		            if (cursor.moveToFirst()) {
		                city = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.CITY));
		                street = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.STREET));
		                zipcode = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.POSTCODE));
		                country = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.COUNTRY));
		                state = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.REGION));
		                // The first argument is an empty string, followed by city, street,
		                // postcode, country and region in that order, which differs from the read
		                // order.
		                addressCallback.onTripDetails("", city, street, zipcode, country, state);
		            }
		            
   					break;		
   				
   				// selected airport
				case 2102: { 
					GeoPoint location = null;
					
					airportName = intent.getExtras().getString("AIRPORT_NAME_ON_MAP");
					airportCode = intent.getExtras().getString("AIRPORT_CODE_ON_MAP");
					
					// A missing COORDINATE key yields a null location, which is passed on
					// unchanged.
					location = (GeoPoint)intent.getExtras().get("COORDINATE");
					airportCallback.onPlaceResolved(airportName, airportCode, location);
				break;
				}
   				
				// selected airline
				case 2103: { 
					airlineCode = intent.getExtras().getString("AIRLINE_CODE_ON_MAP");
					airlineName = intent.getExtras().getString("AIRLINE_NAME_ON_MAP");
					// Airline results share the airport listener, so one setAirportCallback call
					// covers both request codes.
					airportCallback.onRouteResolved(airlineCode, airlineName);
				break;
				}
   				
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
	    switch(item.getItemId()){
		    case android.R.id.home:
		    	finish();
		    	return true;
	    }
		return super.onOptionsItemSelected(item);
	}

}
