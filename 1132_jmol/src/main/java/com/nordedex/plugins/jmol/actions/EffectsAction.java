/*
 * Supplies the "Effects" menu of toggles whose checked state follows the scripts seen in the
 * writer's output. getActions builds spin, antialiasing and slabbing toggles, a divider, then
 * three stereo toggles. Each JmolToggleAction listens to output itself; stereo and slabbing
 * toggles also get a listener that calls actionToggled when output is a state or load script. The
 * three stereo toggles are linked so that output turning one on unchecks the other two. setActive
 * uses the spin toggle kept from the latest getActions call.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class EffectsAction extends ActionContextBase {

    /**
     * Null until getActions has run; replaced on each call.
     */
    private JmolToggleAction spinToggle;

    EffectsAction(SaveAction action) {
        super(action);
    }

    @Override
    protected GeneiousActionOptions getOptions() {
        return new GeneiousActionOptions("Effects", null, loadIcon("effects16.png"));
    }

    @Override
    protected List<GeneiousAction> getActions(ScriptWriter writer, SelectionTracker selection) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        spinToggle = createSpinAction(writer);
        actions.add(spinToggle);
        actions.add(createAntialiasingAction(writer));
        actions.add(createSlabbingAction(writer));
        actions.add(new GeneiousAction.Divider());
        actions.addAll(createStereoActions(writer));
        return actions;
    }

    private JmolToggleAction createAntialiasingAction(ScriptWriter writer) {
        // Several prefixes let output match with a space or "="; for "set antialiasdisplay = true"
        // two prefixes tie at index 0, the longer " =" one wins, and the remaining "true" reads as
        // on.
        return new JmolToggleAction(writer, "Antialiasing", "Use antialiasing (slow and pretty)", Arrays.asList("set antialiasdisplay ", "set antialiasdisplay=", "set antialiasdisplay ="), false);
    }

    private JmolToggleAction createSpinAction(ScriptWriter writer) {
        return new JmolToggleAction(writer, "Spin", "Make the molecule spin", Collections.singletonList("spin "), false);
    }

    private List<JmolToggleAction> createStereoActions(ScriptWriter writer) {
        List<JmolToggleAction> stereoActions = Arrays.asList(
                createStereoAction(writer),
                createRedBlueAction(writer),
                createRedGreenAction(writer)
        );
        linkExclusive(writer, stereoActions);
        return stereoActions;
    }

    private JmolToggleAction createStereoAction(ScriptWriter writer) {
        JmolToggleAction action = new JmolToggleAction(writer, "Stereo", "Stereo rendering by placing two images side by side and rotated", Collections.singletonList("stereo "), false);
        linkToScript(writer, action);
        return action;
    }

    private JmolToggleAction createRedBlueAction(ScriptWriter writer) {
        return createStereoVariantAction(writer, "red/blue", "redblue");
    }

    private JmolToggleAction createRedGreenAction(ScriptWriter writer) {
        return createStereoVariantAction(writer, "red/green", "redgreen");
    }

    private JmolToggleAction createStereoVariantAction(ScriptWriter writer, String variant, final String script) {
        // Sends "stereo redblue" or "stereo redgreen" when checked, and only that word counts as
        // on, so "stereo on" leaves the toggle unchanged while "stereo off" unchecks it.
        JmolToggleAction toggle = new JmolToggleAction(writer, "Stereo " + variant, "Red/blue stereo rendering ", Collections.singletonList("stereo "), false) {
            @Override
            protected String onScript() {
                return script;
            }

            @Override
            protected String[] onStrings() {
                return new String[]{onScript()};
            }
        };
        linkToScript(writer, toggle);
        return toggle;
    }

    private JmolToggleAction createSlabbingAction(ScriptWriter writer) {
        // Checking sends "slab 50;depth 0;slab on" and unchecking sends the same prefix with
        // "off"; output is read only where this whole prefix appears verbatim.
        JmolToggleAction action = new JmolToggleAction(writer, "Slabbing", "Display 50% of the molecule based on clipping planes", Collections.singletonList("slab 50;depth 0;slab "), false);
        linkToScript(writer, action);
        return action;
    }

    //Ensures that only 1 of the JmolToggleAction's is selected.  This could be inefficient, but hey ho.
    private void linkExclusive(ScriptWriter writer, final List<JmolToggleAction> toggles) {
        writer.addOutputListener(new ScriptWriter.OutputListener() {
            public void outputReceived(String lastOutput) {
                // Every ordered pair of distinct toggles is checked, so output "stereo redblue" is
                // on only for the red/blue toggle and unchecks Stereo and red/green.
                for(JmolToggleAction a : toggles) {
                    for(JmolToggleAction b : toggles) {
                        if(a == b) continue;
                        if(b.isOn(lastOutput) == Boolean.TRUE) {
                            a.setSelected(false);
                        }
                    }
                }
            }
        });
    }

    private void linkToScript(ScriptWriter writer, final JmolToggleAction toggle) {
        writer.addOutputListener(new ScriptWriter.OutputListener() {
            public void outputReceived(String lastOutput) {
                // Lower-cased first because isStartScript compares against lower-case text;
                // actionToggled then receives whatever isOn reads from the original output.
                if(JmolToggleAction.isStartScript(lastOutput.toLowerCase())) {
                    toggle.actionToggled(null, toggle.isOn(lastOutput));
                }
            }
        });
    }

    public void setActive(boolean active) {
        //Stops the spinning once this is no longer active.
        if(!active && spinToggle != null) {
            // actionToggled with false sends "spin off"; an unchecked toggle sends nothing.
            if(spinToggle.isSelected()) {
                spinToggle.actionToggled(null, false);
            }
        }
    }
}
