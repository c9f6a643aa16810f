/*
 * Scroll listener that asks for the next page of a list as the user nears its end. onScrolled
 * compares the adapter's item count with the count seen at the last load. Growth ends the pending
 * load, and a shrink resets the page counter. When at most visibleThreshold items remain below the
 * visible ones, it calls onLoadMore and waits again.
 */
package nordarex.com.pay_lib;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

abstract public class NordaRex_EndlessRecyclerListener extends RecyclerView.OnScrollListener {
    private LinearLayoutManager mLinearLayoutManager;

    private int visibleThreshold = 5; // The minimum amount of items to have below your current scroll position before loading more.
    /**
     * Last page number handed to onLoadMore; it is incremented before each call.
     */
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true; // True if we are still waiting for the last set of data to load.
    /**
     * Value currentPage returns to when the list shrinks.
     */
    private int startingPageIndex = 0;






    public NordaRex_EndlessRecyclerListener(LinearLayoutManager mLinearLayoutManager) {
        this.mLinearLayoutManager = mLinearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {

        int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
        int visibleItemCount = view.getChildCount();
        int totalItemCount = mLinearLayoutManager.getItemCount();

        // A smaller count means the data was replaced, so paging restarts; only an empty list sets
        // loading again, so that the first new items end it.
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // Example: 20 items, 8 on screen and first visible at 7 give 20 - 8 = 12 <= 7 + 5, so the
        // next page is requested. loading then blocks further calls until the count grows.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            onLoadMore(++currentPage, totalItemCount);
            loading = true;
        }
    }

    public abstract void onLoadMore(int nextPage, int totalItemsCount);
}
