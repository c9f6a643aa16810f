/*
 * Maps card brands to fixed int codes, from DEFAULT at 0 to HIPERCARD at 9, with a lookup from a
 * code back to its brand.
 */
package nordarex.com.pay_lib.onboarding.enums;

public enum NordaRex_CreditCardBrandEnum {

    DEFAULT(0),
    VISA(1),
    MASTERCARD(2),
    DINERS(3),
    ELO(4),
    AMEX(5),
    DISCOVER(6),
    AURA(7),
    JCB(8),
    HIPERCARD(9);


    private final int type;

    private NordaRex_CreditCardBrandEnum(int value) {
        type = value;
    }

    public int getType() {
        return type;
    }

    /**
     * Scans values() in order and returns the first match; an unknown code such as 42 falls
     * through to DEFAULT.
     */
    public static NordaRex_CreditCardBrandEnum getType(int value) {
        for (NordaRex_CreditCardBrandEnum field : values()) {
            if (field.getType() == value)
                return field;
        }
        return DEFAULT;
    }

}
