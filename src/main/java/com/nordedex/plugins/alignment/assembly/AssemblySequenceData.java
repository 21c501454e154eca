package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

/**
 * Contains data derived from a sequence to be aligned.
 *
 */
class AssemblySequenceData {

    private final CharSequence sequenceText;
    private final CharSequence alignedText;
    private final CharSequence trimmedText;
    private final SequenceAlignmentDocument.ReferencedSequence referencedSequence;
    private final SequenceDocument sequenceDocument;
    private final List<SequenceAnnotation> annotations;
    private final List<SequenceAnnotation> trimAnnotations;

    /**
     *
     * @param sequenceText the sequence text
     * @param alignedText the sequence text as aligned
     * @param trimmedText the sequence text with trims applied
     * @param referencedSequence the source that the sequence data came from; its nucleotide sequence document is
     *                           looked up and kept as well
     * @param annotations the annotations of the sequence
     * @param trimAnnotations the trim annotations of the sequence
     * @throws DocumentOperationException if the sequence document of the referenced sequence could not be retrieved
     */
    public AssemblySequenceData(CharSequence sequenceText, CharSequence alignedText, CharSequence trimmedText, SequenceAlignmentDocument.ReferencedSequence referencedSequence, List<SequenceAnnotation> annotations, List<SequenceAnnotation> trimAnnotations) throws DocumentOperationException {
        this.sequenceText = sequenceText;
        this.alignedText = alignedText;
        this.trimmedText = trimmedText;
        this.referencedSequence = referencedSequence;
        // Looked up eagerly, so construction fails with DocumentOperationException if the
        // nucleotide document can't be retrieved.
        this.sequenceDocument = SequenceAlignmentDocument.ReferencedSequence.getSequenceDocument(referencedSequence, SequenceDocument.Alphabet.NUCLEOTIDE);
        this.annotations = annotations;
        this.trimAnnotations = trimAnnotations;
    }

    public CharSequence getSequenceText() {
        return sequenceText;
    }

    public CharSequence getAlignedText() {
        return alignedText;
    }

    public CharSequence getTrimmedText() {
      return trimmedText;
    }

    public SequenceAlignmentDocument.ReferencedSequence getReferencedSequence() {
        return referencedSequence;
    }

    public AnnotatedPluginDocument getReferencedDocument() {
        // Null-safe, unlike getSequenceDocument's lookup.
        return referencedSequence == null ? null : referencedSequence.getReferencedDocument();
    }

    public SequenceDocument getSequenceDocument() {
        return sequenceDocument;
    }

    public List<SequenceAnnotation> getAnnotations() {
        return annotations;
    }

    public List<SequenceAnnotation> getTrimAnnotations() {
        return trimAnnotations;
    }
}
