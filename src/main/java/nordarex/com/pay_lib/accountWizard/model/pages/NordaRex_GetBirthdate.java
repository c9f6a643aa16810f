/*
 * Describes a birthdate entry page. Its fragment is created from the page key alone. It holds
 * optional prompt texts and a login flag for that fragment to read. The review row reads the value
 * stored under "UserBirth". Completion comes only from a flag set through setComplete, not from
 * checking the stored value.
 */
package nordarex.com.pay_lib.accountWizard.model.pages;

import android.support.v4.app.Fragment;

import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_ListData;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_Page;
import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetBirthdateFragment;

import java.util.ArrayList;

public class NordaRex_GetBirthdate extends NordaRex_Page {
    public static final String FRAG_DATA_KEY = "UserBirth";

    private String ask;
    private String hint;
    /**
     * Defaults to false in both constructors. It changes only through the chainable setIsLogin.
     */
    private boolean isLogin;
    private boolean complete;

    public boolean isComplete() {
        return  complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * This constructor leaves ask and hint null.
     */
    public NordaRex_GetBirthdate(NordaRex_ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    public String getAsk() {
        return ask;
    }
    public String getHint() {
        return hint;
    }

        public NordaRex_GetBirthdate(NordaRex_ModelCallbacks callbacks, String title, String ask, String hint) {
        super(callbacks, title);
        this.ask = ask;
        this.hint = hint;
        this.isLogin = false;
    }

    @Override
    public Fragment createFragment() {
        return NordaRex_GetBirthdateFragment.create(getKey());
    }

    public NordaRex_GetBirthdate setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
        return this;
    }
    public boolean isLogin() {
        return isLogin;
    }

    @Override
    public void getReviewItems(ArrayList<NordaRex_ListData> dest) {
        // The label is the same literal as the data key. The value may be null if nothing was
        // stored.
        dest.add(new NordaRex_ListData("UserBirth", mData.getString(FRAG_DATA_KEY), getKey()));
    }

    /**
     * Returns the same flag as isComplete, so callers must call setComplete for the page to count
     * as done.
     */
    @Override
    public boolean isCompleted() {
        return complete;
    }
}
