/*
 * A modal with no extras of its own: the scan fragment is created bare and hosted by
 * BaseModalActivity.
 */
package it.jalvono.mainapp.activity;

import android.support.v4.app.Fragment;

import it.jalvono.mainapp.fragment.BarScanFragment;

/**
 * Scans a barcode. The fragment sets the result (BarScanFragment.EXTRA_BARCODE) and finishes.
 */
public class BarScanModalActivity extends BaseModalActivity {

	@Override
	protected Fragment createFragment() {
		return new BarScanFragment();
	}
}
