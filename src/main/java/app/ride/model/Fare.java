package app.ride.model;

/**
 * One gratuity option: type 0 is a fixed amount, any other type a custom one.
 */
public class Fare {

    private int type;
    private String label;
    private String description;
    private double amount;
    private boolean selected;

    public int getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public double getAmount() {
        return amount;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        selected = b;
    }
}
