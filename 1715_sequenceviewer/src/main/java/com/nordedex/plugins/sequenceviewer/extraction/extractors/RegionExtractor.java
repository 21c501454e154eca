/*
 * Extracts selected intervals from one or many sequence documents, optionally translated or
 * reverse complemented according to the options. A single region on a single document goes
 * straight through the inherited extract call. Other selections either get one ResultBuilder and
 * ResultExtractor each, or all feed the shared combinedBuilder and are processed once at the end.
 * extractRegion fills a builder document by document; when the frame option is AUTO, it
 * temporarily rewrites the frame on the shared options object for each document. If exactly one
 * result document comes out, it is renamed to the configured result name.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractors;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.geneious.common.DocumentHelper;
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
import com.nordedex.plugins.pointligation.LigationOperation;
import com.nordedex.plugins.pointligation.TranslationLigation;
import com.nordedex.plugins.pointligation.sources.LigationSource;
import com.nordedex.plugins.pointligation.sources.ProteinLigationSource;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractors.provider.SequenceProvider;
import com.nordedex.plugins.sequenceviewer.extraction.extractors.results.ResultBuilder;
import com.nordedex.plugins.sequenceviewer.extraction.extractors.results.ResultExtractor;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.utilities.IntList;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Extracts the selected regions of sequence documents, optionally translating them.
 */
class RegionExtractor extends BaseExtraction {
    private final SelectedRegions selectedRegions;
    /**
     * Non-null only when results from all selections must go into one combined output;
     * createResultBuilder then hands this same builder to every extractRegion call.
     */
    private final ResultBuilder combinedBuilder;
    /**
     * CreateStandAloneSequences when separate sequences were requested, CreateSequenceList
     * otherwise; it also decides whether list fields are copied in extractSeparately.
     */
    private final SequenceListBuilder.CreateSequenceListAction sequenceListAction;
    /**
     * Set from separateJoinFragments and passed into every ligation source created by
     * createLigationOperation.
     */
    private final boolean standAlone;

    /**
     * @param regions            the regions that were selected for extraction
     * @param options            extraction options
     * @param sequenceProvider   provider for the sequence documents
     * @param resultParent       the parent component
     * @param extractType        the type of extraction to perform
     */
    RegionExtractor(SelectedRegions regions, ExtractionOptions options, SequenceProvider sequenceProvider, Component resultParent, ExtractType extractType, LigationSetter ligationSetter, boolean createStandAloneSequences, PairedReadManager pairedReadManager, LigationStep ligationStep, boolean separateJoinFragments) throws DocumentOperationException {
        super(regions, extractType, options, sequenceProvider, resultParent, ligationSetter, pairedReadManager, ligationStep);
        // Later steps work on this normalized copy, while combinedBuilder below is sized from the
        // regions as passed in.
        this.selectedRegions = regions.normalized(true);
        this.sequenceListAction = createStandAloneSequences ? SequenceListBuilder.CreateSequenceListAction.CreateStandAloneSequences : SequenceListBuilder.CreateSequenceListAction.CreateSequenceList;
        // A combined builder is made whenever the selection count is not exactly one and
        // stand-alone output was not requested; a single selection or stand-alone mode leaves it
        // null.
        if(regions.getSequenceSelections().size() != 1 && !createStandAloneSequences) {
            combinedBuilder = new ResultBuilder(regions.getDocumentCount(), sequenceListAction);
        } else {
            combinedBuilder = null;
        }
        this.standAlone = separateJoinFragments;
    }

