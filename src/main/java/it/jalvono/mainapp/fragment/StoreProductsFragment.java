/*
 * Shows the offer products of one store, ten at a time, under a header with the brand logo, the
 * offer count and the number of store locations. The store arrives in the arguments as a JSON
 * string and the store count as an int, and readArguments decodes both. fetchData requests a page.
 * The ProductsFetchedEvent handler replaces the list for the first page or appends later pages,
 * which the adapter requests through onLoadMoreItems. Adding a product to the default list shows
 * progress and remembers the product, and a confirmation dialog shows it when
 * ProductAddedToListEvent arrives.
 */
package it.jalvono.mainapp.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.iquii.android.utils.app.fragment.FragmentUtils;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.adapters.BaseItemsAdapter;
import it.jalvono.mainapp.adapters.ProductsAdapter;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.controller.events.ProductAddedToListEvent;
import it.jalvono.mainapp.controller.events.ProductsFetchedEvent;
import it.jalvono.mainapp.fragment.dialog.ProductAddedDialogFragment;
import it.jalvono.mainapp.model.RSProducts.RSProduct;
import it.jalvono.mainapp.model.RSStoreBrands.RSStoreBrand;
import it.jalvono.mainapp.model.RSStores;
import it.jalvono.mainapp.model.RSStores.RSStore;
import it.jalvono.mainapp.network.RSSession;
import it.jalvono.mainapp.util.GAUtil;

import java.util.List;

