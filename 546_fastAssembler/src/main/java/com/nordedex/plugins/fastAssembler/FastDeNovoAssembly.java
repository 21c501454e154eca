/*
 * Builds contigs from sequencing reads without a reference: reads, and any contigs supplied as
 * input, are loaded into a word index, candidate hits are ranked in a sorted set, and a main loop
 * takes the best remaining hit to start, extend, merge or circularise a contig. A single
 * AssemblyState carries the read array, contig list, a cache of read ids to re-analyse and the
 * statistics through every phase, while two gates handed to the hit handler are switched between
 * phases. The order is fixed: load all reads, index, analyse, build contigs, merge short overlaps,
 * fine tune, then emit contigs, unused reads and an HTML report through a callback. assembleInput
 * wraps the same pipeline for callers that want the results gathered into one object.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException.Canceled;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.IntList;
import com.nordedex.utilities.Gate;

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

import unnamed.DebugLog;
import unnamed.GapList;
import unnamed.IndexBuilder;
import unnamed.BlastOutput;

/**
 * No reference sequence de novo assembler
 */
public class FastDeNovoAssembly extends Assembler {

    /**
     * Process-wide static switches: being mutable statics, a change affects every assembly started
     * afterwards in the same JVM, not just one instance; of these, assemble reads only
     * trySpecialMerge directly.
     */
    public static boolean useFastPath = false;
    public static boolean useSingleThread = true;
    public static boolean useOverlapCache = true;
    public static boolean trySpecialMerge = false;
    public static boolean logProgressDetail = false;
    public static boolean skipIndex = false;
    public static boolean enableTiming = false;
    public static boolean verboseOutput = false;
    public static boolean filterShortReads = true;

    public static final int MIN_SEQUENCES = 30;


    /**
     * Declares that no reference sequence is taken, which matches assemble building every contig
     * purely from the reads and from contigs given as input.
     */
    public ReferenceSequenceSupport getReferenceSequenceSupport() {
        return ReferenceSequenceSupport.NoReferenceSequence;
    }

    @Override
    public String getUniqueId() {
        return "Geneious.deNovo";
    }

    public String getName() {
        return "Geneious";
    }

    /**
     * True because assemble accepts whole contigs in its input: any read that arrives with a
     * contig is loaded through addDocumentReads, keeping its existing placement.
     */
    public boolean supportsInputContigs() {
        return true;
    }

    /**
     * Trim regions are honoured here: trimRead and addDocumentReads cut the trimmed ends before
     * indexing, and syncSequenceLengths restores the full length before output.
     */
    public boolean handlesTrimAnnotations() {
        return true;
    }

    @Override
    public ContigOutputSupport getContigOutputSupport() {
        // outputContigs hands every emitted contig to the callback together with a consensus
        // sequence built from it.
        return ContigOutputSupport.ContigsAndConsensus;
    }

    @Override
    public boolean providesUnusedReads() {
        return true;
    }

    public Options getOptions(OperationLocationOptions options, AssemblerInput.Properties properties) {
        // assemble casts its Options argument back to FastAssemblyOptions, so only options built
        // here, or of that class, can be passed to it.
        return new FastAssemblyOptions(false, properties, options);
    }

    /**
     * When set, verifyContigs checks each contig's consensus after fine tuning and logs the time
     * spent; results are not altered by it.
     */
    public static boolean verifyConsensus = false;

    private static final String BUILDING_CONTIGS = "Building contigs";
    /**
     * Match and mismatch scores for the NucleotideScores built at the start of each assemble call;
     * the error corrector gets the match score and the negated mismatch score, 25 with the default
     * of -25. Being static, a change applies to later runs only.
     */
    public static int matchScore = 5;
    public static int mismatchScore = -25;

    /**
     * Convenience entry for a plain list of reads: it wraps the list into an AssemblerInput
     * through raw-type casts and delegates to assembleInput.
     */
    public static AssemblyResult assembleDocuments(final FastAssemblyOptions options, List<? extends SequenceDocument> documentList, ProgressListener progressListener) throws DocumentOperationException {
        return assembleInput(options, new AssemblerInput(Collections.emptyList(), (List) documentList, (List) null), progressListener);
    }

    /**
     * Runs a fresh assembler with a callback that gathers everything into one AssemblyResult;
     * contigs and contigSequences are added in the same callback call, so entry i of one always
     * belongs to entry i of the other.
     */
    public static AssemblyResult assembleInput(final FastAssemblyOptions options, AssemblerInput documentList, ProgressListener progressListener) throws DocumentOperationException {
        FastDeNovoAssembly assembler = new FastDeNovoAssembly();
        final AssemblyResult result = new AssemblyResult();
        result.contigs = new ArrayList<SequenceAlignmentDocument>();
        result.contigSequences = new ArrayList<NucleotideSequenceDocument>();
        result.unusedReads = new ArrayList<NucleotideSequenceDocument>();
        // The addToApp flag is ignored here, and an unused pair is flattened so both the read and
        // its mate appear in unusedReads.
        FastAssemblerCallback callback = new FastAssemblerCallback() {
            public void addContigDocument(SequenceAlignmentDocument alignment, NucleotideSequenceDocument consensusSequence, boolean addToApp, ProgressListener progressListener1) throws DocumentOperationException {
                result.contigs.add(alignment);
                result.contigSequences.add(consensusSequence);
            }

            public void addUnusedRead(AssemblerInput.Read read, ProgressListener progressListener1) throws DocumentOperationException {
                result.unusedReads.add(read.getRead());
                if (read.getMate() != null) {
                    result.unusedReads.add(read.getMate());
                }
            }
        };
        assembler.assemble(options, documentList, progressListener, callback);
        // The report is read only after assemble returns, because assemble adds its report text
        // through the callback near the end of the run.
        result.reportText = callback.getReport();
        return result;
    }

