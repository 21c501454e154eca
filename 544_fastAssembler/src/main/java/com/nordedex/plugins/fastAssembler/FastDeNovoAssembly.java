/*
 * Runs a de novo assembly: reads and any input contigs are loaded into a word index, overlap and
 * pair hits are found, and reads and contigs are then joined greedily, taking hits one at a time
 * from the head of an ordered set, before contigs are fine-tuned and sent out. assemble drives
 * every stage. loadRead and loadAlignment fill the shared reads array, the sequence list, the
 * optional referenced-sequence list and the index in the same order, so one sequence number
 * addresses a read in all of them. Reads whose hit has been used are collected and searched again
 * by rebuildContigs. createContigDocuments then turns the context's contigs into alignment
 * documents, consensus sequences and unused reads for the callback.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.WordMapper;
import com.nordedex.geneious.common.contig.ContigGaps;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.BooleanReference;
import com.nordedex.utilities.IntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class FastDeNovoAssembly extends Assembler {

    /**
     * When true, verifyContigs checks the consensus of every contig after fine tuning and logs how
     * long the check took; it is static, so setting it affects every later assembly in the VM.
     */
    public static boolean verifyConsensus = false;
    /**
     * Mismatch penalty passed to NucleotideScores alongside a match score of 5; being a mutable
     * static, a change applies to all assemblies started afterwards.
     */
    public static int mismatchScore = -25;
    
    @Override
    public ReferenceSequenceSupport getReferenceSequenceSupport() {
        return ReferenceSequenceSupport.NoReferenceSequence;
    }

    @Override
    public String getUniqueId() {
        return "Geneious.deNovo";
    }

    @Override
    public String getName() {
        return "Geneious";
    }

    @Override
    public boolean supportsInputContigs() {
        return true;
    }

    @Override
    public boolean handlesTrimAnnotations() {
        return true;
    }

    @Override
    public ContigOutputSupport getContigOutputSupport() {
        return ContigOutputSupport.ContigsAndConsensus;
    }

    @Override
    public boolean providesUnusedReads() {
        return true;
    }

    @Override
    public Options getOptions(OperationLocationOptions locationOptions, AssemblerInput.Properties sequences) {
        return new FastAssemblyOptions(false, sequences, locationOptions);
    }

    /**
     * Assembles the given sequences and collects the contigs, consensus sequences and unused reads.
     */
    public static AssemblyResult assembleSequences(FastAssemblyOptions options, List<? extends SequenceDocument> sequences, ProgressListener progress) throws DocumentOperationException {
        // Wraps plain sequences as an AssemblerInput with an empty list of input contigs, so every
        // sequence is loaded by loadRead rather than loadAlignment.
        return assembleInput(options, new AssemblerInput(Collections.<SequenceAlignmentDocument>emptyList(), sequences, null), progress);
    }

    /**
     * Assembles the given input and collects the contigs, consensus sequences and unused reads.
     */
    public static AssemblyResult assembleInput(FastAssemblyOptions options, AssemblerInput input, ProgressListener progress) throws DocumentOperationException {
        // A fresh assembler and result per call; the anonymous callback below appends into the
        // result's lists, so nothing is shared between calls.
        FastDeNovoAssembly assembly = new FastDeNovoAssembly();
        final AssemblyResult result = new AssemblyResult();
        result.alignments = new ArrayList<>();
        result.extraSequences = new ArrayList<>();
        result.sequences = new ArrayList<>();
        FastAssemblerCallback fastAssemblerCallback = new FastAssemblerCallback() {
            @Override
            public void addContigDocument(SequenceAlignmentDocument alignment, NucleotideSequenceDocument consensusSequence, boolean singleContig, ProgressListener progress) throws DocumentOperationException {
                // Alignments and consensus sequences are appended in step, so entry i of
                // extraSequences is the consensus of entry i of alignments.
                result.alignments.add(alignment);
                result.extraSequences.add(consensusSequence);
            }

            @Override
            public void addUnusedRead(AssemblerInput.Read read, ProgressListener progress) throws DocumentOperationException {
                // Unused pairs are flattened into one list, read first and then its mate when
                // there is one.
                result.sequences.add(read.getRead());
                if (read.getMate() != null) {
                    result.sequences.add(read.getMate());
                }
            }
        };
        assembly.assemble(options, input, progress, fastAssemblerCallback);
        // Read only after assemble returns, because assemble hands its statistics object to any
        // FastAssemblerCallback through setAssemblyData.
        result.summary = fastAssemblerCallback.getAssemblyData();
        return result;
    }

    @Override
    public void assemble(Options options, AssemblerInput input, ProgressListener progress, Callback cb) throws DocumentOperationException {
    	
    	// Fixed at true here, so the paired-read analysis step and the eight-weight progress
    	// layout are the branches actually taken.
    	boolean useNewIndex = true;
    	
        FastAssemblyOptions o = (FastAssemblyOptions)options;
        long start = SystemUtilities.currentTimeMillis();
        long threadCpuTimeStart = SystemUtilities.getCurrentThreadCpuTime();
        long javaVmCpuTimeStart = SystemUtilities.getJavaVirtualMachineCpuTime();

        long numberOfReadSequencesFromInput = input.getNumberOfReadSequences();
        // Reads are kept in an int-indexed array and sequence numbers are ints, so the read count
        // has to fit in an int.
        if(numberOfReadSequencesFromInput> Integer.MAX_VALUE) {
            throw new DocumentOperationException("Geneious de novo assembler can't support more than " + Integer.MAX_VALUE + " sequences");
        }

        int numberOfReadSequences = (int)numberOfReadSequencesFromInput;
        TreeSet<ContigRead> matches = new TreeSet<>();
        NucleotideScores scores = new NucleotideScores(5, mismatchScore);

        int indexWordSize = o.getIndexWordLength();
        int extensionWordSize = o.getWordLengthExtension();

        long maximumSequenceLength = o.getInputProperties().getMaximumSequenceLength();
        // Tiny-input shortcut, skipped for custom options and under tests. Example: 3 reads of at
        // most 800 bases with word length 14 and extension 2 become word length 12 and extension
        // 0; with 2 or fewer reads under 5000 bases the word length is lowered further to 10.
        if (!o.isCustomOptions() && numberOfReadSequences <= 10 && !TestGeneious.isRunningTest() && maximumSequenceLength < 10000) {
            boolean logMessage = false;
            if (indexWordSize > 12) {
                indexWordSize = 12;
                logMessage = true;
            }
            if (numberOfReadSequences <= 2 && maximumSequenceLength < 5000 && indexWordSize > 10) {
                indexWordSize = 10;
                logMessage = true;
            }
            if (extensionWordSize > 0) {
                extensionWordSize = 0;
                logMessage = true;
            }
            if (logMessage) {
                Logs.temp("This assembly is tiny. Overriding index word length to be " + indexWordSize + " and extension to be " + extensionWordSize +
                        " to avoid overhead of creating a big index");
            }
        }

        // Starts as true and is switched to false just before the greedy merge loop; ResultFilter
        // holds the same reference, so it sees that switch.
        BooleanReference aborted = new BooleanReference(true);
        boolean onlyPaired = o.isOnlyUsePairedHitsDeNovo();

        // The index is sized for the full read count up front, and every read gets its sequence
        // number from the order in which addSequence is called during loading.
        GeneiousBlast blast = new GeneiousBlast(WordMapper.nucleotideMapper(indexWordSize, o.getMaximumAmbiguity()), scores, numberOfReadSequences);            
        blast.setFilterWordsRepeatedMoreThan(o.getFilterRepeats());

        // Zero unless gaps are allowed, in which case it is the configured maximum gap size.
        int largestByproductSize = o.getMaxGapsPercent() > 0 ? o.getMaxGapSize() : 0;
        ContigRead[] reads = new ContigRead[numberOfReadSequences];
        AssemblyStatistics assemblyStatistics = new AssemblyStatistics();
        AssemblyContext context = new AssemblyContext(blast, reads, largestByproductSize, assemblyStatistics, useNewIndex);

        try {
            context.usePairedReads = o.isUsePairedReads();
            blast.setWordSizeExtension(extensionWordSize);
            blast.setExpansionThresholdRatio(0.9f);
            GeneiousBlast.BlastOptions blastOptions = FastReferenceSequenceAssembly.createBlastOptions(o);
            blastOptions.setMaxGapsPercent(o.getMaxGapsPercent());
            if (o.getMaxGapsPercent() > 0) {
                blastOptions.setMaxGapSize(o.getMaxGapSize());
            }
            // Gives a FastAssemblerCallback the live statistics object, which is how assembleInput
            // reads the summary after the run.
            if (cb instanceof FastAssemblerCallback) {
                ((FastAssemblerCallback)cb).setAssemblyData(assemblyStatistics);
            }
            blastOptions.setIgnoreSequenceCallback(new GeneiousBlast.BlastOptions.IgnoreSequenceCallback() {
                @Override
                public boolean ignoreSequence(int index, int otherIndex) {
                    // Skips hits of a read against itself and hits between two reads that
                    // sharesContigWith reports as sharing a contig, so no hit is spent joining
                    // reads that are already joined.
                    return index == otherIndex || reads[index].sharesContigWith(reads[otherIndex]);
                }
            });
            blastOptions.setIgnoreResultCallback(new ResultFilter(aborted, reads, assemblyStatistics, context));

            AssemblerInput.Reads assemblerInputReads = input.getReads();
            int sequenceNumber = 0;
            List<NucleotideSequenceDocument> sequences = new ArrayList<>(numberOfReadSequences);
            context.documents = sequences;
            // Built only when referenced documents are wanted; it stays null otherwise, and every
            // later use checks for null before calling get.
            List<SequenceAlignmentDocument.ReferencedSequence> refs = input.isSetReferencedDocumentsOnContig() ? new ArrayList<SequenceAlignmentDocument.ReferencedSequence>(numberOfReadSequences) : null; 

            // Weights map one to one onto the beginSubtask calls that follow: loading, indexing,
            // up to three analysis steps, building, fine tuning and document creation, which makes
            // eight with the new index and seven without the extra analysis step.
            double[] nums = useNewIndex
                    ? new double[] {   2,   8,   2,   13,  5, 55,  5, 10}
                    : new double[] {   2,   8,   2,   18, 55,  5,  10};
            CompositeProgressListener loadingAndIndexing = useNewIndex
                    ? new CompositeProgressListener(progress, nums)
                    : new CompositeProgressListener(progress, nums);
            loadingAndIndexing.beginSubtask("Loading reads");
            // Each pass consumes one input item and returns the next free sequence number: a whole
            // input contig adds all of its sequences, a read adds one, and a read with a mate adds
            // two.
            while (sequenceNumber < numberOfReadSequences) {
                AssemblerInput.Read inputRead = assemblerInputReads.getNextReadPair();
                SequenceAlignmentDocument alignment = inputRead.getContig();
                if (alignment != null) {
                    // Reads from an input contig become a pre-built Contig and are not counted as
                    // unprocessed reads.
                    sequenceNumber = loadAlignment(numberOfReadSequences, blast, reads, context, sequenceNumber, sequences, refs, loadingAndIndexing, alignment);
                }
                else {
                    sequenceNumber = loadRead(numberOfReadSequences, onlyPaired, blast, reads, context, sequenceNumber, sequences, refs, loadingAndIndexing, inputRead);
                }
            }

            loadingAndIndexing.beginSubtask("Indexing reads");
            // Loading must finish before this call, since overlap searches below run against the
            // completed index.
            blast.finishedAddingSequences(loadingAndIndexing);

            // Find Overlaps
            boolean findRepeats = AssemblyContext.storeRepeats;
            // Counts the analysis steps for the progress labels. Example: with repeats stored and
            // the new index, max is 3 and the labels read "step 1 of 3" up to "step 3 of 3"; with
            // neither, max stays 1 and the suffix is empty.
            int max = 1;
            if (findRepeats) {
                max++;
            }
            if (useNewIndex) {
                max++;
            }
            

            String subTaskSuffix = max > 1 ? " of " + max : "";
            

            loadingAndIndexing.beginSubtask("Analyzing reads step " + 1 + subTaskSuffix);

            long timeForOverlaps = System.currentTimeMillis();
            int current = 1;
            if (findRepeats) {
                SequenceOverlap.findOverlaps(blast, context, numberOfReadSequences, loadingAndIndexing);
                current++;
            }
            assemblyStatistics.timeSpentFindingOverlaps += System.currentTimeMillis() - timeForOverlaps;
            loadingAndIndexing.beginSubtask("Analyzing reads step " + current + subTaskSuffix);

            if (useNewIndex) {
                long timeForPairedReads = System.currentTimeMillis();
                // With the new index, pair analysis runs and the index is cleared once it is done,
                // before any contigs are built.
                PairedReadAnalyzer.analyzePairedReads(loadingAndIndexing, blast, context, blastOptions, reads, assemblyStatistics);
                loadingAndIndexing.beginSubtask("Analyzing reads step " + (++current) + subTaskSuffix);
                assemblyStatistics.timeSpentAnalyzingPairs += System.currentTimeMillis() - timeForPairedReads;
                blast.clearIndex();
            }

            long timeForBuild = System.currentTimeMillis();
            // Nothing has been added to matches before this call; the greedy loop below only has
            // work if this call fills it.
            PairedReadAnalyzer.buildContigs(loadingAndIndexing, matches, context, blastOptions, reads, false, false, "");

            assemblyStatistics.timeSpentBuildingContigs += System.currentTimeMillis() - timeForBuild;
            

            Logs.temp("timeSpentAnalyzingReads=%,d and %,d and %,d", assemblyStatistics.timeSpentFindingOverlaps, assemblyStatistics.timeSpentAnalyzingPairs, assemblyStatistics.timeSpentBuildingContigs);

            loadingAndIndexing.beginSubtask("Building contigs");

            int matchesProcessed = 0;
            long lastProgressUpdate = System.currentTimeMillis();
            boolean isTestMode = TestGeneious.isRunningTest();
            float bestMatch = 20000;
            long lastPairedMatchesFound = 0;


            //count strong matches
            assemblyStatistics.strongMatchCount = indexOfFirstUnpaired(matches);
            float smallerContigThreshold = o.getReanalyzeSequencesThreshold();
            // Example: with a head score of 300 and a threshold of 40 the cutoff is 260; once the
            // head hit scores 260 or less while checked reads are waiting, those reads are
            // searched again before the weaker hit is used.
            float maxMatchScoreToMergeSmallerContigs = firstMatchScore(matches) - smallerContigThreshold;
            // Sequence numbers of reads whose hit has been consumed since the last rebuild;
            // rebuildContigs re-searches them and then empties this array.
            IntArray checkedReadsSinceLastMerge = new IntArray(100);

            // Set by the Stop button, not by cancel: it ends the merge loop early while the
            // contigs built so far still go on to fine tuning and output.
            final AtomicBoolean stopFlag  = new AtomicBoolean(false);
            // The Stop action is offered only for 10 or more reads or for sequences of at least
            // 10000 bases.
            boolean addStopButton = numberOfReadSequences >= 10 || maximumSequenceLength >= 10000;
            String stopTitle = "Stop";
            if (addStopButton) {
                String stopTip = "Stops the assembly now and saves the currently generated contigs";
                progress.addFeedbackAction(stopTitle, stopTip, new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        stopFlag.set(true);
                        assemblyStatistics.stopped = true;
                    }
                });
            }

            aborted.set(false);
            // Runs while not stopped, while there is work (hits left or checked reads to
            // re-search), and while joining can still change anything: more than one contig, or
            // reads not yet placed in a contig.
            while(!stopFlag.get() && (!matches.isEmpty() || checkedReadsSinceLastMerge.length > 0) && (assemblyStatistics.contigCount > 1 || assemblyStatistics.unprocessedReads > 0)) {
                // The loop condition guarantees checked reads are waiting when the set is empty,
                // so this branch always has reads to re-search.
                if(matches.isEmpty()) {
                    //If we have checked reads that have been checked recently (eg by a paired read that it immediately built a
                    //contig with) then check again if they can be incorporated into this contig before it gets copied and analyzed
                    maxMatchScoreToMergeSmallerContigs = rebuildContigs(progress, assemblyStatistics, matches, reads, context, blastOptions, smallerContigThreshold, checkedReadsSinceLastMerge, stopFlag);
                    continue;
                }

                assemblyStatistics.matchesTried++;
                Iterator<ContigRead> matchesIter = matches.iterator();
                ContigRead r = matchesIter.next();
                r.checkBestHit(context, r.hit);

                // Before a hit at or below the cutoff is used, reads checked since the last
                // rebuild get a fresh search, since their best hit may have improved after merges;
                // the cutoff is then recomputed from the new head.
                if (r.hit.score <= maxMatchScoreToMergeSmallerContigs && checkedReadsSinceLastMerge.length > 0) {
                    maxMatchScoreToMergeSmallerContigs = rebuildContigs(progress, assemblyStatistics, matches, reads, context, blastOptions, smallerContigThreshold, checkedReadsSinceLastMerge, stopFlag);
                    continue;
                }

                boolean wasPaired = r.isStrong();
                // Once the head is no longer strong, every join so far was paired, and new paired
                // joins have happened since the last pass, contigs are rebuilt with pairing;
                // lastPairedMatchesFound stops this from repeating until more paired joins occur.
                if(!wasPaired && assemblyStatistics.pairedMatches > lastPairedMatchesFound && assemblyStatistics.pairedMatches == assemblyStatistics.joinedMatches) {
                    if (checkedReadsSinceLastMerge.length > 0) {
                        maxMatchScoreToMergeSmallerContigs = rebuildContigs(progress, assemblyStatistics, matches, reads, context, blastOptions, smallerContigThreshold, checkedReadsSinceLastMerge, stopFlag);
                        continue;
                    }

                    long time = System.currentTimeMillis();
                    PairedReadAnalyzer.buildContigs(loadingAndIndexing, matches, context, blastOptions, reads, true, assemblyStatistics.joinedMatches == assemblyStatistics.pairedMatches, "Building contigs: " + assemblyStatistics.getContigSummary() + "<br>");
                    assemblyStatistics.timeSpentBuildingContigs += System.currentTimeMillis() - time;
                    // Recomputed only for the log line below, to show whether the rebuild produced
                    // new strong hits.
                    wasPaired = !matches.isEmpty() && matches.iterator().next().isStrong();
                    Logs.temp("Did %,d paired matches, generating %,d contigs (%,d sequences used, %,d sequences left) before %s", assemblyStatistics.pairedMatches, context.contigs.size(), context.reads.length - assemblyStatistics.unprocessedReads, assemblyStatistics.unprocessedReads, wasPaired ? "Searching for fresh pair matches" : "starting on non-paired matches");

                    lastPairedMatchesFound = assemblyStatistics.pairedMatches;
                    // The rebuild may have reordered the head of the set, so the count of leading
                    // strong hits is taken again.
                    assemblyStatistics.strongMatchCount = indexOfFirstUnpaired(matches);
                    continue;
                }

                // Consuming a strong hit shrinks the leading strong run; when only paired hits are
                // allowed, the first non-strong head ends the loop with its hit left unused.
                if (wasPaired) {
                    assemblyStatistics.strongMatchCount--;
                }
                else if(onlyPaired) {
                    break;
                }

                // The head is removed through the iterator before any joining, so it cannot be
                // taken again whatever the outcome.
                matchesIter.remove();

                Alignment hit = r.hit;
                ContigRead other = reads[hit.otherIndex];

                if (isTestMode) {
                    if (hit.score < bestMatch) {
                        while (hit.score < bestMatch) {
                            bestMatch -= 50;
                        }
                    }
                }

                Contig sourceContig = r.contig;
                Contig otherContig = other.contig;
                boolean merged = false;
                // Four outcomes: two free reads start a new contig, using two reads; a free read
                // joins the other read's contig, using one; two different contigs merge, leaving
                // one fewer contig; reads already in the same contig change nothing.
                if (sourceContig == null && otherContig == null) {
                    long time = System.currentTimeMillis();
                    if(context.joinReads(r, other, hit)) {
                        assemblyStatistics.pairJoins++;
                        assemblyStatistics.unprocessedReads-= 2;
                        assemblyStatistics.contigCount++;
                        merged = true;
                    }
                    assemblyStatistics.timeSpentPairJoins += System.currentTimeMillis() - time;
                }
                else if (sourceContig != null && otherContig == null) {
                    long time = System.currentTimeMillis();

                    if (sourceContig.extendContig(context, r, other, true, false, hit)) {
                        assemblyStatistics.extensions++;
                        merged = true;
                        assemblyStatistics.unprocessedReads--;
                        assemblyStatistics.timeSpentExtending += System.currentTimeMillis() - time;
                    } else {
                        assemblyStatistics.timeSpentFailedExtending += System.currentTimeMillis() - time;
                    }
                }
                else if (sourceContig == null) {
                    long time = System.currentTimeMillis();

                    // Mirror of the case above with roles swapped: the other read's contig is
                    // extended by r, so the positional flag is false instead of true.
                    if(otherContig.extendContig(context, other, r, false, false, hit)) {
                        assemblyStatistics.extensions++;
                        merged = true;
                        assemblyStatistics.unprocessedReads--;
                        assemblyStatistics.timeSpentExtending +=System.currentTimeMillis() - time;
                    } else {
                        assemblyStatistics.timeSpentFailedExtending +=System.currentTimeMillis() - time;
                    }
                }
                else if (sourceContig != otherContig) {
                    long time = System.currentTimeMillis();
                    int contigToRemove;
                    // Add smaller contig to bigger one
                    if (sourceContig.getSize() > otherContig.getSize()) {
                        // The index of the contig to drop is taken before mergeWith runs, and that
                        // contig is removed from the context only when the merge succeeds.
                        contigToRemove = other.contig.index;
                        merged = sourceContig.mergeWith(context, otherContig, r, other, true, false, hit);
                    }
                    else {
                        contigToRemove = r.contig.index;
                        merged = otherContig.mergeWith(context, sourceContig, other, r, false, false, hit);
                    }

                    if(merged) {
                        assemblyStatistics.timeSpentMerging += System.currentTimeMillis() - time;
                        assemblyStatistics.merges++;
                        context.removeContig(contigToRemove);
                        assemblyStatistics.contigCount--;
                    }
                    else {
                        assemblyStatistics.timeSpentFailedMerging += System.currentTimeMillis() - time;
                    }
                }
                // Progress is successful joins divided by read count, e.g. 500 joins over 2000
                // reads gives 0.25; the message is refreshed at most every 100 ms, and a true
                // return from setProgress means the user cancelled.
                if (merged) {
                    assemblyStatistics.joinedMatches++;
                    if(wasPaired) {
                        assemblyStatistics.pairedMatches ++;
                    }
                    matchesProcessed++;
                    double progressFraction = (double)matchesProcessed / numberOfReadSequences;
                    if(lastProgressUpdate + 100 < System.currentTimeMillis()) {
                        loadingAndIndexing.setMessage(assemblyStatistics.getContigSummary());
                        lastProgressUpdate = System.currentTimeMillis();
                    }
                    if(loadingAndIndexing.setProgress(progressFraction)) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
                // The hit is cleared whether or not a join happened. A read is queued for
                // re-search once, and its mate is marked checked too, so the mate is not queued
                // separately because rebuildContigs handles it alongside the read.
                r.setHit(null, context, false);
                if(!r.checked) {
                    checkedReadsSinceLastMerge.add(r.sequenceIndex);
                    r.checked = true;
                    if(r.mateIndex >= 0 && context.usePairedReads) {
                        reads[r.mateIndex].checked = true;
                    }
                }
            }

            // The Stop action only makes sense while the merge loop runs, so it is withdrawn right
            // after.
            if (addStopButton) {
                progress.removeFeedbackAction(stopTitle);
            }
            if (assemblyStatistics.pairedMatches > 0 && isTestMode) {
                Logs.temp("Did %,d paired matches of %d matches, generating %,d contigs from %,d sequences", assemblyStatistics.pairedMatches, matchesProcessed, context.contigs.size(), numberOfReadSequences);
            }
            loadingAndIndexing.beginSubtask("Fine Tuning");
            // Fine tuning is skipped entirely when gap moving is disabled, and no time is then
            // recorded for it.
            if (GapResolver.gapMoveEnabled) {
                long finetuningStartTime = System.currentTimeMillis();
                fineTuneContigs(loadingAndIndexing, context, refs);
                assemblyStatistics.timeSpentFineTuning += System.currentTimeMillis() - finetuningStartTime;
            }

            verifyContigs(context);
            context.pendingRefs = null;

            loadingAndIndexing.beginSubtask("Creating contig document");

            long createTime = System.currentTimeMillis();
            // Contigs beyond the input's limit are not written out; their reads are reported as
            // unused instead.
            createContigDocuments(cb, sequences, refs, reads, context, loadingAndIndexing, input.getMaximumNumberOfContigsToGenerate());
            assemblyStatistics.timeSpentCreatingResults = System.currentTimeMillis() - createTime;

            // Wall, thread CPU and whole-VM CPU times are measured from the values sampled when
            // assemble started.
            assemblyStatistics.totalWallTime = SystemUtilities.currentTimeMillis() - start;
            assemblyStatistics.totalCpuTime = SystemUtilities.getCurrentThreadCpuTime() - threadCpuTimeStart;
            assemblyStatistics.totalJvmCpuTime = SystemUtilities.getJavaVirtualMachineCpuTime() - javaVmCpuTimeStart;

            cb.addAssemblyReportText(assemblyStatistics.getUsageSummary());

            if(assemblyStatistics.totalWallTime > 1000) {
                Logs.temp("Assembly Duration: Wall Time: %,d milliseconds. Thread CPU Time: %,d milliseconds. JavaVM CPU Time: %,d milliseconds", assemblyStatistics.totalWallTime, assemblyStatistics.totalCpuTime, assemblyStatistics.totalJvmCpuTime);
            }

            Logs.temp("Assembly Stats 1:" + assemblyStatistics.toString());
            Logs.temp("Assembly Stats 2:" + blastOptions.getStatistics().toString());
        } finally {
            // Runs on success, cancel and error alike, so anything opened in the context's
            // resources is closed whenever assemble exits.
            if (context.resources != null) {
                context.resources.close();
            }
        }
    }

    /**
     * Loads every sequence of one input contig as consecutive reads and wraps them in a new
     * Contig. Mate indices local to the alignment are shifted by the contig's first sequence
     * number; indices outside the alignment become -1, so pairs never point outside this contig's
     * block. Returns the next free sequence number.
     */
    private int loadAlignment(int readCount, GeneiousBlast blast, ContigRead[] reads, AssemblyContext context, int sequenceNumber, List<NucleotideSequenceDocument> sequences, List<SequenceAlignmentDocument.ReferencedSequence> refs, CompositeProgressListener loadingAndIndexing, SequenceAlignmentDocument inputAlignment) throws DocumentOperationException {
        int alignedSequences = inputAlignment.getNumberOfSequences();
        ContigRead[] contigReads = new ContigRead[alignedSequences];
        int start = sequenceNumber;
        for(int i=0; i<alignedSequences; i++) {
            reportLoadProgress(readCount, sequenceNumber, loadingAndIndexing);

            SequenceDocument sequenceDocument = inputAlignment.getSequence(i);
            // The ungapped sequence is what gets stored and indexed; the original gapped sequence
            // is used only to recover each read's position and gaps within the contig.
            NucleotideSequenceDocument sequence = (NucleotideSequenceDocument) SequenceExtractionUtilities.removeGaps(sequenceDocument, false);
            sequences.add(sequence);
            if(refs != null) {
                refs.add(inputAlignment.getReferencedSequence(i));
            }

            SequenceCharSequence charSequence = trimmedCharSequence(sequence, context, sequenceNumber);
            blast.addSequence(charSequence);
            int mateIndex = inputAlignment.getMateIndex(i);
            int expectedPairDistance = inputAlignment.getMateExpectedDistance(i);
            // Example: a contig loaded from sequence number 40 whose row 2 has mate row 5 gets
            // mate index 45.
            if(mateIndex >= 0 && mateIndex < alignedSequences) {
                mateIndex += start;
            }
            else {
                mateIndex = -1;
            }
            ContigRead contigRead = new ContigRead(sequenceNumber, charSequence.length(), mateIndex, expectedPairDistance, context);

            SequenceCharSequence alignedSequenceCharSequence = sequenceDocument.getCharSequence();
            CharSequence alignedCharSequence = sequenceDocument.getCharSequence().getInternalCharSequence();

            int trimLeft = FastReferenceSequenceAssembly.trimLength(sequence, true);
            int trimRight = FastReferenceSequenceAssembly.trimLength(sequence, false);
            // Position in the contig is the leading gap count plus the left trim, e.g. 4 leading
            // gaps and a left trim of 3 give contigStart 7.
            contigRead.contigStart = alignedSequenceCharSequence.getLeadingGapsLength() + trimLeft;
            if(trimLeft > 0 || trimRight > 0) {
                // The same trim lengths are cut from both ends of the gapped text so the gap
                // layout matches the trimmed sequence that was indexed.
                alignedCharSequence = alignedCharSequence.subSequence(trimLeft, alignedCharSequence.length() - trimRight);
            }
            contigRead.gaps = ContigGaps.forGappedSequence(alignedCharSequence);
                        
            reads[sequenceNumber] = contigRead;
            contigReads[i] = contigRead;
            sequenceNumber++;
        }

        // The contig's index is its position in context.contigs, taken just before it is appended;
        // it is counted as a contig but its reads are not counted as unprocessed.
        Contig contig = new Contig(readCount, contigReads);
        contig.layout(context, contig.startIndex, contig.endIndex, true, false);
        contig.index = context.contigs.size();
        context.contigs.add(contig);
        context.statistics.contigCount++;
        return sequenceNumber;
    }

    /**
     * Adds one input read, and its mate directly after it, with each pointing to the other.
     * Example: at sequence number 10 the read becomes 10 with mate index 11, the mate becomes 11
     * with mate index 10, and 12 is returned.
     */
    private int loadRead(int readCount, boolean onlyPaired, GeneiousBlast blast, ContigRead[] reads, AssemblyContext context, int sequenceNumber, List<NucleotideSequenceDocument> sequences, List<SequenceAlignmentDocument.ReferencedSequence> refs, CompositeProgressListener loadingAndIndexing, final AssemblerInput.Read inputRead) throws DocumentOperationException {
        final NucleotideSequenceDocument readSequence = inputRead.getRead();
        reportLoadProgress(readCount, sequenceNumber, loadingAndIndexing);

        sequences.add(readSequence);
        if(refs != null) {
            refs.add(inputRead.getReadReferencedDocument());
        }
        SequenceCharSequence sequence = trimmedCharSequence(readSequence, context, sequenceNumber);
        blast.addSequence(sequence);

        NucleotideSequenceDocument mate = inputRead.getMate();

        int mateIndex = -1;
        int expectedMateDistance = 0;
        if(mate != null) {
            mateIndex = sequenceNumber + 1;
            expectedMateDistance = inputRead.getExpectedMateDistanceForRead();
        }
        ContigRead read = new ContigRead(sequenceNumber, sequence.length(), mateIndex, expectedMateDistance, context);
        reads[sequenceNumber] = read;
        sequenceNumber++;
        // Every loaded read counts as unprocessed until a join places it in a contig.
        context.statistics.unprocessedReads++;

        if(mate != null) {
            reportLoadProgress(readCount, sequenceNumber, loadingAndIndexing);
            sequences.add(mate);
            if(refs != null) {
                refs.add(inputRead.getMateReferencedDocument());
            }
            SequenceCharSequence mateSequence = trimmedCharSequence(mate, context, sequenceNumber);
            blast.addSequence(mateSequence);

            ContigRead mateRead = new ContigRead(sequenceNumber, mateSequence.length(), sequenceNumber-1, inputRead.getExpectedMateDistanceForMate(), context);
            reads[sequenceNumber] = mateRead;
            sequenceNumber++;
            context.statistics.unprocessedReads++;
        }
        else if(onlyPaired){
            // Raised after the unpaired read has already been added, which ends the whole assembly
            // with this message.
            throw new DocumentOperationException("The 'Only use paired hits during assembly' setting is on, but an unpaired read (" + readSequence.getName() + ") was found in the input sequences. Unpaired reads can't possibly generated paired hits and therefore can't be used with this setting on.");
        }
        return sequenceNumber;
    }

    /**
     * Reports only on every 1000th sequence number, skipping 0, and turns a cancel request into a
     * Canceled exception.
     */
    private void reportLoadProgress(int readCount, int sequenceNumber, CompositeProgressListener loadingAndIndexing) throws DocumentOperationException.Canceled {
        if(sequenceNumber > 0 && sequenceNumber % 1000 == 0) {
            loadingAndIndexing.setProgress(sequenceNumber, readCount);
            loadingAndIndexing.setMessage(String.format("Loaded %,d of %,d", sequenceNumber, readCount));
            if(loadingAndIndexing.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        }
    }

    /**
     * Withdraws the hits of every read checked since the last rebuild, along with their mates when
     * pairing is on, then rebuilds hits for just those reads and returns the new merge cutoff,
     * which is the head score minus the threshold. Example: a new head of 250 and a threshold of
     * 40 give 210.
     */
    private float rebuildContigs(ProgressListener rootProgress, AssemblyStatistics assemblyStatistics, TreeSet<ContigRead> matches, ContigRead[] reads, AssemblyContext context, GeneiousBlast.BlastOptions blastOptions,float smallerContigThreshold, IntArray checkedReadsSinceLastMerge, AtomicBoolean stopFlag) throws DocumentOperationException {
        try {
            int[] affectedReads = checkedReadsSinceLastMerge.trimmedArray();
            for(int i : affectedReads) {
                ContigRead cr = reads[i];

                // Each withdrawn hit is taken out of the set and out of strongMatchCount, so
                // adding the count returned by buildContigs below keeps the strong total correct.
                removeFromSet(assemblyStatistics, matches, context, cr);
                cr.checked = false;
                if(context.usePairedReads && cr.mateIndex >= 0) {
                    ContigRead other = reads[cr.mateIndex];
                    other.checked = false;
                    removeFromSet(assemblyStatistics, matches, context, other);
                }
            }
            long startTime = System.currentTimeMillis();
            assemblyStatistics.strongMatchCount += PairedReadAnalyzer.buildContigs(rootProgress, matches, context, blastOptions, reads, true, "Building contigs: " + assemblyStatistics.getContigSummary() + "<br>", 0, affectedReads, true, stopFlag);
            assemblyStatistics.timeSpentBuildingContigs += System.currentTimeMillis() - startTime;
            float maxMatchScoreToMergeSmallerContigs = firstMatchScore(matches) - smallerContigThreshold;
            checkedReadsSinceLastMerge.clear();
            return maxMatchScoreToMergeSmallerContigs;
        }
        catch(DocumentOperationException.Canceled e) {
            // A Canceled exception raised while the Stop flag is set, and the user did not cancel,
            // is treated as a stop: a cutoff of 0 is returned and the loop exits on its next
            // condition check.
            if(!rootProgress.isCanceled() && stopFlag.get()) {
                return 0;
            }
            throw e;
        }
    }

    /**
     * Reads without a hit are not in the set, so they are left alone; a strong hit also lowers
     * strongMatchCount to keep it matching the set.
     */
    private void removeFromSet(AssemblyStatistics assemblyStatistics, TreeSet<ContigRead> matches, AssemblyContext context, ContigRead cr) {
        if(cr.hit != null) {
            if(cr.isStrong()) {
                assemblyStatistics.strongMatchCount--;
            }
            matches.remove(cr);
            cr.setHit(null, context, false);
        }
    }

    /**
     * Length of the run of strong hits at the front of the set, in set order. Example: strong,
     * strong, weak, strong gives 2; an empty set gives 0.
     */
    private static int indexOfFirstUnpaired(TreeSet<ContigRead> matches) {
        int pairedMatches = 0;
        for (ContigRead match : matches) {
            if (match.isStrong()) {
                pairedMatches++;
            }
            else {
                return pairedMatches;
            }
        }
        return pairedMatches;
    }

    /**
     * Score of the first hit in set order, or 0 when the set is empty.
     */
    private static float firstMatchScore(TreeSet<ContigRead> matches) {
        return matches.isEmpty() ? 0 : matches.iterator().next().hit.score;
    }

    /**
     * Returns the read with trim annotations cut off both ends. Example: length 100, left trim 5,
     * right trim 10 gives subSequence(5, 90) of length 85. Only the left trim is recorded in the
     * context against the sequence number; the right trim is not recorded.
     */
    private static SequenceCharSequence trimmedCharSequence(SequenceDocument sequence, AssemblyContext context, int sequenceNumber) throws DocumentOperationException {
        SequenceCharSequence sequenceCharSequence = sequence.getCharSequence();
        int trimLeft = FastReferenceSequenceAssembly.trimLength(sequence, true);
        int trimRight = FastReferenceSequenceAssembly.trimLength(sequence, false);
        if(trimLeft > 0 || trimRight > 0) {
            sequenceCharSequence = sequenceCharSequence.subSequence(trimLeft, sequenceCharSequence.length() - trimRight);
            if(trimLeft > 0) {
                context.trimRead(sequenceNumber, trimLeft);
            }
        }
        return sequenceCharSequence;
    }

    /**
     * Checks the consensus of each contig only when verifyConsensus is on, timing the whole pass.
     */
    private static void verifyContigs(AssemblyContext context) {
        if (verifyConsensus) {
            long time = Logs.start();
            for (Contig contig : context.contigs) {
                ContigEditor.checkConsensus(contig, context);
            }
            Logs.duration(time, 100, "Verify consensus is correct");
        }
    }

     /**
     * Fine tunes each contig by recalculating it, reversing it in between.
     * @param rootProgress Cancelable progress dialog
     * @param context The contig context
     * @param refs The referenced sequences of the reads, or null
     * @throws DocumentOperationException.Canceled if the user cancels the operation
     */
    private static void fineTuneContigs(ProgressListener rootProgress, AssemblyContext context, List<SequenceAlignmentDocument.ReferencedSequence> refs) throws DocumentOperationException.Canceled {
        // One progress subtask per contig; cancel is checked before each contig is worked on.
        CompositeProgressListener progress = new CompositeProgressListener(rootProgress, context.contigs.size());
        for (int i = 0; i < context.contigs.size(); i++) {
            Contig contig = context.contigs.get(i);

            if (context.contigs.size() == 1) {
                progress.beginSubtask("Fine tuning contig");
            } else {
                progress.beginSubtask(String.format("Fine tuning contig %,d of %,d", i+1, context.contigs.size()));
            }

            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // Majority-reversed contigs are recalculated, reversed once and recalculated again, so
            // they finish reversed; other contigs are reversed twice, finishing in their original
            // orientation after being recalculated in both directions.
            if (GapResolver.isMajorityReversed(contig, refs)) {
               contig.recalculate(context);

               ContigUtilities.reverseContig(contig, context);

               contig.recalculate(context);
            }
            else {
                ContigUtilities.reverseContig(contig, context);
                contig.recalculate(context);
                ContigUtilities.reverseContig(contig, context);
                contig.recalculate(context);
            }
        }
    }

    /** Convert the data in the AssemblyContext into a SequenceAlignmentDocument ready to be presented to the user
	 * @param apiAssemblerCallback Output for the final assembly
	 * @param sequenceDocuments The list of NucleotideSequenceDocument that contains all of the input sequences
	 *                          That is, it is indexed in the same way the read field in the ContigReads are
	 * @param refs The ReferencedSequenceDocuments for the input sequences
	 * @param reads The main read array.  Each ContigRead will be converted into a single sequence in the output
	 * @param context The AssemblyContext that contains all of the assembly results and data
	 * @param progress progress monitor
	 * @param maximumNumberOfContigsToGenerate the maximum number of contigs to be generated.  The other contigs will have their reads counted as unused.
	 */
    private static void createContigDocuments(Assembler.Callback apiAssemblerCallback, List<NucleotideSequenceDocument> sequenceDocuments, List<SequenceAlignmentDocument.ReferencedSequence> refs, ContigRead[] reads, AssemblyContext context, ProgressListener progress, int maximumNumberOfContigsToGenerate) throws DocumentOperationException {
        int overallNumberOfContigs = context.contigs.size();
        // Two subtasks per contig, one for building the document and one for saving it.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, overallNumberOfContigs*2);

        // Orders contigs by descending read count, then descending length. Example: two 50-read
        // contigs of lengths 900 and 1200 come out as 1200 then 900, so the size limit drops the
        // smallest contigs.
        Collections.sort(context.contigs, new Comparator<Contig>() {
            public int compare(Contig contig, Contig contig1) {
                int readCountDiff = contig1.readCount - contig.readCount;
                if (readCountDiff != 0) {
                    return readCountDiff;
                }
                return contig1.getLength() - contig.getLength();
            }
        });

        for (int contigNumber = 0; contigNumber < overallNumberOfContigs; contigNumber++) {
            Contig contig = context.contigs.get(contigNumber);
            // Clearing each read's contig link here makes the unused-read pass below report these
            // reads as unused.
            if(contigNumber >= maximumNumberOfContigsToGenerate) {
                for(int i=0; i<contig.readCount; i++) {
                    contig.reads[i].contig = null;
                }
                continue;
            }

            if(overallNumberOfContigs> 1) {
                compositeProgress.beginSubtask(String.format("Creating contig %,d of %,d", contigNumber+1, overallNumberOfContigs));
            }
            else {
                compositeProgress.beginSubtask("Creating contig");
            }
            String contigName = "Contig " + (contigNumber+1);
            SequenceAlignmentDocument contigDocument = buildContigDocument(contig, reads, sequenceDocuments, refs, contigName, compositeProgress);
            if(overallNumberOfContigs> 1) {
                compositeProgress.beginSubtask(String.format("Saving contig %,d of %,d", contigNumber+1, overallNumberOfContigs));
            }
            else {
                compositeProgress.beginSubtask("Saving contig");
            }

            NucleotideSequenceDocument consensusSequence = new DefaultNucleotideSequence(contigName, ContigEditor.getConsensus(contig));
            // The single-contig flag is true only when exactly one contig exists overall.
            apiAssemblerCallback.addContigDocument(contigDocument, consensusSequence, overallNumberOfContigs == 1 && contigNumber == 0, compositeProgress);
        }

        // Every read not in an output contig is reported as unused. A pair whose reads are both
        // unused is reported once, from its lower index; a read whose mate did make it into a
        // contig is reported on its own.
        for (int i = 0; i < reads.length; i++) {
            ContigRead contigRead = reads[i];
            if(contigRead.contig != null) {
                continue;
            }
            NucleotideSequenceDocument readSequence = sequenceDocuments.get(i);
            int otherIndex = contigRead.mateIndex;
            SequenceAlignmentDocument.ReferencedSequence referencedSequence = refs != null ? refs.get(contigRead.sequenceIndex) : null;
            if(otherIndex >= 0 && reads[otherIndex].contig == null) {
                if(otherIndex < i) {
                    continue;
                }
            
                NucleotideSequenceDocument otherSequence = sequenceDocuments.get(otherIndex);
                SequenceAlignmentDocument.ReferencedSequence otherReferencedSequnece = (refs != null ? refs.get(contigRead.mateIndex) : null);
                apiAssemblerCallback.addUnusedRead(new AssemblerInput.Read(readSequence, otherSequence, contigRead.expectedMateDistance, reads[otherIndex].expectedMateDistance, referencedSequence, otherReferencedSequnece), ProgressListener.EMPTY);
            }
            else {
                apiAssemblerCallback.addUnusedRead(new AssemblerInput.Read(readSequence, referencedSequence), ProgressListener.EMPTY);
            }
        }
    }

    /**
     * Builds one alignment document for a contig. Reads are sorted by start position, and each
     * read's place in that order is stored in spare so mates can be linked by row. Every read is
     * padded so all rows span from the earliest start to the latest end. Example: span 0 to 1000
     * and a read starting at 120 with gapped length 150 get 120 leading and 730 trailing pad
     * positions.
     */
    private static SequenceAlignmentDocument buildContigDocument(Contig contig, ContigRead[] reads, List<? extends SequenceDocument> sequenceDocuments, List<SequenceAlignmentDocument.ReferencedSequence> refs, String contigName, ProgressListener progress) throws DocumentOperationException.Canceled {
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        int readCount = contig.readCount;
        // Must run before the span is computed, since it moves start positions and gaps from
        // trimmed to full-sequence coordinates.
        trimReadsToContig(contig, sequenceDocuments);

        Arrays.sort(contig.reads, 0, readCount, new Comparator<ContigRead>() {
            public int compare(ContigRead contigRead, ContigRead contigRead1) {
                return contigRead.contigStart - contigRead1.contigStart;
            }
        });
        for(int i=0; i<readCount; i++) {
            ContigRead read = contig.reads[i];
            read.spare = i;
            start = Math.min(start, read.getStart());
            end = Math.max(end, read.getEnd()+1);
        }

        SequenceDocument[] assemblySequences = new SequenceDocument[readCount];
       for(int i=0; i<readCount; i++) {
            // Progress and cancel are checked on every 1000th read.
            if(i%1000 == 0 && progress.setProgress(i, readCount)) {
                throw new DocumentOperationException.Canceled();
            }

           ContigRead read = contig.reads[i];
           SequenceDocument source = sequenceDocuments.get(read.sequenceIndex);
           assemblySequences[i] = FastReferenceSequenceAssembly.createContigSequence(
                   read.contigStart-start,
                   end - (read.contigStart + read.getGappedLength()),
                   read.gaps,
                   read.reversed, source, null, readCount >= 10000);
        }
        DefaultAlignmentDocument assembly = new DefaultAlignmentDocument(assemblySequences, null, null, contigName);
        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        assembly.setContig(true);
        // Mates are linked only when both reads lie in this contig, using the sorted row numbers
        // saved in spare.
        for(int i=0; i<readCount; i++) {
            ContigRead read = contig.reads[i];
            if(read.mateIndex >= 0) {
                ContigRead other = reads[read.mateIndex];
                if(other.contig == contig) {
                    assembly.setMates(i, other.spare, read.getSignedLength());
                }
            }
        }
        if(refs != null) {
            for(int i=0; i<readCount; i++) {
                SequenceAlignmentDocument.ReferencedSequence ref = refs.get(contig.reads[i].sequenceIndex);
                if(ref != null) {
                    assembly.setReferencedSequence(i, ref);
                }
            }
        }

        return assembly;
    }

    /**
     * Converts reads that were indexed trimmed back to the full untrimmed sequence. Such reads are
     * found by a length mismatch between the stored sequence and the read's ungapped length. The
     * start moves left by the trim on the read's leading side, which is the right trim for
     * reversed reads. Example: a forward read at 50 with a left trim of 5 moves to 45, and its
     * gaps are shifted by 5.
     */
    private static void trimReadsToContig(Contig contig, final List<? extends SequenceDocument> sequenceDocuments) {
        int readCount = contig.readCount;
        for(int i=0; i<readCount; i++) {
            ContigRead read = contig.reads[i];
            SequenceCharSequence sequenceCharSequence = sequenceDocuments.get(read.sequenceIndex).getCharSequence();
            if(sequenceCharSequence.length() != read.getUngappedLength()) {
                SequenceDocument sequence = sequenceDocuments.get(read.sequenceIndex);
                int trimLeft1 = FastReferenceSequenceAssembly.trimLength(sequence, true);
                int trimRight1 = FastReferenceSequenceAssembly.trimLength(sequence, false);
                assert(read.getUngappedLength() + trimLeft1 + trimRight1 == sequenceCharSequence.length());
                if(read.reversed) {
                    read.contigStart -= trimRight1;
                    read.gaps = read.gaps.offsetBy(trimRight1);
                }
                else {
                    read.contigStart -= trimLeft1;
                    read.gaps = read.gaps.offsetBy(trimLeft1);
                }
                // After this, the read's ungapped length equals the full sequence length, so a
                // second call leaves the read unchanged.
                read.ungappedLength = sequenceCharSequence.length();
            }
        }
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        return true;
    }
}
