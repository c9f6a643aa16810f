/*
 * Shows the card-front layout with an MM/YY field that is reformatted as the user types and copied
 * onto the card preview. On Next, or on the keyboard's Done or Enter, the text is turned into the
 * first day of the month after the expiry month. It is accepted only if that moment is not before
 * now. Accepted digits go to the NordaRex_TempCreditCard singleton; otherwise the field shows an
 * inline error. The host must be a NordaRex_WizardAccount that implements
 * NordaRex_PageFragmentCallbacks. When the host reports this page as current, setMenuVisibility
 * focuses the field and refills the page from the singleton.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import nordarex.com.pay_lib.FireBaseAnalytics;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempCreditCard;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetCreditCardDueDate;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;
import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Wizard page that collects the card's expiry as MM/YY, mirrors it on the card preview and stores
 * the digits in NordaRex_TempCreditCard only when the date is not in the past.
 */
public class NordaRex_GetCreditCardDueDateFragment extends NordaRex_FragmentBase {

    /**
     * Bundle key under which create() stores the wizard page key that onCreate reads back.
     */
    private static final String ARG_KEY = "key";
    private EditText mEditText;
    /**
     * Set in onAttach and cleared in onDetach; onCreate can use it because onAttach runs before
     * onCreate.
     */
    public NordaRex_PageFragmentCallbacks mCallbacks;
    private NordaRex_GetCreditCardDueDate mPage;
    private LayoutInflater mInflate;
    private ViewGroup mContainer;
    private View rootView;
    /**
     * Expiry text on the card preview, kept in step with mEditText by the text watcher.
     */
    private TextView mCardDueDate;

    private LinearLayout mDontDueDate;
    private FireBaseAnalytics firebaseAnalytics;

    /**
     * The page key travels in the arguments Bundle, so it is still there if the system recreates
     * the fragment.
     */
    public static NordaRex_GetCreditCardDueDateFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        NordaRex_GetCreditCardDueDateFragment fragment = new NordaRex_GetCreditCardDueDateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String key = getArguments().getString(ARG_KEY);

