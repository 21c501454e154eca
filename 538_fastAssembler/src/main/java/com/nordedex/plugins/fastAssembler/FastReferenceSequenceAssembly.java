/*
 * Maps reads onto one or more reference sequences and builds one contig alignment for each
 * reference that received reads. assemble loads and indexes the references, or reuses a cached
 * index, then runs a series of mapping passes; mapReads starts several mapReadsWorker threads that
 * pull read pairs from the shared AssemblyState and record each placement into a per-reference
 * ReferenceContig through recordPairedMappings, recordSingleMapping and buildMappedRead. Between
 * passes collateIteration realigns and reloads the reads, and structural-variant discovery adds
 * candidate, verification and optional final passes. generateContigs then turns every non-empty
 * ReferenceContig into an alignment document and hands it to the callback. Threads share
 * AssemblyState, guarded by the monitors of state.reads, state.lock and state.readWriterLock.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.C;
import com.nordedex.blast.E;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.a.f;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.ArraySorting;
import com.nordedex.utilities.by;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Exposes the mapper as an Assembler in two modes fixed at construction: plain mapping and RNA-seq
 * mapping. Most tuning comes from FastAssemblyOptions, and the mutable static fields below apply
 * to every instance at once.
 */
public class FastReferenceSequenceAssembly extends Assembler {

    /**
     * Added to a per-read hash in mapReadsWorker to seed that read's Random, so a given seed and
     * read index always produce the same random choices, whichever worker thread handles the read.
     */
    static int randomSeed = 0;
    /**
     * When zero, checkMemory returns at once. A nonzero value makes checkMemory clear the index
     * cache, force garbage collection and wait up to about 100 seconds for used memory to fall
     * below the limit before it throws.
     */
    static long memoryLimitAfterReadMapping = 0;

    static long memoryLimitAfterLoading = 0;
    static long memoryLimitAfterCollation = 0;
    static long memoryLimitAfterSaving = 0;
    static long memoryLimitAfterContig = 0;

    /**
     * When true, generateContig always keeps its contig in memory, overriding the saveToDisk value
     * derived from the assembly state.
     */
    static boolean forceInMemoryContigs = false;

    private final int baseIteration = 0;

    /**
     * A reference is added to the index as circular only when it reports itself circular and this
     * flag is true; clearing the flag maps circular references as linear.
     */
    public static boolean circularMappingEnabled = true;

    /**
     * When true, mapReads runs a single worker thread instead of one per available processor,
     * making the order of read processing fixed.
     */
    public static boolean singleThreaded = false;

    /**
     * Chosen once by the constructor; it changes the unique id and display names and turns off
     * support for input contigs.
     */
    private final boolean isRnaSeq;
    /**
     * Passed to the blast builder when circular flanks are enabled, and also used by reattachMates
     * as the minimum extra length before a mate's overhang is trimmed.
     */
    private static final int circularFlankLength = 30;

    /**
     * createScores builds every NucleotideScores in this class from this match score and the
     * mismatch score below, so the mapping engine and the scores set on it each iteration always
     * agree.
     */
    static final float matchScore = 5.0f;
    static final float mismatchScore = -4.0f;

    public FastReferenceSequenceAssembly() {
        this(false);
    }

    /**
     * The no-argument constructor delegates here with false, giving the plain mapping mode.
     */
    public FastReferenceSequenceAssembly(boolean isRnaSeq) {
        this.isRnaSeq = isRnaSeq;
    }

    public boolean canRunOnGeneiousServer() {
        return true;
    }

    public ReferenceSequenceSupport getReferenceSequenceSupport() {
        return ReferenceSequenceSupport.MultipleReferenceSequences;
    }

    public boolean supportsReferenceSequencesWithDuplicateNames() {
        return true;
    }

    @Override
    public String getUniqueId() {
        // The two modes return different ids, "Geneious.reference" and "GeneiousRNA.reference", so
        // each registers as a separate assembler.
        return "Geneious" + (isRnaSeq ? "RNA" : "") + ".reference";
    }

    public boolean providesUnusedReads() {
        return true;
    }

    public static String describeMode(boolean isRnaSeq) {
        return "Geneious" + (isRnaSeq ? " for RNA Seq" : "");
    }

    public String getName() {
        return describeMode(isRnaSeq);
    }

    public String getShortName() {
        return isRnaSeq ? "Geneious RNA" : "Geneious";
    }

    /**
     * Both contig-input flags are false in RNA-seq mode; mapReadsWorker also refuses contig inputs
     * when introns are in use.
     */
    public boolean supportsInputContigs() {
        return !isRnaSeq;
    }

    public boolean supportsSingleInputContig() {
        return !isRnaSeq;
    }

    public boolean handlesTrimAnnotations() {
        return true;
    }

    @Override
    public Options getOptions(OperationLocationOptions locationOptions, AssemblerInput.Properties inputProperties) {
        return new FastAssemblyOptions(true, isRnaSeq, inputProperties, locationOptions);
    }

    public ContigOutputSupport getContigOutputSupport() {
        return ContigOutputSupport.ContigsOnly;
    }

    /**
     * Wraps a single reference, or an empty reference list when reference is null, plus the reads
     * into an AssemblerInput. The references and reads are cast to nucleotide documents, so other
     * kinds of sequence fail with a ClassCastException.
     */
    public static AssemblyResult assembleWithDocuments(FastAssemblyOptions options, SequenceDocument reference,
                                                       List<? extends SequenceDocument> reads, ProgressListener listener) throws DocumentOperationException {
        List<NucleotideSequenceDocument> referenceList = new ArrayList<NucleotideSequenceDocument>();
        if (reference != null) {
            referenceList.add((NucleotideSequenceDocument) reference);
        }
        return assembleInput(options, new AssemblerInput(referenceList, (List<NucleotideSequenceDocument>) reads, null), listener);
    }

    /**
     * Runs a plain-mode assembly and gathers its output into an AssemblyResult instead of
     * streaming it to a caller's callback.
     */
    public static AssemblyResult assembleInput(FastAssemblyOptions options, AssemblerInput input, ProgressListener listener) throws DocumentOperationException {

        FastReferenceSequenceAssembly assembly = new FastReferenceSequenceAssembly();
        final AssemblyResult result = new AssemblyResult();
        result.contigs = new ArrayList<SequenceAlignmentDocument>();
        result.consensusSequences = new ArrayList<NucleotideSequenceDocument>();
        result.unusedReads = new ArrayList<NucleotideSequenceDocument>();
        // The callback only collects into lists. saveContig in this class passes null as the
        // consensus, so consensusSequences gains a null entry for each contig.
        FastAssemblerCallback callback = new FastAssemblerCallback() {
            @Override
            public void addContigDocument(SequenceAlignmentDocument contig, NucleotideSequenceDocument contigConsensus, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, ProgressListener progressListener) throws DocumentOperationException {
                result.contigs.add(contig);
                result.consensusSequences.add(contigConsensus);
            }

            // An unused pair contributes two separate entries, the read and then its mate;
            // unpaired reads contribute one.
            @Override
            public void addUnusedRead(AssemblerInput.Read read, ProgressListener progressListener) throws DocumentOperationException {
                result.unusedReads.add(read.getRead());
                if (read.getMate() != null) {
                    result.unusedReads.add(read.getMate());
                }
            }
        };
        assembly.assemble(options, input, listener, callback);
        // assemble stores the count on the callback before contig generation, so it is available
        // once assemble returns.
        result.numberOfMappedReads = callback.getNumberOfMappedReads();
        return result;
    }

    /**
     * Gives half of the progress to loading each reference and adding it to the engine one at a
     * time, and the other half to the single indexing call made once every reference has been
     * added. Returns the milliseconds spent on both halves together.
     */
    private long loadReferencesAndIndex(AssemblerInput input, GeneiousBlast blast, ProgressListener listener) throws DocumentOperationException {
        int numberOfReferenceSequences = input.getNumberOfReferenceSequences();
        CompositeProgressListener weightedListener = new CompositeProgressListener(listener, 2);
        CompositeProgressListener savingListener = new CompositeProgressListener(weightedListener, numberOfReferenceSequences);
        long loadingStart = System.currentTimeMillis();
        long start = Logs.start();
        for (int i = 0; i < numberOfReferenceSequences; i++) {
            // The message counts references from 1, and a single reference gets a plain message
            // without numbers.
            savingListener.beginSubtask(numberOfReferenceSequences > 1 ? String.format("Loading reference sequence %,d of %,d", i + 1, numberOfReferenceSequences) : "Loading reference sequence");
            SequenceDocument referenceSequence = input.getReferenceSequence(i, savingListener);
            if (savingListener.isCanceled()) throw new DocumentOperationException.Canceled();

            // A reference is added as circular only if it is circular and circularMappingEnabled
            // is set.
            boolean isCircular = referenceSequence.isCircular() && circularMappingEnabled;
            blast.a(referenceSequence.getCharSequence(), isCircular);
            if (savingListener.isCanceled()) throw new DocumentOperationException.Canceled();
        }
        // Moves progress into the second half before indexing starts, so loading is always shown
        // as complete first.
        weightedListener.beginNextSubtask();
        Logs.duration(start, 1000, "load " + numberOfReferenceSequences + " sequences and convert to byte sequences");

        blast.a(weightedListener, "Indexing reference sequence", "");
        Logs.duration(start, 1000, "load and index " + numberOfReferenceSequences + " sequences");
        long memoryAfterIndexing = System.currentTimeMillis();
        long loadingDuration = memoryAfterIndexing - loadingStart;
        return loadingDuration;
    }

    @Override
    public void assemble(Options _options, AssemblerInput assemblyInput, ProgressListener progressListener, Callback callback) throws DocumentOperationException {
        // The options must be the FastAssemblyOptions built by getOptions; any other type fails on
        // this cast.
        FastAssemblyOptions options = (FastAssemblyOptions) _options;
        int iterations = options.getMaximumIterations();

        // Iterating is turned off when any reference comes from an undissolved contig, so those
        // inputs always get exactly one mapping pass.
        if (iterations > 1 && options.getInputProperties().isAnyReferenceSequenceFromAnUndissolvedContig()) iterations = 1;

        // Three extra iterations budget for the candidate, verification and final passes. Example:
        // a maximum of 1 becomes 4; the candidate pass leaves 3, verification leaves 2, and if no
        // final pass is needed that slot is consumed at once, leaving 1 for the normal mapping
        // pass, which then runs as the last iteration.
        if (options.getMaximumDeletionSize() > 0 || options.isFindStructuralVariants()) iterations += 3;

        long wholeProcessStart = System.currentTimeMillis();
        BlastIndexCache.MappingSettings mappingSettings = new BlastIndexCache.MappingSettings(options);
        BlastIndexCache.BlastIndexer blastIndexer = BlastIndexCache.BlastIndexer.create(assemblyInput, mappingSettings);
        long loadingDuration = 0;
        // Reuses a previously built index when the cache holds one for the same input and mapping
        // settings; otherwise a fresh engine is created here and only loaded and indexed further
        // down, after the progress weights exist.
        GeneiousBlast blast = BlastIndexCache.getCachedBlast(blastIndexer);
        boolean isFirstCollation = blast == null;
        if (isFirstCollation) {
            blast = createBlastEngine(assemblyInput.getNumberOfReferenceSequences(), mappingSettings);
        }

        String intronAnnotationType = options.getIntronAnnotationType();
        com.nordedex.blast.b[] introns = null;
        // Intron parsing takes 1% of the progress, and the remaining 99% becomes the listener for
        // everything that follows.
        if (intronAnnotationType != null) {
            CompositeProgressListener subListener = new CompositeProgressListener(progressListener, new double[]{1, 99});
            subListener.beginSubtask("Parsing introns");
            introns = findIntronAnnotations(assemblyInput, intronAnnotationType, subListener);
            subListener.beginSubtask("");
            progressListener = subListener;
        }
        // Slot 0 covers loading and indexing, then one slot per iteration, an optional read-saving
        // slot, and a final slot for contig generation.
        double[] progressWeights = computeProgressWeights(iterations, assemblyInput);
        CompositeProgressListener weightedListener = new CompositeProgressListener(progressListener, progressWeights);
        weightedListener.beginSubtask("");
        // Only a freshly created engine is loaded and cached, so loadingDuration stays 0 when the
        // cached index is reused.
        if (isFirstCollation) {
            loadingDuration = loadReferencesAndIndex(assemblyInput, blast, weightedListener);
            BlastIndexCache.cacheBlast(blastIndexer, blast);
        }
        weightedListener.beginSubtask("");
        long mappingStart = System.currentTimeMillis();
        // AssemblyState holds everything shared between worker threads and between passes: the
        // engine, the read source, counters, per-reference contigs and the pass flags.
        AssemblyState state = new AssemblyState(assemblyInput, weightedListener, blast, options, callback);
        state.totalIterations = iterations;

        // The builder is created once and reconfigured at the start of every loop round, because
        // the pass flags that drive its settings change between rounds.
        GeneiousBlast.b blastBuilder = createBlastWithOptions(options, state);
        state.loadingDuration = loadingDuration;
        state.maximumDeletionSize = options.getMaximumDeletionSize();
        // A positive maximum deletion size turns on structural-variant discovery. Finding
        // structural variants also turns it on and replaces the deletion size with -1, which is
        // passed to the engine during the candidate pass.
        state.discoveringStructuralVariants = state.maximumDeletionSize > 0;
        if(options.isFindStructuralVariants()) {
            state.maximumDeletionSize = -1;
            state.discoveringStructuralVariants = true;
        }

        // Discovery always starts with a candidate pass, which collects candidates instead of
        // recording placements.
        state.candidatePass = state.discoveringStructuralVariants;
        state.introns = introns;

        try {
            // Each round maps all reads once. In normal mode rounds between the first and last
            // also collate and can stop early when results are stable; in discovery mode the pass
            // flags move from candidate to verification, then to final or straight on, and then to
            // normal mapping.
            while (iterations > 0) {
                blastBuilder.a(state.candidatePass ? 0.5f : 0.9f);
                
                // A new ReadWriter is made each round, told whether this round is the last, so
                // used and unused reads reflect only the latest mapping.
                state.readWriter = new ReadWriter(assemblyInput, callback, iterations == 1, state.isReferencingOriginalReads(), assemblyInput.isSaveUsedReads(), assemblyInput.isSaveUnusedReads());
                state.lastIteration = iterations == 1;

                // The scores are set again on each round's engine, because collateIteration
                // replaces state.blast with a new engine between rounds.
                state.blast.a(createScores());
                blastBuilder.i(true);
                blastBuilder.e(options.getMaximumGapsPerRead());
                if (options.getMaximumGapsPerRead() > 0) {
                    blastBuilder.f(options.getMaximumGapSize());
                }
                final boolean notExon = false;
                blastBuilder.j(notExon);
                // True is passed only on a normal mapping round, never during the candidate,
                // verification or final passes.
                blastBuilder.e(!state.candidatePass && !state.verificationPass && !state.finalPass);
                blastBuilder.a(state.introns);
                blastBuilder.a(options.isCircularFlankEnabled() ? circularFlankLength : 0);

                // **********************  Do the mapping  ***********************
                mapReads(state, blastBuilder);

                // Dropping the read source forces each later round to get a fresh read iterator,
                // either from collateIteration or from the pass handling below.
                state.reads = null;
                checkMemory(memoryLimitAfterReadMapping, "TEST_USED_MEMORY_IS_LESS_THAN_AFTER_READ_MAPPING");
                state.mappingDuration = (System.currentTimeMillis() - mappingStart);

                // Keeps the largest mapped-read count seen over all rounds, since each collation
                // resets mappedReadCount to zero.
                if (state.mappedReadCount > state.maximumMappedReadCount) state.maximumMappedReadCount = state.mappedReadCount;
                iterations--;
                // Collation runs only when more rounds remain and discovery is off, so the last
                // round never collates and discovery rounds never realign.
                if (iterations > 0 && !state.discoveringStructuralVariants) {
                    weightedListener.beginSubtask("");
                    state.setStatus("", false);
                    //***********  Building contigs from the reads we've mapped ***********
                    collateIteration(state, weightedListener);

                    // When collation reports unchanged results, the remaining progress slots are
                    // used up so the bar still reaches the end, and setting iterations to 0 leaves
                    // the loop after this round.
                    if (state.resultsUnchanged) {
                        Logs.fine("Results haven't changed on iteration " + state.iteration);
                        for (int i = 1; i < iterations; i++) {
                            weightedListener.beginSubtask("");
                        }
                        state.setStatus("", false);
                        iterations = 0;
                    } else {
                        Logs.fine("Up to " + iterations + " iterations left");
                    }
                    // Stored results of the previous round are cleared only when another round
                    // will compare against a fresh set.
                    if (iterations > 0 && state.comparingWithPreviousResults) {
                        state.resultStore.clear();
                    }
                }
                state.readsReloaded = false;
                state.iteration++;
                state.passCount++;
                // From the second round on, each normal round compares its placements with the
                // previous round's; discovery rounds never compare.
                state.comparingWithPreviousResults = !state.discoveringStructuralVariants;
                if (iterations > 0) {
                    state.readWriter.clear();
                }
                // Runs after each discovery pass: the state is prepared for the next pass (not
                // after the final one), reads are reloaded, and the flags advance candidate to
                // verification to final or normal mapping. The loop continues without running the
                // normal-round bookkeeping a second time.
                if (state.candidatePass || state.verificationPass || state.finalPass) {

                    if (!state.finalPass) {
                        state.preparePass();
                    }
                    state.reads = state.input.getReads();
                    state.readsReloaded = true;

                    // When the verification pass finds no need for a final pass, the unused
                    // final-pass iteration is consumed here so the remaining count still ends on a
                    // single normal round.
                    if (state.candidatePass) {
                        state.candidatePass = false;
                        state.verificationPass = true;
                    } else if (state.verificationPass) {
                        state.verificationPass = false;
                        if (state.needsFinalPass()) {
                            state.finalPass = true;
                        } else {
                            iterations--;
                        }
                    } else if (state.finalPass) {
                        state.finalPass = false;
                    } else {
                        throw new IllegalStateException();
                    }
                    weightedListener.beginNextSubtask();
                    state.progressListener = weightedListener;
                    continue;
                }
            }
            // The save step runs here only when more than three iterations were planned and used
            // or unused reads were requested, matching the extra progress slot that
            // computeProgressWeights adds under the same test.
            if (shouldSaveReads(state.totalIterations, assemblyInput)) {
                weightedListener.beginSubtask("Saving Used/Unused Reads");
                state.readWriter.save(weightedListener);
            }
            // The mapped count reaches the callback before contigs are built, so callers can read
            // it even if contig generation later fails.
            state.callback.setNumberOfMappedReads(state.mappedReadCount);
            state.finishMapping();
            weightedListener.beginSubtask("");
            //****************************** Generate contigs from reads ********************************
            generateContigs(assemblyInput, state, weightedListener);
            state.totalDuration = System.currentTimeMillis() - wholeProcessStart;
            state.logStatistics();
        } finally {
            // Disposal runs on success, cancellation and failure alike, releasing the state's
            // resources every time.
            state.dispose();
        }
    }