    /**
     * Main pipeline; each phase reads the state left by the one before, so the order of the steps
     * below matters. The tracker held in the state is closed in the finally block even when the
     * run is canceled or fails.
     */
    public void assemble(Options options, AssemblerInput documentList, ProgressListener progressListener, Callback callback) throws DocumentOperationException {
        // Fixed to true, so the paired-analysis stages and the matching progress-weight layouts
        // below are the ones taken.
        boolean usePaired = true;
        FastAssemblyOptions options1 = (FastAssemblyOptions) options;
        long startWallTime = SystemUtilities.milliTime();
        long startThreadTime = SystemUtilities.getCurrentThreadCpuTime();
        long startJvmTime = SystemUtilities.getJavaVirtualMachineCpuTime();

        // Reads are addressed by int id, as indexes into contigReads and into the sequence lists,
        // so a count above Integer.MAX_VALUE is rejected before anything is allocated.
        long readCountLong = documentList.getNumberOfReadSequences();
        if (readCountLong > Integer.MAX_VALUE) {
            throw new DocumentOperationException("Geneious de novo assembler can't support more than " + Integer.MAX_VALUE + " sequences");
        }
        int readCount = (int) readCountLong;

        TreeSet<ContigRead> sortedReads = new TreeSet<ContigRead>();
        NucleotideScores alignmentScores = new NucleotideScores(matchScore, mismatchScore);
        int k = options1.getIndexWordLength();
        int extension = options1.getWordLengthDifference();

        long maxSequenceLength = options1.getAssemblerProperties().getMaximumSequenceLength();
        // For tiny inputs on default settings outside tests (at most 10 reads, all under 10000
        // long), the word length is capped at 12, or at 10 when there are at most 2 reads under
        // 5000, and the extension is dropped to 0. Example: 2 reads of 3000 with k=14 and
        // extension 2 become k=10, extension 0, and a log line records it.
        if (!options1.isCustomSelected() && readCount <= 10 && !TestGeneious.isRunningTest() && maxSequenceLength < 10000) {
            boolean override = false;
            if (k  > 12) {
                k = 12;
                override = true;
            }
            if (readCount <= 2 && maxSequenceLength < 5000 && k > 10) {
                k = 10;
                override = true;
            }
            if (extension > 0) {
                extension = 0;
                override = true;
            }
            if (override) {
                DebugLog.log("This assembly is tiny. Overriding index word length to be "+k+" and extension to be "+extension+" to avoid overhead of creating a big index");
            }
        }
        // Both gates start open and are handed to the hit handler; pairMatchGate is closed once
        // analysis ends and reopened only around reanalyzeReads, while generateFinalContigsGate is
        // closed just before contig building starts.
        Gate generateFinalContigsGate = new Gate(true);
        Gate pairMatchGate = new Gate(true);

        boolean onlyPairedDeNovo = options1.isOnlyUsePairedHitsDeNovo();

        // The index is built for word length k and the ambiguity option, and the hit collector is
        // sized for readCount reads; reads are added to it one by one during loading.
        BlastOutput blastOutput = new BlastOutput(IndexBuilder.build(k, options1.getMaxAmbiguity()), alignmentScores, readCount);
        blastOutput.setFilterLimit(options1.getFilterRepeatsLimit());

        // Despite its name, this variable receives the maximum gap size when gaps are allowed and
        // 0 otherwise; it is passed into AssemblyState as is.
        int maxAmbiguity = 0;
        if (options1.getEffectiveMaxGaps() > 0) {
            maxAmbiguity = options1.getMaxGapSize();
        }

        final ContigRead[] contigReads = new ContigRead[readCount];
        // State shared by every phase; it holds the same contigReads array the pair filter and hit
        // handler capture, so changes made through either are seen by both.
        final AssemblyState state = new AssemblyState(blastOutput, contigReads, maxAmbiguity, usePaired, options1.getMinimumWordLength(), options1.getMaximumWordLength(),
                options1.getWordLength() >= 10, options1.getMemoryVsSpeedLimit(), options1.getMaxMismatches(), options1.getEffectiveMaxGaps(),
                options1.isDontMergeVariantContigs(), options1.getDontMergeMaxCoverage(), options1.isMergeHomopolymerVariants(),
                options1.isProduceScaffolds(), options1.isLinkShortOverlaps());
        // The finished field carries the circularise option: it enables the circularisation branch
        // of the main loop and changes how the pair filter treats reads within one contig.
        state.finished = options1.isCircularizeContigs();
        final AssemblyStatistics stats = state.stats;
        options1.calculateMemoryRequirements(stats);

        try {

            // When paired reads are used, analyzeRemaining also disables and removes the mate of
            // every read it drains from the cache.
            state.markReads = options1.isUsePairedReads();

            blastOutput.setExtension(extension);
            blastOutput.setMinIdentity(0.9f);
            BlastOutput.Config config = FastReferenceSequenceAssembly.createConfig(options1);
            int effectiveLength = options1.getWordLength();
            // Grading from the word length: up to 10 gives 1, 11 to 13 gives 2, 14 and above gives
            // 3. Example: a word length of 12 gives grading 2.
            config.setGrading(effectiveLength <= 10 ? 1 : effectiveLength <= 13 ? 2 : 3);
            config.setCachedThreads(options1.getEffectiveMaxGaps());

            if (options1.getEffectiveMaxGaps() > 0) {
                config.setMaxAmbiguity(options1.getMaxGapSize());
            }

            // Only the plugin's own callback type receives the statistics object; any other
            // Callback implementation simply gets the report text at the end.
            if (callback instanceof FastAssemblerCallback) {
                ((FastAssemblerCallback) callback).setStatistics(stats);
            }

            // Two reads count as the same when they are one read, or when they already share a
            // contig, unless circularisation is requested and that contig is still linear; those
            // in-contig hits can then still reach the circularisation branch of the main loop.
            config.setPairFilter(new BlastOutput.Config.PairFilter() {
                public boolean isSame(int readIndex1, int readIndex2) {
                    if (readIndex1 == readIndex2) {
                        return true;
                    }
                    ContigRead read = contigReads[readIndex1];
                    if (read.sharesContigWith(contigReads[readIndex2])) {
                        return !state.finished || read.contig.isCircular();
                    }

                    return false;
                }
            });

            // The hit handler gets both gates, the read array, the statistics and the state, plus
            // word length plus extension as its length value.
            config.setHitHandler(new HitFilter(generateFinalContigsGate, pairMatchGate, contigReads, stats, state, effectiveLength + extension));


            AssemblerInput.Reads reads = documentList.getReads();


            int readsProcessed = 0;
            // Read id i always maps to entry i of this list, and of referencedSequences when
            // present, because both loaders add a document and fill contigReads[nextReadId] in the
            // same step; output looks documents up by that id.
            List<NucleotideSequenceDocument> sequences = new ArrayList<NucleotideSequenceDocument>(readCount);
            List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences = null;
            state.sequences = sequences;

            // Referenced sequences are gathered only when the input asks for them on the contig;
            // when this list is non-null, buildContigDocument builds every contig in memory.
            if (documentList.isSetReferencedDocumentsOnContig()) {
                referencedSequences = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>(readCount);
            }
            
            CompositeProgressListener subProgress;
            // Each weight belongs to one beginSubtask call below, in order: loading, indexing, the
            // numbered analysis steps, building contigs, final merging, fine tuning and creating
            // documents. With the second pass there are 11 calls, without it 10, so adding or
            // removing a stage needs a matching weight.
            if (usePaired) {
                if (FeatureFlags.useSecondPass) {
                    subProgress = new CompositeProgressListener(progressListener, 2.0, 8.0, 8.0, 2.0, 11.0, 2.0, 5.0, 50.0, 5.0, 5.0, 10.0);
                } else {
                    subProgress = new CompositeProgressListener(progressListener, 2.0, 8.0, 8.0, 2.0, 13.0, 5.0, 50.0, 5.0, 5.0, 10.0);
                }
            } else {
                subProgress = new CompositeProgressListener(progressListener, 2.0, 8.0, 2.0, 18.0, 50.0, 5.0, 5.0, 10.0);
            }
            subProgress.beginSubtask("Loading reads");
            // Each iteration consumes either one read with its optional mate or a whole input
            // contig; the returned next id advances readsProcessed by 1, 2 or the contig's
            // sequence count until every one of the readCount slots is filled.
            while (readsProcessed < readCount) {
                AssemblerInput.Read read;
                try {
                    read = reads.getNextReadPair();
                } catch (IllegalStateException ex) {
                    // Rethrown with the loaded and expected counts attached, so a gap between the
                    // reported read count and the reads actually supplied can be traced.
                    throw new IllegalStateException("readsProcessed=" + readsProcessed + " readCount=" + readCount, ex);
                }
                SequenceAlignmentDocument contig = read.getContig();
                int nextId;
                if (contig != null) {
                    nextId = addDocumentReads(readCount, blastOutput, contigReads, state, readsProcessed, sequences, referencedSequences, subProgress, contig);
                } else {
                    nextId = addSingleRead(readCount, onlyPairedDeNovo, blastOutput, contigReads, state, readsProcessed, sequences, referencedSequences, subProgress, read);
                }
                readsProcessed = nextId;
            }
            subProgress.beginSubtask("Indexing reads");
            // Indexing waits until every read has been added, since all hit searches below run
            // against the complete index.
            blastOutput.index(subProgress);

            // The corrector returns the index that every later step uses, so blastOutput is
            // reassigned rather than kept.
            if (FeatureFlags.useErrorCorrector) {
                ErrorCorrector corrector = new ErrorCorrector(blastOutput, contigReads, state, config, matchScore, -mismatchScore, options1.getMaximumWordLength(), options1.getMinimumWordLength());
                blastOutput = corrector.correct(10);
            }

            // Counts the numbered analysis steps for "step n of m" messages: one base step, plus
            // repeat tracking, plus two paired passes, plus the optional second pass. Example: no
            // repeat tracking and no second pass gives 3, so messages read "step 1 of 3" and so
            // on.
            int totalStages = 1;
            if (AssemblyState.trackRepeats) {
                totalStages++;
            }
            if (usePaired) {
                totalStages++;
                totalStages++;
                if (FeatureFlags.useSecondPass) {
                    totalStages++;
                }
            }

            String progressPrefix = "Analyzing reads step ";
            // With a single stage the " of m" suffix is left out, so the message reads just
            // "Analyzing reads step 1".
            String progressPostfix = totalStages > 1 ? " of " + totalStages : "";
            int progressNumber = 1;
            subProgress.beginSubtask(progressPrefix + progressNumber + progressPostfix);

            final long analyzeReadStart = System.currentTimeMillis();
            // Repeat preprocessing is optional; its time is recorded as the first of the three
            // analysis timings logged below.
            if (AssemblyState.trackRepeats) {
                ReadPreprocessor.process(blastOutput, state, readCount, subProgress);
                progressNumber++;
            }
            stats.analyzingReads1Time += System.currentTimeMillis() - analyzeReadStart;

            subProgress.beginSubtask(progressPrefix + progressNumber + progressPostfix);
            if (usePaired) {
                final long analyzePairedHitsStart = System.currentTimeMillis();
                ReadPairAnalyzer.analyzeReads(subProgress, blastOutput, state, config, contigReads, stats);
                progressNumber++;
                subProgress.beginSubtask(progressPrefix + progressNumber + progressPostfix);
                final long analyzeReadStart1 = System.currentTimeMillis();
                ReadPairAnalyzer.analyzeReadsWithTempStorage(subProgress, blastOutput, state, config, contigReads, stats);
                progressNumber++;
                subProgress.beginSubtask(progressPrefix + progressNumber + progressPostfix);
                stats.analyzingReads2Time += System.currentTimeMillis() - analyzeReadStart1;
                stats.updatePeaks();
                // The index is closed once both paired analyses have run and the peak statistics
                // are recorded; nothing later in this method queries it directly again.
                blastOutput.close();

                if (FeatureFlags.useSecondPass) {
                    ReadPairAnalyzer.analyzeInPartitions(subProgress, state, config, contigReads, stats);
                    progressNumber++;
                    subProgress.beginSubtask(progressPrefix + progressNumber + progressPostfix);
                }
            }

            // From here on the hit handler runs with pair matching gated off, except around the
            // reanalysis call inside the main loop.
            pairMatchGate.set(false);

            Object contigIndex = null;

            final long analyzeReadStart2 = System.currentTimeMillis();
            // Fills sortedReads with the first set of candidate hits; the main loop and bestScore
            // treat the first element of this set as the one to take next.
            ReadPairAnalyzer.runPairedIterations(subProgress, sortedReads, state, config, contigReads, false, false, "", false, false, false);
            stats.analyzingReads3aTime += System.currentTimeMillis() - analyzeReadStart2;
            DebugLog.log("timeSpentAnalyzingReads=%,d and %,d and %,d", new Object[]{stats.analyzingReads1Time, stats.analyzingReads2Time, stats.analyzingReads3aTime});

            subProgress.beginSubtask(BUILDING_CONTIGS);

            double progress = 0;
            int remainingSequences = 0;
            long updateProgress = System.currentTimeMillis();
            final boolean isTest = TestGeneious.isRunningTest();
            float pendingVerifyScore = 20000;

            long lastPairedUpdate = 0;

            // Number of high-scoring entries at the front of the set, shown in progress and
            // decremented as they are consumed.
            stats.pairedHitsLeft = countLeadingPaired(sortedReads);
            float removeThreshold = options1.getReanalyzeThreshold();
            // Reanalysis threshold: the current top score minus the reanalyze threshold. Example:
            // a top score of 500 and a threshold of 50 give 450, so a later hit scoring 450 or
            // less triggers analyzeRemaining while the cache holds reads.
            float bestScore = bestScore(sortedReads) - removeThreshold;
            // Set only from the Stop feedback action, outside the loop's own control flow; atomic
            // so the loop sees the change.
            final AtomicBoolean stopped = new AtomicBoolean(false);

            // The Stop action is offered only for assemblies with at least 10 reads or a maximum
            // sequence length of at least 10000, and it is removed again after the loop.
            boolean showStopAction = readCount >= 10 || maxSequenceLength >= 10000;

            boolean hasRunSmallAssembly = true;

            boolean finalReanalyzeRuns = true;

            String stopFeedback = "Stop";

            if (showStopAction) {
                progressListener.addFeedbackAction(stopFeedback, "Stops the assembly now and saves the currently generated contigs", new SimpleListener() {
                    public void objectChanged() {
                        stopped.set(true);
                        stats.wasStopped = true;
                    }
                });
            }

            boolean pairMatchesEnabled = true;
            generateFinalContigsGate.set(false);

            // Both flags start true only when short overlaps are to be linked and a mate-distance
            // cutoff was recorded while loading; each then triggers one extra pass once hit scores
            // fall below 1.
            boolean reanalyzePending = false;
            boolean hasRemovedReads = options1.isLinkShortOverlaps() && state.hasCutoff();
            boolean hasPendingSmall = options1.isLinkShortOverlaps() && state.hasCutoff();

            // The state keeps a reference to the very set this loop consumes, so entries added
            // through the state land in the same ordering.
            state.activeReads = sortedReads;

            // process all of the matched reads looking for pairs of matches
            while (!stopped.get() && (hasPendingSmall || hasRemovedReads || reanalyzePending || !sortedReads.isEmpty() || state.cache.size > 0) &&
                    ((state.finished && stats.circularCandidates > 0) || stats.getContigCount() > 1
                            || stats.numberOfSequencesNotInContigs > 0)) {
                // The loop keeps going while Stop has not been pressed, work remains (hits, cached
                // reads, a pending pass) and something is still joinable: more than one contig,
                // reads outside contigs, or circularisation candidates.
                stats.setHitsSize(sortedReads.size());
                // The two empty-set branches refill the set, by reanalysing with pair matching
                // briefly open or by re-evaluating contigs with pending reads and draining the
                // cache, and neither counts as a loop iteration.
                if (sortedReads.isEmpty() && reanalyzePending) {
                    pairMatchGate.set(true);
                    ReadPairAnalyzer.reanalyzeReads(state, config, subProgress);
                    pairMatchGate.set(false);
                    ReadPairAnalyzer.runPairedIterations(subProgress, sortedReads, state, config, contigReads, false, false, "", false, false, finalReanalyzeRuns);
                    reanalyzePending = false;
                    continue;
                } else if (sortedReads.isEmpty() && state.cache.size > 0) {
                    for(Contig contig : state.contigs) {
                        if (contig.pendingCount > 0) {
                            contig.reevaluate(state, false);
                        }
                    }
                    bestScore = analyzeRemaining(progressListener, stats, sortedReads, contigReads, state, config, removeThreshold, stopped);
                    continue;
                } else {
                    stats.loopIterations++;
                }
                // The best entry is only peeked here; it is removed further down, after every
                // deferral check, so a deferred hit stays queued for the next pass.
                Iterator<ContigRead> iterator = sortedReads.iterator();
                ContigRead next = iterator.hasNext() ? iterator.next() : null;

                // An entry whose alignment was cleared elsewhere no longer has anything to apply
                // and is discarded.
                if (next != null && next.alignment == null) {
                    iterator.remove();
                    continue;
                }
                // Once the best remaining score drops below 1, or the set is empty, one more
                // paired pass runs with the ninth argument set; an overlap merge below sets the
                // flag again, so this can repeat.
                if (hasRemovedReads) {
                    if(next == null  || next.alignment.score < 1) {
                        hasRemovedReads = false;
                        ReadPairAnalyzer.runPairedIterations(subProgress, sortedReads, state, config, contigReads, false, false, "", true, false, finalReanalyzeRuns);
                        continue;
                    }
                }
                // Runs once per assembly: when scores fall below 1, short overlaps are linked, the
                // set is cleared and rebuilt with the tenth argument set, and the flag is never
                // set again.
                if(hasPendingSmall) {
                    if(next == null  || next.alignment.score < 1) {
                        ShortOverlapLinker.linkShortOverlaps(state);
                        hasPendingSmall = false;
                        sortedReads.clear();
                        ReadPairAnalyzer.runPairedIterations(subProgress, sortedReads, state, config, contigReads, false, false, "", false, true, finalReanalyzeRuns);
                        continue;
                    }
                }

                // At this point next is non-null, since an empty set is caught by the branches
                // above. Its alignment is refreshed first, because contigs may have changed since
                // the hit was queued.
                next.updateAlignment(state, next.alignment);

                // A hit at or below the threshold is not applied while the cache holds reads; the
                // cache is drained and re-analysed first and a new threshold is taken.
                if (next.alignment.score <= bestScore && state.cache.size > 0) {
                    bestScore = analyzeRemaining(progressListener, stats, sortedReads, contigReads, state, config, removeThreshold, stopped);

                    continue;
                }

                // A hit counts as paired when it is high-scoring or marks an overlap between
                // contig ends; only such hits are taken when only paired hits are allowed.
                boolean isHighScoring = next.isHighScoring();
                boolean isPaired = isHighScoring || next.alignment.contigOverlap;

                // At the first unpaired hit, provided every match so far was paired and new paired
                // matches happened since the last check, fresh pairs are sought first. Example: 40
                // paired of 40 matches with lastPairedUpdate 0 triggers it and records 40; it
                // won't trigger again until pairedMatchesDone grows.
                if (!isPaired && stats.pairedMatchesDone > lastPairedUpdate && stats.pairedMatchesDone == stats.matchesDone) {
                    if (state.cache.size > 0) {
                        bestScore = analyzeRemaining(progressListener, stats, sortedReads, contigReads, state, config, removeThreshold, stopped);
                        continue;
                    }
                    final long startCache = System.currentTimeMillis();
                    ReadPairAnalyzer.runPairedIterations(subProgress, sortedReads, state, config, contigReads, pairMatchesEnabled, stats.matchesDone == stats.pairedMatchesDone, BUILDING_CONTIGS + ": " + stats.getProgressMessage() + "<br>", false, false, finalReanalyzeRuns);
                    stats.analyzingReads3bTime += System.currentTimeMillis() - startCache;

                    boolean shouldSearchPairs = !sortedReads.isEmpty() && sortedReads.iterator().next().isHighScoring();

                    DebugLog.log("Did %,d paired matches, generating %,d contigs (%,d sequences used, %,d sequences left) before %s",
                            new Object[]{stats.pairedMatchesDone, state.contigs.size(), state.reads.length - stats.numberOfSequencesNotInContigs,
                            stats.numberOfSequencesNotInContigs, shouldSearchPairs ? "Searching for fresh pair matches" : "starting on non-paired matches"});


                    lastPairedUpdate = stats.pairedMatchesDone;

                    stats.pairedHitsLeft = countLeadingPaired(sortedReads);

                    continue;
                }
                if (isHighScoring) {
                    stats.pairedHitsLeft--;
                }

                if (!isPaired && !hasRunSmallAssembly && state.hasCutoff() && trySpecialMerge) {
                    hasRunSmallAssembly = true;
                    boolean canUse = ShortOverlapLinker.canLinkShortOverlaps(state);
                    if (canUse) {
                        ReadPairAnalyzer.runPairedIterations(subProgress, sortedReads, state, config, contigReads, false, false, "", true, false, finalReanalyzeRuns);
                        continue;
                    }
                }

                // With only paired hits allowed, contig building ends at the first hit that is
                // neither high-scoring nor a contig-end overlap.
                if (!isPaired && onlyPairedDeNovo) {
                    break;
                }

                // From here the hit is consumed whether or not it gets applied.
                iterator.remove();

                FlaggedAlignment alignment = next.alignment;

                boolean matchHandled = false;
                // A contig-end overlap either sets the overhang of a single contig, making it
                // circular with a length equal to the absolute offset, or merges the mate's contig
                // into this read's contig. A mate with no contig first becomes a one-read contig,
                // and the counters move it out of the unplaced pool.
                if (alignment.contigOverlap) {
                    final long start = System.currentTimeMillis();
                    FlaggedAlignment result = ShortOverlapLinker.findOverlap(state, next, null);
                    if (result != null) {
                        matchHandled = true;

                        final Contig contig1 = next.contig;
                        Contig contig2 = state.reads[next.mateIndex].contig;
                        if (contig2 == null) {
                            contig2 = state.createContig(state.reads[next.mateIndex]);
                            stats.newContigCount++;
                            stats.numberOfSequencesNotInContigs--;
                            stats.addContigs(1, false);
                        }

                        boolean isMergeRequired = false;

                        if (contig1 == contig2) {
                            // Within one contig only a forward overlap can close it into a circle,
                            // so a reversed result at this point stops the run with an exception.
                            if (result.reversed) {
                                throw new IllegalStateException();
                            }
                            contig1.setOverhang(state, Math.abs(result.getRelativeOffset()));
                        } else {
                            isMergeRequired = true;
                            if (!contig1.mergeContig(state, contig2, result.getRelativeOffset(), result.reversed)) {
                                throw new IllegalStateException();
                            }
                            state.onContigAdded(contig1);
                        }
                        stats.overlapMergingSuccess += System.currentTimeMillis() - start;
                        stats.overlapMergeCount++;
                        if (isMergeRequired) {
                            // contig2 is removed from the state only after its reads have been
                            // merged into contig1 and the timing recorded.
                            state.removeContig(contig2.contigIndex);
                        }
                        // A successful overlap merge asks for another paired pass once scores fall
                        // below 1.
                        hasRemovedReads = true;
                    } else {
                        stats.overlapMergingFail += System.currentTimeMillis() - start;
                    }
                } else {
                    // For an ordinary hit, alignment.sequenceNumber is the id of the other read.
                    ContigRead mateRead = contigReads[alignment.sequenceNumber];

                    if (isTest) {
                        float score = alignment.score;
                        // Test-only bookkeeping: the value steps down by 50 until it no longer
                        // exceeds the score. Example: a score of 19930 lowers 20000 to 19950 and
                        // then to 19900.
                        if (score < pendingVerifyScore) {
                            while (score < pendingVerifyScore) {
                                pendingVerifyScore -= 50;
                            }
                        }
                    }
                    Contig contig1 = next.contig;
                    Contig contig2 = mateRead.contig;

                    // Four cases by contig membership: both reads free, one of them placed, two
                    // different contigs, or both already in the same contig.
                    if (contig1 == null && contig2 == null) {
                        final long start = System.currentTimeMillis();
                        // Two free reads form a new contig, so two reads leave the unplaced count
                        // and one contig is added.
                        if (state.linkReads(next, mateRead, alignment)) {
                            stats.newContigCount++;
                            stats.numberOfSequencesNotInContigs -= 2;
                            stats.addContigs(1, false);
                            matchHandled = true;
                        }
                        stats.removeContigTime += System.currentTimeMillis() - start;
                    } else if (contig1 != null && contig2 == null) {
                        final long start = System.currentTimeMillis();
                        // The read already in the contig is passed first and the free read second;
                        // the boolean argument is true when next is that placed read and false in
                        // the mirrored call below.
                        boolean didMerge = contig1.tryAddSequence(state, next, mateRead, true, false, alignment);
                        if (didMerge) {
                            stats.sequencesAddedToContigs++;
                            matchHandled = true;
                            stats.numberOfSequencesNotInContigs--;
                            stats.addingSequencesToContigSuccess += System.currentTimeMillis() - start;
                            state.onContigAdded(contig1);
                        } else {
                            stats.addingSequencesToContigFail += System.currentTimeMillis() - start;
                        }
                    } else if (contig1 == null && contig2 != null) {
                        final long start = System.currentTimeMillis();
                        boolean didMerge = contig2.tryAddSequence(state, mateRead, next, false, false, alignment);
                        if (didMerge) {
                            stats.sequencesAddedToContigs++;
                            matchHandled = true;
                            stats.numberOfSequencesNotInContigs--;
                            stats.addingSequencesToContigSuccess += System.currentTimeMillis() - start;
                            state.onContigAdded(contig2);
                        } else {
                            stats.addingSequencesToContigFail += System.currentTimeMillis() - start;
                        }
                    } else if (contig1 != contig2) {
                        final long start = System.currentTimeMillis();
                        final boolean didMerge;
                        // The contig with more reads absorbs the other; on a tie contig2 absorbs
                        // contig1. The read arguments are swapped to match the absorbing contig.
                        if (contig1.getSequenceCount() > contig2.getSequenceCount()) {
                            didMerge = contig1.tryMerge(state, contig2, next, mateRead, true, false, alignment);
                            if (didMerge) {
                                state.onContigAdded(contig1);
                            }
                        } else {
                            didMerge = contig2.tryMerge(state, contig1, mateRead, next, false, false, alignment);
                            if (didMerge) {
                                state.onContigAdded(contig2);
                            }
                        }
                        if (didMerge) {
                            stats.mergingContigsSuccess += System.currentTimeMillis() - start;
                            stats.mergeContigCount++;
                            matchHandled = true;
                        } else {
                            stats.mergingContigsFail += System.currentTimeMillis() - start;
                        }
                    } else {
                        // Circularisation
                        if (state.finished && !contig1.isCircular()) {
                            final long start = System.currentTimeMillis();
                            if (contig1.tryCircularise(state, next, mateRead, alignment, false)) {
                                stats.circularizeContigsSuccess += System.currentTimeMillis() - start;
                                matchHandled = true;
                                stats.addContigs(-1, false);
                                stats.addContigs(1, true);
                            } else {
                                stats.circularizeContigsFail += System.currentTimeMillis() - start;
                            }
                        }
                    }
                }

                // Counters and progress change only for applied hits; progress updates at most
                // every 100 ms.
                if (matchHandled) {
                    stats.matchesDone++;
  
                    if (isHighScoring) {
                        stats.pairedMatchesDone++;
                    }

                    if (updateProgress < System.currentTimeMillis() - 100) {
                        // Progress is the fraction of reads already absorbed, excluding one read
                        // per contig, and never moves backwards. Example: 1000 reads, 100 unplaced
                        // and 20 contigs give 880/1000 = 0.88.
                        remainingSequences = readCount - (int) stats.numberOfSequencesNotInContigs - (int) stats.getContigCount();
                        double currentProgress = (((double) remainingSequences) / readCount);
                        if (currentProgress < progress) {
                            currentProgress = progress;
                        }
                        progress = currentProgress;

                        subProgress.setMessage(stats.getProgressMessage());
                        // A true return from setProgress means the user canceled, which aborts the
                        // whole run.
                        if (subProgress.setProgress(progress)) {
                            throw new Canceled();
                        }
                        updateProgress = System.currentTimeMillis();
                    }
                }
                // Every taken hit is cleared and marked used, applied or not, so this entry is not
                // retried.
                next.setAlignment(null, state, false);
                state.markUsed(next);
            }

            subProgress.beginSubtask("Final merging of short overlaps");
            // After Stop, the final merge is skipped so the contigs built so far are saved as they
            // are.
            if (!stopped.get()) {
                ContigMerger.mergeContigs(state, subProgress);
            }
  
            if (showStopAction) {
                progressListener.removeFeedbackAction(stopFeedback);
            }

            if (stats.pairedMatchesDone > 0 && isTest) {
                DebugLog.log("Did %,d paired matches of %d matches, generating %,d contigs from %,d sequences",
                        new Object[]{stats.pairedMatchesDone, remainingSequences, state.contigs.size(), readCount});
            }

            subProgress.beginSubtask("Fine tuning");
            // Fine tuning runs only when contig trimming is enabled, and its time goes into the
            // report.
            if (ContigEditor.trimEnabled) {
                long startTrim = System.currentTimeMillis();
                fineTuneContigs(subProgress, state, referencedSequences);
                stats.fineTuningTime += System.currentTimeMillis() - startTrim;
            }

            verifyContigs(state);
            // Temporary storage is released before output so it isn't held while contig documents
            // are written.
            state.tempStorage = null;

            subProgress.beginSubtask("Creating contig document");
            long start = System.currentTimeMillis();
            // Contigs beyond the input's maximum are not emitted; their reads come out as unused
            // reads instead.
            outputContigs(callback, sequences, referencedSequences, contigReads, state, subProgress, documentList.getMaximumNumberOfContigsToGenerate());
            stats.creatingResultsTime = System.currentTimeMillis() - start;
            stats.totalWallTime = SystemUtilities.milliTime() - startWallTime;
            stats.totalThreadTime = SystemUtilities.getCurrentThreadCpuTime() - startThreadTime;
            stats.totalJvmTime = SystemUtilities.getJavaVirtualMachineCpuTime() - startJvmTime;

            // The report is built before verifyCounters runs, because that check subtracts every
            // contig from the statistics.
            callback.addAssemblyReportText(stats.getHtmlReport());

            // Confirms that the counters kept up incrementally during assembly agree with the
            // final contigs; it changes the statistics, so it must come after the report.
            verifyCounters(state);
            
            if (stats.totalWallTime > 1000) {
                DebugLog.log("Assembly Duration: Wall Time: %,d milliseconds. Thread CPU Time: %,d milliseconds. JavaVM CPU Time: %,d milliseconds",
                        new Object[]{stats.totalWallTime,
                        stats.totalThreadTime,
                        stats.totalJvmTime});
            }
            if (TestGeneious.isRunningTest()) {
                DebugLog.log("Assembly Stats 1:" + stats.toString());
                DebugLog.log("Assembly Stats 2:" + config.getStatistics().toString());
            }
        } finally {
            // Runs on every exit path, including cancel and exceptions, so the tracker is always
            // closed.
            if (state.tracker != null) {
                state.tracker.close();
            }
        }

    }

