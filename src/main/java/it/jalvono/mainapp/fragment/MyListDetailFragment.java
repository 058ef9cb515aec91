/*
 * Shows one shopping list's offers grouped into up to three store slots, each with a store logo
 * and a total price. The list arrives as JSON in the arguments, and fetchData asks the controller
 * for its detail. ListFetchedEvent stores that detail, fills the three StoreView slots and selects
 * the first one, which loads that store's offers into the adapter. Tapping another slot switches
 * the offers, while tapping the selected slot opens that store. Deleting an offer from the adapter
 * sends a removal; on success the user sees a toast and the list is fetched again after half a
 * second.
 */
package it.jalvono.mainapp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.iquii.android.utils.app.fragment.FragmentUtils;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.adapters.ListDetailAdapter;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.controller.events.ListFetchedEvent;
import it.jalvono.mainapp.controller.events.RemovedOfferFromListEvent;
import it.jalvono.mainapp.model.RSListDetail;
import it.jalvono.mainapp.model.RSLists;
import it.jalvono.mainapp.model.RSOffer;
import it.jalvono.mainapp.model.RSStoreBrands;
import it.jalvono.mainapp.util.GAUtil;

public class MyListDetailFragment extends BaseListFragment implements ListDetailAdapter.ListDetailAdapterListener {
    public static final String EXTRA_LIST = MyListDetailFragment.class.getPackage() + ".list";
    private RSLists.RSList mList;
    private RSListDetail mListDetail;
    private ListDetailAdapter mAdapter;

    /**
     * Fixed three slots, bound to store_view_1, store_view_2 and store_view_3 in onViewCreated.
     * Any store view past the third in the detail is not shown.
     */
    private StoreView[] mStoreViews = new StoreView[3];
    /**
     * Shared by all three slots. It keeps at most one slot highlighted and fills the adapter with
     * the tapped slot's offers.
     */
    private StoreView.OnStoreViewClickListener mOnStoreViewClickListener = new StoreView.OnStoreViewClickListener() {
        @Override
        public void onStoreViewClickListener(StoreView v) {
            // Deselects every slot except the tapped one. Deselecting an empty slot does nothing.
            for (int i = 0; i < mStoreViews.length; i++) {
                if (v != mStoreViews[i]) {
                    mStoreViews[i].deselect();
                }
            }
            // An empty slot has no offers, so the adapter is cleared instead.
            if (v.getViewDetail() != null)
                getAdapter().setItems(v.getViewDetail().Offers, false);
            else {
                getAdapter().clear();
            }
        }
    };

