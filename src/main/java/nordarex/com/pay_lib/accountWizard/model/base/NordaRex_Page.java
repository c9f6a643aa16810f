package nordarex.com.pay_lib.accountWizard.model.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_PageTreeNode;

import java.util.ArrayList;

/**
 * One step of the wizard. Its answers live in mData, and every change is reported to the model
 * through notifyDataChanged. The key is the title, prefixed with the parent key given by the
 * branch that holds the page, so pages with equal titles in different branches stay apart.
 */
public abstract class NordaRex_Page implements NordaRex_PageTreeNode {

    protected NordaRex_ModelCallbacks mCallbacks;

    /**
     * Current wizard values/selections.
     */
    protected Bundle mData = new Bundle();
    protected String mTitle;
    protected boolean mRequired = false;
    protected String mParentKey;

    protected NordaRex_Page(NordaRex_ModelCallbacks callbacks, String title) {
        mCallbacks = callbacks;
        mTitle = title;
    }

    public Bundle getData() {
        return mData;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setParentKey(String parentKey) {
        mParentKey = parentKey;
    }

    @Override
    public NordaRex_Page findByKey(String key) {
        return getKey().equals(key) ? this : null;
    }

    @Override
    public void flattenCurrentPageSequence(ArrayList<NordaRex_Page> dest) {
        dest.add(this);
    }

    public abstract Fragment createFragment();

    public String getKey() {
        return (mParentKey != null) ? mParentKey + ":" + mTitle : mTitle;
    }

    public abstract void getReviewItems(ArrayList<NordaRex_ListData> dest);

    /**
     * Pages without their own rule count as completed.
     */
    public boolean isCompleted() {
        return true;
    }

    /**
     * Replaces the values, as when the model is restored from saved state.
     */
    public void resetData(Bundle data) {
        mData = data;
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        mCallbacks.onPageDataChanged(this);
    }
}
