package nordarex.com.pay_lib.accountWizard.model.base;

import android.content.Context;
import android.os.Bundle;

import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the page tree of one wizard type and passes page changes on to its listeners. The tree is
 * built once, in the constructor, by onNewRootPageList.
 */
public abstract class NordaRex_AbstractWizardModel implements NordaRex_ModelCallbacks {
    protected Context mContext;

    private List<NordaRex_ModelCallbacks> mListeners = new ArrayList<>();
    private NordaRex_PageList mRootPageList;

    public NordaRex_AbstractWizardModel(Context context, int wizardType) {
        mContext = context;
        mRootPageList = onNewRootPageList(wizardType);
    }

    /**
     * Override this to define a new wizard model.
     */
    protected abstract NordaRex_PageList onNewRootPageList(int wizardType);

    @Override
    public void onPageDataChanged(NordaRex_Page page) {
        // A listener may unregister itself while being notified, so the loop runs on a copy.
        for (NordaRex_ModelCallbacks listener : new ArrayList<>(mListeners)) {
            listener.onPageDataChanged(page);
        }
    }

    @Override
    public void onPageTreeChanged() {
        for (NordaRex_ModelCallbacks listener : new ArrayList<>(mListeners)) {
            listener.onPageTreeChanged();
        }
    }

    public NordaRex_Page findByKey(String key) {
        return mRootPageList.findByKey(key);
    }

    /**
     * Restores the values saved by save(). Keys of pages that no longer exist are skipped.
     */
    public void load(Bundle savedValues) {
        if (savedValues == null) {
            return;
        }

        for (String key : savedValues.keySet()) {
            NordaRex_Page page = mRootPageList.findByKey(key);
            if (page != null) {
                page.resetData(savedValues.getBundle(key));
            }
        }
    }

    public void registerListener(NordaRex_ModelCallbacks listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(NordaRex_ModelCallbacks listener) {
        mListeners.remove(listener);
    }

    /**
     * Saves the values of the pages on the current path, one bundle per page key.
     */
    public Bundle save() {
        Bundle bundle = new Bundle();
        for (NordaRex_Page page : getCurrentPageSequence()) {
            bundle.putBundle(page.getKey(), page.getData());
        }
        return bundle;
    }

    /**
     * The pages on the path picked by the current branch choices, in order.
     */
    public List<NordaRex_Page> getCurrentPageSequence() {
        ArrayList<NordaRex_Page> flattened = new ArrayList<>();
        mRootPageList.flattenCurrentPageSequence(flattened);
        return flattened;
    }
}
