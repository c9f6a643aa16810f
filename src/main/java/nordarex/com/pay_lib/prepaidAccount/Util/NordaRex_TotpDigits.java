/*
 * Each digit count stores 10 to that power, e.g. SEVEN holds 10_000_000.
 */
package nordarex.com.pay_lib.prepaidAccount.Util;

public enum NordaRex_TotpDigits {
    SIX(1_000_000),
    SEVEN(10_000_000),
    EIGHT(100_000_000);

    private int digits;

    private NordaRex_TotpDigits(int digits) {
        this.digits = digits;
    }

    public int getValue() {
        return digits;
    }
}
