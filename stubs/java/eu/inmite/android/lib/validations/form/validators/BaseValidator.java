/* Stand-in for the inmite form validation library's BaseValidator (not the real library). */
package eu.inmite.android.lib.validations.form.validators;

import java.lang.annotation.Annotation;

/**
 * A custom check named by @Joined; subclasses need a public no-argument constructor.
 */
public abstract class BaseValidator<T> {

    public abstract boolean validate(Annotation annotation, T input);
}
