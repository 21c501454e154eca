/*
 * Turns molecule-view operations into menu actions. When one is triggered, it runs the subclass's
 * work, unless the operation needs a selection and the shared Selection reports nothing selected;
 * then it shows a message dialog instead. Subclasses supply the options and the work. The static
 * helpers build actions that just send a fixed script string through a ScriptWriter, including
 * paired show and hide actions.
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

public abstract class JmolAction {
    private final Selection selection;

    public JmolAction(Selection selection) {
        this.selection = selection;
    }

    protected abstract GeneiousActionOptions getOptions();

    protected abstract void performAction();

    /**
     * A subclass in this package can return false so the action runs even when nothing is
     * selected.
     */
    boolean requiresSelection() {
        return true;
    }

    public GeneiousAction createAction() {
        // The options are marked pro-only before the action is built, and each call makes a new
        // action object.
        return new NordedexAction(getOptions().setProOnly(true)) {
            public void actionDone(ActionEvent e) {
                // The selection is read when the action fires, not when it is created, so the
                // action follows later selection changes.
                if(requiresSelection() && selection.isNothingSelected()) {
                    Dialogs.showMessageDialog("This operation works on the selected region of the molecule only." +
                            "  Currently nothing is selected.  Select the part of the molecule you want this operation to work on in the structure tree panel to the right of the viewer.", "Nothing is Selected");
                } else {
                    performAction();
                }
            }
        };
    }

    static GeneiousAction createAction(final String name, final String description, final ScriptWriter writer, final String script, Selection selection) {
        return new JmolAction(selection) {
            @Override
            protected GeneiousActionOptions getOptions() {
                return new NordedexActionOptions(name, description, null, 0.0);
            }

            @Override
            protected void performAction() {
                writer.send(script);
            }
        }.createAction();
    }

    /**
     * Returns a two-element list, show first and then hide, both using the same writer and
     * selection.
     */
    static List<GeneiousAction> createShowHideActions(String name, ScriptWriter writer, String command, boolean isOn, Selection selection) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        // For example, command "dots" with isOn false gives "dots on" and "dots off"; with isOn
        // true, the scripts are "dots true" and "dots false".
        actions.add(createAction("Show " + name, null, writer, command + (isOn ? " true" : " on"), selection));
        actions.add(createAction("Hide " + name, null, writer, command + (isOn ? " false" : " off"), selection));
        return actions;
    }
}
