/*
 * Keeps a toggle menu item and a Jmol setting in step in both directions. Toggling sends a command
 * through the writer, and every command the writer evaluates is parsed to see whether it turns the
 * setting on or off. Two flags stop each direction from echoing back into the other.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * A toggle action that updates its state when the user explicitly sets its state
 * using a command
 */
class JmolToggleAction extends GeneiousAction.ToggleAction {
    private final ScriptWriter writer;
    /**
     * True only while setSelectedFromScript runs; actionToggled sends nothing while it is set.
     */
    private boolean settingFromScript = false;
    /**
     * True only around the writer call, so the command listener ignores the writer's immediate
     * echo of this toggle's own command.
     */
    private boolean settingFromButton = false;
    private final List<String> startStrings;
    private final boolean dfault;

    JmolToggleAction(ScriptWriter writer, String name, String description, List<String> startStrings, boolean dfault) {
        super(new GeneiousActionOptions(name, description));
        this.writer = writer;
        writer.addCommandListener(getListener());
        this.startStrings = startStrings;
        this.dfault = dfault;
    }

    public void actionToggled(ActionEvent event, boolean selected) {
        if (!settingFromScript) {
            settingFromButton = true;
            // The first start string is joined with no separator, so it must end with any needed
            // space: "spin " gives "spin on".
            writer.sendCommand(startStrings.get(0) + (selected ? onScript() : "off"));
            settingFromButton = false;
        }
    }

    protected String onScript() {
        return "on";
    }

    protected String[] onStrings() {
        return onStrings;
    }

    private ScriptWriter.CommandListener getListener() {
        return new ScriptWriter.CommandListener() {
            @Override
            public void onCommand(String script) {
                if (settingFromButton) {
                    return;
                }
                Boolean on = isOn(script);
                if (on != null) {
                    setSelectedFromScript(on);
                }
            }
        };
    }

    protected void setSelectedFromScript(boolean on) {
        settingFromScript = true;
        setSelected(on);
        settingFromScript = false;
    }

    private static final String[] onStrings = new String[]{
            "on",
            "true",
    };

    private static final String[] offStrings = new String[]{
            "off",
            "false",
    };

    /**
     * Uses the last occurrence of any start string, so "spin off; spin on\n" with "spin " yields
     * the tail "on" and returns true. On-words are tested as prefixes before off-words. A state
     * script or a bare "load" yields the default, and null means the toggle is left alone.
     */
    Boolean isOn(String script) {
        int last = getLastEnd(script, startStrings);
        if (last != -1) {
            String subScript = script.substring(last).trim();
            for (String shouldStart : onStrings()) {
                if (subScript.startsWith(shouldStart)) {
                    return true;
                }
            }
            for (String shouldStart : offStrings) {
                if (subScript.startsWith(shouldStart)) {
                    return false;
                }
            }
        }
        if (isStartScript(script)) {
            return dfault;
        }
        return null;
    }

    static boolean isStartScript(String script) {
        return script.startsWith("# jmol state") || script.equals("load\n");
    }

    /**
     * On a tie the longer start string wins: in "set spin on" with "set " and "set spin ", both at
     * 0, the result is 9, just past "set spin ".
     */
    private static int getLastEnd(String script, List<String> startStrings) {
        int found = -1;
        String foundString = null;
        for (String start2 : startStrings) {
            int lastIndexOf = script.lastIndexOf(start2);
            if (lastIndexOf != -1 && (lastIndexOf > found || lastIndexOf == found && start2.length() > foundString.length())) {
                found = lastIndexOf;
                foundString = start2;
            }
        }
        if (foundString == null) {
            return -1;
        }
        return found + foundString.length();
    }
}
