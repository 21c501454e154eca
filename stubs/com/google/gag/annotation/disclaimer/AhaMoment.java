// Stand-in for com.google.gag.annotation.disclaimer.AhaMoment (Google Annotations Gallery, not served by any registry).
package com.google.gag.annotation.disclaimer;

import com.google.gag.enumeration.Where;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code whose idea came in a flash of insight.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface AhaMoment {
    /** Where the insight came. */
    Where value();
}
