/*
 * Response wrapper carrying a list of location records, stored and returned as the same list
 * reference.
 */
package app.ride.model;

import java.util.List;

public class LocationListComponent extends ApiResponse {

  public LocationListComponent() {}

  private List<LocationRecord> locations;

    public List<LocationRecord> getLocations() {
        return locations;
    }

    public void setLocations(List<LocationRecord> s) {
        locations = s;
    }
}
