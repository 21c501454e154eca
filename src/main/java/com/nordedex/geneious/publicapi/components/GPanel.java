package com.nordedex.geneious.publicapi.components;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * And own brand jpanel.
 *
 */
@SuppressWarnings("serial")
public class GPanel extends JPanel {
    /**
     * Adds support for making it double buffered.
     * @param layout the layout manager used to lay out components
     * @param isDoubleBuffered a boolean, true for double-buffering, which uses additional memory space to achieve fast, flicker-free updates
     */
    public GPanel(LayoutManager layout, boolean isDoubleBuffered) {
        super(layout, isDoubleBuffered);
        // Every constructor clears opacity, so the parent's background shows through unless a
        // caller makes the panel opaque again.
        setOpaque(false);
    }

    /**
     * @param layout the layout manager used to lay out components
     */
    public GPanel(LayoutManager layout) {
        super(layout);
        setOpaque(false);
    }

    public GPanel(boolean isDoubleBuffered) {
        super(isDoubleBuffered);
        setOpaque(false);
    }

    public GPanel() {
        super();
        setOpaque(false);
    }
}
