/*
 * Declares the card endpoints as a Retrofit interface: each method posts a caller-built JSON body
 * to a path relative to the base URL and returns an RxJava Observable that runs the call when
 * subscribed.
 */
package nordarex.com.pay_lib;

import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;

public interface NordaRex_CreditCardAPI {
    @Headers("Content-Type:application/json")
    @POST("customer/addCard")
    Observable<JsonObject> addCreditCard(@Body JsonObject res);

    /**
     * Response<Void> gives the caller the HTTP status and headers while discarding any body; the
     * same holds for deleteSharedCreditCard.
     */
    @Headers("Content-Type:application/json")
    @POST("customer/deleteCard")
    Observable<Response<Void>> deleteCreditCard(@Body JsonObject res);

    @Headers("Content-Type:application/json")
    @POST("customer/deleteSharedCard")
    Observable<Response<Void>> deleteSharedCreditCard(@Body JsonObject res);

    @Headers("Content-Type:application/json")
    @POST("customer/requestVaultKey")
    Observable<JsonObject> requestVaultKey(@Body JsonObject res);

    @Headers("Content-Type:application/json")
    @POST("customer/getCardDetails")
    Observable<JsonObject> getCardDetails(@Body JsonObject res);


    @Headers("Content-Type:application/json")
    @POST("customer/listCards")
    Observable<JsonObject> listCards(@Body JsonObject res);

    @Headers("Content-Type:application/json")
    @POST("customer/setDefaultCard")
    Observable<JsonObject> setDefaultCreditCard(@Body JsonObject res);

    /**
     * Unlike the others this path has no customer/ prefix, so it resolves directly under the base
     * URL.
     */
    @Headers("Content-Type:application/json")
    @POST("prepareCard")
    Observable<JsonObject> prepareCard(@Body JsonObject res);
}
