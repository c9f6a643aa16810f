/*
 * Runs one page of the account wizard: it collects a phone number, masks it while the user types,
 * checks it locally, then asks the network layer to start account creation with the digits
 * prefixed by "55". A successful start stores the returned tokens in the shared temp-user
 * singleton and records the choice "new". A server error with code "1.13" offers a login instead,
 * and the login response then picks the password, blocked-password or SMS-challenge branch. The
 * chosen branch is written into the page data under "_" before the wizard advances. The host
 * activity must implement the page callbacks and be a NordaRex_WizardAccount, whose addedPages map
 * holds page indices.
 */
package nordarex.com.pay_lib.accountWizard.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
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

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRex_CreditCardManager;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_BranchPagePhone;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;
import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;
import nordarex.com.pay_lib.utils.NordaRex_ServerCode;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

public class NordaRex_GetPhoneFragment extends NordaRex_FragmentBase {
    private static final String ARG_KEY = "key";
    private NordaRex_BranchPagePhone mPage;
    private EditText mEditText;
    private TextInputLayout mHint;
    private List<String> mChoices;
    /**
     * Set in onAttach and cleared in onDetach, so it is only usable while the fragment is
     * attached.
     */
    public NordaRex_PageFragmentCallbacks mCallbacks;
    private View rootView;
    private int retrys = 0;


    /**
     * The key goes into the arguments bundle rather than a field, so onCreate can look the page up
     * again when Android recreates the fragment.
     */
    public static NordaRex_GetPhoneFragment create(String key) {

        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        NordaRex_GetPhoneFragment fragment = new NordaRex_GetPhoneFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        String key = args.getString(ARG_KEY);
        // This needs mCallbacks, which onAttach sets before onCreate runs; the page must be a
        // NordaRex_BranchPagePhone or the cast throws.
        mPage = (NordaRex_BranchPagePhone) mCallbacks.onGetPage(key);

        NordaRex_BranchPagePhone branchPagePhone = mPage;
        mChoices = new ArrayList<String>();
        for (int i = 0; i < branchPagePhone.getOptionCount(); i++) {
            mChoices.add(branchPagePhone.getOptionAt(i));
        }

        // Each page type is registered once, with the map's current size as its index. If two
        // pages are already recorded (0 and 1), this page gets 2. onClickNextButton later reads
        // GetEmailPage's index the same way to jump straight to it.
        if(!((NordaRex_WizardAccount) getActivity()).addedPages.containsKey(NordaRex_WizardAccount.PageAdded.GetPhonePage)){
            ((NordaRex_WizardAccount) getActivity()).addedPages.put(NordaRex_WizardAccount.PageAdded.GetPhonePage, ((NordaRex_WizardAccount)getActivity()).addedPages.size());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_four_all_get_phone, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Cadastro");
        mEditText = (EditText) rootView.findViewById(R.id.ed_answer);
        mEditText.setText(NordaRex_TempUser.getInstance().getUserPhone());
        mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        // setText inside onTextChanged fires this watcher again. The isUpdating flag makes that
        // nested call only record the unmasked text as old and return, which prevents endless
        // recursion.
        mEditText.addTextChangedListener(new TextWatcher() {
            String old = "";
            boolean isUpdating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String str = NordaRex_CpfCnpjUtil.unmask(s.toString());
                String result;
                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }
                // The mask is applied only when the digit count grew. On deletion the raw text is
                // kept, so the user can remove digits and mask characters without the mask being
                // put back at once.
                if (str.length() > old.length()) {
                    result = NordaRex_CpfCnpjUtil.setMask(str, "(##) #####-####");
                } else {
                    result = s.toString();
                }
                isUpdating = true;

                // 15 is the length of the mask "(##) #####-####" (1+2+1+1+5+1+4 characters), so
                // nothing past a full 11-digit number is kept.
                if(result.length() > 15)
                    result = result.substring(0, 15);
                mEditText.setText(result);
                // The cursor is moved to the end because setText would otherwise leave it at the
                // start.
                mEditText.setSelection(result.length());
                updateView();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so this fires on an Enter key event or on the Done
                // action. Returning false leaves the event unconsumed.
                if (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode() || actionId == EditorInfo.IME_ACTION_DONE)
                    onClickNextButton();
                return false;
            }
        });
        mHint = (TextInputLayout) rootView.findViewById(R.id.input_layout_phone);

        createBottomBar(rootView);

        updateContentTextview();

