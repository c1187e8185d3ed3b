package app.ride.model;

import java.io.Serializable;

/**
 * One entry of a ride field pick list: the key sent back as title and the text shown as value.
 * Both start empty, so an empty entry can be listed and sorted.
 */
public class KeyValue implements Serializable {

    private String title = "";
    private String value = "";

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }
}
