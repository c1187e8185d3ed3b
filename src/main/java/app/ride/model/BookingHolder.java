/*
 * Wraps a single Booking in a BaseModel subtype; the booking is null until setBooking stores one.
 */
package app.ride.model;

public class BookingHolder extends BaseModel {

    private Booking booking = null;

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }
}
