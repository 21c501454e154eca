/*
 * Splits an alignment file into consecutive records: one header line is skipped, then a new
 * ContigAssembler gets the shared reader, callback and file name on each pass until the reader
 * stops reporting ready.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class AlignmentFileParser {
    void importRecords(DocumentFileImporter.ImportCallback importCallback, InputStreamReader inputStream, String fileName) throws IOException, DocumentImportException {
        BufferedReader bufferedReader = new BufferedReader(inputStream);
        VectorNtiUtils.skipLines(bufferedReader, 1);
        int recordNumber = 0;
        // The loop ends only when ready() returns false, so each pass has to advance the shared
        // reader.
        while(bufferedReader.ready()) {
            new ContigAssembler().importContigs(importCallback, bufferedReader, fileName);
            recordNumber++;
        }
    }
}
