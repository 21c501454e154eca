package com.nordedex.utilities;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * Checks whether dragged or copied data is something that can be imported: files, a URL or text
 * that may hold a URL.
 */
public class TransferUtils {

    private TransferUtils() {
    }

    /**
     * @return true if the transferable offers files, a URL or plain text
     */
    public static boolean hasSupportedFlavor(Transferable transferable) {
        return TransferableUtilities.containsFiles(transferable)
                || (DataFlavors.urlFlavor != null && transferable.isDataFlavorSupported(DataFlavors.urlFlavor))
                || transferable.isDataFlavorSupported(DataFlavor.stringFlavor);
    }

    public static boolean isSupported(Transferable transferable) {
        return hasSupportedFlavor(transferable);
    }
}
