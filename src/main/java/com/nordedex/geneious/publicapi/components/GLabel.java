package com.nordedex.geneious.publicapi.components;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Subclass of JLabel that can be made 'small'.
 *
 */
@SuppressWarnings({"WeakerAccess"})
public class GLabel extends JLabel {

    public GLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
        setup(false);
    }

    public GLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
        setup(false);
    }

    public GLabel(String text, boolean small) {
        super(text);
        setup(small);
    }

    public GLabel(String text) {
        super(text);
        setup(false);
    }

    public GLabel(Icon icon, int horizontalAlignment) {
        super(icon, horizontalAlignment);
        setup(false);
    }

    public GLabel(Icon icon) {
        super(icon);
        setup(false);
    }

    public GLabel() {
        setup(false);
    }

    /**
     * This is called from the constructors to keep track of the original font to know what to set the font back to.
     *
     * @param small True if this label is 'small' - ie, 1pt smaller than the normal font size.
     */
    private void setup(boolean small) {
        // Captured before setSmall, so 'small' is always taken from the constructor font and never
        // compounds.
        originalFont = getFont();
        setSmall(small);
    }

    /**
     * Sets whether this label is 'small', i.e. the font is reduced by 1pt.
     *
     * @param isSmall If this is to be a small component.
     */
    public void setSmall(boolean isSmall) {
        // Example: a 12pt original gives 11pt. Passing false restores the constructor font and
        // replaces any font set later with setFont.
        setFont(isSmall ? originalFont.deriveFont((float)(originalFont.getSize()-1)) : originalFont);
    }

    private Font originalFont;
}
