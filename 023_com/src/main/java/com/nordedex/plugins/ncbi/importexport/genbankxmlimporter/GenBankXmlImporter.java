/*
 * Imports GenBank sequence XML by checking the DOCTYPE and then SAX-parsing the file.
 * tentativeAutoDetect accepts a file only when the name after "!DOCTYPE " in its opening text is
 * INSDSeq, GBSeq, INSDSet or GBSet. importDocuments reads the start of the file twice more, once
 * for the root prefix given to GenBankXmlHandler and once for the declared encoding. It then
 * passes the file, handler and progress to SaxParsing.
 */
package com.nordedex.plugins.ncbi.importexport.genbankxmlimporter;

import com.nordedex.geneious.plugins.a;
import com.nordedex.geneious.plugins.f;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever.SaxParsing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

import unnamed.GenBankXmlHandler;

public class GenBankXmlImporter extends DocumentFileImporter {
    @Override
    public String getFileTypeDescription() {
        return "GenBank INSDSeq/GBSeq";
    }

    @Override
    public String getUniqueId() {
        return "gbXml";
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] { ".xml", "gbc" };
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstFewBytes) {
        String DOCTYPE_PREFIX = "!DOCTYPE ";
        List<String> validNames = Arrays.asList("INSDSeq", "GBSeq", "INSDSet", "GBSet");
        int idx = firstFewBytes.indexOf(DOCTYPE_PREFIX);
        if (idx == -1) {
            return AutoDetectStatus.REJECT_FILE;
        }
        int docTypeStart = idx + DOCTYPE_PREFIX.length();
        // The name runs up to the next space, so "<!DOCTYPE GBSet PUBLIC ..." gives "GBSet"; when
        // no space follows, the file is rejected.
        int docTypeEnd = firstFewBytes.indexOf(" ", docTypeStart);
        if (docTypeEnd == -1) {
            return AutoDetectStatus.REJECT_FILE;
        }
        String docTypeName = firstFewBytes.substring(docTypeStart, docTypeEnd);
        if (validNames.contains(docTypeName)) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Does the same DOCTYPE scan as tentativeAutoDetect but drops the name's last three letters,
     * so INSDSeq and INSDSet give "INSD" and GBSeq and GBSet give "GB"; any other case gives null.
     */
    private static String doctypeName(String data) {
        String DOCTYPE_PREFIX = "!DOCTYPE ";
        List<String> validNames = Arrays.asList("INSDSeq", "GBSeq", "INSDSet", "GBSet");
        int idx = data.indexOf(DOCTYPE_PREFIX);
        if (idx == -1) {
            return null;
        }
        int docTypeStart = idx + DOCTYPE_PREFIX.length();
        int docTypeEnd = data.indexOf(" ", docTypeStart);
        if (docTypeEnd == -1) {
            return null;
        }
        String docTypeName = data.substring(docTypeStart, docTypeEnd);
        if (validNames.contains(docTypeName)) {
            return docTypeName.substring(0, docTypeName.length() - 3);
        }
        return null;
    }

    /**
     * Reads one block of up to 512 characters; slots the read leaves unfilled stay as zero
     * characters after the real text.
     */
    private static String readDoctypeRoot(File file) throws IOException {
        FileReader in = null;
        try {
            char[] firstBytes = new char[512];
            in = new FileReader(file);
            //noinspection ResultOfMethodCallIgnored - we ignore the fact that this may not read as much data as expected because we only expect to read the start of a file here.
            in.read(firstBytes);
            String filePrefix = new String(firstBytes);
            return doctypeName(filePrefix);
        } finally {
            GeneralUtilities.attemptClose(in);
        }
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // The root prefix is null when no accepted DOCTYPE name is found in that first block.
        GenBankXmlHandler parsingHandler = new GenBankXmlHandler(readDoctypeRoot(file), callback);
        // The first argument is true only when the file's directory differs from the directory of
        // a new temp file made through FileUtilities.
        SaxParsing.parseDocument(!file.getParent().equals(FileUtilities.createTempFile("foo", ".bar", true).getParent()),
                readEncoding(file), new f(new a.a_2(progress), file), parsingHandler);
    }

    /**
     * Looks only at the first line and returns an encoding only if that line starts with "<?xml"
     * and contains encoding="..."; for example, <?xml version="1.0" encoding="UTF-8"?> gives
     * UTF-8. An empty file or a line without these gives null.
     */
    private static String readEncoding(File file) throws IOException {
        String firstLine = new BufferedReader(new FileReader(file)).readLine();
        if(firstLine == null) return null;
        String encoding = null;
        if(firstLine.startsWith("<?xml")) {
            int index = firstLine.indexOf("encoding=\"");
            if(index != -1) {
                int end = firstLine.indexOf("\"", index + "encoding=\"".length());
                encoding = firstLine.substring(index + "encoding=\"".length(), end);
            }
        }
        return encoding;
    }
}
