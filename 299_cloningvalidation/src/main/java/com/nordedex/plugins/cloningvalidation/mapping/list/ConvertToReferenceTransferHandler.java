/*
 * Accepts drops of dragged reads and turns them into references, and never starts a drag of its
 * own. canImport admits only drops that carry the read transfer flavor and contain no grouped
 * item. importData then reads the same ReadTransferObject and passes its items and source list to
 * MappingManager, and MappingManager's answer becomes the drop's result. On the export side it
 * offers no actions and no transferable, and its export hooks do nothing.
 */
package com.nordedex.plugins.cloningvalidation.mapping.list;

import com.nordedex.plugins.cloningvalidation.mapping.MappingManager;
import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class ConvertToReferenceTransferHandler extends TransferHandler {
    @Override
    public boolean canImport(TransferSupport info) {
        if (!info.isDataFlavorSupported(ReadListDragSupport.readTransferFlavor) || !info.isDrop()) {
            return false;
        }

        Transferable transferable = info.getTransferable();

        ReadTransferObject obj;
        try {
            // A payload that cannot be extracted is not treated as a rejected drop but rethrown
            // unchecked, so the failure shows up as an exception during the drag.
            obj = (ReadTransferObject) transferable.getTransferData(ReadListDragSupport.readTransferFlavor);
        } catch (UnsupportedFlavorException | IOException e) {
            throw new RuntimeException(
                    "Error occurred during drag and drop, this is likely because the ReadTransferObject has been changed and is no longer serializable",
                    e);
        }

        // A single GroupedReadListItem anywhere in the selection refuses the whole drop, while an
        // empty selection is accepted because anyMatch on an empty stream is false.
        return !Arrays.stream(obj.selectedItems).anyMatch(item -> item instanceof GroupedReadListItem);
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Zero is TransferHandler.NONE, so no drag can start from a component that uses this
        // handler.
        return 0;
    }

    protected @Override
    Transferable createTransferable(JComponent c) {
        return null;
    }

    @Override
    public boolean importData(TransferSupport info) {
        final Transferable transferable = info.getTransferable();

        final ReadTransferObject data;

        try {
            data = (ReadTransferObject) transferable.getTransferData(ReadListDragSupport.readTransferFlavor);
        } catch (UnsupportedFlavorException | IOException e) {
            throw new RuntimeException(
                    "Error occurred during drag and drop, this is likely because the ReadTransferObject has been changed and is no longer serializable",
                    e);
        }

        // List.of copies the array into an immutable list and throws if any selected item is null.
        return MappingManager.convertToReferences(List.of(data.selectedItems), data.sourceList);
    }

    protected @Override
    void exportDone(JComponent source, Transferable data, int action) {
        // Intentional no-op because this transfer handler only receives drops.
    }

    @Override
    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        // Intentional no-op because this transfer handler only receives drops.
    }

    @Override
    public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
        // Intentional no-op because this transfer handler only receives drops.
    }
}
