package app.ride.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The details of a ride as BookRide, ChangeRide and GetRate send them, named like their elements.
 * The pickup time, both ends and the two lists must be set before a request is built. Serializable,
 * since ServiceOption holds it.
 */
public class Reservation implements Serializable {

    private Date pickupDateTime;
    private String vehicleTypeRequested;
    private LocationRecord pickup;
    private LocationRecord dropoff;
    private List<LocationRecord> locations;
    private List<ExtraItem> extraFields;
    private boolean meetGreetRequested;
    private int pricingMethod;
    private int rideTypeRequested;
    private int hourlyRideMinutesRequested;
    private int numberOfPassengers;
    private int paymentMethod;
    private String passengerFirstName;
    private String passengerLastName;
    private String creditCardNo;
    private String creditCardHolderName;
    private int creditCardExpMonth;
    private int creditCardExpYear;
    private String creditCardSecurityCode;
    private int creditCardType;
    private String creditCardPostalCode;
    private String userComments;
    private int authorizedWaitMinutes;
    private boolean authorizedWait;
    private String preferredVehicleNo;
    private int selectedPassengerMode;
    private String selectedPassengerProfileId;
    private int routeEstimateDistanceMeters;
    private int routeEstimateDurationSeconds;
    private boolean shuttleShareRide;
    private int numberOfAdults;
    private int numberOfChildren;
    private int numberOfBags;
    private String providerId;
    private String providerName;
    private int showHourlyRate;

    public Date getPickupDateTime() {
        return pickupDateTime;
    }

    public String getVehicleTypeRequested() {
        return vehicleTypeRequested;
    }

    public LocationRecord getPickup() {
        return pickup;
    }

    public LocationRecord getDropoff() {
        return dropoff;
    }

    public List<LocationRecord> getLocations() {
        return locations;
    }

    public List<ExtraItem> getExtraFields() {
        return extraFields;
    }

    public boolean isMeetGreetRequested() {
        return meetGreetRequested;
    }

    public int getPricingMethod() {
        return pricingMethod;
    }

    public int getRideTypeRequested() {
        return rideTypeRequested;
    }

    public int getHourlyRideMinutesRequested() {
        return hourlyRideMinutesRequested;
    }

    public int getNumberOfPassengers() {
        return numberOfPassengers;
    }

    public int getPaymentMethod() {
        return paymentMethod;
    }

    public String getPassengerFirstName() {
        return passengerFirstName;
    }

    public String getPassengerLastName() {
        return passengerLastName;
    }

    public String getCreditCardNo() {
        return creditCardNo;
    }

    public String getCreditCardHolderName() {
        return creditCardHolderName;
    }

    public int getCreditCardExpMonth() {
        return creditCardExpMonth;
    }

    public int getCreditCardExpYear() {
        return creditCardExpYear;
    }

    public String getCreditCardSecurityCode() {
        return creditCardSecurityCode;
    }

    public int getCreditCardType() {
        return creditCardType;
    }

    public String getCreditCardPostalCode() {
        return creditCardPostalCode;
    }

    public String getUserComments() {
        return userComments;
    }

    public int getAuthorizedWaitMinutes() {
        return authorizedWaitMinutes;
    }

    public boolean getAuthorizedWait() {
        return authorizedWait;
    }

    public String getPreferredVehicleNo() {
        return preferredVehicleNo;
    }

    public int getSelectedPassengerMode() {
        return selectedPassengerMode;
    }

    public String getSelectedPassengerProfileId() {
        return selectedPassengerProfileId;
    }

    public int getRouteEstimateDistanceMeters() {
        return routeEstimateDistanceMeters;
    }

    public int getRouteEstimateDurationSeconds() {
        return routeEstimateDurationSeconds;
    }

    public boolean isShuttleShareRide() {
        return shuttleShareRide;
    }

    public int getNumberOfAdults() {
        return numberOfAdults;
    }

    public int getNumberOfChildren() {
        return numberOfChildren;
    }

