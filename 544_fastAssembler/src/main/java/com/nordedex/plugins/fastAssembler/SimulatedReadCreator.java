/*
 * Generates simulated sequencing reads from the selected nucleotide sequences and returns them
 * either as a sequence list or as a contig alignment. For each input sequence, performOperation
 * strips gaps, can mutate the reference through introduceErrors, and then calls createReads.
 * createReads picks read lengths from a clipped Gaussian, chooses positions (as mate pairs when
 * paired-end), and applies errors, orientation, terminal gaps and an optional synthetic quality
 * trace. The nested options class holds every setting these methods read, and its two
 * ErrorRateOptions children hold separate rates for read errors and reference mutations. One
 * Random per input sequence drives every random choice, so a fixed seed reproduces a run.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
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
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class SimulatedReadCreator extends DocumentOperation{

    /**
     * Declares that saving the results takes half of the operation's total time.
     */
    public double getFractionOfTimeToSaveResults(){ return 0.5; }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Create Simulated Reads (dev only)").setMainMenuLocation(
                GeneiousActionOptions.MainMenu.Sequence);
    }

    public String getHelp() {
        return "Creates some simulated assembly reads";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true)};
    }

    /**
     * Sums the lengths of all selected sequence documents so the options can show the expected
     * coverage. A document whose SEQUENCE_LENGTH field is not an Integer adds nothing, and a total
     * of 0 leaves the coverage label unset.
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        long totalBases = 0;
        for (AnnotatedPluginDocument document : documents) {
            if (SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                Object lengthValue = document.getFieldValue(DocumentField.SEQUENCE_LENGTH);
                if (lengthValue instanceof Integer) {
                    totalBases += (Integer) lengthValue;
                }
            }
        }
        return new SimulatatedReadCreatorOptions(totalBases);
    }

    /**
     * Handles each input sequence independently and returns one list or contig per sequence. When
     * the reference is mutated and a sequence list is being created, the mutated reference follows
     * that document as an extra document.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        List<AnnotatedPluginDocument> documentsToReturn = new ArrayList<AnnotatedPluginDocument>();

        SimulatatedReadCreatorOptions options = ((SimulatatedReadCreatorOptions)_options);

        List<SequenceDocument> sequences = SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        // Gives each input sequence an equal share of the overall progress.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, sequences.size());
        for(SequenceDocument sequenceDocument : sequences) {
            compositeProgressListener.beginSubtask();
            // Reads are cut by ungapped coordinates, and contig padding assumes the reference
            // length equals the number of bases, so alignment gaps must be removed first.
            sequenceDocument = SequenceExtractionUtilities.removeGaps(sequenceDocument);
            SequenceCharSequence referenceSequence = sequenceDocument.getCharSequence();
            int seed = (Integer)options.randomSeed.getValue();
            // A seed of 0 means an unseeded Random. A positive seed builds a fresh Random with the
            // same seed for every input sequence, so each sequence gets the same random stream.
            Random random = seed > 0 ? new Random(seed) : new Random();
            DefaultNucleotideSequence mutatedSequence = null;
            // Reads are drawn from the mutated copy, while the reference row of a contig is still
            // the unmutated sequenceDocument. In contig mode, allowGaps keeps the mutated copy the
            // same length, so reads still line up with it.
            if((Boolean)options.mutateRef.getValue()) {
                AtomicInteger numberOfMutations = new AtomicInteger(); 
                referenceSequence = introduceErrors(referenceSequence, random, options.referenceSequenceMutations,
                        numberOfMutations, 0, referenceSequence.length(), options.createContig());
                mutatedSequence = new DefaultNucleotideSequence("Mutated "+sequenceDocument.getName()+" with "+StringUtilities.commaFormat(numberOfMutations.get())+" mutated bases",  referenceSequence);
            }
            // Splits this sequence's progress 8:2 between creating the reads and wrapping the
            // result in an annotated document.
            CompositeProgressListener subProgress = new CompositeProgressListener(compositeProgressListener, new double[] {8,2});
            // Read names get the source sequence name as a prefix only when several sequences are
            // processed, so reads from different references stay distinguishable.
            List<NucleotideSequenceDocument> generatedSequences = createReads(sequences.size() > 1 ? sequenceDocument.getName()+" " : "", random, referenceSequence, options, subProgress);
            PluginDocument sequenceListOrAlignment;
            if(options.createContig()) {
                // The reference occupies an extra first slot only for a reference contig. A de
                // novo contig holds just the reads.
                SequenceDocument[] seqsToAddToContig = new SequenceDocument[options.createReferenceContig() ? generatedSequences.size()+1 : generatedSequences.size()];
                int idx = 0;
                if(options.createReferenceContig()) {
                    seqsToAddToContig[idx++] = sequenceDocument;
                }
                for(NucleotideSequenceDocument seq : generatedSequences) {
                    seqsToAddToContig[idx++] = seq;
                }
                DefaultAlignmentDocument alignmentDocument = new DefaultAlignmentDocument(seqsToAddToContig, null, null, null);
                alignmentDocument.setContig(true);
                if(options.createReferenceContig()) {
                    // Index 0 is the reference because it was placed first above.
                    alignmentDocument.setContigReferenceSequenceIndex(0);
                }
                // Mates are linked after the contig is built because the sign of each mate
                // distance depends on the reads' leading gaps.
                setPairedEndMatesInAlignment(alignmentDocument, options);
                sequenceListOrAlignment = alignmentDocument;
            }
            else {
                DefaultSequenceListDocument sequenceListDocument = DefaultSequenceListDocument.forNucleotideSequences(generatedSequences);
                setPairedEndMates(sequenceListDocument, options);
                sequenceListOrAlignment = sequenceListDocument;
            }
            // Moves to the second (weight 2) subtask before document creation reports progress.
            subProgress.beginNextSubtask();
            AnnotatedPluginDocument annotatedSequenceListOrAlignment = DocumentUtilities.createAnnotatedPluginDocument(sequenceListOrAlignment, subProgress);

            // Cancellation is checked once the annotated document exists, so a cancel during its
            // creation stops before anything is added to the results.
            if(compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // For example, a reference contig of 10000 paired reads from "chr1" is named
            // "Reference Contig of 10,000 paired-end reads from chr1". A sequence list gets no
            // leading phrase.
            annotatedSequenceListOrAlignment.setName(String.format("%s%,d %sreads from %s", 
                    options.createDeNovoContig() ? "De Novo Contig of " : options.createReferenceContig() ? "Reference Contig of " : "",
                    options.numberOfReads.getValue(), ((Boolean)options.pairedEndReads.getValue()) ? "paired-end " : "", sequenceDocument.getName()));
            documentsToReturn.add(annotatedSequenceListOrAlignment);
            // In contig mode the mutated reference is not returned, because the contig holds the
            // original reference instead.
            if(mutatedSequence != null && !options.createContig()) {
                documentsToReturn.add(DocumentUtilities.createAnnotatedPluginDocument(mutatedSequence));
            }
        }
        return documentsToReturn;
    }

    /**
     * Alphabet for random substitutions and insertions. randomBase picks each of the four bases
     * with equal chance.
     */
    private static final char[] bases = {'A','G','C','T'};

    private static char randomBase(Random random) {
         return bases[random.nextInt(bases.length)];
    }
    /**
     * Returns length uniformly random bases. A length of 0 gives an empty string.
     */
    private static String randomBases(Random random, int length) {
        StringBuilder bases = new StringBuilder(length);
        for(int i = 0; i < length; i++) {
            bases.append(randomBase(random));
        }
        return bases.toString();
    }

    /**
     * Pairs consecutive reads 0–1, 2–3 and so on, matching how createReads generates mates. With
     * an odd count the last read stays unpaired, and every pair gets the configured distance
     * unchanged.
     */
    private static void setPairedEndMates(DefaultSequenceListDocument seqListDoc, SimulatatedReadCreatorOptions options) {
        if((Boolean)options.pairedEndReads.getValue()) {
            int numberOfSequences = seqListDoc.getNucleotideSequences().size();
            int minDistance = (Integer)options.pairedEndAverageDistance.getValue();
            for(int i = 0; i < numberOfSequences-1; i+= 2) {
                seqListDoc.setMates(i, i+1, minDistance);
            }
        }
    }

    /**
     * Pairing starts at index 1 for a reference contig so the reference row is skipped. The
     * distance is negated when the first read of a pair starts further right (more leading gaps)
     * than its mate. For example, rows with leading gaps 500 and 300 get distance -1000 when the
     * option is 1000.
     */
    private static void setPairedEndMatesInAlignment(DefaultAlignmentDocument alignmentDoc, SimulatatedReadCreatorOptions options) {
        if((Boolean)options.pairedEndReads.getValue()) {
            int numberOfSequences = alignmentDoc.getNumberOfSequences();
            int minDistance = (Integer)options.pairedEndAverageDistance.getValue();
            for(int i = options.createReferenceContig() ? 1 : 0; i < numberOfSequences-1; i+= 2) {
                int distance = minDistance;
                if(alignmentDoc.getSequence(i).getCharSequence().getLeadingGapsLength() > alignmentDoc.getSequence(i+1).getCharSequence().getLeadingGapsLength()) {
                    distance = -distance;
                }
                alignmentDoc.setMates(i, i+1, distance);
            }
        }
    }

    /**
     * Builds numberOfReads reads from referenceSequence in two phases: names are registered with
     * the builder first, when location naming is off, and then each read is cut, altered and
     * wrapped. In paired-end mode an even index starts a pair and the following odd index is its
     * mate, sharing the pair's centre and orientation. Throws Canceled if the listener requests it
     * at a 10,000-read checkpoint.
     */
    public static List<NucleotideSequenceDocument> createReads(String namePrefix, Random random, CharSequence referenceSequence, SimulatatedReadCreatorOptions options, final ProgressListener progressListener) throws DocumentOperationException.Canceled{
        // Converted so that subSequence below returns a SequenceCharSequence, which the cast at
        // the cut relies on.
        referenceSequence = SequenceCharSequence.valueOf(referenceSequence);
        int numberOfReads = (Integer)options.numberOfReads.getValue();
        List<NucleotideSequenceDocument> reads = new ArrayList<NucleotideSequenceDocument>(numberOfReads);

        int minReadLength = (Integer)options.minReadLength.getValue();
        int maxReadLength = (Integer)options.maxReadLength.getValue();
        // For example, lengths 200 and 450 give an average of 325.
        int avgReadLength = (minReadLength + maxReadLength)/2;

        boolean createReverseReads = (Boolean)options.createReverseReads.getValue();
        boolean introduceErrorsToReads = (Boolean)options.introduceReadErrors.getValue();
        boolean createQuality = (Boolean)options.includeQuality.getValue();
        


        boolean pairedEnd = (Boolean)options.pairedEndReads.getValue();

        // The gap between mate centres the pairs aim for. For example, distance 1000 minus average
        // length 325 gives 675. It is 0 when paired-end is off, which also centres the unpaired
        // start range.
        int pairedEndCentreInterval = pairedEnd ? (Integer)options.pairedEndAverageDistance.getValue() - avgReadLength : 0;
        // With variance 200 the allowance is 400 and minOffset is 675 - 200 = 475.
        int pairedEndVariationAllowance = 2 * ((Integer)options.pairedEndVariance.getValue());
        int minOffset = pairedEndCentreInterval - (pairedEndVariationAllowance / 2);


        // startCentre and previousReverse carry the first mate's unshifted start and its
        // orientation over to the second mate on the next iteration.
        int startCentre = 0;
        boolean previousReverse = false;
        boolean nameReadsWithLocation = (Boolean)options.nameReadsBasedOnLocation.getValue();

        int refLength = referenceSequence.length();

        ImmutableSequence.Builder builder = new ImmutableSequence.Builder();

        // Weights naming against creation as 0.1 to 0.8.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[] { 0.1, 0.8 });
        // Registers the names in the same order and "Read i" form that the creation loop later
        // passes to the builder. Progress and cancellation are checked every 10,000 names.
        if(!nameReadsWithLocation) {
            for (int i = 0; i < numberOfReads; i++) {
                builder.addName(namePrefix + "Read " + i);
                if(i % 10000 == 0) {
                    compositeProgressListener.setMessage(String.format("Set up names of %,d of %,d", i, numberOfReads));
                    if(compositeProgressListener.setProgress(i, numberOfReads)) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
            }
        }
        compositeProgressListener.beginNextSubtask();
        // Counts reads per start position so that location names like "1234#0" and "1234#1" stay
        // unique.
        int[] startPositionsReverseCounter = nameReadsWithLocation ? new int[refLength] : null;
        for(int i = 0; i < numberOfReads; i++) {
            if(i % 10000 == 0) {
                compositeProgressListener.setMessage(String.format("Created %,d of %,d", i, numberOfReads));
                if(compositeProgressListener.setProgress(i, numberOfReads)) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            int readLength;
            // Draws a Gaussian centred on the average, with a standard deviation of one eighth of
            // the length range, and redraws until it falls within [min, max]. For 200–450 that is
            // 325 ± 31.25, so the bounds sit at ±4 standard deviations and redraws are rare.
            do {
                readLength = (int)(avgReadLength + random.nextGaussian() * (maxReadLength-minReadLength) / 8.0);
            } while(readLength < minReadLength || readLength > maxReadLength);


            // A read cannot be longer than the reference it is cut from.
            if(readLength > refLength) {
                readLength = refLength;
            }

            int startCentreOffset = pairedEndCentreInterval;
            // The second mate reuses its partner's start. Any other read gets a random start in
            // [offset/2, refLength - offset/2). For example, refLength 10000 with offset 675 gives
            // nextInt(9325) + 337, which is 337 to 9661.
            int start = pairedEnd && i % 2 == 1 ? startCentre : random.nextInt(refLength-startCentreOffset) + (startCentreOffset / 2);

            // Clamps paired starts to the same inner range, so the mate shift below has room on
            // both sides.
            if(pairedEnd) {
                if(start < pairedEndCentreInterval / 2) {
                    start = pairedEndCentreInterval / 2;
                }
                if(start > refLength - pairedEndCentreInterval / 2) {
                    start = refLength - pairedEndCentreInterval / 2;
                }
            }

            // The unshifted start is stored so the second mate shares the pair's centre.
            startCentre = start;
            //ok, now work out reverse
            boolean reverse = createReverseReads ? random.nextBoolean() : false;

            // Both mates of a pair share one orientation, which the high/low choice below depends
            // on.
            if(pairedEnd && i % 2 == 1) {
                reverse = previousReverse;
            }
            previousReverse = reverse;

            // Pushes the mates apart around the shared centre. In a forward pair the even read
            // moves left and the odd read moves right, and a reversed pair swaps the directions.
            // Each shift is minOffset/2 plus [0, allowance/2). With 475 and 400 that is 237 +
            // 0..199, so the centres end up 474 to 872 apart.
            if(pairedEnd) {
                boolean high = i % 2 == 0;
                if(reverse) {
                    high = !high;
                }
                if(high) {
                    start -= minOffset/2 + random.nextInt(pairedEndVariationAllowance / 2);
                }
                else {
                    start += minOffset/2 + random.nextInt(pairedEndVariationAllowance / 2);
                }
            }
            int sequenceBreak = start - (readLength / 2); // make the start of the reference sequence the midpoint of our read, so it is centred.
            // Clamping keeps the window inside the reference. For example, start 100 with length
            // 325 gives -62, which becomes 0.
            if(sequenceBreak < 0) {
                sequenceBreak = 0;
            }
            if(sequenceBreak + readLength > refLength) {
                sequenceBreak = refLength - readLength;
            }

            SequenceCharSequence sequence = (SequenceCharSequence)referenceSequence.subSequence(sequenceBreak, sequenceBreak + readLength);

            String sequenceName = namePrefix + "Read " + i;
            if(nameReadsWithLocation) {
                // The location name is the 0-based cut position plus the count of earlier reads
                // cut at that same position.
                sequenceName = "" + sequenceBreak + "#" + startPositionsReverseCounter[sequenceBreak]++;
                if(reverse) {
                    sequenceName += " (reversed)";
                }
            }

            if(introduceErrorsToReads) {
                AtomicInteger numErrors = new AtomicInteger();
                // Keeps errors out of the first and last 10 reference bases. With sequenceBreak 4,
                // leftMargin is 6. With refLength 1000, break 680 and length 320, rightMargin is
                // 310, so the last 10 read bases are untouched. createContig is passed as
                // allowGaps so contig reads keep their length.
                int leftMargin = Math.max(10-sequenceBreak, 0);
                int rightMargin =  Math.min(refLength - sequenceBreak - 10, sequence.length());
                sequence = (SequenceCharSequence)SequenceCharSequence.valueOf(introduceErrors(sequence, random, options.readErrors, numErrors, leftMargin, rightMargin, options.createContig()).toString());
            }
            // In contig mode the bases stay in reference orientation and only the name marks the
            // read as reversed. Location names already carry " (reversed)", so they are left as
            // they are. In list mode the read is reverse-complemented.
            if (reverse) {
                if (!options.createContig()) {
                    sequence = (SequenceCharSequence)SequenceUtilities.reverseComplement(sequence);
                } else {
                    if (!nameReadsWithLocation) {
                        sequenceName = SequenceExtractionUtilities.getReversedSequenceName(sequenceName);
                    }
                }
            }
            
            sequence = (SequenceCharSequence) SequenceCharSequence.valueOf(SequenceBuilder.createCompactCharSequence(sequence.getInternalCharSequence()));


            // Pads the read so it sits at its reference position and every contig row spans
            // refLength. A negative trailing length is taken from the leading gaps instead:
            // leading + read length then equals refLength.
            if (options.createContig()) {
                int leadingGapLength = sequenceBreak;
                int trailingGapLength = refLength - sequenceBreak - sequence.length();
                if (trailingGapLength < 0) {
                    leadingGapLength += trailingGapLength;
                    trailingGapLength = 0;
                }

                sequence = SequenceCharSequence.withTerminalGaps(leadingGapLength, sequence, trailingGapLength);
            }

            NucleotideSequenceDocument sequenceDocument;
            if(createQuality) {
                // In contig mode finalLength includes the terminal gaps, so the quality ramp is
                // measured from the padded ends.
                final int finalLength = sequence.length();
                final int gaps = sequence.getLeadingGapsLength();
                NucleotideGraph fakeQuality = new NucleotideGraph() {
                    public int getChromatogramValue(int i, int i1) throws IndexOutOfBoundsException {
                        return 0;
                    }

                    public boolean hasChromatogramValues(int i) {
                        return false;
                    }

                    public int getChromatogramPositionForResidue(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
                        return 0;
                    }

                    public boolean hasChromatogramPositionsForResidues() {
                        return false;
                    }

                    // Quality rises with distance from the nearer end: 6 at the end, 3 more per
                    // base, and 30 at distance 8. Beyond that it is a flat 31. For example, i=3 in
                    // a read of length 100 gives 15.
                    public int getSequenceQuality(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
                        int distance = Math.min(i, finalLength-1-i);
                        if(distance <= 8) {
                            return 6 + distance*3;
                        }
                        return 31;
                    }

                    public boolean hasSequenceQualities() {
                        return true;
                    }

                    public int getSequenceLength() {
                        return finalLength;
                    }

                    public int getChromatogramLength() {
                        return 0;
                    }
                };
                // Location-named reads are built one at a time as immutable sequences. Other reads
                // go through the builder, whose names were registered earlier.
                if(nameReadsWithLocation) {
                    sequenceDocument = (NucleotideSequenceDocument) ImmutableSequence.createImmutableSequence(new DefaultNucleotideGraphSequence(sequenceName, null, (SequenceCharSequence) sequence, null, fakeQuality), true);
                }
                else {
                    sequenceDocument = (NucleotideSequenceDocument) builder.createNucleotideGraphSequence(sequenceName, sequence, fakeQuality);
                }
            }
            else {
                if(nameReadsWithLocation) {
                    sequenceDocument = (NucleotideSequenceDocument) ImmutableSequence.createImmutableSequence(new DefaultNucleotideSequence(sequenceName, (SequenceCharSequence) sequence), true);
                }
                else {
                    sequenceDocument = (NucleotideSequenceDocument)builder.createNucleotideSequence(sequenceName, sequence);
                }
            }

            reads.add(sequenceDocument);
        }
        return reads;
    }

    /**
     * With max 0 this returns 0, which the error checks treat as a hit. So a rate smaller than its
     * end divisor (for example 5 divided by 10 is 0) makes that error certain at that position.
     */
    private static int randomIntOrZero(Random random, int max) {
        if(max == 0) {
            return 0;
        }
        return random.nextInt(max);
    }

    /**
     * Walks positions sequenceStart to sequenceEnd and applies at most one event per position,
     * checked in the order change, insertion, deletion. Each event fires with chance 1 in (rate /
     * end divisor). With allowGaps, insertions are skipped and removed bases are replaced by '-',
     * so the length never changes. Returns the edited sequence and stores the total number of
     * altered bases in the AtomicInteger when it is not null.
     */
    private static SequenceCharSequence introduceErrors(SequenceCharSequence sequence, Random random, SimulatatedReadCreatorOptions.ErrorRateOptions errorRateOptions, AtomicInteger numberOfErrorsReturnVariable, int sequenceStart, int sequenceEnd, boolean allowGaps) {
        int numErrors = 0;
        int addedToEndsReduction = (Integer)errorRateOptions.errorsNearEnds.getValue();
        int baseChangeErrorRate = (Integer)errorRateOptions.baseChangeErrorRate.getValue();
        int baseInsertionErrorRate = (Integer)errorRateOptions.baseInsertionErrorRate.getValue();
        int baseDeletionErrorRate = (Integer)errorRateOptions.baseDeletionErrorRate.getValue();
        int baseInsertionMaxSize = (Integer)errorRateOptions.baseInsertionMaxSize.getValue();
        int baseDeletionMaxSize = (Integer)errorRateOptions.baseDeletionMaxSize.getValue();
        int baseChangeSize = (Integer)errorRateOptions.baseChangeSize.getValue();
        // Stored as a distance from the end, so the loop bound follows length changes and the
        // protected right tail keeps its size.
        int rightGapLength = sequence.length() - sequenceEnd;
        assert(sequenceStart >= 0);
        assert(sequenceEnd <= sequence.length());
        assert(sequence.length() > 0);

        for (int i = sequenceStart; i < sequence.length() - rightGapLength; i ++) {
            //MORE ERRORS NEAR THE ENDS
            int materialThing = Math.min(i, sequence.length() - 1 - i);

            // The divisor grows near the ends. With errorsNearEnds 10 (the read default), i=2
            // gives 8, so a change rate of 1000 becomes 1 in 125. From distance 9 onward the
            // divisor is 1. The reference default of 1 never raises it.
            int contributionFromEnds =  1;
            if(materialThing < addedToEndsReduction) {
                contributionFromEnds = addedToEndsReduction - materialThing;
            }




            //Change
            if(baseChangeErrorRate > 0 && randomIntOrZero(random, baseChangeErrorRate / contributionFromEnds) == 0) {
                // Replaces 1 to min(remaining, max size) bases with 1 to max size new bases.
                int bases = random.nextInt(Math.min(sequence.length()-i, baseChangeSize))+1;
                int newBases = random.nextInt(baseChangeSize)+1;

                // With gaps allowed, a replacement is never longer than what it replaces, and the
                // shortfall is filled with '-' below, so the length stays constant.
                if(allowGaps && newBases > bases) {
                    newBases = bases;
                    if(newBases == 0) {
                        bases = 1;
                        newBases = 1;
                    }
                }

                sequence = (SequenceCharSequence)sequence.delete(i, i+bases).insert(i, randomBases(random, newBases));
                if(allowGaps && bases > newBases) {
                    for(int j = 0; j < bases-newBases; j++) {
                        sequence = (SequenceCharSequence)sequence.insert(i, "-");
                    }
                }
                // Counts the larger of the replaced and inserted sizes. For example, 3 bases
                // replaced by 1 counts as 3.
                numErrors += Math.max(bases, newBases);
            }

            //Insert
            else if(!allowGaps && baseInsertionErrorRate > 0 && randomIntOrZero(random, baseInsertionErrorRate / contributionFromEnds) == 0) {
                int insertionSize = random.nextInt(baseInsertionMaxSize)+1;
                sequence = (SequenceCharSequence) sequence.insert(i, randomBases(random, insertionSize));
                numErrors += insertionSize;
            }

            //Delete

            else if(baseDeletionErrorRate > 0 && randomIntOrZero(random, baseDeletionErrorRate / contributionFromEnds) == 0) {
                // The deletion size is capped at the bases remaining. In gap mode the same number
                // of '-' is put back.
                int deletionSize = random.nextInt(Math.min(sequence.length()-i, baseDeletionMaxSize))+1;
                sequence = (SequenceCharSequence) sequence.delete(i, i+deletionSize);
                if(allowGaps) {
                    for(int j = 0; j < deletionSize; j++) {
                        sequence = sequence.insert(i, "-");
                    }
                }
                numErrors += deletionSize;
            }

        }
        if(numberOfErrorsReturnVariable != null) {
            numberOfErrorsReturnVariable.set(numErrors);
        }

        return sequence;
        
    }

    /**
     * Holds the settings createReads and performOperation read. Its change listener keeps the
     * error panels enabled to match their checkboxes and keeps the coverage label up to date.
     */
    public static class SimulatatedReadCreatorOptions extends Options {
        public IntegerOption numberOfReads;
        public IntegerOption minReadLength;
        public IntegerOption maxReadLength;
        public BooleanOption introduceReadErrors;
        public IntegerOption randomSeed;
        public BooleanOption nameReadsBasedOnLocation;
        public BooleanOption createReverseReads;
        public BooleanOption mutateRef;
        public ErrorRateOptions readErrors;
        public ErrorRateOptions referenceSequenceMutations;
        public BooleanOption includeQuality;
        public BooleanOption pairedEndReads;
        public IntegerOption pairedEndAverageDistance;
        public IntegerOption pairedEndVariance;
        public RadioOption documentTypeToCreate;

        public static final OptionValue SEQUENCE_LIST = new OptionValue("sequenceList", "Sequence List");
        public static final OptionValue REFERENCE_CONTIG = new OptionValue("referenceContig", "Reference Contig (insertions unsupported)");
        public static final OptionValue DE_NOVO_CONTIG = new OptionValue("deNovoContig", "De Novo Contig (insertions unsupported)");

        private Option<String, ? extends JComponent> averageCoverage;
        /**
         * Total ungapped length of the selected sequences, used only for the coverage estimate.
         */
        private final long referenceSequenceLength;


        public SimulatatedReadCreatorOptions(long referenceSequenceLength) {
            this.referenceSequenceLength = referenceSequenceLength;

            randomSeed = addIntegerOption("randomSeed", "Random Seed (0=no seed)", 0, 0, Integer.MAX_VALUE);

            numberOfReads = addIntegerOption("numberOfReads", "Number of Reads", 10000, 1, Integer.MAX_VALUE);
            minReadLength = addIntegerOption("minimumReadLength", "Minimum Read Length", 200, 1, Integer.MAX_VALUE);
            maxReadLength = addIntegerOption("maximumReadLength", "Maximum Read Length", 450, 1, Integer.MAX_VALUE);
            // The label's text is replaced by updateCoverage whenever referenceSequenceLength is
            // positive.
            averageCoverage = addLabel("xx");

            nameReadsBasedOnLocation = addBooleanOption("nameReadsBasedOnLocation", "Name reads based on location", false);
            nameReadsBasedOnLocation.setDescription("Gives reads names matching the location they came from.");
            createReverseReads = addBooleanOption("createReverseReads", "Create reverse reads", true);
            includeQuality = addBooleanOption("includeQuality", "Include Quality", false);

            introduceReadErrors = addBooleanOption("introduceReadErrors", "Introduce Errors in Reads", true);
            readErrors = new ErrorRateOptions(false);

            beginAlignHorizontally(null, false);
            pairedEndReads = addBooleanOption("pairedEndReads", "Paired End Reads", false);
            // Labelled "Min" but used as the average mate distance in createReads and as the mate
            // distance set on documents. It has no bounds, unlike the other integer options.
            pairedEndAverageDistance = addIntegerOption("pairedEndAverageDistance", "Min", 1000);
            pairedEndVariance = addIntegerOption("pairedEndVariance", "Variance", 200);
            endAlignHorizontally();
            pairedEndReads.addDependent(pairedEndAverageDistance, true);
            pairedEndReads.addDependent(pairedEndVariance, true);


            documentTypeToCreate = addRadioOption("docType", "Create", Arrays.asList(SEQUENCE_LIST, REFERENCE_CONTIG, DE_NOVO_CONTIG), SEQUENCE_LIST, Alignment.VERTICAL_ALIGN);
         
            // The reference mutation rates use the more frequent, larger-event defaults.
            referenceSequenceMutations = new ErrorRateOptions(true);
            addChildOptions("ReadErrors", "Read Errors", "", readErrors, true);
            mutateRef = addBooleanOption("mutateRef", "Mutate Reference Sequence First", false);
            addChildOptions("RefErrors", "Reference Sequence Mutations", "", referenceSequenceMutations, true);
            // Both updates run once here and then again on every change.
            checkEnabled();

            updateCoverage();
            addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    checkEnabled();
                    updateCoverage();
                }
            });
        }

        /**
         * Setting the label value may raise a change event that calls updateCoverage again. The
         * flag stops that re-entry.
         */
        private boolean updatingCoverage = false;

        private void updateCoverage() {
            if(updatingCoverage) {
                return;
            }
            updatingCoverage = true;
            // For example, (200 + 450) / 2 × 10000 reads = 3,250,000 bases. Over a 10,000-base
            // reference that shows "Average Coverage: 325.00".
            double basesSequenced = 0.5*(((double)(Integer)minReadLength.getValue())+(Integer)maxReadLength.getValue())*(Integer)numberOfReads.getValue();
            if(referenceSequenceLength > 0) {
                double coverage = basesSequenced / referenceSequenceLength;
                averageCoverage.setValue(String.format("Average Coverage: %1.2f", coverage));
            }
            updatingCoverage = false;
        }

        public boolean createSequenceList(){
            return documentTypeToCreate.getValue().equals(SEQUENCE_LIST);
        }

        public boolean createReferenceContig() {
            return documentTypeToCreate.getValue().equals(REFERENCE_CONTIG);
        }

        public boolean createDeNovoContig() {
            return documentTypeToCreate.getValue().equals(DE_NOVO_CONTIG);
        }

        /**
         * True for both the reference and de novo contig choices.
         */
        public boolean createContig() {
            return !documentTypeToCreate.getValue().equals(SEQUENCE_LIST);
        }

        /**
         * Enables each error panel only while its checkbox is ticked.
         */
        private void checkEnabled() {
            readErrors.setEnabled((Boolean)introduceReadErrors.getValue());
            referenceSequenceMutations.setEnabled((Boolean)mutateRef.getValue());
        }

        /**
         * Each rate means one event per N bases, and 0 turns that event type off because
         * introduceErrors checks rate > 0. Size options are maximums drawn uniformly from 1
         * upward.
         */
        public static class ErrorRateOptions extends Options {

            public IntegerOption baseInsertionMaxSize;
            public IntegerOption baseDeletionMaxSize;
            public IntegerOption baseChangeErrorRate;
            public IntegerOption baseInsertionErrorRate;
            public IntegerOption baseDeletionErrorRate;
            public IntegerOption errorsNearEnds;
            public IntegerOption baseChangeSize;

            /**
             * Reference defaults are ten times more frequent (1 in 100 versus 1 in 1000 for
             * changes), allow events of up to 3 or 20 bases, and use divider 1, so reference
             * errors are not concentrated near the ends.
             */
            private ErrorRateOptions(boolean reference) {
                baseChangeErrorRate = addIntegerOption("baseChangeErrorRate", "Base Change Chance", reference ? 100 : 1000, 0, Integer.MAX_VALUE);
                baseChangeSize = addIntegerOption("baseChangeMaxSize", "Maximum Size of Base Changes", reference ? 3 :1, 1, Integer.MAX_VALUE);
                baseInsertionErrorRate = addIntegerOption("baseInsertionErrorRate", "Base Insertion Chance", reference ? 500 : 5000, 0, Integer.MAX_VALUE);
                baseInsertionMaxSize = addIntegerOption("baseInsertionMaxSize", "Maximum Size of Insertions", reference ? 20 :1, 1, Integer.MAX_VALUE);
                baseDeletionErrorRate = addIntegerOption("baseDeletionErrorRate", "Base Deletion Chance", reference ? 500 : 5000, 0, Integer.MAX_VALUE);
                baseDeletionMaxSize = addIntegerOption("baseDeletionMaxSize", "Maximum Size of Deletions", reference ? 20 :1, 1, Integer.MAX_VALUE);
                errorsNearEnds = addIntegerOption("increaseErrorsNearEnds", "Chance divider near ends", reference ? 1 :10, 1, Integer.MAX_VALUE);
            }
        }
    }
}
