/*
 * De novo assembles nucleotide reads, and optionally existing contigs, into contigs with a
 * consensus for each. assemble loads every input sequence into a word index and a parallel
 * AssemblyRead array, then runs analysis passes that give reads a best hit, queued in a TreeSet. A
 * main loop takes the read at the front of that queue and either starts a contig from two reads,
 * adds a read to a contig, merges two contigs, closes one into a circle, or joins through a mate;
 * reads recorded in the context's recentSeen collector are reanalysed between batches. Afterwards
 * contigs are fine tuned, sorted, turned into alignment documents and passed to the callback
 * together with reads left outside any contig. The AssemblyContext, its AssemblyStats and the
 * reads array are shared by every step, and the statistics counters are adjusted with each join
 * and subtracted back to zero at the end.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.WordIndexFactory;
import com.nordedex.geneious.common.RuntimeEnvironment;
import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.common.gaps.GapEncoding;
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
import com.nordedex.utilities.IntCollector;
import com.nordedex.utilities.PauseGate;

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
 * Assembler that builds contigs without a reference. Of its static switches, this class itself
 * reads only scaffoldingEnabled, verifyConsensus, MATCH_SCORE and GAP_SCORE. Because they are
 * static, a change to any of them affects every assembly run in the same JVM, including ones
 * already running.
 */
public class FastDeNovoAssembly extends Assembler {
    public static boolean verboseLogging = false;
    public static boolean trimAmbiguousEnds = true;
    public static boolean useMateBonus = true;
    public static boolean scaffoldingEnabled = false;
    public static boolean keepUnusedReads = false;
    public static boolean circularContigs = false;
    public static boolean debugTracing = false;
    public static boolean pairedOnlyMode = false;
    public static boolean multiThreaded = true;
    public static final int DEFAULT_LIMIT = 30;


    /**
     * No reference sequence is accepted, so every contig comes only from overlaps between the
     * input sequences themselves.
     */
    public Assembler.ReferenceSequenceSupport getReferenceSequenceSupport() {
        return Assembler.ReferenceSequenceSupport.NoReferenceSequence;
    }

    @Override
    public String getUniqueId() {
        return "Geneious.deNovo";
    }

    public String getName() {
        return "Geneious";
    }

    /**
     * Input contigs are accepted: loadContigDocument keeps all the sequences of each input contig
     * together in one starting contig instead of treating them as loose reads.
     */
    public boolean supportsInputContigs() {
        return true;
    }

    /**
     * Trim annotations are honoured here: trimReadEnds and loadContigDocument cut trimmed ends
     * before indexing, and syncQueryLengths puts them back when the output contigs are built.
     */
    public boolean handlesTrimAnnotations() {
        return true;
    }

    public Assembler.ContigOutputSupport getContigOutputSupport() {
        return Assembler.ContigOutputSupport.ContigsAndConsensus;
    }

    /**
     * Reads that end up outside every contig are returned through Callback.addUnusedRead by
     * createOutputDocuments.
     */
    public boolean providesUnusedReads() {
        return true;
    }

    @Override
    public Options getOptions(OperationLocationOptions locationOptions, AssemblerInput.Properties properties) {
        // The options object built here is what assemble later receives; assemble casts it to
        // FastAssemblyOptions, so it fails with a ClassCastException if given any other Options
        // type.
        return new FastAssemblyOptions(false, properties, locationOptions);
    }

    public static boolean verifyConsensus = false; // A flag to say whether you want to double checking that the consensus is correct on each contig
    private static final String BUILDING_CONTIGS_TASK = "Building contigs";

    /**
     * These two scores build the NucleotideScores matrix used by the word index search.
     * ErrorCorrector receives GAP_SCORE negated, so with the value -25 it is handed a positive 25.
     */
    public static int MATCH_SCORE = 5;
    public static int GAP_SCORE = -25;

    /**
     * The raw casts let a list of any SequenceDocument subtype through; each element is later read
     * as a NucleotideSequenceDocument, so a non-nucleotide sequence fails only once loading
     * reaches it.
     */
    public static AssemblyResult assembleDocuments(FastAssemblyOptions assemblyOptions, List<? extends SequenceDocument> sequences, ProgressListener progressListener) throws DocumentOperationException {
        return assembleInput(assemblyOptions, new AssemblerInput(Collections.emptyList(), (List) sequences, (List) null), progressListener);
    }

    /**
     * Runs a fresh assembler synchronously on the calling thread and returns what the callback
     * collected. The result lists are filled in the order assemble reports contigs and unused
     * reads.
     */
    public static AssemblyResult assembleInput(final FastAssemblyOptions assemblyOptions, AssemblerInput assemblerInput, ProgressListener progressListener) throws DocumentOperationException {
        FastDeNovoAssembly assembler = new FastDeNovoAssembly();

        final AssemblyResult result = new AssemblyResult();
        result.alignmentDocuments = new ArrayList<>();
        result.sequences = new ArrayList<>();
        result.nucleotideDocuments = new ArrayList<>();


        // Collects output in memory. alignmentDocuments and sequences get one entry each per
        // contig, so index i of one matches index i of the other. An unused pair adds two entries
        // to nucleotideDocuments, read first and then mate. The boolean and progress arguments are
        // ignored.
        FastAssemblerCallback mycallback = new FastAssemblerCallback() {

            @Override
            public void addContigDocument(SequenceAlignmentDocument alignmentDocument, NucleotideSequenceDocument consensus, boolean b, ProgressListener progressListener) throws DocumentOperationException {
                result.alignmentDocuments.add(alignmentDocument);
                result.sequences.add(consensus);
            }

            @Override
            public void addUnusedRead(AssemblerInput.Read read, ProgressListener progressListener) throws DocumentOperationException {
                result.nucleotideDocuments.add(read.getRead());
                if(read.getMate() != null) result.nucleotideDocuments.add(read.getMate());
            }
        };
        assembler.assemble(assemblyOptions, assemblerInput, progressListener, mycallback);
        // The state is read only after assemble returns, so it reflects the callback's state at
        // the end of the whole run.
        result.state = mycallback.getState();
        return result;
    }

