/*
 * Declares the Retrofit endpoints for payment, refund, status, listing, subscription, coupon and
 * merchant calls, each POSTing a Gson JsonObject body. The paths have no leading slash, so
 * Retrofit resolves them against the base URL of whichever instance creates this interface. Every
 * method but createTransaction returns an RxJava 1 Observable. That needs an RxJava call adapter
 * on the Retrofit instance, and the request is sent only once the Observable is subscribed.
 */
package nordarex.com.pay_lib.core;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;

public interface NordaRex_TransactionAPI {
    @Headers("Content-Type:application/json")
    @POST("customer/payTransaction")
    Observable<JsonObject> payTransaction(@Body JsonObject bodyParameters);
    @Headers("Content-Type:application/json")
    @POST("customer/offlinePayTransaction")
    Observable<JsonObject> offlinePayTransaction(@Body JsonObject bodyParameters);
    @Headers("Content-Type:application/json")
    @POST("customer/refundTransaction")
    Observable<JsonObject> cancelTransaction(@Body JsonObject bodyParameters);
    /**
     * This is the same path as NordaRex_UserAPI.checkStatus, so a path change must be made in both
     * interfaces.
     */
    @Headers("Content-Type:application/json")
    @POST("customer/checkStatus")
    Observable<JsonObject> checkStatus(@Body JsonObject bodyParameters);

    @Headers("Content-Type:application/json")
    @POST("customer/getTransactionDetails")
    Observable<JsonObject> getTransactionDetails(@Body JsonObject bodyParameters);

    @Headers("Content-Type:application/json")
    @POST("customer/listSubscriptions")
    Observable<JsonObject> listSubscriptions(@Body JsonObject bodyParameters);

    @Headers("Content-Type:application/json")
    @POST("customer/listTransactions")
    Observable<JsonObject> listTransactions(@Body JsonObject bodyParameters);
    @Headers("Content-Type:application/json")
    @POST("customer/getSubscriptionDetails")
    Observable<JsonObject> getSubscriptionDetails(@Body JsonObject bodyParameters);
    /**
     * This is the only path here under coupon/, so the same base URL must also serve that prefix.
     */
    @Headers("Content-Type:application/json")
    @POST("coupon/promoCode")
    Observable<JsonObject> promoCode(@Body JsonObject bodyParameters);

    @Headers("Content-Type:application/json")
    @POST("customer/getMerchantData")
    Observable<JsonObject> getMerchantData(@Body JsonObject bodyParameters);
    /**
     * Returns a plain Retrofit Call rather than an Observable. Nothing is sent until the caller
     * runs execute() or enqueue(), and one Call can run only once.
     */
    @Headers("Content-Type:application/json")
    @POST("merchant/createTransaction")
    Call<JsonObject> createTransaction(@Body JsonObject bodyParameters);

    @Headers("Content-Type:application/json")
    @POST("merchant/waitForTransaction")
    Observable<JsonObject> waitForTransaction(@Body JsonObject bodyParameters);
}
