/*
 * Shows the summary of a new card share and sends it when the user confirms: the payer name from
 * the persisted user, the contact name and phone, the selected card and the monthly limit. Most
 * values come from the NordaRex_CardDetailsAdvancedPersistence singleton, which the limit screen
 * and the advanced options fill. For that reason, the limit and recurrence day passed as arguments
 * are replaced when the view is created, and the card is replaced on resume. Confirming starts a
 * loading animation, calls addSharedCard and reports the outcome to the host through
 * OnFinishedAddingParent. Cancelling asks first and then tells the host.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_ConfigManagerActivity;
import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_CreditCardPersistence;
import nordarex.com.pay_lib.NordaRex_CreditCardSharedDetails;
import nordarex.com.pay_lib.NordaRex_CreditCardSubFragment;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;
import nordarex.com.pay_lib.utils.Schedules;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;

import rx.Subscriber;
import rx.functions.Action0;

public class NordaRex_AddParentConfirmationFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance and onCreate.
     */
    private static final String ARG_SHARED_DETAILS = "shared_details";
    private static final String ARG_BRANDID = "arg_brandid";
    private static final String ARG_CONTACT_NAME = "arg_contact_name";
    private static final String ARG_CARD_ID = "arg_card_id";
    private static final String ARG_CARD_NUM = "arg_card_num";
    private static final String ARG_MONTHLY_LIMIT = "arg_monthly_limit";
    private static final String ARG_RECURRENCE_DAY = "arg_recurrence_day";
    private static final String ARG_PHONE_NUMBER = "arg_phone_number";

    /**
     * Always two decimals and no grouping, with the separator taken from the default locale:
     * 123456 cents gives 1234.56 and shows as "R$ 1234.56", or as "R$ 1234,56" under pt-BR.
     */
    private DecimalFormat df = new DecimalFormat("R$ 0.00");

    NordaRex_CreditCardSharedDetails sharedDetails;
    private byte brandid;
    private String contactName;
    private String cardId;
    private String phoneNumber;
    private String cardNumber;
    /**
     * Whole cents, as the limit screen computes them; together with recurrenceDay it is
     * overwritten from the singleton in onCreateView.
     */
    private int monthlyLimit;
    private int recurrenceDay;

    private View view;
    /**
     * Created on each confirm tap; the request callbacks stop it through this field.
     */
    private NordaRex_LoadingAnimation load;

    /**
     * Set in onAttach and cleared in onDetach; the subscriber treats null as detached and skips
     * its UI.
     */
    private OnFinishedAddingParent mListener;

    /**
     * Packs every value into the arguments, which the framework keeps across recreation;
     * monthlyLimit and recurrenceDay are later replaced in onCreateView.
     */
    public static NordaRex_AddParentConfirmationFragment newInstance(NordaRex_CreditCardSharedDetails sharedDetails,
                                                                    byte brandId,
                                                                    String contactPhoneNumber,
                                                                    String contactName,
                                                                    String cardId,
                                                                    String cardNumber,
                                                                    int monthlyLimit,
                                                                    int recurrenceDay) {

        NordaRex_AddParentConfirmationFragment fragment = new NordaRex_AddParentConfirmationFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SHARED_DETAILS, sharedDetails);
        args.putString(ARG_CONTACT_NAME, contactName);
        args.putByte(ARG_BRANDID, brandId);
        args.putString(ARG_PHONE_NUMBER, contactPhoneNumber);
        args.putString(ARG_CARD_ID, cardId);
        args.putString(ARG_CARD_NUM, cardNumber);
        args.putInt(ARG_MONTHLY_LIMIT, monthlyLimit);
        args.putInt(ARG_RECURRENCE_DAY, recurrenceDay);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sharedDetails = getArguments().getParcelable(ARG_SHARED_DETAILS);
            brandid = getArguments().getByte(ARG_BRANDID);
            contactName = getArguments().getString(ARG_CONTACT_NAME);
            phoneNumber = getArguments().getString(ARG_PHONE_NUMBER);
            cardId = getArguments().getString(ARG_CARD_ID);
            cardNumber = getArguments().getString(ARG_CARD_NUM);
            monthlyLimit = getArguments().getInt(ARG_MONTHLY_LIMIT);
            recurrenceDay = getArguments().getInt(ARG_RECURRENCE_DAY);
        }

        // getActivity is already set here because onAttach runs before onCreate.
        NordaRex_SystemUtils.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.nordarex_fragment_add_parent_confirmation, container, false);
        try {
            // A missing fullName key throws JSONException, which is only logged and leaves the
            // layout's default text.
            String fullName = 	NordaRexPayment.getPersistedUser().getString("fullName");
            TextView providerName = (TextView) view.findViewById(R.id.text_addparent_confirmationprovidername);
            providerName.setText(fullName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A null or empty name leaves the layout's default text.
        if ((contactName != null) && (!contactName.isEmpty())) {
            TextView contactNameTextView = (TextView) view.findViewById(R.id.text_addparent_confirmationbenefitedname);
            contactNameTextView.setText(contactName);
        }

        // Expects at least nine characters and drops the first two, so "5511987654321" gives "(11)
        // 98765-4321"; a null or shorter number throws here.
        String phonedFormatted = "(" + phoneNumber.substring(2, 4) + ") " +
                phoneNumber.substring(4, 9) + "-" +
                phoneNumber.substring(9);
        TextView phone = (TextView) view.findViewById(R.id.text_addparent_confirmationphone);
        phone.setText(phonedFormatted);

        // The card is shown by a separate fragment placed in this layout's frame; onResume swaps
        // it when the advanced options chose another card.
        NordaRex_CreditCardSubFragment cardFrag = NordaRex_CreditCardSubFragment.newInstance(cardId, false);
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_addparent_confirmationcard, cardFrag).commit();

        // The draft holds what the advanced options set; monthlyLimit is in cents, hence the
        // division by 100.0.
        monthlyLimit = NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurringBalance();
        // The recurrence day from the arguments is replaced as well; the limit screen passes 0,
        // but the value sent by addSharedCard is this one.
        recurrenceDay = NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurrenceDay();
        String formattedLimit = df.format(monthlyLimit / 100.0);
        TextView limitTextView = (TextView) view.findViewById(R.id.text_addparent_confirmationlimit);
        limitTextView.setText(formattedLimit);

        view.findViewById(R.id.button_addparent_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks before cancelling: "Sim" hands control to the host and "Não" only closes
                // the dialog.
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                adb.setTitle("Atenção");
                adb.setMessage("Realmente deseja cancelar?");
                adb.setPositiveButton("Sim", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {mListener.onAddParentCanceled();}
                });
                adb.setNegativeButton("Não", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {d.dismiss();}
                });
                adb.setIcon(R.drawable.nordarex_logo_4all);
                adb.show();
            }
        });

        view.findViewById(R.id.button_addparent_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The animation covers the whole window through the decor view and is stored in
                // load so the callbacks can stop it.
                load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
                load.start();

                // The singleton keeps week days boxed; they are copied into an int[] for the
                // request, and a null list is passed on as null.
                ArrayList<Integer> arrayList = NordaRex_CardDetailsAdvancedPersistence.getInstance().getWeekDays();
                int[] convertedArray = null;
                if (arrayList != null) {
                    convertedArray = new int[arrayList.size()];
                    for (int i = 0; i < convertedArray.length; i++) {
                        convertedArray[i] = arrayList.get(i);
                    }
                }
                Subscriber sub = requestSubscriber();
                // Every setting besides phone, card, limit and recurrence day is taken from the
                // singleton as the advanced options left it.
                int totalLimit = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTotalTransactionLimit();
                int transactionLimit = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTransactionPriceLimit();
                ArrayList<Schedules> schedules = NordaRex_CardDetailsAdvancedPersistence.getInstance().getSchedules();
                String expirationDate = NordaRex_CardDetailsAdvancedPersistence.getInstance().getExpirationDate();

                // The share recurs every 1 month. The subscriber and both actions each stop the
                // loading animation. The first action reports success to the host; the second
                // shows an error dialog and leaves this screen in place so the user can try again.
                NordaRex_FamilyProfileManager.getSharedInstance()
                    .addSharedCard(phoneNumber, convertedArray, schedules, transactionLimit, totalLimit,
                        cardId, monthlyLimit, recurrenceDay, expirationDate,
                        NordaRex_FamilyProfileManager.IntervalType.MONTHS, 1, sub,
                            new Action0() {
                                @Override
                                public void call() {
                                    Toast.makeText(getContext(), "Cartão compartilhado com sucesso", Toast.LENGTH_SHORT).show();
                                    load.stop();
                                    mListener.onAddParentSuccess();
                                }
                            },
                            new Action0() {
                                @Override
                                public void call() {
                                    load.stop();
                                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                                    adb.setTitle("Perfil família");
                                    adb.setMessage("Ocorreu um problema ao compartilhar seu cartão, verifique se você já compartilhou seu com essa pessoa ou tente novamente");
                                    adb.setPositiveButton(android.R.string.ok, null);
                                    adb.setIcon(R.drawable.nordarex_logo_4all);
                                    adb.show();
                                }
                            }
                    );
            }
        });

        // Opens the advanced options with the current card and contact; when this fragment
        // resumes, onResume picks up any card chosen there.
        view.findViewById(R.id.layout_button_advanced_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NordaRex_ConfigManagerActivity)getActivity())
                        .addSharedCardDetailsAdvancedFragment(true, sharedDetails, cardNumber, brandid, phoneNumber, cardId);
            }
        });
        return view;
    }

    /**
     * Builds the subscriber handed to addSharedCard: an error is logged and its message shown, and
     * a value is treated as success. Both paths stop the animation first and skip the UI once the
     * fragment is detached.
     */
    private Subscriber requestSubscriber() {
        return new Subscriber() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                load.stop();
                // mListener is null only after onDetach, so a detached fragment shows nothing.
                if (mListener == null) {
                    return;
                }
                NordaRex_SystemUtils.showThrowableMessage(e, getContext());
            }
            @Override
            public void onNext(Object o) {
                load.stop();
                if (mListener == null) {
                    return;
                }
                Toast.makeText(getContext(), "Cartão compartilhado com sucesso", Toast.LENGTH_SHORT).show();
                mListener.onAddParentSuccess();
            }

        };
    }


    @Override
    public void onResume() {
        super.onResume();
        // Only logged when the host has no support action bar; the steps below still run.
        try {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Confirmação");
            ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        NordaRex_SystemUtils.hideKeyboard(getActivity());
        NordaRex_SystemUtils.overrideFonts(getContext(), view);

        // Use the card set in the advanced options persistence, if there is one
        if (NordaRex_CardDetailsAdvancedPersistence.getInstance().getCardId() != null) {
            cardId = NordaRex_CardDetailsAdvancedPersistence.getInstance().getCardId();
            NordaRex_CreditCard nordarexCard = NordaRex_CreditCardPersistence.getInstance().getSavedCreditCard(cardId);
            cardNumber = nordarexCard.getCreditCardNumber();
            brandid = nordarexCard.getBrandId();
            NordaRex_CreditCardSubFragment cardFrag = NordaRex_CreditCardSubFragment.newInstance(cardId, false);
            // A card sub-fragment replaces the one in the same frame on each resume where a
            // persisted card id exists.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_addparent_confirmationcard, cardFrag).commit();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws on attach when the host does not implement OnFinishedAddingParent, so mListener
        // is non-null while the fragment is attached.
        if (context instanceof OnFinishedAddingParent) {
            mListener = (OnFinishedAddingParent) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that late request callbacks see the fragment as detached.
        mListener = null;
    }

    /**
     * Callbacks to the host: success after the share is created, and cancel after the user
     * confirms cancelling.
     */
    public interface OnFinishedAddingParent {
        void onAddParentSuccess();
        void onAddParentCanceled();
    }

}
