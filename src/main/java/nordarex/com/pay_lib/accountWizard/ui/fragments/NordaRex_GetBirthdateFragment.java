/*
 * Collects the user's birth date in one page of the account wizard and moves the wizard on once
 * the date is valid. The page model comes from the host activity, which must implement the page
 * callbacks. When the pager shows this page, the fragment fills its texts and stored date, focuses
 * the input and may request account data. On "next", the masked dd/MM/yyyy text is turned into
 * yyyy-MM-dd and checked against a range. Valid input is stored in NordaRex_TempUser, and the
 * fragment then finishes login, skips ahead for social sign-up or advances one page.
 */
package nordarex.com.pay_lib.accountWizard.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.github.dalraro.masks.InputMask;

import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetBirthdate;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;
import nordarex.com.pay_lib.utils.NordaRex_DateUtils;
import nordarex.com.pay_lib.utils.NordaRex_ServerCode;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.Date;

public class NordaRex_GetBirthdateFragment extends NordaRex_FragmentBase {
    /**
     * Bundle key under which create stores the page key that onCreate reads back.
     */
    private static final String ARG_KEY = "key";

    /**
     * Set in onAttach and cleared in onDetach, so it is only usable while the fragment is
     * attached.
     */
    public NordaRex_PageFragmentCallbacks mCallbacks;

    private NordaRex_GetBirthdate mPage;
    /**
     * Wraps the date field and shows the validation error set in validateBirthdate.
     */
    private TextInputLayout mHint;
    private EditText mEditText;

    /**
     * Kept so updateContentView can find the title, question and tips views after onCreateView.
     */
    private View rootView;

    /**
     * Passes the key through arguments so it is still there when the system recreates the
     * fragment.
     */
    public static NordaRex_GetBirthdateFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        NordaRex_GetBirthdateFragment fragment = new NordaRex_GetBirthdateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        String mKey = args.getString(ARG_KEY);
        // Relies on onAttach having already set mCallbacks, and on the returned page being a
        // NordaRex_GetBirthdate, or the cast fails.
        mPage = (NordaRex_GetBirthdate) mCallbacks.onGetPage(mKey);
        // Records this page only the first time, with the map's current size as its value. If two
        // pages were added before, it gets 2.
        if (!((NordaRex_WizardAccount) getActivity()).addedPages.containsKey(NordaRex_WizardAccount.PageAdded.GetBirthdatePage)) {
            ((NordaRex_WizardAccount) getActivity()).addedPages.put(NordaRex_WizardAccount.PageAdded.GetBirthdatePage,
                    ((NordaRex_WizardAccount) getActivity()).addedPages.size());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_four_all_get_birthdate, container, false);
        createBottomBar(rootView);

        mEditText = (EditText) rootView.findViewById(R.id.ed_answer);
        // A numeric keyboard is enough because the mask below inserts the slashes.
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        mHint = (TextInputLayout) rootView.findViewById(R.id.input_layout_phone);

        if (mPage.isLogin())
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Entrar");
        else
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Cadastro");

        // Groups typed digits as two, two and four separated by slashes, which is the form
        // getFormatedBirthdate later splits on "/".
        InputMask mask = new InputMask(mEditText, "##/##/####");
        mEditText.addTextChangedListener(mask);

