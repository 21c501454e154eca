package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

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

    /**
     * Sets whether the border (and the button background) is painted only while the mouse is over the button.
     *
     * @param paintBorderOnlyOnMouseOver true to hide the border until the mouse enters the button.
     */
    public void setPaintBorderOnlyOnMouseOver(boolean paintBorderOnlyOnMouseOver) {
        this.paintBorderOnlyOnMouseOver = paintBorderOnlyOnMouseOver;
        if (paintBorderOnlyOnMouseOver && borderMouseListener == null) {
            borderMouseListener = new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    if (GButton.this.paintBorderOnlyOnMouseOver) setBorderShown(true);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    if (GButton.this.paintBorderOnlyOnMouseOver) setBorderShown(false);
                }
            };
            addMouseListener(borderMouseListener);
        }
        setBorderShown(!paintBorderOnlyOnMouseOver || getModel().isRollover());
    }

    private void setBorderShown(boolean shown) {
        setBorderPainted(shown);
        setContentAreaFilled(shown);
    }

    private Font originalFont;
    private boolean paintBorderOnlyOnMouseOver;
    private MouseAdapter borderMouseListener;
}
