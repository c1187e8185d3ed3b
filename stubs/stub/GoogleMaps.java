package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Google web services the app calls (geocode, place autocomplete, directions,
 * distance matrix). Answers are computed from the small place table in places.tsv: a route runs
 * straight from point to point, 1.25 times the great-circle distance, at 30 km/h.
 */
public class GoogleMaps {

	static class Place {
		String name, number, street, city, state, postalCode, country;
		double lat, lng;

		String address() {
			return number + " " + street + ", " + city + ", " + state + " " + postalCode + ", " + country;
		}

		String description() {
			return name + ", " + address();
		}
	}

	private final List<Place> places = new ArrayList<>();

	public GoogleMaps() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				GoogleMaps.class.getResourceAsStream("places.tsv"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("#") || line.trim().isEmpty()) continue;
				String[] f = line.split("\t");
				Place p = new Place();
				p.name = f[0]; p.number = f[1]; p.street = f[2]; p.city = f[3]; p.state = f[4];
				p.postalCode = f[5]; p.country = f[6];
				p.lat = Double.parseDouble(f[7]); p.lng = Double.parseDouble(f[8]);
				places.add(p);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The JSON answer for a path under /maps/api/. */
	public String answer(String path, Map<String, String> query) {
		if (path.contains("/place/autocomplete/")) return autocomplete(query.get("input"), query.get("location"));
		if (path.contains("/geocode/")) return geocode(query.get("address"), query.get("latlng"));
		if (path.contains("/directions/")) return directions(query);
		if (path.contains("/distancematrix/")) return distanceMatrix(query);
		return "{\"status\":\"INVALID_REQUEST\"}";
	}

	List<Place> search(String text) {
		List<Place> found = new ArrayList<>();
		if (text == null) return found;
		String needle = text.toLowerCase(Locale.US).replace(",", " ").trim();
		for (Place p : places) {
			String hay = p.description().toLowerCase(Locale.US).replace(",", " ");
			boolean all = !needle.isEmpty();
			for (String word : needle.split("\\s+")) all &= hay.contains(word);
			if (all) found.add(p);
		}
		return found;
	}

	Place nearest(double lat, double lng) {
		Place best = null;
		for (Place p : places) {
			if (best == null || meters(lat, lng, p.lat, p.lng) < meters(lat, lng, best.lat, best.lng)) best = p;
		}
		return best;
	}

	private String autocomplete(String input, String location) {
		List<Place> found = search(input);
		if (location != null) {
			double[] at = point(location);
			found.sort(Comparator.comparingDouble(p -> meters(at[0], at[1], p.lat, p.lng)));
		}
		StringBuilder sb = new StringBuilder("{\"status\":\"").append(found.isEmpty() ? "ZERO_RESULTS" : "OK")
				.append("\",\"predictions\":[");
		for (int i = 0; i < found.size(); i++) {
			Place p = found.get(i);
			sb.append(i > 0 ? "," : "").append("{\"description\":").append(quote(p.description()))
					.append(",\"place_id\":").append(quote("place-" + places.indexOf(p))).append('}');
		}
		return sb.append("]}").toString();
	}

	private String geocode(String address, String latlng) {
		Place p;
		if (latlng != null) {
			double[] at = point(latlng);
			p = nearest(at[0], at[1]);
		} else {
			List<Place> found = search(address);
			p = found.isEmpty() ? null : found.get(0);
		}
		if (p == null) return "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
		return "{\"status\":\"OK\",\"results\":[{\"formatted_address\":" + quote(p.address())
				+ ",\"address_components\":["
				+ component(p.number, p.number, "street_number") + ","
				+ component(p.street, p.street, "route") + ","
				+ component(p.city, p.city, "locality") + ","
				+ component(p.state, p.state, "administrative_area_level_1") + ","
				+ component(p.country, p.country, "country") + ","
				+ component(p.postalCode, p.postalCode, "postal_code")
				+ "],\"geometry\":{\"location\":" + latLng(p.lat, p.lng) + "}}]}";
	}

