/*
 * Follows one submitted command from start to finish. The constructor clears the field, turning
 * the popup off and then on again so that the history popup closes, and registers a listener with
 * the script runner. A STARTED event that matches the command sets started. A matching BAD_COMMAND
 * shows the invalid-command message and unregisters the listener. A COMPLETED event that comes
 * after started saves the command to history, unregisters the listener and runs the success
 * callback.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.jmol.JmolScriptRunner;

class CommandRunner {

    private final JmolScriptRunner.ScriptListener2 listener;
    /**
     * Without this flag, a COMPLETED event that arrives before this command has started would
     * count as success. COMPLETED itself is not checked against the command text.
     */
    private boolean started = false;

    CommandRunner(final CommandLineField field, final Runnable toRunOnSuccessfulCommand, final JmolScriptRunner writer, final String command) {
        field.setPopupEnabled(false);
        field.setText("");
        field.revalidate(); //this is required so that the popup actually hides itself

        field.setPopupEnabled(true);

        listener = new JmolScriptRunner.ScriptListener2() {
            public void onEvent(JmolScriptRunner.Notification notification, Object[] data) {
                if(notification == JmolScriptRunner.Notification.STARTED) {
                    if(JmolScriptRunner.matchesStartedScript(data, command)) {
                        started = true;
                    }
                }
            	
                // A bad command unregisters the listener without saving to history or running the
                // success callback.
                if(notification == JmolScriptRunner.Notification.BAD_COMMAND) {
                    if(JmolScriptRunner.matchesBadCommand(data, command)) {
                        showInvalidCommand(field);
                        writer.removeListener(this);
                    }
                } else if(notification == JmolScriptRunner.Notification.COMPLETED && started) {
                    field.saveDictionaryWord(command);
                    writer.removeListener(this);

                    toRunOnSuccessfulCommand.run();
                }
            }
        };
        writer.addListener(listener);
    }

    private static void showInvalidCommand(CommandLineField field) {
        // The message and timer in InvalidCommandTask are run through
        // ThreadUtilities.invokeNowOrLater.
        ThreadUtilities.invokeNowOrLater(new InvalidCommandTask(field));
    }
}
