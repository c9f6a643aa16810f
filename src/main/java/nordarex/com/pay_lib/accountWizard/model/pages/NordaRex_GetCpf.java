/*
 * Describes a CPF entry page with optional ask, hint and tip texts and a login flag that its
 * fragment can read. The fragment is created from the page key. The review row shows the value
 * stored under "UserCpf". Completion is a flag set by callers and is not derived from the stored
 * value.
 */
package nordarex.com.pay_lib.accountWizard.model.pages;

import android.support.v4.app.Fragment;

import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_ListData;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_Page;
import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetCpfFragment;

import java.util.ArrayList;

public class NordaRex_GetCpf extends NordaRex_Page {
    public static final String FRAG_DATA_KEY = "UserCpf";

    private String ask;
    private String tip;
    private String hint;
    private boolean isLogin;
    private boolean complete;

    public boolean isComplete() {
        return  complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public NordaRex_GetCpf(NordaRex_ModelCallbacks callbacks, String title) {
        super(callbacks, title);
        // Explicit nulls mark a page built without prompt texts, so the getters return null.
        this.ask = null;
        this.tip = null;
        this.hint = null;
        this.isLogin = false;
    }

    /**
     * The parameter order is ask, hint, tip, which is not the order of the fields, so keep the
     * arguments aligned at call sites.
     */
    public NordaRex_GetCpf(NordaRex_ModelCallbacks callbacks, String title, String ask, String hint, String tip) {
        super(callbacks, title);

        this.ask = ask;
        this.tip = tip;
        this.hint = hint;
        this.isLogin = false;
    }

    /**
     * Returns this so the flag can be set while the page is being built.
     */
    public NordaRex_GetCpf setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
        return this;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public String getAsk() {
        return ask;
    }
    public String getTip() {
        return tip;
    }
    public String getHint() {
        return hint;
    }

    @Override
    public Fragment createFragment() {
        return NordaRex_GetCpfFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<NordaRex_ListData> dest) {
        // The value may be null if the fragment has not stored one under FRAG_DATA_KEY.
        dest.add(new NordaRex_ListData("UserCpf", mData.getString(FRAG_DATA_KEY), getKey()));
    }

    @Override
    public boolean isCompleted() {
        // Both isComplete and isCompleted report this flag, which starts false.
        return complete;
    }
}
