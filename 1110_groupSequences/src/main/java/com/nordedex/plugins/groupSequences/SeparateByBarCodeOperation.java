/*
 * Splits the reads of each selected sequence list into one new sequence list per barcode, plus a
 * list of reads where the barcode, adapter or linker could not be placed. For each input,
 * processDocument first builds the set of barcodes to match: a user list filtered by read counts,
 * a single barcode, or barcodes counted from the reads themselves. It then hands every read, or
 * each mate pair once, to a worker pool that strips the adapter, barcode and linker and can trim a
 * per-barcode trailing pattern. Results go into per-barcode collectors and shared SplitStatistics
 * under one lock, and are saved only once the pool has finished.
 */
package com.nordedex.plugins.groupSequences;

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

import unnamed.BarcodePatterns;
import unnamed.Log;
import unnamed.SequencePattern;

public class SeparateByBarCodeOperation extends DocumentOperation {
    /**
     * When set, collectBarcodes accepts barcodes found by its index even if they occur fewer than
     * 10 times or below a hundredth of the reference count; it has no effect on the other cut-off
     * paths.
     */
    static boolean forceAcceptLowCounts = false;

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Separate Reads by Barcode...", "")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.411)
                .setProOnly(true);
    }

    public String getHelp() {
        return "Select one or more sequence list documents to separate their reads by barcode.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * The options ask about mates when any input reports at least one sequence with mates; a
     * document without an Integer mate-count field counts as 1, so it also turns mate handling on.
     */
    public Options getOptions(DocumentOperationInput documentOperationInput) throws DocumentOperationException {
        boolean hasMates = false;
        for (AnnotatedPluginDocument document : documentOperationInput.getInputDocumentsList()) {
            if (getMateCount(document) >= 1) {
                hasMates = true;
                break;
            }
        }
        return new SeparateByBarCodeOptions(hasMates);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // With no documents to inspect, the general options always assume mates may be present.
        return new SeparateByBarCodeOptions(true);
    }

    private int getMateCount(AnnotatedPluginDocument document) {
        Object o = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
        return o instanceof Integer ? (Integer)o : 1;
    }

    /**
     * Each input document gets an equal share of the overall progress, and cancellation is checked
     * before each document starts.
     */
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener preTaskProgress, Options options, final SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        SeparateByBarCodeOptions barCodeOptions = (SeparateByBarCodeOptions)options;
        CompositeProgressListener overallProgress = new CompositeProgressListener(preTaskProgress, documents.length);
        for (AnnotatedPluginDocument document : documents) {
            overallProgress.beginSubtask();
            if (overallProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            processDocument(document, barCodeOptions, overallProgress, callback);
        }
    }

    /**
     * Holds the counters for one input document; the worker threads update them only while holding
     * the lock in processDocument. Per-barcode trim counters are keyed by barcode sequence string,
     * not by Barcode object, so lookups elsewhere must use getSequence().
     */
    private static class SplitStatistics {
        private SplitStatistics(int sequenceCount, Set<Barcode> existing, boolean showTrimStatistics, boolean removeDistantMatches) {
            this.sequenceCount = sequenceCount;
            for (Barcode barcode : existing) {
                barcodeTrims.put(barcode.getSequence(), new TrimStatistics());
            }
            barcodeCount = existing.size();
            this.showTrimStatistics = showTrimStatistics;
            this.removeDistantMatches = removeDistantMatches;
        }

        private int sequenceCount;
        private int barcodeCount;
        boolean showTrimStatistics;
        boolean removeDistantMatches;
        int successCount = 0;
        int failureCount = 0;
        /**
         * An inner, non-static class, so describeTrimming reads removeDistantMatches from the
         * enclosing statistics object; the same wording is used for the totals and for each
         * barcode.
         */
        private class TrimStatistics {
            int fullMatchCount = 0;
            int partialMatchCount = 0;
            int distantMatchCount = 0;

            public String describeTrimming(String newLine) {
                String description = String.format("Trimmed %,d full matches and %,d partial matches near the end of reads.", fullMatchCount, partialMatchCount);
                if (distantMatchCount > 0) {
                    if (removeDistantMatches) {
                        // Distant matches were added to fullMatchCount too when removed, so this
                        // sentence breaks down part of the full-match figure rather than adding to
                        // it.
                        description += String.format(newLine + "%,d of the full matches removed "+(distantMatchCount == 1 ? "was" : "were")+" not near the end of the read.", distantMatchCount);
                    } else {
                        description += String.format(newLine + "%,d full matches were kept because they were not near the end of the read.", distantMatchCount);
                    }
                }
                return description;
            }
        }
        /**
         * Totals across all barcodes; reads processed without a barcode update only these, since
         * their per-barcode lookup is null.
         */
        TrimStatistics trimTotals = new TrimStatistics();
        private Map<String, TrimStatistics> barcodeTrims = new HashMap<String, TrimStatistics>();

        /**
         * Gives the running text shown in the progress message and the final text in each output's
         * history; trimming lines appear only when per-barcode trimming patterns were supplied.
         */
        public String getResultSummary() {
            String summary = String.format("Successful on %,d sequences.", successCount);
            if (failureCount > 0) {
                summary += String.format(" Failed on %,d sequences.", failureCount);
            }
            if (showTrimStatistics) {
                summary += "<br>\n"+trimTotals.describeTrimming("<br>\n");
            }
            return summary;
        }

        public String getSplitDescription() {
            return String.format("Split %,d sequences by %,d barcode%s", sequenceCount, barcodeCount, barcodeCount != 1 ? "s" : "");
        }

        public String getHtmlSummary() {
            return "<html>" +
                    getSplitDescription() + "<br>" +
                    getResultSummary();
        }
    }

    /**
     * One unit of work: a read and its mate, if any, with the expected distances in each
     * direction; reads without a mate carry a null mate and -1 distances.
     */
    private static class PendingRead {
        NucleotideSequenceDocument read;
        NucleotideSequenceDocument mate;
        int readMateDistance;
        int mateReadDistance;
        private PendingRead(NucleotideSequenceDocument read, NucleotideSequenceDocument mate, int readMateDistance, int mateReadDistance) {
            this.read = read;
            this.mate = mate;
            this.readMateDistance = readMateDistance;
            this.mateReadDistance = mateReadDistance;
        }
    }

    /**
     * Accumulates reads for one output list in an on-disk builder; reads with a mate are added as
     * a pair so the pairing and expected distances survive into the output document.
     */
    private static class SequenceListCollector {
        SequenceListOnDisk.Builder builder;

        private SequenceListCollector() throws DocumentOperationException {
            this.builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false, ProgressListener.EMPTY, -1, false);
        }

        public void add(PendingRead pendingRead) throws DocumentOperationException {
            if (pendingRead.mate != null) {
                builder.addSequenceWithMate(pendingRead.read, pendingRead.mate, pendingRead.readMateDistance, pendingRead.mateReadDistance, ProgressListener.EMPTY);
            } else {
                builder.addSequence(pendingRead.read, ProgressListener.EMPTY);
            }
        }

        public boolean isEmpty() {
            return getCount() == 0;
        }
        
        public int getCount() {
            return builder.getNumberOfSequences();
        }

        public DefaultSequenceListDocument toDocument(ProgressListener progress) throws DocumentOperationException {
            return builder.toSequenceListDocument(progress);
        }
    }

    /**
     * Runs one input through three stages: choose barcodes, split reads in parallel, then save
     * each non-empty collector. The progress listener is swapped for the second part of a
     * composite listener whenever a barcode-gathering stage ran first, so splitting and saving
     * share the remaining weight.
     */
    private void processDocument(AnnotatedPluginDocument input, final SeparateByBarCodeOptions options, final ProgressListener base, OperationCallback callback) throws DocumentOperationException {
        ProgressListener progress = base;

        SequenceListDocument sequenceListDocument = (SequenceListDocument)input.getDocument();
        final PairedReads pairedReads = sequenceListDocument instanceof PairedReads ? (PairedReads)sequenceListDocument : null;
        List<NucleotideSequenceDocument> nucSequences = sequenceListDocument.getNucleotideSequences();

        // With a barcode length of 0 and no known barcode list, reads are not split by barcode;
        // the only work left is trimming with the per-barcode patterns.
        boolean noBarCode = options.getBarcodeLength() == 0 && !options.isUseKnownBarcodes();
        final int adapterLength = options.getAdapterLength();
        final BarcodeMatcher existingBarCodes = new BarcodeMatcher(options.getBarcodeMatchSettings(), options.getBarcodeMatchType());
        final SequencePattern linker = options.getLinker();
        final BarcodePatterns linkersByBarcode = options.getLinkersByBarcode();
        final boolean removeDistantMatches = options.isRemoveDistantMatches();
        final int maxDistance = options.getMaxDistance();
        final String barcodeMatchType = options.getBarcodeMatchType();
        final boolean pairedInReverse = options.isPairedInReverse();

        // Known barcodes take 5% of progress for counting and are filtered to those frequent
        // enough at the adapter offset; if none pass, the whole list is still used.
        if (options.isUseKnownBarcodes()) {
            List<Barcode> knownBarcodes = options.getKnownBarcodes();
            CompositeProgressListener filterProgress = new CompositeProgressListener(base, new double[] {5, 95});
            filterProgress.beginSubtask("Filtering barcode list");
            List<Barcode> actualKnownBarcodes = filterBarcodesByCount(knownBarcodes, nucSequences, adapterLength, filterProgress, options.getMinimumBarcodeCount());
            filterProgress.beginSubtask();
            progress = filterProgress;
            for (Barcode barcode : actualKnownBarcodes) {
                existingBarCodes.addBarcode(barcode);
            }
        } else if (!noBarCode) {
            if (options.isSingleBarcode()) {
                existingBarCodes.addBarcode(new Barcode(options.getSingleBarcode()));
            } else {
                CompositeProgressListener collectBarcodeProgress = new CompositeProgressListener(base, new double[] {20,80});
                collectBarcodeProgress.beginSubtask("Building barcode list");
                if (collectBarcodeProgress.isCanceled()) throw new DocumentOperationException.Canceled();
                int minCount;
                // Zero makes collectBarcodes choose its own cut-off from the count distribution.
                // Otherwise the percentage is applied to the read count, e.g. 0.5% of 2,000 reads
                // gives 10, while 0.5% of 100 reads gives 0, raised to 1.
                if (options.isAutomaticCutoff()) {
                    minCount = 0;
                } else {
                    minCount = (int)(nucSequences.size()* options.getMinimumPercentage()/100.0);
                    if (minCount < 1) {
                        minCount = 1;
                    }
                }
                // The linker sequence is used during counting as the bases that must follow a
                // candidate barcode, which discards chance sequences at that position.
                String beforeBarcode = options.getLinker() != null ? options.getLinker().getSequence() : "";
                collectBarcodes(existingBarCodes, nucSequences, adapterLength, options.getBarcodeLength(), beforeBarcode, minCount, collectBarcodeProgress, pairedReads, pairedInReverse);
                if (collectBarcodeProgress.isCanceled()) throw new DocumentOperationException.Canceled();
                collectBarcodeProgress.beginSubtask();
                progress = collectBarcodeProgress;
                // The message differs for the automatic cut-off because there is no fixed
                // threshold to report.
                if (existingBarCodes.getBarcodeCount() == 0) {
                    if (minCount == 0) {
                        throw new DocumentOperationException("Did not find any valid barcodes");
                    } else {
                        throw new DocumentOperationException(String.format("Did not find any barcodes that occurred in at least %,d (%1.1f%% of %,d) sequences", minCount, options.getMinimumPercentage(), nucSequences.size()));
                    }
                }
            }
        }

        CompositeProgressListener splitProgress = new CompositeProgressListener(progress, 2);

        // Statistics get one trim counter per chosen barcode, and trimming lines are shown only
        // when per-barcode patterns are set.
        final SplitStatistics stats = new SplitStatistics(nucSequences.size(), existingBarCodes.getBarcodes(), linkersByBarcode != null, removeDistantMatches);

        splitProgress.beginSubtask(stats.getSplitDescription());

        // A LinkedHashMap keeps the barcode order from the matcher, so the saved documents come
        // out in that order; each barcode has its collector before any worker runs, so workers
        // only call get.
        final Map<Barcode, SequenceListCollector> passingDocuments = new LinkedHashMap<Barcode, SequenceListCollector>();
        for (Barcode barcode : existingBarCodes.getBarcodes()) {
            passingDocuments.put(barcode, new SequenceListCollector());
        }

        final SequenceListCollector unknownDocuments = new SequenceListCollector();
        final SequenceListCollector documentsWithoutPrimersTrimmed = new SequenceListCollector();
        final SequenceListCollector documentsWithoutPrimersNotTrimmed = new SequenceListCollector();

        // These checks run after the barcode stage, which does nothing when there is no barcode,
        // so they reject combinations the worker code has no path for.
        if (noBarCode) {
            if (adapterLength > 0 || linker != null) {
                throw new DocumentOperationException("Removing adapter or linker is not supported with no barcode");
            }
            if (linkersByBarcode == null) {
                throw new DocumentOperationException("There isn't anything to do with the options you selected");
            }
        }

        // Guards every collector, the statistics and the reads of them from the submitting thread,
        // since the builders and counters are shared by all workers.
        final Object lock = new Object();

        MultiThreadedProcessingSystem<PendingRead> threads = new MultiThreadedProcessingSystem<PendingRead>("process", 10, 100, MultiThreadedTask.getNumberOfProcessors()) {
            // Processes one read: minIndex and maxIndex track, in the original read's coordinates,
            // the region to keep, while stringSequence is cut down in step so later searches only
            // see what remains. A failure at any stage sends the untouched read, with its mate, to
            // the unknown list and counts a failure.
            @Override
            public void a(PendingRead pendingRead) throws DocumentOperationException {
                if (base.isCanceled()) throw new DocumentOperationException.Canceled();
                NucleotideSequenceDocument document = pendingRead.read;
                String stringSequence = document.getCharSequence().toString().toUpperCase();
                int minIndex = 0;
                int maxIndex = stringSequence.length();
                // A read no longer than the adapter has nothing left after it, e.g. a 6-base read
                // with a 6-base adapter, so it fails here.
                if (stringSequence.length() <= adapterLength) {
                    synchronized (lock) {
                        unknownDocuments.add(pendingRead);
                        stats.failureCount++;
                    }
                    return;
                }
                // The adapter is cut by position only when no barcode match type is set; otherwise
                // it stays in the string given to the barcode matcher.
                if (adapterLength > 0 && barcodeMatchType.length() == 0) {
                    stringSequence = stringSequence.substring(adapterLength);
                    minIndex += adapterLength;
                }
                BarcodeMatcher.Match match = null;
                if (!noBarCode) {
                    match = existingBarCodes.findMatch(stringSequence);
                    if (match == null) {
                        synchronized (lock) {
                            unknownDocuments.add(pendingRead);
                            stats.failureCount++;
                        }
                        return;
                    }
                    // Everything up to the barcode match's end index is dropped, and minIndex
                    // moves by the same amount to stay aligned with the original read.
                    stringSequence = stringSequence.substring(match.endIndex);
                    minIndex += match.endIndex;
                }
                if (linker != null) {
                    SequencePattern.Match linkerMatch = linker.findMatch(stringSequence);
                    if (linkerMatch == null) {
                        synchronized (lock) {
                            unknownDocuments.add(pendingRead);
                            stats.failureCount++;
                        }
                        return;
                    }
                    // The linker must start within the mismatches it has left over
                    if (linkerMatch.readRegion.getMin() > linker.getMaxMismatches() - linkerMatch.distance) {
                        synchronized (lock) {
                            unknownDocuments.add(pendingRead);
                            stats.failureCount++;
                        }
                        return;
                    }
                    int offset = linkerMatch.readRegion.getMaxExclusive();
                    minIndex += offset;
                    stringSequence = stringSequence.substring(offset);
                }
                boolean didTrimming = false;
                // Trimming from the read end uses the pattern chosen for this read's barcode; with
                // no barcode the lookup is made with a null barcode.
                if (linkersByBarcode != null) {
                    String barcode = match != null ? match.barcode.getSequence() : null;
                    SequencePattern adapter = linkersByBarcode.forBarcode(barcode);
                    // The length reported by getTrailingTrimLength is removed from the end before
                    // searching, and maxIndex shrinks with it, so the search and the kept region
                    // both exclude it.
                    int adapterIndex = SequencePattern.getTrailingTrimLength(stringSequence);
                    if (adapterIndex > 0) {
                        maxIndex -= adapterIndex;
                        stringSequence = stringSequence.substring(0, stringSequence.length()-adapterIndex);
                    }
                    SequencePattern.Match adapterMatch = adapter.findMatch(stringSequence);
                    if (adapterMatch != null) {
                        // Mismatches left unused by this match widen the length a read region may
                        // be short by and still count as full. Example: a 20-base pattern allowing
                        // 2 mismatches, matched at distance 1, gives an offset of 1, so a 19-base
                        // read region counts as a full match.
                        int alignmentOffset = adapter.getMaxMismatches() - adapterMatch.distance;
                        int printLength = adapter.getSequence().length();
                        boolean isFull = adapterMatch.readRegion.getLength() >= printLength - alignmentOffset || adapterMatch.patternRegion.getLength() == printLength;
                        // A partial match that starts at position 0 is ignored; a partial match is
                        // only trimmed when it starts later in the remaining sequence.
                        if (adapterMatch.readRegion.getMin() > 0 || isFull) {
                            didTrimming = true;
                            // Non-N bases after the match show whether it sits near the read end;
                            // more than twice the pattern's mismatch allowance marks it as
                            // distant.
                            int nonNsAfter = 0;
                            for (int i=adapterMatch.readRegion.getMaxExclusive(); i<stringSequence.length(); i++) {
                                if (stringSequence.charAt(i) != 'N') {
                                    nonNsAfter++;
                                }
                            }
                            synchronized (lock) {
                                SplitStatistics.TrimStatistics totalTrims = stats.trimTotals;
                                SplitStatistics.TrimStatistics barcodeTrims = stats.barcodeTrims.get(barcode);
                                if (nonNsAfter > adapter.getMaxMismatches()*2) {
                                    // A distant match is counted as distant only within
                                    // maxDistance; it is trimmed, and also counted as full, only
                                    // when removeDistantMatches is set, otherwise the read is kept
                                    // whole.
                                    if (adapterMatch.distance <= maxDistance) {
                                        totalTrims.distantMatchCount++;
                                        if (barcodeTrims != null) barcodeTrims.distantMatchCount++;
                                        if (removeDistantMatches) {
                                            totalTrims.fullMatchCount++;
                                            if (barcodeTrims != null) barcodeTrims.fullMatchCount++;
                                        } else {
                                            didTrimming = false;
                                        }
                                    } else {
                                        didTrimming = false;
                                    }
                                } else if (isFull) {
                                    totalTrims.fullMatchCount++;
                                    if (barcodeTrims != null) barcodeTrims.fullMatchCount++;
                                } else {
                                    totalTrims.partialMatchCount++;
                                    if (barcodeTrims != null) barcodeTrims.partialMatchCount++;
                                }
                            }
                            // Trimming drops the match and everything after it. Example: 80 bases
                            // remaining and a match starting at 60 lower maxIndex by 20.
                            if (didTrimming) {
                                maxIndex -= stringSequence.length() - adapterMatch.readRegion.getMin();
                            }
                        }
                    }
                }
                // The mate is not sliced; it is passed on as it came with the read.
                NucleotideSequenceDocument sequenceWithoutJunk = SequenceSlicer.extractRegion(document, new Interval(minIndex, maxIndex), "");

                synchronized (lock) {
                    // Without barcodes, reads that were not trimmed are stored as the original
                    // read, not as the slice, so a trailing trim alone does not alter them.
                    if (noBarCode) {
                        if (didTrimming) {
                            documentsWithoutPrimersTrimmed.add(new PendingRead(sequenceWithoutJunk, pendingRead.mate, pendingRead.readMateDistance, pendingRead.mateReadDistance));
                        } else {
                            documentsWithoutPrimersNotTrimmed.add(pendingRead);
                        }
                    } else {
                        passingDocuments.get(match.barcode).add(new PendingRead(sequenceWithoutJunk, pendingRead.mate, pendingRead.readMateDistance, pendingRead.mateReadDistance));
                    }
                    stats.successCount++;
                }
            }
        };

        threads.setThresholdToStartThreads(100);

        // Only one read of each pair is submitted, the later index normally or the earlier one
        // with pairedInReverse, matching the rule collectBarcodes uses when counting.
        for (int i=0; i<nucSequences.size(); i++) {
            NucleotideSequenceDocument sequence = nucSequences.get(i);
            int mateIndex = pairedReads != null ? pairedReads.getMateIndex(i) : -1;
            // Each mate pair is submitted once, together with its mate
            if (mateIndex < 0 || (pairedInReverse ? mateIndex >= i : mateIndex <= i)) {
                NucleotideSequenceDocument mate = mateIndex >= 0 ? nucSequences.get(mateIndex) : null;
                int sequenceMateDistance = pairedReads != null && mateIndex >= 0 ? pairedReads.getMateExpectedDistance(i) : -1;
                int mateSequenceDistance = pairedReads != null && mateIndex >= 0 ? pairedReads.getMateExpectedDistance(mateIndex) : -1;
                threads.add(new PendingRead(sequence, mate, sequenceMateDistance, mateSequenceDistance));
                // Every 100th submitted index the progress is updated from reads already finished
                // by workers, read under the lock, so it can lag behind submission.
                if (i > 0 && i % 100 == 0) {
                    String message;
                    int current;
                    synchronized (lock) {
                        current = stats.failureCount + stats.successCount;
                        message = stats.getResultSummary();
                    }
                    if (splitProgress.setProgress(current, nucSequences.size())) throw new DocumentOperationException.Canceled();
                    splitProgress.setMessage("<html>" + message+"</html>");
                }
                if (splitProgress.isCanceled()) throw new DocumentOperationException.Canceled();
            }
        }

        // Saving starts only after this call returns, so outputs are built from the collectors and
        // statistics as they stand then.
        threads.waitForCompletion();

        Log.debug(stats.getResultSummary());

        splitProgress.beginSubtask("Saving results");
        // Without barcodes there are at most two outputs, trimmed reads and reads where no pattern
        // was trimmed; each is saved only if non-empty.
        if (noBarCode) {
            CompositeProgressListener subProgressListener = new CompositeProgressListener(splitProgress, 5);
            if (!documentsWithoutPrimersTrimmed.isEmpty()) {
                DefaultSequenceListDocument withoutPrimersTrimmed = documentsWithoutPrimersTrimmed.toDocument(subProgressListener);
                subProgressListener.beginNextSubtask();
                withoutPrimersTrimmed.setName(input.getName() + " - Trimmed");

                saveResult(withoutPrimersTrimmed, "Sequences from " + input.getName() + " which have had the primer trimmed from them", subProgressListener, callback, stats);
            }
            subProgressListener.beginNextSubtask();

            if (!documentsWithoutPrimersNotTrimmed.isEmpty()) {
                DefaultSequenceListDocument withoutPrimersNotTrimmed = documentsWithoutPrimersNotTrimmed.toDocument(subProgressListener);
                subProgressListener.beginNextSubtask();
                withoutPrimersNotTrimmed.setName(input.getName() + " - Primer not found");
                subProgressListener.beginNextSubtask();
                saveResult(withoutPrimersNotTrimmed, "Sequences from " + input.getName() + " which do not contain the primer", subProgressListener, callback, stats);
            }
        } else {
            // One progress slot per barcode plus one for the unknown list; the slot is begun
            // before the empty check, so skipped barcodes still advance progress.
            CompositeProgressListener saveListener = new CompositeProgressListener(splitProgress, passingDocuments.size() + 1);
            for (Map.Entry<Barcode, SequenceListCollector> entry : passingDocuments.entrySet()) {
                saveListener.beginSubtask();
                CompositeProgressListener subProgressListener = new CompositeProgressListener(saveListener, new double[] {9, 1});
                SequenceListCollector sequences = entry.getValue();
                if (sequences.isEmpty()) continue;
                DefaultSequenceListDocument sequencesWithBarcode = sequences.toDocument(subProgressListener);
                Barcode barcode = entry.getKey();
                String name = barcode.getName();
                // The barcode sequence is appended only when the name differs from it, e.g. name
                // "BC01" with sequence "ACGT" gives "BC01 - ACGT", while an unnamed barcode shows
                // its sequence once.
                if (!barcode.getSequence().equals(barcode.getName())) {
                    name += " - " + barcode.getSequence();
                }
                sequencesWithBarcode.setName(input.getName() + " - " + name);
                String description = name;
                if (linkersByBarcode != null) {
                    // Lookup is by sequence string because the trim map was filled that way in the
                    // SplitStatistics constructor.
                    SplitStatistics.TrimStatistics trimStatistics = stats.barcodeTrims.get(barcode.getSequence());
                    description += ". " + trimStatistics.describeTrimming(" ");
                }
                subProgressListener.beginNextSubtask();
                saveResult(sequencesWithBarcode, description, subProgressListener, callback, stats);
            }
            saveListener.beginSubtask();
            if (unknownDocuments.getCount() > 0) {
                CompositeProgressListener subProgressListener = new CompositeProgressListener(saveListener, new double[]{9, 1});
                DefaultSequenceListDocument sequencesWithUnknown = unknownDocuments.toDocument(subProgressListener);
                sequencesWithUnknown.setName(input.getName() + " - Unknown");
                String description = "Sequences from " + input.getName();
                // The description lists only the steps that could have failed for these options:
                // the adapter when its length is positive, and the linker when one is set.
                if (linker == null && adapterLength == 0) {
                    description += " in which the barcode was not found";
                } else {
                    description += " in which either ";
                    if (adapterLength > 0) {
                        description += "the adapter or ";
                    }
                    description += "the barcode";
                    if (linker != null) {
                        description += " or the linker";
                    }
                    description += " were not found";
                }
                subProgressListener.beginNextSubtask();
                saveResult(sequencesWithUnknown, description, subProgressListener, callback, stats);
            }
        }
    }

    /**
     * Wraps the list as an annotated document, sets its description and adds a history entry with
     * the whole split's summary, so each output of one input carries the same statistics; the
     * document is then passed to the callback.
     */
    private void saveResult(DefaultSequenceListDocument sequences, String description, ProgressListener progressListener, OperationCallback callback, SplitStatistics stats) throws DocumentOperationException {
        progressListener.setMessage("Saving "+sequences.getName());
        CompositeProgressListener saveListener = new CompositeProgressListener(progressListener, 2);
        final AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(sequences, saveListener);
        if (saveListener.isCanceled()) throw new DocumentOperationException.Canceled();
        document.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
        saveListener.beginNextSubtask();
        DocumentHistory history;
        try {
            history = document.getDocumentHistory();
        } catch (IOException e) {
            throw new DocumentOperationException("Failed ot set history", e);
        }
        DocumentHistoryEntry historyEntry = history.createDocumentHistoryEntry();
        historyEntry.addField("barcodeSplitStatus", "", stats.getHtmlSummary());
        history.addHistoryEntry(historyEntry);
        callback.addDocument(document, false, saveListener);
    }

    /**
     * Keeps only known barcodes seen at least minimumCount times exactly at the adapter offset. It
     * counts fixed-position substrings, so it returns the list unchanged when the list is empty,
     * the minimum is 0, or barcode lengths differ.
     */
    private List<Barcode> filterBarcodesByCount(List<Barcode> knownBarcodes, List<NucleotideSequenceDocument> nucSequences, int currentOffset,
                                                ProgressListener progressListener, int minimumCount) throws DocumentOperationException.Canceled {
        if (knownBarcodes.isEmpty() || minimumCount == 0) return knownBarcodes;
        int length = knownBarcodes.get(0).getSequence().length();
        for (Barcode barcode : knownBarcodes) {
            if (barcode.getSequence().length() != length) {
                return knownBarcodes;
            }
        }

        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (int i=0; i<nucSequences.size(); i++) {
            if (i % 100 == 0 && progressListener.setProgress(i, nucSequences.size())) throw new DocumentOperationException.Canceled();
            // Reads are uppercased with U turned into T, so RNA reads count against DNA barcodes.
            String stringSequence = nucSequences.get(i).getCharSequence().toString().toUpperCase().replace('U', 'T');
            int offset = currentOffset;
            String barcode;
            // A barcode may end exactly at the read end here; shorter reads and windows containing
            // N are not counted.
            if (offset + length <= stringSequence.length()) {
                barcode = stringSequence.substring(offset, offset + length);
            } else {
                continue;
            }
            if (barcode.indexOf('N') >= 0) continue;
            Integer count = counts.get(barcode);
            if (count == null) count = 1;
            else ++count;
            counts.put(barcode, count);
        }

        List<Barcode> passingBarcodes = new ArrayList<Barcode>();

        for (Barcode barcode : knownBarcodes) {
            Integer count = counts.get(barcode.getSequence());
            if (count != null && count >= minimumCount) {
                passingBarcodes.add(barcode);
            }
        }
        // An empty result falls back to the full list, so this filter never leaves the operation
        // without barcodes.
        return passingBarcodes.isEmpty() ? knownBarcodes : passingBarcodes;
    }

    /**
     * Expands an ambiguous sequence into every concrete sequence it can stand for, in insertion
     * order. Each pass appends the possible bases of the next position to every string built so
     * far, e.g. "RA" gives {"AA", "GA"} since R stands for A or G. Unrecognised characters are
     * treated as N. An empty input gives a set holding only the empty string. The set size is the
     * product of the options at each position, so long ambiguous runs grow it fast.
     */
    static Set<String> expandAmbiguousBases(String restOfPrimer) {
        Set<String> suffixes = new LinkedHashSet<String>();
        suffixes.add("");
        for (int suffixLength=0; suffixLength<restOfPrimer.length(); suffixLength++) {
            Set<String> newSuffixes = new LinkedHashSet<String>();
            NucleotideState baseState = Nucleotides.getState(restOfPrimer.charAt(suffixLength));
            if (baseState == null) baseState = Nucleotides.N_STATE;
            for (State base : baseState.getCanonicalStates()) {
                for (String suffix : suffixes) {
                    newSuffixes.add(suffix + base.getCode());
                }
            }
            suffixes = newSuffixes;
        }
        return suffixes;
    }

    /**
     * Counts, per read, the barcodeLength bases at currentOffset and adds frequent ones to the
     * given matcher r. With minimumCount 0 it chooses a cut-off from the counts itself; otherwise
     * every barcode counted at least minimumCount times is added.
     */
    private void collectBarcodes(BarcodeMatcher r,
                                 List<NucleotideSequenceDocument> nucSequences,
                                 int currentOffset,
                                 int barCodeLength,
                                 String primerSequence,
                                 int minimumCount,
                                 ProgressListener progressListener, PairedReads pairedReads, boolean pairedReverse) throws DocumentOperationException.Canceled {
        Set<String> possibleFollowingPrimers = expandAmbiguousBases(primerSequence);
        String capsSequence = primerSequence.toUpperCase().replace('U', 'T');
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (int i=0; i<nucSequences.size(); i++) {
            if (i % 100 == 0 && progressListener.setProgress(i, nucSequences.size())) throw new DocumentOperationException.Canceled();
            // For a mate pair only the later read, or the earlier one when paired in reverse, is
            // counted, so a pair counts once.
            if (pairedReads != null) {
                int mateIndex = pairedReads.getMateIndex(i);
                if (mateIndex >= 0) {
                    if (pairedReverse ? mateIndex < i : mateIndex > i) continue;
                }
            }
            String stringSequence = nucSequences.get(i).getCharSequence().toString().toUpperCase().replace('U', 'T');
            int offset = currentOffset;
            String barcode;
            // The strict comparison requires at least one base after the barcode, e.g. a 10-base
            // read with offset 4 and barcode length 6 is skipped.
            if (offset + barCodeLength < stringSequence.length()) {
                barcode = stringSequence.substring(offset, offset + barCodeLength);
            } else {
                continue;
            }
            if (barcode.indexOf('N') >= 0) continue;
            if (capsSequence.length() > 0) {
                String stringAfter = stringSequence.substring(offset + barCodeLength);
                // When the read is too short to hold the whole linker after the barcode, the check
                // is skipped and the barcode is still counted.
                if (stringAfter.length() >= capsSequence.length()) {
                    if (!possibleFollowingPrimers.contains(stringAfter.substring(0, capsSequence.length()))) {
                        continue;
                    }
                }
            }
            Integer count = counts.get(barcode);
            if (count == null) count = 1;
            else ++count;            
            counts.put(barcode, count);
        }

        BarcodeIndex index = new BarcodeIndex();

        // The reference count is the second largest count, or the only one when there is just one
        // barcode; e.g. counts 1, 2, 5, 50, 60 give 50, so a single dominant barcode does not set
        // the scale.
        if (minimumCount == 0 && !counts.isEmpty()) {
            List<Integer> sortedCounts = new ArrayList<Integer>(counts.values());
            Collections.sort(sortedCounts);
            int highestCount = sortedCounts.get(Math.max(0, sortedCounts.size() - 2));
            boolean allRecognised = true;
            for (Map.Entry<String,Integer> entry : counts.entrySet()) {
                if (entry.getValue() >= highestCount) {
                    Barcode barcode1 = index.findBarcode(entry.getKey());
                    if (barcode1 == null) {
                        allRecognised = false;
                    }
                }
            }
            // If the index returns a Barcode for every string counted at least that often, only
            // strings the index finds are added, each needing 10 or more reads and at least a
            // hundredth of the reference count (integer division), and the ratio cut-off below is
            // skipped.
            if (allRecognised) {
                for (Map.Entry<String,Integer> entry : counts.entrySet()) {
                    String barcode = entry.getKey();
                    int count = entry.getValue();
                    Barcode knownBarcode = index.findBarcode(barcode);
                    if (knownBarcode != null) {
                        if ((count >= 10 && count >= highestCount/100) || forceAcceptLowCounts) {
                            r.addBarcode(knownBarcode);
                        }
                    }
                }
                return;
            }
            // Use the count with the largest jump over the next smaller count as the cut-off
            double bestRate = 0;
            int counterIndex = 0;
            // Counts are scanned in ascending order, each divided by the one before (1 for the
            // first). Example: sorted 1, 1, 2, 40, 45, 50 has reference 45 and rates 1, 1, 2, 20,
            // 1.125, 1.11, so the cut-off is 40. Counts below a hundredth of the reference are not
            // chosen, and on equal rates the first one is kept.
            for (Integer count : sortedCounts) {
                int previousCount = counterIndex > 0 ? sortedCounts.get(counterIndex - 1) : 1;
                double rate = ((double)count) / previousCount;
                if (count >= highestCount/100 && rate > bestRate) {
                    bestRate = rate;
                    minimumCount = count;
                }
                counterIndex++;
            }
            Log.debug("Choose cut-off "+minimumCount+" at rate "+bestRate);
        }
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (entry.getValue() >= minimumCount) {
                String barcodeString = entry.getKey();
                // Strings the index recognises are added as its Barcode, which may carry a name;
                // others become a Barcode built from the sequence alone.
                Barcode barcode = index.findBarcode(barcodeString);
                if (barcode == null) {
                    barcode = new Barcode(barcodeString);
                }
                r.addBarcode(barcode);
            }
        }
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        return false;
    }

    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }
}
