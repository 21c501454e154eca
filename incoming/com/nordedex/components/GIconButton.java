/*
 * Builds a flat button that shows only its icon, with border, content fill, focus ring and margin
 * turned off and a hand cursor to show it can be clicked.
 */
package com.nordedex.components;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A borderless button that shows only an icon, sized to the icon.
 */
public class GIconButton extends JButton {

    public GIconButton(Icon icon) {
        super(icon);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setMargin(new Insets(0, 0, 0, 0));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        if (icon != null) {
            // A 16 by 16 icon gives a preferred and minimum size of 20 by 20; with a null icon the
            // default sizing is kept.
            Dimension size = new Dimension(icon.getIconWidth() + 4, icon.getIconHeight() + 4);
            setPreferredSize(size);
            setMinimumSize(size);
        }
    }
}
