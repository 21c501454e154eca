/*
 * Wraps a Jmol viewer for sending script commands and hearing back about them. Scripts sent before
 * setOutputEnabled is called are queued and evaluated in order when it is called. After that they
 * go straight to evalString, and sendScript drops them while output is disabled. A
 * JmolStatusListener on the viewer classifies Jmol's script status messages as STARTED, COMPLETED
 * or BAD_COMMAND notifications for registered listeners. Each evaluated script is also passed in
 * lower case to output listeners. ScriptCommandListener uses these notifications to pause the
 * shared ScriptSelectionSource while a bracketed run of commands executes. Status label updates
 * are posted to the Swing event thread.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.jmol.controlpanel.structuretree.ScriptSelectionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.jmol.api.JmolStatusListener;
import org.jmol.api.JmolViewer;

/**
 * The ScriptWriter makes it easy to send scripting commands to the Jmol viewer.
 * <p/>
 * This class also maintains a pending scripts list which is flushed once the viewer is ready.
 */
public class ScriptWriter {
    private final JmolViewer viewer;
    /**
     * Stays false until setOutputEnabled is called, and while false sendScript queues instead of
     * evaluating.
     */
    private boolean ready = false;
    private List<String> pendingScripts = new ArrayList<String>();
    List<OutputListener> outputListeners = new ArrayList<OutputListener>();
    List<NotificationListener> notificationListeners = new ArrayList<NotificationListener>();
    private boolean notificationsEnabled = true;

    private final ScriptSelectionSource selectionListener;

    private final RootPanel.StatusLabel statusLabel;

    public ScriptWriter(JmolViewer viewer, RootPanel.StatusLabel statusLabel) {
        this.viewer = viewer;
        // The selection source is created even without a viewer, so getSelectionListener always
        // returns an object.
        this.selectionListener = new ScriptSelectionSource();
        // With a null viewer, no selection or status listener is attached.
        if(viewer != null) {
            viewer.addSelectionListener(selectionListener);
        }
        installJmolStatusListener();

        this.statusLabel = statusLabel;
    }

