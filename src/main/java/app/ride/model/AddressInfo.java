package app.ride.model;

/**
 * The user's profile as the server's userCoreInfo element holds it, plus the sign-in flag sent
 * beside it. active is the show-recent-locations setting.
 */
public class AddressInfo {

    private String emailAddress;
    private String firstName;
    private String lastName;
    private String userPhoneNumber;
    private String devicePhoneNumber;
    private String defaultProviderId;
    private boolean canLoginWithoutPin;
    private boolean active;

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUserPhoneNumber() {
        return userPhoneNumber;
    }

    public String getDevicePhoneNumber() {
        return devicePhoneNumber;
    }

    public String getDefaultProviderId() {
        return defaultProviderId;
    }

    public boolean getCanLoginWithoutPin() {
        return canLoginWithoutPin;
    }

    public boolean getShowRecentLocations() {
        return active;
    }

    public void setEmailAddress(String s) {
        emailAddress = s;
    }

    public void setFirstName(String s) {
        firstName = s;
    }

    public void setLastName(String s) {
        lastName = s;
    }

    public void setUserPhoneNumber(String s) {
        userPhoneNumber = s;
    }

    public void setDevicePhoneNumber(String s) {
        devicePhoneNumber = s;
    }

    public void setCanLoginWithoutPin(boolean b) {
        canLoginWithoutPin = b;
    }

    public void setActive(boolean b) {
        active = b;
    }
}
