/*
 * Models a wizard page that offers named choices, each with its own list of child pages, and
 * builds its fragment from the page key. setValue stores the chosen name under the "_" data key.
 * flattenCurrentPageSequence reads that key and adds only the matching branch's pages. findByKey
 * searches every branch whatever the choice. Completion is a flag set from outside, not derived
 * from the stored choice.
 */
package nordarex.com.pay_lib.accountWizard.model.base;

import android.support.v4.app.Fragment;

import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_WizardBranchPage;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetSocialStartLoginFragment;

import java.util.ArrayList;
import java.util.List;

public class NordaRex_BranchSocialStartLogin extends NordaRex_WizardBranchPage {
    private boolean complete;
    /**
     * Branches are kept in the order added, and option positions and search order both follow that
     * order.
     */
    private List<Branch> mBranches = new ArrayList<>();

    private String ask;
    private String hint;

    public NordaRex_BranchSocialStartLogin(NordaRex_ModelCallbacks callbacks, String title, String ask, String hint) {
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

    public boolean isComplete() {
        return  complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }


    @Override
    public NordaRex_Page findByKey(String key) {
        // This page's own key is checked first, then each branch's children in insertion order.
        // The first hit wins, and null means no page matched anywhere.
        if (getKey().equals(key)) {
            return this;
        }

        for (Branch branch : mBranches) {
            NordaRex_Page page = branch.childPageList.findByKey(key);
            if (page != null) {
                return page;
            }
        }

        return null;
    }

    @Override
    public void flattenCurrentPageSequence(ArrayList<NordaRex_Page> dest) {
        // The parent class adds its entries before any child pages are appended.
        super.flattenCurrentPageSequence(dest);

        for (Branch branch : mBranches) {
            // Only the first branch whose choice equals the stored value is expanded. With
            // branches "A" and "B" and value "B", only B's pages are added. A missing value or no
            // match adds nothing beyond the parent's entries.
            if (branch.choice.equals(mData.getString("_"))) {
                branch.childPageList.flattenCurrentPageSequence(dest);
                break;
            }
        }
    }

    private static class Branch {
        public String choice;
        public NordaRex_PageList childPageList;

        private Branch(String choice, NordaRex_PageList childPageList) {
            this.choice = choice;
            this.childPageList = childPageList;
        }
    }

    public NordaRex_BranchSocialStartLogin addBranch(String choice, NordaRex_Page... childPages) {
        NordaRex_PageList childPageList = new NordaRex_PageList(childPages);
        // Each child page gets the choice string as its parent key.
        for (NordaRex_Page page : childPageList) {
            page.setParentKey(choice);
        }

        mBranches.add(new Branch(choice, childPageList));
        return this;
    }

    public NordaRex_BranchSocialStartLogin addBranch(String choice, NordaRex_PageList childPageList) {
        for (NordaRex_Page page : childPageList) {
            page.setParentKey(choice);
        }

        mBranches.add(new Branch(choice, childPageList));
        return this;
    }

    public NordaRex_BranchSocialStartLogin addBranch(String choice) {
        mBranches.add(new Branch(choice, new NordaRex_PageList()));
        return this;
    }

    @Override
    public Fragment createFragment() {
        return NordaRex_GetSocialStartLoginFragment.create(getKey());
    }

    @Override
    public String getOptionAt(int position) {
        // The position indexes insertion order, and a position out of range throws from
        // ArrayList.get.
        return mBranches.get(position).choice;
    }

    @Override
    public int getOptionCount() {
        return mBranches.size();
    }

    @Override
    public void getReviewItems(ArrayList<NordaRex_ListData> dest) {
        dest.add(new NordaRex_ListData(getTitle(), mData.getString("_"), getKey()));
    }

    @Override
    public boolean isCompleted() {
        return complete;
    }

    @Override
    public void notifyDataChanged() {
        // The tree-changed callback fires before the parent handles the change.
        mCallbacks.onPageTreeChanged();
        super.notifyDataChanged();
    }

    @Override
    public NordaRex_BranchSocialStartLogin setValue(String value) {
        // Writes the same "_" key that flattening and the review row read. It does not notify
        // listeners itself.
        mData.putString("_", value);
        return this;
    }
}
