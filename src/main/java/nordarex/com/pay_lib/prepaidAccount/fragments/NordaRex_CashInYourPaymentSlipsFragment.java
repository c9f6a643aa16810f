/*
 * Lists the user's bank-slip cash-ins in a paged list with sticky headers, starting from the slips
 * cached in user persistence and then fetching pages from the prepaid service. The adapter calls
 * needsLoadMoreItems with the date of its last row; that date becomes the cursor for the next
 * request, and a page shorter than the 30-item limit turns paging off. Each successful response is
 * saved back to user persistence and the adapter is refilled from there, so the cache and the list
 * stay in step. Tapping a row opens a details fragment in the host, which must be a
 * NordaRex_CashInActivity for the casts to hold.
 */
package nordarex.com.pay_lib.prepaidAccount.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_CashInActivity;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_PrepaidEnumUtil;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.prepaidAccount.custom.NordaRex_PaymentSlipAdapter;
import nordarex.com.pay_lib.prepaidAccount.custom.StickyHeaderLayoutManager;
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_Statement;
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_Statement_PaymentCashIn;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NordaRex_CashInYourPaymentSlipsFragment extends Fragment {
    private NordaRex_LoadingAnimation loader;
    private LinearLayout llNoPayments;
    private TextView tvTitleNoPayments, tvInfoNoPayments;
    private NordaRex_PaymentSlipAdapter adapter;
    /**
     * Paging cursor: the date of the last loaded row, sent as lastItemDate in the next page
     * request.
     */
    private Date lastDate;
    /**
     * Cleared once a page returns fewer than itensPerPage items and set back to true only in
     * onCreateView, so a reload from setMenuVisibility does not reopen paging.
     */
    private boolean enableMore;
    /**
     * Page size, also given to the adapter as its reload threshold and used as the scroll offset
     * after a later page loads.
     */
    private final int itensPerPage = 30;
    private ProgressBar endlessLoading;
    private RecyclerView recyclerView;
    /**
     * Set on the first row tap and not cleared here; once set, each later tap first pops the back
     * stack up to and including the entry named transactionDetails.
     */
    private boolean showingDetails;

    public NordaRex_CashInYourPaymentSlipsFragment() {
        // Required empty public constructor
    }

    public static NordaRex_CashInYourPaymentSlipsFragment newInstance() {
        NordaRex_CashInYourPaymentSlipsFragment fragment = new NordaRex_CashInYourPaymentSlipsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_four_all__cash_in_your_payment_slips, container, false);

        // Each new view starts with paging open.
        enableMore = true;
        llNoPayments = (LinearLayout) v.findViewById(R.id.ll_no_payments);
        tvTitleNoPayments = (TextView) v.findViewById(R.id.tv_title_no_payments);
        tvInfoNoPayments = (TextView) v.findViewById(R.id.tv_info_no_payments);

        v.findViewById(R.id.btn_add_money).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NordaRex_CashInActivity) getActivity()).showGenerateBankSlipFragment();
            }
        });

        endlessLoading = (ProgressBar) v.findViewById(R.id.endless_loading);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new StickyHeaderLayoutManager()); //Using custom layout manager for sticky header
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setHasFixedSize(true);
        adapter = new NordaRex_PaymentSlipAdapter(getActivity(), getFragmentManager()) {
            @Override
            public void needsLoadMoreItems(Date dateLastRegister) {
                // When paging is off the request is skipped, so the spinner is not shown for
                // nothing.
                if (enableMore) {
                    endlessLoading.setVisibility(View.VISIBLE);
                    lastDate = dateLastRegister;
                    gatherData();
                }
            }

            @Override
            public void onItemClick(NordaRex_Statement_PaymentCashIn payment) {
                if (showingDetails)
                    getFragmentManager().popBackStack("transactionDetails", android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                showingDetails = true;
                NordaRex_Statement statement = new NordaRex_Statement();
                statement.setType("paymentCashIn");
                statement.setPaymentCashIn(payment);
                ((NordaRex_CashInActivity) getContext()).addFragmentWithSlide(NordaRex_TransactionsPrepaidDetailsFragment.newInstance(statement), "details");
                // The speed-dial button is hidden while details are shown; the null check covers a
                // host layout without it.
                View fab = getActivity().findViewById(R.id.fab_speed_dial);
                if (fab != null) fab.setVisibility(View.GONE);
            }
        };
        adapter.setMinimumItensForReload(itensPerPage);
        // Cached slips are shown at once, before the network answer arrives.
        adapter.setPaymentCashIns(NordaRex_UserPersistence.getInstance().getActiveUser().getPaymentSlipCashIn());
        recyclerView.setAdapter(adapter);
        // A null cursor asks for the first, newest page.
        getPaymentCashIns(itensPerPage, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NordaRex_SystemUtils.overrideFonts(getActivity(), view);
    }

    private void showNoPaymentsView() {
        tvTitleNoPayments.setText("Ops! Você não gerou nenhum boleto.");
        tvInfoNoPayments.setText("Aproveite para adicionar \ndinheiro na sua Carteira " + NordaRex_Lib4all.getInstance().getBalanceTypeFriendlyName());
        llNoPayments.setVisibility(View.VISIBLE);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        NordaRex_CashInActivity activity = (NordaRex_CashInActivity) getActivity();

        if (activity != null) {
            // The host sets needsReloadPaymentSlips to ask for a refresh; it is cleared before the
            // request so a page change triggers only one reload.
            if (menuVisible && activity.needsReloadPaymentSlips) {
                activity.needsReloadPaymentSlips = false;
                getPaymentCashIns(itensPerPage, null);
            }
        }
    }

    public void gatherData() {
        // Also hides the spinner when the adapter asks for more after the last page.
        if (!enableMore) {
            endlessLoading.setVisibility(View.GONE);
            return;
        }
        getPaymentCashIns(itensPerPage, lastDate);
    }

    private void getPaymentCashIns(int limit, final Date dateLastRegister) {
        // The cursor goes as epoch milliseconds; null leaves it out of the request.
        Long lastItemDate = null;
        if (dateLastRegister != null)
            lastItemDate = dateLastRegister.getTime();

        String latitude = null, longitude = null, accuracy = null;
        // Location is optional; when present, all three keys are read as strings.
        JsonObject location = NordaRex_SystemUtils.getLocation();
        if (location != null) {
            latitude = location.get("latitude").getAsString();
            longitude = location.get("longitude").getAsString();
            accuracy = location.get("accuracy").getAsString();
        }

        String type = NordaRex_Lib4all.getInstance().getBalanceType();

        // The request runs on the io scheduler and the callbacks run on the main thread, since
        // they touch views.
        NordaRex_PrepaidAccountService.getPrepaidRetrofit(NordaRexPayment.getUserSessionToken())
                .getPaymentCashIn(limit, NordaRex_PrepaidEnumUtil.PaymentMode.BANK_SLIP.getNumericType(), lastItemDate, latitude, longitude, accuracy, type)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {
                        // Only later pages hide the spinner and scroll. Example: with 60 rows
                        // after a full second page, 60 - 30 = 30, so the list scrolls to row 30,
                        // the first row of that page.
                        if (dateLastRegister != null) {
                            endlessLoading.setVisibility(View.GONE);
                            recyclerView.getRecycledViewPool().clear();
                            if (adapter.getPaymentsCashIns().size() > itensPerPage) {
                                int positionInEdge = adapter.getPaymentsCashIns().size() - itensPerPage;
                                recyclerView.scrollToPosition(positionInEdge);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure, on the first page or a later one, shows the empty-state
                        // message, even over rows already listed.
                        endlessLoading.setVisibility(View.GONE);
                        showNoPaymentsView();
                    }

                    @Override
                    public void onNext(JsonObject res) {
                        // A response whose success flag is false changes nothing on screen.
                        if (res.get("success").getAsBoolean()) {
                            ArrayList<NordaRex_Statement_PaymentCashIn> payments = new ArrayList<>();
                            // A later page appends to the adapter's current list, while the first
                            // page starts a new list that replaces the cached one.
                            if (dateLastRegister != null)
                                payments = adapter.getPaymentsCashIns();

                            JsonArray array = res.get("cashIns").getAsJsonArray();
                            // An empty page shows the empty-state view, including an empty later
                            // page.
                            if (array.size() == 0)
                                showNoPaymentsView();
                            else
                                llNoPayments.setVisibility(View.GONE);

                            // A short page ends paging; for example 12 items against a limit of 30
                            // sets enableMore to false.
                            if (array.size() < limit)
                                enableMore = false;

                            for (int i = 0; i < array.size(); i++) {
                                JsonObject obj = array.get(i).getAsJsonObject();
                                // Dates in each item are epoch-millisecond numbers, so a custom
                                // Date deserializer is registered on a builder created for every
                                // item.
                                GsonBuilder builder = new GsonBuilder();
                                builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                                    @Override
                                    public Date deserialize(JsonElement json,
                                                            Type typeOfT, JsonDeserializationContext context)
                                            throws JsonParseException {
                                        return new Date(json.getAsJsonPrimitive().getAsLong());
                                    }
                                });
                                NordaRex_Statement_PaymentCashIn cashInPayment = builder.create().fromJson(obj, NordaRex_Statement_PaymentCashIn.class);
                                payments.add(cashInPayment);
                            }
                            // The merged list is stored first and the adapter is filled from
                            // storage; setting the adapter again rebinds every row.
                            NordaRex_UserPersistence.getInstance().setPaymentSlipCashIns(payments);
                            adapter.setPaymentCashIns(NordaRex_UserPersistence.getInstance().getActiveUser().getPaymentSlipCashIn());
                            recyclerView.setAdapter(adapter);
                        }
                    }
                });
    }
}
