/*
 * Builds JSON request bodies for adding, changing, updating, accepting and deleting shared cards
 * and sends them through the Retrofit interface, with results observed on the Android main thread.
 * Each request method reads the session token and the service base URL at call time, and most of
 * them add the token only when NordaRexPayment.isLogged() is true. addSharedCard passes the
 * response straight to the caller's Subscriber, and deleteSharedCard passes it to the caller's two
 * actions. changeSharedCardId, updateSharedCard and acceptSharedCard wrap it instead: a success
 * runs the given action, and a failure hides the loading indicator and then runs the error action.
 * The static objectToJSONObject turns an object's string form into a Gson JsonObject.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_NordaRexURLS;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.utils.Schedules;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Singleton that builds the family-profile shared-card requests and posts them through
 * NordaRex_FamilyProfileAPI. Every call builds its own OkHttp client and Retrofit instance with a
 * 30 second connect timeout.
 */
public class NordaRex_FamilyProfileManager {
    /**
     * Lazily created single instance; the manager keeps no other state between calls.
     */
    private static NordaRex_FamilyProfileManager sharedInstance = null;

    private NordaRex_FamilyProfileManager() {
    }

    /**
     * Client-side recurrence unit; addSharedCard sends it as an integer code (DAYS 0, WEEKS 1,
     * MONTHS 2) rather than by name.
     */
    public enum IntervalType {
        DAYS,
        WEEKS,
        MONTHS
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static NordaRex_FamilyProfileManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NordaRex_FamilyProfileManager();
        }
        return sharedInstance;
    }

    /**
     * Only the Subscriber receives the outcome here: it gets the response on success and the
     * Throwable on failure.
     */
    public void addSharedCard(String phoneNumber, int weekdays[], ArrayList<Schedules> schedules, Integer transactionPriceLimit, Integer totalTransactionsLimit, String cardId, Integer recurringBalance, Integer recurrenceDay, String expirationDate, NordaRex_FamilyProfileManager.IntervalType intervalType, Integer intervalValue, Subscriber subscriber, Action0 actionSuccess, Action0 actionFailed) {
        int duration = 0;
        // Maps the enum to its wire code, for example WEEKS gives duration 1; a null intervalType
        // throws NullPointerException at the switch.
        switch (intervalType) {
            case DAYS:
                duration = 0;
                break;
            case WEEKS:
                duration = 1;
                break;
            case MONTHS:
                duration = 2;
                break;
        }

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS).build();
        // serializeNulls makes null Integer or String values, such as an unset
        // transactionPriceLimit, reach the server as explicit JSON nulls instead of being dropped.
        NordaRex_FamilyProfileAPI nordaRex_FamilyProfileAPI = new Retrofit.Builder().client(okHttpClient)
                .baseUrl(NordaRex_NordaRexURLS.getNordaRexURLS().getServiceURL())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().serializeNulls()
                        .create()))
                .build().create(NordaRex_FamilyProfileAPI.class);
        JsonObject body = new JsonObject();

        // Without a logged-in user the body carries no sessionToken key at all.
        if (NordaRexPayment.isLogged()) {
            body.addProperty("sessionToken", NordaRexPayment.getUserSessionToken());
        }
        body.addProperty("cardId", cardId);
        body.addProperty("phoneNumber", phoneNumber);
        // A null array leaves the weekdays key out entirely, while an empty array sends []; for
        // example {1, 3, 5} becomes [1,3,5].
        if (weekdays != null) {
            JsonArray weekdaysArray = new JsonArray();
            for (int i = 0; i < weekdays.length; i++) {
                weekdaysArray.add(weekdays[i]);
            }
            body.add("weekdays", weekdaysArray);
        }

        // Each Schedules entry becomes an object holding its start and end values; a null list
        // omits the schedules key.
        JsonArray schedulesArray = new JsonArray();
        if (schedules != null) {
            for (int i = 0; i < schedules.size(); i++) {
                JsonObject schedule = new JsonObject();
                schedule.addProperty("start", schedules.get(i).getStart());
                schedule.addProperty("end", schedules.get(i).getEnd());
                schedulesArray.add(schedule);
            }
            body.add("schedules", schedulesArray);
        }
        body.addProperty("transactionPriceLimit", transactionPriceLimit);
        body.addProperty("totalTransactionsLimit", totalTransactionsLimit);
        body.addProperty("recurringBalance", recurringBalance);
        body.addProperty("expirationDate", expirationDate);
        // A recurrenceDay of 0 leaves the key out of the body; any other value is sent as given.
        if (recurrenceDay != 0) {
            body.addProperty("recurrenceDay", recurrenceDay);
        }
        // The numeric duration code from the switch is sent here, not the enum name.
        body.addProperty("intervalType", duration);
        body.addProperty("intervalValue", intervalValue);

        // The HTTP work runs on the computation scheduler and the subscriber's callbacks run on
        // the main thread, so they can update views directly.
        nordaRex_FamilyProfileAPI
                .addSharedCard(body)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * The default Gson converter here drops null values from the JSON. The success action receives
     * the raw Response<Void>, and errors go to actionFailed; both are called on the main thread.
     */
    public void deleteSharedCard(String customerId, String cardId, Action1<Response<Void>> actionSuccess, Action1<Throwable> actionFailed) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS).build();
        NordaRex_FamilyProfileAPI nordaRex_FamilyProfileAPI = new Retrofit.Builder().client(okHttpClient)
                .baseUrl(NordaRex_NordaRexURLS.getNordaRexURLS().getServiceURL())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(NordaRex_FamilyProfileAPI.class);
        JsonObject body = new JsonObject();

        // The token is added even when no user is logged in; a null token is then left out by the
        // converter.
        body.addProperty("sessionToken", NordaRexPayment.getUserSessionToken());
        body.addProperty("cardId", cardId);
        body.addProperty("customerId", customerId);
        // Each call runs on a fresh thread from Schedulers.newThread() rather than on the
        // computation pool.
        nordaRex_FamilyProfileAPI
                .deleteSharedCard(body)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(actionSuccess, actionFailed);
    }

    /**
     * Sends only the identifying fields (cardId, newCardId, customerId) through the same
     * updateSharedCard endpoint that updateSharedCard uses.
     */
    public void changeSharedCardId(String cardId, String newCardId, String customerId, Action0 action, Action0 errorAction) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS).build();

        NordaRex_FamilyProfileAPI nordaRex_FamilyProfileAPI = new Retrofit.Builder().client(okHttpClient)
                .baseUrl(NordaRex_NordaRexURLS.getNordaRexURLS().getServiceURL())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().serializeNulls()
                        .create()))
                .build().create(NordaRex_FamilyProfileAPI.class);

        JsonObject body = new JsonObject();

        if (NordaRexPayment.isLogged()) {
            body.addProperty("sessionToken", NordaRexPayment.getUserSessionToken());
        }
        body.addProperty("cardId", cardId);
        body.addProperty("newCardId", newCardId);
        body.addProperty("customerId", customerId);

        nordaRex_FamilyProfileAPI
                .updateSharedCard(body)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JsonObject>() {
                    @Override
                    public void call(JsonObject jsonObject) {
                        // The response body is ignored; success only triggers the caller's action.
                        action.call();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        try {
                            // The error body is parsed inside its own try block, so a missing or
                            // non-JSON body cannot stop the loading indicator from being hidden.
                            if (throwable instanceof HttpException) {
                                try {
                                    JSONObject jObjError = new JSONObject(((HttpException) throwable).response().errorBody().string());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            NordaRex_Lib4all.getInstance().showLoad(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block runs errorAction even if hiding the loader throws;
                            // a null errorAction is simply skipped.
                            if (errorAction != null)
                                errorAction.call();
                        }
                    }
                });
    }

    /**
     * Unlike addSharedCard, every field key is always written, holding null when not set, and
     * serializeNulls keeps those nulls in the request. The four Integer limits are unboxed for the
     * <= 0 checks, so they must be non-null.
     */
    public void updateSharedCard(String cardId, String customerId, Integer recurringBalance, int[] weekdays, ArrayList<Schedules> schedules, Integer transactionPriceLimit, Integer totalTransactionsLimit, Integer transactionPriceLimitId, String expirationDate, Integer recurrenceDay, Action0 actionSuccess, Action0 errorAction) {

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS).build();
        NordaRex_FamilyProfileAPI nordaRex_FamilyProfileAPI = new Retrofit.Builder().client(okHttpClient)
                .baseUrl(NordaRex_NordaRexURLS.getNordaRexURLS().getServiceURL())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().serializeNulls()
                        .create()))
                .build().create(NordaRex_FamilyProfileAPI.class);
        JsonObject body = new JsonObject();

        if (NordaRexPayment.isLogged()) {
            body.addProperty("sessionToken", NordaRexPayment.getUserSessionToken());
        }
        body.addProperty("cardId", cardId);
        body.addProperty("customerId", customerId);

        // dd/MM/yyyy -> yyyy-MM-dd
        if (expirationDate != null) {
            // Only values that contain "/" are reordered: the parts [dd, MM, yyyy] are joined in
            // reverse order with hyphens. Values without a slash are sent unchanged.
            if (expirationDate.contains("/")) {
                String dateSplit[] = expirationDate.split("/");
                expirationDate = dateSplit[2] + "-" + dateSplit[1] + "-" + dateSplit[0];
            }
        }

        // Left null when weekdays is null, so body.add stores a JSON null and "weekdays": null is
        // sent rather than the key being omitted.
        JsonArray weekdaysArray = null;
        if (weekdays != null) {
            weekdaysArray = new JsonArray();
            for (int i = 0; i < weekdays.length; i++) {
                weekdaysArray.add(weekdays[i]);
            }
        }
        body.add("weekdays", weekdaysArray);

        // Same approach as weekdays: a null list is sent as "schedules": null, and an empty list
        // is sent as [].
        JsonArray schedulesArray = null;
        if (schedules != null) {
            schedulesArray = new JsonArray();
            for (int i = 0; i < schedules.size(); i++) {
                JsonObject schedule = new JsonObject();
                schedule.addProperty("start", schedules.get(i).getStart());
                schedule.addProperty("end", schedules.get(i).getEnd());
                schedulesArray.add(schedule);
            }
        }
        body.add("schedules", schedulesArray);
        // Zero or negative means unset, so 0 or -5 is sent as null while 50 is sent as 50. The
        // (String) cast selects an unambiguous addProperty overload so that null can be passed.
        if (recurringBalance <= 0) {
            body.addProperty("recurringBalance", (String) null);
        } else {
            body.addProperty("recurringBalance", recurringBalance);
        }

        if (transactionPriceLimit <= 0) {
            body.addProperty("transactionPriceLimit", (String) null);
        } else {
            body.addProperty("transactionPriceLimit", transactionPriceLimit);
        }

        if (totalTransactionsLimit <= 0) {
            body.addProperty("totalTransactionsLimit", (String) null);
        } else {
            body.addProperty("totalTransactionsLimit", totalTransactionsLimit);
        }
        if (recurrenceDay <= 0) {
            body.addProperty("recurrenceDay", (String) null);
        } else {
            body.addProperty("recurrenceDay", recurrenceDay);
        }

        // Both an empty string and a null date end up as a JSON null; any other value is sent
        // after the slash conversion above.
        if ("".equals(expirationDate)) {
            body.addProperty("expirationDate", (String) null);
        } else {
            body.addProperty("expirationDate", expirationDate);
        }
        nordaRex_FamilyProfileAPI
                .updateSharedCard(body)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JsonObject>() {
                    @Override
                    public void call(JsonObject jsonObject) {
                        // The returned JsonObject is ignored; only the success action is run.
                        actionSuccess.call();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        try {
                            if (throwable instanceof HttpException) {
                                try {
                                    JSONObject jObjError = new JSONObject(((HttpException) throwable).response().errorBody().string());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            NordaRex_Lib4all.getInstance().showLoad(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (errorAction != null)
                                errorAction.call();
                        }
                    }
                });
    }

    /**
     * Method for parsing an object to an valid JSONObject
     */
    public static JsonObject objectToJSONObject(Object object) {
        // The org.json tokenizer reads the first JSON value from object.toString(). Only an object
        // is re-parsed into a Gson JsonObject, so arrays, bare strings, numbers and malformed text
        // (whose exception is printed) all return null. A null argument throws
        // NullPointerException.
        Object json = null;
        try {
            json = new JSONTokener(object.toString()).nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json instanceof JSONObject)
            return new JsonParser().parse(json.toString()).getAsJsonObject();
        else
            return null;
    }

    /**
     * Sends the cardId and, for a logged-in user, the token; with the default converter a null
     * cardId is dropped from the JSON. Success and failure are handled in the same way as in
     * updateSharedCard.
     */
    public void acceptSharedCard(String cardId, Action0 success, Action0 failed) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS).build();
        NordaRex_FamilyProfileAPI nordaRex_FamilyProfileAPI = new Retrofit.Builder().client(okHttpClient)
                .baseUrl(NordaRex_NordaRexURLS.getNordaRexURLS().getServiceURL())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(NordaRex_FamilyProfileAPI.class);
        JsonObject body = new JsonObject();

        if (NordaRexPayment.isLogged()) {
            body.addProperty("sessionToken", NordaRexPayment.getUserSessionToken());
        }
        body.addProperty("cardId", cardId);
        nordaRex_FamilyProfileAPI
                .acceptSharedCard(body)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JsonObject>() {
                    @Override
                    public void call(JsonObject jsonObject) {
                        success.call();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        try {
                            if (throwable instanceof HttpException) {
                                try {
                                    JSONObject jObjError = new JSONObject(((HttpException) throwable).response().errorBody().string());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            NordaRex_Lib4all.getInstance().showLoad(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (failed != null)
                                failed.call();
                        }
                    }
                });
    }
}
