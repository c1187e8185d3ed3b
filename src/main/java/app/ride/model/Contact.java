/*
 * Holds one person's contact details as plain fields read and written through matching getters and
 * setters, with no validation or trimming. company and title start as empty strings while the
 * other strings start null, so a new Contact returns "" rather than null for those two.
 * marketingOptIn starts true and title keeps its empty default, since this class gives neither a
 * setter.
 */
package app.ride.model;

public class Contact {

    private String company = "";
    private String email;
    private int loyaltyTier;
    private String title = "";
    private String phoneNumber;
    private String postcode;
    private String fullName;
    private boolean marketingOptIn = true;
    /**
     * age and loyaltyTier accept any int, negative included.
     */
    private int age;
    private String addressLine;

    public String getFullName() {
        return fullName;
    }

    public String getAddressLine() {
        return addressLine;
    }

    public String getTitle() {
        return title;
    }
    public String getEmail() {
        return email;
    }

    public int getAge() {
        return age;
    }

    public int getLoyaltyTier() {
        return loyaltyTier;
    }

    public String getCompany() {
        return company;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean getMarketingOptIn() {
        return marketingOptIn;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
    public void setAddressLine(String addressLine) {
        this.addressLine = addressLine;
    }
    public void setEmail(String email) {
        this.email = email;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setLoyaltyTier(int loyaltyTier) {
        this.loyaltyTier = loyaltyTier;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
