/*
 * Runs a multi-page account wizard for sign-in, sign-up, social sign-in, trusted-device challenge
 * and credit-card registration. The integer "type" extra picks the flow, and a wizard model
 * supplies the pages, which a ViewPager shows. Swiping is disabled, so pages change only through
 * next, prev, back handling and the changeTo*Flow methods; each flow change finishes this instance
 * and starts a new one, setting isChangingFlux so onDestroy keeps the shared temporary user and
 * card data. Network results come back through onSuccess and onFailure keyed by task type,
 * chaining complete login, account data, profile photo and card list before the wizard finishes,
 * advances to required fields or hands off to payment. Social sign-in polls a tunnel until a token
 * arrives and then runs a third-party login.
 */
package nordarex.com.pay_lib.accountWizard;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_CreditCardPersistence;
import nordarex.com.pay_lib.NordaRex_Device;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_LoginCallback;
import nordarex.com.pay_lib.NordaRex_LogoutCallback;
import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempCreditCard;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_AbstractWizardModel;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_Page;
import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.custom.NordaRex_CustomViewPager;
import nordarex.com.pay_lib.accountWizard.ui.custom.NordaRex_StepPagerStrip;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetBirthdateFragment;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetChallengeFragment;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetCpfFragment;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetCreditCardCVVFragment;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetCreditCardDueDateFragment;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetCreditCardNameFragment;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetCreditCardNumberFragment;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetCreditCardTypeFragment;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetEmailFragment;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetNameFragment;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetPasswordFragment;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetPhoneFragment;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetPreSingInFragment;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetRequiredFieldsFragment;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetUseTermsFragment;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_SignUpSuccessFragment;
import nordarex.com.pay_lib.accountWizardAuxFlow.NordaRex_SignInPayFluxActivity;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_EnableGPSFluxActivity;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_EnableGPSFragment;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_SetGPSInstructionsFragment;
import nordarex.com.pay_lib.utils.NordaRex_Analytics;
import nordarex.com.pay_lib.utils.NordaRex_CustomDialogUtil;
import nordarex.com.pay_lib.utils.NordaRex_DateUtils;
import nordarex.com.pay_lib.utils.NordaRex_ServerCode;
import nordarex.com.pay_lib.utils.NordaRex_SharedSessionUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscription;

/**
 * The activity implements the page, model, network, card-added, GPS and Google API callback
 * interfaces itself, so the listener handed to the network layer and to the page fragments in this
 * class is always this same instance.
 */
