/*
 * Lets the user set a card's monthly spending limit, typed as a pt-BR money value and stored in
 * cents. newInstance packs a mode flag and the card and customer ids, and onCreate reads them
 * back. onCreateView then shows the stored limit and wires the buttons. On save, when
 * addSharedCard is true the cents value only goes into NordaRex_CardDetailsAdvancedPersistence
 * before going back. Otherwise updateLimit sends it through NordaRex_FamilyProfileManager with the
 * card's other stored settings, and writes it locally only when that call succeeds.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_CreditCardSharedDetails;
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

public class NordaRex_EditLimitMonthFragment extends Fragment {

    private EditText edittext_addparent_insertlimit_limit;
    private FrameLayout button_sharedetails_salvar, button_sharedetails_cancel;
    private TextView text_addparent_chooselimit;

    /**
     * The pattern's "R$ " is a literal prefix, and its decimal separator follows the device's
     * default locale, so 6499 cents shows as "R$ 64.99" where that separator is a dot.
     */
    private DecimalFormat df = new DecimalFormat("R$ 0.00");
    private int limitMonth;

    Bundle bundle;

    String cardId, customerId;

    private NordaRex_LoadingAnimation load;

    /**
     * The boolean is stored under "isEdit" and read back into addSharedCard; passing true makes
     * save store the limit locally without a server call.
     */
    public static NordaRex_EditLimitMonthFragment newInstance(boolean isEdit, String cardId, String customerId) {

        NordaRex_EditLimitMonthFragment fragment = new NordaRex_EditLimitMonthFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("isEdit", isEdit);
        bundle.putString("cardId", cardId);
        bundle.putString("customerId", customerId);
        fragment.setArguments(bundle);

        return fragment;
    }

    boolean addSharedCard;

    public NordaRex_EditLimitMonthFragment() {
        // Required empty public constructor
    }

    /**
     * Needs an AppCompatActivity with a support action bar, since the title is set through a cast.
     * Arguments are read without a null check, so the fragment has to be created through
     * newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

        bundle = getArguments();
        addSharedCard = bundle.getBoolean("isEdit");
        cardId = bundle.getString("cardId");
        customerId = bundle.getString("customerId");

        Log.v("teste", "Está editando? " + addSharedCard);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Definir limite mensal");
    }

    /**
     * Hides the soft keyboard so it does not stay open once this screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        NordaRex_SystemUtils.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Read before the views exist; zero or a negative value keeps the layout's own text in
        // text_addparent_chooselimit.
        int n = NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurringBalance();

        View v = inflater.inflate(R.layout.fragment_four_all__edit_limit_month, container, false);
        // The animation is attached to the activity's decor view, so it covers the whole window
        // rather than only this fragment.
        load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
        edittext_addparent_insertlimit_limit = v.findViewById(R.id.edittext_addparent_insertlimit_limit);
        edittext_addparent_insertlimit_limit.addTextChangedListener(new MoneyMaskWithSpace(edittext_addparent_insertlimit_limit, new Locale("pt", "BR"), null));

        button_sharedetails_salvar = v.findViewById(R.id.button_sharedetails_salvar);
        button_sharedetails_cancel = v.findViewById(R.id.button_sharedetails_cancel);
        text_addparent_chooselimit = v.findViewById(R.id.text_addparent_chooselimit);

        if (n > 0) {
            // The stored balance is in cents
            String recurringBalance = String.valueOf(df.format((((double) n) / 100)));
            text_addparent_chooselimit.setText(recurringBalance);
            text_addparent_chooselimit.setTextColor(getActivity().getResources().getColor(R.color.colorNormalGrey));
        }

        button_sharedetails_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the local-save branch uses valor; the server branch passes the raw field
                // text to updateLimit, which cleans it itself.
                String valor = edittext_addparent_insertlimit_limit.getText().toString();

                if (!addSharedCard) {
                    // The animation runs until updateLimit stops it, which it does on success, on
                    // server failure and on empty or unparsable input.
                    load.start();
                    updateLimit(edittext_addparent_insertlimit_limit.getText().toString());
                } else {
                    if (!valor.isEmpty()) {

                        // Dots are pt-BR grouping separators and must go before parsing, while the
                        // comma stays as the decimal separator. Example: "R$ 1.234,56" becomes "
                        // 1234,56", parseAmount drops the space and yields 1234.56, and 123456 is
                        // stored.
                        valor = valor.replace(".", "").replace("R$", "");

                        try {

                            BigDecimal y = parseAmount(valor, new Locale("pt", "BR"));

                            // Converts reais to whole cents, rounding off the double error left
                            // after multiplying, so 64,99 becomes 6499.
                            final int limit = (int) Math.round(Double.parseDouble(String.valueOf(y)) * 100);

                            // In this mode the limit is only stored in the persistence singleton
                            // before leaving; no request is made.
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setRecurringBalance(limit);
                            getActivity().onBackPressed();

                        } catch (Exception e) {

                        }
                    }
                }
            }
        });

        button_sharedetails_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        NordaRex_SystemUtils.overrideFonts(getContext(), v);

        return v;
    }

    /**
     * Keeps only digits, '.' and ',' and then parses with the locale's number format.
     * setParseBigDecimal makes a DecimalFormat return a BigDecimal instead of a Double, which the
     * cast below relies on. With pt-BR, "64,99" parses to 64.99.
     */
    public static BigDecimal parseAmount(String amount, Locale locale) throws ParseException {

        NumberFormat format = NumberFormat.getNumberInstance(locale);

        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }

        return (BigDecimal) format.parse(amount.replaceAll("[^\\d.,]", ""));
    }

    /**
     * Called only in the server mode, after the loading animation has started, so every branch
     * here has to stop it.
     */
    private void updateLimit(String valor) {
        if (!valor.isEmpty()) {

            valor = valor.replace(".", "").replace("R$", "");

            try {

                BigDecimal y = parseAmount(valor, new Locale("pt", "BR"));

                final int limit = (int) Math.round(Double.parseDouble(String.valueOf(y)) * 100);

                // Every setting except the recurring balance is passed back as currently stored,
                // so the request replaces only the monthly limit.
                NordaRex_FamilyProfileManager.getSharedInstance().updateSharedCard(
                        cardId,
                        customerId,
                        limit,
                        NordaRex_CardDetailsAdvancedPersistence.getInstance().getWeekDaysIntArray(),
                        NordaRex_CardDetailsAdvancedPersistence.getInstance().getSchedules(),
                        NordaRex_CardDetailsAdvancedPersistence.getInstance().getTransactionPriceLimit(),
                        NordaRex_CardDetailsAdvancedPersistence.getInstance().getTotalTransactionLimit(),
                        NordaRex_CardDetailsAdvancedPersistence.getInstance().getMadeTransactions(),
                        NordaRex_CardDetailsAdvancedPersistence.getInstance().getExpirationDate(),
                        NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurrenceDay(),
                        new Action0() {
                            @Override
                            public void call() {
                                // The local limit changes only in this success callback, so a
                                // failed request leaves the stored value as it was.
                                NordaRex_CardDetailsAdvancedPersistence.getInstance().setRecurringBalance(limit);

                                load.stop();

                                // The card in edit mode is kept in step even when the screen was
                                // left before this reply.
                                if (getActivity() != null) Toast.makeText(getContext(), "Limite alterado com sucesso", Toast.LENGTH_SHORT).show();

                                // The card in edit mode is fetched, changed and set back, so later
                                // readers of that persistence get the new recurring balance.
                                NordaRex_CreditCardSharedDetails creditCardSharedDetails = NordaRex_FamilyProfilePersistance.getInstance().getSharedCardInEditMode();
                                creditCardSharedDetails.setRecurringBalance(limit);

                                NordaRex_FamilyProfilePersistance.getInstance().setSharedCardInEditMode(creditCardSharedDetails);

                                // The back stack is popped only while the fragment is still
                                // attached; a detached fragment has no activity to pop from.
                                if (getActivity() == null) return;
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        },
                        new Action0() {
                            @Override
                            public void call() {
                                // The failure path neither stores the value nor leaves the screen,
                                // so the typed amount stays for another try.
                                load.stop();
                                if (getActivity() == null) return;
                                Toast.makeText(getContext(), "Ocorreu um problema ao alterar o limite.", Toast.LENGTH_SHORT).show();
                            }
                        }
                );
            } catch (ParseException e) {
                e.printStackTrace();
                load.stop();
                Toast.makeText(getContext(), "Informe um valor para o limite mensal", Toast.LENGTH_SHORT).show();
            }

        } else {
            // Empty text skips the request and stops the animation started by the click handler.
            load.stop();
            Toast.makeText(getContext(), "Informe um valor para o limite mensal", Toast.LENGTH_SHORT).show();
        }
    }

}