    /**
     * Removes each remaining contig's count, length and incremental-consensus contribution; if
     * every update made during assembly was balanced, all four totals reach zero, which the
     * asserts check when assertions are enabled.
     */
    private void verifyCounters(AssemblyState state) {
        for (Contig contig : state.contigs) {
            state.stats.addContigs(-1, contig.isCircular());
            state.stats.addContigLength(-contig.consensus.length);
            if (contig.initialised) {
                state.stats.addContigsWithIncrementalConsensus(-1);
                state.stats.addIncrementalConsensusLength(-contig.consensus.length);
            }
        }
        assert state.stats.getContigCount() == 0;
        assert state.stats.numberOfContigsWithIncrementalConsensus == 0;
        assert state.stats.totalContigLength == 0;
        assert state.stats.incrementalConsensusLength == 0;
    }

    /**
     * Loads an input contig: each row is stripped of gaps and trimmed for indexing, while its
     * placement and internal gaps are rebuilt from the gapped row. Mate indexes local to the
     * contig become global ids, and out-of-range ones are dropped. Example: rows starting at id
     * 100 with mate index 3 give mate 103.
     */
    private int addDocumentReads(int totalNumberOfSequences, BlastOutput index, ContigRead[] contigReads, AssemblyState state, int nextReadId, List<NucleotideSequenceDocument> documentList, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences, CompositeProgressListener subProgress, SequenceAlignmentDocument contig) throws DocumentOperationException {

        final ContigRead[] contigReads1 = new ContigRead[contig.getNumberOfSequences()];
        int sequencesBefore = nextReadId;

        for (int i = 0, contigReads2Length = contigReads1.length; i < contigReads2Length; i++) {
            reportProgress(totalNumberOfSequences, nextReadId, subProgress);
            SequenceDocument ref = contig.getSequence(i);
            NucleotideSequenceDocument noGaps = (NucleotideSequenceDocument) SequenceExtractionUtilities.removeGaps(ref, false);
            documentList.add(noGaps);
            if (referencedSequences != null) {
                referencedSequences.add(contig.getReferencedSequence(i));
            }
            SequenceCharSequence charSeq = trimRead(noGaps, state, nextReadId);

            index.addSequence(charSeq);
            int mateIndex = contig.getMateIndex(i);
            int mateDistance = contig.getMateExpectedDistance(i);
            int mateNumber = -1;
            if (mateIndex >= 0 && mateIndex < contigReads1.length) {
                mateNumber = sequencesBefore + mateIndex;
            }

            // The read length comes from the trimmed, ungapped sequence that was indexed, so it
            // agrees with the index.
            final ContigRead thisRead = new ContigRead(nextReadId, charSeq.length(), mateNumber, mateDistance, state);
            SequenceCharSequence contigCharSequence = ref.getCharSequence();
            CharSequence seq = ref.getCharSequence().getInternalCharSequence();
            int trimStart = FastReferenceSequenceAssembly.trimLength(ref, true);
            int trimEnd = FastReferenceSequenceAssembly.trimLength(ref, false);
            // Start column is the row's leading gaps plus the front trim, plus any gaps left at
            // the front after trimming. Example: 5 leading gaps and a trim of 3 give start 8.
            thisRead.start = contigCharSequence.getLeadingGapsLength() + trimStart;
            if (trimStart > 0 || trimEnd > 0) {
                SequenceCharSequence sequenceCharSequence = SequenceCharSequence.valueOf(seq.subSequence(trimStart, seq.length() - trimEnd));
                thisRead.start += sequenceCharSequence.getLeadingGapsLength();
                seq = sequenceCharSequence.getInternalCharSequence();
            }

            // Gaps are taken from the trimmed internal sequence, so they are relative to the
            // read's own start.
            thisRead.setGaps(GapList.fromCharSequence(seq), state);

            thisRead.checkGaps();
            contigReads[nextReadId] = thisRead;
            contigReads1[i] = thisRead;
            nextReadId++;
        }
        Contig addedContig;
        // The contig is built from its reads, its range evaluated and its consensus computed, and
        // its index is set to its position in the list; these reads never enter the unplaced
        // count, unlike reads added by addSingleRead.
        addedContig = new Contig(totalNumberOfSequences, contigReads1);
        addedContig.evaluateRange(state, addedContig.minStart, addedContig.maxEnd, true, false, false);
        addedContig.updateConsensus(addedContig.sequenceCount, state);


        addedContig.contigIndex = state.contigs.size();
        state.contigs.add(addedContig);



        state.stats.addContigs(1, addedContig.isCircular());
        return nextReadId;
    }

