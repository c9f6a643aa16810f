/*
 * Pages use these hooks to report changed data or a changed page tree.
 */
package nordarex.com.pay_lib.accountWizard.model.interfaces;

import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_Page;

public interface NordaRex_ModelCallbacks {
    void onPageDataChanged(NordaRex_Page page);
    void onPageTreeChanged();
}
