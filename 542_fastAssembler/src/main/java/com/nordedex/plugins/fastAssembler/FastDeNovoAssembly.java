/*
 * Assembles reads into contigs without a reference sequence. Input reads, mates and any input
 * contigs are loaded into one Segment array and a k-mer index. Several analysis passes then fill a
 * sorted set of segments, each holding its best candidate hit. A greedy loop takes the first
 * segment in that set and, using that hit, joins two free reads, attaches a read to a contig,
 * merges two contigs, or closes a contig on itself. Visited segments are re-analysed in batches.
 * Contigs are then merged at short overlaps, fine-tuned and written out, and reads left outside
 * any contig are reported through the callback. AssemblyState and AssemblyStatistics carry the
 * shared state, and the two ToggleFlags tell the hit handler which phase is running.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.IndexSettings;
import com.nordedex.geneious.common.SystemInfo;
import com.nordedex.geneious.common.encoding.SequenceEncoder;
import com.nordedex.geneious.common.logging.DebugLog;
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
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.IntSet;
import com.nordedex.utilities.ToggleFlag;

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

/**
 * Holds no instance fields. Every run builds its own AssemblyState inside assemble, so one
 * instance can be reused; only the public static switches below are shared by all runs.
 */
public class FastDeNovoAssembly extends Assembler {

    /**
     * Mutable process-wide switches. Changing one affects every assembly started afterwards in the
     * same JVM, not just the current one.
     */
    public static boolean useFastPairing = false;
    public static boolean useQuickReturn = true;
    public static boolean allowScaffolding = true;
    public static boolean scaffoldWhenReady = false;
    public static boolean debugSkipAnalysis = false;
    public static boolean verboseLogging = false;
    public static boolean forceFullRecheck = false;
    public static boolean keepUnusedReads = false;
    public static boolean trimAnnotations = true;

    public static final int DEFAULT_WORD_LENGTH = 30;

    /**
     * The reads are assembled against each other only, so the framework is told not to offer a
     * reference sequence.
     */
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

    /**
     * Input contigs are accepted because the loading loop in assemble hands any read that carries
     * a contig to loadContigFromAlignment.
     */
    @Override
    public boolean supportsInputContigs() {
        return true;
    }

    /**
     * Trim annotations are handled here: getTrimmedSequence drops trimmed ends before indexing,
     * and trimReadsToContigFrame restores them before contig documents are built.
     */
    @Override
    public boolean handlesTrimAnnotations() {
        return true;
    }

    /**
     * writeContigs passes every written contig to the callback together with a consensus sequence
     * built by ConsensusBuilder.
     */
    @Override
    public ContigOutputSupport getContigOutputSupport() {
        return ContigOutputSupport.ContigsAndConsensus;
    }

    /**
     * writeContigs reports every segment that ends up outside a written contig, singly or with its
     * mate, through addUnusedRead.
     */
    @Override
    public boolean providesUnusedReads() {
        return true;
    }

    /**
     * assemble casts its Options argument to FastAssemblyOptions, so options passed to it must
     * come from this method or be of that type.
     */
    @Override
    public Options getOptions(OperationLocationOptions source, AssemblerInput.Properties props) {
        return new FastAssemblyOptions(false, props, source);
    }

    /**
     * When set, verifyConsensusIfEnabled checks each contig's consensus after fine tuning.
     */
    static public boolean verifyConsensus = false;
    private final static String BUILDING_CONTIGS_MESSAGE = "Building contigs";

    /**
     * A mismatch costs as much as five matches earn. For example, 10 matches and 1 mismatch score
     * 10*5 - 25 = 25, while 4 matches and 1 mismatch score -5.
     */
    static final int MATCH_SCORE = 5, MISMATCH_SCORE = -25;

    /**
     * Built once and shared by every index created in assemble, since the scores are constants.
     */
    private static final NucleotideScores NUCLEOTIDE_SCORES = new NucleotideScores(MATCH_SCORE, MISMATCH_SCORE);

    /**
     * Convenience form for a plain list of sequences. They become unpaired reads with no libraries
     * and no referenced sequences, then go through the AssemblerInput overload.
     */
    public static AssemblyResult assembleContigs(
            FastAssemblyOptions options,
            List< ? extends SequenceDocument> seqDocs,
            ProgressListener progressListener)
            throws DocumentOperationException {
        // The raw List casts satisfy the AssemblerInput constructor's generic types. Because of
        // generic erasure, element types are not checked at runtime here.
        return assembleContigs(options, new AssemblerInput(Collections.emptyList(), (List) seqDocs, (List) null), progressListener);
    }

    /**
     * Runs a full assembly on a new assembler instance and gathers what the callback receives into
     * one AssemblyResult, so the caller does not have to write a callback.
     */
    public static AssemblyResult assembleContigs(FastAssemblyOptions options, AssemblerInput dataToAlign, ProgressListener progressListener) throws DocumentOperationException {
        FastDeNovoAssembly assembler = new FastDeNovoAssembly();

        final AssemblyResult result = new AssemblyResult();
        result.contigDocuments = new ArrayList<SequenceAlignmentDocument>();
        result.consensusDocuments = new ArrayList<NucleotideSequenceDocument>();
        result.unusedReads = new ArrayList<SequenceDocument>();
        // Contig and consensus are added in the same call, so the two result lists stay
        // index-aligned: consensusDocuments.get(i) belongs to contigDocuments.get(i).
        FastAssemblerCallback callback = new FastAssemblerCallback() {
            @Override
            public void addContigDocument(
                    SequenceAlignmentDocument contigDocument,
                    NucleotideSequenceDocument consensusDocument,
                    boolean isThisTheOnlyContigGeneratedByDeNovoAssembly,
                    ProgressListener progressListener)
                    throws DocumentOperationException {
                result.contigDocuments.add(contigDocument);
                result.consensusDocuments.add(consensusDocument);
            }

            @Override
            public void addUnusedRead(AssemblerInput.Read read, ProgressListener progressListener)
                    throws DocumentOperationException {
                // Pairs are flattened into the single unusedReads list, with the mate placed
                // directly after its read.
                result.unusedReads.add(read.getRead());
                if(read.getMate() != null) {
                    result.unusedReads.add(read.getMate());
                }
            }
        };

        assembler.assemble(options, dataToAlign, progressListener, callback);
        // The report is read only after assemble returns, because assemble adds its report text to
        // the callback near the end of the run.
        result.assemblyReport = callback.getReportText();

        return result;
    }

