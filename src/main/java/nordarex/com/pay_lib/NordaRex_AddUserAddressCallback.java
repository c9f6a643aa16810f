package nordarex.com.pay_lib;

/**
 * Answer to addAccountAddress: (true, new address id) or (false, null).
 */
public interface NordaRex_AddUserAddressCallback {
    void call(boolean success, String addressId);
}