public class StoreProductsFragment extends BaseListFragment implements ProductsAdapter.ProductsAdapterListener,
        BaseItemsAdapter.LoadMoreItemsListener {

    public static final String EXTRA_STORE = StoreDetailFragment.class.getPackage() + ".store";
    public static final String EXTRA_STORES = ProductDetailFragment.class.getPackage() + ".stores";

    /**
     * Page size; a page of exactly this many items tells the adapter that more may follow.
     */
    private static final int PRODUCTS_LIMIT_PER_REQUEST = 10;

    private RSStore mStore;
    private int mStoresCount;

    private ProductsAdapter mAdapter;

    /**
     * Set by fetchData from its start offset and read by the products handler to choose between
     * replacing and appending.
     */
    private boolean mIsFirstPage = false;
    
    /**
     * Product waiting for its add-to-list result, held so the dialog can show it; reset after each
     * result.
     */
    private RSProduct mProductAddedToList = null;

    public static StoreProductsFragment newInstance(RSStore store, int storesCount) {
        // The store is serialized with Gson so it can travel in the argument bundle as a string.
        String data = new Gson().toJson(store);
        Bundle args = new Bundle();
        args.putString(StoreProductsFragment.EXTRA_STORE, data);
        args.putInt(StoreProductsFragment.EXTRA_STORES, storesCount);

        StoreProductsFragment fragment = new StoreProductsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Removes row dividers entirely.
        getListView().setDivider(new ColorDrawable(Color.TRANSPARENT));
        getListView().setDividerHeight(0);

        // The header is filled only when a store was decoded from the arguments.
        if (mStore != null) {
            RSStoreBrand brand = RSController.getInstance().getStoreBrand(mStore.SB);
            RSController.getInstance().downloadImage((ImageView) view.findViewById(R.id.iv_store_logo), brand.Logo,
                    false);

            // Plural resources pick their form from the count, e.g. Offers 1 versus 5.
            String products = getResources().getQuantityString(R.plurals.products_in_offers, mStore.Offers,
                    mStore.Offers);
            TextView offersCount = ((TextView) view.findViewById(R.id.tv_offers_count));
            offersCount.setText(products);

            String points = getResources().getQuantityString(R.plurals.stores_count, mStoresCount, mStoresCount);
            TextView storeCount = ((TextView) view.findViewById(R.id.tv_store_points));
            storeCount.setText(points);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        RSProduct product = mAdapter.getItem(position);
        if (product != null) {
            ProductDetailFragment fragment = ProductDetailFragment.newInstance(product);
            FragmentUtils.navigateTo(R.id.fragment_container, fragment, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtil.sendScreenName("Dettaglio Supermercato");
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtil.sendScreenName(null);
    }

    @Override
    protected View getTopHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_products_header_view, container, false);
    }

    @Override
    protected ProductsAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new ProductsAdapter(getActivity(), this, this);
        }
        return mAdapter;
    }

    @Override
    protected void fetchData(int start) {
        // Only start 0 marks the first page; start 10, for example, is the second page.
        mIsFirstPage = false;
        if (start == 0) {
            mIsFirstPage = true;
        }

        // The full-screen loader appears only for the first page, and only when the controller
        // reports that it started the request.
        if (RSController.getInstance().fetchProductsInStore(mStore.ID, start, PRODUCTS_LIMIT_PER_REQUEST)) {
            if (mIsFirstPage) {
                fetchStarted(R.drawable.product_loader, getString(R.string.loading_message), true);
            }
        }
    }

    @Override
    protected void readArguments() {
        // A missing store count defaults to 0; without store data, mStore stays null.
        Bundle args = getArguments();
        if (args != null) {
            mStoresCount = args.getInt(StoreProductsFragment.EXTRA_STORES);
            String data = args.getString(StoreProductsFragment.EXTRA_STORE);
            if (data != null) {
                mStore = new Gson().fromJson(data, RSStores.RSStore.class);
            }
        }
    }

    @Override
    public String getTitle() {
        // Needs mStore from the arguments; the title is the brand name looked up by SB.
        RSStoreBrand brand = RSController.getInstance().getStoreBrand(mStore.SB);
        return brand.Name;
    }

    public void onEventMainThread(ProductsFetchedEvent aEvent) {
        // The load-more state ends on every result, success or error.
        loadMoreCompleted();
        if (aEvent.getError() == null) {
            List<RSProduct> items = aEvent.getProducts();
            if (mIsFirstPage) {
                // A full page, e.g. 10 items, keeps loading more enabled; 7 items marks the last
                // page.
                getAdapter().setItems(items, items.size() == PRODUCTS_LIMIT_PER_REQUEST);
            } else {
                getAdapter().addItems(items, items.size() == PRODUCTS_LIMIT_PER_REQUEST);
            }
            fetchCompleted(0, "Nessun prodotto in offerta", false);
        } else {
            fetchCompleted(0, aEvent.getError().getCause().getMessage(), true);
        }
    }

    public void onEventMainThread(ProductAddedToListEvent aEvent) {
        // Ends the progress shown by onAddToList.
        hideProgressLoading();
        if (aEvent.getError() == null) {
            ProductAddedDialogFragment dialog = ProductAddedDialogFragment.newInstance(mProductAddedToList);
            dialog.show(getActivity().getSupportFragmentManager(), null);
        } else {
            showErrorDialog(aEvent.getError().getCause().getMessage());
        }
        mProductAddedToList = null;
    }
    
    // ////////////////////////////////////////////////////////////////////////////
    //
    // ProductsAdapterListener
    //
    // ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAddToList(RSProduct aProduct) {
        showProgressLoading(getString(R.string.loading_message));
        mProductAddedToList = aProduct;
        // DefaultList may be null, in which case -1 is passed as the list id.
        int defaultListId = RSSession.getCurrentSession().getUserProfile().DefaultList == null ? -1 : RSSession.getCurrentSession().getUserProfile().DefaultList;
        RSController.getInstance().addProductToList(aProduct.ID, defaultListId);
    }

    // ////////////////////////////////////////////////////////////////////////////
    //
    // LoadMoreItemsListener
    //
    // ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onLoadMoreItems(int start) {
        loadMoreStarted();
        // A nonzero start makes fetchData treat this as a later page, so the results are appended.
        fetchData(start);
    }
}