    /**
     * The documentation for this method can be found on the Assembler interface
     */
    @Override
    public void assemble(Options _options, AssemblerInput dataToAlign, ProgressListener progressListener, Callback callback) throws DocumentOperationException {
        // A local constant set to true. The progress layout, the step count and the analysis below
        // therefore always take the scaffolding branches here, while options.isScaffoldingEnabled
        // separately controls the scaffolding phase of the build loop.
        boolean useScaffolding = true;
        FastAssemblyOptions options = (FastAssemblyOptions)_options;
        long assemblyStart = SystemUtilities.milliTime();

        // The count is a long, but segments are held in an int-indexed array. Anything above
        // Integer.MAX_VALUE is rejected before the cast below.
        long totalSequenceLength = dataToAlign.getNumberOfReadSequences();
        if (totalSequenceLength > Integer.MAX_VALUE) {
            throw new DocumentOperationException("Geneious de novo assembler can't support more than " + Integer.MAX_VALUE + " sequences");
        }

        int numSequences = (int) totalSequenceLength;
        TreeSet<Segment> activeSegments = new TreeSet<Segment>();
        int globalWordLength = options.getIndexWordLength();
        int pairWordLength = options.getIndexExtension();

        // useFastMethods applies to at most 5 sequences that are all shorter than 1000 bases. It
        // skips CPU-time sampling, so the thread and JVM CPU times in the report stay unset for
        // such tiny runs.
        long bigSequence = options.getInputProperties().getMaximumSequenceLength();
        boolean useFastMethods = numSequences <= 5 && bigSequence < 1000;
        long threadCpuTime0 = useFastMethods ? 0 : SystemUtilities.getCurrentThreadCpuTime();
        long jvmCpuTime0 = useFastMethods ? 0 : SystemUtilities.getJavaVirtualMachineCpuTime();

        // Tiny-input override, applied only without custom index settings and outside tests. The
        // word length is capped at 12, or 10 for at most 2 sequences under 5000 bases, and the
        // extension is set to 0. Example: 2 reads of 3000 bases with word length 30 become 12,
        // then 10, with extension 0.
        if (!options.isCustomIndexSettings()
            && numSequences <= 10 && !TestGeneious.isRunningTest() && bigSequence < 10000) {
            boolean somethingChanged = false;
            if (globalWordLength > 12) {
                globalWordLength = 12;
                somethingChanged = true;
            }
            if (numSequences <= 2 && bigSequence < 5000 && globalWordLength > 10) {
                globalWordLength = 10;
                somethingChanged = true;
            }
            if (pairWordLength > 0) {
                pairWordLength = 0;
                somethingChanged = true;
            }
            if (somethingChanged) {
                DebugLog.log("This assembly is tiny. Overriding index word length to be " + globalWordLength + " and extension to be " + pairWordLength + " to avoid overhead of creating a big index");
            }
        }

        // Phase flags shared with PairHitHandler. finishingBuffers stays true through loading and
        // analysis and is cleared just before the build loop. finishingJoins is cleared before the
        // final analysis and set again only around finishOverlaps.
        ToggleFlag finishingBuffers = new ToggleFlag(true);
        ToggleFlag finishingJoins = new ToggleFlag(true);

        boolean onlyUsePairedHits = options.isOnlyUsePairedHits();

        // The index uses the possibly overridden word length and is sized for numSequences.
        // Sequences must be added before buildIndex is called.
        GeneiousBlast geneiousBlast = new GeneiousBlast(IndexSettings.create(globalWordLength, options.getWordSettings()), NUCLEOTIDE_SCORES, numSequences);
        geneiousBlast.setThreadCount(options.getThreadCount());

        // maxHits is 0 when the similar-read limit is off, and otherwise the configured
        // similar-read count, enlarged for long-read libraries by getDataTypeAdjustedCount.
        int maxHits = options.getSimilarReadLimit() > 0 ? options.getSimilarReadCount() : 0;
        maxHits = getDataTypeAdjustedCount(maxHits, dataToAlign);

        // One slot per input sequence, in load order. The same index addresses documents,
        // referencedSequences and the index entries, because all of them are appended in step
        // during loading.
        Segment segments[] = new Segment[numSequences];

        // Fast scaffolding needs a gap limit of at most 50%, an overlap word length of at least
        // 10, and enough free memory (memory is not checked under tests).
        boolean fastScaffolding = options.getMaxGapsPercent() <= 50 && options.getOverlapWordLength() >= 10 && (TestGeneious.isRunningTest() || !SystemInfo.isLowMemory());

        AssemblyState state = new AssemblyState(geneiousBlast, segments, maxHits,
                useScaffolding, options.getMinimumOverlap(), options.getMinimumOverlapIdentity(),
                fastScaffolding, options.getMaxMismatchesPercent(), options.getMaxGapsPercent(), options.getSimilarReadLimit(), options.getMaxGapSize(), options.getMaxAmbiguity(),
                options.getPagingThreshold(), options.isMergeVariants(), options.isScaffoldingEnabled(), options.getMinimumCoverage(), options.isCircularizeContigs());
        state.activeSegments = activeSegments;
        state.allowSelfOverlap = options.isAllowSelfOverlap();
        state.minSupport = options.getMinSupport();
        // The same statistics object is handed to the options and, below, to a
        // FastAssemblerCallback, so both read live counters during the run.
        AssemblyStatistics statistics = state.stats;
        options.setStatistics(statistics);

        try {
            // With trimEnds set, rebuildContigs deactivates the mate of each visited segment as
            // well as the segment itself.
            state.trimEnds = true;

            geneiousBlast.setWordExtension(pairWordLength);

            // Overlap search used for pair hits. It requires 90% identity and at least 40
            // overlapping bases. The word step grows with the overlap word length: up to 10 gives
            // 1, 11 to 14 gives 2, larger gives 3. For example, 12 gives a step of 2.
            GeneiousBlast.OverlapSearch pairBlast = FastReferenceSequenceAssembly.createOverlapSearch(options);
            pairBlast.setMinimumIdentity(0.9f);

            pairBlast.setMinimumOverlap(40);
            int wordLength = options.getOverlapWordLength();
            pairBlast.setWordStep(wordLength <= 10 ? 1 : wordLength <= 14 ? 2 : 3);
            pairBlast.setSimilarReadLimit(options.getSimilarReadLimit());
            // The count is set only when the limit is positive, matching how maxHits was derived
            // above.
            if (options.getSimilarReadLimit()>0) pairBlast.setSimilarReadCount(maxHits);
            // Only the plugin's own callback type can receive live statistics; other Callback
            // implementations get only the final report text.
            if (callback instanceof FastAssemblerCallback) {
                ((FastAssemblerCallback)callback).setStatistics(statistics);
            }

            // skip pairs of segments that are already in the same contig
            pairBlast.setPairFilter(new GeneiousBlast.OverlapSearch.PairFilter() {
                @Override
                public boolean shouldSkip(int source, int subject) {
                    if (source==subject) return true;
                    Segment sourceSeg = segments[source], subjectSeg = segments[subject];
                    if (sourceSeg.isInSameContig(subjectSeg)) {
                        if (!state.allowSelfOverlap) return true;
                        if (sourceSeg.contig.isCircular()) return true;
                    }
                    return false;
                }
            });

            // The handler gets the combined word length (overlap word plus index extension) along
            // with the two phase flags and the shared segment array.
            pairBlast.setHitHandler(new PairHitHandler(finishingBuffers, finishingJoins, segments, statistics, state, wordLength+pairWordLength));

            AssemblerInput.Reads reads = dataToAlign.getReads();
            int count = 0;
            List<NucleotideSequenceDocument> documents = new ArrayList<NucleotideSequenceDocument>(numSequences);
            state.sequences = documents;
            // Stays null unless the input asks for referenced documents on contigs. Every later
            // use checks for null before indexing into it.
            List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences = null;
            if(dataToAlign.isSetReferencedDocumentsOnContig()) {
                referencedSequences = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>(numSequences);
            }

            // Each weight belongs to one beginSubtask call below, in order, so the number of
            // weights must match the number of subtasks for each branch: 11 with the contig check,
            // 10 without, 8 without scaffolding. With 11 weights summing to 108, contig building
            // (50) covers about 46% of the bar.
            CompositeProgressListener assemblyProgress = useScaffolding ?
                    AssemblerFlags.checkForContigs ? new CompositeProgressListener(progressListener, 2, 8, 8, 2, 11, 2, 5, 50, 5, 5, 10)
                    : new CompositeProgressListener(progressListener, 2, 8, 8, 2, 13, 5, 50, 5, 5, 10)
                    : new CompositeProgressListener(progressListener, 2, 8, 2, 18, 50, 5, 5, 10);
            assemblyProgress.beginSubtask("Loading reads");
            // count advances by whatever the loader returns: 1 for an unpaired read, 2 for a read
            // with its mate, or the number of sequences in an input contig.
            while (count < numSequences) {
                AssemblerInput.Read read;
                try {
                    // Rethrown with the current position attached, so a reader that runs out early
                    // reports how far loading got.
                    read = reads.getNextReadPair();
                } catch (IllegalStateException e) {
                    throw new IllegalStateException("readsProcessed="+count+" readCount="+numSequences, e);
                }
                // An input contig is loaded whole. Its sequences take consecutive segment indices,
                // and a contig is built from them right away.
                SequenceAlignmentDocument contig = read.getContig();
                if (contig != null) {
                    count = loadContigFromAlignment(numSequences, geneiousBlast, segments, state, count, documents, referencedSequences, assemblyProgress, contig);
                    continue;
                }
                count = loadRead(numSequences, onlyUsePairedHits, geneiousBlast, segments, state, count, documents, referencedSequences, assemblyProgress, read);
            }

            assemblyProgress.beginSubtask("Indexing reads");
            // Built only after all sequences have been added, since the loading loop appends to
            // the same index.
            geneiousBlast.buildIndex(assemblyProgress);

            // With the fast-index flag, BlastIndexBuilder produces a new index, and the local
            // reference is switched to it for all later steps.
            if (AssemblerFlags.useFastIndex) {
                BlastIndexBuilder bib = new BlastIndexBuilder(geneiousBlast, segments, state, pairBlast, 5, 25,
                        options.getMinimumOverlapIdentity(), options.getMinimumOverlap());
                geneiousBlast = bib.build(10);
            }

            // Counts the analysis steps for the labels. Example: with repeat tracking and the
            // contig check both on, steps is 5 and labels read "step 1 of 5". With one step, the "
            // of N" suffix is dropped.
            int steps = 1;
            if (AssemblyState.repeatTracking) steps++;
            if (useScaffolding) {
                steps++; // order-sequences
                steps++; // check-for-flipping
                if (AssemblerFlags.checkForContigs) steps++; // check-for-contigs
            }
            String of = (steps > 1 ? " of " + steps : "");

            // When repeat tracking is off, stage stays at 1, so the next subtask carries the same
            // step 1 label while the progress weights still move on.
            assemblyProgress.beginSubtask("Analyzing reads step 1" + of);
            long time = System.currentTimeMillis();
            int stage = 1;
            if (AssemblyState.repeatTracking) {
                RepeatFinder.analyzeAll(geneiousBlast, state, numSequences, assemblyProgress);
                stage++;
            }
            // Measured even when repeat tracking is off, in which case it records almost no time.
            statistics.analyzeStep1Time += System.currentTimeMillis() - time;

            assemblyProgress.beginSubtask("Analyzing reads step " + stage + of);
            if (useScaffolding) {
                time = System.currentTimeMillis();
                // The ordering pass and the flipping pass both use the pair search.
                // analyzeStep2Time below starts at time2, so it covers only the flipping pass.
                AnalysisStepRunner.orderSequences(assemblyProgress, geneiousBlast, state, pairBlast, segments, statistics);
                stage++;

                assemblyProgress.beginSubtask("Analyzing reads step " + stage + of);
                long time2 = System.currentTimeMillis();
                AnalysisStepRunner.checkForFlipping(assemblyProgress, geneiousBlast, state, pairBlast, segments, statistics);
                stage++;

                assemblyProgress.beginSubtask("Analyzing reads step " + stage + of);
                statistics.analyzeStep2Time += System.currentTimeMillis() - time2;

                // free up some memory we won't need anymore
                statistics.finishAnalysis();
                geneiousBlast.freeMemory();

                if (AssemblerFlags.checkForContigs) {
                    AnalysisStepRunner.checkForContigs(assemblyProgress, state, pairBlast, segments, statistics);
                    stage++;
                    assemblyProgress.beginSubtask("Analyzing reads step " + stage + of);
                }
            }
            // Cleared before the final analysis, so the hit handler treats hits from here on as
            // regular build-phase hits.
            finishingJoins.set(false);
            Segment[] merges = null;
            time = System.currentTimeMillis();
            // Fills activeSegments with each segment's best hit. This set is the queue the build
            // loop consumes.
            AnalysisStepRunner.analyze(assemblyProgress, activeSegments, state, pairBlast, segments, false, false, "", false, false, false);
            statistics.analyzeFinalTime += System.currentTimeMillis() - time;

            // Logged only when the three analysis phases together took more than one second.
            if (statistics.analyzeStep1Time + statistics.analyzeStep2Time + statistics.analyzeFinalTime > 1000) {
                DebugLog.logFormat("timeSpentAnalyzingReads=%,d and %,d and %,d", new Object[]{statistics.analyzeStep1Time, statistics.analyzeStep2Time, statistics.analyzeFinalTime});
            }

            assemblyProgress.beginSubtask("Building contigs");

            double percentComplete = 0;
            int progressCount = 0;
            long building = System.currentTimeMillis();
            boolean testing = TestGeneious.isRunningTest();
            // Both branches give 20000. Under tests the value is lowered in steps of 50 until it
            // no longer exceeds the current hit score. For example, a score of 19930 brings it
            // down to 19900.
            float qualityCutoff = testing ? 20000 : 20000;
            long pairedMatchesReported = 0;
            // Assumes paired segments sort ahead of unpaired ones (see countPairedHits). The
            // counter is then decremented per paired hit consumed.
            statistics.pairedHitsLeft = countPairedHits(activeSegments);
            float qualityCutoffOld = options.getQualityCutoff();
            // A rebuild is triggered once the head hit's score falls to or below this value.
            // Example: a top score of 500 and a quality cutoff of 200 give 300.
            float lowQualityScore = getTopScore(activeSegments) - qualityCutoffOld;

            // Set from the stop action, which can fire on another thread. The atomic gives the
            // loop a visible, consistent value.
            AtomicBoolean stopped = new AtomicBoolean(false);
            // The stop action is offered only for at least 10 sequences or a longest sequence of
            // at least 10000 bases, and it is removed under the same condition after the loop.
            boolean mayBeSlowish = (numSequences >= 10 || bigSequence >= 10000);
            boolean scaffoldChecked = true;
            if (mayBeSlowish) {
                String stopActionName = "Stop";
                String stopDescription = "Stops the assembly now and saves the currently generated contigs";
                progressListener.addFeedbackAction(stopActionName, stopDescription, new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        stopped.set(true);
                        statistics.stopRequested = true;
                    }
                });
            }

