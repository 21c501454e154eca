/*
 * Static helpers for sequence searching: they describe a range in human terms, clip intervals to a
 * sequence before extracting them, wrap an extract as a named document, and choose a
 * SequenceSearchQueryType for a selection or for a single sequence. queryTypeForDocuments returns
 * null for any selection that does not map to exactly one type, and callers must handle that null.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.documents.c;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService.SequenceSearchQueryType;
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

import static com.nordedex.geneious.publicapi.databaseservice.DatabaseService.SequenceSearchQueryType.NUCLEOTIDE;
import static com.nordedex.geneious.publicapi.databaseservice.DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT;
import static com.nordedex.geneious.publicapi.databaseservice.DatabaseService.SequenceSearchQueryType.PROTEIN;
import static com.nordedex.geneious.publicapi.databaseservice.DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT;
import static com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature.forNucleotideSequences;
import static com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature.forProteinSequences;

public class SequenceSearchUtilities {
    /**
     * Turns a zero-based half-open interval into one-based inclusive text, e.g. min 0 and
     * maxExclusive 10 give " bases 1 - 10"; protein query types say "residues" instead.
     */
    public static String describeRange(Interval interval, DatabaseService.SequenceSearchQueryType queryType) {
        String units = proteinQueryTypes.contains(queryType) ? "residues" : "bases";
        return " " + units + " " + (interval.getMin() + 1) + " - " + (interval.getMaxExclusive());

    }

    private static final List<DatabaseService.SequenceSearchQueryType> proteinQueryTypes = Arrays.asList(PROTEIN, DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT);

    /**
     * Changes the caller's interval array in place, and returns null when no interval starts
     * inside the sequence.
     */
    public static SequenceDocument extractSequenceIntervals(SequenceDocument original, Interval... intervals) {
        boolean validInterval = false;
        for(int i = 0; i < intervals.length; i++) {
            Interval a = intervals[i];
            // One interval starting inside the sequence is enough. For example, with length 100,
            // [90,120) makes the call valid and is clipped to [90,100).
            if(a.getMin() < original.getSequenceLength()) {
                validInterval = true;
            }
            if(a.getMaxExclusive() > original.getSequenceLength()) {
                intervals[i] = new Interval(a.getMin(), original.getSequenceLength());
            }
            // The replacement is built from intervals[i], not a, so an end already clipped in the
            // step above is kept.
            if(a.isDirectedLeft()) {
                intervals[i] = new Interval(intervals[i].getMin(), intervals[i].getMaxExclusive());
            }
        }
        if(!validInterval) {
            return null;
        }
        return SequenceExtractionUtilities.extractIntervals(original, intervals);
    }

    public static AnnotatedPluginDocument createExtractionDocument(SequenceDocument original, SequenceDocument extract, Interval... intervals) {
        // The intervals argument is not read; only the extract is wrapped, and it is named after
        // the original plus " extraction".
        AnnotatedPluginDocument extractionDocument = DocumentUtilities.createAnnotatedPluginDocument(extract);
        extractionDocument.setName(original.getName() + " extraction");
        return extractionDocument;
    }


    public static SequenceSearchQueryType queryTypeForDocuments(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // Computed first because the nucleotide branch needs it: a selection that matches both
        // signatures yields null rather than a type.
        boolean allProtein = forProteinSequences(1, Integer.MAX_VALUE).matches(documents);
        if(forNucleotideSequences(1, Integer.MAX_VALUE).matches(documents)) {
            return allProtein ? null : SequenceSearchQueryType.NUCLEOTIDE;
        }
        else if(allProtein) {
            return SequenceSearchQueryType.PROTEIN;
        }
        else if(new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE).matches(documents)) {
            Boolean protein = null;
            for(AnnotatedPluginDocument document : documents) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document.getDocument();
                if(alignment.isContig()) {
                    return null;
                }
                boolean isProteinAlignment = alignment.getSequence(0) instanceof AminoAcidSequenceDocument;
                if(protein != null) {
                    if(protein != isProteinAlignment) {
                        return null;
                    }
                }
                else {
                    protein = isProteinAlignment;
                }
            }
            return protein ? SequenceSearchQueryType.PROTEIN_ALIGNMENT : SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT;

        }
        // A selection that matches none of the signatures has no query type.
        return null;
    }

    public static boolean allContigs(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // An empty selection, or one that is not all alignments, returns false before any document
        // type is checked.
        if(!new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE).matches(documents)) {
            return false;
        }
        for(AnnotatedPluginDocument document : documents) {
            // A single document whose c.a value is not CONTIG_TYPE makes the whole result false.
            if(c.a(document) != DocumentType.CONTIG_TYPE) {
                return false;
            }
        }
        return true;
    }

    public static SequenceSearchQueryType queryTypeFor(SequenceDocument document, boolean forAlignment) {
        // Only amino-acid documents count as protein; every other sequence document is treated as
        // nucleotide.
        return queryTypeFor(document instanceof AminoAcidSequenceDocument, forAlignment);
    }
    
    public static SequenceSearchQueryType queryTypeFor(boolean isProtein, boolean forAlignment) {
        // Maps the two flags onto the four query types, e.g. (true, true) gives PROTEIN_ALIGNMENT
        // and (false, false) gives NUCLEOTIDE.
        if(isProtein) {
            return forAlignment ? PROTEIN_ALIGNMENT : PROTEIN;
        }
        else {
            return forAlignment ? NUCLEOTIDE_ALIGNMENT : NUCLEOTIDE;
        }
    }

}
