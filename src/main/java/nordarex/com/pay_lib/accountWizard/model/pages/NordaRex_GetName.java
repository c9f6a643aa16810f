/*
 * Models the wizard step that collects a user name: it holds the prompt texts (ask, hint, tip)
 * given by the caller, builds its fragment from the page key and adds one review row read from
 * mData under FRAG_DATA_KEY. Completion does not look at the stored name; it is whatever was last
 * passed to setComplete, starting false. setIsLogin returns the page, so it can be chained after
 * construction.
 */
package nordarex.com.pay_lib.accountWizard.model.pages;

import android.support.v4.app.Fragment;

import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_ListData;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_Page;
import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetNameFragment;

import java.util.ArrayList;

public class NordaRex_GetName extends NordaRex_Page {

    private boolean complete;
    private String ask;
    private String tip;
    private String hint;
    private boolean isLogin;

    /**
     * Key under which the entered name is read from mData for the review row.
     */
    public static final String FRAG_DATA_KEY = "UserName";

    public NordaRex_GetName(NordaRex_ModelCallbacks callbacks, String title, String ask, String hint, String tip) {
        super(callbacks, title);
        this.ask = ask;
        this.tip = tip;
        this.hint = hint;
        isLogin = false;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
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
        return NordaRex_GetNameFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<NordaRex_ListData> dest) {
        dest.add(new NordaRex_ListData(FRAG_DATA_KEY, mData.getString(FRAG_DATA_KEY), getKey()));
    }

    public NordaRex_GetName setIsLogin(boolean login){
        isLogin = login;
        return this;
    }

    public boolean isLogin(){
        return isLogin;
    }

    @Override
    public boolean isCompleted() {
        return complete;
    }
}
