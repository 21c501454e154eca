/*
 * Generates simulated sequencing reads from the selected nucleotide sequences, either as a flat
 * sequence list or as a contig alignment, under options for read count, length spread, errors,
 * orientation, pairing and grouping. performOperation reads the options, strips gaps from each
 * input, may mutate it, and hands SourceSequence wrappers to createReads. createReads samples a
 * start, length and orientation for each read, cuts it from the source, adds errors through
 * introduceErrors and feeds it to an in-memory list or an on-disk builder. performOperation then
 * wraps the reads as a list paired by applyPairedReadSettings or as an alignment paired by
 * applyMatesToAlignment. A Random seeded from the options drives the sampling, so a nonzero seed
 * makes a run repeatable, while SimulatatedReadCreatorOptions holds the settings, rejects bad
 * combinations and shows the expected coverage.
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

/**
 * Document operation on the Sequence menu that takes nucleotide sequences and returns simulated
 * read documents; its settings object is SimulatatedReadCreatorOptions and all work starts in
 * performOperation.
 */
public class SimulatedReadCreator extends DocumentOperation {
    /**
     * When true, createReads appends each read's untouched source slice and its final bases to the
     * read name so a read can be checked against its origin; being static, the flag applies to
     * every run in the process.
     */
    public static boolean includeSourceInNames = false;

    @Override
    public double getFractionOfTimeToSaveResults() {
        // Saving the results is budgeted at 5% of the operation's progress.
        return .05;
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Create Simulated Reads (dev only)").setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence);
    }

