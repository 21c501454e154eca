/*
 * Provides an action that rebuilds an enzyme table viewer's list without the enzymes given by
 * viewer.b_3(). It then passes the lowest previously read row index back to the viewer.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.table;

import com.nordedex.geneious.plugins.TableDocumentViewer;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class RemoveEnzymesAction extends GeneiousAction {
    private final EnzymeTableViewer viewer;
    private static final String DESCRIPTION = "Deletes the selected enzymes from this document";

    RemoveEnzymesAction(AnnotatedPluginDocument[] docs, final EnzymeTableViewer viewer) {
        super("Remove Selected Enzymes", DESCRIPTION, IconUtilities.getIcons("remove24.png"));
        final boolean singleDoc = docs.length == 1;
        this.viewer = viewer;
        // The action is enabled only when exactly one document is shown and at least one row is
        // selected, but not every row. For example, 3 of 3 selected stays disabled, so this action
        // can never empty the table.
        viewer.a(new EnzymeTableViewer.a() {
            public void a(int selectedRowCount, int rowCount) {
                setEnabled(singleDoc && selectedRowCount > 0 && selectedRowCount < rowCount);
            }
        });
    }

    public void actionPerformed(ActionEvent e) {
        // The row indices are read before the list is replaced. After sorting, rows[0] is the
        // smallest index, and it is passed to viewer.a at the end.
        int[] rows = viewer.a_4();
        // new ArrayList copies the list, so removeAll changes the copy, which is then installed
        // with viewer.a.
        List enzymes = new ArrayList(((TableDocumentViewer)viewer).a());
        enzymes.removeAll(viewer.b_3());
        viewer.a(enzymes);
        viewer.a().setEnabled(true);
        Arrays.sort(rows);
        viewer.a(rows[0]);
    }
}
