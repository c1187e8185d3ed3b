package app.ride.model;

import java.util.Date;

/**
 * Reply of BookRide: name is the reservation number and active whether the ride is under way.
 * When the time asked for is taken (status -300), createdDate is the time the server offers.
 */
public class Customer extends ApiResponse {

    private String name;
    private boolean active;
    private Date createdDate;

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public Date getCreatedDate() {
        return createdDate;
    }
}
