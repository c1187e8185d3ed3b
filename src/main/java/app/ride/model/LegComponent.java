/*
 * Response wrapper that carries a single AddressInfo leg.
 */
package app.ride.model;

public class LegComponent extends ApiResponse {
    public LegComponent() {}

  private AddressInfo leg;

    public AddressInfo getLeg() {
        return leg;
    }

    public void setLeg(AddressInfo a) {leg = a;}
}
