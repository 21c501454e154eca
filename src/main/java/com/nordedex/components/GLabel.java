/*
 * A label whose font can drop one point below the font it started with, keeping the original in a
 * public field so it can be restored. Every constructor makes it transparent, and only the boolean
 * constructor can ask for the small font.
 */
package com.nordedex.components;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;

@SuppressWarnings({"WeakerAccess"})
public class GLabel extends JLabel {
    public Font originalFont;

    public GLabel(final String text, final int horizontalAlignment) {
        super(text, horizontalAlignment);
        this.initialize(false, false);
    }

    public GLabel(final String text, final boolean smallFont) {
        super(text);
        this.initialize(smallFont, false);
    }

    public GLabel(Icon icon) {
        super(icon);
        this.initialize(false, false);
    }

    public GLabel() {
        super();
        initialize(false, false);
    }

    // The font is captured before setSmallFont runs, so the smaller size is always derived from
    // the original and never compounds. For example, 13pt becomes 12pt however often it is called.
    private void initialize(boolean smallFont, boolean opaque) {
        originalFont = this.getFont();
        this.setOpaque(opaque);
        this.setSmallFont(smallFont);
    }

    public void setSmallFont(boolean smallFont) {
        this.setFont(smallFont ? originalFont.deriveFont(this.originalFont.getSize() - 1f) : this.originalFont);
    }

}
