package app.ride.model;

/**
 * Reply of GetUpcomingRideDetail: title is the reservation number of the next ride, options its
 * details and count the number of active rides.
 */
public class Summary extends ApiResponse {

    private String title;
    private int count;
    private Pricing options;

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public Pricing getOptions() {
        return options;
    }
}
