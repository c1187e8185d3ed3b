package app.ride.model;

/**
 * One question of the ride review.
 */
public class ReviewItem {

    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
