/*
 * Models an information step: it holds an info text and a button label for its fragment and always
 * reports itself completed, so it never holds the wizard back. Its review row is keyed by the page
 * key joined with FRAG_DATA_KEY and shows the value stored under FRAG_DATA_KEY.
 */
package nordarex.com.pay_lib.accountWizard.model.pages;

import android.support.v4.app.Fragment;

import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_ListData;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_Page;
import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_SignUpSuccessFragment;

import java.util.ArrayList;

public class NordaRex_SuccessSignUp extends NordaRex_Page {

    private String info;
    private String buttomText;
    public static final String FRAG_DATA_KEY = "agree";

    public NordaRex_SuccessSignUp(NordaRex_ModelCallbacks callbacks, String title, String info, String buttomText) {
        super(callbacks, title);
        this.info = info;
        this.buttomText = buttomText;
    }

    public String getInfo() {
        return info;
    }

    public String getButtomText() {
        return buttomText;
    }

    @Override
    public Fragment createFragment() {
        return NordaRex_SignUpSuccessFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<NordaRex_ListData> dest) {
        // For a page key of "done" the row key becomes "doneagree", tying the row to this page.
        dest.add(new NordaRex_ListData(getKey() + FRAG_DATA_KEY, mData.getString(FRAG_DATA_KEY), getKey()));
    }

    @Override
    public boolean isCompleted() {
        return true;
    }

}
