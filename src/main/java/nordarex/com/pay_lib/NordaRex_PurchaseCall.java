/*
 * Callback that runs a purchase from session token, card id, contact data, pay type and CVV.
 */
package nordarex.com.pay_lib;

public interface NordaRex_PurchaseCall {

    Void call(String sessionToken, String ccid, String email, String phone, PAYTYPE payType, String cvv);
}
