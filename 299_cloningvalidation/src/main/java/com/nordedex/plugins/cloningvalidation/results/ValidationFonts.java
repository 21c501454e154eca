/*
 * Holds 12-point SansSerif fonts in plain, bold and semibold, each built once at class load and
 * shared by every caller.
 */
package com.nordedex.plugins.cloningvalidation.results;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

class ValidationFonts {
    private static final Font boldFont = new Font("SansSerif", Font.BOLD, 12);
    private static final Font plainFont = new Font("SansSerif", Font.PLAIN, 12);

    private static final Font semiboldFont;

    static {
        Map<TextAttribute, Object> attributeMap = new HashMap<>();
        attributeMap.put(TextAttribute.FAMILY, "SansSerif");
        attributeMap.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_SEMIBOLD);
        attributeMap.put(TextAttribute.SIZE, 12);
        // The semibold font is built from text attributes because the style flags in the Font
        // constructor offer only plain, bold and italic; the face actually drawn depends on the
        // fonts installed.
        semiboldFont = Font.getFont(attributeMap);
    }

    public static Font getBoldFont() {
        return boldFont;
    }

    public static Font getPlainFont() {
        return plainFont;
    }

    public static Font getSemiboldFont() {
        return semiboldFont;
    }
}
