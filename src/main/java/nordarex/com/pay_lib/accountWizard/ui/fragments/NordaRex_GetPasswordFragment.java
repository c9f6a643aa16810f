/*
 * Collects a password on one wizard page, in one of three modes set by the arguments and the page
 * model: choosing a new password, repeating it to confirm, or typing an existing one to log in.
 * The text is kept in the shared NordaRex_TempUser singleton, and the confirmation mode compares
 * against the value stored there by the first mode, so the new-password page has to run before the
 * confirmation page. A valid entry moves the wizard on through the base class onClickNextButton,
 * through the host's finalizeLogin, or through a network call whose reply comes back to onSuccess
 * or onFailure, chosen by request tag. The host activity must be both a NordaRex_WizardAccount and
 * a NordaRex_PageFragmentCallbacks, because the code casts getActivity() to each.
 */
package nordarex.com.pay_lib.accountWizard.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetPassword;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;
import nordarex.com.pay_lib.accountWizardAuxFlow.NordaRex_InputValidator;
import nordarex.com.pay_lib.utils.NordaRex_Analytics;
import nordarex.com.pay_lib.utils.NordaRex_ServerCode;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

/**
 * Página utilizada para pegar o password do usuário
 */

public class NordaRex_GetPasswordFragment extends NordaRex_FragmentBase implements NordaRex_ConsumerService.OnTaskCompleted {

    /**
     * Bundle keys written by create and read back in onCreate; both places must use these same
     * constants.
     */
    private static final String ARG_KEY = "key";
    private static final String ARG_IS_CONFIRMATION = "is_confirmation";
    private static final String ARG_IS_PASSWORD_BLOCKED = "is_password_blocked";

    /**
     * Set in onAttach and cleared in onDetach. onCreate reads it without a null check, which works
     * because Android attaches a fragment before it creates it.
     */
    private NordaRex_PageFragmentCallbacks mCallbacks;
    private EditText edPassword;
    private NordaRex_GetPassword mPage;
    /**
     * isNewPassword comes from the page model, not from the arguments. Together with the other two
     * flags it picks the branch taken in validatePassword and the layout set up in onCreateView.
     */
    public boolean isNewPassword;
    public boolean isConfirmation;
    public boolean isPasswordBlocked;

    /**
     * Holds the layout found by R.id.input_layout_phone; only its hint is changed, in confirmation
     * mode.
     */
    private TextInputLayout input_layout_phone;
    /**
     * Kept so that updateContent can look up views again when it is called from setMenuVisibility,
     * after onCreateView has returned.
     */
    private View rootView;

