/*
 * An ordered list of pages that is itself a tree node, so lookups and flattening pass to each page
 * in list order.
 */
package nordarex.com.pay_lib.accountWizard.model.base;

import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_PageTreeNode;

import java.util.ArrayList;

/**
 * Represents a list of page objects.
 */
public class NordaRex_PageList extends ArrayList<NordaRex_Page> implements NordaRex_PageTreeNode {
    public NordaRex_PageList() {
    }

    /**
     * Pages are added in argument order, and duplicates are kept.
     */
    public NordaRex_PageList(NordaRex_Page... pages) {
        for (NordaRex_Page page : pages) {
            add(page);
        }
    }

    @Override
    public NordaRex_Page findByKey(String key) {
        // Depth-first search in list order. The first match is returned, and null is returned for
        // an empty list or no match.
        for (NordaRex_Page page : this) {
            NordaRex_Page found = page.findByKey(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void flattenCurrentPageSequence(ArrayList<NordaRex_Page> dest) {
        for (NordaRex_Page page : this) {
            // Each page appends its own sequence in turn, so the list order sets the result order.
            page.flattenCurrentPageSequence(dest);
        }
    }
}
