/*
 * Follows one typed command through script execution and reacts to the outcome. The constructor
 * clears the field and registers a one-off listener on the script writer. A STARTED notice for
 * this command arms the listener. A later COMPLETED then saves the command as a dictionary word. A
 * BAD_COMMAND notice for the command instead flashes "Invalid command" for a second. In either
 * case the listener removes itself.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.plugins.jmol.ScriptWriter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

class CommandExecutor {

    /**
     * Set only when the STARTED notice is for this command, so a COMPLETED from some other script
     * before this one starts saves nothing.
     */
    private boolean started = false;

    private final ScriptWriter.ScriptExecutionListener listener;

    CommandExecutor(final CommandLineField field, final ScriptWriter scriptWriter, final String command) {
        // The popup is switched off while the text is cleared and back on afterwards, so the
        // clearing runs with no popup.
        field.setPopupEnabled(false);
        field.setText("");
        field.revalidate();
        field.setPopupEnabled(true);
        listener = new ScriptWriter.ScriptExecutionListener() {
            public void scriptExecuted(ScriptWriter.Notification notification, Object[] info) {
                if (notification == ScriptWriter.Notification.STARTED && ScriptWriter.isScriptStartFor(info, command)) {
                    started = true;
                }
                if (notification == ScriptWriter.Notification.BAD_COMMAND
                        && ScriptWriter.isErrorFor(info, command)) {
                    showInvalidCommand(field);
                    scriptWriter.removeScriptExecutionListener(listener);
                } else if (notification == ScriptWriter.Notification.COMPLETED && started) {
                    field.saveDictionaryWord(command);
                    scriptWriter.removeScriptExecutionListener(listener);
                }
            }
        };
        scriptWriter.addScriptExecutionListener(listener);
    }

    /**
     * Disables the field and shows the message, then a one-shot 1000 ms Swing timer clears it,
     * resets the text colour to black and re-enables the field.
     */
    private static void showInvalidCommand(final CommandLineField field) {
        field.setEnabled(false);
        field.setText("Invalid command");
        field.revalidate();
        Timer timer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                field.setText("");
                field.setForeground(Color.BLACK);
                field.setEnabled(true);
            }
        });
        timer.setRepeats(false);
        timer.start();
    }
}
