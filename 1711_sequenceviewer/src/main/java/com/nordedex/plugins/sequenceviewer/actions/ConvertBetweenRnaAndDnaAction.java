/*
 * Adds a licensed Sequence-menu command that hands RNA/DNA conversion straight to the viewer's
 * editor, with no dialog or options of its own.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

import java.awt.event.ActionEvent;

public class ConvertBetweenRnaAndDnaAction extends GeneiousAction {

    private SequenceViewerContext manager;

    public ConvertBetweenRnaAndDnaAction(SequenceViewerContext manager) {
        super(getActionOptions());
        this.manager = manager;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        manager.editor.convertRnaAndDna();
    }

    public static GeneiousActionOptions getActionOptions() {
        // Menu position 0.35 puts it directly after the residue-numbering command, which sits at
        // 0.34 in the same Sequence menu.
        return new GeneiousActionOptions("Convert between RNA and DNA", "Convert an RNA sequence or alignement to DNA or vice versa.")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.35)
                .setLicensedOnly(true);
    }
}
