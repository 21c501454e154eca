/*
 * Imports ace (PHRAP) assembly files. The importer lists its file extensions and accepts a file
 * whose snippet starts with AS. importDocuments then warns about memory, opens the file and hands
 * it to parseAll. parseAll reads the AS header to get the contig count and builds one ContigParser
 * per contig. It passes the look-ahead line each parser returns on to the next parser, and gives
 * each finished alignment to the callback while updating progress. A cancellation ends the import
 * without an error, and contigs already delivered are kept.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.fileimportexport.ImportCancelledException;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import jebl.util.ProgressListener;

class AceDocumentImporter extends DocumentFileImporter {
    
    @Override
    public String[] getPermissibleExtensions() {
        return new String[] { ".ace", ".ace.1", ".txt" };
    }

    @Override
    public String getFileTypeDescription() {
        return "ace (PHRAP) file format";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String readableSnippet) {
        // The match on the first two characters ignores case, so a snippet starting with "as" is
        // accepted as well as "AS".
        return readableSnippet.substring(0, 2).equalsIgnoreCase("AS") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        checkMemory(file);
        FileReader reader = new FileReader(file);
        // The reader is closed in finally, so a parse error or a cancellation does not leave the
        // file open.
        try {
            parseAll(reader, callback, progress);
        } finally {
            reader.close();
        }
    }

    private void parseAll(Reader reader, DocumentFileImporter.ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        BufferedReader bufferedReader = new BufferedReader(reader);
        String line = AceParsingUtils.readTrimmedLine(bufferedReader);
        int contigCount;
        try {
            // expectTag requires exactly three tokens starting with AS, so token 1 is the contig
            // count; for example "AS 2 150" gives 2. A count that is not a number raises
            // NumberFormatException, which is rethrown below as DocumentImportException.
            contigCount = Integer.valueOf(AceParsingUtils.expectTag(line, bufferedReader, "AS", 3).split("\\s+")[1]);
            // Reading one line ahead primes the loop, so each ContigParser receives the line that
            // should begin its CO record.
            line = AceParsingUtils.readTrimmedLine(bufferedReader);
            for(int i = 0; i < contigCount; ++i) {
                AceParsingUtils.requireNotEof(line);
                if(progress.isCanceled()) {
                    throw new ImportCancelledException();
                }
                ContigParser parser = new ContigParser(line, bufferedReader);
                // The parser reads past its own contig and returns the first line it did not
                // consume, which becomes the starting line of the next contig.
                line = parser.getNextLine();
                // This is the fraction of contigs finished before this one is added; with 4
                // contigs the values are 0, 0.25, 0.5 and 0.75.
                progress.setProgress(i / ((double)contigCount));
                callback.addDocument(parser.getDocument());
            }
        } catch (NumberFormatException e) {
            throw new DocumentImportException("NumberFormatException ", e);
        } catch (ImportCancelledException e) {
            //swallow
        }
    }

    private void checkMemory(File file) {
        // The memory estimate is twice the file size in bytes, so a 50 MB file asks for about 100
        // MB.
        Utils.promptAboutInsufficientMemory(file.length() * 2, "import the file " + file.getName());
    }
}
