/*
 * Extracts selected sequence regions into new documents by one of three paths: a ragged region on
 * a single document, one shared sequence list that every region feeds into, or a separate batch
 * per region. Each path reads sources through getSequence and cuts them with extractSequence, or
 * reuses a whole sequence unchanged. It hands the pieces to BatchExtractor or createResultDocument
 * and gathers the output in the inherited results list. The constructor decides whether the shared
 * list exists, and that choice steers both extract and the naming helpers. Automatic frame
 * detection changes the shared options object and sets it back around each single-document
 * extraction.
 */
package com.nordedex.plugins.sequenceviewer.extraction.task;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.geneious.common.SequenceDocumentTools;
import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.IntervalUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.plugins.sequenceviewer.extraction.task.builder.BatchExtractor;
import com.nordedex.plugins.sequenceviewer.extraction.task.builder.ExtractedSequenceList;
import com.nordedex.plugins.sequenceviewer.extraction.task.source.ExtractionSource;
import com.nordedex.utilities.IndexList;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Task that handles extracting regions from sequences, either from a single ragged region or from
 * a list of regions that each cover a set of documents.
 */
class RegionExtractTask extends AbstractExtractTask {
    /**
     * Holds the result of copy(true) on the caller's selection, while the superclass constructor
     * receives the caller's object itself.
     */
    private final SelectedRegions selectedRegions;
    /**
     * Shared list that every region adds to; null when there is exactly one region or split is
     * set, and then createSequenceListBuilder makes a fresh list per region.
     */
    private final ExtractedSequenceList sequenceListBuilder;
    private final SequenceListBuilder.CreateSequenceListAction createAction;
    /**
     * Passed to every operation built in createResult, for both translation and plain extraction.
     */
    private final boolean keepAnnotations;

    RegionExtractTask(SelectedRegions selectedRegions, ExtractionOptions options, ExtractionSource batchExtractor, Component parentComponent, ExtractType type, ColorContrast sequenceHighlights, boolean split, PairedReadManager pairedReadManager, ExtractionResultStore annotationExtractor, boolean keepAnnotations) throws DocumentOperationException {
        super(selectedRegions, type, options, batchExtractor, parentComponent, sequenceHighlights, pairedReadManager, annotationExtractor);
        this.selectedRegions = selectedRegions.copy(true);
        createAction = split ? SequenceListBuilder.CreateSequenceListAction.CreateStandAloneSequences : SequenceListBuilder.CreateSequenceListAction.CreateSequenceList;
        // For example, three regions with split false give one list sized by the total document
        // count, shared by all three regions; zero regions with split false also take this branch.
        if(selectedRegions.getRegions().size() != 1 && !split) {
            sequenceListBuilder = new ExtractedSequenceList(selectedRegions.getDocumentCount(), createAction);
        } else {
            sequenceListBuilder = null;
        }
        this.keepAnnotations = keepAnnotations;
    }

    @Override
    public void extract(ProgressListener progressListener) throws DocumentOperationException {
        // A new list is made on each call, so output from an earlier call is not carried over.
        results = new NullIgnoringList();

        if(isRagged()) {
            SelectedRegions.RaggedRegion ragged = selectedRegions.getRaggedRegion();
            int document = ragged.getDocumentIndex();
            SequenceDocument wholeSequence = getSequence(document);
            List<Interval> intervals = ragged.getIntervals();
            // The annotation intervals are built before extraction because the later
            // cut-information step needs them.
            final List<SequenceAnnotationInterval> annotationIntervals = toAnnotationIntervals(intervals);
            // Cut information is added only when the option is on and canSlipInCutInformation
            // accepts this sequence and these intervals.
            final boolean slipInCutInformation = options.isSlipInCutInformation() && canSlipInCutInformation(wholeSequence, annotationIntervals);
            SequenceDocument at = extractSequence(
                    extractType, wholeSequence, intervals, options.getName(), false, false
            );

            // A null extraction adds no result and skips the cut-information step.
            if(at != null) {
                // Only a single interval that covers the whole sequence, with no translation or
                // reverse complement, keeps the source's circular flag.
                if(intervals.size() == 1 &&
                        isPlainExtraction() &&
                        coversWholeSequence(wholeSequence, intervals.get(0))) {
                    
                    at = makeCircular(wholeSequence, at);
                }
                results.add(createResultDocument(at, progressListener, Collections.singletonList(documents.getDocument(document))));
                // This runs after the result is added, and it uses the protein alphabet when
                // translating.
                if(slipInCutInformation) {
                    slipInCutInformation(annotationIntervals, getAlphabet(), false);
                }
            }
        }
        else {
            List<SelectedRegions.Region> regions = selectedRegions.getRegions();
            if(sequenceListBuilder != null) {
                extractWithBuilder(progressListener, regions);
            }
            else {
                extractEachRegion(progressListener, regions);
            }
        }

        // Runs after every path, so a single output from any path takes the name from the options.
        renameSingleResult();
    }

