/*
 * Generates simulated sequencing reads from selected nucleotide sequences, or from one random
 * sequence, and returns them as new documents. performOperation removes gaps from each input, can
 * mutate it with introduceErrors, then calls generateReads. generateReads draws a length and
 * position for each read, pairs consecutive reads when paired-end is on, adds errors and collects
 * the reads either in memory or in a disk-backed builder. performOperation then wraps the result
 * as a sequence list or a contig and attaches mate information. SimulatatedReadCreatorOptions
 * holds every setting and is read at each step; createReads runs the same generation without
 * progress reporting.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import unnamed.DebugLog;

/**
 * Document operation offered from the Sequence menu; its options subclass is nested at the bottom
 * and is the only configuration it reads.
 */
public class SimulatedReadCreator extends DocumentOperation {

    /**
     * Static and mutable, so it affects every later generateReads call in the process; when true,
     * each read name gets its unmodified source bases and its final bases appended.
     */
    public static boolean logSourceAndAdjusted = false;


    /**
     * {@inheritDoc}
     */
    @Override
    public double getFractionOfTimeToSaveResults() {
        // Reserves 5% of the reported progress for saving the returned documents.
        return 0.05;
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Create Simulated Reads (dev only)").setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence);
    }

    public String getHelp() {
        return "Creates some simulated assembly reads";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts from one up to Integer.MAX_VALUE nucleotide sequence documents.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true)};
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // No documents are known here, so the coverage label is computed against a fixed genome
        // length of 1,000,000 bases.
        return new SimulatatedReadCreatorOptions(1000000);
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Sums the lengths of all selected sequence documents so the coverage label reflects the
        // combined input; a long is used so large totals do not overflow int, and documents
        // without an Integer length field add nothing.
        long genomeLength = 0;
        for (AnnotatedPluginDocument doc: documents) {
            if(SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                Object lengthObj = doc.getFieldValue(DocumentField.SEQUENCE_LENGTH);
                if(lengthObj instanceof Integer) {
                    genomeLength += (Integer)lengthObj;
                }
            }
        }
        return new SimulatatedReadCreatorOptions(genomeLength);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments,
                                                          ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<AnnotatedPluginDocument> annotatedResults = new ArrayList<AnnotatedPluginDocument>();
        SimulatatedReadCreatorOptions simOptions = (SimulatatedReadCreatorOptions)options;

        // Identical-read mode ignores the selected documents entirely and returns a single list.
        if (simOptions.createIdenticalSequences.getValue()) {

            return createIdenticalReads(progressListener, simOptions);
        }

        List<SequenceDocument> sequences = SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, sequences.size());
        for (SequenceDocument sequence : sequences) {
            overallProgress.beginSubtask();
            // Gaps are removed first so that read positions and coverage index plain bases only.
            sequence = SequenceExtractionUtilities.removeGaps(sequence);


            SequenceCharSequence baseSequence = sequence.getCharSequence();

            // A positive seed makes the run repeatable; since the Random is rebuilt for each input
            // sequence, every input then starts from the same random stream. Zero gives an
            // unseeded generator.
            int intRandomSeed = simOptions.randomSeed.getValue();

            Random randomGen;
            if (intRandomSeed > 0) {
                randomGen = new Random(intRandomSeed);
            } else {
                randomGen = new Random();
            }

            DefaultNucleotideSequence mutatedDoc = null;
            // The mutated bases become the source for every read of this sequence; in contig mode
            // introduceErrors keeps the length unchanged by padding deletions with gaps.
            if (simOptions.mutateReference.getValue()) {
                AtomicInteger mutations = new AtomicInteger();
                baseSequence = introduceErrors(baseSequence, randomGen, simOptions.referenceErrorOptions, mutations, 0, baseSequence.length(), simOptions.isContig());
                mutatedDoc = new DefaultNucleotideSequence("Mutated " + sequence.getName()
                        + " with " + StringUtilities.commaFormat(mutations.get()) + " mutated bases", baseSequence);
            }


            // Progress for this sequence is split 8 to 2 between generating the reads and creating
            // the final document.
            CompositeProgressListener subListener = new CompositeProgressListener(overallProgress, new double[]{8, 2});

            // Read names are prefixed with the sequence name only when several sequences are
            // processed, so reads from different inputs stay distinguishable.
            String docName = sequences.size() > 1 ? sequence.getName() + " " : "";
            PluginDocument comAssmDoc = null;

            boolean createInMemory = simOptions.createListInMemory.getValue();

            long startTime = DebugLog.startTimer();
            // The result is either a List of read documents or, for on-disk contigs, an alignment
            // document; the branches below tell them apart by type.
            Object reads = generateReads(
                    createInMemory,
                    docName,
                    randomGen,
                    sequence,
                    baseSequence,
                    simOptions,
                    subListener
            );
            DebugLog.logElapsed(startTime, 1000, "Create reads document " + reads.getClass());

            // Only the on-disk contig path produces an alignment here, so the in-memory flag must
            // be off; any other result is treated as a list of reads.
            if (reads instanceof DefaultAlignmentDocument) {
                assert (!simOptions.createListInMemory.getValue());
                comAssmDoc = (DefaultAlignmentDocument)reads;
                ((DefaultAlignmentDocument)comAssmDoc).setContig(true);
            }
            else {
                if (simOptions.isContig()) {
                    // One extra slot is reserved when the reference sequence goes at index 0 of
                    // the contig.
                    SequenceDocument[] contigSequences = new SequenceDocument[simOptions.isReferenceContig() ? ((List)reads).size() + 1 : ((List)reads).size()];
                    int offset = 0;
                    if (simOptions.isReferenceContig()) {
                        contigSequences[offset++] = sequence;
                    }
                    for (NucleotideSequenceDocument contigSeq : (List<NucleotideSequenceDocument>)reads) {
                        contigSequences[offset++] = contigSeq;
                    }
                    // Builds the contig from the reference (if any) followed by the reads in
                    // creation order; the mate pairing below depends on that order.
                    DefaultAlignmentDocument defaultAlignment = new DefaultAlignmentDocument(contigSequences, null, null, null);
                    defaultAlignment.setContig(true);
                    if (simOptions.isReferenceContig()) {
                        defaultAlignment.setContigReferenceSequenceIndex(0);
                    }
                    // Mates are set on the alignment after it is built, because they refer to
                    // sequence indices within it.
                    applyMatesToAlignment(defaultAlignment, simOptions);
                    comAssmDoc = defaultAlignment;
                }
                else {
                    // For sequence lists, pairing is expressed through the list's paired-read
                    // manager instead of per-sequence mates.
                    DefaultSequenceListDocument sequenceList = DefaultSequenceListDocument.forNucleotideSequences((List<NucleotideSequenceDocument>)reads);
                    applyPairedReadsSettings(sequenceList, simOptions);
                    comAssmDoc = sequenceList;
                }
            }

            subListener.beginNextSubtask("Creating document");
            AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(comAssmDoc, subListener);
            // Cancellation is checked after the possibly slow document creation, so a cancel
            // during it still aborts before the result is named or returned.
            if (overallProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // Example name: "On Disk Reference Contig of 10,000 paired-end reads from chr1"; the
            // count is the requested number of reads.
            doc.setName(String.format("%s %s%,d %sreads from %s",
                    createInMemory ? "In Memory" : "On Disk",
                    simOptions.isDeNovoContig() ? "De Novo Contig of " : simOptions.isReferenceContig() ? "Reference Contig of " : "",
                    simOptions.numberOfReads.getValue(),
                    simOptions.pairedEndReads.getValue() ? "paired-end " : "",
                    sequence.getName()
                    ));
            annotatedResults.add(doc);
            // The mutated reference is returned only beside a sequence list; in contig mode it is
            // not added as a separate document.
            if (mutatedDoc != null && !simOptions.isContig()) {
                annotatedResults.add(DocumentUtilities.createAnnotatedPluginDocument(mutatedDoc));
            }
            subListener.setMessage("");
        }
        overallProgress.setMessage("Saving document");
        return annotatedResults;
    }

    /**
     * Builds one random sequence of the minimum read length and adds that same sequence
     * numberOfReads times to a disk-backed list. The seed is used directly, so a seed of 0 still
     * gives a fixed, repeatable sequence here, unlike the other paths.
     */
    private List<AnnotatedPluginDocument> createIdenticalReads(ProgressListener progressListener, SimulatatedReadCreatorOptions simOptions) throws DocumentOperationException {
        List<AnnotatedPluginDocument> annotatedResults;
        int length = simOptions.minimumReadLength.getValue();
        int numberOfReads = simOptions.numberOfReads.getValue();


        // The quality flag decides whether the single read carries the synthetic quality graph
        // from createNucleotideGraph.
        boolean createAssemblyReads = simOptions.includeQuality.getValue();

        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);

        Random random = new Random(simOptions.randomSeed.getValue());

        NucleotideSequenceDocument readDoc;
        String sequence = randomBases(random, length);
        if (createAssemblyReads) {
            readDoc = new DefaultNucleotideGraphSequence(
                    "A",
                    "",
                    sequence,
                    null,
                    createNucleotideGraph(length, 0, 0)
            );
        }
        else {
            readDoc = new DefaultNucleotideSequence("A", sequence);
        }
        // The immutable copy is built once and the same object is added on every iteration.
        ImmutableSequence readSequence = ImmutableSequence.createImmutableSequence(readDoc);

        for (int i = 0; i < numberOfReads; i++) {
            // Progress and cancellation are checked once every 1,000 reads to keep the loop cheap.
            if (i % 1000 == 0) {
                progressListener.setMessage(String.format("Created %,d of %,d reads", i, numberOfReads));
                if (progressListener.setProgress(i, numberOfReads)) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            builder.addSequence(readSequence, ProgressListener.EMPTY);
        }

        annotatedResults = Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(
                builder.toSequenceListDocument(ProgressListener.EMPTY), ProgressListener.EMPTY));
        
        return annotatedResults;
    }

    /**
     * Each base is drawn with equal probability from these four.
     */
    private static final char[] BASES = new char[]{'A', 'G', 'C', 'T'};

    private static char randomBase(Random random) {
        return BASES[random.nextInt(BASES.length)];
    }

    /**
     * Returns a string of exactly number bases; zero gives an empty string.
     */
    private static String randomBases(Random random, int number) {
        StringBuilder result = new StringBuilder(number);
        for (int i = 0; i < number; i++) {
            result.append(randomBase(random));
        }
        return result.toString();
    }

    /**
     * Generates reads for one sequence with the given options and no progress reporting, returning
     * a sequence list with pairing applied. The cast assumes generateReads returned a List, and
     * checked exceptions, including cancellation, are rethrown unchecked.
     */
    public static SequenceListDocument createReads(SequenceDocument sequence, SimulatatedReadCreatorOptions options) {
        int intRandomSeed = options.randomSeed.getValue();

        Random randomGen;
        if (intRandomSeed > 0) {
            randomGen = new Random(intRandomSeed);
        } else {
            randomGen = new Random();
        }

        boolean createInMemory = options.createListInMemory.getValue();
        List<NucleotideSequenceDocument> reads;
        try {
            reads = (List<NucleotideSequenceDocument>)generateReads(createInMemory, "", randomGen, sequence, sequence.getCharSequence(), options, ProgressListener.EMPTY);
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
        DefaultSequenceListDocument sequenceList = DefaultSequenceListDocument.forNucleotideSequences(reads);
        applyPairedReadsSettings(sequenceList, options);
        return sequenceList;
    }

    /**
     * Marks the list as interlaced pairs, so reads 0 and 1, 2 and 3 and so on are mates at the
     * average distance; shadow reads use ReverseForward orientation, otherwise ForwardForward.
     * Lists that are not paired-end are left untouched.
     */
    private static void applyPairedReadsSettings(DefaultSequenceListDocument sequenceList, SimulatatedReadCreatorOptions options) {
        if (options.pairedEndReads.getValue()) {
            int sequenceCount = sequenceList.getNucleotideSequences().size();
            int pairedEndAverageDistance = options.pairedEndAverageDistance.getValue();
            PairedReadManager pairedReadManager = new PairedReadManager(sequenceCount);
            if (options.includeShadowReads.getValue()) {
                pairedReadManager.setInterlaced(pairedEndAverageDistance, PairedReadManager.Orientation.ReverseForward);
            } else {
                pairedReadManager.setInterlaced(pairedEndAverageDistance, PairedReadManager.Orientation.ForwardForward);
            }
            sequenceList.setPairedReadsManager(pairedReadManager);
        }
    }

    /**
     * Pairs alignment rows two at a time, skipping row 0 when it holds the reference. The distance
     * is negated when the first mate starts further right; for example, mates with 500 and 300
     * leading gaps at a 200 distance get -200.
     */
    private static void applyMatesToAlignment(DefaultAlignmentDocument alignmentDocument, SimulatatedReadCreatorOptions options) {
        if (options.pairedEndReads.getValue()) {
            int sequenceCount = alignmentDocument.getNumberOfSequences();
            int pairedEndAverageDistance = options.pairedEndAverageDistance.getValue();
            for (int i = options.isReferenceContig() ? 1 : 0; i < sequenceCount - 1; i+=2) {
                int distance = pairedEndAverageDistance;
                if (alignmentDocument.getSequence(i).getCharSequence().getLeadingGapsLength() > alignmentDocument.getSequence(i + 1).getCharSequence().getLeadingGapsLength()) { // todo: take into account reversed reads!
                    distance = -distance;
                }
                alignmentDocument.setMates(i, i+1, distance);
            }
        }
    }

    /**
     * Core generator. It returns a List of read documents when createInMemory is true, otherwise
     * the built on-disk alignment (contig mode) or sequence list. In paired-end mode reads are
     * produced in pairs at indices 2k and 2k+1, and each second read reuses state saved from the
     * first.
     */
    public static Object generateReads(boolean createInMemory, String docName, Random randomGen, SequenceDocument sequence, CharSequence baseSequence, SimulatatedReadCreatorOptions options, ProgressListener progressListener) throws DocumentOperationException {
        // Normalises the input so the later subSequence result can be cast to
        // SequenceCharSequence.
        baseSequence = SequenceCharSequence.valueOf(baseSequence);
        int numReadsRequested = options.numberOfReads.getValue();
        boolean createContig = options.isContig();
        ProgressListener genProgress = ProgressListener.EMPTY;
        // For on-disk contigs the builder gets 10% of this progress and read generation 90%.
        if (createContig && !createInMemory) {
            List<ProgressListener> listeners = ProgressListener.createSplitProgress(progressListener, new double[]{0.1, 0.9});
            genProgress = listeners.get(0);
            progressListener = listeners.get(1);
        }
        boolean sourceCircular = sequence.isCircular();
        // Exactly one of listBuilder and reads is non-null, chosen by createInMemory; every later
        // branch relies on this.
        SequenceListOnDisk.Builder listBuilder = createInMemory ? null : new SequenceListOnDisk.Builder(true, SequenceDocument.Alphabet.NUCLEOTIDE, createContig, genProgress, numReadsRequested);
        List<NucleotideSequenceDocument> reads = createInMemory ? new ArrayList<NucleotideSequenceDocument>(numReadsRequested) : null;

        int minReadLength = options.minimumReadLength.getValue();
        int maxReadLength = options.maximumReadLength.getValue();
        // Integer midpoint of the length range; the defaults 44 and 66 give 55.
        int averageReadSize = (minReadLength + maxReadLength) / 2;
        boolean reverseReads = options.createReverseReads.getValue();
        boolean introduceReadErrors = options.introduceReadErrors.getValue();
        boolean includeQuality = options.includeQuality.getValue();
        boolean pairedEnd = options.pairedEndReads.getValue();
        boolean createShadowReads = options.includeShadowReads.getValue();
        // Shadow reads reverse one mate of each pair, which the contig path cannot represent, so
        // the combination is rejected before any work is done.
        if (createShadowReads && createContig) {
            throw new DocumentOperationException("Include shadow reads and contig settings not supported together");
        }
        // Stored doubled, so the later nextInt(variance / 2) spans the configured value; the
        // default 25 becomes 50.
        int pairedEndVariance = 2 * options.pairedEndVariance.getValue();
        int pairedEndDistanceWithGap = pairedEnd ? options.pairedEndAverageDistance.getValue() : 0;
        // Gap between the inner ends of two mates, e.g. 200 - 55 = 145; the offset below is then
        // 145 - 25 = 120, the mean shift applied to both mates.
        int pairedEndGap = pairedEnd ? options.pairedEndAverageDistance.getValue() - averageReadSize : 0;
        int pairedEndOffset = pairedEndGap - pairedEndVariance / 2;
        // State carried from the first read of a pair to the second: its centre, its orientation
        // and whether the pair is a shadow pair.
        int lastRawCenter = -1;
        boolean lastReverse = false;
        boolean lastShadow = false;
        boolean nameReadsBasedOnLocation = options.nameReadsBasedOnLocation.getValue();
        int origSequenceLength = baseSequence.length();
        // A circular source is doubled so a read crossing the origin is still one contiguous
        // subSequence; origSequenceLength keeps the real length for all position arithmetic.
        if (sourceCircular) {
            baseSequence = SequenceCharSequence.valueOf(CharSequenceUtilities.repeatedCharSequence(baseSequence, 2).toString()); // Circular
        }
        ImmutableSequence.Builder immutableSequenceBuilder = new ImmutableSequence.Builder();

        CompositeProgressListener progressInfo = new CompositeProgressListener(progressListener, new double[]{1, 9, 10});
        // When names are not location-based, every name is registered up front, in the same order
        // the reads are created below; this is the first progress subtask.
        if (!nameReadsBasedOnLocation) {
            for (int i=0; i<numReadsRequested; i++) {
                // Paired reads are named pair/mate, so i = 0, 1, 2 give "1/1", "1/2", "2/1";
                // unpaired reads use their index.
                String extraName = pairedEnd ? ((i / 2) + 1) + "/" + ((i % 2) + 1) : "" + i;
                String name = docName+("Read " + extraName);
                if (createInMemory) {
                    immutableSequenceBuilder.addName(name);
                } else {
                    listBuilder.addNameOfSequence(name);
                }
                if (i % 10000 == 0) {
                    progressInfo.setMessage(String.format("Set up names of %,d of %,d", i, numReadsRequested));
                    if(progressInfo.setProgress(i, numReadsRequested)) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
            }
        }
        // Coverage and per-start counters exist only for location-based naming and are sized to
        // the unrepeated sequence.
        int[] coverageArray = nameReadsBasedOnLocation ? new int[origSequenceLength] : null;
        progressInfo.beginNextSubtask();
        int[] readCountByStart = nameReadsBasedOnLocation ? new int[origSequenceLength] : null;
        long mutationCount = 0;
        long errorCount = 0;
        long basesGenerated = 0;
        NucleotideSequenceDocument referenceDoc = null;
        // The reference goes into an on-disk contig before any read, so it becomes the first row.
        if (listBuilder != null && createContig && options.isReferenceContig()) {
            listBuilder.addAlignmentReferenceSequence(sequence, ProgressListener.EMPTY);
        }
        // Per read: choose length, choose centre, shift it for pairing, cut the bases, name,
        // mutate, orient, gap-pad for contigs, then store.
        for (int i = 0; i < numReadsRequested; i++) { // Create one read at a time
            if (i % 10000 == 0) {
                progressInfo.setMessage(String.format("Created %,d of %,d", i, numReadsRequested));
                if(progressInfo.setProgress(i, numReadsRequested)) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            // Figure out how long to make our read. By default we use reads between 44 and 66 bp long, with a median of 55.
            int readLength;
            // Rejection sampling: a Gaussian with standard deviation one eighth of the range is
            // redrawn until it falls inside it; for 44 to 66 that is 55 plus or minus 2.75. When
            // min equals max the deviation is zero and the loop always yields that value.
            do {
                // Create a Gaussian random sample with a mean of average read size, and a stdDev of 1/8th of our range.
                readLength = (int)(averageReadSize + (randomGen.nextGaussian() * ((maxReadLength - minReadLength)) / 8f));
            } while (readLength < minReadLength || readLength > maxReadLength);
            // Reads never exceed the source length, which keeps the start clamping below
            // non-negative.
            if (readLength > origSequenceLength) {
                readLength = origSequenceLength;
            }
            basesGenerated += readLength;

            // Figure out if we are creating a shadow read
            boolean read1IsShadow = pairedEnd && createShadowReads && randomGen.nextInt(10) == 0;
            if (pairedEnd && i % 2 == 1) {
                // If it is read2, we need to match whether read1 was shadow too.
                read1IsShadow = lastShadow;
            }
            lastShadow = read1IsShadow;
            int currentPairedEndGap = pairedEndGap;
            int currentPairedEndVariance = pairedEndVariance;
            int currentPairedEndOffset = pairedEndOffset;
            // Shadow pairs sit ten times closer: gap 145 becomes 14, offset 120 becomes 12 and
            // variance 50 becomes 5. The variance is kept at 2 or more so nextInt(variance / 2)
            // still receives a positive bound.
            if (read1IsShadow) {
                int shadowReadFactor = 10;
                currentPairedEndGap /= shadowReadFactor;
                currentPairedEndOffset /= shadowReadFactor;
                currentPairedEndVariance /= shadowReadFactor;
                if (currentPairedEndVariance < 2) {
                    currentPairedEndVariance = 2;
                }
            }
            // For linear sources half the gap is kept free at each end, so paired centres stay far
            // enough from the edges.
            int startPos = sourceCircular ? 0 : currentPairedEndGap;
            // A second mate reuses the first mate's centre; otherwise the centre is uniform in
            // [startPos/2, origLength - startPos/2), e.g. [72, 927) for length 1000 and gap 145.
            int rawStartPos = pairedEnd && i % 2 == 1 ? lastRawCenter : randomGen.nextInt(origSequenceLength - startPos) + startPos / 2;
            // Clamps the centre into the same margins, which matters for second mates whose
            // inherited centre was shifted.
            if (pairedEnd && !sourceCircular) {
                if (rawStartPos < currentPairedEndGap / 2) {
                    rawStartPos = currentPairedEndGap / 2;
                }
                if (rawStartPos > (origSequenceLength - currentPairedEndGap / 2)) {
                    rawStartPos = (origSequenceLength - currentPairedEndGap / 2);
                }
            }
            // Saved before the pair shift below, so both mates start from the same unshifted
            // centre.
            lastRawCenter = rawStartPos;

            // Figure out if this particular read should be reversed
            boolean reverse = reverseReads && !createShadowReads && randomGen.nextBoolean();
            // Both mates of a pair share one orientation.
            if (pairedEnd && i % 2 == 1) {
                reverse = lastReverse;
            }
            // The first mate moves left and the second right from the shared centre, or the
            // opposite when reversed; each moves by offset/2 plus up to variance/2, e.g. 60 plus 0
            // to 24 with the defaults.
            if (pairedEnd) {
                boolean left = i % 2 == 0;
                if (reverse) {
                    left = !left; // reverse reads come from the right side
                }
                if (left) {
                    rawStartPos -= currentPairedEndOffset / 2 + randomGen.nextInt(currentPairedEndVariance / 2);
                }
                else {
                    rawStartPos += currentPairedEndOffset / 2 + randomGen.nextInt(currentPairedEndVariance / 2);
                }
            }

            // Work out where our read will start in our actual sequence (not the extended sequence if it is circular)
            int startInOriginal = rawStartPos - readLength / 2;

            // For circular sources the start is wrapped into [0, length), and the doubled sequence
            // covers a read that runs past the end.
            if (sourceCircular) {
                while (startInOriginal < 0) {
                    startInOriginal+=origSequenceLength;
                }
                while (startInOriginal >= origSequenceLength) {
                    startInOriginal-=origSequenceLength;
                }
            }
            else {
                // For linear sources the start is clamped so the whole read fits; readLength is at
                // most the sequence length, so the result stays non-negative.
                if (startInOriginal < 0) {
                    startInOriginal = 0;
                }
                if (startInOriginal + readLength > origSequenceLength) {
                    startInOriginal = origSequenceLength - readLength;
                }
            }

            // Get the actual read sequence
            SequenceCharSequence read = (SequenceCharSequence) baseSequence.subSequence(startInOriginal, startInOriginal + readLength);
            // Kept only so logging can show the bases before errors were added.
            SequenceCharSequence unmodifiedRead = read;
            // Recorded before the shadow rule, so the next mate inherits the random orientation
            // and not the shadow one.
            lastReverse = reverse;


            // Name the sequence
            String extraName = pairedEnd ? ((i / 2) + 1) + "/" + ((i % 2) + 1) : "" + i;
            String name = docName + ("Read " + extraName);

            // With shadow reads, one read of each pair is reversed
            if (createShadowReads) {
                if (read1IsShadow) {
                    if (i % 2 == 1) {
                        reverse = true;
                    }
                }
                else {
                    if (i % 2 == 0) {
                        reverse = true;
                    }
                }
            }

            if (nameReadsBasedOnLocation) {
                // Location names look like "1200#0", "1200#1": the start position and how many
                // earlier reads began there.
                name = "" + startInOriginal + "#"+readCountByStart[startInOriginal]++;

                if (reverse) {
                    name = name + " (reversed)";
                }
                // Adds one to the coverage of each base the read spans, wrapping indices past the
                // end for circular sources.
                for (int j=0; j<readLength; j++) { // Update coverage counts
                    int index = startInOriginal + j;
                    if (sourceCircular && index >= origSequenceLength) {
                        index -= origSequenceLength;
                    }
                    coverageArray[index]++;
                }
            }

            // Mutate our read
            if (introduceReadErrors) {
                AtomicInteger mutations = new AtomicInteger();
                // For linear sources no errors are placed within 10 bases of either reference end;
                // a read starting at 3 may only change from its position 7 on.
                int allowedErrorStart = Math.max(10 - startInOriginal, 0); // don't introduce errors near the ends of the reference sequence
                int allowedErrorEnd = Math.min(origSequenceLength - startInOriginal - 10, read.length());
                if (sourceCircular) {
                    allowedErrorStart = 0;
                    allowedErrorEnd = read.length();
                }

                // In contig mode insertions are suppressed and deletions become gaps, so the read
                // keeps its alignment columns.
                read = SequenceCharSequence.valueOf(introduceErrors(read, randomGen, options.readErrorOptions, mutations, allowedErrorStart, allowedErrorEnd, options.isContig()).toString());
                errorCount += mutations.get();
                // Counts reads with at least one error, separately from the total number of error
                // bases.
                if (mutations.get() > 0) {
                    mutationCount++;
                }
            }


            // In sequence lists a reversed read is stored as its reverse complement. In contigs
            // the bases stay in reference orientation and only the name marks it reversed, unless
            // the location name already says so.
            if (reverse) {
                if (!options.isContig()) {
                    read = (SequenceCharSequence) SequenceUtilities.reverseComplement(read);
                }
                else {
                    if (!nameReadsBasedOnLocation) {
                        name = SequenceExtractionUtilities.getReversedSequenceName(name);
                    }
                }
            }
            if (logSourceAndAdjusted) {
                    String source = unmodifiedRead.toString();
                    if (reverse) {
                        source = SequenceUtilities.reverseComplement(source).toString();
                    }
                    name += "source=" + source;
                    name += " adjusted=" + read.toString();
                }
            // Stores the final bases in compact form before they are wrapped in a document.
            read = SequenceCharSequence.valueOf(SequenceBuilder.createCompactCharSequence(read.getInternalCharSequence()));


            // Contig reads are padded with gaps to span the whole reference. If the read would run
            // past the end, the overflow is taken from the leading gaps: length 1000, start 980
            // and 50 bases give 950 leading gaps and no trailing gaps.
            if (options.isContig()) {
                int leadingGaps = startInOriginal;
                int trailingGaps = origSequenceLength - startInOriginal - read.length();
                if (trailingGaps < 0) {
                    leadingGaps += trailingGaps;
                    trailingGaps = 0;
                }
                read = SequenceCharSequence.withTerminalGaps(leadingGaps, read, trailingGaps);
            }

            NucleotideSequenceDocument readDoc = null;
            if (includeQuality) {
                // The quality graph must match the read's gap layout, so its length and gaps are
                // taken from the padded read.
                NucleotideGraph nucleotideGraph = createNucleotideGraph(read.length(), read.getLeadingGapsLength(), read.getTrailingGapsLength());
                if (!createInMemory) {
                    readDoc = new DefaultNucleotideGraphSequence(
                            name,
                            null,
                            read,
                            null,
                            nucleotideGraph
                    );
                    // On-disk paired contigs add nothing on the first mate; on the second mate
                    // both are added together, with the previous read as its mate and a distance
                    // signed by orientation.
                    if (createContig) {
                        if (pairedEnd) {
                            if (i % 2 == 1) {
                                int distance = reverse ? -pairedEndDistanceWithGap : pairedEndDistanceWithGap;
                                listBuilder.addSequenceWithMate(referenceDoc, readDoc, distance, -distance, ProgressListener.EMPTY);
                            }
                        }
                        else {
                            listBuilder.addSequence(readDoc, ProgressListener.EMPTY);
                        }
                    }
                    else {
                        listBuilder.addSequence(readDoc, ProgressListener.EMPTY);
                    }
                }
                else {
                    // In memory, location-named reads are made immutable one by one, while the
                    // others go through the shared builder whose names were registered earlier.
                    if (nameReadsBasedOnLocation) {
                        DefaultNucleotideGraphSequence nucleotideGraphSequence = new DefaultNucleotideGraphSequence(
                                name,
                                null,
                                read,
                                null,
                                nucleotideGraph
                        );
                        readDoc = (NucleotideSequenceDocument)ImmutableSequence.createImmutableSequence(nucleotideGraphSequence, true);
                    }
                    else {
                        readDoc = (NucleotideSequenceDocument)immutableSequenceBuilder.createNucleotideGraphSequence(name, read, nucleotideGraph);
                    }
                }
            }
            else {
                if (!createInMemory) {
                    readDoc = new DefaultNucleotideSequence(name, read);
                    if (createContig) {
                        if (pairedEnd) {
                            if (i % 2 == 1) {
                                int distance = reverse ? -pairedEndDistanceWithGap : pairedEndDistanceWithGap;
                                listBuilder.addSequenceWithMate(referenceDoc, readDoc, distance, -distance, ProgressListener.EMPTY);
                            }
                        }
                        else {
                            listBuilder.addSequence(readDoc, ProgressListener.EMPTY);
                        }
                    }
                    else {
                        listBuilder.addSequence(readDoc, ProgressListener.EMPTY);
                    }
                }
                else {
                    if (nameReadsBasedOnLocation) {
                        DefaultNucleotideSequence nucleotideGraphSequence = new DefaultNucleotideSequence(
                                name,
                                read
                        );
                        readDoc = (NucleotideSequenceDocument)ImmutableSequence.createImmutableSequence(nucleotideGraphSequence, true);
                    }
                    else {
                        readDoc = (NucleotideSequenceDocument)immutableSequenceBuilder.createNucleotideSequence(name, read);
                    }

                }
            }





            // Holds the read just made, so the next iteration can pass it as the first mate.
            referenceDoc = readDoc;

            if (createInMemory) {
                reads.add(readDoc);
            }
        }
        // Only with location naming: logs mean coverage, error totals and the error rate per
        // generated base; coverage values of 999 or more fall in the last histogram bin.
        if (coverageArray != null) {
            int[] countCount = new int[1000];
            long globalCoverage = 0;
            for (int coverage: coverageArray) {
                globalCoverage += coverage;
                if (coverage >= countCount.length) {
                    coverage = countCount.length - 1;
                }
                countCount[coverage]++;
            }
            DebugLog.log("Mean Coverage=%1.2f. Introduced %,d errors in %,d of %,d reads. Error rate=%1.2f%%",
                    new Object[]{(double)globalCoverage / (origSequenceLength), errorCount, mutationCount, numReadsRequested, (100.0*errorCount / basesGenerated)});

        }

        // Final progress subtask, spent building the returned document.
        progressInfo.beginNextSubtask("Creating " + (createContig ? " Contig" : "Sequence List"));
        if (createInMemory) {
            return reads;
        }
        else if (createContig) {
            return listBuilder.toAlignmentDocument(progressInfo);
        }
        else {
            return listBuilder.toSequenceList(progressInfo);
        }
    }

    /**
     * Quality-only graph with no chromatogram data. Quality rises from 6 at each end by 3 per base
     * and is 31 from ten bases in; for length 100, positions 0, 3 and 8 give 6, 15 and 30, and
     * position 99 gives 6 again.
     */
    private static NucleotideGraph createNucleotideGraph(final int length, final int leadingGaps, final int trailingGaps) {
        return new ExtendedNucleotideGraph() {
            public int getChromatogramValue(int position, int channel) throws IndexOutOfBoundsException {
                return 0;
            }

            public boolean hasChromatogramValues(int channel) {
                return false;
            }

            public int getChromatogramPositionForResidue(int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
                return 0;
            }

            public boolean hasChromatogramPositionsForResidues() {
                return false;
            }

            public int getSequenceQuality(int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
                int distFromEnd = Math.min(position, length - 1 - position);
                if (distFromEnd <= 8) {
                    return 6 + 3 * distFromEnd;
                }
                else {
                    return 31;
                }
            }

            public boolean hasSequenceQualities() {
                return true;
            }

            public int getSequenceLength() {
                return length;
            }

            public int getChromatogramLength() {
                return 0;
            }

            public int getLeadingGapsLength() {
                return leadingGaps;
            }

            public int getTrailingGapsLength() {
                return trailingGaps;
            }
        };
    }

    /**
     * A range of 0 always returns 0, which callers treat as a hit; a rate divided down to 0
     * therefore causes an error at every position.
     */
    private static int randomIndex(Random randomGen, int range) {
        if (range == 0) {
            return 0;
        }
        return randomGen.nextInt(range);
    }

    /**
     * Walks the allowed window base by base and, with one-in-N chances, applies at most one event
     * per position, tried in order: a change, an insertion (not in contig mode), then a deletion.
     * The error bases are reported through totalErrors, and a changed sequence is returned
     * compacted.
     */
    private static SequenceCharSequence introduceErrors(SequenceCharSequence sequenceCS, Random randomGen, SimulatatedReadCreatorOptions.ErrorRateOptions errorRateOptions, AtomicInteger totalErrors, int allowedErrorStart, int allowedErrorEnd, boolean isContig) {
        final int CHUNK = 10000;
        int mutationCount = 0;
        int endMutationChanceIncrease = errorRateOptions.errorRateEndDivider.getValue();
        int baseChangeErrorRate = errorRateOptions.baseChangeErrorRate.getValue();
        int baseInsertionErrorRate = errorRateOptions.baseInsertionErrorRate.getValue();
        int baseDeletionErrorRate = errorRateOptions.baseDeletionErrorRate.getValue();
        int maxInsertionSize = errorRateOptions.maxInsertionSize.getValue();
        int maxDeletionSize = errorRateOptions.maxDeletionSize.getValue();
        int baseChangeMaxSize = errorRateOptions.baseChangeMaxSize.getValue();
        // The excluded tail is stored as a length so the window end moves with insertions and
        // deletions.
        int rightEdgeLength = sequenceCS.length() - allowedErrorEnd;
        assert allowedErrorStart >= 0;
        assert allowedErrorEnd <= sequenceCS.length();
        assert sequenceCS.length() > 0;
        // The bound is recomputed each pass because edits change the length; a position after an
        // insertion falls on the inserted bases.
        for (int i = allowedErrorStart; i < sequenceCS.length() - rightEdgeLength; i++) {
            // Whenever the count is a nonzero multiple of 10,000, the edited sequence is rebuilt
            // from its plain string form.
            if (mutationCount != 0) {
                if (mutationCount % CHUNK == 0) {
                    sequenceCS = SequenceCharSequence.valueOf(sequenceCS.toString());
                }
            }
            // Errors become more likely close to either end of the sequence
            int chanceDivider = 1;
            // Distance to the nearest end of the current sequence; with divider 10, position 2
            // gets divider 8, so a 1-in-1000 rate becomes 1 in 125.
            int distanceFromNearestEnd = Math.min(i, sequenceCS.length() - 1 - i);
            if (distanceFromNearestEnd < endMutationChanceIncrease) {
                chanceDivider = endMutationChanceIncrease - distanceFromNearestEnd;
            }
            if (baseChangeErrorRate > 0 && randomIndex(randomGen, baseChangeErrorRate / chanceDivider) == 0) {
                // The replaced run never extends past the end; the replacement length is drawn
                // separately from 1 to the maximum size.
                int sizeOfDeleted = randomGen.nextInt(Math.min(sequenceCS.length() - i, baseChangeMaxSize)) + 1;
                int sizeOfInserted = randomGen.nextInt(baseChangeMaxSize) + 1;
            	// In contigs the replacement is capped at the replaced length so later bases keep
            	// their columns.
            	if(isContig && sizeOfInserted > sizeOfDeleted) {
                    // Don't shift positions when creating contigs/alignments
            		sizeOfInserted = sizeOfDeleted;
                    if(sizeOfInserted == 0) {
                        sizeOfDeleted = 1;
                        sizeOfInserted = 1;
                    }
            	}
                // base change
                sequenceCS = sequenceCS.delete(i, i + sizeOfDeleted).insert(i, randomBases(randomGen, sizeOfInserted));

                // Any shortfall is filled with gaps; replacing 3 bases with 1 inserts 2 gaps.
                if (isContig && sizeOfDeleted > sizeOfInserted) {
                    for (int j=0; j<sizeOfDeleted - sizeOfInserted; j++) {
                        sequenceCS = sequenceCS.insert(i, "-");
                    }
                }
                // A change counts as many error bases as the longer of the removed and inserted
                // runs.
                mutationCount += Math.max(sizeOfDeleted, sizeOfInserted);
            }
            else if (!isContig && baseInsertionErrorRate > 0 && randomIndex(randomGen, baseInsertionErrorRate / chanceDivider) == 0) {
                // base insertion
                int sizeOfInsert = randomGen.nextInt(maxInsertionSize)+1;
                sequenceCS = sequenceCS.insert(i, randomBases(randomGen, sizeOfInsert));
                mutationCount+= sizeOfInsert;
            }
            else if (baseDeletionErrorRate > 0 && randomIndex(randomGen, baseDeletionErrorRate / chanceDivider) == 0) {
                // Deletion length is bounded by the bases left and by the maximum size; in contigs
                // the removed bases are replaced by gaps.
                int sizeOfDeletion = randomGen.nextInt(Math.min(sequenceCS.length() - i, maxDeletionSize)) + 1;
                // base deletion
                sequenceCS = sequenceCS.delete(i, i + sizeOfDeletion);
                if (isContig) {
                    for (int j=0; j<sizeOfDeletion; j++) {
                        sequenceCS = sequenceCS.insert(i, "-");
                    }
                }
                mutationCount+=sizeOfDeletion;
            }
        }
        // The caller may pass null when it does not need the count.
        if (totalErrors != null) {
            totalErrors.set(mutationCount);
        }
        if (mutationCount > 0) {
            sequenceCS = SequenceBuilder.createCompactCharSequence(sequenceCS.toString(), false);
        }
        return sequenceCS;
    }



    /**
     * Settings for the operation and for direct createReads callers; the fields are read directly
     * by the generator. The genome length given to the constructor only drives the coverage label.
     */
    public static class SimulatatedReadCreatorOptions extends Options {
        public IntegerOption numberOfReads;
        public IntegerOption minimumReadLength;
        public IntegerOption maximumReadLength;
        public BooleanOption introduceReadErrors;
        public IntegerOption randomSeed;
        public BooleanOption nameReadsBasedOnLocation;
        public BooleanOption createReverseReads;
        public BooleanOption mutateReference;
        public ErrorRateOptions readErrorOptions;
        public ErrorRateOptions referenceErrorOptions;
        public BooleanOption includeQuality;
        public BooleanOption pairedEndReads;
        public BooleanOption includeShadowReads;
        public IntegerOption pairedEndAverageDistance;
        public IntegerOption pairedEndVariance;
        public RadioOption docType;
        /**
         * Choices of the docType radio option; both contig choices make isContig true.
         */
        public static final OptionValue SEQUENCE_LIST = new OptionValue("sequenceList", "Sequence List");
        public static final OptionValue REFERENCE_CONTIG = new OptionValue("referenceContig", "Reference Contig (insertions unsupported)");
        public static final OptionValue DE_NOVO_CONTIG = new OptionValue("deNovoContig", "De Novo Contig (insertions unsupported)");
        /**
         * Read-only label showing the expected average coverage.
         */
        private Options.Option<String, ? extends JComponent> coverageLabel;
        private final long genomeLength;
        /**
         * Private, but read directly by the enclosing class.
         */
        private BooleanOption createListInMemory;
        public Options.BooleanOption createIdenticalSequences;


        /**
         * Builds all options and wires the dependencies between them; updateErrorRateEnabled and
         * updateCoverageLabel run once here and again on every later change.
         */
        public SimulatatedReadCreatorOptions(long genomeLength) {
            this.genomeLength = genomeLength;
            // Zero means unseeded in the normal paths.
            randomSeed = addIntegerOption("randomSeed", "Random Seed (0=no seed)", 0, 0, Integer.MAX_VALUE);

            numberOfReads = addIntegerOption("numberOfReads", "Number of Reads", 10000, 1, Integer.MAX_VALUE);
            minimumReadLength = addIntegerOption("minimumReadLength", "Minimum Read Length", 44, 1, Integer.MAX_VALUE);
            maximumReadLength = addIntegerOption("maximumReadLength", "Maximum Read Length", 66, 1, Integer.MAX_VALUE);
            // The placeholder text is replaced by updateCoverageLabel whenever the genome length
            // is positive.
            coverageLabel = addLabel("xx");

            createListInMemory = addBooleanOption("createListInMemory", "Create in-memory sequence list", false);

            nameReadsBasedOnLocation = addBooleanOption("nameReadsBasedOnLocation", "Name reads based on location", false);
            nameReadsBasedOnLocation.setDescription("Gives reads names matching the location they came from.");

            createReverseReads = addBooleanOption("createReverseReads", "Create reverse reads", true);

            includeQuality = addBooleanOption("includeQuality", "Include Quality", false);
            introduceReadErrors = addBooleanOption("introduceReadErrors", "Introduce Errors in Reads", true);

            createIdenticalSequences = addBooleanOption("createIdenticalSequences", "Create identical sequences (faster)", false);
            
            // Read errors use the lighter profile; referenceErrorOptions uses the heavier one.
            readErrorOptions = new ErrorRateOptions(false);

            // Places the paired-end checkbox, distance and variance on one row.
            beginAlignHorizontally(null, false);
            pairedEndReads = addBooleanOption("pairedEndReads", "Paired End Reads", false);
            this.pairedEndAverageDistance = addIntegerOption("pairedEndAverageDistance", "Min", 200);
            this.pairedEndVariance = addIntegerOption("pairedEndVariance", "Variance", 25);
            endAlignHorizontally();
            includeShadowReads = addBooleanOption("includeShadowReads", "Include Shadow Reads", false);
            // Shadow reads, distance and variance are enabled only while paired-end reads are
            // checked.
            pairedEndReads.addDependent(includeShadowReads, true);
            pairedEndReads.addDependent(pairedEndAverageDistance, true);
            pairedEndReads.addDependent(pairedEndVariance, true);
            docType = addRadioOption("docType", "Create", Arrays.asList(SEQUENCE_LIST, REFERENCE_CONTIG, DE_NOVO_CONTIG), SEQUENCE_LIST, Alignment.VERTICAL_ALIGN);

            referenceErrorOptions = new ErrorRateOptions(true);

            addChildOptions("ReadErrors", "Read Errors", "", readErrorOptions, true);

            mutateReference = addBooleanOption("mutateRef", "Mutate Reference Sequence First", false);
            addChildOptions("RefErrors", "Reference Sequence Mutations", "", referenceErrorOptions, true);

            // Error panels follow their enabling checkboxes from the start, not only after the
            // first change.
            updateErrorRateEnabled();

            updateCoverageLabel();
            addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    updateErrorRateEnabled();
                    updateCoverageLabel();
                }
            });

            // Checking identical sequences disables these options, since that mode ignores them.
            List<Option> disabledOptions = Arrays.asList((Option)introduceReadErrors, createReverseReads, nameReadsBasedOnLocation, createListInMemory, maximumReadLength, pairedEndReads, includeShadowReads, docType);
            for (Option option : disabledOptions) {
                createIdenticalSequences.addDependent(option, false);                                               
            }

            
        }
        /**
         * Guards against re-entry: setting the label value can fire the change listener, which
         * calls this method again.
         */
        private boolean updatingcoverage = false;
        private void updateCoverageLabel() {
            if (updatingcoverage) {
                return;
            }
            updatingcoverage = true;
            // Example: lengths 44 and 66 give 55, and 10,000 reads give 550,000 bases; against
            // 1,000,000 bases the label reads 0.55. With genome length 0 the label is left
            // unchanged.
            double averageLength = (((Integer)minimumReadLength.getValue()).intValue() + ((Integer)maximumReadLength.getValue()).intValue()) / 2.0;
            double totalBases = averageLength * numberOfReads.getValue();
            if (genomeLength > 0) {
                double coverage = totalBases / genomeLength;
                coverageLabel.setValue(String.format("Average Coverage: %1.2f", coverage));
            }
            updatingcoverage = false;
        }

        /**
         * Rejects a minimum above the maximum, which would make the read-length sampling loop
         * never finish; null means valid.
         */
        public String verifyOptionsAreValid() {
            if ((Integer)minimumReadLength.getValue() > (Integer)maximumReadLength.getValue()) {
                return "Minimum read length (" + minimumReadLength.getValue() + ") can't be greater than maximum read length (" + maximumReadLength.getValue() + ")";
            }
            return null;
        }

        public boolean isSequenceList() {
            return docType.getValue().equals(SEQUENCE_LIST);
        }
        
        public boolean isReferenceContig() {
            return docType.getValue().equals(REFERENCE_CONTIG);
        }

        public boolean isDeNovoContig() {
            return docType.getValue().equals(DE_NOVO_CONTIG);
        }

        /**
         * True for both reference and de novo contigs.
         */
        public boolean isContig() {
            return !docType.getValue().equals(SEQUENCE_LIST);
        }

        private void updateErrorRateEnabled() {
            readErrorOptions.setEnabled(introduceReadErrors.getValue());
            referenceErrorOptions.setEnabled(mutateReference.getValue());
        }

        /**
         * Each rate means a one-in-N chance per base before the end boost; 0 turns that kind of
         * error off, and each size is the largest event length.
         */
        public static class ErrorRateOptions  extends Options {
            public IntegerOption maxInsertionSize;
            public IntegerOption maxDeletionSize;
            public IntegerOption baseChangeErrorRate;
            public IntegerOption baseInsertionErrorRate;
            public IntegerOption baseDeletionErrorRate;
            public IntegerOption errorRateEndDivider;
            public IntegerOption baseChangeMaxSize;

            private ErrorRateOptions(boolean isReference) {
                // The reference profile is ten times more frequent and allows larger events. Its
                // end divider of 1 gives no extra errors near the ends, while reads use 10.
                baseChangeErrorRate = addIntegerOption("baseChangeErrorRate", "Base Change Chance", isReference ? 100 : 1000, 0, Integer.MAX_VALUE);
                baseChangeMaxSize = addIntegerOption("baseChangeMaxSize", "Maximum Size of Base Changes", isReference ? 3 : 1, 1, Integer.MAX_VALUE);
                baseInsertionErrorRate = addIntegerOption("baseInsertionErrorRate", "Base Insertion Chance", isReference ? 500 : 5000, 0, Integer.MAX_VALUE);
                maxInsertionSize = addIntegerOption("baseInsertionMaxSize", "Maximum Size of Insertions", isReference ? 20 : 1, 1, Integer.MAX_VALUE);
                baseDeletionErrorRate = addIntegerOption("baseDeletionErrorRate", "Base Deletion Chance", isReference ? 500 : 5000, 0, Integer.MAX_VALUE);
                maxDeletionSize = addIntegerOption("baseDeletionMaxSize", "Maximum Size of Deletions", isReference ? 20 : 1, 1, Integer.MAX_VALUE);
                errorRateEndDivider = addIntegerOption("increaseErrorsNearEnds", "Chance divider near ends", isReference ? 1 : 10, 1, Integer.MAX_VALUE);
            }
        }


    }

}
