/*
 * Named group of ReviewItem entries. The items list starts null and is replaced as a whole by
 * setItems, so it must be set before anyone iterates over it.
 */
package app.ride.model;

import java.util.ArrayList;

public class ServiceGroup {

    private String name;
    private ArrayList<ReviewItem> items;

    public String getName() {
        return name;
    }

    public ArrayList<ReviewItem> getItems() {
        return items;
    }

    public void setName(String string) {
        name = string;
    }

    public void setItems(ArrayList<ReviewItem> reviewItems) {
        items = reviewItems;
    }

    public void setSummary(String string) {
    }


}
