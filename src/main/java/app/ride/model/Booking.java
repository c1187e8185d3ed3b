/*
 * Holds the mutable state of one booking together with provider-wide settings, which callers reach
 * through accessors and, for some fields, directly as public fields. The constructor seeds
 * defaults for the trip type, service name, search radius and several strings, and every other
 * field starts at its Java default. Three getters consult the static AppUtils.companyInfo. When it
 * carries a non-empty value, they overwrite the stored field before returning it, so a value
 * written through the matching setter lasts only until the next read under such a company setting.
 * Setters store what they are given without checks.
 */
package app.ride.model;

import com.tornelix.gw.structs.Survey;
import com.tornelix.gw.utils.AppUtils;
import java.util.ArrayList;
import java.util.List;

public class Booking {

    /**
     * Public trip-type fields read and written directly. The constructor gives tripTypeName and
     * tripTypeCode their point-to-point defaults, while tripTypeId stays 0 and tripTypeLabel stays
     * null until a caller assigns them.
     */
    public int tripTypeId;
    public String tripTypeLabel;
    public String tripTypeName;
    public String tripTypeCode;
    /**
     * Package-private, so classes in app.ride.model can read or replace it without going through
     * setServiceType; null until assigned.
     */
    ServiceSelection serviceType;
    private ShuttleRequest route;
    /**
     * Null after construction. setStops stores the caller's list reference, so later changes to
     * that list show through getStops.
     */
    private List<Record> stops;
    private String vehicleMake;
    private String pickupAddress;
    private String destinationAddress;
    private Survey location;
    private int priority;
    private boolean confirmed;
    private String contactName;
    /**
     * Kept apart from the stops list: setTotalStops writes it and nothing here derives it from
     * stops.size(), so the two can disagree.
     */
    private int totalStops;
    private String paymentMethod;
    private int luggageCount;
    private int capacity;
    private int rating;
    private int zoneId;
    private int tipAmount;
    private int fareAmount;
    private int waitingMinutes;
    private int discountAmount;
    private int extraCharge;
    /**
     * The constructor assigns a fixed literal here; setMapApiKey replaces it and getMapApiKey
     * returns whichever value was written last.
     */
    private String mapApiKey;
    private String serviceName;
    private GeoPoint bookingOptions;
    private boolean airportPickup;
    private boolean cashPayment;
    /**
     * Defaults to 10 in the constructor; setMaxRadius accepts any int, including 0 or a negative
     * value, without adjustment.
     */
    private int maxRadius;
    private int passengerCount;
    private String pickupTime;
    private int surgeMultiplier;
    private int sequence;
    private int etaMinutes;
    private String notes;
    private int distanceMeters;
    private int extraStops;
    private int bookingStatus;
    private String cancelReason;
    private String routeSummary;
    private String tripNote;
    private String serviceLevel;
    /**
     * Null until setLegs. The setter requires an ArrayList, while getLegs hands it back typed as
     * List.
     */
    private ArrayList<DisplayOption> legs;
    // Provider settings, sent in the provider info (GetSessionProviderInfoForToken).
    public String companyName;
    public String companyPhone;
    /**
     * No method in this class writes this field, so getAboutText returns null on a Booking fresh
     * from the constructor.
     */
    private String aboutText;
    // 0 estimated rate, 1 estimated total, 2 no prices, 3 estimated total and hourly rates
    public int priceDisplayMode;
    /**
     * Public ints with no initializer, so each reads 0 on a new Booking until a caller assigns it.
     */
    public int findACarSetting;
    public int locateMyDriverSetting;
    public int cardValidationMode;
    // 1 loads the airlines, airports and meet points from the server after login
    public int airlinesSync;
    /**
     * Each sync flag is a separate public int starting at 0, set independently of airlinesSync.
     */
    public int airportsSync;
    public int meetPointsSync;
    // 0 imperial, 1 metric
    private int distanceUnit;
    private int pricingMode;
    public int multiVehicleRates;
    public int typeOfService;
    public String defaultVehicleId;
    public int displayMode;
    public String emptyMessage;
    public int etaOffset;
    public int scheduleMode;
    public int leadMinutes;
    private int generalNotesMode;
    public String pointToPointLabel;
    public String pointToPointSummary;
    public String couponText;
    /**
     * flightLookupId through hideExtras have getters but no setters here, as do distanceUnit,
     * pricingMode, generalNotesMode and actionButton. Each therefore reads null or 0 on a Booking
     * fresh from the constructor.
     */
    private String flightLookupId;
    private String authorizedWaitLabel;
    private int authorizedWaitInputType;
    private String infoText;
    private int passengerMode;
    private int hideExtras;
    private ActionButton actionButton;
    /**
     * Public lists with no initializer: both are null on a new Booking and nothing in this class
     * creates them, so readers must allow for null.
     */
    public ArrayList<DisplayOption> cardTypes;
    public ArrayList<Driver> providerRideFields;
    public String accountName;
    private int accountType;

