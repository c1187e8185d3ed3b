/*
 * Booking-rate screen on DrawerActivity that supplies a RateLookupFragment and turns results from
 * screens it started into calls on two registered listeners. onActivityResult ignores anything but
 * RESULT_OK, then picks by request code. Three address codes unpack the same map-screen extras and
 * call onBookingUpdated, onBookingConfirmed or onBookingCancelled on the BookingCallback, and the
 * vehicle-options code calls onSave on the VehicleOptionsListener. Each listener is called without
 * a null check, so it must be registered through its setter before a matching result comes back.
 */
package com.tornelix.gw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.ui.DrawerActivity;
import app.booking.RateLookupFragment;
import app.booking.VehicleTypeFragment.VehicleOptionsListener;
import app.ride.model.GeoPoint;

import com.tornelix.gw.activity.MyMapActivity.BookingCallback;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.mylimo.R;

import java.util.Date;

public class MyRateActivity extends DrawerActivity {
	
	/**
	 * Used only for request codes 1001 to 1003.
	 */
	private BookingCallback addressCallback = null;
	/**
	 * Used only for request code 2105.
	 */
	private VehicleOptionsListener bookingCallback = null;
	
	public void setBookingCallback(VehicleOptionsListener callback){
        this.bookingCallback = callback;
    }
	
	public void setAddressCallback(BookingCallback callback){
        this.addressCallback = callback;
    }
    
