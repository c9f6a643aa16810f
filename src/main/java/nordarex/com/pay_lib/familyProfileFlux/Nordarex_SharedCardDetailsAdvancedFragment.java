/*
 * Renders a shared card's limit settings from a draft singleton and sends changes onward. onCreate
 * reads the card and flags from the arguments, and onCreateView then finds the views, swaps in a
 * pt-BR currency format and fills the labels. onResume fills them again from
 * NordaRex_CardDetailsAdvancedPersistence each time the fragment returns, so values written to
 * that singleton elsewhere show up here. The save row either writes the parsed values back to the
 * singleton and goes back, or sends an addSharedCard request. The card row opens a picker and then
 * either records the new card id in the draft or asks the server to switch the shared card through
 * updateCard.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_ConfigManagerActivity;
import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_CreditCardManager;
import nordarex.com.pay_lib.NordaRex_CreditCardPersistence;
import nordarex.com.pay_lib.NordaRex_CreditCardSharedDetails;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_PickCardCallback;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;
import nordarex.com.pay_lib.utils.Schedules;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONException;

import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * Screen with the advanced limits of a shared card: monthly limit, per-transaction limit, number
 * of transactions, reset day, week days, periods and expiry. Values come from the draft in
 * NordaRex_CardDetailsAdvancedPersistence, and each row opens its editor in the host activity.
 */
public class Nordarex_SharedCardDetailsAdvancedFragment extends Fragment implements View.OnClickListener {

    /**
     * Limit period strings
     **/
    private static final String MORNING_STRING = "6:01:00";
    /**
     * DAWN_STRING and ALLDAY_STRING hold the same start value, so an all-day schedule and a dawn
     * schedule differ only by their end time. getDataAPI compares against these same literal
     * values and tests the all-day start and end pair before the dawn start for that reason.
     */
    private static final String AFTERNOON_STRING = "12:01:00";
    private static final String NIGHT_STRING = "18:01:00";
    private static final String DAWN_STRING = "00:00:00";
    private static final String ALLDAY_STRING = "00:00:00";
    private static final String ALLDAYEND_STRING = "23:59:59";

    /**
     * Argument keys read in onCreate. newInstanceUpdate sets only four of the six keys, so the
     * phone and card id fields come back null for fragments built that way.
     */
    private static final String ARG_BOOLEAN_ISADDSHAREDCARD = "arg_boolean_addsharedcard";
    private static final String ARG_PARCELABLE_CARD = "arg_parcelable_card";
    private static final String ARG_STRING_PHONE = "arg_string_phone";
    private static final String ARG_STRING_CARDID = "arg_boolean_cardid";
    private static final String ARG_STRING_LASTDIGIT = "arg_string_last_digit";
    private static final String ARG_BYTE_BRANDID = "arg_byte_brandid";
    private static NordaRex_SharedCardDetailsFragment fragment;

    /**
     * When true, the save row is shown, saving writes the edited values back to the draft and goes
     * back, and a picked card is stored in the draft. When false, the save row is hidden and a
     * picked card is switched on the server through updateCard.
     */
    private boolean addSharedCard;
    private LinearLayout linear_limit_month;
    private TextView text_limit_month;

    private LinearLayout linear_limit_for_transaction;
    private TextView text_for_transaction;

    private LinearLayout linear_max_transactions;
    private TextView text_max_transaction;

    private LinearLayout linear_recurrence_day;
    private TextView text_day_reestablish;

    private LinearLayout linear_edit_card;
    private LinearLayout layout_dayofweek;
    private TextView text_dayofweek;

    private LinearLayout layout_hour;
    private TextView text_hour;

    private ImageView imageView;

    private TextView text_shared_card;
    private TextView text_ask_to_buy;
    private TextView text_link_off;
    private TextView text_blocked;
    private TextView text_only_permission;
    private View view;
    private LinearLayout layout_save;
    private LinearLayout layout_link_off;
    private String testeArg;
    private RadioButton radioButtonSeg;


