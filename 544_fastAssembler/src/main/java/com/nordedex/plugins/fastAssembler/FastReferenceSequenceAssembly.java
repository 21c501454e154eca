/*
 * Maps sequencing reads, and the reads of any input contigs, onto one or more reference sequences
 * through a word index, then builds one contig alignment for each reference that received reads.
 * `assemble` indexes the references and runs `mapReads` on several threads. Those threads pull
 * read pairs from a shared input under a lock. Each placed read becomes an `AssemblyRead` written
 * to its reference's `ReadSpool` temp file, and the reference gaps it needs are recorded in that
 * spool's builder; unplaced reads go to the callback as unused. `generateContig` then loads, sorts
 * and collates each spool into gapped rows, optionally fine-tunes them, writes them to disk and
 * reads them back as documents for the alignment. Shared counters, locks and timings live in
 * `AssemblyState`; the static memory fields, when non-zero, make each stage wait for memory to
 * drop.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.WordMapper;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusUtilities;
import com.nordedex.geneious.common.contig.ContigGaps;
import com.nordedex.geneious.common.contig.ContigWithReferenceSequenceBuilder;
import com.nordedex.geneious.common.contig.SequenceCharSequenceWithGaps;
import com.nordedex.geneious.common.logs.Logs;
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
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.SplitTaskWhichThrowsDocumentOperationException;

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
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Reference-guided assembler plugin: every read is placed independently against the indexed
 * references rather than against other reads, and the alignment rows are only adjusted afterwards
 * by the optional fine-tuning steps.
 */
public class FastReferenceSequenceAssembly extends Assembler {
    /** Added to the scrambled read pair counter to seed the random choice between equally good hits. */
    static int randomSeedBase = 0;
    /**
     * The amount of memory which we expect to be used as soon as the reads have been mapped. Zero disables the check.
     */
    static long expectedMemoryAfterMapping = 0;
    /** @see #expectedMemoryAfterMapping */
    static long expectedMemoryAfterLoading = 0;
    /** @see #expectedMemoryAfterMapping */
    static long expectedMemoryAfterCollating = 0;
    /** @see #expectedMemoryAfterMapping */
    static long expectedMemoryAfterSaving = 0;
    /** @see #expectedMemoryAfterMapping */
    static long expectedMemoryAfterContig = 0;

    public boolean canRunOnGeneiousServer() {
        return true;
    }

    /**
     * Each reference gets its own spool and, if any reads map to it, its own contig.
     */
    public ReferenceSequenceSupport getReferenceSequenceSupport() {
        return ReferenceSequenceSupport.MultipleReferenceSequences;
    }

    @Override
    public String getUniqueId() {
        return "Geneious.reference";
    }

    /**
     * Unmatched reads and whole unmatched input contigs are passed to `Callback.addUnusedRead`
     * during mapping.
     */
    @Override
    public boolean providesUnusedReads() {
        return true;
    }

    public String getName() {
        return "Geneious";
    }

    /**
     * Reads arriving inside an existing contig are handled by `mapContigRead` instead of being
     * mapped one by one.
     */
    @Override
    public boolean supportsInputContigs() {
        return true;
    }

    /**
     * Trim annotations are read by `getTrimLength`: trimmed ends are cut off before mapping and
     * put back by `adjustTrimmedGaps` when the contig is built.
     */
    @Override
    public boolean handlesTrimAnnotations() {
        return true;
    }

    /**
     * `assemble` casts its options argument to this same `FastAssemblyOptions` type.
     */
    public Options getOptions(OperationLocationOptions operationLocationOptions, AssemblerInput.Properties properties) {
        return new FastAssemblyOptions(true, properties, operationLocationOptions);
    }

    /**
     * Only alignment documents are passed to the callback; `generateContig` gives null for the
     * extra sequence.
     */
    @Override
    public ContigOutputSupport getContigOutputSupport() {
        return ContigOutputSupport.ContigsOnly;
    }

    /**
     * Assemble the input.
     */
    public static AssemblyResult assembleDocuments(final FastAssemblyOptions options,
                                                   SequenceDocument reference,
                                                   List<? extends SequenceDocument> allReads, ProgressListener listener
    ) throws DocumentOperationException {
        // A null reference gives an input with no reference sequences; a non-nucleotide reference
        // fails this cast with a ClassCastException.
        List<NucleotideSequenceDocument> references = new ArrayList<NucleotideSequenceDocument>();
        if(reference != null) {
            references.add((NucleotideSequenceDocument) reference);
        }
        // The cast of the read list is unchecked, so elements that are not nucleotide documents
        // are not rejected here.
        AssemblerInput input = new AssemblerInput(references, (List<NucleotideSequenceDocument>) allReads, null);
        return assembleToResult(options, input, listener);
    }

    /**
     * Assemble the input.
     */
    public static AssemblyResult assembleToResult(final FastAssemblyOptions options,
                                                   AssemblerInput input, ProgressListener listener
    ) throws DocumentOperationException {
        // Runs `assemble` synchronously with a callback that only gathers results into lists, so
        // the returned result is complete once `assemble` returns.
        final FastReferenceSequenceAssembly assembly = new FastReferenceSequenceAssembly();
        final AssemblyResult result = new AssemblyResult();
        result.alignments = new ArrayList<SequenceAlignmentDocument>();
        result.extraSequences = new ArrayList<NucleotideSequenceDocument>();
        result.sequences = new ArrayList<NucleotideSequenceDocument>();
        // Because `generateContig` passes null as the extra sequence, `extraSequences` ends up
        // holding one null entry for each alignment.
        final FastAssemblerCallback fastCallback = new FastAssemblerCallback() {
            public void addContigDocument(SequenceAlignmentDocument contigResult, NucleotideSequenceDocument extraSequence, boolean suggestInProject, ProgressListener progress) throws DocumentOperationException {
                result.alignments.add(contigResult);
                result.extraSequences.add(extraSequence);
            }

            @Override
            public void addUnusedRead(AssemblerInput.Read read, ProgressListener progress) throws DocumentOperationException {
                // An unused pair is flattened into `sequences` as read then mate, so the list is
                // not parallel to the input pairs.
                result.sequences.add(read.getRead());
                if(read.getMate() != null) {
                    result.sequences.add(read.getMate());
                }
            }
        };
        assembly.assemble(options, input, listener, fastCallback);
        // Read after `assemble` so the summary covers every contig and unused read the callback
        // saw.
        result.summary = fastCallback.getAssemblyData();
        return result;
    }

    /**
     * Reads are saved off during the initial global read pass, then collated by assembly reference sequence in groups.
     * Each {@link com.nordedex.plugins.fastAssembler.FastReferenceSequenceAssembly.ReadSpool} keeps track of all
     * reads mapped to its reference.
     */
    private static class ReadSpool {
        /**
         * Null until `load`; filled in write order and then sorted in place by `collate`, so after
         * collation index i is the read in alignment row i+1.
         */
        List<AssemblyRead> reads = null;
        /**
         * Maps a read's `sourceIndex` to its position after sorting; only allocated when any mates
         * were seen, and read by `MateLinks` to turn mate source indices into row numbers.
         */
        int[] sortedPositions;
        /**
         * Count of reads written so far; its value at the moment of writing becomes the next
         * read's `sourceIndex`, so source indices run 0..readCount-1 without gaps.
         */
        int readCount = 0;

        /**
         * Collects the gaps every mapped read needs inserted into this reference and the largest
         * overhang past either end; `generateContig` builds the gapped reference and each gapped
         * read from it.
         */
        final ContigWithReferenceSequenceBuilder builder = new ContigWithReferenceSequenceBuilder();
        final File tempFile;
        final GeneiousObjectOutputStream writer;

        GeneiousObjectInputStream reader;

