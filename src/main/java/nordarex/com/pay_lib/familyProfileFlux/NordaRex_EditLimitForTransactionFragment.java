package nordarex.com.pay_lib.familyProfileFlux;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.MoneyMaskWithSpace;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import rx.functions.Action0;

public class NordaRex_EditLimitForTransactionFragment extends Fragment{

    private EditText edittext_addparent_insertlimit_limit;
    private FrameLayout button_sharedetails_salvar;
    private FrameLayout button_sharedetails_cancel;
    private String cardId;
    private boolean addSharedCard;
    private String customerId;
    private Bundle bundle;
    private TextView text_addparent_chooselimit;
    private NordaRex_LoadingAnimation load;

    private DecimalFormat df = new DecimalFormat("R$ 0.00");
    private static final String ARG_ADDSHARED_CARD = "addSharedCard";
    private static final String ARG_CUSTOMER_ID = "customerId";
    private static final String ARG_CARD_ID = "cardId";

    public static NordaRex_EditLimitForTransactionFragment newInstance(boolean addSharedCard, String cardId, String customerId) {
        NordaRex_EditLimitForTransactionFragment fragment = new NordaRex_EditLimitForTransactionFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ADDSHARED_CARD, addSharedCard);
        args.putString(ARG_CARD_ID, cardId);
        args.putString(ARG_CUSTOMER_ID, customerId);
        fragment.setArguments(args);
        return fragment;
    }

    public NordaRex_EditLimitForTransactionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.bundle = getArguments();
            addSharedCard = bundle.getBoolean(ARG_ADDSHARED_CARD);
            cardId = bundle.getString(ARG_CARD_ID);
            customerId = bundle.getString(ARG_CUSTOMER_ID);
        }

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Definir limite por transação");

    }

    @Override
    public void onPause() {
        super.onPause();
        NordaRex_SystemUtils.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        int  transactionPriceLimit = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTransactionPriceLimit();

        View view = inflater.inflate(R.layout.fragment_four_all__edit_limit_for_transaction, container, false);
        load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
        /** OBJETOS DA TELA **/
        edittext_addparent_insertlimit_limit = (EditText) view.findViewById(R.id.edittext_addparent_insertlimit_limit);
        edittext_addparent_insertlimit_limit.addTextChangedListener(new MoneyMaskWithSpace(edittext_addparent_insertlimit_limit, new Locale("pt", "BR"), null));
        button_sharedetails_salvar = (FrameLayout) view.findViewById(R.id.button_sharedetails_salvar);
        button_sharedetails_cancel = (FrameLayout) view.findViewById(R.id.button_sharedetails_cancel);
        text_addparent_chooselimit = (TextView)view.findViewById(R.id.text_addparent_chooselimit);

        /*
         * Define o valor a ser exibido no campo qunado for usado a tela de visualização dos detalhes do cartão
         */
        if (transactionPriceLimit > 0) {

            // The limit is kept in cents and shown only when positive. For example, 1550 becomes
            // "R$ 15.50", with the default locale's decimal separator. Zero and -1 leave the label
            // as laid out.
            String result = String.valueOf(df.format(transactionPriceLimit/100.0));
            text_addparent_chooselimit.setText(result);
            text_addparent_chooselimit.setTextColor(getActivity().getResources().getColor(R.color.colorNormalGrey));
        }
        button_sharedetails_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*
                 * Verifica se o textField de limite esta vazio e
                 * faz a chamada para alterar o limite pelos dados do TextField
                 */
                if (!edittext_addparent_insertlimit_limit.getText().toString().isEmpty()) {
                    String text = edittext_addparent_insertlimit_limit.getText().toString();

                    // The label shows the typed text before the value is parsed or any request is
                    // sent.
                    text_addparent_chooselimit.setText(edittext_addparent_insertlimit_limit.getText().toString());
                    text = edittext_addparent_insertlimit_limit.getText().toString();

                    /*
                     * Verifica se esta usando o fragment para PORTADOR ADICIONAL ou PARA PORTADOR DETALHES
                     */
                    if (!addSharedCard) {

                        /*
                         * Inicia o loading do aplicativo iniciando a tela edit e muda o objeto vindo do mute text por valor
                         */
                        load.start();
                        updateLimit(edittext_addparent_insertlimit_limit.getText().toString());
                    } else {
                        if (!text.isEmpty()) {
                            // Dots are removed first because pt-BR uses them as thousand
                            // separators. For example, "R$ 1.234,56" becomes " 1234,56",
                            // parseAmount reads 1234.56, and the stored limit is 123456 cents.
                            String valorFormatado = text.replace(".", "").replace("R$", "");
                            // If parsing fails, the exception is ignored: nothing is stored and
                            // the screen stays open.
                            try {
                                int valor=1;

                                valor = (int) Math.round(Double.parseDouble(String.valueOf(parseAmount(valorFormatado, new Locale("pt", "BR")))) * 100);

                                NordaRex_CardDetailsAdvancedPersistence.getInstance().setTransactionPriceLimit(valor);

                                getActivity().onBackPressed();
                            } catch (Exception exception) {

                            }
                        }
                    }
                    /*
                     * Caso esteja vazio ele limpa o limite enviando o limite como ilimitado
                     */
                } else {

                    /*
                     * Verifica se esta usando o fragment para PORTADOR ADICIONAL ou PARA PORTADOR DETALHES
                     */
                    if (!addSharedCard) {
                        load.start();
                        // An empty field means no limit, which is sent as -1. updateLimit skips
                        // parsing for exactly that string.
                        updateLimit("-1");
                    } else {
                        // For a card being added, the -1 is only stored and the screen closes.
                        NordaRex_CardDetailsAdvancedPersistence.getInstance().setTransactionPriceLimit(-1);
                        getActivity().onBackPressed();
                    }
                }
            }
        });
        button_sharedetails_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        overrideFonts(getContext(), view);

        return view;
    }

    /**
     * This walks the view tree and sets the Dosis font on every TextView, which includes EditText.
     * Each call has its own try, so a failure on one view does not stop its siblings. The typeface
     * is loaded again for each view.
     */
    private void overrideFonts(final Context context, final View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Regular_4all.ttf"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This strips everything except digits, dots and commas, then parses with the locale's
     * separators. setParseBigDecimal makes parse return a BigDecimal, which the cast relies on.
     * Text with no digits throws ParseException.
     */
    public static BigDecimal parseAmount(String amount, Locale locale) throws ParseException {
        //Remove any monetary symbols and whitespace.
        amount = amount.replaceAll("[^\\d.,]", "");
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }
        return (BigDecimal) format.parse(amount);
    }

    /**
     * UPDATE PARA ALTERAR O VALOR DO LIMITE DE TRANSAÇÃO DO CARTÃO
     */
    private void updateLimit(String toString) {
        /*
         * Verifica se o valor do limite é vazio
         */
        if (!toString.isEmpty()) {
            String valorFormatado = toString.replace(".", "").replace("R$", "");
            try {
                int valor=-1;
                // -1 passes through unparsed as the no-limit value.
                if(!valorFormatado.equalsIgnoreCase("-1")){
                    valor = (int) Math.round(Double.parseDouble(String.valueOf(parseAmount(valorFormatado, new Locale("pt", "BR")))) * 100);
                }

                // This is copied to a final local so the success callback stores the same value
                // that was sent. Every other card field is resent from persistence unchanged.
                final int priceLimit = valor;
                /*
                 * Chamada do metodo para alterar o limite de transação do cartão passado por parâmetro
                 */
                NordaRex_FamilyProfileManager.getSharedInstance().updateSharedCard(cardId, customerId, NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurringBalance(), NordaRex_CardDetailsAdvancedPersistence.getInstance().getWeekDaysIntArray(), NordaRex_CardDetailsAdvancedPersistence.getInstance().getSchedules(), priceLimit, NordaRex_CardDetailsAdvancedPersistence.getInstance().getTotalTransactionLimit(), NordaRex_CardDetailsAdvancedPersistence.getInstance().getMadeTransactions(), NordaRex_CardDetailsAdvancedPersistence.getInstance().getExpirationDate(), NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurrenceDay(), new Action0() {
                    @Override
                    public void call() {

                        /*
                         * Finaliza o loading do app e retorna para a tela anterior
                         */
                        NordaRex_CardDetailsAdvancedPersistence.getInstance().setTransactionPriceLimit(priceLimit);
                        load.stop();
                        if (getActivity() == null) return;
                        Toast.makeText(getContext(), "Limite alterado com sucesso", Toast.LENGTH_SHORT).show();
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }, new Action0() {
                    @Override
                    public void call() {

                        /*
                         * Finaliza o loading do app e informa erro
                         */
                        load.stop();
                        if (getActivity() == null) return;
                        Toast.makeText(getContext(), "Ocorreu um problema ao alterar o limite.", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (ParseException e) {
                // A parse failure prints the stack trace and stops the loader the caller started,
                // and no request is sent.
                e.printStackTrace();
                load.stop();
            }
        } else {

            /*
             * Informa ao usuario que tem que informar o limite de transações para dar continuidade
             */
            Toast.makeText(getContext(), "Informe um valor para o limite mensal", Toast.LENGTH_SHORT).show();
        }
    }
}
