package app.ride.model;

/**
 * Input of GetAirportsList: the api key and the session token.
 */
public class LocationRequest2 extends SessionRequest {
}
