/*
 * Carries out one sequence extraction over the selected regions and fills outputDocuments with the
 * results. execute takes one of three paths. It can concatenate a single sequence's intervals into
 * one document, optionally recording a point ligation. It can extract each region into its own
 * output task, or extract every region into one shared SequenceListExtractor that a single output
 * task turns into documents. extractDocuments does the per-sequence work for both region paths,
 * reusing the source document when a region spans the whole sequence and no transform applies, and
 * a lone result is finally renamed from the options.
 */
package com.nordedex.plugins.sequenceviewer.extraction.alignment;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.geneious.common.LabelPlacement;
import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.common.debug.DebugLog;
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
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.callback.SequenceSourceBase;
import com.nordedex.plugins.sequenceviewer.extraction.output.task.SequenceListExtractor;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.utilities.IntList;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Holds all the state and code to carry out a sequence extraction.
 */
@SuppressWarnings({"unchecked"})
class SequenceExtractionTask2 extends ExtractionTask {

    // Regions after splitIntoSingletons(true); all extraction paths read these, while the
    // constructor's sizing checks read the original selection.
    private final SelectedRegions selectedRegions4;
    private final SequenceListExtractor resultCollector;
    private final SequenceListBuilder.CreateSequenceListAction createAction;
    private final boolean keepOrder;

    SequenceExtractionTask2(SelectedRegions selectedRegions, ExtractionOptions options, SequenceSourceBase sourceList, Component parentComponent, ExtractType extractType, IntervalTransform settings, boolean newSequences, PairedReadManager mateSource, ExtractedNameGenerator resultNamer, boolean keepOrder) throws DocumentOperationException {
        super(selectedRegions, extractType, options, sourceList, parentComponent, settings, mateSource, resultNamer);
        this.selectedRegions4 = selectedRegions.splitIntoSingletons(true);
        this.createAction = newSequences ? SequenceListBuilder.CreateSequenceListAction.CreateStandAloneSequences :
                SequenceListBuilder.CreateSequenceListAction.CreateSequenceList;
        // One region, or stand-alone sequences, needs no shared collector; otherwise one collector
        // sized to the positions of all regions receives every region's output, and execute takes
        // the collector path.
        if(selectedRegions.getRegions().size() == 1 || newSequences) {
            this.resultCollector = null;
        } else {
            this.resultCollector = new SequenceListExtractor(selectedRegions.countPositions(), createAction);
        }
        this.keepOrder = keepOrder;
    }

    @Override
    public void execute(final ProgressListener progressListener) throws DocumentOperationException {
        // A fresh list each run; nameSingleResult later counts its entries.
        outputDocuments = new NullIgnoringList();
        if(isConcatenating()) {
            // The concatenating path works on one sequence: all its intervals are extracted from
            // the document at the first selected position into a single result.
            SelectedRegions.SelectedSequenceInfo singleSequenceSelection = selectedRegions4.getSingleSequenceSelection();
            int firstPosition = singleSequenceSelection.getFirstPosition();
            SequenceDocument sequenceDocument = loadDocument(firstPosition);
            List<Interval> positiveCharIntervals = singleSequenceSelection.getIntervals();
            List<SequenceAnnotationInterval> sourceIntervals = commonDirection(positiveCharIntervals);
            // Decided before extraction; a point ligation is recorded only when selection-only
            // output is requested and canUsePairedReads accepts the source and its intervals.
            boolean ligate = extractionOptions.isSelectionOnly() && canUsePairedReads(sequenceDocument, sourceIntervals);
            SequenceDocument extractedDocument = extractRegion(extractType, sequenceDocument, positiveCharIntervals, extractionOptions
                    .getName(), false, false);
            if (extractedDocument != null) {
                // Circularity is carried over only when one interval covers the whole source and
                // no genetic code or reverse complement is set, e.g. interval 0..1200 on a
                // 1200-residue circular sequence.
                if(positiveCharIntervals.size() == 1 && canUseSourceDocument() && coversWholeSequence(sequenceDocument, positiveCharIntervals.get(0))) {
                    extractedDocument = copyCircularity(sequenceDocument, extractedDocument);
                }
                outputDocuments.add(createDocument(
                        extractedDocument, progressListener, Collections.singletonList(sourceList.getAnnotatedDocument(firstPosition))
                ));
                // Only reached when a document was extracted; the alphabet is protein for
                // translation, else taken from the document at index 0.
                if(ligate) {
                    setPointLigation(sourceIntervals, getAlphabet(), false);
                }
            }
        } else {
            List<SelectedRegions.IndexedRegion> regions = selectedRegions4.getRegions();
            if(resultCollector == null) {
                extractStandAlone(progressListener, regions);
            } else {
                extractWithCollector(progressListener, regions);
            }
        }
        // Runs after every path, so a single output from any of them takes the name from the
        // options.
        nameSingleResult();
    }

