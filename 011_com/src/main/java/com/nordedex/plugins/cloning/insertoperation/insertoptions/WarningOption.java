/*
 * A label option that shows a warning message with a warning icon, optionally bold with trailing
 * padding, whose message can be replaced later, hiding the label when the message is empty.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Font;

import javax.swing.JLabel;

public class WarningOption extends Options.LabelOption {

    private final boolean bold;

    public WarningOption(String message, boolean bold) {
        // Padding is written inline because padIfBold reads a field not yet set during the super
        // call.
        super(message, message + (bold ? "        " : ""));
        this.bold = bold;
        setIcon(message);
    }

    private void setIcon(String message) {
        // An empty message gets no icon, so a blank warning shows nothing.
        setIcon(message.equals("") ? null : IconUtilities.getIcons("warning16.png").getOriginalIcon());
    }

    private String padIfBold(String msg) {
        return msg + (bold ? "        " : "");
    }

    public void setMessage(String message) {
        ((JLabel)getComponent()).setText(padIfBold(message));
        ((JLabel)getComponent()).setVisible(!message.equals(""));
        setIcon(message);
    }

    @Override
    protected JLabel createComponent() {
        JLabel component = super.createComponent();
        if(bold) {
            component.setFont(component.getFont().deriveFont(Font.BOLD));
        }
        return component;

    }
}
