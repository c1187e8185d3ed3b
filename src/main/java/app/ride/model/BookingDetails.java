/*
 * Booking response that groups the contact, the service, rate and add-on lists for one booking,
 * each held by the reference it was set with. getProfileId reads from the contact and falls back
 * to an empty string when no contact is set.
 */
package app.ride.model;

import java.util.ArrayList;

public class BookingDetails extends ApiResponse {

  public BookingDetails() {}

  private ContactDetails contact;
  private ArrayList<Driver> services;
  private ArrayList<PageLayout> rates;
  private ArrayList<DisplayOption> addons;

  public ContactDetails getContact() {
    return contact;
  }

  /**
   * Profile id of the linked passenger (the contact's salutation holds it); empty without one.
   */
  public String getProfileId() {
    // A missing contact yields an empty string, not null, so callers can compare the result
    // without a null check.
    return contact == null ? "" : contact.getSalutation();
  }

  public ArrayList<DisplayOption> getAddons() {
    return addons;
  }

  public ArrayList<PageLayout> getRates() {
    return rates;
  }

  public ArrayList<Driver> getServices() {
    return services;
  }

  public void setContact(ContactDetails contactDetails) {
    contact = contactDetails;
  }

  public void setLocations(ArrayList<LocationRecord> locationList) {
  }

  public void setAddons(ArrayList<DisplayOption> addonList) {
    addons = addonList;
  }

  public void setRates(ArrayList<PageLayout> rateList) {
    rates = rateList;
  }

  public void setServices(ArrayList<Driver> serviceList) {
    services = serviceList;
  }


}
