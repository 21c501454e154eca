/*
 * Removes the enzymes selected in an enzyme table viewer and enables the viewer's save action so
 * the change can be stored. The action is enabled only when one document is shown and the
 * selection is neither empty nor every row, so at least one enzyme remains after removal.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.table;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This is a {@link com.nordedex.geneious.publicapi.plugin.GeneiousAction} class for removing the selected enzymes
 * from an {@link EnzymeTableViewer}.
 *
 */
@SuppressWarnings({"StringBufferReplaceableByString"})
class RemoveEnzymesAction extends GeneiousAction {
    private final EnzymeTableViewer viewer;
    private static final String DESCRIPTION = "Deletes the selected enzymes from this document";

    RemoveEnzymesAction(AnnotatedPluginDocument[] documents, EnzymeTableViewer table) {
        super("Remove Selected Enzymes", DESCRIPTION, IconUtilities.getIcons("remove24.png"));
        final boolean singleDocument = documents.length == 1;
        viewer = table;

        table.addSelectionListener(new EnzymeTableViewer.SelectionCountListener() {
            public void onSelectionCountChanged(int selectionCount, int rowCount) {
                setEnabled(singleDocument && selectionCount > 0 && selectionCount < rowCount);
            }
        });
    }

    public void actionPerformed(ActionEvent e) {
        final int[] selectedRows = viewer.getSelectedRowIndices();
        // The rows are copied first, and removeAll then drops every entry equal to a selected
        // enzyme, including any repeats of it.
        List<RestrictionEnzyme> remainingEnzymes = new ArrayList<RestrictionEnzyme>(viewer.getRows());
        List<RestrictionEnzyme> selectedEnzymes = viewer.getSelectedEnzymes();
        remainingEnzymes.removeAll(selectedEnzymes);
        viewer.setRows(remainingEnzymes);
        viewer.getSaveEnzymesAction().setEnabled(true);
        // Sorting puts the lowest selected index first, and selecting that index afterwards lands
        // on the row that followed it. For example, removing rows 2 and 5 of 8 selects the row
        // that used to be 3.
        Arrays.sort(selectedRows);
        viewer.selectRow(selectedRows[0]);
    }
}
