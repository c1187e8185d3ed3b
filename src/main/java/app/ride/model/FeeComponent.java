/*
 * Response wrapper that keeps two Destination lists, fees and selected vehicles, each stored by
 * the reference it was given.
 */
package app.ride.model;

import java.util.List;

public class FeeComponent extends ApiResponse {

    private List<Destination> fees;
    private List<Destination> selectedVehicles;

    public List<Destination> getFees() {
        return fees;
    }

    public void setFees(List<Destination> f) {
        fees = f;
    }

    public void setSelectedVehicles(List<Destination> d) {
        selectedVehicles = d;
    }
}
