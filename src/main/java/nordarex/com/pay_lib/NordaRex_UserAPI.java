package nordarex.com.pay_lib;

import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;

/**
 * Retrofit endpoints for customer operations, all POST requests with a JSON body under
 * "customer/". Each call returns an RxJava Observable; the request runs on subscription. Methods
 * typed Observable<JsonObject> deliver the parsed body and report non-2xx responses through
 * onError. Methods typed Response<Void> emit the response for any status, so callers must check
 * isSuccessful() themselves. requestEmailConfirmation and resendEmailConfirmation hit the same
 * path and differ only in how the result is exposed. openTunnel sends no body at all.
 * sendLoginEmail's Observable<Void> carries no response content.
 */
public interface NordaRex_UserAPI {

    /**
     * Only the HTTP status matters here. The body is discarded, and failures come back as an
     * unsuccessful Response, not as an error.
     */
    @POST("customer/sendLoginSms")
    @Headers({ "Content-Type:application/json" })
    Observable<Response<Void>> resendCustomerSMS(@Body JsonObject body);

    /**
     * Complete customer creation.
     **/
    @POST("customer/completeCustomerCreation")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> completeCustomerCreation(@Body JsonObject body);

    /**
     * Same error handling as the other JsonObject calls. A non-2xx reply ends the stream in
     * onError, so the subscriber must supply an error handler.
     */
    @POST("customer/thirdPartyLogin")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> thirdPartyLogin(@Body JsonObject body);

    /**
     * Confirm email of account
     **/
    @POST("customer/confirmEmailAddress")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> confirmEmailAddress(@Body JsonObject body);

    /**
     * Cancel a pending email change
     **/
    @POST("customer/cancelEmailChange")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> cancelEmailChange(@Body JsonObject body);

    /**
    * Confirm phone number of account
    **/
    @POST("customer/confirmPhoneNumber")
    @Headers({ "Content-Type:application/json" })
    Observable<Response<Void>> confirmPhoneNumber(@Body JsonObject body);

    /**
     * Check if current password is the user account's
     **/
    @POST("customer/checkPassword")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> checkPassword(@Body JsonObject body);

    /**
     * Check the customer status
     **/
    @POST("customer/checkStatus")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> checkStatus(@Body JsonObject body);

    /**
     * Open a tunnel
     **/
    @POST("customer/openTunnel")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> openTunnel();

    /**
     * Wait for the tunnel
     **/
    @POST("customer/waitForTunnel")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> waitForTunnel(@Body JsonObject body);

    /**
     * List the customer's cards
     **/
    @POST("customer/listCards")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> listCards(@Body JsonObject body);

    /**
     * Get the details of a card
     **/
    @POST("customer/getCardDetails")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> getCardDetails(@Body JsonObject body);

    /**
     * Validate a CPF
     **/
    @POST("customer/validateCpf")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> validateCpf(@Body JsonObject body);

    /**
     * Request email confirmation
     **/
    @POST("customer/requestEmailConfirmation")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> requestEmailConfirmation(@Body JsonObject body);

    /**
     * Resend email confirmation
     **/
    @POST("customer/requestEmailConfirmation")
    @Headers({ "Content-Type:application/json" })
    Observable<Response<Void>> resendEmailConfirmation(@Body JsonObject body);

    /**
     * Resend the payment slip by email
     **/
    @POST("customer/resendEmailPaymentSlip")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> resendEmailPaymentSlip(@Body JsonObject body);

    /**
     * Send a login email
     **/
    @POST("customer/sendLoginEmail")
    @Headers({ "Content-Type:application/json" })
    Observable<Void> sendLoginEmail(@Body JsonObject body);

    /**
     * Request a new vault key
     **/
    @POST("customer/requestVaultKey")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> requestVaultKey(@Body JsonObject body);




    /**
     * This method is used to start login
     **/
    @POST("customer/startLogin")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> startLogin(@Body JsonObject body);

    /**
     * This async method is used to complete login
     **/
    @POST("customer/completeLogin")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> completeLogin(@Body JsonObject body);

    /**
     * Validate an SMS or email challenge
     **/
    @POST("customer/validateSmsOrEmailChallenge")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> validateSmsOrEmailChallenge(@Body JsonObject body);

