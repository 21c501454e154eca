/*
 * Builds the Atoms submenu from three groups separated by dividers: atom render sizes, then
 * Show/Hide items for hydrogen atoms, then Show/Hide items for atom symbols.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.JmolScriptRunner;

import java.util.Arrays;
import java.util.List;

class AtomActions extends ActionGroup {

    AtomActions(SaveAction saveAction) {
        super(saveAction);
    }


    @Override
    protected GeneiousActionOptions createOptions() {
        return new GeneiousActionOptions("Atoms", "Change the appearance of the atoms",
                       loadIcon("atoms16.png"));
    }

    @Override
    protected List<GeneiousAction> createActions(final JmolScriptRunner runner, final ActionContext context) {
        RenderStyleMenu atomMenu = new RenderStyleMenu("atom", "spacefill",
                new int[]{10, 30, 50, 70, 100}, context, this.saveAction) {
            @Override
            protected String sizeScript(int num) {
                return "spacefill -" + num;
            }
        };
        // Both toggle groups pass false for requiresSave, so their items are wrapped as
        // ActionThatNeedsSaving. Hydrogens use the true/false form, as in "set showhydrogens
        // true", while labels use the on/off form, as in "labels on".
        List<List<GeneiousAction>> groups = Arrays.asList(
                atomMenu.getActions(runner),
                JmolAction.createToggleActions("hydrogen atoms", runner, "set showhydrogens", true, context, this.saveAction, false),
                JmolAction.createToggleActions("atom symbols", runner, "labels", false, context, this.saveAction, false)
        );
        return combineWithDividers(groups);
    }


}
