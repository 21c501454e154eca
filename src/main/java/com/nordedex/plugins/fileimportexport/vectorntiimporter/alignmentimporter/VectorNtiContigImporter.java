/*
 * Imports a ContigExpress ".cep" contig file. It opens the file through a progress-tracking stream
 * and hands the whole stream to AlignmentStreamImporter, along with a name taken from the file
 * name. A cancel through the progress listener ends the import quietly, and the reader is closed
 * either way.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import jebl.util.ProgressListener;

public class VectorNtiContigImporter extends DocumentFileImporter {

    private static final String CONTIG_EXTENSION = ".cep";

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] { CONTIG_EXTENSION };
    }

    @Override
    public String getFileTypeDescription() {
        return "Vector NTI ContigExpress contig";
    }

    public String getUniqueId() {
        return "contigExpress";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstFewLines) {
        // Leading whitespace is trimmed before the check, unlike the detection in the alignment
        // importer.
        return firstFewLines.trim().startsWith("obj|SequencingProject|") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        InputStreamReader reader = new InputStreamReader(new BufferedInputStream(new ProgressInputStream(progressListener, file)));
        try {
            String name = getContigName(file);
            new AlignmentStreamImporter().importAll(importCallback, reader, name);
        }
        catch(ProgressInputStream.ProgressInterruptedIOException e) {
            // this is expected if the user cancels import
        }
        finally {
            reader.close();
        }
    }

    private String getContigName(File file) {
        // The suffix match is case-sensitive: "reads.cep" gives "reads", while "reads.CEP" keeps
        // its full name.
        String nameWithExtension = file.getName();
        return nameWithExtension.endsWith(CONTIG_EXTENSION) ? nameWithExtension.substring(0,
                nameWithExtension.length() - CONTIG_EXTENSION.length()) : nameWithExtension;
    }
}
