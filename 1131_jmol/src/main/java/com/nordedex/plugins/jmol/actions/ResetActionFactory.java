/*
 * Builds the Reset group of Jmol script actions: resetting the view, resetting appearance to
 * defaults, and restoring the last saved state. Each action writes Jmol commands through the
 * shared ScriptWriter and switches the save action and sibling actions on or off. When the action
 * provider reports a change, the listener builds fresh reset-completely and reset-to-saved
 * actions, runs them at once, and then sets their enabled flags from the save action and the
 * stored saved state.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.jmol.JmolScriptRunner;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListener;

class ResetActionFactory extends ScriptActionFactory {

    private final JmolActionProvider actionProvider;

    public ResetActionFactory(JmolActionProvider actionProvider, SaveAction saveAction) {
        super(saveAction);
        this.actionProvider = actionProvider;
    }

    @Override
    protected GeneiousActionOptions createOptions() {
        return new GeneiousActionOptions("Reset", null, IconUtilities.getIconsFromPrefix("revert"));
    }

    @Override
    protected List<GeneiousAction> createActions(final ScriptWriter writer, final SelectionContext selectionContext) {
        // Built first because reset-completely takes it as an argument so it can disable it when
        // nothing is saved.
        final GeneiousAction resetToSavedAction = createResetToSavedAction(writer, selectionContext, false);
        final GeneiousAction resetCompletelyAction = createResetCompletelyAction(writer, selectionContext, resetToSavedAction, false);
        // On each provider change this builds new action instances, performs them, and sets
        // enabled on those new instances; the three actions returned below are not touched here.
        actionProvider.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                GeneiousAction resetToSaved = createResetToSavedAction(writer, selectionContext, true);
                GeneiousAction action = createResetCompletelyAction(writer, selectionContext, resetToSavedAction, true);
                action.actionPerformed(null);
                action.setEnabled(actionProvider.getSaveAction().isEnabled());
                resetToSaved.actionPerformed(null);
                resetToSaved.setEnabled(!isSavedStateEmpty());
            }
        });
        // All three start disabled; reset-completely becomes enabled through the writer listener
        // once any script is written.
        return Arrays.asList(
                createResetViewAction(writer, selectionContext, false),
                resetCompletelyAction,
                resetToSavedAction
        );
    }

    private GeneiousAction createResetViewAction(final ScriptWriter writer, final SelectionContext selectionContext, boolean enabled) {
        //noinspection ConstantConditions
        return new BaseResetAction("Reset View", "Reset size and position of molecule", selectionContext, saveAction) {
            @Override
            protected void applyCommand() {
                writer.write("reset");
            }
        }.createAction(enabled);
    }

    private GeneiousAction createResetCompletelyAction(final ScriptWriter writer, final SelectionContext selectionContext, final GeneiousAction resetToSaved, boolean enabled) {
        //noinspection ConstantConditions
        final BaseResetAction resetCompletely = new BaseResetAction("Reset Completely", "Reset all aspects of the appearance of the molecule to Jmol's defaults", selectionContext, saveAction) {

            @Override
            protected void applyCommand() {
                // Defaults are written first so that the saved script is then applied on top of a
                // freshly loaded molecule.
                resetDefaults(writer, resetToSaved);
                restoreSavedState(writer);
            }
        };
        //noinspection ConstantConditions
        final GeneiousAction finalResetCompletely = resetCompletely.createAction(enabled);
        // Any script written through this writer means the appearance may differ from the
        // defaults, so reset-completely is enabled again.
        writer.addListener(new ScriptWriter.ScriptListener() {
            @Override
            public void scriptWritten(String script) {
                finalResetCompletely.setEnabled(true);
            }
        });

        return finalResetCompletely;
    }

    /**
     * Uses an equals call on the literal, so a null saved state counts as not empty instead of
     * throwing.
     */
    private boolean isSavedStateEmpty() {
        return "".equals(actionProvider.getSaveAction().getSavedState());        
    }

    private GeneiousAction createResetToSavedAction(final ScriptWriter writer, final SelectionContext selection, boolean enabled) {
        return new BaseResetAction("Reset to Saved", "Reset all aspects of the appearance of the molecule to its last saved state", selection, saveAction) {

            @Override
            protected void applyCommand() {
                restoreSavedState(writer);
            }
        }.createAction(enabled);
    }

    /**
     * Does nothing when the stored state is the empty string, so resetting with nothing saved only
     * applies the defaults.
     */
    private void restoreSavedState(ScriptWriter writer) {
        String savedState = actionProvider.getSavedState();
        if (!"".equals(savedState)) {
            JmolScriptRunner.run("Restoring saved state...", savedState, writer);
            // The saved script is registered as its own alias before it is written, so the writer
            // and its listeners receive it in the same way as other commands.
            writer.addAlias(savedState, savedState);
            writer.write(savedState);
            // The current appearance now matches what was saved, so saving again is disabled.
            actionProvider.getSaveAction().setEnabled(false);
        }
    }

    /**
     * Reloads the molecule and then rewrites a fixed list of display settings one command at a
     * time, in this order.
     */
    private void resetDefaults(ScriptWriter writer, GeneiousAction resetToSavedAction) {
        writer.write("load");
        writer.write("selectionhalos off");
        writer.write("set showHydrogens true");
        writer.write("select all");
        writer.write("frank off");
        writer.write("model 1");
        // With nothing saved there is no state to return to, so both saving and reset-to-saved are
        // disabled after the defaults are written.
        if (isSavedStateEmpty()) {
            actionProvider.getSaveAction().setEnabled(false);
            resetToSavedAction.setEnabled(false);
        }
    }

    /**
     * Shared base for the three reset actions: it supplies label and description options, and
     * returning false from isAutoEnabled leaves enabling to this factory.
     */
    abstract class BaseResetAction extends ScriptAction {
        private final String label;
        private final String description;

        BaseResetAction(String label, String description, SelectionContext selectionContext, SaveAction saveAction) {
            super(selectionContext, saveAction);

            this.label = label;
            this.description = description;
        }

        @Override
        protected GeneiousActionOptions createOptions() {
            return new NordedexActionOptions(label, description, null, 0.0);
        }

        @Override
        boolean isAutoEnabled() {
            return false;
        }
    }
}
