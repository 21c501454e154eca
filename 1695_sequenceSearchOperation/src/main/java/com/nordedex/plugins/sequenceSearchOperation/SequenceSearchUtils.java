/*
 * Helpers for sequence searches. They work out which search query type fits a selection of
 * documents, cut a sequence down to the intervals the user chose, wrap the result as a new named
 * document, and describe a range for display. The list overload of getQueryType works on whole
 * selections; the other two overloads map a single sequence, or a protein/alignment flag pair,
 * straight to a query type. The methods share no state except the constant set of protein query
 * types.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.documents.DocumentTypes;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility methods for various amounts of sequence searching functionality.
 *
 */
public class SequenceSearchUtils {

    /**
     * Turns the interval's 0-based start into a 1-based one and shows its exclusive end as a
     * 1-based inclusive end. For example, min 0 and maxExclusive 10 on a nucleotide query give "
     * bases 1 - 10". The leading space lets callers append the text directly.
     */
    public static String getRangeDescription(Interval interval, DatabaseService.SequenceSearchQueryType queryType) {
        String type = PROTEIN_QUERY_TYPES.contains(queryType) ? "residues" : "bases";
        return " " + type + " " + (interval.getMin() + 1) + " - " + interval.getMaxExclusive();
    }

    /**
     * Query types whose ranges are counted in residues; every other type is counted in bases.
     */
    private static final List<DatabaseService.SequenceSearchQueryType> PROTEIN_QUERY_TYPES = Arrays.asList(DatabaseService.SequenceSearchQueryType.PROTEIN,
                                                                                                            DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT);

    /**
     * Replaces entries of the caller's intervals array in place, so the caller sees the adjusted
     * intervals after the call. Fails only when every interval starts at or beyond the sequence
     * length.
     */
    public static SequenceDocument extractInRange(final SequenceDocument sequenceDocument, Interval... intervals) throws DocumentOperationException {
        boolean intersected = false;
        for (int i = 0; i < intervals.length; i++) {
            Interval interval = intervals[i];

            if (interval.getMin() < sequenceDocument.getSequenceLength()) {
                intersected = true;
            }
            // Clamps an interval that runs past the end. For example, with length 100, the
            // interval 90–120 becomes 90–100.
            if (interval.getMaxExclusive() > sequenceDocument.getSequenceLength()) {
                intervals[i] = new Interval(interval.getMin(), sequenceDocument.getSequenceLength());
            }

            if(interval.isDirectedLeft()) {
                intervals[i] = new Interval(interval.getMin(), interval.getMaxExclusive());
            }
        }
        // The error message lists the intervals after the adjustments above.
        if (!intersected) {
            throw new DocumentOperationException("No part of the sequence \"" + sequenceDocument.getName() + "\" " +
                    "(with length = " + sequenceDocument.getSequenceLength() + " and circularity = " + sequenceDocument.isCircular() + ") is in range of intervals " +
                    Stream.of(intervals).map(Interval::toString).collect(Collectors.joining("; ")));
        }

        return SequenceExtractionUtilities.extractIntervals(sequenceDocument, intervals);
    }

    /**
     * The new document's name is the original's name plus " extraction", not the extracted
     * sequence's own name.
     */
    public static AnnotatedPluginDocument createExtractionDocument(SequenceDocument originalDocument, SequenceDocument extractedDocument) {
        AnnotatedPluginDocument createdDoc = DocumentUtilities.createAnnotatedPluginDocument(extractedDocument);
        createdDoc.setName(originalDocument.getName() + " extraction");
        return createdDoc;
    }

    /**
     * Returns null when no single query type fits the whole selection.
     */
    public static DatabaseService.SequenceSearchQueryType getQueryType(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        boolean proteins = DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE).matches(documents);
        boolean nucleotides = DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE).matches(documents);

        // If both the nucleotide and protein signatures match, the result is null rather than
        // either type.
        if (nucleotides) {
            return proteins ? null : DatabaseService.SequenceSearchQueryType.NUCLEOTIDE;
        } else if (proteins) {
            return DatabaseService.SequenceSearchQueryType.PROTEIN;
        }

        // Alignments are tried only after plain sequences. A selection that matches neither
        // returns null.
        DocumentSelectionSignature alignments = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE);
        if (alignments.matches(documents)) {
            Boolean isProtein = null;
            for (AnnotatedPluginDocument doc : documents) {
                SequenceAlignmentDocument alignment = ((SequenceAlignmentDocument) doc.getDocument());
                // Any contig in the selection makes the whole selection unsearchable.
                if (alignment.isContig()) {
                    return null;
                }
                // Only the first sequence of each alignment decides whether that alignment counts
                // as protein.
                boolean isSingleAlignmentProtein = alignment.getSequence(0) instanceof AminoAcidSequenceDocument;

                // The first alignment sets the expected kind. Any later alignment of the other
                // kind means a mixed selection, so the result is null.
                if (isProtein != null) {
                    if (isProtein != isSingleAlignmentProtein) {
                        return null;
                    }
                } else {
                    isProtein = isSingleAlignmentProtein;
                }
            }

            // isProtein is set by the first loop pass, so it is non-null here whenever the loop
            // ran.
            return isProtein ? DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT : DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT;
        }

        return null;
    }

    /**
     * True only when every document is an alignment and each one has the contig document type.
     */
    public static boolean isContigSelection(final List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        if (!(new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE)).matches(documents)) {
            return false;
        }
        for (AnnotatedPluginDocument document : documents) {
            if (DocumentTypes.getDocumentType(document) != DocumentType.CONTIG_TYPE) {
                return false;
            }
        }
        return true;
    }

    public static DatabaseService.SequenceSearchQueryType getQueryType(SequenceDocument document, boolean alignment) {
        // A sequence counts as protein only if it is an AminoAcidSequenceDocument; anything else
        // is treated as nucleotide.
        return getQueryType(document instanceof AminoAcidSequenceDocument, alignment);
    }

    /**
     * Maps the two flags onto the four query types. For example, protein and alignment give
     * PROTEIN_ALIGNMENT, and neither gives NUCLEOTIDE.
     */
    public static DatabaseService.SequenceSearchQueryType getQueryType(boolean isProtein, boolean isAlignment) {
        if (isProtein) {
            return isAlignment ? DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT : DatabaseService.SequenceSearchQueryType.PROTEIN;
        } else {
            return isAlignment ? DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT : DatabaseService.SequenceSearchQueryType.NUCLEOTIDE;
        }
    }
}
