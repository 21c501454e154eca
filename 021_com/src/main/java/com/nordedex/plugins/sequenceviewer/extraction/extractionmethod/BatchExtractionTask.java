/*
 * Builds new documents from the selected regions of a set of source sequences, without keeping
 * them aligned. extract either wraps one selection directly or, for each selected region, fills a
 * SequenceCollector with one extracted sequence per selected row and hands it to a
 * DocumentExtractor. Naming comes from createExtractor, generateExtractionName and
 * ExtractionNamer. Progress is split per region, then in two halves: collecting, then building
 * documents. After all regions, a lone result is renamed to the dialog's name text.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractionmethod;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.IntervalUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegionSet;
import com.nordedex.utilities.IndexSet;

import java.awt.Component;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.AlignedSequenceRow;
import unnamed.DocumentExtractor;
import unnamed.ProgressLog;
import unnamed.SequenceAlphabets;
import unnamed.SequenceCollector;

/**
 * Extracts the selected regions from each of the source sequences into new documents
 */
class BatchExtractionTask extends ExtractionMethod {
    private final SelectedRegionSet selectedRegions;
    /**
     * When true, every region is treated as a forced-reference region by forceReferenceFor,
     * whatever its row count.
     */
    private final boolean forceReference;

    BatchExtractionTask(SelectedRegionSet selectedRegions, ExtractionOptions dialogOptions, AlignedSequenceRow sourceDocuments, Component messageParent, ExtractType extractType, IntervalArranger arranger, boolean forceReference, PairedReadManager pairedReadManager, ExtractionNamer nameGenerator) {
        super(selectedRegions, extractType, dialogOptions, sourceDocuments, messageParent, arranger, pairedReadManager, nameGenerator);
        this.selectedRegions = selectedRegions;
        this.forceReference = forceReference;
    }

    @Override
    public void extract(ProgressListener progressListener) throws DocumentOperationException {
        // Starts empty on each call, so a repeated extract does not keep documents from an earlier
        // run.
        results = new NullIgnoringList<AnnotatedPluginDocument>(new AnnotatedPluginDocument[0]);
        // Rebuild path: the single selection, from one sequence index, is extracted as one wrapped
        // document under the dialog's name, with no per-region loop.
        if(this.shouldRebuildAlignment()) {
            SelectedRegionSet.Selection selection = this.selectedRegions.getSelection();
            SequenceDocument document = this.getSequence(selection.getSequenceIndex());
            results.add(this.extractAndWrap(document, selection.getIntervals(), dialogOptions.getNameText(), progressListener));
        }
        else {
            List<SelectedRegionSet.RegionInterval> regionIntervals = this.selectedRegions.getIntervals();
            CompositeProgressListener compositeProgressListener = createProgressListener(progressListener, regionIntervals);
            for(SelectedRegionSet.RegionInterval regionInterval : regionIntervals) {
                // Each region gets one subtask of the composite listener, which
                // createProgressListener sizes from the region list.
                compositeProgressListener.beginSubtask();
                DocumentExtractor documentExtractor = this.createExtractor(regionInterval);
                ProgressLog.log("building extractor");
                // The first half covers collecting rows in buildCollector and the second covers
                // building documents in documentExtractor.extract.
                CompositeProgressListener subProgress = new CompositeProgressListener(compositeProgressListener, 2);
                subProgress.beginSubtask();
                SequenceCollector sequenceCollector = buildCollector(regionInterval, subProgress);
                subProgress.beginSubtask();
                documentExtractor.extract(sequenceCollector, subProgress);
                ProgressLog.log("getting documents");
                results.addAll(documentExtractor.getDocuments());
                ProgressLog.log("done");
            }
        }

        // Runs on both paths, so a single document from either ends up with the dialog's name
        // text.
        this.renameSingleResult();
    }

