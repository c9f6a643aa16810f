/*
 * Hosts a sign-in and card-registration flow: onCreate picks the first fragment from intent
 * extras, and fragments call the public methods here as the user logs in, signs up or adds a card.
 * After a login or sign-up, asynchronous service calls run in a fixed order: account data, then
 * profile photo, then card list, then finalizeOnBoardingFlow, and each step moves on whether its
 * request succeeded or failed. Results are written into shared singletons (user persistence,
 * session token, card manager, active card) rather than returned. The temporary user singleton
 * supplies the new token and session id, and onDestroy clears it.
 */
package nordarex.com.pay_lib.onboarding.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_CreditCardManager;
import nordarex.com.pay_lib.NordaRex_CreditCardSharedDetails;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_LoginCallback;
import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.accountWizardAuxFlow.NordaRex_SignInPayFluxActivity;
import nordarex.com.pay_lib.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.core.NordaRex_ServiceCallback;
import nordarex.com.pay_lib.databinding.ActivityOnBoardingBinding;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_CreditCardFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_LoginFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_WelcomeFragment;
import nordarex.com.pay_lib.onboarding.util.NordaRex_OnBoardingUtils;
import nordarex.com.pay_lib.utils.NordaRex_SharedSessionUtil;

public class NordaRex_OnBoardingActivity extends AppCompatActivity {

    /**
     * Boolean intent extra; when true, onCreate opens the card fragment instead of the login
     * fragment.
     */
    public static final String EXTRA_ADD_CARD = "EXTRA_ADD_CARD";
    /**
     * Boolean intent extra copied into isLoginWithPayment; when set, a finished login or a
     * successful card add starts the pay screen.
     */
    public static final String EXTRA_LOGIN_WITH_PAYMENT = "extra_login_with_payment";
    private ActivityOnBoardingBinding binding;
    private boolean noReturnCallBack = true;
    private NordaRex_LoadingAnimation loader;
    /**
     * Service client used for every request in the chain; its token is replaced after a login, a
     * sign-up or a successful card add, so later calls run for the new session.
     */
    private NordaRex_ConsumerService service;
    /**
     * Read by both onCreditCardAdded and finalizeOnBoardingFlow; onCreditCardAdded resets it after
     * starting the pay screen.
     */
    private boolean isLoginWithPayment = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        binding = DataBindingUtil.setContentView(this, R.layout.activity_on_boarding);
        loader = new NordaRex_LoadingAnimation(this, (ViewGroup)getWindow().getDecorView());

        boolean isFinalizingRegisterCard = getIntent().getBooleanExtra(EXTRA_ADD_CARD, false);
        isLoginWithPayment = getIntent().getBooleanExtra(EXTRA_LOGIN_WITH_PAYMENT, false);

        Fragment fragment;
        String backStateName;
        String tag;
        // Stays null when nobody is logged in, so the service starts without a token until
        // onUserLogged, onUserCreated or onCreditCardAdded sets one.
        String mSessionToken = null;
        if(NordaRexPayment.isLogged()) {
            mSessionToken = NordaRexPayment.getUserSessionToken();
        }
        service = new NordaRex_ConsumerService(mSessionToken);

        // Runs after setContentView so the toolbar view already exists for findViewById.
        configureActionBar();

        // Example: an intent with EXTRA_ADD_CARD set to true opens the card fragment under the tag
        // and back-stack name addCard; otherwise the login fragment is added under login, a name
        // clearFragments pops.
        if(isFinalizingRegisterCard){
            fragment = new NordaRex_CreditCardFragment();
            backStateName = "addCard";
            tag = "addCard";
        } else {
            fragment = new NordaRex_LoginFragment();
            backStateName = "login";
            tag = "login";
        }

