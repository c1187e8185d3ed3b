package app.ride.model;

/**
 * Reply of GetActiveRideStatus: location is where the vehicle is, columns the seconds until the
 * next poll, title the suffix of the reservation number, summary the vehicle, subtitle, origin and
 * destination the driver's name parts, airline the driver's phone, flightNumber the ETA and rows
 * the vehicle type for the map.
 */
public class Trip3 extends ApiResponse {

    private GeoPoint location;
    private int columns;
    private String title;
    private String summary;
    private boolean visible;
    private String subtitle;
    private String origin;
    private String destination;
    private boolean expanded;
    private String airline;
    private String flightNumber;
    private int rows;

    public GeoPoint getLocation() {
        return location;
    }

    public int getColumns() {
        return columns;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getOrigin() {
        return origin;
    }

    public String getDestination() {
        return destination;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public String getAirline() {
        return airline;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public int getRows() {
        return rows;
    }

    public void setColumns(int i) {
        columns = i;
    }
}
