// Stand-in for com.google.gag.enumeration.Where (Google Annotations Gallery, not served by any registry).
package com.google.gag.enumeration;

/**
 * Places where an insight can come, for {@link com.google.gag.annotation.disclaimer.AhaMoment}.
 */
public enum Where {
    BED,
    BATH,
    SHOWER,
    CAR,
    WALK
}
