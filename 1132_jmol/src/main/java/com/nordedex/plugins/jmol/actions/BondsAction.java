/*
 * Supplies the "Bonds" menu by joining hide and size entries for ordinary, hydrogen and disulfide
 * bonds, each built by AtomSizeAction from the same five percentages.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.Arrays;
import java.util.List;

class BondsAction extends ActionContextBase {

    BondsAction(SaveAction action) {
        super(action);
    }

    protected GeneiousActionOptions getOptions() {
        return new GeneiousActionOptions("Bonds", "Change the appearance of the bonds", loadIcon("bonds16.png"));
    }

    protected List<GeneiousAction> getActions(ScriptWriter writer, SelectionTracker selection) {
        int[] sizes = new int[]{10, 20, 30, 50, 80};
        return flatten(Arrays.asList(
            new AtomSizeAction("bond", "wireframe", sizes, selection, saveAction).getActions(writer),
            new AtomSizeAction("hydrogen bond", "hbonds calculate\nhbonds", sizes, selection, saveAction).getActions(writer),
            new AtomSizeAction("disulfide bond", "ssbonds", sizes, selection, saveAction).getActions(writer)
        ));
    }
}
