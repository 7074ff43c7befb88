package com.renrira.ssms.util;

/**
 * Told when a pager moves to another page, with the item of that page.
 */
public interface PageChangeListener<T> {
    void onPageChanged(int position, T item);
}