    @Override
    public String getHelp() {
        return "Creates some simulated assembly reads";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts from one up to Integer.MAX_VALUE nucleotide sequence documents.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true)};
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // With no selection to measure, a fixed reference length of 1,000,000 feeds the coverage
        // label; the defaults of 10,000 reads of 90 bases then show 0.90.
        return new SimulatatedReadCreatorOptions(1000000);
    }

    @Override
    public Options getOptions(final AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Sums the lengths of the selected sequence documents for the coverage label; documents of
        // other classes, or whose length field is not an Integer, add nothing, and an empty
        // selection gives 0, which hides the coverage text.
        long totalSequenceLength = 0;
        for (AnnotatedPluginDocument document : documents) {
            if (SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                Object sequenceLength = document.getFieldValue(DocumentField.SEQUENCE_LENGTH);
                if (sequenceLength instanceof Integer) {
                    totalSequenceLength += (Integer) sequenceLength;
                }
            }
        }
        return new SimulatatedReadCreatorOptions(totalSequenceLength);
    }

    /**
     * Produces one result per input sequence, or a single result when the weighted one-list option
     * is on, and returns the annotated documents to add; a cancel during creation surfaces as
     * DocumentOperationException.Canceled.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments,
                                                          ProgressListener _progressListener,
                                                          final Options options) throws DocumentOperationException {
        final List<AnnotatedPluginDocument> resultsToAdd = new ArrayList<AnnotatedPluginDocument>();
        SimulatatedReadCreatorOptions readCreatorOptions = (SimulatatedReadCreatorOptions) options;
        // Identical-reads mode ignores the selection and returns the single list made by
        // createIdenticalReads.
        if (readCreatorOptions.createIdenticalSequences.getValue()) {
            return createIdenticalReads(_progressListener, readCreatorOptions);
        }

        List<SequenceDocument> nucleotideSequences = SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        // Progress is split evenly, one subtask per input sequence.
        CompositeProgressListener progress = new CompositeProgressListener(_progressListener, nucleotideSequences.size());
        for (SequenceDocument sequenceDocument : nucleotideSequences) {
            progress.beginSubtask();
            // Gaps are stripped so read offsets are positions in the plain sequence; the reference
            // member of an in-memory reference contig is this ungapped document.
            SequenceDocument unalignedDoc = SequenceExtractionUtilities.removeGaps(sequenceDocument);
            SequenceCharSequence sequence = unalignedDoc.getCharSequence();
            // A positive seed gives a fixed Random, and 0 gives an unseeded one; a fresh Random is
            // made for each input, so with a fixed seed every input draws the same number stream.
            final int initialSeed = (Integer) readCreatorOptions.randomSeed.getValue();
            final Random seed = initialSeed > 0 ? new Random(initialSeed) : new Random();

            NucleotideSequenceDocument mutatedRef = null;
            // Mutation replaces the sequence that reads are cut from; the mutated copy is also
            // returned as its own document when the result is a list.
            if (readCreatorOptions.mutateReference.getValue()) {
                AtomicInteger numMuatations = new AtomicInteger();

                // A positive n makes deterministic substitutions through mutateEveryNthChar, and 0
                // falls back to random errors.
                int mutateEveryNth = (Integer) readCreatorOptions.mutateEveryNthChar.getValue();
                if (mutateEveryNth > 0) {
                    sequence = mutateEveryNthChar(sequence, mutateEveryNth);
                } else {
                    // Errors may fall anywhere from 0 to the full length, and in contig mode
                    // introduceErrors keeps the length fixed by using gaps; the count comes back
                    // through numMuatations for the name below.
                    sequence = introduceErrors(sequence, seed, readCreatorOptions.referenceErrorOptions, numMuatations, 0, sequence.length(), readCreatorOptions.isContig());
                }
                mutatedRef = new DefaultNucleotideSequence("Mutated " + unalignedDoc.getName() + " with " + StringUtilities.commaFormat(numMuatations.get()) + " mutated bases", sequence);
            }

            // Read creation takes 80% of this input's progress and document creation the remaining
            // 20%.
            final CompositeProgressListener documentProgress = new CompositeProgressListener(progress, new double[]{8, 2});
            // With several inputs each read name is prefixed by its input's name, so names differ
            // between the results.
            String rootName = (nucleotideSequences.size() > 1 ? unalignedDoc.getName() + " " : "");
            SequenceDocument createdDocument = null;
            boolean createInMemory = readCreatorOptions.createListInMemory.getValue();
            long logTime = com.nordedex.geneious.common.b.b.a();
            // One source by default; the weighted option swaps in every input, and createReads
            // then picks a source for each read in proportion to its length. Those sources use
            // each document's own characters, not the gap-stripped copy.
            List<SourceSequence> sourceSequences = Collections.singletonList(new SourceSequence(unalignedDoc, sequence));
            if (readCreatorOptions.createOneListFromWeightedReferences.getValue()) {
                sourceSequences = new ArrayList<SourceSequence>();
                for (SequenceDocument document : nucleotideSequences) {
                    sourceSequences.add(new SourceSequence(document, document.getCharSequence()));
                }
            }
            // createReads returns either an alignment document or a list of read documents,
            // depending on the options.
            Object createdDoc = createReads(createInMemory, rootName, seed, sourceSequences, readCreatorOptions, documentProgress);
            com.nordedex.geneious.common.b.b.a(logTime, 1000, "Create reads document " + createdDoc.getClass());
            PluginDocument resultDocument;
            // An alignment comes back only when a contig was built on disk, hence the assertion
            // that the in-memory option is off.
            if (createdDoc instanceof DefaultAlignmentDocument) {
                assert !readCreatorOptions.createListInMemory.getValue();
                createdDocument = (DefaultAlignmentDocument) createdDoc;
                ((DefaultAlignmentDocument) createdDocument).setContig(true);
                resultDocument = (DefaultAlignmentDocument)createdDocument;
            } else {
                @SuppressWarnings("unchecked")List<NucleotideSequenceDocument> reads = (List<NucleotideSequenceDocument>) createdDoc;
                // An in-memory contig must be assembled here; createReads has already padded each
                // read with terminal gaps to its offset, so the members line up without further
                // placement.
                if (readCreatorOptions.isContig()) {
                    // One extra slot holds the reference, which must come first for a reference
                    // contig.
                    SequenceDocument[] sequencesAsMembers = new SequenceDocument[readCreatorOptions.isReferenceContig() ? (reads.size() + 1) : reads.size()];
                    int index = 0;
                    if (readCreatorOptions.isReferenceContig()) {
                        sequencesAsMembers[index++] = unalignedDoc;
                    }
                    for (NucleotideSequenceDocument read : reads) {
                        sequencesAsMembers[index++] = read;
                    }
                    DefaultAlignmentDocument alignmentDocument = new DefaultAlignmentDocument(sequencesAsMembers, null, null, null);
                    alignmentDocument.setContig(true);
                    if (readCreatorOptions.isReferenceContig()) {
                        // Index 0 is the reference, matching applyMatesToAlignment, which starts
                        // pairing at index 1 for reference contigs.
                        alignmentDocument.setContigReferenceSequenceIndex(0);
                    }
                    applyMatesToAlignment(alignmentDocument, readCreatorOptions);
                    resultDocument = alignmentDocument;
                } else {
                    // Any non-alignment result is treated as a flat list, with consecutive reads
                    // marked as mates when pairing is on.
                    DefaultSequenceListDocument sequenceListDocument = DefaultSequenceListDocument.forNucleotideSequences(reads);
                    applyPairedReadSettings(sequenceListDocument, readCreatorOptions);
                    resultDocument = sequenceListDocument;
                }

            }
            // Starts the second, 20% subtask of this input.
            documentProgress.beginNextSubtask("Creating document");
            AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(resultDocument, documentProgress);
            // Canceling is checked after document creation so a cancel during it ends the
            // operation instead of adding a partial result.
            if(progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            String sourceDocumentName = unalignedDoc.getName();
            // In one-list mode the name credits the selection: the single selected document's
            // name, or for example "3 sequences".
            if (readCreatorOptions.createOneListFromWeightedReferences.getValue() && sourceSequences.size() > 1) {
                if (annotatedDocuments.length == 1) {
                    sourceDocumentName = annotatedDocuments[0].getName();
                } else {
                    sourceDocumentName = sourceSequences.size() + " sequences";
                }
            }
            // Builds names such as "In Memory Reference Contig of 10,000 paired-end reads from
            // chr1", with the count formatted by %,d.
            document.setName(String.format("%s%s%,d %sreads from %s", createInMemory ? "In Memory " : "", readCreatorOptions.isDeNovoContig() ? "De Novo Contig of " : (readCreatorOptions.isReferenceContig() ? "Reference Contig of " : ""), readCreatorOptions.numberOfReads.getValue(), readCreatorOptions.pairedEndReads.getValue() ? "paired-end " : "", sourceDocumentName));
            resultsToAdd.add(document);

            // The mutated reference is returned separately only for list results.
            if (mutatedRef != null && !readCreatorOptions.isContig()) {
                resultsToAdd.add(DocumentUtilities.createAnnotatedPluginDocument(mutatedRef));
            }
            // a single list has already been created from all references
            if (readCreatorOptions.createOneListFromWeightedReferences.getValue()) {
                // One-list mode has consumed every input in its first pass, so the loop stops.
                break;
            }
            // Clears this input's message before the next input starts.
            documentProgress.setMessage("");
        }

        progress.setMessage("Saving document");
        return resultsToAdd;
    }

    /**
     * Replaces positions 0, n, 2n and so on: A or a becomes T and any other character becomes A.
     * For n=3, "ACGTAC" becomes "TCGAAC".
     */
    private SequenceCharSequence mutateEveryNthChar(SequenceCharSequence sequence, int everyNth) {
        StringBuilder mutatedSeq = new StringBuilder(sequence.length());
        for (int i=0; i<sequence.length(); i++) {
            char base = sequence.charAt(i);
            // Position 0 always matches, so the first character is always replaced.
            if (i % everyNth == 0) {
                if (base == 'A' || base == 'a') {
                    base = 'T';
                } else  {
                    base = 'A';
                }
            }
            mutatedSeq.append(base);
        }
        return SequenceCharSequence.valueOf(mutatedSeq.toString());
    }

    /**
     * Builds a list of listSize copies of one random sequence, whose length is taken from
     * minimumReadLength. The seed option is passed straight to Random, so 0 here is a fixed seed
     * rather than meaning unseeded.
     */
    private List<AnnotatedPluginDocument> createIdenticalReads(final ProgressListener _progressListener, final SimulatatedReadCreatorOptions readCreatorOptions) throws DocumentOperationException {
        int numReads = readCreatorOptions.minimumReadLength.getValue();
        int listSize = readCreatorOptions.numberOfReads.getValue();
        boolean includeQuality = readCreatorOptions.includeQuality.getValue();
        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        String sequence = randomSequence(new Random(readCreatorOptions.randomSeed.getValue()), numReads);
        SequenceDocument seq;
        // With quality on, every copy shares one graph from createQualityGraph with no terminal
        // gaps.
        if (includeQuality) {
            seq = new DefaultNucleotideGraphSequence("A", "", sequence, null, createQualityGraph(numReads, 0, 0));
        } else {
            seq = new DefaultNucleotideSequence("A", sequence);
        }
        // One immutable sequence is built and the same object is added for every read.
        ImmutableSequence immutableSequence = ImmutableSequence.createImmutableSequence(seq);
        for (int i = 0; i < listSize; i++) {
            // Progress and cancel are checked once per 1,000 reads to keep overhead low.
            if (i % 1000 == 0) {
                _progressListener.setMessage(String.format("Created %,d of %,d reads", i, listSize));
                if (_progressListener.setProgress(i, listSize)) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            builder.addSequence(immutableSequence, ProgressListener.EMPTY);
        }
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(builder.toSequenceListDocument(ProgressListener.EMPTY), ProgressListener.EMPTY));
    }

    private static final char[] nucleotides = new char[]{'A', 'G', 'C', 'T'};
    /**
     * Each of the four bases has an equal chance.
     */
    private static char randomBase(Random seed) {
        return nucleotides[seed.nextInt(nucleotides.length)];
    }
    /**
     * Draws length bases from the given Random, so the same seed yields the same string.
     */
    private static String randomSequence(Random seed, int length) {
        StringBuilder sequence = new StringBuilder(length);
        for (int i=0; i < length; i++) {
            sequence.append(randomBase(seed));
        }
        return sequence.toString();
    }

    /**
     * Static entry point that builds a paired-aware sequence list from one sequence without
     * running the operation; it uses the same seed rule as performOperation and rethrows checked
     * failures as RuntimeException.
     */
    public static SequenceListDocument createReadsFromSequence(SequenceDocument originalSequence, SimulatatedReadCreatorOptions options) {
        final int initSeed = (Integer) options.randomSeed.getValue();
        final Random seed = initSeed > 0 ? new Random(initSeed) : new Random();
        boolean createInMemory = options.createListInMemory.getValue();
        List<NucleotideSequenceDocument> sequences;
        try {
             // createReads returns the read list itself when createListInMemory is on, which this
             // cast relies on.
             sequences = (List<NucleotideSequenceDocument>) createReads(createInMemory, "", seed, Collections.singletonList(new SourceSequence(originalSequence, originalSequence.getCharSequence())), options, ProgressListener.EMPTY);
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
        DefaultSequenceListDocument sequenceListDocument = DefaultSequenceListDocument.forNucleotideSequences(sequences);
        applyPairedReadSettings(sequenceListDocument, options);
        return sequenceListDocument;
    }

    /**
     * Marks reads 2k and 2k+1 of the list as mates at the configured average distance; nothing
     * changes when pairing is off.
     */
    private static void applyPairedReadSettings(DefaultSequenceListDocument sequenceListDocument, SimulatatedReadCreatorOptions options) {
        if(options.pairedEndReads.getValue()) {
            int numberOfSequences = sequenceListDocument.getNucleotideSequences().size();
            int average = options.pairedEndAverageDistance.getValue();
            PairedReadManager manager = new PairedReadManager(numberOfSequences);
            // Shadow-read runs use ReverseForward pairs, others ForwardForward, matching the
            // orientations createReads gives each mate.
            if(options.includeShadowReads.getValue()) {
                manager.setInterlaced(average, PairedReadManager.Orientation.ReverseForward);
            }
            else {
                manager.setInterlaced(average, PairedReadManager.Orientation.ForwardForward);
            }
            sequenceListDocument.setPairedReadsManager(manager);
        }
    }

    /**
     * Sets mates in an alignment by member index, stepping in twos and skipping the reference at
     * index 0 of a reference contig.
     */
    private static void applyMatesToAlignment(DefaultAlignmentDocument alignment, SimulatatedReadCreatorOptions options) {
        if(options.pairedEndReads.getValue()) {
            int numberOfSequences = alignment.getNumberOfSequences();
            int average = options.pairedEndAverageDistance.getValue();
            // With reference at 0 and reads at 1 to 4, the pairs are (1,2) and (3,4); a trailing
            // unpaired member is left alone.
            for(int i = options.isReferenceContig() ? 1 : 0; i < numberOfSequences - 1; i += 2) {
                int distance = average;
                // The distance is negated when the first mate starts further right: first mate at
                // offset 500, second at 300, gives -average.
                if(alignment.getSequence(i).getCharSequence().getLeadingGapsLength() > alignment.getSequence(i+1).getCharSequence().getLeadingGapsLength()) {
                    distance = -distance;
                }
                alignment.setMates(i, i+1, distance);
            }
        }
    }


    /**
     * Pairs a source document with the characters reads are cut from; length is the true length,
     * before any doubling for circular sequences.
     */
    private static class SourceSequence {
        SequenceDocument document;
        SequenceCharSequence sequence;
        boolean circular;
        int length;

        public SourceSequence(SequenceDocument document, CharSequence sequenceString) {
            this.document = document;
            this.sequence = SequenceCharSequence.valueOf(sequenceString);
            this.length = sequence.length();
            this.circular = document.isCircular();
            // Circular sources are stored twice over, so a slice starting near the end and
            // wrapping past the origin can be taken with one subSequence call.
            if (circular) {
                sequence = SequenceCharSequence.valueOf(CharSequenceUtilities.repeatedCharSequence(sequence, 2).toString());
            }
        }
    }

    /**
     * Core generator. It returns the in-memory List of reads when createInMemory is set, otherwise
     * the builder's alignment when a contig is asked for, otherwise the builder's list. Each read
     * consumes draws from seed in a fixed order, so changing that order changes every output for a
     * given seed.
     */
    public static Object createReads(boolean createInMemory, String rootName, Random seed, List<SourceSequence> sequences, SimulatatedReadCreatorOptions readCreatorOptions, final ProgressListener _progressListener) throws DocumentOperationException {

        int listSize = readCreatorOptions.numberOfReads.getValue();
        boolean createContig = readCreatorOptions.isContig();
        ProgressListener builderListener = ProgressListener.EMPTY;
        ProgressListener progress;
        // For an on-disk contig, the builder gets 10% of progress and read creation 90%.
        if (createContig && !createInMemory) {
            List<ProgressListener> listeners = ProgressListener.createSplitProgress(_progressListener, new double[]{0.1, 0.9});
            builderListener = listeners.get(0);
            progress = listeners.get(1);
        } else {
            progress = _progressListener;
        }
        // Exactly one of builder and createdDocument is non-null, chosen by createInMemory, and
        // later code branches on that.
        SequenceListOnDisk.Builder builder = createInMemory ? null : new SequenceListOnDisk.Builder(true, SequenceDocument.Alphabet.NUCLEOTIDE, createContig, builderListener, listSize);
        List<NucleotideSequenceDocument> createdDocument = createInMemory ? new ArrayList<NucleotideSequenceDocument>(listSize) : null;

        int minRead = readCreatorOptions.minimumReadLength.getValue();
        int maxRead = readCreatorOptions.maximumReadLength.getValue();
        // Integer midpoint: min 50 and max 151 give 100.
        int averageReadLength = (minRead + maxRead) / 2;

        boolean createReverseReads = readCreatorOptions.createReverseReads.getValue();
        boolean introduceReadErrors = readCreatorOptions.introduceReadErrors.getValue();
        boolean includeQuality = readCreatorOptions.includeQuality.getValue();
        boolean pairedEndReads = readCreatorOptions.pairedEndReads.getValue();
        boolean includeShadowReads = readCreatorOptions.includeShadowReads.getValue();
        // Shadow orientation is applied by reverse-complementing, which contig output does not do,
        // so this pairing is refused outright.
        if (includeShadowReads && createContig) {
            throw new DocumentOperationException("Include shadow reads and contig settings not supported together");
        }
        // The variance option is doubled here and halved again when used; with the default 25 this
        // gives 50.
        int pairedEndVariance = readCreatorOptions.pairedEndVariance.getValue() * 2;
        int pairedEndAverageDistance = pairedEndReads ? readCreatorOptions.pairedEndAverageDistance.getValue() : 0;
        // Every source must be longer than the pair distance, otherwise the start ranges below
        // would be empty or negative.
        for (SourceSequence sourceSequence : sequences) {
            if (pairedEndAverageDistance >= sourceSequence.length) {
                throw new DocumentOperationException("Paired read distance (" + pairedEndAverageDistance + ") can't be larger than reference sequence length (" + sourceSequence.length + ")");
            }
        }
        // Smallest pair centre offset for a linear source: distance 200 with 90-base reads gives
        // 110, and the variance of 50 gives varianceMin 110-25=85.
        int lowestPoint = pairedEndReads ? readCreatorOptions.pairedEndAverageDistance.getValue() - averageReadLength : 0;
        int varianceMin = lowestPoint - pairedEndVariance / 2;
        // These carry the first mate's start, orientation and shadow status so the second mate at
        // the next odd index can copy them.
        int lastStart = -1;
        boolean lastReverse = false;
        boolean lastShadow = false;
        boolean createNamesFromStart = readCreatorOptions.nameReadsBasedOnLocation.getValue();

        ImmutableSequence.Builder immutableSequenceBuilder = new ImmutableSequence.Builder();
        // Progress is weighted 1:9:10 across naming, read creation and building the final
        // document.
        CompositeProgressListener listProgress = new CompositeProgressListener(progress, new double[]{1, 9, 10});
        // Without location naming, every name is registered up front in read order; the reads
        // created later must follow that same order.
        if (!createNamesFromStart) {
            for (int i = 0; i < listSize; i++) {
                // Paired names count pairs: i=5 becomes "Read 3/2", the second mate of pair 3.
                String name = pairedEndReads ? (((i / 2)  + 1) + "/" + ((i % 2) + 1)) : "" + i;
                name = rootName + "Read " + name;
                if (createInMemory) {
                    immutableSequenceBuilder.addName(name);
                } else {
                    builder.addNameOfSequence(name);
                }
                if (i % 10000 == 0) {
                    listProgress.setMessage(String.format("Set up names of %,d of %,d", i, listSize));
                    if (listProgress.setProgress(i, listSize)) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
            }
        }

        if (createNamesFromStart && sequences.size() > 1) {
            throw new IllegalStateException(); // don't support this for now
        }

        if (createContig && sequences.size() > 1) {
            throw new IllegalStateException(); // don't support this for now
        }

        SourceSequence cSequence = sequences.get(0);
        // Location naming needs per-position counts over the single source: coverage for the
        // summary and namePositions to number reads that start at the same offset.
        int[] coverage = createNamesFromStart ? new int[cSequence.length] : null;
        listProgress.beginNextSubtask();
        int[] namePositions = createNamesFromStart ? new int[cSequence.length] : null;
        long totalErrors = 0;
        long errReads = 0;
        long totalLength = 0;
        SequenceDocument lastSequenceBeforeShadow = null;
        // A reference contig built on disk takes the reference as its first sequence, before any
        // read.
        if (builder != null && createContig && readCreatorOptions.isReferenceContig()) {
            builder.addAlignmentReferenceSequence(cSequence.document, ProgressListener.EMPTY);
        }


        // Sources are weighted by length in units of 10 bases: lengths 1,000 and 3,000 give
        // combinedLength 400, and the chooser below picks the first source about 25% of the time.
        int divisor = 10;
        int combinedLength = 0;
        for (SourceSequence sequence : sequences) {
            combinedLength += sequence.length / divisor;
        }
        // Batching makes groups of batchSize consecutive reads share one source and start within
        // batchRange of the group's first start, producing local coverage clumps.
        boolean doBatchReads = readCreatorOptions.batchEnabled.getValue();
        int doBatchReadsSize = readCreatorOptions.batchSize.getValue();
        int doBatchReadsRange = readCreatorOptions.batchRange.getValue();
        int doBatchStart = -1;
        int batchedSequenceIndex = -1;
        for (int i = 0; i < listSize; i++) {
            int indexOfSequence = 0;
            if (sequences.size() > 1) {
                // chooser is a multiple of 10 below the total length; subtracting lengths in turn
                // finds the source it falls in: with 1,000 and 3,000, chooser 1,500 lands in
                // source 1.
                int chooser = seed.nextInt(combinedLength) * divisor;
                for (int j = 0; j < sequences.size(); j++) {
                    SourceSequence toPick = sequences.get(j);
                    chooser = chooser - toPick.length;
                    if (chooser < 0) {
                        indexOfSequence = j;
                        break;
                    }
                }
            }
            // Reads after the first of a batch reuse the source chosen for that batch, although a
            // source was still drawn above to keep the random stream unchanged.
            if (doBatchReads && i % doBatchReadsSize != 0) {
                indexOfSequence = batchedSequenceIndex;
            }
            SourceSequence sourceSequence = sequences.get(indexOfSequence);
            // Progress and cancel are checked every 10,000 reads.
            if (i % 10000 == 0) {
                listProgress.setMessage(String.format("Created %,d of %,d", i, listSize));
                if (listProgress.setProgress(i, listSize)) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            int readLength = 0;
            // Rejection-samples a normal length centred on the midpoint with standard deviation
            // (max-min)/8: min 50 and max 150 give sd 12.5, so bounds sit four deviations out;
            // equal min and max always give that length at once.
            do {
                // Weird way of creating gaussian distribution with min read length as final bound and max read length as final bound
                readLength = (int) (averageReadLength + seed.nextGaussian() * (maxRead - minRead) / 8);
            } while (readLength < minRead || readLength > maxRead);

            // Shouldn't happen but just in case.
            if (readLength > sourceSequence.length) {
                // Clamping keeps the slice inside the source when a short source is shorter than
                // the sampled length.
                readLength = sourceSequence.length;
            }

            // Summed lengths form the denominator of the reported error rate.
            totalLength += readLength;
            // About one pair in ten becomes a shadow pair; the draw happens for every read in
            // shadow runs but the second mate inherits the first mate's status.
            boolean isShadowRead = pairedEndReads && includeShadowReads ? seed.nextInt(10) == 0 : false;
            if (pairedEndReads && i % 2 == 1) {
                // inforce that shadow status is the same for paired end reads
                isShadowRead = lastShadow;
            }
            lastShadow = isShadowRead;

            int varianceActual = pairedEndVariance;
            int lowest = lowestPoint;
            int lowerMin = varianceMin;
            // Shadow pairs use a tenth of the offsets, placing mates almost on top of each other:
            // lowest 110 becomes 11, lowerMin 85 becomes 8, variance 50 becomes 5, with a floor of
            // 2 so the nextInt bound below stays at least 1.
            if (isShadowRead) {
                int divider = 10;
                lowest = lowestPoint /  divider;
                lowerMin = varianceMin / divider;
                varianceActual = pairedEndVariance / divider;
                if(varianceActual < 2) {
                    varianceActual = 2;
                }
            }
            // The start is the pair centre, or the read centre when unpaired. A linear source
            // draws from lowest/2 to length-lowest/2-1, so 110 and length 1,000 give 55 to 944; a
            // circular source draws over its whole length; a second mate reuses lastStart.
            int start = sourceSequence.circular ? 0 : lowest;
            start = pairedEndReads && i % 2 == 1 ? lastStart : seed.nextInt(sourceSequence.length - start) + (start / 2);
            // The first read of each batch fixes the batch start; later reads move within ±range/2
            // of it, so range 1,000 around 5,000 gives 4,500 to 5,499. Second mates keep their
            // pair's centre.
            if (doBatchReads) {
                if (i % doBatchReadsSize == 0) {
                    doBatchStart = start;
                    batchedSequenceIndex = indexOfSequence;
                } else if (!pairedEndReads || i % 2 == 0) {
                    start = doBatchStart - (doBatchReadsRange / 2) + seed.nextInt(doBatchReadsRange);
                }
            }
            // Linear sources clamp the pair centre to [lowest/2, length-lowest/2] so both mates
            // fit once offset.
            if (pairedEndReads) {
                if (!sourceSequence.circular) {
                    if (start < lowest / 2) {
                        start = lowest / 2;
                    }
                    if (start > sourceSequence.length - lowest / 2) {
                        start = sourceSequence.length - lowest / 2;
                    }
                }
            }
            lastStart = start;
            // The orientation coin is drawn only when reverse reads are on and shadow reads are
            // off, and second mates copy their first mate.
            boolean reverse = createReverseReads && !includeShadowReads && seed.nextBoolean();
            if (pairedEndReads && i % 2 == 1) {
                reverse = lastReverse;
            }
            // Mates are pushed apart from the pair centre: with lowerMin 85 and variance 50 the
            // offset is 42 plus 0 to 24, so centre 1,000 gives a first mate near 934 to 958 and a
            // second near 1,042 to 1,066; a reversed pair swaps sides.
            if (pairedEndReads) {
                boolean negativeOffset = i % 2 == 0;
                if (reverse) {
                    negativeOffset = !negativeOffset;
                }
                if (negativeOffset) {
                    start -= (lowerMin / 2) + seed.nextInt(varianceActual / 2);
                } else {
                    start += (lowerMin / 2) + seed.nextInt(varianceActual / 2);
                }
            }

            // start marks the read's centre, so the slice begins half a read earlier: centre 950
            // with 90 bases gives 905.
            int toTrim = start - (readLength / 2);
            // Circular sources wrap the offset into [0, length); the doubled sequence then
            // supplies any bases past the origin.
            if (sourceSequence.circular) {
                while (toTrim < 0) {
                    toTrim += sourceSequence.length;
                }
                while (toTrim >= sourceSequence.length) {
                    toTrim -= sourceSequence.length;
                }
            } else {
                // Linear sources clamp the slice to fit: length 1,000, offset 950 and 90 bases
                // move the offset to 910.
                if (toTrim < 0) {
                    toTrim = 0;
                }
                if (toTrim + readLength > sourceSequence.length) {
                    toTrim = sourceSequence.length - readLength;
                }
            }
            SequenceCharSequence sequenceCopy = sourceSequence.sequence.subSequence(toTrim, toTrim + readLength);
            // The unaltered slice is kept for includeSourceInNames.
            SequenceCharSequence original = sequenceCopy;
            lastReverse = reverse;

            String name = pairedEndReads ? (((i / 2)  + 1) + "/" + ((i % 2) + 1)) : "" + i;
            name = rootName + "Read " + name;

            // In shadow runs orientation is fixed by position: the second mate is reversed in
            // shadow pairs and the first mate in normal pairs.
            if (includeShadowReads) {
                if(isShadowRead) {
                    if(i % 2 == 1) {
                        reverse = true;
                    }
                }
                else {
                    if (i % 2 == 0) {
                        reverse = true;
                    }
                }
            }

            // Location names take the form "offset#k", where k counts earlier reads at that
            // offset: the second read at 905 becomes "905#1".
            if (createNamesFromStart) {
                name = "" + toTrim + "#" + namePositions[toTrim]++;
                if (reverse) {
                    name = name + " (reversed)";
                }
                // Coverage counts every base the read spans, wrapping circular positions back past
                // the origin.
                for (int j = 0; j < readLength; j++) {
                    int pos = toTrim + j;
                    if (sourceSequence.circular && pos >= sourceSequence.length) {
                        pos -= sourceSequence.length;
                    }
                    coverage[pos]++;
                }
            }

            // Errors are kept out of the first and last 10 bases of a linear source. A read at
            // offset 3 leaves its first 7 bases untouched; at offset 950 of 1,000 with 50 bases,
            // the limit is 40, protecting its last 10.
            if (introduceReadErrors) {
                AtomicInteger numErrors = new AtomicInteger();
                int unmutatedNearStart = Math.max(10 - toTrim, 0);
                int unmutatedNearEnd = Math.min(sourceSequence.length - toTrim - 10, sequenceCopy.length());
                if (sourceSequence.circular) {
                    unmutatedNearStart = 0;
                    unmutatedNearEnd = sequenceCopy.length();
                }
                sequenceCopy = SequenceCharSequence.valueOf(introduceErrors(sequenceCopy, seed, readCreatorOptions.readErrorOptions, numErrors, unmutatedNearStart, unmutatedNearEnd, readCreatorOptions.isContig()).toString());
                totalErrors += numErrors.get();
                if (numErrors.get() > 0) {
                    errReads++;
                }
            }

            // Lists store reversed reads as reverse complements; contigs keep the forward bases
            // and only mark the name as reversed, unless location naming is on.
            if (reverse) {
                if (!readCreatorOptions.isContig()) {
                    sequenceCopy = (SequenceCharSequence) SequenceUtilities.reverseComplement(sequenceCopy);
                } else if (!createNamesFromStart) {
                    name = SequenceExtractionUtilities.getReversedSequenceName(name);
                }
            }

            if (includeSourceInNames) {
                String s = original.toString();
                if (reverse) {
                    s = SequenceUtilities.reverseComplement(s).toString();
                }
                name = name + "source=" + s;
                name = name + " adjusted=" + sequenceCopy.toString();
            }

            // Rebuilds the bases as a compact sequence before any gap padding is added.
            SequenceCharSequence plainSequence = SequenceCharSequence.valueOf(SequenceBuilder.createCompactCharSequence(sequenceCopy.getInternalCharSequence()));
            // Contig reads are padded with leading gaps up to their offset and trailing gaps to
            // the source length. If a circular read runs past the end, for example offset 980 with
            // 50 bases in 1,000, it is shifted back to 950 with no trailing gaps.
            if (readCreatorOptions.isContig()) {
                int endPath = sourceSequence.length - toTrim - plainSequence.length();
                if (endPath < 0) {
                    toTrim += endPath;
                    endPath = 0;
                }
                plainSequence = SequenceCharSequence.withTerminalGaps(toTrim, plainSequence, endPath);
            }
            SequenceDocument createdSequence = null;

            NucleotideSequenceDocument sequence;
            if (includeQuality) {
                // The quality graph is told the padding so its values index the bases, not the
                // gaps.
                NucleotideGraph graph = createQualityGraph(plainSequence.length(), plainSequence.getLeadingGapsLength(), plainSequence.getTrailingGapsLength());
                if (!createInMemory) {
                    DefaultNucleotideGraphSequence readSequence = new DefaultNucleotideGraphSequence(name, null, plainSequence, null, graph);
                    // For an on-disk paired contig, first mates are held back and each second mate
                    // is added together with the previous read, with the distance negated for
                    // reversed pairs.
                    if (createContig) {
                        if(pairedEndReads) {
                            if (i % 2 == 1) {
                                int pairedDistance = reverse ? -pairedEndAverageDistance : pairedEndAverageDistance;
                                builder.addSequenceWithMate(lastSequenceBeforeShadow, readSequence, pairedDistance, -pairedDistance, ProgressListener.EMPTY);
                            }
                        }
                        else {
                            builder.addSequence(readSequence, ProgressListener.EMPTY);
                        }
                    } else {
                        builder.addSequence(readSequence, ProgressListener.EMPTY);
                    }
                    sequence = readSequence;
                } else {
                    // The shared immutable builder is used only when names were registered in the
                    // naming pass; location-named reads are built one by one.
                    if (createNamesFromStart) {
                        sequence = (NucleotideSequenceDocument) ImmutableSequence.createImmutableSequence(new DefaultNucleotideGraphSequence(name, null, plainSequence, null, graph), true);
                    } else {
                        sequence = (NucleotideSequenceDocument) immutableSequenceBuilder.createNucleotideGraphSequence(name, plainSequence, graph);
                    }
                }
            } else {
                if (!createInMemory) {
                    DefaultNucleotideSequence readSequence = new DefaultNucleotideSequence(name, plainSequence);
                    if (createContig) {
                        if(pairedEndReads) {
                            if (i % 2 == 1) {
                                int pairedDistance = reverse ? -pairedEndAverageDistance : pairedEndAverageDistance;
                                builder.addSequenceWithMate(lastSequenceBeforeShadow, readSequence, pairedDistance, -pairedDistance, ProgressListener.EMPTY);
                            }
                        }
                        else {
                            builder.addSequence(readSequence, ProgressListener.EMPTY);
                        }
                    } else {
                        builder.addSequence(readSequence, ProgressListener.EMPTY);
                    }
                    sequence = readSequence;
                } else {
                    if (createNamesFromStart) {
                        sequence = (NucleotideSequenceDocument) ImmutableSequence.createImmutableSequence(new DefaultNucleotideSequence(name, plainSequence), true);
                    } else {
                        sequence = (NucleotideSequenceDocument) immutableSequenceBuilder.createNucleotideSequence(name, plainSequence);
                    }
                }
            }
            // Remembered as the first mate for the next read's addSequenceWithMate call.
            lastSequenceBeforeShadow = sequence;
            if (createInMemory) {
                createdDocument.add(sequence);
            }
        }
        // Coverage is summarised only when location naming filled the array; depths of 999 or more
        // share the top bucket of the histogram.
        if (coverage != null) {
            int coverageHistLength = 1000;
            int[] coverageHist = new int[coverageHistLength];
            long coverageTotal = 0;
            for (int aCoverage : coverage) {
                coverageTotal += aCoverage;
                int aCoverage1 = aCoverage >= coverageHistLength ? coverageHistLength - 1 : aCoverage;
                coverageHist[aCoverage1]++;
            }
            double averageCoverage = ((double) coverageTotal) / cSequence.length;
            com.nordedex.geneious.common.b.b.a("Mean Coverage=%1.2f. Introduced %,d errors in %,d of %,d reads. Error rate=%1.2f%%",
                    new Object[]{averageCoverage, totalErrors, errReads, listSize, (100 * (double) totalErrors) / totalLength});
        }
        // The final subtask builds the output document, and the return type varies, as
        // performOperation expects.
        listProgress.beginNextSubtask("Creating " + (createContig ? " Contig" : "Sequence List"));
        if (createInMemory) {
            return createdDocument;
        }  else if (createContig) {
            return builder.toAlignmentDocument(listProgress);
        } else {
            return builder.toSequenceList(listProgress);
        }
    }


    /**
     * Quality-only graph with no chromatogram data; qualities rise from the read ends and ignore
     * the base values.
     */
    private static NucleotideGraph createQualityGraph(int sequenceLength, int startPerCount, int endPerCount) {
        return new ExtendedNucleotideGraph() {
            public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) throws IndexOutOfBoundsException {
                return 0;
            }

            public boolean hasChromatogramValues(int nucleotideStateNumber) {
                return false;
            }

            public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
                return 0;
            }

            public boolean hasChromatogramPositionsForResidues() {
                return false;
            }

            @Override
            public int getSequenceQuality(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
                // Quality is 6 plus 3 per base from the nearer end, up to 30 at distance 8, then
                // 31: in a 100-base read, residue 4 scores 18 and residue 99 scores 6.
                int distanceToClosestEnd = Math.min(residueIndex, sequenceLength-1-residueIndex);
                if (distanceToClosestEnd <= 8) {
                    return 6 + 3 * distanceToClosestEnd;
                } else {
                    return 31;
                }
            }

            @Override
            public boolean hasSequenceQualities() {
                return true;
            }

            public int getSequenceLength() {
                return sequenceLength;
            }

            public int getChromatogramLength() {
                return 0;
            }

            public int getLeadingGapsLength() {
                // Reports the padding passed in, so contig reads keep their quality aligned with
                // their bases.
                return startPerCount;
            }

            public int getTrailingGapsLength() {
                return endPerCount;
            }
        };
    }

    /**
     * Treats a zero bound as a certain hit, because Random.nextInt rejects 0.
     */
    private static int randomIntOrZero(Random random, int max) {
        if (max == 0) {
            return 0;
        }
        return random.nextInt(max);
    }

    /**
     * Walks positions from startingNucleotide to endingNucleotide, and at each position tries a
     * substitution, then an insertion, then a deletion, each at a chance of one in its rate. In
     * contig mode the length is kept fixed: insertions are skipped and removed bases become gaps.
     * The total number of changed bases is written to numMutations when it is non-null.
     */
    private static SequenceCharSequence introduceErrors(SequenceCharSequence sequence, Random random, SimulatatedReadCreatorOptions.ErrorRateOptions errorRateOptions, AtomicInteger numMutations, int startingNucleotide, int endingNucleotide, boolean contig) {
        int numActualErrors = 0;
        int errorTypeDivider = errorRateOptions.nearEndsDivider.getValue();
        int baseChangeErrorRate = errorRateOptions.baseChangeRate.getValue();
        int insertionErrorRate = errorRateOptions.insertionRate.getValue();
        int deleteErrorRate = errorRateOptions.deletionRate.getValue();
        int maxInsertionSize = errorRateOptions.maxInsertionSize.getValue();
        int maxDeletionSize = errorRateOptions.maxDeletionSize.getValue();
        int maxBaseChangeSize = errorRateOptions.maxBaseChangeSize.getValue();

        // The protected tail is stored as a length, so the stop point follows the sequence as
        // edits grow or shrink it.
        int trailingGapLength = sequence.length() - endingNucleotide;

        assert startingNucleotide >= 0;
        assert endingNucleotide <= sequence.length();
        assert sequence.length() > 0;

        for (int i = startingNucleotide; i < sequence.length() - trailingGapLength; i++) {
            // Every 10,000 errors the sequence is rebuilt as a plain string to shed the overhead
            // of repeated edits.
            if (numActualErrors != 0 && numActualErrors % 10000 == 0) {
                // try to trim space used for deleted characters
                sequence = SequenceCharSequence.valueOf(sequence.toString());
            }
            // Near either end the chance is raised: with divider 10 and rate 1,000, position 2 of
            // 100 divides the rate by 8, giving one in 125. A rate below the divider rounds to 0,
            // which makes the error certain there.
            int leastDistanceToEnds = Math.min(i, (sequence.length() - 1) - i);
            int errorTypeNearEndsDivider = 1;
            if (leastDistanceToEnds < errorTypeDivider) {
                errorTypeNearEndsDivider = errorTypeDivider - leastDistanceToEnds;
            }
            // A substitution removes 1 to maxBaseChangeSize bases, limited by what remains, and
            // inserts 1 to maxBaseChangeSize random bases.
            if (baseChangeErrorRate > 0 && randomIntOrZero(random, baseChangeErrorRate / errorTypeNearEndsDivider) == 0) { // base change
                int numDeleted = random.nextInt(Math.min(sequence.length() - i, maxBaseChangeSize)) + 1;
                int newLength = random.nextInt(maxBaseChangeSize) + 1;
                // Contigs cannot grow, so the new stretch is capped at the removed length.
                if (contig && newLength > numDeleted) {
                    newLength = numDeleted;
                    if (newLength == 0) {
                        newLength = 1;
                        numDeleted = 1;
                    }
                }
                sequence = sequence.delete(i, (i + numDeleted)).insert(i, randomSequence(random, newLength));
                // Gaps fill any shortfall so contig members keep their column positions.
                if (contig && numDeleted > newLength) {
                    for (int j = 0; j < numDeleted - newLength; j++) {
                        sequence = sequence.insert(i, "-");
                    }
                }
                // Counts the larger side: replacing 2 bases with 3 counts 3.
                numActualErrors += Math.max(numDeleted, newLength);
            } else if (!contig && insertionErrorRate > 0 && randomIntOrZero(random, insertionErrorRate / errorTypeNearEndsDivider) == 0) { // insertion
                int nucleotidesToInsert = random.nextInt(maxInsertionSize) + 1;
                sequence = sequence.insert(i, randomSequence(random, nucleotidesToInsert));
                numActualErrors += nucleotidesToInsert;
            } else if (deleteErrorRate > 0 && randomIntOrZero(random, deleteErrorRate / errorTypeNearEndsDivider) == 0) { // deletion
                int numDeleted = random.nextInt(Math.min(sequence.length() - i, maxDeletionSize)) + 1;
                sequence = sequence.delete(i, (i + numDeleted));
                if (contig) {
                    for (int j = 0; j < numDeleted; j++) {
                        sequence = sequence.insert(i, "-");
                    }
                }
                numActualErrors += numDeleted;
            }
        }
        if (numMutations != null) {
            numMutations.set(numActualErrors);
        }
        // Edited sequences are rebuilt compactly; an untouched sequence is returned as given.
        if (numActualErrors > 0) {
            sequence = SequenceBuilder.createCompactCharSequence(sequence.toString(), false);
        }
        return sequence;
    }

    /**
     * Settings for the operation. Its constructor lays out the form and links dependent fields, a
     * change listener keeps the error panels' enabled state and the coverage label current, and
     * verifyOptionsAreValid rejects unsupported combinations.
     */
    public static class SimulatatedReadCreatorOptions extends Options {
        private final BooleanOption batchEnabled;
        private final IntegerOption batchSize;
        private final IntegerOption batchRange;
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
        public IntegerOption mutateEveryNthChar;


        /**
         * Chooses the output shape; both contig values make isContig true.
         */
        public RadioOption documentType;
        public static final OptionValue sequenceListValue =  new OptionValue("sequenceList", "Sequence List");
        public static final OptionValue referenceContigValue =  new OptionValue("referenceContig", "Reference Contig (insertions unsupported)");
        public static final OptionValue deNovoContigValue =  new OptionValue("deNovoContig", "De Novo Contig (insertions unsupported)");

        private Option<String, ? extends JComponent> coverageLabel;
        /**
         * Total input length fixed when the options are made; it is used only for the coverage
         * label, and 0 hides the coverage text.
         */
        private final long referenceSequenceLength;
        private BooleanOption createListInMemory;
        public BooleanOption createIdenticalSequences;
        public BooleanOption createOneListFromWeightedReferences;


        public SimulatatedReadCreatorOptions(long referenceSequenceLength) {
            this.referenceSequenceLength = referenceSequenceLength;
            // A seed of 0 means an unseeded Random in performOperation and
            // createReadsFromSequence, but createIdenticalReads uses it as a fixed seed.
            randomSeed = addIntegerOption("randomSeed", "Random Seed (0=no seed)", 0, 0, Integer.MAX_VALUE);
            numberOfReads = addIntegerOption("numberOfReads", "Number of Reads", 10000, 1, Integer.MAX_VALUE);
            minimumReadLength = addIntegerOption("minimumReadLength", "Minimum Read Length", 90, 1, Integer.MAX_VALUE);
            maximumReadLength = addIntegerOption("maximumReadLength", "Maximum Read Length", 90, 1, Integer.MAX_VALUE);
            coverageLabel = addLabel("xx");
            createListInMemory = addBooleanOption("createListInMemory", "Create in-memory sequence list", false);
            nameReadsBasedOnLocation = addBooleanOption("nameReadsBasedOnLocation", "Name reads based on location", false);
            nameReadsBasedOnLocation.setDescription("Gives reads names matching the location they came from.");
            createReverseReads = addBooleanOption("createReverseReads", "Create reverse reads", true);
            includeQuality = addBooleanOption("includeQuality", "Include Quality", true);
            introduceReadErrors = addBooleanOption("introduceReadErrors", "Introduce Errors in Reads", true);
            createIdenticalSequences = addBooleanOption("createIdenticalSequences", "Create identical sequences (faster)", false);
            createOneListFromWeightedReferences = addBooleanOption("createOneListFromWeightedReferences", "Create one list from weighted references", false);
            // Read errors use the read defaults (rare, single-base, boosted near ends) and
            // reference mutations use the reference defaults.
            readErrorOptions = new ErrorRateOptions(false);
            beginAlignHorizontally(null, false);
            pairedEndReads = addBooleanOption("pairedEndReads", "Paired End Reads", false);
            // Despite the "Min" label, this value is used as the average pair distance and as the
            // sign-adjusted distance stored for mates.
            pairedEndAverageDistance = addIntegerOption("pairedEndAverageDistance", "Min", 200);
            pairedEndVariance = addIntegerOption("pairedEndVariance", "Variance", 25);
            endAlignHorizontally();
            beginAlignHorizontally();
            batchEnabled = addBooleanOption("batchReads", "Group reads in sets of ", false);
            batchSize = addIntegerOption("batchSize", "", 100, 1, 9999999);
            Option<String, ?> aLabel = addLabel("with range");
            batchRange = addIntegerOption("batchRange", "", 1000, 1, 9999999);
            endAlignHorizontally();
            // The batch size, its label and the range are tied to the batch checkbox, and the
            // shadow and distance fields to pairing, each with the value true.
            batchEnabled.addDependent(batchRange, true);
            batchEnabled.addDependent(aLabel, true);
            batchEnabled.addDependent(batchSize, true);
            includeShadowReads = addBooleanOption("includeShadowReads", "Include Shadow Reads", false);
            pairedEndReads.addDependent(includeShadowReads, true);
            pairedEndReads.addDependent(pairedEndAverageDistance, true);
            pairedEndReads.addDependent(pairedEndVariance, true);
            List<OptionValue> documentTypeValues = new ArrayList<OptionValue>(Arrays.asList(sequenceListValue, referenceContigValue, deNovoContigValue));
            documentType = addRadioOption("docType", "Create", documentTypeValues, sequenceListValue, Alignment.VERTICAL_ALIGN);
            referenceErrorOptions = new ErrorRateOptions(true);
            addChildOptions("ReadErrors", "Read Errors", "", readErrorOptions, true);
            mutateReference = addBooleanOption("mutateRef", "Mutate Reference Sequence First", false);
            beginAlignHorizontally(null, false);
            mutateEveryNthChar = addIntegerOption("mutateEveryNthCharInRefSeq", "Mutate every nth character instead of random mutations: ", 0, 0, 99999999);
            endAlignHorizontally();
            mutateReference.addDependent(mutateEveryNthChar, true);
            addChildOptions("RefErrors", "Reference Sequence Mutations", "", referenceErrorOptions, true);
            // Sets the initial enabled state and label, then repeats both on every change so they
            // follow the user's edits.
            updateEnabledState();
            updateCoverageLabel();
            addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    updateEnabledState();
                    updateCoverageLabel();
                }
            });

            // The listed options are tied to createIdenticalSequences with the value false,
            // opposite to the true used for the batch and paired-end dependents.
            List<Option<?, ?>> makeContigIncompatibleOptions = Arrays.asList(introduceReadErrors, createReverseReads, nameReadsBasedOnLocation, createListInMemory, maximumReadLength, pairedEndReads, includeShadowReads, documentType);
            for (Option option: makeContigIncompatibleOptions) {
                createIdenticalSequences.addDependent(option, false);
            }

        }



        /**
         * Guards against re-entry while the label is being set from inside the change listener.
         */
        private boolean updatingCoverage = false;

        private void updateCoverageLabel() {
            if (updatingCoverage) {
                return;
            }
            updatingCoverage = true;
            // Coverage is average read length times read count over reference length: reads of 90
            // to 110, 10,000 of them, over 1,000,000 bases give 1.00.
            double averageReadLength = ((double)((Integer) minimumReadLength.getValue()) + (Integer) maximumReadLength.getValue()) / (double) 2;
            double mean = averageReadLength * (Integer) numberOfReads.getValue();
            if (referenceSequenceLength > 0) {
                double coverage = mean / referenceSequenceLength;
                coverageLabel.setValue(String.format("Average Coverage: %1.2f", coverage));
            }
            updatingCoverage = false;
        }

        /**
         * Returns a message for the first unsupported combination, or null when the options are
         * acceptable.
         */
        @Override
        public String verifyOptionsAreValid() {
            if (minimumReadLength.getValue() > maximumReadLength.getValue()) {
                return "Minimum read length (" + minimumReadLength.getValue() + ") can't be greater than maximum read length (" + maximumReadLength.getValue() + ")";
            }
            // Reads are paired by consecutive index, so an odd count would leave a read without a
            // mate.
            if (numberOfReads.getValue() % 2 != 0 && pairedEndReads.getValue()) {
                return "When creating paired reads, the number of reads must be even";
            }
            if (createOneListFromWeightedReferences.getValue()) {
                if (isContig()) {
                    return "Can't create contigs when creating one list";
                }
                if (mutateReference.getValue()) {
                    return "Can't mutate ref when creating one list";
                }
                if (nameReadsBasedOnLocation.getValue()) {
                    return "can't name based on location when creating one list";
                }
            }
            // Batches must start on an even index so that a pair never straddles two batches.
            if(pairedEndReads.getValue() && batchEnabled.getValue() && batchSize.getValue() % 2 != 0) {
                return "Batch size must be even for paired reads";
            }
            return null;
        }

        public boolean isSequenceList() {
            return documentType.getValue().equals(sequenceListValue);
        }

        public boolean isReferenceContig() {
            return documentType.getValue().equals(referenceContigValue);
        }

        public boolean isDeNovoContig() {
            return documentType.getValue().equals(deNovoContigValue);
        }

        /**
         * True for both reference and de novo contigs.
         */
        public boolean isContig() {
            return !documentType.getValue().equals(sequenceListValue);
        }

        /**
         * Error panels are enabled only while their matching checkbox is on.
         */
        private void updateEnabledState() {
            readErrorOptions.setEnabled(introduceReadErrors.getValue());
            referenceErrorOptions.setEnabled(mutateReference.getValue());
        }

        /**
         * Error chances are stored as "one in N" per position, so larger values mean fewer errors
         * and 0 turns that kind off.
         */
        public static class ErrorRateOptions extends Options {

            public IntegerOption maxInsertionSize;
            public IntegerOption maxDeletionSize;
            public IntegerOption baseChangeRate;
            public IntegerOption insertionRate;
            public IntegerOption deletionRate;
            public IntegerOption nearEndsDivider;
            public IntegerOption maxBaseChangeSize;

            /**
             * Reference mutations default to 1-in-100 substitutions of up to 3 bases and indels of
             * up to 20 with no boost at the ends; reads default to rarer single-base errors with a
             * near-end divider of 10.
             */
            private ErrorRateOptions(boolean mutationsInReferenceSequence) {
                baseChangeRate = addIntegerOption("baseChangeErrorRate", "Base Change Chance", mutationsInReferenceSequence ? 100 : 1000, 0, Integer.MAX_VALUE);
                maxBaseChangeSize = addIntegerOption("baseChangeMaxSize", "Maximum Size of Base Changes", mutationsInReferenceSequence ? 3 : 1, 1, Integer.MAX_VALUE);
                insertionRate = addIntegerOption("baseInsertionErrorRate", "Base Insertion Chance", mutationsInReferenceSequence ? 500 : 5000, 0, Integer.MAX_VALUE);
                maxInsertionSize = addIntegerOption("baseInsertionMaxSize", "Maximum Size of Insertions", mutationsInReferenceSequence ? 20 : 1, 1, Integer.MAX_VALUE);
                deletionRate = addIntegerOption("baseDeletionErrorRate", "Base Deletion Chance", mutationsInReferenceSequence ? 500 : 5000, 0, Integer.MAX_VALUE);
                maxDeletionSize = addIntegerOption("baseDeletionMaxSize", "Maximum Size of Deletions", mutationsInReferenceSequence ? 20 : 1, 1, Integer.MAX_VALUE);
                nearEndsDivider = addIntegerOption("increaseErrorsNearEnds", "Chance divider near ends", mutationsInReferenceSequence ? 1 : 10, 1, Integer.MAX_VALUE);
            }
        }
    }
}
