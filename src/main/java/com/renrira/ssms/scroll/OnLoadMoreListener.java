package com.renrira.ssms.scroll;

/**
 * Asked for the next page when the list has been scrolled to its last row.
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
