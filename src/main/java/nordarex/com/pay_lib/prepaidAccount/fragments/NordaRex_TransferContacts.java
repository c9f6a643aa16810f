/*
 * Lists the contacts handed to the fragment and lets the user pick a transfer recipient, either by
 * tapping a row or by typing a phone number or e-mail into the search field. onCreate splits the
 * argument list into a full copy and a displayed copy. The text watcher set up in onCreateView
 * narrows the displayed copy from the full one. Both the row tap and the typed-number button end
 * in selectRecipient, which shows the host activity's loader, looks the identifier up and pushes
 * the next step. The host must be a NordaRex_TransferActivity, since selectRecipient casts to it.
 */
package nordarex.com.pay_lib.prepaidAccount.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRex_TelefoneEmailTextWatcherPrepaid;
import nordarex.com.pay_lib.NordaRex_TransactionManager;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_TransferActivity;
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_Statement_Contact;
import nordarex.com.pay_lib.utils.NordaRex_CustomDialogUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;

import rx.Subscriber;

/**
 * First transfer step: the phone contacts, filtered by name or number as the user types. A
 * contact, or the typed number or e-mail when nothing matches, is looked up among the accounts and
 * the transfer goes on to {@link NordaRex_TransferAdditionalInfo}.
 */
public class NordaRex_TransferContacts extends Fragment {

    /**
     * Key under which newInstance stores the list and onCreate reads it back.
     */
    private static final String ARG_CONTACTS = "contacts";

    /**
     * Unfiltered list, the source every search is narrowed from.
     */
    private ArrayList<NordaRex_Statement_Contact> allContacts;
    /**
     * MyAdapter keeps this very object, not a copy, so it must be changed in place and never
     * reassigned, or the rows would stop following the search.
     */
    private ArrayList<NordaRex_Statement_Contact> adapterContacts;
    private EditText etSearch;

    public NordaRex_TransferContacts() {
        // Required empty public constructor
    }

    /**
     * Always create the fragment through this method: onCreate reads the list from these arguments
     * and has no fallback.
     */
    public static NordaRex_TransferContacts newInstance(ArrayList<NordaRex_Statement_Contact> contacts) {
        NordaRex_TransferContacts fragment = new NordaRex_TransferContacts();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CONTACTS, contacts);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps only the digits, e.g. "(51) 99999 8888" gives "51999998888".
     */
    public static String unmask(String s) {
        // Input with no digits gives "", which the typed-number check then rejects as shorter than
        // 10.
        return s.replaceAll("[^0-9]", "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The unchecked cast matches the ArrayList stored by newInstance; the arguments are kept
        // by the fragment when it is recreated.
        allContacts = (ArrayList<NordaRex_Statement_Contact>) getArguments().getSerializable(ARG_CONTACTS);
        // A separate copy, so narrowing the displayed list never loses entries from allContacts
        // for later searches.
        adapterContacts = new ArrayList<>(allContacts);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nordarex_fragment_transfer_contacts, container, false);

        etSearch = (EditText) view.findViewById(R.id.et_search_contact);
        TextView tvHeader = (TextView) view.findViewById(R.id.tv_contacts_header);
        Button btnTypedNumber = (Button) view.findViewById(R.id.btn_transfer_typed_number);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_contacts);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets the displayed list itself, which the watcher below also receives.
        MyAdapter adapter = new MyAdapter(adapterContacts);
        recyclerView.setAdapter(adapter);

        // The watcher masks a typed number and narrows adapterContacts, which the adapter shows;
        // with no match it swaps the list header for the typed-number button.
        etSearch.addTextChangedListener(new NordaRex_TelefoneEmailTextWatcherPrepaid(etSearch, getActivity(), allContacts, adapterContacts, adapter, btnTypedNumber, tvHeader));