    public void showStatusText(final String text) {
        // Both status methods can be called from any thread, because the label change is handed to
        // invokeNowOrLater.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                statusLabel.setText(text);
            }
        });
    }

    public void showDefaultStatus() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                statusLabel.setDefaultText();
            }
        });
    }

    public ScriptSelectionSource getSelectionListener() {
        return selectionListener;
    }

    /**
     * Registers a one-shot listener. It pauses the selection listener when startCommand begins,
     * keeps it paused until the first completion after endCommand has begun, then removes itself.
     */
    public void addScriptListener(String startCommand, String endCommand) {
        addNotificationListener(new ScriptCommandListener(startCommand, endCommand));        
    }

    private class ScriptCommandListener implements NotificationListener {
        private final String startCommand;
        private final String endCommand;
        /**
         * Set once the end command has started, and only completions after that point re-enable
         * selection handling.
         */
        private boolean started = false;

        ScriptCommandListener(String startCommand, String endCommand) {
            this.startCommand = startCommand;
            this.endCommand = endCommand;
        }


        public void onNotification(Notification notification, Object[] arguments) {

            if(matchesCommand(startCommand, notification, arguments)) {
                // pause the selection listener while the commands run
                selectionListener.setEnabled(false);
            }
            if(matchesCommand(endCommand, notification, arguments)) {
                started = true;
            }
            // Each call carries a single notification kind, so the COMPLETED that re-enables
            // arrives in a later call than the end command's STARTED. Removing this listener
            // during dispatch works because notifyCallback loops over a copy of the list.
            if(started && notification == Notification.COMPLETED) {
                selectionListener.setEnabled(true);

                removeNotificationListener(this);
            }
        }

        private boolean matchesCommand(String command, Notification notification, Object[] arguments) {
            // The code treats arguments[2] as the script text, which sendScript always ends with a
            // newline. So the command is compared in that form: startCommand "select *" matches
            // only "select *\n".
            return notification == Notification.STARTED
                        && arguments.length > 2
                        && ensureNewline(command).equals(arguments[2]);
        }
    }

    public enum Notification {
        STARTED,
        COMPLETED,
        BAD_COMMAND
    }

    public void addNotificationListener(NotificationListener notificationListener) {
        notificationListeners.add(notificationListener);
    }

    public void removeNotificationListener(NotificationListener notificationListener) {
        notificationListeners.remove(notificationListener);
    }

    private void installJmolStatusListener() {
        if(viewer == null) {
            return; // not much point installing it if our viewer isn't around!
        }
        // Only notifyCallback does any work. The other callbacks do nothing or return null or
        // empty values.
        viewer.setJmolStatusListener(new JmolStatusListener() {
            public void setCallbackFunction(String callbackType, String callbackFunction) {
            }

            public void notifyCallback(int type, Object[] data) {
                if(notificationsEnabled) {
                    // The message in data[1] is tested for error, then completed, then started, so
                    // a message that matches more than one test is reported only as the first. The
                    // loop runs over a copy so that listeners can unregister themselves while
                    // being notified.
                    for (NotificationListener listener : new ArrayList<NotificationListener>(notificationListeners)) {
                        if(isBadCommand(data)) {
                            listener.onNotification(Notification.BAD_COMMAND, data);
                        } else if(isCompleted(data)) {
                            listener.onNotification(Notification.COMPLETED, data);
                        } else if (isStarted(data)) {
                            listener.onNotification(Notification.STARTED, data);
                        }
                    }
                }
            }

            public boolean notifyEnabled(int type) {
                return false;
            }

            public String eval(String strEval) {
                return null;
            }

            public float[][] functionXY(String functionName, int nX, int nY) {
                return new float[0][];
            }

            public String createImage(String fileName, String type, Object text_or_bytes, int quality) {
                return null;
            }

            public Hashtable getRegistryInfo() {
                return null;
            }

            public void handlePopupMenu(int i, int i1) {
            }

            public void showConsole(boolean showConsole) {
            }

            public void showUrl(String urlString) {
            }

            public String dialogAsk(String type, String fileName) {
                return null;
            }

            private boolean isBadCommand(final Object[] data) {
                return matchesPrefixSuffix(data, "script error", "") || matchesPrefixSuffix(data, "script compiler error", "");
            }

            private boolean isCompleted(final Object[] data) {
                return matchesPrefixSuffix(data, "script completed", "");
            }

            private boolean isStarted(final Object[] data) {
                // Example: "Script 3 started" lowercases to "script 3 started", which has the
                // prefix "script " and the suffix " started".
                return matchesPrefixSuffix(data, "script ", " started");
            }

            private boolean matchesPrefixSuffix(final Object[] data, final String prefix, final String suffix) {
                // A null message matches none of the three kinds.
                if(data[1] == null) {
                    return false;
                }
                String message = data[1].toString().toLowerCase();
                return message.startsWith(prefix) && message.endsWith(suffix);
            }
        });
    }

    /**
     * Sets whether the Jmol viewer will take commands, then flushes any scripts queued so far.
     *
     * @param output Whether the viewer is enabled.
     */
    public void setOutputEnabled(boolean output) {
        // RootPanel calls this after trying to load the document. It marks the writer ready even
        // when output is false, and then flushes the queue.
        this.enabled = output;
        ready = true;
        flushPending();
    }

    /**
     * Defaults to true, so scripts sent before setOutputEnabled are queued rather than dropped.
     */
    private boolean enabled = true;

    public void addOutputListener(OutputListener outputListener) {
        outputListeners.add(outputListener);
    }

    /**
     * Sends a script to the viewer, or queues it until the viewer is ready.
     *
     * @param selectX The script to send.
     */
    public void sendScript(String selectX) {
        if(!enabled) {
            return;
        }
        // The newline added here is the same one the command listener expects when it compares
        // script text in status callbacks.
        selectX = withNewline(selectX);
        if (ready) {
            evalScript(selectX);
        } else {
            pendingScripts.add(selectX);
        }
    }

    private static String withNewline(String s) {
        return ensureNewline(s);
    }

    private static String ensureNewline(String s) {
        if (!s.endsWith("\n")) {
            s += "\n";
        }
        return s;
    }

    private void flushPending() {
        for (String script : pendingScripts) {
            evalScript(script);
        }
        // An immutable empty list is enough here, because ready is already true and sendScript
        // only adds to the queue while ready is false.
        pendingScripts = Collections.emptyList();
    }

    private void evalScript(String script) {
        String returnString = viewer.evalString(script);
        // Jmol is expected to return null or "pending". This is checked only when assertions are
        // enabled.
        assert returnString == null || returnString.equals("pending");
        if(notificationsEnabled) {
            // Output listeners receive the script as sent, trailing newline included, in lower
            // case.
            notifyOutputListeners(script.toLowerCase());
        }
    }

    private void notifyOutputListeners(String output) {
        for(OutputListener outputListener : outputListeners) {
            outputListener.onOutput(output.toLowerCase());
        }
    }

    public static boolean hasMessageContaining(Object[] data, String message) {
        // Returns true when data[1], cast to String, contains the message directly followed by a
        // space and "<". For example, "abc" matches "x abc <y".
        return ((String) data[1]).contains(message + " <");
    }

    public static boolean messageEquals(Object[] data, String message) {
        // Compares data[2] with the message plus a trailing newline, the same form sendScript
        // produces.
        return data[2].equals(ensureNewline(message));
    }

    public static interface OutputListener {
        public void onOutput(String line);
    }

    public interface NotificationListener {
        void onNotification(Notification notification, Object[] arguments);
    }
}
