/*
 * Shows the details of one bank statement entry and, when the entry has a subscription id, loads
 * that subscription's next payment and recent charges. newInstance puts the statement and a
 * subscription flag in the arguments, onCreate reads them back, and onViewCreated fills the layout
 * through setValues. For subscription entries two network requests run in a chain: the details
 * request completes and then starts the history request, whose completion reveals the subscription
 * values. The two subscriber fields are shared with onDestroyView, which cancels whichever request
 * is still pending. A failed request turns the loading label into a tap-to-retry control for that
 * step.
 */
package nordarex.com.pay_lib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.utils.NordaRex_DateUtils;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.text.DecimalFormat;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

public class NordaRex_TransactionDetailsFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate; both sides must use these same constants or
     * the values read back are null and false.
     */
    private static final String ARG_STATEMENT = "bank_statement";
    private static final String ARG_SUBSCRIPTION = "is_a_subscription";

    /**
     * Read from the arguments in onCreate; onViewCreated and every later step use it without a
     * null check, so the fragment needs a statement passed through newInstance.
     */
    private NordaRex_BankStatements statement;
    /**
     * Set from the statement in setValues; only counts above 1 produce installment text.
     */
    private int installment;
    /**
     * The caller's flag from the arguments; onViewCreated uses it only to choose which header
     * views are hidden or shown, apart from whether the statement carries a subscription id.
     */
    private boolean isSubscription;
    /**
     * Kept so onDestroyView can cancel the details request; each retry assigns a new subscriber
     * here, so only the latest request is held.
     */
    private Subscriber<JsonObject> detailsSubscriber;
    /**
     * Same role as detailsSubscriber for the history request started by getLastSubTransaction.
     */
    private Subscriber<JsonObject> historySubscriber;


    public NordaRex_TransactionDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * The values go into the arguments bundle rather than fields, so they survive when the system
     * recreates the fragment through the empty constructor and onCreate reads them again.
     */
    public static NordaRex_TransactionDetailsFragment newInstance(NordaRex_BankStatements statement, boolean isSubscription) {
        NordaRex_TransactionDetailsFragment fragment = new NordaRex_TransactionDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_STATEMENT, statement);
        args.putBoolean(ARG_SUBSCRIPTION, isSubscription);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            statement = getArguments().getParcelable(ARG_STATEMENT);
            isSubscription = getArguments().getBoolean(ARG_SUBSCRIPTION);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.nordarex_fragment_transaction_details, container, false);
    }

    @Override
    public void onDestroyView() {
        // Both requests' callbacks call getView() and change views, so they are cancelled here
        // before the view is torn down.
        if (detailsSubscriber != null) {
            detailsSubscriber.unsubscribe();
        }
        if (historySubscriber != null) {
            historySubscriber.unsubscribe();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        (view.findViewById(R.id.imageview_transactionDetails_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing pops the activity's fragment back stack instead of removing this
                // fragment directly.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // A non-empty subscription id takes the subscription path: loading starts and the entry is
        // labelled as a subscription. A null or empty id hides the subscription frame and labels
        // it as a purchase.
        if(statement.getSubscriptionId() != null && !statement.getSubscriptionId().isEmpty()){
            updateSubscriptionData();
            setValues(true);
        }else{
            view.findViewById(R.id.frameLayout_transactionDetails_subscriptionData).setVisibility(View.GONE);
            setValues(false);
        }

        // Independent of the check above: INVISIBLE keeps the pay date's space in the layout while
        // GONE removes the transaction id. The status label shown here gets its text only when
        // setValues runs with a subscription id.
        if (isSubscription) {
            view.findViewById(R.id.textview_transactionDetails_paydate).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.textview_transactionDetails_transactionId).setVisibility(View.GONE);
            (view.findViewById(R.id.textiview_transactionDetails_statusSubscription)).setVisibility(View.VISIBLE);
        }

        NordaRex_SystemUtils.overrideFonts(getContext(),view);
    }

    /**
     * The parameter shadows the field of the same name: here it is true when the statement has a
     * non-empty subscription id, as decided in onViewCreated, not the argument flag.
     */
    private void setValues(boolean isSubscription) {
        if(isSubscription){
            ((TextView) getView().findViewById(R.id.textview_transactionDetails_transactionType))
                     .setText("Assinatura");
        }else{
            ((TextView) getView().findViewById(R.id.textview_transactionDetails_transactionType))
                     .setText("Compra");
        }
         ((TextView) getView().findViewById(R.id.textview_transactionDetails_merchant))
                .setText(statement.getMerchantName());
        // A null or empty address or city removes that row with GONE, so no blank line is left in
        // the layout.
        if(statement.getMerchantAddress() != null && !statement.getMerchantAddress().equals("")){
            ((TextView) getView().findViewById(R.id.textview_transactionDetails_merchantAddress))
                    .setText(statement.getMerchantAddress());
        }else{
            (getView().findViewById(R.id.textview_transactionDetails_merchantAddress)).setVisibility(View.GONE);
        }
        if(statement.getMerchantCity() != null && !statement.getMerchantCity().equals("")){
            ((TextView) getView().findViewById(R.id.textview_transactionDetails_merchantCity))
                    .setText(statement.getMerchantCity());
        }else{
            (getView().findViewById(R.id.textview_transactionDetails_merchantCity)).setVisibility(View.GONE);
        }

        ((TextView) getView().findViewById(R.id.textview_transactionDetails_paydate))
                .setText(NordaRex_DateUtils.getDateFormatedWithTime(statement.getPayDay()));


        // Subscription entries get a coloured status label per code. Several codes share one text
        // but keep distinct colours, e.g. 7, 8 and 9 all read "Cancelada". Codes outside 0 to 10
        // fall to the default colour and "Indefinido".
        if(isSubscription){
            ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved))
                         .setText("Valor recorrente".toUpperCase());
           TextView statusText = (TextView) getView().findViewById(R.id.textiview_transactionDetails_statusSubscription);
            switch (statement.getTransactionStatus()) {
                case 0:
                    statusText.setBackgroundColor(getResources().getColor(R.color.statusAwaitingPayment));
                    statusText.setText("Aguardando pagamento");
                    break;
                case 1:
                    statusText.setBackgroundColor(getResources().getColor(R.color.statusProcessing));
                    statusText.setText("Aguardando aprovação");
                    break;
                case 2:
                    statusText.setBackgroundColor(getResources().getColor(R.color.statusUnApprovedPayment));
                    statusText.setText("Aguardando aprovação");
                    break;
                case 3:
                    statusText.setBackgroundColor(getResources().getColor(R.color.statusPaidOut));
                    statusText.setText("Pagamento em dia");
                    break;
                case 4:
                    statusText.setBackgroundColor(getResources().getColor(R.color.statusAwaitingReversal));
                    statusText.setText("Aguardando pagamento");
                    break;
                case 5:
                    statusText.setBackgroundColor(getResources().getColor(R.color.statusReversal));
                    statusText.setText("Pagamento atrasado");
                    break;
                case 6:
                    statusText.setBackgroundColor(getResources().getColor(R.color.statusUnApprovedReversal));
                    statusText.setText("Assinatura expirada");
                    break;
                case 7:
                    statusText.setBackgroundColor(getResources().getColor(R.color.statusAwaitingContested));
                    statusText.setText("Cancelada");
                    break;
                case 8:
                    statusText.setBackgroundColor(getResources().getColor(R.color.statusContested));
                    statusText.setText("Cancelada");
                    break;
                case 9:
                    statusText.setBackgroundColor(getResources().getColor(R.color.statusProcessing));
                    statusText.setText("Cancelada");
                    break;
                case 10:
                    statusText.setBackgroundColor(getResources().getColor(R.color.statusPaymentDenied));
                    statusText.setText("Em processo de encerramento");
                    break;
                default:
                    statusText.setBackgroundColor(getResources().getColor(R.color.statusDefault));
                    statusText.setText("Indefinido");
                    break;
            }
        }else if (statement.getTransactionStatus() == 3) { //Aprovado
            ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved))
                    .setText("Pagamento efetuado".toUpperCase());
        }  else {
            // Non-subscription codes map to an uppercased text in the approval field; any code not
            // listed, such as 10 or a negative value, shows "Não Aprovada".
            switch (statement.getTransactionStatus()) {
                case 0:
                    ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved))
                            .setText("Aguardando pagamento".toUpperCase());
                    break;
                case 1:
                    ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved))
                            .setText("Em processamento".toUpperCase());
                    break;
                case 2:
                    ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved))
                            .setText("Pagamento não aprovado".toUpperCase());
                    break;
                case 3:
                    ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved))
                            .setText("Pagamento efetuado".toUpperCase());
                    break;
                case 4:
                    ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved))
                            .setText("Em cancelamento".toUpperCase());
                    break;
                case 5:
                    ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved))
                            .setText("Cancelada".toUpperCase());
                    break;
                case 6:
                    ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved))
                            .setText("Cancelamento não realizado".toUpperCase());
                    break;
                case 7:
                    ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved))
                            .setText("Pagamento contestado. Em processo de analise.".toUpperCase());
                    break;
                case 8:
                    ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved))
                            .setText("Contestação aprovada".toUpperCase());
                    break;
                case 9:
                    ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved))
                            .setText("Em processamento".toUpperCase());
                    break;
                default:
                    ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved))
                            .setText("Não Aprovada".toUpperCase());
                    break;
            }
        }

        ((TextView) getView().findViewById(R.id.textview_transactionDetails_valueAmount))
                .setText(statement.getFormatedTransactionValue());

        // Formats the string resource with the transaction id; this runs even when onViewCreated
        // has hidden the transaction id view.
        String _4allMessage = String.format(getResources().getString(R.string.bankstatementsDetail_id4all),
                statement.getTransactionId());
        ((TextView) getView().findViewById(R.id.textview_transactionDetails_transactionId))
                .setText(_4allMessage);


        // Only counts above 1 write text, e.g. 3 formats the resource with "3"; 0 or 1 leaves the
        // view as inflated.
        installment = statement.getInstallment();
        String installmentMessage = getResources().getString(R.string.installment_value);
        if (installment > 1) {
            ((TextView) getView().findViewById(R.id.textview_transactionDetails_intallment))
                    .setText(String.format(installmentMessage, String.valueOf(installment)));
        }
    }

    /**
     * First of the two chained requests. It shows the loading text and requests the subscription
     * details. Its onCompleted starts getLastSubTransaction, so history is fetched only after the
     * details succeed. On error the label calls this method again, creating a new subscriber that
     * replaces detailsSubscriber.
     */
    private void updateSubscriptionData() {
        final TextView loadingLabel = (TextView) getView().findViewById(R.id.textview_transactionDetails_loadingLabel);
        // Clearing a retry listener left by an earlier failure keeps a tap during the reload from
        // starting a second request.
        loadingLabel.setOnClickListener(null);
        loadingLabel.setText("Carregando dados...");
        NordaRex_TransactionManager.getInstance().getSubscriptionDetailsWithSubscriber(statement.getSubscriptionId(),
                detailsSubscriber = new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {
                getLastSubTransaction();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                if(e instanceof HttpException){
                    try {
                        // The error body is parsed as JSON only to log it; any read or parse
                        // failure is caught here, so the retry label below is still set.
                        JSONObject jsonObject = new JSONObject(((HttpException) e).response().errorBody().string());
                        Log.d("transactionDetails",jsonObject.toString());
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                loadingLabel.setText("Não foi possível carregar dados. Pressione para tentar novamente");
                loadingLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateSubscriptionData();
                    }
                });
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                // recurringAmount is an integer in cents: 2990 / 100 = 29.9, which "####0.00"
                // prints as 29.90, using the default locale's decimal separator; 5 gives 0.05. The
                // date string is parsed and reformatted by the date helpers.
                int recurringValue = jsonObject.get("recurringAmount").getAsInt();
                String nextPayDateString = jsonObject.get("nextPaymentDate").getAsString();

                DecimalFormat decimalFormat = new DecimalFormat("####0.00");
                String nextPaValueString = decimalFormat.format((double)recurringValue/100);

                ((TextView) getView().findViewById(R.id.textview_transactionDetail_nextPayDate))
                        .setText(NordaRex_DateUtils.getDateSimpleFormated(NordaRex_DateUtils.getStringAsDate(nextPayDateString)));
                ((TextView) getView().findViewById(R.id.textview_transactionDetail_nextPayValue))
                        .setText(nextPaValueString);
            }
        });
    }

    /**
     * Second request, for this subscription's transactions with arguments 0 and 6, matching the
     * six history rows below. Only its onCompleted hides the loading label and reveals the values
     * layout. This means the next-payment fields filled by the details request appear together
     * with the history. A retry here reruns only this request, not the details.
     */
    private void getLastSubTransaction() {
        final TextView loadingLabel = (TextView) getView().findViewById(R.id.textview_transactionDetails_loadingLabel);
        loadingLabel.setOnClickListener(null);
        loadingLabel.setText("Carregando dados...");
        NordaRex_TransactionManager.getInstance().listUserTransactionsWithSubscriber(0,6,statement.getSubscriptionId(),
                historySubscriber = new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {
                // The label is removed only after the history finishes; until then the values
                // layout stays hidden even though the details are already set.
                getView().findViewById(R.id.textview_transactionDetails_loadingLabel).setVisibility(View.GONE);
                getView().findViewById(R.id.linearLayout_transactionDetails_subscriptionValues).setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                if(e instanceof HttpException){
                    try {
                        JSONObject jsonObject = new JSONObject(((HttpException) e).response().errorBody().string());
                        Log.d("transactionDetails",jsonObject.toString());
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                loadingLabel.setText("Não foi possível carregar dados. Pressione para tentar novamente");
                loadingLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getLastSubTransaction();
                    }
                });
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                // Each of the six rows is filled in its own try block, so a failure hides only
                // that row. With two entries, get(2) onward throws: rows 1 and 2 are filled and
                // rows 3 to 6 become GONE. A missing transactionList makes every get throw and
                // hides all six.
                JsonArray jsonArray = jsonObject.getAsJsonArray("transactionList");
                 try {
                    JsonObject object = jsonArray.get(0).getAsJsonObject();
                    TextView historyValue1 = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyValue1);
                    TextView historyDate1 = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyDate1);
                    defineHistoryValue(object, historyDate1, historyValue1);
                }catch (Exception ex){
                     getView().findViewById(R.id.linearlayout_transactiondetails_historyField1).setVisibility(View.GONE);
                 }
                try {
                    JsonObject object = jsonArray.get(1).getAsJsonObject();
                    TextView historyValue2 = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyValue2);
                    TextView historyDate2 = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyDate2);
                    defineHistoryValue(object, historyDate2, historyValue2);
                }catch (Exception ex){
                     getView().findViewById(R.id.linearlayout_transactiondetails_historyField2).setVisibility(View.GONE);
                 }
                try {
                    JsonObject object = jsonArray.get(2).getAsJsonObject();
                    TextView historyValue3 = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyValue3);
                    TextView historyDate3 = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyDate3);
                    defineHistoryValue(object, historyDate3, historyValue3);
                }catch (Exception ex){
                     getView().findViewById(R.id.linearlayout_transactiondetails_historyField3).setVisibility(View.GONE);
                 }
                try {
                    JsonObject object = jsonArray.get(3).getAsJsonObject();
                    TextView historyValue4 = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyValue4);
                    TextView historyDate4 = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyDate4);
                    defineHistoryValue(object, historyDate4, historyValue4);
                }catch (Exception ex){
                     getView().findViewById(R.id.linearlayout_transactiondetails_historyField4).setVisibility(View.GONE);
                 }
                try {
                    JsonObject object = jsonArray.get(4).getAsJsonObject();
                    TextView historyValue5 = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyValue5);
                    TextView historyDate5 = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyDate5);
                    defineHistoryValue(object, historyDate5, historyValue5);
                }catch (Exception ex){
                     getView().findViewById(R.id.linearlayout_transactiondetails_historyField5).setVisibility(View.GONE);
                 }
                try {
                    JsonObject object = jsonArray.get(5).getAsJsonObject();
                    TextView historyValue6 = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyValue6);
                    TextView historyDate6 = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyDate6);
                    defineHistoryValue(object, historyDate6, historyValue6);
                }catch (Exception ex){
                     getView().findViewById(R.id.linearlayout_transactiondetails_historyField6).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Both fields are read before any text is set, so a missing field throws before either view
     * changes, and the caller hides the whole row. The amount is in cents like the recurring
     * value: 1500 becomes 15.00.
     */
    private void defineHistoryValue(JsonObject jsonObject, TextView paidatTextView, TextView amountTextView) {
        String paidAtString = jsonObject.get("paidAt").getAsString();
        int amount = jsonObject.get("amount").getAsInt();

        DecimalFormat decimalFormat = new DecimalFormat("####0.00");
        String amountString = decimalFormat.format((double)amount/100);

        paidatTextView.setText(NordaRex_DateUtils.getDateSimpleFormated(NordaRex_DateUtils.getStringAsDate(paidAtString)));
        amountTextView.setText(amountString);
    }

}
