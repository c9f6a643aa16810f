/*
 * Wraps the account, card and transaction back-end endpoints as RxJava calls over Retrofit
 * clients. Most public methods build a Gson JsonObject request, subscribe to the endpoint's
 * observable on a background scheduler and deliver the outcome on the Android main thread through
 * an OnTaskCompleted callback, tagged with a TAG code. Requests draw on shared singletons for the
 * temporary login or creation token, the stored session token, device data and optional
 * geolocation. Login is a two-step flow: startLogin stores the loginToken, then a completeLogin
 * variant stores the sessionToken and sessionId. Adding a card chains requestVaultKey, prepareCard
 * on the vault client and addCard. Account data and card-list responses are copied into local
 * persistence before the caller's callback runs.
 */
package nordarex.com.pay_lib.accountWizard.core;

import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.FireBaseAnalytics;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_AppId;
import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_CreditCardManager;
import nordarex.com.pay_lib.NordaRex_CreditCardPersistence;
import nordarex.com.pay_lib.NordaRex_CreditCardSharedDetails;
import nordarex.com.pay_lib.NordaRex_Device;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.core.NordaRex_CreditCardAPI;
import nordarex.com.pay_lib.core.NordaRex_TransactionAPI;
import nordarex.com.pay_lib.core.NordaRex_UserAPI;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_FamilyProfilePersistance;
import nordarex.com.pay_lib.utils.NordaRex_ServerCode;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.HashMap;

import retrofit2.Response;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Esta classe contém as chamadas de todos os serviços necessários
 * para realizar as operações por processamento assíncrono
 */
public class NordaRex_ConsumerService
{
    public static final int RETRYS_DEFAULT = 3;

    /**
     * Callback contract shared by every request method. onSuccess receives the parsed JsonObject,
     * or null for endpoints that return no body. statusCode is usually a fixed ServerCode constant
     * chosen by the method, not the real HTTP status. requestCode is a TAG type, or the caller's
     * own code for the transaction methods, so one listener can tell which call finished.
     */
    public interface OnTaskCompleted<T>
    {
        /**
         * Called on the main thread after a 2xx response has been emitted. Methods with a Void
         * response pass null as the response.
         */
        void onSuccess(T response, int statusCode, int requestCode);
        /**
         * Receives the Throwable that Retrofit or RxJava raised, such as a network error or an
         * HTTP error status, together with the request code of the step that failed.
         */
        void onFailure(Throwable error, int requestCode);
    }
    /**
     * Integer request codes reported back through OnTaskCompleted. The codes run from 0 to 34 with
     * no gaps or repeats, so getType(int) can map any reported code back to exactly one constant.
     */
    public enum TAG
    {

        /**
         * Fallback code that getType(int) returns for unknown numbers. setDefaultCard also reports
         * with this code.
         */
        DEFAULT(0),

        START_LOGIN(1),
        RECOVERY_PASSWORD(2),
        COMPLETE_LOGIN(3),
        LOGOUT(4),
        SEND_SMS_CHALLENGE(5),

        START_ACCOUNT_CREATION(6),
        GETTING_ACCOUNT_DATA(7),
        SETTING_ACCOUNT_DATA(8),
        SETTING_ACCOUNT_PASSWORD(9),
        SETTING_ACCOUNT_ADD_ADDRESS(10),
        GETTING_ACCOUNT_ADDRESS_LIST(11),
        DELETE_ADDRESS(12),
        ADD_CARD(13),
        GETTING_ACCOUNT_CARD_LIST(14),
        SETTTING_DEFAULT_CARD(15),
        SETTTING_DEFAULT_CARD_SUBSCRIPTION(16),
        DELETE_CREDIT_CARD(17),
        GET_ADDRESS_BY_ZIP(18),

        CREATE_SUBSCRIPTION(19),
        CHECK_SUBSCRIPTION(20),
        CHECK_SUBSCRIPTION_PLAN(21),
        CANCEL_SUBSCRIPTION(22),

        SETTING_ACCOUNT_PHONE(23),
        VALIDATE_CHALLENGE(24),
        VALIDATE_CPF(25),
        COMPLETE_CUSTOMER_CREATION(26),
        REQUEST_VAULT_KEY(27),
        PREPARE_CARD(28),

        MIGRATION_SUBSCRIPTION(29),
        
        OPEN_TUNNEL(30),
        WAIT_FOR_TUNNEL(31),
        THIRD_PARTY_LOGIN(32),
        GETTING_SUBSCRIPTION_LIST(33),

        GET_PROFILE_PHOTO(34);


        /**
         * The numeric code sent as requestCode. It is fixed per constant by the constructor
         * argument.
         */
        private final int type;
        TAG(int type){
            this.type = type;
        }

        public int getType(){
            return this.type;
        }

        /**
         * Linear scan over values() that turns a reported requestCode back into a constant. For
         * example, getType(34) gives GET_PROFILE_PHOTO, while getType(99) or getType(-1) matches
         * nothing and gives DEFAULT instead of null.
         */
        public static TAG getType(int type) {
            for(TAG e : values()) {
                if(e.getType() == type){
                    return e;
                }
            }
            return DEFAULT;
        }

    }

    /**
     * Listener used only by doPayTransaction and getListTransactions. Every other method takes its
     * listener as an argument. It must be set through setOnTaskCompleted before either transaction
     * call, because their callbacks dereference it directly.
     */
    private OnTaskCompleted delegate;


    /**
     * Customer API client on the default Retrofit instance. Most account, login and card-list
     * calls go through it.
     */
    private NordaRex_UserAPI serviceCustomer = NordaRex_SystemUtils.requestRetrofit().create(NordaRex_UserAPI.class);
    /**
     * Card API client built on the vault Retrofit instance. prepareCard, deleteCard and
     * setDefaultCard send their requests through this client, not the customer one.
     */
    private NordaRex_CreditCardAPI serviceVault = NordaRex_SystemUtils.requestVaultRetrofit().create(NordaRex_CreditCardAPI.class);
    /**
     * Transaction API client on the default Retrofit instance, used by the two delegate-based
     * transaction methods.
     */
    private NordaRex_TransactionAPI serviceTransaction = NordaRex_SystemUtils.requestRetrofit().create(NordaRex_TransactionAPI.class);
    /**
     * Second customer API client built on the timeout Retrofit instance. In this class only
     * waitForTunnel uses it, so long waits on the tunnel do not share settings with the ordinary
     * client.
     */
    private NordaRex_UserAPI serviceTimeoutCustomer = NordaRex_SystemUtils.requestTimeoutRetrofit().create(NordaRex_UserAPI.class);
    /**
     * Filled from the library's analytics holder inside getAccountPhoto when a photo arrives. It
     * is null until then.
     */
    private FireBaseAnalytics firebaseAnalytics;


    /**
     * Sets the delegate that doPayTransaction and getListTransactions report to. Calling it again
     * replaces the previous listener for later results.
     */
    public void setOnTaskCompleted(OnTaskCompleted listener)
    {
        this.delegate = listener;
    }