    /**
     * Converts 0-based, end-exclusive intervals to 1-based inclusive ones: min 4, maxExclusive 10
     * becomes 5..10. A reversed interval, where from is greater than toExclusive (such as 10 to
     * 4), gets the rightToLeft direction.
     */
    private List<SequenceAnnotationInterval> toAnnotationIntervals(List<Interval> intervals) {
        List<SequenceAnnotationInterval> toReturn = new ArrayList<SequenceAnnotationInterval>();

        for (Interval interval : intervals) {
            SequenceAnnotationInterval.Direction direction = interval.getFrom() > interval.getToExclusive() ?
                    SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
            toReturn.add(new SequenceAnnotationInterval(interval.getMin() + 1, interval.getMaxExclusive(), direction));
        }
        return toReturn;
    }

    private void extractWithBuilder(ProgressListener progressListener, List<SelectedRegions.Region> regions) throws DocumentOperationException {
        // Progress is split 10/80/10 across creating the extractor, extracting every region, and
        // the final batch extraction.
        CompositeProgressListener topLevelListener = new CompositeProgressListener(progressListener, new double[] {.1, .8, .1});
        topLevelListener.beginSubtask();
        BatchExtractor batchExtractor = new BatchExtractor(true, options, options.getName());
        topLevelListener.beginSubtask();
        CompositeProgressListener extractProgress = createRegionProgress(topLevelListener, regions);
        // With 100 or more regions, whole-sequence checks are skipped, so no sequence is reused
        // whole, marked circular or clamped on this path.
        boolean doWholeChecks = regions.size() < 100;
        // One collector gathers annotations from all regions, to match the single shared list.
        AnnotationCollector annotationExtractor = AnnotationCollector.create(documents);
        for (SelectedRegions.Region region : regions) {
            extractProgress.beginSubtask();
            annotationExtractor.add(region);
            // The return value is ignored because createSequenceListBuilder hands back the shared
            // sequenceListBuilder, so each region adds into the same list.
            extractRegion(region, extractProgress, doWholeChecks);
        }
        topLevelListener.beginSubtask();
        // A single batch extraction over the shared list runs only after every region has been
        // added.
        batchExtractor.extract(sequenceListBuilder, topLevelListener, annotationExtractor.getAnnotations());
        results.addAll(batchExtractor.getDocuments());
    }

    private void extractEachRegion(ProgressListener progressListener, List<SelectedRegions.Region> regions) throws DocumentOperationException {
        CompositeProgressListener extractProgress = createRegionProgress(progressListener, regions);

        List<AnnotatedPluginDocument> standAloneDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (SelectedRegions.Region region : regions) {
            // Each region gets its own annotation collector, extractor and list, so its output
            // stays apart from the other regions.
            AnnotationCollector annotationExtractor = AnnotationCollector.create(documents);
            annotationExtractor.add(region);

            extractProgress.beginSubtask();
            BatchExtractor batchExtractor = createBatchForRegion(region);
            Logs.info("building extractor");

            // Within each region, extraction gets nine parts of the progress and the batch step
            // gets one.
            CompositeProgressListener topLevelListener = new CompositeProgressListener(extractProgress, new double[] {9, 1});
            topLevelListener.beginSubtask();
            ExtractedSequenceList extractor = extractRegion(region, topLevelListener, true);
            topLevelListener.beginSubtask();
            batchExtractor.extract(extractor, topLevelListener, annotationExtractor.getAnnotations());

            Logs.info("getting documents");
            List<AnnotatedPluginDocument> pluginDocuments = batchExtractor.getDocuments();
            // Relies on pluginDocuments being in the same order as the region's documents, so
            // output i belongs to source i; list properties are copied only when the source is a
            // sequence list.
            if(createAction == SequenceListBuilder.CreateSequenceListAction.CreateStandAloneSequences) {
                for (int i = 0; i < region.getDocuments().size(); i++) {
                    int index = region.getDocuments().get(i);
                    AnnotatedPluginDocument doc = documents.getDocument(index);
                    if(DocumentType.isSequenceList(doc)) {
                        AnnotatedPluginDocument newDoc = pluginDocuments.get(i);
                        SequenceDocumentTools.copyListProperties(doc, newDoc);
                        standAloneDocuments.add(newDoc);
                    }
                }
            }
            results.addAll(pluginDocuments);
            Logs.info("done");
        }
        // Stand-alone documents from all regions are saved together once, with no progress
        // reported.
        AnnotatedPluginDocument.batchSave(standAloneDocuments, true, ProgressListener.EMPTY);
    }

