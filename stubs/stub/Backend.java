package stub;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import stub.Store.Account;
import stub.Store.Card;
import stub.Store.Loc;
import stub.Store.Quote;
import stub.Store.Ride;
import stub.Store.VehicleType;

import static stub.Xml.*;

/**
 * Stand-in for the booking backend: the SOAP 1.2 web service (namespace TorneLix.iRideServer) that
 * the app's SoapRequestBuilder writes to. The operation is the first element of the envelope's Body;
 * its values are read by element name and the reply is computed from them and the state in Store.
 * The reply is {@code <OpResponse><OpResult>} holding statusCode (999 is success) and message, then
 * one element per field of the app class the result is read into, named like that field; a list is
 * an element with one child element per item.
 */
public class Backend {

	/** Status codes as the app's callers read them. */
	static final int OK = 999, TAKEN = -1, NO_DRIVER_YET = -9, NO_RATE = -100, TIME_TAKEN = -300,
			DENIED = -600, BAD_EMAIL = -602, BLANK = -603, WEAK = -604, UNKNOWN_DEVICE = -700, NOT_FOUND = -1000,
			NO_PROFILE = -1100, CODE_SENT = -1200, WRONG_CODE = -1210;
	static final String DISCLAIMER = "Estimate only: tolls, parking and waiting time are extra.";

	/** A failed request: its status and message are the whole reply. */
	static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	final Store store;

	public Backend(GoogleMaps maps) {
		store = new Store(maps);
	}

	/** The e-mails sent so far, oldest first. */
	public List<Store.Mail> outbox() {
		return store.outbox;
	}

	/**
	 * Books a ride for the account as the seed rides are (tests set up their state with it): days
	 * from today at the hour, between two places of the Google stand-in; returns its number.
	 */
	public synchronized String addRide(String email, int days, int hour, String pickup, String dropoff, String vehicle) {
		return store.seedRide(store.account(email), days, hour, store.place(pickup), store.place(dropoff), vehicle).resNo;
	}

	/** The review ratings stored for the ride, by section and question id ("Driver/1"). */
	public synchronized Map<String, Integer> ratings(String resNo) {
		return store.rides.stream().filter(r -> r.resNo.equals(resNo)).findFirst().map(r -> Map.copyOf(r.ratings)).orElse(Map.of());
	}

	/** Seeds a ride of the account (e-mail) between two places of places.tsv, the pickup the minutes given from now; its number. */
	public synchronized String seedRide(String email, int minutes, String from, String to) {
		return store.seedRide(store.account(email), minutes, from, to).resNo;
	}

