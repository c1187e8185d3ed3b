package app.ride.model;

/**
 * Input of GetRidesList: title is the api key, message the session token, level the list type
 * (0 active, 1 past) and action the date filter.
 */
public class Alert {

    private String title;
    private String message;
    private int level;
    private Segment action;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getLevel() {
        return level;
    }

    public Segment getAction() {
        return action;
    }

    public void setTitle(String s) {
        title = s;
    }

    public void setMessage(String s) {
        message = s;
    }

    public void setLevel(int i) {
        level = i;
    }

    public void setAction(Segment s) {
        action = s;
    }
}
