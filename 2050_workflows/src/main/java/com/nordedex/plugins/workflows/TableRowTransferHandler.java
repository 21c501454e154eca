package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;

import java.awt.Cursor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.activation.DataHandler;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

import org.jdom.Element;

/**
 * Swing transfer handler that reorders or copies rows of one workflow table, carrying the source
 * row index and a serialised copy of the element.
 */
public class TableRowTransferHandler extends TransferHandler {
    private JTable table = null;

    public TableRowTransferHandler(JTable table) {
        this.table = table;

        // Resets the cursor on mouse release, since canImport sets a move cursor during the drag
        // that would otherwise stay.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                TableRowTransferHandler.this.table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        //this transfer handler only handles its own table
        assert c == table;

        int selectedRow = table.getSelectedRow();

        //no drag should get started if no row is selected
        if (selectedRow == -1) return null;

        //serialise the workflow element so that it preserves its original state
        Element workflowElement = XMLSerializer.classToXML("XMLSerialisableRootElement", ((WorkflowTableModel) table.getModel()).getWorkflowElements().get(selectedRow));

        // The element is serialised at drag start, so a copy reflects its state then, not any
        // later edit.
        return new DataHandler(new RowTransferData(selectedRow, workflowElement), RowTransferData.DATA_FLAVOR.getMimeType());
    }

    public boolean canImport(TransferSupport info) {
        // Only drops onto this same table carrying row data are accepted; the cursor shows the
        // outcome during the drag.
        boolean b = info.getComponent() == table && info.isDrop() && info.isDataFlavorSupported(RowTransferData.DATA_FLAVOR);
        table.setCursor(b ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);

        return b;
    }

    public int getSourceActions(JComponent c) {
        return COPY_OR_MOVE;
    }

    public boolean importData(TransferSupport info) {
        JTable target = (JTable) info.getComponent();

        // Read before any change, so a drop past the last row appends rather than going out of
        // range.
        int rowCount = table.getModel().getRowCount();


        int row = 0;
        boolean isMove = false;
        if (info.isDrop()) {
            // A drop location row can be -1 or equal to the row count; both are clamped below to
            // an append.
            row = ((JTable.DropLocation) info.getDropLocation()).getRow();
            isMove = info.getDropAction() == MOVE;
        }
        else {
            row = table.getSelectedRow();

            //put it in after the selected row
            if (row >= 0) {
                row++;
            }
        }

        //append at the end when there is no valid row
        if (row < 0) row = rowCount;

        //correct any out of range row indexes
        if (row > rowCount) row = rowCount;

        // Resets the cursor before any return, so a failed or refused import leaves no drop cursor
        // behind.
        target.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        try {
            RowTransferData data = (RowTransferData) info.getTransferable().getTransferData(RowTransferData.DATA_FLAVOR);
            int source = data.getSourceRow();
            // A source of -1 means no row was selected when the drag began.
            if (source == -1) return false;

            if (isMove) {
                // Moving a row onto its own position changes nothing and returns false.
                if (source != row) {
                    //moving the element within the same table
                    ((WorkflowTableModel) table.getModel()).moveElement(source, row);

                    //we must decrement the row index if the source index was before the destination index because
                    //in this case the element is first removed, then added, so the destination shifts up by one row

                    if (row > source) row--;

                    // With a model of 3 rows, moving row 0 to drop index 2 leaves it at index 1,
                    // hence the decrement above.
                    target.getSelectionModel().addSelectionInterval(row, row);
                    return true;
                }
            }
            else {
                //copying the element

                WorkflowElement element;
                try {
                    element = XMLSerializer.classFromXML(data.getElement(), WorkflowElement.class);
                }
                catch (XMLSerializationException e) {
                    // Wrapped unchecked so the outer catch logs it and the import returns false.
                    throw new RuntimeException(e);
                }

                ((WorkflowTableModel) table.getModel()).insertElement(row, element);
                target.getSelectionModel().addSelectionInterval(row, row);
                return true;
            }
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected void exportDone(JComponent c, Transferable t, int act) {
        if (act == TransferHandler.MOVE) {
            table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }
}
