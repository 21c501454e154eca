/*
 * Static helpers for preparing sequence-search queries. They describe and extract ranges of a
 * query sequence and name extracted documents. They also classify a selection or a single sequence
 * into one of the four search query types, returning null when a selection cannot be searched as
 * one type. No state is kept apart from a fixed list of protein query types.
 */
package com.nordedex.plugins.sequenceSearchOperation;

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

public class SearchQueryUtils {
    /**
     * Turns a zero-based half-open interval into one-based inclusive text with a leading space:
     * min 0 and maxExclusive 10 give " bases 1 - 10", or " residues 1 - 10" for protein and
     * protein alignment queries.
     */
    public static String describeRange(Interval interval, DatabaseService.SequenceSearchQueryType type) {
        return " " + (proteinQueryTypes.contains(type) ? "residues" : "bases") + " " + (interval.getMin() + 1) + " - " + (interval.getMaxExclusive());
    }

    /**
     * The query types whose ranges are counted in residues; all other types use bases.
     */
    private static final List<DatabaseService.SequenceSearchQueryType> proteinQueryTypes =
            Arrays.asList(DatabaseService.SequenceSearchQueryType.PROTEIN, DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT);




    /**
     * Ranges are clipped and rewritten in place, so a caller passing its own array sees the
     * changed intervals. It throws unless at least one range starts before the sequence end; for a
     * sequence of length 100, [90,120) is clipped to [90,100) and counts as in range.
     */
    public static SequenceDocument extractSequenceRange(SequenceDocument originalDocument, Interval... ranges)
            throws DocumentOperationException {

        boolean ok = false;
        for(int i = 0; i < ranges.length; i++) {
            Interval range = ranges[i];
            if(range.getMin() < originalDocument.getSequenceLength()) ok = true;
            if (range.getMaxExclusive() > originalDocument.getSequenceLength()) {
                ranges[i] = new Interval(range.getMin(), originalDocument.getSequenceLength());
            }
            // The range as given is tested, but the entry is rebuilt from its current min and max,
            // so a range clipped above keeps its clipped end.
            if (range.isDirectedLeft()) {
                ranges[i] = new Interval(ranges[i].getMin(), ranges[i].getMaxExclusive());
            }
        }
        if(!ok) {
            int length = originalDocument.getSequenceLength();
            // The error message lists every range, joined by "; ".
            String intervalDescription = Stream.of(ranges).map(Interval::toString).collect(Collectors.joining("; "));
            throw new DocumentOperationException(
                    "No part of the sequence \"" + originalDocument.getName() + "\" (with length = " + length + " and circularity = "
                            + originalDocument.isCircular() + ") is in range of intervals " + intervalDescription
            );
        }
        return SequenceExtractionUtilities.extractIntervals(originalDocument, ranges);
    }

    /**
     * Wraps the extracted sequence and names it after the query, e.g. "gene1" gives "gene1
     * extraction".
     */
    public static AnnotatedPluginDocument createExtractionDocument(SequenceDocument query, SequenceDocument sub) {
        AnnotatedPluginDocument getSequence = DocumentUtilities.createAnnotatedPluginDocument(sub);
        getSequence.setName(query.getName()+" extraction");
        return getSequence;
    }

    /**
     * Plain sequences are tried first. All-nucleotide gives NUCLEOTIDE and all-protein gives
     * PROTEIN, but a selection matching both signatures gives null. Otherwise alignments are
     * classed by the type of their sequences.
     */
    public static DatabaseService.SequenceSearchQueryType queryTypeForDocuments(List<AnnotatedPluginDocument> selected) throws DocumentOperationException {
        boolean isAA = DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE).matches(selected);
        boolean isNucleotides = DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE).matches(selected);

        if(isNucleotides) {
            if(isAA) return null;
            return DatabaseService.SequenceSearchQueryType.NUCLEOTIDE;
        } else if(isAA) {
            return DatabaseService.SequenceSearchQueryType.PROTEIN;
        }

        DocumentSelectionSignature alignmentSig = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE);
        if(alignmentSig.matches(selected)) {
            Boolean containsAA = null;
            for(AnnotatedPluginDocument annotatedDocument : selected) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)annotatedDocument.getDocument();
                // A contig anywhere in the selection makes it unsearchable as a profile.
                if(alignment.isContig()) {
                    return null;
                }
                // Each alignment is classed by its sequence 0 only; containsAA keeps the type seen
                // so far.
                boolean isProtein = alignment.getSequence(0) instanceof AminoAcidSequenceDocument;
                //currently can't mix nucleotide and amino acid profiles
                if(containsAA != null && containsAA != isProtein) return null;
                containsAA = isProtein;
            }
            return containsAA ? DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT : DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT;
        }
        // Selections that are neither plain sequences nor alignments get null.
        return null;
    }

    /**
     * True only when the selection matches the alignment signature and every document's c.a value
     * is CONTIG_TYPE; the first other value gives false.
     */
    public static boolean isContigSelection(List<AnnotatedPluginDocument> selection) throws DocumentOperationException {
        DocumentSelectionSignature alignmentSig = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE);

        if(!alignmentSig.matches(selection)) return false;
        for (AnnotatedPluginDocument apd : selection) {
            if(com.nordedex.geneious.common.documents.c.a(apd) != DocumentType.CONTIG_TYPE) {
                return false;
            }
        }
        return true;
    }

    public static DatabaseService.SequenceSearchQueryType queryTypeForSequence(SequenceDocument sequence, boolean alignment) {
        return queryTypeFor(sequence instanceof AminoAcidSequenceDocument, alignment);
    }

    /**
     * Maps the two flags onto the four query types, e.g. protein with alignment gives
     * PROTEIN_ALIGNMENT, and nucleotide without alignment gives NUCLEOTIDE.
     */
    public static DatabaseService.SequenceSearchQueryType queryTypeFor(boolean isProtein, boolean alignment) {
        if(isProtein) {
            return alignment ? DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT : DatabaseService.SequenceSearchQueryType.PROTEIN;
        }
        return alignment ? DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT : DatabaseService.SequenceSearchQueryType.NUCLEOTIDE;
    }

}
