/*
 * Lists the store brands whose HasQuiTicket flag is set, taken from RSController's store brand
 * list instead of a request. onCreate filters the brands and puts them in the adapter that
 * BaseListFragment has already installed. fetchData only reports completion, so an empty result
 * shows "Nessuno store presente". Tapping a brand opens its StoreDetailFragment.
 */
package it.jalvono.mainapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.iquii.android.utils.app.fragment.FragmentUtils;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.adapters.CouponStoresAdapter;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.model.RSStoreBrands;
import it.jalvono.mainapp.model.RSStoreBrands.RSStoreBrand;

import java.util.ArrayList;
import java.util.List;

public class CouponFragment extends BaseListFragment {

	CouponStoresAdapter mAdapter;
	
	List<RSStoreBrand> storeBrandsWithCoupon = new ArrayList<RSStoreBrands.RSStoreBrand>(20);
	
	public CouponFragment() {

	}

	public static CouponFragment newInstance() {
		CouponFragment f = new CouponFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs readArguments and attaches the adapter first, so setItems below
		// fills the list already bound to the ListView.
		super.onCreate(savedInstanceState);
		List<RSStoreBrand> storeBrands = RSController.getInstance().getStoreBrands();
		for (RSStoreBrand sb: storeBrands){
			if (sb.HasQuiTicket)
				storeBrandsWithCoupon.add(sb);
		}
		getAdapter().setItems(storeBrandsWithCoupon, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	protected View getTopHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.coupon_header_view, container, false);
	}

	@Override
	protected CouponStoresAdapter getAdapter() {
		if (mAdapter == null)
			mAdapter = new CouponStoresAdapter(getActivity());
		return mAdapter;
	}

	@Override
	protected void readArguments() {
		
	}

	@Override
	protected void fetchData(int start) {
		// No fetch happens; this only sets the empty-view text shown when no brand qualified.
		fetchCompleted(0, "Nessuno store presente", false);
	}

	@Override
	public String getTitle() {
		return "Buoni pasto";
	}

	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		// l.getAdapter() returns a wrapper that includes the footer added in BaseListFragment; the
		// footer's item is null, hence the check.
		final RSStoreBrand storeBrand = (RSStoreBrand) l.getAdapter().getItem(position);
		if (storeBrand != null) {
			StoreDetailFragment fragment = StoreDetailFragment.newInstance(-1, storeBrand.ID, null);
			FragmentUtils.navigateTo(R.id.fragment_container, fragment, null);
		}
	}


}
