/*
 * Retrofit interface for merchant and customer endpoints: each method POSTs a JSON object as the
 * body and returns an RxJava Observable of the JSON reply. Paths are relative to the Retrofit base
 * URL, and with Retrofit's RxJava adapter the request is made when the Observable is subscribed.
 */
package nordarex.com.pay_lib.appToAppFlow;

import com.google.gson.JsonObject;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;

public interface NordaRex_MerchantAPI {
  @POST("merchant/createAndPayTransaction")
  @Headers("Content-Type:application/json")
  Observable<JsonObject> createAndPayTransaction(@Body JsonObject body);

  @POST("merchant/createTransaction")
  @Headers("Content-Type:application/json")
  Observable<JsonObject> createTransaction(@Body JsonObject body);

  @POST("merchant/getTransactionDetails")
  @Headers("Content-Type:application/json")
  Observable<JsonObject> getTransactionDetails(@Body JsonObject body);
  
  @POST("merchant/createSubscription")
  @Headers("Content-Type:application/json")
  Observable<JsonObject> createSubscription(@Body JsonObject body);

  @POST("customer/acceptSubscription")
  @Headers("Content-Type:application/json")
  Observable<JsonObject> acceptSubscription(@Body JsonObject body);
}
