package app.ride.model;

/**
 * Input of GetAirlinesList: the api key and the session token.
 */
public class PinRequest extends SessionRequest {
}
