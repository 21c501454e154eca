/*
 * Reads files or a URL out of dropped or pasted data. getFiles prefers the Java file-list flavor
 * and falls back to a text/uri-list string parsed into files; getUrl prefers the URL flavor and
 * falls back to parsing plain text. Read failures print a stack trace and yield null, so callers
 * treat null as nothing usable.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.utilities.DataFlavors;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class TransferableReader {
    private final Transferable transferable;

    TransferableReader(Transferable transferable) {
        this.transferable = transferable;
    }

    /**
     * Returns null on an unsupported flavor, an I/O error or an invalid drag-and-drop operation.
     */
    Object getTransferData(DataFlavor flavor) {
        try {
            return transferable.getTransferData(flavor);
        } catch (UnsupportedFlavorException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (InvalidDnDOperationException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<File> getFiles() {
        if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            return (List<File>) getTransferData(DataFlavor.javaFileListFlavor);
        } else if(DataFlavors.uriListFlavor != null && transferable.isDataFlavorSupported(DataFlavors.uriListFlavor)) {
            String fileListString = (String)getTransferData(DataFlavors.uriListFlavor);
            return fileListString == null ? null : parseFileList(fileListString);
        }
        return null;
    }
    
    /**
     * Treats each non-empty line as one URI, skipping lines that start with "#". A single line
     * that is not a valid file URI, such as an http URI, makes the whole result null rather than a
     * partial list.
     */
    private static List<File> parseFileList(String fileList) {
        List<File> files = new ArrayList<File>();

        StringTokenizer st = new StringTokenizer(fileList, "\r\n");

        while (st.hasMoreTokens()) {
            String nextToken = st.nextToken();
            if (nextToken.startsWith("#")) {
                continue;
            }

            try {
                URI uri = new URI(nextToken);
                files.add(new File(uri));
            } catch (URISyntaxException e) {
                return null;
            }
            catch (IllegalArgumentException e) {
                return null;
            }
        }
        return files;
    }

    public URL getUrl() {
        if(transferable.isDataFlavorSupported(DataFlavors.urlFlavor)) {
            URL url = (URL)getTransferData(DataFlavors.urlFlavor);
            if(url != null) {
                return url;
            }
        }
        // Falls back to the plain-text flavor, so a copied address can still be imported.
        if(transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            String text = (String)getTransferData(DataFlavor.stringFlavor);
            if(text == null) {
                return null;
            }
            try {
                // Surrounding whitespace is trimmed first; malformed text gives null.
                return new URL(text.trim());
            } catch (MalformedURLException e) {
                // Just swallow
                return null;
            }
        }
        return null;
    }
}
