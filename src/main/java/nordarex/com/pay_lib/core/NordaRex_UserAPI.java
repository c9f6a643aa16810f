/*
 * Declares the Retrofit endpoints for customer sessions and accounts: login and logout, tunnel and
 * status checks, account creation, cards, addresses, preferences, password, phone, email, PIN,
 * photo and vault key requests, plus transaction and subscription listings. Every method POSTs to
 * a customer/ path relative to the Retrofit base URL and returns an RxJava 1 Observable that sends
 * the request when subscribed. Methods typed Observable<JsonObject> emit the parsed reply body.
 * Methods typed Observable<Response<Void>> emit only the HTTP response, whose body Retrofit reads
 * and drops. All take a JsonObject body except openTunnel.
 */
package nordarex.com.pay_lib.core;

import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;

public interface NordaRex_UserAPI {
    /**
     * The result is wrapped in Response, so with the RxJava adapter an HTTP error status arrives
     * as a normal emission rather than through onError. Callers have to check isSuccessful() or
     * code().
     */
    @Headers("Content-Type:application/json")
    @POST("customer/logout")
    Observable<Response<Void>> logout(@Body JsonObject bodyParameters);

    @Headers("Content-Type:application/json")
    @POST("customer/waitForTunnel")
    Observable<JsonObject> waitForTunnel(@Body JsonObject bodyParameters);

    /**
     * This is the same path as NordaRex_TransactionAPI.checkStatus. Keep the two declarations in
     * step if the path or body changes.
     */
    @Headers("Content-Type:application/json")
    @POST("customer/checkStatus")
    Observable<JsonObject> checkStatus(@Body JsonObject bodyParameters);

    @Headers("Content-Type:application/json")
    @POST("customer/validateCpf")
    Observable<JsonObject> validateCpf(@Body JsonObject bodyParameters);

    @Headers("Content-Type:application/json")
    @POST("customer/openTunnel")
    Observable<JsonObject> openTunnel();

    /**
     * Returns Response<Void>, so a rejected location update shows up only in the status code.
     */
    @Headers("Content-Type:application/json")
    @POST("customer/setGeolocation")
    Observable<Response<Void>> setGeolocation(@Body JsonObject bodyParameters);

    @Headers("Content-Type:application/json")
    @POST("customer/startLogin")
    Observable<JsonObject> startLogin(@Body JsonObject bodyParameters);

    /**
     * Emits only the Response, so a failed status is not an error signal here.
     */
    @Headers("Content-Type:application/json")
    @POST("customer/sendLoginEmail")
    Observable<Response<Void>> sendLoginEmail(@Body JsonObject bodyParameters);

    /**
     * The Java name differs from the path: this posts to sendLoginSms, and the path is what the
     * server matches.
     */
    @Headers("Content-Type:application/json")
    @POST("customer/sendLoginSms")
    Observable<Response<Void>> resendCustomerSMS(@Body JsonObject bodyParameters);

    @Headers("Content-Type:application/json")
    @POST("customer/thirdPartyLogin")
    Observable<JsonObject> thirdPartyLogin(@Body JsonObject bodyParameters);

    //Transactions
    @Headers("Content-Type:application/json")
    @POST("customer/listTransactions")
    Observable<JsonObject> listTransactions(@Body JsonObject bodyParameters);

    /**
     * listSubscriptions and listTransactions above also appear in NordaRex_TransactionAPI with the
     * same paths. A change to either path has to be made in both interfaces.
     */
    @Headers("Content-Type:application/json")
    @POST("customer/listSubscriptions")
    Observable<JsonObject> listSubscriptions(@Body JsonObject bodyParameters);

    @Headers("Content-Type:application/json")
    @POST("customer/resendEmailPaymentSlip")
    Observable<JsonObject> resendEmailPaymentSlip(@Body JsonObject bodyParameters);

