/*
 * Lets page fragments look up their wizard page by key.
 */
package nordarex.com.pay_lib.accountWizard.ui;

import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_Page;

public interface NordaRex_PageFragmentCallbacks {
    NordaRex_Page onGetPage(String key);
}
