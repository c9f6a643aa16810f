/*
 * Lets the user set or clear the expiration date of a shared card's link. The date stored in
 * NordaRex_CardDetailsAdvancedPersistence fills the field when the view is built. On save, a card
 * still being added keeps the date only in that singleton and closes the screen. For an existing
 * card, updateDate validates the text, sends it as yyyy-MM-dd to
 * NordaRex_FamilyProfileManager.updateSharedCard along with every other setting held in
 * persistence, and stores it locally only when the success callback runs. The loading overlay that
 * onClick starts is stopped in both callbacks and in each branch that sends no request.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.dalraro.masks.InputMask;

import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Serves as its own click listener for both buttons, and onClick tells them apart by view id.
 */
public class NordaRex_EditLinktoDate extends Fragment implements View.OnClickListener {

    private View view;
    private FrameLayout button_sharedetails_salvar;
    private FrameLayout button_sharedetails_cancel;
    /**
     * Label showing the stored date; only chargerData writes to it.
     */
    private TextView text_addparent_chooselimit;
    /**
     * Typed as TextView although the layout view is an EditText; initiViews casts the same id to
     * EditText to attach the mask and the focus listener.
     */
    private TextView edittext_addparent_insert_date;

    /**
     * Attached to the activity's decor view, so it covers the whole window while a request runs.
     */
    private NordaRex_LoadingAnimation load;

    /**
     * True while the card is still being set up: the date is only kept locally and no update
     * request is sent.
     */
    private boolean addSharedCard;
    /**
     * These ids name the card in updateSharedCard requests; they stay null if the fragment was
     * built without arguments.
     */
    private String cardId;
    private String customerId;


    public NordaRex_EditLinktoDate() {
    }

