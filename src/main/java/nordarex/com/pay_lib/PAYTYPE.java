/*
 * Payment types, each holding a payment-mode code string; the last two hold empty strings.
 */
package nordarex.com.pay_lib;

/**
 * Types of payment methods
 */
public enum PAYTYPE {
    CREDIT("1"), DEBIT("2"), CHECKING_ACCOUNT("5"), PAT_ALIMENTACAO(""), PAT_REFEICAO("");

    private final String paymentMode;

    PAYTYPE(String paymode) {
        this.paymentMode = paymode;
    }

    /**
     * Exact, case-sensitive match against the stored code.
     */
    public boolean equalsPaymentMode(String value) {
        return paymentMode.equals(value);
    }

    public String getPaymentMode() {
        return paymentMode;
    }

}
