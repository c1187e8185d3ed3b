/*
 * Plain Serializable holder for a driver's identity, vehicle and activity figures, filled through
 * setters and read through getters with no checks. Every field is a String, int or boolean, so
 * default Java serialization can write a Driver as is. available starts false and the counts start
 * at 0.
 */
package app.ride.model;

import java.io.Serializable;

public class Driver implements Serializable {
    private String firstName;
    private String licenseNumber;
    private int yearsExperience;
    private String mobileNumber;
    private String vehiclePlate;
    private String vehicleModel;
    private int tripCount;
    private boolean available;
    private int ratingCount;
    private String driverId;
    /**
     * Payment method types the field applies to, e.g. "1,3"; null when it applies to every type.
     */
    private String totals;

    public String getFirstName() {
        return firstName;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public int getYearsExperience() {
        return yearsExperience;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getVehiclePlate() {
        return vehiclePlate;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }

    public int getTripCount() {
        return tripCount;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public String getDriverId() {
        return driverId;
    }

    public boolean getAvailable() {
        return available;
    }

    public void setShiftHint(int shiftHint) {
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLicenseNumber(String licenseNumber) {
        this.licenseNumber = licenseNumber;
    }

    public void setYearsExperience(int yearsExperience) {
        this.yearsExperience = yearsExperience;
    }

    public void setAgeHint(int ageHint) {
    }

    /**
     * These setters take parameter names that differ from the fields, but each still writes only
     * its one field, unchanged.
     */
    public void setMobileNumber(String contact) {
        this.mobileNumber = contact;
    }

    public void setVehiclePlate(String vpl) {
        this.vehiclePlate = vpl;
    }

    public void setVehicleModel(String vModel) {
        this.vehicleModel = vModel;
    }

    public void setTripCount(int tripsCompleted) {
        this.tripCount = tripsCompleted;
    }

    public void setRatingCount(int ratingsGiven) {
        this.ratingCount = ratingsGiven;
    }

    public void setAvailable(boolean active) {
        this.available = active;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    /**
     * Nothing in this class writes totals, so a Driver created here returns null, which by the
     * field's own rule reads as applying to every type.
     */
    public String getTotals() {
        return totals;
    }
}
