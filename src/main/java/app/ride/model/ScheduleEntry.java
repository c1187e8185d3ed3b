package app.ride.model;

import java.util.Date;

/**
 * One ride of the rides list: code is the reservation number, count the ride status code and
 * status its text, time and label the pickup and dropoff places.
 */
public class ScheduleEntry {

    private String code;
    private int count;
    private Date date;
    private String time;
    private String label;
    private String status;
    private boolean active;

    public String getCode() {
        return code;
    }

    public int getCount() {
        return count;
    }

    public Date getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getLabel() {
        return label;
    }

    public String getStatus() {
        return status;
    }

    public boolean isActive() {
        return active;
    }
}
