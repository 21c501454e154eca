/*
 * Handles the timer tick after the invalid-command message. Through
 * ThreadUtilities.invokeNowOrLater it clears the field's text, sets the foreground to black and
 * re-enables the field.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ResetCommandListener implements ActionListener {
    /**
     * The task is kept only to reach its field.
     */
    final InvalidCommandTask task;

     ResetCommandListener(InvalidCommandTask task) {
        this.task = task;
    }

    public void actionPerformed(ActionEvent e) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                task.field.setText("");
                task.field.setForeground(Color.BLACK);
                task.field.setEnabled(true);
            }
        });
    }
}
