/*
 * Asks for an address in a dialog without a title and hands it to the host activity once it passes
 * validation. The send button runs onLocate, which disables the view and runs FormValidator over
 * this fragment's annotated fields. Its callback either reports the address through
 * LocateDialogListener, or focuses the first failing field and shows its error. The dialog stays
 * open after success, and its text is cleared whenever it is dismissed.
 */
package it.jalvono.mainapp.fragment.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.iquii.android.utils.app.AlertDialogUtil;

import eu.inmite.android.lib.validations.form.FormValidator;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.iface.IValidationCallback;

import it.jalvono.mainapp.R;

import java.util.List;

/**
 * A dialog that askes the user for the address of the store to locate.
 */
public class LocateDialogFragment extends DialogFragment {

	/** This interface must be implemented by activities that contain this
	 * DialogFragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface LocateDialogListener {
		void onFinishLocateDialog(LocateDialogFragment dialog, String address);
	}

	/**
	 * FormValidator finds this field through its annotation, so it must be assigned in
	 * onCreateView before onLocate can run.
	 */
	@NotEmpty(messageId = R.string.validation_address_required, order = 1)
	private EditText mAddressTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Don't show the dialog title
		if (getDialog() != null) {
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			setRetainInstance(true);
		}

		View view = inflater.inflate( R.layout.dialog_locate, container, false );

		view.findViewById( R.id.btn_send ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				onLocate();
			}
		} );

		mAddressTextView = (EditText)view.findViewById( R.id.et_address );

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		mAddressTextView.setText( null );
	}
	
	/**
	 *	User pressed send button
	 */
	public void onLocate() {
		// Read before validation starts, so the callback reports this captured value rather than
		// reading the field again.
		String address = mAddressTextView.getText().toString();

		// Disabled while validating and re-enabled first thing in the callback, before either
		// outcome is handled.
		getView().setEnabled( false );

		FormValidator.validate( this, new IValidationCallback() {
			@Override
			public void validationComplete( boolean result, List<FormValidator.ValidationFail> failedValidations ) {
				getView().setEnabled( true );

				if ( result ) {
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
					// Hides the keyboard before the activity acts on the address.
					imm.hideSoftInputFromWindow( getView().getWindowToken(), 0 );

					if ( getActivity() instanceof LocateDialogListener ) {
						LocateDialogListener activity = (LocateDialogListener)getActivity();
						// The dialog does not dismiss itself here; closing it is left to the
						// activity.
						activity.onFinishLocateDialog( LocateDialogFragment.this, address );
					}

				} else if ( failedValidations.size() > 0 ) {
					FormValidator.ValidationFail firstFail = failedValidations.get( 0 );

					firstFail.view.requestFocus();
					AlertDialogUtil.showErrorAlertDialog( getActivity(), firstFail.message );
				}
			}
		} );
	}
}
