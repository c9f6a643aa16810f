/*
 * Builds the detail screen for one prepaid-account statement entry, filling a generic layout of
 * title/answer rows according to the entry's type string. The statement arrives as a Parcelable
 * through newInstance, is read back in onCreate, and is then used by onCreateView, which sets
 * labels and values, hides rows that do not apply and shows extra rows only for some types. Money
 * values are integers in cents, divided by 100 and formatted as Brazilian reais. Outgoing peer
 * transfers look up their fee through getFeeAmount in the fee table held by the host activity, and
 * onViewCreated applies the app fonts once the view exists.
 */
package nordarex.com.pay_lib.prepaidAccount.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_PrepaidAccountActivity;
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_CardCashInFees;
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_Statement;
import nordarex.com.pay_lib.utils.NordaRex_DateUtils;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
*
* Shows the details of one statement entry of the prepaid account.
* Use the {@link Nordarex_fragment_details_intern#newInstance} factory method to
* create an instance of this fragment.
*
*/

public class Nordarex_fragment_details_intern extends Fragment {
    /**
     * Bundle key under which newInstance stores the statement and onCreate reads it back; both
     * must use this same key.
     */
    private static final String ARG_STATEMENT = "param1";
    /**
     * These are final fields initialised with literals, so Java treats them as constants and the
     * switch in onCreateView may use them as case labels; an entry whose type matches none of them
     * leaves the layout unchanged.
     */
    private final String WITHDRAWAL = "withdrawal";
    private final String DEPOSIT = "deposit";
    private final String P2PTRANSFER = "p2pTransfer";
    private final String PAYMENT = "payment";
    private final String CASHIN = "paymentCashIn";
    private final String CASHBACK = "cashback";
    private NordaRex_Statement statement;
    /**
     * Formats the boleto due date as day/month/year, for example 05/03/2024, after
     * NordaRex_DateUtils has parsed the stored string.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    public Nordarex_fragment_details_intern() {
    }

    /**
     * Puts the statement in the argument bundle rather than a field, so the framework can restore
     * it when it recreates the fragment through the empty constructor.
     */
    public static Nordarex_fragment_details_intern newInstance(NordaRex_Statement param1) {
        Nordarex_fragment_details_intern fragment = new Nordarex_fragment_details_intern();
        Bundle args = new Bundle();
        args.putParcelable(ARG_STATEMENT, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The statement is only set when arguments exist; onCreateView reads it without a check,
        // so the fragment has to be created through newInstance.
        if (getArguments() != null) {
            statement = getArguments().getParcelable(ARG_STATEMENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.nordarex_fragment_details_generic, container, false);
        // One Brazilian-real formatter is shared by every amount on this screen; each result has a
        // space inserted after the R$ symbol.
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale( "pt", "BR" ));
        // Makes the third answer bold in every case except a family-profile payment, which instead
        // bolds only its own first words through a span further down.
        if(!statement.getType().equals("payment") || statement.getPayment().getFamilyProfileInfo() == null)
            ((TextView) view.findViewById(R.id.answer3)).setTypeface(((TextView) view.findViewById(R.id.answer3)).getTypeface(), Typeface.BOLD);

        switch (statement.getType()){
            // Shows the total taken from the account as amount plus fee, both in cents, and
            // removes any minus sign; for example 5000 and 250 give 52.50, shown as R$ 52,50.
            case WITHDRAWAL:
                ((TextView) view.findViewById(R.id.title1)).setText("Valor descontado na conta");
                ((TextView) view.findViewById(R.id.answer1)).setText(currencyFormat.format(Double.parseDouble(String.valueOf(statement.getWithdrawal().getAmount())) / 100 + Double.parseDouble(String.valueOf(statement.getWithdrawal().getFeeAmount())) / 100).replace("R$", "R$ ").replace("-", ""));

                ((TextView) view.findViewById(R.id.title2)).setText("Tarifa");
                ((TextView) view.findViewById(R.id.answer2)).setText(currencyFormat.format(Double.parseDouble(String.valueOf(statement.getWithdrawal().getFeeAmount())) / 100).replace("R$", "R$ ").replace("-", ""));

                // A withdrawal has only two rows, so the third row and its divider are hidden.
                view.findViewById(R.id.title3).setVisibility(View.GONE);
                view.findViewById(R.id.answer3).setVisibility(View.GONE);
                view.findViewById(R.id.divider3).setVisibility(View.GONE);
                break;
            case DEPOSIT:
                ((TextView) view.findViewById(R.id.title1)).setText("Valor de depósito");
                ((TextView) view.findViewById(R.id.answer1)).setText(currencyFormat.format(Double.parseDouble(String.valueOf(statement.getDeposit().getAmount())) / 100).replace("R$", "R$ ").replace("-", ""));

                ((TextView) view.findViewById(R.id.title2)).setText("Taxa");
                ((TextView) view.findViewById(R.id.answer2)).setText(currencyFormat.format(Double.parseDouble(String.valueOf(statement.getDeposit().getFeeAmount())) / 100).replace("R$", "R$ "));

                ((TextView) view.findViewById(R.id.title3)).setText("Autenticação");
                ((TextView) view.findViewById(R.id.answer3)).setText(statement.getDeposit().getDepositId());
                break;
            case P2PTRANSFER:
                // A positive amount is treated as money received, labelled De with the peer's
                // name; zero or negative is treated as money sent, labelled Para.
                if(statement.getP2pTransfer().getAmount() > 0){
                    ((TextView) view.findViewById(R.id.title1)).setText("De");
                    ((TextView) view.findViewById(R.id.answer1)).setText(statement.getP2pTransfer().getPeerName());
                }else{
                    ((TextView) view.findViewById(R.id.title1)).setText("Para");
                    ((TextView) view.findViewById(R.id.answer1)).setText(statement.getP2pTransfer().getPeerName());
                }

                ((TextView) view.findViewById(R.id.title2)).setText("Valor da transferência");
                ((TextView) view.findViewById(R.id.answer2)).setText(currencyFormat.format(Double.parseDouble(String.valueOf(Math.abs(statement.getP2pTransfer().getAmount()))) / 100).replace("R$", "R$ "));

                // The fee row appears only for an outgoing transfer that has a payment id, and the
                // fee is looked up from the amount's size.
                if(statement.getP2pTransfer().getPaymentId() != null && statement.getP2pTransfer().getAmount() < 0 ){
                    ((TextView) view.findViewById(R.id.title3)).setText("Taxa");
                    ((TextView) view.findViewById(R.id.answer3)).setText(getFeeAmount(statement.getP2pTransfer().getAmount()));
                }else {
                    view.findViewById(R.id.title3).setVisibility(View.GONE);
                    view.findViewById(R.id.answer3).setVisibility(View.GONE);
                    view.findViewById(R.id.divider3).setVisibility(View.GONE);
                }

                // Rows 4 and 5 are made visible explicitly, so every other case leaves them as the
                // layout defines them.
                view.findViewById(R.id.title4).setVisibility(View.VISIBLE);
                view.findViewById(R.id.answer4).setVisibility(View.VISIBLE);
                view.findViewById(R.id.divider4).setVisibility(View.VISIBLE);

                ((TextView) view.findViewById(R.id.title4)).setText("Autenticação");
                ((TextView) view.findViewById(R.id.answer4)).setText(statement.getP2pTransfer().getP2pTransferId());

                // Only outgoing transfers show how they were paid: a payment id means credit card,
                // otherwise account balance.
                if(statement.getP2pTransfer().getAmount() < 0){
                    view.findViewById(R.id.title5).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.answer5).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.divider5).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.title5)).setText("Forma de pagamento");
                    String paymentMode = "";
                    if(statement.getP2pTransfer().getPaymentId() != null)
                        paymentMode = "Cartão de crédito";
                    else
                        paymentMode = "Saldo da conta";

                    ((TextView) view.findViewById(R.id.answer5)).setText(paymentMode);

                }
                break;
            case PAYMENT:
                ((TextView) view.findViewById(R.id.title1)).setText("Endereço");
                // Each address part starts empty and gets its separator only when present, so
                // missing parts drop out; street, city and state give "street - city/state".
                String street = "";
                String city = "";
                String state = "";
                if(statement.getPayment().getMerchantInfo().getStreetAddress() != null)
                    street = statement.getPayment().getMerchantInfo().getStreetAddress() + " - ";
                if(statement.getPayment().getMerchantInfo().getCity() != null)
                    city = statement.getPayment().getMerchantInfo().getCity() + "/";
                if(statement.getPayment().getMerchantInfo().getState() != null)
                    state = statement.getPayment().getMerchantInfo().getState();
                // The whole address row depends on the street alone, so a payment with a city but
                // no street shows no address.
                if(statement.getPayment().getMerchantInfo().getStreetAddress() != null)
                    ((TextView) view.findViewById(R.id.answer1)).setText(street + city + state);
                else{
                    view.findViewById(R.id.title1).setVisibility(View.GONE);
                    view.findViewById(R.id.answer1).setVisibility(View.GONE);
                    view.findViewById(R.id.divider1).setVisibility(View.GONE);
                }

                ((TextView) view.findViewById(R.id.title2)).setText("Código da compra");
                ((TextView) view.findViewById(R.id.answer2)).setText(statement.getPayment().getPaymentId());


                // Maps the numeric payment mode to a label; any code outside 1 to 5 leaves the
                // label empty.
                String paymentMode = "";
                switch (statement.getPayment().getPaymentMode()){
                    case 1: paymentMode = "Cartão de Crédito" ;
                        break;
                    case 2: paymentMode = "Cartão de Débito" ;
                        break;
                    case 3: paymentMode = "Boleto" ;
                        break;
                    case 4: paymentMode = "Débito automático" ;
                        break;
                    // Mode 5 names the wallet with the friendly balance name from the
                    // NordaRex_Lib4all singleton.
                    case 5: paymentMode = "Via saldo da Carteira " + NordaRex_Lib4all.getInstance().getBalanceTypeFriendlyName() ;
                        break;
                }
                ((TextView) view.findViewById(R.id.title3)).setText("Forma de pagamento");
                // With family-profile info the third answer names the dependent, and the plain
                // payment mode label is not shown.
                if(statement.getPayment().getFamilyProfileInfo() != null){

                    Spannable wordtoSpan = new SpannableStringBuilder("Perfil família - cartão compartilhado com " + statement.getPayment().getFamilyProfileInfo().getDependentName());
                    // Characters 0 to 14 cover exactly "Perfil família", so only that prefix
                    // becomes bold and the dependent's name stays regular.
                    wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((TextView) view.findViewById(R.id.answer3)).setText(wordtoSpan);
                }else
                    ((TextView) view.findViewById(R.id.answer3)).setText(paymentMode);

                break;
            case CASHIN:
                // Only payment modes 1 and 3 fill the rows; any other mode leaves the layout's
                // default text in place.
                switch (statement.getPaymentCashIn().getPayment().getPaymentMode()){
                    // The credited value is the payment amount minus the cash-in fee; for example
                    // 10000 and 300 cents give R$ 97,00.
                    case 1:
                        ((TextView) view.findViewById(R.id.title1)).setText("Valor do crédito");
                        ((TextView) view.findViewById(R.id.answer1)).setText(currencyFormat.format(Double.parseDouble(String.valueOf(statement.getPaymentCashIn().getPayment().getAmount() - statement.getPaymentCashIn().getFeeAmount())) / 100).replace("R$", "R$ ").replace("-", ""));
                        ((TextView) view.findViewById(R.id.title2)).setText("Tarifa");
                        ((TextView) view.findViewById(R.id.answer2)).setText(currencyFormat.format(Double.parseDouble(String.valueOf(statement.getPaymentCashIn().getFeeAmount())) / 100).replace("R$", "R$ "));
                        // Mode 1 shows only the credit and fee rows.
                        view.findViewById(R.id.title3).setVisibility(View.GONE);
                        view.findViewById(R.id.answer3).setVisibility(View.GONE);
                        view.findViewById(R.id.divider3).setVisibility(View.GONE);
                        break;
                    case 3:
                        ((TextView) view.findViewById(R.id.title1)).setText("Valor do crédito");
                        ((TextView) view.findViewById(R.id.answer1)).setText(currencyFormat.format(Double.parseDouble(String.valueOf(statement.getPaymentCashIn().getPayment().getAmount() - statement.getPaymentCashIn().getFeeAmount())) / 100).replace("R$", "R$ ").replace("-", ""));
                        ((TextView) view.findViewById(R.id.title2)).setText("Tarifa");
                        ((TextView) view.findViewById(R.id.answer2)).setText(currencyFormat.format(Double.parseDouble(String.valueOf(statement.getPaymentCashIn().getFeeAmount())) / 100).replace("R$", "R$ "));
                        // Status 0 adds the boleto due date and barcode line; any other status
                        // hides the third row.
                        if(statement.getPaymentCashIn().getStatus() == 0){
                            ((TextView) view.findViewById(R.id.title3)).setText("Validade do boleto");
                            // The title is set before this check, so a missing due date leaves the
                            // answer with whatever text the layout holds.
                            if(statement.getPaymentCashIn().getPayment().getPaymentSlipData().getDue_date() != null)
                                ((TextView) view.findViewById(R.id.answer3)).setText(dateFormat.format(NordaRex_DateUtils.getStringAsDate(statement.getPaymentCashIn().getPayment().getPaymentSlipData().getDue_date())));

                            ((TextView) view.findViewById(R.id.title4)).setText("Código de barras");
                            // Row 4 is shown even when the typeable line is null, in which case
                            // its answer keeps the layout text.
                            view.findViewById(R.id.title4).setVisibility(View.VISIBLE);
                            if(statement.getPaymentCashIn().getPayment().getPaymentSlipData().getTypeable_line() != null)
                                ((TextView) view.findViewById(R.id.answer4)).setText(statement.getPaymentCashIn().getPayment().getPaymentSlipData().getTypeable_line());
                            view.findViewById(R.id.answer4).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.divider4).setVisibility(View.VISIBLE);

                        }else{
                            view.findViewById(R.id.title3).setVisibility(View.GONE);
                            view.findViewById(R.id.answer3).setVisibility(View.GONE);
                            view.findViewById(R.id.divider3).setVisibility(View.GONE);
                        }
                        break;

                }
                break;
        }



        return view;
    }

    /**
     * Works on the absolute value so that the negative amount of an outgoing transfer can be
     * compared with the tier bounds.
     */
    private String getFeeAmount(int amount){
        amount = Math.abs(amount);
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
        // -1 marks "no matching tier" and is checked below, so a real fee of -1 cents would be
        // indistinguishable from no match.
        int fee = -1;

        // This assumes the host activity is NordaRex_PrepaidAccountActivity. Any other host throws
        // ClassCastException.
        ArrayList<NordaRex_CardCashInFees> cashInFees = ((NordaRex_PrepaidAccountActivity)getActivity()).getCardCashInFees();
        // With no fee table the loop is skipped, fee stays -1 and an empty string is returned.
        if(cashInFees != null )
            for (NordaRex_CardCashInFees cashInFee : cashInFees) {
                // Tiers exclude their minimum and include their maximum; if several tiers match,
                // the last one in the list wins. For example 1500 with a tier of 1000 to 2000 and
                // fee 299 returns R$ 2,99.
                if(amount > cashInFee.getMin() && amount <= cashInFee.getMax()) {
                    fee = cashInFee.getFee();
                }
            }

        // An empty string leaves the fee answer blank instead of showing a made-up amount.
        if(fee == -1)
            return "";

        return currencyFormat.format(Double.parseDouble(String.valueOf(fee)) / 100).replace("R$", "R$ ");
    }

    /**
     * Runs after onCreateView has returned the filled view, so the font override reaches every
     * row, including those whose visibility was just changed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NordaRex_SystemUtils.overrideFonts(getActivity(), view);
    }
}
