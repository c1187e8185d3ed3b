package app.ride.model;

import java.util.List;

/**
 * One row of the final actions screen. displayType 0 to 3 is a text row, 4 a row of gratuity
 * options; styles are applied to the caption and value texts when not empty.
 */
public class Itinerary {

    private String code;
    private String caption;
    private String captionStyle;
    private int displayType;
    private String value;
    private String valueStyle;
    private List<Fare> options;

    public String getCode() {
        return code;
    }

    public String getCaption() {
        return caption;
    }

    public String getCaptionStyle() {
        return captionStyle;
    }

    public int getDisplayType() {
        return displayType;
    }

    public String getValue() {
        return value;
    }

    public String getValueStyle() {
        return valueStyle;
    }

    public List<Fare> getOptions() {
        return options;
    }
}
