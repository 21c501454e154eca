/*
 * Builds the menu entries for one kind of rendered element, such as atoms or bonds, from a base
 * script command and a list of percentages. getActions returns two entries: a hide entry and a
 * submenu holding one size entry per percentage. Each size entry sends getSizeScript(size), which
 * a subclass may override to change the command format. The selection tracker and save action
 * given to the constructor are passed on to every entry built here.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.ArrayList;
import java.util.List;

class AtomSizeAction {

    private final String name;
    private final String script;
    /**
     * Percentages in the order they appear in the submenu; each value yields exactly one size
     * entry.
     */
    private final int[] sizes;
    private final SelectionTracker selection;
    private SaveAction saveAction;

    AtomSizeAction(String name, String script, int[] sizes, SelectionTracker selection, SaveAction saveAction) {
        this.name = name;
        this.script = script;
        this.sizes = sizes;
        this.selection = selection;
        this.saveAction = saveAction;
    }

    List<GeneiousAction> getActions(final ScriptWriter writer) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(createHideAction(writer, selection));
        actions.add(new SizeSeriesAction(name, sizes, saveAction).createAction(writer, selection));
        return actions;
    }

    private GeneiousAction createHideAction(ScriptWriter writer, SelectionTracker selection) {
        // Example: name "bond" and script "wireframe" give an entry titled "Hide bonds" that sends
        // "wireframe off".
        return ScriptAction.create("Hide " + name + "s", null, writer, script + " off", selection, saveAction, false);
    }

    private GeneiousAction createSizeAction(ScriptWriter writer, int size, SelectionTracker selection) {
        String description = "Set " + name + " size to " + size + "% of the Van der Waals radius";
        // The label is only the number with a percent sign, e.g. "30%", and the element name
        // appears only in the description.
        return ScriptAction.create("" + size + "%", description, writer, getSizeScript(size), selection, saveAction, false);
    }

    protected String getSizeScript(int size) {
        // Example: script "wireframe" and size 30 give "wireframe 30"; for a multi-line script the
        // size lands on the last line only.
        return script + " " + size;
    }

    /**
     * Submenu whose entries come from the outer createSizeAction, so they use the outer script and
     * any override of getSizeScript.
     */
    private class SizeSeriesAction extends ActionContextBase {

        private final String targetName;
        private final int[] seriesSizes;

        SizeSeriesAction(String name, int[] sizes, SaveAction saveAction) {
            super(saveAction);
            this.targetName = name;
            this.seriesSizes = sizes;
        }

        protected GeneiousActionOptions getOptions() {
            return new GeneiousActionOptions("Set " + targetName + " size", "Change the size of the " + targetName + "s", null);
        }

        protected List<GeneiousAction> getActions(ScriptWriter writer, SelectionTracker selection) {
            List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
            for(int size : seriesSizes) {
                actions.add(createSizeAction(writer, size, selection));
            }
            return actions;
        }
    }
}