    /**
     * A read and its mate take consecutive ids and each points at the other. The cutoff is the
     * smallest absolute expected mate distance seen over all pairs. Example: ids 10 and 11 with
     * distance -300 point at each other and cap the cutoff at 300. An unpaired read under
     * paired-only mode is rejected, though only after it has been added.
     */
    private int addSingleRead(int totalNumberOfSequences, boolean onlyPairedDeNovo, BlastOutput index, ContigRead[] contigReads, AssemblyState state, int nextReadId, List<NucleotideSequenceDocument> documentList, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences, CompositeProgressListener subProgress, AssemblerInput.Read read) throws DocumentOperationException {
        NucleotideSequenceDocument doc1 = read.getRead();
        reportProgress(totalNumberOfSequences, nextReadId, subProgress);
        documentList.add(doc1);
        if (referencedSequences != null) {
            referencedSequences.add(read.getReadReferencedDocument());
        }
        SequenceCharSequence charSeq = trimRead(doc1, state, nextReadId);

        index.addSequence(charSeq);
        int pairedRead = -1;
        int expectedDistanceForRead = 0;
        NucleotideSequenceDocument doc2 = read.getMate();
        if (doc2 != null) {
            pairedRead = nextReadId + 1;
            expectedDistanceForRead = read.getExpectedMateDistanceForRead();
            state.cutoff = Math.min(state.cutoff, Math.abs(expectedDistanceForRead));

        }

        contigReads[nextReadId] = new ContigRead(nextReadId, charSeq.length(), pairedRead, expectedDistanceForRead, state);
        nextReadId++;
        state.stats.numberOfSequencesNotInContigs++;
        if (doc2 != null) {
            reportProgress(totalNumberOfSequences, nextReadId, subProgress);

            documentList.add(doc2);
            if (referencedSequences != null) {
                referencedSequences.add(read.getMateReferencedDocument());
            }
            SequenceCharSequence charSeq1 = trimRead(doc2, state, nextReadId);

            index.addSequence(charSeq1);

            contigReads[nextReadId] = new ContigRead(nextReadId, charSeq1.length(), nextReadId - 1, read.getExpectedMateDistanceForMate(), state);
            nextReadId++;
            state.stats.numberOfSequencesNotInContigs++;
        } else if (onlyPairedDeNovo) {
            throw new DocumentOperationException("The 'Only use paired hits during assembly' setting is on, but an unpaired read (" + doc1.getName() + ") was found in the input sequences. Unpaired reads can't possibly generate paired hits and therefore can't be used with this setting on.");
        }
        return nextReadId;
    }