        // Starting state only: with no contacts at all the typed-number button replaces the header
        // until the watcher toggles them.
        btnTypedNumber.setVisibility(adapterContacts.isEmpty() ? View.VISIBLE : View.GONE);
        tvHeader.setVisibility(adapterContacts.isEmpty() ? View.GONE : View.VISIBLE);
        btnTypedNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so surrounding spaces do not break the e-mail match or the digit count.
                String typed = etSearch.getText().toString().trim();
                // An e-mail goes on as typed.
                if (android.util.Patterns.EMAIL_ADDRESS.matcher(typed).matches()) {
                    selectRecipient(typed, typed);
                    return;
                }
                // For example "(51) 99999-8888" gives "51999998888", 11 digits, which passes the
                // range check.
                String digits = unmask(typed);
                // A number with area code: 10 or 11 digits, or 12 or 13 with the country code.
                if (digits.length() < 10 || digits.length() > 13) {
                    // Reached for example by a 9-digit number typed without DDD.
                    NordaRex_CustomDialogUtil.getInstance(getActivity())
                            .show("Atenção", "Digite o número do celular com DDD ou o e-mail.", "Entendi", true);
                    return;
                }
                // The raw typed text is passed as the display name, while the identifier is
                // normalised, e.g. "51999998888" becomes "5551999998888".
                selectRecipient(typed, phoneIdentifier(digits));
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NordaRex_SystemUtils.overrideFonts(getActivity(), view);
    }

    /**
     * The number as the accounts know it: 55 + DDD + number.
     */
    private static String phoneIdentifier(String digits) {
        // Up to 11 digits get the country code prepended; 12 or 13 digits are taken as already
        // carrying it and pass unchanged.
        return digits.length() <= 11 ? "55" + digits : digits;
    }

    /**
     * Looks the phone or e-mail up among the accounts (customer/getAccountDataByTerm); a reply
     * carrying a customerId means the receiver has an account.
     */
    private void selectRecipient(final String name, final String identifier) {
        // The keyboard is closed before the loader covers the screen.
        NordaRex_SystemUtils.hideKeyboard(getActivity());

        // Held in a final local so the callbacks below can reach it.
        final NordaRex_TransferActivity activity = (NordaRex_TransferActivity) getActivity();
        activity.startLoader();

        // Exactly one of onError or onNext stops the loader; onCompleted has nothing left to do.
        NordaRex_TransactionManager.getInstance().getAccountDataByTerm(identifier, new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                activity.stopLoader();
                // Every failure, HTTP or network, shows the same connection-error dialog and keeps
                // the user on this screen.
                NordaRex_CustomDialogUtil.getInstance(activity).showConnectionError();
            }

            @Override
            public void onNext(JsonObject response) {
                activity.stopLoader();
                // True only when success is true and customerId is present and not null;
                // {"success":true,"customerId":null} gives false.
                boolean hasAccount = response.has("success") && response.get("success").getAsBoolean()
                        && response.has("customerId") && !response.get("customerId").isJsonNull();
                // The next step is pushed in both cases; hasAccount tells it whether the receiver
                // already has an account.
                activity.addFragmentOnTop(NordaRex_TransferAdditionalInfo.newInstance(hasAccount, name, identifier), "transfer");
            }
        });
    }

    /**
     * Rows of the contacts currently matching the search; a tap picks the contact.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        /**
         * Same list object the fragment filters, so getItemCount follows each search.
         */
        private final ArrayList<NordaRex_Statement_Contact> contacts;

        MyAdapter(ArrayList<NordaRex_Statement_Contact> contacts) {
            this.contacts = contacts;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nordarex_listitem_transfer_contact, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final NordaRex_Statement_Contact contact = contacts.get(position);
            String name = contact.getName();
            // An empty name gives an empty initial; "ana" gives "A".
            holder.tvInitial.setText(name.isEmpty() ? "" : name.substring(0, 1).toUpperCase());
            holder.tvName.setText(name);
            holder.tvPhone.setText(contact.getTelefone());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The contact's phone goes through the same unmask and country-code steps as a
                    // typed number, but skips the 10 to 13 digit check.
                    selectRecipient(contact.getName(), phoneIdentifier(unmask(contact.getTelefone())));
                }
            });
            // Each bound row gets the library fonts, with bold text kept bold.
            NordaRex_SystemUtils.overrideFonts(getActivity(), holder.itemView);
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvInitial, tvName, tvPhone;

            ViewHolder(View itemView) {
                super(itemView);
                tvInitial = (TextView) itemView.findViewById(R.id.tv_contact_initial);
                tvName = (TextView) itemView.findViewById(R.id.tv_contact_name);
                tvPhone = (TextView) itemView.findViewById(R.id.tv_contact_phone);
            }
        }
    }
}
