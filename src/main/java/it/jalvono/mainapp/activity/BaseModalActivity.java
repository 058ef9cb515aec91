/*
 * Base for the modal screens: onCreate turns on the up arrow and adds the subclass's fragment to
 * the content root, and the up arrow finishes the activity. Subclasses supply only createFragment
 * and, where they need one, a static show that fills the intent. It also owns one progress dialog
 * for its fragments, which is dismissed in onDestroy so it is not left on a finished window.
 */
package it.jalvono.mainapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

/**
 * A modal screen that hosts a single fragment, supplied by the subclass, with an up button that
 * closes it.
 */
public abstract class BaseModalActivity extends ActionBarActivity {

	private ProgressDialog mProgressDialog;

	/**
	 * Starts the given modal for a result, read back in the caller's onActivityResult.
	 */
	public static void show(Activity activity, Class<? extends BaseModalActivity> modalClass, int requestCode) {
		activity.startActivityForResult(new Intent(activity, modalClass), requestCode);
	}

	/**
	 * The hosted fragment. Called only on first creation; after a restore the fragment manager
	 * brings it back.
	 */
	protected abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// On a restore the fragment manager has already re-added the fragment, so adding it again
		// would stack a second copy on top.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, createFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow finishes instead of navigating to a parent, so the caller receives
		// RESULT_CANCELED unless the fragment set a result first.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Dismissed before the activity goes away so the dialog is not left attached to a
		// destroyed window.
		hideProgressLoading();
		super.onDestroy();
	}

	/**
	 * Not a counter: a second show only changes the message, and one hide closes the dialog.
	 */
	public void showProgressLoading(String message) {
		if (mProgressDialog == null) {
			// Created once and reused. Because it is not cancelable, back cannot close it; only
			// hideProgressLoading does.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}

	/**
	 * Does nothing when no dialog is showing.
	 */
	public void hideProgressLoading() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
}
