package com.nordedex.geneious.publicapi.components;

import java.awt.Font;

import javax.swing.JCheckBox;

/**
 * A non-opaque check box (so it suits any panel background) that can use a smaller font.
 */
public class GCheckBox extends JCheckBox {

    private final Font normalFont;

    public GCheckBox() {
        this(null, false);
    }

    public GCheckBox(String text) {
        this(text, false);
    }

    public GCheckBox(String text, boolean selected) {
        super(text, selected);
        setOpaque(false);
        normalFont = getFont();
    }

    /**
     * @param small true to use a font one point smaller than the standard one, false for the standard font
     */
    public void setSmall(boolean small) {
        setFont(small ? normalFont.deriveFont(normalFont.getSize2D() - 1) : normalFont);
    }
}
