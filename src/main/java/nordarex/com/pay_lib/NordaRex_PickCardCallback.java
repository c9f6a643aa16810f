/*
 * Callback that receives the id of a chosen card as a string.
 */
package nordarex.com.pay_lib;

public interface NordaRex_PickCardCallback {

    void callBack(String ccID);
}
