/*
 * Menu action with no dialog that hands RNA/DNA conversion straight to
 * manager.editing.convertRnaDna(), which does the conversion.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.event.ActionEvent;

public class ConvertBetweenRnaAndDnaAction extends GeneiousAction {
    private SequenceViewerManager manager;

    public ConvertBetweenRnaAndDnaAction(SequenceViewerManager manager) {
        super(getActionOptions());
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        manager.editing.convertRnaDna();
    }

    /**
     * Static so the constructor can pass the options to super(); it places the item in the
     * Sequence menu just after Change Residue Numbering (0.35 against 0.34).
     */
    public static GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Convert between RNA and DNA", "Convert an RNA sequence or alignement to DNA or vice versa.")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.35).setProOnly(true);
    }
}
