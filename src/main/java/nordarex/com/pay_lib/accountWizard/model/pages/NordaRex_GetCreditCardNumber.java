/*
 * Describes a card number page that keeps its own copy of the title and a hint for its fragment,
 * which is created from the page key. The review row reads the value stored under
 * "UserCreditCardNumber". Completion is a flag that starts false and changes only through
 * setComplete.
 */
package nordarex.com.pay_lib.accountWizard.model.pages;

import android.support.v4.app.Fragment;

import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_ListData;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_Page;
import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetCreditCardNumberFragment;

import java.util.ArrayList;

public class NordaRex_GetCreditCardNumber extends NordaRex_Page {
    public static final String EDIT_DATA = "UserCreditCardNumber";

    /**
     * Shadows the parent's title. It is filled from the same constructor argument, so both start
     * equal.
     */
    private String title;
    private String hint;
    private boolean isComplete;

    public NordaRex_GetCreditCardNumber(NordaRex_ModelCallbacks callbacks, String title, String hint) {
        super(callbacks, title);
        this.title = title;
        this.hint = hint;
        this.isComplete = false;
    }

    public String getHint() {
        return hint;
    }

    /**
     * Returns the local copy rather than the parent's value.
     */
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Fragment createFragment() {
        return NordaRex_GetCreditCardNumberFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<NordaRex_ListData> dest) {
        // Fixed "Value Field" label in the four-argument form with -1.
        dest.add(new NordaRex_ListData("Value Field", mData.getString(EDIT_DATA), getKey(), -1));
    }

    /**
     * Unlike the sibling pages, this class has no isComplete getter, so isCompleted is the only
     * reader.
     */
    public void setComplete(boolean complete) {
        this.isComplete = complete;
    }

    @Override
    public boolean isCompleted() {
        return isComplete;
    }
}
