package com.nordedex.utilities;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads files out of dragged or copied data: a Java file list, or a text list of file URIs.
 */
public class TransferableUtilities {

    private TransferableUtilities() {
    }

    /**
     * @return true if the transferable offers a list of files
     */
    public static boolean containsFiles(Transferable transferable) {
        return transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                || (DataFlavors.uriListFlavor != null && transferable.isDataFlavorSupported(DataFlavors.uriListFlavor));
    }

    /**
     * @return the files the transferable offers, or null if it offers none or they cannot be read
     */
    @SuppressWarnings("unchecked")
    public static List<File> getFiles(Transferable transferable) {
        try {
            if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                return (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
            }
            if (DataFlavors.uriListFlavor != null && transferable.isDataFlavorSupported(DataFlavors.uriListFlavor)) {
                String uriList = (String) transferable.getTransferData(DataFlavors.uriListFlavor);
                return uriList == null ? null : parseUriList(uriList);
            }
        } catch (UnsupportedFlavorException | IOException | InvalidDnDOperationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lines starting with '#' are comments. Any line that is not a file URI makes the result null.
     */
    private static List<File> parseUriList(String uriList) {
        List<File> files = new ArrayList<File>();
        for (String line : uriList.split("[\r\n]+")) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                files.add(new File(new URI(line)));
            } catch (URISyntaxException | IllegalArgumentException e) {
                return null;
            }
        }
        return files;
    }
}
