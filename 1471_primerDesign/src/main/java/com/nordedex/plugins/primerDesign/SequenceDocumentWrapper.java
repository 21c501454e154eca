/*
 * Wraps an annotated document whose content is checked once, at construction, to be a nucleotide
 * sequence. It then exposes that sequence's name, residues, length and annotations by delegating
 * to the cast document. Holding both the annotated document and its sequence lets callers reach
 * either one without casting again.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

final class SequenceDocumentWrapper {
    private AnnotatedPluginDocument annotatedDocument;
    private NucleotideSequenceDocument sequenceDocument;

    public SequenceDocumentWrapper(AnnotatedPluginDocument annotatedDocument) throws DocumentOperationException {
        // Failing here with a DocumentOperationException means every getter can rely on the cast
        // below.
        if(!(annotatedDocument.getDocument() instanceof NucleotideSequenceDocument)) {
            throw new DocumentOperationException("Must be a NucleotideSequence");    
        }
        
        this.annotatedDocument = annotatedDocument;
        this.sequenceDocument = (NucleotideSequenceDocument)annotatedDocument.getDocument();
    }

    public AnnotatedPluginDocument getAnnotatedDocument() {
        return annotatedDocument;
    }

    public String getSequenceString() {
        return sequenceDocument.getSequenceString();
    }

    public int getSequenceLength() {
        return sequenceDocument.getSequenceLength();
    }

    public CharSequence getCharSequence() {
        return sequenceDocument.getCharSequence();
    }

    public String getName() {
        return sequenceDocument.getName();
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        return sequenceDocument.getSequenceAnnotations();
    }

    public NucleotideSequenceDocument getSequenceDocument() {
        return sequenceDocument;
    }
}
