package app.ride.model;

/**
 * Input of UpdateUserPassword2: token is the api key, userEmail the session token, deviceName
 * the new password, platform the old one, rememberMe whether password types are supported and
 * version the password type.
 */
public class SessionInfo {

    private String token;
    private String userEmail;
    private String deviceName;
    private String platform;
    private boolean rememberMe;
    private int version;

    public String getToken() {
        return token;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getPlatform() {
        return platform;
    }

    public boolean isRememberMe() {
        return rememberMe;
    }

    public int getVersion() {
        return version;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
