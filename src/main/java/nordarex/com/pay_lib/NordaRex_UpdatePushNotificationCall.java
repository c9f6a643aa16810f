/*
 * Callback whose one method receives a boolean push notification registration flag.
 */
package nordarex.com.pay_lib;

public interface NordaRex_UpdatePushNotificationCall {
    void updatePushNotification(boolean registered);
}
