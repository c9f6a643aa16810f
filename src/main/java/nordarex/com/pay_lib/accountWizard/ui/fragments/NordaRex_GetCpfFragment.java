/*
 * A wizard page that collects a CPF number, masks it while it is typed and has the server validate
 * it before the wizard moves on. The hosting activity must implement
 * NordaRex_PageFragmentCallbacks (checked in onAttach) and is also cast to NordaRex_WizardAccount
 * for the loader, the pager, page indexes and dialogs. The NordaRex_TempUser singleton holds the
 * entered CPF and its validated flag between visits. A next click either advances straight away or
 * calls validateCPF, which sends a request with this fragment as the listener; onSuccess or
 * onFailure then finishes the step. In login mode a successful check jumps to the birthdate page
 * or finalizes login instead of advancing.
 */
package nordarex.com.pay_lib.accountWizard.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetCpf;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;
import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;
import nordarex.com.pay_lib.utils.NordaRex_ServerCode;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

public class NordaRex_GetCpfFragment extends NordaRex_FragmentBase {
    /**
     * Argument key under which create stores the page key that onCreate reads back.
     */
    private static final String ARG_KEY = "key";
    private NordaRex_PageFragmentCallbacks mCallbacks;
    private NordaRex_GetCpf mPage;
    private EditText mEditText;
    private TextInputLayout mHint;
    private View rootView;

    /**
     * Factory that puts the page key in the fragment arguments, which the framework restores when
     * it recreates the fragment.
     */
    public static NordaRex_GetCpfFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        NordaRex_GetCpfFragment fragment = new NordaRex_GetCpfFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor the framework uses to recreate the fragment; state comes from
     * the arguments.
     */
    public NordaRex_GetCpfFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // mCallbacks is set in onAttach, which runs before onCreate, so the lookup here has an
        // activity to ask.
        mPage = (NordaRex_GetCpf) mCallbacks.onGetPage(args.getString(ARG_KEY));

