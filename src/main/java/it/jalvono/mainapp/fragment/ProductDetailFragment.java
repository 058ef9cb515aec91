/*
 * Shows the details of one product and the offers for it, and lets the user add it to their
 * default list or add a price. newInstance turns the product into JSON in the arguments, and
 * readArguments reads it back into mProduct. onViewCreated fills the header and sets up its
 * buttons only if mProduct has already been set. fetchData asks RSController for the product, and
 * the reply arrives as a ProductFetchedEvent that loads the offers and user price into the
 * adapter. The add-to-list reply arrives as a ProductAddedToListEvent, and a successful add-price
 * result triggers a fresh fetch.
 */
package it.jalvono.mainapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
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
import it.jalvono.mainapp.activity.AddPriceModalActivity;
import it.jalvono.mainapp.adapters.ProductDetailAdapter;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.controller.events.ProductAddedToListEvent;
import it.jalvono.mainapp.controller.events.ProductFetchedEvent;
import it.jalvono.mainapp.fragment.dialog.ProductAddedDialogFragment;
import it.jalvono.mainapp.model.RSProductDetails;
import it.jalvono.mainapp.model.RSProducts;
import it.jalvono.mainapp.network.RSSession;
import it.jalvono.mainapp.util.GAUtil;

import java.util.List;

public class ProductDetailFragment extends BaseListFragment {

    /**
     * The key only has to match between newInstance and readArguments; it is built from the
     * Package object's string form, not from the bare package name.
     */
    public static final String EXTRA_PRODUCT = ProductDetailFragment.class.getPackage() + ".product";
    
    private ProductDetailAdapter mAdapter;
    
    /**
     * Holds the summary object passed to newInstance and stays null until readArguments finds it;
     * the header, the click handlers and analytics all read its ID.
     */
    private RSProducts.RSProduct mProduct;
    
