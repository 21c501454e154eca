/*
 * Paints an opaque stripe in the parent's background colour down one side of a component, the
 * right side when the config is upstream and the left side otherwise, and reserves exactly that
 * column as its only inset.
 */
package com.nordedex.plugins.cloning.newgibson.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.Border;

class EdgeStripeBorder implements Border {
    private final BorderConfig config;

    EdgeStripeBorder(BorderConfig config) {
        this.config = config;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            fillBackdrop(g2d, c, width, height);
            // Must run after fillBackdrop, because it sets no colour of its own and reuses the one
            // set there.
            fillBridge(g2d, width, height);
        } finally {
            g2d.dispose();
        }
    }

    private void fillBackdrop(Graphics2D g2d, Component c, int width, int height) {
        g2d.setColor(c.getParent().getBackground());
        // The component must have a parent when painted. With upstream, width 200 and bridge width
        // 6, the column spans x 194 to 199.
        g2d.fillRect(config.isUpStream() ? width - config.getBridgeWidth() : 0, 0, config.getBridgeWidth(), height);
    }

    private void fillBridge(Graphics2D g2d, int width, int height) {
        g2d.fillRect(config.isUpStream() ? width - config.getBridgeWidth() : 0, height / 2 - config.getBridgeHeight() / 2, config.getBridgeWidth(), config.getBridgeHeight());
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return config.isUpStream()
                ? new Insets(0, 0, 0, config.getBridgeWidth())
                : new Insets(0, config.getBridgeWidth(), 0, 0);
    }

    @Override
    public boolean isBorderOpaque() {
        return true;
    }
}
