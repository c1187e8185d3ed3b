package app.ride.model;

/**
 * Input of RequestRideReceipt2: name is the api key, url the session token, imageUrl the
 * reservation number and description the e-mail address the receipt goes to.
 */
public class LinkItem {

    private String name;
    private String url;
    private String imageUrl;
    private String description;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setName(String s) {
        name = s;
    }

    public void setUrl(String s) {
        url = s;
    }

    public void setImageUrl(String s) {
        imageUrl = s;
    }

    public void setDescription(String s) {
        description = s;
    }
}
