package app.config;

/**
 * Abstract class used for getting payment type ids
 * from Credit Card company names
 *
 */
public abstract class CardTypeCodes {
    
    /**
     * Maps card network names to ids, e.g. "Visa" gives 3; unknown names give 0 and null throws.
     */
    public static int getCardTypeId(String paymentType){
        return  (paymentType.equals("MasterCard")) ? 2 : (
                (paymentType.equals("AmericanExpress")) ? 1:(
                (paymentType.equals("Visa")) ? 3 : (
                (paymentType.equals("DinersClub")) ? 4 : (
                (paymentType.equals("Discover")) ? 5 : (
                (paymentType.equals("Voucher")) ? 6 : (
                (paymentType.equals("Cash")) ? 7 : 0))))));
    }
}
