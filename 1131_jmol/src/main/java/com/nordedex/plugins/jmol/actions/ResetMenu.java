/*
 * Builds the Reset submenu with three actions: reset the view, reset everything to Jmol's
 * defaults, and reapply the state stored by SaveAction. A listener on the JmolActionProvider
 * reruns a full reset followed by a restore of the saved state whenever the provider signals a
 * change. Whether Reset to Saved is enabled depends on whether any saved state exists.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.jmol.ScriptWriter;
import com.nordedex.plugins.jmol.StatusScriptListener;

import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListener;

class ResetMenu extends MenuBuilder {
    /**
     * Supplies the saved state script and the SaveAction instance whose enabled flag is read and
     * changed here.
     */
    private final JmolActionProvider provider;

    public ResetMenu(JmolActionProvider provider, final SaveAction saveAction) {
        super(saveAction);
        this.provider = provider;

    }

    @Override
    protected GeneiousActionOptions options() {
        return new GeneiousActionOptions("Reset", null, IconUtilities.getIconsFromPrefix("revert")); 
    }

    @Override
    protected List<GeneiousAction> buildActions(final ScriptWriter writer, final SelectionTracker selection) {
        // Built first because Reset Completely receives it, so it can disable it when no saved
        // state exists.
        final GeneiousAction resetToSaved = createResetToSavedAction(writer, selection, false);
        GeneiousAction resetCompletely = createResetCompletelyAction(writer, selection, resetToSaved, false);

        provider.addListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                GeneiousAction resetToSavedUpdated = createResetToSavedAction(writer, selection, true);
                GeneiousAction resetCompletelyUpdated = createResetCompletelyAction(writer, selection, resetToSaved, true);
                // The full reset runs before the restore so the saved script is applied on top of
                // Jmol's defaults. These copies are made with true, which gives plain
                // NordedexActions rather than ActionThatNeedsSaving wrappers bound to the
                // SaveAction.
                resetCompletelyUpdated.actionPerformed(null);
                resetCompletelyUpdated.setEnabled(provider.getSaveActionInstance().isEnabled());
                resetToSavedUpdated.actionPerformed(null);
                resetToSavedUpdated.setEnabled(!hasNoSavedState());
            }
        });
        return Arrays.asList(
                createResetViewAction(writer, selection, false),
                resetCompletely,
                resetToSaved
        );
    }


    private GeneiousAction createResetViewAction(final ScriptWriter writer, SelectionTracker selection, boolean performNonScriptActions) {
        return new NamedScriptAction("Reset View", "Reset size and position of molecule", selection, saveAction) {
            @Override
            protected void perform() {
                writer.sendCommand("reset");
            }
        }.createAction(performNonScriptActions);
    }

    private GeneiousAction createResetCompletelyAction(final ScriptWriter writer, final SelectionTracker selection, final GeneiousAction resetToSaved, boolean performNonScriptActions) {
        final GeneiousAction resetAction = new NamedScriptAction("Reset Completely", "Reset all aspects of the appearance of the molecule to Jmol's defaults", selection, saveAction) {
            @Override
            protected void perform() {
                resetAll(writer, resetToSaved);
            }
        }.createAction(performNonScriptActions);

        // Any command sent through the writer enables Reset Completely again.
        writer.addCommandListener(new ScriptWriter.CommandListener() {
            @Override
            public void onCommand(String command) {
                resetAction.setEnabled(true);
            }
        });

        return resetAction;
    }

    private boolean hasNoSavedState() {
        // True when SaveAction finds nothing stored, since its getSavedState returns the empty
        // string when there is no document, no stored XML or field, or reading fails.
        return "".equals(provider.getSaveActionInstance().getSavedState());
    }

    private GeneiousAction createResetToSavedAction(final ScriptWriter writer, SelectionTracker selection, boolean performNonScriptActions) {
        return new NamedScriptAction("Reset to Saved", "Reset all aspects of the appearance of the molecule to its last saved state", selection, saveAction) {
            @Override
            protected void perform() {
                restoreSavedState(writer);
            }
        }.createAction(performNonScriptActions);
    }

    private void restoreSavedState(ScriptWriter writer) {
        String scriptToReturnToSavedState = provider.getSavedState();
        // With nothing stored there is no script to send.
        if("".equals(scriptToReturnToSavedState)) {
            return;
        }
        // The status listener is attached and the script tracked before the command is sent; Save
        // is then disabled because the view now matches what is stored.
        StatusScriptListener.attachStatusListener("Restoring saved state...", scriptToReturnToSavedState, writer);
        writer.trackScript(scriptToReturnToSavedState, scriptToReturnToSavedState);
        writer.sendCommand(scriptToReturnToSavedState);
        provider.getSaveActionInstance().setEnabled(false);
    }

    private void resetAll(ScriptWriter writer, GeneiousAction resetToSaved) {
        // Reloads the model, then reapplies fixed display settings: selection halos off, hydrogens
        // shown, everything selected, first model shown.
        writer.sendCommand("load");
        writer.sendCommand("selectionhalos off");
        writer.sendCommand("set showHydrogens true");
        writer.sendCommand("select all");
        writer.sendCommand("frank off"); // no more jmol logo
        writer.sendCommand("model 1");
        if (hasNoSavedState()) {
            provider.getSaveActionInstance().setEnabled(false);
            resetToSaved.setEnabled(false);
        }
    }

    /**
     * Shared shape for the three reset actions: a name and description plus requiresSelection
     * false, so they run even when nothing in the molecule is selected.
     */
    private abstract class NamedScriptAction extends ScriptAction {
        private final String name;
        private final String description;

        NamedScriptAction(String name, String description, SelectionTracker selection, SaveAction saveAction) {
            super(selection, saveAction);
            this.name = name;
            this.description = description;
        }

        @Override
        protected GeneiousActionOptions options() {
            return new NordedexActionOptions(name, description, null, 0.0);
        }

        @Override
        boolean requiresSelection() {
            return false;
        }
    }

}
