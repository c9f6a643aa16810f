package nordarex.com.pay_lib;

/**
 * Answer to getBalance: the prepaid balance in cents, or -1 when it could not be read.
 */
public interface NordaRex_BalanceCallback {
    void onBalanceResponse(int balance);
}
