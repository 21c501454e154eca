package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects what an {@link AnnotationReader} reads, is given the sequences found for it, and finally
 * saves the annotated documents. Subclasses hold the annotations and do the saving.
 */
public abstract class DocumentSaver {
    private final Set<String> sequenceNames = new LinkedHashSet<String>();
    private ImportContext sequences;

    /**
     * Records that the annotations refer to the named sequence.
     */
    public void addSequenceName(String name) {
        sequenceNames.add(name);
    }

    /**
     * @return the names of the sequences the annotations refer to, in the order first seen
     */
    public List<String> getSequenceNames() {
        return new ArrayList<String>(sequenceNames);
    }

    /**
     * Gives the saver the sequences that were found.
     */
    public void setSequences(ImportContext sequences) {
        this.sequences = sequences;
    }

    /**
     * @return the document found for the named sequence, or null if it was not found
     */
    public AnnotatedPluginDocument getSequence(String name) {
        return sequences == null ? null : sequences.getSequence(name);
    }

    /**
     * Saves the annotated documents to the callback.
     *
     * @param readResult  a summary of what was read
     * @param readDetails details of what was read, or null
     */
    public abstract void saveDocuments(DocumentFileImporter.ImportCallback callback, String readResult, String readDetails) throws DocumentImportException;
}
