/*
 * Card-holder name page of the wizard, using the same card-front layout as the due-date page. Its
 * capitals text field is copied onto the preview name as the user types. On Next, or on the
 * keyboard's Done or Enter, the name must pass isValidName. If it does, it is stored in the
 * NordaRex_TempCreditCard singleton, its error flag is cleared and the base class moves on; if
 * not, the host shows an "Nome inválido." dialog. updateContentView refills the title, hint, card
 * number, due date and field from the singleton. It runs when the view is created and again
 * whenever the host reports this page as current.
 */
package nordarex.com.pay_lib.accountWizard.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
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

import com.google.firebase.analytics.FirebaseAnalytics;

import nordarex.com.pay_lib.FireBaseAnalytics;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempCreditCard;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetCreditCardName;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;
import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

public class NordaRex_GetCreditCardNameFragment extends NordaRex_FragmentBase {

    /**
     * Bundle key under which create() stores the wizard page key that onCreate reads back.
     */
    private static final String ARG_KEY = "key";
    private EditText mEditText;
    public NordaRex_PageFragmentCallbacks mCallbacks;
    private NordaRex_GetCreditCardName mPage;
    private View rootView;
    private TextView mCardName;
    private FireBaseAnalytics firebaseAnalytics;

    public static NordaRex_GetCreditCardNameFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        NordaRex_GetCreditCardNameFragment fragment = new NordaRex_GetCreditCardNameFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String key = getArguments().getString(ARG_KEY);

        // The page registered under this key must be a NordaRex_GetCreditCardName, or this cast
        // throws.
        mPage = (NordaRex_GetCreditCardName) mCallbacks.onGetPage(key);
        // Registers this page once in the host's addedPages, numbered by the map size at first
        // creation. The host must be a NordaRex_WizardAccount.
        if (!(((NordaRex_WizardAccount) getActivity()).addedPages.containsKey(NordaRex_WizardAccount.PageAdded.GetCreditCardNamePage))) {
            ((NordaRex_WizardAccount) getActivity()).addedPages.put(NordaRex_WizardAccount.PageAdded.GetCreditCardNamePage, ((NordaRex_WizardAccount) getActivity()).addedPages.size());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.nordarex_fragment_credit_card_front, container, false);
        createBottomBar(rootView);
        mCardName = (TextView) rootView.findViewById(R.id.tv_card_name);
        mEditText = (EditText) rootView.findViewById(R.id.ed_answer);
        // CAP_CHARACTERS asks the soft keyboard for capitals and setAllCaps shows capitals, but
        // the stored name is whatever getText() returns.
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        mEditText.setAllCaps(true);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();