    /**
     * Progress and cancel are checked only on every 1000th read id, which keeps the cost low for
     * large inputs.
     */
    private void reportProgress(int totalNumberOfSequences, int nextReadId, CompositeProgressListener subProgress) throws Canceled {
        if (nextReadId > 0 && nextReadId % 1000 == 0) {
            subProgress.setProgress(nextReadId, totalNumberOfSequences);
            subProgress.setMessage(String.format("Loaded %,d of %,d", nextReadId, totalNumberOfSequences));
            if (subProgress.isCanceled()) {
                throw new Canceled();
            }
        }
    }

    /**
     * Drains the cache of read ids, removes and disables each read (and its mate when markReads is
     * set), re-analyses that subset into sortedReads and returns a new threshold taken from the
     * new top score. Stop surfaces as Canceled without the listener being canceled; 0 is then
     * returned and the loop exits on the stopped flag, while a real cancel is rethrown.
     */
    private float analyzeRemaining(ProgressListener progressListener, AssemblyStatistics stats, TreeSet<ContigRead> sortedReads, ContigRead[] contigReads, AssemblyState state, BlastOutput.Config config, float removeThreshold, AtomicBoolean stopped) throws DocumentOperationException {
        IntList cache = state.cache;
        try {
            int[] ints = cache.drain();
            for (int readId : ints) {
                ContigRead read = contigReads[readId];
                state.removeRead(read);
                read.enabled = false;
                if (state.markReads && read.mateIndex >= 0) {
                    ContigRead mate = contigReads[read.mateIndex];
                    mate.enabled = false;
                    state.removeRead(mate);
                }
            }
            long before = System.currentTimeMillis();
            stats.pairedHitsLeft += ReadPairAnalyzer.analyzeSubset(progressListener, sortedReads, state, config, contigReads, true, "Building contigs: " + stats.getProgressMessage() + "<br>", 0, ints, true, stopped, false, false);
            stats.analyzingReads3bTime += System.currentTimeMillis() - before;
            float bestScore1 = bestScore(sortedReads) - removeThreshold;
            cache.drain();
            return bestScore1;
        } catch (Canceled ex) {
            if (!progressListener.isCanceled() && stopped.get()) {
                return 0;
            } else {
                throw ex;
            }
        }
    }


