/*
 * Holds a trip's driver name, pickup and drop-off places, flight number, vehicle details, payment
 * type, duration and seat count as fields with plain getters and setters. Every setter except
 * setLicensePlate stores its argument unchanged. paymentType has a getter but no setter here, so
 * it reads null on a Trip2 built by this class.
 */
package app.ride.model;

public class Trip2 {

    private String driverName;
    private String dropoffCity;
    private String dropoffName;
    private String pickupCity;
    private String dropoffAddress;
    private int tripDuration;
    private String flightNumber;
    private String licensePlate;
    private String pickupLandmark;
    private String paymentType;
    /**
     * seatCount and tripDuration accept any int; nothing here rejects zero or negative values.
     */
    private int seatCount;
    private String vehicleColor;

    public String getDriverName() {
        return driverName;
    }

    public String getDropoffCity() {
        return dropoffCity;
    }

    public String getDropoffName() {
        return dropoffName;
    }

    public String getPickupCity() {
        return pickupCity;
    }

    public String getDropoffAddress() {
        return dropoffAddress;
    }

    public int getTripDuration() {
        return tripDuration;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public String getPickupLandmark() {
        return pickupLandmark;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public int getSeatCount() {
        return seatCount;
    }

    public String getVehicleColor() {
        return vehicleColor;
    }

    public void setDriverName(String name) {
        this.driverName = name;
    }

    public void setDropoffCity(String dropoffCity) {
        this.dropoffCity = dropoffCity;
    }

    public void setDropoffName(String fullName) {
        this.dropoffName = fullName;
    }

    public void setPickupCity(String pickupCity) {
        this.pickupCity = pickupCity;
    }

    public void setDropoffAddress(String address) {
        this.dropoffAddress = address;
    }

    public void setTripDuration(int tripDuration) {
        this.tripDuration = tripDuration;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    /**
     * Trims surrounding whitespace before storing, so "  KX 42 " becomes "KX 42" while internal
     * spaces stay. A null argument throws NullPointerException from trim(), where the other
     * setters would store null.
     */
    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate.trim();
    }

    public void setPickupLandmark(String landmark) {
        this.pickupLandmark = landmark;
    }

    public void setSeatCount(int seatCount) {
        this.seatCount = seatCount;
    }

    public void setVehicleColor(String color) {
        this.vehicleColor = color;
    }
}
