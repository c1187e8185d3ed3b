/*
 * Serializable service choice with a name, a description and the Reservation that provides it.
 * Every field starts null and is stored by reference.
 */
package app.ride.model;

import java.io.Serializable;

public class ServiceOption implements Serializable {

    private String name;
    private String description;
  private Reservation provider;

  public String getName() {
        return name;
    }

    public Reservation getProvider() {
        return provider;
    }

    public String getDescription() {
        return description;
    }

    public void setName(String s) {
        name = s;
    }

    public void setProvider(Reservation r) {
        provider = r;
    }

    public void setDescription(String d) {
        description = d;
    }
}
