/*
 * Response wrapper holding a list of CodeLabel supplements, stored and returned by reference.
 */
package app.ride.model;

import java.util.List;

public class SupplementComponent extends ApiResponse {

  public SupplementComponent() {}

  private List<CodeLabel> supplements;

    public List<CodeLabel> getSupplements() {
        return supplements;
    }

    public void setSupplements(List<CodeLabel> n) {
        supplements = n;
    }

}
