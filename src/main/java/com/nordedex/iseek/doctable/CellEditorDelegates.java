package com.nordedex.iseek.doctable;

import com.nordedex.components.DateChooser;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * The editor delegates of the document table's cell editors. They are nested in a
 * {@link DefaultCellEditor} subclass because {@code DefaultCellEditor.EditorDelegate} is protected.
 */
final class CellEditorDelegates extends DefaultCellEditor {
    private CellEditorDelegates() {
        super(new JTextField());
    }

    /**
     * Date editor delegate that opens a modal date chooser as soon as a value is set, then ends the
     * edit by itself.
     */
    static class DateCellEditorDelegate extends DefaultCellEditor.EditorDelegate {
            final DocumentTable table;
            final DocumentTable.DateCellEditor editor;

            DateCellEditorDelegate(DocumentTable.DateCellEditor datecelleditor, DocumentTable documenttable) {
                datecelleditor.super();
                this.editor = datecelleditor;
                table = documenttable;
            }

            public void setValue(Object obj) {
                // The chooser is modal, so select() blocks until the user closes it and newDate holds
                // the result.
                DateChooser datechooser = new DateChooser(GuiUtilities.getMainFrame(), "Select Date", true);

                // A null cell value opens the chooser with no starting date.
                if (obj == null) {
                    this.editor.newDate = datechooser.select();
                } else {
                    this.editor.newDate = datechooser.select((Date) obj);
                }
                datechooser.dispose();
                // Stopping the edit is deferred because setValue runs while the table is still
                // starting the edit.
                Utils.invokeLater(new Runnable() {
                    final DateCellEditorDelegate outer;

                    public void run() {
                        outer.table.editingStopped(null);
                    }

                    {
                        outer = DateCellEditorDelegate.this;
                    }
                });
            }

            public Object getCellEditorValue() {
                return editor.newDate;
            }

            public boolean shouldSelectCell(EventObject eventobject) {
                if (eventobject instanceof MouseEvent) {
                    // ID 506 is MouseEvent.MOUSE_DRAGGED; drags do not select the cell, and all other
                    // events do.
                    return ((MouseEvent) eventobject).getID() != 506;
                } else {
                    return true;
                }
            }
        }

    /**
     * Text editor delegate: when a value is set, focuses the field and selects its text (in the name
     * column leaving a trailing " (reversed)" unselected); losing the focus for good ends the edit.
     */
    static class TextCellEditorDelegate extends DefaultCellEditor.EditorDelegate {
            final DocumentTable table;
            final JTextField textField;
            final boolean isTheNameColumn;
            final DocumentTable.GeneiousTextCellEditor editor;

            TextCellEditorDelegate(DocumentTable.GeneiousTextCellEditor geneioustextcelleditor, DocumentTable documenttable, JTextField jtextfield1,
                                                   boolean flag) {
                geneioustextcelleditor.super();
                this.editor = geneioustextcelleditor;
                table = documenttable;
                textField = jtextfield1;
                isTheNameColumn = flag;
            }

            public void setValue(Object obj) {
                // The cast assumes getEditorValue returns a String, or null, for every cell this
                // editor handles.
                textField.setText((String) editor.getEditorValue(obj));
                Runnable textfieldselectrunnable = new Runnable() {
                    public void run() {
                        selectText();
                    }
                };

                ActivityLog.log("setVal cell editor");
                // Text selection is deferred until the field is shown and focused, since changes made
                // earlier could be lost.
                Utils.invokeLater(textfieldselectrunnable);
            }

            public Object getCellEditorValue() {
                return textField.getText();
            }

            private void selectText() {
                textField.requestFocusInWindow();
                textField.addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusLost(FocusEvent e) {
                        // Only stop editing if losing the focus permanently.
                        if (e.getOppositeComponent() == null || e.isTemporary()) {
                            return;
                        }
                        table.editingStopped(null);
                    }
                });
                textField.setSelectionStart(0);
                String s = textField.getText();
                int selectionEnd = s.length();
                if (isTheNameColumn && s.endsWith(" (reversed)")) {
                    selectionEnd -= " (reversed)".length();
                }
                textField.setSelectionEnd(selectionEnd);
                textField.repaint();
            }
        }

    /**
     * Combo editor delegate that shows the combo popup once the value is loaded. The value is read
     * back from the combo.
     */
    static class ComboCellEditorDelegate extends DefaultCellEditor.EditorDelegate {
            final DocumentTable table;
            final JComboBox comboBox;
            final DocumentTable.GeneiousComboCellEditor editor;

            ComboCellEditorDelegate(DocumentTable.GeneiousComboCellEditor genecelleditor, DocumentTable documenttable, JComboBox combobox1) {
                genecelleditor.super();
                this.editor = genecelleditor;
                table = documenttable;
                comboBox = combobox1;
            }

            public void setValue(Object obj) {
                comboBox.setSelectedItem(editor.getEditorValue(obj));
                // The popup is opened later, once the editor component has been added to the table and
                // is showing.
                Utils.invokeLater(new Runnable() {
                    public void run() {
                        showPopup();
                    }
                });
            }

            public Object getCellEditorValue() {
                return comboBox.getSelectedItem();
            }

            public boolean shouldSelectCell(EventObject anEvent) {
                if (anEvent instanceof MouseEvent) {
                    // ID 506 is MouseEvent.MOUSE_DRAGGED; drags do not select the cell.
                    return ((MouseEvent) anEvent).getID() != 506;
                } else {
                    return true;
                }
            }

            public boolean stopCellEditing() {
                // For an editable combo, text the user typed is committed as the selected item before
                // the value is read.
                if (comboBox.isEditable()) {
                    comboBox.actionPerformed(new ActionEvent(table, 0, ""));
                }
                return super.stopCellEditing();
            }

            /**
             * Focus is requested before the listener is added, and the popup only opens if the combo
             * box is on screen, since showPopup needs a visible component. Any focus loss ends the edit.
             */
            private void showPopup() {
                comboBox.requestFocusInWindow();
                comboBox.addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusLost(FocusEvent e) {
                        table.editingStopped(null);
                    }
                });
                if (comboBox.isShowing()) {
                    comboBox.showPopup();
                }
            }
        }
}
