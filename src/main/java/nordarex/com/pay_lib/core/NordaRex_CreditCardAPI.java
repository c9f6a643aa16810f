/*
 * Declares the card-vault endpoints as Retrofit POST methods, each taking a JsonObject body with a
 * JSON content-type header. NordaRex_ConsumerService builds it from requestVaultRetrofit and calls
 * prepareCard, setDefaultCreditCard and deleteCreditCard through it.
 */
package nordarex.com.pay_lib.core;

import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;

public interface NordaRex_CreditCardAPI {

    @Headers({
            "Content-Type:application/json"
    })
    @POST("prepareCard")
    Observable<JsonObject> prepareCard(@Body JsonObject jsonBody);

    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/setDefaultCard")
    Observable<JsonObject> setDefaultCreditCard(@Body JsonObject jsonObject);

    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/getCardDetails")
    Observable<JsonObject> getCardDetails(@Body JsonObject jsonObject);

    /**
     * Returns Response<Void>, so HTTP errors reach onNext, and sendRequestWithoutResponse decides
     * success from the status code.
     */
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/deleteCard")
    Observable<Response<Void>> deleteCreditCard(@Body JsonObject jsonObject);

    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/deleteSharedCard")
    Observable<Response<Void>> deleteSharedCreditCard(@Body JsonObject jsonObject);

    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/addCard")
    Observable<JsonObject> addCreditCard(@Body JsonObject jsonObject);

    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/listCards")
    Observable<JsonObject> listCards(@Body JsonObject jsonObject);

    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/requestVaultKey")
    Observable<JsonObject> requestVaultKey(@Body JsonObject jsonObject);

}
