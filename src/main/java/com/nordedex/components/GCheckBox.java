/*
 * A check box is drawn transparent and, by default, one point smaller than the font it started
 * with. setSmallFont switches between those two sizes.
 */
package com.nordedex.components;

import java.awt.Font;

import javax.swing.JCheckBox;

public class GCheckBox extends JCheckBox {
    private Font originalFont;

    public GCheckBox() {
        initialize();
    }

    public GCheckBox(String text) {
        super(text);
        initialize();
    }

    /**
     * initialize has already shrunk the font, so this call only changes anything when smallFont is
     * false, which restores the original size.
     */
    public GCheckBox(String text, boolean selected, boolean smallFont) {
        super(text, selected);
        initialize();
        setSmallFont(smallFont);
    }

    public GCheckBox(String text, boolean selected) {
        super(text, selected);
        initialize();
    }

    /**
     * The base font must be saved before any resizing. Each resize is derived from it, so repeated
     * calls never shrink twice, for example 13pt stays at 12pt.
     */
    private void initialize() {
        originalFont = getFont();
        setOpaque(false);
        setSmallFont(true);
    }

    public void setSmallFont(boolean smallFont) {
        setFont(smallFont ? originalFont.deriveFont(originalFont.getSize() - 1f) : originalFont);
    }
}