    /**
     * Runs the de novo assembly.
     *
     * @param assemblyInput - holds the sequences (or contigs) to assemble.
     * @param progressListener - Used to report progress and to offer the Stop action to the user
     * @param callback - receives the contigs and the unused reads.
     * @throws DocumentOperationException
     */
    @Override
    public void assemble(Options baseOptions, AssemblerInput assemblyInput, ProgressListener progressListener, Callback callback) throws DocumentOperationException {
        // Selects the longer analysis path, which adds the initial-match and best-match steps and
        // uses the progress weights with extra slots below.
        boolean extendedAnalysis = true;
        FastAssemblyOptions options = (FastAssemblyOptions) baseOptions;

        // Start marks for the wall, thread CPU and JVM CPU times written into the statistics once
        // documents have been created.
        long milliTimeStart = SystemUtilities.milliTime();
        long cpuTimeThreadStart = SystemUtilities.getCurrentThreadCpuTime();
        long cpuTimeJvmStart = SystemUtilities.getJavaVirtualMachineCpuTime();

        // The sequences (or contigs) I'm working with.
        long longReadCount = assemblyInput.getNumberOfReadSequences();
        // Reads are kept in an int-indexed array and addressed by int everywhere, so a count above
        // Integer.MAX_VALUE is rejected before anything is allocated.
        if (longReadCount > Integer.MAX_VALUE) {
            throw new DocumentOperationException("Geneious de novo assembler can't support more than " + Integer.MAX_VALUE + " sequences");
        }
        final int readCount = (int) longReadCount;

        // The reads sorted by their best matches
        TreeSet<AssemblyRead> sortedHits = new TreeSet<AssemblyRead>();
        NucleotideScores scoreMatrix = new NucleotideScores(MATCH_SCORE, GAP_SCORE);

        int wordLength = options.getIndexWordLength();
        int extension = options.getIndexExtension();
        //Check how long the assembly is
        final long maximumSequenceLength = options.getInputProperties().getMaximumSequenceLength();
        // Tiny assemblies get a smaller index: at most 10 reads, longest sequence under 10,000, no
        // custom index settings and not under test. Example: 2 reads of 3,000 bases, word length
        // 14, extension 2 give 14 > 12 so 12, then 2 reads and under 5,000 with 12 > 10 so 10,
        // then extension 0, and the override is logged.
        if(!options.isCustomIndexSettings() && readCount <= 10 && !TestGeneious.isRunningTest() && maximumSequenceLength < 10*1000) {     //if we have a small assembly
            boolean addedOverride = false;
            if(wordLength > 12) {
                wordLength = 12;
                addedOverride = true;
            }
            if(readCount <= 2 && maximumSequenceLength < 5*1000 && wordLength > 10) {       //if we have a very small assembly
                wordLength = 10;
                addedOverride = true;
            }
            if(extension > 0) {
                extension = 0;                              //don't use extension on very small sequences
                addedOverride = true;
            }
            if(addedOverride) {
                DebugLog.log(
                "This assembly is tiny. Overriding index word length to be "+wordLength+" and extension to be "+extension+" to avoid overhead of creating a big index");
            }
        }

        // Both gates start paused and are handed to HitCollector. The background gate opens after
        // the analysis steps and is closed again around relinkGroups; the spinner gate opens just
        // before contig building starts.
        PauseGate pauseSpinnerTread = new PauseGate(true);
        PauseGate pauseBackgroundThread = new PauseGate(true);
        final boolean doPairsOnly = options.isOnlyUsePairedHits();

        // This is the data structure used for looking up word(s) and returning positions within sequences.
        GeneiousBlast blast = new GeneiousBlast(WordIndexFactory.create(wordLength, options.getIndexType()), scoreMatrix, readCount);
        blast.setIndexOption(options.getIndexOption());


        // Maximum gap size when gaps per read are allowed, otherwise 0, then widened for long-read
        // libraries by scaleForLibraryType. The same value goes into the context and becomes the
        // search's maximum gap size.
        int libraryRatio = scaleForLibraryType(options.getMaximumGapsPerRead() > 0 ? options.getMaximumGapSize() : 0, assemblyInput);

        // Holds all the reads, indexed by their position in the input.
        final AssemblyRead[] reads = new AssemblyRead[readCount];

        // The quick mode is used only when mismatches per read are at most 50, the match word
        // length is at least 10, and the run is a test or not interactive.
        boolean quickAssembly = options.getMaximumMismatchesPerRead() <= 50 && options.getWordLength() >= 10 && (TestGeneious.isRunningTest() || !RuntimeEnvironment.isInteractive());

        // The context holds the various objects important for the assembly to be completed.
        final AssemblyContext assemblyContext = new AssemblyContext(blast, reads, libraryRatio, extendedAnalysis, options.getMinimumOverlap(), options.getMinimumOverlapIdentity(), quickAssembly, options.getMaximumAmbiguity(), options.getMaximumMismatchesPerRead(), options.getMaximumGapsPerRead(), options.getReanalyzeThreshold(), options.getRepeatedWordThreshold(), options.getMergeVariantsCoverage(), options.getHomopolymerMergeSetting(), options.isJoinContigs(), options.getMismatchProtection(), options.getMaximumCoverage());

        // The hit queue is also stored in the context so validatePairedCount can recount it from
        // there.
        assemblyContext.sortedHits = sortedHits;
        // The finished flag holds the detect-circular-contigs option. It decides whether hits
        // inside one contig survive the hit filter and whether the main loop tries to circularise
        // contigs.
        assemblyContext.finished = options.isDetectCircularContigs();
        assemblyContext.threshold = options.getThreshold();

        // Used to keep the trace on what happened during the assembly
        final AssemblyStats assemblyStats = assemblyContext.statistics;
        // Exposes the live statistics through the options so whoever holds the options can read
        // them.
        options.setStatistics(assemblyStats);

        // The finally block shuts down the consensus builder on every exit, including cancellation
        // and exceptions thrown mid-assembly.
        try {
            assemblyContext.keepGaps = true;
            blast.setExtension(extension);
            GeneiousBlast.SearchSettings settings = FastReferenceSequenceAssembly.createSearchSettings(options);
            // Hits must reach 90% of the best possible score, and at most 40 hits are kept per
            // read.
            settings.setMinimumScoreFraction(0.9F);
            settings.setMaximumHitsPerRead(40);
            int matchWordLength = options.getWordLength();
            // Required word hits grow with word length: 10 or less needs 1, 11 to 14 needs 2, and
            // above 14 needs 3, so a word length of 12 needs 2.
            settings.setRequiredWordHits(matchWordLength <= 10 ? 1 : (matchWordLength <= 14 ? 2 : 3));
            settings.setMaximumGapsPerRead(options.getMaximumGapsPerRead());
            // The gap size limit is set only when gaps are allowed; in that case libraryRatio is
            // the scaled maximum gap size, and otherwise it would be 0.
            if (options.getMaximumGapsPerRead() > 0) {
                settings.setMaximumGapSize(libraryRatio);
            }
            // Only a FastAssemblerCallback can receive the statistics object; other callbacks get
            // just the report text at the end.
            if (callback instanceof FastAssemblerCallback) {
                ((FastAssemblerCallback)callback).setStatistics(assemblyStats);
            }

            // Filters out hits of a read against itself and against reads already in the same contig,
            // except where that contig may still be closed into a circle
            settings.setHitFilter(new GeneiousBlast.SearchSettings.HitFilter() {
                @Override
                public boolean isExcluded(int query, int subject) {
                    // A read matching itself is a trivial hit and is dropped.
                    if (query == subject) {
                        return true;
                    }
                    AssemblyRead readA = reads[query];
                    // Hits inside one contig are kept only while circular detection is on and the
                    // contig is not yet circular; these are the hits tryCircularise uses later to
                    // close the contig.
                    if (readA.sharesContigWith(reads[subject])) {
                        if (!assemblyContext.finished) {
                            return true;
                        }
                        if (readA.contig.isCircular()) {
                            return true;
                        }
                    }
                    return false;
                }
            });


            // The collector is given the effective word length including the extension, for
            // example 14 plus 2 gives 16.
            settings.setHitListener(new HitCollector(pauseSpinnerTread, pauseBackgroundThread, reads, assemblyStats, assemblyContext, matchWordLength + extension));

            AssemblerInput.Reads readStream = assemblyInput.getReads();
            int readsProcessed = 0;

            // Index i of this list holds the document of read i, filled in the same order as the
            // reads array; createOutputDocuments, syncQueryLengths and extractQuerySequence all
            // rely on that alignment.
            ArrayList<NucleotideSequenceDocument> originalDocuments = new ArrayList<NucleotideSequenceDocument>(readCount);
            assemblyContext.documents = originalDocuments;

            // Referenced documents are tracked only when the input asks for them on the contig;
            // the list is otherwise null, and every later use checks for null first.
            ArrayList<SequenceAlignmentDocument.ReferencedSequence> originalReferencedDocuments = assemblyInput.isSetReferencedDocumentsOnContig() ?
                    new ArrayList<SequenceAlignmentDocument.ReferencedSequence>(readCount)
                    : null;

            // The weights are used in order by the beginSubtask calls below: loading, indexing,
            // the analysis steps, building contigs, final merging, fine tuning and document
            // creation. The extra-refinement variant has one more weight to match its extra step,
            // so adding or removing a step means editing these lists too.
            CompositeProgressListener subProgress = extendedAnalysis ?
                    (DebugFlags.extraRefinementStep ?
                            new CompositeProgressListener(progressListener, 2, 8, 8, 2, 11, 2, 5, 50, 5, 5, 10) :
                            new CompositeProgressListener(progressListener, 2, 8, 8, 2, 13, 5, 50, 5, 5, 10))
                    : new CompositeProgressListener(progressListener, 2, 8, 2, 18, 50, 5, 5, 10);
            subProgress.beginSubtask("Loading reads");
            
            // Each pass consumes one input item, which may advance readsProcessed by one read, by
            // a read and its mate, or by every sequence of an input contig.
            while (readsProcessed < readCount) {
                AssemblerInput.Read theRead;
                try {
                    theRead = readStream.getNextReadPair();
                } catch (IllegalStateException e) { //handle the case where we claimed there were more reads than we have in the library
                    // Rethrown with both counts attached for when the input holds fewer reads than
                    // it reported.
                    throw new IllegalStateException("readsProcessed=" + readsProcessed + " readCount=" + readCount, e);
                }
                SequenceAlignmentDocument contig = theRead.getContig();
                if (contig != null) {
                    //an input contig: load all of its sequences and keep them together in one contig
                    readsProcessed = loadContigDocument(readCount, blast, reads, assemblyContext, readsProcessed, originalDocuments, originalReferencedDocuments, subProgress, contig);
                } else {
                    readsProcessed = loadReadDocument(readCount, doPairsOnly, blast, reads, assemblyContext, readsProcessed, originalDocuments, originalReferencedDocuments, subProgress, theRead);
                }
            }
            subProgress.beginSubtask("Indexing reads");
            // The index is built only after every sequence has been added, so the searches below
            // can find hits against all reads.
            blast.buildIndex(subProgress);
            if (DebugFlags.errorCorrection) {
                // Error correction replaces the index with the one returned by correct, and every
                // later step uses that replacement.
                blast = new ErrorCorrector(blast, reads, assemblyContext, settings, MATCH_SCORE, -GAP_SCORE, options.getMinimumOverlapIdentity(), options.getMinimumOverlap()).correct(10);
            }


            // Number of analysis steps shown in the progress labels. With extended analysis, no
            // repeat tracking and no extra refinement this is 3, giving labels such as "step 1 of
            // 3".
            int stepCount = 1;
            if (AssemblyContext.trackRepeats) {
                stepCount++; //pre-processing repeats
            }
            if (extendedAnalysis) {
                stepCount++;
                stepCount++;
                if (DebugFlags.extraRefinementStep) {
                    stepCount++;
                }
            }
            String stepCountSuffix = stepCount > 1 ? " of " + stepCount : "";
            subProgress.beginSubtask("Analyzing reads step 1" + stepCountSuffix);

            long start0 = System.currentTimeMillis();

            int readAnalysisStep = 1;
            if (AssemblyContext.trackRepeats) {
                // Repeats are marked before any matching, and the time spent doing so is recorded
                // in the statistics.
                PreliminaryMatcher.markRepeats(blast, assemblyContext, readCount, subProgress);
                readAnalysisStep++;
            }
            assemblyStats.repeatPreprocessingTime += (System.currentTimeMillis() - start0);

            subProgress.beginSubtask("Analyzing reads step " + readAnalysisStep + stepCountSuffix);
            if (extendedAnalysis) {
                // Initial matches come first and best matches second; findBestMatches builds on
                // the state findInitialMatches leaves in the context and on the reads.
                AnalysisSteps.findInitialMatches(subProgress, blast, assemblyContext, settings, reads, assemblyStats);
                readAnalysisStep++;
                subProgress.beginSubtask("Analyzing reads step " + readAnalysisStep + stepCountSuffix);

                start0 = System.currentTimeMillis();
                AnalysisSteps.findBestMatches(subProgress, blast, assemblyContext, settings, reads, assemblyStats);
                readAnalysisStep++;
                subProgress.beginSubtask("Analyzing reads step " + readAnalysisStep + stepCountSuffix);


                assemblyStats.bestMatchAnalysisTime += (System.currentTimeMillis() - start0);

                assemblyStats.endAnalysisPhase();

                // The word index is cleared once the best-match step is done.
                blast.clearIndex();
                if (DebugFlags.extraRefinementStep) {
                    AnalysisSteps.refineMatches(subProgress, assemblyContext, settings, reads, assemblyStats);
                    readAnalysisStep++;
                    subProgress.beginSubtask("Analyzing reads step " + readAnalysisStep + stepCountSuffix);
                }
            }


            // Lets the background work gated in HitCollector run now that the analysis steps are
            // over.
            pauseBackgroundThread.setPaused(false);


            long start1 = System.currentTimeMillis();
            // First fill of the hit queue that the contig-building loop consumes.
            AnalysisSteps.collectHits(subProgress, sortedHits, assemblyContext, settings, reads, false, false, "", false, false, false);

            assemblyStats.finalAnalysisTime += (System.currentTimeMillis() - start1);

            DebugLog.logFormat(
                    "timeSpentAnalyzingReads=%,d and %,d and %,d",
                    new Object[]{assemblyStats.repeatPreprocessingTime, assemblyStats.bestMatchAnalysisTime,
                    assemblyStats.finalAnalysisTime});

            subProgress.beginSubtask(BUILDING_CONTIGS_TASK);

            double fractionComplete = 0.0;
            int readsComplete = 0;
            long lastTimeProgressReported = System.currentTimeMillis();
            boolean runningTest = TestGeneious.isRunningTest();

            float testRequiredValue = 20000;

            long priorityPairCount = 0;
            // Counts the strong (paired) hits at the front of the queue. The count goes down by
            // one for each paired read taken and is increased by collectFreshHits during
            // reanalysis passes.
            assemblyStats.pairedHitsLeft = countPairedHits(sortedHits);
            float scoreThreshold = options.getScoreThreshold();
            // Score floor for the loop. With a best score of 400 and a threshold of 50 the floor
            // is 350, and a front read scoring 350 or less starts a reanalysis pass whenever reads
            // are waiting in recentSeen.
            float smallestScoreWeConsiderLookingAt = getBestScore(sortedHits) - scoreThreshold;


            // Set by the Stop action to end contig building early
            final AtomicBoolean userCanceledFlag = new AtomicBoolean(false);
            // The Stop action is offered only with at least 10 reads or a longest sequence of at
            // least 10,000.
            boolean showContigBuildingStopper = readCount >= 10 || maximumSequenceLength >= 10 * 1000; // not offered on tiny assemblies
            boolean scaffoldingAttempted = true;
            String contigBuildingStopperText = "Stop";
            if (showContigBuildingStopper) {
                String contigBuildingStopperDescription = "Stops the assembly now and saves the currently generated contigs";
                // Stop only sets a flag: the loop ends at its next check and the contigs built so
                // far are kept. This differs from cancelling progress, which throws Canceled.
                progressListener.addFeedbackAction(contigBuildingStopperText, contigBuildingStopperDescription, new SimpleListener() {
                    public void objectChanged() {
                        userCanceledFlag.set(true);
                        assemblyStats.stoppedByUser = true;
                    }
                });
            }

            pauseSpinnerTread.setPaused(false);

            boolean spinnerIsTurning = false;

            // Both one-shot passes are enabled only when joining contigs is on and the context has
            // a best score. Each is cleared after running once, but a successful mate join turns
            // the short-overlap merge back on.
            boolean canMergeShortOverlaps = options.isJoinContigs() && assemblyContext.hasBestScore();
            boolean canScaffoldContigs = options.isJoinContigs() && assemblyContext.hasBestScore();

            // The main loop: repeatedly take the read with the best hit and join it into the contigs.
            while (!userCanceledFlag.get() &&                           //user didn't ask us to stop
                    (canScaffoldContigs || canMergeShortOverlaps || spinnerIsTurning || !sortedHits.isEmpty() || assemblyContext.recentSeen.size > 0) &&    //there is something to do
                    (assemblyContext.finished && assemblyStats.circularisationCandidates > 0 || assemblyStats.getContigCount() > 1 || assemblyStats.unusedReadCount > 0))        // there are sequences that still could be worked into a contig
            {

                // Records the queue size on every pass, for the statistics.
                assemblyStats.recordQueueSize(sortedHits.size());

                if (sortedHits.isEmpty() && spinnerIsTurning) {
                    pauseBackgroundThread.setPaused(true);
                    AnalysisSteps.relinkGroups(assemblyContext, settings, subProgress);
                    pauseBackgroundThread.setPaused(false);
                    AnalysisSteps.collectHits(subProgress, sortedHits, assemblyContext, settings, reads, false, false, "", false, false, true);
                    spinnerIsTurning = false;
                    continue;
                }

                // The queue is empty but recently changed reads are waiting: contigs that received
                // reads are re-evaluated first, then those reads are reanalysed to refill the
                // queue.
                if (sortedHits.isEmpty() && assemblyContext.recentSeen.size > 0) {
                    for (FastDeNovoAssemblyContig contig : assemblyContext.contigs) {
                        if (contig.addCounter > 0) {
                            contig.reevaluate(assemblyContext, 1);
                        }
                    }
                    smallestScoreWeConsiderLookingAt = runContigBuildingPass(progressListener, assemblyStats, sortedHits, reads, assemblyContext, settings, scoreThreshold, userCanceledFlag);
                    continue;
                }

                assemblyStats.iterationCount++;

                Iterator<AssemblyRead> iter = sortedHits.iterator();
                // The front of the TreeSet is the read with the best pending hit under
                // AssemblyRead's ordering; getBestScore reads the same element.
                AssemblyRead theFirstAssemblyRead = iter.hasNext() ? iter.next() : null;

                // A read with no best hit can't be joined, so it is dropped from the queue.
                if (theFirstAssemblyRead != null && theFirstAssemblyRead.bestHit == null) {
                    iter.remove();
                    continue;
                }

                //once the good matches have run out, merge short overlaps
                if (canMergeShortOverlaps && (theFirstAssemblyRead == null || theFirstAssemblyRead.bestHit.scoreOfBestHit < 1.0F)) {
                    canMergeShortOverlaps = false;
                    AnalysisSteps.collectHits(subProgress, sortedHits, assemblyContext, settings, reads, false, false, "", true, false, true);
                    continue;
                }

                // Scaffolding also runs once under the same condition; the queue is cleared and
                // rebuilt, since the scaffolded contigs make the queued hits out of date.
                if (canScaffoldContigs && (theFirstAssemblyRead == null || theFirstAssemblyRead.bestHit.scoreOfBestHit < 1.0F)) {
                    FastDeNovoAssemblyScaffolding.scaffoldContigs(assemblyContext);
                    canScaffoldContigs = false;
                    sortedHits.clear();
                    AnalysisSteps.collectHits(subProgress, sortedHits, assemblyContext, settings, reads, false, false, "", false, true, true);
                    continue;
                }

                AssemblyRead assemblyRead = theFirstAssemblyRead;
                // The contigs may have changed since this hit was queued, so it is refreshed
                // before its score is compared.
                assemblyRead.refreshBestHit(assemblyContext, assemblyRead.bestHit);

                // A front read at or below the floor while reads are waiting means better hits may
                // exist after reanalysis, so a pass runs and the floor is reset from the new best
                // score.
                if (assemblyRead.bestHit.scoreOfBestHit <= smallestScoreWeConsiderLookingAt && assemblyContext.recentSeen.size > 0) {
                    smallestScoreWeConsiderLookingAt = runContigBuildingPass(progressListener, assemblyStats, sortedHits, reads, assemblyContext, settings, scoreThreshold, userCanceledFlag);
                    continue;
                }

                // A read is worked on when its hit is strong (paired) or when its hit has hasHit
                // set, which is the mate-join case below.
                boolean theFirstAssemblyIsPaired = assemblyRead.isStrongHit();
                boolean workWithTheBestHitEvenIfItIsNotPair = theFirstAssemblyIsPaired || assemblyRead.bestHit.hasHit;

                // Neither kind of hit, new paired matches since the last fresh search, and every
                // match so far paired: the loop reanalyses waiting reads or searches for fresh
                // hits. For example, with 120 paired matches out of 120 and priorityPairCount 0 a
                // fresh search runs and priorityPairCount becomes 120, so this does not fire again
                // until another paired match is made.
                if (!workWithTheBestHitEvenIfItIsNotPair && assemblyStats.pairedMatchCount > priorityPairCount && assemblyStats.pairedMatchCount == assemblyStats.matchCount) {
                    if (assemblyContext.recentSeen.size > 0) {
                        smallestScoreWeConsiderLookingAt = runContigBuildingPass(progressListener, assemblyStats, sortedHits, reads, assemblyContext, settings, scoreThreshold, userCanceledFlag);
                        continue;
                    }

                    // all paired hits are done, search for fresh hits
                    long startFresh = System.currentTimeMillis();
                    AnalysisSteps.collectHits(subProgress, sortedHits, assemblyContext, settings, reads, true, assemblyStats.matchCount == assemblyStats.pairedMatchCount, BUILDING_CONTIGS_TASK + ": " + assemblyStats.getProgressMessage() + "<br>", false, false, true);
                    assemblyStats.freshHitSearchTime += System.currentTimeMillis() - startFresh;

                    boolean isSimilarToBestPrior = !sortedHits.isEmpty() && sortedHits.iterator().next().isStrongHit();
                    DebugLog.logFormat(
                            "Did %,d paired matches, generating %,d contigs (%,d sequences used, %,d sequences left) before %s",
                            new Object[]{assemblyStats.pairedMatchCount,
                            assemblyContext.contigs.size(),
                            assemblyContext.reads.length - assemblyStats.unusedReadCount,
                            assemblyStats.unusedReadCount,
                            isSimilarToBestPrior ? "Searching for fresh pair matches" : "starting on non-paired matches"}
                    );
                    priorityPairCount = assemblyStats.pairedMatchCount;
                    assemblyStats.pairedHitsLeft = countPairedHits(sortedHits);
                    continue;
                }

                if (theFirstAssemblyIsPaired) {
                    assemblyStats.pairedHitsLeft--;
                    // A negative count means the paired-hit bookkeeping has drifted from the
                    // queue, so the run stops instead of continuing with wrong statistics.
                    if (assemblyStats.pairedHitsLeft < 0) {
                        throw new IllegalStateException("statistics.pairedHitsLeft=" + assemblyStats.pairedHitsLeft);
                    }
                }

                if (!workWithTheBestHitEvenIfItIsNotPair && !scaffoldingAttempted && assemblyContext.hasBestScore() && scaffoldingEnabled) {
                    scaffoldingAttempted = true;
                    if (FastDeNovoAssemblyScaffolding.breakRepeatLinks(assemblyContext)) {
                        AnalysisSteps.collectHits(subProgress, sortedHits, assemblyContext, settings, reads, false, false, "", true, false, true);
                        continue;
                    }
                }


                // In pairs-only mode the first unpaired hit at the front ends contig building,
                // since every later hit would be unpaired too.
                if (!workWithTheBestHitEvenIfItIsNotPair && doPairsOnly) {
                    break;//we don't allow unpaired hits because of the flag
                }

                // The read leaves the queue before the join is tried, so a failed join does not
                // leave it at the front.
                iter.remove();
                ContigBlastResult result = assemblyRead.bestHit;
                boolean refreshContig = false;

                // A hit with hasHit set is joined through the read's mate: findScaffoldHit gives
                // the mate's placement relative to this read's contig, and null means the join is
                // abandoned and only its time is recorded.
                if (result.hasHit) {
                    long start3 = System.currentTimeMillis();
                    ContigBlastResult scaffoldHit = FastDeNovoAssemblyScaffolding.findScaffoldHit(assemblyContext, assemblyRead, null);

                    if (scaffoldHit != null) {
                        refreshContig = true;
                        FastDeNovoAssemblyContig selfContig = assemblyRead.contig;
                        FastDeNovoAssemblyContig queryContig = assemblyContext.reads[assemblyRead.mateIndex].contig;
                        // The mate is not in any contig yet, so it becomes a one-read contig first
                        // and the counters are updated as for any new contig.
                        if (queryContig == null) {
                            queryContig = assemblyContext.createSingleReadContig(assemblyContext.reads[assemblyRead.mateIndex]);
                            assemblyStats.contigsCreated++;
                            assemblyStats.unusedReadCount--;
                            assemblyStats.addContigs(1, false);
                        }
                        // we are about to merge the two contigs
                        boolean dropQueryContig = false;
                        // Both reads in one contig means the mate link wraps the contig into a
                        // circle, whose length is the absolute offset, for example 5000 for a
                        // relative position of -5000. A reverse hit cannot do that, so it is
                        // treated as an inconsistent state.
                        if (selfContig == queryContig) {
                            if (scaffoldHit.isReverseHit) {
                                throw new IllegalStateException();
                            }
                            selfContig.setCircularLength(assemblyContext, Math.abs(scaffoldHit.getRelativePosition()));
                        } else {
                            dropQueryContig = true;
                            // The hit has already been found, so a failed merge is an inconsistent
                            // state. The query contig is removed only after the timing and join
                            // count are recorded.
                            if (!selfContig.mergeContig(assemblyContext, queryContig, scaffoldHit.getRelativePosition(), scaffoldHit.isReverseHit)) {
                                throw new IllegalStateException();
                            }
                            assemblyContext.awaitContig(selfContig);
                        }
                        assemblyStats.scaffoldMergeTime += System.currentTimeMillis() - start3;
                        assemblyStats.scaffoldJoins++;
                        if (dropQueryContig) {
                            assemblyContext.removeContig(queryContig.revision);
                        }
                        // Merging changes contig ends, so the short-overlap merge becomes
                        // available again.
                        canMergeShortOverlaps = true;//we've just merged some stuff
                    } else {
                        assemblyStats.failedScaffoldMergeTime += System.currentTimeMillis() - start3;
                    }

                } else {

                    // Otherwise the best hit names another read, and what happens depends on which
                    // of the two reads already sit in a contig.
                    AssemblyRead testRead = reads[result.sequenceNumberOfBestHit];

                    // These values are used during debugging. They have no impact on proper code.
                    if (runningTest) {
                        float bestScore = result.scoreOfBestHit;
                        if (bestScore < testRequiredValue) {
                            while (bestScore < testRequiredValue) {
                                testRequiredValue -= 50;
                            }
                        }
                    }

                    FastDeNovoAssemblyContig contigA = assemblyRead.contig, contigB = testRead.contig;
                    // Neither read is placed: the two reads together start a new contig, so two
                    // unused reads turn into one contig.
                    if (contigA == null && contigB == null) {

                        long start3 = System.currentTimeMillis();
                        if (assemblyContext.joinReads(assemblyRead, testRead, result)) {
                            assemblyStats.contigsCreated++;
                            assemblyStats.unusedReadCount -= 2;
                            assemblyStats.addContigs(1, false);
                            refreshContig = true;
                        }
                        assemblyStats.joinReadsTime += System.currentTimeMillis() - start3;

                    } else if (contigA != null && contigB == null) {
                        long start3 = System.currentTimeMillis();
                        if (contigA.tryAddSequence(assemblyContext, assemblyRead, testRead, true, false, result)) {
                            assemblyStats.readsAddedToContigs++;
                            refreshContig = true;
                            assemblyStats.unusedReadCount--;
                            assemblyStats.addReadTime += System.currentTimeMillis() - start3;
                            assemblyContext.awaitContig(contigA);
                        } else {
                            assemblyStats.failedAddReadTime += System.currentTimeMillis() - start3;
                        }

                    } else if (contigA == null) {
                        long start3 = System.currentTimeMillis();

                        if (contigB.tryAddSequence(assemblyContext, testRead, assemblyRead, false, false, result)) {
                            assemblyStats.readsAddedToContigs++;
                            refreshContig = true;
                            assemblyStats.unusedReadCount--;
                            assemblyStats.addReadTime += System.currentTimeMillis() - start3;
                            assemblyContext.awaitContig(contigB);
                        } else {
                            assemblyStats.failedAddReadTime += System.currentTimeMillis() - start3;
                        }

                    } else if (contigA != contigB) {
                        // Both reads are in different contigs: the contig with fewer sequences is
                        // merged into the larger one, and on a tie contigA is merged into contigB.
                        long start3 = System.currentTimeMillis();
                        boolean success2;
                        if (contigA.getSequenceCount() > contigB.getSequenceCount()) {
                            success2 = contigA.tryMergeContigs(assemblyContext, contigB, assemblyRead, testRead, true, false, result);
                            if (success2) {
                                assemblyContext.awaitContig(contigA);
                            }
                        } else {
                            success2 = contigB.tryMergeContigs(assemblyContext, contigA, testRead, assemblyRead, false, false, result);
                            if (success2) {
                                assemblyContext.awaitContig(contigB);
                            }
                        }

                        if (success2) {
                            assemblyStats.mergeContigsTime += System.currentTimeMillis() - start3;
                            assemblyStats.contigsMerged++;
                            refreshContig = true;
                        } else {
                            assemblyStats.failedMergeContigsTime += System.currentTimeMillis() - start3;
                        }
                    } else if (assemblyContext.finished && !contigA.isCircular()) {
                        long start3 = System.currentTimeMillis();
                        if (contigA.tryCircularise(assemblyContext, assemblyRead, testRead, result, false)) {
                            assemblyStats.circulariseTime += System.currentTimeMillis() - start3;
                            refreshContig = true;
                            assemblyStats.addContigs(-1, false);
                            assemblyStats.addContigs(1, true);
                        } else {
                            assemblyStats.failedCirculariseTime += System.currentTimeMillis() - start3;
                        }
                    }


                }

                // Only successful joins count as matches. Progress is reported at most every 100
                // ms; for example 1000 reads with 200 unused and 20 contigs give 780 complete,
                // 78%, and the fraction is never allowed to go down.
                if (refreshContig) {
                    assemblyStats.matchCount++;
                    if (theFirstAssemblyIsPaired) {
                        assemblyStats.pairedMatchCount++;
                    }
                    if (lastTimeProgressReported < System.currentTimeMillis() - 100) {
                        readsComplete = readCount - (int) assemblyStats.unusedReadCount - (int) assemblyStats.getContigCount();

                        double currentFractionComplete = ((double) readsComplete) / readCount;
                        if (currentFractionComplete < fractionComplete) {
                            currentFractionComplete = fractionComplete;
                        }
                        fractionComplete = currentFractionComplete;
                        subProgress.setMessage(assemblyStats.getProgressMessage());
                        // A true return means the user cancelled the progress, which aborts the
                        // whole run, unlike the Stop action.
                        if (subProgress.setProgress(currentFractionComplete)) {
                            throw new DocumentOperationException.Canceled();
                        }
                        lastTimeProgressReported = System.currentTimeMillis();
                    }
                }

                // Applied whether or not a join succeeded, so the read is marked used even after a
                // failed join.
                assemblyRead.applyGaps(null, assemblyContext, false);
                assemblyContext.markUsed(assemblyRead);

            }

            subProgress.beginSubtask("Final merging of short overlaps");
            // Skipped after Stop, so a stopped run returns its contigs without the final merge.
            if (!userCanceledFlag.get()) {

                ShortOverlapMerger.merge(assemblyContext, subProgress);
            }


            // The Stop action is removed once contig building is over, so it can't fire during
            // later steps.
            if (showContigBuildingStopper) {
                progressListener.removeFeedbackAction(contigBuildingStopperText);
            }
            if (assemblyStats.pairedMatchCount > 0 && runningTest) {
                DebugLog.logFormat(
                        "Did %,d paired matches of %d matches, generating %,d contigs from %,d sequences",
                        new Object[]{assemblyStats.pairedMatchCount,
                        readsComplete,
                        assemblyContext.contigs.size(),
                        readCount}
                );
            }

            subProgress.beginSubtask("Fine tuning");
            // Fine tuning runs only when ContigConsensus.defaultEnabled is set; consensus
            // verification below still runs when its own flag is on.
            if (ContigConsensus.defaultEnabled) {
                long start3 = System.currentTimeMillis();
                finalizeContigs(subProgress, assemblyContext, originalReferencedDocuments);
                assemblyStats.fineTuningTime += System.currentTimeMillis() - start3;
            }
            verifyConsensuses(assemblyContext);

            // The consensus cache is dropped before document creation.
            assemblyContext.consensusCache = null;


            subProgress.beginSubtask("Creating contig document");
            long startDocuments = System.currentTimeMillis();


            // Passes the input's maximum number of contigs; contigs beyond it are broken up and
            // their reads returned as unused reads.
            createOutputDocuments(callback, originalDocuments, originalReferencedDocuments, reads, assemblyContext, subProgress, assemblyInput.getMaximumNumberOfContigsToGenerate());

            assemblyStats.documentCreationTime = (System.currentTimeMillis() - startDocuments);

            assemblyStats.wallTime = SystemUtilities.milliTime() - milliTimeStart;
            assemblyStats.threadCpuTime = SystemUtilities.getCurrentThreadCpuTime() - cpuTimeThreadStart;
            assemblyStats.jvmCpuTime = SystemUtilities.getJavaVirtualMachineCpuTime() - cpuTimeJvmStart;
            // The report text is taken here, before checkStatistics subtracts every contig from
            // the statistics.
            callback.addAssemblyReportText(assemblyStats.getReportText());

            // Must stay after the report text, because it zeroes the contig counts and lengths in
            // the shared statistics.
            checkStatistics(assemblyContext);

            if (assemblyStats.wallTime > 1000) {//if it took over a second then report
                DebugLog.logFormat(
                        "Assembly Duration: Wall Time: %,d milliseconds. Thread CPU Time: %,d milliseconds. JavaVM CPU Time: %,d milliseconds",
                        new Object[]{assemblyStats.wallTime,
                        assemblyStats.threadCpuTime,
                        assemblyStats.jvmCpuTime}
                );
            }


            if (TestGeneious.isRunningTest()) {
                DebugLog.log(
                        "Assembly Stats 1:" + assemblyStats.describe(false, true));
                DebugLog.log(
                        "Assembly Stats 2:" + settings.getStatistics().toString());
            }
        } finally {
            if (assemblyContext.consensusBuilder != null) {
                assemblyContext.consensusBuilder.shutdown();
            }
        }
    }