    /**
     * Counts high-scoring entries from the front of the set and stops at the first one that isn't.
     * Example: high, high, low, high gives 2.
     */
    private static int countLeadingPaired(TreeSet<ContigRead> sortedReads) {
        int total = 0;
        for (ContigRead read : sortedReads) {
            if (!read.isHighScoring()) {
                return total;
            }
            total++;
        }
        return total;
    }

    /**
     * Score of the first entry of the set, or 0 when the set is empty; an entry there without an
     * alignment is treated as a broken state.
     */
    private static float bestScore(TreeSet<ContigRead> sortedReads) {
        if (sortedReads.isEmpty()) {
            return 0;
        }
        FlaggedAlignment alignment = sortedReads.iterator().next().alignment;
        if (alignment == null) {
            throw new IllegalStateException();
        }
        return alignment.score;
    }

    /**
     * Cuts the trimmed ends off and records the front trim length against the read id through
     * setReadScore. Example: length 100, front trim 5 and back trim 10 give the 85 characters from
     * 5 to 90.
     */
    private static SequenceCharSequence trimRead(SequenceDocument sequence, AssemblyState state, int sequenceId) throws DocumentOperationException {
        SequenceCharSequence charSeq = sequence.getCharSequence();
        int trimFront = FastReferenceSequenceAssembly.trimLength(sequence, true);
        int trimBack = FastReferenceSequenceAssembly.trimLength(sequence, false);
        if (trimFront > 0 || trimBack > 0) {
            charSeq = charSeq.subSequence(trimFront, charSeq.length() - trimBack);
            if (trimFront > 0) {
                state.setReadScore(sequenceId, trimFront);
            }
        }
        return charSeq;
    }

