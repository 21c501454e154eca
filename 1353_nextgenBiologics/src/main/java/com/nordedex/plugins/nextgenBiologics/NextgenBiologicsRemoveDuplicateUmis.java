/*
 * Collapses reads that share a unique molecular identifier (UMI) into consensus reads, and sorts
 * reads into lists by barcode, handling one selected document at a time. When a UMI length is set,
 * processDocument runs a UMI pass. In it, collectUmiGroups filters, trims and groups reads by the
 * tag read from their ends, identifySimilarUmis lets earlier-sorted groups take over neighbouring
 * tags, and processUmis streams each selected group through a reader stage into single- or
 * multi-threaded workers that assemble the reads and build consensus sequences. The barcode pass
 * reuses the same grouping and merging on barcode tags, then writeOutputDocuments saves one list
 * per barcode or one collated list whose reads carry BARCODE_FIELD. One RunReport per document
 * gathers counts, histograms and step timings from every stage.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.FrequencyCounter;
import com.nordedex.geneious.common.QualityUtilities;
import com.nordedex.geneious.common.consensusSequence.ConsensusGenerator;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableConstants;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.TextDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.PairedSequenceUtilities;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Removes reads with duplicate UMIs by building a consensus of each set of reads sharing a UMI, and optionally
 * separates the reads by barcode.
 */
public class NextgenBiologicsRemoveDuplicateUmis extends DocumentOperation {

    /**
     * Joins the stripped document name and the barcode name in the names of per-barcode lists,
     * both when writeOutputDocuments writes them and when lazyExpandByBarcode splits a collated
     * list.
     */
    public static final String SEPARATOR = " - ";

    @Override
    public String getUniqueId() {
        return "NextgenBiologicsRemoveUMIDuplicates";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Biologics - Remove UMI Duplicates and Separate Barcodes...", "",
                StandardIcons.nucleotideList.getIcons()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
    }

    @Override
    public String getHelp() {
        return "Removes reads with duplicate UMIs by taking the consensus sequence of an alignment of all reads with matching UMIs";
    }

