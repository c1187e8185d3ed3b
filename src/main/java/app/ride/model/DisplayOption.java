package app.ride.model;

/**
 * One "pay with" option or card type. code is its name, e.g. "Credit Card", and quantity its
 * payment type id. Options are listed only when visible and sorted by priority.
 */
public class DisplayOption {

    private String code;
    private int quantity;
    private boolean enabled;
    private boolean visible;
    private int priority;

    public String getCode() {
        return code;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getPriority() {
        return priority;
    }
}
