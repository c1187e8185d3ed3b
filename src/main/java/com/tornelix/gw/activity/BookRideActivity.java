/*
 * Hosts BookRideFragment and relays results from the activities it launches to listeners
 * registered through five setters. paymentMethodListener, when set, sees every result first. The
 * switch then handles only RESULT_OK, dispatching by request code, while the custom result code
 * -100 calls rideListener.onCancel. Each setter replaces the earlier listener of its kind, so only
 * the latest registration is served. The action bar shows a custom layout, and back presses are
 * ignored.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.booking.BookRideFragment;
import app.booking.PaymentInfoFragment2;
import app.booking.VehicleTypeFragment;
import app.config.PaymentTypeLookup;
import app.ride.model.GeoPoint;
import app.ui.DrawerActivity;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.mylimo.R;

import java.util.ArrayList;
import java.util.Date;

public class BookRideActivity extends DrawerActivity {

	/**
	 * Used for request codes 1001 to 1003.
	 */
	private MyMapActivity.BookingCallback addressListener = null;
	/**
	 * Used for request code 2104.
	 */
	private PaymentInfoFragment2.PaymentInfoCallback paymentListener = null;
	/**
	 * Used for request code 2105 and result code -100.
	 */
	private VehicleTypeFragment.VehicleOptionsListener rideListener = null;
	/**
	 * Used for request code 2106.
	 */
	private ProviderRideFieldActivity.RideFieldListener providerFieldListener = null;
	/**
	 * Optional; when present it sees every result before filtering.
	 */
	private MyPaymentMethodsActivity.ResultCallback paymentMethodListener = null;

	@Override
	protected Fragment createFragment() {
		return new BookRideFragment();

	}

	/**
	 * Passing null turns off the forwarding that runs before the RESULT_OK check.
	 */
	public void setPaymentMethodListener(MyPaymentMethodsActivity.ResultCallback paymentMethodListener) {
		this.paymentMethodListener=paymentMethodListener;
	}

	/**
	 * Must be set before a 2105 result or a -100 result arrives, since both paths call it without
	 * a null check.
	 */
	public void setVehicleOptionsListener(VehicleTypeFragment.VehicleOptionsListener rideListener) {
		this.rideListener=rideListener;
	}

	/**
	 * Must be set before any 1001, 1002 or 1003 result arrives; those calls are not null-checked.
	 */
	public void setAddressListener(MyMapActivity.BookingCallback addressListener) {
		this.addressListener=addressListener;
	}

	/**
	 * Must be set before a 2104 result arrives; both of its branches call it.
	 */
	public void setPaymentListener(PaymentInfoFragment2.PaymentInfoCallback paymentListener) {
		this.paymentListener=paymentListener;
	}

	/**
	 * Must be set before a 2106 result arrives.
	 */
	public void setProviderFieldListener(ProviderRideFieldActivity.RideFieldListener providerFieldListener) {
		this.providerFieldListener = providerFieldListener;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base class and its fragments see the result before the listeners here.
		super.onActivityResult(requestCode, resultCode, data);

		if (paymentMethodListener!=null) {
			paymentMethodListener.onResult(requestCode, resultCode, data);
		}

		// RESULT_OK goes to the switch, -100 goes to the vehicle cancel, and every other code,
		// including RESULT_CANCELED, is dropped after the forwarding above.
		if (resultCode==RESULT_OK) {
			switch (requestCode) {
				case 1001: {
					// The cast to GeoPoint throws ClassCastException if COORDINATE holds another
					// type.
					GeoPoint coordinate = (GeoPoint) data.getExtras().getSerializable("COORDINATE");
					// Here the flight date is read from the returned data, so the launched
					// activity supplies it; it is null if the key is absent.
					Date flightDate = (Date) data.getSerializableExtra("FLIGHT_TIME_LOCAL");
					// Arguments must keep the listener's parameter order: address type, eleven
					// place, airport and flight strings, notes, meeting point, coordinate, country
					// code, then date.
					addressListener.onBookingUpdated(data.getExtras().getInt("TYPE_ADDRESS_ON_MAP"),
							data.getExtras().getString("LANDMARK_NAME_ON_MAP"),
							data.getExtras().getString("STREET_ON_MAP"),
							data.getExtras().getString("BUILDING_NUMBER_ON_MAP"),
							data.getExtras().getString("CITY_ON_MAP"),
							data.getExtras().getString("STATE_ON_MAP"),
							data.getExtras().getString("POSTAL_CODE_ON_MAP"),
							data.getExtras().getString("AIRPORT_NAME_ON_MAP"),
							data.getExtras().getString("AIRPORT_CODE_ON_MAP"),
							data.getExtras().getString("AIRLINE_CODE_ON_MAP"),
							data.getExtras().getString("AIRLINE_NAME_ON_MAP"),
							data.getExtras().getString("FLIGHT_NUMBER_ON_MAP"),
							data.getExtras().getString("NOTES"),
							data.getExtras().getString("MEET_POINT"),
							coordinate,
							data.getExtras().getString("COUNTRY_CODE"),
							flightDate);
					break;
				}
				case 1002: {
					GeoPoint coordinate = (GeoPoint) data.getExtras().getSerializable("COORDINATE");
					Date flightDate = (Date) data.getSerializableExtra("FLIGHT_TIME_LOCAL");
					// Same extras and order as request 1001, but delivered to onBookingConfirmed.
					addressListener.onBookingConfirmed(data.getExtras().getInt("TYPE_ADDRESS_ON_MAP"),
							data.getExtras().getString("LANDMARK_NAME_ON_MAP"),
							data.getExtras().getString("STREET_ON_MAP"),
							data.getExtras().getString("BUILDING_NUMBER_ON_MAP"),
							data.getExtras().getString("CITY_ON_MAP"),
							data.getExtras().getString("STATE_ON_MAP"),
							data.getExtras().getString("POSTAL_CODE_ON_MAP"),
							data.getExtras().getString("AIRPORT_NAME_ON_MAP"),
							data.getExtras().getString("AIRPORT_CODE_ON_MAP"),
							data.getExtras().getString("AIRLINE_CODE_ON_MAP"),
							data.getExtras().getString("AIRLINE_NAME_ON_MAP"),
							data.getExtras().getString("FLIGHT_NUMBER_ON_MAP"),
							data.getExtras().getString("NOTES"),
							data.getExtras().getString("MEET_POINT"),
							coordinate,
							data.getExtras().getString("COUNTRY_CODE"),
							flightDate);
					break;
				}
				case 1003: {
					GeoPoint coordinate = (GeoPoint) data.getExtras().getSerializable("COORDINATE");
					// No date is read here. STOP_ID (0 if absent) sits between the flight number
					// and the notes.
					addressListener.onBookingCancelled(data.getExtras().getInt("TYPE_ADDRESS_ON_MAP"),
							data.getExtras().getString("LANDMARK_NAME_ON_MAP"),
							data.getExtras().getString("STREET_ON_MAP"),
							data.getExtras().getString("BUILDING_NUMBER_ON_MAP"),
							data.getExtras().getString("CITY_ON_MAP"),
							data.getExtras().getString("STATE_ON_MAP"),
							data.getExtras().getString("POSTAL_CODE_ON_MAP"),
							data.getExtras().getString("AIRPORT_NAME_ON_MAP"),
							data.getExtras().getString("AIRPORT_CODE_ON_MAP"),
							data.getExtras().getString("AIRLINE_CODE_ON_MAP"),
							data.getExtras().getString("AIRLINE_NAME_ON_MAP"),
							data.getExtras().getString("FLIGHT_NUMBER_ON_MAP"),
							data.getExtras().getInt("STOP_ID"),
							data.getExtras().getString("NOTES"),
							data.getExtras().getString("MEET_POINT"),
							coordinate,
							data.getExtras().getString("COUNTRY_CODE"));
					break;
				}
				case 2104: {
					// Card details are read only when the method id matches PaymentTypeLookup's
					// credit-card id. Otherwise the listener gets 0, false, empty strings and zero
					// expiry.
					if (data.getExtras().getInt("PAYMENT_METHOD_ID") == PaymentTypeLookup.getCreditCardId(getApplicationContext())) {

						paymentListener.onPaymentInfoSaved(
								data.getExtras().getInt("PAYMENT_METHOD_TYPE"),
								data.getExtras().getInt("PAYMENT_METHOD_ID"),
								data.getExtras().getInt("CREDIT_CARD_TYPE"),
								data.getExtras().getBoolean("CREDIT_CARD_IS_DEFAULT"),
								data.getExtras().getString("CREDIT_CARD_NUMBER"),
								data.getExtras().getString("CREDIT_CARD_HOLDER_NAME"),
								data.getExtras().getInt("CREDIT_CARD_EXP_YEAR"),
								data.getExtras().getInt("CREDIT_CARD_EXP_MONTH"),
								data.getExtras().getString("CREDIT_CARD_POSTAL_CODE"));
					}
					else
					paymentListener.onPaymentInfoSaved(
							data.getExtras().getInt("PAYMENT_METHOD_TYPE"),
							data.getExtras().getInt("PAYMENT_METHOD_ID"),
							0,
							false,
							"",
							"",
							0,0,"");
					break;
				}
				case 2105: {
					// If the extras are missing, this falls back to one adult, no children and no
					// bags.
					rideListener.onSave(data.getExtras().getString("VEHICLE_ID"),
							data.getExtras().getInt("ADULTS", 1),
							data.getExtras().getInt("CHILDREN", 0),
							data.getExtras().getInt("BAGS", 0));
					break;
				}
				case 2106: {
					// The list is passed on unchecked as a raw ArrayList.
					ArrayList fields = (ArrayList) data.getExtras().getSerializable("prfList");
					providerFieldListener.onFieldsSelected(fields);
					break;
				}
			}

		} else if (resultCode == -100) {
			// Custom result code used to cancel the vehicle selection
			rideListener.onCancel();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// setDisplayOptions replaces the whole set of display flags with this mask, clearing any
		// flags the base class set.
		getSupportActionBar().setDisplayOptions(16);
		// Enables the custom view whatever the mask above contained.
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		// The layout is inflated into the action bar in place of the standard title area.
		getSupportActionBar().setCustomView(R.layout.bookride_actionbar);


        // The colour is applied after the custom view is in place.
        AppUtils.setActionBarColor(this, getSupportActionBar());

	}

	/**
	 * The empty body prevents the default finish, so back presses leave this screen open.
	 */
	@Override
	public void onBackPressed() {
		// Back navigation is disabled here
	}

}
