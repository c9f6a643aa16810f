/*
 * Shows the details of a payment read from a QR code and lets the user cancel it. onCreate builds
 * a payment model from the QR code extra and fills in the amount, merchant, date and installment
 * views. The cancel button calls refund. With no network, refund offers an offline QR code;
 * otherwise it sends a cancel request whose subscriber shows a success fragment.
 * showSuccessFragment sets isCanceled, and onDestroy reports that flag to the app-to-app callback
 * when one is registered.
 */
package nordarex.com.pay_lib.appToAppFlow;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_DebtPayFragment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_TransactionManager;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_DateUtils;
import nordarex.com.pay_lib.utils.NordaRex_QRCodeQueryUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.Locale;

import rx.Subscriber;

public class NordaRex_CancelActivity extends AppCompatActivity implements NordaRex_SuccessPaymentFragment.OnFragmentInteractionListener, NordaRex_DebtPayFragment.PayCallback {
    public static final String EXTRA_QRCODE_VALUE = "the_qr_code_value_read";
    /**
     * Created only in refund, so it is null until the first cancel attempt.
     */
    private NordaRex_LoadingAnimation loadingAnimation;
    private Subscriber<JsonObject> subscriber;
    /**
     * Set true only by showSuccessFragment; onDestroy sends its final value to the app-to-app
     * callback.
     */
    private boolean isCanceled;
    private String qrCode;
    private NordaRex_PaymentModel paymentValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_cancel_flux);

        NordaRex_SystemUtils.overrideFonts(this, findViewById(R.id.comp_payDetailsFrag_4allcomponent));

        qrCode = getIntent().getStringExtra(EXTRA_QRCODE_VALUE);
        Log.i("QRCODE", "qrcode:" + qrCode);
        // The model's concrete type depends on the QR code type; defineValues, showSuccessFragment
        // and refund branch on it with instanceof.
        paymentValues = new NordaRex_PaymentModelFactory(qrCode).getPaymentModel(NordaRex_QRCodeQueryUtil.getQRCodeType(qrCode));

        RelativeLayout rl_cancelbutton = (RelativeLayout) findViewById(R.id.rl_buttonLayout);
        rl_cancelbutton.setVisibility(View.VISIBLE);
        rl_cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refund();
            }
        });

        NordaRexPayment.initLib(this);
        defineValues();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // subscriber is null until refund has sent a request; the catch absorbs that case as well
        // as any unsubscribe failure.
        try {
            subscriber.unsubscribe();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        NordaRex_AppToAppCallback callback = NordaRex_Lib4all.getInstance().getAppToAppCallback();
        if (callback != null) {
            callback.onFinish(isCanceled);
        }

        super.onDestroy();
    }

    /**
     * onNext shows the success fragment, while completion or error stops the loading overlay; an
     * error is also shown to the user.
     */
    private Subscriber<JsonObject> requestSubscriber(final boolean cancelRequest) {
        return new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {
                loadingAnimation.stop();
            }

            @Override
            public void onError(Throwable e) {
                NordaRex_SystemUtils.showThrowableMessage(e, NordaRex_CancelActivity.this);
                loadingAnimation.stop();
            }

            @Override
            public void onNext(JsonObject response) {
                showSuccessFragment();
            }
        };
    }

    private void defineValues() {
        isCanceled = false;
        TextView valueText = (TextView) findViewById(R.id.textview_payDetails_amount);
        // The amount is held in minor units and shown with two decimals in the device locale, e.g.
        // 1250 becomes 12.50, or 12,50 where a comma is the decimal mark.
        valueText.setText(String.format(Locale.getDefault(),
                "%.2f",
                (double) paymentValues.getAmountValue() / 100));

        ((TextView) findViewById(R.id.textview_paydetails_merchantName)).setText(paymentValues.getMerchantName());

        ((TextView) findViewById(R.id.textview_paydetails_date)).setText(NordaRex_DateUtils.getDateSimpleFormated(paymentValues.getPaymentDate()));

        if (paymentValues instanceof NordaRex_QRQueryString) {
            int installmentsCount = ((NordaRex_QRQueryString) paymentValues).getInstallmentNumber();

            // The installment row stays hidden for a single installment; it appears only for QR
            // query string models with more than one.
            if (installmentsCount > 1) {
                View installmentLayoutContainer = findViewById(R.id.linearlayout_paymentActivity_instalment);
                installmentLayoutContainer.setVisibility(View.VISIBLE);

                TextView installmentValue = (TextView) findViewById(R.id.textview_paymentActivity_instalmentValue);
                installmentValue.setText(String.format(getResources().getString(R.string.installment_value), String.valueOf(installmentsCount)));
            }
        }
    }

    public void showSuccessFragment() {
        isCanceled = true;
        // Models that are not QR query strings carry no installment count, so the success screen
        // shows one.
        int installments = 1;
        if (paymentValues instanceof NordaRex_QRQueryString) {
            installments = ((NordaRex_QRQueryString) paymentValues).getInstallmentNumber();
        }
        // add, not replace, places the success fragment over the details in its own frame, tagged
        // for lookup.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.nordarex_fadein_faster_animation, 0)
                .add(R.id.framelayout_paymentActivity_successFragFrame,
                        NordaRex_SuccessPaymentFragment.newInstance(null,
                        paymentValues.getMerchantName(),
                        paymentValues.getPaymentDate(),
                        paymentValues.getAmountValue(),
                        installments,
                        true, 0, null, null),
                        "TRANSACTION SUCCESS FRAGMENT")
                .commit();
    }

    @Override
    public void onFragmentInteraction() {
        // Closing the success screen reports RESULT_OK to the caller.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onFragmentInteraction(Boolean result) {
        // false leaves the user on the details screen with an error dialog and does not change
        // isCanceled.
        if (result) {
            showSuccessFragment();
        } else {
            new AlertDialog.Builder(NordaRex_CancelActivity.this)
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

    public Void refund() {

        // Stops an overlay left from an earlier attempt; on the first call loadingAnimation is
        // null and the exception is caught.
        try {
            loadingAnimation.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Without network no request is sent; an offline QR code is offered only when the model
        // accepts offline payment, otherwise the method just returns.
        if (!NordaRex_SystemUtils.isNetworkAvailable(this)) {

            if (paymentValues.acceptsOfflinePayment()) {
                new AlertDialog.Builder(NordaRex_CancelActivity.this)
                        .setTitle(R.string.networkOperationErrorTitle)
                        .setMessage(R.string.paymentNotCompleted_payOffline)
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The offline QR code is built from the merchant name, transaction
                                // id and amount of the same model.
                                NordaRexPayment.generateAndShowOfflineQrCode(NordaRex_CancelActivity.this,
                                        paymentValues.getMerchantName(),
                                        paymentValues.getTransactionId(),
                                        paymentValues.getAmountValue());
                            }
                        })
                        .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(R.drawable.nordarex_logo_4all)
                        .show();
            }
            return null;
        }
        loadingAnimation = new NordaRex_LoadingAnimation(NordaRex_CancelActivity.this, (ViewGroup) getWindow().getDecorView());
        loadingAnimation.start();

        // Only underlined-string QR models send the cancel request; any earlier subscriber is
        // unsubscribed first, so only the newest request's results reach the screen.
        if (paymentValues instanceof NordaRex_QRCodeUnderlinedString) {
            if (subscriber != null) subscriber.unsubscribe();
            subscriber = requestSubscriber(true);
            NordaRex_TransactionManager.getInstance().cancelTransaction(
                    paymentValues.getTransactionId(),
                    subscriber);
        }

        // Both exits return null; the Void return type carries no value.
        return null;
    }
}
