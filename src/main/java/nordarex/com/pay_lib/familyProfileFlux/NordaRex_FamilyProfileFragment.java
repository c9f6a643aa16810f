/*
 * Shows the signed-in user's family-profile card shares in one scrolling list, split into cards
 * shared with the user and cards the user shares, and handles share events found in the server's
 * card list. onAttach builds the adapter from the persisted shares, and onCreateView attaches it
 * and starts a card-list fetch; pull-to-refresh runs the same fetch. loadCardsAndVerifyNewSharing
 * parses each response and compares it with the shares saved by the previous load, opening dialogs
 * for new invitations, accepted invitations and ended shares. It then rebuilds
 * NordaRex_FamilyProfilePersistance, and getSharedCardsList turns that into the header-and-row
 * list that the adapter and the row clicks share.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_ConfigManagerActivity;
import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_CreditCardManager;
import nordarex.com.pay_lib.NordaRex_CreditCardSharedDetails;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_PickCardCallback;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;
import nordarex.com.pay_lib.utils.Schedules;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import retrofit2.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Screen listing family-profile shares in two sections: cards shared with the current user and
 * cards the user shares. The list is rebuilt from NordaRex_FamilyProfilePersistance after every
 * card-list fetch.
 */
public class NordaRex_FamilyProfileFragment extends Fragment {

    //Private properties
    private List<NordaRex_CreditCard> cardsWithSharing;
    /**
     * Pull-to-refresh control; onCreateView assigns it and onPause stops its spinner, so it is
     * null-checked there.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Created in onAttach, attached to the RecyclerView in onCreateView, set to null in onDetach;
     * every fetch success replaces its list and calls notifyDataSetChanged.
     */
    private DynamicRecyclerAdapter dmAdapter;
    private NordaRex_PickCardCallback callback;
    /**
     * Root of the inflated layout, kept so onResume can reapply fonts and onDetach can unbind its
     * drawables.
     */
    private View view;
    private RecyclerView recyclerView;
    /**
     * Formats amounts kept in hundredths: 2500 / 100.0 = 25.0 becomes "R$ 25.00" with the default
     * locale's decimal separator ("R$ 25,00" in a locale that uses a comma). It is used for the
     * provider-side messages.
     */
    private DecimalFormat df = new DecimalFormat("R$ 0.00");
    private NordaRex_LoadingAnimation load;
    /**
     * Mixed list of ObjectHeader and NordaRex_CreditCardSharedDetails objects, rebuilt by
     * getSharedCardsList. Item clicks index into it by adapter position.
     */
    private List<Object> sharedCards;

    /*
     * Method that instantiates a new instance of NordaRex_FamilyProfileFragment
     * @return NordaRex_FamilyProfileFragment
     * */
    public static NordaRex_FamilyProfileFragment newInstance() {
        // The arguments bundle stays empty; everything the screen shows comes from the persistence
        // singletons and the card-list fetch.
        NordaRex_FamilyProfileFragment fragment = new NordaRex_FamilyProfileFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.nordarex_fragment_family_profile, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_familyProdifle_parents);
        // This relies on onAttach having already created dmAdapter, because Android attaches a
        // fragment before it creates its view.
        setupRecyclerView(dmAdapter);

