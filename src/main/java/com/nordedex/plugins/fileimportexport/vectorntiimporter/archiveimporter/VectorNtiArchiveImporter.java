/*
 * Base class for importers of one kind of archive record. Detection first checks whether the
 * file's first line is wrapped in '@', then falls back to the subclass's isFormat. importFile
 * reads the file through a progress-reporting stream and hands it to the subclass's importRecords,
 * which can use importTaggedRecords. That method creates one record parser per record with
 * createRecordParser and adds each parsed document through addDocument. It then reads the
 * following tag line to decide whether another record with the same tag follows. Documents the
 * callback did not add are listed in a dialog in interactive sessions.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.fileimportexport.LineReader;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.PipeDelimitedLine;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

/**
 * A more specific type of importer for importing Vector NTI archive files
 */
public abstract class VectorNtiArchiveImporter extends DocumentFileImporter {
    public static final int MAX_DETECT_LINES = 50;

    @Override
    public AutoDetectStatus tentativeAutoDetect(File f, String start) {
        // The cheap check on the already-read start runs first, and the file is opened through
        // isFormat only when it rejects. I/O or import errors during isFormat count as a
        // rejection.
        AutoDetectStatus simpleOutcome = autoDetectStart(f, start);
        if (simpleOutcome == AutoDetectStatus.ACCEPT_FILE) {
            return simpleOutcome;
        }
        try {
            return isFormat(f) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
        } catch (IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        } catch (DocumentImportException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    protected abstract boolean isFormat(File file) throws IOException, DocumentImportException;

    /**
     * A fairly simple check for detecting Vector NTI records
     */
    static AutoDetectStatus autoDetectStart(File f, String start) {
        // The file argument is not used; only the first line of start is examined.
        BufferedReader reader = new BufferedReader(new StringReader(start));
        try {
            String firstLine = reader.readLine();
            return hasAtDelimiters(firstLine) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
        } catch (IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    private static boolean hasAtDelimiters(String line) {
        // For example, "@12@" is accepted and "12|x" is rejected.
        return line.startsWith("@") && line.endsWith("@");
    }

    @Override
    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        importFile(file, importCallback, progressListener);
    }

    public void importFile(File file, final ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The stream reports bytes read to the listener. When the user cancels, it throws
        // ProgressInterruptedIOException, which is caught below so that cancelling is not reported
        // as an error.
        InputStreamReader r = new InputStreamReader(new BufferedInputStream(new ProgressInputStream(progressListener, file)));
        try {
            // A false result, such as from an empty file in importTaggedRecords, becomes a
            // "Nothing in file" error.
            if(!importRecords(file, new LineReader(r), importCallback, progressListener)) {
                throw new DocumentImportException("Nothing in file "+file);
            }
        }
        catch(ProgressInputStream.ProgressInterruptedIOException e) {
            return; // user cancelled, we don't need to report this as an error
        }
        finally {
            // Runs on every path, including cancellation and import errors.
            r.close();
        }
    }

    /**
     * Consumes lines until one whose first token equals the tag written in decimal; for tag 12
     * that is a line starting "12". The matching line is consumed as well.
     */
    protected static void skipToTag(BufferedReader reader, int tagToSkipTo) throws DocumentImportException, IOException {
        PipeDelimitedLine tagLine = new PipeDelimitedLine(reader);
        while (!tagLine.getToken(0).equals(Integer.toString(tagToSkipTo))) {
            tagLine = new PipeDelimitedLine(reader);
        }
    }

    protected abstract boolean importRecords(File file, BufferedReader reader, ImportCallback importCallback, final Cancelable progressListener) throws IOException, DocumentImportException;

    protected boolean isHeaderLine(String headerLine) throws DocumentImportException {
        if (headerLine.length() < 3) {
            throw new DocumentImportException("First line should start and end with '@', with something in between");
        }
        String code = headerLine.substring(1, headerLine.length()-1);
        return VectorNtiUtilities.isInteger(code);
    }

    /**
     * Handles two layouts. If the first line is an '@' header, exactly one record follows it.
     * Otherwise the reader skips to the first line with the tag, and records are parsed while the
     * line after each record starts with that same tag. The method returns false only for an empty
     * file, and true even if nothing was added.
     */
    protected boolean importTaggedRecords(File file, BufferedReader reader, ImportCallback importCallback, int tag, final Cancelable cancelable) throws DocumentImportException, IOException {
        String firstLine = reader.readLine();
        if (firstLine == null) {
            return false;
        }
        boolean firstLineIsHeader = isHeaderLine(firstLine);
        if (!firstLineIsHeader) {
            skipToTag(reader, tag);
        }
        boolean moreEntries;
        List<String> failedToAdd = new ArrayList<String>();
        do {
            // Every parser reads from the shared reader, and the loop treats the line after
            // parseDocument as the next tag line. A parser must therefore stop exactly at the end
            // of its record.
            AbstractRecordImporter recordImporter = createRecordParser(reader, file);
            AnnotatedPluginDocument pluginDocument = recordImporter.parseDocument();
            AnnotatedPluginDocument added = addDocument(importCallback, pluginDocument);
            // A null from addDocument counts as a failure, recorded by document name, and the
            // import goes on.
            if(added == null) {
                failedToAdd.add(pluginDocument.getName());
            }
            // Cancellation is checked only after a record has been added, so the current record is
            // never lost half-way.
            if (cancelable.isCanceled()) {
                moreEntries = false;
            } else if (firstLineIsHeader) {
                moreEntries = false;
            } else {
                PipeDelimitedLine nextLine = new PipeDelimitedLine(reader);
                // The line that ends the loop is consumed even when its tag differs.
                int nextTag = nextLine.getIntToken(0);
                moreEntries = tag == nextTag;
            }
        } while (moreEntries);
        // Skipped in tests and in non-interactive sessions. At most five names are listed; with 8
        // failures, 5 are shown and extra = 3 adds "... and 3 more".
        if(!failedToAdd.isEmpty() && !TestGeneious.isRunningTest() && !ClipboardAccess.isNonInteractive()) {
            int maxToList = 5;
            int extra = failedToAdd.size() - maxToList;
            List<String> xs = failedToAdd.subList(0, Math.min(maxToList, failedToAdd.size()));
            Dialogs.showMessageDialog("<html><b>Some documents were not added to the database</b><br/><br/>"+StringUtilities.join("<br/>", xs) +
                    (extra <= 0 ? "" : ("<br/>... and "+extra+" more")) + "<br/><br/>Please try again, or if the problem persists, contact support using the Support button.");
        }
        return true;
    }

    /**
     * Hook for subclasses; the default passes the document straight to the callback.
     */
    protected AnnotatedPluginDocument addDocument(ImportCallback importCallback, AnnotatedPluginDocument pluginDocument) {
        return importCallback.addDocument(pluginDocument);
    }

    protected abstract AbstractRecordImporter createRecordParser(BufferedReader reader, File file) throws DocumentImportException, IOException;

    /** Imports the records that start with the given tag (see {@link #importTaggedRecords}). */
    protected boolean importRecordsOfType(File file, BufferedReader reader, ImportCallback importCallback, int tag, final Cancelable cancelable) throws DocumentImportException, IOException {
        return importTaggedRecords(file, reader, importCallback, tag, cancelable);
    }
}