    @Override
    public DocumentSelectionSignature [] getSelectionSignatures() {
        // Accepts any number of nucleotide documents from one upward; countSequencesIn later
        // rejects anything that is neither a single sequence nor a sequence list.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)
        };
    }

    /**
     * Holds the barcode of each read in collated output, and of each document expanded by barcode.
     */
    static final DocumentField BARCODE_FIELD = DocumentField.createStringField("Barcode", "", "barcode", false, false);

    /**
     * createResultDocument appends this to the names of UMI-collapsed lists, and
     * stripLabelSuffixes removes it again, so barcode lists built from those results are named
     * after the input.
     */
    private static final String SUFFIX_WITHOUT_DUPLICATES = " (without UMI duplicates)";

    // name components of result documents and sequences
    private static final String OPEN_PAREN_SUFFIX = " (";
    /**
     * Together with OPEN_PAREN_SUFFIX and SEQUENCES_TEXT this forms the collated name suffix, for
     * example " (12 barcodes with between 40 and 900 sequences)"; stripLabelSuffixes looks for the
     * same three pieces to remove that bracket.
     */
    private static final String BARCODE_RANGE_TEXT = " barcodes with between ";
    private static final String SEQUENCES_TEXT = " sequences)";
    /**
     * stripLabelSuffixes removes the first occurrence of this text from a name.
     */
    private static final String MERGED_TEXT = " (merged)";
    private static final String OPEN_PAREN_PREFIX = " (";
    private static final String OF_TEXT = " of ";
    /**
     * formatInstanceName builds names such as "read7 (3 of 12 instances of UMI ACGT+TTGA)" from
     * OPEN_PAREN_SUFFIX, OF_TEXT and this text. ParsedUmiName.parse and normalizeLabel split or
     * restore names on the same pieces, so a change here must be matched in all three.
     */
    private static final String INSTANCES_OF_UMI_TEXT = " instances of UMI ";
    /**
     * Used instead of the counted form when formatInstanceName is given a total of one, giving
     * "read7 (1 of 1 instance of UMI ACGT)"; parse then reads count and total as 1.
     */
    private static final String SINGLE_INSTANCE_TEXT = " (1 of 1 instance of UMI ";
    private static final String CLOSE_PAREN_TEXT = ")";


    /**
     * Used to separate UMIs into forward and reverse components.
     */
    private static final char PLUS_CHAR = '+';

    static final char PAIR_SEPARATOR_CHAR = '+';

    /**
     * An Umi and the reads tagged with this umi.
     */
    static class UmiGroup {
        /**
         * The group's tag. umiPair.combined is the map key in collectUmiGroups and the string that
         * enumerateNeighbours varies; first and second are the start and end tags, whose lengths
         * writeOutputDocuments uses to size barcode trimming.
         */
        UmiPair umiPair;
        // The lowest error score seen for this umi.
        double minError = Integer.MAX_VALUE;
        // the longest unpaired read seen, used when sorting groups.
        int maxLength;

        /**
         * The one list that collectUmiGroups builds for all groups of a pass. It is assigned only
         * after every read has been added, so getReads2 cannot be used before collectUmiGroups
         * returns.
         */
        DefaultSequenceListDocument sequenceList;

        // indexes of reads with this umi in sequenceList
        IntList.Array readIndexes = new IntList.Array(0);
        /**
         * Number of reads added to this group itself. Unlike readIndexes, it does not grow when
         * the group takes over neighbours in identifySimilarUmis; UmiSetTask.describe reports the
         * difference as reads from similar UMIs.
         */
        int readCount;

        // set when a selected similar group claims this group once
        boolean claimedOnce;
        // set when claimed by more than one selected group
        boolean absorbed;

        /**
         * Set in step 2 of identifySimilarUmis; only selected groups are aligned in processUmis or
         * written out by separateBarcodes.
         */
        boolean isSelected;

        /**
         * Tallies of the one- and two-extra-base labels passed to addLabels. findSimilar sets both
         * to null once neighbours are enumerated, and getUmi and getBarcode must not be called
         * after that.
         */
        FrequencyCounter<String> umiCounts = new FrequencyCounter<>();
        FrequencyCounter<String> barcodeCounts = new FrequencyCounter<>();

        /**
         * Existing groups whose tags enumerateNeighbours produced from this group's tag. It is
         * filled in step 1 of identifySimilarUmis and cleared to null at the end of step 3.
         */
        List<UmiGroup> similarGroups;

        public UmiGroup(UmiPair umiPair) {
            this.umiPair = umiPair;
        }

        /**
         * Appends the read to the shared builder and remembers its position. Only unpaired reads
         * raise maxLength, so maxLength plays no part in ordering groups made only of pairs.
         */
        public void addRead(AssemblerInput.Read read, SequenceListOnDisk.Builder<NucleotideSequenceDocument> sequenceListBuilder) throws DocumentOperationException {
            // The builder's current count is the index the next sequence receives, so it is read
            // before the add. For a pair it is the index of the first read; getReads2 later finds
            // the mate through getMateIndex.
            readIndexes.add(sequenceListBuilder.getNumberOfSequences());
            readCount++;
            if (read.getMate() == null) {
                maxLength = Math.max(maxLength, read.getRead().getSequenceLength());
                sequenceListBuilder.addSequence(read.getRead(), ProgressListener.EMPTY);
            } else {
                sequenceListBuilder.addSequenceWithMate(read.getRead(), read.getMate(),
                        read.getExpectedMateDistanceForRead(), read.getExpectedMateDistanceForMate(), ProgressListener.EMPTY);
            }
        }

        /**
         * Rebuilds AssemblerInput reads for this group from the shared list: an index yields a
         * pair when the list records a mate for it, and a single read otherwise. sequenceList must
         * be set and readIndexes must be non-null, which holds for the selected groups it is
         * called on. Elapsed time goes to getSequencesNanos[phase], where phase 0 is the UMI
         * reader stage and phase 1 the barcode writer.
         */
        public List<AssemblerInput.Read> getReads2(RunReport reporter, int phase) {
            final long start = System.nanoTime();
            List<AssemblerInput.Read> result = new ArrayList<>(readIndexes.size());
            List<NucleotideSequenceDocument> readDocs = sequenceList.getNucleotideSequences();
            for (int index : readIndexes.toIntArray()) {
                NucleotideSequenceDocument read = readDocs.get(index);
                int mateIndex = sequenceList.getMateIndex(index);
                if (mateIndex >= 0) {
                    NucleotideSequenceDocument mate = readDocs.get(mateIndex);
                    final AssemblerInput.Read mateRead = new AssemblerInput.Read(read, mate, sequenceList.getMateExpectedDistance(index),
                            sequenceList.getMateExpectedDistance(mateIndex), null, null);
                    result.add(mateRead);
                } else {
                    result.add(new AssemblerInput.Read(read, null));
                }
            }
            final long end = System.nanoTime();
            reporter.getSequencesNanos[phase] += end - start;
            return result;
        }

        /**
         * Records the umis read with one and two extra bases for a read added to this group.
         * @param umi the umi read with one extra base
         * @param barcode the umi read with two extra bases
         */
        public void addLabels(String umi, String barcode) {
            umiCounts.add(umi);
            barcodeCounts.add(barcode);
        }

        /**
         * @return the most frequent value recorded as umi, or an empty string if there is none or there is a tie.
         */
        public String getUmi() {
            return mostFrequent(umiCounts);
        }

        /**
         * @return as per {@link #getUmi()} but for barcode.
         */
        public String getBarcode() {
            return mostFrequent(barcodeCounts);
        }

        /**
         * Returns the single most frequent key, or "" when there are no keys or the top count is
         * tied. For counts A:3, B:3, C:1 the maximum 3 has two holders, so the result is ""; for
         * A:3, B:1 it is "A". An empty label makes enumerateNeighbours skip the shifted neighbours
         * it would have built from it.
         */
        private static String mostFrequent(FrequencyCounter<String> counts) {
            Set<String> values = counts.getKeys();
            if (values.isEmpty()) {
                return "";
            } else if (values.size() == 1) {
                return values.iterator().next();
            }
            int max = 0;
            for (String value : values) {
                if (counts.getCount(value) > max) {
                    max = counts.getCount(value);
                }
            }
            Set<String> mostFrequent = new LinkedHashSet<>();
            for (String value : values) {
                if (counts.getCount(value) == max) {
                    mostFrequent.add(value);
                }
            }

            if (mostFrequent.size() == 1) {
                return mostFrequent.iterator().next();
            }
            return "";
        }

        /**
         * minError starts at Integer.MAX_VALUE, so the first recorded score always replaces it;
         * the lowest score is a late tie-break in sortUmiGroups.
         */
        public void recordError(double value) {
            this.minError = Math.min(this.minError, value);
        }

        @Override
        public String toString() {
            return umiPair.combined + ": " + readIndexes.size() + " (" + maxLength + ")(" + minError + ")";
        }
    }

    /**
     * @return the global options for the op
     */
    @Override
    public Options getGeneralOptions() {
        // Returns a fresh options object on each call.
        return new NextgenBiologicsRemoveDuplicateUmisOptions();
    }

    /**
     * @return the options for the selected document
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) {
        // The options do not depend on the selected documents, so the general options are
        // returned.
        return getGeneralOptions();
    }

    /**
     * Calculates the probability that one or more of the base calls is an error, and check against maxErrorProbability.
     *
     * @param read - The read to check
     * @param mate - The mate of the read (may be null).
     * @param maxErrorProbability - The maximum allowed error probability, as a percentage.
     * @return Whether the probability of one or more of the base calls in the read is an error
     *         is greater than maxErrorProbability
     */
    public static boolean isBelowErrorThreshold(SequenceDocument read, SequenceDocument mate, double maxErrorProbability) {
        if (maxErrorProbability >= 100) {
            return false; // 100% means "never fail".
        }
        // Reads without per-base qualities, or whose mate lacks them, are never rejected, because
        // there is nothing to multiply.
        if (!(read instanceof NucleotideGraphSequenceDocument)) {
            return false;
        }
        if (mate != null && !(mate instanceof NucleotideGraphSequenceDocument)) {
            return false;
        }

        NucleotideGraphSequenceDocument readWithQuality = (NucleotideGraphSequenceDocument)read;
        if (!readWithQuality.hasSequenceQualities()) {
            return false;
        }

        // Running product of per-base probabilities of being correct, checked after every base so
        // long reads stop early; true means the read fails. With maxErrorProbability 5 the
        // threshold is 0.95. If each base contributed 0.999, the product is about 0.9503 after 51
        // bases and 0.9493 after 52, so a read of 52 or more such bases is rejected.
        double likelihoodOfLowQuality = 1;
        final double threshold = 1 - maxErrorProbability / 100;

        for (int i = 0; i < read.getSequenceLength(); i++) {
            likelihoodOfLowQuality *= QualityUtilities.probabilityCorrect(readWithQuality.getSequenceQuality(i));
            if (likelihoodOfLowQuality < threshold) {
                return true;
            }
        }
        // The mate continues the same product instead of starting over, so a pair is judged as one
        // fragment: two 30-base halves at 0.999 per base are rejected just like a single 60-base
        // read (product about 0.942).
        if (mate != null) {
            NucleotideGraphSequenceDocument mateWithQuality = (NucleotideGraphSequenceDocument) mate;
            // A mate without qualities ends the check with false, whatever the read's bases
            // contributed.
            if (!mateWithQuality.hasSequenceQualities()) {
                return false;
            }

            for (int i = 0; i < mate.getSequenceLength(); i++) {
                likelihoodOfLowQuality *= QualityUtilities.probabilityCorrect(mateWithQuality.getSequenceQuality(i));
                if (likelihoodOfLowQuality < threshold) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Total reads for progress and the report, each pair counted once, summed over the selected
     * documents.
     */
    private static int countSequences(List<AnnotatedPluginDocument> selected) throws DocumentOperationException {
        int total = 0;
        for (AnnotatedPluginDocument document : selected) {
            total+=countSequencesIn(document);
        }
        return total;
    }

    /**
     * A standalone sequence counts as one read. For a list, half the paired sequences are
     * subtracted so each pair counts once: 10 sequences of which 6 are paired give 10 - 3 = 7
     * reads. Lists that cannot report their paired count are rejected, as is every other document
     * type.
     */
    private static int countSequencesIn(AnnotatedPluginDocument annotatedDocument) throws DocumentOperationException {
        if (SequenceDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
            return 1;
        } else if (SequenceListDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
            final Optional<Integer> maybe = PairedSequenceUtilities.getNumberOfPairedSequences(annotatedDocument);
            if (maybe.isEmpty()) {
                throw new DocumentOperationException("Operation is only supported on documents created in Geneious 5.1 and later");
            }
            int pairs = maybe.get();
            return (int) SequenceUtilities.getNumberOfSequences(annotatedDocument, SequenceDocument.Alphabet.NUCLEOTIDE) - pairs / 2;
        } else {
            throw new DocumentOperationException("Operation is only supported on sequence lists and sequences");
        }
    }

    /**
     * Routes pairs to one builder and single reads to the other; callers that want everything in
     * one list pass the same builder twice.
     */
    private static void addRead(SequenceListOnDisk.Builder<NucleotideSequenceDocument> pairSequenceListBuilder, SequenceListOnDisk.Builder<NucleotideSequenceDocument> unpairedSequenceListBuilder, AssemblerInput.Read read) throws DocumentOperationException {
        if (read.getMate() != null) {
            pairSequenceListBuilder.addSequenceWithMate(read.getRead(), read.getMate(), read.getExpectedMateDistanceForRead(), read.getExpectedMateDistanceForMate(), ProgressListener.EMPTY);
        } else {
            unpairedSequenceListBuilder.addSequence(read.getRead(), ProgressListener.EMPTY);
        }
    }

    @Override
    public void performOperation(final AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        NextgenBiologicsRemoveDuplicateUmisOptions op = (NextgenBiologicsRemoveDuplicateUmisOptions)options;
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, documents.length);
        for (int i = 0; i < documents.length; i++) {
            final AnnotatedPluginDocument document = documents[i];
            composite.beginSubtask(documents.length > 1 ? "Document " + (i+1) + " of " + documents.length : "");
            processDocument(document, composite, op, callback);
        }
    }

    /**
     * Chooses between two paths. With a UMI length set, the UMI pass runs first and, when the
     * barcode set has barcodes, its results go through a barcode pass; without a UMI length only
     * the barcode pass runs.
     */
    private void processDocument(AnnotatedPluginDocument apd, ProgressListener progressListener,
                                 NextgenBiologicsRemoveDuplicateUmisOptions op, OperationCallback callback) throws DocumentOperationException {
        List<AnnotatedPluginDocument> documents = Collections.singletonList(apd);
        int barcodeOffset = op.getBarcodeOffset();
        BarcodeSet barcodeSet = new BarcodeSet(op);

        // Bases removed from each UMI end of the final reads when trimming is on, covering UMI,
        // barcode and linker: a 12-base UMI, 8-base barcode and 4-base linker give 24. A UMI at
        // the start trims the read's start; a UMI at the end trims the read's end, or the mate's
        // start for a pair.
        int trimCount = op.isTrimBarcodesAndUmis() ? (op.getUmiLength() + barcodeSet.getBarcodeLength() + op.getLinkerSequence().length()) : 0;
        int trimLeft = op.isUmiAtStart() ? trimCount : 0;
        int trimRight = op.isUmiAtEnd() ? trimCount : 0;

        RunSettings settings = new RunSettings(op, documents);
        RunReport report = new RunReport(settings);

        String separator = op.getLinkerSequence();

        if (op.getUmiLength() > 0) {
            // True exactly when the barcode set has barcodes. It then reserves a second progress
            // share for the barcode pass (70, 25, 5) instead of the 95 and 5 used without one.
            boolean barcodeLengthsVary = barcodeSet.hasBarcodes();
            double progressBarcodes = barcodeLengthsVary ? 70 : 95;
            CompositeProgressListener composite = barcodeLengthsVary
                    ? new CompositeProgressListener(progressListener, progressBarcodes, 25, 100 - progressBarcodes - 25)
                    : new CompositeProgressListener(progressListener, progressBarcodes, 100 - progressBarcodes);
            composite.beginSubtask();
            // The UMI pass reads barcode and UMI as one fixed-length tag, so it refuses barcode
            // sets whose lengths vary.
            if (barcodeSet.hasVariableLengthBarcodes()) {
                throw new DocumentOperationException("UMI collapsing combined with variable length barcodes is not supported sorry");
            } else {
                // The tag read by the UMI pass covers the UMI plus the barcode, so reads with the
                // same UMI but different barcodes land in different groups.
                int barcodeLength = op.getUmiLength() + barcodeSet.getBarcodeLength();
                // Trims are passed as zero when a barcode pass follows, because
                // writeOutputDocuments trims the consensus reads later; otherwise the consensus
                // reads are trimmed as they are produced.
                List<AnnotatedPluginDocument> umiDocuments = processUmis(documents, composite, op, callback,
                        barcodeOffset, op.isUmiAtStart() ? barcodeLength : 0, op.isUmiAtEnd() ? barcodeLength : 0, barcodeLengthsVary ? 0 : trimLeft, barcodeLengthsVary ? 0 : trimRight, separator, report);

                if (barcodeLengthsVary) {
                    composite.beginSubtask();
                    boolean barcodesOnly = true;
                    // The barcode pass over the consensus results uses offset 0 and an empty
                    // linker because filterAndTrim already removed the offset and checked the
                    // linker in the UMI pass. barcodesOnly stops short and low-quality reads from
                    // being counted a second time.
                    separateBarcodes(umiDocuments, composite, op, callback, 0, barcodeSet,
                            trimLeft,
                            trimRight,
                            "", report, barcodesOnly);
                } else {
                    composite.beginSubtask("Saving Results");
                    // Without barcodes the consensus lists are the final output.
                    addResultDocuments(callback, composite, umiDocuments);
                }
            }
        } else {
            // A barcode-only run on the raw input: the full offset and linker apply, and filtered
            // reads are counted.
            separateBarcodes(documents, progressListener, op, callback, barcodeOffset, barcodeSet, trimLeft, trimRight,  separator, report, false);
        }

        // Added last so the report covers every step, including the barcode counts.
        if (op.isCreateReport()) {
            TextDocument reportDocument = report.createReportDocument();
            callback.addDocument(DocumentUtilities.createAnnotatedPluginDocument(reportDocument), false, ProgressListener.EMPTY);
        }

    }

    /**
     * Adds each result with its own share of progress, checking for cancellation before each one.
     */
    private void addResultDocuments(OperationCallback callback, ProgressListener progressListener, List<AnnotatedPluginDocument> resultDocs) throws DocumentOperationException {
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, resultDocs.size());
        for (AnnotatedPluginDocument resultDoc : resultDocs) {
            compositeProgressListener.beginSubtask();
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            callback.addDocument(resultDoc, false, compositeProgressListener);
        }
    }

    /**
     * A read together with the umis found on it and the results of filtering it.
     */
    private static class ReadCandidate {
        /**
         * Each candidate is filtered on a worker thread by filterAndTrim and then read by
         * finishedProcessing in collectUmiGroups; the fields below are its only output.
         */
        public ReadCandidate(AssemblerInput.Read read) {
            this.read = read;
        }
        // The read, replaced if it was trimmed or reoriented.
        AssemblerInput.Read read;
        // The umi read with no extra bases
        ScoredUmi umiAt0;
        // The umi read with one extra base
        ScoredUmi umiAt1;
        // The umi read with two extra bases
        ScoredUmi umiAt2;
        // Results of filtering
        boolean tooShort;
        boolean lowQuality;
        boolean missingLinker;
        boolean indelShifted;


        /**
         * Filters out short, low quality and linker-less reads, trims the barcode offset and finds the umis.
         */
        public void filterAndTrim(int minCombinedLength, int maxErrorProbability, int barcodeOffset, int umiLength, int barcodeSuffixLength, String separator, BarcodeSet barcodeSet) {

            // Steps run in a fixed order: length, quality, offset trim, linker check, then tag
            // scoring. The first failure sets one flag and returns; indelShifted is the only flag
            // that lets processing continue. The work touches only this candidate, so candidates
            // can be filtered in parallel.
            NucleotideSequenceDocument newRead = read.getRead();
            NucleotideSequenceDocument newMate = read.getMate();
            boolean isPaired = newMate != null;
            // Length counts both halves of a pair and is compared with the minimum combined
            // length, which collectUmiGroups raises to at least barcodeOffset + 1.
            final int newReadLength = isPaired ? newRead.getSequenceLength() + newMate.getSequenceLength() : newRead.getSequenceLength();
            if (newReadLength < minCombinedLength) {
                tooShort = true;
                return;
            }
            // Quality is judged before trimming, so bases later removed as offset still count
            // toward the error probability.
            if (isBelowErrorThreshold(newRead, newMate, maxErrorProbability)) {
                lowQuality = true;
                return;
            }

            // Removes barcodeOffset bases from each end that carries a tag: the read's start when
            // there is a leading tag, the read's end when it is unpaired with a trailing tag, and
            // the mate's start when it is paired with a trailing tag, which is where scoreUmi
            // later reads that tag.
            if (barcodeOffset > 0) {
                newRead = trimSubsequenceRead(newRead, umiLength > 0 ? barcodeOffset : 0, newMate == null && barcodeSuffixLength > 0 ? barcodeOffset : 0);
                newMate = trimSubsequenceRead(newMate, barcodeSuffixLength > 0 ? barcodeOffset : 0, 0);
                // Rebuilds the read from the trimmed parts, keeping the original mate distances.
                if (newRead != read.getRead() || newMate != read.getMate()) {
                    read = new AssemblerInput.Read(newRead, newMate, read.getExpectedMateDistanceForRead(), read.getExpectedMateDistanceForMate(), null, null);
                }
            }

            // The linker follows the umi but may be shifted by a small indel, so look for it near the expected position.
            if (!separator.isEmpty()) {
                if (umiLength > 0) {
                    // The linker must start right after the leading tag, with at most one mismatch
                    // and a shift of up to two bases. A shifted linker yields a padded or trimmed
                    // copy; a missing one yields null.
                    newRead = checkAtPosWithVariableAdaptorLength(newRead, umiLength, separator, 1, 2);
                }
                if (barcodeSuffixLength > 0) {
                    if (newMate != null) {
                        newMate = checkAtPosWithVariableAdaptorLength(newMate, barcodeSuffixLength, separator, 1, 2);
                    } else {
                        // For an unpaired read, the trailing linker is sought in the reverse
                        // complement, where it should start barcodeSuffixLength bases from the
                        // front. Any change is reverse complemented back, so the read keeps its
                        // orientation.
                        NucleotideSequenceDocument revComp = (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(newRead);
                        NucleotideSequenceDocument testedRevComp = checkAtPosWithVariableAdaptorLength(revComp, barcodeSuffixLength, separator, 1, 2);
                        if (testedRevComp != revComp) {
                            if (testedRevComp == null) {
                                newRead = null;
                            } else {
                                newRead = (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(testedRevComp);
                            }
                        }
                    }
                }

                // A read rejected by the linker search, or a mate rejected while the original had
                // one, marks the whole candidate as missing its linker.
                if (newRead == null || (newMate == null && read.getMate() != null)) {
                    missingLinker = true;
                    return;
                } else if (newRead != read.getRead() || newMate != read.getMate()) {
                    indelShifted = true;
                    read = new AssemblerInput.Read(newRead, newMate, read.getExpectedMateDistanceForRead(), read.getExpectedMateDistanceForMate(), null, null);
                }
            }

            // For a pair, the leading tag comes from the read's start and the trailing tag from
            // the mate's start; they are scored separately and merged. umiAt1 and umiAt2 repeat
            // this with one and two extra bases, and serve only as labels for finding shifted
            // neighbours.
            if (isPaired) {
                umiAt0 = mergeScored(scoreUmi(newRead, umiLength, 0, 0, barcodeSet, true), scoreUmi(newMate, barcodeSuffixLength, 0, 0, barcodeSet, true), barcodeSet);
                umiAt1 = mergeScored(scoreUmi(newRead, umiLength, 0, 1, barcodeSet, true), scoreUmi(newMate, barcodeSuffixLength, 0, 1, barcodeSet, true), barcodeSet);
                umiAt2 = mergeScored(scoreUmi(newRead, umiLength, 0, 2, barcodeSet, true), scoreUmi(newMate, barcodeSuffixLength, 0, 2, barcodeSet, true), barcodeSet);
            } else {
                // An unpaired read carries both tags, so a single scoreUmi call reads its start
                // and end.
                umiAt0 = scoreUmi(newRead, umiLength, barcodeSuffixLength,0, barcodeSet, false);
                umiAt1 = scoreUmi(newRead, umiLength, barcodeSuffixLength,1, barcodeSet, false);
                umiAt2 = scoreUmi(newRead, umiLength, barcodeSuffixLength,2, barcodeSet, false);
            }

            int readLength = Arrays.stream(new NucleotideSequenceDocument[]{newRead, newMate})
                    .filter(Objects::nonNull).mapToInt(SequenceDocument::getSequenceLength).sum();
            // A combined tag containing '+' has one more character than it has bases, so one is
            // added to the read length. With 8-base tags at both ends the combined tag is 17
            // characters: a 16-base read counts as 17 and loses its tag, while a 17-base read
            // keeps it.
            if (umiAt0 != null && umiAt0.umi.combined.contains("+")) {
                readLength++;
            }

            // a umi covering the whole read leaves nothing to keep
            if (umiAt0 != null && umiAt0.umi.combined.length() >= readLength) {
                // A candidate left without a tag is later counted as short, when filtered reads
                // are counted.
                umiAt0 = null;
            }

            // When the merged tag was read in reverse orientation, the read is flipped to match
            // the orientation in which its tag was recorded.
            if (umiAt0 != null && umiAt0.reversed) {
                read = orientRead(read);
            }

        }
    }

    /**
     * Iterates over all the sequences in the selection and constructs a map of unique UMIs to the
     * indexes of the sequences that have that UMI. The reads are saved as a sequence list for later use.
     *
     * @return the groups of reads by UMI
     * @throws DocumentOperationException
     */
    Map<String, UmiGroup> collectUmiGroups(List<AnnotatedPluginDocument> documents, int minCombinedLength, int maxErrorProbability, int barcodeOffset, int umiLength, int barcodeSuffixLength, String separator, RunReport report, boolean barcodeSeparation, boolean filterAlignments, BarcodeSet barcodeSet, ProgressListener progressListener) throws DocumentOperationException {
        // Every kept read must be longer than the offset trimmed from it, so the minimum is raised
        // to offset + 1: an offset of 5 with a minimum of 3 becomes 6.
        if (minCombinedLength < barcodeOffset + 1) {
            // reads must be longer than the barcode offset
            minCombinedLength = barcodeOffset + 1;
        }
        // Labels for shifted neighbours are recorded only when no linker is configured. With a
        // linker, getUmi and getBarcode return "", and enumerateNeighbours builds no shifted
        // candidates from them.
        final boolean concatenatingReadsMakesMultipleAlignmentsMirrorImages = separator.isEmpty();

        // LinkedHashMap preserves order for deterministic behaviour
        Map<String, UmiGroup> groupByUmi = new LinkedHashMap<>();
        // Yields one item per unpaired read or per pair.
        AssemblerInput.Reads reads = new AssemblerInput(documents, Collections.emptyList(), true).getReads();
        int sequenceCount = 0;

        // Grouping takes 95% of this step's progress, and saving the shared list takes the
        // remaining 5%.
        final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 95, 5);
        compositeProgressListener.beginSubtask();
        // Collects the kept reads of every group into one on-disk list; UmiGroup.addRead records
        // each read's index in it.
        final SequenceListOnDisk.Builder<NucleotideSequenceDocument> sequenceListBuilder = new SequenceListOnDisk.Builder<>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);

        final int minLength = minCombinedLength;
        // Candidates are filtered on several threads. The group map, the builder and the report
        // counters are changed only from finishedProcessing.
        final MultiThreadedProcessingSystem<ReadCandidate> filterer = new MultiThreadedProcessingSystem<ReadCandidate>("getUmiOrBarcodeSets", 10, 100, MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors()) {
            public void filterCandidate(ReadCandidate candidate) {
                candidate.filterAndTrim(minLength, maxErrorProbability, barcodeOffset, umiLength, barcodeSuffixLength, separator, barcodeSet);
            }

            @Override
            public void finishedProcessing(ReadCandidate readCandidate) throws DocumentOperationException {
                // Runs in series, collecting the filtered reads into groups.
                if (readCandidate.tooShort) {
                    // Short and low-quality reads are counted only when filterAlignments is true;
                    // the barcode pass that follows a UMI pass passes false, so these counts are
                    // not doubled.
                    if (filterAlignments) {
                        report.shortReads++;
                    }
                    return;
                }

                if (readCandidate.lowQuality) {
                    if (filterAlignments) {
                        report.lowQualityReads++;
                    }
                    return;
                }

                // Missing-linker reads are always counted, because the linker is checked in only
                // one pass of a run.
                if (readCandidate.missingLinker) {
                    report.missingLinkerReads++;
                    return;
                }

                // Reads whose linker was shifted back into place are counted and still grouped.
                if (readCandidate.indelShifted) {
                    report.indelReads++;
                }

                ScoredUmi umiAt0 = readCandidate.umiAt0;
                // An empty or missing tag, from a read too short for its tags or a pair with one
                // side empty, drops the read and is counted as short.
                if (umiAt0 != null && umiAt0.umi.combined.length() > 0) {
                    if (filterAlignments) {
                        report.unfilteredReads++;
                    }
                    // One group per distinct combined tag, created on the first read that carries
                    // it.
                    UmiGroup s = groupByUmi.computeIfAbsent(umiAt0.umi.combined, k -> new UmiGroup(umiAt0.umi));
                    // An empty index list means this is the group's first read, so each distinct
                    // tag is counted once, as a barcode or as a UMI depending on the pass.
                    if (s.readIndexes.isEmpty()) {
                        if (barcodeSeparation) {
                            report.uniqueBarcodes++;
                        } else {
                            report.uniqueUmis++;
                        }
                    }
                    s.addRead(readCandidate.read, sequenceListBuilder);
                    // The labels are the combined tags read with one and two extra bases.
                    if (concatenatingReadsMakesMultipleAlignmentsMirrorImages) {
                        s.addLabels(readCandidate.umiAt1.umi.combined, readCandidate.umiAt2.umi.combined);
                    }
                    s.recordError(umiAt0.errorScore);
                } else {
                    if (filterAlignments) {
                        report.shortReads++;
                    }
                }
            }

            @Override
            public void process(ReadCandidate candidate) throws DocumentOperationException {
                filterCandidate(candidate);
            }
        };
        filterer.setThresholdToStartThreads(0);
        while (reads.hasNext()) {
            AssemblerInput.Read read = reads.getNextReadPair();
            // Progress is measured against the reads counted up front in RunSettings; the status
            // message is refreshed every 1000 reads.
            compositeProgressListener.setProgressOrThrow(sequenceCount, report.settings.readCount);
            ++sequenceCount;
            if ((sequenceCount % 1000 == 0)) {
                compositeProgressListener.setMessageOrThrow("Read " + StringUtilities.commaFormat(sequenceCount) + " of " + StringUtilities.commaFormat(report.settings.readCount) + ". " + report.describeInput() + " " + report.describeTiming());
            }

            ReadCandidate candidate = new ReadCandidate(read);
            filterer.add(candidate);
        }
        // Waits until every candidate has been filtered and collected, so the counters below are
        // final.
        filterer.waitForCompletion();

        // Fires when no read reached a group. In the barcode pass after a UMI pass,
        // filterAlignments is false and unfilteredReads still holds the UMI pass's count, so the
        // test passes on that count.
        if (report.unfilteredReads == 0) {
            String message = String.format("No sequences passed filters. %,d short sequences, %,d low quality sequences, %,d sequences missing TSO. " +
                    "Try either turning off the options to filter low quality " +
                    "or short sequences, or change the thresholds these are filtered at.", report.shortReads, report.lowQualityReads, report.missingLinkerReads);
            throw new DocumentOperationException(message);
        }

        if (compositeProgressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        compositeProgressListener.setMessageOrThrow("Saving temporary sequence data " + report.describeInput() + " " + report.describeTiming());
        compositeProgressListener.beginSubtask();
        // The shared list is written once, after all reads are in; quietListener keeps its
        // sub-messages out of the progress display.
        final DefaultSequenceListDocument sequenceList = sequenceListBuilder.toSequenceListDocument(quietListener(compositeProgressListener, true));
        if (compositeProgressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // Every group points at the same list, which getReads2 depends on.
        for (UmiGroup s : groupByUmi.values()) {
            s.sequenceList = sequenceList;
        }

        return groupByUmi;
    }

    /**
     * Wraps a listener so that messages are dropped when quietSubTasks is true, and feedback
     * actions are always ignored.
     */
    private static ProgressListener.Wrapper quietListener(ProgressListener progressListener, boolean quietSubTasks) {
        return new ProgressListener.Wrapper(progressListener) {
            @Override
            protected void _setMessage(String message) {
                if (!quietSubTasks) {
                    super._setMessage(message);
                }
            }

            @Override
            public void addFeedbackAction(String s, SimpleListener simpleListener) {

            }

            @Override
            public void addFeedbackAction(String s, String s1, SimpleListener simpleListener) {

            }
        };
    }

    /**
     * Flips a read whose tags were found reversed. A pair is flipped by swapping read and mate
     * together with their mate distances; an unpaired read is reverse complemented.
     */
    private static AssemblerInput.Read orientRead(AssemblerInput.Read read) {
        if (read.getMate() != null) {
            return new AssemblerInput.Read(
                    read.getMate(),
                    read.getRead(),
                    read.getExpectedMateDistanceForMate(), read.getExpectedMateDistanceForRead(),
                    null, null);
        } else {
            return new AssemblerInput.Read(
                    (NucleotideSequenceDocument) SequenceExtractionUtilities.reverseComplement(read.getRead()),
                    null
            );
        }
    }

    /**
     * On return each group's 'isSelected' field will be true if it is to be included in output
     * and the read indexes in that group will include the reads of the similar groups it took over.
     * Groups whose reads were taken over have their read indexes set to null.
     *
     * @param allowDisagreementInVicinityOfIndel whether groups with similar umis are merged
     * @param barcodeSeparation whether the groups are barcodes rather than umis
     * @throws DocumentOperationException
     */
    private void identifySimilarUmis(RunReport reporter, ProgressListener progressListener, Map<String, UmiGroup> umisById, List<UmiGroup> speciesSets, boolean allowDisagreementInVicinityOfIndel, boolean barcodeSeparation) throws DocumentOperationException {
        // Resets only the counter for this pass, so a barcode pass keeps the UMI pass's set count.
        if (barcodeSeparation) {
            reporter.barcodeSets = 0;
        } else {
            reporter.umiSets = 0;
        }

        // Progress shares: 80 for neighbour lookup, 10 for selection and 10 for merging.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 80, 10, 10);
        compositeProgress.beginSubtask("Step 1 of 3");

        // Step 1, in parallel: each group looks up which of its neighbour tags exist as groups.
        // The map is only read here, and each task writes only its own group.
        final MultiThreadedProcessingSystem<UmiGroup> makeSimilarOrThrow = new MultiThreadedProcessingSystem<UmiGroup>("identitySimilarUmisOrBarcodes", 10, 100, MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors()) {
            @Override
            public void process(UmiGroup part0umiSet) throws DocumentOperationException {
                findSimilar(part0umiSet);
            }

            public void findSimilar(final UmiGroup umiSet) {
                ArrayList<UmiGroup> similar = new ArrayList<>();
                // The one- and two-extra-base labels are passed so that shifted variants can be
                // found. With merging off, the neighbour set is empty and no group takes over
                // another.
                Set<String> enumerated = enumerateNeighbours(umiSet.umiPair.combined, umiSet.getUmi(), umiSet.getBarcode(), allowDisagreementInVicinityOfIndel);
                for (String candidate : enumerated) {
                    UmiGroup candidateSet = umisById.get(candidate);
                    if (candidateSet != null) {
                        similar.add(candidateSet);
                    }
                }
                similar.trimToSize();
                umiSet.similarGroups = similar;
                // The label tallies are not needed after this and are dropped.
                umiSet.umiCounts = null;
                umiSet.barcodeCounts = null;
            }
        };
        makeSimilarOrThrow.setThresholdToStartThreads(0);
        // Groups are added in sorted order, the same order step 2 follows.
        for (int i = 0; i < speciesSets.size(); i++) {
            if ((i % 1000) == 0) {
                compositeProgress.setMessageOrThrow(StringUtilities.commaFormat(i + 1) + " of " + StringUtilities.commaFormat(speciesSets.size()) + " unique UMIs. " + reporter.describeInput() + " " + reporter.describeTiming());
            }
            compositeProgress.setProgressOrThrow(i, speciesSets.size());
            makeSimilarOrThrow.add(speciesSets.get(i));
        }
        makeSimilarOrThrow.waitForCompletion();

        compositeProgress.beginSubtask("Step 2 of 3");

        // Step 2, in sorted order (largest first). A group not yet claimed becomes selected and
        // claims each neighbour that is neither selected nor absorbed. A first claim sets
        // claimedOnce, so when the loop reaches that neighbour it is skipped, and step 3 merges it
        // into its claimer. A second claim by another selected group marks the neighbour absorbed
        // and clears claimedOnce, so no group takes its reads; if the loop has not reached it yet,
        // it then becomes selected in its own right.
        for (int i = 0; i < speciesSets.size(); i++) {
            if ((i % 1000) == 0) {
                compositeProgress.setMessageOrThrow(StringUtilities.commaFormat(i + 1) + " of " + StringUtilities.commaFormat(speciesSets.size()) + " unique UMIs. " + reporter.describeInput() + " " + reporter.describeTiming());
            }
            compositeProgress.setProgressOrThrow(i, speciesSets.size());
            UmiGroup setForUmi = speciesSets.get(i);
            if (!setForUmi.claimedOnce) {
                setForUmi.isSelected = true;

                if (barcodeSeparation) {
                    reporter.barcodeSets++;
                } else {
                    reporter.umiSets++;
                }
                for (UmiGroup neighbour : setForUmi.similarGroups) {
                    if (!neighbour.absorbed && !neighbour.isSelected) {
                        // Example: A with 50 reads and D with 40 both list B with 3. A claims B
                        // first, D's claim makes B absorbed, and B is later selected with its own
                        // 3 reads instead of joining either.
                        if (neighbour.claimedOnce) {
                            neighbour.absorbed = true;
                            neighbour.claimedOnce = false;
                        } else {
                            neighbour.claimedOnce = true;
                            continue;
                        }
                    }
                }
            }
        }

        compositeProgress.beginSubtask("Step 3 of 3");
        // Step 3: each selected group gets a new index list holding its own reads followed by
        // those of the neighbours it alone claimed. Those neighbours' lists are set to null so
        // their reads cannot be output twice. For example, A with 50 reads that alone claimed B
        // with 3 ends up with 53 indexes.
        for (int i = 0; i < speciesSets.size(); i++) {
            if ((i % 1000) == 0) {
                compositeProgress.setMessageOrThrow(StringUtilities.commaFormat(i + 1) + " of " + StringUtilities.commaFormat(speciesSets.size()) + " unique UMIs. " + reporter.describeInput() + " " + reporter.describeTiming());
            }
            compositeProgress.setProgressOrThrow(i, speciesSets.size());
            final UmiGroup umiSet = speciesSets.get(i);
            if (umiSet.isSelected) {
                IntList.Array selectedReads = new IntList.Array(umiSet.readIndexes.size());
                selectedReads.addAll(umiSet.readIndexes);
                for (UmiGroup neighbour : umiSet.similarGroups) {
                    if (!neighbour.absorbed && !neighbour.isSelected) {
                        selectedReads.addAll(neighbour.readIndexes);
                        neighbour.readIndexes = null;
                    }
                }
                selectedReads.compact();
                umiSet.readIndexes = selectedReads;
            }

            // Neighbour lists are dropped for every group once merging is done.
            umiSet.similarGroups = null;
        }
    }

    /**
     * Carries one selected group through the processUmis pipeline. The reader stage fills reads;
     * an alignment worker fills outputReads and, for sets of more than one read, stats. progress
     * is set only for sets handed to the multi-threaded pool, and index is the set's position
     * among selected sets in sorted order.
     */
    private static class UmiSetTask {
        public UmiSetTask(UmiGroup umiSet, int index) {
            this.group = umiSet;
            this.index = index;
        }

        UmiGroup group;
        List<AssemblerInput.Read> reads;
        int index;
        List<AssemblerInput.Read> outputReads;
        ProgressListener progress;
        RunStats stats;

        /**
         * Example: a group with readCount 5 whose reads list holds 8 is described as "5 reads in
         * this set plus 3 from similar UMI(s)".
         */
        public String describe(int totalSets) {
            int reads = group.readCount;
            int total = this.reads.size();
            String describeThisSet = StringUtilities.commaFormat(reads) + " reads in this set";
            if (total > reads) {
                describeThisSet += " plus " + StringUtilities.commaFormat(total - reads) + " from similar UMI(s)";
            }
            return "Set " + StringUtilities.commaFormat(index + 1) + " of " + StringUtilities.commaFormat(totalSets) + ": " + describeThisSet + ".";
        }
    }

    /**
     * Groups the reads by UMI, merges similar UMI groups, and replaces each group by the consensus of its reads.
     *
     * @param barcodeSuffixLength the length of the umi (and barcode) at the end of the reads
     * @throws DocumentOperationException
     */
    private List<AnnotatedPluginDocument> processUmis(List<AnnotatedPluginDocument> annotatedDocuments, ProgressListener progressListener, NextgenBiologicsRemoveDuplicateUmisOptions options, OperationCallback callback, int barcodeOffset, int umiLength, int barcodeSuffixLength, int trimLeft, int trimRight, String separator, RunReport report) throws DocumentOperationException {

        // Data types of the input reads, passed on to every assembly in alignUmiReads.
        List<AssemblerInput.DataType> dataTypes = getDataTypes2(annotatedDocuments);

        // Progress shares: finding UMIs 10, sorting 2, similarity 8, alignment 70, building
        // results 10.
        final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 10, 2, 8, 70, 10);
        compositeProgressListener.beginSubtask("Finding unique UMIs");
        // No barcode set is passed, so tag lengths are fixed. barcodeSeparation false sends the
        // counts to unique UMIs, and filterAlignments true counts filtered reads.
        Map<String, UmiGroup> allGroups = collectUmiGroups(annotatedDocuments, options.getMinimumLength(), options.getMaximumErrorProbability(), barcodeOffset, umiLength, barcodeSuffixLength, separator, report, false, true, null, compositeProgressListener);
        compositeProgressListener.beginSubtask("Sorting UMIs\n" + report.describeInput() + " " + report.describeTiming());
        List<UmiGroup> groups = new ArrayList<>(allGroups.values());
        // Sorting happens before merging, so the selection order in identifySimilarUmis follows
        // the unmerged group sizes.
        sortUmiGroups(groups, null);
        report.similarityStepStart = System.nanoTime();
        compositeProgressListener.beginSubtask("Finding Similar UMIs");
        // Merging of similar tags follows the merge-similar option; with it off, every group is
        // selected on its own.
        identifySimilarUmis(report, compositeProgressListener, allGroups, groups, options.isMergeSimilarUmis(), false);

        List<AnnotatedPluginDocument> result = null;

        // Consensus reads are collected here, pairs and single reads apart, and become up to two
        // result documents.
        SequenceListOnDisk.Builder<NucleotideSequenceDocument> pairSequenceListBuilder = new SequenceListOnDisk.Builder<>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        SequenceListOnDisk.Builder<NucleotideSequenceDocument> unpairedSequenceListBuilder = new SequenceListOnDisk.Builder<>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);

        compositeProgressListener.beginSubtask("Aligning " + (options.isMergeSimilarUmis() ? "Similar" : "Identical") + " UMIs");

        // Large sets are aligned one at a time; once the sets get small they are aligned in parallel.
        CompositeProgressListener alignmentProgressListener = new CompositeProgressListener(compositeProgressListener, report.umiSets);
        report.alignStepStart = System.nanoTime();

        // Two pools share the output builders. The single-threaded one takes the large sets that
        // arrive first, and the multi-threaded one takes the rest. The boolean also reaches
        // alignUmiReads, where the multi-threaded pool turns off the assembler's own multiple
        // threads.
        MultiThreadedProcessingSystem<UmiSetTask> singleThreadedOrThrow = createAlignmentWorkers(callback, trimLeft, trimRight, report, dataTypes, pairSequenceListBuilder, unpairedSequenceListBuilder, true, alignmentProgressListener);
        MultiThreadedProcessingSystem<UmiSetTask> multiThreadedOrThrow = createAlignmentWorkers(callback, trimLeft, trimRight, report, dataTypes, pairSequenceListBuilder, unpairedSequenceListBuilder, false, null);

        // The reader stage loads each set's reads and hands the set to one of the two pools.
        final MultiThreadedProcessingSystem<UmiSetTask> outputs = createSequenceWriter(report, alignmentProgressListener, singleThreadedOrThrow, multiThreadedOrThrow, callback);

        int nextIndex = 0;
        // Only selected groups become tasks, numbered in sorted order.
        for (UmiGroup umiSet : groups) {
            if (umiSet.isSelected) {
                if (alignmentProgressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                outputs.add(new UmiSetTask(umiSet, nextIndex++));
            }
        }
        // Waits stage by stage: first the reader, whose finishing step is what feeds the pools,
        // then each pool.
        outputs.waitForCompletion();
        singleThreadedOrThrow.waitForCompletion();
        multiThreadedOrThrow.waitForCompletion();
        report.alignStepEnd = System.nanoTime();

        compositeProgressListener.beginSubtask("Creating Results\n" + report);

        // Results are built only after every pool is idle, since the builders are filled until
        // then.
        result = buildResultDocuments(annotatedDocuments, compositeProgressListener, pairSequenceListBuilder, unpairedSequenceListBuilder, report);

        return result;
    }

    /**
     * Builds the reader stage, which runs on one thread. process loads a set's reads from the
     * shared list, and finishedProcessing records the set's size and hands the set to an alignment
     * pool.
     */
    private MultiThreadedProcessingSystem<UmiSetTask> createSequenceWriter(final RunReport report, final CompositeProgressListener progressListener, final MultiThreadedProcessingSystem<UmiSetTask> singleThreadedOrThrow, final MultiThreadedProcessingSystem<UmiSetTask> multiThreadedOrThrow, OperationCallback callback) {

            final MultiThreadedProcessingSystem<UmiSetTask> outputs = new MultiThreadedProcessingSystem<UmiSetTask>("umiSeparate.getSequences", 10, 1, 1) {
                String lastStatus = "";
                private boolean flushing = false;

                public void collectSequences(UmiSetTask task) throws DocumentOperationException {
                    task.reads = new ArrayList<>(task.group.getReads2(report, 0));
                    // With sample output on, some sets are also saved as lists named "Set n": the
                    // first and last six, and those within three of the middle, tenth and
                    // hundredth positions. With 1000 sets these are indexes 0-5, 994-999, 497-503,
                    // 97-103 and 7-13.
                    if (report.settings.outputSampleSets) {
                        if (task.index < 6 ||
                                task.index >= report.umiSets - 6 ||
                                Math.abs(task.index - (report.umiSets / 2)) <= 3 ||
                                Math.abs(task.index - (report.umiSets / 10)) <= 3 ||
                                Math.abs(task.index - (report.umiSets / 100)) <= 3) {

                            SequenceListOnDisk.Builder<NucleotideSequenceDocument> sequenceListBuilder = new SequenceListOnDisk.Builder<>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
                            for (AssemblerInput.Read mate : task.reads) {
                                addRead(sequenceListBuilder, sequenceListBuilder, mate);
                            }
                            DefaultSequenceListDocument split = sequenceListBuilder.toSequenceListDocument(ProgressListener.EMPTY);
                            split.setName("Set " +  task.index);
                            callback.addDocument(split, true, ProgressListener.EMPTY);
                        }
                    }
                }

                // Records the set's size and refreshes the status text for the first 1000 sets and
                // every hundredth after that, under the report lock it shares with the alignment
                // workers.
                public void dispatch(UmiSetTask task) throws DocumentOperationException {
                    synchronized (report) {
                        report.readsPerUmi.add(task.reads.size());
                        if (task.index < 1000 || (task.index % 100) == 0) {
                            lastStatus = report.toString();
                        }
                    }

                    // Sets are sorted by size, so once they get small switch to the multi threaded workers.
                    if (!flushing && task.reads.size() < 1000) {
                        // From the first set below 1000 reads on, every set goes to the
                        // multi-threaded pool; the wait lets the single-threaded pool finish the
                        // earlier sets before the switch. flushing is never reset.
                        flushing = true;
                        singleThreadedOrThrow.waitForCompletion();
                    }
                    if (flushing) {
                        // Each multi-threaded set begins its own progress subtask here and gets a
                        // cancelable listener, since it does not use the shared progress of the
                        // single-threaded pool.
                        progressListener.beginSubtask(task.describe(report.umiSets) + "\n" + lastStatus);
                        task.progress = ProgressListener.forCancelable(progressListener);
                        multiThreadedOrThrow.add(task);
                    } else {
                        singleThreadedOrThrow.add(task);
                    }
                }

                @Override
                public void finishedProcessing(UmiSetTask task) throws DocumentOperationException {
                    dispatch(task);
                }

                @Override
                public void process(UmiSetTask task) throws DocumentOperationException {
                    collectSequences(task);
                }
            };
            outputs.setThresholdToStartThreads(0);
            return outputs;
        }

    /**
     * Builds one alignment pool. The single-threaded variant runs one thread and uses the caller's
     * listener; the other uses a thread count from MultiThreadedTask and each task's own listener.
     * finishedProcessing merges statistics and appends the output reads to the shared builders.
     */
    private MultiThreadedProcessingSystem<UmiSetTask> createAlignmentWorkers(OperationCallback callback, int trimLeft, int trimRight, final RunReport report, List<AssemblerInput.DataType> dataTypes, SequenceListOnDisk.Builder<NucleotideSequenceDocument> pairSequenceListBuilder,  SequenceListOnDisk.Builder<NucleotideSequenceDocument> unpairedSequenceListBuilder, boolean singleThreaded, final CompositeProgressListener singleThreadedProgress) {
            final String id = "umiSeparate.processSequences." + (singleThreaded ? "SingleThreaded" : "MultiThreaded");

            final MultiThreadedProcessingSystem<UmiSetTask> alignedTasks = new MultiThreadedProcessingSystem<UmiSetTask>(id, singleThreaded ? 5 : 1000, singleThreaded ? 1 : 10, singleThreaded ? 1 : MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors()) {
                String lastStatus = "";

                // Produces the output reads for one set. A single read skips assembly and is only
                // trimmed and renamed as the one instance of its tag; larger sets go through
                // assembleGroupReads. Reads that trimming leaves empty are dropped, so a set can
                // produce no output.
                public void alignGroup(UmiSetTask alignmentSet) throws DocumentOperationException {

                    ProgressListener progress = alignmentSet.progress;
                    // Only the single-threaded pool uses the shared listener, so only it begins a
                    // subtask here.
                    if (singleThreaded) {
                        if (alignmentSet.index < 1000 || (alignmentSet.index % 100) == 0) {
                            synchronized (report) {
                                lastStatus = report.toString();
                            }
                        }
                        singleThreadedProgress.beginSubtask(alignmentSet.describe(report.umiSets) + "\n" + lastStatus);
                        progress = singleThreadedProgress;
                    }
                    alignmentSet.outputReads = new ArrayList<>();
                    if (alignmentSet.reads.size() == 1) {
                        AssemblerInput.Read singleton = alignmentSet.reads.get(0);
                        final AssemblerInput.Read trimmed = trimRead(singleton, trimLeft, trimRight);
                        if (trimmed != null) {
                            alignmentSet.outputReads.add(renameRead(trimmed, alignmentSet.group.umiPair.combined));
                        }
                    } else {
                        alignmentSet.stats = new RunStats();
                        List<AssemblerInput.Read> resultReads = assembleGroupReads(alignmentSet.reads, dataTypes, alignmentSet.stats, report.settings, callback, alignmentSet.group.umiPair.combined, alignmentSet.reads.size(), progress, alignmentSet.index, singleThreaded);
                        for (AssemblerInput.Read resultRead : resultReads) {
                            final AssemblerInput.Read trimmed = trimRead(resultRead, trimLeft, trimRight);
                            if (trimmed != null) {
                                alignmentSet.outputReads.add(trimmed);
                            }
                        }
                    }

                }

                // Adds this set's statistics and output counts to the report under its lock, then
                // appends the output reads to the shared builders.
                public void dispatch(UmiSetTask alignmentSet) throws DocumentOperationException {
                    synchronized (report) {
                        if (alignmentSet.reads.size() == 1) {
                            report.singleReadGroups++;
                        } else {
                            report.stats.add(alignmentSet.stats);
                        }
                        report.clustersPerUmi.add(alignmentSet.outputReads.size());
                        report.outputReads += alignmentSet.outputReads.size();
                    }

                    for (AssemblerInput.Read outputRead : alignmentSet.outputReads) {
                        addRead(pairSequenceListBuilder, unpairedSequenceListBuilder, outputRead);
                    }
                }

                @Override
                public void finishedProcessing(UmiSetTask alignmentSet) throws DocumentOperationException {
                    dispatch(alignmentSet);
                }

                @Override
                public void process(UmiSetTask alignmentSet) throws DocumentOperationException {
                    alignGroup(alignmentSet);
                }
            };
            alignedTasks.setThresholdToStartThreads(0);
            alignedTasks.setIdleDurationBeforeCancellingThreads(Long.MAX_VALUE);
            return alignedTasks;
        }

    /**
     * @param annotatedDocuments - The original selected documents.
     * @param progressListener   - Used for cancellation and progress view.
     * @param op                 - The options
     * @param callback           - used to create documents
     * @throws DocumentOperationException in case of error.
     */
    private void separateBarcodes(final List<AnnotatedPluginDocument> annotatedDocuments, ProgressListener progressListener, NextgenBiologicsRemoveDuplicateUmisOptions op, OperationCallback callback, final int barcodeOffset, BarcodeSet barcodeSet, int trimLeft, int trimRight,  final String separator, RunReport report, boolean barcodesOnly) throws DocumentOperationException {

        // Progress shares: grouping 30, finding similar barcodes 60, writing 10.
        final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 30, 60, 10);
        compositeProgressListener.beginSubtask("Finding unique barcodes");

        report.barcodeStepStart = System.nanoTime();
        // The barcode length is used as the tag length at whichever ends hold UMIs. The barcode
        // set is passed so scoreUmi can adapt each tag's width, and filtered reads are counted
        // only when this is not the pass that follows a UMI pass.
        Map<String, UmiGroup> barcodeGroup = collectUmiGroups(annotatedDocuments, op.getMinimumLength(), op.getMaximumErrorProbability(), barcodeOffset, op.isUmiAtStart() ? barcodeSet.getBarcodeLength() : 0, op.isUmiAtEnd() ? barcodeSet.getBarcodeLength() : 0, separator, report, true, !barcodesOnly, barcodeSet, compositeProgressListener);
        List<UmiGroup> groups = new ArrayList<>(barcodeGroup.values());
        // Among groups of equal size, named barcodes come first.
        sortUmiGroups(groups, barcodeSet);

        report.barcodeStep2Start = System.nanoTime();

        compositeProgressListener.beginSubtask("Finding Similar Barcodes");

        // The merge-similar option is also passed to writeOutputDocuments as barcodesAreSeparate,
        // so per-read barcode shift correction is applied only when similar barcodes were merged.
        boolean allowDisagreementInVicinityOfIndel = op.isMergeSimilarUmis();


        identifySimilarUmis(report, compositeProgressListener, barcodeGroup, groups, allowDisagreementInVicinityOfIndel, true);

        List<AnnotatedPluginDocument> result = null;
        report.barcodeStep3Start = System.nanoTime();

       List<UmiGroup> selected = new ArrayList<>();
        // Selected groups, in sorted order, are the candidates for output; their final read counts
        // feed the reads-per-barcode histogram.
        for (UmiGroup group : groups) {
            if (group.isSelected) {
                report.readsPerBarcode.add(group.readIndexes.size());
                selected.add(group);
            }
        }
        report.barcodeStep4Start = System.nanoTime();

        compositeProgressListener.beginSubtask("");
        writeOutputDocuments(callback, annotatedDocuments, op, compositeProgressListener, selected, report, trimLeft, trimRight, barcodeSet, allowDisagreementInVicinityOfIndel);
    }

    /**
     * Sorts in descending order of read count, then named barcodes first, then by descending length,
     * ascending error, and finally alphabetically by umi.
     *
     * @param groups
     * @param barcodeSet
     */
    private void sortUmiGroups(List<UmiGroup> groups, BarcodeSet barcodeSet) {
        groups.sort((u1, u2) -> {
            // Subtracting sizes puts larger groups first: sizes 10 and 7 give 7 - 10 = -3, so the
            // group of 10 comes first. readIndexes must be non-null, which holds before merging
            // and for selected groups after it.
            int result = u2.readIndexes.size() - u1.readIndexes.size();
            if (barcodeSet != null && result == 0) {
                // prefer named barcodes
                result = (barcodeSet.isNamed(u2.umiPair) ? 1 : 0) - (barcodeSet.isNamed(u1.umiPair) ? 1 : 0);
            }
            if (result == 0) {
                // prefer longer reads
                result = u2.maxLength - u1.maxLength;
            }
            // signum keeps small differences in error: 0.2 and 0.5 differ by -0.3, which an int
            // cast would turn into 0 but signum turns into -1.
            if (result == 0) {
                // prefer lower error
                result = (int) Math.signum(u1.minError - u2.minError);
            }
            // Group keys are distinct, so the final tie-break on tag text gives a total order.
            if (result == 0) {
                result = u1.umiPair.combined.compareTo(u2.umiPair.combined);
            }
            return result;
        });
    }

    /**
     * Removes the suffixes this class adds to document names, each only at its first occurrence.
     * For "Run5 (without UMI duplicates) (12 barcodes with between 40 and 900 sequences)" the
     * duplicate suffix goes first. The text before the range is then "Run5 (12", whose last " ("
     * marks where the bracket starts, and everything after " sequences)" is kept, giving "Run5".
     */
    private static String stripLabelSuffixes(String barcodeAndUmiDocName) {
        if (barcodeAndUmiDocName.contains(MERGED_TEXT)) {
            barcodeAndUmiDocName = barcodeAndUmiDocName.substring(0, barcodeAndUmiDocName.indexOf(MERGED_TEXT))
                    + barcodeAndUmiDocName.substring(barcodeAndUmiDocName.indexOf(MERGED_TEXT) + MERGED_TEXT.length());
        }
        if (barcodeAndUmiDocName.contains(SUFFIX_WITHOUT_DUPLICATES)) {
            barcodeAndUmiDocName = barcodeAndUmiDocName.substring(0, barcodeAndUmiDocName.indexOf(SUFFIX_WITHOUT_DUPLICATES))
                    + barcodeAndUmiDocName.substring(barcodeAndUmiDocName.indexOf(SUFFIX_WITHOUT_DUPLICATES) + SUFFIX_WITHOUT_DUPLICATES.length());
        }
        if (barcodeAndUmiDocName.contains(BARCODE_RANGE_TEXT)) {
            // Strip the barcode count range added to the name of a collated document.
            String before = barcodeAndUmiDocName.substring(0, barcodeAndUmiDocName.indexOf(BARCODE_RANGE_TEXT));
            // The range bracket is removed only when an opening " (" comes before it and "
            // sequences)" after it; otherwise the name is left as it is.
            if (before.contains(OPEN_PAREN_SUFFIX)) {
                String after = barcodeAndUmiDocName.substring(barcodeAndUmiDocName.indexOf(BARCODE_RANGE_TEXT) + BARCODE_RANGE_TEXT.length());
                if (after.contains(SEQUENCES_TEXT)) {
                    barcodeAndUmiDocName = before.substring(0, before.lastIndexOf(OPEN_PAREN_SUFFIX))
                            + after.substring(after.indexOf(SEQUENCES_TEXT) + SEQUENCES_TEXT.length());
                }
            }
        }
        return barcodeAndUmiDocName;
    }

    /**
     * Writes the selected barcode groups, largest first, either as one list per barcode or as one
     * collated list. It throws when no barcode reaches the output threshold or when collation
     * leaves no reads.
     */
    private void writeOutputDocuments(OperationCallback callback, List<AnnotatedPluginDocument> annotatedDocuments, NextgenBiologicsRemoveDuplicateUmisOptions options, ProgressListener progressListener, List<UmiGroup> groupsSeparatedByBarcode, RunReport report, int trimLeft, int trimRight, BarcodeSet barcodeSet, boolean barcodesAreSeparate) throws DocumentOperationException {
        boolean collate = options.isCollateResults();
        progressListener.setMessageOrThrow(collate ? "Collating Results" : "Saving Results");


        // The early break in the writing loop relies on this descending-size order.
        sortUmiGroups(groupsSeparatedByBarcode, barcodeSet);

        // With only named barcodes kept, unnamed groups are skipped in every loop below, including
        // the one that finds the largest count.
        boolean onlyOutputNamedBarcodes = options.isOnlyKeepNamedBarcodes();
        if (onlyOutputNamedBarcodes && !barcodeSet.hasNamedBarcodes()) {
            throw new DocumentOperationException(
                    "Only keep named barcodes is on, but there are no named barcodes"
            );
        }

        int maxFrequency = 0;

        for (UmiGroup next : groupsSeparatedByBarcode) {
            if (onlyOutputNamedBarcodes && !barcodeSet.isNamed(next.umiPair)) {
                continue;
            }
            maxFrequency = Math.max(maxFrequency, next.readIndexes.size());
        }
        // The threshold is the larger of the fixed minimum and a percentage of the largest kept
        // barcode. With 2000 reads in the largest, 5% and a minimum of 50, barcodeImportance is
        // 100 and so is the threshold. The int cast rounds down, so 2% of 1999 gives 39.
        int barcodeImportance = (int) (maxFrequency * (options.getMinimumBarcodePercentage() / 100.0));
        final int outputThreshold = Math.max(options.getMinimumReadsPerBarcode(), barcodeImportance);

        report.barcodesSaved = 0;
        report.barcodesOverThreshold = 0;
        int nonEmptyCount = 0;
        // Counts barcodes at or over the threshold, and non-empty barcodes, for messages and
        // progress; nothing is written in this loop.
        for (UmiGroup next : groupsSeparatedByBarcode) {
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            if (onlyOutputNamedBarcodes && !barcodeSet.isNamed(next.umiPair)) {
                continue;
            }

            if (next.readIndexes.size() >= outputThreshold) {
                report.barcodesOverThreshold++;
            }
            if (next.readIndexes.size() > 0) {
                nonEmptyCount++;
            }
        }

        if (report.barcodesOverThreshold == 0) {
            String onlyNamedText = onlyOutputNamedBarcodes ? "named " : "";
            String message = "No " + onlyNamedText + "barcodes exceed the minimum of "
                    + outputThreshold + " sequences. There are "
                    + StringUtilities.commaFormat(nonEmptyCount) + " " + onlyNamedText + "barcodes. " +
                    "The most common " + onlyNamedText + "barcode has " + StringUtilities.commaFormat(maxFrequency) + " sequences.";
            throw new DocumentOperationException(message);
        }
        // Writes at most the configured maximum number of barcodes, and never more than reach the
        // threshold.
        int maxSeparated = Math.min(report.barcodesOverThreshold, options.getMaximumBarcodes());
        // The report text is taken once here, so per-barcode documents carry the report as it
        // stood before writing began.
        String reportText = report.toString();

        // With collation, one builder gathers the reads of every barcode; otherwise a builder is
        // made per barcode inside the loop.
        SequenceListOnDisk.Builder<NucleotideSequenceDocument> collateSequences = collate ? new SequenceListOnDisk.Builder<>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false): null;

        final CompositeProgressListener compositeProgressListener;
        if (collate) {
            compositeProgressListener = new CompositeProgressListener(progressListener, 20, 80);
        } else {
            compositeProgressListener = new CompositeProgressListener(progressListener, 1);
        }
        compositeProgressListener.beginSubtask();

        // Names are based on the common prefix of the input names, with this class's suffixes
        // removed.
        String documentName = stripLabelSuffixes(commonName(annotatedDocuments));

        for (UmiGroup group : groupsSeparatedByBarcode) {
            if (onlyOutputNamedBarcodes && !barcodeSet.isNamed(group.umiPair)) {
                continue;
            }

            if (compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // groups are sorted by size so no later group reaches the threshold either
            if (group.readIndexes.size() < outputThreshold) {
                break;
            }


            // The barcode set supplies the display name for the tag.
            String barcode = barcodeSet.getName(group.umiPair.combined);
            SequenceListOnDisk.Builder<NucleotideSequenceDocument> trimmedSequenceList = collate ? collateSequences : new SequenceListOnDisk.Builder<>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            int count = 0;
            for (AssemblerInput.Read read : group.getReads2(report, 1)) {
                // The trim at each end is widened by how much longer the group's tag is than the
                // barcode length and, when barcodes were merged, by the shift between the group's
                // tag and the tag in this read. With a trim of 24, a tag as long as the barcode
                // and a read whose barcode starts one base later, 25 bases are removed.
                int barcodeLeft = trimLeft;
                if (trimLeft > 0) {
                    barcodeLeft += group.umiPair.first.length() - barcodeSet.getBarcodeLength();
                    if (barcodesAreSeparate) {
                        barcodeLeft += barcodeShift(group.umiPair.first, extractTag(read, group.umiPair.first.length(), false));
                    }
                }
                int barcodeRight = trimRight;
                if (trimRight > 0) {
                    barcodeRight += group.umiPair.second.length() - barcodeSet.getBarcodeLength();
                    if (barcodesAreSeparate) {
                        barcodeRight += barcodeShift(group.umiPair.second, extractTag(read, group.umiPair.second.length(), true));
                    }
                }
                final AssemblerInput.Read trimmed = trimRead(read, barcodeLeft,barcodeRight);
                if (trimmed != null) {
                    // Collated reads carry their barcode name in BARCODE_FIELD so
                    // lazyExpandByBarcode can split the list again. Each barcode's reads are added
                    // together, and that split relies on it.
                    final AssemblerInput.Read readToAdd = collate ? tagRead(trimmed, barcode) : trimmed;
                    addRead(trimmedSequenceList, trimmedSequenceList, readToAdd);
                    count++;
                }
            }
            if (!collate) {
                if (trimmedSequenceList.getNumberOfSequences() > 0) {

                    DefaultSequenceListDocument split = trimmedSequenceList.toSequenceListDocument(ProgressListener.EMPTY);

                    // For example "Run5 - BC01".
                    String sequenceListName = documentName + SEPARATOR + barcode;
                    split.setName(sequenceListName);
                    AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(split);

                    // Each per-barcode document carries the report text in its description.
                    annotatedPluginDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, reportText);
                    callback.addDocument(annotatedPluginDocument, false, ProgressListener.EMPTY);
                }
            }

            // Minimum and maximum reads per barcode use the counts after trimming, and they feed
            // the collated document's name.
            report.barcodesSaved++;
            report.minReadsPerBarcode = Math.min(report.minReadsPerBarcode, count);
            report.maxReadsPerBarcode = Math.max(report.maxReadsPerBarcode, count);
            String taskDescription = "Save barcode list " + StringUtilities.commaFormat(report.barcodesSaved) + " of " + StringUtilities.commaFormat(maxSeparated) + ". "
                    + StringUtilities.commaFormat(report.barcodesOverThreshold) + " barcodes exceeding threshold of "
                    + StringUtilities.commaFormat(outputThreshold) + " reads. "
                    + StringUtilities.commaFormat(nonEmptyCount) + " barcodes in total "
                    + report;
            compositeProgressListener.setProgressOrThrow(report.barcodesSaved, maxSeparated, taskDescription);

            // Stops once the maximum number of barcodes has been saved.
            if (report.barcodesSaved >= maxSeparated) {
                break;
            }
        }
        if (collate) {
            compositeProgressListener.beginSubtask("Saving Results");
            CompositeProgressListener subProgress = new CompositeProgressListener(compositeProgressListener, 2);
            subProgress.beginSubtask();
            // Throws instead of writing an empty collated list.
            if (collateSequences.getNumberOfSequences() == 0) {
                throw new DocumentOperationException(
                        "No sequences remained after final barcode/UMI trimming"
                );
            }
            final DefaultSequenceListDocument trimmedSequenceList = collateSequences.toSequenceListDocument(subProgress);
            // For example "Run5 (12 barcodes with between 40 and 900 sequences)", the form
            // stripLabelSuffixes removes again.
            String docName = documentName + OPEN_PAREN_SUFFIX + StringUtilities.commaFormat(report.barcodesSaved) + BARCODE_RANGE_TEXT + StringUtilities.commaFormat(report.minReadsPerBarcode) + " and " + StringUtilities.commaFormat(report.maxReadsPerBarcode) + SEQUENCES_TEXT;
            trimmedSequenceList.setName(docName);
            AnnotatedPluginDocument written = DocumentUtilities.createAnnotatedPluginDocument(trimmedSequenceList);
            // The hidden barcode count lets lazyExpandByBarcode size its expanded list without
            // reading any sequences.
            written.setHiddenFieldValue(BiologicsTableConstants.NUMBER_OF_BARCODES, report.barcodesSaved);

            written.setFieldValue(DocumentField.DESCRIPTION_FIELD, report.toString());

            subProgress.beginSubtask();
            callback.addDocument(written, false, subProgress);
        }

    }

    /**
     * Measures, by prefix matching, how far the barcode in a read is shifted against the group's
     * tag. It tries no shift, then the read one or two bases later, then one or two bases earlier,
     * and returns 0 when none matches. With label "ACGTAC" and read tag "TACGTA", the read tag
     * minus its first base is a prefix of the label, giving 1. Read tag "GTACGG" starts with the
     * label minus its first two bases, giving -2.
     */
    private int barcodeShift(String umiLabel, String tag) {
        if (tag.equals(umiLabel)) {
            return 0;
        }
        if (umiLabel.startsWith(tag.substring(1))) {
            return 1;
        }
        if (umiLabel.startsWith(tag.substring(2))) {
            return 2;
        }
        if (tag.startsWith(umiLabel.substring(1))) {
            return -1;
        }
        if (tag.startsWith(umiLabel.substring(2))) {
            return -2;
        }
        return 0;
    }

    /**
     * Reads the tag from the place the group's tag was read: the read's start for a leading tag,
     * and for a trailing tag the mate's start or the reverse complement of an unpaired read's end.
     * Returns "" when the sequence is shorter than the tag.
     */
    private String extractTag(AssemblerInput.Read read, int length, boolean atEnd) {
        String sequence;
        if (atEnd) {
            if (read.getMate() != null) {
                sequence = normalizeUmi(read.getMate().getSequenceString(), false);
            } else {
                sequence = normalizeUmi(read.getRead().getSequenceString(), true);
            }
        } else {
            sequence = normalizeUmi(read.getRead().getSequenceString(), false);
        }
        return sequence.length() >= length ? sequence.substring(0, length) : "";
    }

    /**
     * Returns a list where each collated barcode document is expanded into one document per barcode. The documents
     * are created as the list is read, and must be read in order.
     *
     * @param selectedDocuments
     */
    public static List<AnnotatedPluginDocument> lazyExpandByBarcode(List<AnnotatedPluginDocument> selectedDocuments) {
        // The size is fixed up front: each collated document contributes its stored barcode count
        // and every other document one entry.
        int size = 0;
        for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            Integer barcodeCount = (Integer) selectedDocument.getFieldValue(BiologicsTableConstants.NUMBER_OF_BARCODES);
            if (barcodeCount != null) {
                size += barcodeCount;
            } else {
                size++;
            }
        }
        final int total = size;
        // Items are built on demand, one per get call, and get must be called with indexes 0, 1, 2
        // and so on; any other index throws IllegalArgumentException. State carries over between
        // calls: the current document, its read iterator and one read already taken from the next
        // barcode.
        return new AbstractList<AnnotatedPluginDocument>() {
            AnnotatedPluginDocument currentDocument = null;
            int currentDocumentIndex = 0;
            int nextIndex = 0;
            // the first read of the next barcode, read while finding the end of the previous one
            AssemblerInput.Read pendingRead = null;
            private AssemblerInput.Reads reads = null;

            private AnnotatedPluginDocument expandAt(int index) {
                try {
                    if (index != this.nextIndex) {
                        throw new IllegalArgumentException();
                    }
                    ++this.nextIndex;
                    // A null iterator means the previous document is finished, so the next
                    // selected document is started.
                    if (this.reads == null) {
                        // We aren't in the middle of taking barcodes from the current document, so we're starting a new one
                        this.currentDocument = selectedDocuments.get(this.currentDocumentIndex++);
                        Integer originalBarcodeCount = (Integer) currentDocument.getFieldValue(BiologicsTableConstants.NUMBER_OF_BARCODES);
                        if (originalBarcodeCount == null) {
                            // not a collated barcode document, so it is returned unchanged
                            return this.currentDocument;
                        }
                        this.reads =
                                new AssemblerInput(Collections.singletonList(currentDocument), Collections.emptyList(), true).getReads();
                    }

                    SequenceListOnDisk.Builder<NucleotideSequenceDocument> sequenceListBuilder = new SequenceListOnDisk.Builder<>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
                    String barcodeName = null;
                    // The read that ended the previous barcode is the first read of this one.
                    if (pendingRead != null) {
                        barcodeName = getBarcodeValue(pendingRead);
                        addRead(sequenceListBuilder, sequenceListBuilder, pendingRead);
                        pendingRead = null;
                    }
                    // Reads are taken until the barcode value changes, and the first read with a
                    // new value is held back in pendingRead. Only adjacent reads are grouped, so a
                    // barcode whose reads are not contiguous yields more than one document.
                    while (reads.hasNext()) {
                        AssemblerInput.Read peeked = reads.getNextReadPair();
                        String peekedBarcodeName= getBarcodeValue(peeked);
                        if (barcodeName == null) {
                            barcodeName = peekedBarcodeName;
                        } else if (!barcodeName.equals(peekedBarcodeName)) {
                            pendingRead = peeked;
                            break;
                        }
                        addRead(sequenceListBuilder, sequenceListBuilder, peeked);
                    }
                    // Without a held-back read the document is exhausted, so the next call starts
                    // a new one.
                    if (pendingRead == null) {
                        // We've reached the end of the document.
                        reads = null;
                    }

                    AnnotatedPluginDocument result = DocumentUtilities.createAnnotatedPluginDocument(sequenceListBuilder.toSequenceListDocument(ProgressListener.EMPTY));
                    // For example "Run5 - BC01", the same form writeOutputDocuments gives
                    // per-barcode lists.
                    result.setName(stripLabelSuffixes(this.currentDocument.getName()) + SEPARATOR + barcodeName);
                    result.setFieldValue(BARCODE_FIELD,barcodeName);

                    // At the last index everything must have been consumed; leftover reads or
                    // documents mean the stored barcode counts did not match the reads.
                    if (index == size() - 1) {
                        if (this.reads != null || this.currentDocumentIndex != selectedDocuments.size()) {
                            throw new IllegalStateException("currentDocumentIndex=" + this.currentDocumentIndex + " annotatedDocuments.size()=" + selectedDocuments.size() + " index=" + index);
                        }
                    }
                    return result;
                } catch (DocumentOperationException e) {
                    // get cannot throw checked exceptions, so failures are rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public int size() {
                return total;
            }

            @Override
            public AnnotatedPluginDocument get(int index) {
                return expandAt(index);
            }
        };

    }

    /**
     * Takes the barcode from the first sequence of a read or pair, where tagRead set it.
     */
    private static String getBarcodeValue(AssemblerInput.Read pendingRead) {
        return (String) pendingRead.getRead().getFieldValue(BARCODE_FIELD.getCode());
    }

    /**
     * Creates the result documents: one for unpaired reads and one for pairs, or a single document if there
     * is only one kind.
     *
     * @throws DocumentOperationException if anything goes wrong
     */
    private List<AnnotatedPluginDocument> buildResultDocuments(List<AnnotatedPluginDocument> annotatedDocuments, ProgressListener progressListener, SequenceListOnDisk.Builder<NucleotideSequenceDocument> pairedSequenceListBuilder, SequenceListOnDisk.Builder<NucleotideSequenceDocument> unpairedSequenceListBuilder, RunReport report) throws DocumentOperationException {

        List<AnnotatedPluginDocument> result;
        // The results are named after the common prefix of the input names.
        String date = commonName(annotatedDocuments);

        result = new ArrayList<>();
        // Pairs and single reads go into separate documents when both exist, the paired one marked
        // " (pairs)". Otherwise one document is made, taken from the paired builder when there are
        // no single reads, even if that builder is empty too.
        if (pairedSequenceListBuilder.getNumberOfSequences() > 0 && unpairedSequenceListBuilder.getNumberOfSequences() > 0) {
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
            compositeProgressListener.beginSubtask();
            result.add(createResultDocument(unpairedSequenceListBuilder, date, "", report, compositeProgressListener));
            compositeProgressListener.beginSubtask();
            result.add(createResultDocument(pairedSequenceListBuilder, date, " (pairs)", report, compositeProgressListener));
        } else {
            SequenceListOnDisk.Builder<NucleotideSequenceDocument> selected;
            if (unpairedSequenceListBuilder.getNumberOfSequences() > 0) {
                selected = unpairedSequenceListBuilder;
            } else {
                selected =  pairedSequenceListBuilder;
            }
            result.add(createResultDocument(selected, date, "", report, progressListener));
        }

        // Every result carries the full report text as its description.
        for (AnnotatedPluginDocument annotatedPluginDocument : result) {
            annotatedPluginDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, report.toString());
        }

        return result;
    }

    /**
     * Looks for the linker at length bases from the start with at most wobblingLength mismatches,
     * then one and two bases further and nearer, in the order +1, -1, +2, -2. Found further in,
     * the start is trimmed by the shift; found nearer, the start is padded with that many N;
     * either way the linker moves to the expected place. With a 10-base tag, a linker at 11 loses
     * one base and a linker at 9 gains one N. Returns the input unchanged on a match at the
     * expected place, and null when nothing matches.
     */
    private static NucleotideSequenceDocument checkAtPosWithVariableAdaptorLength(NucleotideSequenceDocument umiReads, int length, String separator, int wobblingLength, int lengthDifferenceAllowed) {
        String umiReadsString = umiReads.getSequenceString();
        if (matchesAt(umiReadsString, length, separator, wobblingLength)) {
            // correct position & length
            return umiReads;
        }

        // Look for the linker a few bases either side, trimming or padding the start to move it into place.
        for (int i = 1; i <= lengthDifferenceAllowed; i++) {
            if (matchesAt(umiReadsString, length + i, separator, wobblingLength)) {
                return trimSubsequenceRead(umiReads, i, 0);
            } else if (matchesAt(umiReadsString, length - i, separator, wobblingLength)) {
                String gap = (CharSequenceUtilities.repeatedCharSequence("N", i)).toString();
                SequenceAnnotationGenerator.AnnotationGeneratorResult annotationGeneratorResult = new SequenceAnnotationGenerator.AnnotationGeneratorResult();
                annotationGeneratorResult.addResidueAdjustment(new SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment(0, 0, gap));
                DefaultSequenceDocument adjusted = SequenceUtilities.createSequenceCopyEditable(annotationGeneratorResult.createNewSequenceWhenAppliedTo(umiReads));
                if (umiReads.getSequenceAnnotations().isEmpty()) {
                    adjusted.setAnnotations(Collections.emptyList());
                }
                adjusted.setName(umiReads.getName());
                return (NucleotideSequenceDocument) adjusted;
            }
        }
        return null;
    }

    /**
     * Copies both halves with the barcode set, keeping the mate distances.
     */
    private AssemblerInput.Read tagRead(AssemblerInput.Read readToAdd, String barcode) {
        return new AssemblerInput.Read(
                copyWithBarcode(readToAdd.getRead(), barcode),
                copyWithBarcode(readToAdd.getMate(), barcode),
                readToAdd.getExpectedMateDistanceForRead(),
                readToAdd.getExpectedMateDistanceForMate(),
                null,
                null
        );
    }

    /**
     * A missing mate stays null.
     */
    private DefaultNucleotideSequence copyWithBarcode(NucleotideSequenceDocument nucleotideSequence, String barcode) {
        if (nucleotideSequence == null) {
            return null;
        }
        DefaultNucleotideSequence copy = (DefaultNucleotideSequence) SequenceUtilities.createSequenceCopyEditable(nucleotideSequence);
        copy.setFieldValue(BARCODE_FIELD, barcode);
        return copy;
    }

    /**
     * Trims trimLeft bases from the start of the read and trimRight bases from the start of the mate, or from
     * the end of the read if it is unpaired.
     *
     * @param toExtract
     * @param trimLeft
     * @param trimRight
     * @return null if nothing remains
     */
    AssemblerInput.Read trimRead(AssemblerInput.Read toExtract, int trimLeft, int trimRight) {

        // For a pair, trimLeft comes off the read's start and trimRight off the mate's start. A
        // half trimmed to nothing is dropped: trimming 24 bases from a 20-base read leaves the
        // mate alone as an unpaired read. null is returned only when both halves are gone.
        NucleotideSequenceDocument l, r;
        if (toExtract.getMate() != null) {
            l = trimSubsequenceRead(toExtract.getRead(), trimLeft, 0);
            r = trimSubsequenceRead(toExtract.getMate(), trimRight, 0);
        } else {
            l = trimSubsequenceRead(toExtract.getRead(), trimLeft, trimRight);
            r = null;
        }
        List<NucleotideSequenceDocument> trimmedSubsequences = Arrays.stream(new NucleotideSequenceDocument[]{l, r}).filter(Objects::nonNull).collect(Collectors.toList());
        if (trimmedSubsequences.size() == 2) {
            return new AssemblerInput.Read(l, r, toExtract.getExpectedMateDistanceForRead(), toExtract.getExpectedMateDistanceForMate(), null, null);
        } else if (trimmedSubsequences.size() == 1) {
            return new AssemblerInput.Read(trimmedSubsequences.get(0), null, toExtract.getExpectedMateDistanceForRead(), toExtract.getExpectedMateDistanceForMate(), null, null);
        } else {
            return null;
        }
    }

    private static NucleotideSequenceDocument trimSubsequenceRead(NucleotideSequenceDocument nucleotideSequence, int left, int right) {

        // Returns null for a missing input, or when the trims would leave no base: 10 + 10 on a
        // 20-base read gives null.
        if (nucleotideSequence == null || (left + right >= nucleotideSequence.getSequenceLength())) {
            return null;
        }
        // Extracts the 1-based range from left + 1 to length - right under the original name: left
        // 24 and right 0 on 100 bases keep bases 25-100, 76 in all.
        return (NucleotideSequenceDocument) SequenceExtractionUtilities.extract(nucleotideSequence, new SequenceExtractionUtilities.ExtractionOptions(left + 1, nucleotideSequence.getSequenceLength() - right).setCreateExtractionAnnotations(false).setOverrideName(nucleotideSequence.getName()));
    }

    private static boolean matchesAt(String part, int pos, String desired, int wobbling) {
        // A linker that would run past the end never matches.
        if (part.length() < pos + desired.length()) {
            return false;
        }
        return countMismatches(desired, part, pos) <= wobbling;
    }

    /**
     * Compares case-insensitively; the caller ensures that the whole linker fits.
     */
    private static int countMismatches(String desired, String actual, int offset) {
        int mismatches = 0;
        for (int i = 0; i < desired.length(); i++) {
            if (Character.toUpperCase(desired.charAt(i)) != Character.toUpperCase(actual.charAt(i + offset))) {
                mismatches++;
            }
        }
        return mismatches;
    }


    /**
     * Turns a builder into a named list, adds its read count (pairs counted once) to
     * consensusOutputs, and renames the sequences with normalizeLabel. The renaming creates a new
     * document, so the list name is set again on it.
     */
    private static AnnotatedPluginDocument createResultDocument(SequenceListOnDisk.Builder<NucleotideSequenceDocument> seqencesOnDisk, String date, String pairing, RunReport reporter, ProgressListener progressListener) throws DocumentOperationException {

        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        compositeProgressListener.beginSubtask("Creating result list" + pairing);
        DefaultSequenceListDocument contigs = seqencesOnDisk.toSequenceListDocument(compositeProgressListener);
        contigs.setName(date + SUFFIX_WITHOUT_DUPLICATES + pairing);
        AnnotatedPluginDocument result = DocumentUtilities.createAnnotatedPluginDocument(contigs);

        reporter.consensusOutputs += countSequencesIn(result);

        compositeProgressListener.beginSubtask("Setting UMI properties on result sequences" + pairing);
        AnnotatedPluginDocument annotatedPluginDocument = transformSequenceNames(result, compositeProgressListener);
        annotatedPluginDocument.setName(contigs.getName());
        return annotatedPluginDocument;
    }

    /**
     * Names results after the longest common prefix of the input names, with trailing spaces and
     * "(" dropped: "Lib (1)" and "Lib (2)" give "Lib". A single document keeps its full name, and
     * an empty prefix gives a count such as "3 documents". The list must not be empty.
     */
    private static String commonName(List<AnnotatedPluginDocument> documents) {
        String result = documents.get(0).getName();
        if (documents.size() == 1) {
            return result;
        }
        for (AnnotatedPluginDocument document : documents) {
            result = commonPrefix(result, document.getName());
        }
        while (result.length() > 0 && "( ".indexOf(result.charAt(result.length() - 1)) >= 0) {
            result = result.substring(0, result.length() - 1);
        }
        if (result.isEmpty()) {
            return documents.size() + " documents";
        } else {
            return result;
        }
    }

    private static String commonPrefix(String a, String b) {
        int matchLength = 0;
        while (matchLength < a.length() && matchLength < b.length() && a.charAt(matchLength) == b.charAt(matchLength)) {
            matchLength++;
        }
        return a.substring(0, matchLength);
    }

    /**
     * Names a set of one as the single instance of its tag: "read7" becomes "read7 (1 of 1
     * instance of UMI ACGT)", on read and mate alike.
     */
    private static AssemblerInput.Read renameRead(AssemblerInput.Read read, String umi) {
        DefaultNucleotideSequence nucleotideSequence = (DefaultNucleotideSequence) SequenceUtilities.createSequenceCopyEditable(read.getRead());
        int originalCount = 1;
        int newCount = 1;
        nucleotideSequence.setName(formatInstanceName(nucleotideSequence.getName(), originalCount, newCount, umi));
        NucleotideSequenceDocument mate = read.getMate();
        if (mate != null) {
            DefaultNucleotideSequence mateNs = (DefaultNucleotideSequence) SequenceUtilities.createSequenceCopyEditable(mate);
            mateNs.setName(formatInstanceName(mateNs.getName(), originalCount, newCount, umi));
            return new AssemblerInput.Read(nucleotideSequence, mateNs,
                    read.getExpectedMateDistanceForRead(), read.getExpectedMateDistanceForMate(),
                    null, null);
        } else {
            return new AssemblerInput.Read(nucleotideSequence, null);
        }
    }

    /**
     * Builds a copy of the list in which normalizeLabel has restored each sequence name; the new
     * document gets the old name.
     */
    private static AnnotatedPluginDocument transformSequenceNames(AnnotatedPluginDocument documents, ProgressListener progressListener) throws DocumentOperationException {
        DefaultSequenceListDocument listDocument = (DefaultSequenceListDocument) documents.getDocument();
        final SequenceDocument.Transformer replacer = new SequenceDocument.Transformer() {
            @Override
            public SequenceDocument transformSequence(SequenceDocument contig) {
                String newContigName = normalizeLabel(contig.getName());

                DefaultSequenceDocument sequenceDocument = SequenceUtilities.createSequenceCopyEditable(contig);
                sequenceDocument.setName(newContigName);
                return sequenceDocument;
            }
        };
        DefaultSequenceListDocument transformed = listDocument.createNewDocumentByTransformingSequences(SequenceDocument.Alphabet.NUCLEOTIDE, replacer, progressListener);
        AnnotatedPluginDocument result = DocumentUtilities.createAnnotatedPluginDocument(transformed);

        result.setName(documents.getName());
        return result;

    }


    /**
     * Values read once, at construction, from the options and the input, and shared by all worker
     * threads of a document. Construction also finds the assembler and counts the input, so it
     * fails early when the assembler is missing.
     */
    static class RunSettings {
        private final boolean reportSingleUmiDifference;
        private final boolean reportMixedPairing;
        // whether to output documents for sets that assemble badly
        private final boolean reportAssemblyIssues;
        private final int minimumSimilarity; // percentage
        /**
         * shouldSplitGroup treats a lone differing column within these leading or trailing lengths
         * as a tag difference.
         */
        private final int startTagLength; // length at the start of a read not counted as a difference in the sequence
        private final int endTagLength; // length at the end of a read not counted as a difference in the sequence

        private final String linkerSequence;
        private final ConsensusOptions consensusOptions;
        public int readCount; // singles and pairs
        public int sequenceCount;
        private final Assembler assembler = findDeNovoAssembler();
        private final boolean outputSampleSets;
        private final boolean trimConsensusStart;
        private final boolean trimConsensusEnd;

        public RunSettings(NextgenBiologicsRemoveDuplicateUmisOptions op, List<AnnotatedPluginDocument> annotatedDocuments) throws DocumentOperationException {

            consensusOptions = new ConsensusOptions(true, false, true, true, false, ConsensusOptions.VisibilityAndEnabledness.NotVisible, false);
            consensusOptions.setConsensusFlag(true);
            reportMixedPairing = op.isReportMixedPairing();
            reportSingleUmiDifference = op.isReportSingleUmiDifference();
            reportAssemblyIssues = op.isReportAssemblyIssues();
            minimumSimilarity = op.getMinimumSimilarity();
            // Consensus ends are trimmed of mostly-gap columns on the sides where the UMI sits.
            trimConsensusStart = op.isUmiAtStart();
            trimConsensusEnd = op.isUmiAtEnd();
            // These tag lengths are the bare UMI length, without barcode or linker.
            startTagLength = op.isUmiAtStart() ? op.getUmiLength() : 0;
            endTagLength = op.isUmiAtEnd() ? op.getUmiLength() : 0;

            linkerSequence = op.getLinkerSequence();
            // readCount counts each pair once; sequenceCount counts every nucleotide sequence.
            readCount = NextgenBiologicsRemoveDuplicateUmis.countSequences(annotatedDocuments);
            sequenceCount = (int) SequenceUtilities.getNumberOfSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE);
            outputSampleSets = op.isOutputSampleSets();
        }
    }

    // Statistics of aligning umi sets, added together across sets.
    private static class RunStats {
        public int variableLengthSets;
        public long alignNanos;

        // alignment time, by the number of digits of the set index
        public long[] alignNanosByDigits = new long[20];
        /**
         * Sets sent to alignment because too many columns differ overall.
         */
        public int highMismatchSets;

        public long consensusNanos;
        public int splitSets;
        public int readsInSplitSets;
        /**
         * Multi-read sets whose reads and mates are all identical in upper case; every other
         * multi-read set counts as non-identical.
         */
        int identicalSets;
        int nonIdenticalSets;
        int alignmentsPerformed;

        /**
         * Adds another set's statistics into this one, the timing-by-digits buckets included one
         * by one.
         */
        public void add(RunStats alignmentStat) {
            variableLengthSets += alignmentStat.variableLengthSets;
            alignNanos += alignmentStat.alignNanos;
            highMismatchSets += alignmentStat.highMismatchSets;
            consensusNanos += alignmentStat.consensusNanos;
            splitSets += alignmentStat.splitSets;
            readsInSplitSets += alignmentStat.readsInSplitSets;
            identicalSets += alignmentStat.identicalSets;
            nonIdenticalSets += alignmentStat.nonIdenticalSets;
            alignmentsPerformed += alignmentStat.alignmentsPerformed;
            for (int k = 0; k < alignNanosByDigits.length; k++) {
                alignNanosByDigits[k] += alignmentStat.alignNanosByDigits[k];
            }
        }
    }

    /**
     * Counters and timings for one document's run. Every stage writes to it, and it becomes
     * progress text, result descriptions and the JSON report. Timing fields stay zero until their
     * step starts, which describeTiming uses to leave out steps that did not run.
     */
    static class RunReport {
        RunSettings settings;
        int shortReads = 0;
        int lowQualityReads = 0;
        int missingLinkerReads = 0;
        int indelReads = 0;

        int singleReadGroups = 0;
        RunStats stats = new RunStats();

        /**
         * All times in describeTiming are measured from the creation of the report.
         */
        long startNanos = System.nanoTime();

        public long similarityStepStart;
        public long alignStepStart;
        public long alignStepEnd;
        public long barcodeStepStart;
        public long barcodeStep2Start;
        public long barcodeStep3Start;
        public long barcodeStep4Start;
        /**
         * Index 0 holds time spent loading reads in the UMI reader stage, index 1 the same in the
         * barcode writer.
         */
        public long[] getSequencesNanos = new long[2];

        public int unfilteredReads;
        public int uniqueUmis;
        public int umiSets;
        public int outputReads;
        public long consensusOutputs;
        public int uniqueBarcodes;
        public int barcodeSets;
        public FrequencyCounter<Integer> readsPerBarcode = new FrequencyCounter<>();
        public FrequencyCounter<Integer> readsPerUmi = new FrequencyCounter<>();
        public FrequencyCounter<Integer> clustersPerUmi = new FrequencyCounter<>();
        public int barcodesSaved;
        public int barcodesOverThreshold;
        /**
         * Starts at Integer.MAX_VALUE so the first saved barcode sets it.
         */
        public int minReadsPerBarcode = Integer.MAX_VALUE;
        public int maxReadsPerBarcode;

        public RunReport(RunSettings op) {
            settings = op;
        }

        @Override
        public String toString() {
            return describeInput() + "\n" + describeAlignments() + "\n" + formatHistograms() + "\n" + describeTiming();
        }

        private String formatHistograms() {
            return formatHistogram("Reads Per UMI", readsPerUmi) + "\n" +
                    formatHistogram("Clusters Per UMI", clustersPerUmi) + "\n" +
                    formatHistogram("Reads per barcode", readsPerBarcode);
        }

        /**
         * Prints sorted "key:count" entries. With more than 100 keys, after the 49th entry it
         * jumps so that only the last 49 follow, joined by " ... ": 300 keys print indexes 0-48
         * and 251-299.
         */
        private String formatHistogram(String heading, FrequencyCounter<Integer> counts) {
            if (counts.getKeys().isEmpty()) {
                return "";
            }
            List<Integer> keys = new ArrayList<>(counts.getKeys());
            Collections.sort(keys);
            StringBuilder line = new StringBuilder();
            int maxToReportInDetail = 100;
            for (int i = 0; i < keys.size(); i++) {
                Integer key = keys.get(i);
                if (line.length() > 0) {
                    line.append(" ");
                }
                line.append(key).append(":").append(StringUtilities.commaFormat(counts.getCount(key)));
                // skip the middle of long histograms
                if (keys.size() > maxToReportInDetail && i == maxToReportInDetail / 2 - 2) {
                    i = keys.size() - (maxToReportInDetail / 2);
                    line.append(" ... ");
                }
            }
            return heading + ": " + line;
        }

        /**
         * Reports elapsed minutes overall and per step; each step runs until the next one starts,
         * or until now.
         */
        private String describeTiming() {
            long finishTime = System.nanoTime();
            String time = "Time Taken: " + formatMinutes(finishTime - startNanos) + " minutes";
            if (similarityStepStart > 0) {
                time += " (step 1: " + formatMinutes(similarityStepStart - startNanos)
                        + "; step 2: " + formatMinutes(((alignStepStart > 0) ? alignStepStart : finishTime) - similarityStepStart);
                if (alignStepStart > 0) {
                    time += "; step 3: " + formatMinutes((alignStepEnd > 0 ? alignStepEnd : finishTime) - alignStepStart) + " (align: " + formatMinutes(stats.alignNanos)
                            + "; consensus: " + formatMinutes(stats.consensusNanos);
                    // Finds the highest digit bucket holding any time, so buckets beyond the
                    // largest set index are left out.
                    int firstNonZero = stats.alignNanosByDigits.length - 1;
                    while (firstNonZero > 0 && stats.alignNanosByDigits[firstNonZero] == 0) {
                        firstNonZero--;
                    }
                    long cumulative = 0;
                    int largestSet = 1;
                    // Cumulative times by set index. Bucket 0 holds index 0 and bucket k the
                    // indexes with k digits, so after bucket k the total covers the first 10^k
                    // sets, labelled "align-first-1", "align-first-10", "align-first-100" and so
                    // on.
                    for (int i = 0; i <= firstNonZero; i++) {
                        cumulative += stats.alignNanosByDigits[i];
                        time += "; align-first-" +  StringUtilities.commaFormat(largestSet) + ": " + formatMinutes(cumulative);
                        largestSet *= 10;
                    }
                    time += "; get-sequences:" + formatMinutes(getSequencesNanos[0]);

                    time += ")";
                }
                if (alignStepEnd > 0) {
                    time += "; step 4: " + formatMinutes((barcodeStep2Start > 0 ? barcodeStep2Start : finishTime) - alignStepEnd);
                }
                time += ")";
            }

            if (barcodeStep2Start > 0) {
                time += " (barcode step 1: " + formatMinutes(barcodeStep2Start - barcodeStepStart)
                        + "; barcode step 2: " + formatMinutes(((barcodeStep3Start > 0) ? barcodeStep3Start : finishTime) - barcodeStep2Start);
                if (barcodeStep3Start > 0) {
                    time += "; barcode step 3: " + formatMinutes(((barcodeStep4Start > 0) ? barcodeStep4Start : finishTime) - barcodeStep3Start);
                }
                if (barcodeStep4Start > 0) {
                    time += "; barcode step 4: " + formatMinutes(finishTime - barcodeStep4Start);
                    time += " (get-sequences:" + formatMinutes(getSequencesNanos[1]) + ")";
                }
                time += ")";
            }

            return time;
        }

        /**
         * 90,000,000,000 nanoseconds prints as "1.50".
         */
        private String formatMinutes(long nanos) {
            return String.format("%1.2f", (double) nanos / 1000 / 1000 / 1000 / 60);
        }

        public String describeInput() {
            String description = String.format("%,d input reads. %,d short reads. %,d low quality reads", settings.readCount, shortReads, lowQualityReads);
            // Linker counts appear only when a linker is set.
            if (!settings.linkerSequence.isEmpty()) {
                description += String.format(", %,d reads missing linker. %,d reads with small start indel", missingLinkerReads, indelReads);
            }
            description += String.format(", %,d unfiltered reads. %,d unique UMIs. ", unfilteredReads, uniqueUmis);
            if (umiSets > 0) {
                description += String.format("%,d UMI sets. ", umiSets);
            }
            if (uniqueBarcodes > 0) {
                description += String.format( "%,d unique barcodes, %,d barcode sets, %,d barcodes exceed threshold", uniqueBarcodes,
                        barcodeSets, barcodesOverThreshold);
            }
            return description;
        }

        public String describeAlignments() {
            return String.format("%,d UMI sets with 1 read. %d UMI sets with identical reads only. %,d UMI sets with non-identical reads. %,d UMI sets with variable length reads. %,d alignments performed. %,d UMI sets contain reads less than %d%% similar. %,d reads share a UMI with a read less than %d%% similar. %,d reads after collapsing duplicates. ", singleReadGroups, stats.identicalSets, stats.nonIdenticalSets, stats.variableLengthSets, stats.alignmentsPerformed, stats.splitSets, settings.minimumSimilarity, stats.readsInSplitSets, settings.minimumSimilarity, outputReads);
        }

        /**
         * Writes the report model as pretty-printed JSON to a temporary file and wraps that file
         * as a plain-text document; an I/O failure becomes a DocumentOperationException.
         */
        public TextDocument createReportDocument() throws DocumentOperationException {
            try {
                File file = FileUtilities.createTempFile("tmp", true);
                String title = "UMI Stats Report";
                AnnotationSet annotationSet = buildReportModel();
                ObjectMapper mapper = createJsonMapper();
                ObjectWriter pWriter = mapper.writerWithDefaultPrettyPrinter();
                pWriter.writeValue(file, annotationSet);
                return  new TextDocument(file, title, TextDocument.Format.Plain);
            } catch (IOException ex) {
                throw new DocumentOperationException("Failed to create report document.");
            }
        }

        private AnnotationSet buildReportModel() {
            List<RegionEntry> regionEntries = new ArrayList<>();
            List<NameCount> qaSummaryCounts = new ArrayList<>();
            qaSummaryCounts.add(new NameCount("Total input sequences", settings.sequenceCount));
            qaSummaryCounts.add(new NameCount("Total reads (singles or pairs)", settings.readCount));
            // Reads left after short reads are removed from the total.
            qaSummaryCounts.add(new NameCount("After discarding short reads", (settings.readCount - shortReads)));
            qaSummaryCounts.add(new NameCount("After discarding reads with high chance of error", unfilteredReads));
            qaSummaryCounts.add(new NameCount("After collapsing duplicates", outputReads));
            regionEntries.add(new RegionEntry("QA Summary", "", "BAR_CHART",
                    qaSummaryCounts, "QA step", "Count"));

            List<NameCount> umiSetSummaryCounts = new ArrayList<>();
            umiSetSummaryCounts.add(new NameCount("All sets", umiSets));
            umiSetSummaryCounts.add(new NameCount("Sets with only 1 read", singleReadGroups));
            umiSetSummaryCounts.add(new NameCount("Sets with only identical reads", stats.identicalSets));
            umiSetSummaryCounts.add(new NameCount("Sets with non-identical reads", stats.nonIdenticalSets));
            umiSetSummaryCounts.add(new NameCount("Sets with variable length reads", stats.variableLengthSets));
            umiSetSummaryCounts.add(new NameCount("Sets with reads less than " + (settings.minimumSimilarity) + "% similiar", stats.splitSets));
            regionEntries.add(new RegionEntry("UMI Set Summary", "", "BAR_CHART",
                    umiSetSummaryCounts, "", "Number of UMI Sets"));

            // Histogram rows are sorted by their key, the number of reads per set.
            List<NameCount> readCounts = readsPerUmi.getKeys().stream()
                    .sorted()
                    .map(i -> new NameCount(i.toString(), readsPerUmi.getCount(i)))
                    .collect(Collectors.toList());
            List<NameCount> clusterCounts = clustersPerUmi.getKeys().stream()
                    .sorted()
                    .map(i -> new NameCount(i.toString(), clustersPerUmi.getCount(i)))
                    .collect(Collectors.toList());
            regionEntries.add(new RegionEntry("Reads per UMI set", "", "BAR_CHART",
                    readCounts, "Number of reads (singles or pairs)", "Number of UMI sets"));
            regionEntries.add(new RegionEntry("Consensus sequences per UMI set", "", "BAR_CHART",
                    clusterCounts, "Number of consensus sequences", "Number of UMI sets"));

            List<RegionAnnotation> annotations = new ArrayList<>();
            annotations.add(new RegionAnnotation("Total input sequences",
                    StringUtilities.commaFormat(settings.sequenceCount)));
            annotations.add(new RegionAnnotation("Total reads (unpaired single reads and sequence pairs)",
                    StringUtilities.commaFormat(settings.readCount)));
            annotations.add(new RegionAnnotation("Unique UMIs",
                    StringUtilities.commaFormat(uniqueUmis)));
            annotations.add(new RegionAnnotation("UMI sets",
                    StringUtilities.commaFormat(umiSets)));
            annotations.add(new RegionAnnotation("Output consensus sequences",
                    StringUtilities.commaFormat(consensusOutputs)));
            return new AnnotationSet(
                    "UMI report",
                    "Note: Throughout this report the term 'Reads' refers to the combination of unpaired single reads and sequence pairs.",
                    regionEntries, annotations
            );
        }
    }

    /**
     * Replaces the reads of a umi set by one or more consensus reads.
     * @param reads the reads sharing a umi
     * @param umi the umi of the set
     * @param groupIndex the index of the set
     * @return the consensus reads
     * @throws DocumentOperationException
     */
    private static List<AssemblerInput.Read> assembleGroupReads(List<AssemblerInput.Read> reads, List<AssemblerInput.DataType> dataTypes, RunStats stats, RunSettings settings, OperationCallback callback, String umi, int totalReadCount, ProgressListener progressListener, int groupIndex, boolean keepReadsLocalForConsensusGeneration) throws DocumentOperationException {

        // Progress shares: gathering 10, checks 10, alignment or consensus 80.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 10, 10, 80);
        compositeProgressListener.beginSubtask();
        // Mate distances come from the set's pairs, the last one seen winning, and are reused for
        // every consensus pair.
        int mateDistance = 0;
        int matedMateDistance = 0;

        // the sequence of each read, with the mate appended after a '+'
        List<String> fullReadStrings = new ArrayList<>();
        List<NucleotideSequenceDocument> unpaired = new ArrayList<>();
        List<NucleotideSequenceDocument> pairs = new ArrayList<>();
        List<NucleotideSequenceDocument> mates = new ArrayList<>();
        for (int i = 0; i < reads.size(); i++) {
            compositeProgressListener.setProgressOrThrow(i, reads.size());
            final AssemblerInput.Read read1 = reads.get(i);
            // Keys compare reads in upper case, with the mate joined after a '+', so a pair's key
            // never equals a single read's.
            String sequenceStringKey = read1.getRead().getSequenceString().toUpperCase();
            NucleotideSequenceDocument zero = read1.getMate();
            if (zero != null) {
                mateDistance = read1.getExpectedMateDistanceForRead();
                matedMateDistance = read1.getExpectedMateDistanceForMate();
                final String mateString = zero.getSequenceString().toUpperCase();
                pairs.add(read1.getRead());
                mates.add(zero);
                sequenceStringKey += "+" + mateString;
            } else {
                unpaired.add(read1.getRead());
            }
            fullReadStrings.add(sequenceStringKey);
        }

        compositeProgressListener.beginSubtask();


        // With reporting on, a set holding both pairs and single reads is saved for inspection.
        if (pairs.size() > 0 && unpaired.size() > 0 && settings.reportMixedPairing) {
            final AnnotatedPluginDocument annotatedUnmergedDocument = DocumentUtilities.createAnnotatedPluginDocument(
                    buildReadListDocument(reads, compositeProgressListener)
            );
            annotatedUnmergedDocument.setName("same UMI, paired and unpaired: " + annotatedUnmergedDocument.getName());
            callback.addDocument(annotatedUnmergedDocument, true, ProgressListener.EMPTY);
        }

        // A set is identical when all its keys are equal.
        long count = fullReadStrings.stream().distinct().count();
        if (count == 1) {
            stats.identicalSets++;
        } else {
            stats.nonIdenticalSets++;
        }
        compositeProgressListener.beginSubtask();
        if (compositeProgressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // Sets that need no alignment are merged position by position. A mixed set always needs
        // alignment, because a single read's key has no '+' and so differs from a pair's key in
        // where '+' is; the path below therefore sees only single reads or only pairs.
        boolean mustAlignSequences = shouldSplitGroup(fullReadStrings, stats, settings, callback, reads);
        if (mustAlignSequences) {
            // The size limit applies only to sets that must be aligned.
            checkGroupSize(settings, umi, totalReadCount);
            return alignGroupMembers(stats, settings, dataTypes, callback, umi, totalReadCount, groupIndex, compositeProgressListener, mateDistance, matedMateDistance, unpaired, pairs, mates, keepReadsLocalForConsensusGeneration);
        }
        // The reads differ too little to need an alignment, so build a single consensus.
        final NucleotideSequenceDocument unpairedResult;
        if (!unpaired.isEmpty()) {
            // Consensus of same-length reads stacked as they are, trimmed at the start when the
            // UMI is at the start and at the end when it is at the end.
            unpairedResult = buildConsensus(unpaired, stats, settings, unpaired.get(0).getName(), umi, unpaired.size(), totalReadCount, settings.trimConsensusStart, settings.trimConsensusEnd);
            return Collections.singletonList(new AssemblerInput.Read(unpairedResult, null));
        } else {
            // For pairs, reads and mates get separate consensus sequences, each trimmed only at
            // its start; the mate's start is the end where a trailing UMI sits.
            unpairedResult = buildConsensus(pairs, stats, settings, pairs.get(0).getName(), umi, pairs.size(), totalReadCount, settings.trimConsensusStart, false);
            NucleotideSequenceDocument matesResult = buildConsensus(mates, stats, settings, mates.get(0).getName(), umi, mates.size(), totalReadCount, settings.trimConsensusEnd, false);
            return Collections.singletonList(new AssemblerInput.Read(unpairedResult, matesResult, mateDistance, matedMateDistance, null, null));
        }
    }


    private static void checkGroupSize(RunSettings settings, String umi, int totalReadCount) throws DocumentOperationException {
        // The limit is 10,000 or a tenth of the reads, whichever is higher: 500,000 reads give
        // 50,000, and 40,000 reads give 10,000.
        int intolerable = Math.max(10000, settings.readCount / 10);
        if (totalReadCount > intolerable) {
            String messageText = "Too many sequences have the same UMI. This may indicate incorrect settings were used for this data. " +
                    "Found %,d sequences with UMI %s. " +
                    "Maximum allowed for this data set is %,d (this is either 10,000 sequences or 10%% of the data set, whichever is higher)";
            String message = String.format(messageText, totalReadCount, umi, intolerable);
            throw new DocumentOperationException(message);
        }
    }

    /**
     * Assembles the reads of a umi set and builds a consensus for each resulting cluster.
     *
     * @param stats - Stats tracker.
     * @param settings - The settings.
     * @param callback - Used to output documents for sets that assemble badly.
     * @param totalReadCount - Total read count of the set.
     * @param progressListener - Used to report progress.
     * @param mateDistance - The expected mate distance for the reads.
     * @param matedMateDistance - The expected mate distance for the mates.
     * @param unpaired - List of unpaired reads.
     * @param pairs - The first reads of pairs.
     * @param mates - The mates of those reads.
     * @return the consensus reads, one for each cluster.
     * @throws DocumentOperationException
     */
    private static List<AssemblerInput.Read> alignGroupMembers(RunStats stats, RunSettings settings, List<AssemblerInput.DataType> dataTypes, OperationCallback callback, String umi, int totalReadCount, int index, CompositeProgressListener progressListener, int mateDistance, int matedMateDistance, List<NucleotideSequenceDocument> unpaired, List<NucleotideSequenceDocument> pairs, List<NucleotideSequenceDocument> mates, boolean keepDocsForConsensusGeneration) throws DocumentOperationException {

        // Consensus reads come from three stages: clusters of a joint assembly for mixed sets,
        // then the remaining single reads, then the remaining pairs.
        List<AssemblerInput.Read> result = new ArrayList<>();
        CompositeProgressListener pairAlignmentProgressListener = new CompositeProgressListener(progressListener, 4);
        pairAlignmentProgressListener.beginSubtask();
        // Mixed sets are first assembled as one list of reads, mates and single reads.
        if (pairs.size() > 0 && unpaired.size() > 0) {

            // reads of pairs first, then their mates, then the unpaired reads
            List<NucleotideSequenceDocument> pairsAndMates = new ArrayList<>(pairs);
            pairsAndMates.addAll(mates);

            List<Set<Integer>> alignSets = new ArrayList<>();
            int pairsAndMatesSize = pairsAndMates.size();
            // Index layout of the joint list: with 3 pairs and 2 single reads, 0-2 are reads, 3-5
            // their mates and 6-7 the single reads. Because pairsAndMatesSize is 6, alignUmiReads
            // links i with i + 3 as mates.
            pairsAndMates.addAll(unpaired);

            List<NucleotideSequenceDocument> onlyUnalignedId = new ArrayList<>();

            alignUmiReads(pairsAndMates, dataTypes, callback, stats, settings, alignSets, onlyUnalignedId, pairAlignmentProgressListener, index, keepDocsForConsensusGeneration, pairsAndMatesSize, mateDistance, matedMateDistance);
            // Clusters containing unpaired reads get a single consensus, and their reads are not used again.
            Set<Integer> combinedIndexSetToConsensus = new LinkedHashSet<>();
            // Pair indexes used in clusters with single reads; they are removed afterwards from
            // both pairs and mates.
            Set<Integer> savedPairsMapReads = new LinkedHashSet<>();
            // Each cluster holding a single read gives one single consensus, built from its single
            // reads and from the pairs whose read and mate are both in it; a pair with only one
            // half in the cluster is left out. Continuing the example, cluster {1, 4, 6} holds
            // single read 0 and both halves of pair 1, so all three aligned rows are combined.
            for (Set<Integer> alignSet : alignSets) {
                boolean containsUnpaired = false;
                String newName = "";

                for (Integer s : alignSet) {
                    // A negative value is a pair half; the first single read found names the
                    // consensus.
                    int unpairedIndexPlusChaff = s - pairsAndMatesSize;
                    if (unpairedIndexPlusChaff >= 0) {
                        if (!containsUnpaired) {
                            newName = unpaired.get(unpairedIndexPlusChaff).getName();
                        }
                        containsUnpaired = true;
                    }
                }
                if (containsUnpaired) {
                    List<NucleotideSequenceDocument> unblendedListFromValues = new ArrayList<>();
                    for (Integer s : alignSet) {
                        // str marks a pair's read and unp a single read; anything else is a mate,
                        // whose pair index is s - pairs.size().
                        boolean str = s < pairs.size();
                        boolean unp = s >= pairsAndMatesSize;
                        boolean include = false;
                        // pairs are only included when both the read and its mate are in the cluster
                        if (unp) {
                            combinedIndexSetToConsensus.add(s - pairsAndMatesSize);
                            include = true;
                        } else if (str) {
                            if (alignSet.contains(pairs.size() + s)) {
                                savedPairsMapReads.add(s);
                                include = true;
                            }
                        } else {
                            int pairIndex = s - pairs.size();
                            if (alignSet.contains(pairIndex)) {
                                savedPairsMapReads.add(pairIndex);
                                include = true;
                            }
                        }
                        // The aligned copy at index s is used, so the consensus is built from
                        // gapped alignment rows.
                        if (include) {
                            unblendedListFromValues.add(onlyUnalignedId.get(s));
                        }
                    }

                    NucleotideSequenceDocument contig = buildConsensus(unblendedListFromValues, stats, settings, newName, umi, combinedIndexSetToConsensus.size() + savedPairsMapReads.size(), totalReadCount, settings.trimConsensusStart, settings.trimConsensusEnd);
                    result.add(new AssemblerInput.Read(contig, null));
                }
            }

            // Reads used above are removed, so the stages below see only what is left; a pair
            // index removes read and mate together.
            unpaired = excludeIndices(unpaired, combinedIndexSetToConsensus);
            pairs = excludeIndices(pairs, savedPairsMapReads);
            mates = excludeIndices(mates, savedPairsMapReads);

        }
        pairAlignmentProgressListener.beginSubtask();
        // The remaining single reads are assembled on their own, giving one consensus per cluster,
        // named after the cluster's first member.
        if (!unpaired.isEmpty()) {
            List<Set<Integer>> singletonsSetIndices = new ArrayList<>();
            List<NucleotideSequenceDocument> singletons = new ArrayList<>();
            alignUmiReads(unpaired, dataTypes, callback, stats, settings, singletonsSetIndices, singletons, pairAlignmentProgressListener, index, keepDocsForConsensusGeneration, 0, 0, 0);
            for (Set<Integer> singletonIndexSet : singletonsSetIndices) {
                List<NucleotideSequenceDocument> singletonList = new ArrayList<>();
                for (Integer s : singletonIndexSet) {
                    singletonList.add(singletons.get(s));
                }

                NucleotideSequenceDocument contig = buildConsensus(singletonList, stats, settings, unpaired.get(singletonIndexSet.iterator().next()).getName(), umi, singletonList.size(), totalReadCount, settings.trimConsensusStart, settings.trimConsensusEnd);
                result.add(new AssemblerInput.Read(contig, null));
            }
        }


        // Remaining pairs: reads and mates are assembled separately. The cluster indexes of both
        // refer to pair positions, because mates[i] belongs to pairs[i].
        if (!pairs.isEmpty()) {
            List<Set<Integer>> paireds = new ArrayList<>();
            List<NucleotideSequenceDocument> pairKids = new ArrayList<>();
            pairAlignmentProgressListener.beginSubtask();
            alignUmiReads(pairs, dataTypes, callback, stats, settings, paireds, pairKids, pairAlignmentProgressListener, index, keepDocsForConsensusGeneration, 0, 0, 0);
            List<Set<Integer>> matesSet = new ArrayList<>();
            List<NucleotideSequenceDocument> matesList = new ArrayList<>();
            pairAlignmentProgressListener.beginSubtask();
            alignUmiReads(mates, dataTypes, callback, stats, settings, matesSet, matesList, pairAlignmentProgressListener, index, keepDocsForConsensusGeneration, 0, 0, 0);

            // each pair of read cluster and mate cluster that share pairs gives a consensus pair
            for (Set<Integer> pairedResult : paireds) {
                // Every read cluster is crossed with every mate cluster. A non-empty intersection
                // names the pairs whose read and mate fell into that pair of clusters, and yields
                // one consensus pair. Read clusters {0,1,2} and {3} with mate clusters {0,1} and
                // {2,3} give {0,1}, {2} and {3}: three consensus pairs.
                for (Set<Integer> matesResult : matesSet) {

                    Set<Integer> intersectingSet = new LinkedHashSet<>(matesResult);
                    intersectingSet.retainAll(pairedResult);

                    // The same set, rebuilt in the read cluster's order; this changes which pair
                    // supplies the names through firstIndex.
                    if (settings.trimConsensusEnd && !settings.trimConsensusStart) {
                        intersectingSet = new LinkedHashSet<>(pairedResult);
                        intersectingSet.retainAll(matesResult);
                    }

                    if (!intersectingSet.isEmpty()) {
                        List<NucleotideSequenceDocument> pairedValues = new ArrayList<>();
                        List<NucleotideSequenceDocument> matedValues = new ArrayList<>();
                        for (Integer paired : intersectingSet) {
                            pairedValues.add(pairKids.get(paired));
                            matedValues.add(matesList.get(paired));
                        }

                        int firstIndex = intersectingSet.iterator().next();
                        String ancestorName1 = pairs.get(firstIndex).getName();
                        NucleotideSequenceDocument pairContig = buildConsensus(pairedValues, stats, settings, ancestorName1, umi, pairedValues.size(), totalReadCount, settings.trimConsensusStart, false);

                        String ancestorName1m = mates.get(firstIndex).getName();
                        // The mate consensus is trimmed at its start when the UMI is at the end.
                        NucleotideSequenceDocument matesContig = buildConsensus(matedValues, stats, settings, ancestorName1m, umi, matedValues.size(), totalReadCount, settings.trimConsensusEnd, false);
                        result.add(new AssemblerInput.Read(pairContig, matesContig, mateDistance, matedMateDistance, null, null));
                    }
                }
            }
        }
        // A set that produced more than one output read counts as split, and all of its reads
        // count as being in split sets.
        if (result.size() > 1) {
            stats.splitSets++;
            stats.readsInSplitSets += totalReadCount;
        }

        return result;
    }

    /**
     * Builds a list of documents without those at the given indices.
     *
     * @return new list with the entries at the indices in the exclude set removed
     * @param unpaired list of documents
     * @param exclude indices to exclude
     */
    private static List<NucleotideSequenceDocument> excludeIndices(List<NucleotideSequenceDocument> unpaired, Set<Integer> exclude) {
        List<NucleotideSequenceDocument> combinedIndexSetToConsensus2 = new ArrayList<>();
        for (int i = 0; i < unpaired.size(); i++) {
            if (!exclude.contains(i)) {
                combinedIndexSetToConsensus2.add(unpaired.get(i));
            }
        }
        return combinedIndexSetToConsensus2;
    }

    /**
     * Builds the consensus of the given aligned sequences.
     *
     * @param singletonList the aligned sequences
     * @param stats used to keep track of amount of time spent building consensus
     * @param settings used
     * @param name the base name of the consensus
     * @param umi the UMI of the set
     * @param readsBeingCombined number of reads going into this consensus
     * @param totalReadCount number of reads in the UMI set
     * @param forceTrim trims up to two leading columns that are mostly gaps from the consensus
     * @param dropMateTail trims up to two trailing columns that are mostly gaps from the consensus
     * @return the consensus sequence, without gaps
     */
    private static NucleotideSequenceDocument buildConsensus(List<? extends SequenceDocument> singletonList, RunStats stats, RunSettings settings, String name, String umi, int readsBeingCombined, int totalReadCount, boolean forceTrim, boolean dropMateTail) throws DocumentOperationException {

        NucleotideSequenceDocument pairContig;
        // A lone sequence is copied without gaps and named as one of totalReadCount.
        if (singletonList.size() == 1) {
            DefaultSequenceDocument pairToReturn = SequenceUtilities.createSequenceCopyEditable(SequenceExtractionUtilities.removeGaps(singletonList.get(0)));
            pairToReturn.setName(formatInstanceName(name, 1, totalReadCount, umi));
            pairContig = (NucleotideSequenceDocument) pairToReturn;
        } else {
            // The sequences become the alignment rows as they are, so they must be equal in
            // length: aligned rows, or reads already checked to be of one length.
            DefaultAlignmentDocument pairs = new DefaultAlignmentDocument("", singletonList.toArray(new SequenceDocument[0]));

            long start = System.nanoTime();
            // The consensus flag set in RunSettings is switched off on the shared options before
            // each consensus.
            settings.consensusOptions.setConsensusFlag(false);
            DefaultSequenceDocument consensus = ConsensusGenerator.generateConsensus(pairs, settings.consensusOptions, ProgressListener.EMPTY);
            stats.consensusNanos += System.nanoTime() - start;
            if (forceTrim) {
                consensus = trimConsensusEnds(pairs, consensus, true);
            }
            if (dropMateTail) {
                consensus = trimConsensusEnds(pairs, consensus, false);
            }
            // Gaps are removed after trimming, so the trimmed columns are measured on the gapped
            // alignment.
            DefaultSequenceDocument pairToReturn = (DefaultSequenceDocument) SequenceExtractionUtilities.removeGaps(consensus, true);
            pairToReturn.setName(formatInstanceName(name, readsBeingCombined, totalReadCount, umi));
            pairContig = (NucleotideSequenceDocument) pairToReturn;
        }
        return pairContig;
    }

    private static DefaultSequenceDocument trimConsensusEnds(SequenceAlignmentDocument pairs, DefaultSequenceDocument consensus, boolean left) {

        // Cuts up to two columns from one end of the consensus when that many leading (or
        // trailing) alignment columns are mostly gaps; three such columns still cut only two.
        // Positions are 1-based, so cutting two from the left keeps position 3 to the end.
        int position = countTrimmableColumns(pairs, left);
        if (position > 0) {
            // trim at most two bases
            if (position > 2) {
                position = 2;
            }
            SequenceExtractionUtilities.ExtractionOptions emptyOption =
                    left ? new SequenceExtractionUtilities.ExtractionOptions(position + 1, consensus.getSequenceLength()) :
                            new SequenceExtractionUtilities.ExtractionOptions(1, consensus.getSequenceLength() - position);


            emptyOption.setMustGenerateDefaultSequenceDocument(true);
            emptyOption.setCreateExtractionAnnotations(false);
            consensus = (DefaultSequenceDocument) SequenceExtractionUtilities.extract(consensus, emptyOption);
            assert consensus != null;
        }
        return consensus;
    }

    // counts the leading (or trailing) columns in which more than half of the sequences have a gap
    private static int countTrimmableColumns(SequenceAlignmentDocument pairs, boolean head) {
        // Columns are taken from the first row's length, and a column counts when gaps fill more
        // than half the rows. With 5 rows the limit is 2, so a column with 3 gaps counts and one
        // with 2 ends the run.
        int i = 0;
        int l = pairs.getSequence(0).getSequenceLength();
        int numberOfSequences = pairs.getNumberOfSequences();

        for (; i < l; i++) {
            int gapsInRow = 0;

            for (int row = 0; row < numberOfSequences; row++) {
                char c = pairs.getSequence(row).getCharSequence().charAt(head ? i : l - 1 - i);
                if (c == '-') {
                    gapsInRow++;
                }
            }
            if (gapsInRow <= pairs.getNumberOfSequences() / 2) {
                break;
            }
        }
        return i;
    }

    // Restores spaces in sequence names where they were replaced by underscores.
    private static String normalizeLabel(String name) {
        // Restores names whose spaces became underscores: "r1_(2_of_5_instances_of_UMI_ACGT)"
        // becomes "r1 (2 of 5 instances of UMI ACGT)". Without the counted form only the
        // single-instance text is restored, and names that still have their spaces pass unchanged.
        if (!(name.contains(INSTANCES_OF_UMI_TEXT.replace(' ', '_')))) {
            if (name.contains(SINGLE_INSTANCE_TEXT.replace(' ', '_'))) {
                name = name.replace(SINGLE_INSTANCE_TEXT.replace(' ', '_'), SINGLE_INSTANCE_TEXT);
            }
            return name;
        }

        return name
                .replace(INSTANCES_OF_UMI_TEXT.replace(' ', '_'), INSTANCES_OF_UMI_TEXT)
                .replace(OPEN_PAREN_SUFFIX.replace(' ', '_'), OPEN_PAREN_SUFFIX)
                .replace(OF_TEXT.replace(' ', '_'), OF_TEXT);
    }

    private static String formatInstanceName(String basisName, int currentDocument, int documentCount, String umi) {
        // Gives "name (3 of 12 instances of UMI ACGT)" when documentCount is above one, and "name
        // (1 of 1 instance of UMI ACGT)" otherwise, whatever currentDocument is.
        if (documentCount > 1) {
            return basisName + OPEN_PAREN_SUFFIX + currentDocument + OF_TEXT + documentCount + INSTANCES_OF_UMI_TEXT + umi + ")";
        }
        return basisName + SINGLE_INSTANCE_TEXT + umi + ")";
    }


    /**
     * The parts read back from a name that formatInstanceName built.
     */
    public static class ParsedUmiName {
        String umi;
        int count;
        int total;
        String name;

        /**
         * Parses names built by formatInstanceName, keeping a trailing " (reversed)" on the name,
         * and returns null for anything else. For "r1 (2 of 5 instances of UMI ACGT+TTGA)" the UMI
         * is cut off at the UMI text; count and total are read between the last " (" and the last
         * " of " of what remains. The result is umi "ACGT+TTGA", count 2, total 5 and name "r1".
         */
        public static ParsedUmiName parse(String s) {
            boolean reversed = s.endsWith(" (reversed)");
            if (reversed) {
                s = s.substring(0, s.length() - " (reversed)".length());
            }
            String umi;
            int atCount, total;
            String name;
            int umiIndex = s.indexOf(INSTANCES_OF_UMI_TEXT);
            if (umiIndex >= 0) {
                umi = s.substring(umiIndex + INSTANCES_OF_UMI_TEXT.length());
                s = s.substring(0, umiIndex);
                int openParen = s.lastIndexOf(OPEN_PAREN_PREFIX);
                int ofIndex = s.lastIndexOf(OF_TEXT);
                if (openParen < 0 || ofIndex < 0) {
                    return null;
                }
                try {
                    atCount = Integer.parseInt(s.substring(openParen + OPEN_PAREN_PREFIX.length(), ofIndex));
                    total = Integer.parseInt(s.substring(ofIndex + OF_TEXT.length()));
                } catch (NumberFormatException e) {
                    return null;
                }
                name = s.substring(0, openParen);
            } else {
                int singleInstanceIndex = s.indexOf(SINGLE_INSTANCE_TEXT);
                if (singleInstanceIndex < 0) {
                    return null;
                }
                umi = s.substring(singleInstanceIndex + SINGLE_INSTANCE_TEXT.length());
                // The single form has count and total 1.
                atCount = total = 1;
                name = s.substring(0, singleInstanceIndex);
            }
            // The UMI runs up to the first ")", so it cannot contain one.
            final int endIndex = umi.indexOf(CLOSE_PAREN_TEXT);
            if (endIndex < 0) {
                return null;
            }
            return new ParsedUmiName(umi.substring(0, endIndex), atCount, total, name + (reversed ? " (reversed)" : ""));
        }

        private ParsedUmiName(String umi, int atCount, int total, String name) {
            this.umi = umi;
            this.count = atCount;
            this.total = total;
            this.name = name;
        }
    }


    /**
     * Records a cluster of aligned sequences. The sequences are named by their index in the input.
     */
    private static void recordAlignedIndices(List<Set<Integer>> alignedSetsByAncrstl, List<NucleotideSequenceDocument> animalSequences, List<SequenceDocument> contigs) {

        // Input copies are named by their index, so each assembled sequence's name, minus any "
        // (reversed)" suffix, gives its position. The aligned sequence is stored at that position,
        // and the positions form one cluster.
        Set<Integer> alignedSet = new LinkedHashSet<>(contigs.size());
        for (SequenceDocument animalSequence : contigs) {
            String ancestor = animalSequence.getName();
            if (ancestor.endsWith(" (reversed)")) {
                ancestor = ancestor.substring(0, ancestor.length() - " (reversed)".length());
            }
            int ancIndex = Integer.parseInt(ancestor);
            alignedSet.add(ancIndex);
            animalSequences.set(ancIndex, (NucleotideSequenceDocument) animalSequence);
        }
        alignedSetsByAncrstl.add(alignedSet);
    }

    private static List<AssemblerInput.DataType> getDataTypes2(List<AnnotatedPluginDocument> annotatedDocuments) {
        AssemblerInput assemblerInput = new AssemblerInput(annotatedDocuments, Collections.emptyList(), true);
        return assemblerInput.getDataTypes();
    }


    /**
     * Assembles the sequences, adding the index sets of the resulting clusters to outPlannedAlignments and the
     * aligned sequences to outSplitResult at their input index.
     *
     * @throws DocumentOperationException
     */
    private static void alignUmiReads(List<NucleotideSequenceDocument> selectedSequences, List<AssemblerInput.DataType> dataTypes, OperationCallback callback, RunStats stats, RunSettings settings, List<Set<Integer>> outPlannedAlignments, List<NucleotideSequenceDocument> outSplitResult, ProgressListener progressListener, int index, boolean keepLocallyWithWarnings, int pairCount, int distance, int mateDistance) throws DocumentOperationException {

        // Assembles the sequences into clusters: each contig or unused read becomes one index set,
        // and each aligned row is stored at its input index. Zero sequences add nothing; one
        // sequence forms cluster {0} holding the input itself.
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        if (selectedSequences.isEmpty()) {
            return;
        }
        if (selectedSequences.size() == 1) {
            outPlannedAlignments.add(Collections.singleton(0));
            outSplitResult.add(selectedSequences.get(0));
            return;
        }
        List<NucleotideSequenceDocument> downNukeAvec = new ArrayList<>();

        if (selectedSequences.size() > 100) {
            Logs.fine("align " + selectedSequences.size() + " sequences");
        }

        int totalLength = 0;
        long totalBases = 0;
        int size = selectedSequences.size();
        // copies are named by their index so the assembled sequences can be traced back
        for (int i = 0; i < size; i++) {
            // Copies are renamed to their index so recordAlignedIndices can map results back.
            DefaultNucleotideSequence shallowCopy = (DefaultNucleotideSequence)SequenceUtilities.createSequenceCopyEditable(selectedSequences.get(i));
            shallowCopy.setName("" + i);
            totalLength = Math.max(totalLength, shallowCopy.getSequenceLength());
            totalBases += shallowCopy.getSequenceLength();
            downNukeAvec.add(shallowCopy);
            // Reserves one slot per input; the callbacks fill them, and the check after assembly
            // requires every slot to be filled.
            outSplitResult.add(null);
        }

        DefaultSequenceListDocument sequenceListDocument = DefaultSequenceListDocument.forNucleotideSequences(downNukeAvec);
        // The first pairCount entries are pairs: entry i and entry i + pairCount/2 are mates with
        // the given distances. pairCount is 0 when only one kind of sequence is assembled.
        int mates = pairCount / 2;
        for (int i = 0; i < mates; i++) {

            sequenceListDocument.setMates(i, i + mates, distance);
            sequenceListDocument.setMates(i + mates, i, mateDistance);
        }

        AssemblerInput newAssemblerInput = new AssemblerInput(Collections.emptyList(), sequenceListDocument);
        newAssemblerInput.setGenerateContigs(true);
        newAssemblerInput.setSaveUnusedReads(true);

        newAssemblerInput.setDataTypes(dataTypes);

        AssemblerInput.Properties assemblerProperties = new AssemblerInput.Properties(downNukeAvec.size());
        assemblerProperties.setMaximumSequenceLength(totalLength);
        assemblerProperties.setNumberOfNucleotidesInAllSequences(totalBases);
        assemblerProperties.setNumberOfPairedSequences(pairCount / 2);

        // Options come from the assembler for these properties and are set by key. The similarity
        // setting drives both the identity required in overlaps and the mismatch and gap limits:
        // at 95% similarity, maxMismatches and maxGapsPerRead both become 5.
        Options outputTypeOptions = settings.assembler.getOptions(null, assemblerProperties);
        outputTypeOptions.setStringValueOrFail("sensitivity", "highest");
        outputTypeOptions.setStringValueOrFail("sensitivity", "custom");
        outputTypeOptions.setStringValueOrFail("applyMinOverlapPercentageIdentical", "true");
        outputTypeOptions.setStringValueOrFail("minOverlapPercentageIdentical", "" + settings.minimumSimilarity);
        outputTypeOptions.setStringValueOrFail("maxMismatches", "" + (100 - settings.minimumSimilarity));
        outputTypeOptions.setStringValueOrFail("dontMergeVariantContigs", "false");
        outputTypeOptions.setStringValueOrFail("maxGapsPerRead", "" + (100 - settings.minimumSimilarity));
        outputTypeOptions.setStringValueOrFail("maxGapSize", "1");


        outputTypeOptions.setStringValueOrFail("indexWordLength", "13");

        // Pools that run many sets at once turn off the assembler's own threads; see
        // createAlignmentWorkers.
        if (!keepLocallyWithWarnings) {
            outputTypeOptions.setStringValueOrFail("useMultipleThreads", "false");
        }

        int shortestSequence = Integer.MAX_VALUE;
        for (NucleotideSequenceDocument s : downNukeAvec) {
            shortestSequence = Math.min(shortestSequence, s.getSequenceLength());
        }
        outputTypeOptions.setStringValueOrFail("applyMinOverlap", "true");
        // Overlaps must cover three quarters of the shortest sequence: 150 bases give 112.
        outputTypeOptions.setStringValueOrFail("minOverlap", "" + (shortestSequence * 3 / 4));

        // One-element arrays let the callback below update counts from inside the anonymous class.
        int assembleReadCallbackCount[] = {0};
        int contigCount[] = {0};
        double worstPairs[] = {1.0};

        Assembler.Callback assemblyCallback = new Assembler.Callback() {

            @Override
            public void addContigDocument(SequenceAlignmentDocument contigDocument, NucleotideSequenceDocument contigSequence, boolean isOnlyContig, ProgressListener progressListener) {
                // Each contig adds one cluster. Similarity is measured only when assembly issues
                // are reported; otherwise worstPairs stays 1.0.
                recordAlignedIndices(outPlannedAlignments, outSplitResult, contigDocument.getSequences());

                if (settings.reportAssemblyIssues) {
                    SequenceAlignmentStatistics plurality1 = SequenceAlignmentStatistics.getSimilarity(contigDocument, ProgressListener.EMPTY);
                    worstPairs[0] = Math.min(worstPairs[0], plurality1.getSimilarityFraction());
                }
                contigCount[0]++;
                assembleReadCallbackCount[0] += contigDocument.getNumberOfSequences();


            }

            @Override
            public void addUnusedRead(AssemblerInput.Read singletonRead, ProgressListener property) {

                // An unused read, and its mate if any, each form a cluster of one.
                recordAlignedIndices(outPlannedAlignments, outSplitResult, Collections.singletonList(singletonRead.getRead()));
                contigCount[0]++;
                assembleReadCallbackCount[0]++;
                if (singletonRead.getMate() != null) {
                    recordAlignedIndices(outPlannedAlignments, outSplitResult, Collections.singletonList(singletonRead.getMate()));
                    contigCount[0]++;
                    assembleReadCallbackCount[0]++;
                }
            }
        };

        long startAssemble = System.nanoTime();
        // assembly messages are hidden for small sets
        ProgressListener assemblyProgress = quietListener(progressListener, size < 1000);
        settings.assembler.assemble(outputTypeOptions, newAssemblerInput, assemblyProgress, assemblyCallback);
        if (assemblyProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // Every input must appear in some cluster; a missing index means a result could not be
        // traced back.
        for (int i = 0; i < outSplitResult.size(); i++) {
            if (outSplitResult.get(i) == null) {
                throw new IllegalStateException("Failed to find aligned sequence at index " + i);
            }
        }

        long elapsed = System.nanoTime() - startAssemble;
        stats.alignNanos += elapsed;
        // Time is also booked by the number of digits in the set index, for the cumulative figures
        // in describeTiming.
        stats.alignNanosByDigits[countDigits(index)] += elapsed;
        // The callbacks together must account for exactly as many sequences as were put in.
        if (assembleReadCallbackCount[0] != downNukeAvec.size()) {
            throw new IllegalStateException();
        }

        // Worst contig similarity as a percentage; 100 when it was not measured.
        double WARN_SIMILARITY = worstPairs[0] * 100;
        int contigs = contigCount[0];
        // With reporting on, the inputs are saved when they split into several contigs, when a
        // single contig's similarity lies less than two points above the minimum (95 to under 97
        // at 95%), or when it falls below the minimum.
        if (contigs > 1) {
            if (settings.reportAssemblyIssues) {
                AnnotatedPluginDocument annotatedUnmergedDocument = DocumentUtilities.createAnnotatedPluginDocument(
                        DefaultSequenceListDocument.forNucleotideSequences(selectedSequences)
                );
                annotatedUnmergedDocument.setName("same UMI, assembled into " + contigs + " contigs: " + annotatedUnmergedDocument.getName());
                callback.addDocument(annotatedUnmergedDocument, true, ProgressListener.EMPTY);
            }
        } else if (WARN_SIMILARITY < settings.minimumSimilarity + 2 && WARN_SIMILARITY >= settings.minimumSimilarity) {
            @SuppressWarnings("StringConcatenationMissingWhitespace") String msg = "same UMI single contig, borderline differences (" + String.format("%1.2f", WARN_SIMILARITY) + "%): ";
            if (settings.reportAssemblyIssues) {
                AnnotatedPluginDocument annotatedUnmergedDocument = DocumentUtilities.createAnnotatedPluginDocument(
                        DefaultSequenceListDocument.forNucleotideSequences(selectedSequences)
                );
                annotatedUnmergedDocument.setName(msg + annotatedUnmergedDocument.getName());
                callback.addDocument(annotatedUnmergedDocument, true, ProgressListener.EMPTY);
            }
        } else {
            if (WARN_SIMILARITY < settings.minimumSimilarity) {
                @SuppressWarnings("StringConcatenationMissingWhitespace") String msg = "same UMI single contig, excessive differences (" + String.format("%1.2f", WARN_SIMILARITY) + "%): ";
                if (settings.reportAssemblyIssues) {
                    AnnotatedPluginDocument annotatedUnmergedDocument = DocumentUtilities.createAnnotatedPluginDocument(
                            DefaultSequenceListDocument.forNucleotideSequences(selectedSequences)
                    );
                    annotatedUnmergedDocument.setName(msg + annotatedUnmergedDocument.getName());
                    callback.addDocument(annotatedUnmergedDocument, true, ProgressListener.EMPTY);
                }
            }
        }
    }

    /**
     * 0 gives 0, 7 gives 1 and 123 gives 3; an int has at most 10 digits, which the 20 buckets
     * cover.
     */
    private static int countDigits(int i) {
        int c = 0;
        while (i > 0) {
            c++;
            i /= 10;
        }
        return c;
    }


    /**
     * Returns the first installed assembler with the expected id, and throws when there is none.
     */
    private static Assembler findDeNovoAssembler() throws DocumentOperationException {
        List<? extends Assembler> allAvailable = PluginUtilities.getAssemblers();
        for (Assembler next : allAvailable) {
            if (next.getUniqueId().equals("Geneious.deNovo")) {
                return next;
            }
        }
        throw new DocumentOperationException("Can't find Geneious `novo assembler");
    }

    /**
     * Returns true if the reads differ enough that they have to be aligned rather than just combined.
     *
     * @param sequenceStrings the read sequences, with mates appended after a '+'
     * @param stats
     * @param settings           the settings
     * @param callback
     * @param forSeparateReading the reads
     * @return true if the reads need aligning.
     */
    private static boolean shouldSplitGroup(List<String> sequenceStrings, RunStats stats, RunSettings settings, OperationCallback callback, List<AssemblerInput.Read> forSeparateReading) throws DocumentOperationException {
        // Keys of different lengths, or with '+' in different places, cannot be stacked column by
        // column, so the set is aligned and counted as variable-length.
        int sequenceLength = sequenceStrings.get(0).length();
        for (String next : sequenceStrings) {
            if (next.length() != sequenceLength || next.indexOf('+') != sequenceStrings.get(0).indexOf('+')) {
                stats.alignmentsPerformed++;
                stats.variableLengthSets++;
                return true;
            }
        }

        int badSpot = 0;
        int badSpotInStartSpacer = 0;
        // Slides a five-column window from every position; a column differs when any key differs
        // there from the first key. More than two differing columns in one window sends the set to
        // alignment: differing columns 10, 12 and 13 fall in the window starting at 10 and trigger
        // it.
        for (int i = 0; i < sequenceLength; i++) {
            // count differing positions within a window of five
            int badBaseCount = 0;
            int k = i;
            while (k < sequenceLength && k < i + 5) {
                boolean same = true;
                for (String next :
                        sequenceStrings) {
                    if (next.charAt(k) != sequenceStrings.get(0).charAt(k)) {
                        same = false;
                        break;
                    }
                }
                if (!same) {
                    // badSpot counts each differing column once, when it is the window's first
                    // column; columns inside the leading or trailing tag lengths are also counted
                    // as tag differences.
                    if (k == i) {
                        badSpot++;
                        if (k < settings.startTagLength || k >= sequenceLength - settings.endTagLength) {
                            badSpotInStartSpacer++;
                        }
                    }
                    badBaseCount++;
                }
                k++;
            }
            if (badBaseCount > 2) {
                stats.alignmentsPerformed++;
                return true;
            }
        }
        // A set that differs only in one column, and that column lies inside a tag, is saved for
        // inspection when that report is on.
        if (badSpotInStartSpacer == 1 && badSpot == 1 && settings.reportSingleUmiDifference) {
            AnnotatedPluginDocument annotatedUnmergedDocument = DocumentUtilities.createAnnotatedPluginDocument(
                    buildReadListDocument(forSeparateReading, ProgressListener.EMPTY)
            );
            annotatedUnmergedDocument.setName("Identical apart from single UMI difference: " + annotatedUnmergedDocument.getName());
            callback.addDocument(annotatedUnmergedDocument, true, ProgressListener.EMPTY);
        }

        // Too many differing columns overall also forces alignment: at 98% similarity on 300
        // columns the limit is 0.02, so 7 differing columns (0.023) trigger it and 5 do not.
        if ((double) badSpot / sequenceLength > 1.0 - (settings.minimumSimilarity / 100.0)) {
            stats.alignmentsPerformed++;
            stats.highMismatchSets++;
            return true;
        }
        return false;
    }

    /**
     * Copies the reads into one list, keeping pairs as pairs, for the inspection documents.
     */
    private static DefaultSequenceListDocument buildReadListDocument(List<AssemblerInput.Read> forSeparateReading, ProgressListener progressListener) throws DocumentOperationException {

        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        compositeProgressListener.beginSubtask();
        final SequenceListOnDisk.Builder<NucleotideSequenceDocument> sequenceListBuilder = new SequenceListOnDisk.Builder<>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        for (int i = 0; i < forSeparateReading.size(); i++) {
            compositeProgressListener.setProgressOrThrow(i, forSeparateReading.size());
            final AssemblerInput.Read read = forSeparateReading.get(i);
            addRead(sequenceListBuilder, sequenceListBuilder, read);
        }
        if (compositeProgressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        compositeProgressListener.beginSubtask();
        return sequenceListBuilder.toSequenceListDocument(compositeProgressListener);
    }

    /**
     * Returns the umis that differ from the given one by a single substitution, or by a shift of one or two bases.
     */
    static Set<String> enumerateNeighbours(String combinedUmi, String forward, String reverseComplement, boolean allowedFile) {
        // With merging off there are no neighbours.
        if (!allowedFile) {
            return Collections.emptySet();
        }
        char[] letters = "ACGTN".toCharArray();
        Set<String> enumeratedNeighbours = new LinkedHashSet<>();
        boolean hasPlus = false;
        // Adds every single substitution by A, C, G, T or N at each position except the '+';
        // "ACGT" gives 16 of these.
        for (int la = 0; la < combinedUmi.length(); la++) {
            if (combinedUmi.charAt(la) == PLUS_CHAR) {
                hasPlus = true;
            } else {
                for (char letter : letters) {
                    if (letter == combinedUmi.charAt(la)) {
                        continue;
                    }
                    String mutantUMI = combinedUmi.substring(0, la) + letter + combinedUmi.substring(la + 1);
                    enumeratedNeighbours.add(mutantUMI);
                }
            }
        }
        if (hasPlus) {
            int plus = combinedUmi.indexOf(PLUS_CHAR);
            for (char letter : letters) {
                // Shifts each half in turn by one base, adding a new first base and dropping its
                // last: with A, "ACGT+TTGA" gives "AACG+TTGA" and "ACGT+ATTG".
                enumeratedNeighbours.add(letter + combinedUmi.substring(0, plus - 1) + combinedUmi.substring(plus));
                enumeratedNeighbours.add(combinedUmi.substring(0, plus + 1) + letter + combinedUmi.substring(plus + 1, combinedUmi.length() - 1));
            }
            // Shifts in the other direction use the labels read with extra bases: each half of the
            // one-extra label without its first base, joined with the other half of the tag. With
            // tag "ACGT+TTGA" and label "ACGTC+TTGAG" this gives "CGTC+TTGA" and "ACGT+TGAG". An
            // empty label, from a tie or when no labels were kept, adds nothing.
            if (forward.length() > 0) {
                int firstPlus = forward.indexOf(PLUS_CHAR);
                enumeratedNeighbours.add(forward.substring(1, firstPlus + 1) + combinedUmi.substring(plus + 1));
                enumeratedNeighbours.add(combinedUmi.substring(0, plus + 1) + forward.substring(firstPlus + 2));
            }
            // The two-extra label gives shifts of two, using its halves without their first two
            // bases.
            if (reverseComplement.length() > 0) {
                int firstPlus = reverseComplement.indexOf(PLUS_CHAR);
                enumeratedNeighbours.add(reverseComplement.substring(2, firstPlus + 1) + combinedUmi.substring(plus + 1));
                enumeratedNeighbours.add(combinedUmi.substring(0, plus + 1) + reverseComplement.substring(firstPlus + 3));
            }
        } else {
            // Without '+', the same shifts apply to the whole tag: "ACGT" with A gives "AACG", and
            // labels "ACGTC" and "ACGTCA" give "CGTC" and "GTCA".
            for (char letter : letters) {
                enumeratedNeighbours.add(letter + combinedUmi.substring(0, combinedUmi.length() - 1));
            }
            if (forward.length() > 0) {
                enumeratedNeighbours.add(forward.substring(1));
            }

            if (reverseComplement.length() > 0) {
                enumeratedNeighbours.add(reverseComplement.substring(2));
            }
        }
        // The tag itself can turn up among the variants, for example as a shift of "AAAA", and is
        // removed.
        enumeratedNeighbours.remove(combinedUmi);
        return enumeratedNeighbours;
    }


    /**
     * A tag read from one or both ends: first from the start, second from the end, and combined as
     * the group key.
     */
    public static class UmiPair {
        String combined;
        String first;
        String second;

        /**
         * The single-string form puts the whole string in first.
         */
        public UmiPair(String combined) {
            this.combined = combined;
            this.first = combined;
            this.second = "";
        }

        public UmiPair(String umi, String reversedUmi) {
            this.first = umi;
            this.second = reversedUmi;
            // '+' joins the halves only when both are non-empty: ("ACGT", "TTGA") gives
            // "ACGT+TTGA", and ("ACGT", "") gives "ACGT".
            this.combined = umi + ((!umi.isEmpty() && !reversedUmi.isEmpty()) ? PLUS_CHAR : "") + reversedUmi;
        }
    }

    /**
     * A tag with its error score, lower being better; reversed records that the halves were
     * swapped to orient the read.
     */
    private static class ScoredUmi {
        UmiPair umi;
        double errorScore;
        private boolean reversed;

        public ScoredUmi(String umi, double errorScore) {
            this.umi = new UmiPair(umi);
            this.errorScore = errorScore;
        }

        public ScoredUmi(String forward, String reverse, double errorScore, boolean reversed) {
            this.reversed = reversed;
            // When reversed, the end tag is put first.
            this.umi = reversed ? new UmiPair(reverse, forward) : new UmiPair(forward, reverse);
            this.errorScore = errorScore;
        }


        @Override
        public String toString() {
            return umi.combined + " errs=" + errorScore + " rev=" + reversed;
        }
    }

    /**
     * Joins a leading and a trailing tag into one, adding their error scores. A missing trailing
     * tag leaves the leading one; a missing leading tag keeps the trailing tag as the whole key;
     * an empty side makes the result empty, which drops the read.
     */
    private static ScoredUmi mergeScored(ScoredUmi leadUmi, ScoredUmi followUmi, BarcodeSet barcodeSet) {
        if (followUmi == null) {
            return leadUmi;
        }
        if (leadUmi == null) {
            // With reversed false this gives UmiPair("", x), whose combined value is x with no
            // '+'.
            return new ScoredUmi("", followUmi.umi.combined, followUmi.errorScore, followUmi.reversed);
        }
        if (leadUmi.umi.combined.isEmpty() || followUmi.umi.combined.isEmpty()) {
            return new ScoredUmi("", 0);
        }
        boolean reversed = false;
        // Orientation comes from the barcode set when one is given. With both sides known, the
        // pair is swapped only when the leading tag reads backward and the trailing tag forward;
        // with one side known, a backward leading tag or a forward trailing tag swaps it.
        if (barcodeSet != null) {
            // orient the pair according to the barcode set
            Boolean leadDirection = barcodeSet.getOrientation(leadUmi.umi);
            Boolean followDirection = barcodeSet.getOrientation(followUmi.umi);
            if (leadDirection != null && followDirection != null) {
                if (Boolean.FALSE.equals(leadDirection) && Boolean.TRUE.equals(followDirection)) {
                    reversed = true;
                }
            } else if (Boolean.FALSE.equals(leadDirection)) {
                reversed = true;
            } else if (Boolean.TRUE.equals(followDirection)) {
                reversed = true;
            }
        }

        return new ScoredUmi(leadUmi.umi.combined, followUmi.umi.combined, leadUmi.errorScore + followUmi.errorScore, reversed);
    }

    /**
     * Reads the umi at the start and/or end of a read.
     * @param umiLength length of the umi at the start of the read.
     * @param mateLength length of the umi at the end of the read.
     * @param umiIndex number of extra bases to include in each umi.
     * @param reversedReads whether the read is one of a pair, in which case only one of the lengths may be set.
     * @return the umi with its error score, or null if both lengths are zero
     */
    private static ScoredUmi scoreUmi(SequenceDocument read, int umiLength, int mateLength, int umiIndex, BarcodeSet barcodeSet, boolean reversedReads) {
        // A pair's halves are scored one end at a time, so asking for both lengths at once is
        // refused.
        boolean bothAtOnce = umiLength > 0 && mateLength > 0;
        if (reversedReads && bothAtOnce) {
            throw new IllegalArgumentException("If sequences are paired, should only search for one of the sequence UMI at a time");
        }
        if (read == null) {
            return new ScoredUmi("", 0);
        }

        String adjustedOffset = read.getSequenceString();
        int umi1Width = umiLength;
        int umi2Width = mateLength;
        // With a barcode set, each width is the length of the barcode matched at that end, read
        // from the start or from the reverse complement of the end.
        if (barcodeSet != null) {
            if (umiLength > 0) {
                umi1Width = barcodeSet.getMatchingBarcodeLength(normalizeUmi(adjustedOffset, false));
            }
            if (mateLength > 0) {
                umi2Width = barcodeSet.getMatchingBarcodeLength(normalizeUmi(adjustedOffset, true));
            }
        }

        final int umi1offset;
        // Extra bases lengthen the tag inward: a width of 8 with umiIndex 1 reads 9 bases.
        if (umi1Width > 0) {
            umi1offset = umi1Width + umiIndex;
        } else {
            umi1offset = 0;
        }
        final int umi2offset;
        if (umi2Width > 0) {
            umi2offset = umi2Width + umiIndex;
        } else {
            umi2offset = 0;
        }


        // An unpaired read needs one base beyond its tags: tags of 9 + 9 bases need at least 19.
        if (adjustedOffset.length() < umi1offset + umi2offset + (reversedReads ? 0 : 1)) {
            return new ScoredUmi("", 0);
        }

        // The trailing tag is taken from the end and reverse complemented.
        return mergeScored(
                scoreSegment(read, 0, umi1offset, false),
                scoreSegment(read, read.getSequenceLength() - umi2offset, read.getSequenceLength(), true),
                barcodeSet
        );
    }

    private static ScoredUmi scoreSegment(SequenceDocument read, int start, int after, boolean reversed) {
        // A zero-width segment yields null, which mergeScored treats as no tag on that side.
        if (start == after) {
            return null;
        }
        final String substring = read.getSequenceString().substring(start, after);
        return new ScoredUmi(normalizeUmi(substring, reversed), averageQuality(read, start, after));
    }

    /**
     * Upper-cases and turns U into T after the optional reverse complement, so DNA and RNA tags
     * compare equal: "acgu" gives "ACGT".
     */
    private static String normalizeUmi(String substring, boolean reverse) {
        if (reverse) {
            substring = SequenceUtilities.reverseComplement(substring).toString();
        }
        return substring.toUpperCase().replace('U', 'T');
    }

    /**
     * Scores a tag by its per-base error probabilities. The two loops add the same values in
     * opposite orders and are averaged, so the result is the sum over the range, not divided by
     * its length: eight bases at 0.001 give 0.008. Sequences without qualities score 0.
     */
    private static double averageQuality(SequenceDocument read, int start, int after) {
        if (read instanceof NucleotideGraph) {
            NucleotideGraph readGraph = (NucleotideGraph) read;
            if (readGraph.hasSequenceQualities()) {
                double qualities = 0;
                for (int i = start; i < after; i++) {
                    qualities += QualityUtilities.errorProbability(readGraph.getSequenceQuality(i));
                }
                double reverseQualitScore = 0;
                for (int i = after - 1; i >= start; i--) {
                    reverseQualitScore += QualityUtilities.errorProbability(readGraph.getSequenceQuality(i));
                }
                qualities = (qualities + reverseQualitScore) / 2;
                return qualities;
            }
        }

        return 0;
    }

    /**
     * @return an ObjectMapper used to write the report document
     */
    private static ObjectMapper createJsonMapper() {
        // Omits null fields and uses declared types when writing the report.
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.enable(MapperFeature.USE_STATIC_TYPING);
        mapper.registerModule(new SimpleModule());
        return mapper;
    }
}
