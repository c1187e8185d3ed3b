package com.tornelix.gw.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reads a Google Directions JSON reply: the points of each route, and the length and travel time of
 * the first route.
 */
public class RouteParser {

	/**
	 * Returns one list of points per route, each point a map with the keys "lat" and "lng", taken
	 * from the polylines of every step of every leg.
	 */
	public List<List<HashMap<String, String>>> parseRoutes(JSONObject json) throws JSONException {
		List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
		JSONArray jRoutes = json.getJSONArray("routes");
		for (int i = 0; i < jRoutes.length(); i++) {
			List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
			JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
			for (int j = 0; j < jLegs.length(); j++) {
				JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");
				for (int k = 0; k < jSteps.length(); k++) {
					String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
					for (double[] point : decodePolyline(polyline)) {
						HashMap<String, String> hm = new HashMap<String, String>();
						hm.put("lat", Double.toString(point[0]));
						hm.put("lng", Double.toString(point[1]));
						path.add(hm);
					}
				}
			}
			routes.add(path);
		}
		return routes;
	}

	/**
	 * Returns, for the first route, [label, distance in meters, duration in seconds], summed over
	 * its legs. The label reads "distance, duration", e.g. "12.4 mi, 25 mins", in miles when the
	 * reply's own distance texts are imperial (the request's units), otherwise in kilometres.
	 */
	public ArrayList<Object> parseRouteInfo(JSONObject json) throws JSONException {
		JSONArray jLegs = json.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
		int distance = 0;
		int duration = 0;
		boolean imperial = false;
		for (int i = 0; i < jLegs.length(); i++) {
			JSONObject jLeg = jLegs.getJSONObject(i);
			distance += jLeg.getJSONObject("distance").getInt("value");
			duration += jLeg.getJSONObject("duration").getInt("value");
			String text = jLeg.getJSONObject("distance").optString("text");
			imperial |= text.endsWith("mi") || text.endsWith("ft");
		}
		int minutes = Math.round(duration / 60f);
		String label = (imperial
				? String.format(Locale.US, "%.1f mi", distance / 1609.344)
				: String.format(Locale.US, "%.1f km", distance / 1000.0))
				+ ", " + (minutes >= 60 ? minutes / 60 + " h " : "") + minutes % 60 + " mins";

		ArrayList<Object> info = new ArrayList<Object>();
		info.add(label);
		info.add(distance);
		info.add(duration);
		return info;
	}

	/**
	 * Decodes an encoded polyline (Google's polyline format) into latitude/longitude pairs.
	 */
	private List<double[]> decodePolyline(String encoded) {
		List<double[]> points = new ArrayList<double[]>();
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < encoded.length()) {
			int[] value = new int[2];
			for (int n = 0; n < 2; n++) {
				int b;
				int shift = 0;
				int result = 0;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				value[n] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			}
			lat += value[0];
			lng += value[1];
			points.add(new double[] { lat / 1E5, lng / 1E5 });
		}
		return points;
	}
}
