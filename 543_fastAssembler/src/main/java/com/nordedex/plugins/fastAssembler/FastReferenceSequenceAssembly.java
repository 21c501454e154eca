/*
 * Maps sequencing reads onto one or more indexed reference sequences and turns the reads placed on
 * each reference into a contig alignment. assemble indexes every reference in an Aligner. Worker
 * threads then pull reads from the shared input and map singles, pairs or whole input contigs. For
 * each placed read they append a ReadMapping to that reference's disk-backed ReadStore, while the
 * store's GapBuilder gathers the gaps every read needs in the reference. After mapping, each store
 * with reads is replayed: reads are positioned against the combined gaps, optionally sorted and
 * fine tuned, and have trimmed ends restored, and the gapped rows go into an alignment document
 * handed to the Callback. Reads that cannot be placed go to the callback as unused reads as soon
 * as they are found.
 */
package com.nordedex.plugins.fastAssembler;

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
import com.nordedex.utilities.ParallelTask;
import com.nordedex.utilities.ParallelArraySorter;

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

import unnamed.Log;
import unnamed.AlignmentPosition;
import unnamed.GapMap;
import unnamed.GapBuilder;
import unnamed.AlignerFactory;
import unnamed.Aligner;

public class FastReferenceSequenceAssembly extends Assembler {

    //test hooks
    static int seedOffset = 0;
    /**
     * When non-zero, checkMemory waits after read mapping until used memory falls below this many
     * bytes, or throws after about 100 seconds; zero skips the check.
     */
    static long memoryLimitAfterMapping = 0;
    /**
     * Byte limit checked in collate right after the store's records are loaded into memory; zero
     * skips it.
     */
    static long memoryLimitAfterLoading = 0;
    /**
     * Byte limit checked at the end of collate, after sorting and building the mate index table;
     * zero skips it.
     */
    static long memoryLimitAfterCollation = 0;
    /**
     * Byte limit checked once collated rows are written to disk and the read list and positions
     * are released; zero skips it.
     */
    static long memoryLimitAfterSaving = 0;
    /**
     * Byte limit checked just before a finished contig is handed to the callback; zero skips it.
     */
    static long memoryLimitAfterContig = 0;
    /**
     * When true, generateContig ignores the input's request to set referenced documents on the
     * contig, which lets the on-disk builder paths be chosen.
     */
    static boolean forceNoReferencedDocuments = false;

    private final int unused = 0;

    /**
     * When false, every reference is added to the Aligner as linear even if its document is
     * circular, so read stores never use the circular wrap arithmetic and contigs get no circular
     * length.
     */
    public static boolean honorCircularReferences = true;

    public boolean canRunOnGeneiousServer() {
          return true;
      }


