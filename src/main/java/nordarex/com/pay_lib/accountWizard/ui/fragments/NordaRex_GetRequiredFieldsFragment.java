/*
 * Collects whichever of full name, CPF or birthdate the wizard activity still flags as missing,
 * one at a time on a single input field, and saves each to the server. updateContentView picks the
 * first field whose needs…InLogin flag is set, then sets the hint, title, input type and mask, and
 * records the field in activePage. onClickNextButton reads the field, stores it on the temporary
 * user and sends it through setAccountData with this fragment as the callback. When onSuccess gets
 * a no-content reply it persists the value, clears that flag and calls updateContentView again, so
 * the same page moves on to the next missing field. Once none remain, the page either checks the
 * user's age for the credit-card flow or, for a logged-in user, hands off to the base class's next
 * action.
 */
package nordarex.com.pay_lib.accountWizard.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.dalraro.masks.InputMask;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetRequiredFields;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;
import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;
import nordarex.com.pay_lib.utils.NordaRex_DateUtils;
import nordarex.com.pay_lib.utils.NordaRex_ServerCode;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

/**
 * Expects its activity to be a NordaRex_WizardAccount that also implements
 * NordaRex_PageFragmentCallbacks; onAttach enforces the second, and the first is cast at each use.
 */
public class NordaRex_GetRequiredFieldsFragment extends NordaRex_FragmentBase {
    private static final String ARG_KEY = "key";
    private static final String PAGE_NAME = "page_name";
    private static final String PAGE_CPF = "page_cpf";
    private static final String PAGE_BIRTHDATE = "page_birthdate";
    private static final String CPFMask = "###.###.###-##";
    private NordaRex_GetRequiredFields mPage;
    private NordaRex_PageFragmentCallbacks mCallbacks;
    private EditText mEditText;
    private View rootView;
    /**
     * Holds PAGE_NAME, PAGE_CPF or PAGE_BIRTHDATE as set by updateContentView; onClickNextButton,
     * the empty-input dialog and onSuccess all branch on it, so it must match the field being
     * shown.
     */
    private String activePage;
    /**
     * Kept so updateContentView can remove the earlier watcher before adding a new one; without
     * that, each refresh would stack another mask on the same EditText.
     */
    private TextWatcher cpfTextWatcher;
    /**
     * Despite its name this holds the dd/mm/yyyy birthdate mask, and it is removed when the
     * credit-card branch runs.
     */
    private InputMask phoneTextWatcher;

