/*
 * Stacks a container's children top to bottom, each as wide as the container's preferred width
 * less its insets and as tall as its own preferred height, with NotesPanel.SPACING after each;
 * minimum size equals preferred size.
 */
package com.nordedex.plugins.notes;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class NotesPanelLayout implements LayoutManager {

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        int PREF_X = 0;
        int PREF_Y = 0;
        for (Component c : parent.getComponents()) {
            PREF_X = Math.max(PREF_X, c.getPreferredSize().width);
            // Every child counts here, hidden ones too, and each adds a SPACING: heights 20 and 30
            // give 50 plus two SPACINGs.
            PREF_Y += c.getPreferredSize().height + NotesPanel.SPACING;
        }

        return new Dimension(PREF_X, PREF_Y);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    /**
     * Assumes the components should be as wide as the container and as high as they need to be
     */
    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        int ypos = 0;
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                // Width comes from the parent's preferred size, not its current size.
                c.setBounds(insets.left, insets.top + ypos, parent.getPreferredSize().width - insets.left - insets.right, c.getPreferredSize().height);
                ypos += c.getPreferredSize().height + NotesPanel.SPACING;
            }
        }
    }
}
