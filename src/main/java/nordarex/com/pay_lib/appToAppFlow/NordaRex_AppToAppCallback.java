/*
 * Lets the host app learn when the flow ends; NordaRex_CancelActivity passes whether the cancel
 * succeeded.
 */
package nordarex.com.pay_lib.appToAppFlow;

public interface NordaRex_AppToAppCallback {
    void onFinish(boolean finished);
}