        // The page registered under this key must be a NordaRex_GetCreditCardDueDate, or this cast
        // throws.
        mPage = (NordaRex_GetCreditCardDueDate) mCallbacks.onGetPage(key);
        // Registers this page once in the host's addedPages, numbered by first creation order:
        // with two pages already added it gets 2. The host activity must be a
        // NordaRex_WizardAccount.
        if (!(((NordaRex_WizardAccount) getActivity()).addedPages.containsKey(NordaRex_WizardAccount.PageAdded.GetCreditCardValidatePage))) {
            ((NordaRex_WizardAccount) getActivity()).addedPages.put(NordaRex_WizardAccount.PageAdded.GetCreditCardValidatePage, ((NordaRex_WizardAccount) getActivity()).addedPages.size());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int creditCardViewId;
        creditCardViewId =  R.layout.nordarex_fragment_credit_card_front;



        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        rootView = inflater.inflate(creditCardViewId, container, false);
        mCardDueDate = (TextView) rootView.findViewById(R.id.tv_card_due_date);
        mEditText = (EditText) rootView.findViewById(R.id.ed_answer);

        // Only digits can be typed, so the slash can only come from the mask applied in the
        // watcher.
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mEditText.addTextChangedListener(new TextWatcher() {
            // isUpdating marks the next callback as the echo of this watcher's own setText. old
            // holds the previous digits, so typing (more digits) can be told apart from deleting.
            boolean isUpdating;
            String old = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = NordaRex_CpfCnpjUtil.unmask(s.toString());

                // Ignore the change triggered by our own setText below
                if(isUpdating){
                    // Record the digits of the text just written, so the next real edit is
                    // measured against them.
                    old = str;
                    isUpdating = false;
                    return;
                }

                // Only apply the mask while typing; keep the text as is when deleting
                if(str.length() > old.length()){
                    str = NordaRex_CpfCnpjUtil.setMask(str, "##/##");
                }else {
                    str = s.toString();
                }
                // This is set before setText because setText calls afterTextChanged again straight
                // away; without the flag the text would be masked again in a loop.
                isUpdating = true;

                // Five characters is exactly MM/YY, so anything typed beyond that is cut off.
                int SIZE = 5;
                if(str.length() > SIZE) {
                    str = str.substring(0, SIZE);
                }

                mEditText.setText(str);
                mCardDueDate.setText(str);
                // Moves the cursor to the end of the replaced text, so further digits are added
                // after what is already there.
                mEditText.setSelection(str.length());

                if(str.isEmpty()) {
                    // An emptied field puts the placeholder back on the preview instead of leaving
                    // it blank.
                    mCardDueDate.setText("00/00");
                }

            }
        });

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Because && binds tighter than ||, this fires for any Enter key event, or for the
                // Done action even when event is null. Returning false lets the default editor
                // handling still run.
                if (event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) || actionId == EditorInfo.IME_ACTION_DONE) {
                    onClickNextButton();
                }
                return false;
            }
        });

        createBottomBar(rootView);

        // Restores the error state the singleton keeps for the due date, so the inline error is
        // still shown when the page is rebuilt.
        if (NordaRex_TempCreditCard.getInstance().cardDueDateIsWrong()) {
            setInputError();
        } else {
            setInputCorrect();
        }


        mDontDueDate = (LinearLayout) rootView.findViewById(R.id.ll_dont_duo_date);
        // The skip row is shown only for card types 4 and 5.
        if(NordaRex_TempCreditCard.getInstance().getType() == 4 || NordaRex_TempCreditCard.getInstance().getType() == 5) {
            mDontDueDate.setVisibility(View.VISIBLE);
        }

        // Skipping calls the host's next() directly, without validating or storing a date and
        // without the base next-button handling.
        mDontDueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NordaRex_WizardAccount) getActivity()).next();
            }
        });

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * When visible is false the keyboard is hidden. Separately, whenever the host reports this
     * fragment as current, the field is focused, the page is refilled and the question text is
     * hidden. Any exception is printed and swallowed, so it does not reach the caller.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        try {

            // A non-null mEditText means onCreateView has already run, so getView() has a window
            // token to use.
            if (mEditText != null) {

                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!visible) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }

            }

            if (getActivity() != null && ((NordaRex_WizardAccount) getActivity()).getCurrentFragment() instanceof NordaRex_GetCreditCardDueDateFragment) {
                requestFocusToView(mEditText);
                updateContentView();
                rootView.findViewById(R.id.tv_ask).setVisibility(View.GONE);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The keyboard is requested only when the field actually took focus.
     */
    public void requestFocusToView(EditText ed) {
        if (ed.requestFocus()) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(ed, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Refills the page from NordaRex_TempCreditCard. Unlike onCreateView, this also hides
     * ll_dont_duo_date for other card types.
     */
    public void updateContentView() {

        NordaRex_SystemUtils.overrideFonts(getContext(), rootView);

        ((TextView) rootView.findViewById(android.R.id.title)).setText(Html.fromHtml(translateStringWizard("Ótimo, agora falta pouco!<br>Precisamos das informações do seu <destaque>cartão</destaque>")));

        TextInputLayout hintPass = (TextInputLayout) rootView.findViewById(R.id.hint_ed_answer);
        hintPass.setHint("Data de validade");

        ((TextView) rootView.findViewById(R.id.tv_card_number)).setText(NordaRex_CpfCnpjUtil.setMask(NordaRex_TempCreditCard.getInstance().getCardNumber(), "#### #### #### ####"));
        ((TextView) rootView.findViewById(R.id.tv_card_name)).setText(NordaRex_TempCreditCard.getInstance().getCardName());

        // This setText goes through the watcher, which also updates the preview date.
        mEditText.setText(NordaRex_CpfCnpjUtil.setMask(NordaRex_TempCreditCard.getInstance().getExpirationDate(), "##/##"));

        mDontDueDate = (LinearLayout) rootView.findViewById(R.id.ll_dont_duo_date);
        if(NordaRex_TempCreditCard.getInstance().getType() == 4 || NordaRex_TempCreditCard.getInstance().getType() == 5) {
            mDontDueDate.setVisibility(View.VISIBLE);
        } else {
            mDontDueDate.setVisibility(View.GONE);
        }

        updateView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time if the host cannot supply pages by key.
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

    private void setInputCorrect() {

        TextInputLayout til = (TextInputLayout)rootView.findViewById(R.id.hint_ed_answer);
        til.setErrorEnabled(false);
    }

    private void setInputError() {


        TextInputLayout til = ((TextInputLayout)rootView.findViewById(R.id.hint_ed_answer));
        til.setError("Data de vencimento inválida");
        til.setErrorEnabled(true);
    }

    @Override
    public void onClickNextButton() {
        // The keyboard is hidden first, so the error state or the next page is not covered by it.
        NordaRex_SystemUtils.hideKeyboard(getActivity());

        // The card is checked against the end of its expiry month
        if (expirationDateIsValid(endOfMonth(mEditText.getText().toString()))) {

            if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {
                firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                FirebaseAnalytics mAnalytics = firebaseAnalytics.getFirebaseAnalytics();
                firebaseAnalytics.setContext(getContext());
                // A null Bundle logs the event without parameters.
                Bundle bundle = null;
                mAnalytics.logEvent("digitacao_validade_cartao", bundle);
            }

            // Only the digits are stored; updateContentView masks them again when the page is
            // refilled.
            NordaRex_TempCreditCard.getInstance().setExpirationDate(NordaRex_CpfCnpjUtil.unmask(mEditText.getText().toString()));
            NordaRex_TempCreditCard.getInstance().setCardDueDateIsWrong(false);
            setInputCorrect();

            // The base class handles moving on from here.
            super.onClickNextButton();
        } else {
            // A past or unparsable date keeps the user on this page with the inline error.
            setInputError();
        }
    }

    /**
     * Expects dd/MM/yy text as produced by endOfMonth. An empty string means endOfMonth could not
     * parse the input. Parsing is strict, and the date passes when its midnight is now or later.
     */
    public boolean expirationDateIsValid(String data) {

        if (data.isEmpty()) return false;

        try {
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy");
            df.setLenient(false);
            Date reference = new Date();
            Date date = df.parse(data);
            return !date.before(reference);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * Turns MM/yy into the first day of the following month, as dd/MM/yy. For example, 12/YY
     * becomes 01/01 of year YY+1, because Calendar.add rolls the year over. Since that day is
     * accepted until it has passed, a card stays valid through the last day of its expiry month.
     * Strict parsing rejects, for example, month 13. Any failure returns "", which
     * expirationDateIsValid rejects.
     */
    private String endOfMonth(String monthYear) {
        try {
            SimpleDateFormat mf = new SimpleDateFormat("MM/yy");
            mf.setLenient(false);
            Calendar cal = Calendar.getInstance();
            cal.setTime(mf.parse(monthYear));
            cal.add(Calendar.MONTH, 1);
            return new SimpleDateFormat("dd/MM/yy").format(cal.getTime());
        } catch (Exception ex) {
            return "";
        }
    }
}
