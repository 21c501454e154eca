/*
 * Supplies a file's contents to clipboard or drag-and-drop transfers in two forms: the raw file
 * text for the HTML flavor, and plain text for the string flavor, made by stripping tags from the
 * body part. The file is read again on every getTransferData call, so a transfer returns the
 * file's contents at the time it is requested.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;

public class FileTransferable implements Transferable {

    private final File file;
    private final PatentFormatOptions options;
    /**
     * Set in the constructor to the HTML flavor first, then the string flavor;
     * getTransferDataFlavors reports them in that order.
     */
    private DataFlavor[] flavors;

    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor supportedFlavor : flavors) {
            if(supportedFlavor.equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    FileTransferable(File file, PatentFormatOptions options) {
        this.file = file;
        this.options = options;
        this.flavors = new DataFlavor[]{DataFlavor.allHtmlFlavor, DataFlavor.stringFlavor};
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if(isDataFlavorSupported(flavor)) {
            if(flavor.equals(DataFlavor.allHtmlFlavor)) {
                return FileUtilities.getTextFromFile(file);
            }
            else if(flavor.equals(DataFlavor.stringFlavor)) {
                // Only the text from the body tag onward is stripped, so anything before it, such
                // as a CSS header, stays out of the plain text.
                return StringUtilities.stripHtmlTags(extractBody(FileUtilities.getTextFromFile(file)), false);
            }
        }

        throw new UnsupportedFlavorException(flavor);
    }

    private String extractBody(String html) {
        int startOffset = html.indexOf("<body>");
        if(startOffset < 0) {
            return html;
        }
        int endOffset = html.indexOf("</body>");
        // The result starts at the opening body tag, which the tag stripping then drops, and runs
        // to the closing tag or to the end of the text if there is none; for example
        // "<head/><body>x</body>" yields "<body>x".
        return html.substring(startOffset, endOffset > 0 ? endOffset : html.length());
    }
}
