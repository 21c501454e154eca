/*
 * Menu action that leaves RNA/DNA conversion of the viewer's sequences entirely to the viewer's
 * numbering controller. It holds no state other than the viewer it acts on.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.awt.event.ActionEvent;

public class ConvertBetweenRnaAndDnaAction extends GeneiousAction {
    private SequenceViewer2 manager;

    public ConvertBetweenRnaAndDnaAction(SequenceViewer2 viewer) {
        super(getActionOptions());
        manager = viewer;
    }

    public void actionPerformed(ActionEvent e) {
        manager.numberingController.convertRnaAndDna();
    }

    public static GeneiousActionOptions getActionOptions() {
        // The action is placed in the Sequence menu at position 0.36 and marked pro-only.
        return new GeneiousActionOptions("Convert between RNA and DNA", "Convert an RNA sequence or alignement to DNA or vice versa.")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.36)
                .setProOnly(true);
    }
}
