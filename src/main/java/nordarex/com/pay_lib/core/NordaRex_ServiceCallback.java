/*
 * Reports the outcome of a service call: either its JSON response or the error.
 */
package nordarex.com.pay_lib.core;

import com.google.gson.JsonObject;

public interface NordaRex_ServiceCallback {
    void onSuccess(JsonObject response);

    void onFailure(Throwable throwable);
}