    /**
     * Resend challenge related to SMS factor
     **/
    @POST("customer/resendSmsChallenge")
    @Headers({ "Content-Type:application/json" })
    Observable<Response<Void>> resendSetPhoneSMS(@Body JsonObject body);

    /**
     * This async method is used to logout user
     **/
    @POST("customer/logout")
    @Headers({ "Content-Type:application/json" })
    Observable<Response<Void>> logout(@Body JsonObject body);

    /**
     * Add a new address for the customer
     **/
    @POST("customer/addAddress")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> addAddress(@Body JsonObject body);

    /**
     * Set the customer's default address
     **/
    @POST("customer/setDefaultAddress")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> setDefaultAddress(@Body JsonObject body);

    /**
     * Delete an address from the user address book
     **/
    @POST("customer/deleteAddress")
    @Headers({ "Content-Type:application/json" })
    Observable<Response<Void>> deleteAddress(@Body JsonObject body);

    /**
     * Change the current password by a new one
     **/
    @POST("customer/setPassword")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> setPassword(@Body JsonObject body);

    /**
     * Change the current PIN password by a new one
     **/
    @POST("customer/setPin")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> setPin(@Body JsonObject body);

    /**
     * This async method is used to start pin recovery
     **/
    @POST("customer/startPinRecovery")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> startPinRecovery(@Body JsonObject body);

    /**
     * This async method is used to complete pin recovery
     **/
    @POST("customer/completePinRecovery")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> completePinRecovery(@Body JsonObject body);

    /**
     * This async method is used to start password recovery
     **/
    @POST("customer/startPasswordRecovery")
    @Headers({ "Content-Type:application/json" })
    Observable<Response<Void>> startPasswordRecovery(@Body JsonObject body);

    /**
     * Get the customer's account data
     **/
    @POST("customer/getAccountData")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> getAccountData(@Body JsonObject body);

    /**
     * Get the customer's account data by term
     **/
    @POST("customer/getAccountDataByTerm")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> getAccountDataByTerm(@Body JsonObject body);

    /**
     * Set the customer's account data
     **/
    @POST("customer/setAccountData")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> setAccountData(@Body JsonObject body);

    /**
     * Get the customer's account preferences
     **/
    @POST("customer/getAccountPreferences")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> getAccountPreferences(@Body JsonObject body);

    /**
     * Set the customer's account preferences
     **/
    @POST("customer/setAccountPreferences")
    @Headers({ "Content-Type:application/json" })
    Observable<Response<Void>> setAccountPreferences(@Body JsonObject body);

    /**
     * Get the list of subscriptions
     **/
    @POST("customer/listSubscriptions")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> listSubscriptions(@Body JsonObject body);

    /**
     * Get the list of transactions
     **/
    @POST("customer/listTransactions")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> listTransactions(@Body JsonObject body);

    /**
     * Set geolocation
     **/
    @POST("customer/setGeolocation")
    @Headers({ "Content-Type:application/json" })
    Observable<Response<Void>> setGeolocation(@Body JsonObject body);

    /**
     * Set card for subscriptions
     **/
    @POST("customer/setCardForSubscriptions")
    @Headers({ "Content-Type:application/json" })
    Observable<Response<Void>> setCardForSubscriptions(@Body JsonObject body);

    /**
     * Set phone number
     **/
    @POST("customer/setPhoneNumber")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> setPhoneNumber(@Body JsonObject body);

    /**
     * Start customer creation
     **/
    @POST("customer/startCustomerCreation")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> startCustomerCreation(@Body JsonObject body);

    /**
     * This async method is used to change user email
     **/
    @POST("customer/changeEmailAddress")
    @Headers({ "Content-Type:application/json" })
    Observable<Response<Void>> changeEmailAddress(@Body JsonObject body);

    /**
     * This async method is used to add new card in the wallet
     **/
    @POST("customer/addCard")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> addCard(@Body JsonObject body);

    // PROFILE PHOTO
    @POST("customer/getAccountPhoto")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> getAccountPhoto(@Body JsonObject body);

    /**
     * The counterpart of getAccountPhoto. NordaRex_User keeps the photo as a String in photoData,
     * and getJsonUser includes it in the request body when set.
     */
    @POST("customer/setAccountPhoto")
    @Headers({ "Content-Type:application/json" })
    Observable<JsonObject> setAccountPhoto(@Body JsonObject body);
}
