/*
 * Checkbox selector column for the panel's document table, created at most once by
 * addFastSelector. It treats the table as empty when no documents pass the filter, and it
 * refreshes on both table selection changes and viewed-document changes.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.components.FastTableSelector;

import java.awt.Color;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.virion.jam.util.SimpleListener;

class DocumentTablePanel$9 extends FastTableSelector {
    final DocumentTablePanel panel;

    DocumentTablePanel$9(final DocumentTablePanel panel, JTable table, JScrollPane scrollPane) {
        super(table, scrollPane);
        this.panel = panel;
    }

    protected boolean tableIsEmpty() {
        return this.panel.documentTable.getFilteredDocuments().isEmpty();
    }

    public boolean mayCheck() {
        // Checking is allowed outright when the viewers panel has no unsaved changes; otherwise
        // clear() is attempted and its result decides.
        return !this.panel.documentTable.getViewersPanel().hasUnsavedChanges() || this.panel.documentTable.getViewersPanel().clear();
    }

    protected Color getDisabledColor() {
        throw new UnsupportedOperationException("Document table can't be disabled");
    }

    protected void addListener(SimpleListener listener) {
        this.panel.documentTable.addListSelectionListener(new SelectionListenerAdapter(listener));
        this.panel.documentTable.addViewedDocumentsChangedListener(listener);
    }
}
