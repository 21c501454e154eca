/*
 * Assembles reads against a reference by scoring each read with word-match alignment against the
 * reference, then merging every read's alignment into one gapped contig. Accepted reads record
 * their start offset and the reference gaps they need. Gaps requested at the same reference index
 * are pooled, keeping the largest size. The reference is widened by all pooled gaps, then reads
 * are sorted by position and each gets the pooled gaps it does not already contain, so all rows
 * share one column layout. Every row is then padded with leading and trailing gaps to a common
 * span, with the reference as row 0.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.blast.BlastDatabase;
import com.nordedex.blast.BlastDatabase.BlastOptions;
import com.nordedex.blast.BlastDatabase.BlastResult;
import com.nordedex.blast.BlastQuery;
import com.nordedex.blast.WordMapper;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.IntArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Aligns a collection of raw reads that are expected to map to a reference sequence.
 */
public class ReferenceSequenceAssembly {

    /**
     * Holds the assembled contig, with the reference at row 0, and the reads that produced no
     * positive-scoring hit.
     */
    public static class Result {
        SequenceAlignmentDocument contig;
        List<SequenceDocument> unusedReads;
    }


    /**
     * Settings for one assembly run; defaults are word length 11, two gaps per read, gap size 1,
     * 30 mismatches and the two-word requirement on. Field initializers run before the constructor
     * body, so maxMismatches and the boolean option are added after maxGapSize.
     */
    public static class AssemblyOptions extends Options {
        private IntegerOption wordLength = addIntegerOption("wordLength", "Word Length", 11);
        private IntegerOption maxGapsPerRead = addIntegerOption("maxGapsPerRead", "Maximum Gaps Per Read", 2);
        private IntegerOption maxMismatches;
        private IntegerOption maxGapSize = addIntegerOption("maxGapSize", "Maximum Gap Size", 1);
        private BooleanOption mustFindTwoNonOverlappingWordMatches;

        public AssemblyOptions() {
            maxMismatches = addIntegerOption("maxMismatches", "Maximum Mismatches", 30);
            mustFindTwoNonOverlappingWordMatches = addBooleanOption("mustFindTwoNonOverlappingWordMatches", "mustFindTwoNonOverlappingWordMatches", true);
        }

        public void setWordLength(int wordLength) {
            this.wordLength.setValue(wordLength);
        }

        public int getWordLength() {
            return wordLength.getValue();
        }

        public void setMaxGapsPerRead(int maxGapsPerRead) {
            this.maxGapsPerRead.setValue(maxGapsPerRead);
        }

        public int getMaxGapsPerRead() {
            return maxGapsPerRead.getValue();
        }

        public void setMaxMismatches(int maxIncorrectBasesPerRead) {
            this.maxMismatches.setValue(maxIncorrectBasesPerRead);
        }

        public int getMaxMismatches() {
            return this.maxMismatches.getValue();
        }

        public void setMustFindTwoNonOverlappingWordMatches(boolean mustFindTwoNonOverlappingWordMatches) {
            this.mustFindTwoNonOverlappingWordMatches.setValue(mustFindTwoNonOverlappingWordMatches);
        }

        public boolean isMustFindTwoNonOverlappingWordMatches() {
            return this.mustFindTwoNonOverlappingWordMatches.getValue();
        }

        public void setMaxGapSize(int maxGapSize) {
            this.maxGapSize.setValue(maxGapSize);
        }

        public int getMaxGapSize() {
            return maxGapSize.getValue();
        }
    }

    /**
     * An accepted read with its gapped row and its start column; position starts in ungapped
     * reference coordinates, is negative when the read begins before the reference, and is shifted
     * into gapped coordinates during the merge.
     */
    private static class SequenceAndPosition implements Comparable<SequenceAndPosition>{
        SequenceDocument sequence;
        CharSequence gappedSequence;
        int position;
        int id; //order in which we found the sequences

        /**
         * Orders by start position, then by gapped length, so the merge loop can walk the pooled
         * gaps forward only.
         */
        @Override
        public int compareTo(SequenceAndPosition o) {
            int diff = position - o.position;
            if(diff!=0) {
                return diff;
            }
            return gappedSequence.length() - o.gappedSequence.length();
        }
    }

