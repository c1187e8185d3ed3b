package app.ride.model;

/**
 * One payment method of the user, as the server's UserPaymentMethod element holds it. Card type
 * is the id that CardTypeCodes gives; caption keeps its display name. Strings start null and
 * numbers at 0.
 */
public class PageLayout {

    private int paymentMethodId;
    private boolean isDefault;
    private int paymentMethodType;
    private String creditCardNumber;
    private String creditCardHolderName;
    private int creditCardExpMonth;
    private int creditCardExpYear;
    private int creditCardType;
    private String creditCardPostalCode;
    private String caption;

    public int getPaymentMethodId() {
        return paymentMethodId;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public int getPaymentMethodType() {
        return paymentMethodType;
    }

    public String getCreditCardNumber() {
        return creditCardNumber;
    }

    public String getCreditCardHolderName() {
        return creditCardHolderName;
    }

    public int getCreditCardExpMonth() {
        return creditCardExpMonth;
    }

    public int getCreditCardExpYear() {
        return creditCardExpYear;
    }

    public int getCreditCardType() {
        return creditCardType;
    }

    public String getCreditCardPostalCode() {
        return creditCardPostalCode;
    }

    public void setPaymentMethodId(int id) {
        paymentMethodId = id;
    }

    public void setDefault(boolean b) {
        isDefault = b;
    }

    public void setPaymentMethodType(int type) {
        paymentMethodType = type;
    }

    public void setCreditCardNumber(String s) {
        creditCardNumber = s;
    }

    public void setCreditCardHolderName(String s) {
        creditCardHolderName = s;
    }

    public void setCreditCardExpMonth(int month) {
        creditCardExpMonth = month;
    }

    public void setCreditCardExpYear(int year) {
        creditCardExpYear = year;
    }

    public void setCreditCardType(int type) {
        creditCardType = type;
    }

    public void setCreditCardPostalCode(String s) {
        creditCardPostalCode = s;
    }

    public void setCaption(String s) {
        caption = s;
    }
}
