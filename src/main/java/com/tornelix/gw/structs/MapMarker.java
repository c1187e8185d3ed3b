package com.tornelix.gw.structs;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Holds marker fields so they can be moved to and from MarkerOptions.
 */
public class MapMarker {
	private String title = "";
	private String snippet = "";
	private double latitude = 0d;
	private double longitude = 0d;
	private BitmapDescriptor icon = null;

	public MarkerOptions toMarkerOptions() {
		MarkerOptions options = new MarkerOptions();
		options.title(title);
		options.snippet(snippet);
		options.position(new LatLng(latitude, longitude));
		options.icon(icon);

		return options;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(BitmapDescriptor _icon) {
		icon = _icon;
	}

	/**
	 * The z-index is not kept.
	 */
	public void setZIndex(int i) {

	}

	public void setTitle(String _title) {
		title = _title;
	}

	public void setSnippet(String _snippet) {
		snippet = _snippet;
	}

	public void setLatitude(double _lat) {
		latitude = _lat;
	}

	public void setLongitude(double _lng) {
		longitude = _lng;
	}

	/**
	 * Reads back the title, snippet, position and icon from options; the position is read twice
	 * from getPosition().
	 */
	public void loadFrom(MarkerOptions options) {
		title = options.getTitle();
		snippet = options.getSnippet();
		latitude = options.getPosition().latitude;
		longitude = options.getPosition().longitude;
		icon = options.getIcon();
	}
}
