/* Stand-in for the inmite form validation library's IValidationCallback (not the real library). */
package eu.inmite.android.lib.validations.form.iface;

import java.util.List;

import eu.inmite.android.lib.validations.form.FormValidator;

/**
 * Receives the outcome of FormValidator.validate, before validate returns.
 */
public interface IValidationCallback {

    void validationComplete(boolean result, List<FormValidator.ValidationFail> failedValidations);
}
