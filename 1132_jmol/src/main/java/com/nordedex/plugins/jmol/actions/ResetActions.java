/*
 * Supplies the "Reset" menu with three entries: reset view, reset completely and reset to saved.
 * Reset completely reloads the model and sends a fixed series of default settings; reset to saved
 * replays the provider's saved state script. Any writer output re-enables reset completely. When
 * the provider reports a change, fresh reset actions are built with test set to true, both are
 * run, defaults first, then the saved state, and each is enabled from the save action and saved
 * state.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptProgress;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListener;

class ResetActions extends ActionContextBase {

    /**
     * Source of the save action and saved state script, and the object whose change events trigger
     * the reset.
     */
    private final JmolActionProvider provider;

    public ResetActions(JmolActionProvider provider, SaveAction saveAction) {
        super(saveAction);
        this.provider = provider;
    }

    @Override
    protected GeneiousActionOptions getOptions() {
        return new GeneiousActionOptions("Reset", null, loadIcon("reset16.png"));
    }

    @Override
    protected List<GeneiousAction> getActions(final ScriptWriter writer, final SelectionTracker selection) {
        final GeneiousAction resetToSaved = createResetToSavedAction(writer, selection, false);
        final GeneiousAction resetCompletely = createResetCompletelyAction(writer, selection, resetToSaved, false);

        provider.addListener(new SimpleListener() {
            public void objectChanged() {
                GeneiousAction newResetToSaved = createResetToSavedAction(writer, selection, true);
                // Receives the resetToSaved placed in the menu list, so resetToDefaults disables
                // that menu entry when nothing is saved.
                GeneiousAction newResetCompletely = createResetCompletelyAction(writer, selection, resetToSaved, true);
                // Runs before the restore, so the saved state script is sent after the default
                // commands.
                newResetCompletely.actionPerformed(null);
                newResetCompletely.setEnabled(provider.getSaveAction().isEnabled());
                newResetToSaved.actionPerformed(null);
                newResetToSaved.setEnabled(!isSavedStateEmpty());
            }
        });

        return Arrays.asList(
                createResetViewAction(writer, selection, false),
                resetCompletely,
                resetToSaved
        );
    }

    private GeneiousAction createResetViewAction(ScriptWriter writer, SelectionTracker selection, boolean test) {
        return new ResetViewAction(this, "Reset View", "Reset size and position of molecule", selection, saveAction, writer).build(test);
    }

    private GeneiousAction createResetCompletelyAction(final ScriptWriter writer, final SelectionTracker selection, final GeneiousAction resetToSaved, boolean test) {
        final GeneiousAction resetCompletely = new ResetScriptAction("Reset Completely", "Reset all aspects of the appearance of the molecule to Jmol's defaults", selection, saveAction) {
            @Override
            protected void execute() {
                resetToDefaults(writer, resetToSaved);
            }
        }.build(test);

        writer.addOutputListener(new ScriptWriter.OutputListener() {
            public void outputReceived(String lastOutput) {
                // Fires on any output, including output caused by other actions.
                resetCompletely.setEnabled(true);
            }
        });

        return resetCompletely;
    }

    private boolean isSavedStateEmpty() {
        // getSavedState returns an empty string when there is no document, no stored state or a
        // read failure, so all three count as nothing saved.
        return "".equals(provider.getSaveAction().getSavedState());
    }

    private GeneiousAction createResetToSavedAction(final ScriptWriter writer, SelectionTracker selection, boolean test) {
        return new ResetScriptAction("Reset to Saved", "Reset all aspects of the appearance of the molecule to its last saved state", selection, saveAction) {
            @Override
            protected void execute() {
                restoreSavedState(writer);
            }
        }.build(test);
    }

    private void restoreSavedState(ScriptWriter writer) {
        String savedState = provider.getSavedStateScript();
        // With nothing saved, no script is sent and the save action keeps its enabled state.
        if(!"".equals(savedState)) {
            ScriptProgress.show("Restoring saved state...", savedState, writer);
            writer.addScriptListener(savedState, savedState);
            writer.sendScript(savedState);
            // The viewer now shows the saved appearance, so there is nothing new to save.
            provider.getSaveAction().setEnabled(false);
        }
    }

    private void resetToDefaults(ScriptWriter writer, GeneiousAction resetToSaved) {
        // Reload comes first so the settings after it apply to the freshly loaded model.
        writer.sendScript("load");
        writer.sendScript("selectionhalos off");
        writer.sendScript("set showHydrogens true");
        writer.sendScript("select all");
        writer.sendScript("frank off");
        writer.sendScript("model 1");
        // When nothing is saved, both save and reset-to-saved are disabled since neither has
        // anything to act on.
        if(isSavedStateEmpty()) {
            provider.getSaveAction().setEnabled(false);
            resetToSaved.setEnabled(false);
        }
    }

    /**
     * Base for reset entries that take title and description as arguments and report that no
     * selection is needed.
     */
    abstract class ResetScriptAction extends ScriptAction {

        private final String title;
        private final String description;

        ResetScriptAction(String title, String description, SelectionTracker selection, SaveAction saveAction) {
            super(selection, saveAction);
            this.title = title;
            this.description = description;
        }

        protected GeneiousActionOptions getOptions() {
            return new NordedexActionOptions(title, description, null, 0.0);
        }

        @Override
        boolean isSelectionRequired() {
            return false;
        }
    }
}
