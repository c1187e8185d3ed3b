package app.ride.model;

/**
 * Input of UpdateUserLocation3: name is the api key, phone the session token, email the label the
 * location had before and address the location as it is now.
 */
public class Passenger {

    private String name;
    private String phone;
    private String email;
    private LocationRecord address;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public LocationRecord getAddress() {
        return address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAddress(LocationRecord address) {
        this.address = address;
    }
}
