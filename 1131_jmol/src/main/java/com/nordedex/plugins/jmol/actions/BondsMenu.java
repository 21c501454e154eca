/*
 * Builds the Bonds submenu from three style groups, for ordinary, hydrogen and disulfide bonds,
 * each a hide action plus a size submenu, separated by dividers.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.Arrays;
import java.util.List;

class BondsMenu extends MenuBuilder {

    BondsMenu(SaveAction saveAction) {
        super(saveAction);
    }

    @Override
    protected GeneiousActionOptions options() {
        return new GeneiousActionOptions("Bonds", "Change the appearance of the bonds", IconUtilities.getIconsFromPrefix("bonds"));
    }

    @Override
    protected List<GeneiousAction> buildActions(ScriptWriter writer, SelectionTracker selection) {
        // Shared by all three groups, so each size submenu lists 10, 20, 30, 50 and 80 percent.
        int[] sizes = new int[]{10, 20, 30, 50, 80};

        return joinWithDividers(Arrays.asList(
                new ObjectStyleMenu("bond", "wireframe", sizes, selection, saveAction).buildActions(writer),
                new ObjectStyleMenu("hydrogen bond", "hbonds calculate\nhbonds", sizes, selection, saveAction).buildActions(writer),
                new ObjectStyleMenu("disulfide bond", "ssbonds", sizes, selection, saveAction).buildActions(writer)
        ));
    }
}
