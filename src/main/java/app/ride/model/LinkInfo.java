package app.ride.model;

/**
 * Input of GetUpcomingRideDetail: name is the api key, url the session token and total the
 * profile type.
 */
public class LinkInfo {

    private String name;
    private String url;
    private int total;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getTotal() {
        return total;
    }

    public void setName(String s) {
        name = s;
    }

    public void setUrl(String s) {
        url = s;
    }

    public void setTotal(int i) {
        total = i;
    }
}
