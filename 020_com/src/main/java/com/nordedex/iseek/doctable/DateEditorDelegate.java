/*
 * Editing delegate for a date table cell. Loading a value opens a modal date chooser over the main
 * frame and stores the picked date on the owning editor. It then stops editing on a later
 * event-thread turn. The editor's stored date is what the table reads back as the edited value.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.components.DateChooser;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.utilities.EdtUtilities;

import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;

class DateEditorDelegate extends DefaultCellEditor.EditorDelegate {
    DateEditorDelegate(DocumentTable.DateCellEditor dateCellEditor, DocumentTable documentTable) {
        dateCellEditor.super();
        editor = dateCellEditor;
        table = documentTable;
    }

    @Override
    public void setValue(Object value) {
        DateChooser chooser = new DateChooser(GuiUtilities.getMainFrame(), "Select Date", true);
        // A null cell opens the chooser with no preset date; any other value must be a Date, or
        // the cast throws ClassCastException.
        if(value == null) {
            editor.newDate = chooser.select();
        } else {
            editor.newDate = chooser.select((Date)value);
        }
        chooser.dispose();
        // Stopping is queued, so it runs only after this setValue call has returned to its caller.
        EdtUtilities.invokeLater(new Runnable() {
            public void run() {
                table.editingStopped(null);
            }
        });
    }

    @Override
    public Object getCellEditorValue() {
        return editor.newDate;
    }

    @Override
    public boolean shouldSelectCell(EventObject anEvent) {
        if(anEvent instanceof MouseEvent) {
           return ((MouseEvent)anEvent).getID() != (MouseEvent.MOUSE_DRAGGED);
        }
        return true;
    }

    final DocumentTable.DateCellEditor editor;
    final DocumentTable table;
}
