/*
 * Shows a payment button with a saved-card row and a prepaid-balance row, lets the user pick one
 * of them with a pair of checkboxes, and starts the payment flow. The constructor inflates the
 * views and pushes the payment types and accepted brands into the shared
 * NordaRex_AcceptPaymentTypesUtil. initiateObject then sets row visibility, checkbox state and
 * click handlers from the session token, the enabled payment types and the default card. It runs
 * again on attach and after updateUserData reloads the card list. getBalance fetches the prepaid
 * balance off the main thread, and a payment click records the payment type id in NordaRex_Lib4all
 * before starting NordaRex_CheckGPSContinueActivity.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_CheckGPSContinueActivity;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;
import nordarex.com.pay_lib.utils.NordaRex_DateUtils;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Works whether built in code or from XML. In both cases initiateObject relies on the views that
 * inflate finds and stores, so inflate must run first, as the constructor makes sure.
 */
public class NordaRex_NordaRexComponent extends RelativeLayout {

    private final static int componentMaxHeight = 160; //maior altura de componente para posterior animacao
    private final static int componentMinHeight = 110; //altura padrao do componente

    private ImageView logo, ccIcon;
    private RelativeLayout relativeLayout, ccLayout, prepaidLayout, compButton;
    private TextView buttonText, ccType, ccDigits, textAddCard, txtbalance4all, tvWalletBalance;
    /**
     * Custom button label from setButtonText; null selects the default label. It is only read when
     * initiateObject runs, so a label set later appears on the next run, such as the one on attach
     * or after updateUserData.
     */
    private String text;
    /**
     * Set by initiateObject to true when CREDIT or DEBIT is among paytypeValue; it decides whether
     * the card row and the add-card option may be shown.
     */
    private boolean isCardEnabled;
    private boolean isCheckinAccountEnabled;
    /**
     * Last prepaid balance from the server in cents. It stays -1 until a response with success
     * true arrives, and that value makes the balance text show the loading message.
     */
    private int prepaidAmout = -1;

    /**
     * Formats prepaid balances in Brazilian real with pt-BR separators after getBalance divides
     * the cent amount by 100.
     */
    NumberFormat currency = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

    /**
     * Metodos de pagamento disponiveis
     */
    protected ArrayList<PAYTYPE> paytypeValue = new ArrayList<PAYTYPE>();
    /**
     * Starts as the shared singleton; setAcceptedCardslist replaces it and pushes the new brand
     * ids into the shared util.
     */
    private NordaRex_AcceptedCards acceptedCardslist = NordaRex_AcceptedCards.getInstance();
    /**
     * Card shown in the card row. The constructor takes the active card from NordaRex_Lib4all, but
     * each initiateObject run replaces it with the user's default card. A null value makes
     * isCheckingAccountPayment report a prepaid payment.
     */
    private NordaRex_CreditCard activeCard;

    /**
     * The two checkboxes behave as a radio pair through the listeners that initiateObject
     * attaches: ticking one unticks the other, and unticking the only ticked one is undone.
     */
    private CheckBox cb_ccType;
    private CheckBox cb_prepaidtype;
    /**
     * Host callback told when the user switches payment type. It is read again on every
     * initiateObject run and may be null, so each use is guarded.
     */
    private NordaRex_OnChangePaymentTypeCallback onChangePaymentTypeCallback;

    /**
     * When false, a shared card whose first shared entry is not the provider is refused at payment
     * time and skipped when the card list is reloaded. The constructor sets it to true.
     */
    private Boolean isSharedCardEnabled;


    /**
     * Realiza o pagamento com a forma de acordo com o checkbox selecionado cartao ou prepago
     *
     * @return true para prepago
     */
    public boolean isCheckingAccountPayment() {

        // Without a card only the prepaid balance can pay, so the checkbox state is ignored in
        // that case.
        if (activeCard == null) return true;

        return cb_prepaidtype.isChecked();
    }


    public NordaRex_NordaRexComponent(Context context) {
        // Passes null attributes, so a view created in code goes through the same setup as one
        // inflated from XML.
        this(context, null);

    }

    public NordaRex_NordaRexComponent(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Views must exist before anything else touches them; inflate finds and stores them all in
        // fields.
        inflate();

        activeCard = NordaRex_Lib4all.getActiveCC();
        paytypeValue = NordaRex_Lib4all.getPaymentType();
        isSharedCardEnabled = true;

        // Seeds the shared util with the accepted brands and the payment types. The payment click
        // later reads card compatibility from it, and onDetachedFromWindow clears its payment
        // types.
        NordaRex_AcceptPaymentTypesUtil.getInstance().setBrandId(NordaRex_AcceptedCards.getInstance().getAcceptedCards());
        NordaRex_AcceptPaymentTypesUtil.getInstance().setPaytypes(paytypeValue);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs the first setup once XML inflation of this view is done. onAttachedToWindow runs it
        // again with the data that is current at attach time.
        initiateObject();
    }

    /**
     * Metodos de pagamento disponiveis
     */
    public void setPaytypeValue(ArrayList<PAYTYPE> value) {
        // Also updates the shared util right away. The rows only reflect the new value on the next
        // initiateObject run.
        this.paytypeValue = value;
        NordaRex_AcceptPaymentTypesUtil.getInstance().setPaytypes(value);
    }