    private DatePickerDialog fromDatePickerDialog;
    /**
     * Read from the arguments and dereferenced in onCreateView and onClick without a null check,
     * so both factories must be given a non-null card. Its card id and customer id are handed to
     * every editor the rows open.
     */
    private NordaRex_CreditCardSharedDetails sharedCard;
    private String selectedContactName;
    private String lastDigit;
    private String selectedPhoneNumber;
    private byte brandId;
    private String selectedCardId;
    private String selectedCardNumber;
    private boolean isCreditCardSelected;
    /**
     * Created in onCreateView over the activity's decor view. Every request path calls start()
     * before the request and stop() in each of its callbacks, so it must exist before any click
     * arrives.
     */
    private NordaRex_LoadingAnimation load;
    /**
     * Set by onClick from whether the tapped row's label still shows the "Definir" placeholder.
     */
    private boolean isEdit;
    private String phoneNumber;
    private String cardId;
    private boolean isFragmentAdvanced;
    /**
     * Card id returned by the card picker's detail lookup. It is compared with sharedCard's id and
     * then stored in the draft or sent to updateCard.
     */
    private String newCardId;
    /**
     * Set in onCreateView from sharedCard.isProvider(), together with alertMessage.
     */
    private String alertTitle;
    private String alertMessage;
    private TextInputEditText phoneInput;

    /**
     * Replaced in onCreateView by the pt-BR currency instance, so the "R$ 0.00" pattern is only
     * the value before the view exists. Amounts are kept in cents and divided by 100 before
     * formatting.
     */
    private DecimalFormat df = new DecimalFormat("R$ 0.00");


    public Nordarex_SharedCardDetailsAdvancedFragment() {
    }

