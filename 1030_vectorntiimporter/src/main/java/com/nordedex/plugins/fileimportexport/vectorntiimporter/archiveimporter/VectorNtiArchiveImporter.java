package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.privateapi.ApplicationState;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiReader;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

/**
 * Parent class for Geneious importers of VectorNTI archives.
 */
public abstract class VectorNtiArchiveImporter extends DocumentFileImporter {
    /**
     * The number of lines that may be scanned at the beginning of a file to identify it.
     */
    public static final int MAX_SCAN_LINES = 50;

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        // The cheap first-line check runs first. The whole file is examined through isAcceptedFile
        // only when that check does not accept.
        AutoDetectStatus start = detectFromStart(file, fileContentsStart);
        if(start == AutoDetectStatus.ACCEPT_FILE) {
            return start;
        }
        try {
            // Any read or parse failure during detection rejects the file instead of propagating.
            return isAcceptedFile(file) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
        } catch(IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        } catch (DocumentImportException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    protected abstract boolean isAcceptedFile(File file) throws IOException, DocumentImportException;

    /**
     * Reads just enough of a String to auto-detect a VectorNTI archive file from its first line.
     */
    static AutoDetectStatus detectFromStart(File file, String contentsStart) {
        BufferedReader reader = new BufferedReader(new StringReader(contentsStart));
        try {
            // Only the first line is examined. It must start and end with '@'. A lone "@" also
            // matches here, although parseHeader rejects it later.
            if (isHeaderLine(reader.readLine())) {
                return AutoDetectStatus.ACCEPT_FILE;
            }
            return AutoDetectStatus.REJECT_FILE;
        } catch (IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    private static boolean isHeaderLine(String line) {
        return line != null && line.startsWith("@") && line.endsWith("@");
    }

    @SuppressWarnings({"deprecation", "RedundantThrows"})
    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener _progressListener) throws IOException, DocumentImportException {
        importFile(file, callback, _progressListener);
    }

    public void importFile(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The progress stream reports reading progress and lets the user interrupt the import.
        InputStreamReader fileInput = new InputStreamReader(new BufferedInputStream(new ProgressInputStream(progressListener, file)));
        try {
            // A false result means the file held no records, which is reported as an error.
            if(!importRecords(file, new com.nordedex.fileimportexport.ProgressBufferedReader(fileInput), callback, progressListener)) {
                throw new DocumentImportException("Nothing in file " + file);
            }
        } catch(ProgressInputStream.ProgressInterruptedIOException e) {
            // Import process was stopped by the user - that's fine
        } finally {
            // Runs on interruption as well, and closes the whole stream chain.
            fileInput.close();
        }
    }

    /**
     * Skips input until the next time the field number 0 has value <code>markerNumber</code>, which should set the
     * reader to the next record which has this record type.
     */
    protected static void skipToMarker(BufferedReader reader, int markerNumber) throws DocumentImportException, IOException {
        String line = new VectorNtiReader(reader).getField(0);
        // Compares as text, so the field must be written exactly as Integer.toString gives it. For
        // example, "12" matches but "012" does not.
        while(!line.equals(Integer.toString(markerNumber))) {
            line = new VectorNtiReader(reader).getField(0);
        }
    }

    protected abstract boolean importRecords(File file, BufferedReader reader, ImportCallback callback, Cancelable cancelable) throws IOException, DocumentImportException;

    /**
     * Parses the file for a record of type <code>blockNumber</code>
     * puts it on the <code>importCallback</code>. Advances the reader to the next record of this type ready for it to be called again.
     * @param file the file to which the reader relates
     * @param reader the reader to read (possibly multiple) records from
     * @param importCallback the callback to 'put' each record on
     * @param blockNumber the record type number
     *
     * @return true if imported the record, false if EOF
     */
    protected boolean importBlock(File file, BufferedReader reader, ImportCallback importCallback, final int blockNumber, Cancelable cancelable)
            throws DocumentImportException, IOException {
        // first read the first line, or null at the end of the file
        String firstLine = reader.readLine();
        // End of file means there are no more blocks of this type.
        if(firstLine == null) {
            return false;
        }
        // A header such as "@12@" gives true. Only then is a single record read. Otherwise the
        // reader is moved to the first record of type blockNumber.
        boolean foundHeader = parseHeader(firstLine);
        if(!foundHeader) {
            skipToMarker(reader, blockNumber);
        }

        // Read at least one record. Read repeatedly while the next record has the same type
        List<String> nonImportedDocuments = new ArrayList<String>();
        // Reads at least one record. Without a header, it keeps reading while the next record's
        // field 0 equals blockNumber and the import is not cancelled.
        do {
            VectorNtiRecord record = readDocument(reader, file);

            AnnotatedPluginDocument newDocument = record.getDocument();

            onDocumentImported(record);
            AnnotatedPluginDocument importedDoc = addDocument(importCallback, newDocument, record.getBlockNumber());
            // A null result means the callback did not add the document, so its name is kept for
            // the message below.
            if(importedDoc == null) {
                nonImportedDocuments.add(newDocument.getName());
            }
        } while(!cancelable.isCanceled() && !foundHeader && blockNumber == new VectorNtiReader(reader).getIntField(0));

        if(!nonImportedDocuments.isEmpty()) {
            if(!TestGeneious.isRunningTest() && !ApplicationState.isNonInteractive()) {
                // Up to five names are listed. For example, 8 failures show 5 names and "... and 3
                // more".
                int n = 5;
                int more = nonImportedDocuments.size() - n;
                Dialogs.showMessageDialog("<html><b>Some documents were not added to the database</b><br/><br/>" +
                        StringUtilities.join("<br/>", nonImportedDocuments.subList(0, Math.min(n, nonImportedDocuments.size()))) +
                        (more > 0 ? "<br/>... and " + more + " more" : "") +
                        "<br/><br/>Please try again, or if the problem persists, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + ".");
            }

        }

        // Returns true even when some documents were not added.
        return true;
    }

    protected boolean parseHeader(String firstLine) throws DocumentImportException {
        // For example, "@@" throws because nothing lies between the markers.
        if(firstLine.length() < 3) {
            throw new DocumentImportException("First line should start and end with '@', with something in between");
        }
        // Drops the first and last characters without checking that they are '@'.
        String blockNumberString = firstLine.substring(1, firstLine.length() - 1);
        return VectorNtiUtilities.isInteger(blockNumberString);
    }

    /**
     * Add the document to Geneious. Returns null if the document was not added.
     */
    protected AnnotatedPluginDocument addDocument(ImportCallback importCallback, AnnotatedPluginDocument newDocument, int blockNumber) {
        // blockNumber is unused here and is passed so that overrides can use it.
        return importCallback.addDocument(newDocument);
    }

    protected abstract VectorNtiRecord readDocument(BufferedReader reader, File origialFile) throws DocumentImportException, IOException;

    public List<String> getWarnings() {
        return Collections.emptyList();
    }

    protected void onDocumentImported(VectorNtiRecord annotatedPluginDocument) {
        // Do nothing. Can be overridden.
    }
}
