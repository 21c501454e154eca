/*
 * Lays sequence documents end to end as ConcatenatedSequence parts. Annotated documents are
 * unwrapped, then expandWithOverhangs optionally rotates the list so that one chosen sequence is
 * split at its origin and starts the result, with any residues before its origin moved to the end.
 * Every document is converted to DNA residues if it is not already DNA.
 * createConcatenatedSequences then wraps each document with its running offset and a Position,
 * which SequencePart uses for nucleotide documents.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Responsible for concatenating sequence documents to create a {@link ConcatenatedSequence} wrapper over the sequence
 * document.
 */
class ConcatenatedSequenceBuilder {

    static ConcatenatedSequence[] concatenateAnnotated(AnnotatedPluginDocument[] annotatedDocs, int overhangLength, boolean ligate)
            throws DocumentOperationException {
        return concatenate(getSequenceDocuments(annotatedDocs), overhangLength, ligate);
    }

    static ConcatenatedSequence[] concatenate(SequenceDocument[] docs, int overhangLength, boolean ligate) {
        return createConcatenatedSequences(expandWithOverhangs(overhangLength, docs), ligate);
    }

    private static SequenceDocument[] getSequenceDocuments(AnnotatedPluginDocument[] annotatedDocs)
            throws DocumentOperationException {
        SequenceDocument[] docs = new SequenceDocument[annotatedDocs.length];
        for (int i = 0; i < annotatedDocs.length; i++) {
            // The cast throws ClassCastException for any document that is not a SequenceDocument.
            docs[i] = (SequenceDocument)annotatedDocs[i].getDocument();
        }
        return docs;
    }

    private static ConcatenatedSequence[] createConcatenatedSequences(SequenceDocument[] docs, boolean ligate) {
        ConcatenatedSequence[] parts = new ConcatenatedSequence[docs.length];
        int offset = 0;
        for (int i = 0; i < docs.length; i++) {
            // Offsets accumulate from the wrapped document's length, so for three parts of lengths
            // 10, 5 and 8 the offsets are 0, 10 and 15.
            parts[i] = createConcatenatedSequence(offset, docs[i], getPosition(i, docs, ligate));
            offset += parts[i].getSequenceDocument().getSequenceLength();
        }
        return parts;
    }

    /**
     * Captures the position of a {@link SequencePart} within the concatenated sequence.
     */
    enum Position {
        FIRST,
        NEITHER,
        LAST
    }

    private static Position getPosition(int i, SequenceDocument[] docs, boolean ligate) {
        // When ligating, no part is treated as an end of the result, so every part gets NEITHER;
        // otherwise a single document gets FIRST.
        if (ligate) {
            return Position.NEITHER;
        }
        if (i == 0) {
            return Position.FIRST;
        }
        if (i == docs.length - 1) {
            return Position.LAST;
        }
        return Position.NEITHER;
    }

    private static ConcatenatedSequence createConcatenatedSequence(int offset, SequenceDocument sequenceDocument, Position position) {
        if(sequenceDocument instanceof NucleotideSequenceDocument) {
            return new SequencePart(offset, sequenceDocument, position).toConcatenatedSequence();
            
        } else {
            // Non-nucleotide documents get zero for both numeric arguments and no forward
            // overhangs.
            return new ConcatenatedSequence(offset, sequenceDocument, 0, 0, Collections.<SequenceAnnotation>emptyList());
        }
    }

