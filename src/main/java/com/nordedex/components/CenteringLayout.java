/*
 * Lays out a single component in its container, centered at its maximum size when that fits inside
 * the margins and otherwise stretched to fill the container less the margin on each side.
 */
package com.nordedex.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;

public class CenteringLayout implements java.awt.LayoutManager2 {
    private int margin;
    private Component component;

    public CenteringLayout(int margin) {
        this.margin = margin;
    }

    /**
     * Container passes constraints to the two-argument addLayoutComponent for a LayoutManager2, so
     * this string form is not reached through Container.add.
     */
    public void addLayoutComponent(String s, Component component) {
        throw new RuntimeException("Shouldnt be called");
    }

    public void removeLayoutComponent(Component component) {
        // Clears the held component whatever is passed, after which a new one may be added.
        this.component = null;
    }

    public Dimension preferredLayoutSize(Container container) {
        if(component == null) {
            return new Dimension(0, 0);
        }
        Dimension pref = component.getPreferredSize();
        // The margin is added once to each dimension: a 100 by 50 component with margin 10 prefers
        // 110 by 60.
        return new Dimension(pref.width + margin, pref.height + margin);
    }

    public Dimension minimumLayoutSize(Container container) {
        if(component == null) {
            return new Dimension(0, 0);
        }
        Dimension min = component.getMinimumSize();
        return new Dimension(min.width + margin, min.height + margin);
    }

    public void addLayoutComponent(Component component, Object constraints) {
        if(this.component != null) {
            throw new UnsupportedOperationException("Can only add one component to centering layout");
        }
        this.component = component;
    }

    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public float getLayoutAlignmentX(Container target) {
        return .5f;
    }

    public float getLayoutAlignmentY(Container target) {
        return .5f;
    }

    public void invalidateLayout(Container target) {

    }

    public void layoutContainer(Container container) {
        if(component == null) {
            return;
        }
        synchronized (container.getTreeLock()) {
            int width = container.getSize().width;
            int height = container.getSize().height;
            int maxCompWidth = component.getMaximumSize().width;
            int maxCompHeight = component.getMaximumSize().height;
            int x;
            int w;
            // With width 300, maximum 100 and margin 10, 300 is at least 120 so w is 100 at x 100;
            // with width 100, w is 80 at x 10.
            if(width >= maxCompWidth + margin*2) {
                w = maxCompWidth;
                x = (width - maxCompWidth)/2;
            } else {
                w = width - margin*2;
                x = margin;
            }
            int y;
            int h;
            // Height is decided the same way, independently of width.
            if(height >= maxCompHeight + margin*2) {
                h = maxCompHeight;
                y = (height - maxCompHeight)/2;
            } else {
                h = height - margin*2;
                y = margin;
            }
            component.setBounds(x, y, w, h);
        }
    }
}
