/*
 * Static entry points through which a host app configures the payment library, starts login,
 * sign-up and payment flows, and opens its screens. Most methods only forward values to the
 * NordaRex_Lib4all, NordaRex_UserManager or NordaRex_AcceptPaymentTypesUtil singletons, and the
 * rest build Intents for the library's activities. Whether a user is logged in is decided
 * everywhere by comparing the session token with the marker "noToken". Setup has an order: initLib
 * runs before anything that persists data, and setAnalyticsTrackingId and setApplicationId run
 * before setServerType. The payment entry points check the chosen card's type against the enabled
 * payment types, store the card id as the payment type id and then open
 * NordaRex_CheckGPSContinueActivity.
 */
package nordarex.com.pay_lib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.JsonObject;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;
import com.zopim.android.sdk.prechat.ZopimChatActivity;
import com.zopim.android.sdk.widget.ChatWidgetService;

import nordarex.com.pay_lib.accountWizard.NordaRex_SharedSessionActivity;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_CheckGPSContinueActivity;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_FamilyProfilePersistance;
import nordarex.com.pay_lib.onboarding.ui.activity.NordaRex_OnBoardingActivity;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_CashInActivity;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_Deposit_Activity;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_PrepaidAccountActivity;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_TokenActivity;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_TransferActivity;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_PrepaidConfiguration;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.profileEnum.NordaRex_PrepaidOption;
import nordarex.com.pay_lib.profileEnum.NordaRex_ProfileOptions;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;
import nordarex.com.pay_lib.utils.NordaRex_SharedSessionUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;
import nordarex.com.pay_lib.utils.RetrofitUtil;

import io.paperdb.Paper;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Static facade for integrators. Session state is read from NordaRex_SessionToken, and other state
 * lives on the NordaRex_Lib4all and NordaRex_UserManager singletons.
 */
public class NordaRexPayment {

    //set pre purchase callback call
    public static void setPurchase(NordaRex_PurchaseCall purchaseCall) {
        // The callback is kept on the NordaRex_Lib4all singleton rather than passed to each call,
        // so every flow that reads it from there shares the one registered here.
        NordaRex_Lib4all.getInstance().setPrePurchase(purchaseCall);
    }

    //set tracking number for the analytics integration
    public static void setAnalyticsTrackingId(String id) {
        // setServerType reads this value back and throws if it is still null, so this must be
        // called before setServerType.
        NordaRex_Lib4all.getInstance().setAnalyticsTrackingId(id);
    }

    //call onResume for the component
    public static void onResumeComponent() {
        NordaRex_Lib4all.getInstance().onResumeComponent();
    }

    //add component to the screen on integration
    public static void setNordaRexComponent(NordaRex_NordaRexComponent componentView, Context context) {
        NordaRex_Lib4all.getInstance().setNordaRexComponent(componentView, context);
    }

    /**
     * Same as the two-argument form, plus a callback that is handed to NordaRex_Lib4all for
     * changes of payment type.
     */
    public static void setNordaRexComponent(NordaRex_NordaRexComponent componentView,
                                           Context context,
                                           NordaRex_OnChangePaymentTypeCallback changePaymentCallBack) {
        NordaRex_Lib4all.getInstance().setNordaRexComponent(componentView, context, changePaymentCallBack);
    }

    //allows partner to set custom text on button
    public static void setComponentText(String text) {
        // Casts whatever NordaRex_Lib4all.getNordaRexComponent returns, so the registered
        // component must be a NordaRex_NordaRexComponent or this throws ClassCastException.
        NordaRex_NordaRexComponent customButton = (NordaRex_NordaRexComponent) NordaRex_Lib4all.getNordaRexComponent();
        customButton.setButtonText(text);
    }

    public static void setOnlyLogin(Boolean test) {
        // The login and sign-up entry points below set this flag to true and the payment entry
        // points set it to false before opening their screens, so a later flow overwrites a value
        // set here.
        NordaRex_Lib4all.getInstance().setOnlyLogin(test);
    }

    public static void updateUserData(HashMap<String, String> data, Action1<JsonObject> successCallback, Action1<Throwable> errorCallback) {
        // Forwards only. Results reach the caller solely through the two callbacks.
        NordaRex_UserManager.getInstance().updateUserInfoWithAction(data, successCallback, errorCallback);
    }

    public static JSONObject getPersistedUser() {
        // "noToken" is the session token while nobody is logged in. In that case an empty
        // JSONObject is returned and user persistence is not touched.
        if (NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            return new JSONObject();
        }
        // The JSON is built from a clone of the active user, not from the persisted user object
        // itself.
        return NordaRex_UserPersistence.getInstance().getActiveUser().clone().getJsonUser();
    }

    public static void getUpdatedUser(String[] fields, Action1<JsonObject> successCallback, Action1<Throwable> errorCallback) {
        // fields names the user fields to refresh. The result comes back through the callbacks.
        NordaRex_UserManager.getInstance().updateUserWithAction(fields, successCallback, errorCallback);
    }

    //logout funcion ready to use
    public static void logout(final Activity context, final NordaRex_LogoutCallback logout) {
        // With no session the method returns at once, so the logout callback is never invoked in
        // that case.
        if (NordaRex_SessionToken.getSessionToken().equals("noToken"))
            return;
        // Removes the shared-session account first. login, newLogin and signUp read that account
        // to decide whether to open NordaRex_SharedSessionActivity.
        NordaRex_SharedSessionUtil.removeSharedSessionAccount(context);
        // The integrator's callback runs only when logoutWithLoad invokes the Action0 it is given.
        NordaRex_UserManager.getInstance().logoutWithLoad(context, new Action0() {
            @Override
            public void call() {
                logout.onLogout();
            }
        });
        // These local clears run as soon as logoutWithLoad returns, not from its callback. The
        // persisted user and the shared family cards are cleared, then the component is reset
        // before it is refreshed.
        NordaRex_UserPersistence.getInstance().clearUser();
        NordaRex_FamilyProfilePersistance.getInstance().clearSharedCards();
        NordaRex_Lib4all.getInstance().resetComponent();
        NordaRex_Lib4all.getInstance().refreshComponent();
    }

