/*
 * Watches one submitted command through the script writer's notifications after clearing the
 * field. When the command has started and then completes, it is saved as a dictionary word and
 * onDone runs. A bad-command notice that mentions it shows the invalid-command message instead.
 * Either outcome unregisters the listener, so each checker reacts to a single command.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.jmol.ScriptWriter;

class CommandLineScriptChecker {
    private final ScriptWriter.NotificationListener listener;
    /**
     * Set by STARTED, so a COMPLETED notice that arrives before this command has started is
     * ignored.
     */
    private boolean commandStarted = false;


    CommandLineScriptChecker(final CommandLineField field, final Runnable onDone, final ScriptWriter writer, final String command) {
        // clear the field and reset its popup
        field.setPopupEnabled(false);
        field.setText("");
        field.revalidate();
        field.setPopupEnabled(true);

        listener = new ScriptWriter.NotificationListener() {
            public void onNotification(ScriptWriter.Notification notification, Object[] args) {
                if(notification == ScriptWriter.Notification.STARTED && ScriptWriter.messageEquals(args, command)) {
                    commandStarted = true;
                }
                if(notification == ScriptWriter.Notification.BAD_COMMAND && ScriptWriter.hasMessageContaining(args, command)) {
                    showInvalidCommand(field);
                    // On a bad command, onDone is not run and the word is not saved to the
                    // dictionary.
                    writer.removeNotificationListener(listener);
                }
                else if(notification == ScriptWriter.Notification.COMPLETED && commandStarted) {
                    field.saveDictionaryWord(command);
                    writer.removeNotificationListener(listener);
                    onDone.run();
                }
            }
        };
        writer.addNotificationListener(listener);
    }

    private static void showInvalidCommand(CommandLineField field) {
        ThreadUtilities.invokeNowOrLater(new InvalidCommandHighlighter(field));
    }

}
