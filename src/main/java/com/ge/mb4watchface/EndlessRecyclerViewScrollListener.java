/*
 * Turns scroll events on a grid into page requests. Once the last visible position plus one row of
 * items (the span count) reaches the item count, onScrolled bumps the page number and calls the
 * subclass's onLoadMore. It then asks for nothing more until the adapter holds more items than it
 * did at that request.
 */
package com.ge.mb4watchface;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page once the last row of the grid comes into view, and asks again only after
 * the list has grown.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private final GridLayoutManager layoutManager;
    private final int visibleThreshold;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = false;

    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        visibleThreshold = layoutManager.getSpanCount();
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        // For example, with 10 items and 2 spans, last visible position 8 gives 8 + 2 >= 10 and
        // asks for page 1. A page that adds nothing leaves loading set, so no further request
        // follows.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
        }
        if (!loading && totalItemCount > 0
                && layoutManager.findLastVisibleItemPosition() + visibleThreshold >= totalItemCount) {
            loading = true;
            previousTotalItemCount = totalItemCount;
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