        return rootView;
    }

    /**
     * The result arrives asynchronously in onSuccess or onFailure, keyed by request code, because
     * this fragment is passed as the callback. The loader started here is stopped there.
     */
    public void validatePhone(){
        mHint.setErrorEnabled(false);
        if(phoneIsValid(NordaRex_CpfCnpjUtil.unmask(mEditText.getText().toString()))){
            ((NordaRex_WizardAccount)getActivity()).startLoader();
            NordaRex_AccountCore.getNetwork().startCustomerCreation(getContext(),
                    "55"+NordaRex_CpfCnpjUtil.unmask(mEditText.getText().toString()),
                    null,
                    true,
                    this);
        }else{
            mHint.setError("Telefone inválido");
            mHint.setErrorEnabled(true);
        }

    }

    /**
     * Non-digits are stripped, then the number must have 10 or 11 digits. "(51) 99999-8888"
     * becomes "51999998888" (11 digits) and passes; a 9-digit string fails the pattern; an empty
     * string is rejected before the pattern is used.
     */
    private boolean phoneIsValid(String phone){
        phone = phone.replaceAll("[\\D]","");
        if (phone.equals(""))
            return false;

        if (phone.length()<=8)
            return false;
        String regexStr = "^\\d{10,11}$";

        return Pattern.compile(regexStr).matcher(phone).matches();
    }

    /**
     * The request code is mapped to a request type and the status code to a server result. Only
     * the START_ACCOUNT_CREATION and START_LOGIN types are acted on.
     */
    @Override
    public void onSuccess(Object object, int statusCode, int requestCode) {
        ((NordaRex_WizardAccount)getActivity()).stopLoader();

        switch (NordaRex_ConsumerService.TAG.getType(requestCode)) {
            case START_ACCOUNT_CREATION:
                switch (NordaRex_ServerCode.getType(statusCode)) {
                    case SUCCESS:
                        JsonObject jsonResponse = (JsonObject) object;
                        // Both tokens are optional in the response and are stored only when
                        // present.
                        if(jsonResponse.has("creationToken")){
                            NordaRex_TempUser.getInstance().setTempToken(jsonResponse.get("creationToken").getAsString());
                        }
                        if(jsonResponse.has("accessKey")){
                            NordaRex_CreditCardManager.getSharedInstance().setTempVaultToken(jsonResponse.get("accessKey").getAsString());
                        }

                        ((NordaRex_WizardAccount)getActivity()).stopLoader();
                        setChoice("new");
                        break;
                    default:
                        ((NordaRex_WizardAccount)getActivity()).stopLoader();
                        break;
                }
                break;
            case START_LOGIN:
                switch (NordaRex_ServerCode.getType(statusCode)) {
                    case SUCCESS:
                        JsonObject jsonResponse = (JsonObject) object;
                        // These fields are read without has() checks, so the login response must
                        // contain all of them.
                        NordaRex_TempUser.getInstance().setTempToken(jsonResponse.get("loginToken").getAsString());
                        NordaRex_TempUser.getInstance().setMaskedEmail(jsonResponse.get("maskedEmailAddress").getAsString());
                        NordaRex_TempUser.getInstance().setMaskedPhone(jsonResponse.get("maskedPhone").getAsString());
                        ((NordaRex_WizardAccount)getActivity()).setRequiredDataInLogin(jsonResponse.get("lackingAccountData").getAsJsonArray());
                        // hasPassword with isPasswordBlocked chooses "loginPasswordBlocked";
                        // hasPassword alone chooses "loginWithPassword". With no password, an SMS
                        // is requested and "loginWithChallenge" is chosen.
                        if(jsonResponse.get("hasPassword").getAsBoolean()){
                            if(jsonResponse.get("isPasswordBlocked").getAsBoolean()){
                                setChoice("loginPasswordBlocked");
                            }else{
                                setChoice("loginWithPassword");
                            }
                        }else{
                            NordaRex_AccountCore.getNetwork().sendLoginSms(true, this);
                            setChoice("loginWithChallenge");
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Only account-creation failures show a dialog. For every request type, the loader is stopped
     * after the switch.
     */
    @Override
    public void onFailure(Throwable t, int requestCode) {
        switch (NordaRex_ConsumerService.TAG.getType(requestCode)) {
            case START_ACCOUNT_CREATION:
                if(t instanceof HttpException){
                    try {
                        // The HTTP error body is parsed as JSON to read the server's error code
                        // and message.
                        JSONObject errorResponse =  new JSONObject(((HttpException)t).response().errorBody().string());
                        if(errorResponse.has("error")){
                            // equals compares the parsed value with a String, so it only matches
                            // when the server sends the code as a JSON string.
                            if(errorResponse.getJSONObject("error").get("code").equals("1.13")){
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Atenção")
                                        .setMessage("Identificamos que você já possui uma conta, deseja fazer login?")
                                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                ((NordaRex_WizardAccount)getActivity()).startLoader();
                                                // Login reuses the same "55"-prefixed digits. Its
                                                // reply comes back to onSuccess under START_LOGIN.
                                                NordaRex_AccountCore.getNetwork().startLogin(getContext(), true,
                                                        "55"+NordaRex_CpfCnpjUtil.unmask(mEditText.getText().toString()),
                                                        NordaRex_GetPhoneFragment.this);
                                            } })
                                        .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setIcon(R.drawable.nordarex_logo_4all)
                                        .show();
                            }else{
                                ((NordaRex_WizardAccount)getActivity()).showCustomDialog("Atenção", errorResponse.getJSONObject("error").getString("message"), "Ok", true);
                            }
                        }else{
                            ((NordaRex_WizardAccount)getActivity()).showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                        }
                    } catch (Exception e) {
                        // If the error body cannot be parsed, the generic server error dialog is
                        // shown; the loader is stopped below.
                        e.printStackTrace();
                        ((NordaRex_WizardAccount)getActivity()).showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                    }
                }else{
                    ((NordaRex_WizardAccount)getActivity()).showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                }
                break;
        }
        ((NordaRex_WizardAccount)getActivity()).stopLoader();
    }

    /**
     * Records the chosen branch, stores the phone in the temp user and on the activity, then
     * advances. It calls the base class's next-button method directly, because this class's
     * override would run validatePhone again.
     */
    private void setChoice(String choice) {
        boolean containsChallenge = ((NordaRex_WizardAccount)getActivity()).addedPages.containsKey(NordaRex_WizardAccount.PageAdded.GetChallengePage);

        // The condition reduces to "unless the choice is new and the challenge page is already
        // added". A repeat "new" then leaves the existing page data as it is, while any login
        // choice always overwrites it.
        if(!choice.equalsIgnoreCase("new") || (choice.equalsIgnoreCase("new") && !containsChallenge)) {
            mPage.getData().putString("_", choice);
            mPage.notifyDataChanged();
        }
        // Any earlier challenge is cleared, so a changed number cannot reuse it.
        NordaRex_TempUser.getInstance().setChallenge(null);
        NordaRex_TempUser.getInstance().setPhoneWithoutMask(NordaRex_CpfCnpjUtil.unmask(mEditText.getText().toString()));
        NordaRex_TempUser.getInstance().setUserPhone("55"+NordaRex_CpfCnpjUtil.unmask(mEditText.getText().toString()));

        ((NordaRex_WizardAccount)getActivity()).identifier = "55"+NordaRex_CpfCnpjUtil.unmask(mEditText.getText().toString());
        super.onClickNextButton();
    }

    /**
     * The pager uses menu visibility as the signal that this page was shown or hidden. The
     * keyboard is hidden when leaving. Any exception, for example from a missing activity or view,
     * is printed and ignored.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        try{
            if (mEditText != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (!visible) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            }

            if(((NordaRex_WizardAccount)getActivity()).getCurrentFragment() instanceof NordaRex_GetPhoneFragment){
                // Completion is judged on the masked text's length, at least 13 characters, not on
                // phoneIsValid.
                mPage.setComplete(mEditText.getText().toString().length() >= 13);

                requestFocusToView(mEditText);
                updateContentTextview();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    public void requestFocusToView(EditText editText) {
        // The keyboard is shown only when the field actually took focus.
        if(editText.requestFocus()){
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void updateContentTextview(){
        if(NordaRex_TempUser.getInstance().getPhoneWithoutMask() != null){
            // The stored digits are masked again and pass through the text watcher above. Fields
            // are refilled each time the page is shown.
            mEditText.setText(NordaRex_CpfCnpjUtil.setMask(NordaRex_TempUser.getInstance().getPhoneWithoutMask(), "(##) #####-####"));
        }
        NordaRex_SystemUtils.overrideFonts(getContext(), rootView);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(Html.fromHtml(translateStringWizard(mPage.getTitle())));
        ((TextView) rootView.findViewById(R.id.tv_ask)).setText(Html.fromHtml(translateStringWizard(mPage.getAsk())));
        // Title and question go through translateStringWizard and Html.fromHtml, so they may
        // contain markup. The hint is set as plain text.
        mEditText.setHint(mPage.getHint());
        updateView();
    }

    @Override
    public void onClickNextButton() {
        NordaRex_SystemUtils.hideKeyboard(getActivity());
        // If the field no longer matches the stored digits, the earlier validation is dropped.
        // With stored "51999998888" and field digits "51999997777", validatePhone runs again.
        if(NordaRex_TempUser.getInstance().getPhoneWithoutMask() != null && !NordaRex_TempUser.getInstance().getPhoneWithoutMask().equalsIgnoreCase(NordaRex_CpfCnpjUtil.unmask(mEditText.getText().toString()))){
            NordaRex_TempUser.getInstance().setPhoneValidated(false);
        }
        // An already validated phone skips the server call. The wizard jumps to the email page if
        // it was registered, otherwise it moves to the next page.
        if(NordaRex_TempUser.getInstance().isPhoneValidated()){
            if(((NordaRex_WizardAccount)getActivity()).addedPages.containsKey(NordaRex_WizardAccount.PageAdded.GetEmailPage)){
                int index = ((NordaRex_WizardAccount)getActivity()).addedPages.get(NordaRex_WizardAccount.PageAdded.GetEmailPage);
                ((NordaRex_WizardAccount)getActivity()).mPager.setCurrentItem(index, false);
            }else{
                super.onClickNextButton();
            }
        }else{
            validatePhone();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing fast here makes a host that does not implement the callbacks fail on attach, not
        // later in onCreate.
        if (!(activity instanceof NordaRex_PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (NordaRex_PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps the detached fragment from holding on to the activity.
        mCallbacks = null;
    }

}