    public ReferenceSequenceSupport getReferenceSequenceSupport() {
        // Any number of references may be given; each reference that receives at least one read
        // yields its own contig.
        return ReferenceSequenceSupport.MultipleReferenceSequences;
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

    public Options getOptions(OperationLocationOptions defaultValues, AssemblerInput.Properties properties) {
        return new FastAssemblyOptions(true, properties, defaultValues);
    }

    @Override
    public ContigOutputSupport getContigOutputSupport() {
        return ContigOutputSupport.ContigsOnly;
    }

    /**
     * Wraps a single reference for callers that do not build an AssemblerInput; the reference must
     * be a NucleotideSequenceDocument or the cast fails, and null gives an input with an empty
     * reference list.
     */
    public static AssemblyResult assembleDocuments(FastAssemblyOptions options, SequenceDocument referenceSequence, List<? extends SequenceDocument> inputSequences, ProgressListener progress) throws DocumentOperationException {
        List<NucleotideSequenceDocument> referenceSequences = new ArrayList<NucleotideSequenceDocument>();
        if(referenceSequence != null) {
            referenceSequences.add((NucleotideSequenceDocument) referenceSequence);
        }
        return assembleInput(options, new AssemblerInput(referenceSequences, inputSequences, null), progress);
    }

    /**
     * Runs a full assembly with a fresh instance and gathers what the callback receives into an
     * AssemblyResult, instead of saving documents; list order follows the order in which contigs
     * and unused reads are reported.
     */
    public static AssemblyResult assembleInput(final FastAssemblyOptions options, final AssemblerInput input, final ProgressListener progress)throws DocumentOperationException {
        FastReferenceSequenceAssembly assembly = new FastReferenceSequenceAssembly();
        final AssemblyResult result = new AssemblyResult();
        result.contigDocuments = new ArrayList<>();
        result.contigSequences = new ArrayList<>();
        result.unusedReads = new ArrayList<>();
        FastAssemblerCallback callback = new FastAssemblerCallback() {
            // generateContig always passes null for the contig sequence, so contigSequences gets
            // one null entry per contig alongside each alignment.
            public void addContigDocument(SequenceAlignmentDocument alignment, NucleotideSequenceDocument contigSequence, boolean shortContig, ProgressListener progress) throws DocumentOperationException {
                result.contigDocuments.add(alignment);
                result.contigSequences.add(contigSequence);
            }

            public void addUnusedRead(AssemblerInput.Read readDoc, ProgressListener progress) throws DocumentOperationException {
               // For a pair, the read is added before its mate, so one unused pair contributes two
               // documents in that order.
               result.unusedReads.add(readDoc.getRead());
                if(readDoc.getMate() != null) {
                    result.unusedReads.add(readDoc.getMate());
                }

            }
        };
        assembly.assemble(options, input, progress, callback);
        result.usedMemory = callback.getUsedMemory();
        return result;
    }

    /**
     * Per-reference spool of ReadMapping records. Mapping threads append to a temp file, and the
     * records are later either loaded all at once into reads (load) or streamed back one at a time
     * (next, rewind), never both for the same pass. gapBuilder collects the gaps that all reads
     * mapped here require in the reference, keyed by each read's index.
     */
    private static class ReadStore {

        /**
         * Filled only by load; stays null on the streaming path and is cleared again by
         * generateContig once the collated rows are written out.
         */
        List<ReadMapping> reads = null;
        /**
         * Maps a mapping's index, its order of addition, to its position in reads after collation
         * sorting; built only when some pair was recorded during the run.
         */
        int collatedIndexOf[];
        /**
         * Number of records written so far, which is also the index that recordSingle, recordPair
         * and collateContigReads give the next record.
         */
        int count = 0;
        GapBuilder gapBuilder;

        /**
         * Ungapped reference length, used to decide whether a position has wrapped past the end of
         * a circular reference.
         */
        public final int length;

        final File tempFile;

        GeneiousObjectOutputStream writer;
        GeneiousObjectInputStream reader;
        private final boolean circular;

        /**
         * Not synchronized itself; every caller in this class holds state.statsLock, so count and
         * the file contents stay in step across threads.
         */
        public void add(ReadMapping mapping) throws DocumentOperationException {
            try {
                mapping.write(writer);
                count++;
            } catch (IOException e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
        }

        /**
         * Opens the temp file for writing right away, so each reference keeps an open output
         * stream for the whole mapping phase.
         */
        private ReadStore(int index, int length, boolean circular) throws DocumentOperationException {
            this.length = length;
            this.circular = circular;
            try {
                gapBuilder = new GapBuilder(length);
                if(this.circular) {
                    gapBuilder.setCircular(true);
                }
                tempFile = FileUtilities.createTempFile("readMapper_" + index + "_", ".bin", false);
                writer = new GeneiousObjectOutputStream(new FileOutputStream(tempFile), 100);
            } catch (IOException e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
        }

        /**
         * Closes the writer, reads exactly count records back in write order, and deletes the temp
         * file, so next and rewind must not be used afterwards. Progress is updated every 1000
         * records and cancelling throws Canceled.
         */
        public void load(ProgressListener progress) throws DocumentOperationException {
            try {
                writer.close();
                reader = new GeneiousObjectInputStream(new FileInputStream(tempFile));
                reads = new ArrayList<ReadMapping>(count);
                for (int i = 0; i < count; i++) {
                    if (i > 0 && i % 1000 == 0) {
                        progress.setMessage(String.format("Loaded %,d of %,d", i, count));
                        if (progress.setProgress(i, count)) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                    reads.add(ReadMapping.read(reader));
                }
                reader.close();
                this.tempFile.delete();
            } catch (IOException e) {
                e.printStackTrace();
                throw new DocumentOperationException(e.getMessage(), e);
            }
        }

        /**
         * The first call switches from writing to reading by closing the writer and opening the
         * file, so every add must happen before the first next; later calls return records in the
         * order they were added.
         */
        public ReadMapping next() throws DocumentOperationException {
            try {
                if (writer != null) {
                    writer.close();
                    writer = null;
                    reader = new GeneiousObjectInputStream(new FileInputStream(tempFile));
                }
                return ReadMapping.read(reader);
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            }
        }

        /**
         * Starts a second pass over the same records; it needs the reader opened by an earlier
         * next call.
         */
        public void rewind() throws DocumentOperationException {
            try {
                reader.close();
                reader = new GeneiousObjectInputStream(new FileInputStream(tempFile));
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            }
        }

        /**
         * Works in any phase: closes whichever streams are still open and deletes the temp file if
         * it still exists.
         */
        public void close() throws DocumentOperationException {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
                tempFile.delete();
            } catch (IOException e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
        }
    }

    /**
     * Everything the mapping threads share. Locking uses three monitors: reads guards fetching the
     * next read, readIndex and aborted; statsLock guards the matched and unmatched counters and
     * all writes to read stores; unusedLock serialises unused-read callbacks.
     */
    private static class AssemblyState {

        /**
         * Set once any read had trimmed ends removed before mapping; generateContig then uses the
         * paths that put those ends back.
         */
        AtomicBoolean trimmed = new AtomicBoolean(false);
        /**
         * Set once a pair was recorded on a single reference, which makes collate and MateLinks
         * build mate index tables.
         */
        AtomicBoolean hasMates = new AtomicBoolean(false);
        long unmatched = 0;
        long matched = 0;
        ReadStore readStores[];
        final Object statsLock = new Object();
        final Object unusedLock = new Object();
        final AssemblerInput input;
        AssemblerInput.Reads reads;
        /**
         * Sequence number of fetched reads, used only to seed each read's Random.
         */
        long readIndex = 0;
        public FastAssemblyOptions options;

        final ProgressListener progress;
        long readCount;
        public Aligner aligner;
        public Callback callback;
        private boolean aborted = false;
        /**
         * When set, a single read is recorded at every location the aligner reports, and contigs
         * are never built from referenced documents.
         */
        boolean allHits = false;
        private Scores scores;
        private long indexMillis;
        public long totalMillis;
        public long mapMillis;
        public long collateMillis;
        public long documentMillis;
        public long sequenceMillis;
        public long fineTuneMillis;
        public String fineTuneSummary;
        public boolean generateContigs = false;
        public boolean saveUsedReads = false;
        public boolean saveUsedReadsIncludeMates = false;


        /**
         * Creates one ReadStore per reference, sized from the aligner's reference data, so the
         * index must be built before this runs. If a store cannot be created, the stores already
         * created are closed before the exception is rethrown.
         */
        private AssemblyState(AssemblerInput input, ProgressListener progress, Aligner aligner) throws DocumentOperationException {

            try {
                this.input = input;
                reads = input.getReads();
                this.progress = progress;
                readStores = new ReadStore[input.getNumberOfReferenceSequences()];
                for (int i = 0; i < input.getNumberOfReferenceSequences(); i++) {
                    int length = aligner.getReferenceData(i).length;
                    boolean circular = aligner.isCircular(i);
                    readStores[i] = new ReadStore(i, length, circular);
                }
            } catch (DocumentOperationException e) {
                release();
                throw e;
            }

        }

        /**
         * Logs only runs that took more than a second.
         */
        public void logTimings() {
            if(totalMillis > 1000) {
                Log.infof(
                        "Took %,d ms to assemble (%,d ms to build index; %,d ms to map reads; %,d ms to collate; %,d to fine tune (%s) %,d to create sequences; %,d to create document",
                        totalMillis,
                        indexMillis,
                        mapMillis,
                        collateMillis,
                        fineTuneMillis,
                        fineTuneSummary,
                        sequenceMillis,
                        documentMillis
                );
            }
        }

        /**
         * Entries may be null when construction failed part way, hence the null check.
         */
        public void release() throws DocumentOperationException {
            if(readStores == null) return;
            for (int i = 0; i < input.getNumberOfReferenceSequences(); i++) {
                if (readStores[i] != null) {
                    readStores[i].close();
                }
            }
        }
    }

    /**
     * Adds references to the aligner in input order, so a hit's referenceIndex i always refers to
     * input reference i and to readStores[i]; then builds the index. Progress is split evenly
     * between loading and indexing, cancellation is checked around each load, and the elapsed
     * milliseconds are returned.
     */
    private long indexReferences(AssemblerInput input, Aligner aligner, ProgressListener progressListener) throws DocumentOperationException {
        final int numberOfReferences = input.getNumberOfReferenceSequences();
        final CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        final CompositeProgressListener progressForEachReference = new CompositeProgressListener(progress, numberOfReferences);
        long buildStart = System.currentTimeMillis();
        for (int i = 0; i < numberOfReferences; i++) {
            String title = numberOfReferences > 1 ? String.format("Loading sequence %,d of %,d", i + 1, numberOfReferences) : "Loading sequence";
            progressForEachReference.beginSubtask(title);
            SequenceDocument doc = input.getReferenceSequence(i, progressForEachReference);
            if(progressForEachReference.isCanceled()) throw new DocumentOperationException.Canceled();
            aligner.addReference(doc.getCharSequence(), doc.isCircular() && honorCircularReferences);
            if(progressForEachReference.isCanceled()) throw new DocumentOperationException.Canceled();
        }
        progress.beginNextSubtask();
        aligner.buildIndex(progress);
        long indexMillis = System.currentTimeMillis() - buildStart;
        return indexMillis;
    }

    /**
     * Drives the whole run, with progress weighted 5:40:55 for indexing, mapping and contig
     * generation. The order is required: the index must exist before AssemblyState reads reference
     * lengths from the aligner, and every worker must finish mapping before generateContigs reads
     * the stores.
     */
    public void assemble(Options parentOptions, AssemblerInput input, final ProgressListener progressListener, Callback callback) throws DocumentOperationException {
        final FastAssemblyOptions options = (FastAssemblyOptions) parentOptions;
        long start = System.currentTimeMillis();

        // Match score 5 and mismatch score -4; the same scores are stored on the state for fine
        // tuning.
        NucleotideScores scores = new NucleotideScores(5f, -4f);

        Aligner aligner = new Aligner(AlignerFactory.create(options.getSensitivity(), options.getIndexWordLength()), scores, input.getNumberOfReferenceSequences());
        aligner.setMaximumRepeats(options.getMaximumRepeats());
        aligner.setRepeatHandling(options.getRepeatHandling());
        aligner.setMinimumRepeatSimilarity(0.9f);

        CompositeProgressListener mainProgress = new CompositeProgressListener(progressListener, new double[]{5, 40, 55});
        final int numberOfReferences = input.getNumberOfReferenceSequences();

        mainProgress.beginSubtask(
                numberOfReferences > 1 ?
                        String.format("Indexing %,d reference sequences", numberOfReferences) :
                        "Indexing reference sequence"
        );
        final long indexMillis = indexReferences(input, aligner, mainProgress);

        // Mapping options come from the user options, then the per-read gap limit is replaced with
        // the mapping-specific value and candidate hits are capped at 20.
        final Aligner.MappingOptions mappingOptions = createMappingOptions(options);
        mappingOptions.setMaximumGapsPerRead(options.getMappingMaximumGapsPerRead());
        mappingOptions.setMaximumCandidateHits(20);
        mainProgress.beginSubtask(String.format("Mapping %,d reads to reference sequence", input.getNumberOfReadSequences()));
        long mapStart = System.currentTimeMillis();

        final AssemblyState state = new AssemblyState(input, mainProgress, aligner);
        state.allHits = options.isReportAllHits();
        state.saveUsedReads = input.isSaveUsedReads();
        state.saveUsedReadsIncludeMates = input.isSaveUsedReads() && input.isSaveUsedReadsIncludeMates();
        state.generateContigs = input.isGenerateContigs();

        try {
            state.callback = callback;
            state.indexMillis = indexMillis;
            state.aligner = aligner;
            state.options = options;
            state.readCount = input.getNumberOfReadSequences();
            state.scores = scores;
            // Every part runs the same loop pulling reads from state.reads, so the index range
            // only selects which worker reports progress: the one whose part starts at 0.
            ParallelTask<List<ReadSequence>> eachRead = new ParallelTask<List<ReadSequence>>() {
                @Override
                public List<ReadSequence> runPart(int startIndex, int endIndex) throws DocumentOperationException {
                    mapReads(state, mappingOptions, startIndex == 0);
                    return null;
                }
            };
            eachRead.execute();
            //release large objects
            eachRead = null;
            state.aligner = null;
            state.reads = null;
            checkMemory(memoryLimitAfterMapping, "TEST_USED_MEMORY_IS_LESS_THAN_AFTER_READ_MAPPING");
            state.mapMillis = System.currentTimeMillis() - mapStart;

            // Empty title because generateContigs sets its own per-contig titles on sub-listeners.
            mainProgress.beginSubtask("");
            generateContigs(input, state, mainProgress);

            state.totalMillis = System.currentTimeMillis() - start;
            state.logTimings();
        } finally {
            state.release();
        }

    }

    /**
     * Counts stores holding at least one read to size the progress listener; references with no
     * reads produce no contig and return early when none have reads.
     */
    private void generateContigs(AssemblerInput input, AssemblyState state, ProgressListener progress) throws DocumentOperationException {
        int contigCount = 0;
        for (ReadStore store : state.readStores) {
            if (store.count > 0) {
                contigCount++;
            }
        }
        if (contigCount == 0) { return; }
        final CompositeProgressListener contigProgress = new CompositeProgressListener(progress, contigCount);

        int countDown = 0;
        for (int i = 0; i < input.getNumberOfReferenceSequences(); i++) {
            if(state.readStores[i].count > 0) {
                String title = contigCount > 1 ? String.format("Generating contig %,d of %,d", ++countDown, contigCount) : "Generating contig";
                contigProgress.beginSubtask(title);
                generateContig(input, state, i, contigProgress);
            }
        }
    }

    /**
     * Picks one of three ways to build the contig. If referenced documents must be set, and
     * neither the override nor all-hits mode applies, all rows are built in memory into a
     * DefaultAlignmentDocument. Otherwise a long reference or many reads selects
     * SequenceListOnDisk. If fine tuning is also off, records are streamed straight from the store
     * into the builder without ever loading them all.
     */
    private void generateContig(AssemblerInput input, AssemblyState state, int i, ProgressListener progress) throws DocumentOperationException {
        long start = System.currentTimeMillis();

        boolean buildDocumentFromList = input.isSetReferencedDocumentsOnContig();
        if(forceNoReferencedDocuments) {
            buildDocumentFromList = false;
        }
        if(state.allHits) {
            buildDocumentFromList = false;
        }
        ReadStore store = state.readStores[i];
        int count = store.count;
        if(count == 0) {
            return;//a sequence might not have any contigs associated with it in some assemblies
        }
        // Example: with buildDocumentFromList true this is always false, whatever the reference
        // length or read count.
        boolean buildSequenceListOnDisk = (
                store.length > SequenceListOnDisk.Builder.getMinimumSuggestedReferenceLengthForCreatingContigsOnDisk() ||
                count >= FastAssemblerPlugin.getMinContigSize()) &&
                !buildDocumentFromList;
        boolean buildDocumentUsingPairsAndReferenced = buildSequenceListOnDisk && !state.options.isFineTuningEnabled();
        boolean hasTrimmed = state.trimmed.get();
        // Each weight array has one entry per beginSubtask call made on that path below, in the
        // same order.
        CompositeProgressListener contigProgress = buildDocumentUsingPairsAndReferenced ?
                (hasTrimmed ?
                        new CompositeProgressListener(progress, new double[]{3, 1, 20, 1, 25, 45, 5}) :
                        new CompositeProgressListener(progress, new double[]{3, 1, 1, 45, 45, 5})) :

                new CompositeProgressListener(progress, new double[]{3, 2, 5, 20, 5, 5, 15}) ;


        contigProgress.beginSubtask("Loading reference sequence");
        SequenceAlignmentDocument.ReferencedSequence referencedSequence = input.getReferenceSequenceReference(i);
        // Revision number of the reference's document, or -1 when there is none; it is passed to
        // setReferencedSequence together with the reference.
        int r = referencedSequence != null ? referencedSequence.getReferencedDocument().getRevisionNumber() : -1;
        SequenceDocument reference = input.getReferenceSequence(i, contigProgress);
        SequenceCharSequence reference2Characters = reference.getCharSequence();
        contigProgress.beginSubtask("Building gapped reference sequence");
        // Reference row laid out with every gap that reads of this store inserted into it.
        AlignmentPosition alignmentPositionForReference = store.gapBuilder.createReferencePosition(reference2Characters);
        if (buildDocumentUsingPairsAndReferenced) {
            SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, true);
            int leadingGapOffset = 0;
            int trailingGapOffset = 0;
            if (hasTrimmed) {
                //reattach trimmed regions and work out how much shift is required such
                //that the start gap run in the reference sequence starts at 0

                store.gapBuilder.reset();
                int minimumLeadingOffset = 0;
                int minimumTrailingOffset = 0;
                int countDown = 1000;
                contigProgress.beginSubtask("Reattaching trimmed regions");
                // First pass only measures. For each trimmed read it extends the read's position
                // by the removed ends and tracks the most negative leading and trailing gap
                // counts, which show how far restored ends reach past the alignment edges.
                // Example: a reversed read with trailing trim 5, placed with 3 leading gaps, swaps
                // to a leading trim of 5 and gets -2, so every row later gets 2 extra leading
                // gaps.
                for (int readIndex = 0; readIndex < count; readIndex++) {
                    // Reports progress and checks cancellation once every 1000 records.
                    if(countDown-- <= 0) {
                        contigProgress.setMessage(String.format("Done %,d of %,d", readIndex - (readIndex % 1000), count));
                        if(contigProgress.setProgress(readIndex, count)) {
                            throw new DocumentOperationException.Canceled();
                        }
                        countDown = 1000;
                    }
                    ReadMapping ri = store.next();
                    if(!ri.trimmed) {
                        continue;
                    }
                    SequenceDocument sequence = ri.document;
                    int trimmedLeading = trimLength(sequence, true);
                    int trimmedTrailing = trimLength(sequence, false);

                    if (trimmedLeading > 0 || trimmedTrailing > 0) {
                        AlignmentPosition position = positionOf(store, ri);

                        // For a reverse-complemented read the original leading trim ends up at the
                        // aligned right end, so the two trims swap.
                        if (ri.reversed) {
                            int temp = trimmedLeading;
                            trimmedLeading = trimmedTrailing;
                            trimmedTrailing = temp;
                        }
                        position.leadingGaps -= trimmedLeading;
                        position.trailingGaps -= trimmedTrailing;
                        if (position.leadingGaps < minimumLeadingOffset) {
                            minimumLeadingOffset = position.leadingGaps;
                        }
                        if (position.trailingGaps < minimumTrailingOffset) {
                            minimumTrailingOffset = position.trailingGaps;
                        }
                    }
                }
                if (minimumLeadingOffset < 0) {
                    leadingGapOffset = -minimumLeadingOffset;
                }
                if (minimumTrailingOffset < 0) {
                    trailingGapOffset = -minimumTrailingOffset;
                }
                // Rewinds so the collating pass reads the same records again from the first one.
                store.rewind();
            }


            // Pads the reference row by the measured overhangs so restored read ends fit inside
            // the alignment.
            alignmentPositionForReference.leadingGaps += leadingGapOffset;
            alignmentPositionForReference.trailingGaps += trailingGapOffset;
            contigProgress.beginSubtask("Creating gapped reference sequence");
            SequenceCharSequence alignedReferenceAsCharSequence = alignmentPositionForReference.toCharSequence();
            SequenceDocument gappedSequence = SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(reference, alignedReferenceAsCharSequence);
            builder.addAlignmentReferenceSequence(gappedSequence, ProgressListener.EMPTY);
            contigProgress.beginSubtask("Collating results");
            int countDown = 1000;
            // Second pass: turns each record into its gapped row and adds it to the builder.
            // recordPair and collateContigReads write a read and its mate as consecutive records,
            // so a paired record's mate must be the very next record; anything else throws.
            for (int readIndex = 0; readIndex < count; readIndex++) {
                if(countDown-- <= 0) {
                    contigProgress.setMessage(String.format("Done %,d of %,d", readIndex - (readIndex % 1000), count));
                    if(contigProgress.setProgress(readIndex, count)) {
                        throw new DocumentOperationException.Canceled();
                    }
                    countDown = 1000;
                }
                ReadMapping ri = store.next();
                SequenceDocument collated = toCollatedDocument(store, ri, hasTrimmed, leadingGapOffset, trailingGapOffset);

                if(ri.mateSlot >= 0) {
                    readIndex++;
                    ReadMapping mateInfo = store.next();
                    if(ri.mateSlot != mateInfo.index) {
                        throw new IllegalStateException("mateSeqAndPosition expected=" + ri.mateSlot + " but got " + mateInfo.index);
                    }
                    SequenceDocument collatedMate = toCollatedDocument(store, mateInfo, hasTrimmed, leadingGapOffset, trailingGapOffset);
                    builder.addSequenceWithMate(collated, collatedMate, ri.mateDistance, mateInfo.mateDistance, ProgressListener.EMPTY);
                }
                else {
                    builder.addSequence(collated, ProgressListener.EMPTY);
                }
           }
            // Measured from the start of this method, so it also covers loading the reference and
            // the reattaching pass.
            state.collateMillis += (System.currentTimeMillis() - start);
            contigProgress.beginSubtask("Creating contig");
            start = System.currentTimeMillis();
            DefaultAlignmentDocument alignmentDocument = builder.toAlignmentDocument(contigProgress);
            alignmentDocument.setReferencedSequence(0, referencedSequence, r);
            state.documentMillis += (System.currentTimeMillis() - start);
            if(store.circular) {
                // Circular length is the reference row's length up to its trailing gaps, i.e. the
                // reference plus every inserted gap.
                alignmentDocument.setCircularLength(alignedReferenceAsCharSequence.getTrailingGapsStartIndex());
            }
            alignmentDocument.setContig(true);
            contigProgress.beginSubtask("Saving contig");
            state.callback.addContigDocument(alignmentDocument, null, false, contigProgress);
            return;

        }


        AlignmentPosition[] alignmentPositions = null;
        // Slot 0 holds the reference row's position and slot k+1 the k-th read, hence count + 1
        // entries.
        alignmentPositions = new AlignmentPosition[count + 1];

        MateLinks pairedData = null;
        contigProgress.beginSubtask("Collating results");

        // we hold the alignment positions on heap
        alignmentPositions[0] = alignmentPositionForReference;
        // For on-disk builds the reads are left in recorded order, so that mates stay adjacent as
        // the adding loop below requires; otherwise they are sorted by position.
        collate(contigProgress, state, state.readStores[i], count, alignmentPositions, buildSequenceListOnDisk);

        state.collateMillis += System.currentTimeMillis() - start;
        String fineTuneTitle = String.format("assembly of %,d reads", count) ;
        contigProgress.beginSubtask("Fine tuning " + fineTuneTitle);
        start = System.currentTimeMillis();
        if(state.options.isFineTuningEnabled()) {
            String summary = fineTune(state.options, state.scores, alignmentPositions, contigProgress);
            // Only the first contig's fine-tune timings are kept for the log line.
            if(state.fineTuneSummary == null) {
                state.fineTuneSummary = summary;
            }
        }
        state.fineTuneMillis += System.currentTimeMillis() - start;

        // Trimmed ends are put back after fine tuning, so fine tuning only sees the parts of reads
        // that were mapped.
        if(state.trimmed.get()) {
            applyTrims(store, alignmentPositions);
        }
        contigProgress.beginSubtask("Creating contig sequences for " + fineTuneTitle);
        start = System.currentTimeMillis();
        // Both helpers read store.reads, so they must be built before the list is dropped two
        // lines below.
        pairedData = new MateLinks(state, store);
        ReferencedSequences referenceSequences = new ReferencedSequences(buildDocumentFromList, store);

        // Writes the gapped rows to disk so the read list and position array can be released
        // before every row is held at once.
        File temp = writeCollated(contigProgress, store.reads, count, alignmentPositions);
        store.reads = null;
        AlignmentPosition referenceAlignmentPosition = alignmentPositions[0];
        alignmentPositions = null;
        checkMemory(memoryLimitAfterSaving, "TEST_USED_MEMORY_AFTER_SAVING_AFTER_COLLATION");

        SequenceDocument[] sequences = new SequenceDocument[count + 1];
        SequenceCharSequence referenceCharacters = referenceAlignmentPosition.toCharSequence();
        // Row 0 is the reference with all inserted gaps; rows 1..count are filled by loadCollated
        // in collated order.
        sequences[0] = SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(reference,  referenceCharacters);


        contigProgress.beginSubtask("Loading contig sequences for " + fineTuneTitle);
        loadCollated(temp, sequences, contigProgress);
        state.sequenceMillis += System.currentTimeMillis() - start;

        DefaultAlignmentDocument alignmentDocument;
        if(buildSequenceListOnDisk) {
            SequenceListOnDisk.Builder alignmentBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, true);

            alignmentBuilder.addAlignmentReferenceSequence(sequences[0], ProgressListener.EMPTY);
            // mateSlots is null when no pair was recorded anywhere in the run.
            boolean hasMates = pairedData.mateSlots != null;
            contigProgress = new CompositeProgressListener(contigProgress, new double[]{4,5,1});
            contigProgress.beginSubtask("Adding sequences to contig");
            // j indexes reads and j+1 rows. Reads were not sorted on this path, so collatedIndexOf
            // maps each index to itself and a mate always sits at j+1; a mate anywhere else
            // throws.
            for(int j = 0 ; j < sequences.length - 1 ; j++) {
                if(!hasMates || pairedData.mateSlots[j] < 0) {
                    alignmentBuilder.addSequence(sequences[j+1], ProgressListener.EMPTY);
                }
                else if(pairedData.mateSlots[j] == j + 1){
                    alignmentBuilder.addSequenceWithMate(
                            sequences[j+1], sequences[j+2],
                            pairedData.mateDistances[j],
                            pairedData.mateDistances[j+1],
                            ProgressListener.EMPTY
                    );
                    j++;
                }
                else {
                    throw new IllegalStateException("pairedData.mateIndices[" + j +"]=" + pairedData.mateSlots[j] );
                }

            }
            contigProgress.beginSubtask("Creating contig");
            alignmentDocument = alignmentBuilder.toAlignmentDocument(contigProgress);
            contigProgress.beginSubtask("Saving contig");
        }
        else {
            contigProgress.beginSubtask("Creating document for "  + fineTuneTitle);
            start = System.currentTimeMillis();
            // Built straight from the row array; mate links and per-row referenced documents are
            // applied afterwards using the one-row offset for the reference.
            alignmentDocument = new DefaultAlignmentDocument(null, sequences);

            if (contigProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            pairedData.applyTo(alignmentDocument);
            alignmentDocument.setReferencedSequence(0, referencedSequence, r);
            referenceSequences.applyTo(alignmentDocument);
            state.documentMillis += System.currentTimeMillis() - start;
            // Marks row 0, the reference row, as the contig reference.
            alignmentDocument.setContigReferenceSequenceIndex(0);
        }
        if(store.circular) {
            alignmentDocument.setCircularLength(referenceCharacters.getTrailingGapsStartIndex());
        }
        alignmentDocument.setContig(true);
        checkMemory(memoryLimitAfterContig, "TEST_USED_MEMORY_AFTER_CREATING_CONTIG");
        state.callback.addContigDocument(alignmentDocument, null, false, contigProgress);
    }

    /**
     * Streaming counterpart of applyTrims for a single record. It restores trimmed ends on the
     * position, swapping them for reversed reads, and switches to the untrimmed characters. Every
     * record, trimmed or not, is then shifted by the overhangs measured in the first pass.
     */
    private SequenceDocument toCollatedDocument(ReadStore store, ReadMapping ri, boolean hasTrimmed, int leadingGapOffset, int trailingGapOffset) throws DocumentOperationException {
        AlignmentPosition position = positionOf(store, ri);
        if(hasTrimmed && ri.trimmed) {

            SequenceDocument sequence = ri.document;
            SequenceCharSequence sequenceCharacters = sequence.getCharSequence();
            int trimmedLeading = trimLength(sequence, true);
            int trimmedTrailing = trimLength(sequence, false);

            if (trimmedLeading > 0 || trimmedTrailing > 0) {
                if (ri.reversed) {
                    int temp = trimmedLeading;
                    trimmedLeading = trimmedTrailing;
                    trimmedTrailing = temp;
                }
                position.leadingGaps -= trimmedLeading;
                position.trailingGaps -= trimmedTrailing;
                // Shifts internal gap positions by the restored leading bases so the gaps stay
                // beside the same bases.
                position.gapMap = position.gapMap.offset(trimmedLeading);
                position.chars = sequenceCharacters;
                if (ri.reversed) {
                    position.chars = reverseComplement(sequenceCharacters);
                }
            }
        }
        position.leadingGaps += leadingGapOffset;
        position.trailingGaps += trailingGapOffset;

        return toDocument(ri, position);
    }

    /**
     * Zero means no check. Otherwise it runs GC twice with half-second pauses and retries until
     * used memory is below the limit, throwing if that has not happened after about 100 seconds.
     */
    private static void checkMemory(long memoryLimitAfterMapping, String testMessage) {
        if(memoryLimitAfterMapping == 0) {
            return;
        }
        long start = System.currentTimeMillis();
        while(true) {
            System.gc();
            ThreadUtilities.sleep(500);
            System.gc();
            ThreadUtilities.sleep(500);
            long usedMemory = SystemUtilities.getUsedMemory();
            Log.log(1, testMessage + ": used memory = " + StringUtilities.commaFormat(usedMemory) + " and expected =" + StringUtilities.commaFormat(memoryLimitAfterMapping));
            if (usedMemory < memoryLimitAfterMapping) {
                return;
            }
            if(System.currentTimeMillis() > start + 100 * 1000) {
                throw new RuntimeException(testMessage + ": Used memory is " + StringUtilities.commaFormat(usedMemory) +" but expected less than " +  StringUtilities.commaFormat(memoryLimitAfterMapping));
            }
        }

    }

    /**
     * Mate links in collated order: mateSlots[i] is the collated position of read i's mate, or -1
     * if it has none, and mateDistances[i] holds its expected distance. The arrays stay null when
     * no pair was recorded. It needs store.reads and collatedIndexOf as left by collate.
     */
    private static class MateLinks {
        int[] mateSlots;
        int[] mateDistances;

        private MateLinks(AssemblyState state, ReadStore store) {
            if (state.hasMates.get()) {
                mateSlots = new int[store.count];
                mateDistances = new int[store.count];
                Arrays.fill(mateSlots, -1);

                for (int i = 0 ; i < store.count ; i++) {
                    ReadMapping mateAndPos = store.reads.get(i);
                    if (mateAndPos.mateSlot >= 0){
                        int mateIndex = store.collatedIndexOf[mateAndPos.mateSlot];
                        mateSlots[i] = mateIndex;
                        mateDistances[i] = mateAndPos.mateDistance;
                    }
                }
            }
        }

        /**
         * Rows are offset by one because row 0 is the reference; each end of a pair has its own
         * entry, so both directions are set.
         */
        private void applyTo(SequenceAlignmentDocument alignmentDocument) {
            if (mateSlots != null) {
                for (int j = 0 ; j < mateSlots.length ; j++) {
                    if (mateSlots[j] >= 0) {
                        alignmentDocument.setMates(j+1, mateSlots[j]+1, mateDistances[j]);
                    }
                }
            }
        }
    }

    /**
     * Per-read referenced documents in collated order, gathered only when building from the list.
     * The array is created at the first read that has one; reads before it and reads without one
     * leave null entries, which applyTo skips. Entries are applied with the one-row offset.
     */
    private static class ReferencedSequences {

        SequenceAlignmentDocument.ReferencedSequence[] sequences = null;

        private ReferencedSequences(boolean buildDocumentFromList, ReadStore store) {
            if (!buildDocumentFromList) return;
            for (int j = 0; j < store.count; j++) {
                ReadMapping mateAndPos = store.reads.get(j);
                if (sequences != null || mateAndPos.referencedSequence != null) {

                    if(sequences == null) {
                        sequences = new SequenceAlignmentDocument.ReferencedSequence[store.count];

                    }
                    sequences[j] = mateAndPos.referencedSequence;
                }
            }
        }

        private void applyTo(SequenceAlignmentDocument alignmentDocument) {
            if (sequences != null) {
                for (int j = 0; j < sequences.length; j++) {
                    if (sequences[j] != null) {
                        alignmentDocument.setReferencedSequence(j + 1, sequences[j]);
                    }
                }
            }
        }
    }

    /**
     * Worker loop run by each parallel part. Each iteration takes the next read pair under the
     * state.reads lock, which also checks aborted, so reads are handed out one at a time across
     * threads. The Random is seeded from the read's sequence number, so a read gets the same seed
     * whichever thread maps it. Any DocumentOperationException marks the state aborted, so other
     * workers stop at their next fetch.
     */
    private void mapReads(final AssemblyState state, Aligner.MappingOptions parent, boolean reportProgress) throws DocumentOperationException {
        try {
            // Per-worker copy, so the per-read settings and statistics changed below are not
            // shared; statistics are merged back into parent at the end.
            final Aligner.MappingOptions options = new Aligner.MappingOptions(parent);
            Aligner.AlignmentHit hit1, hit2;
            long progressTime = System.currentTimeMillis();
            boolean trackMates = state.input.isSetReferencedDocumentsOnContig();
            boolean pairedData = state.options.isMapPairsTogether();
            boolean createPairsOnDemand = state.options.isCreatePairsOnDemand();
            while (true) {
                AssemblerInput.Read nextReadPair;
                long index;
                synchronized (state.reads) {
                    if (state.aborted) { break; }
                    if (!state.reads.hasNext()) { break; }
                    nextReadPair = state.reads.getNextReadPair();
                    index = state.readIndex++;
                }
                // hash spreads consecutive sequence numbers into unrelated seeds.
                options.setRandom(new Random(seedOffset + hash((int) index)));
                // Checks at most every 100 ms; only the reporting worker updates the message and
                // progress, while the others just check for cancellation.
                if (System.currentTimeMillis() > progressTime + 100) {
                    progressTime = System.currentTimeMillis();
                    if (reportProgress) {
                        long matched, unmatched, readCount;
                        synchronized (state.statsLock) {
                            matched = state.matched;
                            unmatched = state.unmatched;
                            readCount = state.readCount;
                        }
                        String title = String.format("Matched: %,d Unmatched: %,d", matched, unmatched);
                        state.progress.setMessage(title);
                        if (state.progress.setProgress(matched + unmatched, readCount)) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                    else {
                        if(state.progress.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                }
                SequenceAlignmentDocument contig = nextReadPair.getContig();
                // A read that arrives as an existing contig is placed as a whole instead of being
                // mapped base by base.
                if (contig != null) {
                    collateContigReads(nextReadPair, contig, nextReadPair.getIndexOfAssemblyReferenceSequenceForContig(), state, options);
                } else {
                    NucleotideSequenceDocument read = nextReadPair.getReadNormalized();
                    // Referenced documents are fetched only when they must be set on the contig.
                    SequenceAlignmentDocument.ReferencedSequence readReferenced = trackMates ? nextReadPair.getReadReferencedDocumentNormalized() : null;
                    NucleotideSequenceDocument mate = nextReadPair.getMateNormalized();

                    // Trimmed ends are removed before mapping; itrMateChars is null when there is
                    // no mate, which selects the single-read branch.
                    SequenceCharSequence itrChars = trimmedSequence(read, state);
                    SequenceCharSequence itrMateChars = trimmedSequence(mate, state);
                    Aligner.AlignmentHit hit;

                    options.setRequirePairing(false);
                    if (itrMateChars != null) {
                        SequenceAlignmentDocument.ReferencedSequence mateReferenced = trackMates ? nextReadPair.getMateReferencedDocumentNormalized() : null;
                        int distance = nextReadPair.getExpectedMateDistanceNormalized();
                        if (pairedData) {
                            List<Aligner.AlignmentHit> hits = state.aligner.mapPair(itrChars, itrMateChars, distance, options, createPairsOnDemand);
                            hit1 = hits.get(0);
                            hit2 = hits.get(1);
                        }
                        else {
                            hit1 = state.aligner.mapRead(itrChars, options);
                            hit2 = state.aligner.mapRead(itrMateChars, options);
                        }
                        addUsedRead(state, nextReadPair, hit1 != null, hit2 != null);
                        // A pair is recorded together only when both ends hit the same reference;
                        // ends on different references fall through to the independent branch.
                        if (hit1 != null && hit2 != null && hit1.referenceIndex == hit2.referenceIndex) {
                            synchronized (state.statsLock) {
                                state.hasMates.set(true);
                                recordPair(hit1, read, itrChars, readReferenced, hit2, mate, itrMateChars, mateReferenced, distance, state, false, nextReadPair);
                            }
                        }
                        else if (hit1 == null && hit2 == null){
                            synchronized (state.statsLock) {
                               state.unmatched += 2;
                            }
                            synchronized (state.unusedLock) {
                                state.callback.addUnusedRead(nextReadPair, ProgressListener.EMPTY);
                            }
                        }
                        else {
                            // One end mapped, or both mapped to different references: each end is
                            // recorded on its own, and a null hit is counted unmatched and
                            // reported alone.
                            assert !createPairsOnDemand;
                            recordSingle(hit1, read, itrChars, readReferenced, state, false, 1, true);
                            recordSingle(hit2, mate, itrMateChars, mateReferenced, state, false, 1, true);
                        }
                    } else {
                        // All-hits mode records the read once per location with the location
                        // count; only the first location adds to matched, and an empty list counts
                        // the read as unmatched.
                        if (state.allHits) {
                            List<Aligner.AlignmentHit> list = state.aligner.mapReadToAllLocations(itrChars, options);
                            if (list.isEmpty()) {
                                recordSingle(null, read, itrChars, readReferenced, state, false, 1, true);
                            }
                            else {

                                addUsedRead(state, nextReadPair, true, false);
                                for (int i = 0; i < list.size(); i++) {
                                    hit = list.get(i);
                                    recordSingle(hit, read, itrChars, readReferenced, state, false, list.size(), i == 0);
                                }
                            }
                        } else {
                            hit = state.aligner.mapRead(itrChars, options);
                            addUsedRead(state, nextReadPair, hit != null, false);
                            recordSingle(hit, read, itrChars, readReferenced, state, false, 1, true);
                        }
                    }
                }
            }
            // Workers finish at different times, so merging into the shared parent is locked.
            synchronized (parent) {
                parent.getStatistics().add(options.getStatistics());
            }
        } catch (DocumentOperationException e) {
            synchronized (state.reads) {
                state.aborted = true;
            }
            throw e;
        }

    }

    /**
     * Reports reads that were placed, when saving used reads was requested. The whole pair is
     * reported when there is no mate, when mates were requested, or when both ends matched;
     * otherwise only the matched end is wrapped in a new Read with no mate. Calls run under
     * statsLock, so they are serialised across workers.
     */
    private void addUsedRead(AssemblyState state, AssemblerInput.Read nextReadPair, boolean readMatch, boolean mateMatch) throws DocumentOperationException {
        if(!state.saveUsedReads) {
            return;
        }
        if(!readMatch && !mateMatch) {
            return;
        }
        synchronized (state.statsLock) {
            boolean hasMate = nextReadPair.getMate() != null;
            if (!hasMate || state.saveUsedReadsIncludeMates || (readMatch && mateMatch)) {
                state.callback.addUsedRead(nextReadPair, ProgressListener.EMPTY);
            }
            else {
                if(readMatch) {
                    state.callback.addUsedRead(new AssemblerInput.Read(nextReadPair.getRead(), nextReadPair.getReadReferencedDocument()), ProgressListener.EMPTY);
                }
                if(mateMatch) {
                    state.callback.addUsedRead(new AssemblerInput.Read(nextReadPair.getMate(), nextReadPair.getMateReferencedDocument()), ProgressListener.EMPTY);
                }

            }
        }

    }

    /**
     * Holds two ints; collateContigReads stores a row's leading gap count in start and the row's
     * index in the contig in end.
     */
    private static class Span {
        int start;
        int end;

        private Span(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Places an input contig's rows without mapping each one. With a reference index, positions
     * come from the contig's own reference row: its internal gap columns become gap runs inserted
     * into the assembly reference, and rows are placed by counting reference bases. Without one, a
     * consensus of the contig is mapped and its single hit places every row. Either way rows are
     * then stored with consecutive indices, mates adjacent.
     */
    private void collateContigReads(final AssemblerInput.Read source, SequenceAlignmentDocument contig, int indexOfAssemblyReferenceSequence, AssemblyState state, Aligner.MappingOptions options) throws DocumentOperationException {
        List<ReadMapping> mateAndPositions = new ArrayList<ReadMapping>();
        ReadStore store;
        Span[] spans = null;
        if (indexOfAssemblyReferenceSequence >= 0){
            //reference sequence
            store = state.readStores[indexOfAssemblyReferenceSequence];
            int consensusSeqIndex = contig.getContigReferenceSequenceIndex();
            int numberOfSeqs = contig.getNumberOfSequences();
            // One span per row other than the contig's reference row.
            spans = new Span[numberOfSeqs - 1];
            int currentSpanIndex = 0;

            for (int i = 0; i < numberOfSeqs; i++) {
                if(i != consensusSeqIndex) {
                    SequenceCharSequence charSequence = ((NucleotideSequenceDocument)contig.getSequence(i)).getCharSequence();
                    spans[currentSpanIndex++] = new Span(charSequence.getLeadingGapsLength(), i);
                }
            }
            // Sorting by leading gap count lets the loop below move consensusOffset and
            // referenceOffset forward only, instead of rescanning from column 0 for every row.
            GeneralUtilities.sort(spans, new Comparator<Span>() {
                public int compare(Span o1, Span o2) {
                    return o1.start - o2.start;
                }
            });

            SequenceCharSequence consensusSeqCharactersWithGaps = ((SequenceDocument)contig.getSequence(contig.getContigReferenceSequenceIndex())).getCharSequence();
            int consensusOffset = 0;
            int referenceOffset = 0;
            store.gapBuilder.addEndGaps(consensusSeqCharactersWithGaps.getLeadingGapsLength(), consensusSeqCharactersWithGaps.getTrailingGapsLength());

            for (int i = 0; i < numberOfSeqs - 1; i++) {
                int seqIndex = spans[i].end;
                NucleotideSequenceDocument sequence = (NucleotideSequenceDocument) contig.getSequence(seqIndex);
                int gapsAtStart = sequence.getCharSequence().getLeadingGapsLength();
                NucleotideSequenceDocument withoutGaps = (NucleotideSequenceDocument) SequenceExtractionUtilities.removeGaps(sequence, false);
                SequenceCharSequence seqCharsIncludingGaps = SequenceCharSequence.valueOf(sequence.getCharSequence().getInternalCharSequence());
                ReadMapping mateAndPos = new ReadMapping();
                mateAndPos.trimmed = false;
                mateAndPos.startOffset = gapsAtStart;
                // Walks to the row's first column, counting columns that hold a reference base, or
                // lie past the reference row's trailing-gap start, into referenceOffset. Example:
                // reference row --AC-GT and a row starting at column 5: only columns 2 and 3
                // count, so referenceOffset is 2, the index of G in ACGT.
                while (gapsAtStart > consensusOffset) {
                    if (consensusOffset >= consensusSeqCharactersWithGaps.getTrailingGapsStartIndex() || !consensusSeqCharactersWithGaps.isGap(consensusOffset)) {
                        referenceOffset++;
                    }
                    consensusOffset++;
                }
                // Counts the gap columns in the reference row that start exactly at the row's
                // first column.
                int trailingGaps = consensusOffset;
                while (trailingGaps < consensusSeqCharactersWithGaps.getTrailingGapsStartIndex() && consensusSeqCharactersWithGaps.isGap(trailingGaps)) {
                    trailingGaps++;
                }
                trailingGaps = trailingGaps - consensusOffset;
                mateAndPos.startOffset = referenceOffset;
                mateAndPos.index = i;
                int gapRun = 0;
                int gapPosition = consensusOffset;
                int refPos = referenceOffset;
                GapMap.GapMapBuilder runsBuilder = new GapMap.GapMapBuilder();
                //gaps contained internally
                for (int j = 0; j < seqCharsIncludingGaps.length(); j++) {
                    boolean internalGap = consensusSeqCharactersWithGaps.isGap(gapPosition) && !consensusSeqCharactersWithGaps.isEndGap(gapPosition);
                    if (internalGap) {
                        gapRun++;
                    }
                    if (!internalGap) {
                        if (gapRun > 0) {
                            runsBuilder.add(refPos, gapRun);
                        }
                        gapRun = 0;
                    }
                    if (!consensusSeqCharactersWithGaps.isGap(gapPosition)) {
                        refPos++;
                    }
                    gapPosition++;
                }

                if(gapRun > 0) {
                    runsBuilder.add(refPos, gapRun);
                }
                mateAndPos.gapRuns = runsBuilder.build();
                // Gap columns found at the row's start move the start back when they lie in the
                // reference row's leading gaps, and are otherwise kept as endOffset.
                if(trailingGaps > 0 ) {
                    if(consensusOffset < consensusSeqCharactersWithGaps.getLeadingGapsLength()) {
                        mateAndPos.startOffset -= trailingGaps;
                    }
                    else {
                        mateAndPos.endOffset = trailingGaps;
                    }
                }
                mateAndPos.document = withoutGaps;
                mateAndPos.gapMap = GapMap.fromGappedSequence(seqCharsIncludingGaps);
                mateAndPos.charSequence = withoutGaps.getCharSequence();
                mateAndPos.referencedSequence = contig.getReferencedSequence(seqIndex);
                int distance = contig.getMateExpectedDistance(seqIndex);
                int mate = contig.getMateIndex(seqIndex);
                // Temporary sort key: paired rows i and m with m > i get 2i and 2i+1, so sorting
                // puts each pair side by side with the lower row first. Example: rows 3 and 7 get
                // 6 and 7. Unpaired rows get -1 and sort first.
                if(distance != 0 || mate >= 0) {
                    mateAndPos.mateDistance = distance;
                    mateAndPos.mateSlot = mate > seqIndex ? seqIndex * 2 : mate * 2 + 1;
                }
                else {
                    mateAndPos.mateSlot = -1;
                }



                mateAndPositions.add(mateAndPos);
            }
        }
        else { //no reference sequence
            // When every read row is a graph document with qualities the consensus is built the
            // quality-aware way; otherwise a 75% threshold applies.
            boolean allNucleotide = allQualityNucleotide(contig);
            ConsensusOptions consensusOptions = new ConsensusOptions(allNucleotide, true, false);
            if(!allNucleotide) {
                consensusOptions.setThresholdPercent(75);
            }
            consensusOptions.setIgnoreGaps(true);
            SequenceDocument consensus = (SequenceDocument) com.nordedex.geneious.common.consensusSequence.ConsensusGenerator.generate(contig, consensusOptions, ProgressListener.EMPTY);

            // Gap columns of the consensus become N so it maps as one uninterrupted sequence.
            String consensusSeq = consensus.getCharSequence().toString().replace('-', 'N');
            Aligner.AlignmentHit hit = state.aligner.mapRead(consensusSeq, options);
            // If the consensus cannot be placed, every row counts as unmatched and the whole
            // contig is reported as a single unused read.
            if(hit == null || hit.score < 0) {
                synchronized (state.statsLock) {
                    state.unmatched += contig.getNumberOfSequences();
                }
                synchronized (state.unusedLock) {
                    state.callback.addUnusedRead(source, ProgressListener.EMPTY);
                }
                return;
            }
            int index = hit.referenceIndex;
            store = state.readStores[index];
            synchronized(state.statsLock) {
                for (int i = 0; i < contig.getNumberOfSequences(); i++) {
                    NucleotideSequenceDocument doc = (NucleotideSequenceDocument) contig.getSequence(i);
                    // combining is false, so each row's reference gap runs stay on the mapping and
                    // are added to the GapBuilder below once the final index is known.
                    ReadMapping mateAndPos = toReadMapping(hit, doc, doc.getCharSequence(), contig.getReferencedSequence(i), store, false, i, false);
                    mateAndPos.trimmed = false;
                    int mate = contig.getMateIndex(i);
                    int distance = contig.getMateExpectedDistance(i);
                    if(distance != 0 || mate >= 0) {
                        if(mate >= 0){
                              mateAndPos.mateSlot = mate > i ? i * 2 : mate * 2 + 1;
                        }
                        // Expected mate distance changes sign when the consensus mapped reverse
                        // complemented.
                        if(hit.reverseComplemented) { //reverse complement
                            distance = - distance;
                        }
                        mateAndPos.mateDistance = distance;
                    }
                    else {
                        mateAndPos.mateSlot = -1;
                    }
                    mateAndPositions.add(mateAndPos);
                }
            }
        }
        // Orders rows by the temporary key so that the two ends of each pair become neighbours.
        Collections.sort(mateAndPositions, new Comparator<ReadMapping>() {
            public int compare(ReadMapping o1, ReadMapping o2) {
                return o1.mateSlot - o2.mateSlot;
            }
        });

        // Under statsLock the rows get consecutive store indices, so a pair gets n and n+1 and
        // mateSlot is rewritten to point at the neighbour. Gap runs are added under the final
        // index and dropped afterwards.
        synchronized(state.statsLock) {
            GapBuilder gapBuilder = store.gapBuilder;
            for (ReadMapping mateAndPos :mateAndPositions) {
                int indexOffset = mateAndPos.index;
                // In the reference branch index held the span position, which spans maps back to
                // the contig row; otherwise it already is the row.
                int index = spans != null ? spans[indexOffset].end : indexOffset;
                mateAndPos.index = store.count;
                for (int j = 0; j < mateAndPos.gapRuns.size(); j++) {
                    gapBuilder.addGap(mateAndPos.gapRuns.getPosition(j), mateAndPos.gapRuns.getLength(j), mateAndPos.index);
                }

                mateAndPos.gapRuns = null;
                int mate = contig.getMateIndex(index);
                if(mate >= 0){
                    if(mate > index) {
                        mateAndPos.mateSlot = mateAndPos.index + 1;
                    }
                    else {
                        mateAndPos.mateSlot = mateAndPos.index - 1;
                    }
                    state.hasMates.set(true);
                }
                state.matched++;

                store.add(mateAndPos);
            }
        }
    }

    /**
     * True only when every row except the contig reference is a NucleotideGraphSequenceDocument
     * that has qualities; the first row without them ends the scan with false.
     */
    private static boolean allQualityNucleotide(SequenceAlignmentDocument contig) {
        for (int i = 0; i < contig.getNumberOfSequences(); i++) {
            if(i==contig.getContigReferenceSequenceIndex()) {
                continue;
            }
            SequenceDocument doc = contig.getSequence(i);
            if(!(doc instanceof NucleotideGraphSequenceDocument)) {
                return false;
            }
            if(!((NucleotideGraphSequenceDocument)doc).hasSequenceQualities()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Integer bit mixer that turns consecutive read numbers into well-spread seeds; it is
     * deterministic, so reruns give the same seeds.
     */
    private static int hash(int a)
    {
       a = (a+0x7ed55d16) + (a<<12);
       a = (a^0xc761c23c) ^ (a>>19);
       a = (a+0x165667b1) + (a<<5);
       a = (a+0xd3a2646c) ^ (a<<9);
       a = (a+0xfd7046c5) + (a<<3);
       a = (a^0xb55a4f09) ^ (a>>16);
       return a;
    }


    /**
     * Called under statsLock. When contigs are generated, both ends are written with consecutive
     * indices n and n+1, each naming the other, which the streaming path and mate tables rely on.
     * Example with distance 300: a forward first end stores 300 and a reversed second end stores
     * 300, while a reversed first end stores -300. matched grows by two even when no contig is
     * generated.
     */
    private void recordPair(Aligner.AlignmentHit hit1, NucleotideSequenceDocument read, SequenceCharSequence itrChars, SequenceAlignmentDocument.ReferencedSequence readReferenced, Aligner.AlignmentHit hit2, NucleotideSequenceDocument mate, SequenceCharSequence itrMateChars, SequenceAlignmentDocument.ReferencedSequence mateReferenced, int distance, AssemblyState state, boolean usingList, AssemblerInput.Read read1) throws DocumentOperationException {
        if (state.generateContigs) {
            int index = hit1.referenceIndex;
            assert hit2.referenceIndex == index;
            ReadStore store = state.readStores[index];

            int firstIndex = store.count;
            int mateIndex = store.count+1;

            ReadMapping mateAndPos1 = toReadMapping(hit1, read, itrChars, readReferenced, store, true, firstIndex, usingList);
            ReadMapping mateAndPos2 = toReadMapping(hit2, mate, itrMateChars, mateReferenced, store, true, mateIndex, usingList);

            mateAndPos1.mateSlot = mateIndex;
            mateAndPos2.mateSlot = firstIndex;

            mateAndPos1.mateDistance = mateAndPos1.reversed ? - distance : distance;
            mateAndPos2.mateDistance = mateAndPos2.reversed ? distance : -distance;

            store.add(mateAndPos1);
            store.add(mateAndPos2);
       }
        state.matched+=2;
    }

    /**
     * A null hit or a score of 0 or less counts as unmatched and is reported at once. save is true
     * only for the first of several locations, so a read adds to matched once, while each location
     * is still stored with mapCount, which buildSequence writes to the row when above 1.
     */
    private void recordSingle(Aligner.AlignmentHit hit, NucleotideSequenceDocument read, SequenceCharSequence itrChars, SequenceAlignmentDocument.ReferencedSequence referencedSequence, AssemblyState state, boolean usingList, int count, boolean save) throws DocumentOperationException {
        if(hit == null || hit.score <= 0) {

            synchronized (state.statsLock) {
                state.unmatched++;
            }
            synchronized (state.unusedLock) {
                state.callback.addUnusedRead(new AssemblerInput.Read(read, referencedSequence), ProgressListener.EMPTY);
            }
            return;
        }
        int arrayIndex = hit.referenceIndex;
        ReadStore store = state.readStores[arrayIndex];

        synchronized (state.statsLock) {
            if(save) {
                state.matched++;
            }
            int index = store.count;
            if(state.generateContigs) {
                ReadMapping mateOrPosition = toReadMapping(hit, read, itrChars, referencedSequence, store, true, index, usingList);
                mateOrPosition.mapCount = count;
                store.add(mateOrPosition);
            }
        }
    }


    /**
     * ImmutableSequence characters use their own reverse complement; anything else goes through
     * SequenceUtilities and is cast to SequenceCharSequence.
     */
    private static SequenceCharSequence reverseComplement(CharSequence sequence) {
        if (sequence instanceof ImmutableSequence) {
            return ((ImmutableSequence) sequence).reverseComplement();
        } else {
            return (SequenceCharSequence) SequenceUtilities.reverseComplement(sequence);
        }
    }


    /**
     * Turns an aligner hit into a ReadMapping holding the start offset in reference coordinates,
     * the read's gap map and the reference gap runs. With combining, reference gaps go straight
     * into the store's GapBuilder under this read's index; otherwise they are kept as gapRuns for
     * the caller to add later.
     */
    private ReadMapping toReadMapping(Aligner.AlignmentHit hit, NucleotideSequenceDocument read, SequenceCharSequence itrChars, SequenceAlignmentDocument.ReferencedSequence referencedSequence, ReadStore store, boolean combining, int index, boolean log) throws DocumentOperationException {
        GapBuilder gapBuilder = store.gapBuilder;
        ReadMapping mapping = new ReadMapping();
        mapping.referencedSequence = referencedSequence;
        mapping.document = read;

        mapping.index = index;
        // Detects trimming by identity: trimmedSequence returns the read's own character object
        // when nothing was trimmed. Only trimmed characters are kept, reverse complemented for
        // reversed hits.
        boolean itr = itrChars != read.getCharSequence();
        SequenceCharSequence charSequence = itrChars;
        if(hit.reverseComplemented) { //reverse complement
            if(itr) {
                charSequence = reverseComplement(charSequence);
            }
            mapping.reversed = true;
        }
        mapping.charSequence = itr ? charSequence : null;
        mapping.gapMap = GapMap.fromRuns(hit.readGapPositions, hit.readGapLengths);
        if(log) {
            Log.info("gs=" + mapping.gapMap);
        }

        mapping.startOffset = hit.referenceStart;
        // A read overhanging the reference start must be placed at reference position 0. Example:
        // readStart 4 gives startOffset -4, and the gap map is shifted by 4.
        if(hit.readStart > 0) {
            if(hit.referenceStart != 0) {
                throw new IllegalStateException("blastResult.sequencePosition=" + hit.referenceStart);
            }
            mapping.startOffset = -hit.readStart;
            mapping.gapMap = mapping.gapMap.offset(hit.readStart);
        }
        // Example: read length 100, readStart 0, readEnd 95 and read gaps totalling 2 give
        // rightTrim 93 and rightGaps 7, the read bases past the aligned end.
        int rightTrim = hit.readEnd - Aligner.AlignmentHit.totalLength(hit.readGapLengths);
        int rightGaps = itrChars.length() - rightTrim - hit.readStart;
        // On a circular reference the overhang is recomputed from the read length, including its
        // gaps, past the reference end measured from referenceStart, minus reference gaps on both
        // sides of the origin, and never below 0.
        if(store.circular) {
            int seqLengthAfterLeadingTrim = store.length - hit.referenceStart;
            GapMap gapMap = GapMap.fromRuns(hit.referenceGapPositions, hit.referenceGapLengths);
            int leadingGaps = gapMap.countGaps(0, seqLengthAfterLeadingTrim - 1);
            int trailingGaps = gapMap.countGaps(seqLengthAfterLeadingTrim, Integer.MAX_VALUE);
            rightGaps = itrChars.length() + Aligner.AlignmentHit.totalLength(hit.readGapLengths) - seqLengthAfterLeadingTrim - leadingGaps - trailingGaps;
            if(rightGaps < 0) {
                rightGaps = 0;
            }
        }

        int trailingGaps = 0;
        // The read's overhangs at both ends are registered as end gaps the reference row must
        // provide.
        gapBuilder.addEndGaps(hit.readStart,rightGaps);
        GapMap.GapMapBuilder gapRuns = combining ? null : new GapMap.GapMapBuilder(false);
        // Touching runs are merged and positions are reduced by the total length of earlier runs.
        // Example: runs at 10 (length 2), 12 (length 1) and 20 (length 3) become a run of 3 at
        // start+10 and a run of 3 at start+17.
        for(int i2 = 0 ; i2 < hit.referenceGapPositions.length ; i2++) {
            int index2 = hit.referenceStart + hit.referenceGapPositions[i2] - trailingGaps;
            int length = hit.referenceGapLengths[i2];
            while(i2 + 1 < hit.referenceGapPositions.length && hit.referenceGapPositions[i2+1] == hit.referenceGapPositions[i2]+hit.referenceGapLengths[i2]) {
                i2++;
                length += hit.referenceGapLengths[i2];
            }
            trailingGaps += length;
            // Positions past the end of a circular reference wrap to its start.
            if(store.circular) {
                if(index2 >= store.length) {
                    index2-= store.length;
                }
            }
            if(combining) {
                gapBuilder.addGap(index2, length, mapping.index);
            }
            else {
                gapRuns.add(index2, length);
            }
        }
        if(!combining) {
            mapping.gapRuns = gapRuns.build();
        }
        return mapping;
    }

    /**
     * Returns null for a missing mate. It returns the read's own character object when nothing is
     * trimmed, which toReadMapping relies on. Example: length 100 with trims 10 and 5 gives
     * subSequence(10, 95), 85 characters, and marks the run as trimmed.
     */
    private SequenceCharSequence trimmedSequence(NucleotideSequenceDocument read, AssemblyState state) {
        if(read == null) {
            return null;
        }
        SequenceCharSequence charSequence = read.getCharSequence();
        int trimmedLeading = trimLength(read, true);
        int trimmedTrailing = trimLength(read, false);

        if(trimmedLeading > 0 || trimmedTrailing > 0) {
            charSequence = charSequence.subSequence(trimmedLeading, charSequence.length() - trimmedTrailing);
            state.trimmed.set(true);
        }
        return charSequence;
    }

    /**
     * Loads every record and computes its position against the combined gaps, then drops the
     * GapBuilder, so positionOf must not be used on this store afterwards. When sorting, slot 0
     * stays the reference and readMappings move with the positions, so reads.get(k) always matches
     * slot k+1. Ties on start are broken by end.
     */
    private static void collate(ProgressListener progress, AssemblyState state, ReadStore store, int count, AlignmentPosition[] alignmentPositions, boolean fillPairDataArray) throws DocumentOperationException {
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, 2);
        store.load(subProgress);
        checkMemory(memoryLimitAfterLoading, "TEST_USED_MEMORY_AFTER_LOADING_FOR_COLLATION");
        subProgress.beginNextSubtask();
        subProgress.setMessage("Sorting");
        for(int i = 0 ; i < count ; i++) {
            if(i > 0 && i % 1000 == 0) {
                if(subProgress.setProgress((double)i / count)) {
                    throw new DocumentOperationException.Canceled();
                }
                subProgress.setMessage(String.format("Collated %,d of %,d", i, count));
            }
            alignmentPositions[i+1] = positionOf(store, store.reads.get(i));
        }
        store.gapBuilder = null;
        Comparator<AlignmentPosition> comparator = new Comparator<AlignmentPosition>() {
            public int compare(AlignmentPosition o1, AlignmentPosition o2) {
                int diff = o1.getStart() - o2.getStart();
                if(diff != 0) {
                    return diff;
                }
                return o1.getEnd() - o2.getEnd();
            }
        };
        if(!fillPairDataArray) {
            ReadMapping[] readMappings = new ReadMapping[alignmentPositions.length];
            for(int i = 1 ; i < alignmentPositions.length ; i++) {
                readMappings[i] = store.reads.get(i-1);
            }
            ParallelArraySorter.sort(alignmentPositions, readMappings, 1, alignmentPositions.length - 1, comparator);

            for(int i = 1 ; i < alignmentPositions.length ; i++) {
                store.reads.set(i-1, readMappings[i]);
            }
            readMappings = null;
        }
        // Records where each original index landed, so MateLinks can turn mate indices into
        // collated positions.
        if(state.hasMates.get()) {
            store.collatedIndexOf = new int[store.reads.size()];
            int size = store.reads.size();
            for(int i = 0 ; i < size ; i++) {
                ReadMapping mateAndPos = store.reads.get(i);
                store.collatedIndexOf[mateAndPos.index] = i;
            }
        }
        checkMemory(memoryLimitAfterCollation, "TEST_USED_MEMORY_AFTER_DOING_COLLATION");
    }

    /**
     * Places a read within the combined gaps; endOffset is passed negated. Rows from input contigs
     * can still contain '-': their position is rebuilt from the gapped characters and the gaps are
     * stripped from the stored document and characters, changing readInfo. On a circular
     * reference, a row whose leading gaps reach past the leading gap count plus the length moves
     * back by that amount. Example: 10 and 1000 give 1010, so 1015 leading gaps become 5.
     */
    private static AlignmentPosition positionOf(ReadStore store, ReadMapping readInfo) throws DocumentOperationException {
        SequenceCharSequence chars =  readInfo.sequence();
        AlignmentPosition position = store.gapBuilder.positionRead(readInfo.startOffset, -readInfo.endOffset, readInfo.gapMap, chars, readInfo.index);
        if(chars.contains('-')) {
            position = new AlignmentPosition(position.toCharSequence());//new chars for removing gaps
            int thresholdForAddingLength = store.gapBuilder.getLeadingGapCount() + store.length;
            if(store.circular && position.leadingGaps >= thresholdForAddingLength) {
                position.leadingGaps -= thresholdForAddingLength;
                position.trailingGaps += thresholdForAddingLength;
            }


            readInfo.document =  SequenceExtractionUtilities.removeGaps(readInfo.document, false);
            if (readInfo.charSequence != null) {
                readInfo.charSequence = SequenceCharSequence.valueOf(SequenceUtilities.removeGaps(readInfo.charSequence));
            }
        }
        return position;
    }


    // writes the collated read documents to a temp file

    private static File writeCollated(ProgressListener progress, List<ReadMapping> readMappings, int count, AlignmentPosition[] alignmentPositions) throws DocumentOperationException {

        try {
            File temp = FileUtilities.createTempFile("collateSequenceDocuments", ".bin", true);
            GeneiousObjectOutputStream writer = new GeneiousObjectOutputStream(new FileOutputStream(temp), 100);

            // Row i+1 of the position array belongs to readMappings.get(i), so both must be in the
            // same collated order; progress is checked every 1000 rows.
            for (int i = 0; i < count; i++) {
                if(i % 1000 == 0) {
                    if(progress.setProgress(i, count)) {
                        throw new DocumentOperationException.Canceled();
                    }
                    if (i > 0) {
                        progress.setMessage(String.format("%,d", i));
                    }
                }

                //write out the collated documents
                SequenceDocument collated = toDocument(readMappings.get(i), alignmentPositions[i + 1]);
                writer.writeSequence(collated, ProgressListener.EMPTY);
            }
            writer.close();
            return temp;
        }
        catch(IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * Uses the position's characters when applyTrims or toCollatedDocument set them, otherwise the
     * read's own characters inside buildSequence.
     */
    private static SequenceDocument toDocument(ReadMapping info, AlignmentPosition position) {
        return buildSequence(position.leadingGaps, position.trailingGaps, position.gapMap, info.reversed, info.document, position.chars, true, info.mapCount);
    }

    /**
     * Reads rows back in the order writeCollated wrote them into slots 1..count, leaving slot 0 to
     * the caller, then deletes the temp file.
     */
    private void loadCollated(File temp, SequenceDocument[] sequences, ProgressListener progress) throws DocumentOperationException {
        int count = sequences.length - 1;
        CompositeProgressListener contigProgress2 = new CompositeProgressListener(progress, count);
        try {
            GeneiousObjectInputStream stream = new GeneiousObjectInputStream(new FileInputStream(temp));
            for (int i = 0; i < count; i++) {
                if (i > 0 && i % 1000 == 0) {
                    if(contigProgress2.setProgress(i, count)) {
                        throw new DocumentOperationException.Canceled();
                    }
                    contigProgress2.setMessage(String.format("Loaded %,d of %,d", i, count));
                }
                sequences[i + 1] = stream.readSequence();
            }
            stream.close();
            temp.delete();
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }

    }

    /**
     * Builds a gapped row from a read. Immutable reads take a direct gap-insertion path. Other
     * reads get new characters with terminal and internal gaps, and their annotations and quality
     * graph are reversed for reverse-complemented reads and shifted into gapped coordinates.
     * mapCount above 1 is recorded as a document field.
     */
    static SequenceDocument buildSequence(int trimmedLeadingChars, int trimmedTrailingChars, GapMap gapMap, boolean reversed, SequenceDocument originalRead, CharSequence itrChars, boolean saveGapRuns, int mapCount) {
        SequenceDocument newSequence;

        CharSequence chars = itrChars;
        if(chars == null) {
            chars = originalRead.getCharSequence();
            if(reversed) {
                chars = reverseComplement(chars);
            }
        }
        if(originalRead instanceof ImmutableSequence) {

            // The immutable path needs immutable characters as well, and throws otherwise.
            if(!(chars instanceof  ImmutableSequence)) {
               throw new IllegalStateException();
            };

            newSequence = ((ImmutableSequence) chars).insertGaps(
                    trimmedLeadingChars,
                    trimmedTrailingChars,
                    gapMap.getPositions(),
                    gapMap.getLengths()
            );
        }
        else {
            SequenceCharSequence newChars = SequenceBuilder.createCompactCharSequence(SequenceCharSequence.withTerminalGaps(trimmedLeadingChars, gapMap.insertGaps(chars), trimmedTrailingChars));
            List<SequenceAnnotation> annotations = originalRead.getSequenceAnnotations();
            NucleotideGraph nucleotideGraph = null;

            String name = originalRead.getName();
            if(originalRead instanceof NucleotideGraphSequenceDocument) {
                nucleotideGraph = (NucleotideGraph) originalRead;
                if(nucleotideGraph instanceof DefaultNucleotideGraphSequence) {
                    nucleotideGraph = ((DefaultNucleotideGraphSequence)nucleotideGraph).getImmutableGraph();
                }
            }
            if(reversed) {
                name = SequenceExtractionUtilities.getReversedSequenceName(name);
                if(!annotations.isEmpty()) {
                    List<SequenceAnnotation> annotations2 = new ArrayList<SequenceAnnotation>(annotations.size());
                    for(SequenceAnnotation a :annotations) {
                        // Extracted-region annotations are dropped from reversed reads; all others
                        // are flipped to the reverse strand.
                        if("extracted region".equals(a.getType())) {
                            continue;
                        }
                        annotations2.add(a.reverse(originalRead.getSequenceLength(), SequenceDocument.Alphabet.NUCLEOTIDE));
                    }
                    annotations = annotations2;
                }
                if(nucleotideGraph != null) {
                    nucleotideGraph = DefaultNucleotideGraph.reverseComplement(nucleotideGraph);
                }
            }
            // Annotations and the quality graph are moved to gapped coordinates so they stay on
            // the same bases.
            annotations =SequenceExtractionUtilities.adjustAnnotationsForGaps(newChars, annotations);
            if(nucleotideGraph != null) {
              nucleotideGraph = DefaultNucleotideGraph.createNucleotideGraphAdjustedForGapInsertion(nucleotideGraph, newChars);
            }
            SequenceCharSequence charSequence2 = SequenceBuilder.createCompactCharSequence(newChars);


            if (nucleotideGraph != null) {
                newSequence = new DefaultNucleotideGraphSequence(name, null, charSequence2, null, nucleotideGraph);
            }
            else{
                newSequence = new DefaultNucleotideSequence(name, charSequence2);
            }
            if(!annotations.isEmpty()) {
                for (SequenceAnnotation annotation : annotations) {
                    ((DefaultSequenceDocument) newSequence).addSequenceAnnotation(annotation);
                }
            }
        }
        if(!saveGapRuns && newSequence instanceof ImmutableSequence) {
            ImmutableSequence s = (ImmutableSequence)newSequence;
            newSequence = s.createCopyWithNewName(s.getName());
        };
        if(mapCount > 1) {
            // Non-editable rows are copied into an editable document so the mapped-locations count
            // can be set.
            DefaultSequenceDocument document = newSequence instanceof DefaultSequenceDocument ? (DefaultSequenceDocument)newSequence : (DefaultSequenceDocument)SequenceUtilities.createSequenceCopyEditable(newSequence);
            document.setFieldValue(DocumentField.NUMBER_OF_MAPPED_LOCATIONS.getCode(), mapCount);
            return document;
        }
        return newSequence;
    }

    /**
     * In-memory counterpart of the trim handling: restores trimmed ends on each trimmed read's
     * position, swapping them for reversed reads, and switches to the untrimmed characters. If any
     * restored end reaches past an edge, every position including the reference row is shifted.
     * Example: a most negative leading count of -3 gives every row 3 extra leading gaps.
     */
    private static void applyTrims(ReadStore store, AlignmentPosition[] alignmentPositions) {
        List<ReadMapping> mateAndPositions = store.reads;
        int minLeading = 0;
        int minTrailing = 0;

        int count = alignmentPositions.length - 1;
        for(int i = 0 ; i < count ; i++) {
            ReadMapping mateAndPos = mateAndPositions.get(i);
            if(!mateAndPos.trimmed) {
                continue;
            }
            SequenceDocument rd = mateAndPos.document;

            SequenceCharSequence sequenceCharacters = rd.getCharSequence();
            int trimmedLeading = trimLength(rd, true);
            int trimmedTrailing = trimLength(rd, false);

            if(trimmedLeading > 0 || trimmedTrailing > 0) {
                AlignmentPosition position = alignmentPositions[i+1];
                if(mateAndPos.reversed) {
                    int temp = trimmedLeading;
                    trimmedLeading = trimmedTrailing;
                    trimmedTrailing = temp;
                }
                position.leadingGaps -= trimmedLeading;
                position.trailingGaps -= trimmedTrailing;
                position.gapMap = position.gapMap.offset(trimmedLeading);
                position.chars = sequenceCharacters;
                if(mateAndPos.reversed) {
                    position.chars = reverseComplement(sequenceCharacters);
                }
                if(position.leadingGaps < minLeading) {
                    minLeading = position.leadingGaps;
                }
                if(position.trailingGaps < minTrailing) {
                    minTrailing = position.trailingGaps;
                }

             }
        }
        int leading = 0;
        int trailing = 0;
        if(minLeading < 0) {
            leading = -minLeading;
        }
        if(minTrailing < 0) {
            trailing = -minTrailing;
        }
        if(leading > 0 || trailing > 0) {
            for(AlignmentPosition position : alignmentPositions) {
                position.leadingGaps += leading;
                position.trailingGaps += trailing;
            }
        }
    }

    /**
     * Immutable sequences report stored trims. Otherwise trimmed annotations count as leading when
     * they start at the first base after leading gaps, or as trailing when they end at the last
     * base before trailing gaps. Example: length 100 without gaps, intervals 1..10 and 91..100
     * give 10 and 10.
     */
    public static int trimLength(SequenceDocument sequence, boolean leading) {
        if (sequence instanceof ImmutableSequence) {
            ImmutableSequence immutableSequence = (ImmutableSequence) sequence;
            return leading ? immutableSequence.getLeadingTrimLength() : immutableSequence.getTrailingTrimLength();
        }
        int trimTotalLeading = 0;
        int trimTotalTrailing = 0;
        List<SequenceAnnotation> annotations = sequence.getSequenceAnnotations();
        SequenceCharSequence charSequence = sequence.getCharSequence();
        if(!annotations.isEmpty()) {
            int length = sequence.getSequenceLength();
            for(SequenceAnnotation a :annotations) {
                if("trimmed".equals(a.getType())) {
                    for(SequenceAnnotationInterval i : a.getIntervals()) {
                        if(i.getMinimumIndex() == charSequence.getLeadingGapsLength() + 1) {
                            trimTotalLeading = Math.max(trimTotalLeading, i.getMaximumIndex() - charSequence.getLeadingGapsLength());
                            if(trimTotalLeading > length) {
                                trimTotalLeading = length;
                            }
                        }
                        else if(i.getMaximumIndex() == length - charSequence.getTrailingGapsLength()) {
                            trimTotalTrailing = Math.max(trimTotalTrailing, length - charSequence.getTrailingGapsLength() - i.getMinimumIndex() + 1);

                            if(trimTotalTrailing > length) {
                                trimTotalTrailing = length;
                            }
                        }
                    }
                }
            }
            // Trims that together cover the whole read count as a leading trim of the full length
            // with no trailing trim. Example: 30 and 25 on length 50 become 50 and 0.
            if(trimTotalTrailing + trimTotalLeading >= length) {
                trimTotalTrailing = 0;
                trimTotalLeading = length;
            }
        }

        return leading ? trimTotalLeading : trimTotalTrailing;
    }


    /**
     * Reverse-complement search is always on and search depth fixed at 3; the maximum gap size is
     * only set when gaps are allowed at all.
     */
    static Aligner.MappingOptions createMappingOptions(FastAssemblyOptions options) {

        Aligner.AlignerConfig alignerConfig = new Aligner.AlignerConfig();
        Aligner.MappingOptions mappingOptions = new Aligner.MappingOptions();

        mappingOptions.setAlignerConfig(alignerConfig);
        mappingOptions.setSearchReverseComplement(true);
        mappingOptions.setMinimumOverlap(options.getMinimumOverlap());
        mappingOptions.setMaximumGapsPerRead(options.getMaximumGapsPerRead());
        mappingOptions.setMaximumMismatches(options.getMaximumMismatches());

        mappingOptions.setMaximumAmbiguity(options.getMaximumAmbiguity());
        mappingOptions.setMinimumOverlapIdentity(options.getMinimumOverlapIdentity());
        mappingOptions.setSeedLength(options.getSeedLength());
        mappingOptions.setMaximumWordRepeats(options.getMaximumWordRepeats());
        mappingOptions.setSearchDepth(3);
        if(options.getMaximumGapsPerRead() > 0) {
            mappingOptions.setMaximumGapSize(options.getMaximumGapSize());
        }
        mappingOptions.setSearchThoroughly(options.isSearchThoroughly());
        mappingOptions.setRequirePairing(options.isRequirePairing());

        return mappingOptions;

    }

    /**
     * Runs the enabled steps in the order 1, 3, 2, once or twice. It returns the milliseconds per
     * step joined by semicolons, or an empty string when no step is enabled. Every step works on
     * the same ReadPositions, so later steps see earlier changes.
     */
    private static String fineTune(FastAssemblyOptions options, Scores scores, AlignmentPosition[] alignmentPositions, ProgressListener progressListener) {
        int numberOfPasses = options.isTwoPassFineTuning() ? 2 : 1;
        List<FineTuneStep.Tuner> steps = new ArrayList<FineTuneStep.Tuner>();
        if(options.isFineTuneStep1Enabled()) {
            steps.add(FineTuneStep.STEP_1);
        }
        if(options.isFineTuneStep3Enabled()) {
            steps.add(FineTuneStep.STEP_3);
        }
        if(options.isFineTuneStep2Enabled()) {
            steps.add(FineTuneStep.STEP_2);
        }
        if(steps.isEmpty()) {
            return "";
        }
        int totalNumberOfSteps = numberOfPasses * steps.size();
        ReadPositions readPositions = new ReadPositions(alignmentPositions, 100);
        CompositeProgressListener fineTuneProgress = new CompositeProgressListener(progressListener, totalNumberOfSteps);
        int stepCount;
        List<String> timings = new ArrayList<String>();
        for(int pass = 0 ; pass < numberOfPasses ; pass++) {
            for(int j = 0 ; j < steps.size() ; j++) {
                stepCount = (pass * steps.size()) + j + 1;
                fineTuneProgress.beginSubtask("Step " + stepCount + " of " + totalNumberOfSteps);
                long fineTuneMillis = System.currentTimeMillis();

                steps.get(j).tune(scores, readPositions, fineTuneProgress);
                timings.add(StringUtilities.commaFormat(System.currentTimeMillis() - fineTuneMillis));
            }
        }
        return StringUtilities.join(";", timings);
    }

    public boolean providesUsedReads() {
       return true;
    }
    public boolean providesUsedReadsIncludeMates() {
        return true;
    }
}
