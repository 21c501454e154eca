/*
 * Replaces the parent's loading panel with the finished table. The scroll pane showing the table
 * fills the centre, and a right-aligned search panel sits at the top with its text cleared. After
 * the relayout it selects the row holding the annotation that was requested for selection, if one
 * was set.
 */
package com.nordedex.plugins.annotationTableViewer;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.border.EmptyBorder;

import unnamed.AnnotationRow;

class TableLayoutThread extends Thread {
    final AnnotationTableComponent$2 parent;

    TableLayoutThread(AnnotationTableComponent$2 parent, String name) {
        this.parent = parent;
        super(name);
    }

    @Override
    public void run() {
        this.parent.container.remove(this.parent.loadingPanel);
        this.parent.container.setLayout(new BorderLayout());
        this.parent.this$0.scrollPane.setViewportView(this.parent.this$0.table);
        this.parent.container.add(this.parent.this$0.scrollPane, "Center");
        // Capping the search panel at its preferred size stops the box from stretching it, and the
        // glue added before it pushes it to the right edge.
        this.parent.this$0.searchPanel.setMaximumSize(this.parent.this$0.searchPanel.getPreferredSize());
        Box searchContainer = Box.createHorizontalBox();
        searchContainer.add(Box.createHorizontalGlue());
        searchContainer.add(this.parent.this$0.searchPanel);
        searchContainer.setBorder(new EmptyBorder(4, 0, 4, 4));
        this.parent.container.add(searchContainer, "North");
        this.parent.this$0.searchPanel.clearSearchText();
        this.parent.container.validate();
        if (this.parent.this$0.annotationToSelectWhenTableLoaded != null) {
            // Only the first matching row is selected. If no row matches, the selection is left as
            // it was.
            for (int i = 0; i < this.parent.this$0.filteredSortedRows.size(); ++i) {
                if (!((AnnotationRow)this.parent.this$0.filteredSortedRows.get(i)).annotation.equals(this.parent.this$0.annotationToSelectWhenTableLoaded)) continue;
                this.parent.this$0.table.getSelectionModel().setSelectionInterval(i, i);
                break;
            }
        }
    }
}