    /**
     * Puts the page key and both flags into the argument Bundle, which Android keeps when it
     * recreates the fragment. onCreate reads them back from there.
     */
    public static NordaRex_GetPasswordFragment create(String key, boolean isConfirmation, boolean isPasswordBlocked) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        args.putBoolean(ARG_IS_CONFIRMATION, isConfirmation);
        args.putBoolean(ARG_IS_PASSWORD_BLOCKED, isPasswordBlocked);
        NordaRex_GetPasswordFragment fragment = new NordaRex_GetPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public NordaRex_GetPasswordFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String mKey = args.getString(ARG_KEY);
        isConfirmation = args.getBoolean(ARG_IS_CONFIRMATION);
        isPasswordBlocked = args.getBoolean(ARG_IS_PASSWORD_BLOCKED);
        // The key must name a NordaRex_GetPassword page, or this cast throws ClassCastException.
        mPage = (NordaRex_GetPassword) mCallbacks.onGetPage(mKey);
        isNewPassword = mPage.isNewPassword();
        // Records the page's position only the first time; the value is the map size before
        // insertion, so with two pages already recorded this one gets 2. Later recreations do not
        // overwrite it.
        if (!((NordaRex_WizardAccount)getActivity()).addedPages.containsKey(NordaRex_WizardAccount.PageAdded.GetPasswordPage)){
            ((NordaRex_WizardAccount)getActivity()).addedPages.put(NordaRex_WizardAccount.PageAdded.GetPasswordPage, ((NordaRex_WizardAccount) getActivity()).addedPages.size());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The title reads "Cadastro" only when a new password is being set outside a login; a new
        // password set during login, and plain login, both show "Entrar".
        rootView = inflater.inflate(R.layout.fragment_four_all_get_password, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(isNewPassword && !mPage.isLogin() ? "Cadastro" : "Entrar");
        createBottomBar(rootView);

        edPassword = (EditText) rootView.findViewById(R.id.password);
        input_layout_phone = (TextInputLayout) rootView.findViewById(R.id.input_layout_phone);

        // The forgot-password link logs an event, sends the recovery request with this fragment as
        // callback (its reply arrives in onSuccess under RECOVERY_PASSWORD), and shows the dialog
        // at once without waiting for that reply.
        rootView.findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new NordaRex_Analytics(getActivity()).sendEvent("account", "forgot", "forgot password");
                final String identifier = ((NordaRex_WizardAccount) getActivity()).identifier;

                //Serviço para recuperção de senha
                NordaRex_AccountCore.getNetwork().recoveryPassword(identifier, NordaRex_GetPasswordFragment.this);
                new NordaRex_Analytics(getActivity()).sendDataScreen("esqueceu_sua_senha");
                ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Esqueceu sua senha?",
                        "Enviamos um email para o endereço cadastrado (" + NordaRex_TempUser.getInstance().getMaskedEmail() + ") com um link para redefinir sua senha." , "Ok", false);
            }
        });


        // Both new-password modes hide the recovery link. Confirmation mode changes the hint on
        // the EditText and on its layout, so the field and its label show the same text.
        if (isNewPassword) {
            rootView.findViewById(R.id.forgot_password).setVisibility(View.GONE);
            if(isConfirmation) {
                edPassword.setHint("Repetir senha");
                input_layout_phone.setHint("Repetir senha");
            }
        } else
            rootView.findViewById(R.id.forgot_password).setVisibility(View.VISIBLE);
        // Fills in the title and question texts on first display; setMenuVisibility repeats this
        // later.
        updateContent();
        return rootView;
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with a clear message instead of at the first callback use.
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

        edPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Parsed as (event not null and Enter key) or IME done, so a Done action with a
                // null event still validates. Returning false leaves the editor's default handling
                // of the action in place.
                if (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() || actionId == EditorInfo.IME_ACTION_DONE) {
                    validatePassword();
                }
                return false;
            }
        });
        // A page opened as blocked sends the recovery request as soon as its view exists;
        // updateContent shows the matching dialog.
        if(isPasswordBlocked){
            NordaRex_AccountCore.getNetwork().recoveryPassword(((NordaRex_WizardAccount) getActivity()).identifier, this);
        }
    }

    /**
     * Confirmation mode advances only when the text equals the stored first entry. In a login flow
     * it starts the loader and sends the new password, whose reply is handled under
     * SETTING_ACCOUNT_PASSWORD. Outside login it goes straight to the next page, and a mismatch
     * shows a dialog. The first new-password entry must pass isValidPassword before it is stored.
     * Login mode stores the text unchecked and lets the activity finish the login.
     */
    public void validatePassword() {
        if (isNewPassword){
            if(isConfirmation){
                if(edPassword.getText().toString().equals(NordaRex_TempUser.getInstance().getPassword())){
                    if(mPage.isLogin()){
                        ((NordaRex_WizardAccount)getActivity()).startLoader();
                        NordaRex_AccountCore.getNetwork().setNewPassword(null, edPassword.getText().toString(), this);
                    }else
                        super.onClickNextButton();
                }else{
                    ((NordaRex_WizardAccount)getActivity()).showCustomDialog("Atenção", getString(R.string.newSignup_verifyInsertedPin), "Ok", true);
                }
            } else if (isValidPassword(edPassword.getText().toString())) {
                NordaRex_TempUser.getInstance().setPassword(edPassword.getText().toString());
                super.onClickNextButton();
            }
        } else {
            NordaRex_TempUser.getInstance().setPassword(edPassword.getText().toString());
            ((NordaRex_WizardAccount) getActivity()).finalizeLogin();
        }
    }

    /**
     * Accepts only text that has a valid length and contains no e-mail address, CPF sequence or
     * phone sequence, as judged by NordaRex_InputValidator. On failure it shows the validator's
     * message and returns false, so the caller does not advance.
     */
    private boolean isValidPassword(String text) {
        NordaRex_InputValidator validator = NordaRex_InputValidator.newInstance(text);
        if (validator.isValidLength() && !validator.containsEmailAddress() && !validator.containsCpfSequence() && !validator.containsPhoneSequence())
            return true;
        ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", validator.getErrorMessage(), "Ok", true);
        return false;
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        try {
            if (edPassword != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!visible)
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                if (((NordaRex_WizardAccount) getActivity()).getCurrentFragment() instanceof NordaRex_GetPasswordFragment) {
                    requestFocusToView();
                    updateContent();
                }
            }
        } catch (Exception ex) {
            // Any exception here is printed and ignored, so a visibility change cannot crash the
            // page.
            ex.printStackTrace();
        }
    }

    public void requestFocusToView() {
        // The keyboard is requested only when the field actually takes focus; SHOW_IMPLICIT asks
        // for it without forcing it.
        if (edPassword != null && edPassword.requestFocus())
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(edPassword, InputMethodManager.SHOW_IMPLICIT);
    }

    public void updateContent() {
        // Title and question come from the page model, pass through translateStringWizard, and are
        // then parsed as HTML. They are limited to 4 and 2 lines, and updateView from the base
        // class applies any further page state.
        NordaRex_SystemUtils.overrideFonts(getContext(), rootView);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(Html.fromHtml(translateStringWizard(mPage.getTitle())));
        ((TextView) rootView.findViewById(R.id.tv_ask)).setText(Html.fromHtml(translateStringWizard(mPage.getAsk())));

        ((TextView) rootView.findViewById(android.R.id.title)).setMaxLines(4);
        ((TextView) rootView.findViewById(R.id.tv_ask)).setMaxLines(2);
        updateView();

        // This check runs on every call, so while the page is flagged as blocked each refresh from
        // setMenuVisibility shows the dialog again.
        if(isPasswordBlocked){
            new NordaRex_Analytics(getActivity()).sendDataScreen("senha_bloqueada");
            ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Senha bloqueada",
                    "Enviaremos um e-mail para o endereço cadastrado (" + NordaRex_TempUser.getInstance().getUserEmail() + ") " +
                            "para que você possa recuperá-la",
                    "Ok", true);
        }
    }

    @Override
    public void onClickNextButton() {
        // The keyboard is hidden before validation, and the base class's next step is reached only
        // through validatePassword when its checks pass.
        NordaRex_SystemUtils.hideKeyboard(getActivity());
        validatePassword();
    }

    @Override
    public void onSuccess(Object result, int responseStatus, int tag) {
        // Replies are routed by the tag of the request that produced them. A tag not listed here
        // is ignored.
        switch (NordaRex_ConsumerService.TAG.getType(tag)) {
            case COMPLETE_CUSTOMER_CREATION:{
                super.onClickNextButton();
                break;
            }
            // A SUCCESS status does nothing here. Any other status stops the loader, shows the
            // server's error message if the body has one, and gives focus back to the password
            // field. The result is cast to a Gson JsonObject.
            case COMPLETE_LOGIN: {
                switch (NordaRex_ServerCode.getType(responseStatus)) {
                    case SUCCESS: {
                        break;
                    }
                    default:
                        ((NordaRex_WizardAccount) getActivity()).stopLoader();

                        final JsonObject responseJsonObject = (JsonObject) result;
                        if (responseJsonObject.has("error")) {
                            final JsonObject responseError = responseJsonObject.get("error").getAsJsonObject();
                            // Codes 4.36, 4.33 and all others show the same long toast with the
                            // server's message.
                            if (responseError.get("code").getAsString().equalsIgnoreCase("4.36"))
                                Toast.makeText(getActivity(), responseError.get("message").getAsString(), Toast.LENGTH_LONG).show();
                            else if (responseError.get("code").getAsString().equalsIgnoreCase("4.33"))
                                Toast.makeText(getActivity(), responseError.get("message").getAsString(), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getActivity(), responseError.get("message").getAsString(), Toast.LENGTH_LONG).show();
                        }
                        requestFocusToView();
                        break;
                }

                break;
            }

            case SETTING_ACCOUNT_PASSWORD: {
                switch (NordaRex_ServerCode.getType(responseStatus)) {
                    // A 204-type status still has its body checked. If the body carries an error,
                    // the message is shown and the break leaves the page where it is; otherwise
                    // RESULT_OK is set on the activity and the wizard advances. Other statuses
                    // leave the page unchanged.
                    case NO_CONTENT: {
                        ((NordaRex_WizardAccount) getActivity()).stopLoader();

                        if (!(result == null)) {
                            final JsonObject responseJsonObject = (JsonObject) result;
                            if (responseJsonObject.has("error")) {
                                final JsonObject responseError = responseJsonObject.get("error").getAsJsonObject();
                                Toast.makeText(getActivity(), responseError.get("message").getAsString(), Toast.LENGTH_LONG).show();
                                break;
                            }
                        }

                        getActivity().setResult(Activity.RESULT_OK);
                        super.onClickNextButton();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // The loader is stopped after the inner switch for every status, so the NO_CONTENT
            // branch stops it a second time.
            case RECOVERY_PASSWORD:{
                switch (NordaRex_ServerCode.getType(responseStatus)) {
                    case NO_CONTENT:{
                        ((NordaRex_WizardAccount) getActivity()).stopLoader();
                        break;
                    }
                    default:{
                        break;
                    }
                }
                ((NordaRex_WizardAccount) getActivity()).stopLoader();
                break;
            }
        }
    }

    /**
     * The loader is stopped first, for every tag, before the error is examined.
     */
    @Override
    public void onFailure(Throwable throwable, int tag) {
        ((NordaRex_WizardAccount) getActivity()).stopLoader();
        switch (NordaRex_ConsumerService.TAG.getType(tag)) {
            case COMPLETE_LOGIN:{
                // Only an HttpException has an error body to read. Any other throwable gets the
                // generic communication-error dialog.
                if (throwable instanceof HttpException) {
                    try {
                        // The error body is parsed as JSON; a read or parse failure is
                        // printed and the generic server error dialog is shown.
                        JSONObject response = new JSONObject(((HttpException) throwable).response().errorBody().string());

                        if (response.has("error")) {
                            // Code 4.36 shows the server's message. Code 4.33 also sends a
                            // recovery request and names the e-mail address it goes to. Code 4.45
                            // only shows the blocked-password dialog and sends no request. Any
                            // other code shows the server's message.
                            if (response.getJSONObject("error").get("code").equals("4.36")) {
                                ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", response.getJSONObject("error").getString("message"), "Ok", true);
                            } else if (response.getJSONObject("error").get("code").equals("4.33")) {
                                new NordaRex_Analytics(getActivity()).sendDataScreen("senha_bloqueada");

                                NordaRex_AccountCore.getNetwork().recoveryPassword(((NordaRex_WizardAccount) getActivity()).identifier, this);
                                ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção",
                                        "Enviaremos um e-mail para o endereço cadastrado (" + NordaRex_TempUser.getInstance().getUserEmail() + ") para que você possa recuperá-la." , "Ok", true);
                            } else if (response.getJSONObject("error").get("code").equals("4.45")) {
                                new NordaRex_Analytics(getActivity()).sendDataScreen("senha_bloqueada");

                                ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Senha bloqueada",
                                        "Enviaremos um e-mail para o endereço cadastrado (" + NordaRex_TempUser.getInstance().getUserEmail() + ") para que você possa recuperá-la." , "Ok", true);
                            } else {
                                ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", response.getJSONObject("error").getString("message"), "Ok", true);
                            }
                        } else {
                            ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                    }
                } else {
                    ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                }
                break;
            }
            // A server error message is shown with an "Entendi" button. A body without an error
            // key, a body that cannot be parsed, or a non-HTTP failure gets the generic dialog.
            // Tags other than these two only have the loader stopped.
            case SETTING_ACCOUNT_PASSWORD:
                ((NordaRex_WizardAccount) getActivity()).stopLoader();
                if (throwable instanceof HttpException) {
                    try {
                        JSONObject response = new JSONObject(((HttpException) throwable).response().errorBody().string());

                        if (response.has("error"))
                            ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", response.getJSONObject("error").getString("message"), "Entendi", true);
                        else
                            ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);

                    } catch (Exception e) {
                        e.printStackTrace();
                        ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                    }
                } else {
                    ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                }
                break;
        }
    }
}
