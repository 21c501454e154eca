/*
 * Builds the Atoms submenu: a hide action and a size submenu driven by spacefill, then show and
 * hide pairs for hydrogen atoms and atom labels, with dividers between the three groups.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.Arrays;
import java.util.List;

class AtomsMenu extends MenuBuilder{

    AtomsMenu(SaveAction saveAction) {
        super(saveAction);
    }

    @Override
    protected GeneiousActionOptions options() {
        return new GeneiousActionOptions("Atoms", "Change the appearance of the atoms", IconUtilities.getIconsFromPrefix("atom"));
    }

    @Override
    protected List<GeneiousAction> buildActions(ScriptWriter writer, SelectionTracker selection) {
        // Overrides scriptFor so sizes are sent negated, for example 30 becomes "spacefill -30",
        // which Jmol reads as a percentage of the van der Waals radius; the hide action still uses
        // the plain "spacefill off".
        ObjectStyleMenu styles = new ObjectStyleMenu("atom", "spacefill", new int[]{10, 30, 50, 70, 100}, selection, saveAction) {
            @Override
            protected String scriptFor(int percentSize) {
                return "spacefill -" + percentSize;
            }
        };
        return joinWithDividers(Arrays.asList(
                styles.buildActions(writer),
                ScriptAction.showHideActions("hydrogen atoms", writer, "set showhydrogens", true, selection, saveAction, false),
                ScriptAction.showHideActions("atom symbols", writer, "labels", false, selection, saveAction, false)
        ));
    }
}
