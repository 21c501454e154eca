/*
 * Arranges the visible children in one row with no gaps, each at its preferred width. The
 * preferred and minimum size is the sum of those widths and the tallest height, plus the insets.
 * layoutContainer reuses that sum to pick the row's starting x for the alignment, then places each
 * child in turn.
 */
package com.nordedex.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.SwingConstants;

/**
 * Lays the container's children out side by side at their preferred sizes, centred vertically and
 * placed horizontally according to a SwingConstants alignment (CENTER, LEFT/LEADING or
 * RIGHT/TRAILING).
 */
public class AlignmentLayout implements LayoutManager {
    private final int alignment;

    public AlignmentLayout(int alignment) {
        this.alignment = alignment;
    }

    /**
     * Names are ignored and no state is kept; the children are read from the container on every
     * call.
     */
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
            width += d.width;
            height = Math.max(height, d.height);
        }
        return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        int available = parent.getWidth() - insets.left - insets.right;
        int innerHeight = parent.getHeight() - insets.top - insets.bottom;
        // The total width of the visible children, taken from preferredLayoutSize with the insets
        // it added taken off again.
        int used = preferredLayoutSize(parent).width - insets.left - insets.right;
        int x;
        switch (alignment) {
            case SwingConstants.LEFT:
            case SwingConstants.LEADING:
                x = insets.left;
                break;
            case SwingConstants.RIGHT:
            case SwingConstants.TRAILING:
                // If the children are wider than the space, available - used is negative, so the
                // row starts left of the inset: available 100 and used 140 give x = insets.left -
                // 40.
                x = insets.left + available - used;
                break;
            // Any other value, CENTER included, centres the row: available 200 and used 120 give x
            // = insets.left + 40.
            default:
                x = insets.left + (available - used) / 2;
        }
        for (Component c : parent.getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            Dimension d = c.getPreferredSize();
            // A child taller than the inner height is cut to it; otherwise it is centred, so
            // innerHeight 30 and h 20 put it 5 pixels below the top inset.
            int h = Math.min(d.height, innerHeight);
            c.setBounds(x, insets.top + (innerHeight - h) / 2, d.width, h);
            x += d.width;
        }
    }
}