    @Override
    protected Fragment createFragment() {
        return new RateLookupFragment();
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Passing every result to the superclass first means it still receives results that fail
		// the RESULT_OK test below.
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK) {
			// These initial values are mostly overwritten: Bundle.getString returns null rather
			// than "" for a missing key, and getInt returns 0, so a result without STOP_ID gives
			// stopId 0 rather than -1.
			String street = "";
			String buildingNum = "";
			String state = "";
			String city = "";
			String zipcode = "";
			String landmark = "";
			String airlineName = "";
			String airlineCode = "";
			String flightNumber = "";
			String meetingPoint = "";
			String notes = "";
			String countryCode = "";
			String airportName = "";
			String airportCode = "";
			int stopId = -1;
			int addressType = 0;
			GeoPoint location = null;
			Date flightTimeLocal = null;
			
			// 1001-1003: address results from the map screen, 2105: vehicle options
			switch (requestCode) {
				case 1001: { 			
					// Cases 1001 and 1002 read identical keys and differ only in which
					// BookingCallback method receives them.
					addressType = intent.getExtras().getInt("TYPE_ADDRESS_ON_MAP");
					landmark = intent.getExtras().getString("LANDMARK_NAME_ON_MAP");
					street = intent.getExtras().getString("STREET_ON_MAP");
					buildingNum = intent.getExtras().getString("BUILDING_NUMBER_ON_MAP");
					city = intent.getExtras().getString("CITY_ON_MAP");
					state = intent.getExtras().getString("STATE_ON_MAP");
					zipcode = intent.getExtras().getString("POSTAL_CODE_ON_MAP");							
					airportName = intent.getExtras().getString("AIRPORT_NAME_ON_MAP");
					airportCode = intent.getExtras().getString("AIRPORT_CODE_ON_MAP");
					airlineCode = intent.getExtras().getString("AIRLINE_CODE_ON_MAP");
					airlineName = intent.getExtras().getString("AIRLINE_NAME_ON_MAP");
					flightNumber = intent.getExtras().getString("FLIGHT_NUMBER_ON_MAP");
					notes = intent.getExtras().getString("NOTES");
					meetingPoint = intent.getExtras().getString("MEET_POINT");
					// COORDINATE is cast to GeoPoint and FLIGHT_TIME_LOCAL to Date; a value of
					// another type throws ClassCastException, while a missing key gives null.
					location = (GeoPoint)intent.getExtras().get("COORDINATE");
					countryCode = intent.getExtras().getString("COUNTRY_CODE");
					flightTimeLocal = (Date)intent.getSerializableExtra("FLIGHT_TIME_LOCAL");
					// Arguments follow the callee's order, not the read order: after the postal
					// fields come airport name and code, then airline code and name, flight
					// number, notes, meeting point, location, country code and flight time.
					addressCallback.onBookingUpdated(addressType, landmark, street, buildingNum, city, state, zipcode, airportName, airportCode, airlineCode, airlineName, flightNumber, notes, meetingPoint, location, countryCode, flightTimeLocal);
				break;
				}
				case 1002: { 
						addressType = intent.getExtras().getInt("TYPE_ADDRESS_ON_MAP");
						landmark = intent.getExtras().getString("LANDMARK_NAME_ON_MAP");
						street = intent.getExtras().getString("STREET_ON_MAP");
						buildingNum = intent.getExtras().getString("BUILDING_NUMBER_ON_MAP");
						city = intent.getExtras().getString("CITY_ON_MAP");
						state = intent.getExtras().getString("STATE_ON_MAP");
						zipcode = intent.getExtras().getString("POSTAL_CODE_ON_MAP");							
						airportName = intent.getExtras().getString("AIRPORT_NAME_ON_MAP");
						airportCode = intent.getExtras().getString("AIRPORT_CODE_ON_MAP");
						airlineCode = intent.getExtras().getString("AIRLINE_CODE_ON_MAP");
						airlineName = intent.getExtras().getString("AIRLINE_NAME_ON_MAP");
						flightNumber = intent.getExtras().getString("FLIGHT_NUMBER_ON_MAP");
						notes = intent.getExtras().getString("NOTES");
						meetingPoint = intent.getExtras().getString("MEET_POINT");
						location = (GeoPoint)intent.getExtras().get("COORDINATE");						
						countryCode = intent.getExtras().getString("COUNTRY_CODE");	
						flightTimeLocal = (Date)intent.getSerializableExtra("FLIGHT_TIME_LOCAL");
						addressCallback.onBookingConfirmed(addressType, landmark, street, buildingNum, city, state, zipcode, airportName, airportCode, airlineCode, airlineName, flightNumber, notes, meetingPoint, location, countryCode, flightTimeLocal);
				break;
				}
				case 1003: { 
						addressType = intent.getExtras().getInt("TYPE_ADDRESS_ON_MAP");
						landmark = intent.getExtras().getString("LANDMARK_NAME_ON_MAP");
						street = intent.getExtras().getString("STREET_ON_MAP");
						buildingNum = intent.getExtras().getString("BUILDING_NUMBER_ON_MAP");
						city = intent.getExtras().getString("CITY_ON_MAP");
						state = intent.getExtras().getString("STATE_ON_MAP");
						zipcode = intent.getExtras().getString("POSTAL_CODE_ON_MAP");							
						airportName = intent.getExtras().getString("AIRPORT_NAME_ON_MAP");
						airportCode = intent.getExtras().getString("AIRPORT_CODE_ON_MAP");
						airlineCode = intent.getExtras().getString("AIRLINE_CODE_ON_MAP");
						airlineName = intent.getExtras().getString("AIRLINE_NAME_ON_MAP");
						flightNumber = intent.getExtras().getString("FLIGHT_NUMBER_ON_MAP");
						notes = intent.getExtras().getString("NOTES");
						meetingPoint = intent.getExtras().getString("MEET_POINT");
						location = (GeoPoint)intent.getExtras().get("COORDINATE");						
						// Only this case reads STOP_ID. It is passed between flight number and
						// notes, and no FLIGHT_TIME_LOCAL is read because the cancel callback does
						// not take one.
						stopId = intent.getExtras().getInt("STOP_ID");
						countryCode = intent.getExtras().getString("COUNTRY_CODE");	
						
						addressCallback.onBookingCancelled(addressType, landmark, street, buildingNum, city, state, zipcode, airportName, airportCode, airlineCode, airlineName, flightNumber, stopId, notes, meetingPoint, location, countryCode);
				break;
				}
				case 2105: {
					// Absent counts fall back to one adult, no children and no bags, so a result
					// carrying only VEHICLE_ID calls onSave(id, 1, 0, 0).
					bookingCallback.onSave(intent.getExtras().getString("VEHICLE_ID"),						
							intent.getExtras().getInt("ADULTS", 1),
							intent.getExtras().getInt("CHILDREN", 0),
							intent.getExtras().getInt("BAGS", 0));
					break;
				}
				
			}
		}
	}
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Replaces the up arrow with the ic_menu drawable. There is no onOptionsItemSelected
		// override here, so pressing it is handled by the superclass.
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
		AppUtils.setActionBarColor(this, getSupportActionBar());
	}
	
}
