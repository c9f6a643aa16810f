package nordarex.com.pay_lib.accountWizard.model.base;

import android.support.v4.app.Fragment;

import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetPhoneFragment;

/**
 * Sign-up phone page. Its fragment checks the number with the server and picks the branch: "new"
 * for a new number, or one of the login branches for a number that already has an account.
 */
public class NordaRex_BranchPagePhone extends NordaRex_BranchPage {
    private boolean complete;

    public NordaRex_BranchPagePhone(NordaRex_ModelCallbacks callbacks, String title, String ask, String hint) {
        super(callbacks, title, ask, hint);
    }

    @Override
    public NordaRex_BranchPagePhone addBranch(String choice, NordaRex_Page... childPages) {
        super.addBranch(choice, childPages);
        return this;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * Set by the fragment from the length of the number typed.
     */
    @Override
    public boolean isCompleted() {
        return complete;
    }

    @Override
    public Fragment createFragment() {
        return NordaRex_GetPhoneFragment.create(getKey());
    }
}
