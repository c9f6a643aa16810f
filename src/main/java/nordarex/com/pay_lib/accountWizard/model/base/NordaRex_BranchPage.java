package nordarex.com.pay_lib.accountWizard.model.base;

import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_WizardBranchPage;

import java.util.ArrayList;
import java.util.List;

/**
 * A wizard page whose answer, stored under "_", picks one of its branches. Only the chosen
 * branch's pages follow it in the page sequence. Child pages are keyed under this page's key and
 * the branch choice, so equal titles in sibling branches, or in branches of nested branch pages,
 * give different keys.
 */
public class NordaRex_BranchPage extends NordaRex_WizardBranchPage {
    private List<Branch> mBranches = new ArrayList<>();

    private String ask;
    private String hint;

    public NordaRex_BranchPage(NordaRex_ModelCallbacks callbacks, String title, String ask, String hint) {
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

    /**
     * The line shown under the question; the same text the input shows as its hint.
     */
    public String getTip() {
        return hint;
    }

    public NordaRex_BranchPage addBranch(String choice, NordaRex_Page... childPages) {
        NordaRex_PageList childPageList = new NordaRex_PageList(childPages);
        mBranches.add(new Branch(choice, childPageList));
        keyChildren(choice, childPageList);
        return this;
    }

    /**
     * A new parent key changes this page's key, so the children are keyed again under it.
     */
    @Override
    public void setParentKey(String parentKey) {
        super.setParentKey(parentKey);
        for (Branch branch : mBranches) {
            keyChildren(branch.choice, branch.childPageList);
        }
    }

    private void keyChildren(String choice, NordaRex_PageList childPageList) {
        for (NordaRex_Page page : childPageList) {
            page.setParentKey(getKey() + ":" + choice);
        }
    }

    @Override
    public NordaRex_Page findByKey(String key) {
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
        super.flattenCurrentPageSequence(dest);

        for (Branch branch : mBranches) {
            if (branch.choice.equals(mData.getString("_"))) {
                branch.childPageList.flattenCurrentPageSequence(dest);
                break;
            }
        }
    }

    @Override
    public String getOptionAt(int position) {
        return mBranches.get(position).choice;
    }

    @Override
    public int getOptionCount() {
        return mBranches.size();
    }

    /**
     * A new choice can change the pages that follow, so the tree change is reported first.
     */
    @Override
    public void notifyDataChanged() {
        mCallbacks.onPageTreeChanged();
        super.notifyDataChanged();
    }

    private static class Branch {
        private String choice;
        private NordaRex_PageList childPageList;

        private Branch(String choice, NordaRex_PageList childPageList) {
            this.choice = choice;
            this.childPageList = childPageList;
        }
    }
}
