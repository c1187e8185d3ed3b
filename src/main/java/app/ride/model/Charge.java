package app.ride.model;

/**
 * The rate of one vehicle type, named by name.
 */
public class Charge {

    public String name;
    public LineItem item;
}
