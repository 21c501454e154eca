/*
 * Base for the viewer's submenus: subclasses supply options and buildActions, and createSubMenu
 * pairs them into a GeneiousAction.SubMenu, passing the shared ScriptWriter and SelectionTracker
 * down to every action it builds.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.plugins.jmol.IconLoader;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.ArrayList;
import java.util.List;

public abstract class MenuBuilder {

    protected SaveAction saveAction;

    protected MenuBuilder(SaveAction saveAction) {
        this.saveAction = saveAction;
    }

    protected abstract GeneiousActionOptions options();

    protected abstract List<GeneiousAction> buildActions(ScriptWriter writer, SelectionTracker selection);

    public GeneiousAction.SubMenu createSubMenu(ScriptWriter writer, SelectionTracker selectionTracker) {
        return new GeneiousAction.SubMenu(options(), buildActions(writer, selectionTracker));
    }

    protected static Icons loadIcon(String path) {
        return new Icons(IconLoader.loadIcon(MenuBuilder.class, path));
    }

    /**
     * Expects at least one inner list, since the first is read without a check; [a, b] and [c]
     * give a, b, Divider, c, with no divider before the first group or after the last.
     */
    protected List<GeneiousAction> joinWithDividers(List<List<GeneiousAction>> lists) {
        List<GeneiousAction> joined = new ArrayList<GeneiousAction>();
        joined.addAll(lists.get(0));
        for (int i = 1; i < lists.size(); i++) {
            joined.add(new GeneiousAction.Divider());
            joined.addAll(lists.get(i));
        }
        return joined;
    }
}
