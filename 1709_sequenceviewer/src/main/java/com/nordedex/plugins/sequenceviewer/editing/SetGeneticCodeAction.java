/*
 * Edit operation that stores the genetic code in the viewer's options and passes it to the editing
 * manager, returning null as its EditOperation result.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import jebl.evolution.sequences.GeneticCode;

public class SetGeneticCodeAction extends EditOperation {
    private GeneticCode geneticCode;

    public SetGeneticCodeAction(GeneticCode geneticCode) {
        this.geneticCode = geneticCode;
    }

    @Override
    public String toString() {
        return "Set Genetic Code: " + geneticCode.getName();
    }


    @Override
    public EditOperation applyEdit(SequenceViewerManager viewerManager, boolean pendingRefresh, boolean updateView) {
        viewerManager.settings.geneticCodeOptions.geneticCodes.setGeneticCode(geneticCode);
        viewerManager.editing.setGeneticCode(geneticCode);
        return null;
    }
}
