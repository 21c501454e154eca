/*
 * Draws a gray line with a white line one pixel to its right at the horizontal centre; the width
 * stays 5 pixels while the height follows the layout.
 */
package com.nordedex.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A thin vertical line separating groups of toolbar or status bar items.
 */
public class ToolbarDivider extends JComponent {

    public ToolbarDivider() {
        setPreferredSize(new Dimension(5, 20));
        // A BoxLayout such as the status bar's cannot widen it past 5 pixels but may stretch its
        // height freely.
        setMaximumSize(new Dimension(5, Integer.MAX_VALUE));
    }

    @Override
    protected void paintComponent(Graphics g) {
        int x = getWidth() / 2;
        g.setColor(Color.gray);
        // Spans y=1 to height-2, e.g. 1 to 18 when 20 high.
        g.drawLine(x, 1, x, getHeight() - 2);
        g.setColor(Color.white);
        g.drawLine(x + 1, 1, x + 1, getHeight() - 2);
    }
}
