package com.nordedex.iseek.doctable;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.iseek.gui.SplittableViewersPanel;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputAdapter;

/**
 * Mouse handling of the document table: selection on press and release, popup menu, click-to-edit,
 * double click to open the documents in a new window, and dragging documents out of the table.
 */
class MouseHandler extends MouseInputAdapter {
    private DocumentTable table;
    private SplittableViewersPanel viewersPanel;
    private MenuManager documentSource;
    private boolean moveAllowed;

    /**
     * Set when a press had to take focus first. Release then skips click-to-edit and reselecting,
     * and clears the flag.
     */
    private boolean focusRequestedOnPress = false;

    private static final long EDIT_DELAY_MS = 400;

    /**
     * True only while a non-Mac right press has selected a previously unselected row and left the
     * selection model adjusting; release or drag completes it.
     */
    private boolean selectedOnRightClick = false;

    MouseHandler(DocumentTable table, MenuManager documentSource, boolean moveAllowed) {
        this.table = table;
        this.documentSource = documentSource;
        this.moveAllowed = moveAllowed;
    }

    public void setViewersPanel(SplittableViewersPanel viewersPanel) {
        this.viewersPanel = viewersPanel;
    }

    /**
     * selectionChanged marks a press that altered the selection, which blocks click-to-edit on
     * release.
     */
    boolean selectionChanged = false;
    /**
     * Set by a double click so that a delayed edit already queued is skipped. The edit runnable
     * resets it.
     */
    boolean doubleClicked = false;

