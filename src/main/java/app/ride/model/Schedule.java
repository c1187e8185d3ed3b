/*
 * Extends BaseModel with one piece of kept state, a scheduled Date, which the getter and setter
 * pass by reference. Because Date is mutable, a caller that changes the Date it passed in or got
 * back also changes this Schedule's value. The field is null until setScheduledDate is called.
 */
package app.ride.model;

import java.util.Date;

public class Schedule extends BaseModel{

    private Date scheduledDate;

    public Date getScheduledDate() {
        return scheduledDate;
    }

    public void setTaxRate(double taxRate) {
    }

    public void setDiscount(double discount) {
    }

    public void setSurcharge(double surcharge) {
    }

    public void setMinimumFare(double minimumFare) {
    }

    public void setHourlyRate(double hourlyRate) {
    }

    public void setKmRate(double kmRate) {
    }

    public void setTollRate(double tollRate) {
    }

    public void setNoteText(String cancellationFee) {
    }

    public void setWaitRate(double waitRate) {
    }

    public void setCancelFee(double cancelFee) {
    }

    public void setMinutesBuffer(int preBookingBuffer) {
    }

    public void setRemarks(String serviceCode) {
    }

    public void setRetryCount(int maxAdvanceBookingDays) {
    }

    public void setPromoText(String currency) {
    }

    public void setScheduledDate(Date scheduledDate) {
        this.scheduledDate = scheduledDate;
    }

    public void setRateTable(ScheduleEntry rateTable) {
    }
}
