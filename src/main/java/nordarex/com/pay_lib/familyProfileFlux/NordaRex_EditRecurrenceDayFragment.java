/*
 * Lets the user pick from a grid of days 1 to 31 the day of the month on which a shared card is
 * re-established, kept in checked as a 1-based day. The starting day comes from
 * NordaRex_CardDetailsAdvancedPersistence, or is today's day of the month when no stored day is
 * above zero. Taps move a green circle between grid cells and update checked. On save, a card
 * still being added only stores checked in persistence and pops the back stack. For an existing
 * card, checked is sent through NordaRex_FamilyProfileManager.updateSharedCard with the other
 * settings read back from persistence, and stored locally after success.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NordaRex_EditRecurrenceDayFragment extends Fragment {

    private View v;
    /**
     * 1-based day, so its grid position is checked - 1; it stays zero until onCreateView sets it.
     */
    private int checked = 0;
    private Bundle bundle;
    private NordaRex_LoadingAnimation load;
    private CalendarView calendarView;

    private FrameLayout button_sharedetails_salvar;
    private FrameLayout button_sharedetails_cancel;

    private boolean addSharedCard;
    private String cardId;
    private String customerId;


    public NordaRex_EditRecurrenceDayFragment() {

    }

    /**
     * putBoolean takes a primitive, so a null Boolean argument throws when it is unboxed here.
     */
    public static NordaRex_EditRecurrenceDayFragment newInstance(Boolean addSharedCard, String cardId, String customerId) {
        NordaRex_EditRecurrenceDayFragment fragment = new NordaRex_EditRecurrenceDayFragment();
        Bundle extras = new Bundle();
        extras.putBoolean("addSharedCard", addSharedCard);
        extras.putString("cardId", cardId);
        extras.putString("customerId", customerId);
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * The highlight is posted to the main-thread handler because views may only be touched there,
     * while a background thread does the wait so the UI thread is not blocked.
     */
    @Override
    public void onResume() {

        // Short delay so the grid is laid out before the selected day is highlighted
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(50);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Null means the day's cell is not among the grid's current children, so
                        // no highlight is drawn.
                        View semanaViewByPosition = getViewByPosition(checked - 1);
                        if (semanaViewByPosition == null) {
                            return;
                        }
                        // The two-argument getDrawable with a null theme exists from Lollipop on;
                        // older versions use the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            semanaViewByPosition.setBackground(getResources().getDrawable(R.drawable.nordarex_shape_circle_green, null));
                        }else {
                            semanaViewByPosition.setBackground(getResources().getDrawable(R.drawable.nordarex_shape_circle_green));
                        }
                    }
                });
            }
        });
        thread.start();

        super.onResume();
    }


    /**
     * Precondition: the host must be an AppCompatActivity with a support action bar, because the
     * title is set through that cast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bundle = getArguments();

            addSharedCard= bundle.getBoolean("addSharedCard");
            cardId = bundle.getString("cardId");
            customerId = bundle.getString("customerId");
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Definir dia de restabelecimento");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides any soft keyboard still open when the fragment leaves its activity.
        NordaRex_SystemUtils.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_four_all__edit_recurrence_day, container, false);

        button_sharedetails_salvar = (FrameLayout) v.findViewById(R.id.button_sharedetails_salvar);
        button_sharedetails_cancel = (FrameLayout) v.findViewById(R.id.button_sharedetails_cancel);

        // Attached to the activity's decor view, so it covers the whole window during the request.
        load = new NordaRex_LoadingAnimation(getContext(),(ViewGroup) getActivity().getWindow().getDecorView());

        button_sharedetails_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               if (!addSharedCard){
                   load.start();
                   updateRecurrenceDay();
               } else {
                   // For a card still being added, the day is only kept in persistence and no
                   // request is sent.
                   NordaRex_CardDetailsAdvancedPersistence.getInstance().setRecurrenceDay(checked);
                   getActivity().getSupportFragmentManager().popBackStack();
               }
            }
        });
        button_sharedetails_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Adapter item i shows day i + 1, which is why grid positions and checked differ by one.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.nordarex_listitem_week_days,
                new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15",
                        "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"});
        GridView gridView = ((GridView) v.findViewById(R.id.gridViewDays));
        gridView.setAdapter(adapter);
        int day = NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurrenceDay();

        // A stored day above zero is shown in the label in grey and preselected. Otherwise today's
        // day is preselected, for example "07" parses to 7, and the label keeps its layout text.
        if( day > 0){
            TextView textView = ((TextView) v.findViewById(R.id.text_addparent_chooselimit));
            textView.setText(String.valueOf(day));
            textView.setTextColor(getActivity().getResources().getColor(R.color.colorNormalGrey));
            checked = day;

        } else {
            checked = Integer.parseInt(new SimpleDateFormat("dd").format(new Date()));
        }


        // Tapping the day that is already chosen changes nothing. For example, tapping position 14
        // while checked is 3 turns that cell green, clears position 2 if it is on screen, and sets
        // checked to 15.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, final View view, int position, long id) {
                final int pos = position + 1;
                if (pos != checked) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        view.setBackground(getResources().getDrawable(R.drawable.nordarex_shape_circle_green, null));
                    }else {
                        view.setBackground(getResources().getDrawable(R.drawable.nordarex_shape_circle_green));
                        }
                    View dayViewByPosition = getViewByPosition(checked - 1);
                    if (dayViewByPosition != null) {
                        dayViewByPosition.setBackground(null);
                    }
                    checked = pos;
                }
            }
        });

        NordaRex_SystemUtils.overrideFonts(getContext(), v);

        return v;
    }

    /**
     * GridView only has child views for cells on screen, so a position becomes a child index by
     * subtracting the first visible position. For example, position 10 with first visible 7 is
     * child 3; off-screen positions return null.
     */
    public View getViewByPosition(int pos) {
        GridView mGridView = (GridView) v.findViewById(R.id.gridViewDays);
        final int firstListItemPosition = mGridView.getFirstVisiblePosition();
        final int lastListItemPosition = mGridView.getLastVisiblePosition();

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return null;
        } else {
            final int childIndex = pos - firstListItemPosition;
            return mGridView.getChildAt(childIndex);
        }
    }

    /**
     * Sends checked along with the card's other settings as persistence holds them, the expiration
     * date included as stored; checked is saved locally only inside the success callback.
     */
    private void updateRecurrenceDay(){

        NordaRex_FamilyProfileManager.getSharedInstance().updateSharedCard(cardId,
                customerId,
                NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurringBalance(),
                NordaRex_CardDetailsAdvancedPersistence.getInstance().getWeekDaysIntArray(),
                NordaRex_CardDetailsAdvancedPersistence.getInstance().getSchedules(),
                NordaRex_CardDetailsAdvancedPersistence.getInstance().getTransactionPriceLimit(),
                NordaRex_CardDetailsAdvancedPersistence.getInstance().getTotalTransactionLimit(),
                NordaRex_CardDetailsAdvancedPersistence.getInstance().getMadeTransactions(),
                NordaRex_CardDetailsAdvancedPersistence.getInstance().getExpirationDate(),
                checked,
                new rx.functions.Action0() {
                    @Override
                    public void call() {
                        NordaRex_CardDetailsAdvancedPersistence.getInstance().setRecurrenceDay(checked);
                        load.stop();
                        // Persistence and the overlay are handled before this check, so they are
                        // updated even if the fragment was detached while the request ran.
                        if (getActivity() == null) return;
                        Toast.makeText(getContext(), "Dia de restabelecimento alterado com sucesso", Toast.LENGTH_SHORT).show();
                        getActivity().getSupportFragmentManager().popBackStack();

                    }
                },
                new rx.functions.Action0() {
                    @Override
                    public void call() {
                        // On failure the stored day is left unchanged and the screen stays open
                        // for another try.
                        load.stop();
                        if (getActivity() == null) return;
                        Toast.makeText(getContext(), "Ocorreu um problema ao alterar o dia de restabelecimento.", Toast.LENGTH_SHORT).show();


                    }
                });
    }

}
