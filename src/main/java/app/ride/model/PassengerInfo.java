/*
 * Serializable pair of a passenger label and a count; the count starts at zero and the label at
 * null until they are set.
 */
package app.ride.model;

import java.io.Serializable;

public class PassengerInfo implements Serializable {

    private String label;
    private int count;

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

    public void setTag(String s) {
    }

    public void setNote(String n) {
    }

    public void setLabel(String string) {
        label = string;
    }

    public void setCount(int i) {
        count = i;
    }


}
