package app.ride.model;

/**
 * Input of GetRideFinalActions: the api key, the session token and the reservation number.
 */
public class RideDetailsRequest extends RideRequest {
}
