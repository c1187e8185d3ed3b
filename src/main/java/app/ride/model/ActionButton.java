package app.ride.model;

/**
 * A provider-defined button on the ride details screen: shown when visible is 1 and link is set;
 * text replaces the button's label when not empty.
 */
public class ActionButton {

    private int visible;
    private String link;
    private String text;

    public int getVisible() {
        return visible;
    }

    public String getLink() {
        return link;
    }

    public String getText() {
        return text;
    }
}
