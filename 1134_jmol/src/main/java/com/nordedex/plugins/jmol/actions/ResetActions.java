/*
 * Builds the Reset submenu with three actions in order: reset the view, reset everything to
 * defaults, and reapply the provider's saved state. All three are DescribedActions, so none needs
 * a selection. The complete reset and the saved reset change each other's enabled state and the
 * provider's save action. A listener on the provider replays both resets whenever the provider
 * reports a change.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.JmolScriptRunner;
import com.nordedex.plugins.jmol.ScriptCompletionWaiter;

import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListener;

class ResetActions extends ActionGroup {
    /**
     * Holds the saved state script and the save action whose enabled state these resets adjust.
     */
    private final JmolActionProvider provider;

    public ResetActions(JmolActionProvider provider, SaveAction saveAction) {
        super(saveAction);
        this.provider = provider;
    }

    @Override
    protected GeneiousActionOptions createOptions() {
        return new GeneiousActionOptions("Reset", null, loadIcon("reset16.png"));
    }

    @Override
    protected List<GeneiousAction> createActions(final JmolScriptRunner runner, final ActionContext context) {
        // savedAction is built first because the complete reset receives it, so it can disable it
        // when there is no saved state.
        final GeneiousAction savedAction = resetToSaved(runner, context, false);
        final GeneiousAction completeAction = resetCompletely(runner, context, savedAction, false);
        // When the molecule changes, reset it completely and then reapply its saved state
        provider.addListener(new SimpleListener() {
                public void objectChanged() {
                // These copies pass true, so they are plain NordedexActions and actionPerformed
                // runs execute immediately. The complete reset runs first, then the saved state is
                // replayed on top of it.
                GeneiousAction savedAction2 = resetToSaved(runner, context, true);
                GeneiousAction completeAction2 = resetCompletely(runner, context, savedAction, true);
                completeAction2.actionPerformed(null);
                // Enabled states are copied from the save action and from whether a saved state
                // exists.
                completeAction2.setEnabled(provider.getSaveActionHandle().isEnabled());
                savedAction2.actionPerformed(null);
                savedAction2.setEnabled(! hasNoSavedState());
            }
        });
        return Arrays.asList(resetView(runner, context, false), completeAction, savedAction);
    }


    private GeneiousAction resetView(final JmolScriptRunner runner, final ActionContext context, boolean requiresSaving) {
        return new DescribedAction("Reset View",
                "Reset size and position of molecule", context, this.saveAction) {
            @Override
            protected void run() {
                runner.runScript("reset");
            }
        }.createAction(requiresSaving);
    }

    private GeneiousAction resetCompletely(final JmolScriptRunner runner, final ActionContext context, final GeneiousAction resetToSavedAction, boolean requiresSaving) {
        final GeneiousAction item = new DescribedAction("Reset Completely",
                "Reset all aspects of the appearance of the molecule to Jmol's defaults", context, this.saveAction) {
            @Override
            protected void run() {
                resetDefaults(runner, resetToSavedAction);
            }
        }.createAction(requiresSaving);
        // Any script that runs may change the appearance, so a complete reset becomes possible again
        runner.addScriptListener(new JmolScriptRunner.ScriptListener() {
            @Override
            public void scriptFinished(String script) {
                item.setEnabled(true);
            }
        });
        return item;

    }

    /**
     * An empty string from the save action handle counts as nothing saved.
     */
    private boolean hasNoSavedState() {
        return "".equals(provider.getSaveActionHandle().getSavedState());
    }

    private GeneiousAction resetToSaved(final JmolScriptRunner runner, final ActionContext context, boolean requiresSave) {
        return new DescribedAction("Reset to Saved",
                                "Reset all aspects of the appearance of the molecule to its last saved state",
                                context, this.saveAction) {
            @Override
            protected void run() {
                restoreSavedState(runner);
            }
        }.createAction(requiresSave);
    }

    private void restoreSavedState(JmolScriptRunner runner) {
        final String savedState = provider.getSavedState();
        // With no saved state the method returns before touching the runner or the save action.
        if ("".equals(savedState)) {
            return;
        }
        // The waiter is attached before the state script is sent to the runner.
        ScriptCompletionWaiter.attach("Restoring saved state...", savedState, runner);
        runner.restoreState(savedState, savedState);
        runner.runScript(savedState);
        // Disables the save action once the saved script has been sent.
        this.provider.getSaveActionHandle().setEnabled(false);
    }

    private void resetDefaults(JmolScriptRunner runner, GeneiousAction resetToSavedAction) {
        // Runs the default scripts one at a time in this order: load first, then the display
        // settings, then select all atoms, and finally show model 1.
        runner.runScript("load");
        runner.runScript("selectionhalos off");
        runner.runScript("set showHydrogens true");
        runner.runScript("select all");
        runner.runScript("frank off");
        runner.runScript("model 1");
        // With no saved state, both the save action and the given Reset to Saved action are
        // disabled.
        if (hasNoSavedState()) {
            this.provider.getSaveActionHandle().setEnabled(false);
            resetToSavedAction.setEnabled(false);
        }
    }


    /**
     * Gives each reset a fixed title and description, and returns false from requiresSelection so
     * these resets run even when nothing is selected.
     */
    abstract class DescribedAction extends JmolAction {
        private final String title;
        private final String description;

        DescribedAction(String title, String description, ActionContext context, SaveAction saveAction) {
            super(context, saveAction);
            this.title = title;
            this.description = description;
        }

        @Override
        protected GeneiousActionOptions createOptions() {
            return new NordedexActionOptions(title, description, null, 0.0D);
        }

        @Override
        boolean requiresSelection() {
            return false;
        }
    }
}