    public static ProductDetailFragment newInstance(RSProducts.RSProduct product) {
        
        // The product goes into the Bundle as a Gson string, and readArguments parses it back into
        // the same class; a null product becomes the text "null", which parses back to null, so
        // the header setup is skipped.
        String data = new Gson().toJson(product);
        
        Bundle args = new Bundle();
        args.putString(EXTRA_PRODUCT, data);

        ProductDetailFragment fragment = new ProductDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // config views
        if (mProduct != null) {
                        
            ImageView iv_product = (ImageView)view.findViewById(R.id.iv_product_photo);
            RSController.getInstance().downloadImage(iv_product, mProduct.getImageUrl(), false);
            
            TextView tv_product_name = (TextView)view.findViewById(R.id.tv_product_name);
            tv_product_name.setText(mProduct.Name);
            
            TextView tv_product_price = (TextView)view.findViewById(R.id.tv_product_price);
            // The price is put into a formatted string resource rather than shown as raw text.
            tv_product_price.setText(view.getResources().getString(R.string.product_price, mProduct.Price));
            
            view.findViewById(R.id.bt_product_add_to_list).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProgressLoading(ProductDetailFragment.this.getString(R.string.loading_message));
                    // If the profile has no default list, -1 is sent as the list id; the progress
                    // shown above is hidden by the ProductAddedToListEvent handler.
                    int listId = RSSession.getCurrentSession().getUserProfile().DefaultList == null ? -1 : RSSession.getCurrentSession().getUserProfile().DefaultList;
                    RSController.getInstance().addProductToList(mProduct.ID, listId);
                }
            });
            
            TextView tv_product_add_price = (TextView)view.findViewById(R.id.tv_product_add_price);
            // OR-ing keeps the view's existing paint flags and only adds underlining.
            tv_product_add_price.setPaintFlags(tv_product_add_price.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tv_product_add_price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GAUtil.sendEvent("Product", "AddPriceFromProductPage", String.valueOf(mProduct.ID), null);
                    // 1234 is the request code that onActivityResult checks before refetching.
                    AddPriceModalActivity.show(ProductDetailFragment.this, mProduct, 1234);
                }
            });
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter maps the flat list position to a section and a row; only rows of section 0
        // are handled as offers, and a negative row is ignored.
        int section = getAdapter().getSectionForPosition(position);
        int row = getAdapter().getRowForPosition(position);

        if (section == 0 && row >= 0) {

            RSProductDetails.RSProductDetail productDetail = (RSProductDetails.RSProductDetail)getAdapter().getItemInSectionAndRow(section, row);
            if (productDetail != null) {
                // An offer with a buy link opens that URL through ACTION_VIEW after logging the
                // redirect; any exception from parsing or starting the activity is caught, so the
                // tap just does nothing.
                if (productDetail.BuyLink != null) {
                    
                    // buy link event
                    try {
                        GAUtil.sendEvent("Product", "Redirect", String.valueOf(productDetail.Stores.ID), null);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(productDetail.BuyLink));
                        startActivity(intent);    
                    }
                    catch (Exception e) {
                        
                    }
                }
                else {
                    // With no buy link, the offer's store ID is passed as the store brand id, with
                    // market -1 and no camera position, so that screen centers its map on the
                    // user.
                    StoreDetailFragment fragment = StoreDetailFragment.newInstance(-1, productDetail.Stores.ID, null);
                    FragmentUtils.navigateTo(R.id.fragment_container, fragment, null);
                }   
            }
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        GAUtil.sendScreenName("Dettaglio Prodotto");
        GAUtil.sendEvent("Product", "View", String.valueOf(mProduct.ID), null);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        GAUtil.sendScreenName(null);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Only a successful result for request code 1234 reloads the offers, starting again from
        // offset 0.
        if (resultCode == Activity.RESULT_OK && requestCode == 1234) {
            fetchData(0);
        }
    }
    
    @Override
    protected View getTopHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.product_detail_header_view, container, false);
    }

    @Override
    protected ProductDetailAdapter getAdapter() {
        
        // Created once and reused, so the list and the event handlers always use the same adapter.
        if (mAdapter == null) {
            mAdapter = new ProductDetailAdapter(getActivity());
        }
        
        return mAdapter;
    }

    @Override
    protected void readArguments() {
        
        Bundle args = getArguments();
        if (args != null) {
            
            String data = args.getString(EXTRA_PRODUCT);
            
            if (data != null) {
                mProduct = new Gson().fromJson(data, RSProducts.RSProduct.class);
            }
        }
    }

    @Override
    protected void fetchData(int start) {
        if (mProduct != null) {
            // The loading state is shown only when fetchProduct returns true; the data comes back
            // later through ProductFetchedEvent.
            if (RSController.getInstance().fetchProduct(mProduct.ID)) {
                fetchStarted(0, getString(R.string.loading_message), true);
            }
        }
    }

    @Override
    public String getTitle() {
        return "Scheda Prodotto";
    }

    public void onEventMainThread(ProductFetchedEvent event) {
        // Both the offers and the user price must be present to count as success; any other case
        // is shown as an error using the message of the event error's cause.
        if (event.getProductDetails() != null && event.getProductUserPrice() != null) {
            List<RSProductDetails.RSProductDetail> items = event.getProductDetails();
            getAdapter().setProducts(items);
            getAdapter().setUserPrice(event.getProductUserPrice());
            // On success, the text passed here is what fetchCompleted gets to show when the list
            // of offers is empty.
            fetchCompleted(0, "Al momento non sono presenti offerte nei dintorni", false);
        }
        else {
            fetchCompleted(0, event.getError().getCause().getMessage(), true);
        }
    }

    public void onEventMainThread(ProductAddedToListEvent event) {
        hideProgressLoading();
        // On success, the add is logged and a dialog confirms it for mProduct; otherwise the
        // error's cause message is shown in a dialog.
        if (event.getError() == null) {
            
            GAUtil.sendEvent("List", "AddFromProductPage", String.valueOf(mProduct.ID), null);
            
            ProductAddedDialogFragment dialog = ProductAddedDialogFragment.newInstance(mProduct);
            dialog.show(getActivity().getSupportFragmentManager(), null);
        }
        else {
            showErrorDialog(event.getError().getCause().getMessage());
        }
    }
}
