/*
 * Adds an action that copies the selected enzyme rows into a new enzyme set, and adds a key
 * listener to the enzyme table. createActions builds a set name from the viewed documents and
 * creates the extract action. A selection listener keeps the action's label, description and
 * enabled state in step with the table selection, and it is also run once when the action is
 * created. createTable depends on the superclass first building the table and loading the rows,
 * and then reads those rows for the key listener.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.table;

import ca.odell.glazedlists.swing.EventTableModel;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.CloningPlugin;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeSetManager;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class EnzymeTableViewerFactory extends TableViewerFactory<RestrictionEnzyme> {

    @Override
    protected List<GeneiousAction> createActions(final AnnotatedPluginDocument[] documents, final JTable table, final EventTableModel<RestrictionEnzyme> tableModel) {
        // The name starts with 'Subset of ' when the first document is already an enzyme set, and
        // with 'Enzymes from ' otherwise, followed by every document name joined by ', '. For
        // example, sequences A and B give 'Enzymes from A, B'. An empty array gives an empty name.
        final StringBuilder documentName = new StringBuilder();
        if(documents.length > 0) {
            if(documents[0].getDocumentOrNull() instanceof EnzymeSetDocument) {
                documentName.append("Subset of ");
            }
            else {
                documentName.append("Enzymes from ");
            }
        }
        boolean first = true;
        for (AnnotatedPluginDocument document : documents) {
            if(first) {
                first = false;
            }
            else {
                documentName.append(", ");
            }
            documentName.append(document.getName());
        }

        final GeneiousAction extractAction = new GeneiousAction("Extract Selected Enzymes", null, CloningPlugin.enzymeIcons) {
            public void actionPerformed(ActionEvent e) {
                synchronized (this) {
                    // The indices go straight to the model because the table has no separate row
                    // sorter; sorting happens in the model's sorted list, so view rows and model
                    // rows coincide.
                    int[] selectedRows = table.getSelectedRows();
                    EnzymeSet enzymeSet = new EnzymeSet(documentName.toString());
                    for (int selectedRow : selectedRows) {
                        enzymeSet.add(tableModel.getElementAt(selectedRow));
                    }
                    EnzymeSetManager.saveEnzymeSet(enzymeSet, true);
                }
            }
        };
        final ListSelectionListener selectionListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                int selectedRowCount = table.getSelectedRowCount();
                // For example, 1 selected row gives 'Extract 1 Selected Enzyme' and 3 give
                // 'Extract 3 Selected Enzymes'. With 0 selected rows the action is disabled.
                String s = selectedRowCount + " Selected Enzyme" + (selectedRowCount == 1 ? "" : "s");
                extractAction.setName("Extract " + s);
                extractAction.setDescription("Extracts the " + s.toLowerCase() + " into a new enzyme set document which can then be used in a future restriction experiment.");
                extractAction.setEnabled(selectedRowCount > 0);
            }
        };
        table.getSelectionModel().addListSelectionListener(selectionListener);
        // Runs the listener once so the label and enabled state match the initial selection before
        // any selection event arrives. The listener ignores its event argument, so null is passed.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                selectionListener.valueChanged(null);
            }
        });
        return Collections.singletonList((GeneiousAction)extractAction);
    }

    @Override
    @SuppressWarnings({"ConstantConditions"})
    protected JTable createTable(AnnotatedPluginDocument[] documents) {
        // Assigns the inherited table field. The superclass returns null when loadRows found no
        // rows, and then no key listener is added.
        table = super.createTable(documents);
        if(table == null) {
            return null;
        }
        // This only works after super.createTable has stored the rows. The list is a copy in the
        // order loadRows returned, which is not the table's sorted order.
        final List<RestrictionEnzyme> rows = getRows();
        table.addKeyListener(new TableRowKeyListener(table) {
            @Override
            protected RestrictionEnzyme getRow(int row) {
                return rows.get(row);
            }
        });
        return table;
    }
}
