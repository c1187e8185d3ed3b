/*
 * Contact record holding the name parts, phone, salutation and passenger counts. Every string
 * field starts as an empty string and both counts start at zero, so an instance that was never
 * filled reads back as blanks, not nulls.
 */
package app.ride.model;

public class ContactDetails {

    private String salutation = "";
    private String firstName = "";
    private String lastName = "";
    private String phone = "";
    /**
     * Counts are stored as given; no setter checks the range, so negative values pass through.
     */
    private int adults = 0;
    private int children = 0;

    public int getChildren() {
        return children;
    }

    public String getPhone() {
        return phone;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public int getAdults() {
        return adults;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setChildren(int i) {
        children = i;
    }

    public void setPhone(String string) {
        phone = string;
    }

    public void setFirstName(String string) {
        firstName = string;
    }

    public void setLastName(String string) {
        lastName = string;
    }

    public void setAdults(int i) {
        adults = i;
    }

    public void setSalutation(String string) {
        salutation = string;
    }


}
