/*
 * Plain holder for a booking's name, phone and email plus its trips, grouped as ItineraryGroup
 * entries. Every field starts null until its setter runs, and the trips list is kept by reference.
 */
package app.ride.model;

import java.util.ArrayList;

public class BookingSummary {

    private String name;
    private String phone;
    private String email;
  private ArrayList<ItineraryGroup> trips;


  public String getName() {
        return name;
    }

  public String getEmail() {
        return email;
    }

  public ArrayList<ItineraryGroup> getTrips() {
        return trips;
    }

  public String getPhone() {
        return phone;
    }
    public void setName(String s) {
        name = s;
    }
    public void setEmail(String s) {
        email = s;
    }

    public void setTrips(ArrayList<ItineraryGroup> t) {
        trips = t;
    }

    public void setPhone(String s) {
        phone = s;
    }
}
