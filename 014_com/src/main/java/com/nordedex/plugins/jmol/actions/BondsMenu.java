/*
 * Builds the Bonds submenu as three hide-and-size groups, for ordinary, hydrogen and disulfide
 * bonds, separated by dividers.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.Arrays;
import java.util.List;

class BondsMenu extends ActionMenu {
    @Override
    protected GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Bonds", "Change the appearance of the bonds", loadIcon("bonds16.png"));
    }

    @Override
    protected List<GeneiousAction> createActions(ScriptWriter writer, SelectionTracker tracker) {
        // One size array is shared by all three groups, and ShapeActions only reads it.
        final int[] sizes = new int[] {10, 20, 30, 50, 80};
        return joinGroups(Arrays.asList(
                new ShapeActions("bond", "wireframe", sizes, tracker).createActions(writer),
                new ShapeActions("hydrogen bond", "hbonds calculate\nhbonds", sizes, tracker).createActions(writer),
                new ShapeActions("disulfide bond", "ssbonds", sizes, tracker).createActions(writer)));
    }
}
