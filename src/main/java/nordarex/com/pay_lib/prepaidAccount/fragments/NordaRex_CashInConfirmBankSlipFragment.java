/*
 * Asks the user to confirm a bank-slip cash-in before it is created. The amount and fee, both in
 * cents, arrive through the fragment arguments. The screen shows the slip value, the credit left
 * after subtracting the fee, the fee text, and a due date computed as today plus the activity's
 * number of due days. Confirming posts the amount, the bank-slip payment mode, an optional
 * geolocation and the balance type to the prepaid service. A response whose success flag is true
 * is parsed into a cash-in record and handed to the cash-in activity with the amount, any other
 * outcome shows an error message, and the pending request is held in a field so onDestroy can
 * cancel it.
 */
package nordarex.com.pay_lib.prepaidAccount.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_CashInActivity;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_GsonUtil;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_PrepaidEnumUtil;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_ServiceUtil;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_Statement_PaymentCashIn;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NordaRex_CashInConfirmBankSlipFragment extends Fragment {

    /**
     * Argument keys; FEE_AMOUT must be used as spelled on both the write side and the read side.
     */
    private static final String BANK_SLIP_AMOUNT = "bank_slip_amount";
    private static final String FEE_AMOUT = "fee_amout";
    /**
     * Both values are in cents.
     */
    private int bankSlipAmount, feeAmount;
    private Button btnConfirmBankSlip;
    private TextView tvBankSlipValue, tvCreditValue, tvFeeValue, tvBankSlipDueDate;
    private NumberFormat currency = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Pending cash-in request, cancelled in onDestroy if it is still running.
     */
    private Subscription cashInSubscription;

    public NordaRex_CashInConfirmBankSlipFragment() {
        // Required empty public constructor
    }

    /**
     * Values go into the arguments bundle so they are restored when the framework recreates the
     * fragment.
     */
    public static NordaRex_CashInConfirmBankSlipFragment newInstance(int bankSlipAmount, int feeAmount) {
        NordaRex_CashInConfirmBankSlipFragment fragment = new NordaRex_CashInConfirmBankSlipFragment();
        Bundle args = new Bundle();
        args.putInt(BANK_SLIP_AMOUNT, bankSlipAmount);
        args.putInt(FEE_AMOUT, feeAmount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bankSlipAmount = getArguments().getInt(BANK_SLIP_AMOUNT);
            feeAmount = getArguments().getInt(FEE_AMOUT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_four_all_cash_in_confirm_bank_slip, container, false);

        Calendar calendar = Calendar.getInstance();
        // The due date is today plus the activity's due days; with 3 due days the slip shows the
        // date three days from now. It is computed only for display and is not sent with the
        // request.
        calendar.add(Calendar.DAY_OF_YEAR, ((NordaRex_CashInActivity) getActivity()).getPaymentSlipPaymentCashInDueDays());

        Date cashInDueDate = calendar.getTime();

        tvBankSlipValue = view.findViewById(R.id.tv_bank_slip_value);
        tvCreditValue = view.findViewById(R.id.tv_credit_value);
        tvFeeValue = view.findViewById(R.id.tv_fee_value);
        tvBankSlipDueDate = view.findViewById(R.id.tv_bank_slip_due_date);

        btnConfirmBankSlip = view.findViewById(R.id.btn_confirm_bank_slip);

        // Converts cents to currency units with a space after R$, e.g. 5000 shows as 50.00.
        tvBankSlipValue.setText(currency.format(Double.parseDouble(String.valueOf(bankSlipAmount)) / 100).replace("R$", "R$ "));
        // Credit is the slip amount minus the fee, e.g. 10000 and 250 give (10000 - 250) / 100 =
        // 97.50.
        tvCreditValue.setText(currency.format((Double.parseDouble(String.valueOf(bankSlipAmount)) - (Double.parseDouble(String.valueOf(feeAmount)))) / 100).replace("R$", "R$ "));
        // The fee string resource carries a #fee placeholder that is replaced by the formatted
        // fee. The result is parsed as HTML, so the resource may contain markup, and is then
        // passed through the trailing-whitespace utility.
        String feeText = getString(R.string.nordarex_confirm_bank_slip_fee).replace("#fee", currency.format(Double.parseDouble(String.valueOf(feeAmount)) / 100).replace("R$", "R$ "));
        tvFeeValue.setText(NordaRex_SystemUtils.trimTrailingWhitespace(Html.fromHtml(feeText)));
        tvBankSlipDueDate.setText(dateFormat.format(cashInDueDate));

        btnConfirmBankSlip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsonObject dataJsonObject = new JsonObject();
                // The amount is sent in cents, unchanged from the arguments; the fee is not sent.
                dataJsonObject.addProperty("amount", bankSlipAmount);
                dataJsonObject.addProperty("paymentMode", NordaRex_PrepaidEnumUtil.PaymentMode.BANK_SLIP.getNumericType());

                // Geolocation is added only when the utility returns a location.
                JsonObject geolocationObject = NordaRex_SystemUtils.getLocation();

                if (geolocationObject != null) {
                    dataJsonObject.add("geolocation", geolocationObject);
                }

                dataJsonObject.addProperty("balanceType", NordaRex_Lib4all.getInstance().getBalanceType());

                ((NordaRex_CashInActivity) getActivity()).startLoader();

                // Network work runs on the IO scheduler and callbacks run on the main thread, so
                // they can update the activity.
                cashInSubscription = NordaRex_PrepaidAccountService.getPrepaidRetrofit(NordaRexPayment.getUserSessionToken())
                        .paymentCashIn(dataJsonObject)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Subscriber<JsonObject>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                ((NordaRex_CashInActivity) getActivity()).stopLoader();
                                // The service utility turns transport and HTTP failures into a
                                // message for the user.
                                NordaRex_ServiceUtil.showErrorMessage(getActivity(), e);
                            }

                            @Override
                            public void onNext(JsonObject jsonObject) {
                                ((NordaRex_CashInActivity) getActivity()).stopLoader();

                                // Only a present, non-null success flag that is true counts as
                                // success; a missing or null flag, or false, shows the error from
                                // the response body.
                                if (jsonObject.has("success") && jsonObject.get("success").isJsonNull() == false) {
                                    if (jsonObject.get("success").getAsBoolean()) {
                                        // The nested paymentCashIn object is deserialized with the
                                        // shared Gson instance and passed on with the original
                                        // amount.
                                        NordaRex_Statement_PaymentCashIn paymentCashIn = NordaRex_GsonUtil.getGson().fromJson(jsonObject.get("paymentCashIn").getAsJsonObject(), NordaRex_Statement_PaymentCashIn.class);

                                        ((NordaRex_CashInActivity) getActivity()).showBankSlipGenereatedSuccessfully(bankSlipAmount, paymentCashIn);
                                    } else {

                                        NordaRex_ServiceUtil.showErrorMessage(getActivity(), jsonObject);
                                    }
                                } else {

                                    NordaRex_ServiceUtil.showErrorMessage(getActivity(), jsonObject);
                                }
                            }
                        });
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        NordaRex_SystemUtils.overrideFonts(getActivity(), view);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished request so no callback reaches a destroyed fragment, and stops the
        // loader that onNext or onError would otherwise have stopped.
        if (cashInSubscription != null && !cashInSubscription.isUnsubscribed()) {
            cashInSubscription.unsubscribe();
            if (getActivity() != null) {
                ((NordaRex_CashInActivity) getActivity()).stopLoader();
            }
        }
        super.onDestroy();
    }

}
