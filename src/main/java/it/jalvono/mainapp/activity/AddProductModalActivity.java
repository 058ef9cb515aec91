/*
 * Opens the add-product screen for one barcode: show puts the EAN in the intent and createFragment
 * hands it to AddProductFragment. It is started without a result, so the caller gets nothing back.
 */
package it.jalvono.mainapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import it.jalvono.mainapp.fragment.AddProductFragment;

/**
 * Adds a product unknown to the server for a scanned barcode. The fragment finishes the activity.
 */
public class AddProductModalActivity extends BaseModalActivity {

	private static final String EXTRA_EAN = AddProductModalActivity.class.getName() + ".ean";

	public static void show(Activity activity, String ean) {
		Intent intent = new Intent(activity, AddProductModalActivity.class);
		intent.putExtra(EXTRA_EAN, ean);
		activity.startActivity(intent);
	}

	@Override
	protected Fragment createFragment() {
		// A missing extra yields null here, which is passed on to the fragment as is.
		return AddProductFragment.newInstance(getIntent().getStringExtra(EXTRA_EAN));
	}
}