public class NordaRex_WizardAccount extends AppCompatActivity implements NordaRex_PageFragmentCallbacks,
	NordaRex_ModelCallbacks, NordaRex_ConsumerService.OnTaskCompleted, NordaRex_GetCreditCardCVVFragment.OnFinishedAddingCreditCard,
        NordaRex_EnableGPSFragment.OnEnablingUserGeoLoc,
        NordaRex_SetGPSInstructionsFragment.OnSetGPSConfigListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, View.OnClickListener
{
    public static final int REQUEST_CODE_SCANNER = 8;
    /**
     * Intent extra keys that onCreate reads to configure the instance; the changeTo*Flow methods
     * write the social and payment ones back when they relaunch the wizard.
     */
    public static final String EXTRA_IS_SHARED_SESSION_LOGIN = "is_shared_session_login";
    public static final String EXTRA_RETURN_FROM_CHROME_CUSTOM_TAB = "extra_return_from_chrome_custom_tab";
    public static final int REQUEST_LOCATION_PERMISSION = 7;

    public static final int RESULT_USER_SIGNED_IN = 6;
    public static final String EXTRA_IS_CHANGING_FLUX = "extra_is_changing_flux";
    public static final String EXTRA_LOGIN_WITH_PAYMENT = "extra_login_with_payment";
    public static final String EXTRA_SOCIAL_LOGIN = "extra_social_login";
    public static final String EXTRA_CHALLENGE = "extra_challenge";

    /**
     * Set only when a third-party login succeeds; while it is false, onResume treats an open
     * tunnel as abandoned and stops polling it.
     */
    private boolean gotSocialData;
    /**
     * Set by waitForTunnel, which also assigns waitForTunnelCall, so onResume can unsubscribe
     * without a null check when this is true.
     */
    private boolean tunnelWasOpen;
    private boolean isSocialLogin;
    /**
     * The tunnel id is kept so that every retry, whether immediate or delayed, polls the same
     * tunnel.
     */
    private String tunnelToken;

    /**
     * Request codes and flow types share some numbers (4 is also WIZ_SOCIAL_LOGIN_WITH_PASSWORD, 8
     * is both REQUEST_CODE_SCANNER and WIZ_TRUSTED_DEVICE_CHALLENGE); they stay apart because flow
     * types travel only in the "type" extra and currentFlow, while request codes go to
     * startActivityForResult.
     */
    public static final int REQUEST_GPS_PERMISSION = 4;
    public static final int RESULT_ADD_CC = 5;
    private static final int RC_SIGN_IN = 256;

    public static final String EXTRA_CALL_CALLBACK = "extra_call_callback";
    /**
     * Flow types passed as the "type" extra; onCreate stores the value in currentFlow, and the
     * value 1 also turns on the credit-card register flow and a larger offscreen page limit.
     */
    public static final int WIZ_CREDCARD_DEFAULT = 1;
    public static final int WIZ_SIGNIN = 2;
    public static final int WIZ_SIGNUP = 3;
    public static final int WIZ_SOCIAL_LOGIN_WITH_PASSWORD = 4;
    public static final int WIZ_SOCIAL_LOGIN_WITH_CHALLENGE = 5;
    public static final int WIZ_SOCIAL_LOGIN_WITH_PASSWORD_BLOCKED = 6;
    public static final int WIZ_SOCIAL_LOGIN = 7;
    public static final int WIZ_TRUSTED_DEVICE_CHALLENGE = 8;

    /**
     * Subscription for the most recent tunnel poll; each waitForTunnel call replaces it, and
     * onResume and onDestroy unsubscribe it.
     */
    private Subscription waitForTunnelCall;
    /**
     * Holds the delayed tunnel retries posted by onFailure, so onResume and onDestroy can cancel
     * every pending retry with a single removeCallbacksAndMessages(null).
     */
    private final Handler tunnelRetryHandler = new Handler();
    /**
     * Raised once a social token arrives from the tunnel; the next onResume clears it and restarts
     * the loader while the third-party login is running.
     */
    public boolean isTunnelOpen = false;
    private int currentFlow;

    private GoogleApiClient mGoogleApiClient;
    private Account mAuthorizedAccount;

    static {
    	// Lets AppCompat inflate vector drawables from resources; as a static initializer it runs
    	// once per process, before any instance of this activity inflates its layout.
    	AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Picks the server client id by comparing the application package name with a fixed value,
     * then uses that one id for both the ID token and the server auth code requests, along with
     * the e-mail scope, in Google Sign-In options.
     */
    public void loginGoogle() {
        String server_client_id = "";

        if (this.getApplicationContext().getPackageName().equals("com.nordarex.marketplace")) {
            server_client_id = "YOUR_MARKETPLACE_SERVER_CLIENT_ID.apps.googleusercontent.com";
        } else {
            server_client_id = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
        }

        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(server_client_id)
                .requestServerAuthCode(server_client_id)
                .requestEmail()
                .build();
    }

    /**
     * Keys for addedPages, naming the page kinds the wizard can contain.
     */
    public enum PageAdded
    {
        GetPhonePage, GetNamePage, GetEmailPage, GetChallengePage, GetCPFPage, GetBirthdatePage,
        GetPasswordPage, GetCreditCardTypePage, GetCreditCardNumberPage, GetCreditCardNamePage,
        GetCreditCardValidatePage, GetCreditCardCvvPage, GetUseTermsPage, GetSuccessfullSignUpPage,
        GetPreSignInPage, GetRequiredFieldsPage
    }

    /**
     * Maps a page kind to a pager position; onCreate starts it empty, and getLoginPageCaller reads
     * it.
     */
    public HashMap<PageAdded, Integer> addedPages;

    public NordaRex_CustomViewPager mPager;
    public MyPagerAdapter mPagerAdapter;
    private NordaRex_StepPagerStrip mStepPagerStrip;

    private NordaRex_AbstractWizardModel mWizardModel;

    /**
     * When true, the next page selection only clears this flag and leaves mEditingAfterReview as
     * it was; every other selection resets mEditingAfterReview to false.
     */
    private boolean mConsumePageSelectedEvent;

    public NordaRex_TempCreditCard creditCardTemp = new NordaRex_TempCreditCard();

    /**
     * Refreshed by onPageTreeChanged from the wizard model; the adapter, lastFragment, next and
     * recalculateCutOffPage all read it, so it has to be set before the adapter is asked for a
     * count.
     */
    public List<NordaRex_Page> mCurrentPageSequence;

    public boolean mEditingAfterReview;

    public boolean isCreditCardRegisterFlow;

    /**
     * Snapshot of the login state taken at creation; onDestroy compares it with the current state
     * to detect a login made in this wizard and save it as a shared-session account.
     */
    public boolean userWasLogged;

    public Calendar databirthCalendar;

    private boolean isLoginWithPayment;
    private boolean isChangingFlux;

    public boolean notShowQuestionForMigrationSubscription = false;
    
    /**
     * Empty unless a social login supplies the temporary user's e-mail or a shared-session login
     * supplies the "identifier" extra.
     */
    public String identifier = "";

    /**
     * These three flags say which profile fields the login still has to send; finalizeLogin clears
     * each one it sends, and the card-list step reads them to choose between finishing and
     * collecting required fields.
     */
    public boolean needsNameInLogin;
    public boolean needsCpfInLogin;
    public boolean needsBirthdateInLogin;
    public boolean isSharedSessionLogin;

    public boolean sharedSessionHasPassword;
    public boolean sharedSessionPasswordIsBlocked;
    
    /**
     * When false, onDestroy does not call the host's login callback, even after a successful
     * login.
     */
    public boolean shouldCallCallback = true;

    private int NOTIFICATION = 81237;

    public boolean isChromeCustomTabReturn;

    /**
     * Set when login succeeded but required fields still have to be collected; while it is true
     * and a session exists, onDestroy logs out instead of reporting the login.
     */
    public boolean needsRequiredFields = false;
    private boolean recoveryData = false;

    public NordaRex_LoadingAnimation loader;

    /**
     * getItem asks the page to create its fragment, so this returns a new fragment of the current
     * page's type rather than the instance on screen; in this class it is used only for instanceof
     * checks and analytics.
     */
    public Fragment getCurrentFragment() {
	return ((MyPagerAdapter) mPager.getAdapter()).getItem(mPager.getCurrentItem());
    }

    /**
     * Unlike stopLoader, this has no null check; it relies on onCreate having created the loader.
     */
    public void startLoader() {
        loader.start();
    }

    public void stopLoader() {
        if (loader != null) {
            loader.stop();
        }
    }

    /**
     * True on the last page of the sequence: with 5 pages and current item 4, 4 + 1 == 5.
     */
    public boolean lastFragment() {
        return mPager.getCurrentItem() + 1 == mCurrentPageSequence.size();
    }

    public boolean firstFragment() {
        return mPager.getCurrentItem() == 0;
    }

    /**
     * Decides what the back button does, checking cases in order: an active loader blocks it;
     * social flows restart as plain sign-in; the first page cancels the wizard; some pages jump
     * back several positions because the pages in between were already satisfied; otherwise it
     * steps back one page.
     */
    @Override
    public void onBackPressed() {
	// While a request is running, back is ignored so the pending call is not cut short by leaving
	// the page.
	if (loader != null) if (loader.isLoading()) {
		return;
	}

	// Any social flow returns to a fresh sign-in wizard instead of stepping through pages.
	if (currentFlow == WIZ_SOCIAL_LOGIN || currentFlow == WIZ_SOCIAL_LOGIN_WITH_CHALLENGE ||
		currentFlow == WIZ_SOCIAL_LOGIN_WITH_PASSWORD || currentFlow == WIZ_SOCIAL_LOGIN_WITH_PASSWORD_BLOCKED) {
            changeToSingInFlow();
            return;
        }

    // A password page with a running loader also swallows back; at this point the loader is the
    // one created in onCreate.
    if (getCurrentFragment() instanceof NordaRex_GetPasswordFragment)
    	if (loader.isLoading()) {
    		return;
        }

    // On the first page, back cancels the wizard with RESULT_CANCELED.
    if (firstFragment()) {
        setResult(Activity.RESULT_CANCELED);
        finish();
        return;
    }

    // The sign-up success page ignores back.
    if (getCurrentFragment() instanceof NordaRex_SignUpSuccessFragment) {
        return;
    } else if (isCreditCardRegisterFlow && getCurrentFragment() instanceof NordaRex_GetCreditCardTypeFragment) {
        setResult(Activity.RESULT_CANCELED);
        finish();
        return;
    } else if (isCreditCardRegisterFlow && getCurrentFragment() instanceof NordaRex_GetRequiredFieldsFragment) {
    	setResult(Activity.RESULT_CANCELED);
    	finish();
    	return;
    } else if (getCurrentFragment() instanceof NordaRex_GetPhoneFragment && NordaRex_TempUser.getInstance().getFullName() != null && isSocialLogin()) {
    	setResult(Activity.RESULT_CANCELED);
    	finish();
    	return;
    } else if (getCurrentFragment() instanceof NordaRex_GetEmailFragment && NordaRex_TempUser.getInstance().isPhoneValidated()) {
        mPager.setCurrentItem(mPager.getCurrentItem() - 2, false);
    } else if (getCurrentFragment() instanceof NordaRex_GetBirthdateFragment && NordaRex_TempUser.getInstance().isEmailValidated() && isSocialLogin && !NordaRex_Lib4all.isNeedsCpf()) {
        mPager.setCurrentItem(mPager.getCurrentItem() - 3, false);
    } else if (getCurrentFragment() instanceof NordaRex_GetCreditCardTypeFragment) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    } else if (getCurrentFragment() instanceof NordaRex_GetBirthdateFragment && NordaRex_TempUser.getInstance().isEmailValidated() && isSocialLogin && !NordaRex_Lib4all.isNeedsCpf()) {
        mPager.setCurrentItem(mPager.getCurrentItem() - 3, false);
    } else if (getCurrentFragment() instanceof NordaRex_GetBirthdateFragment && !NordaRex_Lib4all.isNeedsCpf()) {
        mPager.setCurrentItem(mPager.getCurrentItem() - 2, false);
    } else if (getCurrentFragment() instanceof NordaRex_GetCpfFragment && NordaRex_TempUser.getInstance().isEmailValidated() && isSocialLogin) {
        mPager.setCurrentItem(mPager.getCurrentItem() - 2, false);
    } else if (getCurrentFragment() instanceof NordaRex_GetUseTermsFragment && isSocialLogin && NordaRex_TempUser.getInstance().getSocialToken() != null && currentFlow == WIZ_SIGNUP) {
        mPager.setCurrentItem(mPager.getCurrentItem() - 3, false);
    } else {
        // Every other case steps back one page; prev does nothing on page 0.
        prev();
    }

    }

    /**
     * Returns the recorded position of the e-mail page, or else of the phone page, or 0 when
     * neither kind is in addedPages.
     */
    private int getLoginPageCaller()
    {
	if (addedPages.containsKey(PageAdded.GetEmailPage)) {
	    return addedPages.get(PageAdded.GetEmailPage);
	}

	if (addedPages.containsKey(PageAdded.GetPhonePage)) {
	    return addedPages.get(PageAdded.GetPhonePage);
	}

	return 0;
    }

    /**
     * Reads the intent extras into flags, builds the wizard model for the requested type, restores
     * saved model state, styles the action bar, wires the pager and step strip, computes the first
     * page tree and finally blocks card registration for logged users under eighteen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_four_all_wizard_account);

        Log.i("SOCIAL LOGIN", "onCreate");
        loader = new NordaRex_LoadingAnimation(this, (ViewGroup)getWindow().getDecorView());

        // Defaults to true, so the login callback fires unless the caller opts out.
        shouldCallCallback = getIntent().getBooleanExtra(EXTRA_CALL_CALLBACK, true);

        tunnelWasOpen = false;
        gotSocialData = false;
        isSocialLogin = getIntent().getBooleanExtra(EXTRA_SOCIAL_LOGIN, false);
        // The social path keeps the account's e-mail in NordaRex_TempUser; the pages read identifier.
        if (isSocialLogin) {
            identifier = NordaRex_TempUser.getInstance().getUserEmail();
        }
        isLoginWithPayment = getIntent().getBooleanExtra(EXTRA_LOGIN_WITH_PAYMENT, false);
        isChangingFlux = getIntent().getBooleanExtra(EXTRA_IS_CHANGING_FLUX, false);
        isSharedSessionLogin = getIntent().getBooleanExtra(EXTRA_IS_SHARED_SESSION_LOGIN, false);
        isChromeCustomTabReturn = getIntent().getBooleanExtra(EXTRA_RETURN_FROM_CHROME_CUSTOM_TAB, false);
        notShowQuestionForMigrationSubscription = getIntent().getBooleanExtra("notShowCreditCardId", false);

        // A shared-session login gets its required-field flags, password state and identifier from
        // extras; otherwise the flags come from whichever of fullName, cpf and birthdate are
        // missing in the persisted user.
        if (isSharedSessionLogin) {
            needsNameInLogin = getIntent().getBooleanExtra("needsNameInLogin", false);
            needsCpfInLogin = getIntent().getBooleanExtra("needsCpfInLogin", false);
            needsBirthdateInLogin = getIntent().getBooleanExtra("needsBirthdateInLogin", false);

            sharedSessionHasPassword = getIntent().getBooleanExtra("sharedSessionHasPassword", false);
            sharedSessionPasswordIsBlocked = getIntent().getBooleanExtra("sharedSessionPasswordIsBlocked", false);
            
            identifier = getIntent().getStringExtra("identifier");
        } else {
            needsNameInLogin = !NordaRexPayment.getPersistedUser().has("fullName");
            needsCpfInLogin = !NordaRexPayment.getPersistedUser().has("cpf");
            needsBirthdateInLogin = !NordaRexPayment.getPersistedUser().has("birthdate");
        }

        addedPages = new HashMap<>();

        // The flow type defaults to 0 when the extra is absent, which matches none of the WIZ_
        // constants.
        int type = getIntent().getIntExtra("type", 0);

        // The model is built for the given type before any state is restored into it, and before
        // it is registered as a listener.
        mWizardModel = new NordaRex_BuildWizard(this, type);

        loader = new NordaRex_LoadingAnimation(this, (ViewGroup)getWindow().getDecorView());

        // Only type 1 (WIZ_CREDCARD_DEFAULT) counts as the card register flow, which changes
        // several back-button branches.
        isCreditCardRegisterFlow = (type == WIZ_CREDCARD_DEFAULT) ? true : false;
        currentFlow = type;

        userWasLogged = NordaRexPayment.isLogged();

        // Restores the model under the "model" key written by onSaveInstanceState; this happens
        // before onPageTreeChanged reads the page sequence.
        if (savedInstanceState != null) {
            mWizardModel.load(savedInstanceState.getBundle("model"));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Tints the home indicator white with SRC_ATOP, so the icon keeps its shape but takes the
        // new colour.
        Drawable drawable = getResources().getDrawable(R.drawable.nordarex_button_screenmanager_home);
        drawable.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.nordarex_shape_gradiente));
        getSupportActionBar().setElevation(0);

        getSupportActionBar().show();

        // From here on, model changes reach onPageTreeChanged and onPageDataChanged.
        mWizardModel.registerListener(this);

        mPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());

        mPager = (NordaRex_CustomViewPager) findViewById(R.id.pager);

        // Keeps 3 pages on each side alive; the card flow (type 1) raises this to 7.
        mPager.setOffscreenPageLimit(3);

        if (type == 1) {
            mPager.setOffscreenPageLimit(7);
        }

        mPager.setAdapter(mPagerAdapter);
        mStepPagerStrip = (NordaRex_StepPagerStrip) findViewById(R.id.strip);

        // Tapping a strip step moves the pager there, clamped to the adapter count: with a count
        // of 3, tapping step 5 selects position 2.
        mStepPagerStrip.setOnPageSelectedListener(new NordaRex_StepPagerStrip.OnPageSelectedListener() {
            @Override
            public void onPageStripSelected(int position) {
                position = Math.min(mPagerAdapter.getCount() - 1, position);
                if (mPager.getCurrentItem() != position) {
                    mPager.setCurrentItem(position);
                }
            }
        });

        // Keeps the strip in sync with the pager on every selection, then clears the review-edit
        // mode unless the event is being consumed.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mStepPagerStrip.setCurrentPage(position);

                if (mConsumePageSelectedEvent) {
                    mConsumePageSelectedEvent = false;
                    return;
                }

                mEditingAfterReview = false;
            }
        });

        // The first tree calculation has to run after the adapter is attached, because it reads
        // the adapter's cutoff and notifies it of the change.
        onPageTreeChanged();

        // Swiping is off, so only code moves between pages; this lets the pages control when the
        // user may advance.
        mPager.setPagingEnabled(false);

        // With no previous fragment, only the screen name of the opening page is sent.
        sendAnalyticsDataScreen(null, getCurrentFragment());

        // A logged-in user opening card registration who has a birthdate and is not over eighteen
        // gets a dialog that ends the activity; a user without a birthdate passes.
        if (isCreditCardRegisterFlow && userWasLogged) {
            if (NordaRex_UserPersistence.getInstance().getActiveUser().getUserBirthDate() != null) {
                if (!NordaRex_DateUtils.isAboveEigtheen()) {
                    setResult(Activity.RESULT_CANCELED);

                    showErrorDialogAndFinishActivity(getString(R.string.networkOperationErrorTitle),
                            getString(R.string.user_cannot_add_card_under_eighteen),
                            "Ok");
                }
            }
        }

    }

    public boolean isLoginWithPayment() {
        return isLoginWithPayment;
    }

    public boolean isSocialLogin() {
        return isSocialLogin;
    }

    public int getCurrentFlow() {
        return currentFlow;
    }

    /**
     * Relaunches the wizard as sign-up. isChangingFlux is set first so this instance's onDestroy
     * keeps the temporary user and card and skips the login callback; the social and payment flags
     * are carried over.
     */
    public void changeToSingUpFlow()
    {
        isChangingFlux = true;

        // finish is called before startActivity, so this instance is already ending when the new
        // one starts; the temporary singletons survive because of isChangingFlux.
        finish();
        startActivity(new Intent(this, NordaRex_WizardAccount.class).putExtra("type", WIZ_SIGNUP).putExtra(EXTRA_LOGIN_WITH_PAYMENT, isLoginWithPayment).putExtra(EXTRA_SOCIAL_LOGIN, isSocialLogin));
    }

    /**
     * Same relaunch pattern, but for the trusted-device challenge flow, and it adds
     * EXTRA_CHALLENGE set to true.
     */
    public void changeToChallengeFlow()
    {
        isChangingFlux = true;

        finish();
        startActivity(new Intent(this, NordaRex_WizardAccount.class).putExtra("type", WIZ_TRUSTED_DEVICE_CHALLENGE).putExtra(EXTRA_LOGIN_WITH_PAYMENT, isLoginWithPayment).putExtra(EXTRA_SOCIAL_LOGIN, isSocialLogin).putExtra(EXTRA_CHALLENGE, true));
    }

    /**
     * Relaunches as plain sign-in; back from any social flow comes here.
     */
    public void changeToSingInFlow()
    {
    	isChangingFlux = true;

    	finish();
        startActivity(new Intent(this, NordaRex_WizardAccount.class).putExtra("type", WIZ_SIGNIN).putExtra(EXTRA_LOGIN_WITH_PAYMENT, isLoginWithPayment).putExtra(EXTRA_SOCIAL_LOGIN, isSocialLogin));
    }

    /**
     * Relaunches as card registration; the card-list step uses it when a payment login finds no
     * saved cards.
     */
    public void changeToCreditCardFlow()
    {
        isChangingFlux = true;

    	finish();
    	startActivity(new Intent(this, NordaRex_WizardAccount.class).putExtra("type", WIZ_CREDCARD_DEFAULT).putExtra(EXTRA_LOGIN_WITH_PAYMENT, isLoginWithPayment).putExtra(EXTRA_SOCIAL_LOGIN, isSocialLogin));
    }

    /**
     * Relaunches with whichever social flow type startLogin picked from the password state.
     */
    public void changeToSocialStartLoginFlow(int flowType)
    {
        isChangingFlux = true;

        finish();
        startActivity(new Intent(this, NordaRex_WizardAccount.class).putExtra("type", flowType).putExtra(EXTRA_LOGIN_WITH_PAYMENT, isLoginWithPayment).putExtra(EXTRA_SOCIAL_LOGIN, isSocialLogin));
    }

    /**
     * Replaces the three required-field flags with the server's list, matching names without
     * regard to case: ["cpf", "BIRTHDATE"] leaves name false and CPF and birthdate true; an empty
     * array clears all three.
     */
    public void setRequiredDataInLogin(JsonArray data)
    {
        needsNameInLogin = false;
        needsCpfInLogin = false;
        needsBirthdateInLogin = false;

        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getAsString().equalsIgnoreCase("fullName")) {
                needsNameInLogin = true;
            }
            if (data.get(i).getAsString().equalsIgnoreCase("cpf")) {
                needsCpfInLogin = true;
            }
            if (data.get(i).getAsString().equalsIgnoreCase("birthdate")) {
                needsBirthdateInLogin = true;
            }
        }
    }

    /**
     * Advances one page or, on the last page, finishes with RESULT_OK; either way it then reports
     * the screen change to analytics.
     */
    public void next() {
        // The fragment is taken before the move so analytics can tell where the user came from,
        // which the password screen name depends on.
        Fragment fragment = getCurrentFragment();

        if (lastFragment()) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (mPager.getCurrentItem() == mCurrentPageSequence.size()) {
            mStepPagerStrip.setVisibility(View.INVISIBLE);
        } else {
            mStepPagerStrip.setVisibility(View.VISIBLE);
            // The strip is shown again on each forward move.
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
        }

        sendAnalyticsDataScreen(fragment, getCurrentFragment());
    }

    /**
     * Steps back one page; on page 0 it does nothing.
     */
    public void prev() {
        if (mPager.getCurrentItem() > 0) {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    /**
     * Maps the type of the new page's fragment to an analytics screen name; types not listed, and
     * a null new fragment, send nothing.
     */
    private void sendAnalyticsDataScreen(Fragment fragmentOld, Fragment fragmentNew) {
        if (fragmentNew instanceof NordaRex_GetNameFragment) {
            new NordaRex_Analytics(this).sendDataScreen("cadastro_nome");
        } else if (fragmentNew instanceof NordaRex_GetPreSingInFragment) {
            new NordaRex_Analytics(this).sendDataScreen("login_email_telefone");
        } else if (fragmentNew instanceof NordaRex_GetPasswordFragment) {
            // The password page is reported under one of three names: the default, a sign-up name
            // when coming from birthdate, and a repeat name when coming from another password
            // page.
            String screenName = "login_senha";

            if (fragmentOld instanceof NordaRex_GetBirthdateFragment) {
                screenName = "cadastro_senha";
            } else if (fragmentOld instanceof NordaRex_GetPasswordFragment) {
                screenName = "cadastro_repetir_senha";
            }

            new NordaRex_Analytics(this).sendDataScreen(screenName);
        } else if (fragmentNew instanceof NordaRex_GetPhoneFragment) {
            new NordaRex_Analytics(this).sendDataScreen("cadastro_celular");
        } else if (fragmentNew instanceof NordaRex_GetChallengeFragment) {
            new NordaRex_Analytics(this).sendDataScreen("cadastro_sms");
        } else if (fragmentNew instanceof NordaRex_GetEmailFragment) {
            new NordaRex_Analytics(this).sendDataScreen("cadastro_email");
        } else if (fragmentNew instanceof NordaRex_GetBirthdateFragment) {
            new NordaRex_Analytics(this).sendDataScreen("cadastro_data_nascimento");
        } else if (fragmentNew instanceof NordaRex_GetUseTermsFragment) {
            new NordaRex_Analytics(this).sendDataScreen("aceite_termos");
        } else if (fragmentNew instanceof NordaRex_SignUpSuccessFragment) {
            new NordaRex_Analytics(this).sendDataScreen("bem_vindo");
        } else if (fragmentNew instanceof NordaRex_GetCpfFragment) {
            new NordaRex_Analytics(this).sendDataScreen("cadastro_cpf");
        } else if (fragmentNew instanceof NordaRex_GetCreditCardTypeFragment) {
            new NordaRex_Analytics(this).sendDataScreen("cadastro_tipo_cartao");
        } else if (fragmentNew instanceof NordaRex_GetCreditCardNumberFragment) {
            new NordaRex_Analytics(this).sendDataScreen("cadastro_numero_cartao");
        } else if (fragmentNew instanceof NordaRex_GetCreditCardNameFragment) {
            new NordaRex_Analytics(this).sendDataScreen("cadastro_nome_cartao");
        } else if (fragmentNew instanceof NordaRex_GetCreditCardDueDateFragment) {
            new NordaRex_Analytics(this).sendDataScreen("cadastro_data_cartao");
        } else if (fragmentNew instanceof NordaRex_GetCreditCardCVVFragment) {
            new NordaRex_Analytics(this).sendDataScreen("cadastro_cvv_cartao");
        }
    }

    /**
     * Builds the completeLogin request body and sends it; the loader stays on until the login
     * chain in onSuccess or onFailure stops it.
     */
    public void finalizeLogin() {
        startLoader();
        JsonObject accountData = new JsonObject();

        // accountData gets the device first, so it is never empty and is attached to every request
        // further down.
        NordaRex_Device device = new NordaRex_Device();
        accountData.add("device", device.getDeviceGson(this));

        // Each profile field is sent only if it is still needed and present in the temporary user,
        // and its flag is cleared once sent, so the card-list step sees it as satisfied.
        if (needsNameInLogin && (NordaRex_TempUser.getInstance().getFullName() != null && !NordaRex_TempUser.getInstance().getFullName().isEmpty())) {
            accountData.addProperty("fullName", NordaRex_TempUser.getInstance().getFullName());
            needsNameInLogin = false;
        }

        // The CPF is stripped to digits: "123.456.789-00" becomes "12345678900".
        if (needsCpfInLogin && NordaRex_TempUser.getInstance().getUserCPF() != null) {
            accountData.addProperty("cpf", NordaRex_TempUser.getInstance().getUserCPF().replaceAll("[^\\d]", ""));
            needsCpfInLogin = false;
        }

        if (needsBirthdateInLogin && NordaRex_TempUser.getInstance().getFormattedBirthdate() != null) {
            accountData.addProperty("birthdate", NordaRex_TempUser.getInstance().getFormattedBirthdate());
            needsBirthdateInLogin = false;
        }

        // The core body holds its own device object, apart from the one in accountData.
        JsonObject core = new JsonObject();
        core.add("device", new NordaRex_Device().getDeviceGson(this));
        core.addProperty("loginToken", NordaRex_TempUser.getInstance().getTempToken());

        // A stored password wins; when there is none, the challenge code is sent instead, so the
        // trusted-device challenge path works without a password.
        if (NordaRex_TempUser.getInstance().getPassword() != null)
            core.addProperty("password", NordaRex_TempUser.getInstance().getPassword());
        else
            core.addProperty("challenge", NordaRex_TempUser.getInstance().getChallenge());

        if (accountData.size() > 0) {
            core.add("accountData", accountData);
        }

        // Geolocation is optional and added only when a location is available.
        JsonObject location = NordaRex_SystemUtils.getLocation();
        if (location != null) {
            core.add("geolocation", location);
        }

        String applicationName = this.getApplicationContext().getPackageName();

        // Third-party account fields are added only for a social login that already holds a social
        // token.
        if (isSocialLogin && NordaRex_TempUser.getInstance().getSocialToken() != null) {
            core.addProperty("thirdPartyAccount", NordaRex_Lib4all.getInstance().getThirdPartyLoginAppName());
            core.addProperty("thirdPartyToken", NordaRex_TempUser.getInstance().getSocialToken());
            core.addProperty("thirdPartyType", NordaRex_TempUser.getInstance().getSocialType());

            // nativeSDK is true only when the package name matches the fixed value; for any other
            // package it is false.
            if (applicationName.equals("com.nordarex.marketplace")) {
                core.addProperty("nativeSDK", true);
            } else {
                core.addProperty("nativeSDK", false);
            }
        }

        // The request body carries credentials and tokens, so it is not logged
        Log.v("Google2", "JSON enviado: (completeLogin)");

        // The result comes back as COMPLETE_LOGIN in onSuccess or onFailure.
        NordaRex_AccountCore.getNetwork().completeLogin(core, this);
    }

    /**
     * Needs both fine and coarse location permission to go on. With them, any enabled GPS or
     * network provider advances one page; with both providers off, the GPS-enabling activity opens
     * without asking for permission; without both permissions, it opens and asks. Either way,
     * onActivityResult runs this method again on RESULT_OK.
     */
    public void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            NordaRex_Lib4all.getInstance().initLocationManager(this);

            LocationManager l = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean n1 = l.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean n2 = l.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // One enabled provider is enough to advance, without animation, and the card-type
            // screen is reported to analytics directly because next is not used.
            if (n1 || n2) {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1, false);
                new NordaRex_Analytics(this).sendDataScreen("cadastro_tipo_cartao");
            } else {
                Intent i = new Intent(this, NordaRex_EnableGPSFluxActivity.class);
                i.putExtra("aks_for_gps_permission", false);
                startActivityForResult(i, REQUEST_GPS_PERMISSION);
            }
        } else {
            Intent i = new Intent(this, NordaRex_EnableGPSFluxActivity.class);
            i.putExtra("aks_for_gps_permission", true);
            startActivityForResult(i, REQUEST_LOCATION_PERMISSION);
        }

    }

    /**
     * Refreshes the page list from the model, then the cutoff, the strip length and finally the
     * adapter, in that order, because the adapter count depends on both the list and the cutoff.
     */
    @Override
    public void onPageTreeChanged() {
        mCurrentPageSequence = mWizardModel.getCurrentPageSequence();
        recalculateCutOffPage();
        mStepPagerStrip.setPageCount(mCurrentPageSequence.size());
        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the model's pages, but only up to and including the first required page that is not
     * completed.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        private int mCutOffPage;
        private Fragment mPrimaryItem;

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * A fresh fragment is created from the page every time it is called.
         */
        @Override
        public Fragment getItem(int i) {
            return mCurrentPageSequence.get(i).createFragment();
        }

        /**
         * Only the fragment on screen keeps its position; every other one reports POSITION_NONE,
         * so notifyDataSetChanged rebuilds all the off-screen pages.
         */
        @Override
        public int getItemPosition(Object object) {
            if (object == mPrimaryItem) {
                return POSITION_UNCHANGED;
            }

            return POSITION_NONE;
        }

        /**
         * Records the fragment on screen, which getItemPosition compares against.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            mPrimaryItem = (Fragment) object;
        }

        /**
         * Example: 5 pages with the cutoff at 2 gives min(3, 5) = 3 reachable pages; when no page
         * blocks, the cutoff is size + 1 and the count is the full size.
         */
        @Override
        public int getCount() {
            if (mCurrentPageSequence == null) {
                return 0;
            }
            return Math.min(mCutOffPage + 1, mCurrentPageSequence.size());
        }

        public int getCutOffPage() {
            return mCutOffPage;
        }

        /**
         * A negative cutoff is stored as Integer.MAX_VALUE.
         */
        public void setCutOffPage(int cutOffPage) {
            if (cutOffPage < 0) {
                cutOffPage = Integer.MAX_VALUE;
            }

            mCutOffPage = cutOffPage;
        }
    }

    /**
     * Stops tunnel polling when the user comes back before any social data arrived, restarts the
     * loader after a social token came in, and keeps the soft keyboard hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Unsubscribes the poll and drops any delayed retry, so no further waitForTunnel call runs
        // after the user has returned.
        if (!gotSocialData) {
            if (tunnelWasOpen) {
                stopLoader();
                waitForTunnelCall.unsubscribe();
                tunnelRetryHandler.removeCallbacksAndMessages(null);
                tunnelWasOpen = false;
                Log.i("SOCIAL TUNNEL", "parei!");
            }
        }

        // Stops and then starts the loader so it shows while the third-party login started
        // together with this flag is pending.
        if (isTunnelOpen) {
            isTunnelOpen = false;
            stopLoader();
            startLoader();
        }

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Cleans up, then reports the login outcome. The temporary data is kept across flow changes; a
     * login that still lacks required fields is logged out, and a new login is saved to the shared
     * session and reported to the host callback.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        mWizardModel.unregisterListener(this);

        stopLoader();
        tunnelRetryHandler.removeCallbacksAndMessages(null);

        // A flow change keeps the temporary user, card and account-core user for the next
        // instance; any other ending clears them.
        if (!isChangingFlux) {
            NordaRex_TempUser.getInstance().clearUser();
            NordaRex_TempCreditCard.getInstance().clear();
            NordaRex_AccountCore.getInstance().clearUser();
        }

        // With required fields still pending, the session is logged out and the method returns
        // early, skipping the shared-session save, the callback and the tunnel unsubscribe.
        if (NordaRexPayment.isLogged() && needsRequiredFields) {
            NordaRexPayment.logout(this, new NordaRex_LogoutCallback() {
                @Override
                public void onLogout() {
                }
            });

            return;
        }

        // Only a login made during this wizard is saved to the shared session.
        if (!userWasLogged && NordaRexPayment.isLogged()) {
            saveUserInSharedSessionAccount();
        }

        // The callback fires only when this instance was not replaced by a flow change, a session
        // exists and the caller asked for it; library data is then flushed and the component
        // reset.
        if ((!isChangingFlux && NordaRexPayment.isLogged()) && shouldCallCallback) {
            NordaRex_LoginCallback callback = NordaRex_Lib4all.getInstance().getLoginCallback();

            if (callback != null)
            callback.onLogin(NordaRex_SessionToken.getSessionToken(), NordaRex_UserPersistence.getInstance().getUserEmail(), NordaRex_UserPersistence.getInstance().getUserPhone());
        
            NordaRex_Lib4all.flushData();
            NordaRex_Lib4all.getInstance().resetComponent();
        }
        
        // waitForTunnelCall is null unless a tunnel was opened; the empty catch absorbs that case.
        try {
          waitForTunnelCall.unsubscribe();
        } catch (Exception e) {}
    }

    /**
     * Starts one poll of the tunnel; the result arrives as WAIT_FOR_TUNNEL, and the success and
     * failure handlers call this again to keep polling.
     */
    public void waitForTunnel(String tunnel)
    {
        tunnelWasOpen = true;
        this.tunnelToken = tunnel;

        waitForTunnelCall = NordaRex_AccountCore.getNetwork().waitForTunnel(tunnel, this);
    }

    /**
     * Failures are printed and not passed on, so destruction goes on even if saving fails.
     */
    private void saveUserInSharedSessionAccount() {
        try {
            NordaRex_SharedSessionUtil.saveSharedSessionAccount(this,
                    NordaRex_UserPersistence.getInstance().getActiveUser().getFullName(),
                    NordaRex_UserPersistence.getInstance().getUserEmail(),
                    NordaRex_UserPersistence.getInstance().getUserPhone());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the model under "model", the key onCreate restores from.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("model", mWizardModel.save());
    }

    /**
     * Only a required page can move the cutoff, and the adapter is notified only when the cutoff
     * actually changed.
     */
    @Override
    public void onPageDataChanged(NordaRex_Page page) {
        if (page.isRequired()) {
            if (recalculateCutOffPage()) {
                mPagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The action-bar home button runs the same logic as the back button.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets page fragments find their model page by key.
     */
    @Override
    public NordaRex_Page onGetPage(String key) {
        return mWizardModel.findByKey(key);
    }

    /**
     * Moves the cutoff to the first required page that is not completed, and reports whether it
     * changed so callers can skip needless adapter refreshes.
     */
    private boolean recalculateCutOffPage() {
        // Cut off the pager adapter at first required page that isn't completed
        int cutOffPage = mCurrentPageSequence.size() + 1;
        // Example: pages [done, done, required-incomplete, x] give a cutoff of 2; if all pages are
        // complete, the cutoff stays at size + 1.
        for (int i = 0; i < mCurrentPageSequence.size(); i++) {
            NordaRex_Page page = mCurrentPageSequence.get(i);
            if (page.isRequired() && !page.isCompleted()) {
                cutOffPage = i;
                break;
            }
        }

        if (mPagerAdapter.getCutOffPage() != cutOffPage) {
            mPagerAdapter.setCutOffPage(cutOffPage);
            return true;
        }

        return false;
    }

    /**
     * The card was saved: the wizard ends with RESULT_OK, and for a payment login it goes on to
     * the payment screen with the entered CVV.
     */
    @Override
    public void onCardAddedSuccess(String cvv) {
        setResult(RESULT_OK);
        finish();

        if (isLoginWithPayment) {
            callSignPayActivity(true, cvv);
        }
    }

    /**
     * Opens the payment activity, either straight to payment or through its own screen, passing
     * the CVV if there is one, then finishes this wizard.
     */
    private void callSignPayActivity(boolean justPayWithoutPayWithThisScreen, String cvv) {
        Intent i = new Intent(NordaRex_WizardAccount.this, NordaRex_SignInPayFluxActivity.class);
        i.putExtra("just_pay_without_pay_with_this_screen", justPayWithoutPayWithThisScreen);
        i.putExtra("extra_card_cvv", cvv);
        startActivity(i);
        finish();
    }

    /**
     * The Google API client callbacks only log.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.v("FACEBOOK", "Logou " + bundle.toString());
        Log.d("TesteFacebook", "onConnected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.v("FACEBOOK", "Conexão suspensa");
        Log.d("TesteFacebook", "LoginManager onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.v("FACEBOOK", "OnConnectionFailed");
        Log.d("TesteFacebook", "LoginManager onConnectionFailed");
    }

    /**
     * Drives the login chain: COMPLETE_LOGIN stores the session, then account data, profile photo
     * and card list are fetched in turn; tunnel, third-party login and startLogin results move the
     * social path along.
     */
    @Override
    public void onSuccess(Object result, int resultCode, int taskNumber) {
        // Every success payload is treated as a JsonObject.
        JsonObject object = (JsonObject) result;

        switch (NordaRex_ConsumerService.TAG.getType(taskNumber)) {
            case COMPLETE_LOGIN:
                // Both fields have to be present in the response; the session is stored before the
                // account data request, which needs it.
                String sessionToken = object.get("sessionToken").getAsString();
                String sessionId = object.get("sessionId").getAsString();

                NordaRex_SessionToken.setSessionToken(sessionToken);

                NordaRex_UserPersistence.getInstance().setSessionId(sessionId);

                // Each step's success starts the next request, with this activity as listener
                // again.
                NordaRex_AccountCore.getNetwork().getAccountData(this);
                break;
            case GETTING_ACCOUNT_DATA:
                NordaRex_AccountCore.getNetwork().getAccountPhoto(this, this);
                break;
            case GET_PROFILE_PHOTO:
                NordaRex_AccountCore.getNetwork().getUserCardList(getBaseContext(), this);
                break;
            case GETTING_ACCOUNT_CARD_LIST:
                switch (NordaRex_ServerCode.getType(resultCode)) {
                    case SUCCESS:
                        stopLoader();

                        // A payment login with no saved cards switches to card registration; with
                        // cards it goes to payment.
                        if (isLoginWithPayment) {
                            if (NordaRex_CreditCardPersistence.getInstance().getCreditCardList().isEmpty()) {
                                changeToCreditCardFlow();
                            } else {
                                callSignPayActivity(false, null);
                            }
                        } else {
                            // && binds tighter than ||: finish when neither name nor birthdate is
                            // needed and CPF is not both needed and required, or whenever the
                            // login is social. Example: birthdate still needed, not social →
                            // next() to the required-fields page.
                            if ((!needsNameInLogin && !needsBirthdateInLogin) && !(needsCpfInLogin && NordaRex_Lib4all.isNeedsCpf()) || isSocialLogin) {
                                finish();
                            } else {
                                // Marks the session as incomplete, so onDestroy logs out if the
                                // wizard is left before the fields are filled.
                                needsRequiredFields = true;
                                next();
                            }
                        }
                        break;
                    default:
                        // A card-list result other than success shows the raw payload in a toast,
                        // and the loader has not been stopped on this path.
                        Toast.makeText(this, result.toString(), Toast.LENGTH_LONG).show();
                        break;
                }
                break;
            case WAIT_FOR_TUNNEL:
                switch (NordaRex_ServerCode.getType(resultCode)) {
                    case SUCCESS:
                        // Only status 0 carries the token in "data"; any other status polls again
                        // at once, unlike the failure path, which waits 1000 ms.
                        if (object.get("status").getAsInt() == 0) { 
                            NordaRex_TempUser.getInstance().setSocialToken(object.get("data").getAsString());
                            Log.d("SOCIAL FACEBOOK DATA", "social token received");

                            // Brings this activity back to the front, clearing any activities
                            // above it and reusing the existing instance instead of creating
                            // another.
                            Intent i = new Intent(this, NordaRex_WizardAccount.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            startActivity(i);

                            // Set after startActivity so the following onResume restarts the
                            // loader for the third-party login.
                            isTunnelOpen = true;

                            Log.i("SOCIAL LOGIN", "chamando thirdPartyLogin!");
                            NordaRex_AccountCore.getNetwork().thirdPartyLogin(this, NordaRex_TempUser.getInstance().getSocialToken(), NordaRex_TempUser.getInstance().getSocialType(), false, this);
                        } else {
                            waitForTunnel(tunnelToken);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // An existing account gets its session stored and joins the normal login chain at
            // account data; a new account copies its name and e-mail into the temporary user and
            // starts login by e-mail, or goes to sign-up when there is no e-mail.
            case THIRD_PARTY_LOGIN:
                switch (NordaRex_ServerCode.getType(resultCode)) {
                    case SUCCESS:
                    	try {
                        	// The org.json copy is used only for isNull, which is true both for a
                        	// missing key and for an explicit JSON null.
                        	JSONObject jObject = new JSONObject(object.toString());
                        	
                        	gotSocialData = true;
                        	isSocialLogin = true;
                        	if (object.get("hasAccount").getAsBoolean()) {
                        	    String sessionT = object.get("sessionToken").getAsString();
                        	    // Unlike COMPLETE_LOGIN, sessionId is read as an integer here and
                        	    // stored as its decimal string.
                        	    int sId = object.get("sessionId").getAsInt();
                        	    
                        	    NordaRex_SessionToken.setSessionToken(sessionT);

                        	    NordaRex_UserPersistence.getInstance().setSessionId(String.valueOf(sId));

                        	    NordaRex_AccountCore.getNetwork().getAccountData(this);
                            } else {
                        	    if (!jObject.isNull("name")) {
                        		NordaRex_TempUser.getInstance().setFullName(object.get("name").getAsString());
                        	    }
                        	    
                        	    if (!jObject.isNull("email")) {
                        		String email = object.get("email").getAsString();
                        		NordaRex_TempUser.getInstance().setUserEmail(email);
                        		
                        		// The startLogin result arrives as START_LOGIN below.
                        		NordaRex_AccountCore.getNetwork().startLogin(getBaseContext(), true, email, this);
                        	    } else {
                        		changeToSingUpFlow();
                        	    }
                            }
                    	} catch (JSONException e) {
                    	    e.printStackTrace();
                    	    stopLoader();

                    	    // A parse failure logs out and shows a retry message.
                    	    NordaRexPayment.logout(this);
                    	    showCustomDialog("Atenção", "Ocorreu um erro ao logar, por favor " +
                                "tente novamente", "Ok", true);
                    	}
                        break;
                    default:
                        break;
                }
                break;
            // Stores the masked contacts and password state, then relaunches in the social flow
            // matching that state; an account without a password is sent a login SMS before
            // switching to the challenge flow.
            case START_LOGIN:
                switch (NordaRex_ServerCode.getType(resultCode)) {
                    case SUCCESS:
                    	stopLoader();

                        boolean hasPassword = object.get("hasPassword").getAsBoolean();
                        boolean isBlocked = object.get("isPasswordBlocked").getAsBoolean();
                    	
                    	NordaRex_TempUser.getInstance().setMaskedEmail(object.get("maskedEmailAddress").getAsString());
                    	NordaRex_TempUser.getInstance().setMaskedPhone(object.get("maskedPhone").getAsString());
                    	NordaRex_TempUser.getInstance().setLoginHasPassword(hasPassword);
                    	NordaRex_TempUser.getInstance().setLoginIsPasswordBlocked(isBlocked);

                        if (hasPassword) {
                            if (isBlocked) {
                                changeToSocialStartLoginFlow(WIZ_SOCIAL_LOGIN_WITH_PASSWORD_BLOCKED);
                            } else {
                                changeToSocialStartLoginFlow(WIZ_SOCIAL_LOGIN_WITH_PASSWORD);
                            }
                        } else {
                            NordaRex_AccountCore.getNetwork().sendLoginSms(true, this);
                            changeToSocialStartLoginFlow(WIZ_SOCIAL_LOGIN_WITH_CHALLENGE);
                        }
                        break;
                    default:
                        break;
                }
            // START_LOGIN has no break after its inner switch and falls through to here; default
            // only breaks.
            default:
        		break;
        }
    }

    /**
     * Failure handling for each task: most steps stop the loader and show the server's error
     * message from the HTTP error body, or a generic one if the body cannot be read; failures
     * after login log out, and tunnel failures retry.
     */
    @Override
    public void onFailure(Throwable ex, int taskNumber) {
        switch (NordaRex_ConsumerService.TAG.getType(taskNumber))
        {
            case COMPLETE_LOGIN:
                stopLoader();
            	// The code comparison matches only when the server sends "code" as a JSON string,
            	// because equals compares against a String.
            	if(ex instanceof HttpException) {
            		try {
            			JSONObject response = new JSONObject(((HttpException) ex).response().errorBody().string());
            			// Error code "4.47" switches to the trusted-device challenge after
            			// requesting the login SMS. Any other code shows the server's message. If
            			// the error body cannot be parsed, the generic error is shown.
            			if (response.getJSONObject("error").get("code").equals("4.47")) {
                            NordaRex_AccountCore.getNetwork().sendLoginSms(true, this);
                            changeToChallengeFlow();
                        } else {
                            showCustomDialog("Atenção", response.getJSONObject("error").getString("message"), "Ok", true);
                        }
            		} catch (Exception e) {
            			e.printStackTrace();
            			showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
            		}
            	}else{
            		showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.",
                    "Ok", true);
            	}
                break;
            // Account data, profile photo and card list failures all log out first, so a
            // half-finished login leaves no session behind.
            case GETTING_ACCOUNT_DATA:
                stopLoader();

                NordaRexPayment.logout(this);
            	if(ex instanceof HttpException) {
            		try {
                        JSONObject response = new JSONObject(((HttpException) ex).response().errorBody().string());
                        showCustomDialog("Atenção", response.getJSONObject("error").getString("message"), "Ok", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                    }
                } else {
                    showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
            	}
                break;
            case GET_PROFILE_PHOTO:
                stopLoader();

            	NordaRexPayment.logout(this);
            	if(ex instanceof HttpException) {
                    try {
                        JSONObject response = new JSONObject(((HttpException) ex).response().errorBody().string());
                        showCustomDialog("Atenção", response.getJSONObject("error").getString("message"), "Ok", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                    }
            	} else {
            		showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
            	}
            	break;
            case GETTING_ACCOUNT_CARD_LIST:
                stopLoader();
            	NordaRexPayment.logout(this);
            	if(ex instanceof HttpException) {
            		try {
            			JSONObject response = new JSONObject(((HttpException) ex).response().errorBody().string());
            			showCustomDialog("Atenção", response.getJSONObject("error").getString("message"), "Ok", true);
            		} catch (Exception e) {
            			e.printStackTrace();
            			showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
            		}
            	}else{
            		showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
            	}
                break;
            case WAIT_FOR_TUNNEL:
                // Poll the tunnel again after a short delay
                final Handler handler = tunnelRetryHandler;
                // Retries after 1000 ms on the activity's handler so onResume or onDestroy can
                // cancel it; the retry reuses the stored tunnelToken.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        waitForTunnel(tunnelToken); 
                    }
                }, 1000);
                break;
            // Only HTTP errors show a dialog here; any other failure just stops the loader.
            case THIRD_PARTY_LOGIN:
            	stopLoader();
                if (ex instanceof HttpException) {
                    try {
                    	JSONObject response = new JSONObject(((HttpException) ex).response().errorBody().string());
                    	String message = response.getJSONObject("error").getString("message");
                    	showCustomDialog("Atenção", message, "Entendi", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                    }
                }
            	break;
            case START_LOGIN:
                stopLoader();

                if (ex instanceof HttpException) {
                	try {
                	    JSONObject response = new JSONObject(((HttpException) ex).response().errorBody().string());
                	    if (response.has("error")) {
                            // Error code "3.25" sends the user to sign-up instead of showing a
                            // message; it has to arrive as a string to match.
                            if (response.getJSONObject("error").get("code").equals("3.25")) {
                                changeToSingUpFlow();
                            } else {
                                showCustomDialog("Atenção", response.getJSONObject("error").getString("message"), "Ok", true);
                            }
                        } else {
                            showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                        }
            		} catch (Exception e) {
            			e.printStackTrace();
            			showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
            		}
            	} else {
            		showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
            	}
            	break;
            default:
        		break;
        }
    }

    /**
     * Returns an unshown builder with the standard title, the icon and the message in a centred
     * black TextView; the caller adds the buttons and shows it.
     */
    public AlertDialog.Builder createAlertDialog(String message)
    {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

    	alertDialog.setTitle("Atenção");
		alertDialog.setIcon(R.drawable.nordarex_logo_4all);
		TextView tview = new TextView(this);
		// Padding is in pixels and the text size of 16 is in sp, as TextView interprets these
		// calls.
		tview.setPadding(20, 40, 20, 20);
		tview.setTextSize(16);
		tview.setText(message);
		tview.setGravity(Gravity.CENTER_HORIZONTAL);
		tview.setTextColor(Color.BLACK);
		alertDialog.setView(tview);

    	return alertDialog;
    }

    /**
     * Delegates to the shared dialog helper, which takes this activity as its context.
     */
    public void showCustomDialog(String title, String message, String action, boolean isError) {
        NordaRex_CustomDialogUtil.getInstance(this).show(title, message, action, isError);
    }

    /**
     * Shows a full-screen dialog whose only way out ends the activity, used for conditions such as
     * the age check where the wizard cannot continue.
     */
    public void showErrorDialogAndFinishActivity(String title, String message, String action) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Light);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.nordarex_custom_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        ImageView img = (ImageView) dialog.findViewById(R.id.imageView);
        TextView tview = (TextView) dialog.findViewById(R.id.title);
        TextView tviewMessage = (TextView) dialog.findViewById(R.id.message);
        TextView closeButton = (TextView) dialog.findViewById(R.id.btn_close_modal_text);

        Drawable draw = ContextCompat.getDrawable(this, R.drawable.nordarex_wizard_icon_error);
        // MULTIPLY tints the error icon with the error colour while keeping its transparency.
        draw.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.nordaRexErrorColor), PorterDuff.Mode.MULTIPLY));
        img.setImageDrawable(draw);

        tview.setText(title);
        tviewMessage.setText(message);
        closeButton.setText(action);

        FrameLayout btnCloseModal = (FrameLayout) dialog.findViewById(R.id.btn_close_modal);

        // The back key closes the dialog and finishes the activity; because true is returned for
        // every key, the dialog consumes all key events.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                    dialog.dismiss();
                }
                return true;
            }
        });

        btnCloseModal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }

    /**
     * The GPS flow reports back here: RESULT_OK runs checkPermissions again, which advances or
     * reopens the flow, while any other result closes the wizard. Other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_GPS_PERMISSION || requestCode == REQUEST_LOCATION_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                checkPermissions();
            } else {
                finish();
            }

            return;
        }
    }

    /**
     * Unlike checkPermissions, either permission is enough here. When one is granted, the user
     * confirms a notice and the wizard advances one page; otherwise a rationale dialog or a direct
     * request asks for both, using request code 1.
     */
    private void asksForGPS() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            new android.support.v7.app.AlertDialog.Builder(this).setTitle("Solicitação de permissão").setMessage("UTILIZANDO GEOLOCALIZAÇÃO DO USUÁRIO.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1, false);
                }
            }).setIcon(R.drawable.nordarex_logo_4all).show();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(NordaRex_WizardAccount.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // The permission request runs only after the user confirms the rationale.
            new android.support.v7.app.AlertDialog.Builder(NordaRex_WizardAccount.this).setTitle("Solicitação de permissão").setMessage("O aplicativo 4all " + "utiliza a geolocalização para segurança de sua conta.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ActivityCompat.requestPermissions(NordaRex_WizardAccount.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);

                }
            }).setIcon(R.drawable.nordarex_logo_4all).show();

        } else {
            ActivityCompat.requestPermissions(NordaRex_WizardAccount.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    /**
     * Called by the GPS-enabling fragment and routed to the same permission check.
     */
    @Override
    public void onAsksGPSEnabling() {
        asksForGPS();
    }

    /**
     * Opens this application's system settings page, where permissions can be granted by hand.
     */
    @Override
    public void onGPSConfigScreenButton() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Handles the permission requests made with codes 1 and 2; only the first grant result, fine
     * location, is checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // Code 1 comes from asksForGPS: a grant starts location updates and advances a page; a
            // denial shows the rationale again, re-asking with code 2, or replaces the card
            // container with GPS setup instructions.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    NordaRex_Lib4all.getInstance().initLocationManager(NordaRex_WizardAccount.this);
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1, false);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(NordaRex_WizardAccount.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        new android.support.v7.app.AlertDialog.Builder(NordaRex_WizardAccount.this).setTitle("Solicitação de permissão").setMessage("O aplicativo 4all " + "utiliza a geolocalização para segurança de sua conta.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(NordaRex_WizardAccount.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);

                            }
                        }).setIcon(R.drawable.nordarex_logo_4all).show();
                    } else {
                        // The replacement goes into a container that this activity's layout has to
                        // contain.
                        getSupportFragmentManager().beginTransaction().replace(R.id.framelayout_newAddCard_addCC, NordaRex_SetGPSInstructionsFragment.newInstance()).commit();
                    }
                }

                return;
            }
            // Code 2 is the retry: a grant starts location updates but does not advance; a denial
            // can only bring the rationale back.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    NordaRex_Lib4all.getInstance().initLocationManager(NordaRex_WizardAccount.this);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(NordaRex_WizardAccount.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        new android.support.v7.app.AlertDialog.Builder(NordaRex_WizardAccount.this).setTitle("Solicitação de permissão").setMessage("O aplicativo 4all " + "utiliza a geolocalização para segurança de sua conta.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(NordaRex_WizardAccount.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);

                            }
                        }).setIcon(R.drawable.nordarex_logo_4all).show();
                    }
                }
            }
        }

    }

    /**
     * Meets the View.OnClickListener contract; clicks routed to the activity do nothing.
     */
    @Override
    public void onClick(View view) {
    }
}
