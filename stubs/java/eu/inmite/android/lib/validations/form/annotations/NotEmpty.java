/* Stand-in for the inmite form validation library's @NotEmpty (not the real library). */
package eu.inmite.android.lib.validations.form.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fails when the view's text is empty (no trimming).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NotEmpty {

    int messageId() default 0;

    int order() default 1000;
}
