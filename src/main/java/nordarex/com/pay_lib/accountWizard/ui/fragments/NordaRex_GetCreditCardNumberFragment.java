/*
 * Runs the wizard page where the user enters a card number, shows it on a drawn card and checks it
 * before the wizard moves on. onAttach keeps the host activity as the page-callback source, and
 * onCreate uses it to fetch the page model and record this page's position in the activity's
 * addedPages map. The views are inflated in onCreateView and filled in onViewCreated, which also
 * attaches the formatting watcher and the keyboard action. Each time the wizard shows or hides the
 * page, setMenuVisibility hides or shows the keyboard and reloads the values held in
 * NordaRex_TempCreditCard. onClickNextButton accepts at least 12 digits, saves them and advances
 * through the base class.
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

import nordarex.com.pay_lib.FireBaseAnalytics;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempCreditCard;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetCreditCardNumber;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;
import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

/**
 * A page asking for the credit card number.
 */
public class NordaRex_GetCreditCardNumberFragment extends NordaRex_FragmentBase {
    /**
     * Wizard page that collects the card number, keeps a live masked preview of it on the drawn
     * card, and stores the unmasked digits in NordaRex_TempCreditCard.
     */
    private static final String ARG_KEY = "key";
    /**
     * Holds the watcher built by getWatcherCreditCard, which formats input into groups of four and
     * copies it to the card preview.
     */
    private TextWatcher watcherCreditCard;
    private NordaRex_PageFragmentCallbacks mCallbacks;
    /**
     * Page model fetched by key in onCreate; its hint is shown in the input.
     */
    private NordaRex_GetCreditCardNumber mPage;
    private EditText mEditText;
    /**
     * Number label on the drawn card. The watcher keeps it equal to the input and shows a zeroed
     * placeholder when the input is empty.
     */
    private TextView mCardNumber;
    /**
     * Wrapping layout whose floating hint and error text carry both the label and the validation
     * message.
     */
    private TextInputLayout mHint;
    private TextView mTitle;
    private View rootView;
    private FireBaseAnalytics firebaseAnalytics;

    /**
     * The key goes into the arguments rather than a field so the page can still find its model
     * when the system recreates the fragment through the public no-argument constructor.
     */
    public static NordaRex_GetCreditCardNumberFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        NordaRex_GetCreditCardNumberFragment fragment = new NordaRex_GetCreditCardNumberFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public NordaRex_GetCreditCardNumberFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // mCallbacks is set in onAttach, which runs before onCreate, so the host activity must
        // implement NordaRex_PageFragmentCallbacks.
        mPage = (NordaRex_GetCreditCardNumber) mCallbacks.onGetPage(args.getString(ARG_KEY));
        // Records the page only the first time, with the map's current size as its position. For
        // example, if two pages are already recorded, this page gets 2, and later re-creations
        // keep that first value.
        if(!((NordaRex_WizardAccount) getActivity()).addedPages.containsKey(NordaRex_WizardAccount.PageAdded.GetCreditCardNumberPage)) {
            ((NordaRex_WizardAccount)this.getActivity()).addedPages.put(NordaRex_WizardAccount.PageAdded.GetCreditCardNumberPage,((NordaRex_WizardAccount)getActivity()).addedPages.size());
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.nordarex_fragment_credit_card_front, container, false);
        this.createBottomBar(rootView);
        mTitle = (TextView) rootView.findViewById(android.R.id.title);
        mCardNumber = (TextView) rootView.findViewById(R.id.tv_card_number);

