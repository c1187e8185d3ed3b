package app.ride.model;

/**
 * The provider's action button on a ride's details: shown when visible is 1 and a link is set,
 * with text as its label when not empty.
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
