/*
 * Stacks components vertically in a GridBagLayout, one per row, and positions the stack with
 * invisible filler labels that take up extra height. An empty label above the first component
 * pushes the stack down unless justification is TOP, and an empty label kept after the last
 * component pushes it up unless justification is BOTTOM; with CENTER both exist and share the
 * space, centering the stack. A single spanning component replaces both fillers and takes the
 * extra height itself, after which no fillers are added.
 */
package com.nordedex.components;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class VerticalLayoutPanel extends LayoutPanel {

    private HorizontalJustification horizontalJustification;
    private VerticalJustification verticalJustification;

    public enum HorizontalJustification {
        LEFT, CENTER, RIGHT, FILL
    }

    public enum VerticalJustification {
        TOP, CENTER, BOTTOM
    }

    private JLabel finalSpanningLabel = null;
    private JLabel initialSpanningLabel = null;
    private JComponent spanningComponent;

    /**
     * Maps the flags to justifications: top gives TOP, otherwise CENTER; fillHorizontally gives
     * FILL, otherwise LEFT.
     */
    public VerticalLayoutPanel(boolean top, boolean fillHorizontally){
        this((fillHorizontally ? HorizontalJustification.FILL : HorizontalJustification.LEFT), (top ? VerticalJustification.TOP : VerticalJustification.CENTER));
    }

    public VerticalLayoutPanel(HorizontalJustification horizontalJustification, VerticalJustification verticalJustification) {
        this.horizontalJustification = horizontalJustification;
        this.verticalJustification = verticalJustification;
        setLayout(new GridBagLayout());
    }

    /**
     * FILL and CENTER both use the CENTER anchor; FILL widens components through the fill setting
     * instead.
     */
    private int horizontalAnchor(HorizontalJustification horizontalJustification) {
        if (horizontalJustification == HorizontalJustification.LEFT) return GridBagConstraints.WEST;
        if (horizontalJustification == HorizontalJustification.RIGHT) return GridBagConstraints.EAST;
        return GridBagConstraints.CENTER;
    }

    @Override
    public void addSpanningComponent(JComponent component) {
        // Only one spanning component is allowed, since it alone takes the vertical weight once
        // the fillers are removed.
        if(spanningComponent != null) {
            throw new IllegalArgumentException("spanning component already added");
        }
        this.spanningComponent = component;
        
        if(initialSpanningLabel != null) {
            remove(initialSpanningLabel);
            initialSpanningLabel = null;
        }
        if(finalSpanningLabel != null) {
            remove(finalSpanningLabel);
            finalSpanningLabel = null;
        }
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(1,1,1,1);
        gridBagConstraints.weightx = horizontalJustification == HorizontalJustification.FILL ? 1.0 : 0.0;
        // Weight 1.0 with vertical fill makes this component absorb all extra height in place of
        // the removed filler labels.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.anchor = horizontalAnchor(horizontalJustification);
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.fill = horizontalJustification == HorizontalJustification.FILL ? GridBagConstraints.BOTH : GridBagConstraints.VERTICAL;
        add(component, gridBagConstraints);
        this.spanningComponent = component;
    }

    @Override
    public void addComponent(JComponent component) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(1,1,1,1);
        gridBagConstraints.weightx = horizontalJustification == HorizontalJustification.FILL ? 1.0 : 0.0;
        gridBagConstraints.weighty = 0.0;
        gridBagConstraints.anchor = horizontalAnchor(horizontalJustification);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = 1;

        // The top filler is added at most once, before the first component, and never once a
        // spanning component exists.
        if(spanningComponent == null && initialSpanningLabel == null && verticalJustification != VerticalJustification.TOP) {
            gridBagConstraints.weighty = 1.0;
            gridBagConstraints.fill = GridBagConstraints.VERTICAL;
            initialSpanningLabel = new JLabel();
            add(initialSpanningLabel, gridBagConstraints);
        }

        gridBagConstraints.fill = horizontalJustification == HorizontalJustification.FILL ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;

        // The bottom filler is taken out and re-added after the new component so it stays last;
        // fillers F1 and F2 around A become F1, A, B, F2 when B is added.
        if (finalSpanningLabel != null) {
            remove(finalSpanningLabel);
        }
        gridBagConstraints.weighty = 0.0;
        add(component, gridBagConstraints);
        if (spanningComponent == null && verticalJustification != VerticalJustification.BOTTOM) {
            gridBagConstraints.weighty = 1.0;
            gridBagConstraints.fill = GridBagConstraints.VERTICAL;
            if(finalSpanningLabel == null) {
                finalSpanningLabel = new JLabel();
            }
            add(finalSpanningLabel, gridBagConstraints);
        }
    }
}
