/*
 * Holds in final fields a sequence's ungapped and gapped text, the gapped reference it aligns to,
 * its ReferencedSequence, and annotation lists for the sequence and for the reference. The
 * constructor looks up the referenced sequence's nucleotide SequenceDocument once, so every getter
 * only returns a stored value. If that lookup throws DocumentOperationException, no object is
 * created.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument.ReferencedSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

class ReferencedSequenceData {
    private final CharSequence sequence;
    private final CharSequence gappedSequence;
    private final CharSequence gappedReference;
    private final ReferencedSequence referencedSequence;
    private final SequenceDocument sequenceDocument;
    private final List<SequenceAnnotation> annotations;
    private final List<SequenceAnnotation> referenceAnnotations;


    public ReferencedSequenceData(CharSequence sequence, CharSequence gappedSequence, CharSequence gappedReference,
                                  ReferencedSequence referencedSequence, List<SequenceAnnotation> annotations,
                                  List<SequenceAnnotation> referenceAnnotations) throws DocumentOperationException {
        this.sequence = sequence;
        this.gappedSequence = gappedSequence;
        this.gappedReference = gappedReference;
        this.referencedSequence = referencedSequence;
        // Resolved eagerly with the nucleotide alphabet, so any cost or failure of the lookup
        // falls on construction rather than on getSequenceDocument.
        this.sequenceDocument = ReferencedSequence.getSequenceDocument(referencedSequence, SequenceDocument.Alphabet.NUCLEOTIDE);
        this.annotations = annotations;
        this.referenceAnnotations = referenceAnnotations;

    }

    public CharSequence getSequence() {
        return sequence;
    }

    public CharSequence getGappedSequence() {
        return gappedSequence;
    }

    public CharSequence getGappedReference() {
        return gappedReference;
    }

    public ReferencedSequence getReferencedSequence() {
        return referencedSequence;
    }

    /**
     * Returns null when no ReferencedSequence was given instead of dereferencing it.
     */
    public AnnotatedPluginDocument getReferencedDocument() {
        return referencedSequence == null ? null : referencedSequence.getReferencedDocument();
    }

    public SequenceDocument getSequenceDocument() {
        return sequenceDocument;
    }

    /**
     * The lists are returned as given to the constructor, not copied, so changes made through them
     * are seen by every holder of this object.
     */
    public List<SequenceAnnotation> getAnnotations() {
        return annotations;
    }

    public List<SequenceAnnotation> getReferenceAnnotations() {
        return referenceAnnotations;
    }
}
