/*
 * Declares one callback, onInputCardNumber, that receives a card type as a byte.
 */
package nordarex.com.pay_lib.onboarding.interfaces;

public interface NordaRex_InputCardNumberCallback {

    void onInputCardNumber(byte cardType);
}
