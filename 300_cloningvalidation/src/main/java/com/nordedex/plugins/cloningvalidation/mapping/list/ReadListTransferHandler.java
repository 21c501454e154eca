/*
 * Moves read items by drag and drop within one read list and between read lists; the clipboard is
 * not used. createTransferable takes a snapshot of the source's selected items. canImport runs
 * again and again while the pointer hovers, rejecting invalid targets and updating the drop
 * highlight. importData inserts or merges the items at the target, and for a move exportDone then
 * removes the rows still selected in the source. Plain items dropped onto a group row add their
 * reads to that group; a drop onto a plain row inserts after it; an insert between rows, or any
 * drag that includes a group, inserts the items as rows.
 */
package com.nordedex.plugins.cloningvalidation.mapping.list;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.DefaultTableModel;

import org.virion.jam.framework.AbstractFrame;

class ReadListTransferHandler extends TransferHandler {

        /**
         * The flavor is typed to ReadTransferObject, and only this flavor is accepted, so drops
         * from other sources are refused.
         */
        private static final DataFlavor READ_DATA_FLAVOR = new DataFlavor(ReadTransferObject.class, "sequence/readTransfer");

        public ReadListTransferHandler() {
        }

        @Override
        public void exportAsDrag(JComponent comp, InputEvent e, int action) {
            // The drag image is built from the current selection before the drag is handed to
            // Swing.
            setDragImage(createDragImage((ReadList)comp));
            super.exportAsDrag(comp, e, action);
        }

        private Image createDragImage(ReadList readList) {
            int[] selectedRows = readList.getSelectedRows();

            // The height is the sum of the selected panels' preferred heights, and the image adds
            // a 16-pixel left margin and a 4-pixel top margin to its size.
            int totalHeight = 0;
            int maxWidth = 0;

            List<JPanel> dndPanels = new ArrayList<JPanel>();
            for(int row : selectedRows) {
                JPanel panel = readList.getReadItemAt(row).getPanel();
                maxWidth = panel.getPreferredSize().width;
                totalHeight += panel.getPreferredSize().height;
                dndPanels.add(panel);
            }
            int dragX = 16;
            int dragY = 4;

            AbstractFrame mainFrame = GuiUtilities.getMainFrame();
            // Scales the image for high-DPI screens, and uses 1 when there is no main frame.
            double scale=mainFrame!=null? SystemUtilities.getHighDPIScale((Graphics2D)mainFrame.getGraphics()) :1; // Prevent NPE when GuiUtilities.getMainFrame() returns null.

            BufferedImage image = new BufferedImage((int)(scale*(maxWidth + dragX)), (int)(scale*(totalHeight + dragY)), BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g2d = image.createGraphics();
            // On Mac the image is still allocated at the scaled size, but drawing is left
            // unscaled.
            if(!SystemUtilities.isMac()){
                g2d.scale(scale, scale);
            }
            int drawnHeight = 0;
            for(JPanel panel : dndPanels) {
                // Translations add up: the first one moves to the margin, and each later one moves
                // down by the previous panel's height, so the panels stack vertically.
                g2d.translate(dragX, dragY);
                panel.setSize(panel.getPreferredSize());
                panel.paint(g2d);
                dragX = 0;
                dragY = panel.getHeight();
                drawnHeight += panel.getHeight();
                // Stops once more than 500 pixels have been drawn. With 40-pixel panels, the 13th
                // panel brings the total to 520 and ends the loop.
                if(drawnHeight > 500) {
                    break;
                }
            }
            g2d.dispose();
            return image;
        }

        @Override
        public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
            // Clipboard export puts nothing on the clipboard and passes action 0, which is not
            // MOVE, so exportDone only refreshes the list.
            exportDone(comp, null, 0);
        }

        @Override
        protected Transferable createTransferable(final JComponent c) {
            final ReadList list = (ReadList) c;
            // The items are captured when the drag starts, in selection order, from view rows.
            final ReadListItem[] items = Arrays.stream(list.getSelectedRows()).mapToObj(list::getReadItemAt).toArray(ReadListItem[]::new);

            return new Transferable() {
                @Override
                public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[]{READ_DATA_FLAVOR};
                }

                @Override
                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    return Objects.equals(READ_DATA_FLAVOR, flavor);
                }