    private BatchExtractor createBatchForRegion(SelectedRegions.Region region) throws DocumentOperationException {
        // The per-document flag of the selection, not isPlainExtraction, decides the extractor
        // mode and the naming rule here.
        boolean isPlainExtraction1 = selectedRegions.isPerDocument();
        String name1 = chooseNameForRegion(region, isPlainExtraction1);
        return new BatchExtractor(isPlainExtraction1, options, name1);
    }

    private String chooseNameForRegion(SelectedRegions.Region region, boolean isPlainExtraction) throws DocumentOperationException {
        // Stand-alone or single-document outputs get an empty name; otherwise the name comes from
        // the sequence names in the region. Non-per-document selections use the name from the
        // options.
        if(isPlainExtraction) {
            if(isStandAloneOrSingle(region)) {
                return "";
            } else {
                return nameFromSequenceNames(region);
            }
        } else {
            return options.getName();
        }
    }

    /**
     * Lets extractRegion report progress per document without knowing which reporting style was
     * chosen.
     */
    private interface ProgressTicker {
        void tick();
    }
    /**
     * Reports on ticks 1, 1001, 2001 and so on: on the first tick count goes from 0 to 1 and
     * setProgress(1, total) is called, and the next report comes when count goes from 1000 to
     * 1001.
     */
    private static class CountingTicker implements ProgressTicker {
        private int count = 0;
        private final ProgressListener listener;
        private final int total;


        public CountingTicker(ProgressListener listener, int total) {
            this.listener = listener;
            this.total = total;
        }

        @Override
        public void tick() {
            // only report every 1000 ticks to keep progress updates cheap for large counts
            if(count++ % 1000 == 0) {
                listener.setProgress(count, total);
            }
        }
    }
    /**
     * Starts one subtask of a composite listener per tick, so each document gets an equal share of
     * the progress.
     */
    private static class SubtaskTicker implements ProgressTicker {
        private final CompositeProgressListener listener;

        SubtaskTicker(ProgressListener progressListener, int totalTicks) {
            this.listener = new CompositeProgressListener(progressListener, totalTicks);
        }

        @Override
        public void tick() {
            listener.beginSubtask();
        }
    }

    private static ProgressTicker createTicker(ProgressListener listener, int totalTicks) {
        // Fewer than 100000 documents get one subtask each; at or above that, the counting ticker
        // limits updates to one per 1000 documents.
        if(totalTicks < 100000) {
            return new SubtaskTicker(listener, totalTicks);
        } else {
            return new CountingTicker(listener, totalTicks);
        }
    }

