package nordarex.com.pay_lib;

public interface NordaRex_PurchaseCall {

    /**
     * The return type is boxed Void, so implementations can only return null.
     */
    Void call(String amount, String ccid, String userSesion, String ppid, PAYTYPE payType, String sessionToken);
}
