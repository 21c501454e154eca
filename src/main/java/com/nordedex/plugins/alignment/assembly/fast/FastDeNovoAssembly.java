/*
 * Greedily assembles reads into contigs. Each read is trimmed, added to a word-based BLAST index
 * and scored against the others, and reads with a hit go into an ordered set. The build loop then
 * repeatedly takes the first entry and either starts a contig, extends one, or merges two. Two
 * callbacks on the blast options read the shared sequences array and contig membership. They skip
 * self-hits and same-contig hits, and dry-run each candidate add or merge so that searches only
 * report hits a contig would accept. Afterwards, contigs are optionally fine-tuned and turned into
 * alignment documents with trimmed ends restored, and reads left outside every contig are reported
 * as unused.
 */
package com.nordedex.plugins.alignment.assembly.fast;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.WordMapper;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * VERY fast first iteration De Novo assembly
 *
 * @noinspection JavaDoc
 */
class FastDeNovoAssembly {

    /**
     * When building a contig it is too slow to calculate every absolute perfect alignment for every pair of reads.  So we will merge
     * reads if they look like they will align (using index align which uses words of an exact length that are
     * likely to occur even with occasional mismatches and gaps) better than this internal distance.  This should be some what
     * less than the overlap height of the reads
     */
    public static final int INTERNAL_DISTANCE = 30;

    /**
     * Slows down the algorithm, but checks that the consensus of each contig is correct when assembly has finished
     */
    public static boolean CHECK_CONTIG_CORRECTNESS_WHEN_FINISHED = false;

    /**
     * Results of de novo assembly
     */
    public static class Result {
        /**
         * Actual contigs
         */
        List<SequenceAlignmentDocument> contigs;
        /**
         * Reads not assigned to any contig
         */
        List<NucleotideSequenceDocument> unusedReads;
        /**
         * Consensus strings, one per contig and in the same order as contigs.
         */
        List<String> contigConsensuses;
    }

    /**
     * Counters updated by the build loop and the result callback and logged at the end;
     * numberOfContigs and numberOfSequencesNotInContigs also decide when the build loop may stop.
     */
    private static class AssemblyStatistics {


        /**
         * Counts dry-run contig merges tried inside the result callback.
         */
        long testContigAddCounter;
        /**
         * Counts dry-run single-read additions tried inside the result callback.
         */
        long testSequenceAddCounter;
        long iterationCount = 0;
        long createContigCount = 0;
        long addSequenceToContigCount = 0;
        long mergeContigCount = 0;
        long numberOfContigs = 0;
        long numberOfSequencesNotInContigs = 0;


        @Override
        public String toString() {
            return "AssemblyStatistics{" +
                    "testContigAddCounter=" + testContigAddCounter +
                    ", testSequenceAddCounter=" + testSequenceAddCounter +
                    ", iterationCount=" + iterationCount +
                    ", createContigCount=" + createContigCount +
                    ", addSequenceToContigCount=" + addSequenceToContigCount +
                    ", mergeContigCount=" + mergeContigCount +
                    ", numberOfContigs=" + numberOfContigs +
                    ", numberOfSequencesNotInContigs=" + numberOfSequencesNotInContigs +
                    '}';
        }
    }