    /**
     * One pooled gap in the reference, keyed by its index in ungapped reference coordinates;
     * gapSize is the largest size any read asked for, and the two parallel arrays record each
     * requesting read's id and its own size.
     */
    private static class GapToInsertInReferenceSequence{
        int index;
        int gapSize;
        IntArray sequencesRequestingTheGapInsertion = new IntArray(1);  //order is the same as sequencesRequestingTheGapInsertionGapSizes
        IntArray sequencesRequestingTheGapInsertionGapSizes = new IntArray(1);  //order is the same as sequencesRequestingTheGapInsertion

        private GapToInsertInReferenceSequence(int index) {
            this.index = index;
        }

        /**
         * Linear scan over the used entries for a read id; returns -1 if that read did not request
         * this gap.
         */
        public int indexOfSequence(int id) {
            for(int i=0; i<sequencesRequestingTheGapInsertion.length; i++) {
                if(sequencesRequestingTheGapInsertion.array[i] == id) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Ids are assigned in the order reads are accepted and stay with the read after sorting, so
     * gap lookups by id still work. The progress listener is split into scoring, row padding and
     * document construction at weights .99, .005 and .005.
     */
    public static Result referenceSequenceAssemble(AssemblyOptions options, SequenceDocument referenceSequence, List<SequenceDocument> reads, ProgressListener progressListenter) {
        long startTime = Logs.start();
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListenter, new double[]{.99, .005, .005});
        compositeProgressListener.beginSubtask();
        SequenceCharSequence referenceSequenceCharSequence = referenceSequence.getCharSequence();
        BlastDatabase blastDatabase = new BlastDatabase(WordMapper.nucleotideMapper(options.getWordLength()));
        BlastQuery query = new BlastQuery(referenceSequenceCharSequence.toString(), new NucleotideScores(4f, -1f), .9f, 0f);
        blastDatabase.setQuery(query, true);
        Result results = new Result();
        results.unusedReads = new ArrayList<SequenceDocument>();
        List<SequenceAndPosition> sequencesInContig = new ArrayList<SequenceAndPosition>();
        int maxOverhangBeforeStartOfReferenceSequence = 0;
        int maxOverHangPastEndOfReferenceSequence = 0;
        BlastResult.Statistics statistics = new BlastResult.Statistics();
        BlastOptions blastOptions = new BlastOptions();
        blastOptions.setMustExpandFully(true);
        blastOptions.setMaxMismatches(options.getMaxMismatches());
        blastOptions.setMaxSingleBaseGaps(options.getMaxGapsPerRead());
        blastOptions.setMustFindTwoNonOverlappingWordMatches(options.isMustFindTwoNonOverlappingWordMatches());
        // The maximum gap size is passed on only when gaps are allowed at all.
        if(options.getMaxGapsPerRead() > 0) {
            blastOptions.setMaxGapSize(options.getMaxGapSize());
        }

        // TreeMap keeps the pooled gaps in ascending index order, which both
        // createGappedReferenceSequence and the merge loop depend on.
        SortedMap<Integer, GapToInsertInReferenceSequence> gapsToInsertInReferenceSequence = new TreeMap<Integer, GapToInsertInReferenceSequence>();
        for(int i=0; i<reads.size(); i++) {
            compositeProgressListener.setProgress((double)i/(double)reads.size());
            SequenceDocument read = reads.get(i);
            CharSequence readCharSequence = read.getCharSequence();
            boolean debug = false;
            blastOptions.setDebug(false);
            BlastResult blastResult = blastDatabase.scoreSequence(readCharSequence, blastOptions);
            // A null result or a score of zero or less puts the read in unusedReads, and it is
            // left out of the contig.
            if(blastResult != null && blastResult.score > 0) {
                statistics.add(blastResult.statistics);
                SequenceAndPosition p = new SequenceAndPosition();
                p.sequence = read;
                p.id = sequencesInContig.size();
                CharSequence readSequence = readCharSequence;
                // Reverse hits are aligned as the reverse complement, so the row holds that
                // strand.
                if(blastResult.reverse) {
                    readSequence = SequenceUtilities.reverseComplement(readCharSequence);
                }
                p.gappedSequence = BlastDatabase.createGappedSequence(readSequence, blastResult.indicesOfGapsInsertedInSequenceHit, blastResult.sizesOfGapsInsertedInSequenceHit);
                p.position = blastResult.queryPosition;
                // A positive sequencePosition means the read starts before the reference's first
                // base, which is accepted only when the hit begins at reference index 0; the read
                // then gets a negative position, e.g. sequencePosition 7 gives -7, and may widen
                // the left overhang.
                if(blastResult.sequencePosition > 0) {
                    if(blastResult.queryPosition != 0) {
                        throw new IllegalStateException("blastResult.queryPosition=" + blastResult.queryPosition);
                    }
                    p.position = -blastResult.sequencePosition;
                    //the sequence extends from the start of the reference sequence
                    if(blastResult.sequencePosition > maxOverhangBeforeStartOfReferenceSequence) {
                        maxOverhangBeforeStartOfReferenceSequence = blastResult.sequencePosition;
                    }
                }
                // Counts read bases outside the match: matchLength less the gaps placed in the
                // read gives the matched read bases, e.g. a 100-base read with matchLength 95 and
                // 2 read gaps leaves 7. The largest such count sets the right padding.
                int overhangPastEndOfReferenceSequence = readCharSequence.length() - (blastResult.matchLength - BlastResult.totalGaps(blastResult.sizesOfGapsInsertedInSequenceHit));
                if(overhangPastEndOfReferenceSequence > maxOverHangPastEndOfReferenceSequence) {
                    maxOverHangPastEndOfReferenceSequence = overhangPastEndOfReferenceSequence;
                }
                // Each gap the hit placed in the reference is pooled by reference index:
                // queryPosition is added and j, one per earlier gap in this hit, is subtracted,
                // e.g. queryPosition 50 with gap indices 10 and 20 gives keys 60 and 69. A shared
                // key keeps the larger size and lists every requester.
                for(int j=0; j<blastResult.indicesOfGapsInsertedInQueryHit.length; j++) {
                    int indexOfGapToInsertInReferenceSequence = blastResult.queryPosition + blastResult.indicesOfGapsInsertedInQueryHit[j] - j;
                    int sizeOfGapToInsertInReferenceSequence = blastResult.sizesOfGapsInsertedInQueryHit[j];
                    GapToInsertInReferenceSequence sequencesRequestedGapInsertion = gapsToInsertInReferenceSequence.get(indexOfGapToInsertInReferenceSequence);
                    if(sequencesRequestedGapInsertion == null) {
                        sequencesRequestedGapInsertion = new GapToInsertInReferenceSequence(indexOfGapToInsertInReferenceSequence);
                        gapsToInsertInReferenceSequence.put(indexOfGapToInsertInReferenceSequence, sequencesRequestedGapInsertion);
                    }
                    sequencesRequestedGapInsertion.sequencesRequestingTheGapInsertion.add(p.id);
                    sequencesRequestedGapInsertion.sequencesRequestingTheGapInsertionGapSizes.add(sizeOfGapToInsertInReferenceSequence);
                    sequencesRequestedGapInsertion.gapSize = Math.max(sequencesRequestedGapInsertion.gapSize, sizeOfGapToInsertInReferenceSequence);
                }
                sequencesInContig.add(p);
            } else {
                results.unusedReads.add(read);
            }
        }
        //insert gaps into the reference sequence.
        CharSequence gappedReferenceSequence = createGappedReferenceSequence(referenceSequenceCharSequence, gapsToInsertInReferenceSequence.values());

        // The contig spans from minus the left overhang to the gapped reference length plus the
        // right overhang; every row is padded to this range.
        int minIndex = -maxOverhangBeforeStartOfReferenceSequence;
        int maxIndex = gappedReferenceSequence.length() + maxOverHangPastEndOfReferenceSequence;

        Logs.temp("Stats: " + statistics);
        Logs.temp("MinIndex=" + minIndex + ", " + maxIndex);
        int numberOfSequencesInContig = sequencesInContig.size();
        // Slot 0 holds the reference, so reads occupy slots 1 to n.
        SequenceDocument[] sequenceDocumentsInContig = new SequenceDocument[numberOfSequencesInContig + 1];
        CharSequence[] gappedCharSequences = new CharSequence[numberOfSequencesInContig + 1];
        compositeProgressListener.beginSubtask();
        sequenceDocumentsInContig[0] = referenceSequence;
        gappedCharSequences[0] = SequenceCharSequence.withTerminalGaps(maxOverhangBeforeStartOfReferenceSequence, gappedReferenceSequence, maxOverHangPastEndOfReferenceSequence);
        // Sorting must come before the merge loop, which advances through the gaps only forward
        // and relies on ascending positions.
        Collections.sort(sequencesInContig);

        int indexInGapsToInsert = 0;
        int gapsSeenSoFar = 0;
        ArrayList<GapToInsertInReferenceSequence> gapsToInsert = new ArrayList<GapToInsertInReferenceSequence>(gapsToInsertInReferenceSequence.values());
        // Sentinel whose index no position reaches, ending both gap walks when the pooled list
        // runs out; its gapSize is 0 and it has no requesters.
        GapToInsertInReferenceSequence MAX_VALUE = new GapToInsertInReferenceSequence(Integer.MAX_VALUE);
        GapToInsertInReferenceSequence nextGapToConsider = indexInGapsToInsert < gapsToInsert.size() ? gapsToInsert.get(indexInGapsToInsert) : MAX_VALUE;
        for(SequenceAndPosition sequenceInContig : sequencesInContig) {
            // Skips every pooled gap at or before this read's start; gapsSeenSoFar counts those
            // entries, and the read's position is later shifted by that count.
            while(nextGapToConsider.index <= sequenceInContig.position) {
                gapsSeenSoFar++;
                indexInGapsToInsert++;
                nextGapToConsider = indexInGapsToInsert < gapsToInsert.size() ? gapsToInsert.get(indexInGapsToInsert) : MAX_VALUE;
            }//gapsSeenSoFar == indiciesOfGapsInsertedInReferenceSequence of the next gap to insert.
            IntArray gapsToInsertInThisRead = null;
            IntArray gapsSizesToInsertInThisRead = null;
            //insert the rest of the aligned reference sequence gaps, except any gaps that this sequence introduced
            int indexInGapsForThisSequence = indexInGapsToInsert;  //start at the same gap
            int numberOfReferenceSequenceGapsInThisRead = 0;
            int numberOfGapsThisSequenceHasIntroducedIntoReferenceSequence = 0;
            GapToInsertInReferenceSequence nextGapToConsiderInsideThisSequence = nextGapToConsider;
            // Walks the gaps that fall inside the read's span in reference coordinates; the read's
            // own reference gaps are subtracted from its gapped length because those columns hold
            // read bases, not reference bases.
            while(nextGapToConsiderInsideThisSequence.index < (sequenceInContig.position + sequenceInContig.gappedSequence.length() - numberOfGapsThisSequenceHasIntroducedIntoReferenceSequence)) {
                int gapSize = nextGapToConsiderInsideThisSequence.gapSize;
                int indexOfThisSequence = nextGapToConsiderInsideThisSequence.indexOfSequence(sequenceInContig.id);
                int thisSequenceGapSize = indexOfThisSequence >= 0 ? nextGapToConsiderInsideThisSequence.sequencesRequestingTheGapInsertionGapSizes.array[indexOfThisSequence] : 0;
                // The read already holds the columns it requested, so only the rest of the pooled
                // size is added; e.g. pooled size 3 with this read's request of 2 inserts 1, and a
                // gap the read never asked for inserts all 3.
                int extraGapsToInsertIntoRead = gapSize - thisSequenceGapSize;
                if(extraGapsToInsertIntoRead > 0) {  //else, we already inserted this gap into this sequence earlier
                    if(gapsToInsertInThisRead == null) {
                        gapsToInsertInThisRead = new IntArray(1);
                        gapsSizesToInsertInThisRead = new IntArray(1);
                    }
                    // Offset within the read: distance from the read's start plus the pooled gap
                    // columns already passed inside this read, e.g. a read at 100 and a gap at 130
                    // after one earlier 3-column gap gives 33.
                    gapsToInsertInThisRead.add(nextGapToConsiderInsideThisSequence.index - sequenceInContig.position + numberOfReferenceSequenceGapsInThisRead);
                    gapsSizesToInsertInThisRead.add(extraGapsToInsertIntoRead);
                }
                numberOfGapsThisSequenceHasIntroducedIntoReferenceSequence += thisSequenceGapSize;
                indexInGapsForThisSequence++;
                nextGapToConsiderInsideThisSequence = indexInGapsForThisSequence < gapsToInsert.size() ? gapsToInsert.get(indexInGapsForThisSequence) : MAX_VALUE;
                numberOfReferenceSequenceGapsInThisRead += gapSize;
            }
            if(gapsToInsertInThisRead != null) {
                // The used count is passed alongside the backing arrays, which may have spare
                // capacity.
                sequenceInContig.gappedSequence = BlastDatabase.createGappedSequence(sequenceInContig.gappedSequence, gapsToInsertInThisRead.array, gapsSizesToInsertInThisRead.array, gapsToInsertInThisRead.length);
            }
            sequenceInContig.position += gapsSeenSoFar;
        }

        for(int i=0; i<numberOfSequencesInContig; i++) {
            compositeProgressListener.setProgress((double)i / numberOfSequencesInContig);
            SequenceAndPosition p = sequencesInContig.get(i);
            sequenceDocumentsInContig[i + 1] = p.sequence;
            // Pads each row out to minIndex..maxIndex; e.g. minIndex -5 and position 10 give 15
            // leading gaps.
            int leadingGaps = p.position - minIndex;
            int trailingGaps = maxIndex - (p.position + p.gappedSequence.length());
            gappedCharSequences[i + 1] = SequenceCharSequence.withTerminalGaps(leadingGaps, p.gappedSequence, trailingGaps);
        }
        Logs.temp("Construct alignment document now...");
        compositeProgressListener.beginSubtask();
        // Documents and rows are passed as parallel arrays; reference index 0 matches the slot
        // filled with the reference above.
        DefaultAlignmentDocument contig = new DefaultAlignmentDocument(sequenceDocumentsInContig, null, gappedCharSequences, null, null, null);
        Logs.temp("Done constructing alignment document.");
        contig.setContig(true);
        contig.setContigReferenceSequenceIndex(0);
        results.contig = contig;
        Logs.duration(startTime, 0L, "Assemble");
        return results;
    }


    /**
     * Turns pooled gaps into insert positions in the growing sequence: each index is shifted by
     * the sizes of all earlier gaps, e.g. gaps at 10 (size 2) and 30 (size 1) become 10 and 32.
     * The collection must iterate in ascending index order, as TreeMap values do.
     */
    private static CharSequence createGappedReferenceSequence(SequenceCharSequence referenceSequenceCharSequence, Collection<GapToInsertInReferenceSequence> gapsToInsertInReferenceSequence) {
        int[] gapsToInsertIntoRefSequence = new int[gapsToInsertInReferenceSequence.size()];
        int[] gapsToInsertIntoRefSequenceSize = new int[gapsToInsertInReferenceSequence.size()];
        int index = 0;
        int gapsSoFar = 0;
        for(GapToInsertInReferenceSequence gapToInsertInReferenceSequence : gapsToInsertInReferenceSequence) {
            gapsToInsertIntoRefSequence[index] = gapToInsertInReferenceSequence.index + gapsSoFar;
            gapsToInsertIntoRefSequenceSize[index] = gapToInsertInReferenceSequence.gapSize;
            index++;
            gapsSoFar += gapToInsertInReferenceSequence.gapSize;
        }
        return BlastDatabase.createGappedSequence(referenceSequenceCharSequence, gapsToInsertIntoRefSequence, gapsToInsertIntoRefSequenceSize);
    }

}