	private String directions(Map<String, String> query) {
		List<double[]> stops = new ArrayList<>();
		stops.add(point(query.get("origin")));
		String waypoints = query.get("waypoints");
		if (waypoints != null) {
			for (String w : waypoints.split("\\|")) if (!w.trim().isEmpty()) stops.add(point(w));
		}
		stops.add(point(query.get("destination")));
		boolean metric = "metric".equals(query.get("units"));
		StringBuilder legs = new StringBuilder();
		for (int i = 0; i + 1 < stops.size(); i++) {
			double[] a = stops.get(i), b = stops.get(i + 1);
			long m = roadMeters(a, b), s = seconds(m);
			String leg = "\"distance\":" + distance(m, metric) + ",\"duration\":" + duration(s)
					+ ",\"start_location\":" + latLng(a[0], a[1]) + ",\"end_location\":" + latLng(b[0], b[1]);
			legs.append(i > 0 ? "," : "").append('{').append(leg)
					.append(",\"start_address\":").append(quote(nearest(a[0], a[1]).address()))
					.append(",\"end_address\":").append(quote(nearest(b[0], b[1]).address()))
					.append(",\"steps\":[{").append(leg).append(",\"polyline\":{\"points\":")
					.append(quote(encodePolyline(a, b))).append("}}]}");
		}
		String summary = nearest(stops.get(0)[0], stops.get(0)[1]).street;
		return "{\"status\":\"OK\",\"routes\":[{\"summary\":" + quote(summary) + ",\"legs\":[" + legs + "]}]}";
	}

	private String distanceMatrix(Map<String, String> query) {
		double[] a = point(query.get("origins")), b = point(query.get("destinations"));
		long m = roadMeters(a, b);
		return "{\"status\":\"OK\",\"rows\":[{\"elements\":[{\"status\":\"OK\",\"distance\":"
				+ distance(m, "metric".equals(query.get("units"))) + ",\"duration\":" + duration(seconds(m)) + "}]}]}";
	}

	static double meters(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	static long roadMeters(double[] a, double[] b) {
		return Math.round(1.25 * meters(a[0], a[1], b[0], b[1]));
	}

	static long seconds(long meters) {
		return Math.round(meters / (30000.0 / 3600));
	}

	private static double[] point(String text) {
		String[] f = text.split(",");
		return new double[]{Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim())};
	}

	private static String distance(long m, boolean metric) {
		String text = metric ? String.format(Locale.US, "%.1f km", m / 1000.0)
				: String.format(Locale.US, "%.1f mi", m / 1609.344);
		return "{\"text\":" + quote(text) + ",\"value\":" + m + "}";
	}

	private static String duration(long s) {
		long min = Math.max(1, Math.round(s / 60.0));
		String text = min >= 60 ? (min / 60) + " h " + (min % 60) + " mins" : min + " mins";
		return "{\"text\":" + quote(text) + ",\"value\":" + s + "}";
	}

	private static String latLng(double lat, double lng) {
		return "{\"lat\":" + lat + ",\"lng\":" + lng + "}";
	}

	private static String component(String longName, String shortName, String type) {
		return "{\"long_name\":" + quote(longName) + ",\"short_name\":" + quote(shortName)
				+ ",\"types\":[" + quote(type) + "]}";
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** Google's encoded polyline format, for the straight line from a to b. */
	static String encodePolyline(double[] a, double[] b) {
		StringBuilder sb = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : new double[][]{a, b}) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			encodeValue(lat - lastLat, sb);
			encodeValue(lng - lastLng, sb);
			lastLat = lat;
			lastLng = lng;
		}
		return sb.toString();
	}

	private static void encodeValue(long v, StringBuilder sb) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		sb.append((char) (v + 63));
	}
}
