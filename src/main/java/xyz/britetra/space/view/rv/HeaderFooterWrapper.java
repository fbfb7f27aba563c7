/*
 * Wraps another RecyclerView adapter and adds fixed header views before its items and footer views
 * after them, shifting positions so the inner adapter still counts from 0. Header and footer views
 * sit in sparse arrays keyed by view type: getItemViewType returns those keys, and
 * onCreateViewHolder turns a key back into its stored view. Binding a footer position calls the
 * load-more listener, so the footer coming into view asks for more data. Under a
 * GridLayoutManager, headers and footers take the full span.
 */
package xyz.britetra.space.view.rv;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class HeaderFooterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The key is the view type; the index in the array is the row's position within the header
     * block.
     */
    private SparseArrayCompat<View> headerViews = new SparseArrayCompat<>();
    /**
     * Keys start at 20000 and grow by one for each footer added.
     */
    private SparseArrayCompat<View> footerViews = new SparseArrayCompat<>();

    public RecyclerView.Adapter<RecyclerView.ViewHolder> innerAdapter;

    private OnLoadMoreListener loadMoreListener;

    public HeaderFooterWrapper(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        innerAdapter = adapter;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Header keys are checked first, then footer keys, and any other type goes to the inner
        // adapter. Each fixed holder wraps the stored View instance itself.
        View view = headerViews.get(viewType);
        if (view != null) {
            return new FixedViewHolder(view);
        }
        view = footerViews.get(viewType);
        if (view != null) {
            return new FixedViewHolder(view);
        }
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position)) {
            return;
        }

        if (isFooterPosition(position)) {
            // Fires on every bind of a footer row, so each rebind or scroll back into view
            // requests another load.
            if (loadMoreListener != null) {
                loadMoreListener.onLoadMore();
            }
            return;
        }

        // Example: with one header, wrapper position 3 binds inner position 2.
        int adjPosition = position - getHeaderCount();
        innerAdapter.onBindViewHolder(holder, adjPosition);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full rebind, which goes through the header and footer
        // checks. Non-empty payloads go straight to the inner adapter at the shifted position.
        if (payloads.isEmpty()) {
            this.onBindViewHolder(holder, position);
        } else {
            int adjPosition = position - getHeaderCount();
            innerAdapter.onBindViewHolder(holder, adjPosition, payloads);
        }
    }

    @Override
    public int getItemCount() {
        // Example: 1 header, 10 items and 1 footer give 12 rows.
        return innerAdapter.getItemCount() + getHeaderCount() + getFooterCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            // Headers fill positions 0 to count−1, so the position is the index into the header
            // array.
            return headerViews.keyAt(position);
        } else if (isFooterPosition(position)) {
            // Example: 1 header and 10 items put position 11 at footer index 11−1−10 = 0, which
            // has key 20000.
            return footerViews.keyAt(position - getHeaderCount() - innerAdapter.getItemCount());
        }

        return innerAdapter.getItemViewType(position - getHeaderCount());
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // Only a grid manager gets a span lookup, and it replaces any lookup already set on it.
        if (manager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) manager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Fixed rows span every column; inner items take one cell each.
                    return (isHeaderPosition(position) || isFooterPosition(position)) ?
                            gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Attach and detach events go to the inner adapter for every holder, including header and
        // footer holders.
        innerAdapter.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        innerAdapter.onViewDetachedFromWindow(holder);
    }

    public int getHeaderCount() {
        return headerViews.size();
    }

    private int getFooterCount() {
        return footerViews.size();
    }

    private boolean isHeaderPosition(int position) {
        return position < getHeaderCount();
    }

    private boolean isFooterPosition(int position) {
        // With no footers, no position counts as a footer, even past the end.
        if (footerViews.size() == 0) {
            return false;
        }
        // Every position at or beyond headers plus inner items is treated as footer.
        if (position >= (getHeaderCount() + innerAdapter.getItemCount())) {
            return true;
        }

        return false;
    }

    public void addFooterView(View view, OnLoadMoreListener loadMore) {
        // Example: the first footer gets key 20000 and the second 20001. Each call replaces the
        // listener, so only the last one passed is kept.
        footerViews.put(footerViews.size() + 20000, view);
        loadMoreListener = loadMore;
    }

    public void removeFooterViews() {
        // Clears the views but keeps the listener. No change notification is sent, though
        // getItemCount shrinks at once.
        footerViews.clear();
    }

    /**
     * Has no binding logic, because onBindViewHolder returns early for header and footer rows.
     */
    private class FixedViewHolder extends RecyclerView.ViewHolder {
        public FixedViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnLoadMoreListener {

        void onLoadMore();
    }
}