                // An empty field puts the preview placeholder back instead of leaving it blank.
                if(str.isEmpty()) {
                    mCardName.setText("Nome no cartão");
                } else {
                    mCardName.setText(s.toString());
                }
            }
        });

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Because && binds tighter than ||, this fires for any Enter key event, or for
                // Done even when event is null. Returning false keeps the default editor handling.
                if (event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) || actionId == EditorInfo.IME_ACTION_DONE) {
                    onClickNextButton();
                }
                return false;
            }
        });

        // Restores the singleton's error flag for the name, so the inline error is still shown
        // when the view is rebuilt.
        if (NordaRex_TempCreditCard.getInstance().cardNameIsWrong()) {
            setInputError();
        } else {
            setInputCorrect();
        }

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The page is filled right after inflation, not only when setMenuVisibility reports it as
        // current.
        updateContentView();

        updateView();
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        try {

            // Both the keyboard handling and the current-page check need the view to exist, so
            // both sit inside this guard.
            if (mEditText != null) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!visible) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }

                if (((NordaRex_WizardAccount) getActivity()).getCurrentFragment() instanceof NordaRex_GetCreditCardNameFragment) {
                    requestFocusToView(mEditText);
                    updateContentView();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestFocusToView(EditText ed) {
        if (ed.requestFocus()) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(ed, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onClickNextButton() {
        NordaRex_SystemUtils.hideKeyboard(getActivity());

        // The name is checked exactly as typed, without trimming.
        if (isValidName(mEditText.getText().toString())) {

            if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {
                firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                FirebaseAnalytics mAnalytics = firebaseAnalytics.getFirebaseAnalytics();
                firebaseAnalytics.setContext(getContext());
                Bundle bundle = null;
                mAnalytics.logEvent("digitacao_titular_cartao", bundle);
            }

            // Leading and trailing spaces are stored too, since only the checks inside isValidName
            // trim.
            NordaRex_TempCreditCard.getInstance().setCardName(mEditText.getText().toString());
            NordaRex_TempCreditCard.getInstance().setCardNameIsWrong(false);
            setInputCorrect();
            super.onClickNextButton();
        } else {
            ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Nome inválido.", "Ok", true);
        }
    }

    // A valid name has only letters and spaces and at least two words
    public boolean isValidName(String name){
        // A blank or whitespace-only name is rejected before the pattern check.
        if (name.trim().isEmpty()) return false;
        // The character class allows ASCII letters, a space and the accented letters listed;
        // digits, hyphens, apostrophes and dots fail.
        String validCaracters =
                "a-zA-Z " +"àáâãäåÀÁÂÃÄçÇêéëèêẽÊËÉÈẼÊïíîìÍÌÎÏñÑöòõóôÓÔÕÖÒšŠúüûùÙÚÜÛÿŸýÝžŽ";
        // "ANA SILVA" splits into two words and passes; "ANA" gives one word and fails; "ANA-MARIA
        // SILVA" fails the pattern. Repeated spaces create empty pieces that still count, so "ANA
        // SILVA" gives three.
        if (name.matches("^["+validCaracters+"]+$") && name.trim().split(" ").length>1) {
            return true;
        }
        return false;
    }

    /**
     * Everything is read back from the singleton, so changes made on other pages show up on the
     * preview each time this runs.
     */
    public void updateContentView() {

        NordaRex_SystemUtils.overrideFonts(getContext(), rootView);

        ((TextView) rootView.findViewById(android.R.id.title)).setText(Html.fromHtml(translateStringWizard("Ótimo, agora falta pouco!<br>Precisamos das informações do seu <destaque>cartão</destaque>")));
        ((TextView) rootView.findViewById(android.R.id.title)).setMaxLines(4);

        ((TextView) rootView.findViewById(R.id.tv_ask)).setText(Html.fromHtml(translateStringWizard(mPage.getAsk())));

        TextInputLayout hintPass = (TextInputLayout) rootView.findViewById(R.id.hint_ed_answer);
        hintPass.setHint("Nome no cartão");

        ((TextView) rootView.findViewById(R.id.tv_card_number)).setText(NordaRex_CpfCnpjUtil.setMask(NordaRex_TempCreditCard.getInstance().getCardNumber(), "#### #### #### ####"));

        // The preview due date is replaced only when one is stored; otherwise the layout's own
        // text stays.
        if (NordaRex_TempCreditCard.getInstance().getExpirationDate() != null && !NordaRex_TempCreditCard.getInstance().getExpirationDate().isEmpty()) {
            ((TextView) rootView.findViewById(R.id.tv_card_due_date)).setText(NordaRex_CpfCnpjUtil.setMask(NordaRex_TempCreditCard.getInstance().getExpirationDate(), "##/##"));
        }

        // This setText goes through the watcher, which also copies the name onto the preview.
        mEditText.setText(NordaRex_TempCreditCard.getInstance().getCardName());

        updateView();
    }

    private void setInputCorrect() {

        TextInputLayout til = (TextInputLayout)rootView.findViewById(R.id.hint_ed_answer);
        til.setErrorEnabled(false);
    }

    /**
     * Inline error state, used only when NordaRex_TempCreditCard flags the name as wrong.
     */
    private void setInputError() {

        ((TextInputLayout) rootView.findViewById(R.id.hint_ed_answer)).setError("Nome no formato inválido");
        ((TextInputLayout) rootView.findViewById(R.id.hint_ed_answer)).setErrorEnabled(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof NordaRex_PageFragmentCallbacks)) {
            // Fails at attach time if the host cannot supply pages by key.
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (NordaRex_PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
}
