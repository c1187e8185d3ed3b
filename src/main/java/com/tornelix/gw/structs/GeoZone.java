/*
 * Named, identified circular zone: a LatLng center and an integer radius, fixed by the constructor
 * and exposed only through getters.
 */
package com.tornelix.gw.structs;

import com.google.android.gms.maps.model.LatLng;

public class GeoZone {
	/**
	 * This 5000 default is always replaced by the constructor's rad argument.
	 */
	private int radius = 5 * 1000;
	private LatLng center = null;
	private String id = "";
	private String name = "";

	public GeoZone(double lat, double lng, int rad, String name, String id) {
		center = new LatLng(lat, lng);
		radius = rad;
		this.name = name;
		this.id = id;
	}

	public int getRadius() {
		return radius;
	}

	public LatLng getCenter() {
		return center;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
