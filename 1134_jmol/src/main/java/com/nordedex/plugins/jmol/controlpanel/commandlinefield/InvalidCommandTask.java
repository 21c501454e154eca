/*
 * Shows "Invalid command" in the disabled field, then starts a one-shot 1000 ms timer whose
 * ResetCommandListener clears the text and re-enables the field.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.utilities.NamedTimer;

import javax.swing.Timer;

final class InvalidCommandTask implements Runnable {
    final CommandLineField field;

     InvalidCommandTask(CommandLineField field) {
        this.field = field;
    }

    public void run() {
        // Disabling the field keeps the user from editing the message text while it is shown.
        field.setEnabled(false);
        field.setText("Invalid command");
        field.revalidate();

        Timer resetForegroundColour = new NamedTimer("JMolCommandTimer", 1000, new ResetCommandListener(this));
        resetForegroundColour.setRepeats(false);
        resetForegroundColour.start();
    }
}
