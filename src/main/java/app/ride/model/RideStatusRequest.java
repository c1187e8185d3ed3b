package app.ride.model;

/**
 * Input of GetActiveRideStatus: the api key, the session token and the reservation number.
 */
public class RideStatusRequest extends RideRequest {
}
