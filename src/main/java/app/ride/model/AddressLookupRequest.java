package app.ride.model;

/**
 * Input of DeleteUserLocation2: the label of the saved location to delete.
 */
public class AddressLookupRequest extends SessionRequest {

    private String locationLabel;

    public String getLocationLabel() {
        return locationLabel;
    }

    public void setLocationLabel(String locationLabel) {
        this.locationLabel = locationLabel;
    }
}
