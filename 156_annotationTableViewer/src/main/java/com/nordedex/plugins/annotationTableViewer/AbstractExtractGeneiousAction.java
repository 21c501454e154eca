/*
 * Base class for toolbar actions that work on the one selected annotation row. Each subclass
 * decides its own enabled state in setEnabled. The constructor calls that once, then again every
 * time the shared selection model settles. getSelectedRow hands subclasses the chosen row.
 */
package com.nordedex.plugins.annotationTableViewer;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.swing.EventSelectionModel;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Icons;

import javax.swing.JComponent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

abstract class AbstractExtractGeneiousAction extends GeneiousAction {
    protected final EventSelectionModel<AnnotationRow> eventSelectionModel;
    protected final JComponent owner;

    /**
     * Expects exactly one selected row. The viewer puts the selection model in single-selection
     * mode, and subclasses enable themselves only when something is selected.
     */
    protected AnnotationRow getSelectedRow() {
        EventList<AnnotationRow> selected = eventSelectionModel.getSelected();
        assert selected.size() == 1;
        return selected.get(0);
    }

    public AbstractExtractGeneiousAction(String label, String description, Icons icons,
            EventSelectionModel<AnnotationRow> eventSelectionModel, JComponent owner) {
        super(label, description, icons);
        this.eventSelectionModel = eventSelectionModel;
        this.owner = owner;
        setEnabled();
        eventSelectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Skips intermediate events while a selection is still being dragged, so the
                // enabled state is worked out once per final selection.
                if (e.getValueIsAdjusting()) return;
                setEnabled();
            }
        });
    }

    protected abstract void setEnabled();
}
