package app.ride.model;

/**
 * Input of a request that needs only the api key and the session token (GetMeetPointsList); the
 * other requests extend it.
 */
public class SessionRequest {

    private String apiKey;
    private String sessionToken;

    public String getApiKey() {
        return apiKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setApiKey(String s) {
        apiKey = s;
    }

    public void setSessionToken(String s) {
        sessionToken = s;
    }
}
