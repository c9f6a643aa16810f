package nordarex.com.pay_lib.accountWizard.model.base;

import android.support.v4.app.Fragment;

import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetPreSingInFragment;

/**
 * First sign-in page: takes the phone or e-mail and, after the login has started, picks the
 * password, challenge or blocked-password branch.
 */
public class NordaRex_BranchPagePreSignIn extends NordaRex_BranchPage {

    public NordaRex_BranchPagePreSignIn(NordaRex_ModelCallbacks callbacks, String title, String ask, String hint) {
        super(callbacks, title, ask, hint);
    }

    @Override
    public NordaRex_BranchPagePreSignIn addBranch(String choice, NordaRex_Page... childPages) {
        super.addBranch(choice, childPages);
        return this;
    }

    @Override
    public Fragment createFragment() {
        return NordaRex_GetPreSingInFragment.create(getKey());
    }
}
