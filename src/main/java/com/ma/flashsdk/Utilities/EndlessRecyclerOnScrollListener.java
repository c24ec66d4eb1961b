package com.ma.flashsdk.Utilities;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore once when the list is scrolled near its last item, then waits until a load
 * has grown the list before it calls it again. A list replaced by a shorter one starts over.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;                                                 // items left before the end
    private final LinearLayoutManager mLayoutManager;
    private int previousTotal = 0;
    private boolean loading = true;
    private int current_page = 1;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int totalItemCount = mLayoutManager.getItemCount();
        int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

        if (totalItemCount < previousTotal) {
            previousTotal = 0;
            loading = true;
            current_page = 1;
        }
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        if (!loading && lastVisibleItem + VISIBLE_THRESHOLD >= totalItemCount) {
            current_page++;
            loading = true;
            onLoadMore(current_page);
        }
    }

    public abstract void onLoadMore(int current_page);
}
