/*
 * Shows a dialog that confirms a pending transfer either by fingerprint or by typed password, then
 * hands the details to the hosting transfer activity. The constructor stores the transfer details
 * as arguments. onCreateView builds a FingerprintUiHelper from them and picks the starting stage;
 * onResume starts listening and onPause stops it. The helper's callbacks either run the transfer
 * without a password or switch to the password stage, and the second button either switches stage
 * or submits the password. setCryptoObject must be called before the dialog resumes, because
 * listening starts with that object.
 */
package nordarex.com.pay_lib.prepaidAccount.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import nordarex.com.pay_lib.PAYTYPE;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_TransferActivity;
import nordarex.com.pay_lib.prepaidAccount.Util.FingerprintUiHelper;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

/**
 * Confirms a transfer with the fingerprint (through the CryptoObject given by the caller) or,
 * when the user prefers, the fingerprint fails, or a new fingerprint was enrolled, with the
 * account password. Either way it then runs the transfer on {@link NordaRex_TransferActivity}.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment implements FingerprintUiHelper.Callback {

    /**
     * NEW_FINGERPRINT_ENROLLED behaves as the password stage but shows its own explanation text.
     */
    public enum Stage {
        FINGERPRINT,
        PASSWORD,
        NEW_FINGERPRINT_ENROLLED
    }

    /**
     * Argument keys. The transfer details live in the arguments, so the helper and runTransfer
     * both read them from one place.
     */
    private static final String ARG_NAME = "name";
    private static final String ARG_PHONE = "phone";
    private static final String ARG_MSG = "msg";
    private static final String ARG_AMOUNT = "amount";
    private static final String ARG_CPF = "cpf";
    private static final String ARG_CARD_ID = "cardId";
    private static final String ARG_PAYMENT_MODE = "paymentMode";

    /**
     * Starts in the fingerprint stage unless setStage changes it or no fingerprint is available.
     */
    private Stage stage = Stage.FINGERPRINT;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;
    private FingerprintUiHelper fingerprintUiHelper;

    private View fingerprintContainer;
    private View passwordContainer;
    private TextView passwordDescription;
    private EditText passwordInput;
    private Button secondButton;

    public FingerprintAuthenticationDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the transfer details into the arguments and takes the fingerprint service from the
     * given activity.
     */
    public FingerprintAuthenticationDialogFragment(Activity activity, String name, String phone, String msg, int amount, String cpf, String cardId, String paymentMode) {
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_PHONE, phone);
        args.putString(ARG_MSG, msg);
        args.putInt(ARG_AMOUNT, amount);
        args.putString(ARG_CPF, cpf);
        args.putString(ARG_CARD_ID, cardId);
        args.putString(ARG_PAYMENT_MODE, paymentMode);
        setArguments(args);
        fingerprintManager = activity.getSystemService(FingerprintManager.class);
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so the stage, crypto object and
        // fingerprint manager survive a rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Confirmar transferência");
        View v = inflater.inflate(R.layout.nordarex_dialog_fingerprint, container, false);

        fingerprintContainer = v.findViewById(R.id.fingerprint_container);
        passwordContainer = v.findViewById(R.id.password_container);
        passwordDescription = (TextView) v.findViewById(R.id.password_description);
        passwordInput = (EditText) v.findViewById(R.id.password_input);
        secondButton = (Button) v.findViewById(R.id.second_dialog_button);

        v.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // In the fingerprint stage this button switches to the password form. In either password
        // stage it closes the keyboard and submits the typed password.
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stage == Stage.FINGERPRINT) {
                    goToPassword();
                } else {
                    NordaRex_SystemUtils.hideKeyboard(getActivity());
                    runTransfer(passwordInput.getText().toString());
                }
            }
        });

        Bundle args = getArguments();
        // The helper draws its feedback in the icon and status views and reports back through this
        // fragment's callbacks.
        fingerprintUiHelper = new FingerprintUiHelper(getActivity(), fingerprintManager,
                (ImageView) v.findViewById(R.id.fingerprint_icon),
                (TextView) v.findViewById(R.id.fingerprint_status), this,
                args.getString(ARG_NAME), args.getString(ARG_PHONE), args.getString(ARG_MSG), args.getInt(ARG_AMOUNT));

        // Without a sensor or an enrolled fingerprint only the password can confirm.
        if (!fingerprintUiHelper.isFingerprintAuthAvailable()) {
            stage = Stage.PASSWORD;
        }
        // Applies the chosen stage to the views before the dialog is shown.
        updateStage();
        NordaRex_SystemUtils.overrideFonts(getActivity(), v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens only in the fingerprint stage; resuming in a password stage leaves the sensor
        // idle.
        if (stage == Stage.FINGERPRINT) {
            fingerprintUiHelper.startListening(cryptoObject);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops listening whenever the dialog is paused, whatever the stage.
        fingerprintUiHelper.stopListening();
    }

    private void goToPassword() {
        // Listening stops before the stage changes, so the sensor is no longer used once the
        // password form shows.
        fingerprintUiHelper.stopListening();
        stage = Stage.PASSWORD;
        updateStage();
    }

    private void updateStage() {
        boolean fingerprint = stage == Stage.FINGERPRINT;
        fingerprintContainer.setVisibility(fingerprint ? View.VISIBLE : View.GONE);
        passwordContainer.setVisibility(fingerprint ? View.GONE : View.VISIBLE);
        secondButton.setText(fingerprint ? "Usar senha" : "Confirmar");
        // Only the plain password stage moves focus to the input; the new-fingerprint stage shows
        // its own message without doing so.
        if (stage == Stage.NEW_FINGERPRINT_ENROLLED) {
            passwordDescription.setText("Uma nova digital foi cadastrada neste aparelho. Insira sua senha para confirmar.");
        } else if (!fingerprint) {
            passwordDescription.setText("Insira sua senha para confirmar a transferência.");
            passwordInput.requestFocus();
        }
    }

    /**
     * A null password means the fingerprint confirmed the transfer. Checking-account transfers go
     * without a card; the others are paid with the chosen card.
     */
    private void runTransfer(String password) {
        Bundle args = getArguments();
        NordaRex_TransferActivity activity = (NordaRex_TransferActivity) getActivity();
        String paymentMode = args.getString(ARG_PAYMENT_MODE);
        // The activity and the arguments are read before dismiss closes the dialog.
        dismiss();
        // Only the card transfer call also receives the card id and the payment mode.
        if (PAYTYPE.CHECKING_ACCOUNT.equalsPaymentMode(paymentMode)) {
            activity.doP2pTransferWithCheckinAccount(args.getString(ARG_NAME), args.getString(ARG_PHONE),
                    args.getInt(ARG_AMOUNT), args.getString(ARG_MSG), args.getString(ARG_CPF), password);
        } else {
            activity.doP2pTransferWithCreditCard(args.getString(ARG_NAME), args.getString(ARG_PHONE),
                    args.getInt(ARG_AMOUNT), args.getString(ARG_MSG), args.getString(ARG_CPF), password,
                    args.getString(ARG_CARD_ID), paymentMode);
        }
    }

    @Override
    public void onAuthenticated() {
        // A recognised fingerprint runs the transfer with a null password.
        runTransfer(null);
    }

    @Override
    public void onError() {
        // Any fingerprint error falls back to the password stage.
        goToPassword();
    }
}
