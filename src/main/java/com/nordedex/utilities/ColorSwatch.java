/*
 * A panel whose preferred size is 20 by 20. It paints one colour inset by two pixels and outlines
 * it in the system shadow colour. ColorChooserPanel reads getColor when the swatch is pressed.
 */
package com.nordedex.utilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;

import javax.swing.JPanel;

class ColorSwatch extends JPanel {

    private Color color;
    public ColorSwatch(Color color) {
        this.color = color;
        setPreferredSize(new Dimension(20, 20 ));
    }

    public Color getColor() {
        return color;
    }

    @Override
    public void paintComponent(Graphics graphics) {
        graphics.setColor(color);
        graphics.fillRect(2, 2, getWidth() - 4, getHeight() - 4);
        graphics.setColor(SystemColor.controlShadow);
        // drawRect covers one pixel more than its width and height, so taking away 5 makes the
        // outline fit the filled area exactly.
        graphics.drawRect(2, 2, getWidth() - 5, getHeight() - 5);
    }

}