    @Override
    public void mouseClicked(MouseEvent e) {
        // A plain left double click with a non-empty selection opens the selected documents in a
        // new window.
        if(e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK)) == 0 && table.getSelectedRow() != -1) {
            doubleClicked = true;
            DocumentTable.openDocumentsInNewWindow(table.getViewersPanel().getSaveAction(), table.getSelectedDocumentsWithoutFollowingAliases(), documentSource, viewersPanel);
        }
    }

    @Override
    public void mousePressed(final MouseEvent e) {
        ActivityLog.debug("pressed");
        //focus table
        if(!table.hasFocus()) {
            table.requestFocusInWindow();
            focusRequestedOnPress = true;
        }

        // Recorded even when the press misses every row. Release clears it, so a drag can only
        // start from a live press.
        pressPoint = e.getPoint();

        final int r = table.rowAtPoint(e.getPoint());
        // A press below the last row leaves the selection and flags untouched.
        if(r < 0) {
            ActivityLog.warning("row=" + r);
            return;
        }

        selectedOnRightClick = false;

        selectionChanged = false;

        table.mouseClickedAt(e.getPoint());

        // A popup press on an unselected row selects only that row. A press on a selected row
        // keeps the whole selection for the menu.
        if(e.isPopupTrigger()) {
            if((e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
                table.changeSelection(r, false, true);
                selectionChanged = true;
            } else if(!table.isRowSelected(r)) {
                table.changeSelection(r, false, false);
                selectionChanged = true;
            }
            table.doPopup(table, e.getX(), e.getY());
        } else if(!SystemUtilities.isMac() && e.getButton() == MouseEvent.BUTTON3 && (e.getModifiers() & GuiUtilities.MENU_MASK) == 0 && (e.getModifiers() & InputEvent.SHIFT_MASK) == 0) {
            //not on mac - right clicking on a non-selected row will allow you to drag that row.
            //however right-clicking on a selected row will preserve the selection (and allow a standard context menu to work correctly)
            selectedOnRightClick = !table.isRowSelected(r);
            if(selectedOnRightClick) {
                // The selection stays adjusting so listeners see one settled change when the
                // button is released.
                table.getSelectionModel().setValueIsAdjusting(true);
                table.changeSelection(r, false, false);
                selectionChanged = true;
            }
        } else if((e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
            table.changeSelection(r, false, true);
            selectionChanged = true;
        } else if((e.getModifiers() & GuiUtilities.MENU_MASK) == 0 && !table.isRowSelected(r)) {
            table.changeSelection(r, false, false);
            selectionChanged = true;
        }

    }

    @Override
    public void mouseReleased(final MouseEvent e) {
        ActivityLog.debug("released" + e.getButton());
        pressPoint = null;
        final int r = table.rowAtPoint(e.getPoint());
        if(r < 0) {
            return;
        }
        if(e.isPopupTrigger()) {
            if((e.getModifiers() & GuiUtilities.MENU_MASK) != 0) {
                table.changeSelection(r, true, false);
            } else if((e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
                table.changeSelection(r, false, true);
            } else if(selectedOnRightClick) {
                // Impose selection change that was delayed until mouse was released
                table.getSelectionModel().setValueIsAdjusting(false);
                table.changeSelection(r, false, true);
                selectedOnRightClick = false;
            } else if(!table.isRowSelected(r)) {
                table.changeSelection(r, false, false);
            }
            table.doPopup(table, e.getX(), e.getY());
        } else if(table.isRowSelected(r) && (e.getModifiers() & GuiUtilities.MENU_MASK) != 0 && !(SystemUtilities.isMac() && e.getButton() == MouseEvent.BUTTON3)) {
            // With exactly two rows selected, the row is removed through the model instead of
            // toggled with changeSelection.
            if(table.getSelectedRowCount() != 2) {
                //actually just remove the row from the selection otherwise
                table.changeSelection(r, true, false);
            } else {
                table.getSelectionModel().removeSelectionInterval(r, r);
            }
            table.setSelectionAnchorToNearestTo(r);
        } else if(!table.isRowSelected(r) && (e.getModifiers() & GuiUtilities.MENU_MASK) != 0 && !(SystemUtilities.isMac() && e.getButton() != MouseEvent.BUTTON1)) {
            table.changeSelection(r, true, false);
        } else if(e.getClickCount() <= 1 && !selectionChanged && table.isCellEditable(r, table.columnAtPoint(e.getPoint())) && table.isRowSelected(r) && table.getSelectedRowCount() == 1 && e.getButton() == MouseEvent.BUTTON1 && table.hasFocus() && !focusRequestedOnPress) {
            if(table.isEditing()) {
                // Ends the current edit now and starts the new one in a later Swing task.
                table.editingStopped(null);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        table.editCellAt(r, table.columnAtPoint(e.getPoint()));
                    }
                });
            } else {
                final Runnable editTheCell = new Runnable() {
                    @Override
                    public void run() {
                        // Checked again after the delay, because the rows or the selection may
                        // have changed or a double click may have arrived in the meantime.
                        if(!doubleClicked && r >= 0 && r < table.getRowCount() && table.getSelectedDocumentsWithoutFollowingAliases().contains(table.getDocument(r))) {
                            table.editCellAt(r, table.columnAtPoint(e.getPoint()));
                        }
                        doubleClicked = false;
                    }
                };
                final Runnable delayEdit = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Sleeps on its own thread so the Swing thread stays free and a second
                            // click can set doubleClicked within 400 ms.
                            Thread.sleep(EDIT_DELAY_MS);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        SwingUtilities.invokeLater(editTheCell);
                    }
                };
                // Get the focus back to the table...
                table.changeSelection(r, false, false);
                // ...then edit it after a small delay
                Thread t = new Thread(delayEdit, "DocumentTable MouseHandler edit cell");
                t.start();
            }
        } else if (table.isRowSelected(r) && (e.getModifiers() & InputEvent.SHIFT_MASK) == 0 && (e.getModifiers() & GuiUtilities.MENU_MASK) == 0 && !e.isControlDown() && !focusRequestedOnPress && e.getButton() == MouseEvent.BUTTON1) {
            if(table.isEditing()) {
                table.editingStopped(null);
            }
            table.changeSelection(r, false, false);
        }
        // Both flags are per-gesture and are reset after every release on a row.
        selectionChanged = false;
        focusRequestedOnPress = false;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }


    private Point pressPoint = null;

    @Override
    public void mouseDragged(MouseEvent e) {
        ActivityLog.debug("dragging: ");
        Point p = e.getPoint();
        // Defaults to row 0 when no press point was recorded.
        int row = 0;
        if(pressPoint != null) {
            row = table.rowAtPoint(pressPoint);
        }
        boolean altDown;
        if(SystemUtilities.isMac()) {
            altDown = e.isAltDown();
        }else {
            // Outside the Mac, the menu modifier plays the role of Alt for copy-dragging.
            altDown = (e.getModifiers() & GuiUtilities.MENU_MASK) != 0;
        }
        // A drag needs button 1 held and more than 5 px of movement on either axis. For example, a
        // press at (10,10) and a drag to (14,16) starts a drag because dy is 6.
        if(pressPoint != null && (table.isRowSelected(table.rowAtPoint(pressPoint)) || altDown) && ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) && (Math.abs(pressPoint.x - p.x) > 5 || Math.abs(pressPoint.y - p.y) > 5)) {
            // asCopy only affects the log line; the export action follows altDown.
            boolean asCopy = (e.getModifiers() & GuiUtilities.MENU_MASK) != 0;

            ActivityLog.debug("start drag " + (asCopy ? "COPY" : "MOVE"));

            // An Alt-drag from an unselected row adds that row to the selection first.
            if(altDown && !table.isRowSelected(row)) {
                table.changeSelection(row, true, false);
            }

            JComponent c = (JComponent) e.getSource();
            TransferHandler handler = table.getTransferHandler();
            if(handler != null) {
                // When moving is not allowed, every drag is exported as a copy.
                if(!moveAllowed) {
                    altDown = true;
                }
                handler.exportAsDrag(c, e, altDown ? TransferHandler.COPY : TransferHandler.MOVE);
                return;
            }
        }
        // A non-Mac right-drag extends the selection from the anchor to the row under the pointer.
        if(selectedOnRightClick && !SystemUtilities.isMac() && table.rowAtPoint(p) != -1) {
            table.changeSelection(table.rowAtPoint(p), false, true);
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }
}
