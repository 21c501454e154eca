/*
 * Base for grouped molecule actions shown as a submenu. Subclasses give the submenu options and
 * build its action list from a ScriptWriter and Selection, and getSubMenu marks the options
 * pro-only and wraps the two together. Helpers load an icon by name and merge several action lists
 * into one.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.plugins.jmol.IconLoader;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.ArrayList;
import java.util.List;

public abstract class JmolActionGroup {
    protected abstract GeneiousActionOptions getOptions();
    protected abstract List<GeneiousAction> createActions(ScriptWriter writer, Selection selection);

    public GeneiousAction.SubMenu getSubMenu(ScriptWriter writer, Selection selection) {
        return new GeneiousAction.SubMenu(
                getOptions().setProOnly(true),
                createActions(writer, selection)
        );
    }

    /**
     * The name is resolved relative to JmolActionGroup itself, not the subclass calling it.
     */
    protected static Icons iconFor(String name) {
        return new Icons(IconLoader.load(JmolActionGroup.class, name));
    }

    /**
     * Needs at least one inner list, since an empty outer list makes get(0) throw. For example,
     * [a, b], [c] and [d] give a, b, divider, c, divider, d, with dividers only between groups.
     */
    protected List<GeneiousAction> combine(List<List<GeneiousAction>> actions) {
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        result.addAll(actions.get(0));
        for(int i = 1; i < actions.size(); i ++) {
            result.add(new GeneiousAction.Divider());
            result.addAll(actions.get(i));
        }
        return result;
    }
}
