package app.ride.model;

/**
 * Input of CancelRide: the api key, the session token and the reservation number.
 */
public class CancelRequest extends RideRequest {
}
