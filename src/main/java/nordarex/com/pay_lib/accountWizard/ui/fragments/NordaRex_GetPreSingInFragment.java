/*
 * Drives the first step of sign-in. onClickNextButton turns the input into an identifier and calls
 * startLogin, keeping that identifier in a field because both reply handlers read it. onSuccess
 * copies the masked contacts and the optional missing-data list into shared state and passes the
 * two password flags to chooseBranch. The shared-session path skips the request and calls
 * chooseBranch with flags already held by the wizard, so both paths end in setChoice, which writes
 * "_" in the page data and advances.
 */
package nordarex.com.pay_lib.accountWizard.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRex_TelefoneEmailTextWatcher;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_BranchPagePreSignIn;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

/**
 * First sign-in page. It takes the phone or e-mail, starts the login and picks the password,
 * blocked-password or SMS-challenge branch from the answer. An identifier without an account
 * (error 3.25) moves to the sign-up flow. A shared-session login has already started the login,
 * so the branch is picked from the flags the wizard received.
 */
public class NordaRex_GetPreSingInFragment extends NordaRex_FragmentBase {
    private static final String ARG_KEY = "key";
    private NordaRex_BranchPagePreSignIn mPage;
    private NordaRex_PageFragmentCallbacks mCallbacks;
    private EditText mEditText;
    private TextInputLayout mHint;
    private View rootView;

    /**
     * The identifier as sent to the server: the e-mail, or the phone digits with the "55" prefix.
     */
    private String identifier;

    public static NordaRex_GetPreSingInFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        NordaRex_GetPreSingInFragment fragment = new NordaRex_GetPreSingInFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getArguments().getString(ARG_KEY);
        // onAttach has set mCallbacks before this runs; the cast requires the key to belong to a
        // NordaRex_BranchPagePreSignIn.
        mPage = (NordaRex_BranchPagePreSignIn) mCallbacks.onGetPage(key);

