/*
 * Lets the user pick which days of the week a shared card may be used, then either keeps the
 * choice for a card still being added or sends it to the server for an existing card. onCreate
 * reads the arguments and builds seven unchecked DayOfWeek entries. onCreateView wires the row
 * listeners and replays the saved days through onClick, so the rows, icons and save button start
 * in the stored state. On save, refreshList turns the checked entries into a list of day numbers.
 * That list goes either to NordaRex_CardDetailsAdvancedPersistence or through updateWeekDays to
 * NordaRex_FamilyProfileManager.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;

import rx.functions.Action0;

public class NordaRex_EditDaysOfWeek extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys shared by newInstance and onCreate, so the values written by one are found by
     * the other.
     */
    private static final String ARG_ADDSHARED_CARD = "arg_add_shared_card";
    private static final String ARG_WEEKS_DAY = "arg_week_days";
    private static final String ARG_CARD_ID = "arg_card_id";
    private static final String ARG_CUSTOMER_ID = "arg_customer_id";

    /**
     * Day numbers, Sunday first, from 0 to 6; these are the values stored in weekDays and sent to
     * the server.
     */
    static final int SUNDAY_INT = 0;
    static final int MONDAY_INT = 1;
    static final int TUESDAY_INT = 2;
    static final int WEDNESDAY_INT = 3;
    static final int THURSDAY_INT = 4;
    static final int FRIDAY_INT = 5;
    static final int SATURDAY_INT = 6;

    static final String SUNDAY = "sunday";
    static final String MONDAY = "monday";
    static final String TUESDAY = "tuesday";
    static final String WEDNESDAY = "wednesday";
    static final String THURSDAY = "thursday";
    static final String FRIDAY = "friday";
    static final String SATURDAY = "saturday";

    View view;
    RelativeLayout layout_sunday, layout_monday, layout_tuesday, layout_wednesday, layout_thursday, layout_friday, layout_saturday;
    private FrameLayout layout_save_button;
    private FrameLayout layout_cancel_button;

    private boolean addSharedCard;
    /**
     * Day numbers to save; refreshList replaces it with the checked days just before each save.
     */
    private ArrayList<Integer> weekDays;
    private String cardId;
    private String customerId;

    /**
     * Holds one entry per day, and each entry's position equals its id, so isChecked(i) and
     * daysOfWeek.get(i) in onClick can index it by day number.
     */
    private ArrayList<DayOfWeek> daysOfWeek = new ArrayList<>();
    private NordaRex_LoadingAnimation load;

    /**
     * Packs the four values into the fragment arguments, so onCreate can read them back.
     */
    public static NordaRex_EditDaysOfWeek newInstance(boolean addSharedCard, ArrayList<Integer> weekDays, String cardId, String customerId) {
        NordaRex_EditDaysOfWeek fragment = new NordaRex_EditDaysOfWeek();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ADDSHARED_CARD, addSharedCard);
        args.putIntegerArrayList(ARG_WEEKS_DAY, weekDays);
        args.putString(ARG_CARD_ID, cardId);
        args.putString(ARG_CUSTOMER_ID, customerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: addSharedCard is false, so saving
        // takes the server path.
        if (getArguments() != null) {
            addSharedCard = getArguments().getBoolean(ARG_ADDSHARED_CARD);
            weekDays = getArguments().getIntegerArrayList(ARG_WEEKS_DAY);
            cardId = getArguments().getString(ARG_CARD_ID);
            customerId = getArguments().getString(ARG_CUSTOMER_ID);
        }
        // The loading overlay is attached to the activity's decor view, and the activity is cast
        // to AppCompatActivity to reach its support action bar.
        load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Definir dias da semana");

        // Entries are added in id order, so the list position matches the day number.
        daysOfWeek.add(new DayOfWeek(SUNDAY_INT, SUNDAY, false));
        daysOfWeek.add(new DayOfWeek(MONDAY_INT, MONDAY, false));
        daysOfWeek.add(new DayOfWeek(TUESDAY_INT, TUESDAY, false));
        daysOfWeek.add(new DayOfWeek(WEDNESDAY_INT, WEDNESDAY, false));
        daysOfWeek.add(new DayOfWeek(THURSDAY_INT, THURSDAY, false));
        daysOfWeek.add(new DayOfWeek(FRIDAY_INT, FRIDAY, false));
        daysOfWeek.add(new DayOfWeek(SATURDAY_INT, SATURDAY, false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_four_all_edit_days_of_week, container, false);
        // initiViews must run first, because chargerData calls onClick, which uses the view and
        // the layout fields it assigns.
        initiViews();
        chargerData();

        NordaRex_SystemUtils.overrideFonts(getContext(), view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initiViews(){
        layout_sunday = (RelativeLayout)view.findViewById(R.id.layout_sunday);
        layout_monday = (RelativeLayout)view.findViewById(R.id.layout_monday);
        layout_tuesday = (RelativeLayout)view.findViewById(R.id.layout_tuesday);
        layout_wednesday = (RelativeLayout)view.findViewById(R.id.layout_wednesday);
        layout_thursday = (RelativeLayout)view.findViewById(R.id.layout_thursday);
        layout_friday = (RelativeLayout)view.findViewById(R.id.layout_friday);
        layout_saturday = (RelativeLayout)view.findViewById(R.id.layout_saturday);

        layout_save_button = (FrameLayout)view.findViewById(R.id.button_sharedetails_salvar);
        layout_cancel_button = (FrameLayout)view.findViewById(R.id.button_sharedetails_cancel);

        layout_sunday.setOnClickListener(this);
        layout_monday.setOnClickListener(this);
        layout_tuesday.setOnClickListener(this);
        layout_wednesday.setOnClickListener(this);
        layout_thursday.setOnClickListener(this);
        layout_friday.setOnClickListener(this);
        layout_saturday.setOnClickListener(this);

        layout_save_button.setOnClickListener(this);
        layout_cancel_button.setOnClickListener(this);
    }

    /**
     * Handles every click in the screen. A day row flips its entry, and done records the new state
     * for the icon. Save and cancel trigger their actions. Every call ends by enabling the save
     * button only while at least one day is checked.
     */
    @Override
    public void onClick(View v) {
        boolean done = false;
        ImageView icon = null;

        // Each day branch flips its own entry: unchecked becomes checked with done set to true,
        // and checked becomes unchecked with done set to false.
        if(v.getId() == R.id.layout_sunday){
            icon = (ImageView) view.findViewById(R.id.img_sunday);

            if (!isChecked(0)) {
                daysOfWeek.get(0).setChecked(true);
                done = true;
            } else {
                daysOfWeek.get(0).setChecked(false);
                done = false;
            }
        }
        if(v.getId() == R.id.layout_monday){
            icon = (ImageView) view.findViewById(R.id.img_monday);

            if (isChecked(1)) {
                daysOfWeek.get(1).setChecked(false);
                done = false;
            } else {
                daysOfWeek.get(1).setChecked(true);
                done = true;
            }
        }
        if(v.getId() == R.id.layout_tuesday){
            icon = (ImageView) view.findViewById(R.id.img_tuesday);

            if (isChecked(2)) {
                daysOfWeek.get(2).setChecked(false);
                done = false;
            } else {
                daysOfWeek.get(2).setChecked(true);
                done = true;
            }
        }
        if(v.getId() == R.id.layout_wednesday){
            icon = (ImageView) view.findViewById(R.id.img_wednesday);

            if (isChecked(3)) {
                daysOfWeek.get(3).setChecked(false);
                done = false;
            } else {
                daysOfWeek.get(3).setChecked(true);
                done = true;
            }
        }
        if(v.getId() == R.id.layout_thursday){
            icon = (ImageView) view.findViewById(R.id.img_thursday);

            if (isChecked(4)) {
                daysOfWeek.get(4).setChecked(false);
                done = false;
            } else {
                daysOfWeek.get(4).setChecked(true);
                done = true;
            }
        }
        if(v.getId() == R.id.layout_friday){
            icon = (ImageView) view.findViewById(R.id.img_friday);

            if (isChecked(5)) {
                daysOfWeek.get(5).setChecked(false);
                done = false;
            } else {
                daysOfWeek.get(5).setChecked(true);
                done = true;
            }
        }
        if(v.getId() == R.id.layout_saturday){
            icon = (ImageView) view.findViewById(R.id.img_saturday);

            if (isChecked(6)) {
                daysOfWeek.get(6).setChecked(false);
                done = false;
            } else {
                daysOfWeek.get(6).setChecked(true);
                done = true;
            }
        }

        // refreshList runs first so weekDays holds the current checks, in ascending day order;
        // with Monday and Friday checked it becomes [1, 5].
        if (v.getId() == R.id.button_sharedetails_salvar) {
            refreshList();

            // An existing card is updated on the server, with the loading overlay shown until a
            // callback stops it. A card still being added only has its days kept in persistence
            // before going back.
            if(!addSharedCard) {
                load.start();
                updateWeekDays(weekDays);

            }else{
                NordaRex_CardDetailsAdvancedPersistence.getInstance().setWeekDays(weekDays);
                getActivity().onBackPressed();
            }

        }

        // icon stays null for save and cancel clicks, so only a day row click changes an image.
        if (icon != null) {
            if (done) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_active));
            } else {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));
            }
        }

        if (v.getId() == R.id.button_sharedetails_cancel) {
            getActivity().onBackPressed();
        }

        // The save frame and its first child are enabled or disabled together, so the button's
        // look follows its state.
        if (hasItemSelected()) {
            layout_save_button.setEnabled(true);
            layout_save_button.getChildAt(0).setEnabled(true);
        } else {
            layout_save_button.setEnabled(false);
            layout_save_button.getChildAt(0).setEnabled(false);
        }
    }

    private boolean hasItemSelected() {
        for (DayOfWeek dayOfWeek:daysOfWeek) {
            if (dayOfWeek.isChecked()) return true;
        }
        return false;
    }

    /**
     * Builds a new list of the ids of checked entries in list order and replaces the field with
     * it.
     */
    private void refreshList() {
        ArrayList<Integer> arrayList = new ArrayList<>();
        for (DayOfWeek dayOfWeek: daysOfWeek) {
            if (dayOfWeek.isChecked()) {
                arrayList.add(dayOfWeek.getId());
            }
        }
        weekDays = arrayList;
    }

    private boolean isChecked(int i) {
        return daysOfWeek.get(i).isChecked();
    }

    /**
     * Marca os dias da semana salvos e mostra o resumo deles
     */
    public void chargerData() {
        // This local list shadows the weekDays field; when it is null, no row is checked and the
        // summary text is left unchanged.
        ArrayList<Integer> weekDays =  NordaRex_CardDetailsAdvancedPersistence.getInstance().getWeekDays();

        //Se os dias salvos não forem nulos
        if (weekDays != null) {

            //Para cada dia salvo
            String days = "";
            // Each number from 0 to 6 adds its abbreviation and clicks its row. Any other number
            // adds nothing. A number listed twice is clicked twice and ends up unchecked.
            for (Integer weekDay : weekDays) {
                if(weekDay.equals(0)){
                    days +="Dom ";
                    onClick(view.findViewById(R.id.layout_sunday));
                }
                if (weekDay.equals(1)) {
                    days +="Seg ";
                    onClick(view.findViewById(R.id.layout_monday));

                }
                if (weekDay.equals(2)) {
                    days +="Ter ";
                    onClick(view.findViewById(R.id.layout_tuesday));

                }
                if (weekDay.equals(3)) {
                    days +="Qua ";
                    onClick(view.findViewById(R.id.layout_wednesday));

                }
                if (weekDay.equals(4)) {
                    days +="Qui ";
                    onClick(view.findViewById(R.id.layout_thursday));

                }
                if(weekDay.equals(5)){
                    days +="Sex ";
                    onClick(view.findViewById(R.id.layout_friday));

                }
                if (weekDay.equals(6)) {
                    days+="Sab ";
                    onClick(view.findViewById(R.id.layout_saturday));

                }
            }
            if(weekDays.size() == 7){
                days = "Todos os dias";
            }
            if(weekDays.size() == 0){
                days = "Indefinido";
            }
            ((TextView)view.findViewById(R.id.text_addparent_chooselimit)).setText(days.trim());
        }
    }

    /**
     * Sends the selected days to the server. Every other setting is re-sent from persistence with
     * it.
     */
    private void updateWeekDays(final ArrayList<Integer> days){
        // An empty list skips the request, stops the overlay and shows a warning toast.
        if(!days.isEmpty()) {
            // The boxed list is copied into an int array in the same order, because the update
            // call takes the days as int[].
            int[] params = new int[days.size()];

            for(int i = 0; i < params.length; i++){
                params[i] = days.get(i);
            }

            NordaRex_FamilyProfileManager.getSharedInstance().updateSharedCard(cardId, customerId, NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurringBalance(),
                    params, NordaRex_CardDetailsAdvancedPersistence.getInstance().getSchedules(), NordaRex_CardDetailsAdvancedPersistence.getInstance().getTransactionPriceLimit(),
                    NordaRex_CardDetailsAdvancedPersistence.getInstance().getTotalTransactionLimit(), NordaRex_CardDetailsAdvancedPersistence.getInstance().getMadeTransactions(),
                    NordaRex_CardDetailsAdvancedPersistence.getInstance().getExpirationDate(), NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurrenceDay(), new Action0() {
                        @Override
                        public void call() {
                            // The new days are written to persistence only after the server
                            // confirms, and the overlay stops before the activity check. This way
                            // it stops even if the fragment has been detached.
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setWeekDays(days);
                            load.stop();
                            // After the request the fragment may no longer be attached. Then
                            // getActivity is null, and the toast and back-stack pop are skipped.
                            if (getActivity() == null) return;
                            Toast.makeText(getContext(), "Dias da semana alterados com sucesso", Toast.LENGTH_SHORT).show();
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }, new Action0() {
                        @Override
                        public void call() {
                            // On failure nothing is written to persistence and the screen stays
                            // open, so the user can try again.
                            load.stop();
                            if (getActivity() == null) return;
                            Toast.makeText(getContext(), "Ocorreu um problema ao alterar os dias da semana.", Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            load.stop();
            Toast.makeText(getContext(), "Ao menos um dia deve ser informado!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds one selectable day: its number, its lowercase name and whether it is checked. Only
     * checked changes after construction.
     */
    static final class DayOfWeek {

        int id;

        String name;

        boolean checked;

        public DayOfWeek(int id, String name, boolean checked) {
            this.id = id;
            this.name = name;
            this.checked = checked;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }
}
