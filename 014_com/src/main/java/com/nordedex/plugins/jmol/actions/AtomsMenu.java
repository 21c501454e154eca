/*
 * Builds the Atoms submenu from three groups separated by dividers: hide and size actions for
 * atoms, show/hide for hydrogen atoms, and show/hide for atom symbols.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.Arrays;
import java.util.List;

class AtomsMenu extends ActionMenu {
    @Override
    protected GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Atoms", "Change the appearance of the atoms", loadIcon("atoms16.png"));
    }

    @Override
    protected List<GeneiousAction> createActions(ScriptWriter writer, SelectionTracker tracker) {
        // Overrides scriptFor because Jmol reads a negative spacefill value as a percentage of the
        // van der Waals radius, so size 30 writes 'spacefill -30'. The hide action still writes
        // the plain 'spacefill off'.
        ShapeActions allAtoms = new ShapeActions("atom", "spacefill", new int[] {10, 30, 50, 70, 100}, tracker) {
            @Override
            protected String scriptFor(int size) {
                return "spacefill -" + size;
            }
        };

        return joinGroups(Arrays.asList(
                allAtoms.createActions(writer),
                ScriptAction.createShowHideActions("hydrogen atoms", writer, "set showhydrogens", true, tracker),
                ScriptAction.createShowHideActions("atom symbols", writer, "labels", false, tracker)
        ));
    }
}
