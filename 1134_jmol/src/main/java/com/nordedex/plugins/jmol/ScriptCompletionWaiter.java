package com.nordedex.plugins.jmol;

/**
 * A delayed command for each script that is completed.
 */
public class ScriptCompletionWaiter implements JmolScriptRunner.ScriptListener2 {
    private final JmolScriptRunner runner;
    private final String trigger;
    private final String command;
    private boolean started = false;

    /**
     * @param trigger when the runner starts executing a script containing this string
     * @param command run this command once the script waiting for has completed
     */
    public ScriptCompletionWaiter(JmolScriptRunner runner, String trigger, String command) {
        this.runner = runner;
        this.trigger = trigger;
        this.command = command;
    }


    public static void attach(String command, String trigger, JmolScriptRunner runner) {
        ScriptCompletionWaiter listener = new ScriptCompletionWaiter(runner, trigger, command);
        runner.addNotificationListener(listener);
    }

    @Override
    public void notificationReceived(JmolScriptRunner.Notification notification, Object[] data) {
        // The third data element is read as the text of the script that just started; only a
        // script containing the trigger arms this waiter and stores the pending command.
        if(notification == JmolScriptRunner.Notification.STARTED && ((String)data[2]).contains(trigger)) {
            runner.setPendingCommand(command);
            started = true;
        } else if(started && notification == JmolScriptRunner.Notification.COMPLETED) {
            runner.runPendingCommand();
            // Removing itself makes the waiter fire at most once per attach.
            runner.removeNotificationListener(this);
        } else if(notification == JmolScriptRunner.Notification.BAD_COMMAND && JmolScriptRunner.badCommandMatches(data, trigger)) {
            runner.runPendingCommand();
            runner.removeNotificationListener(this);
        }
    }
}
