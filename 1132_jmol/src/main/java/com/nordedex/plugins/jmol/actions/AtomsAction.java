/*
 * Supplies the "Atoms" menu: hide and size entries for atoms built by AtomSizeAction, then toggles
 * for hydrogen atoms and atom symbols, all merged into one list by flatten.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.Arrays;
import java.util.List;

class AtomsAction extends ActionContextBase {

    AtomsAction(SaveAction action) {
        super(action);
    }

    protected GeneiousActionOptions getOptions() {
        return new GeneiousActionOptions("Atoms", "Change the appearance of the atoms", loadIcon("atoms16.png"));
    }

    protected List<GeneiousAction> getActions(ScriptWriter writer, SelectionTracker selection) {
        AtomSizeAction sizeAction = new AtomSizeAction("atom", "spacefill", new int[]{10, 30, 50, 70, 100}, selection, saveAction) {
            @Override
            protected String getSizeScript(int size) {
                // Replaces the default "spacefill 30" format with a minus sign, so size 30 sends
                // "spacefill -30"; the hide entry still sends "spacefill off" and the label still
                // reads "30%".
                return "spacefill -" + size;
            }
        };
        return flatten(Arrays.asList(
                sizeAction.getActions(writer),
                ScriptAction.create("hydrogen atoms", writer, "set showhydrogens", true, selection, saveAction, false),
                ScriptAction.create("atom symbols", writer, "labels", false, selection, saveAction, false)
        ));
    }
}
