/*
 * Wraps one Pricing in a BaseModel subtype; the pricing is null until setPricing stores one.
 */
package app.ride.model;

public class PricingHolder extends BaseModel{

    private Pricing pricing;

    public Pricing getPricing() {
        return pricing;
    }

    public void setPricing(Pricing pricing) {
        this.pricing = pricing;
    }
}
