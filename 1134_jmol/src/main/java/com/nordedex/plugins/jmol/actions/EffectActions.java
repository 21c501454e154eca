/*
 * Builds the Effects submenu of toggles that each send an on/off Jmol command and follow the
 * scripts the runner executes. Each toggle tracks its setting through its own listener. Stereo,
 * both colored stereo variants and slabbing add a second listener that re-sends their command when
 * a state or load script runs. The three stereo toggles share the "stereo " prefix, and one more
 * listener clears each of them whenever another is reported on.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.JmolScriptRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class EffectActions extends ActionGroup {
    EffectActions(SaveAction saveAction) {
        super(saveAction);
    }

    @Override
    protected GeneiousActionOptions createOptions() {
        return new GeneiousActionOptions("Effects", null, loadIcon("effects16.png"));
    }

    @Override
    protected List<GeneiousAction> createActions(JmolScriptRunner scriptRunner, ActionContext selectionListener) {
        // List order is menu order: spin, antialiasing and slabbing, a divider, then the three
        // stereo toggles.
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        result.add(createSpinToggle(scriptRunner));
        result.add(createAntialiasToggle(scriptRunner));
        result.add(createSlabToggle(scriptRunner));
        result.add(new GeneiousAction.Divider());
        result.addAll(createStereoToggles(scriptRunner));
        return result;
    }

    private JmolToggleAction createAntialiasToggle(JmolScriptRunner scriptRunner) {
        // Three spellings are matched so that 'set antialiasdisplay true', 'set
        // antialiasdisplay=true' and 'set antialiasdisplay = true' all update the check mark;
        // switching on sends the first spelling plus 'on'.
        return new JmolToggleAction(scriptRunner, "Antialiasing", "Use antialiasing (slow and pretty)", Arrays.asList("set antialiasdisplay ", "set antialiasdisplay=", "set antialiasdisplay ="), false);
    }

    private JmolToggleAction createSpinToggle(JmolScriptRunner scriptRunner) {
        return new JmolToggleAction(scriptRunner, "Spin", "Make the molecule spin", Collections.singletonList("spin "), false);
    }

    private List<JmolToggleAction> createStereoToggles(JmolScriptRunner scriptRunner) {
        List<JmolToggleAction> result = Arrays.asList(
            createStereoToggle(scriptRunner),
            createRedBlueToggle(scriptRunner),
            createRedGreenToggle(scriptRunner)
        );
        linkExclusive(scriptRunner, result);
        return result;
    }


    private JmolToggleAction createStereoToggle(JmolScriptRunner scriptRunner) {
        JmolToggleAction toggle = new JmolToggleAction(scriptRunner, "Stereo", "Stereo rendering by placing two images side by side and rotated", Collections.singletonList("stereo "), false);
        syncWithScript(scriptRunner, toggle);
        return toggle;
    }

    private JmolToggleAction createRedBlueToggle(JmolScriptRunner scriptRunner) {
        return createStereoVariant(scriptRunner, "red/blue", "redblue");
    }

    private JmolToggleAction createRedGreenToggle(JmolScriptRunner scriptRunner) {
        return createStereoVariant(scriptRunner, "red/green", "redgreen");
    }


    private JmolToggleAction createStereoVariant(JmolScriptRunner scriptRunner, String name, final String script) {
        // Overriding onScript makes switching on send 'stereo redblue' or 'stereo redgreen'.
        // Overriding onStrings makes only that mode word count as on, so 'stereo on' gives null
        // rather than true for these variants.
        JmolToggleAction toggle = new JmolToggleAction(scriptRunner, "Stereo " + name, "Red/blue stereo rendering ", Collections.singletonList("stereo "), false) {
            @Override
            protected String onScript() {
                return script;
            }

            @Override
            protected String[] onStrings() {
                return new String[]{onScript()};
            }
        };
        syncWithScript(scriptRunner, toggle);
        return toggle;
    }

    private JmolToggleAction createSlabToggle(JmolScriptRunner scriptRunner) {
        // The whole three-command sequence is the start string, so switching on sends 'slab
        // 50;depth 0;slab on', and only scripts containing that full sequence change the check
        // mark.
        JmolToggleAction toggle = new JmolToggleAction(scriptRunner, "Slabbing", "Display 50% of the molecule based on clipping planes", Collections.singletonList("slab 50;depth 0;slab "), false);
        syncWithScript(scriptRunner, toggle);
        return toggle;
    }

    private void linkExclusive(JmolScriptRunner scriptRunner, final List<JmolToggleAction> toggles) {
        scriptRunner.addScriptListener(new JmolScriptRunner.ScriptListener() {
            @Override
            public void scriptExecuted(String script) {
                for (JmolToggleAction doable : toggles) {
                    for (JmolToggleAction other : toggles) {
                        if (doable == other) continue;
                        // For 'stereo redblue' only the red/blue toggle reports TRUE, so the plain
                        // and red/green toggles are unselected while red/blue is left alone;
                        // autoboxed results are the shared Boolean.TRUE, so the identity test
                        // works and skips null.
                        if (other.isOn(script) == Boolean.TRUE) {
                            doable.setSelected(false);
                        }
                    }
                }
            }

        });
    }

    private void syncWithScript(JmolScriptRunner scriptRunner, final JmolToggleAction toggle) {
        scriptRunner.addScriptListener(new JmolScriptRunner.ScriptListener() {
            @Override
            public void scriptExecuted(String script) {
                // After a load or state script the toggle's command is sent again for the state
                // isOn reports: a bare load followed by a newline gives the default false, so the
                // slab toggle sends 'slab 50;depth 0;slab off'.
                if (JmolToggleAction.isStartScript(script.toLowerCase())) {
                    boolean isOn = toggle.isOn(script);
                    toggle.actionToggled(null, isOn);
                }
            }
        });
    }

}
