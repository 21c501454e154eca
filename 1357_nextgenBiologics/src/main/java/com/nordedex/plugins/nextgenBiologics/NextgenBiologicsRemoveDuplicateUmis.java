package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.k;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.f;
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
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * The class keeps no per-run state in fields; everything for one document lives in the locals,
 * UmiGroup objects and RunStats that processDocument creates.
 */
public class NextgenBiologicsRemoveDuplicateUmis extends DocumentOperation {

    public String getUniqueId() {
        return "NextgenBiologicsRemoveUMIDuplicates";
    }   

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Remove UMI Duplicates and Separate Barcodes...", "", IconUtilities.getIcons("nucleotideList16.png", "nucleotideList32.png")).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
    }

    public String getHelp() {
        return "Removes reads with duplicate UMIs by taking the consensus sequence of an alignment of all reads with matching UMIs";
    }

    /**
     * Accepts one or more documents holding nucleotide sequences; countSequencesInDocument later
     * rejects anything that is neither a single sequence nor a sequence list.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    /**
     * Field code "barcode" is the key that tagSequence writes on every collated read and umiOf
     * reads back with getFieldValue, so both sides must keep using this field.
     */
    static final DocumentField barcodeField = DocumentField.createStringField("Barcode", "", "barcode", false, false);
    /**
     * Hidden field holding how many barcode groups a collated list contains; groupReadsByUmi
     * treats any document carrying it as a list to split by barcode and sums the values to size
     * its result.
     */
    private static final DocumentField numberOfBarcodesField = DocumentField.createIntegerField("Number of Barcodes", "", "numberOfBarcodes", false, false);

    /**
     * WITHOUT_DUPLICATES_SUFFIX ends the names buildResultDocument gives; together with the next
     * three strings it lets stripNameSuffixes cut a collated-list suffix such as " (12 barcodes
     * with between 50 and 900 sequences)" back out of a name.
     */
    private static final String WITHOUT_DUPLICATES_SUFFIX = " (without UMI duplicates)";
    private static final String OPEN_PAREN_SUFFIX = " (";
    private static final String BARCODES_WITH_BETWEEN = " barcodes with between ";
    private static final String SEQUENCES_CLOSE = " sequences)";

    /**
     * Only removed from names by stripNameSuffixes; nothing here adds it.
     */
    private static final String MERGED_SUFFIX = " (merged)";
    /**
     * Pieces of read names that buildUmiName joins and that ParsedUmiName.parse and cleanUmiName
     * look for; changing any of them changes the name format both sides depend on.
     */
    public static final String OPEN_PAREN = " (";
    public static final String OF_SEPARATOR = " of ";
    public static final String INSTANCES_OF_UMI = " instances of UMI ";

    public static final String SINGLE_INSTANCE_PREFIX = " (1 of 1 instance of UMI ";
    public static final String CLOSE_PAREN = ")";
    private static final char READ_SEPARATOR_CHAR = '+';
    /**
     * Joins the forward and reverse parts of a UmiKey, so "ACGT" and "TTGA" give "ACGT+TTGA";
     * umiNeighbors splits keys at the first occurrence of this character.
     */
    static final char PAIR_SEPARATOR_CHAR = '+';

    /**
     * Collects every read or pair whose key string is the same, plus the tie-break values
     * sortGroups needs and the flags markSimilarUmis sets to decide which groups become output
     * sets.
     */
    private static class UmiGroup {
        UmiKey key;
        double minDistance = Integer.MAX_VALUE; // smallest quality sum seen for this UMI, over both reads of a pair.
        int maxLength; // longest unpaired read that has this UMI.
        List<AssemblerInput.Read> reads = new ArrayList<>();
        /**
         * Set only by markSimilarUmis: selected means the group heads an output set, marked means
         * one selected group will absorb it, removed means a second selected group reached it so
         * no group absorbs it.
         */
        boolean marked;
        boolean removed;
        boolean selected;
        k<String> forwardUmis = new k<>(); // observed FORWARD umis, when fuzzy matching we use the consensus of these
        k<String> reverseUmis = new k<>(); // observed REVERSE umis

        public UmiGroup(UmiKey key) {
            this.key = key;
        }

        /**
         * maxLength is taken from unpaired reads only, so a group holding nothing but pairs keeps
         * 0 and sorts after equally sized groups that contain single reads.
         */
        public void addRead(AssemblerInput.Read readPair) {
            reads.add(readPair);
            if (readPair.getMate() == null) {
                maxLength = Math.max(maxLength, readPair.getRead().getSequenceLength());
            }
        }

        /**
         * Records the keys taken one and two bases longer for one read; the consensus of each is
         * later handed to umiNeighbors as shifted variants of the group key.
         */
        public void addUmi(String forwardUmi, String reverseUmi) {
            forwardUmis.a(forwardUmi);
            reverseUmis.a(reverseUmi);
        }

        public String forwardConsensus() {
            return consensusOf(forwardUmis);
        }

        public String reverseConsensus() {
            return consensusOf(reverseUmis);
        }

        /**
         * Returns the only entry when just one distinct key was seen, otherwise the key whose b
         * value is strictly the largest; an empty history gives the empty string, which
         * umiNeighbors skips just like the tie result.
         */
        private static String consensusOf(k<String> observedUmis) {
            Set<String> uniqueUmis = observedUmis.a();
            if (uniqueUmis.isEmpty()) {
                return "";
            }

            if (uniqueUmis.size() == 1) {
                return uniqueUmis.iterator().next();
            }

            int maxCount = 0;
            for (String umiString : uniqueUmis) {
                if (observedUmis.b(umiString) > maxCount) {
                    maxCount = observedUmis.b(umiString);
                }
            }

            Set<String> umisAtMaxCount = new LinkedHashSet<>();
            for (String umiString : uniqueUmis) {
                if (observedUmis.b(umiString) == maxCount) {
                    umisAtMaxCount.add(umiString);
                }
            }

            if (umisAtMaxCount.size() == 1) {
                return umisAtMaxCount.iterator().next();
            }

            // a tie between the most frequent UMIs gives no consensus
            return "";
        }

        /**
         * Keeps the smallest distance over all reads added; sortGroups ranks groups of equal size
         * and length by it, lower first. The Integer.MAX_VALUE start lets the first read always
         * replace it.
         */
        public void updateMinDistance(double distance) {
            minDistance = Math.min(minDistance, distance);
        }
    }

    /**
     * Returns a fresh options object on each call; getOptions ignores the selected documents and
     * returns the same kind.
     */
    public Options getGeneralOptions() {
        return new NextgenBiologicsRemoveDuplicateUmisOptions();
    }


    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) {
        return getGeneralOptions();
    }

    /**
     * Checks whether the product of the per-base quality values, accumulated over the read and then its mate,
     * drops below the cutoff.
     * @param read - the first read from a possibly paired read
     * @param mate - the second read from a possibly paired read
     * @param percent - the cutoff percent quality 0-100
     * @return true if the accumulated product drops below 1 - percent / 100
     */
    private boolean isBelowQualityThreshold(SequenceDocument read, SequenceDocument mate, int percent) {
        // At 100 percent the cutoff 1 - 100 / 100 would be 0, so filtering is switched off by
        // returning false at once.
        if (percent == 100) {
            return false;
        }
        // Reads without quality data pass this filter: a non-graph read, a non-graph mate or a
        // read without qualities all give false.
        if (!(read instanceof NucleotideGraphSequenceDocument)) {
            return false;
        }
        if (mate != null && !(mate instanceof NucleotideGraphSequenceDocument)) {
            return false;
        }
        NucleotideGraphSequenceDocument nr = (NucleotideGraphSequenceDocument) read;
        if (!nr.hasSequenceQualities()) {
            return false;
        }
        double product = 1;
        // With percent 95 the cutoff is 1 - 0.95 = 0.05; the loop returns true as soon as the
        // running product of x.b factors falls under 0.05, without looking at later bases.
        double maxErrorProduct = 1 - percent / 100.;
        int counter = 0;
        while (counter < read.getSequenceLength()){
            int quality = nr.getSequenceQuality(counter);
            product *= com.nordedex.geneious.common.x.b(quality);
            if (product < maxErrorProduct) {
                return true;
            }
            counter++;
        }
        // The product carries over from the first read into the mate, so a pair is judged on both
        // reads together; a mate without qualities makes the pair pass even though the first read
        // was checked.
        if (mate != null) {
            NucleotideGraphSequenceDocument nr2 = (NucleotideGraphSequenceDocument) mate;
            if (!nr2.hasSequenceQualities()) {
                return false;
            }
            counter = 0;
            while (counter < mate.getSequenceLength()){
                int quality = nr2.getSequenceQuality(counter);
                product *= com.nordedex.geneious.common.x.b(quality);
                if (product < maxErrorProduct) {
                    return true;
                }
                counter++;
            }
        }
        return false;
    }

    @SuppressWarnings("SameParameterValue")
    private static int countSequencesInDocuments(List<AnnotatedPluginDocument> docs) throws DocumentOperationException {
        int count = 0;
        for (AnnotatedPluginDocument doc: docs) {
            count += countSequencesInDocument(doc);
        }
        return count;
    }

    private static int countSequencesInDocument(AnnotatedPluginDocument doc) throws DocumentOperationException {
        if (SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
            return 1;
        }
        // Worked example for a list: 100 sequences of which 60 have mates form 30 pairs and 40
        // single reads, and 100 - 60 / 2 gives 70 reads, the unit used for progress and for
        // stats.totalReads.
        if (SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
            // do our best to count the number of reads
            Integer count = (Integer)doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            // Lists without the mates-count field are rejected, since the number of pairs can't be
            // derived without it.
            if (count == null) {
                throw new DocumentOperationException("Operation is only supported on documents created in Geneious 5.1 and later");
            }
            int sequenceCount = (int)SequenceUtilities.getNumberOfSequences(doc, SequenceDocument.Alphabet.NUCLEOTIDE);
            return sequenceCount - count / 2; // subtract number with mates
        }
        // Reached for any document class that is neither a sequence nor a sequence list.
        throw new DocumentOperationException("Operation is only supported on sequence lists and sequences");
    }

    /**
     * Pairs go to pairedBuilder with both expected mate distances, single reads to
     * unpairedBuilder; passing the same builder twice, as toSequenceListDocument does, puts both
     * kinds into one list.
     */
    private static void addReadToBuilders(SequenceListOnDisk.Builder pairedBuilder, SequenceListOnDisk.Builder unpairedBuilder, AssemblerInput.Read readPair) throws DocumentOperationException {
        if (readPair.getMate() != null) {
            pairedBuilder.addSequenceWithMate(readPair.getRead(), readPair.getMate(), readPair.getExpectedMateDistanceForRead(), readPair.getExpectedMateDistanceForMate(), ProgressListener.EMPTY);
        } else {
            unpairedBuilder.addSequence(readPair.getRead(), ProgressListener.EMPTY);
        }
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options generalOptions, SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        // The options are cast without a check, so they must be the type that getGeneralOptions
        // creates.
        NextgenBiologicsRemoveDuplicateUmisOptions options = (NextgenBiologicsRemoveDuplicateUmisOptions)generalOptions;
        // One equal-weight subtask per document; each document gets its own groups, statistics,
        // result documents and report.
        CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, annotatedDocuments.length);

        for (int i = 0; i < annotatedDocuments.length; i++) {
            AnnotatedPluginDocument annotatedDocument = annotatedDocuments[i];
            overallProgress.beginSubtask(annotatedDocuments.length > 1 ? "Document " + (i + 1) + " of " + annotatedDocuments.length : "");
            processDocument(annotatedDocument, overallProgress, options, callback);
        }
    }

    private void processDocument(AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener, NextgenBiologicsRemoveDuplicateUmisOptions options, OperationCallback callback) throws DocumentOperationException {

        // Wraps the single document so the list-based helpers can be reused; results are never
        // merged across documents.
        List<AnnotatedPluginDocument> annotatedDocuments = Collections.singletonList(annotatedDocument);

        // Going by the code, indexOfUMIStart is the number of bases trimmed from the read start
        // before the key, and indexOfUMIEnd is the UMI length.
        int indexOfUMIStart = options.getTrimStartLength();
        int indexOfUMIEnd = options.getUmiLength();

        BarcodeSet barcodeSet = new BarcodeSet(options);

        // Trim at the beginning of the read by the UMI length when UMIs are on both ends.
        boolean separateBarcodes = options.isUmiOnBothEnds();
        // With UMIs on both ends, a 10-base UMI gives a start trim of 10; otherwise the value is
        // 0.
        int umiStartTrim = separateBarcodes ? indexOfUMIEnd : 0;

        // Trim at the end of the read by UMI length, barcode length and linker length.
        int umiBarcodeLens = options.getUmiLength() + barcodeSet.getBarcodeLength() + options.getLinkerSequence().length();
        // Example: UMI 10, barcode 8 and linker 12 bases give umiBarcodeLens 30, used as a trim
        // only when trimming the UMI from the end is enabled.
        int umiEndTrim = options.isTrimUmiFromEnd() ? umiBarcodeLens : 0;

        // When collating, the end trim only applies when UMIs are on both ends.
        int collateEndTrim = separateBarcodes ? umiEndTrim : 0;


        RunStats stats = new RunStats(options, annotatedDocuments);
        String linkerSequence = options.getLinkerSequence();

        // A UMI length of 0 skips collapsing entirely and goes straight to barcode collation on
        // the input reads.
        if (indexOfUMIEnd > 0) {
            boolean separatingBarcodes = barcodeSet.isSeparatingBarcodes();
            // Progress weights are 70 for collapsing and 25 for barcode collation when barcodes
            // are separated, otherwise 95 for collapsing and 5 for saving.
            CompositeProgressListener progress = separatingBarcodes ?
                    new CompositeProgressListener(progressListener, 70, 25, 5) :
                    new CompositeProgressListener(progressListener, 95, 5);

            progress.beginSubtask();

            // Rejected before any read is processed, because collapsing takes every key at one
            // fixed length of UMI plus barcode.
            if (barcodeSet.hasVariableLengthBarcodes()) {
                throw new DocumentOperationException("UMI collapsing combined with variable length barcodes is not supported sorry");
            }

            // The key length passed is UMI length plus barcode length, so barcode bases are part
            // of each UMI key. When barcodes are separated afterwards, both end trims are 0, so
            // the collapsed reads keep those bases for collateBarcodes to find.
            List<AnnotatedPluginDocument> collapsedDocuments = collapseUmis(annotatedDocuments, progress, options, callback, indexOfUMIStart,
                    indexOfUMIEnd + barcodeSet.getBarcodeLength(), umiStartTrim, separatingBarcodes ? 0 : umiEndTrim, separatingBarcodes ?
                            0 : collateEndTrim, linkerSequence, stats);

            if (separatingBarcodes) {
                // The second pass reads the collapsed lists, so it gets a start offset of 0 and no
                // linker, and collatingUmis true stops the filter counters from counting the same
                // reads a second time.
                progress.beginSubtask();
                // UMIs were already collapsed and trimmed, so nothing is trimmed from the start and there is no linker.
                collateBarcodes(collapsedDocuments, progress, options, callback, 0, barcodeSet, umiEndTrim, collateEndTrim, "", stats, true);

            } else {
                progress.beginSubtask("Saving Results");
                // Without barcode separation the collapsed lists are the final output of this
                // document.
                addDocuments(callback, progress, collapsedDocuments);
            }



        } else {
            // collateBarcodes adds the final documents itself when there is no UMI
            collateBarcodes(annotatedDocuments, progressListener, options, callback, indexOfUMIStart, barcodeSet, umiEndTrim, collateEndTrim,
                    linkerSequence, stats, false);

        }


        // The report reflects the RunStats of this document only and is added after its result
        // documents.
        if (options.isCreateReport()) {
            callback.addDocument(DocumentUtilities.createAnnotatedPluginDocument(stats.createReport()), false, ProgressListener.EMPTY);
        }
    }


    /**
     * Cancellation is checked before each document is added, so a cancel takes effect between
     * saves.
     */
    private void addDocuments(OperationCallback callback, ProgressListener progress, List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        CompositeProgressListener outerProgress = new CompositeProgressListener(progress, documents.size());
        for (AnnotatedPluginDocument document: documents) {
            outerProgress.beginSubtask();
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            callback.addDocument(document, false, outerProgress);
        }
    }

    /**
     * Reads every single read or pair once through AssemblerInput, filters it, derives its key and
     * adds it to the group for that key, creating a group on first sight. canBeMultipartUmi
     * decides whether new groups count as unique barcodes or unique UMIs, and separatingBarcodes
     * decides whether the filter counters are updated. barcodeEndTrim is the key length taken from
     * the mate's start, or from a single read's end.
     */
    private Map<String, UmiGroup> buildUmiGroups(List<AnnotatedPluginDocument> annotatedDocuments, NextgenBiologicsRemoveDuplicateUmisOptions options, int indexOfUMIStart, int indexOfUMIEnd, int barcodeEndTrim, String linkerSequence, RunStats stats, boolean canBeMultipartUmi, boolean separatingBarcodes, BarcodeSet barcodeSet, ProgressListener progressListener) throws DocumentOperationException {
        // Example: a start trim of 5 raises any smaller minimum length to 6, so at least one base
        // remains after trimming.
        int minLength = options.getMinimumReadLength();
        if (minLength < indexOfUMIStart + 1) {
            minLength = indexOfUMIStart + 1;
        }
        // Going by the code, this is true when no linker sequence is set, and only then are the
        // one- and two-base-longer keys recorded for fuzzy matching.
        boolean isTSO = linkerSequence.isEmpty();
        int percent = options.getMinimumQualityPercent();
        int counter = 0;

        Map<String, UmiGroup> umiToGroup = new HashMap<>();

        // counter counts single reads and pairs alike, the same unit as stats.totalReads, which
        // sets the progress fraction.
        AssemblerInput allReads = new AssemblerInput(annotatedDocuments, Collections.emptyList(), true);
        AssemblerInput.Reads i = allReads.getReads();
        while (i.hasNext()) {
            AssemblerInput.Read readPair = i.getNextReadPair();
            // A true result from setProgress is treated as cancellation.
            if (progressListener.setProgress(counter, stats.totalReads)) {
                throw new DocumentOperationException.Canceled();
            }
            counter++;
            // The long progress message with counts and timings is rebuilt once every 1,000 reads.
            if (counter % 1000 == 0) {
                progressListener.setMessage(String.format("Read %,d of %,d.", counter, stats.totalReads) + " " + stats.countsSummary() + " " + stats.timingReport());
            }
            NucleotideSequenceDocument read1 = readPair.getRead();
            NucleotideSequenceDocument read2 = readPair.getMate();
            boolean pair = read2 != null;

            // A pair is measured by both mates together, so two 80-base mates pass a 150-base
            // minimum.
            int length = read1.getSequenceLength() + (pair ? read2.getSequenceLength() : 0);
            if (length < minLength) {
                // The filter counters only move in the pass flagged separatingBarcodes, so reads
                // seen again in a later pass are not counted twice.
                if (separatingBarcodes) {
                    stats.shortReads++;
                }
                continue;
            }
            if (isBelowQualityThreshold(read1, read2, percent)) {
                if (separatingBarcodes) {
                    stats.lowQualityReads++;
                }
                continue;
            }
            // The trimmed read replaces read1 and a new Read is built so the stored pair carries
            // the trimmed sequence; the mate is left as it was.
            if (indexOfUMIStart > 0) {
                NucleotideSequenceDocument trimmed = trimSequence(read1, indexOfUMIStart, 0);
                if (trimmed != read1) {
                    read1 = trimmed;
                    readPair = new AssemblerInput.Read(read1, read2,
                            readPair.getExpectedMateDistanceForRead(),
                            readPair.getExpectedMateDistanceForMate(), null, null);
                }
            }

            // tryShiftedCopy looks for the linker right after the UMI, allowing 1 mismatch and a
            // shift of up to 2 bases; a null result drops the read as missing its linker, and a
            // changed copy counts as a small indel.
            if (!linkerSequence.isEmpty()) {
                NucleotideSequenceDocument trimmed = tryShiftedCopy(read1, indexOfUMIEnd, linkerSequence, 1, 2);
                if (trimmed == null) {
                    stats.missingLinkerReads++;
                    continue;
                }
                if (trimmed != read1) {
                    stats.smallIndelReads++;
                    read1 = trimmed;
                    readPair = new AssemblerInput.Read(read1, read2,
                            readPair.getExpectedMateDistanceForRead(),
                            readPair.getExpectedMateDistanceForMate(), null, null);
                }
            }


            Candidate candidate;
            Candidate reverseCandidate;
            Candidate forwardCandidate;
            // Three keys are built per read: the plain key and keys one and two bases longer per
            // part, the longer ones only feeding UmiGroup.addUmi. For a pair, read1 gives the
            // first part from its start and read2 the second part from its start at barcodeEndTrim
            // bases; with barcodeEndTrim 0 the key is read1's part alone.
            if (pair) {
                // try combinations of forward and reverse UMIs
                candidate = combineCandidates(umiCandidate(read1, indexOfUMIEnd, 0, 0, barcodeSet), umiCandidate(read2, barcodeEndTrim, 0, 0, barcodeSet), barcodeSet);
                forwardCandidate = combineCandidates(umiCandidate(read1, indexOfUMIEnd, 0, 1, barcodeSet), umiCandidate(read2, barcodeEndTrim, 0, 1, barcodeSet), barcodeSet);
                reverseCandidate = combineCandidates(umiCandidate(read1, indexOfUMIEnd, 0, 2, barcodeSet), umiCandidate(read2, barcodeEndTrim, 0, 2, barcodeSet), barcodeSet);
            } else {
                // A single read's key is its first indexOfUMIEnd bases plus the reverse complement
                // of its last barcodeEndTrim bases, joined with the pair separator.
                candidate = umiCandidate(read1, indexOfUMIEnd, barcodeEndTrim, 0, barcodeSet);
                forwardCandidate = umiCandidate(read1, indexOfUMIEnd, barcodeEndTrim, 1, barcodeSet);
                reverseCandidate = umiCandidate(read1, indexOfUMIEnd, barcodeEndTrim, 2, barcodeSet);
            }

            // A null or empty key means the read was too short to hold its key, so it counts as a
            // short read instead.
            if (candidate != null && candidate.key.combined.length() > 0) {
                if (separatingBarcodes) {
                    stats.unfilteredReads++;
                }
                // Groups are keyed by the combined string; the first read fixes the group's
                // UmiKey, and the unique counters below rise only when a group receives its first
                // read.
                UmiGroup umiGroup = umiToGroup.computeIfAbsent(candidate.key.combined, co -> new UmiGroup(candidate.key));
                if (umiGroup.reads.isEmpty()) {
                    if (canBeMultipartUmi) {
                        stats.uniqueBarcodes++;
                    } else {
                        stats.uniqueUmis++;
                    }
                }
                // When barcode orientation says the parts were swapped, the read is flipped so all
                // reads of a group share one orientation.
                if (candidate.reversed) {
                    readPair = flipRead(readPair);
                }
                umiGroup.addRead(readPair);
                if (isTSO) {
                    umiGroup.addUmi(forwardCandidate.key.combined, reverseCandidate.key.combined);
                }
                // The distance is the quality sum over the key bases, added over both parts for
                // pairs.
                umiGroup.updateMinDistance(candidate.distance);
            } else {
                if (separatingBarcodes) {
                    stats.shortReads++;
                }
            }
        }
        // Checked once after the loop; when no read produced a key, the message lists the filter
        // counters so the user can see which filter removed them.
        if (stats.unfilteredReads == 0) {
            throw new DocumentOperationException(String.format("No sequences passed filters. %,d short sequences, %,d low quality sequences, %,d sequences missing TSO. Try either turning" +
                    " off the options to filter low quality or short sequences, or change the thresholds these are filtered at.", stats.shortReads, stats.lowQualityReads, stats.missingLinkerReads));
        }
        return umiToGroup;
    }

    /**
     * A pair is flipped by swapping which mate comes first together with their distances; a single
     * read is reverse complemented instead and rebuilt with the two-argument constructor, without
     * mate distances.
     */
    private AssemblerInput.Read flipRead(AssemblerInput.Read readPair) {
        // swap read 1 and 2
        if (readPair.getMate() != null) {
            return new AssemblerInput.Read(readPair.getMate(), readPair.getRead(),
                    readPair.getExpectedMateDistanceForMate(),
                    readPair.getExpectedMateDistanceForRead(), null, null);
        } else  {
            // flip the orientation
            return new AssemblerInput.Read((NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(readPair.getRead()),
                    null);
        }
    }

    /**
     * Greedy clustering in sorted order: every group not yet marked is selected and counted as a
     * set, then each neighbour key from umiNeighbors that has a group, isn't removed and isn't
     * selected is marked, or removed when already marked. Without fuzzy matching umiNeighbors is
     * empty, so every group is selected and sets equal unique keys. Resetting only one counter
     * lets the same RunStats count UMI sets and barcode sets separately.
     */
    private void markSimilarUmis(RunStats stats, ProgressListener progressListener, Map<String, UmiGroup> umiToGroup, List<UmiGroup> sortedUmiSets, boolean fuzzyUmis, boolean separateBarcodes) throws DocumentOperationException.Canceled {

        if (separateBarcodes) {
            stats.barcodeSets = 0;
        } else {
            stats.umiSets = 0;
        }

        // Groups are visited in sorted order. Each group that isn't marked is selected and its unselected
        // neighbours are marked. A neighbour marked a second time, by another selected group, is removed.

        for (int i = 0; i < sortedUmiSets.size(); i++) {
            if (i % 1000 == 0) {
                progressListener.setMessage(String.format("%,d of %,d unique UMIs. ", i + 1, sortedUmiSets.size()) + stats.countsSummary() + " " + stats.timingReport());
            }
            if (progressListener.setProgress(i, sortedUmiSets.size())){
                throw new DocumentOperationException.Canceled();
            }
            // Example with groups A (10 reads), B (4) and C (2), where B neighbours both A and C:
            // A is selected and marks B, B is skipped, C is selected, finds B marked and removes
            // it. Since only marked is tested here, a removed group still ahead in the order is
            // later selected as its own set, while one already passed, like B, belongs to no set.
            UmiGroup umiGroup = sortedUmiSets.get(i);
            if (umiGroup.marked) {
                continue;
            }
            umiGroup.selected = true;
            if (separateBarcodes) {
                stats.barcodeSets++;
            } else {
                stats.umiSets++;
            }

            // Neighbours come from this group's own key and consensus keys only, so one group
            // listing another doesn't mean the reverse holds.
            Set<String> neighbors = umiNeighbors(umiGroup.key.combined, umiGroup.forwardConsensus(),
                    umiGroup.reverseConsensus(), fuzzyUmis);
            for (String neighbor: neighbors) {
                UmiGroup neighborGroup = umiToGroup.get(neighbor);
                if (neighborGroup == null) {
                    continue;
                }
                if (neighborGroup.removed) {
                    // group has already been removed.
                    continue;
                }
                if (neighborGroup.selected) {
                    continue;
                }
                if (neighborGroup.marked) {
                    // already marked by another selected UMI, so remove it.
                    neighborGroup.removed = true;
                    neighborGroup.marked = false;
                    continue;
                }
                // otherwise mark it to be merged into this group.
                neighborGroup.marked = true;
            }
        }
    }

    /**
     * Groups reads by UMI, clusters the groups, then builds the output: a set of one read is
     * passed on renamed, larger sets go through buildConsensusReads. Every output read is trimmed
     * by barcodeEndTrim at the start and by umiEndTrim at the mate's start or a single read's end,
     * then written to on-disk builders that createResultDocuments turns into lists.
     * collapseEndTrim is handed to buildUmiGroups as the key length at the mate or read end.
     */
    private List<AnnotatedPluginDocument> collapseUmis(List<AnnotatedPluginDocument> annotatedDocuments, ProgressListener progressListener,
                                                       NextgenBiologicsRemoveDuplicateUmisOptions options, OperationCallback callback, int indexOfUMIStart, int indexOfUMIEnd, int collapseEndTrim, int barcodeEndTrim, int umiEndTrim, String linkerSequence, RunStats stats) throws DocumentOperationException {

        // Weights 10, 10, 70 and 10 for grouping, similarity marking, consensus building and
        // creating results.
        CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, 10, 10, 70, 10);
        overallProgress.beginSubtask("Finding unique UMIs");

        // No barcode set and canBeMultipartUmi false: keys are plain bases and new groups count as
        // unique UMIs.
        Map<String, UmiGroup> umiToGroup = buildUmiGroups(annotatedDocuments, options, indexOfUMIStart, indexOfUMIEnd, collapseEndTrim, linkerSequence, stats, false, true, null, overallProgress);

        List<UmiGroup> sortedUmiSets = new ArrayList<>(umiToGroup.values());
        // Sorting before marking decides which group of a neighbour cluster wins, since larger
        // groups are visited first.
        sortGroups(sortedUmiSets, null);
        stats.umiCollectEnd = System.nanoTime();

        overallProgress.beginSubtask("Finding Similar UMIs");
        boolean fuzzyUmis = options.isFuzzyMatching();
        markSimilarUmis(stats, overallProgress, umiToGroup, sortedUmiSets, fuzzyUmis, false);

        // Separate builders for pairs and for single reads, as createResultDocuments emits them as
        // separate documents when both are present.
        final SequenceListOnDisk.Builder pairedReadSetListDocumentBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        final SequenceListOnDisk.Builder unpairedReadSetListDocumentBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);

        overallProgress.beginSubtask("Aligning " + (fuzzyUmis ? "Similar" : "Identical") + " UMIs");
        // One subtask per selected set, matching stats.umiSets as counted by markSimilarUmis.
        CompositeProgressListener progressListener1 = new CompositeProgressListener(overallProgress, stats.umiSets);

        stats.alignStart = System.nanoTime();
        String message = "";
        for (int i = 0; i < sortedUmiSets.size(); i++) {
            UmiGroup umiGroup = sortedUmiSets.get(i);
            // Only selected groups produce output; marked groups contribute through the selected
            // group that marked them.
            if (!umiGroup.selected) {
                continue;
            }
            if (progressListener1.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // Copies the group's reads so adding neighbour reads doesn't alter the group itself.
            List<AssemblerInput.Read> readPairs = new ArrayList<>(umiGroup.reads);

            Set<String> neighbors = umiNeighbors(umiGroup.key.combined, umiGroup.forwardConsensus(),
                    umiGroup.reverseConsensus(), fuzzyUmis);
            // The neighbour set is recomputed exactly as in markSimilarUmis; a marked group that
            // isn't removed was listed by exactly one selected group, the one that marked it, so
            // its reads join exactly one set.
            for (String neighbor: neighbors) {
                UmiGroup neighborGroup = umiToGroup.get(neighbor);
                if (neighborGroup == null) {
                    continue;
                }
                if (neighborGroup.removed) {
                    // group has already been removed.
                    continue;
                }
                if (!neighborGroup.selected) {
                    // close and not close to anything else
                    readPairs.addAll(neighborGroup.reads);
                }
            }

            // Histogram of reads per set after neighbour reads have been added.
            stats.readsPerUmiHistogram.a(readPairs.size());

            // The full stats text is rebuilt for the first 1,000 sets and then on every 100th set;
            // other sets reuse the last text.
            if (i < 1000 || i % 100 == 0) {
                message = stats.toString();
            }
            progressListener1.beginSubtask("Set " + StringUtilities.commaFormat(i + 1) + " of " + StringUtilities.commaFormat(stats.umiSets) + ". " + message);

            // A set of one read needs no consensus: it is trimmed, named "1 of 1 instance" with
            // the set key, and counts as one cluster.
            if (readPairs.size() == 1) {
                stats.outputReads++;
                addReadToBuilders(pairedReadSetListDocumentBuilder, unpairedReadSetListDocumentBuilder, renameRead(trimRead(readPairs.get(0), barcodeEndTrim, umiEndTrim), umiGroup.key.combined));
                stats.singleReadSets++;
                stats.consensusPerUmiHistogram.a(1);
            } else {
                // The set size is passed as the instance count that buildUmiName puts into every
                // consensus name from this set.
                List<AssemblerInput.Read> consensusSequences = buildConsensusReads(readPairs, stats, callback, umiGroup.key.combined, readPairs.size(), progressListener1);
                stats.consensusPerUmiHistogram.a(consensusSequences.size());
                for (AssemblerInput.Read read: consensusSequences) {
                    stats.outputReads++;
                    addReadToBuilders(pairedReadSetListDocumentBuilder, unpairedReadSetListDocumentBuilder, trimRead(read, barcodeEndTrim, umiEndTrim));
                }
            }
        }
        // alignEnd closes step 3 in timingReport and starts step 4.
        stats.alignEnd = System.nanoTime();
        overallProgress.beginSubtask("Creating Results");
        return createResultDocuments(annotatedDocuments, overallProgress, pairedReadSetListDocumentBuilder, unpairedReadSetListDocumentBuilder, stats);
    }

    /**
     * Same grouping and marking as collapseUmis but keyed by barcode, and merging moves neighbour
     * reads into the selected group's own list so saveBarcodeGroups can work from the groups
     * alone. Keys are barcodeSet.getBarcodeLength() bases from the start and, with UMIs on both
     * ends, the same length from the mate's start or the read end.
     */
    private void collateBarcodes(List<AnnotatedPluginDocument> annotatedDocuments, ProgressListener progressListener, NextgenBiologicsRemoveDuplicateUmisOptions options,
                                 OperationCallback callback, int indexOfUMIStart, BarcodeSet barcodeSet, int collationStartTrim, int collationEndTrim, String linkerSequence, RunStats stats, boolean collatingUmis) throws DocumentOperationException {
        // Weights 30, 30, 30 and 10 for grouping, marking, merging and saving.
        CompositeProgressListener progressListener1 = new CompositeProgressListener(progressListener, 30, 30, 30, 10);
        progressListener1.beginSubtask("Finding unique barcodes");
        stats.barcodeStart = System.nanoTime();
        // collatingUmis true means these reads are collapsed output that was filtered once
        // already, so the filter counters are left alone.
        Map<String, UmiGroup> barcodeSetToGroup = buildUmiGroups(annotatedDocuments, options, indexOfUMIStart, barcodeSet.getBarcodeLength(), options.isUmiOnBothEnds() ? barcodeSet.getBarcodeLength() : 0, linkerSequence, stats, true, !collatingUmis, barcodeSet, progressListener1);

        List<UmiGroup> sortedBarcodeSets = new ArrayList<>(barcodeSetToGroup.values());
        // Passing the barcode set makes groups matching a named barcode sort ahead of unnamed
        // groups of the same size.
        sortGroups(sortedBarcodeSets, barcodeSet);
        stats.barcodeCollectEnd = System.nanoTime();
        progressListener1.beginSubtask("Finding Similar Barcodes");
        boolean fuzzyBarcodes = options.isFuzzyMatching();
        markSimilarUmis(stats, progressListener1, barcodeSetToGroup, sortedBarcodeSets, fuzzyBarcodes, true);
        progressListener1.beginSubtask("Grouping " + (fuzzyBarcodes ? "Similar" : "Identical") + " barcodes");
        CompositeProgressListener progressListener2 = new CompositeProgressListener(progressListener1, stats.barcodeSets);

        stats.barcodeGroupStart = System.nanoTime();
        // Only selected groups gather reads; marked neighbours hand theirs over below.
        for (int i = 0; i < sortedBarcodeSets.size(); i++) {
            UmiGroup umiGroup = sortedBarcodeSets.get(i);
            if (!umiGroup.selected) {
                continue;
            }
            if (progressListener2.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            List<AssemblerInput.Read> readPairs = new ArrayList<>(umiGroup.reads);

            Set<String> neighbors = umiNeighbors(umiGroup.key.combined, umiGroup.forwardConsensus(), umiGroup.reverseConsensus(), fuzzyBarcodes);
            for (String neighbor: neighbors) {
                UmiGroup neighborGroup = barcodeSetToGroup.get(neighbor);
                if (neighborGroup == null) {
                    continue;
                }
                if (neighborGroup.removed) {
                    // group has already been removed.
                    continue;
                }

                if (!neighborGroup.selected) {
                    // close and not close to anything else.
                    readPairs.addAll(neighborGroup.reads);
                    // The selected group's list is replaced by the merged copy and the neighbour's
                    // list is emptied, so a read is never saved under two barcodes.
                    umiGroup.reads = readPairs;
                    neighborGroup.reads = Collections.emptyList(); // make sure not included in other collection later
                }

            }

            // Histogram of reads per barcode after merging.
            stats.readsPerBarcodeHistogram.a(readPairs.size());
            progressListener2.beginSubtask(String.format("Set %,d of %,d. ", i + 1, stats.barcodeSets) + stats);

        }
        stats.barcodeGroupEnd = System.nanoTime();
        progressListener1.beginSubtask("");
        // The start and end trims passed on are the collation trims from processDocument, not the
        // key lengths used for grouping.
        saveBarcodeGroups(callback, annotatedDocuments, options, progressListener1, sortedBarcodeSets, stats, collationStartTrim, collationEndTrim, barcodeSet, fuzzyBarcodes);

    }

    /**
     * Keys are unique map keys, so the final key comparison means no two groups ever compare equal
     * and the order doesn't depend on HashMap iteration order.
     */
    private void sortGroups(List<UmiGroup> sortedUmiSets, BarcodeSet barcodeSet) {
        // to ensure a stable order we sort from largest to smallest by size, then named barcodes first, then length, then distance, then key
        sortedUmiSets.sort((o1, o2) -> {
            int comparison = o2.reads.size() - o1.reads.size();
            if (barcodeSet != null && comparison == 0){
                // Example: two groups of 50 reads where only o1 matches a named barcode give 0 - 1
                // = -1, so o1 sorts first.
                comparison = (barcodeSet.matches(o2.key) ? 1 : 0) - (barcodeSet.matches(o1.key) ? 1 : 0);
            }
            if (comparison == 0) {
                comparison = o2.maxLength - o1.maxLength;
            }
            if (comparison == 0) {
                // signum turns the double difference into -1, 0 or 1; a plain cast would turn a
                // difference of 0.4 into 0 and lose the ordering.
                comparison = (int)Math.signum(o1.minDistance - o2.minDistance);
            }
            if (comparison == 0) {
                comparison = o1.key.combined.compareTo(o2.key.combined);
            }
            return comparison;
        });
    }



    /**
     * Removes the first occurrence of the merged suffix and of the without-duplicates suffix, then
     * the collated-list suffix, so names of derived documents start from the base name.
     */
    private static String stripNameSuffixes(String name) {
        if (name.contains(MERGED_SUFFIX)) {
            name = name.substring(0, name.indexOf(MERGED_SUFFIX)) + name.substring(name.indexOf(MERGED_SUFFIX) + MERGED_SUFFIX.length());
        }
        if (name.contains(WITHOUT_DUPLICATES_SUFFIX)) {
            name = name.substring(0, name.indexOf(WITHOUT_DUPLICATES_SUFFIX)) + name.substring(name.indexOf(WITHOUT_DUPLICATES_SUFFIX) + WITHOUT_DUPLICATES_SUFFIX.length());
        }
        if (name.contains(BARCODES_WITH_BETWEEN)) {
            // we end the document name with something like this:
            // baseName + " (" + barcodesSaved + " barcodes with between " + minBarcodeReads + " and " + maxBarcodeReads + " sequences)";
            String beforeBarcodes = name.substring(0, name.indexOf(BARCODES_WITH_BETWEEN));
            // Example: "run1 (12 barcodes with between 50 and 900 sequences)" gives beforeBarcodes
            // "run1 (12"; cutting at its last " (" and appending whatever follows " sequences)"
            // yields "run1". A name without the closing part is left unchanged.
            if (beforeBarcodes.contains(OPEN_PAREN_SUFFIX)) {
                String afterBarcodes = name.substring(name.indexOf(BARCODES_WITH_BETWEEN) + BARCODES_WITH_BETWEEN.length());
                if (afterBarcodes.contains(SEQUENCES_CLOSE)) {
                    name = beforeBarcodes.substring(0, beforeBarcodes.lastIndexOf(OPEN_PAREN_SUFFIX)) + afterBarcodes.substring(afterBarcodes.indexOf(SEQUENCES_CLOSE) + SEQUENCES_CLOSE.length());
                }
            }
        }

        return name;
    }

    /**
     * Saves selected barcode groups in sorted order until a group falls below the read threshold
     * or the maximum number of lists is reached. With collation all reads go into one list, each
     * tagged with its barcode label; otherwise each barcode gets its own list named after the
     * input. Trims are worked out per read, so a barcode of another length, or one found shifted
     * under fuzzy matching, is still cut off.
     */
    private void saveBarcodeGroups(OperationCallback callback, List<AnnotatedPluginDocument> annotatedDocuments, NextgenBiologicsRemoveDuplicateUmisOptions options, ProgressListener progressListener,
                                   List<UmiGroup> sortedBarcodeSets, RunStats stats, int indexOfUMIStart, int endStartTrim, BarcodeSet barcodeSet, boolean fuzzyBarcodes) throws DocumentOperationException {
        boolean collateResults = options.isCollateResults();
        progressListener.setMessage(collateResults ? "Collating Results" : "Saving Results");
        //sort to ensure stability
        sortGroups(sortedBarcodeSets, barcodeSet);

        // Groups that don't match a named barcode are skipped in every loop below when this option
        // is on.
        boolean namedBarcodesOnly = options.isNamedBarcodesOnly();

        // Checked before any counting, since filtering to named barcodes without any would leave
        // nothing to save.
        if (namedBarcodesOnly && !barcodeSet.hasNamedBarcodes()) {
            throw new DocumentOperationException("Only keep named barcodes is on, but there are no named barcodes");
        }

        int largestGroupSize = 0;

        // The largest group among those that could be saved sets the base for the percentage
        // threshold.
        for (UmiGroup umiGroup: sortedBarcodeSets) {

            if (!umiGroup.selected) {
                continue;
            }
            if (namedBarcodesOnly) {
                if (!barcodeSet.matches(umiGroup.key)) {
                    continue;
                }
            }
            largestGroupSize = Math.max(largestGroupSize, umiGroup.reads.size());
        }
        // Example: a largest group of 1,000 reads and a minimum percent of 5 give 50, and with a
        // minimum of 10 reads the threshold is max(10, 50) = 50. The cast truncates, so 2.5
        // percent of 99 gives 2.
        int minThresholdFromPercentage = (int)(largestGroupSize * (options.getMinimumBarcodePercent() / 100.));
        int minBarcodeReads = Math.max(options.getMinimumBarcodeReads(), minThresholdFromPercentage);


        // The first pass counts groups at or above the threshold, for the error message, the
        // progress total and the save limit; barcodesCounted counts every non-empty saved-eligible
        // group.
        stats.barcodeListsSaved = 0;
        stats.barcodesExceedingThreshold = 0;
        int barcodesCounted = 0;
        // count the barcodes exceeding the threshold
        for (UmiGroup umiGroup: sortedBarcodeSets) {
            if (!umiGroup.selected) {
                continue;
            }
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            if (namedBarcodesOnly) {
                if (!barcodeSet.matches(umiGroup.key)) {
                    continue;
                }
            }
            if (umiGroup.reads.size() >= minBarcodeReads) {
                stats.barcodesExceedingThreshold++;
            }
            if (umiGroup.reads.size() > 0) {
                barcodesCounted++;
            }
        }

        // With no group above the threshold nothing is written, and the message gives the
        // threshold and the size of the largest group.
        if (stats.barcodesExceedingThreshold == 0) {
            String prefix = namedBarcodesOnly ? "named " : "";
            String error = "No " + prefix + "barcodes exceed the minimum of " + minBarcodeReads + " sequences. There are " +
                    StringUtilities.commaFormat(barcodesCounted) + " " + prefix +  "barcodes. The most common "+ prefix +  "barcode has " + StringUtilities.commaFormat(largestGroupSize) + " sequences.";
            throw new DocumentOperationException(error);

        }
        // the user may limit the number of barcodes saved, keeping the most common ones
        int barcodeListsToSave = Math.min(stats.barcodesExceedingThreshold, options.getMaximumBarcodes());

        // The stats text is taken once here and used as the description of every per-barcode list.
        String stringStats = stats.toString();
        List<AssemblerInput.Read> allRecords = new ArrayList<>();

        CompositeProgressListener barcodeListsProgress;
        // Collation spends 20 on gathering reads and 80 on building and saving the single list.
        if (collateResults) {
            barcodeListsProgress = new CompositeProgressListener(progressListener, 20, 80);
        } else {
            barcodeListsProgress = new CompositeProgressListener(progressListener, 1);
        }
        barcodeListsProgress.beginSubtask();


        // Base name for all saved lists: the common prefix of the input names with suffixes of
        // earlier runs removed.
        String baseFileName = stripNameSuffixes(commonName(annotatedDocuments));
        for (UmiGroup umiGroup: sortedBarcodeSets) {

            if (!umiGroup.selected) {
                continue;
            }

            if (namedBarcodesOnly) {
                if (!barcodeSet.matches(umiGroup.key)) {
                    continue;
                }
            }

            if (barcodeListsProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // Groups come in descending size, so the first group below the threshold means every
            // later one is below it too.
            if (umiGroup.reads.size() < minBarcodeReads) {
                break;
            }

            // The label from the barcode set for this key serves both as list-name suffix and as
            // the tag on collated reads.
            String barcodeName = barcodeSet.getBarcodeLabel(umiGroup.key.combined);

            List<AssemblerInput.Read> readGroupRecords = new ArrayList<>();
            // forwardTrim is how much to trim from beginning of read when we have multiple barcode options
            int forwardTrim = indexOfUMIStart;
            // reverseTrim is how much to trim from the beginning of the reverse read.
            int reverseTrim = endStartTrim;

            for (AssemblerInput.Read readPair: umiGroup.reads) {
                // Only when a start trim applies: the trim grows or shrinks by how far this
                // group's forward part differs from the standard barcode length.
                if (indexOfUMIStart > 0) {
                    // adjust the trim for this barcode's length and, when fuzzy, for its shift in this read
                    int barcodeLenMismatch =  umiGroup.key.forward.length() - barcodeSet.getBarcodeLength();
                    // Example: start trim 30, standard barcode 8 and a 9-base key part give 31;
                    // with fuzzy matching umiShift may add between -2 and 2 for a read whose
                    // barcode sits shifted.
                    forwardTrim = indexOfUMIStart + barcodeLenMismatch;
                    if (fuzzyBarcodes) {
                        String basesInThisLocation = barcodeSegment(readPair, umiGroup.key.forward.length(), false);
                        forwardTrim += umiShift(umiGroup.key.forward, basesInThisLocation);
                    }
                }
                // The same adjustment for the trim at the mate's start, or at a single read's end,
                // using the key's reverse part.
                if (endStartTrim > 0) {
                    int barcodeLenMismatch = umiGroup.key.reverse.length() - barcodeSet.getBarcodeLength();
                    reverseTrim = endStartTrim + barcodeLenMismatch;
                    if (fuzzyBarcodes) {
                        String basesInThisLocation = barcodeSegment(readPair, umiGroup.key.reverse.length(), true);
                        reverseTrim += umiShift(umiGroup.key.reverse, basesInThisLocation);
                    }
                }
                // trimRead removes forwardTrim from the read start and reverseTrim from the mate's
                // start, or from the end of a single read.
                AssemblerInput.Read barcodedRead = trimRead(readPair, forwardTrim, reverseTrim);
                // Tagging writes barcodeField on copies of both reads so groupReadsByUmi can later
                // split the collated list.
                if (collateResults) {
                    barcodedRead = tagReadWithUmi(barcodedRead, barcodeName);
                }

                readGroupRecords.add(barcodedRead);
            }
            if (collateResults) {
                allRecords.addAll(readGroupRecords);
            } else {
                // one list per barcode
                DefaultSequenceListDocument sequenceListDocument = toSequenceListDocument(readGroupRecords, ProgressListener.EMPTY);
                sequenceListDocument.setName(baseFileName + " - " + barcodeName);
                AnnotatedPluginDocument readsDoc = DocumentUtilities.createAnnotatedPluginDocument(sequenceListDocument);
                readsDoc.setFieldValue(DocumentField.DESCRIPTION_FIELD, stringStats);
                callback.addDocument(readsDoc, false, ProgressListener.EMPTY);
            }
            // These counters feed the collated document name and the report.
            stats.barcodeListsSaved++;
            stats.minBarcodeReads = Math.min(stats.minBarcodeReads, readGroupRecords.size());
            stats.maxBarcodeReads = Math.max(stats.maxBarcodeReads, readGroupRecords.size());

            barcodeListsProgress.setProgress(stats.barcodeListsSaved, barcodeListsToSave);
            barcodeListsProgress.setMessage(String.format("Save barcode list %,d of %,d. %,d barcodes exceeding threshold" +
                    " of %,d reads. %,d barcodes in total ",stats.barcodeListsSaved, barcodeListsToSave, stats.barcodesExceedingThreshold, minBarcodeReads,  barcodesCounted) + stats);
            // Stops once the limit taken from the maximum-barcodes option is reached.
            if(stats.barcodeListsSaved >= barcodeListsToSave){
                break;
            }
        }
        // Records were appended group by group, so reads of one barcode sit next to each other in
        // the collated list, which groupReadsByUmi needs to split it.
        if (collateResults) {
            barcodeListsProgress.beginSubtask("Saving Results");
            CompositeProgressListener toDocumentsProgress = new CompositeProgressListener(barcodeListsProgress, 2);
            toDocumentsProgress.beginSubtask();
            DefaultSequenceListDocument sequenceListDocument = toSequenceListDocument(allRecords, toDocumentsProgress);
            // Example: "run1 (12 barcodes with between 50 and 900 sequences)", a suffix
            // stripNameSuffixes can remove again.
            String documentName = baseFileName + OPEN_PAREN_SUFFIX + StringUtilities.commaFormat(stats.barcodeListsSaved) + BARCODES_WITH_BETWEEN + StringUtilities.commaFormat(stats.minBarcodeReads) + " and " + StringUtilities.commaFormat(stats.maxBarcodeReads) + SEQUENCES_CLOSE;
            sequenceListDocument.setName(documentName);
            AnnotatedPluginDocument readsDoc = DocumentUtilities.createAnnotatedPluginDocument(sequenceListDocument);
            readsDoc.setHiddenFieldValue(numberOfBarcodesField, stats.barcodeListsSaved); // marks a collated list; read back by groupReadsByUmi.
            readsDoc.setFieldValue(DocumentField.DESCRIPTION_FIELD, stats.toString());
            toDocumentsProgress.beginSubtask();
            callback.addDocument(readsDoc, false, toDocumentsProgress);
        }
    }


    /**
     * Returns how far the bases are shifted against each other: 0 when equal, 1 or 2 when
     * actualUmi starts with expectedUmi less its first one or two bases, -1 or -2 when expectedUmi
     * starts with actualUmi less its first one or two, and 0 when none fits. Example: actualUmi
     * "CGTA" and expectedUmi "ACGT" give 1, since "CGTA" starts with "CGT".
     */
    private int umiShift(String actualUmi, String expectedUmi) {
        if (expectedUmi.equals(actualUmi)) {
            return 0;
        }
        if (actualUmi.startsWith(expectedUmi.substring(1))) {
            return 1;
        }
        if (actualUmi.startsWith(expectedUmi.substring(2))) {
            return 2;
        }
        if (expectedUmi.startsWith(actualUmi.substring(1))) {
            return -1;
        }
        if (expectedUmi.startsWith(actualUmi.substring(2))) {
            return -2;
        }
        return 0;
    }


    /**
     * Returns the first len bases in key orientation: from the read start for the forward part,
     * and for the reverse part from the mate's start as it is or from a single read's reverse
     * complement. A sequence shorter than len gives the empty string.
     */
    private String barcodeSegment(AssemblerInput.Read readPair, int len, boolean revcomp) {
        String basesInThisLocation;
        if (revcomp) {
            if (readPair.getMate() != null) {
                basesInThisLocation = normalizeUmi(readPair.getMate().getSequenceString(), false);
            } else {
                basesInThisLocation = normalizeUmi(readPair.getRead().getSequenceString(), true);
            }
        } else {
            basesInThisLocation = normalizeUmi(readPair.getRead().getSequenceString(), false);
        }
        if (basesInThisLocation.length() < len) {
            basesInThisLocation = "";
        } else {
            basesInThisLocation = basesInThisLocation.substring(0, len);
        }
        return basesInThisLocation;
    }

    /**
     * Presents the input documents as a list with one entry per barcode: documents without the
     * barcode count field pass through whole, and collated lists are split into one list per run
     * of consecutive reads with the same barcode tag. Entries are built lazily as get is called,
     * and size is the summed barcode counts, so that sum must equal the number of runs actually
     * found.
     */
    public static List<AnnotatedPluginDocument> groupReadsByUmi(List<AnnotatedPluginDocument> annotatedDocuments) {
        int totalBarcodes = 0;
        // Each collated list contributes its saved barcode count; any other document counts as one
        // entry.
        for (AnnotatedPluginDocument doc : annotatedDocuments) {
            Integer annotatedBarcodes = (Integer) doc.getFieldValue(numberOfBarcodesField);
            if (annotatedBarcodes != null) {
                totalBarcodes += annotatedBarcodes;
            } else {
                totalBarcodes++;
            }
        }
        final int totalBarcodesFinal = totalBarcodes;

        // A document that isn't a collated barcode list counts as a single barcode.
        return new AbstractList<AnnotatedPluginDocument>() {
            // Cursor state shared between calls: the next expected index, the document being read,
            // its read iterator, and one read already taken that starts the next run.
            int nextIndex = 0;
            int currentDocumentIndex = 0;
            AssemblerInput.Reads reads = null;
            AssemblerInput.Read nextReadPair = null;
            private AnnotatedPluginDocument currentDocument = null;

            // Only sequential access works: each call must ask for exactly the next index, so
            // random or repeated access throws IllegalArgumentException.
            public AnnotatedPluginDocument documentAt(int index) {
                try {
                    if (index != nextIndex) {
                        throw new IllegalArgumentException();
                    }
                    nextIndex++;
                    // With no open iterator the next input document is taken; one without the
                    // count field is returned unchanged as a single entry.
                    if (reads == null) {
                        currentDocument = annotatedDocuments.get(currentDocumentIndex++);
                        Integer annotatedBarcode = (Integer) currentDocument.getFieldValue(numberOfBarcodesField);
                        if (annotatedBarcode == null) {
                            return currentDocument;
                        }
                        reads = new AssemblerInput(Collections.singletonList(currentDocument), Collections.emptyList(), true).getReads();
                    }
                    List<AssemblerInput.Read> readsWithThisUmi = new ArrayList<>();
                    String currentBarcode = null;
                    // The read held back by the previous call starts this run.
                    if (nextReadPair != null) {
                        currentBarcode = umiOf(nextReadPair);
                        readsWithThisUmi.add(nextReadPair);
                        nextReadPair = null;
                    }

                    // Reads are added while their barcode tag equals the run's tag; the first
                    // differing read stays in nextReadPair for the next call, and the end of the
                    // document clears the iterator so the next call moves to the next document.
                    while (true) {
                        if (!reads.hasNext()) {
                            nextReadPair = null;
                            reads = null;
                            break;
                        }
                        nextReadPair = reads.getNextReadPair();
                        String nextBarcode = umiOf(nextReadPair);
                        if (currentBarcode == null) {
                            currentBarcode = nextBarcode;
                        } else {
                            if (!currentBarcode.equals(nextBarcode)) {
                                break;
                            }
                        }
                        readsWithThisUmi.add(nextReadPair);
                    }
                    AnnotatedPluginDocument annotatedResult = DocumentUtilities.createAnnotatedPluginDocument(toSequenceListDocument(readsWithThisUmi, ProgressListener.EMPTY));
                    annotatedResult.setName(stripNameSuffixes(currentDocument.getName()) + " - " + currentBarcode);
                    // On the last index every input must be used up; otherwise the barcode counts
                    // didn't match the runs found and an IllegalStateException is thrown.
                    if (index == size() - 1 && (reads != null || currentDocumentIndex != annotatedDocuments.size())) {
                        throw new IllegalStateException("currentDocumentIndex=" + currentDocumentIndex + " annotatedDocuments.size()=" + annotatedDocuments.size() + " index=" + index);
                    }
                    return annotatedResult;
                } catch (DocumentOperationException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public int size() {
                return totalBarcodesFinal;
            }

            @Override
            public AnnotatedPluginDocument get(int index) {
                return documentAt(index);
            }
        };
    }

    /**
     * Reads the barcode tag written by tagSequence from the first read of the pair.
     */
    private static String umiOf(AssemblerInput.Read nextReadPair) {
        return (String) nextReadPair.getRead().getFieldValue(barcodeField.getCode());
    }


    private List<AnnotatedPluginDocument> createResultDocuments(List<AnnotatedPluginDocument> annotatedDocuments, ProgressListener progressListener,
                                                                SequenceListOnDisk.Builder pairedReads, SequenceListOnDisk.Builder unpairedReads, RunStats stats) throws DocumentOperationException {
        String name = commonName(annotatedDocuments);
        List<AnnotatedPluginDocument> docs = new ArrayList<>();
        AnnotatedPluginDocument outputDocument;
        // Pairs and single reads together give two documents, the pairs named with " (pairs)";
        // otherwise one document, built from the paired builder whenever the unpaired one is
        // empty.
        if (pairedReads.getNumberOfSequences() > 0 && unpairedReads.getNumberOfSequences() > 0) {
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
            compositeProgressListener.beginSubtask();
            docs.add(buildResultDocument(unpairedReads, name, "", stats, compositeProgressListener));
            compositeProgressListener.beginSubtask();
            docs.add(buildResultDocument(pairedReads, name, " (pairs)", stats, compositeProgressListener));
        } else if (unpairedReads.getNumberOfSequences() > 0) {
            outputDocument = buildResultDocument(unpairedReads, name, "", stats, progressListener);
            docs.add(outputDocument);
        } else {
            outputDocument = buildResultDocument(pairedReads, name, "", stats, progressListener);
            docs.add(outputDocument);
        }
        // Every result gets the same stats text as its description.
        for (AnnotatedPluginDocument doc: docs) {
            doc.setFieldValue(DocumentField.DESCRIPTION_FIELD, stats.toString());
        }
        return docs;
    }

    /**
     * Looks for the linker at indexOfUMIEnd, then at shifts of 1 to maxShift, testing the later
     * position before the earlier one at each distance. A linker found i bases late means i extra
     * bases at the read start, which are trimmed off; one found i bases early is made up with i N
     * bases added at position 0. Returns the read itself when no shift is needed and null when no
     * position matches.
     */
    private NucleotideSequenceDocument tryShiftedCopy(NucleotideSequenceDocument read, int indexOfUMIEnd, String linkerSequence, int mismatches, int maxShift) throws DocumentOperationException {
        String s = read.getSequenceString();
        if (matchesWithin(s, indexOfUMIEnd, linkerSequence, mismatches)) {
            return read;
        }
        for (int i = 1; i <= maxShift; i++) {
            if (matchesWithin(s, indexOfUMIEnd + i, linkerSequence, mismatches)) {
                return trimSequence(read, i, 0);
            }
            // Example: a 10-base UMI with the linker found at 9 gets one N added in front, so the
            // linker again starts at 10.
            if (matchesWithin(s, indexOfUMIEnd - i, linkerSequence, mismatches)) {
                CharSequence extraBases = CharSequenceUtilities.repeatedCharSequence("N", i);
                SequenceAnnotationGenerator.AnnotationGeneratorResult result = new SequenceAnnotationGenerator.AnnotationGeneratorResult();
                result.addResidueAdjustment(new SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment(0,0,extraBases.toString()));
                DefaultSequenceDocument shiftedRead = SequenceUtilities.createSequenceCopyEditable(result.createNewSequenceWhenAppliedTo(read));
                if (read.getSequenceAnnotations().isEmpty()) {
                    shiftedRead.setAnnotations(Collections.emptyList());
                }
                // The adjusted copy keeps the original read name so output names are unchanged.
                shiftedRead.setName(read.getName());
                return (NucleotideSequenceDocument) shiftedRead;
            }
        }
        return null;
    }

    /**
     * Copies both reads with the barcode tag set on each and keeps the mate distances.
     */
    private AssemblerInput.Read tagReadWithUmi(AssemblerInput.Read readPair, String umi) {
        return new AssemblerInput.Read(tagSequence(readPair.getRead(), umi), tagSequence(readPair.getMate(), umi),
                readPair.getExpectedMateDistanceForRead(),
                readPair.getExpectedMateDistanceForMate(), null, null);
    }

    /**
     * A null mate stays null, so single reads keep an empty mate slot.
     */
    private DefaultNucleotideSequence tagSequence(NucleotideSequenceDocument read, String umi) {
        if (read == null) {
            return null;
        }
        DefaultNucleotideSequence defaultNucleotideSequence = (DefaultNucleotideSequence) SequenceUtilities.createSequenceCopyEditable(read);
        defaultNucleotideSequence.setFieldValue(barcodeField, umi);
        return defaultNucleotideSequence;
    }

    /**
     * For a pair the first value trims the read start and the second the mate start; for a single
     * read the first trims the start and the second the end.
     */
    private AssemblerInput.Read trimRead(AssemblerInput.Read readPair, int indexOfUMIEnd, int indexOfTSOEnd) {
        if (readPair.getMate() != null) {
            return new AssemblerInput.Read(trimSequence(readPair.getRead(), indexOfUMIEnd, 0), trimSequence(readPair.getMate(), indexOfTSOEnd, 0),
                    readPair.getExpectedMateDistanceForRead(),
                    readPair.getExpectedMateDistanceForMate(), null, null);
        } else {
            return new AssemblerInput.Read(trimSequence(readPair.getRead(), indexOfUMIEnd, indexOfTSOEnd), null, readPair.getExpectedMateDistanceForRead(),
                    readPair.getExpectedMateDistanceForMate(), null, null);
        }
    }

    /**
     * The extraction range is 1-based and keeps bases indexOfUMIEnd + 1 through length -
     * indexOfTSOEnd. Example: a 100-base read with 10 and 5 keeps bases 11 to 95, 85 bases; both 0
     * keep the whole read.
     */
    private NucleotideSequenceDocument trimSequence(NucleotideSequenceDocument read, int indexOfUMIEnd, int indexOfTSOEnd) {
        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(indexOfUMIEnd + 1, read.getSequenceLength() - indexOfTSOEnd).
                setCreateExtractionAnnotations(false).setOverrideName(read.getName());
        return (NucleotideSequenceDocument)SequenceExtractionUtilities.extract(read, options);
    }

    /**
     * Fails without comparing when the read is too short to hold the linker at that offset.
     */
    private boolean matchesWithin(String s, int indexOfUMIEnd, String TSO, int mismatches) {
        if (s.length() < indexOfUMIEnd + TSO.length()) {
            return false;
        }
        if (countMismatches(TSO, s, indexOfUMIEnd) <= mismatches) {
            return true;
        }
        return false;
    }

    /**
     * Compares the linker with the read base by base from the offset, ignoring case.
     */
    private static int countMismatches(String TSO, String s, int indexOfUMIEnd) {
        int mismatches = 0;
        for (int i = 0; i < TSO.length(); i++) {
            if (Character.toUpperCase(TSO.charAt(i)) != Character.toUpperCase(s.charAt(i + indexOfUMIEnd))) {
                mismatches++;
            }
        }
        return mismatches;
    }



    /**
     * Builds the list from the builder, names it, adds its read count to outputConsensusCount,
     * then rewrites sequence names through applyUmiNameCleanup, which returns a new document, so
     * the name is set again on the result.
     */
    private static AnnotatedPluginDocument buildResultDocument(SequenceListOnDisk.Builder builder, String name, String suffix, RunStats stats, ProgressListener progressListener) throws DocumentOperationException {
        CompositeProgressListener progressListener1 = new CompositeProgressListener(progressListener, 2);
        progressListener1.beginSubtask("Creating result list" + suffix);
        DefaultSequenceListDocument sequenceList = builder.toSequenceListDocument(progressListener1);
        sequenceList.setName(name + WITHOUT_DUPLICATES_SUFFIX + suffix);
        AnnotatedPluginDocument annotatedResult = DocumentUtilities.createAnnotatedPluginDocument(sequenceList);
        // Pairs count once here, as countSequencesInDocument counts reads rather than sequences.
        stats.outputConsensusCount += countSequencesInDocument(annotatedResult);

        progressListener1.beginSubtask("Setting UMI properties on result sequences" + suffix);
        annotatedResult = applyUmiNameCleanup(annotatedResult, progressListener1);
        annotatedResult.setName(sequenceList.getName());
        return annotatedResult;
    }


    /**
     * Example: "sample (A)" and "sample (B)" share "sample (", and stripping trailing "(" and
     * spaces gives "sample"; with no shared prefix the name becomes, for instance, "3 documents".
     * A single document keeps its full name.
     */
    private static String commonName(List<AnnotatedPluginDocument> annotatedDocuments) {
        String result = annotatedDocuments.get(0).getName();
        if (annotatedDocuments.size() == 1) {
            return result;
        }
        for (AnnotatedPluginDocument doc: annotatedDocuments) {
            result = commonPrefix(result, doc.getName());
        }
        while (result.length() > 0 && "( ".indexOf(result.charAt(result.length() - 1)) >= 0) {
            result = result.substring(0, result.length() - 1);
        }
        if (result.isEmpty()) {
            // this could happen if no common prefix.
            return annotatedDocuments.size() + " documents";
        }
        return result;
    }

    private static String commonPrefix(String a, String b) {
        int pos = 0;
        while (pos < a.length() && pos < b.length() && a.charAt(pos) == b.charAt(pos)) {
            pos++;
        }
        return a.substring(0, pos);
    }

    /**
     * Copies the read and its mate and names each "<name> (1 of 1 instance of UMI <key>)", the
     * form single-read sets get in place of a consensus name.
     */
    private static AssemblerInput.Read renameRead(AssemblerInput.Read pairedDocs, String barcode) {
        int number = 1;
        DefaultNucleotideSequence firstRead = (DefaultNucleotideSequence) SequenceUtilities.createSequenceCopyEditable(pairedDocs.getRead());
        firstRead.setName(buildUmiName(firstRead.getName(), number, number, barcode));
        NucleotideSequenceDocument secondRead = pairedDocs.getMate();
        if (secondRead != null) {
            DefaultNucleotideSequence secondCopy = (DefaultNucleotideSequence) SequenceUtilities.createSequenceCopyEditable(secondRead);
            secondRead = secondCopy;
            secondCopy.setName(buildUmiName(secondRead.getName(), number, number, barcode));
            return new AssemblerInput.Read(firstRead, secondCopy, pairedDocs.getExpectedMateDistanceForRead(),
                    pairedDocs.getExpectedMateDistanceForMate(), null, null);
        } else {
            return new AssemblerInput.Read(firstRead, null);
        }
    }

    /**
     * Rebuilds the list with every sequence replaced by an editable copy whose name went through
     * cleanUmiName; the new document keeps the old name.
     */
    private static AnnotatedPluginDocument applyUmiNameCleanup(AnnotatedPluginDocument doc, ProgressListener progressListener) throws DocumentOperationException {
        AnnotatedPluginDocument finalDoc = DocumentUtilities.createAnnotatedPluginDocument(((DefaultSequenceListDocument) doc.getDocument()).createNewDocumentByTransformingSequences(
                SequenceDocument.Alphabet.NUCLEOTIDE, new SequenceDocument.Transformer() {
                    public SequenceDocument transformSequence(SequenceDocument sequence) {
                        String newUmi = cleanUmiName(sequence.getName());
                        DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(sequence);
                        copy.setName(newUmi);
                        return copy;
                    }
                }, progressListener
        ));
        finalDoc.setName(doc.getName());
        return finalDoc;
    }

    /**
     * Counters, histograms and timestamps for one processed document, plus settings copied from
     * the options and the assembler and consensus options shared by the alignment helpers. The
     * operation's methods update the counters directly; the summary strings and the report are
     * built from them on demand.
     */
    private static class RunStats {
        private final boolean reportSingleUmiDifference;
        private final boolean reportPairedAndUnpaired;
        private final boolean reportAssemblyDiagnostics;
        private final int dontClusterPercent;
        private final int umiLength;
        private final int umiEndLength;
        private final String linkerSequence;

        /**
         * Filter and collapse counters; the filter ones only move in the pass whose
         * separatingBarcodes flag is true.
         */
        int shortReads = 0;
        int lowQualityReads = 0;
        int missingLinkerReads = 0;
        int smallIndelReads = 0;
        int singleReadSets = 0;
        int identicalOnlySets = 0;
        int nonIdenticalSets = 0;
        int alignmentsPerformed = 0;
        int umiSimilarityRejects = 0;
        int variableLengthSets = 0;
        int dissimilarSets = 0;
        int dissimilarReads = 0;
        /**
         * Accumulated nanoseconds spent in assembler runs and consensus building, shown inside
         * step 3 of timingReport.
         */
        long alignNanos;
        long consensusNanos;
        ConsensusOptions consensusOptions;
        Assembler assembler;
        /**
         * startNanos, taken at construction, is the zero point of every step time.
         */
        long startNanos = System.nanoTime();

        /**
         * System.nanoTime stamps; 0 means the step hasn't started, which timingReport uses to
         * decide which steps to print.
         */
        public long umiCollectEnd;
        public long alignStart;
        public long alignEnd;
        public long barcodeStart;
        public long barcodeCollectEnd;
        public long barcodeGroupStart;
        public long barcodeGroupEnd;

        /**
         * Looking up the assembler first makes a run fail before any read is touched when the
         * assembler can't be found.
         */
        public RunStats(NextgenBiologicsRemoveDuplicateUmisOptions options, List<AnnotatedPluginDocument> annotatedDocuments) throws DocumentOperationException {
            assembler = findDeNovoAssembler();
            consensusOptions = new ConsensusOptions(true, false, true, Boolean.TRUE, false, ConsensusOptions.VisibilityAndEnabledness.NotVisible, Boolean.FALSE);
            consensusOptions.j(true);
            reportPairedAndUnpaired = options.isReportPairedAndUnpaired();
            reportSingleUmiDifference = options.isReportSingleUmiDifference();
            reportAssemblyDiagnostics = options.isReportAssemblyDiagnostics();
            dontClusterPercent = options.getDontClusterPercent();
            umiLength = options.getUmiLength();
            // umiEndLength is nonzero only with UMIs on both ends; needsAlignment uses both
            // lengths to tell whether a difference lies inside a UMI region.
            umiEndLength = options.isUmiOnBothEnds() ? umiLength : 0;
            linkerSequence = options.getLinkerSequence();
            // totalReads counts a pair once, while totalSequences counts every sequence.
            totalReads = countSequencesInDocuments(annotatedDocuments);
            totalSequences = (int)SequenceUtilities.getNumberOfSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE);
        }

        public int totalReads;
        public int totalSequences;
        public int unfilteredReads;
        public int uniqueUmis;
        public int umiSets;
        public int outputReads;
        public long outputConsensusCount;

        public int uniqueBarcodes;
        public int barcodeSets;

        public k<Integer> readsPerBarcodeHistogram = new k<>();
        public k<Integer> readsPerUmiHistogram = new k<>();
        public k<Integer> consensusPerUmiHistogram = new k<>();

        public int barcodeListsSaved;
        public int barcodesExceedingThreshold;
        /**
         * Starts at Integer.MAX_VALUE so the first saved list sets it.
         */
        public int minBarcodeReads = Integer.MAX_VALUE;
        public int maxBarcodeReads;

        @Override
        public String toString() {

            return countsSummary() + "\n" + collapseSummary() + "\n" + histogramReport() + "\n" + timingReport();
        }

        private String histogramReport() {
            return histogramText("Reads Per UMI", readsPerUmiHistogram) + "\n" +
                   histogramText("Clusters Per UMI", consensusPerUmiHistogram) + "\n" +
                   histogramText("Reads per barcode", readsPerBarcodeHistogram);
        }

        /**
         * Prints key:value pairs, value from b, in ascending key order. With more than 200 keys
         * the output stops after index 90 and resumes at index 111, because i is set to 110 before
         * the loop increment, with " ... " in between; an empty histogram gives "".
         */
        private String histogramText(String label, k<Integer> histogram) {
            if (histogram.a().isEmpty()) {
                return "";
            }
            List<Integer> keys = new ArrayList<>(histogram.a());
            Collections.sort(keys);
            StringBuilder sb = new StringBuilder();
            int maxEntries = 200;
            for (int i = 0; i < keys.size(); i++) {
                Integer key = keys.get(i);
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(key).append(":").append(StringUtilities.commaFormat(histogram.b(key)));
                if (keys.size() > maxEntries && i == maxEntries / 2 - maxEntries / 20) {
                    i = maxEntries / 2 + maxEntries / 20;
                    sb.append(" ... ");
                }
            }
            return label + ": " + sb.toString();
        }

        /**
         * Step 1 is UMI grouping, step 2 similarity marking, step 3 consensus building and step 4
         * everything from there to the end of barcode grouping; barcode steps 1 to 4 are grouping,
         * marking, merging and saving. A step not yet finished is measured up to now.
         */
        private String timingReport() {
            long endNanos = System.nanoTime();
            String message = "Time Taken: " + formatMinutes(endNanos - startNanos) + " minutes";
            if (umiCollectEnd > 0) {
                message += " (step 1: "+ formatMinutes(umiCollectEnd - startNanos) + "; step 2: " + formatMinutes((alignStart > 0 ? alignStart : endNanos) - umiCollectEnd);
                if (alignStart > 0) {
                    message += "; step 3: " + formatMinutes((alignEnd > 0 ? alignEnd : endNanos) - alignStart) + " (align: " +
                    formatMinutes(alignNanos) + "; consensus: " + formatMinutes(consensusNanos) + ")";
                }
                if (alignEnd > 0) {
                    message += "; step 4: " + formatMinutes((barcodeCollectEnd > 0 ? barcodeCollectEnd : endNanos) - alignEnd);
                }
                message += ")";
            }
            if (barcodeCollectEnd > 0) {
                message += " (barcode step 1: " + formatMinutes(barcodeCollectEnd - barcodeStart) + "; barcode step 2: " + formatMinutes((barcodeGroupStart > 0 ? barcodeGroupStart : endNanos) - barcodeCollectEnd);
                if (barcodeGroupStart > 0) {
                    message += "; barcode step 3: " + formatMinutes((barcodeGroupEnd > 0 ? barcodeGroupEnd : endNanos) - barcodeGroupStart);
                }
                if (barcodeGroupEnd > 0) {
                    message += "; barcode step 4: " + formatMinutes(endNanos - barcodeGroupEnd);
                }
                message += ")";
            }
            return message;
        }

        /**
         * Example: 90,000,000,000 ns becomes 90,000 ms by integer division, then 90.0 s and "1.50"
         * minutes; parts under a millisecond are dropped.
         */
        private String formatMinutes(long nanos) {
            double duration = ((nanos / 1000) / 1000) / 1000.;
            duration = duration / 60.;
            return String.format("%1.2f", duration);
        }

        /**
         * Linker counts appear only when a linker is set, and UMI set and barcode counts only once
         * they are nonzero.
         */
        public String  countsSummary() {
            String message = String.format("%,d input reads. %,d short reads. %,d low quality reads", totalReads, shortReads, lowQualityReads);
            if (!linkerSequence.isEmpty()) {
                message += String.format(", %,d reads missing linker. %,d reads with small start indel", missingLinkerReads, smallIndelReads);
            }
            message += String.format(", %,d unfiltered reads. %,d unique UMIs. ", unfilteredReads, uniqueUmis);
            if (umiSets > 0) {
                message += String.format("%,d UMI sets. ", umiSets);
            }
            if (uniqueBarcodes > 0) {
                message += String.format("%,d unique barcodes, %,d barcode sets, %,d barcodes exceed threshold", uniqueBarcodes, barcodeSets, barcodesExceedingThreshold);
            }
            return message;
        }

        public String collapseSummary() {
            return String.format("%,d UMI sets with 1 read. %d UMI sets with identical reads only." +
                            " %,d UMI sets with non-identical reads." +
                            " %,d UMI sets with variable length reads." +
                            " %,d alignments performed." +
                            " %,d UMI sets contain reads less than %d%% similar." +
                            " %,d reads share a UMI with a read less than %d%% similar." +
                            " %,d reads after collapsing duplicates. ",
                    singleReadSets, identicalOnlySets, nonIdenticalSets, variableLengthSets, alignmentsPerformed,
                    dissimilarSets, dontClusterPercent,
                    dissimilarReads, dontClusterPercent,
                    outputReads);
        }



        /////////////////////////// Report ///////////////////////////////
        public TextDocument createReport() throws DocumentOperationException {
            // Serialises the report model as pretty-printed JSON into a temp file and wraps the
            // file as a plain text document; an IOException becomes a DocumentOperationException.
            try {
                File tmpFile = FileUtilities.createTempFile("tmp", true);
                String name = "UMI Stats Report";
                ChainRecord report = buildReportModel();
                final ObjectMapper objectMapper = createJsonMapper();
                objectMapper.writerWithDefaultPrettyPrinter().writeValue(tmpFile, report);
                return new TextDocument(tmpFile, name, TextDocument.Format.Plain);
            } catch (IOException e) {
                throw new DocumentOperationException("Failed to create report document.");
            }

        }

        /**
         * Builds four bar-chart records (QA counts, set summary, reads per set, consensus reads
         * per set) and a list of formatted totals; histogram entries are sorted by key.
         */
        private ChainRecord buildReportModel() {
            List<ResultRecord> results = new ArrayList<>();
            List<NamedCount> counts = new ArrayList<>();

            counts.add(new NamedCount("Total input sequences", totalSequences));
            counts.add(new NamedCount("Total reads (singles or pairs)", totalReads));
            // Only short reads are subtracted here; the next entry, unfilteredReads, is the number
            // of reads that produced a key.
            counts.add(new NamedCount("After discarding short reads", totalReads - shortReads));
            counts.add(new NamedCount("After discarding reads with high chance of error", unfilteredReads));
            counts.add(new NamedCount("After collapsing duplicates", outputReads));
            results.add(new ResultRecord("QA Summary", "", "BAR_CHART", counts, "QA step", "Count"));

            List<NamedCount> review = new ArrayList<>();
            review.add(new NamedCount("All sets", umiSets));
            review.add(new NamedCount("Sets with only 1 read", singleReadSets));
            review.add(new NamedCount("Sets with only identical reads", identicalOnlySets));
            review.add(new NamedCount("Sets with non-identical reads", nonIdenticalSets));
            review.add(new NamedCount("Sets with variable length reads", variableLengthSets));
            review.add(new NamedCount("Sets with reads less than " + dontClusterPercent + "% similiar", dissimilarSets));
            results.add(new ResultRecord("UMI Set Summary", "", "BAR_CHART", review, "", "Number of UMI Sets"));


            List<NamedCount> readsPerUmi = readsPerUmiHistogram.a().stream()
                    .sorted()
                    .map(key -> new NamedCount(key.toString(), readsPerUmiHistogram.b(key)))
                    .collect(Collectors.toList());

            List<NamedCount> clustersPerUmi = consensusPerUmiHistogram.a().stream()
                    .sorted()
                    .map(key -> new NamedCount(key.toString(), consensusPerUmiHistogram.b(key)))
                    .collect(Collectors.toList());

            results.add(new ResultRecord("Reads per UMI set", "", "BAR_CHART", readsPerUmi, "Number of reads (singles or pairs)", "Number of UMI sets"));
            results.add(new ResultRecord("Consensus sequences per UMI set", "", "BAR_CHART", clustersPerUmi, "Number of consensus sequences", "Number of UMI sets"));



            List<MotifInfo> summary = new ArrayList<>();

            summary.add(new MotifInfo("Total input sequences", StringUtilities.commaFormat(totalSequences)));
            summary.add(new MotifInfo("Total reads (unpaired single reads and sequence pairs)", StringUtilities.commaFormat(totalReads)));
            summary.add(new MotifInfo("Unique UMIs", StringUtilities.commaFormat(uniqueUmis)));
            summary.add(new MotifInfo("UMI sets", StringUtilities.commaFormat(umiSets)));
            summary.add(new MotifInfo("Output consensus sequences", StringUtilities.commaFormat(outputConsensusCount)));

            ChainRecord report = new ChainRecord("UMI report", "Note: Throughout this report the term 'Reads' refers to the combination of unpaired single reads and sequence pairs.", results, summary);

            return report;
        }
    }


    /**
     * Turns one set of reads into consensus reads. Each read or pair becomes an uppercase string
     * with "+" between mates, used to test identity and for needsAlignment. If no alignment is
     * needed all reads merge into one consensus; otherwise the reads are assembled to find
     * clusters, first mixed pairs and single reads, then remaining single reads, then pairs by
     * their forward and reverse clusters, each cluster giving one consensus read or pair.
     */
    private static List<AssemblerInput.Read> buildConsensusReads(List<AssemblerInput.Read> readPairs, RunStats stats, OperationCallback callback, String superSetName, int identicalCount, ProgressListener progressListener)
            throws DocumentOperationException {
        List<String> basesList = new ArrayList<>();

        List<NucleotideSequenceDocument> unpaired = new ArrayList<>();
        List<NucleotideSequenceDocument> mate1s = new ArrayList<>();
        List<NucleotideSequenceDocument> mate2s = new ArrayList<>();
        // Mate distances come from the last pair seen and are reused for every consensus pair
        // built.
        int readDistance = 0, mateDistance = 0;
        for (AssemblerInput.Read readPair : readPairs) {
            StringBuilder basesBuilder = new StringBuilder();

            NucleotideSequenceDocument read1 = readPair.getRead();
            basesBuilder.append(read1.getSequenceString().toUpperCase());

            NucleotideSequenceDocument read2 = readPair.getMate();
            if (read2 != null) {
                readDistance = readPair.getExpectedMateDistanceForRead();
                mateDistance = readPair.getExpectedMateDistanceForMate();

                basesBuilder.append('+').append(read2.getSequenceString().toUpperCase());
                mate1s.add(read1);
                mate2s.add(read2);
            } else {
                unpaired.add(read1);
            }
            basesList.add(basesBuilder.toString());
        }
        // A set that mixes pairs and single reads is saved as a diagnostic document when that
        // report option is on.
        if (mate1s.size() > 0 && unpaired.size() > 0) {
            if (stats.reportPairedAndUnpaired) {
                AnnotatedPluginDocument dd = DocumentUtilities.createAnnotatedPluginDocument(toSequenceListDocument(readPairs, ProgressListener.EMPTY));
                dd.setName("same UMI, paired and unpaired: " + dd.getName());
                callback.addDocument(dd, true, ProgressListener.EMPTY);
            }
        }

        // Identity is judged on the joined strings, so pairs count as identical only when both
        // mates match.
        if (basesList.stream().distinct().count() == 1) {
            stats.identicalOnlySets++;
        } else {
            stats.nonIdenticalSets++;
        }

        // A mix of pairs and single reads always needs alignment, because the "+" sits at a
        // different position (indexOf gives -1 for single reads), so the non-aligned branch only
        // sees all-single or all-paired sets.
        if (needsAlignment(basesList, stats, callback, readPairs)) {
            List<AssemblerInput.Read> result = new ArrayList<>();
            // the reads differ, so assemble them to find the clusters within this set.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 4);
            compositeProgressListener.beginSubtask();
            // In a mixed set, first mates, second mates and single reads are assembled together so
            // clusters spanning both kinds can be found.
            if (mate1s.size() > 0 && unpaired.size() > 0) {
                // mixed group of paired and unpaired reads.

                List<NucleotideSequenceDocument> alignedDocs = new ArrayList<>(mate1s);
                alignedDocs.addAll(mate2s);
                // Index layout of alignedDocs: 0 to m-1 are first mates, m to 2m-1 the second
                // mates in the same order, and from firstUnpaired = 2m the single reads. Example
                // with m = 3: pair 1 has its mates at 1 and 4, and the first single read is at 6.
                int firstUnpaired = alignedDocs.size();
                alignedDocs.addAll(unpaired);

                List<Set<Integer>> alignedDocSets = new ArrayList<>();
                List<NucleotideSequenceDocument> alignedSet = new ArrayList<>();

                alignSequences(alignedDocs, callback, stats, alignedDocSets, alignedSet, compositeProgressListener);

                Set<Integer> unpairedUsed = new LinkedHashSet<>();
                Set<Integer> pairedUsed = new LinkedHashSet<>();

                GeneralUtilities.println("sets=" + alignedDocSets);
                // Only clusters holding a single read are merged here; clusters of mates alone are
                // left to the paired step below.
                for (Set<Integer> thisSet : alignedDocSets) {
                    // this set may have reads from the pair and unpaired
                    String unpairedDocName = "";
                    boolean hasUnpaired = false;
                    for (Integer index : thisSet) {
                        int unpairedIndex = index - firstUnpaired;
                        if (unpairedIndex >= 0) {
                            if (!hasUnpaired) {
                                unpairedDocName = unpaired.get(unpairedIndex).getName();
                            }
                            hasUnpaired = true;
                        }
                    }
                    if (!hasUnpaired) {
                        continue;
                    }

                    List<NucleotideSequenceDocument> docsInThisSet = new ArrayList<>();

                    // A single read is always used; a mate is used only if its partner is in the
                    // same cluster, so pairs split across clusters stay out of this merge.
                    for (Integer index : thisSet) {
                        boolean isMate1 = index < mate1s.size();
                        boolean isUnpaired = index >= firstUnpaired;
                        boolean use = false;
                        if (isUnpaired) {
                            unpairedUsed.add(index - firstUnpaired);
                            use = true;
                        } else if (isMate1) {
                            // Example with m = 3: the first mate at index 1 is used only if index
                            // 4 is also in the set.
                            if (thisSet.contains(mate1s.size() + index)){
                                pairedUsed.add(index);
                                use = true;
                            }
                        } else {
                            int mate1Index = index - mate1s.size();
                            if (thisSet.contains(mate1Index)){
                                pairedUsed.add(mate1Index);
                                use = true;
                            }
                        }

                        if (use) {
                            docsInThisSet.add(alignedSet.get(index));
                        }
                    }
                    // The whole cluster becomes one single read, so pairs merged with single reads
                    // are output as unpaired consensus.
                    NucleotideSequenceDocument mergedRead = assembleConsensus(docsInThisSet, stats, unpairedDocName, superSetName, unpairedUsed.size() + pairedUsed.size(), identicalCount);
                    result.add(new AssemblerInput.Read(mergedRead, null));

                }
                GeneralUtilities.println("unpaired used:" + unpairedUsed);
                GeneralUtilities.println("paired used:" + pairedUsed);
                // Used reads are dropped so the following steps only see reads left out of any
                // mixed cluster; removing the same pair indices from mate1s and mate2s keeps mates
                // at matching positions.
                unpaired = withoutIndices(unpaired, unpairedUsed);
                mate1s = withoutIndices(mate1s, pairedUsed);
                mate2s = withoutIndices(mate2s, pairedUsed);
            }
            compositeProgressListener.beginSubtask();
            // Remaining single reads are assembled on their own, and each cluster becomes one
            // consensus named after its first member.
            if (!unpaired.isEmpty()) {
                List<Set<Integer>> singleAlignedDocSets = new ArrayList<>();
                List<NucleotideSequenceDocument> alignedSingleSet = new ArrayList<>();
                alignSequences(unpaired, callback, stats, singleAlignedDocSets, alignedSingleSet, compositeProgressListener);
                // these are the reads to try and merge
                for (Set<Integer> indexes : singleAlignedDocSets) {
                    List<NucleotideSequenceDocument> docs = new ArrayList<>();
                    for (Integer index : indexes) {
                        NucleotideSequenceDocument aligned = alignedSingleSet.get(index);
                        docs.add(aligned);
                    }
                    NucleotideSequenceDocument mergedRead = assembleConsensus(docs, stats, unpaired.get(indexes.iterator().next()).getName(), superSetName, docs.size(), identicalCount);
                    result.add(new AssemblerInput.Read(mergedRead, null));
                }
            }
            // First and second mates are assembled separately; index i refers to the same pair in
            // both lists.
            if (!mate1s.isEmpty()) {
                List<Set<Integer>> forwardAlignedDocSets = new ArrayList<>();
                List<NucleotideSequenceDocument> alignedForwardSet = new ArrayList<>();
                compositeProgressListener.beginSubtask();
                alignSequences(mate1s, callback, stats, forwardAlignedDocSets, alignedForwardSet, compositeProgressListener);

                List<Set<Integer>> reverseAlignedDocSets = new ArrayList<>();
                List<NucleotideSequenceDocument> alignedReverseSet = new ArrayList<>();
                compositeProgressListener.beginSubtask();
                alignSequences(mate2s, callback, stats, reverseAlignedDocSets, alignedReverseSet, compositeProgressListener);
                // each pair whose mates fall in both a forward set and a reverse set is merged with the others there.
                for (Set<Integer> forwardSet : forwardAlignedDocSets) {
                    // Each forward cluster is crossed with each reverse cluster, and the shared
                    // pair indices form one consensus pair. Example: forward sets {0,1,2} and {3}
                    // with reverse sets {0,1} and {2,3} give consensus pairs from {0,1}, {2} and
                    // {3}.
                    for (Set<Integer> reverseSet : reverseAlignedDocSets) {
                        Set<Integer> intersection = new LinkedHashSet<>(reverseSet);
                        intersection.retainAll(forwardSet);
                        if (!intersection.isEmpty()) {
                            List<NucleotideSequenceDocument> forwardDocs = new ArrayList<>();
                            List<NucleotideSequenceDocument> reverseDocs = new ArrayList<>();
                            for (Integer index : intersection) {
                                forwardDocs.add(alignedForwardSet.get(index));
                                reverseDocs.add(alignedReverseSet.get(index));

                            }
                            // Both consensus names come from the first shared pair's original
                            // mates.
                            int firstIndex = intersection.iterator().next();
                            NucleotideSequenceDocument mate1 = assembleConsensus(forwardDocs, stats, mate1s.get(firstIndex).getName(), superSetName, forwardDocs.size(), identicalCount);
                            NucleotideSequenceDocument mate2 = assembleConsensus(reverseDocs, stats, mate2s.get(firstIndex).getName(), superSetName, reverseDocs.size(), identicalCount);
                            result.add(new AssemblerInput.Read(mate1, mate2, readDistance, mateDistance, null, null));
                        }
                    }
                }
            }

            // More than one output marks the set as dissimilar and adds all of its reads to the
            // dissimilar read count.
            if (result.size() > 1) {
                stats.dissimilarSets++;
                stats.dissimilarReads += identicalCount;
            }
            return result;

        } else {
            // Mixed sets never reach this branch, so a non-empty unpaired list means every read is
            // single.
            if (!unpaired.isEmpty()) {
                NucleotideSequenceDocument firstDoc = unpaired.get(0);
                NucleotideSequenceDocument doc = assembleConsensus(unpaired, stats, firstDoc.getName(), superSetName, unpaired.size(), identicalCount);
                return Collections.singletonList(new AssemblerInput.Read(doc, null));
            } else {
                NucleotideSequenceDocument firstDoc = mate1s.get(0);
                NucleotideSequenceDocument unalignedDocs = assembleConsensus(mate1s, stats, firstDoc.getName(), superSetName, mate1s.size(), identicalCount);
                NucleotideSequenceDocument mate2 = assembleConsensus(mate2s, stats, mate2s.get(0).getName(), superSetName, mate2s.size(), identicalCount);
                return Collections.singletonList(new AssemblerInput.Read(unalignedDocs, mate2, readDistance, mateDistance, null, null));
            }
        }
    }

    /**
     * Indices refer to positions in docs; order of the kept items is preserved.
     */
    private static List<NucleotideSequenceDocument> withoutIndices(List<NucleotideSequenceDocument> docs, Set<Integer> indicesToRemove) {
        List<NucleotideSequenceDocument> kept = new ArrayList<>();
        for (int i = 0; i < docs.size(); i++) {
            if (!indicesToRemove.contains(i)) {
                kept.add(docs.get(i));
            }
        }
        return kept;
    }

    /**
     * A single sequence is returned without gaps under a "1 of identicals" name. Otherwise the
     * sequences, either assembler output or reads of equal length, form an alignment whose
     * consensus loses up to 2 leading gap columns and is named with uniques of identicals.
     */
    private static NucleotideSequenceDocument assembleConsensus(List<? extends SequenceDocument> docs, RunStats
            stats, String name, String superSetName, int uniques, int identicals) throws DocumentOperationException {
        String newName = name;
        if (docs.size() == 1) {
            SequenceDocument singleSequenceDoc = docs.get(0);
            DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(SequenceExtractionUtilities.removeGaps(singleSequenceDoc));
            copy.setName(buildUmiName(newName, 1, identicals, superSetName));
            return (NucleotideSequenceDocument) copy;
        }
        // The alignment is built straight from the given sequences without further aligning, so
        // they must already share columns.
        DefaultAlignmentDocument alignment = new DefaultAlignmentDocument("", docs.toArray(new SequenceDocument[docs.size()]));

        // Time spent building the consensus goes into consensusNanos for timingReport.
        long startConsensus = System.nanoTime();
        DefaultSequenceDocument consensus = f.a(alignment, stats.consensusOptions, ProgressListener.EMPTY);
        stats.consensusNanos += System.nanoTime() - startConsensus;
        // The leading gap count is taken from the alignment and applied to the consensus sequence.
        int startGapColumns = leadingGapColumns(alignment);
        if (startGapColumns > 0) {
            // drop at most 2 leading gap columns from the consensus
            if (startGapColumns > 2) {
                startGapColumns = 2;
            }
            // Example: 3 leading gap columns are capped at 2, so the extraction starts at 1-based
            // position 3.
            SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(startGapColumns + 1, consensus.getSequenceLength());

            options.setMustGenerateDefaultSequenceDocument(true);
            options.setCreateExtractionAnnotations(false);
            consensus = (DefaultSequenceDocument) SequenceExtractionUtilities.extract(consensus, options);
        }
        consensus.setName(buildUmiName(newName, uniques, identicals, superSetName));
        return (NucleotideSequenceDocument) consensus;
    }

    /**
     * Counts columns from the start in which more than half the sequences have '-', stopping at
     * the first column with half or fewer. Example with 5 sequences: a column with 3 gaps counts,
     * one with 2 ends the count.
     */
    private static int leadingGapColumns(SequenceAlignmentDocument alignmentDoc) {
        int index = 0;
        int length = alignmentDoc.getSequence(0).getSequenceLength();
        int numberOfSequences = alignmentDoc.getNumberOfSequences();
        while (index < length) {
            int gapCount = 0;
            for (int i = 0; i < numberOfSequences; i++) {
                if (alignmentDoc.getSequence(i).getCharSequence().charAt(index) == '-') {
                    gapCount++;
                }
            }
            if (gapCount <= alignmentDoc.getNumberOfSequences() / 2) {
                break;
            }
            index++;
        }


        return index;
    }

    /**
     * Turns underscore forms of the name pieces back into spaced forms. Example:
     * "x_(2_of_3_instances_of_UMI_AC)" becomes "x (2 of 3 instances of UMI AC)" after the three
     * replacements, while the single-instance prefix is replaced as a whole. Every occurrence is
     * replaced, including any elsewhere in the name.
     */
    private static String cleanUmiName(String sequenceName) {
        if (sequenceName.contains(INSTANCES_OF_UMI.replace(' ', '_'))) {
            sequenceName = sequenceName.replace(INSTANCES_OF_UMI.replace(' ', '_'), INSTANCES_OF_UMI);
            sequenceName = sequenceName.replace(OPEN_PAREN.replace(' ', '_'), OPEN_PAREN);
            sequenceName = sequenceName.replace(OF_SEPARATOR.replace(' ', '_'), OF_SEPARATOR);
        } else if (sequenceName.contains(SINGLE_INSTANCE_PREFIX.replace(' ', '_'))) {
            sequenceName = sequenceName.replace(SINGLE_INSTANCE_PREFIX.replace(' ', '_'), SINGLE_INSTANCE_PREFIX);
        }
        return sequenceName;
    }

    /**
     * Example: "read7", 4, 6 and "GTGA+GGCA" give "read7 (4 of 6 instances of UMI GTGA+GGCA)"; any
     * count of 1 or less gives "read7 (1 of 1 instance of UMI GTGA+GGCA)" whatever the instance
     * number.
     */
    private static String buildUmiName(String name, int instance, int instanceCount, String umi) {
        if (instanceCount > 1) {
            return name + OPEN_PAREN + instance + OF_SEPARATOR + instanceCount + INSTANCES_OF_UMI + umi + CLOSE_PAREN;
        }
        return name + SINGLE_INSTANCE_PREFIX + umi + CLOSE_PAREN;
    }

    /**
     * Parsed form of a name made by buildUmiName; instances are created only through parse.
     */
    public static class ParsedUmiName {
        String umi;
        int instanceNumber;
        int instanceCount;
        String originalName;

        /**
         * Trace: "read7 (4 of 6 instances of UMI GTGA+GGCA) (reversed)" drops the " (reversed)",
         * finds left "read7 (4 of 6", reads 4 and 6 between the last " (" and the last " of ", and
         * takes the UMI up to the first ")", giving umi "GTGA+GGCA" and name "read7 (reversed)".
         * Names in neither form, non-numeric counts or a missing ")" give null.
         */
        public static ParsedUmiName parse(String name) {
            // parses names like
            // name (4 of 6 instances of UMI GTGA+GGCA), or
            // name (1 of 1 instance of UMI GTGA+GGCA),
            // either of which may end with " (reversed)"

            boolean reversed = name.endsWith(" (reversed)");
            if (reversed) {
                name = name.substring(0, name.length() - " (reversed)".length());
            }

            String umiAndOtherAttributes;
            int instanceNumber = 1;
            int instanceCount = 1;
            String baseName;
            if (name.indexOf(INSTANCES_OF_UMI) >= 0) {
                umiAndOtherAttributes = name.substring(name.indexOf(INSTANCES_OF_UMI) + INSTANCES_OF_UMI.length());
                String left = name.substring(0, name.indexOf(INSTANCES_OF_UMI));
                int openParen = left.lastIndexOf(OPEN_PAREN);
                int ofPos = left.lastIndexOf(OF_SEPARATOR);
                if (openParen < 0 || ofPos < 0) {
                    return null;
                }

                try {
                    instanceNumber = Integer.parseInt(left.substring(openParen + OPEN_PAREN.length(), ofPos));
                    instanceCount = Integer.parseInt(left.substring(ofPos + OF_SEPARATOR.length()));
                } catch (NumberFormatException nfe) {
                    return null;
                }
                baseName = left.substring(0, openParen);

            } else if (name.indexOf(SINGLE_INSTANCE_PREFIX) >= 0) {
                umiAndOtherAttributes = name.substring(name.indexOf(SINGLE_INSTANCE_PREFIX) + SINGLE_INSTANCE_PREFIX.length());
                baseName = name.substring(0, name.indexOf(SINGLE_INSTANCE_PREFIX));
            } else {
                return null;
            }

            int parenPos = umiAndOtherAttributes.indexOf(CLOSE_PAREN);
            if (parenPos < 0) {
                return null;
            }

            String umi = umiAndOtherAttributes.substring(0, parenPos);
            baseName += reversed ? " (reversed)" : "";
            return new ParsedUmiName(umi, instanceNumber, instanceCount, baseName);
        }

        private ParsedUmiName(String umi, int instanceNumber, int instanceCount, String baseName) {
            this.umi = umi;
            this.instanceNumber = instanceNumber;
            this.instanceCount = instanceCount;
            this.originalName = baseName;
        }

    }

    /**
     * The assembler's output sequences carry their input index as name, set in alignSequences;
     * each index joins this set, and the returned sequence is stored at that index in
     * outputUnalignedDocs, replacing the null placeholder.
     */
    private static void recordAlignedSet(List<Set<Integer>> alignedSet, List<NucleotideSequenceDocument> outputUnalignedDocs, List<SequenceDocument> alignedDocs) {
        Set<Integer> indexSet = new LinkedHashSet<>(alignedDocs.size());
        for (SequenceDocument doc : alignedDocs) {
            String name = doc.getName();
            // A trailing " (reversed)" is removed before the index is parsed.
            if (name.endsWith(" (reversed)")) {
                name = name.substring(0, name.length() - " (reversed)".length());
            }
            int index = Integer.parseInt(name);
            indexSet.add(index);
            outputUnalignedDocs.set(index, (NucleotideSequenceDocument) doc);
        }
        alignedSet.add(indexSet);
    }

    /**
     * Assembles the reads and reports every contig, and every unused read, as a set of input
     * indices in alignedSet, with the returned copy of each read placed at its index in
     * outputUnalignedDocs. Both lists must start empty, since indices are positions in readSeqs.
     * Afterwards every index must be filled and the sequences across all sets must add up to the
     * input count, or an IllegalStateException is thrown.
     */
    private static void alignSequences(List<NucleotideSequenceDocument> readSeqs, OperationCallback callback, RunStats stats, List<Set<Integer>> alignedSet, List<NucleotideSequenceDocument> outputUnalignedDocs, ProgressListener progressListener) throws DocumentOperationException {
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        // Empty input adds no sets.
        if (readSeqs.isEmpty()) {
            return;
        }
        // One read forms the set {0} and is stored as it is, without running the assembler.
        if (readSeqs.size() == 1) {
            alignedSet.add(Collections.singleton(0));
            outputUnalignedDocs.add(readSeqs.get(0));
            return;
        }
        List<SequenceDocument> alignedDocs = new ArrayList<>();
        if (readSeqs.size() > 10) {
            GeneralUtilities.println("align " + readSeqs.size() + " sequences");
        }

        // Copies are renamed to their index so recordAlignedSet can map results back; the null
        // entries reserve one slot per read.
        for (int i = 0; i < readSeqs.size(); i++) {
            DefaultNucleotideSequence copy = (DefaultNucleotideSequence) SequenceUtilities.createSequenceCopyEditable(readSeqs.get(i));
            copy.setName("" + i);
            alignedDocs.add(copy);
            outputUnalignedDocs.add(null);
        }

        AssemblerInput input = new AssemblerInput(Collections.emptyList(), alignedDocs, null);
        input.setGenerateContigs(true);
        input.setSaveUnusedReads(true);

        Options options = stats.assembler.getOptions(null, new AssemblerInput.Properties(alignedDocs.size()));
        options.setStringValueOrFail("sensitivity", "highest");
        options.setStringValueOrFail("sensitivity", "custom");
        options.setStringValueOrFail("applyMinOverlapPercentageIdentical", "true");

        // Example: dontClusterPercent 98 demands 98 percent identical overlap and allows 100 - 98
        // = 2 mismatches.
        options.setStringValueOrFail("minOverlapPercentageIdentical", "" + stats.dontClusterPercent);
        options.setStringValueOrFail("maxMismatches", "" + (100 - stats.dontClusterPercent));
        options.setStringValueOrFail("dontMergeVariantContigs", "false");

        int minLength = Integer.MAX_VALUE;
        for (NucleotideSequenceDocument alignedDoc : (List<NucleotideSequenceDocument>) (List) alignedDocs) {
            minLength = Math.min(minLength, alignedDoc.getSequenceLength());
        }
        options.setStringValueOrFail("applyMinOverlap", "true");
        // The minimum overlap is three quarters of the shortest read in integer arithmetic, so a
        // shortest read of 150 gives 112.
        options.setStringValueOrFail("minOverlap", "" + minLength * 3 / 4);

        // One-element arrays let the anonymous callback update counters that the method reads
        // after assembly.
        int[] totalInputDocs = new int[]{0};
        int[] contigs = new int[]{0};

        // Starts at 1, meaning 100 percent, and only drops when diagnostics are on, since
        // similarity is computed only then.
        double[] minPercentSimilar = new double[]{1};
        Assembler.Callback assemblyCallback = new Assembler.Callback() {
            public void addContigDocument(SequenceAlignmentDocument sequenceAlignmentDocument, NucleotideSequenceDocument contig, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, ProgressListener progressListener) {
                recordAlignedSet(alignedSet, outputUnalignedDocs, sequenceAlignmentDocument.getSequences());
                if (stats.reportAssemblyDiagnostics) {
                    minPercentSimilar[0] = Math.min(minPercentSimilar[0], SequenceAlignmentStatistics.getSimilarity(sequenceAlignmentDocument, ProgressListener.EMPTY).getSimilarityFraction());
                }
                contigs[0]++;
                totalInputDocs[0] += sequenceAlignmentDocument.getNumberOfSequences();
            }

            // A read with a mate raises IllegalStateException, as the input built above holds
            // single sequences only.
            public void addUnusedRead(AssemblerInput.Read read, ProgressListener progressListener) {
                SequenceDocument doc = read.getRead();
                recordAlignedSet(alignedSet, outputUnalignedDocs, Collections.singletonList(doc));
                // an unused read forms a set of its own
                contigs[0]++;
                totalInputDocs[0]++;
                if (read.getMate() != null) {
                    throw new IllegalStateException("paired reads shouldn't appear here");
                }
            }
        };
        long startAligning = System.nanoTime();
        stats.assembler.assemble(options, input, progressListener, assemblyCallback);

        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // Any index still null means the assembler reported fewer sequences than it was given.
        for (int i = 0; i < outputUnalignedDocs.size(); i++) {
            NucleotideSequenceDocument d = outputUnalignedDocs.get(i);
            if (d == null) {
                throw new IllegalStateException("Failed to find aligned sequence at index " + i);
            }
        }
        long timeSpent = System.nanoTime() - startAligning;

        stats.alignNanos += timeSpent;
        // Contig members plus unused reads must equal the number of inputs.
        if (totalInputDocs[0] != alignedDocs.size()) {
            throw new IllegalStateException();
        }


        // The similarity fraction becomes a percentage for comparison with dontClusterPercent.
        double percentDifference = minPercentSimilar[0] * 100.;
        int contigCount = contigs[0];

        // With diagnostics on, one of three documents is saved: for several contigs; for one
        // contig whose similarity lies from the threshold up to 2 points above it, for example 98
        // up to under 100 with threshold 98; or for one contig below the threshold.
        if (contigCount > 1) {
            if (stats.reportAssemblyDiagnostics) {
                AnnotatedPluginDocument d = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(readSeqs));
                d.setName("same UMI, assembled into " + contigCount + " contigs: " + d.getName());
                callback.addDocument(d, true, ProgressListener.EMPTY);
            }
        } else if (percentDifference < stats.dontClusterPercent + 2 && percentDifference >= stats.dontClusterPercent) {
            if (stats.reportAssemblyDiagnostics) {
                AnnotatedPluginDocument d = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(readSeqs));
                d.setName("same UMI single contig, borderline differences (" + String.format("%1.2f", percentDifference) + "%): " + d.getName());
                callback.addDocument(d, true, ProgressListener.EMPTY);
            }
        } else if (percentDifference < stats.dontClusterPercent) {
            if (stats.reportAssemblyDiagnostics) {
                AnnotatedPluginDocument d = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(readSeqs));
                d.setName("same UMI single contig, excessive differences (" + String.format("%1.2f", percentDifference) + "%): " + d.getName());
                callback.addDocument(d, true, ProgressListener.EMPTY);

            }
        }
    }

    /**
     * The assembler is found by its unique id among the registered assemblers; none found throws.
     */
    private static Assembler findDeNovoAssembler() throws DocumentOperationException {
        for (Assembler assembler : PluginUtilities.getAssemblers()) {
            if (assembler.getUniqueId().equals("Geneious.deNovo")) {
                return assembler;
            }
        }
        throw new DocumentOperationException("Can't find Geneious `novo assembler");
    }

    /**
     * Decides whether a set can be merged directly or must be assembled. Strings of another
     * length, or with "+" at another position, always need alignment. Otherwise each column is
     * compared across all strings, and alignment is needed if any window of 5 columns holds more
     * than 2 differing columns or the fraction of differing columns exceeds 1 - dontClusterPercent
     * / 100. Each true answer increments alignmentsPerformed.
     */
    private static boolean needsAlignment(List<String> bases, RunStats stats, OperationCallback callback, List<AssemblerInput.Read> unmergedReadSet) throws DocumentOperationException {
        int alignLength = bases.get(0).length();
        boolean sameLength = true;

        for (String onePair : bases) {
            // reads of another length, or with the '+' separator elsewhere, must be aligned
            boolean isSameLength = onePair.length() == alignLength &&
                    onePair.indexOf('+') == bases.get(0).indexOf('+');
            sameLength = sameLength && isSameLength;
        }
        if (!sameLength) {
            stats.alignmentsPerformed++;
            stats.variableLengthSets++;
            return true;
        }

        // largeProblemCount counts each differing column once; singleProblemCount counts those
        // inside the UMI length at the start or the end UMI length at the end.
        int largeProblemCount = 0;
        int singleProblemCount = 0;
        for (int start1 = 0; start1 < alignLength; start1++) {
            // count differing positions within a window of 5 starting here.
            int problemCount = 0;
            // Example: differing columns 10, 12 and 13 put 3 differences in the window starting at
            // 10, more than 2, so the set is aligned.
            for (int offset = start1; offset < alignLength && offset < start1 + 5; offset++) {
                boolean allMatching = true;
                for (String onePair : bases) {
                    allMatching = allMatching && onePair.charAt(offset) == bases.get(0).charAt(offset);
                }
                if (!allMatching) {
                    if (offset == start1) {
                        largeProblemCount++;
                        if (offset < stats.umiLength || offset >= alignLength - stats.umiEndLength) {
                            singleProblemCount++;
                        }
                    }
                    problemCount++;
                }
            }

            if (problemCount > 2) {
                stats.alignmentsPerformed++;
                return true;
            }

        }
        // Exactly one differing column, and it lies in a UMI region: the set can be saved as a
        // diagnostic document, and it still goes on to the fraction test.
        if (singleProblemCount == 1 && largeProblemCount == 1) {
            // the only differing position is within the UMI section.
            if (stats.reportSingleUmiDifference) {
                AnnotatedPluginDocument dd = DocumentUtilities.createAnnotatedPluginDocument(toSequenceListDocument(unmergedReadSet, ProgressListener.EMPTY));
                dd.setName("Identical apart from single UMI difference: " + dd.getName());
                callback.addDocument(dd, true, ProgressListener.EMPTY);
            }
        }
        // A fraction, not a percentage. Example: 150 columns with 4 differing give 0.0267, above
        // the 0.02 allowed at 98 percent, so the set is aligned.
        double percentDifference = (double) largeProblemCount / alignLength;
        if (percentDifference > (1.0 - stats.dontClusterPercent / 100.)) {
            stats.alignmentsPerformed++;
            stats.umiSimilarityRejects++;
            return true;
        }
        return false;
    }

    /**
     * Writes every read, paired or single, into one on-disk builder, giving a single list
     * document.
     */
    static DefaultSequenceListDocument toSequenceListDocument(List<AssemblerInput.Read> readPairs, ProgressListener progressListener) throws DocumentOperationException {
        final SequenceListOnDisk.Builder sequencesListOnDiskBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        for (AssemblerInput.Read readPair: readPairs){
            addReadToBuilders(sequencesListOnDiskBuilder, sequencesListOnDiskBuilder, readPair);
        }
        return sequencesListOnDiskBuilder.toSequenceListDocument(progressListener);
    }

    /**
     * Lists the UMIs close to the given one.
     * @param umi the combined umi
     * @param consensusForwardUmi most common UMI read one base longer, or empty
     * @param consensusReverseUmi most common UMI read two bases longer, or empty
     * @param fuzzyUmis whether to look for neighbours at all
     * @return the neighbouring UMIs, without umi itself; empty unless fuzzyUmis
     */
    static Set<String> umiNeighbors(String umi, String consensusForwardUmi, String consensusReverseUmi, boolean fuzzyUmis) {
        // Substitutions use A, C, G, T and N at every position except the separator, and a shift
        // prepends one of those bases while dropping the last base of that part. Example: unpaired
        // "AC" gives CC, GC, TC, NC, AA, AG, AT and AN by substitution and CA, GA, TA and NA by
        // shifting, AA being present already.
        if (!fuzzyUmis) {
            return Collections.emptySet();
        }
        char[] nucs = "ACGTN".toCharArray();
        Set<String> result = new LinkedHashSet<>();
        boolean paired = false;
        for (int i = 0; i < umi.length(); i++) {
            if (umi.charAt(i) == PAIR_SEPARATOR_CHAR) {
                paired = true;
                continue;
            }
            for (char nuc : nucs) {
                if (nuc != umi.charAt(i)) {
                    result.add(umi.substring(0, i) + nuc + umi.substring(i + 1));
                }
            }
        }
        if (paired) {
            // Only the first separator counts; the two shift lines move the forward or the reverse
            // part right by one base. Example: "AC+GT" with N gives "NA+GT" and "AC+NG".
            int indexOfUmiSeparator = umi.indexOf(PAIR_SEPARATOR_CHAR);
            for (char nuc : nucs) {
                // each side shifted by one base
                result.add(nuc + umi.substring(0, indexOfUmiSeparator - 1) + umi.substring(indexOfUmiSeparator));
                result.add(umi.substring(0, indexOfUmiSeparator + 1) + nuc + umi.substring(indexOfUmiSeparator + 1, umi.length() - 1));
            }

            if (consensusForwardUmi.length() > 0) {
                // the one base longer UMI, shifted, on either side
                int forwardSplit = consensusForwardUmi.indexOf(PAIR_SEPARATOR_CHAR);
                // The forward consensus has one extra base per part, and dropping the first base
                // of a part lines it up with this key. Example: umi "AC+GT" and consensus
                // "TAC+GTA" give "AC+GT", later removed as the key itself, and "AC+TA".
                result.add(consensusForwardUmi.substring(1, forwardSplit + 1) + umi.substring(indexOfUmiSeparator + 1));
                result.add(umi.substring(0, indexOfUmiSeparator + 1) + consensusForwardUmi.substring(1 + forwardSplit + 1));
            }
            if (consensusReverseUmi.length() > 0) {
                // the two bases longer UMI, shifted, on either side
                int reverseSplit = consensusReverseUmi.indexOf(PAIR_SEPARATOR_CHAR);
                // Same with two extra bases: "GTAC+GTAA" gives "AC+GT" and "AC+AA" for umi
                // "AC+GT".
                result.add(consensusReverseUmi.substring(2, reverseSplit + 1) + umi.substring(indexOfUmiSeparator + 1));
                result.add(umi.substring(0, indexOfUmiSeparator + 1) + consensusReverseUmi.substring(2 + reverseSplit + 1));
            }
        } else {
            // An unpaired key is shifted as a whole. Example: consensus "TAC" for "AC" gives "AC",
            // and "GTAC" from the two-base consensus gives "AC".
            for (char nuc : nucs) {
                result.add(nuc + umi.substring(0, umi.length() - 1));
            }
            if (consensusForwardUmi.length() > 0) {
                // the one base longer UMI, shifted by one
                result.add(consensusForwardUmi.substring(1));
            }

            if (consensusReverseUmi.length() > 0) {
                // the two bases longer UMI, shifted by two
                result.add(consensusReverseUmi.substring(2));
            }
        }
        // The key itself is removed so a group never lists itself as a neighbour.
        result.remove(umi);
        return result;
    }



    /**
     * combined is the map key; forward and reverse are the parts saveBarcodeGroups uses to adjust
     * trims. The one-argument form stores the whole string as forward with an empty reverse.
     */
    public static class UmiKey {
        String combined;
        String forward;
        String reverse;

        public UmiKey(String forwardAndReverseUmi) {
            this.combined = forwardAndReverseUmi;
            forward = forwardAndReverseUmi;
            reverse = "";
        }

        public UmiKey(String forwardUmi, String reverseUmi) {
            this.forward = forwardUmi;
            this.reverse = reverseUmi;
            combined = forwardUmi + PAIR_SEPARATOR_CHAR + reverseUmi;
        }
    }

    /**
     * distance is the quality sum over the key bases; reversed records that the two parts were
     * swapped for orientation.
     */
    private static class Candidate {
        UmiKey key;

        double distance;
        private boolean reversed;

        public Candidate(String s, double distanceSum) {
            this.key = new UmiKey(s);
            distance = distanceSum;
        }

        /**
         * When reversed, the second part leads the key and the caller flips the read to match.
         */
        public Candidate(String forward, String reverse, double distanceSum, boolean reversed) {
            this.reversed = reversed;
            this.key = reversed ? new UmiKey(reverse, forward) : new UmiKey(forward, reverse);
            distance= distanceSum;
        }
    }

    /**
     * Joins two side keys: a null side yields the other unchanged, an empty side makes the whole
     * key empty, which buildUmiGroups counts as short, and distances add up. With a barcode set
     * the orientations decide a swap: with both known, only FALSE then TRUE swaps; otherwise a
     * FALSE first or a TRUE second swaps.
     */
    private static Candidate combineCandidates(Candidate umi1, Candidate umi2, BarcodeSet requiredBarcodeSet) {
        if (umi1 == null) {
            return umi2;
        }
        if (umi2 == null) {
            return umi1;
        }
        if (umi1.key.combined.isEmpty() || umi2.key.combined.isEmpty()) {
            return new Candidate("", 0);
        }

        boolean revcomp = false;

        if (requiredBarcodeSet != null) {
            Boolean o1 = requiredBarcodeSet.getOrientation(umi1.key);
            Boolean o2 = requiredBarcodeSet.getOrientation(umi2.key);
            if (o1 != null && o2 != null) {
                if (Boolean.FALSE.equals(o1) && Boolean.TRUE.equals(o2)) {
                    revcomp = true;
                } else {
                    revcomp = false;
                }
            } else if (Boolean.FALSE.equals(o1)) {
                revcomp = true;
            } else if (Boolean.TRUE.equals(o2)) {
                revcomp = true;
            }
        }

        return new Candidate(umi1.key.combined, umi2.key.combined, umi1.distance + umi2.distance, revcomp);
    }


    /**
     * Builds the key of one read from up to indexOfUMIEnd bases at its start and the reverse
     * complement of indexOfUMIStart bases at its end, each part lengthened by umiLen. With a
     * barcode set both lengths become the barcode match length at that end. A null read or one too
     * short for both parts plus one base gives an empty key; both lengths 0 give null.
     */
    private Candidate umiCandidate(SequenceDocument read, int indexOfUMIEnd, int indexOfUMIStart, int umiLen, BarcodeSet requiredBarcodeSet) {
        if (read == null) {
            return new Candidate("", 0);
        }

        String suffix = read.getSequenceString();

        if (requiredBarcodeSet != null) {
            if (indexOfUMIEnd > 0) {
                indexOfUMIEnd = requiredBarcodeSet.getMatchLength(normalizeUmi(suffix, false));
            }
            if (indexOfUMIStart > 0) {
                indexOfUMIStart = requiredBarcodeSet.getMatchLength(normalizeUmi(suffix, true));
            }
        }
        if (indexOfUMIEnd > 0) {
            indexOfUMIEnd += umiLen;
        }
        if (indexOfUMIStart > 0) {
            indexOfUMIStart += umiLen;
        }

        // Example: parts of 10 and 8 bases with umiLen 1 become 11 and 9, so the read needs at
        // least 21 bases.
        if (suffix.length() < indexOfUMIEnd + indexOfUMIStart + 1) {
            return new Candidate("", 0);
        }

        Candidate forward5 =  sideCandidate(read, 0, indexOfUMIEnd, false);
        Candidate revcomp5 = sideCandidate(read, read.getSequenceLength() - indexOfUMIStart, read.getSequenceLength(), true);

        return combineCandidates(forward5, revcomp5, requiredBarcodeSet);
    }

    /**
     * A zero-length side gives null, so combineCandidates keeps the other side alone.
     */
    private static Candidate sideCandidate(SequenceDocument read, int start, int end, boolean reverseComplement) {
        if (start == end) {
            // nothing on this side
            return null;
        }
        String umiKey = read.getSequenceString().substring(start, end);
        umiKey = normalizeUmi(umiKey, reverseComplement);
        double quality = qualitySum(read, start, end);
        return new Candidate(umiKey, quality);
    }

    /**
     * Keys from the read end are reverse complemented; all keys are upper-cased with U read as T,
     * so RNA and DNA or mixed-case input give equal keys.
     */
    private static String normalizeUmi(String umiKey, boolean reverseComplement) {
        if (reverseComplement) {
            // support reverse or forward barcodes
            umiKey = SequenceUtilities.reverseComplement(umiKey).toString();
        }
        umiKey = umiKey.toUpperCase();
        umiKey = umiKey.replace('U', 'T');

        return umiKey;
    }

    /**
     * Sums x.a of each base's quality score over [start, end); reads without quality scores give
     * 0, and sortGroups then falls back to key order for groups tied on everything else.
     */
    private static double qualitySum(SequenceDocument read, int start, int end) {
        double quality = 0;
        if (read instanceof NucleotideGraph) {
            NucleotideGraph nr = (NucleotideGraph) read;
            if (nr.hasSequenceQualities()) {
                for (int i = start; i < end; i++) {
                    int qual = nr.getSequenceQuality(i);
                    quality += com.nordedex.geneious.common.x.a(qual);
                }
            }
        }
        return quality;
    }

    /**
     * Jackson mapper for the report: null fields are left out of the JSON, and values are written
     * by their declared types.
     */
    private static ObjectMapper createJsonMapper() {
        final ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.enable(MapperFeature.USE_STATIC_TYPING);
        mapper.registerModule(new SimpleModule());
        return mapper;
    }

}
