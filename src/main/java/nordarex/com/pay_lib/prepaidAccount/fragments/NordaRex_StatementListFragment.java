/*
 * Shows one prepaid-account statement list: all records, incoming only or outgoing only. Pages are
 * fetched from the prepaid service through RxJava and stored in the user persistence cache, and
 * the adapter reads from that cache. onCreateView fills the adapter from the cache first.
 * onResume, becoming the visible page, or a swipe refresh then requests a first page with no
 * cursor, which replaces the cached list. The adapter's needsLoadMoreItems callback records the
 * last shown date, and gatherData then requests the next page from it and appends the result. A
 * shared enableMore flag stops paging after a short page, and the empty and offline states share
 * one placeholder layout.
 */
package nordarex.com.pay_lib.prepaidAccount.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import nordarex.com.pay_lib.FireBaseAnalytics;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_PrepaidAccountActivity;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.prepaidAccount.custom.NordaRex_StatementListAdapter;
import nordarex.com.pay_lib.prepaidAccount.custom.StickyHeaderLayoutManager;
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_Statement;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Screen listing the prepaid account statement for one StatementListType, cached in
 * NordaRex_UserPersistence and refreshed or paged in blocks of itensPerPage.
 */
public class NordaRex_StatementListFragment extends Fragment {
    /**
     * Holds the instance most recently built by newInstance, which getInstance returns; it stays
     * null until newInstance runs and is not set when a fragment is created through the empty
     * constructor.
     */
    private static NordaRex_StatementListFragment fragment;
    private RecyclerView recyclerView;
    private NordaRex_StatementListAdapter adapter;
    /**
     * Date of the last record the adapter reported when it asked for more rows; gatherData sends
     * it as the cursor of the next page.
     */
    private Date lastDate;
    public static String STATEMENT_LIST_TYPE = "statement_list_type";
    private boolean dataHasBeenLoaded;
    /**
     * Page size, used in three places: it is the limit sent with every request, it is handed to
     * the adapter, and a reply shorter than it ends paging.
     */
    private final int itensPerPage = 30;
    /**
     * True while more pages may exist. It is reset to true by onCreateView and by a swipe refresh,
     * and after each successful reply it is recomputed from the page length.
     */
    private boolean enableMore;
    private LinearLayout llNoPayments;
    private TextView tvTitleNoPayments, tvInfoNoPayments;
    private ImageView img_no_payments;
    private ProgressBar endlessLoading;
    private StatementListType statementListType;
    private FireBaseAnalytics firebaseAnalytics;
    private SwipeRefreshLayout swipe;
    /**
     * Set by the first item click and not cleared in this class, so every later click first pops
     * the "transactionDetails" back stack entry before adding a new details fragment.
     */
    private boolean showingDetails;
    private NordaRex_LoadingAnimation loader;

    public NordaRex_StatementListFragment() {
        //required empty constructor
    }

    public static NordaRex_StatementListFragment getInstance() {
        return fragment;
    }

