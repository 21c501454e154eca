/*
 * Builds the Effects submenu of JmolToggleActions: spin, antialiasing and slabbing, a divider,
 * then three mutually exclusive stereo modes. Several toggles register listeners on the
 * ScriptWriter so their selected state follows the commands sent through it. stopSpin works on the
 * spin toggle kept from the last buildActions call, so it does nothing before buildActions has
 * run.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class EffectsMenu extends MenuBuilder {

    /**
     * Kept so stopSpin can switch spin off; null until buildActions runs, and replaced on each
     * later call.
     */
    private JmolToggleAction spinToggle;

    EffectsMenu(SaveAction saveAction) {
        super(saveAction);
    }

    @Override
    protected GeneiousActionOptions options() {
        return new GeneiousActionOptions("Effects", null, IconUtilities.getIconsFromPrefix("effect"));
    }

    @Override
    protected List<GeneiousAction> buildActions(ScriptWriter writer, SelectionTracker selection) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        
        spinToggle = createSpinToggle(writer);
        actions.add(spinToggle);

        actions.add(createAntialiasToggle(writer));
        actions.add(createSlabToggle(writer));
        actions.add(new GeneiousAction.Divider());
        actions.addAll(createStereoToggles(writer));
        return actions;
    }

    private JmolToggleAction createAntialiasToggle(ScriptWriter writer) {
        // The list holds three spacings of the same "set antialiasdisplay" prefix: with a trailing
        // space, with "=" and with " =".
        return new JmolToggleAction(writer, "Antialiasing", "Use antialiasing (slow and pretty)", Arrays.asList("set antialiasdisplay ", "set antialiasdisplay=", "set antialiasdisplay ="), false);
    }

    private JmolToggleAction createSpinToggle(ScriptWriter writer) {
        return new JmolToggleAction(writer, "Spin", "Make the molecule spin", Collections.singletonList("spin "), false);
    }

    private List<JmolToggleAction> createStereoToggles(ScriptWriter writer) {
        final List<JmolToggleAction> toggles = Arrays.asList(
                createStereoToggle(writer),
                createRedBlueToggle(writer),
                createRedGreenToggle(writer)
        );
        // Linked only after all three are built, so the shared listener holds the complete list.
        linkExclusiveToggles(writer, toggles);
        return toggles;
    }

    private JmolToggleAction createStereoToggle(ScriptWriter writer) {
        JmolToggleAction toggle = new JmolToggleAction(writer, "Stereo", "Stereo rendering by placing two images side by side and rotated", Collections.singletonList("stereo "), false);
        bindToggle(writer, toggle);
        return toggle;
    }

    private JmolToggleAction createRedBlueToggle(ScriptWriter writer) {
        return createColorStereoToggle(writer, "red/blue", "redblue");
    }

    private JmolToggleAction createRedGreenToggle(ScriptWriter writer) {
        return createColorStereoToggle(writer, "red/green", "redgreen");
    }

    private JmolToggleAction createColorStereoToggle(ScriptWriter writer, String name, final String command) {
        // Only onScript and onStrings differ from the plain Stereo toggle: both yield the bare
        // mode word, such as "redblue", while the constructor still receives the "stereo " prefix
        // shared with the Stereo toggle.
        JmolToggleAction action = new JmolToggleAction(writer, "Stereo " + name, "Red/blue stereo rendering ", Collections.singletonList("stereo "), false) {
            @Override
            protected String onScript() {
                return command;
            }

            @Override
            protected String[] onStrings() {
                return new String[]{onScript()};
            }
        };
        bindToggle(writer, action);
        return action;
    }

    private JmolToggleAction createSlabToggle(ScriptWriter writer) {
        JmolToggleAction toggle = new JmolToggleAction(writer, "Slabbing", "Display " + 50 + "% of the molecule based on clipping planes", Collections.singletonList("slab 50;depth 0;slab "), false);
        bindToggle(writer, toggle);
        return toggle;
    }

    // Turning one of these toggles on deselects the others.
    private void linkExclusiveToggles(ScriptWriter writer, final List<JmolToggleAction> toggles) {
        writer.addCommandListener(new ScriptWriter.CommandListener() {
            @Override
            public void onCommand(String command) {
                for (JmolToggleAction toggle : toggles) {
                    for(JmolToggleAction toggle2 : toggles) {
                        if(toggle != toggle2 && toggle2.isOn(command) == Boolean.TRUE) {
                            toggle.setSelected(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Resyncs a single toggle: when the lowercased command passes isStartScript, actionToggled
     * receives isOn(command), so the toggle's state follows what the command sets.
     */
    private void bindToggle(ScriptWriter writer, final JmolToggleAction toggle) {
        writer.addCommandListener(new ScriptWriter.CommandListener() {
            @Override
            public void onCommand(String command) {
                if (JmolToggleAction.isStartScript(command.toLowerCase())) {
                    toggle.actionToggled(null, toggle.isOn(command));
                }
            }
        });
    }

    /**
     * Acts only when the argument is false and the spin toggle exists and is selected; it is then
     * turned off through actionToggled. A true argument does nothing.
     */
    public void stopSpin(boolean stopSpin) {
        if(!stopSpin) {
            if (spinToggle != null && spinToggle.isSelected()) {
                spinToggle.actionToggled(null, false);
            }
        }
    }
}
