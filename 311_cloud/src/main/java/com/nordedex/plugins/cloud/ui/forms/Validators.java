/*
 * Collects validators, which are functions returning an error message for a form value or null
 * when it passes, along with the and combinator that chains them.
 */
package com.nordedex.plugins.cloud.ui.forms;

import java.util.Objects;

public class Validators {
    @FunctionalInterface
    public interface Validator {
        String validate(FormValue<?> value);

        /**
         * @return a new {@link Validator} which succeeds only if this {@link Validator} and other succeed
         */
        default Validator and(Validator other) {
            // Stops at the first failure, so only one message is shown. For example,
            // VALID_EMAIL.and(NOT_EMPTY) on "abc" reports only the email message.
            return value -> {
                String thisResult = validate(value);
                if (thisResult != null) {
                    return thisResult;
                }
                return other.validate(value);
            };
        }
    }

    /**
     * Always returns success
     */
    public static final Validator NONE = value -> null;

    public static final Validator NOT_EMPTY = value -> {
        String valueString = value.getValueAsString();
        if (valueString == null || valueString.isBlank()) {
            return value.getLabel() + " must not be empty";
        }
        return null;
    };

    public static final Validator VALID_EMAIL = value -> {
        String valueString = value.getValueAsString();
        if (valueString == null || valueString.isBlank()) {
            return null;
        }
        // Requires only some characters, an @ and more characters: "a@b" passes, while "a@" and
        // "@b" fail.
        if (!valueString.matches(".+@.+")) {
            return value.getLabel() + " must be a valid email address";
        }
        return null;
    };

    public static Validator equalTo(FormValue<?> other, String label) {
        return value -> {
            // Compares the string forms of both values. The label argument is returned as the
            // whole error message, not prefixed with the field's label.
            if (!Objects.equals(value.getValueAsString(), other.getValueAsString())) {
                return label;
            }
            return null;
        };
    }
}
