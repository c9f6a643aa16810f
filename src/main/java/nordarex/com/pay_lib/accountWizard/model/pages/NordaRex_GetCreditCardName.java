/*
 * Describes a cardholder name page that carries ask and hint texts for its fragment, which is
 * created from the page key. The review row reads the value stored under "GetCreditCardName".
 * Completion is a flag callers set, independent of whether a name was stored.
 */
package nordarex.com.pay_lib.accountWizard.model.pages;

import android.support.v4.app.Fragment;

import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_ListData;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_Page;
import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetCreditCardNameFragment;

import java.util.ArrayList;

public class NordaRex_GetCreditCardName extends NordaRex_Page {
    /**
     * This key string differs in style from the other card keys, so the fragment must write under
     * exactly this constant for the review row to find it.
     */
    public static final String EDIT_DATA = "GetCreditCardName";

    private String ask;
    private String hint;
    private boolean complete;

    public boolean isComplete() {
        return  complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * Both texts are stored as given, and null is allowed.
     */
    public NordaRex_GetCreditCardName(NordaRex_ModelCallbacks callbacks, String title, String ask, String hint) {
        super(callbacks, title);
        this.ask = ask;
        this.hint = hint;
    }

    public String getAsk() {
        return ask;
    }
    public String getHint() {
        return hint;
    }

    @Override
    public Fragment createFragment() {
        return NordaRex_GetCreditCardNameFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<NordaRex_ListData> dest) {
        // Fixed "Value Field" label in the four-argument form with -1.
        dest.add(new NordaRex_ListData("Value Field", mData.getString(EDIT_DATA), getKey(), -1));
    }

    @Override
    public boolean isCompleted() {
        // Returns the flag set by setComplete, false by default.
        return complete;
    }
}
