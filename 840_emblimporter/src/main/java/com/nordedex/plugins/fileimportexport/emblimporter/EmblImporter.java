/*
 * Lets the host recognise EMBL/Swiss-Prot files (.embl, .swp) and import them. tentativeAutoDetect
 * re-reads the file itself, past the supplied start text, to check the first line after the "SQ"
 * header. importDocuments wraps the file in a progress-reporting stream and hands all parsing to
 * EmblParser, which sends results to the callback. Parse failures are logged and then rethrown.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.fileimportexport.EmblParser;
import com.nordedex.fileimportexport.LineReader;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import jebl.util.ProgressListener;

class EmblImporter extends DocumentFileImporter {
    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".embl", ".swp"};
    }

    @Override
    public String getFileTypeDescription() {
        return "EMBL/Swiss-Prot sequences";
    }

    public String getUniqueId() {
        return "embl";
    }

    /**
     * We actually don't know if the file is in EMBL/Swissprot format until we look through it.
     */
    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        // Only content beginning with "ID " is scanned further; anything else falls through to the
        // final reject.
        if(fileContentsStart.startsWith("ID ")) {
            BufferedReader r = null;
            try {
                r = new LineReader(new FileReader(file));
                String line = "";
                // Starting from "" forces at least one read; the loop stops at the first line
                // starting with "SQ" or at end of file.
                while(line != null && !line.startsWith("SQ")) {
                    line = r.readLine();
                }
                // A file with no "SQ" line at all skips these checks and is still accepted.
                if(line != null && line.startsWith("SQ") ) {
                    line = r.readLine();
                    // An "SQ" header followed by end of file or an empty line is rejected.
                    if(line == null || "".equals(line)) {
                        return AutoDetectStatus.REJECT_FILE;
                    }
                    String[] parts = line.split("\\s+");
                    // Rejects when the last whitespace-separated token is "..", e.g. "     ACGT
                    // .." splits to ["", "ACGT", ".."].
                    if(parts[parts.length - 1].equals("..")) {
                        return AutoDetectStatus.REJECT_FILE;
                    }
                }
                return AutoDetectStatus.ACCEPT_FILE;
            } catch (IOException e) {
                //ignore
            } finally {
                // Runs on every path, including the early returns, so the reader is always closed;
                // an IOException leads to the reject below.
                GeneralUtilities.attemptClose(r);
            }
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(final File file, ImportCallback callback, final ProgressListener progressListener) throws IOException, DocumentImportException {
        try {
            final ProgressInputStream is = new ProgressInputStream(progressListener, file);
            // The progress stream reports bytes read to progressListener while EmblParser consumes
            // the text.
            parseDocuments(new LineReader(new InputStreamReader(is)), callback, progressListener);
        } catch(DocumentImportException e) {
            Logs.warning("Failed to import " + file.getName() + ": " + e.getMessage());
            // Rethrown after logging so the caller still sees the failure; IOExceptions pass
            // through without a log entry.
            throw e;
        }
    }

    private static void parseDocuments(Reader reader, ImportCallback callback, final ProgressListener progressListener) throws IOException, DocumentImportException {
        EmblParser.parse(reader, callback, progressListener);
    }

    @Override
    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }
}
