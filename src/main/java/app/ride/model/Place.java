package app.ride.model;

/**
 * Input of ResetUserPassword: name is the api key, code the e-mail address, count the device
 * type, description the device id, region the app version, label the provider id, enabled whether
 * password types are supported and size the password type.
 */
public class Place {

    private String name;
    private String code;
    private int count;
    private String description;
    private String region;
    private String label;
    private boolean enabled;
    private int size;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public int getCount() {
        return count;
    }

    public String getDescription() {
        return description;
    }

    public String getRegion() {
        return region;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getSize() {
        return size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