    /**
     * Builds the fragment with all six arguments, including the phone number and card id that the
     * save request reads.
     */
    public static Nordarex_SharedCardDetailsAdvancedFragment newInstance(boolean addShared, NordaRex_CreditCardSharedDetails sharedCard, String cardNumber, byte brandId, String phoneNumber, String cardId) {
        Nordarex_SharedCardDetailsAdvancedFragment fragment = new Nordarex_SharedCardDetailsAdvancedFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_BOOLEAN_ISADDSHAREDCARD, addShared);
        args.putParcelable(ARG_PARCELABLE_CARD, sharedCard);
        args.putString(ARG_STRING_LASTDIGIT, cardNumber);
        args.putByte(ARG_BYTE_BRANDID, brandId);
        args.putString(ARG_STRING_PHONE, phoneNumber);
        args.putString(ARG_STRING_CARDID, cardId);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Same as newInstance, but leaves out the phone and card id keys.
     */
    public static Nordarex_SharedCardDetailsAdvancedFragment newInstanceUpdate(boolean addShared, NordaRex_CreditCardSharedDetails sharedCard, String cardNumber, byte brandId) {
        Nordarex_SharedCardDetailsAdvancedFragment fragment = new Nordarex_SharedCardDetailsAdvancedFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_BOOLEAN_ISADDSHAREDCARD, addShared);
        args.putParcelable(ARG_PARCELABLE_CARD, sharedCard);
        args.putString(ARG_STRING_LASTDIGIT, cardNumber);
        args.putByte(ARG_BYTE_BRANDID, brandId);
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies the arguments into fields before onCreateView runs, because initComponents reads
        // addSharedCard and onCreateView reads sharedCard.
        if (getArguments() != null) {
            addSharedCard = getArguments().getBoolean(ARG_BOOLEAN_ISADDSHAREDCARD);
            sharedCard = getArguments().getParcelable(ARG_PARCELABLE_CARD);
            lastDigit = getArguments().getString(ARG_STRING_LASTDIGIT);
            brandId = getArguments().getByte(ARG_BYTE_BRANDID);
            phoneNumber = getArguments().getString(ARG_STRING_PHONE);
            cardId = getArguments().getString(ARG_STRING_CARDID);
        }

    }

    /**
     * Handles the addSharedCard request. A value stops the animation, shows a success toast and
     * pops the back stack four times, returning past the screens that led here. An error stops the
     * animation and shows the throwable's message.
     */
    private Subscriber requestSubscriber() {
        return new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                load.stop();
                NordaRex_SystemUtils.showThrowableMessage(e, getContext());
            }

            @Override
            public void onNext(Object o) {
                // stop() runs both before and after the toast. The four pops run on the host
                // activity's support fragment manager.
                load.stop();
                Toast.makeText(getContext(), "Cartão compartilhado com sucesso", Toast.LENGTH_SHORT).show();
                load.stop();
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();

            }
        };
    }

    public interface OnFinishedAddingParent {
        void onAddParentSuccess();
        void onAddParentCanceled();
    }

    /**
     * Sends the share request through NordaRex_FamilyProfileManager. Its success and failure
     * callbacks stop the animation, so the caller must have started it (onClick does).
     */
    public void addShareCard(String phoneNumber, int[] weekDays, ArrayList<Schedules> schedules, int transactionPriceLimit, int totalTransactionLimit, String cardId, int recurringBalance, int recurrenceDay, String expirationDate, NordaRex_FamilyProfileManager.IntervalType intervalType, int interval, String newCardId) {
        // The request is sent with IntervalType.MONTHS and an interval of 1 in place of the
        // intervalType and interval arguments. The success callback repeats the subscriber's four
        // back-stack pops.
        NordaRex_FamilyProfileManager.getSharedInstance().addSharedCard(phoneNumber, weekDays, schedules, transactionPriceLimit, totalTransactionLimit, cardId, recurringBalance, recurrenceDay, expirationDate, NordaRex_FamilyProfileManager.IntervalType.MONTHS, 1, requestSubscriber(), new Action0() {
            @Override
            public void call() {
                Toast.makeText(getContext(), "Cartão compartilhado com sucesso", Toast.LENGTH_SHORT).show();
                load.stop();
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();

            }
        }, new Action0() {
            @Override
            public void call() {
                // On failure, an alert tells the user that the card may already be shared with
                // this person or that they should try again.
                load.stop();
                new AlertDialog.Builder(getActivity())
                        .setTitle("Perfil família")
                        .setMessage("Ocorreu um problema ao compartilhar seu cartão, verifique se você já compartilhou seu cartão com essa pessoa ou tente novamente")
                        .setPositiveButton(android.R.string.ok, null)
                        .setIcon(R.drawable.nordarex_logo_4all)
                        .show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any exception from the action bar or the draft lookups is printed and the remaining
        // label updates are skipped. overrideFonts below still runs.
        try {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Detalhes");
            ((AppCompatActivity)getActivity()).getSupportActionBar().show();

            // Only values above zero overwrite a label, so a value set back to zero in the draft
            // leaves the text shown before.
            int recurringBalance = NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurringBalance();
            if (recurringBalance > 0) {
                // Example: 12345 cents becomes 123.45 and is formatted with the pt-BR currency
                // symbol and a comma decimal separator. The replace then inserts an extra space
                // after "R$".
                double divideByHundred = ((double) recurringBalance / 100);
                String formatedString = df.format(divideByHundred).replace("R$", "R$ ");
                text_limit_month.setText(String.valueOf(formatedString));
                text_limit_month.setTextColor(ContextCompat.getColor(getContext(), R.color.colorNormalGrey));
            }

            int transactionPriceLimit = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTransactionPriceLimit();
            if (transactionPriceLimit > 0) {
                double divideByHundred = ((double) transactionPriceLimit / 100);
                String formatedString = df.format(divideByHundred).replace("R$", "R$ ");
                text_for_transaction.setText(String.valueOf(formatedString));
                text_for_transaction.setTextColor(ContextCompat.getColor(getContext(), R.color.colorNormalGrey));
            }

            int totalTransactionLimit = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTotalTransactionLimit();
            if (totalTransactionLimit > 0) {
                text_max_transaction.setText(String.valueOf(totalTransactionLimit));
                text_max_transaction.setTextColor(ContextCompat.getColor(getContext(), R.color.colorNormalGrey));
            }

            int recurrenceDay = NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurrenceDay();
            if (recurrenceDay > 0) {
                text_day_reestablish.setText(String.valueOf(recurrenceDay));
                text_day_reestablish.setTextColor(ContextCompat.getColor(getContext(), R.color.colorNormalGrey));
            }

            ArrayList<Integer> weekDays = NordaRex_CardDetailsAdvancedPersistence.getInstance().getWeekDays();

                // An empty or null expiry shows "Definir". Unlike getDataAPI, this path sets the
                // placeholder back and leaves the text colour as it is.
                String expirationDate = NordaRex_CardDetailsAdvancedPersistence.getInstance().getExpirationDate();

            if (expirationDate != null && !expirationDate.equals("")){
                    text_link_off.setText(String.valueOf(expirationDate));
                } else {
                    text_link_off.setText("Definir");
                }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Applies the library's fonts to the whole view tree after the labels are filled.
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view must be inflated before initComponents, which looks up every widget through it. df
        // must be replaced before getDataAPI formats amounts.
        view = inflater.inflate(R.layout.fragment_nordarex__shared_card_details_advanced, container, false);
        // Swaps df for a pt-BR currency formatter, so amounts use a comma decimal separator and a
        // period grouping separator. The save path's parsing depends on this when it reads the
        // monthly label back.
        NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
        Currency currency = Currency.getInstance(new Locale("pt","BR"));
        nf.setCurrency(currency);
        df = (DecimalFormat) nf ;
        initComponents();
        // Must be created here, before any click or request, because every callback calls
        // load.stop().
        load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());

        getDataAPI();

        String userName = "";
        try {
            userName = NordaRexPayment.getPersistedUser().getString("fullName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A provider gets a generic delete question. Otherwise the message names the card's
        // identifier as the person sharing it.
        if (sharedCard.isProvider()) {
            alertTitle = "Atenção";
            alertMessage = "Realmente deseja excluir?";
            String identifier = sharedCard.getIdentifier();
        } else {
            String identifier = sharedCard.getIdentifier();
            alertTitle = "Excluir cartão";
            alertMessage = "Você deseja mesmo excluir este cartão compartilhado por "+identifier;
        }

        return view;
    }

    /**
     * Fills the labels from the draft held in NordaRex_CardDetailsAdvancedPersistence. Fields whose
     * stored value is zero, null or empty keep their layout text, except the week-day label.
     */
    private void getDataAPI() {

        // All values come from the shared draft singleton, not from the sharedCard argument.
        int recurringBalance = NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurringBalance();
        int transactionPriceLimit = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTransactionPriceLimit();
        int totalTransactionLimit = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTotalTransactionLimit();
        int recurrenceDay = NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurrenceDay();
        ArrayList<Integer> weekDays = NordaRex_CardDetailsAdvancedPersistence.getInstance().getWeekDays();
        ArrayList<Schedules> schedules = NordaRex_CardDetailsAdvancedPersistence.getInstance().getSchedules();
        String expirationDate = NordaRex_CardDetailsAdvancedPersistence.getInstance().getExpirationDate();

        String hourText = "";
        String dayOfWeek = "";
        boolean diasDaSemana = false;
        boolean fimDeSemana = false;
        ArrayList<String> days = new ArrayList<>();

        // Builds a space-prefixed list of period names. Example: schedules starting at "6:01:00"
        // and "18:01:00" give " Manhã Noite". A schedule whose start and end match none of the
        // tests adds nothing.
        if (schedules != null) {
            for (Schedules s : schedules) {
                // The all-day test needs both start and end, and it must come before the
                // "00:00:00" dawn test, because both share that start time.
                if (s.getStart().equals("00:00:00") && s.getEnd().equals("23:59:59") ) {
                    hourText += " Dia todo";
                } else if (s.getStart().equals("6:01:00")) {
                    hourText += " Manhã";
                } else if (s.getStart().equals("12:01:00")) {
                    hourText += " Tarde";
                } else if (s.getStart().equals("18:01:00")) {
                    hourText += " Noite";
                } else if (s.getStart().equals("00:00:00") ) {
                    hourText += " Madrugada";
                }

            }
        }

        // Day numbers run 0 (Dom) to 6 (Sab). A list of exactly two days containing 6 and 0 marks
        // the weekend, and a list of seven entries marks every day.
        if (weekDays != null) {
            if (weekDays.size() == 2){
                boolean sab = false;
                boolean dom = false;
                for (Integer i : weekDays) {
                    if (i == 6) {
                        sab = true;
                    }

                    if (i == 0) {
                        dom = true;
                    }
                }

                if (sab && dom) {
                    fimDeSemana = true;
                }
            }

            if (weekDays.size() == 7) {
                diasDaSemana = true;
            }


            // Abbreviations follow the stored order, and numbers outside 0 to 6 add nothing.
            // Example: [1, 3, 5] gives "Seg", "Qua", "Sex".
            for (Integer i : weekDays) {
                if (i == 1) {
                    days.add("Seg");
                }
                if (i == 2) {
                    days.add("Ter");
                }
                if (i == 3) {
                    days.add("Qua");
                }
                if (i == 4) {
                    days.add("Qui");
                }
                if (i == 5) {
                    days.add("Sex");
                }
                if (i == 6) {
                    days.add("Sab");
                }
                if (i == 0) {
                    days.add("Dom");
                }
            }
        }


        // Same cents-to-currency conversion as onResume, but without inserting the extra space
        // after "R$".
        if (recurringBalance > 0) {
            double divideByHundred = ((double) recurringBalance / 100);
            String formatedString = df.format(divideByHundred);
            text_limit_month.setText(String.valueOf(formatedString));
            text_limit_month.setTextColor(ContextCompat.getColor(getContext(), R.color.colorNormalGrey));
        }

        if (transactionPriceLimit > 0) {
            double divideByHundred = ((double) transactionPriceLimit / 100);
            String formatedString = df.format(divideByHundred);
            text_for_transaction.setText(String.valueOf(formatedString));
            text_for_transaction.setTextColor(ContextCompat.getColor(getContext(), R.color.colorNormalGrey));
        }

        if (totalTransactionLimit > 0) {
            text_max_transaction.setText(String.valueOf(totalTransactionLimit));
            text_max_transaction.setTextColor(ContextCompat.getColor(getContext(), R.color.colorNormalGrey));
        }

        if (recurrenceDay > 0) {
            text_day_reestablish.setText(String.valueOf(recurrenceDay));
            text_day_reestablish.setTextColor(ContextCompat.getColor(getContext(), R.color.colorNormalGrey));
        }

        // Uses the card number and brand from the arguments, so a card chosen later in
        // callCardPicker is shown only until this runs again.
        Bundle args = getArguments();
        setCardTextBrand(args.getString(ARG_STRING_LASTDIGIT), args.getByte(ARG_BYTE_BRANDID));

        // The weekend label wins over the every-day label. Otherwise the abbreviations are joined
        // with a trailing space, e.g. "Seg Qua Sex ". A null or empty list leaves an empty string.
        if (fimDeSemana) {
            dayOfWeek = "Fim de semana";
        } else if (diasDaSemana) {
            dayOfWeek = "Todos os dias";
        } else {
            if (!days.isEmpty()) {
                for (String s : days) {
                    dayOfWeek += s + " ";
                }
            }
        }

        // The week-day label is always overwritten and turned grey, even with an empty string,
        // unlike the other labels.
        text_dayofweek.setText(String.valueOf(dayOfWeek));
        text_dayofweek.setTextColor(ContextCompat.getColor(getContext(), R.color.colorNormalGrey));

        // The hour and expiry labels keep their layout text when nothing was built or stored.
        if (hourText != null && !hourText.isEmpty()) {
            text_hour.setText(String.valueOf(hourText));
            text_hour.setTextColor(ContextCompat.getColor(getContext(), R.color.colorNormalGrey));
        }

        if (expirationDate != null && !expirationDate.isEmpty()) {
            text_link_off.setText(expirationDate);
            text_link_off.setTextColor(ContextCompat.getColor(getContext(), R.color.colorNormalGrey));
        }



    }


    /**
     * Shows the card number text and picks a logo for brand ids 1 to 9. Any other id leaves the
     * image that is already there.
     */
    public void setCardTextBrand(String lastDigit, byte brandId) {
        text_shared_card.setText(lastDigit);
        if (brandId == 1) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_visalogo));
        }
        if (brandId == 2) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_mastercardlogo));
        }
        if (brandId == 3) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_diners));
        }
        if (brandId == 4) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_elo));
        }
        if (brandId == 5) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_amex));
        }
        if (brandId == 6) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_discover));
        }
        if (brandId == 7) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_aura));
        }
        if (brandId == 8) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_jcb));
        }
        if (brandId == 9) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_hiper));
        }
    }

    /**
     * Binds the labels and rows from the inflated view and registers this fragment as the click
     * listener for each editable row.
     */
    private void initComponents() {
        text_limit_month = (TextView) view.findViewById(R.id.text_limit_month);
        text_for_transaction = (TextView) view.findViewById(R.id.text_for_transaction);
        text_max_transaction = (TextView) view.findViewById(R.id.text_max_transaction);
        text_day_reestablish = (TextView) view.findViewById(R.id.text_day_reestablish);
        text_dayofweek = (TextView) view.findViewById(R.id.text_dayofweek);
        text_shared_card = (TextView) view.findViewById(R.id.text_shared_card);
        text_hour = (TextView) view.findViewById(R.id.text_hour);
        text_ask_to_buy = (TextView) view.findViewById(R.id.text_ask_to_buy);
        text_link_off = (TextView) view.findViewById(R.id.text_link_off);
        text_blocked = (TextView) view.findViewById(R.id.text_blocked);
        text_only_permission = (TextView) view.findViewById(R.id.text_only_permission);
        imageView = (ImageView) view.findViewById(R.id.img_shared_card);

        linear_limit_month = (LinearLayout) view.findViewById(R.id.linear_limit_Month);
        linear_limit_month.setOnClickListener(this);

        linear_limit_for_transaction = (LinearLayout) view.findViewById(R.id.layout_for_transaction);
        linear_limit_for_transaction.setOnClickListener(this);

        linear_max_transactions = (LinearLayout) view.findViewById(R.id.layout_max_transaction);
        linear_max_transactions.setOnClickListener(this);

        linear_recurrence_day = (LinearLayout) view.findViewById(R.id.layout_day_recurrence);
        linear_recurrence_day.setOnClickListener(this);

        linear_edit_card = (LinearLayout) view.findViewById(R.id.linear_edit_card);
        linear_edit_card.setOnClickListener(this);

        layout_dayofweek = (LinearLayout) view.findViewById(R.id.layout_dayofweek);
        layout_dayofweek.setOnClickListener(this);

        layout_hour = (LinearLayout) view.findViewById(R.id.layout_hour);
        layout_hour.setOnClickListener(this);

        layout_link_off = (LinearLayout) view.findViewById(R.id.layout_link_off);
        layout_link_off.setOnClickListener(this);

        layout_save = (LinearLayout) view.findViewById(R.id.ll_sharedetails_buttons);
        // Only in add mode does the save row get a listener. Otherwise it is removed from the
        // layout, so it cannot be clicked.
        if (addSharedCard) {
            layout_save.setOnClickListener(this);
        } else {
            layout_save.setVisibility(View.GONE);
        }

        Calendar currentTime = Calendar.getInstance();
        int hour = currentTime.get(Calendar.HOUR_OF_DAY);
        int minute = currentTime.get(Calendar.MINUTE);

        Calendar newCalendar = Calendar.getInstance();
        int year = newCalendar.get(Calendar.YEAR);
        int month = newCalendar.get(Calendar.MONTH);
        int day = newCalendar.get(Calendar.DAY_OF_MONTH);

    }

    /**
     * The host activity must be a NordaRex_ConfigManagerActivity. Each row records in isEdit
     * whether its label still shows "Definir", then opens the matching editor through the host.
     */
    @Override
    public void onClick(View v) {

        // Each row passes addSharedCard and sharedCard's card and customer ids to the host, which
        // decides which editor to show.
        if (v.getId() == R.id.linear_limit_Month) {
            if (text_limit_month.getText().equals("Definir")) {
                isEdit = false;
            } else {
                isEdit = true;
            }
            ((NordaRex_ConfigManagerActivity) getActivity()).showSharedCardDetailsLimitMonthFragment(addSharedCard, sharedCard.getCardId(), sharedCard.getCustomerId());
        }

        if (v.getId() == R.id.layout_for_transaction) {
            if (text_for_transaction.getText().equals("Definir")) {
                isEdit = false;
            } else {
                isEdit = true;
            }
            ((NordaRex_ConfigManagerActivity) getActivity()).showSharedCardDetailsLimitForTransactionFragment(addSharedCard, sharedCard.getCardId(), sharedCard.getCustomerId());
        }

        if (v.getId() == R.id.layout_max_transaction) {
            if (text_max_transaction.getText().equals("Definir")) {
                isEdit = false;
            } else {
                isEdit = true;
            }
            ((NordaRex_ConfigManagerActivity) getActivity()).showSharedCardDetailsLimitOfTransactionsFragment(addSharedCard, sharedCard.getCardId(), sharedCard.getCustomerId());

        }

        if (v.getId() == R.id.layout_day_recurrence) {
            if (text_day_reestablish.getText().equals("Definir")) {
                isEdit = false;
            } else {
                isEdit = true;
            }
            ((NordaRex_ConfigManagerActivity) getActivity()).showSharedCardDetailsRecurrenceDayFragment(addSharedCard, sharedCard.getCardId(), sharedCard.getCustomerId());
        }

        if (v.getId() == R.id.linear_edit_card) {
            callCardPicker();
        }

        // Unlike the other rows, this one also passes the week days from the sharedCard argument
        // rather than from the draft.
        if (v.getId() == R.id.layout_dayofweek) {
            if (text_dayofweek.getText().equals("Definir")) {
                isEdit = false;
            } else {
                isEdit = true;
            }
            ((NordaRex_ConfigManagerActivity) getActivity()).showSharedCardDetailsDayOfWeekFragment(addSharedCard, sharedCard.getWeekDays(), sharedCard.getCardId(), sharedCard.getCustomerId());
        }

        // Here and in the expiry row, isEdit is only cleared when the label shows "Definir".
        // Otherwise it keeps the value left by an earlier click.
        if (v.getId() == R.id.layout_hour) {
            if (text_hour.getText().equals("Definir")) {
                isEdit = false;
            }
            ((NordaRex_ConfigManagerActivity) getActivity()).showSharedCardDetailsHourFragment(addSharedCard, sharedCard.getCardId(), sharedCard.getCustomerId());
        }

        if (v.getId() == R.id.layout_link_off) {
            if (text_link_off.getText().equals("Definir")) {
                isEdit = false;
            }
            ((NordaRex_ConfigManagerActivity) getActivity()).showSharedCardDetailsLinkToOff(addSharedCard, sharedCard.getCardId(), sharedCard.getCustomerId());
        }

        // Saving gathers the draft values into request form. Week days become an int array, and
        // the monthly limit is read back from its label text.
        if (v.getId() == R.id.ll_sharedetails_buttons) {
            ArrayList<Integer> weekDays = NordaRex_CardDetailsAdvancedPersistence.getInstance().getWeekDays();
            // Stays null when the draft has no week-day list.
            int[] weekDaysINT = null;
            if (weekDays != null) {
                weekDaysINT = new int[weekDays.size()];
                for (int i = 0; i < weekDaysINT.length; i++) {
                    weekDaysINT[i] = weekDays.get(i);
                }
            }

            int totalTransactionLimit = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTotalTransactionLimit();
            int transactionPriceLimit = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTransactionPriceLimit();
            int recurrenceDay = NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurrenceDay();
            ArrayList<Schedules> schedules = NordaRex_CardDetailsAdvancedPersistence.getInstance().getSchedules();
            int recurringBalance = 0;
            // Example: "R$ 1.234,56" loses its periods and "R$" to become " 1234,56". parseAmount
            // then reads it as 1234.56, which rounds to 123456 cents. The placeholder "Definir"
            // strips to an empty string, so parsing throws and the balance stays 0.
            String mLimitMonth = text_limit_month.getText().toString();
            if (!mLimitMonth.isEmpty()) {
                String getmLimitMonth = mLimitMonth.replace(".","").replace("R$","");
                try {
                    BigDecimal parsedMonth = parseAmount(getmLimitMonth, new Locale("pt", "BR"));
                    recurringBalance = (int) Math.round(100 * Double.parseDouble(String.valueOf(parsedMonth)));

                } catch (Exception e) {
                    // Any parse failure saves a monthly limit of zero rather than aborting the
                    // save.
                    recurringBalance = 0;
                }
            }


            String expirationDate = NordaRex_CardDetailsAdvancedPersistence.getInstance().getExpirationDate();
            String formatedDate = expirationDate;
            // A null from getExpirationDate() is kept as it is.
            String literalDate = expirationDate;
            // dd/MM/yyyy -> yyyy-MM-dd
            String[] arrayExpiration = literalDate != null ? literalDate.split("/") : new String[0];
            // Anything that does not split into three parts is kept as it is, so "31/12/2030"
            // gives "2030-12-31" and a date an earlier save converted, "2030-12-31", stays.
            if (arrayExpiration.length == 3) {
                formatedDate = arrayExpiration[2] + "-" + arrayExpiration[1] + "-" + arrayExpiration[0];
            }

            // In add mode, every value goes back into the draft, including the cents parsed from
            // the label and the converted date, before returning to the previous screen.
            if (addSharedCard) {
                NordaRex_CardDetailsAdvancedPersistence.getInstance().setWeekDays(weekDays);
                NordaRex_CardDetailsAdvancedPersistence.getInstance().setSchedules(schedules);
                NordaRex_CardDetailsAdvancedPersistence.getInstance().setTransactionPriceLimit(transactionPriceLimit);
                NordaRex_CardDetailsAdvancedPersistence.getInstance().setTotalTransactionLimit(totalTransactionLimit);
                NordaRex_CardDetailsAdvancedPersistence.getInstance().setRecurringBalance(recurringBalance);
                NordaRex_CardDetailsAdvancedPersistence.getInstance().setRecurrenceDay(recurrenceDay);
                NordaRex_CardDetailsAdvancedPersistence.getInstance().setExpirationDate(formatedDate);
                getActivity().onBackPressed();
            } else {
                // Otherwise the request uses sharedCard's own recurring balance and recurrence
                // day, and the expiry date as stored, without the yyyy-MM-dd conversion.
                load.start();
                addShareCard(phoneNumber, weekDaysINT, schedules, transactionPriceLimit, totalTransactionLimit, sharedCard.getCardId(), sharedCard.getRecurringBalance(), sharedCard.getRecurrenceDay(), expirationDate, NordaRex_FamilyProfileManager.IntervalType.MONTHS, 1, newCardId);
            }

        }
    }
    /**
     * Parses a localized amount into a BigDecimal, so no double rounding happens during parsing.
     * With the pt-BR locale, "1234,56" gives 1234.56 and "1.234,56" gives 1234.56 too, since the
     * period is read as grouping.
     */
    public static BigDecimal parseAmount(String amount, Locale loc) throws ParseException
    {
        NumberFormat fmt = NumberFormat.getNumberInstance(loc);
        if (fmt instanceof DecimalFormat){
            ((DecimalFormat) fmt).setParseBigDecimal( true );
        }
        // Drops everything except digits, periods and commas, such as the currency symbol and
        // spaces. An input left empty makes parse throw ParseException, which callers must handle.
        amount = amount.replaceAll("[^\\d.,]","");
        return (BigDecimal)fmt.parse(amount);
    }

    /**
     * Lets the user choose another card and loads its details. The card is rejected when it is
     * shared by someone else or, in edit mode, when it matches the current card. Otherwise the
     * change is recorded.
     */
    private void callCardPicker() {
        NordaRexPayment.pickCreditCard(getContext(), false, true, new NordaRex_PickCardCallback() {
            @Override
            public void callBack(final String cardId) {
                load.start();
                final NordaRex_CreditCardSharedDetails mSharedDetails = new NordaRex_CreditCardSharedDetails();
                NordaRex_CreditCardManager.getSharedInstance().getCardDetails(cardId, new Action1<JsonObject>() {
                    @Override
                    public void call(JsonObject result) {
                        try {
                            // Only a card that is already shared is checked, and only the first
                            // sharedDetails entry decides whether the user is its provider.
                            if (result.get("shared").getAsBoolean()) {
                                boolean provider = result.getAsJsonArray("sharedDetails").get(0).getAsJsonObject().get("provider").getAsBoolean();
                                if (!provider) {
                                    Toast.makeText(getContext(), "Não é possível compartilhar um cartão que não é seu", Toast.LENGTH_SHORT).show();
                                    isCreditCardSelected = false;
                                    load.stop();
                                    return;
                                }
                            }

                            // The card number and logo are updated from these fields before the
                            // same-card check, so they change even when that check then rejects
                            // the choice.
                            newCardId = result.get("cardId").getAsString();

                            brandId = result.get("brandId").getAsByte();
                            selectedCardNumber = result.get("lastDigits").getAsString();

                            setCardTextBrand(selectedCardNumber, brandId);
                            selectedCardId = cardId;

                            // Only in edit mode is picking the current card refused. In add mode
                            // the same id is stored again.
                            if (!addSharedCard && sharedCard.getCardId().equals(newCardId)) {
                                Toast.makeText(getContext(), "O cartão escolhido é o mesmo selecionado anteriormente", Toast.LENGTH_SHORT).show();
                                load.stop();
                                return;
                            }
                            // Flags the draft as having a changed card before the mode-specific
                            // update runs.
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setIsChangeCard(true);
                            if (!addSharedCard) {
                                updateCard(newCardId);
                            } else {
                                NordaRex_CardDetailsAdvancedPersistence.getInstance().setCardId(newCardId);
                                sharedCard.setCardId(newCardId);
                            }
                            // In edit mode updateCard sets the new id only when the server accepts
                            // it, because it reads sharedCard.getCardId() as the old id for its request.
                            isFragmentAdvanced = true;
                            load.stop();
                        } catch (Exception e) {
                            // Missing JSON members or an empty sharedDetails array end up here.
                            // The error is printed and the animation stopped, leaving the state
                            // already set above.
                            e.printStackTrace();
                            load.stop();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.v("teste", "Entrou em Call Throwable");
                        throwable.printStackTrace();
                        load.stop();
                    }
                });
            }
        });
    }

    /**
     * Asks the server to move the share from sharedCard's current id to the chosen one for the
     * same customer. Both callbacks stop the animation, because callCardPicker started it.
     */
    private void updateCard(final String cardIdSelected) {

        NordaRex_FamilyProfileManager.getSharedInstance().changeSharedCardId(sharedCard.getCardId(), cardIdSelected, sharedCard.getCustomerId(), new Action0() {
            @Override
            public void call() {
                load.stop();
                // The id changes only on success, so a failed request leaves sharedCard pointing
                // at the old card.
                sharedCard.setCardId(cardIdSelected);
                Toast.makeText(getContext(), "Cartão alterado com sucesso", Toast.LENGTH_SHORT).show();
                // Shows the card number and brand from the locally saved card with the new id,
                // rather than from the detail lookup.
                NordaRex_CreditCard savedCreditCard = NordaRex_CreditCardPersistence.getInstance().getSavedCreditCard(cardIdSelected);
                setCardTextBrand(savedCreditCard.getCreditCardNumber(), savedCreditCard.getBrandId());
            }
        }, new Action0() {
            @Override
            public void call() {
                // On failure, only a toast is shown, but the number and logo that callCardPicker
                // already displayed stay on screen.
                load.stop();
                Toast.makeText(getContext(), "Ocorreu um problema ao alterar o Cartão.", Toast.LENGTH_SHORT).show();

            }
        });
    }
}
