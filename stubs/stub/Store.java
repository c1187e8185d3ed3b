package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * State of the booking backend stand-in (see Backend): the provider's tables, read from the
 * tab-separated files beside this class, and the accounts, sessions, rides and sent e-mails, kept in
 * memory. It starts with one demo account (demo@example.com, password Demo1234) that has a saved
 * location, a card, one past and one upcoming ride; sam@example.com (2468), without a profile with
 * the company; basic@example.com (Demo1234), whose basic plan shows no rates and offers neither
 * "Find a car" nor "Locate my driver"; and two colleagues on corporate account ACME-7:
 * jordan@example.com / Jordan123 with nothing saved, sam.rivera@example.com / Sam12345 with a card.
 */
public class Store {

	/** An e-mail the backend sent. */
	public record Mail(String to, String subject, String body) {}

	static final String PROVIDER_ID = "1";
	static final String PROVIDER_NAME = "Demo Limousine Service";
	static final String PROVIDER_PHONE = "(212) 555-0142";
	static final String PROVIDER_ABOUT = "Demo Limousine Service drives sedans, SUVs, vans and limousines"
			+ " in the New York area around the clock.";
	/** The terms a new user accepts: a page of their own, kept plain. */
	static final String TERMS_URL = "data:text/html,<h3>Terms and Conditions</h3><p>Rides are billed to the payment method"
			+ " chosen when booking. Cancellations within two hours of the pickup are charged in full.</p>";
	/** The provider's "pay with" options, by payment type id. */
	static final String[] PAY_WITH = {"", "Credit Card", "Cash"};
	static final int PAY_CREDIT_CARD = 1;
	/** A pickup must be at least this far ahead; a driver is tracked from this long before pickup. */
	static final int LEAD_MINUTES = 15, TRACK_MINUTES = 60;
	static final double GRATUITY = 0.20;
	/** Ride status codes as the app colours them: confirmed, en route, cancelled, completed. */
	static final int CONFIRMED = 0, EN_ROUTE = 40, CANCELLED = 11, COMPLETED = 220;

	static class VehicleType {
		String code, name, label;
		int passengers, bags, minMinutes;
		double baseFare, perMile, perHour;
	}

	/** The shared ride to and from the airports it serves, offered beside the vehicle types; booked as type 1. */
	static final VehicleType SHUTTLE = new VehicleType();
	static final List<String> SHUTTLE_AIRPORTS = List.of("JFK", "LGA", "EWR");
	static {
		SHUTTLE.code = "1";
		SHUTTLE.name = "Shuttle/Share";
		SHUTTLE.label = "Shuttle - Share Ride";
		SHUTTLE.passengers = 10;
		SHUTTLE.bags = 10;
		SHUTTLE.baseFare = 15;
		SHUTTLE.perMile = 1.25;
	}

	static class Airport {
		String code, name, city;
		double lat, lng;
	}

	static class Driver {
		String name, phone, vehicle;
	}

	/** A location as the app sends it: its elements by name, the coordinate apart. */
	static class Loc {
		final Map<String, String> fields = new LinkedHashMap<>();
		Double lat, lng;

		String get(String name) {
			return fields.getOrDefault(name, "");
		}
	}

	/**
	 * A service plan of the provider: whether rates are shown (price display mode 2 hides them), and
	 * whether "Find a car" and "Locate my driver" are offered (1) or not (0).
	 */
	record Plan(int priceDisplayMode, int findACar, int locateMyDriver) {}

	static final Plan FULL = new Plan(3, 1, 1), BASIC = new Plan(2, 0, 0);

	static class Card {
		int id, type, expMonth, expYear, cardType;
		boolean isDefault;
		String number, holder, postalCode;
	}

	static class Account {
		String id, email, password, firstName, lastName, phone, devicePhone, accountNumber;
		boolean canLoginWithoutPin, guest, mustChangePassword, showRecentLocations = true;
		/** Whether the account has a profile with this company (not only with another one of the platform). */
		boolean profile = true;
		/** Devices verified for the account; once it has one, a new device needs the code e-mailed (code). */
		final Set<String> devices = new HashSet<>();
		String code;
		Plan plan = FULL;
		/** Session tokens issued to this account: a remembered one signs in again without the PIN. */
		final Set<String> references = new HashSet<>();
		final List<Loc> locations = new ArrayList<>();
		final List<Card> cards = new ArrayList<>();
		int nextCardId = 1;
	}

