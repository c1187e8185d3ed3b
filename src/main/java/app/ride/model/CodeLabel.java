package app.ride.model;

/**
 * A meet point: its numeric code and the label shown for it.
 */
public class CodeLabel {

    private int code;
    private String label;

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
