/*
 * Drives sign-in, sign-up and password recovery through RSController. The dialog fragments call
 * back into this activity, which shows a blocking progress dialog and starts the request; the
 * controller answers with events that reach the onEventMainThread methods. A successful sign-in or
 * sign-up is followed by a profile fetch, and only a fetched profile opens MainActivity, while a
 * failed fetch signs the session out again. The activity is registered for events only between
 * onStart and onStop.
 */
package it.jalvono.mainapp.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Toast;

import com.iquii.android.utils.app.AlertDialogUtil;
import com.iquii.android.utils.version.VersionUtils;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.controller.events.RecoveryEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.controller.events.SigninEvent;
import it.jalvono.mainapp.controller.events.UserProfileFetchedEvent;
import it.jalvono.mainapp.fragment.dialog.RecoveryDialogFragment;
import it.jalvono.mainapp.fragment.dialog.SigninDialogFragment;
import it.jalvono.mainapp.fragment.dialog.SignupDialogFragment;
import it.jalvono.mainapp.network.RSClientError;
import it.jalvono.mainapp.network.RSSession;

/**
 * The launcher. A valid session goes straight to MainActivity; otherwise the user signs in or
 * signs up, and MainActivity opens once the user profile is loaded.
 */
public class LoginActivity extends ActionBarActivity implements
		SigninDialogFragment.SigninDialogListener,
		SignupDialogFragment.SignupDialogListener,
		RecoveryDialogFragment.RecoveryDialogListener {

	private ProgressDialog mProgressDialog;
	/**
	 * The sign-in or sign-up form that sent the last request; closed when it succeeds.
	 */
	private DialogFragment mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Checked before setContentView so a signed-in user does not see the login layout; the
		// return skips all the setup below.
		if (RSSession.isValid()) {
			openMain();
			return;
		}
		setContentView(R.layout.activity_login);

		findViewById(R.id.btn_login_signin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SigninDialogFragment().show(getSupportFragmentManager(), null);
			}
		});
		findViewById(R.id.btn_login_signup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SignupDialogFragment().show(getSupportFragmentManager(), null);
			}
		});

		// Only on first creation: after a rotation the fragment manager restores any open dialog,
		// and showing another would stack two.
		if (savedInstanceState == null) {
			new SigninDialogFragment().show(getSupportFragmentManager(), null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the unregister in onStop so registration stays balanced across start and
		// stop cycles.
		RSController.getInstance().registerForEvents(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		RSController.getInstance().unregisterForEvents(this);
	}

	@Override
	protected void onDestroy() {
		hideProgressLoading();
		super.onDestroy();
	}

	////////////////////////////////////////////////////////////////////////////
	///                         Dialog listeners                              //
	////////////////////////////////////////////////////////////////////////////

	@Override
	public void onFinishSigninDialog(SigninDialogFragment dialog, String username, String password) {
		// Kept so the form is closed only when the reply succeeds; on a failure it stays open for
		// another try.
		mDialog = dialog;
		showProgressLoading();
		RSController.getInstance().signin(username, password, "email");
	}

	@Override
	public void onFinishSignupDialog(SignupDialogFragment dialog, String username, String password,
									 String firstname, String lastname) {
		mDialog = dialog;
		showProgressLoading();
		RSController.getInstance().signup(username, password, firstname, lastname);
	}

	@Override
	public void onFinishRecoveryDialog(RecoveryDialogFragment dialog, String username) {
		// mDialog is left as is, because the recovery reply neither closes a form nor fetches a
		// profile.
		showProgressLoading();
		RSController.getInstance().recoveryPassword(username);
	}

	////////////////////////////////////////////////////////////////////////////
	///                         Event Bus methods                             //
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Sign-in and sign-up both end here. The controller has already stored the user, so the
	 * profile can be fetched at once; the progress stays up until it arrives.
	 */
	public void onEventMainThread(SigninEvent event) {
		RSClientError error = event.getError();
		if (error == null) {
			// The activity finishes soon after, so losing this state does not matter.
			if (mDialog != null) {
				mDialog.dismissAllowingStateLoss();
				mDialog = null;
			}
			RSController.getInstance().fetchUserProfile();
		} else {
			// Hidden before any alert so the user can act on the alert.
			hideProgressLoading();
			// A 401 from the sign-in means wrong credentials.
			if (error.isInvalidSession()) {
				AlertDialogUtil.showErrorAlertDialog(this, getString(R.string.login_wrong_credentials));
			} else {
				showError(error);
			}
		}
	}

	public void onEventMainThread(UserProfileFetchedEvent event) {
		hideProgressLoading();
		if (event.getError() == null) {
			// openMain also finishes this activity, so going back from MainActivity does not
			// return to the login screen.
			openMain();
		} else {
			// The screens read the profile at once, so a user without one is not kept signed in.
			RSSession.getCurrentSession().signout();
			showError(event.getError());
		}
	}

	public void onEventMainThread(RecoveryEvent event) {
		hideProgressLoading();
		// Any outcome other than reset shows the generic recovery failure, with no error detail.
		if (event.reset) {
			Toast.makeText(this, R.string.recovery_sent, Toast.LENGTH_LONG).show();
		} else {
			AlertDialogUtil.showErrorAlertDialog(this, getString(R.string.recovery_failed));
		}
	}

	/**
	 * Here it only follows a failed request, whose own event shows the message.
	 */
	public void onEventMainThread(SessionExpiredEvent event) {
		hideProgressLoading();
	}

	////////////////////////////////////////////////////////////////////////////
	///                        Private methods                                //
	////////////////////////////////////////////////////////////////////////////

	private void openMain() {
		// finish right after startActivity takes the login screen off the back stack.
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	private void showProgressLoading() {
		// Built once with the loading text and reused, so every request shows the same message;
		// calling show while it is already up changes nothing visible.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(getString(R.string.loading_message));
		}
		mProgressDialog.show();
	}

	private void hideProgressLoading() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * The generic message, with the detail only in DEBUG builds.
	 */
	private void showError(RSClientError error) {
		// For example, in a DEBUG build with a cause whose message is "timeout", the alert shows
		// the generic text, a newline, then "timeout". Without a cause, or in a release build,
		// only the generic text appears.
		String message = getString(R.string.unknown_error_message);
		if (VersionUtils.DEBUG && error.getCause() != null) {
			message += "\n" + error.getCause().getMessage();
		}
		AlertDialogUtil.showErrorAlertDialog(this, message);
	}
}