        return rootView;
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        try {
            // The pager calls this for every page, so the work runs only while this page is the
            // activity's current fragment. Any exception here is printed and ignored.
            if (((NordaRex_WizardAccount) getActivity()).getCurrentFragment() instanceof NordaRex_GetBirthdateFragment) {
                requestFocusToView();
                updateContentView();
                // Focus is requested again after 350 ms, rechecking the current page in case the
                // user has already moved to another one or left the wizard.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && ((NordaRex_WizardAccount) getActivity()).getCurrentFragment() instanceof NordaRex_GetBirthdateFragment) {
                            requestFocusToView();
                        }
                    }
                }, 350);

                // Account data is fetched only when a temporary token and a session exist; without
                // a session getAccountData answers nothing. The loader started here is stopped in
                // onSuccess or onFailure.
                if (!TextUtils.isEmpty(NordaRex_TempUser.getInstance().getTempToken()) && !NordaRex_SessionToken.getSessionToken().equals("noToken")) {
                    ((NordaRex_WizardAccount) getActivity()).startLoader();
                    NordaRex_AccountCore.getNetwork().getAccountData(this);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The keyboard is shown only if the field actually took focus.
     */
    public void requestFocusToView() {
        if (mEditText.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void updateContentView() {
        NordaRex_SystemUtils.overrideFonts(getContext(), rootView);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(Html.fromHtml(translateStringWizard(mPage.getTitle())));
        ((TextView) rootView.findViewById(R.id.tv_ask)).setText(Html.fromHtml(translateStringWizard(mPage.getAsk())));
        ((TextView) rootView.findViewById(R.id.tv_tips)).setText(Html.fromHtml(translateStringWizard(mPage.getHint())));

        // Prefills the field with the masked text saved by an earlier valid entry, so returning to
        // the page shows the previous answer.
        mEditText.setText(NordaRex_TempUser.getInstance().getUserBirthDate());

        // Uses the raw page hint, unlike the tips view above, which gets the translated,
        // HTML-rendered one.
        mEditText.setHint(mPage.getHint());
    }

    @Override
    public void onClickNextButton() {
        NordaRex_SystemUtils.hideKeyboard(getActivity());
        validateBirthdate();
    }

    private void validateBirthdate() {
        // Clears any earlier error so a now-valid entry no longer shows it.
        mHint.setErrorEnabled(false);
        String birthdate = getFormatedBirthdate(mEditText.getText().toString());
        if (birthdateIsValid(birthdate)) {
            // Two forms are stored: yyyy-MM-dd for later use and the masked text that
            // updateContentView puts back in the field.
            NordaRex_TempUser.getInstance().setFormattedBirthdate(birthdate);
            NordaRex_TempUser.getInstance().setUserBirthDate(mEditText.getText().toString());
            if (mPage.isLogin())
                ((NordaRex_WizardAccount) getActivity()).finalizeLogin();
            else if (((NordaRex_WizardAccount) getActivity()).isSocialLogin() &&
                    (NordaRex_TempUser.getInstance().getSocialToken() != null) &&
                    ((NordaRex_WizardAccount) getActivity()).getCurrentFlow() == 3) {
                // Social sign-up skips the following pages
                int currentPager = ((NordaRex_WizardAccount) getActivity()).mPager.getCurrentItem() + 3;
                ((NordaRex_WizardAccount) getActivity()).mPager.setCurrentItem(currentPager, false);
            } else
                super.onClickNextButton();
        } else {
            // The field stays on this page, showing the error, until a date passes the check.
            mHint.setError("Data inválida");
            mHint.setErrorEnabled(true);
        }
    }

    // Converts dd/MM/yyyy into yyyy-MM-dd; returns the input unchanged if it can't be split
    public String getFormatedBirthdate(String birthdate) {
        try {
            // Example: "25/12/1990" splits into three parts and becomes "1990-12-25". A partial
            // entry such as "25/12" has no third part, so indexing throws and the text is returned
            // as typed. birthdateIsValid then decides on it.
            String[] data = birthdate.toString().split("/");
            birthdate = data[2] + "-" + data[1] + "-" + data[0];
        } catch (Exception ex) {

        }

        return birthdate;
    }

    /**
     * A date passes only if it is not empty, parses, and falls between 1900-01-01 and the current
     * moment, both bounds inclusive. A parse failure or exception counts as invalid.
     */
    public boolean birthdateIsValid(String birthdate) {
        if (birthdate.isEmpty()) return false;

        try {
            Date birth = NordaRex_DateUtils.getStringAsDate(birthdate);
            if (birth == null) return false;

            Date now = new Date();
            // The lower bound is parsed by the same helper, so it is in the yyyy-MM-dd form
            // produced by getFormatedBirthdate.
            Date mininum = NordaRex_DateUtils.getStringAsDate("1900-01-01");

            // Example: "1899-12-31" fails the lower bound and any date after today fails the upper
            // one.
            return now.getTime() >= birth.getTime() &&
                    birth.getTime() >= mininum.getTime();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public void onSuccess(Object result, int serverCode, int requestCode) {
        ((NordaRex_WizardAccount) getActivity()).stopLoader();
        // Only a successful account-data reply changes the view, through updateView. Other
        // requests and server codes just end the loader.
        switch (NordaRex_ConsumerService.TAG.getType(requestCode)) {
            case GETTING_ACCOUNT_DATA:
                switch (NordaRex_ServerCode.getType(serverCode)) {
                    case SUCCESS:
                        updateView();
                        break;
                }
                break;
        }
    }

    @Override
    public void onFailure(Throwable exception, int requestCode) {
        ((NordaRex_WizardAccount) getActivity()).stopLoader();
        // The switch has no cases, so a failure only stops the loader started in
        // setMenuVisibility.
        switch (NordaRex_ConsumerService.TAG.getType(requestCode)) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast at attach time, because onCreate needs the callbacks to look up its page.
        if (!(activity instanceof NordaRex_PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (NordaRex_PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the detached fragment does not hold on to it.
        mCallbacks = null;
    }
}
