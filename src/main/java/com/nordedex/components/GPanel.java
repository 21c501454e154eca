/*
 * Every constructor turns opacity off, so the parent's background shows through. Without arguments
 * the panel uses a FlowLayout, and without the flag it is not double-buffered.
 */
package com.nordedex.components;

import java.awt.FlowLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class GPanel extends JPanel {
    public GPanel(LayoutManager layout, boolean isDoubleBuffered) {
        super(layout, isDoubleBuffered);
        setOpaque(false);
    }
    public GPanel(LayoutManager layout) {
        this(layout, false);
    }
    public GPanel() {
        this(new FlowLayout());
    }
}
