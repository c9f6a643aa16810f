/*
 * Common view of a parsed payment QR code, used by the payment and cancel screens.
 */
package nordarex.com.pay_lib.appToAppFlow;

import java.util.Date;

public interface NordaRex_PaymentModel {

    /**
     * PAYSTATE codes 1 to 4 name payment kinds, and NOT_FOUND uses -1.
     */
    enum PAYSTATE {
        ONLINE(1),
        OFFLINE(2),
        PAY_STATIC(3),
        PAYMENT_TOKEN(4),
        NOT_FOUND(-1);

        private int value;

        PAYSTATE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    String getTransactionId();

    Date getPaymentDate();

    String getMerchantName();

    /**
     * NordaRex_CancelActivity shows this value divided by 100 with two decimals.
     */
    int getAmountValue();

    PAYSTATE getQueryPayType();

    boolean acceptsOfflinePayment();
}
