package nordarex.com.pay_lib;

import com.google.gson.JsonObject;

/**
 * Receives the result of a promocode validation.
 */
public interface PromocodeValidationCallback {
    /**
     * promocodeId and statusCode are boxed Integers, so implementations may receive null.
     */
    void call(boolean success, Integer promocodeId, Integer statusCode, JsonObject body, String amountAfterDiscount);
}
