/*
 * Shows a list of product categories: either the top level for a market, fetched through
 * RSController, or the children of a category passed as JSON in the arguments. Tapping a category
 * without children opens its products; one with children opens a new instance of this fragment for
 * it. Only the top level sends a request, and the reply arrives as a CategoriesFetchedEvent that
 * fills the adapter and updates the empty view.
 */
package it.jalvono.mainapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.iquii.android.utils.app.fragment.FragmentUtils;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.adapters.CategoriesAdapter;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.controller.events.CategoriesFetchedEvent;
import it.jalvono.mainapp.model.RSCategories.RSCategory;
import it.jalvono.mainapp.util.GAUtil;

import java.util.List;

public class CategoriesFragment extends BaseListFragment {

	public static final String EXTRA_MARKET = CategoriesFragment.class.getPackage() + ".market";
	public static final String EXTRA_CATEGORY = CategoriesFragment.class.getPackage() + ".category";

	private CategoriesAdapter mAdapter;
	/**
	 * Market used at the top level; defaults to 1 when no argument sets it.
	 */
	private int mMarket = 1;
	private RSCategory mCategory = null;

	/**
	 * The category is stored as a JSON string in the Bundle, and readArguments parses it back into
	 * an RSCategory.
	 */
	public static CategoriesFragment newInstance(RSCategory category) {
		String data = new Gson().toJson(category);
		Bundle args = new Bundle();
		args.putString(EXTRA_CATEGORY, data);

		CategoriesFragment f = new CategoriesFragment();
		f.setArguments(args);
		return f;
	}

	public CategoriesFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		RSCategory category = mAdapter.getItem(position);
		if (category != null) {
			// A null or empty Children list marks a leaf, which opens the products for its Market
			// and Id.
			if (category.Children == null || category.Children.size() == 0) {
				FragmentUtils.navigateTo(R.id.fragment_container,
						ProductsFragment.newInstance(category.Market, category.Id), null);
			} else {
				FragmentUtils.navigateTo(R.id.fragment_container, newInstance(category), null);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics names the screen by level; viewing a sub-category also logs an event with the
		// category Id.
		if (mCategory == null) {
			GAUtil.sendScreenName("Categorie");
		} else {
			GAUtil.sendScreenName("Sotto-Categorie");
			GAUtil.sendEvent("Category","View",String.valueOf(mCategory.Id),null);
		}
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
	protected CategoriesAdapter getAdapter() {
		if (mAdapter == null)
			mAdapter = new CategoriesAdapter(getActivity());
		return mAdapter;
	}

	@Override
	protected void readArguments() {
		Bundle args = getArguments();
		if (args != null) {
			mMarket = args.getInt(EXTRA_MARKET, 1);
			String data = args.getString(EXTRA_CATEGORY);
			if (data != null)
				mCategory = new Gson().fromJson(data, RSCategory.class);
		}
	}

	@Override
	protected void fetchData(int start) {
		if (mCategory == null) {
			// The loading state shows only when the controller reports that it started a fetch.
			if (RSController.getInstance().fetchCategories(mMarket))
				fetchStarted(0, getString(R.string.loading_message), true);
		} else {
			// Sub-levels send no request: the children carried in the argument fill the list
			// directly.
			List<RSCategory> items = mCategory.Children;
			getAdapter().setItems(items, false);
		}
	}

	@Override
	public String getTitle() {
		// Example: a category with Market 2 gives "Categorie Elettronica"; only market 1 maps to
		// "Categorie Alimentari".
		int market = mCategory != null ? mCategory.Market : mMarket;
		return market == 1 ? "Categorie Alimentari" : "Categorie Elettronica";
	}

	public void onEventMainThread(CategoriesFetchedEvent event) {
		if (event.getError() == null) {
			List<RSCategory> items = event.getCategories();
			getAdapter().setItems(items, false);
			fetchCompleted(0,"Nessuna categoria",false);
		} else {
			// On failure, the message of the error's cause becomes the detail that fetchCompleted
			// shows in debug builds.
			fetchCompleted(0,event.getError().getCause().getMessage(),true);
		}
	}

}
