package app.ride.model;

/**
 * Input of BookRide: the api key, the session token and the details of the ride to book.
 */
public class BookingRecord {

    private String apiKey;
    private String customerId;
    private Reservation reservation;

    public String getBookingId() {
        return apiKey;
    }

    public String getBooking() {
        return customerId;
    }

    public Reservation getStatusMessage() {
        return reservation;
    }

    public void setApiKey(String s) {
        apiKey = s;
    }

    public void setCustomerId(String s) {
        customerId = s;
    }

    public void setReservation(Reservation r) {
        reservation = r;
    }
}
