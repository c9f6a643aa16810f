/*
 * Lists subscriptions fetched through NordaRex_TransactionManager in a pull-to-refresh
 * RecyclerView, and opens a details fragment when a row is tapped. onViewCreated binds the views.
 * onStart then builds a fresh adapter and either restores the list cached in the arguments bundle
 * or calls getData. getData's subscriber replaces the adapter's list in onNext. In onCompleted it
 * redraws, toggles the empty-list text and caches the list back into the arguments, so a later
 * onStart skips the network call. The action bar is shown with a title on resume and hidden on
 * detach, and the pending request is cancelled when the view is destroyed.
 */
package nordarex.com.pay_lib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.utils.NordaRex_DateUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

public class NordaRex_SubscritionList extends Fragment {

    private RecyclerView rv;
    private View noItensOnList;
    /**
     * Set on the first row tap, so every later tap first pops the previous details entry off the
     * back stack.
     */
    private boolean showingDetails;
    private SwipeRefreshLayout swipeRefreshLayout;

    private SubscriptionListAdapter adapter;

    /**
     * Holds the latest request's subscriber so onDestroyView can cancel it; each getData call
     * overwrites it.
     */
    private Subscriber<JsonObject> subscriber;

    /**
     * Key under which the fetched list is cached in the fragment's own arguments bundle.
     */
    private static final String ARGS_SUB_LIST = "subscription_list_saved";

    public NordaRex_SubscritionList() {
    }


