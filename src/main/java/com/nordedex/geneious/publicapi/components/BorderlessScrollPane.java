package com.nordedex.geneious.publicapi.components;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

/**
 * A scroll pane drawn without a border, for views that fill their whole area.
 */
public class BorderlessScrollPane extends JScrollPane {

    public BorderlessScrollPane() {
        setBorder(BorderFactory.createEmptyBorder());
    }

    public BorderlessScrollPane(Component view) {
        super(view);
        setBorder(BorderFactory.createEmptyBorder());
    }

    /**
     * @param vsbPolicy one of the {@code VERTICAL_SCROLLBAR_} policies of {@link JScrollPane}
     * @param hsbPolicy one of the {@code HORIZONTAL_SCROLLBAR_} policies of {@link JScrollPane}
     */
    public BorderlessScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
        super(view, vsbPolicy, hsbPolicy);
        setBorder(BorderFactory.createEmptyBorder());
    }
}