        // Registers this page's index the first time only, as the map size at that moment; with
        // two pages already registered, GetCPFPage maps to 2, and later recreations keep that
        // value.
        if (!((NordaRex_WizardAccount) getActivity()).addedPages.containsKey(NordaRex_WizardAccount.PageAdded.GetCPFPage))
            ((NordaRex_WizardAccount) getActivity()).addedPages
                    .put(NordaRex_WizardAccount.PageAdded.GetCPFPage, ((NordaRex_WizardAccount) getActivity()).addedPages.size());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_four_all_get_cpf, container, false);
        createBottomBar(rootView);

        if (mPage.isLogin())
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Entrar");
        else
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Cadastro");

        mEditText = (EditText) rootView.findViewById(R.id.ed_answer);
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mEditText.addTextChangedListener(new TextWatcher() {
            // old holds the unmasked text from the previous pass; isUpdating marks that the next
            // call is the echo of this watcher's own setText.
            String old = "";
            boolean isUpdating;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = NordaRex_CpfCnpjUtil.unmask(s.toString());
                String mask = "";
                // setText below fires onTextChanged again; this branch absorbs that echo by
                // recording the result as old and returning, so the text is not masked a second
                // time.
                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }

                // Only growth of the unmasked text is reformatted; a deletion keeps the current
                // text as typed.
                if (str.length() > (old.length())) {
                    mask = NordaRex_CpfCnpjUtil.setMask(str, "###.###.###-##");
                } else {
                    mask = s.toString();
                }
                isUpdating = true;
                // The pattern "###.###.###-##" is 14 characters long, so anything longer is cut to
                // that length.
                if (mask.length() > 14)
                    mask = mask.substring(0, 14);
                mEditText.setText(mask);
                // setText moves the cursor, so it is put back at the end of the masked text.
                mEditText.setSelection(mask.length());

                updateView();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both a hardware Enter key and the IME done action act as a next click; returning
                // false leaves the event to default handling as well.
                if ((event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())) || (actionId == EditorInfo.IME_ACTION_DONE))
                    onClickNextButton();
                return false;
            }
        });

        mHint = (TextInputLayout) rootView.findViewById(R.id.input_layout_name);

        return rootView;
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
        // Drops the activity reference so it is not used after detaching.
        mCallbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        try {
            if (mEditText != null) {
                // Forca fechar o teclado quando muda de aba
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!visible) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            }

            if (((NordaRex_WizardAccount) getActivity()).getCurrentFragment() instanceof NordaRex_GetCpfFragment) {
                requestFocusToView();
                updateContentTextview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestFocusToView() {
        // Coloca o foco no editText e mostra o teclado
        if (mEditText.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void updateContentTextview() {
        // Setting the stored CPF runs the text watcher, which applies the mask to it.
        mEditText.setText(NordaRex_TempUser.getInstance().getUserCPF());
        mEditText.setHint(mPage.getHint());
        NordaRex_SystemUtils.overrideFonts(getContext(), rootView);
        ((TextView) rootView.findViewById(android.R.id.title))
                .setText(Html.fromHtml(translateStringWizard(mPage.getTitle())));
        ((TextView) rootView.findViewById(R.id.tv_tips))
                .setText(Html.fromHtml(translateStringWizard(mPage.getTip())));
        ((TextView) rootView.findViewById(R.id.tv_ask)).
                setText(Html.fromHtml(translateStringWizard(mPage.getAsk())));
    }

    @Override
    public void onClickNextButton() {
        // Leaves the current CPF validated only if it still matches the stored one.
        NordaRex_SystemUtils.hideKeyboard(getActivity());

        // When the stored CPF differs from the unmasked field, the validated flag is cleared so
        // the changed number is checked again; an unchanged, already validated number skips the
        // request.
        if (NordaRex_TempUser.getInstance().getUserCPF() != null && !NordaRex_TempUser.getInstance().getUserCPF().equalsIgnoreCase(NordaRex_CpfCnpjUtil.unmask(mEditText.getText().toString())))
            NordaRex_TempUser.getInstance().setCpfValidated(false);

        if (NordaRex_TempUser.getInstance().isCpfValidated())
            super.onClickNextButton();
        else
            validateCPF();
    }

    /**
     * An empty field only shows the required-field error and sends nothing. Otherwise the unmasked
     * CPF is stored before the request, so a later click with the same text that has not passed
     * validation triggers a new request.
     */
    private void validateCPF() {
        mHint.setErrorEnabled(false);
        if (!mEditText.getText().toString().isEmpty()) {
            ((NordaRex_WizardAccount) getActivity()).startLoader();

            NordaRex_TempUser.getInstance().setUserCPF(NordaRex_CpfCnpjUtil.unmask(mEditText.getText().toString()));
            // Results come back through onSuccess or onFailure, told apart by the VALIDATE_CPF
            // tag.
            NordaRex_AccountCore.getNetwork().
                    validateCpf(NordaRex_CpfCnpjUtil.unmask(mEditText.getText().toString()), this);
        } else {
            mHint.setError("Campo obrigat\u00f3rio");
            mHint.setErrorEnabled(true);
        }
    }

    @Override
    public void onSuccess(Object object, int code, int tag) {
        // The tag selects the request type and the server code selects the outcome; only
        // VALIDATE_CPF with NO_CONTENT is acted on here.
        switch (NordaRex_ConsumerService.TAG.getType(tag)) {
            case VALIDATE_CPF:
                switch (NordaRex_ServerCode.getType(code)) {
                    case NO_CONTENT:
                        ((NordaRex_WizardAccount) getActivity()).stopLoader();
                        // A NO_CONTENT answer marks the CPF as validated and stores it again from
                        // the field.
                        NordaRex_TempUser.getInstance().setCpfValidated(true);
                        NordaRex_TempUser.getInstance().setUserCPF(NordaRex_CpfCnpjUtil.unmask(mEditText.getText().toString()));

                        if (mPage.isLogin()) {
                            if (((NordaRex_WizardAccount) getActivity()).needsBirthdateInLogin) {
                                // The birthdate page index is taken from addedPages and the pager
                                // jumps there without animation.
                                int page = ((NordaRex_WizardAccount) getActivity()).addedPages.get(NordaRex_WizardAccount.PageAdded.GetBirthdatePage);
                                ((NordaRex_WizardAccount) getActivity()).mPager.setCurrentItem(page, false);
                            } else
                                ((NordaRex_WizardAccount) getActivity()).finalizeLogin();

                        } else {
                            // Somente chama para ir para a proxima pagina se estiver cadastrando o CPF
                            super.onClickNextButton();
                        }

                        break;
                }
                break;
        }
    }

    @Override
    public void onFailure(Throwable error, int code) {
        // Here the code argument is treated as the request tag, not as an HTTP status.
        switch (NordaRex_ConsumerService.TAG.getType(code)) {
            case VALIDATE_CPF:
                ((NordaRex_WizardAccount) getActivity()).stopLoader();
                // HTTP errors may carry a JSON body; any other failure gets the generic server
                // error dialog.
                if (error instanceof HttpException) {
                    try {
                        HttpException httpError = (HttpException) error;
                        // The body is read and parsed as JSON; a body shaped like
                        // {"error":{"message":...}} has its message shown to the user, and any
                        // other body gets the generic text.
                        JSONObject jObjError = new JSONObject(httpError.response().errorBody().string());
                        if (jObjError.has("error")) {
                            String message = jObjError.getJSONObject("error").getString("message");
                            ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Aten\u00e7\u00e3o", message, "Ok", true);
                        } else {
                            ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Aten\u00e7\u00e3o", "Erro ao se " +
                                    "comunicar com o servidor.", "Ok", true);
                        }
                    } catch (Exception e) {
                        // A body that cannot be read or parsed is printed, and the generic
                        // message is shown.
                        e.printStackTrace();
                        ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Aten\u00e7\u00e3o", "Erro ao se " +
                                "comunicar com o servidor.", "Ok", true);
                    }
                } else {
                    ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Aten\u00e7\u00e3o", "Erro ao se " +
                            "comunicar com o servidor.", "Ok", true);
                }
                // Only the validation request is handled; failures with other tags are ignored.
                break;
        }
    }
}
