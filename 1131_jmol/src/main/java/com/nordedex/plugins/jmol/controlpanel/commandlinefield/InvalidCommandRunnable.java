/*
 * Disables the field and shows "Invalid command". It then starts a one-shot one-second timer whose
 * ResetTimerListener later clears the field and re-enables it.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.utilities.NamedTimer;

import javax.swing.Timer;

class InvalidCommandRunnable implements Runnable {
    final CommandLineField field;

    InvalidCommandRunnable(CommandLineField field) {
        this.field = field;
    }

    public void run() {
        field.setEnabled(false);
        field.setText("Invalid command");
        field.revalidate();
        Timer timer = new NamedTimer("JMolCommandTimer", 1000, new ResetTimerListener(this));
        timer.setRepeats(false);
        timer.start();
    }
}
