/*
 * Callback interface with a single no-argument method, onLogout.
 */
package nordarex.com.pay_lib;

public interface NordaRex_LogoutCallback {
    public void onLogout();
}
