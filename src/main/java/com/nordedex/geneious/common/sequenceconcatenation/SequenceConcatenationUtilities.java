/*
 * Public entry points for concatenating sequences or alignments, plus the rules for finding an
 * origin marker in a sequence. Sequence concatenation unwraps annotated documents and resolves the
 * origin document's name. It then picks a factory: the nucleotide-graph factory if any input is a
 * graph sequence, otherwise the plain sequence factory when the first input is nucleotide or amino
 * acid; other types are rejected. An origin is an "origin" annotation with exactly one zero-length
 * interval at position p. It is accepted only when "extracted region" annotations end at p-1 and
 * start at p.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Arrays;
import java.util.List;

public class SequenceConcatenationUtilities {


    /**
     * Creates a sequence document with the sequence, annotations and alignment string from {@code sequenceDocuments}
     * concatenated in the specified order.
     * <p/>
     * For nucleotides, this can also create circular documents.
     *
     * @param sequenceDocuments   The sequences to use for the concatenation
     * @param isCircular          set to true if you want a circular sequence
     * @param indexOfOriginDocument The index in {@code sequenceDocuments} of the document containing the origin. Ignored if {@code isCircular} is false
     * @return A new sequence document with the sequence and annotations of the {@code sequenceDocuments} concatenated
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *
     */
    public static SequenceDocument concatenateSequences(AnnotatedPluginDocument[] sequenceDocuments, boolean isCircular, int indexOfOriginDocument) throws DocumentOperationException {

        // Each wrapped document is cast to SequenceDocument, so a non-sequence document throws
        // ClassCastException.
        return concatenateSequences(toSequenceDocuments(sequenceDocuments), isCircular, indexOfOriginDocument);
    }

    public static EditableSequenceDocument concatenateSequences(final SequenceDocument[] sequenceDocuments,  boolean isCircular, int indexOfOriginDocument) throws DocumentOperationException
    {
        // -1 yields no name. Any other index is looked up even when isCircular is false, and an
        // out-of-range index throws IndexOutOfBoundsException.
        String nameOfDocumentContainingOrigin = indexOfOriginDocument == -1 ? null : Arrays.asList(sequenceDocuments).get(indexOfOriginDocument).getName();
        return concatenateDocuments(sequenceDocuments, isCircular, nameOfDocumentContainingOrigin, indexOfOriginDocument);
    }

    /**
     * @param alignments The alignments to concatenate.  May not be null or contain null.
     * @return An alignment of the concatenated alignments
     */
    public static SequenceAlignmentDocument concatenateAlignments(AnnotatedPluginDocument[] alignments) throws DocumentOperationException {
        // Alignments are delegated to AlignmentConcatenator.
        return AlignmentConcatenator.concatenateAlignments(alignments);
    }

    private static EditableSequenceDocument concatenateDocuments(SequenceDocument[] sequenceDocuments, boolean isCircular, String nameOfDocumentContainingOrigin, int indexOfOriginDocument)
            throws DocumentOperationException
    {

        // The graph check scans the whole array first, so one graph document anywhere sends every
        // input to the graph factory. The fallback branch looks only at the first document's type.
        if (containsNucleotideGraph(sequenceDocuments)) {
            return ConcatenatedDocumentFactory.nucleotideGraphFactory().concatenate(sequenceDocuments, isCircular, nameOfDocumentContainingOrigin, indexOfOriginDocument);
        }
        else if (sequenceDocuments[0] instanceof NucleotideSequenceDocument || sequenceDocuments[0] instanceof AminoAcidSequenceDocument) {
            return ConcatenatedDocumentFactory.sequenceFactory().concatenate(sequenceDocuments, isCircular, nameOfDocumentContainingOrigin, indexOfOriginDocument);
        }
        else {
            throw new DocumentOperationException("Unknown sequence type: " + sequenceDocuments[0].getClass());
        }
    }

    /**
     * The result array matches the input order and length.
     */
    private static SequenceDocument[] toSequenceDocuments(AnnotatedPluginDocument[] sequenceDocuments) throws DocumentOperationException {
        SequenceDocument[] s = new SequenceDocument[sequenceDocuments.length];
        for (int i = 0; i < sequenceDocuments.length; i++) {
            s[i] = (SequenceDocument)sequenceDocuments[i].getDocument();
        }
        return s;
    }

    private static boolean containsNucleotideGraph(SequenceDocument[] sequenceDocuments) throws DocumentOperationException {
        for (SequenceDocument d : sequenceDocuments) {
            if(d instanceof NucleotideGraphSequenceDocument) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the start of the origin annotation's single interval. For example, an origin at 101
     * gives 101. When no candidate qualifies it returns 1, the same value an origin at position 1
     * would give.
     */
    public static int getOrigin(SequenceDocument s) {
        SequenceAnnotation origin = getOriginAnnotation(s);
        return origin == null ? 1 : origin.getIntervals().get(0).getFrom();
    }

    private static SequenceAnnotation getOriginAnnotation(SequenceDocument sequence) {
        // The first qualifying candidate wins, and later "origin" annotations are ignored.
        for (SequenceAnnotation originAnnotationCandidate : SequenceUtilities.getAnnotationsOfType(sequence, "origin")) {
            if (isOriginAnnotation(sequence, originAnnotationCandidate)) {
                return originAnnotationCandidate;
            }
        }
        return null;
    }

    private static boolean isOriginAnnotation(SequenceDocument sequence, SequenceAnnotation originAnnotationCandidate) {
        List<SequenceAnnotationInterval> originIntervalCandidates = originAnnotationCandidate.getIntervals();
        // Annotations with more than one interval, or with none, are rejected.
        return originIntervalCandidates.size() == 1 && isOriginInterval(sequence, originIntervalCandidates.get(0));
    }

    private static boolean isOriginInterval(SequenceDocument sequence, SequenceAnnotationInterval originAnnotationInterval) {
        // The marker must have zero length; a one-residue interval at the same spot is not
        // accepted.
        return originAnnotationInterval.getLength() == 0 && hasOriginAt(sequence, originAnnotationInterval.getFrom());
    }

    /**
     * For possibleOrigin 101, one extracted region's first interval must end at 100 and one must
     * start at 101. The two can be the same annotation or different ones, in any order, because
     * the flags are OR-accumulated.
     */
    private static boolean hasOriginAt(SequenceDocument sequence, int possibleOrigin) {
        boolean hasLeftExtractedRegion = false;
        boolean hasRightExtractedRegion = false;

        for (SequenceAnnotation extractedRegion : SequenceUtilities.getAnnotationsOfType(sequence, "extracted region")) {
            // Only the first interval of each extracted region is examined. An extracted region
            // with no intervals would make get(0) throw.
            SequenceAnnotationInterval firstInterval = extractedRegion.getIntervals().get(0);
            hasLeftExtractedRegion |= firstInterval.getMaximumIndex() == possibleOrigin - 1;
            hasRightExtractedRegion |= firstInterval.getMinimumIndex() == possibleOrigin;
        }

        return hasLeftExtractedRegion && hasRightExtractedRegion;
    }
}
