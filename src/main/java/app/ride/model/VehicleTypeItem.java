package app.ride.model;

/**
 * One vehicle type asked for in GetRateMultipleVehicleTypes: selected is the provider name and
 * description the vehicle type.
 */
public class VehicleTypeItem {

    private String selected;
    private String description;

    public String getSelected() {
        return selected;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Does nothing; the booking name passed in is not kept.
     */
    public void skipString(String s) {
    }

    public void setSelected(String s) {
        selected = s;
    }

    public void setDescription(String s) {
        description = s;
    }
}
