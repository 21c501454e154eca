/*
 * Shows a status message for one script run. The first start whose script contains the target sets
 * the writer's status text. The next completion, or an error mentioning the target, restores the
 * default text and detaches the listener.
 */
package com.nordedex.plugins.jmol;

/**
 * Listens for a script starting and completing and sets the status text accordingly.
 */
public class StatusScriptListener implements ScriptWriter.NotificationListener {
    private final ScriptWriter writer;
    private final String targetString;
    private final String statusText;
    private boolean started = false;

    public StatusScriptListener(ScriptWriter writer, String targetString, String statusText) {
        this.writer = writer;
        this.targetString = targetString;
        this.statusText = statusText;
    }


    public static void attachStatusListener(String statusText, String targetString, ScriptWriter writer) {
        writer.addNotificationListener(new StatusScriptListener(writer, targetString, statusText));
    }

    @Override
    public void onNotification(ScriptWriter.Notification notification, Object[] args) {
        // Matches by substring, so target "spin" fires for "spin on\n". A completion before any
        // match is ignored, while a matching error ends the listener even if the script never
        // started.
        if (notification == ScriptWriter.Notification.STARTED && ((String)args[2]).contains(targetString)) {
            writer.setStatusText(statusText);
            started = true;
        } else if (started && notification == ScriptWriter.Notification.COMPLETED) {
            writer.setDefaultStatusText();
            writer.removeNotificationListener(this);
        } else if (notification == ScriptWriter.Notification.BAD_COMMAND && ScriptWriter.messageContains(args, targetString)) {
            writer.setDefaultStatusText();
            writer.removeNotificationListener(this);
        }
    }
}
