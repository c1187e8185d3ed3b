/*
 * Holds one vehicle's descriptive attributes, with a getter for each field and a setter for every
 * field except wheelchairAccessible. Strings start null and ageYears and seatCount start at 0;
 * setters store values unchanged, with no trimming or range check.
 */
package app.ride.model;

public class Vehicle {
    private String licensePlate;
    private String category;
    private String fuelType;
    private String model;
    private String make;
    private String colour;
    private String bodyType;
    private int ageYears;
    private int seatCount;

    /**
     * Starts true and has no setter in this class, so a Vehicle fresh from the constructor reports
     * true, and no method here can change that.
     */
    private boolean wheelchairAccessible = true;

    public String getLicensePlate() {
        return licensePlate;
    }

    public String getFuelType() {
        return fuelType;
    }

    public String getCategory() {
        return category;
    }

    public String getColour() {
        return colour;
    }

    public int getSeatCount() {
        return seatCount;
    }

    public String getMake() {
        return make;
    }

    public int getAgeYears() {
        return ageYears;
    }

    public String getBodyType() {
        return bodyType;
    }

    public String getModel() {
        return model;
    }

    public boolean getWheelchairAccessible() {
        return wheelchairAccessible;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public void setFuelType(String fuelType) {
        this.fuelType = fuelType;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    public void setSeatCount(int seatCount) {
        this.seatCount = seatCount;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public void setAgeYears(int ageYears) {
        this.ageYears = ageYears;
    }

    public void setBodyType(String bodyType) {
        this.bodyType = bodyType;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
