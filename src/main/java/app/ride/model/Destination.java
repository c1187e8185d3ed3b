package app.ride.model;

/**
 * A vehicle near the user: phone holds its vehicle type code, distance the ETA in minutes and
 * label the ETA text.
 */
public class Destination {

    public double distance;
    public String label = "";
    private String phone;
    private String name;
    private GeoPoint location;

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public GeoPoint getLocation() {
        return location;
    }
}
