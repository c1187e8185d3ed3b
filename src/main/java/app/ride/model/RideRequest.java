package app.ride.model;

/**
 * Input of a request about one ride (GetRideDetails): the api key, the session token and the
 * provider's reservation number.
 */
public class RideRequest extends SessionRequest {

    private String providerResNo;

    public String getProviderResNo() {
        return providerResNo;
    }

    public void setProviderResNo(String s) {
        providerResNo = s;
    }
}
