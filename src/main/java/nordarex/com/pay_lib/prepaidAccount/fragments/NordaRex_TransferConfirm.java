/*
 * Shows a transfer's receiver, amount and, for card payments, fee and total. It plugs into the
 * shared payment component and, once the user confirms, sends the user to a password, new-password
 * or fingerprint screen. The factory stores the receiver data as arguments. onCreate reads them
 * back, asks the host activity for the fee and, from Android M, prepares the Android keystore, an
 * AES key generator and two AES/CBC/PKCS7 ciphers. onCreateView fills the views and swaps in this
 * screen's pre-call and purchase hooks, which onDestroyView replaces with the host's saved hooks.
 * A purchase runs proceedWithTransfer, whose server status reply decides which screen is added on
 * top; the fingerprint route needs createKey, then initCipher, then finger.
 */
package nordarex.com.pay_lib.prepaidAccount.fragments;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.FireBaseAnalytics;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_NordaRexComponent;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_OnChangePaymentTypeCallback;
import nordarex.com.pay_lib.NordaRex_PreCallButton;
import nordarex.com.pay_lib.NordaRex_PurchaseCall;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.PAYTYPE;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_TransferActivity;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_ServiceUtil;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.utils.NordaRex_CustomDialogUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Confirmation screen for a transfer. It shows the receiver, the amount in cents and, for
 * non-checking-account payments, the fee and total. When the payment component fires, it asks the
 * server whether the user has a password and opens the matching authorization screen. The host
 * activity must be a NordaRex_TransferActivity, because several places cast getActivity() to it
 * without a check.
 */
