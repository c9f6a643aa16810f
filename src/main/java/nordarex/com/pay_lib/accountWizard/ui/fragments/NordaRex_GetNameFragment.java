/*
 * Shows the account wizard page that asks for the user's full name, either to fill it in by hand
 * or to start a Facebook or Google sign-in. The hosting wizard activity is stored as the page
 * callbacks in onAttach, onCreate fetches the page model and records this page's pager index, and
 * onCreateView wires the buttons and fills the field from the shared NordaRex_TempUser. A social
 * button stores the platform, opens a network tunnel, and the tunnel reply in onSuccess opens a
 * Chrome Custom Tab on the third-party login site. The wizard is then told to wait on that tunnel
 * token.
 */
package nordarex.com.pay_lib.accountWizard.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRex_NordaRexURLS;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetName;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;
import nordarex.com.pay_lib.utils.NordaRex_Analytics;
import nordarex.com.pay_lib.utils.NordaRex_ServerCode;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Page fragment hosted by NordaRex_WizardAccount; most steps cast getActivity() to that class, so
 * another host fails with a ClassCastException.
 */
public class NordaRex_GetNameFragment extends NordaRex_FragmentBase {
    /**
     * Bundle key under which create stores the page key that onCreate uses to look up the page
     * model.
     */
    private static final String ARG_KEY = "key";
    /**
     * Base address of the social login page; onSuccess appends the tunnel token, platform,
     * environment and app name as query parameters.
     */
    final String URL_SITE = "https://services.payments.example/thirdPartyLogin/index.html";
    CustomTabsIntent.Builder intentBuilder;
    CustomTabsIntent customTabsIntent;
    /**
     * Social type codes stored on NordaRex_TempUser when a social button is pressed.
     */
    private static final int LOGIN_WITH_FACEBOOK = 1;
    private static final int LOGIN_WITH_GOOGLE = 2;
    /**
     * Set by a social button click and read in onSuccess as the "type" query value, so it must be
     * set before the tunnel reply arrives.
     */
    private String plataform;
    private NordaRex_GetName mPage;
    private EditText mEditText;
    private String tunnelToken;
    /**
     * Set in onAttach and cleared in onDetach; onCreate needs it already set.
     */
    private NordaRex_PageFragmentCallbacks mCallbacks;
    private View rootView;

    /**
     * Puts the key in the fragment arguments, which the framework keeps when it recreates the
     * fragment, so onCreate can find the page again.
     */
    public static NordaRex_GetNameFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        NordaRex_GetNameFragment fragment = new NordaRex_GetNameFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public NordaRex_GetNameFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        String key = args.getString(ARG_KEY);
        // Works because onAttach, which sets mCallbacks, runs before onCreate.
        mPage = (NordaRex_GetName) mCallbacks.onGetPage(key);

        // Registers this page only once; the stored value is the map size before insertion, so the
        // first registered page gets index 0 and the next gets 1. onClickNextButton reads such
        // indexes as pager positions.
        if (!((NordaRex_WizardAccount) getActivity()).addedPages.containsKey(NordaRex_WizardAccount.PageAdded.GetNamePage))
		{
        ((NordaRex_WizardAccount) getActivity()).addedPages.put(NordaRex_WizardAccount.PageAdded.GetNamePage, ((NordaRex_WizardAccount) getActivity()).addedPages.size());
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_four_all_get_name, container, false);
		createBottomBar(rootView);
		// The page model decides the mode: login shows "Entrar" as the title, sign-up shows
		// "Cadastro".
		if (mPage.isLogin())
		{
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Entrar");
		}
		else
		{
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Cadastro");
		}

