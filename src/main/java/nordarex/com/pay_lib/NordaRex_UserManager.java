/*
 * Wraps the account endpoints of the payment library behind one shared manager: login, account
 * creation, profile reads and writes, phone and e-mail changes, preferences, transactions, logout
 * and saved addresses. Nearly every method builds a Gson JsonObject, attaches the saved device
 * location when one exists, adds the session token held by NordaRex_SessionToken, and sends it
 * through a fresh NordaRex_UserAPI proxy. The request runs on a background scheduler and the
 * callbacks run on the Android main thread. Login and creation are chained flows: the server's
 * session token is stored first, then follow-up calls such as the card list and account data read
 * it back, and their results are written into NordaRex_UserPersistence. Several methods return
 * without calling any callback when the stored token is "noToken".
 */
package nordarex.com.pay_lib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.util.Log;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.familyProfileFlux.NordaRex_FamilyProfilePersistance;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Process-wide singleton whose only state of its own is the static tempToken; users, cards,
 * addresses and the session are reached through the other libraries' singletons.
 */
public class NordaRex_UserManager {

    /**
     * Set once by getInstance and never reassigned afterwards.
     */
    private static NordaRex_UserManager instance;

    /**
     * Static, so one value is shared by every reference to the manager. setTempToken writes it,
     * and resendSMS reads it through getTempToken; it stays null until it is first set.
     */
    private static String tempToken;

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private NordaRex_UserManager (){

    }

    /**
     * Builds a new API proxy from the Retrofit instance that NordaRex_SystemUtils supplies on each
     * call; the proxy is not cached, so every request method gets its own.
     */
    private NordaRex_UserAPI requestAPI (){

        return NordaRex_SystemUtils.requestRetrofit().create(NordaRex_UserAPI.class);
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static NordaRex_UserManager getInstance(){
        if(instance == null){
            instance = new NordaRex_UserManager();
        }
        return instance;
    }

    /**
     * Assigns the static field through this, so the new token replaces the one seen by every
     * caller.
     */
    public void setTempToken(String tempToken){
        this.tempToken = tempToken;
    }

    /**
     * Starts a login for the given identifier and hands the raw server reply to onSuccess, or the
     * failure to onError, both on the main thread; nothing is stored here. sendSms is written only
     * when true, so false reaches the server as a missing key.
     */
    public void startCustomerLoginWithAction(String identifier, boolean sendSms, boolean requestFullName, Context context, final Action1<JsonObject> onSuccess, final Action1<Throwable> onError){

        // The location is read once from NordaRex_Lib4all; without one, the geolocation object is
        // left out of the body entirely.
        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        JsonObject json = new JsonObject();
        json.addProperty("identifier", identifier);
        json.addProperty("libVersion", NordaRex_SystemUtils.getLibVersion(context));
        json.add("device", new NordaRex_Device().getDeviceGson(context));

        // latitude, longitude and accuracy are copied from the Android Location as numbers; the
        // same block recurs in most requests below.
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }

        // applicationId is added only when one is set. sendGeoLocation and startPasswordRecovery
        // add it unconditionally, so a null there becomes a JSON null.
        if(NordaRex_Lib4all.getInstance().getApplicationId() != null){
            json.addProperty("applicationId", NordaRex_Lib4all.getInstance().getApplicationId());
        }

        if(sendSms){
            json.addProperty("sendSms", sendSms);
        }

        JsonArray requiredDataArray = new JsonArray();

        // With requestFullName set, only the plain "needs" flags count; otherwise the fraud-rule
        // flags can also add cpf and birthdate. Example: needsFullName true, needsCpf false,
        // cpfFraudRule true and both birthdate flags false give ["fullName"] in this branch and
        // ["fullName","cpf"] in the other. Both branches add names in the order fullName, cpf,
        // birthdate.
        if(requestFullName){

            if(NordaRex_Lib4all.isNeedsFullName()){
                requiredDataArray.add("fullName");
            }
            if(NordaRex_Lib4all.isNeedsCpf()){
                requiredDataArray.add("cpf");
            }
            if(NordaRex_Lib4all.isNeedsBirthdate()){
                requiredDataArray.add("birthdate");
            }
        }else{
            if(NordaRex_Lib4all.isNeedsFullName()){
                requiredDataArray.add("fullName");
            }
            if(NordaRex_Lib4all.isCpfFraudRule() || NordaRex_Lib4all.isNeedsCpf()){
                requiredDataArray.add("cpf");
            }
            if(NordaRex_Lib4all.isBirthdateFraudRule() || NordaRex_Lib4all.isNeedsBirthdate()) {
                requiredDataArray.add("birthdate");
            }
        }

        // An empty list is left out of the request instead of being sent as [].
        if(requiredDataArray.size() > 0){
            json.add("requiredAccountData", requiredDataArray);
        }

        // The whole request body is logged, including the identifier and the device data.
        Log.d("userManager initLogin", "request : " + json.toString());
        // The request is subscribed on the io scheduler, and both callbacks are delivered on the
        // main thread.
        requestAPI().startLogin(json).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(onSuccess, onError);
    }

