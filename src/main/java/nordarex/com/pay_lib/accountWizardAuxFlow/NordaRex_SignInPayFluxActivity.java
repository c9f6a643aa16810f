/*
 * Routes a signed-in user to payment. It either pays at once when the caller asks for it, or first
 * shows a screen to add a first card or to confirm the default card. Every payment path ends in
 * payAndFinish, which finishes this activity and starts the GPS check activity with the CVV extra;
 * the CVV is null except on the direct path. A picked card goes through setDefaultCreditCard,
 * whose success callback pays. The add-card wizard reports back through onActivityResult, which
 * pays on RESULT_OK and finishes on any other result.
 */
package nordarex.com.pay_lib.accountWizardAuxFlow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_AcceptedCards;
import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_CreditCardPersistence;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_PickCardCallback;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_CheckGPSContinueActivity;
import nordarex.com.pay_lib.utils.NordaRex_Analytics;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action0;
import rx.functions.Action1;

public class NordaRex_SignInPayFluxActivity extends AppCompatActivity implements NordaRex_PayWithThisFragment.OnPayWithDefault, NordaRex_AddCCRationaleFragment.OnRationalListener {
    /**
     * Request code for the add-card wizard; onActivityResult pays only when a result arrives with
     * this code and RESULT_OK.
     */
    private static final int RESULT_ADDCC_AND_PAY = 10;
    public static final String EXTRA_JUST_PAY = "just_pay_without_pay_with_this_screen";
    public static final String EXTRA_CARD_CVV = "extra_card_cvv";
    public static final String EXTRA_CARDLIST = "cardList_to_check_payment";
    /**
     * Only the presence of this extra is checked here; together with EXTRA_CARDLIST it turns on
     * the brand mapping in payAndFinish.
     */
    public static final String EXTRA_PAYTYPES = "accepted_paytypes_to_check_payment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_libmain);

        boolean justPay = getIntent().getBooleanExtra(EXTRA_JUST_PAY, false);
        String cvv = getIntent().getStringExtra(EXTRA_CARD_CVV);
        // Direct pay skips both fragments; the CVV is null when the caller did not send it.
        if (justPay)
            payAndFinish(cvv);

        else {
            // With no stored card the user is asked to add one first; otherwise the pay-with-this
            // screen offers the default card. Neither replace is added to the back stack.
            if (NordaRex_CreditCardPersistence.getInstance().getCreditCardList().isEmpty()) {
                getSupportFragmentManager().beginTransaction().replace(R.id.libmain_rl, new NordaRex_AddCCRationaleFragment()).commit();
            } else {
                getSupportFragmentManager().beginTransaction().replace(R.id.libmain_rl, new NordaRex_PayWithThisFragment()).commit();
            }
        }

        findViewById(R.id.button_libmain_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty back stack means the first screen is showing, so going back closes the
                // activity instead of popping.
                if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
                    finish();
                } else {
                    getSupportFragmentManager().popBackStack();
                }
            }
        });
    }

    private void payAndFinish(String cvv) {
        // finish only marks the activity to close; the code below still runs and starts the next
        // activity.
        finish();

        Intent i = getIntent();
        if(i.hasExtra(EXTRA_CARDLIST) && i.hasExtra(EXTRA_PAYTYPES)){
            ArrayList<Integer> list = i.getIntegerArrayListExtra(EXTRA_CARDLIST);

            // Each integer from 1 to 9 in the card list marks one brand as accepted on the
            // builder, e.g. a list [1, 5] calls acceptsVisa and acceptsAmericanExpress; other
            // values are ignored.
            NordaRex_AcceptedCards.NordaRex_AcceptedCardsBuilder acb = NordaRex_AcceptedCards.setup();

            if (list.contains(1))
                acb.acceptsVisa();

            if (list.contains(2))
                acb.acceptsMasterCard();

            if (list.contains(3))
                acb.acceptsDiners();

            if (list.contains(4))
                acb.acceptsElo();

            if (list.contains(5))
                acb.acceptsAmericanExpress();

            if (list.contains(6))
                acb.acceptsDiscover();

            if (list.contains(7))
                acb.acceptsAura();

            if (list.contains(8))
                acb.acceptsJCB();

            if (list.contains(9))
                acb.acceptsHyperCard();


            checkGPSContinue(cvv);
        }else{
            checkGPSContinue(cvv);
        }
    }

    /**
     * Passes the CVV on to the GPS check activity under the same extra key.
     */
    public void checkGPSContinue(String cvv){
        Intent i = new Intent(this, NordaRex_CheckGPSContinueActivity.class);
        i.putExtra(EXTRA_CARD_CVV, cvv);
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_ADDCC_AND_PAY && resultCode == RESULT_OK) {
            payAndFinish(null);
        }

        // Any result other than RESULT_OK, from any request, closes this activity; an OK result
        // with another request code does nothing.
        if (resultCode != RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onShouldPayWithDefault(boolean b) {
        // true pays with the current default card; false opens the card picker and pays only after
        // the picked card has become the default.
        if (b) {
            payAndFinish(null);
        } else {
            NordaRexPayment.pickCreditCard(this, true, false, new NordaRex_PickCardCallback() {
                @Override
                public void callBack(String creditCardId) {
                    List<NordaRex_CreditCard> list = NordaRex_UserPersistence.getInstance().getActiveUser().getCcList();
                    // The picked id is matched against the active user's cards; if none matches,
                    // nothing further happens.
                    for (NordaRex_CreditCard cc : list) {
                        if (cc.getCreditCardId().equals(creditCardId)) {
                            setDefaultCreditCard(cc);
                        }
                    }
                }
            });
        }
    }

    private void setDefaultCreditCard(final NordaRex_CreditCard cc) {
        // The overlay is stopped only on error; on success the activity finishes while it is still
        // shown.
        final NordaRex_LoadingAnimation loadingAnimation = new NordaRex_LoadingAnimation(this, (ViewGroup) getWindow().getDecorView());
        loadingAnimation.start();
        NordaRex_Lib4all.getInstance().setDefaultCreditCard(cc, new Action0() {
            @Override
            public void call() {
                payAndFinish(null);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                loadingAnimation.stop();
                NordaRex_SystemUtils.showThrowableMessage(throwable, NordaRex_SignInPayFluxActivity.this);
            }
        });
    }

    @Override
    public void onRationaleButtonClicked() {
        NordaRex_Analytics analytics = new NordaRex_Analytics(this);
        analytics.sendEvent("account",
                "add card",
                "add first card");

        Intent intent = new Intent(this, NordaRex_WizardAccount.class);
        // The wizard is started for a result so that a successful card add resumes payment in
        // onActivityResult.
        intent.putExtra("type", 1);
        startActivityForResult(intent, RESULT_ADDCC_AND_PAY);
    }
}