    /**
     * The type goes into the arguments bundle so onCreate can read it back, including after the
     * system recreates the fragment.
     */
    public static NordaRex_StatementListFragment newInstance(StatementListType statementListType) {
        fragment = new NordaRex_StatementListFragment();
        Bundle args = new Bundle();
        args.putSerializable(STATEMENT_LIST_TYPE, statementListType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments the type stays null; the later if/else chains then fall through to
            // the combined list, and setMenuVisibility neither logs nor reloads.
            this.statementListType = (StatementListType) getArguments().getSerializable(STATEMENT_LIST_TYPE);
        }

        this.dataHasBeenLoaded = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume shows the swipe spinner and reloads the first page with a null cursor, which
        // replaces the cached list instead of appending to it.
        swipe.setRefreshing(true);
        this.getStatement(itensPerPage, null);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // When the page becomes visible and a type is set, it logs a view event for IN or OUT (ALL
        // logs none) if the library holds an analytics wrapper, then reloads the first page.
        super.setMenuVisibility(menuVisible);

        if (menuVisible && this.statementListType != null) {
            //FIREBASE ANALYTICS
            switch (statementListType) {
                case IN:
                    if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {
                        this.firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                        FirebaseAnalytics firebaseAnalyticsL = firebaseAnalytics.getFirebaseAnalytics();
                        firebaseAnalytics.setContext(getContext());
                        firebaseAnalyticsL.logEvent("visualizar_entradas", null);
                    }
                    break;
                case OUT:
                    if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {
                        this.firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                        FirebaseAnalytics firebaseAnalyticsL = firebaseAnalytics.getFirebaseAnalytics();
                        firebaseAnalytics.setContext(getContext());
                        firebaseAnalyticsL.logEvent("visualizar_saidas", null);
                    }
                    break;
            }

            if (this.statementListType != null) {
                swipe.setRefreshing(true);
                this.getStatement(itensPerPage, null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View viewFragment = inflater.inflate(R.layout.fragment_four_all_statement_list, container, false);

        this.enableMore = true;

        this.llNoPayments = (LinearLayout) viewFragment.findViewById(R.id.ll_no_payments);
        this.tvTitleNoPayments = (TextView) viewFragment.findViewById(R.id.tv_title_no_payments);
        this.tvInfoNoPayments = (TextView) viewFragment.findViewById(R.id.tv_info_no_payments);
        this.img_no_payments = (ImageView) viewFragment.findViewById(R.id.img_no_payments);

        this.endlessLoading = (ProgressBar) viewFragment.findViewById(R.id.endless_loading);

        this.swipe = (SwipeRefreshLayout) viewFragment.findViewById(R.id.swipe);
        // A pull to refresh re-enables paging, reloads the first page and asks the host activity
        // to reload the balance while showing its loader; the cast needs the host to be
        // NordaRex_PrepaidAccountActivity.
        this.swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                enableMore = true;
                getStatement(itensPerPage, null);

                getActivity().findViewById(R.id.loader_balance).setVisibility(View.VISIBLE);
                ((NordaRex_PrepaidAccountActivity) getActivity()).loadAccountBalance();
            }
        });

        this.recyclerView = (RecyclerView) viewFragment.findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(new StickyHeaderLayoutManager());
        this.recyclerView.setNestedScrollingEnabled(true);
        this.recyclerView.setHasFixedSize(true);

        this.adapter = new NordaRex_StatementListAdapter(getActivity(), getFragmentManager()) {
            @Override
            public void needsLoadMoreItems(Date lastPaymentDate) {
                // After a short page, scroll-triggered requests are ignored here, so reaching the
                // end of the list does not call the service again until a refresh.
                if (!enableMore) return;

                endlessLoading.setVisibility(View.VISIBLE);

                // lastDate must be written before gatherData, which reads it as the cursor.
                lastDate = lastPaymentDate;
                gatherData();
            }

            @Override
            public void onItemClick(NordaRex_Statement statement) {
                // POP_BACK_STACK_INCLUSIVE removes the previous details entry together with
                // anything stacked above it, so only one details fragment is open at a time.
                if (showingDetails) {
                    NordaRex_StatementListFragment.this.getFragmentManager().popBackStack("transactionDetails", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                showingDetails = true;

                ((NordaRex_PrepaidAccountActivity) NordaRex_StatementListFragment.this.getContext()).addDetailsFragmentWithSlide(NordaRex_TransactionsPrepaidDetailsFragment.newInstance(statement));

                // Hide fab
                NordaRex_StatementListFragment.this.getActivity().findViewById(R.id.fab_speed_dial).setVisibility(View.GONE);
            }
        };
        // Passes the adapter the same page size that the requests use.
        this.adapter.setMinimumItensForReload(itensPerPage);
        // Shows the cached list of the matching type at once, so the screen is filled before the
        // first network reply arrives.
        if (this.statementListType == StatementListType.IN) {
            this.adapter.setStatement(NordaRex_UserPersistence.getInstance().getActiveUser().getIncomingStatement());
        } else if (this.statementListType == StatementListType.OUT) {
            this.adapter.setStatement(NordaRex_UserPersistence.getInstance().getActiveUser().getOutgoingStatement());
        } else {
            this.adapter.setStatement(NordaRex_UserPersistence.getInstance().getActiveUser().getStatement());
        }

        this.recyclerView.setAdapter(this.adapter);

        return viewFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NordaRex_SystemUtils.overrideFonts(getActivity(), view);
    }

    /**
     * Title and hint text depend on the type, and most of them end with the library's friendly
     * balance type name.
     */
    private void showNoPaymentsView() {
        String typeFriendlyName = NordaRex_Lib4all.getInstance().getBalanceTypeFriendlyName();

        if (this.statementListType == StatementListType.IN) {
            this.tvTitleNoPayments.setText("Ops! Você não tem saldo na sua \nConta " + typeFriendlyName);

            this.tvInfoNoPayments.setText("Aproveite para adicionar \ndinheiro na sua Conta " + typeFriendlyName);
        } else if (this.statementListType == StatementListType.OUT) {
            this.tvTitleNoPayments.setText("Você ainda não realizou nenhum \npagamento com a sua Conta " + typeFriendlyName);
            this.tvInfoNoPayments.setText("Cadastre um cartão de crédito para realizar pagamentos");
        } else {
            this.tvTitleNoPayments.setText("Você ainda não realizou nenhum \npagamento com a sua Conta " + typeFriendlyName);
            this.tvInfoNoPayments.setText("Aproveite para adicionar \ndinheiro na sua Carteira " + typeFriendlyName);
        }

        this.llNoPayments.setVisibility(View.VISIBLE);
    }

    /**
     * Called only from onError when the cached list for this type is empty; it shows the image and
     * replaces only the title, leaving the info text as it was.
     */
    private void showNotNetworkView() {
        this.img_no_payments.setVisibility(View.VISIBLE);
        this.tvTitleNoPayments.setText("Você está offline, por isso não foi possível carregar os dados.");

        this.llNoPayments.setVisibility(View.VISIBLE);
    }

    /**
     * Requests the page after lastDate. When paging is disabled it only hides the footer progress
     * bar that needsLoadMoreItems showed.
     */
    public void gatherData() {
        if (!this.enableMore) {
            this.endlessLoading.setVisibility(View.GONE);

            return;
        }

        this.getStatement(itensPerPage, this.lastDate);
    }

    /**
     * A null dateLastRegister means a first page that replaces the list; otherwise the date is
     * sent as epoch milliseconds and the reply is appended. IN sends incoming="true", OUT sends
     * outgoing="true", ALL sends neither, and pending is always null.
     */
    public void getStatement(final int limit, final Date dateLastRegister) {
        Long timestamp = null;
        String incoming = null;
        String outgoing = null;
        String pending = null;

        if (dateLastRegister != null) {
            timestamp = dateLastRegister.getTime();
        }

        if (this.statementListType == StatementListType.IN) {
            incoming = "true";
        } else if (this.statementListType == StatementListType.OUT) {
            outgoing = "true";
        }

        // When no location is available, all three location parameters go out as null; otherwise
        // the object must hold latitude, longitude and accuracy keys.
        JsonObject location = NordaRex_SystemUtils.getLocation();
        String latitude = null;
        String longitude = null;
        String accuracy = null;
        if (location != null) {
            latitude = location.get("latitude").getAsString();
            longitude = location.get("longitude").getAsString();
            accuracy = location.get("accuracy").getAsString();
        }

        // Only the second underscore-separated segment of the application id is sent; for example,
        // "a_b_c" sends "b".
        String appId = NordaRex_Lib4all.getInstance().getApplicationId();
        String[] splitAppId = appId.split("_");

        // The request is subscribed on the io scheduler and observed on the main thread, so every
        // callback below may touch views.
        NordaRex_PrepaidAccountService.getPrepaidRetrofit(NordaRexPayment.getUserSessionToken())
                .getStatements(
                        limit,
                        incoming,
                        outgoing,
                        pending,
                        timestamp,
                        latitude,
                        longitude,
                        accuracy,
                        NordaRex_Lib4all.getInstance().getBalanceType(),
                        splitAppId[1]
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {
                        // A page load hides the footer bar, clears recycled views and scrolls back
                        // by one page size. For example, 30 rows plus a full page of 30 gives 60,
                        // and it scrolls to position 30, the first appended row. A first-page load
                        // only stops the swipe spinner.
                        if (dateLastRegister != null) {
                            endlessLoading.setVisibility(View.GONE);

                            recyclerView.getRecycledViewPool().clear();

                            if (adapter.getStatement().size() > itensPerPage) {
                                recyclerView.scrollToPosition((adapter.getStatement().size() - itensPerPage));
                            }
                        } else {
                            swipe.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // In RxJava onCompleted does not follow onError, so both spinners are
                        // stopped here. The adapter keeps its cached rows, and the offline text
                        // appears only when the cache for this type is empty.
                        dataHasBeenLoaded = false;

                        swipe.setRefreshing(false);
                        endlessLoading.setVisibility(View.GONE);

                        ArrayList<NordaRex_Statement> statements;
                        if (statementListType == StatementListType.IN) {
                            statements = NordaRex_UserPersistence.getInstance().getActiveUser().getIncomingStatement();
                        } else if (statementListType == StatementListType.OUT) {
                            statements = NordaRex_UserPersistence.getInstance().getActiveUser().getOutgoingStatement();
                        } else {
                            statements = NordaRex_UserPersistence.getInstance().getActiveUser().getStatement();
                        }

                        if (statements.size() == 0) {
                            showNotNetworkView();
                        }
                    }

                    @Override
                    public void onNext(JsonObject object) {
                        // The reply must carry a boolean "success". When it is false, the list,
                        // enableMore and the placeholder stay as they were, and the spinners are
                        // left to onCompleted.
                        boolean success = object.get("success").getAsBoolean();

                        if (success) {
                            dataHasBeenLoaded = true;

                            // A first page starts from a new empty list, so the reply replaces the
                            // cache. A later page adds to the list object the adapter returns.
                            ArrayList<NordaRex_Statement> statements = new ArrayList<>();
                            if (dateLastRegister != null) {
                                statements = adapter.getStatement();
                            }

                            JsonArray statementArray = object.get("statement").getAsJsonArray();

                            // The placeholder appears only when both the reply and the list it
                            // joins are empty. An empty later page on a non-empty list hides it
                            // instead.
                            if (statementArray.size() == 0 && statements.size() == 0) {
                                showNoPaymentsView();
                            } else {
                                llNoPayments.setVisibility(View.GONE);
                            }

                            // A short page, e.g. 12 records when 30 were asked for, marks the end,
                            // so paging stops until a full page comes back, as a reloaded first page
                            // that replaces the list does.
                            enableMore = statementArray.size() >= limit;

                            for (int x = 0; x < statementArray.size(); x++) {
                                JsonObject statementJson = statementArray.get(x).getAsJsonObject();

                                // A Gson with the date deserializer is built for each record, and
                                // each record is parsed into a NordaRex_Statement and added in
                                // reply order.
                                Gson gson;
                                GsonBuilder gsonBuilder = new GsonBuilder();
                                // Dates arrive as epoch milliseconds
                                gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                                    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                                        return new Date(json.getAsJsonPrimitive().getAsLong());
                                    }
                                });
                                gson = gsonBuilder.create();

                                statements.add(gson.fromJson(statementJson, NordaRex_Statement.class));
                            }

                            // The merged list is stored in persistence under its type, then the
                            // adapter is loaded from the active user's stored list, so the screen
                            // shows what persistence now holds.
                            if (statementListType == StatementListType.IN) {
                                NordaRex_UserPersistence.getInstance().setIncomingStatement(statements);

                                adapter.setStatement(NordaRex_UserPersistence.getInstance().getActiveUser().getIncomingStatement());
                            } else if (statementListType == StatementListType.OUT) {
                                NordaRex_UserPersistence.getInstance().setOutgoingStatement(statements);

                                adapter.setStatement(NordaRex_UserPersistence.getInstance().getActiveUser().getOutgoingStatement());
                            } else {
                                NordaRex_UserPersistence.getInstance().setStatement(statements);

                                adapter.setStatement(NordaRex_UserPersistence.getInstance().getActiveUser().getStatement());
                            }

                            // Attaching the adapter again makes the RecyclerView lay out its rows
                            // anew from the updated list.
                            recyclerView.setAdapter(adapter);
                        } else {
                            dataHasBeenLoaded = false;
                        }
                    }
                })
        ;
    }

    /**
     * ALL is also how the code treats a null type, since every branch falls through to the
     * combined statement.
     */
    public enum StatementListType {
        ALL,
        IN,
        OUT
    }
}
