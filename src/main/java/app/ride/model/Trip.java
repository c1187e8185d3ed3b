package app.ride.model;

/**
 * Input of UserLoginAsNewUserCheckProfile2: tripId is the api key, remarks and vehicleModel the
 * first and last name, brand the e-mail address, tripName the password, color and licensePlate the
 * two phone numbers, sequence the device type, startCity the device id, endCity the app version,
 * category the default provider id, fuelType the activation code, seats the password type,
 * imageUrl the account number and zone the first payment method.
 */
public class Trip {

    private String tripId;
    private String remarks;
    private String vehicleModel;
    private String brand;
    private String tripName;
    private String color;
    private String licensePlate;
    private int sequence;
    private String startCity;
    private String endCity;
    private String category;
    private String fuelType;
    private int seats;
    private String imageUrl;
    private boolean active;
    private PageLayout zone;

    public String getTripId() {
        return tripId;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }

    public String getBrand() {
        return brand;
    }

    public String getTripName() {
        return tripName;
    }

    public String getColor() {
        return color;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public int getSequence() {
        return sequence;
    }

    public String getStartCity() {
        return startCity;
    }

    public String getEndCity() {
        return endCity;
    }

    public String getCategory() {
        return category;
    }

    public String getFuelType() {
        return fuelType;
    }

    public int getSeats() {
        return seats;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isActive() {
        return active;
    }

    public PageLayout getZone() {
        return zone;
    }

    public void setTripId(String s) {
        tripId = s;
    }

    public void setRemarks(String s) {
        remarks = s;
    }

    public void setVehicleModel(String s) {
        vehicleModel = s;
    }

    public void setBrand(String s) {
        brand = s;
    }

    public void setTripName(String s) {
        tripName = s;
    }

    public void setColor(String s) {
        color = s;
    }

    public void setSequence(int i) {
        sequence = i;
    }

    public void setStartCity(String s) {
        startCity = s;
    }

    public void setEndCity(String s) {
        endCity = s;
    }

    public void setCategory(String s) {
        category = s;
    }

    public void setFuelType(String s) {
        fuelType = s;
    }

    public void setSeats(int i) {
        seats = i;
    }

    public void setImageUrl(String s) {
        imageUrl = s;
    }

    public void setZone(PageLayout p) {
        zone = p;
    }
}
