package app.ride.model;

import java.util.List;

/**
 * Reply of GetRideFinalActions: the texts of the screen, its gratuity rows and its rating rows.
 */
public class FlightDetails extends ApiResponse {

    private String title;
    private String currencySymbol;
    private String submitButtonText;
    private String submitButtonStyle;
    private String popupTitle;
    private String popupCaption;
    private List<Itinerary> gratuityItems;
    private List<PassengerInfo> ratingItems;

    public String getTitle() {
        return title;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getSubmitButtonText() {
        return submitButtonText;
    }

    public String getSubmitButtonStyle() {
        return submitButtonStyle;
    }

    public String getPopupTitle() {
        return popupTitle;
    }

    public String getPopupCaption() {
        return popupCaption;
    }

    public List<Itinerary> getGratuityItems() {
        return gratuityItems;
    }

    public List<PassengerInfo> getRatingItems() {
        return ratingItems;
    }
}
