/*
 * Serializable shuttle request holding a passenger count, a service type and a list of Place
 * extras.
 */
package app.ride.model;

import com.tornelix.gw.structs.Place;

import java.io.Serializable;
import java.util.ArrayList;

public class ShuttleRequest implements Serializable {

  private int passengerCount;
  /**
   * The service type defaults to the share-ride label, so a request built without setServiceType
   * still names a service.
   */
  private String serviceType = "Shuttle - Share Ride";
  /**
   * Starts as an empty list so that getExtras can be iterated before setExtras runs.
   */
  private ArrayList<Place> extras = new ArrayList<Place>();

  public int getPassengerCount() {
    return passengerCount;
  }

  public ArrayList<Place> getExtras() {
    return extras;
  }

  public String getServiceType() {
    return serviceType;
  }

  public void setPassengerCount(int i) {
    passengerCount = i;
  }

  public void setExtras(ArrayList<Place> placeList) {
    extras = placeList;
  }

  public void setServiceType(String string) {
    serviceType = string;
  }


}
