/*
 * Callback interface receiving the email, password and status reported on login.
 */
package nordarex.com.pay_lib;

public interface NordaRex_LoginCallback {
    public void onLogin(String email, String password, String status);
}
