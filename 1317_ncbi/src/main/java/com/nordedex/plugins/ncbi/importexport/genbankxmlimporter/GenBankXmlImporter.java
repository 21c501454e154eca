/*
 * Imports GenBank XML files whose DOCTYPE is INSDSeq, GBSeq, INSDSet or GBSet. Auto-detection and
 * import both read the word after "!DOCTYPE " near the start of the file. Import reduces that word
 * to a prefix such as "INSD" or "GB" and reads the encoding from the XML declaration. It then
 * streams the whole file through SaxRetriever.parse into a GenBankXmlHandler built with that
 * prefix and the import callback. A ProgressInputStream reports read progress to the given
 * listener.
 */
package com.nordedex.plugins.ncbi.importexport.genbankxmlimporter;

import com.nordedex.fileimportexport.ImportBufferedReader;
import com.nordedex.geneious.plugins.ProgressCallback;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever.SaxRetriever;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

import org.xml.sax.SAXException;

import unnamed.GenBankXmlHandler;

public class GenBankXmlImporter extends DocumentFileImporter {

    private static final String XML_EXTENSION = ".xml";
    private static final String ENCODING_ATTR = "encoding=\"";

    public String getFileTypeDescription() {
        return "GenBank INSDSeq/GBSeq";
    }

    public String getUniqueId() {
        return "gbXml";
    }

    public String[] getPermissibleExtensions() {
        return new String[]{XML_EXTENSION, "gbc"};
    }

    /**
     * Takes the text between the first "!DOCTYPE " and the next space, so "<!DOCTYPE INSDSet
     * PUBLIC ..." yields "INSDSet" and is accepted. A missing DOCTYPE, or any word outside the
     * four listed, rejects the file.
     */
    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, final String firstTwoKb) {
        final String doctypeStart = "!DOCTYPE ";
        final List<String> doctypes = Arrays.asList("INSDSeq", "GBSeq", "INSDSet", "GBSet");
        final int start = firstTwoKb.indexOf(doctypeStart);
        if(start == -1) {
            return AutoDetectStatus.REJECT_FILE;
        }

        final int doctypeStartIndex = start + doctypeStart.length();
        final String word = firstTwoKb.substring(doctypeStartIndex, firstTwoKb.indexOf(" ", doctypeStartIndex));

        return doctypes.contains(word) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Try to find the doctype name
     * @param firstTwoKb the text at the start of the file
     * @return the doctype prefix such as "INSD" or "GB", or null if it wasn't found
     */
    private static String extractDoctypeName(String firstTwoKb) {
        final String doctypeStart = "!DOCTYPE ";
        final List<String> doctypes = Arrays.asList("INSDSeq", "GBSeq", "INSDSet", "GBSet");
        final int start = firstTwoKb.indexOf(doctypeStart);
        if(start == -1) {
            return null;
        }

        final int doctypeStartIndex = start + doctypeStart.length();
        final String word = firstTwoKb.substring(doctypeStartIndex, firstTwoKb.indexOf(" ", doctypeStartIndex));

        if(!doctypes.contains(word)) {
            return null;
        }
        // Drops the last three characters of the accepted word, so "INSDSeq" and "INSDSet" give
        // "INSD", and "GBSeq" and "GBSet" give "GB".
        return word.substring(0, word.length() - 3);
    }

    private static String detectDoctypeName(File file) throws IOException {
        FileReader reader = null;
        try {
            // The DOCTYPE is searched only in the characters that one read call puts in this
            // 512-char buffer. Unfilled slots stay '\0'.
            final char[] buf = new char[512];
            reader = new FileReader(file);
            reader.read(buf);
            return extractDoctypeName(new String(buf));
        }
        finally {
            // Runs whether or not reading throws, so the reader is released on failure too.
            GeneralUtilities.attemptClose(reader);
        }
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progress) throws IOException, DocumentImportException {
        // The detected prefix may be null when no known DOCTYPE is found, and it is passed on
        // unchanged.
        importWithDoctype(file, importCallback, progress, detectDoctypeName(file));
    }

    public void importWithDoctype(File file, ImportCallback importCallback, ProgressListener progress, String doctypeName) throws IOException, DocumentImportException {

        // The handler is built with the doctype prefix and the caller's callback. This anonymous
        // subclass gives handleDocument an empty body.
        GenBankXmlHandler handler = new GenBankXmlHandler(doctypeName, importCallback) {
            @Override
            public void handleDocument(PluginDocument document) throws SAXException {
            }
        };

        // The first argument is true only when the file's directory differs from the directory
        // used for temp files. A throwaway temp file is created just to learn that directory.
        // Files that GenBankDocumentRetriever writes with createTempFile therefore pass false.
        SaxRetriever.parse(
                !file.getParent().equals(FileUtilities.createTempFile("foo", ".bar", true).getParent()),
                readXmlEncoding(file),
                new ProgressInputStream(new ProgressCallback.ProgressListenerAdapter(progress), file),
                handler);
    }

    /**
     * Looks only at the first line. For `<?xml version="1.0" encoding="UTF-8"?>` it returns
     * "UTF-8", the text between the quotes after encoding=. It returns null for an empty file, a
     * first line that is not an XML declaration, or a declaration without an encoding.
     */
    private static String readXmlEncoding(File file) throws IOException {
        BufferedReader reader = new ImportBufferedReader(new FileReader(file));
        String line = reader.readLine();
        if(line == null) {
            return null;
        }
        if(line.startsWith("<?xml")) {
            int index = line.indexOf(ENCODING_ATTR);
            if(index != -1) {
                int start = index + ENCODING_ATTR.length();
                int end = line.indexOf("\"", start);
                return line.substring(start, end);
            }
        }
        return null;
    }
}