    //logout funcion ready to use
    public static void logout(final Activity context) {
        // Same guard and the same clearing steps as the overload above.
        if (NordaRex_SessionToken.getSessionToken().equals("noToken"))
            return;
        NordaRex_SharedSessionUtil.removeSharedSessionAccount(context);
        // The completion action is the one set through setLogoutCallback, or an empty Action0 when
        // none is set, so logoutWithLoad always receives a non-null action.
        if (NordaRex_Lib4all.getInstance().getLogoutCallback() != null)
            NordaRex_UserManager.getInstance().logoutWithLoad(context, NordaRex_Lib4all.getInstance().getLogoutCallback());
        else
            NordaRex_UserManager.getInstance().logoutWithLoad(context, new Action0() {
                @Override
                public void call() {

                }
            });

        NordaRex_UserPersistence.getInstance().clearUser();
        NordaRex_FamilyProfilePersistance.getInstance().clearSharedCards();
        NordaRex_Lib4all.getInstance().resetComponent();
        NordaRex_Lib4all.getInstance().refreshComponent();
    }

    public static void setUserPreference(HashMap<String, Boolean> preferencesSet, Action1<Response<Void>> successCallback, Action1<Throwable> errorCallback) {
        // Preference names map to on/off values. Success delivers the bare Response<Void>, with no
        // body.
        NordaRex_UserManager.getInstance().setUserPreferences(preferencesSet, successCallback, errorCallback);
    }

    public static void animate(boolean complete) {
        // Uses the same cast as setComponentText. complete is passed straight to animateButton.
        NordaRex_NordaRexComponent button = (NordaRex_NordaRexComponent) NordaRex_Lib4all.getNordaRexComponent();
        button.animateButton(complete);
    }

    public static Fragment getProfileFragment() {
        // Returns a fragment that the host app places in its own layout.
        return NordaRex_MyDataFragment.instanceToExport();
    }

    public static Fragment getSettingsFragment(Boolean preferencesActive)
    {
        return NordaRex_ChangeNotificationsFragment.instanceToExport(preferencesActive);
    }

    public static void showUserScreen(Context context) throws Exception {
        // Throws a checked Exception when no user is logged in, so callers must handle it.
        // Otherwise it opens NordaRex_ConfigManagerActivity with no extra.
        if (NordaRex_SessionToken.getSessionToken().equals("noToken") || NordaRex_SessionToken.getSessionToken() == null) {
            throw new Exception("no logged user in system");
        }
        Intent page = new Intent(context, NordaRex_ConfigManagerActivity.class);
        context.startActivity(page);
    }

    public static void showUserScreen(Context context, NordaRex_ProfileOptions option) throws Exception {
        if (NordaRex_SessionToken.getSessionToken().equals("noToken") || NordaRex_SessionToken.getSessionToken() == null) {
            throw new Exception("no logged user in system");
        }
        Intent page = new Intent(context, NordaRex_ConfigManagerActivity.class);
        // option goes under SHOW_SCREEN_EXTRA, the key that NordaRex_ConfigManagerActivity itself
        // defines, so the screen can open on that section.
        page.putExtra(NordaRex_ConfigManagerActivity.SHOW_SCREEN_EXTRA, option);
        context.startActivity(page);
    }

    /**
     * The extra keys must match what NordaRex_SuccessPayment_Activity reads. NEW_TASK lets this
     * start from a non-Activity context.
     */
    public static void showSuccessPaymentScreen(Context context, int amount, String merchantName, String logoUrl, int installments) {
        Intent page = new Intent(context, NordaRex_SuccessPayment_Activity.class);
        page.putExtra("installment_extra", installments);
        page.putExtra("merchantName_extra", merchantName);
        page.putExtra("amount_extra", amount);
        page.putExtra("url_logo_extra", logoUrl);
        page.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(page);
    }

    public static void setLoginCallBack(NordaRex_LoginCallback loginCallback) {
        // Only stores the callback. The login flows that start afterwards read it from
        // NordaRex_Lib4all.
        NordaRex_Lib4all.getInstance().setLoginCallback(loginCallback);
    }

    public static void login(Context context, NordaRex_LoginCallback loginCallback) throws Exception {
        // Every login and sign-up entry point requires the logged-out state and throws a checked
        // Exception when a session already exists.
        if (!NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            throw new Exception("Sistema já possui usuário logado.");
        }
        // Marks the flow as login-only. callLoginWithPayment does the opposite and sets the flag
        // to false.
        setOnlyLogin(true);
        NordaRex_SharedSessionUtil.getSharedSessionAccountUser(context);
        //launches my activity
        Intent page = new Intent(context, NordaRex_WizardAccount.class).putExtra("type", 2);
        context.startActivity(page);
        //sets callback
        NordaRex_Lib4all.getInstance().setLoginCallback(loginCallback);
        // Turns off add-card-and-pay mode. Only the logged-out branch of callLoginWithPayment
        // turns it on.
        NordaRex_Lib4all.setAddCCAndPay(false);
    }

    public static void login(Context context) throws Exception {
        if (!NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            throw new Exception("Sistema já possui usuário logado.");
        }
        setOnlyLogin(true);

        // A null result means no shared-session account is stored on the device. Name, email and
        // phone are then parsed out of this same returned string.
        String sharedSession = NordaRex_SharedSessionUtil.getSharedSessionAccountUser(context);
        //launches my activity
        Intent page;
        // A shared session found on the device skips the wizard. The stored name, email and phone
        // are handed to NordaRex_SharedSessionActivity.
        if (sharedSession != null) {
            String name = NordaRex_SharedSessionUtil.getName(sharedSession);
            String email = NordaRex_SharedSessionUtil.getEmail(sharedSession);
            String phone = NordaRex_SharedSessionUtil.getPhone(sharedSession);
            page = new Intent(context, NordaRex_SharedSessionActivity.class);

            page.putExtra(NordaRex_SharedSessionActivity.EXTRA_NAME, name);
            page.putExtra(NordaRex_SharedSessionActivity.EXTRA_EMAIL, email);
            page.putExtra(NordaRex_SharedSessionActivity.EXTRA_PHONE, phone);
            context.startActivity(page);
        } else {
            // Used when there is no shared session: the account wizard in login mode.
            page = new Intent(context, NordaRex_WizardAccount.class).putExtra("type", 2);
            context.startActivity(page);
        }
        // Unlike the other login overload, this one stores no callback, so any callback set
        // earlier through setLoginCallBack stays as it was.
        NordaRex_Lib4all.setAddCCAndPay(false);
    }