    /**
     * Fields not assigned here keep Java defaults: pickupTime, vehicleMake, pickupAddress,
     * destinationAddress, stops and legs are null, and priority, capacity, fareAmount and the
     * other unset ints are 0. Because bookingOptions is created here, getBookingOptions returns a
     * non-null GeoPoint until setBookingOptions replaces it.
     */
    public Booking() {
        this.maxRadius = 10;
        this.serviceName = "Locate My Driver";
        this.mapApiKey = "YOUR_GOOGLE_MAPS_API_KEY";
        this.bookingOptions = new GeoPoint();
        this.sequence = 0;
        this.etaMinutes = 0;
        this.notes = "";
        this.distanceMeters = 0;
        this.extraStops = 0;
        this.paymentMethod = "";
        this.rating = 0;
        this.contactName = "";
        this.tipAmount = 0;
        this.discountAmount = 0;
        this.zoneId = 0;
        this.bookingStatus = 0;
        this.cancelReason = "";
        this.routeSummary = "";
        this.tripNote = "";
        this.serviceLevel = "As Directed";
        this.tripTypeName = "Point-to-Point";
        this.tripTypeCode = "PtP";
    }

    /**
     * Reads companyInfo on every call and writes the company value into pickupTime, so the
     * override persists. For example, after setPickupTime("09:00") with companyInfo.pickupTime
     * equal to "10:30", this returns "10:30" and the field now holds "10:30"; if companyInfo later
     * becomes null, the method still returns "10:30". With companyInfo null or its value empty,
     * the stored value, possibly null, is returned as is.
     */
    public String getPickupTime() {
        // a non-empty company setting replaces the stored value
        if (AppUtils.companyInfo != null) {
            if (!AppUtils.companyInfo.pickupTime.isEmpty()) {
                pickupTime = AppUtils.companyInfo.pickupTime;
            }
        }
        return pickupTime;
    }

    public List<Record> getStops() {
        return stops;
    }

    public List<DisplayOption> getLegs() {
        return legs;
    }

    public void setNoteHint(String e) {
    }

    public void setStops(List<Record> l) {
        stops = l;

    }

    public void setMaxRadius(int i) {
        this.maxRadius = i;
    }

    /**
     * Same override as getPickupTime, applied to vehicleMake. With no company value, the result is
     * whatever setVehicleMake stored, which is null on a new Booking because the constructor does
     * not seed it.
     */
    public String getVehicleMake() {
        // a non-empty company setting replaces the stored value
        if (AppUtils.companyInfo != null) {
            if (!AppUtils.companyInfo.vehicleMake.isEmpty()) {
                vehicleMake = AppUtils.companyInfo.vehicleMake;
            }
        }
        return vehicleMake;
    }

    public void setVehicleMake(String vehicleMake) {
        this.vehicleMake = vehicleMake;
    }

    public void setTripNote(String q) {
        tripNote = q;

    }

    public void setSortOrder(int s) {
    }

    public void setExtraCharge(int g) {
        this.extraCharge = g;
    }

    public void setStopCount(int k) {

    }

    public void setPriorityHint(int v) {
    }

    public GeoPoint getBookingOptions() {
        return bookingOptions;
    }

    public void setTipAmount(int e) {
        this.tipAmount = e;
    }

    public void setPriority(int h) {
        this.priority = h;
    }