    /**
     * Works in two passes over the references: first every reference is added to one shared C
     * workspace, then each reference gets its own intron data built against that workspace, giving
     * 2n progress steps for n references. Returns null when no reference yields any, after asking
     * the user in the desktop application whether to carry on.
     */
    private com.nordedex.blast.b[] findIntronAnnotations(AssemblerInput input, String intronAnnotationType, ProgressListener listener) throws DocumentOperationException {
        boolean foundAny = false;
        int numReferenceSequences = input.getNumberOfReferenceSequences();
        CompositeProgressListener stepIncrementer = new CompositeProgressListener(listener, 2 * numReferenceSequences);
        com.nordedex.blast.b[] introns = new com.nordedex.blast.b[numReferenceSequences];
        C workspace = new C();

        for (int i = 0; i < numReferenceSequences; i++) {
            stepIncrementer.beginSubtask();
            if (stepIncrementer.isCanceled()) throw new DocumentOperationException.Canceled();
            workspace.a(input.getReferenceSequence(i, stepIncrementer));
        }

        for (int i = 0; i < numReferenceSequences; i++) {
            stepIncrementer.beginSubtask();
            if (stepIncrementer.isCanceled()) throw new DocumentOperationException.Canceled();
            com.nordedex.blast.b introns1 = com.nordedex.blast.b.a(i, input.getReferenceSequence(i, stepIncrementer), intronAnnotationType, workspace);
            if (introns1 != null) foundAny = true;
            introns[i] = introns1;
        }
        // In headless mode mapping continues without asking; in the desktop application a Cancel
        // answer aborts the whole assembly.
        if (!foundAny) {
            if (!Geneious.isHeadless()) {
                String message = "There are no " + intronAnnotationType + " annotations with introns on the reference sequence(s).\n\nDo you want to continue mapping anyway?";
                int answer = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.CONTINUE_CANCEL, "No introns"), message, "mapToReferenceNoIntrons", "Don't show again");
                if (answer == Dialogs.CANCEL) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            introns = null;
        }
        return introns;
    }

    /**
     * Example: 4 planned iterations with unused-read saving requested returns true; 3 iterations
     * returns false whatever is requested.
     */
    private static boolean shouldSaveReads(int iterationCount, AssemblerInput input) {
        return iterationCount > 3 && (input.isSaveUnusedReads() || input.isSaveUsedReads());
    }

    /**
     * Splits 100 percent between loading, each iteration and contig generation, with contig
     * generation taking a larger share when there are fewer iterations. Example: 2 iterations give
     * 40 for contigs and (100 - 40 - 5) / 2 = 27.5 per iteration, so the weights are [5, 27.5,
     * 27.5, 40].
     */
    private double[] computeProgressWeights(int iterations, AssemblerInput assemblyInput) {
        assert iterations >= 1;
        int loadingPercent = 5;
        double contigGenerationPercent;//the contig processing after the iterations takes a chunk of the time
        if (iterations == 1) contigGenerationPercent = 55;
        else if (iterations == 2) contigGenerationPercent = 40;
        else if (iterations == 3) contigGenerationPercent = 30;
        else contigGenerationPercent = 25;

        // Example with saving: 4 iterations give 25 for contigs and 17.5 each, and the seven
        // weights become [5, 17.5, 17.5, 17.5, 17.5, 5, 25]; the extra 5 is relative, since the
        // listener only compares weights.
        double perIterationPercent = (100 - contigGenerationPercent - loadingPercent) / iterations;
        int weightCount = iterations + 2;
        boolean shouldSaveReads = shouldSaveReads(iterations, assemblyInput);
        if (shouldSaveReads) weightCount++;
        double[] progressWeights = new double[weightCount];
        Arrays.fill(progressWeights, perIterationPercent);
        progressWeights[0] = loadingPercent;
        if (shouldSaveReads) progressWeights[progressWeights.length - 2] = 5;
        progressWeights[progressWeights.length - 1] = contigGenerationPercent;
        return progressWeights;
    }

    /**
     * Realigns the mapped reads between rounds: the first tenth covers the ContigAligner's
     * construction, the second its alignment, and the remaining 80% becomes the progress of the
     * next mapping round. A fresh engine is created before aligning, and when results changed the
     * read source and counters are reset for the next round.
     */
    private void collateIteration(AssemblyState state, ProgressListener listener) throws DocumentOperationException {
        if (state.iteration == 0) {
            state.firstIterationMappedReadCount = state.mappedReadCount;
        }
        CompositeProgressListener weightedListener = new CompositeProgressListener(listener, new double[]{10,10,80});

        if (weightedListener.isCanceled()) throw new DocumentOperationException.Canceled();

        ContigAligner contigAligner = new ContigAligner(state, weightedListener);

        // The next round needs a new engine built with the same mapping settings; the cached index
        // of the first round is not reused here.
        state.blast = createBlastEngine(state.input.getNumberOfReferenceSequences(), new BlastIndexCache.MappingSettings(state.options));
        weightedListener.beginNextSubtask("");
        contigAligner.align(state, weightedListener);


        if (weightedListener.isCanceled()) throw new DocumentOperationException.Canceled();

        weightedListener.beginNextSubtask("");

        // Resets the counters the workers increment and points progress at the 80% slot, so the
        // next mapReads call starts from zero on a fresh read iterator.
        if (!state.resultsUnchanged) {
            state.progressListener = weightedListener;
            state.reads = state.input.getReads();
            state.unmappedReadCount = 0;
            state.readIndex = 0;
            state.mappedReadCount = 0;
            state.updateProgress();
        } else {
            state.blast = null;
        }
    }

    private void mapReads(final AssemblyState state, final GeneiousBlast.b blastBuilder) throws DocumentOperationException {
        // Verification and final passes always map without a limit (-1); other rounds use the
        // limit from state.
        blastBuilder.l(state.verificationPass || state.finalPass ? -1 : state.mappingLimit);

        // The thread count follows the processor count unless singleThreaded is set.
        final int numThreads = singleThreaded ? 1 : by.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors();

        state.readIndex = 0;
        // Every worker runs the same loop over the shared read iterator, so threads split the
        // reads dynamically. Only the worker with index 0 updates progress; the others only check
        // for cancellation.
        final by<List<Object>> multiThreadedTask = new by<List<Object>>(numThreads) {
            public List<Object> b(int threadIndex, int threadCount) throws DocumentOperationException {
                mapReadsWorker(state, blastBuilder, threadIndex == 0, this);
                return null;
            }
        };
        multiThreadedTask.a();
        // After a normal round the engine is released, collecting its structural variants first
        // when discovery is on; the candidate, verification and final passes keep it because the
        // next pass maps against it again.
        if (!state.candidatePass && !state.verificationPass && !state.finalPass) {
            if (state.discoveringStructuralVariants) {
                state.structuralVariants = state.blast.g();
            }
            state.blast = null;
        }
    }

    /**
     * Adds to the base builder from createBlast the mapping limit from the options and the fixed
     * values passed to d and m.
     */
    private GeneiousBlast.b createBlastWithOptions(FastAssemblyOptions options, AssemblyState state) {
        GeneiousBlast.b blastBuilder = createBlast(options);
        blastBuilder.d(true);
        blastBuilder.l(options.getMappingLimit());
        blastBuilder.m(20);
        return blastBuilder;
    }

    /**
     * Builds an empty engine sized for the number of references, using the word length, word step
     * and repetition limits from the mapping settings; references still have to be added and
     * indexed.
     */
    private GeneiousBlast createBlastEngine(int numReferenceSequences, BlastIndexCache.MappingSettings mappingSettings) throws DocumentOperationException {
        NucleotideScores scores = createScores();
        GeneiousBlast blast = new GeneiousBlast(E.a(mappingSettings.getWordLength(), mappingSettings.getWordStep()), scores, numReferenceSequences);
        blast.a(mappingSettings.getMaximumWordOccurrences());
        blast.b(mappingSettings.getMaximumHitsPerWord());
        return blast;
    }

    private NucleotideScores createScores() {
        return new NucleotideScores(FastReferenceSequenceAssembly.matchScore, FastReferenceSequenceAssembly.mismatchScore);
    }

    /**
     * Counts non-empty contigs first so progress can show "contig k of n", then builds each one in
     * reference order. Example: references with 10, 0 and 5 mapped reads give two subtasks,
     * "Generating contig 1 of 2" and "2 of 2", and the empty reference is skipped.
     */
    private void generateContigs(AssemblerInput input, AssemblyState state, ProgressListener listener) throws DocumentOperationException {
        int contigCount = 0;
        for (ReferenceContig contig : state.contigs) {
            if (contig.size > 0) contigCount++;
        }
        if (contigCount == 0) return;
        // Structural-variant annotation takes one extra equal share ahead of the contigs.
        CompositeProgressListener weightedListener = new CompositeProgressListener(listener, contigCount + (state.discoveringStructuralVariants ? 1 : 0));
        if (state.discoveringStructuralVariants) {
            weightedListener.beginSubtask("Generating annotations");
            state.generateAnnotations(input, weightedListener);
        }

        int contigsDone = 0;
        for (int i1 = 0; i1 < input.getNumberOfReferenceSequences(); i1++) {
            if (state.contigs[i1].size > 0) {
                contigsDone++;
                weightedListener.beginSubtask(contigCount > 1 ? String.format("Generating contig %,d of %,d", contigsDone, contigCount) : "Generating contig");
                generateContig(input, state, i1, weightedListener);
            }
        }
    }

    /**
     * Builds the alignment document for one reference and hands it to saveContig. Large contigs
     * that need no fine tuning are streamed straight into a SequenceListOnDisk builder; all others
     * are collated in memory, optionally fine tuned, written to a temporary file, read back and
     * then assembled into a document.
     */
    private void generateContig(AssemblerInput input, AssemblyState state, int referenceSequenceIndex, ProgressListener listener) throws DocumentOperationException {
        long start = System.currentTimeMillis();
        // saveToDisk follows whether the state references original reads, but is forced off by
        // forceInMemoryContigs and when every best match is mapped.
        boolean saveToDisk = state.isReferencingOriginalReads();
        if (forceInMemoryContigs) saveToDisk = false;
        if (state.mapAllBestMatches) saveToDisk = false;

        ReferenceContig contig = state.contigs[referenceSequenceIndex];

        int readCount = contig.size;

        if (readCount == 0) {
            state.contigs[referenceSequenceIndex].dispose();
            state.contigs[referenceSequenceIndex] = null; //to save memory
            return;
        }


        // The alignment-document route is chosen for long references or contigs with at least the
        // plugin's minimum contig size, but never when saveToDisk is set.
        boolean useAlignmentDocument = (contig.referenceLength > SequenceListOnDisk.Builder.getMinimumSuggestedReferenceLengthForCreatingContigsOnDisk() ||
                readCount >= FastAssemblerPlugin.getMinimumContigSize()) && !saveToDisk;


        // The streaming path skips fine tuning, so it is used only for contigs that do not need
        // it.
        boolean needToAlignRefSequence = useAlignmentDocument && !state.shouldFineTune(contig);

        boolean hasTrimmedEnds = state.hasTrimmedReads.get();

        // Each weight array has one entry per beginSubtask call on its path: seven with trimmed
        // reads, six without, and seven for the in-memory path.
        CompositeProgressListener weightedListener;
        if (needToAlignRefSequence) {
            if (hasTrimmedEnds) {
                //trimmed reads, building the alignment on disk
                weightedListener = new CompositeProgressListener(listener,
                        new double[]{3, 1, 20, 1, 25, 45, 5});
            } else {
                //untrimmed reads, building the alignment on disk
                weightedListener = new CompositeProgressListener(listener,
                        new double[]{3, 1, 1, 45, 45, 5});
            }
        } else {
            //collating the reads in memory first
            weightedListener = new CompositeProgressListener(listener,
                    new double[]{3, 2, 5, 20, 5, 5, 15});
        }


        //Load the reference sequence
        weightedListener.beginSubtask("Loading reference sequence");
        SequenceAlignmentDocument.ReferencedSequence reference = input.getReferenceSequenceReference(referenceSequenceIndex);

        // -1 is stored as the revision when there is no referenced reference document.
        int revisionNumber = reference != null ? reference.getReferencedDocument().getRevisionNumber() : -1;
        SequenceDocument referenceSequence = input.getReferenceSequence(referenceSequenceIndex, weightedListener);
        contig.setReferenceSequence(referenceSequence);
        SequenceCharSequence referenceBases = referenceSequence.getCharSequence();

        //Build the gap information for the reference on which we have collated this sequence
        weightedListener.beginSubtask("Building gapped reference sequence");
        if (contig.originalGaps != null) contig.originalGaps.a();
        // The reference fragment is built from the reference bases before any read is placed; the
        // streaming path widens it below by the gaps needed for reattached trimmed ends.
        f fragment = contig.createReferenceFragment(referenceBases);
        if (needToAlignRefSequence) {
            SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, true);


            //If there were any trimmed nucleotides then we need to reattach all the trimmed regions back onto the sequences.
            //It is possible these yet-to-be-reattached trimmed regions will extend the size of your contig, thereby requiring
            //shunting everything to the right. We need to know this, so first we go through all the trimmed nucleotides and
            //figure out what this shift will be.
            int leadingGapsToAddToReference = 0;
            int trailingGapsToAddToReference = 0;

            // A first pass over all reads works out how far reattached trimmed ends would reach
            // past either end of the contig. Example: a read whose fragment has a = 3 and a
            // leading trim of 10 ends with a = -7, so 7 gaps must be added before the reference
            // and before every read.
            if (hasTrimmedEnds) {
                int minLeadingGaps = 0;
                int minTrailingGaps = 0;

                weightedListener.beginSubtask("Reattaching trimmed regions");
                int localProgressCounter = 1000;
                for (int readIndex = 0; readIndex < readCount; readIndex++) {
                    if (localProgressCounter-- <= 0) {
                        // Progress is reported every 1000 reads, with the count rounded down; at
                        // read 2001 the message reads "Done 2,000".
                        weightedListener.setProgressOrThrow(readIndex, readCount, String.format("Done %,d of %,d", readIndex - readIndex % 1000, readCount));
                        localProgressCounter = 1000;
                    }
                    MappedRead mapped = contig.nextRead();
                    // Reads that do not need their trimmed ends reattached cannot widen the
                    // contig, so they are skipped in this pass.
                    if (!mapped.reattachTrimmedEndsIfNecessary()) continue;

                    SequenceDocument sequenceDocument = mapped.document;
                    int leadingTrimLength = getTrimLength(sequenceDocument, true);
                    int trailingTrimLength = getTrimLength(sequenceDocument, false);
                    if (leadingTrimLength > 0 || trailingTrimLength > 0) {
                        f readFragment = computeMappingFragment(contig, mapped);
                        // A reversed read lies on the reference as its reverse complement, so its
                        // trailing trim sits at the left end and the two trims swap.
                        final int leading = mapped.isReversed() ? trailingTrimLength : leadingTrimLength;
                        final int trailing = mapped.isReversed() ? leadingTrimLength : trailingTrimLength;
                        readFragment.a -= leading;
                        readFragment.b -= trailing;
                        // On a circular contig a fragment reaching before the origin is moved to
                        // the end, so it does not count as needing leading gaps.
                        adjustForCircularOrigin(contig, readFragment, fragment.b());
                        if (readFragment.a < minLeadingGaps) minLeadingGaps = readFragment.a;
                        if (readFragment.b < minTrailingGaps) minTrailingGaps = readFragment.b;
                    }
                }
                // Only negative minima matter; reads that stay within the reference add no gaps.
                if (minLeadingGaps < 0) {
                    leadingGapsToAddToReference = -minLeadingGaps;
                }
                if (minTrailingGaps < 0) {
                    trailingGapsToAddToReference = -minTrailingGaps;
                }
                //start reading the mapped reads from the beginning again
                contig.rewind();
            }

            // Widening the reference fragment by the same amounts that mapReadToContig adds to
            // every read keeps all rows in the same columns.
            fragment.a += leadingGapsToAddToReference;
            fragment.b += trailingGapsToAddToReference;

            weightedListener.beginSubtask("Creating gapped reference sequence");
            SequenceCharSequence finalRef = fragment.f();
            SequenceDocument gappedRefSeq = SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(referenceSequence, finalRef);
            // For linear contigs the limit stays at Integer.MAX_VALUE, so the leading-gap check in
            // the collation system can never fire; circular contigs use the gapped reference
            // length without trailing gaps.
            int trailingGapsStartIndex = Integer.MAX_VALUE;
            if (contig.circular) {
                trailingGapsStartIndex = finalRef.getTrailingGapsStartIndex();
                builder.setCircularAlignmentLength(finalRef.getTrailingGapsStartIndex());
            }
            builder.addAlignmentReferenceSequence(gappedRefSeq, ProgressListener.EMPTY);

            //Now map and reattach all the reads. We do this using a multithreaded task because it can sometimes take a few seconds to do
            MultiThreadedProcessingSystem<MappedPair> mapperMultiThreadedTask = createCollationSystem(state, saveToDisk, contig, hasTrimmedEnds,
                    builder, finalRef, trailingGapsStartIndex, leadingGapsToAddToReference, trailingGapsToAddToReference);


            weightedListener.beginSubtask("Collating results");
            int taskLocalProgressCounter = 1000;
            long before = Logs.start();
            // Reads are taken from the contig cursor in stored order, and a read with a mate is
            // always followed directly by that mate, so each pair is queued as one task.
            for (int readIndex = 0; readIndex < readCount; readIndex++) {
                if (taskLocalProgressCounter-- <= 0) {
                    weightedListener.setProgressOrThrow(readIndex, readCount, String.format("Done %,d of %,d", readIndex - readIndex % 1000, readCount));
                    taskLocalProgressCounter = 1000;
                }

                MappedRead first = contig.nextRead();

                // The check that the next read is the expected mate catches a broken pairing order
                // before a wrong pair is built. The extra increment of readIndex counts the mate
                // so the loop does not read past readCount.
                if (first.mateSequentialId >= 0) {
                    MappedRead second = contig.nextRead();
                    if (first.mateSequentialId != second.sequentialId)
                        throw new IllegalStateException("mateSeqAndPosition expected=" + first.mateSequentialId + " but got " + second.sequentialId);
                    //in this case there were mates!
                    mapperMultiThreadedTask.add(new MappedPair(first, second));
                    readIndex++; //skip to the next
                } else {
                    //not paired
                    mapperMultiThreadedTask.add(new MappedPair(first, null));
                }
            }
            // Waiting for completion here is needed before toAlignmentDocument, because worker
            // threads are still adding rows to the builder until then.
            mapperMultiThreadedTask.waitForCompletion();
            mapperMultiThreadedTask = null;
            Logs.duration(before, 0, "collate");
            state.collationDuration += (System.currentTimeMillis() - start);
            weightedListener.beginSubtask("Creating contig");
            long alignmentPhase = System.currentTimeMillis();
            // Only collation time up to this point goes into collationDuration; creating the
            // document is timed separately.
            DefaultAlignmentDocument doc = builder.toAlignmentDocument(weightedListener);
            builder = null;
            doc.setReferencedSequence(0, reference, revisionNumber);
            weightedListener.beginSubtask("Saving contig");
            state.contigCreationDuration += (System.currentTimeMillis() - alignmentPhase);
            if (contig.circular) {
                doc.setCircularLength(finalRef.getTrailingGapsStartIndex());
            }
            saveContig(doc, state, referenceSequenceIndex, weightedListener);
            return;
        }
        // Slot 0 holds the reference fragment and slot i + 1 holds the fragment of read i, an
        // offset every later step relies on.
        f[] collatedFragments = new f[readCount + 1];

        weightedListener.beginSubtask("Collating results");
        collatedFragments[0] = fragment;
        // useAlignmentDocument is passed as collateReads' last flag, so reads are sorted by
        // position only when the contig is built with DefaultAlignmentDocument.
        collateReads(weightedListener, state, state.contigs[referenceSequenceIndex], readCount, collatedFragments, useAlignmentDocument);
        state.collationDuration += (System.currentTimeMillis() - start); //collating time

        String message = String.format("assembly of %,d reads", readCount);
        weightedListener.beginSubtask("Fine tuning " + message);
        start = System.currentTimeMillis();

        // Fine tuning changes the fragments in collatedFragments in place; only the first contig's
        // step timings are kept in state.scoringTimes.
        if (state.shouldFineTune(contig)) {
            String scoringTimes = runScoringMethods(state.options, state.scores, collatedFragments, weightedListener);

            if (state.scoringTimes == null) state.scoringTimes = scoringTimes;
        }
        state.fineTuningDuration += (System.currentTimeMillis() - start);


        // Must run after fine tuning and before sequences are written, because it widens
        // fragments, including the reference in slot 0, by the trimmed ends.
        if (state.hasTrimmedReads.get()) alignTrimmedContigs(contig, collatedFragments);

        weightedListener.beginSubtask("Creating contig sequences for " + message);
        start = System.currentTimeMillis();
        // Both are built from contig.reads before it is released below; PairedData needs
        // readIndexBySequentialId, which collateReads fills only when paired reads were seen.
        PairedData pairedData = new PairedData(state, contig);
        ReferenceData referenceData = new ReferenceData(saveToDisk, contig);

        File tempFile;
        try {
            // Writing each gapped read to a temporary file lets the read objects and fragments be
            // released before the full set of documents is read back.
            tempFile = writeCollatedSequences(state, weightedListener, contig.reads, readCount, collatedFragments, saveToDisk, pairedData, referenceData);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("In contig " + contig.referenceLength + "/" + contig.originalReferenceLength + " circular=" + contig.circular + " " + e.getMessage(), e);
        }
        // Releases the mapped reads and fragments so their memory can be reclaimed before all the
        // documents are loaded.
        contig.reads = null;
        f referenceFragment = collatedFragments[0];
        collatedFragments = null;

        SequenceDocument[] allSequences;

        checkMemory(memoryLimitAfterSaving, "TEST_USED_MEMORY_AFTER_SAVING_AFTER_COLLATION");

        // Row 0 is the reference copied with the gaps the collation inserted, matching the +1
        // offset used when loading and applying mates.
        allSequences = new SequenceDocument[readCount + 1];
        SequenceCharSequence finalRef = referenceFragment.f();
        allSequences[0] = SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(referenceSequence, finalRef);

        weightedListener.beginSubtask("Loading contig sequences for " + message);

        loadCollatedSequences(tempFile, allSequences, weightedListener);

        // On a circular contig no row may start at or after the end of the reference, since such a
        // row would lie wholly in the trailing gaps; this is checked before any document is built.
        if (contig.circular) {
            for (SequenceDocument sequence : allSequences) {
                if (sequence.getCharSequence().getLeadingGapsLength() >= finalRef.getTrailingGapsStartIndex()) {
                    throw new IllegalStateException("Got leading gaps = " + sequence.getCharSequence().getLeadingGapsLength() + " but expected less than " + finalRef.getTrailingGapsStartIndex() + " for " + sequence.getName());
                }
            }
        }
        state.sequenceCreationDuration += (System.currentTimeMillis() - start);

        DefaultAlignmentDocument newDoc;

        // The builder needs a read and its mate added together, so mates must sit in adjacent
        // rows; any other layout raises IllegalStateException.
        if (useAlignmentDocument) {
            SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, true);
            if (contig.circular) {
                builder.setCircularAlignmentLength(finalRef.getTrailingGapsStartIndex());
            }
            builder.addAlignmentReferenceSequence(allSequences[0], ProgressListener.EMPTY);
            boolean haveMateData = pairedData.mateIndices != null;

            CompositeProgressListener progressListener = new CompositeProgressListener(weightedListener, new double[]{4, 5, 1});
            progressListener.beginSubtask("Adding sequences to contig");
            // Row i + 1 of allSequences is read i, and adding a mate pair advances i past the
            // mate.
            for (int i = 0; i < allSequences.length - 1; i++) {
                if (haveMateData && pairedData.mateIndices[i] >= 0) {
                    if (pairedData.mateIndices[i] != i + 1) throw new IllegalStateException("pairedData.mateIndices[" + i + "]=" + pairedData.mateIndices[i]);
                    builder.addSequenceWithMate(allSequences[i + 1], allSequences[i + 1 + 1], pairedData.mateDistances[i], pairedData.mateDistances[i + 1], ProgressListener.EMPTY);
                    i++;
                } else {
                    builder.addSequence(allSequences[i + 1], ProgressListener.EMPTY);
                }
            }
            progressListener.beginSubtask("Creating contig");
            newDoc = builder.toAlignmentDocument(progressListener);
            progressListener.beginSubtask("Saving contig");
            weightedListener = progressListener;
        } else {
            weightedListener.beginSubtask("Creating document for " + message);
            long alignmentPhase = System.currentTimeMillis();
            // For the in-memory document, mates and referenced originals are applied by row, each
            // index shifted by one for the reference in row 0.
            newDoc = new DefaultAlignmentDocument(null, allSequences);
            if (weightedListener.isCanceled()) throw new DocumentOperationException.Canceled();
            pairedData.applyMates(newDoc);
            referenceData.applyReferences(newDoc);
            state.contigCreationDuration += (System.currentTimeMillis() - alignmentPhase);
            newDoc.setContigReferenceSequenceIndex(0);
        }

        newDoc.setReferencedSequence(0, reference, revisionNumber);
        if (contig.circular) {
            newDoc.setCircularLength(finalRef.getTrailingGapsStartIndex());
        }

        saveContig(newDoc, state, referenceSequenceIndex, weightedListener);
    }

    /**
     * Marks the document as a contig, records the distinct read count when it differs from the
     * number of rows, makes the reference visible, frees the contig and passes the document to the
     * callback without a consensus.
     */
    private void saveContig(DefaultAlignmentDocument newDoc, AssemblyState state, int referenceSequenceIndex, ProgressListener listener) throws DocumentOperationException {

        ReferenceContig contig = state.contigs[referenceSequenceIndex];

        newDoc.setContig(true);
        // size counts every placement, while distinctReadCount grows only when a read's
        // ReadTracker.markMapped returns true for this reference, so reads placed more than once
        // make the two differ.
        if (contig.distinctReadCount != contig.size) {
            newDoc.setNumberOfDifferentMappedReads(contig.distinctReadCount);
        }
        //make the assembly referenceSequence visible by default
        newDoc.addUrnVisibleByDefaultTrack(contig.getReferenceUrn());

        // The contig is disposed and its slot cleared before the callback runs, so its memory is
        // free while the caller stores the document; later code must not use state.contigs at this
        // index.
        state.contigs[referenceSequenceIndex].dispose();
        state.contigs[referenceSequenceIndex] = null; //to save memory

        checkMemory(memoryLimitAfterContig, "TEST_USED_MEMORY_AFTER_CREATING_CONTIG");
        // No consensus is supplied here, and the document is never reported as the only contig of
        // a de novo assembly.
        state.callback.addContigDocument(newDoc, null, false, listener);
    }

    /**
     * Creates the worker pool that turns queued read pairs into gapped documents and adds them to
     * the shared builder, using at most 8 threads. Each pair is handled whole, so mates are added
     * together with their distances.
     */
    private MultiThreadedProcessingSystem<MappedPair> createCollationSystem(final AssemblyState state, final boolean saveToDisk, final ReferenceContig contig,
                                                                            final boolean needToMapOffsetsToOriginal, final SequenceListOnDisk.Builder builder,
                                                                            final SequenceCharSequence finalRef, final int leadingGapLimit,
                                                                            final int finalLeadingGapsToAddToEntireContig, final int finalTrailingGapsToAddToEntireContig) {
        return new MultiThreadedProcessingSystem<MappedPair>("MapperCollation", 1000, 100, Math.min(8, MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors())) {
            public void process(MappedPair pair) throws DocumentOperationException {
                MappedRead first = pair.first;
                SequenceDocument doc1 = mapReadToContig(saveToDisk, contig, first, needToMapOffsetsToOriginal, finalLeadingGapsToAddToEntireContig, finalTrailingGapsToAddToEntireContig, finalRef);

                // A row starting at or after the limit would lie wholly past the reference end on
                // a circular contig; the message lists every value that fed into the position.
                if (doc1.getCharSequence().getLeadingGapsLength() >= leadingGapLimit) {
                    throw new IllegalStateException("Got leading gaps = " + doc1.getCharSequence().getLeadingGapsLength() + " but expected less than " + leadingGapLimit + " circular=" + contig.circular + " refLength=" + contig.referenceLength + "/" + contig.originalReferenceLength + " trim=" + first.leadingTrim + "/" + first.trailingTrim + " position=" + first.position + " finalLeadingGapsToAddToEntireContig=" + finalLeadingGapsToAddToEntireContig + " finalTrailingGapsToAddToEntireContig=" + finalTrailingGapsToAddToEntireContig + " reattachTrimmedEnds=" + needToMapOffsetsToOriginal + " positionOffsetBackwards=" + first.positionOffsetBackwards);

                }
                MappedRead second = pair.second;
                if (second != null) {
                    SequenceDocument doc2 = mapReadToContig(saveToDisk, contig, second, needToMapOffsetsToOriginal, finalLeadingGapsToAddToEntireContig, finalTrailingGapsToAddToEntireContig, finalRef);

                    // When overhangs are trimmed, the mate is first trimmed against the untouched
                    // first read, then the first read is trimmed against the already trimmed mate.
                    if (state.trimPairedOverhangs) {
                        doc2 = reattachMates(doc2, second, doc1, first);
                        doc1 = reattachMates(doc1, first, doc2, second);
                    }
                    builder.addSequenceWithMate(doc1, doc2, first.mateDistance, second.mateDistance, ProgressListener.EMPTY);
                } else {
                    builder.addSequence(doc1, ProgressListener.EMPTY);
                }
            }
        };
    }

    /**
     * Trims the part of one mate that overhangs the other mate's outer end on the outward side,
     * for pairs whose mate distances have opposite signs. Example: mate leading gaps 100 and other
     * read leading gaps 120 give a 20-column leading trim, provided the mate still reaches past
     * column 150 (120 plus the 30 flank).
     */
    private static SequenceDocument reattachMates(SequenceDocument mateFirstDocument, MappedRead mateFirstRead, SequenceDocument originalFirstDocument, MappedRead originalFirstRead) {
        // Split reads are left unchanged, because their pieces do not describe one continuous
        // span.
        if (mateFirstRead.isSplit() || originalFirstRead.isSplit()) return mateFirstDocument;
        // Applies only when the other read has a positive mate distance, this mate a negative one,
        // and this mate starts further left.
        if (originalFirstRead.mateDistance > 0 && mateFirstRead.mateDistance < 0 && mateFirstDocument.getCharSequence().getLeadingGapsLength() < originalFirstDocument.getCharSequence().getLeadingGapsLength()) {
            if (mateFirstDocument.getCharSequence().getTrailingGapsStartIndex() > originalFirstDocument.getCharSequence().getLeadingGapsLength() + circularFlankLength) {
                mateFirstDocument = trimLeading(mateFirstDocument, originalFirstDocument.getCharSequence().getLeadingGapsLength() - mateFirstDocument.getCharSequence().getLeadingGapsLength());
            }
        }
        // The mirror case: this mate has the positive distance and ends further right than the
        // other read, so its right end is cut back to where the other read ends.
        if (mateFirstRead.mateDistance > 0 && originalFirstRead.mateDistance < 0 && originalFirstDocument.getCharSequence().getTrailingGapsStartIndex() < mateFirstDocument.getCharSequence().getTrailingGapsStartIndex()) {
            if (originalFirstDocument.getCharSequence().getTrailingGapsStartIndex() > mateFirstDocument.getCharSequence().getLeadingGapsLength() + circularFlankLength) {
                mateFirstDocument = trimTrailing(mateFirstDocument, mateFirstDocument.getCharSequence().getTrailingGapsStartIndex() - originalFirstDocument.getCharSequence().getTrailingGapsStartIndex());
            }
        }
        return mateFirstDocument;
    }

    /**
     * Extends the leading trim to at least the requested length. Immutable sequences get new trim
     * lengths directly; other documents get an editable copy with the old leading trim annotation
     * replaced by a new one. A request that leaves no bases trims the whole sequence.
     */
    static SequenceDocument trimLeading(SequenceDocument document, int additionalLeadingTrim) {
        if (document instanceof ImmutableSequence) {
            ImmutableSequence sequence = (ImmutableSequence) document;
            // Example: internal length 100, trailing trim 30 and a request of 75 give 105 ≥ 100,
            // so all 100 bases become leading trim and the trailing trim becomes 0.
            if(additionalLeadingTrim + sequence.getTrailingTrimLength() >= ((ImmutableSequence) document).getInternalSequenceLength()) return ((ImmutableSequence) document).withTrimLengths(((ImmutableSequence) document).getInternalSequenceLength(), 0);
            return sequence.withTrimLengths(Math.max(sequence.getLeadingTrimLength(), additionalLeadingTrim), sequence.getTrailingTrimLength());
        }

        // An existing trim at least as long as the request is kept as it is, so repeated calls
        // never shorten a trim.
        int currentLeadingTrim = getTrimLength(document, true);
        if (currentLeadingTrim >= additionalLeadingTrim) return document;
        int currentTrailingTrim = getTrimLength(document, false);

        DefaultSequenceDocument newDoc = SequenceUtilities.createSequenceCopyEditable(document);
        boolean tooShort = false;
        // When the trims would overlap, the new trim covers the whole internal sequence and
        // tooShort also removes the old trailing trim annotation.
        if (currentTrailingTrim + additionalLeadingTrim >= document.getCharSequence().getInternalSequenceLength()) {
            additionalLeadingTrim = document.getCharSequence().getInternalSequenceLength();
            tooShort = true;
        }
        // Positions are 1-based and begin after the leading gaps; with 5 leading gaps and a trim
        // of 20 the annotation spans 6 to 25.
        SequenceAnnotation trimAnnotation = SequenceAnnotation.createTrimAnnotation(document.getCharSequence().getLeadingGapsLength() + 1, document.getCharSequence().getLeadingGapsLength() + additionalLeadingTrim);
        List<SequenceAnnotation> newAnnos = annotationsWithoutTrims(document, true, tooShort);
        newAnnos.add(trimAnnotation);
        newDoc.setAnnotations(newAnnos);
        return newDoc;

    }

    /**
     * The trailing counterpart of trimLeading: extends the trailing trim to at least the request,
     * clamps a request that leaves no bases to the whole sequence, and replaces the old trailing
     * trim annotation.
     */
    static SequenceDocument trimTrailing(SequenceDocument document, int additionalTrailingTrim) {
        if (document instanceof ImmutableSequence) {
            ImmutableSequence sequence = (ImmutableSequence) document;
            if(additionalTrailingTrim + sequence.getLeadingTrimLength() >= ((ImmutableSequence) document).getInternalSequenceLength()) return ((ImmutableSequence) document).withTrimLengths(((ImmutableSequence) document).getInternalSequenceLength(), 0);
            return sequence.withTrimLengths(sequence.getLeadingTrimLength(), Math.max(sequence.getTrailingTrimLength(), additionalTrailingTrim));
        }
        
        // computeTrimLengths is called in the mode that returns the whole length when the existing
        // trims already cover everything, so such a sequence is never given another trim.
        if (computeTrimLengths(document, false, true) >= additionalTrailingTrim) return document;
        int currentLeadingTrim = getTrimLength(document, true);

        DefaultSequenceDocument newDoc = SequenceUtilities.createSequenceCopyEditable(document);
        boolean tooShort = false;
        if (currentLeadingTrim + additionalTrailingTrim >= document.getCharSequence().getInternalSequenceLength()) {
            additionalTrailingTrim = document.getCharSequence().getInternalSequenceLength();
            tooShort = true;
        }
        // With trailing gaps starting at 150 and a trim of 20 the annotation spans 131 to 150.
        SequenceAnnotation trimAnnotation = SequenceAnnotation.createTrimAnnotation(document.getCharSequence().getTrailingGapsStartIndex() - additionalTrailingTrim + 1, document.getCharSequence().getTrailingGapsStartIndex());
        List<SequenceAnnotation> newAnnos = annotationsWithoutTrims(document, tooShort, true);
        newAnnos.add(trimAnnotation);
        newDoc.setAnnotations(newAnnos);
        return newDoc;
    }

    /**
     * A unit of collation work; second is null for an unpaired read.
     */
    private static class MappedPair {
        MappedRead first;
        MappedRead second;

        private MappedPair(MappedRead first, MappedRead second) {
            this.second = second;
            this.first = first;
        }
    }

    /**
     * Builds the gapped document for one read in the streaming path. When trimmed ends are
     * reattached, the fragment is widened by the trims and given the full untrimmed bases, reverse
     * complemented for reversed reads, before the circular and contig-wide shifts are applied.
     */
    private SequenceDocument mapReadToContig(boolean saveToDisk, ReferenceContig contig, MappedRead seq,
                                             final boolean needToApplyTrims,
                                             final int leadingGapsToAddToEntireContig, final int trailingGapsToAddToEntireContig,SequenceCharSequence finalRef) throws DocumentOperationException {
        f fragment = computeMappingFragment(contig, seq);

        // Both the caller's flag and the read's own setting must allow reattachment; reads from
        // input contigs have it turned off.
        if (needToApplyTrims && seq.reattachTrimmedEndsIfNecessary()) {
            SequenceDocument document = seq.document;
            SequenceCharSequence charSequence = document.getCharSequence();
            final int leadingTrimLength = getTrimLength(document, true);
            final int trailingTrimLength = getTrimLength(document, false);
            if (leadingTrimLength > 0 || trailingTrimLength > 0) {
                // As in the pre-pass, a reversed read's trims swap sides; the same leading value
                // moves the fragment's gap data so it lines up with the longer bases.
                final int leading = seq.isReversed() ? trailingTrimLength : leadingTrimLength;
                final int trailing = seq.isReversed() ? leadingTrimLength : trailingTrimLength;
                fragment.a -= leading;
                fragment.b -= trailing;
                fragment.d = fragment.d.e(leading);
                fragment.c = charSequence;
                if (seq.isReversed()) {
                    fragment.c = reverseComplement2(charSequence);
                }
            }
        }
        // The order matters: the circular wrap is applied before the contig-wide gaps are added,
        // matching the pre-pass that computed those gaps.
        adjustForCircularOrigin(contig, fragment, finalRef.getTrailingGapsStartIndex());
        fragment.a += leadingGapsToAddToEntireContig;
        fragment.b += trailingGapsToAddToEntireContig;
        try {
            return buildSequenceDocument(seq, fragment, saveToDisk);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("In contig " + contig.referenceLength + "/" + contig.originalReferenceLength + " circular=" + contig.circular + " reattachTrimmedEnds=" + needToApplyTrims + " seq.reattachTrimmedEndsIfNecessary=" + seq.reattachTrimmedEndsIfNecessary() + " leadingGapsToAddToEntireContig=" + leadingGapsToAddToEntireContig + " trailingGapsToAddToEntireContig=" + trailingGapsToAddToEntireContig + " " + e.getMessage(), e);
        }
    }

    /**
     * Moves a fragment that starts before the origin of a circular contig to the far end. Example:
     * with 1000 as refTrailingGaps, a = -7 becomes 993 and b is reduced by 1000, so the row keeps
     * its length. Linear contigs and non-negative starts are left unchanged.
     */
    private static void adjustForCircularOrigin(ReferenceContig contig, f fragment, int refTrailingGaps) {
        if (contig.circular && fragment.a < 0) {
            fragment.a += refTrailingGaps; //move insertion to the right
            fragment.b -= refTrailingGaps;
        }
    }

    /**
     * Used as a memory check at fixed stages of the assembly. Each round clears the index cache,
     * collects garbage twice with half-second pauses and logs usage, breaking once usage is below
     * the limit.
     */
    private static void checkMemory(long expected, String message) {
        if (expected == 0) return;
        BlastIndexCache.clearCache();
        long start = System.currentTimeMillis();
        long ms = 500;
        // Retries until usage falls below the limit; after about 100 seconds it throws a
        // RuntimeException with the last reading.
        while (true) {
            System.gc();
            ThreadUtilities.sleep(ms);
            System.gc();
            ThreadUtilities.sleep(ms);
            long usedMemory = SystemUtilities.getUsedMemory();
            Logs.info(message + ": used memory = " + StringUtilities.commaFormat(usedMemory) + " and expected =" + StringUtilities.commaFormat(expected));
            if (usedMemory < expected) break;
            if (System.currentTimeMillis() > start + (1000 * 100)) {
                throw new RuntimeException(message + ": Used memory is " + StringUtilities.commaFormat(usedMemory) + " but expected less than " + StringUtilities.commaFormat(expected));
            }
        }
    }

    /**
     * Holds, for the in-memory path, each read's mate row and mate distance, indexed by the read's
     * position in contig.reads; -1 means no mate. The arrays stay null when no paired reads were
     * seen at all.
     */
    private static class PairedData {
        int[] mateIndices;
        int[] mateDistances;

        private PairedData(AssemblyState state, ReferenceContig contig) {
            // Mate lookups go through readIndexBySequentialId, which collateReads fills under the
            // same hasPairedReads condition, so the two always exist together.
            if (state.hasPairedReads.get()) {
                mateIndices = new int[contig.size];
                mateDistances = new int[contig.size];
                Arrays.fill(mateIndices, -1);
                for (int i = 0; i < contig.size; i++) {
                    MappedRead seq = contig.reads.get(i);
                    if (seq.mateSequentialId >= 0) {
                        int mateIndex = contig.readIndexBySequentialId[seq.mateSequentialId];
                        mateIndices[i] = mateIndex;
                        mateDistances[i] = seq.mateDistance;
                    }
                }
            }
        }

        /**
         * Rows are shifted by one because row 0 of the document is the reference.
         */
        private void applyMates(SequenceAlignmentDocument newDoc) {
            if (mateIndices != null) {
                for (int i = 0; i < mateIndices.length; i++) {
                    if (mateIndices[i] >= 0) {
                        newDoc.setMates(i + 1, mateIndices[i] + 1, mateDistances[i]);
                    }
                }
            }
        }
    }

    /**
     * Holds each read's original referenced document for the in-memory path, but only when
     * saveToDisk is set and at least one read has one; otherwise the array stays null and
     * applyReferences does nothing.
     */
    private static class ReferenceData {
        SequenceAlignmentDocument.ReferencedSequence[] references = null;

        private ReferenceData(boolean saveToDisk, ReferenceContig contig) {
            if (!saveToDisk) return;

            for (int i = 0; i < contig.size; i++) {
                MappedRead seq = contig.reads.get(i);
                // Once the array exists every later read writes its slot, including nulls; reads
                // before the first non-null one keep the default null.
                if (references != null || seq.referencedSequence != null) {
                    if (references == null) {
                        references = new SequenceAlignmentDocument.ReferencedSequence[contig.size];
                    }
                    references[i] = seq.referencedSequence;
                }
            }
        }

        /**
         * Only non-null entries are set, each on row i + 1 to skip the reference row.
         */
        private void applyReferences(SequenceAlignmentDocument newDoc) {
            if (references != null) {
                for (int i = 0; i < references.length; i++) {
                    if (references[i] != null) {
                        newDoc.setReferencedSequence(i + 1, references[i]);
                    }
                }
            }
        }
    }

    /**
     * Worker loop for one mapping thread. Each iteration takes the next read pair and its index
     * under the state.reads monitor, seeds randomness from that index, then routes the pair to
     * contig mapping, candidate collection, paired mapping or single mapping. It ends when reads
     * run out, the state is stopped or another part has thrown.
     */
    private void mapReadsWorker(AssemblyState state, GeneiousBlast.b blastBuilderParent, boolean canBeCanceled, by<List<Object>> task) throws DocumentOperationException {
        try {
            // Each thread works on its own copy of the shared builder, so per-read changes such as
            // the Random do not leak between threads.
            GeneiousBlast.b builder = new GeneiousBlast.b(blastBuilderParent);
            long lastProgressUpdate = System.currentTimeMillis();
            boolean isRnaSeq = state.isReferencingOriginalReads();
            GeneiousBlast.PairedReadHandling pairedReadHandling = state.options.getPairedReadHandling();
            int minimumMappingQuality = state.options.getMinimumMappingQuality();
            // The low-diversity penalty is at least 25; the option is used only when it is larger.
            // The five-prime filter window is 15 when enabled and -1 otherwise.
            int lowDiversityPenalty = 25;
            int fiveEndFilterWindowSize = state.options.isFivePrimeEndFilterEnabled() ? 15 : -1;
            if (lowDiversityPenalty < state.options.getLowDiversityPenalty()) {
                lowDiversityPenalty = state.options.getLowDiversityPenalty();
            }
            int requiredPairedOrientation = 1;
            int lowDiversityPenaltyWindow = 4;
            boolean useEntropicCriterion = state.options.isUseEntropicCriterion();
            while (true) {
                AssemblerInput.Read readPair;
                long sequenceIndex;
                // Taking the pair and its index under one lock gives every pair a unique, gap-free
                // index, which the result store and the seeding rely on.
                synchronized (state.reads) {
                    if (state.stopped || task.hasAnyPartThrownAnException()) {
                        break;
                    }
                    if (!state.reads.hasNext()) {
                        break;
                    }
                    readPair = state.reads.getNextReadPair();
                    sequenceIndex = state.readIndex++;
                }

                ReadWriter.IndexedReadPair sequence = new ReadWriter.IndexedReadPair(readPair, sequenceIndex);

                // Seeding from the read index, not the thread, makes random choices for a read the
                // same on every run with the same randomSeed.
                builder.a(new Random(FastReferenceSequenceAssembly.randomSeed + hashInt((int) sequenceIndex)));

                // Progress is handled at most every 100 ms per thread; only the thread allowed to
                // cancel updates it, the others only check for cancellation.
                if (System.currentTimeMillis() > lastProgressUpdate + 100) {
                    lastProgressUpdate = System.currentTimeMillis();
                    if (canBeCanceled) {
                        state.updateProgress();
                    } else {
                        if (state.progressListener.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                }

                // A pair carrying an undissolved contig is mapped as a whole by mapContigReads,
                // which discovery and intron mapping refuse.
                SequenceAlignmentDocument mappedProcessedDocument = readPair.getContig();
                if (mappedProcessedDocument != null) {
                    if (state.discoveringStructuralVariants || state.introns != null) {
                        throw new DocumentOperationException("Sorry, but mapping of undissolved contigs is not supported when discovering structural variants or large deletions");
                    }
                    mapContigReads(sequenceIndex, sequence, readPair, mappedProcessedDocument, readPair.getIndexOfAssemblyReferenceSequenceForContig(),
                            state, builder);
                    continue;
                }
                NucleotideSequenceDocument normalisedRead = readPair.getReadNormalized();
                SequenceAlignmentDocument.ReferencedSequence readOriginalReferenced = isRnaSeq ? readPair.getReadReferencedDocumentNormalized() : null;
                NucleotideSequenceDocument mate = readPair.getMateNormalized();
                SequenceCharSequence firstSequence = trimmedReadSequence(normalisedRead, state);
                SequenceCharSequence mateSequence = trimmedReadSequence(mate, state);

                builder.k(false);
                // The candidate pass feeds hits for each read and its mate into the state's
                // candidates and records nothing else, so mapped and unmapped counts stay
                // unchanged during that pass.
                if (state.candidatePass) {
                    state.addCandidates(state.blast.a(firstSequence, builder, -1, requiredPairedOrientation, state.maximumDeletionSize, true, lowDiversityPenalty, fiveEndFilterWindowSize, lowDiversityPenaltyWindow, useEntropicCriterion));
                    if (mateSequence != null) {
                        state.addCandidates(state.blast.a(mateSequence, builder, -1, requiredPairedOrientation, state.maximumDeletionSize, true, lowDiversityPenalty, fiveEndFilterWindowSize, lowDiversityPenaltyWindow, useEntropicCriterion));
                    }
                    continue;
                }
                // A new tracker per read records which references it has already been counted on,
                // so several placements on one reference count once in distinctReadCount.
                ReadTracker mappedToWhichContigs1 = new ReadTracker(state.contigs.length);
                if (mateSequence != null) {
                    ReadTracker mappedToWhichContigs2 = new ReadTracker(state.contigs.length);
                    SequenceAlignmentDocument.ReferencedSequence mateOriginalReferenced = isRnaSeq ? readPair.getMateReferencedDocumentNormalized() : null;
                    int expectedMateDistance = readPair.getExpectedMateDistanceNormalized();
                    int firstMapScore = 1;
                    int secondMapScore = 1;
                    boolean multipleMappingRequiredChecking = false;
                    int firstRepeatSuspicion = 254;
                    int secondRepeatSuspicion = 254;
                    List<GeneiousBlast.l> mappings = state.blast.a(firstSequence, mateSequence, expectedMateDistance, builder, pairedReadHandling, state.mapAllBestMatches || state.skipMultipleBestMatches);
                    // The first comparing round stores results; later rounds keep the previous
                    // best when its c value beats the new best by more than 10%, marking the read
                    // for checking, and otherwise cap the new quality at the previous one.
                    if (state.isStoringResults()) {
                        state.resultStore.putPairedResults(sequenceIndex, mappings);
                    } else if (state.comparingWithPreviousResults) {
                        List<GeneiousBlast.l> previousResults = state.getPreviousPairedResults(sequenceIndex);
                        if (isGreaterThanWithTolerance(previousResults.get(0).c, mappings.get(0).c)) {
                            mappings = previousResults;
                            multipleMappingRequiredChecking = true;
                        }
                        else {
                            if (previousResults.get(0).a != null) firstRepeatSuspicion = previousResults.get(0).a.a();
                            if (previousResults.get(0).b != null) secondRepeatSuspicion = previousResults.get(0).b.a();
                            // Example: previous quality 20 and new quality 40 make every new
                            // mapping 20, so a read's quality never rises between rounds.
                            if(previousResults.get(0).d < mappings.get(0).d) {
                                for (GeneiousBlast.l mapping : mappings) {
                                    mapping.d = previousResults.get(0).d;
                                }
                            }
                        }
                    }
                    // A read pair with several equal best placements becomes a single empty
                    // mapping when such reads are skipped, and so does a pair whose best quality
                    // is below the minimum; both then fall into the unmapped branch below.
                    if(state.skipMultipleBestMatches && mappings.size() > 1) {
                        mappings = Collections.singletonList(new GeneiousBlast.l(null,null, 0, 0));
                    }
                    if (mappings.get(0).d < minimumMappingQuality) {
                        mappings = Collections.singletonList(new GeneiousBlast.l(null,null, 0, 0));
                    }

                    // When the state consumes the mappings itself, this pair is finished and
                    // nothing is recorded here.
                    if(state.consumePairedMappings(mappings, firstSequence.length(), mateSequence.length())) {
                        continue;
                    }
                    GeneiousBlast.l best = mappings.get(0);
                    GeneiousBlast.c forwardResult = best.a;
                    GeneiousBlast.c reverseResult = best.b;
                    int gotMatch = best.d;
                    int firstAlternates = 0;
                    int secondAlternates = 0;
                    // Counts how many mappings place each end, stored later as the read's number
                    // of mapped locations.
                    for (GeneiousBlast.l mapping : mappings) {
                        if (mapping.a != null) firstAlternates++;
                        if (mapping.b != null) secondAlternates++;
                    }
                    // Mappings after the best are recorded with acceptance false, so they add rows
                    // and distinct counts but never add to mappedReadCount. Ends on the same
                    // reference, by the a field used to index state.contigs, are recorded as a
                    // pair.
                    if (mappings.size() > 1) {
                        synchronized (state.lock) {
                            for (int p = 1; p < mappings.size(); p++) {
                                GeneiousBlast.l mapping = mappings.get(p);
                                if (mapping.a != null && mapping.b != null && mapping.a.a == mapping.b.a) {
                                    recordPairedMappings(mappedToWhichContigs1, mappedToWhichContigs2, multipleMappingRequiredChecking,
                                            mapping.a, normalisedRead, firstSequence, readOriginalReferenced,
                                            mapping.b, mate, mateSequence, mateOriginalReferenced, expectedMateDistance, state, false, readPair,
                                            false, firstAlternates, secondAlternates, mapping.d, firstRepeatSuspicion, secondRepeatSuspicion, sequence, false);
                                } else {
                                    if (mapping.a != null)
                                        recordSingleMapping(mappedToWhichContigs1, multipleMappingRequiredChecking, mapping.a, sequence.firstOnly(), normalisedRead, firstSequence, readOriginalReferenced, state, false, firstAlternates, false, firstRepeatSuspicion);
                                    if (mapping.b != null)
                                        recordSingleMapping(mappedToWhichContigs2, multipleMappingRequiredChecking, mapping.b, sequence.mateOnly(), mate, mateSequence, mateOriginalReferenced, state, false, secondAlternates, false, secondRepeatSuspicion);
                                }

                            }
                        }
                    }
                    // Saving as used happens before recording, using whether each end of the best
                    // mapping was found.
                    saveUnusedRead(state, sequence, forwardResult != null, reverseResult != null, (forwardResult != null && reverseResult != null) ? Math.max(forwardResult.g, reverseResult.g) : Integer.MAX_VALUE);
                    // Both ends are recorded as a pair only when they hit the same reference;
                    // under state.lock the pair's mates get adjacent row ids.
                    final boolean pairedMappings = forwardResult != null && reverseResult != null && (forwardResult.a == reverseResult.a);
                    if (pairedMappings) {
                        synchronized (state.lock) {
                            state.hasPairedReads.set(true);
                            recordPairedMappings(mappedToWhichContigs1, mappedToWhichContigs2, multipleMappingRequiredChecking, forwardResult, normalisedRead, firstSequence, readOriginalReferenced, reverseResult,
                                    mate, mateSequence, mateOriginalReferenced, expectedMateDistance, state, false, readPair, true, firstAlternates, secondAlternates, gotMatch, firstRepeatSuspicion, secondRepeatSuspicion, sequence, false);
                        }
                    } else if (forwardResult != null || reverseResult != null) {
                        // Only one end mapped, which the engine allows only when all reads are
                        // mapped; the missing end is passed as null, so recordSingleMapping counts
                        // it unmapped and saves it as unused.
                        assert pairedReadHandling == GeneiousBlast.PairedReadHandling.MapAll;
                        recordSingleMapping(mappedToWhichContigs1, multipleMappingRequiredChecking, forwardResult, sequence.firstOnly(), normalisedRead, firstSequence, readOriginalReferenced, state, false, firstAlternates, true, firstRepeatSuspicion);
                        recordSingleMapping(mappedToWhichContigs2, multipleMappingRequiredChecking, reverseResult, sequence.mateOnly(), mate, mateSequence, mateOriginalReferenced, state, false, secondAlternates, true, secondRepeatSuspicion);

                    } else {
                        // Neither end mapped: both reads count as unmapped and the pair is saved
                        // once as unused.
                        synchronized (state.lock) {
                            state.unmappedReadCount += 2;
                            state.readCountChanged();
                        }
                        synchronized (state.readWriterLock) {
                            state.readWriter.addUnusedRead(sequence);
                        }
                    }
                } else {
                    boolean multipleMappingRequiredChecking = false;
                    int repeatSuspicion = 254;
                    // Without multiple-best-match handling each read gets one best mapping,
                    // dropped to null when its quality is below the minimum.
                    if(!state.mapAllBestMatches && !state.skipMultipleBestMatches) {
                        GeneiousBlast.c mapping = state.blast.a(firstSequence, builder);
                        if (mapping != null && mapping.a() < minimumMappingQuality) {
                            mapping = null;
                        }
                        if (state.consumeMapping(mapping, firstSequence.length())) {
                            continue;
                        }
                        // Same store-or-compare rule as for pairs; a previous mapping replaces a
                        // missing or clearly weaker new one, and its quality becomes the
                        // repeat-suspicion cap.
                        if (state.isStoringResults()) {
                            state.resultStore.putResults(sequenceIndex, Collections.singletonList(mapping));
                        } else    if (state.comparingWithPreviousResults) {
                            GeneiousBlast.c previousMapping = (GeneiousBlast.c) state.getPreviousResults(sequenceIndex).get(0);
                            if (previousMapping != null) {
                                if (mapping == null || isGreaterThanWithTolerance(previousMapping.c, mapping.c)) {
                                    mapping = previousMapping;
                                    multipleMappingRequiredChecking = true;
                                }
                                repeatSuspicion = previousMapping.a();
                            }
                        }
                        saveUnusedRead(state, sequence, mapping != null, false, Integer.MAX_VALUE);

                        recordSingleMapping(mappedToWhichContigs1, multipleMappingRequiredChecking, mapping, sequence, normalisedRead, firstSequence, readOriginalReferenced, state, false, 1, true, repeatSuspicion);
                    }
                    else {
                        // With multiple-best-match handling all best placements come back; only
                        // the first is checked against the minimum quality, and failing it drops
                        // the whole list.
                        List<GeneiousBlast.c> mapping = state.blast.c(firstSequence, builder);

                        if (mapping.size() > 0 && mapping.get(0).a() < minimumMappingQuality) {
                            mapping = Collections.emptyList();
                        }
                        if (state.consumeMappings(mapping, firstSequence.length())) {
                            continue;
                        }
                        if (state.isStoringResults()) {
                            state.resultStore.putResults(sequenceIndex, mapping);
                        } else    if (state.comparingWithPreviousResults) {
                            List<GeneiousBlast.c> previousMapping = state.getPreviousResults(sequenceIndex);
                            if(!previousMapping.isEmpty()) {
                                if(mapping.isEmpty() || isGreaterThanWithTolerance(previousMapping.get(0).c, mapping.get(0).c)) {
                                    mapping = previousMapping;
                                    multipleMappingRequiredChecking = true;
                                }
                                repeatSuspicion = previousMapping.get(0).a();
                            }
                        }

                        // An empty list, or several placements when multiples are skipped, is
                        // recorded as unmapped through a null result.
                        if (mapping.isEmpty() || (state.skipMultipleBestMatches && mapping.size() > 1)) {
                            recordSingleMapping(mappedToWhichContigs1, multipleMappingRequiredChecking, null, sequence, normalisedRead, firstSequence, readOriginalReferenced, state, false, 1, true, repeatSuspicion);
                        }
                        else {
                            // Every placement is recorded, each carrying the total placement
                            // count, but only the first is accepted, so the read adds one to
                            // mappedReadCount.
                            saveUnusedRead(state, sequence, true, false, Integer.MAX_VALUE);
                            for(int i = 0; i < mapping.size();i++) {
                                recordSingleMapping(mappedToWhichContigs1, multipleMappingRequiredChecking, mapping.get(i), sequence, normalisedRead, firstSequence, readOriginalReferenced, state, false, mapping.size(), i == 0, repeatSuspicion);
                            }
                        }
                    }
                }
            }
            // Under the parent builder's monitor, this thread's builder.b() is passed to the
            // parent's b().a(...), so threads finishing together do not interleave.
            synchronized (blastBuilderParent) {
                blastBuilderParent.b().a(builder.b());
            }
        } catch (DocumentOperationException e) {
            // Setting stopped under the same monitor the other workers check makes them leave
            // their loops at their next read.
            synchronized (state.reads) {
                state.stopped = true;
            }
            throw e;
        } catch (RuntimeDocumentOperationException e) {
            // The wrapped DocumentOperationException is rethrown unwrapped, after stopping the
            // other workers the same way.
            synchronized (state.reads) {
                state.stopped = true;
            }
            throw e.getCause();
        }
    }

    /**
     * Example: 12 beats a best of 10 because 12 > 11, while 11 does not; the 10% margin keeps
     * small score changes from switching placements.
     */
    private static boolean isGreaterThanWithTolerance(float candidate, float best) {
        return candidate > 1.1*best;
    }

    /**
     * Records reads as used, despite the method name; it does nothing unless used reads are being
     * saved and at least one end mapped.
     */
    private void saveUnusedRead(AssemblyState state, ReadWriter.IndexedReadPair sequence, final boolean anyForwardMapping,
                                final boolean anyReverseMapping, int largestContigSequenceIndex) throws DocumentOperationException {
        if (!state.saveUsedReads || !(anyForwardMapping || anyReverseMapping)) return;

        // When mates of used reads are excluded and only one end mapped, only that end is saved;
        // otherwise the whole pair is saved, including for unpaired reads.
        synchronized (state.lock) {
            // Only one of the mates mapped -> save just the mapped read
            if (sequence.getReadPair().getMate() != null && !state.includeMatesOfUsedReads && (!anyForwardMapping || !anyReverseMapping)) {
                if (anyForwardMapping) {
                    state.readWriter.addUsedRead(sequence.firstOnly());
                }
                if (anyReverseMapping) {
                    state.readWriter.addUsedRead(sequence.mateOnly());
                }
            }
            // Save the whole pair
            else {
                state.readWriter.addUsedRead(sequence);
            }
        }
    }


    /**
     * Pairs a contig row's number of leading gaps with its row index, so rows can be sorted by
     * start while keeping the link to the document.
     */
    private static class GapOffset {
        int leadingGaps;
        int index;

        private GapOffset(int leadingGaps, int index) {
            this.leadingGaps = leadingGaps;
            this.index = index;
        }
    }

    /**
     * Maps an undissolved input contig. When the contig is already on an assembly reference, its
     * rows are turned into MappedReads against the ungapped reference by walking its gapped
     * reference. Otherwise its consensus is mapped and every row is placed with that result.
     * Either way the reads are added under state.lock with new sequential ids and adjacent mates.
     */
    private void mapContigReads(long sequenceIndex, ReadWriter.IndexedReadPair seqAndPosition, AssemblerInput.Read read, SequenceAlignmentDocument mappedProcessedDocument,
                                int referenceSequenceIndex, AssemblyState state, GeneiousBlast.b blastBuilder) throws DocumentOperationException {

        List<MappedRead> sequences = new ArrayList<MappedRead>();
        boolean needMapOffsetsToOriginal = false;
        ReferenceContig contig;
        GapOffset[] gapOffsets;
        // A non-negative index means the contig already carries the assembly reference, so no
        // search is needed.
        if (referenceSequenceIndex >= 0) {

            contig = state.contigs[referenceSequenceIndex];

            int referenceIndex = mappedProcessedDocument.getContigReferenceSequenceIndex();
            int sequenceCount = mappedProcessedDocument.getNumberOfSequences();
            // One entry per row except the contig's own reference row.
            gapOffsets = new GapOffset[sequenceCount - 1];
            int off = 0;
            for (int i = 0; i < sequenceCount; i++) {
                if (i == referenceIndex) continue;
                SequenceCharSequence noGaps = ((NucleotideSequenceDocument) mappedProcessedDocument.getSequence(i)).getCharSequence();
                gapOffsets[off++] = new GapOffset(noGaps.getLeadingGapsLength(), i);
            }
            // Sorting by start lets one pointer walk the gapped reference forward only, once over
            // all rows.
            GeneralUtilities.sort(gapOffsets, new Comparator<GapOffset>() {
                public int compare(GapOffset sequenceWithInsertedGaps, GapOffset sequenceWithInsertedGaps1) {
                    return sequenceWithInsertedGaps.leadingGaps - sequenceWithInsertedGaps1.leadingGaps;
                }
            });

            SequenceCharSequence referenceSequenceWithGaps = mappedProcessedDocument.getSequence(mappedProcessedDocument.getContigReferenceSequenceIndex()).getCharSequence();
            int alignmentPosition = 0;
            int referencePosition = 0;
            // needMapOffsetsToOriginal is still false at this point, so this branch always uses
            // consensusGaps.
            com.nordedex.geneious.common.a.e fragment = !needMapOffsetsToOriginal ? contig.consensusGaps : contig.originalGaps;
            fragment.a(referenceSequenceWithGaps.getLeadingGapsLength(), referenceSequenceWithGaps.getTrailingGapsLength());

            // Cancellation is checked every 100 rows.
            for (int i = 0; i < sequenceCount - 1; i++) {
                if (i > 0 && i % 100 == 0) {
                    if (state.progressListener.isCanceled()) throw new DocumentOperationException.Canceled();
                }
                int documentIndex = gapOffsets[i].index;
                NucleotideSequenceDocument sequenceWithInsertedGaps = (NucleotideSequenceDocument) mappedProcessedDocument.getSequence(documentIndex);
                int alignmentStart = sequenceWithInsertedGaps.getCharSequence().getLeadingGapsLength();
                NucleotideSequenceDocument withoutInsertedGaps = (NucleotideSequenceDocument) SequenceExtractionUtilities.removeGaps(sequenceWithInsertedGaps, false);
                SequenceCharSequence withoutInsertedGapsCharSequence = SequenceCharSequence.valueOf(sequenceWithInsertedGaps.getCharSequence().getInternalCharSequence());

                MappedRead mappedRead = new MappedRead();
                mappedRead.setMappedToOriginal(needMapOffsetsToOriginal);
                mappedRead.setReattachTrimmedEnds(false);

                mappedRead.position = alignmentStart;

                Object assemblerMappingQuality = sequenceWithInsertedGaps.getFieldValue(DocumentField.MAPPING_QUALITY.getCode());
                if(assemblerMappingQuality instanceof Integer) {
                    mappedRead.mappingQuality = (Integer)assemblerMappingQuality;
                }

                // walk along the gapped reference up to the start of this read, counting reference positions
                for (; alignmentStart > alignmentPosition; alignmentPosition++) {
                    if (alignmentPosition >= referenceSequenceWithGaps.getTrailingGapsStartIndex() || !referenceSequenceWithGaps.isGap(alignmentPosition)) {
                        referencePosition++;
                    }
                }

                // Example for the walk above: gapped reference columns A, C, gap, G and a row
                // starting at column 3 give reference position 2, since only the non-gap columns 0
                // and 1 are counted.
                int startTrailingGaps = alignmentPosition;
                while (startTrailingGaps < referenceSequenceWithGaps.getTrailingGapsStartIndex() && referenceSequenceWithGaps.isGap(startTrailingGaps)) {
                    startTrailingGaps++;
                }
                // Counts reference gap columns right at the row's start. A row starting inside the
                // reference's leading gaps is moved left by that count; any other row keeps it as
                // positionOffsetBackwards.
                int trailingGapsOnPairWithoutTrailingGapsOnReference = startTrailingGaps - alignmentPosition;
                mappedRead.position = referencePosition;
                mappedRead.sequentialId = i;

                // Walks the row's columns to find runs of gaps inserted into the reference,
                // excluding end gaps. Example: columns A, gap, gap, C pass (1, 2) to gapsRun.a
                // when the C ends the run, one base after the start.
                int insertedGapCount = 0;
                int gappedIndex = alignmentPosition;
                int ungappedIndex = referencePosition;

                com.nordedex.geneious.common.a.a.a_2 gapsRun = new com.nordedex.geneious.common.a.a.a_2();
                // The loop covers the row's internal characters, including its own gaps, so
                // gappedIndex and the reference stay column-aligned.
                for (int y = 0; y < withoutInsertedGapsCharSequence.length(); y++) {
                    boolean currentPositionOnReferenceIsAnInsertedGap = referenceSequenceWithGaps.isGap(gappedIndex) && !referenceSequenceWithGaps.isEndGap(gappedIndex);
                    if (currentPositionOnReferenceIsAnInsertedGap) {
                        insertedGapCount++;
                    }

                    if (!currentPositionOnReferenceIsAnInsertedGap) {
                        if (insertedGapCount > 0) {
                            gapsRun.a(ungappedIndex, insertedGapCount);
                        }
                        insertedGapCount = 0;
                    }
                    if (!referenceSequenceWithGaps.isGap(gappedIndex)) {
                        ungappedIndex++;
                    }
                    gappedIndex++;
                }
                if (insertedGapCount > 0) {
                    gapsRun.a(ungappedIndex, insertedGapCount);
                }

                mappedRead.referenceGaps = gapsRun.a();

                if (trailingGapsOnPairWithoutTrailingGapsOnReference > 0) {
                    if (alignmentPosition < referenceSequenceWithGaps.getLeadingGapsLength()) {
                        mappedRead.position -= trailingGapsOnPairWithoutTrailingGapsOnReference;
                    } else {
                        mappedRead.positionOffsetBackwards = trailingGapsOnPairWithoutTrailingGapsOnReference;
                    }
                }

                mappedRead.document = withoutInsertedGaps;
                mappedRead.internalGaps = com.nordedex.geneious.common.a.a.b(withoutInsertedGapsCharSequence);
                mappedRead.charSequence = withoutInsertedGaps.getCharSequence();

                mappedRead.referencedSequence = mappedProcessedDocument.getReferencedSequence(documentIndex);
                mappedRead.setFromContig(true);
                // A zero distance with no mate index marks an unpaired row with -1.
                int mateDistanceWithCorrectSigns = mappedProcessedDocument.getMateExpectedDistance(documentIndex);
                int matedIndex = mappedProcessedDocument.getMateIndex(documentIndex);
                if (mateDistanceWithCorrectSigns == 0 && matedIndex < 0) {
                    mappedRead.mateSequentialId = -1;
                } else {
                    mappedRead.mateDistance = mateDistanceWithCorrectSigns;
                    // Gives both mates neighbouring keys so sorting places them together. Example:
                    // row 3 paired with row 5 gets 6 and row 5 gets 3 * 2 + 1 = 7.
                    mappedRead.mateSequentialId = matedIndex > documentIndex ? documentIndex * 2 : (matedIndex * 2 + 1); //assume index of seqAndPosition is 2*i+1 or 2*i, and just swap them
                }
                sequences.add(mappedRead);
            }
        } else {
            //the contig isn't on a reference sequence yet, so map its consensus
            gapOffsets = null;
            // Row qualities are used only when every row has them; without them 75 is passed to
            // options.c.
            boolean foundQualities = allSequencesHaveQualities(mappedProcessedDocument);
            boolean containsRefSeq = mappedProcessedDocument.getContigReferenceSequenceIndex() >= 0;
            ConsensusOptions options = new ConsensusOptions(foundQualities, true, containsRefSeq);
            if (!foundQualities) {
                options.c(75);
            }
            options.i(true);
            SequenceDocument consensus = (SequenceDocument) com.nordedex.geneious.common.consensusSequence.f.a(mappedProcessedDocument, options, ProgressListener.EMPTY);
            // Gaps in the consensus become N so the engine sees a plain base string of the same
            // length.
            String bases = consensus.getCharSequence().toString().replace('-', 'N');
            GeneiousBlast.c mapResult = state.blast.a(bases, blastBuilder);
            if (state.isStoringResults()) {
                state.resultStore.putResults(sequenceIndex, Collections.singletonList(mapResult));
            } else    if (state.comparingWithPreviousResults) {
                // A previous mapping that beats a missing or clearly weaker new one is kept, and
                // rows are then placed with offsets against the original reference.
                GeneiousBlast.c previousMapping = (GeneiousBlast.c) state.getPreviousResults(sequenceIndex).get(0);
                if (previousMapping != null && (mapResult == null || isGreaterThanWithTolerance(previousMapping.c, mapResult.c))) {
                    mapResult = previousMapping;
                    needMapOffsetsToOriginal = true;
                }
            }
            // An unmappable contig counts every sequence in it as unmapped and is saved whole as
            // one unused read.
            if (mapResult == null) {
                synchronized (state.lock) {
                    state.unmappedReadCount += mappedProcessedDocument.getNumberOfSequences();
                    state.readCountChanged();
                }
                synchronized (state.readWriterLock) {
                    state.readWriter.addUnusedRead(seqAndPosition);
                }
                return;
            }
            // The reference index comes from the consensus mapping's a field, and every row of the
            // contig goes onto that reference.
            referenceSequenceIndex = mapResult.a;
            contig = state.contigs[referenceSequenceIndex];
            synchronized (state.lock) {
                for(int s = 0; s < mappedProcessedDocument.getNumberOfSequences(); s++) {
                    //Clone the sequence and its parts - so that any changes to the sequence data do not affect the original
                    NucleotideSequenceDocument clonedSeq = (NucleotideSequenceDocument) SequenceUtilities.createSequenceCopy((NucleotideSequenceDocument) mappedProcessedDocument.getSequence(s));
                    SequenceCharSequence clonedSeqChars = clonedSeq.getCharSequence();
                    final GeneiousBlast.c secondaryMapResult = new GeneiousBlast.c(mapResult);
                    // Each row gets its own copy of the result, adjusted for the row's leading and
                    // trailing gaps; a positive returned value widens the extracted span at the
                    // end for results with j set, or at the start otherwise.
                    int trimAdjustmentReverse = secondaryMapResult.a(clonedSeqChars.getLeadingGapsLength(), clonedSeqChars.getTrailingGapsLength(), clonedSeqChars.length());
                    int gapsBefore = clonedSeqChars.getLeadingGapsLength();
                    int gapsAfter = clonedSeqChars.getTrailingGapsStartIndex();
                    if (trimAdjustmentReverse > 0) {
                        if (secondaryMapResult.j) {
                            gapsAfter += trimAdjustmentReverse;
                        } else {
                            gapsBefore -= trimAdjustmentReverse;
                        }
                    }
                    SequenceCharSequence initialCharSequence = clonedSeqChars.subSequence(gapsBefore, gapsAfter);
                    // The 1-based inclusive range from gapsBefore + 1 to gapsAfter matches
                    // subSequence(gapsBefore, gapsAfter); example: 5 and 55 give 6 to 55.
                    final SequenceExtractionUtilities.ExtractionOptions clonedDocumentExtractionUsageOptions = new SequenceExtractionUtilities.ExtractionOptions(gapsBefore + 1, gapsAfter + 1 - 1);
                    clonedSeq = (NucleotideSequenceDocument) SequenceExtractionUtilities.extract(clonedSeq, clonedDocumentExtractionUsageOptions);
                    // On a circular reference a start past the end wraps around; with length 1000,
                    // 1250 becomes 250.
                    if (contig.circular && secondaryMapResult.g >= contig.referenceLength) {
                        secondaryMapResult.g = secondaryMapResult.g % contig.referenceLength;
                    }

                    final MappedRead mappedRead = buildMappedRead(needMapOffsetsToOriginal, secondaryMapResult, clonedSeq, initialCharSequence,
                            mappedProcessedDocument.getReferencedSequence(s), contig,
                            false, s, false, 254);
                    mappedRead.setReattachTrimmedEnds(false);
                    mappedRead.setFromContig(true);

                    if(mappedRead.internalGaps.d() > 0) {
                        if(mappedRead.internalGaps.b() >= mappedRead.getLength()) {
                            mappedRead.internalGaps = mappedRead.internalGaps.c(Integer.MIN_VALUE, mappedRead.getLength() - 1);
                        }
                    }
                    // Mates inside the contig get the same neighbouring keys as in the other
                    // branch, and the mate distance's sign flips for results with j set.
                    int mateIndex = mappedProcessedDocument.getMateIndex(s);
                    int distance = mappedProcessedDocument.getMateExpectedDistance(s);
                    if(distance == 0 && mateIndex < 0) mappedRead.mateSequentialId = -1;
                    else {

                        if (mateIndex >= 0) {
                            mappedRead.mateSequentialId = mateIndex > s ? s * 2 : (mateIndex * 2 + 1);
                        }
                        if (secondaryMapResult.j) {
                            distance = -distance;
                        }
                        mappedRead.mateDistance = distance;
                    }
                    sequences.add(mappedRead);
                }
            }
        }
        // Sorting by mate key puts unpaired rows (-1) first and leaves each pair next to each
        // other.
        Collections.sort(sequences, new Comparator<MappedRead>() {
            public int compare(MappedRead seqAndPosition, MappedRead seqAndPosition1) {
                return seqAndPosition.mateSequentialId - seqAndPosition1.mateSequentialId;
            }
        });
        // Under the lock, each read's sequential id becomes its row in the contig, and a mate is
        // linked to the next or previous row depending on which came first in the input, matching
        // the adjacency the sort produced.
        synchronized (state.lock) {
            com.nordedex.geneious.common.a.e mappedReads = !needMapOffsetsToOriginal ? contig.consensusGaps : contig.originalGaps;
            for (MappedRead read1 : sequences) {
                int documentIndex = read1.sequentialId;
                if (gapOffsets != null) {
                    documentIndex = gapOffsets[documentIndex].index;
                }
                read1.sequentialId = contig.size;
                for (int run = 0; run < read1.referenceGaps.d(); run++) {
                    mappedReads.a(read1.referenceGaps.j(run), read1.referenceGaps.k(run), read1.sequentialId);
                }
                // The mate is looked up in the input contig by document index, since sequential
                // ids were just renumbered.
                int matedIndex = mappedProcessedDocument.getMateIndex(documentIndex);
                if (matedIndex >= 0) {
                    boolean matedGreater = matedIndex > documentIndex;
                    if (matedGreater) {
                        read1.mateSequentialId = read1.sequentialId + 1;
                    } else {
                        read1.mateSequentialId = read1.sequentialId - 1;
                    }
                    state.hasPairedReads.set(true);
                }
                state.mappedReadCount++;
                state.readCountChanged();
                contig.distinctReadCount++;
                contig.add(read1);
            }
        }
    }

    /**
     * True only when every row other than the reference row has quality values; a contig with no
     * such rows counts as true.
     */
    private static boolean allSequencesHaveQualities(SequenceAlignmentDocument mappedProcessedDocument) {
        for (int i = 0; i < mappedProcessedDocument.getNumberOfSequences(); i++) {
            if (i == mappedProcessedDocument.getContigReferenceSequenceIndex()) continue;
            SequenceDocument sequence = mappedProcessedDocument.getSequence(i);
            if (!(sequence instanceof NucleotideGraphSequenceDocument)) {
                return false;
            }
            if (!((NucleotideGraphSequenceDocument) sequence).hasSequenceQualities()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mixes the read index by shifts, additions and exclusive-ors so that neighbouring indices
     * give well spread seeds; the same input always gives the same output.
     */
    private static int hashInt(int a) {
        a = (a + 0x7ed55d16) + (a << 12);
        a = (a ^ 0xc761c23c) ^ (a >> 19);
        a = (a + 0x165667b1) + (a << 5);
        a = (a + 0xd3a2646c) ^ (a << 9);
        a = (a + 0xfd7046c5) + (a << 3);
        a = (a ^ 0xb55a4f09) ^ (a >> 16);
        return a;
    }

    /**
     * Records both ends of a pair on one reference as two adjacent MappedReads that point at each
     * other. Results split over introns are broken into pieces first; identical splits on both
     * ends are recorded piece by piece, otherwise one piece per end is kept for the pair and the
     * rest recorded as single reads. Callers hold state.lock.
     */
    private void recordPairedMappings(ReadTracker mappedToWhichContigs1, ReadTracker mappedToWhichContigs2, boolean shouldVerifyResults, GeneiousBlast.c forwardResult, NucleotideSequenceDocument document, SequenceCharSequence sequence, SequenceAlignmentDocument.ReferencedSequence readOriginalReferenced,
                                      GeneiousBlast.c reverseResult, NucleotideSequenceDocument mate, SequenceCharSequence rc, SequenceAlignmentDocument.ReferencedSequence mateOriginalReferenced,
                                      int expectedDistance, AssemblyState state, boolean isGeneiousContigBeingTreatedAsRead, AssemblerInput.Read read,
                                      final boolean wouldBothBeAccepted, int firstAlternates, int secondAlternates, int gotMatch, final int reversedRepeatSuspicion, final int myRepeatSuspicion, 
                                      ReadWriter.IndexedReadPair readPair, boolean shouldMapWithIntrons) throws DocumentOperationException {

        // Any split on either end allows the two ends to land on different references below.
        if ((forwardResult.r.length > 0 || reverseResult.r.length > 0)) {
            shouldMapWithIntrons = true;
        }
        boolean wasSplit = false;
        if (forwardResult.r.length > 0) {

            //we know it hits an intron!!
            wasSplit = true;
            final List<GeneiousBlast.c> splitForwardResult = forwardResult.a(sequence.getUngappedLength(), state.blast, true);
            // When both ends split at the same introns, each pair of pieces is recorded as a pair,
            // and only the first is counted as accepted.
            if(Arrays.equals(forwardResult.r, reverseResult.r)) {
                final List<GeneiousBlast.c> splitReverseResult = reverseResult.a(rc.getUngappedLength(), state.blast, true);
                if(splitForwardResult.size() != splitReverseResult.size()) throw new IllegalStateException();
                for(int i = 0; i < splitForwardResult.size(); i++) {
                    recordPairedMappings(mappedToWhichContigs1, mappedToWhichContigs2, shouldVerifyResults, splitForwardResult.get(i), document, sequence, readOriginalReferenced, splitReverseResult.get(i), mate, rc, mateOriginalReferenced, expectedDistance, state, isGeneiousContigBeingTreatedAsRead, read, wouldBothBeAccepted && i == 0, firstAlternates, secondAlternates, gotMatch, reversedRepeatSuspicion, myRepeatSuspicion, readPair, true);
                }
                return;
            }

            // Keeps the piece at the pair-facing end. Example: with a positive expected distance,
            // if the first piece's j flag (treated as reversed by buildMappedRead) is set, piece 0
            // is kept, otherwise the last piece.
            int lastIndex = splitForwardResult.size() - 1;
            int bestIndex;
            if(expectedDistance > 0) {
                bestIndex = splitForwardResult.get(0).j ? 0 : lastIndex;
            }
            else {
                bestIndex = splitForwardResult.get(0).j ? lastIndex : 0;
            }
            for(int i = 0; i < splitForwardResult.size(); i++) {
                if(i != bestIndex) recordSingleMapping(mappedToWhichContigs1, shouldVerifyResults, splitForwardResult.get(i), readPair.firstOnly(), document, sequence, readOriginalReferenced, state, isGeneiousContigBeingTreatedAsRead, firstAlternates, false, gotMatch);

            }
            forwardResult = splitForwardResult.get(bestIndex);
        }
        // The mate uses the opposite sign test, since its expected distance points the other way.
        if(reverseResult.r.length > 0) {
            //we know it hits an intron!!
            wasSplit = true;
            final List<GeneiousBlast.c> splitForwardResult = reverseResult.a(rc.getUngappedLength(), state.blast, true);
            int lastIndex = splitForwardResult.size() - 1;
            int bestIndex;
            if(expectedDistance < 0) {
                bestIndex = splitForwardResult.get(0).j ? 0 : lastIndex;
            }
            else {
                bestIndex = splitForwardResult.get(0).j ? lastIndex : 0;
            }
            for(int i = 0; i < splitForwardResult.size(); i++) {
                if(i != bestIndex) recordSingleMapping(mappedToWhichContigs2, shouldVerifyResults, splitForwardResult.get(i), readPair.mateOnly(), mate, rc, mateOriginalReferenced, state, isGeneiousContigBeingTreatedAsRead, secondAlternates, false, gotMatch);
            }
            reverseResult = splitForwardResult.get(bestIndex);
        }

        // When placements are only counted, nothing is built and only the counters below change.
        if (state.isRecordingMappedReads()) {
            int forwardResultSequenceIndex = forwardResult.a;
            // Ends on different references are recorded as two single reads; this is allowed only
            // after an intron split, any other mismatch throws.
            if (forwardResultSequenceIndex != reverseResult.a) {
                if (!shouldMapWithIntrons) {
                    throw new IllegalStateException("blastResult2.sequenceID=" + reverseResult.a + " but blastResult1.sequenceID= " + forwardResult.a);
                }
                recordSingleMapping(mappedToWhichContigs1, shouldVerifyResults, forwardResult, readPair.firstOnly(), document, sequence, readOriginalReferenced, state, isGeneiousContigBeingTreatedAsRead, firstAlternates, false, gotMatch);
                recordSingleMapping(mappedToWhichContigs2, shouldVerifyResults, reverseResult, readPair.mateOnly(), mate, rc, mateOriginalReferenced, state, isGeneiousContigBeingTreatedAsRead, secondAlternates, false, gotMatch);
                return;
            }
            // The ids are taken from the contig size before either read is added, so the read gets
            // size and its mate size + 1.
            final ReferenceContig contig = state.contigs[forwardResultSequenceIndex];
            int sequenceIndex = contig.size;
            int mateSequenceIndex = sequenceIndex + 1;
            final MappedRead seq = buildMappedRead(shouldVerifyResults, forwardResult, document, sequence, readOriginalReferenced, contig, true, sequenceIndex, isGeneiousContigBeingTreatedAsRead, reversedRepeatSuspicion);
            final MappedRead mateSeq = buildMappedRead(shouldVerifyResults, reverseResult, mate, rc, mateOriginalReferenced, contig, true, mateSequenceIndex, isGeneiousContigBeingTreatedAsRead, myRepeatSuspicion);
            seq.setSplit(wasSplit);
            mateSeq.setSplit(wasSplit);
            seq.mappingQuality = Math.max(seq.mappingQuality, gotMatch);
            mateSeq.mappingQuality = Math.max(mateSeq.mappingQuality, gotMatch);
            seq.mappedLocationCount = firstAlternates;
            mateSeq.mappedLocationCount = secondAlternates;
            seq.mateSequentialId = mateSequenceIndex;
            mateSeq.mateSequentialId = sequenceIndex;
            // Distances are signed by orientation. Example: expected 300 gives a forward read +300
            // and a reversed mate +300, while a reversed read and forward mate both get -300.
            seq.mateDistance = seq.isReversed() ? -expectedDistance : expectedDistance;
            mateSeq.mateDistance = mateSeq.isReversed() ? expectedDistance : -expectedDistance;
            contig.add(seq);
            contig.add(mateSeq);
            if(mappedToWhichContigs1.markMapped(forwardResultSequenceIndex)) contig.distinctReadCount++;
            if(mappedToWhichContigs2.markMapped(forwardResultSequenceIndex)) contig.distinctReadCount++;
        }
        // Acceptance adds both reads to mappedReadCount even when rows are not recorded, so counts
        // stay right in counting-only passes.
        if (wouldBothBeAccepted) {
            state.mappedReadCount += 2;
            state.readCountChanged();
        }
    }

    /**
     * Records one placement of one read, or counts it unmapped and saves it as unused when
     * mapResult is null. Split results are recorded piece by piece and only the first counts as
     * accepted. Counting and the contig update happen under state.lock.
     */
    private void recordSingleMapping(ReadTracker mappedToWhichContigs, boolean shouldVerifyResults, GeneiousBlast.c mapResult, ReadWriter.IndexedReadPair sequence,
                                     NucleotideSequenceDocument document, SequenceCharSequence sequence1, SequenceAlignmentDocument.ReferencedSequence readOriginalReferenced, AssemblyState state, boolean isContig,
                                     int alternateMapCount, final boolean wouldBeAccepted, int repeatSuspicion) throws DocumentOperationException {
        if(mapResult != null) {
            // Pieces share the same tracker, so several pieces on one reference count once as
            // distinct.
            if(mapResult.r.length > 0) {
                List<GeneiousBlast.c> splitResults = mapResult.a(sequence1.getUngappedLength(), state.blast, true);
                for(int i = 0; i < splitResults.size(); i++) {
                    recordSingleMapping(mappedToWhichContigs, shouldVerifyResults, splitResults.get(i), sequence, document, sequence1, readOriginalReferenced, state, isContig, alternateMapCount, wouldBeAccepted && i == 0, repeatSuspicion);
                }
                return;
            }

            final int sequenceIndex = mapResult.a;
            final ReferenceContig contig = state.contigs[sequenceIndex];
            // The row id is the contig size read under the lock, so concurrent workers never give
            // two reads the same id.
            synchronized (state.lock) {
                if(mappedToWhichContigs.markMapped(sequenceIndex)) contig.distinctReadCount++;
                if(wouldBeAccepted) {
                    state.mappedReadCount++;
                    state.readCountChanged();
                }
                int sequenceIndex1 = contig.size;
                if (state.isRecordingMappedReads()) {
                    final MappedRead seq = buildMappedRead(shouldVerifyResults, mapResult, document, sequence1, readOriginalReferenced, contig, true, sequenceIndex1, isContig, repeatSuspicion);
                    seq.mappedLocationCount = alternateMapCount;
                    contig.add(seq);
                }
            }
        }
        else {
            // Counting and saving use separate locks; the read is added to the unused list under
            // readWriterLock only.
            synchronized (state.lock) {
                state.unmappedReadCount++;
                state.readCountChanged();
            }
            synchronized (state.readWriterLock) {
                state.readWriter.addUnusedRead(sequence);
            }
        }
    }

    /**
     * Immutable sequences reverse complement themselves; anything else goes through
     * SequenceUtilities and is cast back.
     */
    private static SequenceCharSequence reverseComplement2(CharSequence charSequence) {
        if(charSequence instanceof ImmutableSequence) return ((ImmutableSequence)charSequence).reverseComplement();
        return (SequenceCharSequence) SequenceUtilities.reverseComplement(charSequence);
    }

    /**
     * Turns an engine result into a MappedRead: picks the gap table to update, trims or cuts the
     * read on circular references, sets orientation, quality, trims and start position, then walks
     * the result's gap blocks to fill the read's reference gaps and, when findByMake is set, the
     * contig's gap table.
     */
    private MappedRead buildMappedRead(boolean mappedToOriginalReferenceSequenceInsteadOfConsensus, GeneiousBlast.c result, NucleotideSequenceDocument seq, SequenceCharSequence sequence,
                                       SequenceAlignmentDocument.ReferencedSequence originalReferenced, ReferenceContig contig, boolean findByMake, int sequentialID, boolean alreadyReverseComplemented, int repeatSuspicion)
            throws DocumentOperationException {
        com.nordedex.geneious.common.a.e coverage = !mappedToOriginalReferenceSequenceInsteadOfConsensus ? contig.consensusGaps : contig.originalGaps;
        final MappedRead seqAndPosition = new MappedRead();
        seqAndPosition.setMappedToOriginal(mappedToOriginalReferenceSequenceInsteadOfConsensus);
        seqAndPosition.referencedSequence = originalReferenced;
        seqAndPosition.internalGaps = com.nordedex.geneious.common.a.a.b(result.k, result.m);

        // On circular references a read whose result covers less than the read, or whose length
        // with gaps exceeds the reference plus its gaps, loses its trimmed ends, its link to the
        // original document and trimmed-end reattachment.
        if (contig.circular) {
            boolean needCheckForTrimmedContig = result.f() < sequence.length();
            int totalGapLengthIncludingAltBlocks = GeneiousBlast.c.a(result.n);
            boolean needTrimSequence = needCheckForTrimmedContig || (seq.getSequenceLength() + seqAndPosition.internalGaps.c() > contig.originalReferenceLength + totalGapLengthIncludingAltBlocks);
            if (needTrimSequence) {
                int readLeading = getTrimLength(seq, true);
                int readTrailing = getTrimLength(seq, false);
                if (readLeading > 0 || readTrailing > 0) {
                    SequenceExtractionUtilities.ExtractionOptions options2 = new SequenceExtractionUtilities.ExtractionOptions(readLeading + 1, seq.getSequenceLength() - readTrailing);
                    options2.setOverrideName(seq.getName());
                    seq = (NucleotideSequenceDocument) SequenceExtractionUtilities.extract(seq, options2);
                    assert seq != null;
                    assert seq.getSequenceLength() == sequence.length();
                }
                seqAndPosition.referencedSequence = null;
                seqAndPosition.setReattachTrimmedEnds(false);
            }
            // Cuts the read to the part the result covers; with j set the span is taken from the
            // other end. Example: length 100, f = 5 and f() = 80 keep bases 5 to 85 forward, and
            // 15 to 95 when j is set.
            if (needCheckForTrimmedContig) {
                int start = result.f;
                int end = result.f + result.f();
                if (result.j) {
                    end = sequence.length() - result.f;
                    start = end - result.f();
                }
                SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(start + 1, end);
                options.setOverrideName(seq.getName() + " (fragment " + (start + 1) + " -> " + end + ")");
                seq = (NucleotideSequenceDocument) SequenceExtractionUtilities.extract(seq, options);
                assert seq != null;
                sequence = sequence.subSequence(start, end);
            }
        }

        seqAndPosition.document = seq;
        seqAndPosition.sequentialId = sequentialID;

        // charSequence is kept only when the mapped bases are not the document's own, for example
        // after trimming or cutting.
        boolean seqIsDifferentFromSubSequence = sequence != seq.getCharSequence();

        SequenceCharSequence mutatedSeq = sequence;
        if (result.j) {
            if (seqIsDifferentFromSubSequence) {
                mutatedSeq = reverseComplement2(mutatedSeq);
            }
            seqAndPosition.setReversed(true);
        }
        // A read with its own trim values no longer matches its original document, so the link is
        // dropped.
        if (result.p > 0 || result.q > 0) {
            seqAndPosition.referencedSequence = null;
        }

        // The lower of the repeat-suspicion cap and the result's quality is used; the default cap
        // of 254 leaves a quality of 40 as 40.
        seqAndPosition.mappingQuality = Math.min(repeatSuspicion, result.a());
        seqAndPosition.leadingTrim = result.p;
        seqAndPosition.trailingTrim = result.q;
        seqAndPosition.charSequence = seqIsDifferentFromSubSequence ? mutatedSeq : null;
        seqAndPosition.blastInfo = result.o;
        if(alreadyReverseComplemented) Logs.info("gs=" + seqAndPosition.internalGaps);
        seqAndPosition.position = result.g;
        // On a linear reference a read with f > 0 must start at 0; its position becomes -f so its
        // leading part hangs before the reference.
        if (result.f > 0 && !contig.circular) {
            if (result.g != 0) throw new IllegalStateException("blastResult.sequencePosition=" + result.g + " blastResult=" + result);
            seqAndPosition.position = -result.f; //to include leading gaps on the read
            seqAndPosition.internalGaps = seqAndPosition.internalGaps.e(result.f);
        }
        // End of the read and of the reference part, each reduced by its total gap length.
        int sequenceEnd = result.h - GeneiousBlast.c.a(result.m);
        int refSeqEnd = result.h - GeneiousBlast.c.a(result.n);
        int leftOverAtEnd = sequence.length() - sequenceEnd - result.f;
        int refSeqLen = contig.referenceLength;
        if (mappedToOriginalReferenceSequenceInsteadOfConsensus) {
            refSeqLen = contig.originalReferenceLength;
        }

        // On circular references the leftover past the end is measured across the origin and never
        // negative; on linear ones a negative start or an end past the reference adds the overhang
        // to startSrc or the leftover.
        int startSrc = result.f;
        if(contig.circular) {
            int endOfReadOnCircularTemplateFromConsensusStart = refSeqLen - result.g;
            com.nordedex.geneious.common.a.a ourCoverage = com.nordedex.geneious.common.a.a.b(result.l, result.n);
            int startSrcNew = ourCoverage.d(0, endOfReadOnCircularTemplateFromConsensusStart - 1);
            int endSrcNew = ourCoverage.d(endOfReadOnCircularTemplateFromConsensusStart, Integer.MAX_VALUE);
            leftOverAtEnd = sequence.length() + GeneiousBlast.c.a(result.m) - endOfReadOnCircularTemplateFromConsensusStart - startSrcNew - endSrcNew ;
            if(leftOverAtEnd < 0) leftOverAtEnd = 0;
            startSrc = 0;
        }
        else {
            if (result.g < 0) {
                startSrc += -result.g;
            }

            int leftOverAtReferenceEnd = result.g + refSeqEnd;
            if (leftOverAtReferenceEnd >= refSeqLen) {
                leftOverAtEnd += leftOverAtReferenceEnd - refSeqLen;
            }

        }

        int lastRefOffset = 0;
        coverage.a(startSrc, leftOverAtEnd);

        com.nordedex.geneious.common.a.a.a_2 gaps = new com.nordedex.geneious.common.a.a.a_2(false);
        try {
            for (int i = 0; i < result.l.length; i++) {

                final int refSeqOffset = result.g + result.l[i] - lastRefOffset;
                int refSeqGapLength = result.n[i];
                // Blocks that touch are merged. Example: offsets [10, 12] with lengths [2, 3]
                // become one block of length 5 at g + 10, since 12 = 10 + 2.
                while ((i + 1 < result.l.length)) {
                    if (result.l[i + 1] == result.l[i] + result.n[i]) {
                        //immediately contiguous blocks.
                        i++;
                        refSeqGapLength += result.n[i];
                        //consolidate any contiguous alt blocks
                    } else break;
                }
                // Later offsets are reduced by the lengths already consumed, so each offset is
                // taken as a position on the reference.
                lastRefOffset += refSeqGapLength;
                int adjustedRefSeqOffset = refSeqOffset;

                // Offsets past the end of a circular reference wrap back into range.
                while (contig.circular && adjustedRefSeqOffset >= refSeqLen) {
                    adjustedRefSeqOffset -= refSeqLen;
                }
                if (findByMake) {
                    coverage.a(adjustedRefSeqOffset, refSeqGapLength, seqAndPosition.sequentialId);
                }
                gaps.a(adjustedRefSeqOffset, refSeqGapLength);
            }
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("mappedToOriginalReferenceSequenceInsteadOfConsensus=" + mappedToOriginalReferenceSequenceInsteadOfConsensus + " refSeqLen=" + contig.referenceLength + "/" + contig.originalReferenceLength + " name=" + seq.getName() + " result=" + result, e);
        }
        seqAndPosition.referenceGaps = gaps.a();
        if (ContigAligner.debug) {
            GeneralUtilities.println("Map to orig=" + mappedToOriginalReferenceSequenceInsteadOfConsensus + " for " + seq.getCharSequence() + "  refSeqGaps=" + seqAndPosition.referenceGaps + " internalGaps=" + seqAndPosition.internalGaps, new Object[0]);
        }
        return seqAndPosition;
    }

    /**
     * Returns the read's bases without its trimmed ends, or null for a missing mate. Finding any
     * trim sets hasTrimmedReads, which later chooses the trimmed-read path in generateContig.
     */
    private SequenceCharSequence trimmedReadSequence(NucleotideSequenceDocument seq, AssemblyState state) {
        if (seq == null) return null;
        SequenceCharSequence sequence = seq.getCharSequence();
        int readLeading = getTrimLength(seq, true);
        int readTrailing = getTrimLength(seq, false);
        if (readLeading > 0 || readTrailing > 0) {
            sequence = sequence.subSequence(readLeading, sequence.length() - readTrailing);
            state.hasTrimmedReads.set(true);
        }
        return sequence;
    }


    /**
     * Loads the contig's reads, computes a fragment for each into slot i + 1, and, when the flag
     * is false, sorts fragments and reads together by position. It then builds the sequential-id
     * to row lookup needed for mates.
     */
    private static void collateReads(ProgressListener listener, AssemblyState state, ReferenceContig contig, int readsInContig, final f[] collatedFragments, boolean needMapOffsetsToOriginal) throws DocumentOperationException {

        CompositeProgressListener weightedListener = new CompositeProgressListener(listener, 2);

        contig.loadReads(weightedListener);

        checkMemory(memoryLimitAfterLoading, "TEST_USED_MEMORY_AFTER_LOADING_FOR_COLLATION");
        weightedListener.beginNextSubtask();
        weightedListener.setMessage("Sorting");
        for (int i = 0; i < readsInContig; i++) {
            if (i > 0 && i % 1000 == 0) {
                weightedListener.setProgressOrThrow(i, readsInContig, String.format("Collated %,d of %,d", i, readsInContig));
            }
            MappedRead mappedRead = contig.reads.get(i);
            collatedFragments[i + 1] = computeMappingFragment(contig, mappedRead);
        }
        // consensusGaps is released here, so computeMappingFragment, which reads it, must not run
        // for this contig afterwards.
        contig.consensusGaps = null; //can garbage collect

        // Orders by a(), then e(), then the c() value of the gap data, so equal starts sort the
        // same way on every run.
        Comparator<f> comparator = new Comparator<f>() {
            public int compare(f fragment, f fragment1) {
                int posCompare = fragment.a() - fragment1.a();
                if (posCompare != 0) return posCompare;
                int dirCompare = fragment.e() - fragment1.e();
                if (dirCompare != 0) return dirCompare;
                return fragment.d.c() - fragment1.d.c();
            }
        };


        // Slot 0, the reference, stays fixed, and reads are sorted alongside their fragments so
        // row i + 1 still belongs to read i.
        if (!needMapOffsetsToOriginal) {
            MappedRead[] tempSequences = new MappedRead[collatedFragments.length];
            for (int i = 1; i < collatedFragments.length; i++) {
                tempSequences[i] = contig.reads.get(i - 1);
            }
            ArraySorting.sortTwinArrays(collatedFragments, tempSequences, 1, collatedFragments.length - 1, comparator);

            for (int i = 1; i < collatedFragments.length; i++) {
                contig.reads.set(i - 1, tempSequences[i]);
            }
            tempSequences = null;
        }


        // Example: a read with sequential id 7 that ends up in row 2 gives
        // readIndexBySequentialId[7] = 2; the ids must fit the array, which holds one slot per
        // read.
        if (state.hasPairedReads.get()) {
            contig.readIndexBySequentialId = new int[contig.reads.size()];

            int count = contig.reads.size();
            for (int i = 0; i < count; i++) {
                MappedRead info = contig.reads.get(i);
                contig.readIndexBySequentialId[info.sequentialId] = i;
            }
        }

        checkMemory(memoryLimitAfterCollation, "TEST_USED_MEMORY_AFTER_DOING_COLLATION");
    }

    /**
     * Builds a read's fragment on the contig, strips gaps from reads that contain them, and
     * applies the contig's rotation and circular wrapping so the fragment lands inside the gapped
     * reference.
     */
    static f computeMappingFragment(ReferenceContig contig, MappedRead seq) throws DocumentOperationException {
        SequenceCharSequence charSequence = seq.getSequence();
        f fragment = contig.createFragment(seq.isMappedToOriginal(), seq.position, -seq.positionOffsetBackwards, seq.internalGaps, seq.referenceGaps, charSequence, seq.sequentialId);

        // A read with its own gap characters gets a rebuilt fragment that keeps the original a and
        // b, and its document and kept bases lose their gaps.
        if (charSequence.contains('-')) {
            int leading = fragment.a;
            int trailing = fragment.b;
            fragment.a = 0;
            fragment.b = 0;
            fragment = new f(fragment.f());
            fragment.a += leading;
            fragment.b += trailing;
            seq.document = SequenceExtractionUtilities.removeGaps(seq.document, false);
            if (seq.charSequence != null)
                seq.charSequence = SequenceCharSequence.valueOf(SequenceUtilities.removeGaps(seq.charSequence));
        }

        // Shifts by the rotation and wraps until a lies in [0, rotationLength) and b is
        // non-negative.
        if (contig.rotationOffset > 0) {

            fragment.a += contig.rotationOffset;
            fragment.b -= contig.rotationOffset;
            while (fragment.b < 0 || fragment.a() >= contig.rotationLength) {
                fragment.b += contig.rotationLength;
                fragment.a -= contig.rotationLength;
            }
            while (fragment.a < 0) {
                fragment.b -= contig.rotationLength;
                fragment.a += contig.rotationLength;
            }
        }
        int trailingGapsBase = contig.consensusGaps.b() + contig.referenceLength;
        // A circular read at the last reference position whose first gap run starts at 0 is moved
        // to the left end.
        if (contig.circular && seq.internalGaps.d() > 0 && seq.internalGaps.j(0) == 0 && seq.position == contig.referenceLength - 1) {
            fragment.a -= trailingGapsBase; //move to the left or it just gets stuck on the right
            fragment.b += trailingGapsBase;
        }
        // Any fragment starting at or past the trailing gaps is moved to the start of the circle.
        if (contig.circular && fragment.a >= trailingGapsBase) {
            fragment.a -= trailingGapsBase; //move to the left or it just gets stuck on the right
            fragment.b += trailingGapsBase;
        }
        return fragment;
    }

    /**
     * Writes one gapped document per read, in contig order, to a new temporary file and returns
     * it; loadCollatedSequences must read it back in the same order. Mate overhangs are trimmed
     * first when enabled.
     */
    private static File writeCollatedSequences(AssemblyState state, ProgressListener listener, List<MappedRead> mappedReads, int readsInContig, f[] offsets, boolean needMapOffsetsToOriginal, PairedData pairedData, ReferenceData referenceData) throws DocumentOperationException {
        try {
            final File tempFile = FileUtilities.createTempFile("collateSequenceDocuments", ".bin", true);
            GeneiousObjectOutputStream output = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)), 100);

            for (int i = 0; i < readsInContig; i++) {
                if (i % 1000 == 0)
                    listener.setProgressOrThrow(i, readsInContig, true);
                MappedRead seq = mappedReads.get(i);
                f  fragment = offsets[i + 1];
                SequenceDocument newDoc = buildSequenceDocument(seq, fragment, needMapOffsetsToOriginal);

                // The mate's document is rebuilt from its own fragment, so trimming here does not
                // depend on the order in which reads are written.
                if (state.trimPairedOverhangs) {
                    int mateIndex = pairedData.mateIndices != null ? pairedData.mateIndices[i] : -1;
                    if (mateIndex >= 0) {
                        final MappedRead secondRead = mappedReads.get(mateIndex);
                        final SequenceDocument newDoc2 = buildSequenceDocument(secondRead, offsets[mateIndex + 1], needMapOffsetsToOriginal);
                        SequenceDocument rebuiltDoc1 = reattachMates(newDoc, seq, newDoc2, secondRead);
                        if (rebuiltDoc1 != newDoc) {
                            newDoc = rebuiltDoc1;
                            // When saveToDisk is set, a trimmed read is rebuilt without that flag,
                            // trimmed again and unlinked from its original document.
                            if (needMapOffsetsToOriginal) {
                                newDoc = reattachMates(buildSequenceDocument(seq, fragment, false), seq, newDoc2, secondRead);
                                if (referenceData.references != null) referenceData.references[i] = null;
                            }
                        }
                    }
                }
                output.writeSequence(newDoc, ProgressListener.EMPTY);
            }
            // An IOException is rethrown as a DocumentOperationException with the same message.
            output.close();
            return tempFile;
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * Builds the gapped document from the fragment and then applies the read's own trims,
     * converted from base counts to column counts.
     */
    private static SequenceDocument buildSequenceDocument(MappedRead seq, f fragment, boolean needToAdjustForTrimmedEnds) {
        SequenceDocument newDoc =
                createInsertedGapDocument(fragment.a, fragment.b, fragment.d,
                        seq.isReversed(), seq.document, fragment.c, true, seq.mappedLocationCount, seq.mappingQuality, needToAdjustForTrimmedEnds);


        if (seq.leadingTrim > 0) {
            newDoc = trimLeading(newDoc, computeTrimLength(newDoc, seq.leadingTrim, true));
        }

        if (seq.trailingTrim > 0) {
            newDoc = trimTrailing(newDoc, computeTrimLength(newDoc, seq.trailingTrim, false));
        }
        return newDoc;
    }

    /**
     * Computes the required internal trim length of a sequence document so that the given ungapped trim is the length you get
     *
     * @param doc the sequence we are trimming
     * @param ungappedTrim the number of non-gap nucleotides we want in the trim
     * @param leading if we are trimming leading nucleotides. Ie: if we are trimming 31 from the start of the sequence
     * @return the number of nucleotides that must be trimmed to get the correct number
     */
    private static int computeTrimLength(SequenceDocument doc, int ungappedTrim, boolean leading) {
        SequenceCharSequence charSequence = doc.getCharSequence();
        int leadingGaps = charSequence.getLeadingGapsLength();
        int trailingGaps = charSequence.getTrailingGapsStartIndex();

        int trimLength = ungappedTrim;
        // Grows the trim until it covers enough bases. Example: leading columns A, C, gap, G and a
        // request of 3 start at 3 columns with 2 bases, grow by 1 to 4 columns with 3 bases, and
        // return 4.
        while(true) {
            int ungappedBases = trimLength - (leading ? charSequence.countGaps(leadingGaps, leadingGaps + trimLength) :
                                                        charSequence.countGaps(trailingGaps - trimLength, trailingGaps));

            if(ungappedBases == ungappedTrim) {
                break;
            }
            trimLength += ungappedTrim - ungappedBases;
        }
        return trimLength;
    }

    /**
     * Reads the temporary file into slots 1 to n, leaving the reference in slot 0, and deletes the
     * file once everything is loaded.
     */
    private void loadCollatedSequences(File output, SequenceDocument[] allSequences, ProgressListener listener) throws DocumentOperationException {
        int sequenceCount = allSequences.length - 1;
        CompositeProgressListener weightedListener = new CompositeProgressListener(listener, sequenceCount);
        try {
            GeneiousObjectInputStream inputStream = GeneiousObjectInputStream.newInstance(new BufferedInputStream(new FileInputStream(output)));
            for (int i = 0; i < sequenceCount; i++) {
                if (i > 0 && i % 1000 == 0) {
                    weightedListener.setProgressOrThrow(i, sequenceCount, String.format("Loaded %,d of %,d", i, sequenceCount));
                }
                allSequences[i + 1] = inputStream.readSequence();
            }
            inputStream.close();
            output.delete();
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * Creates a read's gapped document from leading and trailing gap counts plus inserted gaps.
     * Immutable sequences insert the gaps directly; other documents are rebuilt with a reversed
     * name, annotations, qualities and fields as needed. Mapped location counts above 1 and
     * non-negative qualities are stored on the result.
     */
    static SequenceDocument createInsertedGapDocument(int leadingGapsToAdd, int trailingGapsToAdd, com.nordedex.geneious.common.a.a insertedGaps, boolean reverseCompliment, SequenceDocument origin, CharSequence tempSequence, boolean adjustName, int numberOfMappedReads, int mappingQuality, boolean makeSecondaryAnnotationsUnique) {
        if (tempSequence == null) {
            tempSequence = origin.getCharSequence();
            if (reverseCompliment) {
                tempSequence = reverseComplement2(tempSequence);
            }
        }

        SequenceDocument newDoc;
        // The immutable path requires the bases to be immutable too and throws otherwise.
        if (origin instanceof ImmutableSequence) {
            if(!(tempSequence instanceof ImmutableSequence)) throw new IllegalStateException();


            ImmutableSequence source = (ImmutableSequence)tempSequence;
            // Example: a last run of 4 gaps at the end of a 100-base sequence is removed from the
            // inserted gaps and added to trailingGapsToAdd.
            if(insertedGaps.d() > 0 && insertedGaps.b() == source.getInternalSequenceLength()) {
                //the ImmutableSequence gets rid of trailing gaps on adding new gaps, so need to move these gaps to the actual trailing gaps
                final int length = insertedGaps.k(insertedGaps.d() - 1);
                trailingGapsToAdd += length;
                insertedGaps = insertedGaps.g(source.getInternalSequenceLength(), length);
            }
            //can call more efficient method
            newDoc = source.insertGaps(leadingGapsToAdd, trailingGapsToAdd, insertedGaps.e(), insertedGaps.f());
        } else {
            // Builds the gapped bases from the inserted gaps and the end gap counts, then derives
            // annotations, qualities and fields from the origin.
            SequenceCharSequence seq = SequenceBuilder.createCompactCharSequence(SequenceCharSequence.withTerminalGaps(leadingGapsToAdd, insertedGaps.a(tempSequence), trailingGapsToAdd));

            List<SequenceAnnotation> annos = origin.getSequenceAnnotations();
            NucleotideGraph graph = null;
            String name = origin.getName();
            if (origin instanceof NucleotideGraphSequenceDocument) {
                graph = (NucleotideGraphSequenceDocument) origin;
                if (graph instanceof DefaultNucleotideGraphSequence) {
                    graph = ((DefaultNucleotideGraphSequence) graph).getImmutableGraph();
                }
            }
            // Reversing renames the read and reverses each annotation except "extracted region",
            // and its quality trace.
            if (reverseCompliment) {
                name = SequenceExtractionUtilities.getReversedSequenceName(name);

                if (!annos.isEmpty()) {
                    List<SequenceAnnotation> rushed = new ArrayList<SequenceAnnotation>(annos.size());
                    for (SequenceAnnotation annotation : annos) {
                        if ("extracted region".equals(annotation.getType())) continue;
                        rushed.add(annotation.reverse(origin.getSequenceLength(), SequenceDocument.Alphabet.NUCLEOTIDE));
                    }
                    annos = rushed;
                }
                if (graph != null) {
                    graph = DefaultNucleotideGraph.reverseComplement(graph);
                }
            }
            if (graph != null) {
                graph = DefaultNucleotideGraph.createNucleotideGraphAdjustedForGapInsertion(graph, seq);
            }
            SequenceCharSequence internalCharSequence = SequenceBuilder.createCompactCharSequence(seq);
            DefaultSequenceDocument building;
            if (graph != null) {
                building = new DefaultNucleotideGraphSequence(name, origin.getDescription(), internalCharSequence, null, graph);
            } else {
                building = new DefaultNucleotideSequence(name, origin.getDescription(), internalCharSequence, null);
            }
            SequenceExtractionUtilities.copyAllDocumentFields(origin, building);

            annos = SequenceExtractionUtilities.adjustAnnotationsForGaps(building, annos);
            if (!annos.isEmpty()) {
                for (SequenceAnnotation anno : annos) {
                    building.addSequenceAnnotation(anno);
                }
            }
            // Tracks are copied only when the flag is false.
            if (!makeSecondaryAnnotationsUnique) {
                copyTracks(origin, building, reverseCompliment);
            }
            newDoc = building;
        }
        // Without name adjustment an immutable result is copied under its current name.
        if (!adjustName && newDoc instanceof ImmutableSequence) {
            ImmutableSequence sequence = (ImmutableSequence)newDoc;
            newDoc = sequence.createCopyWithNewName(sequence.getName());
        }

        // A location count of 1 or less is not stored.
        if(numberOfMappedReads > 1) {
            if (newDoc instanceof ImmutableSequence) {
                newDoc = ((ImmutableSequence)newDoc).withNumberOfMappedLocations(numberOfMappedReads);
            }
            else {
                DefaultSequenceDocument sequence = (DefaultSequenceDocument) newDoc;
                sequence.setFieldValue(DocumentField.NUMBER_OF_MAPPED_LOCATIONS.getCode(), numberOfMappedReads);
                newDoc = sequence;
            }
        }
        if(mappingQuality >= 0) {
            if (newDoc instanceof ImmutableSequence) {
                newDoc = ((ImmutableSequence)newDoc).withMappingQuality(mappingQuality);
            }
            else {
                DefaultSequenceDocument sequence = (DefaultSequenceDocument) newDoc;
                sequence.setFieldValue(DocumentField.MAPPING_QUALITY.getCode(), mappingQuality);
                newDoc = sequence;
            }
        }
        return newDoc;
    }

    /**
     * Copies each annotation track of the origin into the new document without its annotations,
     * then adds them back reversed if needed and shifted for the inserted gaps.
     */
    private static void copyTracks(SequenceDocument origin, DefaultSequenceDocument newDoc1, boolean reverseCompliment) {
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(origin);
        if (manager != null) {
            final List<SequenceTrack> tracks = manager.getTracks();
            if (!tracks.isEmpty()) {
                SequenceGapInformation walker = new SequenceGapInformation(newDoc1.getCharSequence());
                SequenceTrack.Manager newTracks = newDoc1.getTrackManager(false);
                for (SequenceTrack track : tracks) {
                    SequenceTrack newTrack = track.createCopyWithoutAnnotations();
                    List<SequenceAnnotation> oldAnnos = track.getSequenceAnnotations(ProgressListener.EMPTY);
                    List<SequenceAnnotation> newAnnos = new ArrayList<SequenceAnnotation>();
                    if (reverseCompliment) {
                        for (SequenceAnnotation annotation : oldAnnos) {
                            newAnnos.add(annotation.reverse(origin.getSequenceLength(), SequenceDocument.Alphabet.NUCLEOTIDE));
                        }
                    } else {
                        newAnnos = oldAnnos;
                    }

                    newTrack.setAnnotations(walker.adjustAnnotationsForGapInsertion(newAnnos));
                    newTracks.addTrack(newTrack);
                }
            }
        }
    }

    /**
     * Widens each in-memory fragment to include its reattached trimmed ends, using the full bases,
     * then shifts every fragment, including the reference, by the largest overhang. Example: a
     * smallest a of -12 adds 12 to every fragment's a.
     */
    private static void alignTrimmedContigs(ReferenceContig contig, f[] offsets) {
        List<MappedRead> sequences = contig.reads;

        int minOffset = 0;
        int minOffsetReverse = 0;

        int count = offsets.length - 1;
        for (int p = 0; p < count; p++) {
            final MappedRead seq = sequences.get(p);
            if (!seq.reattachTrimmedEndsIfNecessary()) continue;

            SequenceDocument document = seq.document;
            SequenceCharSequence charSequence = document.getCharSequence();
            final int leadingTrimLength = getTrimLength(document, true);
            final int trailingTrimLength = getTrimLength(document, false);
            if (leadingTrimLength > 0 || trailingTrimLength > 0) {
                f fragment = offsets[p + 1];
                final int leading = seq.isReversed() ? trailingTrimLength : leadingTrimLength;
                final int trailing = seq.isReversed() ? leadingTrimLength : trailingTrimLength;
                fragment.a -= leading;
                fragment.b -= trailing;
                fragment.d = fragment.d.e(leading);
                fragment.c = charSequence;
                if (seq.isReversed()) {
                    fragment.c = reverseComplement2(charSequence);
                }
                adjustForCircularOrigin(contig, fragment, offsets[0].b());
                if (fragment.a < minOffset) minOffset = fragment.a;
                if (fragment.b < minOffsetReverse) minOffsetReverse = fragment.b;
            }
        }

        int leadingGapsToShift = 0;
        if (minOffset < 0) {
            leadingGapsToShift = -minOffset;
        }
        int trailingGapsToShift = 0;
        if (minOffsetReverse < 0) {
            trailingGapsToShift = -minOffsetReverse;
        }
        if (leadingGapsToShift > 0 || trailingGapsToShift > 0) {
            for (f fragment : offsets) {
                fragment.a += leadingGapsToShift;
                fragment.b += trailingGapsToShift;
            }
        }
    }

    /**
     * For immutable sequences this is the stored trim; for others it is read from "trimmed"
     * annotations, see computeTrimLengths.
     */
    public static int getTrimLength(SequenceDocument seq, boolean trimAtStart) {
        return computeTrimLengths(seq, trimAtStart, false);
    }

    /**
     * Finds the leading or trailing trim from "trimmed" annotations touching either end. Example:
     * 100 bases without gaps, annotations 1 to 10 and 91 to 100 give 10 and 10.
     */
    private static int computeTrimLengths(SequenceDocument seq, boolean trimAtStart, boolean trimAtEnd) {
        if(seq instanceof ImmutableSequence) {
            return trimAtStart ? ((ImmutableSequence)seq).getLeadingTrimLength() : ((ImmutableSequence)seq).getTrailingTrimLength();
        }
        int trimLength = 0;
        int trimLengthEnd = 0;

        List<SequenceAnnotation> annos = seq.getSequenceAnnotations();
        SequenceCharSequence cs = seq.getCharSequence();
        if (!annos.isEmpty()) {
            int seqLen = seq.getSequenceLength();
            int seqLength = cs.getInternalSequenceLength();
            for (SequenceAnnotation annotation : annos) {
                if ("trimmed".equals(annotation.getType())) {
                    for (SequenceAnnotationInterval i : annotation.getIntervals()) {
                        // Intervals are 1-based; one starting at or before the first base gives a
                        // leading trim up to its end, clamped to the internal length.
                        if (i.getMinimumIndex() <= 1 + cs.getLeadingGapsLength()) {
                            trimLength = Math.max(trimLength, i.getMaximumIndex() - cs.getLeadingGapsLength());
                            if (trimLength > seqLength) {
                                trimLength = seqLength;
                            }
                        } else if (i.getMaximumIndex() >= seqLen - cs.getTrailingGapsLength()) {
                            trimLengthEnd = Math.max(trimLengthEnd, seqLen - cs.getTrailingGapsLength() - i.getMinimumIndex() + 1);
                            if (trimLengthEnd > seqLength) {
                                trimLengthEnd = seqLength;
                            }
                        }
                    }
                }
            }
            // Trims that cover the whole sequence become a full leading trim and no trailing trim,
            // except in trimAtEnd mode, which returns the whole length.
            if(trimLengthEnd + trimLength >= seqLength) {
                if(trimAtEnd) return seqLength;
                trimLength = seqLength;
                trimLengthEnd = 0;
            }
        }
        return trimAtStart ? trimLength : trimLengthEnd;
    }

    /**
     * Returns the document's annotations without those "trimmed" ones that touch the first base,
     * when leadingTrim is set, or the last base, when trailingTrim is set.
     */
    private static List<SequenceAnnotation> annotationsWithoutTrims(SequenceDocument document, boolean leadingTrim, boolean trailingTrim) {
        SequenceCharSequence charSequence = document.getCharSequence();
        int trailingGapsStart = document.getSequenceLength();
        List<SequenceAnnotation> primaryResult = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation sequenceAnnotation : document.getSequenceAnnotations()) {
            boolean containsTrimAnnotation = false;
            if ("trimmed".equals(sequenceAnnotation.getType())) {
                for (SequenceAnnotationInterval interval : sequenceAnnotation.getIntervals()) {
                    if (leadingTrim && interval.getMinimumIndex() == 1 + charSequence.getLeadingGapsLength()) {
                        containsTrimAnnotation = true;
                    }
                    if ((trailingTrim && interval.getMaximumIndex() == trailingGapsStart - charSequence.getTrailingGapsLength())) {
                        containsTrimAnnotation = true;
                    }
                }
            }
            if (!containsTrimAnnotation) {
                primaryResult.add(sequenceAnnotation);
            }
        }
        return primaryResult;
    }


    /**
     * Copies options onto a new builder: 1 or 0 for more-sensitive mode, word length, gaps per
     * read, repeated-word limit, mismatches, ambiguity and overlap settings, with gap size only
     * when gaps are allowed.
     */
    static GeneiousBlast.b createBlast(FastAssemblyOptions options) {
        GeneiousBlast.d scoresComparer = new GeneiousBlast.d();
        GeneiousBlast.b result = new GeneiousBlast.b();
        result.p(options.isMoreSensitive() ? 1 : 0);

        result.a(scoresComparer);
        result.i(true);
        result.h(options.getWordLength());
        result.e(options.getMaximumGapsPerRead());
        result.d(options.getIgnoreWordsRepeatedMoreThan());
        result.i(options.getMaximumMismatches());
        result.j(options.getMaximumAmbiguity());
        result.k(options.getMinimumOverlap());
        result.b(3);
        if (options.getMaximumGapsPerRead() > 0) {
            result.f(options.getMaximumGapSize());
        }
        result.c(options.getMinimumOverlapPercentage());
        result.a((double) options.getMinimumOverlapIdentity());
        return result;
    }

    /**
     * Runs the enabled fine-tuning steps in order, realignment, gap shifting then gap merging,
     * once or twice over the fragments. Returns each step's time in milliseconds joined by
     * semicolons, or "" when none is enabled. Example: two passes of three steps show "Step 1 of
     * 6" to "Step 6 of 6".
     */
    private static String runScoringMethods(FastAssemblyOptions options, Scores scores, f[] offsets, ProgressListener listener) {
        int passes = options.isTwoFineTuningPasses() ? 2 : 1;

        List<ScoringMethod.Step> methods = new ArrayList<ScoringMethod.Step>();
        if(options.isRealignmentEnabled()) methods.add(ScoringMethod.REALIGNMENT);
        if(options.isGapShiftingEnabled()) methods.add(ScoringMethod.GAP_SHIFTING);
        if(options.isGapMergingEnabled()) methods.add(ScoringMethod.GAP_MERGING);
        if(methods.isEmpty()) return "";
        int totalSteps = passes * methods.size();
        ContigScorer hashTables = new ContigScorer(offsets, 100);
        CompositeProgressListener weightedListener = new CompositeProgressListener(listener, totalSteps);
        List<String> times = new ArrayList<String>();
        for(int pass = 0; pass < passes; pass++) {
            for(int m = 0;m < methods.size(); m++) {
                weightedListener.beginSubtask("Step " + (pass*methods.size() + m + 1) + " of " + totalSteps);
                long start = System.currentTimeMillis();
                methods.get(m).run(scores, hashTables, weightedListener);
                times.add(StringUtilities.commaFormat(System.currentTimeMillis() - start));
            }
        }
        return StringUtilities.join(";", times);
    }

    /**
     * Logs a marker line with '*' where every string has the same character and ' ' elsewhere,
     * then the strings; every string must be at least as long as the first.
     */
    static void logAlignment(String title, SequenceCharSequence[] strings) {
        Logs.info(title);
        StringBuilder good = new StringBuilder();
        for (int i = 0; i < strings[0].length(); i++) {
            boolean same = true;
            for (SequenceCharSequence string : strings) {
                if (string.charAt(i) != strings[0].charAt(i)) {
                    same = false;
                    break;
                }
            }
            if (!same) good.append(' ');
            else good.append('*');
        }
        Logs.info(good.toString());
        for (SequenceCharSequence string : strings) {
            Logs.info(string.toString());
        }
    }

    public boolean providesUsedReads() {
        return true;
    }

    public boolean providesUsedReadsIncludeMates() {
        return true;
    }

    public double getMenuPosition() {
        return 0.1;
    }
}
