/*
 * Serves as the process-wide entry point of a payment component. Most configuration (callbacks,
 * texts, colours, feature flags, accepted payment types) sits in static fields. A lazily created
 * singleton holds per-session values such as the initial e-mail, phone, PIN, saved location and a
 * map of prebuilt fragments. A purchase starts in startPurchase, which checks the active user's
 * CPF, full name and birth date and may open NordaRex_AdditionalDataActivity instead. Otherwise it
 * goes to doTransaction, which checks the active card's type and brand, may ask debit or credit or
 * a CVV, and ends in doPrepurchase calling the host's NordaRex_PurchaseCall. resetComponent swaps
 * in a new instance while keeping most statics.
 */
package nordarex.com.pay_lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.android.gms.location.LocationRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetChallengeFragment;
import nordarex.com.pay_lib.appToAppFlow.NordaRex_AppToAppCallback;
import nordarex.com.pay_lib.utils.NordaRex_AESUtil;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The shared instance reached through getInstance carries the per-session fields. Everything
 * declared static is shared and outlives resetComponent unless code here clears it, as flushData
 * does for CPF, full name and birth date.
 */
public class NordaRex_Lib4all {

    public static final int MY_PERMISSIONS_REQUEST_LOCATION_ADD_CC = 1;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 2;
    public static final int MY_PERMISSIONS_REQUEST_PHONE = 3;
    public static final int MY_PERMISSIONS_REQUEST_SMS = 4;
    /**
     * Sentinel meaning no colour set; getNordarexLoaderColor and isColorChanged compare against
     * it. Opaque white built by Color.rgb(255, 255, 255) is 0xFFFFFFFF, which is also -1, so white
     * reads as unset.
     */
    public final int defaultColor = -1;
    /**
     * Last fix from initLocationManager or doPrepurchase, and null until one arrives. It is an
     * instance field, so resetComponent drops it.
     */
    private Location savedLocation;
    private static NordaRex_LoginCallback nordaRexLoginCallback;
    private static NordaRex_AppToAppCallback nordaRexAppToAppCallback;
    private static NordaRex_PickCardCallback callback;
    private static NordaRex_PurchaseCall prePurchase;
    private static NordaRex_PushNotificationCall pushCall;
    private static String termsURL;
    private String initialEmail = "";
    private String initialPhone = "";
    private String initialPin;
    /**
     * Kept per instance, so each new instance starts at -1, and resetComponent copies it across by
     * hand. isHexaColor records which setter overload stored it.
     */
    private int nordarexComponentsColor = -1;
    /**
     * Static, yet the constructor writes -1 into it. Building a new instance therefore clears a
     * loader colour unless the caller saves and restores it, as resetComponent does.
     */
    private static int nordarexLoaderColor = -1;
    private boolean isHexaColor;
    private static RelativeLayout nordaRexComponent;
    private static NordaRex_OnChangePaymentTypeCallback changePaymentTypeCallback;
    private static NordaRex_Lib4all sharedInstance;
    /**
     * Filled by the constructor with a card list fragment under "list" and a challenge fragment
     * under "getChallengeFragment". releaseFragments empties it and nothing in this class refills
     * it on the same instance.
     */
    private WeakHashMap<String, Fragment> stringFragmentWeakHashMap;
    private static NordaRex_ScreenManager screenManager;
    private static Context componentContext;
    private static Action0 logoutCallback;
    private static NordaRex_PreCallButton buttonPreCall;
    private static String cpf;
    private static String fullName;
    private static String birthdate;
    private static HashMap<String, String> addedFields;
    private static String identifier;
    private static String chatDepartament;
    private static FireBaseAnalytics firebaseAnalytics;
    /**
     * Final and true, so isNeedsBirthdate and isNeedsFullName always return true and their
     * deprecated setters cannot change them.
     */
    private static final boolean needsBirthdate = true;
    private static final boolean needsFullName = true;
    /**
     * Static CPF requirement read through isNeedsCpf. Both startPurchase overloads declare a local
     * of the same name that shadows this field, so inside them only isNeedsCpf() reaches the
     * static value.
     */
    private static boolean needsCpf = false;
    private static boolean needsBioInfos = false;
    private static boolean needsUsername = false;
    private static boolean creditCardOcrEnabled = true;
    private static boolean socialLoginEnabled = true;
    private static boolean sendBankSlipToEmailOptionEnabled = true;
    private static boolean birthdateFraudRule;
    private static boolean cpfFraudRule;
    /**
     * Accepted types read by the credit-and-debit branch of doTransaction(Context, String); starts
     * as CREDIT only.
     */
    private static ArrayList<PAYTYPE> paymentType = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT));
    private static String applicationId;
    private static boolean addCCAndPay;
    private static boolean onlyLogin;
    private static String balanceType;
    private static String balanceTypeFriendlyName;
    private static boolean transferWithCreditCardEnabled;
    private static boolean registerWithoutCardAddition = false;
    private static boolean checkingAccountSummaryEnabled = true;
    private static String helpEmail;
    private static int appLogoResourceId = -1;
    private static String thirdPartyLoginAppName;
    private static String wizardAppName;
    private static String fontRegular;
    private static String fontBold;
    private static String appWebsiteUrl;
    private static String appContactUrl;

    private static String trackingId = "";

    public static Context getComponentContext() {
        return componentContext;
    }

    public static boolean isCpfFraudRule() {
        return cpfFraudRule;
    }

    public static void setCpfFraudRule(boolean cpfFraudRule) {
        NordaRex_Lib4all.cpfFraudRule = cpfFraudRule;
    }

    public static boolean isBirthdateFraudRule() {
        return birthdateFraudRule;
    }

    public static void setBirthdateFraudRule(boolean birthdateFraudRule) {
        NordaRex_Lib4all.birthdateFraudRule = birthdateFraudRule;
    }

    public static void setComponentContext(Context componentContext) {
        NordaRex_Lib4all.componentContext = componentContext;
    }

    private static NordaRex_UpdatePushNotificationCall updatePushNotification;

    /**
     * Private, so instances come only from getInstance or resetComponent. Each static default
     * below is applied only while the field is still null, so values set through static setters
     * before the first instance are kept. The loader colour, by contrast, is forced back to -1 on
     * every construction.
     */
    private NordaRex_Lib4all() {
        nordarexLoaderColor = -1;
        if (termsURL == null) {
            termsURL = "http://paylib.example/termosdeuso";
        }
        if (balanceType == null) {
            balanceType = "4all";
        }
        if (balanceTypeFriendlyName == null) {
            balanceTypeFriendlyName = "4all";
        }
        if (thirdPartyLoginAppName == null) {
            thirdPartyLoginAppName = "4all";
        }

        if (wizardAppName == null) {
            wizardAppName = "4all";
        }

        if (helpEmail == null) {
            helpEmail = "ajuda@paylib.example";
        }

        // Reloads the shared static active card from the user's default card on every
        // construction. This replaces any card picked through setActiveCC when resetComponent
        // builds a new instance.
        activeCC = NordaRex_UserManager.getInstance().getDefaultUserCC();
        stringFragmentWeakHashMap = new WeakHashMap<>();
        stringFragmentWeakHashMap.put("list", new NordaRex_CreditCardListFragment());
        stringFragmentWeakHashMap.put("getChallengeFragment", new NordaRex_GetChallengeFragment());
    }

    public static String getChatDepartament() {
        return chatDepartament;
    }

    public static String getFontRegular() {
        // A custom name is prefixed with "fonts/": setFontRegular("A.ttf") yields "fonts/A.ttf".
        // An unset name falls back to the bundled regular face.
        return fontRegular != null ? "fonts/" + fontRegular : "fonts/Dosis-Regular_4all.ttf";
    }

    public static void setFontRegular(String fontRegular) {
        NordaRex_Lib4all.fontRegular = fontRegular;
    }

    public static String getFontBold() {
        return fontBold != null ? "fonts/" + fontBold : "fonts/Dosis-Bold_4all.ttf";
    }

    public static void setFontBold(String fontBold) {
        NordaRex_Lib4all.fontBold = fontBold;
    }

    /**
     * Created on first call and reused afterwards. resetComponent swaps in a fresh object, so a
     * reference kept from before a reset points at a discarded instance.
     */
    public static NordaRex_Lib4all getInstance() {
        if (NordaRex_Lib4all.sharedInstance == null) {
            NordaRex_Lib4all.sharedInstance = new NordaRex_Lib4all();
        }
        return NordaRex_Lib4all.sharedInstance;
    }

    /**
     * Instance method writing a static field; onResumeComponent replaces whatever is set here with
     * a new screen manager.
     */
    public void setScreenManager(NordaRex_ScreenManager manager) {
        NordaRex_Lib4all.screenManager = manager;
    }

    public void setAnalyticsTrackingId(String trackingId) {
        NordaRex_Lib4all.trackingId = trackingId;
    }

    public String getAnalyticsTrackingId() {
        return NordaRex_Lib4all.trackingId;
    }

    /**
     * Subscribes to low-power location updates requested every 100 ms. Each fix overwrites
     * savedLocation, and errors are only printed.
     */
    public void initLocationManager(Context activity) {
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                .setInterval(100);

        ReactiveLocationProvider locationProvider = new ReactiveLocationProvider(activity);
        locationProvider.getUpdatedLocation(locationRequest)
                .subscribe(new Action1<Location>() {
                    @Override
                    public void call(Location location) {
                        NordaRex_Lib4all.this.savedLocation = location;
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    public void setLoginCallback(NordaRex_LoginCallback callback) {
        NordaRex_Lib4all.nordaRexLoginCallback = callback;
    }

    public void setAppToAppCallback(NordaRex_AppToAppCallback callback) {
        NordaRex_Lib4all.nordaRexAppToAppCallback = callback;
    }

    public NordaRex_LoginCallback getLoginCallback() {
        return nordaRexLoginCallback;
    }

    public NordaRex_AppToAppCallback getAppToAppCallback() {
        return nordaRexAppToAppCallback;
    }

    public Location getSavedLocation() {
        return savedLocation;
    }

    /**
     * Registers the layout that the purchase flow later casts to NordaRex_NordaRexComponent,
     * together with its context. This overload clears any change-payment-type callback left by the
     * three-argument overload.
     */
    public void setNordaRexComponent(RelativeLayout layout, Context activity) {
        NordaRex_Lib4all.sharedInstance = getInstance();
        NordaRex_Lib4all.nordaRexComponent = layout;
        NordaRex_Lib4all.changePaymentTypeCallback = null;
        NordaRex_Lib4all.componentContext = activity;
    }

    public void setNordaRexComponent(RelativeLayout layout, Context activity, NordaRex_OnChangePaymentTypeCallback callback) {
        NordaRex_Lib4all.sharedInstance = getInstance();
        NordaRex_Lib4all.nordaRexComponent = layout;
        NordaRex_Lib4all.changePaymentTypeCallback = callback;
        NordaRex_Lib4all.componentContext = activity;
    }

    public NordaRex_OnChangePaymentTypeCallback getChangePaymentTypeCallback() {
        return NordaRex_Lib4all.changePaymentTypeCallback;
    }

    public static RelativeLayout getNordaRexComponent() {
        return NordaRex_Lib4all.nordaRexComponent;
    }

    /**
     * The registered layout must be a NordaRex_NordaRexComponent, or the cast throws. With none
     * registered this does nothing.
     */
    public void refreshComponent() {

        if (NordaRex_Lib4all.nordaRexComponent == null) return;

        NordaRex_NordaRexComponent component = (NordaRex_NordaRexComponent) nordaRexComponent;
        component.initiateObject();
    }

    private static String paymentTypeId;

    /**
     * doTransaction compares this value against "CHECKING_ACCOUNT", and doPrepurchase sends it to
     * the purchase call. doTransaction replaces it with the active card's id before a card
     * payment. It must be non-null before doTransaction runs, since equalsIgnoreCase is called on
     * it.
     */
    public void setPaymentTypeId(String paymentTypeId) {
        NordaRex_Lib4all.paymentTypeId = paymentTypeId;
    }

    public String getPaymentTypeId() {
        return paymentTypeId;
    }

    /**
     * Returns null after releaseFragments until a new instance is built.
     */
    public NordaRex_GetChallengeFragment getWizardChallengeFragment() {
        return (NordaRex_GetChallengeFragment)
                stringFragmentWeakHashMap.get("getChallengeFragment");
    }

    public void setPrePurchase(NordaRex_PurchaseCall call) {
        NordaRex_Lib4all.prePurchase = call;
    }

    public NordaRex_PurchaseCall getPrePurchase() {
        return prePurchase;
    }

    /**
     * Decides whether the user profile must be completed before paying. The locals shadow the
     * static flags of the same names. The static settings are read only through isNeedsCpf and
     * isNeedsBirthdate, and isNeedsBirthdate always returns true.
     */
    public void startPurchase(Context context, String cvv) {

        boolean needsCpf = false;
        boolean needsFullName = false;
        boolean needsBirthdate = false;


        boolean askCpf = false;
        boolean askFullName = false;
        boolean askBirthdate = false;


        // Requires an active user. The default card may be null and is handled below.
        NordaRex_CreditCard activeCreditCard = NordaRex_UserPersistence.getInstance().getActiveUser().getDefaultCC();


        // CPF rule by card. If the first shared-details entry is a provider, a CPF is needed only
        // when it is null. If the first entry is not a provider, none is needed. A card with no
        // shared details needs one when the CPF is null or blank. With no card at all, one is
        // needed when it is null.
        if(activeCreditCard != null)
        {

            List<NordaRex_CreditCardSharedDetails> creditCardSharedDetails = activeCreditCard.getSharedDetails();

            if(creditCardSharedDetails != null && !creditCardSharedDetails.isEmpty() ){

                if (creditCardSharedDetails.get(0).isProvider()) {

                    if(NordaRex_UserPersistence.getInstance().getActiveUser().getUserCPF() == null){
                        needsCpf = true;
                    }
                }
            }
            else {
                if(NordaRex_UserPersistence.getInstance().getActiveUser().getUserCPF() == null || NordaRex_UserPersistence.getInstance().getActiveUser().getUserCPF().trim().length() == 0){
                    needsCpf = true;
                }
            }
        }else {

            if(NordaRex_UserPersistence.getInstance().getActiveUser().getUserCPF() == null)
                needsCpf = true;
        }
        if (NordaRex_UserPersistence.getInstance().getActiveUser().getFullName() == null)
        {
            needsFullName = true;
        }

        if (NordaRex_UserPersistence.getInstance().getActiveUser().getUserBirthDate() == null)
        {
            needsBirthdate = true;
        }

        // Worked case: CPF null, name and birth date present, cpfFraudRule false and
        // setNeedsCpf(false). needsCpf is true but the CPF clause is false, so the flow goes
        // straight to doTransaction. With cpfFraudRule true, the activity opens with user_cpf true
        // and the other two extras false. A missing full name alone always opens it.
        if (needsFullName || (needsCpf && (cpfFraudRule || isNeedsCpf())) || (needsBirthdate && (birthdateFraudRule || isNeedsBirthdate())) ){

            askCpf = needsCpf && (cpfFraudRule || isNeedsCpf());

            askFullName = needsFullName;

            askBirthdate = needsBirthdate && (birthdateFraudRule || isNeedsBirthdate());

            // One boolean extra per field tells the activity which inputs to request. This method
            // ends after starting it.
            Intent i =new Intent (context, NordaRex_AdditionalDataActivity.class);
            i.putExtra("user_cpf", askCpf);
            i.putExtra("user_fullName", askFullName);
            i.putExtra("user_birthdate", askBirthdate);
            context.startActivity(i);
        }
        else
        {
            doTransaction(context, cvv);
        }
    }

    /**
     * Validates the active card against the accepted payment types and brands, then either asks
     * the user or calls doPrepurchase. Returns at once when no NordaRex_PurchaseCall is
     * registered. A non-null cvv argument only skips the CVV prompt: every doPrepurchase call made
     * directly here passes null as the CVV.
     */
    public void doTransaction(final Context context, String cvv) {
        if (prePurchase == null) return;

        // A checking-account payment bypasses every card check below.
        if (paymentTypeId.equalsIgnoreCase("CHECKING_ACCOUNT")) {
            doPrepurchase(context, PAYTYPE.CHECKING_ACCOUNT, null);
        } else {
            // Needs a non-null active card, since getCcType is called on it right away.
            // getActiveCC already falls back to the default card.
            NordaRex_CreditCard activeCC = getActiveCC();
            ArrayList<PAYTYPE> payTypes = NordaRex_AcceptPaymentTypesUtil.getInstance().getPaytypes();
            ArrayList<Integer> brandIds = NordaRex_AcceptPaymentTypesUtil.getInstance().getBrandIds();
            ArrayList<PAYTYPE> paytypeList = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.DEBIT));

            // Card types: 1 credit, 2 debit, 3 credit and debit, 4 meal voucher, 5 food voucher
            if (activeCC.getCcType() == 1) {
                paytypeList = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT));
            } else if (activeCC.getCcType() == 2) {
                paytypeList = new ArrayList<>(Arrays.asList(PAYTYPE.DEBIT));
            }else if (activeCC.getCcType() == 4) {
                paytypeList = new ArrayList<>(Arrays.asList(PAYTYPE.PAT_REFEICAO));
            } else if (activeCC.getCcType() == 5) {
                paytypeList = new ArrayList<>(Arrays.asList(PAYTYPE.PAT_ALIMENTACAO));
            }

            // Intersects the accepted types with what the card supports. Example: accepted
            // [CREDIT] and a type 2 card give [DEBIT]; the intersection is empty and DEBIT is not
            // accepted, so the error dialog shows. Accepted [CREDIT, DEBIT] with a type 4 card
            // also intersects to empty, but both types are accepted, so this check passes.
            ArrayList<PAYTYPE> fields = new ArrayList<>(payTypes);
            fields.retainAll(paytypeList);

            if (fields.size() == 0 && (!payTypes.contains(PAYTYPE.DEBIT) || !payTypes.contains(PAYTYPE.CREDIT)) && activeCC.getCcType() != 3)
            {
                ((NordaRex_NordaRexComponent) nordaRexComponent).unlockButton();
                new AlertDialog.Builder(context)
                        .setTitle("Erro ao fazer o pagamento")
                        .setMessage("Tipo de cartão ativo não é compatível com o tipo de pagamento a ser realizado.")
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(R.drawable.nordarex_logo_4all)
                        .show();
                return;
            }

            // The brand id is compared as an int so it can equal the Integer entries of brandIds.
            if (!brandIds.contains((int) activeCC.getBrandId())){
                new AlertDialog.Builder(context)
                        .setTitle("Erro ao fazer o pagamento")
                        .setMessage("Marca do cartão ativo não é aceito por este aplicativo.")
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(R.drawable.nordarex_logo_4all)
                        .show();
                return;
            }

            // Same type-to-list mapping as above. Its first entry is what doPrepurchase receives.
            // For any type other than 1, 2, 4 or 5 that entry is CREDIT, unless the type 3 branch
            // below replaces the list.
            ArrayList<PAYTYPE> sendPaytype = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.DEBIT));

            if (activeCC.getCcType() == 1) {
                sendPaytype = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT));
            }
            else if (activeCC.getCcType() == 2) {
                sendPaytype = new ArrayList<>(Arrays.asList(PAYTYPE.DEBIT));
            }
            else if (activeCC.getCcType() == 4) {
                sendPaytype = new ArrayList<>(Arrays.asList(PAYTYPE.PAT_REFEICAO));
            }
            else if (activeCC.getCcType() == 5) {
                sendPaytype = new ArrayList<>(Arrays.asList(PAYTYPE.PAT_ALIMENTACAO));
            }

            // From here on, paymentTypeId holds the card id, which doPrepurchase sends as the
            // payment type id.
            getInstance().setPaymentTypeId(activeCC.getCreditCardId());

            // Only a type 3 card with both CREDIT and DEBIT in the static paymentType list gets
            // the choice dialog. Either choice calls doPrepurchase directly, with no CVV prompt.
            if (activeCC.getCcType() == 3 && NordaRex_Lib4all.paymentType.contains(PAYTYPE.CREDIT) && NordaRex_Lib4all.paymentType.contains(PAYTYPE.DEBIT)) {
                ((NordaRex_NordaRexComponent) nordaRexComponent).unlockButton();
                new AlertDialog.Builder(context)
                        .setTitle("Pagamento " + getInstance().getBalanceTypeFriendlyName())
                        .setMessage("Você gostaria de pagar via débito ou crédito?")
                        .setPositiveButton("Débito", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                doPrepurchase(componentContext, PAYTYPE.DEBIT, null);
                            }
                        })
                        .setNegativeButton("Crédito", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                doPrepurchase(context, PAYTYPE.CREDIT, null);
                            }
                        })
                        .setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(R.drawable.nordarex_logo_4all)
                        .show();
            }

            else if (activeCC.getCcType() == 3) {
                // If neither check matches, the list stays [CREDIT, DEBIT] and CREDIT is sent.
                // Both cannot match here, because that case took the dialog branch above.
                if (NordaRex_Lib4all.paymentType.contains(PAYTYPE.CREDIT)) {
                    sendPaytype = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT));
                }
                if (NordaRex_Lib4all.paymentType.contains(PAYTYPE.DEBIT)) {
                    sendPaytype = new ArrayList<>(Arrays.asList(PAYTYPE.DEBIT));
                }

                if (activeCC.isAskCvv() && cvv == null) {
                    showAlertAskCvv("Pagamento", "Informe o código de segurança (CVV) localizado na parte de trás do seu cartão", context, sendPaytype.get(0));
                } else {
                    doPrepurchase(context, sendPaytype.get(0), null);
                }
            } else {
                if (activeCC.isAskCvv() && cvv == null) {
                    showAlertAskCvv("Pagamento", "Informe o código de segurança (CVV) localizado na parte de trás do seu cartão", context, sendPaytype.get(0));
                } else {
                    doPrepurchase(context, sendPaytype.get(0), null);
                }
            }
        }
    }

    /**
     * Same profile check as startPurchase(Context, String), with two differences. It reads the
     * active user's default card directly, so that card must exist. A blank CPF also counts as
     * present, because only null is tested.
     */
    public void startPurchase(Context context, NordaRex_AcceptedCards acceptedCards, int paymentType, String cvv){

        boolean needsCpf = false;
        boolean needsFullName = false;
        boolean needsBirthdate = false;


        boolean askCpf = false;
        boolean askFullName = false;
        boolean askBirthdate = false;

        List<NordaRex_CreditCardSharedDetails> creditCardSharedDetails = NordaRex_UserPersistence.getInstance().getActiveUser().getDefaultCC().getSharedDetails();

        if(creditCardSharedDetails != null && !creditCardSharedDetails.isEmpty()  ){

            if (creditCardSharedDetails.get(0).isProvider()) {

                if(NordaRex_UserPersistence.getInstance().getActiveUser().getUserCPF() == null){
                    needsCpf = true;
                }
            }
        }
        else {
            if(NordaRex_UserPersistence.getInstance().getActiveUser().getUserCPF() == null){
                needsCpf = true;
            }
        }


        if (NordaRex_UserPersistence.getInstance().getActiveUser().getFullName() == null)
        {
            needsFullName = true;
        }

        if (NordaRex_UserPersistence.getInstance().getActiveUser().getUserBirthDate() == null)
        {
            needsBirthdate = true;
        }

        if (needsFullName || (needsCpf && (cpfFraudRule || isNeedsCpf())) || (needsBirthdate && (birthdateFraudRule || isNeedsBirthdate())) ){

            askCpf = needsCpf && (cpfFraudRule || isNeedsCpf());

            askFullName = needsFullName;

            askBirthdate = needsBirthdate && (birthdateFraudRule || isNeedsBirthdate());

            Intent i =new Intent (context, NordaRex_AdditionalDataActivity.class);
            i.putExtra("user_cpf", askCpf);
            i.putExtra("user_fullName", askFullName);
            i.putExtra("user_birthdate", askBirthdate);
            context.startActivity(i);
        }
        else
        {
            doTransaction(context, acceptedCards, paymentType, cvv);
        }
    }

    /**
     * Variant that takes the requested payment type as an int and checks brands through
     * NordaRex_AcceptPaymentTypesUtil.listContainsBrandId instead of a raw id list. Like the other
     * overload, it returns when no purchase call is registered and needs paymentTypeId set.
     */
    public void doTransaction(final Context context, NordaRex_AcceptedCards acceptedCards, int paymentType, String cvv) {
        if (prePurchase == null) return;

        if (paymentTypeId.equalsIgnoreCase("CHECKING_ACCOUNT")) {
            doPrepurchase(context, PAYTYPE.CHECKING_ACCOUNT, null);

        } else {

            NordaRex_CreditCard activeCC = getActiveCC();
            NordaRex_AcceptPaymentTypesUtil paytypesUtil = NordaRex_AcceptPaymentTypesUtil.getInstance();
            ArrayList<PAYTYPE> paytypeList = new ArrayList<PAYTYPE>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.DEBIT));

            if (activeCC.getCcType() == 1) {
                paytypeList = new ArrayList<PAYTYPE>(Arrays.asList(PAYTYPE.CREDIT));
            } else if (activeCC.getCcType() == 2) {
                paytypeList = new ArrayList<PAYTYPE>(Arrays.asList(PAYTYPE.DEBIT));
            }else if (activeCC.getCcType() == 4) {
                paytypeList = new ArrayList<PAYTYPE>(Arrays.asList(PAYTYPE.PAT_REFEICAO));
            } else if (activeCC.getCcType() == 5) {
                paytypeList = new ArrayList<PAYTYPE>(Arrays.asList(PAYTYPE.PAT_ALIMENTACAO));
            }

            // Accepted types intersected with what the card supports. The rejection rule matches
            // the one in the other doTransaction.
            ArrayList<PAYTYPE> fields = new ArrayList<>(paytypesUtil.getPaytypes());
            fields.retainAll(paytypeList);

            if (fields.size() == 0 && (!paytypesUtil.getPaytypes().contains(PAYTYPE.DEBIT) || !paytypesUtil.getPaytypes().contains(PAYTYPE.CREDIT)) && activeCC.getCcType() != 3)
            {
                ((NordaRex_NordaRexComponent) nordaRexComponent).unlockButton();
                new AlertDialog.Builder(context)
                        .setTitle("Erro ao fazer o pagamento")
                        .setMessage("Tipo de cartão ativo não é compatível com o tipo de pagamento a ser realizado.")
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(R.drawable.nordarex_logo_4all)
                        .show();
                return;
            }

            if (!paytypesUtil.listContainsBrandId(activeCC.getBrandId())){
                new AlertDialog.Builder(context)
                        .setTitle("Erro ao fazer o pagamento")
                        .setMessage("Marca do cartão ativo não é aceito para esta transação.")
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(R.drawable.nordarex_logo_4all)
                        .show();
                return;
            }

            // The first entry of this list is what doPrepurchase receives outside the choice
            // dialog.
            ArrayList<PAYTYPE> payTypeArray = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.DEBIT));

            if (activeCC.getCcType() == 2) {
                payTypeArray = new ArrayList<>(Arrays.asList(PAYTYPE.DEBIT));
            }

            if (activeCC.getCcType() == 1) {
                payTypeArray = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT));
            }

            // With a type 3 card, a requested paymentType of 3 shows the debit-or-credit choice.
            // Unlike the other overload, the static paymentType list is not consulted for this.
            if (activeCC.getCcType() == 3 && paymentType == 3) {
                ((NordaRex_NordaRexComponent) nordaRexComponent).unlockButton();
                getInstance().setPaymentTypeId(activeCC.getCreditCardId());
                new AlertDialog.Builder(context)
                        .setTitle("Pagamento " + getInstance().getBalanceTypeFriendlyName())
                        .setMessage("Você gostaria de pagar via débito ou crédito?")
                        .setPositiveButton("Débito", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                doPrepurchase(componentContext, PAYTYPE.DEBIT, null);
                            }
                        })
                        .setNegativeButton("Crédito", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                doPrepurchase(context, PAYTYPE.CREDIT, null);
                            }
                        })
                        .setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(R.drawable.nordarex_logo_4all)
                        .show();
            } else if (activeCC.getCcType() == 3){
                if(paymentType == 1){
                    payTypeArray = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT));
                }if(paymentType == 2){
                    payTypeArray = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT));
                }

                // A non-null cvv only skips the prompt; doPrepurchase gets null here too.
                if(activeCC.isAskCvv() && cvv == null){
                    showAlertAskCvv("Pagamento", "Informe o código de segurança (CVV) localizado na parte de trás do seu cartão", context, payTypeArray.get(0));
                } else {
                    doPrepurchase(context, payTypeArray.get(0), null);
                }
            } else {
                if(activeCC.isAskCvv() && cvv == null){
                    showAlertAskCvv("Pagamento", "Informe o código de segurança (CVV) localizado na parte de trás do seu cartão", context, payTypeArray.get(0));
                } else {
                    doPrepurchase(context, payTypeArray.get(0), null);
                }
            }
        }
    }

    /**
     * Prompts for the CVV and, on a non-empty entry, calls doPrepurchase with it for the given
     * payment type. Cancel only closes the dialog.
     */
    public void showAlertAskCvv(String title, String message,
                                final Context context, final PAYTYPE paytype){
        // One-element array so the anonymous listener can write the value, since a captured local
        // must be effectively final.
        final String[] cvvString = {null};

        final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(context);
        alert.setTitle(title);

        alert.setMessage(message);
        final TextInputLayout textInputLayout = new TextInputLayout(context);
        final EditText input = new EditText(new ContextThemeWrapper(context, R.style.Textview_LoginFlux_LineBottom));
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setPaddingRelative(40, 40, 40, 40);

        textInputLayout.addView(input);
        alert.setView(textInputLayout);

        alert.setIcon(R.drawable.nordarex_logo_4all);

        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        // The positive button gets its own click listener below so the dialog stays open on empty input
        alert.setPositiveButton("Pagar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        // getButton returns the buttons only after show(), so the positive listener and both text
        // colours are set after this point.
        final android.support.v7.app.AlertDialog alertDialog = alert.create();
        alertDialog.show();

        android.widget.Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textInputLayout.setErrorEnabled(false);
                cvvString[0] = input.getText().toString().trim();

                // The input is trimmed before the test. "  " counts as empty and shows the error,
                // while "123" goes to doPrepurchase and the dialog closes. Input is numeric only,
                // and its length is not checked.
                if(!cvvString[0].isEmpty()){
                    doPrepurchase(context, paytype, cvvString[0]);
                    alertDialog.dismiss();
                } else {
                    textInputLayout.setError("CVV obrigatório");
                    textInputLayout.setErrorEnabled(true);
                }
            }
        });

        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.nordaRexPrimaryColor));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.nordaRexPrimaryColor));
    }

    /**
     * Starts two independent things. One is a single location fix, which is stored and then
     * reported through sendGeoLocation with results only logged. The other is the purchase itself:
     * prePurchase.call runs at once on the calling thread while the Observable is built, so it
     * never waits for the fix. Callers in this class reach it only after checking that prePurchase
     * is set.
     */
    private void doPrepurchase(final Context context, final PAYTYPE paytype, final String cvv) {
        final LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_LOW_POWER).
                setInterval(200)
                .setNumUpdates(1);

        final ReactiveLocationProvider locationProvider = new ReactiveLocationProvider(context);
        locationProvider.getUpdatedLocation(locationRequest)
                .subscribe(new Action1<Location>() {
                    @Override
                    public void call(Location location) {
                        NordaRex_Lib4all.this.savedLocation = location;

                        final NordaRex_UserManager userManager = NordaRex_UserManager.getInstance();

                        userManager.sendGeoLocation(context, new Action1<Response<Void>>() {
                            @Override
                            public void call(Response<Void> voidResponse) {
                                Log.v("Teste", "Resposta Action 1: " + voidResponse.toString());
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Log.v("Teste", "Resposta Throwable: " + throwable.toString());
                            }
                        });


                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });

        // The purchase call receives the session token, the current paymentTypeId, the stored
        // e-mail and phone, the payment type and the CVV. The Observable only carries its result.
        // subscribe() triggers doOnTerminate, which unlocks the component's button on the main
        // thread when a component is registered.
        Observable.just(prePurchase.call(NordaRex_SessionToken.getSessionToken(), paymentTypeId, NordaRex_UserPersistence.getInstance().getUserEmail(), NordaRex_UserPersistence.getInstance().getUserPhone(), paytype, cvv))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        if (nordaRexComponent != null) {
                            NordaRex_NordaRexComponent component = (NordaRex_NordaRexComponent) nordaRexComponent;
                            component.unlockButton();
                        }
                    }
                })
                .subscribe();
    }

    /**
     * The new instance drops every instance field (initial e-mail, phone, PIN, fragment map,
     * saved location) but the components colour, while static settings survive. The constructor
     * sets the static loader colour to -1, so it is saved before and written back after.
     */
    public void resetComponent() {

        final int color = nordarexComponentsColor;
        final int loaderColor = nordarexLoaderColor;
        NordaRex_Lib4all.sharedInstance = new NordaRex_Lib4all();
        NordaRex_Lib4all.sharedInstance.nordarexComponentsColor = color;
        NordaRex_Lib4all.sharedInstance.isHexaColor = isHexaColor;
        NordaRex_Lib4all.nordarexLoaderColor = loaderColor;
        // Drops the user manager's temporary token along with the instance.
        NordaRex_UserManager.getInstance().setTempToken(null);

        // Clears the static CPF, full name and birth date.
        flushData();
    }

    /**
     * Closes the current screen manager first, then resets. The static screenManager reference
     * itself is kept until onResumeComponent replaces it.
     */
    public void finish() {
        if (screenManager != null) {
            screenManager.finish();
        }
        resetComponent();
    }

    /**
     * Cached card shared by getActiveCC and setActiveCC. Every constructor run reloads it from the
     * default card.
     */
    private static NordaRex_CreditCard activeCC = null;

    /**
     * Falls back to the user manager's default card only when the cache is null. It stays null
     * when there is no default card.
     */
    public static NordaRex_CreditCard getActiveCC() {
        if (activeCC == null) {
            activeCC = NordaRex_UserManager.getInstance().getDefaultUserCC();
        }
        return NordaRex_Lib4all.activeCC;
    }

    public static void setActiveCC(NordaRex_CreditCard activeCC) {
        NordaRex_Lib4all.activeCC = activeCC;
    }

    public void setDefaultCreditCard(NordaRex_CreditCard card, Action0 callback, Action1<Throwable> error) {
        NordaRex_UserManager.getInstance().setDefaultCC(card, callback, error);
    }

    /**
     * Refreshes the component on resume. A "noToken" session resets first, and a new screen
     * manager replaces the old one on every call. With a registered component, its active card and
     * data are refreshed. The instance is then reset again at the end, so instance fields such as
     * the initial e-mail do not survive a resume.
     */
    public void onResumeComponent() {


        if (NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            resetComponent();
        }

        NordaRex_Lib4all.screenManager = new NordaRex_ScreenManager();
        if (nordaRexComponent == null) return;

        NordaRex_NordaRexComponent component = (NordaRex_NordaRexComponent) nordaRexComponent;

        // The component's payment-type selection is read before the refresh calls and written back
        // after them, so it is the same after the refresh as before.
        ArrayList<PAYTYPE> value = component.paytypeValue;
        component.setActiveCard(getActiveCC());
        component.initiateObject();
        component.updateUserData();
        component.updatePrepaidBalance();
        component.setPaytypeValue(value);

        resetComponent();
    }

    /**
     * A missing component or one of another type throws inside the try and is only printed.
     */
    public void enableChangeCC(boolean enableChangeCC) {
        try {
            NordaRex_NordaRexComponent component = (NordaRex_NordaRexComponent) nordaRexComponent;
            component.enableCCButton(enableChangeCC);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public void setOnlyLogin(boolean onlyLogin) {
        NordaRex_Lib4all.onlyLogin = onlyLogin;
    }

    public boolean isOnlyLogin() {
        return onlyLogin;
    }

    /**
     * Afterwards getWizardChallengeFragment returns null.
     */
    public void releaseFragments() {
        stringFragmentWeakHashMap.clear();
    }

    /**
     * Walks the tree depth-first, detaching each background drawable's callback so it no longer
     * refers back to its view, then empties each group. Children are removed only after the loop,
     * since removing them inside it would shift the indices being read.
     */
    public static void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * A null screen manager throws inside the try and is only printed, so this does nothing before
     * a screen manager is set.
     */
    public void showLoad(boolean show) {
        try {
            if (show) {
                screenManager.startLoad();
            } else screenManager.stopLoad();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the dialog on the screen manager, which serves as its Context. Back presses and
     * outside touches cannot dismiss it, so it closes only through its buttons. The No button
     * appears only when a negative listener is given. Each shown dialog is handed to the screen
     * manager.
     */
    public void showDialog(String title, String message, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        if (screenManager == null) return;
        try {
            if (negative != null) {
                android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(screenManager)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, positive)
                        .setNegativeButton(android.R.string.no, negative)
                        .setIcon(R.drawable.nordarex_logo_4all)
                        .create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
                screenManager.addDialog(dialog);
            } else {
                android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(screenManager)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, positive)
                        .setIcon(R.drawable.nordarex_logo_4all)
                        .create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
                screenManager.addDialog(dialog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public String getApplicationId() {
        return NordaRex_AppId.getInstance().getId();
    }

    /**
     * Accepts only three underscore-separated parts with "Android" first, in any case.
     * "Android_Shop_1.0" passes. "Android_My_Shop_1.0" splits into four parts and "iOS_Shop_1.0"
     * has the wrong prefix, so both throw a RuntimeException. A null argument throws on split.
     */
    public void setApplicationId(String applicationId) throws Exception {

        String[] appStringArray = applicationId.split("_");


        if (appStringArray.length != 3 || !appStringArray[0].equalsIgnoreCase("Android")) {
            throw new RuntimeException("ApplicationId Inválido. Formato correto: (Android_AppName_AppVersion)");
        }
        NordaRex_AppId.getInstance().setId(applicationId);
    }

    public String getInitialEmail() {
        return initialEmail;
    }

    public void setInitialEmail(String initialEmail) {
        this.initialEmail = initialEmail;
    }

    public String getInitialPhone() {
        return initialPhone;
    }

    public void setInitialPhone(String initialPhone) {
        this.initialPhone = initialPhone;
    }

    public static NordaRex_ScreenManager getScreenManager() {
        return screenManager;
    }

    public void setCallback(NordaRex_PickCardCallback _callback){
        NordaRex_Lib4all.callback = _callback;
    }

    public NordaRex_PickCardCallback getCallback(){
        return NordaRex_Lib4all.callback;
    }

    public NordaRex_PreCallButton getButtonPreCall() {
        return buttonPreCall;
    }

    public void setButtonPreCall(NordaRex_PreCallButton buttonPreCall) {
        NordaRex_Lib4all.buttonPreCall = buttonPreCall;
    }

    public void setPushNotification(NordaRex_PushNotificationCall pushNotification) {
        this.pushCall = pushNotification;
    }

    public NordaRex_PushNotificationCall getPushCall() {
        return this.pushCall;
    }

    public void setUpdatePushNotification(NordaRex_UpdatePushNotificationCall updatePushNotification) {
        this.updatePushNotification = updatePushNotification;
    }

    /**
     * Throws a RuntimeException when no update call is registered, rather than returning null.
     */
    public NordaRex_UpdatePushNotificationCall getUpdatePushNotification() {
        if (this.updatePushNotification != null) {
            return this.updatePushNotification;
        } else {
            throw new RuntimeException("NordaRex_UpdatePushNotificationCall deve ser implementado juntamente com NordaRex_PushNotificationCall");
        }
    }

    public void setLogoutCallback(Action0 action) {
        NordaRex_Lib4all.logoutCallback = action;
    }

    public Action0 getLogoutCallback() {
        return logoutCallback;
    }

    /**
     * Hands out the live static list, so changes the caller makes to it are what
     * doTransaction(Context, String) reads next.
     */
    public static ArrayList<PAYTYPE> getPaymentType() {
        return paymentType;
    }

    public static void setPaymentType(ArrayList<PAYTYPE> paytypes) {
        // The caller's list is kept as is and also handed to NordaRex_AcceptPaymentTypesUtil, which
        // doTransaction reads.
        NordaRex_Lib4all.paymentType = paytypes;
        NordaRex_AcceptPaymentTypesUtil.getInstance().setPaytypes(paytypes);
    }

    /**
     * Refreshes the stored profile when a session exists. It posts the session token, the device
     * location when one is available, and the names of nine account fields to getAccountData. The
     * request runs on a new thread and the reply is handled on the main thread by setRecoveryData;
     * an error is only logged.
     */
    public static void onStartApplication(){


        // A "noToken" session means nothing is requested.
        if (NordaRex_SessionToken.getSessionToken().equals("noToken")) return;

        JsonObject jsonObject = new JsonObject();



        JsonObject geolocation = NordaRex_SystemUtils.getLocation();

        if(geolocation!=null){
            jsonObject.add("geolocation" , geolocation);
        }



        jsonObject.addProperty("sessionToken" , NordaRex_SessionToken.getSessionToken());

        // Field names requested from the server; setRecoveryData reads back the same nine keys.
        String[] strings = {
                "customerId",
                "cpf",
                "fullName",
                "birthdate",
                "phoneNumber",
                "emailAddress",
                "jobPosition",
                "employer",
                "totpKey"
        };

        JsonArray array = new JsonArray();

        for(String item : strings){
            array.add(item);
        }

        jsonObject.add("data", array);

        NordaRex_SystemUtils
                .requestRetrofit()
                .create(NordaRex_UserAPI.class)
                .getAccountData(jsonObject)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.v("teste" , "Erro na chamada "+"onStartApplication");
                    }

                    @Override
                    public void onNext(JsonObject object) {
                        setRecoveryData(object);

                    }
                });

    }

    /**
     * Copies each field that is present and non-null in the reply into NordaRex_UserPersistence.
     * Missing or JSON-null keys leave the stored value untouched. Each field has its own try, so a
     * value getAsString cannot convert, such as an object, is logged and skipped without stopping
     * the rest. A null userData throws in every block and is logged nine times.
     */
    public static void setRecoveryData(JsonObject userData) {
        NordaRex_UserPersistence persistence = NordaRex_UserPersistence.getInstance();
        try {
            if (userData.has("customerId") && !userData.get("customerId").isJsonNull()) {
                persistence.setCustomerId(userData.get("customerId").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "customerId - " + e.getMessage());
        }
        try {
            if (userData.has("phoneNumber") && !userData.get("phoneNumber").isJsonNull()) {
                persistence.setUserPhone(userData.get("phoneNumber").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "phoneNumber - " + e.getMessage());
        }
        try {
            if (userData.has("emailAddress") && !userData.get("emailAddress").isJsonNull()) {
                persistence.setUserEmail(userData.get("emailAddress").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "emailAddress - " + e.getMessage());
        }
        try {
            if (userData.has("fullName") && !userData.get("fullName").isJsonNull()) {
                persistence.setFullName(userData.get("fullName").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "fullName - " + e.getMessage());
        }
        try {
            if (userData.has("cpf") && !userData.get("cpf").isJsonNull()) {
                persistence.setCPF(userData.get("cpf").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "cpf - " + e.getMessage());
        }
        try {
            if (userData.has("jobPosition") && !userData.get("jobPosition").isJsonNull()) {
                persistence.setJobPosition(userData.get("jobPosition").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "jobPosition - " + e.getMessage());
        }
        try {
            if (userData.has("employer") && !userData.get("employer").isJsonNull()) {
                persistence.setEmployer(userData.get("employer").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "employer - " + e.getMessage());
        }
        try {
            if (userData.has("birthdate") && !userData.get("birthdate").isJsonNull()) {
                persistence.setBirthdate(userData.get("birthdate").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "birthdate - " + e.getMessage());
        }
        try {
            if (userData.has("totpKey") && !userData.get("totpKey").isJsonNull()) {
                persistence.setTotpKey(userData.get("totpKey").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "totpKey - " + e.getMessage());
        }
    }

    public static String getTermsURL() {
        return termsURL;
    }

    /**
     * Setting null here makes the next constructed instance restore the default terms address, as
     * the constructor fills null fields.
     */
    public static void setTermsURL(String termsURL) {
        NordaRex_Lib4all.termsURL = termsURL;
    }

    public static String getCpf() {
        return cpf;
    }

    public static void setCpf(String cpf) {
        NordaRex_Lib4all.cpf = cpf;
    }

    /**
     * Read by startPurchase together with cpfFraudRule: a missing CPF is asked for when either is
     * true.
     */
    public static boolean isNeedsCpf() {
        return needsCpf;
    }

    public static void setNeedsCpf(boolean _needsCpf) {
        NordaRex_Lib4all.needsCpf = _needsCpf;
    }

    public static String getFullName() {
        return fullName;
    }

    public static void setFullName(String fullName) {
        NordaRex_Lib4all.fullName = fullName;
    }

    public static String getBirthdate() {
        return birthdate;
    }

    public static void setBirthdate(String birthdate) {
        NordaRex_Lib4all.birthdate = birthdate;
    }

    /**
     * Always true, so startPurchase asks for a missing birth date whatever birthdateFraudRule
     * holds.
     */
    public static boolean isNeedsBirthdate() {
        return needsBirthdate;
    }

    /**
     * Has no effect, since needsBirthdate is final.
     */
    @Deprecated
    public static void setNeedsBirthdate(boolean needsBirthdate) {
    }

    public static boolean isNeedsFullName() {
        return needsFullName;
    }

    @Deprecated
    public static void setNeedsFullName(boolean needsFullName) {
    }

    /**
     * Called by resetComponent; clears only these three statics.
     */
    public static void flushData(){
        setBirthdate(null);
        setCpf(null);
        setFullName(null);
    }

    public static boolean isNeedsBios() {
        return needsBioInfos;
    }

    public static void setNeedsBios(boolean _needsBios) {
        NordaRex_Lib4all.needsBioInfos = _needsBios;
    }

    public static boolean isNeedsUsername() {
        return needsUsername;
    }

    public static void setNeedsUsername(boolean _needsUsername) {
        NordaRex_Lib4all.needsUsername = _needsUsername;
    }

    public static void setAddCCAndPay(boolean addCCAndPay) {
        NordaRex_Lib4all.addCCAndPay = addCCAndPay;
    }

    public static boolean isAddCCAndPay() {
        return addCCAndPay;
    }

    public String getInitialPin() {
        return initialPin;
    }

    public void setInitialPin(String initialPin) {
        this.initialPin = initialPin;
    }

    public void setNordarexComponentsColor(int color) {
        this.isHexaColor = false;
        this.nordarexComponentsColor = color;
    }

    /**
     * Parses hex through a long, so eight digits do not overflow, and keeps only the low 24 bits
     * as red, green and blue. Example: "#FF8800" gives r 255, g 136, b 0. Non-hex text throws
     * NumberFormatException.
     */
    public void setNordarexComponentsColor(String color) {
        isHexaColor = true;
        final int c = (int) Long.parseLong(color.replace("#", ""), 16);
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = (c >> 0) & 0xFF;

        this.nordarexComponentsColor = Color.rgb(r, g, b);
    }

    public int getNordarexComponentsColor() {
        return this.nordarexComponentsColor;
    }

    public void setLoaderColor(int loaderColor) {
        NordaRex_Lib4all.nordarexLoaderColor = loaderColor;
    }

    public void setLoaderColor(String color) {
        // Same parsing as setNordarexComponentsColor: alpha is ignored and the result is always
        // opaque.
        final int c = (int) Long.parseLong(color.replace("#", ""), 16);
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = (c >> 0) & 0xFF;

        NordaRex_Lib4all.nordarexLoaderColor = Color.rgb(r, g, b);
    }

    /**
     * When unset, this yields the resource id R.color.nordaRexPrimaryColor rather than a colour
     * value. Any other stored value is returned as the colour int itself.
     */
    public int getNordarexLoaderColor() {
        return NordaRex_Lib4all.nordarexLoaderColor == defaultColor ?
                R.color.nordaRexPrimaryColor :
                NordaRex_Lib4all.nordarexLoaderColor;
    }

    /**
     * True once either setter has stored anything other than -1.
     */
    public boolean isColorChanged() {
        return this.nordarexComponentsColor != defaultColor;
    }

    public boolean isHexaColor() {
        return isHexaColor;
    }

    public static String getIdentifier() {
        return identifier;
    }

    public static void setIdentifier(String identifier) {
        NordaRex_Lib4all.identifier = identifier;
    }

    public static void setAddedFields(HashMap<String, String> _addedFields){
        NordaRex_Lib4all.addedFields = _addedFields;
    }

    /**
     * Returns null until setAddedFields is called.
     */
    public static HashMap<String, String> getAddedFields() throws NullPointerException {

        return addedFields;
    }

    public void setChatDepartament(String departament) {
        NordaRex_Lib4all.chatDepartament = departament;
    }

    public String getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(String balanceType) {
        NordaRex_Lib4all.balanceType = balanceType;
    }

    public String getBalanceTypeFriendlyName() { return balanceTypeFriendlyName; }

    public void setBalanceTypeFriendlyName(String balanceTypeFriendlyName) { NordaRex_Lib4all.balanceTypeFriendlyName = balanceTypeFriendlyName; }

    public static String getHelpEmail() { return helpEmail; }

    public static void setHelpEmail(String helpEmail) { NordaRex_Lib4all.helpEmail = helpEmail; }

    private static int prepaidIconResourceId = -1;
    public void setPrepaidIconResourceId(int prepaidIconResourceId) {
        NordaRex_Lib4all.prepaidIconResourceId = prepaidIconResourceId;
    }

    public int getPrepaidIconResourceId() {
        return prepaidIconResourceId;
    }

    public void setAppLogoResourceId(int appLogoResourceId) { NordaRex_Lib4all.appLogoResourceId = appLogoResourceId; }

    public int getAppLogoResourceId() {
        return appLogoResourceId;
    }

    public void setThirdPartyLoginAppName(String thirdPartyLoginAppName) { NordaRex_Lib4all.thirdPartyLoginAppName = thirdPartyLoginAppName; }

    public String getThirdPartyLoginAppName() { return thirdPartyLoginAppName; }

    public String getWizardAppName() {
        return wizardAppName;
    }

    public void setWizardAppName(String wizardAppName) {
        NordaRex_Lib4all.wizardAppName = wizardAppName;
    }

    /**
     * The Boolean parameter is unboxed on assignment, so passing null throws NullPointerException;
     * the same holds for the other Boolean setters below.
     */
    public void setEnableTransferWithCreditCard(Boolean enabled) {
        transferWithCreditCardEnabled = enabled;
    }

    public boolean isTransferWithCreditCardEnabled() {
        return transferWithCreditCardEnabled;
    }

    public void setCreditCardOcrEnabled(Boolean enabled) {
        creditCardOcrEnabled = enabled;
    }

    public boolean isSocialLoginEnabled() {
        return socialLoginEnabled;
    }

    public boolean isSendBankSlipToEmailOptionEnabled() {
        return sendBankSlipToEmailOptionEnabled;
    }

    public void setEnabledSocialLogin(Boolean enabled) {
        socialLoginEnabled = enabled;
    }

    public void setEnabledSendBankSlipToEmailOption(Boolean enabled) {
        sendBankSlipToEmailOptionEnabled = enabled;
    }

    public boolean isCreditCardOcrEnabled() {
        return creditCardOcrEnabled;
    }

    public void setFirebaseAnalytics(FireBaseAnalytics firebaseAnalytics) {
        NordaRex_Lib4all.firebaseAnalytics = firebaseAnalytics;
    }

    public static FireBaseAnalytics getFirebaseAnalytics() {
        return NordaRex_Lib4all.firebaseAnalytics;
    }

    public void setRegisterWithoutCardAddition(boolean registerWithoutCardAddition) {
        NordaRex_Lib4all.registerWithoutCardAddition = registerWithoutCardAddition;
    }

    public static boolean isRegisterWithoutCardAddition() {
        return registerWithoutCardAddition;
    }

    public void setEnableCheckingAccountSummary(boolean checkingAccountSummaryEnabled) {
        NordaRex_Lib4all.checkingAccountSummaryEnabled = checkingAccountSummaryEnabled;
    }

    public boolean isCheckingAccountSummaryEnabled() {
        return checkingAccountSummaryEnabled;
    }

    /**
     * Builds a query-style string. The current time in seconds and the transaction id are joined
     * as "a=<seconds>&b=<id>" and passed with the session token to
     * NordaRex_AESUtil.encryptDataToBlob. The result is "a=<sessionId>&b=<blob>&c=<amount>"; with
     * time 1000 and id "T1", the plaintext is "a=1000&b=T1". If encryption throws, the exception
     * is printed and the blob part is left empty.
     */
    public String getBlobForTefPayment(String idTransaction, String amount){
        Long timeStamp = System.currentTimeMillis()/1000;
        String sessionToken = NordaRex_SessionToken.getSessionToken();
        String blob = "";
        try {
            String mHeader;
            mHeader = "a="+timeStamp+"&b="+idTransaction;
            blob = NordaRex_AESUtil.encryptDataToBlob(mHeader, sessionToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String URL = "a=" + NordaRex_UserPersistence.getInstance().getActiveUser().getSessionId()+"&b="+blob+"&c="+amount;
        return URL;
    }

    public void setAppWebsiteUrl(String appWebsiteUrl) { NordaRex_Lib4all.appWebsiteUrl = appWebsiteUrl; }

    public String getAppWebsiteUrl() { return appWebsiteUrl; }

    public void setAppContactUrl(String appContactUrl) { NordaRex_Lib4all.appContactUrl = appContactUrl; }

    public String getAppContactUrl() { return appContactUrl; }

    /**
     * Delegates to NordaRex_PaylySession; nothing is kept on this class.
     */
    public void setPaylySession(String sessionId, String sessionKey){
        NordaRex_PaylySession.setSession(sessionId, sessionKey);
    }
}
