/*
 * Lets the host application recognise and import EMBL and Swiss-Prot text files. Auto-detection
 * does its own light scan of the file, reading only as far as the first line after the SQ header.
 * Actual parsing is handed off through importFromReader, which is fed a reader over a stream that
 * reports read progress to the listener.
 */
package com.nordedex.plugins.fileimportexport.emblimporter;

import com.nordedex.fileimportexport.b;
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

/**
 * This is a class for importing EMBL files as Geneious documents
 */
class EmblImporter extends DocumentFileImporter {

    public String[] getPermissibleExtensions() {
        return new String[]{".embl", ".swp"};
    }

    public String getFileTypeDescription() {
        return "EMBL/Swiss-Prot";
    }

    public String getUniqueId() {
        return "embl";
    }

       /**
        * Accepts only when the first line starts with "ID" and the line after the first "SQ"
        * header does not end in a ".." token; an IOException while scanning leads to rejection.
        */
       public AutoDetectStatus tentativeAutoDetect(File file, String firstTextLine) {
           if(firstTextLine.startsWith("ID")){
               BufferedReader r = null;
               try {
                   r = new BufferedReader(new FileReader(file));               
                   String line = "";
                   // The line starts as "" so the loop reads at least once; it stops at the first
                   // SQ line or at end of file, where line becomes null.
                   while(line != null && !line.startsWith("SQ")) {
                       line = r.readLine();
                   }
                   // A sequence line ending in ".." is not EMBL sequence data
                   if(line != null && line.startsWith("SQ")) {
                       // Only the last whitespace-separated token matters: "  acgtacgt  .." splits
                       // to a last token of "..", so the file is rejected.
                       String[] parts = r.readLine().split("\\s+");
                       if(parts[parts.length-1].equals("..")) {
                           return AutoDetectStatus.REJECT_FILE;
                       }
                   }
                   // A file with an ID first line but no SQ line at all also reaches this point
                   // and is accepted.
                   return AutoDetectStatus.ACCEPT_FILE;
               } catch (IOException e) {
                   // unreadable files are rejected below
               } finally {
                   // Runs on every exit path, including the early returns inside the try.
                   GeneralUtilities.attemptClose(r);
               }
           }
           return  AutoDetectStatus.REJECT_FILE;
       }

    public void importDocuments(File file, ImportCallback importCallback, jebl.util.ProgressListener progressListener) throws IOException, DocumentImportException {
        FileReader reader = new FileReader(file);
        try {
            // Wrapping the file this way lets progressListener follow how far parsing has read.
            ProgressInputStream progressInputStream = new ProgressInputStream(progressListener, file);
            importFromReader(new BufferedReader(new InputStreamReader(progressInputStream)), importCallback, progressListener);
        }
        finally {
            reader.close();
        }
    }

    private static void importFromReader(Reader reader, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        b.a(reader, callback, progressListener);
    }

    @Override
    public boolean isProOnly() {
        return true;
    }
}
