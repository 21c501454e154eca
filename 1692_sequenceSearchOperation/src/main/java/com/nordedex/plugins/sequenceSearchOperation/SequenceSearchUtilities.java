/*
 * Static helpers used to prepare and label sequence search queries. They format a searched
 * interval as one-based text, cut the search region out of a sequence, name the extracted
 * document, and work out which SequenceSearchQueryType a selection or a single sequence calls for.
 * determineQueryType tests the selection against nucleotide, protein and then alignment
 * signatures, and returns null whenever the type is mixed, a contig, or not recognised.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.documents.DocumentTypeUtilities;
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

public class SequenceSearchUtilities {

    /**
     * Turns the zero-based min into a one-based start, while the exclusive max already equals the
     * one-based inclusive end. For example, min 0 and maxExclusive 10 on a protein query give "
     * residues 1 - 10"; query types not in proteinQueryTypes say "bases".
     */
    public static String describeInterval(Interval interval, DatabaseService.SequenceSearchQueryType queryType) {
        String typeString = proteinQueryTypes.contains(queryType) ? "residues" : "bases";
        return " " + typeString + " " + (interval.getMin() + 1) + " - " + interval.getMaxExclusive();
    }

    /**
     * Declared below its first use in source, but filled in when the class loads, before any
     * static method can run.
     */
    private static final List<DatabaseService.SequenceSearchQueryType> proteinQueryTypes = Arrays.asList(
            DatabaseService.SequenceSearchQueryType.PROTEIN,
            DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT
    );

    /**
     * Edits the caller's intervals array in place and returns null when no interval starts inside
     * the sequence.
     */
    public static SequenceDocument extractSearchRegion(SequenceDocument selection, Interval... intervals) {
        boolean anyValidInterval = false;
        for (int i = 0; i < intervals.length; i++) {
            Interval interval = intervals[i];
            // An interval counts as valid when its start lies before the sequence end; one valid
            // interval is enough to go on.
            if (interval.getMin() < selection.getSequenceLength()) {
                anyValidInterval = true;
            }
            // An interval running past the end is replaced by one ending at the sequence length,
            // so min 5 and maxExclusive 120 on a 100-long sequence become 5 to 100.
            if(interval.getMaxExclusive() > selection.getSequenceLength()) {
                intervals[i] = new Interval(interval.getMin(), selection.getSequenceLength());
            }
            if(interval.isDirectedLeft()) {
                intervals[i] = new Interval(interval.getMin(), interval.getMaxExclusive());
            }
        }

        if (!anyValidInterval) return null;

        return SequenceExtractionUtilities.extractIntervals(selection, intervals);
    }

    /**
     * Wraps the already extracted sequence in a new document named after the source, so a source
     * called "abc" gives "abc extraction".
     */
    public static AnnotatedPluginDocument createExtractionDocument(SequenceDocument source, SequenceDocument selection, Interval... intervals) {
        AnnotatedPluginDocument extractionDocument = DocumentUtilities.createAnnotatedPluginDocument(selection);
        extractionDocument.setName(source.getName() + " extraction");

        return extractionDocument;
    }

    /**
     * @param selection the documents to search with
     * @return The query type. Null if it can't be determined or more than one query type is detected.
     */
    public static DatabaseService.SequenceSearchQueryType determineQueryType(List<AnnotatedPluginDocument> selection) throws DocumentOperationException {
        // Protein membership is worked out first so the nucleotide branch can reject a selection
        // that matches both signatures. Every signature requires at least one document, so an
        // empty selection falls through to null.
        boolean containsProtein = DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE).matches(selection);
        if(DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE).matches(selection)) {
            if(containsProtein) {
                return null; // More than one query type
            }
            return DatabaseService.SequenceSearchQueryType.NUCLEOTIDE;
        } else if(containsProtein) {
            return DatabaseService.SequenceSearchQueryType.PROTEIN;
        } else if(new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE).matches(selection)) {
            Boolean isProtein = null;
            for (AnnotatedPluginDocument annotatedDocument : selection) {
                final SequenceAlignmentDocument document = (SequenceAlignmentDocument) annotatedDocument.getDocument();
                if(document.isContig()) {
                    return null;
                }
                final boolean sequenceIsProtein = document.getSequence(0) instanceof AminoAcidSequenceDocument;
                if(isProtein == null) {
                    isProtein = sequenceIsProtein;
                } else if(isProtein.booleanValue() != sequenceIsProtein) { // Mixed protein/nucleotide alignments
                    return null;
                }
            }
            // isProtein is never null here: the signature needs at least one document, so the loop
            // has set it.
            return isProtein ?
                    DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT :
                    DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT;
        } else {
            return null;
        }
    }

    /**
     * True only when every selected document is an alignment whose document type is CONTIG_TYPE;
     * an empty or mixed selection gives false.
     */
    public static boolean isContigSelection(List<AnnotatedPluginDocument> selection) throws DocumentOperationException {
        if(!new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE).matches(selection)) {
            return false;
        }
        for (AnnotatedPluginDocument annotatedDocument : selection) {
            if(DocumentTypeUtilities.getDocumentType(annotatedDocument) != DocumentType.CONTIG_TYPE) {
                return false;
            }
        }
        return true;
    }

    public static DatabaseService.SequenceSearchQueryType queryTypeFor(SequenceDocument doc, boolean alignment) {
        return queryTypeFor(doc instanceof AminoAcidSequenceDocument, alignment);
    }

    /**
     * The mapping is protein with alignment to PROTEIN_ALIGNMENT, protein alone to PROTEIN, and
     * otherwise NUCLEOTIDE_ALIGNMENT or NUCLEOTIDE.
     */
    public static DatabaseService.SequenceSearchQueryType queryTypeFor(boolean isProtein, boolean alignment) {
        if(isProtein) {
            return alignment ? DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT : DatabaseService.SequenceSearchQueryType.PROTEIN;
        }
        return alignment ? DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT : DatabaseService.SequenceSearchQueryType.NUCLEOTIDE;
    }
}
