/*
 * Asks for the account email in a dialog without a title and, once the field is not empty, passes
 * the email to the host activity and closes. The recovery button runs onRecover, which disables
 * the view and runs FormValidator over this fragment's annotated field. The callback either
 * reports the value through RecoveryDialogListener and dismisses, or focuses the field and shows
 * the validation message in an alert.
 */
package it.jalvono.mainapp.fragment.dialog;

import android.content.Context;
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
 * A dialog that asks the user for required account recovery information
 */
public class RecoveryDialogFragment extends DialogFragment {
	/** This interface must be implemented by activities that contain this
	 * DialogFragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface RecoveryDialogListener {
		public void onFinishRecoveryDialog( RecoveryDialogFragment dialog, String username );
	}

	/**
	 * FormValidator reads this annotation, so validation fails with the email-required message
	 * when the field is empty.
	 */
	@NotEmpty( messageId = R.string.validation_email_required, order = 1 )
	private EditText mUsernameTextView;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// Don't show the dialog title
		if ( getDialog() != null ) {
			getDialog().requestWindowFeature( Window.FEATURE_NO_TITLE );
			setRetainInstance( true );
		}

		View view = inflater.inflate( R.layout.dialog_recovery, container, false );

		view.findViewById( R.id.btn_signin ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				onRecover();
			}
		} );

		mUsernameTextView = (EditText)view.findViewById( R.id.et_email );

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * User pressed the recovery button
	 */
	public void onRecover() {
		// Captured before validation, and this is the value the callback reports.
		String username = mUsernameTextView.getText().toString();

		// Stays disabled until the end of the callback, which re-enables it whatever the outcome,
		// even after dismiss.
		getView().setEnabled( false );

		FormValidator.validate( this, new IValidationCallback() {
			@Override
			public void validationComplete( boolean result, List<FormValidator.ValidationFail> failedValidations ) {
				if ( result ) {
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
					imm.hideSoftInputFromWindow( getView().getWindowToken(), 0 );

					// Return input text to activity
					if ( getActivity() instanceof RecoveryDialogListener ) {
						RecoveryDialogListener activity = (RecoveryDialogListener)getActivity();
						activity.onFinishRecoveryDialog( RecoveryDialogFragment.this, username );
					}
					// Unlike the locate dialog, this one closes itself after a successful submit,
					// even when the activity does not implement the listener.
					dismiss();

				} else if ( failedValidations.size() > 0 ) {
					// Only the first failure is shown, and its field gets focus so the user lands
					// on it.
					FormValidator.ValidationFail firstFail = failedValidations.get( 0 );

					firstFail.view.requestFocus();
					AlertDialogUtil.showErrorAlertDialog( getActivity(), firstFail.message );
				}

				getView().setEnabled( true );
			}
		} );
	}
}
