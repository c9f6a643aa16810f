/*
 * Models the terms-of-use step: it stores the question text, builds its fragment from the page key
 * and adds one review row read from mData under FRAG_DATA_KEY. isComplete and isCompleted return
 * the same flag, which starts false, so the step counts as done only after setComplete(true).
 */
package nordarex.com.pay_lib.accountWizard.model.pages;

import android.support.v4.app.Fragment;

import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_ListData;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_Page;
import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetUseTermsFragment;

import java.util.ArrayList;

public class NordaRex_GetUseTerms extends NordaRex_Page {

    private boolean complete;
    private String ask;

    public static final String FRAG_DATA_KEY = "TermsOfUse";

    public NordaRex_GetUseTerms(NordaRex_ModelCallbacks callbacks, String title, String ask) {
        super(callbacks, title);
        this.ask = ask;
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

    @Override
    public Fragment createFragment() {
        return NordaRex_GetUseTermsFragment.create(getKey());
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
