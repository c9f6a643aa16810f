/*
 * Lets the user set how many transactions a card may make, or clear that limit by saving an empty
 * field, which stores -1. newInstance packs a mode flag and the card and customer ids, which
 * onCreate reads back. onCreateView shows the stored count and wires the buttons. On save,
 * addSharedCard true writes the count straight into NordaRex_CardDetailsAdvancedPersistence and
 * goes back. Otherwise the loading animation starts and updateLimit resends the card's other
 * stored settings with the new count through NordaRex_FamilyProfileManager, storing the count
 * locally only on success.
 */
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
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import rx.functions.Action0;

public class NordaRex_EditLimitNumberofTransactions extends Fragment {

    private EditText edittext_addparent_insertlimit_limit;
    private FrameLayout button_sharedetails_salvar, button_sharedetails_cancel;
    private TextView text_addparent_chooselimit;
    private int numberOfTransaction;

    private boolean addSharedCard;
    String cardId, customerId;

    private NordaRex_LoadingAnimation load;

    public NordaRex_EditLimitNumberofTransactions() {
    }

    /**
     * Unlike the monthly-limit screen, the flag is stored under the key "addSharedCard", which
     * onCreate reads back.
     */
    public static NordaRex_EditLimitNumberofTransactions newInstance(boolean isEdit, String cardId, String customerId) {

        NordaRex_EditLimitNumberofTransactions fragment = new NordaRex_EditLimitNumberofTransactions();

        Bundle bundle = new Bundle();
        bundle.putBoolean("addSharedCard", isEdit);
        bundle.putString("cardId", cardId);
        bundle.putString("customerId", customerId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        NordaRex_SystemUtils.hideKeyboard(getActivity());
    }

    /**
     * Without arguments the fields keep their defaults, so addSharedCard is false and a save takes
     * the server path with null cardId and customerId.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (getArguments() != null) {
            addSharedCard = bundle.getBoolean("addSharedCard");
            cardId = bundle.getString("cardId");
            customerId = bundle.getString("customerId");
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Definir máximo de transações");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only a positive count replaces the layout's text; -1 (no limit) and 0 keep it.
        int t = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTotalTransactionLimit();

        View v = inflater.inflate(R.layout.fragment_four_all__edit_limit_numberof_transactions, container, false);
        // Attached to the decor view so the animation covers the whole window.
        load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
        edittext_addparent_insertlimit_limit = v.findViewById(R.id.edittext_addparent_insertlimit_limit);

        button_sharedetails_salvar = v.findViewById(R.id.button_sharedetails_salvar);
        button_sharedetails_cancel = v.findViewById(R.id.button_sharedetails_cancel);
        text_addparent_chooselimit = v.findViewById(R.id.text_addparent_chooselimit);

        if (t > 0) {
            String totalTransaction = String.valueOf(t);
            text_addparent_chooselimit.setText(totalTransaction);
            text_addparent_chooselimit.setTextColor(getActivity().getResources().getColor(R.color.colorNormalGrey));
        }

        button_sharedetails_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String n = edittext_addparent_insertlimit_limit.getText().toString();

                if (!n.isEmpty()) {

                    // The label shows the typed value at once, in the server mode before any reply
                    // has come back.
                    NordaRex_EditLimitNumberofTransactions.this.text_addparent_chooselimit.setText(edittext_addparent_insertlimit_limit.getText().toString());
                    // The text is parsed as a plain integer, so "12" gives 12; updateLimit parses
                    // the same text again for the request.
                    numberOfTransaction = Integer.parseInt(edittext_addparent_insertlimit_limit.getText().toString());

                    String valor = edittext_addparent_insertlimit_limit.getText().toString();

                    // A true addSharedCard skips the server and only stores the count in the
                    // persistence singleton before returning.
                    if (!addSharedCard) {
                        load.start();
                        updateLimit(edittext_addparent_insertlimit_limit.getText().toString());
                    } else {
                        if (!valor.isEmpty()) {
                            numberOfTransaction = Integer.parseInt(NordaRex_EditLimitNumberofTransactions.this.edittext_addparent_insertlimit_limit.getText().toString());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setTotalTransactionLimit(numberOfTransaction);
                            getActivity().onBackPressed();
                        }
                    }
                } else {
                    // An empty field removes the limit (-1)
                    if (!addSharedCard) {
                        load.start();
                        // "-1" is not empty, so updateLimit parses it and sends -1 as the total
                        // transaction limit.
                        updateLimit("-1");
                    } else {
                        NordaRex_CardDetailsAdvancedPersistence.getInstance().setTotalTransactionLimit(-1);
                        getActivity().onBackPressed();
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

        overrideFonts(getContext(), v);

        return v;
    }

    /**
     * Walks the view tree depth-first, recursing into every ViewGroup and giving each TextView
     * leaf the asset font; EditText and Button are TextView subclasses, so they get it too. The
     * Typeface is loaded again for each TextView. Each recursive call has its own try, so a
     * failure on one view is printed and its siblings are still processed.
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
                Typeface ProximaNova = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Regular_4all.ttf");
                ((TextView) v).setTypeface(ProximaNova);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Strips everything but digits, '.' and ',', then parses with the locale's number format set
     * to return a BigDecimal; in pt-BR "1.234,56" gives 1234.56.
     */
    public static BigDecimal parseAmount(String amount, Locale locale) throws ParseException {

        NumberFormat format = NumberFormat.getNumberInstance(locale);

        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }

        return (BigDecimal) format.parse(amount.replaceAll("[^\\d.,]", ""));
    }

    /**
     * Callers pass either the typed digits or "-1", both after starting the loading animation, so
     * every branch stops it.
     */
    private void updateLimit(String valor) {
        if (!valor.isEmpty()) {

            final int limit = Integer.parseInt(valor);


            // All other settings go back as currently stored, so only the total transaction limit
            // changes.
            NordaRex_FamilyProfileManager.getSharedInstance().updateSharedCard(
                    cardId,
                    customerId,
                    NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurringBalance(),
                    NordaRex_CardDetailsAdvancedPersistence.getInstance().getWeekDaysIntArray(),
                    NordaRex_CardDetailsAdvancedPersistence.getInstance().getSchedules(),
                    NordaRex_CardDetailsAdvancedPersistence.getInstance().getTransactionPriceLimit(),
                    limit,
                    NordaRex_CardDetailsAdvancedPersistence.getInstance().getMadeTransactions(),
                    NordaRex_CardDetailsAdvancedPersistence.getInstance().getExpirationDate(),
                    NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurrenceDay(),
                    new Action0() {
                        @Override
                        public void call() {
                            // The local count is written before the attachment check, so it
                            // updates even if the screen was left before the reply.
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setTotalTransactionLimit(limit);

                            load.stop();
                            if (getActivity() == null) return;

                            Toast.makeText(getContext(), "Limite alterado com sucesso", Toast.LENGTH_SHORT).show();

                            // Returns to the previous screen only after a successful update.
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    },
                    new Action0() {
                        @Override
                        public void call() {
                            // On failure nothing is stored and the screen stays open for another
                            // try.
                            load.stop();
                            if (getActivity() == null) return;
                            Toast.makeText(getContext(), "Ocorreu um problema ao alterar o limite.", Toast.LENGTH_SHORT).show();
                        }
                    }
            );

        } else {
            // Empty text sends nothing; this branch only stops the animation and prompts for a
            // value.
            load.stop();
            Toast.makeText(getContext(), "Informe um valor", Toast.LENGTH_SHORT).show();
        }
    }
}
