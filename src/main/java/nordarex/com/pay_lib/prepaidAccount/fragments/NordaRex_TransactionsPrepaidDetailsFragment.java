/*
 * Shows one prepaid-account statement entry as an overlay: the icon, title, status, date and
 * amount are filled in from a parcelled statement. newInstance puts the statement in the arguments
 * and onCreate reads it back. onViewCreated then binds the views in initComponents, fills them in
 * getData and hands a detail fragment to the host activity. For pending payment-slip cash-ins it
 * also offers copying the slip's typeable line and an RxJava request that re-sends the slip by
 * e-mail. That request's Subscription and the current tooltip are kept in fields so onDestroyView
 * and onPause can cancel or dismiss them, and the host's loader is driven through type checks on
 * the two supported activities.
 */
package nordarex.com.pay_lib.prepaidAccount.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.tooltip.Tooltip;

import nordarex.com.pay_lib.FireBaseAnalytics;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_CashInActivity;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_PrepaidAccountActivity;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_Statement;
import nordarex.com.pay_lib.utils.NordaRex_CustomDialogUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NordaRex_TransactionsPrepaidDetailsFragment extends Fragment {
    /**
     * Type strings matched against statement.getType() in getData; each matched string is mapped
     * to an index from 0 to 4 that picks the rendering branch.
     */
    private final String WITHDRAWAL = "withdrawal";
    private final String DEPOSIT = "deposit";
    private final String P2PTRANSFER = "p2pTransfer";
    private final String PAYMENT = "payment";
    private final String CASHIN = "paymentCashIn";
    private final String CASHBACK = "cashback";

    /**
     * Bundle key shared by newInstance, which writes the statement, and onCreate, which reads it
     * back.
     */
    private static final String ARG_STATEMENT = "bank_statement";

    /**
     * Restored in onCreate; getData dereferences it without a check, so the fragment must be
     * created through newInstance with a non-null statement.
     */
    private NordaRex_Statement statement;
    private int installment;

    private ImageView iconTransaction;
    private TextView transactionType;
    private TextView transactionStatus;
    private TextView payDate;
    private TextView datailsValue;
    private TextView reasonMessage;
    private FrameLayout background;
    private LinearLayout llPaymentSlipButtons;
    private FrameLayout sendEmailBarCode;
    private FrameLayout copyBarCode;
    private FireBaseAnalytics firebaseAnalytics;
    /**
     * The most recently shown tooltip from either barcode button, kept so onPause can dismiss it.
     */
    private Tooltip tooltip;
    /**
     * Handle of the in-flight e-mail resend request; onDestroyView uses it to cancel the request
     * and stop the loader that the request started.
     */
    private Subscription resendSubscription;

    public NordaRex_TransactionsPrepaidDetailsFragment() {}

    /**
     * Factory that stores the statement as a Parcelable argument, so it survives fragment
     * recreation and is available again in onCreate.
     */
    public static NordaRex_TransactionsPrepaidDetailsFragment newInstance(NordaRex_Statement statement) {
        NordaRex_TransactionsPrepaidDetailsFragment fragment = new NordaRex_TransactionsPrepaidDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_STATEMENT, statement);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores the statement from the arguments; without arguments the field stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            statement = getArguments().getParcelable(ARG_STATEMENT);
        }
    }

    /**
     * Dismisses any visible tooltip so it does not stay on screen after the fragment leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (tooltip != null) {
            tooltip.dismiss();
        }
    }

    /**
     * Cancels a pending resend request before the views go away.
     */
    @Override
    public void onDestroyView() {
        // Once unsubscribed, neither onNext nor onError will run, and those are the only places
        // that stop the loader, so it is stopped here.
        if (resendSubscription != null && !resendSubscription.isUnsubscribed()) {
            resendSubscription.unsubscribe();
            // The loader belongs to the host activity; only the two known host types are handled,
            // and any other host is left alone.
            if (getActivity() instanceof NordaRex_PrepaidAccountActivity) {
                ((NordaRex_PrepaidAccountActivity) getActivity()).stopLoader();
            } else if (getActivity() instanceof NordaRex_CashInActivity) {
                ((NordaRex_CashInActivity) getActivity()).stopLoader();
            }
        }
        super.onDestroyView();
    }

    /**
     * Inflates the details layout and keeps the root background view so the animation callback and
     * the close button can recolor it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nordarex_fragment_transaction_details2, container, false);

        background = view.findViewById(R.id.background);

        // Logs the screen-view analytics event only when the library has an analytics wrapper
        // configured; otherwise nothing is logged.
        if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {
            firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
            FirebaseAnalytics mFirebaseAnalytics = firebaseAnalytics.getFirebaseAnalytics();
            firebaseAnalytics.setContext(getContext());
            mFirebaseAnalytics.logEvent("detalhes_transacao", null);
        }

        return view;
    }

    /**
     * Wires the close button, then binds and fills the views; initComponents must run before
     * getData because getData writes into the fields it assigns.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Closing pops this fragment off the activity back stack rather than finishing the
        // activity.
        view.findViewById(R.id.imageview_transactionDetails_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the prepaid account host gets its floating button back; other hosts are
                // just popped.
                getActivity().getSupportFragmentManager().popBackStack();
                if (getActivity() instanceof NordaRex_PrepaidAccountActivity) {
                    ((NordaRex_PrepaidAccountActivity) getActivity()).showFab();
                }
                // Clears the dark backdrop set when the enter animation ended, so the overlay does
                // not leave a tint behind while it exits.
                clearBackgroundColor();
            }
        });

        initComponents(view);

        getData();

        // Passes a detail fragment built from the same statement to the host activity, which
        // places it; with an unrecognised host it is dropped.
        addFragmentDetail(Nordarex_fragment_details_intern.newInstance(statement));

        // Applies the library's font override to the whole inflated tree after all texts are set.
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    /**
     * Replaces the background with a fully transparent drawable, undoing the dimmed color applied
     * in onCreateAnimation.
     */
    public void clearBackgroundColor() {
        ColorDrawable clearColor = new ColorDrawable(Color.TRANSPARENT);
        background.setBackground(clearColor);
    }

    /**
     * Loads whatever animation resource the transaction supplies and, when it finishes, dims the
     * background so the overlay stands out from the content underneath.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Relies on nextAnim being a valid animation resource id, since the loaded animation is
        // used without a null check.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Runs at the end of every animation loaded here, entering or exiting, and sets the
            // translucent dark color on the root background.
            @Override
            public void onAnimationEnd(Animation animation) {
                ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.nordarexDarkTransparent));
                background.setBackground(colorDrawable);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return anim;
    }

    /**
     * Looks up the detail views and attaches the copy and e-mail handlers for the payment-slip
     * buttons; the button row itself is shown only by getData.
     */
    public void initComponents(View view) {
        iconTransaction = view.findViewById(R.id.iconTransaction);
        transactionType = view.findViewById(R.id.textview_transactionDetails_transactionType);
        transactionStatus = view.findViewById(R.id.textview_transactionDetails_status);
        payDate = view.findViewById(R.id.textview_transactionDetails_paydate);
        datailsValue = view.findViewById(R.id.textview_transactionDetails_value);
        reasonMessage = view.findViewById(R.id.textview_transaction_reasonMessage);

        // The row holding both slip buttons starts in its layout state and is made visible only
        // for pending cash-ins paid by slip.
        llPaymentSlipButtons = view.findViewById(R.id.ll_payment_slip_buttons);
        copyBarCode = view.findViewById(R.id.btn_copy_barcode);

        // Copies the slip's typeable line to the clipboard and confirms with a tooltip above the
        // button.
        copyBarCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {
                    firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                    FirebaseAnalytics mFirebaseAnalytics = firebaseAnalytics.getFirebaseAnalytics();
                    firebaseAnalytics.setContext(getContext());
                    mFirebaseAnalytics.logEvent("copiar_codigo_barras", null);
                }

                // The clipboard service is taken from the activity, so this runs only while the
                // fragment is attached.
                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                // Follows the cash-in payment's slip data, so the button only works for cash-in
                // statements; getData shows it only for cash-in slips.
                clipboardManager.setPrimaryClip(ClipData.newPlainText("label", statement.getPaymentCashIn().getPayment().getPaymentSlipData().getTypeable_line()));

                // The tooltip is kept in the field so onPause can dismiss it; a new tap replaces
                // the reference without dismissing the older one.
                tooltip = new Tooltip.Builder(copyBarCode)
                        .setText("Código copiado!")
                        .setGravity(Gravity.TOP)
                        .setCancelable(true)
                        .setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.nordaRexPrimaryColor))
                        .setTextColor(ContextCompat.getColor(getActivity(), R.color.colorWhite))
                        .setPadding(30.0F)
                        .setCornerRadius(15.0F)
                        .show();
            }
        });

        // Asks the server to e-mail the payment slip again, showing the host loader while the
        // request runs.
        sendEmailBarCode = view.findViewById(R.id.btn_send_email);
        sendEmailBarCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request body carries the user session token and the cash-in payment id that
                // identifies the slip to resend.
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("sessionToken", NordaRexPayment.getUserSessionToken());
                jsonObject.addProperty("transactionId", statement.getPaymentCashIn().getPayment().getPaymentId());

                if (NordaRex_Lib4all.getFirebaseAnalytics() != null) {
                    firebaseAnalytics = NordaRex_Lib4all.getFirebaseAnalytics();
                    FirebaseAnalytics mFirebaseAnalytics = firebaseAnalytics.getFirebaseAnalytics();

                    firebaseAnalytics.setContext(getContext());
                    mFirebaseAnalytics.logEvent("enviar_boleto_email", null);
                }

                // The loader is started before subscribing; every outcome path below stops it
                // again, and so does onDestroyView if the request is still running.
                if (getActivity() instanceof NordaRex_PrepaidAccountActivity) {
                    ((NordaRex_PrepaidAccountActivity) getActivity()).startLoader();
                } else if (getActivity() instanceof NordaRex_CashInActivity) {
                    ((NordaRex_CashInActivity) getActivity()).startLoader();
                }
                // The network call is subscribed on the IO scheduler and its results are delivered
                // on the Android main thread, so the callbacks can touch views and dialogs
                // directly.
                resendSubscription = NordaRex_PrepaidAccountService
                        .getAccountRetrofit(NordaRexPayment.getUserSessionToken())
                        .resendEmailPaymentSlip(jsonObject)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Subscriber<JsonObject>() {
                            @Override
                            public void onCompleted() {
                            }

                            // Stops the loader first, then picks the message: the server's error
                            // message when available, otherwise a generic communication error.
                            @Override
                            public void onError(Throwable e) {
                                if (getActivity() instanceof NordaRex_PrepaidAccountActivity) {
                                    ((NordaRex_PrepaidAccountActivity) getActivity()).stopLoader();
                                } else if (getActivity() instanceof NordaRex_CashInActivity){
                                    ((NordaRex_CashInActivity) getActivity()).stopLoader();
                                }

                                // Only HTTP errors have a response body worth parsing; timeouts
                                // and other failures go straight to the generic dialog.
                                if (e instanceof HttpException) {
                                    try {
                                        // Reads the raw error body as a string and parses it as
                                        // JSON; reading or parsing can throw, which is caught
                                        // below.
                                        String errorString = ((HttpException) e).response().errorBody().string();
                                        JSONObject errors = new JSONObject(errorString);

                                        // Shows the nested message when the body looks like
                                        // {"error":{"message":...}}; a body without an "error" key
                                        // gets the generic text.
                                        if (errors.has("error")) {
                                            NordaRex_CustomDialogUtil
                                                    .getInstance(getActivity())
                                                    .show("Atenção",
                                                            errors.getJSONObject("error").getString("message"),
                                                            "Entendi",
                                                            true);
                                        } else {
                                            NordaRex_CustomDialogUtil
                                                    .getInstance(getActivity())
                                                    .show("Atenção",
                                                            "Erro ao se comunicar com o servidor.",
                                                            "Entendi",
                                                            true);
                                        }

                                    } catch (Exception jsonException) {
                                        // A body that cannot be read or parsed ends here, so only
                                        // the stack trace is printed and no dialog is shown.
                                        jsonException.printStackTrace();
                                    }
                                } else {
                                    // Same generic dialog as the HTTP case without an "error" key.
                                    NordaRex_CustomDialogUtil
                                            .getInstance(getActivity())
                                            .show("Atenção",
                                                    "Erro ao se comunicar com o servidor.",
                                                    "Entendi",
                                                    true);
                                }
                            }

                            // A single response means the resend succeeded; the body is not
                            // inspected, and a tooltip above the e-mail button confirms it.
                            @Override
                            public void onNext(JsonObject jsonObject) {
                                if (getActivity() instanceof NordaRex_PrepaidAccountActivity) {
                                    ((NordaRex_PrepaidAccountActivity) getActivity()).stopLoader();
                                } else if (getActivity() instanceof NordaRex_CashInActivity){
                                    ((NordaRex_CashInActivity) getActivity()).stopLoader();
                                }

                                tooltip = new Tooltip.Builder(sendEmailBarCode)
                                        .setText("Enviado para o seu e-mail!")
                                        .setGravity(Gravity.TOP)
                                        .setCancelable(true)
                                        .setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.nordaRexPrimaryColor))
                                        .setTextColor(ContextCompat.getColor(getActivity(), R.color.colorWhite))
                                        .setPadding(30.0F)
                                        .setCornerRadius(15.0F)
                                        .show();
                            }
                        });
            }
        });
    }

    /**
     * Fills icon, title, status, date and amount from the statement; amounts are in cents and are
     * divided by 100, then formatted as Brazilian currency.
     */
    public void getData() {
        // pt-BR currency format; each amount below also has a space added after the "R$" symbol by
        // the replace call.
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
        Date date = new Date();
        Drawable iconCri = ContextCompat.getDrawable(getActivity(), R.drawable.nordarex_prepaid_icon_credit_card);


        // Turns the type string into a branch index; a type that matches none of the five strings
        // leaves -1, so the second switch does nothing and the views keep their layout defaults. A
        // null type throws NullPointerException in the string switch.
        int transactionId = -1;
        switch (statement.getType()) {
            case WITHDRAWAL:
                transactionId = 0;
                break;
            case DEPOSIT:
                transactionId = 1;
                break;
            case P2PTRANSFER:
                transactionId = 2;
                break;
            case PAYMENT:
                transactionId = 3;
                break;
            case CASHIN:
                transactionId = 4;
                break;
        }

        // Each branch picks an icon tinted with the credit or debit color by MULTIPLY filtering,
        // then sets the title, date, amount text and status.
        switch (transactionId) {
            case 0:
                // Debit branch; the amount's minus sign is removed, so a withdrawal of -5000 cents
                // becomes -50.0 and then reads as "Você sacou R$ 50,00".
                String paymentCreatedAt = getDate(statement.getWithdrawal().getCreatedAt());
                Drawable iconWithdrawal = ContextCompat.getDrawable(getActivity(), R.drawable.nordarex_prepaid_icon_withdrawal);
                iconWithdrawal.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidStatementDebitIconColor), PorterDuff.Mode.MULTIPLY));
                iconTransaction.setImageDrawable(iconWithdrawal);
                transactionType.setText("Saque");
                transactionType.setTextColor(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidStatementDebitTextColor));
                payDate.setText(paymentCreatedAt);
                datailsValue.setText("Você sacou " + format.format(Double.parseDouble(String.valueOf(statement.getWithdrawal().getAmount())) / 100).replace("R$", "R$ ").replace("-", ""));
                transactionStatus.setText(getStatusText(statement.getWithdrawal().getStatus()));
                break;
            case 1:
                // Credit branch; the amount shown is the deposit minus its fee.
                String createtAt = getDate(statement.getDeposit().getCreatedAt());
                Drawable iconDeposit = ContextCompat.getDrawable(getActivity(), R.drawable.nordarex_prepaid_icon_deposit);
                iconDeposit.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidStatementCreditIconColor), PorterDuff.Mode.MULTIPLY));
                iconTransaction.setImageDrawable(iconDeposit);
                transactionType.setText("Depósito");
                transactionType.setTextColor(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidStatementCreditTextColor));
                payDate.setText(createtAt);
                // Both values are divided by 100 before subtracting, so an amount of 10000 with a
                // fee of 250 gives 100.0 - 2.5 = 97.5, shown as "Valor do crédito R$ 97,50".
                Double amountTransactionDeposit = ((Double.parseDouble(String.valueOf(statement.getDeposit().getAmount())) / 100) - (Double.parseDouble(String.valueOf(statement.getDeposit().getFeeAmount())) / 100));
                datailsValue.setText("Valor do crédito " + format.format(amountTransactionDeposit).replace("R$", "R$ "));
                transactionStatus.setText(getStatusText(statement.getDeposit().getStatus()));
                break;
            case 2:
                // The amount's sign decides the direction of a transfer; the status text comes
                // from the transfer itself in both directions.
                String createTxt = getDate(statement.getP2pTransfer().getCreatedAt());
                // Only a strictly positive amount counts as received, so a zero amount is shown as
                // sent.
                if (statement.getP2pTransfer().getAmount() > 0) {
                    Drawable iconP2pTransferCredit = ContextCompat.getDrawable(getActivity(), R.drawable.nordarex_prepaid_icon_receipt);
                    iconP2pTransferCredit.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidStatementCreditIconColor), PorterDuff.Mode.MULTIPLY));
                    iconTransaction.setImageDrawable(iconP2pTransferCredit);
                    transactionType.setText("Transferência");
                    transactionType.setTextColor(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidStatementCreditTextColor));
                    payDate.setText(createTxt);
                    datailsValue.setText("Você recebeu " + format.format(Double.parseDouble(String.valueOf(statement.getP2pTransfer().getAmount())) / 100).replace("R$", "R$ "));
                } else {
                    // Sent transfer: debit icon and color, and the minus sign is removed from the
                    // formatted amount, so -2000 cents reads "Você enviou R$ 20,00".
                    Drawable iconP2pTransferDebit = ContextCompat.getDrawable(getActivity(), R.drawable.nordarex_prepaid_icon_transfer);
                    iconP2pTransferDebit.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidStatementDebitIconColor), PorterDuff.Mode.MULTIPLY));
                    iconTransaction.setImageDrawable(iconP2pTransferDebit);
                    transactionType.setText("Transferência");
                    transactionType.setTextColor(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidStatementDebitTextColor));
                    payDate.setText(createTxt);
                    datailsValue.setText("Você enviou " + format.format(Double.parseDouble(String.valueOf(statement.getP2pTransfer().getAmount())) / 100).replace("R$", "R$ ").replace("-", ""));
                }
                transactionStatus.setText(getStatusText(statement.getP2pTransfer().getStatus()));
                break;
            case 3:
                // Purchases always use the debit tint; the payment mode only picks the icon, and
                // an unlisted mode leaves the icon from the layout.
                String paymentCreationDate = getDate(statement.getPayment().getCreatedAt());

                // Modes 1 and 2 share the card icon; 3, 4 and 5 each have their own icon.
                switch (statement.getPayment().getPaymentMode()) {
                    case 1: // cartão de crédito
                        Drawable cardIcon = ContextCompat.getDrawable(getActivity(), R.drawable.nordarex_prepaid_icon_credit_card);
                        cardIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidStatementDebitIconColor), PorterDuff.Mode.MULTIPLY));
                        iconTransaction.setImageDrawable(cardIcon);
                        break;
                    case 2: // cartão de débito
                        Drawable cashIcon = ContextCompat.getDrawable(getActivity(), R.drawable.nordarex_prepaid_icon_credit_card);
                        cashIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidStatementDebitIconColor), PorterDuff.Mode.MULTIPLY));
                        iconTransaction.setImageDrawable(cashIcon);
                        break;
                    case 3:
                        Drawable paymentIcon = ContextCompat.getDrawable(getActivity(), R.drawable.nordarex_prepaid_icon_payment_slip);
                        paymentIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidStatementDebitIconColor), PorterDuff.Mode.MULTIPLY));
                        iconTransaction.setImageDrawable(paymentIcon);
                        break;
                    case 4:
                        Drawable prepaidAccountIcon = ContextCompat.getDrawable(getActivity(), R.drawable.nordarex_prepaid_icon_receipt);
                        prepaidAccountIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidStatementDebitIconColor), PorterDuff.Mode.MULTIPLY));
                        iconTransaction.setImageDrawable(prepaidAccountIcon);
                        break;
                    case 5:
                        Drawable accountIcon = ContextCompat.getDrawable(getActivity(), R.drawable.nordarex_prepaid_icon_account_balance);
                        accountIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidStatementDebitIconColor), PorterDuff.Mode.MULTIPLY));
                        iconTransaction.setImageDrawable(accountIcon);
                        break;
                }

                // The title is the merchant name, and unlike the other branches its text color is
                // not set here.
                transactionType.setText(statement.getPayment().getMerchantInfo().getName());
                payDate.setText(paymentCreationDate);
                datailsValue.setText("Você gastou " + format.format(Double.parseDouble(String.valueOf(statement.getPayment().getAmount())) / 100).replace("R$", "R$ ").replace("-", ""));
                // By default the status line shows the payment's reason message rather than a
                // status word.
                transactionStatus.setText(statement.getPayment().getReasonMessage());
                // Status 2 replaces the status with "Cancelado", moves the reason into its own
                // visible line and strikes through the amount; statuses 5 and 7 only strike
                // through the amount.
                if (statement.getPayment().getStatus() == 2) {
                    transactionStatus.setText("Cancelado");
                    reasonMessage.setText(statement.getPayment().getReasonMessage());
                    reasonMessage.setVisibility(View.VISIBLE);
                    datailsValue.setPaintFlags(datailsValue.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else if (statement.getPayment().getStatus() == 5
                        || statement.getPayment().getStatus() == 7) {
                    datailsValue.setPaintFlags(datailsValue.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
                break;
            case 4:
                // Cash-in branch; the payment mode picks the icon and the title text, always with
                // the credit tint.
                String createdAt = getDate(statement.getPaymentCashIn().getCreatedAt());
                int paymentMode = statement.getPaymentCashIn().getPayment().getPaymentMode(); // 1. Cartão de crédito, 2. Cartão de débito, 3. Boleto

                // Modes 4 and 5 set only an icon, so for them the title stays this empty string;
                // an unlisted mode changes neither.
                String paymentMethod = "";
                switch (paymentMode) {
                    case 1:
                        Drawable cardIcon = ContextCompat.getDrawable(getActivity(), R.drawable.nordarex_prepaid_icon_credit_card);
                        cardIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidStatementCreditIconColor), PorterDuff.Mode.MULTIPLY));
                        iconTransaction.setImageDrawable(cardIcon);
                        paymentMethod = "Cartão de crédito";
                        break;
                    case 2:
                        Drawable cashIcon = ContextCompat.getDrawable(getActivity(), R.drawable.nordarex_prepaid_icon_credit_card);
                        cashIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidStatementCreditIconColor), PorterDuff.Mode.MULTIPLY));
                        iconTransaction.setImageDrawable(cashIcon);
                        paymentMethod = "Cartão de débito";
                        break;
                    case 3:
                        Drawable paymentIcon = ContextCompat.getDrawable(getActivity(), R.drawable.nordarex_prepaid_icon_payment_slip);
                        paymentIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidStatementCreditIconColor), PorterDuff.Mode.MULTIPLY));
                        iconTransaction.setImageDrawable(paymentIcon);
                        paymentMethod = "Boleto bancário";

                        // The copy and e-mail slip buttons appear only for slip cash-ins whose
                        // status is 0, which getStatusText shows as "Pendente".
                        if (statement.getPaymentCashIn().getStatus() == 0) {
                            llPaymentSlipButtons.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 4:
                        Drawable prepaidAccountIcon = ContextCompat.getDrawable(getActivity(), R.drawable.nordarex_prepaid_icon_transfer);
                        prepaidAccountIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidStatementCreditIconColor), PorterDuff.Mode.MULTIPLY));
                        iconTransaction.setImageDrawable(prepaidAccountIcon);
                        break;
                    case 5:
                        Drawable accountIcon = ContextCompat.getDrawable(getActivity(), R.drawable.nordarex_prepaid_icon_account_balance);
                        accountIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidStatementCreditIconColor), PorterDuff.Mode.MULTIPLY));
                        iconTransaction.setImageDrawable(accountIcon);
                        break;
                }

                // Title, color, status and date are set after the mode switch, so they apply to
                // every cash-in whatever its mode.
                transactionType.setText(paymentMethod);
                transactionType.setTextColor(ContextCompat.getColor(getActivity(), R.color.nordaRexPrepaidStatementCreditTextColor));
                transactionStatus.setText(getStatusText(statement.getPaymentCashIn().getStatus()));
                payDate.setText(createdAt);
                // Unlike the debit branches the sign is kept here, so 15000 cents reads "Valor do
                // boleto R$ 150,00".
                datailsValue.setText("Valor do boleto " + format.format(Double.parseDouble(String.valueOf(statement.getPaymentCashIn().getPayment().getAmount())) / 100).replace("R$", "R$ "));
                break;
        }
    }

    /**
     * Converts cents to a plain two-decimal string without a currency symbol, e.g. 12345 gives
     * 123.45 and 5 gives 0.05.
     */
    public String getFormatedTransactionValue(int value) {
        // The pattern forces at least one integer digit and exactly two decimals; the decimal
        // separator follows the default locale.
        DecimalFormat formatador = new DecimalFormat("####0.00");
        double converteCentavosParaReais = (double) value / 100;
        return formatador.format(converteCentavosParaReais);
    }

    /**
     * Formats as day, month name and four-digit year joined by "de"; Android's DateFormat takes
     * the month name from the device locale.
     */
    private String getDate(Date date) {
        return String.valueOf((String) DateFormat.format("dd 'de' MMMM 'de' yyyy", date));
    }

    /**
     * Forwards the fragment to whichever of the two known host activities is attached; any other
     * host silently drops it.
     */
    public void addFragmentDetail(Fragment fragment) {
        if (getActivity() instanceof NordaRex_PrepaidAccountActivity) {
            ((NordaRex_PrepaidAccountActivity) getActivity()).addFragmentDetail(fragment);
        } else if (getActivity() instanceof NordaRex_CashInActivity) {
            ((NordaRex_CashInActivity) getActivity()).addFragmentDetail(fragment);
        }
    }

    /**
     * Maps 0, 1 and 2 to Portuguese status labels.
     */
    private String getStatusText(int status) {
        switch (status) {
            case 0:
                return "Pendente";
            case 1:
                return "Concluído";
            case 2:
                return "Cancelado";
        }
        // Any status outside 0 to 2 is also shown as pending, the same as 0.
        return "Pendente";
    }
}
