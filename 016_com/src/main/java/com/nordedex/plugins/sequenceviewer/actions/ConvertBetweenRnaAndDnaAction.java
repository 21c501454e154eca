/*
 * Menu action that asks the viewer's editing model to convert between RNA and DNA each time it
 * fires. It keeps the controller passed at construction and makes no checks of its own. The
 * conversion itself and any handling of mixed or unsupported content happen in the editing model.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

import java.awt.event.ActionEvent;

/**
 * An action to convert between RNA and DNA
 * in the selected document. 
 */
public class ConvertBetweenRnaAndDnaAction extends GeneiousAction {
    private SequenceViewerController manager;

    public ConvertBetweenRnaAndDnaAction(SequenceViewerController manager) {
        super(getActionOptions());
        this.manager = manager;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        manager.editingModel.convertBetweenRnaAndDna();
    }
    
    /**
     * Position 0.35 places it just after Change Residue Numbering (0.34) in the Sequence menu, and
     * it is marked pro-only.
     */
    public static GeneiousActionOptions getActionOptions() {
        return (new GeneiousActionOptions("Convert between RNA and DNA",
                "Convert an RNA sequence or alignement to DNA or vice versa."))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.35)
                .setProOnly(true);
    }

}
