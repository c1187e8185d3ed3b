/*
 * Carries the price data of one ride: rates and totals as doubles, fares, counts and percentages
 * as ints, plus flags, currency text, surcharge and extra lists, and fee records. Values are
 * stored as given and nothing derives one from another. totalPrice is not recomputed from
 * baseRate, taxAmount, extras or surcharges, and it is not held between minimumCharge and
 * maximumCharge. The currency symbol is fixed at construction from the JVM default locale, and the
 * last block of fields is exposed through getters only.
 */
package app.ride.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Pricing {
    private int discountPercent;
    /**
     * Lists are kept by reference: setExtras and setSurcharges store the caller's list, so later
     * changes to it show through the getters; both are null on a new Pricing.
     */
    private ArrayList<ExtraItem> extras;
    private List<LocationRecord> surcharges;
    private double baseRate;
    private String rateCard;
    private String vehicleClass;
    private boolean roundTrip = false;
    private boolean promoApplied = false;
    private String pricingTag;
    /**
     * serviceCode and promoCode start as empty strings, so their getters return "" rather than
     * null on a new Pricing until a setter stores something else.
     */
    private String serviceCode = "";
    private String unit;
    /**
     * Date is mutable and stored by reference, so changing the Date passed to setQuoteDate or
     * returned by getQuoteDate changes this Pricing's value too.
     */
    private Date quoteDate;
    private int vatPercent;
    private String fareBasis;
    private int baseFare;
    private String promoCode = "";
    /**
     * bookingFee and baseCharge are LocationRecord references held as given; both are null until
     * setBookingFee or setBaseCharge is called.
     */
    private LocationRecord bookingFee;
    private String distanceBand;
    private boolean quoted = false;
    private int minFare;
    private boolean surgeApplied = false;
    private String tripLabel;
    private int hourCount;
    private boolean billable = false;
    /**
     * totalPrice, baseRate and quote are doubles, while taxAmount, baseFare, minFare and the
     * charge limits are ints, so arithmetic mixing them widens the ints to double.
     */
    private double totalPrice;
    private int dayCount;
    private int taxAmount;
    private int loyaltyPoints = 0;
    /**
     * Starts at 1 rather than 0; setQuantity accepts any int, including 0 and negatives.
     */
    private int quantity = 1;
    private int weekCount;
    private String currencyName;
    /**
     * Built once per instance from the default locale's currency plus a trailing space, for
     * example "$ " under Locale.US. Currency.getInstance throws IllegalArgumentException for a
     * locale without a supported country, and constructing a Pricing then fails. There is no
     * setter, so the symbol does not follow currencyCode or currencyName.
     */
    private String currencySymbol = java.util.Currency.getInstance(java.util.Locale.getDefault()).getSymbol() + " ";
    /**
     * Both limits default to 0 and their setters take any int; no method here compares them with
     * each other.
     */
    private int minimumCharge = 0;
    private int maximumCharge = 0;
    private int tollCount;
    private LocationRecord baseCharge;
    private String invoiceNumber;
    private String currencyCode;
    private boolean fixedRate;
    private String receiptText;
    private boolean nightRate;
    private boolean tollIncluded;
    private boolean quoted2;
    private int fareMultiplier;
    private int baseFare2;
    private String cardHint;
    private int rideStatus;
    private String description;
    private double quote;
    private boolean isFinal;
    private boolean isPriceAvailable;

    public String getReceiptText() {
        return receiptText;
    }

    /**
     * Trims before storing, so " Euro " becomes "Euro". A null argument throws
     * NullPointerException from trim(), unlike the other setters, which store null as given.
     */
    public void setCurrencyName(String nm) {
        currencyName = nm.trim();
    }

    public int getMinFare() {
        return minFare;
    }

    public void setPricingTag(String pricingTag) {
        this.pricingTag = pricingTag;
    }

    public int getLoyaltyPoints() {
        return loyaltyPoints;
    }

    public void setCodeHint(String v1) {
    }

    public String getUnit() {
        return unit;
    }

    public void setTaxAmount(int taxAmount) {
        this.taxAmount = taxAmount;
    }

    public List<LocationRecord> getSurcharges() {
        return surcharges;
    }

    public void setBaseCharge(LocationRecord locationRecord) {
        this.baseCharge = locationRecord;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setQuoteDate(Date quoteDate) {
        this.quoteDate = quoteDate;
    }

    public String getTripLabel() {
        return tripLabel;
    }

    public void setVatPercent(int vatPercent) {
        this.vatPercent = vatPercent;
    }

    public String getFareBasis() {
        return fareBasis;
    }

    public void setExtras(ArrayList<ExtraItem> extras) {
        this.extras = extras;
    }

    public boolean getRoundTrip() {
        return roundTrip;
    }

    public void setFixedRate(boolean fixedRate) {
        this.fixedRate = fixedRate;
    }

    public boolean getSurgeApplied() {
        return surgeApplied;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public boolean getPromoApplied() {
        return promoApplied;
    }

    public void setReceiptText(String receiptText) {
        this.receiptText = receiptText;
    }

    public boolean getBillable() {
        return billable;
    }

    public void setMinFare(int minFare) {
        this.minFare = minFare;
    }

    public boolean getTollIncluded() {
        return tollIncluded;
    }

    public void setLoyaltyPoints(int loyaltyPoints) {
        this.loyaltyPoints = loyaltyPoints;
    }

    public boolean getNightRate() {
        return nightRate;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public boolean getFixedRate() {
        return fixedRate;
    }

    public void setQuoted(boolean quoted) {
        this.quoted = quoted;
    }

    public boolean getQuoted() {
        return quoted;
    }

    public void setSurcharges(List<LocationRecord> surcharges) {
        this.surcharges = surcharges;
    }

    public void setLabelHint(String s) {
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setTripLabel(String tripLabel) {
        this.tripLabel = tripLabel;
    }

    public void setDiscountPercent(int discountPercent) {
        this.discountPercent = discountPercent;
    }

    public void setFareBasis(String fareBasis) {
        this.fareBasis = fareBasis;
    }

    public void setRoundTrip(boolean roundTrip) {
        this.roundTrip = roundTrip;
    }

    public void setSurgeApplied(boolean surgeApplied) {
        this.surgeApplied = surgeApplied;
    }

    public void setPromoApplied(boolean promoApplied) {
        this.promoApplied = promoApplied;
    }

    public void setBillable(boolean billable) {
        this.billable = billable;
    }

    public void setTollIncluded(boolean tollIncluded) {
        this.tollIncluded = tollIncluded;
    }

    public void setNightRate(boolean nightRate) {
        this.nightRate = nightRate;
    }

    public void setAdjustRate(double adjustRate) {
    }

    public int getDiscountPercent() {
        return discountPercent;
    }

    /**
     * Stores the value as is, with no rounding and no clamping to minFare, minimumCharge or
     * maximumCharge.
     */
    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setBandRate(double bandRate) {
    }

    public int getHourCount() {
        return hourCount;
    }

    public void setSideRate(double sideRate) {
    }

    public int getDayCount() {
        return dayCount;
    }

    public void setLegRate(double legRate) {
    }

    public String getRateCard() {
        return rateCard;
    }

    public void setHandlingFee(double handlingFee) {
    }

    public String getDistanceBand() {
        return distanceBand;
    }

    public void setFuelRate(double fuelRate) {
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setHourCount(int hourCount) {
        this.hourCount = hourCount;
    }

    public int getWeekCount() {
        return weekCount;
    }

    public void setDayCount(int dayCount) {
        this.dayCount = dayCount;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setRateCard(String rateCard) {
        this.rateCard = rateCard;
    }

    /**
     * Includes the trailing space, so "$ " + "12.50" reads "$ 12.50".
     */
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setDistanceBand(String distanceBand) {
        this.distanceBand = distanceBand;
    }

    public LocationRecord getBookingFee() {
        return bookingFee;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public double getBaseRate() {
        return baseRate;
    }

    public void setMarkerText(String s) {
    }

    public String getVehicleClass() {
        return vehicleClass;
    }

    public void setWeekCount(int weekCount) {
        this.weekCount = weekCount;
    }

    public int getBaseFare() {
        return baseFare;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setAltText(String text) {
    }

    public int getMaximumCharge() {
        return maximumCharge;
    }

    public void setBookingFee(LocationRecord bookingFee) {
        this.bookingFee = bookingFee;
    }

    public int getMinimumCharge() {
        return minimumCharge;
    }

    public void setOverrideRate(double overrideRate) {
    }

    public int getTollCount() {
        return tollCount;
    }

    public void setBaseRate(double baseRate) {
        this.baseRate = baseRate;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setVehicleClass(String vehicleClass) {
        this.vehicleClass = vehicleClass;
    }

    public String getPricingTag() {
        return pricingTag;
    }

    public void setBaseFare(int baseFare) {
        this.baseFare = baseFare;
    }

    public int getTaxAmount() {
        return taxAmount;
    }

    public void setDepositRate(int depositRate) {
    }

    public LocationRecord getBaseCharge() {
        return baseCharge;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public Date getQuoteDate() {
        return quoteDate;
    }

    public void setMaximumCharge(int maximumCharge) {
        this.maximumCharge = maximumCharge;
    }

    public int getVatPercent() {
        return vatPercent;
    }

    public void setMinimumCharge(int minimumCharge) {
        this.minimumCharge = minimumCharge;
    }

    public ArrayList<ExtraItem> getExtras() {
        return extras;
    }

    public void setTollCount(int tollCount) {
        this.tollCount = tollCount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setRoundingNote(String note) {
    }

    public void setEnabled(boolean enabled) {
    }

    /**
     * The shuttle/share flag, bag count, authorized wait minutes, card postal code and status code
     * of the ride, and its charges: breakdown text, quote, and whether a price is there and final.
     */
    public boolean getQuoted2() {
        return quoted2;
    }

    public int getFareMultiplier() {
        return fareMultiplier;
    }

    public int getBaseFare2() {
        return baseFare2;
    }

    public String getCardHint() {
        return cardHint;
    }

    public int getRideStatus() {
        return rideStatus;
    }

    public String getDescription() {
        return description;
    }

    /**
     * quote has no setter in this class and reads 0.0 on a new Pricing, independent of totalPrice.
     */
    public double getQuote() {
        return quote;
    }

    /**
     * isFinal and isPriceAvailable use is-prefixed getters, unlike the get-prefixed booleans
     * above. With no setters here, both return false on a new Pricing.
     */
    public boolean isFinal() {
        return isFinal;
    }

    public boolean isPriceAvailable() {
        return isPriceAvailable;
    }
}
