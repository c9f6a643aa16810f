/*
 * Declares a no-argument callback, onDataChange, that other components implement.
 */
package nordarex.com.pay_lib;

public interface NordaRex_DataChangeCallback {
    void onDataChange();
}
