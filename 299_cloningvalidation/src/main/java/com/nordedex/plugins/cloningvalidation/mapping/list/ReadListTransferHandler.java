/*
 * Moves read items within and between ReadLists by drag and drop, with one handler per list.
 * Export always works on the attached list: exportAsDrag sets a drag image, createTransferable
 * builds the ReadTransferObject through ReadListDragSupport, and exportDone deletes the selected
 * rows after a MOVE and tells MappingManager. On import, importData works out a drop index and
 * rejects landings inside the list's own selection. It then either merges plain reads into a
 * grouped row that was dropped onto, or inserts the items as rows. Each successful drop and each
 * finished export ends with updatePanel, so row heights follow the new content.
 */
package com.nordedex.plugins.cloningvalidation.mapping.list;

import com.nordedex.plugins.cloningvalidation.mapping.MappingManager;
import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.DefaultTableModel;

class ReadListTransferHandler extends TransferHandler {
    /**
     * Shared with ReadListDragSupport, so the flavor written on export matches the one checked on
     * import.
     */
    private static final DataFlavor READ_DATA_FLAVOR = ReadListDragSupport.readTransferFlavor;
    private final ReadListDragSupport helper;

    /**
     * The list this handler serves; exports and the list-level checks work on it, whatever
     * component Swing passes in.
     */
    private final ReadList attachedList;


    public ReadListTransferHandler(ReadList list) {
        super();
        attachedList = list;
        this.helper = new ReadListDragSupport();
    }


    //sets the drag image and always drags from the attached list
    @Override
    public void exportAsDrag(JComponent c, InputEvent e, int action) {

        setDragImage(helper.createDragImage(attachedList));

        super.exportAsDrag(attachedList, e, action);
    }

    @Override
    public void exportToClipboard(JComponent c, Clipboard clipboard, int action) throws IllegalStateException {
        // Copying to the clipboard exports nothing; passing NONE makes exportDone skip row removal
        // and only refresh the layout.
        exportDone(attachedList, null, NONE);
    }


    protected @Override
    Transferable createTransferable(JComponent c) {
        return helper.createTransferable(attachedList);
    }

    //returns true if the component can import the specified flavour
    @Override
    public boolean canImport(TransferSupport info) {
        boolean result = false;
        //check to ensure the flavour is supported
        if (info.isDataFlavorSupported(READ_DATA_FLAVOR) && info.isDrop()) {

            ReadList list = attachedList;
            ReadTransferObject data;
            int dropOnLocation = getDropOnLocation(info);

            Transferable transferable = info.getTransferable();
            try {
                data = (ReadTransferObject) transferable.getTransferData(READ_DATA_FLAVOR);
            } catch (Exception e) {
                throw new RuntimeException(
                        "Error occurred during drag and drop, this is likely because the " +
                                "ReadTransferObject has been changed and is no longer serializable", e);
            }

            boolean ok = true;

            //check to determine if the drag selection contains a grouped read and if its being dropped on itself
            if (dropOnLocation != -1) {
                ok = !isGroupedReadDroppedOnSelf(list, dropOnLocation, data);
            }

            if (ok) {
                // Once the drop passes the self-check, the list, target row and items go to
                // ReadDropHelper.dropItems before true is returned.
                ReadDropHelper.dropItems(list, dropOnLocation, data.selectedItems);
                result = true;
            }
        }
        return result;
    }

