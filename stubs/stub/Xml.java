package stub;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import stub.Store.Card;
import stub.Store.Loc;
import stub.Store.VehicleType;

/**
 * The XML of the booking backend stand-in (see Backend): values read from a request by element name,
 * and a result element written field by field (this class), with its status and message.
 */
public class Xml {

	static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	int status = Backend.OK;
	String message = "OK";
	final StringBuilder xml = new StringBuilder();

	Xml status(int status, String message) {
		this.status = status;
		this.message = message;
		return this;
	}

	/** One element holding the value as text; nothing for null. */
	Xml el(String name, Object value) {
		if (value == null) return this;
		String text = value instanceof Date ? new SimpleDateFormat(DATE_FORMAT).format((Date) value) : String.valueOf(value);
		return open(name).text(text).close(name);
	}

	Xml open(String name) {
		xml.append('<').append(name).append('>');
		return this;
	}

	Xml close(String name) {
		xml.append("</").append(name).append('>');
		return this;
	}

	Xml text(String s) {
		xml.append(s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		return this;
	}

	// ===== Reading

	static Element find(Element scope, String name) {
		NodeList list = scope.getElementsByTagNameNS("*", name);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	static List<Element> children(Element e) {
		List<Element> list = new ArrayList<>();
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) list.add((Element) n);
		}
		return list;
	}

	/** The text of the first element of that name inside scope; "" when absent or "null". */
	static String text(Element scope, String name) {
		Element e = scope == null ? null : find(scope, name);
		String s = e == null ? "" : e.getTextContent().trim();
		return s.equals("null") ? "" : s;
	}

	static int num(String s) {
		try {
			return (int) Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double decimal(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static boolean flag(String s) {
		return s.equalsIgnoreCase("true") || s.equals("1");
	}

	static Date date(String s) {
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	static String money(double amount) {
		return String.format(Locale.US, "$%.2f", amount);
	}

	static Loc loc(Element e) {
		Loc l = new Loc();
		for (Element f : children(e)) {
			if (f.getLocalName().equals("Coordinate")) {
				l.lat = decimal(text(f, "Latitude"));
				l.lng = decimal(text(f, "Longitude"));
			} else {
				l.fields.put(f.getLocalName(), f.getTextContent().trim());
			}
		}
		if (l.get("LocationGeoType").isEmpty()) l.fields.put("LocationGeoType", "0");
		return l;
	}

	/** The display text of a location: its airport code, else its address, landmark or label. */
	static String describe(Loc l) {
		if (!l.get("AirportCode").isEmpty()) return l.get("AirportCode");
		String address = String.join(", ", List.of((l.get("BuildingNumber") + " " + l.get("StreetName")).trim(),
				l.get("City"), (l.get("StateProvince") + " " + l.get("PostalCode")).trim()).stream()
				.filter(s -> !s.isEmpty()).collect(Collectors.toList()));
		if (!address.isEmpty()) return address;
		if (!l.get("LandmarkName").isEmpty()) return l.get("LandmarkName");
		if (!l.get("LocationLabel").isEmpty() || l.lat == null) return l.get("LocationLabel");
		return l.lat + ", " + l.lng;
	}

	// ===== Writing

	static void loc(Xml o, String element, Loc l) {
		o.open(element);
		l.fields.forEach((name, value) -> o.el(switch (name) {
			case "LocationGeoType" -> "geoType";
			case "FlightTimeLocal" -> "flightTime";
			default -> Character.toLowerCase(name.charAt(0)) + name.substring(1);
		}, value));
		if (l.lat != null) o.open("coordinate").el("latitude", l.lat).el("longitude", l.lng).close("coordinate");
		o.close(element);
	}

	static void locations(Xml o, String element, List<Loc> list) {
		o.open(element);
		for (Loc l : list) loc(o, "LocationRecord", l);
		o.close(element);
	}

	static void cards(Xml o, String element, List<Card> list) {
		o.open(element);
		for (Card c : list) {
			o.open("PageLayout").el("paymentMethodId", c.id).el("isDefault", c.isDefault).el("paymentMethodType", c.type)
					.el("creditCardNumber", c.number).el("creditCardHolderName", c.holder)
					.el("creditCardExpMonth", c.expMonth).el("creditCardExpYear", c.expYear)
					.el("creditCardType", c.cardType).el("creditCardPostalCode", c.postalCode)
					.el("caption", cardTypeName(c.cardType)).close("PageLayout");
		}
		o.close(element);
	}

	/** A vehicle type as the app's Record: its title is the Record's code, its id the Record's name. */
	static void record(Xml o, String element, VehicleType v) {
		o.open(element).el("code", v.name).el("name", v.code).el("label", v.label)
				.el("version", v.passengers).el("priority", v.bags).close(element);
	}

	static final String[] CARD_TYPES = {"", "AmericanExpress", "MasterCard", "Visa", "DinersClub", "Discover", "Voucher", "Cash"};

	static String cardTypeName(int id) {
		return id > 0 && id < CARD_TYPES.length ? CARD_TYPES[id] : "";
	}

	/** The card type id of a name such as "Visa" (or "Diners", as the app names DinersClub), or of a number. */
	static int cardTypeId(String s) {
		for (int i = 1; i < CARD_TYPES.length; i++) if (!s.isEmpty() && CARD_TYPES[i].regionMatches(true, 0, s, 0, s.length())) return i;
		return num(s);
	}
}
