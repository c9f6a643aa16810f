/*
 * Handles the e-mail step of the sign-up wizard. onClickNextButton checks the address format,
 * skips the server when the same address was already found to be new, and otherwise calls
 * startLogin with this fragment as the callback. onSuccess and onFailure then record the outcome
 * in the shared NordaRex_TempUser singleton and write a branch choice under "_" in the page data,
 * which the branch page reads to pick the following pages. The activity must be a
 * NordaRex_WizardAccount that implements NordaRex_PageFragmentCallbacks.
 */
package nordarex.com.pay_lib.accountWizard.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_BranchPageEmail;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

/**
 * Sign-up e-mail step. The e-mail is looked up with startLogin: an unknown e-mail (error 3.25)
 * takes the "new" branch and goes on with the sign-up; an e-mail that already has an account
 * offers to log into it through the login branches.
 */
public class NordaRex_GetEmailFragment extends NordaRex_FragmentBase {
    private static final String ARG_KEY = "key";
    private NordaRex_BranchPageEmail mPage;
    private EditText mEditText;
    private TextInputLayout mHint;
    private NordaRex_PageFragmentCallbacks mCallbacks;
    private View rootView;

    /**
     * The e-mail being checked, and the creation token to keep if the user declines to log in
     * (startLogin replaces the temp token with a login token).
     */
    private String email;
    private String creationToken;

    public static NordaRex_GetEmailFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        NordaRex_GetEmailFragment fragment = new NordaRex_GetEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getArguments().getString(ARG_KEY);
        // mCallbacks is set in onAttach, which runs before onCreate, so the page can be fetched
        // here; the cast requires the key to belong to a NordaRex_BranchPageEmail.
        mPage = (NordaRex_BranchPageEmail) mCallbacks.onGetPage(key);