    /**
     * Same shared-session branch as login(Context). Without a shared session it opens onboarding
     * instead of the wizard, and it also stores the login callback.
     */
    public static void newLogin(Context context, NordaRex_LoginCallback loginCallback) throws Exception {
        if (!NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            throw new Exception("Sistema já possui usuário logado.");
        }
        setOnlyLogin(true);
        String sharedSession = NordaRex_SharedSessionUtil.getSharedSessionAccountUser(context);
        //launches my activity
        Intent page;
        if (sharedSession != null) {
            String name = NordaRex_SharedSessionUtil.getName(sharedSession);
            String email = NordaRex_SharedSessionUtil.getEmail(sharedSession);
            String phone = NordaRex_SharedSessionUtil.getPhone(sharedSession);
            page = new Intent(context, NordaRex_SharedSessionActivity.class);

            page.putExtra(NordaRex_SharedSessionActivity.EXTRA_NAME, name);
            page.putExtra(NordaRex_SharedSessionActivity.EXTRA_EMAIL, email);
            page.putExtra(NordaRex_SharedSessionActivity.EXTRA_PHONE, phone);
            context.startActivity(page);
        } else {
            page = new Intent(context, NordaRex_OnBoardingActivity.class);
            // NEW_TASK lets this start from a non-Activity context. The shared-session branch
            // above sets no such flag.
            page.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(page);
        }

        //sets callback
        NordaRex_Lib4all.getInstance().setLoginCallback(loginCallback);
        NordaRex_Lib4all.setAddCCAndPay(false);
    }

