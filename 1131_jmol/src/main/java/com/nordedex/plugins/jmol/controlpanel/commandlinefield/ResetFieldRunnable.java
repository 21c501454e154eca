/*
 * The last step of the invalid-command flash. It clears the field, restores black text and
 * re-enables input, reaching the field through the timer listener's runnable.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import java.awt.Color;

class ResetFieldRunnable implements Runnable {
    final ResetTimerListener timerListener;

    ResetFieldRunnable(ResetTimerListener timerListener) {
        this.timerListener = timerListener;
    }

    public void run() {
        timerListener.runnable.field.setText("");
        timerListener.runnable.field.setForeground(Color.BLACK);
        timerListener.runnable.field.setEnabled(true);
    }
}
