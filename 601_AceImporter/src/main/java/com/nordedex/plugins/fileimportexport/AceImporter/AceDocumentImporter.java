/*
 * Imports ace assembly files into the host application. Auto-detection accepts files whose first
 * two characters are AS. importDocuments then reads the AS header to get the contig count and
 * builds one ContigParser per contig. Every parser reads its contig's lines from the same
 * BufferedReader and hands back the first line it did not use, which becomes the start line of the
 * next contig, so contigs must be parsed strictly in file order. Each finished alignment goes to
 * the callback as soon as it is built, and progress is reported once per contig.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.fileimportexport.ImportCancelledException;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import jebl.util.ProgressListener;

class AceDocumentImporter extends DocumentFileImporter {

    public String[] getPermissibleExtensions() {
        return new String[]{".ace", ".ace.1", ".txt"};
    }

    public String getFileTypeDescription() {
        return "ace (PHRAP) file format";
    }

    @Override
    public String getUniqueId() {
        return "ace";
    }

    /**
     * Compares only the first two characters, ignoring case, so a file starting with "as" is also
     * accepted; any other start is rejected outright.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String firstPartOfFile) {
        // "AS " is the header tag that contains the number of contigs
        if(firstPartOfFile.substring(0, 2).equalsIgnoreCase("AS")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }

        return AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Warns the user before the file is opened if memory looks short; see checkMemory.
        checkMemory(file);
        FileReader reader = null;
        try {
            reader = new FileReader(file);
            readDocuments(reader, callback, progressListener);
        }
        finally {
            // The reader is closed even when parsing throws.
            GeneralUtilities.attemptClose(reader);
        }
    }

    private static void readDocuments(Reader reader, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(reader);

            // The AS line must be the first line that is not skipped and must have exactly three
            // tokens; e.g. "AS 2 10" gives tokens[1] = "2" contigs.
            String nextLine = AceLineReader.readTaggedLine(AceLineReader.readTrimmedLine(bufferedReader), bufferedReader, "AS", 3);
            String[] tokens = nextLine.split("\\s+");
            int numContigs = Integer.valueOf(tokens[1]);
            // Primes the loop with the line after AS; each ContigParser starts from this line and
            // returns the next unread one through getNextLine.
            nextLine = AceLineReader.readTrimmedLine(bufferedReader);
            for(int i = 0; i < numContigs; i++) {
                AceLineReader.checkNotEndOfFile(nextLine);
                if(progressListener.isCanceled()) {
                    throw new ImportCancelledException();
                }
                ContigParser contigReader = new ContigParser(nextLine, bufferedReader);
                nextLine = contigReader.getNextLine();
                // Progress is set before the contig is added, so with 4 contigs it goes 0, 0.25,
                // 0.5, 0.75 and never reaches 1 here.
                double progress = i / (double)numContigs;
                progressListener.setProgress(progress);
                callback.addDocument(contigReader.getAlignment());
            }
        } catch (NumberFormatException e) {
            // A malformed number anywhere in the header or in any contig ends the import as a
            // DocumentImportException.
            throw new DocumentImportException("NumberFormatException ", e);
        } catch (ImportCancelledException e) {
            // Do nothing
        } finally {
            GeneralUtilities.attemptClose(bufferedReader);
        }
    }

    private static void checkMemory(File file) {
        // For a 50 MB file this asks for about 100 MB.
        long bytesRequired = 2 * file.length();//just a rough upper bound.
        Utils.promptAboutInsufficientMemory(bytesRequired, "import the file " + file.getName());
    }
}
