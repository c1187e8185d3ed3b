package app.ride.model;

import java.util.List;

/**
 * Reply of GetRidesList: the rides.
 */
public class EntryList extends ApiResponse {

    private List<ScheduleEntry> entries;

    public List<ScheduleEntry> getEntries() {
        return entries;
    }
}
