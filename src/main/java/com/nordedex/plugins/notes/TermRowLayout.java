/*
 * Stacks a container's visible children top to bottom, each at its preferred height and stretched
 * to the container's inner width, with a 2 pixel gap after every row. The size calculation and the
 * layout pass both skip hidden children and take rows in the same order, so the reported size
 * matches the space actually used.
 */
package com.nordedex.plugins.notes;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the rows of a note type or constraint editor: one row per component, top to bottom,
 * each at its preferred height and the full width of the container.
 */
class TermRowLayout implements LayoutManager {
    private static final int GAP = 2;

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        Insets insets = parent.getInsets();
        int width = 0;
        int height = 0;
        for (Component c : parent.getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            Dimension d = c.getPreferredSize();
            width = Math.max(width, d.width);
            // The gap is added after every row, including the last, so rows of 20 and 30 pixels
            // give a height of 54 plus insets.
            height += d.height + GAP;
        }
        return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        // Each row's preferred width is ignored here, so every row gets the full inner width.
        int width = parent.getWidth() - insets.left - insets.right;
        int y = insets.top;
        for (Component c : parent.getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            int height = c.getPreferredSize().height;
            c.setBounds(insets.left, y, width, height);
            y += height + GAP;
        }
    }
}
