/*
 * Maps sequencing reads onto one or more reference sequences and produces one contig alignment for
 * each reference that received at least one read. assemble builds or reuses a cached index of the
 * references, then runs one or more mapping passes. In each pass worker threads pull reads from
 * the shared AssemblyRun, search the index and record each accepted hit as a ReadMapping in that
 * reference's ReadMapper. Between passes refineAssembly may replace the index, and the junction
 * and insertion passes remap every read. Afterwards generateAllContigs turns each ReadMapper into
 * a contig, either streamed into a disk-backed builder by a multithreaded collation system or
 * collated in memory, fine-tuned, round-tripped through a temporary file and then assembled.
 * Shared counters go through AssemblyRun under countLock, and unused-read buffers under
 * bufferLock.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.c;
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
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.B;
import com.nordedex.utilities.aI;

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

import unnamed.bO;
import unnamed.dB;
import unnamed.fL;
import unnamed.fk;
import unnamed.gO;
import unnamed.gc;
import unnamed.gz;
import unnamed.v;

/**
 * Assembler that maps reads to one or more reference sequences.
 */
public class FastReferenceSequenceAssembly extends Assembler {
    //these are for testing. Set to zero in normal running
    static int randomSeed = 0;
    /**
     * When nonzero, checkMemoryUsage at the matching stage clears MapperCache, forces garbage
     * collection and throws if SystemUtilities.getUsedMemory stays at or above this value for
     * about 100 seconds; zero skips the check entirely.
     */
    static long memoryLimitAfterReadMapping = 0;
    static long memoryLimitAfterLoadingCollation = 0;
    static long memoryLimitAfterCollation = 0;
    static long memoryLimitAfterSaving = 0;
    static long memoryLimitAfterCreatingContig = 0;
    /**
     * When true, generateContig treats every run as not small enough for memory, so the in-memory
     * reattach and reference-collection steps that depend on that flag are skipped.
     */
    static boolean disableReattachTrimmed = false;
    private final int zeroValue = 0;
    /**
     * When false, every reference is indexed as linear even if its document is marked circular,
     * because loadReferenceSequences passes isCircular() && this flag.
     */
    public static boolean circularReferencesAllowed = true;
    /**
     * When true, mapReads passes one worker to its pool instead of one per processor, so reads are
     * mapped on a single thread.
     */
    public static boolean singleThreaded = false;

    /**
     * Selects the RNA-Seq variant: it changes the unique id and display name, disables contig
     * input and is passed into the options; mismatch scoring does not read it.
     */
    private final boolean forRnaSeq;

    /**
     * Scores handed to NucleotideScores by createScores; the match score is the same for both
     * variants.
     */
    static final float matchScore = 5.0f;
    static final float mismatchScore = -4.0f;
    /**
     * Used instead of mismatchScore only when createScores is called with true, which assemble
     * does during the junction-analysis pass, making mismatches far costlier there.
     */
    static final float rnaMismatchScore = -19.9f;

    /**
     * The plain DNA variant, equivalent to passing false.
     */
    public FastReferenceSequenceAssembly() {
        this(false);
    }

    public FastReferenceSequenceAssembly(boolean forRnaSeq) {
        this.forRnaSeq = forRnaSeq;
    }

    public boolean canRunOnGeneiousServer() {
        return true;
    }

    @Override
    public ReferenceSequenceSupport getReferenceSequenceSupport() {
        return ReferenceSequenceSupport.MultipleReferenceSequences;
    }

    @Override
    public boolean supportsReferenceSequencesWithDuplicateNames() {
        return true;
    }

    /**
     * Yields "GeneiousRNA.reference" for the RNA variant and "Geneious.reference" otherwise, so
     * the two variants report distinct ids.
     */
    public String getUniqueId() {
        return "Geneious" + (forRnaSeq ? "RNA" : "") + ".reference";
    }

    @Override
    public boolean providesUnusedReads() {
        return true;
    }

    public static String describeName(boolean forRnaSeq) {
        return "Geneious" + (forRnaSeq ? " for RNA Seq" : "");
    }

    public String getName() {
        return describeName(forRnaSeq);
    }

    /**
     * Contigs are accepted as input only by the DNA variant; mapUndissolvedContig is the code that
     * consumes them.
     */
    public boolean supportsInputContigs() {
        return !forRnaSeq;
    }

    @Override
    public boolean supportsSingleInputContig() {
        return !forRnaSeq;
    }

    public boolean handlesTrimAnnotations() {
        return true;
    }

    /**
     * The first argument is passed as true here; forRnaSeq is forwarded so the options match this
     * variant.
     */
    public Options getOptions(OperationLocationOptions options, AssemblerInput.Properties properties) {
        return new FastAssemblyOptions(true, forRnaSeq, properties, options);
    }

    public ContigOutputSupport getContigOutputSupport() {
        return ContigOutputSupport.ContigsOnly;
    }

    /**
     * Wraps a single reference, or none when referenceSequence is null, into an AssemblerInput
     * with no contigs and runs assembleInput; a reference that is not a NucleotideSequenceDocument
     * fails the cast with ClassCastException.
     */
    public static AssemblyResult assembleWithDocument(FastAssemblyOptions options, SequenceDocument referenceSequence, List<? extends SequenceDocument> reads, ProgressListener listener) throws DocumentOperationException {
        List<NucleotideSequenceDocument> referenceSequences = new ArrayList<>();
        if (referenceSequence != null) {
            referenceSequences.add((NucleotideSequenceDocument)referenceSequence);
        }
        AssemblerInput input = new AssemblerInput(referenceSequences, (List)reads, (List)null);
        return assembleInput(options, input, listener);
    }
    
    /**
     * Runs a fresh DNA-variant assembler and gathers its output into an AssemblyResult through an
     * in-memory callback instead of saving documents. finishContig passes null as the consensus,
     * so the consensusSequences entries it adds are null, one per contig, in contig order.
     */
    public static AssemblyResult assembleInput(FastAssemblyOptions options, AssemblerInput input, ProgressListener listener) throws DocumentOperationException {
        FastReferenceSequenceAssembly assembler = new FastReferenceSequenceAssembly();

        final AssemblyResult result = new AssemblyResult();

        result.contigs = new ArrayList<>();
        result.consensusSequences = new ArrayList<>();
        result.unusedReads = new ArrayList<>();

        // Ignores saveDocument and the listener: every contig is simply appended, so contigs and
        // consensusSequences stay index-aligned.
        FastAssemblerCallback callback = new FastAssemblerCallback() {
            @Override
            public void addContigDocument(SequenceAlignmentDocument document, NucleotideSequenceDocument consensusSequence, boolean saveDocument, ProgressListener listener) throws DocumentOperationException {
                result.contigs.add(document);
                result.consensusSequences.add(consensusSequence);
            }

            // A paired read contributes both its read and its mate to unusedReads, so the list can
            // be longer than the number of read entries reported.
            @Override
            public void addUnusedRead(AssemblerInput.Read read, ProgressListener listener) throws DocumentOperationException {
                result.unusedReads.add(read.getRead());
                if (read.getMate() != null) {
                    result.unusedReads.add(read.getMate());
                }
            }
        };

        assembler.assemble(options, input, listener, callback);
        result.callbackResult = callback.getResult();

        return result;
    }

    /**
     * Loads each reference and hands its bases and circular flag to the mapper, then lets the
     * mapper finish under the "Indexing reference sequence" message. Progress is split evenly
     * between the loading loop and that final step. Returns the elapsed wall-clock milliseconds,
     * which assemble stores as indexBuildTime.
     */
    private long loadReferenceSequences(AssemblerInput input, v mapper, ProgressListener progressListener) throws DocumentOperationException {
        int numRefs = input.getNumberOfReferenceSequences();

        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        CompositeProgressListener refSeqProgressListener = new CompositeProgressListener(compositeProgressListener, numRefs);
        long start = System.currentTimeMillis();
        long start_t = bO.a();
        for (int i = 0; i < numRefs; i++) {
            refSeqProgressListener.beginSubtask(numRefs > 1 ? String.format("Loading reference sequence %,d of %,d", i + 1, numRefs) : "Loading reference sequence");
            SequenceDocument refSequence = input.getReferenceSequence(i, refSeqProgressListener);
            // Cancellation is checked both right after the reference is fetched and again after
            // the mapper has consumed it, because either step can be slow on large references.
            if (refSeqProgressListener.isCanceled()) throw new DocumentOperationException.Canceled();

            // References are added in input order, so reference i here becomes index i for
            // referenceTrackers and for the reference ids that hits report.
            mapper.a(refSequence.getCharSequence(), refSequence.isCircular() && circularReferencesAllowed);

            if (refSeqProgressListener.isCanceled()) throw new DocumentOperationException.Canceled();
        }

        // Moves to the second half of the progress range before the mapper's final step, which
        // reports against compositeProgressListener itself.
        compositeProgressListener.beginNextSubtask();
        bO.a(start_t, 1000, "load " + numRefs + " sequences and convert to byte sequences");

        mapper.a(compositeProgressListener, "Indexing reference sequence", "");

        bO.a(start_t, 1000, "load and index " + numRefs + " sequences");

        return System.currentTimeMillis() - start;
    }

    /**
     * Drives the whole mapping job: works out how many passes to run, prepares the index and
     * introns, loops over mapping passes and their refinements, then saves used or unused reads if
     * requested and generates the contigs. AssemblyRun carries all cross-pass state and is
     * disposed in the finally block even when a pass throws or is cancelled.
     */
    @Override
    public void assemble(Options options, AssemblerInput input, ProgressListener progressListener, Callback callback) throws DocumentOperationException {
        FastAssemblyOptions assemblyOptions = (FastAssemblyOptions)options;

        // Iterative refinement is limited to a single pass when any reference comes from an
        // undissolved contig.
        int maxIterations = assemblyOptions.getMaxIterations();
        if(maxIterations > 1 && assemblyOptions.getInputProperties().isAnyReferenceSequenceFromAnUndissolvedContig()) {
            maxIterations = 1;
        }

        // Three passes are added for the junction-analysis, junction-check and insertion-check
        // passes. For example, 2 requested iterations with remapAll gives 5; the state machine
        // below consumes one of the three per extra pass, or two together when no insertions are
        // found.
        if(assemblyOptions.getPendingTracks() > 0 || assemblyOptions.isRemapAll()) {
            maxIterations += 3;
        }

        final long assemblyStartTime = System.currentTimeMillis();

        MapperCache.Settings mapperSettings = new MapperCache.Settings(assemblyOptions);

        //reuse a previously built mapper for the same input and settings if there is one
        MapperCache.Key cacheKey = MapperCache.Key.create(input, mapperSettings);
        // A mapper built earlier for an equal key is reused, which skips loading and indexing; on
        // a miss a new one is created and cached after loading so later runs with the same input
        // and settings can reuse it.
        v referenceStore = MapperCache.get(cacheKey);

        boolean newMapper = referenceStore == null;
        if(newMapper) {
            referenceStore = createMapper(input.getNumberOfReferenceSequences(), mapperSettings);
        }

        // Introns are parsed only when an annotation type is configured; this takes 1% of
        // progress, and the remaining 99% becomes the listener that everything after it reports
        // to.
        String annotationToUseForIntrons = assemblyOptions.getIntronAnnotationType();
        gz[] intronSets = null;
        if(annotationToUseForIntrons != null) {
            CompositeProgressListener compositeP = new CompositeProgressListener(progressListener, new double[]{1, 99});
            compositeP.beginSubtask("Parsing introns");
            // parseIntrons returns null when no introns were found and the user chose to continue,
            // which leaves junctionSets null and so still allows mapping of undissolved contigs.
            intronSets = parseIntrons(input, annotationToUseForIntrons, compositeP);
            compositeP.beginSubtask("");
            progressListener = compositeP;
        }

        // One weight slot is reserved for every beginSubtask/beginNextSubtask made below: the
        // first for loading, then per-pass slots, an optional read-saving slot and a final slot.
        double[] progressWeights = computeProgressWeights(maxIterations, input);

        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, progressWeights);
        compositeProgressListener.beginSubtask("");

        long indexBuildTime = 0;
        if(newMapper) {
            // Loading is skipped for a cached mapper, so indexBuildTime then stays 0 and the first
            // progress slot completes immediately.
            indexBuildTime = loadReferenceSequences(input, referenceStore, compositeProgressListener);
            MapperCache.put(cacheKey, referenceStore);
        }
        compositeProgressListener.beginSubtask("");
        long mapReadsStart = System.currentTimeMillis();

        AssemblyRun assemblyRun = new AssemblyRun(input, compositeProgressListener, referenceStore, assemblyOptions, callback);
        assemblyRun.maxIterations = maxIterations;

        // Built once before the loop; the same object s is adjusted in place at the start of every
        // pass and is shared by all worker threads, each of which copies it in
        // mapReadsSequentially.
        v.d s = buildMapperSettings(assemblyOptions, assemblyRun);

        assemblyRun.indexBuildTime = indexBuildTime;

        assemblyRun.pendingTracks = assemblyOptions.getPendingTracks();
        // With pending tracks the run goes straight to the final junction passes, so refinement
        // between passes is skipped.
        assemblyRun.finalPass = assemblyRun.pendingTracks > 0;

        if(assemblyOptions.isRemapAll()) {
            //-1 means remap everything
            assemblyRun.pendingTracks = -1;
            assemblyRun.finalPass = true;
        }

        // The junction-analysis pass runs first only in final-pass runs; its results are used by
        // prepareNextPass and the later check passes.
        assemblyRun.junctionAnalysis = assemblyRun.finalPass;
        assemblyRun.junctionSets = intronSets;

