package app.ride.model;

import java.io.Serializable;

/**
 * One provider ride field value: code is its tag name, name the value entered and detail the key
 * of a picked value. Serializable, since the list is passed between screens in a Bundle.
 */
public class ExtraItem implements Serializable {

    private String code;
    private String name;
    private String detail;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }

    public void setCode(String s) {
        code = s;
    }

    public void setName(String s) {
        name = s;
    }

    public void setDetail(String s) {
        detail = s;
    }
}
