/*
 * Splits each selected sequence list into one new list per barcode, trimming each read's adapter,
 * barcode, leading primer and trailing linker along the way. The action is offered on one or more
 * sequence lists, and performOperation hands each document to splitDocument in turn. splitDocument
 * fixes the barcode set from the options or by counting leading k-mers in countBarcodes. It then
 * classifies reads across parallel workers that share lists, a summary and a lock. Finally
 * buildSequenceList rebuilds each group with paired mates kept adjacent, and saveResult stores it
 * with a history entry holding the run summary.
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
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.utilities.ParallelWorker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.PrimerMatcher;
import unnamed.Log;

/**
 * Document operation for breaking sequences into groups based on an identifying tag (a "barcode").
 */
public class SeparateByBarCodeOperation extends DocumentOperation {
    /**
     * When true, countBarcodes adds every known barcode it found, even those below the count
     * cut-offs it would otherwise apply.
     */
    static boolean barcodeSplitEnabled = false;

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Separate Reads by Barcode...", "").setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.415).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select one or more sequence list documents to separate their reads by barcode.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * Checks whether any selected document reports at least one read with a mate, and passes that
     * flag to the options.
     */
    @Override
    public Options getOptions(DocumentOperationInput documentOperationInput) throws DocumentOperationException {
        List<AnnotatedPluginDocument> documents = (List<AnnotatedPluginDocument>) documentOperationInput.getInputDocumentsList();
        boolean hasMates = false;
        for (AnnotatedPluginDocument document : documents) {
            if(getMateCount(document) >= 1) {
               hasMates = true;
                break;
            }
        }
        return new SeparateByBarCodeOptions(hasMates);
    }

    /**
     * Reads the mate-count field; a missing or non-integer value counts as 1, so such a document
     * alone makes getOptions report mates.
     */
    private int getMateCount(AnnotatedPluginDocument annotatedPluginDocument) {
        Object value = annotatedPluginDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
        if(value instanceof Integer) {
            return (Integer) value;
        }
        return 1;
    }

