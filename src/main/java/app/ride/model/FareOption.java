package app.ride.model;

/**
 * Reply of CancelRide: the code of rate is the reservation number and label the cancel
 * confirmation number, empty when the cancellation is not final yet.
 */
public class FareOption extends ApiResponse {

    private Record rate;
    private String label;

    public Record getRate() {
        return rate;
    }

    public String getLabel() {
        return label;
    }
}
