package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * One choice in the "find sequences" radio group; subclasses say how the missing sequences are
 * fetched.
 */
public abstract class SourceOptionValue extends Options.OptionValue {

    SourceOptionValue(String name, String label, String description) {
        super(name, label, description);
    }

    /**
     * Fetch any sequences required into {@code importContext}
     * @param importContext a place to store the sequences that we fetch.  It provides a list of the sequence names,
     * and we can add the fetched sequences with {@link com.nordedex.fileimportexport.annotationimporter.ImportContext#addSequences(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument, boolean, boolean)}
     * @param monitor progress monitor to tell user about progress
     * @return a description of where the sequences were fetched from, to be used in a success message
     */
    abstract String importSequences(ImportContext importContext, ProgressListener monitor) throws DocumentImportException, IOException;

    /**
     * Unavailable options are left out of the radio group altogether.
     */
    boolean isAvailable() {
        return true;
    }

    /**
     * True for one or more protein sequences, or one or more nucleotide sequences with any number
     * of proteins.
     */
    protected static boolean isSequenceSelection(List<AnnotatedPluginDocument> selection) {
        // sequence selection of any size and length
        return DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE, false).matches(selection) ||
               DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false).matches(selection);
    }
}
