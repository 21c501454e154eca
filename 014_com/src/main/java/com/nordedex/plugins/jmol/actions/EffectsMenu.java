/*
 * Builds the Effects submenu of on/off toggles: spin, antialiasing and slabbing, then a divider
 * and three stereo modes. Each JmolToggleAction writes its start string plus on or off to the
 * ScriptWriter, and it tracks its checked state from scripts passing through the writer. Extra
 * writer listeners added here keep the stereo toggles mutually exclusive. They also make the
 * stereo and slab toggles re-send their script whenever a start script is written.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class EffectsMenu extends ActionMenu {
    @Override
    protected GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Effects", null, loadIcon("effects16.png"));
    }

    @Override
    protected List<GeneiousAction> createActions(ScriptWriter writer, SelectionTracker tracker) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(spinAction(writer));
        actions.add(antialiasAction(writer));
        actions.add(slabAction(writer));
        actions.add(new GeneiousAction.Divider());
        actions.addAll(stereoGroup(writer));
        return actions;
    }

    private JmolToggleAction antialiasAction(ScriptWriter writer) {
        // Three spellings let isOn recognise 'set antialiasdisplay true', '=true' and '= true' in
        // written scripts. Only the first spelling is used when the toggle writes, giving 'set
        // antialiasdisplay on' or 'set antialiasdisplay off'.
        return new JmolToggleAction(writer, "Antialiasing", "Use antialiasing (slow and pretty)",
                Arrays.asList("set antialiasdisplay ", "set antialiasdisplay=", "set antialiasdisplay ="),
                false);
    }

    private JmolToggleAction spinAction(ScriptWriter writer) {
        return new JmolToggleAction(writer, "Spin", "Make the molecule spin", Collections.singletonList("spin "), false);
    }

    private List<JmolToggleAction> stereoGroup(ScriptWriter writer) {
        List<JmolToggleAction> stereo = Arrays.asList(
                stereoAction(writer),
                redBlueAction(writer),
                redGreenAction(writer));
        // Exclusivity is registered once over the whole list, after all three toggles exist.
        syncExclusive(writer, stereo);
        return stereo;
    }

    private JmolToggleAction stereoAction(ScriptWriter writer) {
        JmolToggleAction action = new JmolToggleAction(writer, "Stereo", "Stereo rendering by placing two images side by side and rotated", Collections.singletonList("stereo "), false);
        bindAutoToggle(writer, action);
        return action;
    }

    private JmolToggleAction redBlueAction(ScriptWriter writer) {
        return stereoVariantAction(writer, "red/blue", "redblue");
    }

    private JmolToggleAction redGreenAction(ScriptWriter writer) {
        return stereoVariantAction(writer, "red/green", "redgreen");
    }

    private JmolToggleAction stereoVariantAction(ScriptWriter writer, String stereoType, final String onScript) {
        // With onScript 'redblue', switching on writes 'stereo redblue'. Because onStrings is
        // overridden to match, isOn reads that script as on for this toggle. A plain 'stereo on'
        // is neither on nor off here, so it leaves this toggle unchanged.
        JmolToggleAction action = new JmolToggleAction(writer, "Stereo " + stereoType, "Red/blue stereo rendering ", Collections.singletonList("stereo "), false) {
            @Override
            protected String onScript() {
                return onScript;
            }

            @Override
            protected String[] onStrings() {
                return new String[] {onScript()};
            }
        };
        bindAutoToggle(writer, action);
        return action;
    }

    private JmolToggleAction slabAction(ScriptWriter writer) {
        // The whole prefix is the start string, so switching on writes 'slab 50;depth 0;slab on'.
        // Because getLastEnd searches for the full prefix, a bare 'slab on' written elsewhere is
        // not matched.
        JmolToggleAction action = new JmolToggleAction(writer, "Slabbing", "Display 50% of the molecule based on clipping planes", Collections.singletonList("slab 50;depth 0;slab "), false);
        bindAutoToggle(writer, action);
        return action;
    }

    // Only one stereo mode can be on at a time
    private void syncExclusive(ScriptWriter writer, final List<JmolToggleAction> actions) {
        writer.addListener(new ScriptWriter.ScriptWriteListener() {
            public void scriptWritten(String script) {
                for(JmolToggleAction outer : actions) {
                    for(JmolToggleAction inner : actions) {
                        if(outer == inner) {
                            continue;
                        }
                        // For example, writing 'stereo redgreen' makes the red/green toggle report
                        // on, so Stereo and Stereo red/blue are unchecked. A null result, meaning
                        // the script does not mention that toggle, changes nothing.
                        Boolean innerIsOn = inner.isOn(script);
                        // The reference comparison works because an autoboxed true is always the
                        // cached Boolean.TRUE, and it also skips null without unboxing.
                        if(innerIsOn == Boolean.TRUE) {
                            outer.setSelected(false);
                        }
                    }
                }
            }
        });
    }

    // Re-applies the toggle's script whenever a fresh state is loaded
    private void bindAutoToggle(ScriptWriter writer, final JmolToggleAction toggle) {
        writer.addListener(new ScriptWriter.ScriptWriteListener() {
            public void scriptWritten(String script) {
                // The script is lowercased so that a capitalised state header still counts as a
                // start script.
                if(JmolToggleAction.isStartScript(script.toLowerCase())) {
                    // Sends the state parsed from the new script back through actionToggled, which
                    // rewrites the toggle's own command, for example 'slab 50;depth 0;slab off'.
                    toggle.actionToggled(null, toggle.isOn(script));
                }
            }
        });
    }
}
