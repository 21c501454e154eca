/*
 * Builds the Bonds submenu from three render-style groups, for ordinary, hydrogen and disulfide
 * bonds, separated by dividers.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.JmolScriptRunner;

import java.util.Arrays;
import java.util.List;

class BondsActions extends ActionGroup {

    BondsActions(SaveAction saveAction) {
        super(saveAction);
    }


    @Override
    protected GeneiousActionOptions createOptions() {
        return new GeneiousActionOptions("Bonds", "Change the appearance of the bonds",
                        loadIcon("bonds16.png"));
    }

    @Override
    protected List<GeneiousAction> createActions(JmolScriptRunner runner, ActionContext context) {
        // All three menus share this one size array, so changing it changes every group.
        final int[] sizes = new int[]{10, 20, 30, 50, 80};
        // The hydrogen bond script is two lines in one string, a calculate command followed by the
        // hbonds command.
        List<List<GeneiousAction>> groups = Arrays.asList(
                new RenderStyleMenu("bond", "wireframe", sizes, context, this.saveAction).getActions(runner),
                new RenderStyleMenu("hydrogen bond", "hbonds calculate\nhbonds", sizes, context, this.saveAction).getActions(
                        runner),
                new RenderStyleMenu("disulfide bond", "ssbonds", sizes, context, this.saveAction).getActions(runner));
        return combineWithDividers(groups);
    }
}
