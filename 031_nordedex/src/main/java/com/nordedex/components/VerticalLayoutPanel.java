/*
 * Stacks components top to bottom in a GridBagLayout, one per row, and uses empty labels with
 * vertical weight to take the spare height. With TOP only a trailing spacer is used, with BOTTOM
 * only a leading spacer, and with CENTER both, which splits the spare height above and below the
 * stack. The trailing spacer is removed and re-added on every call so it always stays below the
 * newest component.
 */
package com.nordedex.components;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Stacks components vertically using a GridBagLayout, with empty labels taking up the spare vertical space.
 */ 
public class VerticalLayoutPanel extends LayoutPanel {

    private VerticalLayoutPanel$HorizontalJustification horizontalJustification;
    private VerticalLayoutPanel$VerticalJustification verticalJustification;

    private JLabel initialSpanningLabel = null;
    private JLabel finalSpanningLabel = null;

    private JComponent spanningComponent;

    /**
     * @param fillHorizontal whether or not the components should fill the horizontal
     */
    public VerticalLayoutPanel(boolean top, boolean fillHorizontal) {
        // top false gives CENTER, not BOTTOM; fillHorizontal false gives LEFT.
        this(fillHorizontal ? VerticalLayoutPanel$HorizontalJustification.FILL : VerticalLayoutPanel$HorizontalJustification.LEFT,
                    top ? VerticalLayoutPanel$VerticalJustification.TOP : VerticalLayoutPanel$VerticalJustification.CENTER);
    }
    
    public VerticalLayoutPanel(VerticalLayoutPanel$HorizontalJustification horizontalJustification,
                               VerticalLayoutPanel$VerticalJustification verticalJustification) {
        this.horizontalJustification = horizontalJustification;
        this.verticalJustification = verticalJustification;

        setLayout(new GridBagLayout());
    }

    /**
     * FILL falls through to CENTER along with CENTER itself.
     */
    private int getAnchor(VerticalLayoutPanel$HorizontalJustification horizontal) {
        if(horizontal == VerticalLayoutPanel$HorizontalJustification.LEFT) {
            return GridBagConstraints.WEST;
        }
        else if(horizontal == VerticalLayoutPanel$HorizontalJustification.RIGHT) {
            return GridBagConstraints.EAST;
        }
        else {
            return GridBagConstraints.CENTER;
        }
    }

    @Override
    public void addComponent(JComponent component) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(1, 1, 1, 1);
        // Only FILL gives the component horizontal weight, so it can widen with the panel.
        constraints.weightx = horizontalJustification == VerticalLayoutPanel$HorizontalJustification.FILL ? 1 : 0;
        constraints.weighty = 0;
        constraints.anchor = getAnchor(horizontalJustification);
        // REMAINDER ends the row, so each component added gets its own row.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.gridheight = 1;

        // The leading spacer is added once, on the first call, so it sits above every component;
        // TOP skips it.
        if(spanningComponent == null && initialSpanningLabel == null && verticalJustification != VerticalLayoutPanel$VerticalJustification.TOP) {
            constraints.weighty = 1.0;
            constraints.fill = GridBagConstraints.VERTICAL;
            initialSpanningLabel = new JLabel();
            add(initialSpanningLabel, constraints);
        }

        // The constraints are shared with the spacer, so fill and weighty are reset here;
        // otherwise the component would take the spacer's vertical weight.
        constraints.fill = horizontalJustification == VerticalLayoutPanel$HorizontalJustification.FILL ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        if(finalSpanningLabel != null) {
            // Removing the trailing spacer before adding the component, then adding it back, moves
            // it to the last row.
            remove(finalSpanningLabel);
        }
        constraints.weighty = 0;

        add(component, constraints);

        // BOTTOM skips the trailing spacer, so only the leading one pushes the stack down.
        if(spanningComponent == null && verticalJustification != VerticalLayoutPanel$VerticalJustification.BOTTOM) {
            constraints.weighty = 1.0;
            constraints.fill = GridBagConstraints.VERTICAL;
            if(finalSpanningLabel == null) {
                finalSpanningLabel = new JLabel();
            }
            add(finalSpanningLabel, constraints);
        }
    }


}
