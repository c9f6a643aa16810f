/*
 * Gives each payment mode a fixed numeric code from 1 to 5, read through getNumericType.
 */
package nordarex.com.pay_lib.prepaidAccount.Util;

public class NordaRex_PrepaidEnumUtil {
    public enum PaymentMode {
        CREDIT_CARD(1),
        DEBIT_CARD(2),
        BANK_SLIP(3),
        AUTOMATIC_DEBIT(4),
        PREPAID_ACCOUNT_SUMMARY(5);

        private int type;
        PaymentMode(int type) {
            this.type = type;
        }

        public int getNumericType() {
            return type;
        }
    }
}
