/*
 * Imports EMBL text files as a single sequence document. Auto-detection accepts a file that starts
 * with "ID", but rejects it when the line after its first "SQ" line ends in "..". Import first
 * gathers every line up to and including the first "SQ" line as metadata text and rejects
 * GCG-style input. It then parses that metadata and concatenates the sequence tokens from the
 * remaining lines. The result goes to the callback as one document.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.fileimportexport.EmblMetaDataParser;
import com.nordedex.fileimportexport.MetaData;
import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

import jebl.util.ProgressListener;

/**
 * Describe an EMBL-format file importer.
 */
public class EmblImporter extends DocumentFileImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] { ".embl" };
    }

    @Override
    public String getFileTypeDescription() {
        return "EMBL";
    }

    public AutoDetectStatus tentativeAutoDetect(File fileToImport, String firstFewSingleByteCharacters) {
        if(firstFewSingleByteCharacters.startsWith("ID")) {
            try {
                LineNumberReader reader = new LineNumberReader(new FileReader(fileToImport));
                String line = "";
                // Line starts as an empty string so the loop is entered. The loop stops at the
                // first line beginning "SQ" or when the reader reports no more input.
                while(reader.ready() && !line.startsWith("SQ")) {
                    line = reader.readLine();
                }
                if(line.startsWith("SQ")) {
                    // check that line following "SQ" doesn't end with ".." as that indicates GCG-format
                    String[] parts = reader.readLine().split("\\s+");
                    // The last whitespace-separated token of the line after "SQ" is checked; ".."
                    // there is treated as GCG layout.
                    if (reader.ready() && parts[parts.length - 1].equals("..")) {
                          return AutoDetectStatus.REJECT_FILE;
                    }
                }
                // A file starting with "ID" that has no "SQ" line is still accepted.
                return AutoDetectStatus.ACCEPT_FILE;
            } catch(IOException exception) {
                // do nothing
            }
        }
        // Reached when the prefix is not "ID" or when reading throws an IOException.
        return AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(final File fileToImport, final ImportCallback callback, ProgressListener progress)
                throws IOException, DocumentImportException {
        LineNumberReader reader = new LineNumberReader(new FileReader(fileToImport));
        Utilities.a(reader, "File contains no data");
        StringBuilder metadata = new StringBuilder();
        String line;
        while(reader.ready()) {
            line = reader.readLine();
            // A newline goes only before the second and later lines, so there is no leading or
            // trailing separator. The "SQ" header line itself is included in the metadata.
            if(metadata.length() > 0) {
                metadata.append("\n");
            }
            metadata.append(line);
            if(line.startsWith("SQ")) {
                break;
            }
        }
        Utilities.a(reader, "No sequence in file");

        // Check if the file is actually gcg format, which starts with "SQ" but then the first line ends in ".."
        line = reader.readLine();
        // The line just read is the first sequence line; it is checked for the GCG ".." ending
        // before any parsing.
        if(line.endsWith("..")) {
            reader.close();
            throw new DocumentImportException("EMBL import failed because the file appears to be in GCG format."
                    + "  Try importing the file as an GCG file.");
        }
        Utilities.a(reader, "No sequence in file");

        EmblMetaDataParser parser = new EmblMetaDataParser();
        MetaData md;
        try {
            md = parser.a(metadata.toString());
        } catch(DocumentImportException donteRead) {
            throw new DocumentImportException("Problem parsing metadata", donteRead);
        }

        // read sequence; the first sequence line has already been read above
        final StringBuilder sequence = new StringBuilder();
        // On the first pass the loop reuses the line read before the GCG check instead of reading
        // a new one.
        boolean firstLine = true;
        while(reader.ready()) {
            if(!firstLine) {
                line = reader.readLine();
            }
            firstLine = false;
            String[] parts = line.trim().split("\\s+");
            // The last token of each line is skipped. For example, "acgtacgtac gtacgt 16" splits
            // into three tokens, and only "acgtacgtac" and "gtacgt" are appended.
            for (int i = 0; i < parts.length - 1; i++) {
                sequence.append(parts[i]);
            }
        }
        try {
            callback.addDocument(Utilities.a(md, sequence.toString()));
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException("Could not create sequence: " + e.getMessage(), e);
        }
        reader.close();
    }

    @Override
    public boolean isProOnly() {
        return true;
    }
}
