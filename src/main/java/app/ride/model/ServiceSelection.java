/*
 * Service selection holding a count, a code, a description and a list of ServiceGroup entries.
 */
package app.ride.model;

import java.util.ArrayList;

public class ServiceSelection {

    private int count = 0;
    private String code = "";
    private String description = "";
    private ArrayList<ServiceGroup> groups = new ArrayList<ServiceGroup>();

    /**
     * Sets each field to the value its declaration already gives, so a new selection starts with a
     * zero count, empty strings and an empty group list, never nulls.
     */
    public ServiceSelection() {

        count = 0;
        code = "";
        description = "";
        groups = new ArrayList<ServiceGroup>();
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public int getCount() {
        return count;
    }

    public ArrayList<ServiceGroup> getGroups() {
        return groups;
    }

    public void setDescription(String string) {
      description = string;
    }

    public void setCode(String string) {
      code = string;
    }

    public void setCount(int i) {
      count = i;
    }

    /**
     * Replaces the group list by reference; passing null makes getGroups return null.
     */
    public void setGroups(ArrayList<ServiceGroup> reviewGroups) {
      groups = reviewGroups;
    }


}
