/*
 * Shows the result of a generated bank slip: the amount, due date and typeable line of a cash-in
 * payment passed in through the fragment arguments. The user can copy the typeable line to the
 * clipboard. When the library instance allows it, the user can also ask the server to resend the
 * slip by e-mail. Both actions log an analytics event when the library's analytics wrapper is set,
 * and each confirms success with a tooltip anchored to the tapped button. The pending resend
 * request and the last tooltip are held in fields so lifecycle callbacks can cancel or dismiss
 * them, and the cash-in activity's loader is started before the request and stopped on its outcome
 * or on cancellation.
 */
package nordarex.com.pay_lib.prepaidAccount.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.tooltip.Tooltip;

import nordarex.com.pay_lib.FireBaseAnalytics;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_CashInActivity;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_Statement_PaymentCashIn;
import nordarex.com.pay_lib.utils.NordaRex_CustomDialogUtil;
import nordarex.com.pay_lib.utils.NordaRex_DateUtils;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NordaRex_CashInBankSlipGeneratedSuccessfully extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate; both sides must use the same key, or the
     * argument reads back as null or 0.
     */
    private static String PAYMENT_SLIP_DATA = "payment_slip_data";
    private static String BANK_SLIP_AMOUNT = "bank_slip_amount";
    /**
     * Cash-in record from the arguments; its payment's slip data supplies the due date, typeable
     * line and payment id used below.
     */
    private NordaRex_Statement_PaymentCashIn paymentCashIn;
    /**
     * Slip amount in cents, divided by 100 before display.
     */
    private int bankSlipAmount;
    private TextView tvBankSlipAmout, tvBankSlipDueDate, tvBankSlipBarcode;
    private FrameLayout btnCopyBarcode, btnSendEmail;
    /**
     * Most recently shown tooltip from either button; each tap replaces it, and onPause dismisses
     * it.
     */
    private Tooltip tooltip;
    /**
     * Brazilian-real currency format and day/month/year date format for the displayed values.
     */
    private NumberFormat currency = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private FireBaseAnalytics firebaseAnalytics;
    /**
     * Pending resend-by-e-mail request, kept so onDestroyView can cancel it.
     */
    private Subscription resendSubscription;

    public NordaRex_CashInBankSlipGeneratedSuccessfully() {
        // Required empty public constructor
    }

    /**
     * Stores both values in the arguments bundle rather than in fields, so the framework can
     * restore them when it recreates the fragment through the empty constructor.
     */
    public static NordaRex_CashInBankSlipGeneratedSuccessfully newInstance(int bankSlipAmount, NordaRex_Statement_PaymentCashIn paymentSlipData) {
        NordaRex_CashInBankSlipGeneratedSuccessfully fragment = new NordaRex_CashInBankSlipGeneratedSuccessfully();
        Bundle args = new Bundle();
        args.putParcelable(PAYMENT_SLIP_DATA, paymentSlipData);
        args.putInt(BANK_SLIP_AMOUNT, bankSlipAmount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the record stays null and the amount stays 0.
        if (getArguments() != null) {
            paymentCashIn = getArguments().getParcelable(PAYMENT_SLIP_DATA);
            bankSlipAmount = getArguments().getInt(BANK_SLIP_AMOUNT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the last tooltip so it is not left over the screen once the fragment is
        // paused; the field is null until a button has been tapped.
        if (tooltip != null) {
            tooltip.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_four_all_cash_in_bank_slip_generated_successfully, container, false);

        tvBankSlipAmout = view.findViewById(R.id.tv_bank_slip_value);
        tvBankSlipDueDate = view.findViewById(R.id.tv_bank_slip_due_date);
        tvBankSlipBarcode = view.findViewById(R.id.tv_barcode);

        // Converts cents to currency units and puts a space after the R$ symbol, e.g. 12345
        // becomes 123.45 in pt-BR format.
        tvBankSlipAmout.setText(currency.format(Double.parseDouble(String.valueOf(bankSlipAmount)) / 100).replace("R$", "R$ "));

        // The due date is optional: when present it is parsed by the date utility and shown again
        // as dd/MM/yyyy, otherwise the field is blanked.
        if (paymentCashIn.getPayment().getPaymentSlipData().getDue_date() != null) {
            tvBankSlipDueDate.setText(dateFormat.format(NordaRex_DateUtils.getStringAsDate(paymentCashIn.getPayment().getPaymentSlipData().getDue_date())));
        } else {
            tvBankSlipDueDate.setText("");
        }

        // The typeable line shown here is also the text the copy button puts on the clipboard.
        tvBankSlipBarcode.setText(paymentCashIn.getPayment().getPaymentSlipData().getTypeable_line());

        btnCopyBarcode = view.findViewById(R.id.btn_copy_barcode);
        btnCopyBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the typeable line as plain text; the clip label is not shown to the user.
                android.content.ClipData clip = android.content.ClipData.newPlainText("label", paymentCashIn.getPayment().getPaymentSlipData().getTypeable_line());
                clipboard.setPrimaryClip(clip);

                // Analytics is optional: the event is logged only when the library has an
                // analytics wrapper, after the wrapper is given the current context.
                if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {
                    firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                    FirebaseAnalytics mFirebaseAnalytics = firebaseAnalytics.getFirebaseAnalytics();
                    firebaseAnalytics.setContext(getContext());

                    mFirebaseAnalytics.logEvent("copiar_codigo_barras", null);
                }

                // Confirms the copy with a cancelable tooltip above the button, kept in the field
                // so onPause can dismiss it.
                tooltip = new Tooltip.Builder(btnCopyBarcode)
                        .setText("Código copiado!")
                        .setGravity(Gravity.TOP)
                        .setCancelable(true)
                        .setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.nordaRexPrimaryColor))
                        .setTextColor(ContextCompat.getColor(getActivity(), R.color.colorWhite))
                        .setPadding(30f)
                        .setCornerRadius(15f)
                        .show();
            }
        });

        btnSendEmail = view.findViewById(R.id.btn_send_email);

        // The e-mail action is wired only when the library instance enables it; otherwise the
        // button is set to GONE, so it takes no space in the layout.
        if (NordaRex_Lib4all.getInstance().isSendBankSlipToEmailOptionEnabled()) {
            btnSendEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request body pairs the user's session token with the payment id, which
                    // is sent as transactionId.
                    JsonObject dataJsonObject = new JsonObject();
                    dataJsonObject.addProperty("sessionToken", NordaRexPayment.getUserSessionToken());
                    dataJsonObject.addProperty("transactionId", paymentCashIn.getPayment().getPaymentId());

                    if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {
                        firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                        FirebaseAnalytics mFirebaseAnalytics = firebaseAnalytics.getFirebaseAnalytics();
                        firebaseAnalytics.setContext(getContext());

                        mFirebaseAnalytics.logEvent("enviar_boleto_email", null);
                    }

                    ((NordaRex_CashInActivity) getActivity()).startLoader();

                    // Runs the resend call on the IO scheduler and delivers results on the main
                    // thread, so the callbacks can update views and dialogs directly.
                    resendSubscription = NordaRex_PrepaidAccountService.getAccountRetrofit(NordaRexPayment.getUserSessionToken())
                            .resendEmailPaymentSlip(dataJsonObject)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(new Subscriber<JsonObject>() {
                                // Nothing is done on completion, because the loader is already
                                // stopped in onNext or onError.
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    ((NordaRex_CashInActivity) getActivity()).stopLoader();

                                    // For HTTP errors, the body is read as JSON and its
                                    // error.message is shown. A body without "error" gets the
                                    // generic message, as does a body that can't be read or parsed.
                                    if (e instanceof HttpException) {

                                        try {
                                            JSONObject errorBody = new JSONObject(((HttpException) e).response().errorBody().string());

                                            if (errorBody.has("error")) {

                                                NordaRex_CustomDialogUtil.getInstance(getActivity())
                                                        .show("Atenção", errorBody.getJSONObject("error").getString("message"), "Entendi", true);
                                            } else {

                                                NordaRex_CustomDialogUtil.getInstance(getActivity())
                                                        .show("Atenção", "Erro ao se comunicar com o servidor.", "Entendi", true);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            NordaRex_CustomDialogUtil.getInstance(getActivity())
                                                    .show("Atenção", "Erro ao se comunicar com o servidor.", "Entendi", true);
                                        }
                                    } else {

                                        NordaRex_CustomDialogUtil.getInstance(getActivity())
                                                .show("Atenção", "Erro ao se comunicar com o servidor.", "Entendi", true);
                                    }
                                }

                                @Override
                                public void onNext(JsonObject jsonObject) {
                                    ((NordaRex_CashInActivity) getActivity()).stopLoader();

                                    // The response content is not inspected: any emitted item
                                    // stops the loader and shows the sent tooltip.
                                    tooltip = new Tooltip.Builder(btnSendEmail)
                                            .setText("Enviado para o seu e-mail!")
                                            .setGravity(Gravity.TOP)
                                            .setCancelable(true)
                                            .setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.nordaRexPrimaryColor))
                                            .setTextColor(ContextCompat.getColor(getActivity(), R.color.colorWhite))
                                            .setPadding(30f)
                                            .setCornerRadius(15f)
                                            .show();
                                }
                            });
                }
            });
        } else {
            btnSendEmail.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancels a still-running resend so its callbacks never touch the destroyed views; since
        // onNext and onError will then not run, the loader they would have stopped is stopped here
        // while an activity is still attached.
        if (resendSubscription != null && !resendSubscription.isUnsubscribed()) {
            resendSubscription.unsubscribe();
            if (getActivity() != null) {
                ((NordaRex_CashInActivity) getActivity()).stopLoader();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Passes the whole inflated view tree to the system utility's font override once the view
        // exists.
        NordaRex_SystemUtils.overrideFonts(getActivity(), view);
    }

}
