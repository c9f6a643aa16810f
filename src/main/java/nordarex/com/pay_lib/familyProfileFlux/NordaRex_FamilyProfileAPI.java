/*
 * Retrofit declarations for the shared-card endpoints: each method POSTs a JSON body to a path
 * relative to the client's base URL and returns an RxJava 1 Observable.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;

public interface NordaRex_FamilyProfileAPI {

    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/addSharedCard")
    Observable<JsonObject> addSharedCard(@Body JsonObject body);

    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/acceptSharedCard")
    Observable<JsonObject> acceptSharedCard(@Body JsonObject body);

    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/updateSharedCard")
    Observable<JsonObject> updateSharedCard(@Body JsonObject updateSharedInfo);

    /**
     * Returns the raw Response with a Void body, so callers read the outcome from the status
     * rather than from JSON.
     */
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/deleteSharedCard")
    Observable<Response<Void>> deleteSharedCard(@Body JsonObject updateSharedInfo);

}
