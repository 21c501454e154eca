package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Font;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Subclass of JButton that can be made 'small' and is not opaque on the Mac.
 *
 */
@SuppressWarnings("serial")
public class GButton extends JButton{

    /**
     * Unlike the other constructors, this one passes no text or icon to JButton before setup runs.
     */
    public GButton() {
        setup(false);
    }

    public GButton(Icon icon) {
        super(icon);
        setup(false);
    }

    public GButton(String text, boolean small) {
        super(text);
        setup(small);
    }

    public GButton(String text) {
        super(text);
        setup(false);
    }

    public GButton(Action a) {
        super(a);
        setup(false);
    }

    public GButton(String text, Icon icon) {
        super(text, icon);
        setup(false);
    }

    /**
     * This is called from the constructors to keep track of the original font to know what to set the font back to.
     */
    private void setup(boolean small) {
        // The font is captured before setSmall, so 'small' is always derived from this font and
        // repeated setSmall(true) calls never shrink it further.
        originalFont = getFont();
        setSmall(small);

        if(SystemUtilities.isMac()) {
            setOpaque(false);
        }
    }

    /**
     * Sets whether this button is 'small', i.e. the font is reduced by 1pt.
     *
     * @param isSmall true if this is to be a small component.
     */
    public void setSmall(boolean isSmall) {
        // Example: a 13pt original gives 12pt. Passing false restores the constructor font and
        // replaces any font set since.
        setFont(isSmall ? originalFont.deriveFont((float)(originalFont.getSize()-1)) : originalFont);
    }

    private Font originalFont;
}
