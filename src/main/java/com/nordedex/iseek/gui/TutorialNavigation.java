package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The bar above a tutorial viewer, with Back and Forward buttons for its pages.
 */
class TutorialNavigation {
    private final JPanel component = new JPanel(new BorderLayout());

    /**
     * @param viewer  the tutorial viewer the buttons act on
     * @param actions the viewer's back and forward actions
     * @param factory the factory that made the viewer; its name is shown as the title
     */
    TutorialNavigation(JComponent viewer, ActionProvider actions, DocumentViewerFactory factory) {
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        buttons.setOpaque(false);
        if (actions.getBackAction() != null) {
            buttons.add(new JButton(actions.getBackAction()));
        }
        if (actions.getForwardAction() != null) {
            buttons.add(new JButton(actions.getForwardAction()));
        }
        component.add(buttons, BorderLayout.WEST);
        JLabel title = new JLabel(factory.getName());
        title.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
        component.add(title, BorderLayout.CENTER);
        component.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        component.setBackground(viewer.getBackground());
    }

    JComponent getComponent() {
        return component;
    }
}
