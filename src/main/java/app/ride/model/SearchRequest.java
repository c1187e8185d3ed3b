package app.ride.model;

/**
 * Input of GetUserRecentLocations: the api key and the session token.
 */
public class SearchRequest extends SessionRequest {
}