	static class Ride {
		String resNo, cancelNumber = "", comment = "";
		Account account;
		VehicleType vehicle;
		Date pickupTime, bookedAt, cancelledAt;
		Map<String, String> details;
		Loc pickup, dropoff;
		List<Loc> stops = new ArrayList<>();
		List<String[]> rideFields = new ArrayList<>();
		boolean cancelled, finalActionsDone;
		double fare, gratuity;
		int rating, polls;
		final Map<String, Integer> ratings = new LinkedHashMap<>();

		String detail(String name) {
			return details.getOrDefault(name, "");
		}
	}

	/** A fare: rate, the total with gratuity and how it was reached. */
	record Quote(double rate, double total, String breakdown) {}

	final GoogleMaps maps;
	final Date providerUpdated = new Date();
	final List<VehicleType> vehicleTypes = new ArrayList<>();
	final List<Airport> airports = new ArrayList<>();
	final List<Driver> drivers = new ArrayList<>();
	final List<String[]> airlines = table("airlines.tsv"), meetPoints = table("meetpoints.tsv"),
			rideFields = table("ridefields.tsv"), pickLists = table("picklists.tsv"), reviewQuestions = table("reviewquestions.tsv");
	final Map<String, Account> accounts = new LinkedHashMap<>();
	final Map<String, Account> sessions = new HashMap<>();
	/** The account that last signed in on each device. */
	final Map<String, Account> devices = new HashMap<>();
	final List<Ride> rides = new ArrayList<>();
	final List<Mail> outbox = new CopyOnWriteArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private int nextResNo = 100001, nextAccountId = 1;

	Store(GoogleMaps maps) {
		this.maps = maps;
		for (String[] f : table("vehicletypes.tsv")) {
			VehicleType v = new VehicleType();
			v.code = f[0]; v.name = f[1]; v.label = f[2];
			v.passengers = Integer.parseInt(f[3]); v.bags = Integer.parseInt(f[4]);
			v.baseFare = Double.parseDouble(f[5]); v.perMile = Double.parseDouble(f[6]);
			v.perHour = Double.parseDouble(f[7]); v.minMinutes = Integer.parseInt(f[8]);
			vehicleTypes.add(v);
		}
		for (String[] f : table("airports.tsv")) {
			Airport a = new Airport();
			a.code = f[0]; a.name = f[1]; a.city = f[2];
			a.lat = Double.parseDouble(f[3]); a.lng = Double.parseDouble(f[4]);
			airports.add(a);
		}
		for (String[] f : table("drivers.tsv")) {
			Driver d = new Driver();
			d.name = f[0]; d.phone = f[1]; d.vehicle = f[2];
			drivers.add(d);
		}
		seed();
	}

