/*
 * Imports EMBL/Swiss-Prot files by opening the file and handing the reader to EmblParser, which
 * sends the parsed documents to the callback. Before import, tentativeAutoDetect decides whether
 * to claim a file by checking its first line and then scanning ahead to the line after the
 * sequence header.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.fileimportexport.EmblParser;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;

import jebl.util.ProgressListener;

class EmblImporter extends DocumentFileImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".embl", ".swp"};
    }

    @Override
    public String getFileTypeDescription() {
        return "EMBL/Swiss-Prot";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(final File file, String firstLine) {
        // Any file whose first line does not start with ID is rejected without being read.
        if(firstLine.startsWith("ID")) {
            try {
                LineNumberReader reader = new LineNumberReader(new FileReader(file));
                String line = "";
                // The loop stops at the first line starting with SQ, or when the reader reports no
                // more ready input; if no SQ line is found, the file is still accepted.
                while(reader.ready() && !line.startsWith("SQ")) {
                    line = reader.readLine();
                }
                if(line.startsWith("SQ")) {
                    line = reader.readLine();
                    String[] parts = line.split("\\s+");
                    // The file is rejected only when the line after SQ ends in a ".." token and
                    // more input follows it.
                    if(reader.ready()) {
                        String lastPart = parts[parts.length-1];
                        if(lastPart.equals("..")) {
                            return AutoDetectStatus.REJECT_FILE;
                        }
                    }

                }
                return AutoDetectStatus.ACCEPT_FILE;
            } catch (IOException e) {
                //then return reject
            }
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(final File file, final ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        FileReader reader = new FileReader(file);
        try {
            importFromReader(reader, callback, progressListener);
        } finally {
            // Closing in finally releases the file even when parsing throws.
            reader.close();
        }
    }

    private void importFromReader(final Reader reader, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        EmblParser.importDocuments(reader, callback, progressListener);
    }

    public boolean isProOnly() {
        return true;
    }

}
