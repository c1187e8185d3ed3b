package app.ride.model;

import com.tornelix.gw.utils.SoapRequestBuilder;

import java.util.ArrayList;

/**
 * Input of GetRateMultipleVehicleTypes: the api key, the session token, the ride and the vehicle
 * types to rate.
 */
public class RateRequest {

    public String apiKey;
    public String sessionId;
    public Reservation booking;
    private ArrayList<VehicleTypeItem> vehicleTypes = new ArrayList<VehicleTypeItem>();

    public String getApiKey() {
        return apiKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Reservation getBooking() {
        return booking;
    }

    public void setVehicleTypes(ArrayList<VehicleTypeItem> items) {
        vehicleTypes = items;
    }

    /**
     * The vehicleTypes element, one VehicleTypeItem element per vehicle type, in list order.
     */
    public String toXml() {
        String xml = "";
        for (VehicleTypeItem item : vehicleTypes) {
            xml += "<VehicleTypeItem>" +
                    "<providerName>" + SoapRequestBuilder.escapeXml(item.getSelected()) + "</providerName>" +
                    "<vehicleType>" + SoapRequestBuilder.escapeXml(item.getDescription()) + "</vehicleType>" +
                    "</VehicleTypeItem>";
        }
        return "<vehicleTypes>" + xml + "</vehicleTypes>";
    }
}
