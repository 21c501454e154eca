package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.Interval2;

import java.util.Collections;
import java.util.Date;

import javax.annotation.Nullable;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

/**
 * Builds the sequence for a hit.
 *
 */
class HitSequenceBuilder {
    /**
     * Builds the hit's aligned sequence, either extracted from the database copy with BLAST's gaps
     * inserted, or BLAST's returned string as is.
     */
    private final DefaultSequenceDocument sequence;
    private final boolean reversed;

    DefaultSequenceDocument getSequence() {
        return sequence;
    }

    boolean isReversed() {
        return reversed;
    }

    HitSequenceBuilder(SequenceDocument hitDatabaseSequence, BlastProgram searchProgram, SequenceType targetSequenceType, String returnedQuerySequence, Interval2 queryRange, String hitName) throws HitRetrievalException {
        SequenceType returnedSequenceType = searchProgram.querySequenceType;
        // Extraction is possible only when the query and summary types match and a database
        // sequence is available.
        if(returnedSequenceType != searchProgram.summarySequenceType || hitDatabaseSequence == null) {
            // nothing to extract from, so the returned query sequence is used as is
            reversed = false;
            sequence = createSequence("Query", "", returnedQuerySequence, targetSequenceType);
            return;
        }
        assert searchProgram.equals(BlastProgram.BLASTN) || searchProgram.equals(BlastProgram.BLASTP) || searchProgram.equals(BlastProgram.TBLASTN); // for these programs both query and hit sequences must be same type


        // Throws when the range lies outside the database sequence; returns null when the range
        // length disagrees with the ungapped residue count.
        Boolean shouldBeReversed = checkHitRange(queryRange, hitDatabaseSequence.getSequenceLength(), returnedQuerySequence, hitName);
        if(shouldBeReversed == null) {
            // The range doesn't match the returned sequence, so the strand can't be determined. Assume forward and
            // use the returned sequence as is
            reversed = false;
            sequence = createSequence(hitDatabaseSequence.getName(), hitDatabaseSequence.getDescription(), returnedQuerySequence, targetSequenceType);
            return;
        }
        reversed = shouldBeReversed;

        if(reversed) {
            if(returnedSequenceType == SequenceType.AMINO_ACID) {
                throw new IllegalArgumentException("We don't expect query sequences in amino acid searches to be reversed");
            }
            // Swapped so that extraction runs from the lower to the higher coordinate before the
            // strand is handled.
            queryRange = swapRange(queryRange);
        }

        assert hitDatabaseSequence.getSequenceString().replaceAll("\\s+", "").equals(hitDatabaseSequence.getSequenceString());
        SequenceDocument hitAlignedSequence = SequenceExtractionUtilities.extract(hitDatabaseSequence, toExtractionOptions(queryRange));
        if(reversed) {
            // The returned string is reverse complemented so it lines up with the
            // forward-extracted database residues.
            returnedQuerySequence = SequenceUtilities.reverseComplement(returnedQuerySequence).toString();
        }

        // We may need to add gaps into the hit
        String extractedSequence = hitAlignedSequence.getSequenceString();

        extractedSequence = alignQueryToHit(extractedSequence, returnedQuerySequence, returnedSequenceType, hitName);

        DefaultSequenceDocument alignedDoc = SequenceUtilities.createSequenceCopyEditable(SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(hitAlignedSequence, extractedSequence));
        // The gapped string replaces the copy's residues and drops all annotations.
        alignedDoc.setSequenceAndAnnotations(extractedSequence, Collections.emptyList());

        sequence = alignedDoc;
    }

    private static DefaultSequenceDocument createSequence(String name, String description, String sequence, SequenceType sequenceType) {
        Date date = new Date();
        if(sequenceType == SequenceType.NUCLEOTIDE) {
            return new DefaultNucleotideSequence(name, description, sequence, date);
        } else if(sequenceType == SequenceType.AMINO_ACID) {
            return new DefaultAminoAcidSequence(name, description, sequence, date);
        }
        throw new UnsupportedOperationException("cannot create new sequence for "+sequenceType);
    }