        mEditText = (EditText) rootView.findViewById(R.id.ed_answer);
        mHint = (TextInputLayout) rootView.findViewById(R.id.hint_ed_answer);
        mHint.setHint("Número do cartão");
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
        mCallbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NordaRex_SystemUtils.overrideFonts(getContext(), rootView);
        mTitle.setText(Html.fromHtml(translateStringWizard("Ótimo, agora falta pouco!<br>Precisamos das informações do seu <destaque>cartão</destaque>")));
        // Guards against a layout without the input field; none of the setup below is needed then.
        if (mEditText == null) return;
        mEditText.setHint(mPage.getHint());
        // Sets the saved number before the watcher is attached on the next lines, so this first
        // text is shown as stored and is not reformatted.
        mEditText.setText(NordaRex_TempUser.getInstance().getAddingCreditCard().getCardNumber());
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mEditText.addTextChangedListener(getWatcherCreditCard());

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either a hardware Enter key or the keyboard's Done action submits the page.
                // Returning false lets the keyboard's default handling continue.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    onClickNextButton();
                }
                return false;
            }
        });
        // Shows the error again when an earlier step marked the stored number as wrong.
        if(NordaRex_TempCreditCard.getInstance().cardNumberIsWrong())
            setInputError();
    }

    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);
        // Any exception, for example a null activity or view when this runs before the fragment is
        // attached, is printed and ignored so a visibility change never crashes the wizard.
        try {
            if (mEditText != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!isVisibleToUser) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            }
            // Only the page currently on screen takes focus and reloads its data; the wizard calls
            // this for pages that are not shown as well.
            if (((NordaRex_WizardAccount) getActivity()).getCurrentFragment() instanceof NordaRex_GetCreditCardNumberFragment) {
                requestFocusToView(mEditText);
                updateContentView();
                updateView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestFocusToView(EditText editText) {

        // The keyboard is shown only when the field actually gained focus.
        boolean hasFocus = editText.requestFocus();

        if (hasFocus) {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

        }
    }

    private TextWatcher getWatcherCreditCard() {
        watcherCreditCard = new TextWatcher() {
            String old = "";
            boolean isUpdating;

            @Override
            public void afterTextChanged(Editable s) {
                // Works on digits only, so the comparison with the previous value ignores the
                // spaces the mask adds.
                String str = NordaRex_CpfCnpjUtil.unmask(s.toString());
                String cpfNew;
                // The setText call below fires this method again. That nested call only records
                // the new digits in old and returns, which prevents endless recursion.
                if (isUpdating) {
                    isUpdating = false;
                    old = str;
                    return;
                }
                // The mask is applied only when digits were added. After a deletion the text is
                // kept as it is, so the user can delete across a space without the mask putting it
                // back.
                if (str.length() > old.length()) {
                    String mask = "#### #### #### ####";
                    cpfNew = NordaRex_CpfCnpjUtil.setMask(str, mask);
                } else {
                    cpfNew = s.toString();
                }
                isUpdating = true;
                // The mask has 16 digits plus 3 spaces, so it is 19 characters long. Anything
                // longer is cut, which limits the input to 16 digits.
                if (cpfNew.length() > 19) {
                    cpfNew = cpfNew.substring(0, 19);
                }
                mEditText.setText(cpfNew);
                mCardNumber.setText(cpfNew);
                // Replacing the text resets the cursor, so it is moved to the end to keep typing
                // going on from there.
                mEditText.setSelection(cpfNew.length());
                if (cpfNew.isEmpty()) {
                    mCardNumber.setText("0000 0000 0000 0000");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        };
        return watcherCreditCard;
    }

    /**
     * Reloads from NordaRex_TempCreditCard, which the scanner may have filled on the type page.
     * This setText also passes through the watcher.
     */
    public void updateContentView() {
        // Looks up the title again from rootView instead of using mTitle, with the same text set
        // in onViewCreated.
        TextView title = (TextView) rootView.findViewById(android.R.id.title);
        title.setText(Html.fromHtml(translateStringWizard("Ótimo, agora falta pouco!<br>Precisamos das informações do seu <destaque>cartão</destaque>")));
        // This setText is applied with the mask already added, and then passes through the
        // watcher.
        mEditText.setText(NordaRex_CpfCnpjUtil.setMask(NordaRex_TempCreditCard.getInstance().getCardNumber(), "#### #### #### ####"));
        // Name and expiry labels on the drawn card are overwritten only when a value exists, so
        // the layout's default text stays for missing data.
        if (NordaRex_TempCreditCard.getInstance().getCardName() != null && !NordaRex_TempCreditCard.getInstance().getCardName().isEmpty())
            ((TextView) rootView.findViewById(R.id.tv_card_name)).setText(NordaRex_TempCreditCard.getInstance().getCardName());
        if (NordaRex_TempCreditCard.getInstance().getExpirationDate()!=null && !NordaRex_TempCreditCard.getInstance().getExpirationDate().isEmpty())
            ((TextView) rootView.findViewById(R.id.tv_card_due_date)).setText(NordaRex_CpfCnpjUtil.setMask(NordaRex_TempCreditCard.getInstance().getExpirationDate(), "##/##"));
        mHint.setHint("Número no cartão");
        NordaRex_SystemUtils.overrideFonts(getContext(), rootView);
        updateView();
    }
    private void setInputCorrect() {
        mHint.setErrorEnabled(false);
    }

    private void setInputError() {
        mHint.setError("Número do cartão inválido");
        mHint.setErrorEnabled(true);
    }


    @Override
    public void onClickNextButton() {
        NordaRex_SystemUtils.hideKeyboard(getActivity());
        // Counts digits only. For example, "4111 1111 111" has 11 digits and shows the error,
        // while 12 or more are saved without spaces, clear the wrong-number flag and advance.
        if(NordaRex_CpfCnpjUtil.unmask(mEditText.getText().toString()).length()>=12) {
            NordaRex_TempCreditCard.getInstance().setCardNumber(NordaRex_CpfCnpjUtil.unmask(mEditText.getText().toString()));
            NordaRex_TempCreditCard.getInstance().setCardNumberIsWrong(false);
            setInputCorrect();
            super.onClickNextButton();
        } else {
            setInputError();
        }
    }

}