    /**
     * Scales the gap allowance for long-read libraries: 1 becomes 3, 2 becomes 5, and any other
     * value is doubled, for example 4 becomes 8. The first long-read library found decides the
     * result; 0 and inputs without long-read libraries return the value unchanged.
     */
    private int scaleForLibraryType(int assemblyRatio, AssemblerInput assemblyInput) {
        if(assemblyRatio == 0) {
            return assemblyRatio;
        }
        //long read data types get a larger value
        for(AssemblerInput.Library library : (List<AssemblerInput.Library>) (List) assemblyInput.getLibraries()) {
            AssemblerInput.DataType dataType = library.getDataType();
            if(dataType == AssemblerInput.DataType.PacBio_CCS || dataType == AssemblerInput.DataType.PacBio || dataType == AssemblerInput.DataType.OxfordNanopore) {
                if(assemblyRatio==1) {
                    return 3;
                }
                else if(assemblyRatio==2) {
                    return 5;
                }
                else {
                    return assemblyRatio * 2;
                }
            }
        }
        return assemblyRatio;
    }

    /**
     * Removes the contributions of all contigs from the statistics and checks that nothing is left over
     *
     * @param alignmentDocument the assembly context
     */
    private void checkStatistics(AssemblyContext alignmentDocument) {
        for (FastDeNovoAssemblyContig contig : alignmentDocument.contigs) {
            alignmentDocument.statistics.addContigs(-1, contig.isCircular());
            alignmentDocument.statistics.addConsensusLength(-contig.consensus.length);
            if (contig.countsAllocated) {
                alignmentDocument.statistics.addAllocatedContigs(-1);
                alignmentDocument.statistics.addAllocatedLength(-contig.consensus.length);
            }
        }

        assert alignmentDocument.statistics.getContigCount() == 0;
        assert alignmentDocument.statistics.circularContigCount == 0;
        assert alignmentDocument.statistics.consensusLength == 0;
        assert alignmentDocument.statistics.allocatedConsensusLength == 0;
    }

