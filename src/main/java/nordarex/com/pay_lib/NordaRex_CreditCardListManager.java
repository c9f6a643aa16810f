/*
 * Hosts the card list screen: onCreate picks one of three contents from the saved card list and
 * the Intent extras, either starting the add-card wizard, showing a rationale fragment, or placing
 * a card list fragment. The caller's extras set the list fragment's filters, selection mode and
 * callback. The wizard's result comes back in onActivityResult, where success shows a fresh list
 * and cancel closes the screen.
 */
package nordarex.com.pay_lib;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizardAuxFlow.NordaRex_AddCCRationaleFragment;

/**
 * The purpose of this activity is to show the list of credit cards.
 */

public class NordaRex_CreditCardListManager extends AppCompatActivity implements NordaRex_AddCCRationaleFragment.OnRationalListener {


    /**
     * Used as the request code for the wizard started in showAddCard and matched in
     * onActivityResult.
     */
    public static final int RESULT_ADDCARD = 3;
    public static final String SET_DEFAULT_EXTRA = "default_extra";
    public static final String PICK_CARD_EXTRA = "pickCard_extra";
    public static final int RESULT_ADDCARD_WHEN_DELETE = 4;

    //fragment specific
    public static final String SHOW_DEFAULT_CARD = "show_default_card";
    public static final String EXTRA_SHOW_ONLY_CREDIT = "show_only_credit_card_type";
    public static final String EXTRA_NOT_SHOW_PAT = "extra_not_show_pat";
    public static final String EXTRA_NOT_SHOW_CREDITCARD = "extra_not_show_creditcard";
    public static final String EXTRA_SHOW_PROVIDED = "must_show_provided_cards_from_third_party";