    /**
     * Generates results documents from selected regions
     *
     * @param listener interface used to cancel ongoing task via user interface actions
     * @throws DocumentOperationException if something fails
     */
    @Override
    public void extract(ProgressListener listener) throws DocumentOperationException {
        // A fresh list on each call, so results from an earlier extract are dropped.
        documents = new NullIgnoringList();
        if(isSingleSelection()) { // Selection is a single region on a single document
            SelectedRegions.DocumentSelection soleDocumentSelection = selectedRegions.getSoleSelection();
            final int documentAt = soleDocumentSelection.getDocumentIndex();
            SequenceDocument sequence = getSequence(documentAt);
            List<Interval> intervals = soleDocumentSelection.getIntervals();
            List<SequenceAnnotationInterval> annotationIntervals = toAnnotationIntervals(intervals);
            // Despite its name, this flag is true only when recording is requested and
            // canRecordOperation accepts this sequence and these intervals; it gates
            // recordOperation below.
            boolean isRightToLeft = options.shouldRecordOperation() && canRecordOperation(sequence, annotationIntervals);

            // A null result means nothing was extracted, and then nothing is added or recorded.
            SequenceDocument extractedSequence = extract(extractType, sequence, intervals, options.getResultName(), false, false);
            if(extractedSequence != null) {
                // A plain extraction of one interval covering the whole sequence keeps the
                // source's circular flag on the result.
                if(intervals.size() == 1 && isPlainExtraction() && isWholeSequence(sequence, intervals.get(0))) {
                    extractedSequence = applyCircular(sequence, extractedSequence);
                }
                documents.add(createResultDocument(extractedSequence, listener, Collections.singletonList(sequenceProvider.getDocument(documentAt))));
                if(isRightToLeft) {
                    // Recorded after the result document exists; the alphabet is PROTEIN for
                    // translations and otherwise that of sequence 0.
                    recordOperation(annotationIntervals, getResultAlphabet(), false);
                }
            }
        } else {
            List<SelectedRegions.SequenceSelection> sequenceSelections = selectedRegions.getSequenceSelections();
            // The combined path is taken only when the constructor built a shared builder.
            if(combinedBuilder == null) {
                extractSeparately(listener, sequenceSelections);
            } else {
                extractCombined(listener, sequenceSelections);
            }
        }

        renameSingleResult();
    }

    private List<SequenceAnnotationInterval> toAnnotationIntervals(List<Interval> intervals) {
        List<SequenceAnnotationInterval> result = new ArrayList<SequenceAnnotationInterval>();
        for (Interval interval : intervals) {
            // Direction is rightToLeft when from lies past toExclusive. The bounds are turned into
            // 1-based inclusive positions: an Interval with min 0 and maxExclusive 10 becomes 1 to
            // 10.
            SequenceAnnotationInterval.Direction direction = interval.getFrom() > interval.getToExclusive() ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
            result.add(new SequenceAnnotationInterval(interval.getMin()+1, interval.getMaxExclusive(), direction));
        }
        return result;
    }

    private void extractCombined(ProgressListener listener, List<SelectedRegions.SequenceSelection> sequenceSelections) throws DocumentOperationException {
        // Progress is split 10% for building the extractor, 80% for extracting every region and
        // 10% for the final processing.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(listener, 0.1, 0.8, 0.1);
        compositeProgressListener.beginSubtask();
        ResultExtractor resultExtractor = new ResultExtractor(true, options, options.getResultName());
        compositeProgressListener.beginSubtask();
        CompositeProgressListener subtaskListener = createProgressListener(compositeProgressListener, sequenceSelections);
        // Fewer than 100 selections gives true, which reaches extractRegion as allowLinear. With
        // 100 or more selections, whole-sequence detection, and so circular handling, is skipped.
        boolean lowMemory = sequenceSelections.size() < 100;

        // One recorder collects every selection, because the combined output is processed only
        // once.
        SelectionRecorder ligationSetter = SelectionRecorder.forProvider(sequenceProvider);
        for (SelectedRegions.SequenceSelection it : sequenceSelections) {
            subtaskListener.beginSubtask();
            ligationSetter.record(it);
            // The returned builder is the shared combinedBuilder, so its return value can be
            // ignored; each region adds to it.
            extractRegion(it, subtaskListener, lowMemory);
        }
        compositeProgressListener.beginSubtask();
        // Runs only after all regions are in the builder.
        resultExtractor.process(combinedBuilder, compositeProgressListener, ligationSetter.build());
        documents.addAll(resultExtractor.getDocuments());
    }