    /**
     * The values go through the arguments Bundle so they survive the framework recreating the
     * fragment; onCreate reads them back under the same keys.
     */
    public static NordaRex_EditLinktoDate newInstance(boolean fromMainFragmentRegister, String cardId, String customerId) {
        NordaRex_EditLinktoDate fragment = new NordaRex_EditLinktoDate();
        Bundle args = new Bundle();
        args.putBoolean("addSharedCard", fromMainFragmentRegister);
        args.putString("cardId", cardId);
        args.putString("customerId", customerId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onPause() {

        super.onPause();
        // Hides the soft keyboard that the date field may have left open.
        NordaRex_SystemUtils.hideKeyboard(getActivity());
    }

    /**
     * Precondition: the host must be an AppCompatActivity with a support action bar, because the
     * title is set through that cast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        // Without arguments, addSharedCard stays false and both ids stay null, so save takes the
        // server path with null ids.
        if (getArguments() != null) {
            addSharedCard= bundle.getBoolean("addSharedCard");
            cardId = bundle.getString("cardId");
            customerId = bundle.getString("customerId");
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Definir prazo do vínculo");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_four_all__edit_linkto_date, container, false);
        load = new NordaRex_LoadingAnimation(getContext(),(ViewGroup) getActivity().getWindow().getDecorView());
        // initiViews must run before chargerData, which writes into the views that initiViews
        // looks up.
        initiViews();

        chargerData();
        // Fonts are applied last so they reach every TextView under the inflated root.
        overrideFonts(getContext(), view);
        return view;

    }

    private void initiViews() {
        button_sharedetails_salvar = (FrameLayout) view.findViewById(R.id.button_sharedetails_salvar);
        button_sharedetails_cancel = (FrameLayout) view.findViewById(R.id.button_sharedetails_cancel);
        text_addparent_chooselimit = (TextView) view.findViewById(R.id.text_addparent_chooselimit);
        edittext_addparent_insert_date = (TextView) view.findViewById(R.id.edittext_addparent_insert_date);

        EditText et_birthday = (EditText) view.findViewById(R.id.edittext_addparent_insert_date);
        // The mask pattern has the same two/two/four digit shape that isDateValid checks before
        // parsing.
        et_birthday.addTextChangedListener(new InputMask((EditText) view.findViewById(R.id.edittext_addparent_insert_date), "##/##/####"));

        ((EditText) view.findViewById(R.id.edittext_addparent_insert_date)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // With focus, the hint asks for a new date; without focus, it shows the expected
                // format.
                if (hasFocus) {
                    TextInputLayout til = (TextInputLayout) view.findViewById(R.id.hint_insert_date);
                    til.setHint("Digite um novo prazo para vínculo da conta");
                } else {
                    TextInputLayout til = (TextInputLayout) view.findViewById(R.id.hint_insert_date);
                    til.setHint("dd/mm/aaaa");
                }
            }
        });





        button_sharedetails_salvar.setOnClickListener(this);
        button_sharedetails_cancel.setOnClickListener(this);
    }

    /**
     * The parameter shadows the field view, so here view is the clicked button, not the fragment's
     * root.
     */
    @Override
    public void onClick(View view) {
        String edittext_insert_date = edittext_addparent_insert_date.getText().toString();

        if (view.getId() == R.id.button_sharedetails_salvar) {
            // An empty field on an existing card calls updateDate with null, which sends the
            // request with a null expiration date.
            if (edittext_insert_date.isEmpty()) {
                if (!addSharedCard){
                    load.start();
                    updateDate(null);
                } else {
                    if (isDateValid(edittext_insert_date)) {
                        String[] parts = edittext_insert_date.split("/");
                        edittext_insert_date = parts[2] + "-" + parts[1] + "-" + parts[0];

                        NordaRex_CardDetailsAdvancedPersistence.getInstance().setExpirationDate(edittext_insert_date);
                    }
                }
            } else {
                // Non-empty text for an existing card goes to updateDate, which does its own
                // validation; the overlay starts here and updateDate stops it on every branch.
                if (!addSharedCard){
                    load.start();
                    updateDate(edittext_insert_date);
                }
                else {
                    // For a card still being added, a valid date is stored as typed, in dd/MM/yyyy
                    // form, and the screen then closes without any request. An invalid one is
                    // refused as on the server path.
                    if (isDateValid(edittext_insert_date)) {
                        NordaRex_CardDetailsAdvancedPersistence.getInstance().setExpirationDate(edittext_insert_date);
                        getActivity().onBackPressed();
                    } else {
                        Toast.makeText(getContext(), "Data Inválida.", Toast.LENGTH_SHORT).show();
                        edittext_addparent_insert_date.setText("");
                    }
                }
            }
        }
        if (view.getId() == R.id.button_sharedetails_cancel) {
            getActivity().onBackPressed();
        }

    }

    /**
     * Copies whatever date persistence holds into both the field and the label. If none is stored,
     * both keep their layout text. The hint switches to the prompt because the field now holds
     * text.
     */
    public void chargerData() {
        String chargerDate = NordaRex_CardDetailsAdvancedPersistence.getInstance().getExpirationDate();

        if (chargerDate != null){
            edittext_addparent_insert_date.setText(chargerDate);
            text_addparent_chooselimit.setText(chargerDate);
            TextInputLayout til = (TextInputLayout) view.findViewById(R.id.hint_insert_date);
            til.setHint("Digite um novo prazo para vínculo da conta");
        }

    }

    /**
     * Walks the view tree depth first, so every TextView leaf, EditTexts included, gets a Typeface
     * built from the asset. Each recursive call has its own try, so a failure such as a missing
     * asset is printed and skips only that view.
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
     * Non-lenient parsing rejects impossible dates such as 31/02/2030 instead of rolling them into
     * March. parse takes fewer digits, reading "31/12/30" as the year 30, so the text must first
     * have the full dd/MM/yyyy shape.
     */
    private boolean isDateValid(String data){
        if (!data.matches("\\d{2}/\\d{2}/\\d{4}")) return false;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        sdf.setLenient(false);
        try {
            sdf.parse(data);
        } catch (ParseException e) {
            return false;
        }
        return true;

    }
    /**
     * Null and empty are handled differently: null sends a request with no expiration date, while
     * an empty string only stops the overlay and asks for a date.
     */
    private void updateDate(final String expirationDate){

        if (expirationDate == null){
            // Every other field is re-sent from persistence, so the update carries the card's
            // current settings unchanged.
            NordaRex_FamilyProfileManager.getSharedInstance().updateSharedCard(cardId,
                    customerId,
                    NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurringBalance(),
                    NordaRex_CardDetailsAdvancedPersistence.getInstance().getWeekDaysIntArray(),
                    NordaRex_CardDetailsAdvancedPersistence.getInstance().getSchedules(),
                    NordaRex_CardDetailsAdvancedPersistence.getInstance().getTransactionPriceLimit(),
                    NordaRex_CardDetailsAdvancedPersistence.getInstance().getTotalTransactionLimit(),
                    NordaRex_CardDetailsAdvancedPersistence.getInstance().getMadeTransactions(),
                    null,
                    NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurrenceDay(),
                    new rx.functions.Action0() {
                        @Override
                        public void call() {
                            // On success the null is also written locally, so chargerData later
                            // finds no stored date.
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setExpirationDate(expirationDate);
                            load.stop();
                            // Persistence is updated and the overlay stopped before this check, so
                            // both happen even if the fragment was detached while the request ran;
                            // only the toast and the back-stack pop need the activity.
                            if (getActivity() == null) return;
                            Toast.makeText(getContext(), "Data alterada com sucesso", Toast.LENGTH_SHORT).show();
                            getActivity().getSupportFragmentManager().popBackStack();

                        }
                    },
                    new rx.functions.Action0() {
                        @Override
                        public void call() {
                            // On failure the stored date is left as it was and the screen stays
                            // open for another try.
                            load.stop();
                            if (getActivity() == null) return;
                            Toast.makeText(getContext(), "Ocorreu um problema ao alterar a data.", Toast.LENGTH_SHORT).show();


                        }
                    });
        } else {
            if( expirationDate.isEmpty()) {
                load.stop();
                Toast.makeText(getContext(),"Informe uma data",Toast.LENGTH_SHORT).show();
            } else {
                // The parts are only indexed after isDateValid passes, and that check guarantees
                // exactly three slash-separated parts.
                String[] parts = expirationDate.split("/");


                // For example, "05/03/2030" splits into 05, 03 and 2030 and is sent as 2030-03-05.
                if (isDateValid(expirationDate)){
                    // Sent as yyyy-MM-dd, stored locally as typed
                    String formattedDate = parts[2] + "-" + parts[1] + "-" + parts[0];
                    NordaRex_FamilyProfileManager.getSharedInstance().updateSharedCard(cardId,
                            customerId,
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurringBalance(),
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().getWeekDaysIntArray(),
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().getSchedules(),
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().getTransactionPriceLimit(),
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().getTotalTransactionLimit(),
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().getMadeTransactions(),
                            formattedDate,
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurrenceDay(),
                            new rx.functions.Action0() {
                                @Override
                                public void call() {
                                    NordaRex_CardDetailsAdvancedPersistence.getInstance().setExpirationDate(expirationDate);
                                    load.stop();
                                    if (getActivity() == null) return;
                                    Toast.makeText(getContext(), "Data alterada com sucesso", Toast.LENGTH_SHORT).show();
                                    getActivity().getSupportFragmentManager().popBackStack();

                                }
                            },
                            new rx.functions.Action0() {
                                @Override
                                public void call() {
                                    load.stop();
                                    if (getActivity() == null) return;
                                    Toast.makeText(getContext(), "Ocorreu um problema ao alterar a data.", Toast.LENGTH_SHORT).show();


                                }
                            });
                } else {
                    // Invalid text is cleared so the user types it again; no request is sent.
                    Toast.makeText(getContext(), "Data Inválida.", Toast.LENGTH_SHORT).show();
                    edittext_addparent_insert_date.setText("");
                    load.stop();
                }

            }


        }
    }
}