    /**
     * When the selection is too large, names are forced. A forced-reference region (one row, or
     * forceReference set) gets an empty name, and any other region gets a generated name.
     * Otherwise the dialog's name text is used.
     */
    private DocumentExtractor createExtractor(SelectedRegionSet.RegionInterval regionInterval) throws DocumentOperationException {
        boolean forceName = selectedRegions.isSelectionTooLarge();

        String name;
        if(forceName) {
            if(forceReferenceFor(regionInterval)) {
                name = "";
            }
            else {
                name = generateExtractionName(regionInterval);
            }
        }
        else {
            name = dialogOptions.getNameText();
        }

        return new DocumentExtractor(forceName, dialogOptions, forceReference, name);
    }

    /**
     * Reports progress only on every thousandth tick, so very large regions do not flood the
     * listener.
     */
    private static class ThrottledProgress implements ProgressTracker {
        private int count = 0;

        private final int total;
        private final ProgressListener listener;

        public ThrottledProgress(ProgressListener listener, int total) {
            this.listener = listener;
            this.total = total;
        }

        /**
         * Hands the collector a listener that ignores updates, so the per-row work adds no further
         * progress reporting.
         */
        public ProgressListener getListener() {
            return ProgressListener.EMPTY;
        }

        public void tick() {
            // The count is tested before it is incremented. The first tick reports 1 of total, the
            // 1001st reports 1001 of total, and so on.
            if(count++ % 1000 == 0) {
                listener.setProgress(count, total);
            }
        }
    }

    /**
     * Gives each tick its own subtask of a composite listener sized to the row count.
     */
    private static class SubtaskProgress implements ProgressTracker {
        private final CompositeProgressListener listener;

        SubtaskProgress(ProgressListener progressListener, int size) {
            this.listener = new CompositeProgressListener(progressListener, size);
        }

        public ProgressListener getListener() {
            return listener;
        }

        public void tick() {
            listener.beginSubtask();
        }
    }

    /**
     * Regions with fewer than 100000 rows get one subtask per row, and larger regions get
     * throttled reporting. For example, 99999 rows use SubtaskProgress and 100000 rows use
     * ThrottledProgress.
     */
    private static ProgressTracker createTracker(ProgressListener listener, int size) {
        if(size < 100000) {
            return new SubtaskProgress(listener, size);
        }
        else {
            return new ThrottledProgress(listener, size);
        }
    }

