/*
 * Traveler entry that pairs a code and a label with ContactDetails. The details object is shared
 * by reference, so edits made through getDetails change this traveler's contact.
 */
package app.ride.model;

public class Traveler {

    private String code;
    private String label;
    private ContactDetails details;

    public String getCode() {
        return code;
    }

    public ContactDetails getDetails() {
        return details;
    }

    public String getLabel() {
        return label;
    }

    public void setCode(String string) {
      code = string;
    }

    public void setDetails(ContactDetails contactDetails) {
      details = contactDetails;
    }

    public void setLabel(String string) {
      label = string;
    }


}
