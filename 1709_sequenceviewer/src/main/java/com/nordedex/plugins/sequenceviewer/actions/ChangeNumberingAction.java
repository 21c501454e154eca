/*
 * Lets the user change the residue numbering of the viewed document from the Sequence menu. When
 * triggered, it asks the manager whether the document is circular and shows the matching options
 * dialog. Only if that dialog is confirmed does it pass the chosen values to the manager's
 * numbering editor: a new origin for circular documents, or a new start plus a first-column gap
 * flag for linear ones.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.event.ActionEvent;

public class ChangeNumberingAction extends GeneiousAction{

    private SequenceViewerManager manager;

    public ChangeNumberingAction(SequenceViewerManager manager) {
        // getActionOptions is static, so it can build the menu options before super runs and
        // before the manager field is set.
        super(getActionOptions());
        this.manager = manager;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (manager.isCircular()) {
            circularChangeNumbering();
        }
        else {
            linearChangeNumbering();
        }
    }

    private void circularChangeNumbering() {
        CircularChangeNumberingOptions options = new CircularChangeNumberingOptions(manager);
        if (Dialogs.showOptionsDialog(options, "Change Numbering", true)) {
            // Cancelling the dialog leaves the numbering untouched.
            manager.numberingEditor.setCircularOrigin(options.getNewStart());
        }
    }

    private void linearChangeNumbering()
    {
        // Linear options are built from sequence index 0 only.
        LinearChangeNumberingOptions options = new LinearChangeNumberingOptions(manager.getSequence(0));
        if (Dialogs.showOptionsDialog(options, "Change Numbering", true))
        {
            int newStart = options.getNewStart();
            boolean skipGapsIn1stCol = options.getSkipGapsInFirstColumn();
            // The new numbering is applied to sequence 0, the same sequence the dialog was built
            // from.
            manager.numberingEditor.setNumbering(0, newStart, skipGapsIn1stCol);
        }
    }

    public static GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(
                "Change Residue Numbering...",
                "Change the original residue numbering of the selected sequence document"
        ).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.34).setProOnly(true);
    }
}
