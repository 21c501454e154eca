/*
 * Turns a script-writing step into a menu action that only runs when the user has something
 * selected. Subclasses supply the menu options and the work to do. createAction wraps them in an
 * action marked pro-only. When that action fires, it asks the shared SelectionTracker whether
 * anything is selected, then either shows a message or calls performAction. The static helpers
 * build actions that write one fixed script, and Show/Hide pairs of them.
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
    private final SelectionTracker selectionTracker;

    public ScriptAction(SelectionTracker selectionTracker) {
        this.selectionTracker = selectionTracker;
    }

    protected abstract GeneiousActionOptions createOptions();

    protected abstract void performAction();

    /**
     * Package-private, so only subclasses in this package can override it to skip the selection
     * check; the default makes every action require a selection.
     */
    boolean isSelectionRequired() {
        return true;
    }

    public GeneiousAction createAction() {
        // Every action built here is flagged pro-only before it is wrapped.
        return new NordedexAction(createOptions().setProOnly(true)) {
            public void actionDone(ActionEvent e) {
                // The selection is checked each time the action fires, not when it is created, so
                // one action can refuse and later run as the selection changes.
                if(isSelectionRequired() && selectionTracker.isNoSelection()) {
                    String message = "This operation works on the selected region of the molecule only.  Currently nothing " +
                                     "is selected.  Select the part of the molecule you want this operation to work on in " +
                                     "the structure tree panel to the right of the viewer.";
                    Dialogs.showMessageDialog(message, "Nothing is Selected");
                } else {
                    performAction();
                }
            }
        };
    }
    static GeneiousAction createScriptAction(final String name, final String description, final ScriptWriter writer, final String script, SelectionTracker selectionListener) {
        return new ScriptAction(selectionListener) {
            @Override
            protected GeneiousActionOptions createOptions() {
                // The options carry no icon, so the menu shows only the name and description.
                return new NordedexActionOptions(name, description, null, 0.0);
            }

            @Override
            protected void performAction() {
                writer.write(script);
            }
        }.createAction();
    }

    /**
     * Builds exactly two actions, Show then Hide, from one script stem; for example, stem "x" with
     * isList false gives "x on" and "x off", and with isList true gives "x true" and "x false".
     */
    static List<GeneiousAction> createShowHideActions(String toggled, ScriptWriter writer, String scriptWithoutOnOff, boolean isList, SelectionTracker selectionListener) {
        List<GeneiousAction> menuItems = new ArrayList<GeneiousAction>();
        menuItems.add(createScriptAction("Show " + toggled, null, writer, scriptWithoutOnOff + (isList ? " true" : " on"), selectionListener));
        menuItems.add(createScriptAction("Hide " + toggled, null, writer, scriptWithoutOnOff + (isList ? " false" : " off"), selectionListener));
        return menuItems;
    }
}
