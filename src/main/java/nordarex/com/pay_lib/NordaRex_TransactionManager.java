/*
 * Builds JSON request bodies for transaction, subscription, account, coupon and merchant calls,
 * and hands each one to a Retrofit service whose reply reaches the caller's RxJava Subscriber as a
 * JsonObject. Most methods first add a session token, then a geolocation object only when the
 * library has a saved location, then the fields for that call. Requests are subscribed on a new
 * thread, or on Schedulers.io for coupon validation, and observed on the Android main thread, so
 * subscriber callbacks can touch UI. One instance is handed out by getInstance, and the class
 * holds no other state between calls.
 */
package nordarex.com.pay_lib;

import android.location.Location;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.appToAppFlow.NordaRex_Loyalty;
import nordarex.com.pay_lib.appToAppFlow.NordaRex_MerchantAPI;
import nordarex.com.pay_lib.appToAppFlow.NordaRex_OfflineMerchantQueryString;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NordaRex_TransactionManager {

    /**
     * Created on the first getInstance call; it is the class's only field, so the instance carries
     * no per-request data.
     */
    private static NordaRex_TransactionManager sharedInstance;

    /**
     * Private so that instances come only through getInstance.
     */
    private NordaRex_TransactionManager() {


    }

    /**
     * Creates a new service proxy from whatever NordaRex_SystemUtils.requestRetrofit returns, on
     * every call; nothing is cached here.
     */
    private NordaRex_TransactionAPI getTransactionAPI() {

        return NordaRex_SystemUtils.requestRetrofit().create(NordaRex_TransactionAPI.class);
    }

    private NordaRex_MerchantAPI getMerchantAPI() {

        return NordaRex_SystemUtils.requestRetrofit().create(NordaRex_MerchantAPI.class);
    }

    /**
     * The first call creates the instance, and later calls return that same object.
     */
    public static NordaRex_TransactionManager getInstance() {

        if (sharedInstance == null) {
            sharedInstance = new NordaRex_TransactionManager();
        }

        return sharedInstance;
    }

    /**
     * initialIndex and pageSize go out as itemIndex and itemCount; subscriptionId is added only
     * when subscriptionID is non-null.
     */
    public void listUserTransactionsWithSubscriber(int initialIndex, int pageSize, String subscriptionID, Subscriber<JsonObject> httpSubscriber) {

        JsonObject jsonParms = new JsonObject();
        jsonParms.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        // Geolocation is optional: with no saved location the body simply has no geolocation key,
        // and the same pattern repeats in the methods below.
        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {

            JsonObject geolocation = new JsonObject();
            geolocation.addProperty("latitude", location.getLatitude());
            geolocation.addProperty("longitude", location.getLongitude());
            geolocation.addProperty("accuracy", location.getAccuracy());

            jsonParms.add("geolocation", geolocation);
        }

        jsonParms.addProperty("itemIndex", initialIndex);
        jsonParms.addProperty("itemCount", pageSize);

        if (subscriptionID != null) {

            jsonParms.addProperty("subscriptionId", subscriptionID);
        }

        // subscribeOn(newThread) runs the HTTP call on a freshly created thread, while
        // observeOn(mainThread) delivers onNext, onError and onCompleted on the UI thread.
        getTransactionAPI().listTransactions(jsonParms).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(httpSubscriber);
    }

    /**
     * Same paging fields as the transaction list, sent to listSubscriptions; this method takes no
     * subscription filter.
     */
    public void listUserSubscriptionsWithSubscriber(int initialIndex, int pageSize, Subscriber<JsonObject> httpSubscriber) {

        JsonObject jsonParms = new JsonObject();
        jsonParms.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {

            JsonObject geolocation = new JsonObject();
            geolocation.addProperty("latitude", location.getLatitude());
            geolocation.addProperty("longitude", location.getLongitude());
            geolocation.addProperty("accuracy", location.getAccuracy());

            jsonParms.add("geolocation", geolocation);
        }

        jsonParms.addProperty("itemIndex", initialIndex);
        jsonParms.addProperty("itemCount", pageSize);

        getTransactionAPI().listSubscriptions(jsonParms).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(httpSubscriber);
    }

    public void cancelTransaction(final String transID, final Subscriber<JsonObject> httpSubscriber) {

        JsonObject jsonParms = new JsonObject();
        jsonParms.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        // transID is added even when null, and Gson then stores the key with a JSON null value.
        jsonParms.addProperty("transactionId", transID);

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {

            JsonObject geolocation = new JsonObject();
            geolocation.addProperty("latitude", location.getLatitude());
            geolocation.addProperty("longitude", location.getLongitude());
            geolocation.addProperty("accuracy", location.getAccuracy());

            jsonParms.add("geolocation", geolocation);
        }

        getTransactionAPI().cancelTransaction(jsonParms).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(httpSubscriber);
    }

    public void getAccountDataByTerm(String query, Subscriber<JsonObject> httpSubscriber) {

        JsonObject jsonParms = new JsonObject();
        jsonParms.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        jsonParms.addProperty("term", query);

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {

            JsonObject geolocation = new JsonObject();
            geolocation.addProperty("latitude", location.getLatitude());
            geolocation.addProperty("longitude", location.getLongitude());
            geolocation.addProperty("accuracy", location.getAccuracy());

            jsonParms.add("geolocation", geolocation);
        }

        // Uses a NordaRex_UserAPI proxy created inline rather than the transaction service.
        NordaRex_SystemUtils.requestRetrofit().create(NordaRex_UserAPI.class).getAccountDataByTerm(jsonParms).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(httpSubscriber);
    }

    public void getSubscriptionDetailsWithSubscriber(final String subscriptionID, final Subscriber<JsonObject> httpSubscriber) {

        JsonObject jsonParms = new JsonObject();
        jsonParms.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {

            JsonObject geolocation = new JsonObject();
            geolocation.addProperty("latitude", location.getLatitude());
            geolocation.addProperty("longitude", location.getLongitude());
            geolocation.addProperty("accuracy", location.getAccuracy());

            jsonParms.add("geolocation", geolocation);
        }

        // subscriptionId is added unconditionally, after the geolocation block.
        jsonParms.addProperty("subscriptionId", subscriptionID);

        getTransactionAPI().getSubscriptionDetails(jsonParms).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(httpSubscriber);
    }

    public void payCreditTransactionWithSubscriber(final String transID, String transactionToken, final String cardID, final int amount, final int installments, final PAYTYPE type, final NordaRex_Loyalty nordarex_loyalty, final Subscriber<JsonObject> httpSubscriber, final String cvv) {

        String balanceType = NordaRex_Lib4all.getInstance().getBalanceType();
        JsonObject jsonParms;
        // PAYTYPE maps to a numeric paymentMode: CREDIT 1, DEBIT 2, CHECKING_ACCOUNT 5; any other
        // value, including null, keeps the default 1.
        int paymentMode = 1;

        if (type == PAYTYPE.CREDIT) {

            paymentMode = 1;

        } else if (type == PAYTYPE.DEBIT) {

            paymentMode = 2;

        } else if (type == PAYTYPE.CHECKING_ACCOUNT) {

            paymentMode = 5;
        }

        jsonParms = new JsonObject();

        // Only checking-account payments with an active Payly session take both the session token
        // and balanceType from NordaRex_PaylySession; a DEBIT payment with an active Payly session
        // still uses NordaRex_SessionToken and the library balance type.
        if (NordaRex_PaylySession.isSessionActive() && paymentMode == 5) {
            jsonParms.addProperty("sessionToken", NordaRex_PaylySession.getSessionToken());
            balanceType = NordaRex_PaylySession.balanceType;
        } else {
            jsonParms.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        }

        // installments is sent only for counts other than 0 and 1, while installmentType is always
        // sent: 2 when installments > 1, else 1. For example, 3 sends installments 3 with
        // installmentType 2; 1 sends only installmentType 1; -2 sends installments -2 with
        // installmentType 1.
        if (installments != 0 && installments != 1) {
            jsonParms.addProperty("installments", installments);
        }

        if (installments > 1) {
            jsonParms.addProperty("installmentType", 2);
        } else {
            jsonParms.addProperty("installmentType", 1);
        }

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {

            JsonObject geolocation = new JsonObject();
            geolocation.addProperty("latitude", location.getLatitude());
            geolocation.addProperty("longitude", location.getLongitude());
            geolocation.addProperty("accuracy", location.getAccuracy());

            jsonParms.add("geolocation", geolocation);
        }

        // The loyalty block is tagged version 2 here, while the offline payment uses version 1.
        if (nordarex_loyalty != null) {
            JsonObject objLoyalty = new JsonObject();

            objLoyalty.addProperty("version", 2);
            objLoyalty.addProperty("programId", nordarex_loyalty.getProgramId());
            objLoyalty.addProperty("campaignUUID", nordarex_loyalty.getCampaignUUID());
            objLoyalty.addProperty("couponUUID", nordarex_loyalty.getCouponUUID());
            objLoyalty.addProperty("code", nordarex_loyalty.getCode());

            jsonParms.add("loyalty", objLoyalty);
        }

        // transactionId and transactionToken are each added only when non-null, so neither, one or
        // both may be sent.
        if (transID != null) {
            jsonParms.addProperty("transactionId", transID);
        }

        if (transactionToken != null) {
            jsonParms.addProperty("transactionToken", transactionToken);
        }

        // These fields are added unconditionally; a null cardID becomes a JSON null under cardId.
        jsonParms.addProperty("cardId", cardID);
        jsonParms.addProperty("paymentMode", paymentMode);
        jsonParms.addProperty("waitForTransaction", true);
        jsonParms.addProperty("amount", amount);
        jsonParms.addProperty("balanceType", balanceType);

        // cvv is sent only when non-null.
        if (cvv != null) {
            jsonParms.addProperty("cvv", cvv);
        }

        getTransactionAPI().payTransaction(jsonParms).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(httpSubscriber);
    }

    /**
     * Overload without a transaction token; it delegates with transactionToken null, so no
     * transactionToken key is sent.
     */
    public void payCreditTransactionWithSubscriber(final String transID, final String cardID, final int amount, final int installments, final PAYTYPE type, final NordaRex_Loyalty nordarex_loyalty, final Subscriber<JsonObject> httpSubscriber, final String cvv) {

        payCreditTransactionWithSubscriber(transID, null, cardID, amount, installments, type, nordarex_loyalty, httpSubscriber, cvv);
    }

    public void payDebitTransactionWithSubscriber(final String transID, final String cardID, final int amount, final Subscriber<JsonObject> httpSubscriber) {

        JsonObject jsonParms = new JsonObject();
        jsonParms.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {

            JsonObject geolocation = new JsonObject();
            geolocation.addProperty("latitude", location.getLatitude());
            geolocation.addProperty("longitude", location.getLongitude());
            geolocation.addProperty("accuracy", location.getAccuracy());

            jsonParms.add("geolocation", geolocation);
        }

        jsonParms.addProperty("transactionId", transID);
        jsonParms.addProperty("cardId", cardID);
        // paymentMode is fixed at 2, the same value the credit method uses for PAYTYPE.DEBIT.
        jsonParms.addProperty("paymentMode", 2);
        jsonParms.addProperty("amount", amount);
        jsonParms.addProperty("waitForTransaction", true);

    }

    public void getTransactionDetails(final String transID, final String transactionToken, final Subscriber<JsonObject> httpSubscriber) {

        JsonObject jsonParms = new JsonObject();
        jsonParms.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {

            JsonObject geolocation = new JsonObject();
            geolocation.addProperty("latitude", location.getLatitude());
            geolocation.addProperty("longitude", location.getLongitude());
            geolocation.addProperty("accuracy", location.getAccuracy());

            jsonParms.add("geolocation", geolocation);
        }

        // Both values are added even if null, and the token goes out under the key paymentToken,
        // not transactionToken as in the payment call.
        jsonParms.addProperty("transactionId", transID);
        jsonParms.addProperty("paymentToken", transactionToken);

        getTransactionAPI().getTransactionDetails(jsonParms).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(httpSubscriber);
    }

    /**
     * Pays with data from an offline merchant query instead of a session transaction.
     * merchantQueryResponseBLOB must be non-null, since its getters are called without a check;
     * its key id and blob travel as merchantKeyId and transactionData.
     */
    public void payCreditOfflineTransactionWithSubscriber(NordaRex_OfflineMerchantQueryString merchantQueryResponseBLOB, final String cardID, final int amount, final NordaRex_Loyalty nordarex_loyalty, final Subscriber<JsonObject> httpSubscriber, final String cvv) {

        JsonObject jsonParms = new JsonObject();
        jsonParms.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        jsonParms.addProperty("merchantKeyId", merchantQueryResponseBLOB.getMerchantKeyId());
        jsonParms.addProperty("cardId", cardID);
        jsonParms.addProperty("amount", amount);

        if (cvv != null) {
            jsonParms.addProperty("cvv", cvv);
        }

        // Same rule as the online payment: installment counts 0 and 1 are left out, but here no
        // installmentType is sent at all.
        if (merchantQueryResponseBLOB.getInstallmentNumber() != 0 && merchantQueryResponseBLOB.getInstallmentNumber() != 1) {

            jsonParms.addProperty("installments", merchantQueryResponseBLOB.getInstallmentNumber());
        }

        jsonParms.addProperty("transactionData", merchantQueryResponseBLOB.getMerchantBlob());

        jsonParms.addProperty("waitForTransaction", true);

        // Have Loyalty?
        if (nordarex_loyalty != null) {
            JsonObject objLoyalty = new JsonObject();

            objLoyalty.addProperty("version", 1);
            objLoyalty.addProperty("programId", nordarex_loyalty.getProgramId());
            objLoyalty.addProperty("campaignUUID", nordarex_loyalty.getCampaignUUID());
            objLoyalty.addProperty("couponUUID", nordarex_loyalty.getCouponUUID());
            objLoyalty.addProperty("code", nordarex_loyalty.getCode());

            jsonParms.add("loyalty", objLoyalty);
        }

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {

            JsonObject geolocation = new JsonObject();
            geolocation.addProperty("latitude", location.getLatitude());
            geolocation.addProperty("longitude", location.getLongitude());
            geolocation.addProperty("accuracy", location.getAccuracy());

            jsonParms.add("geolocation", geolocation);
        }

        getTransactionAPI().offlinePayTransaction(jsonParms).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(httpSubscriber);
    }

    /**
     * Overload without a subscription filter that also never sends geolocation, even when a saved
     * location exists.
     */
    public void listUserTransactionsWithSubscriber(int initialIndex, int pageSize, Subscriber<JsonObject> httpSubscriber) {

        JsonObject jsonParms = new JsonObject();
        jsonParms.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        jsonParms.addProperty("itemIndex", initialIndex);
        jsonParms.addProperty("itemCount", pageSize);

        getTransactionAPI().listTransactions(jsonParms).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(httpSubscriber);
    }

    public void validateCoupon(String transactionID, String prCode, String merchantID, int value, Subscriber<JsonObject> httpSubscriber) {

        JsonObject jsonParms = new JsonObject();
        jsonParms.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        // transactionID takes precedence: when both ids are given only transactionId is sent, and
        // when both are null a RuntimeException is thrown before any request is made.
        if (transactionID != null) {

            jsonParms.addProperty("transactionId", transactionID);

        } else if (merchantID != null) {

            jsonParms.addProperty("merchantId", merchantID);

        } else {
            throw new RuntimeException(" ************************ É obrigatório passar MerchantId ou TransactionId! ************************ ");
        }

        jsonParms.addProperty("code", prCode);
        // value goes out as a numeric amount, unlike getMerchantData, which sends it as a string.
        jsonParms.addProperty("amount", value);

        // MONTA OBJETO DO RETROFIT USANDO A URL DE LOYALTY
        Retrofit retrofitConfig = new Retrofit.Builder()
                .baseUrl(NordaRex_NordaRexURLS.getNordaRexURLS().getLoyaltyURL())
                .client(new OkHttpClient())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // The promo-code call goes to the loyalty base URL through a Retrofit and OkHttpClient
        // built on each call, not through NordaRex_SystemUtils.requestRetrofit, and it runs on
        // Schedulers.io rather than a new thread.
        retrofitConfig.create(NordaRex_TransactionAPI.class).promoCode(jsonParms)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(httpSubscriber);
    }

    public void getMerchantData(String transactionID, String transactionToken, int value, Subscriber<JsonObject> httpSubscriber) {

        JsonObject jsonParms = new JsonObject();
        jsonParms.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        // amount is sent as a string and only when value > 0: 1500 goes out as "1500", while 0 or
        // a negative value leaves the key out.
        if (value > 0) {
            jsonParms.addProperty("amount", String.valueOf(value));
        }

        // Each identifier is optional and is added only when non-null.
        if (transactionID != null) {
            jsonParms.addProperty("transactionId", transactionID);
        }

        if (transactionToken != null) {
            jsonParms.addProperty("transactionToken", transactionToken);
        }

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {

            JsonObject geolocation = new JsonObject();
            geolocation.addProperty("latitude", location.getLatitude());
            geolocation.addProperty("longitude", location.getLongitude());
            geolocation.addProperty("accuracy", location.getAccuracy());

            jsonParms.add("geolocation", geolocation);
        }

        getTransactionAPI().getMerchantData(jsonParms).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(httpSubscriber);
    }

    /**
     * Overload without a transaction token; it delegates with null, so only transactionId can
     * identify the transaction.
     */
    public void getMerchantData(String transactionID, int value, Subscriber<JsonObject> httpSubscriber) {

        getMerchantData(transactionID, null, value, httpSubscriber);
    }
}
