// Stand-in for com.google.gag.annotation.remark.Magic (Google Annotations Gallery, not served by any registry).
package com.google.gag.annotation.remark;

import com.google.gag.enumeration.MagicType;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code that works for reasons nobody fully understands.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface Magic {
    /** The kind of magic involved. */
    MagicType type() default MagicType.BLACK;
}
