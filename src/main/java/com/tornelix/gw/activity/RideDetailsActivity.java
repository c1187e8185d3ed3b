/*
 * Ride-editing screen on DrawerActivity that supplies a RideEditFragment and routes results from
 * the screens it starts to four listeners, each set through its own setter. onActivityResult
 * passes every result to the superclass, then acts only on RESULT_OK and chooses by request code.
 * Address results go to the BookingCallback, vehicle options to the VehicleOptionsListener,
 * payment choices to the PaymentInfoCallback and provider ride fields to the RideFieldListener. No
 * listener is null-checked before its call, so each must be registered before its request code can
 * return.
 */
package com.tornelix.gw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.ui.DrawerActivity;
import app.booking.PaymentInfoFragment2.PaymentInfoCallback;
import app.booking.RideEditFragment;
import app.booking.VehicleTypeFragment.VehicleOptionsListener;
import app.config.PaymentTypeLookup;
import app.ride.model.ExtraItem;
import app.ride.model.GeoPoint;

import com.tornelix.gw.activity.MyMapActivity.BookingCallback;
import com.tornelix.gw.activity.ProviderRideFieldActivity.RideFieldListener;
import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public class RideDetailsActivity extends DrawerActivity {
	
	private BookingCallback addressCallback = null;
	private VehicleOptionsListener bookingCallback = null;
	/**
	 * Called for request code 2104 with either full card details or zero and empty placeholders.
	 */
	private PaymentInfoCallback paymentMethodCallback = null;
	private RideFieldListener rideFieldCallback = null;
	
	public void setBookingCallback(VehicleOptionsListener callback){
        this.bookingCallback = callback;
    }
	
	public void setAddressCallback(BookingCallback callback){
        this.addressCallback = callback;
    }
	
	public void setRideFieldCallback(RideFieldListener callback){
        this.rideFieldCallback = callback;
    }
	
	public void setPaymentMethodCallback(PaymentInfoCallback callback){
        this.paymentMethodCallback = callback;
    }
	
    @Override
    protected Fragment createFragment() {
        return new RideEditFragment();
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK) {
			// Most of these initial values never reach a callback: getString returns null and
			// getInt returns 0 for a missing key, so a result without STOP_ID sends stopId 0
			// rather than -1.
			String street = "";
			String buildingNum = "";
			String state = "";
			String city = "";
			String zipcode = "";
			String landmark = "";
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

			// 1001-1003: address results from the map screen, 2104: payment method,
			// 2105: vehicle options, 2106: provider ride fields
			switch (requestCode) {
				case 1001: {

					// The three address cases read the same map-screen keys, except that only 1003
					// reads STOP_ID and only 1001 and 1002 read FLIGHT_TIME_LOCAL.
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
					flightNumber = intent.getExtras().getString("FLIGHT_NUMBER_ON_MAP");

					notes = intent.getExtras().getString("NOTES");
					meetingPoint = intent.getExtras().getString("MEET_POINT");
					// A missing COORDINATE gives a null location; a value that is not a GeoPoint
					// throws ClassCastException here.
					location = (GeoPoint) intent.getExtras().get("COORDINATE");
					countryCode = intent.getExtras().getString("COUNTRY_CODE");
					flightTimeLocal = (Date) intent.getSerializableExtra("FLIGHT_TIME_LOCAL");
					// airportName is passed twice here and no airline name is read; argument order
					// is that of 1002 and 1003.
					addressCallback.onBookingUpdated(addressType, landmark, street, buildingNum, city, state, zipcode, airportName, airportCode, airlineCode, airportName, flightNumber, notes, meetingPoint, location, countryCode, flightTimeLocal);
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
					flightNumber = intent.getExtras().getString("FLIGHT_NUMBER_ON_MAP");

					notes = intent.getExtras().getString("NOTES");
					meetingPoint = intent.getExtras().getString("MEET_POINT");
					location = (GeoPoint) intent.getExtras().get("COORDINATE");					
					countryCode = intent.getExtras().getString("COUNTRY_CODE");
					flightTimeLocal = (Date) intent.getSerializableExtra("FLIGHT_TIME_LOCAL");
					// airportName is passed after airlineCode here, as in 1001; callees rely on
					// this position.
					addressCallback.onBookingConfirmed(addressType, landmark, street, buildingNum, city, state, zipcode, airportName, airportCode, airlineCode, airportName, flightNumber, notes, meetingPoint, location, countryCode, flightTimeLocal);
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
					flightNumber = intent.getExtras().getString("FLIGHT_NUMBER_ON_MAP");

					notes = intent.getExtras().getString("NOTES");
					meetingPoint = intent.getExtras().getString("MEET_POINT");
					location = (GeoPoint) intent.getExtras().get("COORDINATE");
					stopId = intent.getExtras().getInt("STOP_ID");
					countryCode = intent.getExtras().getString("COUNTRY_CODE");

					// stopId sits between flight number and notes, and no flight time is passed,
					// matching the shorter cancel signature.
					addressCallback.onBookingCancelled(addressType, landmark, street, buildingNum, city, state, zipcode, airportName, airportCode, airlineCode, airportName, flightNumber, stopId, notes, meetingPoint, location, countryCode);

					break;
				}
				case 2105: {
					// Missing counts default to one adult, no children and no bags, so a result
					// with only VEHICLE_ID calls onSave(id, 1, 0, 0).
					bookingCallback.onSave(intent.getExtras().getString("VEHICLE_ID"),						
							intent.getExtras().getInt("ADULTS", 1),
							intent.getExtras().getInt("CHILDREN", 0),
							intent.getExtras().getInt("BAGS", 0));
					break;
				}
				case 2104: {
					
					// Both ints default to 0 when absent, so a result lacking PAYMENT_METHOD_ID is
					// compared as id 0.
					int paymentType = intent.getExtras().getInt("PAYMENT_METHOD_TYPE");
					int paymentMethodId = intent.getExtras().getInt("PAYMENT_METHOD_ID");
					// The card branch is chosen by comparing against the id that PaymentTypeLookup
					// reports for credit cards in the application context. Only a match reads the
					// seven card extras.
					if (paymentMethodId == PaymentTypeLookup.getCreditCardId(getApplicationContext())) {
						
						int creditCardType = intent.getExtras().getInt("CREDIT_CARD_TYPE");
						boolean isDefault = intent.getExtras().getBoolean("CREDIT_CARD_IS_DEFAULT");
						String creditCardNumber = intent.getExtras().getString("CREDIT_CARD_NUMBER");
						String nameOnCard = intent.getExtras().getString("CREDIT_CARD_HOLDER_NAME");
						int expirationYear = intent.getExtras().getInt("CREDIT_CARD_EXP_YEAR");
						int expirationMonth = intent.getExtras().getInt("CREDIT_CARD_EXP_MONTH");
						String ccPostalCode = intent.getExtras().getString("CREDIT_CARD_POSTAL_CODE");
						
						// Argument order is type, method id, card type, default flag, number,
						// holder name, expiration year, expiration month and postal code.
						paymentMethodCallback.onPaymentInfoSaved(paymentType, paymentMethodId, creditCardType, isDefault, creditCardNumber, nameOnCard, expirationYear, expirationMonth, ccPostalCode);
					} else {
						
						// Non-card methods use the same nine-argument call with card type 0,
						// default false, empty strings and zero expiration year and month. This
						// way the listener receives a full set of values in both branches.
						paymentMethodCallback.onPaymentInfoSaved(paymentType, paymentMethodId, 0, false, "", "", 0, 0, "");
					}
					break;
				}
				case 2106: {
					// The unchecked cast expects prfList to hold an ArrayList. A missing key
					// passes null to onFieldsSelected, a value that is not an ArrayList throws
					// ClassCastException, and element types are not checked because of erasure.
					ArrayList<ExtraItem>  prfList = (ArrayList<ExtraItem>)intent.getExtras().getSerializable("prfList");
					rideFieldCallback.onFieldsSelected(prfList);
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
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()){
		    case android.R.id.home:
		    	
		    	// finish() closes the editor without setting a result in this method; other menu
		    	// items fall through to the superclass.
		    	finish();
		    	return true;
	    }
		return super.onOptionsItemSelected(item);
	}

}
