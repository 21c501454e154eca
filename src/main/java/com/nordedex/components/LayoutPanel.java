package com.nordedex.components;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A panel that lays its components out in a single line (a row or a column, depending on the subclass).
 */
public abstract class LayoutPanel extends JPanel {

    /**
     * Adds a component after those already added.
     */
    public abstract void addComponent(JComponent component);

    /**
     * Adds a component that takes up all the spare space along the line.
     */
    public abstract void addSpanningComponent(JComponent component);
}
