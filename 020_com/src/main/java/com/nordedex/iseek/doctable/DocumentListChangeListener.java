package com.nordedex.iseek.doctable;

import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.utilities.EdtUtilities;

/**
 * Watches the filtered document list and asks for a model rebuild when an inserted document needs
 * one.
 */
class DocumentListChangeListener implements ListEventListener<AnnotatedDocument> {
    DocumentListChangeListener(DocumentTable table) {
        this.table = table;
    }

    public void listChanged(ListEvent<AnnotatedDocument> listChanges) {
        // No events are processed while an update is pending, so a change arriving then cannot
        // trigger a rebuild or selection restore.
        if(table.updatePending) {
            return;
        }
        boolean remapSelection = false;
        while (listChanges != null && listChanges.next()) {
            if(listChanges.getType() == ListEvent.INSERT) {
                final int insertIndex = listChanges.getIndex();
                // The event index is read from filteredDocuments, so it must refer to that list.
                final AnnotatedDocument doc = table.filteredDocuments.get(insertIndex);
                if(table.format.requiresRecreate(doc)) {
                    remapSelection = true;
                }
            } else if(listChanges.getType() == ListEvent.DELETE) {
            }
        }
        // A list change following a header click restores the selection on a later event, after
        // this change has been applied; the flag is then reset.
        if(table.columnHeaderClicked) {
            EdtUtilities.invokeLater(new Runnable() {
                public void run() {
                    table.restoreSelectedDocuments();
                }
            });
            table.columnHeaderClicked = false;
        }
        if(remapSelection) {
            table.recreateModelSoon();
        }
    }

    final DocumentTable table;
}
