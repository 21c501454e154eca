/*
 * Editor delegate for combo-box cells. setValue selects the editor's converted value and queues a
 * ComboPopupRunnable, and the committed value is the combo box's selected item.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

class DocumentTable$GeneiousComboCellEditor$1 extends DefaultCellEditor.EditorDelegate {
        final DocumentTable table;
        final JComboBox comboBox;
        final DocumentTable.GeneiousComboCellEditor editor;

        DocumentTable$GeneiousComboCellEditor$1(DocumentTable.GeneiousComboCellEditor genecelleditor, DocumentTable documenttable, JComboBox combobox1) {
            genecelleditor.super();
            this.editor = genecelleditor;
            table = documenttable;
            comboBox = combobox1;
        }

        public void setValue(Object obj) {
            comboBox.setSelectedItem(editor.getEditorValue(obj));
            Utils.invokeLater(new ComboPopupRunnable(this));
        }

        public Object getCellEditorValue() {
            return comboBox.getSelectedItem();
        }

        /**
         * Mouse events with ID 506 leave the cell unselected; every other event selects it.
         */
        public boolean shouldSelectCell(EventObject anEvent) {
            if (anEvent instanceof MouseEvent) {
                return ((MouseEvent) anEvent).getID() != 506;
            } else {
                return true;
            }
        }

        public boolean stopCellEditing() {
            // An editable combo box is sent an action event first, so typed text becomes the
            // selected item before the base class stops editing.
            if (comboBox.isEditable()) {
                comboBox.actionPerformed(new ActionEvent(table, 0, ""));
            }
            return super.stopCellEditing();
        }
    }
