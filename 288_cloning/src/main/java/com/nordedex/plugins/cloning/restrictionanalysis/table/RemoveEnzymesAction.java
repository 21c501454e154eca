/*
 * Deletes the selected enzymes from the single document shown in an EnzymeTableViewer, then
 * enables save and selects the lowest row index that was selected before.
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

class RemoveEnzymesAction extends GeneiousAction {

    private static final String DESCRIPTION = "Deletes the selected enzymes from this document";

    private final EnzymeTableViewer viewer;

    RemoveEnzymesAction(final AnnotatedPluginDocument[] documents, final EnzymeTableViewer viewer) {
        super("Remove Selected Enzymes", DESCRIPTION, IconUtilities.getIcons("remove16.png", "remove24.png", "remove32.png", "remove48.png", "remove64.png"));
        boolean singleDocument = documents.length == 1;
        this.viewer = viewer;
        // Enabled only for one document with a partial selection; for example, 10 of 10 selected
        // stays disabled.
        viewer.addSelectionListener(new EnzymeTableViewer.SelectionListener() {
            public void onSelectionChanged(int selectedRows, int allRows) {
                //at least one enzyme must remain in the document
                setEnabled(singleDocument && selectedRows > 0 && selectedRows < allRows);
            }
        });
    }

    public void actionPerformed(ActionEvent e) {
        int[] selectedRows = viewer.getSelectedRows();
        List<RestrictionEnzyme> enzymes = new ArrayList<RestrictionEnzyme>(viewer.b());
        // removeAll drops every occurrence equal to a selected enzyme.
        enzymes.removeAll(viewer.getSelectedEnzymes());
        viewer.a(enzymes);
        viewer.getSaveAction2().setEnabled(true);
        // Sorting picks the lowest removed index. For rows {4, 2}, row 2 of the shortened table is
        // selected, and if that index is now past the end nothing is selected.
        Arrays.sort(selectedRows);
        viewer.selectRow(selectedRows[0]);
    }
}
