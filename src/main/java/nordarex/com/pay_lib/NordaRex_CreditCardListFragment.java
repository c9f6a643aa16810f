/*
 * Shows the signed-in user's payment cards in a RecyclerView and lets them pick one, make one the
 * default, add one or delete one. Card JSON is fetched through NordaRex_CreditCardManager, rebuilt
 * into NordaRex_CreditCard objects and written to persistence. The list is then read back from
 * NordaRex_UserManager, filtered by the flags from the arguments and bound through MyAdapter,
 * which always ends with an add-card row. Row taps either hand a card id to a callback, set the
 * default card (optionally moving subscriptions to it), or open the context menu. The adapter's
 * stored position links a tapped row to onCreateContextMenu and onContextItemSelected. onAttach
 * must create dmAdapter before onCreateView passes it to setupRecyclerView.
 */
package nordarex.com.pay_lib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_FamilyProfilePersistance;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class NordaRex_CreditCardListFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; onDetach passes it to NordaRex_Lib4all.unbindDrawables.
     */
    private View view;
    /**
     * Bundle keys written by the newInstance overloads and read back once in onCreate into the
     * show flags, notShowCreditCardId and notShowPATCard.
     */
    private static final String ARG_SHOWPROVIDED = "show_provided_cards_from_third_party";
    private static final String ARG_SHOWCREDITCARDONLY = "show_credit_card_type_only";
    private static final String ARG_SHOWDEFAULTCARD = "show_default_card";
    private static final String ARG_NOTSHOWCREDITCARD = "not_show_creditcard";
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Created in onAttach and replaced by a fresh MyAdapter after each default-card change.
     * onDetach sets it to null. The context-menu methods read its list and its stored position, so
     * they always act on the adapter that is currently installed.
     */
    private MyAdapter dmAdapter;
    /**
     * Filled from NordaRex_Lib4all only when a deletion succeeds, just before the deletion event
     * is logged.
     */
    private FireBaseAnalytics firebaseAnalytics;

    /**
     * When set, a tap on a card row in MyAdapter finishes the host activity and passes the card id
     * here instead of setting a default or opening the menu.
     */
    private NordaRex_PickCardCallback callback;
    /**
     * When true, filterCards drops every card whose type is 4 or 5, whatever the other flags say.
     */
    private boolean notShowPATCard;
    private static final String ARG_NOTSHOWPATCARD = "not_show_PatCard";

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * configuration travels in the arguments Bundle, not in constructor parameters.
     */
    public NordaRex_CreditCardListFragment(){}

    /**
     * Read at tap time, not at bind time. When true, a card tap tries to make that card the
     * default, and a successful change then presses back. When false, a tap opens the context
     * menu.
     */
    boolean selectCard = false;
    /**
     * The card with this id (compared ignoring case) is skipped in populateCreditCard, so it is
     * never persisted by a refresh from this fragment. When non-null it also switches the action
     * bar title and adds a flag to the add-card intent.
     */
    private String notShowCreditCardId = null;
    /**
     * Loading overlay shared by setDefaultCC and migrationSubscriptionForCreditCardDefault, so the
     * migration step can stop the overlay that setDefaultCC started. deleteCard uses its own local
     * overlay instead.
     */
    NordaRex_LoadingAnimation load;


    /**
     * Picker-style instance: cards provided by others are hidden, type-2 cards are dropped,
     * default handling stays on, and one card id is excluded. No PAT flag is written, so onCreate
     * reads it as false.
     */
    public static NordaRex_CreditCardListFragment newInstance(final String notShowCreditCardId){

        NordaRex_CreditCardListFragment fragment = new NordaRex_CreditCardListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOWPROVIDED,false);
        args.putBoolean(ARG_SHOWCREDITCARDONLY,true);
        args.putBoolean(ARG_SHOWDEFAULTCARD,true);
        args.putString(ARG_NOTSHOWCREDITCARD, notShowCreditCardId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Caller chooses the three show flags. No card id is excluded and the PAT flag stays absent,
     * which onCreate reads as false.
     */
    public static NordaRex_CreditCardListFragment newInstance(final boolean showCardsFromThirdParty, final boolean showCreditCardOnly, final boolean showDefaultCard){
        NordaRex_CreditCardListFragment fragment = new NordaRex_CreditCardListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOWPROVIDED,showCardsFromThirdParty);
        args.putBoolean(ARG_SHOWCREDITCARDONLY,showCreditCardOnly);
        args.putBoolean(ARG_SHOWDEFAULTCARD,showDefaultCard);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Same as the three-flag overload, plus an explicit PAT flag that makes filterCards drop card
     * types 4 and 5.
     */
    public static NordaRex_CreditCardListFragment newInstance(final boolean showCardsFromThirdParty, final boolean showCreditCardOnly, final boolean showDefaultCard, final boolean notShowPATcard){
        NordaRex_CreditCardListFragment fragment = new NordaRex_CreditCardListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOWPROVIDED,showCardsFromThirdParty);
        args.putBoolean(ARG_SHOWCREDITCARDONLY,showCreditCardOnly);
        args.putBoolean(ARG_SHOWDEFAULTCARD,showDefaultCard);
        args.putBoolean(ARG_NOTSHOWPATCARD,notShowPATcard);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.nordarex_fragment_cardlists, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_cardList_cards);

        // The first rows come from what is already persisted, so the list shows cards before any
        // network refresh answers. dmAdapter must already exist here, which onAttach ensures.
        setupRecyclerView(dmAdapter);

        // Row listeners call openContextMenu on the item view. The item view has no menu listener
        // of its own, so the request goes up to this RecyclerView, and the fragment's
        // onCreateContextMenu builds the menu.
        registerForContextMenu(recyclerView);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout_cardList_reloadCCs);
        // Spinner colour comes from the library's primary colour resource.
        swipeRefresh.setColorSchemeColors(getContext().getResources().getColor(R.color.nordaRexPrimaryColor));

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        // Title depends only on whether a card id was excluded, which only the single-String
        // newInstance sets: "Selecione um cartão" in that picker mode, "Meus cartões" otherwise.
        if(notShowCreditCardId != null){
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Selecione um cartão");
        }else{
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Meus cartões");
        }
        // Pull-to-refresh runs the same network fetch; both of its callbacks turn the spinner off.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onRefreshList();
            }
        });

        // Fonts are overridden over the whole inflated tree. onRefreshList and each row bind
        // repeat this for views created later.
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
        return view;
    }

    /**
     * Must be called before the user taps a row, since the click listeners read the field when a
     * tap happens.
     */
    public void setSelectCard(boolean selectCard){
        this.selectCard = selectCard;
    }



    /**
     * Without arguments the defaults are: provided cards shown, all types shown, default handling
     * on, no excluded id, PAT types kept. With arguments, a missing boolean key reads as false,
     * except show_default_card, which defaults to true. For example, newInstance(String) never
     * writes the PAT key, so notShowPATCard is false.
     */
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showProvidedCards = getArguments() != null ? getArguments().getBoolean(ARG_SHOWPROVIDED) : true;
        showCreditCardOnly = getArguments() != null ? getArguments().getBoolean(ARG_SHOWCREDITCARDONLY) : false;
        showDefaultCard = getArguments() != null ? getArguments().getBoolean(ARG_SHOWDEFAULTCARD, true) : true;
        notShowCreditCardId = getArguments() != null ? getArguments().getString(ARG_NOTSHOWCREDITCARD, null) : null;
        notShowPATCard = getArguments() != null ? getArguments().getBoolean(ARG_NOTSHOWPATCARD) : false;

        // The first fetch starts before any view exists. Its result is applied only if isVisible()
        // is true when it arrives; otherwise the rows drawn from persistence in onCreateView stay.
        onRefreshList();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Guarded because getActivity() or its action bar may be missing; a failure is only
        // logged.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only when an active card exists: if its brand is not in the accepted list, a warning
        // dialog is shown, and the list is refreshed either way. With no active card, onResume
        // does no refresh. So on first show with an active card, both onCreate and onResume start
        // a fetch.
        if (NordaRex_Lib4all.getActiveCC() != null) {
            if (!NordaRex_AcceptPaymentTypesUtil.getInstance().listContainsBrandId(NordaRex_Lib4all.getActiveCC().getBrandId())) {
                new AlertDialog.Builder(getContext())
                        .setTitle("Erro")
                        .setMessage("Seu cartão principal não é aceito neste aplicativo. Por favor, escolha outro cartão.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setIcon(R.drawable.nordarex_logo_4all)
                        .show();
            }

            onRefreshList();
        }
    }

    /**
     * The request is subscribed on a new thread and its result observed on the main thread, so the
     * callbacks may touch views. On success, persisted cards are cleared, each entry of "cardList"
     * is rebuilt by populateCreditCard, and the persisted list is filtered and handed to the
     * adapter, which sorts it by numeric id.
     */
    public void onRefreshList() {
        NordaRex_CreditCardManager.getSharedInstance().getCreditCardList()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JsonObject>() {
                    @Override
                    public void call(JsonObject creditCardListObject) {
                        // A response that arrives while the fragment is not visible is dropped
                        // completely, including the persistence update below, so nothing is
                        // cleared or rewritten in that case.
                        if (!isVisible()) return;

                        // Clearing first means cards removed on the server disappear locally;
                        // populateCreditCard then adds back each card it accepts.
                        NordaRex_UserPersistence.getInstance().clearCardList();

                        JsonObject[] creditCardList = new Gson().fromJson(creditCardListObject.getAsJsonArray("cardList"), JsonObject[].class);

                        for (JsonObject object : creditCardList) {
                            populateCreditCard(object);
                        }

                        // The rows come from NordaRex_UserManager's list, not from the parsed JSON
                        // objects. What appears therefore depends on what populateCreditCard
                        // passed to addCardToPersistance.
                        ArrayList<NordaRex_CreditCard> userCardList = NordaRex_UserManager.getInstance().getUserCardList();

                        // setCcListItens stores and sorts the filtered list; notifyDataSetChanged
                        // then rebinds every row, including the trailing add-card row.
                        dmAdapter.setCcListItens(filterCards(userCardList));
                        dmAdapter.notifyDataSetChanged();
                        swipeRefresh.setRefreshing(false);

                        NordaRex_SystemUtils.overrideFonts(getContext(),getView());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Same visibility guard as the success path. When visible, the spinner
                        // stops and a generic connection error dialog is shown; the current rows
                        // stay unchanged.
                        if (!isVisible()) return;

                        throwable.printStackTrace();
                        swipeRefresh.setRefreshing(false);

                        new AlertDialog.Builder(getContext())
                                .setTitle("Erro ao atualizar lista")
                                .setMessage("Erro ao atualizar lista de cartões. Verifique sua conexão.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setIcon(R.drawable.nordarex_logo_4all)
                                .show();
                    }
                });
    }

    /**
     * Maps one server card object to a NordaRex_CreditCard and persists it. Each key read with
     * get(...) must be present, because JsonObject.get returns null for a missing key and the
     * following getAs call would then throw.
     */
    private void populateCreditCard(JsonObject object) {
        String CardIdArr = object.get("cardId").getAsString();
        
        // Se o cartão que não é para ter seu id exibido
        if(notShowCreditCardId != null && notShowCreditCardId.equalsIgnoreCase(CardIdArr)) {
            return;
        }
        
        NordaRex_CreditCard card = new NordaRex_CreditCard();
        card.setCreditCardId(object.get("cardId").getAsString());
        // brandId and status are read as bytes. filterCards compares status against 1 and 98, and
        // the adapters compare brandId against accepted lists and drawables.
        card.setBrandId(object.get("brandId").getAsByte());
        card.setCreditCardNumber(object.get("lastDigits").getAsString());
        card.setCredicardExpirationDate(object.get("expirationDate").getAsString());
        card.setCreditCardStatus(object.get("status").getAsByte());
        // Only the presence of the "default" key counts. An object carrying "default": false is
        // still marked as default.
        card.setDefault(object.has("default"));
        card.setCcType(object.get("type").getAsInt());
        card.setShared(object.get("shared").getAsBoolean());
        card.setBrandLogoUrl(object.get("brandLogoUrl").getAsString());

        card.setDescription(object.get("description").getAsString());
        card.setShowBalance(object.get("showBalance").getAsBoolean());
        card.setBalanceMessage(object.get("balanceMessage").getAsString());
        card.setAskCvv(object.get("askCvv").getAsBoolean());
        card.setCvvFormat(object.get("cvvFormat").getAsString());
        card.setCvvMessage(object.get("cvvMessage").getAsString());
        card.setBin(object.get("bin").getAsString());

        // Balance is set only when showBalance is true and "balance" is not JSON null. In that
        // case the "balance" key must exist, or isJsonNull is called on null.
        if(object.get("showBalance").getAsBoolean() && !object.get("balance").isJsonNull()) {
            card.setBalanceValue(object.get("balance").getAsInt());
        }

        // Persistence depends on the shared-details entries. Each entry for another customer
        // persists the card once more without details. Each entry for the current customer with
        // status 1 adds that detail and persists again. An entry for the current customer with any
        // other status persists nothing. Example: entries [other customer, me with status 2]
        // persist the card once with no details; a single entry [me with status 2] persists it
        // never.
        if (object.has("sharedDetails")) {
            JsonArray sharedDetailsList = object.getAsJsonArray("sharedDetails");

            if (sharedDetailsList.size() > 0) {
                // If the persisted user has no readable customerId, the JSONException is logged
                // and the loop still runs with the initial value.
                String customerId = "";
                try {
                    customerId = NordaRexPayment.getPersistedUser().getString("customerId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                for (int i = 0; i < sharedDetailsList.size(); i++) {
                    JsonObject jsonObject = sharedDetailsList.get(i).getAsJsonObject();

                    if(jsonObject.get("customerId").getAsString().equals(customerId)) {
                        if (jsonObject.get("status").getAsInt() == 1) {
                            NordaRex_CreditCardSharedDetails sharedDetails = new NordaRex_CreditCardSharedDetails();
                            sharedDetails.setCardId(object.get("cardId").getAsString());
                            sharedDetails.setProvider(jsonObject.get("provider").getAsBoolean());
                            sharedDetails.setCustomerId(jsonObject.get("customerId").getAsString());
                            sharedDetails.setIdentifier(jsonObject.get("identifier").getAsString());
                            sharedDetails.setStatus(jsonObject.get("status").getAsInt());
                            sharedDetails.setBalance(jsonObject.get("balance").getAsInt());
                            sharedDetails.setIntervalType(jsonObject.get("intervalType").getAsInt());
                            sharedDetails.setIntervalValue(jsonObject.get("intervalValue").getAsInt());
                            sharedDetails.setRecurringBalance(jsonObject.get("recurringBalance").getAsInt());
                            sharedDetails.setLastRecurringDate(jsonObject.get("lastRecurringDate").getAsString());
                            sharedDetails.setNextRecurringDate(jsonObject.get("nextRecurringDate").getAsString());

                            // The detail is added to the same card object that earlier iterations
                            // may already have passed to addCardToPersistance, so what ends up
                            // stored depends on how that method keeps references.
                            card.getSharedDetails().add(sharedDetails);
                            NordaRex_CreditCardManager.getSharedInstance().addCardToPersistance(card);
                        }
                    } else {
                        NordaRex_CreditCardManager.getSharedInstance().addCardToPersistance(card);
                    }
                }
            } else {
                // An empty "sharedDetails" array is treated like a missing one: the card is
                // persisted once with no details.
                NordaRex_CreditCardManager.getSharedInstance().addCardToPersistance(card);
            }
        } else {
            NordaRex_CreditCardManager.getSharedInstance().addCardToPersistance(card);
        }
    }

    /**
     * Runs before onCreate and onCreateView, so the adapter exists when setupRecyclerView first
     * needs it. It starts with the unfiltered persisted list; setupRecyclerView replaces that with
     * the filtered one before attaching it.
     */
    public void onAttach(final Context context) {
        super.onAttach(context);
        dmAdapter = new MyAdapter(NordaRex_UserManager.getInstance().getUserCardList(), getContext());
    }

    /**
     * Installs a new LinearLayoutManager on every call and sets the passed adapter, filled with
     * the filtered and id-sorted persisted cards. The parameter shadows the field, so callers that
     * build a new adapter must also assign it to dmAdapter, as setDefaultCC does.
     */
    public void setupRecyclerView(final MyAdapter dmAdapter) {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        ArrayList<NordaRex_CreditCard> userCardList = NordaRex_UserManager.getInstance().getUserCardList();
        dmAdapter.setCcListItens(filterCards(userCardList));
        recyclerView.setAdapter(dmAdapter);

    }

    /**
     * Set once in onCreate from the arguments and read by filterCards and by both adapters during
     * binding.
     */
    private boolean showCreditCardOnly;
    private boolean showProvidedCards;
    private boolean showDefaultCard;

    /**
     * Returns a new list and leaves the input untouched. A card is kept only if its status is 1 or
     * 98 and it passes the type flags. After that, a card with no shared details is kept; a card
     * whose first detail is a provider is kept; any other shared card is kept only when
     * showProvidedCards is set and hasAcceptedProvidedCard is true. Example: a status-1, type-2
     * card with showCreditCardOnly true is dropped; a status-98, type-1, unshared card is kept.
     */
    public ArrayList<NordaRex_CreditCard> filterCards(final ArrayList<NordaRex_CreditCard> creditCardList) {
        ArrayList<NordaRex_CreditCard> filteredList = new ArrayList<>();

        for (NordaRex_CreditCard card: creditCardList){
            if((card.getCreditCardStatus() == 1 || card.getCreditCardStatus() == 98)) {
                
                // Type 2 is checked before types 4 and 5, but each check only removes cards, so
                // the order does not change the result.
                if (showCreditCardOnly == true && card.getCcType() == 2) {
                    continue;
                } else if(notShowPATCard == true && (card.getCcType() == 4 || card.getCcType() == 5)){
                    continue;
                }

                if (card.getSharedDetails().isEmpty()) {
                    filteredList.add(card);
                } else {
                    //card we own
                    if (card.getSharedDetails().get(0).isProvider()) {
                        filteredList.add(card);
                    } else {
                        if (showProvidedCards) {
                            if (hasAcceptedProvidedCard(card)) {
                                filteredList.add(card);
                            }
                        }
                    }
                }
            }
        }

        return filteredList;
    }

    /**
     * True as soon as any shared detail has the current customer's id (compared ignoring case) and
     * status 1. False when the customer id cannot be read or no detail matches; an empty details
     * list also gives false.
     */
    private boolean hasAcceptedProvidedCard(NordaRex_CreditCard card) {
        String customerId = "";

        try {
            customerId = NordaRexPayment.getPersistedUser().getString("customerId");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        for (NordaRex_CreditCardSharedDetails details: card.getSharedDetails()) {
            if (details.getCustomerId().equalsIgnoreCase(customerId)) {
                if (details.getStatus() == 1) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Stops the refresh spinner and its animation. It relies on swipeRefresh having been set in
     * onCreateView.
     */
    public void onStop() {
        super.onStop();
        swipeRefresh.setRefreshing(false);
        swipeRefresh.clearAnimation();
    }


    public void onPause(){
        super.onPause();
        // The null check covers a pause that happens before onCreateView has assigned the layout.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
            swipeRefresh.destroyDrawingCache();
            swipeRefresh.clearAnimation();
        }
    }

    @Override
    public void onDetach() {
        // After this the adapter field is null, and the action bar is hidden again to balance the
        // show in onCreateView and onResume.
        super.onDetach();
        dmAdapter = null;
        NordaRex_Lib4all.unbindDrawables(view);
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Binds the card list plus one extra add-card row at the end. The position field records the
     * last tapped or long-pressed row so the fragment's context-menu methods know which card was
     * meant.
     */
    public class MyAdapter extends RecyclerView.Adapter {

        private ArrayList<NordaRex_CreditCard> ccListItens;
        /**
         * View type for card rows; the trailing row reports -1, and onCreateViewHolder treats any
         * other value as the add-card layout.
         */
        private final static int CREDITCARD = 0;
        private Context context;
        /**
         * Written by the click and long-click listeners before they open the context menu. It
         * stays 0 until the first tap, and a new adapter from setDefaultCC starts again at 0.
         */
        private int position;
        /**
         * Reassigned on every bind, so it refers to the checkbox of the row bound most recently;
         * each bind uses it right after assigning it.
         */
        private CheckBox cb_ccType;

        public void setPosition(final int position) {
            this.position = position;
        }

        public int getPosition() {
            return this.position;
        }

        /**
         * Keeps the list reference it is given; setCcListItens later swaps in a filtered and
         * sorted list.
         */
        public MyAdapter(final ArrayList<NordaRex_CreditCard> ccListItens, final Context context) {
            this.ccListItens = ccListItens;
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Both layouts are wrapped in the same holder type, so onBindViewHolder can cast every
            // holder to CreditCardViewHolder.
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = null;

            if (viewType == CREDITCARD) {
                view = inflater.inflate(R.layout.nordarex_listitem_cc_paymentform, parent, false);
            } else {
                //Add credit card button
                view = inflater.inflate(R.layout.nordarex_listitem_cardlistfragment_addcard, parent, false);
            }

            return new CreditCardViewHolder(view);
        }

        /**
         * True if at least one of the card's pay types appears in the accepted pay-type list. An
         * empty list gives false. The loop does not stop early, but the result is the same.
         */
        private Boolean cardTypeIsAccepted(ArrayList<PAYTYPE> listPayType){
            Boolean found = false;

            for(PAYTYPE payType : listPayType){
                if(NordaRex_AcceptPaymentTypesUtil.getInstance().getPaytypes().contains(payType)){
                    found = true;
                }
            }
            return found;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Indexes below the list size are cards; the single index equal to the size is the
            // add-card row, matching getItemCount's extra row.
            if (position < ccListItens.size()) {
                final NordaRex_CreditCard aux = ccListItens.get(position);
                final CreditCardViewHolder itemHolder = (CreditCardViewHolder) holder;
                itemHolder.setCc(aux);

                final TextView textViewCCDescription = (TextView) itemHolder.getV().findViewById(R.id.textview_ccItemList_mask);
                // Quote characters are stripped from the last digits, which are shown after the
                // mask string resource with three spaces between them.
                textViewCCDescription.setText(getResources().getString(R.string.component_ccMask) + "   " + aux.getCreditCardNumber().replaceAll("\"", ""));

                // The typeface is loaded from assets on every bind, which needs the fragment
                // attached to an activity at bind time.
                final Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Dosis-Regular_4all.ttf");
                textViewCCDescription.setTypeface(typeface);
                textViewCCDescription.setTextColor(getResources().getColor(R.color.black));

                final ImageView imageCardFlag = (ImageView) itemHolder.getV().findViewById(R.id.imageview_ccItemList_cardDetails);
                // The logo URL gets ".png" appended; the default card drawable is shown until
                // Picasso has loaded the image.
                Picasso.with(context).
                        load(aux.getBrandLogoUrl() + ".png").
                        placeholder(R.drawable.ic_card_default).
                        into(imageCardFlag);

                final TextView textViewCCType = (TextView) itemHolder.getV().findViewById(R.id.textview_ccItemList_ccType);
                final TextView textViewCCShowBalance = (TextView) itemHolder.getV().findViewById(R.id.textview_showBalance);

                textViewCCType.setTypeface(typeface);
                textViewCCType.setTextColor(getResources().getColor(R.color.black));
                textViewCCType.setText(aux.getDescription());

                // A shared card shows its first detail's identifier instead of the description,
                // but only when that detail is not the provider, meaning the card was shared with
                // this user rather than by them.
                boolean shouldShowIdentifier =  aux.getSharedDetails().size() > 0;
                // Visibility is set in both branches because holders are reused; a row that showed
                // a balance before must be hidden again when it is bound to a card without one.
                if(aux.isShowBalance()){
                    textViewCCShowBalance.setText(aux.getBalanceMessage());
                    itemHolder.getV().findViewById(R.id.textview_showBalance).setVisibility(View.VISIBLE);
                } else {
                    itemHolder.getV().findViewById(R.id.textview_showBalance).setVisibility(View.GONE);
                }

                if(shouldShowIdentifier) {
                    boolean shouldPutIdentifier = !aux.getSharedDetails().get(0).isProvider();

                    if(shouldPutIdentifier) {
                        textViewCCType.setText(aux.getSharedDetails().get(0).getIdentifier());
                    }
                }

                this.cb_ccType =  (CheckBox)itemHolder.getV().findViewById(R.id.checkbox_cctype);
                // Long-press is wired only when default handling is on. It stores this row's
                // position before opening the menu, because onCreateContextMenu reads the card at
                // the stored position.
                if(showDefaultCard) {
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            setPosition(position);
                            Log.d("cc list frag", "pos " + position);
                            // The item view registers no menu listener of its own, so
                            // View.showContextMenu passes the request up to the RecyclerView that
                            // the fragment registered.
                            getActivity().openContextMenu(v);
                            return true;
                        }
                    });
                }

                // Set on every bind because a reused checkbox keeps its old state; the box only
                // mirrors isDefault here.
                if(aux.isDefault()){
                    cb_ccType.setChecked(true);
                }else{
                    cb_ccType.setChecked(false);
                }

                cb_ccType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    }
                });

                // A card tap has three outcomes. With a callback, the activity is finished and the
                // card id is returned. In select mode, an accepted card becomes the default, and
                // an unaccepted card gets a warning. Otherwise the context menu opens. The
                // position used is the one captured when the row was bound.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (callback != null){
                            // finish() only requests the activity to close and does not end this
                            // method, so the callback still receives the id right after.
                            getActivity().finish();
                            callback.callBack(ccListItens.get(position).getCreditCardId());
                        }else{
                            setPosition(position);
                            Log.d("cc list frag", "pos " + position);
                            if(selectCard){
                                // Acceptance here needs both the brand in NordaRex_AcceptedCards
                                // and at least one accepted pay type. onResume and the context
                                // menu check brands against NordaRex_AcceptPaymentTypesUtil
                                // instead.
                                if (NordaRex_AcceptedCards.getInstance().listContains(aux.getBrandId()) == true && cardTypeIsAccepted(aux.getPaytype())) {
                                      setDefaultCC(ccListItens.get(position));
                                } else {
                                    new AlertDialog.Builder(getContext())
                                            .setTitle("Atenção")
                                            .setMessage("Este cartão não é aceito para esta transação, por favor escolha outro.")
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).setIcon(R.drawable.nordarex_logo_4all)
                                            .show();
                                }
                            }else{
                                getActivity().openContextMenu(v);
                            }

                            // The log line runs after every non-callback tap, whichever branch was
                            // taken.
                            Log.v("teste", "Seta como default!!!");
                        }

                    }
                });

                // The delete icon always asks for confirmation first; deleteCreditCard shows the
                // dialog, and deleteCard runs only on "Sim".
                itemHolder.getV().findViewById(R.id.imageview_delete_cc).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.v("teste", "Deleta cartão!!!");
                        deleteCreditCard(aux);
                    }
                });

            } else {
                // Add-card row: its button opens the account wizard without a payment step.
                final CreditCardViewHolder iholder = (CreditCardViewHolder) holder;

                iholder.getV().findViewById(R.id.button_cardListFrag_addCard)
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                showAddCard(false);

                            }
                        });
            }

            NordaRex_SystemUtils.overrideFonts(getContext(), holder.itemView );
        }

        /**
         * Opens NordaRex_WizardAccount with type 1 and the callback extra false. When a card is
         * excluded, the wizard gets a notShowCreditCardId flag set to true, not the id itself. The
         * result comes back to onActivityResult under RESULT_ADDCARD.
         */
        private void showAddCard(boolean makePayment){
            Intent it = new Intent(getActivity(), NordaRex_WizardAccount.class);
            if (notShowCreditCardId != null) it.putExtra("notShowCreditCardId", true);

            it.putExtra("type", 1);
            it.putExtra("extra_login_with_payment", makePayment);
            it.putExtra("extra_call_callback", false);
            // RESULT_ADDCARD refreshes the list only when the wizard returns RESULT_OK.
            startActivityForResult(it, NordaRex_CreditCardListManager.RESULT_ADDCARD);

        }

        /**
         * Appends to the current list without re-sorting or notifying the RecyclerView.
         */
        private void addCreditCard(final NordaRex_CreditCard creditCard) {
            ccListItens.add(creditCard);
        }

        @Override
        public int getItemCount() {
            // One more than the card count for the add-card row, so an empty list still shows a
            // single row with the add button.
            return ccListItens.size() + 1;
        }

        @Override
        public int getItemViewType(final int position) {
            if (position < ccListItens.size()) {
                return CREDITCARD;
            } else {
                return -1;
            }
        }


        /**
         * Stores the list it is given and sorts that same list in place, so the caller's list is
         * reordered too. Ids must parse as int or a NumberFormatException is thrown. Example: ids
         * "12" and "3" give 12 - 3 = 9, so "3" comes first, in numeric rather than text order. The
         * subtraction is correct only while the two ids differ by less than the int range.
         */
        public void setCcListItens(final ArrayList<NordaRex_CreditCard> ccListItens) {
            this.ccListItens = ccListItens;
            Collections.sort(ccListItens, new Comparator<NordaRex_CreditCard>() {
                public int compare(NordaRex_CreditCard o1, NordaRex_CreditCard o2) {
                    return Integer.parseInt(o1.getCreditCardId()) - Integer.parseInt(o2.getCreditCardId());
                }
            });
        }

        /**
         * Holds the bound card and its root view. Unlike the holder in DynamicRecyclerAdapter, it
         * registers no context-menu listener, which is why menus from MyAdapter rows come from the
         * fragment.
         */
        private class CreditCardViewHolder extends RecyclerView.ViewHolder {
            private NordaRex_CreditCard cc;
            private View v;
            public CreditCardViewHolder(final View v) {
                super(v);
                this.v = v;
            }
            public void setCc(final NordaRex_CreditCard cc) {
                this.cc = cc;
            }
            public View getV() {
                return v;
            }
        }
    }

    /**
     * Another adapter with the same cards-plus-add-row shape. It uses a different row layout,
     * local brand drawables, fixed type labels and a default-card marker, and its holder builds
     * its own context menu from the bound card.
     */
    private class DynamicRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<NordaRex_CreditCard> ccListItens;
        private final int CREDITCARD = 0;
        private int position;

        public DynamicRecyclerAdapter(final ArrayList<NordaRex_CreditCard> ccListItens) {
            this.ccListItens = ccListItens;
        }

        public int getPosition() {
            return this.position;
        }

        public void setPosition(final int position) {
            this.position = position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = null;

            // View type 0 inflates the card layout; the trailing row's -1 inflates the add-card
            // layout.
            if (viewType == CREDITCARD) {
                view = inflater.inflate(R.layout.nordarex_listitem_cardlistfragment_ccview, parent, false);
            } else {
                view = inflater.inflate(R.layout.nordarex_listitem_cardlistfragment_addcard, parent, false);
            }

            return new CreditCardViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (position < ccListItens.size()) {
                final NordaRex_CreditCard aux = ccListItens.get(position);
                final CreditCardViewHolder itemHolder = (CreditCardViewHolder) holder;

                itemHolder.setCc(aux);

                final TextView textViewCCDescription = (TextView) itemHolder.getV().findViewById(R.id.textview_ccItemList_mask);
                final ImageView imageViewDefaultCC = (ImageView) itemHolder.getV().findViewById(R.id.imageview_ccItemList_defaultCreditCard);

                textViewCCDescription.setText(getResources().getString(R.string.component_ccMask) + "   " + aux.getCreditCardNumber().replaceAll("\"", ""));
                // The Roboto font is loaded from assets on every bind, in place of the Dosis font
                // used by MyAdapter.
                textViewCCDescription.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/Roboto-Regular.ttf"));

                final ImageView imageCardFlag = (ImageView) itemHolder.getV().findViewById(R.id.imageview_ccItemList_cardDetails);

                // Brand ids 1 to 9 each select one bundled drawable. Any other id sets no image,
                // so the view keeps its layout image or the one from its previous bind.
                if (aux.getBrandId() == 1) {
                    imageCardFlag.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_visalogo));
                }
                if (aux.getBrandId() == 2) {
                    imageCardFlag.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_mastercardlogo));
                }
                if (aux.getBrandId() == 3) {
                    imageCardFlag.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_diners));
                }
                if (aux.getBrandId() == 4) {
                    imageCardFlag.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_elo));
                }
                if (aux.getBrandId() == 5) {
                    imageCardFlag.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_amex));
                }
                if (aux.getBrandId() == 6) {
                    imageCardFlag.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_discover));
                }
                if (aux.getBrandId() == 7) {
                    imageCardFlag.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_aura));
                }
                if (aux.getBrandId() == 8) {
                    imageCardFlag.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_jcb));
                }
                if (aux.getBrandId() == 9) {
                    imageCardFlag.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_hiper));
                }

                final TextView textViewCCType = (TextView) itemHolder.getV().findViewById(R.id.textview_ccItemList_ccType);

                // The label is overwritten in order: first the description; then a fixed text for
                // type 1 ("CREDITO"), 2 ("DEBITO") or 3 ("DEBITO E CREDITO"); last the identifier
                // for a card shared with this user. Example: a type-1 card whose first detail is
                // not a provider ends up showing the identifier.
                textViewCCType.setText(aux.getDescription());

                if (aux.getCcType() == 2) {
                    textViewCCType.setText("DEBITO");
                }
                if (aux.getCcType() == 1) {
                    textViewCCType.setText("CREDITO");
                }
                if (aux.getCcType() == 3) {
                    textViewCCType.setText("DEBITO E CREDITO");
                }

                boolean shouldShowIdentifier =  aux.getSharedDetails().size() > 0;

                if(shouldShowIdentifier) {
                    boolean shouldPutIdentifier = !aux.getSharedDetails().get(0).isProvider();

                    if(shouldPutIdentifier) {
                        textViewCCType.setText(aux.getSharedDetails().get(0).getIdentifier());
                    }
                }

                // The default marker is visible only for the default card, and only when default
                // handling is on. Otherwise it is made INVISIBLE, so it still takes up space in
                // the row.
                if (aux.isDefault() && showDefaultCard) {
                    textViewCCDescription.setTextColor(getActivity().getResources().getColor(R.color.colorStrongGrey));
                    imageViewDefaultCC.setVisibility(View.VISIBLE);
                } else {
                    imageViewDefaultCC.setVisibility(View.INVISIBLE);
                }

                textViewCCDescription.setTextColor(getActivity().getResources().getColor(R.color.colorNormalGrey));

                // Same long-press wiring as MyAdapter: the position is stored first, then the menu
                // opens.
                if(showDefaultCard) {
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            setPosition(position);
                            Log.d("cc list frag", "pos " + position);
                            getActivity().openContextMenu(v);
                            return true;
                        }
                    });
                }

                // Unlike MyAdapter, the callback is consulted only in select mode and after a
                // brand check against NordaRex_AcceptPaymentTypesUtil. An accepted brand goes to
                // the callback if one is set, otherwise becomes the default. Outside select mode,
                // a tap just opens the menu.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        setPosition(position);
                        Log.d("cc list frag", "pos " + position);
                        if(selectCard){
                            if (NordaRex_AcceptPaymentTypesUtil.getInstance().listContainsBrandId(aux.getBrandId())) {
                                if(callback != null){
                                    getActivity().finish();
                                    callback.callBack(ccListItens.get(position).getCreditCardId());
                                }else{
                                    setDefaultCC(ccListItens.get(position));
                                }
                            } else {
                                new AlertDialog.Builder(getContext())
                                        .setTitle("Atenção")
                                        .setMessage("Este cartão não é aceito neste aplicativo, por favor escolha outro.")
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).setIcon(R.drawable.nordarex_logo_4all)
                                        .show();
                            }
                        }else{
                            getActivity().openContextMenu(v);
                        }
                    }
                });

            } else {
                final CreditCardViewHolder iholder = (CreditCardViewHolder) holder;

                iholder.getV().findViewById(R.id.button_cardListFrag_addCard)
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                showAddCard(false);

                            }
                        });
            }

            NordaRex_SystemUtils.overrideFonts(getContext(), holder.itemView);
        }

        /**
         * Same wizard intent and request code as MyAdapter's showAddCard.
         */
        private void showAddCard(boolean makePayment){
            Intent it = new Intent(getActivity(), NordaRex_WizardAccount.class);
            if (notShowCreditCardId != null) it.putExtra("notShowCreditCardId", true);

            it.putExtra("type", 1);
            it.putExtra("extra_login_with_payment", makePayment);
            it.putExtra("extra_call_callback", false);
            startActivityForResult(it, NordaRex_CreditCardListManager.RESULT_ADDCARD);

        }

        private void addCreditCard(final NordaRex_CreditCard creditCard) {
            ccListItens.add(creditCard);
        }

        /**
         * Empties the current list in place without notifying the RecyclerView.
         */
        private void clearList() {
            ccListItens.clear();
        }

        @Override
        public int getItemCount() {
            // Card count plus the add-card row, as in MyAdapter.
            return ccListItens.size() + 1;
        }

        @Override
        public int getItemViewType(final int position) {
            if (position < ccListItens.size()) {
                return CREDITCARD;
            } else {
                return -1;
            }
        }

        public void setCcListItens(final ArrayList<NordaRex_CreditCard> ccListItens) {
            this.ccListItens = ccListItens;
            Collections.sort(ccListItens, new Comparator<NordaRex_CreditCard>() {
                @Override
                public int compare(NordaRex_CreditCard o1, NordaRex_CreditCard o2) {
                    return Integer.parseInt(o1.getCreditCardId()) - Integer.parseInt(o2.getCreditCardId());
                }
            });
        }

        /**
         * When default handling is on, each holder registers itself as its view's menu listener.
         * The menu is then built from the holder's own bound card rather than from the adapter's
         * stored position.
         */
        private class CreditCardViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            private NordaRex_CreditCard cc;
            private View v;

            public CreditCardViewHolder(final View v) {
                super(v);
                this.v = v;
                if(showDefaultCard){
                    this.v.setOnCreateContextMenuListener(this);
                }

            }

            public void setCc(final NordaRex_CreditCard cc) {
                this.cc = cc;
            }

            public View getV() {
                return v;
            }

            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
                // Item ids match onContextItemSelected: 1 makes the card default and is offered
                // only for accepted brands, 2 deletes, and 0 cancels and is not handled.
                if (NordaRex_AcceptPaymentTypesUtil.getInstance().listContainsBrandId(cc.getBrandId())) {
                    menu.add(0, 1, 0, "Definir como cartão padrão");
                }

                menu.add(0, 2, 2, "Deletar cartão");
                menu.add(0, 0, 2, "Cancelar");

            }
        }
    }

    /**
     * Must be set before a row is tapped. Once set, MyAdapter taps bypass select mode and the
     * context menu entirely.
     */
    public void setCallback(NordaRex_PickCardCallback callback){
        this.callback = callback;
    }

    /**
     * The menu registered for the list in onCreateView. It is for the card at the position the
     * row's click or long-click stored; "make default" is offered only for accepted brands.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is built for whatever card sits at dmAdapter's stored position, which the row
        // listeners set just before opening it.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (NordaRex_AcceptPaymentTypesUtil.getInstance().listContainsBrandId(dmAdapter.ccListItens.get(dmAdapter.getPosition()).getBrandId())) {
            // Order values put this item first; the delete and cancel items share order 2 and keep
            // their insertion order.
            menu.add(0, 1, 0, "Definir como cartão padrão");
        }
        menu.add(0, 2, 2, "Deletar cartão");
        menu.add(0, 0, 2, "Cancelar");
    }

    /**
     * Row taps in select mode use this form, so they never start a subscription migration.
     */
    public void setDefaultCC(final NordaRex_CreditCard cc){
        setDefaultCC(cc, false);
    }

    /**
     * Disables card changes through NordaRex_Lib4all and covers the window with a loading overlay,
     * then asks the server to set the default. On success, a new adapter is built from the
     * persisted cards. Then select mode stops the overlay and goes back, a requested migration
     * keeps the overlay until the subscription list answers, and otherwise the overlay is stopped.
     */
    public void setDefaultCC(final NordaRex_CreditCard cc, final boolean migrateSubscription) {

        NordaRex_Lib4all.getInstance().enableChangeCC(false);

        load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow()
                .getDecorView());
        load.start();

        NordaRex_Lib4all.getInstance().setDefaultCreditCard(cc, new Action0() {
            public void call() {

                // The new adapter replaces the field, so the context-menu methods see its list and
                // a stored position reset to 0.
                dmAdapter = new MyAdapter(NordaRex_UserManager.getInstance()
                        .getUserCardList(), getContext());
                setupRecyclerView(dmAdapter);
                dmAdapter.notifyDataSetChanged();

                // Select mode is checked first, so a migration is never started in select mode
                // even when one is requested.
                if(selectCard) {
                    load.stop();
                    getActivity().onBackPressed();
                } else if(migrateSubscription) {
                    migrationSubscriptionForCreditCardDefault(cc);
                } else {
                    load.stop();
                }

            }
        }, new Action1<Throwable>() {
            // On failure the default is still set locally through NordaRex_CreditCardPersistence,
            // and the list is rebuilt, so the rows show the chosen card as default even though the
            // server call failed.
            public void call(Throwable throwable) {
                load.stop();
                NordaRex_CreditCardPersistence.getInstance()
                        .setDefaultCreditCard(cc.getCreditCardId());
                dmAdapter = new MyAdapter(NordaRex_UserManager.getInstance()
                        .getUserCardList(), getContext());
                setupRecyclerView(dmAdapter);
                dmAdapter.notifyDataSetChanged();

            }
        });
    }

    /**
     * Requests the subscription list with the arguments (0, 1) and stops the shared overlay on
     * either answer. Only a JsonObject result that contains at least one subscription leads to the
     * transfer question. "Sim" moves all subscriptions to this card and reports success or failure
     * by dialog. Any other result ends with no further dialog.
     */
    private void migrationSubscriptionForCreditCardDefault(final NordaRex_CreditCard cc) {
        NordaRex_AccountCore.getNetwork().getListSubscriptions(0, 1, new NordaRex_ConsumerService.OnTaskCompleted() {
            @Override
            public void onSuccess(Object result, int firstValue, int secondValue) {
                load.stop();
                if (result != null) {
                    if (result instanceof JsonObject) {
                        final JsonObject subscriptionListJo = (JsonObject) result;

                        if (existsSubscription(subscriptionListJo)) {
                            final AlertDialog.Builder builder = NordaRex_SystemUtils.createAlertDialog("Deseja transferir todas suas assinaturas para este cartão?", getActivity());
                            builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    NordaRex_AccountCore.getNetwork().setCardForSubscriptions(cc.getCreditCardId(), new NordaRex_ConsumerService.OnTaskCompleted() {
                                        @Override
                                        public void onSuccess(Object result, int firstValue, int secondValue) {
                                            NordaRex_SystemUtils.createAlertDialog("Migração da(s) assinatura(s) concluída com sucesso para o cartão " + cc.getCreditCardNumber() + ".", getActivity())
                                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).show();
                                        }
                                        @Override
                                        public void onFailure(Throwable throwable, int returnValue) {
                                            NordaRex_SystemUtils.createAlertDialog("Houve um erro na tentativa de migrar a(s) assinatura(s) para o cartão " + cc.getCreditCardNumber() + ".", getActivity())
                                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).show();
                                        }
                                    });
                                }
                            });

                            builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable, int returnValue) {
                load.stop();
                NordaRex_SystemUtils.showThrowableMessage(throwable, getActivity());
            }
        });
    }

    /**
     * True only when "subscriptionList" parses to a non-null array with at least one element. For
     * example, {"subscriptionList": []} gives length 0 and returns false.
     */
    private boolean existsSubscription(JsonObject subscriptionListJo) {
        JsonObject[] subscriptionList = new Gson().fromJson(subscriptionListJo.getAsJsonArray("subscriptionList"), JsonObject[].class);

        if (subscriptionList != null && subscriptionList.length > 0) {
            return true;
        }

        return false;
    }

    /**
     * Offered when a deletion is refused because subscriptions are attached. "Sim" opens
     * NordaRex_CreditCardListManager as a picker that hides the card being deleted, shows
     * type-filtered cards only and hides provided cards and the default marker. The chosen card
     * receives the subscriptions, and the original card is deleted only after that transfer
     * succeeds. "Não" leaves everything as it was.
     */
    private void deleteCreditCardWithSubscriptions(final NordaRex_CreditCard cc) {
        final AlertDialog.Builder builder = NordaRex_SystemUtils.createAlertDialog("Você possui assinatura(s) associada(s) ao cartão que você quer deletar. \nDeseja transferir todas suas assinaturas para outro cartão?", getActivity());
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Intent pickCardManagerIntent = new Intent(getActivity(), NordaRex_CreditCardListManager.class);
                pickCardManagerIntent.putExtra("pickCard_extra", true);
                pickCardManagerIntent.putExtra("show_default_card",false);
                pickCardManagerIntent.putExtra("must_show_provided_cards_from_third_party", false);
                pickCardManagerIntent.putExtra("show_only_credit_card_type", true);
                pickCardManagerIntent.putExtra("extra_not_show_creditcard", cc.getCreditCardId());
                // The picker's answer arrives through a callback stored on NordaRex_Lib4all, not
                // through this fragment's callback field.
                NordaRex_Lib4all.getInstance().setCallback(new NordaRex_PickCardCallback() {
                    @Override
                    public void callBack(String cardId) {
                        NordaRex_AccountCore.getNetwork().setCardForSubscriptions(cardId, new NordaRex_ConsumerService.OnTaskCompleted() {
                            @Override
                            public void onSuccess(Object result, int firstValue, int secondValue) {
                                NordaRex_SystemUtils.createAlertDialog("Migração da(s) assinatura(s) concluída(s) com sucesso.", getActivity())
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Deletion is retried only when the user confirms
                                                // the success dialog. deleteCard starts again with a
                                                // fresh error counter, so a repeated code "18.13"
                                                // would bring this prompt back.
                                                deleteCard(cc);
                                            }
                                        }).show();
                            }
                            @Override
                            public void onFailure(Throwable throwable, int returnValue) {
                                NordaRex_SystemUtils.createAlertDialog("Houve um erro na tentativa de migrar a(s) assinatura(s).", getActivity())
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                        });
                    }
                });
                // RESULT_ADDCARD_WHEN_DELETE refreshes the list on any result, including a
                // cancelled picker.
                // See onActivityResult.
                startActivityForResult(pickCardManagerIntent, NordaRex_CreditCardListManager.RESULT_ADDCARD_WHEN_DELETE);
            }
        });

        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }





    /**
     * Asks for confirmation, showing the card's last digits. Only "Sim" calls deleteCard; "Não"
     * just closes the dialog.
     */
    public void deleteCreditCard(final NordaRex_CreditCard cc) {
        final AlertDialog.Builder builder = NordaRex_SystemUtils.createAlertDialog("Confirma a exclusão do cartão com final " + cc.getCreditCardNumber() + "?", getActivity());

        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                deleteCard(cc);
            }
        });

        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * The error slots hold the parsed message and code. The counter lives in a one-element array
     * so the anonymous callbacks can change it. A local overlay is used, separate from the field
     * shared by setDefaultCC.
     */
    private void deleteCard(final NordaRex_CreditCard cc) {
        final String[] error = new String[2];

        final int[] countErrors = new int[] {0};

        final NordaRex_LoadingAnimation load = new NordaRex_LoadingAnimation(getContext(),
                (ViewGroup) getActivity().getWindow().getDecorView());

        load.start();

        // The response callback receives every HTTP response, failed ones included, and inspects
        // the error body itself. The throwable callback handles errors raised by the call.
        NordaRex_CreditCardManager.getSharedInstance().deleteCreditCard(cc.getCreditCardId(), cc.isShared(), null, new Action1<Response<Void>>() {
            public void call(Response<Void> response) {

                try {
                    // For a successful response errorBody() is null, so the parse throws and is
                    // logged, and both error slots stay null. That sends a success to the final
                    // else branch below.
                    JSONObject errorRaw = new JSONObject(response.errorBody().string().toString());
                    error[0] = errorRaw.getJSONObject("error").getString("message");
                    error[1] = errorRaw.getJSONObject("error").getString("code");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A failed response with code "18.13" on the first error stops the overlay and
                // switches to the subscription-transfer prompt. Another failed response with a
                // message shows that message. Everything else, including success, counts as
                // deleted.
                if (!response.isSuccessful() && "18.13".equals(error[1]) && countErrors[0] == 0) {
                    load.stop();
                    countErrors[0] +=1;
                    deleteCreditCardWithSubscriptions(cc);
                } else if (!response.isSuccessful() && !"".equals(error[0])) {
                    load.stop();

                    new AlertDialog.Builder(getContext())
                            .setTitle("Erro ao deletar cartao")
                            .setMessage(error[0])
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setIcon(R.drawable.nordarex_logo_4all)
                            .show();
                } else {
                    // Logs an "excluir_cartao" event with no parameters, only when
                    // NordaRex_Lib4all provides an analytics holder.
                    if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {
                        firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                        FirebaseAnalytics mFirebaseAnalytics = firebaseAnalytics.getFirebaseAnalytics();
                        firebaseAnalytics.setContext(getContext());
                        Bundle bundle = null;
                        mFirebaseAnalytics.logEvent("excluir_cartao", bundle);
                    }

                    // The card is removed from local shared-card and card persistence before the
                    // refetch, so it is gone locally even if the refetch below fails.
                    NordaRex_FamilyProfilePersistance.getInstance().removeSharedCardsByCardId(cc.getCreditCardId());
                    NordaRex_CreditCardPersistence.getInstance().removeCreditCard(cc);

                    // observeOn is placed before subscribeOn, but subscribeOn affects the whole
                    // chain wherever it sits, so the request runs on a new thread and the
                    // callbacks still run on the main thread.
                    NordaRex_CreditCardManager.getSharedInstance().getCreditCardList()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.newThread())
                            .subscribe(new Action1<JsonObject>() {
                                @Override
                                public void call(JsonObject creditCardListObject) {
                                    // Rebuilds persistence like populateCreditCard, with three
                                    // differences. No card id is excluded. Every detail for the
                                    // current customer is kept whatever its status. Each card is
                                    // persisted exactly once, after its details are collected.
                                    // There is no visibility guard here.
                                    JsonObject[] creditCardList = new Gson().fromJson(creditCardListObject.getAsJsonArray("cardList"), JsonObject[].class);

                                    NordaRex_UserPersistence.getInstance().clearCardList();

                                    for (JsonObject object : creditCardList) {
                                        NordaRex_CreditCard card = new NordaRex_CreditCard();
                                        card.setCreditCardId(object.get("cardId").getAsString());
                                        card.setBrandId(object.get("brandId").getAsByte());
                                        card.setCreditCardNumber(object.get("lastDigits").getAsString());
                                        card.setCredicardExpirationDate(object.get("expirationDate").getAsString());
                                        card.setCreditCardStatus(object.get("status").getAsByte());
                                        card.setDefault(object.has("default"));
                                        card.setCcType(object.get("type").getAsInt());
                                        card.setShared(object.get("shared").getAsBoolean());
                                        card.setBrandLogoUrl(object.get("brandLogoUrl").getAsString());

                                        card.setDescription(object.get("description").getAsString());
                                        card.setShowBalance(object.get("showBalance").getAsBoolean());
                                        card.setBalanceMessage(object.get("balanceMessage").getAsString());
                                        card.setAskCvv(object.get("askCvv").getAsBoolean());
                                        card.setCvvFormat(object.get("cvvFormat").getAsString());
                                        card.setCvvMessage(object.get("cvvMessage").getAsString());
                                        card.setBin(object.get("bin").getAsString());

                                        if(object.get("showBalance").getAsBoolean() && !object.get("balance").isJsonNull()) {
                                            card.setBalanceValue(object.get("balance").getAsInt());
                                        }

                                        if (object.has("sharedDetails")) {
                                            JsonArray sharedDetailsList = object.getAsJsonArray("sharedDetails");

                                            if (sharedDetailsList.size() > 0) {
                                                String customerId = "";
                                                try {
                                                    customerId = NordaRexPayment.getPersistedUser().getString("customerId");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                for (int i = 0; i < sharedDetailsList.size(); i++) {
                                                    JsonObject jsonObject = sharedDetailsList.get(i).getAsJsonObject();

                                                    if(jsonObject.get("customerId").getAsString().equals(customerId)) {
                                                        NordaRex_CreditCardSharedDetails sharedDetails = new NordaRex_CreditCardSharedDetails();
                                                        sharedDetails.setCardId(object.get("cardId").getAsString());
                                                        sharedDetails.setProvider(jsonObject.get("provider").getAsBoolean());
                                                        sharedDetails.setCustomerId(jsonObject.get("customerId").getAsString());
                                                        sharedDetails.setIdentifier(jsonObject.get("identifier").getAsString());
                                                        sharedDetails.setStatus(jsonObject.get("status").getAsInt());
                                                        sharedDetails.setBalance(jsonObject.get("balance").getAsInt());
                                                        sharedDetails.setIntervalType(jsonObject.get("intervalType").getAsInt());
                                                        sharedDetails.setIntervalValue(jsonObject.get("intervalValue").getAsInt());
                                                        sharedDetails.setRecurringBalance(jsonObject.get("recurringBalance").getAsInt());
                                                        sharedDetails.setLastRecurringDate(jsonObject.get("lastRecurringDate").getAsString());
                                                        sharedDetails.setNextRecurringDate(jsonObject.get("nextRecurringDate").getAsString());

                                                        card.getSharedDetails().add(sharedDetails);
                                                    }
                                                }
                                            }
                                        }

                                        NordaRex_CreditCardManager.getSharedInstance().addCardToPersistance(card);
                                    }

                                    // When exactly one card remains, a second, smaller copy of it
                                    // is built and made the active card. That copy lacks logo,
                                    // description, balance and CVV fields.
                                    if (creditCardList.length == 1){

                                        JsonObject object = creditCardList[0];
                                        NordaRex_CreditCard card = new NordaRex_CreditCard();
                                        card.setCreditCardId(object.get("cardId").getAsString());
                                        card.setBrandId(object.get("brandId").getAsByte());
                                        card.setCreditCardNumber(object.get("lastDigits").getAsString());
                                        card.setCredicardExpirationDate(object.get("expirationDate").getAsString());
                                        card.setCreditCardStatus(object.get("status").getAsByte());
                                        card.setDefault(object.has("default"));
                                        card.setCcType(object.get("type").getAsInt());
                                        card.setShared(object.get("shared").getAsBoolean());
                                        card.setBin(object.get("bin").getAsString());

                                        if (object.has("sharedDetails")) {
                                            JsonArray sharedDetailsList = object.getAsJsonArray("sharedDetails");

                                            if (sharedDetailsList.size() > 0) {
                                                String customerId = "";
                                                try {
                                                    customerId = NordaRexPayment.getPersistedUser().getString("customerId");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                for (int i = 0; i < sharedDetailsList.size(); i++) {
                                                    JsonObject jsonObject = sharedDetailsList.get(i).getAsJsonObject();

                                                    if(jsonObject.get("customerId").getAsString().equals(customerId)) {
                                                        NordaRex_CreditCardSharedDetails sharedDetails = new NordaRex_CreditCardSharedDetails();
                                                        sharedDetails.setCardId(object.get("cardId").getAsString());
                                                        sharedDetails.setProvider(jsonObject.get("provider").getAsBoolean());
                                                        sharedDetails.setCustomerId(jsonObject.get("customerId").getAsString());
                                                        sharedDetails.setIdentifier(jsonObject.get("identifier").getAsString());
                                                        sharedDetails.setStatus(jsonObject.get("status").getAsInt());
                                                        sharedDetails.setBalance(jsonObject.get("balance").getAsInt());
                                                        sharedDetails.setIntervalType(jsonObject.get("intervalType").getAsInt());
                                                        sharedDetails.setIntervalValue(jsonObject.get("intervalValue").getAsInt());
                                                        sharedDetails.setRecurringBalance(jsonObject.get("recurringBalance").getAsInt());
                                                        sharedDetails.setLastRecurringDate(jsonObject.get("lastRecurringDate").getAsString());
                                                        sharedDetails.setNextRecurringDate(jsonObject.get("nextRecurringDate").getAsString());

                                                        card.getSharedDetails().add(sharedDetails);
                                                    }
                                                }
                                            }
                                        }

                                        NordaRex_Lib4all.setActiveCC(card);
                                    }

                                    load.stop();

                                    // The list is swapped and the whole data set is then reported
                                    // as changed, including the trailing add-card row.
                                    // The list is assigned directly, so the id sort in
                                    // setCcListItens does not run for this refresh.
                                    dmAdapter.ccListItens = filterCards(NordaRex_UserManager.getInstance().getUserCardList());
                                    dmAdapter.notifyDataSetChanged();
                                    NordaRex_SystemUtils.overrideFonts(getContext(), getView());

                                    // The success message names the deleted card by its last
                                    // digits and is shown only after the refetch has succeeded.
                                    NordaRex_SystemUtils.createAlertDialog("Cartão com final " + cc.getCreditCardNumber() + " excluído com sucesso.", getActivity())
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }
                            }, new Action1<Throwable>() {
                                // Refetch failure after the deletion has already gone through. An
                                // HttpException shows the raw error body as the message, and a
                                // failure to read that body is only logged with no dialog. Any
                                // other error shows a connection message. The rows are not
                                // refreshed in either case.
                                @Override
                                public void call(Throwable throwable) {
                                    load.stop();

                                    throwable.printStackTrace();

                                    if (throwable instanceof HttpException) {
                                        HttpException e = (HttpException) throwable;
                                        try {
                                            new AlertDialog.Builder(getContext())
                                                    .setTitle("Erro ao atualizar lista")
                                                    .setMessage(e.response().errorBody().string())
                                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).setIcon(R.drawable.nordarex_logo_4all)
                                                    .show();
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    } else {
                                        new AlertDialog.Builder(getContext())
                                                .setTitle("Erro ao atualizar lista")
                                                .setMessage("Erro ao atualizar lista. Verifique sua conexão")
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).setIcon(R.drawable.nordarex_logo_4all)
                                                .show();
                                    }

                                }
                            });
                }
            }
        }, new Action1<Throwable>() {
            // Errors raised by the delete call itself. The counter lets at most one dialog appear
            // per deleteCard call. It is shared with the "18.13" branch, so an error arriving
            // after the subscription prompt shows nothing. The overlay is stopped in every case.
            @Override
            public void call(Throwable throwable) {
                load.stop();

                throwable.printStackTrace();

                if (throwable instanceof HttpException) {
                    HttpException e = (HttpException) throwable;
                    try {
                        // The counter is raised only after the dialog has been shown, so if
                        // reading the error body throws, no dialog appears and the counter stays
                        // 0.
                        if (countErrors[0] == 0) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Erro ao deletar cartao")
                                    .setMessage(e.response().errorBody().string())
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).setIcon(R.drawable.nordarex_logo_4all)
                                    .show();
                            countErrors[0]++;
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    if (countErrors[0] == 0) {
                        new AlertDialog.Builder(getContext())
                                .setTitle("Erro ao deletar cartao")
                                .setMessage("Erro ao deletar cartão. Verifique sua conexão")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setIcon(R.drawable.nordarex_logo_4all)
                                .show();
                        countErrors[0]++;
                    }
                }

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The super call passes the result on before this fragment handles its own two request
        // codes.
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_ADDCARD comes from the add-card wizard and refreshes only on success.
        // RESULT_ADDCARD_WHEN_DELETE comes from the subscription card picker and always
        // refreshes. Other codes are ignored.
        switch(requestCode){
            case NordaRex_CreditCardListManager.RESULT_ADDCARD:
                if (resultCode == Activity.RESULT_OK) {
                    onRefreshList();
                }
                break;
            case NordaRex_CreditCardListManager.RESULT_ADDCARD_WHEN_DELETE:
                onRefreshList();

                break;
        }

    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // The position logged and used below is the one the row listener stored before the menu
        // opened.
        Log.d("cc list frag", "id : " + item.getItemId() + " pos - " + dmAdapter.getPosition());

        switch (item.getItemId()) {
            // Item 1 sets the default with migration requested, so when select mode is off the
            // user may then be asked to move subscriptions.
            case 1:
                setDefaultCC(dmAdapter.ccListItens.get(dmAdapter.getPosition()), true);
                break;
            // Item 2 goes through the confirmation dialog rather than deleting at once.
            case 2:
                deleteCreditCard(dmAdapter.ccListItens.get(dmAdapter.getPosition()));
                break;
            // Any other item, including the cancel item with id 0, returns false so the menu event
            // can be handled elsewhere.
            default:
                return false;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Flag kept only through its getter and setter; nothing in this class reads it for display.
     */
    private boolean animateLast;

    public boolean isAnimateLast() {
        return animateLast;
    }

    public void setAnimateLast(final boolean animateLast) {
        this.animateLast = animateLast;
    }
}
