/*
 * Hosts the add-money flow in a single activity. onCreate reads a fee and a due-days count from
 * the intent, stacks the main cash-in fragment and sets up the toolbar. The show methods slide
 * each later step onto the back stack under the shared name "CashIn", so
 * removeFragmentsInBackStack can drop that chain in one pop and leave the main fragment. Back
 * handling treats the success screen specially by clearing the chain and moving the main
 * fragment's pager to its second page. startLoader and stopLoader show and hide a full-window
 * overlay, and stopLoader needs a prior startLoader.
 */
package nordarex.com.pay_lib.prepaidAccount;

import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_CashInBankSlipGeneratedSuccessfully;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_CashInConfirmBankSlipFragment;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_CashInMainFragment;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_PrepaidCpfFragment;
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_Statement_PaymentCashIn;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

public class NordaRex_CashInActivity extends AppCompatActivity {
    private NordaRex_LoadingAnimation loader;
    /**
     * Intent extra keys; a missing extra leaves the matching field at -1.
     */
    public static String EXTRA_PAYMENT_SLIP_PAYMENT_CASH_IN_FEE = "extra_payment_slip_payment_cash_in_fee";
    public static String EXTRA_PAYMENT_SLIP_PAYMENT_CASH_IN_DUE_DAYS = "extra_payment_slip_payment_cash_in_due_days";
    /**
     * Public flag that this class sets to false in onCreate and to true when back leaves the
     * success screen.
     */
    public boolean needsReloadPaymentSlips;
    private int paymentSlipPaymentCashInDueDays;
    /**
     * Both default to -1 when the intent lacks the extra; the fee is passed on to the confirm
     * step.
     */
    private int paymentSlipPaymentCashInFee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_four_all_cash_in);
        this.paymentSlipPaymentCashInFee = this.getIntent().getIntExtra(EXTRA_PAYMENT_SLIP_PAYMENT_CASH_IN_FEE, -1);
        this.paymentSlipPaymentCashInDueDays = this.getIntent().getIntExtra(EXTRA_PAYMENT_SLIP_PAYMENT_CASH_IN_DUE_DAYS, -1);
        this.needsReloadPaymentSlips = false;
        // Added with the back-stack name "CashInMain", so the stack already holds one entry; this
        // is why onBackPressed pops only when the count exceeds one.
        this.addFragmentOnTop(NordaRex_CashInMainFragment.newInstance(), "CashInMain");
        this.setupCollapsingToolbar();
        this.setupToolbar();
        NordaRex_SystemUtils.overrideFonts(this, this.getWindow().getDecorView());
    }

    public void startLoader() {
        // A new overlay is built on each call and only the latest is kept, so each start must be
        // paired with a stop.
        this.loader = new NordaRex_LoadingAnimation(this, (ViewGroup) this.getWindow().getDecorView());
        this.loader.start();
    }

    public int getPaymentSlipPaymentCashInDueDays() {
        return this.paymentSlipPaymentCashInDueDays;
    }

    public void setPaymentSlipPaymentCashInDueDays(int paymentSlipPaymentCashInDueDays) {
        this.paymentSlipPaymentCashInDueDays = paymentSlipPaymentCashInDueDays;
    }

    public int getPaymentSlipPaymentCashInFee() {
        return this.paymentSlipPaymentCashInFee;
    }

    public void setPaymentSlipPaymentCashInFee(int paymentSlipPaymentCashInFee) {
        this.paymentSlipPaymentCashInFee = paymentSlipPaymentCashInFee;
    }

    public void stopLoader() {
        this.loader.stop();
    }

    @Override
    public void onBackPressed() {
        // Looks at the last fragment in the manager's list: when it is the success screen, the
        // CashIn chain is popped, the reload flag is set and the main fragment's pager moves to
        // page index 1, instead of the usual back step.
        if (this.getSupportFragmentManager().getFragments().get(this.getSupportFragmentManager().getFragments().size() - 1) instanceof NordaRex_CashInBankSlipGeneratedSuccessfully) {
            this.removeFragmentsInBackStack();
            this.needsReloadPaymentSlips = true;
            NordaRex_CashInMainFragment cashInMainFragment = (NordaRex_CashInMainFragment) this.getSupportFragmentManager().findFragmentByTag("CashInMain");
            cashInMainFragment.viewPager.setCurrentItem(1);
            return;
        }

        // The main fragment is itself a back-stack entry, so a count of 1 means only it remains
        // and the activity finishes rather than leaving an empty container.
        if (this.getSupportFragmentManager().getBackStackEntryCount() > 1) {
            this.getSupportFragmentManager().popBackStack();
        } else {
            this.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is routed through the same back logic, and the superclass result is still returned.
        if (item.getItemId() == android.R.id.home) this.onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    private void setupCollapsingToolbar() {
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // Turns off the collapsing layout's own title so the action bar title set in setupToolbar
        // is the one shown.
        collapsingToolbar.setTitleEnabled(false);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setTitle("Adicionar dinheiro");
        this.getSupportActionBar().setElevation(0);
        this.getSupportActionBar().show();
    }

    /**
     * Adds, not replaces, the fragment in content_frame with its tag and back-stack name both set
     * to stack; the four animations cover enter, exit, pop-enter and pop-exit.
     */
    public void addFragmentWithSlide(Fragment fragmento, String stack) {
        this.getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(R.anim.nordarex_goleft_animation, R.anim.nordarex_goright_animation, R.anim.nordarex_goleft_animation, R.anim.nordarex_goright_animation)
            .add(R.id.content_frame, fragmento, stack)
            .addToBackStack(stack).commit();
    }

    private void addFragmentOnTop(Fragment fragmento, String stack) {
        this.getSupportFragmentManager().beginTransaction()
            .add(R.id.content_frame, fragmento, stack)
            .addToBackStack(stack).commit();
    }

    public void addFragmentDetail(Fragment detail){
        // Adds into a separate details container without a back-stack entry, so the back handling
        // above does not remove it.
        this.getSupportFragmentManager().beginTransaction().add(R.id.framelayoutDetails, detail).commit();
    }

    public void showCpfFragment(int mode) {
        NordaRex_PrepaidCpfFragment cpfFragment = NordaRex_PrepaidCpfFragment.newInstance(mode);
        this.addFragmentWithSlide(cpfFragment, "CashIn");
    }

    public void showConfirmBankSlipFragment(int mode) {
        // The fee read from the intent in onCreate is handed to the confirm step.
        NordaRex_CashInConfirmBankSlipFragment confirmBankSlipFragment = NordaRex_CashInConfirmBankSlipFragment.newInstance(mode, paymentSlipPaymentCashInFee);
        this.addFragmentWithSlide(confirmBankSlipFragment, "CashIn");
    }

    public void showBankSlipGenereatedSuccessfully(int mode, NordaRex_Statement_PaymentCashIn bankslip) {
        NordaRex_CashInBankSlipGeneratedSuccessfully successFragment = NordaRex_CashInBankSlipGeneratedSuccessfully.newInstance(mode, bankslip);
        this.addFragmentWithSlide(successFragment, "CashIn");
    }

    public void removeFragmentsInBackStack() {
        // The inclusive flag pops the named CashIn entries as well as anything above them, so the
        // steps pushed by the show methods go and the main fragment's entry remains.
        this.getSupportFragmentManager().popBackStack("CashIn", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void showGenerateBankSlipFragment() {
        // Switches the main fragment's pager to page index 0; the fragment is found by its tag, so
        // it must still be attached.
        NordaRex_CashInMainFragment cashInMainFragment = (NordaRex_CashInMainFragment) this.getSupportFragmentManager().findFragmentByTag("CashInMain");
        cashInMainFragment.viewPager.setCurrentItem(0);
    }
}
