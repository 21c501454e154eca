/*
 * Draws its own text centred inside a 16-pixel circle. When on, the circle is filled with the
 * shadow colour and the text is white; when off, the circle is outlined in the border colour. The
 * text is kept in its own field and painted by paintComponent, not passed to JLabel. toggle only
 * stores the state, so the circle changes after the next repaint.
 */
package com.nordedex.plugins.cloningvalidation.components;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.plugins.cloningvalidation.ColorPalette;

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

    private final String text;
    private boolean on;


    public CircleLabel(String text) {
        this.text = text;
        this.on = false;
    }

    // Switch between a filled and an outlined circle
    public void toggle(boolean state) {
        on = state;
    }

    @Override
    public Dimension getPreferredSize() {
        // The size is one pixel larger than the circle and ignores the text, so long text spills
        // past the circle.
        return new Dimension(DIAMETER + 1, DIAMETER + 1);
    }


    @Override
    protected void paintComponent(Graphics g) {
         Graphics2D g2d = (Graphics2D)g;

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2d.setColor(on ? ColorPalette.getShadowColor() : UI.General.getBorderDarkColor());
        // Half of DIAMETER. At the preferred 17x17 size, the top-left corner is 8 - 8 = 0, so the
        // circle spans pixels 0 to 16.
        int radius = 8;

        g2d.setStroke(new BasicStroke(2.0f));

        if(on)
            g2d.fillOval(getWidth() / 2 - radius, getHeight() / 2 - radius, DIAMETER, DIAMETER);
        else
            g2d.drawOval(getWidth() / 2 - radius, getHeight() / 2 - radius, DIAMETER, DIAMETER);

        if(on)
            g2d.setColor(Color.WHITE);

        g2d.setFont(getFont());
        FontMetrics metrics = getGraphics().getFontMetrics(getFont());

        int stringWidth = metrics.stringWidth(text);
        int stringHeight = metrics.getHeight();

        // Centres the text horizontally by subtracting half its width. Its baseline sits a quarter
        // of the font height below the middle, which roughly centres it vertically.
        g2d.drawString(text, getWidth() / 2  - stringWidth / 2, getHeight() / 2 + stringHeight / 4);
    }
}
