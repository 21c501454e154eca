/*
 * Follows one submitted command. It clears the field at once, then listens to the writer's
 * notifications. If the command is reported bad, it flashes an invalid-command message. If a
 * completion follows a matching start, it saves the command to history and runs the success
 * callback. In both cases the listener then removes itself from the writer.
 */
package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.jmol.ScriptWriter;

class CommandRunner {
    private final ScriptWriter.NotificationListener listener;
    /**
     * This becomes true only after a STARTED notification for this command, so an earlier
     * COMPLETED notification does not count as success.
     */
    private boolean started = false;

    CommandRunner(final CommandLineField field, final Runnable onSuccess, final ScriptWriter writer, final String command) {
        // The popup is switched off around the clearing, so emptying the text does not open the
        // history list.
        field.setPopupEnabled(false);
        field.setText("");
        field.revalidate();
        field.setPopupEnabled(true);

        listener = new ScriptWriter.NotificationListener() {
            public void onNotification(ScriptWriter.Notification notification, Object[] message) {
                if(notification == ScriptWriter.Notification.STARTED && ScriptWriter.isStartOf(message, command)) {
                    started = true;
                }

                if (notification == ScriptWriter.Notification.BAD_COMMAND && ScriptWriter.messageContains(message, command)) {
                    showInvalid(field);
                    writer.removeNotificationListener(listener);
                } else if (notification == ScriptWriter.Notification.COMPLETED && started) {
                    field.saveDictionaryWord(command);
                    writer.removeNotificationListener(listener);
                    onSuccess.run();
                }
            }

        };
        writer.addNotificationListener(listener);
    }

    private static void showInvalid(CommandLineField field) {
        ThreadUtilities.invokeNowOrLater(new InvalidCommandRunnable(field));
    }
}
