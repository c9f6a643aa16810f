package nordarex.com.pay_lib.accountWizard.model.base;

import android.support.v4.app.Fragment;

import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetCreditCardFragment;

/**
 * Root of the card flow. Its fragment picks the card branch ("newCard") and moves on to the card
 * steps.
 */
public class NordaRex_BranchPageCreditCard extends NordaRex_BranchPage {

    public NordaRex_BranchPageCreditCard(NordaRex_ModelCallbacks callbacks, String title) {
        super(callbacks, title, null, null);
    }

    @Override
    public NordaRex_BranchPageCreditCard addBranch(String choice, NordaRex_Page... childPages) {
        super.addBranch(choice, childPages);
        return this;
    }

    @Override
    public Fragment createFragment() {
        return NordaRex_GetCreditCardFragment.create(getKey());
    }
}