    /**
     * Always attaches an empty arguments bundle; getData's onCompleted writes the cached list into
     * getArguments(), so the fragment depends on this bundle existing.
     */
    public static NordaRex_SubscritionList newInstance() {
        NordaRex_SubscritionList fragment = new NordaRex_SubscritionList();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.four_all_fragment_subscrition_list, container, false);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Failures here, such as a host whose action bar is missing, are only printed and do not
        // stop the detach.
        try {
            ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Stops the refresh spinner so it is not left running while paused; any exception from
            // these calls is printed rather than thrown.
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.destroyDrawingCache();
            swipeRefreshLayout.clearAnimation();
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroyView() {
        // Cancels the pending request so its callbacks stop touching views that are going away;
        // only the most recent subscriber is held.
        if (subscriber != null) {
            subscriber.unsubscribe();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rv = (RecyclerView) view.findViewById(R.id.recyclerview_subscriptionLists_list);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_sublist_reload);

        // Pulling down refetches and replaces the whole list through getData.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getData();
                    }
                }
        );
        swipeRefreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.nordaRexPrimaryColor));
        noItensOnList = view.findViewById(R.id.textview_subscriptionlist_nosubs);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Minhas Assinaturas");
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new empty adapter is created on every start, so the rows must come either from the
        // cached arguments or from a new fetch.
        setupRecyclerView(rv);

        // The cached entry exists only after an earlier fetch completed; before that get() returns
        // null and the first start goes to getData.
        if(getArguments() != null && getArguments().get(ARGS_SUB_LIST)!=null) {
            adapter.setSubList(getArguments().<NordaRex_SubscriptionDetail>getParcelableArrayList(ARGS_SUB_LIST));
        } else {
            getData();
        }
    }

    /**
     * Requires onViewCreated and setupRecyclerView to have run, since it uses the refresh layout
     * and the adapter directly.
     */
    public void getData() {
        swipeRefreshLayout.setRefreshing(true);
        NordaRex_TransactionManager.getInstance().listUserSubscriptionsWithSubscriber(0, 30,subscriber = new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {
                // Runs after onNext has filled the list. It redraws every row, shows the
                // empty-list text when nothing came back, and caches the list so the next onStart
                // can reuse it.
                adapter.notifyDataSetChanged();
                if(adapter.getSubList().isEmpty()) {
                    noItensOnList.setVisibility(View.VISIBLE);
                } else {
                    noItensOnList.setVisibility(View.GONE);
                }
                swipeRefreshLayout.setRefreshing(false);
                getArguments().putParcelableArrayList(ARGS_SUB_LIST,adapter.getSubList());
            }

            @Override
            public void onError(Throwable e) {
                // On any error the spinner stops and the current list stays as it was. For HTTP
                // errors the error body is parsed as JSON and logged, and a body that is not valid
                // JSON is only printed.
                swipeRefreshLayout.setRefreshing(false);
                if (e instanceof HttpException) {
                    try {
                        JSONObject jObjError = new JSONObject(((HttpException) e).response().errorBody().string());
                        Log.d("bankstatementFrag", jObjError.toString());
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                } else
                    e.printStackTrace();
            }

            @Override
            public void onNext(JsonObject object) {

                // Clearing before adding makes each response replace the list rather than append
                // to it.
                JsonArray jsonList = object.getAsJsonArray("subscriptionList");
                adapter.getSubList().clear();
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();

                // Gson maps the top-level fields onto NordaRex_SubscriptionDetail, while the
                // merchant fields sit in the nested merchantInfo object and are copied by hand.
                // Each entry must carry merchantInfo with string name, streetAddress, city and
                // state values, or these calls throw.
                for (JsonElement i : jsonList) {
                    JsonObject u = i.getAsJsonObject();
                    NordaRex_SubscriptionDetail bankStatement = gson.fromJson(u, NordaRex_SubscriptionDetail.class);

                    JsonObject merchantInfo = u.get("merchantInfo").getAsJsonObject();
                    bankStatement.setMerchantName(merchantInfo.get("name").getAsString());
                    bankStatement.setMerchantAddress(merchantInfo.get("streetAddress").getAsString());
                    bankStatement.setMerchantCity(merchantInfo.get("city").getAsString());
                    bankStatement.setMerchantState(merchantInfo.get("state").getAsString());

                    adapter.getSubList().add(bankStatement);
                }

            }
        });
    }

    /**
     * Installs a fresh adapter each time it is called; any list held by the previous adapter is
     * dropped with it.
     */
    private void setupRecyclerView(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        adapter = new SubscriptionListAdapter();
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Rows are counted from subList, which getData fills in place and setSubList can swap for the
     * cached list.
     */
    private class SubscriptionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<NordaRex_SubscriptionDetail> subList;

        public SubscriptionListAdapter() {
            this.subList = new ArrayList<>();
        }

        public ArrayList<NordaRex_SubscriptionDetail> getSubList() {
            return subList;
        }

        public void setSubList(ArrayList<NordaRex_SubscriptionDetail> subList) {
            this.subList = subList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.nordarex_listitem_bankstatement_statement, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass is enough; the child views
            // are looked up from itemView on each bind.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // A bind for a position beyond the current list leaves the row with its old contents.
            if (position >= subList.size()) {
                return;
            }
            NordaRex_SubscriptionDetail currentSub = subList.get(position);
            View mView = holder.itemView;

            final TextView merchant = (TextView) mView.findViewById(R.id.textview_bankstatement_merchant);
            merchant.setText(currentSub.getMerchantName());
            TextView tipoPagamento = (TextView) mView.findViewById(R.id.textview_bankstatement_payday);
            //No caso é o dia de pagamento
            tipoPagamento.setText("Próx. venc: " + NordaRex_DateUtils.getDateFormated(currentSub.getNextPaymentDate()));
            final DecimalFormat formatter = new DecimalFormat("####0.00");
            final TextView listItemAmount = (TextView) mView.findViewById(R.id.textview_bankstatement_payValue);
            final TextView paymentType = (TextView) mView.findViewById(R.id.textview_bankstatement_payType);

            // The recurring amount is treated as a whole number of hundredths: 12345 becomes
            // 123.45 and 5 becomes 0.05. The pattern always prints two decimals, using the default
            // locale's decimal separator.
            double value = (double) currentSub.getRecurringAmount().intValue() /(double) 100;
            listItemAmount.setText(formatter.format(value));
            paymentType.setText("Val. recorrente:");

            // The listener captures the bind position, so a tap opens the item that sat at that
            // index when the row was bound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When details were opened before, the back stack is popped down to and
                    // including the entry named transactionDetails, so details screens do not pile
                    // up.
                    if(showingDetails && getContext() instanceof NordaRex_ConfigManagerActivity) {
                        ((NordaRex_ConfigManagerActivity)getContext()).getSupportFragmentManager().popBackStack("transactionDetails", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    showingDetails = true;
                    // Details open only when hosted by NordaRex_ConfigManagerActivity.
                    if (getContext() instanceof NordaRex_ConfigManagerActivity) {
                        ((NordaRex_ConfigManagerActivity) getContext()).addFragmentWithSlide(NordaRex_TransactionDetailsFragment.newInstance(subList.get(position).toStatement(), true));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return subList.size();
        }
    }



}
