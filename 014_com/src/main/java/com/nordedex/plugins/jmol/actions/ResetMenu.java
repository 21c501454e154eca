/*
 * Reset submenu with three actions in a fixed order: reset view, reset completely and reset to
 * saved. Each writes Jmol commands through the shared ScriptWriter. The last one reads the saved
 * state from the owning JmolActionProvider, replays it and disables Save.
 * JmolActionProvider.attachDocument runs the second and third actions by list index, so the order
 * in createActions matters.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ExecutionCompletedListener;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.Arrays;
import java.util.List;

class ResetMenu extends ActionMenu {
    /**
     * Read only when Reset to Saved runs, by which time the provider is fully built.
     */
    final JmolActionProvider owner;

    public ResetMenu(JmolActionProvider owner) {
        this.owner = owner;
    }

    @Override
    protected GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Reset", null, loadIcon("reset16.png"));
    }

    @Override
    protected List<GeneiousAction> createActions(ScriptWriter writer, SelectionTracker tracker) {
        return Arrays.asList(
                resetViewAction(writer, tracker),
                resetCompletelyAction(writer, tracker),
                resetToSavedAction(writer, tracker));
    }

    private GeneiousAction resetViewAction(final ScriptWriter writer, SelectionTracker tracker) {
        return new ResetAction("Reset View", "Reset size and position of molecule", tracker) {
            @Override
            protected void performAction() {
                writer.write("reset");
            }
        }.createAction();
    }

    private GeneiousAction resetCompletelyAction(final ScriptWriter writer, SelectionTracker tracker) {
        return new ResetAction("Reset Completely", "Reset all aspects of the appearance of the molecule to Jmol's defaults", tracker) {
            @Override
            protected void performAction() {
                // The load comes first, and the later writes then turn off selection halos, select
                // every atom so that following commands apply to the whole molecule, and hide the
                // Jmol frank logo.
                writer.write("load");
                writer.write("selectionhalos off");
                writer.write("select all");
                writer.write("frank off");
            }
        }.createAction();
    }

    private GeneiousAction resetToSavedAction(final ScriptWriter writer, SelectionTracker tracker) {
        return new ResetAction("Reset to Saved", "Reset all aspects of the appearance of the molecule to its last saved state", tracker) {
            @Override
            protected void performAction() {
                String state = owner.getSavedState();
                // An empty string is what getSavedState returns when the field is missing, so in
                // that case nothing is written.
                if(!"".equals(state)) {
                    // Both helpers receive the state text before it is written, so they are in
                    // place when that script runs.
                    ExecutionCompletedListener.addStatusListener("Restoring saved state...", state, writer);
                    writer.addSelectionListenerDisableListener(state, state);
                    writer.write(state);
                    // SaveAction's writer listener enables Save on every write, so it is disabled
                    // after the replay, once the view matches the document.
                    owner.getSaveAction().setEnabled(false);
                }
            }
        }.createAction();
    }

    /**
     * Shared base for the reset actions. It turns the title and description into options and
     * returns false from isSelectionRequired, so these actions do not depend on a selection.
     */
    abstract class ResetAction extends ScriptAction {
        private final String title;
        private final String description;

        ResetAction(String title, String description, SelectionTracker tracker) {
            super(tracker);
            this.title = title;
            this.description = description;
        }

        @Override
        protected GeneiousActionOptions createOptions() {
            return new NordedexActionOptions(title, description, null, 0.0);
        }

        @Override
        boolean isSelectionRequired() {
            return false;
        }
    }
}
