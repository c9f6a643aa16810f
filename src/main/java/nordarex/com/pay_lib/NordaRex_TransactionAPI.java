/*
 * Declares the Retrofit endpoints used for payments, transactions, subscriptions and coupons. Each
 * method POSTs a Gson JsonObject as the JSON body to a path relative to the Retrofit base URL and
 * yields the response parsed as a JsonObject. All but createTransaction return an RxJava
 * Observable, which sends the request when subscribed. createTransaction returns a Call that the
 * caller must execute or enqueue.
 */
package nordarex.com.pay_lib;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;

public interface NordaRex_TransactionAPI {

    @Headers("Content-Type:application/json")
    @POST("customer/payTransaction")
    Observable<JsonObject> payTransaction(@Body JsonObject body);

    @Headers("Content-Type:application/json")
    @POST("customer/offlinePayTransaction")
    Observable<JsonObject> offlinePayTransaction(@Body JsonObject body);

    @Headers("Content-Type:application/json")
    @POST("merchant/createTransaction")
    Call<JsonObject> createTransaction(@Body JsonObject body);

    @Headers("Content-Type:application/json")
    @POST("merchant/waitForTransaction")
    Observable<JsonObject> waitForTransaction(@Body JsonObject body);

    @Headers("Content-Type:application/json")
    @POST("customer/listTransactions")
    Observable<JsonObject> listTransactions(@Body JsonObject body);

    @Headers("Content-Type:application/json")
    @POST("customer/listSubscriptions")
    Observable<JsonObject> listSubscriptions(@Body JsonObject body);

    /**
     * The Java name is cancelTransaction, but the request goes to the refundTransaction path.
     */
    @Headers("Content-Type:application/json")
    @POST("customer/refundTransaction")
    Observable<JsonObject> cancelTransaction(@Body JsonObject body);

    @Headers("Content-Type:application/json")
    @POST("customer/getTransactionDetails")
    Observable<JsonObject> getTransactionDetails(@Body JsonObject body);

    @Headers("Content-Type:application/json")
    @POST("customer/getSubscriptionDetails")
    Observable<JsonObject> getSubscriptionDetails(@Body JsonObject body);

    @Headers("Content-Type:application/json")
    @POST("coupon/promoCode")
    Observable<JsonObject> promoCode(@Body JsonObject body);

    @Headers("Content-Type:application/json")
    @POST("customer/checkStatus")
    Observable<JsonObject> checkStatus(@Body JsonObject body);

    @Headers("Content-Type:application/json")
    @POST("customer/getMerchantData")
    Observable<JsonObject> getMerchantData(@Body JsonObject body);


}
