/*
 * Stacks rows top to bottom with a vertical BoxLayout. addComponents wraps its arguments in one
 * horizontal row with trailing glue, so they stay left-aligned and the glue takes up spare width.
 * Calling it with no arguments still adds a row holding only glue.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

class VerticalLayoutPanel extends JPanel {
    public VerticalLayoutPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    public void addComponent(Component component) {
        addComponents(component);
    }

    public void addComponents(Component... components) {
        JPanel horizontalPanel = new JPanel();
        horizontalPanel.setLayout(new BoxLayout(horizontalPanel, BoxLayout.X_AXIS));
        for(Component component : components) {
            horizontalPanel.add(component);
        }
        horizontalPanel.add(Box.createHorizontalGlue());
        add(horizontalPanel);
    }

    public void addComponentWithIndent(Component component, int indentInPixels) {
        JPanel horizontalPanel = new JPanel(new BorderLayout());
        // The rigid area is indentInPixels wide and 1 pixel high, shifting the CENTER component
        // right by that amount.
        horizontalPanel.add(Box.createRigidArea(new Dimension(indentInPixels, 1)), BorderLayout.WEST);
        horizontalPanel.add(component, BorderLayout.CENTER);
        add(horizontalPanel);
    }
}