        /**
         * Every caller in this class holds `state.countLock`, which keeps `readCount` consistent
         * with the order of records in the file. The count only rises after the write succeeds.
         */
        public void add(AssemblyRead read) throws DocumentOperationException {
            try {
                read.write(writer);
                readCount++;
            } catch(IOException e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
        }

        /**
         * One temp file per reference index; an IOException while creating it is rethrown as a
         * DocumentOperationException.
         */
        private ReadSpool(int index) throws DocumentOperationException {
            try {
                tempFile = FileUtilities.createTempFile("readMapper_" + index + "_", ".bin", false);
                writer = new GeneiousObjectOutputStream(new FileOutputStream(tempFile), 100);
            } catch(IOException e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
        }

        /**
         * Must run after the last `add`: it closes the writer to flush the file, then reads back
         * exactly `readCount` records in the order they were written.
         */
        public void load(ProgressListener listener) throws DocumentOperationException {
            try {
                writer.close();
                reader = new GeneiousObjectInputStream(new FileInputStream(tempFile));
                reads = new ArrayList<AssemblyRead>(readCount);
                for(int i=0; i<readCount; i++) {
                    // Progress and cancellation are checked every 1000 reads, skipping read 0; a
                    // true return from `setProgress` means the user cancelled.
                    if(i > 0 && i % 1000 == 0) {
                        listener.setMessage(String.format("Loaded %,d of %,d", i, readCount));
                        if(listener.setProgress(i, readCount)) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                    reads.add(AssemblyRead.read(reader));
                }
                reader.close();
                // The temp file is deleted once loaded; the later delete in `dispose` then simply
                // returns false.
                tempFile.delete();
            } catch(IOException e) {
                e.printStackTrace();
                throw new DocumentOperationException(e.getMessage(), e);
            }
        }

        /**
         * Called from `closeSpools` in `assemble`'s finally block, so spool files are removed
         * after success, failure or cancellation.
         */
        public void dispose() throws DocumentOperationException {
            try {
                if(writer != null) {
                    writer.close();
                }
                if(reader != null) {
                    reader.close();
                }
                tempFile.delete();
            } catch(IOException e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
        }
    }

    /**
     * State shared by all mapping threads and by contig generation for one `assemble` call.
     */
    private static class AssemblyState {
        /**
         * Set by any thread that trims a read before mapping; tells `generateContig` to run
         * `adjustTrimmedGaps`.
         */
        AtomicBoolean trimmed = new AtomicBoolean(false);
        /**
         * Set once any read is stored with a mate; it is global across spools and turns on mate
         * bookkeeping in `collate` and `MateLinks` for every contig.
         */
        AtomicBoolean hasMates = new AtomicBoolean(false);
        long unmatchedCount = 0;
        long matchedCount = 0;
        ReadSpool[] spools;
        /**
         * Guards the matched and unmatched counts and also serializes spool writes, so source
         * indices handed out from `readCount` stay in step with the file.
         */
        final Object countLock = new Object();
        /**
         * Serializes calls to `callback.addUnusedRead` from the mapping threads.
         */
        final Object unusedReadsLock = new Object();
        final AssemblerInput input;
        /**
         * The shared read iterator; its monitor also guards `aborted` and `pairsTaken`. Set to
         * null after mapping so the input can be released.
         */
        AssemblerInput.Reads reads;

        /**
         * Number of pairs handed out so far; each pair's number seeds its random hit choice.
         */
        long pairsTaken = 0;
        public FastAssemblyOptions options;
        final ProgressListener progress;
        long totalReads;
        public GeneiousBlast blast;
        public Callback callback;
        private boolean aborted = false;
        private Scores scores;
        private long indexMillis;

        public long totalMillis;
        public long mappingMillis;
        public long collateMillis;
        public long documentMillis;
        public long sequencesMillis;
        public long fineTuneMillis;
        public String fineTuneSummary;

        /**
         * Creates one spool per reference. The array is assigned before the loop, so if a later
         * spool fails, `closeSpools` disposes the ones already made and skips the null slots.
         */
        private AssemblyState(AssemblerInput input, ProgressListener progress) throws DocumentOperationException {
            try {
                this.input = input;
                reads = input.getReads();
                this.progress = progress;
                spools = new ReadSpool[input.getNumberOfReferenceSequences()];
                for(int i=0; i<input.getNumberOfReferenceSequences(); i++) {
                    spools[i] = new ReadSpool(i);
                }
            } catch(DocumentOperationException e) {
                closeSpools();
                throw e;
            }
        }

        public void logTimings() {
            // Only runs that take more than one second are logged.
            if(totalMillis > 1000) {
                Logs.temp("Took %,d ms to assemble (%,d ms to build index; %,d ms to map reads; %,d ms to collate; %,d to fine tune (%s) %,d to create sequences; %,d to create document",
                        totalMillis, indexMillis, mappingMillis, collateMillis, fineTuneMillis, fineTuneSummary, sequencesMillis, documentMillis);
            }
        }

        public void closeSpools() throws DocumentOperationException {
            if(spools == null) {
                return;
            }
            for(int i=0; i<input.getNumberOfReferenceSequences(); i++) {
                if(spools[i] != null) {
                    spools[i].dispose();
                }
            }
        }
    }

    /**
     * Progress is split into n+1 equal parts: one per reference loaded and added, and a final one
     * for finishing the index.
     */
    private long indexReferences(AssemblerInput input, GeneiousBlast blast, ProgressListener progress) throws DocumentOperationException {
        int n = input.getNumberOfReferenceSequences();
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, n + 1);
        long start = System.currentTimeMillis();
        for(int i=0; i<n; i++) {
            compositeProgress.beginSubtask();
            SequenceDocument reference = input.getReferenceSequence(i, compositeProgress);
            if(compositeProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // References are added in index order, and the hit's `sequenceID` is later used
            // directly as an index into `state.spools`, so this order has to match the spool
            // order.
            blast.addSequence(reference.getCharSequence());
            if(compositeProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        }
        compositeProgress.beginSubtask();
        blast.finishedAddingSequences(compositeProgress);
        return System.currentTimeMillis() - start;
    }

    public void assemble(Options abstractOptions, AssemblerInput input, ProgressListener progress, Callback callback) throws DocumentOperationException {
        FastAssemblyOptions options = (FastAssemblyOptions)abstractOptions;
        long start = System.currentTimeMillis();
        // The same score object is kept in `state.scores` and reused by `fineTune`, so mapping and
        // fine-tuning share one scoring scheme.
        Scores scores = new NucleotideScores(5f, -4f);
        GeneiousBlast blast = new GeneiousBlast(WordMapper.nucleotideMapper(options.getIndexWordLength(), options.getMaximumAmbiguity()), scores, input.getNumberOfReferenceSequences());

        blast.setFilterWordsRepeatedMoreThan(options.getFilterRepeats());
        blast.setWordSizeExtension(options.getWordLengthExtension());
        blast.setExpansionThresholdRatio(0.9f);

        // Overall progress weights: indexing, then mapping, then contig generation.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[] {5, 40, 55});
        compositeProgress.beginSubtask("Indexing reference sequence");

        long indexMillis = indexReferences(input, blast, compositeProgress);

        GeneiousBlast.BlastOptions blastOptions = toBlastOptions(options);
        blastOptions.setUseMutatedWordIndexLookups(options.doMoreThoroughSearch());
        blastOptions.setMaximumScoreDifferenceBetweenBestHitAndOtherHits(20);
        // Without random choice the first good hit is taken; with it, `mapReads` gives each pair a
        // seeded randomizer that picks among the best hits.
        if(!options.isRandomChooseBestPosition()) {
            blastOptions.setReturnFirstGoodHit(true);
        }

        compositeProgress.beginSubtask(String.format("Mapping %,d reads to reference sequence", input.getNumberOfReadSequences()));

        long mappingstart = System.currentTimeMillis();

        final AssemblyState state = new AssemblyState(input, compositeProgress);
        try {
            state.callback = callback;
            state.indexMillis = indexMillis;
            state.blast = blast;
            state.options = options;
            state.totalReads = input.getNumberOfReadSequences();
            state.scores = scores;

            // The split task runs `mapReads` on several threads. The from/to range is not used to
            // divide the work, because every thread pulls pairs from the shared iterator; only the
            // task starting at 0 reports progress.
            new SplitTaskWhichThrowsDocumentOperationException<List<ContigRead>>() {
                public List<ContigRead> runWithPossibleException(int from, int to) throws DocumentOperationException {
                    mapReads(state, blastOptions, from == 0);
                    return null;
                }
            }.runWithPossibleException();

            // Drops the index and the read iterator before the memory check and contig generation,
            // so they can be garbage collected.
            blast = null;
            state.blast = null;
            state.reads = null;
            checkMemory(expectedMemoryAfterMapping, "TEST_USED_MEMORY_IS_LESS_THAN_AFTER_READ_MAPPING");

            state.mappingMillis = System.currentTimeMillis() - mappingstart;

            compositeProgress.beginSubtask("");

            generateContigs(input, state, compositeProgress);

            state.totalMillis = System.currentTimeMillis() - start;

            state.logTimings();
        } finally {
            state.closeSpools();
        }
    }

    /**
     * Counts the spools that received reads first, so progress can be divided among the contigs
     * that will be built.
     */
    private void generateContigs(AssemblerInput input, AssemblyState state, ProgressListener progress) throws DocumentOperationException {
        int contigCount = 0;
        for(ReadSpool spool : state.spools) {
            if(spool.readCount > 0) {
                contigCount++;
            }
        }
        if(contigCount == 0) {
            return;
        }
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress,contigCount);
        int contigIndex = 0;
        // References with no reads get no contig. For example, if 3 of 5 spools have reads, the
        // messages run "Generating contig 1 of 3" to "3 of 3".
        for(int i=0; i<input.getNumberOfReferenceSequences(); i++) {
            if(state.spools[i].readCount > 0) {
                contigIndex++;
                compositeProgress.beginSubtask(contigCount > 1 ? String.format("Generating contig %,d of %,d", contigIndex, contigCount) : "Generating contig");
                generateContig(input, state, i, compositeProgress);
            }
        }
    }

    private void generateContig(AssemblerInput input, AssemblyState state, int spoolIndex, ProgressListener progress) throws DocumentOperationException {
        // Weights for loading, collating, fine-tuning, creating sequences, loading sequences and
        // creating the document.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[] {5, 5, 20, 5, 5, 15});

        long startMillis = System.currentTimeMillis();

        boolean setReferencedDocumentsOnContig = input.isSetReferencedDocumentsOnContig();

        ReadSpool spool = state.spools[spoolIndex];

        int readCount = spool.readCount;
        if(readCount == 0) {
            return;
        }
        compositeProgress.beginSubtask("Loading reference sequence");

        SequenceDocument referenceDocument = input.getReferenceSequence(spoolIndex, compositeProgress);
        SequenceCharSequence referenceSequence = referenceDocument.getCharSequence();
        // The reference gets every gap that any read recorded in the spool's builder during
        // mapping.
        SequenceCharSequenceWithGaps ref = spool.builder.createGappedReferenceSequence(referenceSequence);

        // Row 0 is the reference and read i goes in row i+1; the same layout is kept through
        // saving, loading and the final alignment.
        SequenceCharSequenceWithGaps gappedSequences[] = new SequenceCharSequenceWithGaps[readCount + 1];

        compositeProgress.beginSubtask("Collating results");

        gappedSequences[0] = ref;

        collate(compositeProgress, state, spool, readCount, gappedSequences);

        state.collateMillis += (System.currentTimeMillis() - startMillis);

        String assemblySubTaskName = String.format("assembly of %,d reads", readCount);
        compositeProgress.beginSubtask("Fine tuning " + assemblySubTaskName);

        long fismillis = System.currentTimeMillis();
        if(state.options.isDoFineTuning()) {
            // Only the first contig's fine-tune timings are kept for the log summary.
            String summary = fineTune(state.options, state.scores, gappedSequences, compositeProgress);
            if(state.fineTuneSummary == null) {
                state.fineTuneSummary = summary;
            }
        }
        state.fineTuneMillis += (System.currentTimeMillis() - fismillis);

        if(state.trimmed.get()) {
            adjustTrimmedGaps(spool, gappedSequences);
        }

        compositeProgress.beginSubtask("Creating contig sequences for " + assemblySubTaskName);

        long beforeSequences = System.currentTimeMillis();

        // Both helpers read `spool.reads`, so they must be built before the reads are dropped two
        // lines further on.
        MateLinks mateLinks = new MateLinks(state, spool);
        ReferencedSequences rs = new ReferencedSequences(setReferencedDocumentsOnContig, spool);

        // The gapped rows are written out as documents so the read objects and row array can be
        // freed before the final sequences are loaded.
        File collatedFile = saveCollated(compositeProgress, spool.reads, readCount, gappedSequences);
        spool.reads = null;

        // Takes the reference row back from the array, whose terminal gaps `adjustTrimmedGaps` may
        // have widened in place.
        ref = gappedSequences[0];
        gappedSequences = null;
        checkMemory(expectedMemoryAfterSaving, "TEST_USED_MEMORY_AFTER_SAVING_AFTER_COLLATION");

        SequenceDocument[] sequences = new SequenceDocument[readCount + 1];
        // Builds the reference document from its gapped char sequence.
        sequences[0] = SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(referenceDocument, ref.asSequenceCharSequence());

        compositeProgress.beginSubtask("Loading contig sequences for " + assemblySubTaskName);

        // Fills rows 1..readCount in sorted order from the file written by `saveCollated`.
        loadCollated(collatedFile, sequences, compositeProgress);

        state.sequencesMillis += (System.currentTimeMillis() - beforeSequences);

        compositeProgress.beginSubtask("Creating document for " + assemblySubTaskName);

        long beforeDocument = System.currentTimeMillis();

        DefaultAlignmentDocument assembly = new DefaultAlignmentDocument(sequences, null, null, null);
        if(compositeProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // Mates, the reference's referenced document and the reads' referenced documents are
        // applied only after the alignment exists, all with row 0 reserved for the reference.
        mateLinks.apply(assembly);
        assembly.setReferencedSequence(0, input.getReferenceSequenceReference(spoolIndex));
        rs.apply(assembly);
        state.documentMillis += (System.currentTimeMillis() - beforeDocument);
        assembly.setContig(true);
        assembly.setContigReferenceSequenceIndex(0);

        checkMemory(expectedMemoryAfterContig, "TEST_USED_MEMORY_AFTER_CREATING_CONTIG");
        state.callback.addContigDocument(assembly, null, false, compositeProgress);
    }

    /**
     * Waits for the used memory to drop below the expected amount, failing if it does not within about 100 seconds.
     *
     * @param bytesExpected The amount of used memory to stay under; zero skips the check
     * @param prefKey Label used in the log and error messages
     */
    private static void checkMemory(long bytesExpected, String prefKey) {
        // Zero is the default for every expected-memory field, so the check normally returns at
        // once.
        if(bytesExpected == 0) {
            return;
        }
        long start = System.currentTimeMillis();
        long used;
        do {
            // Each round collects garbage twice with pauses, about a second in all, so roughly 100
            // rounds run before the failure is thrown.
            System.gc();
            ThreadUtilities.sleep(500);
            System.gc();
            ThreadUtilities.sleep(500);
            used = SystemUtilities.getUsedMemory();
            Logs.temp(1, prefKey + ": used memory = " + StringUtilities.commaFormat(used) + " and expected =" +  StringUtilities.commaFormat(bytesExpected));
            if(used < bytesExpected) {
                return;
            }
        } while(System.currentTimeMillis() <= start + 100000);
        throw new RuntimeException(prefKey + ": Used memory is " + StringUtilities.commaFormat(used) + " but expected less than " + StringUtilities.commaFormat(bytesExpected));
    }

    /**
     * Mate links for one contig, indexed by sorted read position and only filled when
     * `state.hasMates` is set.
     */
    private static class MateLinks {
        int[] mateIndices;
        int[] mateDistances;

        /**
         * `mappedIndex` holds the mate's source index, and `sortedPositions` turns it into the
         * mate's row. For example, a pair written as sources 4 and 5 that sorts to positions 0 and
         * 7 gives `mateIndices[0] = 7`; reads with no mate stay at -1.
         */
        private MateLinks(AssemblyState state, ReadSpool spool) {
            if(state.hasMates.get()) {
                this.mateIndices = new int[spool.readCount];
                this.mateDistances = new int[spool.readCount];
                Arrays.fill(mateIndices, -1);

                for(int i=0; i<spool.readCount; i++) {
                    AssemblyRead assemblyRead = spool.reads.get(i);
                    if(assemblyRead.mappedIndex >= 0) {
                        int mateIndex = spool.sortedPositions[assemblyRead.mappedIndex];
                        mateIndices[i] = mateIndex; // Offset added when we apply them.
                        mateDistances[i] = assemblyRead.extent;
                    }
                }
            }
        }

        /**
         * Row numbers are shifted by one because row 0 is the reference; in the example above this
         * becomes `setMates(1, 8, extent)`.
         */
        private void apply(SequenceAlignmentDocument assembly) {
            if(mateIndices != null) {
                for(int i=0; i<mateIndices.length; i++) {
                    if(mateIndices[i] >= 0) {
                        // offset for the reference
                        assembly.setMates(i+1, mateIndices[i]+1, mateDistances[i]);
                    }
                }
            }
        }
    }

    /**
     * Referenced documents for one contig, indexed by sorted read position.
     */
    private static class ReferencedSequences {
        SequenceAlignmentDocument.ReferencedSequence[] sequences = null;

        /**
         * The array is only created at the first read that has a referenced sequence; earlier
         * slots stay null, and if no read has one the array stays null and `apply` does nothing.
         */
        private ReferencedSequences(boolean setReferencedDocumentsOnContig, ReadSpool readSpool) {
            if(!setReferencedDocumentsOnContig) {
                return;
            }
            for(int i=0; i<readSpool.readCount; i++) {
                AssemblyRead assemblyRead = readSpool.reads.get(i);
                if(sequences == null && assemblyRead.referencedSequence == null) {
                    continue;
                }
                if(sequences == null) {
                    sequences = new SequenceAlignmentDocument.ReferencedSequence[readSpool.readCount];
                }
                sequences[i] = assemblyRead.referencedSequence;
            }
        }

        private void apply(SequenceAlignmentDocument assembly) {
            if(sequences != null) {
                for(int i=0; i<sequences.length; i++) {
                    if(sequences[i] != null) {
                        assembly.setReferencedSequence(i+1, sequences[i]);
                    }
                }
            }
        }
    }


    /**
     * Each thread works on its own copy of the options, so the per-thread randomizer and
     * statistics do not clash; the statistics are merged into the shared options under their
     * monitor at the end.
     */
    private void mapReads(AssemblyState state, GeneiousBlast.BlastOptions blastOptions, boolean reportProgress) throws DocumentOperationException {
        try {
            GeneiousBlast.BlastOptions threadBlastoptions = new GeneiousBlast.BlastOptions(blastOptions);
            AssemblerInput.Read temp;

            long lastProgress = System.currentTimeMillis();

            boolean randomChooseBestPosition = state.options.isRandomChooseBestPosition();
            boolean setReferencedDocumentsOnContig = state.input.isSetReferencedDocumentsOnContig();
            boolean usePairedReads = state.options.isUsePairedReads();
            boolean onlyMapPairedReadsReference = state.options.isOnlyMapPairedReadsReference();

            long counter;
            while(true) {
                // Taking a pair and numbering it are done under one lock. This way each pair's
                // number follows the input order, and its seed does not depend on which thread
                // took it.
                synchronized (state.reads) {
                    if (state.aborted) {
                        // If another thread encounters a DocumentOperationException the other threads
                        // will know to stop.
                        break;
                    }
                    if (!state.reads.hasNext()) {
                        break;
                    }
                    temp = state.reads.getNextReadPair();
                    counter = state.pairsTaken++;
                }

                if (randomChooseBestPosition) {
                    // The seed depends only on the pair number and `randomSeedBase`, so runs over
                    // the same input make the same random choices.
                    threadBlastoptions.setRandomizerForPickingRandomHitFromAllBestHits(new Random(randomSeedBase + scramble((int) counter)));
                }

                // Progress is checked at most every 100 ms per thread; the reporting thread
                // publishes counts, and the others only poll for cancellation.
                if (System.currentTimeMillis() > lastProgress + 100) {
                    lastProgress = System.currentTimeMillis();

                    if (reportProgress) {
                        long c1, c2, t;
                        synchronized (state.countLock) {
                            c1 = state.matchedCount;
                            c2 = state.unmatchedCount;
                            t = state.totalReads;
                        }
                        String message = String.format("Matched: %,d Unmatched: %,d", c1, c2);
                        state.progress.setMessage(message);
                        if (state.progress.setProgress(c1 + c2, t)) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                    else {
                        if(state.progress.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                }

                SequenceAlignmentDocument contig = temp.getContig();
                if (contig != null) {
                    // Reads already in a contig are placed together by `mapContigRead`.
                    mapContigRead(temp, contig, temp.getIndexOfAssemblyReferenceSequenceForContig(), state, threadBlastoptions);
                } else {
                    NucleotideSequenceDocument seq1 = temp.getReadNormalized();
                    SequenceAlignmentDocument.ReferencedSequence ref1 = setReferencedDocumentsOnContig ? temp.getReadReferencedDocumentNormalized() : null;
                    NucleotideSequenceDocument seq2 = temp.getMateNormalized();

                    // Trimmed ends are cut off before mapping; for a read without a mate, the
                    // second call returns null.
                    SequenceCharSequence withoutTrim1 = trimmedSequence(seq1, state);
                    SequenceCharSequence withoutTrim2 = trimmedSequence(seq2, state);

                    threadBlastoptions.setDebug(false);

                    SequenceAlignmentDocument.ReferencedSequence ref2;

                    if (seq2 != null) {
                        ref2 = setReferencedDocumentsOnContig ? temp.getMateReferencedDocumentNormalized() : null;
                        int size = temp.getExpectedMateDistanceNormalized();

                        GeneiousBlast.BlastResult result1, result2;

                        if (usePairedReads) {
                            // Paired scoring maps both reads together using the expected mate
                            // distance; otherwise each read is scored on its own.
                            List<GeneiousBlast.BlastResult> keenResults = state.blast.scorePairedSequences(withoutTrim1, withoutTrim2, size, threadBlastoptions, onlyMapPairedReadsReference);
                            result1 = keenResults.get(0);
                            result2 = keenResults.get(1);
                        } else {
                            result1 = state.blast.scoreSequence(withoutTrim1, threadBlastoptions);
                            result2 = state.blast.scoreSequence(withoutTrim2, threadBlastoptions);
                        }

                        // The pair is kept as a pair only when both reads hit the same reference.
                        // If neither hits, the whole pair is reported unused and counted as two;
                        // in any other case each read is placed or rejected by `addSingle` on its
                        // own.
                        if (result1 == null || result2 == null || result1.sequenceID != result2.sequenceID) {
                            if(result1 == null && result2 == null) {
                                synchronized (state.countLock) {
                                    state.unmatchedCount += 2;
                                }
                                synchronized (state.unusedReadsLock) {
                                    state.callback.addUnusedRead(temp, ProgressListener.EMPTY);
                                }
                            } else {
                                assert !onlyMapPairedReadsReference;
                                addSingle(result1, seq1, withoutTrim1, ref1, state, false);
                                addSingle(result2, seq2, withoutTrim2, ref2, state, false);
                            }
                        } else {
                            // `addPair` assigns consecutive source indices to the two reads, which
                            // is only correct while no other thread can add to the spool, hence
                            // the lock around it.
                            synchronized (state.countLock) {
                                state.hasMates.set(true);
                                addPair(result1, seq1, withoutTrim1, ref1, result2, seq2, withoutTrim2, ref2, size, state, false);
                            }
                        }
                    } else {
                        // Single reads whose hit is null or has a non-positive score are reported
                        // unused by `addSingle`.
                        GeneiousBlast.BlastResult result1 = state.blast.scoreSequence(withoutTrim1, threadBlastoptions);

                        addSingle(result1, seq1, withoutTrim1, ref1, state, false);
                    }

                }
            }
            synchronized (blastOptions) {
                blastOptions.getStatistics().add(threadBlastoptions.getStatistics());
            }
        } catch(DocumentOperationException e) {
            // Stops other threads at their next pass; the exception is then rethrown to the split
            // task.
            synchronized (state.reads) {
                // Tell the other threads to stop taking reads.
                state.aborted = true;
            }
            throw e;
        }
    }

    /**
     * Pairs a contig row with its leading gap count so the rows can be added in order of start
     * column.
     */
    private static class SequenceOrder {
        int leadingGaps;

        // Index of the sequence.
        int index;

        private SequenceOrder(int leadingGaps, int index) {
            this.leadingGaps = leadingGaps;
            this.index = index;
        }
    }

    /**
     * A contig built against assembly reference `assemblyReferenceSequenceIndex` keeps its layout:
     * its columns are converted to ungapped reference positions, and its internal reference gaps
     * are recorded in the builder. A contig with a negative index is placed as a whole by mapping
     * its consensus.
     */
    private void mapContigRead(AssemblerInput.Read read, SequenceAlignmentDocument document, int assemblyReferenceSequenceIndex, AssemblyState state, GeneiousBlast.BlastOptions threadBlastoptions) throws DocumentOperationException {
        if(assemblyReferenceSequenceIndex >= 0) {
            ReadSpool spool = state.spools[assemblyReferenceSequenceIndex];

            // This is a contig originally assembled for a reference handled by the current FastReferenceSequenceAssembly.

            int referenceSequenceIndex = document.getContigReferenceSequenceIndex();
            int count = document.getNumberOfSequences();

            // One slot fewer than the row count, because the reference row is left out.
            SequenceOrder[] orders = new SequenceOrder[count-1];
            int j=0;
            for(int i=0; i<count; i++) {
                if(i != referenceSequenceIndex) {
                    SequenceCharSequence sequence = ((NucleotideSequenceDocument)document.getSequence(i)).getCharSequence();
                    orders[j++] = new SequenceOrder(sequence.getLeadingGapsLength(), i);
                }
            }

            GeneralUtilities.sort(orders, new Comparator<SequenceOrder>() {
                public int compare(SequenceOrder o1, SequenceOrder o2) {
                    return o1.leadingGaps - o2.leadingGaps;
                }
            });

            // Rows are added in sorted order, so row r becomes source `baseIndex +
            // sequenceIndexToSortedIndex[r]`; this map is used to translate mate indices.
            int[] sequenceIndexToSortedIndex = new int[count];
            for(int i = 0; i < count -1; i++) {
                sequenceIndexToSortedIndex[orders[i].index] = i;
            }
            sequenceIndexToSortedIndex[referenceSequenceIndex] = -1;

            SequenceCharSequence referenceCharSequence = document.getSequence(document.getContigReferenceSequenceIndex()).getCharSequence();

            int contigIndex = 0, referenceIndex = 0;

            ContigWithReferenceSequenceBuilder builder = spool.builder;

            // Makes room past the reference ends for the contig's own end gaps.
            builder.setOverhangToAtLeast(referenceCharSequence.getLeadingGapsLength(), referenceCharSequence.getTrailingGapsLength());

            // The lock is held for the whole contig, so its reads get consecutive source indices
            // starting at `baseIndex`, as the mate remapping expects.
            synchronized (state.countLock) {
                int baseIndex = spool.readCount;

                int containerIndex;

                for(int i = 0; i < count -1; i++) {
                    containerIndex = orders[i].index;
                    NucleotideSequenceDocument sequence = (NucleotideSequenceDocument)document.getSequence(containerIndex);
                    int gapLength = sequence.getCharSequence().getLeadingGapsLength();
                    CharSequence plainSequence = sequence.getCharSequence().getInternalCharSequence();

                    NucleotideSequenceDocument gapless = (NucleotideSequenceDocument)SequenceExtractionUtilities.removeGaps(sequence, false);
                    SequenceCharSequence withGaps = SequenceCharSequence.valueOf(plainSequence);

                    AssemblyRead assemblyRead = new AssemblyRead();
                    assemblyRead.enabled = false;
                    assemblyRead.contigIndex = gapLength;

                    // Because rows are sorted by start, the walk resumes from the previous row's
                    // start instead of column 0. For example, with reference "AC-GT" and a row
                    // starting at column 3, columns 0 and 1 are bases, so `referenceIndex` is 2.
                    while(gapLength > contigIndex) {
                        if(!referenceCharSequence.isGap(contigIndex)) {
                            referenceIndex++;
                        }
                        contigIndex++;
                    }

                    // Counts the reference gap columns that begin right at the read's first
                    // column.
                    int contigEndIndex = contigIndex;
                    while(contigEndIndex < referenceCharSequence.length() && referenceCharSequence.isGap(contigEndIndex)) {
                        contigEndIndex++;
                    }

                    int trailingGap = contigEndIndex - contigIndex;

                    assemblyRead.contigIndex = referenceIndex;
                    assemblyRead.sourceIndex = spool.readCount;

                    int currentBlock = 0;
                    int saveContigIndex = contigIndex;
                    int saveReferenceIndex = referenceIndex;
                    // Runs of internal reference gaps under the read become builder gaps at the
                    // current reference position. For example, with reference "AC--GT" and a read
                    // from column 0, columns 2 and 3 form a block of 2 that is added at reference
                    // position 2 when column 4 is reached.
                    for(int z = 0; z < withGaps.length(); z++) {
                        boolean isInternalGap = referenceCharSequence.isGap(contigIndex) && !referenceCharSequence.isEndGap(contigIndex);
                        if(isInternalGap) {
                            currentBlock++;
                        }
                        if(!isInternalGap) {
                            if(currentBlock > 0) {
                                builder.addReferenceSequenceGap(referenceIndex, currentBlock, assemblyRead.sourceIndex);
                            }
                            currentBlock = 0;
                        }
                        if(!referenceCharSequence.isGap(contigIndex)) {
                            referenceIndex++;
                        }
                        contigIndex++;
                    }
                    if(currentBlock > 0) {
                        builder.addReferenceSequenceGap(referenceIndex, currentBlock, assemblyRead.sourceIndex);
                    }

                    // A read that starts on reference gap columns inside the reference's leading
                    // end gaps is moved back by that count. Otherwise the count is stored as an
                    // offset, which `collate` passes on as a negative shift.
                    if(trailingGap > 0) {
                        if(saveContigIndex < referenceCharSequence.getLeadingGapsLength()) {
                            assemblyRead.contigIndex -= trailingGap;
                        }
                        else {
                            assemblyRead.offset = trailingGap;
                        }
                    }
                    assemblyRead.sequenceDocument = gapless;
                    // The read's own gaps inside the contig are kept, so its alignment within the
                    // contig is reproduced.
                    assemblyRead.gaps = ContigGaps.forGappedSequence(withGaps);
                    assemblyRead.charSequence = gapless.getCharSequence();
                    assemblyRead.referencedSequence = document.getReferencedSequence(containerIndex);

                    int actualSize = document.getMateExpectedDistance(containerIndex);
                    int mateIndex = document.getMateIndex(containerIndex);
                    if(actualSize != 0 || mateIndex >= 0) {
                        assemblyRead.extent = actualSize;
                        if(mateIndex >= 0) {
                            // The mate's contig row is translated into the source index it is
                            // given in this spool.
                            assemblyRead.mappedIndex = baseIndex + sequenceIndexToSortedIndex[mateIndex];
                        }
                        state.hasMates.set(true);
                    }

                    state.matchedCount++;
                    spool.add(assemblyRead);
                    // The next row's walk starts from this row's start, which is valid because
                    // rows are in start order.
                    contigIndex = saveContigIndex;
                    referenceIndex = saveReferenceIndex;
                }
            }
        } else {

            boolean hasQualities = hasQualitiesForAll(document);

            // With qualities for every read the consensus is quality-based; otherwise a fixed
            // percentage threshold is set.
            ConsensusOptions consensusOptions = new ConsensusOptions(hasQualities, true, false);
            if(!hasQualities) {
                consensusOptions.setConsensusThresholdPercent(75);
            }
            consensusOptions.setIgnoreGaps(true);
            // Gap characters in the consensus become 'N', so the query holds only base symbols.
            String sequence = ((SequenceDocument)ConsensusUtilities.createConsensus(document, consensusOptions, ProgressListener.EMPTY)).getCharSequence().toString().replace('-', 'N');
            GeneiousBlast.BlastResult result = state.blast.scoreSequence(sequence, threadBlastoptions);
            // If the consensus does not map, the whole contig is reported as one unused read and
            // every one of its rows is counted as unmatched.
            if(result == null || result.score < 0) {
                synchronized (state.countLock) {
                    state.unmatchedCount += document.getNumberOfSequences();
                }
                synchronized (state.unusedReadsLock) {
                    state.callback.addUnusedRead(read, ProgressListener.EMPTY);
                }
            } else {
                int sequenceIndex = result.sequenceID;
                ReadSpool spool = state.spools[sequenceIndex];

                synchronized (state.countLock) {
                    int baseIndex = spool.readCount;
                    for(int j=0; j<document.getNumberOfSequences(); j++) {
                        NucleotideSequenceDocument d = (NucleotideSequenceDocument)document.getSequence(j);
                        SequenceCharSequence readSequence = d.getCharSequence();

                        state.matchedCount++;
                        int baseLength = spool.readCount;
                        // Every row is created from the same hit, using its own char sequence from
                        // the contig; rows are added in row order, so a mate's source index is
                        // `baseIndex` plus its row.
                        AssemblyRead assemblyRead = createRead(result, d, readSequence, document.getReferencedSequence(j), spool.builder, baseLength, false);
                        assemblyRead.enabled = false;

                        int mateIndex = document.getMateIndex(j);
                        int actualSize = document.getMateExpectedDistance(j);
                        if(actualSize != 0 || mateIndex >= 0) {
                            if(mateIndex >= 0) {
                                assemblyRead.mappedIndex = baseIndex + mateIndex;
                            }
                            assemblyRead.extent = actualSize;
                            state.hasMates.set(true);
                        }

                        spool.add(assemblyRead);
                    }
                }
            }
        }
    }

    /**
     * Only non-reference rows are checked, and any row that is not a graph document or lacks
     * qualities gives false; a document with no such rows gives true.
     */
    private static boolean hasQualitiesForAll(SequenceAlignmentDocument document) {
        for(int i=0; i<document.getNumberOfSequences(); i++) {
            if(i != document.getContigReferenceSequenceIndex()) {
                SequenceDocument sequence = document.getSequence(i);
                if(!(sequence instanceof NucleotideGraphSequenceDocument)) {
                    return false;
                }
                if(!((NucleotideGraphSequenceDocument)sequence).hasSequenceQualities()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Mixes the pair counter's bits with shifts, adds and xors, so consecutive pair numbers give
     * very different random seeds.
     */
    private static int scramble(int a) {
        a = (a+0x7ed55d16) + (a<<12);
        a = (a^0xc761c23c) ^ (a>>19);
        a = (a+0x165667b1) + (a<<5);
        a = (a+0xd3a2646c) ^ (a<<9);
        a = (a+0xfd7046c5) + (a<<3);
        a = (a^0xb55a4f09) ^ (a>>16);
        return a;
    }

    /**
     * The caller has already checked that both hits are on the same reference and holds
     * `countLock`, so the spool's count can be used to predict the two source indices.
     */
    private void addPair(GeneiousBlast.BlastResult blastResult1, NucleotideSequenceDocument seq1, SequenceCharSequence withoutTrim1, SequenceAlignmentDocument.ReferencedSequence ref1, GeneiousBlast.BlastResult blastResult2, NucleotideSequenceDocument seq2, SequenceCharSequence withoutTrim2, SequenceAlignmentDocument.ReferencedSequence ref2, int size, AssemblyState state, boolean debug) throws DocumentOperationException {
        int sequenceIndex = blastResult1.sequenceID;
        assert blastResult2.sequenceID == sequenceIndex;

        ReadSpool spool = state.spools[sequenceIndex];

        int baseLength = spool.readCount;
        AssemblyRead result1 = createRead(blastResult1, seq1, withoutTrim1, ref1, spool.builder, baseLength, debug);
        int n2 = baseLength+1;
        // The reads get consecutive source indices, `baseLength` and `baseLength+1`, and each
        // `mappedIndex` points at the other.
        AssemblyRead result2 = createRead(blastResult2, seq2, withoutTrim2, ref2, spool.builder, n2, debug);

        result1.mappedIndex = n2;
        result2.mappedIndex = baseLength;

        // The expected distance is signed by orientation. For example, with size 500, a forward
        // first read and a reversed second read both get 500; if both are forward, the first gets
        // 500 and the second -500.
        result1.extent = result1.reversed ? -size : size;
        result2.extent = result2.reversed ? size : -size;

        spool.add(result1);
        spool.add(result2);

        synchronized (state.countLock) {
            state.matchedCount += 2;
        }
    }

    private void addSingle(GeneiousBlast.BlastResult blastResult, NucleotideSequenceDocument seq, SequenceCharSequence charSequence, SequenceAlignmentDocument.ReferencedSequence ref, AssemblyState state, boolean debug) throws DocumentOperationException {
        // A null hit or one scoring zero or less is unmatched; the read is reported alone, without
        // its mate.
        if(blastResult == null || !(blastResult.score > 0)) {
            synchronized (state.countLock) {
                state.unmatchedCount++;
            }
            synchronized (state.unusedReadsLock) {
                state.callback.addUnusedRead(new AssemblerInput.Read(seq, ref), ProgressListener.EMPTY);
            }
        } else {
            int sequenceIndex = blastResult.sequenceID;
            ReadSpool spool = state.spools[sequenceIndex];

            synchronized (state.countLock) {
                state.matchedCount++;
                int baseLength = spool.readCount;
                // The source index is taken from `readCount` under the same lock as the write, so
                // it matches the read's place in the spool file.
                spool.add(createRead(blastResult, seq, charSequence, ref, spool.builder, baseLength, debug));
            }
        }
    }

    /**
     * Immutable sequences use their own reverse complement; other char sequences use the general
     * utility.
     */
    private static SequenceCharSequence reverseComplement(CharSequence charSequence) {
        if(charSequence instanceof ImmutableSequence) {
            return ((ImmutableSequence) charSequence).reverseComplement();
        }
        else {
            return (SequenceCharSequence)SequenceUtilities.reverseComplement(charSequence);
        }
    }

    private AssemblyRead createRead(GeneiousBlast.BlastResult mappingPosition, NucleotideSequenceDocument d, SequenceCharSequence seq, SequenceAlignmentDocument.ReferencedSequence ref, ContigWithReferenceSequenceBuilder builder, int sourceIndex, boolean debug) {
        AssemblyRead result = new AssemblyRead();
        result.referencedSequence = ref;
        result.sequenceDocument = d;
        result.sourceIndex = sourceIndex;
        // A separate char sequence is kept only when the mapped one differs from the document's,
        // that is, after trimming; a reversed copy is then stored oriented. An untrimmed read
        // keeps null here and is oriented later from its `reversed` flag.
        boolean makeCopy = seq != d.getCharSequence();
        SequenceCharSequence charSequence = seq;
        if(mappingPosition.reverse) {
            if(makeCopy) {
                charSequence = reverseComplement(charSequence);
            }
            result.reversed = true;
        }
        result.charSequence = makeCopy ? charSequence : null;

        // Gaps inserted into the read by the hit become the read's internal gaps.
        result.gaps = ContigGaps.forPaddedGaps(mappingPosition.indicesOfGapsInsertedInQueryHit, mappingPosition.sizesOfGapsInsertedInQueryHit);

        if(debug) {
            Logs.temp("gs=" + result.gaps);
        }

        result.contigIndex = mappingPosition.sequencePosition;

        int queryPosition = mappingPosition.queryPosition;
        // A hit where the read starts before the reference must begin at reference position 0. The
        // read then starts at a negative position: with `queryPosition` 3 it goes to -3 and its
        // gaps shift right by 3.
        if(queryPosition > 0) {
            if(mappingPosition.sequencePosition != 0) {
                throw new IllegalStateException("blastResult.sequencePosition=" + mappingPosition.sequencePosition);
            }
            result.contigIndex = -queryPosition;
            result.gaps = result.gaps.offsetBy(queryPosition);
        }

        // Counts the read bases inside the match. For example, a 100-base read with a 92-column
        // match holding 2 read gaps uses 90 bases; with a leading length of 3, the trailing length
        // is 7.
        int sequenceUsed = mappingPosition.matchLength - GeneiousBlast.BlastResult.totalGaps(mappingPosition.sizesOfGapsInsertedInQueryHit);
        int leadingLength = queryPosition;
        int trailingLength = seq.length() - sequenceUsed - leadingLength;
        int gapCount = 0;

        builder.setOverhangToAtLeast(leadingLength, trailingLength);
        // Adjacent gaps on the reference side are merged into one block. Earlier blocks are
        // subtracted from the index to give an ungapped reference position: at position 10, gaps
        // at 5 (size 2) and 7 (size 1) form a block of 3 at 15, and a gap at 20 goes to 27.
        for(int i = 0; i < mappingPosition.indicesOfGapsInsertedInSequenceHit.length; i++) {
            int index = mappingPosition.sequencePosition + mappingPosition.indicesOfGapsInsertedInSequenceHit[i] - gapCount;
            int consecutiveGapLength = mappingPosition.sizesOfGapsInsertedInSequenceHit[i];
            while(i + 1 < mappingPosition.indicesOfGapsInsertedInSequenceHit.length && mappingPosition.indicesOfGapsInsertedInSequenceHit[i + 1] == mappingPosition.indicesOfGapsInsertedInSequenceHit[i] + mappingPosition.sizesOfGapsInsertedInSequenceHit[i]) {
                ++i;
                consecutiveGapLength += mappingPosition.sizesOfGapsInsertedInSequenceHit[i];
            }

            gapCount += consecutiveGapLength;
            builder.addReferenceSequenceGap(index, consecutiveGapLength, result.sourceIndex);
        }

        return result;
    }

    /**
     * Returns the read without its trimmed ends. `getTrimLength` keeps the two trims within the
     * read's length, so the substring bounds are valid, though the result can be empty.
     */
    private SequenceCharSequence trimmedSequence(NucleotideSequenceDocument d, AssemblyState state) {
        if(d == null) {
            return null;
        }
        SequenceCharSequence charSequence = d.getCharSequence();

        int leadingTrim = getTrimLength(d, true);
        int trailingTrim = getTrimLength(d, false);
        if(leadingTrim > 0 || trailingTrim > 0) {
            charSequence = charSequence.subSequence(leadingTrim, charSequence.length() - trailingTrim);
            state.trimmed.set(true);
        }

        return charSequence;
    }

    /**
     * Must run after all mapping has finished: it loads the spool, sorts the reads, then builds
     * one gapped row per read in sorted order at rows 1..readCount.
     */
    private static void collate(ProgressListener listener, AssemblyState state, ReadSpool spool, int readCount, SequenceCharSequenceWithGaps gappedCharSequences[]) throws DocumentOperationException {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(listener, 2);
        spool.load(compositeProgress);
        checkMemory(expectedMemoryAfterLoading, "TEST_USED_MEMORY_AFTER_LOADING_FOR_COLLATION");
        compositeProgress.beginNextSubtask();
        compositeProgress.setMessage("Sorting");
        Collections.sort(spool.reads);
        // Source indices run 0..size-1 with no repeats, so this fills every slot of
        // `sortedPositions`.
        if(state.hasMates.get()) {
            spool.sortedPositions = new int[spool.reads.size()];
            int pairCount = spool.reads.size();
            for(int i=0; i<pairCount; i++) {
                AssemblyRead assemblyRead = spool.reads.get(i);
                spool.sortedPositions[assemblyRead.sourceIndex] = i;
            }
        }
        for(int i=0; i<readCount; i++) {
            if(i > 0 && i % 1000 == 0) {
                if(compositeProgress.setProgress((double)i / (double)readCount)) {
                    throw new DocumentOperationException.Canceled();
                }
                compositeProgress.setMessage(String.format("Collated %,d of %,d", i, readCount));
            }
            AssemblyRead assemblyRead = spool.reads.get(i);

            SequenceCharSequence readCharSequence = assemblyRead.getOrientedCharSequence();

            // Reads from input contigs carry an offset, which is passed as a negative shift;
            // mapped reads use the default.
            gappedCharSequences[i+1] = spool.builder.createGappedSequence(assemblyRead.contigIndex, -assemblyRead.offset, assemblyRead.gaps, readCharSequence, assemblyRead.sourceIndex);

            // Reads taken from an input contig can still hold '-' characters. Their row is rebuilt
            // from its flattened form, and their stored document and copy lose the gaps, so later
            // stages see ungapped reads.
            if(readCharSequence.contains('-')) {
                gappedCharSequences[i+1] = new SequenceCharSequenceWithGaps(gappedCharSequences[i+1].asSequenceCharSequence());
                assemblyRead.sequenceDocument = SequenceExtractionUtilities.removeGaps(assemblyRead.sequenceDocument, false);

                if(assemblyRead.charSequence != null) {
                    assemblyRead.charSequence = SequenceCharSequence.valueOf(SequenceUtilities.removeGaps(assemblyRead.charSequence));
                }
            }
        }
        checkMemory(expectedMemoryAfterCollating, "TEST_USED_MEMORY_AFTER_DOING_COLLATION");
    }

    /**
     * Rows are written in sorted read order, and `loadCollated` reads them back into rows
     * 1..readCount in that same order.
     */
    private static File saveCollated(ProgressListener listener, List<AssemblyRead> assemblyReads, int readCount, SequenceCharSequenceWithGaps[] gappedSequences) throws DocumentOperationException {
        try {
            File temp = FileUtilities.createTempFile("collateSequenceDocuments", ".bin", true);
            GeneiousObjectOutputStream out = new GeneiousObjectOutputStream(new FileOutputStream(temp), 100);
            for(int i=0; i<readCount; i++) {
                // Progress is checked every 1000 rows, including the first; the count message
                // starts at 1000.
                if(i % 1000 == 0) {
                    if(listener.setProgress(i, readCount)) {
                        throw new DocumentOperationException.Canceled();
                    }
                    if(i > 0) {
                        listener.setMessage(String.format("%,d", i));
                    }
                }
                AssemblyRead assemblyRead = assemblyReads.get(i);
                SequenceCharSequenceWithGaps gaps = gappedSequences[i+1];
                out.writeSequence(createGappedDocument(
                        gaps.leadingGapsLength,
                        gaps.trailingGapsLength,
                        gaps.gaps,
                        assemblyRead.reversed,
                        assemblyRead.sequenceDocument,
                        gaps.internalSequence,
                        true
                ), ProgressListener.EMPTY);
            }
            out.close();
            return temp;
        } catch(IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * Reads exactly `sequences.length - 1` documents into rows 1 onward, leaving row 0 for the
     * reference, then deletes the file.
     */
    private void loadCollated(File temp, SequenceDocument[] sequences, ProgressListener listener) throws DocumentOperationException {
        int n = sequences.length-1;

        CompositeProgressListener compositeProgress = new CompositeProgressListener(listener, n);
        try {
            GeneiousObjectInputStream in = new GeneiousObjectInputStream(new FileInputStream(temp));
            for(int i=0; i<n; i++) {
                if(i > 0 && i % 1000 == 0) {
                    if(compositeProgress.setProgress(i, n)) {
                        throw new DocumentOperationException.Canceled();
                    }
                    compositeProgress.setMessage(String.format("Loaded %,d of %,d", i, n));
                }
                SequenceDocument d = in.readSequence();

                sequences[i+1] = d;
            }
            in.close();
            temp.delete();
        } catch(IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * Builds a gapped row document for a read, carrying over its name, annotations and quality
     * graph; a null char sequence means the read's own sequence is used, reverse-complemented when
     * `reversed` is set.
     */
    static SequenceDocument createGappedDocument(int leadingGapsLength, int trailingGapsLength, ContigGaps gaps, boolean reversed, SequenceDocument originalSequence, CharSequence gappedCharSequence, boolean keepName) {
        SequenceDocument d;
        if(gappedCharSequence == null) {
            gappedCharSequence = originalSequence.getCharSequence();
            if(reversed) {
                gappedCharSequence = reverseComplement(gappedCharSequence);
            }
        }
        // Immutable documents insert the gaps themselves, which only works when the char sequence
        // is immutable too; any other combination throws.
        if(originalSequence instanceof ImmutableSequence) {
            if(!(gappedCharSequence instanceof ImmutableSequence)) {
                throw new IllegalStateException();
            }
            d = ((ImmutableSequence)gappedCharSequence).insertGaps(leadingGapsLength, trailingGapsLength, gaps.getPositions(), gaps.getSizes());
        } else {
            SequenceCharSequence c = SequenceCharSequence.withTerminalGaps(leadingGapsLength, gaps.createGappedSequence(gappedCharSequence), trailingGapsLength);
            c = SequenceBuilder.createCompactCharSequence(c);
            List<SequenceAnnotation> annotations = originalSequence.getSequenceAnnotations();
            NucleotideGraph graph = null;
            String name = originalSequence.getName();
            if(originalSequence instanceof NucleotideGraphSequenceDocument) {
                graph = (NucleotideGraphSequenceDocument)originalSequence;
                if(graph instanceof DefaultNucleotideGraphSequence) {
                    graph = ((DefaultNucleotideGraphSequence)graph).getImmutableGraph();
                }
            }
            // For reversed reads the name is changed, annotations are flipped against the read
            // length and the graph is reverse-complemented. "extracted region" annotations are
            // dropped rather than flipped.
            if(reversed) {
                name = SequenceExtractionUtilities.getReversedSequenceName(name);
                if(!annotations.isEmpty()) {
                    List<SequenceAnnotation> reversedAnnotations = new ArrayList<SequenceAnnotation>(annotations.size());
                    for(SequenceAnnotation a : annotations) {
                        if(!"extracted region".equals(a.getType())) {
                            a = a.reverse(originalSequence.getSequenceLength(), SequenceDocument.Alphabet.NUCLEOTIDE);
                            reversedAnnotations.add(a);
                        }
                    }
                    annotations = reversedAnnotations;
                }
                if(graph != null) {
                    graph = DefaultNucleotideGraph.reverseComplement(graph);
                }
            }
            // Annotations and the graph are moved to the gapped positions so they stay on the same
            // bases.
            annotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(c, annotations);
            if(graph != null) {
                graph = DefaultNucleotideGraph.createNucleotideGraphAdjustedForGapInsertion(graph, c);
            }
            c = SequenceBuilder.createCompactCharSequence(c);
            if(graph != null) {
                d = new DefaultNucleotideGraphSequence(name, null, c, null, graph);
            } else {
                d = new DefaultNucleotideSequence(name, c);
            }
            if(!annotations.isEmpty()) {
                for(SequenceAnnotation a : annotations) {
                    ((DefaultSequenceDocument)d).addSequenceAnnotation(a);
                }
            }
        }
        // Only used when the name should not be kept; the call in `saveCollated` keeps it.
        if(!keepName && d instanceof ImmutableSequence) {
            ImmutableSequence s = (ImmutableSequence)d;
            d = s.createCopyWithNewName(s.getName());
        }
        return d;
    }

    /**
     * Puts trimmed ends back on enabled reads. Each gapped row was built from the trimmed read, so
     * its end gaps shrink by the trim, its internal gaps shift by the leading trim, and its
     * sequence becomes the whole read. Reads from input contigs are disabled and skipped.
     */
    private static void adjustTrimmedGaps(ReadSpool spool, SequenceCharSequenceWithGaps[] gappedSequences) {
        List<AssemblyRead> readDocuments = spool.reads;

        int minLeadingGapsLength = 0;
        int minTrailingGapsLength = 0;
        for(int i=0, count=gappedSequences.length-1; i<count; i++) {
            AssemblyRead assemblyRead = readDocuments.get(i);
            if(!assemblyRead.enabled) {
                continue;
            }
            SequenceDocument d = assemblyRead.sequenceDocument;
            SequenceCharSequence charSequence = d.getCharSequence();
            int leadingTrim = getTrimLength(d, true);
            int trailingTrim = getTrimLength(d, false);
            if(leadingTrim > 0 || trailingTrim > 0) {
                SequenceCharSequenceWithGaps c = gappedSequences[i+1];

                // The gaps were relative to the read as it was aligned against the reference. The reads have been
                // normalised into the correct orientation with respect to the reference.
                // We now need to adjust the gaps as these are relative to the stored oriented read.
                if(assemblyRead.reversed) {
                    int temp = leadingTrim;
                    leadingTrim = trailingTrim;
                    trailingTrim = temp;
                }
                c.leadingGapsLength -= leadingTrim;
                c.trailingGapsLength -= trailingTrim;
                c.gaps = c.gaps.offsetBy(leadingTrim);
                c.internalSequence = charSequence;
                if(assemblyRead.reversed) {
                    c.internalSequence = reverseComplement(charSequence);
                }

                // A restored end can reach past the current alignment edge, leaving a negative gap
                // count; the most negative value on each side is tracked.
                if(c.leadingGapsLength < minLeadingGapsLength) {
                    minLeadingGapsLength = c.leadingGapsLength;
                }
                if(c.trailingGapsLength < minTrailingGapsLength) {
                    minTrailingGapsLength = c.trailingGapsLength;
                }
            }
        }

        int a = 0;
        if(minLeadingGapsLength < 0) {
            a = -minLeadingGapsLength;
        }
        int b = 0;
        if(minTrailingGapsLength < 0) {
            b = -minTrailingGapsLength;
        }

        // Every row, the reference included, is widened by the same amount. For example, a read
        // with 2 leading gaps and a 5-base leading trim goes to -3, so all rows gain 3 leading
        // gaps and that read starts at column 0.
        if(a > 0 || b > 0) {
            for(SequenceCharSequenceWithGaps c : gappedSequences) {
                c.leadingGapsLength += a;
                c.trailingGapsLength += b;
            }
        }
    }

    /**
     * @param sequenceDocument the sequence you want to find the length of a trim for
     * @param fivePrime        true, if you want the five-prime trim length, false otherwise
     * @return the length of the trim region
     */
    @SuppressWarnings({"SuspiciousMethodCalls"})
    public static int getTrimLength(SequenceDocument sequenceDocument, boolean fivePrime) {
        // Only annotations of type "trimmed" count. An interval starting at 1 extends the 5' trim
        // and one ending at the last base extends the 3' trim, the longest of each winning. For
        // example, intervals 1–10 and 91–100 on a 100-base read give 10 and 10.
        List<SequenceAnnotation> trimRegions = sequenceDocument.getSequenceAnnotations();
        int length = 0;
        int endTrim = 0;
        if (!trimRegions.isEmpty()) {
            int sequenceLength = sequenceDocument.getSequenceLength();
            for (SequenceAnnotation trimRegion : trimRegions) {
                if (!"trimmed".equals(trimRegion.getType()))
                    continue;

                for (SequenceAnnotationInterval interval : trimRegion.getIntervals()) {
                    if (interval.getMinimumIndex() == 1) {
                        length = Math.max(length, interval.getMaximumIndex());
                        // Keep the trim within the sequence
                        if (length > sequenceLength) {
                            length = sequenceLength;
                        }
                    } else if (interval.getMaximumIndex() == sequenceLength) {
                        endTrim = Math.max(endTrim, sequenceLength - interval.getMinimumIndex() + 1);
                        if (endTrim > sequenceLength) {
                            endTrim = sequenceLength;
                        }
                    }
                }
            }
            //Set the result to the full sequence length if both sides of the sequence
            //have been trimmed. This stops duplicating effort with trimming annotations
            //and makes sure that length is never negative
            if (endTrim + length >= sequenceLength) {
                length = sequenceLength;
                endTrim = 0;
            }
        }
        // If the trims together covered the whole read, the whole read is reported as 5' trim and
        // the 3' trim as zero; a read without annotations gives zero for both.
        return fivePrime ? length : endTrim;
    }

    /**
     * Converts the assembly options to the options used by blast when mapping reads.
     *
     * @return The {@link com.nordedex.blast.GeneiousBlast.BlastOptions} for calling blast.
     */
    static GeneiousBlast.BlastOptions toBlastOptions(FastAssemblyOptions options) {
        // Each call makes fresh statistics, so statistics from different assemblies are not mixed;
        // `mapReads` merges the per-thread statistics into these.
        GeneiousBlast.BlastStatistics statistics = new GeneiousBlast.BlastStatistics();
        GeneiousBlast.BlastOptions result = new GeneiousBlast.BlastOptions();
        result.setStatistics(statistics);
        result.setMustExpandFully(true);
        result.setMaxMismatchesPercent(options.getMaxMismatchesPercent());
        result.setMaxGapsPercent(options.getMaxGapsPercent());
        result.setMustFindTwoNonOverlappingWordMatches(options.isMustFindTwoNonOverlappingWordMatches());
        result.setMatchesRequiredAfterGap(options.getMatchesRequiredAfterGap());
        result.setGapOpenCost(options.getGapOpenCost());
        result.setGapExtensionCost(options.getGapExtensionCost());
        result.setGapSizeToReduceExtensionCostTo0At(options.getGapSizeToReduceExtensionCostTo0At());
        result.setMinGapDistanceFromEnds(3);
        // A maximum gap size is only set when gaps are allowed at all.
        if(options.getMaxGapsPercent() > 0) {
            result.setMaxGapSize(options.getMaxGapSize());
        }
        result.setMinOverlap(options.getMinOverlap());
        result.setMinOverlapIdentityPercentage(options.getMinOverlapPercentageIdentical());
        return result;
    }

    /**
     * Runs the enabled steps in a fixed order: moving reads to match other reads, then removing
     * nearby gaps, then the full optimisation. All of them are given one column index built over
     * the gapped rows.
     */
    private static String fineTune(FastAssemblyOptions options, Scores scores, SequenceCharSequenceWithGaps[] sequences, ProgressListener listener) {
        int stepRepeat = 1;

        List<GapOptimiser.Step> steps = new ArrayList<GapOptimiser.Step>();
        if(options.isFineTuneMoveReadsToMatchOtherReads()) {
            steps.add(GapOptimiser.leftRightPass);
        }
        if(options.isFineTuneRemoveNearbyGaps()) {
            steps.add(GapOptimiser.gapTrimming);
        }
        if(options.isFineTuneMoveNearGaps()) {
            steps.add(GapOptimiser.fullOptimisation);
        }

        if(steps.isEmpty()) {
            // With no steps enabled, nothing is built and the summary is empty.
            return "";
        }

        int totalStepCount = stepRepeat * steps.size();
        SequenceColumnIndex columnIndex = new SequenceColumnIndex(sequences, 100);
        CompositeProgressListener compositeProgress = new CompositeProgressListener(listener, totalStepCount);
        List<String> timings = new ArrayList<String>();
        for(int repeat=0; repeat<stepRepeat; repeat++) {
            for(int j=0; j<steps.size(); j++) {
                int stepIndex = (repeat * steps.size()) + j + 1;
                compositeProgress.beginSubtask("Step " + stepIndex + " of " + totalStepCount);
                long startMillis = System.currentTimeMillis();
                steps.get(j).apply(scores, columnIndex, compositeProgress);
                timings.add(StringUtilities.commaFormat(System.currentTimeMillis() - startMillis));
            }
        }
        // The summary lists the milliseconds for each step in order, for example "120;45".
        return StringUtilities.join(";", timings);
    }
}