    /**
     * Responsável por retornar a resposta do servidor
     * @param listener Responsável por retornar para a classe que chamou o método
     * @param data Resposta do servidor
     * @param taskType Tag para identificar o serviço utilizado
     */
    private void sendResponse(OnTaskCompleted listener, Response<JsonObject> data, int taskType)
    {
        // Turns a raw Retrofit Response into a JsonObject and always reports through onSuccess,
        // passing the actual HTTP code instead of a fixed constant.
        try {
            JsonObject results = new JsonObject();
            Gson gson = new Gson();
            String res = "";

            // Success and created codes read the parsed body. Client and server error codes read
            // the raw error body text, so the server's error JSON still reaches onSuccess and the
            // caller has to check statusCode.
            switch (NordaRex_ServerCode.getType(data.code())) {
                case SUCCESS:
                case CREATED:
                    res = data.body().toString();

                    break;

                case ERROR_CLIENT:
                case ERROR_SERVER:
                    res = data.errorBody().string();
                    break;
            }
            // Parses the chosen text back into a JsonObject. For success codes, this re-parses the
            // body's own JSON string.
            results = gson.fromJson(res, JsonObject.class);
            listener.onSuccess(results, data.code(), taskType);

        }catch(Exception ex){
            // Any exception here is only printed, for example a null body, an unreadable error
            // stream or text that is not JSON. In that case the listener gets neither callback.
            ex.printStackTrace();
        }
    }

