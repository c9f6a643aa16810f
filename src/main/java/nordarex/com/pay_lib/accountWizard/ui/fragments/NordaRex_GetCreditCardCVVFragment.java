/*
 * Collects the card's security code as one page of an account wizard, then registers the card held
 * in NordaRex_TempCreditCard through a chain of network calls. onClickNextButton saves the typed
 * code and calls sendCardToVault, and each step's reply comes back to onSuccess under its tag:
 * vault key, then prepared card nonce, then added card, then card details. A successful add may
 * offer to move subscriptions to the new card before the host activity is told through
 * OnFinishedAddingCreditCard. onFailure maps server field errors back onto the temp card, this
 * page's field, or an earlier wizard page.
 */
package nordarex.com.pay_lib.accountWizard.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.FireBaseAnalytics;
import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_CreditCardPersistence;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_UserManager;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempCreditCard;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_GetCreditCardCVV;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;
import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;
import nordarex.com.pay_lib.utils.NordaRex_ServerCode;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

public class NordaRex_GetCreditCardCVVFragment extends NordaRex_FragmentBase {
    private static final String ARG_KEY = "key";

    /**
     * Host activity set in onAttach and cleared in onDetach, so every dialog callback checks it
     * for null before reporting completion.
     */
    private OnFinishedAddingCreditCard mListener;
    /**
     * Also taken from the host in onAttach, which runs before onCreate, so onCreate can use it to
     * look up the page model.
     */
    public NordaRex_PageFragmentCallbacks mCallbacks;
    private EditText mEditText;
    private NordaRex_GetCreditCardCVV mPage;
    private TextView mCvv;
    private View rootView;
    /**
     * Code read from the field at submit time and handed to the listener once the flow ends,
     * whichever branch ends it.
     */
    private String insertedCvv;
    /**
     * Access key from the vault-key reply, passed on to prepareCard.
     */
    private String tempVaultKey;
    /**
     * Nonce from the prepare-card reply, passed on to addCard.
     */
    private String cardNonce;
    /**
     * Held between sendCardToVault and the PREPARE_CARD reply, where it is forwarded to addCard.
     */
    private Boolean makeCardDefault;
    /**
     * Read from the add-card reply and checked later when the card details arrive, to decide
     * whether to offer subscription migration.
     */
    private  Boolean subscriptionInOtherCard;
    /**
     * Set when the user accepts migration, so the MIGRATION_SUBSCRIPTION reply can name the card's
     * digits in its message.
     */
    private String cardNumberAdded;

    // Firebase Analytics
    private FireBaseAnalytics firebaseAnalytics;

    /**
     * Implemented by the hosting context; onAttach throws if it is missing.
     */
    public interface OnFinishedAddingCreditCard {

        void onCardAddedSuccess(String cardCVV);

    }

    /**
     * Stores the page key in the arguments so onCreate can fetch the matching page model from the
     * callbacks.
     */
    public static NordaRex_GetCreditCardCVVFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        NordaRex_GetCreditCardCVVFragment fragment = new NordaRex_GetCreditCardCVVFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Looks the page model up through the host callbacks using the key stored by create.
        mPage = (NordaRex_GetCreditCardCVV) mCallbacks.onGetPage(args.getString(ARG_KEY));

        // Registers this page once in the activity's addedPages map, indexed by the map's size at
        // that moment; with three entries already present, this page gets index 3.
        if(!((NordaRex_WizardAccount) getActivity()).addedPages.containsKey(NordaRex_WizardAccount.PageAdded.GetCreditCardCvvPage))
            ((NordaRex_WizardAccount) getActivity()).addedPages.put(
                    NordaRex_WizardAccount.PageAdded.GetCreditCardCvvPage,
                    ((NordaRex_WizardAccount) getActivity()).addedPages.size()
            );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater
                .inflate(R.layout.nordarex_fragment_credit_card_back, container, false);

        createBottomBar(rootView);

