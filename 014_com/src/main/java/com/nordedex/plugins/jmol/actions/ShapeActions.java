/*
 * Builds, for one kind of shape, a hide action and a size submenu holding one action per size.
 * Hiding writes the command followed by 'off', and each size action writes scriptFor(size).
 * Subclasses may override scriptFor to change the size script, while the hide script stays fixed.
 * SizeMenu is an inner ActionMenu, so its actions call the enclosing sizeAction and any overridden
 * scriptFor.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.ArrayList;
import java.util.List;

class ShapeActions {
    private final String entityName;
    private final String command;
    private final int[] sizes;
    private final SelectionTracker tracker;

    ShapeActions(String entityName, String command, int[] sizes, SelectionTracker tracker) {
        this.entityName = entityName;
        this.command = command;
        this.sizes = sizes;
        this.tracker = tracker;
    }

    /**
     * Returns the hide action followed by the size submenu; AtomsMenu and BondsMenu join these
     * lists into larger groups.
     */
    List<GeneiousAction> createActions(ScriptWriter writer) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(hideAction(writer, tracker));
        actions.add(new SizeMenu(entityName, sizes).createSubMenu(writer, tracker));
        return actions;
    }

    private GeneiousAction hideAction(ScriptWriter writer, SelectionTracker tracker) {
        // The label is pluralised by appending 's', for example 'Hide bonds'.
        return ScriptAction.createScriptAction("Hide " + entityName + "s",
                null, writer, command + " off", tracker);
    }

    private GeneiousAction sizeAction(final ScriptWriter writer, final int size, SelectionTracker tracker) {
        String description = "Set " + entityName + " size to " + size + "% of the Van der Waals radius";
        // The script is computed once, when the action is built; for example, command 'wireframe'
        // at size 20 gives 'wireframe 20'.
        return ScriptAction.createScriptAction("" + size + "%",
                description, writer, scriptFor(size), tracker);
    }

    protected String scriptFor(int size) {
        return command + " " + size;
    }

    /**
     * Inherits createSubMenu, so the size submenu is pro-only too. Its entityName and sizes shadow
     * the outer fields and hold the same values.
     */
    private class SizeMenu extends ActionMenu {
        private final String entityName;
        private final int[] sizes;

        SizeMenu(String entityName, int[] sizes) {
            this.entityName = entityName;
            this.sizes = sizes;
        }

        @Override
        protected GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Set " + entityName + " size", "Change the size of the " + entityName + "s", null);
        }

        @Override
        protected List<GeneiousAction> createActions(ScriptWriter writer, SelectionTracker tracker) {
            List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
            for(int size : sizes) {
                actions.add(sizeAction(writer, size, tracker));
            }
            return actions;
        }
    }
}
