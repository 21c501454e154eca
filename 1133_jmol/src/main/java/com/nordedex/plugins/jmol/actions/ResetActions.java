/*
 * Builds the Reset group for the molecule viewer: a view reset, a complete reset to defaults and a
 * restore of the last saved state, each sent as script text through the shared ScriptWriter. The
 * complete-reset and reset-to-saved actions call back into resetToDefaults and restoreSavedState
 * on their owning group, which hold the script sequences. Whenever the provider reports a change,
 * the group builds fresh toolbar copies of those two actions and runs them at once, defaults first
 * and saved state second. It then sets their enabled flags from the viewer and from whether a
 * saved state exists.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptStatus;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListener;

class ResetActions extends ActionGroup{

    /**
     * Supplies the saved state, the viewer whose enabled flag this group reads and sets, and the
     * change notifications that trigger the automatic reset.
     */
    private final JmolActionProvider provider;

    public ResetActions(JmolActionProvider provider, SaveAction saveAction) {
        super(saveAction);
        this.provider = provider;
    }

    @Override
    protected GeneiousActionOptions getOptions() {
        return new GeneiousActionOptions("Reset", null, icon("reset16.png"));
    }

    @Override
    protected List<GeneiousAction> createActions(final ScriptWriter writer, final SelectionState state) {
        // The reset-to-saved action is built first because the complete-reset action receives it,
        // so that resetToDefaults can disable it when nothing has been saved.
        final GeneiousAction savedAction = resetToSavedAction(writer, state, false);
        final GeneiousAction completelyAction = resetCompletelyAction(writer, state, savedAction, false);

        // On each provider change the two state actions are rebuilt with isOnToolbar true, so they
        // run through the toolbar path of ScriptAction rather than the save-tracking menu path.
        provider.addListener(new SimpleListener() {
            public void objectChanged() {
                GeneiousAction savedActionNow = resetToSavedAction(writer, state, true);
                // The original menu savedAction is passed here, not savedActionNow, so a reset
                // that finds no saved state disables the entry shown in the menu.
                GeneiousAction completelyActionNow = resetCompletelyAction(writer, state, savedAction, true);
                // The complete reset runs before the restore so the saved state is applied on top
                // of the defaults instead of being replaced by them.
                completelyActionNow.actionPerformed(null);
                completelyActionNow.setEnabled(provider.getViewer().isEnabled());
                savedActionNow.actionPerformed(null);
                // Reset-to-saved stays enabled only while the viewer reports a non-empty saved
                // state.
                savedActionNow.setEnabled(!hasNoSavedState());
            }
        });
        // Menu order is view reset, complete reset, then reset to saved.
        return Arrays.asList(
                resetViewAction(writer, state, false),
                completelyAction,
                savedAction);
    }

    private GeneiousAction resetViewAction(ScriptWriter writer, SelectionState state, boolean isOnToolbar) {
        return new ResetViewAction(this, "Reset View", "Reset size and position of molecule",
                state, saveAction, writer).createAction(isOnToolbar);
    }

    private GeneiousAction resetCompletelyAction(final ScriptWriter writer, final SelectionState state, final GeneiousAction savedAction, boolean isOnToolbar) {
        final GeneiousAction action = new ResetCompletelyAction(this, "Reset Completely",
                "Reset all aspects of the appearance of the molecule to Jmol's defaults", state, saveAction, writer, savedAction).createAction(isOnToolbar);

        // Every call adds another listener to the writer, so each rebuild on a provider change
        // leaves one more listener re-enabling its own action whenever any script is sent.
        writer.addListener(new ScriptWriter.ScriptListener() {
            public void scriptChanged(String script) {
                action.setEnabled(true);
            }
        });
        return action;
    }

    /**
     * An empty saved-state string counts as no saved state; the value is read from the viewer,
     * while restoreSavedState reads it from the provider.
     */
    private boolean hasNoSavedState() {
        return "".equals(provider.getViewer().getSavedState());
    }


    private GeneiousAction resetToSavedAction(ScriptWriter writer, SelectionState state, boolean isOnToolbar) {
        return new ResetToSavedAction(this, "Reset to Saved",
                "Reset all aspects of the appearance of the molecule to its last saved state",
                state, saveAction, writer).createAction(isOnToolbar);
    }

    /**
     * Does nothing when the provider's saved state is empty; otherwise it reports progress, passes
     * the state to surround as both its first and last script, sends it, and then disables the
     * viewer.
     */
    void restoreSavedState(ScriptWriter writer) {
        String savedState = provider.getSavedState();
        if(!"".equals(savedState)) {
            ScriptStatus.report("Restoring saved state...", savedState, writer);
            writer.surround(savedState, savedState);
            writer.send(savedState);
            provider.getViewer().setEnabled(false);
        }
    }

    /**
     * Sends the default sequence in a fixed order: reload, halos off, hydrogens shown, select
     * everything, frank off, and show model 1. Only when no saved state exists are the viewer and
     * the reset-to-saved action disabled.
     */
    void resetToDefaults(ScriptWriter writer, GeneiousAction savedAction)  {
        writer.send("load");
        writer.send("selectionhalos off");
        writer.send("set showHydrogens true");
        writer.send("select all");
        writer.send("frank off");
        writer.send("model 1");
        if(hasNoSavedState()) {
            provider.getViewer().setEnabled(false);
            savedAction.setEnabled(false);
        }
    }

    /**
     * A non-static inner class, so every subclass needs an enclosing ResetActions instance, which
     * the subclass constructors supply through owner.super.
     */
    abstract class ScriptedAction extends ScriptAction {
        private final String name;
        private final String description;

        ScriptedAction(String name, String description, SelectionState selection, SaveAction saveAction) {
            super(selection, saveAction);
            this.name = name;
            this.description = description;
        }

        @Override
        protected GeneiousActionOptions getOptions() {
            return new NordedexActionOptions(name, description, null, 0);
        }

        /**
         * Returning false lets the reset actions run even when nothing in the structure tree is
         * selected.
         */
        @Override
        boolean requiresSelection() {
            return false;
        }
    }
}
