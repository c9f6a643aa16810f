package nordarex.com.pay_lib.accountWizard.model.base;

import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;

/**
 * Name page with branches. It is shown by the generic branch fragment, which lists the question
 * and its tip.
 */
public class NordaRex_BranchPageName extends NordaRex_BranchPage {

    public NordaRex_BranchPageName(NordaRex_ModelCallbacks callbacks, String title, String ask, String hint) {
        super(callbacks, title, ask, hint);
    }

    @Override
    public NordaRex_BranchPageName addBranch(String choice, NordaRex_Page... childPages) {
        super.addBranch(choice, childPages);
        return this;
    }
}
