/*
 * Abstract RecyclerView scroll listener that calls onLoadMore with a rising page number as the
 * user nears the end of the list, or the top in inverse mode. On each scroll event it reads item
 * counts from the layout manager and clears the loading flag once the count has grown. It asks for
 * the next page only while not loading. Subclasses implement onLoadMore, and setInit resets the
 * paging state for a fresh list.
 */
package br.com.qualerio.progress.presentation.base;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    protected LinearLayoutManager mLinearLayoutManager;
    protected boolean inverse;

    protected int currentPage = 0;
    protected int previousTotal = 0;
    protected int visibleItemCount;
    protected int firstVisibleItem;
    protected int visibleThreshold = 5;

    /**
     * Starts as true, so nothing is requested until the item count rises above previousTotal. For
     * example, 20 items on the first scroll clears the flag and sets previousTotal to 20.
     */
    protected boolean loading = true;
    protected int totalItemCount;

    public EndlessRecyclerOnScrollListener(GridLayoutManager linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
    }

    public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
    }

    public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager, boolean inverse) {
        this.mLinearLayoutManager = linearLayoutManager;
        this.inverse = inverse;
        this.visibleThreshold = 5;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = mLinearLayoutManager.getItemCount();
        firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }

        // No page is requested while the last item is visible.
        if (mLinearLayoutManager.findLastVisibleItemPosition() != totalItemCount - 1) {
            if (!inverse) {
                // Example: 20 items, 8 attached, first visible 8 and threshold 5 gives 12 <= 13,
                // so page 1 is requested.
                if (!loading && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold)) {
                    currentPage++;
                    onLoadMore(currentPage);
                    loading = true;
                }
            } else {
                // Inverse lists load only when scrolled to position 0, or when every item is
                // attached as a child; that second case fires even while loading.
                if ((!loading && firstVisibleItem == 0 && (totalItemCount - visibleItemCount) <= (previousTotal + visibleThreshold))
                        || totalItemCount == visibleItemCount) {
                    currentPage++;
                    onLoadMore(currentPage);
                    loading = true;
                }
            }
        }
    }

    public abstract void onLoadMore(int current_page);

    /**
     * Returns this so the call can be chained where the listener is attached.
     */
    public EndlessRecyclerOnScrollListener setInit() {
        this.previousTotal = 0;
        this.loading = true;
        this.visibleThreshold = 5;
        this.currentPage = 0;
        return this;
    }
}
