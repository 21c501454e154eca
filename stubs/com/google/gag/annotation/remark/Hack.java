// Stand-in for com.google.gag.annotation.remark.Hack (Google Annotations Gallery, not served by any registry).
package com.google.gag.annotation.remark;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code that works but is admitted to be a hack.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface Hack {
    /** Why it is a hack. */
    String value() default "";
}