    public void setSharedCardEnabled(Boolean value) {
        // Read at payment time and during the card list reload, so a change takes effect on the
        // next click or reload without a new initiateObject run.
        this.isSharedCardEnabled = value;
    }

    public void setAcceptedCardslist(NordaRex_AcceptedCards value) {
        this.acceptedCardslist = value;
        // Keeps the shared util in step with the new list, because the payment click reads
        // accepted brands from the util and not from this field.
        NordaRex_AcceptPaymentTypesUtil.getInstance().setBrandId(acceptedCardslist.getAcceptedCards());
    }


    protected void inflate() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with this component as the parent, so the layout's views become children of
        // this RelativeLayout and findViewById below can reach them.
        inflater.inflate(R.layout.nordarex_component_4all, this);

        compButton = (RelativeLayout) findViewById(R.id.rl_component4all_buttonLayout);

        ccLayout = (RelativeLayout) findViewById(R.id.rl_component4all_ccLayout);
        // The card row starts hidden; initiateObject shows it only when card payments are enabled.
        ccLayout.setVisibility(View.GONE);
        ccIcon = (ImageView) findViewById(R.id.image_component4all_ccIcon);
        ccDigits = (TextView) findViewById(R.id.textView_component4all_ccFinalDigit);
        ccType = (TextView) findViewById(R.id.textView_component4all_ccType);

        tvWalletBalance = (TextView) findViewById(R.id.tv_wallet_balance);

        textAddCard = (TextView) findViewById(R.id.textView_component4all_addCard);
        String balanceTypeFriendlyName = NordaRex_Lib4all.getInstance().getBalanceTypeFriendlyName();

        // The label is "Saldo da carteira" followed by the friendly name when one is configured,
        // and the bare label otherwise.
        if (balanceTypeFriendlyName != null) {
            tvWalletBalance.setText("Saldo da carteira " + balanceTypeFriendlyName);
        } else {
            tvWalletBalance.setText("Saldo da carteira");
        }

        textAddCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add-card link opens the account wizard with the extras type=1 and
                // extra_call_callback=false.
                Intent intent = new Intent(getContext(), NordaRex_WizardAccount.class);
                intent.putExtra("type", 1);
                intent.putExtra("extra_call_callback", false);
                getContext().startActivity(intent);

            }
        });


        cb_ccType = (CheckBox) findViewById(R.id.checkbox_cctype);
        cb_prepaidtype = (CheckBox) findViewById(R.id.checkbox_prepaidtype);
        txtbalance4all = (TextView) findViewById(R.id.textView_saldo_4all);
        prepaidLayout = (RelativeLayout) findViewById(R.id.rl_component4all_prepaidBox);
        relativeLayout = (RelativeLayout) findViewById(R.id.relative_component);
        buttonText = (TextView) findViewById(R.id.textview_component4all_buttontext);
        // Placeholder text that stays until initiateObject sets the final label.
        buttonText.setText("Carregando cartões...");

        logo = (ImageView) findViewById(R.id.imageview_component4all_logo);

        int logo4AllIconId = NordaRex_Lib4all.getInstance().getPrepaidIconResourceId();

        // -1 means no custom prepaid icon is configured, so the icon from the layout is kept.
        if (logo4AllIconId != -1) {

            ImageView img = (ImageView) findViewById(R.id.image_component4all_4allIcon);
            img.setImageResource(logo4AllIconId);
        }


        if (NordaRex_Lib4all.getInstance().isColorChanged())
        {
            int nordarexComponentsColor = NordaRex_Lib4all.getInstance().getNordarexComponentsColor();
            // The configured color is either a raw color value or a color resource id. isHexaColor
            // picks which, and a resource id is resolved through ContextCompat first. SRC mode
            // replaces the background's pixels with the color.
            if (NordaRex_Lib4all.getInstance().isHexaColor()) {
                compButton.getBackground().setColorFilter(nordarexComponentsColor, PorterDuff.Mode.SRC);
            } else {
                compButton.getBackground().setColorFilter(ContextCompat.getColor(getContext(), nordarexComponentsColor), PorterDuff.Mode.SRC);
            }
        }

        // Tapping anywhere on a row ticks that row's checkbox, which then runs the radio logic in
        // the listeners set by initiateObject.
        findViewById(R.id.rl_component4all_ccLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cb_ccType.setChecked(true);
            }
        });

        findViewById(R.id.rl_component4all_prepaidBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cb_prepaidtype.setChecked(true);
            }
        });

        View v = findViewById(R.id.relative_component);
        // Applies the library font to the whole inflated tree. onAttachedToWindow later repeats
        // this through the local overrideFonts.
        NordaRex_SystemUtils.overrideFonts(getContext(), v);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Empties the shared payment type list when the view leaves the window. The card payment
        // click puts paytypeValue back before reading it, so a reattached component still sees its
        // own types.
        NordaRex_AcceptPaymentTypesUtil.getInstance().clearPaytypesList();
    }

    /**
     * Can run several times: after inflation, on attach and after each card list reload. Each run
     * resets visibility, checkbox states and click listeners from the current state.
     */
    public void initiateObject() {

        /**
         * Callback de altracao do tipo de operacao de pagamento.
         */
        onChangePaymentTypeCallback = NordaRex_Lib4all.getInstance().getChangePaymentTypeCallback();

        // "noToken" means there is no logged-in session. Both rows are hidden and the button
        // starts login followed by payment.
        if (NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            compButton.setEnabled(true);
            ccLayout.setVisibility(View.GONE);

            prepaidLayout.setVisibility(View.GONE);


            compButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    // An optional pre-call hook can cancel the click by returning false. Every
                    // click handler in this component makes the same check.
                    if (NordaRex_Lib4all.getInstance().getButtonPreCall() != null && !NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick()) {
                        return;
                    }

                    try {
                        invalidate();
                        // Flags that the flow should go on to add a card and pay after login, and
                        // only then starts login.
                        NordaRex_Lib4all.setAddCCAndPay(true);
                        NordaRexPayment.callLoginWithPayment(getContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            if (text != null) {
                buttonText.setText(text);
            } else {
                buttonText.setText("Informe seus dados de pagamento");
            }
        } else



            // usuario possui token e sessao logada para adicionar cartao

        {


            cb_prepaidtype.setVisibility(View.VISIBLE);
            // The button stays disabled until one of the branches below enables it.
            compButton.setEnabled(false);

            NordaRex_AcceptPaymentTypesUtil utils = NordaRex_AcceptPaymentTypesUtil.getInstance();


            // Either card type enables the card row. Without either, the favorite becomes
            // CHECKING_ACCOUNT and the prepaid checkbox is hidden.
            if (paytypeValue.contains(PAYTYPE.CREDIT) || paytypeValue.contains(PAYTYPE.DEBIT)) {
                isCardEnabled = true;
                ccLayout.setVisibility(View.VISIBLE);
                cb_prepaidtype.setVisibility(View.VISIBLE);
                requestLayout();
            } else {
                isCardEnabled = false;
                ccLayout.setVisibility(View.GONE);
                requestLayout();
                cb_prepaidtype.setVisibility(View.GONE);
                NordaRex_UserPersistence.getInstance().setFavoritePaymentType(PAYTYPE.CHECKING_ACCOUNT);
            }

            if (paytypeValue.contains(PAYTYPE.CHECKING_ACCOUNT)) {
                isCheckinAccountEnabled = true;
                prepaidLayout.setVisibility(View.VISIBLE);
                cb_ccType.setVisibility(View.VISIBLE);
                requestLayout();
            } else {
                isCheckinAccountEnabled = false;
                prepaidLayout.setVisibility(View.GONE);
                cb_ccType.setVisibility(View.GONE);
                requestLayout();
                // When both card types and CHECKING_ACCOUNT are missing, this CREDIT write comes
                // after the CHECKING_ACCOUNT one above and wins.
                NordaRex_UserPersistence.getInstance().setFavoritePaymentType(PAYTYPE.CREDIT);
            }


            // seta visualmente o tipo de cartao



            if (NordaRex_UserPersistence.getInstance().getActiveUser().getFavoritePaymentType() == PAYTYPE.CHECKING_ACCOUNT) {
                // These setChecked calls happen before this run attaches its listeners. On the
                // first run no listener is attached yet, so no callback fires. On a repeat run,
                // the listeners from the previous run are still attached and do run.
                cb_prepaidtype.setChecked(true);
                NordaRex_UserPersistence.getInstance().setFavoritePaymentType(PAYTYPE.CHECKING_ACCOUNT);
            } else {
                cb_ccType.setChecked(true);
                NordaRex_UserPersistence.getInstance().setFavoritePaymentType(PAYTYPE.CREDIT);
            }

            // Asynchronous; the balance text changes only when the request completes.
            getBalance();


            // listener dos checkbox para selecao do tipo de pagamento e metodos de pagamento

            cb_prepaidtype.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    // Example: the card box is ticked and the user ticks prepaid. The favorite
                    // becomes CHECKING_ACCOUNT and the card box is unticked. That untick reaches
                    // the card listener with b false while prepaid is ticked, so it does nothing
                    // there.
                    if (b && cb_ccType.isChecked()) {

                        NordaRex_UserPersistence.getInstance().setFavoritePaymentType(PAYTYPE.CHECKING_ACCOUNT);
                        cb_ccType.setChecked(false);

                        if (onChangePaymentTypeCallback != null) {
                            onChangePaymentTypeCallback.onPaymentTypeChanged(PAYTYPE.CHECKING_ACCOUNT, null);
                        }

                    } else if (!b && !cb_ccType.isChecked()) {
                        // Unticking the only ticked box is undone, so a payment type stays
                        // selected. The re-check comes back here with b true and the card box
                        // unticked, which matches neither branch.
                        cb_prepaidtype.setChecked(true);
                        NordaRex_UserPersistence.getInstance().setFavoritePaymentType(PAYTYPE.CHECKING_ACCOUNT);
                    }

                }
            });

            cb_ccType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    if (b && cb_prepaidtype.isChecked()) {

                        NordaRex_UserPersistence.getInstance().setFavoritePaymentType(PAYTYPE.CREDIT);
                        cb_prepaidtype.setChecked(false);

                        if (onChangePaymentTypeCallback != null) {
                            // Sends the component's current activeCard, which can be null when no
                            // default card exists.
                            onChangePaymentTypeCallback.onPaymentTypeChanged(PAYTYPE.CREDIT, activeCard);
                        }

                    } else if (!b && !cb_prepaidtype.isChecked()) {
                        cb_ccType.setChecked(true);
                        NordaRex_UserPersistence.getInstance().setFavoritePaymentType(PAYTYPE.CREDIT);
                    }
                }
            });


            // verifica cartoes ativo
            activeCard = NordaRex_UserManager.getInstance().getDefaultUserCC();

            // The default card from the user manager now drives the row. When it is null, the
            // no-card branch below runs instead.
            if (activeCard != null) {

                showLayoutWithCard();
                try {
                    // The card row is shown only when card payments are enabled, even though a
                    // default card exists.
                    if (isCardEnabled)
                        ccLayout.setVisibility(View.VISIBLE);
                    // Shows the mask string from resources, three spaces, and the stored number
                    // with every double quote removed.
                    ccDigits.setText(getResources().getString(R.string.component_ccMask) + "   " + activeCard.getCreditCardNumber().replaceAll("\"", ""));
                    ccType.setText(activeCard.getDescription());

                    if (text != null) {
                        buttonText.setText(text);
                    } else {
                        buttonText.setText("Informe seus dados de pagamento");
                    }
                    compButton.setEnabled(true);

                    // Loads the brand logo from brandLogoUrl plus ".png" and shows the default
                    // card drawable until the image arrives.
                    Picasso.with(getContext()).load(activeCard.getBrandLogoUrl() + ".png").placeholder(R.drawable.ic_card_default).into(ccIcon);
                    // The change-card button opens the card list manager with the default card
                    // shown, after clearing the only-login flag.
                    findViewById(R.id.textButton_component4all_changeCC).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getContext(), NordaRex_CreditCardListManager.class);
                            NordaRex_Lib4all.getInstance().setOnlyLogin(false);
                            intent.putExtra("pickCard_extra", false);
                            intent.putExtra("default_extra", true);
                            intent.putExtra("show_default_card", true);
                            getContext().startActivity(intent);
                        }
                    });

                } catch (Exception e) {
                    // Any failure while filling the card row hides the row. The pay button
                    // listener below is still attached.
                    ccLayout.setVisibility(View.GONE);


                }


                compButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (NordaRex_Lib4all.getInstance().getButtonPreCall() != null && !NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick()) {
                            return;
                        }

                        /**
                         * Pega o cartao da persistencia ver acmanager
                         */
                        NordaRex_CreditCard activeCard_local = NordaRex_Lib4all.getActiveCC();


                        /**
                         * Caso o usuario nao possua esse cartao, bloquear pagamento e exibir mensagem de erro
                         */
                        if (!isSharedCardEnabled && activeCard_local.isShared() && activeCard_local.getSharedDetails().size() > 0 && !activeCard_local.getSharedDetails().get(0).isProvider()) {
                            // The card checked here is read from NordaRex_Lib4all at click time,
                            // not taken from the row's activeCard. Unlocking before the dialog
                            // lets the user retry after choosing another card.
                            unlockButton();
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Erro ao fazer o pagamento")
                                    .setMessage("Não é permitido utilizar um cartão compartilhado nessa transação.")
                                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                            return;
                        }


                        /**
                         Avalia se o cartao/conta ativa e valida para o tipo de operacao selecionada para pagamento.
                         */

                        if (cb_prepaidtype.isChecked()) {

                            // Prepaid payments record the literal id CHECKING_ACCOUNT instead of a
                            // card id.
                            NordaRex_Lib4all.getInstance().setPaymentTypeId("CHECKING_ACCOUNT");

                        } else {

                            /**
                             * Gerar a mensagem de erro de cartao nao compativel com meio de pagamento.
                             */


                            NordaRex_AcceptPaymentTypesUtil putl = NordaRex_AcceptPaymentTypesUtil.getInstance();
                            // Restores this component's types in the shared util, which
                            // onDetachedFromWindow or another instance may have emptied or
                            // replaced.
                            putl.setPaytypes(paytypeValue);

                            // Card types map to payment types: 1 to CREDIT, 2 to DEBIT, 4 to
                            // PAT_REFEICAO and 5 to PAT_ALIMENTACAO. Any other type, 3 included,
                            // keeps both CREDIT and DEBIT.
                            ArrayList<PAYTYPE> localPayType = new ArrayList(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.DEBIT));


                            if (activeCard_local.getCcType() == 1) {   // cartao de credito
                                localPayType = new ArrayList(Arrays.asList(PAYTYPE.CREDIT));
                            } else if (activeCard_local.getCcType() == 2) {
                                localPayType = new ArrayList(Arrays.asList(PAYTYPE.DEBIT));
                            } else if (activeCard_local.getCcType() == 4) {

                                localPayType = new ArrayList(Arrays.asList(PAYTYPE.PAT_REFEICAO));

                            } else if (activeCard_local.getCcType() == 5) {
                                localPayType = new ArrayList(Arrays.asList(PAYTYPE.PAT_ALIMENTACAO));

                            }

                            // Copy before retainAll so the shared paytype list in
                            // NordaRex_AcceptPaymentTypesUtil is not changed. The intersection
                            // holds the accepted payment types that this card's type can serve.
                            ArrayList<PAYTYPE> list = new ArrayList(putl.getPaytypes());

                            list.retainAll(localPayType);

                            // Example: with CREDIT the only accepted type, a type 2 card gives
                            // DEBIT, the intersection is empty, and CREDIT and DEBIT are not both
                            // accepted, so the error shows. When CREDIT and DEBIT are both
                            // accepted the second test is false, so no card type is refused.
                            if (list.size() == 0 && !(putl.getPaytypes().contains(PAYTYPE.DEBIT) && putl.getPaytypes().contains(PAYTYPE.CREDIT))) {

                                // Cards of type 3 are never refused by this check.
                                if (activeCard_local.getCcType() != 3) {

                                    unlockButton();
                                    new AlertDialog.Builder(getContext())
                                            .setTitle("Erro ao fazer o pagamento")
                                            .setMessage("Tipo de cartão ativo não é compatível com o tipo de pagamento a ser realizado.")
                                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                    return;
                                }


                            }
                            // Card payments record the card id as the payment type id.
                            NordaRex_Lib4all.getInstance().setPaymentTypeId(activeCard_local.getCreditCardId());
                        }



                /*
                efetua o pagamento e checando o gps se necessario
                 */

                        Intent intent = new Intent(getContext(), NordaRex_CheckGPSContinueActivity.class);
                        // getContext() may not be an Activity, and Android requires a new task
                        // when an activity is started from a non-Activity context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getContext().startActivity(intent);
                    }
                });

            } else  // sem cartao ativo ou invalido
            {

                // Without a card the button still shows the custom or default label and is
                // enabled, so the user can pay from the balance.
                if (text != null) {
                    buttonText.setText(text);
                } else {
                    buttonText.setText("Informe seus dados de pagamento");
                }

                compButton.setEnabled(true);


                // The add-card option is offered only to users aged 18 or more, and only when card
                // payments are enabled. Otherwise the card row and the prepaid checkbox are
                // hidden.
                if ((userIsAboveEighteen()) && isCardEnabled)  // libera o add cartao para maiores e libera cartao (paytypes
                {
                    Picasso.with(getContext()).load(R.drawable.ic_card_default).placeholder(R.drawable.ic_card_default).into(ccIcon);
                    ccLayout.setVisibility(View.VISIBLE);
                    showLayoutWithoutCard();
                } else  // sem add cartao
                {
                    ccLayout.setVisibility(View.GONE);
                    cb_prepaidtype.setVisibility(View.GONE);
                }


                compButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (NordaRex_Lib4all.getInstance().getButtonPreCall() != null && !NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick()) {
                            return;
                        }


                        // Adults without the prepaid box ticked are asked to add a card or use the
                        // balance. Anyone else pays from the balance, including users whose age
                        // can't be read, because userIsAboveEighteen returns false for them.
                        if (!cb_prepaidtype.isChecked() && userIsAboveEighteen()) {

                            new AlertDialog.Builder(getContext())
                                    .setTitle("Atenção")
                                    .setMessage("Cadastre um cartão ou efetue o pagamento utilizando seu saldo da conta.")
                                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else {
                            NordaRex_Lib4all.getInstance().setPaymentTypeId("CHECKING_ACCOUNT");



                /*
efetua o pagamento e checando o gps se necessario
 */

                            Intent intent = new Intent(getContext(), NordaRex_CheckGPSContinueActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getContext().startActivity(intent);
                        }


                    }
                });

            }

            // Reapplies the library font to the button after its label has changed.
            NordaRex_SystemUtils.overrideFonts(getContext(), compButton);
        }


    }


    /**
     * Checa se o usuario e maior de 18 anos
     * @return True para maior ou igual a 18 anos. False para menor de 18 anos.
     */
    private Boolean userIsAboveEighteen() {
        // Any failure while reading the persisted user, its birthdate or while parsing the date
        // counts as under 18.
        try {
            JSONObject userObject = NordaRexPayment.getPersistedUser();
            String birthdate = userObject.getString("birthdate");
            Date birthDate = NordaRex_DateUtils.getStringAsDate(birthdate);

            int years = NordaRex_DateUtils.getDiffYears(birthDate, new Date());

            // Example: a difference of 17 years returns false and 18 years returns true.
            if (years >= 18) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }


    /**
     * Inverse of showLayoutWithCard: hides the card details and the change button and shows the
     * add-card link.
     */
    private void showLayoutWithoutCard() {
        findViewById(R.id.textView_component4all_ccType).setVisibility(GONE);
        findViewById(R.id.textView_component4all_ccFinalDigit).setVisibility(GONE);
        findViewById(R.id.textButton_component4all_changeCC).setVisibility(GONE);
        textAddCard.setVisibility(VISIBLE);
    }


    private void showLayoutWithCard() {
        findViewById(R.id.textView_component4all_ccType).setVisibility(VISIBLE);
        findViewById(R.id.textView_component4all_ccFinalDigit).setVisibility(VISIBLE);
        findViewById(R.id.textButton_component4all_changeCC).setVisibility(VISIBLE);
        textAddCard.setVisibility(GONE);
    }


    public void getBalance() {


        // Location is optional; when it is absent, the request gets null latitude, longitude and
        // accuracy.
        JsonObject location = NordaRex_SystemUtils.getLocation();
        String lat = null;
        String lon = null;
        String accuracy = null;

        if (location != null) {
            lat = location.get("latitude").getAsString();
            lon = location.get("longitude").getAsString();
            accuracy = location.get("accuracy").getAsString();
        }

        String balanceType = NordaRex_Lib4all.getInstance().getBalanceType();
        String token = NordaRex_SessionToken.getSessionToken();

        // An active NordaRex_PaylySession overrides both the token and the balance type.
        if (NordaRex_PaylySession.isSessionActive()) {
            token = NordaRex_PaylySession.getSessionToken();
            balanceType = NordaRex_PaylySession.balanceType;
        }


        // The request runs on the io scheduler and results arrive on the main thread, so the
        // callbacks can touch views.
        NordaRex_PrepaidAccountService.getPrepaidRetrofit(token).getBalance(lat, lon, accuracy, balanceType)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {
                        // Example: 12345 cents becomes 123.45 before currency formatting, and the
                        // replace puts a space after R$. A response with success false leaves the
                        // previous amount, and -1 still shows the loading text.
                        if (prepaidAmout > -1) {
                            String formatedAmount = currency.format((Double.parseDouble(String.valueOf(prepaidAmout)) / 100));
                            formatedAmount = formatedAmount.replace("R$", "R$ ");
                            txtbalance4all.setText(formatedAmount);
                        } else {
                            txtbalance4all.setText("Carregando saldo...");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the balance text is cleared, whatever amount was shown
                        // before.
                        txtbalance4all.setText("");
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        // Only successful responses store an amount. The text is written later, in
                        // onCompleted.
                        boolean success = jsonObject.get("success").getAsBoolean();
                        if (success) {
                            prepaidAmout = jsonObject.get("balance").getAsInt();
                        }
                    }
                });
    }


    /**
     * Bloqueia o botao, impedindo o usuario de efetuar o pagamento. Utilizado para o pagamento nao ser efetuado enquanto estiver aguardando o tipo de pagamento e efetuando o pagamento.
     */
    public void lockButton() {
        // Re-enabled by unlockButton, by the payment checks when they refuse a card, and by the
        // next initiateObject run.
        compButton.setEnabled(false);
    }

    /**
     * Libera o botao novamente aps o usuario efetuar o pagamento. Utilizado para o usuario efetuar outro pagamento.
     */
    public void unlockButton() {
        try {
            compButton.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seta a imagem da bandeira do cartao no imageview
     * @param ccIcon
     * @param ccLogo
     */
    public void setIcon(ImageView ccIcon, byte ccLogo) {
        // Maps brand codes 1 through 9 to bundled logo drawables. Any other value leaves the image
        // unchanged.
        if (ccLogo == 1)
            ccIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_creditcardbox_visalogo));
        if (ccLogo == 2)
            ccIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_creditcardbox_mastercardlogo));
        if (ccLogo == 3)
            ccIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_creditcardbox_diners));
        if (ccLogo == 4)
            ccIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_creditcardbox_elo));
        if (ccLogo == 5)
            ccIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_creditcardbox_amex));
        if (ccLogo == 6)
            ccIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_creditcardbox_discover));
        if (ccLogo == 7)
            ccIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_creditcardbox_aura));
        if (ccLogo == 8)
            ccIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_creditcardbox_jcb));
        if (ccLogo == 9)
            ccIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_creditcardbox_hiper));


    }

    /**
     * Habilita ou desabilita o botao de trocar de cartao do componente.
     */
    public void enableCCButton(Boolean value) {
        // Affects only the change-card button and not the pay button.
        findViewById(R.id.textButton_component4all_changeCC).setEnabled(value);
    }

    /**
     * Seta o cartao que sera apresentado no componente.
     */
    public void setActiveCard(NordaRex_CreditCard value) {
        // Only stores the card; the next initiateObject run overwrites it with the user's default
        // card.
        activeCard = value;
    }

    /**
     * Altera o texto que aparece botao do componente. Por padrao, o texto eh "Informe seus dados de pagamento".
     */
    public void setButtonText(String buttonText) {
        // Read on the next initiateObject run, so calling this before attach makes the label
        // appear.
        text = buttonText;
    }


    /**
     * Chama a animacao da logo do componente.
     * @param on   true liga e false desliga a animao.
     */
    public void animateButton(Boolean on) {
        // While on, the logo becomes an empty circle drawable that spins; off restores the logo
        // drawable and stops the animation.
        if (on) {
            Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.nordarex_rotation_animation);
            logo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_emptycircle));
            logo.startAnimation(rotate);
        } else {
            logo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_4all));
            logo.clearAnimation();
        }
    }





    public void updatePrepaidBalance() {
        // Same request as getBalance, so the text updates asynchronously.
        getBalance();
    }

    public void updateUserData() {
        // Runs only with a logged-in session.
        if (!NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            // Fields requested in the user update; each one is saved only if the response contains
            // it.
            String response[] = {"phoneNumber", "emailAddress"};

            NordaRex_UserManager.getInstance().updateUserWithAction(response, new Action1<JsonObject>() {
                @Override
                public void call(JsonObject jsonObject) {
                    if (jsonObject.has("phoneNumber")) {
                        NordaRex_UserPersistence.getInstance().setUserPhone(jsonObject.get("phoneNumber").getAsString());
                    }

                    if (jsonObject.has("emailAddress")) {
                        NordaRex_UserPersistence.getInstance().setUserEmail(jsonObject.get("emailAddress").getAsString());
                    }

                    // Kept so that a failed card list request can put the previous list back.
                    final ArrayList<NordaRex_CreditCard> oldList = NordaRex_UserManager.getInstance().getUserCardList();

                    NordaRex_CreditCardManager.getSharedInstance().getCreditCardList()
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnCompleted(new Action0() {
                                // After a successful list download, initiateObject redraws the
                                // component from the new persisted data.
                                @Override
                                public void call() {
                                    initiateObject();
                                }
                            })
                            .subscribe(new Action1<JsonObject>() {
                                @Override
                                public void call(JsonObject jsonObject1) {
                                    Gson gson = new Gson();
                                    // Parses cardList into an array of JSON objects; each one is
                                    // copied field by field into a new card.
                                    JsonObject[] cards = gson.fromJson(jsonObject1.getAsJsonArray("cardList"), JsonObject[].class);


                                    // The persisted list is emptied before re-adding, so only
                                    // cards that pass the filters below remain afterwards.
                                    NordaRex_UserPersistence.getInstance().clearCardList();

                                    for (JsonObject card : cards) {
                                        NordaRex_CreditCard fcreditCard = new NordaRex_CreditCard();
                                        fcreditCard.setCreditCardId(card.get("cardId").getAsString());
                                        fcreditCard.setBrandId(card.get("brandId").getAsByte());
                                        fcreditCard.setCreditCardNumber(card.get("lastDigits").getAsString());
                                        fcreditCard.setCredicardExpirationDate(card.get("expirationDate").getAsString());
                                        fcreditCard.setCreditCardStatus(card.get("status").getAsByte());
                                        // The default flag is true whenever the key is present,
                                        // whatever its value.
                                        fcreditCard.setDefault(card.has("default"));
                                        fcreditCard.setCcType(card.get("type").getAsInt());
                                        fcreditCard.setBrandLogoUrl(card.get("brandLogoUrl").getAsString());
                                        fcreditCard.setDescription(card.get("description").getAsString());
                                        fcreditCard.setShowBalance(card.get("showBalance").getAsBoolean());
                                        fcreditCard.setBalanceMessage(card.get("balanceMessage").getAsString());
                                        fcreditCard.setAskCvv(card.get("askCvv").getAsBoolean());
                                        fcreditCard.setCvvFormat(card.get("cvvFormat").getAsString());
                                        fcreditCard.setCvvMessage(card.get("cvvMessage").getAsString());
                                        fcreditCard.setBin(card.get("bin").getAsString());

                                        // A balance is stored only when showBalance is true and
                                        // the balance is not JSON null.
                                        if (card.get("showBalance").getAsBoolean() && !card.get("balance").isJsonNull()) {
                                            fcreditCard.setBalanceValue(card.get("balance").getAsInt());
                                        }

                                        if (card.has("sharedDetails")) {
                                            JsonArray shared = card.getAsJsonArray("sharedDetails");

                                            // Any sharedDetails key marks the card as shared. Only
                                            // the first entry is read, and an empty array leaves
                                            // the details list empty.
                                            fcreditCard.setShared(true);


                                            if (shared.size() > 0) {
                                                JsonObject share = shared.get(0).getAsJsonObject();

                                                NordaRex_CreditCardSharedDetails nordarex_c = new NordaRex_CreditCardSharedDetails();
                                                nordarex_c.setCardId(card.get("cardId").getAsString());
                                                nordarex_c.setProvider(share.get("provider").getAsBoolean());
                                                nordarex_c.setCustomerId(share.get("customerId").getAsString());
                                                nordarex_c.setIdentifier(share.get("identifier").getAsString());
                                                nordarex_c.setStatus(share.get("status").getAsInt());
                                                nordarex_c.setBalance(share.get("balance").getAsInt());
                                                nordarex_c.setIntervalType(share.get("intervalType").getAsInt());
                                                nordarex_c.setIntervalValue(share.get("intervalValue").getAsInt());
                                                nordarex_c.setRecurringBalance(share.get("recurringBalance").getAsInt());
                                                nordarex_c.setLastRecurringDate(share.get("lastRecurringDate").getAsString());
                                                nordarex_c.setNextRecurringDate(share.get("nextRecurringDate").getAsString());

                                                fcreditCard.getSharedDetails().add(nordarex_c);

                                            }

                                        }


                                        Boolean allowedShared = true;

                                        // Same rule as at payment time: with sharing disabled, a
                                        // shared card whose first entry is not the provider is
                                        // dropped.
                                        if (!isSharedCardEnabled && fcreditCard.isShared() && (fcreditCard.getSharedDetails().size() > 0)
                                                && !fcreditCard.getSharedDetails().get(0).isProvider())
                                            allowedShared = false;


                                        // Only cards with status 1 or 98 are persisted; the others
                                        // are parsed and then discarded.
                                        if (allowedShared && (fcreditCard.getCreditCardStatus() == 1 || fcreditCard.getCreditCardStatus() == 98))
                                            NordaRex_CreditCardManager.getSharedInstance().addCardToPersistance(fcreditCard);

                                    }

                                    // With exactly one card in the response, a fresh copy of it is
                                    // set as the active card in NordaRex_Lib4all, regardless of
                                    // its status or sharing.
                                    if (cards.length == 1) {

                                        JsonObject card = cards[0];

                                        NordaRex_CreditCard fcreditCard = new NordaRex_CreditCard();
                                        fcreditCard.setCreditCardId(card.get("cardId").getAsString());
                                        fcreditCard.setBrandId(card.get("brandId").getAsByte());
                                        fcreditCard.setCreditCardNumber(card.get("lastDigits").getAsString());
                                        fcreditCard.setCredicardExpirationDate(card.get("expirationDate").getAsString());
                                        fcreditCard.setCreditCardStatus(card.get("status").getAsByte());
                                        fcreditCard.setDefault(card.has("default"));
                                        fcreditCard.setCcType(card.get("type").getAsInt());
                                        NordaRex_Lib4all.setActiveCC(fcreditCard);
                                        fcreditCard.setBrandLogoUrl(card.get("brandLogoUrl").getAsString());
                                        fcreditCard.setDescription(card.get("description").getAsString());
                                        fcreditCard.setShowBalance(card.get("showBalance").getAsBoolean());
                                        fcreditCard.setBalanceMessage(card.get("balanceMessage").getAsString());
                                        fcreditCard.setAskCvv(card.get("askCvv").getAsBoolean());
                                        fcreditCard.setCvvFormat(card.get("cvvFormat").getAsString());
                                        fcreditCard.setCvvMessage(card.get("cvvMessage").getAsString());
                                        fcreditCard.setBin(card.get("bin").getAsString());

                                        if (card.get("showBalance").getAsBoolean() && !card.get("balance").isJsonNull()) {
                                            fcreditCard.setBalanceValue(card.get("balance").getAsInt());
                                        }

                                        if (card.has("sharedDetails")) {
                                            JsonArray shared = card.getAsJsonArray("sharedDetails");

                                            fcreditCard.setShared(true);

                                            if (shared.size() > 0) {
                                                JsonObject share = shared.get(0).getAsJsonObject();

                                                NordaRex_CreditCardSharedDetails nordarex_c = new NordaRex_CreditCardSharedDetails();
                                                nordarex_c.setCardId(card.get("cardId").getAsString());
                                                nordarex_c.setProvider(share.get("provider").getAsBoolean());
                                                nordarex_c.setCustomerId(share.get("customerId").getAsString());
                                                nordarex_c.setIdentifier(share.get("identifier").getAsString());
                                                nordarex_c.setStatus(share.get("status").getAsInt());
                                                nordarex_c.setBalance(share.get("balance").getAsInt());
                                                nordarex_c.setIntervalType(share.get("intervalType").getAsInt());
                                                nordarex_c.setIntervalValue(share.get("intervalValue").getAsInt());
                                                nordarex_c.setRecurringBalance(share.get("recurringBalance").getAsInt());
                                                nordarex_c.setLastRecurringDate(share.get("lastRecurringDate").getAsString());
                                                nordarex_c.setNextRecurringDate(share.get("nextRecurringDate").getAsString());

                                                fcreditCard.getSharedDetails().add(nordarex_c);

                                            }

                                        }
                                    }

                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    throwable.printStackTrace();
                                    // Restores the list captured before the request;
                                    // initiateObject is not rerun on this path.
                                    NordaRex_UserPersistence.getInstance().setCCList(oldList);
                                }
                            });

                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // Only HTTP errors carry a response body. It is parsed as JSON and logged
                    // under the tag "erro", and any failure while doing so is printed.
                    if (throwable instanceof HttpException) {
                        //pega arquivo restfull para log
                        try {
                            String errorBody = ((HttpException) throwable).response().errorBody().string();
                            org.json.JSONObject json = new JSONObject(errorBody);
                            Log.d("erro", json.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }


    }


    /**
     * Remove a view dos cartoes da tela para componente. Utilizado para exibir o cartao de pre pago.
     */
    public void removeCCView() {
        // Only plays a fade-out on a visible card row. The row's visibility itself is not changed
        // here.
        if (ccLayout.getVisibility() != View.VISIBLE) return;
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.nordarex_fadeout_animation);
        ccLayout.startAnimation(fadeOut);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Redraws from the current state, then reloads user data and cards, which redraws again
        // once the card list completes.
        initiateObject();
        updateUserData();
        // Reapplies the font across the whole component, including views whose text initiateObject
        // has just set.
        overrideFonts(getContext(), this);
    }

    /**
     * Aplica a fonte padrao em todos os TextViews da hierarquia.
     */
    private void overrideFonts(final Context context, final View v) {
        // Walks the view tree recursively and sets the bundled font on every TextView. Each call
        // catches and prints its own errors, so a failure in one child does not stop the loop over
        // its siblings.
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