    public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;


    }

    public int getMaxRadius() {
        return maxRadius;
    }

    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }

    public void setPassengerCount(int i) {
        this.passengerCount = i;
    }

    /**
     * Accepts null, after which getBookingOptions returns null instead of the GeoPoint the
     * constructor created.
     */
    public void setBookingOptions(GeoPoint p) {
        bookingOptions = p;

    }

    public void setLegs(ArrayList<DisplayOption> legs) {
        this.legs = legs;
    }

    /**
     * Same override pattern: a non-empty companyInfo.pickupAddress is copied into pickupAddress,
     * replacing anything setPickupAddress wrote. destinationAddress has no such override, and
     * getDestinationAddress returns the stored value.
     */
    public String getPickupAddress() {
        // a non-empty company setting replaces the stored value
        if (AppUtils.companyInfo != null) {
            if (!AppUtils.companyInfo.pickupAddress.isEmpty()) {
                pickupAddress = AppUtils.companyInfo.pickupAddress;
            }
        }
        return pickupAddress;
    }

    public void setSurgeMultiplier(int l) {
        this.surgeMultiplier = l;

    }

    public void setCancelReason(String m) {
        cancelReason = m;

    }

    public void setLay4(String g) {
    }

    public int getPassengerCount() {
        return passengerCount;

    }

    public void setWaitingMinutes(int b) {
        this.waitingMinutes = b;
    }

    public void setDiscountAmount(int q) {
        this.discountAmount = q;
    }

    public void setRating(int g) {
        rating = g;
    }

    public void setAltLabel(String y) {
    }

    public int getPriority() {
        return priority;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public void setLay1(String x) {
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public int getZoneId() {
        return zoneId;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public int getTotalStops() {
        return totalStops;
    }

    public void setMapApiKey(String p) {
        mapApiKey = p;

    }

    public void setPaymentMethod(String x) {
        this.paymentMethod = x;
    }

    public void setTotalStops(int totalStops) {
        this.totalStops = totalStops;

    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setExtraStops(int c) {
        this.extraStops = c;
    }

    public void setDistanceMeters(int y) {
        this.distanceMeters = y;
    }

    public void setNotes(String w) {

        notes = w;
    }

    public String getNotes() {
        return notes;
    }

    public void setLocation(Survey cognitiveSurvey) {
        location = cognitiveSurvey;
    }

    public void setServiceType(ServiceSelection s) {
        serviceType = s;
    }

    public int getDiscountAmount() {
        return discountAmount;
    }

    public void setSeatIds(ArrayList<Integer> seatIds) {

    }

    public void setCouponHint(String z) {
    }

    public void setServiceLevel(String n) {
        serviceLevel = n;

    }

    public void setSlot(int e) {
    }

    public ShuttleRequest getRoute() {
        return route;
    }

    public void setRouteSummary(String routeSummary) {
        this.routeSummary = routeSummary;
    }

    public void setSurgeApplied(boolean surgeApplied) {
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;

    }

    public String getTripNote() {
        return tripNote;
    }

    public int getExtraCharge() {
        return extraCharge;
    }

    public String getContactName() {
        return contactName;
    }

    public String getRouteSummary() {
        return routeSummary;
    }

    public void setMapImageUrl(String z) {
    }

    public int getRating() {
        return rating;
    }

    public void setLegCount(int y) {
    }

    public void setWaitHint(int v) {
    }

    public int getTipAmount() {
        return tipAmount;
    }

    public void setCashPayment(boolean x) {
        this.cashPayment = x;
    }

    public int getSurgeMultiplier() {
        return surgeMultiplier;
    }

    /**
     * Returns the constructor default until setServiceName replaces it; unlike the three
     * company-aware getters, it never consults companyInfo.
     */
    public String getServiceName() {
        return serviceName;
    }

    public void setEtaMinutes(int k) {
        etaMinutes = k;
    }

    public void setZoneId(int floor) {
        this.zoneId = floor;
    }

    public String getMapApiKey() {
        return mapApiKey;

    }

    public int getSequence() {
        return sequence;
    }

    public Survey getLocation() {
        return location;
    }

    public int getDistanceMeters() {
        return distanceMeters;
    }

    public void setBookingStatus(int status) {
        this.bookingStatus = status;

    }

    public int getLuggageCount() {
        return luggageCount;
    }

    public void setRegion(String s) {
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public int getExtraStops() {
        return extraStops;
    }

    public void setSequence(int r) {
        sequence = r;
    }

    public int getEtaMinutes() {
        return etaMinutes;
    }

    /**
     * False on a new Booking until setConfirmed(true) is called.
     */
    public boolean getConfirmed() {
        return confirmed;
    }

    public void setAirportPickup(boolean x) {
        airportPickup = x;

    }

    public void setRoute(ShuttleRequest route) {
        this.route = route;
    }

    public boolean getAirportPickup() {
        return airportPickup;
    }

    public void setFareAmount(int fareAmount) {
        this.fareAmount = fareAmount;
    }

    public boolean getCashPayment() {
        return cashPayment;
    }

    /**
     * Null until setServiceType or a class in the same package assigns the field directly.
     */
    public ServiceSelection getServiceType() {
        return serviceType;
    }

    public void setConfirmed(boolean x) {
        this.confirmed = x;
    }

    public int getBookingStatus() {
        return bookingStatus;
    }

    public int getWaitingMinutes() {
        return waitingMinutes;
    }

    public int getFareAmount() {
        return fareAmount;
    }

    public void setLuggageCount(int luggageCount) {
        this.luggageCount = luggageCount;

    }

    /**
     * Returns the constructor default until setServiceLevel is called; a null passed to that
     * setter comes back as null.
     */
    public String getServiceLevel() {
        return serviceLevel;
    }

    public int getCapacity() {
        return capacity;
    }

    public String getAboutText() {
        return aboutText;
    }

    public int getDistanceUnit() {
        return distanceUnit;
    }

    public int getPricingMode() {
        return pricingMode;
    }

    public int getGeneralNotesMode() {
        return generalNotesMode;
    }

    public String getFlightLookupId() {
        return flightLookupId;
    }

    public String getAuthorizedWaitLabel() {
        return authorizedWaitLabel;
    }

    public int getAuthorizedWaitInputType() {
        return authorizedWaitInputType;
    }

    public String getInfoText() {
        return infoText;
    }

    public int getPassengerMode() {
        return passengerMode;
    }

    public int getHideExtras() {
        return hideExtras;
    }

    public ActionButton getActionButton() {
        return actionButton;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

}
