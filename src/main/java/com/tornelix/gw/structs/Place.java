/*
 * Holds a place's code, name, city, flight number, a GeoPoint kept as schedule and a distance, and
 * builds a display label from city, airline and flight number.
 */
package com.tornelix.gw.structs;

import android.content.Context;

import app.ride.model.GeoPoint;

import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;

public class Place {
	private String code = null;
	private String name = null;
	private String city = null;
	private String flightNumber = null;
	private GeoPoint schedule = null;
	private float distance = 0f;

	public Place() {

	}

	public Place(String code, String name, String city, String flightNumber, String airline,
			String airlineCode, String prettyName, GeoPoint schedule) {
		this.code = code;
		this.name = name;
		this.city = city;
		this.flightNumber = flightNumber;
		this.schedule = schedule;
	}
	
	/**
	 * Builds a label such as "PARIS, Blue Flt# 12": the city upper-cased, then the airline name,
	 * then the flight number, leaving out each part that is empty.
	 */
	public static String buildDisplayName(Context context, String airport, String city, String airline, String airlineName, String flightNumber) {
		try {
			city = city.toUpperCase();
		}
		catch(Exception e) {}
		
		String prettyName = "";
		if (!city.equals(""))
			prettyName = city;

		ArrayList<Airline> airlines = new ArrayList<Airline>();
		airlines = AppUtils.loadAirlines(context);
		
		// With no name given, the code in airline is looked up in AppUtils.loadAirlines(context),
		// and the first entry with an equal code supplies the name; no match leaves it empty.
		if (airlineName.isEmpty()) {
			for (Airline jAirline: airlines) {		
				if (jAirline.getCode().equals(airline)) {
					airlineName = jAirline.getName();
					break;
				}
			}
		}
		
		// The comma appears only when a city came first, so with no city the label starts with the
		// airline name.
		if (!airlineName.equals(""))
			prettyName += (city.equals("") ? "" : ", ") + airlineName;
		
		// Example: empty city and airline with flight 12 gives " Flt# 12", with a leading space.
		if (!flightNumber.equals("")) {
			prettyName += " Flt# " + flightNumber;
		}
		
		return prettyName;
	}

	public void setSchedule(GeoPoint _schedule) {
		schedule = _schedule;
	}

	public void setLabel(String label) {
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setNote(String note) {
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getCity() {
		return city;
	}

	public GeoPoint getSchedule() {
		return schedule;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float _distance) {
		distance = _distance;
	}

	public String getFlightNumber() {
		return flightNumber;
	}

	public void setFlightNumber(String flightNumber) {
		this.flightNumber = flightNumber;
	}
}