    /**
     * Extracts the region's interval from every row index in the region and adds the results to a
     * collector sized to that row count. Rows the superclass treats as reusable are added whole.
     * Checks for cancellation after each row.
     */
    private SequenceCollector buildCollector(SelectedRegionSet.RegionInterval regionInterval, ProgressListener progressListener) throws DocumentOperationException {
        Alphabet alphabet;
        if(extractType == ExtractType.translate) {
            alphabet = Alphabet.PROTEIN;
        }
        else {
            // Non-translating extractions take the alphabet of source sequence 0, even when that
            // row is not in the region.
            alphabet = SequenceUtilities.getAlphabet(getSequence(0));
        }
        IndexSet set = regionInterval.getIndices();
        SequenceCollector sequenceCollector = new SequenceCollector(set.size(), SequenceAlphabets.create(regionInterval.getInterval().getLength(), alphabet, false));
        ProgressTracker tracker = createTracker(progressListener, set.size());
        // May be null; the add call below passes a null row in that case.
        PairedReadExtractor pairedReadExtractor = createPairedReadExtractor(regionInterval, new GapIndexMap(regionInterval.getIndices(), false), this.extractType);
        for(int i = 0; i < set.size(); i++) {
            int sequenceIndex = set.get(i);
            // Ticks before the row's work, so a SubtaskProgress subtask is already begun when its
            // listener is passed to add.
            tracker.tick();
            SequenceDocument extractedDoc;
            SequenceDocument document = getSequence(sequenceIndex);
            Interval interval = regionInterval.getInterval();
            // The source is reused as-is, unwrapped from a combined alignment document when
            // needed, instead of being re-extracted.
            if(isAllGaps(document, interval)) {
                if(document instanceof CombinedAlignmentAndSequenceDocument) {
                    extractedDoc = ((CombinedAlignmentAndSequenceDocument)document).getSequenceDocument();
                }
                else {
                    extractedDoc = document;
                }
            }
            else {
                List<Interval> intervals = Collections.singletonList(interval);
                boolean me = this.shouldRebuildAlignment();
                // true for forced-reference regions, otherwise null. generateName receives this
                // tri-state value, and extractIntervals gets true only when it is true.
                Boolean forceReference = forceReferenceFor(regionInterval) ? true : null;
                // On the rebuild path every row shares the dialog's name text, and otherwise each
                // row gets a name built from its document and interval.
                String name = me ? dialogOptions.getNameText() : this.generateName(document, intervals.get(0), forceReference);
                extractedDoc = extractIntervals(document, intervals, name, forceReference != null && forceReference);
            }

            if(extractedDoc != null) {
                // A null extraction is skipped, so the collector may hold fewer rows than it was
                // sized for.
                sequenceCollector.add(sequenceIndex, extractedDoc, pairedReadExtractor == null ? null : pairedReadExtractor.getRow(sequenceIndex), tracker.getListener(), false);
            }

            // Checked after each row, so cancelling stops between rows by throwing Canceled.
            if(progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        }
        return sequenceCollector;
    }

    /**
     * True only when no genetic code or reverse complement is requested, the sequence contains no
     * '-' character, and the interval starts at 0 and reaches at least the sequence length.
     */
    private boolean isAllGaps(SequenceDocument document, Interval interval) {
        return this.canUseDocumentDirectly() && !CharSequenceUtilities.contains(document.getCharSequence(), '-') &&
                interval.getMin() == 0 && interval.getMaxExclusive() >= document.getSequenceLength();
    }

    /**
     * A region covering a single row always counts as forced, as does any region when
     * forceReference is set.
     */
    private boolean forceReferenceFor(SelectedRegionSet.RegionInterval regionInterval) {
        return regionInterval.getIndices().size() == 1 || forceReference;
    }

    /**
     * Only plain extraction, with no translation and no reverse complement, allows the source
     * document to be used unchanged.
     */
    private boolean canUseDocumentDirectly() {
        return dialogOptions.getGeneticCode() == null && dialogOptions.getReverseComplement() ==
                ExtractionOptions.ReverseComplement.None;
    }

    /**
     * Asks IntervalUtils for a name, giving it the source documents and whether the dialog needs
     * extraction.
     */
    private String generateExtractionName(final SelectedRegionSet.RegionInterval regionInterval) throws DocumentOperationException {
        String name = IntervalUtils.resolveName(new IntervalUtils.DocumentSource() {
            public AnnotatedPluginDocument getDocument(int sequenceIndex) {
                return sourceDocuments.getDocument(sequenceIndex);
            }

            public boolean requiresExtraction() {
                return dialogOptions.requiresExtraction();
            }
        }, regionInterval);
        // With no resolved name, falls back to a count-based default such as "<Type> of 12
        // sequences" for a 12-row region.
        if(name == null) {
            return ExtractionNamer.defaultNameFor(regionInterval.getIndices().size(), this.extractType);
        }
        // Passes isOverride true, so ExtractionNamer reserves the unique name and later regions
        // cannot receive it again.
        return nameGenerator.nameFor(false, name, this.extractType, dialogOptions.isAppendSelected(), true);
    }

    /**
     * Only acts when exactly one document was produced, and names it with the dialog's name text.
     */
    private void renameSingleResult() throws DocumentOperationException {
        if(results.size() == 1) {
            String name = dialogOptions.getNameText();

            isOverrideName(name);
            AnnotatedPluginDocument doc = results.get(0);
            doc.setName(name);
        }
    }

    /**
     * Lets buildCollector treat per-row and throttled progress the same way.
     */
    private interface ProgressTracker {
        ProgressListener getListener();

        void tick();
    }

}
