/*
 * Wraps account, card-vault and tunnel requests of a payment backend as callback methods for
 * Android callers. Each public method builds a Gson JsonObject body, then hands the Retrofit
 * Observable to sendRequest or sendRequestWithoutResponse. Bodies often carry device data, the
 * library version and the application id, plus a geolocation object whenever
 * NordaRex_SystemUtils.getLocation() returns one. Login and account-creation methods take a
 * loginToken or creationToken from the caller, while session-bound methods read the sessionToken
 * field at call time, so the token given to the constructor or to setSessionToken must be current
 * before they run. Two flows chain calls internally: setPhoneNumber confirms the number with a
 * token from its first response, and logout clears the stored user only after the server accepts
 * the request.
 */
package nordarex.com.pay_lib.core;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import nordarex.com.pay_lib.NordaRex_AppId;
import nordarex.com.pay_lib.NordaRex_Device;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_ServiceUtil;
import nordarex.com.pay_lib.utils.NordaRex_ServerCode;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.io.IOException;
import java.util.HashMap;

import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NordaRex_ConsumerService {

    /**
     * Retrofit proxy over the client from requestRetrofit; most requests in this class go through
     * it.
     */
    private NordaRex_UserAPI accountService;
    /**
     * Same API interface, but built on the client from requestTimeoutRetrofit; waitForTunnel is
     * the only method that calls it.
     */
    private NordaRex_UserAPI accountServiceTimeout;
    /**
     * Card API built on the client from requestVaultRetrofit; prepareCard, deleteCard and
     * setDefaultCard go through it instead of accountService.
     */
    private NordaRex_CreditCardAPI vaultService;
    private NordaRex_UserAPI serviceCustomer;
    private NordaRex_TransactionAPI transactionService;
    /**
     * Copied into each session-bound body when the body is built. A null token is written by
     * Gson's addProperty as a JSON null, and logout sets the field to null after a successful
     * call.
     */
    private String sessionToken;

    /**
     * Builds all service proxies once per instance. The token may be null; session-bound methods
     * then send sessionToken as JSON null until setSessionToken supplies one.
     */
    public NordaRex_ConsumerService(String token) {
        this.sessionToken = token;
        this.accountService = NordaRex_SystemUtils.requestRetrofit().create(NordaRex_UserAPI.class);
        this.accountServiceTimeout = NordaRex_SystemUtils.requestTimeoutRetrofit().create(NordaRex_UserAPI.class);
        this.vaultService = NordaRex_SystemUtils.requestVaultRetrofit().create(NordaRex_CreditCardAPI.class);
        this.transactionService = NordaRex_SystemUtils.requestRetrofit().create(NordaRex_TransactionAPI.class);
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * subscribeOn(io) runs the HTTP call off the main thread, and observeOn(mainThread) delivers
     * the result on the Android main thread, so callbacks may touch views. With a JsonObject body
     * type, Retrofit's Rx adapter reports non-2xx statuses as errors, so those arrive in onFailure
     * along with transport failures. The subscription is not kept, so a started request cannot be
     * cancelled from here.
     */
    private void sendRequest(Observable<JsonObject> observable, final NordaRex_ServiceCallback callback) {
        observable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        callback.onSuccess(jsonObject);
                    }
                });
    }

    /**
     * Used for endpoints whose answer has no body. Because the emitted type is Response<Void>,
     * Retrofit passes non-2xx statuses to onNext instead of onError, so the status check below
     * decides the outcome and onError sees only transport failures. Success is reported as a new,
     * empty JsonObject, so these endpoints share the NordaRex_ServiceCallback signature with the
     * others.
     */
    private void sendRequestWithoutResponse(Observable<Response<Void>> observable, final NordaRex_ServiceCallback callback) {
        observable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Response<Void>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        // A null response skips parsing and fails with a fixed message.
                        if(response != null) {

                            if (response.isSuccessful()) {
                                callback.onSuccess(new JsonObject());
                            } else {
                                // The error body is parsed as a JSON object, and
                                // NordaRex_ServiceUtil extracts the message that becomes the
                                // Throwable message.
                                JsonParser parser = new JsonParser();
                                JsonObject error;
                                try {
                                    // errorBody().string() reads the error body; an IOException
                                    // while reading it goes to onFailure unchanged.
                                    error = parser.parse(response.errorBody().string()).getAsJsonObject();
                                    callback.onFailure(new Throwable(NordaRex_ServiceUtil.getErrorMessageFromJson(error)));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    callback.onFailure(e);
                                }
                            }
                        }else{
                            callback.onFailure(new Throwable("Erro ao se comunicar com o servidor"));
                        }
                    }
                });
    }

    /**
     * Opens a login for the given identifier without any session token. sendSms is always false
     * here; sendLoginSms and sendLoginEmail request delivery in separate calls.
     */
    public void startLogin(Context context, String userId, final NordaRex_ServiceCallback callback) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("identifier", userId);
        jsonObject.add("device", new NordaRex_Device().getDeviceGson(context));
        jsonObject.addProperty("sendSms", false);
        jsonObject.addProperty("libVersion", NordaRex_SystemUtils.getLibVersion(context));

        JsonObject geoLocationJson = NordaRex_SystemUtils.getLocation();
        if (geoLocationJson != null) {
            jsonObject.add("geolocation", geoLocationJson);
        }

        // Built from the library flags. For example, with only isNeedsFullName and isNeedsCpf true
        // it becomes ["fullName","cpf"], and with no flag set an empty array is still sent.
        JsonArray requiredAccountData = new JsonArray();
        if (NordaRex_Lib4all.isNeedsFullName()) {
            requiredAccountData.add("fullName");
        }
        if (NordaRex_Lib4all.isNeedsCpf()) {
            requiredAccountData.add("cpf");
        }
        if (NordaRex_Lib4all.isNeedsBirthdate()) {
            requiredAccountData.add("birthdate");
        }
        jsonObject.add("requiredAccountData", requiredAccountData);
        // Here applicationId is left out when unset, not sent as null.
        if (NordaRex_Lib4all.getInstance().getApplicationId() != null) {
            jsonObject.addProperty("applicationId", NordaRex_Lib4all.getInstance().getApplicationId());
        }

        Observable<JsonObject> startLogin = accountService.startLogin(jsonObject);
        sendRequest(startLogin, callback);
    }

    /**
     * The cpf is checked against a creationToken, not the session token.
     */
    public void validateCpf(String token, String cpf, final NordaRex_ServiceCallback callback) {

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("creationToken", token);
        jsonObject.addProperty("cpf", cpf);

        Observable<JsonObject> validateCpf = accountService.validateCpf(jsonObject);
        sendRequest(validateCpf, callback);
    }

    public void sendLoginSms(String token, boolean isLoginToken, final NordaRex_ServiceCallback callback) {
        JsonObject jsonObject = new JsonObject();

        // isLoginToken picks the key: true sends the token as loginToken, false as creationToken;
        // sendLoginEmail uses the same rule.
        if (isLoginToken)
            jsonObject.addProperty("loginToken", token);
        else
            jsonObject.addProperty("creationToken", token);

        // This endpoint answers without a body, so success reaches the callback as an empty
        // JsonObject.
        Observable<Response<Void>> resendSMS = accountService.resendCustomerSMS(jsonObject);
        sendRequestWithoutResponse(resendSMS, callback);
    }

    public void sendLoginEmail(String token, boolean isLoginToken, final NordaRex_ServiceCallback callback) {
        JsonObject jsonObject = new JsonObject();

        if (isLoginToken)
            jsonObject.addProperty("loginToken", token);
        else
            jsonObject.addProperty("creationToken", token);

        Observable<Response<Void>> sendLoginEmail = accountService.sendLoginEmail(jsonObject);
        sendRequestWithoutResponse(sendLoginEmail, callback);
    }

    /**
     * Plain password login: all four third-party arguments are null, so the full overload leaves
     * those keys out.
     */
    public void completeLoginWithPassword(String password, String loginToken, final NordaRex_ServiceCallback callback, Context context) {
        completeLoginWithPassword(password, loginToken, null, null, null, null, callback, context);
    }

    public void completeLoginWithPassword(String password, String loginToken, String thirdPartyLoginKey, String thirdPartyLoginToken, Integer thirdPartyType, Boolean nativeSdk, final NordaRex_ServiceCallback callback, Context context) {

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("device", new NordaRex_Device().getDeviceGson(context));
        jsonObject.addProperty("loginToken", loginToken);

        JsonObject geoLocationJson = NordaRex_SystemUtils.getLocation();
        if (geoLocationJson != null) {
            jsonObject.add("geolocation", geoLocationJson);
        }

        jsonObject.addProperty("password", password);

        // The four third-party keys are written only when a key is given; the other three are then
        // written even if null, as JSON null.
        if (thirdPartyLoginKey != null) {
            jsonObject.addProperty("thirdPartyAccount", thirdPartyLoginKey);
            jsonObject.addProperty("thirdPartyToken", thirdPartyLoginToken);
            jsonObject.addProperty("thirdPartyType", thirdPartyType);
            jsonObject.addProperty("nativeSDK", nativeSdk);
        }

        Observable<JsonObject> completeLogin = accountService.completeLogin(jsonObject);
        sendRequest(completeLogin, callback);
    }

    /**
     * Challenge login without third-party data; the full overload leaves the third-party keys out.
     */
    public void completeLoginWithChallenge(String challenge, String loginToken, final NordaRex_ServiceCallback callback, Context context) {
        completeLoginWithChallenge(challenge, loginToken, null, null, null, null, callback, context);
    }

    /**
     * Same body as completeLoginWithPassword, with challenge in place of password, posted to the
     * same completeLogin endpoint.
     */
    public void completeLoginWithChallenge(String challenge, String loginToken, String thirdPartyLoginKey, String thirdPartyLoginToken, Integer thirdPartyType, Boolean nativeSdk, final NordaRex_ServiceCallback callback, Context context) {

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("device", new NordaRex_Device().getDeviceGson(context));
        jsonObject.addProperty("loginToken", loginToken);

        JsonObject geoLocationJson = NordaRex_SystemUtils.getLocation();
        if (geoLocationJson != null) {
            jsonObject.add("geolocation", geoLocationJson);
        }

        jsonObject.addProperty("challenge", challenge);

        if (thirdPartyLoginKey != null) {
            jsonObject.addProperty("thirdPartyAccount", thirdPartyLoginKey);
            jsonObject.addProperty("thirdPartyToken", thirdPartyLoginToken);
            jsonObject.addProperty("thirdPartyType", thirdPartyType);
            jsonObject.addProperty("nativeSDK", nativeSdk);
        }

        Observable<JsonObject> completeLogin = accountService.completeLogin(jsonObject);
        sendRequest(completeLogin, callback);
    }

    /**
     * Uses the current sessionToken to authorise the change.
     */
    public void setNewPassword(String oldPassword, String newPassword, final NordaRex_ServiceCallback callback) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sessionToken", sessionToken);

        JsonObject geoLocationJson = NordaRex_SystemUtils.getLocation();
        if (geoLocationJson != null) {
            jsonObject.add("geolocation", geoLocationJson);
        }

        // A null oldPassword is sent as an explicit JSON null, so the key is always present.
        if (oldPassword != null) {
            jsonObject.addProperty("oldPassword", oldPassword);
        } else {
            jsonObject.add("oldPassword", JsonNull.INSTANCE);
        }

        jsonObject.addProperty("newPassword", newPassword);

        Observable<JsonObject> setPassword = accountService.setPassword(jsonObject);
        sendRequest(setPassword, callback);
    }

    public void getAccountData(final NordaRex_ServiceCallback callback) {
        JsonObject jsonObject = new JsonObject();

        JsonObject geoLocationJson = NordaRex_SystemUtils.getLocation();
        if (geoLocationJson != null) {
            jsonObject.add("geolocation", geoLocationJson);
        }

        jsonObject.addProperty("sessionToken", sessionToken);

        // Fixed field names requested in this order; a new field must be added to this array to be
        // fetched.
        String[] params = {"customerId", "cpf", "fullName", "birthdate", "phoneNumber", "emailAddress", "jobPosition", "employer", "totpKey"};

        JsonArray array = new JsonArray();
        for (String s : params) {
            array.add(s);
        }
        jsonObject.add("data", array);

        Observable<JsonObject> getAccountData = accountService.getAccountData(jsonObject);
        sendRequest(getAccountData, callback);
    }

    /**
     * Fetches the card list for the current session.
     */
    public void getUserCardList(Context ctx, final NordaRex_ServiceCallback callback) {

        JsonObject getCardsJson = new JsonObject();
        getCardsJson.addProperty("sessionToken", sessionToken);
        getCardsJson.addProperty("pendingSharedCards", true);
        // Always asks for the first page, from itemIndex 0 with itemCount 99, including pending
        // shared cards.
        getCardsJson.addProperty("itemIndex", 0);
        getCardsJson.addProperty("itemCount", 99);
        getCardsJson.addProperty("libVersion", NordaRex_SystemUtils.getLibVersion(ctx));

        JsonObject geoLocationJson = NordaRex_SystemUtils.getLocation();
        if (geoLocationJson != null) {
            getCardsJson.add("geolocation", geoLocationJson);
        }

        // applicationId is always written here, as JSON null when unset, unlike in startLogin.
        getCardsJson.addProperty("applicationId", NordaRex_Lib4all.getInstance().getApplicationId());

        Observable<JsonObject> listCards = accountService.listCards(getCardsJson);
        sendRequest(listCards, callback);
    }

    /**
     * Session-bound; the response object goes to the callback unchanged.
     */
    public void getAccountPhoto(final NordaRex_ServiceCallback callback) {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("sessionToken", sessionToken);

        JsonObject geoLocationJson = NordaRex_SystemUtils.getLocation();
        if (geoLocationJson != null) {
            jsonObject.add("geolocation", geoLocationJson);
        }

        Observable<JsonObject> getCardDetails = accountService.getAccountPhoto(jsonObject);
        sendRequest(getCardDetails, callback);
    }

    /**
     * The userId argument is not written into the body; only email, phone, device and library data
     * identify the new customer.
     */
    public void startCustomerCreation(Context context, String phoneNumber, String email, String userId, boolean sendSms, final NordaRex_ServiceCallback callback) {

        JsonObject jsonObject = new JsonObject();

        // Email and phone are each written only when non-null.
        if (email != null) {
            jsonObject.addProperty("emailAddress", email);
        }

        if (phoneNumber != null) {
            jsonObject.addProperty("phoneNumber", phoneNumber);
        }

        jsonObject.add("device", new NordaRex_Device().getDeviceGson(context));

        if (NordaRex_Lib4all.getInstance().getApplicationId() != null) {
            jsonObject.addProperty("applicationId", NordaRex_Lib4all.getInstance().getApplicationId());
        }

        // The sendSms key is present only when true; false is expressed by leaving it out.
        if (sendSms) {
            jsonObject.addProperty("sendSms", sendSms);
        }

        JsonObject geoLocationJson = NordaRex_SystemUtils.getLocation();
        if (geoLocationJson != null) {
            jsonObject.add("geolocation", geoLocationJson);
        }

        jsonObject.addProperty("libVersion", NordaRex_SystemUtils.getLibVersion(context));
        // requestVaultKey is always true.
        jsonObject.addProperty("requestVaultKey", true);

        Observable<JsonObject> startCustomerCreation = accountService.startCustomerCreation(jsonObject);
        sendRequest(startCustomerCreation, callback);
    }

    /**
     * The caller supplies the creationToken; the OnTaskCompleted overload below reads it from
     * NordaRex_TempUser instead.
     */
    public void validateSmsOrEmailChallenge(String token, String challenge, final NordaRex_ServiceCallback callback, Context context) {
        JsonObject jsonObject = new JsonObject();

        jsonObject.add("device", new NordaRex_Device().getDeviceGson(context));
        jsonObject.addProperty("creationToken", token);
        jsonObject.addProperty("challenge", challenge);

        JsonObject geoLocationJson = NordaRex_SystemUtils.getLocation();
        if (geoLocationJson != null) {
            jsonObject.add("geolocation", geoLocationJson);
        }

        Observable<JsonObject> validateSmsOrEmailChallenge = accountService.validateSmsOrEmailChallenge(jsonObject);
        sendRequest(validateSmsOrEmailChallenge, callback);
    }

    /**
     * Passes null third-party arguments, so the full overload takes the password path.
     */
    public void completeCustomerCreation(String token, String userId, String userDescription, String phoneNumber, String email, String cpf, String fullName, String birthdate, String challenge, String password, final NordaRex_ServiceCallback callback, Context context) {
        completeCustomerCreation(token, userId, userDescription, phoneNumber, email, cpf, fullName, birthdate, challenge, password, null, null, null, callback, context);
    }

    /**
     * Also passes null userId and userDescription, so userName and bioDescription are left out of
     * accountData.
     */
    public void completeCustomerCreation(String token, String phoneNumber, String email, String cpf, String fullName, String birthdate, String challenge, String password, final NordaRex_ServiceCallback callback, Context context) {
        completeCustomerCreation(token, null, null, phoneNumber, email, cpf, fullName, birthdate, challenge, password, null, null, null, callback, context);
    }

    public void completeCustomerCreation(String token, String userId, String userDescription, String phoneNumber, String email, String cpf, String fullName, String birthdate, String challenge, String password, String thirdPartyLoginToken, Integer thirdPartyType, Boolean nativeSdk, final NordaRex_ServiceCallback callback, Context context) {
        JsonObject jsonObject = new JsonObject();

        jsonObject.add("device", new NordaRex_Device().getDeviceGson(context));
        jsonObject.addProperty("creationToken", token);
        jsonObject.addProperty("challenge", challenge);

        // Holds only the non-null fields. For example, with only phoneNumber and cpf given it is
        // {"phoneNumber":…,"cpf":…}; userId is sent as userName and userDescription as
        // bioDescription.
        JsonObject accountData = new JsonObject();
        if (phoneNumber != null) {
            accountData.addProperty("phoneNumber", phoneNumber);
        }
        if (email != null) {
            accountData.addProperty("emailAddress", email);
        }
        if (cpf != null) {
            accountData.addProperty("cpf", cpf);
        }
        if (fullName != null) {
            accountData.addProperty("fullName", fullName);
        }
        if (birthdate != null) {
            accountData.addProperty("birthdate", birthdate);
        }

        if (userId != null) {
            accountData.addProperty("userName", userId);
        }

        if (userDescription != null) {
            accountData.addProperty("bioDescription", userDescription);
        }

        jsonObject.add("accountData", accountData);

        JsonObject geoLocationJson = NordaRex_SystemUtils.getLocation();
        if (geoLocationJson != null) {
            jsonObject.add("geolocation", geoLocationJson);
        }

        // Exactly one credential path is written. A non-null thirdPartyLoginToken drops the
        // password and takes the account name from NordaRex_Lib4all rather than from an argument;
        // otherwise only the password is sent.
        if (thirdPartyLoginToken != null) {
            jsonObject.addProperty("thirdPartyAccount", NordaRex_Lib4all.getInstance().getThirdPartyLoginAppName());
            jsonObject.addProperty("thirdPartyToken", thirdPartyLoginToken);
            jsonObject.addProperty("thirdPartyType", thirdPartyType);
            jsonObject.addProperty("nativeSDK", nativeSdk);
        } else {
            jsonObject.addProperty("password", password);
        }

        Observable<JsonObject> completeCustomerCreation = accountService.completeCustomerCreation(jsonObject);
        sendRequest(completeCustomerCreation, callback);
    }

    /**
     * Updates account fields for the current session from a name-to-value map.
     */
    public void setAccountData(HashMap<String, String> args, final NordaRex_ServiceCallback callback) {

        // An empty map returns at once: no request is made and the callback is never called.
        if (args.size() == 0) {
            return;
        }

        JsonObject jsonObject = new JsonObject();

        JsonObject geoLocationJson = NordaRex_SystemUtils.getLocation();
        if (geoLocationJson != null) {
            jsonObject.add("geolocation", geoLocationJson);
        }

        JsonObject paramsJson = new JsonObject();

        // Each map entry becomes one string property of data, and a null value becomes JSON null.
        // Map iteration order decides the key order.
        for (String s : args.keySet()) {
            paramsJson.addProperty(s, args.get(s));
        }

        jsonObject.add("data", paramsJson);
        jsonObject.addProperty("sessionToken", sessionToken);

        Observable<JsonObject> setAccountData = accountService.setAccountData(jsonObject);
        sendRequest(setAccountData, callback);
    }

    /**
     * Runs two requests in sequence. The first submits the new number and must return
     * phoneChangeToken; confirmPhoneNumber is sent only after it succeeds. The caller's callback
     * sees only the confirmation result or the first failure. cpfNumber is sent under pin, and
     * only when non-null.
     */
    public void setPhoneNumber(String phone, String cpfNumber, final NordaRex_ServiceCallback callback) {

        // Declared final so the anonymous callback can change and resend this same object;
        // sessionToken and pin carry over to the confirmation.
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sessionToken", sessionToken);
        jsonObject.addProperty("phoneNumber", phone);

        if (cpfNumber != null) {
            jsonObject.addProperty("pin", cpfNumber);
        }

        Observable<JsonObject> setPhoneNumber = accountService.setPhoneNumber(jsonObject);
        sendRequest(setPhoneNumber, new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                // The same payload is reused for the confirmation, with the change token instead of the number
                jsonObject.remove("phoneNumber");
                jsonObject.addProperty("phoneChangeToken", result.get("phoneChangeToken").getAsString());
                confirmPhoneNumber(jsonObject, phone, callback);
            }

            @Override
            public void onFailure(Throwable e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Posts the given body as it is; the endpoint answers without a body, so success arrives as an
     * empty JsonObject.
     */
    protected void confirmPhoneNumber(JsonObject jsonObject, String phone, final NordaRex_ServiceCallback callback) {
        Observable<Response<Void>> confirmPhoneNumber = accountService.confirmPhoneNumber(jsonObject);
        sendRequestWithoutResponse(confirmPhoneNumber, callback);
    }

    /**
     * Only the session token is sent.
     */
    public void requestVaultKey(final NordaRex_ServiceCallback callback) {

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sessionToken", sessionToken);

        Observable<JsonObject> requestVaultKey = accountService.requestVaultKey(jsonObject);
        sendRequest(requestVaultKey, callback);
    }

    /**
     * Goes to vaultService, not accountService. The key travels as accessKey with no sessionToken,
     * and the card fields are nested under cardData, with cardBrandType written as a number.
     */
    public void prepareCard(String vaultKey, int cardBrandType, String cardNumber, String cardHolderName, String expirationDate, String cvv, final NordaRex_ServiceCallback callback) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("accessKey", vaultKey);

        JsonObject cardDataJson = new JsonObject();
        cardDataJson.addProperty("type", cardBrandType);
        cardDataJson.addProperty("cardholderName", cardHolderName);
        cardDataJson.addProperty("cardNumber", cardNumber);
        cardDataJson.addProperty("expirationDate", expirationDate);
        cardDataJson.addProperty("securityCode", cvv);

        jsonObject.add("cardData", cardDataJson);

        Observable<JsonObject> prepareCard = vaultService.prepareCard(jsonObject);
        sendRequest(prepareCard, callback);
    }

    /**
     * The second argument is written as itemCount, not as an end index; for example, (0, 20) sends
     * itemIndex 0 and itemCount 20.
     */
    public void getListSubscriptions(int initialIndex, int finalIndex, final NordaRex_ServiceCallback callback) {

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sessionToken", sessionToken);
        jsonObject.addProperty("itemIndex", initialIndex);
        jsonObject.addProperty("itemCount", finalIndex);

        Observable<JsonObject> prepareCard = accountService.listSubscriptions(jsonObject);
        sendRequest(prepareCard, callback);
    }

    /**
     * The endpoint answers without a body, so success arrives as an empty JsonObject.
     */
    public void setCardForSubscriptions(String cardId, final NordaRex_ServiceCallback callback) {

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sessionToken", sessionToken);
        jsonObject.addProperty("cardId", cardId);

        JsonObject geoLocationJson = NordaRex_SystemUtils.getLocation();
        if (geoLocationJson != null) {
            jsonObject.add("geolocation", geoLocationJson);
        }

        Observable<Response<Void>> prepareCard = accountService.setCardForSubscriptions(jsonObject);
        sendRequestWithoutResponse(prepareCard, callback);
    }

    /**
     * vaultTransactionId is sent as cardNonce, and waitForCard is always true.
     */
    public void addCard(String vaultTransactionId, Boolean isPrimaryCard, Boolean cameraCard, final NordaRex_ServiceCallback callback) {

        JsonObject jsonObject = new JsonObject();

        JsonObject geoLocationJson = NordaRex_SystemUtils.getLocation();
        if (geoLocationJson != null) {
            jsonObject.add("geolocation", geoLocationJson);
        }

        jsonObject.addProperty("sessionToken", sessionToken);
        jsonObject.addProperty("cardNonce", vaultTransactionId);
        jsonObject.addProperty("waitForCard", true);
        // makeDefault is present only when isPrimaryCard is true; false leaves the key out.
        if (isPrimaryCard)
            jsonObject.addProperty("makeDefault", true);
        // cameraCard is written as given, so a null becomes JSON null.
        jsonObject.addProperty("scannedCard", cameraCard);

        Observable<JsonObject> prepareCard = accountService.addCard(jsonObject);
        sendRequest(prepareCard, callback);
    }

    /**
     * Goes through vaultService, and the endpoint answers without a body.
     */
    public void deleteCard(String cardId, final NordaRex_ServiceCallback callback) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sessionToken", sessionToken);
        jsonObject.addProperty("cardId", cardId);

        JsonObject geoLocationJson = NordaRex_SystemUtils.getLocation();
        if (geoLocationJson != null) {
            jsonObject.add("geolocation", geoLocationJson);
        }

        Observable<Response<Void>> deleteCreditCard = vaultService.deleteCreditCard(jsonObject);
        sendRequestWithoutResponse(deleteCreditCard, callback);
    }

    /**
     * Goes through accountService, although NordaRex_CreditCardAPI also declares getCardDetails.
     */
    public void getCardDetails(String cardId, final NordaRex_ServiceCallback callback) {

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sessionToken", sessionToken);
        jsonObject.addProperty("cardId", cardId);

        JsonObject geoLocationJson = NordaRex_SystemUtils.getLocation();
        if (geoLocationJson != null) {
            jsonObject.add("geolocation", geoLocationJson);
        }

        Observable<JsonObject> getCardDetails = accountService.getCardDetails(jsonObject);
        sendRequest(getCardDetails, callback);
    }

    /**
     * Goes through vaultService with the current session token.
     */
    public void setDefaultCard(Context context, String cardId, final NordaRex_ServiceCallback callback) {

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sessionToken", sessionToken);
        jsonObject.addProperty("cardId", cardId);

        JsonObject geoLocationJson = NordaRex_SystemUtils.getLocation();
        if (geoLocationJson != null) {
            jsonObject.add("geolocation", geoLocationJson);
        }

        Observable<JsonObject> setDefaultCreditCard = vaultService.setDefaultCreditCard(jsonObject);
        sendRequest(setDefaultCreditCard, callback);
    }

    /**
     * Needs no session; applicationId is written even when unset, as JSON null.
     */
    public void recoveryPassword(String identifier, final NordaRex_ServiceCallback callback) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("identifier", identifier);
        jsonObject.addProperty("applicationId", NordaRex_Lib4all.getInstance().getApplicationId());

        Observable<Response<Void>> startPasswordRecovery = accountService.startPasswordRecovery(jsonObject);
        sendRequestWithoutResponse(startPasswordRecovery, callback);
    }

    public void logout(final NordaRex_ServiceCallback callback) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sessionToken", sessionToken);

        JsonObject geoLocationJson = NordaRex_SystemUtils.getLocation();
        if (geoLocationJson != null) {
            jsonObject.add("geolocation", geoLocationJson);
        }

        Observable<Response<Void>> logout = accountService.logout(jsonObject);

        // Local state is cleared only after the server confirms the logout. On success the token
        // is nulled and the persisted user cleared, then the component is refreshed and reset in
        // that order. On failure nothing is cleared.
        sendRequestWithoutResponse(logout, new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                sessionToken = null;
                NordaRex_UserPersistence.getInstance().clearUser();
                NordaRex_Lib4all.getInstance().refreshComponent();
                NordaRex_Lib4all.getInstance().resetComponent();

                // The callback may be null; both paths check before forwarding.
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * The request has no body and carries no session.
     */
    public void openTunnel(final NordaRex_ServiceCallback callback) {
        Observable<JsonObject> openTunnel = accountService.openTunnel();
        sendRequest(openTunnel, callback);
    }

    /**
     * The only call made on accountServiceTimeout, the client from requestTimeoutRetrofit.
     */
    public void waitForTunnel(String tunnelToken, final NordaRex_ServiceCallback callback) {

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("tunnelToken", tunnelToken);

        Observable<JsonObject> waitForTunnel = accountServiceTimeout.waitForTunnel(jsonObject);
        sendRequest(waitForTunnel, callback);
    }

    /**
     * No session or login token is sent; userNativeSDK is sent as nativeSDK.
     */
    public void thirdPartyLogin(Context context, String thirdPartyLoginToken, int thirdPartyType, boolean userNativeSDK, final NordaRex_ServiceCallback callback) {

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("thirdPartyAccount", NordaRex_Lib4all.getInstance().getThirdPartyLoginAppName());
        jsonObject.addProperty("thirdPartyToken", thirdPartyLoginToken);
        jsonObject.addProperty("thirdPartyType", thirdPartyType);
        jsonObject.addProperty("nativeSDK", userNativeSDK);
        // applicationId comes from NordaRex_AppId here, not from NordaRex_Lib4all as in the other
        // requests.
        jsonObject.addProperty("applicationId", NordaRex_AppId.getInstance().getId());
        jsonObject.addProperty("libVersion", NordaRex_SystemUtils.getLibVersion(context));
        jsonObject.add("device", new NordaRex_Device().getDeviceGson(context));

        JsonObject geoLocationJson = NordaRex_SystemUtils.getLocation();
        if (geoLocationJson != null) {
            jsonObject.add("geolocation", geoLocationJson);
        }

        Observable<JsonObject> thirdPartyLogin = accountService.thirdPartyLogin(jsonObject);
        sendRequest(thirdPartyLogin, callback);
    }

    /**
     * Variant for OnTaskCompleted callers. The creation token is read from NordaRex_TempUser, and
     * work runs on a new thread instead of io. Success always reports the SUCCESS code with the
     * VALIDATE_CHALLENGE tag.
     */
    public void validateSmsOrEmailChallenge(String challenge, final OnTaskCompleted callback, Context context) {
        JsonObject jsonObject = new JsonObject();

        jsonObject.add("device", new NordaRex_Device().getDeviceGson(context));
        jsonObject.addProperty("creationToken", NordaRex_TempUser.getInstance().getTempToken());
        jsonObject.addProperty("challenge", challenge);

        JsonObject geoLocationJson = NordaRex_SystemUtils.getLocation();
        if (geoLocationJson != null) {
            jsonObject.add("geolocation", geoLocationJson);
        }

        Observable<JsonObject> setChallenge = accountService.validateSmsOrEmailChallenge(jsonObject);
        setChallenge.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures carry the same VALIDATE_CHALLENGE tag as successes, so a
                        // listener shared across requests can route both by tag.
                        callback.onFailure(e, TAG.VALIDATE_CHALLENGE.getType());
                    }

                    @Override
                    public void onNext(JsonObject o) {
                        callback.onSuccess(o, NordaRex_ServerCode.SUCCESS.getType(), TAG.VALIDATE_CHALLENGE.getType());
                    }
                });
    }

    /**
     * Callback that reports a status code and a TAG number with each result, so one listener can
     * serve several requests. validateSmsOrEmailChallenge passes it as a raw type, and it receives
     * a JsonObject there.
     */
    public interface OnTaskCompleted<T> {
        void onSuccess(T jsonObject, int statusCode, int tag);

        void onFailure(Throwable throwable, int tag);
    }

    /**
     * Each constant carries the int code given here; the codes are neither ordered nor contiguous,
     * and DEFAULT uses 0.
     */
    public enum TAG {
        DEFAULT(0), VALIDATE_CPF(25), VALIDATE_CHALLENGE(26), GETTING_ACCOUNT_DATA(7), GET_PROFILE_PHOTO(34),
        GETTING_ACCOUNT_CARD_LIST(14), THIRD_PARTY_LOGIN(32);

        private final int type;

        TAG(int upId) {
            this.type = upId;
        }

        public int getType() {
            return type;
        }

        /**
         * Reverse lookup by linear scan, falling back to DEFAULT for unknown codes. For example,
         * getType(26) returns VALIDATE_CHALLENGE, and getType(99) returns DEFAULT.
         */
        public static TAG getType(int t) {
            for (TAG e : TAG.values()) {
                if (e.getType() == t)
                    return e;
            }

            return DEFAULT;
        }
    }
}