    public static MyListDetailFragment newInstance(RSLists.RSList list) {
        String data = new Gson().toJson(list);
        Bundle args = new Bundle();
        args.putString(EXTRA_LIST,data);
        MyListDetailFragment f = new MyListDetailFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View storeView;
        storeView = view.findViewById(R.id.store_view_1);
        mStoreViews[0] = new StoreView(storeView,mOnStoreViewClickListener);

        storeView = view.findViewById(R.id.store_view_2);
        mStoreViews[1] = new StoreView(storeView,mOnStoreViewClickListener);

        storeView = view.findViewById(R.id.store_view_3);
        mStoreViews[2] = new StoreView(storeView,mOnStoreViewClickListener);

        // If the detail was fetched before this view was built, for example when the view is
        // recreated, the slots are refilled at once. Otherwise they are filled when
        // ListFetchedEvent arrives.
        if (mListDetail != null) {
            updateViews();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        RSOffer item = mAdapter.getItem(position);
        if (item != null) {
            // Copies FormatId into ID on the adapter's own offer object before handing it on. The
            // change stays on that item.
            item.ID = item.FormatId;
            ProductDetailFragment fragment = ProductDetailFragment.newInstance(item);
            FragmentUtils.navigateTo(R.id.fragment_container,fragment,null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtil.sendScreenName("Lista");
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtil.sendScreenName(null);
    }

    @Override
    protected View getTopHeaderView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mylist_detail_header_view,container,false);
    }

    @Override
    protected ListDetailAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new ListDetailAdapter(getActivity(),this);
        }
        return mAdapter;
    }

    @Override
    protected void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            String data = args.getString(EXTRA_LIST);
            if (data != null) {
                mList = new Gson().fromJson(data, RSLists.RSList.class);
            }
        }
    }

    @Override
    protected void fetchData(int start) {
        if (RSController.getInstance().fetchList(mList.ID)) {
            fetchStarted(0, getString(R.string.loading_message), true);
        }
    }

    @Override
    public String getTitle() {
        return "Lista";
    }

    // EVENTS

    @SuppressWarnings("unused")
    public void onEventMainThread(ListFetchedEvent event) {
        if (event.getError() == null) {
            mListDetail = event.getList();
            updateViews();
            // Passes the empty-list text with false, while the error path passes true.
            fetchCompleted(0,"Nessuna offerta nella lista",false);
        }
        else {
            fetchCompleted(0,event.getError().getCause().getMessage(),true);
        }
        // Hides any progress dialog whatever the outcome, including the one left from a refetch
        // after a deletion.
        hideProgressLoading();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(RemovedOfferFromListEvent event) {
        // Hides the progress dialog shown in onDelete.
        hideProgressLoading();
        if (event.getError() == null) {
            View v = getView().findViewById(R.id.store_view_1);
            // Places the toast level with the middle of the first slot, for example top 40 and
            // height 120 give 100 px from the top.
            int y = v.getTop() + v.getHeight()/2;
            Toast toast = Toast.makeText(getActivity(), "Hai cancellato il prodotto dalla lista", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y);
            toast.show();
            // Logs the removal with the offer's original ID as the label.
            GAUtil.sendEvent("List","RemoveProduct",String.valueOf(event.getOfferOriginal()),null);
            // Refetches after 500 ms on the thread this handler runs on. fetchData ignores its
            // start argument, so -1 has no effect on the request.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The user may have left the screen meanwhile.
                    if (isAdded())
                        fetchData(-1);
                }
            }, 500);
        }
        else {
            showErrorDialog(event.getError().getCause().getMessage());
        }
    }

    private void updateViews() {
        // Fills slots in order from the detail's Views. For example, two views fill slots 0 and 1
        // and set slot 2 to null, while zero views clear all three.
        if (mListDetail.Views.size() != 0) {
            if (mListDetail.Views.size() > 0) {
                mStoreViews[0].setViewDetail(mListDetail.Views.get(0));
            }
            else {
                mStoreViews[0].setViewDetail(null);
            }
            if (mListDetail.Views.size() > 1) {
                mStoreViews[1].setViewDetail(mListDetail.Views.get(1));
            }
            else {
                mStoreViews[1].setViewDetail(null);
            }
            if (mListDetail.Views.size() > 2) {
                mStoreViews[2].setViewDetail(mListDetail.Views.get(2));
            }
            else {
                mStoreViews[2].setViewDetail(null);
            }
        }
        else {
            mStoreViews[0].setViewDetail(null);
            mStoreViews[1].setViewDetail(null);
            mStoreViews[2].setViewDetail(null);
        }
        // setViewDetail has just reset selection, so this marks slot 0 red and loads its offers.
        // If slot 0 is empty, the listener clears the adapter instead.
        mStoreViews[0].select();
    }

    @Override
    public void onDelete(RSOffer offer) {
        showProgressLoading(getString(R.string.loading_message));
        RSController.getInstance().removeOfferFromList(offer.Original, mList.ID);
    }

    /**
     * Wraps one included slot view: its logo, its price text, the store detail it shows and
     * whether it is selected. Taps on the slot go to select.
     */
    public static class StoreView {
        public interface OnStoreViewClickListener {
            void onStoreViewClickListener(StoreView v);
        }

        private ImageView mStoreImageView;
        private TextView mPriceTextView;
        private OnStoreViewClickListener mListener;
        private RSListDetail.ViewDetail mViewDetail;
        /**
         * Reset to false by every setViewDetail call.
         */
        private boolean mIsSelected;


        public StoreView(View view, OnStoreViewClickListener listener) {
            mStoreImageView = (ImageView)view.findViewById(R.id.iv_store_logo);
            mPriceTextView = (TextView)view.findViewById(R.id.tv_list_price);
            mListener = listener;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    select();
                }
            });
            if (mViewDetail != null) {
                setViewDetail(mViewDetail);
            }
        }

        /**
         * Shows TotPrice through the product_price string. The logo is found by looking up the
         * detail's SB with the controller; an unknown brand or a null detail clears the image.
         */
        public void setViewDetail(RSListDetail.ViewDetail detail) {
            mIsSelected = false;
            mViewDetail = detail;
            if (mViewDetail != null) {
                mPriceTextView.setText(mPriceTextView.getResources().getString(R.string.product_price,detail.TotPrice));
                RSStoreBrands.RSStoreBrand brand = RSController.getInstance().getStoreBrand(detail.SB);
                if (brand != null) {
                    RSController.getInstance().downloadImage(mStoreImageView,brand.Logo,false);
                } else {
                    mStoreImageView.setImageBitmap(null);
                }
            }
            else {
                mPriceTextView.setText(null);
                mStoreImageView.setImageBitmap(null);
            }
        }

        public RSListDetail.ViewDetail getViewDetail() {
            return mViewDetail;
        }

        public boolean isSelected() {
            return mIsSelected;
        }

        /**
         * Handles three cases. An empty slot only notifies the listener, which clears the offers.
         * An already selected slot opens StoreDetailFragment for its SB. Otherwise the slot is
         * marked selected in red and the listener is notified.
         */
        public void select() {
            if (mViewDetail == null) {
                if (mListener != null) {
                    mListener.onStoreViewClickListener(this);
                }
            }
            else if (mIsSelected) {
                StoreDetailFragment sf = StoreDetailFragment.newInstance(-1,mViewDetail.SB,null);
                FragmentUtils.navigateTo(R.id.fragment_container, sf, null);
            }
            else {
                mIsSelected = true;
                mPriceTextView.setTextColor(mPriceTextView.getResources().getColor(R.color.red));
                if (mListener != null) {
                    mListener.onStoreViewClickListener(this);
                }
            }
        }

        /**
         * Empty slots keep their state and colour. Filled slots go back to light gray and
         * unselected.
         */
        public void deselect() {
            if (mViewDetail != null) {
                mIsSelected = false;
                mPriceTextView.setTextColor(mPriceTextView.getResources().getColor(R.color.light_gray));
            }
        }
    }
}
