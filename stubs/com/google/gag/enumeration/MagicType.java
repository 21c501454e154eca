// Stand-in for com.google.gag.enumeration.MagicType (Google Annotations Gallery, not served by any registry).
package com.google.gag.enumeration;

/**
 * Kinds of magic, for {@link com.google.gag.annotation.remark.Magic}.
 */
public enum MagicType {
    BLACK,
    WHITE,
    VOODOO
}
