/*
 * Single-method callback that reports whether an address operation succeeded.
 */
package nordarex.com.pay_lib;

public interface NordaRex_UserAddressCallback {
    void call(boolean success);
}