    /**
     * Extracts the region's interval from each of its documents and adds the results to a list. In
     * the builder path that list is the shared one, otherwise a new one. Cancellation is checked
     * after every document.
     */
    private ExtractedSequenceList extractRegion(SelectedRegions.Region region, ProgressListener progressListener, boolean doWholeChecks) throws DocumentOperationException {
        IndexList documents1 = region.getDocuments();

        ExtractedSequenceList extractor = createSequenceListBuilder(documents1);

        ProgressTicker ticker = createTicker(progressListener, documents1.size());

        // May be null, which is handled when annotations are added below.
        AnnotationExtractor annotationExtractor = createAnnotationExtractor(region, new DocumentSelection(region.getDocuments(), false), extractType);

        int size = documents1.size();

        for (int i = 0; i < size; i++) {
            int document = documents1.get(i);
            ticker.tick();

            SequenceDocument wholeSequence = getSequence(document);
            Interval interval = region.getInterval();

            boolean wholeSequenceCheck = doWholeChecks && coversWholeSequence(wholeSequence, interval);
            SequenceDocument extractedSequence;
            // A whole-sequence, plain extraction does no cutting: it reuses the source sequence,
            // unwrapping an alignment-backed document to its sequence, and marks it circular if
            // the source is.
            if(wholeSequenceCheck && isPlainExtraction()) {
                SequenceDocument sequenceDocument;
                if(wholeSequence instanceof CombinedAlignmentAndSequenceDocument) {
                    sequenceDocument = ((CombinedAlignmentAndSequenceDocument)wholeSequence).getSequenceDocument();
                }
                else {
                    sequenceDocument = wholeSequence;
                }
                extractedSequence = makeCircular(wholeSequence, sequenceDocument);
            }
            else {
                List<Interval> intervals = Collections.singletonList(interval);
                // When the interval covers a circular sequence but the extraction is not plain,
                // the end is clamped: with length 500, 0..520 becomes 0..500.
                if(wholeSequenceCheck && wholeSequence.isCircular()) {
                    intervals = clampToLength(intervals, wholeSequence.getSequenceLength());
                }
                boolean nameAssignedByExtractor = isRagged();
                // Holds either true or null, never false; at the extraction call null is read as
                // false, while nameForInterval receives the null itself.
                Boolean splitNeeded = isStandAloneOrSingle(region) ? true : null;
                final String name = nameAssignedByExtractor ? options.getName() :
                        nameForInterval(wholeSequence, intervals.get(0), splitNeeded);
                // A detected frame is written into the shared options only for this extraction and
                // then set back to AUTOMATIC. Without the reset, later documents would skip
                // detection and use this document's frame.
                final boolean needsReframe = options.getFrame() ==
                        TranslationOptions.FrameOptionValue.AUTOMATIC;
                if(needsReframe) {
                    final TranslationOptions.FrameOptionValue frame = IntervalUtils.detectFrame(wholeSequence);
                    ThreadUtilities.invokeNowOrWait(new Runnable() { public void run() {
                        // When no frame can be detected, the first value from getValues(false) is
                        // used.
                        if(frame == null) {
                            // If we can't detect a frame, we'll plow ahead in the first one
                            options.setFrame(
                                    TranslationOptions
                                        .FrameOptionValue.getValues(false).get(0)
                            );
                        } else {
                            options.setFrame(frame);
                        }
                    } });
                }
                extractedSequence = extractSequence(
                        extractType, wholeSequence, intervals, name, Boolean.TRUE.equals(splitNeeded), false
                );
                if(needsReframe) {
                    ThreadUtilities.invokeNowOrWait(new Runnable() { public void run() {
                        options.setFrame(
                                TranslationOptions.FrameOptionValue.AUTOMATIC
                        );
                    } });
                }
            }
            if(extractedSequence != null) {
                // Documents whose extraction returned null are left out of the list.
                extractor.add(document, extractedSequence,
                        annotationExtractor == null ? null : annotationExtractor.getAnnotations(document),
                        false);
            }

            if(progressListener.isCanceled()) throw new DocumentOperationException.Canceled();
        }
        return extractor;
    }

    /**
     * Keeps each interval's start and caps its end at the sequence length; ends already within
     * length are unchanged.
     */
    private List<Interval> clampToLength(List<Interval> intervals, final int length) {
        return intervals.stream()
                .map(input -> new Interval(input.getFrom(), Math.min(length, input.getToExclusive())))
                .collect(Collectors.toList());
    }

    /**
     * Returns the extracted sequence unchanged unless the source is circular. In that case it is
     * made editable if needed so the circular flag can be set.
     */
    private SequenceDocument makeCircular(SequenceDocument wholeSequence, SequenceDocument at) {
        if(wholeSequence.isCircular()) {
            if(!(at instanceof EditableSequenceDocument)) {
                at = SequenceDocumentTools.toEditable(at);
            }
            ((EditableSequenceDocument)at).setCircular(true);
        }

        return at;
    }

