/*
 * Lets the user pick the times of day a shared card may be used: all day, morning, afternoon,
 * night or dawn. The choice is saved either to the card persistence singleton alone or, when
 * editing an existing card, also through the family profile manager. A fixed hourList, built in
 * onCreate with indexes equal to the *_INT constants, holds each window's start, end and checked
 * flag. onClick is the single place that flips those flags and swaps the active and inactive
 * icons. onCreateView must run inititViews before chargerData, because chargerData replays stored
 * schedules as simulated clicks that need the bound views.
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
import android.widget.TextView;
import android.widget.Toast;

import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;
import nordarex.com.pay_lib.utils.Schedules;

import java.util.ArrayList;

import rx.functions.Action0;

public class NordaRex_EditHourOfSharedCardFragment extends Fragment implements View.OnClickListener {


    ImageView imgAllDay, imgMorning, imgAfternoon, imgNight, imgDawn;
    /**
     * Root inflated in onCreateView; onClick and chargerData search it by id, so neither may run
     * before inflation.
     */
    View view;
    FrameLayout layoutSave;
    /**
     * Loading overlay attached to the activity's decor view in onCreate; started before a server
     * update and stopped in every outcome of updateSchedules.
     */
    private NordaRex_LoadingAnimation load;
    private static final String ARG_ADDSHARED_CARD = "addSharedCard";

    private static final String ARG_CUSTOMER_ID = "customerId";
    private static final String ARG_CARD_ID = "cardId";
    /**
     * True when the card is still being added: saving then only stores the schedules locally and
     * closes the screen, with no server call.
     */
    private boolean addSharedCard;
    private FrameLayout button_sharedetails_cancel;
    private String cardId;
    private String customerId;

    /**
     * Indexes into hourList; they hold only because onCreate adds the five Hours in exactly this
     * order, so reordering those adds breaks every lookup.
     */
    static final int ALLDAY_INT = 0;
    static final int MORNING_INT = 1;
    static final int AFTERNOON_INT = 2;
    static final int NIGHT_INT = 3;
    static final int DAWN_INT = 4;

    private FrameLayout layout_save_button;

    /**
     * The all-day window runs from this start to ALLDAYEND_STRING; the dawn window shares the same
     * start, so chargerData tells the two apart by the end time.
     */
    private static final String ALLDAY_STRING = "00:00:00";
    private static final String ALLDAYEND_STRING = "23:59:59";

    /**
     * Last list built by refreshList; null until the first save.
     */
    private ArrayList<Schedules> schedules;
    /**
     * chargerData compares stored starts with these same texts written as literals, so a stored
     * start must match character for character to be recognised.
     */
    private static final String MORNING_STRING = "6:01:00";

    private static final String AFTERNOON_STRING = "12:01:00";

    private static final String NIGHT_STRING = "18:01:00";

    private static final String DAWN_STRING = "00:00:00";

    /**
     * One entry per window, ordered by the *_INT constants; the checked flags here are the
     * screen's real state, and the icons only mirror them.
     */
    private ArrayList<Hours> hourList = new ArrayList<>();


    public static NordaRex_EditHourOfSharedCardFragment newInstance(boolean addSharedCard, String cardId, String customerId) {
        NordaRex_EditHourOfSharedCardFragment fragment = new NordaRex_EditHourOfSharedCardFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ADDSHARED_CARD, addSharedCard);
        args.putString(ARG_CARD_ID, cardId);
        args.putString(ARG_CUSTOMER_ID, customerId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onPause() {
        super.onPause();
        NordaRex_SystemUtils.hideKeyboard(getActivity());
    }

    public NordaRex_EditHourOfSharedCardFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: addSharedCard is false, so saving goes
        // through updateSchedules with null card and customer ids.
        if (getArguments() != null) {
            addSharedCard = getArguments().getBoolean(ARG_ADDSHARED_CARD);
            cardId = getArguments().getString(ARG_CARD_ID);
            customerId = getArguments().getString(ARG_CUSTOMER_ID);
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Editar horário");

        load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());


        // Each window ends in the 59th second of the minute before the next one starts, e.g.
        // morning 6:01:00 to 12:00:59 and afternoon 12:01:00 to 18:00:59; the name argument simply
        // repeats the start.
        Hours hours1 = new Hours(ALLDAY_INT, ALLDAY_STRING, ALLDAY_STRING, ALLDAYEND_STRING, false);
        Hours hours2 = new Hours(MORNING_INT, MORNING_STRING, MORNING_STRING, "12:00:59", false);
        Hours hours3 = new Hours(AFTERNOON_INT, AFTERNOON_STRING, AFTERNOON_STRING, "18:00:59", false);
        Hours hours4 = new Hours(NIGHT_INT, NIGHT_STRING, NIGHT_STRING, ALLDAYEND_STRING, false);
        Hours hours5 = new Hours(DAWN_INT, DAWN_STRING, DAWN_STRING, "06:00:59", false);

        hourList.add(hours1);
        hourList.add(hours2);
        hourList.add(hours3);
        hourList.add(hours4);
        hourList.add(hours5);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_four_all__edit_hour_of_shared_card, container, false);

        NordaRex_SystemUtils.overrideFonts(getContext(), view);

        // inititViews must run first, because chargerData calls onClick, which reads
        // layout_save_button and the views bound there.
        inititViews();
        chargerData();
        return view;
    }


    /**
     * Binds the five toggles and the save and cancel buttons to this fragment's onClick.
     * layoutSave and layout_save_button are found by the same id, so they are one view, used both
     * for clicks and for enabling.
     */
    public void inititViews() {
        imgAllDay = (ImageView) view.findViewById(R.id.img_all_day);
        imgMorning = (ImageView) view.findViewById(R.id.img_morning);
        imgAfternoon = (ImageView) view.findViewById(R.id.img_afternoon);
        imgNight = (ImageView) view.findViewById(R.id.img_night);
        imgDawn = (ImageView) view.findViewById(R.id.img_dawn);
        layoutSave = (FrameLayout) view.findViewById(R.id.button_sharedetails_salvar);
        button_sharedetails_cancel = (FrameLayout) view.findViewById(R.id.button_sharedetails_cancel);
        layout_save_button = (FrameLayout) view.findViewById(R.id.button_sharedetails_salvar);
        imgAllDay.setOnClickListener(this);
        imgMorning.setOnClickListener(this);
        imgAfternoon.setOnClickListener(this);
        imgNight.setOnClickListener(this);
        imgDawn.setOnClickListener(this);
        layoutSave.setOnClickListener(this);
        button_sharedetails_cancel.setOnClickListener(this);
    }


    /**
     * Handles both real taps and the simulated taps from chargerData. Each window tap toggles its
     * checked flag; checking all day clears the other four, and checking any other window clears
     * all day, so all day is never checked together with another window. After any click, the save
     * button is enabled only while some window is checked.
     */
    @Override
    public void onClick(View v) {
        // Decides the final icon of the tapped image; it stays false on every uncheck path, so
        // that icon turns inactive.
        boolean taget = false;
        ImageView img = null;

        /*
        * Chamada do onClick se o botão clicado for ALL DAY
        * */
        if (v.getId() == R.id.img_all_day) {

            img = (ImageView) view.findViewById(R.id.img_all_day);

                /*
                 *Verifica se o ALL DAY está setado para desmarcar
                 */
            if (isChecked(ALLDAY_INT)) {

                hourList.get(ALLDAY_INT).setChecked(false);
                /*
                 * Caso contrario ele checa o ALL DAY e Desmarca todos os outros periodos
                 */
            } else {
                taget = true;
                hourList.get(ALLDAY_INT).setChecked(true);
                hourList.get(MORNING_INT).setChecked(false);
                ((ImageView) view.findViewById(R.id.img_morning)).setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));

                hourList.get(AFTERNOON_INT).setChecked(false);
                ((ImageView) view.findViewById(R.id.img_afternoon)).setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));

                hourList.get(NIGHT_INT).setChecked(false);
                ((ImageView) view.findViewById(R.id.img_night)).setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));

                hourList.get(DAWN_INT).setChecked(false);
                ((ImageView) view.findViewById(R.id.img_dawn)).setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));

                taget = true;
            }
        }

        /*
        * Chamada do onClick se o botão clicado for MORNING
        */
        if (v.getId() == R.id.img_morning) {
            img = (ImageView) view.findViewById(R.id.img_morning);


            /*
             *Verifica se o Manhã está setado para desmarcar
             */
            if (isChecked(MORNING_INT)) {

                hourList.get(MORNING_INT).setChecked(false);

                taget = false;
                /*
                 * Caso contrario ele checa o MORNING e Desmarca o ALL DAY
                 */
            } else {
                hourList.get(MORNING_INT).setChecked(true);
                hourList.get(ALLDAY_INT).setChecked(false);
                ((ImageView) view.findViewById(R.id.img_all_day)).setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));
                taget = true;

            }
        }


        /*
        * Chamada do onClick se o botão clicado for AFTERNOON
        */
        if (v.getId() == R.id.img_afternoon) {
            img = (ImageView) view.findViewById(R.id.img_afternoon);

            /*
             *Verifica se o Tarde está setado para desmarcar
             */
            if (isChecked(AFTERNOON_INT)) {

                hourList.get(AFTERNOON_INT).setChecked(false);


                /*
                 * Caso contrario ele checa o AFTERNOON e Desmarca o ALL DAY
                 */
            } else {
                hourList.get(AFTERNOON_INT).setChecked(true);
                hourList.get(ALLDAY_INT).setChecked(false);
                ((ImageView) view.findViewById(R.id.img_all_day)).setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));
                taget = true;

            }
        }


        /*
        * Chamada do onClick se o botão clicado for NIGHT
        */
        if (v.getId() == R.id.img_night) {
            img = (ImageView) view.findViewById(R.id.img_night);

            /*
             * Verifica se o Noite está setado para desmarcar
             */
            if (isChecked(NIGHT_INT)) {

                hourList.get(NIGHT_INT).setChecked(false);


                /*
                 * Caso contrario ele checa o NIGHT e Desmarca o ALL DAY
                 */
            } else {

                hourList.get(NIGHT_INT).setChecked(true);
                hourList.get(ALLDAY_INT).setChecked(false);

                ((ImageView) view.findViewById(R.id.img_all_day)).setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));
                taget = true;
            }
        }

        /*
        * Chamada do onClick se o botão clicado for DAWN
        */
        if (v.getId() == R.id.img_dawn) {
            img = (ImageView) view.findViewById(R.id.img_dawn);

             /*
             * Verifica se o Dawn está setado para desmarcar
             */
            if (isChecked(DAWN_INT)) {

                hourList.get(DAWN_INT).setChecked(false);


                /*
                 * Caso contrario ele checa o DAWN e Desmarca o ALL DAY
                 */
            } else {
                hourList.get(DAWN_INT).setChecked(true);
                hourList.get(ALLDAY_INT).setChecked(false);
                ((ImageView) view.findViewById(R.id.img_all_day)).setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));
                taget = true;
            }
        }
        /*
        * Caso a variavel taget seja true ele seta a imagen para ativada se ela for false ele seta a imagem para desativa
        */
        if (img != null) {

            if (taget) {
                img.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_active));
            } else {
                img.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));
            }
        }

        // refreshList runs first so that schedules holds the current choice before either branch
        // uses it.
        if (v.getId() == R.id.button_sharedetails_salvar) {

            
            refreshList();
            if (!addSharedCard) {
                // The loader is stopped inside updateSchedules, including when the list is empty.
                load.start();
                updateSchedules(schedules);
            } else {
                // refreshList already stored the same list; when adding a card nothing is sent and
                // the screen closes at once.
                NordaRex_CardDetailsAdvancedPersistence.getInstance().setSchedules(schedules);
                getActivity().onBackPressed();
            }


        }

        if (v.getId() == R.id.button_sharedetails_cancel) {
            getActivity().onBackPressed();
        }

        // Runs after every click, including save, cancel and the replayed clicks of chargerData;
        // the button's first child is toggled with it so its look follows.
        if (hasItemSelected()) {
            layout_save_button.setEnabled(true);
            layout_save_button.getChildAt(0).setEnabled(true);

        } else {
            layout_save_button.setEnabled(false);
            layout_save_button.getChildAt(0).setEnabled(false);
        }


    }

    /**
     * Linear scan over the five windows; returns false only when none is checked.
     */
    private boolean hasItemSelected() {

        for (Hours hours : hourList) {

            if (hours.isChecked()) {
                return true;
            }
        }
        return false;
    }



    /**
     * Builds Schedules from the checked windows in hourList order and stores them in the
     * persistence singleton before any server call. Example: morning and night checked gives
     * 6:01:00–12:00:59 then 18:01:00–23:59:59; nothing checked gives an empty list, which
     * updateSchedules rejects.
     */
    private void refreshList() {
        ArrayList<Schedules> scheduleP = new ArrayList<Schedules>();
        for (Hours hours : hourList) {

            if (hours.isChecked()) {

                scheduleP.add(new Schedules(hours.getStart(), hours.getEnd()));
            }
        }

        NordaRex_CardDetailsAdvancedPersistence.getInstance().setSchedules(scheduleP);
        schedules = scheduleP;

    }

    /**
     * position must be one of the *_INT constants; any other value makes ArrayList.get throw.
     */
    private boolean isChecked(int position) {

        return hourList.get(position).isChecked();
    }


    /**
     * Mutable record of one window; only its checked flag is changed by the code in this fragment.
     */
    static final  class Hours {

        int id;

        String name;


        String start;

        String end;
        boolean checked;

        public Hours(int id, String name, String start, String end, boolean checked) {
            this.id = id;
            this.name = name;
            this.start = start;
            this.end = end;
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

        public String getStart() {
            return start;
        }

        public void setStart(String start) {
            this.start = start;
        }

        public String getEnd() {
            return end;
        }

        public void setEnd(String end) {
            this.end = end;
        }
    }

    /**
     * Restores the stored schedules on screen by replaying one tap per recognised schedule and
     * writes a summary into the label. Every window starts unchecked, so a first tap checks it; a
     * second stored schedule with the same start taps it again and unchecks it. If nothing is
     * stored, the label and the save button keep their layout state.
     */
    public void chargerData() {

        ArrayList<Schedules> schedules = NordaRex_CardDetailsAdvancedPersistence.getInstance().getSchedules();

        if (schedules != null) {

            String text = "";

            for (Schedules schedule : schedules) {

                // All day is tested first because dawn shares its 00:00:00 start;
                // 00:00:00–23:59:59 stops here, while 00:00:00–06:00:59 fails on the end and falls
                // through to the dawn test.
                if (schedule.getStart().equals("00:00:00") && schedule.getEnd().equals("23:59:59")) {
                    text += " Dia todo";
                    onClick(view.findViewById(R.id.img_all_day));
                } else {
                    // For the other windows only the start is compared, so any end is accepted.
                    if (schedule.getStart().equals("6:01:00")) {

                        text += " Manhã";
                        onClick(view.findViewById(R.id.img_morning));
                    } else {
                        if (schedule.getStart().equals("12:01:00")) {

                            text += " Tarde";
                            onClick(view.findViewById(R.id.img_afternoon));
                        } else {
                            if (schedule.getStart().equals("18:01:00")) {

                                text += " Noite";
                                onClick(view.findViewById(R.id.img_night));
                            } else {

                                if (schedule.getStart().equals("00:00:00")) {

                                    text += " Madrugada";
                                    onClick(view.findViewById(R.id.img_dawn));
                                }
                            }
                        }
                    }
                }
            }


            // text is empty when no schedule matched a known start; a stored 08:00:00–10:00:00
            // then shows "08:00:00 às 10:00:00", and only the first schedule is shown. An empty
            // stored list shows "Indefinido".
            if (text.isEmpty()) {

                if (schedules.size() > 0) {
                    text = schedules.get(0).getStart() + " às " + schedules.get(0).getEnd();
                } else {
                    text = "Indefinido";
                }
            }


            ((TextView) view.findViewById(R.id.text_addparent_chooselimit)).setText(text.trim());
        }


    }


    /**
     * Passes every other card setting as currently stored in the persistence singleton, with only
     * the schedules replaced by the new list.
     */
    private void updateSchedules(final ArrayList<Schedules> schedules) {


        /*
        * Verifica se ao menos um horário foi selecionado
        */
        if (!schedules.isEmpty()) {


            /*
             * Chamada do metodo para alterar os horários do cartão passado por parâmetro
             */
            NordaRex_FamilyProfileManager.getSharedInstance().updateSharedCard(cardId, customerId, NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurringBalance(), NordaRex_CardDetailsAdvancedPersistence.getInstance().getWeekDaysIntArray(), schedules, NordaRex_CardDetailsAdvancedPersistence.getInstance().getTransactionPriceLimit(), NordaRex_CardDetailsAdvancedPersistence.getInstance().getTotalTransactionLimit(), NordaRex_CardDetailsAdvancedPersistence.getInstance().getMadeTransactions(), NordaRex_CardDetailsAdvancedPersistence.getInstance().getExpirationDate(), NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurrenceDay(), new Action0() {
                // On success the list is stored again and the back stack popped; load.stop runs
                // before the activity check so the loader ends even if the fragment was detached.
                @Override
                public void call() {

                    /*
                     * Finaliza o loading do app e retorna para a tela anterior
                     */
                    NordaRex_CardDetailsAdvancedPersistence.getInstance().setSchedules(schedules);
                    load.stop();
                    if (getActivity() == null) return;
                    Toast.makeText(getContext(), "Horários alterados com sucesso", Toast.LENGTH_SHORT).show();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }, new Action0() {
                // On failure the chosen windows stay checked on screen so the user can retry; the
                // persistence singleton already holds them from refreshList.
                @Override
                public void call() {

                    /*
                     * Finaliza o loading do app e informa erro
                     */
                    load.stop();
                    if (getActivity() == null) return;
                    Toast.makeText(getContext(), "Ocorreu um problema ao alterar os dias da semana.", Toast.LENGTH_SHORT).show();
                }
            });
        } else {

             /*
            * Finaliza o loading do app e informa erro
            */
            load.stop();
            // Reached only when no window is checked; stops the loader that the save branch
            // started.
            Toast.makeText(getContext(), "Ao menos uma opção deve ser informada!", Toast.LENGTH_SHORT).show();
        }
    }
}