    /**
     * Converts the intervals to point ligation intervals, keeping the direction of each interval.
     * @param direction the intervals to convert.
     */
    private List<SequenceAnnotationInterval> commonDirection(List<Interval> direction) {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        // Each interval becomes one SequenceAnnotationInterval with min shifted up by one and max
        // exclusive kept, so min 0, max exclusive 10 becomes 1..10.
        for (Interval interval : direction) {
            // An interval whose from exceeds its toExclusive runs right to left; the new interval
            // keeps that direction.
            SequenceAnnotationInterval.Direction plDirection = interval.getFrom() > interval.getToExclusive() ?
                    SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
            //increment min to convert from a positive position to pl interval index:
            intervals.add(new SequenceAnnotationInterval(interval.getMin() + 1, interval.getMaxExclusive(), plDirection));
        }
        return intervals;
    }

    private void extractWithCollector(ProgressListener progressListener, List<SelectedRegions.IndexedRegion> regions) throws DocumentOperationException {
        // Weights: 10% to set up the output task, 80% to extract all regions, 10% to build the
        // output documents.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, new double[] {0.1, 0.8, 0.1});
        progress.beginSubtask();
        com.nordedex.plugins.sequenceviewer.extraction.alignment.output.OutputTask extractor = new com.nordedex.plugins.sequenceviewer.extraction.alignment.output.OutputTask(true, extractionOptions, extractionOptions.getName());
        progress.beginSubtask();
        CompositeProgressListener regionProgress = createProgress(progress, regions);
        // With 100 or more regions the whole-sequence check is skipped, so every sequence is
        // extracted by interval instead of reusing its source document.
        boolean checkWhole = regions.size() < 100;
        // One collector spans every region, so the output step gets each distinct source document
        // once, in first-seen order.
        DocumentCollector documentCollector = DocumentCollector.create(sourceList);
        for (SelectedRegions.IndexedRegion region : regions) {
            regionProgress.beginSubtask();
            documentCollector.collectRegion(region);
            // The returned collector is the shared resultCollector field, so the return value is
            // not needed; rows accumulate across regions.
            extractDocuments(region, regionProgress, checkWhole);
        }
        progress.beginSubtask();
        // Runs once after all regions, turning the shared collector into documents.
        extractor.extract(resultCollector, progress, documentCollector.getDocuments());
        outputDocuments. addAll(extractor.getDocuments());
    }

    private void extractStandAlone(ProgressListener progressListener, List<SelectedRegions.IndexedRegion> regions) throws DocumentOperationException {
        // One progress subtask per region; each region is split 9:1 between extraction and output
        // below.
        CompositeProgressListener progress = createProgress(progressListener, regions);
        for (SelectedRegions.IndexedRegion region : regions) {
            // A fresh collector per region, so each output task only gets the source documents of
            // its own region.
            DocumentCollector documentCollector = DocumentCollector.create(sourceList);
            documentCollector.collectRegion(region);
            progress.beginSubtask();
            com.nordedex.plugins.sequenceviewer.extraction.alignment.output.OutputTask extractor = createExtractor(region);
            DebugLog.log("building extractor");
            CompositeProgressListener progress2 = new CompositeProgressListener(progress, new double[] {9, 1});
            progress2.beginSubtask();
            // With no shared collector, this returns a new SequenceListExtractor holding just this
            // region's extracted sequences.
            SequenceListExtractor collector = extractDocuments(region, progress2, true);
            progress2.beginSubtask();
            extractor.extract(collector, progress2, documentCollector.getDocuments());                   
            DebugLog.log("getting documents");
            List<AnnotatedPluginDocument> extractedDocuments = extractor.getDocuments();
            // For stand-alone sequences the i-th extracted document is paired with the source at
            // the i-th position, copying list properties from sequence-list sources; this indexing
            // expects one output per position, in position order.
            if(this.createAction == SequenceListBuilder.CreateSequenceListAction.CreateStandAloneSequences) {
                for (int i = 0; i < region.getPositions().size(); i++) {
                    AnnotatedPluginDocument sourceDocument = this.sourceList.getAnnotatedDocument(region.getPositions().get(i));
                    if(DocumentType.isSequenceList(sourceDocument)) {
                        LabelPlacement.copyListProperties(sourceDocument, extractedDocuments.get(i));
                    }
                }
            }
            this.outputDocuments.addAll(extractedDocuments);
            DebugLog.log("done");
        }
    }

