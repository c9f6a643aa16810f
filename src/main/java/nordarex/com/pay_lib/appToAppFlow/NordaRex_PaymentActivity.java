/*
 * Shows a payment summary for the QR code passed in the starting intent, lets the user apply a
 * coupon and pick installments, and sends the payment. onCreate builds a payment model from the QR
 * string, requests merchant data through logoImageSubscriber, and fills the screen through
 * defineValues; for payment-token codes that reply adds the card brands that feed the installment
 * spinner. The embedded component's pay action arrives in call(), which picks a
 * NordaRex_TransactionManager request by pay type and model class. requestSubscriber turns the
 * reply into a confirmation QR screen, the success fragment, an error dialog or the debt payment
 * flow. The coupon held in loyalty goes with each payment request, and onDestroy reports isPaid to
 * the app-to-app callback and puts back the host's purchase handler.
 */
package nordarex.com.pay_lib.appToAppFlow;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import nordarex.com.pay_lib.FireBaseAnalytics;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_AcceptedCards;
import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_DebtPayFragment;
import nordarex.com.pay_lib.NordaRex_NordaRexComponent;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_OnChangePaymentTypeCallback;
import nordarex.com.pay_lib.NordaRex_PurchaseCall;
import nordarex.com.pay_lib.NordaRex_TransactionManager;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.PAYTYPE;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;
import nordarex.com.pay_lib.utils.NordaRex_CustomDialogUtil;
import nordarex.com.pay_lib.utils.NordaRex_QRCodeQueryUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Subscriber;

/**
 * Acts as the purchase handler for the component, as the listener of the success fragment and as
 * the debt payment callback; the two onFragmentInteraction overloads serve those listeners, one
 * closing the screen and one taking a success flag.
 */
public class NordaRex_PaymentActivity extends AppCompatActivity implements NordaRex_PurchaseCall, NordaRex_SuccessPaymentFragment.OnFragmentInteractionListener, NordaRex_DebtPayFragment.PayCallback {

    /**
     * Intent extra key under which the caller must put the QR code string; onCreate reads it once.
     */
    public static final String EXTRA_QRCODE_VALUE = "the_qr_code_value_read";
    /**
     * Raw QR string, kept so call() can check again whether it is a PAYMENT_TOKEN code when
     * choosing the request.
     */
    private String qrCode;

    private LinearLayout ll_installments;

    /**
     * Looked up only in populateInstallmentValues, so it stays null until a brand with
     * installments matches the default card.
     */
    private Spinner spInstallments;
    /**
     * Null until the merchant data reply carries a non-null logo URL; handed to the success
     * fragment as it stands at that moment.
     */
    private String url_logo;
    private ImageView ivInfoInstallment;

    /**
     * Filled from the merchant data reply, and only for payment-token models;
     * setInstallmentsWithDefaultCard matches these against the default card's brand id.
     */
    private List<NordaRex_Brand> brands = new ArrayList<>();

    private LinearLayout ll_promocode;
    /**
     * Coupon claimed through validation; null means no coupon. It is passed to every payment
     * request in call() and its code goes to the success fragment.
     */
    private NordaRex_Loyalty loyalty;
    /**
     * Coupon discount in cents, the same unit as the amount, since both are divided by 100.0 for
     * display; reset to 0 when the coupon is deleted or validation fails.
     */
    private int discount;
    private ImageView img_delete_coupon;
    private LinearLayout ll_period_expandable;
    private ImageView img_seta;
    private ImageView img_validate_cupom;

    /**
     * Set by the component's pay-type callback and reset to the favorite type in onResume;
     * setInstallmentsWithDefaultCard reads it to decide whether installments apply.
     */
    private PAYTYPE currentPaytype;
    /**
     * Spinner selection; null until the spinner reports a selection, which is why its readers fall
     * back to 1 installment.
     */
    private NordaRex_Installment currentInstallment;
    private FireBaseAnalytics firebaseAnalytics;

    private NordaRex_NordaRexComponent instantiatedComponent;

    private NordaRex_LoadingAnimation loadingAnimation;

    /**
     * Built once in onCreate; its concrete class decides the branches in call(), defineValues,
     * logoImageSubscriber and showSuccessFragment.
     */
    private NordaRex_PaymentModel paymentValues;

    /**
     * False from defineValues, set true only in showSuccessFragment, and reported to the
     * app-to-app callback in onDestroy.
     */
    private boolean isPaid;

    /**
     * Subscriber of the latest payment request, replaced in call() and unsubscribed in onPause;
     * the merchant data and coupon requests use local subscribers instead, so onPause does not
     * cancel them.
     */
    private Subscriber<JsonObject> subscriber;

