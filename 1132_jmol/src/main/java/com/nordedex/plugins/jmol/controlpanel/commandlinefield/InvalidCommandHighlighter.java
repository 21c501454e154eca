/*
 * Disables the command field, shows an "Invalid command" message and starts a one-shot timer that
 * hands control to InvalidCommandResetListener one second later.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.utilities.NamedTimer;

import javax.swing.Timer;

final class InvalidCommandHighlighter implements Runnable {
    final CommandLineField field;

    InvalidCommandHighlighter(CommandLineField field) {
        this.field = field;
    }

    public void run() {
        field.setEnabled(false);
        field.setText("Invalid command");
        field.revalidate();

        // The delay is 1000 ms, and setRepeats(false) makes the timer fire once.
        Timer timer = new NamedTimer("JMolCommandTimer", 1000, new InvalidCommandResetListener(this));
        timer.setRepeats(false);
        timer.start();
    }
}