    /**
     * Builds the fragment with its page key in the arguments, which onCreate uses to look up the
     * page through the callbacks.
     */
    public static NordaRex_GetRequiredFieldsFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        NordaRex_GetRequiredFieldsFragment fragment = new NordaRex_GetRequiredFieldsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mCallbacks is already set here because onAttach runs before onCreate.
        String key = getArguments().getString(ARG_KEY);
        mPage = (NordaRex_GetRequiredFields)mCallbacks.onGetPage(key);
        // Records this page in the activity's addedPages only once, with the map's size at that
        // moment as its position; later creations keep the first value.
        if (!((NordaRex_WizardAccount)getActivity()).addedPages.containsKey(NordaRex_WizardAccount.PageAdded.GetRequiredFieldsPage)) {
            ((NordaRex_WizardAccount)getActivity()).addedPages.put(NordaRex_WizardAccount.PageAdded.GetRequiredFieldsPage,((NordaRex_WizardAccount)getActivity()).addedPages.size());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =
                inflater.inflate(R.layout.fragment_four_all_get_required_fields, container , false);

        // updateContentView needs rootView assigned first, since it finds every view through it.
        createBottomBar(rootView);
        updateContentView();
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
        // Cleared on detach; onAttach sets it again before the next onCreate.
        mCallbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent event) {
                // Enter (KeyEvent code 66) or the Done action (EditorInfo code 6) submits the
                // field; returning false leaves the default handling of the action in place.
                if ((event!=null && 66 == event.getKeyCode()) || i==6)
                    onClickNextButton();
                return false;
            }
        });

        updateView();
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // Any exception here, for example before the fragment has an activity or view, is printed
        // and ignored.
        try {
            if (mEditText != null) {
                // The keyboard is hidden when this page is marked invisible.
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (!visible)
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
            // The field is reset and rebuilt only when this fragment is the activity's current
            // one.
            if (((NordaRex_WizardAccount)getActivity()).getCurrentFragment() instanceof NordaRex_GetRequiredFieldsFragment) {
                updateContentView();
            }

        } catch (Exception e) {e.printStackTrace();}
    }

    @Override
    public void onClickNextButton() {
        NordaRex_SystemUtils.hideKeyboard(getActivity());
        // Empty input sends nothing and instead shows a dialog naming the field held in
        // activePage.
        if(!mEditText.getText().toString().isEmpty()){

            if(activePage.equals(PAGE_NAME)){
                HashMap<String,String> dataToSendMap = new HashMap<>();
                NordaRex_TempUser.getInstance().setFullName(mEditText.getText().toString());
                dataToSendMap.put("fullName",mEditText.getText().toString());
                ((NordaRex_WizardAccount)getActivity()).startLoader();
                // The loader started above is stopped by onSuccess on a no-content reply or by
                // onFailure.
                NordaRex_AccountCore.getNetwork().setAccountData(dataToSendMap,this);
            } else if (activePage.equals(PAGE_CPF)){
                HashMap<String,String> dataToSendMap = new HashMap<>();
                // The temporary user keeps the masked text in the ###.###.###-## shape, while the
                // server gets only what unmask returns.
                NordaRex_TempUser.getInstance().setUserCPF(mEditText.getText().toString());
                dataToSendMap.put("cpf", NordaRex_CpfCnpjUtil.unmask(mEditText.getText().toString()));
                ((NordaRex_WizardAccount)getActivity()).startLoader();
                NordaRex_AccountCore.getNetwork().setAccountData(dataToSendMap,this);
            } else{
                HashMap<String,String> dataToSendMap = new HashMap<>();
                // The temporary user keeps the typed dd/mm/yyyy form; the server gets the
                // getFormatedBirthdate result, e.g. 25/12/1990 becomes 1990-12-25.
                NordaRex_TempUser.getInstance().setUserBirthDate(mEditText.getText().toString());
                dataToSendMap.put("birthdate", getFormatedBirthdate(mEditText.getText().toString()));
                ((NordaRex_WizardAccount)getActivity()).startLoader();
                NordaRex_AccountCore.getNetwork().setAccountData(dataToSendMap,this);
            }
        }else{
            String dialogText;
            if(activePage.equals(PAGE_NAME)){
                dialogText = "Informe o seu nome.";
            }else if (activePage.equals(PAGE_CPF)){
                dialogText = "Informe o seu cpf.";
            }else {
                dialogText = "Informe a sua data de nascimento.";
            }
            ((NordaRex_WizardAccount)getActivity()).showCustomDialog("Atenção",dialogText,"Ok",true);
        }

    }

    public void requestFocusToView(){
        // The keyboard is requested only if the field actually took focus.
        if (mEditText != null && mEditText.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void updateContentView() {
        // Looked up and given its listener again on every call, because this method also runs from
        // setMenuVisibility and onSuccess.
        mEditText = (EditText)rootView.findViewById(R.id.ed_required_field);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent event) {
                if ((event!=null && 66 == event.getKeyCode()) || i==6)
                    onClickNextButton();
                return false;
            }
        });
        requestFocusToView();
        // Clearing the text also passes through any text watcher still attached, before the
        // watchers are swapped below.
        mEditText.setText("");
        TextInputLayout et = (TextInputLayout)rootView.findViewById(R.id.hint_ed_answer);

        NordaRex_SystemUtils.overrideFonts(getContext(),rootView);

        // The flags are checked in a fixed order, so name comes before CPF and CPF before
        // birthdate; onSuccess clears each flag in turn.
        if (((NordaRex_WizardAccount)getActivity()).needsNameInLogin) {
            et.setHint("Nome Completo");
            activePage = PAGE_NAME;
            ((TextView)rootView.findViewById(android.R.id.title)).setText(Html.fromHtml(translateStringWizard("Você vai curtir a conta 4all!<br>Para continuar nos diga seu nome completo.")));
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        }else if (((NordaRex_WizardAccount)getActivity()).needsCpfInLogin) {
            et.setHint("CPF");
            activePage = PAGE_CPF;
            ((TextView)rootView.findViewById(android.R.id.title)).setText(Html.fromHtml(translateStringWizard("#name, por favor pode nos informar o seu CPF?")));
            mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Only the CPF watcher is swapped here; the runnable given to getWatcherCPF calls the
            // base class's updateView.
            if (cpfTextWatcher != null)
                mEditText.removeTextChangedListener(cpfTextWatcher);
            cpfTextWatcher = NordaRex_CpfCnpjUtil.getWatcherCPF(mEditText, new Runnable() {
                @Override
                public void run() {
                    updateView();
                }
            });
            mEditText.addTextChangedListener(cpfTextWatcher);
        }else if (((NordaRex_WizardAccount)getActivity()).needsBirthdateInLogin){

            et.setHint("Data de nascimento");
            activePage = PAGE_BIRTHDATE;
            ((TextView)rootView.findViewById(android.R.id.title)).setText(Html.fromHtml(translateStringWizard("Precisamos saber, qual sua data de nascimento?")));
            mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

            // Both earlier watchers are removed so that only the ##/##/#### mask stays on the
            // field.
            if (cpfTextWatcher != null)
                mEditText.removeTextChangedListener(cpfTextWatcher);
            if (phoneTextWatcher != null)
                mEditText.removeTextChangedListener(phoneTextWatcher);
            phoneTextWatcher = new InputMask(mEditText, "##/##/####");
            mEditText.addTextChangedListener(phoneTextWatcher);
        }else if (((NordaRex_WizardAccount)getActivity()).isCreditCardRegisterFlow) {


            // Needs the persisted birthdate to be at least eighteen years back; otherwise a dialog
            // stops the flow.
            if (canRegisterCreditCard()) {
                if (phoneTextWatcher != null)
                    mEditText.removeTextChangedListener(phoneTextWatcher);
                // Posted: this also runs while the pager creates this page, when it can't move.
                final NordaRex_WizardAccount wizard = (NordaRex_WizardAccount) getActivity();
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        wizard.checkPermissions();
                    }
                });
            } else {
                showCannotAddDialog();
            }
        }else if (NordaRexPayment.isLogged()){
            ((NordaRex_WizardAccount)getActivity()).needsRequiredFields = false;
            // No field is missing and the user is logged in, so the requirement is cleared and the
            // base class's next action moves on; if no branch matches, nothing happens.
            super.onClickNextButton();
        }
    }

    /**
     * Full-screen light dialog using the shared custom layout; both close controls also finish the
     * activity, so adding a card cannot continue.
     */
    public void showCannotAddDialog() {
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Light);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.nordarex_custom_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final TextView title = (TextView) dialog.findViewById(R.id.title);
        final TextView message = (TextView) dialog.findViewById(R.id.message);
        final ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
        final TextView btClose = (TextView) dialog.findViewById(R.id.btn_close_modal_text);
        ImageView imageClose = (ImageView) dialog.findViewById(R.id.iv_close_alert);
        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                getActivity().finish();
            }
        });

        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.nordarex_wizard_icon_error);
        // MULTIPLY tints the error icon with the library's error colour.
        drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.nordaRexErrorColor), PorterDuff.Mode.MULTIPLY));
        imageView.setImageDrawable(drawable);

        title.setText(R.string.networkOperationErrorTitle);
        message.setText(R.string.user_cannot_add_card_under_eighteen);
        btClose.setText("Ok");


        FrameLayout buttonClose = (FrameLayout) dialog.findViewById(R.id.btn_close_modal);
        buttonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                getActivity().finish();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back only dismisses the dialog and leaves the activity open; returning true
                // consumes every key, including ones other than back.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return true;

            }
        });

        dialog.show();
    }

    private static String getDefaultMask(String raw) {
        return CPFMask;
    }


    /**
     * Age is counted in whole years from the persisted user's birthdate to now, as computed by
     * getDiffYears. If the birthdate key is missing, the JSONException leaves diff at 0, so the
     * check fails.
     */
    private boolean canRegisterCreditCard() {

        int diff = 0;
        try {
            Date birthdate = NordaRex_DateUtils.getStringAsDate(NordaRexPayment.getPersistedUser().getString("birthdate"));
            Date today = new Date();
            diff = NordaRex_DateUtils.getDiffYears(birthdate,today);
        }
        catch (JSONException e) { e.printStackTrace(); }

        // An age of exactly 18 passes; 17 does not.
        return diff >= 18;
    }

    /**
     * Turns dd/mm/yyyy into yyyy-mm-dd by reordering the slash-separated parts. With fewer than
     * three parts the index error is swallowed and the input comes back unchanged, e.g. 2512 stays
     * 2512.
     */
    public String getFormatedBirthdate(String dateAux){
        try{
            String[] dateParts = dateAux.toString().split("/");
            dateAux = dateParts[2]+"-"+dateParts[1]+"-"+dateParts[0];
        }catch (Exception e){}
        return dateAux;
    }

    @Override
    public void onSuccess(Object body, int responseCode, int consumerServiceTag) {
        // Only a no-content reply to the account-data request is handled; other tags and response
        // codes fall through without action.
        switch (NordaRex_ConsumerService.TAG.getType(consumerServiceTag)){
            case SETTING_ACCOUNT_DATA:
                switch (NordaRex_ServerCode.getType(responseCode)) {
                    case NO_CONTENT:
                        ((NordaRex_WizardAccount)getActivity()).stopLoader();
                        // The field still holds the value that was sent, so it is read again here
                        // before being cleared.
                        switch (activePage){
                            case PAGE_NAME:
                                NordaRex_UserPersistence.getInstance().setFullName(mEditText.getText().toString());
                                mEditText.setText("");
                                ((NordaRex_WizardAccount)getActivity()).needsNameInLogin = false;
                                // Calling updateContentView after clearing the flag shows the next
                                // missing field or finishes the page.
                                updateContentView();
                                break;
                            case PAGE_CPF:
                                // The CPF is persisted unmasked and the birthdate in yyyy-mm-dd,
                                // matching what was sent.
                                NordaRex_UserPersistence.getInstance().setCPF(NordaRex_CpfCnpjUtil.unmask(mEditText.getText().toString()));
                                mEditText.setText("");
                                ((NordaRex_WizardAccount)getActivity()).needsCpfInLogin = false;
                                updateContentView();
                                break;
                            case PAGE_BIRTHDATE:
                                NordaRex_UserPersistence.getInstance().setBirthdate(getFormatedBirthdate(mEditText.getText().toString()));
                                mEditText.setText("");
                                ((NordaRex_WizardAccount)getActivity()).needsBirthdateInLogin = false;
                                updateContentView();
                                break;
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onFailure(Throwable throwable, int consumerServiceTag) {
        // A failed account-data request stops the loader and always shows a dialog; other tags are
        // ignored.
        switch (NordaRex_ConsumerService.TAG.getType(consumerServiceTag)) {
            case SETTING_ACCOUNT_DATA:
                ((NordaRex_WizardAccount)getActivity()).stopLoader();
                // Only an HttpException carries an error body to read; any other throwable gets
                // the generic message.
                if (throwable instanceof HttpException) {
                    try {
                        // The error body is read as JSON and its error.message is shown. If the
                        // body is unreadable or not JSON, the exception is printed and a generic
                        // error dialog appears.
                        JSONObject errorResponse = new JSONObject(((HttpException) throwable).response().errorBody().string());
                        if(errorResponse.has("error")){
                            ((NordaRex_WizardAccount)getActivity()).showCustomDialog("Atenção",errorResponse.getJSONObject("error").getString("message"),"Ok",true);
                        }else{
                            ((NordaRex_WizardAccount)getActivity()).showCustomDialog("Atenção","Erro ao se comunicar com o servidor.","Ok",true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ((NordaRex_WizardAccount)getActivity()).showCustomDialog("Atenção","Erro ao se comunicar com o servidor.","Ok",true);
                    }
                }else{
                    ((NordaRex_WizardAccount)getActivity()).showCustomDialog("Atenção","Erro ao se comunicar com o servidor.","Ok",true);
                }
                break;
            default:
                break;
        }
    }
}
