package com.renrira.ssms.scroll;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged list adapter. When the user scrolls down to the last row, a null item is added, shown as
 * a progress row, and the OnLoadMoreListener is asked for the next page. The caller then ends the
 * loading with removeItem(null) and addItems(...). The first page is loaded by the caller itself.
 */
public abstract class AbstractRecyclerViewFooterAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_FOOTER = 1;

    protected Context context;
    private final List<T> items;
    private final OnLoadMoreListener onLoadMoreListener;
    private boolean loading;

    public AbstractRecyclerViewFooterAdapter(Context context, RecyclerView recyclerView, List<T> objects,
                                             OnLoadMoreListener onLoadMoreListener) {
        this.context = context;
        this.items = objects == null ? new ArrayList<>() : objects;
        this.onLoadMoreListener = onLoadMoreListener;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                // Only a scroll by the user (dy > 0) asks for more, not the layout pass that
                // reports dy 0, so a short list does not keep loading by itself.
                if (dy <= 0 || loading || onLoadMoreListener == null) {
                    return;
                }
                RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
                if (!(layoutManager instanceof LinearLayoutManager)) {
                    return;
                }
                int count = getItemCount();
                int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                if (count > 0 && lastVisible == count - 1) {
                    loading = true;
                    // The adapter must not change during a scroll callback, so the footer is
                    // added afterwards, and the listener is called once it is there.
                    view.post(() -> {
                        items.add(null);
                        notifyItemInserted(items.size() - 1);
                        onLoadMoreListener.onLoadMore();
                    });
                }
            }
        });
    }

    public abstract RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindBasicItemView(RecyclerView.ViewHolder holder, int position);

    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Removes the item; null removes the loading footer. Ends the loading either way.
     */
    public void removeItem(T item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
        loading = false;
    }

    /**
     * Appends a page and ends the loading.
     */
    public void addItems(List<T> newItems) {
        if (newItems != null && !newItems.isEmpty()) {
            int start = items.size();
            items.addAll(newItems);
            notifyItemRangeInserted(start, newItems.size());
        }
        loading = false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) == null ? VIEW_TYPE_FOOTER : VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_FOOTER) {
            Context ctx = parent.getContext();
            int padding = Math.round(8 * ctx.getResources().getDisplayMetrics().density);
            FrameLayout frame = new FrameLayout(ctx);
            frame.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            frame.setPadding(padding, padding, padding, padding);
            ProgressBar progressBar = new ProgressBar(ctx);
            progressBar.setIndeterminate(true);
            frame.addView(progressBar, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            return new FooterViewHolder(frame);
        }
        return onCreateBasicItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof FooterViewHolder)) {
            onBindBasicItemView(holder, position);
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(FrameLayout itemView) {
            super(itemView);
        }
    }
}
