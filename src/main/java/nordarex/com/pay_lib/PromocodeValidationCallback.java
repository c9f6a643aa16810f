package nordarex.com.pay_lib;

import com.google.gson.JsonObject;

/**
 * Receives the result of a promocode validation.
 */
public interface PromocodeValidationCallback {
    /**
     * newAmount, discountAmount and coupon are null unless the code was claimed.
     */
    void call(boolean claimed, Integer newAmount, Integer discountAmount, JsonObject coupon, String message);
}