    /**
     * Loads an input contig: its sequences get consecutive read indices starting at
     * readsProcessed, and mate indices inside the alignment are shifted by that start. For
     * example, with the contig starting at index 100, a sequence whose mate is row 4 gets mate
     * 104, and an out-of-range mate gets -1. The index gets the ungapped, trimmed sequence, while
     * the gapped form keeps each read's position in the contig.
     */
    private int loadContigDocument(int readCount, GeneiousBlast blast, AssemblyRead[] reads, AssemblyContext assemblyContext, int readsProcessed, List<NucleotideSequenceDocument> originalDocuments, List<SequenceAlignmentDocument.ReferencedSequence> originalReferencedDocuments, CompositeProgressListener subProgress, SequenceAlignmentDocument contig) throws DocumentOperationException {
        AssemblyRead newAssemblyRead;
        int numberOfSequencesInAlignment = contig.getNumberOfSequences();
        AssemblyRead[] assemblyReadsInContig = new AssemblyRead[numberOfSequencesInAlignment];
        int alignmentStartSeqNumber = readsProcessed;
        for (int j = 0; j < numberOfSequencesInAlignment; j++) {
            reportLoadProgress(readCount, readsProcessed, subProgress);
            SequenceDocument doc = contig.getSequence(j);
            // The ungapped copy is what the output documents and later trim lookups use.
            NucleotideSequenceDocument nDoc = (NucleotideSequenceDocument) SequenceExtractionUtilities.removeGaps(doc, false);
            originalDocuments.add(nDoc);
            if(originalReferencedDocuments != null) {
                originalReferencedDocuments.add(contig.getReferencedSequence(j));
            }

            SequenceCharSequence charSeq = trimReadEnds(nDoc, assemblyContext, readsProcessed);
            blast.addSequence(charSeq);
            int mateIndexInAlignment = contig.getMateIndex(j);
            int mateDistance = contig.getMateExpectedDistance(j);
            int mateIndex = mateIndexInAlignment >= 0 && mateIndexInAlignment < numberOfSequencesInAlignment ? alignmentStartSeqNumber + mateIndexInAlignment : -1;
            newAssemblyRead = new AssemblyRead(readsProcessed, charSeq.length(), mateIndex, mateDistance, assemblyContext);
            SequenceCharSequence fullCharSequence = doc.getCharSequence();
            CharSequence compressedCharSequence = doc.getCharSequence().getInternalCharSequence();
            int leadingTrim = FastReferenceSequenceAssembly.getTrimLength(doc, true);
            int trailingTrim = FastReferenceSequenceAssembly.getTrimLength(doc, false);
            // Start position is the leading gap count of the full gapped sequence plus the leading
            // trim. For example, 50 leading gaps and a trim of 3 give 53, and any gaps at the
            // start of the trimmed part are added after the cut.
            newAssemblyRead.start = fullCharSequence.getLeadingGapsLength() + leadingTrim;
            //trim the ends
            if(leadingTrim > 0 || trailingTrim > 0) {
                SequenceCharSequence trimmed = SequenceCharSequence.valueOf(compressedCharSequence.subSequence(leadingTrim, compressedCharSequence.length() - trailingTrim));
                newAssemblyRead.start += trimmed.getLeadingGapsLength();
                compressedCharSequence = trimmed.getInternalCharSequence();
            }
            // The gapped form is stored encoded; checkGaps then validates it against the read.
            newAssemblyRead.setGappedSequence(GapEncoding.encode(compressedCharSequence), assemblyContext);

            newAssemblyRead.checkGaps();
            reads[readsProcessed] = newAssemblyRead;
            assemblyReadsInContig[j] = newAssemblyRead;
            readsProcessed++;
        }

        // The input contig's reads are not counted as unused reads, unlike loose reads; the contig
        // is evaluated over its full range and added to the contig count.
        FastDeNovoAssemblyContig newContig = new FastDeNovoAssemblyContig(readCount, assemblyReadsInContig);
        newContig.evaluateRange(assemblyContext, newContig.minPosition, newContig.maxPosition, true, false, 1);
        newContig.allocateWhenReached(newContig.sequenceCount, assemblyContext);
        // The revision is the contig's position in the list when it was added; removeContig is
        // later called with this value.
        newContig.revision = assemblyContext.contigs.size();
        assemblyContext.contigs.add(newContig);
        assemblyContext.statistics.addContigs(1, newContig.isCircular());
        return readsProcessed;
    }

