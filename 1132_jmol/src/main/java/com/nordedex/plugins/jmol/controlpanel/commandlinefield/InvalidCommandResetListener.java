/*
 * Restores the command field after the invalid-command delay by emptying its text, setting black
 * text and enabling it again.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class InvalidCommandResetListener implements ActionListener {
    final InvalidCommandHighlighter owner;

    InvalidCommandResetListener(InvalidCommandHighlighter owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        // The reset goes through invokeNowOrLater, so the field is changed on the Swing thread, as
        // in the highlighter's own call.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                owner.field.setText("");
                owner.field.setForeground(Color.BLACK);
                owner.field.setEnabled(true);
            }
        });
    }
}
