package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;

/**
 * Offers a file's content as HTML or as plain text. The file is read on each request, so the data
 * reflects its contents at paste time.
 */
public class FileTransferable implements Transferable {

    private final File file;
    private final PatentFormatOptions options;

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }
    private DataFlavor[] flavors;

    @Override
    public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
        for(DataFlavor flavor : flavors) {
            if(flavor.equals(dataFlavor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * HTML is listed before plain text, so receivers that take the first flavor get HTML.
     */
    FileTransferable(File file, PatentFormatOptions options) {
        this.file = file;
        this.options = options;
        flavors = new DataFlavor[] {
                DataFlavor.allHtmlFlavor,
                DataFlavor.stringFlavor
        };
    }

    @Override
    public Object getTransferData(DataFlavor requestedDataFlavor) throws UnsupportedFlavorException, IOException {
        if(isDataFlavorSupported(requestedDataFlavor)) {
            String textFromFile = FileUtilities.getTextFromFile(file);
            if (requestedDataFlavor.equals(DataFlavor.allHtmlFlavor)) {
                // On Windows the body is wrapped in the clipboard "HTML Format" headers; on other
                // platforms the whole file text is passed through unchanged.
                return SystemUtilities.isWindows() ? buildHtmlClipboard(extractBody(textFromFile)) : textFromFile;
            }
            if (requestedDataFlavor.equals(DataFlavor.stringFlavor)) {
                // Plain text is the body with its tags stripped, so head content such as styles is
                // not included.
                return StringUtilities.stripHtmlTags(extractBody(textFromFile), false);
            }
        }
        throw new UnsupportedFlavorException(requestedDataFlavor);
    }

    private static final String START_HTML_KEY = "StartHTML:";
    //number of bytes from the beginning of the clipboard stream to the end of the HTML fragment.
    private static final String END_HTML_KEY = "EndHTML:";
    //number of bytes from the beginning of the clipboard stream to the start of the selected fragment.
    private static final String START_FRAGMENT_KEY = "StartFragment:";
    //number of bytes from the beginning of the clipboard stream to the end of the selected fragment.
    private static final String END_FRAGMENT_KEY = "EndFragment:";
    //markers around the selected fragment
    private static final String START_FRAGMENT_COMMENT = "<!--StartFragment-->";
    private static final String END_FRAGMENT_COMMENT = "<!--EndFragment-->";

    /*
        Builds the Windows clipboard "HTML Format": a version line and four header lines giving
        character offsets of the document and of the fragment, followed by the wrapped fragment.
     */
    static String buildHtmlClipboard(String html) {
        String newLine = System.lineSeparator();
        StringBuilder sb = new StringBuilder();

        sb.append("Version:1.0" + newLine);

        // Every header number is zero-padded to one digit more than the HTML length. Because the
        // width is fixed, the header size is known before any number is written. Example: a length
        // of 950 gives "%04d".
        int numberLength = String.valueOf(html.length()).length() + 1;
        final String numberFormat = "%0"+numberLength+"d";
        // The header size depends on the platform line separator, which is one or two characters.
        int newLineLength = newLine.length();
        //The document starts after the version line and the four header lines.
        int startDocument = sb.length()
                + START_HTML_KEY.length() + numberLength + newLineLength
                + END_HTML_KEY.length() + numberLength + newLineLength
                + START_FRAGMENT_KEY.length() + numberLength + newLineLength
                + END_FRAGMENT_KEY.length() + numberLength + newLineLength;

        // These lengths must match the literal tags appended below, or the offsets written in the
        // header will not line up with the content.
        int prefixLength = "<html>".length() + "<body>".length() + START_FRAGMENT_COMMENT.length();
        int suffixLength = "</html>".length() + "</body>".length() + END_FRAGMENT_COMMENT.length();

        int start = startDocument;
        int end = startDocument + prefixLength + html.length() + suffixLength;
        int startFragment = startDocument + prefixLength;
        int endFragment = startDocument + suffixLength + html.length();

        sb.append(START_HTML_KEY).append(String.format(numberFormat, start)).append(newLine);
        sb.append(END_HTML_KEY).append(String.format(numberFormat, end)).append(newLine);
        sb.append(START_FRAGMENT_KEY).append(String.format(numberFormat, startFragment)).append(newLine);
        sb.append(END_FRAGMENT_KEY).append(String.format(numberFormat, endFragment)).append(newLine);

        sb.append("<html>");
        sb.append("<body>");
        sb.append(START_FRAGMENT_COMMENT);
        sb.append(html);
        sb.append(END_FRAGMENT_COMMENT);
        sb.append("</body>");
        sb.append("</html>");

        return sb.toString();
    }

    /**
     * With no "<body>", the text is returned whole; with no "</body>", the body runs to the end.
     * Only lowercase tags are matched.
     */
    static String extractBody(String html) {
        int startOfBody = html.indexOf("<body>");
        if(startOfBody < 0) {
            return html;
        }
        int endOfBody = html.indexOf("</body>");
        if(endOfBody <= 0) {
            endOfBody = html.length();
        }
        return html.substring(startOfBody + "<body>".length(), endOfBody);
    }
}
