/*
 * Callback that reports a newly chosen payment type and its credit card.
 */
package nordarex.com.pay_lib;

public interface NordaRex_OnChangePaymentTypeCallback {
    void onPaymentTypeChanged(PAYTYPE payType, NordaRex_CreditCard creditCard);
}