    private FragmentManager fragmentManager;
    private ActionBar actionBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_credit_card_list_manager);
        NordaRex_Lib4all.getInstance().initLocationManager(this);
        fragmentManager = getSupportFragmentManager();

        actionBar = getSupportActionBar();

        // The content choice below sits inside this check, so it runs only when the theme provides
        // an action bar; showCardLists and onActivityResult also set its title.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);


            Drawable dr = getResources().getDrawable(R.drawable.nordarex_button_screenmanager_home);
            // SRC_ATOP tints the home icon's opaque pixels white while keeping its shape.
            dr.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(dr);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.nordarex_shape_gradiente));

            actionBar.setDisplayShowCustomEnabled(true);
            // PICK_CARD_EXTRA defaults to true here, so with no saved cards the wizard opens first
            // unless the caller passes false; its result then shows the list (onActivityResult).
            if (NordaRex_UserManager.getInstance().getUserCardList().isEmpty() && getIntent().getBooleanExtra(PICK_CARD_EXTRA, true)) {
                showAddCard(!NordaRex_Lib4all.getInstance().isOnlyLogin());
            } else if (NordaRex_UserManager.getInstance().getUserCardList().isEmpty() && !notShowCertainCreditcard()) {
                showAddCardRationale();
            } else {
                showCardLists();
            }
        }

    }

    public void showCardLists() {
        //the fragment is recreated instead of reused
        actionBar.setTitle("Meus cartões");
        //usamos o fragment como conteúdo da tela
        NordaRex_CreditCardListFragment list;
        // The variants are exclusive and EXTRA_NOT_SHOW_PAT wins: if it and
        // EXTRA_NOT_SHOW_CREDITCARD are both present, only the four-argument factory runs and the
        // string is ignored. Defaults are show-provided true, only-credit false and show-default
        // true.
        if(notShowPat()) {
            list = NordaRex_CreditCardListFragment.newInstance(
                    getIntent().getBooleanExtra(EXTRA_SHOW_PROVIDED, true),
                    getIntent().getBooleanExtra(EXTRA_SHOW_ONLY_CREDIT, false),
                    getIntent().getBooleanExtra(SHOW_DEFAULT_CARD, true),
                    true
            );
        }
        else if (notShowCertainCreditcard()) {
                list = NordaRex_CreditCardListFragment.newInstance(
                        getIntent().getStringExtra(EXTRA_NOT_SHOW_CREDITCARD));
        }else {
                list = NordaRex_CreditCardListFragment.newInstance(
                        getIntent().getBooleanExtra(EXTRA_SHOW_PROVIDED, true),
                        getIntent().getBooleanExtra(EXTRA_SHOW_ONLY_CREDIT, false),
                        getIntent().getBooleanExtra(SHOW_DEFAULT_CARD, true)
                );
        }
        // Selection mode defaults to off; a missing addedCard extra means the last card is
        // animated.
        list.setSelectCard(getIntent().getBooleanExtra(SET_DEFAULT_EXTRA, false));
        list.setAnimateLast(getIntent().getBooleanExtra("addedCard", true));
        // The callback is attached only when picking; this default is true, as in
        // onActivityResult.
        if (getIntent().getBooleanExtra(PICK_CARD_EXTRA, true)) {
            list.setCallback(NordaRex_Lib4all.getInstance().getCallback());
        }
        // replace swaps out any fragment already in the container, so calling this again does not
        // stack lists.
        fragmentManager.beginTransaction().replace(R.id.framelayout_listcardactivity_lists, list).commit();
    }

    /**
     * Both this and notShowCertainCreditcard test only whether a String extra exists, so any text,
     * even "false", switches the option on.
     */
    private Boolean notShowPat(){
        if (this.getIntent().getStringExtra(EXTRA_NOT_SHOW_PAT) != null){
            return true;
        }
        return false;
    }

    private Boolean notShowCertainCreditcard() {
        if (this.getIntent().getStringExtra(EXTRA_NOT_SHOW_CREDITCARD) != null) {
            return true;
        }

        return false;
    }

    public void showAddCardRationale() {
        // add places the fragment without a back-stack entry, so the home button finishes the
        // activity rather than popping it.
        fragmentManager.beginTransaction().add(R.id.framelayout_listcardactivity_lists, new NordaRex_AddCCRationaleFragment()).commit();
    }

    public void showAddCard(boolean shouldShowLogin) {
        // type 1 and the login flag go to the wizard with extra_call_callback false, and its
        // result returns to onActivityResult under RESULT_ADDCARD.
        Intent intent = new Intent(this, NordaRex_WizardAccount.class);
        intent.putExtra("type", 1);
        intent.putExtra("extra_login_with_payment", shouldShowLogin);
        intent.putExtra("extra_call_callback", false);
        startActivityForResult(intent, RESULT_ADDCARD);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Pops a back-stack entry if one exists, else finishes; super still runs and its
            // result is returned.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            } else {
                finish();
            }

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_ADDCARD) {
            if (resultCode == RESULT_OK) {
                //show the refreshed card list
                actionBar.setTitle("Meus cartões");
                // Built with the no-arg constructor, so the filter extras that showCardLists
                // passes to newInstance are not applied here, and add places it over whatever the
                // container holds.
                NordaRex_CreditCardListFragment list = new NordaRex_CreditCardListFragment();
                list.setSelectCard(getIntent().getBooleanExtra(SET_DEFAULT_EXTRA, false));
                list.setAnimateLast(true);
                if (getIntent().getBooleanExtra(PICK_CARD_EXTRA, true)) {
                    list.setCallback(NordaRex_Lib4all.getInstance().getCallback());
                }
                fragmentManager.beginTransaction().add(R.id.framelayout_listcardactivity_lists, list).commit();
            } else if (resultCode == RESULT_CANCELED) {
                // Cancelling the wizard closes this screen too; other result codes change nothing.
                finish();
            }
        }
    }

    @Override
    public void onRationaleButtonClicked() {
        getSupportFragmentManager().popBackStack();
        // finish only schedules closing after this callback, so the wizard is still started on the
        // next line.
        finish();
        showAddCard(!NordaRex_Lib4all.getInstance().isOnlyLogin());
    }
}
