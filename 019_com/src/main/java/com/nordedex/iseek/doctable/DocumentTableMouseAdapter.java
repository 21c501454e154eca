package com.nordedex.iseek.doctable;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.utilities.Utils;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputAdapter;

/**
 * Mouse handling for a DocumentTable: selection on press and release, context popups, drag export
 * and delayed in-place editing after a single click on an already selected row.
 */
public class DocumentTableMouseAdapter extends MouseInputAdapter {

    private DocumentTable table;
    private MenuHelper menuHelper;
    private boolean editEnabled;

    public DocumentTableMouseAdapter(DocumentTable table, MenuHelper menuHelper, boolean editEnabled) {
        this.table = table;
        this.menuHelper = menuHelper;
        this.editEnabled = editEnabled;
    }

    private boolean focusRequested = false;

    private boolean rightPressSelected = false;

    boolean selectionChangedOnPress = false;
    boolean documentsOpened = false;

    public void mouseClicked(final MouseEvent e) {
        if (e.getClickCount() == 2 && table.getSelectedRow() != -1) {
            documentsOpened = true;
            DocumentTable.openDocumentsInNewWindow(table.getDocumentPanel().getSaveAction(), table.getSelectedDocuments(), menuHelper);
        }
    }

    public void mousePressed(MouseEvent e)  {
        Logs.fine("pressed");
        if(!table.hasFocus()) {
            table.requestFocusInWindow();
            focusRequested = true;
        }
        pressPoint = e.getPoint();

        int row = table.rowAtPoint(e.getPoint());
        if(row < 0) {
            Logs.warning("row="+row);
            return;
        }
        // Per-press state is reset only for presses on a row; presses outside any row return early
        // and leave it unchanged.
        rightPressSelected = false;
        selectionChangedOnPress = false;

        table.mouseClickedAt(e.getPoint());
        if ( e.isPopupTrigger() ){
            // Shift with the popup trigger extends the selection; otherwise an unselected row
            // becomes the only selection, while a selected row keeps the current selection for the
            // popup.
            if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
                table.changeSelection(row, false, true);
                selectionChangedOnPress = true;
            } else if ( !table.isRowSelected(row) ){
                table.changeSelection(row, false, false);
                selectionChangedOnPress = true;
            }
            table.doPopup(table, e.getX(), e.getY());
        } else if (!SystemUtilities.isMac() && e.getButton() == MouseEvent.BUTTON3 && (e.getModifiers() & GuiUtilities.MENU_MASK) == 0 && (e.getModifiers() & ActionEvent.SHIFT_MASK) == 0 ) {
            rightPressSelected = !table.isRowSelected(row); // Note the other mechanism for popup trigger seems to work here on Windows as well.
            if ( rightPressSelected ) {
                // Held in the adjusting state until the matching release ends it in mouseReleased.
                table.getSelectionModel().setValueIsAdjusting(true);//this is needed to prevent selection changing
                table.changeSelection(row, false, false);
                selectionChangedOnPress = true;
            }
        } else if ( (e.getModifiers()& ActionEvent.SHIFT_MASK) != 0) {
            table.changeSelection(row, false, true);
            selectionChangedOnPress = true;
        } else if ( (e.getModifiers() & GuiUtilities.MENU_MASK) == 0 && !table.isRowSelected(row) ){
            table.changeSelection(row, false, false);
            selectionChangedOnPress = true;
        }
    }

    /* To emulate the Mac behaviour on windows we need to handle the right-click at Press. So when the row is selected in
    the right release, we *must*  pass this on to the table (because the JTable does not change its anchor as we might wish it to,
    and *also* has a bug when non-contiguous selections are created using the right mouse and those items are later deselected).
     */
    public void mouseReleased(MouseEvent e) {
        Logs.fine("released"+e.getButton());
        pressPoint = null;

        final int row = table.rowAtPoint(e.getPoint());
        if (row < 0) {
            return;
        }
        if (e.isPopupTrigger()) {
            if ( (e.getModifiers() & GuiUtilities.MENU_MASK) != 0 ){
                table.changeSelection(row, true, false);
            } else if((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
                table.changeSelection(row, false, true);
            } else if (rightPressSelected) {
                // Ends the adjusting state set on press, so listeners see the right-press
                // selection as one completed change.
                table.getSelectionModel().setValueIsAdjusting(false);
                table.changeSelection(row, false, true);
                rightPressSelected = false;
            } else if ( ! table.isRowSelected(row) ) {
                table.changeSelection(row, false, false);
            }
            table.doPopup(table, e.getX(), e.getY());
        } else if (table.isRowSelected(row) && (e.getModifiers() & GuiUtilities.MENU_MASK) != 0 &&
                !(SystemUtilities.isMac() && e.getButton() == MouseEvent.BUTTON3) ) {
            // With exactly two rows selected, the row is removed directly instead of being toggled
            // through changeSelection.
            if ( table.getSelectedRowCount() != 2) {
                table.changeSelection(row, true, false);
            } else  { // deselect last row - work-around for buggy JTable behaviour...
                table.getSelectionModel().removeSelectionInterval(row,row);
            }
            table.setSelectionAnchorToNearestTo(row); //work-around for buggy JTable behaviour
        } else if (!table.isRowSelected(row) && (e.getModifiers() & GuiUtilities.MENU_MASK) != 0 && !(SystemUtilities.isMac() && e.getButton() != MouseEvent.BUTTON1) ) {
            table.changeSelection(row, true, false);
        }
        else if( e.getClickCount() <= 1 && !selectionChangedOnPress &&  table.isCellEditable(row, table.columnAtPoint(e.getPoint()))
                && table.isRowSelected(row) && table.getSelectedRowCount() == 1 && editEnabled && e.getButton() == MouseEvent.BUTTON1 && table.hasFocus()
                && !focusRequested) {

            if (table.isEditing()) {
                // Cell is editable and already selected should go into edit mode straight away unless the other row
                // is editing. If so then we want to stop that first. To do this we first have to end the editing
                // then start the editing on the EDT.

                table.editingStopped(null);
                Utils.invokeLaterReal(new Runnable() {
                    public void run() {
                        table.editCellAt(row, table.columnAtPoint(e.getPoint()));
                    }
                });
            } else {
                // Runs on the event thread after the delay; it skips editing if a double click
                // opened documents in the meantime or the row is no longer selected, and always
                // clears documentsOpened for the next click.
                Runnable editRunnable = new Runnable() {
                    public void run() {
                        // should go in edit mode only if this document's row and it is still in the selected list
                        if (!documentsOpened && table.getSelectedDocuments().contains(table.getDocument(row))) {
                            table.editCellAt(row, table.columnAtPoint(e.getPoint()));
                        }                        
                        documentsOpened = false;
                    }
                };
                Runnable delayedStart = new Runnable() {
                    public void run() {
                        try {
                            //the ideal would be that this sleep will be interrupted when a double click happens (for opening docs)
                            //there doesn't seem a simple way (ie not JNI) of getting the double click interval from the OS
                            Thread.sleep(400);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        Utils.invokeLaterReal(editRunnable);
                    }
                };
                // Selecting the row again before editing updates the selection anchor.
                table.changeSelection(row, false, false);
                //start single click timer, only go into edit mode if another click does not intervene
                new Thread(delayedStart, "DocumentTableMouseAdapter edit cell").start();
            }
        } else if (table.isRowSelected(row) && (e.getModifiers() & ActionEvent.SHIFT_MASK) == 0 &&
                                          (e.getModifiers() & GuiUtilities.MENU_MASK) == 0 && !e.isControlDown() && !focusRequested) {
            if (table.isEditing()) {
                table.editingStopped(null);  // If the user is editing mode, we stop this
            }
            //changing the selection ensures only this row is selected and that the selection anchor (the
            //last row selected) is updated.
            table.changeSelection(row, false, false);
        }
        // Press-related flags are cleared at the end of every release that lands on a row, so they
        // never carry into the next click.
        selectionChangedOnPress = false;
        focusRequested = false;
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    private Point pressPoint = null;

    public void mouseDragged(MouseEvent e) {
        Logs.fine("dragging: ");
        Point point = e.getPoint();

        //The selected rows may not be shown properly during dragging, so the row under the press point is used.
        int row = 0;
        if ( pressPoint != null ) {
            row = table.rowAtPoint(pressPoint);
        }

        boolean menuDownDnD = false;
        if ( SystemUtilities.isMac() ) {
            menuDownDnD = e.isAltDown();
        } else {
            menuDownDnD = (e.getModifiers() & GuiUtilities.MENU_MASK) != 0; //alt on the Mac, the menu shortcut key elsewhere
        }
        // A drag starts only with button 1, from a selected row or with the copy modifier, after
        // moving more than 5 pixels on either axis; for example, moving from (10,10) to (16,10)
        // qualifies.
        if (pressPoint != null && ( table.isRowSelected(table.rowAtPoint(pressPoint)) || menuDownDnD) && ( e.getModifiers()& InputEvent.BUTTON1_MASK) != 0
                && (Math.abs(pressPoint.x-point.x) > 5 || Math.abs(pressPoint.y-point.y) > 5) ) {
            Logs.fine("start drag " + ((e.getModifiers() & GuiUtilities.MENU_MASK) != 0?"COPY":"MOVE"));

            //some L&Fs do not work with the windows layout, so here is a workaround:
            //First Check if is trying to drag Alt+unselected row.
            //Normally ISeek does not select on mouse down if the menu modifier key is down (see mousePressed method).
            //The code below selects this row.  In this way the user can decide to use the MenuDown modifier - or not.
            if (menuDownDnD && !table.isRowSelected(row)) {
                // The row under the press point is added to the selection, so it takes part in the
                // copy drag.
                table.changeSelection(row, true, false);
            }


            //the following section causes the drag-drop event to begin once we know that a drag has been initiated...
            JComponent c = (JComponent)e.getSource();
            TransferHandler handler = table.getTransferHandler();
            //this causes the event to start (if no handler is installed, then the drag is not registered)
            if (handler != null) {
                // When editing is disabled, a drag always exports as a copy, never as a move.
                if (!editEnabled) {
                    menuDownDnD = true;
                }
                handler.exportAsDrag(c, e, menuDownDnD ?  TransferHandler.COPY : TransferHandler.MOVE);
                return;
            }
        }
        // After a right press that selected a row, dragging off the Mac extends the selection to
        // the row under the pointer.
        if (rightPressSelected && !SystemUtilities.isMac()){
            // This may not be necessary on the Mac, and is probably harmless, but using metaDown() on the mac does not
            // distinguish left from right, so if you started a left mouse drag in a non-selected row on the Mac using the
            // menu-down modifier, you would then end up selecting the row beneath the drop point.
            if ((table.rowAtPoint(point)) != -1) {
                table.changeSelection(table.rowAtPoint(point), false, true);
            }
        }
    }

    public void mouseMoved(MouseEvent e) {
    }
}
