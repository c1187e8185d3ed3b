/*
 * Response wrapper that carries a list of PageLayout rates, set and read as a whole.
 */
package app.ride.model;

import java.util.List;

public class RateComponent extends ApiResponse {

  public RateComponent() {}

    private List<PageLayout> rates;

    public List<PageLayout> getRates() {
        return rates;
    }

    public void setRates(List<PageLayout> r) {rates = r;}
}