    private void extractSeparately(ProgressListener listener, List<SelectedRegions.SequenceSelection> sequenceSelections) throws DocumentOperationException {
        final CompositeProgressListener progressListener = createProgressListener(listener, sequenceSelections);

        for (SelectedRegions.SequenceSelection it : sequenceSelections) {
            // A fresh recorder per selection, since each selection is processed into its own
            // results.
            SelectionRecorder ligationSetter = SelectionRecorder.forProvider(sequenceProvider);
            ligationSetter.record(it);

            progressListener.beginSubtask();
            ResultExtractor resultExtractor = createExtractor(it);

            DebugLog.log("building extractor");
            // The selection's share is split 9 to 1 between extracting the region and processing
            // the results.
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, 9, 1);
            progress.beginSubtask();
            ResultBuilder builder = extractRegion(it, progress, true);
            progress.beginSubtask();
            resultExtractor.process(builder, progress, ligationSetter.build());

            DebugLog.log("getting documents");
            List<AnnotatedPluginDocument> results = resultExtractor.getDocuments();
            // Copies sequence-list fields from each source to the result at the same position, so
            // the results must hold one document per document index, in the same order.
            if (sequenceListAction == SequenceListBuilder.CreateSequenceListAction.CreateStandAloneSequences) {
                for (int i = 0; i < it.getDocumentIndices().size(); i++) {
                    AnnotatedPluginDocument d = sequenceProvider.getDocument(it.getDocumentIndices().get(i));
                    if (DocumentType.isSequenceList(d)) {
                        DocumentHelper.copyListFields(d, results.get(i));
                    }
                }
            }

            documents.addAll(results);
            DebugLog.log("done");
        }
    }

    private ResultExtractor createExtractor(SelectedRegions.SequenceSelection it) throws DocumentOperationException {
        final boolean oneFastaPerMultipleFile = selectedRegions.isOneFastaPerMultipleFile();
        // In one-FASTA-per-file mode, a single interval gets an empty base name and anything else
        // gets a name looked up from the region; other modes use the configured result name.
        String baseDocname = getRegionLabel(it, oneFastaPerMultipleFile);

        return new ResultExtractor(oneFastaPerMultipleFile, options, baseDocname);
    }

    private String getRegionLabel(SelectedRegions.SequenceSelection selectedRegion, boolean oneFastaPerMultipleFile) throws DocumentOperationException {
        if (oneFastaPerMultipleFile) {
            return isSingleInterval(selectedRegion) ? "" : lookupRegionName(selectedRegion);
        }

        return options.getResultName();
    }

    private static interface ProgressTick {
        void tick();
    }

    private static class ProgressCounter implements ProgressTick {
        private int count = 0;
        private final ProgressListener listener;
        private final int total;

        public ProgressCounter(ProgressListener listener, int total) {
            this.listener = listener;
            this.total = total;
        }

        @Override
        public void tick() {
            // Post-increment means the first report comes on the first tick as (1, total), then on
            // the 1001st, 2001st and so on.
            if((count++)%1000==0) {
                listener.setProgress(count, total);
            }
        }
    }

    /**
     * Opens one subtask per tick on a listener split into as many equal subtasks as there are
     * items.
     */
    private static class SubtaskProgress implements ProgressTick {
        private final CompositeProgressListener listener;

        SubtaskProgress(ProgressListener listener, int subtaskCount) {
            this.listener = new CompositeProgressListener(listener, subtaskCount);
        }

        @Override
        public void tick() {
            listener.beginSubtask();
        }
    }

    /**
     * Below 100000 items each item gets its own subtask; at 100000 or more, progress is set
     * directly on every thousandth tick.
     */
    private static ProgressTick createProgressTicker(ProgressListener listener, int itemCount) {
        if(itemCount < 100000) {
            return new SubtaskProgress(listener, itemCount);
        }
        return new ProgressCounter(listener, itemCount);
    }

    private ResultBuilder extractRegion(SelectedRegions.SequenceSelection sequenceSelection, ProgressListener progress, boolean allowLinear) throws DocumentOperationException {
        final IntList selectedDocumentIndices = sequenceSelection.getDocumentIndices();
        // Returns combinedBuilder when one exists, so documents from every selection accumulate
        // there.
        ResultBuilder resultExtractor = createResultBuilder(selectedDocumentIndices);
        ProgressTick progressTick = createProgressTicker(progress, selectedDocumentIndices.size());

        // May be null, in which case null is passed as the restriction result for each document.
        RestrictionEnzymesExtractor restrictionEnzymesExtractor = createRestrictionEnzymesExtractor(sequenceSelection, new DocumentSubset(sequenceSelection.getDocumentIndices(), false), extractType);

        int sequenceCount = selectedDocumentIndices.size();
        for(int i=0; i<sequenceCount; i++){
            int selectedDocumentIndex = selectedDocumentIndices.get(i);
            progressTick.tick();
            SequenceDocument document = getSequence(selectedDocumentIndex);
            // Every document in the selection is cut with the same interval.
            Interval originalExtractionInterval = sequenceSelection.getInterval();

            // Whole-sequence handling requires allowLinear and an interval starting at 0 that
            // reaches at least the sequence length.
            boolean isWholeSequence = allowLinear && isWholeSequence(document, originalExtractionInterval);
            boolean isSingleDocument = isSingleInterval(sequenceSelection);

            SequenceDocument translation;
            // A plain whole-sequence extraction skips the extract call and uses the document
            // itself, or the sequence inside a combined alignment document, with circularity
            // applied.
            if(isWholeSequence && isPlainExtraction()) {
                SequenceDocument sequenceDocument = document;
                if(document instanceof CombinedAlignmentAndSequenceDocument) {
                    sequenceDocument = ((CombinedAlignmentAndSequenceDocument) document).getSequenceDocument();
                }
                translation = applyCircular(document, sequenceDocument);
            }
            else {
                List<Interval> intervalsToExtract = Collections.singletonList(originalExtractionInterval);
                // For a non-plain whole-sequence extraction on a circular sequence, the end is
                // capped at the length; for example, length 100 and interval 0 to 120 becomes 0 to
                // 100.
                if (isWholeSequence && document.isCircular()) {
                    // Keep the interval within the sequence length
                    intervalsToExtract = clipIntervals(intervalsToExtract, document.getSequenceLength());
                }
                boolean combinedSelective = isSingleSelection();
                // Under a single selection the configured result name is used; otherwise a name is
                // derived from the document and its first interval.
                String baseDocname = combinedSelective ? options.getResultName() : getDocumentName(document, intervalsToExtract.get(0), (isSingleDocument ? true : null));
                // In AUTO mode the shared options get the document's stored frame, or the first
                // value of getValues(false) when none is stored, before extraction. They are reset
                // to AUTO afterwards; both changes run through invokeNowOrWait.
                final boolean shouldSetFrame = options.getFrameOption() == TranslationOptions.FrameOptionValue.AUTO;
                TranslationOptions.FrameOptionValue previousValue = null;
                if(shouldSetFrame) {
                    previousValue = ExtractionUtilities.getFrameOption(document);
                    final TranslationOptions.FrameOptionValue finalPreviousValue = previousValue;
                    ThreadUtilities.invokeNowOrWait(() -> {
                        if (finalPreviousValue == null) {
                            options.setFrameOption(TranslationOptions.FrameOptionValue.getValues(false).get(0));
                        } else {
                            options.setFrameOption(finalPreviousValue);
                        }
                    });
                }
                // The Boolean expression evaluates to isSingleDocument itself.
                translation = extract(extractType, document, intervalsToExtract, baseDocname, Boolean.TRUE.equals(isSingleDocument ? true : null), false);
                if(shouldSetFrame) {
                    ThreadUtilities.invokeNowOrWait(() -> options.setFrameOption(TranslationOptions.FrameOptionValue.AUTO));
                }
            }
            if(translation != null){
                // Results are keyed by the document's index in the provider, not by loop position.
                resultExtractor.add(selectedDocumentIndex, translation, restrictionEnzymesExtractor == null ? null : restrictionEnzymesExtractor.getResult(selectedDocumentIndex), false);
            }
            // Cancellation is checked after each document, so the current document is finished
            // before the Canceled exception is thrown.
            if(progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        }
        return resultExtractor;
    }

    private List<Interval> clipIntervals(List<Interval> intervalsToExtract, final int sequenceLength) {
        // Keeps each start and caps each exclusive end at the sequence length.
        return intervalsToExtract.stream().map(input -> new Interval(input.getFrom(), Math.min(sequenceLength, input.getToExclusive()))).collect(Collectors.toList());
    }

    private SequenceDocument applyCircular(SequenceDocument originalSequence, SequenceDocument translation) {
        // Only a circular source changes the result; a non-editable result is first converted with
        // DocumentHelper.toEditable so the flag can be set.
        if(originalSequence.isCircular()) {
            if(!(translation instanceof EditableSequenceDocument)) {
                translation = DocumentHelper.toEditable(translation);
            }
            ((EditableSequenceDocument)translation).setCircular(true);
        }
        return translation;
    }

    private ResultBuilder createResultBuilder(IntList selectedDocumentIndices) throws DocumentOperationException {
        if(combinedBuilder != null) {
            return combinedBuilder;
        }
        return new ResultBuilder(selectedDocumentIndices.size(), sequenceListAction);
    }

    private boolean isWholeSequence(SequenceDocument document, Interval interval) {
        // For example, with length 500, the interval 0 to 500 counts as whole and 1 to 500 does
        // not.
        return interval.getMin() == 0 && interval.getMaxExclusive() >= document.getSequenceLength();
    }

    private boolean isSingleInterval(SelectedRegions.SequenceSelection sequenceSelection) {
        // In combined mode no selection counts as a single interval.
        if(combinedBuilder != null) {
            return false;
        }
        boolean singleRegion = sequenceSelection.getDocumentIndices().size() == 1;
        // True when the selection spans one document, or for every selection when stand-alone
        // sequences are produced.
        return singleRegion || sequenceListAction == SequenceListBuilder.CreateSequenceListAction.CreateStandAloneSequences;
    }

    private SequenceDocument.Alphabet getResultAlphabet() throws DocumentOperationException {
        return extractType == ExtractType.translate ? SequenceDocument.Alphabet.PROTEIN : SequenceUtilities.getAlphabet(getSequence(0));
    }

    private boolean isPlainExtraction() {
        // Plain means no genetic code is set and no reverse complement is requested, so bases are
        // copied unchanged.
        return options.getGeneticCode() == null && options.getReverseComplement() == ExtractionOptions.ReverseComplement.None;
    }

    private String lookupRegionName(SelectedRegions.SequenceSelection extractionRegions) throws DocumentOperationException {
        // The anonymous source lets the utility read documents from the provider and learn whether
        // region descriptions should be used.
        String descriptionSetting = ExtractionUtilities.getRegionDescription(new ExtractionUtilities.DocumentSource() {
            @Override
            public AnnotatedPluginDocument getDocument(int documentIndex) {
                return sequenceProvider.getDocument(documentIndex);
            }

            @Override
            public boolean includeDescription() {
                return options.useRegionDescription();
            }
        }, extractionRegions);
        if (descriptionSetting==null) { // No description was found, so name the result from the region count
            return ResultNames.forRegionCount(extractionRegions.getDocumentIndices().size(), extractType, true);
        }
        // A found description becomes the result name through the configured name format.
        return ResultNames.forDescription(false, descriptionSetting, extractType, this.options.getNameFormat(), true);
    }

    private void renameSingleResult() throws DocumentOperationException {
        // Only a lone result is renamed; multiple results keep the names given when they were
        // built.
        if (documents.size() == 1) {
            final String name = options.getResultName();
            setResultName(name);
            documents.get(0).setName(name);
        }
    }

    @Override
    protected LigationOperation createLigationOperation(
            int ligationOperationId,
            URN sourceDocumentURN,
            List<SequenceAnnotationInterval> intervals,
            SequenceDocument.Alphabet alphabet,
            boolean isSingleRegion) throws DocumentOperationException
    {
        assert sequenceProvider.getDocumentCount() == 1;
        // Intervals are adjusted against sequence 0, matching the single-document assertion above.
        List<SequenceAnnotationInterval> regions = IntervalUtilities.adjust(intervals, sequenceProvider.getSequence(0));
        // Translations get a TranslationLigation carrying the genetic code, frame value and
        // translation setting. Otherwise the alphabet picks a nucleotide LigationSource or a
        // ProteinLigationSource; every branch uses index -1.
        if(extractType.equals(ExtractType.translate)) {
            return new TranslationLigation(ligationOperationId, sourceDocumentURN, -1, regions, options.getGeneticCode(), options.getFrameOption().getValue(), options.getTranslationSetting(), standAlone, false);
        }
        if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            return new LigationSource(ligationOperationId, sourceDocumentURN, -1, regions, standAlone, false, false);
        }
        return new ProteinLigationSource(ligationOperationId, sourceDocumentURN, -1, regions, standAlone, false, false);
    }
}
