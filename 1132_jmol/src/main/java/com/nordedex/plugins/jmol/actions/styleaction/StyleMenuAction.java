/*
 * Supplies the "Style" menu entry and its items: one entry per Style constant, in enum declaration
 * order, with constants flagged as dividers turned into menu separators. The writer, the selection
 * tracker and the saveAction held by the base class are passed into each StyleAction.
 */
package com.nordedex.plugins.jmol.actions.styleaction;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptWriter;
import com.nordedex.plugins.jmol.actions.SaveAction;
import com.nordedex.plugins.jmol.actions.ActionContextBase;
import com.nordedex.plugins.jmol.actions.SelectionTracker;

import java.util.ArrayList;
import java.util.List;

public class StyleMenuAction extends ActionContextBase {

    public StyleMenuAction(final SaveAction action) {
        super(action);
    }

    @Override
    protected GeneiousActionOptions createOptions() {
        return new GeneiousActionOptions("Style", "Change the style", getIcons("style16.png"));
    }

    @Override
    protected List<GeneiousAction> createActions(final ScriptWriter writer,
                                                 final SelectionTracker selectionTracker) {
        final List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        // Style.values() fixes the menu order, so reordering the enum constants reorders the menu.
        for(Style actionType: Style.values()) {
            if(actionType.isDivider()) {
                result.add(new GeneiousAction.Divider());
            } else {
                result.add(new StyleAction(writer, actionType, selectionTracker, saveAction).createAction(false));
            }
        }
        return result;
    }
}
