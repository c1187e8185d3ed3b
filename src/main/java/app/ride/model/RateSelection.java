/*
 * Chosen rate with its code and description. The PageLayout rate is held by reference, so changes
 * made to it elsewhere show through getRate.
 */
package app.ride.model;

public class RateSelection {

    private String code;
    private String description;
    private PageLayout rate;

    public String getCode() {
        return code;
    }


    public PageLayout getRate() {
        return rate;
    }

    public String getDescription() {
        return description;
    }

    public void setCode(String string) {
        code = string;
    }

    public void setRate(PageLayout pageLayout) {
        rate = pageLayout;
    }

    public void setDescription(String string) {
        description = string;
    }
}
