package com.nordedex.plugins.jmol.controlpanel.commandlinefield;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.jmol.ScriptWriter;

/**
* Simple class for holding state and listening to the ScriptWriter while we run a script
*
*/
class CommandSubmission {
    /**
     * Each submission listens until its command fails or completes, then removes itself. If
     * neither notification arrives, it stays registered.
     */
    private final ScriptWriter.ScriptListener2 listener;
    private boolean started = false;

    CommandSubmission(final CommandLineField field, final Runnable toRunOnSuccessfulCommand, final ScriptWriter writer, final String command) {
        // reset the search field
        field.setPopupEnabled(false);
        field.setText("");
        field.revalidate();
        field.setPopupEnabled(true);
        // Store the command by using a listener
        listener = new ScriptWriter.ScriptListener2() {
            public void onNotification(ScriptWriter.Notification noti, Object[] info) {
                // Only the start notification for this exact command counts. Completions of other
                // scripts before this one starts are therefore ignored.
                if(noti == ScriptWriter.Notification.STARTED && ScriptWriter.isStartedFor(info, command)){
                    started = true;
                }
                // On failure the command is not saved to history and the success callback is never
                // run.
                if(noti == ScriptWriter.Notification.BAD_COMMAND && ScriptWriter.isBadCommandFor(info, command)){
                    // Reset the command line, since the current command was not good (apparently)
                    resetField(field);
                    writer.removeListener(listener);
                    return;
                }
                // The completion is not matched to the command, so the started flag is what ties
                // it to this submission.
                if (noti == ScriptWriter.Notification.COMPLETED && started) {
                    field.saveDictionaryWord(command);
                    writer.removeListener(listener);
                    toRunOnSuccessfulCommand.run();
                }
            }
        };
        writer.addListener(listener);
    }

    private static void resetField(final CommandLineField field) {
        // The border change runs on the Swing thread, whichever thread delivers the notification.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                field.setNormalBorder();
            }
        });
    }
}