    /**
     * Translation always yields protein; otherwise the alphabet is read from the first document,
     * index 0.
     */
    private SequenceDocument.Alphabet getAlphabet() throws DocumentOperationException {
        return extractType == ExtractType.translate ? SequenceDocument.Alphabet.PROTEIN :
                SequenceUtilities.getAlphabet(getSequence(0));
    }

    /**
     * Returning the shared list whenever it exists is what makes every region in the builder path
     * add into one list.
     */
    private ExtractedSequenceList createSequenceListBuilder(IndexList documents1) throws DocumentOperationException {
        if(sequenceListBuilder != null) {
            return sequenceListBuilder;
        }
        else {
            return new ExtractedSequenceList(documents1.size(), createAction);
        }
    }

    /**
     * True only when the interval starts at 0 and reaches at least the sequence length: for length
     * 300, 0..300 is true and 1..300 is false.
     */
    private boolean coversWholeSequence(SequenceDocument wholeSequence, Interval interval) {
        return interval.getMin() == 0 && interval.getMaxExclusive() >= wholeSequence.getSequenceLength();
    }

    private boolean isStandAloneOrSingle(SelectedRegions.Region region) {
        // Whenever the shared list exists, regions are never treated as stand-alone or single, so
        // their names come from sequence names.
        if(sequenceListBuilder != null) return false;
        
        return region.getDocuments().size() == 1 ||
                createAction == SequenceListBuilder.CreateSequenceListAction.CreateStandAloneSequences;
    }

    /**
     * Plain means no genetic code is set and no reverse complement is requested.
     */
    private boolean isPlainExtraction() {
        return options.getGeneticCode() == null &&
                options.getReverseComplement() ==
                        ExtractionOptions.ReverseComplement.None;

    }

    /**
     * Builds a name from the sequence or document names in the region. When none can be built, it
     * falls back to a name based on how many documents the region holds.
     */
    private String nameFromSequenceNames(SelectedRegions.Region region) throws DocumentOperationException {
        String seqName = com.nordedex.plugins.sequenceviewer.extraction.IntervalUtils.nameFromRegion(
                new IntervalUtils.DocumentSource() {
            @Override
            public AnnotatedPluginDocument getDocument(int index) {
                return documents.getDocument(index);
            }

            @Override
            public boolean useSequenceNames() {
                return options.isUseSequenceNames();
            }
        }, region);

        if(seqName == null) {
            return ExtractionNames.forDocumentCount(
                    region.getDocuments().size(), extractType, true
            );
        }
        else {
            return ExtractionNames.forSequenceName(false, seqName, extractType,
                    options.getNameSuffix(), true);
        }
    }

    private void renameSingleResult() throws DocumentOperationException {
        // Only an output of exactly one document is renamed; the name from the options must pass
        // checkName first.
        if(results.size() == 1) {
            final String name = options.getName();
            checkName(name);
            results.get(0).setName(name);
        }
    }

    /**
     * Builds the operation that rebuilds one extracted output, and expects the task to hold
     * exactly one source document. Translation gives a translation operation using the genetic
     * code, frame number and translation option. Otherwise a nucleotide or protein operation is
     * chosen by alphabet.
     */
    @Override
    protected com.nordedex.plugins.pointligation.ExtractionOperation createResult(int outId,
                                                                      URN doc,
                                                                      List<SequenceAnnotationInterval> intervals,
                                                                      SequenceDocument.Alphabet alphabet,
                                                                      boolean userDefined) throws DocumentOperationException {
        assert documents.size() == 1;
        // Annotation intervals are converted back to intervals relative to the single source
        // document before any operation is built.
        List<Interval> localIntervals = IntervalConversion.toIntervals(intervals, documents.get(0));
        if(extractType.equals(ExtractType.translate)) {
            return new com.nordedex.plugins.pointligation.TranslationOperation(outId, doc, -1,
                    localIntervals, options.getGeneticCode(), options.getFrame().getFrameNumber(),
                    options.getTranslationOption(), keepAnnotations, false);
        }
        if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            return new com.nordedex.plugins.pointligation.ExtractionOperations.Nucleotide(outId, doc, -1,
                    localIntervals, keepAnnotations, false, false);
        }
        else {
            return new com.nordedex.plugins.pointligation.ExtractionOperations.Protein(outId, doc, -1,
                    localIntervals, keepAnnotations, false, false);
        }
    }

}
