/*
 * Shows a paged list of products for a market, filtered either by a category or by a text filter,
 * and lets the user add one straight to their default list. fetchData asks RSController for pages
 * of PRODUCTS_LIMIT_PER_REQUEST items from a given offset, and ProductsFetchedEvent either
 * replaces the list or appends to it. The adapter calls back into onLoadMoreItems for the next
 * page and onAddToList for a quick add. mIsFirstPage links each request to its reply, and
 * mProductAddedToList holds the product between the add request and its ProductAddedToListEvent.
 */
package it.jalvono.mainapp.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.iquii.android.utils.app.fragment.FragmentUtils;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.adapters.BaseItemsAdapter;
import it.jalvono.mainapp.adapters.ProductsAdapter;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.controller.events.ProductAddedToListEvent;
import it.jalvono.mainapp.controller.events.ProductsFetchedEvent;
import it.jalvono.mainapp.fragment.dialog.ProductAddedDialogFragment;
import it.jalvono.mainapp.model.RSProducts;
import it.jalvono.mainapp.network.RSSession;
import it.jalvono.mainapp.util.GAUtil;

import java.util.List;

public class ProductsFragment extends BaseListFragment implements ProductsAdapter.ProductsAdapterListener, BaseItemsAdapter.LoadMoreItemsListener {
    
    /**
     * Page size, also used to guess whether more pages exist: a full page of 10 tells the adapter
     * to offer more, while 7 items tells it the list has ended.
     */
    private static final int PRODUCTS_LIMIT_PER_REQUEST = 10;
    
    public static final String EXTRA_MARKET = ProductsFragment.class.getPackage() + ".market";
    public static final String EXTRA_CATEGORY_ID = ProductsFragment.class.getPackage() + ".category_id";
    public static final String EXTRA_FILTER = ProductsFragment.class.getPackage() + ".filter";
    
    private ProductsAdapter mAdapter;
    
    /**
     * These defaults apply when there are no arguments: market 1, category 0, no filter.
     */
    private int mMarket = 1;
    private int mCategory = 0;
    private String mFilter = null;
    
    /**
     * Set by fetchData and read by the event handler, so each reply is treated according to the
     * kind of request made last.
     */
    private boolean mIsFirstPage = false;
    /**
     * Remembered from onAddToList so the reply handler knows which product to log and confirm; it
     * is reset to null after every reply.
     */
    private RSProducts.RSProduct mProductAddedToList = null;
    
    public static ProductsFragment newInstance(int market, int category) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_MARKET, market);
        args.putInt(EXTRA_CATEGORY_ID, category);

        ProductsFragment fragment = new ProductsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This overload stores no category, so readArguments falls back to 0; the category overload
     * stores no filter, so it stays null.
     */
    public static ProductsFragment newInstance(int market, String filter) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_MARKET, market);
        args.putString(EXTRA_FILTER, filter);

        ProductsFragment fragment = new ProductsFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A transparent divider of zero height removes the separators between rows.
        getListView().setDivider(new ColorDrawable(Color.TRANSPARENT));
        getListView().setDividerHeight(0);
        // The empty view shows the loader and message until the first page arrives.
        configEmptyView(R.drawable.product_loader, getString(R.string.loading_message), true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Positions map directly to adapter items because getTopHeaderView adds no header.
        RSProducts.RSProduct product = mAdapter.getItem(position);
        if (product != null) {
            ProductDetailFragment fragment = ProductDetailFragment.newInstance(product);
            FragmentUtils.navigateTo(R.id.fragment_container, fragment, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtil.sendScreenName("Offerte");
    }
    
    @Override
    public void onStop() {
        super.onStop();
        GAUtil.sendScreenName(null);
    }
    
    @Override
    protected View getTopHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    protected ProductsAdapter getAdapter() {
        
        if (mAdapter == null) {
            // The fragment serves as both the add-to-list listener and the load-more listener.
            mAdapter = new ProductsAdapter(getActivity(), this, this);
        }
        
        return mAdapter;
    }

    @Override
    protected void fetchData(int start) {
        
        mIsFirstPage = false;
        // Offset 0 marks the first page; only that page shows the full loading state through
        // fetchStarted, while later pages rely on loadMoreStarted.
        if (start == 0) {
            mIsFirstPage = true;
        }
        
        if (RSController.getInstance().fetchProducts(mMarket, mCategory, start, PRODUCTS_LIMIT_PER_REQUEST, mFilter)) {
            if (mIsFirstPage) {
                fetchStarted(R.drawable.product_loader, getString(R.string.loading_message), true);
            }
        }
    }

    @Override
    protected void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            mMarket = args.getInt(EXTRA_MARKET, 1);
            mCategory = args.getInt(EXTRA_CATEGORY_ID, 0);
            mFilter = args.getString(EXTRA_FILTER);
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.jalvono);
    }

    public void onEventMainThread(ProductsFetchedEvent event) {
         
        // Load-more state ends on every reply, whether it succeeded or failed.
        loadMoreCompleted();
        
        if (event.getError() == null) {
            
            List<RSProducts.RSProduct> items = event.getProducts();
            
            if (mIsFirstPage) {
                // The first page replaces the items and later pages append to them; the second
                // argument is true only when the page came back full.
                getAdapter().setItems(items, items.size() == PRODUCTS_LIMIT_PER_REQUEST);
            }
            else {
                getAdapter().addItems(items, items.size() == PRODUCTS_LIMIT_PER_REQUEST);    
            }
            
            fetchCompleted(0, "Nessun prodotto in offerta", false);
        }
        else {
            fetchCompleted(0, event.getError().getCause().getMessage(), true);
        }
    }

    public void onEventMainThread(ProductAddedToListEvent event) {
        hideProgressLoading();
        if (event.getError() == null) {
            
            // Reads the product saved by onAddToList before this reply arrived.
            GAUtil.sendEvent("List", "AddFromOffersList", String.valueOf(mProductAddedToList.ID), null);
            
            ProductAddedDialogFragment dialog = ProductAddedDialogFragment.newInstance(mProductAddedToList);
            dialog.show(getActivity().getSupportFragmentManager(), null);
        }
        else {
            showErrorDialog(event.getError().getCause().getMessage());
        }
        
        mProductAddedToList = null;
    }
    
    @Override
    public void onAddToList(RSProducts.RSProduct product) {
        showProgressLoading(getString(R.string.loading_message));
        mProductAddedToList = product;
        // Same default-list rule as the detail screen: a missing default list is sent as -1.
        int listId = RSSession.getCurrentSession().getUserProfile().DefaultList == null ? -1 : RSSession.getCurrentSession().getUserProfile().DefaultList;
        RSController.getInstance().addProductToList(product.ID, listId);
    }
    
    @Override
    public void onLoadMoreItems(int start) {
        
        // fetchData gets a non-zero start here, so mIsFirstPage stays false and the reply is
        // appended.
        loadMoreStarted();
        
        fetchData(start);
    }
}
