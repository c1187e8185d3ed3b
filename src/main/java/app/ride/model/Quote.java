/*
 * Groups a quote's reference, note and currency strings with a Reservation of its details. Every
 * field is null on a new Quote, and each setter stores its argument unchanged, so the Reservation
 * is shared with whoever passed it in.
 */
package app.ride.model;

public class Quote {

    private String quoteReference;
    private Reservation quoteDetails;
    private String quoteNote;
    private String quoteCurrency;

    public String getQuoteReference() {
        return quoteReference;
    }

    public Reservation getQuoteDetails() {
        return quoteDetails;
    }

    public String getQuoteNote() {
        return quoteNote;
    }

    public String getQuoteCurrency() {
        return quoteCurrency;
    }

    public void setQuoteReference(String reference) {
        this.quoteReference = reference;
    }

    public void setQuoteDetails(Reservation quoteDetails) {
        this.quoteDetails = quoteDetails;
    }

    public void setQuoteNote(String note) {
        this.quoteNote = note;
    }

    public void setQuoteCurrency(String quoteCurrency) {
        this.quoteCurrency = quoteCurrency;
    }
}
