/*
 * Draws an antialiased rounded outline in the parent's background colour. It then draws a small
 * bar, vertically centred, at the left or right edge in the configured colour. It reserves an
 * equal inset of the configured thickness on every side.
 */
package com.nordedex.plugins.cloning.newgibson.swing;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

class RoundedBorder extends AbstractBorder {
    private final BorderConfig config;

    RoundedBorder(BorderConfig config) {
        this.config = config;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2d.setColor(c.getParent().getBackground());
            g2d.setStroke(new BasicStroke(config.getThickness()));
            g2d.drawRoundRect(x, y, width, height, config.getRadius(), config.getRadius());
            drawBridge(g2d, width, height);
        } finally {
            g2d.dispose();
        }
    }

    private void drawBridge(Graphics2D g2d, int width, int height) {
        // When upstream, the bar starts one thickness in from the right edge and is two
        // thicknesses wide.
        int x = config.isUpStream() ? width - config.getThickness() : 0;
        int y = height / 2 - config.getBridgeHeight() / 2;
        // First fills the bar with the parent background still set in paintBorder, then fills the
        // same rectangle in the config colour, so a translucent config colour is blended over that
        // background rather than over what lay beneath.
        g2d.fillRect(x, y, config.getThickness() * 2, config.getBridgeHeight());
        g2d.setColor(config.getColor());
        g2d.fillRect(x, y, config.getThickness() * 2, config.getBridgeHeight());
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(config.getThickness(), config.getThickness(), config.getThickness(), config.getThickness());
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // Fills the caller's Insets instead of allocating a new one, with the same values as the
        // one-argument form.
        insets.set(config.getThickness(), config.getThickness(), config.getThickness(), config.getThickness());
        return insets;
    }
}