    private com.nordedex.plugins.sequenceviewer.extraction.alignment.output.OutputTask createExtractor(SelectedRegions.IndexedRegion region) throws DocumentOperationException {
        // Naming depends on whether the split selection has more than one region.
        boolean multiSelection = selectedRegions4.hasMultipleRegions();
        String name = getExtractionName(region, multiSelection);
        return new com.nordedex.plugins.sequenceviewer.extraction.alignment.output.OutputTask(multiSelection, extractionOptions, name);
    }

    private String getExtractionName(SelectedRegions.IndexedRegion region, boolean multiSelection) throws DocumentOperationException {
        // With several regions the name is empty when shouldOmitName holds, otherwise built from
        // the region's documents; a single region uses the name from the options.
        if(multiSelection) {
            if(shouldOmitName(region)) {
                return "";
            }
            return buildDefaultName(region);
        }
        return extractionOptions.getName();
    }

    // Called once per processed sequence; the two implementations differ in how often they update
    // the listener.
    private static interface ProgressStep {
        void step();
    }

    private static class ProgressStepCounter implements ProgressStep {
        private int count = 0;
        private final ProgressListener progressListener;
        private final int total;

        public ProgressStepCounter(ProgressListener progressListener, int total) {
            this.progressListener = progressListener;
            this.total = total;
        }

        @Override
        public void step() {
            // Post-increment means the first call reports 1 of total, then every 1000th call after
            // it (1001, 2001, ...), so huge loops don't update the listener on each step.
            if(this.count++ % 1000 == 0) {
                this.progressListener.setProgress(this.count, this.total);
            }
        }
    }

    private static class SubtaskProgressReporter implements ProgressStep {
        private final CompositeProgressListener progress;

        SubtaskProgressReporter(ProgressListener progressListener, int totalSteps) {
            // Splits the listener into totalSteps equal subtasks; each step starts the next one.
            this.progress = new CompositeProgressListener(progressListener, totalSteps);
        }

        @Override
        public void step() {
            this.progress.beginSubtask();
        }
    }

    private static ProgressStep createProgressTracker(ProgressListener progressListener, int totalSteps) {
        // Below 100000 steps each sequence gets its own subtask; at or above it, updates are
        // thinned to one per 1000 steps.
        if (totalSteps < 100000) {
            return new SubtaskProgressReporter(progressListener, totalSteps);
        }
        return new ProgressStepCounter(progressListener, totalSteps);
    }

