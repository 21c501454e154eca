/*
 * Editor delegate for date cells that opens a date chooser as soon as editing sets a value, stores
 * the chosen date in the editor's newDate, and stops editing on a later event-queue pass.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.components.DateChooser;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.utilities.Utils;

import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;

class DocumentTable$DateCellEditor$1 extends DefaultCellEditor.EditorDelegate {
        final DocumentTable table;
        final DocumentTable.DateCellEditor editor;

        DocumentTable$DateCellEditor$1(DocumentTable.DateCellEditor datecelleditor, DocumentTable documenttable) {
            datecelleditor.super();
            this.editor = datecelleditor;
            table = documenttable;
        }

        public void setValue(Object obj) {
            DateChooser datechooser = new DateChooser(GuiUtilities.getMainFrame(), "Select Date", true);

            // A null cell value calls select with no starting date; otherwise the value is cast to
            // Date and passed as the start.
            if (obj == null) {
                this.editor.newDate = datechooser.select();
            } else {
                this.editor.newDate = datechooser.select((Date) obj);
            }
            datechooser.dispose();
            // Stopping is deferred so it runs after setValue has returned to the editing code.
            Utils.invokeLater(new Runnable() {
                final DocumentTable$DateCellEditor$1 outer;

                public void run() {
                    outer.table.editingStopped(null);
                }

                {
                    outer = DocumentTable$DateCellEditor$1.this;
                }
            });
        }

        public Object getCellEditorValue() {
            return editor.newDate;
        }

        /**
         * Mouse events with ID 506 do not select the cell; any other event does.
         */
        public boolean shouldSelectCell(EventObject eventobject) {
            if (eventobject instanceof MouseEvent) {
                return ((MouseEvent) eventobject).getID() != 506;
            } else {
                return true;
            }
        }
    }
