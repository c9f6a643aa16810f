/*
 * Payment button view that shows the active card and decides what a tap does. initiateObject uses
 * the views found in inflate and wires one of three tap actions. With a "noToken" session it
 * starts login with payment, with no card it opens the card list, and otherwise it checks the
 * active card and starts the GPS check activity. Accepted pay types and brands live both here and
 * in the shared NordaRex_AcceptPaymentTypesUtil instance, and the setters keep the two in step.
 * The button check reads the shared instance and the card picker check reads this view's fields.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nordarex.com.pay_lib.enableGPSFlux.NordaRex_CheckGPSContinueActivity;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class NordaRex_NordaRexInstantiatedComponent extends NordaRex_NordaRexComponent {

    private RelativeLayout ccLayout;
    private ImageView ccIcon;
    private TextView ccDigits;
    private TextView ccType;

    private TextView tvWalletBalance;

    private RelativeLayout compButton;
    private TextView buttonText;
    /**
     * Stays empty unless the attribute constructor or setPaytypeValue fills it; while it is empty,
     * every card picked through requestCallback is refused.
     */
    protected ArrayList<PAYTYPE> paytypeValue = new ArrayList<>();

    private NordaRex_AcceptedCards acceptedCardslist = NordaRex_AcceptedCards.getInstance();

    private NordaRex_CreditCard activeCard;

    /**
     * This constructor leaves activeCard null and paytypeValue empty, so initiateObject falls back
     * to the user's default card.
     */
    public NordaRex_NordaRexInstantiatedComponent(Context context) {
        super(context);
    }

    public NordaRex_NordaRexInstantiatedComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Seeds the card and pay types from the NordaRex_Lib4all state.
        activeCard = NordaRex_Lib4all.getActiveCC();
        paytypeValue = NordaRex_Lib4all.getPaymentType();
    }

    @Override
    protected void inflate() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView = inflater.inflate(R.layout.nordarex_component_4all, this, true);

        compButton = (RelativeLayout) findViewById(R.id.rl_component4all_buttonLayout);
        compButton.setVisibility(VISIBLE);

        ccLayout = (RelativeLayout) findViewById(R.id.rl_component4all_ccLayout);

        ccIcon = (ImageView) ccLayout.findViewById(R.id.image_component4all_ccIcon);
        ccDigits = (TextView) ccLayout.findViewById(R.id.textView_component4all_ccFinalDigit);
        ccType = (TextView) ccLayout.findViewById(R.id.textView_component4all_ccType);


        tvWalletBalance = (TextView) ccLayout.findViewById(R.id.tv_wallet_balance);

        String balanceType = NordaRex_Lib4all.getInstance().getBalanceTypeFriendlyName();

        tvWalletBalance.setText("Saldo da carteira " + balanceType);

        buttonText = (TextView) inflatedView.findViewById(R.id.textview_component4all_buttontext);

        // Tints the button only when a custom color was set. A hexadecimal color is used as the
        // color value itself; otherwise the number is a color resource id resolved through
        // ContextCompat. SRC mode replaces the background pixels with that color.
        if (NordaRex_Lib4all.getInstance().isColorChanged()) {
            int color = NordaRex_Lib4all.getInstance().getNordarexComponentsColor();

            if (NordaRex_Lib4all.getInstance().isHexaColor()) {
                compButton.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
            } else {
                compButton.getBackground().setColorFilter(ContextCompat.getColor(getContext(), color), PorterDuff.Mode.SRC);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void initiateObject() {

        compButton.setEnabled(false);

        // Without a session the card row is hidden and a tap starts login; the add-card-and-pay
        // and only-login flags are set first so the login flow can read them.
        if (NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            ccLayout.setVisibility(INVISIBLE);

            compButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A registered pre-call hook that returns false cancels the tap before
                    // anything else runs; the same guard opens each of the three tap handlers.
                    if (NordaRex_Lib4all.getInstance().getButtonPreCall() != null) {
                        if (!NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick())
                            return;
                    }

                    try {
                        invalidate();
                        NordaRex_Lib4all.setAddCCAndPay(true);
                        NordaRexPayment.setOnlyLogin(false);
                        NordaRexPayment.callLoginWithPayment(getContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            //if there's no active credit card, fall back to the user's default one
            if (activeCard == null) {
                activeCard = NordaRex_UserManager.getInstance().getDefaultUserCC();
            }

            if (activeCard != null) {
                try {
                    ccLayout.setVisibility(VISIBLE);

                    // Looks up the card views again inside ccLayout, using the same ids as
                    // inflate.
                    ccIcon = (ImageView) ccLayout.findViewById(R.id.image_component4all_ccIcon);
                    ccDigits = (TextView) ccLayout.findViewById(R.id.textView_component4all_ccFinalDigit);
                    ccType = (TextView) ccLayout.findViewById(R.id.textView_component4all_ccType);

                    // Shows the mask string followed by the stored card number with any double
                    // quotes removed.
                    ccDigits.setText(getResources().getString(R.string.component_ccMask) + "   " + activeCard.getCreditCardNumber().replaceAll("\"", ""));
                    ccType.setText(activeCard.getDescription());

                    setIcon(ccIcon, activeCard.getBrandId());

                    findViewById(R.id.textButton_component4all_changeCC).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Opens the card picker; requestCallback checks the chosen card before
                            // it becomes active.
                            NordaRexPayment.pickCreditCard(getContext(), true, false, requestCallback());

                        }
                    });
                } catch (Exception e) {
                    // Any failure while filling the card row hides it, but the pay button below is
                    // still wired.
                    e.printStackTrace();
                    ccLayout.setVisibility(INVISIBLE);
                }

                compButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NordaRex_Lib4all.getInstance().getButtonPreCall() != null) {
                            //se onComponentClick ouver de ser false, ignorar o evento
                            if (!NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick())
                                return;
                        }

                        //Verify if activeCC is compatible with selectedPayment
                        ArrayList<PAYTYPE> ccPaytypes = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.DEBIT));

                        // Maps the card type to the pay types it supports: 1 gives CREDIT only, 2
                        // gives DEBIT only, and any other value keeps both.
                        if (activeCard.getCcType() == 1)
                            ccPaytypes = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT));

                        if (activeCard.getCcType() == 2)
                            ccPaytypes = new ArrayList<>(Arrays.asList(PAYTYPE.DEBIT));

                        NordaRex_AcceptPaymentTypesUtil intersectTokenPaytypes = NordaRex_AcceptPaymentTypesUtil.getInstance();

                        // Works on a copy, so retainAll below leaves the shared accepted list
                        // unchanged.
                        ArrayList<PAYTYPE> intersect = new ArrayList<>(intersectTokenPaytypes.getPaytypes());

                        intersect.retainAll(ccPaytypes);

                        // Refuses the card only when no accepted pay type matches, the accepted
                        // list lacks DEBIT or CREDIT, and the card type is not 3. Example:
                        // accepted [DEBIT] with a type 1 card gives an empty intersect and no
                        // CREDIT, so the alert shows and the tap ends.
                        if (intersect.size() == 0 && (!intersectTokenPaytypes.getPaytypes().contains(PAYTYPE.DEBIT) ||
                                !intersectTokenPaytypes.getPaytypes().contains(PAYTYPE.CREDIT)) && activeCard.getCcType() != 3) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Erro ao fazer o pagamento")
                                    .setMessage("Tipo de cartão ativo não é compatível com o tipo de pagamento a ser realizado.")
                                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();

                            return;
                        }

                        // The brand check reads the brand ids held by the shared instance, which
                        // setAcceptedCardslist fills.
                        if (!intersectTokenPaytypes.listContainsBrandId(activeCard.getBrandId())) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Erro ao fazer o pagamento")
                                    .setMessage("Bandeira não é compatível com o tipo de pagamento a ser realizado.")
                                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();

                            return;
                        }

                        unlockButton();

                        // Records the chosen card id as the payment type id before the next
                        // activity starts.
                        NordaRex_Lib4all.getInstance().setPaymentTypeId(activeCard.getCreditCardId());

                        Intent intent = new Intent(getContext(), NordaRex_CheckGPSContinueActivity.class);
                        // NEW_TASK lets the activity start even when the context is not an
                        // Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Passes the accepted cards and this view's pay types on for the payment
                        // check.
                        intent.putExtra("cardList_to_check_payment", acceptedCardslist.getAcceptedCards());
                        intent.putExtra("accepted_paytypes_to_check_payment", paytypeValue);
                        getContext().startActivity(intent);
                    }
                });
            } else {
                // With no card at all the row leaves the layout, and a tap opens
                // NordaRex_CreditCardListManager with only-login turned off.
                ccLayout.setVisibility(GONE);

                compButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NordaRex_Lib4all.getInstance().getButtonPreCall() != null) {
                            if (!NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick())
                                return;
                        }

                        Intent intent = new Intent(getContext(), NordaRex_CreditCardListManager.class);
                        NordaRex_Lib4all.getInstance().setOnlyLogin(false);
                        getContext().startActivity(intent);
                    }
                });
            }
        }

        // Applies the library font override to this view once the chosen branch is set up.
        NordaRex_SystemUtils.overrideFonts(getContext(), this);
    }

    /**
     * Builds the card picker callback. It loads the picked card from persistence by id and checks
     * it against this view's paytypeValue and acceptedCardslist, not against the shared instance.
     * If it passes, the card becomes active and the row is redrawn; either failure shows
     * showCCAlert.
     */
    private NordaRex_PickCardCallback requestCallback() {
        return new NordaRex_PickCardCallback() {
            @Override
            public void callBack(String creditCardId) {
                NordaRex_CreditCard cc = NordaRex_CreditCardPersistence.getInstance().getSavedCreditCard(creditCardId);

                ArrayList<PAYTYPE> intersect = new ArrayList<>(paytypeValue);
                // Example: paytypeValue [CREDIT] with a debit-only card leaves intersect empty, so
                // the card is refused.
                intersect.retainAll(cc.getPaytype());

                if (intersect.size() == 0) {
                    showCCAlert("Tipo de cartão não é valido para esta transação");
                    return;
                }

                if (!acceptedCardslist.listContains(cc.getBrandId())) {
                    showCCAlert("Marca do cartão não é valida para esta transação");
                    return;
                }

                // Only a card that passes both checks replaces activeCard, so the button's next
                // tap uses it.
                setActiveCard(cc);
                ccDigits.setText(getResources().getString(R.string.component_ccMask) + "   " + cc.getCreditCardNumber().replaceAll("\"", ""));
                ccType.setText(cc.getDescription());
                setIcon(ccIcon, cc.getBrandId());
                invalidate();
                refreshDrawableState();
            }
        };
    }

    /**
     * Maneja paytype que o componente vai aceitar
     *
     * @param paytypeValue PAYTYPE que o componente vai aceitar
     */
    @Override
    public void setPaytypeValue(ArrayList<PAYTYPE> paytypeValue) {
        // Keeps the list for the picker check and hands it to the shared instance for the button
        // check.
        this.paytypeValue = paytypeValue;

        NordaRex_AcceptPaymentTypesUtil intersectTokenPaytypes = NordaRex_AcceptPaymentTypesUtil.getInstance();
        intersectTokenPaytypes.setPaytypes(paytypeValue);
    }

    @Override
    public void setAcceptedCardslist(NordaRex_AcceptedCards acceptedCardslist) {
        // Keeps the list for the picker check and passes its brand ids to the shared instance for
        // the button check.
        this.acceptedCardslist = acceptedCardslist;

        NordaRex_AcceptPaymentTypesUtil intersectTokenPaytypes = NordaRex_AcceptPaymentTypesUtil.getInstance();
        intersectTokenPaytypes.setBrandId(acceptedCardslist.getAcceptedCards());
    }

    public void showCCAlert(String message) {
        // The dialog cannot be dismissed by tapping outside it; the user must cancel or retry.
        // Retry reopens the picker with a new requestCallback, so it repeats until a valid card is
        // picked or the user cancels.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.cannot_select_card)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.button_bloquedPassword_dialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        NordaRexPayment.pickCreditCard(getContext(), true, false, requestCallback());
                    }
                })
                .show();
    }

    @Override
    public void setActiveCard(NordaRex_CreditCard cc) {
        activeCard = cc;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Refreshes user data and reapplies fonts each time the view is attached.
        updateUserData();
        NordaRex_SystemUtils.overrideFonts(getContext(), this);
    }

    @Override
    public void updateUserData() {
        super.updateUserData();
    }

    @Override
    public void setButtonText(String text) {
        buttonText.setText(text);
    }
}
