/*
 * Runs when the one-shot timer started by InvalidCommandRunnable fires. It hands the field reset
 * to ResetFieldRunnable through ThreadUtilities.invokeNowOrLater.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ResetTimerListener implements ActionListener {
    final InvalidCommandRunnable runnable;

    ResetTimerListener(InvalidCommandRunnable runnable) {
        this.runnable = runnable;
    }

    public void actionPerformed(ActionEvent e) {
        ThreadUtilities.invokeNowOrLater(new ResetFieldRunnable(this));
    }
}