    //Create Account
    @Headers("Content-Type:application/json")
    @POST("customer/startCustomerCreation")
    Observable<JsonObject> startCustomerCreation(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/completeCustomerCreation")
    Observable<JsonObject> completeCustomerCreation(@Body JsonObject params);

    //Add Card
    @Headers("Content-Type:application/json")
    @POST("customer/listCards")
    Observable<JsonObject> listCards(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/getCardDetails")
    Observable<JsonObject> getCardDetails(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/addCard")
    Observable<JsonObject> addCard(@Body JsonObject params);

    //User
    @Headers("Content-Type:application/json")
    @POST("customer/getAccountData")
    Observable<JsonObject> getAccountData(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/getAccountDataByTerm")
    Observable<JsonObject> getAccountDataByTerm(@Body JsonObject params);

    /**
     * Unlike setAccountPreferences, this emits a JsonObject, so a non-2xx reply reaches onError as
     * an HttpException.
     */
    @Headers("Content-Type:application/json")
    @POST("customer/setAccountData")
    Observable<JsonObject> setAccountData(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/addAddress")
    Observable<JsonObject> addAddress(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/setDefaultAddress")
    Observable<JsonObject> setDefaultAddress(@Body JsonObject params);

    /**
     * Like logout, this returns Response<Void>: success has to be read from the status code
     * because the body is discarded.
     */
    @Headers("Content-Type:application/json")
    @POST("customer/deleteAddress")
    Observable<Response<Void>> deleteAddress(@Body JsonObject params);

    /**
     * The write side returns Response<Void>; the stored preferences come back only through
     * getAccountPreferences below.
     */
    @Headers("Content-Type:application/json")
    @POST("customer/setAccountPreferences")
    Observable<Response<Void>> setAccountPreferences(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/getAccountPreferences")
    Observable<JsonObject> getAccountPreferences(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/checkPassword")
    Observable<JsonObject> checkPassword(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/setPassword")
    Observable<JsonObject> setPassword(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/setPhoneNumber")
    Observable<JsonObject> setPhoneNumber(@Body JsonObject params);

    /**
     * Posts to the same path as requestEmailConfirmation further down. This variant drops the body
     * and yields only the Response, while the other emits the JsonObject, so pick by whether the
     * reply content is needed.
     */
    @Headers("Content-Type:application/json")
    @POST("customer/requestEmailConfirmation")
    Observable<Response<Void>> resendEmailConfirmation(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/changeEmailAddress")
    Observable<Response<Void>> changeEmailAddress(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/confirmEmailAddress")
    Observable<JsonObject> confirmEmailAddress(@Body JsonObject params);

    /**
     * Named for the phone-setting flow but bound to resendSmsChallenge, not to the sendLoginSms
     * path used by resendCustomerSMS.
     */
    @Headers("Content-Type:application/json")
    @POST("customer/resendSmsChallenge")
    Observable<Response<Void>> resendSetPhoneSMS(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/confirmPhoneNumber")
    Observable<Response<Void>> confirmPhoneNumber(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/setPin")
    Observable<JsonObject> setPin(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/startPinRecovery")
    Observable<JsonObject> startPinRecovery(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/getAccountPhoto")
    Observable<JsonObject> getAccountPhoto(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/validateSmsOrEmailChallenge")
    Observable<JsonObject> validateSmsOrEmailChallenge(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/startPasswordRecovery")
    Observable<Response<Void>> startPasswordRecovery(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/completePinRecovery")
    Observable<JsonObject> completePinRecovery(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/cancelEmailChange")
    Observable<JsonObject> cancelEmailChange(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/setAccountPhoto")
    Observable<JsonObject> setAccountPhoto(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/completeLogin")
    Observable<JsonObject> completeLogin(@Body JsonObject params);

    /**
     * Returns Response<Void>, so a rejected card or request shows only as a non-success status
     * code.
     */
    @Headers("Content-Type:application/json")
    @POST("customer/setCardForSubscriptions")
    Observable<Response<Void>> setCardForSubscriptions(@Body JsonObject params);

    /**
     * Uses the same customer/requestEmailConfirmation path as resendEmailConfirmation but emits
     * the parsed JSON reply. Here an HTTP error surfaces through onError instead of as a Response.
     */
    @Headers("Content-Type:application/json")
    @POST("customer/requestEmailConfirmation")
    Observable<JsonObject> requestEmailConfirmation(@Body JsonObject params);

    @Headers("Content-Type:application/json")
    @POST("customer/requestVaultKey")
    Observable<JsonObject> requestVaultKey(@Body JsonObject params);
}