    /**
     * @param forwardOverhangPart if true, the intervals that end before the origin are returned; otherwise those that
     *  start at or after the origin.
     * @return the intervals of the extracted region annotations on the requested side of the origin.
     */
    private static List<SequenceAnnotationInterval> getExtractedIntervals(SequenceDocument docToSearch, boolean forwardOverhangPart){
        List<SequenceAnnotationInterval> annotationIntervals = new ArrayList<SequenceAnnotationInterval>();
        int origin = SequenceConcatenationUtilities.getOrigin(docToSearch);
        // Only the first interval of each extracted region annotation is tested and returned.
        for(SequenceAnnotation annotation : (List<SequenceAnnotation>)SequenceUtilities.getAnnotationsOfType(docToSearch, "extracted region")) {
            SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
            // An interval ending exactly at the origin index fails the forward test and passes the
            // other, so each first interval lands on one side only.
            boolean isOnRequestedSide = ((forwardOverhangPart ? interval.getMaximumIndex() < origin : interval.getMinimumIndex() >= origin));
            if (isOnRequestedSide) {
                annotationIntervals.add(interval);
            }
        }
        return annotationIntervals;
    }

    private static SequenceDocument[] expandWithOverhangs(int overhangLength, SequenceDocument[] originals) {
        // -1 means no rotation: the documents keep their order and are only converted to DNA.
        if (overhangLength == -1) {
            SequenceDocument[] retValue = new SequenceDocument[originals.length];
            for (int i = 0; i < originals.length; i++) {
                retValue[i] = asDnaDocument(originals[i]);
            }
            return retValue;
        } else {
            // Here the value is an index into originals, not a length; it must be within 0 to
            // originals.length - 1.
            SequenceDocument sequence = originals[overhangLength]; //overhang Length refers to the position in the list

            boolean hasOverhang = SequenceConcatenationUtilities.getOrigin(sequence) != 1; //if the origin starts from 1, shouldn't need provide an overhang
            // One extra slot is reserved for the residues before the origin, so the rotated
            // sequence appears as two parts.
            SequenceDocument[] seqs = new SequenceDocument[originals.length + (hasOverhang ? 1 : 0)];
            //First part is the overhang

            seqs[0] = extractOverhang(sequence, false);
            if(hasOverhang) {
                // put the backwards overhang at the end of the sequence
                seqs[seqs.length - 1] = extractOverhang(sequence, true);
            }
            for (int i = 0; i < overhangLength; i++) {
                // Documents before the chosen one move to the tail: with 4 originals and index 1,
                // originals[0] goes to slot 3, and with an overhang slot 4 holds the pre-origin
                // piece.
                seqs[originals.length - overhangLength + i] = asDnaDocument(originals[i]);
            }
            for (int i = overhangLength + 1; i < originals.length; i++) {
                // Documents after the chosen one shift forward to follow slot 0: with index 1,
                // originals[2] and originals[3] go to slots 1 and 2.
                seqs[i - overhangLength] = asDnaDocument(originals[i]);
            }
            return seqs;
        }
    }

    private static SequenceDocument extractOverhang(SequenceDocument baseSequence, boolean forwardOverhangPart) {
        List<SequenceAnnotationInterval> originInterval = getExtractedIntervals(baseSequence, forwardOverhangPart);
        // The chosen intervals are extracted from the base sequence into one new document, which
        // is then converted to DNA if needed.
        return asDnaDocument(SequenceExtractionUtilities.extractIntervals(baseSequence, originInterval.toArray(new SequenceAnnotationInterval[originInterval.size()])));
    }

    private static SequenceDocument asDnaDocument(SequenceDocument seq) {
        SequenceCharSequence sequence = seq.getCharSequence();
        // A sequence that already equals its DNA form is returned unchanged.
        if(!sequence.equals(SequenceUtilities.asDna(sequence))) {
            return convertToDna(seq);
        }
        return seq;
    }

    private static DefaultSequenceDocument convertToDna(SequenceDocument seq) {
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(0, seq.getCharSequence().length());
        // The extraction produces a new document, so the input document is not altered when its
        // residues are replaced below.
        DefaultSequenceDocument extracted = SequenceExtractionUtilities.extractIntervals(seq, new SequenceAnnotationInterval[]{interval});
        // The residues become the DNA form and the annotations are taken from the source document,
        // replacing those from the extraction.
        extracted.setSequenceAndAnnotations(SequenceUtilities.asDna(seq.getCharSequence()), seq.getSequenceAnnotations());
        return extracted;
    }
}