    /**
     * Runs splitDocument once per input document, each in its own progress subtask, and checks for
     * cancellation before starting each one.
     */
    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options co, SequenceSelection sequenceSelection, OperationCallback operationCallback) throws DocumentOperationException {
        SeparateByBarCodeOptions options = (SeparateByBarCodeOptions)co;
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, annotatedPluginDocuments.length);
        for(AnnotatedPluginDocument doc : annotatedPluginDocuments) {
            progress.beginSubtask();
            if(progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            splitDocument(doc, options, progress, operationCallback);
        }

    }

    /**
     * Running totals for one split, shared by the worker threads and changed only while holding
     * the worker lock. Its HTML text is written into the history of every output document.
     */
    private static class SplitSummary {
        private SplitSummary(int sequenceCount, int barcodeCount, boolean hasPrimers, boolean primersNearEndOnly) {
            this.sequenceCount = sequenceCount;
            this.barcodeCount = barcodeCount;
            this.hasPrimers = hasPrimers;
            this.primersNearEndOnly = primersNearEndOnly;
        }

        private int sequenceCount;
        private int barcodeCount;
        boolean hasPrimers;
        boolean primersNearEndOnly;

        int successCount = 0;
        int failCount = 0;
        int fullPrimerCount = 0;
        int partialPrimerCount = 0;
        int  fullPrimersNotNearEnd = 0;

        /**
         * Builds the plain results sentence shown in the progress message, the log and the history
         * summary; the primer part appears only when a linker matcher was set.
         */
        public String describeResults() {
            String message = String.format("Successful on %,d sequences.", successCount);
            if(failCount > 0) {
                message += String.format(" Failed on %,d sequences.", failCount);
            }
            if(hasPrimers) {
                message += String.format("<br>\nRemoved %,d full primers and %,d partial primers near the end of reads.", fullPrimerCount, partialPrimerCount) ;
                if(fullPrimersNotNearEnd > 0) {
                    // primersNearEndOnly carries the keep-full-primers option, so the wording says
                    // whether far-from-end primers were removed anyway or left in place.
                    if(primersNearEndOnly) {
                        message += String.format("<br>%,d of the full primers removed " + (fullPrimersNotNearEnd == 1? "was" : "were") + " not near the end of the read.", fullPrimersNotNearEnd);
                    }
                    else {
                        message += String.format("<br>%,d full primers were kept because they were not near the end of the read.", fullPrimersNotNearEnd);
                    }
                }

            }
            return message;
        }

        public String describeSplit() {
            return String.format("Split %,d sequences by %,d barcode%s", sequenceCount, barcodeCount, barcodeCount != 1? "s" : "");
        }

        public String getHtmlSummary() {
            return "<html>" + describeSplit() + "<br>" + describeResults();
        }

    }

    /**
     * Classifies every read of one document by barcode, trims it, and saves one output list per
     * barcode plus an Unknown list. With no barcode, it saves one Trimmed and one Primer-not-found
     * list instead. Trimming is tracked as a [start1, end1) interval on the original read and
     * applied once at the end.
     */
    private void splitDocument(AnnotatedPluginDocument document, SeparateByBarCodeOptions parameters, ProgressListener progress, OperationCallback addDocument) throws DocumentOperationException {
        SequenceListDocument sequenceListDocument = (SequenceListDocument)document.getDocument();
        PairedReads pairedReads = sequenceListDocument instanceof PairedReads ? (PairedReads)sequenceListDocument : null;
        List<NucleotideSequenceDocument> split = sequenceListDocument.getNucleotideSequences();

        // No barcode means a barcode length of zero with no selected barcodes; only linker
        // trimming is then possible, as checked further down.
        boolean noBarcode = parameters.getBarcodeLength() == 0 && !parameters.isUseSelectedBarcodes();

        int adapterLength = parameters.getAdapterLength();
        BarcodeSet barcodes = new BarcodeSet(parameters.getMaxErrors(), parameters.getAdapter());
        PrimerMatcher primerMatcher = parameters.getPrimerMatcher();
        PrimerMatcher linkerMatcher = parameters.getLinkerMatcher();
        boolean keepFullPrimers = parameters.isKeepFullPrimers();
        int linkerMaxDistance = parameters.getLinkerMaxDistance();
        String adapter = parameters.getAdapter();
        boolean reverseOrder = parameters.isReverseMateOrder();

        if(parameters.isUseSelectedBarcodes()) {
            for(Barcode barcode : parameters.getSelectedBarcodes()) {
                barcodes.addBarcode(barcode);
            }
        }
        else if(!noBarcode) {
            if(parameters.isCustomBarcode()) {
                barcodes.addBarcode(new Barcode(parameters.getCustomBarcode()));
            }
            else {
                // Weights the barcode counting phase against the rest at 20 to 80. Once counting
                // is done, progress is replaced by this listener so the splitting and saving run
                // inside its second part.
                CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 20.0, 80.0);
                compositeProgress.beginSubtask("Building barcode list");
                if(compositeProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                int minCount;
                if(parameters.isAnyCountAccepted()) {
                    minCount = 0;
                }
                else {
                    // The percentage is applied to all reads and truncated, then clamped to at
                    // least 1. For example, 1,000 reads at 0.05% gives 0, which becomes 1, while
                    // 0.5% gives 5. With minCount 0, countBarcodes picks its own cut-off.
                    minCount = (int) ((double) split.size() * parameters.getMinPercent() / 100);
                    if(minCount < 1) minCount = 1;
                }

                String primer = parameters.getPrimerMatcher() != null ? parameters.getPrimerMatcher().getPrimer() : "";

                countBarcodes(barcodes, split, adapterLength, parameters.getBarcodeLength(), primer, minCount, compositeProgress, pairedReads, reverseOrder);
                if(compositeProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                compositeProgress.beginSubtask();
                progress = compositeProgress;
                if(barcodes.size() == 0) {
                    if(minCount == 0) {
                        throw new DocumentOperationException("Did not find any valid barcodes");
                    }
                    else {
                        throw new DocumentOperationException(String.format("Did not find any barcodes that occurred in at least %,d (%1.1f%% of %,d) sequences", minCount, parameters.getMinPercent(), split.size()));
                    }
                }
            }
        }


        // Two halves, one for classifying reads and one for saving the output documents.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 2);

        SplitSummary summary = new SplitSummary(split.size(), barcodes.size(), linkerMatcher != null, keepFullPrimers);

        compositeProgress.beginSubtask(summary.describeSplit());

        // A LinkedHashMap keeps the BarcodeSet's order, so output documents are saved in that
        // order, and every barcode has a list even if no read matches it.
        Map<Barcode, List<IndexedRead>> sequenceMap = new LinkedHashMap<Barcode, List<IndexedRead>>();
        for(Barcode barcode : barcodes.getBarcodes()) {
            sequenceMap.put(barcode, new ArrayList<IndexedRead>());
        }
        List<IndexedRead> unknownSequences = new ArrayList<IndexedRead>();
        final List<IndexedRead> newSequences = new ArrayList<IndexedRead>();
        final List<IndexedRead> noPrimerSequences = new ArrayList<IndexedRead>();


        // Without a barcode there is nothing to anchor an adapter or leading primer, so only a
        // linker match is accepted.
        if(noBarcode ) {
            if(adapterLength > 0 || primerMatcher != null) {
                throw new DocumentOperationException("Removing adapter or linker is not supported with no barcode");
            }
            if(linkerMatcher == null) {
                throw new DocumentOperationException("There isn't anything to do with the options you selected");
            }

        }
        // LOCK guards the shared result lists, the summary counters and progress updates; each
        // worker claims the next read index under it until the index passes the end.
        final Object LOCK = new Object();
        final AtomicInteger nextSequenceIndex = new AtomicInteger();

        new ParallelWorker() {
            @Override
            public Object process(int start, int end) throws DocumentOperationException {
                while(true) {
                    int sequenceIndex;
                    synchronized(LOCK) {
                        sequenceIndex = nextSequenceIndex.get();
                        nextSequenceIndex.incrementAndGet();
                        // Every 100th claimed index refreshes progress from the counted reads and
                        // shows the running results. A true return from setProgress stops the work
                        // as cancelled.
                        if(sequenceIndex > 0 && sequenceIndex % 100 == 0) {
                                if (compositeProgress.setProgress(summary.failCount + summary.successCount, split.size())) {
                                    throw new DocumentOperationException.Canceled();
                                }
                                compositeProgress.setMessage("<html>" + summary.describeResults() + "</html>");
                            }
                        if(compositeProgress.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }

                    }
                    if(sequenceIndex >= split.size()) {
                        return null;
                    }
                    int mateIndex = -1;
                    NucleotideSequenceDocument seq = split.get(sequenceIndex);
                    if(pairedReads != null) {
                        mateIndex = pairedReads.getMateIndex(sequenceIndex);
                        if(mateIndex >= 0) {
                            // Only one read of each mate pair is classified: the later one by
                            // default, or the earlier one with reverse mate order.
                            // buildSequenceList later adds the other mate untrimmed from the
                            // original list.
                            if((reverseOrder && mateIndex < sequenceIndex) || (!reverseOrder && mateIndex > sequenceIndex)) {
                                continue;
                            }
                        }
                    }
                    IndexedRead read = new IndexedRead(sequenceIndex, seq);
                    CharSequence chars = seq.getCharSequence();
                    int start1 = 0;
                    int end1 = chars.length();
                    String withoutLeading = chars.toString().toUpperCase();
                    // A read no longer than the adapter cannot hold a barcode, so it goes to
                    // Unknown.
                    if (withoutLeading.length() <= adapterLength) {
                        synchronized (LOCK) {
                            unknownSequences.add(read);
                            summary.failCount++;
                        }
                        continue;
                    } else if (adapterLength > 0 && adapter.length() == 0) {
                        withoutLeading = withoutLeading.substring(adapterLength);
                        start1 += adapterLength;
                    }
                    BarcodeSet.BarcodeMatch barcodeMatch = null;
                    if(!noBarcode) {
                        barcodeMatch = barcodes.match(withoutLeading);
                        // Reads whose start matches no barcode go to the Unknown list and count as
                        // failures.
                        if (barcodeMatch == null) {
                            synchronized (LOCK) {
                                unknownSequences.add(read);
                                summary.failCount++;
                            }

                            continue;
                        }
                        // start1 advances by the matched length so the barcode is cut from the
                        // output read.
                        start1 += barcodeMatch.matchLength;
                        withoutLeading = withoutLeading.substring(barcodeMatch.matchLength);
                    }

                    if(primerMatcher != null) {
                        PrimerMatcher.PrimerMatch primerMatch = primerMatcher.match(withoutLeading);
                        if(primerMatch == null) {
                            synchronized (LOCK) {
                                unknownSequences.add(read);
                                summary.failCount++;
                            }
                            continue;
                        }
                        // The primer must start no later than its length minus its unmatched
                        // bases. For a 20-base primer with 2 unmatched bases, a match beginning
                        // past position 18 is rejected as not leading.
                        if(primerMatch.matchRange.getMin() > primerMatcher.getPrimerLength()-primerMatch.unmatchedBases) {
                            synchronized (LOCK) {
                                unknownSequences.add(read);
                                summary.failCount++;
                            }
                            continue;
                        }
                        // Everything up to the end of the primer match is trimmed from the front.
                        start1 += primerMatch.matchRange.getMaxExclusive();
                        withoutLeading = withoutLeading.substring(primerMatch.matchRange.getMaxExclusive());
                    }

                    boolean primerFound = false;
                    if (linkerMatcher != null) {
                        // Any trailing bases counted by trimmedEndLength are cut from the end
                        // before the linker is searched for.
                        int k = PrimerMatcher.trimmedEndLength(withoutLeading);
                        if (k > 0) {
                            end1 -= k;
                            withoutLeading = withoutLeading.substring(0, withoutLeading.length() - k);
                        }

                        PrimerMatcher.PrimerMatch match = linkerMatcher.match(withoutLeading);
                        if(match != null) {
                            int primerLength = linkerMatcher.getPrimerLength();
                            int matchedBases = primerLength - match.unmatchedBases;
                            // A match counts as full when its range is at least the primer length
                            // minus the matched bases. A partial match is accepted only if it does
                            // not start at position 0.
                            boolean full = match.matchRange.getLength() >= linkerMatcher.getPrimer().length() - matchedBases;
                            if (match.matchRange.getMin() > 0 || full) {
                                primerFound = true;

                                int count = 0;
                                // Counts non-N bases after the linker match to judge whether the
                                // linker sits near the end of the read.
                                for(int i=match.matchRange.getMaxExclusive(); i < withoutLeading.length(); i++) {
                                    char ch = withoutLeading.charAt(i);
                                    if(ch != 'N') {
                                        count++;
                                    }
                                }

                                synchronized (LOCK) {

                                    // More than twice the linker length of real bases after it
                                    // means the linker is not near the end. It is still removed
                                    // only with keep-full-primers on and unmatched bases within
                                    // the maximum distance; otherwise the read is left untrimmed
                                    // at the end.
                                    if(count > primerLength*2) {
                                        summary.fullPrimersNotNearEnd++;
                                        if(keepFullPrimers && match.unmatchedBases <= linkerMaxDistance) {
                                            summary.fullPrimerCount++;
                                        }
                                        else {
                                            primerFound = false;
                                        }
                                    }
                                    else if (full) {
                                        summary.fullPrimerCount++;
                                    } else {
                                        summary.partialPrimerCount++;
                                    }
                                }
                                if(primerFound) {
                                    // Cuts everything from the start of the linker match to the
                                    // current end, removing the linker and any bases after it.
                                    end1 -= withoutLeading.length() - match.matchRange.getMin();
                                }
                            }
                        }
                    }

                    NucleotideSequenceDocument doc = SequenceTrimmer.trim(seq, new Interval(start1, end1), "");
                    synchronized (LOCK) {
                        // In no-barcode mode, reads without a removed linker keep their original
                        // untrimmed document. Both kinds count as successes.
                        if (noBarcode) {
                            if (primerFound) {
                                newSequences.add(new IndexedRead(sequenceIndex, doc));
                            } else {
                                noPrimerSequences.add(read);
                            }
                        }
                        else {
                            sequenceMap.get(barcodeMatch.barcode).add(new IndexedRead(sequenceIndex, doc));
                        }
                        summary.successCount++;
                    }
                }
            }
        }.execute();

        Log.info(summary.describeResults());

        // By this point every read has been classified, so the summary saved with each output
        // holds the final totals.
        compositeProgress.beginSubtask("Saving results");
        if(noBarcode) {
            CompositeProgressListener subProgress = new CompositeProgressListener(compositeProgress, 4);
            DefaultSequenceListDocument newDocument = buildSequenceList(sequenceListDocument, newSequences, subProgress);
            subProgress.beginNextSubtask();
            newDocument.setName(document.getName() + " - Trimmed");
            saveResult(newDocument, "Sequences from " + document.getName() + " which have had the primer trimmed from them", subProgress, addDocument, summary);

            DefaultSequenceListDocument noPrimerDocument = buildSequenceList(sequenceListDocument, noPrimerSequences, subProgress);
            subProgress.beginNextSubtask();
            noPrimerDocument.setName(document.getName() + " - Primer not found");
            subProgress.beginNextSubtask();
            saveResult(noPrimerDocument, "Sequences from " + document.getName() + " which do not contain the primer", subProgress, addDocument, summary);
        }
        else {
            // One subtask per barcode plus one for the Unknown list; inside each, building takes 9
            // parts and saving 1.
            CompositeProgressListener subProgressListener = new CompositeProgressListener(compositeProgress, sequenceMap.size() + 1);
            for (Map.Entry<Barcode, List<IndexedRead>> entry : sequenceMap.entrySet()) {
                subProgressListener.beginSubtask();
                CompositeProgressListener subSubProgress = new CompositeProgressListener(subProgressListener, 9, 1);
                List<IndexedRead> readList = entry.getValue();
                // Barcodes that matched no reads produce no document, though their progress
                // subtask is still used.
                if (readList.isEmpty()) {
                    continue;
                }
    
                DefaultSequenceListDocument newDocument = buildSequenceList(sequenceListDocument, readList, subSubProgress);
                Barcode barcode = entry.getKey();
    
                String name = document.getName() + " - " + barcode.getName();
                // The barcode's sequence is added to the name only when it differs from the
                // barcode's name.
                if (!barcode.getSequence().equals(barcode.getName())) {
                    name += " - " + barcode.getSequence();
                }
    
                newDocument.setName(name);
                subSubProgress.beginNextSubtask();
                saveResult(newDocument, "", subSubProgress, addDocument, summary);
            }
            subProgressListener.beginSubtask();
            // The Unknown document is written only when some read failed, and its description
            // lists the steps that could have failed.
            if (unknownSequences.size() > 0) {
                CompositeProgressListener subSubProgress = new CompositeProgressListener(subProgressListener, 9, 1);
                DefaultSequenceListDocument newDocument = buildSequenceList(sequenceListDocument, unknownSequences, subSubProgress);
                newDocument.setName(document.getName() + " - Unknown");
                String description = "Sequences from " + document.getName();
                if (primerMatcher == null && adapterLength == 0) {
                    description += " in which the barcode was not found";
                } else {
                    description += " in which either ";
                    if (adapterLength > 0) {
                        description += "the adapter or ";
                    }
                    description += "the barcode";
                    if (primerMatcher != null) {
                        description += " or the linker";
                    }
                    description += " were not found";
                }
                subSubProgress.beginNextSubtask();
                saveResult(newDocument, description, subSubProgress, addDocument, summary);
            }
        }
    }

    /**
     * Pairs a read, possibly trimmed, with its index in the source list so results from parallel
     * workers can be put back in source order.
     */
    private static class IndexedRead implements Comparable {
        private IndexedRead(int index, NucleotideSequenceDocument document) {
            this.index = index;
            this.document = document;
        }

        int index;
        NucleotideSequenceDocument document;

        /**
         * Indices are non-negative list positions, so the subtraction cannot overflow.
         */
        public int compareByIndex(IndexedRead o) {
            return index - o.index;
        }

        @Override
        public int compareTo(Object o) {
            return compareByIndex((IndexedRead)o);
        }
    }

    /**
     * Sorts the reads into source order and writes them to a disk-backed list. Mated reads are
     * written as adjacent pairs with the lower source index first, the mate taken untrimmed from
     * the original list. Each pair is then registered by its new positions.
     */
    private DefaultSequenceListDocument buildSequenceList(SequenceListDocument original, List<IndexedRead> reads, ProgressListener progress) throws DocumentOperationException {
        List<NucleotideSequenceDocument> originalSequences = original.getNucleotideSequences();
        PairedReads pairedReads = original instanceof PairedReads ? (PairedReads)original : null;
        Collections.sort(reads);
        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        int[] mates1 = null;
        int[] mates2 = null;
        int matesCount = 0;
        for(IndexedRead read : reads) {
            if(pairedReads != null) {
                int mateIndex = pairedReads.getMateIndex(read.index);
                if(mateIndex >= 0) {
                    if(mates1 == null) {
                        // Each read adds at most one pair, so arrays the size of the read list are
                        // enough.
                        mates1 = new int[reads.size()];
                        mates2 = new int[reads.size()];
                    }
                    if(mateIndex > read.index) {
                        mates1[matesCount] = builder.getNumberOfSequences();
                        // The expected distance always comes from whichever mate of the pair has
                        // the lower source index.
                        mates2[matesCount] = pairedReads.getMateExpectedDistance(read.index);
                        matesCount++;
                        builder.addSequence(read.document, ProgressListener.EMPTY);
                        builder.addSequence(originalSequences.get(mateIndex), ProgressListener.EMPTY);
                    }
                    else {
                        mates1[matesCount] = builder.getNumberOfSequences();
                        mates2[matesCount] = pairedReads.getMateExpectedDistance(mateIndex);
                        matesCount++;
                        builder.addSequence(originalSequences.get(mateIndex), ProgressListener.EMPTY);
                        builder.addSequence(read.document, ProgressListener.EMPTY);
                    }

                }
                else {
                    builder.addSequence(read.document, ProgressListener.EMPTY);
                }
            }
            else {
                builder.addSequence(read.document, ProgressListener.EMPTY);
            }

        }
        // The pairing must be recorded after the list is built, using positions taken from the
        // builder's count before each pair was added.
        DefaultSequenceListDocument  doc = builder.toSequenceListDocument(progress);

        if(mates1 != null) {
            PairedReadManager manager = new PairedReadManager(builder.getNumberOfSequences());
            for(int i=0; i < matesCount; i++) {
                // Each recorded position is the first mate, and the second was added directly
                // after it, hence mates1[i]+1.
                manager.setMates(mates1[i], mates1[i]+1, mates2[i]);
            }
            doc.setPairedReadsManager(manager);
        }

        return doc;
    }

    /**
     * Wraps the list as an annotated document over the first half of progress, then sets its
     * description. It records the run summary as a history entry and hands the document to the
     * callback over the second half.
     */
    private void saveResult(DefaultSequenceListDocument document, String description, ProgressListener progress, OperationCallback addDocument, SplitSummary summary) throws DocumentOperationException {
        progress.setMessage("Saving " + document.getName());
        CompositeProgressListener addDocumentListener = new CompositeProgressListener(progress, 2);
        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(document, addDocumentListener);
        if(addDocumentListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        doc.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
        addDocumentListener.beginNextSubtask();
        DocumentHistory documentHistory;
        try {
            documentHistory = doc.getDocumentHistory();
        } catch (IOException e) {
            throw new DocumentOperationException("Failed ot set history", e);
        }
        DocumentHistoryEntry entry = documentHistory.createDocumentHistoryEntry();
        entry.addField("barcodeSplitStatus", "", summary.getHtmlSummary());
        documentHistory.addHistoryEntry(entry);
        addDocument.addDocument(doc, false, addDocumentListener);

    }

    /**
     * Counts each distinct barcode-length string after the adapter, treating U as T and ignoring
     * case, then adds to the set those whose counts pass minCount. A minCount of 0 makes the
     * cut-off come from the counts themselves. The same one-read-per-mate-pair rule as the split
     * is applied.
     */
    private void countBarcodes(BarcodeSet barcodeSet, List<NucleotideSequenceDocument> documents, int adapterSize, int barcodeLength, String primer, int minCount, ProgressListener progress, PairedReads reads, boolean reverse) throws DocumentOperationException.Canceled {
        primer = primer.toUpperCase().replace('U', 'T');
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for(int i=0; i < documents.size(); i++) {
            if(i % 100 == 0 && progress.setProgress(i, documents.size())) {
                throw new DocumentOperationException.Canceled();
            }
            if(reads != null) {
                int mateIndex = reads.getMateIndex(i);
                if(mateIndex >= 0) {
                    if(reverse) {
                        if(mateIndex < i) {
                            continue;
                        }
                    }
                    else {
                        if(mateIndex > i) {
                            continue;
                        }
                    }
                }
            }
            NucleotideSequenceDocument document = documents.get(i);
            String sequence = document.getCharSequence().toString().toUpperCase().replace('U', 'T');
            // At least one base must follow the barcode, or the read is not counted.
            if(adapterSize + barcodeLength >= sequence.length()) {
                continue;
            }
            String barcode = sequence.substring(adapterSize, adapterSize + barcodeLength);
            // Candidates with an N are not counted, and when a primer is set it must follow the
            // barcode exactly.
            if(barcode.indexOf('N') >= 0) {
                continue;
            }
            if(primer.length() > 0) {
                if(!sequence.substring(adapterSize + barcodeLength).startsWith(primer)) {
                    continue;
                }
            }

            Integer value = counts.get(barcode);
            if(value == null) {
                value = 1;
            }
            else {
                value++;
            }
            counts.put(barcode, value);
        }


        KnownBarcodes codeLookup = new KnownBarcodes();
        if(minCount == 0 && !counts.isEmpty()) {
            // Choose the cut-off from the distribution of barcode counts
            List<Integer> distribution = new ArrayList<Integer>(counts.values());
            Collections.sort(distribution);
            // Threshold is the second-largest count, or the only count if there is just one. For
            // counts 2, 5, 300 and 400 it is 300.
            int threshold = distribution.get(Math.max(0, distribution.size() - 2));
            boolean allCodesFound = true;
            for(Map.Entry<String, Integer> entry : counts.entrySet()) {
                if(entry.getValue() < threshold) {
                    continue;
                }
                if(codeLookup.find(entry.getKey()) == null) {
                    allCodesFound = false;
                }
            }
            // If every barcode reaching the threshold is a known one, only known barcodes are
            // added: those seen at least 10 times and at least threshold/100 times, or all known
            // ones when barcodeSplitEnabled is set.
            if(allCodesFound) {
                for(Map.Entry<String, Integer> entry : counts.entrySet()) {
                    String code = entry.getKey();
                    int count = entry.getValue();
                    Barcode known = codeLookup.find(code);
                    if(known != null) {
                        if((count >= 10 && count >= threshold / 100) || barcodeSplitEnabled) {
                            barcodeSet.addBarcode(known);
                        }

                    }
                }
                return;
            }
            double max = 0;
            int size = distribution.size();
            // Otherwise the cut-off is the count with the largest jump from the previous sorted
            // count, starting from 1, among counts of at least threshold/100. For 2, 5, 300 and
            // 400 the ratios are 2, 2.5, 60 and 1.33, so minCount becomes 300.
            for(int i=0; i < size; i++) {
                int previous = i > 0 ? distribution.get(i-1) : 1;
                int current = distribution.get(i);
                double rate = (double)current / previous;
                if(current >= threshold / 100 && rate > max) {
                    max = rate;
                    minCount = current;
                }
            }
            Log.info("Choose cut-off " + minCount + " at rate " + max);
        }
        for(Map.Entry<String, Integer> entry : counts.entrySet()) {
            if(entry.getValue() >= minCount) {
                String code = entry.getKey();
                // A counted code is added as its known barcode if one is found, or as a new
                // barcode made from the sequence.
                Barcode known = codeLookup.find(code);
                if(known == null) {
                    known = new Barcode(code);
                }
                barcodeSet.addBarcode(known);
            }
        }
    }

    /**
     * Returns false; getOptions here reads only the mate-count field of each document.
     */
    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        return false;
    }
}