    /**
     * Extracts sequences for a single selected region described by {@code region}.
     * @param checkWhole if true, this method will check for selected regions that match the whole sequence extent,
     *                   even with circular documents.
     * @return input for extractor job
     */
    @SuppressWarnings("AssignmentToForLoopParameter")
    private SequenceListExtractor extractDocuments(SelectedRegions.IndexedRegion region, ProgressListener progressListener, boolean checkWhole) throws DocumentOperationException {
        IntList sourceIndicesInRegion = region.getPositions();
        SequenceListExtractor resultCollector = createResultCollector(sourceIndicesInRegion);
        ProgressStep progressTracker = createProgressTracker(progressListener, sourceIndicesInRegion.size());
        // Built over this region's positions and handed to the mate calculator, which may be null
        // and is checked before use.
        FrameMapper frameMapper = new FrameMapper(region.getPositions(), false);
        MateRangeCalculator mateCalculator = createPairedReadExtraction(region, frameMapper, extractType);
        for(int docN = 0; docN < sourceIndicesInRegion.size(); docN++) {
            int sourceIndex = sourceIndicesInRegion.get(docN);
            progressTracker.step();
            SequenceDocument sourceSequence = loadDocument(sourceIndex);
            Interval targetInterval = region.getInterval();
            SequenceDocument extractedDocument;
            // A region is whole when it starts at 0 and reaches at least the sequence length; with
            // checkWhole false every sequence takes the extraction branch.
            boolean wholeSequence = checkWhole && coversWholeSequence(sourceSequence, targetInterval);
            // Reuse needs no genetic code and reverse complement None; an alignment-backed
            // sequence is unwrapped to its underlying sequence document first.
            if (wholeSequence && canUseSourceDocument()) {
                SequenceDocument underlyingSequence = sourceSequence;
                if(sourceSequence instanceof CombinedAlignmentAndSequenceDocument) {
                    underlyingSequence = ((CombinedAlignmentAndSequenceDocument)sourceSequence).getSequenceDocument();
                }
                extractedDocument = copyCircularity(sourceSequence, underlyingSequence);
            } else {
                List<Interval> extractIntervals = Collections.singletonList(targetInterval);
                // A whole-sequence interval on a circular document may end past its length;
                // clipping keeps from and caps the end, e.g. 0..1300 on a 1200-residue sequence
                // becomes 0..1200.
                if(wholeSequence && sourceSequence.isCircular()) {
                    //restrict the interval to the sequence length of the circular document
                    extractIntervals = clipToLength(extractIntervals, sourceSequence.getSequenceLength());
                }
                boolean concatenateIntervals = isConcatenating();
                // TRUE when the name should be omitted, otherwise null; Boolean.TRUE.equals below
                // turns the null into false for extractRegion.
                Boolean generateName = shouldOmitName(region) ? true : null;
                // Concatenation uses the option name; otherwise the name comes from the sequence
                // and its first, here only, interval.
                String sourceName = concatenateIntervals ?
                        extractionOptions.getName() :
                        nameFor(sourceSequence, extractIntervals.get(0), generateName);
                // An AUTOMATIC frame is swapped for this sequence's default frame, or the first
                // listed value when there is none, while extractRegion runs, then set back to
                // AUTOMATIC so the next sequence picks its own default; invokeNowOrWait waits for
                // each change to finish.
                boolean setDefaultOption = extractionOptions.getFrameOption() == TranslationOptions.FrameOptionValue.AUTOMATIC;
                if(setDefaultOption) {
                    final TranslationOptions.FrameOptionValue value = ExtractionUtils.getDefaultFrameOption(sourceSequence);
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        public void run() {
                            if (value == null) {
                                extractionOptions.setFrameOption(TranslationOptions.FrameOptionValue.getValues(false).get(0));
                            } else {
                                extractionOptions.setFrameOption(value);
                            }

                        }
                    });
                }
                extractedDocument = extractRegion(extractType, sourceSequence, extractIntervals, sourceName, Boolean.TRUE.equals(generateName), false);
                if(setDefaultOption) {
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        public void run() {
                            extractionOptions.setFrameOption(TranslationOptions.FrameOptionValue.AUTOMATIC);
                        }
                    });
                }
            }
            if(extractedDocument != null) {
                // A null extracted document adds nothing; without a mate calculator the mate range
                // is null.
                resultCollector.addDocument(sourceIndex, extractedDocument, mateCalculator == null ? null : mateCalculator.getMateRange(sourceIndex), false);
            }
            // Cancellation is checked after each sequence, so work stops with a Canceled exception
            // between documents.
            if(progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        }
        return resultCollector;
    }

    private List<Interval> clipToLength(List<Interval> extractIntervals, final int length) {
        // Lists.transform gives a lazy view, so each access builds a new clipped Interval from the
        // original.
        return Lists.transform(extractIntervals, new Function<Interval, Interval>() {
            public Interval apply(Interval intervals) {
                return new Interval(intervals.getFrom(), Math.min(length, intervals.getToExclusive()));
            }
        });
    }

    /**
     * Marks the extracted sequence as circular if the source sequence is circular, making an editable copy if needed.
     */
    private SequenceDocument copyCircularity(SequenceDocument sourceSequence, SequenceDocument underlyingSequence) {
        // Non-circular sources return the document unchanged; circular ones make it editable if
        // needed before marking it circular, so the result may be a different object from the one
        // passed in.
        if (sourceSequence.isCircular()) {
            if(!(underlyingSequence instanceof EditableSequenceDocument)) {
                underlyingSequence = LabelPlacement.toEditable(underlyingSequence);    
            }
            ((EditableSequenceDocument)underlyingSequence).setCircular(true);
        }
        return underlyingSequence;
    }

    private SequenceDocument.Alphabet getAlphabet() throws DocumentOperationException {
        // Translation output is always protein; otherwise the alphabet of the document at index 0
        // stands for all sources.
        return extractType == ExtractType.translate ? SequenceDocument.Alphabet.PROTEIN :
                SequenceUtilities.getAlphabet(loadDocument(0));
    }

    private SequenceListExtractor createResultCollector(IntList sourceIndicesInRegion) throws DocumentOperationException {
        // A shared collector takes results from every region; otherwise each call gets its own,
        // sized to the region's positions.
        if(resultCollector != null) {
            return resultCollector;
        }
        return new SequenceListExtractor(sourceIndicesInRegion.size(), createAction);
    }

    private boolean coversWholeSequence(SequenceDocument sourceSequence, Interval targetInterval) {
        // E.g. on a 500-residue sequence, 0..500 and 0..600 count as whole, 1..500 does not.
        return targetInterval.getMin() == 0 && targetInterval.getMaxExclusive() >= sourceSequence.getSequenceLength();
    }

    /**
     * don't create a name for this region if there is no shared result collector and the region
     * has a single sequence or stand-alone sequences are created
     */
    private boolean shouldOmitName(SelectedRegions.IndexedRegion region) {
        // With a shared collector, names are always produced.
        if(resultCollector != null) {
            return false;
        }
        return (region.getPositions().size() == 1) ||
               createAction == SequenceListBuilder.CreateSequenceListAction.CreateStandAloneSequences;
    }

    private boolean canUseSourceDocument() {
        // True only when no genetic code is set and reverse complement is None; otherwise a newly
        // extracted document is built.
        return extractionOptions.getGeneticCode() == null &&
                extractionOptions.getReverseComplement() == ExtractionOptions.ReverseComplement.None;
    }

    private String buildDefaultName(SelectedRegions.IndexedRegion region) throws DocumentOperationException {
        // A single name for the region's documents, looked up through the source list and the
        // linked option; null when there is none.
        String contiguousName = ExtractionUtils.getSingleDocumentName(new ExtractionUtils.DocumentLookup() {
            @Override
            public AnnotatedPluginDocument getDocument(int index) {
                return sourceList.getAnnotatedDocument(index);
            }

            @Override
            public boolean isLinked() {
                return extractionOptions.isLinked();
            }
        }, region);

        // Without a single name, one is made from the count of sequences; otherwise that name is
        // turned into an extracted name.
        if(contiguousName == null) {
            return resultNamer.makeUniqueSequencesName(region.getPositions().size(), extractType, true);
        }
        return resultNamer.createExtractedName(false, contiguousName, extractType, extractionOptions.isCircular(), true);
    }

    private void nameSingleResult() throws DocumentOperationException {
        // Only an exactly single result is renamed; with zero or several outputs names stay as
        // created, and confirmOption runs before setName.
        if(outputDocuments.size() == 1) {
            String name = extractionOptions.getName();
            confirmOption(name);
            outputDocuments.get(0).setName(name);
        }
    }

    @Override
    protected com.nordedex.plugins.pointligation.PointLigation createPointLigation(int sourceIndex, URN sourceUrn, List<SequenceAnnotationInterval> positiveCharIntervals, SequenceDocument.Alphabet alphabet, boolean b) throws DocumentOperationException {
        // Only valid with one viewer sequence, since intervals are mapped against sequence 0,
        // whose circularity the transform uses as wrap point.
        assert sourceList.getViewerSequenceCount() == 1;
        List<SequenceAnnotationInterval> targetIntervals = settings.transformForDocument(positiveCharIntervals, sourceList.getSequence(0));
        // Translation takes a translation ligation with genetic code, frame and reversal from the
        // options; nucleotide alphabets take a nucleotide one; any other alphabet is handled as
        // protein.
        if(extractType.equals(ExtractType.translate)) {
            return new com.nordedex.plugins.pointligation.TranslationPointLigation(sourceIndex, sourceUrn, -1, targetIntervals, extractionOptions.getGeneticCode(), extractionOptions.getFrameOption().getFrame(), extractionOptions.isReversed(), keepOrder);
        } else if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE){
            return new com.nordedex.plugins.pointligation.sequence.NucleotidePointLigation(sourceIndex, sourceUrn, -1, targetIntervals, keepOrder, false, false);
        }
        return new com.nordedex.plugins.pointligation.sequence.ProteinPointLigation(sourceIndex, sourceUrn, -1, targetIntervals, keepOrder, false, false);
    }
    
}
