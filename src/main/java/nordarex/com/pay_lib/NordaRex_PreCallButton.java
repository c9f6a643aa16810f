/*
 * Single click hook whose boolean result goes back to its caller.
 */
package nordarex.com.pay_lib;

public interface NordaRex_PreCallButton {

    boolean onComponentClick();
}
