/*
 * Collects a new password twice for an account that has none, registers it with the prepaid
 * account service, and then runs the pending peer-to-peer transfer with it. The transfer details
 * arrive as arguments from create. onCreate copies them into fields, and they are passed unchanged
 * to the host NordaRex_TransferActivity. The next button or the keyboard's Enter/Done runs
 * validatePassword. Its success callback calls doP2pTransfer, so the transfer starts only after
 * the set-password call emits a value. The host must be a NordaRex_TransferActivity, since every
 * host call goes through that cast.
 */
package nordarex.com.pay_lib.prepaidAccount.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.PAYTYPE;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_TransferActivity;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_ServiceUtil;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Use the {@link NordaRex_TransferNewPasswordFragment#create} factory method to
 * create an instance of this fragment.
 */
public class NordaRex_TransferNewPasswordFragment extends Fragment {
    /**
     * Bundle keys shared by create and onCreate; a value must be read under the same key it was
     * written with, and the phone number travels under "key".
     */
    private static final String ARG_NAME = "name";
    private static final String ARG_PHONE = "key";
    private static final String ARG_MSG = "msg";
    private static final String ARG_AMOUNT = "amount";
    private static final String ARG_CPF = "cpf";
    private static final String ARG_CARD_ID = "cardId";
    private static final String ARG_PAYMENT_MODE = "paymentMode";

    private String mName;
    private String mPhone;
    private String mMsg;
    /**
     * Bundle.getInt yields 0 when the key is absent, so a missing amount becomes 0 rather than
     * failing.
     */
    private int mAmount;
    private String mCpf;
    private String mCardId;
    private String mPaymentMode;

    private EditText edPassword;
    private EditText edRepPassword;

    private View view;

    /**
     * Holds the running set-password request so onDetach can cancel it; it stays null until a
     * validation first passes.
     */
    private Subscription mSetPasswordSubscription;

    public NordaRex_TransferNewPasswordFragment() {
        // Required empty public constructor
    }

    /**
     * The details go into the argument Bundle rather than constructor fields, so the framework can
     * restore them when it recreates the fragment through the empty constructor.
     */
    public static NordaRex_TransferNewPasswordFragment create(String name, String phone, String msg,
                                                             int amount, String cpf, String cardId, String paymentMode) {
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_PHONE, phone);
        args.putString(ARG_MSG, msg);
        args.putInt(ARG_AMOUNT, amount);
        args.putString(ARG_CPF, cpf);
        args.putString(ARG_CARD_ID, cardId);
        args.putString(ARG_PAYMENT_MODE, paymentMode);

        NordaRex_TransferNewPasswordFragment fragment = new NordaRex_TransferNewPasswordFragment();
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
        view = inflater.inflate(R.layout.fragment_four_all__transfer_new_password, container, false);

        edPassword = (EditText) view.findViewById(R.id.password);
        edRepPassword = (EditText) view.findViewById(R.id.repite_password);

        view.findViewById(R.id.next_button).setVisibility(View.VISIBLE);
        view.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNextButton();
            }
        });

        // The title names the balance type with the friendly name from the library singleton; for
        // a name X it reads "... na conta X.".
        NordaRex_Lib4all nordaRexLib = NordaRex_Lib4all.getInstance();
        String friendlyName = nordaRexLib.getBalanceTypeFriendlyName();
        TextView tvTitlePassword = (TextView)view.findViewById(android.R.id.title);
        tvTitlePassword.setText("Você ainda não tem uma senha na conta " + friendlyName + ".");

        NordaRex_SystemUtils.overrideFonts(getContext(), view);
        return (view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the first password field reacts to Enter/Done; the repeat field relies on the next
        // button.
        edPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key event or the IME Done action triggers validation; returning
                // false leaves the action unconsumed, so the default IME handling still runs.
                if ((event != null && KeyEvent.KEYCODE_ENTER == (event.getKeyCode()))
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    validatePassword();
                    return false;
                }
                return false;
            }
        });
        NordaRex_SystemUtils.overrideFonts(getActivity(), view);
    }

    @Override
    public void onDetach() {
        // After unsubscribing, onNext and onError no longer run, so their stopLoader calls are
        // never reached; stopLoader is called here to hide the loader that validatePassword
        // started.
        if (mSetPasswordSubscription != null && !mSetPasswordSubscription.isUnsubscribed()) {
            mSetPasswordSubscription.unsubscribe();
            ((NordaRex_TransferActivity) getActivity()).stopLoader();
        }
        super.onDetach();
    }

    /**
     * CHECKING_ACCOUNT goes to the checking-account path, which takes no card id. Every other
     * payment mode goes to the credit-card path with mCardId and mPaymentMode. The host activity
     * must be a NordaRex_TransferActivity or the cast throws.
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

    public void onClickNextButton() {
        NordaRex_SystemUtils.hideKeyboard(getActivity());
        validatePassword();
    }

    /**
     * The two fields are compared as plain strings. "1234" and "1234" start the request, while
     * "1234" and "1243" only show the warning dialog and send nothing.
     */
    public void validatePassword() {
        String password = edPassword.getText().toString();
        String passwordAux = edRepPassword.getText().toString();
        if (password.equals(passwordAux)) {
            ((NordaRex_TransferActivity)getActivity()).startLoader();
            // Request body: session token, optional geolocation, oldPassword as JSON null because
            // the account has no current password, and the typed newPassword.
            final JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("sessionToken", NordaRexPayment.getUserSessionToken());
            final JsonObject jsonLocation = NordaRex_SystemUtils.getLocation();

            // Geolocation is added only when getLocation returns an object, so the body may lack
            // that key.
            if (jsonLocation != null) {
                jsonObject.add("geolocation", jsonLocation);
            }
            jsonObject.add("oldPassword", JsonNull.INSTANCE);
            jsonObject.addProperty("newPassword", password);
            // The request is subscribed on the IO scheduler and its callbacks are observed on the
            // main thread, where stopLoader, dialogs and doP2pTransfer can touch views.
            mSetPasswordSubscription = NordaRex_PrepaidAccountService.getAccountRetrofit(NordaRexPayment.getUserSessionToken()).setPassword(jsonObject)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Subscriber<JsonObject>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the error is shown and the loader hidden; no transfer is
                            // attempted.
                            NordaRex_ServiceUtil.showErrorMessage(getActivity(), e);
                            ((NordaRex_TransferActivity)getActivity()).stopLoader();
                        }

                        @Override
                        public void onNext(JsonObject jsonObject) {
                            ((NordaRex_TransferActivity) getActivity()).stopLoader();
                            // doP2pTransfer reads edPassword again, so the transfer uses the
                            // password that was just set.
                            doP2pTransfer();
                        }
                    });
        } else {
            ((NordaRex_TransferActivity) getActivity()).showCustomDialog("Atenção", getString(R.string
                    .newSignup_verifyInsertedPin), "Ok", true);
        }
    }
}
