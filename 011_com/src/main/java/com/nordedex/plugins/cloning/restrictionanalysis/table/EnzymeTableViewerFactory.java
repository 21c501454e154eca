/*
 * Extends the generic enzyme table viewer with two things: an action that copies the selected
 * enzymes into a new enzyme set document, and a key listener that scrolls the table by first
 * letter. The new set's name is built once, when the action is created, from the open documents. A
 * selection listener keeps the action's label, description and enabled state in step with how many
 * rows are selected.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.table;

import ca.odell.glazedlists.swing.EventTableModel;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.plugins.TableViewerFactory;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.CloningPlugin;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSites;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Table viewer factory for lists of {@link RestrictionEnzyme}s.
 */
public abstract class EnzymeTableViewerFactory extends TableViewerFactory<RestrictionEnzyme> {

    @Override
    protected List<GeneiousAction> getAdditionalActions(AnnotatedPluginDocument[] annotatedDocuments, final JTable table, final EventTableModel<RestrictionEnzyme> tableModel) {
        // The prefix depends only on the first document: "Subset of " if it holds an
        // EnzymeSetDocument, otherwise "Enzymes from ". With no documents the name stays empty.
        final StringBuilder documentName = new StringBuilder();
        if(annotatedDocuments.length > 0) {
            if(annotatedDocuments[0].getDocumentOrNull() instanceof EnzymeSetDocument) {
                documentName.append("Subset of ");
            }
            else {
                documentName.append("Enzymes from ");
            }
        }
        
        // Joins every document name with ", ", so documents A (an enzyme set) and B give "Subset
        // of A, B".
        boolean first = true;
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            if(first) {
                first = false;
            }
            else {
                documentName.append(", ");
            }
            documentName.append(annotatedDocument.getName());
        }
        final GeneiousAction extractAction = new GeneiousAction("Extract Selected Enzymes", null, CloningPlugin.enzymeSetIcons) {
            public void actionPerformed(ActionEvent e) {
                synchronized (this) {
                    // Reads the selection when the action runs, not when it is created, so it
                    // always uses the current rows.
                    final int[] selectedRows = table.getSelectedRows();

                    final EnzymeSet enzymeSet = new EnzymeSet(documentName.toString());
                    for (int row : selectedRows) {
                        enzymeSet.add(tableModel.getElementAt(row));
                    }
                    // The new set always takes the name built above, whatever rows were chosen.
                    RestrictionSites.addEnzymeSetDocument(enzymeSet, true);
                }
            }
        };
        // For example, 1 row gives "Extract 1 Selected Enzyme", 3 rows give "Extract 3 Selected
        // Enzymes", and 0 rows disable the action.
        final ListSelectionListener selectionListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                int selectedRows = table.getSelectedRowCount();
                String name = selectedRows + " Selected Enzyme" + (selectedRows == 1 ? "" : "s");
                extractAction.setName("Extract " + name);
                extractAction.setDescription("Extracts the " + name.toLowerCase() + " into a new enzyme set document which can then be used in a future restriction experiment.");
                extractAction.setEnabled(selectedRows > 0);
            }
        };

        table.getSelectionModel().addListSelectionListener(selectionListener);
        // Runs the listener once with a null event, which it never reads, so the label and enabled
        // state match the selection before the user changes it.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                selectionListener.valueChanged(null);
            }
        });
        return Collections.singletonList(extractAction);
    }

    @Override
    protected JTable createTable(AnnotatedPluginDocument[] annotatedDocuments) {
        final JTable table = super.createTable(annotatedDocuments);
        // If the superclass creates no table, neither the key navigator nor the table is set up.
        if(table == null) {
            return null;
        }
        // Captures the row list once; the navigator looks up enzymes in it by table row index.
        final List rows = getRows();
        table.addKeyListener(new RowKeyNavigator(table) {

            @Override
            protected RestrictionEnzyme getEnzymeAt(int row) {
                return (RestrictionEnzyme)rows.get(row);
            }
        });
        return table;
    }
}
