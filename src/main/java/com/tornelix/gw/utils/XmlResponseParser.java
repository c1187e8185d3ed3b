package com.tornelix.gw.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import app.ride.model.AccountInfo;
import app.ride.model.AlternateLocationsComponent;
import app.ride.model.ApiResponse;
import app.ride.model.BookingDetails;
import app.ride.model.BookingHolder;
import app.ride.model.ChargeResponse;
import app.ride.model.ChargesComponent;
import app.ride.model.Customer;
import app.ride.model.EntryList;
import app.ride.model.ExtraComponent;
import app.ride.model.FareOption;
import app.ride.model.FeeComponent;
import app.ride.model.FlightDetails;
import app.ride.model.LegComponent;
import app.ride.model.LineItem;
import app.ride.model.LocationListComponent;
import app.ride.model.OptionComponent;
import app.ride.model.PricingHolder;
import app.ride.model.ProductComponent;
import app.ride.model.RateComponent;
import app.ride.model.ResultList;
import app.ride.model.Schedule;
import app.ride.model.ServiceOptions;
import app.ride.model.Summary;
import app.ride.model.SupplementComponent;
import app.ride.model.Trip3;

/**
 * Reads a backend reply into the ApiResponse subclass that the callers of its operation cast to.
 * Each child element of the result element fills the field of the same name (nested objects and
 * lists alike); the reply is never null: a failed exchange or an unreadable reply gives status -1.
 */
public class XmlResponseParser {

    private static final XmlResponseParser instance = new XmlResponseParser();

    private static final Map<String, Class<? extends ApiResponse>> resultTypes = new HashMap<>();

    static {
        resultTypes.put("GetSessionProviderInfoForTokenResult", BookingHolder.class);
        for (String login : new String[]{"UserLoginWithEmailAddressCheckProfile2Result",
                "UserLoginWithEmailAddressProfileChoiceResult", "UserLoginWithDeviceIdCheckProfileResult",
                "UserLoginWithDeviceIdCheckProfile2Result", "UserLoginAsNewUserCheckProfile2Result",
                "UserLoginAsNewUserProfileChoiceResult"}) {
            resultTypes.put(login, ServiceOptions.class);
        }
        resultTypes.put("GetUserInfo2Result", LegComponent.class);
        resultTypes.put("GetRegistrationRequirementsResult", AccountInfo.class);
        resultTypes.put("GetEntityResult", ProductComponent.class);
        resultTypes.put("GetAirlinesListResult", OptionComponent.class);
        resultTypes.put("GetAirportsListResult", ExtraComponent.class);
        resultTypes.put("GetMeetPointsListResult", SupplementComponent.class);
        resultTypes.put("GetRateResult", LineItem.class);
        resultTypes.put("GetRateMultipleVehicleTypesResult", ChargeResponse.class);
        resultTypes.put("GetRidesListResult", EntryList.class);
        resultTypes.put("GetActiveRideStatusResult", Trip3.class);
        resultTypes.put("GetUpcomingRideDetailResult", Summary.class);
        resultTypes.put("GetUserPaymentMethodsAllResult", RateComponent.class);
        resultTypes.put("GetUserRideFieldPickList2Result", ChargesComponent.class);
        resultTypes.put("GetVehiclesNearLocationResult", FeeComponent.class);
        resultTypes.put("GetLinkedProfileDetailResult", BookingDetails.class);
        resultTypes.put("GetRideFinalActionsResult", FlightDetails.class);
        resultTypes.put("GWPlaceAutocompleteResult", ResultList.class);
        resultTypes.put("GetRideDetailsResult", PricingHolder.class);
        resultTypes.put("BookRideResult", Customer.class);
        resultTypes.put("ChangeRideResult", Schedule.class);
        resultTypes.put("CancelRideResult", FareOption.class);
        resultTypes.put("GetUserLocationsAllResult", LocationListComponent.class);
        resultTypes.put("GetUserRecentLocationsResult", AlternateLocationsComponent.class);
    }

    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    public static XmlResponseParser getInstance() {
        return instance;
    }

    /**
     * @param reply         the backend's reply, null when it could not be reached
     * @param resultElement the result element's name; for a "...Response" wrapper its result child
     *                      is read
     */
    public ApiResponse parseResponse(String reply, String resultElement) {
        Element result = null;
        String resultKey = resultElement.endsWith("Response")
                ? resultElement.substring(0, resultElement.length() - "Response".length()) + "Result" : resultElement;
        String failure = "The server could not be reached.";
        if (reply != null) {
            failure = "The server's answer could not be read.";
            try {
                // A SOAP message has no document type declaration. An answer with one is not
                // read, so none of its entities is resolved.
                if (reply.contains("<!DOCTYPE")) throw new IllegalArgumentException("document type declared");
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Document doc = factory.newDocumentBuilder()
                        .parse(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
                result = firstElement(doc.getElementsByTagNameNS("*", resultElement));
                if (result != null && !resultKey.equals(resultElement)) {
                    result = firstElement(result.getElementsByTagNameNS("*", resultKey));
                }
            } catch (Exception e) {
                AppUtils.logError(e);
            }
        }
        Class<? extends ApiResponse> type = resultTypes.containsKey(resultKey) ? resultTypes.get(resultKey) : ApiResponse.class;
        if (result != null) {
            try {
                return gson.fromJson(toJson(result, type), type);
            } catch (Exception e) {
                AppUtils.logError(e);
            }
        }
        JsonObject failed = new JsonObject();
        failed.addProperty("statusCode", -1);
        failed.addProperty("message", failure);
        return gson.fromJson(failed, type);
    }

    private static Element firstElement(NodeList list) {
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    /** The element as JSON shaped after the given type, for Gson to fill the object with. */
    private static JsonElement toJson(Element element, Type type) {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (Collection.class.isAssignableFrom(raw)) {
            Type itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
            JsonArray array = new JsonArray();
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) array.add(toJson((Element) n, itemType));
            }
            return array;
        }
        if (raw.isPrimitive() || raw.isEnum() || raw.getName().startsWith("java.")) {
            return new JsonPrimitive(element.getTextContent());
        }
        JsonObject object = new JsonObject();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Field field = findField(raw, n.getLocalName());
            if (field != null) object.add(field.getName(), toJson((Element) n, field.getGenericType()));
        }
        return object;
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) return f;
            }
        }
        return null;
    }
}
