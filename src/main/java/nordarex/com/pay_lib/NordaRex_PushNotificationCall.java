/*
 * Single hook that sets a push notification state and returns a boolean.
 */
package nordarex.com.pay_lib;

public interface NordaRex_PushNotificationCall {

    boolean setPushNotificationState();
}
