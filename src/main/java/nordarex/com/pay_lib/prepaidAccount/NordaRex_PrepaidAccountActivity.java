/*
 * Runs the prepaid account screen: a balance header that can be hidden, a speed-dial FAB whose
 * entries come from configuration, and a fragment stack in content_frame that starts with the
 * statement or the withdrawal screen. onCreate builds the FAB menu and wires the views, then
 * onResume applies the saved show/hide preference and calls loadAccountBalance. loadAccountBalance
 * fetches the balance on an IO thread and stores the balance, the slip fee, the due days and the
 * card cash-in fees in fields. The FAB handler later passes those fields to the cash-in and
 * transfer screens. The show/hide listener and the balance callbacks share prepaidAmout (-1 until
 * loaded) and isBalanceVisisble. Back navigation pops fragments while more than one back-stack
 * entry remains, and otherwise finishes.
 */
package nordarex.com.pay_lib.prepaidAccount;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import nordarex.com.pay_lib.FireBaseAnalytics;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.PAYTYPE;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_PrepaidConfiguration;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_AccountStatementFragment;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_TransactionsPrepaidDetailsFragment;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_WithdrawalFragment;
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_CardCashInFees;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import io.github.kobakei.materialfabspeeddial.FabSpeedDial;
import io.github.kobakei.materialfabspeeddial.FabSpeedDialMenu;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NordaRex_PrepaidAccountActivity extends AppCompatActivity {

    /**
     * Value of SHOULD_OPEN_SCREEN_EXTRA that makes onCreate open the withdrawal fragment instead
     * of the statement.
     */
    public static final String SCREEN_WITHDRAWAL = "withdrawal";
    /**
     * Intent extra key read in onCreate. When it is absent the statement opens. When it is present
     * with any value other than SCREEN_WITHDRAWAL, no initial fragment is added.
     */
    public static final String SHOULD_OPEN_SCREEN_EXTRA = "should_open_screen_extra";

    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 200;
    /**
     * A new instance is created by each startLoader call, and stopLoader only works after
     * startLoader has run at least once, because the field starts null.
     */
    private NordaRex_LoadingAnimation loader;
    /**
     * Balance in cents from the last successful response. -1 means not loaded yet, which makes the
     * show-balance click fetch the balance instead of formatting it.
     */
    private int prepaidAmout = -1;
    /**
     * Slip cash-in fee from the balance response. The cash-in action sends it, with the due days,
     * only when it is greater than 0.
     */
    private int paymentSlipPaymentCashInFee = -1;
    private int paymentSlipPaymentCashInDueDays = -1; // dias para pagar
    private ArrayList<PAYTYPE> paymentMode;
    /**
     * Filled only when a successful response has a cardCashInFees array. Until then it stays null
     * and is still passed to the transfer screen.
     */
    private ArrayList<NordaRex_CardCashInFees> cardCashInFees;

    //firebase
    private FireBaseAnalytics firebaseAnalytics;

    TextView tvPrepaidBalance;
    TextView tvAvailableBalance;
    ImageView imgHideShowBalance;
    ImageView imgMonthlySummary;
    ProgressBar loaderBalance;

    /**
     * Mirrors the saved show-balance preference. onResume sets it and the show/hide listener flips
     * it.
     */
    boolean isBalanceVisisble;

    private FrameLayout flPrepaidBalance;
    /**
     * Output is rewritten with replace("R$", "R$ ") and its first three characters are spanned.
     * Example: if the formatter gives "R$123,45", the text becomes "R$ 123,45" and the span covers
     * "R$ ".
     */
    NumberFormat currency = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
    private AppBarLayout appBarPrepaidBalance;
    FabSpeedDial fabSpeedDial;
    /**
     * False when no speed-dial option is configured or the checking-account pay type is missing,
     * so showFab() never brings back a FAB that should stay hidden.
     */
    private Boolean shouldShowFab = true;
    /**
     * The balance request in flight. It is unsubscribed before each new request and in onDestroy,
     * so only the latest callbacks update the views.
     */
    private Subscription balanceSubscription;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_four_all_prepaid_account);


        setupToolbar();
        setupCollapsingToolbar();

        loaderBalance = (ProgressBar) findViewById(R.id.loader_balance);


        fabSpeedDial = (FabSpeedDial) findViewById(R.id.fab_speed_dial);
        FabSpeedDialMenu menu = new FabSpeedDialMenu(this);

        // Each enabled configuration flag adds one entry. The order values 1 to 4 fix where it
        // sits in the dial.
        if (NordaRex_PrepaidConfiguration.getInstance().getFabTokenOptionEnabled()) {
            menu.add(1, R.id.action_token, 1, "Token").setIcon(R.drawable.nordarex_icon_token);
        }
        if (NordaRex_PrepaidConfiguration.getInstance().getFabCashOutOptionEnabled()) {
            menu.add(1, R.id.action_withdrawal, 2, "Sacar").setIcon(R.drawable.nordarex_icon_saque);
        }
        // A single cash-in entry covers both the deposit and the payment-slip options. The click
        // handler picks which screen to open.
        if (NordaRex_PrepaidConfiguration.getInstance().getFabDepositOptionEnabled() || NordaRex_PrepaidConfiguration.getInstance().getFabPaymentSlipOptionEnabled()) {
            menu.add(1, R.id.action_cash_in, 3, "Adicionar dinheiro").setIcon(R.drawable.nordarex_icon_pgto);
        }
        if (NordaRex_PrepaidConfiguration.getInstance().getFabTransferOptionEnabled()) {
            menu.add(1, R.id.action_transfer, 4, "Transferir").setIcon(R.drawable.nordarex_icon_transfer);
        }

        // With no entry enabled, the FAB is hidden and shouldShowFab is cleared, so showFab cannot
        // bring it back.
        if (menu.size() < 1) {
            shouldShowFab = false;
            fabSpeedDial.setVisibility(View.GONE);
        }


        fabSpeedDial.setMenu(menu);
        fabSpeedDial.addOnMenuItemClickListener(new FabSpeedDial.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(FloatingActionButton fab, TextView textView, int itemId) {
                if (itemId == R.id.action_token) {
                    Intent intent = new Intent(NordaRex_PrepaidAccountActivity.this, NordaRex_TokenActivity.class);
                    startActivity(intent);
                } else if (itemId == R.id.action_withdrawal) {
                    addFragmentWithSlide(NordaRex_WithdrawalFragment.newInstance());
                }
                //Cash in
                else if (itemId == R.id.action_cash_in) {
                    // Deposit takes precedence: when it is enabled the deposit screen opens even
                    // if the slip option is also on. Otherwise the cash-in screen opens.
                    Intent intent
                            = (NordaRex_PrepaidConfiguration.getInstance().getFabDepositOptionEnabled() ? new Intent(NordaRex_PrepaidAccountActivity.this, NordaRex_Deposit_Activity.class)
                            : new Intent(NordaRex_PrepaidAccountActivity.this, NordaRex_CashInActivity.class));
                    // Before the first successful balance response both values are -1, so no
                    // extras are added and the target screen gets neither the fee nor the due
                    // days.
                    if (paymentSlipPaymentCashInFee > 0) {
                        intent.putExtra(NordaRex_CashInActivity.EXTRA_PAYMENT_SLIP_PAYMENT_CASH_IN_FEE, paymentSlipPaymentCashInFee);
                        intent.putExtra(NordaRex_CashInActivity.EXTRA_PAYMENT_SLIP_PAYMENT_CASH_IN_DUE_DAYS, paymentSlipPaymentCashInDueDays);
                    }
                    startActivity(intent);
                } else if (itemId == R.id.action_transfer) {
                    Intent intent = new Intent(NordaRex_PrepaidAccountActivity.this, NordaRex_TransferActivity.class);
                    // Passes the list from the last balance response, which is null if none
                    // arrived or the response had no card fees.
                    intent.putExtra("cardCashInFees", cardCashInFees);
                    startActivity(intent);
                }
            }

        });

        paymentMode = NordaRex_Lib4all.getPaymentType();

        // Without the checking-account pay type, the balance area and FAB are hidden.
        // shouldShowFab is cleared so the FAB stays hidden.
        if (!paymentMode.contains(PAYTYPE.CHECKING_ACCOUNT)) {
            shouldShowFab = false;
            // The frame is only looked up in this branch, so flPrepaidBalance stays null when the
            // checking-account pay type is present.
            flPrepaidBalance = (FrameLayout) findViewById(R.id.rl_prepaid_menu);
            flPrepaidBalance.setVisibility(View.GONE);
            fabSpeedDial.setVisibility(View.GONE);
        }

        tvAvailableBalance = (TextView) findViewById(R.id.tv_available_balance);
        tvPrepaidBalance = (TextView) findViewById(R.id.tv_prepaid_balance);
        // Placeholder text. onResume replaces it on every resume, either with "Saldo" or with
        // empty text while the spinner runs.
        tvPrepaidBalance.setText("Saldo");
        imgHideShowBalance = (ImageView) findViewById(R.id.img_hide_show_balance);
        imgHideShowBalance.setOnClickListener(onClickShowHideBalance());

        imgMonthlySummary = (ImageView) findViewById(R.id.img_monthly_summary);
        imgMonthlySummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NordaRex_PrepaidAccountActivity.this, NordaRex_PrepaidAccountSummaryActivity.class);
                startActivity(intent);
            }
        });

        // The first fragment is added to the back stack, so the count starts at 1. onBackPressed
        // finishes the activity at that count and pops only above it.
        if (!getIntent().hasExtra(SHOULD_OPEN_SCREEN_EXTRA))
            addFragmentOnTop(NordaRex_AccountStatementFragment.newInstance(), "Statement");
        else if (getIntent().getStringExtra(SHOULD_OPEN_SCREEN_EXTRA).equals(SCREEN_WITHDRAWAL))
            addFragmentOnTop(NordaRex_WithdrawalFragment.newInstance(), "Withdrawal");

        NordaRex_SystemUtils.overrideFonts(this, getWindow().getDecorView());

    }

    @Override
    protected void onResume() {
        super.onResume();

        //visualizar ocultar saldo
        if (NordaRex_UserPersistence.getInstance().getActiveUser().isShowPrepaidAccountBalance()) {
            isBalanceVisisble = true;
            imgHideShowBalance.setImageResource(R.drawable.nordarex_prepaid_icon_active_balance);
            // The spinner is shown and the label cleared until onNext or onError fills them.
            loaderBalance.setVisibility(View.VISIBLE);
            tvPrepaidBalance.setText("");

            tvAvailableBalance.setVisibility(View.VISIBLE);

        } else {
            isBalanceVisisble = false;
            imgHideShowBalance.setImageResource(R.drawable.nordarex_prepaid_icon_inactive_balance);
            loaderBalance.setVisibility(View.GONE);
            tvPrepaidBalance.setText("Saldo");

            // INVISIBLE keeps the view's space here, while the show/hide click uses GONE.
            tvAvailableBalance.setVisibility(View.INVISIBLE);
        }
        // The balance is fetched on every resume, even when hidden, so the fee, due days and card
        // fees used by the FAB actions are refreshed.
        loadAccountBalance();

    }

    public void startLoader() {
        // Each call replaces the field, so an animation started earlier can no longer be stopped
        // through stopLoader.
        loader = new NordaRex_LoadingAnimation(this, (ViewGroup) getWindow().getDecorView());
        loader.start();
    }

    public void stopLoader() {
        loader.stop();
    }

    /**
     * Installed on the balance label by onError. It shows the spinner again and repeats the
     * request.
     */
    private View.OnClickListener onClickReloadBalance() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loaderBalance.setVisibility(View.VISIBLE);
                tvPrepaidBalance.setText("");
                loadAccountBalance();
            }
        };
    }

    public ArrayList<NordaRex_CardCashInFees> getCardCashInFees() {
        return cardCashInFees;
    }

    private View.OnClickListener onClickShowHideBalance() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //firebase
                if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {
                    firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                    FirebaseAnalytics mFirebaseAnalytics = firebaseAnalytics.getFirebaseAnalytics();
                    firebaseAnalytics.setContext(NordaRex_PrepaidAccountActivity.this);
                    mFirebaseAnalytics.logEvent("visualizar_ocultar_saldo", null);
                }
                // Hiding saves false to the preference and hides the spinner, so a request still
                // in flight updates only the stored fields, not the text.
                if (isBalanceVisisble) {
                    isBalanceVisisble = false;
                    imgHideShowBalance.setImageResource(R.drawable.nordarex_prepaid_icon_inactive_balance);
                    tvPrepaidBalance.setText("Saldo");

                    tvAvailableBalance.setVisibility(View.GONE);
                    loaderBalance.setVisibility(View.GONE);
                    NordaRex_UserPersistence.getInstance().setShowPrepaidAccountBalance(false);
                } else {
                    isBalanceVisisble = true;
                    imgHideShowBalance.setImageResource(R.drawable.nordarex_prepaid_icon_active_balance);
                    // A loaded balance is formatted from the cached value without a network call.
                    // Otherwise the spinner is shown and a fetch starts, and onNext fills the
                    // label.
                    if (prepaidAmout > -1) {
                        // Cents to reais. Example: 12345 becomes "12345", then 12345.0 / 100 =
                        // 123.45, which is formatted as currency.
                        String valueString = currency.format(Double.parseDouble(String.valueOf(prepaidAmout)) / 100).replace("R$", "R$ ");
                        SpannableString spannableString = new SpannableString(valueString);
                        // smaller, lighter currency symbol
                        spannableString.setSpan(new RelativeSizeSpan(0.6f), 0, 3, 0);
                        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(NordaRex_PrepaidAccountActivity.this, R.color.colorLightGrey)), 0, 3, 0);
                        tvPrepaidBalance.setText(spannableString);

                    } else {
                        tvPrepaidBalance.setText("");
                        loaderBalance.setVisibility(View.VISIBLE);
                        loadAccountBalance();
                    }


                    NordaRex_UserPersistence.getInstance().setShowPrepaidAccountBalance(true);

                    tvAvailableBalance.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    public void loadAccountBalance() {
        // Location is optional. When it is null, latitude, longitude and accuracy are all sent as
        // null.
        JsonObject jsonBuilder = NordaRex_SystemUtils.getLocation();

        String latitude = null;
        String longitude = null;
        String accuracy = null;

        if (jsonBuilder != null) {
            latitude = jsonBuilder.get("latitude").getAsString();
            longitude = jsonBuilder.get("longitude").getAsString();
            accuracy = jsonBuilder.get("accuracy").getAsString();
        }

        String balanceType = NordaRex_Lib4all.getInstance().getBalanceType();
        // Cancels the earlier request so its late response cannot overwrite a newer one.
        if (balanceSubscription != null) balanceSubscription.unsubscribe();
        // The session token builds the service. The request runs on the IO scheduler and results
        // arrive on the main thread, because the callbacks change views.
        balanceSubscription = NordaRex_PrepaidAccountService.getPrepaidRetrofit(NordaRexPayment.getUserSessionToken())
                .getBalance(latitude, longitude, accuracy, balanceType)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error state shows only when the user wants the balance visible. It
                        // shows a retry text at 16sp and turns the label into a retry button.
                        if (NordaRex_UserPersistence.getInstance().getActiveUser().isShowPrepaidAccountBalance()) {
                            loaderBalance.setVisibility(View.GONE);
                            tvPrepaidBalance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                            tvPrepaidBalance.setText("Tentar novamente");
                            tvPrepaidBalance.setOnClickListener(onClickReloadBalance());
                        }
                    }

                    @Override
                    public void onNext(JsonObject responseJson) {
                        loaderBalance.setVisibility(View.GONE);
                        // When success is false nothing is stored, so prepaidAmout and the fees
                        // keep their previous values.
                        if (responseJson.get("success").getAsBoolean()) {
                            // Restores the 26sp size after a possible 16sp error state.
                            tvPrepaidBalance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
                            // The balance, fee and due days are read as ints. The balance is in
                            // cents, as shown by the later division by 100.
                            prepaidAmout = responseJson.get("balance").getAsInt();
                            paymentSlipPaymentCashInFee = responseJson.get("paymentSlipPaymentCashInFee").getAsInt();
                            paymentSlipPaymentCashInDueDays = responseJson.get("paymentSlipPaymentCashInDueDateDays").getAsInt();
                            // The preference is read again here, not the local flag, because it
                            // may have changed while the request was pending.
                            if (NordaRex_UserPersistence.getInstance().getActiveUser().isShowPrepaidAccountBalance()) {
                                String valueString = currency.format(Double.parseDouble(String.valueOf(prepaidAmout)) / 100).replace("R$", "R$ ");
                                SpannableString spannableString = new SpannableString(valueString);
                                // smaller, lighter currency symbol
                                spannableString.setSpan(new RelativeSizeSpan(0.6f), 0, 3, 0);
                                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(NordaRex_PrepaidAccountActivity.this, R.color.colorLightGrey)), 0, 3, 0);
                                tvPrepaidBalance.setText(spannableString);

                                tvAvailableBalance.setVisibility(View.VISIBLE);
                            }
                            // The card fees are replaced only when the key exists. Otherwise the
                            // earlier list is kept.
                            if (responseJson.has("cardCashInFees")) {
                                Gson gson = new Gson();
                                cardCashInFees = gson.fromJson(responseJson.get("cardCashInFees").getAsJsonArray(),
                                        new TypeToken<List<NordaRex_CardCashInFees>>() {
                                        }.getType());
                            }
                        }
                        // Replaces any retry listener set by onError, so tapping the label toggles
                        // visibility again. This also runs when success is false.
                        tvPrepaidBalance.setOnClickListener(onClickShowHideBalance());
                    }
                });
    }

    /**
     * Adds the fragment over content_frame with slide animations and a back-stack entry, so back
     * pops it and showFab runs.
     */
    public void addFragmentWithSlide(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.nordarex_goleft_animation,
                        R.anim.nordarex_goright_animation,
                        R.anim.nordarex_goleft_animation,
                        R.anim.nordarex_goright_animation)
                .add(R.id.content_frame, fragment)
                .addToBackStack("transactionDetails")
                .commit();
    }

    /**
     * Same as addFragmentWithSlide but targets frame_details. Both use the back-stack name
     * "transactionDetails".
     */
    public void addDetailsFragmentWithSlide(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.nordarex_goleft_animation,
                        R.anim.nordarex_goright_animation,
                        R.anim.nordarex_goleft_animation,
                        R.anim.nordarex_goright_animation)
                .add(R.id.frame_details, fragment)
                .addToBackStack("transactionDetails")
                .commit();
    }

    /**
     * No back-stack entry and no animation, so back navigation does not remove this fragment by
     * popping.
     */
    public void addFragmentDetail(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.framelayoutDetails, fragment)//Add in framelayoutDetails
                .commit();
    }

    /**
     * Used only for the initial screen. Its entry makes the back-stack count 1, which
     * onBackPressed treats as the root.
     */
    private void addFragmentOnTop(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, fragment)
                .addToBackStack(tag)
                .commit();
    }

    private void setupCollapsingToolbar() {
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // Disabling the collapsing title lets the toolbar's own title "Extrato" show.
        collapsingToolbarLayout.setTitleEnabled(false);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow reaches onOptionsItemSelected, which sends it to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("Extrato");
        getSupportActionBar().show();
    }

    @Override
    public void onBackPressed() {
        // Only the first details fragment found has clearBackgroundColor called, and this happens
        // before any pop or finish.
        for (int i = 0; i < getSupportFragmentManager().getFragments().size(); i++) {
            if (getSupportFragmentManager().getFragments().get(i) instanceof NordaRex_TransactionsPrepaidDetailsFragment) {
                ((NordaRex_TransactionsPrepaidDetailsFragment) getSupportFragmentManager().getFragments().get(i)).clearBackgroundColor();
                break;
            }

        }
        // Above the root entry the top fragment is popped and the FAB restored, subject to
        // shouldShowFab. At the root, analytics is logged and the activity finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
            showFab();
        }
        else {

            //firebase
            if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {
                this.firebaseAnalytics= NordaRex_Lib4all.getFirebaseAnalytics();
                FirebaseAnalytics mFirebaseAnalytics = firebaseAnalytics.getFirebaseAnalytics();
                firebaseAnalytics.setContext(this);
                mFirebaseAnalytics.logEvent("voltando_de_extrato", null);
            }

            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Home is handled as back, and the call still falls through to super.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onDestroy() {
        // Stops the pending balance callback from touching views after destruction.
        if (balanceSubscription != null) balanceSubscription.unsubscribe();
        super.onDestroy();
    }

    public void openTokenActivity() {
        startActivity(new Intent(NordaRex_PrepaidAccountActivity.this, NordaRex_TokenActivity.class));
    }

    /**
     * Leaves shouldShowFab unchanged, so a later showFab can restore the FAB.
     */
    public void hideFab() {
        fabSpeedDial.setVisibility(View.GONE);
    }

    public void showFab() {
        // The FAB is shown only if onCreate did not disable it because of an empty menu or a
        // missing checking-account pay type.
        if (shouldShowFab)
            fabSpeedDial.setVisibility(View.VISIBLE);
    }
}
