/*
 * Builds the XML text of SOAP 1.2 requests for operations in the TorneLix.iRideServer namespace,
 * with one static method per operation. Each method reads the getters or public fields of one
 * model object, or takes plain strings, and joins them into a fixed tree of elements in a fixed
 * order. Most methods hand that body to wrapSoapEnvelope, while three write the same envelope text
 * inline. Values go into the XML either as Java prints them or through escapeXml, or through
 * escapeXmlValue for values that are not typed as String. The class declares no fields, so calls
 * share no state and may be made in any order.
 */
package com.tornelix.gw.utils;

import android.annotation.SuppressLint;

import app.ride.model.AddressLookupRequest;
import app.ride.model.Alert;
import app.ride.model.BookingRecord;
import app.ride.model.BookingSummary;
import app.ride.model.CancelRequest;
import app.ride.model.Contact;
import app.ride.model.EntityRequest;
import app.ride.model.ItineraryEntry;
import app.ride.model.ItineraryGroup;
import app.ride.model.LineItem2;
import app.ride.model.LinkInfo;
import app.ride.model.LinkItem;
import app.ride.model.LocationInfo;
import app.ride.model.LocationRecord;
import app.ride.model.LocationRequest2;
import app.ride.model.NameParts;
import app.ride.model.Passenger;
import app.ride.model.PinRequest;
import app.ride.model.PlaceInfo;
import app.ride.model.Place;
import app.ride.model.Quote;
import app.ride.model.RateRequest;
import app.ride.model.RateSelection;
import app.ride.model.RideDetailsRequest;
import app.ride.model.RideRequest;
import app.ride.model.RideStatusRequest;
import app.ride.model.RouteInfo;
import app.ride.model.SearchRequest;
import app.ride.model.ServiceOption;
import app.ride.model.SessionInfo;
import app.ride.model.SessionRequest;
import app.ride.model.Traveler;
import app.ride.model.Trip;
import app.ride.model.Trip2;
import app.ride.model.TripSegment;
import app.ride.model.Vehicle;
import app.ride.model.Waypoint;
import app.ride.model.Waypoint2;

import java.text.SimpleDateFormat;

/**
 * Only static members are declared here. Each call builds a new string from its arguments alone,
 * and nothing is kept between calls.
 */
