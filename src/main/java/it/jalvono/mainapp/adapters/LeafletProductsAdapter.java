/*
 * Passes a null ProductsAdapterListener, which makes ProductsAdapter hide the add button, while
 * paging still works through loadMoreListener.
 */
package it.jalvono.mainapp.adapters;

import android.content.Context;

/**
 * Product rows of one leaflet. They are the rows of ProductsAdapter without the "add to list"
 * button.
 */
public class LeafletProductsAdapter extends ProductsAdapter {

    public LeafletProductsAdapter(Context context, LoadMoreItemsListener loadMoreListener) {
        super(context, null, loadMoreListener);
    }
}