    /**
     * De novo assembly
     */
    public static Result fastDeNovoAssembly(final FastReferenceSequenceAssemblyOptions options, final List<? extends SequenceDocument> reads, ProgressListener progressListenter) throws DocumentOperationException {
        // Start timestamp for the "Assemble" duration logged once the build loop ends.
        long start = Logs.start();

        // Weights 10, 20, 55, 5 and 10 map in order onto the five beginSubtask calls below:
        // indexing, analyzing, building, fine tuning and creating the document.
        CompositeProgressListener progressListener = new CompositeProgressListener(progressListenter, 10, 20, 55, 5, 10);
        final int readCount = reads.size();

        // Work queue of reads holding a current blast result, kept in the natural ordering of
        // FastDeNovoAssemblyContigSequence; the build loop always consumes the first element.
        final TreeSet<FastDeNovoAssemblyContigSequence> hits = new TreeSet<FastDeNovoAssemblyContigSequence>();

        // Match reward 5 and mismatch penalty -4, used by the index when scoring alignments.
        final NucleotideScores scores = new NucleotideScores(5, -4);
        final GeneiousBlast blast = new GeneiousBlast(WordMapper.nucleotideMapper(options.getIndexWordLength(), options.getMaximumAmbiguity()), scores, readCount);
        // When no gaps per read are allowed, the contigs get a gap size of 0 whatever the
        // configured maximum; the same condition guards setMaxGapSize below.
        int maxGapSize = options.getMaxGapsPerRead() > 0 ? options.getMaxGapSize() : 0;
        final FastDeNovoAssemblyContigs contigs = new FastDeNovoAssemblyContigs(blast, readCount, maxGapSize);

        blast.setWordSizeExtension(options.getWordLengthExtension());
        blast.setExpansionThresholdRatio(.9f);
        final GeneiousBlast.BlastOptions blastOptions = FastReferenceSequenceAssembly.createBlastOptions(options);
        blastOptions.setMaxSingleBaseGaps(options.getMaxGapsPerRead());
        if(options.getMaxGapsPerRead() > 0) {
            blastOptions.setMaxGapSize(options.getMaxGapSize());
        }

        // Indexed by read number, which matches the index's sequence ids because reads are added
        // to blast in the same order; both callbacks look reads up here, so every slot must be
        // filled before any scoring.
        final FastDeNovoAssemblyContigSequence[] sequences = new FastDeNovoAssemblyContigSequence[readCount];

        final AssemblyStatistics statistics = new AssemblyStatistics();

        // Skips self-matches and reads already in the query's contig, so searches only surface
        // reads that could join or merge.
        blastOptions.setIgnoreSequenceCallback(new GeneiousBlast.BlastOptions.IgnoreSequenceCallback() {

            public boolean ignoreSequence(int sequenceBeingUsedAsQuery, int sequenceNumberOfPotentialMatch) {
                if (sequenceBeingUsedAsQuery == sequenceNumberOfPotentialMatch) {
                    return true;
                }

                FastDeNovoAssemblyContigSequence s1 = sequences[sequenceBeingUsedAsQuery];
                FastDeNovoAssemblyContigSequence s2 = sequences[sequenceNumberOfPotentialMatch];
                if (s1.sameContig(s2)) {
                    return true;
                }
                return false;
            }
        });


        // Called for each candidate result. It first stores the result on the query read, then
        // decides whether to reject it. A pair with no contigs is kept and a pair in the same
        // contig is rejected. Otherwise the add or merge is dry-run (last argument true) and the
        // hit is rejected if it would fail.
        blastOptions.setIgnoreResultCallback(new GeneiousBlast.BlastOptions.IgnoreResultCallback() {
            public boolean ignoreResult(int querySequenceNumber, GeneiousBlast.BlastResult result) {
                
                FastDeNovoAssemblyContigSequence s1 = sequences[querySequenceNumber];
                s1.setBlastResult(result, contigs);

                FastDeNovoAssemblyContigSequence s2 = sequences[result.sequenceID];

                FastDeNovoAssemblyContig c1 = s1.contig;
                FastDeNovoAssemblyContig c2 = s2.contig;

                if (c1 == null && c2 == null) {
                    return false;
                }

                if (c1 == c2) {
                    return true;
                }

                if(c1 != null && c2 != null) {
                    //we have a pair of contigs that need to be merged, to make the merge minimal work required
                    //the larger contig is the one modified in place and the smaller one is added to it
                    statistics.testContigAddCounter++;
                    // The larger contig hosts the merge; on equal sizes c2 hosts. For example,
                    // sizes 12 and 5 make c1 the host, and sizes 5 and 5 make c2 the host. The
                    // fifth argument is true when the host holds the query read s1 and false
                    // otherwise, matching the real calls in the build loop.
                    if(c1.getSize() > c2.getSize()) {
                        // test to see if we should do the merge, but actually don't do the merge, then we set
                        // ignore result to true if it is not okay to do the merge
                        return !c1.addContig(contigs, c2, s1, s2, true, true);
                    }
                    else {
                        // see comment above
                        return !c2.addContig(contigs, c1, s2, s1, false, true);
                    }
                }
                // Only c1 exists here, so the dry run asks whether s2 could join s1's contig.
                if (c1 != null) {
                    statistics.testSequenceAddCounter++;
                    // test to see if we should add s2 to c1, but don't actually do it
                    boolean couldAdd = c1.addSequence(contigs, s1, s2, true, true);
                    return !couldAdd;
                }

                // test to see if we should add s1 to c2, but don't actually do it
                boolean couldAdd = c2.addSequence(contigs, s2, s1, false, true);
                return !couldAdd;
            }
        });

        // Trims each read before indexing. For example, a 100-base read with 5 leading and 3
        // trailing trimmed bases is indexed as subSequence(5, 97), 92 bases long, and its contig
        // sequence records length 92.
        for (int i = 0; i < readCount; i++) {
            SequenceDocument read = reads.get(i);
            SequenceCharSequence readCharSequence = read.getCharSequence();
            int numberOfTrimmedLeadingBases = FastReferenceSequenceAssembly.getNumberOfTrimmedBases(read, true);
            int numberOfTrimmedTrailingBases = FastReferenceSequenceAssembly.getNumberOfTrimmedBases(read, false);
            
            if(numberOfTrimmedLeadingBases > 0 || numberOfTrimmedTrailingBases > 0) {
                readCharSequence = readCharSequence.subSequence(numberOfTrimmedLeadingBases, readCharSequence.length() - numberOfTrimmedTrailingBases);
            }
            blast.addSequence(readCharSequence);
            // Records the trimmed length; reattachTrimmedEnds later restores full-length positions
            // and lengths.
            FastDeNovoAssemblyContigSequence contigSequence = new FastDeNovoAssemblyContigSequence(i, readCharSequence.length());
            sequences[i] = contigSequence;
        }

        progressListener.beginSubtask("Indexing reads");
        blast.finishedAddingSequences(progressListener);

        progressListener.beginSubtask("Analyzing reads");
        // Scores each read once against the index; reads with a non-null result enter the queue.
        // Cancellation is checked before each read.
        for (int i = 0; i < readCount; i++) {
            final double fractionDone = ((double) i) / readCount;
            progressListener.setMessage(String.format("Analyzed %,d of %,d", i, readCount));
            if (progressListener.setProgress(fractionDone)) {
                throw new DocumentOperationException.Canceled();
            }

            GeneiousBlast.BlastResult result = blast.scoreSequence(i, blastOptions);

            final FastDeNovoAssemblyContigSequence contigSequence = sequences[i];
            contigSequence.setBlastResult(result, contigs);

            if (result != null) {
                hits.add(contigSequence);
            }
        }

        // All reads start outside contigs. The loop ends when the queue empties, or earlier once
        // there are at most one contig and no unassigned reads.
        statistics.numberOfSequencesNotInContigs = readCount;
        progressListener.beginSubtask("Building contigs");
        int readsDone = 0;
        while (!hits.isEmpty() && (statistics.numberOfContigs > 1 || statistics.numberOfSequencesNotInContigs > 0)) {
            statistics.iterationCount++;
            // The taken read is removed from the set before its result can be replaced by the
            // rescoring step below, and is only re-added afterwards.
            final Iterator<FastDeNovoAssemblyContigSequence> iterator = hits.iterator();
            final FastDeNovoAssemblyContigSequence s1 = iterator.next();
            iterator.remove();


            final FastDeNovoAssemblyContigSequence s2 = sequences[s1.sequenceNumberOfBestHit];
            

            final FastDeNovoAssemblyContig c1 = s1.contig;
            final FastDeNovoAssemblyContig c2 = s2.contig;

            boolean incrementProgress = false;

            // Neither read is placed, so a successful new contig uses both and the unassigned
            // count drops by 2.
            if (c1 == null && c2 == null) {
                //brand new contig!
                if (contigs.addNewContig(s1, s2)) {
                    statistics.createContigCount++;
                    statistics.numberOfSequencesNotInContigs -= 2;
                    statistics.numberOfContigs++;
                    incrementProgress = true;
                }
            } else if (c1 != null && c2 == null) {
                //We are merging s2 into the contig already containing s1
                if (c1.addSequence(contigs, s1, s2, true, false)) {
                    statistics.addSequenceToContigCount++;
                    incrementProgress = true;
                    statistics.numberOfSequencesNotInContigs--;
                }
            } else if (c1 == null) {
                if (c2.addSequence(contigs, s2, s1, false, false)) {
                    statistics.addSequenceToContigCount++;
                    incrementProgress = true;
                    statistics.numberOfSequencesNotInContigs--;
                }
            } else {
                // When both reads are already in the same contig nothing is merged, but s1 still
                // goes on to the rescoring step.
                if (c1 != c2) {
                    //ahh... we get to put the puzzle together by merging contigs
                    int contigToRemove;
                    boolean merged;
                    // Same host rule as the dry run: ties go to c2. The absorbed contig's number
                    // is read before merging, and it is removed from the list only if the merge
                    // succeeds.
                    if (c1.getSize() > c2.getSize()) {                                                                                    
                        contigToRemove = s2.contig.contigNumber;
                        merged = c1.addContig(contigs, c2, s1, s2, true, false);
                    } else {
                        contigToRemove = s1.contig.contigNumber;
                        merged = c2.addContig(contigs, c1, s2, s1, false, false);
                    }
                    if (merged) {
                        statistics.mergeContigCount++;
                        contigs.removeContig(contigToRemove);
                        statistics.numberOfContigs--;
                        incrementProgress = true;
                    }
                }
            }

            // readsDone counts successful create, add and merge steps, not reads. A new contig
            // places two reads in one step, so the fraction is approximate.
            if (incrementProgress) {
                readsDone++;
                final double fractionDone = ((double) readsDone) / readCount;
                progressListener.setMessage(String.format("%,d contigs built and %,d sequences remaining", statistics.numberOfContigs, statistics.numberOfSequencesNotInContigs));
                if (progressListener.setProgress(fractionDone)) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            // Unless s1 sits away from both ends of its contig, it is scored again. The ignore
            // callbacks now see the updated contigs, so a different hit may come back. It is
            // re-queued only for a non-null result; otherwise it leaves the queue for good.
            if (!s1.isPositionedAwayFromBothSidesOfContig()) {
                //we may get a better merge in future.
                GeneiousBlast.BlastResult result = blast.scoreSequence(s1.sequenceNumber, blastOptions);

                s1.setBlastResult(result, contigs);
                if (result != null) {
                    hits.add(s1);
                }
            }
        }

        Logs.duration(start, 0, "Assemble");

        progressListener.beginSubtask("Fine Tuning");
        // The "Fine Tuning" subtask is started even when the flag is off, so the later subtask
        // still gets its own share of progress.
        if (FastDeNovoAssemblyContig.DO_FINE_TUNING) {
            doFineTuning(progressListener, contigs);
        }
        Logs.temp(statistics.toString());

        progressListener.beginSubtask("Creating contig document");
        return createResults(reads, sequences, contigs, progressListener);
    }

    private static void doFineTuning(ProgressListener progressListener, FastDeNovoAssemblyContigs contigs) throws DocumentOperationException.Canceled {
        // One progress subtask per contig.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, contigs.contigs.size());
        for (int i = 0; i < contigs.contigs.size(); i++) {
            FastDeNovoAssemblyContig contig = contigs.contigs.get(i);
            if (contigs.contigs.size() == 1) {
                compositeProgress.beginSubtask("Fine tuning contig");
            } else {
                compositeProgress.beginSubtask(String.format("Fine tuning contig %,d of %,d", i + 1, contigs.contigs.size()));
            }
            if (compositeProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // Tunes the contig, reverse-complements it, then tunes again in the new orientation.
            contig.fineTune(contigs);
            contig.reverseComplement(contigs);
            contig.fineTune(contigs);
        }
    }

    /**
     * Builds one document per contig, named "Contig 1", "Contig 2" and so on in list order, with
     * consensuses in the same order. Reads whose contig is null become unused reads; the cast
     * assumes every input read is a nucleotide document.
     */
    private static Result createResults(
            final List<? extends SequenceDocument> reads,
            final FastDeNovoAssemblyContigSequence[] sequences,
            final FastDeNovoAssemblyContigs contigs, ProgressListener progress
    ) throws DocumentOperationException.Canceled {
        final Result result = new Result();
        int numberOfContigs = contigs.contigs.size();
        result.contigs = new ArrayList<SequenceAlignmentDocument>(numberOfContigs);
        result.contigConsensuses = new ArrayList<String>(numberOfContigs);
        result.unusedReads = new ArrayList<NucleotideSequenceDocument>();

        CompositeProgressListener progressListener = new CompositeProgressListener(progress, numberOfContigs);

        for (int i = 0; i < numberOfContigs; i++) {
            if (numberOfContigs > 1) {
                progressListener.beginSubtask(String.format("Creating contig %,d of %,d", i + 1, numberOfContigs));
            } else {
                progressListener.beginSubtask("Creating contig");
            }

            final FastDeNovoAssemblyContig contig = contigs.contigs.get(i);
            // The consensus check runs only when the static flag is set and is timed separately.
            if (CHECK_CONTIG_CORRECTNESS_WHEN_FINISHED) {
                long start = Logs.start();
                contig.verifyConsensusCorrect(contigs);
                Logs.duration(start, 100, "Verify consensus is correct");
            }
            SequenceAlignmentDocument contigDocument = createContigDocument(contig, sequences, reads, "Contig " + (i + 1), progressListener);
            result.contigs.add(contigDocument);
            result.contigConsensuses.add(contig.getConsensusString());
        }

        for (int i = 0; i < sequences.length; i++) {
            FastDeNovoAssemblyContigSequence sequence = sequences[i];
            if (sequence.contig == null) {
                //then this read is not used in any of the contigs!
                result.unusedReads.add((NucleotideSequenceDocument) reads.get(i));
            }
        }

        return result;
    }


    /**
     * Turns one contig into a gapped alignment document. Trimmed ends are restored first so that
     * positions and gaps refer to the full reads. Reads are then sorted by position and the
     * contig's span is found. Each read is padded with leading and trailing gaps so all rows share
     * that span.
     */
    private static SequenceAlignmentDocument createContigDocument(final FastDeNovoAssemblyContig contig, final FastDeNovoAssemblyContigSequence[] sequences, final List<? extends SequenceDocument> reads, String contigDescription, ProgressListener progress) throws DocumentOperationException.Canceled {

        int minIndex = Integer.MAX_VALUE;
        int maxIndexExclusive = Integer.MIN_VALUE;

        final int numberOfSequences = contig.numberOfSequences;

        //we have trimmed leading or trailing bases of the reads, but we might want to show them again
        reattachTrimmedEnds(contig, reads);

        // Only the first numberOfSequences slots are sorted, so rows come out ordered by start
        // position.
        Arrays.sort(contig.sequencesInContig, 0, contig.numberOfSequences, new Comparator<FastDeNovoAssemblyContigSequence>() {

            public int compare(FastDeNovoAssemblyContigSequence s1, FastDeNovoAssemblyContigSequence s2) {
                return s1.positionInContig - s2.positionInContig;
            }
        });

        for (int i = 0; i < numberOfSequences; i++) {
            FastDeNovoAssemblyContigSequence contigSequence = contig.sequencesInContig[i];
            // minIndex is the leftmost start and maxIndexExclusive is one past the rightmost end.
            // For example, reads covering 0..99 and 40..149 give 0 and 150.
            minIndex = Math.min(minIndex, contigSequence.getLeftHandSidePositionInContig());
            maxIndexExclusive = Math.max(maxIndexExclusive, contigSequence.getRightHandSidePositionInContig() + 1);
        }

        SequenceDocument[] sequenceDocumentsInContig = new SequenceDocument[numberOfSequences];
        CharSequence[] charSequencesInContig = new CharSequence[numberOfSequences];

        for (int i = 0; i < numberOfSequences; i++) {
            FastDeNovoAssemblyContigSequence contigSequence = contig.sequencesInContig[i];
            SequenceDocument doc = reads.get(contigSequence.sequenceNumber);
            // For example, a read at position 40 with minIndex 0 gets 40 leading gaps.
            int leadingGaps = contigSequence.positionInContig - minIndex;

            CharSequence charSeq = doc.getCharSequence();
            // Reversed reads are reverse-complemented before gaps are inserted, because the gaps
            // are laid out in contig orientation.
            if (contigSequence.isReversedInContig) {
                charSeq = SequenceUtilities.reverseComplement(charSeq);
            }
            charSeq = contigSequence.gapsInContig.createGappedSequence(charSeq);


            // For example, with maxIndexExclusive 150, position 40 and gapped length 110, the read
            // gets 150 - 150 = 0 trailing gaps.
            int trailingGaps = maxIndexExclusive - (contigSequence.positionInContig + contigSequence.getGappedLength());
            sequenceDocumentsInContig[i] = doc;
            charSequencesInContig[i] = SequenceCharSequence.withTerminalGaps(leadingGaps, charSeq, trailingGaps);
        }
        {
            Logs.temp("Create contig of " + sequenceDocumentsInContig.length + " sequences");

            // The document is built with the progress listener, then cancellation is checked
            // before marking it as a contig.
            DefaultAlignmentDocument doc = new DefaultAlignmentDocument(sequenceDocumentsInContig, charSequencesInContig, null, null, contigDescription, progress);
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            doc.setContig(true);
            return doc;
        }

    }

    /**
     * Only reads whose full length differs from the stored ungapped length are changed. The start
     * is moved left by the bases that land on the contig's left side: the leading trimmed count
     * for forward reads, and the trailing one for reversed reads, since reverse complementing puts
     * the read's end first. Gaps shift by the same amount, and the length becomes the full length.
     * For example, a forward read at 20 with 5 leading trimmed bases moves to 15; a reversed read
     * at 20 with 3 trailing trimmed bases moves to 17.
     */
    private static void reattachTrimmedEnds(FastDeNovoAssemblyContig contig, List<? extends SequenceDocument> reads) {
        final int numberOfSequences = contig.numberOfSequences;
        for (int i = 0; i < numberOfSequences; i++) {
            FastDeNovoAssemblyContigSequence contigSequence = contig.sequencesInContig[i];
            SequenceDocument doc = reads.get(contigSequence.sequenceNumber);
            SequenceCharSequence charSeq = doc.getCharSequence();
            if(charSeq.length() != contigSequence.getUngappedLength()) {
                SequenceDocument read = reads.get(contigSequence.sequenceNumber);
                int numberOfTrimmedLeadingBases = FastReferenceSequenceAssembly.getNumberOfTrimmedBases(read, true);
                int numberOfTrimmedTrailingBases = FastReferenceSequenceAssembly.getNumberOfTrimmedBases(read, false);

                // The stored ungapped length plus both trimmed counts must equal the full read
                // length.
                assert contigSequence.getUngappedLength() + numberOfTrimmedLeadingBases + numberOfTrimmedTrailingBases == charSeq.length();

                if(contigSequence.isReversedInContig) {
                    contigSequence.positionInContig -= numberOfTrimmedTrailingBases;
                    contigSequence.gapsInContig = contigSequence.gapsInContig.offsetBy(numberOfTrimmedTrailingBases);
                }
                else {
                    contigSequence.positionInContig -= numberOfTrimmedLeadingBases;
                    contigSequence.gapsInContig = contigSequence.gapsInContig.offsetBy(numberOfTrimmedLeadingBases);
                }
                contigSequence.length = charSeq.length();
            }
        }
    }
}
