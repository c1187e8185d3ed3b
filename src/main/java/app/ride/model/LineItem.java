package app.ride.model;

/**
 * Reply of GetRate for one vehicle type. label prefixes the amounts, tax is the estimated rate,
 * unitPrice the estimated total, fee the hourly rate and quantity the minimum minutes; currency
 * holds the disclaimer and description the server's reason when no rate is given. discount is
 * the vehicle type the rate belongs to.
 */
public class LineItem extends ApiResponse {

    public Record discount;
    private String label;
    private double tax;
    private double unitPrice;
    private double fee;
    private int quantity;
    private String currency;
    private String description;

    public String getLabel() {
        return label;
    }

    public double getTax() {
        return tax;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public double getFee() {
        return fee;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }
}
