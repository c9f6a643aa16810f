/*
 * Describes a card due date page whose fragment is created from the page key. Its review row reads
 * the value stored under "UserCreditCardDate". Completion depends only on a flag that callers set
 * through setComplete.
 */
package nordarex.com.pay_lib.accountWizard.model.pages;

import android.support.v4.app.Fragment;

import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_ListData;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_Page;
import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetCreditCardDueDateFragment;

import java.util.ArrayList;

public class NordaRex_GetCreditCardDueDate extends NordaRex_Page {
    /**
     * Key under which the entered date is read for the review row.
     */
    public static final String EDIT_DATA = "UserCreditCardDate";

    public boolean isComplete() {
        return  complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * Starts false, and no code here derives it from the stored date.
     */
    private boolean complete;

    public NordaRex_GetCreditCardDueDate(NordaRex_ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return NordaRex_GetCreditCardDueDateFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<NordaRex_ListData> dest) {
        // Fixed "Value Field" label in the four-argument form with -1. The value is null if
        // nothing was stored.
        dest.add(new NordaRex_ListData("Value Field", mData.getString(EDIT_DATA), getKey(), -1));
    }

    @Override
    public boolean isCompleted() {
        // Reports the same flag as isComplete.
        return complete;
    }
}
