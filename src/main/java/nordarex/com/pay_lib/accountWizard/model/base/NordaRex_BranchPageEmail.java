package nordarex.com.pay_lib.accountWizard.model.base;

import android.support.v4.app.Fragment;

import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetEmailFragment;

/**
 * Sign-up e-mail page. Its fragment picks "new" for an e-mail without an account, or one of the
 * login branches for an e-mail that already has one.
 */
public class NordaRex_BranchPageEmail extends NordaRex_BranchPage {

    public NordaRex_BranchPageEmail(NordaRex_ModelCallbacks callbacks, String title, String ask, String hint) {
        super(callbacks, title, ask, hint);
    }

    @Override
    public NordaRex_BranchPageEmail addBranch(String choice, NordaRex_Page... childPages) {
        super.addBranch(choice, childPages);
        return this;
    }

    @Override
    public Fragment createFragment() {
        return NordaRex_GetEmailFragment.create(getKey());
    }
}
