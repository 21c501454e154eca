/*
 * Imports GenBank or INSD sequence XML files as documents. Auto-detection and the import both look
 * for a DOCTYPE declaration that names one of four root elements. For the import, the first 512
 * characters of the file are read and the matching root name is cut down to a prefix. That prefix
 * goes, with the callback, to a GenBankDocumentBuilder, which receives the elements as
 * XmlStreamParser streams the whole file through a progress-reporting input stream.
 */
package com.nordedex.plugins.ncbi.importexport.genbankxmlimporter;

import com.nordedex.geneious.plugins.RangeProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever.XmlStreamParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

import unnamed.GenBankDocumentBuilder;

public class GenBankXmlImporter extends DocumentFileImporter {
    public String getFileTypeDescription() {
        return "GenBank .xml";
    }

    public String getUniqueId() {
        return "gbXml";
    }

    public String[] getPermissibleExtensions() {
        return new String[]{".xml", "gbc"};
    }

    /**
     * Accepts only when the text after "!DOCTYPE " up to the next space is one of the four listed
     * roots. For example, "<!DOCTYPE GBSet PUBLIC ..." yields "GBSet" and is accepted; text with
     * no DOCTYPE is rejected.
     */
    public AutoDetectStatus tentativeAutoDetect(File f, String contents) {
        String prefix = "!DOCTYPE ";
        List<String> rootElements = Arrays.asList("INSDSeq", "GBSeq", "INSDSet", "GBSet");
        int start = contents.indexOf(prefix);
        if (start == -1) {
            return AutoDetectStatus.REJECT_FILE;
        }
        String rootElement = contents.substring(start + prefix.length(), contents.indexOf(" ", start + prefix.length()));
        return rootElements.contains(rootElement) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Same lookup as tentativeAutoDetect, but returns a name prefix, or null when there is no
     * DOCTYPE or the root is not one of the four.
     */
    private static String parseDoctype(String contents) {
        String prefix = "!DOCTYPE ";
        List<String> rootElements = Arrays.asList("INSDSeq", "GBSeq", "INSDSet", "GBSet");
        int start = contents.indexOf(prefix);
        if(start == -1) {
            return null;
        }
        String rootElement = contents.substring(start + prefix.length(), contents.indexOf(" ", start + prefix.length()));
        if(rootElements.contains(rootElement)) {
            // Drops the last three characters, so "INSDSeq" and "INSDSet" both become "INSD", and
            // "GBSeq" and "GBSet" both become "GB".
            return rootElement.substring(0, rootElement.length() - 3);
        }
        return null;
    }

    private static String readDoctype(File file) throws IOException {
        FileReader fileReader = null;
        try{
            // Only the first 512 characters are read, so the DOCTYPE must appear within them;
            // slots that are not filled stay as the null character.
            char[] contentCopy = new char[512];
            fileReader = new FileReader(file);
            fileReader.read(contentCopy);
            return parseDoctype(new String(contentCopy));
        } finally {
            GeneralUtilities.attemptClose(fileReader);
        }
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        String doctype = readDoctype(file);
        // A null doctype from readDoctype is passed on to the builder unchanged.
        GenBankDocumentBuilder builder = new GenBankDocumentBuilder(doctype, callback);
        XmlStreamParser.parse(new RangeProgressInputStream(new RangeProgressListener.ProgressListenerAdapter(progressListener), file), builder);
    }
}
