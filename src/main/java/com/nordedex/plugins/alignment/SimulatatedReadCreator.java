/*
 * Simulates sequencing reads from one selected nucleotide sequence. If enabled, the reference is
 * first mutated with random base changes, insertions and deletions. Reads are then cut out of it
 * at random positions, with roughly normally distributed lengths. Each read may get its own random
 * errors, be reverse-complemented, and carry a per-base quality graph. A single Random instance
 * serves both the reference mutation and the read sampling, so a nonzero seed makes both outputs
 * reproducible. Turning reference mutation on or off shifts which random numbers the reads
 * receive.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Creates some simulated assembly reads
 */
public class SimulatatedReadCreator extends DocumentOperation {

    /**
     * Tells the framework that saving results is expected to take half of the operation's total
     * time.
     */
    @Override
    public double getFractionOfTimeToSaveResults() {
        return 0.5;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Shown as a menu entry under the Sequence main menu.
        return new GeneiousActionOptions("Create Simulated Reads (dev only)").setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence);
    }

    @Override
    public String getHelp() {
        return "Creates some simulated assembly reads";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The minimum and maximum counts are both 1, so exactly one nucleotide sequence is
        // selected; performOperation relies on this when it reads only annotatedDocuments[0].
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Each call returns a fresh options object holding its default values.
        return new SimulatatedReadCreatorOptions();
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        SimulatatedReadCreatorOptions ops = (SimulatatedReadCreatorOptions)options;
        SequenceDocument ref = (SequenceDocument)annotatedDocuments[0].getDocument();

        SequenceCharSequence refSeq = ref.getCharSequence();
        int seed = ops.randomSeed.getValue();
        // The seed option cannot go below 0, so 0 is the only value that gives an unseeded
        // generator.
        Random r = seed > 0 ? new Random(seed) : new Random();
        DefaultNucleotideSequence mutatedRef = null;
        if(ops.mutateRef.getValue()) {
            AtomicInteger errorCount = new AtomicInteger();
            // Passing 0 and the full length makes every position of the reference eligible; the
            // AtomicInteger serves as an out-parameter for the number of mutated bases.
            refSeq = mutateSeq(refSeq, r, ops.referenceSequenceMutations, errorCount, 0, refSeq.length());
            mutatedRef = new DefaultNucleotideSequence("Mutated " + ref.getName() + " with " + String.format("%,d", errorCount.get()) + " mutated bases", refSeq);
        }
        // Splits reported progress into two subtasks weighted 8 and 2: read creation, then
        // wrapping the list as a document.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 8, 2);
        List<NucleotideSequenceDocument> reads = createReads(r, refSeq, ops, compositeProgressListener);
        DefaultSequenceListDocument readDoc = DefaultSequenceListDocument.forNucleotideSequences(reads);
        compositeProgressListener.beginNextSubtask();
        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(readDoc, compositeProgressListener);
        // The name uses the configured count, for example "10,000 reads from X".
        doc.setName(String.format("%,d reads from %s", ops.numberOfReads.getValue(), ref.getName()));
        results.add(doc);
        // The mutated reference is appended as a second result only when mutation was enabled.
        if(mutatedRef != null) {
            results.add(DocumentUtilities.createAnnotatedPluginDocument(mutatedRef));
        }
        return results;
    }

    private static final char[] NUCLEOTIDES = new char[]{'A','G','C','T'};
    private static char randomBase(Random r) {
        // Each of the four bases is equally likely.
        return NUCLEOTIDES[r.nextInt(NUCLEOTIDES.length)];
    }

    private static String randomBases(Random r, int count) {
        StringBuilder b = new StringBuilder(count);
        for(int i = 0; i < count; i++) {
            b.append(randomBase(r));
        }
        return b.toString();
    }

    /**
     * Entry point for callers outside the operation: it uses the same seed rule and no progress
     * reporting, does not mutate the reference, and rethrows cancellation unchecked.
     */
    public static SequenceListDocument createReads(SequenceDocument referenceSequence, SimulatatedReadCreatorOptions options) {
        int seed = options.randomSeed.getValue();
        Random r = seed > 0 ? new Random(seed) : new Random();
        List<NucleotideSequenceDocument> reads;
        try {
            reads = createReads(r, referenceSequence.getCharSequence(), options, ProgressListener.EMPTY);
        } catch (DocumentOperationException.Canceled canceled) {
            throw new RuntimeException(canceled);
        }
        return DefaultSequenceListDocument.forNucleotideSequences(reads);
    }

    public static List<NucleotideSequenceDocument> createReads(Random r, CharSequence referenceSequence, SimulatatedReadCreatorOptions options, ProgressListener progress) throws DocumentOperationException.Canceled {
        // Converting first lets the later subSequence result be cast to SequenceCharSequence.
        referenceSequence = SequenceCharSequence.valueOf(referenceSequence);
        int numberOfReads = options.numberOfReads.getValue();
        List<NucleotideSequenceDocument> reads = new ArrayList<NucleotideSequenceDocument>(numberOfReads);
        int minLength = options.minReadLength.getValue();
        int maxLength = options.maxReadLength.getValue();
        boolean createReverseReads = options.createReverseReads.getValue();
        boolean introduceErrors = options.introduceReadErrors.getValue();
        boolean doQuality = options.includeQuality.getValue();
        for(int readNumber = 0; readNumber < numberOfReads; readNumber++) {
            double fractionDone = ((double)readNumber)/((double)numberOfReads);
            // setProgress returning true is treated as a cancel request, which aborts before the
            // current read is built.
            if(progress.setProgress(fractionDone)) {
                throw new DocumentOperationException.Canceled();
            }
            int readLength;
            // Lengths are drawn around the integer midpoint with a standard deviation of a quarter
            // of the range's half-width, and out-of-range draws are redrawn; with the defaults 100
            // and 250 the mean is 175 and sigma 18.75, so the range spans ±4 sigma and redraws are
            // rare. When min equals max, the length is always min.
            do {
                readLength = (int)((minLength + maxLength)/2 + r.nextGaussian() * (maxLength-minLength)/8.0);
            } while(readLength < minLength || readLength > maxLength);
            // Clipping to the reference means a read from a short reference can end up below the
            // minimum length.
            if(readLength > referenceSequence.length()) {
                readLength = referenceSequence.length();

            }
            // The centre is uniform over the reference, and the start is then clamped into [0,
            // length - readLength]; for example, reference 1000, read 175 and centre 950 give
            // start 863, which is pulled back to 825. Reads therefore pile up at both exact ends.
            int readPositionCentre = r.nextInt(referenceSequence.length());
            int readPosition = readPositionCentre - readLength/2;
            if(readPosition < 0) {
                readPosition = 0;
            }
            if(readPosition + readLength > referenceSequence.length()) {
                readPosition = referenceSequence.length() - readLength;
            }
            SequenceCharSequence read = (SequenceCharSequence)referenceSequence.subSequence(readPosition, readPosition + readLength);
            // With reverse reads off, no boolean is drawn, so toggling the option changes the
            // random stream for later reads.
            boolean reversed = createReverseReads && r.nextBoolean();
            // The name records the forward-strand start on the reference, for example
            // "1,234@56,789", with an "R" suffix for reversed reads.
            String name = String.format("%,d@%,d", readNumber, readPosition) + (reversed ? "R" : "");
            if(introduceErrors) {
                AtomicInteger errorCount = new AtomicInteger();
                // Keeps errors off any read base lying within 10 bases of either end of the
                // reference; a read at position 3 starts mutating at read index 7, and reference
                // 1000, start 825, length 175 gives an upper bound of 165.
                int minMutationPosition = Math.max(10 - readPosition, 0);
                int maxMutationPosition = Math.min(referenceSequence.length() - readPosition - 10, read.length());
                read = mutateSeq(read, r, options.readErrors, errorCount, minMutationPosition, maxMutationPosition);
                read = SequenceCharSequence.valueOf(read.toString());
                // The suffix records the base count reported by mutateSeq, which counts
                // max(removed, inserted) for each base change.
                name += ";E=" + errorCount.get();
            }
            // Reversal happens after errors are applied, so error placement and the name's
            // position both refer to the forward orientation.
            if(reversed) {
                read = (SequenceCharSequence)SequenceUtilities.reverseComplement((SequenceCharSequence)read);
            }
            final NucleotideSequenceDocument sequence;
            if(doQuality) {
                // Captured after mutation and reversal, so the graph length matches the final
                // read.
                final int length = read.length();
                NucleotideGraph graph = new NucleotideGraph() {
                    @Override
                    public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) throws IndexOutOfBoundsException {
                        return 0;
                    }

                    @Override
                    public boolean hasChromatogramValues(int nucleotideStateNumber) {
                        return false;
                    }

                    @Override
                    public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
                        return 0;
                    }

                    @Override
                    public boolean hasChromatogramPositionsForResidues() {
                        return false;
                    }

                    @Override
                    public int getSequenceQuality(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
                        // Quality equals the residue index, rising by one per base from 0 at the
                        // read's first base; there is no chromatogram data.
                        return residueIndex;
                    }

                    @Override
                    public boolean hasSequenceQualities() {
                        return true;
                    }

                    @Override
                    public int getSequenceLength() {
                        return length;
                    }

                    @Override
                    public int getChromatogramLength() {
                        return 0;
                    }
                };
                sequence = new DefaultNucleotideGraphSequence(name, null, read, null, graph);
            }
            else {
                sequence = new DefaultNucleotideSequence(name, null, read, null);
            }
            reads.add(sequence);
        }
        return reads;
    }

    private static int nextInt(Random r, int n) {
        // Random.nextInt rejects a bound of 0, so a zero bound returns 0 here, which callers treat
        // as an error occurring.
        if(n == 0) {
            return 0;
        }
        return r.nextInt(n);
    }

    /**
     * For each position, draws at most one event, tried in the order change, insertion, deletion.
     * A later event is drawn only if the earlier ones failed, so each successful test consumes
     * random numbers for the next. A rate N means a 1-in-N chance per position, divided down near
     * the ends. Returns the edited sequence and, if errorCountRef is non-null, stores the total
     * error count in it.
     */
    private static SequenceCharSequence mutateSeq(SequenceCharSequence read, Random r, SimulatatedReadCreatorOptions.ErrorRateOptions errorRateOptions, AtomicInteger errorCountRef, int minMutationPosition, int maxMutationPosition) {
        int errorCount = 0;
        int nearEndMultiplier = (Integer)errorRateOptions.errorsNearEnds.getValue();
        int baseErrorRate = (Integer) errorRateOptions.baseChangeErrorRate.getValue();
        int insertionErrorRate = (Integer) errorRateOptions.baseInsertionErrorRate.getValue();
        int deletionErrorRate = (Integer) errorRateOptions.baseDeletionErrorRate.getValue();
        int maxInsertionSize = (Integer) errorRateOptions.baseInsertionMaxSize.getValue();
        int maxDeletionSize = (Integer) errorRateOptions.baseDeletionMaxSize.getValue();
        int baseChangeSize = (Integer)errorRateOptions.baseChangeSize.getValue();

        // Fixed from the original length, so the loop's end bound follows the read as indels
        // change its length, leaving the same number of trailing bases untouched.
        int minMutationDistanceFromEnd = read.length() - maxMutationPosition;
        assert minMutationPosition >= 0;
        assert maxMutationPosition <= read.length();
        assert read.length() > 0;
        // j advances by one even after an insertion, so newly inserted bases are themselves
        // visited and can be edited again.
        for(int j = minMutationPosition; j < read.length() - minMutationDistanceFromEnd; j++) {
            //Errors are more likely near the ends of the sequence
            int distanceFromEnd = Math.min(j, read.length() -1 - j);
            int multiplier = 1;
            // With a divider of 10, position 0 gets multiplier 10, so a rate of 1000 becomes 1 in
            // 100; positions 10 or more from an end keep multiplier 1. A divider of 1 never raises
            // the multiplier.
            if(distanceFromEnd < nearEndMultiplier) {
                multiplier = nearEndMultiplier - distanceFromEnd;
            }
            // If the rate is smaller than the multiplier, the integer bound becomes 0 and an error
            // is certain at that position.
            if(baseErrorRate > 0 && nextInt(r, baseErrorRate/multiplier) == 0) {
                //introduce a base change error
                int maxDel = Math.min(read.length() - j, baseChangeSize);
                // Removes 1 to min(remaining, size) bases, then inserts 1 to size random bases;
                // for example, removing 2 and inserting 3 counts as 3 errors. The new bases may
                // match the old ones.
                int removeSize = r.nextInt(maxDel) + 1;
                int insertSize = r.nextInt(baseChangeSize) + 1;
                read = read.delete(j, j + removeSize);
                read = read.insert(j, randomBases(r, insertSize));
                errorCount += Math.max(removeSize, insertSize);
            }
            else if(insertionErrorRate > 0 && nextInt(r, insertionErrorRate/multiplier) == 0) {
                //introduce an insertion error
                int insertSize = r.nextInt(maxInsertionSize) + 1;
                String newBases = randomBases(r, insertSize);
                read = read.insert(j, newBases);
                errorCount += insertSize;
            }
            else if(deletionErrorRate > 0 && nextInt(r, deletionErrorRate/multiplier) == 0) {
                //introduce a deletion error
                int maxDel = Math.min(read.length() - j, maxDeletionSize);
                // Removes 1 to min(remaining, maxDeletionSize) bases, never running past the end
                // of the read.
                int removeSize = r.nextInt(maxDel) + 1;
                read = read.delete(j, j + removeSize);
                errorCount += removeSize;
            }
        }
        if(errorCountRef != null) {
            errorCountRef.set(errorCount);
        }
        return read;
    }

    public static class SimulatatedReadCreatorOptions extends Options {
        public IntegerOption numberOfReads;
        public IntegerOption minReadLength;
        public IntegerOption maxReadLength;
        public BooleanOption introduceReadErrors;
        /**
         * A field initializer, so this runs before the constructor body and is the first option
         * added.
         */
        public IntegerOption randomSeed = addIntegerOption("randomSeed", "Random Seed (0=no seed)", 0, 0, Integer.MAX_VALUE);
        public BooleanOption createReverseReads;
        public BooleanOption mutateRef;
        public ErrorRateOptions readErrors;
        public ErrorRateOptions referenceSequenceMutations;
        public BooleanOption includeQuality;

        public SimulatatedReadCreatorOptions() {


            numberOfReads = addIntegerOption("numberOfReads", "Number of Reads", 10000, 1, Integer.MAX_VALUE);
            minReadLength = addIntegerOption("minimumReadLength", "Minimum Read Length", 100, 1, Integer.MAX_VALUE);
            maxReadLength = addIntegerOption("maximumReadLength", "Maximum Read Length", 250, 1, Integer.MAX_VALUE);
            createReverseReads = addBooleanOption("createReverseReads", "Create reverse reads", true);
            includeQuality = addBooleanOption("includeQuality", "Include Quality", false);
            introduceReadErrors = addBooleanOption("introduceReadErrors", "Introduce Errors in Reads", true);
            // The two groups differ only in their defaults, chosen by the constructor flag.
            readErrors = new ErrorRateOptions(false);
            referenceSequenceMutations = new ErrorRateOptions(true);
            addChildOptions("ReadErrors", "Read Errors", "", readErrors, true);
            mutateRef = addBooleanOption("mutateRef", "Mutate Reference Sequence First", true);
            addChildOptions("RefErrors", "Reference Sequence Mutations", "", referenceSequenceMutations, true);
            // Syncs the enabled state once for the initial values, then again on every options
            // change.
            checkEnabled();
            addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    checkEnabled();
                }
            });
        }

        private void checkEnabled() {
            // Each error group is editable only while its toggle is on.
            readErrors.setEnabled(introduceReadErrors.getValue());
            referenceSequenceMutations.setEnabled(mutateRef.getValue());
        }

        /**
         * Holds per-position error chances as 1-in-N denominators, where 0 disables that kind of
         * error, plus the maximum event sizes and the near-end divider.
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
             * Reference defaults: 1-in-100 changes of up to 3 bases, 1-in-500 indels of up to 20,
             * and no boost near the ends. Read defaults: 1-in-1000 single-base changes, 1-in-5000
             * single-base indels, and a near-end divider of 10.
             */
            private ErrorRateOptions(boolean isReferenceSequence) {
                baseChangeErrorRate = addIntegerOption("baseChangeErrorRate", "Base Change Chance", isReferenceSequence ? 100 : 1000, 0, Integer.MAX_VALUE);
                baseChangeSize = addIntegerOption("baseChangeMaxSize", "Maximum Size of Base Changes", isReferenceSequence ? 3 : 1, 1, Integer.MAX_VALUE);
                baseInsertionErrorRate = addIntegerOption("baseInsertionErrorRate", "Base Insertion Chance", isReferenceSequence ? 500 : 5000, 0, Integer.MAX_VALUE);
                baseInsertionMaxSize = addIntegerOption("baseInsertionMaxSize", "Maximum Size of Insertions", isReferenceSequence ? 20 : 1, 1, Integer.MAX_VALUE);
                baseDeletionErrorRate = addIntegerOption("baseDeletionErrorRate", "Base Deletion Chance", isReferenceSequence ? 500 : 5000, 0, Integer.MAX_VALUE);
                baseDeletionMaxSize = addIntegerOption("baseDeletionMaxSize", "Maximum Size of Deletions", isReferenceSequence ? 20 : 1, 1, Integer.MAX_VALUE);
                errorsNearEnds = addIntegerOption("increaseErrorsNearEnds", "Chance divider near ends", isReferenceSequence ? 1 : 10, 1, Integer.MAX_VALUE);
            }
        }
    }


}