            // From here on, the hit handler sees the build phase.
            finishingBuffers.set(false);

            boolean finishedOverlaps = true;
            // Both phases start as finished unless scaffolding is enabled and some reads have
            // mates. Each then runs at most once more when the queue runs out of positive-scoring
            // hits.
            boolean finishedContigs = !(options.isScaffoldingEnabled() && state.hasMates());
            boolean finishedScaffolding = !(options.isScaffoldingEnabled() && state.hasMates());

            // The loop continues while no stop was requested, some phase or queue or visited batch
            // is pending, and joins are still possible. Joins are possible while a self overlap is
            // pending with self overlap allowed, more than one contig remains, or unplaced reads
            // remain. A single remaining contig with every read placed and no self overlap ends
            // the loop even if hits are still queued.
            while (!stopped.get()
                    && (!finishedScaffolding || !finishedContigs || !finishedOverlaps || !activeSegments.isEmpty() || state.visitedSegments.size > 0)
                    && (state.allowSelfOverlap && statistics.selfOverlapCount > 0 || statistics.getRemainingContigs() > 1 || statistics.sequencesLeft > 0)) {
                statistics.recordQueueSize(activeSegments.size());

                // Runs finishOverlaps with finishingJoins set only for that call, then re-analyses
                // to refill the queue.
                if (activeSegments.isEmpty() && !finishedOverlaps) {
                    // finalize overlaps
                    finishingJoins.set(true);
                    AnalysisStepRunner.finishOverlaps(state, pairBlast, assemblyProgress);
                    finishingJoins.set(false);
                    AnalysisStepRunner.analyze(assemblyProgress, activeSegments, state, pairBlast, segments, false, false, "", false, false, true);
                    finishedOverlaps = true;
                    continue;
                }

                // The queue is empty but visited segments are waiting. Contigs with pending
                // changes get a level-1 refine first, so the re-analysis in rebuildContigs sees
                // up-to-date contigs.
                if (activeSegments.isEmpty() && state.visitedSegments.size > 0) {
                    // refine contigs with pending changes before rebuilding
                    for (FastDeNovoAssemblyContig contig : state.contigs) {
                        if (contig.unrefinedChanges > 0) {
                            contig.refineLevel(state, 1);
                        }
                    }
                    lowQualityScore = rebuildContigs(progressListener, statistics, activeSegments, segments, state, pairBlast, qualityCutoffOld, stopped);
                    continue;
                }

                statistics.contigAttempts++;

                // Takes the first segment in the set's ordering, which getTopScore also treats as
                // the top hit. The iterator is kept so the same element can be removed later
                // without another lookup.
                Iterator<Segment> iterator = activeSegments.iterator();
                Segment mainSegment = iterator.hasNext() ? iterator.next() : null;
                // A queued segment without a result has nothing to offer and is dropped.
                if (mainSegment != null && mainSegment.blastResult == null) {
                    iterator.remove();
                    continue;
                }

                // mainSegment is null only when the queue is empty. If all phases were finished
                // with nothing visited, the loop condition would already have ended the loop, so
                // the null check here and below keeps the dereference further down from being
                // reached with null.
                if (!finishedContigs && (mainSegment == null || mainSegment.blastResult.score < 1)) {
                    finishedContigs = true;
                    AnalysisStepRunner.analyze(assemblyProgress, activeSegments, state, pairBlast, segments, false, false, "", true, false, true);
                    continue;
                }

                // Scaffolding runs once. The queue is cleared because its hits were scored before
                // scaffolding changed the contigs, and the analysis call then refills it.
                if (!finishedScaffolding && (mainSegment == null || mainSegment.blastResult.score < 1)) {
                    FastDeNovoAssemblyScaffolding.scaffold(state);
                    finishedScaffolding = true;
                    activeSegments.clear();
                    AnalysisStepRunner.analyze(assemblyProgress, activeSegments, state, pairBlast, segments, false, false, "", false, true, true);
                    continue;
                }

                // The stored hit was scored when queued. Contigs may have changed since, so the
                // result is refreshed before it is compared or used.
                mainSegment.refreshResult(state, mainSegment.blastResult);

                // Scores have fallen far below the best seen at the last rebuild, so the visited
                // segments are re-analysed before continuing, which may bring better hits to the
                // front.
                if (mainSegment.blastResult.score <= lowQualityScore && state.visitedSegments.size > 0) {
                    lowQualityScore = rebuildContigs(progressListener, statistics, activeSegments, segments, state, pairBlast, qualityCutoffOld, stopped);
                    continue;
                }

                boolean mainIsPaired = mainSegment.isPaired();

                // Paired hits and overlap hits are handled ahead of ordinary ones. The block below
                // reacts to the first ordinary hit that appears after a run of paired progress.
                boolean isPairedOrEndJoin = mainIsPaired || mainSegment.blastResult.isOverlap;

                // Fires when the head is an ordinary hit, paired matches have grown since the last
                // report, and every successful step so far was a paired match. It then either
                // rebuilds from visited segments or re-analyses to look for fresh pair hits, and
                // recounts pairedHitsLeft afterwards.
                if (!isPairedOrEndJoin && statistics.pairedMatches > pairedMatchesReported && statistics.pairedMatches == statistics.progressCount) {
                    if (state.visitedSegments.size > 0) {
                        lowQualityScore = rebuildContigs(progressListener, statistics, activeSegments, segments, state, pairBlast, qualityCutoffOld, stopped);
                        continue;
                    }

                    long time2 = System.currentTimeMillis();
                    AnalysisStepRunner.analyze(assemblyProgress, activeSegments, state, pairBlast, segments, true, statistics.progressCount==statistics.pairedMatches, "Building contigs: " + statistics.getProgressMessage() + "<br>", false, false, true);
                    statistics.buildContigsTime += System.currentTimeMillis() - time2;

                    boolean foundPairs = !activeSegments.isEmpty() && activeSegments.iterator().next().isPaired();
                    DebugLog.logFormat("Did %,d paired matches, generating %,d contigs (%,d sequences used, %,d sequences left) before %s", new Object[]{statistics.pairedMatches,
                            state.contigs.size(), (state.segments.length - statistics.sequencesLeft), statistics.sequencesLeft, foundPairs ? "Searching for fresh pair matches" : "starting on non-paired matches"});
                    pairedMatchesReported = statistics.pairedMatches;

                    // resort it, so that previous non-paired hits can rise to the top
                    statistics.pairedHitsLeft = countPairedHits(activeSegments);

                    continue;
                }

                // A paired hit is being consumed. A negative count would mean the counter and the
                // queue disagree, so the run stops with an exception instead of continuing on bad
                // bookkeeping.
                if (mainIsPaired) {
                    statistics.pairedHitsLeft--;
                    if (statistics.pairedHitsLeft < 0) {
                        throw new IllegalStateException("statistics.pairedHitsLeft=" + statistics.pairedHitsLeft);
                    }
                }

                // Active only for ordinary hits when reads have mates and scaffoldWhenReady is on.
                // scaffoldChecked makes this run once while the flag stays set.
                if (!isPairedOrEndJoin && !scaffoldChecked && state.hasMates() && scaffoldWhenReady) {
                    // see what scaffolding we can do by finding valid mates for our contigs
                    scaffoldChecked = true;
                    if (FastDeNovoAssemblyScaffolding.findMateScaffolds(state)) {
                        AnalysisStepRunner.analyze(assemblyProgress, activeSegments, state, pairBlast, segments, false, false, "", true, false, true);
                        continue;
                    }
                }
                // With only paired hits allowed, the first ordinary hit ends building. The
                // remaining reads stay unplaced and are reported as unused.
                if (!isPairedOrEndJoin && onlyUsePairedHits) break;
                // Removed before processing. markVisited at the end of the iteration queues the
                // segment for re-analysis on the next rebuild.
                iterator.remove();
                ContigBlastResult mainResult = mainSegment.blastResult;

                boolean progressMade = false;

                // An overlap hit is recomputed against the current contigs. A null result counts
                // as no progress, and its time is charged to scaffolding.
                if (mainResult.isOverlap) {
                    long overlapStart = System.currentTimeMillis();
                    mainResult = FastDeNovoAssemblyScaffolding.findOverlapResult(state, mainSegment, null);
                    if (mainResult != null) {
                        progressMade = true;
                        FastDeNovoAssemblyContig contig = mainSegment.contig;
                        FastDeNovoAssemblyContig mateContig = state.segments[mainSegment.mateIndex].contig;

                        // A mate with no contig gets one of its own first. This counts one join,
                        // one fewer unplaced sequence and one more remaining contig.
                        if (mateContig == null) {
                            mateContig = state.createContig(state.segments[mainSegment.mateIndex]);
                            statistics.joinCount++;
                            statistics.sequencesLeft--;
                            statistics.adjustRemaining(1, false);
                        }

                        boolean oldContigIsRemoved = false;
                        // Both ends are in one contig, so the contig is extended by the absolute
                        // offset. A reversed result cannot apply within one contig and is treated
                        // as an internal error.
                        if (contig == mateContig) {
                            // extend within contig
                            if (mainResult.reversed) {
                                throw new IllegalStateException();
                            }
                            contig.extendBy(state, Math.abs(mainResult.getOffset()));
                        } else {
                            // The mate's contig is folded into this one and removed by its index
                            // only after the statistics are updated, so the index is still valid
                            // when it is used.
                            oldContigIsRemoved = true;
                            // merge contigs
                            boolean mergeSucceeded = contig.mergeContigs(state, mateContig, mainResult.getOffset(), mainResult.reversed);
                            if (!mergeSucceeded) {
                                throw new IllegalStateException();
                            }
                            state.addContig(contig);
                        }
                        statistics.overlapMergeTime += System.currentTimeMillis()-overlapStart;
                        statistics.overlapExtendCount++;
                        if (oldContigIsRemoved) state.removeContig(mateContig.index);
                        // The merge can expose new hits, so the "no positive hits left" analysis
                        // pass is allowed to run again.
                        finishedContigs = false;
                    } else {
                        statistics.scaffoldTime += System.currentTimeMillis()-overlapStart;
                    }
                } else {
                    // An ordinary hit. The action depends on which of the two segments already sit
                    // in a contig: neither, one, the other, two different contigs, or the same
                    // contig.
                    Segment otherSegment = segments[mainResult.otherIndex];
                    if (testing) {
                        float score = mainResult.score;
                        if (score < qualityCutoff) {
                            while (score < qualityCutoff) qualityCutoff -= 50;
                        }
                    }

                    FastDeNovoAssemblyContig mainContig = mainSegment.contig;
                    FastDeNovoAssemblyContig otherContig = otherSegment.contig;

                    // Two free reads form a new contig: two fewer unplaced sequences and one more
                    // remaining contig. A failed join changes no counters.
                    if (mainContig == null && otherContig == null) {
                        time = System.currentTimeMillis();
                        if (state.join(mainSegment, otherSegment, mainResult)) {
                            progressMade = true;
                            statistics.joinCount++;
                            statistics.sequencesLeft -= 2;
                            statistics.adjustRemaining(1, false);
                        }
                        time = System.currentTimeMillis() - time;
                        statistics.joinTime += time;
                    } else if (mainContig != null && otherContig == null) {
                        time = System.currentTimeMillis();
                        if (mainContig.attachSegment(state, mainSegment, otherSegment, true, false, mainResult)) {
                            statistics.extendCount++;
                            progressMade = true;
                            statistics.sequencesLeft--;
                            time = System.currentTimeMillis() - time;
                            statistics.extendTime += time;
                            state.addContig(mainContig);
                        } else {
                            time = System.currentTimeMillis() - time;
                            statistics.failedExtendTime += time;
                        }
                    } else if (mainContig == null) {
                        time = System.currentTimeMillis();
                        if (otherContig.attachSegment(state, otherSegment, mainSegment, false, false, mainResult)) {
                            statistics.extendCount++;
                            progressMade = true;
                            statistics.sequencesLeft--;
                            time = System.currentTimeMillis() - time;
                            statistics.extendTime += time;
                            state.addContig(otherContig);
                        } else {
                            time = System.currentTimeMillis() - time;
                            statistics.failedExtendTime += time;
                        }
                    } else if (mainContig != otherContig) {
                        time = System.currentTimeMillis();
                        boolean mergeSucceeded;
                        if (mainContig.getWeight() > otherContig.getWeight()) {
                            mergeSucceeded = mainContig.mergeSegments(state, otherContig, mainSegment, otherSegment, true, false, mainResult);
                            if (mergeSucceeded) {
                                state.addContig(mainContig);
                            }
                        } else {
                            mergeSucceeded = otherContig.mergeSegments(state, mainContig, otherSegment, mainSegment, false, false, mainResult);
                            if (mergeSucceeded) {
                                state.addContig(otherContig);
                            }
                        }
                        if (mergeSucceeded) {
                            progressMade = true;
                            time = System.currentTimeMillis() - time;
                            statistics.mergeTime += time;
                            statistics.mergeCount++;
                        } else {
                            time = System.currentTimeMillis() - time;
                            statistics.failedMergeTime += time;
                        }
                    } else if (state.allowSelfOverlap && !mainContig.isCircular()) {
                        time = System.currentTimeMillis();
                        if (mainContig.extendWithPair(state, mainSegment, otherSegment, mainResult, false)) {
                            time = System.currentTimeMillis() - time;
                            statistics.selfOverlapTime += time;
                            progressMade = true;
                            statistics.adjustRemaining(-1, false);
                            statistics.adjustRemaining(1, true);
                        } else {
                            time = System.currentTimeMillis() - time;
                            statistics.failedSelfOverlapTime += time;
                        }
                    }
                }

                if (progressMade) {
                    statistics.progressCount++;

                    if (mainIsPaired) {
                        statistics.pairedMatches++;
                    }

                    // Progress updates happen at most every 100 ms. Example: 1000 reads, 200
                    // unplaced and 50 contigs give (1000-200-50)/1000 = 0.75. The fraction is
                    // clamped so it never moves backward, and a true return from setProgress means
                    // the user cancelled.
                    if (building < System.currentTimeMillis() - 100) {
                        progressCount = numSequences - (int) statistics.sequencesLeft - (int) statistics.getRemainingContigs();
                        double fraction = progressCount / (double) numSequences;

                        // never let the progress go backwards
                        if (fraction < percentComplete) fraction = percentComplete;
                        percentComplete = fraction;
                        assemblyProgress.setMessage(statistics.getProgressMessage());

                        if (assemblyProgress.setProgress(fraction))
                            throw new DocumentOperationException.Canceled();

                        building = System.currentTimeMillis();
                    }
                }
                mainSegment.setContig(null, state, false);
                // Records the segment in visitedSegments, so the next rebuildContigs re-analyses
                // it against the changed contigs.
                state.markVisited(mainSegment);
            }

