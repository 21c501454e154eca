/*
 * Builds the actions for one render style: a hide item that runs the prefix followed by 'off', and
 * a size submenu with one item per entry in sizes. Every item is created through
 * JmolAction.createMenuItem with the shared ActionContext and SaveAction. For name 'Wireframe',
 * prefix 'wireframe' and sizes {15, 30}, the items are 'Hide Wireframes' running 'wireframe off',
 * then '15%' and '30%' running 'wireframe 15' and 'wireframe 30'.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.JmolScriptRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A generic menu for changing the render style.
 *
 */
class RenderStyleMenu {

    private final String name;
    private final String scriptPrefix;
    private final int[] sizes;
    private final ActionContext selectionListener;
    private SaveAction saveAction;

    /**
     *
     * @param name the name of this render style i.e. "Wireframe"
     * @param scriptPrefix the command that is the root of size changes i.e. "wireframe"
     * @param sizes a list of values to change the size from
     */
    RenderStyleMenu(String name, String scriptPrefix, int[] sizes, ActionContext selectionListener, SaveAction saveAction) {
        this.name = name;
        this.scriptPrefix = scriptPrefix;
        this.sizes = sizes;
        this.selectionListener = selectionListener;
        this.saveAction = saveAction;
    }

    List<GeneiousAction> getActions(JmolScriptRunner scriptRunner) {
        ArrayList<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(createHideAction(scriptRunner, selectionListener));
        // The submenu is built with the ActionContext held by this menu, not one passed in by the
        // caller.
        GeneiousAction.SubMenu sizeMenu = new SizeSubMenu(name, sizes, saveAction).createSubMenu(scriptRunner, selectionListener);
        actions.add(sizeMenu);
        return actions;
    }

    private GeneiousAction createHideAction(JmolScriptRunner scriptRunner, ActionContext selectionListener) {
        return JmolAction.createMenuItem("Hide " + name + "s", null, scriptRunner, scriptPrefix + " off", selectionListener, saveAction, false);
    }

    private GeneiousAction createSizeAction(JmolScriptRunner scriptRunner, int size, ActionContext selectionListener) {
        String description = "Set " + name + " size to " + size + "% of the Van der Waals radius";
        return JmolAction.createMenuItem("" + size + "%", description, scriptRunner, sizeScript(size), selectionListener, saveAction, false);
    }

    /**
     * Protected so a subclass can change the command each size item runs.
     */
    protected String sizeScript(int size) {
        return scriptPrefix + " " + size;
    }

    /**
     * An inner class so its items can use the outer createSizeAction, and through it any
     * overriding sizeScript.
     */
    private class SizeSubMenu extends ActionGroup {
        private final String name;
        private final int[] sizes;

        SizeSubMenu(String name, int[] sizes, SaveAction saveAction) {
            super(saveAction);
            this.name = name;
            this.sizes = sizes;
        }

        @Override
        protected GeneiousActionOptions createOptions() {
            return new GeneiousActionOptions("Set " + name + " size", "Change the size of the " + name + "s", null);
        }

        @Override
        protected List<GeneiousAction> createActions(JmolScriptRunner scriptRunner, ActionContext selectionListener) {
            ArrayList<GeneiousAction> list = new ArrayList<GeneiousAction>();
            // Items follow the order of sizes; an empty array produces no size items.
            for(int size : sizes) {
                list.add(createSizeAction(scriptRunner, size, selectionListener));
            }
            return list;
        }
    }
}