    /**
     * Sends the caller's request unchanged and reports to the shared delegate with the caller's
     * typeCall as requestCode. On success, statusCode is always the SUCCESS constant.
     */
    public void doPayTransaction(JsonObject request, final int typeCall)
    {
        // subscribeOn puts the network call on a new thread, and observeOn moves onNext and
        // onError to the main thread. Listeners can therefore touch UI state directly.
        serviceTransaction.payTransaction(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        delegate.onFailure(e, typeCall);
                    }

                    @Override
                    public void onNext(JsonObject result) {
                        delegate.onSuccess(result, NordaRex_ServerCode.SUCCESS.getType(), typeCall);
                    }
                });
    }

    /**
     * Same pattern as doPayTransaction, for the transaction list. The request is forwarded as
     * built by the caller, and the reply goes to the delegate tagged with typeCall.
     */
    public void getListTransactions(JsonObject request, final int typeCall)
    {
        serviceTransaction.listTransactions(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        delegate.onFailure(e, typeCall);
                    }

                    @Override
                    public void onNext(JsonObject result) {
                        delegate.onSuccess(result, NordaRex_ServerCode.SUCCESS.getType(), typeCall);
                    }
                });
    }

    /**
     * Inicia o processo de login para um determinado identificador de usuário
     * @param context Contexto da aplicação
     * @param useLegacyLogin Informa se os dados exigidos ignoram as regras de fraude
     * @param identifier Identificador do usuário
     * @param listener Responsável por devolver os resultados
     */
    public void startLogin(Context context, boolean useLegacyLogin, String identifier, OnTaskCompleted listener)
    {
        // Builds the login request from the identifier, device data, library version and an
        // explicit sendSms false. The server is asked not to send an SMS at this step;
        // sendLoginSms does that separately.
        JsonObject request = new JsonObject();
        request.addProperty("identifier", identifier);
        request.add("device", new NordaRex_Device().getDeviceGson(context));
        request.addProperty("sendSms", false);
        request.addProperty("libVersion", NordaRex_SystemUtils.getLibVersion(context));
        JsonObject geolocation = NordaRex_SystemUtils.getLocation();
        // Geolocation is optional. The key is left out entirely when no location is available.
        if(geolocation != null)
            request.add("geolocation", geolocation);
        // MODIFY HERE TO GET ALL USER DATA
        JsonArray data = new JsonArray();
        // The legacy path asks only for fields the app marks as needed. The other path also asks
        // for CPF or birthdate when a fraud rule needs them. For example, with CPF not marked as
        // needed but the CPF fraud rule on, legacy sends an empty list and non-legacy sends
        // ["cpf"].
        if(useLegacyLogin){
            if(NordaRex_Lib4all.isNeedsFullName())
                data.add("fullName");
            if(NordaRex_Lib4all.isNeedsCpf())
                data.add("cpf");
            if(NordaRex_Lib4all.isNeedsBirthdate())
                data.add("birthdate");
        }else{
            if(NordaRex_Lib4all.isNeedsFullName())
                data.add("fullName");
            if(NordaRex_Lib4all.isCpfFraudRule() || NordaRex_Lib4all.isNeedsCpf())
                data.add("cpf");
            if(NordaRex_Lib4all.isBirthdateFraudRule() || NordaRex_Lib4all.isNeedsBirthdate())
                data.add("birthdate");
        }
        // The requiredAccountData list may be empty. The key is still sent, as an empty JSON
        // array.
        request.add("requiredAccountData", data);
        // applicationId is added only when the library has one configured. Otherwise the key is
        // omitted.
        if (NordaRex_Lib4all.getInstance().getApplicationId() != null)
            request.addProperty("applicationId", NordaRex_Lib4all.getInstance().getApplicationId());
        serviceCustomer.startLogin(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable throwable) {
                        listener.onFailure(throwable, TAG.START_LOGIN.getType());
                    }

                    @Override
                    public void onNext(JsonObject response) {

                        // Keeps the login token in the temporary user singleton.
                        // getCompleteLoginRequest, sendLoginSms and sendLoginEmail read it back
                        // from there, so this must succeed before those calls.
                        if(response.has("loginToken")){
                            NordaRex_TempUser.getInstance().setTempToken(response.get("loginToken").getAsString());
                        }

                        // Drops any card list cached for a previous user on each successful login
                        // start, before the listener is notified.
                        NordaRex_UserPersistence.getInstance().clearCardList();

                        listener.onSuccess(response, NordaRex_ServerCode.SUCCESS.getType(), TAG.START_LOGIN.getType());
                    }
                });
    }

    /**
     * Validates a CPF during account creation, using the temporary token as creationToken. The
     * response body is passed on, but the status is reported as NO_CONTENT.
     */
    public void validateCpf(String cpf, OnTaskCompleted listener) {
        JsonObject request = new JsonObject();
        request.addProperty("creationToken", NordaRex_TempUser.getInstance().getTempToken());
        request.addProperty("cpf", cpf);

        serviceCustomer.validateCpf(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.VALIDATE_CPF.getType());
                    }

                    @Override
                    public void onNext(JsonObject response) {
                        listener.onSuccess(response, NordaRex_ServerCode.NO_CONTENT.getType(), TAG.VALIDATE_CPF.getType());
                    }
                });
    }

    /**
     * Sends the same temporary token under different keys. When useTempUser is true it goes as
     * loginToken for the login flow; when false it goes as creationToken for account creation. The
     * endpoint returns no body, so onSuccess gets null.
     */
    public void sendLoginSms(boolean useTempUser, OnTaskCompleted listener) {
        JsonObject request = new JsonObject();
        if(useTempUser){
            request.addProperty("loginToken", NordaRex_TempUser.getInstance().getTempToken());
        }else {
            request.addProperty("creationToken", NordaRex_TempUser.getInstance().getTempToken());
        }
        serviceCustomer.resendCustomerSMS(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<Response<Void>>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.SEND_SMS_CHALLENGE.getType());
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        listener.onSuccess(null, NordaRex_ServerCode.NO_CONTENT.getType(), TAG.SEND_SMS_CHALLENGE.getType());
                    }
                });
    }

    /**
     * Mirrors sendLoginSms for the email endpoint, with the same token-key choice. Both success
     * and failure are reported with the SEND_SMS_CHALLENGE code, so a listener cannot tell this
     * call from the SMS one by requestCode alone.
     */
    public void sendLoginEmail(boolean useTempUser, OnTaskCompleted listener) {

        JsonObject request = new JsonObject();
        if(useTempUser){
            request.addProperty("loginToken", NordaRex_TempUser.getInstance().getTempToken());
        }
        else {
            request.addProperty("creationToken", NordaRex_TempUser.getInstance().getTempToken());
        }

        serviceCustomer.sendLoginEmail(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<Response<Void>>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.SEND_SMS_CHALLENGE.getType());
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        listener.onSuccess(null, NordaRex_ServerCode.NO_CONTENT.getType(), TAG.SEND_SMS_CHALLENGE.getType());
                    }
                });
    }

    /**
     * Base request shared by both completeLogin variants: the stored loginToken plus optional
     * geolocation. The callers then add a password or a challenge, and the device data.
     */
    private JsonObject getCompleteLoginRequest() {

        JsonObject request = new JsonObject();
        request.addProperty("loginToken", NordaRex_TempUser.getInstance().getTempToken());
        JsonObject geolocation = NordaRex_SystemUtils.getLocation();

        if (geolocation != null)
            request.add("geolocation", geolocation);

        return request;
    }

    /**
     * Password variant of the second login step. It needs startLogin to have stored a loginToken
     * first.
     */
    public void completeLoginWithPassword(String password, OnTaskCompleted listener, Context context)
    {
        JsonObject request = getCompleteLoginRequest();
        request.addProperty("password", password);
        request.add("device", new NordaRex_Device().getDeviceGson(context));

        completeLogin(request, listener);
    }

    /**
     * Challenge variant of the second login step, for example a code received by SMS or email.
     * Apart from the credential field, the request is the same as the password variant.
     */
    public void completeLoginWithChallenge(String challenge, OnTaskCompleted listener, Context context)
    {
        JsonObject request = getCompleteLoginRequest();
        request.addProperty("challenge", challenge);
        request.add("device", new NordaRex_Device().getDeviceGson(context));

        completeLogin(request, listener);
    }

    /**
     * Public, so callers may also send a fully custom request. On success it stores the session
     * before notifying the listener, so the listener can make authenticated calls right away.
     */
    public void completeLogin(JsonObject request, OnTaskCompleted listener)
    {
        serviceCustomer.completeLogin(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.COMPLETE_LOGIN.getType());
                    }

                    @Override
                    public void onNext(JsonObject response)
                    {
                        // Both fields are read without a has() check. The success path expects the
                        // server to always return sessionToken and sessionId.
                        String sessionToken = response.get("sessionToken").getAsString();
                        String sessionId = response.get("sessionId").getAsString();

                        // The token goes to the session token holder, which most later calls read,
                        // and the session id goes to user persistence.
                        NordaRex_SessionToken.setSessionToken(sessionToken);
                        NordaRex_UserPersistence.getInstance().setSessionId(sessionId);
                        listener.onSuccess(response, NordaRex_ServerCode.SUCCESS.getType(), TAG.COMPLETE_LOGIN.getType());
                    }
                });
    }

    /**
     * Uses the session token from the payment facade, not from the session token holder that
     * getAccountData reads. A null oldPassword is still sent, with the key present and an explicit
     * JSON null value.
     */
    public void setNewPassword(String oldPassword, String newPassword, OnTaskCompleted listener){

        JsonObject request = new JsonObject();
        request.addProperty("sessionToken", NordaRexPayment.getUserSessionToken());
        JsonObject geolocation = NordaRex_SystemUtils.getLocation();

        if (geolocation != null)
            request.add("geolocation", geolocation);

        if(oldPassword != null){
            request.addProperty("oldPassword", oldPassword);
        }else{
            request.add("oldPassword", JsonNull.INSTANCE);
        }
        request.addProperty("newPassword", newPassword);

        serviceCustomer.setPassword(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.SETTING_ACCOUNT_PASSWORD.getType());
                    }

                    @Override
                    public void onNext(JsonObject response)
                    {
                        listener.onSuccess(response, NordaRex_ServerCode.NO_CONTENT.getType(), TAG.SETTING_ACCOUNT_PASSWORD.getType());
                    }
                });
    }


    /**
     * Does nothing when there is no session, meaning the holder returns "noToken". In that case
     * the listener is never called, so callers must not wait on a callback without a session.
     */
    public void getAccountData(OnTaskCompleted listener)
    {
        if(NordaRex_SessionToken.getSessionToken().equals("noToken")){
            return;
        }

        JsonObject request = new JsonObject();

        JsonObject geolocation = NordaRex_SystemUtils.getLocation();

        if (geolocation != null)
            request.add("geolocation", geolocation);

        request.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        // MODIFY HERE TO GET ALL USER DATA

        String[] records = {"customerId", "cpf", "fullName", "birthdate", "phoneNumber", "emailAddress", "jobPosition", "employer", "totpKey"};

        // Copies the fixed list of requested field names into a JSON array under "data". The
        // server is expected to return those same keys, which setRecoveryData then reads.
        JsonArray data = new JsonArray();

        for (String item : records)
            data.add(item);

        request.add("data", data);

        serviceCustomer.getAccountData(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.GETTING_ACCOUNT_DATA.getType());
                    }

                    @Override
                    public void onNext(JsonObject response) {

                        // Copies the returned fields into user persistence before the listener
                        // sees the response.
                        setRecoveryData(response);

                        listener.onSuccess(response, NordaRex_ServerCode.SUCCESS.getType(), TAG.GETTING_ACCOUNT_DATA.getType());
                    }
                });
    }

    /**
     * Requests the first page of cards, item 0 with up to 99 items, including pending shared
     * cards. Accounts with more than 99 cards would need further pages, which this method never
     * asks for.
     */
    public void getUserCardList(Context context, OnTaskCompleted listener)
    {
        JsonObject request = new JsonObject();

        request.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        request.addProperty("pendingSharedCards", true);
        request.addProperty("itemIndex", 0);
        request.addProperty("itemCount", 99);
        request.addProperty("libVersion", NordaRex_SystemUtils.getLibVersion(context));

        JsonObject geolocation = NordaRex_SystemUtils.getLocation();

        if (geolocation != null)
            request.add("geolocation", geolocation);

        // Unlike startLogin, applicationId is always added. A null id becomes an explicit JSON
        // null.
        request.addProperty("applicationId", NordaRex_Lib4all.getInstance().getApplicationId());

        serviceCustomer.listCards(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.GETTING_ACCOUNT_CARD_LIST.getType());
                    }

                    @Override
                    public void onNext(JsonObject response)
                    {
                        // Clears the card manager first, so the local list afterwards matches
                        // exactly this response and no cards from earlier calls remain.
                        NordaRex_CreditCardManager.getSharedInstance().clearCardsList();
                        updateUserCreditCardListFromJson(response);
                        listener.onSuccess(response, NordaRex_ServerCode.SUCCESS.getType(), TAG.GETTING_ACCOUNT_CARD_LIST.getType());
                    }
                });
    }

    /**
     * Fetches the profile photo using the payment facade's session token. It subscribes on
     * Schedulers.io() rather than a new thread, though results still arrive on the main thread.
     */
    public void getAccountPhoto(OnTaskCompleted listener, Context context) {

        JsonObject request = new JsonObject();
        request.addProperty("sessionToken", NordaRexPayment.getUserSessionToken());

        JsonObject geolocation = NordaRex_SystemUtils.getLocation();

        if (geolocation != null)
            request.add("geolocation", geolocation);

        serviceCustomer.getAccountPhoto(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.GET_PROFILE_PHOTO.getType());
                    }

                    @Override
                    public void onNext(JsonObject response) {

                        try {

                            // The photo is stored only when photoData exists and is not JSON null.
                            // If the key is absent, any earlier stored photo is left as it is.
                            if (response.has("photoData") && !response.get("photoData").isJsonNull()) {

                                // The analytics event is logged only when the library has an
                                // analytics holder configured. The context is attached to it
                                // before logging.
                                if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {
                                    FirebaseAnalytics mFirebaseAnalytics;
                                    firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                                    mFirebaseAnalytics = firebaseAnalytics.getFirebaseAnalytics();
                                    firebaseAnalytics.setContext(context);
                                    mFirebaseAnalytics.logEvent("inserir_foto_perfil", null);
                                }
                                NordaRex_UserPersistence.getInstance().setProfilePhoto(response.get("photoData").getAsString());
                            }
                        }catch (Exception ex) {
                            // Parsing or storage errors are logged and swallowed. The listener
                            // below still receives onSuccess with the raw response.
                            ex.printStackTrace();
                            Log.e("GET_PROFILE_PHOTO", "photoData - " + ex.getMessage());
                        }

                        listener.onSuccess(response, NordaRex_ServerCode.SUCCESS.getType(), TAG.GET_PROFILE_PHOTO.getType());
                    }
                });
    }


    //parse cards from inside 'cardList' key
    private void updateUserCreditCardListFromJson(JsonObject json)
    {
        // Reads the cardList array as plain JsonObjects and builds one card per entry. Every
        // listed field is read with get(...).getAs...(), so each card entry is expected to contain
        // all of them.
        Gson gson = new Gson();
        JsonObject[] data = gson.fromJson(json.getAsJsonArray("cardList"), JsonObject[].class);

        for(JsonObject obj : data){
            NordaRex_CreditCard card = new NordaRex_CreditCard();
            card.setCreditCardId(obj.get("cardId").getAsString());
            card.setBrandId(obj.get("brandId").getAsByte());
            card.setCreditCardNumber(obj.get("lastDigits").getAsString());
            card.setCredicardExpirationDate(obj.get("expirationDate").getAsString());
            card.setCreditCardStatus(obj.get("status").getAsByte());
            card.setCcType(obj.get("type").getAsByte());
            // The default flag comes from the presence of the "default" key, not its value. An
            // entry with "default": false is still marked as default.
            card.setDefault(obj.has("default"));
            card.setBrandLogoUrl(obj.get("brandLogoUrl").getAsString());
            card.setDescription(obj.get("description").getAsString());
            card.setShowBalance(obj.get("showBalance").getAsBoolean());
            card.setBalanceMessage(obj.get("balanceMessage").getAsString());
            card.setBin(obj.get("bin").getAsString());
            card.setAskCvv(obj.get("askCvv").getAsBoolean());
            card.setCvvFormat(obj.get("cvvFormat").getAsString());
            card.setCvvMessage(obj.get("cvvMessage").getAsString());
            card.setShared(obj.get("shared").getAsBoolean());

            // A balance is set only when showBalance is true and balance is not JSON null.
            // Otherwise the card keeps whatever its constructor set.
            if(obj.get("showBalance").getAsBoolean() && !obj.get("balance").isJsonNull()) {
                card.setBalanceValue(obj.get("balance").getAsInt());
            }

            // Only the first entry of sharedDetails is turned into a shared-details object. Any
            // further entries in the array are not read.
            if (obj.has("sharedDetails") ){
                JsonArray sharedDetailsList = obj.getAsJsonArray("sharedDetails");
                if(sharedDetailsList.size() > 0){
                    JsonObject beneficiarie = sharedDetailsList.get(0).getAsJsonObject();

                    NordaRex_CreditCardSharedDetails sharedDetails = new NordaRex_CreditCardSharedDetails();
                    sharedDetails.setCardId(obj.get("cardId").getAsString());
                    sharedDetails.setProvider(beneficiarie.get("provider").getAsBoolean());
                    sharedDetails.setCustomerId(beneficiarie.get("customerId").getAsString());
                    sharedDetails.setIdentifier(beneficiarie.get("identifier").getAsString());
                    sharedDetails.setStatus(beneficiarie.get("status").getAsInt());
                    sharedDetails.setBalance(beneficiarie.get("balance").getAsInt());
                    sharedDetails.setIntervalType(beneficiarie.get("intervalType").getAsInt());
                    sharedDetails.setIntervalValue(beneficiarie.get("intervalValue").getAsInt());
                    sharedDetails.setRecurringBalance(beneficiarie.get("recurringBalance").getAsInt());
                    sharedDetails.setLastRecurringDate(beneficiarie.get("lastRecurringDate").getAsString());
                    sharedDetails.setNextRecurringDate(beneficiarie.get("nextRecurringDate").getAsString());

                    card.getSharedDetails().add(sharedDetails);
                }
            }

            // Each parsed card is handed to the card manager, which getUserCardList cleared just
            // before calling this method.
            NordaRex_CreditCardManager.getSharedInstance().addCardToPersistance(card);

        }

        // When the list holds exactly one card, that card is parsed again into a separate object
        // and made the library's active card. With zero or several cards, the active card is left
        // unchanged.
        if(data.length == 1){
            JsonObject obj = data[0];
            NordaRex_CreditCard card = new NordaRex_CreditCard();
            card.setCreditCardId(obj.get("cardId").getAsString());
            card.setBrandId(obj.get("brandId").getAsByte());
            card.setCreditCardNumber(obj.get("lastDigits").getAsString());
            card.setCredicardExpirationDate(obj.get("expirationDate").getAsString());
            card.setCreditCardStatus(obj.get("status").getAsByte());
            card.setCcType(obj.get("type").getAsByte());
            card.setBrandLogoUrl(obj.get("brandLogoUrl").getAsString());
            card.setDescription(obj.get("description").getAsString());
            card.setShowBalance(obj.get("showBalance").getAsBoolean());
            card.setBalanceMessage(obj.get("balanceMessage").getAsString());
            card.setAskCvv(obj.get("askCvv").getAsBoolean());
            card.setCvvFormat(obj.get("cvvFormat").getAsString());
            card.setCvvMessage(obj.get("cvvMessage").getAsString());
            card.setBin(obj.get("bin").getAsString());
            card.setShared(obj.get("shared").getAsBoolean());
            card.setDefault(obj.has("default"));
            
            // The active card is set before the balance and shared details below are filled in on
            // the same object.
            NordaRex_Lib4all.getInstance().setActiveCC(card);

            if(obj.get("showBalance").getAsBoolean() && !obj.get("balance").isJsonNull()) {
                card.setBalanceValue(obj.get("balance").getAsInt());
            }

            if (obj.has("sharedDetails") ){
                JsonArray sharedDetailsList = obj.getAsJsonArray("sharedDetails");
                if(sharedDetailsList.size() > 0){
                    JsonObject beneficiarie = sharedDetailsList.get(0).getAsJsonObject();

                    NordaRex_CreditCardSharedDetails sharedDetails = new NordaRex_CreditCardSharedDetails();
                    sharedDetails.setCardId(obj.get("cardId").getAsString());
                    sharedDetails.setProvider(beneficiarie.get("provider").getAsBoolean());
                    sharedDetails.setCustomerId(beneficiarie.get("customerId").getAsString());
                    sharedDetails.setIdentifier(beneficiarie.get("identifier").getAsString());
                    sharedDetails.setStatus(beneficiarie.get("status").getAsInt());
                    sharedDetails.setBalance(beneficiarie.get("balance").getAsInt());
                    sharedDetails.setIntervalType(beneficiarie.get("intervalType").getAsInt());
                    sharedDetails.setIntervalValue(beneficiarie.get("intervalValue").getAsInt());
                    sharedDetails.setRecurringBalance(beneficiarie.get("recurringBalance").getAsInt());
                    sharedDetails.setLastRecurringDate(beneficiarie.get("lastRecurringDate").getAsString());
                    sharedDetails.setNextRecurringDate(beneficiarie.get("nextRecurringDate").getAsString());

                    card.getSharedDetails().add(sharedDetails);
                }
            }
        }

    }

    /**
     * Starts the customer creation for the given phone number and/or email address
     *
     * @param context used for filling in the device and lib info
     * @param phone the phone number, if any
     * @param email the email address, if any
     * @param sendSMS whether we're sending an SMS challenge
     * @param listener the result delegate
     */
    public void startCustomerCreation(final Context context, String phone, String email, boolean sendSMS, OnTaskCompleted listener)
    {
        // Email and phone are each optional. Only non-null values are sent, so a caller may start
        // creation with either one or both.
        JsonObject obj = new JsonObject();

        if(email != null) {
            obj.addProperty("emailAddress", email);
        }

        if(phone != null) {
            obj.addProperty("phoneNumber", phone);
        }

        obj.add("device", new NordaRex_Device().getDeviceGson(context));
        if (NordaRex_Lib4all.getInstance().getApplicationId() != null)
            obj.addProperty("applicationId", NordaRex_Lib4all.getInstance().getApplicationId());
        // sendSms is added only when true. When false, the key is omitted rather than sent as
        // false.
        if(sendSMS) obj.addProperty("sendSms", sendSMS);
        JsonObject geolocation = NordaRex_SystemUtils.getLocation();
        if(geolocation != null)
            obj.add("geolocation", geolocation);
        obj.addProperty("libVersion", NordaRex_SystemUtils.getLibVersion(context));
        // Always asks the server to include a vault key in the creation response.
        obj.addProperty("requestVaultKey", true);

        // The response is passed to the listener unchanged. This method stores no token, so the
        // temporary token read by later creation steps must be set by the caller.
        serviceCustomer.startCustomerCreation(obj)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable throwable) {
                        listener.onFailure(throwable, TAG.START_ACCOUNT_CREATION.getType());
                    }

                    @Override
                    public void onNext(JsonObject resultJson) {
                        listener.onSuccess(resultJson, NordaRex_ServerCode.SUCCESS.getType(), TAG.START_ACCOUNT_CREATION.getType());
                    }
                });
    }

    /**
     * Copies each returned account field into user persistence. Each field has its own try/catch,
     * so a bad value, such as a nested object where a string is expected, is logged and skipped
     * without stopping the other fields. Absent or null fields leave the stored value as it was.
     */
    private void setRecoveryData(JsonObject data) {

        try {
            if (data.has("customerId") && !data.get("customerId").isJsonNull())
                NordaRex_UserPersistence.getInstance().setCustomerId(data.get("customerId").getAsString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "customerId - " + e.getMessage());
        }

        try {

            if (data.has("phoneNumber") && !data.get("phoneNumber").isJsonNull())
                NordaRex_UserPersistence.getInstance().setUserPhone(data.get("phoneNumber").getAsString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "phoneNumber - " + e.getMessage());
        }

        try {

            if (data.has("emailAddress") && !data.get("emailAddress").isJsonNull())
                NordaRex_UserPersistence.getInstance().setUserEmail(data.get("emailAddress").getAsString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "emailAddress - " + e.getMessage());
        }

        try {

            if (data.has("fullName") && !data.get("fullName").isJsonNull())
                NordaRex_UserPersistence.getInstance().setFullName(data.get("fullName").getAsString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "fullName - " + e.getMessage());
        }

        try {

            if (data.has("cpf") && !data.get("cpf").isJsonNull())
                NordaRex_UserPersistence.getInstance().setCPF(data.get("cpf").getAsString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "cpf - " + e.getMessage());
        }

        try {

            if (data.has("jobPosition") && !data.get("jobPosition").isJsonNull())
                NordaRex_UserPersistence.getInstance().setJobPosition(data.get("jobPosition").getAsString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "jobPosition - " + e.getMessage());
        }

        try {

            if (data.has("employer") && !data.get("employer").isJsonNull())
                NordaRex_UserPersistence.getInstance().setEmployer(data.get("employer").getAsString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "employer - " + e.getMessage());
        }

        try {

            if (data.has("birthdate") && !data.get("birthdate").isJsonNull())
                NordaRex_UserPersistence.getInstance().setBirthdate(data.get("birthdate").getAsString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "birthdate - " + e.getMessage());
        }

        try {

            if (data.has("totpKey") && !data.get("totpKey").isJsonNull())
                NordaRex_UserPersistence.getInstance().setTotpKey(data.get("totpKey").getAsString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "totpKey - " + e.getMessage());
        }
    }

    /**
     * Checks an SMS or email code during account creation, using the temporary token as
     * creationToken. The response is passed on without storing anything locally.
     */
    public void validateSmsOrEmailChallenge(String challenge, OnTaskCompleted listener,
                                            Context context) {

        JsonObject request = new JsonObject();
        request.add("device", new NordaRex_Device().getDeviceGson(context));
        request.addProperty("creationToken", NordaRex_TempUser.getInstance().getTempToken());
        request.addProperty("challenge", challenge);

        JsonObject geolocation = NordaRex_SystemUtils.getLocation();
        if(geolocation != null)
            request.add("geolocation", geolocation);

        serviceCustomer.validateSmsOrEmailChallenge(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.VALIDATE_CHALLENGE.getType());
                    }

                    @Override
                    public void onNext(JsonObject response) {
                        listener.onSuccess(response, NordaRex_ServerCode.SUCCESS.getType(), TAG.VALIDATE_CHALLENGE.getType());
                    }
                });
    }

    public void completeCustomerCreation(final String token, final int tokenType, boolean nativeSDK,
                                         OnTaskCompleted listener, final Context context) {

        // Finishes account creation with the temporary creation token and the challenge saved in
        // the temporary user singleton. Those values must be set before this call.
        JsonObject request = new JsonObject();
        request.add("device", new NordaRex_Device().getDeviceGson(context));
        request.addProperty("creationToken", NordaRex_TempUser.getInstance().getTempToken());
        request.addProperty("challenge", NordaRex_TempUser.getInstance().getChallenge());

        JsonObject accountData = new JsonObject();

        //---------------------------------------------------------
        // MODIFY HERE TO ADD EXTRA FIELDS FROM ANY FRAUD RULE OR ADDITIONAL FIELDS
        if(NordaRex_TempUser.getInstance().getUserPhone() != null)
            accountData.addProperty("phoneNumber", NordaRex_TempUser.getInstance().getUserPhone());

        // Each account field is sent only when the temporary user has a value for it. Fields that
        // are not set are omitted, not sent as null.
        if(NordaRex_TempUser.getInstance().getUserEmail() != null)
            accountData.addProperty("emailAddress", NordaRex_TempUser.getInstance().getUserEmail());

        // Removes every non-digit before sending the CPF. For example, "12.34-5" becomes "12345".
        if(NordaRex_TempUser.getInstance().getUserCPF() != null)
            accountData.addProperty("cpf", NordaRex_TempUser.getInstance().getUserCPF().replaceAll("[^\\d]", ""));

        if(NordaRex_TempUser.getInstance().getFullName() != null)
            accountData.addProperty("fullName", NordaRex_TempUser.getInstance().getFullName());

        if(NordaRex_TempUser.getInstance().getFormattedBirthdate() != null)
            accountData.addProperty("birthdate", NordaRex_TempUser.getInstance().getFormattedBirthdate());
        //---------------------------------------------------------

        request.add("accountData", accountData);

        JsonObject geolocation = NordaRex_SystemUtils.getLocation();
        if(geolocation != null)
            request.add("geolocation", geolocation);

        // A non-null third-party token switches the request to a third-party account and sends no
        // password. A null token sends the password stored in the temporary user singleton
        // instead.
        if(token != null)
        {
            request.addProperty("thirdPartyAccount", NordaRex_Lib4all.getInstance().getThirdPartyLoginAppName());
            request.addProperty("thirdPartyToken", token);
            request.addProperty("thirdPartyType", tokenType);
            request.addProperty("nativeSDK", nativeSDK);
        }
        else
        {
            request.addProperty("password", NordaRex_TempUser.getInstance().getPassword());
        }

        serviceCustomer.completeCustomerCreation(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.COMPLETE_CUSTOMER_CREATION.getType());
                    }

                    @Override
                    public void onNext(JsonObject response) {

                        // Stores the new session token and session id before anything else, as
                        // completeLogin does, so the account is logged in once creation succeeds.
                        String sessionToken = response.get("sessionToken").getAsString();
                        NordaRex_SessionToken.setSessionToken(sessionToken);

                        String sessionId = response.get("sessionId").getAsString();
                        NordaRex_UserPersistence.getInstance().setSessionId(sessionId);

                        // Name, email and phone are copied even when null. CPF and birthdate below
                        // are copied only when set. The stored CPF is the temporary value as
                        // entered, not the digits-only form sent above.
                        NordaRex_UserPersistence.getInstance().setFullName(NordaRex_TempUser.getInstance().getFullName());
                        NordaRex_UserPersistence.getInstance().setUserEmail(NordaRex_TempUser.getInstance().getUserEmail());
                        NordaRex_UserPersistence.getInstance().setUserPhone(NordaRex_TempUser.getInstance().getUserPhone());

                        if(NordaRex_TempUser.getInstance().getUserCPF() != null)
                            NordaRex_UserPersistence.getInstance().setCPF(NordaRex_TempUser.getInstance().getUserCPF());

                        if(NordaRex_TempUser.getInstance().getFormattedBirthdate() != null)
                            NordaRex_UserPersistence.getInstance().setBirthdate(NordaRex_TempUser.getInstance().getFormattedBirthdate());

                        listener.onSuccess(response, NordaRex_ServerCode.SUCCESS.getType(), TAG.COMPLETE_CUSTOMER_CREATION.getType());
                    }
                });
    }


    /**
     * Updates account fields from a string map. An empty map, or no session ("noToken"), returns
     * at once without calling the listener.
     */
    public void setAccountData(HashMap<String, String> data, OnTaskCompleted listener)
    {
        if(data.size() == 0){
            return;
        }

        if(NordaRex_SessionToken.getSessionToken().equals("noToken")){
            return;
        }

        JsonObject request = new JsonObject();

        JsonObject geolocation = NordaRex_SystemUtils.getLocation();

        if (geolocation != null)
            request.add("geolocation", geolocation);

        JsonObject paramData = new JsonObject();

        // Each map entry becomes a string property of the "data" object. Values are always sent as
        // strings and keys keep the caller's names.
        for(String key : data.keySet()){
            paramData.addProperty(key, data.get(key));
        }

        request.add("data", paramData);

        request.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        serviceCustomer.setAccountData(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.SETTING_ACCOUNT_DATA.getType());
                    }

                    @Override
                    public void onNext(JsonObject response) {
                        listener.onSuccess(response, NordaRex_ServerCode.NO_CONTENT.getType(), TAG.SETTING_ACCOUNT_DATA.getType());
                    }
                });
    }

    /**
     * The sessionToken field is filled from the temporary token, not the stored session token, so
     * this only works after a flow that has set NordaRex_TempUser's token.
     */
    public void setPhoneNumber(String phone, OnTaskCompleted listener) {

        // The request is final because onNext reuses the same object as the body for
        // confirmPhoneNumber.
        final JsonObject request = new JsonObject();
        request.addProperty("sessionToken", NordaRex_TempUser.getInstance().getTempToken());
        request.addProperty("phoneNumber", phone);

        // The temporary password is sent as "pin" only when one is stored.
        if (NordaRex_TempUser.getInstance().getPassword() != null)
            request.addProperty("pin", NordaRex_TempUser.getInstance().getPassword());

        serviceCustomer.setPhoneNumber(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.SETTING_ACCOUNT_PHONE.getType());
                    }

                    @Override
                    public void onNext(final JsonObject response) {

                        // Turns the request into the confirmation request by removing phoneNumber
                        // and adding the server's phoneChangeToken. The sessionToken and optional
                        // pin are kept.
                        request.remove("phoneNumber");
                        String phoneChangeToken = response.get("phoneChangeToken").getAsString();
                        request.addProperty("phoneChangeToken", phoneChangeToken);

                        // Confirmation starts before the first onSuccess below. The listener is
                        // then called a second time when confirmation finishes, with a NO_CONTENT
                        // success or a failure, always tagged SETTING_ACCOUNT_PHONE.
                        confirmPhoneNumber(request, phone, listener);

                        listener.onSuccess(response, NordaRex_ServerCode.SUCCESS.getType(), TAG.SETTING_ACCOUNT_PHONE.getType());
                    }
                });
    }

    /**
     * Sends the confirmation request built in setPhoneNumber. The phone number is saved locally
     * only after the server accepts it.
     */
    protected void confirmPhoneNumber(JsonObject request, final String phone, final OnTaskCompleted listener){
        serviceCustomer.confirmPhoneNumber(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<Response<Void>>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.SETTING_ACCOUNT_PHONE.getType());
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        NordaRex_UserPersistence.getInstance().setUserPhone(phone);
                        listener.onSuccess(null, NordaRex_ServerCode.NO_CONTENT.getType(), TAG.SETTING_ACCOUNT_PHONE.getType());
                    }
                });
    }

    /**
     * Sends the session token when a user is logged in, and otherwise the temporary creation
     * token. The same choice is made in addCard, so the card flow works both during account
     * creation and after login.
     */
    public void requestVaultKey(OnTaskCompleted listener)
    {
        JsonObject request = new JsonObject();

        if (!NordaRexPayment.getUserSessionToken().equals("noToken")){
            request.addProperty("sessionToken", NordaRexPayment.getUserSessionToken());
        }else{
            request.addProperty("creationToken", NordaRex_TempUser.getInstance().getTempToken());
        }

        serviceCustomer.requestVaultKey(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.REQUEST_VAULT_KEY.getType());
                    }

                    @Override
                    public void onNext(JsonObject response) {
                        listener.onSuccess(response, NordaRex_ServerCode.SUCCESS.getType(), TAG.REQUEST_VAULT_KEY.getType());
                    }
                });
    }

    /**
     * Sends the raw card data with the vault access key to the vault client. addAccountCard then
     * reads "cardNonce" from the response.
     */
    public void prepareCard(String vaultKey, NordaRex_TempCreditCard card, OnTaskCompleted listener)
    {
        JsonObject request = new JsonObject();
        request.addProperty("accessKey", vaultKey);

        JsonObject cardData = new JsonObject();
        cardData.addProperty("type", card.getType());
        cardData.addProperty("cardholderName", card.getCardName());
        cardData.addProperty("cardNumber", card.getCardNumber());
        cardData.addProperty("expirationDate", card.getExpirationDate());
        cardData.addProperty("securityCode", card.getCardCVV());

        request.add("cardData", cardData);

        serviceVault.prepareCard(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.PREPARE_CARD.getType());
                    }

                    @Override
                    public void onNext(JsonObject response) {
                        listener.onSuccess(response, NordaRex_ServerCode.SUCCESS.getType(), TAG.PREPARE_CARD.getType());
                    }
                });
    }

    /**
     * Pages subscriptions by the caller's itemIndex and itemCount. For example, index 0 with count
     * 20 asks for the first 20.
     */
    public void getListSubscriptions(int itemIndex, int itemCount, final OnTaskCompleted listener){

        JsonObject request = new JsonObject();
        request.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        request.addProperty("itemIndex", itemIndex);
        request.addProperty("itemCount", itemCount);

        serviceCustomer.listSubscriptions(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.GETTING_SUBSCRIPTION_LIST.getType());
                    }

                    @Override
                    public void onNext(JsonObject response) {
                        listener.onSuccess(response, NordaRex_ServerCode.SUCCESS.getType(), TAG.GETTING_SUBSCRIPTION_LIST.getType());
                    }
                });
    }

    /**
     * Moves subscriptions to the given card. The endpoint returns no body, so onSuccess gets null,
     * tagged MIGRATION_SUBSCRIPTION.
     */
    public void setCardForSubscriptions(String cardId, final OnTaskCompleted listener){
        JsonObject request = new JsonObject();
        request.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        request.addProperty("cardId", cardId);

        JsonObject geolocation = NordaRex_SystemUtils.getLocation();
        if(geolocation != null)
            request.add("geolocation", geolocation);

        serviceCustomer.setCardForSubscriptions(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<Response<Void>>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.MIGRATION_SUBSCRIPTION.getType());
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        listener.onSuccess(null, NordaRex_ServerCode.NO_CONTENT.getType(), TAG.MIGRATION_SUBSCRIPTION.getType());
                    }
                });
    }

    /**
     * Registers a card by the nonce from prepareCard. waitForCard is always true, and makeDefault
     * is added only when true.
     */
    public void addCard(final String cardNonce, Boolean makeDefault, final OnTaskCompleted listener)
    {
        JsonObject request = new JsonObject();

        JsonObject geolocation = NordaRex_SystemUtils.getLocation();

        if (geolocation != null)
            request.add("geolocation", geolocation);

        if (!NordaRexPayment.getUserSessionToken().equals("noToken")){
            request.addProperty("sessionToken", NordaRexPayment.getUserSessionToken());
        }else{
            request.addProperty("creationToken", NordaRex_TempUser.getInstance().getTempToken());
        }

        request.addProperty("cardNonce", cardNonce);
        request.addProperty("waitForCard", true);
        
        if(makeDefault)
            request.addProperty("makeDefault", true);

        // Flags the card as scanned only when the scanned number stored in the temporary card
        // singleton equals its card number. For example, a scanned number that the user then edits
        // by one digit is sent as not scanned.
        if (NordaRex_TempCreditCard.getInstance().getScannedNumber() != null &&
                NordaRex_TempCreditCard.getInstance().getScannedNumber().equals(NordaRex_TempCreditCard.getInstance().getCardNumber()))
            request.addProperty("scannedCard", true);
        else
            request.addProperty("scannedCard", false);

        serviceCustomer.addCard(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.ADD_CARD.getType());
                    }

                    @Override
                    public void onNext(JsonObject response) {
                        listener.onSuccess(response, NordaRex_ServerCode.SUCCESS.getType(), TAG.ADD_CARD.getType());
                    }
                });
    }

    /**
     * Builds a local card from the temporary card, copying only the holder name, number and
     * expiration date. Other fields, including the card id, are left as the constructor set them.
     */
    private NordaRex_CreditCard getCreditCardFromTempCard(NordaRex_TempCreditCard tempCard) {
        NordaRex_CreditCard added = new NordaRex_CreditCard();

        added.setCardHolderName(tempCard.getCardName());
        added.setCreditCardNumber(tempCard.getCardNumber());
        added.setCredicardExpirationDate(tempCard.getExpirationDate());

        return added;
    }

    /**
     * Runs three steps in order: getting a vault key, preparing the card with that key, then
     * adding it by nonce. Each step starts only inside the previous step's onSuccess. A failure at
     * any step goes to the caller with that step's requestCode.
     */
    public void addAccountCard(final Context context, final NordaRex_TempCreditCard tempCard, final Boolean makeDefault, final OnTaskCompleted listener) {

        requestVaultKey(new OnTaskCompleted() {
            @Override
            public void onSuccess(Object response, int statusCode, int requestCode) {

                JsonObject vaultResponse = (JsonObject) response;

                prepareCard(vaultResponse.get("accessKey").getAsString(), tempCard, new OnTaskCompleted() {
                    @Override
                    public void onSuccess(Object response, int statusCode, int requestCode) {

                        JsonObject cardInfo = (JsonObject) response;
                        String cardNonce = cardInfo.get("cardNonce").getAsString();

                        addCard(cardNonce, makeDefault, new OnTaskCompleted() {
                            @Override
                            public void onSuccess(Object response, int statusCode, int requestCode) {

                                JsonObject addCardResponse = (JsonObject) response;

                                // Only a status of 1 or 98 in the add-card response counts as
                                // success. Any other status is reported as a failure carrying the
                                // server's message.
                                if(addCardResponse.get("status").getAsInt() == 1 || addCardResponse.get("status").getAsInt() == 98) {
                                    // The local copy gets the server's cardId and is inserted or
                                    // updated in card persistence before the listener is notified.
                                    NordaRex_CreditCard insertOrUpdate = getCreditCardFromTempCard(tempCard);
                                    insertOrUpdate.setCreditCardId(addCardResponse.get("cardId").getAsString());

                                    NordaRex_CreditCardPersistence.getInstance().insertOrUpdateCreditCard(insertOrUpdate);

                                    listener.onSuccess(addCardResponse, NordaRex_ServerCode.SUCCESS.getType(), requestCode);
                                }else {
                                    listener.onFailure(new Throwable(addCardResponse.get("message").getAsString()), requestCode);
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, int requestCode) {
                                listener.onFailure(error, requestCode);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable error, int requestCode) {
                        listener.onFailure(error, requestCode);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error, int requestCode) {
                listener.onFailure(error, requestCode);
            }
        });

    }

    /**
     * Deletes a card through the vault client. After the server confirms, it removes the card's
     * family-profile shared entries and its saved local copy, then notifies the listener with
     * null.
     */
    public void deleteCard(final String cardId, final OnTaskCompleted listener)
    {
        final JsonObject request = new JsonObject();
        request.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        request.addProperty("cardId", cardId);

        JsonObject geolocation = NordaRex_SystemUtils.getLocation();
        if(geolocation != null)
            request.add("geolocation", geolocation);

        serviceVault.deleteCreditCard(request)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<Void>>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.DELETE_CREDIT_CARD.getType());
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        NordaRex_FamilyProfilePersistance.getInstance().removeSharedCardsByCardId(cardId);
                        NordaRex_CreditCard deleteCard = NordaRex_CreditCardPersistence.getInstance().getSavedCreditCard(cardId);
                        NordaRex_CreditCardPersistence.getInstance().removeCreditCard(deleteCard);
                        listener.onSuccess(null, NordaRex_ServerCode.NO_CONTENT.getType(), TAG.DELETE_CREDIT_CARD.getType());
                    }
                });


    }

    /**
     * Fetches one card's details and passes the response on without changing local state. It
     * reports with the GETTING_ACCOUNT_CARD_LIST code, the same one getUserCardList uses.
     */
    public void getCardDetails(final String cardId, final OnTaskCompleted listener)
    {
        final JsonObject request = new JsonObject();
        request.addProperty("sessionToken", NordaRexPayment.getUserSessionToken());
        request.addProperty("cardId", cardId);

        JsonObject geolocation = NordaRex_SystemUtils.getLocation();
        if(geolocation != null)
            request.add("geolocation", geolocation);

        serviceCustomer.getCardDetails(request)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.GETTING_ACCOUNT_CARD_LIST.getType());
                    }

                    @Override
                    public void onNext(JsonObject response) {
                        listener.onSuccess(response, NordaRex_ServerCode.SUCCESS.getType(), TAG.GETTING_ACCOUNT_CARD_LIST.getType());
                    }
                });


    }

    /**
     * Converts a temporary card and delegates. The card id sent is whatever
     * getCreditCardFromTempCard left, since that method does not copy an id.
     */
    public void setDefaultCard(final Context context, final NordaRex_TempCreditCard creditCard, NordaRex_ConsumerService.OnTaskCompleted completed) {
        NordaRex_CreditCard card = getCreditCardFromTempCard(creditCard);
        setDefaultCard(context, card, completed);
    }

    /**
     * Sets the default card on the vault client. On success it saves the card as the local
     * default, enables card changes, makes it the active card and calls the library's finish()
     * before the callback. Both outcomes are reported with the DEFAULT code.
     */
    public void setDefaultCard(final Context context, final NordaRex_CreditCard card, NordaRex_ConsumerService.OnTaskCompleted completed)
    {
        final JsonObject request = new JsonObject();
        request.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        request.addProperty("cardId", card.getCreditCardId());

        JsonObject geolocation = NordaRex_SystemUtils.getLocation();
        if(geolocation != null)
            request.add("geolocation", geolocation);

        serviceVault.setDefaultCreditCard(request)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        completed.onFailure(e, TAG.DEFAULT.getType());
                    }

                    @Override
                    public void onNext(JsonObject response) {
                        NordaRex_UserPersistence.getInstance().setDefaultCC(card);
                        NordaRex_Lib4all.getInstance().enableChangeCC(true);
                        NordaRex_Lib4all.setActiveCC(card);
                        NordaRex_Lib4all.getInstance().finish();
                        completed.onSuccess(response, NordaRex_ServerCode.SUCCESS.getType(), TAG.DEFAULT.getType());
                    }
                });
    }

    /**
     * Starts password recovery for the identifier. applicationId is always sent, as JSON null when
     * unset. The endpoint returns no body.
     */
    public void recoveryPassword(String identifier, OnTaskCompleted listener) {

        JsonObject request = new JsonObject();
        request.addProperty("identifier", identifier);
        request.addProperty("applicationId", NordaRex_Lib4all.getInstance().getApplicationId());

        serviceCustomer.startPasswordRecovery(request)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<Void>>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.RECOVERY_PASSWORD.getType());
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        listener.onSuccess(null, NordaRex_ServerCode.NO_CONTENT.getType(), TAG.RECOVERY_PASSWORD.getType());
                    }
                });
    }

    /**
     * Local user data is cleared and the library component reset only after the server accepts the
     * logout. On failure, the local session stays in place.
     */
    public void logout(final OnTaskCompleted listener){

        JsonObject request = new JsonObject();
        request.addProperty("sessionToken", NordaRexPayment.getUserSessionToken());
        JsonObject geolocation = NordaRex_SystemUtils.getLocation();
        if(geolocation != null)
            request.add("geolocation", geolocation);

        serviceCustomer.logout(request)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<Void>>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.LOGOUT.getType());
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        // Clears the stored user first, then refreshes and resets the library
                        // component, and only then tells the listener.
                        NordaRex_UserPersistence.getInstance().clearUser();
                        NordaRex_Lib4all.getInstance().refreshComponent();
                        NordaRex_Lib4all.getInstance().resetComponent();
                        listener.onSuccess(null, NordaRex_ServerCode.NO_CONTENT.getType(), TAG.LOGOUT.getType());
                    }
                });
    }

    /**
     * Opens a tunnel with no request body and passes the server's response, which holds what
     * waitForTunnel later needs, to the listener.
     */
    public void openTunnel(final OnTaskCompleted listener) {

        serviceCustomer.openTunnel()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.OPEN_TUNNEL.getType());
                    }

                    @Override
                    public void onNext(JsonObject response) {
                        listener.onSuccess(response, NordaRex_ServerCode.SUCCESS.getType(), TAG.OPEN_TUNNEL.getType());
                    }
                });
    }

    /**
     * Waits on the tunnel using the timeout client
     *
     * @param token the tunnel token received previously
     * @return a subscription to be cancelled later if needed
     */
    public Subscription waitForTunnel(String token, final OnTaskCompleted listener) {
        // The request carries only the tunnel token. It goes through the timeout client, and the
        // returned Subscription lets the caller unsubscribe to stop waiting, after which no
        // callback arrives.
        JsonObject request = new JsonObject();
        request.addProperty("tunnelToken", token);

        return serviceTimeoutCustomer.waitForTunnel(request)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.WAIT_FOR_TUNNEL.getType());
                    }

                    @Override
                    public void onNext(JsonObject response) {
                        listener.onSuccess(response, NordaRex_ServerCode.SUCCESS.getType(), TAG.WAIT_FOR_TUNNEL.getType());
                    }
                });
    }

    /**
     * Takes the application id from NordaRex_AppId, unlike startLogin, which uses NordaRex_Lib4all.
     */
    public void thirdPartyLogin(Context context, String token, int type, boolean nativeSDK,
                                final OnTaskCompleted listener) {

        // Builds the third-party login request from the app name, token, type and native-SDK flag,
        // plus device data and library version.
        JsonObject request = new JsonObject();
        request.addProperty("thirdPartyAccount", NordaRex_Lib4all.getInstance().getThirdPartyLoginAppName());
        request.addProperty("thirdPartyToken", token);
        request.addProperty("thirdPartyType", type);
        request.addProperty("nativeSDK", nativeSDK);
        request.addProperty("applicationId", NordaRex_AppId.getInstance().getId());
        request.addProperty("libVersion", NordaRex_SystemUtils.getLibVersion(context));
        request.add("device", new NordaRex_Device().getDeviceGson(context));

        JsonObject geolocation = NordaRex_SystemUtils.getLocation();
        if(geolocation != null)
            request.add("geolocation", geolocation);

        // The response is passed on as is. Unlike completeLogin, no session token or id is stored
        // here.
        serviceCustomer.thirdPartyLogin(request)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        listener.onFailure(e, TAG.THIRD_PARTY_LOGIN.getType());
                    }

                    @Override
                    public void onNext(JsonObject response) {
                        listener.onSuccess(response, NordaRex_ServerCode.SUCCESS.getType(), TAG.THIRD_PARTY_LOGIN.getType());
                    }
                });
    }

}