            // The subtask is begun even after a stop, so the progress weights stay aligned. Only
            // the merge itself is skipped.
            assemblyProgress.beginSubtask("Final merging of short overlaps");
            if (!stopped.get()) {
                ShortOverlapMerger.merge(state, assemblyProgress);
            }

            // Removes the action registered under the same name and condition before the loop.
            if (mayBeSlowish) {
                progressListener.removeFeedbackAction("Stop");
            }

            if (statistics.pairedMatches > 0 && testing) {
                DebugLog.logFormat("Did %,d paired matches of %d matches, generating %,d contigs from %,d sequences", new Object[]{statistics.pairedMatches, progressCount, state.contigs.size(), numSequences});
            }

            assemblyProgress.beginSubtask("Fine tuning");

            // Fine tuning runs only when ContigFineTuner's static switch is on.
            if (ContigFineTuner.enabled) {
                time = System.currentTimeMillis();
                fineTuneContigs(assemblyProgress, state, referencedSequences);
                statistics.fineTuneTime += System.currentTimeMillis() - time;
            }

            verifyConsensusIfEnabled(state);

            // only the state object is needed from here onward
            state.blast = null;

            assemblyProgress.beginSubtask("Creating contig document");
            time = System.currentTimeMillis();
            // Contigs beyond the caller's maximum are not written, and their reads are reported as
            // unused.
            writeContigs(callback, documents, referencedSequences, segments, state, assemblyProgress, dataToAlign.getMaximumNumberOfContigsToGenerate());
            statistics.contigCreationTime = System.currentTimeMillis()-time;

