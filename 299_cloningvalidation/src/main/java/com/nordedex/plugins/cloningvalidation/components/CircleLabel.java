/*
 * Draws a small circular badge with its text centred inside it: when on, a filled circle in the
 * highlight colour with white text, otherwise an outline in the dark border colour. toggle only
 * stores the state, so callers must repaint the label for a change to show.
 */
package com.nordedex.plugins.cloningvalidation.components;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.plugins.cloningvalidation.CloningValidationTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

public class CircleLabel extends JLabel {
    private final int DIAMETER = 16;
    /**
     * Painting draws this field, not JLabel's own text, so setText has no visible effect.
     */
    private final String text;
    private boolean on;

    public CircleLabel(String text) {
        this.text = text;
        this.on = false;
    }

    public void toggle(boolean on) {
        this.on = on;
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(17, 17);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setColor(on ? CloningValidationTheme.getHighlightColor() : UI.General.getBorderDarkColor());

        // Half the 16-pixel diameter is subtracted from the centre point to get the oval's
        // top-left corner, which centres the circle in any size.
        int offset = DIAMETER / 2;
        g2.setStroke(new BasicStroke(2));
        if (on) {
            g2.fillOval(getWidth() / 2 - offset, getHeight() / 2 - offset, DIAMETER, DIAMETER);
        } else {
            g2.drawOval(getWidth() / 2 - offset, getHeight() / 2 - offset, DIAMETER, DIAMETER);
        }

        if (on) {
            g2.setColor(Color.WHITE);
        }
        g2.setFont(getFont());
        FontMetrics fontMetrics = getGraphics().getFontMetrics(getFont());
        int stringWidth = fontMetrics.stringWidth(text);
        // This is the full font height, not the ascent; dropping the baseline a quarter of it
        // below centre roughly centres the glyphs vertically, e.g. height 16 puts the baseline 4
        // pixels below the middle.
        int ascent = fontMetrics.getHeight();

        g2.drawString(text, getWidth() / 2 - stringWidth / 2, getHeight() / 2 + ascent / 4);
    }
}
