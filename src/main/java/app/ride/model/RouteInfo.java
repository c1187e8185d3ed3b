package app.ride.model;

/**
 * Input of UserLoginWithEmailAddressProfileChoice: name is the api key, code the e-mail address,
 * number the password, count the device type, region the device id, city the app version, route
 * the session provider id and priority the chosen profile.
 */
public class RouteInfo {

    private String name;
    private String code;
    private String number;
    private int count;
    private String region;
    private String city;
    private String route;
    private int priority;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getNumber() {
        return number;
    }

    public int getCount() {
        return count;
    }

    public String getRegion() {
        return region;
    }

    public String getCity() {
        return city;
    }

    public String getRoute() {
        return route;
    }

    public int getPriority() {
        return priority;
    }

    public void setName(String s) {
        name = s;
    }

    public void setCode(String s) {
        code = s;
    }

    public void setNumber(String s) {
        number = s;
    }

    public void setCount(int i) {
        count = i;
    }

    public void setRegion(String s) {
        region = s;
    }

    public void setCity(String s) {
        city = s;
    }

    public void setRoute(String s) {
        route = s;
    }

    public void setPriority(int i) {
        priority = i;
    }
}
