/*
 * Holds a street name, a town name and an integer index, each stored and returned unchanged. The
 * strings start null and stopIndex starts at 0, with no check on duplicate or negative indexes.
 */
package app.ride.model;

public class Waypoint {
    private String streetName;
    private String townName;
    private int stopIndex;

    public String getStreetName() {
        return streetName;
    }

    public int getStopIndex() {
        return stopIndex;
    }

    public String getTownName() {
        return townName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public void setStopIndex(int stopIndex) {
        this.stopIndex = stopIndex;
    }

    public void setTownName(String townName) {
        this.townName = townName;
    }
}
