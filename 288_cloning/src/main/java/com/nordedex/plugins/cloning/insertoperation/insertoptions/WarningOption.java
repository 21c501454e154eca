/*
 * A label option that shows warning text with an icon when the text is non-empty, and optionally
 * draws it bold with trailing spaces. setWarningText updates the text, visibility and icon
 * together.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Font;

import javax.swing.JLabel;

/**
* A warning displayed with or without a little warning icon
*/
public class WarningOption extends Options.LabelOption {
    private final boolean bold;

    public WarningOption(String warning, boolean bold) {
        // The same eight-space padding is also added in decorateText, so the two must stay alike.
        super(warning, warning + (bold ? "        " : "")); // Padding after bold text
        this.bold = bold;
        updateIcon(warning);
    }

    private void updateIcon(String warning) {
        // An empty string clears the icon; any other text gets the 16-pixel icon.
        setIcon(warning.equals("") ? null : IconUtilities.getIcons(new String[]{"warning16.png", "warning24.png", "warning32.png", "warning48.png", "warning64.png"}).getIcon16());
    }

    private String decorateText(String warning) {
        return warning + (bold ? "        " : "");
    }


    public void setWarningText(String warning) {
        ((JLabel) getComponent()).setText(decorateText(warning));
        ((JLabel) getComponent()).setVisible(!warning.equals(""));
        updateIcon(warning);
    }

    @Override
    protected JLabel createComponent() {
        JLabel c = super.createComponent();
        // Bold is applied only when the component is created; the flag is final and cannot change
        // later.
        if(bold) {
            c.setFont(c.getFont().deriveFont(Font.BOLD));
        }
        return c;
    }
}