	static List<String[]> table(String file) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				Store.class.getResourceAsStream(file), StandardCharsets.UTF_8))) {
			return in.lines().filter(l -> !l.startsWith("#") && !l.isBlank()).map(l -> l.split("\t"))
					.collect(Collectors.toList());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	Account account(String email) {
		return accounts.get(email.toLowerCase(Locale.ROOT));
	}

	Account newAccount(String email, String password, String firstName, String lastName, String phone) {
		Account a = new Account();
		a.id = String.valueOf(nextAccountId++);
		a.email = email; a.password = password; a.firstName = firstName; a.lastName = lastName;
		a.phone = phone; a.devicePhone = phone; a.accountNumber = "";
		accounts.put(email.toLowerCase(Locale.ROOT), a);
		return a;
	}

	/** Accounts billed to the same corporate account number: the profiles one can book for. */
	List<Account> colleagues(Account a) {
		return accounts.values().stream()
				.filter(o -> o != a && !a.accountNumber.isEmpty() && a.accountNumber.equals(o.accountNumber))
				.collect(Collectors.toList());
	}

	String newToken(Account a) {
		String token = String.format("%032x", new java.math.BigInteger(128, random));
		sessions.put(token, a);
		a.references.add(token);
		return token;
	}

	String newPassword() {
		String letters = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz";
		StringBuilder sb = new StringBuilder().append(letters.charAt(random.nextInt(24)));
		for (int i = 0; i < 6; i++) sb.append(letters.charAt(random.nextInt(letters.length())));
		return sb.append(random.nextInt(10)).toString();
	}

	String newCode() {
		return String.format("%06d", random.nextInt(1000000));
	}

	void mail(String to, String subject, String body) {
		outbox.add(new Mail(to, subject, body));
	}

	VehicleType vehicleType(String codeOrName) {
		for (VehicleType v : vehicleTypes) {
			if (v.code.equalsIgnoreCase(codeOrName) || v.name.equalsIgnoreCase(codeOrName)) return v;
		}
		return SHUTTLE.code.equals(codeOrName) || SHUTTLE.name.equalsIgnoreCase(codeOrName) ? SHUTTLE : null;
	}

	Airport airport(String code) {
		for (Airport a : airports) if (a.code.equalsIgnoreCase(code)) return a;
		return null;
	}

	/** The location's coordinate, or its airport's; null when it has neither. */
	double[] point(Loc l) {
		if (l == null) return null;
		if (l.lat != null && (l.lat != 0 || l.lng != 0)) return new double[]{l.lat, l.lng};
		Airport a = airport(l.get("AirportCode"));
		return a == null ? null : new double[]{a.lat, a.lng};
	}

	// ===== Rides

	/** Books the ride: a new reservation number. */
	Ride add(Ride r) {
		r.resNo = String.valueOf(nextResNo++);
		r.bookedAt = new Date();
		rides.add(r);
		return r;
	}

	int status(Ride r) {
		long now = System.currentTimeMillis(), pickup = r.pickupTime.getTime();
		if (r.cancelled) return CANCELLED;
		if (pickup < now) return COMPLETED;
		return pickup - now <= TRACK_MINUTES * 60000L ? EN_ROUTE : CONFIRMED;
	}

	static String statusText(int status) {
		switch (status) {
			case CANCELLED: return "Cancelled";
			case COMPLETED: return "Completed";
			case EN_ROUTE: return "Driver En Route";
			default: return "Confirmed";
		}
	}

	boolean isPast(Ride r) {
		int s = status(r);
		return s == CANCELLED || s == COMPLETED;
	}

	Driver driver(Ride r) {
		return drivers.get(Math.floorMod(r.resNo.hashCode(), drivers.size()));
	}

	/** The earliest pickup time taken now: the lead time ahead, rounded up to 5 minutes. */
	static Date earliestPickup() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, LEAD_MINUTES + 5 - c.get(Calendar.MINUTE) % 5);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * The fare of a ride: hourly rides by the hour (at least the vehicle type's minimum), others the
	 * base fare plus the rate per mile along pickup, stops and dropoff (the road distance of the Google
	 * stand-in). Null when a point of the route has no coordinate.
	 */
	Quote quote(VehicleType v, boolean hourly, int minutes, Loc pickup, List<Loc> stops, Loc dropoff) {
		double rate;
		String breakdown;
		if (hourly) {
			minutes = Math.max(minutes, v.minMinutes);
			rate = v.perHour * minutes / 60;
			breakdown = String.format(Locale.US, "%d h %02d min at $%.2f/h", minutes / 60, minutes % 60, v.perHour);
		} else {
			List<Loc> route = new ArrayList<>();
			route.add(pickup);
			route.addAll(stops);
			route.add(dropoff);
			long meters = 0;
			for (int i = 0; i + 1 < route.size(); i++) {
				double[] a = point(route.get(i)), b = point(route.get(i + 1));
				if (a == null || b == null) return null;
				meters += GoogleMaps.roadMeters(a, b);
			}
			double miles = meters / 1609.344;
			rate = v.baseFare + v.perMile * miles;
			breakdown = String.format(Locale.US, "Base fare $%.2f + %.1f mi at $%.2f/mi", v.baseFare, miles, v.perMile);
		}
		rate = Math.round(rate * 100) / 100.0;
		double total = Math.round(rate * (1 + GRATUITY) * 100) / 100.0;
		return new Quote(rate, total, breakdown + String.format(Locale.US, " + %.0f%% gratuity", GRATUITY * 100));
	}

	// ===== Seed

	Loc place(String name) {
		GoogleMaps.Place p = maps.search(name).get(0);
		Loc l = new Loc();
		l.fields.put("LocationLabel", "");
		l.fields.put("LocationGeoType", "0");
		l.fields.put("LandmarkName", p.name);
		l.fields.put("BuildingNumber", p.number);
		l.fields.put("StreetName", p.street);
		l.fields.put("City", p.city);
		l.fields.put("StateProvince", p.state);
		l.fields.put("PostalCode", p.postalCode);
		l.fields.put("CountryCode", p.country);
		l.lat = p.lat;
		l.lng = p.lng;
		return l;
	}

	private Loc airportLoc(String code) {
		Airport a = airport(code);
		Loc l = new Loc();
		l.fields.put("LocationGeoType", "1");
		l.fields.put("City", a.city);
		l.fields.put("AirportCode", a.code);
		l.fields.put("AirportName", a.name);
		l.lat = a.lat;
		l.lng = a.lng;
		return l;
	}

	Ride seedRide(Account a, int days, int hour, Loc pickup, Loc dropoff, String vehicle) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		Ride r = new Ride();
		r.account = a;
		r.pickupTime = c.getTime();
		r.vehicle = vehicleType(vehicle);
		r.pickup = pickup;
		r.dropoff = dropoff;
		r.details = new HashMap<>(Map.of("numberOfPassengers", "1", "numberOfAdults", "1",
				"paymentMethod", String.valueOf(PAY_CREDIT_CARD), "passengerFirstName", a.firstName,
				"passengerLastName", a.lastName, "creditCardNo", a.cards.get(0).number,
				"creditCardHolderName", a.cards.get(0).holder, "creditCardType", "3"));
		r.details.put("creditCardExpMonth", String.valueOf(a.cards.get(0).expMonth));
		r.details.put("creditCardExpYear", String.valueOf(a.cards.get(0).expYear));
		r.fare = quote(r.vehicle, false, 0, pickup, r.stops, dropoff).rate();
		return add(r);
	}

	/** A ride of the account between two places of places.tsv, the pickup the minutes given from now. */
	Ride seedRide(Account a, int minutes, String from, String to) {
		Ride r = seedRide(a, 0, 0, place(from), place(to), "Sedan");
		r.pickupTime = new Date(System.currentTimeMillis() + minutes * 60000L);
		return r;
	}

	private void seed() {
		Account a = newAccount("demo@example.com", "Demo1234", "Alex", "Demo", "212-555-0100");
		a.canLoginWithoutPin = true;
		Loc office = place("Rockefeller Center");
		office.fields.put("LocationLabel", "Office");
		a.locations.add(office);
		card(a, "4111111111111111", "10001");
		seedRide(a, -3, 17, place("Grand Central Terminal"), airportLoc("JFK"), "Sedan");
		seedRide(a, 2, 9, place("Empire State Building"), airportLoc("LGA"), "SUV");
		// Two colleagues billed to one corporate account, who may book for each other
		newAccount("jordan@example.com", "Jordan123", "Jordan", "Lee", "212-555-0110").accountNumber = "ACME-7";
		Account sam = newAccount("sam.rivera@example.com", "Sam12345", "Sam", "Rivera", "212-555-0111");
		sam.accountNumber = "ACME-7";
		card(sam, "4012888888881881", "10012");
		// Signed up through another company of the platform: known here, but without a profile.
		newAccount("sam@example.com", "2468", "Sam", "Rider", "212-555-0177").profile = false;
		newAccount("basic@example.com", "Demo1234", "Bo", "Basic", "212-555-0101").plan = BASIC;
	}

	/** A default Visa card of the account holder. */
	private void card(Account a, String number, String postalCode) {
		Card c = new Card();
		c.id = a.nextCardId++;
		c.isDefault = true;
		c.type = PAY_CREDIT_CARD;
		c.number = number;
		c.holder = a.firstName + " " + a.lastName;
		c.cardType = 3;
		c.expMonth = 12;
		c.expYear = Calendar.getInstance().get(Calendar.YEAR) + 3;
		c.postalCode = postalCode;
		a.cards.add(c);
	}
}
