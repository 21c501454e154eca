/*
 * Generates simulated sequencing reads from the selected nucleotide sequences, or a list of one
 * repeated random read when identical sequences are requested. getOptions sums the selected
 * sequence lengths so the options panel can show an expected average coverage. performOperation
 * then handles each sequence in turn: it strips gaps, optionally mutates the bases, and calls
 * createReads, which samples read lengths and positions, adds errors and reverses some reads. The
 * reads are wrapped as a sequence list or as a contig, with the ungapped source as reference when
 * requested and with paired-read links between mates. A single Random per sequence drives both
 * mutation and sampling, so a non-zero seed gives repeatable output for a given sequence and
 * options.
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

import unnamed.bI;

public class SimulatedReadCreator extends DocumentOperation{
    /**
     * When true, createReads appends the source bases and the adjusted read bases to every read
     * name.
     */
    public static boolean debugNames = false; //set to false to not write source to read names

    /**
     * Tells the framework that saving takes 5% of the operation's time, leaving the rest of the
     * progress range to read creation.
     */
    @Override
    public double getFractionOfTimeToSaveResults() {
        return .05;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Create Simulated Reads (dev only)").setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence);
    }

    public String getHelp() {
        return "Creates some simulated assembly reads";
    }

    /**
     * Accepts from one up to Integer.MAX_VALUE nucleotide sequence documents.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true),
        };
    }

    /**
     * Sums the SEQUENCE_LENGTH field over the selected sequence documents to size the coverage
     * label. For example, sequences of 5,000 and 15,000 bases give 20,000. Documents whose field
     * is not an Integer add nothing.
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        long totalLength = 0;
        for (AnnotatedPluginDocument document : documents) {
            if(SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                Object value = document.getFieldValue(DocumentField.SEQUENCE_LENGTH);
                if(value instanceof Integer) {
                    totalLength += (Integer)value;
                }
            }
        }
        return new SimulatatedReadCreatorOptions(totalLength);
    }

    /**
     * Produces one output document per input sequence, plus a mutated-reference document for each
     * sequence when a mutated reference is written as a sequence list.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>();
        SimulatatedReadCreatorOptions reads = (SimulatatedReadCreatorOptions) options;
        // The identical-sequence shortcut ignores the selected documents and builds one list from
        // random bases.
        if((Boolean)reads.createIdenticalSequences.getValue()) {
            return createReadsInMemoryOrOnDisk(progressListener, reads);
        }
        List<SequenceDocument> allSequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);

        CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, allSequences.size());
        for(SequenceDocument sequence : allSequences) {
            overallProgress.beginSubtask();
            // Gaps are removed so that read start positions index the plain reference and contig
            // offsets line up with it.
            SequenceDocument originalRef = SequenceExtractionUtilities.removeGaps(sequence);
            SequenceCharSequence sourceSequence = originalRef.getCharSequence();

            // A seed of 0 means unseeded. Each sequence gets a fresh Random with the same seed, so
            // every sequence draws from the same random stream.
            int readSeed = (Integer)reads.randomSeed.getValue();
            Random random = readSeed > 0 ? new Random(readSeed) : new Random();

            DefaultNucleotideSequence mutatedSourceDocument = null;
            // Mutations run over the whole sequence, and contig mode turns indels into gaps so the
            // length is kept. Reads are then drawn from the mutated bases while originalRef stays
            // the contig reference.
            if((Boolean)reads.mutateRef.getValue()) {
                AtomicInteger errorCount = new AtomicInteger();
                sourceSequence = introduceErrors(sourceSequence, random, reads.refErrorOptions, errorCount, 0, sourceSequence.length(), reads.isContig());
                mutatedSourceDocument = new DefaultNucleotideSequence("Mutated " + originalRef.getName() + " with " + StringUtilities.commaFormat(errorCount.get()) + " mutated bases", sourceSequence);
            }
            // Read creation and document creation share this sequence's progress slice in an 8:2
            // ratio.
            CompositeProgressListener individualProgress = new CompositeProgressListener(overallProgress, new double[]{8, 2});

            // Names are prefixed with the sequence name only when several sequences are processed,
            // so reads from different sources stay distinct.
            String namePrefix = allSequences.size() > 1 ? originalRef.getName() + " " : "";

            SequenceDocument previousSequence = null;
            boolean createInMemory = (Boolean)reads.createListInMemory.getValue();
            // createReads returns a DefaultAlignmentDocument for an on-disk contig, and otherwise
            // something this code treats as a list of reads.
            Object reads_ = createReads(createInMemory, namePrefix, random, originalRef, sourceSequence, reads, individualProgress);
            PluginDocument readList;
            if(reads_ instanceof DefaultAlignmentDocument) {
                assert !(Boolean)reads.createListInMemory.getValue();
                DefaultAlignmentDocument createdAlignment = (DefaultAlignmentDocument)reads_;
                createdAlignment.setContig(true);
                readList = createdAlignment;
            } else {
                @SuppressWarnings({"unchecked"})List<NucleotideSequenceDocument> readsList = (List<NucleotideSequenceDocument>)reads_;
                // In-memory contigs are assembled here. For a reference contig the ungapped,
                // unmutated source goes at index 0, ahead of the reads.
                if(reads.isContig()) {
                    SequenceDocument[] sequences = new SequenceDocument[reads.isReferenceContig() ? readsList.size() + 1 : readsList.size()];
                    int i = 0;
                    if(reads.isReferenceContig()) {
                        sequences[i++] = originalRef;
                    }
                    for(NucleotideSequenceDocument docment : readsList) {
                        sequences[i++] = docment;
                    }

                    DefaultAlignmentDocument alignment = new DefaultAlignmentDocument(sequences, null, null, null);
                    alignment.setContig(true);
                    if(reads.isReferenceContig()) {
                        alignment.setContigReferenceSequenceIndex(0);
                    }
                    // Runs after the reference is placed, because setMatesForAlignment starts
                    // pairing at index 1 for reference contigs.
                    setMatesForAlignment(alignment, reads);
                    readList = alignment;
                } else {
                    DefaultSequenceListDocument list = DefaultSequenceListDocument.forNucleotideSequences(readsList);
                    // Pairing is applied only when paired-end reads are enabled.
                    setPairedReadsForList(list, reads);
                    readList = list;
                }
            }

            individualProgress.beginNextSubtask("Creating document");

            AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(readList, individualProgress);
            // Checked after creating the document so a cancel during that step is not ignored.
            if(overallProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // Builds a name such as "On Disk Reference Contig of 10,000 paired-end reads from Ref"
            // from the storage mode, document type, read count and pairing.
            doc.setName(String.format("%s %s%,d %sreads from %s",createInMemory ? "In Memory" : "On Disk", reads.isDeNovoContig() ? "De Novo Contig of " : reads.isReferenceContig() ? "Reference Contig of " : "", reads.numberOfReads.getValue(), ((Boolean)reads.pairedEndReads.getValue()) ? "paired-end " : "",
                    originalRef.getName()));
            result.add(doc);
            // The mutated reference is returned alongside sequence lists only; contigs already
            // carry the original sequence as their reference.
            if(mutatedSourceDocument != null && !reads.isContig()) result.add(DocumentUtilities.createAnnotatedPluginDocument(mutatedSourceDocument));
            individualProgress.setMessage("");
        }
        overallProgress.setMessage("Saving document");

        return result;
    }

    /**
     * Creates one random read of minimumReadLength bases, optionally with a quality graph, and
     * adds that same ImmutableSequence numReads times to an on-disk list builder. Random(0) makes
     * the bases the same on every run. Progress and cancel are checked every 1,000 reads.
     */
    private List<AnnotatedPluginDocument> createReadsInMemoryOrOnDisk(ProgressListener progressListener, SimulatatedReadCreatorOptions reads) throws DocumentOperationException {
        int length = (Integer) reads.minimumReadLength.getValue();
        int numReads = (Integer) reads.numberOfReads.getValue();
        boolean quality = (Boolean)reads.includeQuality.getValue();

        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder( false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        SequenceDocument doc;
        if(quality) {
            doc = new DefaultNucleotideGraphSequence("A", "", randomSequence(new Random(0), length), null, createGraph(length, 0, 0));
        } else {
            doc = new DefaultNucleotideSequence("A", randomSequence(new Random(0), length));
        }
        ImmutableSequence sequence = ImmutableSequence.createImmutableSequence(doc);
        for (int i = 0; i < numReads; i++) {
            if(i % 1000 == 0) {
                progressListener.setMessage(String.format("Created %,d of %,d reads", i, numReads));
                if(progressListener.setProgress(i, numReads)) throw new DocumentOperationException.Canceled();
            }
            builder.addSequence(sequence, ProgressListener.EMPTY);
        }
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(builder.toSequenceListDocument(ProgressListener.EMPTY), ProgressListener.EMPTY));
    }

    /**
     * The four nucleotide letters that random bases are drawn from.
     */
    private static final char[] BASES = new char[] {'A','G','C','T'};

    /**
     * Picks each of the four bases with equal probability.
     */
    private static char randomBase(Random random) {
       return BASES[random.nextInt(BASES.length)];
    }

    /**
     * Builds a string of length random bases. A length of 0 gives an empty string.
     */
    private static String randomSequence(Random random, int length) {
        StringBuilder sb = new StringBuilder(length);
        for(int i=0;i<length;i++) {
            sb.append(randomBase(random));
        }
        return sb.toString();
    }

    /**
     * Marks the list as interlaced pairs, so reads 0 and 1, 2 and 3, and so on are mates. Each
     * pair is forward-forward and uses the average distance option.
     */
    private static void setPairedReadsForList(DefaultSequenceListDocument list, SimulatatedReadCreatorOptions options) {
        if((Boolean) options.pairedEndReads.getValue())
        {
            int n = list.getNucleotideSequences().size();
            int avgdis = (Integer)options.pairedEndAverageDistance.getValue();
            PairedReadManager prm = new PairedReadManager(n);
            prm.setInterlaced(avgdis, PairedReadManager.Orientation.ForwardForward);
            list.setPairedReadsManager(prm);
        }
    }

    /**
     * Links consecutive alignment rows as mates, starting after the reference row when there is
     * one. The distance is negated when the first mate starts further right. For example, if row 1
     * starts at column 500 and row 2 at column 300, the distance is -200 with an average of 200.
     * An odd last row stays unpaired because the loop stops at n - 1.
     */
    private static void setMatesForAlignment(DefaultAlignmentDocument alignment, SimulatatedReadCreatorOptions options) {
        if((Boolean) options.pairedEndReads.getValue())
        {
            int n = alignment.getNumberOfSequences();
            int avgdis = (Integer)options.pairedEndAverageDistance.getValue();
            for(int i=(options.isReferenceContig() ? 1 : 0); i< n -1; i+=2) {
                int dist = avgdis;
                if( alignment.getSequence(i).getCharSequence().getLeadingGapsLength() >
                        alignment.getSequence(i+1).getCharSequence().getLeadingGapsLength())
                {
                    dist = -dist;
                }
                alignment.setMates(i, i+1, dist);
            }
        }
    }

    /**
     * Samples numReads reads from cs and stores them in memory or in an on-disk builder, as a list
     * or as a gapped contig. Read lengths follow a clipped Gaussian, and read centres are uniform
     * or, for pairs, shared and pushed apart. Reads may have errors added and may be reversed. It
     * returns the in-memory list, or the builder's alignment or sequence list.
     */
    public static Object createReads(boolean createInMemory, String baseName, Random random, SequenceDocument ref, CharSequence cs, SimulatatedReadCreatorOptions reads, ProgressListener progressListener) throws DocumentOperationException {
        // Wraps cs so that later subSequence results can be cast to SequenceCharSequence.
        cs = SequenceCharSequence.valueOf(cs);
        int numReads = (Integer) reads.numberOfReads.getValue();
        boolean createContig = reads.isContig();
        ProgressListener finalProgressListener = ProgressListener.EMPTY;
        // For on-disk contigs, 10% of progress goes to the builder's own work and 90% to the loop
        // below.
        if(createContig && !createInMemory) {
            List<ProgressListener> list = ProgressListener.createSplitProgress(progressListener, new double[] {.1, 0.9});
            finalProgressListener = list.get(0);
            progressListener = list.get(1);
        }
        // Exactly one of builder and memSeqList is non-null, chosen by createInMemory.
        SequenceListOnDisk.Builder builder = createInMemory ? null : new SequenceListOnDisk.Builder(true, SequenceDocument.Alphabet.NUCLEOTIDE, createContig, finalProgressListener, numReads);
        List<SequenceDocument> memSeqList = createInMemory ? new ArrayList<SequenceDocument>(numReads) : null;
        int minLength = (Integer) reads.minimumReadLength.getValue();
        int maxLength = (Integer) reads.maximumReadLength.getValue();
        // The midpoint read length; for example, 44 and 66 give 55.
        int length = (minLength + maxLength) / 2;
        boolean reverse = (Boolean)reads.createReverseReads.getValue();
        boolean introduceErrors = (Boolean)reads.introduceReadErrors.getValue();
        boolean quality = (Boolean)reads.includeQuality.getValue();
        boolean pairedEnd = (Boolean)reads.pairedEndReads.getValue();
        // Stored doubled and halved again at each use below. The default of 25 becomes 50.
        int variance = (Integer)reads.pairedEndVariance.getValue() * 2;
        int pairedEndAverageDistanceApart = pairedEnd ? (Integer)reads.pairedEndAverageDistance.getValue() : 0;
        // The average pair distance minus the typical read length. For example, 200 - 55 = 145.
        int pairedEndMin = pairedEnd ? ((Integer)reads.pairedEndAverageDistance.getValue() - length) : 0;
        // With the default variance, 145 - 25 = 120, which is the minimum separation between the
        // two centres of a pair.
        int minPairedDist = pairedEndMin - variance / 2;
        int lastStrand = -1;
        boolean lastReverse = false;
        boolean useLocationBasedNames = (Boolean)reads.nameReadsBasedOnLocation.getValue();
        int sequenceLength = cs.length();

        ImmutableSequence.Builder seqBuilder = new ImmutableSequence.Builder();
        CompositeProgressListener individualProgressListener = new CompositeProgressListener(progressListener, new double[]{1, 9, 10});
        // When names do not depend on location, all names are registered in read order before any
        // bases are generated. Location-based names are only known once each start is chosen.
        if(!useLocationBasedNames) {
            for (int i = 0; i < numReads; i++) {
                String readName = baseName + "Read " + i;
                if(createInMemory) seqBuilder.addName(readName);
                else builder.addNameOfSequence(readName);
                if(i % 10000 == 0) {
                    individualProgressListener.setMessage(String.format("Set up names of %,d of %,d", i, numReads));
                    if(individualProgressListener.setProgress(i, numReads)) throw new DocumentOperationException.Canceled();
                }
            }
        }
        // Counts how many reads cover each reference base; it is used only for location-based
        // naming statistics.
        int[] readCoverage = useLocationBasedNames ? new int[sequenceLength] : null;
        individualProgressListener.beginNextSubtask();

        // Counts the reads starting at each position, giving unique names such as "1234#0" and
        // "1234#1".
        int[] readIndex = useLocationBasedNames ? new int[sequenceLength] : null;

        long errorCount = 0;
        long errorReadCount = 0;
        long totalBases = 0;
        SequenceDocument lastObject = null;
        // The reference must be added to the on-disk contig builder before any read.
        if(builder != null && createContig && reads.isReferenceContig()) {
            builder.addAlignmentReferenceSequence(ref, ProgressListener.EMPTY);
        }
        for(int i=0; i< numReads; i++) {
            if(i % 10000 == 0) {
                individualProgressListener.setMessage(String.format("Created %,d of %,d", i, numReads));
                if(individualProgressListener.setProgress(i, numReads)) throw new DocumentOperationException.Canceled();
            }
            int curLength;
            // The standard deviation is (max - min) / 8; for 44 to 66 that is 2.75. Draws outside
            // the bounds are rejected and redrawn. With min equal to max, every read has that
            // length.
            do {//generate lengths with a hump in the middle, but keep them between min and max length
                curLength = (int)(length + random.nextGaussian() * (maxLength - minLength) / 8);
            }
            while(curLength < minLength || curLength > maxLength);
            // A reference shorter than the read caps the read at the full reference.
            if(curLength > sequenceLength) curLength = sequenceLength;
            totalBases += curLength;
            // The second read of a pair reuses the first read's centre. Otherwise, for unpaired
            // reads pairedEndMin is 0 and the centre is uniform over 0 to length - 1. For paired
            // reads with a 10,000-base reference and pairedEndMin 145, it is nextInt(9,855) + 72,
            // which gives 72 to 9,926.
            int strand = pairedEnd && i % 2 == 1 ? lastStrand : random.nextInt(sequenceLength - pairedEndMin) + pairedEndMin / 2;
            if(pairedEnd) {
                // Keeps paired centres at least half of pairedEndMin from either end, so the
                // shifts below have room.
                if(strand < pairedEndMin / 2) strand = pairedEndMin / 2;
                if(strand > sequenceLength - pairedEndMin / 2) strand = sequenceLength - pairedEndMin / 2;
            }
            lastStrand = strand;

            // Mates share an orientation; only the first read of a pair draws its own.
            boolean curReverse = reverse && random.nextBoolean();
            if (pairedEnd && i % 2 == 1)
                curReverse = lastReverse; //if this is the second read in the pair make the read the same orientation as the first reverse/non-reverse
            lastReverse = curReverse;
            // Moves the first mate left and the second right by minPairedDist / 2 plus up to
            // variance / 2 - 1. Reversed pairs swap the directions. With the defaults each shift
            // is 60 to 84, so the centres end up 120 to 168 apart.
            if (pairedEnd) {
                boolean readType = i % 2 == 0;
                if (curReverse) readType = !readType;
                if (readType)
                    strand -= ((minPairedDist / 2) + random.nextInt(variance / 2));
                if (!readType)
                    strand += ((minPairedDist / 2) + random.nextInt(variance / 2));
            }
            // Converts the centre to a start and clamps the read inside the reference. For
            // example, centre 9,990 with length 55 on a 10,000-base reference gives start 9,963,
            // which is moved to 9,945.
            int readStart = strand - curLength / 2;
            if(readStart < 0) readStart = 0;
            if(readStart + curLength > sequenceLength) readStart = sequenceLength - curLength;
            SequenceCharSequence original = (SequenceCharSequence)cs.subSequence(readStart, readStart + curLength);
            SequenceCharSequence cs1 = original;
            String name = baseName + "Read " + i;
            if(useLocationBasedNames) {
                name = "" + readStart + "#" + readIndex[readStart]++;
                if(curReverse) name += " (reversed)";
                for(int j=0; j<curLength; j++) {
                    readCoverage[readStart+j]++;
                }
            }

            if(introduceErrors) {
                AtomicInteger errors = new AtomicInteger();
                // Errors are only searched from reference position 10 up to 10 bases before the
                // reference end. For example, readStart 4 gives searchStart 6, so the ends of the
                // reference are never altered.
                cs1 = SequenceCharSequence.valueOf(introduceErrors(cs1, random, reads.readErrorOptions,
                        errors, Math.max(10-readStart, 0), Math.min(sequenceLength-readStart-10, cs1.length()), reads.isContig()).toString());
                errorCount += errors.get();
                if(errors.get() > 0) errorReadCount++;
            }
            // Sequence-list reads are stored reverse-complemented. Contig reads keep reference
            // orientation and only get a reversed-read name, unless a location name already
            // carries " (reversed)".
            if(curReverse) {
                if(!reads.isContig()) {
                    cs1 = (SequenceCharSequence)SequenceUtilities.reverseComplement(cs1);
                } else {
                    if(!useLocationBasedNames) {
                        name = SequenceExtractionUtilities.getReversedSequenceName(name);
                    }
                }
            }
            // The source bases are shown in read orientation so they can be compared with the
            // adjusted bases.
            if(debugNames) {
                String source = original.toString();
                if(curReverse) {
                    source = SequenceUtilities.reverseComplement(source).toString();
                }
                name += "source="+source;
                name += " adjusted="+cs1.toString();
            }
            // Converts the read to a compact character sequence before it is stored.
            cs1 = SequenceCharSequence.valueOf(SequenceBuilder.createCompactCharSequence(cs1.getInternalCharSequence()));
            // Pads contig reads with leading gaps equal to readStart and trailing gaps to the
            // reference length, so every row spans the same width. If the read would run past the
            // end, the start shifts left. For example, a reference of 100 bases with start 60 and
            // length 45 gives endGaps -5, so the read starts at 55 with no end gaps.
            if(reads.isContig()) {
                int sStart = readStart;
                int endGaps = sequenceLength - readStart - cs1.length();
                if(endGaps < 0) {
                    sStart += endGaps;
                    endGaps = 0;
                }
                cs1 = SequenceCharSequence.withTerminalGaps(sStart, cs1, endGaps);
            }

            final SequenceDocument seq;
            if(quality) {
                // The graph is given the gap counts so its qualities line up with the padded read.
                NucleotideGraph graph = createGraph(cs1.length(), cs1.getLeadingGapsLength(), cs1.getTrailingGapsLength());
                if(!createInMemory) {
                    DefaultNucleotideGraphSequence seq1 = new DefaultNucleotideGraphSequence(name, null, cs1, null, graph);
                    if(createContig) {
                        // For paired on-disk contigs, nothing is added on the first mate. The
                        // second mate is added together with lastObject, the first mate, and
                        // opposite distances whose sign follows the pair's orientation.
                        if(pairedEnd) {
                            if(i % 2 == 1) {//it's second part of a pair
                                int dis = curReverse ? -pairedEndAverageDistanceApart : pairedEndAverageDistanceApart;
                                builder.addSequenceWithMate(lastObject, seq1, dis, -dis, ProgressListener.EMPTY);
                            }
                        } else builder.addSequence(seq1, ProgressListener.EMPTY);
                    } else builder.addSequence(seq1, ProgressListener.EMPTY);
                    seq = seq1;
                } else {
                    if(useLocationBasedNames) {
                        // Location-named in-memory reads are wrapped one by one. Otherwise the
                        // pre-registered seqBuilder creates them.
                        seq = (NucleotideSequenceDocument)ImmutableSequence.createImmutableSequence(new DefaultNucleotideGraphSequence(name, null, cs1, null, graph), true);
                    } else {
                        seq = (NucleotideSequenceDocument)seqBuilder.createNucleotideGraphSequence(name, cs1, graph);
                    }
                }
            } else if(!createInMemory) {
                DefaultNucleotideSequence seq1 = new DefaultNucleotideSequence(name, cs1);
                if(createContig) {
                    if(pairedEnd) {
                        if(i % 2 == 1) {//it's second part of a pair
                            int dis = curReverse ? -pairedEndAverageDistanceApart : pairedEndAverageDistanceApart;
                            builder.addSequenceWithMate(lastObject, seq1, dis, -dis, ProgressListener.EMPTY);
                        }
                    } else builder.addSequence(seq1, ProgressListener.EMPTY);
                } else builder.addSequence(seq1, ProgressListener.EMPTY);
                seq = seq1;
            } else if(useLocationBasedNames) {
                seq = (NucleotideSequenceDocument)ImmutableSequence.createImmutableSequence(new DefaultNucleotideSequence(name, cs1), true);
            } else {
                seq = (NucleotideSequenceDocument)seqBuilder.createNucleotideSequence(name, cs1);
            }
            // Kept so the next iteration can pass the first mate of a pair to addSequenceWithMate.
            lastObject = seq;
            if(createInMemory) {
                memSeqList.add(seq);
            }
        }

        // Only present with location-based names. The mean coverage is the sum of per-base counts
        // divided by the reference length. The error rate is errors divided by total read bases,
        // as a percentage. Histogram buckets above 999 are folded into the last one.
        if(readCoverage != null) {
            int[] histogram = new int[1000];
            long total = 0;
            for(int c : readCoverage) {
                total += c;
                if(c >= histogram.length) c = histogram.length - 1;
                 histogram[c]++;
            }
            bI.a("Mean Coverage=%1.2f. Introduced %,d errors in %,d of %,d reads. Error rate=%1.2f%%", (double)total / sequenceLength,
                    errorCount, errorReadCount, numReads, 100.0 * errorCount / totalBases);
        }
        // An in-memory result is the raw list, which performOperation wraps itself. Otherwise the
        // builder produces a contig or a sequence list.
        individualProgressListener.beginNextSubtask("Creating " + ((createContig) ? " Contig" : "Sequence List"));
        if(createInMemory) return memSeqList;
        return createContig ? builder.toAlignmentDocument(individualProgressListener) : builder.toSequenceList(individualProgressListener);
    }

    /**
     * Supplies quality scores only, with no chromatogram data. The score is 6 at each end and
     * rises by 3 per base to 30 at distance 8, then stays 31. For example, with length 55,
     * position 0 gives 6, position 4 gives 18, position 9 gives 31 and position 54 gives 6.
     */
    private static NucleotideGraph createGraph(final int sequenceLength, final int leadingGaps, final int trailingGaps) {
        return new ExtendedNucleotideGraph(){

            public int getChromatogramValue(int channelIndex, int position) throws IndexOutOfBoundsException {
                return 0;
            }

            public boolean hasChromatogramValues(int channelIndex) {
                return false;
            }

            public int getChromatogramPositionForResidue(int residuePosition) throws IndexOutOfBoundsException, UnsupportedOperationException {
                return 0;
            }

            public boolean hasChromatogramPositionsForResidues() {
                return false;
            }

            public int getSequenceQuality(int position) throws IndexOutOfBoundsException, UnsupportedOperationException {
                int distanceFromEnd = Math.min(position, sequenceLength - 1 - position);
                if(distanceFromEnd <= 8) {
                    return 6 + 3 * distanceFromEnd;
                }
                return 31;
            }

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
                return leadingGaps;
            }

            public int getTrailingGapsLength() {
                return trailingGaps;
            }
        };
    }

    /**
     * Returns 0 when n is 0, so a rate that integer-divides to 0 triggers an error at every
     * position. For example, a rate of 5 with chance 10 gives 0.
     */
    private static int nextIntOrZero(Random random, int n) {
        if(n == 0) return 0;
        return random.nextInt(n);
    }

    /**
     * Walks positions searchStart up to searchEnd and at each one tries a change, then an
     * insertion, then a deletion. Each error has a one-in-(rate / chance) probability, and rates
     * of 0 disable that kind. rightClip is measured from the end, so the limit moves with length
     * changes. The scan continues over newly inserted bases. In contig mode insertions are skipped
     * and removed bases become gaps, so the length is preserved. The number of affected bases is
     * written to errorCount when it is non-null.
     */
    private static SequenceCharSequence introduceErrors(SequenceCharSequence cs, Random random, SimulatatedReadCreatorOptions.ErrorRateOptions options, AtomicInteger errorCount, int searchStart, int searchEnd, boolean contig)
    {
        int errors = 0;
        int nearEndsDivider = (Integer)options.increaseErrorsNearEnds.getValue();
        int changeRate = (Integer)options.baseChangeErrorRate.getValue();
        int insertionRate = (Integer)options.baseInsertionErrorRate.getValue();
        int deletionRate = (Integer)options.baseDeletionErrorRate.getValue();
        int maxInsertionSize = (Integer)options.baseInsertionMaxSize.getValue();
        int maxDeletionSize = (Integer)options.baseDeletionMaxSize.getValue();
        int maxChangeSize = (Integer)options.baseChangeMaxSize.getValue();

        int rightClip = cs.length() - searchEnd;
        assert searchStart >= 0;
        assert searchEnd <= cs.length();
        assert cs.length() > 0;
        for(int i=searchStart; i<cs.length() - rightClip; i++) {
            //errors become more likely closer to either end of the sequence
            int chance = 1;
            // Near-end boost with the default read divider of 10: distance 0 gives chance 10, so a
            // change rate of 1,000 becomes one in 100. Distance 5 gives one in 200, and distance
            // 10 or more gives one in 1,000.
            int distance = Math.min(i, cs.length() - 1 - i);
            if(distance < nearEndsDivider) chance = nearEndsDivider - distance;
            //base changes take priority over insertions and deletions
            if( changeRate > 0 && nextIntOrZero(random, changeRate/chance)==0) {
                // Replaces 1 to maxChangeSize bases, bounded by the bases left, with 1 to
                // maxChangeSize random bases. The new bases may match the old ones by chance.
                int toDelete = random.nextInt(Math.min(cs.length() - i, maxChangeSize)) + 1;
                int toAdd = random.nextInt(maxChangeSize) + 1;
                // Contigs cannot grow, so no more bases are added than were removed.
                if(contig && toAdd > toDelete) {
                    toAdd = toDelete;
                    if(toAdd == 0) {
                        toDelete = 1;
                        toAdd = 1;
                    }
                }
                cs = (SequenceCharSequence)cs.delete(i, i+toDelete);
                cs = (SequenceCharSequence)cs.insert(i, randomSequence(random, toAdd));
                // Any shortfall is filled with gaps to keep the read aligned to the reference
                // columns.
                if(contig && toDelete > toAdd) {
                    for(int j=0; j< toDelete - toAdd; j++) {
                        cs = (SequenceCharSequence)cs.insert(i, "-");
                    }
                }
                errors+=Math.max(toDelete, toAdd);
            }
            else if(!contig && insertionRate > 0 &&  nextIntOrZero(random, insertionRate/chance)==0) {
                int toAdd = random.nextInt(maxInsertionSize) + 1;
                cs = (SequenceCharSequence)cs.insert(i, randomSequence(random, toAdd));
                errors+=toAdd;
            }
            else if(deletionRate > 0 && nextIntOrZero(random, deletionRate/chance) == 0) {
                int toDelete = random.nextInt(Math.min(cs.length() - i, maxDeletionSize))+1;
                cs = (SequenceCharSequence)cs.delete(i, i+toDelete);
                if(contig) {
                    for(int j=0; j<toDelete; j++) {
                        cs = (SequenceCharSequence)cs.insert(i, "-");
                    }
                }
                errors+=toDelete;
            }
        }
        if(errorCount != null)
        {
            errorCount.set(errors);
        }
        return cs;
    }

    /**
     * Read-simulation settings shared by the operation and createReads. genomeLength is fixed when
     * the options are created and is used only for the coverage estimate.
     */
    public static class SimulatatedReadCreatorOptions extends Options {
        public Options.IntegerOption numberOfReads;
        public Options.IntegerOption minimumReadLength;
        public Options.IntegerOption maximumReadLength;
        public Options.BooleanOption introduceReadErrors;
        public IntegerOption randomSeed;
        public Options.BooleanOption nameReadsBasedOnLocation;
        public BooleanOption createReverseReads;
        public BooleanOption mutateRef;
        public ErrorRateOptions readErrorOptions;
        public ErrorRateOptions refErrorOptions;
        public BooleanOption includeQuality;
        public BooleanOption pairedEndReads;
        public IntegerOption pairedEndAverageDistance;
        public IntegerOption pairedEndVariance;
        public RadioOption docType;

        public static final Options.OptionValue sequenceListValue = new Options.OptionValue("sequenceList", "Sequence List");
        public static final Options.OptionValue referenceContigValue = new Options.OptionValue("referenceContig", "Reference Contig (insertions unsupported)");
        public static final Options.OptionValue deNovoContigValue = new Options.OptionValue("deNovoContig", "De Novo Contig (insertions unsupported)");

        private Options.Option<String, ? extends JComponent> coverageLabel;
        private final long genomeLength;
        private BooleanOption createListInMemory;

        public boolean isReferenceContig() {
            return docType.getValue().equals(referenceContigValue);
        }

        public boolean isDeNovoContig() {
            return docType.getValue().equals(deNovoContigValue);
        }

        /**
         * True for both the reference and de novo contig choices.
         */
        public boolean isContig() {
            return !docType.getValue().equals(sequenceListValue);
        }

        public BooleanOption createIdenticalSequences;
        public SimulatatedReadCreatorOptions(long totalLength) {
            this.genomeLength = totalLength;
            // Defaults: 10,000 reads of 44 to 66 bases, errors on, reverse reads on, and output as
            // a sequence list.
            randomSeed = addIntegerOption("randomSeed", "Random Seed (0=no seed)", 0, 0, Integer.MAX_VALUE);
            numberOfReads = addIntegerOption("numberOfReads", "Number of Reads", 10000, 1, Integer.MAX_VALUE);
            minimumReadLength = addIntegerOption("minimumReadLength", "Minimum Read Length", 44, 1, Integer.MAX_VALUE);
            maximumReadLength = addIntegerOption("maximumReadLength", "Maximum Read Length", 66, 1, Integer.MAX_VALUE);
            coverageLabel = addLabel("xx");
            createListInMemory = addBooleanOption("createListInMemory", "Create in-memory sequence list", false);
            nameReadsBasedOnLocation = addBooleanOption("nameReadsBasedOnLocation", "Name reads based on location", false);
            nameReadsBasedOnLocation.setDescription("Gives reads names matching the location they came from.");
            createReverseReads = addBooleanOption("createReverseReads", "Create reverse reads", true);
            includeQuality = addBooleanOption("includeQuality", "Include Quality", false);
            introduceReadErrors = addBooleanOption("introduceReadErrors", "Introduce Errors in Reads", true);
            createIdenticalSequences = addBooleanOption("createIdenticalSequences", "Create identical sequences (faster)", false);
            readErrorOptions = new ErrorRateOptions(false);
            beginAlignHorizontally(null, false);
            pairedEndReads = addBooleanOption("pairedEndReads", "Paired End Reads", false);
            // The value behind the "Min" label is the average pair distance used by both the pair
            // placement and the mate links.
            pairedEndAverageDistance = addIntegerOption("pairedEndAverageDistance", "Min", 200);
            pairedEndVariance = addIntegerOption("pairedEndVariance", "Variance", 25);
            endAlignHorizontally();
            pairedEndReads.addDependent(pairedEndAverageDistance, true);
            pairedEndReads.addDependent(pairedEndVariance, true);
            // The radio value decides between sequence list, reference contig and de novo contig
            // through the is... methods.
            docType = addRadioOption("docType", "Create", Arrays.asList(sequenceListValue, referenceContigValue, deNovoContigValue), sequenceListValue, Alignment.VERTICAL_ALIGN);
            refErrorOptions = new ErrorRateOptions(true);
            addChildOptions("ReadErrors", "Read Errors", "", readErrorOptions, true);
            mutateRef = addBooleanOption("mutateRef", "Mutate Reference Sequence First", false);
            addChildOptions("RefErrors", "Reference Sequence Mutations", "", refErrorOptions, true);
            updateErrorEnabled();
            updateCoverageLabel();
            // Any option change re-evaluates the error-panel enablement and the coverage text.
            addChangeListener(new SimpleListener(){
                public void objectChanged() {
                    updateErrorEnabled();
                    updateCoverageLabel();
                }
            });
            // These options are registered as dependents of createIdenticalSequences with the
            // opposite flag to the paired-end dependents.
            for(Option option : Arrays.asList(introduceReadErrors, createReverseReads, nameReadsBasedOnLocation,
                                          createListInMemory, maximumReadLength, randomSeed, pairedEndReads, docType)) {
                createIdenticalSequences.addDependent((Option<?, ? extends JComponent>) option, false);
            }
        }

        /**
         * The guard stops a re-entrant update when setting the label triggers the change listener
         * again.
         */
        private boolean coverageUpdating = false;
        private void updateCoverageLabel() {
            if(coverageUpdating) return;
            coverageUpdating = true;
            // The mean read length times the read count, divided by the genome length. For
            // example, (44 + 66) / 2 × 10,000 = 550,000 bases, which over 20,000 gives 27.50. When
            // genomeLength is 0 the label is left as it is.
            double sampledTotalLength = (((double)minimumReadLength.getValue() + (Integer)maximumReadLength.getValue())/2) * (Integer)numberOfReads.getValue();
            if(genomeLength > 0) {
                double coverage = sampledTotalLength / genomeLength;
                coverageLabel.setValue(String.format("Average Coverage: %1.2f", coverage));
            }
            coverageUpdating = false;
        }

        private void updateErrorEnabled() {
            readErrorOptions.setEnabled((Boolean)introduceReadErrors.getValue());
            refErrorOptions.setEnabled((Boolean)mutateRef.getValue());
        }

        /**
         * Each rate is a one-in-N chance per position, and 0 disables that error kind. Reference
         * defaults are ten times more frequent, allow larger events, and have no near-end boost (a
         * divider of 1).
         */
        public static class ErrorRateOptions extends Options {
            public IntegerOption baseInsertionMaxSize;
            public IntegerOption baseDeletionMaxSize;
            public IntegerOption baseChangeErrorRate;
            public IntegerOption baseInsertionErrorRate;
            public IntegerOption baseDeletionErrorRate;
            public IntegerOption increaseErrorsNearEnds;
            public IntegerOption baseChangeMaxSize;

            private ErrorRateOptions(boolean reference) {
                baseChangeErrorRate = addIntegerOption("baseChangeErrorRate", "Base Change Chance", reference ? 100 : 1000, 0, Integer.MAX_VALUE);
                baseChangeMaxSize = addIntegerOption("baseChangeMaxSize","Maximum Size of Base Changes", reference ? 3 : 1, 1, Integer.MAX_VALUE);
                baseInsertionErrorRate = addIntegerOption("baseInsertionErrorRate", "Base Insertion Chance", reference ? 500 : 5000, 0, Integer.MAX_VALUE);
                baseInsertionMaxSize = addIntegerOption("baseInsertionMaxSize", "Maximum Size of Insertions", reference ? 20 : 1, 1, Integer.MAX_VALUE);
                baseDeletionErrorRate = addIntegerOption("baseDeletionErrorRate", "Base Deletion Chance", reference ? 500 : 5000, 0, Integer.MAX_VALUE);
                baseDeletionMaxSize = addIntegerOption("baseDeletionMaxSize", "Maximum Size of Deletions", reference ? 20 : 1, 1, Integer.MAX_VALUE);
                increaseErrorsNearEnds = addIntegerOption("increaseErrorsNearEnds", "Chance divider near ends", reference ? 1 : 10, 1, Integer.MAX_VALUE);
            }
        }
    }
}
