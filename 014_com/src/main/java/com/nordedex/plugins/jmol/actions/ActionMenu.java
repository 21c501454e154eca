/*
 * Base for the viewer's submenus: a subclass supplies the menu's options and its action list, and
 * createSubMenu wraps the two into one submenu. Subclasses build icons through loadIcon and can
 * merge several action groups into one list through joinGroups.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.plugins.jmol.JmolIconUtilities;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.ArrayList;
import java.util.List;

public abstract class ActionMenu {
    protected abstract GeneiousActionOptions getActionOptions();

    protected abstract List<GeneiousAction> createActions(ScriptWriter writer, SelectionTracker tracker);

    public GeneiousAction.SubMenu createSubMenu(ScriptWriter writer, SelectionTracker selectionTracker) {
        // setProOnly is applied to whatever options the subclass returns, so every submenu built
        // here is pro-only.
        return new GeneiousAction.SubMenu(getActionOptions().setProOnly(true),
                createActions(writer, selectionTracker));
    }

    protected static Icons loadIcon(String iconName) {
        return new Icons(JmolIconUtilities.getIcon(ActionMenu.class, iconName));
    }

    // Concatenates the groups, separated by dividers
    protected List<GeneiousAction> joinGroups(List<List<GeneiousAction>> groups) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        // Needs at least one group, since an empty list makes get(0) throw
        // IndexOutOfBoundsException. For groups [a, b] and [c] the result is a, b, divider, c, so
        // dividers appear only between groups and never at either end.
        actions.addAll(groups.get(0));
        for(int i=1; i < groups.size(); i++) {
            actions.add(new GeneiousAction.Divider());
            actions.addAll(groups.get(i));
        }
        return actions;
    }
}
