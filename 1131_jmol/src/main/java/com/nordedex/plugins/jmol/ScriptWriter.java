/*
 * Routes all script text bound for a Jmol viewer through one point, and turns Jmol's status
 * callbacks back into typed events. sendCommand adds a trailing newline to each script. It then
 * either evaluates the script at once or queues it until setEnabled marks the viewer loaded and
 * runs the queue in order. Each evaluated script is reported in lower case to the
 * CommandListeners. In the other direction, the status listener installed on the viewer classifies
 * each callback as an error, a completion or a start and passes it to the NotificationListeners,
 * which may remove themselves while being notified. trackScript uses this to lift and then restore
 * suppression of the shared selection tracker around a script run.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.jmol.controlpanel.structuretree.StructureTreeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jmol.api.JmolStatusListener;
import org.jmol.api.JmolViewer;
import org.jmol.c.CBK;

/**
 * Sends commands to the Jmol viewer and tracks the scripts it runs, notifying listeners of commands and script progress.
 */
public class ScriptWriter {
    private final JmolViewer viewer;
    /**
     * Set by setEnabled and never cleared; until then sendCommand queues scripts instead of
     * evaluating them.
     */
    private boolean loaded = false;
    /**
     * Holds newline-terminated scripts in arrival order until flushPending runs them. Afterwards
     * it is an immutable empty list, which works only because loaded stays true, so nothing is
     * added again.
     */
    private List<String> pendingCommands = new ArrayList<String>();
    List<CommandListener> commandListeners = new ArrayList<CommandListener>();
    List<NotificationListener> notificationListeners = new ArrayList<NotificationListener>();
    private boolean notifying = true;
    /**
     * One listener per writer, registered with the viewer and switched between suppressed and
     * unsuppressed by CommandTrackingListener.
     */
    private final StructureTreeListener selectionTracker;
    private final RootPanel.StatusLabel statusLabel;
    /**
     * When false, sendCommand drops commands outright rather than queuing them.
     */
    private boolean enabled = true;

    /**
     * With a null viewer, no selection or status listener is installed, so no notification ever
     * reaches the listeners; the status label is still stored.
     */
    public ScriptWriter(JmolViewer viewer, RootPanel.StatusLabel statusLabel) {
        this.viewer = viewer;
        selectionTracker = new StructureTreeListener();
        if (viewer != null) {
            viewer.addSelectionListener(selectionTracker);
        }
        installStatusListener();
        this.statusLabel = statusLabel;
    }

