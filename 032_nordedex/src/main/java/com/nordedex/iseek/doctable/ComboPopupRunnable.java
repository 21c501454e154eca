/*
 * Focuses a cell editor's combo box and attaches a listener that ends the edit on focus loss. It
 * opens the popup only while the combo is on screen.
 */
package com.nordedex.iseek.doctable;

@SuppressWarnings("CanBeFinal")
class ComboPopupRunnable implements Runnable {

    final ComboCellEditorRunner cellEditor;

    ComboPopupRunnable(ComboCellEditorRunner cellEditor) {
        this.cellEditor = cellEditor;
    }

    public void run() {
        cellEditor.comboBox.requestFocusInWindow();
        cellEditor.comboBox.addFocusListener(new ComboFocusLostListener(this));

        if(cellEditor.comboBox.isShowing()) {
            cellEditor.comboBox.showPopup();
        }
    }

}
