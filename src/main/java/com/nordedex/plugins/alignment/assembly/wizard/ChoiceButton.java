/*
 * Shows one wizard answer as a button with its value in bold at the top left, padded by INSET_SIZE
 * on every side and coloured with the dark panel and text colours.
 */
package com.nordedex.plugins.alignment.assembly.wizard;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.laf.UI;

import java.awt.Dimension;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

class ChoiceButton extends GButton {

    // Fixed button size with padding, so long answer labels wrap inside the button
    private static final int BUTTON_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 60;
    private static final int INSET_SIZE = 20;

    public ChoiceButton(WizardNode.Answer toDisplay) {
        super("<html><strong>" + toDisplay.value + "</strong></html>");
        setVerticalAlignment(SwingConstants.TOP);
        setHorizontalAlignment(SwingConstants.LEFT);
        setBorder(new EmptyBorder(INSET_SIZE, INSET_SIZE, INSET_SIZE, INSET_SIZE));
        Dimension dimension = new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT);
        setPreferredSize(dimension);
        // Minimum and maximum match the preferred size, so the enclosing MigLayout cannot stretch
        // or shrink the button.
        setMinimumSize(dimension);
        setMaximumSize(dimension);
        setBackground(UI.General.getPanelDarkColor());
        setForeground(UI.General.getTextColor());
    }
}
