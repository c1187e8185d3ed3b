/*
 * Response wrapper that carries a list of alternate location records on top of the ApiResponse
 * base type; the list is set and read as a whole.
 */
package app.ride.model;

import java.util.List;

public class AlternateLocationsComponent extends ApiResponse {

  public AlternateLocationsComponent() {}

    private List<LocationRecord> alternateLocations;

    public List<LocationRecord> getAlternateLocations() {
        return alternateLocations;
    }

    public void setAlternateLocations(List<LocationRecord> l) {alternateLocations = l;}
}
