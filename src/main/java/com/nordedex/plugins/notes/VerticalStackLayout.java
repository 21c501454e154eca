/*
 * Lays out a container's children top to bottom, each at its preferred height with
 * NotesPanel.SPACING below it. Every child gets the width of the parent's preferred width minus
 * its left and right insets.
 */
package com.nordedex.plugins.notes;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible components vertically, each stretched to the container's preferred width.
 */
public class VerticalStackLayout implements LayoutManager {

    public void addLayoutComponent(String name, Component comp) {

    }

    public void removeLayoutComponent(Component comp) {

    }

    /**
     * Counts every child, visible or not, and adds no insets; for example, children 40 and 25
     * pixels tall give 65 plus two SPACING gaps.
     */
    public Dimension preferredLayoutSize(Container parent) {
        int width = 0;
        int height = 0;
        Component[] components = parent.getComponents();
        for(Component component : components) {
            width = Math.max(width, component.getPreferredSize().width);
            height += component.getPreferredSize().height + NotesPanel.SPACING;
        }
        return new Dimension(width, height);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        // y is measured from the top inset, and only visible children move it down.
        int y = 0;
 
        Component[] components = parent.getComponents();
        for(Component component : components) {
            if(component.isVisible()) {
                component.setBounds(insets.left, insets.top + y,
                        parent.getPreferredSize().width - (insets.left + insets.right),
                        component.getPreferredSize().height);

                y += component.getPreferredSize().height + NotesPanel.SPACING;
            }
        }
    }
}