    private Interval2 swapRange(Interval2 range) {
        return new Interval2(range.getEnd(),range.getStart());
    }

    @Nullable
    private static Boolean checkHitRange(Interval2 range, int hitLength, String hitSequenceString, String hitName) throws HitRetrievalException {
        int start = range.getStart();
        int end = range.getEnd();
        // Coordinates are 1-based and inclusive; both ends must lie within 1..hitLength.
        if (start < 1 || end < 1 || start > hitLength || end > hitLength) {
            throw new HitRetrievalException(hitName, "Unexpected Blast query range", false, true);
        }
        // For example, a range of 10..3 gives 8 residues and is treated as reversed because start
        // > end.
        int queryLength = Math.abs(end - start) + 1;
        int sequenceLength = hitSequenceString.replace("-", "").length();
        if(queryLength != sequenceLength) {
            // the range length doesn't match the number of residues returned
            return null;
        }

        return start > end;
    }

    /**
     * We may need to add gaps into the extracted sequence.
     *
     * @param hitAlignedSequence The hit sequence extracted from database with no gaps
     * @param hitQuerySequence The hit sequence returned from BLAST (may have less residues than hitAlignedSequence since it
     * may have gaps)
     * @param type the sequence type of both sequences
     * @param hitName the name of the hit, used in error reports
     * @return The extracted sequence with gaps added as necessary
     */
    private static String alignQueryToHit(String hitAlignedSequence, String hitQuerySequence, SequenceType type, String hitName) throws HitRetrievalException {
        int hitAlignedSequenceIndex = 0;
        StringBuilder everythingAligned = new StringBuilder();

        assert Nucleotides.getState('t').equals(Nucleotides.getState('U'));

        // Gaps are copied from the BLAST string; every other character consumes the next database
        // residue, so the output has BLAST's length with database residues in place.
        for(int i=0; i<hitQuerySequence.length(); i++) {
            char nextCharInBlastHit = hitQuerySequence.charAt(i);
            State hitSequenceState = type.getState(nextCharInBlastHit);

            if(hitSequenceState.isGap()) {
                everythingAligned.append(nextCharInBlastHit);
                continue;
            }
            // Throws StringIndexOutOfBoundsException if BLAST reports more residues than were
            // extracted.
            char nextCharInFetchedHit = hitAlignedSequence.charAt(hitAlignedSequenceIndex++);
            State fetchedDbState = type.getState(nextCharInFetchedHit);
            if (fetchedDbState == null) {
                throw new RuntimeException("Character " + (hitAlignedSequenceIndex - 1) + " from original query was not a valid character from a " + type.getName() + " sequence: " + nextCharInFetchedHit);
            }

            // Ambiguity codes that cover the database residue are accepted, and so is X reported
            // where the database holds a stop.
            if (!fetchedDbState.equals(hitSequenceState) && !SequenceUtilities.isStateAssignableFrom(hitSequenceState, fetchedDbState) && !(hitSequenceState == AminoAcids.X_STATE && fetchedDbState == AminoAcids.STOP_STATE)) {
                // the fetched residue doesn't match the one BLAST reported
                throw new HitRetrievalException(hitName, "Invalid blast query change", true, true);
            }
            everythingAligned.append(nextCharInFetchedHit);
        }
        assert hitAlignedSequenceIndex == hitAlignedSequence.length() : "Expected to have traversed all "+hitAlignedSequence.length()+" characters but only did "+hitAlignedSequenceIndex;
        return everythingAligned.toString();
    }

    private static SequenceExtractionUtilities.ExtractionOptions toExtractionOptions(Interval2 range) {
        return new SequenceExtractionUtilities.ExtractionOptions(range.getStart(), range.getEnd());
    }
}