	/** The reply envelope to a request envelope. */
	public synchronized String handle(String envelope) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(envelope)));
		Element op = children(find(doc.getDocumentElement(), "Body")).get(0);
		String name = op.getLocalName();
		Xml o = new Xml();
		try {
			dispatch(name, op, o);
		} catch (Fail f) {
			o = new Xml().status(f.status, f.getMessage());
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<soap:Body><" + name + "Response xmlns=\"TorneLix.iRideServer\"><" + name + "Result>"
				+ new Xml().el("statusCode", o.status).el("message", o.message).xml + o.xml
				+ "</" + name + "Result></" + name + "Response></soap:Body></soap:Envelope>";
	}

	private void dispatch(String name, Element op, Xml o) {
		switch (name) {
			case "UserLoginWithEmailAddressCheckProfile2", "UserLoginWithEmailAddressProfileChoice" -> loginWithEmail(op, o);
			case "UserLoginWithDeviceIdCheckProfile", "UserLoginWithDeviceIdCheckProfile2" -> loginWithDevice(op, o);
			case "UserLoginAsNewUserCheckProfile2", "UserLoginAsNewUserProfileChoice" -> register(op, o);
			case "GetSessionProviderInfoForToken" -> providerInfo(account(op), o);
			case "UserLogout" -> logout(op, o);
			case "GetRegistrationRequirements" -> registrationRequirements(op, o);
			case "ResetUserPassword" -> resetPassword(op, o);
			case "UpdateUserPassword2" -> changePassword(op, o);
			case "GetEntity" -> entity(op, o);
			case "GetUserInfo2" -> profile(account(op), o.open("leg")).close("leg");
			case "UpdateUserInfo2" -> updateProfile(op, o);
			case "GetLinkedProfileDetail" -> linkedProfile(op, o);
			case "GetUserLocationsAll" -> locations(o, "locations", account(op).locations);
			case "GetUserRecentLocations" -> locations(o, "alternateLocations", recentLocations(account(op)));
			case "UpdateUserLocation3" -> updateLocation(op, o);
			case "DeleteUserLocation2" -> deleteLocation(op, o);
			case "GWPlaceAutocomplete" -> autocomplete(op, o);
			case "GetUserPaymentMethodsAll" -> cards(o, "rates", account(op).cards);
			case "InsertUserPaymentMethod", "UpdateUserPaymentMethod2" -> saveCard(op, o);
			case "DeleteUserPaymentMethod2" -> deleteCard(op, o);
			case "GetRidesList" -> ridesList(op, o);
			case "GetUpcomingRideDetail" -> upcoming(op, o);
			case "GetRideDetails" -> pricing(o.open("pricing"), ride(op, "providerResNo")).close("pricing");
			case "GetActiveRideStatus" -> rideStatus(op, o);
			case "BookRide" -> book(op, o);
			case "ChangeRide" -> change(op, o);
			case "CancelRide" -> cancel(op, o);
			case "SendEmailConfirmation", "RequestRideReceipt2" -> mailRide(name, op, o);
			case "GetUserRideFieldPickList2" -> pickList(op, o);
			case "GetVehiclesNearLocation" -> vehiclesNear(op, o);
			case "GetRate" -> rate(op, o);
			case "GetRateMultipleVehicleTypes" -> rates(op, o);
			case "GetAirportsList" -> airports(op, o);
			case "GetAirlinesList" -> airlines(op, o);
			case "GetMeetPointsList" -> meetPoints(op, o);
			case "GetRideFinalActions" -> finalActions(op, o);
			case "SubmitRideFinalActions" -> submitFinalActions(op, o);
			case "RideReviewSubmitRatings" -> submitRatings(op, o);
			default -> throw new IllegalArgumentException("Unknown operation " + name);
		}
	}

	/** The signed-in account of the request's session token. */
	Account account(Element op) {
		Account a = store.sessions.get(text(op, "sessionToken"));
		if (a == null) throw new Fail(DENIED, "Your session is no longer valid. Please sign in again.");
		return a;
	}

	/** The signed-in account's ride named by the element resNoElement. */
	Ride ride(Element op, String resNoElement) {
		Account a = account(op);
		String resNo = text(op, resNoElement);
		for (Ride r : store.rides) if (r.account == a && r.resNo.equals(resNo)) return r;
		throw new Fail(NOT_FOUND, "Ride #" + resNo + " was not found.");
	}

	/** The company entity: title its id, description the about text, mimeType the phone. */
	void entity(Xml o, String element) {
		o.open(element).el("title", Store.PROVIDER_ID).el("description", Store.PROVIDER_ABOUT)
				.el("mimeType", Store.PROVIDER_PHONE).el("date", store.providerUpdated).el("checked", false).close(element);
	}

	// ===== Sign-in and account

	/** Signs the account in on the request's device: a new session token and the session options. */
	private void session(Account a, Element op, Xml o) {
		String device = text(op, "deviceId");
		if (!device.isEmpty()) {
			store.devices.put(device, a);
			a.devices.add(device);
		}
		o.el("categoryName", store.newToken(a)).el("instantBooking", a.guest).el("sharedRide", a.mustChangePassword)
				.el("seatLimit", store.colleagues(a).isEmpty() ? 0 : 1)
				.el("description", "");
		o.open("vehicleOptions");
		for (Account c : store.colleagues(a)) contact(o, "ContactDetails", c, 1, 1);
		o.close("vehicleOptions");
		entity(o, "serviceDetails");
		o.status(OK, "Welcome, " + a.firstName + ".");
	}

	private static void contact(Xml o, String element, Account a, int locationsAccess, int billingAccess) {
		o.open(element).el("salutation", a.id).el("firstName", a.firstName).el("lastName", a.lastName)
				.el("phone", a.email).el("adults", locationsAccess).el("children", billingAccess).close(element);
	}

	private void loginWithEmail(Element op, Xml o) {
		String email = text(op, "emailAddress"), password = text(op, "userPassword");
		if (email.isEmpty() || password.isEmpty()) throw new Fail(BLANK, "Enter your e-mail address and password.");
		Account a = store.account(email);
		if (a == null || !a.password.equals(password)) throw new Fail(DENIED, "The e-mail address or password is not correct.");
		if (find(op, "profileChoice") != null) choose(a, num(text(op, "profileChoice")));
		else if (!a.profile) throw new Fail(NO_PROFILE, "You do not have a profile with " + Store.PROVIDER_NAME + " yet.");
		verifyDevice(a, op);
		session(a, op, o);
	}

	/** Profile choice 0 creates the account's profile with the company, 1 goes on as a guest without one. */
	private static void choose(Account a, int profileChoice) {
		a.guest = profileChoice == 1;
		a.profile |= !a.guest;
	}

	/** A device new to an account verified on another one needs the code e-mailed to the account. */
	private void verifyDevice(Account a, Element op) {
		String code = text(op, "deviceActivationCode");
		if (a.devices.isEmpty() || a.devices.contains(text(op, "deviceId"))) return;
		if (a.code != null && a.code.equals(code)) {
			a.code = null;
			return;
		}
		if (a.code != null && !code.isEmpty()) throw new Fail(WRONG_CODE, "The verification code is not correct.");
		a.code = store.newCode();
		store.mail(a.email, "Your verification code", "Hello " + a.firstName + ",\n\nyour verification code is " + a.code
				+ "\nEnter it in the app to sign in on your new device.\n\n" + Store.PROVIDER_NAME);
		throw new Fail(CODE_SENT, "Your identity has not been verified with this device. A verification code has been emailed to " + a.email + ".");
	}

	/** Signs in the account last seen on the device, by its PIN (password) or a remembered token. */
	private void loginWithDevice(Element op, Xml o) {
		Account a = store.devices.get(text(op, "deviceId"));
		if (a == null) throw new Fail(UNKNOWN_DEVICE, "This device is not registered. Sign in with your e-mail address.");
		boolean remembered = a.canLoginWithoutPin && a.references.contains(text(op, "referenceNumber"));
		if (!remembered && !a.password.equals(text(op, "userPassword"))) throw new Fail(DENIED, "The PIN is not correct.");
		session(a, op, o);
	}

	static boolean weak(String password, int passwordType) {
		return password.length() < 4 || passwordType == 1 && (password.length() <= 6
				|| !password.matches(".*\\d.*") || password.equals(password.toLowerCase(Locale.ROOT)));
	}

	static void checkEmail(String email) {
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(BAD_EMAIL, "The e-mail address " + email + " is not valid.");
	}

	private void register(Element op, Xml o) {
		String first = text(op, "firstName"), last = text(op, "lastName"), email = text(op, "emailAddress"),
				password = text(op, "userPassword"), phone = text(op, "devicePhoneNumber");
		if (first.isEmpty() || last.isEmpty() || email.isEmpty() || password.isEmpty() || phone.isEmpty())
			throw new Fail(BLANK, "First name, last name, e-mail address, password and phone number are required.");
		checkEmail(email);
		Account a = store.account(email);
		if (a != null && a.profile) throw new Fail(TAKEN, "The e-mail address " + email + " is already registered.");
		if (a != null && find(op, "profileChoice") == null) throw new Fail(NO_PROFILE, "You do not have a profile with " + Store.PROVIDER_NAME + " yet.");
		if (a != null && !a.password.equals(password)) throw new Fail(DENIED, "Enter the password of your account " + email + ".");
		if (a == null && weak(password, num(text(op, "passwordType")))) throw new Fail(WEAK, "The password is not strong enough.");
		if (a == null) a = store.newAccount(email, password, first, last, phone);
		a.firstName = first;
		a.lastName = last;
		a.phone = text(op, "otherPhoneNumber").isEmpty() ? phone : text(op, "otherPhoneNumber");
		a.devicePhone = phone;
		if (find(op, "accountNumber") != null) a.accountNumber = text(op, "accountNumber");
		choose(a, num(text(op, "profileChoice")));
		Element card = find(op, "initialUserPaymentMethod");
		if (!text(card, "CreditCardNumber").isEmpty() && !text(card, "CreditCardHolderName").isEmpty()) saveCard(a, card, true);
		session(a, op, o);
	}

	private void logout(Element op, Xml o) {
		if (store.sessions.remove(text(op, "sessionToken")) == null) throw new Fail(DENIED, "This session has already ended.");
		o.status(OK, "Signed out.");
	}

	/** What the sign-up form asks: the terms to accept (enabled, their address accountId); the corporate account number is optional. */
	private void registrationRequirements(Element op, Xml o) {
		if (!text(op, "providerId").equals(Store.PROVIDER_ID)) throw new Fail(NOT_FOUND, "Unknown provider " + text(op, "providerId") + ".");
		o.el("memo", "").el("accountName", Store.PROVIDER_NAME).el("accountType", 0).el("recordCount", 0)
				.el("enabled", true).el("accountId", Store.TERMS_URL).el("pageIndex", 1).el("accountPrefix", "Corporate account number")
				.el("accountNumber", "Enter your company's account number to bill your rides to it.")
				.el("accountLimit", 0).el("pageSize", 0);
	}

	private void resetPassword(Element op, Xml o) {
		String email = text(op, "emailAddress");
		Account a = store.account(email);
		if (a == null) throw new Fail(DENIED, "No account is registered with " + email + ".");
		a.password = store.newPassword();
		a.mustChangePassword = true;
		store.mail(a.email, "Your temporary password", "Hello " + a.firstName + ",\n\nyour temporary password is " + a.password
				+ "\nSign in with it and choose a new password.\n\n" + Store.PROVIDER_NAME);
		o.status(OK, "A temporary password was sent to " + a.email + ".");
	}

	private void changePassword(Element op, Xml o) {
		Account a = account(op);
		String password = text(op, "newUserPassword");
		if (!a.password.equals(text(op, "oldUserPassword"))) throw new Fail(DENIED, "The current password is not correct.");
		if (weak(password, num(text(op, "passwordType")))) throw new Fail(WEAK, "The new password is not strong enough.");
		a.password = password;
		a.mustChangePassword = false;
		o.status(OK, "Your password was changed.");
	}

	private void entity(Element op, Xml o) {
		account(op);
		String id = text(op, "EntityId");
		if (!id.isEmpty() && !id.equals(Store.PROVIDER_ID)) throw new Fail(NOT_FOUND, "Unknown company " + id + ".");
		entity(o, "product");
	}

	Xml profile(Account a, Xml o) {
		return o.el("emailAddress", a.email).el("firstName", a.firstName).el("lastName", a.lastName)
				.el("userPhoneNumber", a.phone).el("devicePhoneNumber", a.devicePhone).el("defaultProviderId", Store.PROVIDER_ID)
				.el("canLoginWithoutPin", a.canLoginWithoutPin).el("active", a.showRecentLocations);
	}

	private void updateProfile(Element op, Xml o) {
		Account a = account(op);
		Element info = find(op, "userCoreInfo");
		String email = text(info, "emailAddress"), first = text(info, "firstName"), last = text(info, "lastName");
		if (email.isEmpty() || first.isEmpty() || last.isEmpty()) throw new Fail(BLANK, "Name and e-mail address are required.");
		checkEmail(email);
		Account other = store.account(email);
		if (other != null && other != a) throw new Fail(TAKEN, "The e-mail address " + email + " is already registered.");
		store.accounts.remove(a.email.toLowerCase(Locale.ROOT));
		a.email = email;
		store.accounts.put(email.toLowerCase(Locale.ROOT), a);
		a.firstName = first;
		a.lastName = last;
		a.phone = text(info, "userPhoneNumber");
		a.devicePhone = text(info, "devicePhoneNumber");
		a.canLoginWithoutPin = flag(text(op, "canLoginWithoutPin"));
		o.status(OK, "Your profile was saved.");
	}

	/** A colleague's profile: contact, cards when billing access is granted, and the pay-with options. */
	private void linkedProfile(Element op, Xml o) {
		Account a = account(op);
		String id = text(op, "profileId");
		Account c = store.colleagues(a).stream().filter(x -> x.id.equals(id)).findFirst()
				.orElseThrow(() -> new Fail(NOT_FOUND, "Profile " + id + " was not found."));
		int billing = num(text(op, "billingAccessLevel"));
		contact(o, "contact", c, num(text(op, "locationsAccessLevel")), billing);
		o.open("services").close("services");
		cards(o, "rates", billing > 0 ? c.cards : List.of());
		options(o, "addons", Store.PAY_WITH, 1, 2);
	}

	/**
	 * Options such as the provider's "pay with" options or card types: code the name, quantity the id,
	 * enabled when it takes card details (every card type, of the "pay with" options the credit card).
	 */
	static void options(Xml o, String element, String[] names, int... ids) {
		o.open(element);
		for (int i = 0; i < ids.length; i++) {
			boolean card = names != Store.PAY_WITH || ids[i] == Store.PAY_CREDIT_CARD;
			o.open("DisplayOption").el("code", names[ids[i]]).el("quantity", ids[i]).el("enabled", card).el("visible", true)
					.el("priority", i + 1).close("DisplayOption");
		}
		o.close(element);
	}

	/**
	 * The provider's settings (those of the account's service plan among them), vehicle types, payment
	 * options, ride fields and review questions.
	 */
	private void providerInfo(Account a, Xml o) {
		o.open("booking").el("companyName", Store.PROVIDER_NAME).el("companyPhone", Store.PROVIDER_PHONE)
				.el("aboutText", Store.PROVIDER_ABOUT).el("priceDisplayMode", a.plan.priceDisplayMode()).el("findACarSetting", a.plan.findACar())
				.el("locateMyDriverSetting", a.plan.locateMyDriver()).el("cardValidationMode", 0).el("airlinesSync", 1).el("airportsSync", 1)
				.el("meetPointsSync", 1).el("distanceUnit", 0).el("pricingMode", 0).el("multiVehicleRates", 1)
				.el("typeOfService", 0).el("defaultVehicleId", store.vehicleTypes.get(0).code).el("displayMode", 2)
				.el("emptyMessage", "Choose a pickup to see vehicles.").el("etaOffset", 5).el("scheduleMode", 0)
				.el("leadMinutes", Store.LEAD_MINUTES).el("totalStops", 0).el("extraStops", 1)
				.el("authorizedWaitLabel", "Authorized wait (min)").el("authorizedWaitInputType", 1)
				.el("infoText", "Waiting time you allow the driver.").el("passengerMode", 1).el("hideExtras", 0)
				.el("generalNotesMode", 1).el("discountAmount", 0).el("contactName", "As Directed")
				.el("pointToPointLabel", "Point-to-Point").el("pointToPointSummary", "Point-to-Point").el("couponText", "Point-to-Point")
				.el("flightLookupId", "").open("actionButton").el("visible", 1).el("link", "review").el("text", "Review Ride").close("actionButton");
		o.open("stops");
		for (VehicleType v : store.vehicleTypes) record(o, "Record", v);
		o.close("stops");
		options(o, "legs", Store.PAY_WITH, 1, 2);
		options(o, "cardTypes", CARD_TYPES, 1, 2, 3, 5);
		o.open("providerRideFields");
		for (int i = 0; i < store.rideFields.size(); i++) {
			String[] f = store.rideFields.get(i);
			boolean picked = store.pickLists.stream().anyMatch(p -> p[0].equals(f[0]));
			o.open("Driver").el("driverId", f[0]).el("firstName", f[1]).el("yearsExperience", i + 1)
					.el("available", f[2].equals("1")).el("vehicleModel", f[3]).el("vehiclePlate", f[4])
					.el("ratingCount", picked ? 1 : 0).close("Driver");
		}
		o.close("providerRideFields");
		o.open("route").el("passengerCount", Store.SHUTTLE.passengers).el("serviceType", Store.SHUTTLE.label).open("extras");
		for (String code : Store.SHUTTLE_AIRPORTS) {
			Store.Airport airport = store.airport(code);
			o.open("Place").el("code", airport.code).el("name", airport.name).el("city", airport.city)
					.open("schedule").el("latitude", airport.lat).el("longitude", airport.lng).close("schedule").close("Place");
		}
		o.close("extras").close("route");
		o.open("serviceType").el("code", "Ride Review").el("description", "").el("count", 1).open("groups");
		for (String section : store.reviewQuestions.stream().map(q -> q[0]).distinct().collect(Collectors.toList())) {
			o.open("ServiceGroup").el("name", section).open("items");
			for (String[] q : store.reviewQuestions) {
				if (q[0].equals(section)) o.open("ReviewItem").el("id", q[1]).el("title", q[2]).close("ReviewItem");
			}
			o.close("items").close("ServiceGroup");
		}
		o.close("groups").close("serviceType").close("booking");
	}

	// ===== Locations

	List<Loc> recentLocations(Account a) {
		Map<String, Loc> recent = new LinkedHashMap<>();
		store.rides.stream().filter(r -> r.account == a).sorted(Comparator.comparing((Ride r) -> r.bookedAt).reversed())
				.forEach(r -> {
					recent.putIfAbsent(describe(r.pickup), r.pickup);
					recent.putIfAbsent(describe(r.dropoff), r.dropoff);
				});
		return recent.values().stream().limit(10).collect(Collectors.toList());
	}

	/** Saves a location under its label, in place of the one labelled oldLocationLabel if any. */
	private void updateLocation(Element op, Xml o) {
		Account a = account(op);
		Loc l = loc(find(op, "updatedLocation"));
		String label = l.get("LocationLabel"), old = text(op, "oldLocationLabel");
		if (label.isEmpty()) throw new Fail(BLANK, "A saved location needs a label.");
		int at = a.locations.size();
		for (int i = a.locations.size() - 1; i >= 0; i--) {
			String each = a.locations.get(i).get("LocationLabel");
			if (each.equalsIgnoreCase(label) || each.equalsIgnoreCase(old)) {
				a.locations.remove(i);
				at = i;
			}
		}
		a.locations.add(Math.min(at, a.locations.size()), l);
		o.status(OK, "Location " + label + " was saved.");
	}

	private void deleteLocation(Element op, Xml o) {
		Account a = account(op);
		String label = text(op, "locationLabel");
		if (!a.locations.removeIf(l -> l.get("LocationLabel").equalsIgnoreCase(label)))
			throw new Fail(NOT_FOUND, "No saved location is labelled " + label + ".");
		o.status(OK, "Location " + label + " was deleted.");
	}

	/** Places of the Google stand-in matching the text, nearest to the bias coordinate first. */
	private void autocomplete(Element op, Xml o) {
		account(op);
		double lat = decimal(text(op, "Latitude")), lng = decimal(text(op, "Longitude"));
		List<GoogleMaps.Place> found = store.maps.search(text(op, "searchText"));
		if (lat != 0 || lng != 0) found.sort(Comparator.comparingDouble(p -> GoogleMaps.meters(lat, lng, p.lat, p.lng)));
		o.open("items");
		for (GoogleMaps.Place p : found) {
			o.open("Stop").el("name", p.description()).el("code", p.name).el("type", "establishment")
					.open("place").el("code", p.name).el("name", p.name).el("city", p.city)
					.open("schedule").el("latitude", p.lat).el("longitude", p.lng).close("schedule").close("place")
					.close("Stop");
		}
		o.close("items");
	}

	// ===== Payment methods

	private void saveCard(Element op, Xml o) {
		Account a = account(op);
		boolean insert = op.getLocalName().startsWith("Insert");
		Card c = saveCard(a, op, insert);
		o.status(OK, "Card ending in " + c.number.substring(Math.max(0, c.number.length() - 4)) + " was saved.");
	}

	/** Adds or updates the payment method whose elements are inside e; at most one is the default. */
	private Card saveCard(Account a, Element e, boolean insert) {
		String number = text(e, "CreditCardNumber").replaceAll("[\\s-]", ""), holder = text(e, "CreditCardHolderName");
		if (number.isEmpty() || holder.isEmpty()) throw new Fail(BLANK, "Card number and card holder are required.");
		Card c;
		if (insert) {
			c = new Card();
			c.id = a.nextCardId++;
			a.cards.add(c);
		} else {
			int id = num(text(e, "PaymentMethodId"));
			c = a.cards.stream().filter(x -> x.id == id).findFirst()
					.orElseThrow(() -> new Fail(NOT_FOUND, "Payment method " + id + " was not found."));
		}
		c.type = num(text(e, "PaymentMethodType"));
		c.number = number;
		c.holder = holder;
		c.expMonth = num(text(e, "CreditCardExpMonth"));
		c.expYear = num(text(e, "CreditCardExpYear"));
		c.cardType = cardTypeId(text(e, "CreditCardType"));
		c.postalCode = text(e, "CreditCardPostalCode");
		c.isDefault = flag(text(e, "IsDefault"));
		settleDefault(a, c);
		return c;
	}

	private static void settleDefault(Account a, Card chosen) {
		if (chosen != null && chosen.isDefault) for (Card c : a.cards) c.isDefault = c == chosen;
		if (!a.cards.isEmpty() && a.cards.stream().noneMatch(c -> c.isDefault)) a.cards.get(0).isDefault = true;
	}

	private void deleteCard(Element op, Xml o) {
		Account a = account(op);
		int id = num(text(op, "paymentMethodId"));
		if (!a.cards.removeIf(c -> c.id == id)) throw new Fail(NOT_FOUND, "Payment method " + id + " was not found.");
		settleDefault(a, null);
		o.status(OK, "The payment method was deleted.");
	}

	// ===== Rides

	/**
	 * Rides of the account: 0 active (ahead, not cancelled), 1 past; those whose pickup (or
	 * cancellation) day lies within the dates sent.
	 */
	private void ridesList(Element op, Xml o) {
		Account a = account(op);
		boolean past = num(text(op, "rideListType")) == 1;
		String from = text(op, "startDate"), to = text(op, "endDate");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Function<Ride, String> day = r -> format.format(r.cancelled ? r.cancelledAt : r.pickupTime);
		Comparator<Ride> byPickup = Comparator.comparing(r -> r.pickupTime);
		o.open("entries");
		store.rides.stream().filter(r -> r.account == a && store.isPast(r) == past)
				.filter(r -> from.isEmpty() || day.apply(r).compareTo(from) >= 0)
				.filter(r -> to.isEmpty() || day.apply(r).compareTo(to) <= 0)
				.sorted(past ? byPickup.reversed() : byPickup)
				.forEach(r -> o.open("ScheduleEntry").el("code", r.resNo).el("count", store.status(r)).el("date", r.pickupTime)
						.el("time", describe(r.pickup)).el("label", describe(r.dropoff))
						.el("status", Store.statusText(store.status(r))).el("active", store.status(r) == Store.EN_ROUTE)
						.close("ScheduleEntry"));
		o.close("entries");
	}

	private void upcoming(Element op, Xml o) {
		Account a = account(op);
		List<Ride> active = store.rides.stream().filter(r -> r.account == a && !store.isPast(r))
				.sorted(Comparator.comparing(r -> r.pickupTime)).collect(Collectors.toList());
		o.el("count", active.size());
		if (active.isEmpty()) {
			o.status(OK, "No upcoming rides.");
			return;
		}
		o.el("title", active.get(0).resNo);
		pricing(o.open("options"), active.get(0)).close("options");
	}

	/**
	 * A ride as the app's Pricing holds it: times, places, passengers, payment, status and what can be
	 * done with it (change, cancel, track, receipt, final actions).
	 */
	Xml pricing(Xml o, Ride r) {
		int status = store.status(r);
		boolean completed = status == Store.COMPLETED;
		o.el("quoteDate", r.pickupTime);
		loc(o, "baseCharge", r.pickup);
		loc(o, "bookingFee", r.dropoff);
		locations(o, "surcharges", r.stops);
		o.open("extras");
		for (String[] f : r.rideFields) o.open("ExtraItem").el("code", f[0]).el("name", f[1]).el("detail", f[2]).close("ExtraItem");
		o.close("extras");
		o.el("fareBasis", r.vehicle.code).el("vatPercent", num(r.detail("rideTypeRequested")))
				.el("baseFare", num(r.detail("hourlyRideMinutesRequested"))).el("invoiceNumber", r.detail("userComments"))
				.el("promoCode", r.detail("userComments")).el("quantity", num(r.detail("numberOfAdults")))
				.el("minimumCharge", num(r.detail("numberOfChildren"))).el("fareMultiplier", num(r.detail("numberOfBags")))
				.el("tollCount", num(r.detail("numberOfPassengers"))).el("quoted2", flag(r.detail("isShuttleShareRide"))).el("loyaltyPoints", num(r.detail("selectedPassengerMode")))
				.el("currencyName", r.detail("passengerFirstName")).el("pricingTag", r.detail("passengerLastName"))
				.el("unit", r.detail("selectedPassengerProfileId")).el("baseFare2", num(r.detail("authorizedWaitMinutes")))
				.el("taxAmount", num(r.detail("paymentMethod"))).el("hourCount", num(r.detail("creditCardExpMonth")))
				.el("dayCount", num(r.detail("creditCardExpYear"))).el("rateCard", r.detail("creditCardHolderName"))
				.el("distanceBand", r.detail("creditCardNo")).el("weekCount", cardTypeId(r.detail("creditCardType")))
				.el("cardHint", r.detail("creditCardPostalCode"))
				.el("rideStatus", status).el("tripLabel", Store.statusText(status))
				.el("promoApplied", !store.isPast(r)).el("surgeApplied", !store.isPast(r))
				.el("tollIncluded", status == Store.EN_ROUTE).el("nightRate", completed)
				.el("quoted", completed && !r.finalActionsDone)
				.el("vehicleClass", status == Store.EN_ROUTE ? "ETA " + eta(r) + " min" : "")
				.el("description", r.vehicle.label + (r.gratuity > 0 ? ", gratuity " + money(r.gratuity) : ""))
				.el("currencyCode", "USD").el("currencySymbol", "$").el("isPriceAvailable", r.fare > 0)
				.el("isFinal", completed).el("totalPrice", r.fare + r.gratuity).el("quote", r.fare);
		return o;
	}

	/** Reads a ride's details from the request; fails when the vehicle type or places are missing. */
	private void readRide(Ride r, Element details) {
		Map<String, String> values = new LinkedHashMap<>();
		for (Element e : children(details)) {
			String value = e.getTextContent().trim();
			if (children(e).isEmpty()) values.put(e.getLocalName(), value.equals("null") ? "" : value);
		}
		VehicleType v = store.vehicleType(values.getOrDefault("vehicleTypeRequested", ""));
		if (v == null) throw new Fail(NOT_FOUND, "Vehicle type " + values.get("vehicleTypeRequested") + " is not offered.");
		Loc pickup = loc(find(details, "pickup")), dropoff = loc(find(details, "dropoff"));
		if (describe(pickup).isEmpty() || describe(dropoff).isEmpty()) throw new Fail(BLANK, "Pickup and dropoff are required.");
		List<String[]> fields = children(find(details, "providerRideFields")).stream()
				.map(f -> new String[]{text(f, "TagName"), text(f, "FieldValue"), text(f, "FieldKey")}).collect(Collectors.toList());
		for (String[] f : store.rideFields) {
			String value = fields.stream().filter(x -> x[0].equals(f[0])).map(x -> x[1]).findFirst().orElse("");
			if (value.isEmpty() ? f[2].equals("1") : !value.matches(f[3])) throw new Fail(BLANK, f[1] + ": " + f[4]);
		}
		r.details = values;
		r.vehicle = v;
		r.pickupTime = date(values.getOrDefault("pickupDateTimeLocal", ""));
		r.pickup = pickup;
		r.dropoff = dropoff;
		r.stops = children(find(details, "stops")).stream().map(Xml::loc).collect(Collectors.toList());
		r.rideFields = fields;
		Quote q = quote(values, v, pickup, r.stops, dropoff);
		r.fare = q == null ? 0 : q.rate();
	}

	/** Hourly when the ride type or the pricing method says so (the app's screens send either). */
	private Quote quote(Map<String, String> details, VehicleType v, Loc pickup, List<Loc> stops, Loc dropoff) {
		boolean hourly = num(details.getOrDefault("rideTypeRequested", "0")) == 1 || num(details.getOrDefault("PricingMethod", "0")) == 1;
		return store.quote(v, hourly, num(details.getOrDefault("hourlyRideMinutesRequested", "0")), pickup, stops, dropoff);
	}

	/** The pickup time sent, or null when it is too soon (the reply then offers the earliest time). */
	private static Date pickupTime(Element details) {
		Date d = date(text(details, "pickupDateTimeLocal"));
		if (d == null) throw new Fail(BLANK, "The pickup time is required.");
		return d.before(new Date(System.currentTimeMillis() + Store.LEAD_MINUTES * 60000L)) ? null : d;
	}

	private void book(Element op, Xml o) {
		Account a = account(op);
		Element details = find(op, "bookRideDetails");
		if (pickupTime(details) == null) {
			o.el("createdDate", Store.earliestPickup()).status(TIME_TAKEN, "The requested pickup time is not available.");
			return;
		}
		Ride r = new Ride();
		r.account = a;
		readRide(r, details);
		store.add(r);
		o.el("name", r.resNo).el("active", false).el("createdDate", r.pickupTime).status(OK, "Ride #" + r.resNo + " is booked.");
	}

	private void change(Element op, Xml o) {
		Ride r = ride(op, "providerResNo");
		if (store.isPast(r)) throw new Fail(NOT_FOUND, "Ride #" + r.resNo + " can no longer be changed.");
		Element details = find(op, "changeRideDetails");
		if (pickupTime(details) == null) {
			o.el("scheduledDate", Store.earliestPickup()).status(TIME_TAKEN, "The requested pickup time is not available.");
			return;
		}
		readRide(r, details);
		r.polls = 0;
		o.el("scheduledDate", r.pickupTime).status(OK, "Ride #" + r.resNo + " was changed.");
	}

	private void cancel(Element op, Xml o) {
		Ride r = ride(op, "providerResNo");
		if (store.isPast(r)) throw new Fail(NOT_FOUND, "Ride #" + r.resNo + " can no longer be cancelled.");
		r.cancelled = true;
		r.cancelledAt = new Date();
		r.cancelNumber = "CX" + r.resNo;
		o.open("rate").el("code", r.resNo).el("name", r.vehicle.name).close("rate").el("label", r.cancelNumber)
				.status(OK, "Ride #" + r.resNo + " was cancelled.");
	}

	/** The ride's confirmation, or once it is completed its receipt, e-mailed to the address sent. */
	private void mailRide(String operation, Element op, Xml o) {
		Ride r = ride(op, "providerResNo");
		String to = text(op, "toEmailAddress").isEmpty() ? r.account.email : text(op, "toEmailAddress");
		checkEmail(to);
		boolean receipt = operation.startsWith("RequestRideReceipt");
		if (receipt && store.status(r) != Store.COMPLETED)
			throw new Fail(NOT_FOUND, "A receipt is available once ride #" + r.resNo + " is completed.");
		StringBuilder body = new StringBuilder("Reservation number: " + r.resNo + "\nStatus: " + Store.statusText(store.status(r))
				+ "\nPickup: " + new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(r.pickupTime) + ", " + describe(r.pickup));
		for (Loc s : r.stops) body.append("\nStop: ").append(describe(s));
		body.append("\nDropoff: ").append(describe(r.dropoff)).append("\nVehicle: ").append(r.vehicle.label)
				.append("\nPassenger: ").append(r.detail("passengerFirstName")).append(' ').append(r.detail("passengerLastName"));
		if (receipt) {
			body.append("\nFare: ").append(money(r.fare)).append("\nGratuity: ").append(money(r.gratuity))
					.append("\nTotal: ").append(money(r.fare + r.gratuity));
		} else {
			body.append("\nEstimated fare: ").append(money(r.fare));
		}
		store.mail(to, (receipt ? "Receipt for ride #" : "Ride confirmation #") + r.resNo, body.append("\n\n")
				.append(Store.PROVIDER_NAME).append(", ").append(Store.PROVIDER_PHONE).toString());
		o.status(OK, (receipt ? "The receipt" : "The confirmation") + " was sent to " + to + ".");
	}

	private int eta(Ride r) {
		double[] at = driverAt(r), pickup = store.point(r.pickup);
		if (pickup == null) return 0;
		return (int) Math.ceil(GoogleMaps.seconds(GoogleMaps.roadMeters(at, pickup)) / 60.0);
	}

	/** The driver starts 8 km from the pickup and comes 1 km closer on each status request. */
	private double[] driverAt(Ride r) {
		double[] pickup = store.point(r.pickup);
		if (pickup == null) return new double[]{0, 0};
		double bearing = Math.toRadians(Math.floorMod(r.resNo.hashCode(), 360));
		double left = Math.max(0, 8000 - 1000.0 * r.polls) / 6371000;
		return new double[]{pickup[0] + Math.toDegrees(left * Math.cos(bearing)),
				pickup[1] + Math.toDegrees(left * Math.sin(bearing) / Math.cos(Math.toRadians(pickup[0])))};
	}

	private void rideStatus(Element op, Xml o) {
		Ride r = ride(op, "providerResNo");
		int status = store.status(r);
		if (store.isPast(r)) throw new Fail(NOT_FOUND, "Ride #" + r.resNo + " is not active.");
		Store.Driver d = store.driver(r);
		o.el("columns", 15).el("title", Store.statusText(status)).el("visible", true).el("expanded", true)
				.el("rows", store.vehicleTypes.indexOf(r.vehicle) + 1);
		if (status != Store.EN_ROUTE) {
			o.status(NO_DRIVER_YET, "A driver is assigned " + Store.TRACK_MINUTES + " minutes before the pickup time.");
			return;
		}
		r.polls++;
		double[] at = driverAt(r);
		int eta = eta(r);
		o.open("location").el("latitude", at[0]).el("longitude", at[1]).close("location")
				.el("summary", d.vehicle).el("subtitle", d.name).el("airline", d.phone)
				.el("flightNumber", eta > 0 ? eta + " min" : "0");
	}

	private void pickList(Element op, Xml o) {
		account(op);
		String tag = text(op, "providerRideFieldTagName");
		o.open("charges");
		for (String[] f : store.pickLists) {
			if (f[0].equalsIgnoreCase(tag)) o.open("KeyValue").el("title", f[1]).el("value", f[2]).close("KeyValue");
		}
		o.close("charges");
	}

	/** Two vehicles of each type asked for ("A|B|", codes or names) around the point, nearest first. */
	private void vehiclesNear(Element op, Xml o) {
		account(op);
		double lat = decimal(text(op, "Latitude")), lng = decimal(text(op, "Longitude"));
		List<VehicleType> types = new ArrayList<>();
		for (String t : text(op, "vehicleTypeIds").split("\\|")) {
			VehicleType v = store.vehicleType(t.trim());
			if (v != null && !types.contains(v)) types.add(v);
		}
		record Near(VehicleType type, int n, double lat, double lng, long meters) {}
		List<Near> near = new ArrayList<>();
		for (VehicleType v : types) {
			for (int n = 1; n <= 2; n++) {
				int seed = Math.floorMod((v.code + n + Math.round(lat * 1000) + Math.round(lng * 1000)).hashCode(), 1 << 20);
				double meters = 500 + seed % 4000, bearing = Math.toRadians(seed % 360);
				double dLat = Math.toDegrees(meters / 6371000 * Math.cos(bearing));
				double dLng = Math.toDegrees(meters / 6371000 * Math.sin(bearing) / Math.cos(Math.toRadians(lat)));
				double[] at = {lat + dLat, lng + dLng};
				near.add(new Near(v, n, at[0], at[1], GoogleMaps.roadMeters(at, new double[]{lat, lng})));
			}
		}
		near.sort(Comparator.comparingLong(Near::meters));
		o.open("fees");
		for (Near n : near) {
			int minutes = (int) Math.ceil(GoogleMaps.seconds(n.meters()) / 60.0);
			o.open("Destination").el("phone", n.type().code).el("name", n.type().code + "-" + n.n())
					.open("location").el("latitude", n.lat()).el("longitude", n.lng()).close("location")
					.el("distance", minutes).el("label", minutes + " min").close("Destination");
		}
		o.close("fees");
	}

	// ===== Rates

	/**
	 * The LineItem fields of a rate: tax the rate, unitPrice the total with gratuity. No discount
	 * record: the app then puts the rate on its own vehicle type of that name, the one its lists show.
	 */
	private void lineItem(Xml o, VehicleType v, Quote q) {
		o.el("label", "Est").el("tax", q.rate()).el("unitPrice", q.total()).el("fee", v.perHour)
				.el("quantity", v.minMinutes).el("currency", DISCLAIMER).el("description", q.breakdown());
	}

	/** The quote for the ride details with the vehicle type named; the reason when there is none. */
	private Quote quote(Element details, VehicleType v, Xml o) {
		if (v == null) {
			o.el("description", "No rate is available for vehicle type " + text(details, "vehicleTypeRequested") + ".")
					.status(NO_RATE, "No rate is available.");
			return null;
		}
		Map<String, String> values = Map.of("rideTypeRequested", text(details, "rideTypeRequested"),
				"PricingMethod", text(details, "PricingMethod"), "hourlyRideMinutesRequested", text(details, "hourlyRideMinutesRequested"));
		Quote q = quote(values, v, loc(find(details, "pickup")),
				children(find(details, "stops")).stream().map(Xml::loc).collect(Collectors.toList()), loc(find(details, "dropoff")));
		if (q == null) {
			o.el("description", "Pickup, stops and dropoff need a map position to rate the ride.")
					.status(NO_RATE, "No rate is available.");
		}
		return q;
	}

	private void rate(Element op, Xml o) {
		account(op);
		Element details = find(op, "getRateRideDetails");
		VehicleType v = store.vehicleType(text(details, "vehicleTypeRequested"));
		Quote q = quote(details, v, o);
		if (q != null) lineItem(o, v, q);
	}

	private void rates(Element op, Xml o) {
		account(op);
		Element details = find(op, "getRateRideDetails");
		o.open("charges");
		for (Element item : children(find(op, "vehicleTypes"))) {
			VehicleType v = store.vehicleType(text(item, "vehicleType"));
			if (v == null) continue;
			Xml rate = new Xml();
			Quote q = quote(details, v, rate);
			if (q != null) lineItem(rate, v, q);
			o.open("Charge").el("name", v.code).open("item").el("statusCode", rate.status).el("message", rate.message);
			o.xml.append(rate.xml);
			o.close("item").close("Charge");
		}
		o.close("charges");
	}

	// ===== Provider tables

	private void airports(Element op, Xml o) {
		account(op);
		o.open("extras");
		for (Store.Airport a : store.airports) {
			o.open("Place").el("code", a.code).el("name", a.name).el("city", a.city)
					.open("schedule").el("latitude", a.lat).el("longitude", a.lng).close("schedule").close("Place");
		}
		o.close("extras");
	}

	private void airlines(Element op, Xml o) {
		account(op);
		o.open("options");
		for (String[] a : store.airlines) o.open("Airline").el("code", a[0]).el("name", a[1]).close("Airline");
		o.close("options");
	}

	private void meetPoints(Element op, Xml o) {
		account(op);
		o.open("supplements");
		for (String[] m : store.meetPoints) o.open("CodeLabel").el("code", m[0]).el("label", m[1]).close("CodeLabel");
		o.close("supplements");
	}

	// ===== After the ride

	private Ride completedRide(Element op, String resNoElement) {
		Ride r = ride(op, resNoElement);
		if (store.status(r) != Store.COMPLETED) throw new Fail(NOT_FOUND, "Ride #" + r.resNo + " is not completed yet.");
		if (r.finalActionsDone) throw new Fail(NOT_FOUND, "Gratuity and rating of ride #" + r.resNo + " were already sent.");
		return r;
	}

	/** The final actions screen: the fare, gratuity options of 15, 20 and 25 % or custom, rating and comments. */
	private void finalActions(Element op, Xml o) {
		Ride r = completedRide(op, "providerResNo");
		o.el("title", "Ride #" + r.resNo).el("currencySymbol", "$").el("submitButtonText", "Submit").el("submitButtonStyle", "")
				.el("popupTitle", "Custom gratuity").el("popupCaption", "Enter the gratuity amount");
		o.open("gratuityItems");
		item(o, "Thanks", 0, "Thank you for riding with " + Store.PROVIDER_NAME + "!", "");
		item(o, "Fare", 3, "Fare", money(r.fare));
		item(o, "TotalWithoutTip", 3, "Total before gratuity", money(r.fare));
		o.open("Itinerary").el("code", "Gratuity").el("caption", "Gratuity").el("displayType", 4).open("options");
		for (int percent : new int[]{15, 20, 25}) {
			o.open("Fare").el("type", 0).el("label", percent + "%").el("description", money(r.fare * percent / 100))
					.el("amount", Math.round(r.fare * percent) / 100.0).el("selected", percent == 20).close("Fare");
		}
		o.open("Fare").el("type", 1).el("label", "Custom").el("amount", 0).el("selected", false).close("Fare");
		o.close("options").close("Itinerary");
		item(o, "Total", 3, "Total", "Fare+Gratuity");
		o.close("gratuityItems");
		o.open("ratingItems");
		o.open("PassengerInfo").el("label", "How was your ride?").el("count", 0).close("PassengerInfo");
		o.open("PassengerInfo").el("label", "Comments").el("count", 1).close("PassengerInfo");
		o.close("ratingItems");
	}

	private static void item(Xml o, String code, int displayType, String caption, String value) {
		o.open("Itinerary").el("code", code).el("caption", caption).el("displayType", displayType).el("value", value)
				.close("Itinerary");
	}

	private void submitFinalActions(Element op, Xml o) {
		Ride r = completedRide(op, "TargetResNo");
		r.gratuity = Math.round(decimal(text(op, "Gratuity")) * 100) / 100.0;
		r.rating = num(text(op, "Rating"));
		r.comment = text(op, "Comment");
		r.finalActionsDone = true;
		o.status(OK, "Thank you! Your gratuity of " + money(r.gratuity) + " was added to ride #" + r.resNo + ".");
	}

	/** Stores the ratings sent, by section id and row id. */
	private void submitRatings(Element op, Xml o) {
		Ride r = ride(op, "providerResNo");
		for (Element section : children(find(op, "RatingSections"))) {
			String id = children(section).stream().filter(e -> e.getLocalName().equals("Id")).map(e -> e.getTextContent().trim())
					.findFirst().orElse("");
			for (Element row : children(find(section, "Rows"))) r.ratings.put(id + "/" + text(row, "Id"), num(text(row, "Rating")));
		}
		o.status(OK, "Thank you for rating ride #" + r.resNo + ".");
	}
}
