package app.ride.model;

/**
 * The rating given to one review item; rating starts at 0.
 */
public class ItineraryEntry {

    private String id;
    private int rating;

    public String getId() {
        return id;
    }

    public int getRating() {
        return rating;
    }

    public void setItemId(String s) {
        id = s;
    }

    public void setRating(int i) {
        rating = i;
    }
}
