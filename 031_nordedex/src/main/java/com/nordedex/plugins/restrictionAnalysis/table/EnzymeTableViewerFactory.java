/*
 * Adds an action to enzyme table viewers that extracts the selected enzymes. It builds a document
 * name from the source documents. It creates an action that copies the selected table rows into a
 * new enzyme set document. It also registers a selection listener that keeps the action's label,
 * description and enabled state in step with the number of selected rows. The listener runs once
 * at the start, so the action is labelled correctly before the user selects anything.
 */
package com.nordedex.plugins.restrictionAnalysis.table;

import ca.odell.glazedlists.swing.EventTableModel;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.plugins.restrictionAnalysis.EnzymeSet;
import com.nordedex.plugins.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.plugins.restrictionAnalysis.RestrictionAnalysisPlugin;
import com.nordedex.plugins.restrictionAnalysis.RestrictionAnalysisUtilities;
import com.nordedex.plugins.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.util.Collections;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class EnzymeTableViewerFactory extends TableViewerFactory
{
    @Override
    public java.util.List getExtraActions(final AnnotatedPluginDocument[] docs, final JTable table, final EventTableModel tableModel)
    {
        // The name is fixed when the actions are built. Example: two enzyme set documents A and B
        // give "Subset of A, B". If the first document is of any other type, the name is "Enzymes
        // from A, B". An empty array gives an empty name.
        final StringBuilder documentName = new StringBuilder();
        if (docs.length > 0) {
            if (docs[0].getDocument() instanceof EnzymeSetDocument) documentName.append("Subset of ");
            else documentName.append("Enzymes from ");
        }
        boolean first = true;
        for (AnnotatedPluginDocument doc : docs) {
            if (first) first = false;
            else documentName.append(", ");
            documentName.append(doc.getName());
        }

        final GeneiousAction extractAction = new GeneiousAction("Extract Selected Enzymes", RestrictionAnalysisPlugin.enzymeSetIcon) {
            public void actionPerformed(ActionEvent e) {
                synchronized(this) {
                    // Selected view rows index the model directly. Sorting happens in the model's
                    // SortedList, and no table row sorter is set, so view and model order match.
                    int[] selectedRows = table.getSelectedRows();
                    EnzymeSet newSet = new EnzymeSet(documentName.toString());
                    for (int selectedRow : selectedRows) {
                        newSet.addEnzyme((RestrictionEnzyme)tableModel.getElementAt(selectedRow));
                    }
                    RestrictionAnalysisUtilities.createEnzymeSetDocument(newSet, true);
                }
            }
        };


        final ListSelectionListener selectionListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                int selectionCount = table.getSelectedRowCount();
                // Example: 1 selected row gives "1 Selected Enzyme", while 0 or 3 rows give
                // "Enzymes".
                String actionString = selectionCount + " Selected Enzyme" + (selectionCount == 1 ? "" : "s");
                extractAction.setName("Extract " + actionString);
                extractAction.setDescription("Extracts the " + actionString.toLowerCase() + " into a new enzyme set document which can then be used in a " +
                        "future restriction experiment.");
                // The action is disabled at zero selected rows, so it cannot create an empty set.
                extractAction.setEnabled(selectionCount > 0);
            }
        };
        // The listener is tied to the selection model the table has at this call. A selection
        // model set on the table later will not notify it.
        table.getSelectionModel().addListSelectionListener(selectionListener);
        //ensure the text is correct on first start
        Utils.invokeNowOrLater(new Runnable() {
            public void run() {
                // Passing null works because the listener ignores the event and reads the
                // selection count from the table.
                selectionListener.valueChanged(null);
            }
        });
        return Collections.singletonList(extractAction);
    }
}
