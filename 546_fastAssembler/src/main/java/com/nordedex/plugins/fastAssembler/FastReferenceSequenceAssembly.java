/*
 * Maps sequencing reads onto one or more reference sequences and turns each reference that
 * received reads into a contig alignment, which is handed to a callback. assemble loads and
 * indexes the references, then runs one or more mapping passes. In each pass, parallel workers
 * pull reads from a shared source under a lock, align them with BlastOutput and record placements
 * in per-reference ReadMapper objects held by AssemblyState2. Between passes, prepareIteration may
 * rebuild the matcher through IterativeConsensusBuilder or stop early. After the last pass,
 * generateContigs converts each ReadMapper's placements into gapped rows, either streamed into an
 * on-disk list builder or collated, sorted, written to a temporary file, read back and wrapped in
 * an alignment document. Counters, the matcher and the result stager live in the shared state and
 * are guarded by its countLock and progressLock monitors and by the read source's own monitor.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.consensusSequence.ConsensusGenerator;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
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
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.ParallelArraySort;
import com.nordedex.utilities.ParallelTaskRunner;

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

import unnamed.AlignmentOffset;
import unnamed.BlastOutput;
import unnamed.DebugLog;
import unnamed.GapList;
import unnamed.GapTracker;
import unnamed.MatrixFactory;

public class FastReferenceSequenceAssembly extends Assembler {
    /**
     * Added to a hash of each read's running index to seed that read's Random, so a read's
     * randomness depends on its place in the input rather than on which worker thread takes it.
     */
    static int seed = 0;

    // Memory limits checked at various stages; 0 disables the check
    static long memoryCheckReadMapping = 0L;
    static long memoryCheckLoading = 0L;
    static long memoryCheckCollation = 0L;
    static long memoryCheckSaving = 0L;
    static long memoryCheckContig = 0L;

    /**
     * When true, generateContig forces saveContigsOnDisk to false before choosing a route; since
     * buildOnDisk requires that flag to be false, this can move a contig onto a builder route.
     */
    static boolean disableBuildOnDisk = false;
    private final int placeholder = 0;

    /**
     * When false, loadReferenceSequences indexes circular references as linear ones.
     */
    public static boolean useCircularReferences = true;
    /**
     * When true, mapReads runs a single worker instead of one per processor.
     */
    public static boolean singleThreaded = false;

    @Override
    public boolean canRunOnGeneiousServer() {
        return true;
    }

    public ReferenceSequenceSupport getReferenceSequenceSupport() {
        return ReferenceSequenceSupport.MultipleReferenceSequences;
    }

    public boolean supportsReferenceSequencesWithDuplicateNames() {
        return true;
    }

    public String getUniqueId() {
        return "Geneious.reference";
    }

    public boolean providesUnusedReads() {
        return true;
    }

    public String getName() {
        return "Geneious";
    }

    public boolean supportsInputContigs() {
        return true;
    }

    public boolean supportsSingleInputContig() {
        return true;
    }

    public boolean handlesTrimAnnotations() {
        return true;
    }

    public Options getOptions(OperationLocationOptions backgroundOptions, AssemblerInput.Properties assemblerProperties) {
        return new FastAssemblyOptions(true, assemblerProperties, backgroundOptions);
    }

    public ContigOutputSupport getContigOutputSupport() {
        return ContigOutputSupport.ContigsOnly;
    }

    /**
     * Convenience entry for a single reference: a null reference gives an input with no reference
     * sequences, and a non-null one must be a nucleotide document or the cast fails.
     */
    public static AssemblyResult runAssembly(FastAssemblyOptions options, SequenceDocument reference, List<? extends SequenceDocument> reads, ProgressListener progress) throws DocumentOperationException {
        List<NucleotideSequenceDocument> refs = new ArrayList<NucleotideSequenceDocument>();
        if(reference != null) {
            refs.add((NucleotideSequenceDocument)reference);
        }
        AssemblerInput input = new AssemblerInput(refs, (List) reads, null);

        return runAssembly(options, input, progress);
    }

    /**
     * Runs the assembler synchronously and gathers its output through a callback: each contig
     * arrives with its consensus (generateContig passes null for it), unused reads are collected
     * together with their mates, and the used-read list is read from the callback only after
     * assemble has returned.
     */
    public static AssemblyResult runAssembly(final FastAssemblyOptions options, AssemblerInput input, ProgressListener progress) throws DocumentOperationException {
        FastReferenceSequenceAssembly assembler = new FastReferenceSequenceAssembly();
        final AssemblyResult result = new AssemblyResult();

        result.contigs = new ArrayList<SequenceAlignmentDocument>();
        result.contigSequences = new ArrayList<NucleotideSequenceDocument>();
        result.unusedReads = new ArrayList<NucleotideSequenceDocument>();


        FastAssemblerCallback callback = new FastAssemblerCallback() {

            @Override
            public void addContigDocument(SequenceAlignmentDocument alignment, NucleotideSequenceDocument consensus, boolean corrected, ProgressListener progress) throws DocumentOperationException {
                result.contigs.add(alignment);
                result.contigSequences.add(consensus);
            }

            @Override
            public void addUnusedRead(AssemblerInput.Read read, ProgressListener progress) throws DocumentOperationException {
                result.unusedReads.add(read.getRead());
                if (read.getMate()!=null)
                    result.unusedReads.add(read.getMate());
            }
        };

        assembler.assemble(options, input, progress, callback);

        result.usedReads = callback.getUsedReads();

        return result;
    }

    /**
     * Adds every reference to the matcher, then builds its index; the first half of the progress
     * covers loading and the second half indexing. The returned time starts before the loading
     * loop, so it includes loading as well as indexing. Cancellation is checked after each
     * reference is fetched and again after it is added.
     */
    private long loadReferenceSequences(AssemblerInput input, BlastOutput matcher, ProgressListener progress) throws DocumentOperationException {
        int referenceCount = input.getNumberOfReferenceSequences();

        CompositeProgressListener progresses = new CompositeProgressListener(progress, 2);
        CompositeProgressListener innerProgress = new CompositeProgressListener(progresses, referenceCount);
        long indexBuildTime = System.currentTimeMillis();
        for (int i=0; i<referenceCount; i++) {
            String message = referenceCount > 1 ? String.format("Loading reference sequence %,d of %,d", i+1, referenceCount) : "Loading reference sequence";
            innerProgress.beginSubtask(message);
            SequenceDocument referenceSequence = input.getReferenceSequence(i, innerProgress);
            if(innerProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            matcher.addReference(referenceSequence.getCharSequence(), referenceSequence.isCircular() && useCircularReferences);
            if(innerProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        }
        progresses.beginNextSubtask();
        matcher.buildIndex(progresses, "Indexing reference sequence","");
        return System.currentTimeMillis() - indexBuildTime;
    }

    public void assemble(Options options, AssemblerInput input, ProgressListener progress, Callback callback) throws DocumentOperationException {
        FastAssemblyOptions assemblyOptions = (FastAssemblyOptions) options;
        int iterations = assemblyOptions.getMaximumIterations();
        // A reference taken from an undissolved contig limits the run to one pass. With the
        // internal flag, a multi-pass run gets two extra passes; for example, a maximum of 3
        // becomes 5.
        if(iterations > 1 && assemblyOptions.getAssemblerProperties().isAnyReferenceSequenceFromAnUndissolvedContig()) {
            iterations = 1;
        }
        if(iterations > 1 && assemblyOptions.isInternalFlagSet()) {
            iterations += 2;
        }
        long startTime = System.currentTimeMillis();
        // The matcher must exist before the state is created because AssemblyState2 receives it;
        // prepareIteration may replace it between passes.
        BlastOutput matcher = createBlastOutput(input.getNumberOfReferenceSequences(), assemblyOptions);
        // Weights come from the final pass count: one slot for loading, one per pass, an optional
        // slot for saving reads, and one for contigs.
        double[] weights = computeProgressWeights(iterations, input);
        CompositeProgressListener progresses = new CompositeProgressListener(progress, weights);
        input.getNumberOfReferenceSequences();
        progresses.beginSubtask("");
        long indexBuildTime = loadReferenceSequences(input, matcher, progresses);
        progresses.beginSubtask("");
        long mapStartTime = System.currentTimeMillis();
        AssemblyState2 state = new AssemblyState2(input, progresses, matcher, assemblyOptions, callback);
        state.maxIterations = iterations;
        // One Settings object is shared by all passes and adjusted in place at the top of each
        // pass; workers copy it before use.
        BlastOutput.Settings settings = createMappingSettings(assemblyOptions, state);
        state.indexBuildTime = indexBuildTime;
        try {
            // Each turn is one mapping pass, and iterations counts the passes still to run. The
            // pass with iterations == 1 is the final one, and it is the only one with
            // fineTuneEnabled set and the only one whose ReadStager is not discarded.
            while(iterations > 0) {
                // A fresh stager per pass collects used and unused reads; stagers of non-final
                // passes are discarded at the bottom of the loop.
                state.currentResult = new ReadStager(input, callback, iterations == 1, state.shouldBuildContigsOnDisk(), input.isSaveUsedReads(), input.isSaveUnusedReads());
                state.fineTuneEnabled = iterations == 1;
                // Early passes with iterativeEnabled on run an ungapped, exhaustive search with
                // limits capped at 10 mismatches, 10 gaps and gap size 2, and with a -20 penalty
                // instead of -4. For example, options allowing 30 mismatches search here with 10.
                if(!state.fineTuneEnabled && state.iterativeEnabled) {
                    if(assemblyOptions.getEffectiveMaxGaps() > 0) {
                        settings.setMaxGapSize(Math.min(2, assemblyOptions.getMaxGapSize()));
                    }
                    settings.setMaxGaps(Math.min(10, assemblyOptions.getEffectiveMaxGaps()));
                    settings.setMaxMismatches(Math.min(10, assemblyOptions.getMaxMismatches()));
                    state.matcher.setScores(createScores(true));
                    settings.setGappedAlignment(false);
                    settings.setExhaustiveSearch(true);
                }
                else {
                    // The final pass, and any pass with iterativeEnabled off, restores the option
                    // limits and gapped alignment.
                    state.matcher.setScores(createScores(false));
                    settings.setGappedAlignment(true);
                    settings.setMaxGaps(assemblyOptions.getEffectiveMaxGaps());
                    if(assemblyOptions.getEffectiveMaxGaps() > 0) {
                        settings.setMaxGapSize(assemblyOptions.getMaxGapSize());
                    }
                    settings.setExhaustiveSearch(false);
                }
                mapReads(state, settings);
                // The read source is dropped after mapping; prepareIteration fetches a new one
                // when another pass follows.
                state.reads = null;
                checkMemory(memoryCheckReadMapping, "TEST_USED_MEMORY_IS_LESS_THAN_AFTER_READ_MAPPING");
                state.mapReadsTime = System.currentTimeMillis() - mapStartTime;
                // bestIterationMatches keeps the largest per-pass value of the counter that is
                // raised as reads are placed.
                if(state.unmatchedReads > state.bestIterationMatches) {
                    state.bestIterationMatches = state.unmatchedReads;
                }
                // The pass counter is decremented here. The block runs only when another pass
                // remains, and it begins that pass's progress slot.
                if(--iterations > 0) {
                    progresses.beginSubtask("");
                    state.updateProgress("", false);
                    prepareIteration(state, progresses);
                    // When contigsSaved is set, the remaining passes are skipped. The loop begins
                    // the slots they would have used so the overall progress stays aligned, then
                    // sets iterations to zero. For example, with 3 passes left, two more slots are
                    // begun after the one opened above.
                    if(state.contigsSaved) {
                        DebugLog.info("Results haven't changed on iteration " + state.iterationIndex);
                        for(int i = 1; i < iterations; i++) {
                            progresses.beginSubtask("");
                        }
                        state.updateProgress("", false);
                        iterations = 0;
                    }
                    else {
                        DebugLog.info("Up to " + iterations + " iterations left");
                    }
                    // Stored matches are replayed from the start on the next pass when fineTuned
                    // is set, because workers look them up by running read index.
                    if(iterations > 0 && state.fineTuned) {
                        state.matchIndex.rewind();
                    }
                }
                // keepAllMatches has already been read by both mapReads and prepareIteration for
                // this pass; after the first pass it stays false.
                state.keepAllMatches = false;
                state.iterationIndex++;
                state.iterationsPerformed++;
                // With the internal flag: after the first pass (index 1) and the second (index 2),
                // iterativeEnabled is on and fineTuned is off; from index 3, fineTuned is on and
                // iterativeEnabled is off. Without the flag, fineTuned is on from the second pass
                // and iterativeEnabled is off.
                state.iterativeEnabled = state.iterationIndex <= 2 && assemblyOptions.isInternalFlagSet();
                state.fineTuned = !assemblyOptions.isInternalFlagSet() || state.iterationIndex >= 3;
                if(iterations > 0) {
                    state.currentResult.discard();
                }
            }
            // Uses the same test on the same pass count as computeProgressWeights, so the extra
            // progress slot exists exactly when reads are saved here.
            if(shouldKeepReads(state.maxIterations, input)) {
                progresses.beginSubtask("Saving Used/Unused Reads");
                state.currentResult.saveReads(progresses);
            }
            state.finishIterations();
            progresses.beginSubtask("");
            generateContigs(input, state, progresses);
            state.assemblyTime = System.currentTimeMillis() - startTime;
            state.addAssemblyReport();
        }
        finally {
            // cleanup runs on every exit path, including cancellation and errors.
            state.cleanup();
        }
    }

    /**
     * Reads are saved as a separate step only for runs of more than three passes that ask for used
     * or unused reads.
     */
    private static boolean shouldKeepReads(int maxIterations, AssemblerInput input) {
        return maxIterations > 3 && (input.isSaveUnusedReads() || input.isSaveUsedReads());

    }

    /**
     * Slot 0 is loading, then one slot per pass, an optional five-point slot for saving reads, and
     * a final contig slot whose weight shrinks as passes grow. Example: 1 pass gives [5, 40, 55].
     * 4 passes with saved reads give a final weight of 25 and a pass weight of (100-25-5)/4 =
     * 17.5, so [5, 17.5, 17.5, 17.5, 17.5, 5, 25].
     */
    private double[] computeProgressWeights(int iterations, AssemblerInput input) {
        assert iterations >= 1;

        int finalScoreWeight = iterations==1 ? 55 : iterations==2 ? 40 : iterations==3 ? 30 : 25;
        int initialWeight = 5;
        double remainder = 100 - finalScoreWeight - initialWeight;
        double fineTuneWeight = remainder / iterations;

        int entries = 2 + iterations;

        boolean keepReads = shouldKeepReads(iterations, input);
        if(keepReads) {
            entries++;
        }

        double[] weights = new double[entries];
        Arrays.fill(weights, fineTuneWeight);


        weights[0] = initialWeight;
        if(keepReads) {
            weights[weights.length - 2] = 5;
        }
        weights[weights.length - 1] = finalScoreWeight;

        return weights;
    }

    /**
     * Prepares the state for another mapping pass. Unless the internal flag and keepAllMatches
     * both hold, an IterativeConsensusBuilder is created and run and the matcher is recreated.
     * Otherwise the matcher that mapReads kept under the same condition is reused, and each
     * ReadMapper is reset. Then, unless contigsSaved is set, counters are reset and a fresh read
     * source is fetched; when it is set, the matcher is dropped instead.
     */
    private void prepareIteration(AssemblyState2 state, ProgressListener progress) throws DocumentOperationException {
        boolean rewriteIndex = !(state.options.isInternalFlagSet() && state.keepAllMatches);

        // The first pass's placed-read count is saved once, while the index is still 0.
        if(state.iterationIndex == 0) {
            state.firstIterationMatches = state.unmatchedReads;
        }

        // Three parts: builder creation, the consensus build, and the next pass's mapping, which
        // gets 80% through state.progressListener.
        CompositeProgressListener innerProgress = new CompositeProgressListener(progress, new double[]{10, 10, 80});

        if(innerProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        if(rewriteIndex) {

            IterativeConsensusBuilder consensusBuilder = new IterativeConsensusBuilder(
                    state,
                    state.options.isInternalFlagSet() && state.iterationIndex <= 1,
                    innerProgress);
            state.matcher = createBlastOutput(state.input.getNumberOfReferenceSequences(), state.options);

            innerProgress.beginNextSubtask("");

            consensusBuilder.build(state, innerProgress);

            if(innerProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        }
        else {
            // Reset path: the read buffer is released, and each ReadMapper restarts empty while
            // keeping its reference length and circular flag.
            state.readsBuffer = null;
            for(int i=0; i<state.referenceStates.length; i++) {
                state.referenceStates[i] = new ReadMapper(i, state.referenceStates[i].referenceLength, state.referenceStates[i].circular, 0);
            }
        }

        innerProgress.beginNextSubtask("");

        if(!state.contigsSaved) {
            // Workers report progress and poll cancellation through state.progressListener, so the
            // next mapReads runs inside the last 80% slot.
            state.progressListener = innerProgress;

            state.reads = state.input.getReads();
            state.matchedReads = 0;
            state.mappedCount = 0;
            state.unmatchedReads = 0;
            state.reportInitialProgress();
        }
        else {
            state.matcher = null;
        }
    }

    /**
     * Starts one worker per processor, or one when singleThreaded is set. Each worker pulls reads
     * from the shared source until it runs out; only worker 0 reports progress, while the others
     * just poll for cancellation. Worker return values are not used, because placements land in
     * the state's ReadMappers.
     */
    private void mapReads(final AssemblyState2 state, final BlastOutput.Settings settings) throws DocumentOperationException {

        int cores = singleThreaded ? 1 : ParallelTaskRunner.getNumberOfProcessors();
        ParallelTaskRunner<List<ContigRead>> executor = new ParallelTaskRunner<List<ContigRead>>(cores) {

            @Override
            public List<ContigRead> run(int id, int count) throws DocumentOperationException {
                mapReadsWorker(state, settings, id == 0);
                return null;
            }
        };

        executor.execute();
        // The matcher is kept only when the next prepareIteration will reuse it, which is the same
        // internal-flag-and-keepAllMatches condition that method tests.
        if(!(state.options.isInternalFlagSet() && state.keepAllMatches)) {
            state.matcher = null;
        }
    }

    /**
     * Adds high sensitivity, a cap of 20 candidates and a hit filter to the base settings. The
     * filter reads state.matcher each time it is called, so it must not run while the matcher is
     * null.
     */
    private BlastOutput.Settings createMappingSettings(FastAssemblyOptions options, final AssemblyState2 state) {
        BlastOutput.Settings alignmentSettings = createSettings(options);
        alignmentSettings.setHighSensitivity(options.isHighSensitivity());
        alignmentSettings.setMaxCandidates(20);


        // Only accept hits whose reference gaps span at least the length of the matched reference entry
        alignmentSettings.setFilter(new BlastOutput.Settings.Filter() {

            public boolean accept(int queryLength, BlastOutput.Hit hit) {
                // A hit with fewer than two reference gap positions, or whose reference the
                // matcher cannot return, is rejected. Example: with a reference entry of length 8,
                // gaps at 3 and 12 span 9 and are accepted.
                if(hit.referenceGapPositions.length >= 2 && state.matcher.getReference(hit.sequenceId) != null) {
                    int seedLength = state.matcher.getReference(hit.sequenceId).length;
                    int startQueryPosition = hit.referenceGapPositions[0];
                    int endQueryPosition = hit.referenceGapPositions[hit.referenceGapPositions.length - 1];
                    int matchedWasitLength = endQueryPosition - startQueryPosition;
                    if(matchedWasitLength >= seedLength) {
                        return true;
                    }
                }
                return false;
            }
        });
        return alignmentSettings;
    }


    /**
     * Creates an empty matcher for the given number of references, configured with the index word
     * length, repeat handling and reanalysis threshold from the options and a minimum score
     * fraction of 0.9. References must be added and indexed before searching.
     */
    private BlastOutput createBlastOutput(int numberOfReferenceSequences, FastAssemblyOptions options) throws DocumentOperationException {
        NucleotideScores scores = createScores(false);
        BlastOutput matcher = new BlastOutput(MatrixFactory.create(options.getIndexWordLength(), options.getAccurateRepeatMappingValue()), scores, numberOfReferenceSequences);
        matcher.setFilterRepeatsLimit(options.getFilterRepeatsLimit());
        matcher.setReanalyzeThreshold(options.getReanalyzeThreshold());
        matcher.setMinimumScoreFraction(0.9f);
        return matcher;
    }

    /**
     * Match score 5, with a penalty of -20 when the flag is set and -4 otherwise; the early
     * ungapped passes use the harsher value.
     */
    private NucleotideScores createScores(boolean withGaps) {
        return new NucleotideScores(5.0f, withGaps ? -20.0f : -4.0f);
    }

    /**
     * First counts the references with at least one read so progress can be split among them; if
     * none has reads, no contig is made. References are then processed in input order, and
     * generateContig releases each ReadMapper once its contig is done.
     */
    private void generateContigs(AssemblerInput input, AssemblyState2 state, ProgressListener progress) throws DocumentOperationException {
        int count = 0;
        for(ReadMapper mapper : state.referenceStates) {
            if(mapper.readCount > 0) {
                count++;
            }
        }
        if(count==0) {
            return;
        }
        CompositeProgressListener progresses = new CompositeProgressListener(progress, count);


        int contigIndex = 0;
        for(int i=0; i<input.getNumberOfReferenceSequences(); i++) {
            if(state.referenceStates[i].readCount > 0) {
                contigIndex++;
                String message = count > 1 ? String.format("Generating contig %,d of %,d", contigIndex, count) : "Generating contig";
                progresses.beginSubtask(message);
                generateContig(input, state, i, progresses);
            }
        }
    }

    /**
     * Turns one reference's placements into a contig and passes it to the callback. A streaming
     * route feeds each gapped read straight into an on-disk list builder. Two collation routes
     * compute every read offset, optionally fine-tune, write the gapped reads to a temporary file
     * and read them back, then build the alignment either through the on-disk builder or as an
     * in-memory document. Row 0 is always the gapped reference.
     */
    private void generateContig(AssemblerInput input, final AssemblyState2 state, int referenceSequenceIndex, ProgressListener progress) throws DocumentOperationException {
        long startTime = System.currentTimeMillis();

        // Contigs are treated as already saved on disk only when the state says so and neither
        // disableBuildOnDisk nor useMode1 is set.
        boolean saveContigsOnDisk = state.shouldBuildContigsOnDisk();
        if(disableBuildOnDisk) {
            saveContigsOnDisk = false;
        }
        if(state.useMode1) {
            saveContigsOnDisk = false;
        }

        // The same flag is passed down as alreadyBuilt or alreadyCalculated, which makes
        // createPositionedSequence skip copying sequence tracks.
        final boolean cacheGappedSequences = saveContigsOnDisk;
        final ReadMapper readMapper = state.referenceStates[referenceSequenceIndex];
        int numberOfReads = readMapper.readCount;

        // generateContigs only calls this for references with reads; this check still releases the
        // mapper when the count is zero.
        if(numberOfReads==0) {
            state.referenceStates[referenceSequenceIndex].cleanup();
            state.referenceStates[referenceSequenceIndex] = null;
            return;
        }


        int minimumSuggestedReferenceLengthForCreatingContigsOnDisk = SequenceListOnDisk.Builder.getMinimumSuggestedReferenceLengthForCreatingContigsOnDisk();
        // Builder output is chosen for references longer than the builder's suggested minimum or
        // for large read counts, but never when contigs are treated as saved on disk. For example,
        // a reference just over that minimum uses it even with one read.
        boolean buildOnDisk = (readMapper.referenceLength > minimumSuggestedReferenceLengthForCreatingContigsOnDisk || numberOfReads >= FastAssemblerPlugin.getMinContigSize()) && !saveContigsOnDisk;

        // The streaming route also needs shouldSkipReference to be false; a skipped reference goes
        // through collation and fine tuning.
        boolean specifyBuildOnDiskMethodOnBuilder = buildOnDisk && !state.shouldSkipReference(readMapper);
        // trimmedSequence sets state.cancelled whenever it removes trim from a read during
        // mapping, so here the flag means trimmed ends exist and must be put back.
        final boolean reattachTrimmedEnds = state.cancelled.get();
        CompositeProgressListener innerProgress;
        // Each weight array follows the stage messages begun below in order. The streaming route
        // has seven stages with reattachment and six without; the collation routes use the third
        // array.
        if (specifyBuildOnDiskMethodOnBuilder) {
            if (reattachTrimmedEnds) {
                innerProgress = new CompositeProgressListener(progress, new double[] {3, 1, 20, 1, 25, 45, 5});
            } else {
                innerProgress = new CompositeProgressListener(progress, new double[] {3, 1, 1, 45, 45, 5});
            }
        } else {
            innerProgress = new CompositeProgressListener(progress, new double[] {3, 2, 5, 20, 5, 5, 15});
        }


        innerProgress.beginSubtask("Loading reference sequence");

        SequenceAlignmentDocument.ReferencedSequence referencedDoc = input.getReferenceSequenceReference(referenceSequenceIndex);
        // -1 marks a reference that has no referenced document.
        int revisionNumber = referencedDoc != null ? referencedDoc.getReferencedDocument().getRevisionNumber() : -1;

        SequenceDocument referenceSequenceForThisContig = input.getReferenceSequence(referenceSequenceIndex, innerProgress);

        SequenceCharSequence referenceSequence = referenceSequenceForThisContig.getCharSequence();
        innerProgress.beginSubtask("Building gapped reference sequence");
        if(readMapper.consensusAssembly != null) {
            readMapper.consensusAssembly.totalGapLength();
        }

        // Lays out the reference using the gaps recorded during mapping; its end gaps may be
        // widened below when trimmed ends overhang.
        AlignmentOffset referenceOffset = readMapper.mapSequence(referenceSequence);

        if(specifyBuildOnDiskMethodOnBuilder) {
            final SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, true);

            int trimToRemoveFromBothEnds = 0;
            int trimToRemoveFromRightEnd = 0;

            // First pass over the reads finds how far any reattached trim would reach before the
            // reference start or past its end, so the whole contig can be widened once before any
            // row is built.
            if(reattachTrimmedEnds) {
                // Both start at 0, so only negative values, meaning overhangs, are recorded.
                int smallestPosition = 0;
                int rightmostPosition = 0;
                innerProgress.beginSubtask("Reattaching trimmed regions");
                int countdown = 1000;
                for(int i=0; i<numberOfReads; i++) {
                    // Progress and cancellation are checked once every thousand reads.
                    if(countdown-- <= 0) {
                        innerProgress.setMessage(String.format("Done %,d of %,d", i - i % 1000, numberOfReads));
                        if(innerProgress.setProgress(i, numberOfReads)) {
                            throw new DocumentOperationException.Canceled();
                        }
                        countdown = 1000;
                    }
                    AssemblySequencePosition read = readMapper.readNext();
                    if (read.enabled) {
                        SequenceDocument sequenceDocument = read.sequenceDocument;
                        int trimLeft = getTrimLength(sequenceDocument,true);
                        int trimRight = getTrimLength(sequenceDocument,false);
                        // Trim lengths are in the read's own direction, so for a reversed read the
                        // two trims swap. Example: a reversed read with left trim 4 and right trim
                        // 7 loses 7 leading gaps and 4 trailing gaps.
                        if(trimLeft > 0 || trimRight > 0) {
                            AlignmentOffset offset = computeOffset(readMapper, read);
                            if(read.reversed) {
                                int tmp = trimLeft;
                                //noinspection SuspiciousNameCombination
                                trimLeft = trimRight;
                                trimRight = tmp;
                            }
                            offset.leadingGaps -= trimLeft;
                            offset.trailingGaps -= trimRight;

                            // On a circular reference, a row pushed before the origin wraps to the
                            // end instead of widening the contig.
                            adjustForCircularOrigin(readMapper, offset, referenceOffset.getTrailingGapsStartIndex());
                            if(offset.leadingGaps < smallestPosition) {
                                smallestPosition = offset.leadingGaps;
                            }
                            if(offset.trailingGaps < rightmostPosition) {
                                rightmostPosition = offset.trailingGaps;
                            }
                        }
                    }
                }

                // Example: a most negative leading value of -6 means every row, the reference
                // included, needs 6 extra leading gaps.
                if(smallestPosition < 0) {
                    trimToRemoveFromBothEnds = -smallestPosition;
                }
                if(rightmostPosition < 0) {
                    trimToRemoveFromRightEnd = -rightmostPosition;
                }

                // The collation pass below must read the reads again from the first one.
                readMapper.rewindInput();
            }

            // The reference row gets the same widening that buildMappedDocument later adds to
            // every read row; both are zero without reattachment.
            referenceOffset.leadingGaps += trimToRemoveFromBothEnds;
            referenceOffset.trailingGaps += trimToRemoveFromRightEnd;

            innerProgress.beginSubtask("Creating gapped reference sequence");

            final SequenceCharSequence referenceSequenceCS = referenceOffset.toGappedSequence();

            SequenceDocument referenceSequenceDoc = SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(referenceSequenceForThisContig, referenceSequenceCS);

            // On a circular reference, any read row whose leading gaps reach the circular length
            // is an error. A linear reference uses Integer.MAX_VALUE, so the check in processPair
            // never fires.
            final int positionsToTryToGetToStartWhenCreatingFinalContigs;
            if(readMapper.circular) {
                positionsToTryToGetToStartWhenCreatingFinalContigs = referenceSequenceCS.getTrailingGapsStartIndex();

                builder.setCircularAlignmentLength(referenceSequenceCS.getTrailingGapsStartIndex());
            }
            else {
                positionsToTryToGetToStartWhenCreatingFinalContigs = Integer.MAX_VALUE;
            }

            builder.addAlignmentReferenceSequence(referenceSequenceDoc, ProgressListener.EMPTY);

            final int finalLeadingGapsToAddToEntireContig = trimToRemoveFromBothEnds;
            final int finalTrailingGapsToAddToEntireContig = trimToRemoveFromRightEnd;


          // Read rows are built on up to eight worker threads and added to the builder from
          // processPair. A pair is queued as one item, so both rows go in together.
          MultiThreadedProcessingSystem<ReadMappingPair> formatter = new MultiThreadedProcessingSystem<ReadMappingPair>("MapperCollation", 1000, 100, Math.min(8, MultiThreadedTask.getNumberOfProcessors())) {
              public void processPair(ReadMappingPair x) throws DocumentOperationException {

                  AssemblySequencePosition sequenceAndPosition = x.sequence;
                  SequenceDocument docWithGapsForContigBuilding = buildMappedDocument(cacheGappedSequences, readMapper, sequenceAndPosition, reattachTrimmedEnds, finalLeadingGapsToAddToEntireContig, finalTrailingGapsToAddToEntireContig, referenceSequenceCS);

                  if(docWithGapsForContigBuilding.getCharSequence().getLeadingGapsLength() >= positionsToTryToGetToStartWhenCreatingFinalContigs) {
                      throw new IllegalStateException("Got leading gaps = " + docWithGapsForContigBuilding.getCharSequence().getLeadingGapsLength() + " but expected less than " + positionsToTryToGetToStartWhenCreatingFinalContigs +
                        " circular=" + readMapper.circular + " refLength=" + readMapper.referenceLength + "/" + readMapper.realReferenceLength + " trim=" + sequenceAndPosition.trimEnd + "/" +sequenceAndPosition.leftOffset + " position=" + sequenceAndPosition.position +
                            " finalLeadingGapsToAddToEntireContig=" + finalLeadingGapsToAddToEntireContig + " finalTrailingGapsToAddToEntireContig=" + finalTrailingGapsToAddToEntireContig +
                      " reattachTrimmedEnds=" + reattachTrimmedEnds + " positionOffsetBackwards=" + sequenceAndPosition.positionOffsetBackwards);
                  }
                  // A pair is added with both expected distances; a lone read is added on its own.
                  if(x.mate != null) {
                      SequenceDocument mateDocWithGapsForContigBuilding =  buildMappedDocument(cacheGappedSequences, readMapper, x.mate, reattachTrimmedEnds, finalLeadingGapsToAddToEntireContig, finalTrailingGapsToAddToEntireContig, referenceSequenceCS);
                      builder.addSequenceWithMate(docWithGapsForContigBuilding, mateDocWithGapsForContigBuilding, sequenceAndPosition.mateDistance, x.mate.mateDistance, ProgressListener.EMPTY);
                  }
                  else {
                      builder.addSequence(docWithGapsForContigBuilding, ProgressListener.EMPTY);
                  }
              }

                // Hook the processing system calls for each queued item; all the work happens in
                // processPair.
                @Override
                public void b(ReadMappingPair x) throws DocumentOperationException {
                    processPair(x);
                }
            };

            innerProgress.beginSubtask("Collating results");
            int countdown = 1000;

            long tt = DebugLog.startTimer();

            // Reads come from the mapper in stored order, where a read with a non-negative
            // sourceIndex is immediately followed by its mate, because recordPairedHits and
            // addContigReads add mates as consecutive entries.
            for(int i=0; i<numberOfReads; i++) {
                if(countdown-- <= 0) {
                    innerProgress.setMessage(String.format("Done %,d of %,d", i - i % 1000, numberOfReads));
                    if(innerProgress.setProgress(i, numberOfReads)) {
                        throw new DocumentOperationException.Canceled();
                    }
                    countdown = 1000;
                }


                final AssemblySequencePosition sequenceAndPosition = readMapper.readNext();
                if (sequenceAndPosition.sourceIndex >= 0) {

                    AssemblySequencePosition mate = readMapper.readNext();
                    // The first read's sourceIndex must equal the next record's refSeqOffset;
                    // anything else means the stored order no longer pairs them.
                    if(sequenceAndPosition.sourceIndex != mate.refSeqOffset) {
                        throw new IllegalStateException("mateSeqAndPosition expected=" + sequenceAndPosition.sourceIndex + " but got " + mate.refSeqOffset);
                    }

                    formatter.add(new ReadMappingPair(sequenceAndPosition, mate));
                    // The mate has been consumed here, so the loop counter skips it.
                    i++;
                }
                else {
                    formatter.add(new ReadMappingPair(sequenceAndPosition, null));
                }

            }


            // Blocks until every queued item has been added to the builder.
            formatter.waitForCompletion();

            DebugLog.logElapsed(tt, 0L, "collate");


            // collateTime here counts everything since the method started, reference loading
            // included.
            state.collateTime += System.currentTimeMillis() - startTime;

            innerProgress.beginSubtask("Creating contig");


            long createDocStartTime = System.currentTimeMillis();

            DefaultAlignmentDocument contigDocument = builder.toAlignmentDocument(innerProgress);
            // Row 0 of the new document is linked to the input reference at the revision read
            // above.
            contigDocument.setReferencedSequence(0, referencedDoc, revisionNumber);


            state.createDocumentTime += System.currentTimeMillis() - createDocStartTime;

            if(readMapper.circular) {
                contigDocument.setCircularLength(referenceSequenceCS.getTrailingGapsStartIndex());
            }


            contigDocument.setContig(true);


            innerProgress.beginSubtask("Saving contig");

            // The mapper is released before the callback receives the contig, so the state no
            // longer holds it while the contig is saved.
            state.referenceStates[referenceSequenceIndex].cleanup();
            state.referenceStates[referenceSequenceIndex] = null;

            checkMemory(memoryCheckContig, "TEST_USED_MEMORY_AFTER_CREATING_CONTIG");


            state.callback.addContigDocument(contigDocument, null, false, innerProgress);
            return;
        }

        // Collation routes: index 0 holds the reference layout and index i+1 holds the layout of
        // read i.
        AlignmentOffset[] offsetArray = new AlignmentOffset[numberOfReads + 1];

        innerProgress.beginSubtask("Collating results");
        offsetArray[0] = referenceOffset;
        // buildOnDisk is passed as alreadyBuilt, so sorting is skipped for the builder route and
        // mates stay consecutive, as its loop below requires.
        collateResults(innerProgress, state, state.referenceStates[referenceSequenceIndex], numberOfReads, offsetArray, buildOnDisk);
        state.collateTime += System.currentTimeMillis() - startTime;

        String message = String.format("assembly of %,d reads", numberOfReads);

        innerProgress.beginSubtask("Fine tuning " + message);
        long fineTuneStartTime = System.currentTimeMillis();

        // Fine tuning runs only when shouldSkipReference holds for this mapper; the first timing
        // string it produces is kept for the report.
        if(state.shouldSkipReference(readMapper)) {
            String timeMetrics = timeMetrics(state.options, state.scores, offsetArray, innerProgress);
            if (state.fineTuneDescription == null) {
                state.fineTuneDescription = timeMetrics;
            }
        }

        state.fineTuneTime += System.currentTimeMillis() - fineTuneStartTime;

        // Trimmed ends are reattached to the offsets here, and every row is shifted when any row
        // reaches before column 0 or past the end.
        if(state.cancelled.get()) {
            adjustOffsets(readMapper, offsetArray);
        }


        innerProgress.beginSubtask("Creating contig sequences for " + message);


        long createSequencesStartTime = System.currentTimeMillis();


        // Both helpers read readMapper.reads, so they must be built before the list is released
        // below.
        MateIndexData pairedData = new MateIndexData(state, readMapper);
        ReferencedSequenceData referencedData = new ReferencedSequenceData(saveContigsOnDisk, readMapper);


        // Gapped rows are written to a temporary file in offset order, the read list is dropped,
        // and the rows are read back into sequences[1..n], so the list and the loaded rows are
        // never held together.
        File tmpFile = writeSequences(innerProgress, readMapper.reads, numberOfReads, offsetArray, cacheGappedSequences);
        readMapper.reads = null;
        AlignmentOffset offset = offsetArray[0];
        checkMemory(memoryCheckSaving, "TEST_USED_MEMORY_AFTER_SAVING_AFTER_COLLATION");
        SequenceDocument[] sequences = new SequenceDocument[numberOfReads + 1];
        SequenceCharSequence withTerminalGaps = offset.toGappedSequence();
        // The reference row is a copy of the reference with the computed gaps inserted.
        sequences[0] = SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(referenceSequenceForThisContig, withTerminalGaps);


        innerProgress.beginSubtask("Loading contig sequences for " + message);


        loadSequences(tmpFile, sequences, innerProgress);

        if(readMapper.circular) {
            for (SequenceDocument consensus : sequences) {
                if(consensus.getCharSequence().getLeadingGapsLength() >= withTerminalGaps.getTrailingGapsStartIndex()) {
                    throw new IllegalStateException("Got leading gaps = " + consensus.getCharSequence().getLeadingGapsLength() + " but expected less than " + withTerminalGaps.getTrailingGapsStartIndex());
                }
            }
        }


        state.createSequencesTime += System.currentTimeMillis() - createSequencesStartTime;

        DefaultAlignmentDocument contigDocument;
        // Builder route: rows are added in stored, unsorted order.
        if(buildOnDisk) {

            SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, true);
            if(readMapper.circular) {
                builder.setCircularAlignmentLength(withTerminalGaps.getTrailingGapsStartIndex());
            }
            builder.addAlignmentReferenceSequence(sequences[0], ProgressListener.EMPTY);
            boolean hasMates2 = pairedData.mateIndices != null;

            CompositeProgressListener innerProgress4 = new CompositeProgressListener(innerProgress, new double[]{4,5,1});

            innerProgress4.beginSubtask("Adding sequences to contig");

            // Rows are walked by read index i, which is row i+1. A paired read's mate must be the
            // very next read, so both rows are added together and the mate is skipped. Example:
            // mateIndices[4] must be 5, and rows 5 and 6 are added.
            for(int i=0; i<sequences.length-1;i++) {
                if(hasMates2  && pairedData.mateIndices[i] >= 0) {
                    if(pairedData.mateIndices[i] != i + 1) {
                        throw new IllegalStateException("pairedData.mateIndices[" + i + "]=" + pairedData.mateIndices[i]);
                    }
                    builder.addSequenceWithMate(sequences[i + 1], sequences[i + 2], pairedData.mateOffsets[i], pairedData.mateOffsets[i+1], ProgressListener.EMPTY);

                    i++;
                }
                else {
                    builder.addSequence(sequences[i + 1], ProgressListener.EMPTY);
                }
            }
            innerProgress4.beginSubtask("Creating contig");
            contigDocument = builder.toAlignmentDocument(innerProgress4);

            innerProgress4.beginSubtask("Saving contig");
            // Later progress, including the callback's, continues inside the last builder stage.
            innerProgress = innerProgress4;
        }
        else {
            innerProgress.beginSubtask("Creating document for " + message);
            long startTime1 = System.currentTimeMillis();

            // In-memory route: one document over all rows, then mate links and per-read document
            // links are set, with row numbers shifted by one for the reference.
            contigDocument =  new DefaultAlignmentDocument(null, sequences);

            if(innerProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            pairedData.applyMates(contigDocument);

            referencedData.applyReferences(contigDocument);

            state.createDocumentTime += System.currentTimeMillis() - startTime1;
            contigDocument.setContigReferenceSequenceIndex(0);
        }
        contigDocument.setReferencedSequence(0, referencedDoc, revisionNumber);

        if(readMapper.circular) {
            contigDocument.setCircularLength(withTerminalGaps.getTrailingGapsStartIndex());
        }

        contigDocument.setContig(true);

        state.referenceStates[referenceSequenceIndex].cleanup();
        state.referenceStates[referenceSequenceIndex] = null;

        checkMemory(memoryCheckContig, "TEST_USED_MEMORY_AFTER_CREATING_CONTIG");

        state.callback.addContigDocument(contigDocument, null, false, innerProgress);
    }

    /**
     * Work item for the streaming route: a read and its mate, or a null mate for a lone read.
     */
    private static class ReadMappingPair {
        AssemblySequencePosition sequence;
        AssemblySequencePosition mate;
        private ReadMappingPair(AssemblySequencePosition sequence, AssemblySequencePosition mate) {
            this.mate = mate;
            this.sequence = sequence;
        }
    }
    /**
     * Builds one gapped read row for the streaming route. It computes the read's offset; when
     * trimmed ends are reattached, it moves the row ends outward, drops gap entries inside the
     * restored left part and switches to the full sequence, reverse-complemented for reversed
     * reads. After circular wrapping it adds the contig-wide widening. An IllegalArgumentException
     * from row building is rethrown with the reference lengths and circular flag in its message.
     */
    private SequenceDocument buildMappedDocument(boolean cacheGappedSequences, ReadMapper readMapper, AssemblySequencePosition sequenceAndPosition, boolean reattachTrimmedEnds, int finalLeadingGapsToAddToEntireContig, int finalTrailingGapsToAddToEntireContig, SequenceCharSequence referenceSequenceCS) throws DocumentOperationException {

        AlignmentOffset alignment = computeOffset(readMapper, sequenceAndPosition);


        if(reattachTrimmedEnds && sequenceAndPosition.enabled) {
            SequenceDocument doc = sequenceAndPosition.sequenceDocument;
            SequenceCharSequence trimmedSeq = doc.getCharSequence();
            int trimLeft = getTrimLength(doc,true);
            int trimRight = getTrimLength(doc,false);
            if(trimLeft > 0 || trimRight > 0) {
                if(sequenceAndPosition.reversed) {
                    int tmp = trimLeft;
                    //noinspection SuspiciousNameCombination
                    trimLeft = trimRight;
                    trimRight = tmp;
                }
                alignment.leadingGaps -= trimLeft;
                alignment.trailingGaps -= trimRight;

                // Remove the gaps that were in the original unadjusted sequence from the left trim
                alignment.gaps = alignment.gaps.removeLeading(trimLeft);
                alignment.sequence = trimmedSeq;
                if(sequenceAndPosition.reversed) {
                    alignment.sequence = reverseComplementOf(trimmedSeq);
                }
            }
        }
        adjustForCircularOrigin(readMapper, alignment, referenceSequenceCS.getTrailingGapsStartIndex());


        alignment.leadingGaps += finalLeadingGapsToAddToEntireContig;
        alignment.trailingGaps += finalTrailingGapsToAddToEntireContig;

       try {
           return buildDocument(sequenceAndPosition, alignment, cacheGappedSequences);
       }
       catch (IllegalArgumentException e) {
           throw new IllegalArgumentException("In contig " +readMapper.referenceLength + "/" + readMapper.realReferenceLength + " circular=" + readMapper.circular + " " + e.getMessage(), e);
       }
    }

    /**
     * Example: with trailingGapsStartIndex 1000, leading gaps of -30 become 970 and trailing gaps
     * drop by 1000. Linear references and non-negative positions are left alone.
     */
    private static void adjustForCircularOrigin(ReadMapper readMapper, AlignmentOffset alignment, int trailingGapsStartIndex) {
        if(readMapper.circular && alignment.leadingGaps < 0) {
            alignment.leadingGaps += trailingGapsStartIndex;
            alignment.trailingGaps -= trailingGapsStartIndex;
        }
    }

    /**
     * Memory check used with the limits above. With a non-zero limit, it repeatedly collects
     * garbage, waits about a second and compares used memory, returning as soon as usage is under
     * the limit. If usage stays at or above the limit past the time limit, it throws with the last
     * measurement.
     */
    private static void checkMemory(long limit, String description) {
        if(limit == 0) {
            return;
        }
        long start = System.currentTimeMillis();
        long memorySize;
        do {
            System.gc();
            ThreadUtilities.sleep(500);
            System.gc();
            ThreadUtilities.sleep(500);
            memorySize = SystemUtilities.getUsedMemory();
            DebugLog.logAtLevel(1, description + ": used memory = " + StringUtilities.commaFormat(memorySize) + " and expected =" + StringUtilities.commaFormat(limit));
            if(memorySize < limit) {
                return;
            }
        } while(System.currentTimeMillis() <= start + 100000); // Timeout after 100 seconds
        throw new RuntimeException(description + ": Used memory is " + StringUtilities.commaFormat(memorySize) + " but expected less than " + StringUtilities.commaFormat(limit));
    }

    /**
     * Maps each read to its mate's row in the sorted contig for the in-memory route, using the
     * positions table built in collateResults. Both arrays stay null when no pair was recorded
     * (state.finished unset), and applyMates then does nothing.
     */
    private static class MateIndexData {
        /**
         * Index of each read's mate, or -1 when a read has no mate
         */
        int[] mateIndices;

        /**
         * Expected mate distance per read, meaningful only where mateIndices is non-negative.
         */
        int[] mateOffsets;



        private MateIndexData(AssemblyState2 state, ReadMapper readMapper) {
            if (state.finished.get()) {
                mateIndices = new int[readMapper.readCount];
                mateOffsets = new int[readMapper.readCount];
                Arrays.fill(mateIndices, -1);
                for (int i = 0; i < readMapper.readCount; i++) {
                    AssemblySequencePosition currentSequenceAndPosition = readMapper.reads.get(i);
                    if(currentSequenceAndPosition.sourceIndex >= 0) {
                        // sourceIndex holds the mate's index at insertion time; positions turns it
                        // into the mate's sorted index.
                        int mateIndex = readMapper.positions[currentSequenceAndPosition.sourceIndex];
                        mateIndices[i] = mateIndex;
                        mateOffsets[i] = currentSequenceAndPosition.mateDistance;
                    }
                }
            }
        }

        private void  applyMates(SequenceAlignmentDocument doc) {
            if(mateIndices != null) {
                for (int i = 0; i < mateIndices.length; i++) {
                    if (mateIndices[i] >= 0) {
                        // Both read indices are shifted by one because row 0 is the reference.
                        doc.setMates(1 + i, 1 + mateIndices[i], mateOffsets[i]);
                    }
                }
            }
        }
    }

    /**
     * Collects each read's link to its source document, only when contigs are treated as saved on
     * disk. The array is created at the first read that has a link; from then on each later read's
     * link, null or not, is stored at its index, and earlier reads stay null.
     */
    private static class ReferencedSequenceData {
        SequenceAlignmentDocument.ReferencedSequence[] referencedSequences = null;

        private ReferencedSequenceData(boolean cacheGappedSequences, ReadMapper readMapper) {
            if (!cacheGappedSequences) {
                return;
            }
            for (int i = 0; i < readMapper.readCount; i++) {
                AssemblySequencePosition read = readMapper.reads.get(i);
                if (referencedSequences != null || read.referenceSequence != null) {
                    if (referencedSequences == null) {
                        referencedSequences = new SequenceAlignmentDocument.ReferencedSequence[readMapper.readCount];
                    }
                    referencedSequences[i] = read.referenceSequence;
                }
            }
        }

        private void applyReferences(SequenceAlignmentDocument doc) {
            if(referencedSequences != null) {
                for (int i = 0; i < referencedSequences.length; i++) {
                    if (referencedSequences[i] != null) {
                        doc.setReferencedSequence(1 + i, referencedSequences[i]);
                    }
                }
            }
        }
    }

    /**
     * Loop run by each mapping worker. Under the state.reads monitor it takes the next read or
     * pair with its running index, so each read is handled once and each index is unique, then it
     * aligns outside the lock. Input contigs go to addContigReads, paired reads are placed as a
     * pair or as singles, and single reads take the best hit or, in the two alternate modes, all
     * hits. Counters and ReadMappers are updated under countLock, and the result stager under
     * progressLock.
     */
    private void mapReadsWorker(AssemblyState2 state, BlastOutput.Settings settings, boolean reportProgress) throws DocumentOperationException {

        try {
            // Each worker copies the shared settings because it sets its own Random and gathers
            // its own statistics; the statistics are merged back at the end.
            BlastOutput.Settings alignmentSettings = new BlastOutput.Settings(settings);

            long last = System.currentTimeMillis();
            boolean keepSequenceDoc = state.shouldBuildContigsOnDisk();
            boolean usePairedReads = state.options.isUsePairedReads();
            boolean onlyMapPairedHitsReference = state.options.isOnlyMapPairedHitsReference();

            while (true) {
                AssemblerInput.Read readPair;
                long currentRunningMappedCount;
                synchronized (state.reads) {
                    // useAlternateMode is set by a worker that failed; the others stop at their
                    // next read.
                    if(state.useAlternateMode) {
                        break;
                    }
                    if (!state.reads.hasNext()) {
                        break;
                    }

                    readPair = state.reads.getNextReadPair();
                    currentRunningMappedCount = state.mappedCount++;
                }
                ReadStager.ReadSelection originalReadSelection = new ReadStager.ReadSelection(readPair, currentRunningMappedCount);
                // The seed comes from the running index, which is narrowed from long to int first.
                alignmentSettings.setRandom(new Random(seed + hashSeed((int)currentRunningMappedCount)));
                // Progress is handled at most every 100 ms: worker 0 reports it, and the others
                // only check for cancellation.
                if(System.currentTimeMillis() > last + 100) {
                    last = System.currentTimeMillis();
                    if(reportProgress) {
                        state.reportInitialProgress();
                    }
                    else if(state.progressListener.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
                SequenceAlignmentDocument contig = readPair.getContig();
                // Reads arriving as an input contig are placed by addContigReads and skip the
                // per-read search.
                if(contig != null) {
                    addContigReads(currentRunningMappedCount, originalReadSelection, readPair, contig, readPair.getIndexOfAssemblyReferenceSequenceForContig(), state, alignmentSettings);
                    continue;
                }
                NucleotideSequenceDocument original = readPair.getReadNormalized();
                // Links to source documents are kept only when contigs are built on disk, where
                // ReferencedSequenceData later uses them.
                SequenceAlignmentDocument.ReferencedSequence originalRef = keepSequenceDoc ? readPair.getReadReferencedDocumentNormalized() : null;

                NucleotideSequenceDocument mate = readPair.getMateNormalized();

                // Trim regions are removed before searching. trimmedSequence returns null for a
                // missing mate, which selects the single-read path below.
                SequenceCharSequence originalSequence = trimmedSequence(original, state);

                SequenceCharSequence mateSequence = trimmedSequence(mate, state);

                alignmentSettings.setPairedSearch(false);
                if (mateSequence != null) {

                    SequenceAlignmentDocument.ReferencedSequence mateRef = keepSequenceDoc ? readPair.getMateReferencedDocumentNormalized() : null;

                    int expectedDistance = readPair.getExpectedMateDistanceNormalized();

                    // Copy counts start at 1 and are recounted from the placements when paired
                    // search is used.
                    int totalOriginalCopies = 1;
                    int totalMateCopies = 1;

                    boolean reverseHitsAreKnown = false;
                    BlastOutput.Hit blastResult1;
                    BlastOutput.Hit blastResult2;
                    if (usePairedReads) {

                        List<BlastOutput.PairedHit> placements = state.matcher.findPairedHits(originalSequence, mateSequence, expectedDistance, alignmentSettings, onlyMapPairedHitsReference, state.useMode1 || state.useMode2);

                        // On non-final passes with keepAllMatches, every placement is stored under
                        // the read's running index. On fine-tuned passes, the stored placements
                        // win if their best score beats the new best by more than 10%.
                        if(state.keepAllMatches ) {
                            if(!state.fineTuneEnabled) {
                                state.matchIndex.storePlacements(currentRunningMappedCount, placements);
                            }
                        }
                        else if(state.fineTuned) {
                            List<BlastOutput.PairedHit> knownHits = state.getPlacements(currentRunningMappedCount);
                            if(isSignificantlyBetter(knownHits.get(0).score, placements.get(0).score)) {
                                placements = knownHits;
                                reverseHitsAreKnown = true;
                            }
                        }

                        // In useMode2, a pair with several placements gets a single placement with
                        // no hits, so both reads end up unused below.
                        if(state.useMode2 && placements.size() > 1) {
                            placements = Collections.singletonList(new BlastOutput.PairedHit(null, null, 0.0f, 0)); // Unusable best hit
                        }
                        BlastOutput.PairedHit bestPlacement = placements.get(0);

                        blastResult1 = bestPlacement.first;
                        blastResult2 = bestPlacement.second;

                        // Copy counts are the number of placements that include each read.
                        // Example: three placements, one of which lacks the mate, give 3 and 2.
                        totalOriginalCopies = 0;
                        totalMateCopies = 0;
                        for(BlastOutput.PairedHit p : placements) {
                            if(p.first!=null) {
                                totalOriginalCopies++;
                            }
                            if(p.second!=null) {
                                totalMateCopies++;
                            }

                        }

                        // Placements after the best are recorded as extra copies without raising
                        // the placed-read counter; they go in as a pair only when both hits are on
                        // the same reference.
                        if(placements.size() > 1) {
                            synchronized (state.countLock) {
                                for (int i = 1; i < placements.size(); i++) {
                                    BlastOutput.PairedHit hitPair = placements.get(i);
                                    BlastOutput.Hit hit1 = hitPair.first;
                                    BlastOutput.Hit hit2 = hitPair.second;

                                    if (hit1 != null && hit2 != null && hit1.sequenceId == hit2.sequenceId) {
                                        recordPairedHits(reverseHitsAreKnown, hit1, original, originalSequence, originalRef, hit2, mate, mateSequence, mateRef, expectedDistance, state, false, readPair, false, totalOriginalCopies, totalMateCopies);
                                    } else {
                                        if (hit1 != null) {
                                            recordSingleHit(reverseHitsAreKnown, hit1, originalReadSelection.asRead(), original, originalSequence, originalRef, state, false, totalOriginalCopies, false);
                                        }
                                        if (hit2 != null) {
                                            recordSingleHit(reverseHitsAreKnown, hit2, originalReadSelection.asMate(), mate, mateSequence, mateRef, state, false, totalMateCopies, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Without paired search each read is searched alone, which useMode1 does
                        // not allow.
                        if (state.useMode1) {
                            throw new IllegalStateException("options shouldn't allow multi-mapping with disabled paired reads");
                        }


                        blastResult1 = state.matcher.findBestHit(originalSequence, alignmentSettings);

                        blastResult2 = state.matcher.findBestHit(mateSequence, alignmentSettings);

                        if(state.keepAllMatches ) {
                            if(!state.fineTuneEnabled) {
                                state.matchIndex.storeHits(currentRunningMappedCount, Arrays.asList(new BlastOutput.Hit[]{blastResult1, blastResult2}));
                            }
                        }
                        else if(state.fineTuned) {
                            // Stored hits replace the new ones only if they placed at least one
                            // read, at least as many as the new search, and each one is better by
                            // isBetterHit.
                            List<BlastOutput.Hit> hits = state.getReadMatches(currentRunningMappedCount);
                            BlastOutput.Hit prev1 = hits.get(0);
                            BlastOutput.Hit prev2 = hits.get(1);
                            int totalCount = (prev1==null ? 0 : 1) + (prev2==null ? 0 : 1);

                            if(totalCount >= 1 && totalCount >= (blastResult1==null ? 0 : 1) + (blastResult2==null ? 0 : 1)
                                    && isBetterHit(prev1, blastResult1) && isBetterHit(prev2, blastResult2)) {
                                blastResult1 = prev1;
                                reverseHitsAreKnown = true;
                                blastResult2 = prev2;
                            }
                        }
                    }

                    // Used-read bookkeeping runs before placement; the last argument is the larger
                    // hit position when both reads hit, and Integer.MAX_VALUE otherwise.
                    recordUnmatched(state, originalReadSelection, blastResult1 != null, blastResult2 != null, blastResult1 != null && blastResult2 != null ? Math.max(blastResult1.sequencePosition, blastResult2.sequencePosition) : Integer.MAX_VALUE);
                    // A pair landing on one reference is recorded together and sets
                    // state.finished, so mate tables are built later.
                    if (blastResult1 != null && blastResult2 != null && blastResult1.sequenceId == blastResult2.sequenceId) {
                        synchronized (state.countLock) {
                            state.finished.set(true);
                            recordPairedHits(reverseHitsAreKnown, blastResult1, original, originalSequence, originalRef, blastResult2, mate, mateSequence, mateRef, expectedDistance, state, false, readPair, true, totalOriginalCopies, totalMateCopies);
                            continue;
                        }
                    }
                    // Neither read placed: both count toward matchedReads, and the pair goes to
                    // the unused list as one selection.
                    if (blastResult1 == null && blastResult2 == null) {
                        synchronized (state.countLock) {
                            state.matchedReads += 2;
                        }
                        synchronized (state.progressLock) {
                            state.currentResult.addUnused(originalReadSelection);
                            continue;
                        }
                    }
                    assert !onlyMapPairedHitsReference;

                    // Remaining case: a pair split across references or with one read unplaced.
                    // Each read is handled on its own, and a null hit sends just that read to the
                    // unused list.
                    recordSingleHit(reverseHitsAreKnown, blastResult1, originalReadSelection.asRead(), original, originalSequence, originalRef, state, false, totalOriginalCopies, true);
                    recordSingleHit(reverseHitsAreKnown, blastResult2, originalReadSelection.asMate(), mate, mateSequence, mateRef, state, false, totalMateCopies, true);
                    continue;
                }

                boolean reverseHitsAreKnown = false;
                // Default single-read path: best hit only, with the same store-or-replace rule as
                // for pairs.
                if (!state.useMode1 && !state.useMode2) {

                    BlastOutput.Hit blastResult = state.matcher.findBestHit(originalSequence, alignmentSettings);
                    if(state.keepAllMatches) {
                        if(!state.fineTuneEnabled) {
                            state.matchIndex.storeHits(currentRunningMappedCount, Collections.singletonList(blastResult));
                        }
                    }
                    else if(state.fineTuned) {
                        BlastOutput.Hit prev = state.getReadMatches(currentRunningMappedCount).get(0);
                        // A stored hit replaces the new one when the new search found nothing or
                        // the stored score is more than 10% higher.
                        if(prev != null && (blastResult == null || isSignificantlyBetter(prev.score, blastResult.score))) {
                            blastResult = prev;
                            reverseHitsAreKnown = true;
                        }
                    }
                    recordUnmatched(state, originalReadSelection, blastResult != null, false, Integer.MAX_VALUE);
                    recordSingleHit(reverseHitsAreKnown, blastResult, originalReadSelection, original, originalSequence, originalRef, state, false, 1, true);
                    continue;
                }

                // The alternate modes search all hits. useMode2 rejects a read with more than one
                // hit by falling through to the null hit below, which marks the read unused.
                List<BlastOutput.Hit> blastResults = state.matcher.findHits(originalSequence, alignmentSettings);
                if(state.keepAllMatches) {
                    if(!state.fineTuneEnabled) {
                        state.matchIndex.storeHits(currentRunningMappedCount, blastResults);
                    }
                }
                else if(state.fineTuned) {
                    List<BlastOutput.Hit> prevBest = state.getReadMatches(currentRunningMappedCount);
                    if(!prevBest.isEmpty() && (blastResults.isEmpty() || isSignificantlyBetter(prevBest.get(0).score, blastResults.get(0).score))) {
                        blastResults = prevBest;
                        reverseHitsAreKnown = true;
                    }
                }
                if(!blastResults.isEmpty() && (!state.useMode2 || blastResults.size() <= 1)) {
                    recordUnmatched(state, originalReadSelection, true, false, Integer.MAX_VALUE);

                    // Every hit is recorded with the total hit count as its copy count, but only
                    // the first raises the placed-read counter.
                    for (int i=0; i<blastResults.size(); i++) {
                        recordSingleHit(reverseHitsAreKnown, blastResults.get(i), originalReadSelection, original, originalSequence, originalRef, state, false, blastResults.size(), i==0);
                    }
                    continue;
                }
                recordSingleHit(reverseHitsAreKnown, null, originalReadSelection, original, originalSequence, originalRef, state, false, 1, true);
            }
            // Statistics are merged under the shared settings' monitor because all workers add to
            // it.
            synchronized(settings) {
                settings.getStatistics().add(alignmentSettings.getStatistics());
            }
        } catch(DocumentOperationException e) {
            synchronized(state.reads) {
                state.useAlternateMode = true;
            }
            throw e;
        } catch(RuntimeDocumentOperationException e) {
            synchronized(state.reads) {
                state.useAlternateMode = true;
            }
            throw e.getCause();
        }

    }

    /**
     * Returns true whenever the new hit is null, even if the old one is also null. Otherwise an
     * absent old hit loses, and two present hits are compared with the 10% margin.
     */
    private static boolean isBetterHit(BlastOutput.Hit hit, BlastOutput.Hit blastResult) {
        if(blastResult == null) {
            return true;
        }
        else if(hit == null) {
            return false;
        }
        return isSignificantlyBetter(hit.score, blastResult.score);
    }

    /**
     * Example: against a new score of 100, the old score must be above 110; 110 itself is not
     * enough.
     */
    private static boolean isSignificantlyBetter(float oldMatch, float newMatch) {
        return oldMatch > newMatch * 1.1;
    }

    /**
     * Adds placed reads to the used list when used reads are being saved. The whole selection is
     * added when the read has no mate, mates are included, or both reads were placed; otherwise
     * only the placed half goes in.
     */
    private void recordUnmatched(AssemblyState2 state, ReadStager.ReadSelection read, boolean matched1, boolean matched2, int positions) throws DocumentOperationException {
        if(state.saveUsedReads && (matched1 || matched2)) {
            synchronized (state.countLock) {
                if(read.getRead().getMate() == null || state.saveUsedReadsIncludeMates || matched1 && matched2) {
                    state.currentResult.addUsed(read);
                }
                else {
                    if(matched1) {
                        state.currentResult.addUsed(read.asRead());
                    }
                    if(matched2) {
                        state.currentResult.addUsed(read.asMate());
                    }
                }
            }
        }
    }

    /**
     * Pairs a contig row's leading gap count with its row index, so rows can be sorted by start
     * column.
     */
    private static class GapPosition {
        int leadingGaps;
        int sequenceIndex;

        private GapPosition(int leadingGaps, int sequenceIndex) {
            this.leadingGaps = leadingGaps;
            this.sequenceIndex = sequenceIndex;
        }
    }

    /**
     * Places every read of an input contig. When the contig belongs to an assembly reference,
     * reads keep their columns, which are converted to reference positions and gap lists.
     * Otherwise the contig's consensus is searched and every row is placed with that one hit. In
     * both cases positions are sorted by sourceIndex so mates sit side by side, then added to the
     * ReadMapper under countLock with new indices and mate links.
     */
    private void addContigReads(long currentRunningMappedCount, ReadStager.ReadSelection originalReadSelection, AssemblerInput.Read readPair, SequenceAlignmentDocument contig, int indexOfAssemblyReferenceSequenceForContig, AssemblyState2 state, BlastOutput.Settings matchSettings) throws DocumentOperationException {

        List<AssemblySequencePosition> contigPositions = new ArrayList<AssemblySequencePosition>();
        boolean reversedHitsAreKnown = false;
        ReadMapper readMapper;
        GapPosition[] sortedSequenceIndices;
        if(indexOfAssemblyReferenceSequenceForContig >= 0) {
            readMapper = state.referenceStates[indexOfAssemblyReferenceSequenceForContig];

            int alignmentReferenceIndex = contig.getContigReferenceSequenceIndex();
            int originalSequenceCount = contig.getNumberOfSequences();
            // One slot for each row except the one at the contig's reference index.
            sortedSequenceIndices = new GapPosition[originalSequenceCount - 1];
            int sortedIndex = 0;
            for(int seqIndex=0; seqIndex<originalSequenceCount; seqIndex++) {
                if(seqIndex != alignmentReferenceIndex) {
                    SequenceCharSequence seqCharSequence = ((NucleotideSequenceDocument)contig.getSequence(seqIndex)).getCharSequence();
                    sortedSequenceIndices[sortedIndex++] = new GapPosition(seqCharSequence.getLeadingGapsLength(), seqIndex);
                }
            }

            // Rows are sorted by starting column, so one forward walk over the reference row can
            // convert every start into a reference position.
            GeneralUtilities.sort(sortedSequenceIndices, new Comparator<GapPosition>() {
                public int compare(GapPosition o1, GapPosition o2) {
                    return o1.leadingGaps - o2.leadingGaps;
                }
            });

            SequenceCharSequence charSequence = contig.getSequence(contig.getContigReferenceSequenceIndex()).getCharSequence();

            int currentAlignmentPosition = 0;
            int currentReferencePosition = 0;

            GapTracker referenceGaps = reversedHitsAreKnown ? readMapper.consensusAssembly : readMapper.referenceAssembly;
            // The reference row's own end gaps are recorded in the gap tracker.
            referenceGaps.addEndGaps(charSequence.getLeadingGapsLength(), charSequence.getTrailingGapsLength());

            for(int index = 0; index<originalSequenceCount - 1; index++) {
                // Cancellation is polled every 100 rows.
                if(index > 0 && index % 100==0 && state.progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                int sequenceIndex = sortedSequenceIndices[index].sequenceIndex;
                NucleotideSequenceDocument seqDoc = (NucleotideSequenceDocument)contig.getSequence(sequenceIndex);
                int leadingGapsLength = seqDoc.getCharSequence().getLeadingGapsLength();

                NucleotideSequenceDocument seqDocNoGaps = (NucleotideSequenceDocument) SequenceExtractionUtilities.removeGaps(seqDoc, false);
                SequenceCharSequence seqCharSequenceNoGaps = SequenceCharSequence.valueOf(seqDoc.getCharSequence().getInternalCharSequence());

                AssemblySequencePosition newPosition = new AssemblySequencePosition();
                newPosition.flagOne = reversedHitsAreKnown;
                newPosition.enabled = false; // Don't trim
                newPosition.position = leadingGapsLength;

                // Advance to the start of this read, counting reference positions on the way
                for(; leadingGapsLength > currentAlignmentPosition; currentAlignmentPosition++) {
                    // Reference bases count, and so do columns at or past the reference row's
                    // trailing gaps, so a read starting beyond the reference end still gets a
                    // position past its length. Example: with reference row AC--GT, a read
                    // starting at column 4 gets reference position 2.
                    if(currentAlignmentPosition >= charSequence.getTrailingGapsStartIndex() || !charSequence.isGap(currentAlignmentPosition)) {
                        currentReferencePosition++;
                    }
                }
                int gapEnd;
                // Counts the reference-row gap columns right at the read's start. Example: a read
                // starting at column 2 of AC--GT has two of them.
                for(gapEnd = currentAlignmentPosition; gapEnd < charSequence.getTrailingGapsStartIndex() && charSequence.isGap(gapEnd); gapEnd++) {}
                int countOfTrailingGaps = gapEnd - currentAlignmentPosition;

                newPosition.position = currentReferencePosition;
                newPosition.refSeqOffset = index;

                int currentGapLength = 0;
                int alignmentPosition = currentAlignmentPosition;
                int internalGapPosition = currentReferencePosition;
                GapList.Builder builder = new GapList.Builder();
                // Walks as many columns as the read's internal row and turns runs of internal
                // reference-row gaps into gap entries at the reference position where they occur.
                // Example: reference columns A--C under a read at position p give one entry of
                // length 2 at p+1.
                for(int index1 = 0; index1<seqCharSequenceNoGaps.length(); index1++) {
                    boolean isInternalGap = charSequence.isGap(alignmentPosition) && !charSequence.isEndGap(alignmentPosition);

                    if(isInternalGap) {
                        currentGapLength++;
                    }
                    if(!isInternalGap) {
                        if(currentGapLength > 0) {
                            builder.add(internalGapPosition, currentGapLength);
                        }
                        currentGapLength = 0;
                    }
                    if(!charSequence.isGap(alignmentPosition)) {
                        internalGapPosition++;
                    }
                    alignmentPosition++;
                }
                if(currentGapLength > 0) {
                    builder.add(internalGapPosition, currentGapLength);
                }
                newPosition.refSeqGaps = builder.build();


                // Gap columns at the read's start are taken off the position when the read starts
                // inside the reference row's leading gaps; otherwise they are kept as a backward
                // offset for computeOffset.
                if(countOfTrailingGaps > 0) {
                    if(currentAlignmentPosition < charSequence.getLeadingGapsLength()) {
                        newPosition.position -= countOfTrailingGaps;
                    }
                    else {
                        newPosition.positionOffsetBackwards = countOfTrailingGaps;
                    }
                }
                newPosition.sequenceDocument = seqDocNoGaps;
                newPosition.internalGaps = GapList.fromSequence(seqCharSequenceNoGaps);

                newPosition.sequenceCharSequence = seqDocNoGaps.getCharSequence();


                newPosition.referenceSequence = contig.getReferencedSequence(sequenceIndex);

                newPosition.flagTwo = true;


                int expectedMateDistance = contig.getMateExpectedDistance(sequenceIndex);
                int mateIndex = contig.getMateIndex(sequenceIndex);
                // Mate key: a pair in rows 3 and 7 gets keys 6 and 7, so sorting by sourceIndex
                // puts mates side by side. Rows without a mate get -1.
                if(expectedMateDistance == 0 && mateIndex < 0) {
                    newPosition.sourceIndex = -1;
                }
                else {
                    newPosition.mateDistance = expectedMateDistance;
                    newPosition.sourceIndex = mateIndex > sequenceIndex ? sequenceIndex*2 : mateIndex * 2 + 1;
                }

                contigPositions.add(newPosition);
            }


        }
        else {
            // No assembly reference: the whole contig is placed by its consensus.
            sortedSequenceIndices = null;

            boolean hasQuality = hasQualityOnAll(contig);

            // Map a single consensus of the contig instead of every read
            ConsensusOptions options = new ConsensusOptions(hasQuality, true, contig.getContigReferenceSequenceIndex() >= 0);

            // When not every read has qualities, a 75% threshold is used; gap columns are ignored
            // either way.
            if(!hasQuality) {
                options.setThresholdPercent(75);
            }
            options.setIgnoreGaps(true);


            SequenceDocument consensusSequence = (SequenceDocument) ConsensusGenerator.generate(contig, options, ProgressListener.EMPTY);

            // Gaps left in the consensus become N before the search.
            String consensusCharacters = consensusSequence.getCharSequence().toString().replace('-', 'N');

            BlastOutput.Hit bestMatch = state.matcher.findBestHit(consensusCharacters, matchSettings);
            if(state.keepAllMatches) {
                if(!state.fineTuneEnabled) {
                    state.matchIndex.storeHits(currentRunningMappedCount, Collections.singletonList(bestMatch));
                }
            }
            else if(state.fineTuned) {
                BlastOutput.Hit prev = state.getReadMatches(currentRunningMappedCount).get(0);
                if(prev != null && (bestMatch == null || isSignificantlyBetter(prev.score, bestMatch.score))) {
                    bestMatch = prev;
                    reversedHitsAreKnown = true;
                }
            }

            // Unplaceable consensus: every row of the contig counts toward matchedReads, and the
            // selection goes to the unused list once.
            if(bestMatch==null || bestMatch.score < 0) {
                synchronized (state.countLock) {
                    state.matchedReads += contig.getNumberOfSequences();
                }
                synchronized (state.progressLock) {
                    // All sequences in the contig are unused when we can't map the consensus to the reference
                    state.currentResult.addUnused(originalReadSelection);
                }
                return;
            }
            int referenceIndex = bestMatch.sequenceId;
            readMapper = state.referenceStates[referenceIndex];

            // Every row of the contig, the reference row included, is copied and placed with the
            // consensus hit; no gaps are added to the tracker here.
            synchronized(state.countLock) {
                for(int index = 0; index<contig.getNumberOfSequences(); index++) {
                    NucleotideSequenceDocument currentRead = (NucleotideSequenceDocument) SequenceUtilities.createSequenceCopy((NucleotideSequenceDocument) contig.getSequence(index));

                    AssemblySequencePosition read = createReadMapping(reversedHitsAreKnown, bestMatch, currentRead, currentRead.getCharSequence(), contig.getReferencedSequence(index), readMapper, false, index, false);
                    read.enabled = false; // Don't trim because it should already be trimmed
                    read.flagTwo = true;

                    int mateIndex = contig.getMateIndex(index);
                    int expectedMateDistance = contig.getMateExpectedDistance(index);
                    if(expectedMateDistance == 0 && mateIndex < 0) {
                        read.sourceIndex = -1;      // No mate
                    }
                    else {
                        if(mateIndex >= 0) {
                            read.sourceIndex = mateIndex > index ? index*2 : mateIndex * 2 + 1;
                        }
                        // Mate distances flip sign when the consensus hit is reversed.
                        if(bestMatch.reversed) {
                            expectedMateDistance = -expectedMateDistance;
                        }
                        read.mateDistance = expectedMateDistance;
                    }
                    contigPositions.add(read);
                }
            }
        }

        // Rows without a mate (-1) come first and each pair ends up adjacent; Collections.sort is
        // stable, so equal keys keep their order.
        Collections.sort(contigPositions, new Comparator<AssemblySequencePosition>() {
            @Override
            public int compare(AssemblySequencePosition s1, AssemblySequencePosition s2) {
                return s1.sourceIndex - s2.sourceIndex;
            }
        });

        // Each position gets the mapper's next index. refSeqOffset is read first to recover the
        // contig row, then overwritten. Mate links use the neighbour's new index, which works
        // because the sort made mates adjacent and both are added in this loop.
        synchronized (state.countLock) {
            GapTracker adjustAssemblyGaps = reversedHitsAreKnown ? readMapper.consensusAssembly : readMapper.referenceAssembly;
            for(AssemblySequencePosition position : contigPositions) {
                int readIndex = position.refSeqOffset;
                if(sortedSequenceIndices != null) {
                    readIndex = sortedSequenceIndices[readIndex].sequenceIndex;
                }
                position.refSeqOffset = readMapper.readCount;
               for(int j = 0; j<position.refSeqGaps.size(); j++) {
                   adjustAssemblyGaps.addGap(position.refSeqGaps.getPosition(j), position.refSeqGaps.getLength(j),position.refSeqOffset);
               }

                int mateIndex = contig.getMateIndex(readIndex);
                if(mateIndex >= 0) {
                    if(mateIndex > readIndex) {
                        position.sourceIndex = position.refSeqOffset + 1;
                    }
                    else  {
                        position.sourceIndex = position.refSeqOffset - 1;
                    }
                    state.finished.set(true);
                }
                state.unmatchedReads++;
                readMapper.addRead(position);
            }
        }
    }

    /**
     * True when every non-reference row is a graph sequence with qualities; a contig holding only
     * a reference row counts as true.
     */
    private static boolean hasQualityOnAll(SequenceAlignmentDocument seqs) {
        for(int i=0; i<seqs.getNumberOfSequences(); i++) {
            if(i != seqs.getContigReferenceSequenceIndex()) {
                SequenceDocument seqDoc = seqs.getSequence(i);
                if(!(seqDoc instanceof NucleotideGraphSequenceDocument) || !((NucleotideGraphSequenceDocument)seqDoc).hasSequenceQualities()) {
                    return false;
                }
            }
        }
        return true;
    }


    // Integer hash used to derive a per-read random seed
    private static int hashSeed(int value) {
        // Int arithmetic wraps, so every input, including a negative index from the long-to-int
        // narrowing, gives a defined value.
        value = (value+0x7ed55d16) + (value<<12);
        value = (value ^ 0xc761c23c) ^ (value>>19);
        value = (value + 0x165667b1) + (value<<5);
        value = (value + 0xd3a2646c) ^ (value<<9);
        value = (value + 0xfd7046c5) + (value<<3);
        value = (value ^ 0xb55a4f09) ^ (value>>16);
        return value;
    }

    /**
     * Adds both reads of a pair to the same ReadMapper at consecutive indices and links them both
     * ways; it throws if the hits are on different references. Callers hold countLock. The mate
     * distance sign follows each read's orientation. Example: an expected distance of 300 gives
     * the left read 300 when forward and -300 when reversed, and the right read -300 when forward
     * and 300 when reversed.
     */
    private void recordPairedHits(boolean reversedHitsAreKnown, BlastOutput.Hit blastResult1, NucleotideSequenceDocument original, SequenceCharSequence originalSequence, SequenceAlignmentDocument.ReferencedSequence origReference, BlastOutput.Hit blastResult2, NucleotideSequenceDocument mate, SequenceCharSequence mateSequence, SequenceAlignmentDocument.ReferencedSequence mateReference, int expectedMateDistance, AssemblyState2 state, boolean printMapping, AssemblerInput.Read readPair, boolean incrementMatchCount, int totalReadCount, int totalMateCount) throws DocumentOperationException {
        if(state.generateContigs()) {
            int sequenceID = blastResult1.sequenceId;
            if (sequenceID != blastResult2.sequenceId) {
                throw new IllegalStateException("blastResult2.sequenceID=" + blastResult2.sequenceId + " but blastResult1.sequenceID= " + blastResult1.sequenceId);
            }

            ReadMapper readMapper = state.referenceStates[sequenceID];
            int leftIndex = readMapper.readCount;
            int rightIndex = leftIndex + 1;
            AssemblySequencePosition leftReadPosition = createReadMapping(reversedHitsAreKnown, blastResult1, original, originalSequence, origReference, readMapper, true, leftIndex, printMapping);
            AssemblySequencePosition rightReadPosition = createReadMapping(reversedHitsAreKnown, blastResult2, mate, mateSequence, mateReference, readMapper, true, rightIndex, printMapping);

            leftReadPosition.copyCount = totalReadCount;
            rightReadPosition.copyCount = totalMateCount;

            leftReadPosition.sourceIndex = rightIndex;
            rightReadPosition.sourceIndex = leftIndex;


            leftReadPosition.mateDistance = leftReadPosition.reversed ? -expectedMateDistance : expectedMateDistance;
            rightReadPosition.mateDistance = rightReadPosition.reversed ? expectedMateDistance : -expectedMateDistance;


            readMapper.addRead(leftReadPosition);
            readMapper.addRead(rightReadPosition);
        }

        // The counter rises by two only when the caller asks, which it does for the best placement
        // but not for extra copies.
        if(incrementMatchCount) {
            state.unmatchedReads += 2;
        }
    }

    /**
     * A missing hit, or one scoring zero or less, sends the read to the unused list and raises
     * matchedReads. Otherwise, when generateContigs() holds, the read is appended under countLock
     * to its reference's ReadMapper at the next index, carrying its copy count.
     */
    private void recordSingleHit(boolean reversedHitsAreKnown, BlastOutput.Hit blastResult, ReadStager.ReadSelection readPair, NucleotideSequenceDocument original, SequenceCharSequence originalSequence, SequenceAlignmentDocument.ReferencedSequence origReference, AssemblyState2 state, boolean printMapping, int totalReadCount, boolean incrementMatchCount) throws DocumentOperationException {
        if(blastResult == null || blastResult.score <= 0) { // Non-positive score
            synchronized (state.countLock) {
                state.matchedReads++;
            }
            synchronized (state.progressLock) {
                state.currentResult.addUnused(readPair);
            }
        }
        else {
            int sequenceID = blastResult.sequenceId;
            ReadMapper readMapper = state.referenceStates[sequenceID];

            synchronized (state.countLock) {
                if(incrementMatchCount) {
                    state.unmatchedReads++;
                }

                int index = readMapper.readCount;
                if(state.generateContigs()) {
                    AssemblySequencePosition mapping = createReadMapping(reversedHitsAreKnown, blastResult, original, originalSequence, origReference, readMapper, true, index, printMapping);
                    mapping.copyCount = totalReadCount;
                    readMapper.addRead(mapping);
                }
            }
        }
    }

    /**
     * Immutable sequences reverse-complement themselves; anything else goes through
     * SequenceUtilities and is cast back.
     */
    private static SequenceCharSequence reverseComplementOf(CharSequence original) {
        if(original instanceof ImmutableSequence) {
            return ((ImmutableSequence)original).reverseComplement();
        }
        else {
            return (SequenceCharSequence) SequenceUtilities.reverseComplement(original);
        }
    }

    /**
     * Converts a search hit into an AssemblySequencePosition for one read. The flag selects the
     * consensus or reference gap tracker and the reference length used for circular wrapping.
     * Reference-side gaps from the hit are merged, shifted to reference coordinates and stored in
     * refSeqGaps; they are added to the tracker when addGapsToTracker is set, while end gaps are
     * always added.
     */
    private AssemblySequencePosition createReadMapping(boolean forContigAssemblyOnly, BlastOutput.Hit blastResult, NucleotideSequenceDocument original, SequenceCharSequence originalSequence, SequenceAlignmentDocument.ReferencedSequence origReference, ReadMapper readMapper, boolean addGapsToTracker, int totalIndex, boolean printMapping) throws DocumentOperationException {
        GapTracker gapTracker = forContigAssemblyOnly ? readMapper.consensusAssembly : readMapper.referenceAssembly;

        AssemblySequencePosition mapping = new AssemblySequencePosition();
        mapping.flagOne = forContigAssemblyOnly;
        mapping.referenceSequence = origReference;
        mapping.sequenceDocument = original;
        mapping.refSeqOffset = totalIndex;

        // A sequence that is not the same object as the document's own is treated as trimmed and
        // kept on the mapping. Untrimmed reads keep null and are reverse-complemented later by
        // createPositionedSequence.
        boolean hasTrimmedSeq = originalSequence != original.getCharSequence();
        SequenceCharSequence alignmentSequence = originalSequence;
        if(blastResult.reversed) {
            if(hasTrimmedSeq) {
                alignmentSequence = reverseComplementOf(alignmentSequence);
            }
            mapping.reversed = true;
        }

        mapping.trimEnd = blastResult.trimEnd;
        mapping.leftOffset = blastResult.leftOffset;
        mapping.sequenceCharSequence = hasTrimmedSeq ? alignmentSequence : null;
        mapping.internalGaps = GapList.fromArrays(blastResult.readGapPositions, blastResult.readGapLengths);
        mapping.rightOffset = blastResult.rightOffset;
        if(printMapping) {
            DebugLog.log("gs=" + mapping.internalGaps);
        }

        mapping.position = blastResult.sequencePosition;
        // A hit hanging off the reference start must sit at position 0; the read then starts at
        // the negative overhang, and read gaps inside the overhang are dropped.
        if (blastResult.leadingOverhang > 0) {
            if (blastResult.sequencePosition != 0) {
                throw new IllegalStateException("blastResult.sequencePosition=" + blastResult.sequencePosition);
            }
            mapping.position = -blastResult.leadingOverhang;
            mapping.internalGaps = mapping.internalGaps.removeLeading(blastResult.leadingOverhang);
        }

        // Extension past the hit end. Example: read length 100, query end 90 with 2 read gap
        // columns and no overhang gives 100 - 88 = 12.
        int endReadPosition = blastResult.queryEnd - BlastOutput.Hit.totalLength(blastResult.readGapLengths);
        int trimEnd = originalSequence.length() - endReadPosition - blastResult.leadingOverhang;

        int totalReferenceLength = readMapper.referenceLength;
        if(forContigAssemblyOnly) {
            totalReferenceLength = readMapper.realReferenceLength;
        }
        // Circular references instead measure how far the read runs past the origin. Example:
        // reference length 100, a hit at 95 and a 10-base read without gaps give 10 - 5 = 5;
        // negative results become 0.
        if(readMapper.circular) {
            int noGapTargetEnd = totalReferenceLength - blastResult.sequencePosition;

            GapList gaps = GapList.fromArrays(blastResult.referenceGapPositions, blastResult.referenceGapLengths);
            int trailingGaps = gaps.countGapsInRange(0, noGapTargetEnd - 1);
            int leadingGaps = gaps.countGapsInRange(noGapTargetEnd, Integer.MAX_VALUE);

            trimEnd = originalSequence.length() + BlastOutput.Hit.totalLength(blastResult.readGapLengths) - noGapTargetEnd - trailingGaps - leadingGaps;

            if(trimEnd < 0) {
                trimEnd = 0;
            }
        }

        int sequencePosition = 0;
        gapTracker.addEndGaps(blastResult.leadingOverhang, trimEnd);
        GapList.Builder absoluteMappingGaps = new GapList.Builder(false);

        // Example: a hit at 50 with reference gaps at 4 (length 2) and 9 (length 1) yields entries
        // at 54 and 57, since each gap's position drops the lengths of earlier gaps. A gap
        // starting exactly where the previous one ends is merged into it.
        for (int i = 0; i < blastResult.referenceGapPositions.length; i++) {
            int newPositionInAlignment = blastResult.sequencePosition + blastResult.referenceGapPositions[i] - sequencePosition;
            int gapLength = blastResult.referenceGapLengths[i];
            // Merge adjacent gaps into one
            while(i + 1 < blastResult.referenceGapPositions.length && blastResult.referenceGapPositions[i + 1] == blastResult.referenceGapPositions[i] + blastResult.referenceGapLengths[i]) {
                i++;
                gapLength += blastResult.referenceGapLengths[i];
            }
            sequencePosition += gapLength;
            // Wrap positions past the end of a circular reference
            for(; readMapper.circular && newPositionInAlignment >= totalReferenceLength; newPositionInAlignment -= totalReferenceLength) {}
            if(addGapsToTracker) {
                gapTracker.addGap(newPositionInAlignment, gapLength, mapping.refSeqOffset);
            }
            absoluteMappingGaps.add(newPositionInAlignment, gapLength);
        }
        mapping.refSeqGaps = absoluteMappingGaps.build();
        if(IterativeConsensusBuilder.printMapping) {
            GeneralUtilities.println("Map to orig=" + forContigAssemblyOnly + " for " + original.getCharSequence() + "  refSeqGaps=" + mapping.refSeqGaps
                    + " internalGaps=" + mapping.internalGaps, new Object[0]);
        }
        return mapping;

    }

    /**
     * Returns the read without its trim regions, the document's own sequence when nothing is
     * trimmed, or null for a missing document. Any trim sets state.cancelled, which generateContig
     * later reads as the signal to reattach trimmed ends.
     */
    private SequenceCharSequence trimmedSequence(NucleotideSequenceDocument document, AssemblyState2 state) {
        if(document==null) {
            return null;
        }
        SequenceCharSequence original = document.getCharSequence();
        int leadTrimLength = getTrimLength(document,true);
        int tailTrimLength = getTrimLength(document,false);

        if(leadTrimLength > 0 || tailTrimLength > 0) {
            original = original.subSequence(leadTrimLength, original.length() - tailTrimLength);
            state.cancelled.set(true);
        }

        return original;
    }

    /**
     * Collation step: loads the mapper's reads back, computes each read's offset into offsets[i+1]
     * and releases the reference gap tracker. Unless rows go to the on-disk builder, it sorts
     * offsets and reads together by start, then by end. When any pair was recorded, it builds
     * positions, which maps each read's insertion index to its sorted row for MateIndexData.
     */
    private static void collateResults(ProgressListener innerProgress, AssemblyState2 state, ReadMapper readMapper, int numberOfReads, AlignmentOffset[] offsets, boolean alreadyBuilt) throws DocumentOperationException {
        CompositeProgressListener collateProgress = new CompositeProgressListener(innerProgress, 2);
        readMapper.loadReads(collateProgress);        // Read the sequences back in

        checkMemory(memoryCheckLoading, "TEST_USED_MEMORY_AFTER_LOADING_FOR_COLLATION");

        collateProgress.beginNextSubtask();
        collateProgress.setMessage("Sorting");

        for(int i=0; i<numberOfReads; i++) {
            if(i > 0 && i % 1000 == 0) {
                if(collateProgress.setProgress((double)i/numberOfReads)) {
                    throw new DocumentOperationException.Canceled();
                }
                collateProgress.setMessage(String.format("Collated %,d of %,d", i, numberOfReads));
            }

            offsets[i + 1] = computeOffset(readMapper, readMapper.reads.get(i));
        }
        // computeOffset reads referenceAssembly for reads that contain gap characters, so it must
        // not be used on this mapper after this point.
        readMapper.referenceAssembly = null;


        Comparator<AlignmentOffset> offsetComparator = new Comparator<AlignmentOffset>(){
            public int compareOffsets(AlignmentOffset first, AlignmentOffset second) {
                int d = first.getStart() - second.getStart();
                if(d != 0) {
                    return d;
                }
                return first.getEnd() - second.getEnd();
            }

        @Override
            public int compare(AlignmentOffset first, AlignmentOffset second) {
                return compareOffsets(first, second);
            }
        };

        // Sorting starts at index 1 so the reference at index 0 stays first. The reads list is
        // rewritten in the same order, so offsets[i+1] still matches read i.
        if(!alreadyBuilt) {
            AssemblySequencePosition[] readMapperArray = new AssemblySequencePosition[offsets.length];

            for(int i=1; i<offsets.length; i++) {
                readMapperArray[i] = readMapper.reads.get(i-1);
            }
            ParallelArraySort.sort(offsets, readMapperArray, 1, offsets.length - 1, offsetComparator);
            for(int i=1; i<offsets.length; i++) {
                readMapper.reads.set(i-1, readMapperArray[i]);
            }

            readMapperArray = null;
        }


        // positions is indexed by refSeqOffset, the read's index when it was added.
        if(state.finished.get()) {
            readMapper.positions = new int[readMapper.reads.size()];

            int readCount = readMapper.reads.size();
            for(int i=0; i<readCount; i++) {
                AssemblySequencePosition sequenceAndPosition = readMapper.reads.get(i);
                readMapper.positions[sequenceAndPosition.refSeqOffset] = i;
            }
        }

        checkMemory(memoryCheckCollation, "TEST_USED_MEMORY_AFTER_DOING_COLLATION");
    }

    /**
     * Maps a read to its gapped layout on the reference. Reads whose sequence still holds gap
     * characters, such as rows taken from input contigs, are re-laid from their gapped row. On
     * circular references they wrap when they start past the gapped reference end, and they are
     * stripped of gaps in place. A positive shiftAmount then rotates the layout around the
     * consensus length.
     */
    static AlignmentOffset computeOffset(ReadMapper readMapper, AssemblySequencePosition read) throws DocumentOperationException {
        SequenceCharSequence seq2 = read.getCharSequence();

        AlignmentOffset offset = readMapper.mapPosition(read.flagOne, read.position, -read.positionOffsetBackwards, read.internalGaps, read.refSeqGaps, seq2, read.refSeqOffset);

        if(seq2.contains('-')) {
            int leftOffset = offset.leadingGaps;
            int rightOffset = offset.trailingGaps;
            offset.leadingGaps = 0;
            offset.trailingGaps = 0;
            offset = new AlignmentOffset(offset.toGappedSequence());
            offset.leadingGaps += leftOffset;
            offset.trailingGaps += rightOffset;

            int endOfReference = readMapper.referenceAssembly.totalGapLength() + readMapper.referenceLength;
            if(readMapper.circular && offset.leadingGaps >= endOfReference) {
                offset.leadingGaps -= endOfReference;
                offset.trailingGaps += endOfReference;
            }
            read.sequenceDocument = SequenceExtractionUtilities.removeGaps(read.sequenceDocument, false);
            if(read.sequenceCharSequence != null) {
                read.sequenceCharSequence = SequenceCharSequence.valueOf(SequenceUtilities.removeGaps(read.sequenceCharSequence));
            }

        }
        if(readMapper.shiftAmount > 0) {

            offset.leadingGaps += readMapper.shiftAmount;
            offset.trailingGaps -= readMapper.shiftAmount;

            // Example: consensus length 100, shift 30, leading 80 and trailing 10 become 110 and
            // -20, then wrap to 10 and 80.
            while(offset.trailingGaps < 0 || offset.getStart() >= readMapper.consensusLength) {
                offset.trailingGaps += readMapper.consensusLength;
                offset.leadingGaps -= readMapper.consensusLength;
            }
            while(offset.leadingGaps < 0) {
                offset.trailingGaps -= readMapper.consensusLength;
                offset.leadingGaps += readMapper.consensusLength;
            }
        }
        return offset;
    }

    /**
     * Builds each read's gapped row and writes it to a temporary binary file in index order;
     * loadSequences must read the rows back in the same order. IO errors are rethrown as
     * DocumentOperationException.
     */
    private static File writeSequences(ProgressListener innerProgress, List<AssemblySequencePosition> reads, int numberOfReads, AlignmentOffset[] offsets, boolean alreadyBuilt) throws DocumentOperationException {
        try {
            File tmp = FileUtilities.createTempFile("collateSequenceDocuments", ".bin", true);

            GeneiousObjectOutputStream out = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)), 100);

            for(int i=0; i<numberOfReads; i++) {
                if(i % 1000 == 0) {
                    if(innerProgress.setProgress(i, numberOfReads)) {
                        throw new DocumentOperationException.Canceled();
                    }
                    if(i > 0) {
                        innerProgress.setMessage(String.format("%,d", i));
                    }
                }
                // offsets[i + 1] belongs to read i because index 0 is the reference.
                SequenceDocument buildDocument = buildDocument(reads.get(i), offsets[i + 1], alreadyBuilt);

                out.writeSequence(buildDocument, ProgressListener.EMPTY);
            }
            out.close();

            return tmp;
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    private static SequenceDocument buildDocument(AssemblySequencePosition position, AlignmentOffset offset, boolean alreadyBuilt) {
        return createPositionedSequence(offset.leadingGaps, offset.trailingGaps, offset.gaps, position.reversed, position.sequenceDocument, offset.sequence, true, position.copyCount, alreadyBuilt);
    }

    /**
     * Fills sequences[1..] from the file written by writeSequences, then deletes the file; slot 0
     * is left for the reference row.
     */
    private void loadSequences(File tmp, SequenceDocument[] sequences, ProgressListener innerProgress) throws DocumentOperationException {
        int numberToRead = sequences.length - 1;
        CompositeProgressListener progress = new CompositeProgressListener(innerProgress, numberToRead);

        try {
            GeneiousObjectInputStream in = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tmp)));

        for(int i=0; i<numberToRead; i++) {
                if(i > 0 && i % 1000==0) {
                    if(progress.setProgress(i, numberToRead)) {
                        throw new DocumentOperationException.Canceled();
                    }
                    progress.setMessage(String.format("Loaded %,d of %,d", i, numberToRead));
                }
            SequenceDocument document = in.readSequence();
            sequences[i + 1] = document;
        }
        in.close();
        tmp.delete();
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * Builds a gapped row: the from leading gaps, the read with its internal gaps, then the to
     * trailing gaps. Without an aligned sequence, the document's own sequence is used,
     * reverse-complemented for reversed reads. Immutable documents insert the gaps themselves.
     * Other documents are rebuilt with reversed, gap-adjusted annotations and quality graph, plus
     * tracks unless alreadyCalculated is set. A copy count above one is recorded as the number of
     * mapped locations.
     */
    static SequenceDocument createPositionedSequence(int from, int to, GapList gaps, boolean reversed, SequenceDocument original, CharSequence alignmentSequence, boolean copyTrack, int copies, boolean alreadyCalculated) {

        CharSequence originalSeq = alignmentSequence;
        if(originalSeq == null) {
            originalSeq = original.getCharSequence();

            if(reversed) {
                originalSeq = reverseComplementOf(originalSeq);
            }
        }

        SequenceDocument newSequence;
        if(original instanceof ImmutableSequence) {

            // The immutable path needs an immutable sequence to insert gaps into; anything else
            // throws.
            if(!(originalSeq instanceof ImmutableSequence)) {
                throw new IllegalStateException();
            }
            ImmutableSequence doc = (ImmutableSequence)originalSeq;

            newSequence = doc.insertGaps(from, to, gaps.getPositions(), gaps.getLengths());
        }
        else {
            String builderName = original.getName();

            SequenceCharSequence charSeq = SequenceBuilder.createCompactCharSequence(SequenceCharSequence.withTerminalGaps(from, gaps.insertInto(originalSeq), to));
            List<SequenceAnnotation> annotations = original.getSequenceAnnotations();
            NucleotideGraph graph = null;
            if(original instanceof NucleotideGraphSequenceDocument) {
                graph = ((NucleotideGraphSequenceDocument)original);
                if(graph instanceof DefaultNucleotideGraphSequence) {
                    graph = ((DefaultNucleotideGraphSequence)graph).getImmutableGraph();
                }
            }
            if (reversed) {
                builderName = SequenceExtractionUtilities.getReversedSequenceName(builderName);


                // Annotations are flipped to the reversed strand, and 'extracted region'
                // annotations are dropped.
                if(!annotations.isEmpty()) {
                    List<SequenceAnnotation> flippedAnnotations = new ArrayList<SequenceAnnotation>(annotations.size());
                    for(SequenceAnnotation annotation : annotations) {
                        // Skip any "extracted region" annotation
                        if(!"extracted region".equals(annotation.getType())) {
                            flippedAnnotations.add(annotation.reverse(original.getSequenceLength(), SequenceDocument.Alphabet.NUCLEOTIDE));
                        }
                    }
                    annotations = flippedAnnotations;
                }
                if(graph != null) {
                    graph = DefaultNucleotideGraph.reverseComplement((NucleotideGraph)graph);
                }
            }

            annotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(charSeq, annotations);

            if(graph != null) {
                graph = DefaultNucleotideGraph.createNucleotideGraphAdjustedForGapInsertion((NucleotideGraph)graph, charSeq);
            }
            charSeq = SequenceBuilder.createCompactCharSequence(charSeq);
            if(graph != null) {
                newSequence = new DefaultNucleotideGraphSequence(builderName, null, charSeq, null, graph);
            }
            else {
                newSequence = new DefaultNucleotideSequence(builderName, charSeq);
            }

            if(!annotations.isEmpty()) {
                for(SequenceAnnotation annotation : annotations) {
                    ((DefaultSequenceDocument)newSequence).addSequenceAnnotation(annotation);
                }
            }

            if(!alreadyCalculated) {
                copyTracks(original, (DefaultSequenceDocument)newSequence, reversed);
            }
        }

        // With copyTrack off, an immutable row is replaced by createCopyWithNewName under its
        // current name.
        if(!copyTrack && newSequence instanceof ImmutableSequence) {
            ImmutableSequence imSeq = (ImmutableSequence) newSequence;
            newSequence = imSeq.createCopyWithNewName(imSeq.getName());
        }

        if(copies > 1) {
            if(newSequence instanceof ImmutableSequence) {
                return ((ImmutableSequence)newSequence).withNumberOfMappedLocations(copies);
            }
            else {
                DefaultSequenceDocument sequenceCopy = newSequence instanceof DefaultSequenceDocument ? (DefaultSequenceDocument)newSequence : (DefaultSequenceDocument) SequenceUtilities.createSequenceCopyEditable((SequenceDocument) newSequence);
                sequenceCopy. setFieldValue(DocumentField.NUMBER_OF_MAPPED_LOCATIONS.getCode(), copies);
                return sequenceCopy;
            }
        }
        return (SequenceDocument)newSequence;
    }

    /**
     * Copies each track of the source without its annotations, then adds the annotations back,
     * reversed when needed and shifted for the gaps in the new row.
     */
    private static void copyTracks(SequenceDocument original, DefaultSequenceDocument copy, boolean reversed) {
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(original);
        if(trackManager != null) {
            List tracks = trackManager.getTracks();
            if(!tracks.isEmpty()) {
                SequenceGapInformation gapInformation = new SequenceGapInformation(copy.getCharSequence());
                SequenceTrack.Manager copyTrackManager = copy.getTrackManager(false);
                for(SequenceTrack track : (List<SequenceTrack>) tracks) {
                    SequenceTrack trackCopy = track.createCopyWithoutAnnotations();
                    List annotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
                    List adjustedAnnotations = new ArrayList<SequenceAnnotation>();
                    if(reversed) {
                        for(SequenceAnnotation annotation : (List<SequenceAnnotation>) annotations) {
                            adjustedAnnotations.add(annotation.reverse(original.getSequenceLength(), SequenceDocument.Alphabet.NUCLEOTIDE));
                        }
                    }
                    else {
                        adjustedAnnotations = annotations;
                    }
                    trackCopy.setAnnotations(gapInformation.adjustAnnotationsForGapInsertion(adjustedAnnotations));
                    copyTrackManager.addTrack(trackCopy);
                }
            }
        }
    }

    /**
     * Reattaches trimmed ends on the collated offsets. Each trimmed read extends outward by its
     * trim (swapped for reversed reads), takes its full sequence back and loses gap entries inside
     * the restored left part. If any row then starts before column 0 or ends past the end, every
     * offset, the reference at index 0 included, is widened by the largest overhang. Example: 3
     * leading gaps and a left trim of 5 give -2, so all rows get 2 more leading gaps.
     */
    private static void adjustOffsets(ReadMapper readMapper, AlignmentOffset[] offsets) {
        List<AssemblySequencePosition> reads = readMapper.reads;
        int smallestLeft = 0;
        int largestRight = 0;

        for (int i = 0, length = offsets.length - 1; i < length; i++) {
            AssemblySequencePosition read = reads.get(i);
            if(read.enabled) {
                SequenceDocument doc = read.sequenceDocument;
                SequenceCharSequence seq = doc.getCharSequence();
                int trimLeft = getTrimLength(doc,true);
                int trimRight = getTrimLength(doc,false);

                if(trimLeft > 0 || trimRight > 0) {
                    AlignmentOffset offset = offsets[i + 1];
                    int trimLeftForwards = trimLeft;
                    int trimRightForwards = trimRight;
                    if(read.reversed) {
                        trimLeftForwards = trimRight;
                        trimRightForwards = trimLeft;
                    }
                    offset.leadingGaps -= trimLeftForwards;
                    offset.trailingGaps -= trimRightForwards;


                    // Remove the gaps that were in the original unadjusted sequence from the left trim
                    offset.gaps = offset.gaps.removeLeading(trimLeftForwards);
                    offset.sequence = seq;
                    if(read.reversed) {
                        offset.sequence = reverseComplementOf(seq);
                    }

                    adjustForCircularOrigin(readMapper, offset, offsets[0].getTrailingGapsStartIndex());

                    if(offset.leadingGaps < smallestLeft) {
                        smallestLeft = offset.leadingGaps;
                    }
                    if(offset.trailingGaps < largestRight) {
                        largestRight = offset.trailingGaps;
                    }
                }
            }

        }
        int addLeftGaps = 0;
        int addRightGaps = 0;
        if(smallestLeft < 0) {
            addLeftGaps = -smallestLeft;
        }
        if(largestRight < 0) {
            addRightGaps = -largestRight;
        }
        if(addLeftGaps > 0 || addRightGaps > 0) {
            for (AlignmentOffset offset : offsets) {
                offset.leadingGaps += addLeftGaps;
                offset.trailingGaps += addRightGaps;
            }
        }
    }

    /**
     * Trim length at one end. Immutable sequences report stored lengths. Other documents are
     * scanned for 'trimmed' annotations that touch the first or last non-gap base, keeping the
     * longest per end, each capped at the ungapped length.
     */
    public static int getTrimLength(SequenceDocument document, boolean leftEnd) {
        if(document instanceof ImmutableSequence) {
            ImmutableSequence seq = (ImmutableSequence)document;
            return leftEnd ? seq.getLeadingTrimLength() : seq.getTrailingTrimLength();
        }
        else {
            int trimStart = 0;
            int trimEnd = 0;
            List<SequenceAnnotation> annotations = document.getSequenceAnnotations();
            SequenceCharSequence charSequence = document.getCharSequence();
            if (!annotations.isEmpty()) {
                int length = document.getSequenceLength();
                int sequenceLength = charSequence.getInternalSequenceLength();
                for (SequenceAnnotation annotation : annotations) {
                    if ("trimmed".equals(annotation.getType())) {
                        for (SequenceAnnotationInterval interval : (List<SequenceAnnotationInterval>) (List) annotation.getIntervals()) {
                            // Intervals are 1-based. Example: 5 leading gaps and an interval of
                            // 6..15 give a left trim of 15 - 5 = 10.
                            if (interval.getMinimumIndex() == 1 + charSequence.getLeadingGapsLength()) {
                                trimStart = Math.max(trimStart, interval.getMaximumIndex() - charSequence.getLeadingGapsLength());
                                if (trimStart > sequenceLength) {
                                    trimStart = sequenceLength;
                                }
                            } else if (interval.getMaximumIndex() == length - charSequence.getTrailingGapsLength()) {
                                trimEnd = Math.max(trimEnd, length - charSequence.getTrailingGapsLength() - interval.getMinimumIndex() + 1);
                                if (trimEnd > sequenceLength) {
                                    trimEnd = sequenceLength;
                                }
                            }
                        }
                    }
                }
                // If the trims together cover the whole read, it is reported as trimmed entirely
                // from the left.
                if (trimEnd + trimStart >= sequenceLength) {
                    trimStart = sequenceLength;
                    trimEnd = 0;
                }
            }
            return leftEnd ? trimStart : trimEnd;
        }
    }


    /**
     * Base search settings from the options, copied and adjusted by the mapping passes. The gap
     * size is set only when gaps are allowed, and the minimum seed count is fixed at 3.
     */
    static BlastOutput.Settings createSettings(FastAssemblyOptions options) {
        BlastOutput.Config conf = new BlastOutput.Config();
        BlastOutput.Settings settings = new BlastOutput.Settings();
        settings.setRepeatSearchEnabled(options.isRepeatSearchEnabled());
        settings.setConfig(conf);
        settings.setGappedAlignment(true);
        settings.setMaxMismatches(options.getMaxMismatches());
        settings.setMaxGaps(options.getEffectiveMaxGaps());
        settings.setMultiThreaded(options.canUseMultipleThreads());
        settings.setCachedThreads(options.getCachedThreads());
        settings.setMinimumWordLength(options.getMinimumWordLength());
        settings.setMaximumWordLength(options.getMaximumWordLength());
        settings.setMaximumHits(options.getMaximumHits());
        settings.setMinimumSeeds(3);
        if(options.getEffectiveMaxGaps() > 0) {
            settings.setMaxGapSize(options.getMaxGapSize());
        }
        settings.setMinOverlap(options.getMinOverlapIfEnabled());
        settings.setMinOverlapIdentity((double)options.getMinOverlapIdentityIfEnabled());
        return settings;
    }

    /**
     * Runs each enabled fine-tuning step on batches of the offsets, once per technique (two when
     * gap fine tuning is on). It returns the step times in milliseconds joined by ';', or an empty
     * string when no step is enabled. Example: two techniques and three steps run six steps,
     * numbered k*3+l+1.
     */
    private static String timeMetrics(FastAssemblyOptions options, Scores scores, AlignmentOffset[] offsets, ProgressListener listener) {

        int techniques = options.isGapFineTuning() ? 2 : 1;

        List<SearchMetric.Step> attempts = new ArrayList<SearchMetric.Step>();
        if(options.isFineTuningActive()) {
            attempts.add(SearchMetric.ACTIVE_TUNING);
        }
        if(options.isMaximumFineTuning()) {
            attempts.add(SearchMetric.MAXIMUM_TUNING);
        }
        if(options.isFineTuningOn()) {
            attempts.add(SearchMetric.STANDARD_TUNING);
        }

        if(attempts.isEmpty()) {
            return "";
        }

        int count = techniques * attempts.size();

        AlignmentBatch batch = new AlignmentBatch(offsets, 100);

        CompositeProgressListener innerProgress = new CompositeProgressListener(listener, count);

        List<String> timings = new ArrayList<String>();
        for (int k = 0; k < techniques; k++) {
            for(int l = 0; l < attempts.size(); l++) {
                int stepNumber = k * attempts.size() + l + 1;
                innerProgress.beginSubtask("Step " + stepNumber + " of " + count);
                long time0 = System.currentTimeMillis();
                attempts.get(l).apply(scores, batch, innerProgress);
                timings.add(StringUtilities.commaFormat(System.currentTimeMillis() - time0));
            }
        }

        return StringUtilities.join(";", timings);
    }

    /**
     * Logs a marker line with '*' where every row agrees with the first row and a space elsewhere,
     * then logs each row; every row must be at least as long as the first.
     */
    static void debugAlignment(String message, SequenceCharSequence[] seqs) {
        DebugLog.log(message);

        StringBuilder markup = new StringBuilder();
        for(int i=0; i<seqs[0].length(); i++) {
            boolean allMatch = true;
            for (SequenceCharSequence seq : seqs) {
                if (seq.charAt(i) != seqs[0].charAt(i)) {
                    allMatch = false;
                    break;
                }
            }
            if(!allMatch) {
                markup.append(' ');
            }
            else {
                markup.append('*');
            }

        }
        DebugLog.log(markup.toString());

        for (SequenceCharSequence seq : seqs) {
            DebugLog.log(seq.toString());
        }
    }

    public boolean providesUsedReads() {
        return true;
    }

    public boolean providesUsedReadsIncludeMates() {
        return true;
    }
}
