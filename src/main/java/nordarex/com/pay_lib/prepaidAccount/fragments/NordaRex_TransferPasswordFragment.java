/*
 * Asks for the existing account password and hands it, with the transfer details from its
 * arguments, to the host NordaRex_TransferActivity to run a peer-to-peer transfer. Both the next
 * button and the keyboard's Enter/Done end in doP2pTransfer, which picks the checking-account or
 * credit-card path by payment mode. A forgot-password link sends a recovery request for the stored
 * user email and reports the outcome in a dialog. Its subscription is kept so onDetach can cancel
 * it. When the view is created, the password field takes focus and the soft keyboard is requested.
 */
package nordarex.com.pay_lib.prepaidAccount.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.PAYTYPE;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_TransferActivity;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_ServiceUtil;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.utils.NordaRex_CustomDialogUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import retrofit2.Response;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Use the {@link NordaRex_TransferPasswordFragment#create} factory method to
 * create an instance of this fragment.
 */
public class NordaRex_TransferPasswordFragment extends Fragment {
    /**
     * Bundle keys used by both create and onCreate; the phone number travels under "key".
     */
    private static final String ARG_NAME = "name";
    private static final String ARG_PHONE = "key";
    private static final String ARG_MSG = "msg";
    private static final String ARG_AMOUNT = "amount";
    private static final String ARG_CPF = "cpf";
    private static final String ARG_CARD_ID = "cardId";
    private static final String ARG_PAYMENT_MODE = "paymentMode";

    private EditText edPassword;

    private String mName;
    private String mPhone;
    private String mMsg;
    /**
     * Bundle.getInt yields 0 when the key is missing.
     */
    private int mAmount;
    private String mCpf;
    private String mCardId;
    private String mPaymentMode;

    private TextView tvTitlePassword;
    private View rootView;
    /**
     * Only the recovery request is tracked here; the transfer itself is handed to the host
     * activity.
     */
    private Subscription mRecoverySubscription;

    /**
     * Read once when the instance is built and again in onCreateView, so the texts use the value
     * current when the view is made.
     */
    private String friendlyName = NordaRex_Lib4all.getInstance().getBalanceTypeFriendlyName();

    public NordaRex_TransferPasswordFragment() {
        // Required empty public constructor
    }

    /**
     * The details go through the argument Bundle so the framework can restore them after
     * recreating the fragment with the empty constructor.
     */
    public static NordaRex_TransferPasswordFragment create(String name, String phone, String msg,
                                                          int amount, String cpf, String cardId, String paymentMode) {
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_PHONE, phone);
        args.putString(ARG_MSG, msg);
        args.putInt(ARG_AMOUNT, amount);
        args.putString(ARG_CPF, cpf);
        args.putString(ARG_CARD_ID, cardId);
        args.putString(ARG_PAYMENT_MODE, paymentMode);

        NordaRex_TransferPasswordFragment fragment = new NordaRex_TransferPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every String field stays null and mAmount stays 0.
        if (getArguments() != null) {
            mName = getArguments().getString(ARG_NAME);
            mPhone = getArguments().getString(ARG_PHONE);
            mMsg = getArguments().getString(ARG_MSG);
            mAmount = getArguments().getInt(ARG_AMOUNT);
            mCpf = getArguments().getString(ARG_CPF);
            mCardId = getArguments().getString(ARG_CARD_ID);
            mPaymentMode = getArguments().getString(ARG_PAYMENT_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_four_all__transfer_password, container, false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Transferir");

        edPassword = (EditText) rootView.findViewById(R.id.password);
        tvTitlePassword = (TextView)rootView.findViewById(android.R.id.title);
        friendlyName = NordaRex_Lib4all.getInstance().getBalanceTypeFriendlyName();
        // updateContent replaces this text at the end of onCreateView with a version lacking the
        // trailing period.
        tvTitlePassword.setText("Insira sua senha " + friendlyName + ".");

        rootView.findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NordaRex_TransferActivity)getActivity()).startLoader();
                // The stored user email serves as the recovery identifier and is also quoted in
                // the confirmation dialog.
                final String identifier = NordaRex_UserPersistence.getInstance().getUserEmail();
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("identifier", identifier);
                jsonObject.addProperty("applicationId", NordaRex_Lib4all.getInstance().getApplicationId());
                // The request runs on the IO scheduler and its callbacks are delivered on the main
                // thread, where the loader and dialogs can be updated.
                mRecoverySubscription = NordaRex_PrepaidAccountService.getAccountRetrofit(NordaRexPayment.getUserSessionToken()).startPasswordRecovery(jsonObject)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Subscriber<Response<Void>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // Transport failures land here. HTTP error statuses arrive in
                                // onNext instead, because the observed type is Response<Void>.
                                NordaRex_ServiceUtil.showErrorMessage(getActivity(), e);
                                ((NordaRex_TransferActivity)getActivity()).stopLoader();
                            }

                            @Override
                            public void onNext(final Response<Void> response) {
                                ((NordaRex_TransferActivity)getActivity()).stopLoader();
                                // isSuccessful is true only for 2xx codes. A 200 shows the email
                                // dialog, while a 404 shows the connection error dialog.
                                if (response.isSuccessful()) {
                                    ((NordaRex_TransferActivity) getActivity()).showCustomDialog("Esqueceu sua senha?",
                                            "Enviamos um email para o endereço cadastrado (" + identifier +
                                                    ") com um link para redefinir sua senha.", "Ok",
                                            false);
                                } else {
                                    NordaRex_CustomDialogUtil.getInstance(getActivity()).showConnectionError();
                                }
                            }
                        });
            }
        });
        // The layout's forgot-password link and next button are made visible only here, after
        // their listeners are set.
        rootView.findViewById(R.id.forgot_password).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.next_button).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNextButton();
            }
        });

        // Runs last, after the listeners are set, and rewrites the title and the tv_ask text.
        updateContent();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        edPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, final KeyEvent event) {
                // Enter or Done submits straight to doP2pTransfer, without the keyboard hiding and
                // stopLoader that the next button does first. Returning false keeps the default
                // IME handling.
                if ((event != null && KeyEvent.KEYCODE_ENTER == (event.getKeyCode()))
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    doP2pTransfer();
                    return false;
                }
                return false;
            }
        });
        // Focuses the password field as soon as the view exists so the user can type without
        // tapping it.
        requestFocusToView(edPassword);
        NordaRex_SystemUtils.overrideFonts(getActivity(), view);
    }

    @Override
    public void onDetach() {
        // Once unsubscribed, the recovery callbacks no longer run, so the loader started by the
        // forgot-password click is hidden here instead.
        if (mRecoverySubscription != null && !mRecoverySubscription.isUnsubscribed()) {
            mRecoverySubscription.unsubscribe();
            ((NordaRex_TransferActivity) getActivity()).stopLoader();
        }
        super.onDetach();
    }

    /**
     * The keyboard is requested only when the field actually took focus; SHOW_IMPLICIT marks it as
     * a request the user did not explicitly make.
     */
    public void requestFocusToView(EditText editText){
        if(editText.requestFocus()){
            InputMethodManager imm =
                    (InputMethodManager) getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The title goes through Html.fromHtml, so markup in the friendly name is rendered, not shown
     * literally. tv_ask is emptied, and line limits of 4 and 2 cap the height of both texts.
     */
    public void updateContent() {
        ((TextView)rootView.findViewById(android.R.id.title)).
                setText(Html.fromHtml("Insira sua senha " + friendlyName));
        ((TextView)rootView.findViewById(R.id.tv_ask)).setText(Html.fromHtml(""));
        ((TextView)rootView.findViewById(android.R.id.title)).setMaxLines(4);
        ((TextView)rootView.findViewById(R.id.tv_ask)).setMaxLines(2);
        NordaRex_SystemUtils.overrideFonts(getContext(), rootView);
    }

    /**
     * Hides the keyboard and any loader still showing, for example one left by the forgot-password
     * request, before handing the password to the host.
     */
    public void onClickNextButton() {
        NordaRex_SystemUtils.hideKeyboard(getActivity());
        ((NordaRex_TransferActivity) getActivity()).stopLoader();
        doP2pTransfer();
    }

    /**
     * Sends the password exactly as typed, with no empty or length check. CHECKING_ACCOUNT takes
     * the checking-account path without a card id. Any other mode takes the credit-card path with
     * mCardId and mPaymentMode. The host must be a NordaRex_TransferActivity.
     */
    public void doP2pTransfer() {
        String password = edPassword.getText().toString();
        if (PAYTYPE.CHECKING_ACCOUNT.equalsPaymentMode(mPaymentMode)) {
            ((NordaRex_TransferActivity) getActivity()).doP2pTransferWithCheckinAccount(mName, mPhone, mAmount, mMsg, mCpf, password);
        } else {
            ((NordaRex_TransferActivity) getActivity()).doP2pTransferWithCreditCard(mName, mPhone, mAmount, mMsg, mCpf,
                    password, mCardId, mPaymentMode);
        }
    }
}