    public void setStatusText(final String text) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                statusLabel.setText(text);
            }
        });
    }


    public void setDefaultStatusText() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                statusLabel.setDefaultText();
            }
        });
    }


    public StructureTreeListener getSelectionTracker() {
        return selectionTracker;
    }

    /**
     * Registers a one-shot listener. The selection tracker stops being suppressed when a script
     * equal to startString starts. It is suppressed again at the first completion after a script
     * equal to endString has started, and the listener then removes itself. Passing the same
     * string twice brackets a single script.
     */
    public void trackScript(String startString, String endString) {
        addNotificationListener(new CommandTrackingListener(startString, endString));
    }

    private class CommandTrackingListener implements NotificationListener {
        private final String startString;
        private final String endString;
        private boolean started = false;

        CommandTrackingListener(String startString, String endString) {
            this.startString = startString;
            this.endString = endString;
        }

        @Override
        public void onNotification(Notification notification, Object[] info) {
            if (matchesStart(startString, notification, info)) {
                selectionTracker.setSuppressed(false);
            }
            if (matchesStart(endString, notification, info)) {
                started = true;
            }
            if (started && notification == Notification.COMPLETED) {
                selectionTracker.setSuppressed(true);
                removeNotificationListener(this);
            }
        }

        /**
         * Only STARTED notifications with a script at index 2 can match. The text is
         * newline-terminated first, because sendCommand passes scripts in that form; so "select
         * all" matches "select all\n" exactly.
         */
        private boolean matchesStart(String string, Notification notification, Object[] info) {
            return notification == Notification.STARTED &&
                    info.length > 2 &&
                    ensureTrailingNewline(string).equals(info[2]);
        }
    }

    public static interface NotificationListener {
        void onNotification(Notification notification, Object[] info);
    }

    public enum Notification {
        STARTED,
        COMPLETED,
        BAD_COMMAND,
    }

    public static interface CommandListener {
        void onCommand(String command);
    }

    public void addNotificationListener(NotificationListener listener) {
        notificationListeners.add(listener);
    }

    public void removeNotificationListener(NotificationListener listener) {
        notificationListeners.remove(listener);
    }

    private void installStatusListener() {
        if (viewer == null) {
            return;
        }
        viewer.setJmolStatusListener(new JmolStatusListener() {
            public void setCallbackFunction(String s, String s1) {
            }

            public void notifyCallback(CBK cbk, Object[] objects) {
                //What we are doing here is listening to the messages that Jmol sends out while running scripts and getting what we need from there.
                if (notifying) {
                    // Iterates over a copy so that a listener may remove itself during the loop
                    // without a ConcurrentModificationException. The if-else chain gives each
                    // message at most one type, and the error test comes first, so an error is
                    // never also reported as started or completed.
                    for (NotificationListener listener : new ArrayList<NotificationListener>(notificationListeners)) {
                        if (isErrorMessage(objects)) {
                            listener.onNotification(Notification.BAD_COMMAND, objects);
                        } else if (isCompletedMessage(objects)) {
                            listener.onNotification(Notification.COMPLETED, objects);
                        } else if (isStartedMessage(objects)) {
                            listener.onNotification(Notification.STARTED, objects);
                        }
                    }
                }
            }

            private boolean isErrorMessage(Object[] arguments) {
                return matchesScriptMessage(arguments, "script error", "") ||
                        matchesScriptMessage(arguments, "script compiler error", "");
            }

            private boolean isCompletedMessage(Object[] arguments) {
                return matchesScriptMessage(arguments, "script completed", "");
            }

            private boolean isStartedMessage(Object[] arguments) {
                return matchesScriptMessage(arguments, "script ", " started");
            }

            // Compares against the lower-cased text of element 1, so case in Jmol's message does
            // not matter; a null element 1 never matches. For example, "Script abc Started" counts
            // as a start, because it begins with "script " and ends with " started".
            private boolean matchesScriptMessage(Object[] objects, String prefix, String suffix) {
                if (objects[1] == null) {
                    return false;
                }
                String message = objects[1].toString().toLowerCase();
                return message.startsWith(prefix) && message.endsWith(suffix);
            }

            // These remaining interface methods have empty bodies or return empty, null or fixed
            // values; only notifyCallback does any work.
            public boolean notifyEnabled(CBK cbk) {
                return false;
            }

            public String eval(String s) {
                return null;
            }

            public float[][] functionXY(String s, int i, int i1) {
                return new float[0][];
            }

            public float[][][] functionXYZ(String s, int i, int i1, int i2) {
                return new float[0][][];
            }

            public String createImage(String s, String s1, Object o, int i) {
                return null;
            }

            public Hashtable registryInfo() {
                return null;
            }

            public void onResize(int i, int i1) {
            }

            public void setWaiting(boolean b) {
            }

            public void showUrl(String s) {
            }

            public int[] resizeInnerPanel(String s) {
                return new int[0];
            }

            public Map<String, Object> getJSpecViewProperty(String s) {
                return null;
            }

            public String getInfo(String s, String s1) {
                return null;
            }

            public Map getRegistryInfo() {
                return registryInfo();
            }
        });
    }

    /**
     * Runs the queued scripts even when called with false, because flushPending evaluates them
     * directly without checking enabled.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        loaded = true; //we cheat a bit by assuming Jmol is loaded as soon as this method is called.
        flushPending();
    }

    /**
     * Lets you execute this method on commands sent to this writer
     */
    public void addCommandListener(CommandListener listener) {
        commandListeners.add(listener);
    }

    /**
     * Both queued and direct scripts reach Jmol newline-terminated, so listeners compare against
     * the same form; commands sent while disabled are lost rather than queued.
     */
    public void sendCommand(String command) {
        if (!enabled) {
            return;  //ignore command.
        }
        command = normalizeScript(command);
        if (loaded) {
            evaluateScript(command);
        } else {
            pendingCommands.add(command);
        }
    }

    /**
     * Makes sure the script passed to Jmol is newline terminated.
     */
    private static String normalizeScript(String command) {
        return ensureTrailingNewline(command);
    }

    private static String ensureTrailingNewline(String command) {
        if (!command.endsWith("\n")) {
            command += "\n";
        }
        return command;
    }


    /**
     * Evaluates the commands that were queued before Jmol was loaded.
     */
    private void flushPending() {
        for (String command : pendingCommands) {
            evaluateScript(command);
        }
        pendingCommands = Collections.emptyList();
    }

    /**
     * The viewer receives the script in its original case while command listeners get it
     * lower-cased, so listener matching such as JmolToggleAction.isOn must use lower-case
     * keywords. The assertion expects evalString to return null or "pending".
     */
    private void evaluateScript(String script) {
        final String view = viewer.evalString(script);
        assert view == null || view.equals("pending");
        if (notifying) {
            notifyCommandListeners(script.toLowerCase());
        }
    }

    private void notifyCommandListeners(String script) {
        for (CommandListener commandListener : commandListeners) {
            commandListener.onCommand(script.toLowerCase());
        }
    }

      /**
       * Element 1 must be a String. The text must be followed by " <": with "spin", this is true
       * for a message containing "spin <".
       */
      public static boolean messageContains(Object[] info, String substring) {
        return ((String)info[1]).contains(substring + " <");
    }

    /**
     * Exact comparison of element 2 with the newline-terminated text; this is the same test as in
     * CommandTrackingListener, minus its type and length checks.
     */
    public static boolean isStartOf(Object[] info, String string) {
        return info[2].equals(ensureTrailingNewline(string));
    }
}
