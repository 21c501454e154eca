/*
 * Imports EMBL and Swiss-Prot sequence files by checking file content for auto-detection and
 * handing the parsing to EmblParser. tentativeAutoDetect accepts a file only if it begins with an
 * "ID " record and the line after its "SQ" header is not empty and does not end in "..".
 * importDocuments reads the file through a ProgressInputStream wrapped in a LineReader, then
 * passes it to EmblParser.parse with the callback and listener.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.fileimportexport.EmblParser;
import com.nordedex.fileimportexport.LineReader;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import jebl.util.ProgressListener;

class EmblImporter extends DocumentFileImporter {

    public String[] getPermissibleExtensions() {
        return new String[]{".embl", ".swp"};
    }

    public String getFileTypeDescription() {
        return "EMBL/Swiss-Prot sequences";
    }

    public String getUniqueId() {
        return "embl";
    }

    /**
     * The content must start with "ID" followed by a space; otherwise the file is rejected without
     * being opened.
     */
    public AutoDetectStatus tentativeAutoDetect(final File file, final String fileContentsStart) {
        if(fileContentsStart.startsWith("ID ")) {
            BufferedReader sequenceReader = null;
            try {
                sequenceReader = new LineReader(new FileReader(file));
                String line = "";
                // Starting from the empty string forces at least one read. The loop stops at the
                // first line starting with "SQ", or at end of file (null).
                while(line != null && !line.startsWith("SQ"))
                    line = sequenceReader.readLine();

                // Reject files whose sequence section is empty or ends in ".."
                if (line != null && line.startsWith("SQ")) {
                    // If no SQ header was found, this block is skipped and the file is accepted.
                    // For a following line of "     acgt ..", the last token is "..", so the file
                    // is rejected.
                    String sequence = sequenceReader.readLine();
                    if (sequence == null || "".equals(sequence))
                        return  AutoDetectStatus.REJECT_FILE;
                    String[] tokens = sequence.split("\\s+");
                    String end = tokens[tokens.length-1];
                    if (end.equals(".."))
                        return AutoDetectStatus.REJECT_FILE;
                }
                return AutoDetectStatus.ACCEPT_FILE;
            } catch (IOException ex) {
                // unreadable files are rejected below
            } finally {
                // This runs on every path, including the early returns, so the reader is closed.
                GeneralUtilities.attemptClose(sequenceReader);
            }
        }
        // This is reached when the content lacks the "ID " prefix or when reading threw an
        // IOException.
        return AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments( final File file , ImportCallback importCallback, ProgressListener progressListener
    ) throws IOException, DocumentImportException {
        final FileReader in = new FileReader(file);
        try {
            // The parser reads through this stream, so the listener sees progress as bytes of the
            // file are consumed.
            final ProgressInputStream progressInputStream = new ProgressInputStream(progressListener, file);
            parse(new LineReader(new InputStreamReader(progressInputStream)), importCallback, progressListener);
        }  finally {
            in.close();
        }
    }
    
    /**
     * Any IOException or DocumentImportException from EmblParser.parse propagates to the caller of
     * importDocuments.
     */
    private static void parse(final Reader reader, final ImportCallback importCallback, final ProgressListener progressListener) throws IOException, DocumentImportException {
        EmblParser.parse(reader, importCallback, progressListener);
    }
}
