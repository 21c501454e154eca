/*
 * Shows text on a coloured background using a JButton with no painted border and a model that
 * never reports pressed or rollover, sized to fit its text.
 */
package com.nordedex.plugins.cloningvalidation.results;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/** This component displays some text and highlights the background.
 */
class HighlightedLabel extends JButton {

    HighlightedLabel(String text, Color background) {
        super(text);
        setOpaque(false);
        setBackground(background);
        setVerticalTextPosition(SwingConstants.CENTER);
        setHorizontalTextPosition(SwingConstants.CENTER);
        setBorderPainted(false);
        setModel(new FixedStateButtonModel());

        setFont(UiFonts.getDefaultFont());
        FontMetrics metrics = getFontMetrics(getFont());

        // Pads the text by 8 px in width and 6 px in height. For example, text 40 px wide in a 14
        // px high font gives 48 by 20.
        Dimension preferredSize = new Dimension(metrics.stringWidth(text) + 8, metrics.getHeight() + 6);
        setPreferredSize(preferredSize);
        setMinimumSize(preferredSize);
        setMargin(new Insets(0,0,0,0));
        // Gives the component its preferred size at its current position, even without a layout
        // manager.
        setBounds(new Rectangle(getX(), getY(), getPreferredSize().width, getPreferredSize().height));
    }

    // Button model whose pressed and rollover state never change
    public static class FixedStateButtonModel extends DefaultButtonModel {
        /**
         * Always false, so the label never reports a pressed state.
         */
        public boolean isPressed(){
            return false;
        }

        public boolean isRollover(){
            return false;
        }

        /**
         * Ignores rollover changes, so isRollover stays false.
         */
        public void setRollover(boolean b){}
    }
}