                @Override
                public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                    if(flavor.equals(READ_DATA_FLAVOR)) {
                        // Makes a new wrapper on each call; it carries the source list so
                        // importData can recognise a move within the same list.
                        return new ReadTransferObject(items, list);
                    } else {
                        throw new UnsupportedFlavorException(flavor);
                    }
                }
            };
        }

        @Override
        public boolean canImport(TransferHandler.TransferSupport info) {
            // Pastes are refused; only drops of this flavor qualify.
            if (!info.isDataFlavorSupported(READ_DATA_FLAVOR) || !info.isDrop()) {
                return false;
            }
            ReadList destList = (ReadList) info.getComponent();
            int dropIndex = getDropOnLocation(info);
            Transferable transferable = info.getTransferable();
            final ReadTransferObject transferData;
            try {
                transferData = (ReadTransferObject) transferable.getTransferData(READ_DATA_FLAVOR);
            } catch (Exception e) {
                throw new RuntimeException("Error occurred during drag and drop, this is likely because the ReadTransferObject has been changed and is no longer serializable", e);
            }
            // Only a drop onto a row can land on itself, because insert positions give -1 from
            // getDropOnLocation.
            if (dropIndex != -1 && isGroupedReadDroppedOnSelf(destList, dropIndex, transferData)) {
                return false;
            }

            // Runs on every acceptance check during the hover, so the highlight follows the
            // pointer; a rejected self-drop returns first and leaves the previous highlight in
            // place.
            DropTargetHighlighter.applyHighlight(destList, dropIndex, transferData.selectedItems);
            return true;
        }


        /**
         * Returns true when the target row is a group and the dragged items include that same
         * group by equals, since a group cannot be dropped into itself.
         */
        private boolean isGroupedReadDroppedOnSelf(ReadList destinationList, int dropIndex, ReadTransferObject transferData) {
            ReadListItem readItemAt = destinationList.getReadItemAt(dropIndex);
            boolean transferValid = true;
            if (readItemAt instanceof GroupedReadListItem) {
                GroupedReadListItem item = (GroupedReadListItem) readItemAt;
                for (ReadListItem selectedItem : transferData.selectedItems) {
                    if (selectedItem.equals(item)) {
                        transferValid = false;
                        break;
                    }
                }
            }
            return !transferValid;
        }

        /**
         * Returns the row only for a drop onto a row; an insert position between rows, or any
         * other kind of location, gives -1.
         */
        private int getDropOnLocation(TransferHandler.TransferSupport info) {
            int dropOnRow = -1;
            if (info.isDrop() && info.getDropLocation() instanceof JTable.DropLocation) {
                JTable.DropLocation dropLocation = (JTable.DropLocation) info.getDropLocation();
                if (!dropLocation.isInsertRow()) {
                    dropOnRow = dropLocation.getRow();
                }
            } 
            return dropOnRow;
        }

        @Override
        public int getSourceActions(JComponent c) {
            return TransferHandler.MOVE;
        }

        @Override
        public boolean importData(TransferHandler.TransferSupport info) {

            Transferable transferable = info.getTransferable();
            if (!transferable.isDataFlavorSupported(READ_DATA_FLAVOR) || !info.isDrop()) {
                return false;
            }

            ReadList destList = (ReadList) info.getComponent();
            destList.stopEditing();
            boolean dropOnRow = false;
            int dropIndex;
            // The highlight is cleared before any validation, so it does not linger after a
            // rejected drop.
            DropTargetHighlighter.clearHighlight();
            if (info.isDrop()) {
                if (info.getDropLocation() instanceof JTable.DropLocation) {
                    JTable.DropLocation dropLocation = (JTable.DropLocation) info.getDropLocation();
                    // Only a drop onto a row can later merge into a group; an insert position
                    // never does.
                    dropOnRow = !dropLocation.isInsertRow();
                    dropIndex = dropLocation.getRow();
                } else {
                    dropIndex = destList.getDropLocation().getRow();
                }
                // A row of -1 is treated as the top of the list.
                if (dropIndex == -1) {
                    dropIndex = 0;
                }
            } else {
                dropIndex = destList.getRowCount() + 1;
            }
            // Get the reads that are being dropped.
            final ReadTransferObject transferData;
            try {
                transferData = (ReadTransferObject) transferable.getTransferData(READ_DATA_FLAVOR);
                // Groups are never merged into another group; when any group is among the dragged
                // items, every drop becomes a row insertion.
                final boolean isAddingGroupToGroup = Arrays.stream(transferData.selectedItems).anyMatch(item -> item instanceof GroupedReadListItem);
                if (!isDropIndexValid(transferData.sourceList, destList, dropIndex, dropOnRow)) {
                    return false;
                }
                if(dropOnRow && !isAddingGroupToGroup) {
                    ReadListItem readItemAt = destList.getReadItemAt(dropIndex);
                    if (readItemAt instanceof GroupedReadListItem) {
                        // The reads merge into the target group. The dragged items themselves are
                        // not inserted, and they leave the source through exportDone.
                        addToItemsToGroup(transferData, destList, readItemAt);
                    } else {
                        // A drop onto a plain item inserts after it. The new index is checked
                        // again with the group flag set, which keeps only the test against the
                        // first selected row.
                        dropIndex++;
                        if (!isDropIndexValid(transferData.sourceList, destList, dropIndex, true)) {
                            return false;
                        }
                        insertIndividualItems(transferData, destList, dropIndex);
                    }
                } else {
                    insertIndividualItems(transferData, destList, dropIndex);
                }
                // exportDone runs after this returns and, for a move, removes the source's
                // selected rows.
                destList.updatePanel();
                return true;
            } catch (Exception e) {
                throw new RuntimeException("Error occurred during drag and drop, this is likely because the ReadTransferObject has been changed and is no longer serializable", e);
            }
        }


        private void addToItemsToGroup(ReadTransferObject transferData, ReadList destList, ReadListItem readItemAt) {
            GroupedReadListItem item = (GroupedReadListItem) readItemAt;
            for (ReadListItem selectedItem : transferData.selectedItems) {
                // The dragged item's container is set to the destination panel, even though only
                // its reads are copied into the group.
                selectedItem.setParentContainer(destList.getContainingPanel());
                for (ReadInfo read : selectedItem.getReads()) {
                    item.addRead(read);
                }
            }
        }

        private void insertIndividualItems(ReadTransferObject transferData, ReadList destList, int dropIndex) {
            DefaultTableModel model = (DefaultTableModel) destList.getModel();
            for (ReadListItem read : transferData.selectedItems) {
                read.setParentContainer(destList.getContainingPanel());
                // Consecutive indices keep the dragged order.
                model.insertRow(dropIndex, new Object[]{read});
                // Inserted rows can inherit selection from a selected neighbour; clearing it keeps
                // exportDone from removing the new rows along with the originals.
                destList.getSelectionModel().removeSelectionInterval(dropIndex, dropIndex);
                dropIndex++;
            }
        }

        /**
         * Within the same list, or lists judged equal, a drop may not land on the first selected
         * row, nor anywhere from just after it up to one past the last selected row, unless it
         * adds to a group. Example: with rows 3 to 5 selected, indices 3, 4, 5 and 6 are rejected,
         * and 2 and 7 are accepted.
         */
        private boolean isDropIndexValid(ReadList sourceList, ReadList destList, int dropIndex, boolean isAddingToGroup) {
            if (!isEqualEnough(sourceList, destList)) {  //If drag and drop occurs in different lists, then allow drop
                return true;
            }
            // Make sure we are not dropping on the selected row
            if (dropIndex == destList.getSelectedRow()) {
                return false;
            }
            int[] rows = destList.getSelectedRows();
            //Make sure we don't drop at the end of a continuous highlighted section of rows
            return dropIndex <= destList.getSelectedRow() || dropIndex > rows[rows.length - 1] + 1 || isAddingToGroup;
        }

        /**
         * Two lists count as equal when they are the same object, or when they have the same row
         * count and equal items in the first 20 view rows; two distinct empty lists therefore
         * count as equal.
         */
        private boolean isEqualEnough(ReadList r1, ReadList r2) {
            if (r1 == r2) {
                return true;
            }
            if (r2.getRowCount() != r1.getRowCount()) {
                return false;
            }
            for (int i = 0; i < Math.min(20, r1.getRowCount()) ; i++) { //only tests up to 20 rows
                if (!((ReadListItem) r1.getValueAt(i, 0)).equals((ReadListItem) r2.getValueAt(i, 0))) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void exportDone(JComponent c, Transferable data, int action) {
            ReadList source = (ReadList) c;
            DefaultTableModel model = (DefaultTableModel) source.getModel();
            // Only a move removes rows. The selection still marks the dragged rows, which are
            // removed from highest to lowest as model indices.
            if (action == MOVE) {
                int[] rows = source.getSelectedRows();
                for (int i = rows.length - 1; i >= 0; i--) {
                    model.removeRow(source.convertRowIndexToModel(rows[i]));
                }
            }
            // The list is refreshed whatever the action was.
            source.updatePanel();
        }
        /**
         * Carries the dragged items and their source list from the drag to the drop.
         */
        private static class ReadTransferObject implements Serializable{
            final ReadListItem[] selectedItems;
            final ReadList sourceList;

            public ReadTransferObject(ReadListItem[] selectedItems, ReadList sourceList) {
                this.selectedItems = selectedItems;
                this.sourceList = sourceList;
            }
        }
    }