    private boolean isGroupedReadDroppedOnSelf(ReadList list, int dropOnLocation, ReadTransferObject data) {
        ReadListItem readItem = list.getReadItemAt(dropOnLocation);
        if (readItem instanceof GroupedReadListItem) {
            GroupedReadListItem readGroup = (GroupedReadListItem) readItem;
            for (ReadListItem item : data.selectedItems) {
                // Matches with equals, not identity, when comparing each dragged item to the
                // target group.
                if (item.equals(readGroup)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int getDropOnLocation(TransferSupport info) {
        if (info.isDrop() && info.getDropLocation() instanceof JTable.DropLocation) {
            JTable.DropLocation dropLocation = (JTable.DropLocation) info.getDropLocation();
            // Insert locations fall between rows and report -1 here; only a drop onto a row yields
            // that row's index.
            if (!dropLocation.isInsertRow()) {
                return dropLocation.getRow();
            }
        }
        return -1;
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Only moving is offered, so exportDone's MOVE branch is what removes the dragged rows
        // from the source.
        return MOVE;
    }

    @Override
    public boolean importData(TransferSupport info) {
        final Transferable transferable = info.getTransferable();
        if (!transferable.isDataFlavorSupported(READ_DATA_FLAVOR) || !info.isDrop()) {
            return false;
        }

        ReadList list = attachedList;
        list.stopEditing();
        boolean wasDroppedOnRow = false;

        ReadDropHelper.beginDrop();
        int dropIndex;
        if (!info.isDrop()) {
            dropIndex = list.getRowCount() + 1;
        } else if (info.getDropLocation() instanceof JTable.DropLocation) {
            JTable.DropLocation loc = (JTable.DropLocation) info.getDropLocation();
            // isInsertRow false means the cursor was on a row, which is the only case that can
            // merge into a group.
            wasDroppedOnRow = !loc.isInsertRow();
            dropIndex = loc.getRow();
        } else if (list.getDropLocation() == null) {
            dropIndex = 0;
        } else {
            dropIndex = list.getDropLocation().getRow();
        }
        // A location of -1 is clamped to 0, so the items go to the top of the list.
        if (dropIndex == -1) {
            dropIndex = 0;
        }

        ReadTransferObject data;
        try {
            data = (ReadTransferObject) transferable.getTransferData(READ_DATA_FLAVOR);
            final boolean itemsContainGroupedItems = Arrays.stream(data.selectedItems).anyMatch(readListItem -> readListItem instanceof GroupedReadListItem);
            // Checked first with the raw index; a drop onto a plain row is checked again after it
            // is shifted below that row.
            if (!isDropIndexValid(data.sourceList, list, dropIndex, wasDroppedOnRow)) {
                return false;
            }
            // A selection holding any grouped item is never merged into a group; it is inserted as
            // rows at the index instead.
            if (wasDroppedOnRow && !itemsContainGroupedItems) {
                ReadListItem readItem = list.getReadItemAt(dropIndex);
                if (readItem instanceof GroupedReadListItem) {
                    // Add the item/items into the grouped read
                    addToItemsToGroup(data, list, readItem);
                } else {
                    // Otherwise insert the items as separate items in the list,
                    // offset by one so that they are inserted below the read dropped on.
                    dropIndex++;
                    // Example: with rows 2–3 selected in the same list, dropping onto row 3 passes
                    // at index 3, moves to 4, and passes again because drops onto a row are
                    // allowed inside the selection range.
                    if (!isDropIndexValid(data.sourceList, list, dropIndex, true)) {
                        return false;
                    }
                    insertIndividualItems(data, list, dropIndex);
                }
            } else {
                insertIndividualItems(data, list, dropIndex);
            }

            list.updatePanel();
        } catch (Exception e) {
            throw new RuntimeException("Error occurred during drag and drop, this is likely because the " +
                    "ReadTransferObject has been changed and is no longer serializable", e);
        }
        return true;
    }

    private void addToItemsToGroup(ReadTransferObject data, ReadList list, ReadListItem readItem) {
        GroupedReadListItem addTo = (GroupedReadListItem) readItem;
        // The dragged items are not added as rows; only their reads are copied into the target
        // group.
        for (ReadListItem item : data.selectedItems) {
            item.setParentContainer(list);
            for (ReadInfo read: item.getReads()) {
                addTo.addRead(read);
            }
        }
    }

    private void insertIndividualItems(ReadTransferObject data, ReadList list, int dropIndex) {
        DefaultTableModel model = (DefaultTableModel) list.getModel();

        for (ReadListItem selectedItem : data.selectedItems) {
            selectedItem.setParentContainer(list);
            // Each item goes at the next index, so drag order is kept: items A and B dropped at 3
            // end up at rows 3 and 4.
            model.insertRow(dropIndex, new Object[]{selectedItem});

            //the inserted row starts unselected
            list.getSelectionModel().removeSelectionInterval(dropIndex, dropIndex);

            //adjust the index in preparation to drop the next one
            dropIndex++;
        }
    }

    //take two lists and a new index and check whether it is ok to insert it
    private boolean isDropIndexValid(ReadList draggedFrom, ReadList draggedTo, int dropIndex, boolean wasDroppedOnRow) {

        if (!isEqualEnough(draggedFrom, draggedTo)) {
            //they are different lists just let it happen
            return true;
        }

        //cannot drop onto self
        if (dropIndex == draggedTo.getSelectedRow()) {
            return false;
        }

        //you cannot insert within a selection
        int[] selectedRows = draggedTo.getSelectedRows();

        // getSelectedRow is the first selected row. Example: with rows 2 to 4 selected, index 2
        // was refused above, indexes 3 to 5 pass only for drops onto a row, and index 1 or 6
        // passes.
        if (dropIndex > draggedTo.getSelectedRow() && dropIndex <= selectedRows[selectedRows.length - 1] + 1) {
            if (wasDroppedOnRow) {
                return true;
            }
            return false;
        }

        return true;
    }

    //if the list is very long, only check the first 20 elements
    private boolean isEqualEnough(ReadList lst1, ReadList lst2) {
        if (lst1 == lst2) {
            return true;
        }
        if (lst2.getRowCount() != lst1.getRowCount()) {
            return false;
        }
        // Example: two 50-row lists whose first 20 items are equal count as the same list even if
        // later rows differ.
        int max = Math.min(20, lst1.getRowCount());
        for (int i = 0; i < max; i++) {
            if (!(lst1.getValueAt(i, 0)).equals(lst2.getValueAt(i, 0))) {
                return false;
            }
        }
        return true;
    }

    protected @Override
    void exportDone(JComponent c, Transferable data, int action) {
        ReadList list = (ReadList) c;
        DefaultTableModel model = (DefaultTableModel)list.getModel();
        if (action == MOVE) {
            // The rows removed are whatever is selected in the source list at this point.
            int[] rows = list.getSelectedRows();

            // Remove rows from the end so that indexes don't change as we go.
            for (int i = rows.length - 1; i >= 0; i--) {
                // convertRowIndexToModel maps view rows to model rows, which differ while a
                // filter's row sorter is set on the list.
                model.removeRow(list.convertRowIndexToModel(rows[i]));
            }

            // MappingManager is told only after the moved rows are gone from the model.
            MappingManager.onItemsMoved(list, attachedList);
        }
        list.updatePanel();
    }
}
