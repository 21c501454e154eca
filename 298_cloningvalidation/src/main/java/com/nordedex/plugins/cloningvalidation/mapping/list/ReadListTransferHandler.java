/*
 * Moves read rows between ReadList tables by drag and drop, with each handler bound to one list. A
 * drag starts in exportAsDrag, which takes its image and Transferable from ReadTransferHelper.
 * While the pointer hovers, canImport rejects a group dropped onto itself and asks DropHighlighter
 * to mark the row under the pointer. On drop, importData either merges the dragged reads into the
 * grouped row under the pointer or inserts the items as new rows. exportDone then deletes the rows
 * still selected in the source list and notifies MappingManager.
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

class ReadListTransferHandler extends TransferHandler{

    private static final DataFlavor READ_DATA_FLAVOR = ReadTransferHelper.READ_DATA_FLAVOR;

    private final ReadList attachedList;
    private final ReadTransferHelper helper;

    /**
     * Create a new Read Transfer handler for the given read list.
     * @param attachedList The ReadList to attach this transfer handler to.
     */
    public ReadListTransferHandler(ReadList attachedList){
        this.attachedList = attachedList;
        this.helper = new ReadTransferHelper();
    }

    @Override
    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        // The drag is always exported from the attached list, whatever component Swing passes in,
        // so exportDone later receives a ReadList for its cast.
        setDragImage(helper.createDragImage(attachedList));
        super.exportAsDrag(attachedList, e, action);
    }

    /**
     * Nothing is placed on the clipboard; calling exportDone with action 0 removes no rows and
     * only refreshes the panel.
     */
    @Override
    public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
        //the same as exportDone
        exportDone(attachedList, null, 0);
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        return helper.createTransferable(attachedList);
    }

    /**
     * Besides answering whether the drop is allowed, this updates the hover highlight on every
     * call; a location of -1 (an insert between rows) clears it.
     */
    @Override
    public boolean canImport(TransferSupport info) {
        if(!info.isDataFlavorSupported(READ_DATA_FLAVOR) || !info.isDrop()){
            return false;
        }
        final ReadList attachedList = this.attachedList;
        final int dropOnLocation = getDropOnLocation(info);
        Transferable transferable = info.getTransferable();
        // get the params
        ReadTransferObject transferData;
        // A failure to read the data back is turned into an unchecked exception instead of a
        // refusal, so a broken transfer object fails loudly.
        try {
            transferData = (ReadTransferObject) transferable.getTransferData(READ_DATA_FLAVOR);
        } catch (Exception e) {
            throw new RuntimeException("Error occurred during drag and drop, this is " +
                    "likely because the ReadTransferObject has been changed and is no " +
                    "longer serializable", e);
        }
        if(dropOnLocation != -1 && isGroupedReadDroppedOnSelf(attachedList, dropOnLocation, transferData)) {
            return false;
        }
        DropHighlighter.highlightDropTarget(attachedList, dropOnLocation, transferData.selectedItems);
        return true;
    }

    /**
     * Uses equals rather than identity, so any dragged item equal to the grouped row under the
     * pointer blocks the drop.
     */
    private boolean isGroupedReadDroppedOnSelf(ReadList destination, int dropIndex, ReadTransferObject transferData) {
        if(destination.getReadItemAt(dropIndex) instanceof GroupedReadListItem){
            GroupedReadListItem item = (GroupedReadListItem) destination.getReadItemAt(dropIndex);
            for(ReadListItem item1 : transferData.selectedItems){
                if(item1.equals(item)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives the row only for drops onto a row; insert positions, non-drops and non-table locations
     * all give -1.
     */
    private int getDropOnLocation(TransferSupport info) {
        if(!info.isDrop() || !(info.getDropLocation() instanceof JTable.DropLocation)){
            return -1;
        }
        final JTable.DropLocation location = (JTable.DropLocation) info.getDropLocation();
        if(!location.isInsertRow()){
            return location.getRow();
        }else{
            return -1;
        }
    }

    @Override
    public int getSourceActions(JComponent c) {
        return MOVE;
    }

    @Override
    public boolean importData(TransferSupport info) {
        Transferable transferable = info.getTransferable();

        if (!transferable.isDataFlavorSupported(READ_DATA_FLAVOR) || !info.isDrop()){
            return false;
        }

        final ReadList attachedList = this.attachedList;

        attachedList.stopEditing();

        boolean dropOnRow = false;

        DropHighlighter.clearHighlight();
        int dropIndex;
        if(info.isDrop()) {
            if (info.getDropLocation() instanceof JTable.DropLocation) {
                JTable.DropLocation dropLocation = (JTable.DropLocation) info.getDropLocation();
                dropOnRow = !dropLocation.isInsertRow();
                dropIndex = dropLocation.getRow();
            } else if (attachedList.getDropLocation() == null) {
                dropIndex = 0;
            } else {
                dropIndex = attachedList.getDropLocation().getRow();
            }
            // A row of -1, for example a drop below the last row or into an empty list, is treated
            // as inserting at the top.
            dropIndex = dropIndex == -1 ? 0 : dropIndex;
        }else{
            //drop it in at the end!
            dropIndex = attachedList.getRowCount() + 1;
        }

        try {
            ReadTransferObject transferData = (ReadTransferObject) transferable.getTransferData(READ_DATA_FLAVOR);

            final boolean anyMatch = Arrays.stream(transferData.selectedItems)
                    .anyMatch(readListItem -> readListItem instanceof GroupedReadListItem);
            if(!isDropIndexValid(transferData.sourceList, attachedList, dropIndex, dropOnRow)){
                return false;
            }
            // Dropping only plain reads onto a row: a plain target row gets the items inserted
            // just after it, so dropping two reads onto row 3 puts them at rows 4 and 5; a grouped
            // target absorbs their reads. If any dragged item is a group, the items are always
            // inserted as rows.
            if(dropOnRow && !anyMatch) {
                ReadListItem readItemAt = attachedList.getReadItemAt(dropIndex);
                if (!(readItemAt instanceof GroupedReadListItem)) {
                    dropIndex++;
                    // Passing true here skips the selection-block check, so only landing on the
                    // first selected row is refused.
                    if(!isDropIndexValid(transferData.sourceList, attachedList, dropIndex, true)){
                        return false;
                    }
                    insertIndividualItems(transferData, attachedList, dropIndex);
                } else {
                    addToItemsToGroup(transferData, attachedList, readItemAt);
                }
            } else {
                insertIndividualItems(transferData, attachedList, dropIndex);


            }


            attachedList.updatePanel();

            return true;
        } catch (Exception e) {
            throw new RuntimeException("Error occurred during drag and drop, this is " +
                    "likely because the ReadTransferObject has been changed and is no " +
                    "longer serializable", e);
        }
    }

    /**
     * Only the reads are copied into the group; the dragged rows themselves are not added here and
     * are deleted from their source by exportDone.
     */
    private void addToItemsToGroup(ReadTransferObject transferData, ReadList destination, ReadListItem target) {
        GroupedReadListItem item = (GroupedReadListItem) target;
        for(ReadListItem item1 : transferData.selectedItems){
            item1.setParentContainer(destination);
            for(ReadInfo info : item1.getReads()){
                item.addRead(info);
            }
        }
    }

    private void insertIndividualItems(ReadTransferObject transferData, ReadList destination, int dropIndex) {
        DefaultTableModel model = (DefaultTableModel) destination.getModel();
        for(ReadListItem item : transferData.selectedItems) {
            item.setParentContainer(destination);
            // Items are inserted in drag order, and the index is advanced after each so that order
            // is kept.
            model.insertRow(dropIndex, new Object[] {item});

            // Inserted rows are kept unselected, because exportDone deletes whatever is selected
            // and, when a list drops onto itself, would otherwise delete the rows just moved.
            destination.getSelectionModel().removeSelectionInterval(dropIndex, dropIndex);

            //adjust the insert location!
            dropIndex++;
        }
    }

    /**
     * Lists judged different accept any index. Within one list, with rows 2 to 4 selected, index 2
     * is refused, 3 to 5 are refused unless adding to a group, and 0, 1 and 6 onward are allowed.
     */
    private boolean isDropIndexValid(ReadList sourceList, ReadList destinationList, int dropIndex,
            boolean isAddingToGroup) {
        if (!isEqualEnough(sourceList, destinationList)) {
            return true;
        }
        if (dropIndex == destinationList.getSelectedRow()) {
            return false;
        }

        //what follows is a guard on which selected items cannot be dropped on.
        final int[] selectedRows = destinationList.getSelectedRows();
        //if it is in the selection block do not allow dropping, avoids loops.
        //only the ends of the selection are checked.
        return dropIndex <= destinationList.getSelectedRow() ||
                dropIndex > selectedRows[selectedRows.length - 1] + 1 ||
                isAddingToGroup;
    }

    /**
     * Two lists count as the same when they are one instance, or have equal row counts and equal
     * values in their first twenty rows; rows past the twentieth are not compared.
     */
    private boolean isEqualEnough(ReadList r1, ReadList r2){
        if(r1 == r2){
            return true;
        }
        if(r2.getRowCount() != r1.getRowCount()){
            return false;
        }
        for(int i = 0; i < Math.min(20, r1.getRowCount()); i++){
            if(!r1.getValueAt(i, 0).equals(r2.getValueAt(i, 0))){
                return false;
            }
        }
        return true;
    }

    /**
     * Runs on the source after the drop has been imported, so selected row indices there still
     * refer to the dragged rows.
     */
    @Override
    protected void exportDone(JComponent c, Transferable data, int action) {
        //complete the transfer by removing the moved rows from the source list.
        ReadList list = (ReadList) c;
        DefaultTableModel model = (DefaultTableModel) list.getModel();
        if (action == MOVE) {
            // Remove dragged rows, iterating backwards through them so the
            // remaining indices stay valid.
            final int[] selectedRows = list.getSelectedRows();
            for(int i = selectedRows.length - 1; i >= 0;i--){
                // Rows are removed from the last selected to the first and converted from view to
                // model indices, since an active filter can make the two differ.
                model.removeRow(list.convertRowIndexToModel(selectedRows[i]));
            }
            //fire an events saying the transfer is complete
            MappingManager.fireReadListsChanged(list, attachedList);
        }
        list.updatePanel();
    }
}
