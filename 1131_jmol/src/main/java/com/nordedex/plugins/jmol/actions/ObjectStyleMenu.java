/*
 * Produces the menu entries for one kind of molecular object from a single Jmol command: a hide
 * action sending the command with "off", and a size submenu with one action per percentage. A
 * nested MenuBuilder builds that submenu and calls back into the outer createSizeAction, so a
 * subclass's scriptFor override shapes every size action.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.ArrayList;
import java.util.List;

class ObjectStyleMenu {
    private final String kind;
    private final String command;
    private final int[] sizes;
    private final SelectionTracker selection;
    private SaveAction saveAction;

    ObjectStyleMenu(String kind, String showCommand, int[] sizes, SelectionTracker selection, SaveAction saveAction) {
        this.kind = kind;
        // The base command for this kind, such as "wireframe"; hide and size scripts are built by
        // appending to it.
        this.command = showCommand;
        this.sizes = sizes;
        this.selection = selection;
        this.saveAction = saveAction;
    }

    List<GeneiousAction> buildActions(ScriptWriter writer) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(createHideAction(writer, selection));
        actions.add(new SizeSubMenu(kind, sizes, saveAction).createSubMenu(writer, selection));
        return actions;
    }

    private GeneiousAction createHideAction(ScriptWriter writer, SelectionTracker selection) {
        // The label pluralises the kind by appending "s", so "bond" gives "Hide bonds" with the
        // script "wireframe off".
        return ScriptAction.scriptAction("Hide " + kind + "s", null, writer, command + " off", selection, saveAction, false);
    }

    private GeneiousAction createSizeAction(ScriptWriter writer, int percentSize, SelectionTracker selection) {
        String description = "Set " + kind + " size to " + percentSize + "% of the Van der Waals radius";
        return ScriptAction.scriptAction(percentSize + "%", description, writer, scriptFor(percentSize), selection, saveAction, false);
    }

    /**
     * @param percentSize percent of the Van der Waals radius
     * @return the script
     */
    protected String scriptFor(int percentSize) {
        // Appends the number, so "wireframe" and 30 give "wireframe 30"; AtomsMenu overrides this
        // form.
        return command + " " + percentSize;
    }

    /**
     * An inner class rather than a static one, so it can reach the outer createSizeAction and,
     * through it, scriptFor.
     */
    private class SizeSubMenu extends MenuBuilder {
        private final String name;
        private final int[] sizes;

        SizeSubMenu(String name, int[] sizes, SaveAction saveAction) {
            super(saveAction);
            this.name = name;
            this.sizes = sizes;
        }

        @Override
        protected GeneiousActionOptions options() {
            return new GeneiousActionOptions("Set " + name + " size", "Change the size of the " + name + "s", null);
        }

        @Override
        protected List<GeneiousAction> buildActions(ScriptWriter writer, SelectionTracker selection) {
            List<GeneiousAction> list = new ArrayList<GeneiousAction>();
            // One action per size in array order, each labelled like "30%".
            for (int size : sizes) {
                list.add(createSizeAction(writer, size, selection));
            }
            return list;
        }
    }
}
