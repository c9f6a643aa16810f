package nordarex.com.pay_lib.accountWizard.model.interfaces;

import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_Page;

import java.util.ArrayList;

/**
 * Represents a page tree node.
 */
public interface NordaRex_PageTreeNode {
    /**
     * Recursive method to find a Page object with a specified key.
     *
     * If this node is not a page or a container with a page as a child, this method should return
     * null.
     */
    NordaRex_Page findByKey(String key);

    /**
     * Appends the pages on the currently chosen path to dest, in order. The implementations here
     * add to dest without clearing it.
     */
    void flattenCurrentPageSequence(ArrayList<NordaRex_Page> dest);
}
