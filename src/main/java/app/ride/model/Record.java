package app.ride.model;

/**
 * One vehicle type. version is its maximum number of passengers, priority its maximum number of
 * bags and data its image. The text fields start empty so the lists can show them as they are.
 */
public class Record {

    public String caption = "";
    public String header = "";
    public String footer = "";
    public String tag = "";
    public byte[] data;
    public int version;
    public int priority;
    private String code;
    private String name;
    private String label;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setCode(String s) {
        code = s;
    }

    public void setName(String s) {
        name = s;
    }

    public void setLabel(String s) {
        label = s;
    }
}
