package com.talsavex.widget;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

/**
 * Asks for the next page when the list is scrolled near its end. After each request it waits
 * until the list has grown, so a page that adds nothing ends the paging.
 */
public abstract class EndlessScrollListener implements OnScrollListener {
	/**
	 * Rows left below the visible ones when the next page is asked for.
	 */
	private int visibleThreshold = 5;
	private int currentPage = 0;
	private int previousTotal = 0;
	/**
	 * Starts true so nothing is asked for until the first rows arrive (items > 0 = previousTotal).
	 */
	private boolean loading = true;

	public EndlessScrollListener() {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int items = totalItemCount;
		// header and footer rows are not items
		if (view instanceof ListView) {
			items -= ((ListView) view).getHeaderViewsCount() + ((ListView) view).getFooterViewsCount();
		}
		// Only growth ends a load: after a page that adds nothing, loading stays true and
		// onLoadMore is never called again.
		if (loading && items > previousTotal) {
			// the page asked for (or the first one) has arrived
			loading = false;
			previousTotal = items;
			// Counts pages that have arrived, so the first arrival makes it 1 and the first
			// request asks for page 2.
			currentPage++;
		}
		// For example, 20 rows with 5 shown from row 12: 12 + 5 + 5 = 22 >= 20, so the next page
		// is asked for.
		if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
			loading = true;
			onLoadMore(currentPage + 1, items);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * page: the number of the page to load (the first shown one is 1); totalItemsCount: the items
	 * the list holds.
	 */
	public abstract void onLoadMore(int page, int totalItemsCount);
}
