package com.nordedex.plugins.sequenceviewer.rendering;

import java.awt.Font;

/**
 * Fonts of one family and the size of a set of characters drawn in them, by point size.
 */
public class GlyphFontMetrics extends FontCache {

    public GlyphFontMetrics(String fontName, String characters, boolean antiAliased) {
        super(fontName, characters, antiAliased);
    }

    public GlyphFontMetrics(String fontName, String boldFontName, String characters, boolean antiAliased) {
        super(fontName, boldFontName, characters, antiAliased);
    }

    public Font getFont(int pointSize) {
        return plainFont(pointSize);
    }

    public Font getBoldFont(int pointSize) {
        return boldFont(pointSize);
    }

    /** @return the widest of the characters at this size */
    public int getCharWidth(int pointSize) {
        return getMaxWidth(pointSize);
    }

    /** @return the tallest of the characters at this size */
    public int getAscent(int pointSize) {
        return getMaxHeight(pointSize);
    }
}
