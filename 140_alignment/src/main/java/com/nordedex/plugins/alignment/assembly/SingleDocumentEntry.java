package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Represents a sequence document (rather than a sequence within an alignment).
 */
public class SingleDocumentEntry extends AssemblyEntry {
    private URN urn;
    private String name;
    private boolean hasReferenceList;

    public SingleDocumentEntry(AnnotatedPluginDocument document) {
        this(document, Collections.<AssemblerInput.ReferenceSequence> emptyList(), 1.0);
    }

    public SingleDocumentEntry(AnnotatedPluginDocument document, List<AssemblerInput.ReferenceSequence> referenceSequenceList, double guestimateNumberOfContigs) {
        // Reference sequences are subtracted from the count so only the non-reference sequences
        // are counted; a document holding 10 sequences with 2 references gives 8.
        super(sequenceCount(document, guestimateNumberOfContigs) - referenceSequenceList.size());
        this.urn = document.getURN();
        this.hasReferenceList = !referenceSequenceList.isEmpty();
        try {
            //we use the name of the the reference sequence rather than the contig as the sequence name if there is only one reference
            this.name = referenceSequenceList.size() == 1 ? referenceSequenceList.get(0).getSequenceDocument(ProgressListener.EMPTY).getName() : document.getName();
        } catch (DocumentOperationException e) {
            // Falls back to the document name so the entry always has a name.
            this.name = document.getName();
        }
    }

    @Override
    URN getUrn() {
        return this.urn;
    }

    @Override
    String getName4() {
        return this.name;
    }

    @Override
    boolean isMerged() {
        return false;
    }

    @Override
    boolean hasReferences() {
        return hasReferenceList;
    }

}