        // The fetch starts after the adapter is attached, so its result replaces the cached list
        // that is already on screen.
        updateSharedCardsList();

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout_familyList_reloadParents);
        swipeRefresh.setColorSchemeColors(getContext().getResources().getColor(R.color.nordaRexPrimaryColor));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The request runs on a new thread and its callbacks run on the main thread, so
                // they can touch views and show dialogs directly.
                NordaRex_CreditCardManager.getSharedInstance().getCreditCardList().subscribeOn(Schedulers.newThread()).
                        observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<JsonObject>() {
                    @Override
                    public void call(JsonObject json) {

                        // A response that arrives after the screen is hidden is dropped before any
                        // persistence is changed.
                        if (!isVisible()) return;
                        loadCardsAndVerifyNewSharing(json);

                        // The list is read back from persistence because
                        // loadCardsAndVerifyNewSharing has just cleared and refilled the saved
                        // shares.
                        dmAdapter.setParentList(getSharedCardsList(NordaRex_FamilyProfilePersistance.getInstance().getSharedCards()));
                        dmAdapter.notifyDataSetChanged();

                        // The spinner is stopped only after the list is updated, and the error
                        // path stops it as well, so a refresh never leaves it spinning.
                        swipeRefresh.setRefreshing(false);

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (!isVisible()) return;
                        swipeRefresh.setRefreshing(false);
                        // On failure the persisted shares and the list stay as they were; only
                        // this dialog is shown.
                        new AlertDialog.Builder(getContext())
                                .setTitle("Erro ao atualizar lista")
                                .setMessage("Erro ao atualizar lista de cartões compartilhados. Verifique sua conexão.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).setIcon(R.drawable.nordarex_logo_4all).show();
                    }
                });

            }
        });

        //Adding new parent button
        view.findViewById(R.id.button_parentListFrag_addParent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NordaRex_ConfigManagerActivity) getActivity()).showChooseContactFragment();

                // After asking the activity to show the contact picker, this empties the
                // advanced-details store that the row clicks fill, so values from a previously
                // opened share are not carried over.
                NordaRex_CardDetailsAdvancedPersistence.getInstance().clear();
            }
        });

        // This applies the bundled font to every TextView in the inflated layout; onResume applies
        // it again.
        overrideFonts(getContext(), view);
        return view;
    }

    /**
     * Initial load. Unlike pull-to-refresh it checks only that the screen is still attached, not
     * that it is visible, and errors are ignored, so the list built in onAttach stays.
     */
    private void updateSharedCardsList() {
        // This is the same request and threading as pull-to-refresh, started once when the view is
        // created.
        NordaRex_CreditCardManager.getSharedInstance().getCreditCardList().subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<JsonObject>() {
            @Override
            public void call(JsonObject json) {
                // A response that arrives after the screen was left leaves the persisted list as it
                // is, so its notices are shown on the next load.
                if (getActivity() == null) return;
                // Parsing first refills persistence, and the rebuild below then reads it back.
                loadCardsAndVerifyNewSharing(json);

                dmAdapter.setParentList(getSharedCardsList(NordaRex_FamilyProfilePersistance.getInstance().getSharedCards()));
                dmAdapter.notifyDataSetChanged();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {

            }
        });
    }

    /**
     * Parses a card-list response and syncs the saved share state. For each card, it keeps the
     * share entries where the user is the provider or the recipient and builds a detail object for
     * each one. Each entry is matched against the shares saved by the previous load and against
     * the pending list, by card ID and customer ID ignoring case. It then shows an invitation,
     * acceptance or end-of-share dialog as needed. Entries saved earlier that the response no
     * longer contains are reported at the end.
     */
    private void loadCardsAndVerifyNewSharing(JsonObject json) {

        // Both lists are read before clearSharedCards, so this load can be compared with the
        // previous one. Matched entries are removed from the local list, which leaves only the
        // shares that have disappeared.
        final List<NordaRex_CreditCardSharedDetails> sharedCards = NordaRex_FamilyProfilePersistance.getInstance().getSharedCards();
        final List<NordaRex_CreditCardSharedDetails> pendingSharedCards = NordaRex_FamilyProfilePersistance.getInstance().getPendingSharedCards();

        // The saved shares are refilled below by addNewSharedCard, once for each active or
        // provider entry found in this response.
        NordaRex_FamilyProfilePersistance.getInstance().clearSharedCards();

        //Gets customer ID
        String customerId = "";
        try {
            // If the persisted user has no customerId, the value stays "", so only entries where
            // the user is the provider pass the filter below.
            customerId = NordaRexPayment.getPersistedUser().getString("customerId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This replaces the card list taken from the user in onAttach. getCardById then only finds
        // cards that have at least one active or provider share added in this load.
        cardsWithSharing = new ArrayList<>();
        //loop to identify all credit cards
        JsonObject[] response = new Gson().fromJson(json.getAsJsonArray("cardList"), JsonObject[].class);
        // Any element of "cardList" that lacks one of the keys read with get(...) makes that get
        // return null, so the chained call throws and the whole parse stops.
        for (JsonObject jsonObject : response) {

            final NordaRex_CreditCard creditCard = new NordaRex_CreditCard();
            String cardId = jsonObject.get("cardId").getAsString();
            creditCard.setCreditCardId(cardId);
            // brandId is stored as a byte; the row binder maps values 1 to 9 to logos.
            creditCard.setBrandId(jsonObject.get("brandId").getAsByte());

            creditCard.setCreditCardNumber(jsonObject.get("lastDigits").getAsString());

            creditCard.setCredicardExpirationDate(jsonObject.get("expirationDate").getAsString());

            creditCard.setCreditCardStatus(jsonObject.get("status").getAsByte());

            creditCard.setDefault(jsonObject.has("default"));

            creditCard.setCcType(jsonObject.get("type").getAsInt());

            creditCard.setShared(jsonObject.get("shared").getAsBoolean());

            creditCard.setBrandLogoUrl(jsonObject.get("brandLogoUrl").getAsString());

            creditCard.setDescription(jsonObject.get("description").getAsString());

            creditCard.setShowBalance(jsonObject.get("showBalance").getAsBoolean());

            // The balance is read only when showBalance is true and the value is not JSON null;
            // otherwise the card keeps its default balance.
            if (jsonObject.get("showBalance").getAsBoolean() && !jsonObject.get("balance").isJsonNull())
                creditCard.setBalanceValue(jsonObject.get("balance").getAsInt());

            creditCard.setBalanceMessage(jsonObject.get("balanceMessage").getAsString());

            creditCard.setAskCvv(jsonObject.get("askCvv").getAsBoolean());

            creditCard.setCvvFormat(jsonObject.get("cvvFormat").getAsString());

            creditCard.setCvvMessage(jsonObject.get("cvvMessage").getAsString());

            creditCard.setBin(jsonObject.get("bin").getAsString());

            //Loop to identify sharedDetails for credit card.
            if (jsonObject.has("sharedDetails")) {

                // A card with a "sharedDetails" array is marked shared even if its "shared" field
                // was false.
                creditCard.setShared(true);
                JsonArray jsonDetails = jsonObject.getAsJsonArray("sharedDetails");
                for (int i = 0; i < jsonDetails.size(); i++) {
                    final NordaRex_CreditCardSharedDetails sharedDetail;

                    JsonObject sharedDetailsJson = jsonDetails.get(i).getAsJsonObject();
                    boolean isProvider = sharedDetailsJson.get("provider").getAsBoolean();
                    // Status 0 marks an invitation the recipient has not yet accepted; every other
                    // value counts as active.
                    boolean isPending = sharedDetailsJson.get("status").getAsInt() == 0;
                    String identifier = sharedDetailsJson.get("identifier").getAsString();
                    String customerIdShared = sharedDetailsJson.get("customerId").getAsString();
                    final int recurringBalance = sharedDetailsJson.get("recurringBalance").getAsInt();

                    // Only two kinds of entry are kept: ones where the user is the provider, and
                    // ones addressed to the user's own customer ID. Entries about other recipients
                    // of the same card are skipped.
                    if (isProvider || customerIdShared.equals(customerId)) {
                        sharedDetail = new NordaRex_CreditCardSharedDetails();

                        sharedDetail.setCardId(cardId);

                        sharedDetail.setProvider(isProvider);

                        sharedDetail.setCustomerId(customerIdShared);

                        sharedDetail.setIdentifier(identifier);

                        sharedDetail.setStatus(sharedDetailsJson.get("status").getAsInt());

                        sharedDetail.setBalance(sharedDetailsJson.get("balance").getAsInt());

                        // Each weekday integer is copied in order, and an empty array gives an
                        // empty list.
                        JsonArray jsonWeekDays = sharedDetailsJson.get("weekdays").getAsJsonArray();
                        ArrayList<Integer> weekArrayList = new ArrayList<>();
                        if (jsonWeekDays != null) {
                            for (int j = 0; j < jsonWeekDays.size(); j++) weekArrayList.add(jsonWeekDays.get(j).getAsInt());
                        }
                        sharedDetail.setWeekDays(weekArrayList);

                        // Each schedule object becomes a Schedules built from its "start" and
                        // "end" strings, in array order.
                        JsonArray jsonSchedules = sharedDetailsJson.get("schedules").getAsJsonArray();
                        ArrayList<Schedules> arraySchedules = new ArrayList<>();
                        if (jsonSchedules != null) {

                            for (int j = 0; j < jsonSchedules.size(); j++) {
                                JsonObject jsonSchedule = jsonSchedules.get(j).getAsJsonObject();
                                String start = jsonSchedule.get("start").getAsString();
                                String end = jsonSchedule.get("end").getAsString();
                                Schedules schedule = new Schedules(start, end);
                                arraySchedules.add(schedule);
                            }
                        }
                        sharedDetail.setSchedules(arraySchedules);

                        // Gson represents a JSON null as JsonNull.INSTANCE, so a null limit skips
                        // the setter and the detail keeps its default value.
                        if (sharedDetailsJson.get("transactionPriceLimit") != JsonNull.INSTANCE)
                            sharedDetail.setTransactionPriceLimit(sharedDetailsJson.get("transactionPriceLimit").getAsInt());

                        if (sharedDetailsJson.get("totalTransactionsLimit") != JsonNull.INSTANCE)
                            sharedDetail.setTotalTransactionsLimit(sharedDetailsJson.get("totalTransactionsLimit").getAsInt());

                        sharedDetail.setMadeTransactions(sharedDetailsJson.get("madeTransactions").getAsInt());

                        if (sharedDetailsJson.get("expirationDate") != JsonNull.INSTANCE)
                            sharedDetail.setExpirationDate(sharedDetailsJson.get("expirationDate").getAsString());

                        if (sharedDetailsJson.get("recurrenceDay") != JsonNull.INSTANCE)
                            sharedDetail.setRecurrenceDay(sharedDetailsJson.get("recurrenceDay").getAsInt());

                        sharedDetail.setIntervalType(sharedDetailsJson.get("intervalType").getAsInt());

                        sharedDetail.setIntervalValue(sharedDetailsJson.get("intervalValue").getAsInt());

                        sharedDetail.setRecurringBalance(recurringBalance);

                        if (sharedDetailsJson.get("lastRecurringDate") != JsonNull.INSTANCE)
                            sharedDetail.setLastRecurringDate(sharedDetailsJson.get("lastRecurringDate").getAsString());

                        sharedDetail.setNextRecurringDate(sharedDetailsJson.get("nextRecurringDate").getAsString());

                        // The detail is attached to the card before any dialog, so the accept
                        // callback can find it again through creditCard.getSharedDetails().
                        creditCard.getSharedDetails().add(sharedDetail);
                        //verifies if shared card is already saved
                        boolean hasAlreadySaved = false;
                        // The loop breaks right after remove; going on with the for-each after
                        // changing the list would throw ConcurrentModificationException.
                        for (NordaRex_CreditCardSharedDetails nordaRex_CreditCardSharedDetails : sharedCards) {

                            if (nordaRex_CreditCardSharedDetails.getCardId().equalsIgnoreCase(cardId) && nordaRex_CreditCardSharedDetails.getCustomerId().equalsIgnoreCase(customerIdShared)) {
                                hasAlreadySaved = true;
                                // Removing the match here keeps the end-of-share loop below from
                                // reporting a share that still exists.
                                sharedCards.remove(nordaRex_CreditCardSharedDetails);
                                break;
                            }
                        }

                        // An entry that is neither saved nor pending is new and is recorded as
                        // pending. Adding it to the local list as well keeps later entries in this
                        // same response from recording it twice.
                        if (!hasAlreadySaved) {
                            for (NordaRex_CreditCardSharedDetails nordaRex_CreditCardSharedDetails : pendingSharedCards) {
                                if (nordaRex_CreditCardSharedDetails.getCardId().equalsIgnoreCase(cardId) && nordaRex_CreditCardSharedDetails.getCustomerId().equalsIgnoreCase(customerIdShared)) {
                                    hasAlreadySaved = true;
                                    break;
                                }
                            }

                            if (!hasAlreadySaved) {
                                NordaRex_FamilyProfilePersistance.getInstance().addNewPendingSharedCard(sharedDetail);

                                pendingSharedCards.add(sharedDetail);
                            }
                        }
                        //If shared card is not pending confirmation or the user is the provider, add shared card to persistence. If status == 0 and not a provider, show message
                        if (isProvider || !isPending) {

                            // A card with several kept entries is added to cardsWithSharing once
                            // per entry.
                            NordaRex_FamilyProfilePersistance.getInstance().addNewSharedCard(sharedDetail);

                            cardsWithSharing.add(creditCard);

                        } else {

                            // recurringBalance is in hundredths: 1500 / 100.0 = 15.0, shown as "R$
                            // 15.00".
                            DecimalFormat formatter = new DecimalFormat("R$ 0.00");
                            String balance = formatter.format(recurringBalance / 100.0);
                            // This invitation opens on every load while the server still reports
                            // status 0 for the user, whether or not it was already pending.
                            // Because setCancelable(false) is set, it can only be closed with
                            // "Sim" or "Não".
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Perfil família")
                                    .setMessage(identifier + " quer compartilhar um limite mensal de " + balance + ". Você aceita?")
                                    .setCancelable(false)
                                    .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, int whichButton) {

                                            // The overlay is attached to the activity's decor
                                            // view. Each answer keeps its own, so a reply stops
                                            // the overlay of its answer, not of a later one.
                                            final NordaRex_LoadingAnimation load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
                                            load.start();

                                            // The card ID is sent to the server. The first Action0
                                            // runs on success and the second on failure, and each
                                            // one stops its own overlay.
                                            NordaRex_FamilyProfileManager.getSharedInstance().acceptSharedCard(sharedDetail.getCardId(), new Action0() {
                                                @Override
                                                public void call() {

                                                    // The overlay is stopped before anything else, so it
                                                    // goes away even if a later step throws.
                                                    load.stop();

                                                    dialog.dismiss();

                                                    //put the card as shared card
                                                    creditCard.setStatus(1);

                                                    // The customer ID is read again inside the callback,
                                                    // because the one read when the response was parsed
                                                    // is not in scope here.
                                                    String auxId = "";
                                                    try {
                                                        auxId = NordaRexPayment.getPersistedUser().getString("customerId");
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    //change the status to 1
                                                    for (NordaRex_CreditCardSharedDetails shared : creditCard.getSharedDetails()) {
                                                        // This matches the user's own entry, which includes
                                                        // sharedDetail, since a non-provider entry is kept
                                                        // only when its customer ID is the user's; that
                                                        // entry is marked as accepted.
                                                        if (shared.getCustomerId().equals(auxId)) {
                                                            shared.setStatus(1);
                                                        }
                                                    }

                                                    // An accepted card only gets into cardsWithSharing
                                                    // and the saved shares here, because the parse
                                                    // skipped it while it was pending.
                                                    cardsWithSharing.add(creditCard);

                                                    NordaRex_FamilyProfilePersistance.getInstance().addNewSharedCard(sharedDetail);

                                                    // The card is also saved through the card manager so
                                                    // that it is known outside this screen.
                                                    NordaRex_CreditCardManager.getSharedInstance().addCardToPersistance(creditCard);

                                                    // The rebuild now includes the accepted share in the
                                                    // "shared with me" section.
                                                    dmAdapter.setParentList(getSharedCardsList(NordaRex_FamilyProfilePersistance.getInstance().getSharedCards()));
                                                    dmAdapter.notifyDataSetChanged();

                                                    Toast.makeText(getContext(), "Cartão aceito!", Toast.LENGTH_SHORT).show();
                                                }
                                            }, new Action0() {
                                                @Override
                                                public void call() {
                                                    // On failure only the overlay is stopped;
                                                    // persistence and the list are left unchanged, so
                                                    // the invitation opens again on the next load.
                                                    load.stop();
                                                }
                                            });
                                        }

                                    })
                                    .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, int whichButton) {

                                            final NordaRex_LoadingAnimation load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
                                            load.start();

                                            // Refusing deletes the share on the server by
                                            // recipient customer ID and card ID; persistence here
                                            // is not changed.
                                            NordaRex_FamilyProfileManager.getSharedInstance().deleteSharedCard(sharedDetail.getCustomerId(), sharedDetail.getCardId(), new Action1<Response<Void>>() {
                                                @Override
                                                public void call(Response<Void> voidResponse) {

                                                    load.stop();
                                                    dialog.dismiss();
                                                    // The overlay and dialog are closed first, and the
                                                    // toast is shown only if the fragment is still
                                                    // attached to an activity.
                                                    if (getActivity() == null) return;

                                                    Toast.makeText(getContext(), "Cartão recusado.", Toast.LENGTH_SHORT).show();
                                                }
                                            }, new Action1<Throwable>() {
                                                @Override
                                                public void call(Throwable throwable) {
                                                    throwable.printStackTrace();

                                                    load.stop();
                                                    dialog.dismiss();
                                                    if (getActivity() == null) return;

                                                    Toast.makeText(getContext(), "Houve um problema ao recusar seu cartão, verifique sua conexão e tente novamente.", Toast.LENGTH_SHORT).show();

                                                }
                                            });
                                        }

                                    }).setIcon(R.drawable.nordarex_logo_4all).show();
                        }

                        // This is the provider side. If one of the user's own shares is now active
                        // and the pending list has a matching entry, the recipient has accepted.
                        // That also holds for an active provider share seen for the first time,
                        // since the step above has just added it to the pending list.
                        if(isProvider && !isPending && pendingSharedCards.size() > 0 ){

                            for (NordaRex_CreditCardSharedDetails nordaRex_creditCardSharedDetails : pendingSharedCards) {
                                if(nordaRex_creditCardSharedDetails.getCardId().equalsIgnoreCase(cardId) && nordaRex_creditCardSharedDetails.getCustomerId().equalsIgnoreCase(customerIdShared)){

                                    // The accepted amount is the recurring balance in hundredths,
                                    // formatted with df.
                                    int balanceSharedCard = sharedDetail.getRecurringBalance();

                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Perfil família")
                                            .setMessage(identifier + " aceitou receber o limite mensal de " + df.format(balanceSharedCard / 100.0))
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();
                                                }
                                            }).setIcon(R.drawable.nordarex_logo_4all).show();

                                    //Remove card from pending list.
                                    NordaRex_FamilyProfilePersistance.getInstance().removePendingSharedCard(nordaRex_creditCardSharedDetails);

                                    // At most one pending entry is announced and removed for each
                                    // share entry.
                                    break;
                                }
                            }
                        }

                    }
                }
            }
        }

        //If shared card is in loaded shared cards list and not in card list, show message for card being unshared
        for (NordaRex_CreditCardSharedDetails nordaRex_creditCardSharedDetails : sharedCards) {

            //Case user is changing card data
            if (NordaRex_CardDetailsAdvancedPersistence.getInstance().getIsChangeCard()) {
                // While a card is being edited, the flag is cleared and the loop stops at the
                // first leftover. That suppresses every end-of-share message for this load; the
                // flag stays set when there are no leftovers.
                NordaRex_CardDetailsAdvancedPersistence.getInstance().setIsChangeCard(false);
                break;
            }

            //Message being shown

            String msg = "";
            // A leftover where the user was the provider means the recipient refused the recurring
            // amount. Otherwise the provider stopped sharing with the user.
            if (nordaRex_creditCardSharedDetails.isProvider()) {
                msg = nordaRex_creditCardSharedDetails.getIdentifier() + " recusou receber o limite mensal de " + df.format(nordaRex_creditCardSharedDetails.getRecurringBalance() / 100.0);
            } else {
                msg = nordaRex_creditCardSharedDetails.getIdentifier() + " deixou de compartilhar o cartão com você";
            }

            // One dialog opens for each leftover entry; these are not added back to the saved
            // shares, so each one is reported only once.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Perfil família")
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).setIcon(R.drawable.nordarex_logo_4all).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any failure, such as a missing action bar or an activity that is not an
        // AppCompatActivity, is printed and ignored.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Perfil família");
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        NordaRex_SystemUtils.hideKeyboard(getActivity());

        // Fonts are reapplied on every resume, covering views created after onCreateView.
        overrideFonts(getContext(), view);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop any running refresh animation when leaving the screen
        if (swipeRefresh != null) {
            // The spinner is stopped so a refresh left running does not stay visible when the
            // screen returns.
            swipeRefresh.setRefreshing(false);
            swipeRefresh.destroyDrawingCache();
            swipeRefresh.clearAnimation();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Until the first fetch completes, rows look up their card number and brand in the active
        // user's full card list.
        cardsWithSharing = NordaRex_UserPersistence.getInstance().getActiveUser().getCreditCardList();
        // The cached shares are shown at once, before any network response.
        List<Object> itens = getSharedCardsList(NordaRex_FamilyProfilePersistance.getInstance().getSharedCards());
        dmAdapter = new DynamicRecyclerAdapter(itens);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once the adapter is null, only callbacks that check isVisible or getActivity first avoid
        // touching it.
        dmAdapter = null;
        // Releases drawables held by the view tree.
        NordaRex_Lib4all.unbindDrawables(view);
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is a linear search by exact card ID; it returns null when no card in cardsWithSharing
     * has that ID, and the row then shows no digits or logo.
     */
    private NordaRex_CreditCard getCardById(String cardId) {
        for (NordaRex_CreditCard creditCard : cardsWithSharing) {
            if (creditCard.getCreditCardId().equals(cardId)) return creditCard;
        }
        return null;
    }

    /**
     * Rebuilds the item list from persistence, so the adapter's list and the sharedCards field are
     * the same object before the adapter is set on the RecyclerView.
     */
    public void setupRecyclerView(DynamicRecyclerAdapter adapter) {

        List<Object> itens = getSharedCardsList(NordaRex_FamilyProfilePersistance.getInstance().getSharedCards());
        // A vertical linear layout manager, created from the RecyclerView's own context.
        LinearLayoutManager manager = new LinearLayoutManager(recyclerView.getContext());

        recyclerView.setLayoutManager(manager);

        adapter.setParentList(itens);
        recyclerView.setAdapter(adapter);

    }

    private List<Object> getSharedCardsList(List<NordaRex_CreditCardSharedDetails> sharedCards) {

        this.sharedCards = new ArrayList<>();
        List<NordaRex_CreditCardSharedDetails> listMy = new ArrayList<>();
        List<NordaRex_CreditCardSharedDetails> listSharedWithMe = new ArrayList<>();

        for (NordaRex_CreditCardSharedDetails cc : sharedCards) {

            // Each detail goes into exactly one section, chosen by isProvider; the input order is
            // kept within each section.
            if (cc.isProvider()) listMy.add(cc);
            else listSharedWithMe.add(cc);

        }

        //context shared with me
        ObjectHeader header_label = new ObjectHeader();
        header_label.setHeaderType(HeaderType.HEADER_LABEL);
        this.sharedCards.add(header_label);

        ObjectHeader header_sharedWithMe = new ObjectHeader();
        header_sharedWithMe.setHeaderType(HeaderType.SHARED_WITH_ME);
        this.sharedCards.add(header_sharedWithMe);

        for (NordaRex_CreditCardSharedDetails cc : listSharedWithMe) this.sharedCards.add(cc);

        //context my shared
        ObjectHeader header_cardsIshare = new ObjectHeader();
        header_cardsIshare.setHeaderType(HeaderType.CARD_I_SHARE);
        this.sharedCards.add(header_cardsIshare);

        for (NordaRex_CreditCardSharedDetails cc : listMy) this.sharedCards.add(cc);

        return this.sharedCards;
    }


    /**
     * A marker for a header row in the mixed list; only its type is read, by getItemViewType.
     */
    private class ObjectHeader {
        private HeaderType headerType;

        public ObjectHeader() {
        }

        public HeaderType getHeaderType() {
            return headerType;
        }

        public void setHeaderType(HeaderType headerType) {
            this.headerType = headerType;
        }
    }

    /**
     * Maps one to one onto the adapter's view-type codes LABEL, SHAREDWITHME and ISHARE.
     */
    public enum HeaderType {
        HEADER_LABEL, // quando for 0
        SHARED_WITH_ME, // quando for 1
        CARD_I_SHARE // quando for 2
    }


    /**
     * Renders the mixed list built by getSharedCardsList: header markers become fixed text rows,
     * and share details become clickable rows that open the share's details.
     */
    private class DynamicRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * These are view-type codes returned by getItemViewType; a position outside the list gives
         * -1, which matches none of them.
         */
        private final int LABEL = 0, SHAREDWITHME = 1, ISHARE = 2, ITEM = 3;
        private List<Object> parentList;
        private int position;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public DynamicRecyclerAdapter(List<Object> parentList) {this.parentList = parentList;}

        public void setParentList(List<Object> parentList) {this.parentList = parentList;}

        /**
         * Header rows are built in code, each as a TextView inside a LinearLayout; only share rows
         * are inflated from a layout.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RecyclerView.ViewHolder viewHolder = null;
            // The font is loaded from assets for each new holder, and bound rows load it again.
            Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Dosis-Regular_4all.ttf");

            switch (viewType) {
                case LABEL:

                    TextView textViewLabel = new TextView(getContext());
                    textViewLabel.setText("Você pode convidar membros para seu Perfil família. Assim você pode compartilhar seus cartões.");
                    textViewLabel.setTypeface(customFont);
                    textViewLabel.setTextColor(getResources().getColor(R.color.colorNormalGrey));

                    LinearLayout linearlayoutLabel = new LinearLayout(getContext());
                    linearlayoutLabel.addView(textViewLabel);
                    // setPadding takes pixels, so the visual spacing changes with screen density.
                    linearlayoutLabel.setPadding(50, 20, 50, 20);

                    // The label row reuses the "shared with me" holder class; binding only looks
                    // for FamilyParentViewHolder, so header holder types are never checked.
                    viewHolder = new SharedWithMeHeaderViewHolder(linearlayoutLabel);
                    break;
                case SHAREDWITHME:

                    TextView textView = new TextView(getContext());
                    textView.setText("Cartões compartilhados comigo");
                    textView.setTypeface(customFont);
                    textView.setTextColor(getResources().getColor(R.color.colorNormalGrey));

                    LinearLayout linearlayout = new LinearLayout(getContext());
                    linearlayout.addView(textView);
                    linearlayout.setPadding(50, 20, 50, 20);

                    viewHolder = new SharedWithMeHeaderViewHolder(linearlayout);

                    break;

                case ISHARE:
                    TextView textViewCardIShare = new TextView(getContext());
                    textViewCardIShare.setText("Cartões que eu compartilhei");
                    textViewCardIShare.setTypeface(customFont);
                    textViewCardIShare.setTextColor(getResources().getColor(R.color.colorNormalGrey));

                    LinearLayout linearlayoutCardIShare = new LinearLayout(getContext());
                    linearlayoutCardIShare.setPadding(50, 20, 50, 20);
                    linearlayoutCardIShare.addView(textViewCardIShare);

                    viewHolder = new CardsIShareHeaderViewHolder(linearlayoutCardIShare);

                    break;
                case ITEM:
                    // Item rows are inflated into the parent without attaching, which lets the
                    // RecyclerView add them itself.
                    view = inflater.inflate(R.layout.nordarex_listitem_familylistfragment_parentview, parent, false);
                    viewHolder = new FamilyParentViewHolder(view);

                    break;
                default:
                    break;
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // Only share rows have anything to bind; header text is set once when the holder is
            // created.
            if (position < parentList.size()) {

                if (holder instanceof FamilyParentViewHolder) {
                    Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Dosis-Regular_4all.ttf");

                    final int pos = position;
                    // The cast holds because FamilyParentViewHolder is created only for the ITEM
                    // type, and getItemViewType returns ITEM only for objects that are not
                    // headers.
                    final NordaRex_CreditCardSharedDetails item = (NordaRex_CreditCardSharedDetails) parentList.get(position);
                    // The card is looked up for the last digits and brand logo; the share detail
                    // itself only has the card ID.
                    NordaRex_CreditCard creditCardAux = getCardById(item.getCardId());

                    FamilyParentViewHolder viewHolder = (FamilyParentViewHolder) holder;
                    TextView viewNickName = (TextView) viewHolder.getV().findViewById(R.id.textview_familyItemList_parentNickname);
                    TextView viewCardLastFourDigits = (TextView) viewHolder.getV().findViewById(R.id.textview_familyItemList_parentCard);
                    ImageView imageViewCardType = (ImageView) viewHolder.getV().findViewById(R.id.imageview_familyItemList_cardFlag);

                    viewNickName.setText(item.getIdentifier());

                    if (creditCardAux != null) {
                        viewCardLastFourDigits.setText(getResources().getString(R.string.component_ccMask) + "   " + creditCardAux.getCreditCardNumber());

                        // Brand IDs 1 to 9 each select a logo; any other ID sets none.
                        if (creditCardAux.getBrandId() == 1) {
                            imageViewCardType.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_visalogo));
                        }
                        if (creditCardAux.getBrandId() == 2) {
                            imageViewCardType.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_mastercardlogo));
                        }
                        if (creditCardAux.getBrandId() == 3) {
                            imageViewCardType.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_diners));
                        }
                        if (creditCardAux.getBrandId() == 4) {
                            imageViewCardType.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_elo));
                        }
                        if (creditCardAux.getBrandId() == 5) {
                            imageViewCardType.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_amex));
                        }
                        if (creditCardAux.getBrandId() == 6) {
                            imageViewCardType.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_discover));
                        }
                        if (creditCardAux.getBrandId() == 7) {
                            imageViewCardType.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_aura));
                        }
                        if (creditCardAux.getBrandId() == 8) {
                            imageViewCardType.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_jcb));
                        }
                        if (creditCardAux.getBrandId() == 9) {
                            imageViewCardType.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_hiper));
                        }

                    }

                    viewNickName.setTypeface(customFont);
                    viewCardLastFourDigits.setTypeface(customFont);

                    // The click reads the sharedCards field at the captured position. It matches
                    // parentList because every rebuild passes getSharedCardsList's result to
                    // setParentList, and notifyDataSetChanged re-binds rows with fresh positions.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            NordaRex_CreditCardSharedDetails sharedDetails = (NordaRex_CreditCardSharedDetails) sharedCards.get(pos);
                            NordaRex_CreditCard creditCardAux = getCardById(sharedDetails.getCardId());

                            // Without a matching card the details open without number or logo, as
                            // the row shows it.
                            String cardNumber = creditCardAux != null ? creditCardAux.getCreditCardNumber() : "";
                            byte brandId = creditCardAux != null ? creditCardAux.getBrandId() : 0;

                            // The details store is filled field by field before the activity is
                            // asked to show the details screen, which then reads it.
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setIdentifier(sharedDetails.getIdentifier());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setCustomerId(sharedDetails.getCustomerId());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setRecurringBalance(sharedDetails.getRecurringBalance());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setBalance(sharedDetails.getBalance());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setWeekDays(sharedDetails.getWeekDays());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setSchedules(sharedDetails.getSchedules());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setTransactionPriceLimit(sharedDetails.getTransactionPriceLimit());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setTotalTransactionLimit(sharedDetails.getTotalTransactionsLimit());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setMadeTransactions(sharedDetails.getMadeTransactions());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setRecurrenceDay(sharedDetails.getRecurrenceDay());

                            String dateFormatted = "";
                            // A date of the form "YYYY-MM-DD" is reordered to "DD/MM/YYYY". A
                            // value that does not split into exactly three parts gives "".
                            String[] parts = sharedDetails.getExpirationDate().split("-");
                            if (parts.length == 3) dateFormatted = parts[2] + "/" + parts[1] + "/" + parts[0];

                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setExpirationDate(dateFormatted);
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setIntervalType(sharedDetails.getIntervalType());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setIntervalValue(sharedDetails.getIntervalValue());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setLastRecurringDate(sharedDetails.getLastRecurringDate());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setNextRecurringDate(sharedDetails.getNextRecurringDate());
                            // The selected share is marked as the one being edited before the
                            // details screen opens.
                            NordaRex_FamilyProfilePersistance.getInstance().setSharedCardInEditMode(sharedDetails);

                            ((NordaRex_ConfigManagerActivity) getActivity()).showSharedCardDetailsFragment(sharedDetails, cardNumber, brandId);
                        }
                    });
                }

            }

        }

        @Override
        public int getItemCount() {
            // Headers count as items, so an empty share list still reports three items.
            return parentList.size();
        }


        @Override
        public int getItemViewType(int position) {
            // A header marker maps to its header code by HeaderType; every other object in the
            // list is a share row.
            if (position < parentList.size()) {
                Object o = parentList.get(position);

                if (o instanceof ObjectHeader) {
                    ObjectHeader o2 = (ObjectHeader) o;
                    if (o2.getHeaderType() == HeaderType.HEADER_LABEL) return LABEL;
                    else if (o2.getHeaderType() == HeaderType.SHARED_WITH_ME)
                        return SHAREDWITHME;
                    else return ISHARE;
                } else return ITEM;
            } else return -1;
        }

        /**
         * Holder for share rows; it keeps the inflated row view, from which onBindViewHolder finds
         * the nickname, digits and logo views.
         */
        private class FamilyParentViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            private View v;

            public FamilyParentViewHolder(View parent) {
                super(parent);

                v = parent;
                // The context-menu listener adds no items, so long-pressing a row leaves the menu
                // empty.
                v.setOnCreateContextMenuListener(this);
            }

            public View getV() {
                return v;
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {}
        }

        /**
         * Used both for the explanatory label row and for the "shared with me" header.
         */
        private class SharedWithMeHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            private View v;

            public SharedWithMeHeaderViewHolder(View parent) {
                super(parent);

                v = parent;
                v.setOnCreateContextMenuListener(this);
            }

            public View getV() {
                return v;
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {}
        }

        /**
         * Holder for the "Cartões que eu compartilhei" header row.
         */
        private class CardsIShareHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            private View v;

            public CardsIShareHeaderViewHolder(View parent) {
                super(parent);

                v = parent;
                v.setOnCreateContextMenuListener(this);
            }

            public View getV() {
                return v;
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {}
        }

    }

    /**
     * Walks the view tree depth-first and gives every TextView the bundled font. A ViewGroup is
     * recursed into rather than styled, and other views are left as they are. Any exception, such
     * as a missing asset, is printed and ends the walk.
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


}