    /**
     * Loads a read and its optional mate at the next index, linked both ways: read i points to i+1
     * and the mate points back to i. Each sequence adds one unused read. The context's bestScore
     * becomes the smallest absolute expected mate distance seen, for example min(500, |-300|) =
     * 300.
     */
    private int loadReadDocument(int readCount, boolean doPairsOnly, GeneiousBlast blast, AssemblyRead[] reads, AssemblyContext assemblyContext, int readsProcessed, List<NucleotideSequenceDocument> originalDocuments, List<SequenceAlignmentDocument.ReferencedSequence> originalReferencedDocuments, CompositeProgressListener subProgress, AssemblerInput.Read readTuple) throws DocumentOperationException {
        NucleotideSequenceDocument readDoc = readTuple.getRead();
        reportLoadProgress(readCount, readsProcessed, subProgress);
        originalDocuments.add(readDoc);
        if(originalReferencedDocuments != null) {
            originalReferencedDocuments.add(readTuple.getReadReferencedDocument());
        }

        SequenceCharSequence charSequence = trimReadEnds(readDoc, assemblyContext, readsProcessed);

        blast.addSequence(charSequence);
        NucleotideSequenceDocument pairDoc = readTuple.getMate();
        int indexOfSequenceToPairWith = -1;
        int mateDistance = 0;
        if (pairDoc != null) {
            indexOfSequenceToPairWith = readsProcessed + 1;
            mateDistance = readTuple.getExpectedMateDistanceForRead();
            assemblyContext.bestScore = Math.min(assemblyContext.bestScore, Math.abs(mateDistance));
        }
        reads[readsProcessed] = new AssemblyRead(readsProcessed, charSequence.length(), indexOfSequenceToPairWith, mateDistance, assemblyContext);

        readsProcessed++;
        assemblyContext.statistics.unusedReadCount++;
        if (pairDoc != null) {
            reportLoadProgress(readCount, readsProcessed, subProgress);
            originalDocuments.add(pairDoc);
            if(originalReferencedDocuments != null) {
                originalReferencedDocuments.add(readTuple.getMateReferencedDocument());
            }
            SequenceCharSequence pairCharSequence = trimReadEnds(pairDoc, assemblyContext, readsProcessed);
            blast.addSequence(pairCharSequence);
            reads[readsProcessed] = new AssemblyRead(readsProcessed, pairCharSequence.length(), readsProcessed - 1, readTuple.getExpectedMateDistanceForMate(), assemblyContext);
            readsProcessed++;
            assemblyContext.statistics.unusedReadCount++;

        } else {
            if (doPairsOnly) {
                // An unpaired read fails the load outright when pairs-only mode is on, before any
                // assembly work is done.
                throw new DocumentOperationException("The 'Only use paired hits during assembly' setting is on, but an unpaired read (" + readDoc.getName() + ") was found in the input sequences. Unpaired reads can't possibly generate paired hits and therefore can't be used with this setting on.");
            }
        }
        return readsProcessed;
    }

