/*
 * Keeps the rows, the has-more flag and a one-shot page-request flag in step. setItems replaces
 * the list, addItems appends a page and clear empties it; each one resets the request flag and
 * refreshes the view. Paging fires from getView, when the last row is bound.
 */
package it.jalvono.mainapp.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter over its own list of items. Subclasses inflate rows in newView and fill them in
 * bindView. With a LoadMoreItemsListener, showing the last row while more items exist asks the
 * listener for the next page, once per page.
 */
public abstract class BaseItemsAdapter<T> extends BaseAdapter implements IClearableAdapter {
    public interface LoadMoreItemsListener {
        /**
         * start is the number of items already held, the offset of the next page.
         */
        public void onLoadMoreItems(int start);
    }

    private Context mContext;
    private LoadMoreItemsListener mListener;
    private List<T> mItems = new ArrayList<T>();
    private boolean mHasMore;
    /**
     * Set when a page is asked for and reset only by setItems, addItems and clear. A page that
     * fails therefore is not asked for again until the list is reloaded.
     */
    private boolean mLoadRequested;

    /**
     * A null listener turns paging off.
     */
    public BaseItemsAdapter(Context context, LoadMoreItemsListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * Returns null for a position with no item, such as the list footer.
     */
    @Override
    public T getItem(int position) {
        // Positions outside 0..size-1 return null instead of throwing; for example, with 3 items,
        // position 3 gives null.
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Here the id is just the position; subclasses override this with the item's own id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so bindView must overwrite every field it shows, or
        // the row keeps the old item's values.
        View view = convertView == null ? newView(mContext, position, parent) : convertView;
        bindView(mContext, position, view);

        // Example: with 20 items and more available, binding position 19 asks for start 20 once.
        // Scrolling back to 19 asks for nothing more until a new page resets the flag.
        if (position == mItems.size() - 1 && mHasMore && mListener != null && !mLoadRequested) {
            mLoadRequested = true;
            mListener.onLoadMoreItems(mItems.size());
        }
        return view;
    }

    /**
     * The items are copied, so later changes here never touch the caller's collection.
     */
    public void setItems(Collection<? extends T> items, boolean hasMore) {
        mItems = new ArrayList<T>(items);
        mHasMore = hasMore;
        mLoadRequested = false;
        notifyDataSetChanged();
    }

    public void addItems(List<T> items, boolean hasMore) {
        // Appends to the adapter's own list; the caller's list is not kept.
        mItems.addAll(items);
        mHasMore = hasMore;
        mLoadRequested = false;
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        // Returns the live list, not a copy; changes made through it appear after the next
        // notifyDataSetChanged.
        return mItems;
    }

    @Override
    public void clear() {
        mItems.clear();
        // Clearing also stops paging until setItems or addItems reports that more items exist.
        mHasMore = false;
        mLoadRequested = false;
        notifyDataSetChanged();
    }

    /**
     * True when list position 0 is a header row rather than item 0.
     */
    public boolean hasHeader() {
        return false;
    }

    protected abstract View newView(Context context, int position, ViewGroup parent);

    protected abstract void bindView(Context context, int position, View view);
}
