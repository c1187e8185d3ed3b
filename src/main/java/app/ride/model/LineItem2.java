/*
 * Priced line item with a code, title, description, unit, quantity, amount and currency, held as
 * plain fields with matching getters and setters. Nothing ties the fields together: the amount is
 * not computed from the quantity, unset numbers read as zero and unset strings read as null.
 */
package app.ride.model;

public class LineItem2 {
    private String code;
    private String unit;
    private double amount;
    private String title;
    private int quantity;
    private String currency;
    private String description;

    public String getCode() {
        return code;
    }

    public String getUnit() {
        return unit;
    }

    public double getAmount() {
        return amount;
    }

    public String getTitle() {
        return title;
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


    public void setCode(String s) {
        code = s;
    }

    public void setUnit(String s) {
        unit = s;
    }

    public void setAmount(double d) {
        amount = d;
    }

    public void setTitle(String s) {
        title = s;
    }

    public void setQuantity(int i) {
        quantity = i;
    }

    public void setCurrency(String string) {
        currency = string;
    }

    public void setDescription(String string) {
        description = string;
    }
}