public class NordaRex_TransferConfirm extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate. Both must use the same constant, or the
     * value read back is null (strings) or zero (the amount).
     */
    private static final String ARG_TRANSFER_AMOUNT = "amount";
    private static final String ARG_RECEIVER_NAME = "name";
    private static final String ARG_RECEIVER_PHONE = "phone";
    private static final String ARG_TRANSFER_MESSAGE = "message";
    private static final String ARG_RECEIVER_CPF = "cpf";

    /**
     * Formats reais. Callers pass cents divided by 100, so 1234 cents formats with 12.34 after the
     * literal prefix. Every caller then widens the prefix with replace before display.
     */
    private DecimalFormat df = new DecimalFormat("R$ 0.00");
    View mainView;
    private String receiverName;
    private String receiverPhone;
    private String receiverCpf;
    private String transferMessage;
    /**
     * Transfer amount in cents, taken from the arguments; stays zero if the fragment was built
     * without arguments.
     */
    private int transferAmount;
    /**
     * Fee in cents that the host activity gives for transferAmount. The pre-call hook treats a
     * negative value as over the credit limit, and updateViewForPaymentMethod shows it as zero.
     */
    private int feeForTransferAmount;

    private Button button;
    /**
     * Event name logged after the status reply. updateViewForPaymentMethod sets it, so it always
     * matches the last payment type shown.
     */
    private String analytics;
    /**
     * Set in onCreateView and updated by the component's change callback; the pre-call hook reads
     * it to decide whether the credit-limit check applies.
     */
    private PAYTYPE selectedPaytype;
    private NordaRex_PreCallButton hostPreCall;
    private NordaRex_PurchaseCall hostPurchase;
    /**
     * Handle of the status request started in proceedWithTransfer, so that onDetach can cancel a
     * call still in flight.
     */
    private Subscription checkStatusSubscription;

    private FireBaseAnalytics firebaseAnalytics;




    /**
     * Alias under which createKey stores the AES key and initCipher looks it up in the Android
     * keystore.
     */
    static final String DEFAULT_KEY_NAME = "default_key";
    Cipher defaultCipher;
    /**
     * Cipher handed to the fingerprint dialog as its CryptoObject after initCipher binds it to the
     * keystore key.
     */
    Cipher cipherNotInvalidated;
    private static final String DIALOG_FRAGMENT_TAG = "myFragment";

    /**
     * Assigned only on Android M and above in onCreate; the fingerprint route that uses them sits
     * behind the same version check.
     */
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    private SharedPreferences mSharedPreferences;
    private FingerprintManager fingerprintManager;




    /**
     * The receiver phone must be present, because onCreateView reformats it without a null check.
     * A null cpf later selects the layout for a receiver without CPF. Arguments are kept by the
     * fragment framework, so the values come back when the fragment is re-created.
     */
    public static NordaRex_TransferConfirm newInstance(String nm, String fc, String message, int amount, String cpf) {
        NordaRex_TransferConfirm fragment = new NordaRex_TransferConfirm();
        Bundle args = new Bundle();
        args.putString(ARG_RECEIVER_NAME, nm);
        args.putString(ARG_RECEIVER_PHONE, fc);
        args.putString(ARG_RECEIVER_CPF, cpf);
        args.putInt(ARG_TRANSFER_AMOUNT, amount);
        args.putString(ARG_TRANSFER_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    public NordaRex_TransferConfirm() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            receiverName = getArguments().getString(ARG_RECEIVER_NAME);
            receiverPhone = getArguments().getString(ARG_RECEIVER_PHONE);
            receiverCpf = getArguments().getString(ARG_RECEIVER_CPF);
            transferAmount = getArguments().getInt(ARG_TRANSFER_AMOUNT);
            transferMessage = getArguments().getString(ARG_TRANSFER_MESSAGE);

        }

        // Needs a NordaRex_TransferActivity host; any other activity throws ClassCastException
        // here.
        feeForTransferAmount = ((NordaRex_TransferActivity) getActivity()).getFeeForTransferAmount(transferAmount);

        // Default preferences, read by finger for the use-fingerprint setting.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Keystore-backed keys and FingerprintManager exist only from API 23. Older devices skip
        // this block and later go straight to the password screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Not being able to obtain the keystore, key generator or cipher provider is
                // fatal: each failure becomes a RuntimeException thrown from onCreate.
                mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (KeyStoreException e) {
                throw new RuntimeException("Failed to get an instance of KeyStore", e);
            }
            try {
                mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
            }
            try {
                // Both ciphers use the same AES/CBC/PKCS7 transformation that createKey allows for
                // the key; a different mode or padding would make cipher.init reject the key.
                defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                cipherNotInvalidated = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new RuntimeException("Failed to get an instance of Cipher", e);
            }

            KeyguardManager keyguardManager = getActivity().getSystemService(KeyguardManager.class);
            fingerprintManager = getActivity().getSystemService(FingerprintManager.class);


            FingerprintManager fingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);

            // Warn when the device has a fingerprint sensor but neither a fingerprint nor a secure lock is set up
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()
                    && !fingerprintManager.hasEnrolledFingerprints() && !keyguardManager.isKeyguardSecure()) {
                Toast.makeText(getContext(), "O bloqueio seguro não foi configurada.\n Vá até 'Configurações -> Segurança -> Impressão Digital' e registre ao menos uma impressão digital.", Toast.LENGTH_LONG).show();
                return;
            }
        }

    }

    /**
     * Builds up to two initials: the first character of receiverName, then the character after the
     * first space in the text shown, e.g. "Ana Maria Souza" gives "AM". The loop stops one
     * character early so that charAt(i + 1) stays in range. An empty name gives an empty string.
     * receiverName must match the TextView's text, which onCreateView ensures by setting it just
     * before.
     */
    private String getNameInitialsLetters(TextView txtName) {
        String nameInitialLetter = "";
        if(txtName.length() > 0){
            nameInitialLetter = nameInitialLetter + receiverName.charAt(0);
            for(int i= 0;i<txtName.length()-1;i++){
                char c = txtName.getText().toString().charAt(i);
                if(c == ' ' && nameInitialLetter.length() < 2){
                    nameInitialLetter = nameInitialLetter + txtName.getText().toString().charAt(i + 1);
                }
                if(nameInitialLetter.length() == 2){
                    break;
                }
            }
        }

        return nameInitialLetter;
    }

    /**
     * Exactly one block is visible. With no CPF it shows the name, initials and phone block; with
     * a CPF it shows the phone and CPF block.
     */
    private void setViewForUserType(View view, Boolean isUserWithoutCpf) {
        View userIdentifierView = view.findViewById(R.id.userIdentifierView);
        int visibiltyUserIdentifierView = isUserWithoutCpf ? View.VISIBLE:View.GONE;
        userIdentifierView.setVisibility(visibiltyUserIdentifierView);

        View newUserIdentifierView = view.findViewById(R.id.newUserIdentifierView);
        int visibiltyNewUserIdentifierView = isUserWithoutCpf ? View.GONE:View.VISIBLE;
        newUserIdentifierView.setVisibility(visibiltyNewUserIdentifierView);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Reactivates the shared payment component each time this screen returns to the
        // foreground.
        NordaRexPayment.onResumeComponent();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view =  inflater.inflate(R.layout.fragment_four_all__transfer_confirm, container, false);


        // A null CPF picks both the visible block and which text fields are filled below.
        Boolean isUserWithoutCpf = receiverCpf == null;

        final NordaRex_NordaRexComponent nordaRexComponent = (NordaRex_NordaRexComponent) view.findViewById(R.id.nordarexComponent);

        // The callback keeps selectedPaytype and the fee and total rows in step with the user's
        // choice in the component.
        NordaRexPayment.setNordaRexComponent(nordaRexComponent, getActivity(), new NordaRex_OnChangePaymentTypeCallback() {
            @Override
            public void onPaymentTypeChanged(PAYTYPE pTYPE, NordaRex_CreditCard creditCard) {
                updateViewForPaymentMethod(view, pTYPE);
                selectedPaytype = pTYPE;
            }
        });


        NordaRexPayment.setComponentText("Transferir");

        // The checking account is always offered. Credit is added only when the library enables
        // card transfers, and that also reveals the "how you will pay" section.
        ArrayList<PAYTYPE> paytypes = new ArrayList<PAYTYPE>();
        paytypes.add(PAYTYPE.CHECKING_ACCOUNT);
        if(NordaRex_Lib4all.getInstance().isTransferWithCreditCardEnabled()){
            paytypes.add(PAYTYPE.CREDIT);

            View howYouWillPay = view.findViewById(R.id.howYouWillPay);
            howYouWillPay.setVisibility(View.VISIBLE);
        }

        nordaRexComponent.setPaytypeValue(paytypes);

        // Read after setPaytypeValue so that the initial type reflects the allowed list just given
        // to the component.
        selectedPaytype = nordaRexComponent.isCheckingAccountPayment() ? PAYTYPE.CHECKING_ACCOUNT : PAYTYPE.CREDIT;

        updateViewForPaymentMethod(view, selectedPaytype);

        TextView initialName = (TextView) view.findViewById(R.id.initialName);
        TextView txtName = (TextView) view.findViewById(R.id.txtName);
        TextView txtPhone = (TextView) view.findViewById(R.id.txtPhone);
        TextView txtNewUserPhone = (TextView) view.findViewById(R.id.txtNewUserPhone);
        TextView txtNewUserCpf = (TextView) view.findViewById(R.id.txtNewUserCpf);
        TextView txtValue = (TextView) view.findViewById(R.id.txtTransferAmountValue);


        // Splits the digits into groups of 2, 2, 5 and the rest, e.g. "5511987654321" becomes "+55
        // (11) 98765 - 4321". A phone that doesn't match the pattern is shown unchanged.
        String formatedPhone = receiverPhone.replaceFirst("(\\d{2})(\\d{2})(\\d{5})(\\d+)", "+$1 ($2) $3 - $4");

        setViewForUserType(view, isUserWithoutCpf);

        if(isUserWithoutCpf){
            txtName.setText(receiverName);
            initialName.setText(getNameInitialsLetters(txtName));
            txtPhone.setText(formatedPhone);
        }else {
            // Expects at least 11 characters, e.g. "12345678901" becomes "123.456.789-01". A
            // shorter CPF throws StringIndexOutOfBoundsException.
            String formattedCpf = receiverCpf;
            formattedCpf = formattedCpf.substring(0, 3) + "." +
                    formattedCpf.substring(3, 6) + "." +
                    formattedCpf.substring(6, 9) + "-" +
                    formattedCpf.substring(9, 11);
            txtNewUserPhone.setText(formatedPhone);
            txtNewUserCpf.setText("CPF: " + formattedCpf);
        }

        txtValue.setText(df.format((double) transferAmount / 100).replace("R$", "R$ "));
        // The host's hooks, given back in onDestroyView: the transfer's last only while its screen does.
        hostPreCall = NordaRex_Lib4all.getInstance().getButtonPreCall();
        hostPurchase = NordaRex_Lib4all.getInstance().getPrePurchase();
        // The fee is fetched again from the host at click time. The method returns false only when
        // credit is selected and that fee is negative. In that case a dialog shows the host's
        // maximum card transfer, e.g. 50000 cents shown as 500.00; otherwise it returns true.
        NordaRexPayment.setPreCall(new NordaRex_PreCallButton() {
            @Override
            public boolean onComponentClick() {
                boolean show3DS = true;
                int fee = ((NordaRex_TransferActivity) getActivity()).getFeeForTransferAmount(transferAmount);
                boolean exceedCreditLimit = fee < 0;
                if (selectedPaytype == PAYTYPE.CREDIT
                        && exceedCreditLimit) {
                    show3DS = false;
                    int amount = ((NordaRex_TransferActivity) getActivity()).getMaxTransferAmountAvailable();
                    String message = "O valor máximo de transferência no cartão de crédito é de " + df.format((double) amount / 100).replace("R$", "R$ ") + ". Para envio de valores maiores, utilize seu saldo Saque e Pague!";

                    NordaRex_CustomDialogUtil.getInstance(getActivity()).show("Atenção", message, "Ok", true);
                }

                return show3DS;
            }
        });
        // The component supplies the session id, card id, chosen type and last digits. The expiry
        // date and card flag it also passes are not forwarded.
        NordaRexPayment.setPurchase(new NordaRex_PurchaseCall() {
            @Override
            public Void call(String id, String cardId, String expDate, String cardFlag, PAYTYPE paytype, String lastDigits) {
                proceedWithTransfer(id, transferAmount, transferMessage, receiverCpf, paytype, cardId, lastDigits);

                return null;
            }
        });


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Puts the host's own hooks, saved in onCreateView, back once this view is gone, so later
        // payments don't call into a fragment without a view.
        NordaRexPayment.setPreCall(hostPreCall);
        NordaRexPayment.setPurchase(hostPurchase);
    }

    @Override
    public void onDetach() {
        // Only a request still in flight is cancelled. After unsubscribe its subscriber no longer
        // receives onError, so the loader it would have stopped is stopped here.
        if (checkStatusSubscription != null && !checkStatusSubscription.isUnsubscribed()) {
            checkStatusSubscription.unsubscribe();
            ((NordaRex_TransferActivity) getActivity()).stopLoader();
        }
        super.onDetach();
    }

    /**
     * Checking-account payments hide the fee and total rows and use the tinted background. Other
     * types show them with the fee clamped at zero, e.g. an amount of 10000 and a fee of 299 show
     * 2.99 as the fee and 102.99 as the total. The method also sets the analytics event name.
     */
    private void updateViewForPaymentMethod(View view, PAYTYPE pTYPE) {
        int visbility = pTYPE == PAYTYPE.CHECKING_ACCOUNT ? View.GONE : View.VISIBLE;
        view.findViewById(R.id.feeDivisor).setVisibility(visbility);
        view.findViewById(R.id.feeView).setVisibility(visbility);
        view.findViewById(R.id.totalDivisor).setVisibility(visbility);
        int visibilityTotal = pTYPE == PAYTYPE.CHECKING_ACCOUNT ? View.GONE : View.VISIBLE;
        view.findViewById(R.id.totalView).setVisibility(visibilityTotal);

        if (pTYPE != PAYTYPE.CHECKING_ACCOUNT) {
            analytics = "transferir_com_saldo";
            // A negative fee, which the pre-call hook reads as over the credit limit, is displayed
            // as zero.
            int fee = feeForTransferAmount > 0 ? feeForTransferAmount : 0;

            View viewTransfer = view.findViewById(R.id.transferView);
            viewTransfer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));

            TextView txtFee = (TextView) view.findViewById(R.id.txtFeeValue);
            TextView txtTotal = (TextView) view.findViewById(R.id.txtTotalAmount);
            txtFee.setText(df.format((double) fee / 100).replace("R$", "R$ "));

            txtTotal.setText(df.format((double) (transferAmount + fee) / 100).replace("R$", "R$ "));




        }else {
            analytics = "transferir_com_carteira";
            View viewTransfer = view.findViewById(R.id.transferView);
            viewTransfer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transferItemBackgroundColor));
        }

    }

    /**
     * Starts the loader, then sends the session token, plus the saved location when there is one,
     * to the status endpoint. The reply's hasPassword field picks the next screen. Every route
     * passes on the receiver data, amount, message, CPF, card id and payment mode.
     */
    private void proceedWithTransfer(String sessionToken, final int amount, final String transferMessage, final String cpf, final PAYTYPE paytype, final String cardId, final String lastDigits) {
        // The instance check keeps the loader call from failing under another host; later
        // callbacks cast without it.
        if(getActivity() instanceof NordaRex_TransferActivity){
            ((NordaRex_TransferActivity) getActivity()).startLoader();
        }

        JsonObject geolocation = new JsonObject();

        JsonObject jsonRequestConfirm = new JsonObject();
        jsonRequestConfirm.addProperty("sessionToken", sessionToken);

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if(location != null){
            geolocation.addProperty("latitude", location.getLatitude());
            geolocation.addProperty("longitude", location.getLongitude());
            geolocation.addProperty("accuracy", location.getAccuracy());
            // Geolocation is attached only when the library has a saved location; otherwise the
            // request carries just the token.
            jsonRequestConfirm.add("geolocation", geolocation);
        }


        // The call runs on the IO scheduler and results arrive on the main thread, so the
        // callbacks can touch views and add fragments.
        checkStatusSubscription = NordaRex_PrepaidAccountService.getAccountRetrofit(sessionToken).checkStatus(jsonRequestConfirm)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure only the loader is stopped. No message is shown, and the user
                        // stays on this screen.
                        if(getActivity() instanceof NordaRex_TransferActivity){
                            ((NordaRex_TransferActivity) getActivity()).stopLoader();
                        }
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {

                        // When the library has an analytics wrapper, two events are logged: a
                        // fixed one and the one that updateViewForPaymentMethod chose.
                        if(NordaRex_Lib4all.getFirebaseAnalytics()!= null){
                            firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                            FirebaseAnalytics firebaseAnalytics1 = firebaseAnalytics.getFirebaseAnalytics();
                            firebaseAnalytics.setContext(getContext());
                            firebaseAnalytics1.logEvent("definicao_valor" , null);
                        }

                        if(NordaRex_Lib4all.getFirebaseAnalytics()!= null){
                            firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                            FirebaseAnalytics firebaseAnalytics1 = firebaseAnalytics.getFirebaseAnalytics();
                            firebaseAnalytics.setContext(getContext());
                            firebaseAnalytics1.logEvent(analytics , null);
                        }


                        ((NordaRex_TransferActivity) getActivity()).stopLoader();
                        // The reply must contain hasPassword; without it, get returns null and the
                        // call throws inside onNext.
                        boolean hasPassword = jsonObject.get("hasPassword").getAsBoolean();

                        // No password leads to the new-password screen. With a password, devices
                        // below M or without a sensor get the password screen. A sensor without
                        // enrolled fingerprints gets a hint toast and the password screen. With
                        // enrolled fingerprints a key is created, then the fingerprint dialog
                        // opens if the user asked for Touch ID or is still to be asked; otherwise
                        // the password screen opens.
                        if(hasPassword){
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                FingerprintManager fingerprintManager;
                                fingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
                                if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
                                    NordaRex_TransferPasswordFragment passwordFragment = NordaRex_TransferPasswordFragment.create(receiverName, receiverPhone, transferMessage, amount, cpf, cardId, paytype.getPaymentMode());
                                    ((NordaRex_TransferActivity) getActivity()).addFragmentOnTop(passwordFragment, "transfer");
                                }else if(!fingerprintManager.hasEnrolledFingerprints()) {
                                    Toast.makeText(getContext(), "Vá até 'Configurações -> Segurança -> Impressão Digital' e registre ao menos uma impressão digital.", Toast.LENGTH_LONG).show();
                                    NordaRex_TransferPasswordFragment passwordFragment = NordaRex_TransferPasswordFragment.create(receiverName, receiverPhone, transferMessage, amount, cpf, cardId, paytype.getPaymentMode());
                                    ((NordaRex_TransferActivity) getActivity()).addFragmentOnTop(passwordFragment, "transfer");
                                }else{
                                    // A fresh key is generated under the same alias before each
                                    // fingerprint attempt. With true, enrolling a new fingerprint
                                    // on API 24+ invalidates it.
                                    createKey(DEFAULT_KEY_NAME, true);

                                    Boolean askUseTouchId = NordaRex_UserPersistence.getInstance().getAskForUseTouchId();
                                    Boolean useTouchId = NordaRex_UserPersistence.getInstance().getUseTouchId();

                                    if (askUseTouchId || useTouchId) {

                                        initCipher(cipherNotInvalidated, DEFAULT_KEY_NAME);
                                        // finger picks the dialog stage from whether the cipher
                                        // can be initialized with that key.
                                        finger(cipherNotInvalidated, DEFAULT_KEY_NAME, transferMessage, amount, cpf, cardId, paytype);

                                    }else {
                                        NordaRex_TransferPasswordFragment passwordFragment = NordaRex_TransferPasswordFragment.create(receiverName, receiverPhone, transferMessage, amount, cpf, cardId, paytype.getPaymentMode());
                                        ((NordaRex_TransferActivity) getActivity()).addFragmentOnTop(passwordFragment, "transfer");
                                    }
                                }
                            }else {
                                NordaRex_TransferPasswordFragment passwordFragment = NordaRex_TransferPasswordFragment.create(receiverName, receiverPhone, transferMessage, amount, cpf, cardId, paytype.getPaymentMode());
                                ((NordaRex_TransferActivity) getActivity()).addFragmentOnTop(passwordFragment, "transfer");
                            }
                        }else {
                            NordaRex_TransferNewPasswordFragment confirmedFragment = NordaRex_TransferNewPasswordFragment.create(receiverName, receiverPhone, transferMessage, amount, cpf, cardId, paytype.getPaymentMode());
                            ((NordaRex_TransferActivity) getActivity()).addFragmentOnTop(confirmedFragment, "transfer");
                        }


                    }
                });

    }


    /**
     * Generates an AES key for encrypt and decrypt, restricted to CBC and PKCS7 and requiring user
     * authentication. The biometric-invalidation flag applies only from API 24. It relies on
     * mKeyStore and mKeyGenerator from onCreate, so it works only on M and above; any setup
     * failure becomes a RuntimeException.
     */
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {

        try {
            // The Android keystore is opened by loading it with a null parameter before use.
            mKeyStore.load(null);

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT |
                    KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }

            mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();

        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }


    /**
     * Shows the fingerprint dialog with the transfer data and the cipher as its crypto object. If
     * the cipher initializes, the stage follows the stored preference; if the key was permanently
     * invalidated, the dialog opens in the new-fingerprint stage instead.
     */
    public void finger(Cipher cipher, String keyName, final String transferMessage, final int amount, final String cpf, final String cardId, final PAYTYPE paytype) {
       if (initCipher(cipher, keyName)) {
            // Show the fingerprint dialog. The user has the option to use the fingerprint with
            // crypto, or you can fall back to using a server-side verified password.
            FingerprintAuthenticationDialogFragment fragment = new FingerprintAuthenticationDialogFragment(getActivity(), receiverName, receiverPhone, transferMessage, amount, cpf, cardId, paytype.getPaymentMode());
            fragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
            // A missing preference counts as true, so the fingerprint stage is the default.
            boolean useFingerprintPreference = mSharedPreferences
                    .getBoolean(getString(R.string.use_fingerprint_to_authenticate_key),
                            true);
            if (useFingerprintPreference) {
                fragment.setStage(
                        FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);
            } else {
                fragment.setStage(
                        FingerprintAuthenticationDialogFragment.Stage.PASSWORD);
            }
           // Shown through the activity's platform fragment manager, not this support fragment's
           // manager, under DIALOG_FRAGMENT_TAG.
           fragment.show(getActivity().getFragmentManager(), DIALOG_FRAGMENT_TAG);
        } else {
            // This happens if the lock screen has been disabled or a new fingerprint got
            // enrolled. Thus show the dialog to authenticate with their password
            FingerprintAuthenticationDialogFragment fragment = new FingerprintAuthenticationDialogFragment(getActivity(), receiverName, receiverPhone, transferMessage, amount, cpf, cardId, paytype.getPaymentMode());
            fragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
            fragment.setStage(
                    FingerprintAuthenticationDialogFragment.Stage.NEW_FINGERPRINT_ENROLLED);
            fragment.show(getActivity().getFragmentManager(), DIALOG_FRAGMENT_TAG);
        }

    }





    /**
     * Initialize the {@link Cipher} instance with the created key in the
     * {@link #createKey(String, boolean)} method.
     *
     * @param keyName the key name to init the cipher
     * @return {@code true} if initialization is successful, {@code false} if the lock screen has
     * been disabled or reset after the key was generated, or if a fingerprint got enrolled after
     * the key was generated.
     */
    private boolean initCipher(Cipher cipher, String keyName) {
        try {
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            Log.e("FINGERPRINT", e.getMessage(), e);
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            Log.e("FINGERPRINT", e.getMessage(), e);
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }



    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the library's font override to the whole inflated view tree.
        NordaRex_SystemUtils.overrideFonts(getActivity(), view);

    }

    /**
     * Tries to parse {@link BigDecimal} from given string.
     *
     * @param amount string to parse the {@link BigDecimal} from
     * @param locale locale to use when parsing
     * @return parsed {@link BigDecimal}
     * @throws ParseException
     */
    public static BigDecimal parseAmount(String amount, Locale locale) throws ParseException {
        // Strips everything but digits, dots and commas, then parses with the locale's separators,
        // as a BigDecimal when the format supports that. E.g. "R$ 1.234,56" with a Brazilian
        // locale becomes "1.234,56", which parses to 1234.56. A minus sign is stripped too, and a
        // string left empty throws ParseException.
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }
        return (BigDecimal) format.parse(amount.replaceAll("[^\\d.,]",""));
    }




    /**
     * Posts a peer transfer request that names the library's balance type as both origin and
     * destination, using the current session token. Errors go to the shared error display.
     */
    public void onClick(View v) {
        JsonObject params = new JsonObject();
        params.addProperty("originBalanceType", NordaRex_Lib4all.getInstance().getBalanceType());
        params.addProperty("destinationBalanceType",  NordaRex_Lib4all.getInstance().getBalanceType());

        NordaRex_PrepaidAccountService.getPrepaidRetrofit(NordaRexPayment.getUserSessionToken()).p2pTransfer(params)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        NordaRex_ServiceUtil.showErrorMessage(getActivity(), e);
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {

                        // The reply must carry success, and must carry message when success is
                        // false; that message is shown in a dialog.
                        boolean success = jsonObject.get("success").getAsBoolean();

                        if (!success) {
                            NordaRex_CustomDialogUtil.getInstance(getActivity()).show("Atenção", jsonObject.get("message").getAsString(), "Entendi", true);
                        }

                    }
                });

    }




}
