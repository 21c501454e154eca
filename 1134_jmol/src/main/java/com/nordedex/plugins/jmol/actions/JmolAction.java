/*
 * Base for one viewer command: subclasses supply the menu options and the work done in run, and
 * createAction wraps the object in a GeneiousAction whose handler calls execute. execute guards
 * run with a selection check unless a subclass turns requiresSelection off. The static helpers
 * build one-off actions that run a fixed script, and Show/Hide pairs for a setting.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.JmolScriptRunner;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public abstract class JmolAction {

    /**
     * Checked on every execute to see whether the molecule selection is empty.
     */
    private final ActionContext context;
    private SaveAction saveAction;

    public JmolAction(ActionContext context, SaveAction saveAction) {
        this.context = context;

        this.saveAction = saveAction;
    }

    protected abstract GeneiousActionOptions createOptions();

    protected abstract void run();

    /**
     * Defaults to true, so every action needs a selection unless it overrides this.
     */
    boolean requiresSelection() {
        return true;
    }

    /**
     * The flag name runs opposite to the wrapper used: true gives a plain NordedexAction, and
     * false gives an ActionThatNeedsSaving tied to saveAction.
     */
    public GeneiousAction createAction(boolean requiresSave) {
        if (requiresSave) {
            return new NordedexAction(createOptions()) {
                public void actionDone(ActionEvent e) {
                    JmolAction.this.execute();
                }
            };
        }
        return new ActionThatNeedsSaving(createOptions(), this.saveAction) {
            public void _actionDone() {
                JmolAction.this.execute();
            }
        };
    }

    public void execute() {
        // When a selection is required but empty, only the message dialog appears and run is
        // skipped.
        if (requiresSelection() && this.context.isSelectionEmpty()) {
            Dialogs.showMessageDialog("This operation works on the selected region of the molecule only.  Currently nothing is selected.  Select the part of the molecule you want this operation to work on in the structure tree panel to the right of the viewer.", "Nothing is Selected");
        } else {
            run();
        }
    }

    /**
     * Builds an anonymous subclass whose options carry the title and description, and whose run
     * sends the script unchanged to the runner.
     */
    static GeneiousAction createMenuItem(final String title, final String description, final JmolScriptRunner runner, final String script, final ActionContext context, SaveAction saveAction, boolean requiresSave) {
        return new JmolAction(context, saveAction) {
            @Override
            protected GeneiousActionOptions createOptions() {
                return new NordedexActionOptions(title, description, null, 0.0D);
            }

            @Override
            protected void run() {
                runner.runScript(script);
            }
        }.createAction(requiresSave);
    }

    /**
     * Returns exactly two items, Show then Hide. isDefaultOn chooses the value words: with
     * "labels" and false the scripts are "labels on" and "labels off", while with true they end in
     * " true" and " false".
     */
    static List<GeneiousAction> createToggleActions(String menuItemName, JmolScriptRunner runner, String command, boolean isDefaultOn, final ActionContext context, SaveAction saveState, boolean requiresSave) {
        List<GeneiousAction> toggleActions = new ArrayList<GeneiousAction>();
        toggleActions.add(createMenuItem("Show " + menuItemName, null, runner, command + (isDefaultOn ? " true" : " on"), context, saveState, requiresSave));
        toggleActions.add(createMenuItem("Hide " + menuItemName, null, runner, command + (isDefaultOn ? " false" : " off"), context, saveState, requiresSave));
        return toggleActions;
    }
}
