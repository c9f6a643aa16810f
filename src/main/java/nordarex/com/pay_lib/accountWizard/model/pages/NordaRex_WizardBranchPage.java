/*
 * Models a step where the user picks one of several choices. Choices are held in mChoices and read
 * by index through getOptionAt and getOptionCount, while the picked value lives in mData under the
 * "_" key, which drives both the review row and completion. setChoices and setValue return the
 * page for chaining.
 */
package nordarex.com.pay_lib.accountWizard.model.pages;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_ListData;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_Page;
import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_BranchWizardFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class NordaRex_WizardBranchPage extends NordaRex_Page {
    protected ArrayList<String> mChoices = new ArrayList<String>();

    public NordaRex_WizardBranchPage(NordaRex_ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return NordaRex_BranchWizardFragment.create(getKey());
    }

    public String getOptionAt(int position) {
        return mChoices.get(position);
    }

    public int getOptionCount() {
        return mChoices.size();
    }

    @Override
    public void getReviewItems(ArrayList<NordaRex_ListData> dest) {
        dest.add(new NordaRex_ListData(getTitle(), mData.getString("_"), getKey()));
    }

    @Override
    public boolean isCompleted() {
        // Done once a non-empty value is stored under "_"; null or "" keeps the step open.
        return !TextUtils.isEmpty(mData.getString("_"));
    }

    public NordaRex_WizardBranchPage setChoices(String... choices) {
        // Choices are appended, so a second call keeps the earlier ones.
        mChoices.addAll(Arrays.asList(choices));
        return this;
    }

    public NordaRex_WizardBranchPage setValue(String value) {
        mData.putString("_", value);
        return this;
    }
}
