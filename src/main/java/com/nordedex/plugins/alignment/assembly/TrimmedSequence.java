/*
 * Holds the outcome of trimming one input sequence: the left and right trim text, the untrimmed
 * text, the annotations to add and to remove, and a reference to the source document. The
 * constructor resolves that reference to the actual SequenceDocument once, so getOriginalSequence
 * needs no further document loading. A null reference leaves both original getters returning null.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

class TrimmedSequence {
    private final CharSequence leftTrim;
    private final CharSequence rightTrim;
    private final CharSequence untrimmed;
    /**
     * May be null, in which case getOriginalDocument and getOriginalSequence both return null.
     */
    private final SequenceAlignmentDocument.ReferencedSequence originalDocument;
    private final SequenceDocument originalSequence;
    private final List<SequenceAnnotation> newTrimAnnotations;
    private final List<SequenceAnnotation> removeAnnotations;

    public TrimmedSequence(CharSequence leftTrim, CharSequence rightTrim, CharSequence untrimmed,
                           SequenceAlignmentDocument.ReferencedSequence originalDocument,
                           List<SequenceAnnotation> newTrimAnnotations,
                           List<SequenceAnnotation> removeAnnotations) throws DocumentOperationException {
        this.leftTrim = leftTrim;
        this.rightTrim = rightTrim;
        this.untrimmed = untrimmed;
        this.originalDocument = originalDocument;
        if(originalDocument == null) {
            this.originalSequence = null; //no referenced document behind this sequence
        } else {
            PluginDocument pluginDocument = originalDocument.getReferencedDocument().getDocument();
            // Index -1 means the referenced document is itself a sequence; any other index is a
            // position in a sequence list's nucleotide sequences, so index 0 picks the first.
            if (originalDocument.getIndexInSequenceListDocument() == -1) {
                this.originalSequence = (SequenceDocument) pluginDocument;
            } else {
                SequenceListDocument sequenceListDocument = (SequenceListDocument) pluginDocument;
                this.originalSequence = (SequenceDocument)sequenceListDocument.getNucleotideSequences().get(originalDocument.getIndexInSequenceListDocument());
            }
        }
        // Both annotation lists are stored as passed, with no copy made here.
        this.newTrimAnnotations = newTrimAnnotations;
        this.removeAnnotations = removeAnnotations;
    }

    public CharSequence getLeftTrim() {
        return leftTrim;
    }

    public CharSequence getRightTrim() {
        return rightTrim;
    }

    public CharSequence getUntrimmed() {
        return untrimmed;
    }

    public SequenceAlignmentDocument.ReferencedSequence getReferencedSequence() {
        return originalDocument;
    }

    public AnnotatedPluginDocument getOriginalDocument() {
        // Guards the null reference so callers get null rather than an exception.
        return originalDocument == null ? null : originalDocument.getReferencedDocument();
    }

    public SequenceDocument getOriginalSequence() {
        return originalSequence;
    }


    public List<SequenceAnnotation> getNewTrimAnnotations() {
        return newTrimAnnotations;
    }

    public List<SequenceAnnotation> getRemoveAnnotations() {
        return removeAnnotations;
    }
}
