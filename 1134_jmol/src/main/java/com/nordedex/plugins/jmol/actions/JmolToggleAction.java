/*
 * A checkable action that sends its first start string followed by 'on' or 'off' when clicked, and
 * updates its check mark whenever an executed script sets the same switch. Two flags break the
 * cycle. settingFromButton makes its own listener ignore scripts run while it is sending.
 * settingFromScript makes actionToggled ignore calls made while setSelectedFromScript applies a
 * state.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.JmolScriptRunner;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Represents a Jmol command that is switched on or off
 *
 */
class JmolToggleAction extends GeneiousAction.ToggleAction {

    private final JmolScriptRunner writer;
    private boolean settingFromScript = false;
    private boolean settingFromButton = false;
    private final List<String> startStrings;
    private final boolean dfault;

    JmolToggleAction(JmolScriptRunner writer, final String name, final String description,
                     List<String> startStrings, boolean dfault) {
        super(new GeneiousActionOptions(name, description));
        this.writer = writer;
        writer.addScriptListener(getListener());
        this.startStrings = startStrings;
        this.dfault = dfault;
    }

    public void actionToggled(ActionEvent e, boolean isNowSelected) {
        if(settingFromScript) return;
        settingFromButton = true;
        // For start strings ['spin '], selecting sends 'spin on' and deselecting sends 'spin off';
        // subclasses change the on word through onScript.
        writer.runScript(startStrings.get(0) + (isNowSelected ? onScript() : "off"));
        settingFromButton = false;
    }

    protected String onScript() {
        return "on";
    }

    protected String[] onStrings() {
        return onStrings;
    }

    private JmolScriptRunner.ScriptListener getListener() {
        return new JmolScriptRunner.ScriptListener() {
            @Override
            public void scriptExecuted(String script) {
                if (settingFromButton) return;
                Boolean result = isOn(script);
                if (result != null) {
                    setSelectedFromScript(result);
                }
            }
        };
    }

    /**
     * We set the selected state <em>very</em> carefully to avoid triggering that snake-like cycle
     */
    protected void setSelectedFromScript(boolean selected) {
        settingFromScript = true;
        setSelected(selected);
        settingFromScript = false;
    }

    private static final String[] onStrings = new String[]{"on", "true"};
    private static final String[] offStrings = new String[]{"off", "false"};

    /**
     * Reads the text after the last start string: an on word gives true and an off word gives
     * false. Failing both, a state or load script gives the default, and any other script gives
     * null, meaning the check mark is left alone.
     */
    Boolean isOn(String script) {

        int startEndIndex = getLastEnd(script, startStrings);
        if(startEndIndex != -1) {
            String rest = script.substring(startEndIndex).trim();
            for (String on : onStrings()) {
                if (rest.startsWith(on)) return true;
            }
            for (String off : offStrings) {
                if (rest.startsWith(off)) return false;
            }
        }
        if(isStartScript(script)) {
            return dfault;
        }
        return null;
    }

    static boolean isStartScript(String script) {
        return script.startsWith("# jmol state") ||
               script.equals("load\n");
    }

    private static int getLastEnd(String script, List<String> targets) {
        int lastFoundIndex = -1;
        String bestTarget = null;
        for(String target : targets) {
            int index = script.lastIndexOf(target);
            // Later matches win, and at the same index the longer target wins. In 'set
            // antialiasdisplay = true', both 'set antialiasdisplay ' and 'set antialiasdisplay ='
            // start at 0, so the second is chosen and the remainder is 'true'. bestTarget is
            // already set whenever the tie branch runs.
            if(index != -1 && (index > lastFoundIndex || (index == lastFoundIndex && target.length() > bestTarget.length()))) {
                bestTarget = target;
                lastFoundIndex = index;
            }
        }
        if(bestTarget == null) {
            return -1;
        }
        return lastFoundIndex + bestTarget.length();
    }

}
