/*
 * Wraps a Jmol script step as a menu action: subclasses give options and perform, createAction
 * wraps them in a GeneiousAction, and performChecked runs perform only when the selection
 * requirement holds. The static helpers build actions that send one fixed script through the
 * ScriptWriter.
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
    private final SelectionTracker selection;
    private SaveAction saveAction;

    public ScriptAction(SelectionTracker selection, SaveAction saveAction) {
        this.selection = selection;
        this.saveAction = saveAction;
    }

    protected abstract GeneiousActionOptions options();

    protected abstract void perform();

    boolean requiresSelection() {
        return true;
    }

    /**
     * True gives a NordedexAction that runs performChecked directly; false gives an
     * ActionThatNeedsSaving tied to saveAction, whose _actionDone runs performChecked. Every menu
     * here passes false except the copies ResetMenu rebuilds on provider changes.
     */
    public GeneiousAction createAction(boolean performNonScriptActions) {
        if(performNonScriptActions) {
            return new NordedexAction(options()) {
                public void actionDone(ActionEvent e) {
                    performChecked();
                }
            };
        } else {
            return new ActionThatNeedsSaving(options(), saveAction) {
                @Override
                public void _actionDone() {
                    performChecked();
                }
            };
        }
    }

    public void performChecked() {
        boolean actionRequirementMet;
        // Subclasses returning false from requiresSelection skip the check; otherwise an empty
        // selection shows a dialog and sends nothing.
        if (!requiresSelection() || !selection.isSelectionEmpty()) {
            actionRequirementMet = true;
        } else {
            actionRequirementMet = false;
        }
        if(actionRequirementMet) {
            perform();
        }else{
            Dialogs.showMessageDialog(
                    "This operation works on the selected region of the molecule only.  Currently nothing is selected.  " +
                            "Select the part of the molecule you want this operation to work on in the structure tree panel to the right of the viewer.",
                    "Nothing is Selected"
            );
        }
    }

    /**
     * The script is sent verbatim through the writer, and a null description is passed on to the
     * options unchanged.
     */
    static GeneiousAction scriptAction(final String name, final String description, final ScriptWriter writer, final String script, SelectionTracker selection, SaveAction saveAction, boolean performNonScriptActions) {
        return (new ScriptAction(selection, saveAction) {
            @Override
            protected GeneiousActionOptions options() {
                return new NordedexActionOptions(name, description, null, 0.0);
            }

            @Override
            protected void perform() {
                writer.sendCommand(script);
            }
        }).createAction(performNonScriptActions);
    }

    /**
     * Returns a show then hide pair; hasTrueFalse picks the suffix, so "set showhydrogens" gives
     * "set showhydrogens true" and "set showhydrogens false", while "labels" gives "labels on" and
     * "labels off".
     */
    static List<GeneiousAction> showHideActions(String name, ScriptWriter writer, String command, boolean hasTrueFalse, SelectionTracker selection, SaveAction saveAction, boolean performNonScriptActions) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(scriptAction("Show " + name, null, writer, command + (hasTrueFalse ? " true" : " on"), selection, saveAction, performNonScriptActions));
        actions.add(scriptAction("Hide " + name, null, writer, command + (hasTrueFalse ? " false" : " off"), selection, saveAction, performNonScriptActions));
        return actions;
    }
}
