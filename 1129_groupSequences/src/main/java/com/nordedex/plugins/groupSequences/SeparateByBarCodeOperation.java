/*
 * Splits each selected nucleotide sequence list into one new list per barcode found near the start
 * of its reads, plus a list of reads in which no barcode, adapter or linker could be matched.
 * performOperation hands each input document to splitDocument. splitDocument fills a BarcodeIndex
 * from a supplied list, from a single barcode, or from k-mers that collectBarcodes counts across
 * the reads. It then sends every read, with its mate if paired, to a multithreaded processor that
 * finds the barcode, the optional linker and the optional primer, and works out which interval of
 * the read to keep. Worker threads share the accumulators and a SplitStats object and touch them
 * only under one lock. Once all jobs finish, each non-empty accumulator becomes a document that
 * saveResults annotates and passes to the callback; when the barcode length is zero and no list is
 * used, reads are instead sorted only by whether a primer was trimmed.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.blast.PrimerFinders;
import com.nordedex.blast.PrimerAndLinkerFinder;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * A document operation that runs on sequence lists. Its per-run state lives in local variables of
 * splitDocument, so the only state shared between runs is the static keepAllBarcodes flag.
 */
public class SeparateByBarCodeOperation extends DocumentOperation {
    /**
     * Package-visible and mutable. When true, the automatic cut-off in collectBarcodes keeps every
     * recognised k-mer even if it occurs fewer than 10 times or below 1% of the second most common
     * count.
     */
    static boolean keepAllBarcodes = false;

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Places the action in the Sequence main menu at position 0.411 and marks it as available
        // only with a licence.
        return new GeneiousActionOptions("Separate Reads by Barcode...", "")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.411)
                .setLicensedOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select one or more sequence list documents to separate their reads by barcode.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more SequenceListDocuments, with no practical upper limit.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * Passes true to the options when any input reports at least one sequence. getSequenceCount
     * falls back to 1, so any input without a sequence-count field also sets the flag.
     */
    public Options getOptions(DocumentOperationInput input) throws DocumentOperationException {
        boolean anyPaired = false;
        for(AnnotatedPluginDocument doc : input.getInputDocumentsList()) {
            if(getSequenceCount(doc) >= 1) {
                anyPaired = true;
                break;
            }
        }
        return new SeparateByBarCodeOptions(anyPaired);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // The general options are always built with the flag set to true.
        return new SeparateByBarCodeOptions(true);
    }

    private int getSequenceCount(AnnotatedPluginDocument doc) {
        Object nSequences = doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
        // Uses the nucleotide-sequences-with-mates field when it holds an Integer, and otherwise
        // returns 1.
        return nSequences instanceof Integer ? (Integer)nSequences : 1;
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] documents, final ProgressListener progress, Options _options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        final SeparateByBarCodeOptions options = (SeparateByBarCodeOptions)_options;

        // Gives each input document an equal share of the progress bar, and checks for
        // cancellation before each one starts.
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, documents.length);

        for(AnnotatedPluginDocument doc : documents) {
            subProgress.beginSubtask();
            if(subProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            splitDocument(doc, options, subProgress, callback);
        }
    }

    /**
     * Collects the counts shown in progress messages, in logs and in the history entry of every
     * output document. Its counters are changed only inside the lock held by worker threads in
     * splitDocument.
     */
    private static class SplitStats {
        private int sequenceCount;
        private int barcodeCount;
        SplitStats(int sequenceCount, Set<Barcode> barcodes, boolean reportTrimming, boolean removeNearEnd) {
            this.sequenceCount = sequenceCount;
            for(Barcode b : barcodes) {
                // Per-barcode trimming counts are keyed by barcode sequence, so two barcodes with
                // the same sequence share one TrimStats. barcodeCount is still taken from the size
                // of the set.
                barcodeStats.put(b.getSequence(), new TrimStats());
            }
            barcodeCount = barcodes.size();
            this.reportTrimming = reportTrimming;
            this.removeNearEnd = removeNearEnd;
        }

        int successCount = 0;
        int failCount = 0;
        boolean reportTrimming;
        boolean removeNearEnd;
        TrimStats trimStats = new TrimStats();
        private Map<String,TrimStats> barcodeStats = new HashMap<String, TrimStats>();

        /**
         * A non-static inner class, so describeTrimming reads removeNearEnd from the enclosing
         * SplitStats.
         */
        private class TrimStats {
            int fullMatches = 0;
            int partialMatches = 0;
            int interiorMatches = 0;

            public String describeTrimming(String joiner) {
                String summary = String.format("Trimmed %,d full matches and %,d partial matches near the end of reads.", fullMatches, partialMatches);
                // Interior matches are reported only when there are some. Their wording depends on
                // whether they were removed, in which case they are also counted among the full
                // matches, or kept.
                if(interiorMatches > 0) {
                    if(removeNearEnd) {
                        summary += String.format(joiner + "%,d of the full matches removed " + (interiorMatches == 1 ? "was" : "were") + " not near the end of the read.", interiorMatches);

                    }
                    else {
                        summary += String.format(joiner + "%,d full matches were kept because they were not near the end of the read.", interiorMatches);
                    }
                }
                return summary;
            }
        }

        public String getSummary() {
            String summary = String.format("Successful on %,d sequences.", successCount);
            if(failCount > 0) {
                summary += String.format(" Failed on %,d sequences.", failCount);
            }
            // Trimming details are added only when a primer finder was configured.
            if(reportTrimming) {
                summary += "<br>\n" + trimStats.describeTrimming("<br>\n");
            }
            return summary;
        }

        public String getSplitDescription() {
            return String.format("Split %,d sequences by %,d barcode%s", sequenceCount, barcodeCount, barcodeCount != 1 ? "s" : "");
        }

        public String getHtmlSummary() {
            return "<html>" + getSplitDescription() + "<br>" + getSummary();
        }
    }


    /**
     * One unit of work for the read processor. mate is null for unpaired reads, and both distances
     * are then -1.
     */
    private static class ReadJob {
        SequenceDocument read;
        SequenceDocument mate;
        int expectedDistance;
        int mateExpectedDistance;

        private ReadJob(SequenceDocument read, SequenceDocument mate, int expectedDistance, int mateExpectedDistance) {
            this.read = read;
            this.mate = mate;
            this.expectedDistance = expectedDistance;
            this.mateExpectedDistance = mateExpectedDistance;
        }
    }

    /**
     * Builds an on-disk nucleotide sequence list. In this file add is only called while holding
     * the lock in splitDocument.
     */
    private static class ReadAccumulator {
        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false, ProgressListener.EMPTY, -1, false);

        private ReadAccumulator() throws DocumentOperationException {
        }

        /**
         * Paired jobs are stored with their mate and both expected distances. Single reads are
         * stored alone.
         */
        public void add(ReadJob read) throws DocumentOperationException {
            if(read.mate != null) {
                builder.addSequenceWithMate(read.read, read.mate, read.expectedDistance, read.mateExpectedDistance, ProgressListener.EMPTY);
            }
            else {
                builder.addSequence(read.read, ProgressListener.EMPTY);
            }
        }

        public boolean isEmpty() {
            return size() == 0;
        }

        public int size() {
            return builder.getNumberOfSequences();
        }

        public DefaultSequenceListDocument toDocument(ProgressListener progress) throws DocumentOperationException {
            return builder.toSequenceListDocument(progress);
        }
    }

    /**
     * Runs three stages for one input document: build the barcode index, process every read in
     * parallel, then save one document per non-empty group.
     */
    private void splitDocument(AnnotatedPluginDocument document, final SeparateByBarCodeOptions options, ProgressListener progress, OperationCallback callback) throws DocumentOperationException {
            // Keeps the listener as it was passed in, before progress is replaced below. The
            // worker threads check cancellation on this outer listener.
            ProgressListener taskListener = progress;

            SequenceListDocument readList = (SequenceListDocument) document.getDocument();
            // Paired-read information is only available when the list implements PairedReads.
            // Otherwise every read is treated as unpaired.
            final PairedReads pairs = readList instanceof PairedReads ? (PairedReads)readList : null;
            final List<NucleotideSequenceDocument> reads = readList.getNucleotideSequences();

            // With a barcode length of 0 and no barcode list, no barcode is looked up. Reads are
            // then only checked for the primer.
            final boolean hackNoBarcode = options.getBarcodeLength() == 0 && !options.isUseBarcodeList();
            final int trimLeftCount = options.getTrimLeftCount();
            BarcodeIndex index = new BarcodeIndex(options.getMaxMismatches(), options.getAdapter());

            final PrimerAndLinkerFinder linkerTrim = options.getLinkerFinder();
            final PrimerFinders primerTrimmer = options.getPrimerFinders();
            final boolean removeNearEnd = options.isRemoveInteriorMatches();
            int maxLinkerErrors = options.getMaxInteriorMatchErrors();
            final String adapter = options.getAdapter();

            // selects which read of a pair is searched for the barcode
            boolean reversePairs = options.isReversePairs();

            if(options.isUseBarcodeList()) {
                List<Barcode> barcodeList = options.getBarcodeList();
                // Filtering the supplied list takes 5% of this document's progress, and splitting
                // and saving take 95%.
                CompositeProgressListener subProgress = new CompositeProgressListener(progress, new double[] {5, 95});
                subProgress.beginSubtask("Filtering barcode list");
                // The supplied list may shrink to barcodes that occur often enough at
                // trimLeftCount in the reads. If no barcode passes, the whole list is kept.
                barcodeList = filterBarcodesByCount(barcodeList, reads, trimLeftCount, subProgress, options.getMinimumBarcodeCount());
                subProgress.beginSubtask();
                // Later stages report into the second subtask of this composite.
                progress = subProgress;
                for(Barcode b : barcodeList) {
                    index.add(b);
                }
            }
            else if(hackNoBarcode) {
                // no barcodes to collect
            }
            else if(options.isSingleBarcode()) {
                index.add(new Barcode(options.getSingleBarcode()));
            }
            else {
                // Discovering barcodes takes 20% of the progress, and the rest takes 80%.
                CompositeProgressListener subProgress = new CompositeProgressListener(progress, new double[] {20, 80});

                subProgress.beginSubtask("Building barcode list");
                if(subProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                int minFrequency;
                if(options.isAutoMinimumFrequency()) {
                    minFrequency = 0; // auto compute
                }
                else {
                    // Converts the percentage into a read count, truncating toward zero. For
                    // example, 2,000 reads at 0.5% give 10. With 100 reads, 0.5% gives 0.5, which
                    // truncates to 0 and is raised to 1 below, so 0 stays reserved for automatic
                    // mode.
                    minFrequency = (int)(reads.size() * options.getMinimumFrequencyPercent() / 100);
                    if(minFrequency < 1) {
                        minFrequency = 1;
                    }
                }
                // When a linker is configured, candidate barcodes are only counted if the bases
                // after them could be the linker.
                String skipSuffix = options.getLinkerFinder() != null ? options.getLinkerFinder().getSequence() : "";
                collectBarcodes(index, reads, trimLeftCount, options.getBarcodeLength(), skipSuffix, minFrequency, subProgress, pairs, reversePairs);
                if(subProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                subProgress.beginSubtask();
                progress = subProgress;
                // Fails the operation rather than write out only unknown reads. The message
                // depends on whether the cut-off was computed automatically or given as a
                // percentage.
                if(index.size() == 0) {
                    if(minFrequency == 0) {
                        throw new DocumentOperationException("Did not find any valid barcodes");
                    }
                    else {
                        throw new DocumentOperationException(String.format("Did not find any barcodes that occurred in at least %,d (%1.1f%% of %,d) sequences", minFrequency, options.getMinimumFrequencyPercent(), reads.size()));
                    }
                }
            }
            // Two equal subtasks follow: processing the reads and saving the results.
            CompositeProgressListener subProgress = new CompositeProgressListener(progress, 2);
            SplitStats stats = new SplitStats(reads.size(), index.getBarcodes(), primerTrimmer != null, removeNearEnd);
            subProgress.beginSubtask(stats.getSplitDescription());
            
            // A LinkedHashMap keeps output documents in the order index.getBarcodes() returns.
            // Each barcode gets its accumulator before any worker runs, so workers only read the
            // map.
            final Map<Barcode,ReadAccumulator> accumulators = new LinkedHashMap<Barcode,ReadAccumulator>();
            for(Barcode b : index.getBarcodes()) {
                accumulators.put(b, new ReadAccumulator());
            }
            final ReadAccumulator unknownReads = new ReadAccumulator();
            final ReadAccumulator trimmedReads = new ReadAccumulator();
            final ReadAccumulator noPrimerReads = new ReadAccumulator();

            // These checks run before any read is submitted. Primer-only mode rejects adapter or
            // linker trimming and requires a primer finder.
            if(hackNoBarcode) {
                if(trimLeftCount > 0 || linkerTrim != null) {
                    throw new DocumentOperationException("Removing adapter or linker is not supported with no barcode");
                }
                else if(primerTrimmer == null) {
                    throw new DocumentOperationException("There isn't anything to do with the options you selected");
                }
            }
            // Guards the accumulators and stats against concurrent updates from the worker
            // threads. The progress loop below also reads stats under it.
            Object lock = new Object();
            final ProgressListener finalTaskListener = taskListener;
            MultiThreadedProcessingSystem<ReadJob> processReads = new MultiThreadedProcessingSystem<ReadJob>("process", 10, 100, MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors()) {
                @Override
                public void process(ReadJob readJob) throws DocumentOperationException {
                    processRead(readJob);
                }
                // Builds the kept interval as offset and end, both in coordinates of the original
                // read. Each stage shortens seq and adds what it removed from the front to offset,
                // or subtracts what it removed from the back from end. Uppercasing does not change
                // string length, so these positions still match the original read.
                public void processRead(ReadJob readJob) throws DocumentOperationException {
                    
                    if(finalTaskListener.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }

                    SequenceDocument read = readJob.read;
                    String seq = read.getCharSequence().toString().toUpperCase();
                    int offset = 0;
                    int end = seq.length();

                    // Reads no longer than the fixed prefix cannot hold a barcode and are counted
                    // as failures.
                    if(seq.length() <= trimLeftCount) {
                        synchronized (lock) {
                            unknownReads.add(readJob);
                            stats.failCount++;
                        }
                        return;
                    }
                    // The leading bases are only cut off here when no adapter is set. With an
                    // adapter, index.find is given the read from its start.
                    if(trimLeftCount > 0 && adapter.length() == 0) {
                        seq = seq.substring(trimLeftCount);
                        offset += trimLeftCount;
                    }

                    BarcodeIndex.BarcodeMatch barcodeMatch = null;
                    if(!hackNoBarcode) {
                        // barcodeMatch.end is the position in seq just after the matched barcode,
                        // and the read continues from there.
                        barcodeMatch = index.find(seq);
                        if(barcodeMatch == null) {
                            synchronized (lock) {     
                                unknownReads.add(readJob);
                                stats.failCount++;
                            }
                            return;
                        }
                        seq = seq.substring(barcodeMatch.end);
                        offset += barcodeMatch.end;
                    }
                    if(linkerTrim != null) {
                        PrimerAndLinkerFinder.Match m = linkerTrim.find(seq);
                        if(m == null) {
                            synchronized (lock) {                           
                                unknownReads.add(readJob);
                                stats.failCount++;
                            }
                            return;
                        }
                        // The linker must start no later than the errors it still has to spare.
                        // For example, with a maximum of 3 errors and a match with 1 error, the
                        // match may start at read position 0, 1 or 2. Otherwise the read is sent
                        // to the unknown list.
                        if(m.readInterval.getMin() > linkerTrim.getMaxErrors() - m.errors) {
                            synchronized (lock) {                           
                                unknownReads.add(readJob);
                                stats.failCount++;
                            }
                            return;
                        }
                        offset += m.readInterval.getMaxExclusive();
                        seq = seq.substring(m.readInterval.getMaxExclusive());
                    }
                    boolean trimmed = false;
                    if(primerTrimmer != null) {
                        // In primer-only mode there is no barcode, so the finder is requested with
                        // null. trimStatsForBarcode is then null and only the overall counts
                        // change.
                        String barcode = barcodeMatch != null ? barcodeMatch.barcode.getSequence() : null;
                        PrimerAndLinkerFinder tokenIndex = primerTrimmer.getFinder(barcode);
                        // The trailing length reported by getTrailingTrimLength is cut from both
                        // seq and end before the primer search, so the primer cannot be matched
                        // inside that tail.
                        int antiPrimerLength = PrimerAndLinkerFinder.getTrailingTrimLength(seq);
                        if(antiPrimerLength > 0) {
                            end -= antiPrimerLength;
                            seq = seq.substring(0, seq.length() - antiPrimerLength);
                        }

                        PrimerAndLinkerFinder.Match m = tokenIndex.find(seq);
                        if(m != null) {
                            int permittedErrors = tokenIndex.getMaxErrors() - m.errors;
                            int primerLength = tokenIndex.getSequence().length();
                            // A match counts as full when it covers at least the primer length
                            // minus its unused errors, or when it covers the whole primer. For
                            // example, with a 20-base primer, a maximum of 2 errors and a match
                            // with 1 error, a read span of 19 or more bases is enough.
                            boolean foundPerfect = m.readInterval.getLength() >= primerLength - permittedErrors
                                    || m.primerInterval.getLength() == primerLength;

                            // Matches that start at read position 0 are only trimmed when they are
                            // full.
                            if(m.readInterval.getMin() > 0 || foundPerfect) {
                                trimmed = true;
                                // count the called bases remaining after the match
                                int antiPrimerLength2 = 0;
                                // Counts the non-N bases after the match to tell whether it sits
                                // in the interior of the read.
                                for(int i = m.readInterval.getMaxExclusive(); i < seq.length(); i++) {
                                    if(seq.charAt(i) != 'N') {
                                        ++antiPrimerLength2;
                                    }
                                }
                                synchronized (lock) {
                                    SplitStats.TrimStats overall = stats.trimStats;
                                    SplitStats.TrimStats trimStatsForBarcode = stats.barcodeStats.get(barcode);
                                    // With 2 allowed errors, more than 4 called bases after the
                                    // match makes it an interior match. Such a match is trimmed
                                    // only if it has at most maxLinkerErrors errors and
                                    // removeNearEnd is set. Otherwise the read is left untrimmed.
                                    if(antiPrimerLength2 > tokenIndex.getMaxErrors() * 2) {
                                        if(m.errors <= maxLinkerErrors) {
                                            overall.interiorMatches++;
                                            if(trimStatsForBarcode != null) {
                                                trimStatsForBarcode.interiorMatches++;
                                            }
                                            if(removeNearEnd) {
                                                overall.fullMatches++;
                                                if(trimStatsForBarcode != null) {
                                                    trimStatsForBarcode.fullMatches++;
                                                }
                                            }
                                            else {
                                                trimmed = false;
                                            }
                                        }
                                        else {
                                            trimmed = false;
                                        }

                                    }
                                    else if(foundPerfect) {
                                        overall.fullMatches++;
                                        if(trimStatsForBarcode != null) {
                                            trimStatsForBarcode.fullMatches++;
                                        }
                                    }
                                    else {
                                        overall.partialMatches++;
                                        if(trimStatsForBarcode != null) {
                                            trimStatsForBarcode.partialMatches++;
                                        }
                                    }
                                }
                                if(trimmed) {
                                    // Moves end back to where the primer match starts. For
                                    // example, with offset 12, a seq of length 80 and a match
                                    // starting at 50, end is 92 and becomes 92 - 30 = 62, which
                                    // equals 12 + 50.
                                    end -= seq.length() - m.readInterval.getMin();
                                }
                            }
                        }
                    }

                    SequenceDocument processed = SequenceTrimmer.trim(read, new Interval(offset, end), "");

                    synchronized (lock) {
                        if(hackNoBarcode) {
                            if(trimmed) {
                                // Only the searched read is trimmed, and its mate is passed on
                                // unchanged. Reads without a trimmed primer go out in their
                                // original form.
                                trimmedReads.add(new ReadJob(processed, readJob.mate, readJob.expectedDistance, readJob.mateExpectedDistance));
                            }
                            else {
                                noPrimerReads.add(readJob);
                            }                            
                        }
                        else {
                            // barcodeMatch.barcode is expected to be one of the barcodes that
                            // seeded accumulators, because the index and the map were filled from
                            // the same set.
                            accumulators.get(barcodeMatch.barcode).add(new ReadJob(processed, readJob.mate, readJob.expectedDistance, readJob.mateExpectedDistance));
                        }
                        // A read counts as successful once it reaches an output group, whether or
                        // not a primer was trimmed.
                        stats.successCount++;
                    }
                }
                @Override
                public void finishedProcessing(ReadJob job) throws DocumentOperationException {
                    finishRead(job);
                }
                public void finishRead(ReadJob readJob) throws DocumentOperationException {
                    // Adds no behaviour of its own and defers to the superclass.
                    super.finishedProcessing(readJob);
                }
            };

            processReads.setThresholdToStartThreads(100);
            for(int i = 0; i < reads.size(); i++) {
                NucleotideSequenceDocument read = reads.get(i);
                int mateIndex = pairs != null ? pairs.getMateIndex(i) : -1;

                // Each pair is submitted once. Without reversePairs, the later-indexed read is
                // searched and the earlier one travels as its mate. With reversePairs, it is the
                // other way round. collectBarcodes uses the same rule, so barcodes are counted on
                // the same reads that are searched.
                if(mateIndex >= 0 && (reversePairs ? mateIndex < i : mateIndex > i)) {
                    // the pair is processed together with its mate
                    continue;
                }
                SequenceDocument mate = mateIndex >= 0 ? reads.get(mateIndex) : null;
                int expectedDistance = pairs != null && mateIndex >= 0 ? pairs.getMateExpectedDistance(i) : -1;
                int mateExpectedDistance = pairs != null && mateIndex >= 0 ? pairs.getMateExpectedDistance(mateIndex) : -1;
                processReads.add(new ReadJob(read, mate, expectedDistance, mateExpectedDistance));

                // Every 100 submitted reads, progress is set from the reads already finished. This
                // count can lag behind the submissions while workers are still busy.
                if(i > 0 && i % 100 == 0) {
                    int currentProgress;
                    String stringProgress;
                    synchronized (lock) {
                        currentProgress = stats.failCount + stats.successCount;
                        stringProgress = stats.getSummary();
                    }
                    if(subProgress.setProgress(currentProgress, reads.size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                    subProgress.setMessage("<html>" + stringProgress + "</html>");
                }
                if(subProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            // All workers must finish before the final stats are logged and the accumulators are
            // turned into documents.
            processReads.waitForCompletion();
            Logs.info(stats.getSummary());

            subProgress.beginSubtask("Saving results");

            if(hackNoBarcode) {
                // Five slots are used for building and saving the trimmed and primer-not-found
                // documents. Either document is skipped when empty.
                CompositeProgressListener perBarcodeProgress = new CompositeProgressListener(subProgress, 5);

                if(!trimmedReads.isEmpty()) {
                    DefaultSequenceListDocument newDoc = trimmedReads.toDocument(perBarcodeProgress);
                    perBarcodeProgress.beginNextSubtask();
                    newDoc.setName(document.getName() + " - Trimmed");
                    saveResults(newDoc, "Sequences from " + document.getName() + " which have had the primer trimmed from them", perBarcodeProgress, callback, stats);
                }
                perBarcodeProgress.beginNextSubtask();
                if(!noPrimerReads.isEmpty()) {
                    DefaultSequenceListDocument newDoc = noPrimerReads.toDocument(perBarcodeProgress);
                    perBarcodeProgress.beginNextSubtask();
                    newDoc.setName(document.getName() + " - Primer not found");
                    perBarcodeProgress.beginNextSubtask();
                    saveResults(newDoc, "Sequences from " + document.getName() + " which do not contain the primer", perBarcodeProgress, callback, stats);
                }
            }
            else {

            // One slot per barcode, plus one for the unknown reads.
            CompositeProgressListener perBarcodeProgress = new CompositeProgressListener(subProgress, accumulators.size() + 1);

            for(Map.Entry<Barcode,ReadAccumulator> entry : accumulators.entrySet()) {
                perBarcodeProgress.beginSubtask();
                // Building the document takes 90% of each barcode's slot, and saving takes 10%.
                CompositeProgressListener saveResultsProgress = new CompositeProgressListener(perBarcodeProgress, new double[] {9, 1});

                ReadAccumulator a = entry.getValue();
                // The slot was already started, so skipping an empty barcode still moves the
                // progress along.
                if(a.isEmpty()) {
                    continue;
                }
                DefaultSequenceListDocument newDoc = a.toDocument(saveResultsProgress);
                Barcode b = entry.getKey();
                String name = b.getName();
                // The sequence is appended to the name only when the barcode's name differs from
                // it.
                if(!b.getSequence().equals(b.getName())) {
                    name += " - " + b.getSequence();
                }
                newDoc.setName(document.getName() + " - " + name);
                String description = name;
                if(primerTrimmer != null) {
                    // Per-barcode trimming counts are looked up by sequence, the key SplitStats
                    // used.
                    description += ". " + stats.barcodeStats.get(b.getSequence()).describeTrimming(" ");
                }
                saveResultsProgress.beginNextSubtask();
                saveResults(newDoc, description, saveResultsProgress, callback, stats);
            }

            perBarcodeProgress.beginSubtask();
            if(unknownReads.size() > 0) {
                CompositeProgressListener saveResultsProgress = new CompositeProgressListener(perBarcodeProgress, new double[] {9, 1});
                DefaultSequenceListDocument newDoc = unknownReads.toDocument(saveResultsProgress);
                newDoc.setName(document.getName() + " - Unknown");

                String description = "Sequences from " + document.getName();
                // The description only mentions the stages that were actually configured, in the
                // order adapter, barcode, linker.
                if(linkerTrim == null && trimLeftCount == 0) {
                    description += " in which the barcode was not found";
                }
                else {
                    description += " in which either ";
                    if(trimLeftCount > 0) {
                        description += "the adapter or ";
                    }
                    description += "the barcode";
                    if(linkerTrim != null) {
                        description += " or the linker";
                    }
                    description += " were not found";
                }
                saveResultsProgress.beginNextSubtask();
                saveResults(newDoc, description, saveResultsProgress, callback, stats);
            }
        }
    }

    /**
     * Wraps the new list in an annotated document, sets its description and adds a history entry.
     * Because this runs after processing has finished, the entry holds the HTML summary of the
     * whole split of this input, and every output of the same input gets the same summary.
     */
    private void saveResults(DefaultSequenceListDocument newDoc, String describeContents, ProgressListener progress, OperationCallback callback, SplitStats stats) throws DocumentOperationException {
        progress.setMessage("Saving " + newDoc.getName());

        // Creating the annotated document and adding it through the callback each take half of
        // this progress.
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, 2);

        AnnotatedPluginDocument newPlugDoc = DocumentUtilities.createAnnotatedPluginDocument(newDoc, subProgress);
        if(subProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        newPlugDoc.setFieldValue(DocumentField.DESCRIPTION_FIELD, describeContents);
        subProgress.beginNextSubtask();
        DocumentHistory history;
        try {
            history = newPlugDoc.getDocumentHistory();
        } catch (IOException e) {
            throw new DocumentOperationException("Failed ot set history", e);
        }
        DocumentHistoryEntry entry = history.createDocumentHistoryEntry();
        entry.addField("barcodeSplitStatus", "", stats.getHtmlSummary());
        history.addHistoryEntry(entry);
        callback.addDocument(newPlugDoc, false, subProgress);
    }

    /**
     * Keeps only listed barcodes seen at least minimumFrequency times exactly at the given offset.
     * The list is returned unchanged when it is empty, when the minimum is 0, when its barcodes
     * differ in length, or when none would pass.
     */
    private List<Barcode> filterBarcodesByCount(List<Barcode> barcodeList, List<NucleotideSequenceDocument> reads, int offset, ProgressListener progress, int minimumFrequency) throws DocumentOperationException.Canceled {
        if(barcodeList.isEmpty() || minimumFrequency == 0) {
            return barcodeList;
        }
        int barcodeLength = barcodeList.get(0).getSequence().length();
        for(Barcode b: barcodeList) {
            if(b.getSequence().length() != barcodeLength) {
                // barcode lists of mixed lengths are not filtered
                return barcodeList;
            }
        }

        Map<String,Integer> barcodeCount = new LinkedHashMap<String, Integer>();
        for(int i = 0; i < reads.size(); i++) {
            // Every 100 reads the progress is updated, and cancellation raises Canceled.
            if(i % 100 == 0 && progress.setProgress(i, reads.size())) {
                throw new DocumentOperationException.Canceled();
            }
            // RNA bases are compared as DNA, so U reads as T.
            String seq = reads.get(i).getCharSequence().toString().toUpperCase().replace('U', 'T');
            // Reads that end before the barcode window is complete are skipped.
            if(offset + barcodeLength > seq.length()) {
                continue;
            }
            String kmer = seq.substring(offset, offset + barcodeLength);
            // Windows with an N are not counted.
            if(kmer.indexOf('N') < 0) {
                Integer c = barcodeCount.get(kmer);
                barcodeCount.put(kmer, c == null ? 1 : c+1);
            }
        }
        List<Barcode> returnValue = new ArrayList<Barcode>();
        for(Barcode b : barcodeList) {
            Integer observedFrequency = barcodeCount.get(b.getSequence());
            if(observedFrequency != null && observedFrequency >= minimumFrequency) {
                returnValue.add(b);
            }
        }
        if(returnValue.isEmpty()) {
            return barcodeList;
        }
        return returnValue;
    }

    /**
     * Expands IUPAC ambiguity codes into every concrete sequence they can stand for. Characters
     * with no nucleotide state are treated as N. For example, "RA" gives {"AA", "GA"}, "NN" gives
     * 16 strings, and an empty input gives the single empty string.
     */
    static Set<String> expandAmbiguous(String kmer) {
        Set<String> expansion = new LinkedHashSet<String>();
        expansion.add("");
        for(int i = 0; i < kmer.length(); i++) {
            Set<String> newExpansion = new LinkedHashSet<String>();
            NucleotideState state = Nucleotides.getState(kmer.charAt(i));
            if(state == null) {
                state = Nucleotides.N_STATE;
            }
            // For each canonical state, appends it to every prefix built so far. The result grows
            // by the product of the choices at each position.
            for(State s : state.getCanonicalStates()) {
                for(String previous : expansion) {
                    newExpansion.add(previous + s.getCode());
                }
            }
            expansion = newExpansion;
        }
        return expansion;
    }

    /**
     * Counts the k-mer of barcodeLength that starts at prefixLength in each searched read, then
     * adds to the index those that meet minimumFrequency. A minimum of 0 picks the cut-off
     * automatically.
     */
    private void collectBarcodes(BarcodeIndex index,
                                 List<NucleotideSequenceDocument> reads,
                                 int prefixLength,
                                 int barcodeLength,
                                 String skipSuffix,
                                 int minimumFrequency,
                                 ProgressListener progress,
                                 PairedReads pairs,
                                 boolean reversePairs) throws DocumentOperationException.Canceled {
        // All concrete forms of the linker, used to test the bases that follow each candidate
        // k-mer.
        Set<String> mightAlsoBeNextBases = expandAmbiguous(skipSuffix);
        final String skipSuffixNoAmbiguous = skipSuffix.toUpperCase().replace('U', 'T');
        
        Map<String,Integer> barcodeCount = new LinkedHashMap<String, Integer>();

        for(int i = 0; i < reads.size(); i++) {
            if(i % 100 == 0 && progress.setProgress(i, reads.size())) {
                throw new DocumentOperationException.Canceled();
            }
            // Skips the same member of each pair that the processing loop in splitDocument skips.
            if(pairs != null) {
                int mate = pairs.getMateIndex(i);
                if(mate >= 0) {
                    if(reversePairs ? mate < i : mate > i) {
                        continue;
                    }
                }
            }
            String seq = reads.get(i).getCharSequence().toString().toUpperCase().replace('U', 'T');
            // At least one base must follow the barcode window, or the read is not counted.
            if(prefixLength + barcodeLength >= seq.length()) {
                continue;
            }

            String kmer = seq.substring(prefixLength, prefixLength + barcodeLength);
            if(kmer.indexOf('N') < 0) {
                if(skipSuffixNoAmbiguous.length() > 0) {
                    String suffix = seq.substring(prefixLength + barcodeLength);
                    // A read whose tail is shorter than the linker is still counted. A longer tail
                    // must start with one of the expanded linker forms.
                    if(suffix.length() >= skipSuffixNoAmbiguous.length() && !mightAlsoBeNextBases.contains(suffix.substring(0, skipSuffixNoAmbiguous.length()))) {
                        continue;
                    }
                }
                Integer c = barcodeCount.get(kmer);
                barcodeCount.put(kmer, c == null ? 1 : c+1);
            }
        }
        // Candidates are checked against this lookup, which returns null for sequences it does not
        // know.
        BarcodeLookup allBarcodes = new BarcodeLookup();

        if(minimumFrequency == 0 && !barcodeCount.isEmpty()) {
            // a minimum frequency of 0 means the cut-off is computed from the frequency distribution
           List<Integer> frequencies = new ArrayList<Integer>(barcodeCount.values());
           Collections.sort(frequencies);
           // Frequencies are sorted in ascending order, so this is the second largest count. With
           // only one distinct k-mer it is that k-mer's own count.
           int maxFrequency = frequencies.get(Math.max(0, frequencies.size()-2)); // frequency of the second most common barcode
           boolean allCommonAreExpectedBarcodes = true;
           for(Map.Entry<String,Integer> entry : barcodeCount.entrySet()) {
               // Every k-mer at least as common as the second most common must be known to the
               // lookup for the known-barcode shortcut to apply.
               if(entry.getValue() >= maxFrequency && allBarcodes.lookup(entry.getKey()) == null) {
                   allCommonAreExpectedBarcodes = false;
               }
           }
           if(allCommonAreExpectedBarcodes) {
               for(Map.Entry<String,Integer> entry : barcodeCount.entrySet()) {
                   String sequence = entry.getKey();
                   Integer observedFrequency = entry.getValue();
                   Barcode barcode = allBarcodes.lookup(sequence);
                   // Known k-mers are kept when they occur at least 10 times and at least 1% of
                   // the second highest count, or always when keepAllBarcodes is set. For example,
                   // with maxFrequency 5,000 a known k-mer needs 50 reads.
                   if(barcode != null && (observedFrequency >= 10 && observedFrequency >= maxFrequency/100 || keepAllBarcodes)) {
                       index.add(barcode);
                   }
               }
               // Returns here, so the general cut-off loop below does not run.
               return;
           }
           else {
               // choose the cut-off at the largest jump between consecutive sorted frequencies,
               // ignoring frequencies below 1% of the second most common barcode
               int smallestAcceptable = maxFrequency / 100;

               double bestRatio = 0;
               int chooseCutoff = 0;

               // For sorted counts 1, 2, 3, 40, 45, 1000, 1200, maxFrequency is 1000 and the floor
               // is 10. 40/3 gives a ratio of about 13.3 and then 1000/45 gives about 22.2, so the
               // cut-off is 1000. The first count is compared against 1.
               for(int i = 0; i < frequencies.size(); i++) {
                   int previous = i > 0 ? frequencies.get(i-1) : 1;
                   int current = frequencies.get(i);

                   double ratio = current / (double)previous;
                   if(current >= smallestAcceptable && ratio > bestRatio) {
                       chooseCutoff = current;
                       bestRatio = ratio;                       
                   }
               }
               minimumFrequency = chooseCutoff;
               Logs.info("Choose cut-off " + minimumFrequency + " at rate " + bestRatio);
            }
        }
        // Adds every k-mer at or above the cut-off. A k-mer the lookup does not know becomes a new
        // Barcode built from its sequence.
        for(Map.Entry<String,Integer> entry : barcodeCount.entrySet()) {
            Integer observedFrequency = entry.getValue();
            if(observedFrequency >= minimumFrequency) {
                String sequence = entry.getKey();
                Barcode barcode = allBarcodes.lookup(sequence);
                if(barcode == null) {
                    barcode = new Barcode(sequence);
                }
                index.add(barcode);                
            }
        }
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        // Documents are not loaded before the options are shown.
        return false;
    }

    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        // Documents are not loaded before the run either. splitDocument calls getDocument itself.
        return false;
    }
}