    /**
     * Purchase handler that was registered before this screen opened; onDestroy registers it
     * again.
     */
    private NordaRex_PurchaseCall hostPurchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_payment);
        // Applies the library fonts to the component's view tree before the rest of the screen is
        // set up.
        NordaRex_SystemUtils.overrideFonts(this, findViewById(R.id.comp_payDetailsFrag_4allcomponent));
        discount = 0;

        instantiatedComponent = (NordaRex_NordaRexComponent) findViewById(R.id.comp_payDetailsFrag_4allcomponent);
        // Passes the pay-type callback so that changing the payment method in the component
        // updates the installment row.
        NordaRexPayment.setNordaRexComponent(instantiatedComponent, this, getOnChangePaymentTypeCallback());
        // Registers this activity as the purchase handler; the component's pay action ends up in
        // call(). The host's handler is given back in onDestroy.
        hostPurchase = NordaRex_Lib4all.getInstance().getPrePurchase();
        NordaRexPayment.setPurchase(this);
        // Attached to the window's decor view so the loading overlay covers the whole screen,
        // action bar included.
        loadingAnimation = new NordaRex_LoadingAnimation(this, (ViewGroup) getWindow().getDecorView());

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        Drawable homeAsUpIndicator = getResources().getDrawable(R.drawable.nordarex_button_screenmanager_home);
        // Tints the home drawable white so it shows on the gradient action bar set below.
        homeAsUpIndicator.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(homeAsUpIndicator);

        getSupportActionBar().setTitle("Resumo de pagamento");
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.nordarex_shape_gradiente));
        getSupportActionBar().show();

        // Analytics is optional; the event is logged only when the library was given a
        // FireBaseAnalytics instance, which is first pointed at this activity.
        if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {

            firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
            FirebaseAnalytics firebase = firebaseAnalytics.getFirebaseAnalytics();
            firebaseAnalytics.setContext(this);
            firebase.logEvent("identificacao_EC_e_valor", null);

        }


        img_seta = (ImageView) findViewById(R.id.img_seta);
        url_logo = null;
        ll_installments = (LinearLayout) findViewById(R.id.ll_installments);
        ivInfoInstallment = (ImageView) findViewById(R.id.iv_info_installment);
        // The info icon next to the installments opens a dialog with the installment warning text.
        ivInfoInstallment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NordaRex_CustomDialogUtil.getInstance(NordaRex_PaymentActivity.this).show("Sobre o Pagamento", NordaRex_PaymentActivity.this.getString(R.string.warning_installment), "OK", false, true);
            }
        });


        ll_promocode = (LinearLayout) findViewById(R.id.ll_promocode);
        ll_period_expandable = (LinearLayout) findViewById(R.id.ll_period_expandable);
        // Toggles the promo code panel: when it is visible it is hidden and the arrow points down,
        // otherwise it is shown and the arrow points up, both arrows tinted with the primary
        // color.
        ll_period_expandable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ll_promocode.getVisibility() == View.VISIBLE) {
                    Drawable drawable = ContextCompat.getDrawable(getBaseContext(), R.drawable.nordarex_arrow_down);
                    PorterDuffColorFilter filter = new PorterDuffColorFilter(ContextCompat.getColor(getBaseContext(), R.color.nordaRexPrimaryColor),
                            PorterDuff.Mode.MULTIPLY);
                    drawable.setColorFilter(filter);
                    img_seta.setImageDrawable(drawable);
                    ll_promocode.setVisibility(View.GONE);
                } else {
                    Drawable drawable = ContextCompat.getDrawable(getBaseContext(), R.drawable.nordarex_arrow_up);
                    PorterDuffColorFilter filter = new PorterDuffColorFilter(ContextCompat.getColor(getBaseContext(), R.color.nordaRexPrimaryColor),
                            PorterDuff.Mode.MULTIPLY);
                    drawable.setColorFilter(filter);
                    img_seta.setImageDrawable(drawable);
                    ll_promocode.setVisibility(View.VISIBLE);
                }

            }
        });

        img_delete_coupon = (ImageView) findViewById(R.id.delete_coupon);
        // Removing the coupon clears loyalty and discount and writes the plain amount back to both
        // amount fields, for example 1990 cents shown as 19.90 with the default locale's decimal
        // separator.
        img_delete_coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loyalty = null;
                discount = 0;
                TextView amount_total = (TextView) findViewById(R.id.textview_payDetails_amount_total);
                amount_total.setText(String.format(Locale.getDefault(), "%.2f", paymentValues.getAmountValue() / 100.0));
                amount_total = (TextView) findViewById(R.id.textview_payDetails_amount);
                amount_total.setText(String.format(Locale.getDefault(), "%.2f", paymentValues.getAmountValue() / 100.0));
                findViewById(R.id.couponValue).setVisibility(View.GONE);
                findViewById(R.id.tv_error).setVisibility(View.GONE);
            }
        });

        img_validate_cupom = (ImageView) findViewById(R.id.img_validate_cupom);
        // Validating a coupon starts the loading overlay and sends the typed code with the
        // transaction id and amount; loyaltySubscriber handles the reply and stops the overlay.
        img_validate_cupom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingAnimation.start();
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(
                                INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard's current state, so after typing in the code
                // field this hides it.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                // Kept in a local variable, not the field, so it does not replace or cancel a
                // payment request's subscriber.
                Subscriber<JsonObject> subscriber = loyaltySubscriber();
                TextView et_cupom_code = (TextView) findViewById(R.id.et_cupom_code);
                String code = et_cupom_code.getText().toString();
                NordaRex_TransactionManager.getInstance().validateCoupon(paymentValues.getTransactionId(), code, null, paymentValues.getAmountValue(), subscriber);
            }
        });


        // Null when the caller did not put the extra.
        qrCode = getIntent().getStringExtra(EXTRA_QRCODE_VALUE);
        Log.i("QRCODE", "qrcode:" + qrCode);
        // The payment model class depends on the QR code type. Later casts rely on this, for
        // example a PAYMENT_TOKEN code yielding a NordaRex_PaymentTokenQueryString.
        paymentValues = new NordaRex_PaymentModelFactory(qrCode).getPaymentModel(NordaRex_QRCodeQueryUtil.getQRCodeType(qrCode));

        // This local variable hides the field of the same name, so the merchant data request is
        // not tracked by the field and onPause does not cancel it.
        Subscriber<JsonObject> subscriber = logoImageSubscriber();

        // Stopped in logoImageSubscriber's onNext or onError.
        loadingAnimation.start();
        // Payment-token codes send their transaction token with the merchant data request; every
        // other type sends null.
        if (NordaRex_QRCodeQueryUtil.getQRCodeType(qrCode) == NordaRex_QRCodeType.PAYMENT_TOKEN) {
            NordaRex_TransactionManager.getInstance().getMerchantData(paymentValues.getTransactionId(), ((NordaRex_PaymentTokenQueryString) paymentValues).getTransactionToken(), paymentValues.getAmountValue(), subscriber);
        }
        else {
            NordaRex_TransactionManager.getInstance().getMerchantData(paymentValues.getTransactionId(), null, paymentValues.getAmountValue(), subscriber);
        }

        NordaRexPayment.setPurchase(this);
        // Runs right after the request is sent, so the screen first shows the model's own values;
        // for payment-token models the merchant name is written again when the reply arrives.
        defineValues();
    }

    /**
     * Hides the installments for CHECKING_ACCOUNT or a card whose ccType is 2; otherwise
     * setInstallmentsWithDefaultCard decides, and it shows them only for CREDIT with a matching
     * brand.
     */
    private NordaRex_OnChangePaymentTypeCallback getOnChangePaymentTypeCallback() {
        return new NordaRex_OnChangePaymentTypeCallback() {
            @Override
            public void onPaymentTypeChanged(PAYTYPE type, final NordaRex_CreditCard cardAcessoNaRecepcao) {
                // Stored before calling setInstallmentsWithDefaultCard because that method reads
                // this field rather than the argument.
                currentPaytype = type;
                if (type == PAYTYPE.CHECKING_ACCOUNT || (cardAcessoNaRecepcao != null && cardAcessoNaRecepcao.getCcType() == 2)) {
                    ll_installments.setVisibility(View.GONE);
                } else {
                    setInstallmentsWithDefaultCard();
                }
            }
        };
    }

    /**
     * Preenche o spinner das parcelas com as parcelas informadas.
     *
     */
    private void populateInstallmentValues(final List<NordaRex_Installment> installments) {

        spInstallments = (Spinner) findViewById(R.id.sp_installments);
        // Made visible here; setInstallmentsWithDefaultCard hides the row first, so it shows only
        // when a matching brand had installments.
        ll_installments.setVisibility(View.VISIBLE);

        List<String> spinnerArray = new ArrayList<>();
        // Each entry is the count and the per-installment amount in cents, for example 3 and 3334
        // giving "3x de R$ 33.34" with the default locale's decimal separator.
        for (NordaRex_Installment installment : installments) {

            int nParcelas = installment.getNumberOfInstallments();
            double parcelaValor = installment.getInstallmentAmount() / 100.0;
            spinnerArray.add(String.format(Locale.getDefault(), "%dx de R$ %.2f", nParcelas, parcelaValor));
        }

        ArrayAdapter adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, spinnerArray);
        spInstallments.setAdapter(adapter);

        // The adapter rows are built in list order, so a spinner position is also the index into
        // installments.
        spInstallments.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentInstallment = installments.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The field stays null until call() starts a credit or checking-account request, so
            // the catch covers that case as well as any failure while unsubscribing.
            subscriber.unsubscribe();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the component's objects and user data each time the screen comes back, for
        // example after a login in another activity.
        instantiatedComponent.initiateObject();
        instantiatedComponent.updateUserData();

        // The pay button reads ENTRAR while the user is not logged in and PAGAR once logged in.
        if (!NordaRexPayment.isLogged()) {
            instantiatedComponent.setButtonText("ENTRAR");
        } else {
            instantiatedComponent.setButtonText("PAGAR");
        }

        // Replaces any earlier selection with the stored favorite type until the component reports
        // a change again.
        currentPaytype = NordaRex_UserPersistence.getInstance().getFavoritePaymentType();
    }

    @Override
    protected void onDestroy() {
        NordaRex_AppToAppCallback appToAppCallback = NordaRex_Lib4all.getInstance().getAppToAppCallback();
        // Reports whether a payment reached the success fragment, so a dismissed screen reports
        // false.
        if (appToAppCallback != null)
            appToAppCallback.onFinish(isPaid);
        // Gives the purchase handler back to the host after reporting and before the activity is
        // torn down.
        NordaRexPayment.setPurchase(hostPurchase);
        super.onDestroy();
    }

    /**
     * Branches on three pay-type groups: CREDIT with the PAT types, DEBIT, and CHECKING_ACCOUNT;
     * any other type sends nothing. Each sending path starts the overlay and stores a new
     * subscriber for the reply.
     */
    @Override
    public Void call(String password, String token, String email, String userDeviceEmail, PAYTYPE paytype, String cvv) {

        if (paytype == PAYTYPE.CREDIT || paytype == PAYTYPE.PAT_REFEICAO || paytype == PAYTYPE.PAT_ALIMENTACAO) {

            if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {

                firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                FirebaseAnalytics firebase = firebaseAnalytics.getFirebaseAnalytics();
                firebaseAnalytics.setContext(this);
                firebase.logEvent("pagar_com_cartao", null);
            }

            try {
                // Stops any running overlay before a dialog may be shown; the try keeps a failure
                // there from blocking the payment.
                loadingAnimation.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With no network nothing is sent: the user is offered an offline QR code when the
            // model accepts offline payment, otherwise a dialog says offline payment is not
            // accepted.
            if (!NordaRex_SystemUtils.isNetworkAvailable(this)) {
                if (paymentValues.acceptsOfflinePayment()) {

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.networkOperationErrorTitle)
                            .setMessage(R.string.paymentNotCompleted_payOffline)
                            .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    // The offline QR code is built from the merchant name,
                                    // transaction id and amount of the current model.
                                    NordaRexPayment.generateAndShowOfflineQrCode(NordaRex_PaymentActivity.this, paymentValues.getMerchantName(), paymentValues.getTransactionId(), paymentValues.getAmountValue());
                                }
                            })
                            .setNegativeButton("N\u00e3o", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setIcon(R.drawable.nordarex_logo_4all)
                            .show();

                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.networkOperationErrorTitle)
                            .setMessage(R.string.appToAppOfflinePaymentNotAccepted)
                            .setPositiveButton("Entendi", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setIcon(R.drawable.nordarex_logo_4all)
                            .show();
                }
            } else {
                loadingAnimation.start();
                // An offline-merchant model in the OFFLINE state is paid through the offline
                // request, which takes the whole model instead of the transaction id.
                if (paymentValues instanceof NordaRex_OfflineMerchantQueryString && ((NordaRex_QRQueryString) paymentValues).getQueryPayType() == NordaRex_PaymentModel.PAYSTATE.OFFLINE) {
                    // The previous request is unsubscribed before the field is replaced, so a late
                    // reply to it no longer reaches this screen.
                    if (subscriber != null) {
                        subscriber.unsubscribe();
                    }
                    // True selects the credit-style reply handling: confirmation QR, success
                    // status or error dialog.
                    subscriber = requestSubscriber(true);
                    NordaRex_TransactionManager.getInstance().payCreditOfflineTransactionWithSubscriber(((NordaRex_OfflineMerchantQueryString) paymentValues), token, paymentValues.getAmountValue(), loyalty, subscriber,cvv);
                } else if (paymentValues instanceof NordaRex_QRCodeUnderlinedString) {
                    if (subscriber != null) {
                        subscriber.unsubscribe();
                    }
                    subscriber = requestSubscriber(true);
                    NordaRex_TransactionManager.getInstance().payCreditTransactionWithSubscriber(paymentValues.getTransactionId(), token, paymentValues.getAmountValue(), 1, paytype, loyalty, subscriber,cvv);
                } else {
                    if (subscriber != null) {
                        subscriber.unsubscribe();
                    }
                    subscriber = requestSubscriber(true);

                    //Check QR Code type
                    if (NordaRex_QRCodeQueryUtil.getQRCodeType(qrCode) == NordaRex_QRCodeType.PAYMENT_TOKEN) {
                        // Uses the spinner selection, or a single installment when none was made.
                        int numberOfInstallments = currentInstallment != null ? currentInstallment.getNumberOfInstallments() : 1;
                        NordaRex_TransactionManager.getInstance().payCreditTransactionWithSubscriber(paymentValues.getTransactionId(),
                                ((NordaRex_PaymentTokenQueryString) paymentValues).getTransactionToken(), token, paymentValues.getAmountValue(), numberOfInstallments, paytype, loyalty, subscriber,cvv);
                    } else {
                        // Codes that are not payment tokens carry their own installment count; the
                        // cast relies on the factory building a NordaRex_QRQueryString for them.
                        int installmentNumber = ((NordaRex_QRQueryString) paymentValues).getInstallmentNumber();
                        NordaRex_TransactionManager.getInstance().payCreditTransactionWithSubscriber(paymentValues.getTransactionId(),
                                null, token, paymentValues.getAmountValue(), installmentNumber, paytype, loyalty, subscriber,cvv);
                    }

                }
            }
        } else if (paytype == PAYTYPE.DEBIT) {

            if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {

                firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                FirebaseAnalytics firebase = firebaseAnalytics.getFirebaseAnalytics();
                firebaseAnalytics.setContext(this);
                firebase.logEvent("pagar_com_cartao", null);
            }

            loadingAnimation.start();
            // False makes onNext open the debt payment screen at the returned debitTransactionURL
            // instead of reading a status.
            subscriber = requestSubscriber(false);
            NordaRex_TransactionManager.getInstance().payCreditTransactionWithSubscriber(paymentValues.getTransactionId(), token, paymentValues.getAmountValue(),
                    1, paytype, loyalty, subscriber,cvv );
        } else if (paytype == PAYTYPE.CHECKING_ACCOUNT) {

            if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {

                firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                FirebaseAnalytics firebase = firebaseAnalytics.getFirebaseAnalytics();
                firebaseAnalytics.setContext(this);
                firebase.logEvent("pagar_com_saldo", null);

            }

            try {
                loadingAnimation.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Goes ahead only if CHECKING_ACCOUNT is in the shared accepted list, which
            // defineValues narrows for QR query models; otherwise an unavailable-type dialog is
            // shown.
            if (NordaRex_AcceptPaymentTypesUtil.getInstance().getPaytypes().contains(PAYTYPE.CHECKING_ACCOUNT)) {
                if (!NordaRex_SystemUtils.isNetworkAvailable(this)) {
                    // When offline and the model does not accept offline payment, this branch
                    // shows nothing and sends nothing.
                    if (paymentValues.acceptsOfflinePayment()) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.networkOperationErrorTitle)
                                .setMessage(R.string.paymentNotCompleted_payOffline)
                                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        NordaRexPayment.generateAndShowOfflineQrCode(NordaRex_PaymentActivity.this, paymentValues.getMerchantName(), paymentValues.getTransactionId(), paymentValues.getAmountValue());
                                    }
                                })
                                .setNegativeButton("N\u00e3o", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setIcon(R.drawable.nordarex_logo_4all)
                                .show();
                    }
                } else {
                    loadingAnimation.start();
                    if (paymentValues instanceof NordaRex_OfflineMerchantQueryString && ((NordaRex_QRQueryString) paymentValues).getQueryPayType() == NordaRex_PaymentModel.PAYSTATE.OFFLINE) {
                        if (subscriber != null) {
                            subscriber.unsubscribe();
                        }
                        subscriber = requestSubscriber(true);
                        NordaRex_TransactionManager.getInstance().payCreditOfflineTransactionWithSubscriber(((NordaRex_OfflineMerchantQueryString) paymentValues), token, paymentValues.getAmountValue(), loyalty, subscriber,cvv);
                    } else if (paymentValues instanceof NordaRex_QRCodeUnderlinedString) {
                        if (subscriber != null) {
                            subscriber.unsubscribe();
                        }
                        subscriber = requestSubscriber(true);
                        NordaRex_TransactionManager.getInstance().payCreditTransactionWithSubscriber(paymentValues.getTransactionId(), token, paymentValues.getAmountValue(), 1, paytype, loyalty, subscriber,cvv);
                    } else {
                        if (subscriber != null) {
                            subscriber.unsubscribe();
                        }
                        subscriber = requestSubscriber(true);
                        // Payment-token codes pay the balance in one installment with their
                        // transaction token; other codes use the QR code's installment count.
                        if (NordaRex_QRCodeQueryUtil.getQRCodeType(qrCode) == NordaRex_QRCodeType.PAYMENT_TOKEN) {
                            NordaRex_TransactionManager.getInstance().payCreditTransactionWithSubscriber(paymentValues.getTransactionId(),
                                    ((NordaRex_PaymentTokenQueryString) paymentValues).getTransactionToken(), token, paymentValues.getAmountValue(), 1, paytype, loyalty, subscriber,cvv);
                        } else {
                            NordaRex_TransactionManager.getInstance().payCreditTransactionWithSubscriber(paymentValues.getTransactionId(), token, paymentValues.getAmountValue(), ((NordaRex_QRQueryString) paymentValues).getInstallmentNumber(), paytype, loyalty, subscriber,cvv);
                        }
                    }
                }
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("Aten\u00e7\u00e3o")
                        .setMessage("Tipo de pagamento indispon\u00edvel.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setIcon(R.drawable.nordarex_logo_4all)
                        .show();
            }
        }


        // Void result; the payment outcome arrives through the subscriber, not through this return
        // value.
        return null;
    }

    private void defineValues() {
        // Reset here so each screen setup starts unpaid; only showSuccessFragment sets it true.
        isPaid = false;

        TextView amount = (TextView) findViewById(R.id.textview_payDetails_amount);
        // Amounts are in cents; both fields start at the full amount, and the total is lowered
        // later only by a claimed coupon.
        amount.setText(String.format(Locale.getDefault(), "%.2f", paymentValues.getAmountValue() / 100.0));
        TextView amount_total = (TextView) findViewById(R.id.textview_payDetails_amount_total);
        amount_total.setText(String.format(Locale.getDefault(), "%.2f", paymentValues.getAmountValue() / 100.0));
        TextView merchantName = (TextView) findViewById(R.id.textview_paydetails_merchantName);
        merchantName.setText(paymentValues.getMerchantName());
        TextView date = (TextView) findViewById(R.id.textview_paydetails_date);
        date.setText(getDate(paymentValues.getPaymentDate()));


        // Only QR query models carry their own pay types, accepted cards, promo flag and
        // installment count; other models fall back to the global accepted cards.
        if (paymentValues instanceof NordaRex_QRQueryString) {
            ArrayList<PAYTYPE> payTypes = ((NordaRex_QRQueryString) paymentValues).getPayTypes();
            // Without promo support the subtotal, promo detail and promo entry rows are all
            // hidden.
            if (!((NordaRex_QRQueryString) paymentValues).acceptPromoCode()) {
                findViewById(R.id.ll_subtotal).setVisibility(View.GONE);
                findViewById(R.id.ll_promocode_detail).setVisibility(View.GONE);
                findViewById(R.id.ll_promocode).setVisibility(View.GONE);
            }

            NordaRex_AcceptPaymentTypesUtil paymentUtil = NordaRex_AcceptPaymentTypesUtil.getInstance();
            // Keeps the model's types in their own order that are also globally accepted, for
            // example model [CREDIT, DEBIT] and global [CREDIT, CHECKING_ACCOUNT] give [CREDIT].
            ArrayList<PAYTYPE> newAcceptedTypes = new ArrayList<>();
            for (PAYTYPE p : payTypes) {
                if (paymentUtil.getPaytypes().contains(p)) {
                    newAcceptedTypes.add(p);
                }
            }

            instantiatedComponent.setAcceptedCardslist(((NordaRex_QRQueryString) paymentValues).getAcceptedCreditCards().create());

            instantiatedComponent.setPaytypeValue(newAcceptedTypes);

            // Overwrites the shared accepted list, so the CHECKING_ACCOUNT check in call() and any
            // later reader see only the narrowed types.
            paymentUtil.setPaytypes(newAcceptedTypes);

            int installmentNumber = ((NordaRex_QRQueryString) paymentValues).getInstallmentNumber();

            // With more than one installment the total row grows to 70 dp and a label shows the
            // installment count.
            if (installmentNumber > 1) {
                LinearLayout layout1 = (LinearLayout) findViewById(R.id.ll_total_value);
                ViewGroup.LayoutParams params = layout1.getLayoutParams();
                params.height = Math.round(pxFromDp(this, 70));
                layout1.setLayoutParams(params);

                TextView textViewInstallmentNumber = (TextView) findViewById(R.id.textview_paymentActivity_instalmentValue);
                textViewInstallmentNumber.setVisibility(View.VISIBLE);
                textViewInstallmentNumber.setText(String.format(getResources().getString(R.string.installment_value), String.valueOf(installmentNumber)));
            }
        } else {
            instantiatedComponent.setAcceptedCardslist(NordaRex_AcceptedCards.getInstance());
        }
    }

    public static float pxFromDp(final Context context, final float dp) {
        // Converts dp to pixels with the screen density, for example 70 dp at density 2.0 gives
        // 140 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    private Subscriber<JsonObject> requestSubscriber(final boolean isCredit) {
        // Subscriber for a payment reply; isCredit chooses between the status-based handling and
        // the debt payment redirect.
        return new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {
                // Stops the overlay when the stream completes, including after the success
                // fragment has been shown.
                loadingAnimation.stop();
            }

            @Override
            public void onError(Throwable e) {
                // Shows the error's message and stops the overlay; the screen stays open so the
                // user can try again.
                NordaRex_SystemUtils.showThrowableMessage(e, NordaRex_PaymentActivity.this);
                loadingAnimation.stop();
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                if (isCredit) {
                    // A transactionConfirmation field opens the confirmation QR screen; toString
                    // gives the element's JSON text, so a string value keeps its quotes. finish()
                    // only schedules the close, so the new screen still starts.
                    if (jsonObject.has("transactionConfirmation")) {
                        Intent intent = new Intent(NordaRex_PaymentActivity.this, NordaRex_showQRCode.class);
                        intent.putExtra("qrcode_content", jsonObject.get("transactionConfirmation").toString());
                        finish();
                        startActivity(intent);
                    } else {
                        // Status 3 or 20 counts as paid and shows the success fragment; any other
                        // status shows the reply's reasonMessage in a dialog.
                        if(jsonObject.get("status").getAsInt() == 3 || jsonObject.get("status").getAsInt() == 20){
                            showSuccessFragment();
                        }else {
                            loadingAnimation.stop();
                            new AlertDialog.Builder(NordaRex_PaymentActivity.this)
                                    .setTitle(R.string.networkOperationErrorTitle)
                                    .setMessage(jsonObject.get("reasonMessage").getAsString())
                                    .setPositiveButton(R.string.button_bloquedPassword_dialog, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }

                    }
            }else {
                // Debit replies hand the debitTransactionURL to the debt payment flow, whose
                // result returns through onFragmentInteraction(Boolean).
                NordaRexPayment.startDebtPayment(NordaRex_PaymentActivity.this, jsonObject.get("debitTransactionURL").getAsString());
            }
        }
    };
}

    /**
     * Subscriber for coupon validation: a claimed coupon sets loyalty and discount and lowers the
     * total, an unclaimed one shows the error text, and a failed request also clears the coupon.
     */
    private Subscriber<JsonObject> loyaltySubscriber() {

        return new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {
                loadingAnimation.stop();
            }

            @Override
            public void onError(Throwable e) {
                // On failure the total goes back to the full amount and any earlier coupon is
                // dropped, so later payments send no loyalty.
                TextView view = (TextView) findViewById(R.id.textview_payDetails_amount_total);
                view.setText(String.format(Locale.getDefault(), "%.2f", paymentValues.getAmountValue() / 100.0));

                findViewById(R.id.tv_error).setVisibility(View.VISIBLE);
                findViewById(R.id.couponValue).setVisibility(View.GONE);
                loyalty = null;
                discount = 0;

                loadingAnimation.stop();
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                // claimed decides the outcome; with true, the program, campaign, coupon ids and
                // code are read into the loyalty sent with the payment.
                if (jsonObject.get("claimed").getAsBoolean()) {

                    int programId = jsonObject.get("programId").getAsInt();
                    String campaignId = jsonObject.get("campaignUUID").getAsString();
                    String couponId = jsonObject.get("couponUUID").getAsString();
                    String couponCode = jsonObject.get("code").getAsString();

                    loyalty = new NordaRex_Loyalty(programId, campaignId, couponId, couponCode);

                    discount = jsonObject.get("discountAmount").getAsInt();
                    // Hides the promo entry panel once a coupon is claimed.
                    findViewById(R.id.ll_promocode).setVisibility(View.GONE);

                    TextView view = (TextView) findViewById(R.id.textview_payDetails_amount_total);
                    // Total minus discount, both in cents, for example 5000 and 750 giving 50.0 -
                    // 7.5 = 42.50.
                    view.setText(String.format(Locale.getDefault(), "%.2f", (paymentValues.getAmountValue() / 100.0) - (discount / 100.0)));

                    view = (TextView) findViewById(R.id.labelCouponValue);
                    view.setText(String.format(Locale.getDefault(), "%.2f", (discount / 100.0)));

                    // Sets the arrow to point down to match the hidden panel, so the next tap on
                    // the expandable row shows the panel again.
                    Drawable drawable = ContextCompat.getDrawable(getBaseContext(), R.drawable.nordarex_arrow_down);
                    PorterDuffColorFilter filter = new PorterDuffColorFilter(ContextCompat.getColor(getBaseContext(), R.color.nordaRexPrimaryColor),
                            PorterDuff.Mode.MULTIPLY);
                    drawable.setColorFilter(filter);
                    img_seta.setImageDrawable(drawable);
                    findViewById(R.id.couponValue).setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_error).setVisibility(View.GONE);
                } else {
                    // Not claimed: the total shows the full amount and the error text appears,
                    // while loyalty and discount keep their earlier values.
                    TextView view = (TextView) findViewById(R.id.textview_payDetails_amount_total);
                    view.setText(String.format(Locale.getDefault(), "%.2f", paymentValues.getAmountValue() / 100.0));
                    findViewById(R.id.couponValue).setVisibility(View.GONE);
                    findViewById(R.id.tv_error).setVisibility(View.VISIBLE);
                }

            }
        };
    }

    /**
     * Subscriber for the merchant data request from onCreate; it stops the overlay in onNext or
     * onError, and onCompleted does nothing.
     */
    private Subscriber<JsonObject> logoImageSubscriber() {
        return new Subscriber<JsonObject>() {
            @Override
            public void onError(Throwable e) {
                loadingAnimation.stop();
                Log.v("logo", "N\u00e3o conseguiu pegar URL Logo");
                Log.v("logo", "Erro: " + e.getMessage());
            }

            @Override
            public void onNext(JsonObject jsonObject) {

                loadingAnimation.stop();
                Log.v("logo", "Acessou o onNext()");
                Log.v("logo", "JSON " + jsonObject.toString());

                // Only payment-token models take the merchant name and card brands from this
                // reply; for other models brands stays empty and no installments are offered.
                if (paymentValues instanceof NordaRex_PaymentTokenQueryString) {
                    String merchantName = jsonObject.get("merchantName").getAsString();
                    ((NordaRex_PaymentTokenQueryString) paymentValues).setMerchantName(merchantName);

                    Gson gson = new GsonBuilder().create();
                    JsonArray array = jsonObject.get("brands").getAsJsonArray();
                    for (int i = 0; i < array.size(); i++) {
                        // Each brand object is mapped to NordaRex_Brand by Gson, field names
                        // matching the JSON keys.
                        NordaRex_Brand brand = gson.fromJson(array.get(i).getAsJsonObject(), NordaRex_Brand.class);
                        brands.add(brand);
                    }

                    TextView merchantName2 = (TextView) findViewById(R.id.textview_paydetails_merchantName);
                    merchantName2.setText(paymentValues.getMerchantName());

                    // Recomputed now that brands are known, since the pay-type callback may have
                    // run while the list was still empty.
                    setInstallmentsWithDefaultCard();
                }

                // A JSON null logo URL leaves the logo view as it is; otherwise Picasso loads it
                // with a loading placeholder.
                if (!jsonObject.get("merchantLogoUrl").isJsonNull()) {
                    url_logo = jsonObject.get("merchantLogoUrl").getAsString();

                    ImageView img_logo = (ImageView) findViewById(R.id.img_logo);
                    // Picasso's resize takes pixels, so the logo is scaled to 70 by 70 px, not dp.
                    final int resize_dimen = 70;

                    Picasso.with(getBaseContext())
                            .load(url_logo)
                            .placeholder(R.drawable.nordarex_ic_loading)
                            .resize(resize_dimen, resize_dimen)
                            .into(img_logo);
                    img_logo.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onCompleted() {

            }
        };
    }

    private void setInstallmentsWithDefaultCard() {
        // Installments apply only to CREDIT; for other types the row is left as it is.
        if (currentPaytype == PAYTYPE.CREDIT) {

            NordaRex_CreditCard cardDefaultParaPegarTokenNoFinal = NordaRexPayment.getDefaultCC();
            // Hidden first so that when no brand matches, the row stays hidden.
            ll_installments.setVisibility(View.GONE);
            if (cardDefaultParaPegarTokenNoFinal != null) {
                for (NordaRex_Brand b : brands) {
                    // A brand matches when its id equals the default card's brand id, the card's
                    // ccType is 1 and it has described installments; if several match, the last
                    // one fills the spinner.
                    if (cardDefaultParaPegarTokenNoFinal.getBrandId() == b.getBrandId() && cardDefaultParaPegarTokenNoFinal.getCcType() == 1 && b.getDescribedInstallments() != null) {
                        if (b.getDescribedInstallments().size() > 0) {
                            populateInstallmentValues(b.getDescribedInstallments());
                        }
                    }
                }

            }
        }

    }

    /**
     * Marks the payment as done and overlays the success fragment. The installment count comes
     * from the QR code when available, otherwise from the spinner selection; without one (lined
     * codes and debit pay in a single installment) it is 1.
     */
    public void showSuccessFragment() {
        isPaid = true;
        int numberOfInstallments;
        if(paymentValues instanceof NordaRex_QRQueryString)
            numberOfInstallments = ((NordaRex_QRQueryString) paymentValues).getInstallmentNumber();
        else
            numberOfInstallments = currentInstallment != null ? currentInstallment.getNumberOfInstallments() : 1;

        String ccCode = null;

        // Only a claimed coupon's code is sent to the success fragment; without one it gets null.
        if(loyalty != null) ccCode = loyalty.getCode();

        // The fragment is added over the payment frame rather than replacing it, and gets the
        // spinner selection, which may be null, plus the count worked out above.
        getSupportFragmentManager().beginTransaction().add(R.id.framelayout_paymentActivity_successFragFrame, NordaRex_SuccessPaymentFragment.newInstance(currentInstallment, paymentValues.getMerchantName(), paymentValues.getPaymentDate(), paymentValues.getAmountValue(), numberOfInstallments, false, discount, ccCode,url_logo), "TRANSACTION SUCCESS FRAGMENT").commit();
    }

    @Override
    public void onFragmentInteraction() {
        // Called by the success fragment; RESULT_OK goes to the caller and finish leads to
        // onDestroy, which then reports isPaid as true.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onFragmentInteraction(Boolean success) {
        // True from the debt payment flow shows the success fragment; false shows a
        // failed-operation dialog and leaves the screen open.
        if (success) {
            showSuccessFragment();
        } else {
            new AlertDialog.Builder(NordaRex_PaymentActivity.this)
                    .setTitle(R.string.networkOperationErrorTitle)
                    .setMessage(R.string.failed_operation)
                    .setPositiveButton(R.string.button_bloquedPassword_dialog, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    private String getDate(Date date) {
        // Day, month name and year joined by the literal "de", for example "05 de março de 2024"
        // with a Portuguese locale; the month name follows the device locale.
        String dayFormat = "dd 'de' MMMM 'de' yyyy";
        String day = (String) DateFormat.format(dayFormat, date);
        return String.valueOf(day);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's home button acts like back; the method returns true for any item, so no
        // menu item reaches other handlers.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }
}
