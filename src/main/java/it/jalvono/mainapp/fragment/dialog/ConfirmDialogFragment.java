/*
 * Shows a two-button confirmation alert whose title, message and request code travel in the
 * fragment arguments, so they are still there when the fragment is recreated. newInstance packs
 * them, and onCreateDialog unpacks them and builds the AlertDialog. Choosing OK, choosing Cancel,
 * or cancelling the dialog each reports back through ConfirmDialogListener on the host activity,
 * using the stored request code. If the activity does not implement the listener, the choice is
 * not reported anywhere.
 */
package it.jalvono.mainapp.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {
	/**
	 * The keys are built from Package.toString(), so they read like "package
	 * it.jalvono.mainapp.fragment.dialog.title". They only need to match between
	 * newInstance and onCreateDialog.
	 */
	public static final String EXTRA_REQUEST_CODE = ConfirmDialogFragment.class.getPackage() + ".request_code";
	public static final String EXTRA_TITLE = ConfirmDialogFragment.class.getPackage() + ".title";
	public static final String EXTRA_MESSAGE = ConfirmDialogFragment.class.getPackage() + ".message";

	/**
	 * Implemented by the host activity. requestCode lets one activity tell several confirm dialogs
	 * apart, and result is Activity.RESULT_OK or Activity.RESULT_CANCELED.
	 */
	public interface ConfirmDialogListener {
		public void onConfirmDialogResult(ConfirmDialogFragment dialog, int requestCode, int result);
	}

	/**
	 * Copied from the arguments in onCreateDialog so that the button and cancel listeners can read
	 * it.
	 */
	private int mRequestCode;

	/**
	 * Use this instead of the constructor, because onCreateDialog reads all three values from the
	 * arguments bundle.
	 */
	public static ConfirmDialogFragment newInstance(int requestCode, String title, String message) {
		ConfirmDialogFragment frag = new ConfirmDialogFragment();

		Bundle args = new Bundle();
		args.putInt(EXTRA_REQUEST_CODE, requestCode);
		args.putString(EXTRA_TITLE, title);
		args.putString(EXTRA_MESSAGE, message);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mRequestCode = getArguments().getInt(EXTRA_REQUEST_CODE);
		String title = getArguments().getString(EXTRA_TITLE);
		String message = getArguments().getString(EXTRA_MESSAGE);

		return new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (getActivity() instanceof ConfirmDialogListener) {
							ConfirmDialogListener activity = (ConfirmDialogListener)getActivity();
							activity.onConfirmDialogResult(ConfirmDialogFragment.this, mRequestCode, Activity.RESULT_OK);
						}
					}
				}
			)
			.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (getActivity() instanceof ConfirmDialogListener) {
							ConfirmDialogListener activity = (ConfirmDialogListener)getActivity();
							activity.onConfirmDialogResult(ConfirmDialogFragment.this, mRequestCode, Activity.RESULT_CANCELED);
						}
					}
				}
			)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				// Covers cancelling by back press or outside touch, and reports RESULT_CANCELED
				// just as the Cancel button does, so the activity sees one outcome for either way
				// of declining.
				@Override
				public void onCancel(DialogInterface dialog) {
					if (getActivity() instanceof ConfirmDialogListener) {
						ConfirmDialogListener activity = (ConfirmDialogListener)getActivity();
						activity.onConfirmDialogResult(ConfirmDialogFragment.this, mRequestCode, Activity.RESULT_CANCELED);
					}
				}
			})
			.create();
	}
}