    public int getNumberOfBags() {
        return numberOfBags;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    public int getShowHourlyRate() {
        return showHourlyRate;
    }

    public void setPickupDateTime(Date pickupDateTime) {
        this.pickupDateTime = pickupDateTime;
    }

    public void setVehicleTypeRequested(String vehicleTypeRequested) {
        this.vehicleTypeRequested = vehicleTypeRequested;
    }

    public void setPickup(LocationRecord pickup) {
        this.pickup = pickup;
    }

    public void setDropoff(LocationRecord dropoff) {
        this.dropoff = dropoff;
    }

    public void setLocations(List<LocationRecord> locations) {
        this.locations = locations;
    }

    public void setExtraFields(List<ExtraItem> extraFields) {
        this.extraFields = extraFields;
    }

    public void setPricingMethod(int pricingMethod) {
        this.pricingMethod = pricingMethod;
    }

    public void setRideTypeRequested(int rideTypeRequested) {
        this.rideTypeRequested = rideTypeRequested;
    }

    public void setHourlyRideMinutesRequested(int hourlyRideMinutesRequested) {
        this.hourlyRideMinutesRequested = hourlyRideMinutesRequested;
    }

    public void setNumberOfPassengers(int numberOfPassengers) {
        this.numberOfPassengers = numberOfPassengers;
    }

    public void setPaymentMethod(int paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setPassengerFirstName(String passengerFirstName) {
        this.passengerFirstName = passengerFirstName;
    }

    public void setPassengerLastName(String passengerLastName) {
        this.passengerLastName = passengerLastName;
    }

    public void setCreditCardNo(String creditCardNo) {
        this.creditCardNo = creditCardNo;
    }

    public void setCreditCardHolderName(String creditCardHolderName) {
        this.creditCardHolderName = creditCardHolderName;
    }

    public void setCreditCardExpMonth(int creditCardExpMonth) {
        this.creditCardExpMonth = creditCardExpMonth;
    }

    public void setCreditCardExpYear(int creditCardExpYear) {
        this.creditCardExpYear = creditCardExpYear;
    }

    public void setCreditCardSecurityCode(String creditCardSecurityCode) {
        this.creditCardSecurityCode = creditCardSecurityCode;
    }

    public void setCreditCardType(int creditCardType) {
        this.creditCardType = creditCardType;
    }

    public void setCreditCardPostalCode(String creditCardPostalCode) {
        this.creditCardPostalCode = creditCardPostalCode;
    }

    public void setUserComments(String userComments) {
        this.userComments = userComments;
    }

    public void setAuthorizedWaitMinutes(int authorizedWaitMinutes) {
        this.authorizedWaitMinutes = authorizedWaitMinutes;
    }

    public void setAuthorizedWait(boolean authorizedWait) {
        this.authorizedWait = authorizedWait;
    }

    public void setPreferredVehicleNo(String preferredVehicleNo) {
        this.preferredVehicleNo = preferredVehicleNo;
    }

    public void setSelectedPassengerMode(int selectedPassengerMode) {
        this.selectedPassengerMode = selectedPassengerMode;
    }

    public void setSelectedPassengerProfileId(String selectedPassengerProfileId) {
        this.selectedPassengerProfileId = selectedPassengerProfileId;
    }

    public void setRouteEstimateDistanceMeters(int routeEstimateDistanceMeters) {
        this.routeEstimateDistanceMeters = routeEstimateDistanceMeters;
    }

    public void setRouteEstimateDurationSeconds(int routeEstimateDurationSeconds) {
        this.routeEstimateDurationSeconds = routeEstimateDurationSeconds;
    }

    public void setShuttleShareRide(boolean shuttleShareRide) {
        this.shuttleShareRide = shuttleShareRide;
    }

    public void setNumberOfAdults(int numberOfAdults) {
        this.numberOfAdults = numberOfAdults;
    }

    public void setNumberOfChildren(int numberOfChildren) {
        this.numberOfChildren = numberOfChildren;
    }

    public void setNumberOfBags(int numberOfBags) {
        this.numberOfBags = numberOfBags;
    }
}
