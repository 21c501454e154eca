/*
 * Base for the viewer's menu groups: each subclass supplies the menu's label and icon plus its
 * list of actions, and createSubMenu joins the two into one submenu. The SaveAction given at
 * construction is kept so subclasses can pass it to the actions they build.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.plugins.jmol.IconLoader;
import com.nordedex.plugins.jmol.JmolScriptRunner;

import java.util.ArrayList;
import java.util.List;

public abstract class ActionGroup {

    protected SaveAction saveAction;

    protected ActionGroup(SaveAction saveAction) {
        this.saveAction = saveAction;
    }

    protected abstract GeneiousActionOptions createOptions();

    protected abstract List<GeneiousAction> createActions(JmolScriptRunner runner, ActionContext context);

    public GeneiousAction.SubMenu createSubMenu(JmolScriptRunner runner, ActionContext context) {
        return new GeneiousAction.SubMenu(createOptions(), createActions(runner, context));
    }

    protected static Icons loadIcon(String path) {
        return new Icons(IconLoader.loadIcon(ActionGroup.class, path));
    }

    /**
     * Joins the groups in order with a Divider between neighbours and none at either end, so
     * groups of sizes 3, 2 and 2 give 9 items. At least one group is required, because an empty
     * outer list makes get(0) throw.
     */
    protected List<GeneiousAction> combineWithDividers(List<List<GeneiousAction>> actions) {
        List<GeneiousAction> actionsList = new ArrayList<GeneiousAction>();
        actionsList.addAll(actions.get(0));
        for (int i = 1; i < actions.size(); i++) {
            actionsList.add(new GeneiousAction.Divider());
            actionsList.addAll(actions.get(i));
        }
        return actionsList;
    }
}
