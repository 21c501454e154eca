/*
 * A checkbox action that mirrors one viewer setting in both directions. A click calls
 * actionToggled, which sends the first start string followed by onScript() or "off". Output from
 * the writer comes back through the listener registered in the constructor, where isOn reads the
 * word after the latest start string and sets the check state. The two flags break the loop:
 * output arriving while a click is being sent is ignored, and a check change caused by output
 * sends no script.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.awt.event.ActionEvent;
import java.util.List;

class JmolToggleAction extends GeneiousAction.ToggleAction {

    private final ScriptWriter writer;
    private boolean settingFromScript = false;
    private boolean settingFromButton = false;
    private final List<String> startStrings;

    private final boolean defaultValue;

    JmolToggleAction(ScriptWriter writer, String name, String description, List<String> startStrings, boolean defaultValue) {
        super(new GeneiousActionOptions(name, description));
        this.writer = writer;
        writer.addOutputListener(getListener());
        this.startStrings = startStrings;
        this.defaultValue = defaultValue;
    }

    public void actionToggled(ActionEvent e, boolean isSelected) {
        if(!settingFromScript) {
            settingFromButton = true;
            // Only the first start string is used to send, e.g. "set antialiasdisplay " + "on".
            writer.sendScript(startStrings.get(0) + (isSelected ? onScript() : "off"));
            settingFromButton = false;
        }
    }

    protected String onScript() {
        return "on";
    }

    protected String[] onStrings() {
        return onStrings;
    }

    private ScriptWriter.OutputListener getListener() {
        return new ScriptWriter.OutputListener() {
            public void outputReceived(String scriptOnServer) {
                // settingFromButton is true only while sendScript runs inside actionToggled.
                if(!settingFromButton) {
                    Boolean isOn = isOn(scriptOnServer);
                    if(isOn != null) {
                        setSelectedFromScript(isOn);
                    }
                }
            }
        };
    }

    protected void setSelectedFromScript(boolean selected) {
        settingFromScript = true;
        setSelected(selected);
        settingFromScript = false;
    }

    private static final String[] onStrings = {"on", "true"};
    private static final String[] offStrings = {"off", "false"};

    /**
     * Returns true or false when the text after the last start string begins with an on or off
     * word, the default for a state or load script with no such word, and null otherwise; with
     * start "spin ", "spin off" gives false and "zoom 100" gives null.
     */
    Boolean isOn(final String scriptOnServer) {
        int lastEnd = getLastEnd(scriptOnServer, startStrings);
        if(lastEnd != -1) {
            String afterStart = scriptOnServer.substring(lastEnd).trim();
            for (String onString : onStrings()) {
                if (afterStart.startsWith(onString)) {
                    return true;
                }
            }
            for (String offString : offStrings) {
                if(afterStart.startsWith(offString)) {
                    return false;
                }
            }
        }
        // Also reached when the start string is found but followed by neither an on nor an off
        // word.
        if(isStartScript(scriptOnServer)){
            return defaultValue;
        }
        return null;
    }

    static boolean isStartScript(String line) {
        // Note that these strings must be lower case, for the isStartScript()
        // call within the listener.
        return line.startsWith("# jmol state") || line.equals("load\n");
    }

    private static int getLastEnd(String scriptOnServer, List<String> startStrings) {
        int bestIndex = -1;
        String lastStartString = null;
        for(String startString : startStrings) {
            int possibleIndex = scriptOnServer.lastIndexOf(startString);
            if(possibleIndex != -1) {
                // On a tie in position the longer start string wins; lastStartString is set
                // whenever bestIndex has moved off -1, so a tie can only occur after it is set.
                if(possibleIndex > bestIndex || (possibleIndex == bestIndex && startString.length() > lastStartString.length())) {
                    bestIndex = possibleIndex;
                    lastStartString = startString;
                }
            }
        }
        if(lastStartString == null) return -1;
        // Index just past the chosen start string, so the caller's substring begins at the value.
        return bestIndex + lastStartString.length();
    }

}
