/*
 * A label option that shows warning text with a small warning icon, and hides the label and drops
 * the icon when the text is empty. When bold is set, the text is drawn in bold and padded with
 * eight trailing spaces.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Font;

import javax.swing.JLabel;

public class WarningOption extends Options.LabelOption {

    private final boolean bold;

    public WarningOption(String warning, boolean bold) {
        // The padding is applied to the initial label here, and to later labels in updateWarning.
        super(warning, warning + (bold ? "        " : ""));
        this.bold = bold;
        updateIcon(warning);
    }

    private void updateIcon(String name) {
        // No icon for an empty string, otherwise the 16-pixel warning icon.
        setIcon(name.equals("") ? null : IconUtilities.getIcons("warning16.png", "warning24.png", "warning32.png", "warning48.png", "warning64.png").getIcon16());
    }

    private String withPadding(String name) {
        return name + (bold ? "        " : "");
    }

    public void updateWarning(String newLabel) {
        ((JLabel) getComponent()).setText(withPadding(newLabel));
        ((JLabel) getComponent()).setVisible(!newLabel.equals(""));
        // The padded text is shown, but visibility and the icon depend on the unpadded text, so an
        // empty warning stays hidden even in bold mode.
        updateIcon(newLabel);
    }

    @Override
    protected JLabel createComponent() {
        JLabel component = super.createComponent();
        if (bold) component.setFont(component.getFont().deriveFont(Font.BOLD));
        return component;
    }
}