    /**
     * Reports and checks for cancellation every 1000 reads, to keep the progress calls cheap.
     */
    private void reportLoadProgress(int readCount, int readsProcessed, CompositeProgressListener subProgress) throws DocumentOperationException.Canceled {
        if (readsProcessed > 0 && readsProcessed % 1000 == 0) {
            subProgress.setProgress(readsProcessed, readCount);
            subProgress.setMessage(String.format("Loaded %,d of %,d", readsProcessed, readCount));
            if (subProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        }
    }

    /**
     * Reanalyses reads collected in recentSeen: each one, and its mate since keepGaps is set, is
     * prepared for reanalysis, then fresh hits for them are queued and their paired count added to
     * pairedHitsLeft. The return value is the new floor, best score minus threshold. The second
     * drain throws away reads recorded during the search. A Stop during the pass returns a floor
     * of 0 instead of failing, while a real progress cancel is rethrown.
     */
    private float runContigBuildingPass(ProgressListener progressListener, AssemblyStats statistics, TreeSet<AssemblyRead> sortedHits, AssemblyRead[] reads, AssemblyContext assemblyContext, GeneiousBlast.SearchSettings settings, float threshold, AtomicBoolean userCanceledFlag) throws DocumentOperationException {
        long startTimeFresh;
        IntCollector recentSeen = assemblyContext.recentSeen;
        try {
            validatePairedCount(assemblyContext);
            int[] seen = recentSeen.drain();
            for (int recentIndex : seen) {
                AssemblyRead assemblyRead = reads[recentIndex];
                assemblyContext.prepareForReanalysis(assemblyRead);
                assemblyRead.needsRecompute = false;
                if(assemblyContext.keepGaps && assemblyRead.mateIndex >= 0) {
                    AssemblyRead read = reads[assemblyRead.mateIndex];
                    read.needsRecompute = false;
                    assemblyContext.prepareForReanalysis(read);
                }
            }

            startTimeFresh = System.currentTimeMillis();
            statistics.pairedHitsLeft += AnalysisSteps.collectFreshHits(progressListener, sortedHits, assemblyContext, settings, reads, true, BUILDING_CONTIGS_TASK + ": " + statistics.getProgressMessage() + "<br>", 0, seen, true, userCanceledFlag, false, false);
            validatePairedCount(assemblyContext);

            statistics.freshHitSearchTime += System.currentTimeMillis() - startTimeFresh;

            float tempScore = getBestScore(sortedHits);
            recentSeen.drain();
            return tempScore - threshold;
        } catch (DocumentOperationException.Canceled e) {
            if (!progressListener.isCanceled() && userCanceledFlag.get()) {
                return 0;
            } else {
                throw e;
            }
        }
    }

    /**
     * Counts strong hits at the front of the queue, relying on them sorting before weak ones. For
     * strong, strong, weak, strong the normal count stops at 2; in testing mode it keeps going,
     * reaches 3 and throws because the strong hits were not all at the front.
     */
    static int countPairedHits(TreeSet<AssemblyRead> sortedHits) {
        int pairCount = 0;
        int potentialQuickerReturnValue = -1;
        for (AssemblyRead assemblyRead : sortedHits) {
            if (assemblyRead.isStrongHit()) {
                pairCount++;
            } else {
                potentialQuickerReturnValue = pairCount;
                if (AssemblyRead.IS_TESTING) {
                    continue;           // keep counting to check that no paired hits come after this one
                } else {
                    return pairCount;    // for efficiency, stop as soon as we see this.
                }
            }
        }
        if (potentialQuickerReturnValue >= 0 && potentialQuickerReturnValue != pairCount) {
            throw new IllegalStateException("potentialQuickerReturnValue=" + potentialQuickerReturnValue + " pairedHitCount=" + pairCount);
        }

        return pairCount;
    }

    /**
     * Active only in testing mode; it recounts the queue and checks it against the running
     * pairedHitsLeft counter.
     */
    public static void validatePairedCount(AssemblyContext assemblyContext) {
        if (!AssemblyRead.IS_TESTING) {
            return;
        }
        int count2 = countPairedHits(assemblyContext.sortedHits);
        if (count2 != assemblyContext.statistics.pairedHitsLeft) {
            throw new IllegalStateException("should be " + count2 + " but got " + assemblyContext.statistics.pairedHitsLeft);
        }
    }

    /**
     * Score of the front read. An empty queue gives 0, so the resulting floor is minus the
     * threshold.
     */
    private static float getBestScore(TreeSet<AssemblyRead> sortedHits) {
        if (sortedHits.isEmpty()) {
            return 0f;
        }

        ContigBlastResult bestHit = (sortedHits.iterator().next()).bestHit;
        if (bestHit == null) {
            throw new IllegalStateException();
        }
        float rValue = bestHit.scoreOfBestHit;
        return rValue;
    }

    /**
     * Cuts trimmed ends off before indexing. For example, length 100 with trims of 5 and 10 keeps
     * positions 5 to 90, 85 bases. A leading trim is recorded through setRepeatScore under the
     * read id.
     */
    private static SequenceCharSequence trimReadEnds(SequenceDocument doc, AssemblyContext assemblyContext, int readId) throws DocumentOperationException {
        SequenceCharSequence rcs = doc.getCharSequence();
        int trimStart = FastReferenceSequenceAssembly.getTrimLength(doc, true);
        int trimStop = FastReferenceSequenceAssembly.getTrimLength(doc, false);
        if (trimStart > 0 || trimStop > 0) {
            rcs = rcs.subSequence(trimStart, rcs.length() - trimStop);
            if(trimStart>0) {
                assemblyContext.setRepeatScore(readId, trimStart);
            }
        }
        return rcs;
    }

    /**
     * This is just for debugging, by default this will be turned OFF
     *
     * @param assemblyContext the context
     * @throws DocumentOperationException if the verification fails
     */
    private static void verifyConsensuses(AssemblyContext assemblyContext) throws DocumentOperationException {
        if(verifyConsensus) {
            long start1 = DebugLog.startTimer();
            for (FastDeNovoAssemblyContig contig : assemblyContext.contigs) {
                ContigConsensusUtils.verifyConsensus(contig, assemblyContext);
            }
            DebugLog.logIfSlow(start1, 100, "Verify consensus is correct");
        }
    }

    /**
     * Fine tunes each contig, reversing it first where it is not forward.
     * @param progressListener for updating the progress bar and getting information about being cancelled
     * @param assemblyContext The current assembly context
     * @param originalReferencedSequences the original reference documents
     * @throws DocumentOperationException if something bad happens
     */
    private static void finalizeContigs(ProgressListener progressListener, AssemblyContext assemblyContext, List<SequenceAlignmentDocument.ReferencedSequence> originalReferencedSequences) throws DocumentOperationException {
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, assemblyContext.contigs.size());

        for(int i  = 0; i < assemblyContext.contigs.size(); i++) {
            FastDeNovoAssemblyContig contig = assemblyContext.contigs.get(i);
            if (assemblyContext.contigs.size() == 1) {
                compositeProgressListener.beginSubtask("Fine tuning contig");
            }
            else {
                compositeProgressListener.beginSubtask(String.format("Fine tuning contig %,d of %,d",  i+1, assemblyContext.contigs.size()));
            }
            if (compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            if (ContigConsensus.isContigForward(assemblyContext, contig, originalReferencedSequences)) {
                fineTuneContig(assemblyContext, contig);

            } else {
                ContigTools.reverseContig(contig, assemblyContext);
                fineTuneContig(assemblyContext, contig);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    public static void fineTuneContig(AssemblyContext assemblyContext, FastDeNovoAssemblyContig contig) throws DocumentOperationException {
        final boolean DEBUG = false;

        contig.reevaluate(assemblyContext, 2);
        ContigTools.reverseContig(contig, assemblyContext);
        if(DEBUG) {
            ContigTools.logContig(contig, "after level 2a", assemblyContext);
        }

        contig.reevaluate(assemblyContext, 2);
        if(DEBUG) {
            ContigTools.logContig(contig, "after level 2b", assemblyContext);
        }

        ContigTools.reverseContigInPlace(contig, assemblyContext, false);
        contig.reevaluate(assemblyContext, 0);


        ContigTools.reverseContig(contig, assemblyContext);
        if(DEBUG) {
            ContigTools.logContig(contig, "after level 0a", assemblyContext);
        }

        contig.reevaluate(assemblyContext, 0);
        if(DEBUG) {
            ContigTools.logContig(contig, "after level 0b", assemblyContext);
        }
    }

    /**
     * Sorts contigs by read count, then by length, both descending, and builds documents for the
     * first maxContigsToReturn. The reads of later contigs are detached and reported as unused. An
     * unused read is reported alone when it has no mate or its mate is in a contig. A pair with
     * both reads unused is reported once, from the lower index.
     */
    private static void createOutputDocuments(Assembler.Callback callback, List<NucleotideSequenceDocument> documents,
                                                        List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences,
                                                        AssemblyRead[] assemblyReads,
                                                        AssemblyContext assemblyContext,
                                                        ProgressListener progressListener,
                                                        int maxContigsToReturn) throws DocumentOperationException {
        int contigCount = assemblyContext.contigs.size();
        CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, contigCount * 2);
        Collections.sort(assemblyContext.contigs, new Comparator() {
            public int compareContigs(FastDeNovoAssemblyContig o1, FastDeNovoAssemblyContig o2) {
                int readDifference = o2.sequenceCount - o1.sequenceCount;
                if(readDifference != 0) {
                    return readDifference;
                }
                return o2.getLength() - o1.getLength();    //if the contigs have the same number of reads, then sort them by length
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareContigs((FastDeNovoAssemblyContig)o1, (FastDeNovoAssemblyContig)o2);
            }
        });
        for (int i = 0; i < contigCount; i++) {
            FastDeNovoAssemblyContig contig = assemblyContext.contigs.get(i);

            if(i >= maxContigsToReturn) {
                //throw away this contig; its reads become unused reads
                for(int readIndex = 0; readIndex < contig.sequenceCount; readIndex++) {
                    contig.sequences[readIndex].contig = null;
                }
            }
            else {
                if (contigCount > 1) {
                    subProgress.beginSubtask(String.format("Creating contig %,d of %,d", (i + 1), contigCount));
                } else {
                    subProgress.beginSubtask("Creating contig");
                }
                String contigName = "Contig " + (i + 1);
                SequenceAlignmentDocument sequenceAlignmentDocument = buildContigDocument(contig, assemblyReads, documents, referencedSequences, contigName, subProgress, assemblyContext);

                if (contigCount > 1) {
                    subProgress.beginSubtask(String.format("Saving contig %,d of %,d", (i + 1), contigCount));
                } else {
                    subProgress.beginSubtask("Saving contig");
                }
                DefaultNucleotideSequence consensus = new DefaultNucleotideSequence(contigName, ContigConsensusUtils.getConsensusString(contig));
                //The consensus is circular if the contig is
                if (contig.isCircular()) {
                    consensus.setCircular(true);
                }
                // The flag is true only when the run produced exactly one contig.
                callback.addContigDocument(sequenceAlignmentDocument, consensus, contigCount == 1 && i == 0, subProgress);
            }
        }

        //report all the reads that are not part of any contig
        for (int i =0; i < assemblyReads.length; i++) {
            AssemblyRead read = assemblyReads[i];
            if (read.contig == null) {
                NucleotideSequenceDocument sequence = documents.get(i);
                int mateIndex = read.mateIndex;
                // Referenced sequences are looked up by the read's sequenceIndex, the same index
                // used for its document.
                SequenceAlignmentDocument.ReferencedSequence ref = referencedSequences != null ? referencedSequences.get(read.sequenceIndex) : null;
                if (mateIndex < 0 || assemblyReads[mateIndex].contig != null) {
                    callback.addUnusedRead(new AssemblerInput.Read(sequence, ref), ProgressListener.EMPTY);
                } else {
                    if (mateIndex >= i) {
                        NucleotideSequenceDocument mate = documents.get(mateIndex);
                        SequenceAlignmentDocument.ReferencedSequence mateRef = referencedSequences != null ? referencedSequences.get(read.mateIndex) : null;
                        callback.addUnusedRead(new AssemblerInput.Read(sequence, mate, read.orientation, assemblyReads[mateIndex].orientation, ref, mateRef), ProgressListener.EMPTY);
                    }
                }
            }
        }
    }



    /**
     * Restores trimmed ends first, then sorts reads by start. Each read's rightPadding field is
     * overwritten with its row number so mates can find each other's rows. The alignment spans
     * from the smallest start to one past the largest end; in a circular contig of length 1000
     * with minPosition 0, a read starting at -30 is counted from 970.
     */
    private static SequenceAlignmentDocument buildContigDocument(final FastDeNovoAssemblyContig contig, final AssemblyRead[] assemblyReads, final List<? extends SequenceDocument> sequenceDocuments, List<SequenceAlignmentDocument.ReferencedSequence> referencedDocuments, String contigName, ProgressListener progressListener, final AssemblyContext assemblyContext) throws DocumentOperationException {
        int minPosition = Integer.MAX_VALUE;
        int maxPosition = Integer.MIN_VALUE;
        int n = contig.sequenceCount;

        syncQueryLengths(contig, sequenceDocuments, assemblyContext);

        Arrays.sort(contig.sequences, 0, contig.sequenceCount, new Comparator() {
            public int compareStarts(final AssemblyRead a, final AssemblyRead b) {
                return a.start - b.start;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareStarts((AssemblyRead) o1, (AssemblyRead) o2);
            }

        });

        for (int j = 0; j < n; j++) {
            AssemblyRead read = contig.sequences[j];
            // Stores the row number here so the mate lookups below can read it.
            read.rightPadding = j;
            int sequenceStart = read.getStart();
            int sequenceEnd = read.getEnd();
            //since we overlap circular alignments we need all the reads to be within the contig range
            if(contig.circularLength > 0) {
                while(sequenceStart < contig.minPosition) {
                    sequenceStart += contig.circularLength;
                    sequenceEnd += contig.circularLength;
                }
            }
            minPosition = Math.min(minPosition, sequenceStart);
            maxPosition = Math.max(maxPosition, sequenceEnd + 1);
        }
        if(contig.circularLength > 0) {
            minPosition = Math.min(minPosition, contig.minPosition);
            maxPosition = Math.max(maxPosition, contig.maxPosition + 1);
        }

        SequenceDocument[] alignmentSequences;
        // Large contigs are written through the on-disk builder, but only when there are no
        // referenced documents to attach per row.
        boolean enableAlignmentOnDisk = referencedDocuments == null && n >= FastAssemblerPlugin.getContigSizeForDisk();
        SequenceListOnDisk.Builder alignmentOnDiskbuilder = enableAlignmentOnDisk ? new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, true) : null;
        if(alignmentOnDiskbuilder != null && contig.circularLength > 0) {
            alignmentOnDiskbuilder.setCircularAlignmentLength(contig.circularLength);
        }
        alignmentSequences = enableAlignmentOnDisk ? null : new SequenceDocument[n];
        CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, 2);
        subProgress.setMessage("Creates sequences for contig");

        for (int j = 0; j < n; j++) {
            if (j % 1000 == 0) {
                if (subProgress.setProgress(j, n)) {
                    throw new DocumentOperationException.Canceled();
                }
                if (j > 0) {
                    subProgress.setMessage(String.format("Creates sequences for contig. Done %,d of %,d", j, n));
                }
            }

            AssemblyRead read = contig.sequences[j];
            SequenceDocument seq = extractQuerySequence(sequenceDocuments, minPosition, maxPosition, n, read, referencedDocuments != null, contig.circularLength);
            if (!enableAlignmentOnDisk) {
                alignmentSequences[j] = seq;
            } else {
                boolean addSeparately = true;
                if (read.mateIndex >= 0) {
                    AssemblyRead mate = assemblyReads[read.mateIndex];
                    if (mate.contig == contig) {
                        addSeparately = false;
                        // A pair inside one contig is added once, when its first row is reached;
                        // the mate's later row is then skipped.
                        if (mate.rightPadding > j) {
                            SequenceDocument matedDocument = extractQuerySequence(sequenceDocuments, minPosition, maxPosition, n, mate, referencedDocuments != null, contig.circularLength);
                            alignmentOnDiskbuilder.addSequenceWithMate(seq, matedDocument, read.getSignedOrientation(), mate.getSignedOrientation(), ProgressListener.EMPTY);
                        }
                    }
                }
                if (addSeparately) {
                    alignmentOnDiskbuilder.addSequence(seq, ProgressListener.EMPTY);
                }
            }
        }

        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        subProgress.beginNextSubtask();
        subProgress.setMessage("");

        DefaultAlignmentDocument doc;
        if (enableAlignmentOnDisk) {
            doc = alignmentOnDiskbuilder.toAlignmentDocument(subProgress);
            doc.setName(contigName);
        } else {
            doc = new DefaultAlignmentDocument(contigName, alignmentSequences);
            for (int j = 0; j < n; j++) {
                AssemblyRead read = contig.sequences[j];
                if (read.mateIndex >= 0) {
                    AssemblyRead mate = assemblyReads[read.mateIndex];
                    if (mate.contig == contig) {
                        // In memory, mates are linked by row number, taken from the rightPadding
                        // field set above.
                        doc.setMates(j, mate.rightPadding, read.getSignedOrientation());
                    }
                }
            }
        }
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        doc.setContig(true);
        // The on-disk builder already received the circular length, so it is set here only for the
        // in-memory document.
        if(alignmentOnDiskbuilder == null && contig.circularLength > 0) {
            doc.setCircularLength(contig.circularLength);
        }

        if(referencedDocuments != null) {
            for (int i = 0; i < n; i++) {
                SequenceAlignmentDocument.ReferencedSequence referencedSequence = referencedDocuments.get(contig.sequences[i].sequenceIndex);
                if(referencedSequence != null) {
                    doc.setReferencedSequence(i, referencedSequence);
                }
            }
        }
        return doc;
    }

    /**
     * Pads the read to the contig span. For a circular contig the left padding is wrapped into [0,
     * circularLength), moving the right padding the opposite way: with length 1000, minPosition 0
     * and start -30, the left padding goes from -30 to 970. Contigs of 10,000 or more reads pass a
     * flag for large contigs.
     */
    private static SequenceDocument extractQuerySequence(final List<? extends SequenceDocument> sequenceDocuments, int minPosition, int maxPosition, int n, AssemblyRead read, boolean haveRefDocs, int circularLength) {
        SequenceDocument doc = sequenceDocuments.get(read.sequenceIndex);
        int leftPadding = read.start - minPosition;
        int rightPadding = maxPosition - (read.start + read.getLength());

        while(circularLength > 0 && leftPadding < 0) {
            leftPadding += circularLength;
            rightPadding -= circularLength;
        }
        while(circularLength > 0 && leftPadding >= circularLength) {
            leftPadding -= circularLength;
            rightPadding += circularLength;
        }

        return FastReferenceSequenceAssembly.createAlignedSequence(leftPadding, rightPadding, read.gappedSequence, read.reversed, doc, null, n >= 10000, 1, -1, haveRefDocs);
    }

    /**
     * Reads whose offset differs from their document length had ends trimmed at load. Each one is
     * moved back by the trim on the end that comes first in the contig, which is the trailing trim
     * for reversed reads, and its gapped sequence is shifted by the same amount. For example, a
     * forward read at 200 with trims of 5 and 10 moves to 195. Skipped when error correction is
     * on.
     */
    private static void syncQueryLengths(FastDeNovoAssemblyContig contig, List<? extends SequenceDocument> sequenceDocuments, AssemblyContext assemblyContext) {
        if(DebugFlags.errorCorrection) {
            return;
        }
        int n = contig.sequenceCount;

        for (int j = 0; j < n; j++) {
            AssemblyRead read = contig.sequences[j];
            SequenceCharSequence sequence = sequenceDocuments.get(read.sequenceIndex).getCharSequence();
            if (sequence.length() != read.getOffset()) {
                SequenceDocument doc = sequenceDocuments.get(read.sequenceIndex);
                int trimStart = FastReferenceSequenceAssembly.getTrimLength(doc, true);
                int trimStop = FastReferenceSequenceAssembly.getTrimLength(doc, false);
                assert read.getOffset() + trimStart + trimStop == sequence.length();

                if(read.reversed) {
                    read.start -= trimStop;
                    read.setGappedSequence(read.gappedSequence.shiftedBy(trimStop), assemblyContext);
                } else {
                    read.start -= trimStart;
                    read.setGappedSequence(read.gappedSequence.shiftedBy(trimStart), assemblyContext);
                }
                read.offset = sequence.length();
                read.checkGaps();
            }
        }
    }
    /**
     * Allows the assembler to run on a server.
     */
    public boolean canRunOnGeneiousServer() {
        return true;
    }

}
