/*
 * Describes one service category as a BaseModel subtype: a name, a description, shared-ride and
 * instant-booking flags, a seat limit, a list of options and a public attachment. description
 * starts as "" and seatLimit as 0, so a new instance returns empty and zero rather than null for
 * those two. categoryName and the option list start null and both flags start false.
 */
package app.ride.model;

import com.tornelix.gw.structs.Attachment;
import java.util.ArrayList;

public class ServiceOptions extends BaseModel {

    private String categoryName;
    /**
     * Public field, read and replaced directly with no accessor; null until assigned.
     */
    public Attachment serviceDetails;
    private boolean sharedRide;
    private ArrayList<ContactDetails> vehicleOptions;
    private boolean instantBooking;
    private int seatLimit = 0;
    private String description = "";

    public String getDescription() {
        return description;
    }

    public ArrayList<ContactDetails> getVehicleOptions() {
        return vehicleOptions;
    }

    public int getSeatLimit() {
        return seatLimit;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public boolean getInstantBooking() {
        return instantBooking;
    }

    public boolean getSharedRide() {
        return sharedRide;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVehicleOptions(ArrayList<ContactDetails> vehicleOptions) {
        this.vehicleOptions = vehicleOptions;
    }

    public void setInstantBooking(boolean instantBooking) {
        this.instantBooking = instantBooking;
    }

    public void setSharedRide(boolean sharedRide) {
        this.sharedRide = sharedRide;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setSeatLimit(int seatLimit) {
        this.seatLimit = seatLimit;
    }

}
