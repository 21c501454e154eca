/*
 * Base for table actions that work on a single selected annotation row. The enabled state follows
 * the table selection: it is worked out on construction and after each finished selection change.
 * The action is disabled when nothing is selected or the row belongs to a
 * FakeConsensusSequenceDocument; otherwise the subclass decides through canHandleAnnotation.
 * getSelectedRow hands subclasses that single row when the action runs.
 */
package com.nordedex.plugins.annotationTableViewer.geneiousActions;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.swing.EventSelectionModel;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.plugins.annotationTableViewer.AnnotationTableViewer;

import javax.swing.JComponent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import unnamed.AnnotationRow;

abstract class AbstractExtractGeneiousAction extends GeneiousAction {
    protected final EventSelectionModel<AnnotationRow> eventSelectionModel;
    protected final JComponent owner;

    public AbstractExtractGeneiousAction(final String name, final String name1, final Icons icons, final EventSelectionModel<AnnotationRow> selectionModel, final JComponent owner) {
        super(name, name1, icons);
        this.eventSelectionModel = selectionModel;
        this.owner = owner;
        setEnabled();
        selectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(final ListSelectionEvent e) {
                // Events fired while the selection is still changing are skipped, so the check
                // runs once per finished change.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                AbstractExtractGeneiousAction.this.setEnabled();
            }
        });
    }

    protected void setEnabled() {
        if (this.eventSelectionModel.isSelectionEmpty()) {
            this.setEnabled(false);
        }
        else {
            final EventList<AnnotationRow> selected = this.eventSelectionModel.getSelected();
            // Assumes single selection. With assertions off, any extra selected rows are ignored
            // and the first one is used.
            assert selected.size() == 1;
            final AnnotationRow annotationRow = (AnnotationRow) selected.get(0);
            if (annotationRow.document instanceof AnnotationTableViewer.FakeConsensusSequenceDocument) {
                this.setEnabled(false);
            }
            else {
                this.setEnabled(this.canHandleAnnotation(annotationRow));
            }
        }
    }

    /**
     * Subclasses decide from the row whether the action applies. It is called only for a non-empty
     * selection that is not on a consensus document.
     */
    protected abstract boolean canHandleAnnotation(final AnnotationRow p0);

    protected AnnotationRow getSelectedRow() {
        final EventList<AnnotationRow> selected = this.eventSelectionModel.getSelected();
        assert selected.size() == 1;
        return (AnnotationRow) selected.get(0);
    }
}
