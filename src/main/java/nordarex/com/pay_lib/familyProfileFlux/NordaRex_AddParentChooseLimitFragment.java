/*
 * Shows a screen where the user types a monthly limit in Brazilian reais for a shared card, in one
 * of two modes chosen by the factory used. With newInstance, a tap parses the text into cents and
 * writes it into the shared details and into the NordaRex_CardDetailsAdvancedPersistence
 * singleton. It then hands the contact and card data to the host activity's confirmation screen.
 * With updateLimitInstance, the tap asks for confirmation in a dialog; updateLimit then sends the
 * new limit with every other setting read from that singleton and, on success, returns to the
 * family profile. onCreate unpacks the arguments into fields that the view and click handlers then
 * rely on.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_ConfigManagerActivity;
import nordarex.com.pay_lib.NordaRex_CreditCardSharedDetails;
import nordarex.com.pay_lib.MoneyMaskWithSpace;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import rx.functions.Action0;

public class NordaRex_AddParentChooseLimitFragment extends Fragment {
    /**
     * Bundle keys used by both factories and read back in onCreate; a key renamed on one side only
     * leaves its field at the Bundle default.
     */
    private static final String ARGS_SHAREDDETAIL = "args_shared_detail";
    private static final String ARGS_BRANDID = "args_brandId";
    private static final String ARGS_CONTACT_NAME = "args_contact_name";
    private static final String ARGS_PHONE_NUMBER = "args_phone_number";
    private static final String ARGS_CARD_ID = "args_card_id";
    private static final String ARGS_CARD_NUM = "args_card_num";
    private static final String ARGS_CUSTOMER_ID = "args_customer_id";
    private static final String ARGS_LIMIT_CHANGE = "args_limit_change";

    /**
     * Null in update mode, since updateLimitInstance puts no parcelable; only the add-flow click
     * handler dereferences it.
     */
    private NordaRex_CreditCardSharedDetails sharedDatails;
    /**
     * Stays 0 in update mode, where no brand is put and Bundle.getByte returns its default of 0.
     */
    private byte brandId;
    private String contactName;
    private String contactPhoneNumber;
    private String cardId;
    private String customerId;
    private String cardNumber;
    /**
     * Selects which listener onCreateView attaches to the confirm button; it is true only through
     * updateLimitInstance.
     */
    private boolean isUpdateLimit;

    private EditText limitInput;
    /**
     * Kept so onResume can apply fonts to the inflated layout.
     */
    private View view;

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard when leaving; onResume does the same on return.
        NordaRex_SystemUtils.hideKeyboard(getActivity());
    }

    /**
     * Add-flow factory: customerId is stored as null and the mode flag as false, so the click
     * handler forwards contact, card and brand data to the confirmation screen.
     */
    public static NordaRex_AddParentChooseLimitFragment newInstance(NordaRex_CreditCardSharedDetails sharedDetails,
                                                                   byte brandId,
                                                                   String contactPhoneNumber,
                                                                   String contactName,
                                                                   String cardId,
                                                                   String cardNum) {
        NordaRex_AddParentChooseLimitFragment fragment = new NordaRex_AddParentChooseLimitFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_SHAREDDETAIL, sharedDetails);
        args.putString(ARGS_CONTACT_NAME, contactName);
        args.putString(ARGS_PHONE_NUMBER, contactPhoneNumber);
        args.putString(ARGS_CARD_ID, cardId);
        args.putString(ARGS_CARD_NUM, cardNum);
        args.putBoolean(ARGS_LIMIT_CHANGE, false);
        args.putString(ARGS_CUSTOMER_ID, null);
        args.putByte(ARGS_BRANDID, brandId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Edit-flow factory: only card id, customer id and the mode flag carry values; shared details
     * and brand id are never put, so onCreate leaves them null and 0.
     */
    public static NordaRex_AddParentChooseLimitFragment updateLimitInstance(String customerId, String cardId) {
        NordaRex_AddParentChooseLimitFragment fragment = new NordaRex_AddParentChooseLimitFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_CARD_ID, cardId);
        args.putString(ARGS_CUSTOMER_ID, customerId);
        args.putBoolean(ARGS_LIMIT_CHANGE, true);

        // Passing nulls
        args.putString(ARGS_CONTACT_NAME, null);
        args.putString(ARGS_PHONE_NUMBER, null);
        args.putString(ARGS_CARD_NUM, null);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its Java default, which leaves isUpdateLimit false
        // and selects the add flow.
        if (getArguments() != null) {
            sharedDatails = getArguments().getParcelable(ARGS_SHAREDDETAIL);
            contactName = getArguments().getString(ARGS_CONTACT_NAME);
            contactPhoneNumber = getArguments().getString(ARGS_PHONE_NUMBER);
            cardId = getArguments().getString(ARGS_CARD_ID);
            cardNumber = getArguments().getString(ARGS_CARD_NUM);
            customerId = getArguments().getString(ARGS_CUSTOMER_ID);
            isUpdateLimit = getArguments().getBoolean(ARGS_LIMIT_CHANGE);
            brandId = getArguments().getByte(ARGS_BRANDID);
        }
    }

    /**
     * Parses a money string into an exact BigDecimal. It keeps only digits, '.' and ',' and parses
     * the rest with the locale's number format; asking DecimalFormat for BigDecimal keeps decimal
     * digits exact. With pt-BR, ',' is the decimal separator and '.' groups thousands, so "R$
     * 12,50" becomes "12,50" and parses to 12.50. Parsing stops at the first character that does
     * not fit. Text left empty by the filter throws ParseException, which both callers catch and
     * only log.
     */
    public static BigDecimal parseAmount(String amount, Locale locale) throws ParseException {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }
        return (BigDecimal) format.parse(amount.replaceAll("[^\\d.,]",""));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.nordarex_fragment_add_parent_choose_limit, container, false);

        limitInput = (EditText) view.findViewById(R.id.edittext_addparent_insertlimit_limit);
        // The mask formats the text as it is typed using pt-BR, the same locale parseAmount is
        // later given.
        limitInput.addTextChangedListener(new MoneyMaskWithSpace(limitInput, new Locale("pt", "BR"), null));

        // Both branches attach to the same button; the flag from the arguments decides which
        // listener is set.
        if (isUpdateLimit) {
            TextView btText = (TextView) view.findViewById(R.id.text_button_showconfirmation);
            btText.setText("Salvar");

            view.findViewById(R.id.button_addparent_showconfirmation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Captured once, so the amount shown in the dialog is exactly the string later
                    // passed to updateLimit.
                    final String str_limit = limitInput.getText().toString();
                    String msg = String.format("Confirmar a alteração do limite para %s", str_limit);

                    new AlertDialog.Builder(getContext())
                                .setTitle(R.string.networkOperationErrorTitle)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The dialog closes first and then the request starts;
                                        // updateLimit reports the outcome by toast.
                                        updateLimit(str_limit);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(R.drawable.nordarex_logo_4all)
                                .show();
                }
            });
        }
        else {
            view.findViewById(R.id.button_addparent_showconfirmation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String limitStr = limitInput.getText().toString();
                    // Removes thousands separators and the currency symbol; spaces left behind are
                    // removed later by the filter in parseAmount.
                    limitStr = limitStr.replace(".","");
                    limitStr = limitStr.replace("R$","");

                    // An empty field gets the toast; any other text goes on to parsing, where text
                    // without digits makes parseAmount throw.
                    if (!limitStr.isEmpty()) {
                        try {
                            // Converts reais to whole cents: "1.234,56" becomes "1234,56", parses
                            // to 1234.56, and times 100 gives 123456.0, which rounds to 123456.
                            // Rounding absorbs binary error such as 0.29 * 100 =
                            // 28.999999999999996, which a plain cast would turn into 28.
                            int limit = (int) Math.round(Double.parseDouble(String.valueOf(parseAmount(limitStr, new Locale("pt", "BR"))))*100);

                            sharedDatails.setRecurringBalance(limit);
                            // The confirmation screen reads the limit it displays and sends back
                            // from this singleton, not from the argument passed below, so this
                            // write is what takes effect.
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setRecurringBalance(limit);
                            // Resets the per-transaction limit so a value left in the singleton
                            // from an earlier share is not sent with this one; the call below then
                            // passes the limit and a recurrence day of 0.
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setTransactionPriceLimit(0);

                            ((NordaRex_ConfigManagerActivity)getActivity()).
                                    showConfirmationFragment(sharedDatails,
                                            brandId,
                                            contactPhoneNumber,
                                            contactName,
                                            cardId,
                                            cardNumber,
                                            limit, 0);

                        } catch (ParseException e) {
                            // A parse failure is only logged; no message is shown and the screen
                            // stays as it is.
                            e.printStackTrace();
                        }
                    }
                    else {
                        Toast.makeText(getContext(), "Informe um valor para o limite mensal", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }


        return view;
    }

    /**
     * Sends the new limit for an existing shared card. Every other setting comes from
     * NordaRex_CardDetailsAdvancedPersistence. Only '.' is removed here; parseAmount drops "R$" and
     * spaces.
     */
    private void updateLimit(String str_limit) {
        String limitStr = str_limit;

        // An empty string gets the same toast as the add flow.
        if (!limitStr.isEmpty()) {
            limitStr = limitStr.replace(".","");

            try {
                // Same cents conversion as the add flow, so "50,00" becomes 5000.
                final int limit = (int) Math.round(Double.parseDouble(String.valueOf(parseAmount(limitStr, new Locale("pt", "BR"))))*100);
                // Schedules, week days, transaction limits, expiry and recurrence day are all read
                // from the singleton, so it must already hold this share's values; only the limit
                // comes from the field. The first action reports success and the second reports a
                // problem.
                NordaRex_FamilyProfileManager.getSharedInstance().
                        updateSharedCard(cardId,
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
                                // The other edits of the share resend the stored limit, so it is
                                // kept even when the screen was left before this reply.
                                NordaRex_CardDetailsAdvancedPersistence.getInstance().setRecurringBalance(limit);
                                // The reply can arrive after the fragment is detached; without an
                                // activity, the toast and navigation are skipped.
                                if (getActivity() == null) return;
                                Toast.makeText(getContext(), "Limite alterado com sucesso", Toast.LENGTH_SHORT).show();
                                // Pops back through the entry named "familyProfile", inclusive,
                                // and then asks the activity to show the family profile again.
                                getActivity().getSupportFragmentManager().popBackStack("familyProfile", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                ((NordaRex_ConfigManagerActivity)getActivity()).showFamilyProfile(false);
                            }
                        }, new Action0() {
                            @Override
                            public void call() {
                                // Only a toast while still attached; the field keeps the typed
                                // text, so the user can try again.
                                if (getActivity() == null) return;
                                Toast.makeText(getContext(), "Ocorreu um problema ao alterar o limite.", Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else {
            Toast.makeText(getContext(), "Informe um valor para o limite mensal", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast fails or getSupportActionBar returns null when the host has no support action
        // bar; the exception is only logged, and the keyboard and font steps below still run.
        try {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Limite");
            ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        NordaRex_SystemUtils.hideKeyboard(getActivity());
        // Applies fonts to the view saved in onCreateView, which already exists when onResume
        // runs.
        NordaRex_SystemUtils.overrideFonts(getContext(), view);


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


}
