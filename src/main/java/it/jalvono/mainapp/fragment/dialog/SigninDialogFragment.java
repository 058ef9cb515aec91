package it.jalvono.mainapp.fragment.dialog;

import android.content.Context;
import android.graphics.Typeface;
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
import eu.inmite.android.lib.validations.form.annotations.MinLength;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.iface.IValidationCallback;

import it.jalvono.mainapp.R;

import java.util.List;

/**
 * A dialog that askes the user for login credetials
 */
public class SigninDialogFragment extends DialogFragment {
	/** This interface must be implemented by activities that contain this
	 * DialogFragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface SigninDialogListener {
		/**
		 * Only called after both fields pass validation. This dialog stays open afterwards, so the
		 * listener decides when to close it.
		 */
		public void onFinishSigninDialog( SigninDialogFragment dialog, String username, String password );
	}

	@NotEmpty( messageId = R.string.validation_email_required, order = 1 )
	private EditText mUsernameTextView;

	/**
	 * Order 2 places the password failure after the email one. Only the first failure is shown, so
	 * an empty email hides a short password.
	 */
	@MinLength( value = 6, messageId = R.string.validation_password_lenght, order = 2 )
	private EditText mPasswordTextView;

	/** The system calls this to get the DialogFragment's layout, regardless
	 * of whether it's being displayed as a dialog or an embedded fragment. */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// Don't show the dialog title
		if ( getDialog() != null ) {
			getDialog().requestWindowFeature( Window.FEATURE_NO_TITLE );
			setRetainInstance( true );
		}

		View view = inflater.inflate( R.layout.dialog_signin, container, false );

		view.findViewById( R.id.btn_signin ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				onSignin();
			}
		} );

		view.findViewById( R.id.tv_signup ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				// Switch to the account recovery dialog
				dismiss();

				// Created after dismiss() but still within the click, while getActivity() is
				// available. It has no tag and no target.
				RecoveryDialogFragment recoveryDialog = new RecoveryDialogFragment();
				recoveryDialog.show( getActivity().getSupportFragmentManager(), null );
			}
		} );

		mUsernameTextView = (EditText)view.findViewById( R.id.et_email );
		mPasswordTextView = (EditText)view.findViewById( R.id.et_password );

		// Use the default font for the password field
		mPasswordTextView.setTypeface( Typeface.DEFAULT );

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * User pressed signin button
	 */
	public void onSignin() {
		// Both values are captured before validation and passed unchanged, untrimmed.
		final String username = mUsernameTextView.getText().toString();
		final String password = mPasswordTextView.getText().toString();

		// Blocks the form while FormValidator runs.
		getView().setEnabled( false );

		FormValidator.validate( this, new IValidationCallback() {
			@Override
			public void validationComplete( boolean result, List<FormValidator.ValidationFail> failedValidations ) {
				if ( result ) {
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
					imm.hideSoftInputFromWindow( getView().getWindowToken(), 0 );

					// Return input text to activity
					if ( getActivity() instanceof SigninDialogListener ) {
						// Nothing is sent if the host activity does not implement
						// SigninDialogListener.
						SigninDialogListener activity = (SigninDialogListener)getActivity();
						activity.onFinishSigninDialog( SigninDialogFragment.this, username, password );
					}

				} else if ( failedValidations.size() > 0 ) {
					FormValidator.ValidationFail firstFail = failedValidations.get( 0 );

					firstFail.view.requestFocus();
					AlertDialogUtil.showErrorAlertDialog( getActivity(), firstFail.message );
				}

				// Runs after both branches, so the form is usable again after a failure or a
				// success.
				getView().setEnabled( true );
			}
		} );
	}
}