        try {
            // Each iteration is one full pass over the reads; maxIterations is decremented after
            // mapping and may drop to zero early when refinement reports saveOnDisk.
            while(maxIterations > 0 ) {
                s.b(assemblyRun.junctionAnalysis ? 0.5f : .9f);

                //create a new state each iteration as we clear out the spooled reads at the end of the iteration
                assemblyRun.iterationState = new ReadSpooler(input, callback, maxIterations == 1, assemblyRun.isSmallEnoughForMemory(), input.isSaveUsedReads(), input.isSaveUnusedReads());

                // Only the last pass is marked as using all reads; earlier passes can stop short
                // according to mappingLimit.
                assemblyRun.useAllReads = maxIterations == 1;

                v.d clonedSettings = s;

                // Scoring is swapped each pass so only the junction-analysis pass uses the harsh
                // RNA mismatch penalty.
                assemblyRun.referenceStore.a(createScores(assemblyRun.junctionAnalysis));

                clonedSettings.a(true);

                int maxHits = assemblyOptions.getMaxHits();
                clonedSettings.e(maxHits);

                if(assemblyOptions.getMaxHits() > 0) {
                    clonedSettings.f(assemblyOptions.getMultipleHitsMode());
                }
                clonedSettings.f(false);
                // This flag is true only on an ordinary pass, never during junction analysis or
                // the check passes.
                clonedSettings.b(!assemblyRun.junctionAnalysis && !assemblyRun.checkJunctions && !assemblyRun.checkInsertions);
                clonedSettings.a(assemblyRun.junctionSets);

                mapReads(assemblyRun, clonedSettings);

                // The read iterator is dropped after mapping; the next pass gets a new one from
                // refineAssembly or from the state machine below.
                assemblyRun.reads = null;
                checkMemoryUsage(memoryLimitAfterReadMapping, "TEST_USED_MEMORY_IS_LESS_THAN_AFTER_READ_MAPPING");
                assemblyRun.mapReadsTime = System.currentTimeMillis() - mapReadsStart;


                // bestIterationMatches keeps the highest matched-read count seen over all passes,
                // for logging.
                if(assemblyRun.matchedReadCount > assemblyRun.bestIterationMatches) {
                    assemblyRun.bestIterationMatches = assemblyRun.matchedReadCount;
                }
                maxIterations--;
                // Refinement happens only between ordinary passes, never after the last one or in
                // final-pass mode.
                if(maxIterations > 0 && !assemblyRun.finalPass) {
                    compositeProgressListener.beginSubtask("");
                    assemblyRun.updateProgress("", false);

                    refineAssembly(assemblyRun, compositeProgressListener);

                    // When refinement sets saveOnDisk the log reports unchanged results, the
                    // progress slots reserved for the remaining iterations are consumed so the bar
                    // stays aligned, and the loop is ended by zeroing maxIterations.
                    if(assemblyRun.saveOnDisk) {
                        bO.b("Results haven't changed on iteration " +assemblyRun.iterationIndex);
                        for(int i = 1; i < maxIterations; i++) {
                            compositeProgressListener.beginSubtask("");
                        }
                        assemblyRun.updateProgress("", false);

                        maxIterations = 0;
                    } else {
                        bO.b("Up to " + maxIterations + " iterations left");
                    }

                    // On a fresh-input pass the stored matches from the previous pass are cleared
                    // so comparisons use only the latest results.
                    if(maxIterations > 0 && assemblyRun.freshInput) {
                        assemblyRun.readStore.clearMatched();
                    }
                }
                assemblyRun.keepUnmatched = false;
                assemblyRun.iterationIndex++;
                assemblyRun.iterationsPerformed++;
                // After a non-final pass the next pass compares against recorded results; once in
                // final-pass mode freshInput stays false.
                assemblyRun.freshInput = !assemblyRun.finalPass;

                // Spooled reads are cleared between passes but kept after the last one, so
                // saveReads below can still write them.
                if(maxIterations > 0) {
                    assemblyRun.iterationState.clear();
                }
                // Junction-related passes advance a small state machine: analysis, then junction
                // check, then an insertion check only if hasInsertions reports any. Each
                // transition remaps every read with keepUnmatched set. When no insertions are
                // found the extra decrement skips the third pass, consuming the slot added
                // earlier.
                if(assemblyRun.junctionAnalysis || assemblyRun.checkJunctions || assemblyRun.checkInsertions) {
                    if(!assemblyRun.checkInsertions) {
                        assemblyRun.prepareNextPass();
                    }

                    //the following passes map all the reads again
                    assemblyRun.reads = assemblyRun.input.getReads();
                    assemblyRun.keepUnmatched = true;

                    if(assemblyRun.junctionAnalysis) {
                        assemblyRun.junctionAnalysis = false;
                        assemblyRun.checkJunctions = true;
                    } else if(assemblyRun.checkJunctions) {
                        assemblyRun.checkJunctions = false;
                        if(assemblyRun.hasInsertions()) {
                            assemblyRun.checkInsertions = true;
                        } else {
                            // Without insertions, one of the three added passes is consumed here,
                            // so the loop still ends after the junction check.
                            maxIterations--;
                        }
                    } else if(assemblyRun.checkInsertions) {
                        assemblyRun.checkInsertions = false;
                    } else {
                        // Reached only if none of the three pass flags is set, which the enclosing
                        // condition excludes.
                        throw new IllegalStateException();
                    }
                    compositeProgressListener.beginNextSubtask();
                    assemblyRun.progressListener = compositeProgressListener;
                }
            }

            // Uses the same test as computeProgressWeights with the same pass count, so the
            // 5-weight slot reserved for saving is used exactly when reads are saved.
            if(shouldSaveReads(assemblyRun.maxIterations, input)) {
                compositeProgressListener.beginSubtask("Saving Used/Unused Reads");
                assemblyRun.iterationState.saveReads(compositeProgressListener);
            }


            assemblyRun.callback.setNumberOfMappedReads(assemblyRun.matchedReadCount);

            // Mapping is completed before contigs are generated; generateAllContigs reads the
            // per-reference trackers this leaves behind.
            assemblyRun.completeMapping();
            compositeProgressListener.beginSubtask("");
            generateAllContigs(input, assemblyRun, compositeProgressListener);

            assemblyRun.assemblyTime = System.currentTimeMillis() - assemblyStartTime;

            assemblyRun.logTimings();
        } finally {
            //free up any resources
            assemblyRun.dispose();
        }
    }

    /**
     * Returns per-reference intron data indexed like the references, or null when no reference has
     * any. Two passes are needed: every reference is first given to namer, and only then is each
     * reference's data built with namer. Progress has two slots per reference for this reason. In
     * the GUI the user can cancel when no introns exist; headless runs continue silently.
     */
    private gz[] parseIntrons(AssemblerInput input, String annotationToUseForIntrons, ProgressListener progressListener) throws DocumentOperationException {
        int numSeqs = input.getNumberOfReferenceSequences();
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, numSeqs * 2);

        boolean anyIntrons = false;
        gz[] intronData = new gz[numSeqs];
        gO namer = new gO();
        for(int i = 0; i < numSeqs; i++) {
            compositeProgressListener.beginSubtask();
            if(compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            namer.a(input.getReferenceSequence(i, compositeProgressListener));
        }

        for(int i = 0; i < numSeqs; i++) {
            compositeProgressListener.beginSubtask();
            if(compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            gz sequenceIntrons = gz.a(i, input.getReferenceSequence(i, compositeProgressListener), annotationToUseForIntrons, namer);
            // A reference without matching annotations gets a null slot; only a run where every
            // slot is null counts as having no introns.
            if(sequenceIntrons != null) {
                anyIntrons = true;
            }
            intronData[i] = sequenceIntrons;
        }

        if(!anyIntrons) {
            if(!Geneious.isHeadless()) {
                String message = "There are no " +annotationToUseForIntrons+ " annotations with introns on the reference sequence(s).\n\nDo you want to continue mapping anyway?";
                if( Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.CONTINUE_CANCEL, "No introns"), message, "mapToReferenceNoIntrons", "Don't show again") == Dialogs.CANCEL) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            return null;
        }
        return intronData;
    }

    /**
     * Reads are saved only in runs with more than three passes, which after the adjustments in
     * assemble means runs with pending tracks or remapAll, and only when used or unused reads are
     * requested.
     */
    private static boolean shouldSaveReads(int maxIterations, AssemblerInput input) {
        return maxIterations > 3 && (input.isSaveUnusedReads() || input.isSaveUsedReads());
    }

    /**
     * Produces the relative progress weights for assemble. Mapping gets a larger share when there
     * are few passes, 5 goes to the first slot, and the rest is split evenly over the passes. For
     * 2 passes without saving: mapping 40, each pass (100-40-5)/2 = 27.5, giving [5, 27.5, 27.5,
     * 40]. For 4 passes with saving: [5, 17.5, 17.5, 17.5, 17.5, 5, 25].
     */
    private double[] computeProgressWeights(int maxIterations, AssemblerInput input) {
        assert maxIterations >= 1;
        int contigCreationMemoryPercent = 5;
        double mapReadsProgressPercent;
        if(maxIterations == 1) {
            mapReadsProgressPercent = 55;
        } else if(maxIterations == 2) {
            mapReadsProgressPercent = 40;
        } else if(maxIterations == 3) {
            mapReadsProgressPercent = 30;
        } else {
            mapReadsProgressPercent = 25;
        }

        double refinementProgressPercent = (100 - mapReadsProgressPercent - contigCreationMemoryPercent) / maxIterations;

        // Two extra slots on top of one per pass: the first slot and the final slot; saving adds a
        // third just before the final one.
        int numWeights = maxIterations + 2;
        boolean saveReads = shouldSaveReads(maxIterations, input);
        if(saveReads) {
            numWeights++;
        }
        double[] weights = new double[numWeights];

        Arrays.fill(weights, refinementProgressPercent);
        weights[0] = contigCreationMemoryPercent;
        if(saveReads) {
            weights[weights.length - 2] = 5;
        }
        weights[weights.length - 1] = mapReadsProgressPercent;
        return weights;
    }

    /**
     * Runs between passes: records the first pass's match count, builds a consensus index from the
     * current mappings into a newly created mapper, and either prepares the run for another
     * mapping pass or, when saveOnDisk is set, drops the mapper. Progress is split 10/10/80, with
     * the reset below done at the start of the last part.
     */
    private void refineAssembly(AssemblyRun assemblyRun, ProgressListener progressListener) throws DocumentOperationException {
        if(assemblyRun.iterationIndex == 0) {
            assemblyRun.firstIterationMatches = assemblyRun.matchedReadCount;
        }

        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[]{10, 10, 80});
        if(compositeProgressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        IterativeConsensusAssembler consensusAssembler = new IterativeConsensusAssembler(assemblyRun, compositeProgressListener);

        // The new mapper is installed before buildConsensusIndex runs, so the consensus is built
        // into it and the next pass maps against that index instead of the original one.
        assemblyRun.referenceStore = createMapper(assemblyRun.input.getNumberOfReferenceSequences(), new MapperCache.Settings(assemblyRun.options));
        compositeProgressListener.beginNextSubtask("");
        consensusAssembler.buildConsensusIndex(assemblyRun, compositeProgressListener);

        if(compositeProgressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        compositeProgressListener.beginNextSubtask("");
        // The counters are reset because the next pass recounts every read from scratch against
        // the new index.
        if(!assemblyRun.saveOnDisk) {
            assemblyRun.progressListener = compositeProgressListener;
            assemblyRun.reads = assemblyRun.input.getReads();
            assemblyRun.unusedReadCount = 0;
            assemblyRun.currentReadTotal = 0;
            assemblyRun.matchedReadCount = 0;
            assemblyRun.reportProgress();
        } else {
            // not needed anymore
            assemblyRun.referenceStore = null;
        }
    }

    /**
     * Runs one mapping pass with as many workers as processors, or one when singleThreaded. Each
     * worker runs mapReadsSequentially, which takes reads from the shared iterator, so how reads
     * are split among workers depends on timing. Only the worker given start 0 reports progress;
     * the others only check for cancellation.
     */
    private void mapReads(final AssemblyRun assemblyRun, final v.d settings) throws DocumentOperationException {
        // The check passes must remap every read, so the mapping limit is disabled with -1; other
        // passes use assemblyRun.mappingLimit.
        settings.c(assemblyRun.checkJunctions || assemblyRun.checkInsertions ? -1 : assemblyRun.mappingLimit);


        int numThreads = singleThreaded ? 1 : B.getNumberOfProcessors();
        assemblyRun.currentReadTotal = 0;
        
        B<List<MappingResult>> readSearchers = new B<List<MappingResult>>(numThreads) {
            @Override
            public List<MappingResult> a(int start, int end) throws DocumentOperationException {
                boolean showProgress = start == 0;
                mapReadsSequentially(assemblyRun, settings, showProgress);
                return null;
            }
        };
        readSearchers.a();

        // After an ordinary pass the index is no longer needed; in final-pass mode its scoring
        // result is kept first because contig generation needs it after the mapper is released.
        if(!assemblyRun.junctionAnalysis && !assemblyRun.checkJunctions && !assemblyRun.checkInsertions) {
            if(assemblyRun.finalPass) {
                assemblyRun.scoring = assemblyRun.referenceStore.a();
            }
            //not used now so it can be garbage collected if it is huge
            assemblyRun.referenceStore = null;
        }   
    }

    /**
     * Starts from the user options, then enables j, applies the initial maximum hit count instead
     * of the normal one and sets k to 20; assemble later replaces the hit count per pass with
     * getMaxHits.
     */
    private v.d buildMapperSettings(FastAssemblyOptions options, AssemblyRun assemblyRun) {
        v.d s = createMapperSettings(options);

        s.j(true);
        s.e(options.getInitialMaxHits());
        s.k(20);

        return s;
    }

    /**
     * Creates an empty mapper sized for the number of references, using word length and step size
     * from the settings plus their repeat and seed limits; the DNA mismatch score is always used
     * here, and per-pass scoring is set later by assemble.
     */
    private v createMapper(int numberOfReferenceSequences, MapperCache.Settings settings) throws DocumentOperationException {
        NucleotideScores scores = createScores(false);
        v blast = new v(gc.a(settings.getWordLength(), settings.getStepSize()), scores, numberOfReferenceSequences);
        blast.a(settings.getRepeatLimit());
        blast.b(settings.getSeedLimit());
        return blast;
    }

    private NucleotideScores createScores(boolean rnaSeq) {
        return new NucleotideScores(matchScore, rnaSeq ? rnaMismatchScore : mismatchScore);
    }

    /**
     * Makes one contig per reference with mapped reads, in reference order. Progress gets one slot
     * per such reference plus one for junction annotations in final-pass runs; when no reference
     * has reads nothing is produced and no junction documents are created either.
     */
    private void generateAllContigs(final AssemblerInput input, AssemblyRun assemblyRun, ProgressListener progressListener) throws DocumentOperationException {
        int numberOfReferencesWithReads = 0;
        for(final ReadMapper tracker : assemblyRun.referenceTrackers) {
            if(tracker.numberOfSequences > 0) {
                numberOfReferencesWithReads++;
            }
        }

        if(numberOfReferencesWithReads == 0) {
            return; //nothing to do
        }
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, numberOfReferencesWithReads + (assemblyRun.finalPass ? 1 : 0));

        if(assemblyRun.finalPass) {
            compositeProgressListener.beginSubtask("Generating annotations");
            assemblyRun.createJunctionDocuments(input, compositeProgressListener);
        }

        int done = 0;
        for(int i = 0; i < input.getNumberOfReferenceSequences(); i++) {
           if(assemblyRun.referenceTrackers[i].numberOfSequences > 0) {
               done++;
               // done counts only references with reads, so messages read "Generating contig 2 of
               // 3" even when empty references sit in between.
               compositeProgressListener.beginSubtask(numberOfReferencesWithReads > 1 ? String.format("Generating contig %,d of %,d", done, numberOfReferencesWithReads) : "Generating contig");
               generateContig(input, assemblyRun, i, compositeProgressListener);
           }
        }
    }

    /**
     * Builds and hands off the contig for one reference. Three routes exist: a streaming route
     * through SequenceListOnDisk.Builder when the contig would be saved to disk and the reference
     * is not eligible for fine-tuning; otherwise reads are collated in memory, fine-tuned when
     * eligible, written to a temporary file and reloaded, and finally put into either a
     * disk-backed builder or a DefaultAlignmentDocument. The tracker is released in every case.
     */
    private void generateContig(AssemblerInput input, AssemblyRun assemblyRun, int referenceIndex, ProgressListener progressListener) throws DocumentOperationException {
        long startTime = System.currentTimeMillis();

        // Both the test flag and fast mode force the large-run behaviour, so read references and
        // in-memory extras are skipped.
        boolean smallEnoughForMemory = assemblyRun.isSmallEnoughForMemory();
        if(disableReattachTrimmed) {
            smallEnoughForMemory = false;    
        }

        if(assemblyRun.fastMode) {
            smallEnoughForMemory = false;
        }

        ReadMapper mapper = assemblyRun.referenceTrackers[referenceIndex];
        int numberOfMappedReads = mapper.numberOfSequences;
        // A reference with no reads still has its tracker released and cleared; generateAllContigs
        // already skips these, so this covers direct calls.
        if(numberOfMappedReads == 0) {
            //nothing to do!
            assemblyRun.referenceTrackers[referenceIndex].release();
            //free this up
            assemblyRun.referenceTrackers[referenceIndex] = null;
            return;
        }
        // The disk route is chosen when the reference is longer than the suggested minimum or the
        // read count reaches the plugin's minimum contig size, but never for runs small enough for
        // memory.
        boolean saveToDisk = (mapper.referenceLength > SequenceListOnDisk.Builder.getMinimumSuggestedReferenceLengthForCreatingContigsOnDisk() || numberOfMappedReads >= FastAssemblerPlugin.getMinContigSize()) && !smallEnoughForMemory;
        // Only disk-bound contigs whose reference is not eligible take the streaming route, which
        // skips fine-tuning and the temporary file.
        boolean buildReducedRef = saveToDisk && !assemblyRun.isReferenceEligible(mapper);
        boolean reattachTrimmedEnds = assemblyRun.trimmedReadsFound.get();

        CompositeProgressListener compositeProgressListener;
        // The weight arrays have one entry per beginSubtask on each route: seven on the streaming
        // route with reattachment, six without it, and seven on the in-memory route.
        if(buildReducedRef) {
            if(reattachTrimmedEnds) {
                compositeProgressListener =  new CompositeProgressListener(progressListener, new double[]{3, 1, 20, 1, 25, 45, 5});
            } else {
                compositeProgressListener = new CompositeProgressListener(progressListener, new double[]{3, 1, 1, 45, 45, 5});
            }

        } else {
            compositeProgressListener =  new CompositeProgressListener(progressListener, new double[]{3, 2, 5, 20, 5, 5, 15});
        }



        compositeProgressListener.beginSubtask("Loading reference sequence");

        SequenceAlignmentDocument.ReferencedSequence referencedSequence = input.getReferenceSequenceReference(referenceIndex);
        // Revision -1 marks that no referenced document exists; it is passed with the reference to
        // setReferencedSequence when the contig is finished.
        int version = referencedSequence != null ? referencedSequence.getReferencedDocument().getRevisionNumber() : -1;
        SequenceDocument referencedDocument = input.getReferenceSequence(referenceIndex, compositeProgressListener);
        SequenceCharSequence originalReferenceSequence = referencedDocument.getCharSequence();

        compositeProgressListener.beginSubtask("Building gapped reference sequence");

        if(mapper.consensusBuilder != null) {
            mapper.consensusBuilder.a();
        }

        // Built from the original, ungapped reference bases and the gaps recorded while reads were
        // added; entry 0 on the in-memory route.
        dB referenceGapInfo = mapper.buildGappedReference(originalReferenceSequence);

        // Streaming route: reads are turned into gapped documents on several threads and added
        // straight to resultsBuilder, so there is no sort, no fine-tuning and no temporary file.
        if(buildReducedRef) {
            SequenceListOnDisk.Builder resultsBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, true);
            int finalLeadingGapsToAddToEntireContig = 0;
            int finalTrailingGapsToAddToEntireContig = 0;
            // First pass over the reads: a read whose trimmed ends are reattached can extend
            // before the contig start or past its end. a and b are reduced by the trim lengths,
            // and the lowest negative values become end gaps added to the whole contig. For
            // example, a read with a = 3 and a 10-base leading trim gives a = -7, so 7 columns are
            // added before every sequence.
            if(reattachTrimmedEnds) {
                int minLeadingGaps = 0;
                int minTrailingGaps = 0;
                compositeProgressListener.beginSubtask("Reattaching trimmed regions");
                int checkStopCounter = 1000;
                for (int i = 0; i < numberOfMappedReads; i++) {
                    if (checkStopCounter-- <= 0) {
                        compositeProgressListener.setMessage(String.format("Done %,d of %,d", i - (i % 1000), numberOfMappedReads));
                        if (compositeProgressListener.setProgress(i, numberOfMappedReads)) {
                            throw new DocumentOperationException.Canceled();
                        }
                        checkStopCounter = 1000;
                    }
                    ReadMapping read = mapper.readNextRead();
                    if(read.shouldReattachTrimmedEnds()) {
                        SequenceDocument readDocument = read.document;
                        int leadingTrim = getTrimLength(readDocument, true);
                        int trailingTrim = getTrimLength(readDocument, false);
                        if(leadingTrim > 0 || trailingTrim > 0) {
                            dB alignedRead = buildSequenceForRead(mapper, read);
                            // Trim annotations describe the read in its own orientation, so for a
                            // reversed mapping the leading trim lies at the contig's trailing end
                            // and the two are swapped.
                            if(read.isReversed()) {
                                int temp = leadingTrim;
                                leadingTrim = trailingTrim;
                                trailingTrim = temp;
                            }
                            alignedRead.a -= leadingTrim;
                            alignedRead.b -= trailingTrim;
                            // On circular references an entry that starts before the origin is
                            // moved to the far end first, so it does not demand extra leading
                            // gaps.
                            shiftForCircular(mapper, alignedRead, referenceGapInfo.b());
                            if(alignedRead.a < minLeadingGaps) {
                                minLeadingGaps = alignedRead.a;
                            }
                            if(alignedRead.b < minTrailingGaps) {
                                minTrailingGaps = alignedRead.b;
                            }
                        }
                    }
                }
                if(minLeadingGaps < 0) {
                    finalLeadingGapsToAddToEntireContig = -minLeadingGaps;
                }
                if(minTrailingGaps < 0) {
                    finalTrailingGapsToAddToEntireContig = -minTrailingGaps;
                }
                // The tracker is rewound because the collation loop below reads every mapping
                // again from the start.
                mapper.rewind();
            }
            // The extra end gaps are applied to the reference entry as well, so the reference and
            // all reads keep the same total length.
            referenceGapInfo.a += finalLeadingGapsToAddToEntireContig;
            referenceGapInfo.b += finalTrailingGapsToAddToEntireContig;

            compositeProgressListener.beginSubtask("Creating gapped reference sequence");
            SequenceCharSequence referenceCharSequence = referenceGapInfo.a();
            SequenceDocument gappedReference = SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(referencedDocument, referenceCharSequence);
            int maxLeadingGaps;
            // For circular references every read must start before the first trailing-gap column
            // of the gapped reference; processPair throws if one does not. Linear references have
            // no such limit.
            if(mapper.circular) {
                maxLeadingGaps = referenceCharSequence.getTrailingGapsStartIndex();
                resultsBuilder.setCircularAlignmentLength(referenceCharSequence.getTrailingGapsStartIndex());
            } else {
                maxLeadingGaps = Integer.MAX_VALUE;
            }
            resultsBuilder.addAlignmentReferenceSequence(gappedReference, ProgressListener.EMPTY);
            // Reads are only queued here; the collation system turns each queued pair into
            // documents on its own threads.
            MultiThreadedProcessingSystem<ReadPair> collationSystem = createCollationSystem(assemblyRun,
                    smallEnoughForMemory,
                    mapper,
                    reattachTrimmedEnds,
                    resultsBuilder,
                    referenceCharSequence,
                    maxLeadingGaps,
                    finalLeadingGapsToAddToEntireContig,
                    finalTrailingGapsToAddToEntireContig);

            compositeProgressListener.beginSubtask("Collating results");
            int checkStopCounter = 1000;
            long collationstart = bO.a();
            // Every 1000 reads the message is updated and cancellation checked; the count shown is
            // rounded down to a multiple of 1000.
            for (int i = 0; i < numberOfMappedReads; i++) {
                if (checkStopCounter-- <= 0) {
                    compositeProgressListener.setMessage(String.format("Done %,d of %,d", i - (i % 1000), numberOfMappedReads));
                    if (compositeProgressListener.setProgress(i, numberOfMappedReads)) {
                        throw new DocumentOperationException.Canceled();
                    }
                    checkStopCounter = 1000;
                }

                ReadMapping read1 = mapper.readNextRead();
                // Mates are stored next to each other in the tracker, so a paired read is always
                // followed by its mate. The extra i++ counts the mate so the loop still reads
                // exactly numberOfMappedReads entries; a non-adjacent mate throws with both
                // indices.
                if (read1.mateIndex >= 0) {
                    ReadMapping read2 = mapper.readNextRead();

                    if (read1.mateIndex != read2.index) {
                        throw new IllegalStateException("mateSeqAndPosition expected=" + read1.mateIndex + " but got " + read2.index);
                    }

                    collationSystem.add(new ReadPair(read1, read2));
                    i++;
                } else {
                    collationSystem.add(new ReadPair(read1, null));
                }
            }

            // Every queued pair must be processed before the builder turns its sequences into the
            // contig.
            collationSystem.waitForCompletion();
            bO.a(collationstart, 0, "collate");
            assemblyRun.collateTime += System.currentTimeMillis() - startTime;

            compositeProgressListener.beginSubtask("Creating contig");

            long createStart = System.currentTimeMillis();
            DefaultAlignmentDocument contigDocument = resultsBuilder.toAlignmentDocument(compositeProgressListener);
            contigDocument.setReferencedSequence(0, referencedSequence, version);
            compositeProgressListener.beginSubtask("Saving contig");
            assemblyRun.createDocumentTime += System.currentTimeMillis() - createStart;
            if(mapper.circular) {
                contigDocument.setCircularLength(referenceCharSequence.getTrailingGapsStartIndex());
            }
            finishContig(contigDocument, assemblyRun, referenceIndex, compositeProgressListener);
            return;
        }

        // Slot 0 holds the reference entry and slots 1..n the reads, the same offset used by the
        // documents array and by setMates below.
        dB[] alignedSequences = new dB[numberOfMappedReads + 1];
        compositeProgressListener.beginSubtask("Collating results");

        alignedSequences[0] = referenceGapInfo;
        collateResults(compositeProgressListener, assemblyRun, assemblyRun.referenceTrackers[referenceIndex], numberOfMappedReads, alignedSequences, saveToDisk);
        assemblyRun.collateTime += System.currentTimeMillis() - startTime;

        String jobDescription = String.format("assembly of %,d reads", numberOfMappedReads);
        compositeProgressListener.beginSubtask("Fine tuning " + jobDescription);

        long fineTuneStart = System.currentTimeMillis();
        // Fine-tuning runs only for eligible references; the first non-null timing label is kept
        // for logging.
        if(assemblyRun.isReferenceEligible(mapper)) {
            String alignmentDescription = runBenchmarks(assemblyRun.options, assemblyRun.scores, alignedSequences, compositeProgressListener);
            if(assemblyRun.fineTuneLabel == null) {
                assemblyRun.fineTuneLabel = alignmentDescription;
            }
        }
        assemblyRun.fineTuneTime += System.currentTimeMillis() - fineTuneStart;
        // Reattaching trimmed ends after fine-tuning can push reads past the contig ends;
        // adjustOffsets widens all entries, including the reference in slot 0, to make room.
        if(assemblyRun.trimmedReadsFound.get()) {
            adjustOffsets(mapper, alignedSequences);
        }
        compositeProgressListener.beginSubtask("Creating contig sequences for " + jobDescription);

        long sequencesStart = System.currentTimeMillis();

        // Both helpers read mapper.readMappings, so they must be created before the mappings are
        // released below.
        MateInfo mapping = new MateInfo(assemblyRun, mapper);
        ReferencedSequences refMapping = new ReferencedSequences(smallEnoughForMemory, mapper);

        File file;
        try {
            // Any IllegalArgumentException while building read documents is rethrown with the
            // reference lengths and circular flag added to the message.
            file = writeCollatedSequences(assemblyRun, compositeProgressListener, mapper.readMappings, numberOfMappedReads, alignedSequences, smallEnoughForMemory, mapping, refMapping);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("In contig " +mapper.referenceLength + "/" + mapper.realReferenceLength + " circular=" + mapper.circular + " " + e.getMessage(), e);
        }

        // The mapping list is released once the documents are on disk, so reads are not held in
        // memory twice while the documents are loaded back.
        mapper.readMappings = null;
        // Slot 0 is read again so the gapped reference reflects any widening done by
        // adjustOffsets.
        referenceGapInfo = alignedSequences[0];
        checkMemoryUsage(memoryLimitAfterSaving, "TEST_USED_MEMORY_AFTER_SAVING_AFTER_COLLATION");

        SequenceDocument[] alignedDocuments = new SequenceDocument[numberOfMappedReads + 1];
        SequenceCharSequence referenceCharSequence = referenceGapInfo.a();
        alignedDocuments[0] = SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(referencedDocument, referenceCharSequence);

        compositeProgressListener.beginSubtask("Loading contig sequences for " + jobDescription);
        loadCollatedSequences(file, alignedDocuments, compositeProgressListener);

        // For circular contigs no sequence may start at or after the end of the gapped reference;
        // the check fails fast with the offending counts.
        if(mapper.circular) {
            for(SequenceDocument seq : alignedDocuments) {
                if(seq.getCharSequence().getLeadingGapsLength() >= referenceCharSequence.getTrailingGapsStartIndex()) {
                    throw new IllegalStateException("Got leading gaps = " + seq.getCharSequence().getLeadingGapsLength() + " but expected less than " +referenceCharSequence.getTrailingGapsStartIndex());
                }
            }
        }

        assemblyRun.createSequencesTime += System.currentTimeMillis() - sequencesStart;
        DefaultAlignmentDocument contigDocument;

        // In the disk route the reads were not sorted, so each mate pair is still adjacent: a read
        // at i whose mate is i+1 is added together with it and the loop skips one. Any other mate
        // index throws.
        if(saveToDisk) {
            SequenceListOnDisk.Builder referenceBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, true);
            if(mapper.circular) {
                referenceBuilder.setCircularAlignmentLength(referenceCharSequence.getTrailingGapsStartIndex());
            }
            referenceBuilder.addAlignmentReferenceSequence(alignedDocuments[0], ProgressListener.EMPTY);
            boolean useMates = mapping.mateIndices != null;

            CompositeProgressListener addToResultsProgressListener = new CompositeProgressListener(compositeProgressListener, new double[]{4, 5, 1});


            addToResultsProgressListener.beginSubtask("Adding sequences to contig");
            for(int i = 0; i < alignedDocuments.length - 1; i++) {
                // Reads are unpaired when the run found no pairs (mateIndices is null) or when
                // this read has no mate (-1).
                if(!useMates || mapping.mateIndices[i] < 0) {
                    referenceBuilder.addSequence(alignedDocuments[i + 1], ProgressListener.EMPTY);
                } else {
                    int mateIndex = mapping.mateIndices[i];
                    if(mateIndex != i + 1){
                        throw new IllegalStateException("pairedData.mateIndices["+i+"]=" + mateIndex);
                    }
                    
                    referenceBuilder.addSequenceWithMate(alignedDocuments[i + 1],
                            alignedDocuments[i + 1 + 1],
                            mapping.mateDistances[i],
                            mapping.mateDistances[i + 1],
                            ProgressListener.EMPTY);
                    i++; //skip the mate
                }
            }
            addToResultsProgressListener.beginSubtask("Creating contig");
            contigDocument = referenceBuilder.toAlignmentDocument(addToResultsProgressListener);
            addToResultsProgressListener.beginSubtask("Saving contig");
            compositeProgressListener = addToResultsProgressListener;
        } else {
            compositeProgressListener.beginSubtask("Creating document for " + jobDescription);
            long documentStart = System.currentTimeMillis();
            contigDocument = new DefaultAlignmentDocument(null, alignedDocuments);
            if(compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            mapping.applyMates(contigDocument);
            refMapping.applyReferences(contigDocument);

            assemblyRun.createDocumentTime += System.currentTimeMillis() - documentStart;

            contigDocument.setContigReferenceSequenceIndex(0);
        }
        contigDocument.setReferencedSequence(0, referencedSequence, version);

        if(mapper.circular) {
            contigDocument.setCircularLength(referenceCharSequence.getTrailingGapsStartIndex());
        }

        finishContig(contigDocument, assemblyRun, referenceIndex, compositeProgressListener);
    }


    /**
     * Marks the alignment as a contig, records the number of distinct reads when it differs from
     * the number of mapped entries, releases the tracker and hands the contig to the callback with
     * no consensus and without asking it to save.
     */
    private void finishContig(DefaultAlignmentDocument contigDocument, AssemblyRun assemblyRun, int i, ProgressListener progressListener) throws DocumentOperationException {
        ReadMapper mapper = assemblyRun.referenceTrackers[i];

        contigDocument.setContig(true);
        // offset counts each read once per reference while numberOfSequences counts every mapping,
        // so they differ when a read has several hits or split pieces on one reference.
        if(mapper.offset != mapper.numberOfSequences) {
            contigDocument.setNumberOfDifferentMappedReads(mapper.offset);
        }
        contigDocument.addUrnVisibleByDefaultTrack(mapper.getUrn());

        // The tracker is released and its slot cleared before the callback runs, so its memory can
        // be reclaimed while the contig is handled.
        assemblyRun.referenceTrackers[i].release();
        //free up memory
        assemblyRun.referenceTrackers[i] = null;

        checkMemoryUsage(memoryLimitAfterCreatingContig, "TEST_USED_MEMORY_AFTER_CREATING_CONTIG");
        assemblyRun.callback.addContigDocument(contigDocument, null, false, progressListener);
    }

    /**
     * Creates the thread pool for the streaming route: pairs are processed in batches of 100 from
     * a queue of 1000, on at most 8 threads. Each pair becomes one or two gapped documents that
     * are added to resultsBuilder, with mates added together.
     */
    private MultiThreadedProcessingSystem<ReadPair> createCollationSystem(final AssemblyRun assemblyRun,
                                                                          final boolean reattachTrimmedReads,
                                                                          final ReadMapper mapper,
                                                                          final boolean reattachTrimmedEnds,
                                                                          final SequenceListOnDisk.Builder resultsBuilder,
                                                                          final SequenceCharSequence referenceCharSequence,
                                                                          final int maxLeadingGaps,
                                                                          final int finalLeadingGapsToAddToEntireContig,
                                                                          final int finalTrailingGapsToAddToEntireContig) {

        int batchSize = 100;
        int queueSize = 1000;

        int numProcessors = 8;
        numProcessors = Math.min(numProcessors, MultiThreadedTask.getNumberOfProcessors());

        return new MultiThreadedProcessingSystem<ReadPair>("MapperCollation", queueSize, batchSize, numProcessors) {

            // Builds the gapped document for the read and, if present, its mate; when unlimited is
            // set each mate's overlapping end is trimmed against the other before both are added
            // with their mate distances.
            public void processPair(ReadPair pair) throws DocumentOperationException {
                ReadMapping left = pair.read;

                SequenceDocument leftDoc = buildMappedSequence(reattachTrimmedReads,
                        mapper,
                        left,
                        reattachTrimmedEnds,
                        finalLeadingGapsToAddToEntireContig,
                        finalTrailingGapsToAddToEntireContig,
                        referenceCharSequence);

                // A read that starts at or past maxLeadingGaps would wrap past the end of a
                // circular contig; the exception carries the values needed to reproduce the
                // layout.
                if(leftDoc.getCharSequence().getLeadingGapsLength() >= maxLeadingGaps) {
                    throw new IllegalStateException("Got leading gaps = " + leftDoc.getCharSequence().getLeadingGapsLength() + " but expected less than " +maxLeadingGaps+ " circular=" + mapper.circular + " refLength=" + mapper.referenceLength+ "/" + mapper.realReferenceLength + " trim="+left.leadingTrim+"/"+left.trailingTrim+" position=" + left.position + " finalLeadingGapsToAddToEntireContig=" + finalLeadingGapsToAddToEntireContig + " finalTrailingGapsToAddToEntireContig=" + finalTrailingGapsToAddToEntireContig +" reattachTrimmedEnds="+reattachTrimmedEnds+" positionOffsetBackwards="+left.positionOffsetBackwards);
                }

                ReadMapping right = pair.mate;
                if(right != null) {
                    SequenceDocument rightDoc = buildMappedSequence(reattachTrimmedReads, mapper, right, reattachTrimmedEnds, finalLeadingGapsToAddToEntireContig, finalTrailingGapsToAddToEntireContig, referenceCharSequence);

                    if(assemblyRun.unlimited) {
                        rightDoc = reconcileMates(rightDoc, right, leftDoc, left);
                        leftDoc = reconcileMates(leftDoc, left, rightDoc, right);
                    }

                    resultsBuilder.addSequenceWithMate(leftDoc, rightDoc, left.mateDistance, right.mateDistance, ProgressListener.EMPTY);
                } else {
                    resultsBuilder.addSequence(leftDoc, ProgressListener.EMPTY);
                }

            }

            // Entry point used by the processing system; every queued item is a ReadPair.
            public void b(Object data) throws DocumentOperationException {
                processPair((ReadPair)data); 
            }
        };
    }

    /**
     * Trims the part of toCheck that lies outside its mate when the two point towards each other
     * and overlap by more than 30 columns; split mappings are left untouched. It returns the same
     * document when nothing changes, which writeCollatedSequences tests by identity.
     */
    private static SequenceDocument reconcileMates(SequenceDocument toCheck, ReadMapping toCheckSeq, SequenceDocument otherRead, ReadMapping otherSeq) {
        if(!(toCheckSeq.isSplit() || otherSeq.isSplit())) {
            int longOverlap = 30;
            // Here the other read points forward and toCheck backward. If toCheck starts earlier
            // and ends more than 30 columns past the other's start, its leading part is trimmed up
            // to that start. For example, starts 100 and 150 with toCheck ending at 250: 250 >
            // 180, so 50 columns are trimmed.
            if(otherSeq.mateDistance > 0 && toCheckSeq.mateDistance < 0) {
                if(toCheck.getCharSequence().getLeadingGapsLength() < otherRead.getCharSequence().getLeadingGapsLength() && toCheck.getCharSequence().getTrailingGapsStartIndex() > otherRead.getCharSequence().getLeadingGapsLength() + longOverlap) {
                    toCheck = trimLeading(toCheck, otherRead.getCharSequence().getLeadingGapsLength() - toCheck.getCharSequence().getLeadingGapsLength());
                }
            }

            // The mirror case: toCheck points forward and the other read backward. If the other
            // ends earlier but more than 30 columns after toCheck starts, toCheck's trailing part
            // past the other's end is trimmed. For example, toCheck spans 100 to 300 and the other
            // ends at 250: 50 columns are trimmed.
            if(toCheckSeq.mateDistance > 0 && otherSeq.mateDistance < 0) {
                if(otherRead.getCharSequence().getTrailingGapsStartIndex() < toCheck.getCharSequence().getTrailingGapsStartIndex() && otherRead.getCharSequence().getTrailingGapsStartIndex() > toCheck.getCharSequence().getLeadingGapsLength() + longOverlap) {
                    toCheck = trimTrailing(toCheck, toCheck.getCharSequence().getTrailingGapsStartIndex() - otherRead.getCharSequence().getTrailingGapsStartIndex());
                }
            }
        }
        return toCheck;
    }

    /**
     * Ensures at least trimLen leading bases are trimmed, never reducing an existing trim. If
     * leading and trailing trims would cover the whole read, the result is all bases trimmed from
     * the front and none from the back.
     */
    static SequenceDocument trimLeading(SequenceDocument read, int trimLen) {
        int alreadyTrimmed;
        if(read instanceof ImmutableSequence) {
            ImmutableSequence immutableReadSequence = (ImmutableSequence) read;

            // Immutable sequences store trim lengths directly, so a new instance with adjusted
            // lengths is returned instead of adding annotations.
            if(trimLen + immutableReadSequence.getTrailingTrimLength() >= ((ImmutableSequence)read).getInternalSequenceLength()) {
                return ((ImmutableSequence)read).withTrimLengths(((ImmutableSequence)read).getInternalSequenceLength(), 0);
            } else {
                return immutableReadSequence.withTrimLengths(Math.max(immutableReadSequence.getLeadingTrimLength(), trimLen), immutableReadSequence.getTrailingTrimLength());
            }
        }

        // The strict trim length is used here; if the existing trim is already long enough the
        // document is returned unchanged, which reconcileMates relies on.
        alreadyTrimmed = getTrimLength(read, true);
        if(alreadyTrimmed >= trimLen) {
            return read;
        }

        int trailingTrim = getTrimLength(read, false);

        DefaultSequenceDocument modifiedDocument = SequenceUtilities.createSequenceCopyEditable(read);
        boolean allBases = false;
        // If the new trim would leave no bases, it is widened to the whole internal sequence and
        // allBases also removes any trailing trim annotations.
        if(trailingTrim + trimLen >= read.getCharSequence().getInternalSequenceLength()) {
            trimLen = read.getCharSequence().getInternalSequenceLength();
            allBases = true;
        }

        // Annotation coordinates are 1-based columns from the first non-gap base: with 5 leading
        // gaps and trimLen 10 the annotation covers 6 to 15.
        SequenceAnnotation annotation = SequenceAnnotation.createTrimAnnotation(read.getCharSequence().getLeadingGapsLength() + 1, read.getCharSequence().getLeadingGapsLength() + trimLen);
        // Existing trim annotations that touch the leading end are dropped and replaced by the
        // single new one.
        List<SequenceAnnotation> annotations = filterTrimAnnotations(read, true, allBases);
        annotations.add(annotation);
        modifiedDocument.setAnnotations(annotations);
        return modifiedDocument;
    }

    /**
     * Mirror of trimLeading for the trailing end; again, a trim that would leave no bases becomes
     * all bases trimmed from the front.
     */
    static SequenceDocument trimTrailing(SequenceDocument read, int trimLen) {
        int alreadyTrimmed;
        if(read instanceof ImmutableSequence) {
            ImmutableSequence immutableReadSequence = (ImmutableSequence) read;

            if(trimLen + immutableReadSequence.getLeadingTrimLength() >= ((ImmutableSequence)read).getInternalSequenceLength()) {
                return ((ImmutableSequence)read).withTrimLengths(((ImmutableSequence)read).getInternalSequenceLength(), 0);
            } else {
                return immutableReadSequence.withTrimLengths(immutableReadSequence.getLeadingTrimLength(), Math.max(immutableReadSequence.getTrailingTrimLength(), trimLen));
            }
        }

        // The lenient length is used so a read that is already fully trimmed reports its whole
        // length and is returned unchanged.
        alreadyTrimmed = computeTrimLength(read, false, true);
        if(alreadyTrimmed >= trimLen) {
            return read;
        }

        int leadingTrim = getTrimLength(read, true);

        DefaultSequenceDocument modifiedDocument = SequenceUtilities.createSequenceCopyEditable(read);
        boolean allBases = false;
        if(leadingTrim + trimLen >= read.getCharSequence().getInternalSequenceLength()) {
            trimLen = read.getCharSequence().getInternalSequenceLength();
            allBases = true;
        }

        // The annotation ends at the last non-gap column: with trailing gaps starting at 200 and
        // trimLen 20 it covers 181 to 200.
        SequenceAnnotation annotation = SequenceAnnotation.createTrimAnnotation(read.getCharSequence().getTrailingGapsStartIndex() - trimLen + 1, read.getCharSequence().getTrailingGapsStartIndex());
        List<SequenceAnnotation> annotations = filterTrimAnnotations(read, allBases, true);
        annotations.add(annotation);
        modifiedDocument.setAnnotations(annotations);
        return modifiedDocument;
    }

    /**
     * One unit of work for the collation system; mate is null for unpaired reads.
     */
    private static class ReadPair {

        ReadMapping read;
        ReadMapping mate;

        private ReadPair(ReadMapping left, ReadMapping right) {
            this.mate = right;
            this.read = left;
        }
    }

    /**
     * Turns a single mapping into a gapped read document for the streaming route. The aligned
     * layout comes from buildSequenceForRead; trimmed ends are reattached if requested, the layout
     * is moved for circular wrap-around and the contig-wide end gaps are added before the document
     * is built.
     */
    private SequenceDocument buildMappedSequence(boolean collatingForPairs, ReadMapper mapper, ReadMapping seq, boolean reattachTrimmedEnds, int leadingGapsToAddToEntireContig, int finalTrailingGapsToAddToEntireContig, SequenceCharSequence referenceCharSequence) throws DocumentOperationException {
        SequenceDocument sequenceDoc;
        dB alignedSeqAndPosition = buildSequenceForRead(mapper, seq);

        // Reattachment widens the layout by the trim lengths, shifts the internal gap data by the
        // leading trim and swaps in the read's full bases, reverse-complemented for reversed
        // mappings, so the trimmed bases appear in the contig.
        if(reattachTrimmedEnds && seq.shouldReattachTrimmedEnds()) {
            SequenceDocument leftReadDoc = seq.document;
            SequenceCharSequence leftSequence = leftReadDoc.getCharSequence();

            int leadingTrim = getTrimLength(leftReadDoc, true);
            int trailingTrim = getTrimLength(leftReadDoc, false);

            if(leadingTrim > 0 || trailingTrim > 0) {
                if(seq.isReversed()) {
                    int temp = leadingTrim;
                    leadingTrim = trailingTrim;
                    trailingTrim = temp;
                }

                alignedSeqAndPosition.a -= leadingTrim;
                alignedSeqAndPosition.b -= trailingTrim;

                alignedSeqAndPosition.a_2 = alignedSeqAndPosition.a_2.b(leadingTrim);
                
                alignedSeqAndPosition.a_3 = leftSequence;
                if(seq.isReversed()) {
                    alignedSeqAndPosition.a_3 = reverseComplement2(leftSequence);
                }
            }
        }

        // Circular wrap is applied before the contig-wide end gaps, matching the order used by the
        // pre-pass in generateContig, so both compute the same offsets.
        shiftForCircular(mapper, alignedSeqAndPosition, referenceCharSequence.getTrailingGapsStartIndex());

        //add end gaps
        alignedSeqAndPosition.a += leadingGapsToAddToEntireContig;
        alignedSeqAndPosition.b += finalTrailingGapsToAddToEntireContig;

        try {
            sequenceDoc = buildReadDocument(seq, alignedSeqAndPosition, collatingForPairs);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("In contig " +mapper.referenceLength + "/" + mapper.realReferenceLength + " circular=" + mapper.circular + " reattachTrimmedEnds="+reattachTrimmedEnds+" seq.reattachTrimmedEndsIfNecessary="+seq.shouldReattachTrimmedEnds()+" leadingGapsToAddToEntireContig=" + leadingGapsToAddToEntireContig + " trailingGapsToAddToEntireContig=" + finalTrailingGapsToAddToEntireContig+ " " + e.getMessage(), e);
        }

        return sequenceDoc;
    }

    /**
     * For circular references a layout starting before the origin is moved one reference length to
     * the right, and b is reduced by the same amount. With length 1000 and a = -7, a becomes 993
     * and b drops by 1000.
     */
    private static void shiftForCircular(ReadMapper mapper, dB alignedSeqAndPosition, int trailingGapsStartIndex) {
        if(mapper.circular && alignedSeqAndPosition.a < 0) {
            alignedSeqAndPosition.a += trailingGapsStartIndex;
            alignedSeqAndPosition.b -= trailingGapsStartIndex;
        }
    }

    /**
     * Test hook: does nothing when the limit is 0. Otherwise it clears MapperCache so a cached
     * index is not counted, then runs two garbage collections with 500 ms pauses per round for up
     * to 100 seconds, returning as soon as used memory falls below the limit and throwing if it
     * never does.
     */
    private static void checkMemoryUsage(long memoryLimit, String messagePrefix) {
        if(memoryLimit == 0) {
            return;
        }

        MapperCache.clear();
        long startTime = System.currentTimeMillis();
        long currentMemory;
        do {
            System.gc();
            ThreadUtilities.sleep(500);
            System.gc();
            ThreadUtilities.sleep(500);
            currentMemory = SystemUtilities.getUsedMemory();
            bO.a(1, messagePrefix + ": used memory = " + StringUtilities.commaFormat(currentMemory) + " and expected =" + StringUtilities.commaFormat(memoryLimit));
            if(currentMemory < memoryLimit) {
                return;
            }
        } while(System.currentTimeMillis() <= startTime + 100000);

        throw new RuntimeException(messagePrefix + ": Used memory is " + StringUtilities.commaFormat(currentMemory) + " but expected less than " + StringUtilities.commaFormat(memoryLimit));
    }

    /**
     * Records, for each read in sorted order, where its mate ended up after sorting and the mate
     * distance. Arrays stay null when the run found no pairs; -1 marks a read with no mate.
     */
    private static class MateInfo {
        int[] mateIndices;
        int[] mateDistances;
        private MateInfo(AssemblyRun assemblyRun, ReadMapper mapper) {
            if(assemblyRun.hasPairs.get()) {
                mateIndices = new int[mapper.numberOfSequences];
                mateDistances = new int[mapper.numberOfSequences];
                Arrays.fill(mateIndices, -1);
                for(int i = 0; i < mapper.numberOfSequences; i++) {
                    ReadMapping rm = mapper.readMappings.get(i);
                    if (rm.mateIndex >= 0) {
                        // mateIndex holds the mate's original tracker index, and
                        // consensusPositions, filled by collateResults, translates it into the
                        // mate's position in the sorted list.
                        int indexInSortedList = mapper.consensusPositions[rm.mateIndex];
                        mateIndices[i] = indexInSortedList;
                        mateDistances[i] = rm.mateDistance;
                    }
                }
            }
        }

        /**
         * Document indices are one more than read indices because the reference is sequence 0.
         */
        private void applyMates(SequenceAlignmentDocument contigDocument) {
            if(mateIndices != null) {
                for(int i = 0; i < mateIndices.length; i++) {
                    if(mateIndices[i] >= 0) {
                        contigDocument.setMates(i + 1, mateIndices[i] + 1, mateDistances[i]);
                    }
                }
            }
        }

    }

    /**
     * Collects each read's referenced document for the in-memory contig. Nothing is collected for
     * runs not small enough for memory. The array is created at the first non-null reference, so
     * null means no read has one.
     */
    private static class ReferencedSequences {
        SequenceAlignmentDocument.ReferencedSequence[] referencedSequences = null;

        private ReferencedSequences(boolean smallEnoughForMemory, ReadMapper mapper) {
            if(!smallEnoughForMemory) {
                return;
            }

            for(int i = 0; i < mapper.numberOfSequences; i++) {
                ReadMapping attachedSequence = mapper.readMappings.get(i);
                // Once the array exists every later slot is written, including nulls, keeping slot
                // i aligned with read i.
                if(referencedSequences != null || attachedSequence.referencedSequence != null) {
                    if(referencedSequences == null) {
                        referencedSequences = new SequenceAlignmentDocument.ReferencedSequence[mapper.numberOfSequences];
                    }
                    referencedSequences[i] = attachedSequence.referencedSequence;
                }
            }
        }

        private void applyReferences(SequenceAlignmentDocument document) {
            if(referencedSequences != null) {
                for(int i = 0; i < referencedSequences.length; i++) {
                    if(referencedSequences[i] != null) {
                        document.setReferencedSequence(i + 1, referencedSequences[i]);
                    }
                }
            }
        }
    }

    /**
     * Worker loop for one mapping pass. Each worker copies the shared settings, repeatedly takes
     * the next read under the reads lock and maps it as an undissolved contig, a pair, or a single
     * read. Results are recorded through the add methods, which update shared counters under
     * countLock. If any worker fails it sets started so the others leave their loops at their next
     * read.
     */
    private void mapReadsSequentially(AssemblyRun assemblyRun, v.d s, boolean showProgress) throws DocumentOperationException {
        try {
            v.d localSettings = new v.d(s);
            long lastUpdateTime = System.currentTimeMillis();

            // Referenced documents and mates are tracked only for runs small enough for memory.
            boolean findMates = assemblyRun.isSmallEnoughForMemory();

            GeneiousBlast.PairedReadHandling pairedReadHandling = assemblyRun.options.getPairedReadHandling();
            int requiredScore = assemblyRun.options.getMinimumScore();
            int minOverlap = 25;
            // -1 when sensitive junction search is off; both values feed the junction search
            // during analysis, and minOverlap is never below 25.
            int minRemapScore = assemblyRun.options.isSensitiveJunctionSearch() ? 15 : -1;
            if(minOverlap < assemblyRun.options.getMinimumJunctionOverlap()) {
                minOverlap = assemblyRun.options.getMinimumJunctionOverlap();
            }
            int junctionRequiredScore = 1;
            int maxRemapGaps = 4;

            //read loop
            while(true) {
                AssemblerInput.Read readPair;
                long readIndex;
                // The stop flag, iterator and read counter are read and advanced under one lock,
                // so each read is handed to exactly one worker and gets a unique readIndex.
                synchronized (assemblyRun.reads) {
                    if(assemblyRun.started) {
                        break;
                    }
                    if(!assemblyRun.reads.hasNext()) {
                        break;
                    }
                    readPair = assemblyRun.reads.getNextReadPair();

                    readIndex = assemblyRun.currentReadTotal++;
                }
                ReadSpooler.ReadEntry readEntry = new ReadSpooler.ReadEntry(readPair, readIndex);

                //seeded per read so results do not depend on thread scheduling
                localSettings.a(new Random(randomSeed + hashIteration((int) readIndex)));

                // Progress and cancellation are checked at most every 100 ms per worker.
                if(System.currentTimeMillis() > lastUpdateTime + 100) {
                    lastUpdateTime = System.currentTimeMillis();
                    if(showProgress) {
                        assemblyRun.reportProgress();
                    } else {
                        if(assemblyRun.progressListener.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                }

                // Contig inputs are mapped as a whole by mapUndissolvedContig; in final-pass runs
                // or with introns they are rejected with an error.
                SequenceAlignmentDocument contig = readPair.getContig();
                if(contig != null) {
                    if(!assemblyRun.finalPass && assemblyRun.junctionSets == null) {
                        mapUndissolvedContig(readIndex, readEntry, readPair, contig, readPair.getIndexOfAssemblyReferenceSequenceForContig(), assemblyRun, localSettings);
                        continue;
                    }
                    throw new DocumentOperationException("Sorry, but mapping of undissolved contigs is not supported when discovering structural variants or large deletions");
                }
                NucleotideSequenceDocument leftSequence = readPair.getReadNormalized();
                SequenceAlignmentDocument.ReferencedSequence leftRefSeq = findMates ? readPair.getReadReferencedDocumentNormalized() : null;
                NucleotideSequenceDocument rightSequence = readPair.getMateNormalized();
                // Only the untrimmed bases are searched; trimRead also sets trimmedReadsFound,
                // which later turns on reattachment.
                SequenceCharSequence leftBases = trimRead(leftSequence, assemblyRun);
                SequenceCharSequence rightBases = trimRead(rightSequence, assemblyRun);

                int rightEndScoreThreshold = 0;
                localSettings.c(false);

                // The junction-analysis pass only collects junction candidates for both reads; no
                // mapping or unused read is recorded.
                if(assemblyRun.junctionAnalysis) {
                    assemblyRun.addJunctions(assemblyRun.referenceStore.a(leftBases, localSettings, -1, junctionRequiredScore, assemblyRun.pendingTracks, true, minOverlap, minRemapScore, maxRemapGaps));
                    if(rightBases != null) {
                        assemblyRun.addJunctions(assemblyRun.referenceStore.a(rightBases, localSettings, -1, junctionRequiredScore, assemblyRun.pendingTracks, true, minOverlap, minRemapScore, maxRemapGaps));
                    }
                    continue;
                }

                ResultCollector leftCollector = new ResultCollector(assemblyRun.referenceTrackers.length);

                if(rightBases != null) {
                    ResultCollector rightCollector = new ResultCollector(assemblyRun.referenceTrackers.length);

                    SequenceAlignmentDocument.ReferencedSequence refSequenceR = findMates ? readPair.getMateReferencedDocumentNormalized() : null;
                    int averageInsertSize = readPair.getExpectedMateDistanceNormalized();

                    int leftRequiredScore = 1;
                    int rightRequiredScore = 1;
                    boolean useExistingResult = false;
                    // 254 is the default end score; it is replaced by the previous pass's scores
                    // when previous results are available.
                    int leftEndScore = 254;
                    int rightEndScore = 254;

                    List<v.g> blastResultPairs = assemblyRun.referenceStore.a(leftBases, rightBases, averageInsertSize, localSettings, pairedReadHandling, assemblyRun.fastMode || assemblyRun.accurateMode);

                    // On recording passes the fresh results are stored by readIndex; on later
                    // fresh-input passes they are compared with the stored ones.
                    if(assemblyRun.isRecordingResults()) {
                        assemblyRun.readStore.storePairResults(readIndex, blastResultPairs);
                    } else if (assemblyRun.freshInput) {
                        List<v.g> previousPairs = assemblyRun.getPreviousPairResults(readIndex);
                        // The previous best pair is reused only when its score is more than 10%
                        // higher; otherwise its end scores are carried forward.
                        if (isSignificantlyBetter(previousPairs.get(0).a, blastResultPairs.get(0).a)) {
                            blastResultPairs = previousPairs;
                            useExistingResult = true;
                        } else {
                            if (previousPairs.get(0).a_3 != null) {
                                leftEndScore = previousPairs.get(0).a_3.d();
                            }
                            if (previousPairs.get(0).b != null) {
                                rightEndScore = previousPairs.get(0).b.d();
                            }


                            // When the previous pair scored lower, every current pair is given
                            // that lower score, so a pair's score never rises from one pass to the
                            // next.
                            if (previousPairs.get(0).a_2 < blastResultPairs.get(0).a_2) {
                                for (v.g pair : blastResultPairs) {
                                    pair.a_2 = previousPairs.get(0).a_2;
                                }
                            }
                        }
                    }

                    // In accurate mode an ambiguous pair, one with more than one candidate, is
                    // treated as unmapped.
                    if (assemblyRun.accurateMode && blastResultPairs.size() > 1) {
                        blastResultPairs = Collections.singletonList(new v.g(null, null, 0, 0));
                    }

                    // Below the minimum score the hits are replaced by one empty pair, so both
                    // ends fall through as unmatched.
                    if(blastResultPairs.get(0).a_2 < requiredScore) {//threshold has not been met!
                        blastResultPairs = Collections.singletonList(new v.g(null, null, 0, 0));
                    }


                    // When applyPairAlignments returns true the pair needs no further handling in
                    // this pass.
                    if(assemblyRun.applyPairAlignments(blastResultPairs, leftBases.length(), rightBases.length())) {
                        continue;
                    }

                    v.g bestPair = blastResultPairs.get(0);
                    v.e left = bestPair.a_3;
                    v.e right = bestPair.b;
                    int score = bestPair.a_2;
                    int leftDepth = 0;
                    int rightDepth = 0;

                    // Depth counts in how many candidate pairs each end has a hit; it becomes the
                    // number of mapped locations on each mapping.
                    for(v.g pair : blastResultPairs) {
                        if(pair.a_3 != null) {
                            leftDepth++;
                        }
                        if(pair.b != null) {
                            rightDepth++;
                        }
                    }

                    // Secondary candidates are added without counting towards totals: as pairs
                    // when both ends hit the same reference, otherwise as separate single hits.
                    if(blastResultPairs.size() > 1) {
                        synchronized (assemblyRun.countLock) {
                            for (int i = 1; i < blastResultPairs.size(); i++) {
                                v.g resultPair = blastResultPairs.get(i);
                                if (resultPair.a_3 != null && resultPair.b != null && resultPair.a_3.a_2 == resultPair.b.a_2) {
                                    addPairedResults(leftCollector, rightCollector, useExistingResult, resultPair.a_3, leftSequence, leftBases, leftRefSeq, resultPair.b, rightSequence, rightBases, refSequenceR, averageInsertSize, assemblyRun, false, readPair, false, leftDepth, rightDepth, resultPair.a_2, leftEndScore, rightEndScore, readEntry, false);
                                } else {
                                    if (resultPair.a_3 != null) {
                                        addSingleResult(leftCollector, useExistingResult, resultPair.a_3, readEntry.forRead(), leftSequence, leftBases, leftRefSeq, assemblyRun, false, leftDepth, false, leftEndScore);
                                    }
                                    if (resultPair.b != null) {
                                        addSingleResult(rightCollector, useExistingResult, resultPair.b, readEntry.forMate(), rightSequence, rightBases, refSequenceR, assemblyRun, false, rightDepth, false, rightEndScore);
                                    }
                                }
                            }
                        }
                    }

                    recordUnmapped(assemblyRun, readEntry, left != null, right != null, (left != null && right != null) ? Math.max(left.c, right.c) : Integer.MAX_VALUE);

                    // A proper pair needs both ends on the same reference; any other combination
                    // of hits is handled separately below.
                    boolean madePair = left != null && right != null && left.a_2 == right.a_2;
                    if(madePair) {
                        synchronized (assemblyRun.countLock) {
                            assemblyRun.hasPairs.set(true);
                            addPairedResults(leftCollector,
                                    rightCollector,
                                    useExistingResult,
                                    left,
                                    leftSequence,
                                    leftBases,
                                    leftRefSeq,
                                    right,
                                    rightSequence,
                                    rightBases,
                                    refSequenceR,
                                    averageInsertSize,
                                    assemblyRun,
                                    false,
                                    readPair,
                                    true,
                                    leftDepth,
                                    rightDepth,
                                    score,
                                    leftEndScore,
                                    rightEndScore,
                                    readEntry,
                                    false);
                            continue;
                        }
                    }
                    // With neither end mapped, both reads count as unused and the whole entry goes
                    // to the unused buffer.
                    if(left == null && right == null) {
                        synchronized (assemblyRun.countLock) {
                            assemblyRun.unusedReadCount += 2;
                            assemblyRun.onCountChanged();
                        }
                        synchronized (assemblyRun.bufferLock) {
                            assemblyRun.iterationState.addUnusedRead(readEntry);
                            continue;
                        }
                    }
                    //the left and right matched different sequences
                    assert  pairedReadHandling == GeneiousBlast.PairedReadHandling.MapAll;

                    // Both ends mapped, but to different references; only MapAll allows this, and
                    // each end is then added as an independent single result that counts towards
                    // totals.
                    addSingleResult(leftCollector, useExistingResult, left, readEntry.forRead(), leftSequence, leftBases, leftRefSeq, assemblyRun, false, leftDepth, true, leftEndScore);
                    addSingleResult(rightCollector, useExistingResult, right, readEntry.forMate(), rightSequence, rightBases, refSequenceR, assemblyRun, false, rightDepth, true, rightEndScore);
                    continue;
                }

                //mapping a single read
                boolean useExistingResult = false;
                int readEndScore = 254;

                // Normal mode asks for the single best hit; fast and accurate modes below ask for
                // a list of hits.
                if(!assemblyRun.fastMode && !assemblyRun.accurateMode) {
                    v.e match = assemblyRun.referenceStore.a(leftBases, localSettings);

                    if(match != null && match.d() < requiredScore) {
                        //lower threshold has not been met
                        match = null;
                    }

                    if(assemblyRun.applyAlignment(match, leftBases.length())) {
                        continue;
                    }

                    if(assemblyRun.isRecordingResults()) {
                        assemblyRun.readStore.storeResults(readIndex, Collections.singletonList(match));
                    } else if (assemblyRun.freshInput){
                        // A previous hit replaces the new one when the new one is missing or is
                        // beaten by more than 10%; its end score is carried forward either way.
                        v.e previousMatch = (v.e) assemblyRun.getPreviousResults(readIndex).get(0);
                        if(previousMatch != null) {
                            if(match == null || isSignificantlyBetter(previousMatch.a, match.a)) {
                                //if possible, we use the results from the previous iteration
                                match = previousMatch;
                                useExistingResult = true;
                            }
                            readEndScore = previousMatch.d();
                        }
                    }

                    recordUnmapped(assemblyRun, readEntry, match != null, false, Integer.MAX_VALUE);
                    addSingleResult(leftCollector, useExistingResult, match, readEntry, leftSequence, leftBases, leftRefSeq, assemblyRun, false, 1, true, readEndScore);
                    continue;
                }

                // Here the first entry is the best hit; the minimum score is tested against it
                // alone.
                List<v.e> matches = assemblyRun.referenceStore.a(leftBases, localSettings);
                if(matches.size() > 0 && matches.get(0).d() < requiredScore) {
                    //lower threshold has not been met
                    matches = Collections.emptyList();
                }

                if(assemblyRun.applyAlignments(matches, leftBases.length())) {
                    continue;
                }
                if(assemblyRun.isRecordingResults()) {
                    assemblyRun.readStore.storeResults(readIndex, matches);
                } else if (assemblyRun.freshInput)  {
                    List<v.e> previousMatches = assemblyRun.getPreviousResults(readIndex);
                    if(!previousMatches.isEmpty()) {
                        //if possible, we use the results from the previous iteration
                        if(matches.isEmpty() || isSignificantlyBetter(previousMatches.get(0).a, matches.get(0).a)) {
                            matches = previousMatches;
                            useExistingResult = true;
                        }

                        readEndScore = previousMatches.get(0).d();
                    }
                }

                // In accurate mode more than one hit counts as ambiguous and the read is added as
                // unmapped. Otherwise every hit is added, the first one counting towards totals
                // and each carrying the hit count as depth.
                if(!matches.isEmpty() && (!assemblyRun.accurateMode || matches.size() <= 1)) {
                    recordUnmapped(assemblyRun, readEntry, true, false, Integer.MAX_VALUE);

                    for (int i = 0; i < matches.size(); i++) {
                        addSingleResult(leftCollector, useExistingResult, matches.get(i), readEntry, leftSequence, leftBases, leftRefSeq, assemblyRun, false, matches.size(), i == 0, readEndScore);
                    }
                    continue;
                }
                addSingleResult(leftCollector, useExistingResult, null, readEntry, leftSequence, leftBases, leftRefSeq, assemblyRun, false, 1, true, readEndScore);
            }

            // Hands localSettings.a() to s.a() while holding the lock on s, so workers that finish
            // together update the shared settings one at a time.
            synchronized (s) {
                s.a().a(localSettings.a());
                return;
            }
        } catch (DocumentOperationException e) {
            // Setting started makes the other workers leave their loops at their next read; a
            // RuntimeDocumentOperationException is unwrapped so callers receive its cause.
            synchronized (assemblyRun.reads) {
                assemblyRun.started = true;
            }
            throw e;
        } catch (RuntimeDocumentOperationException e) {

            synchronized (assemblyRun.reads) {
                assemblyRun.started = true;
            }
            throw e.getCause();
        }
    }

    /**
     * True when scoreA exceeds scoreB by more than 10%: 12 beats 10, but 11 does not, since 11 is
     * not greater than 11.0.
     */
    private static boolean isSignificantlyBetter(float scoreA, float scoreB) {
        return scoreA > scoreB*1.1;
    }

    /**
     * Adds matched reads to the used-reads buffer when used reads are being saved. The whole entry
     * is stored for an unpaired read, when mates are saved, or when both ends matched; otherwise
     * only the matched end is stored.
     */
    private void recordUnmapped(AssemblyRun assemblyRun, ReadSpooler.ReadEntry readEntry, boolean leftMatched, boolean rightMatched, int depth) throws DocumentOperationException {
        if(assemblyRun.saveUsedReads && (leftMatched || rightMatched)) {
            synchronized (assemblyRun.countLock) {
                if(readEntry.getRead().getMate() == null || assemblyRun.saveMates || (leftMatched && rightMatched)) {
                    assemblyRun.iterationState.addUsedRead(readEntry);
                }  else {
                    if(leftMatched) {
                        assemblyRun.iterationState.addUsedRead(readEntry.forRead());
                    }
                    if(rightMatched) {
                        assemblyRun.iterationState.addUsedRead(readEntry.forMate());
                    }
                }
            }
        }
    }

    /**
     * Sort key for contig members: leading gaps, plus the member's index in the contig.
     */
    private static class SequenceOrder {
        int leadingGaps;
        int sequenceIndex;

        private SequenceOrder(int leadingGaps, int sequenceIndex) {
            this.leadingGaps = leadingGaps;
            this.sequenceIndex = sequenceIndex;
        }
    }

    /**
     * Adds every member of an input contig as mapped reads. With a known reference index the
     * contig's existing layout is converted directly into mappings; otherwise the contig's
     * consensus is mapped like one read and every member follows that hit. In both cases mates are
     * made adjacent before the mappings are added to the tracker.
     */
    private void mapUndissolvedContig(long readIndex, ReadSpooler.ReadEntry readEntry, AssemblerInput.Read localRead, SequenceAlignmentDocument contig, final int referenceToUse, AssemblyRun assemblyRun, v.d s) throws DocumentOperationException {
        List<ReadMapping> sequences =  new ArrayList<>();

        boolean hasUsedSequence = false;
        ReadMapper tracker;

        SequenceOrder[] orderedSequences;
        // The members other than the contig reference are sorted by leading gaps so that the
        // column walk below only ever moves forward.
        if(referenceToUse >= 0) {
            tracker = assemblyRun.referenceTrackers[referenceToUse];

            int referenceIndex = contig.getContigReferenceSequenceIndex();
            int numSequences = contig.getNumberOfSequences();
            orderedSequences = new SequenceOrder[numSequences - 1];
            int m = 0;
            for(int j = 0; j < numSequences; j++) {
                if(j != referenceIndex) {
                    SequenceCharSequence bases = ((NucleotideSequenceDocument)contig.getSequence(j)).getCharSequence();
                    orderedSequences[m++] = new SequenceOrder(bases.getLeadingGapsLength(), j);
                }
            }
            //sort reads by the number of leading gaps
            GeneralUtilities.sort(orderedSequences, new Comparator() {
                public int compareLeadingGaps(SequenceOrder first, SequenceOrder second) {
                    return first.leadingGaps - second.leadingGaps;
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareLeadingGaps((SequenceOrder)o1, (SequenceOrder)o2);
                }
            });

            SequenceCharSequence consensusCharSequence = contig.getSequence(contig.getContigReferenceSequenceIndex()).getCharSequence();

            // i is a contig column and p the reference position at that column; both carry over
            // from one member to the next.
            int i = 0;
            int p = 0;
            
            fk builder = hasUsedSequence ? tracker.consensusBuilder : tracker.referenceBuilder;
            builder.a(consensusCharSequence.getLeadingGapsLength(), consensusCharSequence.getTrailingGapsLength());

            for(m = 0; m < numSequences - 1; m++) {
                if(m > 0 && m % 100 == 0 && assemblyRun.progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                int sequenceIndex = orderedSequences[m].sequenceIndex;
                NucleotideSequenceDocument sequence = (NucleotideSequenceDocument)contig.getSequence(sequenceIndex);
                int leadingGaps = sequence.getCharSequence().getLeadingGapsLength();
                NucleotideSequenceDocument unGappedTruncated = (NucleotideSequenceDocument)SequenceExtractionUtilities.removeGaps(sequence, false);
                SequenceCharSequence seqWithGaps = SequenceCharSequence.valueOf(sequence.getCharSequence().getInternalCharSequence());
                ReadMapping al = new ReadMapping();
                al.setConsensusMapping(hasUsedSequence);
                al.setReattachTrimmedEnds(false);
                al.position = leadingGaps;

                Object mappingQualityObject = sequence.getFieldValue(DocumentField.MAPPING_QUALITY.getCode());
                if(mappingQualityObject instanceof Integer) {
                    al.mappingQuality = (Integer)mappingQualityObject;
                }

                // Advances to this member's first column, counting each column that is a consensus
                // base or lies past the consensus's trailing-gap start. For consensus "AC-GT" and
                // a start at column 4, columns 0, 1 and 3 count, so p = 3.
                while(leadingGaps > i) {
                    if(i >= consensusCharSequence.getTrailingGapsStartIndex() || !consensusCharSequence.isGap(i)) {
                        p++;
                    }
                    i++;
                }

                // Counts gap columns in the consensus at the member's first column. If the member
                // starts within the consensus's leading gaps its position is moved back by that
                // count; otherwise the count becomes positionOffsetBackwards.
                int j = i;
                while(j < consensusCharSequence.getTrailingGapsStartIndex() && consensusCharSequence.isGap(j)) {
                    j++;
                }
                int trailingGaps = j - i;

                al.position = p;
                al.index = m;

                int n = 0;
                int column = i;
                int refPosition = p;

                fL.a refMappingBuilder = new fL.a();


                // Scans the member's columns: a consensus gap that is not an end gap is an
                // insertion relative to the reference. Each run is recorded at the reference
                // position where it starts; for consensus "A--C" under the member, a run of 2 is
                // recorded after A.
                for(int k = 0; k < seqWithGaps.length(); k++) {
                    boolean isIndel = consensusCharSequence.isGap(column) && !consensusCharSequence.isEndGap(column);

                    if(isIndel) {
                        n++;
                    }
                    if(!isIndel) {
                        if(n > 0) {
                            refMappingBuilder.a(refPosition, n);
                        }
                        n = 0;
                    }


                    if(!consensusCharSequence.isGap(column)) {
                        refPosition++;
                    }

                    column++;
                }
                if(n > 0) {
                    refMappingBuilder.a(refPosition, n);
                }

                al.referenceGaps = refMappingBuilder.a();

                if(trailingGaps > 0) {
                    if(i < consensusCharSequence.getLeadingGapsLength()) {
                        al.position -= trailingGaps;
                    } else {
                        al.positionOffsetBackwards = trailingGaps;
                    }
                }

                al.document = unGappedTruncated;
                al.internalGaps = fL.a(seqWithGaps);
                al.bases = unGappedTruncated.getCharSequence();

                al.referencedSequence = contig.getReferencedSequence(sequenceIndex);
                al.setFromContig(true);
                int averageInsertSize = contig.getMateExpectedDistance(sequenceIndex);
                int mateIndex = contig.getMateIndex(sequenceIndex);
                // Mates are encoded so that sorting puts them next to each other: the lower index
                // of a pair gets twice its own index and the higher gets twice its mate's index
                // plus 1. Members 2 and 5 become 4 and 5. A missing mate still yields -1, so
                // unpaired members sort first.
                if(averageInsertSize != 0 || mateIndex >= 0) {
                    al.mateDistance = averageInsertSize;
                    al.mateIndex = mateIndex > sequenceIndex ? sequenceIndex * 2 : mateIndex * 2 + 1;
                } else {
                    al.mateIndex = -1;
                }
                sequences.add(al);
            }

        } else {
            orderedSequences = null;
            // Quality-aware consensus is used only when every member has qualities; otherwise a 75
            // threshold is set. Consensus gaps are turned into N so the text can be searched as
            // one read.
            boolean allUsable = allSequencesHaveQualities(contig);
            ConsensusOptions options = new ConsensusOptions(allUsable, true, contig.getContigReferenceSequenceIndex() >= 0);
            if(!allUsable) {
                options.a(75);
            }
            options.e(true);
            SequenceDocument consensusDoc = (SequenceDocument) c.a(contig, options, ProgressListener.EMPTY);

            String text = consensusDoc.getCharSequence().toString().replace('-', 'N');
            v.e match = assemblyRun.referenceStore.a(text, s);

            if(assemblyRun.isRecordingResults()) {
                assemblyRun.readStore.storeResults(readIndex, Collections.singletonList(match));
            } else if (assemblyRun.freshInput) {
                v.e previousMatch = (v.e) assemblyRun.getPreviousResults(readIndex).get(0);
                if(previousMatch != null && (match == null || isSignificantlyBetter(previousMatch.a, match.a))) {
                    //if possible, we use the results from the previous iteration
                    match = previousMatch;
                    hasUsedSequence = true;
                }
            }
            
            // A missing or negative hit marks the whole contig unused, counting all of its
            // sequences.
            if (match == null || match.a < 0) {
                synchronized (assemblyRun.countLock) {
                    assemblyRun.unusedReadCount += contig.getNumberOfSequences();
                    assemblyRun.onCountChanged();
                }
                synchronized (assemblyRun.bufferLock) {
                    assemblyRun.iterationState.addUnusedRead(readEntry);
                }
                return;
            }

            int sequenceIndex = match.a_2;


            tracker = assemblyRun.referenceTrackers[sequenceIndex];
            synchronized (assemblyRun.countLock) {
                // Every sequence of the contig follows the consensus hit, with gaps registered
                // later in the final block rather than during mapping.
                for(int j = 0; j < contig.getNumberOfSequences(); j++) {
                    NucleotideSequenceDocument truncatedSequence = (NucleotideSequenceDocument) SequenceUtilities.createSequenceCopy((NucleotideSequenceDocument)contig.getSequence(j));
                    ReadMapping al = buildSequenceMapping(hasUsedSequence,
                            match,
                            truncatedSequence,
                            truncatedSequence.getCharSequence(),
                            contig.getReferencedSequence(j),
                            tracker,
                            false,
                            j,
                            false,
                            254);
                    al.setReattachTrimmedEnds(false);
                    al.setFromContig(true);
                    int mateIndex = contig.getMateIndex(j);
                    int averageInsertSize = contig.getMateExpectedDistance(j);
                    if(averageInsertSize != 0 || mateIndex >= 0) {
                        if (mateIndex >= 0) {
                            al.mateIndex = mateIndex > j ? j * 2: mateIndex * 2 + 1;
                        }
                        // A reversed hit, a_3, which buildSequenceMapping also uses to mark reads
                        // reversed, flips the sign of the expected mate distance.
                        if (match.a_3) {
                            averageInsertSize = -averageInsertSize;
                        }
                        al.mateDistance = averageInsertSize;
                    } else {
                        al.mateIndex = -1;
                    }
                    sequences.add(al);
                }
            }
        }


        // Stable sort on the encoded mate values, which makes every mate pair adjacent in
        // sequences.
        Collections.sort(sequences, new Comparator() {
            public int compareMateIndex(ReadMapping s1, ReadMapping s2) {
                return s1.mateIndex - s2.mateIndex;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareMateIndex((ReadMapping)o1, (ReadMapping)o2);
            }
        });


        // Tracker indices are assigned and gaps registered under countLock, so mappings from
        // concurrent workers cannot interleave in a tracker.
        synchronized (assemblyRun.countLock) {
            fk builder = hasUsedSequence ? tracker.consensusBuilder : tracker.referenceBuilder;

            for(ReadMapping sequence : sequences) {
                // On the layout route index holds the sorted position, so it is mapped back to the
                // member's index in the contig before mates are looked up.
                int sequenceIndex = sequence.index;
                if(orderedSequences != null) {
                    sequenceIndex = orderedSequences[sequenceIndex].sequenceIndex;
                }
                // The mapping takes the next free tracker index; each reference gap run is then
                // registered with the builder under that index.
                sequence.index = tracker.numberOfSequences;


                for(int j = 0; j < sequence.referenceGaps.d(); j++) {
                    builder.a(sequence.referenceGaps.c(j), sequence.referenceGaps.d(j), sequence.index);                
                }

                // After the sort the mate sits directly next to the member, so the member with the
                // lower contig index points to index+1 and its partner to index-1.
                int mateIndex = contig.getMateIndex(sequenceIndex);
                if(mateIndex >= 0) {
                    if(mateIndex > sequenceIndex) {
                        sequence.mateIndex = sequence.index + 1;
                    } else {
                        sequence.mateIndex = sequence.index - 1;
                    }
                    assemblyRun.hasPairs.set(true);
                }
                assemblyRun.matchedReadCount++;
                assemblyRun.onCountChanged();

                // Each member counts as a distinct read on this reference, so offset and
                // numberOfSequences rise together here.
                tracker.offset++;
                tracker.addRead(sequence);
            }
        }
    }

    /**
     * True only if every member except the contig reference is a nucleotide graph document with
     * qualities; a contig with no other members counts as true.
     */
    private static boolean allSequencesHaveQualities(SequenceAlignmentDocument contig) {
        for(int j = 0; j < contig.getNumberOfSequences(); j++) {
            if(j == contig.getContigReferenceSequenceIndex()) {
                continue;
            }
            SequenceDocument memoryDoc = contig.getSequence(j);
            if(memoryDoc instanceof NucleotideGraphSequenceDocument) {
                if(!((NucleotideGraphSequenceDocument)memoryDoc).hasSequenceQualities()) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Deterministic integer mixing of the read index; arithmetic wraps on overflow, so any input,
     * negative ones included, gives a fixed seed offset.
     */
    private static int hashIteration(int x)  {
        x = x + 2127912214 + (x << 12);
        x = x ^ 0xc761c23c ^ (x >> 19);
        x = x + 374761393 + (x << 5);
        x = (x - 744332180) ^ (x << 9);
        x = x - 42973499 + (x << 3);
        return x ^ 0xb55a4f09 ^ (x >> 16);
    }

    /**
     * Adds the mappings for a read and its mate. Split hits are first broken into pieces:
     * identical splits are paired piece by piece, otherwise the pieces not chosen as mate partners
     * become single results. The two chosen hits become adjacent tracker mappings that point to
     * each other. Callers hold countLock.
     */
    private void addPairedResults(ResultCollector leftCollector,
                                  ResultCollector rightCollector,
                                  boolean useExistingResult,
                                  v.e blastResult1,
                                  NucleotideSequenceDocument left,
                                  SequenceCharSequence bases,
                                  SequenceAlignmentDocument.ReferencedSequence leftRefSeq,
                                  v.e blastResult2,
                                  NucleotideSequenceDocument right,
                                  SequenceCharSequence rightBases,
                                  SequenceAlignmentDocument.ReferencedSequence refSequenceR,
                                  int averageInsertSize,
                                  AssemblyRun assemblyRun,
                                  boolean reverseR,
                                  AssemblerInput.Read localRead,
                                  boolean addToTotals,
                                  int leftDepth,
                                  int rightDepth,
                                  int pairScore,
                                  int leftEndScore,
                                  int rightEndScore,
                                  ReadSpooler.ReadEntry readEntry,
                                  boolean forcedToUse) throws DocumentOperationException {

        //IF YOU MAKE CHANGES HERE, MAKE EQUIVALENT CHANGES IN addSingleResult


        if(blastResult1.a_5.length > 0 || blastResult2.a_5.length > 0) {
            forcedToUse = true;   
        }

        // Any split hit makes the pair forced, so mates ending on different references are added
        // as single results instead of raising an error.
        boolean split = false;

        if(blastResult1.a_5.length > 0) {
            split = true;
            List<v.e> toUse2 = blastResult1.a(bases.getUngappedLength(), assemblyRun.referenceStore, true);
            // When both ends split the same way, their pieces are paired one-to-one; only the
            // first piece counts towards totals.
            if(Arrays.equals(blastResult1.a_5, blastResult2.a_5)) {
                List<v.e> toUseRight = blastResult2.a(rightBases.getUngappedLength(), assemblyRun.referenceStore, true);
                if(toUse2.size() != toUseRight.size()) {
                        throw new IllegalStateException();
                }
                for(int i = 0; i < toUse2.size(); i++) {
                        addPairedResults(leftCollector, rightCollector, useExistingResult,
                        toUse2.get(i),
                        left,
                        bases,
                        leftRefSeq,
                        toUseRight.get(i),
                        right,
                        rightBases,
                        refSequenceR,
                        averageInsertSize,
                            assemblyRun,
                            reverseR,
                            localRead, addToTotals && i == 0, leftDepth, rightDepth, pairScore, leftEndScore, rightEndScore, readEntry, true
                            );
                }
                return;
            } else {
                //add the others as single results
                int lastIndex = toUse2.size() - 1;
                int pairedIndex;
                // The piece kept as mate partner is the first or last piece, depending on the sign
                // of the insert size and the orientation of the first piece. With a positive
                // insert and a first piece that is not reversed, the last piece is kept.
                if(averageInsertSize > 0) {
                    pairedIndex = toUse2.get(0).a_3 ? 0 : lastIndex;
                } else {
                    pairedIndex = toUse2.get(0).a_3 ? lastIndex : 0;
                } 
                for(int i = 0; i < toUse2.size(); i++) {
                    if(i != pairedIndex) {
                        addSingleResult(leftCollector, useExistingResult, toUse2.get(i), readEntry.forRead(), left, bases, leftRefSeq, assemblyRun, reverseR, leftDepth, false, pairScore);
                    }
                }
                blastResult1 = toUse2.get(pairedIndex);
            }
        }

        // The mate's pieces are chosen the same way, with the insert-size test inverted because
        // the mate lies on the other side.
        if(blastResult2.a_5.length > 0) {
            split = true;
            List<v.e> toUse2 = blastResult2.a(rightBases.getUngappedLength(), assemblyRun.referenceStore, true);
            
            int lastIndex = toUse2.size() - 1;
            int pairedIndex;
            if(averageInsertSize < 0) {
                pairedIndex = toUse2.get(0).a_3 ? 0 : lastIndex;
            } else {
                pairedIndex = toUse2.get(0).a_3 ? lastIndex : 0;
            }
            for(int i = 0; i < toUse2.size(); i++) {
                if(i != pairedIndex) {
                     addSingleResult(rightCollector, useExistingResult, toUse2.get(i), readEntry.forMate(), right, rightBases, refSequenceR, assemblyRun, reverseR, rightDepth, false, pairScore);
                }
            }

            blastResult2 = toUse2.get(pairedIndex);
        }

        if(assemblyRun.isCollectingMappings()) {
            int readID1 = blastResult1.a_2;
            
            if(readID1 != blastResult2.a_2) {
                // Unforced pairs were already checked to share a reference, so a mismatch here is
                // an internal error; forced pairs fall back to two single results.
                if(!forcedToUse) {
                    throw new IllegalStateException("blastResult2.sequenceID=" + blastResult2.a_2 + " but blastResult1.sequenceID= " + blastResult1.a_2);
                }
                addSingleResult(leftCollector, useExistingResult, blastResult1, readEntry.forRead(), left, bases, leftRefSeq, assemblyRun, reverseR, leftDepth, false, pairScore);
                addSingleResult(rightCollector, useExistingResult, blastResult2, readEntry.forMate(), right, rightBases, refSequenceR, assemblyRun, reverseR, rightDepth, false, pairScore);
                return;
            }

            ReadMapper tracker = assemblyRun.referenceTrackers[readID1];
            // The read and its mate take two consecutive tracker indices, the layout that
            // generateContig's adjacency checks expect.
            int leftID = tracker.numberOfSequences;
            int rightID = leftID + 1;
            ReadMapping leftMapping = buildSequenceMapping(useExistingResult, blastResult1, left, bases, leftRefSeq, tracker, true, leftID, reverseR, leftEndScore);
            ReadMapping rightMapping = buildSequenceMapping(useExistingResult, blastResult2, right, rightBases, refSequenceR, tracker, true, rightID, reverseR, rightEndScore);
            
            leftMapping.setSplit(split);
            rightMapping.setSplit(split);
            
            // Each mate's mapping quality is raised to at least the pair score.
            leftMapping.mappingQuality = Math.max(leftMapping.mappingQuality, pairScore);
            rightMapping.mappingQuality = Math.max(rightMapping.mappingQuality, pairScore);
            
            leftMapping.numberOfMappedLocations = leftDepth;
            rightMapping.numberOfMappedLocations = rightDepth;

            leftMapping.mateIndex = rightID;
            rightMapping.mateIndex = leftID;

            // Mate distances are signed by orientation: a forward read points forward by the
            // insert size and its mate back by the same amount.
            leftMapping.mateDistance = leftMapping.isReversed() ? -averageInsertSize : averageInsertSize;
            rightMapping.mateDistance = rightMapping.isReversed() ? averageInsertSize : -averageInsertSize;
            tracker.addRead(leftMapping);
            tracker.addRead(rightMapping);

            // offset rises once per reference for each end, even when that end also has secondary
            // hits there.
            if(leftCollector.addReference(readID1)) {
                tracker.offset++;
            }
            if(rightCollector.addReference(readID1)) {
                tracker.offset++;
            }
        }

        // A pair adds two to matchedReadCount; recursive calls for split pieces pass true only for
        // the first piece.
        if(addToTotals) {
            assemblyRun.matchedReadCount += 2;
            assemblyRun.onCountChanged();
        }
    }


    /**
     * Adds one hit for a single read, splitting split hits into pieces, or records the read as
     * unused when there is no positive hit. The first hit a collector sees on a reference raises
     * that tracker's offset, so offset counts distinct reads.
     */
    private void addSingleResult(ResultCollector collector, boolean useExistingResult, v.e blastResult1, ReadSpooler.ReadEntry readEntry, NucleotideSequenceDocument left, SequenceCharSequence bases, SequenceAlignmentDocument.ReferencedSequence leftRefSeq, AssemblyRun assemblyRun, boolean reverseR, int depth, boolean addToTotals, int endScore) throws DocumentOperationException {
        //IF YOU MAKE CHANGES HERE, MAKE EQUIVALENT CHANGES IN addPairedResults
        if(blastResult1 != null && blastResult1.a > 0) {
            // Only the first piece of a split hit counts towards totals.
            if (blastResult1.a_5.length > 0) {
                List<v.e> toUse2 = blastResult1.a(bases.getUngappedLength(), assemblyRun.referenceStore, true);
                for (int i = 0; i < toUse2.size(); i++) {
                    addSingleResult(collector, useExistingResult, toUse2.get(i), readEntry, left, bases, leftRefSeq, assemblyRun, reverseR, depth, addToTotals && i == 0, endScore);
                }
                return;
            }

            int seqID = blastResult1.a_2;
            ReadMapper tracker = assemblyRun.referenceTrackers[seqID];
            synchronized (assemblyRun.countLock) {
                // Tracker state is changed under countLock because workers can add to the same
                // tracker at the same time.
                if(collector.addReference(seqID)) {
                    tracker.offset++;
                }
                if (addToTotals) {
                    assemblyRun.matchedReadCount++;
                    assemblyRun.onCountChanged();
                }
                int sequenceIndex = tracker.numberOfSequences;
                if(assemblyRun.isCollectingMappings()) {
                    ReadMapping readMapping = buildSequenceMapping(useExistingResult, blastResult1, left, bases, leftRefSeq, tracker, true, sequenceIndex, reverseR, endScore);
                    readMapping.numberOfMappedLocations = depth;
                    tracker.addRead(readMapping);
                }
            }
        } else {
            // The count is changed under countLock and the buffer under bufferLock, matching the
            // other places that add unused reads.
            synchronized (assemblyRun.countLock) {
                assemblyRun.unusedReadCount++;
                assemblyRun.onCountChanged();
            }

            synchronized (assemblyRun.bufferLock) {
                 assemblyRun.iterationState.addUnusedRead(readEntry);
            }
        }
    }

    /**
     * Immutable sequences reverse-complement themselves; anything else goes through
     * SequenceUtilities and is cast back.
     */
    private static SequenceCharSequence reverseComplement2(CharSequence bases) {
        if(bases instanceof ImmutableSequence) {
            return ((ImmutableSequence) bases).reverseComplement();
        } else {
            return (SequenceCharSequence)SequenceUtilities.reverseComplement(bases);
        }
    }

    /**
     * Converts a hit into a ReadMapping for one tracker. The consensus flag selects the consensus
     * or reference builder and the real or working reference length. On circular references a
     * partial hit is cut down to its aligned fragment. Bases that hang over the reference ends are
     * reported to the builder, and gap runs are stored in the mapping and, if requested, in the
     * builder.
     */
    private ReadMapping buildSequenceMapping(boolean collatingForConsensus, v.e blastResult, NucleotideSequenceDocument seq, SequenceCharSequence bases, SequenceAlignmentDocument.ReferencedSequence refSeq, ReadMapper mapper, boolean addGapsToBuilder, int sequenceIndex, boolean debug, int score) throws DocumentOperationException {
        fk targetBuilder = collatingForConsensus ? mapper.consensusBuilder : mapper.referenceBuilder;

        ReadMapping readMapping = new ReadMapping();

        readMapping.setConsensusMapping(collatingForConsensus);
        readMapping.referencedSequence = refSeq;
        readMapping.internalGaps = fL.b(blastResult.a_4, blastResult.c_3);

        if(mapper.circular) {
            // A hit is treated as trimmed when it covers fewer bases than the read.
            boolean trimmed = blastResult.b() < bases.length();

            // Trim annotations no longer line up once a read is cut or wraps a circular reference,
            // so the untrimmed middle is extracted, the referenced document dropped and
            // reattachment turned off.
            if(trimmed || seq.getSequenceLength() + readMapping.internalGaps.c() > mapper.realReferenceLength) {
                //the trim annotations no longer match the read so they are removed
                int leadingTrim = getTrimLength(seq, true);
                int trailingTrim = getTrimLength(seq, false);
                if(leadingTrim > 0 || trailingTrim > 0) {
                    seq = (NucleotideSequenceDocument)SequenceExtractionUtilities.extract(seq, new SequenceExtractionUtilities.ExtractionOptions(leadingTrim + 1, seq.getSequenceLength() - trailingTrim).setOverrideName(seq.getName()));
                    assert seq != null;
                    assert seq.getSequenceLength() == bases.length();
                }
                readMapping.referencedSequence = null;
                readMapping.setReattachTrimmedEnds(false);
            }

            // Only the aligned fragment is kept. For a reversed hit the coordinates are mirrored:
            // with 150 bases, b = 10 and b() = 100, a forward hit extracts 11 to 110, a reversed
            // one 41 to 140.
            if(trimmed) {
                int leadingDisplay = blastResult.b;
                int trailingDisplay = blastResult.b + blastResult.b();

                if(blastResult.a_3) {
                    trailingDisplay = bases.length() - blastResult.b;
                    leadingDisplay = trailingDisplay - blastResult.b();

                }

                SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(leadingDisplay + 1, trailingDisplay);
                options.setOverrideName(seq.getName() + " (fragment " +(leadingDisplay + 1) + " -> " + trailingDisplay+")");
                seq = (NucleotideSequenceDocument)SequenceExtractionUtilities.extract(seq, options);
                assert seq != null;
                bases = bases.subSequence(leadingDisplay, trailingDisplay);
            }

        }

        readMapping.document = seq;

        readMapping.index = sequenceIndex;


        // Bases that differ from the document's own sequence, after trimming or cutting, are
        // stored with the mapping, reverse-complemented for reversed hits; otherwise null is
        // stored and the document's bases are used.
        boolean overhang = bases != seq.getCharSequence();

        SequenceCharSequence reverseComplement = bases;
        if(blastResult.a_3) {
            if(overhang) {
                reverseComplement = reverseComplement2(reverseComplement);
            }
            readMapping.setReversed(true);
        }

        // When g or h is positive, which are stored as the leading and trailing trims, the
        // referenced document is dropped.
        if(blastResult.g > 0 || blastResult.h > 0) {
            readMapping.referencedSequence = null;
        }


        // Quality is capped by both the caller's end score and the hit's own d() value; the
        // default end score of 254 leaves d() in control.
        readMapping.mappingQuality = Math.min(score, blastResult.d());

        readMapping.leadingTrim = blastResult.g;
        readMapping.trailingTrim = blastResult.h;
        readMapping.bases = overhang ? reverseComplement : null;

        readMapping.editDistance = blastResult.e;

        if(debug) {
            bO.a("gs="+readMapping.internalGaps);
        }

        readMapping.position = blastResult.c;

        // On linear references a hit that overhangs the start must be at position 0; the position
        // becomes negative by the overhang and the internal gaps are shifted to match.
        if(blastResult.b > 0 && !mapper.circular) {
            if(blastResult.c != 0){
                 throw new IllegalStateException("blastResult.sequencePosition="+blastResult.c);    
            }
            readMapping.position = -blastResult.b;
            readMapping.internalGaps = readMapping.internalGaps.b(blastResult.b);
        }

        // Used below to work out how many bases run past the right end of the reference.
        int removeLeftCollation = blastResult.d - v.e.a(blastResult.c_3);
        int removeRightCollation = blastResult.d - v.e.a(blastResult.d_2);

        int removeRightMapQ = bases.length() - removeLeftCollation - blastResult.b;

        int referenceLength = mapper.referenceLength;
        if(collatingForConsensus) {
            referenceLength = mapper.realReferenceLength;
        }
        int removeLeftMapQ = blastResult.b;
        // On circular references nothing is removed on the left, and the right count is the bases
        // beyond the origin, never below 0. On linear references any overhang before position 0 or
        // past referenceLength is added: with length 1000, a start of -5 adds 5, and an end of
        // 1010 adds 10.
        if(mapper.circular) {
            int valAfterReferenceEnd = referenceLength - blastResult.c;
            fL refSeqRemoveGapInfo = fL.b(blastResult.b_2, blastResult.d_2);
            int refSeqLeftGaps = refSeqRemoveGapInfo.a(0, valAfterReferenceEnd - 1);
            int refSeqRightGaps = refSeqRemoveGapInfo.a(valAfterReferenceEnd, Integer.MAX_VALUE);

            removeRightMapQ = bases.length() + v.e.a(blastResult.c_3) - valAfterReferenceEnd - refSeqLeftGaps - refSeqRightGaps;
            if(removeRightMapQ < 0) {
                removeRightMapQ = 0;
            }
            removeLeftMapQ = 0;
        } else {
            if(blastResult.c < 0) {
                removeLeftMapQ += -blastResult.c;
            }
            int end = blastResult.c + removeRightCollation;
            if(end >= referenceLength) {
                removeRightMapQ += end - referenceLength;
            }
        }

        int numInsertionRemoved = 0;
        targetBuilder.a(removeLeftMapQ, removeRightMapQ);
        fL.a refMapInfoBuilder = new fL.a(false);

        for(int i = 0; i < blastResult.b_2.length; i++) {
            // Each run starts at hit position plus offset, minus the lengths already recorded;
            // runs that follow each other are merged, so offsets 10 and 11 with lengths 1 and 2
            // become one run of 3.
            int newStart = blastResult.c + blastResult.b_2[i] - numInsertionRemoved;
            int length = blastResult.d_2[i];

            //merge consecutive gaps
            while(i + 1 < blastResult.b_2.length && blastResult.b_2[i + 1] == blastResult.b_2[i] + blastResult.d_2[i]) {
                i++;
                length +=blastResult.d_2[i];
            }

            numInsertionRemoved += length;
            // Run positions past the end of a circular reference are wrapped back into range.
            while(mapper.circular && newStart >= referenceLength) {
                newStart -= referenceLength;
            }
            if(addGapsToBuilder) {
                targetBuilder.a(newStart, length, readMapping.index);    
            }
            refMapInfoBuilder.a(newStart, length);
        }

        readMapping.referenceGaps = refMapInfoBuilder.a();
        if(IterativeConsensusAssembler.DEBUG) {
            GeneralUtilities.println("Map to orig=" + collatingForConsensus +" for " +seq.getCharSequence()+ "  refSeqGaps="+readMapping.referenceGaps+" internalGaps="+readMapping.internalGaps, new Object[0]);
        }
        return readMapping;
    }

    /**
     * Returns null for a missing mate; otherwise the bases between the trims, marking the run as
     * having trimmed reads so contigs reattach them later.
     */
    private SequenceCharSequence trimRead(NucleotideSequenceDocument left, AssemblyRun assemblyRun) {
        if(left == null) {
            return null;
        }

        SequenceCharSequence bases = left.getCharSequence();
        int leadingTrim = getTrimLength(left, true);
        int trailingTrim = getTrimLength(left, false);
        if(leadingTrim > 0 || trailingTrim > 0) {
            bases = bases.subSequence(leadingTrim, bases.length() - trailingTrim);
            assemblyRun.trimmedReadsFound.set(true);
        }
        return bases;
    }

    /**
     * Loads the tracker's reads and builds their aligned entries into alignedSequences[1..n]. The
     * in-memory route sorts entries and mappings together; when the run has pairs it records each
     * read's sorted position by original index for MateInfo.
     */
    private static void collateResults(ProgressListener progressListener, AssemblyRun assemblyRun, final ReadMapper tracker, final  int sequenceIndex, dB[] alignedSequences, boolean saveToDisk) throws DocumentOperationException {
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);

        tracker.loadReads(compositeProgressListener);
        checkMemoryUsage(memoryLimitAfterLoadingCollation, "TEST_USED_MEMORY_AFTER_LOADING_FOR_COLLATION");


        //align all sequences to the reference.
        compositeProgressListener.beginNextSubtask();

        compositeProgressListener.setMessage("Sorting");

        // Progress and cancellation are checked every 1000 reads.
        for(int i = 0; i < sequenceIndex; i++) {
            if(i > 0 && i % 1000 == 0) {
                if(compositeProgressListener.setProgress((double)i / sequenceIndex)) {
                    throw new DocumentOperationException.Canceled();
                }
                compositeProgressListener.setMessage(String.format("Collated %,d of %,d", i, sequenceIndex));
            }
            ReadMapping readMapping = tracker.readMappings.get(i);
            
            dB alignedSequence = buildSequenceForRead(tracker, readMapping);
            alignedSequences[i + 1] = alignedSequence;
        }

        // The reference builder is released once every read entry exists.
        tracker.referenceBuilder = null;

        // Sort order is a() ascending, then e() ascending for ties.
        Comparator c = new Comparator() {
            public int compareAligned(dB s1, dB s2 ){
                int i = s1.a() - s2.a();
                if(i != 0) {
                    return i;
                }
                return s1.e() - s2.e();
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareAligned((dB)o1, (dB)o2);
            }
        };    

        // temp is offset by one so its slots line up with alignedSequences, and both arrays are
        // sorted together from slot 1, leaving the reference in slot 0.
        if(!saveToDisk) {
            //keep the read mappings in the same order as the sorted sequences
            ReadMapping[] temp = new ReadMapping[alignedSequences.length];
            for(int i = 1; i < alignedSequences.length; i++) {
                temp[i] = tracker.readMappings.get(i - 1);
            }

            aI.a(alignedSequences, temp, 1, alignedSequences.length - 1, c);

            for(int i = 1; i < alignedSequences.length; i++) {
                tracker.readMappings.set(i - 1, temp[i]);
            }
        }

        // consensusPositions maps a mapping's original index to its position in the list; without
        // a sort this is the identity.
        if(assemblyRun.hasPairs.get()) {
            tracker.consensusPositions = new int[tracker.readMappings.size()];
            int count = tracker.readMappings.size();
            for(int i = 0; i < count; i++) {
                ReadMapping mapping = tracker.readMappings.get(i);
                tracker.consensusPositions[mapping.index] = i;
            }
        }

        checkMemoryUsage(memoryLimitAfterCollation, "TEST_USED_MEMORY_AFTER_DOING_COLLATION");
    } 

    /**
     * Gets a read's layout from the tracker and adjusts it: entries with gapped bases, as from
     * input contigs, are rebuilt and have gaps stripped from the document and bases, and a tracker
     * origin shift is applied with wrap-around.
     */
    static dB buildSequenceForRead(ReadMapper mapper, ReadMapping seq) throws DocumentOperationException {

        SequenceCharSequence bases = seq.getBases();
        dB glrs = mapper.alignRead(seq.isConsensusMapping(), seq.position, -seq.positionOffsetBackwards, seq.internalGaps, seq.referenceGaps, bases, seq.index);


        // dx and dy are kept and the fields zeroed so the rebuilt entry starts from 0 and can have
        // the offsets added back.
        if(bases.contains('-')) {
            int dx = glrs.a;
            int dy = glrs.b;

            glrs.a = 0;
            glrs.b = 0; //this is set to zero so it can be used as a coordinate offset again
            glrs = new dB(glrs.a());
            glrs.a += dx;
            glrs.b += dy;


            // On circular references an entry at or beyond this threshold is moved back by it,
            // with b raised by the same amount.
            int replaceLength = mapper.referenceBuilder.a() + mapper.referenceLength;
            if(mapper.circular && glrs.a >= replaceLength) {
                glrs.a -= replaceLength;
                glrs.b += replaceLength;
            }

            // The document and stored bases lose their gaps so later gap insertion starts from
            // plain bases.
            seq.document = SequenceExtractionUtilities.removeGaps(seq.document, false);
            if(seq.bases != null) {
                seq.bases = SequenceCharSequence.valueOf(SequenceUtilities.removeGaps(seq.bases));            
            }
        }

        // The origin shift moves the entry right; both loops then wrap it into 0..wrapLength, with
        // b corrected in step.
        if(mapper.originShift > 0) {
            glrs.a += mapper.originShift;
            glrs.b -= mapper.originShift;

            while(glrs.b < 0 || glrs.a() >= mapper.wrapLength) {
                glrs.b += mapper.wrapLength;        
                glrs.a -= mapper.wrapLength;
            }
            while(glrs.a < 0) {
                glrs.b -= mapper.wrapLength;
                glrs.a += mapper.wrapLength;
            }
        }

        return glrs;
    }

    /**
     * Writes each read's gapped document, in list order, to a temporary file so all documents need
     * not be in memory at once. Slot i+1 of alignedSequences belongs to read i. When unlimited is
     * set each read is first reconciled against its mate.
     */
    private static File writeCollatedSequences(AssemblyRun assemblyRun, ProgressListener progressListener, List<ReadMapping> sequences, int sequenceIndex, dB[] alignedSequences, boolean saveToDisk, MateInfo mapping, ReferencedSequences refMapping)  throws DocumentOperationException {
        try {
            File tempFile = FileUtilities.createTempFile("collateSequenceDocuments", ".bin", true);
            GeneiousObjectOutputStream out = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)), 100);
            for(int i = 0; i < sequenceIndex; i++) {
                if(i % 1000 == 0) {
                    if(progressListener.setProgress(i, sequenceIndex)) {
                        throw new DocumentOperationException.Canceled();
                    }
                    if(i > 0) {
                        progressListener.setMessage(String.format("%,d", i));
                    }
                }

                ReadMapping seq = sequences.get(i);
                dB alSeq = alignedSequences[i + 1];
                SequenceDocument readDoc = buildReadDocument(seq, alSeq, saveToDisk);

                // The mate's document is built again here, as it is not kept; only this read is
                // changed, and the mate gets its own turn at its own index.
                if(assemblyRun.unlimited) {
                    int previousIndex = mapping.mateIndices != null ? mapping.mateIndices[i] : -1;
                    if (previousIndex >= 0) {
                        ReadMapping previousSequence = sequences.get(previousIndex);
                        SequenceDocument previousRead = buildReadDocument(previousSequence, alignedSequences[previousIndex + 1], saveToDisk);
                        SequenceDocument tempReadDoc = reconcileMates(readDoc, seq, previousRead, previousSequence);
                        if (tempReadDoc != readDoc) {
                            readDoc = tempReadDoc;
                            // For disk contigs a changed read is rebuilt with the false flag
                            // before reconciling, and its referenced document is cleared since it
                            // no longer matches the read.
                            if (saveToDisk) {
                                readDoc = reconcileMates(buildReadDocument(seq, alSeq, false), seq, previousRead, previousSequence);
                                if(refMapping.referencedSequences != null) {
                                    refMapping.referencedSequences[i] = null;
                                }
                            }
                        }
                    }
                }
                out.writeSequence(readDoc, ProgressListener.EMPTY);
            }
            out.close();

            return tempFile;
        } catch (IOException ex) {
            throw new DocumentOperationException(ex.getMessage(), ex);
        }
    }

    /**
     * Inserts gaps, then reapplies the hit's trims, converting trim lengths in bases into column
     * counts with getTrimOffset.
     */
    private static SequenceDocument buildReadDocument(ReadMapping seq, dB alSeq, boolean saveToDisk) {
        SequenceDocument readDoc = insertGapsIntoSequence(alSeq.a, alSeq.b, alSeq.a_2, seq.isReversed(), seq.document, alSeq.a_3, true, seq.numberOfMappedLocations, seq.mappingQuality, saveToDisk);

        if(seq.leadingTrim > 0) {
            readDoc = trimLeading(readDoc, getTrimOffset(readDoc, seq.leadingTrim, true));
        }
        if(seq.trailingTrim > 0) {
            readDoc = trimTrailing(readDoc, getTrimOffset(readDoc, seq.trailingTrim, false));
        }
        return readDoc;
    }

    /**
     * Finds how many columns from the first or last base hold exactly trim bases. The window grows
     * by the shortfall until it does: for trim 5 where the first 5 columns hold one gap, size
     * becomes 6, and stops if column 6 is a base.
     */
    private static int getTrimOffset(SequenceDocument readDoc, int trim, boolean leading) {

        SequenceCharSequence sequence = readDoc.getCharSequence();
        int leadingGaps = sequence.getLeadingGapsLength();
        int trailingGaps = sequence.getTrailingGapsStartIndex();

        int size = trim;

        while(true) {
            int actualTrim = size - (leading ? sequence.countGaps(leadingGaps, leadingGaps + size) : sequence.countGaps(trailingGaps - size, trailingGaps));
            if(actualTrim == trim) {
                break;
            }
            size += trim - actualTrim;
        }

        return size;
    }

    /**
     * Reads the documents back in the order they were written into slots 1..n and then deletes the
     * temporary file.
     */
    private void loadCollatedSequences(File tempFile, SequenceDocument[] alignedDocuments, ProgressListener progressListener) throws DocumentOperationException {
        int num = alignedDocuments.length - 1;
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, num);
        try {
            GeneiousObjectInputStream in = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
            for(int i = 0; i < num; i++) {
                if(i > 0 && i % 1000 == 0) {
                    if(compositeProgressListener.setProgress(i, num)) {
                        throw new DocumentOperationException.Canceled();
                    }
                    compositeProgressListener.setMessage(String.format("Loaded %,d of %,d",i, num));
                }

                alignedDocuments[i + 1] = in.readSequence();
            }
            in.close();
            tempFile.delete();
        } catch (IOException ex) {
            throw new DocumentOperationException(ex.getMessage(), ex);
        }
    }

    /**
     * Builds a gapped document from a read and its layout. Immutable reads get their gaps inserted
     * directly; others are rebuilt with gapped bases, orientation-corrected annotations, graph and
     * tracks. Mapped-location counts above 1 and non-negative qualities are then stored.
     */
    static SequenceDocument insertGapsIntoSequence(final int leadingGaps, final int trailingGaps, fL removeBaseGapInfo, boolean reverse, SequenceDocument seq, CharSequence readSeqWithGaps, final boolean allowImmutability, final int numberMapped, final int qualityNoGaps, final boolean forDiskImport) {
        // Without stored bases the document's own bases are used, reverse-complemented for
        // reversed mappings.
        if(readSeqWithGaps == null) {
            readSeqWithGaps = seq.getCharSequence();
            if(reverse) {
                readSeqWithGaps = reverseComplement2(readSeqWithGaps);
            }
        }

        SequenceDocument updatedDoc;



        // An immutable read needs immutable bases too; mixed inputs throw.
        if(seq instanceof ImmutableSequence) {

            if(readSeqWithGaps instanceof ImmutableSequence) {
                updatedDoc = ((ImmutableSequence) readSeqWithGaps).insertGaps(leadingGaps, trailingGaps, removeBaseGapInfo.a(), removeBaseGapInfo.b());
            } else {
                throw new IllegalStateException();
            }
        } else {
            SequenceCharSequence gappedSequence = SequenceBuilder.createCompactCharSequence(SequenceCharSequence.withTerminalGaps(leadingGaps, removeBaseGapInfo.a(readSeqWithGaps), trailingGaps));
            List<SequenceAnnotation> annotations = seq.getSequenceAnnotations();
            NucleotideGraph graph = null;
            String name = seq.getName();
            if(seq instanceof NucleotideGraphSequenceDocument) {
                graph = (NucleotideGraphSequenceDocument) seq;
                if(graph instanceof DefaultNucleotideGraphSequence) {
                    graph = ((DefaultNucleotideGraphSequence)graph).getImmutableGraph();
                }
            }
            // Reversing renames the read and flips its annotations to the new orientation,
            // dropping "extracted region" annotations; the quality graph is reversed as well.
            if(reverse) {
                name = SequenceExtractionUtilities.getReversedSequenceName(name);

                if(!annotations.isEmpty()) {
                    List<SequenceAnnotation> reversedAnnotations = new ArrayList<>(annotations.size());
                    for(SequenceAnnotation annotation : annotations) {
                        if(!"extracted region".equals(annotation.getType())) {
                            reversedAnnotations.add(annotation.reverse(seq.getSequenceLength(), SequenceDocument.Alphabet.NUCLEOTIDE));
                        }
                    }
                    annotations = reversedAnnotations;
                }
                if(graph != null) {
                    graph = DefaultNucleotideGraph.reverseComplement(graph);
                }
            }

            // The graph is adjusted to the gapped bases so each quality value stays with its base.
            if(graph != null) {
                graph = DefaultNucleotideGraph.createNucleotideGraphAdjustedForGapInsertion(graph, gappedSequence);
            }
            gappedSequence = SequenceBuilder.createCompactCharSequence(gappedSequence);

            DefaultSequenceDocument modifiedDoc;
            if(graph != null) {
                modifiedDoc = new DefaultNucleotideGraphSequence(name, seq.getDescription(), gappedSequence, null, (NucleotideGraph)graph);
            } else {
                modifiedDoc = new DefaultNucleotideSequence(name, seq.getDescription(), gappedSequence, null);    
            }

            SequenceExtractionUtilities.copyAllDocumentFields(seq, modifiedDoc);
            List<SequenceAnnotation> adjustedAnnotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(modifiedDoc, annotations);
            if(!adjustedAnnotations.isEmpty()) {
                for (SequenceAnnotation scaled : adjustedAnnotations) {
                    modifiedDoc.addSequenceAnnotation(scaled);
                }
            }
            // Tracks are not copied for disk import.
            if(!forDiskImport) {
                copyTracks(seq, modifiedDoc, reverse);
            }
            updatedDoc = modifiedDoc;
        }
        // When immutability is not allowed, an immutable result is replaced by a copy under the
        // same name.
        if(!allowImmutability) {
            if(updatedDoc instanceof ImmutableSequence) {
                ImmutableSequence copy = (ImmutableSequence)updatedDoc;
                updatedDoc = copy.createCopyWithNewName(copy.getName());
            }
        }

        // Counts of 1 or less leave the field unset.
        if(numberMapped > 1) {
            if(updatedDoc instanceof ImmutableSequence) {
                updatedDoc = ((ImmutableSequence)updatedDoc).withNumberOfMappedLocations(numberMapped);
            } else {
                 DefaultSequenceDocument mutableSequence = (DefaultSequenceDocument)updatedDoc;

               mutableSequence.setFieldValue(DocumentField.NUMBER_OF_MAPPED_LOCATIONS.getCode(), numberMapped);
                updatedDoc = mutableSequence;
            }
        }


        // A negative quality leaves the field unset.
        if(qualityNoGaps >= 0) {
            if(updatedDoc instanceof ImmutableSequence) {
                updatedDoc = ((ImmutableSequence)updatedDoc).withMappingQuality(qualityNoGaps);
            } else {
                 DefaultSequenceDocument mutableSequence = (DefaultSequenceDocument)updatedDoc;

               mutableSequence.setFieldValue(DocumentField.MAPPING_QUALITY.getCode(), qualityNoGaps);
                updatedDoc = mutableSequence;
            }
        }

        return updatedDoc;
    }


    /**
     * Copies every track of the source without its annotations, then adds the annotations reversed
     * if requested and adjusted for the new gaps.
     */
    private static void copyTracks(SequenceDocument seq, DefaultSequenceDocument modifiedDoc, boolean reverse) {
        SequenceTrack.Manager currentTracks = SequenceTrack.getTrackManager(seq);
        if(currentTracks != null) {
            List<SequenceTrack> tracks = currentTracks.getTracks();
            if(!tracks.isEmpty()) {
                SequenceGapInformation modifiedAnnotationFixer = new SequenceGapInformation(modifiedDoc.getCharSequence());
                SequenceTrack.Manager newManager = modifiedDoc.getTrackManager(false);

                for(SequenceTrack track : tracks) {
                    SequenceTrack copy = track.createCopyWithoutAnnotations();
                    List<SequenceAnnotation> origAnnotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
                    List<SequenceAnnotation> mappedAnnotations;

                    if(reverse) {
                        mappedAnnotations = new ArrayList<>();
                        for(SequenceAnnotation original : origAnnotations) {
                            mappedAnnotations.add(original.reverse(seq.getSequenceLength(), SequenceDocument.Alphabet.NUCLEOTIDE));
                        }
                    } else {
                        mappedAnnotations = origAnnotations;
                    }

                    copy.setAnnotations(modifiedAnnotationFixer.adjustAnnotationsForGapInsertion(mappedAnnotations));
                    newManager.addTrack(copy);
                }
            }
        }
    }

    /**
     * In-memory counterpart of the reattachment pre-pass: every read whose trimmed ends are
     * reattached is widened by its trims and switched to its full bases. If any entry then starts
     * or ends below 0, every entry, including the reference in slot 0, is shifted by the largest
     * deficit.
     */
    private static void adjustOffsets(ReadMapper mapper, dB[] alignedSequences) {
        List<ReadMapping> features = mapper.readMappings;

        int sequenceIndex;
        int minLeadingTrim = 0;
        int minTrailingTrim = 0;
        int count = alignedSequences.length - 1;
        for(sequenceIndex = 0; sequenceIndex < count; sequenceIndex++) {
            ReadMapping feature = features.get(sequenceIndex);

            if(feature.shouldReattachTrimmedEnds()) {
                SequenceDocument bannedParts = feature.document;
                SequenceCharSequence localSequence = bannedParts.getCharSequence();
                int leadingTrim = getTrimLength(bannedParts, true);
                int trailingTrim = getTrimLength(bannedParts, false);
                if(leadingTrim > 0 || trailingTrim > 0 ) {
                    dB aligned = alignedSequences[sequenceIndex + 1];

                    // Trims are swapped for reversed mappings, as in generateContig.
                    if (feature.isReversed()) {
                        int swap = leadingTrim;
                        leadingTrim = trailingTrim;
                        trailingTrim = swap;
                    }

                    aligned.a -= leadingTrim;
                    aligned.b -= trailingTrim;

                   aligned.a_2 = aligned.a_2.b(leadingTrim);

                   aligned.a_3 = localSequence;

                   if(feature.isReversed()) {
                        aligned.a_3 = reverseComplement2(localSequence);
                   }


                    // The circular length comes from the reference entry in slot 0.
                    shiftForCircular(mapper, aligned, alignedSequences[0].b());

                    if(aligned.a < minLeadingTrim) {
                        minLeadingTrim = aligned.a;
                    }
                    if(aligned.b < minTrailingTrim) {
                        minTrailingTrim = aligned.b;
                    }
                }
            }
        }

        int deltaX = 0;
        int deltaY = 0;
        if(minLeadingTrim < 0) {
            deltaX = -minLeadingTrim;
        }
        if(minTrailingTrim < 0) {
            deltaY = -minTrailingTrim;
        }

        // The shift includes slot 0, so the reference gains the same end gaps as the reads.
        if(deltaX > 0 || deltaY > 0) {
            count = alignedSequences.length;
            for(sequenceIndex = 0; sequenceIndex < count; sequenceIndex++) {
                dB aligned = alignedSequences[sequenceIndex];
                aligned.a += deltaX;
                aligned.b += deltaY;
            }
        }
    }

    /**
     * Strict variant: when the trims cover all bases, everything is reported as leading trim and
     * none as trailing.
     */
    public static int getTrimLength(SequenceDocument seq, boolean leading) {
        return computeTrimLength(seq, leading, false);
    }

    /**
     * Reads trim lengths from an immutable sequence or from "trimmed" annotations. Without
     * annotations both are 0.
     */
    private static int computeTrimLength(SequenceDocument seq, boolean leading, boolean lenient) {
        if (seq instanceof ImmutableSequence) {
            ImmutableSequence newSeq = (ImmutableSequence) seq;
            return leading ? newSeq.getLeadingTrimLength() : newSeq.getTrailingTrimLength();
        }

        int leadingTrim = 0;
        int trailingTrim = 0;
        List<SequenceAnnotation> bannedParts = seq.getSequenceAnnotations();
        SequenceCharSequence localSequence = seq.getCharSequence();

        if (!bannedParts.isEmpty()) {
            int readLength = seq.getSequenceLength();
            int trimmedLength = localSequence.getInternalSequenceLength();
            for (SequenceAnnotation bannedPart : bannedParts) {
                if ("trimmed".equals(bannedPart.getType())) {
                    List<SequenceAnnotationInterval> intervals = bannedPart.getIntervals();
                    for (SequenceAnnotationInterval interval : intervals) {
                        // An interval counts as leading trim when it begins at the first non-gap
                        // base and as trailing trim when it ends at the last one. The largest of
                        // each is kept, capped at the internal length.
                        if (interval.getMinimumIndex() == 1 + localSequence.getLeadingGapsLength()) {
                            leadingTrim = Math.max(leadingTrim, interval.getMaximumIndex() - localSequence.getLeadingGapsLength());
                            if (leadingTrim > trimmedLength) {
                                leadingTrim = trimmedLength;
                            }
                        } else if (interval.getMaximumIndex() == readLength - localSequence.getTrailingGapsLength()) {
                            trailingTrim = Math.max(trailingTrim, readLength - localSequence.getTrailingGapsLength() - interval.getMinimumIndex() + 1);
                            if (trailingTrim > trimmedLength) {
                                trailingTrim = trimmedLength;
                            }
                        }
                    }
                }
            }

            // When the trims cover every base, lenient mode returns the full length for either
            // side, while strict mode reports all of it as leading. With 100 bases and trims of 60
            // and 50, strict gives 100 leading and 0 trailing.
            if (trailingTrim + leadingTrim >= trimmedLength) {//no bases left
                if (lenient) {
                    return trimmedLength;
                } else {
                    leadingTrim = trimmedLength;
                    trailingTrim = 0;
                }
            }
        }
        return leading ? leadingTrim : trailingTrim;
    }

    /**
     * Keeps every annotation except "trimmed" ones with an interval on a selected end; a matching
     * annotation is dropped as a whole.
     */
    private static List<SequenceAnnotation> filterTrimAnnotations(SequenceDocument doc, boolean leading, boolean trailing){
        SequenceCharSequence localSequence = doc.getCharSequence();
        int readLength = doc.getSequenceLength();

        List<SequenceAnnotation> keepBannedParts = new ArrayList<>();
        for(SequenceAnnotation bannedPart : doc.getSequenceAnnotations()) {
            boolean possibleTrim = false;
            if ("trimmed".equals(bannedPart.getType())) {
                List<SequenceAnnotationInterval> intervals = bannedPart.getIntervals();
                for (SequenceAnnotationInterval interval : intervals) {
                    if (leading && interval.getMinimumIndex() == 1 + localSequence.getLeadingGapsLength()) {
                        possibleTrim = true;
                    }
                    if (trailing && interval.getMaximumIndex() == readLength - localSequence.getTrailingGapsLength()) {
                        possibleTrim = true;
                    }
                }
            }
            if (!possibleTrim) {
                keepBannedParts.add(bannedPart);
            }
        }
        return keepBannedParts;

    }

    /**
     * Turns the user options into mapper settings; the multiple-hits mode is applied only when a
     * maximum hit count is set.
     */
    static v.d createMapperSettings(FastAssemblyOptions assemblerOptions) {
        v.b s = new v.b();
        v.d localSettings = new v.d();
        localSettings.g(assemblerOptions.getSeedOptions());
        localSettings.a(s); //use default settings
        localSettings.a(true);
        localSettings.g(assemblerOptions.getSensitivity());
        localSettings.e(assemblerOptions.getMaxHits());
        localSettings.d(assemblerOptions.getMaxMismatches());
        localSettings.h(assemblerOptions.getMaxGapSize());
        localSettings.i(assemblerOptions.getMaxGapsPerRead());
        localSettings.j(assemblerOptions.getRepeatFilter());
        localSettings.a(3);

        if(assemblerOptions.getMaxHits() > 0) {
            localSettings.f(assemblerOptions.getMultipleHitsMode());
        }

        localSettings.b(assemblerOptions.isRefineAlignments());
        localSettings.a((double)assemblerOptions.getIndexDensity());
        return localSettings;
    }

    /**
     * Runs the enabled tuners, in the order gap shifter, indel merger, realigner, once or twice
     * when repeat fine-tuning is on. It returns each step's milliseconds joined by ";", or "" when
     * none is enabled.
     */
    private static String runBenchmarks(FastAssemblyOptions options, Scores scoringScheme, dB[] sortedSequences, final ProgressListener progressListener) {

        int runs = options.isRepeatFineTuning() ? 2 : 1;


        List<FineTuners.Tuner> benchMarks = new ArrayList<>();

        if(options.isShiftGaps()) {
            benchMarks.add(FineTuners.GAP_SHIFTER);
        }
        if(options.isMergeIndels()) {
            benchMarks.add(FineTuners.INDEL_MERGER);
        }
        if(options.isRealignIndels()) {
            benchMarks.add(FineTuners.REALIGNER);
        }

        if(benchMarks.isEmpty()) {
            return ""; 
        }


        // Each tuner gets one progress slot per run: three tuners repeated give "Step 4 of 6" for
        // the first tuner of the second run.
        int totalSteps = runs * benchMarks.size();

        AlignedReadBlocks scorers = new AlignedReadBlocks(sortedSequences, 100);
        final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, totalSteps);

        List<String> describedTimes = new ArrayList<>();

        for(int j = 0; j < runs; j++) {
            for(int i = 0; i < benchMarks.size(); i++) {
                int stepNumber = 1 + i + j * benchMarks.size();

                compositeProgressListener.beginSubtask("Step " + stepNumber + " of " + totalSteps);
                long startTime = System.currentTimeMillis();

                benchMarks.get(i).tune(scoringScheme, scorers, compositeProgressListener);

                describedTimes.add(StringUtilities.commaFormat(System.currentTimeMillis() - startTime));

            }
        }


        return StringUtilities.join(";", describedTimes);
    }

    /**
     * Prints a row with '*' where every sequence shows the same character and ' ' elsewhere, then
     * each sequence; the first sequence sets the width.
     */
    static void printAlignment(String insertSizeDetails, SequenceCharSequence[] alignedSequences) {
        bO.a(insertSizeDetails);

        //each sequence is the same length so these calls are ok
        StringBuilder match = new StringBuilder();
        for(int x = 0; x < alignedSequences[0].length(); x++) {
            boolean keep = true;
            for(SequenceCharSequence sequence : alignedSequences) {
                if(sequence.charAt(x) != alignedSequences[0].charAt(x)) {
                    keep = false;
                    break;
                }
            }

            if(!keep) {
                match.append(' ');
            } else {
                match.append('*');
            }
        }

        bO.a(match.toString());

        for(SequenceCharSequence sequence : alignedSequences) {
            bO.a(sequence.toString());
        }
    }

    public boolean providesUsedReads() {
        return true;
    }

    public boolean providesUsedReadsIncludeMates() {
        return true;
    }
}
