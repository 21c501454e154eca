/*
 * Builds the Style menu from Style.values() in declaration order. Each divider constant becomes a
 * menu separator, and every other constant becomes a StyleAction sharing one writer and one
 * selection tracker.
 */
package com.nordedex.plugins.jmol.actions.styleaction;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptWriter;
import com.nordedex.plugins.jmol.actions.SelectionTracker;
import com.nordedex.plugins.jmol.actions.ActionMenu;

import java.util.ArrayList;
import java.util.List;

public class StyleMenu extends ActionMenu {

    @Override
    protected GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Style", "Change the style", loadIcon("style16.png"));
    }

    @Override
    protected List<GeneiousAction> createActions(ScriptWriter writer, SelectionTracker selectionListener) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        // Reordering the Style constants reorders this menu and moves its separators.
        for (Style action : Style.values()) {
            if(action.isDivider()) {
                actions.add(new GeneiousAction.Divider());
            } else {
                actions.add(new StyleAction(writer, action, selectionListener).createAction());
            }
        }
        return actions;
    }
}
