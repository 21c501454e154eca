/*
 * An on/off menu toggle kept in step with a Jmol script stream. Clicking it writes the first start
 * string followed by an on word or 'off'. Every script written through the same ScriptWriter is
 * parsed by isOn, and a recognised state updates the check mark. The two flags stop each path from
 * feeding back into the other.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.awt.event.ActionEvent;
import java.util.List;

class JmolToggleAction extends GeneiousAction.ToggleAction {
    private final ScriptWriter writer;
    /**
     * True only while setSelectedFromScript runs, so actionToggled does not echo a script back to
     * the writer.
     */
    private boolean settingFromScript = false;
    /**
     * True only during this toggle's own write, so its listener does not re-parse the script it
     * just sent.
     */
    private boolean settingFromButton = false;
    private final List<String> startStrings;
    /**
     * The state reported for a start script that never mentions this toggle.
     */
    private final boolean dfault;

    JmolToggleAction(ScriptWriter writer, String title, String description, List<String> startStrings, boolean dfault) {
        super(new GeneiousActionOptions(title, description).setProOnly(true));
        this.writer = writer;
        writer.addListener(getListener());
        this.startStrings = startStrings;
        this.dfault = dfault;
    }

    @Override
    public void actionToggled(ActionEvent e, boolean selected) {
        if(!settingFromScript) {
            settingFromButton = true;
            // Only the first start string is written, for example 'spin on' or 'spin off';
            // subclasses change the on word through onScript.
            writer.write(startStrings.get(0) + (selected ? onScript() : "off"));
            settingFromButton = false;
        }
    }

    protected String onScript() {
        return "on";
    }

    /**
     * The words that count as on after a start string. A subclass that overrides onScript
     * overrides this as well, so its own writes parse as on.
     */
    protected String[] onStrings() { return JmolToggleAction.onStrings; }


    private ScriptWriter.ScriptWriteListener getListener() {
        return new ScriptWriter.ScriptWriteListener() {
            public void scriptWritten(String script) {
                if(settingFromButton) {
                    return;
                }
                // Null means the script says nothing about this toggle, so the check mark is left
                // as it is.
                Boolean isOn = isOn(script);
                if(isOn != null) {
                    setSelectedFromScript(isOn);
                }
            }
        };
    }

    protected void setSelectedFromScript(boolean selected) {
        settingFromScript = true;
        setSelected(selected);
        settingFromScript = false;

    }

    private static final String[] onStrings = new String[] {"on", "true"};
    private static final String[] offStrings = new String[] {"off", "false"};

    Boolean isOn(String script) {
        // Example with start string 'spin ': for 'reset\nspin on', lastEnd points just past 'spin
        // ', the state is 'on', and the result is true.
        int lastEnd = getLastEnd(script, startStrings);
        if(lastEnd != -1) {
            String state = script.substring(lastEnd).trim();
            // On words are checked before off words. Matching is case-sensitive and only tests the
            // start of the remaining text.
            for(String str: onStrings()) {
                if(state.startsWith(str)) {
                    return true;
                }
            }
            for(String str : offStrings) {
                if(state.startsWith(str)) {
                    return false;
                }
            }
        }
        // When the start string is absent or its state word is not recognised, only a start script
        // yields a value, namely the default; any other script gives null.
        if(isStartScript(script)) {
            return dfault;    
        }
        return null;
    }

    static boolean isStartScript(String script) {
        // A state dump is recognised by its header or by a bare load line. bindAutoToggle
        // lowercases the script before calling this, while isOn passes it as written.
        return script.startsWith("# jmol state") || script.equals("load\n");
    }

    // Index just past the last occurrence of any candidate; longer candidates win ties
    private static int getLastEnd(String script, List<String> candidates) {
        int lastMatchStart = -1;
        String startMatching = null;
        for(String candidate : candidates) {
            int start = script.lastIndexOf(candidate);
            // Example: in 'set antialiasdisplay = true', both 'set antialiasdisplay ' and 'set
            // antialiasdisplay =' start at 0, and the longer one wins. The end lands after '=', so
            // the state reads 'true'. The tie branch runs only after a match is found, so
            // startMatching is never null there.
            if(start != -1 && (start > lastMatchStart ||
                    (start == lastMatchStart && candidate.length() > startMatching.length()))) {
                lastMatchStart = start;
                startMatching = candidate;
            }
        }
        if(startMatching == null) {
            return -1;
        } else {
            return lastMatchStart+startMatching.length();
        }
    }
}
