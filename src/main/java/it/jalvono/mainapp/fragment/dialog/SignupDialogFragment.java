/*
 * Collects first name, last name, email, password and password confirmation, checks them against
 * the validation annotations on the fields, and passes the values to the host activity.
 * onCreateView inflates the layout, binds the five fields and wires the sign-up button to
 * onSignup. onSignup reads the texts, disables the root view and lets FormValidator run the rules.
 * Its callback either hides the keyboard and calls the host's SignupDialogListener, or focuses the
 * first failing field and shows its message in an alert, and then re-enables the view.
 */
package it.jalvono.mainapp.fragment.dialog;

import android.app.Activity;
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
import eu.inmite.android.lib.validations.form.annotations.Joined;
import eu.inmite.android.lib.validations.form.annotations.MinLength;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.iface.IValidationCallback;
import eu.inmite.android.lib.validations.form.validators.BaseValidator;

import it.jalvono.mainapp.R;

import java.lang.annotation.Annotation;
import java.util.List;

public class SignupDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity to receive the entered values. It is called only after
     * validation passes, and if the activity does not implement it the values are dropped.
     */
    public interface SignupDialogListener {
        void onFinishSignupDialog(SignupDialogFragment dialog, String username, String password,
                                  String firstname, String lastname);
    }

    /**
     * The annotations bind each field to a rule and a message resource, and order numbers 1 to 4
     * and 6 rank the rules. The fields must be assigned in onCreateView before FormValidator reads
     * them.
     */
    @MinLength(value = 3, order = 1, messageId = R.string.validation_firstname_lenght)
    private EditText mFirstnameTextView;
    @MinLength(value = 3, order = 2, messageId = R.string.validation_lastname_lenght)
    private EditText mLastnameTextView;
    @NotEmpty(order = 3, messageId = R.string.validation_email_required)
    private EditText mEmailTextView;
    @MinLength(value = 6, order = 4, messageId = R.string.validation_password_lenght)
    private EditText mPasswordTextView;
    /**
     * Joined reads the two views by id and gives their texts, in this array order, to
     * ConfirmPasswordValidator. The ids must match the views bound in onCreateView.
     */
    @Joined(order = 6, value = {R.id.et_password, R.id.et_confirm_password},
            validator = ConfirmPasswordValidator.class,
                messageId = R.string.validation_confirm_mismatch)
    private EditText mConfirmPasswordTextView;

    public static class ConfirmPasswordValidator extends BaseValidator<String[]> {

        public static ConfirmPasswordValidator newInstance() {
            return new ConfirmPasswordValidator();
        }

        @Override
        public boolean validate(Annotation annotation, String[] stringCollection) {
            // Index 0 is the password and index 1 the confirmation. equals is case-sensitive, so
            // "secret1" against "Secret1" fails.
            return stringCollection[0].equals(stringCollection[1]);
        }
    }

    public SignupDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when the fragment is shown as an ordinary embedded fragment, so
        // removing the title and retaining the instance apply only in dialog mode.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            setRetainInstance(true);
        }

        View view = inflater.inflate(R.layout.dialog_signup, container, false);

        view.findViewById(R.id.btn_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignup();
            }
        });

        mFirstnameTextView = (EditText) view.findViewById(R.id.et_firstname);
        mLastnameTextView = (EditText) view.findViewById(R.id.et_lastname);
        mEmailTextView = (EditText) view.findViewById(R.id.et_email);

        mPasswordTextView = (EditText) view.findViewById(R.id.et_password);
        // Password input types can switch the field to a monospace font, and resetting the
        // typeface keeps both password fields in the same font as the other fields.
        mPasswordTextView.setTypeface(Typeface.DEFAULT);

        mConfirmPasswordTextView = (EditText) view.findViewById(R.id.et_confirm_password);
        mConfirmPasswordTextView.setTypeface(Typeface.DEFAULT);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onSignup()
    {
        // Texts are captured before validation starts, and the email field is passed to the
        // listener as the username.
        final String username = mEmailTextView.getText().toString();
        final String password = mPasswordTextView.getText().toString();
        final String firstname = mFirstnameTextView.getText().toString();
        final String lastname = mLastnameTextView.getText().toString();


        // Disabled while validation runs, and re-enabled at the end of the callback on both
        // outcomes.
        getView().setEnabled(false);
        FormValidator.validate(this, new IValidationCallback() {

            @Override
            public void validationComplete(boolean result, List<FormValidator.ValidationFail> failedValidations) {
                if (result) {
                    // Close the keyboard
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(
                            getView().getWindowToken(),
                            0);

                    // Return input text back to activity through the implemented listener
                    if (getActivity() instanceof SignupDialogListener) {
                        SignupDialogListener hostActivity = (SignupDialogListener) getActivity();
                        hostActivity.onFinishSignupDialog(SignupDialogFragment.this, username, password, firstname, lastname);
                    }
                }
                else {
                    // Only the first failure is reported, and the size check avoids calling get(0)
                    // on an empty list.
                    if (failedValidations.size() > 0) {
                        FormValidator.ValidationFail error = failedValidations.get(0);
                        error.view.requestFocus();
                        AlertDialogUtil.showErrorAlertDialog(getActivity(), error.message);
                    }
                }
                getView().setEnabled(true);
            }
        });

    }
}
