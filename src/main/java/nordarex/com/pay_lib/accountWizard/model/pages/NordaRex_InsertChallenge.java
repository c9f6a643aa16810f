/*
 * Models the step where the user enters a challenge value. The login flag is fixed in the
 * constructor and passed to the fragment together with the page key; this class has no setter for
 * it. One review row is read from mData under FRAG_DATA_KEY, and completion follows only the flag
 * set through setComplete.
 */
package nordarex.com.pay_lib.accountWizard.model.pages;

import android.support.v4.app.Fragment;

import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_ListData;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_Page;
import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetChallengeFragment;

import java.util.ArrayList;

public class NordaRex_InsertChallenge extends NordaRex_Page {

    private boolean complete;
    private String ask;
    private String tip;
    private String hint;
    private boolean isLogin;

    public static final String FRAG_DATA_KEY = "UserChallenge";

    public NordaRex_InsertChallenge(NordaRex_ModelCallbacks callbacks, String title, String ask, String hint, String tip, boolean isLogin) {
        super(callbacks, title);
        this.ask = ask;
        this.tip = tip;
        this.hint = hint;
        this.isLogin = isLogin;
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
        return NordaRex_GetChallengeFragment.create(getKey(), isLogin);
    }

    @Override
    public void getReviewItems(ArrayList<NordaRex_ListData> dest) {
        dest.add(new NordaRex_ListData(FRAG_DATA_KEY, mData.getString(FRAG_DATA_KEY), getKey()));
    }

    @Override
    public boolean isCompleted() {
        return complete;
    }

}