            // Wall time is always recorded. CPU times are recorded only when the baselines were
            // sampled, which is not the case for useFastMethods runs.
            statistics.wallTime = SystemUtilities.milliTime() - assemblyStart;
            if (!useFastMethods) {
                statistics.threadCpuTime = SystemUtilities.getCurrentThreadCpuTime() - threadCpuTime0;
                statistics.jvmCpuTime = SystemUtilities.getJavaVirtualMachineCpuTime() - jvmCpuTime0;
            }

            // The report is taken before removeContigStatistics, which subtracts every contig from
            // the running counters.
            callback.addAssemblyReportText(statistics.getReportText());

            // After the written contigs' contributions are subtracted, the assertions expect every
            // remaining, open-end and open-mate counter to reach zero.
            removeContigStatistics(state);

            if (statistics.wallTime > 1000) {
                DebugLog.logFormat("Assembly Duration: Wall Time: %,d milliseconds. Thread CPU Time: %,d milliseconds. JavaVM CPU Time: %,d milliseconds", new Object[]{statistics.wallTime, statistics.threadCpuTime, statistics.jvmCpuTime});
            }
            if (TestGeneious.isRunningTest() && statistics.wallTime > 500) {
                // put out some logs, so we can see when assemblies slow down
                DebugLog.log("Assembly Stats 1:"+ statistics.summarize(false, true));
                DebugLog.log("Assembly Stats 2:"+ pairBlast.getStatistics().toString());
            }
        } finally {
            // Runs on success, cancellation or error, so the joiner's resources are released on
            // every exit path.
            if (state.joiner!=null) state.joiner.shutdown();
        }
    }

    /**
     * Returns 0 unchanged. If any library holds one of the three long-read data types listed
     * below, the count becomes 3 for 1, 5 for 2, and double otherwise; for example, 4 becomes 8.
     * The first such library decides, and other libraries are skipped.
     */
    private int getDataTypeAdjustedCount(int maxHits, AssemblerInput dataToAlign) {
        if (maxHits==0) return maxHits;
        List<AssemblerInput.Library> libraries = (List<AssemblerInput.Library>) (List) dataToAlign.getLibraries();
        for (AssemblerInput.Library library : libraries) {
            AssemblerInput.DataType dataType = library.getDataType();
            if (dataType != AssemblerInput.DataType.PacBio_CCS && dataType != AssemblerInput.DataType.PacBio
                    && dataType != AssemblerInput.DataType.OxfordNanopore) {
                continue;
            }
            // long-read data types get a larger count
            if (maxHits==1) return 3;
            if (maxHits==2) return 5;
            return maxHits*2;
        }
        return maxHits;
    }

    /**
     * Reverses each contig's contribution to the remaining-contig, base, pair and paired-base
     * counters, using the same circular flag the counters were incremented with.
     */
    private void removeContigStatistics(AssemblyState state) {
        for (FastDeNovoAssemblyContig contig : state.contigs) {
            state.stats.adjustRemaining(-1, contig.isCircular());
            state.stats.adjustBases(-contig.consensus.length);
            if (contig.hasMates) {
                state.stats.adjustPairs(-1);
                state.stats.adjustPairedBases(-contig.consensus.length);
            }
        }
        assert state.stats.getRemainingContigs()==0 : state.stats.getRemainingContigs();
        assert state.stats.openLeftEnds==0 : state.stats.openLeftEnds;
        assert state.stats.openRightEnds==0 : state.stats.openRightEnds;
        assert state.stats.openMates==0;
    }

    /**
     * Loads the sequences of an input contig as segments and creates a contig from them.
     */
    private int loadContigFromAlignment(int readCount, GeneiousBlast geneiousBlast, Segment[] segments, AssemblyState state,
                                        int readsProcessed, List<NucleotideSequenceDocument> documents,
                                        List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences,
                                        CompositeProgressListener assemblyProgress,
                                        SequenceAlignmentDocument sequenceAlignmentDoc) throws DocumentOperationException {
        // Loads every sequence of an input contig as consecutive segments starting at
        // readsProcessed, then builds one contig from them. Returns the next free index. These
        // segments are not added to sequencesLeft, since they start out already placed.
        int seqCount = sequenceAlignmentDoc.getNumberOfSequences();

        // mate indices are relative to the first sequence of this alignment
        int firstContigSequence = readsProcessed;

        Segment contigSegments[] = new Segment[seqCount];
        for (int subSequenceIndex = 0; subSequenceIndex < seqCount; subSequenceIndex++, readsProcessed++) {
            reportLoadProgress(readCount, readsProcessed, assemblyProgress);

            SequenceDocument seq = sequenceAlignmentDoc.getSequence(subSequenceIndex);
            // The ungapped document is what the document list holds. Contig writing later rebuilds
            // the gapped rows from it.
            NucleotideSequenceDocument ungappedSeq = (NucleotideSequenceDocument) SequenceExtractionUtilities.removeGaps(seq, false);

            documents.add(ungappedSeq);
            if (referencedSequences != null) {
                referencedSequences.add(sequenceAlignmentDoc.getReferencedSequence(subSequenceIndex));
            }
            // Trimming here also records any left trim in the state at this segment index.
            final SequenceCharSequence sequenceWithGaps = getTrimmedSequence(ungappedSeq, state, readsProcessed);

            geneiousBlast.addSequence(sequenceWithGaps);

            int mateIndex = sequenceAlignmentDoc.getMateIndex(subSequenceIndex);
            int mateDistance = sequenceAlignmentDoc.getMateExpectedDistance(subSequenceIndex);

            int fullMateIndex = mateIndex >= 0 && mateIndex < seqCount ? (firstContigSequence + mateIndex) : -1;

            Segment s = new Segment(readsProcessed, sequenceWithGaps.length(), fullMateIndex, mateDistance, state);

            final SequenceCharSequence sequenceWithGapsAndTrim = seq.getCharSequence();

            // Gapped text as laid out in the input alignment. The segment's sequence and start
            // column are derived from it.
            CharSequence unalignedSequence = seq.getCharSequence().getInternalCharSequence();

            // handle left and right trims
            int trimLeft = FastReferenceSequenceAssembly.getTrimLength(seq, true);
            int trimRight = FastReferenceSequenceAssembly.getTrimLength(seq, false);
            // The start column is the leading gaps plus the left trim. If trims exist, the gaps
            // that lead the trimmed text are added as well.
            s.start = sequenceWithGapsAndTrim.getLeadingGapsLength() + trimLeft;
            if (trimLeft > 0 || trimRight > 0) {
                // Cuts trimLeft bases from the front and trimRight from the back. Example: length
                // 120 with trims 5 and 10 keeps positions 5 up to 110.
                SequenceCharSequence untrimmedSequence = SequenceCharSequence.valueOf(unalignedSequence.subSequence(trimLeft, unalignedSequence.length()-trimRight));
                // adjust the offset by the leading gaps in the trimmed sequence
                s.start += untrimmedSequence.getLeadingGapsLength();

                unalignedSequence = untrimmedSequence.getInternalCharSequence();
            }
            s.setSequence(SequenceEncoder.encode(unalignedSequence), state);

            // Recomputes values derived from the new sequence and start. Called after setSequence
            // so both are already in place.
            s.refreshDerived();

            segments[readsProcessed] = s;
            contigSegments[subSequenceIndex] = s;
        }

        // build a contig from the loaded segments
        FastDeNovoAssemblyContig newContig = new FastDeNovoAssemblyContig(readCount, contigSegments);

        // Lays out all segments over the contig's current column range before the contig is
        // registered.
        newContig.layoutSegments(state, newContig.minStart, newContig.maxEnd, true, false, 1);

        newContig.resizeSegments(newContig.segmentCount, state);

        // The contig's index is its position in state.contigs. removeContig uses this index later.
        newContig.index = state.contigs.size();
        state.contigs.add(newContig);
        state.stats.adjustRemaining(1, newContig.isCircular());
        return readsProcessed;
    }

    /**
     * Loads a read and its mate (if any) into the state, trims them and adds them to the blast index.
     */
    private int loadRead(int readCount, boolean onlyUsePairedSequences, GeneiousBlast geneiousBlast, Segment[] segments, AssemblyState state, int readsProcessed, List<NucleotideSequenceDocument> documents, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences, CompositeProgressListener assemblyProgress, AssemblerInput.Read read) throws DocumentOperationException {
        // Adds a read, and its mate if present, at consecutive indices and returns the next free
        // index. Example: a pair loaded at 40 gives segment 40 with mate 41 and segment 41 with
        // mate 40, and the method returns 42.
        NucleotideSequenceDocument seq = read.getRead();
        reportLoadProgress(readCount, readsProcessed, assemblyProgress);

        documents.add(seq);
        if (referencedSequences!=null) referencedSequences.add(read.getReadReferencedDocument());
        SequenceCharSequence sequence = getTrimmedSequence(seq, state, readsProcessed);

        geneiousBlast.addSequence(sequence);

        NucleotideSequenceDocument mateDocument = read.getMate();
        int mateIndex = -1, mateDistance = 0;
        if (mateDocument!=null) {
            mateIndex = readsProcessed+1;
            mateDistance = read.getExpectedMateDistanceForRead();
            // minDistance tracks the smallest absolute expected mate distance seen over all pairs.
            state.minDistance = Math.min(state.minDistance, Math.abs(mateDistance));
        }

        segments[readsProcessed] = new Segment(readsProcessed, sequence.length(), mateIndex, mateDistance, state);
        readsProcessed++;

        // Each loaded read counts as one unplaced sequence. The build loop decrements this as
        // reads join contigs.
        state.stats.sequencesLeft++;

        if (mateDocument != null) {
            reportLoadProgress(readCount, readsProcessed, assemblyProgress);
            documents.add(mateDocument);
            if (referencedSequences!=null) referencedSequences.add(read.getMateReferencedDocument());
            SequenceCharSequence mateSequence = getTrimmedSequence(mateDocument, state, readsProcessed);

            geneiousBlast.addSequence(mateSequence);

            segments[readsProcessed] = new Segment(readsProcessed, mateSequence.length(), readsProcessed - 1, read.getExpectedMateDistanceForMate(), state);
            readsProcessed++;

            state.stats.sequencesLeft++;
        } else if (onlyUsePairedSequences) {
            // The check comes after the unpaired read was already added to the lists, but the
            // exception aborts the whole assembly.
            throw new DocumentOperationException("The 'Only use paired hits during assembly' setting is on, but an unpaired read (" + seq.getName() + ") was found in the input sequences. Unpaired reads can't possibly generate paired hits and therefore can't be used with this setting on.");
        }
        return readsProcessed;
    }

    private void reportLoadProgress(int readCount, int readsProcessed, CompositeProgressListener assemblyProgress) throws DocumentOperationException.Canceled {
        // Progress is reported every 1000 sequences; index 0 is skipped. Cancellation is checked
        // only at those points.
        if (readsProcessed > 0 && readsProcessed % 1000 == 0) {
            assemblyProgress.setProgress(readsProcessed, readCount);
            assemblyProgress.setMessage(String.format("Loaded %,d of %,d", readsProcessed, readCount));
            if (assemblyProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        }
    }

    /**
     * Deactivates every visited segment (and, with trimEnds, its mate), re-analyses them to refill
     * the queue, and adds the paired hits found to pairedHitsLeft. It then derives a new threshold
     * from the new top score and clears the visited set.
     */
    private float rebuildContigs(ProgressListener progressListener, AssemblyStatistics statistics, TreeSet<Segment> activeSegments, Segment[] segments, AssemblyState state, GeneiousBlast.OverlapSearch blast, float qualityCutoffOld, AtomicBoolean stopped) throws DocumentOperationException {
        IntSet visited = state.visitedSegments;
        try {
            checkPairedHitCount(state);
            int[] segments2 = visited.toArray();
            for (int index : segments2) {
                Segment s = segments[index];
                state.removeSegment(s);
                s.active = false;
                if (state.trimEnds && s.mateIndex>=0) {
                    Segment s2 = segments[s.mateIndex];
                    s2.active = false;
                    state.removeSegment(s2);
                }
            }
            long time2 = System.currentTimeMillis();
            statistics.pairedHitsLeft += AnalysisStepRunner.reanalyze(progressListener, activeSegments, state, blast, segments, true, "Building contigs: " + statistics.getProgressMessage() + "<br>", 0, segments2, true, stopped, false, false);
            checkPairedHitCount(state);
            statistics.buildContigsTime += System.currentTimeMillis() - time2;
            float lowQualityScore = getTopScore(activeSegments) - qualityCutoffOld;
            visited.clear();
            return lowQualityScore;
        } catch (DocumentOperationException.Canceled canceled) {
            // A cancellation caused by the stop action is swallowed, leaving a threshold of 0. The
            // loop then ends on the stopped check. A real user cancel, or one with no stop
            // request, is rethrown.
            if (progressListener.isCanceled() || !stopped.get()) throw canceled;
        }
        return 0;
    }

    /**
     * Counts segments with paired hits, assuming they come first in the set's ordering. Without
     * consistency checks, it returns at the first unpaired segment. With checks, it scans
     * everything. Example: paired, paired, unpaired, paired gives 2 before the last unpaired
     * segment against 3 in total, and throws.
     */
    static int countPairedHits(TreeSet<Segment> activeSets) {
        int answer = 0, quickerAnswer = -1;
        for (Segment segment : activeSets) {
            if (!segment.isPaired()) {
                quickerAnswer = answer;
                if (!Segment.checkConsistency)
                    return answer;
                continue;
            }
            answer++;
        }
        if (quickerAnswer >= 0 && quickerAnswer != answer) {
            throw new IllegalStateException("potentialQuickerReturnValue=" + quickerAnswer + " pairedHitCount=" + answer);
        }
        return answer;
    }

    /**
     * With consistency checks on, recounts the queue and compares the result with the running
     * counter, failing as soon as they differ.
     */
    public static void checkPairedHitCount(AssemblyState state) {
        if (!Segment.checkConsistency) return;
        int found = countPairedHits(state.activeSegments);
        if (found != state.stats.pairedHitsLeft)
            throw new IllegalStateException("should be " + found + " but got " + state.stats.pairedHitsLeft);
    }

    /**
     * An empty queue gives 0. A head without a result is treated as an internal error.
     */
    private static float getTopScore(TreeSet<Segment> activeSegments) {
        if (activeSegments.isEmpty()) return 0;
        ContigBlastResult r = activeSegments.iterator().next().blastResult;
        if (r == null) {
            throw new IllegalStateException();
        }
        return r.score;
    }

    /**
     * Returns the text without its trimmed ends. A left trim is stored through state.setScore
     * under the segment index, so later steps can learn how many bases were cut from the front.
     */
    private static SequenceCharSequence getTrimmedSequence(SequenceDocument seq, AssemblyState state, int index) throws DocumentOperationException {
        SequenceCharSequence sequence = seq.getCharSequence();

        int trimLeft = FastReferenceSequenceAssembly.getTrimLength(seq, true);
        int trimRight = FastReferenceSequenceAssembly.getTrimLength(seq, false);

        if (trimLeft > 0 || trimRight > 0) {
            sequence = sequence.subSequence(trimLeft, sequence.length() - trimRight);
            if (trimLeft > 0) {
                state.setScore(index, trimLeft);
            }
        }
        return sequence;
    }

    private static void verifyConsensusIfEnabled(AssemblyState state) throws DocumentOperationException {
        // Runs the check over every contig and logs only when it takes longer than 100 ms.
        if (verifyConsensus) {
            long start = DebugLog.startTimer();
            for (FastDeNovoAssemblyContig contig : state.contigs) {
                // verify the consensus is correct
                ConsensusBuilder.verify(contig, state);
            }
            DebugLog.logIfSlow(start, 100, "Verify consensus is correct");
        }
    }

    /**
     * Fine-tunes each contig under its own progress subtask and checks for cancellation before
     * each one. When fineTune returns false, the debug check runs before refining. Every contig is
     * refined either way.
     */
    private static void fineTuneContigs(ProgressListener progressListener, AssemblyState state, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences) throws DocumentOperationException {
        CompositeProgressListener progressListener1 = new CompositeProgressListener(progressListener, state.contigs.size());
        for (int contigIndex = 0; contigIndex < state.contigs.size(); contigIndex++) {
            FastDeNovoAssemblyContig contig = state.contigs.get(contigIndex);

            if (state.contigs.size() == 1) {
                progressListener1.beginSubtask("Fine tuning contig");
            } else {
                progressListener1.beginSubtask(String.format("Fine tuning contig %,d of %,d", contigIndex + 1, state.contigs.size()));
            }
            if (progressListener1.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            if (ContigFineTuner.fineTune(state, contig, referencedSequences)) {
                refineContig(state, contig);
            } else {
                ContigDebugChecker.check(contig, state);
                refineContig(state, contig);
            }
        }
    }

    /**
     * Runs two level-2 refines, then two level-0 refines, with debug checks in between. showSteps
     * is a local constant false, so the print calls stay off.
     */
    public static void refineContig(AssemblyState state, FastDeNovoAssemblyContig contig) throws DocumentOperationException {
        boolean showSteps = false;
        contig.refineLevel(state, 2);
        ContigDebugChecker.check(contig, state);
        if (showSteps) ContigDebugChecker.print(contig, "after level 2a", state);
        contig.refineLevel(state, 2);
        if (showSteps) {
            ContigDebugChecker.print(contig, "after level 2b", state);
        }
        ContigDebugChecker.checkEnds(contig, state, false);

        contig.refineLevel(state, 0);
        ContigDebugChecker.check(contig, state);
        if (showSteps) {
            ContigDebugChecker.print(contig, "after level 0a", state);
        }
        contig.refineLevel(state, 0);
        if (showSteps) {
            ContigDebugChecker.print(contig, "after level 0b", state);
        }
    }

    private static void writeContigs(Callback callback, List<NucleotideSequenceDocument> documents, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences, Segment[] segments, AssemblyState state, ProgressListener assemblyProgress, int maxNumberOfContigsToMake) throws DocumentOperationException {
        // Each contig written uses two progress subtasks (build and save), hence contigCount * 2.
        // Skipped contigs begin none.
        int contigCount = state.contigs.size();
        CompositeProgressListener progress = new CompositeProgressListener(assemblyProgress, contigCount * 2);

        // Contigs are ordered by descending segment count, then descending coverage, so the
        // contigs kept under a maximum are the largest and "Contig 1" is the biggest.
        Collections.sort(state.contigs, new Comparator() {
            public int compareContigs(FastDeNovoAssemblyContig contig1, FastDeNovoAssemblyContig contig2) {
                int diff = contig2.segmentCount - contig1.segmentCount;
                if (diff != 0) return diff;
                return contig2.getCoverage() - contig1.getCoverage();
            }

            @Override
            public int compare(Object o, Object o1) {
                return compareContigs((FastDeNovoAssemblyContig) o, (FastDeNovoAssemblyContig) o1);
            }
        });

        for (int contigIndex = 0; contigIndex < contigCount; contigIndex++) {
            final FastDeNovoAssemblyContig contig = state.contigs.get(contigIndex);
            if (contigIndex < maxNumberOfContigsToMake) {
                if (contigCount > 1) {
                    progress.beginSubtask(String.format("Creating contig %,d of %,d", (contigIndex + 1), contigCount));
                } else {
                    progress.beginSubtask("Creating contig");
                }

                String contigName = "Contig " + (contigIndex + 1);
                SequenceAlignmentDocument contigDoc = buildContigDocument(contig, segments, documents, referencedSequences, contigName, progress, state);
                if (contigCount > 1) {
                    progress.beginSubtask(String.format("Saving contig %,d of %,d", (contigIndex + 1), contigCount));
                } else {
                    progress.beginSubtask("Saving contig");
                }
                DefaultNucleotideSequence consensusSequence = new DefaultNucleotideSequence(contigName, ConsensusBuilder.build(contig));
                if (contig.isCircular()) {
                    consensusSequence.setCircular(true);
                }

                // The flag is true only when exactly one contig exists and this is it.
                callback.addContigDocument(contigDoc, consensusSequence, contigCount == 1 && contigIndex == 0, progress);
            } else {
                // ensure the segments don't link to the abandoned contigs
                for (int i = 0; i<contig.segmentCount; i++) {
                    Segment segment = contig.segments[i];
                    segment.contig = null;
                }
            }
        }
        // Reads without a contig are reported. A read whose mate is absent or placed goes out
        // alone. A free pair goes out once, from the lower index, and the higher index is skipped.
        for (int i = 0; i < segments.length; i++) {
            Segment s = segments[i];
            if (s.contig == null) {
                NucleotideSequenceDocument doc = documents.get(i);
                int pairIndex = s.mateIndex;
                SequenceAlignmentDocument.ReferencedSequence refDocRef = referencedSequences != null ? referencedSequences.get(s.docIndex) : null;
                if (pairIndex < 0 || segments[pairIndex].contig != null) {
                    AssemblerInput.Read read = new AssemblerInput.Read(doc, refDocRef);
                    callback.addUnusedRead(read, ProgressListener.EMPTY);
                } else if (pairIndex >= i) {
                    NucleotideSequenceDocument mate = documents.get(pairIndex);
                    SequenceAlignmentDocument.ReferencedSequence refDocMate = referencedSequences!=null ? referencedSequences.get(s.mateIndex) : null;
                    AssemblerInput.Read read = new AssemblerInput.Read(doc, mate, s.expectedMateDistance, segments[pairIndex].expectedMateDistance, refDocRef, refDocMate);
                    callback.addUnusedRead(read, ProgressListener.EMPTY);
                }
            }
        }
    }

    /**
     * Restores trimmed ends, orders segments by start column to assign row ranks, finds the column
     * range, then builds one aligned row per segment. Large contigs without referenced sequences
     * are built through an on-disk list; all others are built in memory.
     */
    private static SequenceAlignmentDocument buildContigDocument(FastDeNovoAssemblyContig contig, Segment[] segments, List<? extends SequenceDocument> documents, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences, String seqName, ProgressListener assemblyProgress, AssemblyState state) throws DocumentOperationException {
        int firstColumn = Integer.MAX_VALUE;
        int lastColumn = Integer.MIN_VALUE;
        int cnt = contig.segmentCount;

        trimReadsToContigFrame(contig, documents, state);

        Arrays.sort(contig.segments, 0, contig.segmentCount, new Comparator() {
            public int compareByStart(Segment o1, Segment o2) {
                return o1.start - o2.start;
            }

            @Override
            public int compare(Object o, Object o1) {
                return compareByStart((Segment) o, (Segment) o1);
            }
        });
        for (int i = 0; i < cnt; i++) {
            Segment s = contig.segments[i];
            // rank is the row number and is used to link mates. In disk mode, a pair is added when
            // its lower-ranked member is reached.
            s.rank = i;
            int startLeft = s.getLeftEdge();
            int startRight = s.getRightEdge();

            // In circular contigs, edges left of minStart are shifted forward by whole turns.
            // Example: circular length 1000, minStart 0, left edge -30 becomes 970.
            while (contig.circularLength>0 && startLeft < contig.minStart) {
                startLeft += contig.circularLength;
                startRight += contig.circularLength;
            }

            firstColumn = Math.min(firstColumn, startLeft);
            // lastColumn is one past the rightmost edge, which makes it an exclusive bound.
            lastColumn = Math.max(lastColumn, startRight + 1);
        }
        // A circular contig always spans at least its full minStart..maxEnd range, even where
        // reads leave gaps.
        if (contig.circularLength>0) {
            firstColumn = Math.min(firstColumn, contig.minStart);
            lastColumn = Math.max(lastColumn, contig.maxEnd + 1);
        }

        // large contigs without referenced sequences are built on disk
        boolean makeDisk = referencedSequences==null && cnt >= FastAssemblerPlugin.getContigSize();

        SequenceListOnDisk.Builder alignment = null;
        SequenceDocument[] mySequences = null;
        if (makeDisk) {
            alignment = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, true);
        } else {
            mySequences = new SequenceDocument[cnt];
        }
        if (alignment != null && contig.circularLength > 0) {
            alignment.setCircularAlignmentLength(contig.circularLength);
        }

        CompositeProgressListener progressListener = new CompositeProgressListener(assemblyProgress, 2);
        progressListener.setMessage("Creates sequences for contig");
        for (int n = 0; n < cnt; n++) {

            if (n % 1000 == 0) {
                if (progressListener.setProgress(n, cnt)) {
                    throw new DocumentOperationException.Canceled();
                }
                if (n>0) progressListener
                        .setMessage(String.format("Creates sequences for contig. Done %,d of %,d", n, cnt));
            }

            Segment s1 = contig.segments[n];

            // A mate counts only if it lies in the same contig. Otherwise the row is treated as
            // unpaired.
            Segment mate = s1.mateIndex < 0 || segments[s1.mateIndex].contig != s1.contig ? null : segments[s1.mateIndex];

            SequenceDocument sequenceDocument = buildSequenceDocument(documents, firstColumn, lastColumn, cnt, s1, mate, referencedSequences, contig.circularLength);

            if (!makeDisk) {
                mySequences[n] = sequenceDocument;
            } else {
                boolean alone = true;
                if (mate != null) {
                    alone = false;
                    // The pair is added once, when its lower-ranked member is reached, so neither
                    // row is added twice. The higher-ranked member is skipped here.
                    if (mate.rank > n) {
                        SequenceDocument mateDoc = buildSequenceDocument(documents, firstColumn, lastColumn, cnt, mate, s1, referencedSequences, contig.circularLength);
                        alignment.addSequenceWithMate(sequenceDocument, mateDoc,
                                s1.getMateDistance(),
                                mate.getMateDistance(),
                                ProgressListener.EMPTY);
                    }
                }
                if (alone) {
                    alignment.addSequence(sequenceDocument, ProgressListener.EMPTY);
                }
            }
        }

        // check if we've been cancelled
        if (assemblyProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        progressListener.beginNextSubtask();
        progressListener.setMessage("");
        DefaultAlignmentDocument contigDoc;
        if (makeDisk) {
            contigDoc = alignment.toAlignmentDocument(progressListener);
            contigDoc.setName(seqName);
        } else {
            // In memory, rows keep rank order, and each mate pair is linked from both sides
            // through setMates.
            contigDoc = new DefaultAlignmentDocument(seqName, mySequences);

            for (int n = 0; n < cnt; n++) {
                Segment s1 = contig.segments[n];
                int mateIndex = s1.mateIndex;
                if (mateIndex >= 0) {
                    Segment mate = segments[mateIndex];
                    if (mate.contig == contig) {
                        contigDoc.setMates(n, mate.rank, s1.getMateDistance());
                    }
                }
            }
        }

        // check if we've been cancelled
        if (assemblyProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        contigDoc.setContig(true);

        // The disk builder already received the circular length, so only the in-memory document is
        // set here.
        if (alignment == null && contig.circularLength > 0) {
            contigDoc.setCircularLength(contig.circularLength);
        }

        // Rows follow the sorted order, so each reference is looked up through the segment's
        // document index and stored at its row.
        if (referencedSequences != null) {
            for (int i = 0; i < cnt; i++) {
                Segment s = contig.segments[i];
                SequenceAlignmentDocument.ReferencedSequence ref = referencedSequences.get(s.docIndex);
                if (ref!=null) {
                    contigDoc.setReferencedSequence(i, ref);
                }
            }
        }
        return contigDoc;
    }

    /**
     * Pads a segment's row to the contig's column range and wraps circular offsets into
     * 0..contigLength-1. Example: length 1000 and left padding -20 give 980, with the right
     * padding reduced by 1000.
     */
    private static SequenceDocument buildSequenceDocument(List<? extends SequenceDocument> documents, int firstColumn, int lastColumn, int columnCount, Segment s2, Segment mate, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences, int contigLength) {

    	SequenceDocument sequenceDocument = documents.get(s2.docIndex);
        int segmentTrimStartLeft = s2.start - firstColumn;
        int segmentTrimStartRight = lastColumn - (s2.start + s2.getAlignedLength());

        final boolean longSequence = columnCount>=10000;

        while (contigLength>0 && segmentTrimStartLeft<0) {
        	segmentTrimStartLeft += contigLength;
        	segmentTrimStartRight -= contigLength;
        }

        while (contigLength>0 && segmentTrimStartLeft>=contigLength) {
        	segmentTrimStartLeft -= contigLength;
        	segmentTrimStartRight += contigLength;
        }

        boolean overwrite = true;
        int overwriteStartLeft = 0, overwriteStartRight = 0;
        // For a pair in opposite orientation, a reversed read is cut at its start by how far its
        // mate's left edge lies past its own. A forward read is cut at its end by how far its own
        // right edge lies past its mate's. Example: right edges 500 and 480 cut 20 bases.
        if (mate!=null && s2.reverse!=mate.reverse) {
        	if (s2.reverse) {
        		overwriteStartLeft = mate.getLeftEdge() - s2.getLeftEdge();
        	} else {
        		overwriteStartRight = s2.getRightEdge() - mate.getRightEdge();
        	}
        	if (overwriteStartLeft > 0 || overwriteStartRight > 0) {
        		overwrite = false;

        		// A cut row no longer matches its referenced sequence, so that document's
        		// reference entry is cleared.
        		if (referencedSequences!=null) referencedSequences.set(s2.docIndex, null);
        	}
        }

        // True when no referenced sequence remains for this document. Its negation is passed on.
        boolean addReference = referencedSequences==null || referencedSequences.get(s2.docIndex)==null;
       	sequenceDocument = FastReferenceSequenceAssembly.createAlignedSequence(segmentTrimStartLeft, segmentTrimStartRight, s2.seq, s2.reverse, sequenceDocument, null, longSequence, 1, -1, !addReference);

        if (!overwrite) {
        	if (overwriteStartLeft>0) {
        		sequenceDocument = FastReferenceSequenceAssembly.trimStart(sequenceDocument, overwriteStartLeft);
        	}
        	if (overwriteStartRight>0) {
        		sequenceDocument = FastReferenceSequenceAssembly.trimEnd(sequenceDocument, overwriteStartRight);
        	}
        }

        return sequenceDocument;
    }

    /**
     * Puts trimmed bases back onto segments whose length differs from their document, moving the
     * start left by the bases added on the leading side. Example: a 150-base document with trims
     * 10 and 5 gives a 135-base segment; a forward segment then moves 10 columns left.
     */
    private static void trimReadsToContigFrame(FastDeNovoAssemblyContig contig, List<? extends SequenceDocument> documents, AssemblyState state) {
    	// Skipped entirely when the fast index flag is set.
    	if (AssemblerFlags.useFastIndex) return;

        // put the trimming back in
        int cnt = contig.segmentCount;
        for (int i = 0; i < cnt; i++) {
            Segment s = contig.segments[i];
            // ensure the sequence length is consistent with the Segment object's idea of it

            SequenceCharSequence charSequence = documents.get(s.docIndex).getCharSequence();
            if (charSequence.length()!=s.getSourceLength()) {
                SequenceDocument origDoc = documents.get(s.docIndex);
                int trimLeft = FastReferenceSequenceAssembly.getTrimLength(origDoc, true);
                int trimRight = FastReferenceSequenceAssembly.getTrimLength(origDoc, false);
                // The segment length plus both trims must equal the document length, or the
                // restored offsets would not line up.
                assert s.getSourceLength() + trimLeft + trimRight == charSequence.length();
                // For a reversed segment, the document's right trim lands at the leading side of
                // the segment, so that side is the one extended.
                if (s.reverse) {
                    s.start -= trimRight;
                    s.setSequence(s.seq.extendStart(trimRight), state);
                } else {
                    s.start -= trimLeft;
                    s.setSequence(s.seq.extendStart(trimLeft), state);
                }
                s.originalLength = charSequence.length();
                s.refreshDerived();
            }
        }
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        return true;
    }

    @Override
    public double getMenuPosition() {
        return 0.1;
    }
}
