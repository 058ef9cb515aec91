/* Stand-in for the inmite form validation library's @Joined (not the real library). */
package eu.inmite.android.lib.validations.form.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import eu.inmite.android.lib.validations.form.validators.BaseValidator;

/**
 * Passes the texts of the views with the given ids, in order, to the validator.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Joined {

    int[] value();

    Class<? extends BaseValidator<String[]>> validator();

    int messageId() default 0;

    int order() default 1000;
}
