/*
 * Describes a card type page whose fragment is created from the page key. Its review row reads the
 * value stored under "CreditCardType". Completion is a flag set from outside.
 */
package nordarex.com.pay_lib.accountWizard.model.pages;

import android.support.v4.app.Fragment;

import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_ListData;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_Page;
import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetCreditCardTypeFragment;

import java.util.ArrayList;

public class NordaRex_GetCreditCardType extends NordaRex_Page {
    /**
     * Key under which the chosen type is read for the review row.
     */
    public static final String FRAG_DATA_KEY = "CreditCardType";

    private boolean complete;

    public boolean isComplete() {
        return  complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public NordaRex_GetCreditCardType(NordaRex_ModelCallbacks callbacks, String title) {
        // Holds no prompt texts, so the fragment gets only the key.
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return NordaRex_GetCreditCardTypeFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<NordaRex_ListData> dest) {
        // Uses the three-argument form with a label equal to the data key, unlike the other card
        // pages.
        dest.add(new NordaRex_ListData("CreditCardType", mData.getString(FRAG_DATA_KEY), getKey()));
    }

    @Override
    public boolean isCompleted() {
        // Reports the flag from setComplete, which is false until set.
        return complete;
    }
}
