/*
 * Titled group of itinerary entries. The entry list is created empty with the object and grows
 * through addEntry, and getEntries returns that same live list.
 */
package app.ride.model;

import java.util.ArrayList;

public class ItineraryGroup {

    private String title;
    private ArrayList<ItineraryEntry> entries = new ArrayList<ItineraryEntry>();

    public void addEntry(ItineraryEntry r) {
        entries.add(r);
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<ItineraryEntry> getEntries() {
        return entries;
    }

    public void setTitle(String string) {
        title = string;
    }
}
