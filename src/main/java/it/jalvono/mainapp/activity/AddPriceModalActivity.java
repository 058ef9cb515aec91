/*
 * Carries a product from a fragment to the add-price fragment across an activity boundary. show
 * serializes the product to JSON in an intent extra, and createFragment parses it back.
 */
package it.jalvono.mainapp.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.google.gson.Gson;

import it.jalvono.mainapp.fragment.AddPriceFragment;
import it.jalvono.mainapp.model.RSProducts;

/**
 * Adds a user price to a product. The fragment sets RESULT_OK after a sent price and finishes.
 */
public class AddPriceModalActivity extends BaseModalActivity {

	/**
	 * The class-name prefix keeps this key distinct from the extras of other activities.
	 */
	private static final String EXTRA_PRODUCT = AddPriceModalActivity.class.getName() + ".product";

	/**
	 * Started from the fragment, so the result reaches the fragment's own onActivityResult.
	 */
	public static void show(Fragment fragment, RSProducts.RSProduct product, int requestCode) {
		Intent intent = new Intent(fragment.getActivity(), AddPriceModalActivity.class);
		// Gson turns the product into a JSON string so it travels as a plain string extra.
		// createFragment must parse it with the same key and class, and it gets back a new object,
		// not the caller's.
		intent.putExtra(EXTRA_PRODUCT, new Gson().toJson(product));
		fragment.startActivityForResult(intent, requestCode);
	}

	@Override
	protected Fragment createFragment() {
		String json = getIntent().getStringExtra(EXTRA_PRODUCT);
		return AddPriceFragment.newInstance(new Gson().fromJson(json, RSProducts.RSProduct.class));
	}
}