    /**
     * Costs time only when verifyConsensus is set; otherwise it returns at once.
     */
    private static void verifyContigs(AssemblyState state) throws DocumentOperationException {
        if (verifyConsensus) {
            long start = DebugLog.startTimer();
            for (Contig contig : state.contigs) {
                ContigUtils2.verifyConsensus(contig, state);
            }
            DebugLog.logElapsed(start, 100, "Verify consensus is correct");
        }
    }


    /**
     * Circular contigs are skipped. A contig judged reverse oriented is re-evaluated, reversed and
     * re-evaluated again; any other contig is reversed twice, ending in its original orientation,
     * with a re-evaluation after each flip. The last re-evaluation always passes true, and cancel
     * is checked once per contig.
     */
    private static void fineTuneContigs(ProgressListener subProgress, AssemblyState state, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences) throws DocumentOperationException {
        CompositeProgressListener inner = new CompositeProgressListener(subProgress, state.contigs.size());
        for (int i = 0; i < state.contigs.size(); i++) {
            Contig contig = state.contigs.get(i);
            if (contig.isCircular()) {
                continue;
            }
            if (state.contigs.size() == 1) {
                inner.beginSubtask("Fine tuning contig");
            } else {
                inner.beginSubtask(String.format("Fine tuning contig %,d of %,d", i + 1, state.contigs.size()));
            }
            if (inner.isCanceled()) {
                throw new Canceled();
            }
            if (ContigEditor.isReverseOriented(contig, referencedSequences)) {
                contig.reevaluate(state, false);
                ContigUtils.reverseContig(contig, state);
                contig.reevaluate(state, true);
            } else {
                ContigUtils.reverseContig(contig, state);
                contig.reevaluate(state, false);
                ContigUtils.reverseContig(contig, state);
                contig.reevaluate(state, true);
            }
        }
    }


    /**
     * Progress has two subtasks per contig, creating and saving. The first contig is flagged for
     * the application only when exactly one contig exists.
     */
    private static void outputContigs(Callback callback, List<NucleotideSequenceDocument> sequences, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences, ContigRead[] contigReads, AssemblyState state, ProgressListener subProgress, int maximumContigs) throws DocumentOperationException {
        int contigNumber = state.contigs.size();
        CompositeProgressListener progressListener = new CompositeProgressListener(subProgress, contigNumber * 2);
        // Sorted by read count, largest first, then by length, longest first. Example: A with 50
        // reads and length 900, B with 50 and 1200, C with 80 give C, B, A, so the names "Contig
        // 1" onward follow that order.
        Collections.sort(state.contigs, new Comparator() {
            public int compareContigs(Contig contig1, Contig contig2) {
                int i = contig2.sequenceCount - contig1.sequenceCount;
                if (i != 0) {
                    return i;
                }
                return contig2.getLength() - contig1.getLength();
            }

            public int compare(Object contig1, Object contig2) {
                return compareContigs((Contig) contig1, (Contig) contig2);
            }
        });

        for (int i = 0; i < contigNumber; i++) {
            Contig contig = state.contigs.get(i);
            // Contigs past the maximum have their reads detached, so the unused-read pass below
            // reports them.
            if (i >= maximumContigs) {
                for (int j = 0; j < contig.sequenceCount; j++) {
                    contig.sequences[j].contig = null;
                }
            } else {

                if (contigNumber > 1) {
                    progressListener.beginSubtask(String.format("Creating contig %,d of %,d", i + 1, contigNumber));
                } else {
                    progressListener.beginSubtask("Creating contig");
                }
                String contigName = "Contig " + (i + 1);

                SequenceAlignmentDocument contigDocument = buildContigDocument(contig, contigReads, sequences, referencedSequences, contigName, progressListener, state);
                if (contigNumber > 1) {
                    progressListener.beginSubtask(String.format("Saving contig %,d of %,d", i + 1, contigNumber));
                } else {
                    progressListener.beginSubtask("Saving contig");
                }
                DefaultNucleotideSequence consensusDoc = new DefaultNucleotideSequence(contigName, ContigUtils2.getConsensusString(contig));
                if (contig.isCircular()) {
                    consensusDoc.setCircular(true);
                }

                callback.addContigDocument(contigDocument, consensusDoc, contigNumber == 1 && i == 0, progressListener);
            }
        }

        // Each read with no contig is reported once; a pair whose reads are both unused is
        // reported together from the lower id, and a read whose mate is in a contig is reported
        // alone.
        for (int i = 0; i < contigReads.length; i++) {
            ContigRead read = contigReads[i];
            if (read.contig == null) {
                int read1Index = i;
                NucleotideSequenceDocument read1 = sequences.get(read1Index);

                int read2Index = read.mateIndex;


                SequenceAlignmentDocument.ReferencedSequence ref1 = null;
                if (referencedSequences != null) {
                    ref1 = referencedSequences.get(read.sequenceIndex);
                }
                AssemblerInput.Read reads;
                if (read2Index >= 0 && contigReads[read2Index].contig == null) {
                    if (read2Index < read1Index) {
                        continue;
                    }
                    NucleotideSequenceDocument read2 = sequences.get(read2Index);

                    SequenceAlignmentDocument.ReferencedSequence ref2 = null;
                    if (referencedSequences != null) {
                        ref2 = referencedSequences.get(read.mateIndex);
                    }

                    reads = new AssemblerInput.Read(read1, read2, read.strand, contigReads[read2Index].strand, ref1, ref2);
                } else {
                    reads = new AssemblerInput.Read(read1, ref1);
                }
                callback.addUnusedRead(reads, ProgressListener.EMPTY);
            }
        }
    }