        mCvv = (TextView) rootView.findViewById(R.id.tv_card_cvv);
        mEditText = (EditText) rootView.findViewById(R.id.ed_answer);
        // Numeric input only, so the digits-only code needs no further filtering here.
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        mEditText.addTextChangedListener(new TextWatcher() {
            // Guard against re-entry: setText inside afterTextChanged fires the watcher again, and
            // this flag makes that nested call return at once.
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
                // Nested call caused by our own setText: records the text and clears the flag, so
                // the next user edit is processed normally.
                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }

                String mask = s.toString();

                isUpdating = true;
                // Keeps at most four digits; typing "12345" leaves "1234" in both the field and
                // the card preview.
                if(mask.length() > 4)
                    mask = mask.substring(0,4);

                mEditText.setText(mask);
                mCvv.setText(mask);
                // Moves the cursor to the end, since setText would otherwise reset it.
                mEditText.setSelection(mask.length());

                // Empty input shows "000" on the card preview instead of a blank.
                if(mask.isEmpty())
                    mCvv.setText("000");
            }
        });

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Treats either a hardware Enter key or the keyboard's Done action as a submit.
                if ((event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    onClickNextButton();
                }
                // Returning false lets the system also run its default handling for the action.
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateContentView();
        updateView();
    }

    /**
     * Called as the wizard pager shows or hides this page; hides the keyboard when leaving and
     * refocuses and refreshes when this page is the current one. Any exception here is printed and
     * swallowed.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        try {
            if (mEditText != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!menuVisible)
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                // The same page type is checked against the activity's current fragment, so focus
                // and refresh happen only when this page is on screen.
                if (((NordaRex_WizardAccount) getActivity()).getCurrentFragment() instanceof NordaRex_GetCreditCardCVVFragment) {

                    requestFocusToView(mEditText);
                    updateContentView();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the soft keyboard only if the field actually accepted focus.
     */
    public void requestFocusToView(EditText view){
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Refreshes title, hint, field text and error state from the shared temp card, so returning to
     * this page reflects any error set by onFailure.
     */
    public void updateContentView(){
        NordaRex_SystemUtils.overrideFonts(getContext(), rootView);

        String textToDashBoard = "Ótimo, agora falta pouco! <br>Precisamos das informações do seu <destaque>cartão</destaque>";
        // The title passes through the wizard translation before HTML parsing, so the custom
        // highlight tag and line break are handled there.
        Spanned text = Html.fromHtml(translateStringWizard(textToDashBoard));

        ((TextView) rootView.findViewById(android.R.id.title)).setText(text);
        ((TextView) rootView.findViewById(android.R.id.title)).setMaxLines(4);

        ((TextInputLayout) rootView.findViewById(R.id.hint_ed_answer)).setHint("Código de segurança");
        // Reloads the CVV kept in NordaRex_TempCreditCard. After a securityCode error that value
        // has been cleared to "", so the field comes back empty.
        mEditText.setText(NordaRex_TempCreditCard.getInstance().getCardCVV());

        // Error state comes from the shared temp card flag, which onFailure sets on a securityCode
        // error and onClickNextButton clears.
        if (NordaRex_TempCreditCard.getInstance().cardCvvIsWrong())
            setInputError();
        else
            setInputCorrect();

        updateView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The context must implement both OnFinishedAddingCreditCard and
        // NordaRex_PageFragmentCallbacks; either missing throws at attach time.
        if (!(context instanceof OnFinishedAddingCreditCard)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnRationalListener");
        }

        mListener = (OnFinishedAddingCreditCard) context;

        if(!(context instanceof NordaRex_PageFragmentCallbacks))
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        else
            mCallbacks = (NordaRex_PageFragmentCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
        mCallbacks = null;
    }

    private void setInputCorrect(){
        ((TextInputLayout) rootView.findViewById(R.id.hint_ed_answer)).setErrorEnabled(false);
    }

    /**
     * Shows the inline invalid-code message under the field.
     */
    private void setInputError(){
        ((TextInputLayout) rootView.findViewById(R.id.hint_ed_answer)).setError("Código de segurança inválido");
        ((TextInputLayout) rootView.findViewById(R.id.hint_ed_answer)).setErrorEnabled(true);
    }

    /**
     * Submit: stores the code in the temp card and clears its error flag before sending, so a
     * previous error is not shown during the new attempt.
     */
    @Override
    public void onClickNextButton() {
        NordaRex_SystemUtils.hideKeyboard(getActivity());

        insertedCvv = mEditText.getText().toString();
        NordaRex_TempCreditCard.getInstance().setCardCVV(insertedCvv);
        NordaRex_TempCreditCard.getInstance().setCardCvvIsWrong(false);
        setInputCorrect();

        // Analytics is optional; the event is logged only when the library has an analytics
        // wrapper set up.
        if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {
            firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
            FirebaseAnalytics tracker = firebaseAnalytics.getFirebaseAnalytics();
            firebaseAnalytics.setContext(getContext());

            tracker.logEvent("digitacao_cvv_cartao", null);
        }

        // Always asks for the card to be made default on this path.
        sendCardToVault(true);
    }

    /**
     * Starts the loader and the first network step; the loader is stopped in the ADD_CARD success
     * branch, in MIGRATION_SUBSCRIPTION, or at the top of onFailure.
     */
    private void sendCardToVault(boolean makeCardDefault){
        this.makeCardDefault = makeCardDefault;
        ((NordaRex_WizardAccount)getActivity()).startLoader();
        NordaRex_AccountCore.getNetwork().requestVaultKey(this);
    }

    /**
     * Dispatches each network reply by its tag, and each successful step issues the next request
     * with this fragment as the callback. Non-success codes fall through to break without a
     * further request.
     */
    @Override
    public void onSuccess(Object result, int code, int tag) {
        NordaRex_ConsumerService.TAG CURRENT_TAG = NordaRex_ConsumerService.TAG.getType(tag);

        switch (CURRENT_TAG) {
            case REQUEST_VAULT_KEY:
                switch (NordaRex_ServerCode.getType(code)){
                    case SUCCESS: {
                        JsonObject jResponse = (JsonObject) result;
                        // The vault key reply must carry accessKey, which authorises the
                        // prepareCard request.
                        tempVaultKey = jResponse.get("accessKey").getAsString();

                        NordaRex_AccountCore.getNetwork().prepareCard(tempVaultKey, NordaRex_TempCreditCard.getInstance(), this);
                        break;
                    }default:
                        break;
                }
                break;
            case PREPARE_CARD:
                switch (NordaRex_ServerCode.getType(code)){
                    case SUCCESS: {
                        JsonObject jResponse = (JsonObject) result;
                        // The prepared card is referred to only by this nonce from here on;
                        // addCard receives it with the default flag saved in sendCardToVault.
                        cardNonce = jResponse.get("cardNonce").getAsString();

                        NordaRex_AccountCore.getNetwork().addCard(cardNonce, makeCardDefault, this);
                        break;
                    }default:
                        break;
                }
                break;
            case ADD_CARD:
                switch (NordaRex_ServerCode.getType(code)){
                    case SUCCESS: {

                        // Loader is stopped before the status check, so it is hidden whichever way
                        // the add-card branch ends.
                        try {
                            ((NordaRex_WizardAccount)getActivity()).stopLoader();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        JsonObject jResponse = (JsonObject) result;

                        int status = jResponse.get("status").getAsInt();

                        // Status 1 or 98 continues; status 0 returns silently; any other status
                        // shows the server's message and returns.
                        if (status != 1 && status != 98) {

                            if (status != 0) {
                                String message = jResponse.get("message").getAsString();
                                ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", message, "Ok", true);
                            }

                            return;
                        }

                        // Saves a card record holding only the id now; the full details are stored
                        // when the details reply arrives.
                        String cardId = jResponse.get("cardId").getAsString();

                        NordaRex_CreditCard creditCard = new NordaRex_CreditCard();
                        creditCard.setCreditCardId(cardId);
                        NordaRex_CreditCardPersistence.getInstance().insertOrUpdateCreditCard(creditCard);

                        subscriptionInOtherCard = jResponse.get("subscriptionInOtherCard").getAsBoolean();
                        // Refreshes the user's card list with an empty callback, so its outcome
                        // does not affect this flow.
                        NordaRex_AccountCore.getNetwork().getUserCardList(getActivity(), new NordaRex_ConsumerService.OnTaskCompleted() {
                            @Override
                            public void onSuccess(Object result, int code, int tag) {
                            }

                            @Override
                            public void onFailure(Throwable e, int tag) {

                            }
                        });

                        // Fetches the new card's details, which come back through this onSuccess.
                        NordaRex_AccountCore.getNetwork().getCardDetails(cardId, this);

                        break;
                    }default:
                        break;
                } break;
            case GETTING_ACCOUNT_CARD_LIST:
                switch (NordaRex_ServerCode.getType(code)) {
                    case SUCCESS: {

                        JsonObject jResponse = (JsonObject) result;

                        // Builds the full card from the details reply and saves it over the
                        // earlier id-only record.
                        final NordaRex_CreditCard cc = new NordaRex_CreditCard();
                        cc.setCreditCardId(jResponse.get("cardId").getAsString());
                        cc.setBrandId(jResponse.get("brandId").getAsByte());
                        cc.setCreditCardNumber(jResponse.get("lastDigits").getAsString());
                        cc.setCredicardExpirationDate(jResponse.get("expirationDate").getAsString());
                        cc.setCcType(jResponse.get("type").getAsInt());
                        cc.setCreditCardStatus(jResponse.get("status").getAsByte());
                        cc.setBin(jResponse.get("bin").getAsString());
                        // Default when the reply has a "default" key at all, whatever its value,
                        // or when the user's card list holds at most one card.
                        cc.setDefault(jResponse.has("default") || NordaRex_UserManager.getInstance().getUserCardList().size() <= 1);

                        NordaRex_CreditCardPersistence.getInstance().insertOrUpdateCreditCard(cc);

                        // In login-with-payment mode the new card becomes the library's payment
                        // type.
                        if(((NordaRex_WizardAccount) getActivity()).isLoginWithPayment()) {
                            NordaRex_Lib4all.getInstance().setPaymentTypeId(cc.getCreditCardId());
                        }

                        // Migration is offered only for a default card, when the server reported
                        // subscriptions on another card, and when the activity has not turned the
                        // question off.
                        if(cc.isDefault() &&
                                subscriptionInOtherCard &&
                                !((NordaRex_WizardAccount)getActivity()).notShowQuestionForMigrationSubscription){

                            AlertDialog.Builder alerta = NordaRex_SystemUtils.createAlertDialog("Você possui assinatura(s) associada(s) a outros cartões. \n" +
                                    "Deseja transferir todas suas assinaturas para esse novo cartão?", getActivity());

                            // Yes starts the migration request; its reply arrives under
                            // MIGRATION_SUBSCRIPTION, which finishes the flow.
                            alerta.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    ((NordaRex_WizardAccount)getActivity()).startLoader();
                                    NordaRex_AccountCore.getNetwork().setCardForSubscriptions(cc.getCreditCardId(), NordaRex_GetCreditCardCVVFragment.this);
                                    cardNumberAdded = cc.getCreditCardNumber();

                                }
                            });

                            // No finishes the flow at once without migrating.
                            alerta.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mListener != null)
                                        mListener.onCardAddedSuccess(insertedCvv);
                                }
                            }).show();
                        } else {

                            if (mListener != null)
                                mListener.onCardAddedSuccess(insertedCvv);
                        }

                        break;
                    }
                    default:
                        break;
                }
                break;
            // Handled whatever the reply code: stops the loader and reports success with the
            // stored last digits, then finishes when OK is pressed.
            case MIGRATION_SUBSCRIPTION:

                ((NordaRex_WizardAccount)getActivity()).stopLoader();

                AlertDialog.Builder builder = NordaRex_SystemUtils.createAlertDialog("Suas assinaturas foram transferidas com " +
                        "sucesso para o cartão final "+ cardNumberAdded +".", getActivity());
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (mListener != null)
                            mListener.onCardAddedSuccess(insertedCvv);
                    }
                });

                builder.show();

                break;
            default:
                break;
        }
    }

    /**
     * Stops the loader first for every tag, then shows an error suited to the step that failed.
     */
    @Override
    public void onFailure(Throwable e, int tag) {

        ((NordaRex_WizardAccount)getActivity()).stopLoader();

        NordaRex_ConsumerService.TAG CURRENT_TAG = NordaRex_ConsumerService.TAG.getType(tag);

        switch (CURRENT_TAG) {
            case REQUEST_VAULT_KEY:
                ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                break;

            case PREPARE_CARD: {

                // Only HTTP errors carry a body to parse; other failures get the generic handling.
                if (e instanceof HttpException) {

                    try {
                        JSONObject jObjError = new JSONObject(((HttpException) e).response().errorBody().string())
                                .getJSONObject("error");

                        // Only the error code 58508736 carries per-field details; any other code,
                        // or none, shows the server's message and stops.
                        if(!jObjError.has("code") || jObjError.getInt("code") != 58508736) {
                            ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", jObjError.getString("message"), "Entendi", true);
                            return;
                        }

                        // The data array lists the names of the card fields the server rejected.
                        JSONArray errorIndex = jObjError.getJSONArray("data");

                        List<String> errorField = new ArrayList<String>();
                        for(int i = 0; i < errorIndex.length(); i++)
                            errorField.add(errorIndex.getString(i));

                        // Page to return to, as an offset back from the current pager item; -1
                        // means no earlier page needs correcting.
                        int errorPage = -1;
                        // Each rejected field is cleared in the temp card and flagged wrong, so
                        // its page shows the error when revisited. The earliest page wins: card
                        // number is three pages back, name two and expiry one; with the current
                        // item at 7 and name and expiry rejected, errorPage becomes 5.
                        if(errorField.contains("cardNumber")){
                            errorPage = ((NordaRex_WizardAccount) getActivity()).mPager.getCurrentItem() - 3;
                            NordaRex_TempCreditCard.getInstance().setCardNumber("");
                            NordaRex_TempCreditCard.getInstance().setCardNumberIsWrong(true);
                        }

                        if(errorField.contains("cardholderName")){
                            if(errorPage == -1) {
                                errorPage = ((NordaRex_WizardAccount) getActivity()).mPager.getCurrentItem() - 2;
                            }

                            NordaRex_TempCreditCard.getInstance().setCardName("");
                            NordaRex_TempCreditCard.getInstance().setCardNameIsWrong(true);
                        }

                        if(errorField.contains("expirationDate")){
                            if(errorPage == -1)
                                errorPage = ((NordaRex_WizardAccount) getActivity()).mPager.getCurrentItem() - 1;

                            NordaRex_TempCreditCard.getInstance().setExpirationDate("");
                            NordaRex_TempCreditCard.getInstance().setCardDueDateIsWrong(true);
                        }

                        // A bad security code is marked on this page directly and does not move
                        // the pager.
                        if(errorField.contains("securityCode")){
                            NordaRex_TempCreditCard.getInstance().setCardCVV("");
                            NordaRex_TempCreditCard.getInstance().setCardCvvIsWrong(true);
                            setInputError();
                        }

                        // The dialog and navigation happen only for a positive page index; a
                        // securityCode-only error leaves just the inline message.
                        if(errorPage > 0){
                            showCreditCardRegisterError(errorPage);
                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                        manageErrorResponse(e);
                    }
                } else {
                    manageErrorResponse(e);
                }
            } break;

            case ADD_CARD:
                manageErrorResponse(e);
                break;

            default:
                break;
        }
    }

    /**
     * Full-screen dialog telling the user some card data is invalid; its button dismisses it and
     * moves the wizard pager to the given page.
     */
    private void showCreditCardRegisterError(final int page){
        // Uses a light full-screen theme with no title and a transparent window background, so the
        // custom layout supplies all visible styling.
        final Dialog dialog = new Dialog(getActivity(), android. R.style.Theme_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.nordarex_custom_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView icon = (ImageView)dialog.findViewById(R.id.imageView);
        TextView title = (TextView)dialog.findViewById(R.id.title);
        TextView msg = (TextView)dialog.findViewById(R.id.message);
        TextView btnTxt = (TextView)dialog.findViewById(R.id.btn_close_modal_text);

        icon.setImageResource(R.drawable.nordarex_wizard_icon_error);
        title.setText("Atenção");
        msg.setText("Algumas informações do seu cartão são inválidas, por favor verifique os dados inseridos.");
        btnTxt.setText("Entendi");

        FrameLayout btnOk = (FrameLayout) dialog.findViewById(R.id.btn_close_modal);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                ((NordaRex_WizardAccount) getActivity()).mPager.setCurrentItem(page);
            }
        });

        dialog.show();
    }

    /**
     * Shows the server's error message when the HTTP body has an "error" object; otherwise, or on
     * any parse failure or non-HTTP error, a generic communication error.
     */
    private void manageErrorResponse(Throwable e){
        if (e instanceof HttpException) {
            JSONObject jObjError;
            try {
                jObjError = new JSONObject(
                        ((HttpException) e).response().errorBody().string());

                if(jObjError.has("error")) {
                    String message = jObjError.getJSONObject("error").getString("message");
                    ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", message, "Entendi", true);
                }
                else
                    ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);

            } catch (Exception e1) {
                e1.printStackTrace();
                ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
            }
        } else {
            ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
        }
    }
}
