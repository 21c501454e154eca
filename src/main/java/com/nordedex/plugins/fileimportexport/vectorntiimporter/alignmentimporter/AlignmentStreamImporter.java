/*
 * Imports every document in a stream: after one leading line is skipped, a fresh ContigImporter is
 * created for each round. Rounds repeat until importDocuments returns false, all reading from the
 * same LineReader, so each round starts where the previous one stopped.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.fileimportexport.LineReader;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.IOException;
import java.io.InputStreamReader;

class AlignmentStreamImporter {

    void importAll(DocumentFileImporter.ImportCallback importCallback, InputStreamReader inputStreamReader, String fileName) throws IOException, DocumentImportException {
        LineReader lineReader = new LineReader(inputStreamReader);
        VectorNtiUtilities.skipLines(lineReader, 1);
        // a new importer is used for each document until none is left
        while(new ContigImporter().importDocuments(importCallback, lineReader, fileName));
    }
}
