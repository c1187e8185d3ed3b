/*
 * Trip segment with origin and destination text, a display label and an AddressInfo leg. Every
 * field starts null and each setter stores its argument unchanged, so code that reads the leg must
 * handle null.
 */
package app.ride.model;

public class TripSegment {

    private String origin;
  private String label;
  private AddressInfo leg;
  private String destination;

  public String getOrigin() {
        return origin;
    }

    public String getDestination() {
        return destination;
    }

    public String getLabel() {
        return label;
    }

    public AddressInfo getLeg() {
        return leg;
    }

    public void setOrigin(String string) {
        origin = string;
    }

    public void setDestination(String string) {
        destination = string;
    }

    public void setLabel(String string) {
        label = string;
    }

    public void setActive(boolean b) {
    }

    public void setLeg(AddressInfo i) {
        leg = i;
    }


}
