package app.ride.model;

/**
 * Input of GWPlaceAutocomplete: name is the api key, code the session token, type the text typed
 * so far, location and index the point and radius in meters the results lean to, and note the
 * Places key.
 */
public class Waypoint2 {

    public String name;
    public String code;
    public String type;
    public GeoPoint location;
    public int index;
    public String note;
}