        mEditText = (EditText) rootView.findViewById(R.id.ed_answer);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT);

        // May itself call onClickNextButton when a social sign-in name is already held, so the
        // field and page must be ready before this.
        updateContentView();

        configureChromeCustomTab();

        rootView.findViewById(R.id.acesseSuaConta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (new NordaRex_Analytics(getActivity())).sendEvent("account", "login", "existing account");
                ((NordaRex_WizardAccount) getActivity()).changeToSingInFlow();
            }
        });


        // Sets the social type and platform before openTunnel, because onSuccess reads plataform
        // to build the login address.
        rootView.findViewById(R.id.btn_social_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NordaRex_SystemUtils.hideKeyboard(getActivity());
                NordaRex_TempUser.getInstance().setSocialType(LOGIN_WITH_FACEBOOK);
                plataform = "facebook";
                (new NordaRex_Analytics(getActivity())).sendEvent("account", "create", "facebook create");
                ((NordaRex_WizardAccount) getActivity()).startLoader();
                final String appPackageName = getActivity().getApplicationContext().getPackageName();

                // Passes this fragment as the listener; the tunnel reply comes back through
                // onSuccess tagged OPEN_TUNNEL.
                NordaRex_AccountCore.getNetwork().openTunnel(NordaRex_GetNameFragment.this);

            }
        });

        rootView.findViewById(R.id.btn_google_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NordaRex_SystemUtils.hideKeyboard(getActivity());
                NordaRex_TempUser.getInstance().setSocialType(LOGIN_WITH_GOOGLE);
                plataform = "google";
                (new NordaRex_Analytics(getActivity())).sendEvent("account", "create", "google create");
                ((NordaRex_WizardAccount) getActivity()).startLoader();
                NordaRex_AccountCore.getNetwork().openTunnel(NordaRex_GetNameFragment.this);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails early if the host cannot supply pages, instead of failing later at onGetPage.
        if (!(activity instanceof NordaRex_PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (NordaRex_PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Either a hardware Enter key or the keyboard's Done action submits the name;
                // returning false leaves the default editor handling in place.
                if ((keyEvent != null && (KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode()))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    onClickNextButton();
                }
                return false;
            }
        });
        updateView();
    }

    /**
     * Builds the Custom Tab intent once per view creation; onSuccess reuses customTabsIntent to
     * open the login page.
     */
    private void configureChromeCustomTab() {
        intentBuilder = new CustomTabsIntent.Builder();
        intentBuilder.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.nordaRexFacebookColor));

        Bitmap backArrow = BitmapFactory.decodeResource(getResources(), R.drawable.nordarex_arrow_back_white);
        intentBuilder.setCloseButtonIcon(backArrow);

        intentBuilder.setExitAnimations(getActivity(), R.anim.nordarex_right_to_left_end, R.anim.nordarex_left_to_right_end);
        intentBuilder.setStartAnimations(getActivity(), R.anim.nordarex_left_to_right_start, R.anim.nordarex_right_to_left_start);

        intentBuilder.setSecondaryToolbarColor(ContextCompat.getColor(getActivity(), R.color.nordaRexPrimaryColor));

        customTabsIntent = intentBuilder.build();

    }

    /**
     * The pager uses this call to tell the page when it is shown or hidden. Hiding closes the
     * keyboard. While this page is current, the field is focused and refreshed, which can
     * auto-advance a social login. An exception is only logged, for example when there is no
     * activity yet.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        try {
            if (mEditText != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (!visible) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            }

            if (((NordaRex_WizardAccount) getActivity()).getCurrentFragment() instanceof NordaRex_GetNameFragment) {
                requestFocusToView(mEditText);
                updateContentView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives focus to the name field; only if it takes focus is the keyboard asked to show for the
     * given field.
     */
    public void requestFocusToView(EditText editText) {
        if (mEditText.requestFocus()) {
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onClickNextButton() {
        if (isValidName(mEditText.getText().toString())) {
            NordaRex_SystemUtils.hideKeyboard(getActivity());
            if (mPage.isLogin()) {
                NordaRex_TempUser.getInstance().setFullName(mEditText.getText().toString());
                if (((NordaRex_WizardAccount) getActivity()).needsCpfInLogin) {
                    int n = ((NordaRex_WizardAccount) getActivity()).addedPages.get(NordaRex_WizardAccount.PageAdded.GetCPFPage);
                    ((NordaRex_WizardAccount) getActivity()).mPager.setCurrentItem(n, false);
                } else if (((NordaRex_WizardAccount) getActivity()).needsBirthdateInLogin) {
                    int n = ((NordaRex_WizardAccount) getActivity()).addedPages.get(NordaRex_WizardAccount.PageAdded.GetBirthdatePage);
                    ((NordaRex_WizardAccount) getActivity()).mPager.setCurrentItem(n, false);
                } else {
                    ((NordaRex_WizardAccount) getActivity()).finalizeLogin();
                }
            } else if (!mEditText.getText().toString().isEmpty()) {
                NordaRex_TempUser.getInstance().setFullName(mEditText.getText().toString());
                super.onClickNextButton();
            } else {
                ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Preencha seu nome completo.", "Ok", true);
            }
        } else {
            ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Nome inválido.", "Ok", true);
        }
    }

    /**
     * The whole string may hold only the listed letters and spaces, and after trimming it needs at
     * least two space-separated parts. "Ana Souza" gives 2 parts and passes. " Ana " trims to one
     * part and fails. "Ana1 Souza" fails the pattern.
     */
    public boolean isValidName(String name) {
        String correctName = "^[a-zA-Z àáâãäåÀÁÂÃÄçÇêéëèêẽÊËÉÈẼÊïíîìÍÌÎÏñÑöòõóôÓÔÕÖÒšŠúüûùÙÚÜÛÿŸýÝžŽ]+$";
        // split(" ") also counts empty parts, so "Ana  Souza" with two spaces gives 3 parts and
        // passes.
        return name.matches(correctName) && name.trim().split(" ").length > 1;
    }

    public void updateContentView() {

        // A name already held in NordaRex_TempUser, for example from social sign-in, fills the
        // field. If this is a social login and this page is current, the page advances on its own.
        if (NordaRex_TempUser.getInstance().getFullName() != null && !NordaRex_TempUser.getInstance().getFullName().isEmpty()) {
            mEditText.setText(NordaRex_TempUser.getInstance().getFullName());

            if (((NordaRex_WizardAccount) getActivity()).isSocialLogin() && ((NordaRex_WizardAccount) getActivity()).getCurrentFragment() instanceof NordaRex_GetNameFragment) {
                onClickNextButton();
            }
        }

        // Applies the library fonts to the whole view, then sets the title and question from the
        // page model through translateStringWizard, rendered as HTML.
        NordaRex_SystemUtils.overrideFonts(getContext(), rootView);
		
		((TextView) rootView.findViewById(android.R.id.title)).setText(Html.fromHtml(translateStringWizard(mPage.getTitle())));
        ((TextView) rootView.findViewById(R.id.tv_ask)).setText(Html.fromHtml(translateStringWizard(mPage.getAsk())));


    }

    /**
     * Only a successful OPEN_TUNNEL reply is acted on; other tags and server codes fall through
     * with nothing done.
     */
    @Override
    public void onSuccess(Object object, int serverCode, int tag) {

        JsonObject response = (JsonObject) object;

        switch (NordaRex_ConsumerService.TAG.getType(tag)) {
            case OPEN_TUNNEL: {
                switch (NordaRex_ServerCode.getType(serverCode)) {
                    case SUCCESS: {
                        // The reply must hold a "tunnelToken" string; it identifies this sign-in
                        // for the site and for waitForTunnel.
                        tunnelToken = response.get("tunnelToken").getAsString();
                        try {


							// The environment parameter is "prod" only for the production URL type
							// and "homolog-interna" for any other.
							String enviromentLog = NordaRex_NordaRexURLS.getNordaRexURLS().getEnviorment() == NordaRex_NordaRexURLS.URLType.PRODUCTION ? "&e=prod" : "&e=homolog-interna";

                            // Only the token is URL-encoded; for token "a b", platform "google"
                            // and production, the address ends in
                            // "?tunnelToken=a+b&type=google&e=prod&app=" followed by the app name.
                            String URL = URL_SITE + "?tunnelToken=" + URLEncoder.encode(tunnelToken, "UTF-8") + "&type=" + plataform + enviromentLog + "&app=" + NordaRex_Lib4all.getInstance().getThirdPartyLoginAppName();

							// NO_HISTORY keeps the tab activity out of the back stack once the
							// user leaves it; CLEAR_TOP is also set on the same intent.
							customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Opens the tab first and then tells the wizard which token to wait
                            // on, so the sign-in result can be matched to this request.
                            customTabsIntent.launchUrl(getActivity(), Uri.parse(URL));
                            ((NordaRex_WizardAccount) getActivity()).waitForTunnel(tunnelToken);

                        } catch (UnsupportedEncodingException e) {
                            // UTF-8 is always supported on Java, so this path is not expected; if
                            // it were taken, no tab would open and waitForTunnel would not be
                            // called.
                            e.printStackTrace();
                        }
                    }
                        break;
                }
            }
            break;
        }
    }
}
