/*
 * Base class for viewer commands exposed as menu or toolbar actions. Subclasses supply the options
 * and the perform step, and createAction wraps them in a toolbar action or in a save-tracking menu
 * action. Both routes call runIfSelected, which blocks selection-dependent commands with a dialog
 * while nothing is selected. The static helpers build actions that send one fixed script, and
 * Show/Hide pairs built from a single setting.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public abstract class ScriptAction {

    private final SelectionState selection;
    private SaveAction saveAction;

    public ScriptAction(SelectionState selection, SaveAction saveAction) {
        this.selection = selection;
        this.saveAction = saveAction;
    }

    protected abstract GeneiousActionOptions getOptions();

    protected abstract void perform();

    /**
     * The default is true; subclasses return false to run without any selected region.
     */
    boolean requiresSelection() {
        return true;
    }

    /**
     * getOptions is called each time an action is created, and only the menu path is wrapped with
     * saveAction.
     */
    public GeneiousAction createAction(boolean isOnToolbar) {
        if(isOnToolbar) {
            return new NordedexAction(getOptions()){
                public void actionDone(ActionEvent action) {
                    runIfSelected();
                }
            };
        }
        return new ActionThatNeedsSaving(getOptions(), saveAction) {
            @Override public void _actionDone() {
                runIfSelected();
            }
        };
    }

    /**
     * When a selection is required and none exists, only the dialog is shown and perform is
     * skipped.
     */
    public void runIfSelected() {
        if(requiresSelection() && selection.isEmpty()) {
            Dialogs.showMessageDialog(
                    "This operation works on the selected region of the molecule only.  Currently nothing is selected.  " +
                            "Select the part of the molecule you want this operation to work on in the structure tree panel to the right of the viewer.",
                    "Nothing is Selected");
        } else {
            perform();
        }
    }

    /**
     * The script string is captured once and sent unchanged on every use. Because
     * requiresSelection is not overridden, these actions need a selection.
     */
    static GeneiousAction createScriptAction(final String name, final String description, final ScriptWriter writer, final String script, SelectionState selection, SaveAction saveAction, final boolean isOnToolbar) {
        return new ScriptAction(selection, saveAction) {
            @Override
            protected GeneiousActionOptions getOptions() {
                return new NordedexActionOptions(name, description, null, 0);
            }

            @Override
            protected void perform() {
                writer.send(script);
            }
        }.createAction(isOnToolbar);
    }

    /**
     * For example, showScript "set showHydrogens" with trueFalse true yields "set showHydrogens
     * true" and "set showHydrogens false", while "dots" with trueFalse false yields "dots on" and
     * "dots off". The Show action always comes first in the list.
     */
    static List<GeneiousAction> createShowHideActions(String description, ScriptWriter writer,
                                                      String showScript, boolean trueFalse, SelectionState selection, SaveAction saveAction, final boolean toolbar) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(createScriptAction(
                "Show " + description,
                null,
                writer,
                showScript + (trueFalse ? " true" : " on"),
                selection, saveAction, toolbar));
        actions.add(createScriptAction(
                "Hide " + description,
                null,
                writer,
                showScript + (trueFalse ? " false" : " off"),
                selection, saveAction, toolbar));
        return actions;
    }
}