        addFragmentOnTop(fragment, tag, backStateName);
    }


    private void configureActionBar(){

        // SRC_ATOP tints the arrow black and keeps its shape.
        Drawable myIcon = ContextCompat.getDrawable(this, R.drawable.nordarex_arrow_back_white );
        myIcon.setColorFilter(getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_ATOP);
        // setSupportActionBar must come before the getSupportActionBar calls below, which return
        // null until a bar is installed.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(myIcon);


        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().show();
    }

    /**
     * Adds rather than replaces, so earlier fragments stay in the container underneath; the
     * back-stack name is what clearFragments pops by.
     */
    public void addFragmentOnTop(Fragment fragment, String tag, String backStateName) {
        getSupportFragmentManager().beginTransaction().add(R.id.onboarding_content, fragment, tag)
                .addToBackStack(backStateName)
                .commit();
    }

    public void showSnackbar(String msg, String link) {
        NordaRex_OnBoardingUtils.generateSnackBar(this, binding.onBoardingView, msg, link, R.color.colorDarkRed);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.nordarex_onboarding_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow runs the same logic as the system back button.
        if (id == android.R.id.home) {
            onBackPressed();

        } else if (id == R.id.action_close) {
            // Close finishes with whatever result was last set; if setResult was never called,
            // Android reports RESULT_CANCELED.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // findFragmentById returns the fragment most recently added to the container, so this is
        // the one on top.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.onboarding_content);

        // The card fragment handles back itself; login on top cancels the whole activity; any
        // other fragment, such as the welcome screen, is popped from the back stack.
        if(frag instanceof NordaRex_CreditCardFragment) {
            ((NordaRex_CreditCardFragment)frag).onBackPressed();
        } else if (frag instanceof NordaRex_LoginFragment) {
            noReturnCallBack = false;
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {

            super.onBackPressed();
        }

    }

    /**
     * Switches the service token before the chain starts, so the account, photo and card requests
     * that follow run for the new session.
     */
    public void onUserLogged() {

        service.setSessionToken(NordaRex_TempUser.getInstance().getTempToken());
        addLoggedUserToPersistence();
    }

    /**
     * Same path as onUserLogged, for a newly created account.
     */
    public void onUserCreated() {
        service.setSessionToken(NordaRex_TempUser.getInstance().getTempToken());
        addLoggedUserToPersistence();
    }

    /**
     * RESULT_OK is set for both outcomes. Example: succeed false keeps the old token, and
     * listCards(false) later reaches finalizeOnBoardingFlow(false), which only finishes.
     */
    public void onCreditCardAdded(boolean succeed) {
        setResult(Activity.RESULT_OK);
        if(succeed) {
            if (isLoginWithPayment) {
                // With login-with-payment this starts the pay screen and finishes; the card list
                // request below still finalises the login, which then starts no second pay screen.
                callSignPayActivity(true, null);
                isLoginWithPayment = false;
            }
            // The token is switched only on success; after a failure the card list request uses
            // the service's earlier token.
            service.setSessionToken(NordaRex_TempUser.getInstance().getTempToken());

        }

        listCards(succeed);
    }


    /**
     * Passes the flag and an optional CVV as extras, then finishes this activity so back from the
     * pay screen does not return here.
     */
    private void callSignPayActivity(boolean pay, String creditCardCvv) {

        Intent intent = new Intent(this, NordaRex_SignInPayFluxActivity.class);
        intent.putExtra("just_pay_without_pay_with_this_screen", pay);
        intent.putExtra("extra_card_cvv", creditCardCvv);
        startActivity(intent);
        finish();
    }

    /**
     * With fromLogin true, the shared account is saved and the host's login callback gets the
     * token, email and phone from persistence before flushData and resetComponent run. With
     * fromLogin false, the method only finishes.
     */
    public void finalizeOnBoardingFlow(boolean fromLogin) {
        if(fromLogin) {
            saveUserInSharedSessionAccount();

            NordaRex_LoginCallback loginCallback = NordaRex_Lib4all.getInstance().getLoginCallback();
            if(loginCallback != null){
                loginCallback.onLogin(NordaRex_SessionToken.getSessionToken(), NordaRex_UserPersistence.getInstance().getUserEmail(), NordaRex_UserPersistence.getInstance().getUserPhone());
            }
            NordaRex_Lib4all.flushData();
            NordaRex_Lib4all.getInstance().resetComponent();

            // Still true only if no successful card add already opened the pay screen; this path
            // passes pay as false.
            if (isLoginWithPayment) {
                callSignPayActivity(false, null);
            }
        }

        finish();
    }

    private void saveUserInSharedSessionAccount() {
        // Any exception is printed and swallowed so finalizing carries on.
        try {
            NordaRex_SharedSessionUtil.saveSharedSessionAccount(this, NordaRex_UserPersistence.getInstance().getActiveUser().getFullName(), NordaRex_UserPersistence.getInstance().getUserEmail(), NordaRex_UserPersistence.getInstance().getUserPhone());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addLoggedUserToPersistence() {

        // First step of the chain: the loader starts, the temporary user's token and session id
        // are copied into the shared session stores, then account data is requested.
        loader.start();
        NordaRex_TempUser tempUser = NordaRex_TempUser.getInstance();
        NordaRex_SessionToken.setSessionToken(tempUser.getTempToken());
        NordaRex_UserPersistence.getInstance().setSessionId(tempUser.getSessionId());

        service.getAccountData(new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(final JsonObject obj) {
                // On failure nothing is persisted, but either outcome moves on to the photo step.
                persistAccountData(obj);
                getAccountPhoto();
            }

            @Override
            public void onFailure(Throwable t) {
                getAccountPhoto();
            }
        });

    }

    private void getAccountPhoto() {
        service.getAccountPhoto(new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject obj) {
                try {
                    // Only a present, non-null photoData is stored; otherwise the earlier photo
                    // stays. Either outcome then lists cards with fromLogin true.
                    if(obj.has("photoData") && !obj.get("photoData").isJsonNull()) {
                        NordaRex_UserPersistence.getInstance().setProfilePhoto(obj.get("photoData").getAsString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("GET_PROFILE_PHOTO", "photoData - " + e.getMessage());
                }
                listCards(true);
            }

            @Override
            public void onFailure(Throwable t) {
                listCards(true);
            }
        });
    }

    /**
     * Both callbacks use fromLogin. Success persists the list first; failure goes straight to
     * finalizing, so the flow ends whether or not cards load.
     */
    private void listCards(boolean fromLogin) {

        service.getUserCardList(this, new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject obj) {
                persistCardList(obj);
                finalizeOnBoardingFlow(fromLogin);
            }

            @Override
            public void onFailure(Throwable t) {
                finalizeOnBoardingFlow(fromLogin);
            }
        });
    }

    /**
     * Each field is read in its own try block, so one bad value, such as a JSON object where a
     * string is expected, is logged and the rest are still stored. Absent or JSON-null keys leave
     * the earlier persisted value unchanged.
     */
    public void persistAccountData(JsonObject obj) {

        try {
            if(obj.has("customerId") && !obj.get("customerId").isJsonNull()) {
                NordaRex_UserPersistence.getInstance().setCustomerId(obj.get("customerId").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "customerId - " + e.getMessage());
        }

        try {
            if(obj.has("phoneNumber") && !obj.get("phoneNumber").isJsonNull()) {
                NordaRex_UserPersistence.getInstance().setUserPhone(obj.get("phoneNumber").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "phoneNumber - " + e.getMessage());
        }

        try {
            if(obj.has("emailAddress") && !obj.get("emailAddress").isJsonNull()) {
                NordaRex_UserPersistence.getInstance().setUserEmail(obj.get("emailAddress").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "emailAddress - " + e.getMessage());
        }

        try {
            if(obj.has("fullName") && !obj.get("fullName").isJsonNull()) {
                NordaRex_UserPersistence.getInstance().setFullName(obj.get("fullName").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "fullName - " + e.getMessage());
        }

        try {
            if(obj.has("cpf") && !obj.get("cpf").isJsonNull()) {
                NordaRex_UserPersistence.getInstance().setCPF(obj.get("cpf").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "cpf - " + e.getMessage());
        }

        try {
            if(obj.has("jobPosition") && !obj.get("jobPosition").isJsonNull()) {
                NordaRex_UserPersistence.getInstance().setJobPosition(obj.get("jobPosition").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "jobPosition - " + e.getMessage());
        }

        try {
            if(obj.has("employer") && !obj.get("employer").isJsonNull()) {
                NordaRex_UserPersistence.getInstance().setEmployer(obj.get("employer").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "employer - " + e.getMessage());
        }

        try {
            if(obj.has("birthdate") && !obj.get("birthdate").isJsonNull()) {
                NordaRex_UserPersistence.getInstance().setBirthdate(obj.get("birthdate").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "birthdate - " + e.getMessage());
        }

        try {
            if(obj.has("totpKey") && !obj.get("totpKey").isJsonNull()) {
                NordaRex_UserPersistence.getInstance().setTotpKey(obj.get("totpKey").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GET_ACCOUNT_DATA", "totpKey - " + e.getMessage());
        }
    }

    public void persistCardList(JsonObject webResponse) {

        // Gson turns the cardList array into plain JsonObjects, and each one is then mapped by key
        // name below.
        JsonObject[] cardList = (new Gson()).fromJson(webResponse.getAsJsonArray("cardList"), JsonObject[].class);

        NordaRex_CreditCard cc;

        for(JsonObject card : cardList) {

            cc = new NordaRex_CreditCard();
            cc.setCreditCardId(card.get("cardId").getAsString());
            cc.setBrandId(card.get("brandId").getAsByte());
            cc.setCreditCardNumber(card.get("lastDigits").getAsString());
            cc.setCredicardExpirationDate(card.get("expirationDate").getAsString());
            cc.setCreditCardStatus(card.get("status").getAsByte());
            cc.setCcType(card.get("type").getAsByte());
            // The default flag reflects only whether the key exists; its value is not read.
            cc.setDefault(card.has("default"));
            cc.setBrandLogoUrl(card.get("brandLogoUrl").getAsString());
            cc.setBin(card.get("bin").getAsString());
            cc.setDescription(card.get("description").getAsString());
            cc.setShowBalance(card.get("showBalance").getAsBoolean());
            cc.setBalanceMessage(card.get("balanceMessage").getAsString());
            cc.setAskCvv(card.get("askCvv").getAsBoolean());
            cc.setCvvFormat(card.get("cvvFormat").getAsString());
            cc.setCvvMessage(card.get("cvvMessage").getAsString());
            cc.setShared(card.get("shared").getAsBoolean());

            // Balance is stored only when showBalance is true and balance is not JSON null. For
            // example, showBalance false leaves the balance unset whatever the JSON holds.
            if(card.get("showBalance").getAsBoolean() && !card.get("balance").isJsonNull()) {
                cc.setBalanceValue(card.get("balance").getAsInt());
            }

            if(card.has("sharedDetails")) {

                JsonArray sD = card.getAsJsonArray("sharedDetails");

                // Only the first sharedDetails entry is used, and an empty array adds nothing; the
                // detail gets the card's own cardId.
                if(sD.size() > 0) {

                    JsonObject sharedDetailsElement = sD.get(0).getAsJsonObject();
                    NordaRex_CreditCardSharedDetails clientSharedDetails = new NordaRex_CreditCardSharedDetails();

                    clientSharedDetails.setCardId(card.get("cardId").getAsString());
                    clientSharedDetails.setProvider(sharedDetailsElement.get("provider").getAsBoolean());
                    clientSharedDetails.setCustomerId(sharedDetailsElement.get("customerId").getAsString());
                    clientSharedDetails.setIdentifier(sharedDetailsElement.get("identifier").getAsString());
                    clientSharedDetails.setStatus(sharedDetailsElement.get("status").getAsInt());
                    clientSharedDetails.setBalance(sharedDetailsElement.get("balance").getAsInt());
                    clientSharedDetails.setIntervalType(sharedDetailsElement.get("intervalType").getAsInt());
                    clientSharedDetails.setIntervalValue(sharedDetailsElement.get("intervalValue").getAsInt());
                    clientSharedDetails.setRecurringBalance(sharedDetailsElement.get("recurringBalance").getAsInt());
                    clientSharedDetails.setLastRecurringDate(sharedDetailsElement.get("lastRecurringDate").getAsString());
                    clientSharedDetails.setNextRecurringDate(sharedDetailsElement.get("nextRecurringDate").getAsString());

                    cc.getSharedDetails().add(clientSharedDetails);
                }
            }

            // Each card goes to the card manager's persistence in list order.
            NordaRex_CreditCardManager.getSharedInstance().addCardToPersistance(cc);
        }

        // With exactly one card, a second object is built from it and made the active card. With
        // zero or several cards no active card is set here.
        if(cardList.length == 1) {

            JsonObject card = cardList[0];

            cc = new NordaRex_CreditCard();
            cc.setCreditCardId(card.get("cardId").getAsString());
            cc.setBrandId(card.get("brandId").getAsByte());
            cc.setCreditCardNumber(card.get("lastDigits").getAsString());
            cc.setCredicardExpirationDate(card.get("expirationDate").getAsString());
            cc.setCreditCardStatus(card.get("status").getAsByte());
            cc.setCcType(card.get("type").getAsByte());
            cc.setBrandLogoUrl(card.get("brandLogoUrl").getAsString());
            cc.setBin(card.get("bin").getAsString());
            cc.setDescription(card.get("description").getAsString());
            cc.setShowBalance(card.get("showBalance").getAsBoolean());
            cc.setBalanceMessage(card.get("balanceMessage").getAsString());
            cc.setAskCvv(card.get("askCvv").getAsBoolean());
            cc.setCvvFormat(card.get("cvvFormat").getAsString());
            cc.setCvvMessage(card.get("cvvMessage").getAsString());
            cc.setShared(card.get("shared").getAsBoolean());
            cc.setDefault(card.has("default"));

            if(card.get("showBalance").getAsBoolean() && !card.get("balance").isJsonNull()) {
                cc.setBalanceValue(card.get("balance").getAsInt());
            }

            // The active card is set before its shared details are added to the same object below.
            NordaRex_Lib4all.getInstance().setActiveCC(cc);

            if(card.has("sharedDetails")) {

                JsonArray sD = card.getAsJsonArray("sharedDetails");

                if(sD.size() > 0) {

                    JsonObject sharedDetailsElement = sD.get(0).getAsJsonObject();
                    NordaRex_CreditCardSharedDetails clientSharedDetails = new NordaRex_CreditCardSharedDetails();

                    clientSharedDetails.setCardId(card.get("cardId").getAsString());
                    clientSharedDetails.setProvider(sharedDetailsElement.get("provider").getAsBoolean());
                    clientSharedDetails.setCustomerId(sharedDetailsElement.get("customerId").getAsString());
                    clientSharedDetails.setIdentifier(sharedDetailsElement.get("identifier").getAsString());
                    clientSharedDetails.setStatus(sharedDetailsElement.get("status").getAsInt());
                    clientSharedDetails.setBalance(sharedDetailsElement.get("balance").getAsInt());
                    clientSharedDetails.setIntervalType(sharedDetailsElement.get("intervalType").getAsInt());
                    clientSharedDetails.setIntervalValue(sharedDetailsElement.get("intervalValue").getAsInt());
                    clientSharedDetails.setRecurringBalance(sharedDetailsElement.get("recurringBalance").getAsInt());
                    clientSharedDetails.setLastRecurringDate(sharedDetailsElement.get("lastRecurringDate").getAsString());
                    clientSharedDetails.setNextRecurringDate(sharedDetailsElement.get("nextRecurringDate").getAsString());

                    cc.getSharedDetails().add(clientSharedDetails);
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the temporary user that supplied the token and session id for the login chain.
        NordaRex_TempUser.getInstance().clearUser();
    }

    public void clearFragments() {
        // Pops the entries named login and register, each included; a name that is not on the
        // stack pops nothing.
        getSupportFragmentManager().popBackStack("login", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().popBackStack("register", FragmentManager.POP_BACK_STACK_INCLUSIVE);

    }

    public void showWelcomeScreen() {
        // Uses register as both tag and back-stack name, the name clearFragments pops.
        addFragmentOnTop(NordaRex_WelcomeFragment.newInstance(), "register", "register");
    }

    public void hideToolbar() {
        // Guards against the case where no support action bar was installed.
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }


}