        // Uses the same first-seen ordering as the e-mail step, under the GetPreSignInPage entry;
        // recreations keep the first index.
        if (!((NordaRex_WizardAccount) getActivity()).addedPages.containsKey(NordaRex_WizardAccount.PageAdded.GetPreSignInPage)) {
            ((NordaRex_WizardAccount) getActivity()).addedPages.put(NordaRex_WizardAccount.PageAdded.GetPreSignInPage, ((NordaRex_WizardAccount) getActivity()).addedPages.size());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_four_all_get_pre_sing_in, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Entrar");

        mEditText = (EditText) rootView.findViewById(R.id.ed_answer);
        // Attached before any text is entered, so every edit passes through the watcher.
        mEditText.addTextChangedListener(new NordaRex_TelefoneEmailTextWatcher(mEditText));
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or Done submits; returning false keeps the editor's default handling.
                if ((event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) || actionId == EditorInfo.IME_ACTION_DONE) {
                    onClickNextButton();
                }
                return false;
            }
        });
        mHint = (TextInputLayout) rootView.findViewById(R.id.input_layout_identifier);

        createBottomBar(rootView);
        updateContentView();

        final NordaRex_WizardAccount wizard = (NordaRex_WizardAccount) getActivity();
        // The shared-session screen already started the login with the stored account. The branch
        // is picked once, after the pager has laid this page out.
        if (wizard.isSharedSessionLogin && TextUtils.isEmpty(mPage.getData().getString("_"))) {
            // post defers the choice until after the current layout pass. The empty "_" check
            // stops a choice that is already in the page data, for example one restored through
            // the model's load, from being made again.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    // Skips the choice when the fragment has been detached before the posted task
                    // runs.
                    if (getActivity() != null) {
                        // The flags come from wizard fields rather than from a reply here, so this
                        // path stores no masked contacts.
                        chooseBranch(wizard.sharedSessionHasPassword, wizard.sharedSessionPasswordIsBlocked);
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateView();
    }

    public void updateContentView() {
        NordaRex_SystemUtils.overrideFonts(getContext(), rootView);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(Html.fromHtml(translateStringWizard(mPage.getTitle())));
        ((TextView) rootView.findViewById(R.id.tv_ask)).setText(Html.fromHtml(translateStringWizard(mPage.getAsk())));
        mEditText.setHint(mPage.getHint());
        updateView();
    }

    @Override
    public void onClickNextButton() {
        NordaRex_SystemUtils.hideKeyboard(getActivity());
        mHint.setErrorEnabled(false);

        String text = mEditText.getText().toString().trim();
        String digits = NordaRex_TelefoneEmailTextWatcher.unmask(text);
        // The "@" decides which rule applies, so a malformed e-mail is never retried as a phone.
        // Example: if unmask yields the 11 digits 51999998888, the identifier becomes
        // 5551999998888; 7 digits would be rejected.
        if (text.contains("@") && Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
            identifier = text;
        } else if (!text.contains("@") && (digits.length() == 10 || digits.length() == 11)) {
            identifier = "55" + digits;
        } else {
            mHint.setError("Celular ou e-mail inválido");
            mHint.setErrorEnabled(true);
            return;
        }

        ((NordaRex_WizardAccount) getActivity()).startLoader();
        // identifier stays in the field because onSuccess and onFailure both read it once the
        // reply arrives.
        NordaRex_AccountCore.getNetwork().startLogin(getContext(), true, identifier, this);
    }

    @Override
    public void onSuccess(Object object, int statusCode, int requestCode) {
        // Replies of other types, including the login SMS started by chooseBranch, are ignored
        // here.
        if (NordaRex_ConsumerService.TAG.getType(requestCode) != NordaRex_ConsumerService.TAG.START_LOGIN) {
            return;
        }
        ((NordaRex_WizardAccount) getActivity()).stopLoader();

        JsonObject jsonResponse = (JsonObject) object;
        // Unlike the e-mail step, the reply is acted on at once, without a confirmation dialog. It
        // is expected to carry maskedEmailAddress, maskedPhone, hasPassword and isPasswordBlocked,
        // all read without a presence check.
        NordaRex_TempUser.getInstance().setMaskedEmail(jsonResponse.get("maskedEmailAddress").getAsString());
        NordaRex_TempUser.getInstance().setMaskedPhone(jsonResponse.get("maskedPhone").getAsString());
        if (jsonResponse.has("lackingAccountData")) {
            ((NordaRex_WizardAccount) getActivity()).setRequiredDataInLogin(jsonResponse.get("lackingAccountData").getAsJsonArray());
        }
        ((NordaRex_WizardAccount) getActivity()).identifier = identifier;

        chooseBranch(jsonResponse.get("hasPassword").getAsBoolean(), jsonResponse.get("isPasswordBlocked").getAsBoolean());
    }

    @Override
    public void onFailure(Throwable t, int requestCode) {
        if (NordaRex_ConsumerService.TAG.getType(requestCode) != NordaRex_ConsumerService.TAG.START_LOGIN) {
            return;
        }
        ((NordaRex_WizardAccount) getActivity()).stopLoader();

        // Only an HttpException whose JSON body holds "error" gets a specific outcome; any other
        // failure, including one caught while parsing, ends at the generic dialog.
        if (t instanceof HttpException) {
            try {
                JSONObject errorResponse = new JSONObject(((HttpException) t).response().errorBody().string());
                if (errorResponse.has("error")) {
                    // 3.25: no account has this identifier. The sign-up starts with it filled in.
                    if (errorResponse.getJSONObject("error").get("code").equals("3.25")) {
                        // The "@" tells the two identifier forms apart.
                        if (identifier.contains("@")) {
                            NordaRex_TempUser.getInstance().setUserEmail(identifier);
                        } else {
                            NordaRex_TempUser.getInstance().setUserPhone(identifier);
                            // substring(2) strips the "55" added in onClickNextButton:
                            // 5551999998888 leaves 51999998888.
                            NordaRex_TempUser.getInstance().setPhoneWithoutMask(identifier.substring(2));
                        }
                        ((NordaRex_WizardAccount) getActivity()).changeToSingUpFlow();
                    } else {
                        ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", errorResponse.getJSONObject("error").getString("message"), "Ok", true);
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
    }

    /**
     * Without a password the login SMS is asked for before the challenge branch is taken.
     */
    private void chooseBranch(boolean hasPassword, boolean isPasswordBlocked) {
        // Both callers, the posted shared-session task and onSuccess, store the flags on the temp
        // user here before the branch is taken.
        NordaRex_TempUser.getInstance().setLoginHasPassword(hasPassword);
        NordaRex_TempUser.getInstance().setLoginIsPasswordBlocked(isPasswordBlocked);

        if (hasPassword) {
            // isPasswordBlocked matters only when a password exists: true picks
            // loginPasswordBlocked and false picks loginWithPassword.
            setChoice(isPasswordBlocked ? "loginPasswordBlocked" : "loginWithPassword");
        } else {
            // The branch is set without waiting for the SMS request; its reply returns here under
            // another request type, which both handlers ignore.
            NordaRex_AccountCore.getNetwork().sendLoginSms(true, this);
            setChoice("loginWithChallenge");
        }
    }

    private void setChoice(String choice) {
        // "_" is written before notifying because the branch page reads it when it flattens the
        // sequence; the base next-button handler runs last.
        mPage.getData().putString("_", choice);
        mPage.notifyDataChanged();
        super.onClickNextButton();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof NordaRex_PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (NordaRex_PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the detached fragment keeps no reference to the activity.
        mCallbacks = null;
    }
}
