package com.nordedex.plugins.cloningvalidation.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

/**
 * Small filled circle with centred text, sized to a fixed square so it lines up beside a label.
 */
public class CircleLabel extends JLabel {
    private final int DIAMETER = 16;  // Diameter of the circle
    private final String text;

    public CircleLabel(String text) {
        this.text = text;
    }

    @Override
    public Dimension getPreferredSize() {
        // Preferred size is the circle alone, so text wider than the circle is clipped, not grown
        // into.
        return new Dimension(DIAMETER, DIAMETER);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Set the color for the circle background
        g2d.setColor(new Color(87,155,226));

        // Draw the circle
        g2d.fillOval(getWidth() / 2 - DIAMETER/2, getHeight() / 2 - DIAMETER/2, DIAMETER, DIAMETER);

        // Set the text color
        g2d.setColor(Color.WHITE);

        // Set the font
        g2d.setFont(getFont());

        // Center the text in the circle
        FontMetrics fm = getGraphics().getFontMetrics(getFont());
        int textWidth = fm.stringWidth(text);
        int textHeight = fm.getHeight();
        // Adding a quarter of the font height moves the baseline down so the glyphs sit roughly
        // centred vertically.
        g2d.drawString(text, getWidth() / 2 - textWidth / 2, getHeight() / 2 + textHeight / 4);
    }
}
