package com.nordedex.geneious.laf;

import java.awt.Font;

import javax.swing.UIManager;

/**
 * The fonts of the look and feel in use.
 */
public final class LafFonts {
    private LafFonts() {
    }

    /**
     * @return the name of the font labels are drawn in, or "SansSerif" if the look and feel sets none
     */
    public static String getDefaultFontName() {
        Font font = UIManager.getFont("Label.font");
        return font == null ? "SansSerif" : font.getName();
    }
}