    public static void getBalance(final NordaRex_BalanceCallback balanceCallback) throws Exception {
        // Needs a logged-in session. Otherwise it throws before any request is made.
        if (NordaRex_SessionToken.getSessionToken().equals("noToken"))
            throw new Exception("Usuário precisa estar logado");
        String latitude = null;
        String longitude = null;
        String accuracy = null;
        JsonObject location = NordaRex_SystemUtils.getLocation();
        // Location is optional. When getLocation returns null, latitude, longitude and accuracy
        // all go to the request as null.
        if (location != null) {
            latitude = location.get("latitude").getAsString();
            longitude = location.get("longitude").getAsString();
            accuracy = location.get("accuracy").getAsString();
        }

        // The type set through setBalanceType goes to the request unchanged, null included.
        String balanceType = NordaRex_Lib4all.getInstance().getBalanceType();
        // The prepaid service is built with the current session token. The request runs on the IO
        // scheduler and its results are delivered on the main thread, so the callback may update
        // views.
        NordaRex_PrepaidAccountService.getPrepaidRetrofit(getUserSessionToken()).getBalance(latitude, longitude, accuracy, balanceType)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure, network or HTTP, is reported as a balance of -1, so callers
                        // must treat -1 as an error marker rather than an amount.
                        balanceCallback.onBalanceResponse(-1);
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        // Only a response whose success flag is true reaches the callback. The
                        // balance is read as an int: a response with success true and balance 2500
                        // calls onBalanceResponse(2500).
                        if (jsonObject.get("success").getAsBoolean()) {
                            int balance = jsonObject.get("balance").getAsInt();
                            balanceCallback.onBalanceResponse(balance);
                        }
                    }
                });
    }

    /**
     * Sign-up makes the same shared-session check as login. Its wizard fallback uses type 3 and it
     * stores the login callback.
     */
    public static void signUp(Context context, NordaRex_LoginCallback loginCallback) throws Exception {
        if (!NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            throw new Exception("Sistema já possui usuário logado.");
        }
        setOnlyLogin(true);
        String sharedSession = NordaRex_SharedSessionUtil.getSharedSessionAccountUser(context);
        //launches my activity
        Intent page;
        if (sharedSession != null) {
            String name = NordaRex_SharedSessionUtil.getName(sharedSession);
            String email = NordaRex_SharedSessionUtil.getEmail(sharedSession);
            String phone = NordaRex_SharedSessionUtil.getPhone(sharedSession);
            page = new Intent(context, NordaRex_SharedSessionActivity.class);

            page.putExtra(NordaRex_SharedSessionActivity.EXTRA_NAME, name);
            page.putExtra(NordaRex_SharedSessionActivity.EXTRA_EMAIL, email);
            page.putExtra(NordaRex_SharedSessionActivity.EXTRA_PHONE, phone);
            context.startActivity(page);
        } else {
            page = new Intent(context, NordaRex_WizardAccount.class).putExtra("type", 3);
            context.startActivity(page);
        }
        //sets callback
        NordaRex_Lib4all.getInstance().setLoginCallback(loginCallback);
        NordaRex_Lib4all.setAddCCAndPay(false);
    }

    /**
     * Same as the overload above, except that no login callback is stored.
     */
    public static void signUp(Context context) throws Exception {
        if (!NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            throw new Exception("Sistema já possui usuário logado.");
        }
        setOnlyLogin(true);

        String sharedSession = NordaRex_SharedSessionUtil.getSharedSessionAccountUser(context);
        //launches my activity
        Intent page;
        if (sharedSession != null) {
            String name = NordaRex_SharedSessionUtil.getName(sharedSession);
            String email = NordaRex_SharedSessionUtil.getEmail(sharedSession);
            String phone = NordaRex_SharedSessionUtil.getPhone(sharedSession);
            page = new Intent(context, NordaRex_SharedSessionActivity.class);

            page.putExtra(NordaRex_SharedSessionActivity.EXTRA_NAME, name);
            page.putExtra(NordaRex_SharedSessionActivity.EXTRA_EMAIL, email);
            page.putExtra(NordaRex_SharedSessionActivity.EXTRA_PHONE, phone);
            context.startActivity(page);
        } else {
            page = new Intent(context, NordaRex_WizardAccount.class).putExtra("type", 3);
            context.startActivity(page);
        }
        NordaRex_Lib4all.setAddCCAndPay(false);
    }

    //<editor-fold desc="setup of init variables and serve urls">
    //set the application ID
    public static void setApplicationId(String applicationId) {
        // Any exception from setApplicationId is printed and rethrown as a RuntimeException, so an
        // invalid id fails the caller immediately.
        try {
            NordaRex_Lib4all.getInstance().setApplicationId(applicationId);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    //sets the custom fonts used on component and main flux
    public static void setFontLib(String fontNameRegular, String fontNameBold) {
        // Both font names are forwarded on every call, each to its own setter.
        NordaRex_Lib4all.getInstance().setFontRegular(fontNameRegular);
        NordaRex_Lib4all.getInstance().setFontBold(fontNameBold);
    }

    public static void initLib(Context context) {
        // Paper.init has to run before Paper storage is read or written, so initLib comes before
        // other library calls that persist data.
        Paper.init(context);
        // Both fraud rules are switched on here. A later setCPFRule(false) turns the CPF rule back
        // off.
        setBirthdateRule(true);
        setCPFRule(true);
    }

    public static String getUserSessionToken() {
        // Maps the "noToken" marker to null, so callers never see the marker itself.
        if (NordaRex_SessionToken.getSessionToken().equals("noToken"))
            return null;
        return NordaRex_SessionToken.getSessionToken();
    }

    public static boolean isLogged() {
        // The inverse of the marker check used by every session guard in this class.
        return !(NordaRex_SessionToken.getSessionToken().equals("noToken"));
    }

    public static void setProductionServer(boolean usePrd) {
        // Forwarded to the NordaRex_NordaRexURLS singleton, which holds the server selection.
        NordaRex_NordaRexURLS.getNordaRexURLS().setProduction(usePrd);
    }

    public static void setServerType(NordaRex_NordaRexURLS.URLType typeURL) {
        // Each missing value throws a RuntimeException before the URL type is set. The analytics
        // id is checked first, then the application id.
        if (NordaRex_Lib4all.getInstance().getAnalyticsTrackingId() == null)
            throw new RuntimeException("Analytics Tracking Id is not set.");
        if (NordaRex_Lib4all.getInstance().getApplicationId() == null)
            throw new RuntimeException("ApplicationId Inválido.");
        NordaRex_NordaRexURLS.getNordaRexURLS().setUrl(typeURL);
    }

    public static void setProvider(Activity context) {
        try {
            // Requests a TLSv1.2 context only as a check, and the returned context is not kept. If
            // the platform lacks it, NoSuchAlgorithmException skips installIfNeeded and is only
            // printed.
            SSLContext.getInstance("TLSv1.2");
            // ProviderInstaller.installIfNeeded updates the security provider through Google Play
            // services and is synchronous, so it blocks whatever thread calls setProvider.
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException e) {
            // A repairable Play services problem shows the Play services resolution dialog on the
            // given Activity with request code 0. If Play services is missing, the error is only
            // logged.
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), context, 0).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
    //</editor-fold>

    public static void pickCreditCard(Context context, boolean mustShowProvidedCardsFromThirdParty, boolean showOnlyCreditCardType, NordaRex_PickCardCallback callback) {
        // The extras set NordaRex_CreditCardListManager up as a picker: picking on, default card
        // hidden, and the two caller flags passed through unchanged.
        Intent pickerList = new Intent(context, NordaRex_CreditCardListManager.class);
        pickerList.putExtra("pickCard_extra", true);
        pickerList.putExtra("show_default_card", false);
        pickerList.putExtra("must_show_provided_cards_from_third_party", mustShowProvidedCardsFromThirdParty);
        pickerList.putExtra("show_only_credit_card_type", showOnlyCreditCardType);
        // The callback is stored on NordaRex_Lib4all before the activity starts, because the
        // Intent carries no callback.
        NordaRex_Lib4all.getInstance().setCallback(callback);
        context.startActivity(pickerList);
    }

    public static void setPreCall(NordaRex_PreCallButton preCallButton) {
        // The stored hook is consulted by the payment entry points, and a false result from
        // onComponentClick cancels them.
        NordaRex_Lib4all.getInstance().setButtonPreCall(preCallButton);
    }

    public static void setPushNotificationCall(NordaRex_PushNotificationCall pushNotificationCall) {
        NordaRex_Lib4all.getInstance().setPushNotification(pushNotificationCall);
    }

    public static void setUpdateStatePushNotificationCall(NordaRex_UpdatePushNotificationCall updateStatePushNotification) {
        NordaRex_Lib4all.getInstance().setUpdatePushNotification(updateStatePushNotification);
    }

    public static void setLogoutCallback(Action0 action0) {
        // logout(Activity) uses this action as its completion step.
        NordaRex_Lib4all.getInstance().setLogoutCallback(action0);
    }

    public static NordaRex_CreditCard getDefaultCC() {
        // Reads the active card from NordaRex_Lib4all, not from NordaRex_UserManager's default
        // card used by the payment flows.
        return NordaRex_Lib4all.getActiveCC();
    }

    public static void onStartApplication() {
        NordaRex_Lib4all.onStartApplication();
    }

    public static void setPaymentType(ArrayList<PAYTYPE> paymentsEnabled) {
        // The accepted-types list in NordaRex_AcceptPaymentTypesUtil is cleared first, then the
        // new list goes to NordaRex_Lib4all. The payment checks below read the enabled types from
        // the util instance.
        NordaRex_AcceptPaymentTypesUtil.getInstance().clearPaytypesList();
        NordaRex_Lib4all.setPaymentType(paymentsEnabled);
    }

    public static void startDebtPayment(AppCompatActivity context, String id) {
        // Adds NordaRex_DebtPayFragment over the whole content view through the framework
        // FragmentManager, not the support one. commit is asynchronous, so the fragment appears
        // after the current main-thread work finishes.
        context.getFragmentManager().beginTransaction().add(android.R.id.content, NordaRex_DebtPayFragment.newInstance(id)).commit();
    }

    public static void setCPFRule(boolean activation) {
        // initLib calls this with true, so false must come after initLib to take effect.
        NordaRex_Lib4all.setCpfFraudRule(activation);
    }

    public static void setPlataform(String plataformId) {
        // Stored in a static field of RetrofitUtil rather than on NordaRex_Lib4all.
        RetrofitUtil.plataformId = plataformId;
    }

    static void setBirthdateRule(boolean activation) {
        // Package-private, so host apps cannot change it. initLib always enables this rule.
        NordaRex_Lib4all.setBirthdateFraudRule(activation);
    }

    public static void setURLTerms(String url) {
        NordaRex_Lib4all.setTermsURL(url);
    }

    @Deprecated
    public static void setNeedsFullName(boolean needsFullName){
    }

    public static void setNeedsCPF(boolean needsCPF){
        // Sign-up field requirements are static flags on NordaRex_Lib4all, each set through its
        // own setter.
        NordaRex_Lib4all.setNeedsCpf(needsCPF);
    }

    public static void setNeedsBioInfo(boolean needsBio){
        NordaRex_Lib4all.setNeedsBios(needsBio);
    }

    @Deprecated
    public static void setNeedsBirthdate(boolean needsBirthdate){
    }

    public static void setNeedsUsername(boolean needsUsername){
        NordaRex_Lib4all.setNeedsUsername(needsUsername);
    }

    public static void setNordarexComponentsColor(int color) {
        // The int and hex-string overloads each go to their own NordaRex_Lib4all setter.
        NordaRex_Lib4all.getInstance().setNordarexComponentsColor(color);
    }

    public static void setNordarexComponentsColor(String hex) {
        NordaRex_Lib4all.getInstance().setNordarexComponentsColor(hex);
    }

    public static void setLoaderColor(int color) {
        NordaRex_Lib4all.getInstance().setLoaderColor(color);
    }

    public static void setLoaderColor(String hex) {
        NordaRex_Lib4all.getInstance().setLoaderColor(hex);
    }

    public static void showInAppHelpChat(Context ctx) {
        // A null department initializes chat without one. Otherwise the department is also set on
        // the value returned by init.
        String department = NordaRex_Lib4all.getChatDepartament();
        if (department == null) {
            ZopimChat.init(ctx.getString(R.string.zopimchat_AccountKey));
        } else {
            ZopimChat.init(ctx.getString(R.string.zopimchat_AccountKey))
                    .department(department);
        }

        // Assigned in the finally block below, which runs whether or not reading the persisted
        // user fails.
        ZopimChat.SessionConfig config = null;

        // hide the chat widget bubble
        ChatWidgetService.disable();

        // Every pre-chat field is marked required: name, email, phone, department and message.
        PreChatForm preChatForm = new PreChatForm.Builder()
                .name(PreChatForm.Field.REQUIRED)
                .email(PreChatForm.Field.REQUIRED)
                .phoneNumber(PreChatForm.Field.REQUIRED)
                .department(PreChatForm.Field.REQUIRED)
                .message(PreChatForm.Field.REQUIRED)
                .build();

        VisitorInfo.Builder builder = new VisitorInfo.Builder();
        //try persisted user
        try {
            // When logged out, getPersistedUser returns an empty object, so none of the three
            // visitor fields is set. Any JSON or persistence error is printed and the chat still
            // opens.
            JSONObject jsonObject = NordaRexPayment.getPersistedUser();

            if (jsonObject.has("email")) {
                builder.email(jsonObject.getString("email"));
            }
            if (jsonObject.has("phone")) {
                builder.phoneNumber(jsonObject.getString("phone"));
            }
            if (jsonObject.has("fullName")) {
                builder.name(jsonObject.getString("fullName"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // build session config
            if (department == null) {
                // The finally block always builds the config, sets the visitor info and starts the
                // chat activity, even when reading the user threw.
                config = new ZopimChat.SessionConfig().preChatForm(preChatForm);
            } else {
                // The cast turns the value returned by department() back into a SessionConfig for
                // the variable.
                config = (ZopimChat.SessionConfig) new ZopimChat.SessionConfig()
                        .preChatForm(preChatForm)
                        .department(NordaRex_Lib4all.getInstance().getChatDepartament());
            }


            ZopimChat.setVisitorInfo(builder.build());
            // start chat activity with config
            ZopimChatActivity.startActivity(ctx, config);

            // Records the chat start as an event with the chat library's tracking.
            ZopimChat.trackEvent("Started chat with mandatory pre-chat form");
        }
    }

    public static JSONObject unwrapBase64OfflineQrCode(String base64) throws JSONException {
        JSONObject finalJSON = new JSONObject();
        // The Base64 payload is decoded, turned into a String with the platform default charset
        // and split on underscores. Parts 2, 3 and 4 become transactionId, amount and ec, and
        // parts 0 and 1 are not read. For example, decoded text p_q_T42_1500_E7 gives
        // transactionId T42, amount 1500 and ec E7, with the amount kept as text. Fewer than five
        // parts throws ArrayIndexOutOfBoundsException, and malformed Base64 makes Base64.decode
        // throw IllegalArgumentException.
        byte[] decoded = Base64.decode(base64, Base64.DEFAULT);
        String decodedHiphenedString = new String(decoded);
        String[] splited = decodedHiphenedString.split("_");
        String transactionId = splited[2];
        String amount = splited[3];
        finalJSON.put("ec", splited[4]);
        finalJSON.put("transactionId", transactionId);
        finalJSON.put("amount", amount);
        return finalJSON;
    }

    public static void generateAndShowOfflineQrCode(AppCompatActivity context, String ec, String transactionId, int amount) {
        Intent page = new Intent(context, NordaRex_QrCodeActivity.class);
        page.putExtra("qrcode_ec", ec);
        page.putExtra("qrcode_transactionId", transactionId);
        // amount is converted to its decimal text before it goes into the extra, so 1500 is stored
        // as the string 1500.
        page.putExtra("qrcode_amount", String.valueOf(amount));
        context.startActivity(page);
    }

    public static void callLoginWithPayment(Context context) {
        // Logged-out path: onboarding is opened with the login-with-payment flag.
        if (NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            //Usuário não logado

            if (NordaRex_Lib4all.getInstance().getButtonPreCall() != null &&
                    NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick() == false) {
                // A pre-call hook that returns false from onComponentClick cancels the flow before
                // any screen opens. The hook is consulted in each branch just before that branch's
                // screen starts.
                return;
            }
            try {
                // Turns on add-card-and-pay mode and turns off login-only mode, the opposite of
                // the values the login entry points set.
                NordaRex_Lib4all.setAddCCAndPay(true);
                Intent intent = new Intent(context, NordaRex_OnBoardingActivity.class)
                        .putExtra("type", 2)
                        .putExtra("extra_login_with_payment", true);
                setOnlyLogin(false);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Logged in: the app pays directly only when the user has cards and a default card
            // exists. Otherwise the card list opens.
            if (!NordaRex_UserManager.getInstance().getUserCardList().isEmpty() &&
                    NordaRex_UserManager.getInstance().getDefaultUserCC() != null) {
                //Usuário logado e com CC ativo
                NordaRex_CreditCard ccAtivo = NordaRex_UserManager.getInstance().getDefaultUserCC();

                NordaRex_AcceptPaymentTypesUtil instance = NordaRex_AcceptPaymentTypesUtil.getInstance();
                if (NordaRex_Lib4all.getInstance().getButtonPreCall() != null &&
                        NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick() == false) {
                    return;
                }

                // Accepted types come from the default card's type: 1 allows CREDIT only, 2 allows
                // DEBIT only, and any other value allows both.
                ArrayList<PAYTYPE> tiposDePagamentoAceitos = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.DEBIT));

                if (ccAtivo.getCcType() == 1) {
                    tiposDePagamentoAceitos = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT));
                }

                if (ccAtivo.getCcType() == 2) {
                    tiposDePagamentoAceitos = new ArrayList<>(Arrays.asList(PAYTYPE.DEBIT));
                }

                // Copies the enabled pay types before retainAll so the shared list in
                // NordaRex_AcceptPaymentTypesUtil is not changed by the intersection.
                ArrayList<PAYTYPE> intersection = new ArrayList<>(instance.getPaytypes());
                intersection.retainAll(tiposDePagamentoAceitos);
                // An empty intersection with the enabled types blocks payment unless the card type
                // is 3. Example: enabled [DEBIT] and a type-1 card give accepted [CREDIT] and an
                // empty intersection; the enabled list lacks CREDIT and the type is not 3, so the
                // dialog shows and the method returns.
                if (intersection.size() == 0) {
                    if ((!instance.getPaytypes().contains(PAYTYPE.DEBIT) || !instance.getPaytypes().contains(PAYTYPE.CREDIT)) && ccAtivo.getCcType() != 3) {

                        new AlertDialog.Builder(context).setTitle("Erro ao fazer o pagamento")
                                .setMessage("Tipo de cartão ativo não é compatível com o tipo de pagamento a ser realizado.")
                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();

                        return;
                    }
                }

                // The default card's id is stored as the payment type id before
                // NordaRex_CheckGPSContinueActivity starts. NEW_TASK lets a non-Activity context
                // start it.
                NordaRex_Lib4all.getInstance().setPaymentTypeId(ccAtivo.getCreditCardId());
                Intent intentz = new Intent(context, NordaRex_CheckGPSContinueActivity.class);
                intentz.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentz);
            } else {
                if (NordaRex_Lib4all.getInstance().getButtonPreCall() != null &&
                        NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick() == false) {
                    return;
                }
                // No usable card: the card list opens with NEW_TASK and with login-only mode
                // turned off.
                Intent pickerList = new Intent(context, NordaRex_CreditCardListManager.class);
                pickerList.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                NordaRex_Lib4all.getInstance().setOnlyLogin(false);
                context.startActivity(pickerList);
            }
        }
    }

    /**
     * Follows the same decision flow as callLoginWithPayment(Context), but first replaces the
     * accepted payment types and brand ids with the caller's lists.
     */
    public static void callLoginWithPayment(Context context, ArrayList<PAYTYPE> paymentTypesAccepted, ArrayList<Integer> brands) {
        // Kept where the checks below and the purchase read the accepted types and brands, as the
        // component's setters keep them.
        NordaRex_AcceptPaymentTypesUtil.getInstance().setPaytypes(paymentTypesAccepted);
        NordaRex_AcceptPaymentTypesUtil.getInstance().setBrandId(brands);
        if (NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            //Usuário não logado

            if (NordaRex_Lib4all.getInstance().getButtonPreCall() != null &&
                    NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick() == false) {
                return;
            }
            try {
                NordaRex_Lib4all.setAddCCAndPay(true);
                // The wizard is opened with type 2 and the login-with-payment flag, after
                // add-card-and-pay mode is turned on and login-only mode is turned off.
                Intent intent = new Intent(context, NordaRex_WizardAccount.class)
                        .putExtra("type", 2)
                        .putExtra("extra_login_with_payment", true);
                setOnlyLogin(false);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // This overload checks that the card list is non-empty and that a default card
            // exists. Its logged-out path opens NordaRex_WizardAccount instead of onboarding.
            if (!NordaRex_UserManager.getInstance().getUserCardList().isEmpty() &&
                    NordaRex_UserManager.getInstance().getDefaultUserCC() != null) {
                //Usuário logado e com cartões
                NordaRex_CreditCard ccAtivo = NordaRex_UserManager.getInstance().getDefaultUserCC();

                NordaRex_AcceptPaymentTypesUtil instance = NordaRex_AcceptPaymentTypesUtil.getInstance();
                if (NordaRex_Lib4all.getInstance().getButtonPreCall() != null &&
                        NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick() == false) {
                    return;
                }

                // Same card-type mapping and the same intersection rule as the overload above,
                // applied to the types just stored from the caller.
                ArrayList<PAYTYPE> tiposDePagamentoAceitos = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.DEBIT));

                if (ccAtivo.getCcType() == 1) {
                    tiposDePagamentoAceitos = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT));
                }

                if (ccAtivo.getCcType() == 2) {
                    tiposDePagamentoAceitos = new ArrayList<>(Arrays.asList(PAYTYPE.DEBIT));
                }

                ArrayList<PAYTYPE> intersection = new ArrayList<>(instance.getPaytypes());
                intersection.retainAll(tiposDePagamentoAceitos);
                if (intersection.size() == 0) {
                    if ((!instance.getPaytypes().contains(PAYTYPE.DEBIT) || !instance.getPaytypes().contains(PAYTYPE.CREDIT)) && ccAtivo.getCcType() != 3) {

                        new AlertDialog.Builder(context).setTitle("Erro ao fazer o pagamento")
                                .setMessage("Tipo de cartão ativo não é compatível com o tipo de pagamento a ser realizado.")
                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();

                        return;
                    }
                }

                // Stores the default card's id and continues to NordaRex_CheckGPSContinueActivity
                // exactly as the other overload does.
                NordaRex_Lib4all.getInstance().setPaymentTypeId(ccAtivo.getCreditCardId());
                Intent intentz = new Intent(context, NordaRex_CheckGPSContinueActivity.class);
                intentz.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentz);
            } else {
                if (NordaRex_Lib4all.getInstance().getButtonPreCall() != null &&
                        NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick() == false) {
                    return;
                }
                // Fallback when the user has no cards or no default card: the card list opens with
                // NEW_TASK.
                Intent pickerList = new Intent(context, NordaRex_CreditCardListManager.class);
                pickerList.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                NordaRex_Lib4all.getInstance().setOnlyLogin(false);
                context.startActivity(pickerList);
            }
        }
    }

    @Deprecated
    public static void setPreDefinedFields(HashMap<String, String> fields) {
        // Kept under the deprecated name. It stores the map through the same setAddedFields call
        // as setCustomerData.
        NordaRex_Lib4all.setAddedFields(fields);
    }

    public static void setCustomerData(HashMap<String, String> fields) {
        NordaRex_Lib4all.setAddedFields(fields);
    }

    //adiciona endereço extra ao usuário
    public static void addAccountAddress(String street,
                                         String number,
                                         String complement,
                                         String neighborhood,
                                         String city,
                                         String state,
                                         String postalCode,
                                         String country,
                                         String label,
                                         String reference,
                                         NordaRex_AddUserAddressCallback callback) {
        // The parameters are reordered for the manager: label comes first, reference follows
        // neighborhood, and postalCode comes before state. Keep this mapping in step when either
        // signature changes.
        NordaRex_UserManager.getInstance().addAccountAddress(label,
                street,
                number,
                complement,
                neighborhood,
                reference,
                city,
                postalCode,
                state,
                country,
                callback);
    }

    //pega lista de endereços
    public static void getListOfUserAddress(NordaRex_ListAddressCallback callback) {
        // The result arrives only through the callback.
        NordaRex_UserManager.getInstance().getListOfUserAddress(callback);
    }

    //delete a certain address
    public static void deleteAccountAddress(String addressId, NordaRex_UserAddressCallback callback) {
        // addressId identifies the stored address. The outcome is reported through the callback.
        NordaRex_UserManager.getInstance().deleteAccountAddress(addressId, callback);
    }

    public static void setDefaultAddress(String addressId, NordaRex_UserAddressCallback callback) {
        // Same callback type as deleteAccountAddress.
        NordaRex_UserManager.getInstance().setDefaultAddress(addressId, callback);
    }

    public static void setPrepaidFabOptionsEnabled(Boolean balanceEnabled, Boolean tokenEnabled,
                                                   Boolean depositEnabled, Boolean paymentSlipEnabled,
                                                   Boolean transferEnabled) {
        // Deposit and payment slip exclude each other: both true throws a RuntimeException before
        // anything is stored. The Booleans are unboxed here, so a null depositEnabled, or a null
        // paymentSlipEnabled when deposit is true, throws NullPointerException.
        if (depositEnabled && paymentSlipEnabled) {
            throw new RuntimeException("Apenas umas dessas configurações pode estar habilitada 'deposit' ou 'paymentSlip'");
        }
        NordaRex_PrepaidConfiguration prepaidConfiguration = NordaRex_PrepaidConfiguration.getInstance();
        // tokenEnabled is passed before balanceEnabled, the reverse of this method's own parameter
        // order.
        prepaidConfiguration.setFabConfiguration(tokenEnabled, balanceEnabled,
                depositEnabled, paymentSlipEnabled, transferEnabled);
    }

    public static void openPrepaidScreen(NordaRex_PrepaidOption prepaidFabItem, Activity activity) {
        Intent intent = null;
        // Each option maps to one activity. Withdrawal reuses the prepaid account screen with
        // should_open_screen_extra set to withdrawal, and transfer is marked as opened from
        // another source.
        if (prepaidFabItem == NordaRex_PrepaidOption.PrepaidOptionBalance) {
            intent = new Intent(activity, NordaRex_PrepaidAccountActivity.class);
        } else if (prepaidFabItem == NordaRex_PrepaidOption.PrepaidOptionToken) {
            intent = new Intent(activity, NordaRex_TokenActivity.class);
        } else if (prepaidFabItem == NordaRex_PrepaidOption.PrepaidOptionTransfer) {
            intent = new Intent(activity, NordaRex_TransferActivity.class);
            intent.putExtra("isOpenByAnotherSource", true);
        } else if (prepaidFabItem == NordaRex_PrepaidOption.PrepaidOptionDeposit) {
            intent = new Intent(activity, NordaRex_Deposit_Activity.class);
        } else if (prepaidFabItem == NordaRex_PrepaidOption.PrepaidOptionPaymentSlip) {
            intent = new Intent(activity, NordaRex_CashInActivity.class);
        } else if (prepaidFabItem == NordaRex_PrepaidOption.PrepaidOptionWithdrawal) {
            intent = new Intent(activity, NordaRex_PrepaidAccountActivity.class);
            intent.putExtra("should_open_screen_extra", "withdrawal");
        }

        // A null or unmapped option leaves intent null and throws a RuntimeException before
        // anything starts.
        if (intent == null) {
            throw new RuntimeException("Invalid Prepaid Option.");
        }

        activity.startActivity(intent);
    }

    public static void validatePromocode(String paylyToken, final String promocodeText, final String merchantId, final int amount, final PromocodeValidationCallback callback) {
        // The subscriber is handed to NordaRex_TransactionManager. Both outcomes end in a single
        // callback.call.
        NordaRex_TransactionManager.getInstance().validateCoupon(paylyToken, promocodeText, merchantId, amount, new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                String message = "";
                // For HTTP errors, error.message in the body is preferred, then a top-level
                // errorMessage. Any other failure, or a body that fails to read or parse, leaves
                // the message empty. For example, a body whose errorMessage is expired yields the
                // message expired.
                if (e instanceof HttpException) try {
                    JSONObject errorResponse = new JSONObject(((HttpException) e).response().errorBody().string());
                    if (errorResponse.has("error")) {
                        message = errorResponse.getJSONObject("error").getString("message");
                    } else if (errorResponse.has("errorMessage")) {
                        message = errorResponse.getString("errorMessage");
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // A failure always reports claimed as false, with null amounts and a null coupon.
                callback.call(false, null, null, null, message);

            }

            @Override
            public void onNext(JsonObject jsonObject) {
                boolean $claimed = jsonObject.get("claimed").getAsBoolean();
                Integer $discountAmount = null;
                Integer $newAmount = null;
                JsonObject $coupon = null;
                String message = "";
                // Only a claimed coupon has discountAmount and newAmount read and a coupon object
                // built. Otherwise all three stay null and only the message differs.
                if ($claimed) {
                    $discountAmount = jsonObject.get("discountAmount").getAsInt();
                    $newAmount = jsonObject.get("newAmount").getAsInt();
                    $coupon = new JsonObject();
                    // The coupon object carries version 2, plus the program id, campaign and
                    // coupon UUIDs and the code copied from the response.
                    $coupon.addProperty("version", 2);
                    $coupon.addProperty("programId", jsonObject.get("programId").getAsInt());
                    $coupon.addProperty("campaignUUID", jsonObject.get("campaignUUID").getAsString());
                    $coupon.addProperty("couponUUID", jsonObject.get("couponUUID").getAsString());
                    $coupon.addProperty("code", jsonObject.get("code").getAsString());

                    message = "Código válido";
                } else {
                    message = "Código inválido";
                }

                // newAmount goes before discountAmount. With discountAmount 300 and newAmount
                // 1200, the callback receives true, 1200, 300, the coupon and the message.
                callback.call($claimed, $newAmount, $discountAmount, $coupon, message);
            }
        });
    }

    public static void callComponentButtonClick(Context context, String creditCardId, int
            cardType, PAYTYPE type) {
        // A null creditCardId opens the card list without NEW_TASK, so context must be an Activity
        // on that path.
        if (creditCardId != null) {

            // CHECKING_ACCOUNT skips the card-type check and stores the literal CHECKING_ACCOUNT
            // as the payment type id.
            if (type != PAYTYPE.CHECKING_ACCOUNT) {
                NordaRex_AcceptPaymentTypesUtil instance = NordaRex_AcceptPaymentTypesUtil.getInstance();
                ArrayList<PAYTYPE> tiposDePagamentoAceitos;

                // cardType maps the same way as in the default-card checks: 1 is credit only, 2 is
                // debit only, and anything else is both.
                switch (cardType) {
                    case 1:
                        tiposDePagamentoAceitos = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT));
                        break;
                    case 2:
                        tiposDePagamentoAceitos = new ArrayList<>(Arrays.asList(PAYTYPE.DEBIT));
                        break;
                    default:
                        tiposDePagamentoAceitos = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.DEBIT));
                        break;
                }

                ArrayList<PAYTYPE> intersection = new ArrayList<>(instance.getPaytypes());
                intersection.retainAll(tiposDePagamentoAceitos);
                if (intersection.size() == 0) {
                    // Same rule as in callLoginWithPayment: an empty intersection blocks payment
                    // with a dialog unless cardType is 3.
                    if ((!instance.getPaytypes().contains(PAYTYPE.DEBIT) || !instance.getPaytypes().contains(PAYTYPE.CREDIT)) && cardType != 3) {

                        new AlertDialog.Builder(context).setTitle("Erro ao fazer o pagamento")
                                .setMessage("Tipo de cartão ativo não é compatível com o tipo de pagamento a ser realizado.")
                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();

                        return;
                    }
                }

                NordaRex_Lib4all.getInstance().setPaymentTypeId(creditCardId);
            } else {
                NordaRex_Lib4all.getInstance().setPaymentTypeId("CHECKING_ACCOUNT");
            }

            // Both card and checking-account choices continue in
            // NordaRex_CheckGPSContinueActivity, started with NEW_TASK.
            Intent intentz = new Intent(context, NordaRex_CheckGPSContinueActivity.class);
            intentz.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentz);

        } else {
            Intent pickerList = new Intent(context, NordaRex_CreditCardListManager.class);
            // Login-only mode is turned off so the card list continues into payment.
            NordaRex_Lib4all.getInstance().setOnlyLogin(false);
            context.startActivity(pickerList);

        }
    }

    public static void setChatDepartament(String chatDepartament) {
        // showInAppHelpChat reads this back to choose the chat department, and null means no
        // department.
        NordaRex_Lib4all.getInstance().setChatDepartament(chatDepartament);
    }

    public static void setBalanceType(String balanceType) {
        // getBalance reads this and sends it with each balance request.
        NordaRex_Lib4all.getInstance().setBalanceType(balanceType);
    }

    public static void setBalanceTypeFriendlyName(String friendlyName) {
        NordaRex_Lib4all.getInstance().setBalanceTypeFriendlyName(friendlyName);
    }

    public static void setHelpEmail(String email) {
        NordaRex_Lib4all.getInstance().setHelpEmail(email);
    }

    public static void setPrepaidAccountIcon(int iconDrawableId) {
        NordaRex_Lib4all.getInstance().setPrepaidIconResourceId(iconDrawableId);
    }

    public static void setAppLogo(int iconDrawableId) {
        NordaRex_Lib4all.getInstance().setAppLogoResourceId(iconDrawableId);
    }

    public static void setThirdPartyLoginAppName(String thirdPartyLoginAppName) {
        NordaRex_Lib4all.getInstance().setThirdPartyLoginAppName(thirdPartyLoginAppName);
    }

    public static void setWizardAppName(String wizardAppName) {
        NordaRex_Lib4all.getInstance().setWizardAppName(wizardAppName);
    }

    public static void setEnableTransferWithCreditCard(Boolean enableTransferWithCreditCard) {
        NordaRex_Lib4all.getInstance().setEnableTransferWithCreditCard(enableTransferWithCreditCard);
    }

    public static void setCreditCardOcrEnabled(boolean creditCardOcrEnabled) {
        NordaRex_Lib4all.getInstance().setCreditCardOcrEnabled(creditCardOcrEnabled);
    }

    public static void setFirebaseAnalytics(FireBaseAnalytics firebaseAnalytics) {
        NordaRex_Lib4all.getInstance().setFirebaseAnalytics(firebaseAnalytics);
    }

    public static void setRegisterWithoutCardAddition(boolean enabled) {
        NordaRex_Lib4all.getInstance().setRegisterWithoutCardAddition(enabled);
    }

    public static String getBlobForTefPayment(String idTransaction, String amount){
        // Delegates to NordaRex_Lib4all, with the transaction id and amount both passed as
        // strings.
        return NordaRex_Lib4all.getInstance().getBlobForTefPayment(idTransaction, amount);
    }


    public static void setEnabledSocialLogin(boolean enabledSocialLogin) {
        NordaRex_Lib4all.getInstance().setEnabledSocialLogin(enabledSocialLogin);
    }

    public static void setEnableCheckingAccountSummary(Boolean enableCheckingAccountSummary) {
        NordaRex_Lib4all.getInstance().setEnableCheckingAccountSummary(enableCheckingAccountSummary);
    }

    public static void setEnabledSendBankSlipToEmailOption(boolean enabledSendBankSlipToEmailOption) {
        NordaRex_Lib4all.getInstance().setEnabledSendBankSlipToEmailOption(enabledSendBankSlipToEmailOption);
    }

    public static void openAddCardScreen(Activity context) {
        // Adding cards needs a logged-in session. Otherwise this throws a RuntimeException before
        // any screen opens.
        if (!isLogged()) {
            throw new RuntimeException("É necessário que o usuário esteja logado para adicionar cartões.");
        }

        // Wizard type 1 is the type this screen uses. The two extras turn off both the completion
        // callback and the continuation into payment.
        Intent intent = new Intent(context, NordaRex_WizardAccount.class).putExtra("type", 1);
        intent.putExtra("extra_call_callback", false);
        intent.putExtra("extra_login_with_payment", false);

        context.startActivity(intent);
    }

    public static void setAppWebsiteUrl(String url) {
        NordaRex_Lib4all.getInstance().setAppWebsiteUrl(url);
    }

    public static void setAppContactUrl(String url) {
        NordaRex_Lib4all.getInstance().setAppContactUrl(url);
    }

    public static void setPaylySession(String paylyToken, String duns){
        // The arguments are swapped for NordaRex_Lib4all: duns goes first, then paylyToken.
        NordaRex_Lib4all.getInstance().setPaylySession(duns, paylyToken);
    }
}
