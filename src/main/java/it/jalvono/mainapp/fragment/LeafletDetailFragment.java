/*
 * Shows one leaflet: a header with its title, date range and image, above a paged list of its
 * products. newInstance stores the leaflet as JSON in the arguments, and readArguments parses it
 * back into mLeaflet. fetchData asks the controller for pages of PRODUCTS_LIMIT_PER_REQUEST
 * products. Each ProductsFetchedEvent answer replaces or extends the adapter, depending on
 * mIsFirstPage. The adapter asks for further pages through onLoadMoreItems, which calls fetchData
 * with the next offset. Tapping a product opens ProductDetailFragment.
 */
package it.jalvono.mainapp.fragment;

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
import it.jalvono.mainapp.adapters.LeafletProductsAdapter;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.controller.events.ProductsFetchedEvent;
import it.jalvono.mainapp.model.RSLeaflets;
import it.jalvono.mainapp.model.RSProducts;
import it.jalvono.mainapp.util.GAUtil;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class LeafletDetailFragment extends BaseListFragment implements BaseItemsAdapter.LoadMoreItemsListener {
    /**
     * Bundle key shared by newInstance, which writes the JSON, and readArguments, which reads it.
     */
    public static final String EXTRA_LEAFLET = LeafletDetailFragment.class.getPackage() + ".leaft";
    /**
     * Page size sent with each request. It is also the test for whether more pages may exist: a
     * page of 10 keeps load-more on, while a page of 7 marks the end.
     */
    private static final int PRODUCTS_LIMIT_PER_REQUEST = 10;

    private RSLeaflets.RSLeaflet mLeaflet;
    private LeafletProductsAdapter mAdapter;
    /**
     * Set by each fetchData call and read when the answer arrives. There is only one flag, so an
     * answer is always read against the latest request's start.
     */
    private boolean mIsFirstPage = false;

    /**
     * Gson turns the leaflet into a string so it fits in the Bundle. readArguments must decode it
     * with the same class.
     */
    public static LeafletDetailFragment newInstance(RSLeaflets.RSLeaflet leaflet) {
        String data = new Gson().toJson(leaflet);
        Bundle args = new Bundle();
        args.putString(EXTRA_LEAFLET,data);
        LeafletDetailFragment f = new LeafletDetailFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Day and month only, for example 3 March becomes "03/03".
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());

        ((TextView)view.findViewById(R.id.tv_leaflet_title)).setText(mLeaflet.SB);

        // Gives an Italian range such as "Dal 03/03 al 16/03" from the leaflet's From and To
        // dates.
        String sub = String.format("Dal %s al %s",dateFormat.format(mLeaflet.From),dateFormat.format(mLeaflet.To));
        ((TextView)view.findViewById(R.id.tv_leaflet_subtitle)).setText(sub);

        RSController.getInstance().
                downloadImage((ImageView)view.findViewById(R.id.iv_leaflet_icon), mLeaflet.Image,false);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter may return null for a position, so the tap is ignored in that case.
        RSProducts.RSProduct product = mAdapter.getItem(position);
        if (product != null) {
            ProductDetailFragment pf = ProductDetailFragment.newInstance(product);
            FragmentUtils.navigateTo(R.id.fragment_container, pf, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtil.sendScreenName("Volantino");
        // Logs a leaflet view with the leaflet ID as the label each time the fragment starts.
        GAUtil.sendEvent("Leaflet","View",String.valueOf(mLeaflet.ID),null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the screen name set in onStart.
        GAUtil.sendScreenName(null);
    }

    @Override
    protected View getTopHeaderView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.leaflet_info_bar,container,false);
    }

    @Override
    protected LeafletProductsAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new LeafletProductsAdapter(getActivity(),this);
        }
        return mAdapter;
    }

    @Override
    protected void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            String data = args.getString(EXTRA_LEAFLET);
            if (data != null) {
                mLeaflet = new Gson().fromJson(data, RSLeaflets.RSLeaflet.class);
            }
        }
    }

    @Override
    protected void fetchData(int start) {
        // start 0 means a fresh first page. Any other offset, such as 10, appends to what is
        // already shown.
        mIsFirstPage = false;
        if (start == 0) {
            mIsFirstPage = true;
        }
        // The spinner is shown only if the controller accepts the request and it is the first
        // page. Later pages rely on the load-more state set in onLoadMoreItems.
        if (RSController.getInstance().fetchProductsInLeaflet(mLeaflet.ID,start,PRODUCTS_LIMIT_PER_REQUEST)) {
            if (mIsFirstPage) {
                fetchStarted(0,getString(R.string.loading_message),true);
            }
        }
    }

    @Override
    public String getTitle() {
        return "Volantino";
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ProductsFetchedEvent event) {
        // Ends the load-more state before looking at the result, so the footer stops on both
        // success and error.
        loadMoreCompleted();
        if (event.getError() == null) {
            List<RSProducts.RSProduct> items = event.getProducts();
            if (mIsFirstPage) {
                // The second argument means more may follow. It is true only when the page came
                // back full, for example 10 of 10.
                getAdapter().setItems(items,items.size() == PRODUCTS_LIMIT_PER_REQUEST);
            }
            else {
                getAdapter().addItems(items,items.size() == PRODUCTS_LIMIT_PER_REQUEST);
            }
            // Passes the empty-list text with false, while the error path passes true.
            fetchCompleted(0,"Nessun offerta",false);
        }
        else {
            // Shows the message of the error's cause.
            fetchCompleted(0,event.getError().getCause().getMessage(),true);
        }
    }

    @Override
    public void onLoadMoreItems(int offset) {
        loadMoreStarted();
        fetchData(offset);
    }
}
