/*
 * Callback that receives a list of user addresses; its Void return can only be null.
 */
package nordarex.com.pay_lib;

import java.util.ArrayList;

public interface NordaRex_ListAddressCallback {
    Void call(ArrayList<NordaRex_UserAddress> list);
}
