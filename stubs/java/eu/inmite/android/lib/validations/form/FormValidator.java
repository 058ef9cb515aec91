/* Stand-in for the inmite form validation library's FormValidator (not the real library). */
package eu.inmite.android.lib.validations.form;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import eu.inmite.android.lib.validations.form.annotations.Joined;
import eu.inmite.android.lib.validations.form.annotations.MinLength;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.iface.IValidationCallback;

/**
 * Checks the annotated view fields declared by the fragment's own class, synchronously.
 */
public class FormValidator {

    public static class ValidationFail {

        public final View view;
        public final String message;
        public final int order;

        public ValidationFail(View view, String message, int order) {
            this.view = view;
            this.message = message;
            this.order = order;
        }
    }

    private static final Comparator<Annotation> BY_ORDER = new Comparator<Annotation>() {
        @Override
        public int compare(Annotation a, Annotation b) {
            return order(a) - order(b);
        }
    };

    /**
     * Each field reports at most its first failing check (by order); the failures, sorted by
     * order, go to the callback before this returns. Returns whether there were none.
     */
    public static boolean validate(Fragment target, IValidationCallback callback) {
        List<ValidationFail> fails = new ArrayList<ValidationFail>();
        try {
            for (Field field : target.getClass().getDeclaredFields()) {
                List<Annotation> checks = new ArrayList<Annotation>();
                for (Annotation a : field.getAnnotations()) {
                    // Only these three annotation types are checked in this stub, while the real
                    // validation library also handles others such as @MaxLength and @RegExp;
                    // fields carrying only those are skipped here.
                    if (a instanceof NotEmpty || a instanceof MinLength || a instanceof Joined) {
                        checks.add(a);
                    }
                }
                if (checks.isEmpty() || !View.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                field.setAccessible(true);
                View view = (View) field.get(target);
                if (view == null) {
                    continue;
                }
                Collections.sort(checks, BY_ORDER);
                for (Annotation a : checks) {
                    if (!passes(target, view, a)) {
                        int messageId = messageId(a);
                        String message = messageId == 0 ? null : target.getActivity().getString(messageId);
                        fails.add(new ValidationFail(view, message, order(a)));
                        break;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        Collections.sort(fails, new Comparator<ValidationFail>() {
            @Override
            public int compare(ValidationFail a, ValidationFail b) {
                return a.order - b.order;
            }
        });
        callback.validationComplete(fails.isEmpty(), Collections.unmodifiableList(fails));
        return fails.isEmpty();
    }

    private static boolean passes(Fragment target, View view, Annotation a) throws ReflectiveOperationException {
        if (a instanceof Joined) {
            Joined joined = (Joined) a;
            String[] texts = new String[joined.value().length];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = String.valueOf(((TextView) target.getView().findViewById(joined.value()[i])).getText());
            }
            return joined.validator().newInstance().validate(a, texts);
        }
        String text = ((TextView) view).getText().toString();
        if (a instanceof NotEmpty) {
            return !TextUtils.isEmpty(text);
        }
        return text.length() >= ((MinLength) a).value();
    }

    private static int order(Annotation a) {
        if (a instanceof NotEmpty) {
            return ((NotEmpty) a).order();
        }
        return a instanceof MinLength ? ((MinLength) a).order() : ((Joined) a).order();
    }

    private static int messageId(Annotation a) {
        if (a instanceof NotEmpty) {
            return ((NotEmpty) a).messageId();
        }
        return a instanceof MinLength ? ((MinLength) a).messageId() : ((Joined) a).messageId();
    }
}
