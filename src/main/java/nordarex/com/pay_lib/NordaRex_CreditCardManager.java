/*
 * Manages the card lifecycle of a payment library against two HTTP back ends: the main API,
 * reached through the shared Retrofit from NordaRex_SystemUtils, and a separate vault service with
 * its own base URL. Registering a card takes two stages. sendCardToVaultWithAction or
 * simpleSendCardToVaultWithAction posts the raw card data to the vault and keeps the returned
 * cardNonce in the singleton's tempVaultToken. addCreditCardWithAction then sends a nonce to the
 * main API as cardNonce and stores the new card id locally. The remaining methods list, detail,
 * make default and delete cards, each with a JSON body carrying the current session token and,
 * when a saved location exists, a geolocation object. Network work runs on RxJava background
 * schedulers, and every callback arrives on the Android main thread.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.familyProfileFlux.NordaRex_FamilyProfileManager;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Holds one piece of mutable state, tempVaultToken, so that a nonce from the vault step stays
 * available until the add step. Obtain the instance through getSharedInstance, since the
 * constructor is private.
 */
public class NordaRex_CreditCardManager{

    /**
     * Created lazily on the first getSharedInstance call and kept for the life of the process, so
     * every caller shares the same tempVaultToken.
     */
    private static NordaRex_CreditCardManager sharedInstance;
    /**
     * Last cardNonce returned by the vault's prepareCard. It is null until the first success and
     * is overwritten by each later successful vault call from any of the three send methods. A
     * second card sent before the first is added therefore replaces the first nonce.
     */
    private String tempVaultToken;

    private NordaRex_CreditCardManager() {

    }

    /**
     * Builds a new service proxy over the library's shared Retrofit on each call, so the base URL
     * and client settings follow whatever requestRetrofit returns at that moment.
     */
    private NordaRex_CreditCardAPI getCCApi() {
        return NordaRex_SystemUtils.requestRetrofit().create(NordaRex_CreditCardAPI .class);
    }

    /**
     * Unlike getCCApi, this builds a fresh OkHttp client with a 30 second connect timeout and a
     * Retrofit bound to the vault URL on every call. The RxJava call adapter makes the interface
     * methods return Observables, and Gson converts the JsonObject bodies.
     */
    private NordaRex_CreditCardAPI getVaultAPI() {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .build();

            Retrofit vaultretrofit = new Retrofit.Builder()
                    .client(client)
                    .baseUrl(NordaRex_NordaRexURLS.getNordaRexURLS().getVaultURL())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

        return vaultretrofit.create(NordaRex_CreditCardAPI.class);
    }

