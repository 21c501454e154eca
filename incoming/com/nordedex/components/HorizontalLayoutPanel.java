package com.nordedex.components;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Lays its components out left to right in one row.
 */
public class HorizontalLayoutPanel extends LayoutPanel {

    private final boolean left;
    private final boolean fillVertically;
    private JLabel initialSpanningLabel = null;
    private JLabel finalSpanningLabel = null;
    private JComponent spanningComponent;

    /**
     * @param left           true to pack the components at the left, false to centre them horizontally
     * @param fillVertically true to stretch the components to the height of the row
     */
    public HorizontalLayoutPanel(boolean left, boolean fillVertically) {
        this.left = left;
        this.fillVertically = fillVertically;
        setLayout(new GridBagLayout());
    }

    private GridBagConstraints constraints() {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(1, 1, 1, 1);
        c.gridy = 0;
        c.gridx = GridBagConstraints.RELATIVE;
        c.weighty = fillVertically ? 1.0 : 0.0;
        c.anchor = GridBagConstraints.CENTER;
        return c;
    }

    /**
     * Only one spanning component is allowed. It takes all the spare width, so the filler labels
     * that pad before and after the row are removed.
     */
    @Override
    public void addSpanningComponent(JComponent component) {
        if (spanningComponent != null) {
            throw new IllegalArgumentException("spanning component already added");
        }
        spanningComponent = component;
        if (initialSpanningLabel != null) {
            remove(initialSpanningLabel);
            initialSpanningLabel = null;
        }
        if (finalSpanningLabel != null) {
            remove(finalSpanningLabel);
            finalSpanningLabel = null;
        }
        GridBagConstraints c = constraints();
        c.weightx = 1.0;
        c.fill = fillVertically ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        add(component, c);
    }

    @Override
    public void addComponent(JComponent component) {
        GridBagConstraints c = constraints();
        // When centring, an empty label with horizontal weight goes before the first component.
        if (spanningComponent == null && initialSpanningLabel == null && !left) {
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            initialSpanningLabel = new JLabel();
            add(initialSpanningLabel, c);
            c = constraints();
        }
        // The trailing filler is re-added after the new component so it always stays last.
        if (finalSpanningLabel != null) {
            remove(finalSpanningLabel);
        }
        c.weightx = 0.0;
        c.fill = fillVertically ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE;
        add(component, c);
        if (spanningComponent == null) {
            GridBagConstraints filler = constraints();
            filler.weightx = 1.0;
            filler.fill = GridBagConstraints.HORIZONTAL;
            if (finalSpanningLabel == null) {
                finalSpanningLabel = new JLabel();
            }
            add(finalSpanningLabel, filler);
        }
    }
}