    /**
     * Reads are synced to full length, ordered by start, and given their row in lastPosition; the
     * span [start, end) covers every read, with circular contigs folded onto the contig's own
     * range. Contigs with referenced sequences or few reads are built in memory, the rest through
     * an on-disk builder.
     */
    private static SequenceAlignmentDocument buildContigDocument(Contig contig, ContigRead[] contigReads, List<? extends SequenceDocument> sequences, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences, String contigName, ProgressListener subProgress, AssemblyState state) throws DocumentOperationException {

        int count = contig.sequenceCount;
        syncSequenceLengths(contig, sequences, state);
        Arrays.sort(contig.sequences, 0, contig.sequenceCount, new Comparator() {
            public int compareByStart(ContigRead o1, ContigRead o2) {
                return o1.start - o2.start;
            }

            public int compare(Object o1, Object o2) {
                return compareByStart((ContigRead) o1, (ContigRead) o2);
            }
        });
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;

        for (int i2 = 0; i2 < count; i2++) {
            ContigRead thisRead = contig.sequences[i2];
            thisRead.lastPosition = i2;
            int start1 = thisRead.getStart();
            int end1 = thisRead.getEnd();

            if (contig.overhang > 0) {
                // For a circular contig, a read starting before the contig's minimum is shifted
                // forward by whole circle lengths until it falls inside the range.
                while (start1 < contig.minStart) {
                    start1 += contig.overhang;
                    end1 += contig.overhang;
                }
            }
            start = Math.min(start, start1);
            // end is kept one past the last column any read covers, hence the +1.
            end = Math.max(end, end1 + 1);
        }
        if (contig.overhang > 0) {
            start = Math.min(start, contig.minStart);
            end = Math.max(end, contig.maxEnd + 1);
        }

        SequenceListOnDisk.Builder seqListOnDisk;
        SequenceDocument[] seqArray;


        // If there are any read-contig mappings attached then everything must be built in memory.
        boolean useInMemory = referencedSequences != null || count < FastAssemblerPlugin.getMinContigSize();

        if (useInMemory) {
            seqListOnDisk = null;
            seqArray = new SequenceDocument[count];
        } else {
            seqListOnDisk = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, true);
            seqArray = null;
        }
        // The on-disk builder gets the circle length here, while the in-memory document gets it
        // after creation, further down.
        if (seqListOnDisk != null && contig.overhang > 0) {
            seqListOnDisk.setCircularAlignmentLength(contig.overhang);
        }

        CompositeProgressListener inner = new CompositeProgressListener(subProgress, 2);

        inner.setMessage("Creates sequences for contig");
        for (int i1 = 0; i1 < count; i1++) {
            // Cancel and progress are checked every 1000 rows, including row 0.
            if (i1%1000 == 0) {
                if (inner.setProgress(i1, count)) {
                    throw new Canceled();
                }
                if(i1 > 0) {
                    inner.setMessage(String.format("Creates sequences for contig. Done %,d of %,d", i1, count));
                }
            }

            ContigRead contigRead = contig.sequences[i1];

            SequenceDocument sequence = createSequence(sequences, start, end, count, contigRead, referencedSequences != null, contig.overhang);

            if (seqArray != null) {
                seqArray[i1] = sequence;
            } else {
                boolean addSingleSequence = true;
                // A mate pair inside this contig is added once, at the first of its two rows.
                // Example: rows 2 and 5 are added together at row 2; at row 5 the mate's
                // lastPosition of 2 is lower, so nothing is added.
                if (contigRead.mateIndex >= 0) {
                    ContigRead mate = contigReads[contigRead.mateIndex];
                    if (mate.contig == contig) {
                        addSingleSequence = false;
                        if (mate.lastPosition > i1) {
                            seqListOnDisk.addSequenceWithMate(sequence, createSequence(sequences, start, end, count, mate, referencedSequences != null, contig.overhang), contigRead.getSignedStrand(), mate.getSignedStrand(), ProgressListener.EMPTY);
                        }
                    }
                }
                if (addSingleSequence) {
                    seqListOnDisk.addSequence(sequence, ProgressListener.EMPTY);
                }
            }
        }
        if (subProgress.isCanceled()) {
            throw new Canceled();
        }
        inner.beginNextSubtask();
        inner.setMessage("");
        DefaultAlignmentDocument out;
        if (seqListOnDisk != null) {
            out = seqListOnDisk.toAlignmentDocument(inner);
            out.setName(contigName);
        } else {
            out = new DefaultAlignmentDocument(contigName, seqArray);
            // In memory, mates are linked by row using lastPosition from the sort above; each mate
            // in the contig sets the link from its own row.
            for (int i1 = 0; i1 < count; i1++) {
                ContigRead contigRead = contig.sequences[i1];
                if (contigRead.mateIndex >= 0) {
                    ContigRead mate = contigReads[contigRead.mateIndex];
                    if (mate.contig == contig) {
                        out.setMates(i1, mate.lastPosition, contigRead.getSignedStrand());
                    }

                }
            }
        }
        if (subProgress.isCanceled()) {
            throw new Canceled();
        }

        out.setContig(true);
        if (seqListOnDisk == null && contig.overhang > 0) {
            out.setCircularLength(contig.overhang);
        }

        // Referenced sequences are looked up through each read's sequence index and attached to
        // the row the read now occupies after sorting.
        if (referencedSequences != null) {
            for (int i1 = 0; i1 < count; i1++) {
                SequenceAlignmentDocument.ReferencedSequence sequenceRef = referencedSequences.get(contig.sequences[i1].sequenceIndex);
                if (sequenceRef != null) {
                    out.setReferencedSequence(i1, sequenceRef);
                }
            }
        }
        return out;
    }

    /**
     * Padding before the read is its start minus the alignment start, and padding after it is the
     * rest of the span after its gapped length. For circular contigs the leading padding is folded
     * into [0, overhang) and the difference moved to the trailing side. Example: overhang 1000 and
     * leading 1200 give 200 leading, and the trailing side grows by 1000.
     */
    private static SequenceDocument createSequence(List<? extends SequenceDocument> sequences, int start, int end, int count, ContigRead contigRead, boolean hasRefSequences, int overhang) {
        SequenceDocument sequence = sequences.get(contigRead.sequenceIndex);
        int alignedStart = contigRead.start - start;
        int alignedEnd = end - (contigRead.start + contigRead.getGappedLength());

        while (overhang > 0 && alignedStart < 0) {
            alignedStart += overhang;
            alignedEnd -= overhang;
        }
        while (overhang > 0 && alignedStart >= overhang) {
            alignedStart -= overhang;
            alignedEnd += overhang;
        }

        return FastReferenceSequenceAssembly.buildPaddedGaps(alignedStart, alignedEnd, contigRead.gaps, contigRead.reversed, sequence, null, count >= 10000, 1, hasRefSequences);
    }

    /**
     * When the error corrector is in use the method returns at once. Otherwise a read trimmed at
     * load time is widened back to full length: its start moves left by the trim on its leading
     * side, the back trim when reversed, and its gaps shift by the same amount. Example: length
     * 100 with trims 5 and 10, stored length 85 and start 40 move to start 35 forward or 30
     * reversed.
     */
    private static void syncSequenceLengths(Contig contig, List<? extends SequenceDocument> sequences, AssemblyState state) {
        boolean synced = FeatureFlags.useErrorCorrector;
        if (synced) {
            return;
        }
        for (int readIndex = 0, contigSequenceCount = contig.sequenceCount; readIndex < contigSequenceCount; readIndex++) {
            ContigRead read = contig.sequences[readIndex];


            SequenceCharSequence seq = sequences.get(read.sequenceIndex).getCharSequence();

            if (seq.length() != read.getUngappedLength()) {
                SequenceDocument ref = sequences.get(read.sequenceIndex);
                int frontTrim = FastReferenceSequenceAssembly.trimLength(ref, true);
                int backTrim = FastReferenceSequenceAssembly.trimLength(ref, false);
                assert read.getUngappedLength() + frontTrim + backTrim == seq.length();

                if (read.reversed) {
                    read.start -= backTrim;
                    read.setGaps(read.gaps.shift(backTrim), state);
                } else {
                    read.start -= frontTrim;
                    read.setGaps(read.gaps.shift(frontTrim), state);
                }
                read.ungappedLength = seq.length();
                read.checkGaps();
            }
        }
    }


    /**
     * Reports that this assembler may also run on a server deployment of the host application.
     */
    @Override
    public boolean canRunOnGeneiousServer() {
        return true;
    }

}