        // Records the position at which this page type first joined the wizard: the value is the
        // map's size before insertion, so the first page type added gets 0 and the second gets 1.
        // Later creations, such as when the pager recreates the fragment, keep the first index.
        if (!((NordaRex_WizardAccount) getActivity()).addedPages.containsKey(NordaRex_WizardAccount.PageAdded.GetEmailPage)) {
            ((NordaRex_WizardAccount) getActivity()).addedPages.put(NordaRex_WizardAccount.PageAdded.GetEmailPage, ((NordaRex_WizardAccount) getActivity()).addedPages.size());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_four_all_get_email, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Cadastro");

        mEditText = (EditText) rootView.findViewById(R.id.ed_answer);
        // The field starts from the e-mail already held by the temp user, so coming back to this
        // step shows the earlier address.
        mEditText.setText(NordaRex_TempUser.getInstance().getUserEmail());
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both a hardware Enter key and the keyboard's Done action submit; returning false
                // leaves the editor's default handling in place.
                if ((event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) || actionId == EditorInfo.IME_ACTION_DONE) {
                    onClickNextButton();
                }
                return false;
            }
        });
        mHint = (TextInputLayout) rootView.findViewById(R.id.input_layout_email);

        createBottomBar(rootView);
        updateContentView();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateView();
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // getActivity() can be null when the pager calls this while the fragment is not attached;
        // any exception from the cast or lookup is only printed.
        try {
            // The title names the user, so it is refreshed when this page comes on screen.
            if (rootView != null && ((NordaRex_WizardAccount) getActivity()).getCurrentFragment() instanceof NordaRex_GetEmailFragment) {
                updateContentView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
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

        email = mEditText.getText().toString().trim();
        // Patterns.EMAIL_ADDRESS must match the whole trimmed text, so a blank field stops here
        // and never reaches the server.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mHint.setError("E-mail inválido");
            mHint.setErrorEnabled(true);
            return;
        }

        // An e-mail already checked as new goes straight on.
        if (NordaRex_TempUser.getInstance().isEmailValidated() && email.equalsIgnoreCase(NordaRex_TempUser.getInstance().getUserEmail())) {
            super.onClickNextButton();
            return;
        }

        // Any other address has to be checked again, so the flag is cleared before the request;
        // only the 3.25 reply in onFailure sets it back to true.
        NordaRex_TempUser.getInstance().setEmailValidated(false);
        creationToken = NordaRex_TempUser.getInstance().getTempToken();
        ((NordaRex_WizardAccount) getActivity()).startLoader();
        // The reply comes back to onSuccess or onFailure with a request code, and both ignore
        // codes whose type is not START_LOGIN.
        NordaRex_AccountCore.getNetwork().startLogin(getContext(), true, email, this);
    }

    @Override
    public void onSuccess(Object object, int statusCode, int requestCode) {
        // Replies of other types, such as the login SMS sent from loginWithExistingAccount, reach
        // this fragment too and are ignored here.
        if (NordaRex_ConsumerService.TAG.getType(requestCode) != NordaRex_ConsumerService.TAG.START_LOGIN) {
            return;
        }
        ((NordaRex_WizardAccount) getActivity()).stopLoader();

        // A successful startLogin means an account exists for the address, so the user chooses
        // between logging into it and staying in sign-up.
        final JsonObject jsonResponse = (JsonObject) object;
        new AlertDialog.Builder(getActivity())
                .setTitle("Atenção")
                .setMessage("Identificamos que este e-mail já possui uma conta, deseja fazer login?")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        loginWithExistingAccount(jsonResponse);
                    }
                })
                .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Declining keeps the user on this page with the token from before the
                        // lookup. emailValidated stays false, so the next press of Next checks the
                        // address again.
                        NordaRex_TempUser.getInstance().setTempToken(creationToken);
                    }
                })
                .setIcon(R.drawable.nordarex_logo_4all)
                .show();
    }

    private void loginWithExistingAccount(JsonObject jsonResponse) {
        NordaRex_TempUser.getInstance().setUserEmail(email);
        // The reply is expected to carry maskedEmailAddress, maskedPhone and hasPassword, all of
        // which are read without a presence check.
        NordaRex_TempUser.getInstance().setMaskedEmail(jsonResponse.get("maskedEmailAddress").getAsString());
        NordaRex_TempUser.getInstance().setMaskedPhone(jsonResponse.get("maskedPhone").getAsString());
        // lackingAccountData is optional; when it is present the array is handed to the wizard.
        if (jsonResponse.has("lackingAccountData")) {
            ((NordaRex_WizardAccount) getActivity()).setRequiredDataInLogin(jsonResponse.get("lackingAccountData").getAsJsonArray());
        }
        ((NordaRex_WizardAccount) getActivity()).identifier = email;

        // Example: hasPassword true with isPasswordBlocked false picks loginWithPassword.
        // hasPassword false sends the login SMS first and picks loginWithChallenge without reading
        // isPasswordBlocked.
        boolean hasPassword = jsonResponse.get("hasPassword").getAsBoolean();
        NordaRex_TempUser.getInstance().setLoginHasPassword(hasPassword);
        if (hasPassword) {
            boolean isBlocked = jsonResponse.get("isPasswordBlocked").getAsBoolean();
            NordaRex_TempUser.getInstance().setLoginIsPasswordBlocked(isBlocked);
            setChoice(isBlocked ? "loginPasswordBlocked" : "loginWithPassword");
        } else {
            NordaRex_AccountCore.getNetwork().sendLoginSms(true, this);
            setChoice("loginWithChallenge");
        }
    }

    @Override
    public void onFailure(Throwable t, int requestCode) {
        if (NordaRex_ConsumerService.TAG.getType(requestCode) != NordaRex_ConsumerService.TAG.START_LOGIN) {
            return;
        }
        ((NordaRex_WizardAccount) getActivity()).stopLoader();

        // Only an HttpException whose JSON body holds "error" gets a specific outcome; other
        // failures, including a body that cannot be parsed, end at the generic dialog.
        if (t instanceof HttpException) {
            try {
                JSONObject errorResponse = new JSONObject(((HttpException) t).response().errorBody().string());
                if (errorResponse.has("error")) {
                    // 3.25: no account has this e-mail, so the sign-up goes on with it.
                    if (errorResponse.getJSONObject("error").get("code").equals("3.25")) {
                        // Storing the address and marking it validated lets a second press of Next
                        // with the same address skip the lookup.
                        NordaRex_TempUser.getInstance().setUserEmail(email);
                        NordaRex_TempUser.getInstance().setEmailValidated(true);
                        setChoice("new");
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

    private void setChoice(String choice) {
        // The choice is written before notifying because the branch page reads "_" when it
        // flattens the page sequence. The base next-button handler runs only after the tree change
        // has been reported.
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