public class SoapRequestBuilder {
    /**
     * Puts body unchanged between the soap12:Body tags, under an XML declaration that names UTF-8.
     * The bytes sent must therefore be encoded as UTF-8. Nothing here checks or escapes body, so
     * it must already be well-formed XML. A null body is joined as the four letters null inside
     * the Body element.
     */
    public static String wrapSoapEnvelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" +
                " xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
                "<soap12:Body>" +
                body +
                "</soap12:Body>" +
                "</soap12:Envelope>";
    }

    /**
     * Replaces the five characters XML reserves in text and attribute values with their predefined
     * entities, and copies every other char unchanged. For example, a<b & 'c' becomes a&lt;b &amp;
     * &apos;c&apos;. Input that already holds entities is escaped again, so &lt; becomes &amp;lt;.
     * Callers must pass raw text, not text that is already escaped.
     */
    public static String escapeXml(String string) {
        // A null argument returns an empty string instead of throwing. So a null getter passed
        // here produces an empty element such as <userComments></userComments>, not the text null.
        if (string == "" || string == null) {
            return "";
        }

        // Each escaped char grows to four to six chars, so the result can be longer than the
        // input; the buffer grows as it is filled.
        StringBuffer sb = new StringBuffer();
        int len = string.length();
        // The loop walks UTF-16 units one at a time. A character outside the Basic Multilingual
        // Plane arrives as two surrogate units, matches no case, and is copied through intact.
        for (int i = 0; i < len; i++) {
            char c = string.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                case '\"':
                    sb.append("&quot;");
                    break;
                // Entities appended in earlier steps are never scanned again, because each input
                // char is read only once. Within one call an ampersand therefore becomes &amp;
                // exactly once.
                case '&':
                    sb.append("&amp;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Converts any value with String.valueOf before escaping, so numbers and booleans appear as
     * Java prints them: 42 gives 42 and true gives true. Unlike a direct escapeXml call on a null
     * String, a null value here becomes the four letters null, and escapeXml copies them unchanged
     * into the element.
     */
    private static String escapeXmlValue(Object value) {
        return escapeXml(String.valueOf(value));
    }

    /**
     * Builds the BookRide request from input.getStatusMessage(), with getBookingId filling apiKey
     * and getBooking filling sessionToken. The stop list and the provider ride fields are first
     * built as separate strings, then spliced into a fixed sequence of bookRideDetails elements.
     * The annotation silences Android lint's warning about SimpleDateFormat without an explicit
     * locale, so the formatter uses the device's default locale and time zone.
     */
    @SuppressLint("SimpleDateFormat")
    public static String bookRideXml(BookingRecord input) {
        // All four fragments start empty, so a list with no entries adds nothing. For example, no
        // stops yields <stops></stops> in the body.
        String locsXml = "";
        String customXml = "";
        String timeXml = "";
        String waitXml = "";

        // Stops keep their list order. Each LocationRecord.toXml result goes in its own Location
        // element followed by a space, so stops A and B give <Location>A </Location><Location>B
        // </Location>. getLocations() is called on every pass, so it must return a non-null list.
        if (input.getStatusMessage().getLocations().size() > 0) {
            for (int i = 0; i < input.getStatusMessage().getLocations().size(); i++) {
                locsXml += "<Location>" +
                        LocationRecord.toXml(input.getStatusMessage().getLocations().get(i)) + " " +
                        "</Location>";
            }
        }
        // Each extra field becomes one PRFValue. getCode fills TagName, getName fills FieldValue
        // and getDetail fills FieldKey, each passed through escapeXml. A null part therefore gives
        // an empty element, not the text null.
        if (input.getStatusMessage().getExtraFields().size() > 0) {
            for (int i = 0; i < input.getStatusMessage().getExtraFields().size(); i++) {
                customXml += "<PRFValue>" +
                        "<TagName>" + SoapRequestBuilder.escapeXml(input.getStatusMessage().getExtraFields().get(i).getCode()) + "</TagName>" +
                        "<FieldValue>" + SoapRequestBuilder.escapeXml(input.getStatusMessage().getExtraFields().get(i).getName()) + "</FieldValue>" +
                        "<FieldKey>" + SoapRequestBuilder.escapeXml(input.getStatusMessage().getExtraFields().get(i).getDetail()) + "</FieldKey>" +
                        "</PRFValue>";
            }
        }

        if ((String.valueOf(input.getStatusMessage().getAuthorizedWaitMinutes()) != null)) {
            // The minutes value is written with Java's default string conversion and is not
            // escaped.
            timeXml = "<authorizedWaitMinutes>" + input.getStatusMessage().getAuthorizedWaitMinutes() + "</authorizedWaitMinutes>";
        }

        if ((String.valueOf(input.getStatusMessage().getAuthorizedWait()) != null)) {
            waitXml = "<authorizedWait>" + input.getStatusMessage().getAuthorizedWait() + "</authorizedWait>";
        }

        // This concatenation fixes the order of bookRideDetails: the ride and payment fields, then
        // stops, providerRideFields and preferredVehicleNo, then authorizedWait before
        // authorizedWaitMinutes, then passenger selection, route estimates and counts. Moving a
        // piece changes the order the server receives. Only the passenger names, card holder name,
        // postal code and comments are escaped; the card number, security code and numeric values
        // go in as Java prints them. pickupDateTimeLocal uses the pattern yyyy-MM-dd'T'HH:mm:ss, a
        // 24-hour clock with no zone offset or milliseconds. A new formatter is made on each call,
        // so no SimpleDateFormat instance is shared between threads. providerSpecificFields is
        // always the constant 0.
        String xmlString =
                "<BookRide xmlns=\"TorneLix.iRideServer\">" +
                        "<bookRideInput>" +
                        "<apiKey>" + input.getBookingId() + "</apiKey>" +
                        "<sessionToken>" + input.getBooking() + "</sessionToken>" +
                        "<bookRideDetails>" +

                        "<pickupDateTimeLocal>" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(input.getStatusMessage().getPickupDateTime()) + "</pickupDateTimeLocal>" +
                        "<vehicleTypeRequested>" + input.getStatusMessage().getVehicleTypeRequested() + "</vehicleTypeRequested>" +
                        "<pickup>" + LocationRecord.toXml(input.getStatusMessage().getPickup()) + "</pickup>" +
                        "<dropoff>" + LocationRecord.toXml(input.getStatusMessage().getDropoff()) + "</dropoff>" +
                        "<meetGreetRequested>" + input.getStatusMessage().isMeetGreetRequested() + "</meetGreetRequested>" +
                        "<PricingMethod>" + input.getStatusMessage().getPricingMethod() + "</PricingMethod>" +
                        "<rideTypeRequested>" + input.getStatusMessage().getRideTypeRequested() + "</rideTypeRequested>" +
                        "<hourlyRideMinutesRequested>" + input.getStatusMessage().getHourlyRideMinutesRequested() + "</hourlyRideMinutesRequested>" +
                        "<numberOfPassengers>" + input.getStatusMessage().getNumberOfPassengers() + "</numberOfPassengers>" +

                        "<paymentMethod>" + input.getStatusMessage().getPaymentMethod() + "</paymentMethod>" +
                        "<passengerFirstName>" + SoapRequestBuilder.escapeXml(input.getStatusMessage().getPassengerFirstName()) + "</passengerFirstName>" +
                        "<passengerLastName>" + SoapRequestBuilder.escapeXml(input.getStatusMessage().getPassengerLastName()) + "</passengerLastName>" +
                        "<creditCardNo>" + input.getStatusMessage().getCreditCardNo() + "</creditCardNo>" +
                        "<creditCardHolderName>" + SoapRequestBuilder.escapeXml(input.getStatusMessage().getCreditCardHolderName()) + "</creditCardHolderName>" +
                        "<creditCardExpMonth>" + input.getStatusMessage().getCreditCardExpMonth() + "</creditCardExpMonth>" +
                        "<creditCardExpYear>" + input.getStatusMessage().getCreditCardExpYear() + "</creditCardExpYear>" +
                        "<creditCardSecurityCode>" + input.getStatusMessage().getCreditCardSecurityCode() + "</creditCardSecurityCode>" +
                        "<creditCardType>" + input.getStatusMessage().getCreditCardType() + "</creditCardType>" +
                        "<creditCardPostalCode>" + SoapRequestBuilder.escapeXml(input.getStatusMessage().getCreditCardPostalCode()) + "</creditCardPostalCode>" +
                        "<userComments>" + SoapRequestBuilder.escapeXml(input.getStatusMessage().getUserComments()) + "</userComments>" +
                        "<providerSpecificFields>0</providerSpecificFields>" +

                        "<stops>" +
                        locsXml +
                        "</stops>" +
                        "<providerRideFields>" +
                        customXml +
                        "</providerRideFields>" +
                        "<preferredVehicleNo>" + input.getStatusMessage().getPreferredVehicleNo() + "</preferredVehicleNo>" +

                        waitXml +
                        timeXml +
                        "<selectedPassengerMode>" + input.getStatusMessage().getSelectedPassengerMode() + "</selectedPassengerMode>" +
                        "<selectedPassengerProfileId>" + input.getStatusMessage().getSelectedPassengerProfileId() + "</selectedPassengerProfileId>" +

                        "<routeEstimateDistanceMeters>" + input.getStatusMessage().getRouteEstimateDistanceMeters() + "</routeEstimateDistanceMeters>" +
                        "<routeEstimateDurationSeconds>" + input.getStatusMessage().getRouteEstimateDurationSeconds() + "</routeEstimateDurationSeconds>" +
                        "<isShuttleShareRide>" + input.getStatusMessage().isShuttleShareRide() + "</isShuttleShareRide>" +
                        "<numberOfAdults>" + input.getStatusMessage().getNumberOfAdults() + "</numberOfAdults>" +
                        "<numberOfChildren>" + input.getStatusMessage().getNumberOfChildren() + "</numberOfChildren>" +
                        "<numberOfBags>" + input.getStatusMessage().getNumberOfBags() + "</numberOfBags>" +

                        "</bookRideDetails>" +
                        "</bookRideInput>" +
                        "</BookRide>";

        // The finished body is wrapped here, so this method returns a complete envelope, not a
        // bare body.
        return wrapSoapEnvelope(xmlString);
    }

    /**
     * Builds ChangeRide from getQuoteDetails, using the same stop, extra-field and wait fragments
     * as bookRideXml. getQuoteReference fills apiKey, getQuoteCurrency fills sessionToken and
     * getQuoteNote fills providerResNo, which comes before changeRideDetails. Compared with the
     * booking body, preferredVehicleNo is absent and creditCardSecurityCode is passed through
     * escapeXml.
     */
    @SuppressLint("SimpleDateFormat")
    public static String changeRideXml(Quote input) {
        String locsXml = "";
        String customXml = "";
        String timeXml = "";
        String waitXml = "";

        // Each stop again gets a trailing space before its closing tag, the same as in
        // bookRideXml, so stops A and B give <Location>A </Location><Location>B </Location>.
        if (input.getQuoteDetails().getLocations().size() > 0) {
            for (int i = 0; i < input.getQuoteDetails().getLocations().size(); i++) {
                locsXml += "<Location>" + LocationRecord.toXml(input.getQuoteDetails().getLocations().get(i)) + " " +
                        "</Location>";
            }
        }
        // Provider ride fields map the same way as in booking: code to TagName, name to FieldValue
        // and detail to FieldKey, each escaped.
        if (input.getQuoteDetails().getExtraFields().size() > 0) {
            for (int i = 0; i < input.getQuoteDetails().getExtraFields().size(); i++) {
                customXml += "<PRFValue>" +
                        "<TagName>" + SoapRequestBuilder.escapeXml(input.getQuoteDetails().getExtraFields().get(i).getCode()) + "</TagName>" +
                        "<FieldValue>" + SoapRequestBuilder.escapeXml(input.getQuoteDetails().getExtraFields().get(i).getName()) + "</FieldValue>" +
                        "<FieldKey>" + SoapRequestBuilder.escapeXml(input.getQuoteDetails().getExtraFields().get(i).getDetail()) + "</FieldKey>" +
                        "</PRFValue>";
            }
        }

        if ((String.valueOf(input.getQuoteDetails().getAuthorizedWaitMinutes()) != null)) {
            timeXml = "<authorizedWaitMinutes>" + input.getQuoteDetails().getAuthorizedWaitMinutes() + "</authorizedWaitMinutes>";
        }

        if ((String.valueOf(input.getQuoteDetails().getAuthorizedWait()) != null)) {
            waitXml = "<authorizedWait>" + input.getQuoteDetails().getAuthorizedWait() + "</authorizedWait>";
        }

        // The detail elements follow bookRideXml's order with preferredVehicleNo left out. An
        // element added to one of the two builders is not added to the other.
        String xmlString =
                "<ChangeRide xmlns=\"TorneLix.iRideServer\">" +
                        "<changeRideInput>" +
                        "<apiKey>" + input.getQuoteReference() + "</apiKey>" +
                        "<sessionToken>" + input.getQuoteCurrency() + "</sessionToken>" +
                        "<providerResNo>" + input.getQuoteNote() + "</providerResNo>" +
                        "<changeRideDetails>" +

                        "<pickupDateTimeLocal>" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(input.getQuoteDetails().getPickupDateTime()) + "</pickupDateTimeLocal>" +
                        "<vehicleTypeRequested>" + input.getQuoteDetails().getVehicleTypeRequested() + "</vehicleTypeRequested>" +
                        "<pickup>" + LocationRecord.toXml(input.getQuoteDetails().getPickup()) + "</pickup>" +
                        "<dropoff>" + LocationRecord.toXml(input.getQuoteDetails().getDropoff()) + "</dropoff>" +
                        "<meetGreetRequested>" + input.getQuoteDetails().isMeetGreetRequested() + "</meetGreetRequested>" +
                        "<PricingMethod>" + input.getQuoteDetails().getPricingMethod() + "</PricingMethod>" +
                        "<rideTypeRequested>" + input.getQuoteDetails().getRideTypeRequested() + "</rideTypeRequested>" +
                        "<hourlyRideMinutesRequested>" + input.getQuoteDetails().getHourlyRideMinutesRequested() + "</hourlyRideMinutesRequested>" +
                        "<numberOfPassengers>" + input.getQuoteDetails().getNumberOfPassengers() + "</numberOfPassengers>" +

                        "<paymentMethod>" + input.getQuoteDetails().getPaymentMethod() + "</paymentMethod>" +
                        "<passengerFirstName>" + SoapRequestBuilder.escapeXml(input.getQuoteDetails().getPassengerFirstName()) + "</passengerFirstName>" +
                        "<passengerLastName>" + SoapRequestBuilder.escapeXml(input.getQuoteDetails().getPassengerLastName()) + "</passengerLastName>" +
                        "<creditCardNo>" + input.getQuoteDetails().getCreditCardNo() + "</creditCardNo>" +
                        "<creditCardHolderName>" + SoapRequestBuilder.escapeXml(input.getQuoteDetails().getCreditCardHolderName()) + "</creditCardHolderName>" +
                        "<creditCardExpMonth>" + input.getQuoteDetails().getCreditCardExpMonth() + "</creditCardExpMonth>" +
                        "<creditCardExpYear>" + input.getQuoteDetails().getCreditCardExpYear() + "</creditCardExpYear>" +
                        "<creditCardSecurityCode>" + SoapRequestBuilder.escapeXml(input.getQuoteDetails().getCreditCardSecurityCode()) + "</creditCardSecurityCode>" +
                        "<creditCardType>" + input.getQuoteDetails().getCreditCardType() + "</creditCardType>" +
                        "<creditCardPostalCode>" + SoapRequestBuilder.escapeXml(input.getQuoteDetails().getCreditCardPostalCode()) + "</creditCardPostalCode>" +
                        "<userComments>" + SoapRequestBuilder.escapeXml(input.getQuoteDetails().getUserComments()) + "</userComments>" +
                        "<providerSpecificFields>0</providerSpecificFields>" +

                        "<stops>" +
                        locsXml +
                        "</stops>" +
                        "<providerRideFields>" +
                        customXml +
                        "</providerRideFields>" +


                        waitXml +
                        timeXml +
                        "<selectedPassengerMode>" + input.getQuoteDetails().getSelectedPassengerMode() + "</selectedPassengerMode>" +
                        "<selectedPassengerProfileId>" + input.getQuoteDetails().getSelectedPassengerProfileId() + "</selectedPassengerProfileId>" +

                        "<routeEstimateDistanceMeters>" + input.getQuoteDetails().getRouteEstimateDistanceMeters() + "</routeEstimateDistanceMeters>" +
                        "<routeEstimateDurationSeconds>" + input.getQuoteDetails().getRouteEstimateDurationSeconds() + "</routeEstimateDurationSeconds>" +
                        "<isShuttleShareRide>" + input.getQuoteDetails().isShuttleShareRide() + "</isShuttleShareRide>" +
                        "<numberOfAdults>" + input.getQuoteDetails().getNumberOfAdults() + "</numberOfAdults>" +
                        "<numberOfChildren>" + input.getQuoteDetails().getNumberOfChildren() + "</numberOfChildren>" +
                        "<numberOfBags>" + input.getQuoteDetails().getNumberOfBags() + "</numberOfBags>" +

                        "</changeRideDetails>" +
                        "</changeRideInput>" +
                        "</ChangeRide>";

        return wrapSoapEnvelope(xmlString);
    }

    /**
     * Builds the GetRate price request from getProvider(), with getName filling apiKey and
     * getDescription filling sessionToken. Only values that describe the ride come from input.
     * Payment and passenger elements carry fixed placeholders: 0, the word blank, or an empty
     * postal code. meetGreetRequested is also fixed at 0.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getRateXml(ServiceOption input) {
        String locsXml = "";
        // Unlike the booking builders, each stop is wrapped without a trailing space, so stops A
        // and B give <Location>A</Location><Location>B</Location>. An empty list leaves
        // <stops></stops>.
        if (input.getProvider().getLocations().size() > 0) {
            for (int i = 0; i < input.getProvider().getLocations().size(); i++) {
                locsXml += "<Location>" + LocationRecord.toXml(input.getProvider().getLocations().get(i)) + "</Location>";
            }
        }

        // Here stops come last inside getRateRideDetails, after the counts. This body has no
        // routeEstimateDurationSeconds, providerRideFields or wait elements, so it differs from
        // the booking sequence. The pickup time uses the same pattern, with a new formatter
        // created on each call.
        String xmlString = "<GetRate xmlns=\"TorneLix.iRideServer\">" +
                "<getRateInput>" +
                "<apiKey>" + input.getName() + "</apiKey>" +
                "<sessionToken>" + input.getDescription() + "</sessionToken>" +
                "<getRateRideDetails>" +
                "<pickupDateTimeLocal>" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(input.getProvider().getPickupDateTime()) + "</pickupDateTimeLocal>" +
                "<vehicleTypeRequested>" + input.getProvider().getVehicleTypeRequested() + "</vehicleTypeRequested>" +
                "<pickup>" + LocationRecord.toXml(input.getProvider().getPickup()) + "</pickup>" +
                "<dropoff>" + LocationRecord.toXml(input.getProvider().getDropoff()) + "</dropoff>" +
                "<meetGreetRequested>0</meetGreetRequested>" +
                "<PricingMethod>" + input.getProvider().getPricingMethod() + "</PricingMethod>" +
                "<rideTypeRequested>" + input.getProvider().getRideTypeRequested() + "</rideTypeRequested>" +
                "<hourlyRideMinutesRequested>" + input.getProvider().getHourlyRideMinutesRequested() + "</hourlyRideMinutesRequested>" +
                "<numberOfPassengers>" + input.getProvider().getNumberOfPassengers() + "</numberOfPassengers>" +
                "<paymentMethod>0</paymentMethod>" +
                "<passengerFirstName>blank</passengerFirstName>" +
                "<passengerLastName>blank</passengerLastName>" +
                "<creditCardNo>blank</creditCardNo>" +
                "<creditCardHolderName>blank</creditCardHolderName>" +
                "<creditCardExpMonth>0</creditCardExpMonth>" +
                "<creditCardExpYear>0</creditCardExpYear>" +
                "<creditCardSecurityCode>0</creditCardSecurityCode>" +
                "<creditCardType>0</creditCardType>" +
                "<creditCardPostalCode></creditCardPostalCode>" +
                "<userComments>0</userComments>" +
                "<providerSpecificFields>0</providerSpecificFields>" +
                "<routeEstimateDistanceMeters>" + input.getProvider().getRouteEstimateDistanceMeters() + "</routeEstimateDistanceMeters>" +
                "<isShuttleShareRide>" + input.getProvider().isShuttleShareRide() + "</isShuttleShareRide>" +
                "<numberOfAdults>" + input.getProvider().getNumberOfAdults() + "</numberOfAdults>" +
                "<numberOfChildren>" + input.getProvider().getNumberOfChildren() + "</numberOfChildren>" +
                "<numberOfBags>" + input.getProvider().getNumberOfBags() + "</numberOfBags>" +
                "<stops>" + locsXml + "</stops>" +
                "</getRateRideDetails>" +
                "</getRateInput>" +
                "</GetRate>";

        return SoapRequestBuilder.wrapSoapEnvelope(xmlString);
    }

    /**
     * Writes the same rate details as getRateXml, taken from getBooking(), with getApiKey filling
     * apiKey and getSessionId filling sessionToken. After getRateRideDetails closes, the output of
     * input.toXml() is appended unescaped inside getRateMultipleVehicleTypesInput, so that
     * fragment must already be well-formed XML.
     */
    public static String getRateMultipleVehicleTypesXml(RateRequest input) {
        String locsXml = "";
        if (input.getBooking().getLocations().size() > 0) {
            for (int i = 0; i < input.getBooking().getLocations().size(); i++) {
                locsXml += "<Location>" + LocationRecord.toXml(input.getBooking().getLocations().get(i)) + "</Location>";
            }
        }

        // The element order matches getRateXml, with stops last and placeholders for payment and
        // passenger data. The extra input.toXml() fragment comes after the details and before the
        // input element closes.
        String xmlString = "<GetRateMultipleVehicleTypes xmlns=\"TorneLix.iRideServer\">" +
                "<getRateMultipleVehicleTypesInput>" +
                "<apiKey>" + input.getApiKey() + "</apiKey>" +
                "<sessionToken>" + input.getSessionId() + "</sessionToken>" +
                "<getRateRideDetails>" +
                "<pickupDateTimeLocal>" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(input.getBooking().getPickupDateTime()) + "</pickupDateTimeLocal>" +
                "<vehicleTypeRequested>" + input.getBooking().getVehicleTypeRequested() + "</vehicleTypeRequested>" +
                "<pickup>" + LocationRecord.toXml(input.getBooking().getPickup()) + "</pickup>" +
                "<dropoff>" + LocationRecord.toXml(input.getBooking().getDropoff()) + "</dropoff>" +
                "<meetGreetRequested>0</meetGreetRequested>" +
                "<PricingMethod>" + input.getBooking().getPricingMethod() + "</PricingMethod>" +
                "<rideTypeRequested>" + input.getBooking().getRideTypeRequested() + "</rideTypeRequested>" +
                "<hourlyRideMinutesRequested>" + input.getBooking().getHourlyRideMinutesRequested() + "</hourlyRideMinutesRequested>" +
                "<numberOfPassengers>" + input.getBooking().getNumberOfPassengers() + "</numberOfPassengers>" +
                "<paymentMethod>0</paymentMethod>" +
                "<passengerFirstName>blank</passengerFirstName>" +
                "<passengerLastName>blank</passengerLastName>" +
                "<creditCardNo>blank</creditCardNo>" +
                "<creditCardHolderName>blank</creditCardHolderName>" +
                "<creditCardExpMonth>0</creditCardExpMonth>" +
                "<creditCardExpYear>0</creditCardExpYear>" +
                "<creditCardSecurityCode>0</creditCardSecurityCode>" +
                "<creditCardType>0</creditCardType>" +
                "<creditCardPostalCode></creditCardPostalCode>" +
                "<userComments>0</userComments>" +
                "<providerSpecificFields>0</providerSpecificFields>" +
                "<routeEstimateDistanceMeters>" + input.getBooking().getRouteEstimateDistanceMeters() + "</routeEstimateDistanceMeters>" +
                "<isShuttleShareRide>" + input.getBooking().isShuttleShareRide() + "</isShuttleShareRide>" +
                "<numberOfAdults>" + input.getBooking().getNumberOfAdults() + "</numberOfAdults>" +
                "<numberOfChildren>" + input.getBooking().getNumberOfChildren() + "</numberOfChildren>" +
                "<numberOfBags>" + input.getBooking().getNumberOfBags() + "</numberOfBags>" +
                "<stops>" + locsXml + "</stops>" +
                "</getRateRideDetails>" +
                input.toXml() +
                "</getRateMultipleVehicleTypesInput>" +
                "</GetRateMultipleVehicleTypes>";

        return SoapRequestBuilder.wrapSoapEnvelope(xmlString);
    }

    //***************************************************************************
    //AUTHENTICATION
    //***************************************************************************
    public static String userLoginWithEmailAddressCheckProfile2Xml(Vehicle input) {
        // Builds UserLoginWithEmailAddressCheckProfile2 from a Vehicle. getLicensePlate fills
        // apiKey, getMake is escaped into emailAddress, and getModel goes through escapeXmlValue
        // into userPassword. The remaining getters fill the device, version, provider, activation
        // and password-type elements unescaped. A null model produces the text null in
        // userPassword.
        String xmlString =
                "<UserLoginWithEmailAddressCheckProfile2 xmlns=\"TorneLix.iRideServer\">" +
                        "<userLoginWithEmailAddressInput>" +
                        "<apiKey>" + input.getLicensePlate() + "</apiKey>" +
                        "<emailAddress>" + SoapRequestBuilder.escapeXml(input.getMake()) + "</emailAddress>" +
                        "<userPassword>" + escapeXmlValue(input.getModel()) + "</userPassword>" +
                        "<deviceType>" + input.getSeatCount() + "</deviceType>" +
                        "<deviceId>" + input.getCategory() + "</deviceId>" +
                        "<clientAppVersion>" + input.getFuelType() + "</clientAppVersion>" +
                        "<sessionProviderId>" + input.getBodyType() + "</sessionProviderId>" +
                        "<deviceActivationCode>" + input.getColour() + "</deviceActivationCode>" +
                        "<passwordType>" + input.getAgeYears() + "</passwordType>" +
                        "<supportsPasswordType>" + input.getWheelchairAccessible() + "</supportsPasswordType>" +
                        "</userLoginWithEmailAddressInput>" +
                        "</UserLoginWithEmailAddressCheckProfile2>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String userLoginWithDeviceIdCheckProfileXml(Contact input) {
        // Builds UserLoginWithDeviceIdCheckProfile from a Contact. getFullName fills apiKey,
        // getAge fills deviceType, getEmail fills deviceId, and getPhoneNumber goes through
        // escapeXmlValue into userPassword. referenceNumber, from getCompany, comes last. Only
        // userPassword is escaped; every other value goes in as Java prints it.
        String xmlString =
                "<UserLoginWithDeviceIdCheckProfile xmlns=\"TorneLix.iRideServer\">" +
                        "<userLoginWithDeviceIdInput>" +
                        "<apiKey>" + input.getFullName() + "</apiKey>" +
                        "<deviceType>" + input.getAge() + "</deviceType>" +
                        "<deviceId>" + input.getEmail() + "</deviceId>" +
                        "<userPassword>" + escapeXmlValue(input.getPhoneNumber()) + "</userPassword>" +
                        "<clientAppVersion>" + input.getAddressLine() + "</clientAppVersion>" +
                        "<sessionProviderId>" + input.getPostcode() + "</sessionProviderId>" +
                        "<deviceActivationCode>" + input.getTitle() + "</deviceActivationCode>" +
                        "<passwordType>" + input.getLoyaltyTier() + "</passwordType>" +
                        "<supportsPasswordType>" + input.getMarketingOptIn() + "</supportsPasswordType>" +
                        "<referenceNumber>" + input.getCompany() + "</referenceNumber>" +
                        "</userLoginWithDeviceIdInput>" +
                        "</UserLoginWithDeviceIdCheckProfile>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String userLoginWithDeviceIdCheckProfile2Xml(Contact input) {
        // Uses the same mapping and element sequence as userLoginWithDeviceIdCheckProfileXml, and
        // only the operation element name differs. For the same Contact both produce identical
        // inner content.
        String xmlString =
                "<UserLoginWithDeviceIdCheckProfile2 xmlns=\"TorneLix.iRideServer\">" +
                        "<userLoginWithDeviceIdInput>" +
                        "<apiKey>" + input.getFullName() + "</apiKey>" +
                        "<deviceType>" + input.getAge() + "</deviceType>" +
                        "<deviceId>" + input.getEmail() + "</deviceId>" +
                        "<userPassword>" + escapeXmlValue(input.getPhoneNumber()) + "</userPassword>" +
                        "<clientAppVersion>" + input.getAddressLine() + "</clientAppVersion>" +
                        "<sessionProviderId>" + input.getPostcode() + "</sessionProviderId>" +
                        "<deviceActivationCode>" + input.getTitle() + "</deviceActivationCode>" +
                        "<passwordType>" + input.getLoyaltyTier() + "</passwordType>" +
                        "<supportsPasswordType>" + input.getMarketingOptIn() + "</supportsPasswordType>" +
                        "<referenceNumber>" + input.getCompany() + "</referenceNumber>" +
                        "</userLoginWithDeviceIdInput>" +
                        "</UserLoginWithDeviceIdCheckProfile2>";
        return wrapSoapEnvelope(xmlString);
    }

    public static String userLoginAsNewUserCheckProfileXml(Trip input) {
        // Writes the element UserLoginAsNewUserCheckProfile2. The first name, last name, email
        // address and accountNumber go through escapeXml. The password and both phone numbers go
        // through escapeXmlValue, so a null becomes the text null. getZone() supplies the
        // initialUserPaymentMethod block and is called for each of its nine elements, so it must
        // not return null. The card type is written as the result of AppUtils.getCardTypeName, not
        // as the raw value.
        String xmlString =
                "<UserLoginAsNewUserCheckProfile2 xmlns=\"TorneLix.iRideServer\">" +
                        "<userLoginAsNewUserInput>" +
                        "<apiKey>" + input.getTripId() + "</apiKey>" +
                        "<firstName>" + SoapRequestBuilder.escapeXml(input.getRemarks()) + "</firstName>" +
                        "<lastName>" + SoapRequestBuilder.escapeXml(input.getVehicleModel()) + "</lastName>" +
                        "<emailAddress>" + SoapRequestBuilder.escapeXml(input.getBrand()) + "</emailAddress>" +
                        "<userPassword>" + escapeXmlValue(input.getTripName()) + "</userPassword>" +
                        "<devicePhoneNumber>" + escapeXmlValue(input.getColor()) + "</devicePhoneNumber>" +
                        "<otherPhoneNumber>" + escapeXmlValue(input.getLicensePlate()) + "</otherPhoneNumber>" +
                        "<deviceType>" + input.getSequence() + "</deviceType>" +
                        "<deviceId>" + input.getStartCity() + "</deviceId>" +
                        "<clientAppVersion>" + input.getEndCity() + "</clientAppVersion>" +
                        "<defaultProviderId>" + input.getCategory() + "</defaultProviderId>" +
                        "<deviceActivationCode>" + input.getFuelType() + "</deviceActivationCode>" +
                        "<passwordType>" + input.getSeats() + "</passwordType>" +
                        "<accountNumber>" + SoapRequestBuilder.escapeXml(input.getImageUrl()) + "</accountNumber>" +
                        "<supportsPasswordType>" + input.isActive() + "</supportsPasswordType>" +
                        "<initialUserPaymentMethod>" +
                        "<PaymentMethodId>" + input.getZone().getPaymentMethodId() + "</PaymentMethodId>" +
                        "<IsDefault>" + input.getZone().isDefault() + "</IsDefault>" +
                        "<PaymentMethodType>" + input.getZone().getPaymentMethodType() + "</PaymentMethodType>" +
                        "<CreditCardNumber>" + input.getZone().getCreditCardNumber() + "</CreditCardNumber>" +
                        "<CreditCardHolderName>" + SoapRequestBuilder.escapeXml(input.getZone().getCreditCardHolderName()) + "</CreditCardHolderName>" +
                        "<CreditCardExpMonth>" + input.getZone().getCreditCardExpMonth() + "</CreditCardExpMonth>" +
                        "<CreditCardExpYear>" + input.getZone().getCreditCardExpYear() + "</CreditCardExpYear>" +
                        "<CreditCardType>" + AppUtils.getCardTypeName(input.getZone().getCreditCardType()) + "</CreditCardType>" +
                        "<CreditCardPostalCode>" + SoapRequestBuilder.escapeXml(input.getZone().getCreditCardPostalCode()) + "</CreditCardPostalCode>" +
                        "</initialUserPaymentMethod>" +
                        "</userLoginAsNewUserInput>" +
                        "</UserLoginAsNewUserCheckProfile2>";
        return wrapSoapEnvelope(xmlString);
    }

    public static String userLoginWithEmailAddressProfileChoiceXml(RouteInfo input) {
        // Builds UserLoginWithEmailAddressProfileChoice. getCode and getNumber pass through
        // escapeXmlValue into emailAddress and userPassword, and profileChoice from getPriority
        // closes the input. apiKey and the device and provider values are printed unescaped.
        String xmlString =
                "<UserLoginWithEmailAddressProfileChoice xmlns=\"TorneLix.iRideServer\">" +
                        "<userLoginWithEmailAddressProfileChoiceInput>" +
                        "<apiKey>" + input.getName() + "</apiKey>" +
                        "<emailAddress>" + escapeXmlValue(input.getCode()) + "</emailAddress>" +
                        "<userPassword>" + escapeXmlValue(input.getNumber()) + "</userPassword>" +
                        "<deviceType>" + input.getCount() + "</deviceType>" +
                        "<deviceId>" + input.getRegion() + "</deviceId>" +
                        "<clientAppVersion>" + input.getCity() + "</clientAppVersion>" +
                        "<sessionProviderId>" + input.getRoute() + "</sessionProviderId>" +
                        "<profileChoice>" + input.getPriority() + "</profileChoice>" +
                        "</userLoginWithEmailAddressProfileChoiceInput>" +
                        "</UserLoginWithEmailAddressProfileChoice>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String userLoginAsNewUserProfileChoiceXml(Trip2 input) {
        // Has the same leading elements as the check-profile new-user request: apiKey, the escaped
        // names and email address, the password and the two phone numbers through escapeXmlValue.
        // It has no activation code, password type, account number or payment block, and ends with
        // profileChoice from getSeatCount.
        String xmlString =
                "<UserLoginAsNewUserProfileChoice xmlns=\"TorneLix.iRideServer\">" +
                        "<userLoginAsNewUserProfileChoiceInput>" +
                        "<apiKey>" + input.getDriverName() + "</apiKey>" +
                        "<firstName>" + SoapRequestBuilder.escapeXml(input.getLicensePlate()) + "</firstName>" +
                        "<lastName>" + SoapRequestBuilder.escapeXml(input.getPickupLandmark()) + "</lastName>" +
                        "<emailAddress>" + SoapRequestBuilder.escapeXml(input.getFlightNumber()) + "</emailAddress>" +
                        "<userPassword>" + escapeXmlValue(input.getVehicleColor()) + "</userPassword>" +
                        "<devicePhoneNumber>" + escapeXmlValue(input.getDropoffAddress()) + "</devicePhoneNumber>" +
                        "<otherPhoneNumber>" + escapeXmlValue(input.getPaymentType()) + "</otherPhoneNumber>" +
                        "<deviceType>" + input.getTripDuration() + "</deviceType>" +
                        "<deviceId>" + input.getPickupCity() + "</deviceId>" +
                        "<clientAppVersion>" + input.getDropoffCity() + "</clientAppVersion>" +
                        "<defaultProviderId>" + input.getDropoffName() + "</defaultProviderId>" +
                        "<profileChoice>" + input.getSeatCount() + "</profileChoice>" +
                        "</userLoginAsNewUserProfileChoiceInput>" +
                        "</UserLoginAsNewUserProfileChoice>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String updateUserPasswordXml(SessionInfo input) {
        // Builds UpdateUserPassword2, with newUserPassword written before oldUserPassword. Both go
        // through escapeXmlValue, so a null either way becomes the text null. isRememberMe prints
        // as true or false in supportsPasswordType.
        String xmlString =
                "<UpdateUserPassword2 xmlns=\"TorneLix.iRideServer\">" +
                        "<updateUserPasswordInput>" +
                        "<apiKey>" + input.getToken() + "</apiKey>" +
                        "<sessionToken>" + input.getUserEmail() + "</sessionToken>" +
                        "<newUserPassword>" + escapeXmlValue(input.getDeviceName()) + "</newUserPassword>" +
                        "<oldUserPassword>" + escapeXmlValue(input.getPlatform()) + "</oldUserPassword>" +
                        "<supportsPasswordType>" + input.isRememberMe() + "</supportsPasswordType>" +
                        "<passwordType>" + input.getVersion() + "</passwordType>" +
                        "</updateUserPasswordInput>" +
                        "</UpdateUserPassword2>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String userLogoutXml(String apiKey, String sessionToken) {
        // Unlike most requests, apiKey and sessionToken sit directly under UserLogout with no
        // input wrapper element. Both strings are inserted unescaped, and a null is joined as the
        // text null.
        String xmlString =
                "<UserLogout xmlns=\"TorneLix.iRideServer\">" +
                        "<apiKey>" + apiKey + "</apiKey>" +
                        "<sessionToken>" + sessionToken + "</sessionToken>" +
                        "</UserLogout>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String getLinkedProfileDetailXml(Traveler input) {
        // Writes the envelope inline instead of calling wrapSoapEnvelope. The text is identical to
        // what that method produces, so a change to the envelope must also be made here.
        // getDetails() supplies the linkedProfileIdentifier: profileId from getSalutation is
        // unescaped, the names and email address go through escapeXmlValue, and getAdults and
        // getChildren fill the two access levels.
        String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>" +
                "<GetLinkedProfileDetail xmlns=\"TorneLix.iRideServer\">" +
                "<getLinkedProfileDetailInput>" +
                "<apiKey>" + input.getCode() + "</apiKey>" +
                "<sessionToken>" + input.getLabel() + "</sessionToken>" +
                "<linkedProfileIdentifier>" +
                "<profileId>" + input.getDetails().getSalutation() + "</profileId>" +
                "<firstName>" + escapeXmlValue(input.getDetails().getFirstName()) + "</firstName>" +
                "<lastName>" + escapeXmlValue(input.getDetails().getLastName()) + "</lastName>" +
                "<emailAddress>" + escapeXmlValue(input.getDetails().getPhone()) + "</emailAddress>" +
                "<locationsAccessLevel>" + input.getDetails().getAdults() + "</locationsAccessLevel>" +
                "<billingAccessLevel>" + input.getDetails().getChildren() + "</billingAccessLevel>" +
                "</linkedProfileIdentifier>" +
                "</getLinkedProfileDetailInput>" +
                "</GetLinkedProfileDetail>" +
                "</soap12:Body>" +
                "</soap12:Envelope>";

        return xmlString;
    }

    public static String gwPlaceAutocompleteXml(Waypoint2 input) {
        // Reads the public fields of Waypoint2 directly. name and note go through escapeXml, type
        // through escapeXmlValue, and code and index are unescaped. location must not be null,
        // because its latitude and longitude are read without a check and written with Java's
        // default number-to-text conversion.
        String xmlString =
                "<GWPlaceAutocomplete xmlns=\"TorneLix.iRideServer\">" +
                        "<gwPlaceAutocompleteInput>" +
                        "<apiKey>" + SoapRequestBuilder.escapeXml(input.name) + "</apiKey>" +
                        "<sessionToken>" + input.code + "</sessionToken>" +
                        "<searchText>" + escapeXmlValue(input.type) + "</searchText>" +
                        "<biasCoordinate>" +
                        "<Latitude>" + input.location.getLatitude() + "</Latitude>" +
                        "<Longitude>" + input.location.getLongitude() + "</Longitude>" +
                        "</biasCoordinate>" +
                        "<biasRadiusMeters>" + input.index + "</biasRadiusMeters>" +
                        "<googlePlacesApiKey>" + SoapRequestBuilder.escapeXml(input.note) + "</googlePlacesApiKey>" +
                        "</gwPlaceAutocompleteInput>" +
                        "</GWPlaceAutocomplete>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String getVehiclesNearLocationXml(LocationInfo input) {
        // The userCoordinate block is always written here, unlike in getUserInfoXml, so
        // getCoordinate() must not be null. vehicleTypeIds is a single escaped string from
        // getType, placed after the coordinate.
        String cordXml = "<userCoordinate>" +
                "<Latitude>" + input.getCoordinate().getLatitude() + "</Latitude>" +
                "<Longitude>" + input.getCoordinate().getLongitude() + "</Longitude>" +
                "</userCoordinate>";


        String xmlString = "<GetVehiclesNearLocation xmlns=\"TorneLix.iRideServer\">" +
                "<getVehiclesNearLocationInput>" +
                "<apiKey>" + SoapRequestBuilder.escapeXml(input.getName()) + "</apiKey>" +
                "<sessionToken>" + input.getAddress() + "</sessionToken>" +
                cordXml +
                "<vehicleTypeIds>" + SoapRequestBuilder.escapeXml(input.getType()) + "</vehicleTypeIds>" +
                "</getVehiclesNearLocationInput>" +
                "</GetVehiclesNearLocation>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String getUserInfoXml(PlaceInfo input) {
        // cordXml stays empty when coordinate is null, and also when reading it throws, because
        // the assignment never finishes in that case. Either way the request is sent with no
        // userCoordinate element.
        String cordXml = "";

        // Any exception here is logged through AppUtils.logError and not rethrown, so the request
        // is still built and returned, only without the coordinate.
        try {
            if (input.coordinate != null) {
                cordXml = "<userCoordinate>" +
                        "<Latitude>" + input.coordinate.getLatitude() + "</Latitude>" +
                        "<Longitude>" + input.coordinate.getLongitude() + "</Longitude>" +
                        "</userCoordinate>";
            }
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }

        String xmlString =
                "<GetUserInfo2 xmlns=\"TorneLix.iRideServer\">" +
                        "<getUserInfoInput>" +
                        "<apiKey>" + input.getName() + "</apiKey>" +
                        "<sessionToken>" + input.getCode() + "</sessionToken>" +
                        cordXml +
                        "</getUserInfoInput>" +
                        "</GetUserInfo2>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String getRegistrationRequirementsXml(String apiKey, String providerId) {
        // Both arguments are inserted unescaped inside getRegistrationRequirementsInput, and a
        // null is joined as the text null.
        String xmlString =
                "<GetRegistrationRequirements xmlns=\"TorneLix.iRideServer\">" +
                        "<getRegistrationRequirementsInput>" +
                        "<apiKey>" + apiKey + "</apiKey>" +
                        "<providerId>" + providerId + "</providerId>" +
                        "</getRegistrationRequirementsInput>" +
                        "</GetRegistrationRequirements>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String insertUserPaymentMethodXml(RateSelection input) {
        // getCode fills apiKey and getDescription fills sessionToken. getRate() supplies the
        // newUserPaymentMethod block, with the holder name and postal code escaped and the card
        // type passed through AppUtils.getCardTypeName. The element sequence of this block matches
        // updateUserPaymentMethodXml and the initial payment method of the new-user login.
        String xmlString =
                "<InsertUserPaymentMethod xmlns=\"TorneLix.iRideServer\">" +
                        "<insertUserPaymentMethodInput>" +
                        "<apiKey>" + input.getCode() + "</apiKey>" +
                        "<sessionToken>" + input.getDescription() + "</sessionToken>" +
                        "<newUserPaymentMethod>" +
                        "<PaymentMethodId>" + input.getRate().getPaymentMethodId() + "</PaymentMethodId>" +
                        "<IsDefault>" + input.getRate().isDefault() + "</IsDefault>" +
                        "<PaymentMethodType>" + input.getRate().getPaymentMethodType() + "</PaymentMethodType>" +
                        "<CreditCardNumber>" + input.getRate().getCreditCardNumber() + "</CreditCardNumber>" +
                        "<CreditCardHolderName>" + SoapRequestBuilder.escapeXml(input.getRate().getCreditCardHolderName()) + "</CreditCardHolderName>" +
                        "<CreditCardExpMonth>" + input.getRate().getCreditCardExpMonth() + "</CreditCardExpMonth>" +
                        "<CreditCardExpYear>" + input.getRate().getCreditCardExpYear() + "</CreditCardExpYear>" +
                        "<CreditCardType>" + AppUtils.getCardTypeName(input.getRate().getCreditCardType()) + "</CreditCardType>" +
                        "<CreditCardPostalCode>" + SoapRequestBuilder.escapeXml(input.getRate().getCreditCardPostalCode()) + "</CreditCardPostalCode>" +
                        "</newUserPaymentMethod>" +
                        "</insertUserPaymentMethodInput>" +
                        "</InsertUserPaymentMethod>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String getSessionProviderInfoForTokenXml(String apiKey, String sessionToken) {
        // Like the logout request, this one has no input wrapper, and both strings are inserted
        // unescaped.
        String xmlString =
                "<GetSessionProviderInfoForToken xmlns=\"TorneLix.iRideServer\">" +
                        "<apiKey>" + apiKey + "</apiKey>" +
                        "<sessionToken>" + sessionToken + "</sessionToken>" +
                        "</GetSessionProviderInfoForToken>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String updateUserInfoXml(TripSegment input) {
        // getLeg() supplies userCoreInfo: email address, first name, last name and device phone go
        // through escapeXml, the user phone through escapeXmlValue, and defaultProviderId is
        // unescaped. clientAppVersion, escaped from getDestination, and canLoginWithoutPin, from
        // getLeg, both follow userCoreInfo rather than sitting inside it.
        String xmlString =
                "<UpdateUserInfo2 xmlns=\"TorneLix.iRideServer\">" +
                        "<updateUserInfoInput>" +
                        "<apiKey>" + input.getOrigin() + "</apiKey>" +
                        "<sessionToken>" + input.getLabel() + "</sessionToken>" +
                        "<userCoreInfo>" +
                        "<emailAddress>" + SoapRequestBuilder.escapeXml(input.getLeg().getEmailAddress()) + "</emailAddress>" +
                        "<firstName>" + SoapRequestBuilder.escapeXml(input.getLeg().getFirstName()) + "</firstName>" +
                        "<lastName>" + SoapRequestBuilder.escapeXml(input.getLeg().getLastName()) + "</lastName>" +
                        "<userPhoneNumber>" + escapeXmlValue(input.getLeg().getUserPhoneNumber()) + "</userPhoneNumber>" +
                        "<defaultProviderId>" + input.getLeg().getDefaultProviderId() + "</defaultProviderId>" +
                        "<devicePhoneNumber>" + SoapRequestBuilder.escapeXml(input.getLeg().getDevicePhoneNumber()) + "</devicePhoneNumber>" +
                        "</userCoreInfo>" +
                        "<clientAppVersion>" + SoapRequestBuilder.escapeXml(input.getDestination()) + "</clientAppVersion>" +
                        "<canLoginWithoutPin>" + input.getLeg().getCanLoginWithoutPin() + "</canLoginWithoutPin>" +
                        "</updateUserInfoInput>" +
                        "</UpdateUserInfo2>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String deleteUserPaymentMethodXml(Waypoint input) {
        // getStreetName fills apiKey, getTownName fills sessionToken and getStopIndex fills
        // paymentMethodId, all three printed as Java prints them without escaping.
        String xmlString =
                "<DeleteUserPaymentMethod2 xmlns=\"TorneLix.iRideServer\">" +
                        "<deleteUserPaymentMethodInput>" +
                        "<apiKey>" + input.getStreetName() + "</apiKey>" +
                        "<sessionToken>" + input.getTownName() + "</sessionToken>" +
                        "<paymentMethodId>" + input.getStopIndex() + "</paymentMethodId>" +
                        "</deleteUserPaymentMethodInput>" +
                        "</DeleteUserPaymentMethod2>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String updateUserLocationXml(Passenger input) {
        // The LocationRecord.toXml result is built first and inserted unescaped as the content of
        // updatedLocation. oldLocationLabel, from getEmail, is escaped.
        String locXml = LocationRecord.toXml(input.getAddress());

        String xmlString =
                "<UpdateUserLocation3 xmlns=\"TorneLix.iRideServer\">" +
                        "<updateUserLocationInput>" +
                        "<apiKey>" + input.getName() + "</apiKey>" +
                        "<sessionToken>" + input.getPhone() + "</sessionToken>" +
                        "<oldLocationLabel>" + SoapRequestBuilder.escapeXml(input.getEmail()) + "</oldLocationLabel>" +
                        "<updatedLocation>" + locXml + "</updatedLocation>" +
                        "</updateUserLocationInput>" +
                        "</UpdateUserLocation3>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String updateUserPaymentMethodXml(RateSelection input) {
        // Has the same mapping and element sequence as insertUserPaymentMethodXml. Only the
        // element names differ: UpdateUserPaymentMethod2, updateUserPaymentMethodInput and
        // updatedUserPaymentMethod. PaymentMethodId is taken from getRate() as in the insert
        // request.
        String xmlString =
                "<UpdateUserPaymentMethod2 xmlns=\"TorneLix.iRideServer\">" +
                        "<updateUserPaymentMethodInput>" +
                        "<apiKey>" + input.getCode() + "</apiKey>" +
                        "<sessionToken>" + input.getDescription() + "</sessionToken>" +
                        "<updatedUserPaymentMethod>" +
                        "<PaymentMethodId>" + input.getRate().getPaymentMethodId() + "</PaymentMethodId>" +
                        "<IsDefault>" + input.getRate().isDefault() + "</IsDefault>" +
                        "<PaymentMethodType>" + input.getRate().getPaymentMethodType() + "</PaymentMethodType>" +
                        "<CreditCardNumber>" + input.getRate().getCreditCardNumber() + "</CreditCardNumber>" +
                        "<CreditCardHolderName>" + SoapRequestBuilder.escapeXml(input.getRate().getCreditCardHolderName()) + "</CreditCardHolderName>" +
                        "<CreditCardExpMonth>" + input.getRate().getCreditCardExpMonth() + "</CreditCardExpMonth>" +
                        "<CreditCardExpYear>" + input.getRate().getCreditCardExpYear() + "</CreditCardExpYear>" +
                        "<CreditCardType>" + AppUtils.getCardTypeName(input.getRate().getCreditCardType()) + "</CreditCardType>" +
                        "<CreditCardPostalCode>" + SoapRequestBuilder.escapeXml(input.getRate().getCreditCardPostalCode()) + "</CreditCardPostalCode>" +
                        "</updatedUserPaymentMethod>" +
                        "</updateUserPaymentMethodInput>" +
                        "</UpdateUserPaymentMethod2>";

        return wrapSoapEnvelope(xmlString);
    }

    //******************************************************************************
    // USER
    //******************************************************************************
    public static String getUserLocationsAllXml(String apiKey, String sessionToken) {
        // Has no input wrapper, and apiKey and sessionToken are written unescaped as direct
        // children of the operation element.
        String xmlString =
                "<GetUserLocationsAll xmlns=\"TorneLix.iRideServer\">" +
                        "<apiKey>" + apiKey + "</apiKey>" +
                        "<sessionToken>" + sessionToken + "</sessionToken>" +
                        "</GetUserLocationsAll>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String getUserPaymentMethodsAllXml(String apiKey, String sessionToken) {
        // Same shape as getUserLocationsAllXml: two unescaped strings under
        // GetUserPaymentMethodsAll, with no input wrapper.
        String xmlString =
                "<GetUserPaymentMethodsAll xmlns=\"TorneLix.iRideServer\">" +
                        "<apiKey>" + apiKey + "</apiKey>" +
                        "<sessionToken>" + sessionToken + "</sessionToken>" +
                        "</GetUserPaymentMethodsAll>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String getUserRideFieldPickListXml(String apiKey, String sessionToken, String providerRideFieldTagName) {
        // Only the tag name is escaped. apiKey and sessionToken go in unescaped inside
        // getUserRideFieldPickListInput.
        String xmlString =
                "<GetUserRideFieldPickList2 xmlns=\"TorneLix.iRideServer\">" +
                        "<getUserRideFieldPickListInput>" +
                        "<apiKey>" + apiKey + "</apiKey>" +
                        "<sessionToken>" + sessionToken + "</sessionToken>" +
                        "<providerRideFieldTagName>" + SoapRequestBuilder.escapeXml(providerRideFieldTagName) + "</providerRideFieldTagName>" +
                        "</getUserRideFieldPickListInput>" +
                        "</GetUserRideFieldPickList2>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String getUserRecentLocationsXml(SearchRequest input) {
        // Here apiKey is escaped but sessionToken is not.
        String xmlString =
                "<GetUserRecentLocations xmlns=\"TorneLix.iRideServer\">" +
                        "<getUserRecentLocationsInput>" +
                        "<apiKey>" + SoapRequestBuilder.escapeXml(input.getApiKey()) + "</apiKey>" +
                        "<sessionToken>" + input.getSessionToken() + "</sessionToken>" +
                        "</getUserRecentLocationsInput>" +
                        "</GetUserRecentLocations>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String deleteUserLocationXml(AddressLookupRequest input) {
        // The location label is escaped, while apiKey and sessionToken are inserted as Java prints
        // them.
        String xmlString =
                "<DeleteUserLocation2 xmlns=\"TorneLix.iRideServer\">" +
                        "<deleteUserLocationInput>" +
                        "<apiKey>" + input.getApiKey() + "</apiKey>" +
                        "<sessionToken>" + input.getSessionToken() + "</sessionToken>" +
                        "<locationLabel>" + SoapRequestBuilder.escapeXml(input.getLocationLabel()) + "</locationLabel>" +
                        "</deleteUserLocationInput>" +
                        "</DeleteUserLocation2>";

        return wrapSoapEnvelope(xmlString);
    }

    //*********************************************************************************
    // RIDES
    //*********************************************************************************
    public static String getRidesListXml(Alert input) {
        // getTitle fills apiKey, getMessage fills sessionToken and getLevel fills rideListType.
        // getAction() supplies the filter: getSequence, getCode, getAirline and getNumber fill
        // passengerSearchType, passengerProfileId, startDate and endDate. No date formatting is
        // applied here, unlike the SimpleDateFormat pattern in the booking builders, so the start
        // and end values appear exactly as their string conversion prints them.
        String xmlString =
                "<GetRidesList xmlns=\"TorneLix.iRideServer\">" +
                        "<getRidesListInput>" +
                        "<apiKey>" + input.getTitle() + "</apiKey>" +
                        "<sessionToken>" + input.getMessage() + "</sessionToken>" +
                        "<rideListType>" + input.getLevel() + "</rideListType>" +
                        "<ridesListFilter>" +
                        "<passengerSearchType>" + input.getAction().getSequence() + "</passengerSearchType>" +
                        "<passengerProfileId>" + input.getAction().getCode() + "</passengerProfileId>" +
                        "<startDate>" + input.getAction().getAirline() + "</startDate>" +
                        "<endDate>" + input.getAction().getNumber() + "</endDate>" +
                        "</ridesListFilter>" +
                        "</getRidesListInput>" +
                        "</GetRidesList>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String getUpcomingRideDetailXml(LinkInfo input) {
        // getName fills apiKey, getUrl fills sessionToken and getTotal fills profileType, all
        // unescaped.
        String xmlString =
                "<GetUpcomingRideDetail xmlns=\"TorneLix.iRideServer\">" +
                        "<getUpcomingRideDetailInput>" +
                        "<apiKey>" + input.getName() + "</apiKey>" +
                        "<sessionToken>" + input.getUrl() + "</sessionToken>" +
                        "<profileType>" + input.getTotal() + "</profileType>" +
                        "</getUpcomingRideDetailInput>" +
                        "</GetUpcomingRideDetail>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String getRideDetailsXml(RideRequest input) {
        // sessionToken and providerResNo are escaped, and apiKey is inserted unescaped.
        String xmlString =
                "<GetRideDetails xmlns=\"TorneLix.iRideServer\">" +
                        "<getRideDetailsInput>" +
                        "<apiKey>" + input.getApiKey() + "</apiKey>" +
                        "<sessionToken>" + SoapRequestBuilder.escapeXml(input.getSessionToken()) + "</sessionToken>" +
                        "<providerResNo>" + SoapRequestBuilder.escapeXml(input.getProviderResNo()) + "</providerResNo>" +
                        "</getRideDetailsInput>" +
                        "</GetRideDetails>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String getActiveRideStatusXml(RideStatusRequest input) {
        // Writes the same envelope text inline as getLinkedProfileDetailXml, so a change to
        // wrapSoapEnvelope must also be made here. All three values go through escapeXml, so a
        // null becomes an empty element.
        String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>" +
                "<GetActiveRideStatus xmlns=\"TorneLix.iRideServer\">" +
                "<getActiveRideStatusInput>" +
                "<apiKey>" + SoapRequestBuilder.escapeXml(input.getApiKey()) + "</apiKey>" +
                "<sessionToken>" + SoapRequestBuilder.escapeXml(input.getSessionToken()) + "</sessionToken>" +
                "<providerResNo>" + SoapRequestBuilder.escapeXml(input.getProviderResNo()) + "</providerResNo>" +
                "</getActiveRideStatusInput>" +
                "</GetActiveRideStatus>" +
                "</soap12:Body>" +
                "</soap12:Envelope>";

        return xmlString;
    }

    public static String getRideFinalActionsXml(RideDetailsRequest input) {
        // Has the same inline envelope and the same three escaped values as
        // getActiveRideStatusXml; only the operation and input element names differ.
        String xmlString =
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>" +
                        "<GetRideFinalActions xmlns=\"TorneLix.iRideServer\">" +
                        "<getRideFinalActionsInput>" +
                        "<apiKey>" + SoapRequestBuilder.escapeXml(input.getApiKey()) + "</apiKey>" +
                        "<sessionToken>" + SoapRequestBuilder.escapeXml(input.getSessionToken()) + "</sessionToken>" +
                        "<providerResNo>" + SoapRequestBuilder.escapeXml(input.getProviderResNo()) + "</providerResNo>" +
                        "</getRideFinalActionsInput>" +
                        "</GetRideFinalActions>" +
                        "</soap12:Body>" +
                        "</soap12:Envelope>";

        return xmlString;
    }


    public static String cancelRideXml(CancelRequest input) {
        // All three values are escaped, so nulls become empty apiKey, sessionToken or
        // providerResNo elements.
        String xmlString =
                "<CancelRide xmlns=\"TorneLix.iRideServer\">" +
                        "<cancelRideInput>" +
                        "<apiKey>" + SoapRequestBuilder.escapeXml(input.getApiKey()) + "</apiKey>" +
                        "<sessionToken>" + SoapRequestBuilder.escapeXml(input.getSessionToken()) + "</sessionToken>" +
                        "<providerResNo>" + SoapRequestBuilder.escapeXml(input.getProviderResNo()) + "</providerResNo>" +
                        "</cancelRideInput>" +
                        "</CancelRide>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String sendEmailConfirmationXml(NameParts input) {
        // Reads the public fields of NameParts. first goes through escapeXml, suffix through
        // escapeXmlValue so a null suffix becomes the text null, and middle and last are inserted
        // unescaped.
        String xmlString =
                "<SendEmailConfirmation xmlns=\"TorneLix.iRideServer\">" +
                        "<sendEmailConfirmationInput>" +
                        "<apiKey>" + SoapRequestBuilder.escapeXml(input.first) + "</apiKey>" +
                        "<sessionToken>" + input.middle + "</sessionToken>" +
                        "<providerResNo>" + input.last + "</providerResNo>" +
                        "<toEmailAddress>" + escapeXmlValue(input.suffix) + "</toEmailAddress>" +
                        "</sendEmailConfirmationInput>" +
                        "</SendEmailConfirmation>";

        return wrapSoapEnvelope(xmlString);
    }

    //******************************************************************************
    // AIRPORTS
    //******************************************************************************
    public static String getAirportsListXml(LocationRequest2 input) {
        // A list request that needs only the two credentials, both escaped.
        String xmlString =
                "<GetAirportsList xmlns=\"TorneLix.iRideServer\">" +
                        "<getAirportsListInput>" +
                        "<apiKey>" + SoapRequestBuilder.escapeXml(input.getApiKey()) + "</apiKey>" +
                        "<sessionToken>" + SoapRequestBuilder.escapeXml(input.getSessionToken()) + "</sessionToken>" +
                        "</getAirportsListInput>" +
                        "</GetAirportsList>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String getAirlinesListXml(PinRequest input) {
        // Same shape as the airports request, under GetAirlinesList and getAirlinesListInput.
        String xmlString =
                "<GetAirlinesList xmlns=\"TorneLix.iRideServer\">" +
                        "<getAirlinesListInput>" +
                        "<apiKey>" + SoapRequestBuilder.escapeXml(input.getApiKey()) + "</apiKey>" +
                        "<sessionToken>" + SoapRequestBuilder.escapeXml(input.getSessionToken()) + "</sessionToken>" +
                        "</getAirlinesListInput>" +
                        "</GetAirlinesList>";

        return wrapSoapEnvelope(xmlString);
    }

    //******************************************************************************
    // POINTS
    //******************************************************************************
    public static String getMeetPointsListXml(SessionRequest input) {
        // Same two escaped credentials, under GetMeetPointsList and getMeetPointsListInput.
        String xmlString =
                "<GetMeetPointsList xmlns=\"TorneLix.iRideServer\">" +
                        "<getMeetPointsListInput>" +
                        "<apiKey>" + SoapRequestBuilder.escapeXml(input.getApiKey()) + "</apiKey>" +
                        "<sessionToken>" + SoapRequestBuilder.escapeXml(input.getSessionToken()) + "</sessionToken>" +
                        "</getMeetPointsListInput>" +
                        "</GetMeetPointsList>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String submitRideFinalActionsXml(LineItem2 input) {
        // The element names here mostly start with capitals (ApiKey, TargetResNo, Gratuity,
        // Rating, Comment), while providerId and sessionToken do not. XML names are
        // case-sensitive, so these must stay exactly as written. getAmount and getQuantity print
        // with Java's default conversion, and only the comment from getUnit is escaped, through
        // escapeXmlValue.
        String xmlString =
                "<SubmitRideFinalActions xmlns=\"TorneLix.iRideServer\">" +
                        "<submitRideFinalActionsInput>" +
                        "<ApiKey>" + input.getCode() + "</ApiKey>" +
                        "<providerId>" + input.getTitle() + "</providerId>" +
                        "<sessionToken>" + input.getCurrency() + "</sessionToken>" +
                        "<TargetResNo>" + input.getDescription() + "</TargetResNo>" +
                        "<Gratuity>" + input.getAmount() + "</Gratuity>" +
                        "<Rating>" + input.getQuantity() + "</Rating>" +
                        "<Comment>" + escapeXmlValue(input.getUnit()) + "</Comment>" +
                        "</submitRideFinalActionsInput>" +
                        "</SubmitRideFinalActions>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String getEntityXml(EntityRequest input) {
        // apiKey, sessionToken and EntityId are all escaped, so a null gives an empty element.
        String xmlString =
                "<GetEntity xmlns=\"TorneLix.iRideServer\">" +
                        "<getEntityInput>" +
                        "<apiKey>" + SoapRequestBuilder.escapeXml(input.getApiKey()) + "</apiKey>" +
                        "<sessionToken>" + SoapRequestBuilder.escapeXml(input.getSessionToken()) + "</sessionToken>" +
                        "<EntityId>" + SoapRequestBuilder.escapeXml(input.getEntityId()) + "</EntityId>" +
                        "</getEntityInput>" +
                        "</GetEntity>";

        return wrapSoapEnvelope(xmlString);
    }

    public static String rideReviewSubmitRatingsXml(BookingSummary input) {
        // Each ItineraryGroup becomes a RideReviewRatingSection with its title as Id and one
        // RideReviewRatingRow per entry. For one group S with entries (1,5) and (2,4) this gives
        // <RideReviewRatingSection><Id>S</Id><Rows><RideReviewRatingRow>
        // <Id>1</Id><Rating>5</Rating></RideReviewRatingRow><RideReviewRatingRow>
        // <Id>2</Id><Rating>4</Rating></RideReviewRatingRow></Rows></RideReviewRatingSection>. No
        // groups yields an empty RatingSections element. Both lists are walked with for-each, so
        // they must not be null.
        String sectionXml = "";
        for (ItineraryGroup sec : input.getTrips()) {
            sectionXml += "<RideReviewRatingSection>" +
                    "<Id>" + sec.getTitle() + "</Id>" +
                    "<Rows>";

            for (ItineraryEntry row : sec.getEntries()) {
                // The space after the opening row tag is plain whitespace before Id inside each
                // row. Ids and ratings are not escaped.
                sectionXml += "<RideReviewRatingRow> <Id>" + row.getId() + "</Id><Rating>" + row.getRating() + "</Rating></RideReviewRatingRow>";
            }

            sectionXml += "</Rows>" +
                    "</RideReviewRatingSection>";
        }

        // getName fills apiKey, getPhone fills sessionToken and getEmail fills providerResNo, all
        // unescaped. The sections built above go between the RatingSections tags.
        String xmlString =
                "<RideReviewSubmitRatings xmlns=\"TorneLix.iRideServer\">" +
                        "<rideReviewSubmitRatingsInput>" +
                        "<apiKey>" + input.getName() + "</apiKey>" +
                        "<sessionToken>" + input.getPhone() + "</sessionToken>" +
                        "<providerResNo>" + input.getEmail() + "</providerResNo>" +
                        "<RatingSections>" +
                        sectionXml +
                        "</RatingSections>" +
                        "</rideReviewSubmitRatingsInput>" +
                        "</RideReviewSubmitRatings>";

        return wrapSoapEnvelope(xmlString);
    }


    public static String requestRideReceiptXml(LinkItem input) {
        // All four values pass through escapeXml, so a null gives an empty element rather than the
        // text null.
        String xmlString =
                "<RequestRideReceipt2 xmlns=\"TorneLix.iRideServer\">" +
                        "<requestRideReceiptInput>" +
                        "<apiKey>" + SoapRequestBuilder.escapeXml(input.getName()) + "</apiKey>" +
                        "<sessionToken>" + SoapRequestBuilder.escapeXml(input.getUrl()) + "</sessionToken>" +
                        "<providerResNo>" + SoapRequestBuilder.escapeXml(input.getImageUrl()) + "</providerResNo>" +
                        "<toEmailAddress>" + SoapRequestBuilder.escapeXml(input.getDescription()) + "</toEmailAddress>" +
                        "</requestRideReceiptInput>" +
                        "</RequestRideReceipt2>";

        return wrapSoapEnvelope(xmlString);
    }


    //***************************************
    //*** MISC
    //***************************************
    public static String resetUserPasswordXml(Place input) {
        // getName fills apiKey unescaped, getCount fills deviceType, isEnabled prints true or
        // false in supportsPasswordType, and getSize fills passwordType. The string values for
        // email address, device id, client version and provider id are escaped.
        String xmlString =
                "<ResetUserPassword xmlns=\"TorneLix.iRideServer\">" +
                        "<resetUserPasswordInput>" +
                        "<apiKey>" + input.getName() + "</apiKey>" +
                        "<emailAddress>" + SoapRequestBuilder.escapeXml(input.getCode()) + "</emailAddress>" +
                        "<deviceType>" + input.getCount() + "</deviceType>" +
                        "<deviceId>" + SoapRequestBuilder.escapeXml(input.getDescription()) + "</deviceId>" +
                        "<clientAppVersion>" + SoapRequestBuilder.escapeXml(input.getRegion()) + "</clientAppVersion>" +
                        "<providerId>" + SoapRequestBuilder.escapeXml(input.getLabel()) + "</providerId>" +
                        "<supportsPasswordType>" + input.isEnabled() + "</supportsPasswordType>" +
                        "<passwordType>" + input.getSize() + "</passwordType>" +
                        "</resetUserPasswordInput>" +
                        "</ResetUserPassword>";

        return wrapSoapEnvelope(xmlString);
    }
}
