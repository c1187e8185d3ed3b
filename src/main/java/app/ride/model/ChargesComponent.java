/*
 * Response wrapper carrying a list of KeyValue charges, stored and returned by reference.
 */
package app.ride.model;

import java.util.List;

public class ChargesComponent extends ApiResponse {

  public ChargesComponent() {}

  public List<KeyValue> getCharges() {
      return charges;
    }

    public void setCharges(List<KeyValue> k) {
      charges = k;
    }

    private List<KeyValue> charges;
}
