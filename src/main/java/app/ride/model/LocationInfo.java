/*
 * Named location with an address string, a type string and a GeoPoint coordinate. All four fields
 * start null and are filled only through the setters, which store each value as given.
 */
package app.ride.model;

public class LocationInfo {

    private String name;
    private String address;
    private GeoPoint coordinate;
    private String type;

    public String getName() {
        return name;
    }

    public GeoPoint getCoordinate() {
        return coordinate;
    }

    public String getAddress() {
        return address;
    }

    public String getType() {
        return type;
    }


    public void setName(String s) {
        name = s;
    }

    public void setCoordinate(GeoPoint geoPoint) {
        coordinate = geoPoint;
    }

    public void setAddress(String a) {
        address = a;
    }

    public void setType(String t) {
        type = t;
    }
}