    /**
     * Sends the challenge for a loginToken. On success it runs a chain: store the session token,
     * load and persist the card list, then fetch the account data, persist the user and call
     * onSuccess. Failures show dialogs instead, and onSuccess is not called on those paths.
     */
    public void completeCustomerLogin(final String loginToken, final String challenge, final Action0 onSuccess, Context context){
        // The loader is shown before any work, so the screen stays covered while the request and
        // the follow-up calls run.
        NordaRex_Lib4all.getInstance().showLoad(true);
        JsonObject json = new JsonObject();
        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        json.addProperty("loginToken", loginToken);
        json.addProperty("challenge", challenge);
        json.add("device", new NordaRex_Device().getDeviceGson(context));

        if(NordaRex_Lib4all.getInstance().getSavedLocation() != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }

        // accountData is always sent; it is an empty object when NordaRex_Lib4all holds no cpf,
        // full name or birthdate.
        JsonObject accountData = new JsonObject();
        if(NordaRex_Lib4all.getCpf() != null){
            // Keeps only the digits, so a value such as "123.456-7" is sent as "1234567".
            accountData.addProperty("cpf", NordaRex_Lib4all.getCpf().replaceAll("[^\\d]", ""));
        }
        if(NordaRex_Lib4all.getFullName() != null){
            accountData.addProperty("fullName", NordaRex_Lib4all.getFullName());
        }
        if(NordaRex_Lib4all.getBirthdate() != null){
            accountData.addProperty("birthdate", NordaRex_Lib4all.getBirthdate());
        }
        json.add("accountData", accountData);

        // The request runs on a new thread, and all subscriber callbacks below run on the main
        // thread.
        requestAPI().completeLogin(json).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    // All the work happens in onNext and onError, so completion needs no handling.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The loader is hidden before any dialog is shown, whichever branch
                        // follows.
                        NordaRex_Lib4all.getInstance().showLoad(false);
                        e.printStackTrace();
                        if(e instanceof HttpException){
                            try {
                                // The HTTP error body is parsed as JSON. A body that is not JSON,
                                // or an error object without code, lands in the catch below, which
                                // only logs and hides the loader, so no dialog appears in that
                                // case.
                                JSONObject jsonObject = new JSONObject(((HttpException) e).response().errorBody().string());
                                Log.d("finish login", jsonObject.toString());
                                // A reply without an "error" object shows no dialog at all.
                                if(jsonObject.has("error")){
                                    // Seven specific codes all show the same fixed invalid-code
                                    // text; any other code shows the server's own message. get
                                    // returns the raw JSON value and equals compares it with
                                    // strings, so a code only matches when the server sends it as
                                    // a JSON string.
                                    if(jsonObject.getJSONObject("error").get("code").equals("2.22") || jsonObject.getJSONObject("error").get("code").equals("4.111") || jsonObject.getJSONObject("error").get("code").equals("2.1") || jsonObject.getJSONObject("error").get("code").equals("4.105") || jsonObject.getJSONObject("error").get("code").equals("2.17") || jsonObject.getJSONObject("error").get("code").equals("4.29") || jsonObject.getJSONObject("error").get("code").equals("4.17")) {
                                        // The dialog button only dismisses, leaving the user on
                                        // the current screen so the challenge can be entered
                                        // again.
                                        NordaRex_Lib4all.getInstance().showDialog("Erro", "Código digitado inválido", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }, null);
                                    }else{
                                        NordaRex_Lib4all.getInstance().showDialog("Erro", jsonObject.getJSONObject("error").getString("message"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }, null);
                                    }
                                }
                            }catch (Exception e1){
                                // Errors while reading the body end here: the trace is logged and
                                // the loader hidden once more, with no dialog.
                                e1.printStackTrace();
                                NordaRex_Lib4all.getInstance().showLoad(false);
                            }
                        }else{
                            // Any failure that is not an HTTP error reply, such as a dropped
                            // connection, shows this generic connection dialog.
                            NordaRex_Lib4all.getInstance().showDialog("Erro ao se conectar com o servidor", "Verifique sua conexão.", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null);
                        }
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        // The session token must be stored before the card list and account data
                        // are requested, because those calls read it from NordaRex_SessionToken.
                        NordaRex_SessionToken.setSessionToken(jsonObject.get("sessionToken").getAsString());
                        // The user update starts only after the card list stream completes, and by
                        // then onNext below has already persisted every returned card. If the card
                        // list request fails, doOnCompleted does not run; the error handler at the
                        // end shows a dialog instead.
                        NordaRex_CreditCardManager.getSharedInstance().getCreditCardList().subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).doOnCompleted(new Action0() {
                            @Override
                            public void call() {
                                // Seven profile fields are requested. updateUserWithAction puts
                                // customerId in front of them, so the data array sent has eight
                                // names.
                                String[] fields = new String[7];
                                fields[0] = "cpf";
                                fields[1] = "fullName";
                                fields[2] = "birthdate";
                                fields[3] = "phoneNumber";
                                fields[4] = "emailAddress";
                                fields[5] = "jobPosition";
                                fields[6] = "employer";
                                updateUserWithAction(fields, new Action1<JsonObject>() {
                                    @Override
                                    public void call(JsonObject jsonObject) {
                                        Log.d("updateUser", jsonObject.toString());
                                        // All reads share one try. sessionId, emailAddress and
                                        // phoneNumber are read without a presence check, and the
                                        // first exception skips the remaining writes. It is only
                                        // logged, so onSuccess below still runs.
                                        try {
                                            NordaRex_UserPersistence.getInstance().setSessionId(jsonObject.get("sessionId").getAsString());
                                            // Optional fields are written only when present and
                                            // not JSON null; otherwise the setter is not called
                                            // for that field.
                                            if(jsonObject.has("customerId") && !jsonObject.get("customerId").isJsonNull()){
                                                NordaRex_UserPersistence.getInstance().setCustomerId(jsonObject.get("customerId").getAsString());
                                            }
                                            if(jsonObject.has("fullName") && !jsonObject.get("fullName").isJsonNull()){
                                                NordaRex_UserPersistence.getInstance().setFullName(jsonObject.get("fullName").getAsString());
                                            }
                                            if(jsonObject.has("cpf") && !jsonObject.get("cpf").isJsonNull()){
                                                NordaRex_UserPersistence.getInstance().setCPF(jsonObject.get("cpf").getAsString());
                                            }
                                            if(jsonObject.has("birthdate") && !jsonObject.get("birthdate").isJsonNull()){
                                                NordaRex_UserPersistence.getInstance().setBirthdate(jsonObject.get("birthdate").getAsString());
                                            }
                                            if(jsonObject.has("jobPosition") && !jsonObject.get("jobPosition").isJsonNull()){
                                                NordaRex_UserPersistence.getInstance().setJobPosition(jsonObject.get("jobPosition").getAsString());
                                            }
                                            if(jsonObject.has("employer") && !jsonObject.get("employer").isJsonNull()){
                                                NordaRex_UserPersistence.getInstance().setEmployer(jsonObject.get("employer").getAsString());
                                            }
                                            NordaRex_UserPersistence.getInstance().setUserEmail(jsonObject.get("emailAddress").getAsString());
                                            NordaRex_UserPersistence.getInstance().setUserPhone(jsonObject.get("phoneNumber").getAsString());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        onSuccess.call();
                                    }
                                }, new Action1<Throwable>() {
                                    // An account data failure after a successful login: the dialog
                                    // button clears the stored user and calls finish, ending the
                                    // library flow. The Context for the string resources comes
                                    // from getScreenManager.
                                    @Override
                                    public void call(Throwable throwable) {
                                        throwable.printStackTrace();
                                        final Context context = NordaRex_Lib4all.getScreenManager();
                                        NordaRex_Lib4all.getInstance().showDialog(context.getResources().getString(R.string.networkOperationErrorTitle), context.getResources().getString(R.string.networkOperationErrorLoginError), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                NordaRex_UserPersistence.getInstance().clearUser();
                                                NordaRex_Lib4all.getInstance().finish();
                                            }
                                        }, null);
                                    }
                                });
                            }
                        }).subscribe(new Action1<JsonObject>() {
                            @Override
                            public void call(JsonObject jsonObject) {
                                // cardList is turned by Gson into an array of JsonObject. Each
                                // element becomes a NordaRex_CreditCard and is persisted as soon
                                // as it is built.
                                JsonObject[] cardListJson = new Gson().fromJson(jsonObject.getAsJsonArray("cardList"), JsonObject[].class);
                                for(JsonObject obj : cardListJson){
                                    NordaRex_CreditCard cc = new NordaRex_CreditCard();
                                    cc.setCreditCardId(obj.get("cardId").getAsString());
                                    // brandId, status and type are read as bytes; the other scalar
                                    // fields are read as strings or booleans.
                                    cc.setBrandId(obj.get("brandId").getAsByte());
                                    cc.setCreditCardNumber(obj.get("lastDigits").getAsString());
                                    cc.setCredicardExpirationDate(obj.get("expirationDate").getAsString());
                                    cc.setCreditCardStatus(obj.get("status").getAsByte());
                                    cc.setCcType(obj.get("type").getAsByte());
                                    cc.setDefault(obj.has("default"));

                                    cc.setShared(obj.get("shared").getAsBoolean());
                                    cc.setBrandLogoUrl(obj.get("brandLogoUrl").getAsString());

                                    cc.setDescription(obj.get("description").getAsString());
                                    cc.setShowBalance(obj.get("showBalance").getAsBoolean());
                                    cc.setBalanceMessage(obj.get("balanceMessage").getAsString());
                                    cc.setAskCvv(obj.get("askCvv").getAsBoolean());
                                    cc.setCvvFormat(obj.get("cvvFormat").getAsString());
                                    cc.setCvvMessage(obj.get("cvvMessage").getAsString());
                                    cc.setBin(obj.get("bin").getAsString());

                                    // The balance is read only when showBalance is true and
                                    // balance is not JSON null; otherwise setBalanceValue is not
                                    // called.
                                    if(obj.get("showBalance").getAsBoolean()){
                                        if(!obj.get("balance").isJsonNull()) {
                                            cc.setBalanceValue(obj.get("balance").getAsInt());
                                        }
                                    }

                                    // Only the first element of sharedDetails is used. A missing
                                    // key or an empty array adds nothing, and the details take
                                    // their cardId from the card itself.
                                    if(obj.has("sharedDetails")){
                                        JsonArray shares = obj.getAsJsonArray("sharedDetails");
                                        if(shares.size() > 0){
                                            JsonObject details = shares.get(0).getAsJsonObject();
                                            NordaRex_CreditCardSharedDetails sharedDetails = new NordaRex_CreditCardSharedDetails();
                                            sharedDetails.setCardId(obj.get("cardId").getAsString());
                                            sharedDetails.setProvider(details.get("provider").getAsBoolean());
                                            sharedDetails.setCustomerId(details.get("customerId").getAsString());
                                            sharedDetails.setIdentifier(details.get("identifier").getAsString());
                                            sharedDetails.setStatus(details.get("status").getAsInt());
                                            sharedDetails.setBalance(details.get("balance").getAsInt());
                                            sharedDetails.setIntervalType(details.get("intervalType").getAsInt());
                                            sharedDetails.setIntervalValue(details.get("intervalValue").getAsInt());
                                            sharedDetails.setRecurringBalance(details.get("recurringBalance").getAsInt());
                                            sharedDetails.setLastRecurringDate(details.get("lastRecurringDate").getAsString());
                                            sharedDetails.setNextRecurringDate(details.get("nextRecurringDate").getAsString());
                                            cc.getSharedDetails().add(sharedDetails);
                                        }
                                    }
                                    // An exception while reading any card is routed by RxJava to
                                    // the error callback below, and the cards persisted before it
                                    // stay stored.
                                    NordaRex_CreditCardManager.getSharedInstance().addCardToPersistance(cc);
                                }

                                // When exactly one card comes back, a second NordaRex_CreditCard
                                // is built from the same element and passed to setActiveCC. It is
                                // a separate object from the one persisted in the loop. The fields
                                // set after that call still reach the active card, because the
                                // same object is modified.
                                if(cardListJson.length == 1 ){
                                    JsonObject obj = cardListJson[0];
                                    NordaRex_CreditCard cc = new NordaRex_CreditCard();
                                    cc.setCreditCardId(obj.get("cardId").getAsString());
                                    cc.setBrandId(obj.get("brandId").getAsByte());
                                    cc.setCreditCardNumber(obj.get("lastDigits").getAsString());
                                    cc.setCredicardExpirationDate(obj.get("expirationDate").getAsString());
                                    cc.setCreditCardStatus(obj.get("status").getAsByte());
                                    cc.setCcType(obj.get("type").getAsByte());
                                    cc.setDefault(obj.has("default"));
                                    cc.setShared(obj.get("shared").getAsBoolean());

                                    NordaRex_Lib4all.getInstance().setActiveCC(cc);

                                    cc.setBrandLogoUrl(obj.get("brandLogoUrl").getAsString());

                                    cc.setDescription(obj.get("description").getAsString());
                                    cc.setShowBalance(obj.get("showBalance").getAsBoolean());
                                    cc.setBalanceMessage(obj.get("balanceMessage").getAsString());
                                    cc.setAskCvv(obj.get("askCvv").getAsBoolean());
                                    cc.setCvvFormat(obj.get("cvvFormat").getAsString());
                                    cc.setCvvMessage(obj.get("cvvMessage").getAsString());
                                    cc.setBin(obj.get("bin").getAsString());

                                    if(obj.get("showBalance").getAsBoolean()){
                                        if(!obj.get("balance").isJsonNull()) {
                                            cc.setBalanceValue(obj.get("balance").getAsInt());
                                        }
                                    }

                                    if(obj.has("sharedDetails")){
                                        JsonArray shares = obj.getAsJsonArray("sharedDetails");
                                        if(shares.size() > 0){
                                            JsonObject details = shares.get(0).getAsJsonObject();
                                            NordaRex_CreditCardSharedDetails sharedDetails = new NordaRex_CreditCardSharedDetails();
                                            sharedDetails.setCardId(obj.get("cardId").getAsString());
                                            sharedDetails.setProvider(details.get("provider").getAsBoolean());
                                            sharedDetails.setCustomerId(details.get("customerId").getAsString());
                                            sharedDetails.setIdentifier(details.get("identifier").getAsString());
                                            sharedDetails.setStatus(details.get("status").getAsInt());
                                            sharedDetails.setBalance(details.get("balance").getAsInt());
                                            sharedDetails.setIntervalType(details.get("intervalType").getAsInt());
                                            sharedDetails.setIntervalValue(details.get("intervalValue").getAsInt());
                                            sharedDetails.setRecurringBalance(details.get("recurringBalance").getAsInt());
                                            sharedDetails.setLastRecurringDate(details.get("lastRecurringDate").getAsString());
                                            sharedDetails.setNextRecurringDate(details.get("nextRecurringDate").getAsString());
                                            cc.getSharedDetails().add(sharedDetails);
                                        }
                                    }
                                }
                            }
                        }, new Action1<Throwable>() {
                            // A card list failure hides the loader and shows the same dialog as an
                            // account data failure; its button clears the user and calls finish.
                            @Override
                            public void call(Throwable throwable) {
                                throwable.printStackTrace();
                                NordaRex_Lib4all.getInstance().showLoad(false);
                                final Context context = NordaRex_Lib4all.getScreenManager();
                                NordaRex_Lib4all.getInstance().showDialog(context.getResources().getString(R.string.networkOperationErrorTitle), context.getResources().getString(R.string.networkOperationErrorLoginError), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        NordaRex_UserPersistence.getInstance().clearUser();
                                        NordaRex_Lib4all.getInstance().finish();
                                    }
                                }, null);
                            }
                        });
                    }
                });
    }

    /**
     * Completes account creation with the SMS challenge and the chosen password. The stored card
     * list and user are cleared as soon as the request is subscribed to. onNext stores the new
     * session and the local account data, and onCompleted then fetches the customerId and calls
     * onSuccess. Failures show a dialog, and onSuccess is not called on those paths.
     */
    public void completeCustomerCreation(String creationToken, String challenge, String password, final Action0 onSuccess, Context context){

        JsonObject json = new JsonObject();
        json.add("device", new NordaRex_Device().getDeviceGson(context));
        json.addProperty("creationToken", creationToken);
        json.addProperty("challenge", challenge);
        json.addProperty("password", password);

        // Built the same way as in completeCustomerLogin: a digits-only cpf, and an empty object
        // when nothing is set.
        JsonObject accountData = new JsonObject();
        if(NordaRex_Lib4all.getCpf() != null){
            accountData.addProperty("cpf", NordaRex_Lib4all.getCpf().replaceAll("[^\\d]", ""));
        }
        if(NordaRex_Lib4all.getFullName() != null){
            accountData.addProperty("fullName", NordaRex_Lib4all.getFullName());
        }
        if(NordaRex_Lib4all.getBirthdate() != null){
            accountData.addProperty("birthdate", NordaRex_Lib4all.getBirthdate());
        }
        json.add("accountData", accountData);

        // Coordinates go under "location" in both creation requests, not under "geolocation" as in
        // the other requests.
        Location l = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(l != null){
            JsonObject location = new JsonObject();
            location.addProperty("latitude", l.getLatitude());
            location.addProperty("longitude", l.getLongitude());
            location.addProperty("accuracy", l.getAccuracy());
            json.add("location", location);
        }
        requestAPI().completeCustomerCreation(json).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        NordaRex_UserPersistence.getInstance().clearCardList();
                        NordaRex_UserPersistence.getInstance().clearUser();
                    }
                })
                .subscribe(new Subscriber<JsonObject>() {
                    // onCompleted follows onNext, so the session token is already stored and
                    // updateUserWithAction passes its "noToken" check. The empty field list means
                    // only customerId is requested.
                    @Override
                    public void onCompleted() {
                        String[] fields = new String[0];
                        updateUserWithAction(fields, new Action1<JsonObject>() {
                            @Override
                            public void call(JsonObject j) {
                                Log.d("erro update", "complete creation -> buscando customer id");
                                // customerId is read without a presence check. An exception here
                                // is routed by RxJava to the error callback below, and onSuccess
                                // is then not called.
                                NordaRex_UserPersistence.getInstance().setCustomerId(j.get("customerId").getAsString());
                                onSuccess.call();
                                // The loader is hidden only after onSuccess has run, so the
                                // caller's next screen is set up while the loader still covers the
                                // view.
                                NordaRex_Lib4all.getInstance().showLoad(false);
                            }
                        }, new Action1<Throwable>() {
                            // A failure to read the customerId hides the loader and shows the
                            // creation error dialog; its button clears the user and calls finish.
                            @Override
                            public void call(Throwable throwable) {
                                throwable.printStackTrace();
                                Log.d("erro update", "complete creation -> erro ao completar", throwable);
                                NordaRex_Lib4all.getInstance().showLoad(false);
                                final Context context = NordaRex_Lib4all.getScreenManager();
                                NordaRex_Lib4all.getInstance().showDialog(context.getResources().getString(R.string.networkOperationErrorTitle), context.getResources().getString(R.string.networkOperationErrorCreationError), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        NordaRex_UserPersistence.getInstance().clearUser();
                                        NordaRex_Lib4all.getInstance().finish();
                                    }
                                }, null);
                            }
                        });
                    }

                    // The loader is hidden first. An HTTP error shows the server's message,
                    // prefixed with "" so that any JSON value type turns into text. A body that
                    // cannot be parsed is only logged, and any other failure shows the connection
                    // dialog.
                    @Override
                    public void onError(Throwable e) {
                        NordaRex_Lib4all.getInstance().showLoad(false);
                        e.printStackTrace();
                        if(e instanceof HttpException){
                            try {
                                JSONObject jsonObject = new JSONObject(((HttpException) e).response().errorBody().string());
                                Log.d("complete custcreation", jsonObject.toString());
                                if(jsonObject.has("error")){
                                    NordaRex_Lib4all.getInstance().showDialog("Erro", "" + jsonObject.getJSONObject("error").get("message"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, null);

                                }
                            }catch (Exception e1){
                                e1.printStackTrace();
                            }
                        }else{
                            NordaRex_Lib4all.getInstance().showDialog("Erro ao se conectar com o servidor", "Verifique sua conexão.", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null);
                        }
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        // The session token and sessionId are read from the reply without presence
                        // checks, and they are stored before onCompleted makes its follow-up
                        // request.
                        NordaRex_SessionToken.setSessionToken(jsonObject.get("sessionToken").getAsString());
                        NordaRex_UserPersistence.getInstance().setSessionId(jsonObject.get("sessionId").getAsString());
                        // What gets persisted is the raw value from NordaRex_Lib4all, not the
                        // digit-only form sent in the request. cpf and birthdate depend on the
                        // fraud-rule flags, and fullName depends on isNeedsFullName.
                        if(NordaRex_Lib4all.isCpfFraudRule()) {
                            NordaRex_UserPersistence.getInstance().setCPF(NordaRex_Lib4all.getCpf());
                        }
                        if(NordaRex_Lib4all.isNeedsFullName()) {
                            NordaRex_UserPersistence.getInstance().setFullName(NordaRex_Lib4all.getFullName());
                        }
                        if(NordaRex_Lib4all.isBirthdateFraudRule()) {
                            NordaRex_UserPersistence.getInstance().setBirthdate(NordaRex_Lib4all.getBirthdate());
                        }
                    }
                });
    }

    /**
     * Sends the same request, with the same clearing of the stored user and cards on subscribe, as
     * the overload above. Here the caller's subscriber receives the reply: nothing is stored, the
     * loader is not touched and no follow-up request is made.
     */
    public void completeCustomerCreation(String creationToken, String challenge, String password, final Subscriber<JsonObject> subscriber, Context context){
        JsonObject json = new JsonObject();
        json.add("device", new NordaRex_Device().getDeviceGson(context));
        json.addProperty("creationToken", creationToken);
        json.addProperty("challenge", challenge);
        json.addProperty("password", password);

        JsonObject accountData = new JsonObject();
        if(NordaRex_Lib4all.getCpf() != null){
            accountData.addProperty("cpf", NordaRex_Lib4all.getCpf().replaceAll("[^\\d]", ""));
        }
        if(NordaRex_Lib4all.getFullName() != null){
            accountData.addProperty("fullName", NordaRex_Lib4all.getFullName());
        }
        if(NordaRex_Lib4all.getBirthdate() != null){
            accountData.addProperty("birthdate", NordaRex_Lib4all.getBirthdate());
        }
        json.add("accountData", accountData);

        Location l = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(l != null){
            JsonObject location = new JsonObject();
            location.addProperty("latitude", l.getLatitude());
            location.addProperty("longitude", l.getLongitude());
            location.addProperty("accuracy", l.getAccuracy());
            json.add("location", location);
        }
        requestAPI().completeCustomerCreation(json).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        NordaRex_UserPersistence.getInstance().clearCardList();
                        NordaRex_UserPersistence.getInstance().clearUser();
                    }
                }).subscribe(subscriber);
    }

    /**
     * Resends the login or creation SMS. The caller picks the JSON key name, and the value is the
     * static temp token; if setTempToken was never called, Gson sends that key as JSON null.
     */
    public void resendSMS(String sessionTokenProperty){
        JsonObject json = new JsonObject();
        json.addProperty(sessionTokenProperty, getTempToken());

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }

        Log.d("resend sms", "loadAccountBalance : " + json);
        // Only a log line marks success. An HTTP error body is parsed and then discarded, so the
        // caller gets no result either way.
        requestAPI().resendCustomerSMS(json)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
                .subscribe(new Action1<Response<Void>>() {
                    @Override
                    public void call(Response<Void> voidResponse) {
                        Log.d("resend SMS", "sms enviado");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if(throwable instanceof HttpException){
                            try {
                                new JSONObject(((HttpException) throwable).response().errorBody().string());
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else{
                            throwable.printStackTrace();
                        }
                    }
                });
    }


    /**
     * Requires an active user in NordaRex_UserPersistence.
     */
    public NordaRex_CreditCard getDefaultUserCC(){
        return NordaRex_UserPersistence.getInstance().getActiveUser().getDefaultCC();
    }

    /**
     * Has the same precondition as getDefaultUserCC: an active user must be stored.
     */
    public ArrayList<NordaRex_CreditCard> getUserCardList(){
        return NordaRex_UserPersistence.getInstance().getActiveUser().getCreditCardList();
    }

    /**
     * Delegates entirely to NordaRex_CreditCardManager, which receives the callbacks; this manager
     * stores nothing itself.
     */
    public void setDefaultCC(NordaRex_CreditCard creditCard, Action0 onSuccess, Action1<Throwable> onError){
        NordaRex_CreditCardManager.getSharedInstance().setDefaultCreditCardWithAction(creditCard, onSuccess, onError);
    }

    /**
     * Returns the shared static value last set through setTempToken, or null if none was set.
     */
    public String getTempToken(){
        return tempToken;
    }

    /**
     * Writes arbitrary account fields. Each map entry becomes a string property of the "data"
     * object, and an empty map sends an empty object. If the stored token is "noToken", the method
     * returns without calling either callback.
     */
    public void updateUserInfoWithAction(HashMap<String, String> pairs, Action1<JsonObject> onSuccess, Action1<Throwable> onError){
        if(NordaRex_SessionToken.getSessionToken().equals("noToken")){
            return;
        }
        JsonObject json = new JsonObject();
        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }

        JsonObject jsonPairs = new JsonObject();
        for(String key : pairs.keySet()){
            jsonPairs.addProperty(key, pairs.get(key));
        }
        json.add("data", jsonPairs);
        json.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        requestAPI().setAccountData(json).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(onSuccess, onError);
    }

    /**
     * Works like the overload above but takes an explicit token instead of the stored one. The
     * "noToken" check applies to this argument, which must not be null because equals is called on
     * it.
     */
    public void updateUserInfoWithAction(HashMap<String, String> pairs, String sessionToken, Action1<JsonObject> onSuccess, Action1<Throwable> onError){
        if(sessionToken.equals("noToken")){
            return;
        }
        JsonObject json = new JsonObject();
        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }

        JsonObject jsonPairs = new JsonObject();
        for(String key : pairs.keySet()){
            jsonPairs.addProperty(key, pairs.get(key));
        }
        json.add("data", jsonPairs);
        json.addProperty("sessionToken", sessionToken);

        requestAPI().setAccountData(json).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(onSuccess, onError);
    }


    /**
     * Sends a logout for the stored session and passes the Response to onSuccess; local user data
     * is not cleared here. Retrofit delivers a Response for any HTTP status, so onSuccess also
     * receives error statuses. The method returns with no callback when there is no session.
     */
    public void logoutWithAction(Action1<Response<Void>> onSuccess, Action1<Throwable> onError){
        if(NordaRex_SessionToken.getSessionToken().equals("noToken")){
            return;
        }

        JsonObject json = new JsonObject();
        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }

        json.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        requestAPI().logout(json).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(onSuccess, onError);
    }

    /**
     * Shows a loading animation over the activity's decor view while logging out. It then clears
     * the stored user and the shared family cards and resets and refreshes the component, whether
     * the request succeeds or fails.
     */
    public void logoutWithLoad(Activity activity, final Action0 onTerminate){
        final NordaRex_LoadingAnimation animation = new NordaRex_LoadingAnimation(activity, (ViewGroup)activity.getWindow().getDecorView());
        animation.start();
        // The animation has already started, so it is stopped here. Without a session, onTerminate
        // is not called.
        if(NordaRex_SessionToken.getSessionToken().equals("noToken")){
            animation.stop();
            return;
        }

        JsonObject json = new JsonObject();
        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }

        json.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        // doOnTerminate sits after observeOn, so onTerminate runs on the main thread. On success
        // it runs after the success callback, which handles onNext before completion; on failure
        // it runs before the error callback.
        requestAPI().logout(json).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).doOnTerminate(onTerminate).subscribe(new Action1<Response<Void>>() {
            // The reply type is Response, so this branch runs for any HTTP status, not only 2xx.
            @Override
            public void call(Response<Void> voidResponse) {
                // The card view is removed only when a component exists.
                if(NordaRex_Lib4all.getNordaRexComponent() != null) {
                    ((NordaRex_NordaRexComponent) NordaRex_Lib4all.getNordaRexComponent()).removeCCView();
                }
                NordaRex_UserPersistence.getInstance().clearUser();
                NordaRex_FamilyProfilePersistance.getInstance().clearSharedCards();
                // Success resets before refreshing; the error path below makes the same two calls
                // in the opposite order.
                NordaRex_Lib4all.getInstance().resetComponent();
                NordaRex_Lib4all.getInstance().refreshComponent();
                animation.stop();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // A failed request still logs the user out locally: the animation stops and the
                // same stores are cleared.
                animation.stop();
                NordaRex_UserPersistence.getInstance().clearUser();
                NordaRex_FamilyProfilePersistance.getInstance().clearSharedCards();
                NordaRex_Lib4all.getInstance().refreshComponent();
                NordaRex_Lib4all.getInstance().resetComponent();
            }
        });
    }

    /**
     * Reads account data for the requested field names. customerId is always first, followed by
     * the fields in their given order with duplicates kept. For example {"cpf","fullName"} sends
     * ["customerId","cpf","fullName"], and an empty array sends ["customerId"]. The method returns
     * without any callback when the stored token is "noToken".
     */
    public void updateUserWithAction(String[] fields, Action1<JsonObject> onSuccess, Action1<Throwable> onError){
        if(NordaRex_SessionToken.getSessionToken().equals("noToken")){
            return;
        }

        JsonObject json = new JsonObject();
        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }

        json.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        JsonArray data = new JsonArray();
        data.add("customerId");
        for(String str : fields) {
            data.add(str);
        }

        json.add("data", data);

        requestAPI().getAccountData(json).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(onSuccess, onError);
    }

    /**
     * Requests a phone number change; pin is added only when not null. The reply goes to onSuccess
     * as it arrives. There is no "noToken" check here, so the stored token is sent whatever its
     * value.
     */
    public void changePhoneWithAction(String phoneNumber, String pin, Action1<JsonObject> onSuccess, Action1<Throwable> onError){
        JsonObject json = new JsonObject();
        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }

        json.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        json.addProperty("phoneNumber", phoneNumber);
        if(pin != null){
            json.addProperty("pin", pin);
        }

        requestAPI().setPhoneNumber(json).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread()).subscribe(onSuccess, onError);

    }

    /**
     * Confirms a phone change using the token from changePhoneWithAction and the received
     * challenge. A refused challenge (an HTTP error reply) goes to onError.
     */
    public void finishChangePhoneWithAction(String phoneChangeToken, String challenge, Action1<Response<Void>> onSuccess, Action1<Throwable> onError){
        JsonObject json = new JsonObject();
        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }

        json.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        json.addProperty("phoneChangeToken", phoneChangeToken);
        json.addProperty("challenge", challenge);

        // The reply type is Response, which Retrofit emits for any status. doOnNext therefore
        // throws an HttpException for a non-2xx reply, and RxJava turns that into a call to
        // onError.
        requestAPI().confirmPhoneNumber(json).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread()).doOnNext(new Action1<Response<Void>>() {
                    @Override
                    public void call(Response<Void> response) {
                        if (!response.isSuccessful()) throw new HttpException(response);
                    }
                }).subscribe(onSuccess, onError);
    }

    /**
     * Requests an e-mail change; pin is optional, as in changePhoneWithAction. onSuccess receives
     * the Response for any HTTP status.
     */
    public void changeEmailAddress(String emailAddress, String pin, Action1<Response<Void>> onSuccess, Action1<Throwable> onError){

        JsonObject json = new JsonObject();
        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }
        json.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        json.addProperty("emailAddress", emailAddress);
        if(pin != null) {
            json.addProperty("pin", pin);
        }

        requestAPI().changeEmailAddress(json).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread()).subscribe(onSuccess, onError);
    }

    /**
     * Resends the SMS for a pending phone change identified by phoneChangeToken. It uses the
     * stored session token, whereas resendSMS uses the temp token.
     */
    public void resendSMSWithAction(String phoneChangeToken, Action1<Response<Void>> onSuccess, Action1<Throwable> onError){
        JsonObject json = new JsonObject();
        json.addProperty("phoneChangeToken", phoneChangeToken);
        json.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }
        requestAPI().resendSetPhoneSMS(json)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
                .subscribe(onSuccess, onError);
    }

    /**
     * Reads the named preferences. The names are sent in the "preferences" array, which is empty
     * when none are given.
     */
    public void getUserPreferences(String[] preferences, Action1<JsonObject> onSuccess, Action1<Throwable> onError){
        JsonObject json = new JsonObject();
        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }

        json.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        JsonArray data = new JsonArray();

        for(String s : preferences) {
            data.add(s);
        }

        json.add("preferences", data);

        requestAPI().getAccountPreferences(json).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(onSuccess, onError);
    }

    /**
     * Writes boolean preferences. An empty map leaves out the "preferences" object altogether
     * rather than sending an empty one.
     */
    public void setUserPreferences(HashMap<String, Boolean> map, Action1<Response<Void>> onSuccess, Action1<Throwable> onError){
        JsonObject json = new JsonObject();
        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }

        // The iterator is raw, so each entry is cast back to Map.Entry<String, Boolean> inside the
        // loop.
        Iterator it = map.entrySet().iterator();
        if(!map.entrySet().isEmpty()) {
            JsonObject preferences = new JsonObject();
            while (it.hasNext()) {
                Map.Entry<String, Boolean> pair = (Map.Entry) it.next();
                preferences.addProperty(pair.getKey(), pair.getValue());
            }
            json.add("preferences", preferences);
        }

        json.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        requestAPI().setAccountPreferences(json).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(onSuccess, onError);
    }

    /**
     * Asks the server to resend the e-mail confirmation for the stored session; the Response goes
     * to onSuccess for any status.
     */
    public void resendEmailRequestWithAction(Action1<Response<Void>> onSuccess, Action1<Throwable> onError){
        JsonObject json = new JsonObject();
        json.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }

        requestAPI().resendEmailConfirmation(json).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread()).subscribe(onSuccess, onError);
    }

    /**
     * Requests one page of transactions. itemIndex and itemCount are sent exactly as given, and
     * subscriptionId is added only when not null.
     */
    public void listUserTransactions(int itemIndex, int itemCount, String subscriptionId, Action1<JsonObject> onSuccess, Action1<Throwable> onError){
        JsonObject json = new JsonObject();
        json.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }

        json.addProperty("itemIndex", itemIndex);
        json.addProperty("itemCount", itemCount);
        if(subscriptionId != null){
            json.addProperty("subscriptionId", subscriptionId);
        }

        requestAPI().listTransactions(json).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread()).subscribe(onSuccess, onError);
    }

    /**
     * Sends the saved location along with applicationId and libVersion. The request is made only
     * when a location is saved; otherwise the method ends and neither callback runs.
     */
    public void sendGeoLocation(Context context, Action1<Response<Void>> onSuccess, Action1<Throwable> onError){
        JsonObject json = new JsonObject();
        json.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        json.addProperty("applicationId", NordaRex_Lib4all.getInstance().getApplicationId());
        json.addProperty("libVersion", NordaRex_SystemUtils.getLibVersion(context));

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
            requestAPI().setGeolocation(json).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread()).subscribe(onSuccess, onError);
        }
    }


    /**
     * Changes the password using the token passed in rather than the stored one. The raw
     * subscriber receives the reply on the main thread.
     */
    public void addPassword(String oldPassword, String newPassword, String token, Subscriber subscriber){
        JsonObject json = new JsonObject();
        json.addProperty("sessionToken", token);

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }

        json.addProperty("oldPassword", oldPassword);
        json.addProperty("newPassword", newPassword);
        requestAPI().setPassword(json).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(subscriber);
    }

    /**
     * Starts password recovery without a session. The address goes out as the identifier together
     * with applicationId, and no location is attached.
     */
    public void startPasswordRecovery(String emailAddress, Subscriber subscriber){
        JsonObject json = new JsonObject();
        json.addProperty("identifier", emailAddress);
        json.addProperty("applicationId", NordaRex_Lib4all.getInstance().getApplicationId());

        requestAPI().startPasswordRecovery(json).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(subscriber);
    }


    /**
     * Adds an address on the server and mirrors it into the stored user. onTerminate receives
     * (true, addressId) on success and (false, null) on any failure.
     */
    public void addAccountAddress(final String name, final String street, final String number, final String complement, final String neighborhood, final String reference,
                                  final String city, final String zip, final String province, final String country, final NordaRex_AddUserAddressCallback onTerminate){

        // Gson's addProperty turns a null argument into a JSON null, so the fields that are not
        // given are still present in the body.
        final JsonObject json = new JsonObject();
        json.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        json.addProperty("name", name);
        json.addProperty("number", number);
        json.addProperty("complement", complement);
        json.addProperty("street", street);
        json.addProperty("neighborhood", neighborhood);
        json.addProperty("reference", reference);
        json.addProperty("city", city);
        json.addProperty("zip", zip);
        json.addProperty("province", province);
        json.addProperty("country", country);

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }

        requestAPI().addAddress(json).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                onTerminate.call(false, null);
            }

            @Override
            public void onNext(JsonObject response) {
                // The active user's address list is modified in place and then stored again.
                ArrayList<NordaRex_UserAddress> list = NordaRex_UserPersistence.getInstance().getActiveUser().getAddressList();

                NordaRex_UserAddress address = new NordaRex_UserAddress();
                // The id comes from the server reply; every other field is copied from the
                // arguments, not read back from the server.
                address.setId(response.get("addressId").getAsString());
                address.setName(name);
                address.setNumber(number);
                address.setComplement(complement);
                address.setStreet(street);
                address.setNeighborhood(neighborhood);
                address.setReference(reference);
                address.setCity(city);
                address.setZip(zip);
                address.setProvince(province);
                address.setCountry(country);

                // An address added to an empty list becomes the default; later ones are appended
                // without changing which address is default.
                if(list.size() == 0){
                    address.setDefault(true);
                }
                list.add(address);
                NordaRex_UserPersistence.getInstance().setUserAddresses(list);
                onTerminate.call(true, response.get("addressId").getAsString());
            }
        });
    }

    /**
     * Fetches only the "addresses" field, without the customerId that updateUserWithAction adds,
     * and replaces the cached list with the reply.
     */
    public void getListOfUserAddress(final NordaRex_ListAddressCallback callback){

        String[] fields = {"addresses"};
        JsonObject json = new JsonObject();
        json.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        JsonArray data = new JsonArray();
        for(String str : fields) {
            data.add(str);
        }
        json.add("data", data);

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }

        requestAPI().getAccountData(json).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                // The callback still runs on failure, receiving the active user's cached list.
                // From the callback alone, a caller cannot tell a stale list from a fresh one.
                callback.call(NordaRex_UserPersistence.getInstance().getActiveUser().getAddressList());
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                ArrayList<NordaRex_UserAddress> list = new ArrayList<>();
                Gson gson = new Gson();

                // "addresses" must be an array in the reply. Each element is mapped straight onto
                // NordaRex_UserAddress.
                JsonArray addresses = jsonObject.getAsJsonArray("addresses");
                for(int i = 0; i < addresses.size(); i++){
                    NordaRex_UserAddress address = gson.fromJson(addresses.get(i), NordaRex_UserAddress.class);
                    list.add(address);
                }

                // The fresh list replaces the stored one even when the server returns no
                // addresses.
                NordaRex_UserPersistence.getInstance().setUserAddresses(list);
                callback.call(list);

            }
        });
    }

    /**
     * Deletes an address. The callback receives true only for a 2xx reply, after the address has
     * been dropped from the cached list, and false for any other status or failure.
     */
    public void deleteAccountAddress(final String addressId, final NordaRex_UserAddressCallback callback){

        JsonObject json = new JsonObject();
        json.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        json.addProperty("addressId", addressId);

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }

        requestAPI().deleteAddress(json).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Response<Void>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                callback.call(false);
            }

            @Override
            public void onNext(Response<Void> voidResponse) {
                if(voidResponse.isSuccessful()){
                    ArrayList<NordaRex_UserAddress> list = NordaRex_UserPersistence.getInstance().getActiveUser().getAddressList();
                    // The loop stops at the first match, because continuing a for-each loop after
                    // removing from its list would throw ConcurrentModificationException. An id
                    // that is not cached leaves the list unchanged, and true is still reported.
                    for(NordaRex_UserAddress address : list){
                        if(address.getId().equals(addressId)){
                            NordaRex_UserPersistence.getInstance().getActiveUser().getAddressList().remove(address);
                            break;
                        }
                    }
                    callback.call(true);
                }else{
                    callback.call(false);
                }
            }
        });
    }

    /**
     * Marks an address as the default on the server, then in the cached list; the callback
     * receives false on any failure.
     */
    public void setDefaultAddress(final String addressId, final NordaRex_UserAddressCallback callback){

        JsonObject json = new JsonObject();
        json.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        json.addProperty("addressId", addressId);

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null) {
            JsonObject jsonLocation = new JsonObject();
            jsonLocation.addProperty("latitude", location.getLatitude());
            jsonLocation.addProperty("longitude", location.getLongitude());
            jsonLocation.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", jsonLocation);
        }

        requestAPI().setDefaultAddress(json).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                callback.call(false);
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                ArrayList<NordaRex_UserAddress> list = NordaRex_UserPersistence.getInstance().getActiveUser().getAddressList();
                // The entry whose id matches becomes the default, and every other entry is
                // cleared. An id that is not in the list leaves no address marked as default.
                for(NordaRex_UserAddress address : list){
                    if(address.getId().equals(addressId)){
                        address.setDefault(true);
                    }else{
                        address.setDefault(false);
                    }
                }
                // The same list object is set back on the active user.
                NordaRex_UserPersistence.getInstance().getActiveUser().setAddressList(list);
                callback.call(true);
            }
        });
    }

}