    public static NordaRex_CreditCardManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NordaRex_CreditCardManager();
        }
        return sharedInstance;
    }

    public void setTempVaultToken(String tempVaultToken) {
        this.tempVaultToken = tempVaultToken;
    }

    public String getTempVaultToken() {
        return this.tempVaultToken;
    }

    /**
     * Variant whose errorAction takes no argument. It first asks the main API for a vault key,
     * then appends a cardData object to that same response and posts it to the vault's
     * prepareCard. The returned cardNonce goes into tempVaultToken before action runs. If
     * getCardBrandID gives a brand that is not in the accepted list, no request is made and
     * neither action nor errorAction is called; only an alert is shown, which is why a Context is
     * required.
     */
    public void sendCardToVaultWithAction(String creationToken, final NordaRex_CreditCard ccModel, final String cvv, final Action0 action, final Action0 errorAction, final Context context) {
        JsonObject jsonObject = new JsonObject();

        // A session token other than the "noToken" sentinel takes precedence and authenticates the
        // key request. Otherwise the caller's creationToken is sent instead.
        if(!NordaRex_SessionToken.getSessionToken().equals("noToken"))
        {
            jsonObject.addProperty("sessionToken",NordaRex_SessionToken.getSessionToken());
        }
        else
        {
            jsonObject.addProperty("creationToken", creationToken);
        }

        // getCardBrandID returns a byte, and the cast to int makes contains receive a boxed
        // Integer, because a boxed Byte would never equal an Integer element. A number that
        // matches no pattern yields 0 and is looked up like any other id.
        if(NordaRex_AcceptPaymentTypesUtil.getInstance().getBrandIds().contains((int) getCardBrandID(ccModel.getCreditCardNumber())))
        {
            // The key request runs on the computation scheduler and its response is delivered on
            // the main thread. That response object itself becomes the body of the vault request.
            getCCApi().requestVaultKey(jsonObject)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<JsonObject>() {
                        @Override
                        public void call(JsonObject jsonObject) {

                            // cardData is built inside the callback, after the key arrives, so the
                            // vault body combines the server's key response with the card fields.
                            JsonObject jsonObject1 = new JsonObject();

                            String ccNumber = ccModel.getCreditCardNumber();
                            String expirationDate = ccModel.getCredicardExpirationDate();

                            // The vault receives bare values. Spaces are stripped from the number
                            // and every non-word character from the expiry, so "1234 5678" becomes
                            // "12345678" and "12/25" becomes "1225".
                            ccNumber = ccNumber.replaceAll(" ", "");
                            expirationDate = expirationDate.replaceAll("\\W", "");

                            jsonObject1.addProperty("type", ccModel.getCcType());
                            jsonObject1.addProperty("cardholderName", ccModel.getCardHolderName());
                            jsonObject1.addProperty("cardNumber", ccNumber);
                            jsonObject1.addProperty("expirationDate", expirationDate);
                            jsonObject1.addProperty("securityCode", cvv);
                            // Adding to the received object changes the key response in place, so
                            // whatever fields the key endpoint returned travel to the vault
                            // alongside cardData.
                            jsonObject.add("cardData", jsonObject1);

                            // This is a nested subscription started from the first callback. Its
                            // own success and error handlers decide the outcome, while the outer
                            // subscriber finishes on its own.
                            getVaultAPI().prepareCard(jsonObject).subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .flatMap(new Func1<JsonObject, Observable<String>>() {
                                        @Override
                                        public Observable<String> call(JsonObject jsonObject1) {
                                            // If the response has no cardNonce, get returns null,
                                            // and the resulting exception goes to the error
                                            // handler below instead of to action.
                                            return Observable.just(jsonObject1.get("cardNonce").getAsString());
                                        }
                                    })
                                    .subscribe(new Action1<String>() {
                                        @Override
                                        public void call(String s) {
                                            // The nonce is stored before action runs, so action
                                            // can already read it through getTempVaultToken.
                                            setTempVaultToken(s);
                                            action.call();
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            throwable.printStackTrace();
                                            try {
                                                // Reading and parsing the error body sits inside
                                                // try, so a missing or malformed body cannot stop
                                                // errorAction from running.
                                                if (throwable instanceof HttpException) {
                                                    JSONObject errorJSON = new JSONObject(((HttpException) throwable).response().errorBody().string());
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Unlike the outer handler, this one does not call
                                            // showLoad(false). It only notifies errorAction, which
                                            // may be null.
                                            if (errorAction != null) {
                                                errorAction.call();
                                            }
                                        }
                                    });

                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                            // Handles a failed key request. showLoad(false) hides the library's
                            // loading indicator, and the finally block makes errorAction run even
                            // if that call or the body parsing throws.
                            try {
                                if (throwable instanceof HttpException) {
                                    try {
                                        JSONObject errorJSON = new JSONObject(((HttpException) throwable).response().errorBody().string());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                NordaRex_Lib4all.getInstance().showLoad(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (errorAction != null) {
                                    errorAction.call();
                                }
                            }

                        }
                    });
        }
        else
        {
            // Rejected brands stop here with a modal alert on the caller's Context, and its single
            // button only dismisses it.
            new AlertDialog.Builder(context)
                    .setTitle("Atenção")
                    .setMessage("Cartão não suportado para essa transação")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                        }
                    })
                    .setIcon(R.drawable.nordarex_logo_4all).show();
        }
    }

    /**
     * Same two-stage flow as the overload above, but errorAction receives the Throwable so the
     * caller can inspect the failure. Both a failed key request and a failed vault call pass it
     * through. The unsupported-brand path still calls neither callback.
     */
    public void sendCardToVaultWithAction(String creationToken, final NordaRex_CreditCard ccModel, final String cvv, final Action0 action, final Action1<Throwable> errorAction, final Context context) {
        JsonObject jsonObject = new JsonObject();

        if(!NordaRex_SessionToken.getSessionToken().equals("noToken"))
        {
            jsonObject.addProperty("sessionToken",NordaRex_SessionToken.getSessionToken());
        }
        else
        {
            jsonObject.addProperty("creationToken", creationToken);
        }

        // new Integer boxes the widened brand id so that contains compares Integer to Integer,
        // just as the cast does in the other overload.
        if(NordaRex_AcceptPaymentTypesUtil.getInstance().getBrandIds().contains(new Integer(getCardBrandID(ccModel.getCreditCardNumber()))))
        {
            getCCApi().requestVaultKey(jsonObject)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<JsonObject>() {
                        @Override
                        public void call(JsonObject jsonObject) {

                            JsonObject jsonObject1 = new JsonObject();

                            String ccNumber = ccModel.getCreditCardNumber();
                            String expirationDate = ccModel.getCredicardExpirationDate();

                            ccNumber = ccNumber.replaceAll(" ", "");
                            expirationDate = expirationDate.replaceAll("\\W", "");

                            jsonObject1.addProperty("type", ccModel.getCcType());
                            jsonObject1.addProperty("cardholderName", ccModel.getCardHolderName());
                            jsonObject1.addProperty("cardNumber", ccNumber);
                            jsonObject1.addProperty("expirationDate", expirationDate);
                            jsonObject1.addProperty("securityCode", cvv);
                            jsonObject.add("cardData", jsonObject1);

                            getVaultAPI().prepareCard(jsonObject).subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .flatMap(new Func1<JsonObject, Observable<String>>() {
                                        @Override
                                        public Observable<String> call(JsonObject jsonObject1) {
                                            return Observable.just(jsonObject1.get("cardNonce").getAsString());
                                        }
                                    })
                                    .subscribe(new Action1<String>() {
                                        @Override
                                        public void call(String s) {
                                            setTempVaultToken(s);
                                            action.call();
                                        }
                                    }, new Action1<Throwable>() {
                                        // Here errorAction is notified first, with the raw
                                        // throwable, before the error body is read. Parsing
                                        // failures are only logged.
                                        @Override
                                        public void call(Throwable throwable) {
                                            throwable.printStackTrace();

                                            if (errorAction != null) {
                                                errorAction.call(throwable);
                                            }

                                            try {
                                                if (throwable instanceof HttpException) {
                                                    JSONObject errorJSON = new JSONObject(((HttpException) throwable).response().errorBody().string());
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                        }
                    }, new Action1<Throwable>() {
                        // The outer failure handler hides the loading indicator and, through
                        // finally, always forwards the throwable to errorAction.
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                            try {

                                NordaRex_Lib4all.getInstance().showLoad(false);

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (errorAction != null) {
                                    errorAction.call(throwable);
                                }
                            }

                        }
                    });
        }
        else
        {
            new AlertDialog.Builder(context)
                    .setTitle("Atenção")
                    .setMessage("Cartão não suportado para essa transação")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                        }
                    })
                    .setIcon(R.drawable.nordarex_logo_4all).show();
        }
    }

    /**
     * Shorter path that skips both the accepted-brand check and the key request and sends cardData
     * straight to the vault. On success the nonce is stored and action runs. On any failure the
     * loader is hidden and error is called if it is not null.
     */
    public void simpleSendCardToVaultWithAction(String creationToken, NordaRex_CreditCard ccModel, String cvv, final Action0 action, final Action0 error)
    {
        JsonObject jsonObject = new JsonObject();

        JsonObject jsonObject1 = new JsonObject();

        String ccNumber = ccModel.getCreditCardNumber();
        String expirationDate = ccModel.getCredicardExpirationDate();

        ccNumber = ccNumber.replaceAll(" ", "");
        expirationDate = expirationDate.replaceAll("\\W", "");

        jsonObject1.addProperty("type", ccModel.getCcType());
        jsonObject1.addProperty("cardholderName", ccModel.getCardHolderName());
        jsonObject1.addProperty("cardNumber", ccNumber);
        jsonObject1.addProperty("expirationDate", expirationDate);
        jsonObject1.addProperty("securityCode", cvv);
        jsonObject.add("cardData", jsonObject1);
        // The caller's token travels as accessKey, and no session token is consulted on this path.
        jsonObject.addProperty("accessKey",creationToken);


        getVaultAPI().prepareCard(jsonObject).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<JsonObject, Observable<String>>() {
                    @Override
                    public Observable<String> call(JsonObject jsonObject1) {
                        return Observable.just(jsonObject1.get("cardNonce").getAsString());
                    }
                })
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        setTempVaultToken(s);
                        action.call();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // HTTP failures only have their body read. Any other throwable, such as a
                        // connection failure, also shows a connection error dialog before the
                        // common cleanup below.
                        if (throwable instanceof HttpException) {
                            try {
                                JSONObject errorJSON = new JSONObject(((HttpException) throwable).response().errorBody().string());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            NordaRex_Lib4all.getInstance().showDialog("Erro ao se conectar com o servidor", "Verifique sua conexão.", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                }
                            }, null);
                        }

                        // Runs for both kinds of failure, after any dialog has been shown.
                        NordaRex_Lib4all.getInstance().showLoad(false);
                        if (error != null) {
                            error.call();
                        }
                    }
                });

    }

    /**
     * The creationToken parameter is used only to test whether it equals the current session
     * token. When it does not, the request carries the temp token from NordaRex_UserManager, not
     * this parameter.
     */
    public void addCreditCardWithAction(final String creationToken, String tempToken, final boolean sendPush, final Action0 action, final Action0 errorAction) {
        // This overload always sends makeDefault and waitForCard as true, whereas the overload
        // below sends makeDefault only on request.
        JsonObject jsonObject = new JsonObject();

        // When a saved location exists, it is sent as a geolocation object with latitude,
        // longitude and accuracy; without one the field is left out. The same block recurs in each
        // request builder below.
        Location lastLoc = NordaRex_Lib4all.getInstance().getSavedLocation();
        if (lastLoc != null) {
            JsonObject geoUpdate = new JsonObject();
            geoUpdate.addProperty("latitude", lastLoc.getLatitude());
            geoUpdate.addProperty("longitude", lastLoc.getLongitude());
            geoUpdate.addProperty("accuracy", lastLoc.getAccuracy());
            jsonObject.add("geolocation", geoUpdate);
        }

        if(NordaRex_SessionToken.getSessionToken().equals(creationToken))
        {
            jsonObject.addProperty("sessionToken",NordaRex_SessionToken.getSessionToken());
        }
        else
        {
            jsonObject.addProperty("creationToken",NordaRex_UserManager.getInstance().getTempToken());
        }

        // tempToken is sent under cardNonce, the same field name that prepareCard returns from the
        // vault.
        jsonObject.addProperty("cardNonce",tempToken);
        jsonObject.addProperty("waitForCard",true);
        jsonObject.addProperty("makeDefault",true);

        if(sendPush)
        {
            jsonObject.addProperty("sendLoginSms",true);
        }
        getCCApi().addCreditCard(jsonObject).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JsonObject>() {
                    @Override
                    public void call(JsonObject s) {

                        //If transaction approved
                        if(s.get("status").getAsInt() == 1 || s.get("status").getAsInt() == 98)
                        {
                            // The stored record carries only the card id. Every other field of the
                            // new NordaRex_CreditCard keeps its default value.
                            NordaRex_CreditCard cc = new NordaRex_CreditCard();
                            cc.setCreditCardId(s.get("cardId").getAsString());
                            // The card is persisted before action runs, so action can already find
                            // the card id in local storage.
                            NordaRex_CreditCardPersistence.getInstance().insertOrUpdateCreditCard(cc);

                            action.call();
                        }
                        else
                        {
                            if(errorAction != null) {
                                errorAction.call();
                            }
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        try {
                            // Only an HTTP error whose body holds an error object with a code
                            // equal to "16.25" produces a dialog with the server's message. Other
                            // codes, non-HTTP errors and unparsable bodies show nothing, and the
                            // catch keeps the cleanup below reachable.
                            if (throwable instanceof HttpException) {
                                JSONObject errorJSON = new JSONObject(((HttpException) throwable).response().errorBody().string());
                                Log.d("addcc error",errorJSON.toString());
                                if(errorJSON.getJSONObject("error").get("code").equals("16.25"))
                                {
                                    NordaRex_Lib4all.getInstance().showDialog("Erro ao criar conta", errorJSON.getJSONObject("error").get("message").toString(), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    },null);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // On every transport or HTTP failure the loader is hidden and errorAction
                        // is notified, whether or not a dialog appeared.
                        NordaRex_Lib4all.getInstance().showLoad(false);

                        if(errorAction != null)
                        {
                            errorAction.call();
                        }

                    }
                });

    }

    /**
     * Variant with Action1 callbacks: action receives the full server response and errorAction
     * receives a Throwable. makeDefault is sent only when defaultCC is true and sendLoginSms only
     * when requested. The token choice matches the overload above.
     */
    public void addCreditCardWithAction(final String creationToken, String tempToken, final boolean sendLoginSms, final boolean defaultCC, final Action1<JsonObject> action, final Action1<Throwable> errorAction) {
        JsonObject jsonObject = new JsonObject();

        Location lastLoc = NordaRex_Lib4all.getInstance().getSavedLocation();
        if (lastLoc != null) {
            JsonObject geoUpdate = new JsonObject();
            geoUpdate.addProperty("latitude", lastLoc.getLatitude());
            geoUpdate.addProperty("longitude", lastLoc.getLongitude());
            geoUpdate.addProperty("accuracy", lastLoc.getAccuracy());
            jsonObject.add("geolocation", geoUpdate);
        }

        if(NordaRex_SessionToken.getSessionToken().equals(creationToken))
        {
            jsonObject.addProperty("sessionToken",NordaRex_SessionToken.getSessionToken());
        }
        else
        {
            jsonObject.addProperty("creationToken",NordaRex_UserManager.getInstance().getTempToken());
        }

        jsonObject.addProperty("cardNonce",tempToken);
        jsonObject.addProperty("waitForCard",true);
        if(defaultCC) {
            jsonObject.addProperty("makeDefault", true);
        }

        if(sendLoginSms)
        {
            jsonObject.addProperty("sendLoginSms",true);
        }
        getCCApi().addCreditCard(jsonObject).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JsonObject>() {
                    @Override
                    public void call(JsonObject s) {

                        //If transaction approved
                        if(s.get("status").getAsInt() == 1 || s.get("status").getAsInt() == 98)
                        {
                            // Statuses 1 and 98 are both treated as approved. The card is
                            // persisted with its id alone before action gets the response.
                            NordaRex_CreditCard cc = new NordaRex_CreditCard();
                            cc.setCreditCardId(s.get("cardId").getAsString());
                            NordaRex_CreditCardPersistence.getInstance().insertOrUpdateCreditCard(cc);

                            action.call(s);
                        }
                        else
                        {
                            // A rejected status is read together with its message field, and that
                            // text becomes the Throwable's message, so callers get the server's
                            // reason without an HTTP error. For example, a status of 3 with
                            // message "x" reaches errorAction as a Throwable whose getMessage() is
                            // "x".
                            String messageError = s.get("message").getAsString();
                            if(errorAction != null) {
                                errorAction.call(new Throwable(messageError));
                            }
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();

                        // errorAction gets the throwable before the error body is inspected, so
                        // the dialog below may appear after the caller has already reacted.
                        Log.d("error action2"," is null? "+(errorAction == null));
                        if(errorAction != null)
                        {
                            errorAction.call(throwable);
                        }

                        try {
                            if (throwable instanceof HttpException) {
                                JSONObject errorJSON = new JSONObject(((HttpException) throwable).response().errorBody().string());
                                Log.d("addcc error",errorJSON.toString());
                                if(errorJSON.getJSONObject("error").get("code").equals("16.25"))
                                {
                                    NordaRex_Lib4all.getInstance().showDialog("Erro ao criar conta", errorJSON.getJSONObject("error").get("message").toString(), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    },null);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // Unlike the Action0 overload, this one hides the loader only after
                        // errorAction has run.
                        NordaRex_Lib4all.getInstance().showLoad(false);

                    }
                });

    }

    /**
     * Fetches the server's details for cardId and stores a full local record. action runs from
     * onCompleted, only after onNext has persisted the card, and it is never called if the request
     * fails.
     */
    public void addCardToPersistanceWithAction(String cardId, final Action0 action)
    {
        JsonObject params = new JsonObject();
        params.addProperty("sessionToken",NordaRex_SessionToken.getSessionToken());
        params.addProperty("cardId", cardId);

        Location lastLoc = NordaRex_Lib4all.getInstance().getSavedLocation();
        if (lastLoc != null) {
            JsonObject geoUpdate = new JsonObject();
            geoUpdate.addProperty("latitude", lastLoc.getLatitude());
            geoUpdate.addProperty("longitude", lastLoc.getLongitude());
            geoUpdate.addProperty("accuracy", lastLoc.getAccuracy());
            params.add("geolocation", geoUpdate);
        }

        // unsubscribeOn moves unsubscription to the main thread, while the request itself runs on
        // the computation scheduler.
        getCCApi().getCardDetails(params).unsubscribeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                        action.call();
                    }

                    @Override
                    public void onError(Throwable e) {

                        // On failure, whatever the cause, the loader is hidden and a connection
                        // dialog is shown. The caller receives no callback.
                        NordaRex_Lib4all.getInstance().showLoad(false);
                        NordaRex_Lib4all.getInstance().showDialog("Erro ao se conectar com o servidor", "Verifique sua conexão.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        },null);
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {

                        NordaRex_CreditCard cc = new NordaRex_CreditCard();
                        cc.setCreditCardId(jsonObject.get("cardId").getAsString());
                        // brandId and status are read as bytes. The number field holds only the
                        // last digits the server returns, not a full card number.
                        cc.setBrandId(jsonObject.get("brandId").getAsByte());
                        cc.setCreditCardNumber(jsonObject.get("lastDigits").getAsString());
                        cc.setCredicardExpirationDate(jsonObject.get("expirationDate").getAsString());
                        cc.setCcType(jsonObject.get("type").getAsInt());
                        cc.setCreditCardStatus(jsonObject.get("status").getAsByte());
                        cc.setBin(jsonObject.get("bin").getAsString());
                        // A card is marked default when the response has a default key at all,
                        // whatever its value, or when the user's card list holds at most one
                        // entry. For example, a list with one card yields true even without the
                        // key.
                        cc.setDefault(jsonObject.has("default") || NordaRex_UserManager.getInstance().getUserCardList().size() <= 1);
                        NordaRex_CreditCardPersistence.getInstance().insertOrUpdateCreditCard(cc);
                    }
                });
    }

    /**
     * Returns a cold Observable. defer builds the body only at subscription, so each subscription
     * uses the session token and location current at that moment. The request asks for pending
     * shared cards and up to 99 items from index 0, and carries the application id. No subscribeOn
     * is set here, so the subscriber's scheduler choice applies, and results are observed on the
     * main thread.
     */
    public Observable<JsonObject> getCreditCardList()
    {
        return Observable.defer(new Func0<Observable<JsonObject>>() {
            @Override
            public Observable<JsonObject> call() {
              try {
                  JsonObject jsonObject = new JsonObject();
                  jsonObject.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
                  jsonObject.addProperty("pendingSharedCards", true);
                  jsonObject.addProperty("itemIndex",0);
                  jsonObject.addProperty("itemCount",99);


                  Location lastLoc = NordaRex_Lib4all.getInstance().getSavedLocation();
                  if (lastLoc != null) {
                      JsonObject geoUpdate = new JsonObject();
                      geoUpdate.addProperty("latitude", lastLoc.getLatitude());
                      geoUpdate.addProperty("longitude", lastLoc.getLongitude());
                      geoUpdate.addProperty("accuracy", lastLoc.getAccuracy());
                      jsonObject.add("geolocation", geoUpdate);
                  }
                  jsonObject.addProperty("applicationId",NordaRex_Lib4all.getInstance().getApplicationId());
                  return getCCApi().listCards(jsonObject).observeOn(AndroidSchedulers.mainThread());
              }
              catch (Exception e)
              {
                  // Any exception while building the request becomes an error emission rather than
                  // an exception thrown at subscription.
                  return Observable.error(e);
              }
            }
        });
    }

    /**
     * Stores the given card locally without any network call.
     */
    public void addCardToPersistance(NordaRex_CreditCard creditCard)
    {
        NordaRex_CreditCardPersistence.getInstance().insertOrUpdateCreditCard(creditCard);
    }

    /**
     * Asks the server to make cc the default. On success the subscriber's handler runs first: it
     * updates the stored user default, re-enables card changes, sets the active card and calls
     * finish on the NordaRex_Lib4all instance. onCompleted then runs afterwards through
     * doOnCompleted. On failure onError runs first through doOnError, then the handler re-enables
     * card changes and hides the loader.
     */
    public void setDefaultCreditCardWithAction(final NordaRex_CreditCard cc, final Action0 onCompleted, final Action1<Throwable> onError)
    {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("sessionToken",NordaRex_SessionToken.getSessionToken());
        jsonObject.addProperty("cardId", cc.getCreditCardId());

        Location lastLoc = NordaRex_Lib4all.getInstance().getSavedLocation();
        if (lastLoc != null) {
            JsonObject geoUpdate = new JsonObject();
            geoUpdate.addProperty("latitude", lastLoc.getLatitude());
            geoUpdate.addProperty("longitude", lastLoc.getLongitude());
            geoUpdate.addProperty("accuracy", lastLoc.getAccuracy());
            jsonObject.add("geolocation", geoUpdate);
        }

        getCCApi().setDefaultCreditCard(jsonObject).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(onCompleted)
                .doOnError(onError)
                .subscribe(new Action1<JsonObject>() {
                               @Override
                               public void call(JsonObject t) {
                                   NordaRex_UserPersistence.getInstance().setDefaultCC(cc);

                                   NordaRex_Lib4all.getInstance().enableChangeCC(true);
                                   NordaRex_Lib4all.setActiveCC(cc);
                                   NordaRex_Lib4all.getInstance().finish();

                               }
                           }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        NordaRex_Lib4all.getInstance().enableChangeCC(true);
                        throwable.printStackTrace();
                        NordaRex_Lib4all.getInstance().showLoad(false);

                    }
                });
    }

    /**
     * Deletes one card, adding pin only when it is not null. Because the result type is Retrofit's
     * Response, HTTP error statuses arrive in action with their status code. errorAction receives
     * only failures such as a lost connection or a conversion error. Requests run on a new thread
     * and callbacks on the main thread.
     */
    public void deleteCreditCard(String cardId, boolean shared, String pin, final Action1<Response<Void>> action, final Action1<Throwable> errorAction)
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sessionToken",NordaRex_SessionToken.getSessionToken());
        jsonObject.addProperty("cardId",cardId);
        if(pin != null)
        {
            jsonObject.addProperty("pin",pin);
        }

        Location lastLoc = NordaRex_Lib4all.getInstance().getSavedLocation();
        if (lastLoc != null) {
            JsonObject geoUpdate = new JsonObject();
            geoUpdate.addProperty("latitude", lastLoc.getLatitude());
            geoUpdate.addProperty("longitude", lastLoc.getLongitude());
            geoUpdate.addProperty("accuracy", lastLoc.getAccuracy());
            jsonObject.add("geolocation", geoUpdate);
        }

        // A card the user owns uses the plain delete endpoint with the body built above.
        if(!shared) {
            getCCApi().deleteCreditCard(jsonObject)
                    .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(action, errorAction);
        }
        else
        {
            // A shared card gets its own body with the same fields plus the active user's
            // customerId, and goes to the shared-card endpoint.
            JsonObject jsonObject1 = new JsonObject();
            jsonObject1.addProperty("sessionToken",NordaRex_SessionToken.getSessionToken());
            jsonObject1.addProperty("cardId",cardId);
            if(pin != null)
            {
                jsonObject1.addProperty("pin",pin);
            }

            if (lastLoc != null) {
                JsonObject geoUpdate = new JsonObject();
                geoUpdate.addProperty("latitude", lastLoc.getLatitude());
                geoUpdate.addProperty("longitude", lastLoc.getLongitude());
                geoUpdate.addProperty("accuracy", lastLoc.getAccuracy());
                jsonObject1.add("geolocation", geoUpdate);
            }

            jsonObject1.addProperty("customerId",NordaRex_UserPersistence.getInstance().getActiveUser().getCustomerID());
            getCCApi().deleteSharedCreditCard(jsonObject1)
                    .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(action, errorAction);
        }

    }

    /**
     * Passes the card details response straight to action without storing it, whereas
     * addCardToPersistanceWithAction stores the same kind of response.
     */
    public void getCardDetails(String cardId, final Action1<JsonObject> action, final Action1<Throwable> errorAction)
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sessionToken",NordaRex_SessionToken.getSessionToken());
        jsonObject.addProperty("cardId",cardId);

        Location lastLoc = NordaRex_Lib4all.getInstance().getSavedLocation();
        if (lastLoc != null) {
            JsonObject geoUpdate = new JsonObject();
            geoUpdate.addProperty("latitude", lastLoc.getLatitude());
            geoUpdate.addProperty("longitude", lastLoc.getLongitude());
            geoUpdate.addProperty("accuracy", lastLoc.getAccuracy());
            jsonObject.add("geolocation", geoUpdate);
        }

        getCCApi().getCardDetails(jsonObject)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(action, errorAction);
    }

    /**
     * Maps a card number to a brand id by prefix. Whitespace is removed first, then the patterns
     * are tried in order and the first match wins, so more specific prefixes must stay above
     * broader ones. Each pattern needs at least one digit after the prefix and digits only, so an
     * empty string, a bare "4" or a number with dashes returns 0.
     */
    public static byte getCardBrandID(String cardNumber)
    {
        byte brandId = 0;
        cardNumber = cardNumber.replaceAll("\\s+","");

        // Order matters here. "40112345" matches the 4011 prefix in the second list and gets 4
        // before the broader 4 rule could give 1, and "50671234" likewise gets 4 rather than 7
        // from the 50 rule.
        if (cardNumber.matches("(384100|384140|384160|606282)[0-9]+$"))
        {
            brandId = 9;
        }
        else if (cardNumber.matches("(636368|636369|438935|504175|451416|636297|5067|4576|4011|506699)[0-9]+$"))
        {
            brandId = 4;
        }
        else if (cardNumber.matches("(3528|3529|353|354|355|356|357|358)[0-9]+$"))
        {
            brandId = 8;
        }
        else if (cardNumber.matches("(6011|644|645|646|647|648|649|65)[0-9]+$"))
        {
            brandId = 6;
        }
        else if (cardNumber.matches("(300|301|302|303|304|305|3095|36|38|39)[0-9]+$"))
        {
            brandId = 3;
        }
        else if (cardNumber.matches("(34|37)[0-9]+$"))
        {
            brandId = 5;
        }
        else if (cardNumber.matches("50[0-9]+$"))
        {
            // Reached only by 50-prefixed numbers not claimed above. For example, "50121234" gives
            // 7, while "55121234" falls through to the final 5 rule and gives 2.
            brandId = 7;
        }
        else if (cardNumber.matches("4[0-9]+$"))
        {
            brandId = 1;
        }
        else if (cardNumber.matches("5[0-9]+$"))
        {
            brandId = 2;
        }

        // A result of 0 means no pattern matched, and sendCardToVaultWithAction still looks 0 up
        // in the accepted list.
        return brandId;
    }

    /**
     * Clears only local storage; no server call is made.
     */
    public void clearCardsList()
    {
        NordaRex_CreditCardPersistence.getInstance().clearUserCardsList();
    }
}
